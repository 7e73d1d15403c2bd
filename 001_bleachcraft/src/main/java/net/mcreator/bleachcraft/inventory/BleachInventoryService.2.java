package net.mcreator.bleachcraft.inventory;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ClanSystem;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.SheatheAppearancePolicy;
import net.mcreator.bleachcraft.data.SheatheRegistry;
import net.mcreator.bleachcraft.daten.DatenService;
import net.mcreator.bleachcraft.network.ClanRollPayload;
import net.mcreator.bleachcraft.phone.DenreishinkiService;
import net.mcreator.bleachcraft.reroll.RerollService;
import net.mcreator.bleachcraft.souls.SoulItemTier;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BleachInventoryService {
    private static final String[] HOLLOW_FORMS = {"fishbone", "spider"};
    private static final String[] ADJUCHAS_FORMS = {"adjuchas_default", "adjuchas_fishbone", "adjuchas_horned",
            "adjuchas_tentacles"};
    private static final String[] BEAST_HOLLOW_FORMS = {"beast_mindless", "beast_scorpion", "beast_mosquito",
            "beast_cyclops"};

    @FunctionalInterface
    private interface ZanpakutoPartSetter {
        void set(ItemStack stack, String tierRaw, String presetRaw);
    }

    @FunctionalInterface
    private interface ZanpakutoCheck {
        boolean test(ItemStack stack, String tierRaw);
    }

    public static final class Result {
        private final CompoundTag snapshot;
        private final String message;

        public Result(CompoundTag snapshot, String message) {
            this.snapshot = snapshot == null ? new CompoundTag() : snapshot;
            this.message = message;
        }

        public CompoundTag getSnapshot() {
            return this.snapshot.copy();
        }

        public String getMessage() {
            return this.message;
        }
    }

    /**
     * Resolves the virtual item id and dispatches to the matching use action. Data is fetched
     * before the null-player check, so an invalid player still gets a snapshot, serialized with a
     * null registry access.
     */
    public static Result useVirtualItem(ServerPlayer player, String itemIdRaw, String contextRaw) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        // Unknown or malformed ids stop here, before any service is touched.
        String itemId = canonicalVirtualItemId(itemIdRaw);
        if (itemId == null) return new Result(data.toNbt(player.registryAccess()), "Invalid virtual item id.");

        // The device toggles return a fresh snapshot instead of the local data, because the toggle
        // service may have changed state this method does not hold.
        if ("item:denreishinki".equals(itemId)) {
            DenreishinkiService.requestToggle(player);
            return openSnapshot(player);
        }
        if ("item:daten".equals(itemId)) {
            DatenService.requestToggle(player);
            return openSnapshot(player);
        }
        if ("item:character_slot".equals(itemId)) {
            return useCharacterSlot(player, data, itemId);
        }
        SoulItemTier soulTier = SoulItemTier.byVirtualKey(itemId);
        if (soulTier != null) {
            // The context string "all" asks the soul item handler to use the whole stack. Any
            // other context, including null, is treated as a single use.
            return useSoulItem(player, data, soulTier, "all".equals(contextRaw));
        }
        if ("item:clan_reroll".equals(itemId)) {
            // The count is read once and reused for the decrement, so it must not be re-read
            // between the check and the write.
            int count = getVirtualCount(data, itemId);
            if (count < 1) return new Result(data.toNbt(player.registryAccess()), "No clan rerolls available.");
            // Nothing is consumed until the confirmation window is satisfied. The first use only
            // arms the confirmation and returns early.
            if (!ClanSystem.ensureConfirmationOrReady(player)) {
                return new Result(data.toNbt(player.registryAccess()), "Confirmation required. Use again within 6 seconds.");
            }
            // Creative players reroll without spending a charge. The charge is spent before the
            // reroll runs, so a failed reroll still costs one.
            if (!player.isCreative()) {
                setVirtualCount(data, itemId, count - 1);
            }
            RerollService.Result reroll = RerollService.rerollClan(player);
            if (reroll.ok() && reroll.outcome() != null) {
                RerollService.Outcome outcome = reroll.outcome();
                // The last payload field is re-read after the decrement, so the client sees the
                // remaining count, e.g. 3 before use gives 2 here.
                PacketDistributor.sendToPlayer(player, new ClanRollPayload(
                        ClanSystem.getClanPoolIdForClan(outcome.resultId()),
                        outcome.resultId(),
                        ClanSystem.getClanRarityName(outcome.resultId()).toLowerCase(Locale.ROOT),
                        outcome.seed(),
                        getVirtualCount(data, itemId)));
                return saveAndResult(player, data, "Clan rerolled.");
            }
            // This is the fallback when the reroll service reports failure or no outcome. The clan
            // is still rerolled through the older path, but no roll payload is sent to the client.
            ClanSystem.rerollClan(player);
            return saveAndResult(player, data, "Clan rerolled.");
        }
        // These rerolls are spent by their own screens, so using them from the inventory only
        // returns guidance and changes nothing.
        if ("item:character_customization_reroll".equals(itemId)) {
            return new Result(data.toNbt(player.registryAccess()), "Character customization rerolls are consumed inside the Character Customization screen.");
        }
        if ("item:element_reroll".equals(itemId)) {
            return useElementReroll(player, data);
        }
        if ("item:spirit_weapon_reroll".equals(itemId)) {
            return rerollQuincySpiritWeapon(player, data, contextRaw);
        }
        if ("item:zanpakuto_customization_reroll".equals(itemId)) {
            return new Result(data.toNbt(player.registryAccess()), "Zanpakuto customization rerolls are consumed inside the Zanpakuto editor.");
        }
        if ("item:reishi_sewing_needle".equals(itemId)) {
            return useReishiSewingNeedle(player, data, itemId);
        }
        if ("progression:hogyoku_fragment".equals(itemId)) {
            return useHogyokuProgression(player, data);
        }
        return new Result(data.toNbt(player.registryAccess()), "No use action is defined for " + itemId + ".");
    }

    /**
     * Fills in any missing hollow appearance defaults and pushes the appearance to the client. No
     * reroll is spent.
     */
    public static Result syncHollowEditorState(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (!canUseHollowEditor(variables)) return new Result(data.toNbt(player.registryAccess()), "Hollow editor unlocks at Demi-Hollow.");
        AppearanceVariables appearance = AppearanceVariables.get(player);
        if (appearance == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read appearance data.");
        ensureHollowDefaults(appearance);
        appearance.syncAppearance(player);
        return saveAndResult(player, data, null);
    }

    /**
     * The gates run in a fixed order: rank, then appearance data, then reroll payment. Only a
     * passing request spends a character reroll.
     */
    public static Result rerollHollowType(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (!canUseHollowEditor(variables)) return new Result(data.toNbt(player.registryAccess()), "Hollow editor unlocks at Demi-Hollow.");
        AppearanceVariables appearance = AppearanceVariables.get(player);
        if (appearance == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read appearance data.");
        if (!consumeHollowReroll(player, data)) return new Result(data.toNbt(player.registryAccess()), "No character rerolls available.");
        boolean beastHollow = isBeastHollowRank(variables);
        // The Adjuchas rank is checked before the beast rank, so a player matching both draws from
        // the Adjuchas pool.
        String[] pool = isAdjuchasRank(variables)
                ? ADJUCHAS_FORMS
                : beastHollow
                ? BEAST_HOLLOW_FORMS
                : HOLLOW_FORMS;
        String currentType = normalizeHollowFormType(appearance.HollowFormType);
        // Only beast hollows are forced to a different type. The other pools draw uniformly and
        // can land on the current type again, which still costs the reroll.
        String nextType = beastHollow
                ? rollDifferentHollowType(pool, currentType)
                : pool[ThreadLocalRandom.current().nextInt(pool.length)];
        appearance.HollowFormType = nextType;
        // Defaults are reapplied after the type change, so fields the new form needs are populated
        // before the sync.
        ensureHollowDefaults(appearance);
        appearance.syncAppearance(player);
        // The result is built and saved before the evolution hooks run. Changes the hooks make are
        // therefore not in this snapshot.
        Result result = saveAndResult(player, data, "Rerolled hollow type: " + capitalizeToken(nextType) + ".");
        // Beast rank takes precedence here too, matching the pool choice above.
        if (beastHollow) {
            BeastEvolutionService.onExternalBeastTypeReroll(player, nextType);
        } else if (isAdjuchasRank(variables)) {
            AdjuchasEvolutionService.onExternalAdjuchasTypeReroll(player, nextType);
        }
        return result;
    }

    public static Result rerollHollowArmColor(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (!canUseHollowEditor(variables)) return new Result(data.toNbt(player.registryAccess()), "Hollow editor unlocks at Demi-Hollow.");
        AppearanceVariables appearance = AppearanceVariables.get(player);
        if (appearance == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read appearance data.");
        if (!consumeHollowReroll(player, data)) return new Result(data.toNbt(player.registryAccess()), "No character rerolls available.");
        // The reroll is already spent by this point. The rolled array is read as R, G, B at
        // indices 0 to 2.
        int[] color = rollHollowPaletteColor();
        appearance.HollowArmR = color[0];
        appearance.HollowArmG = color[1];
        appearance.HollowArmB = color[2];
        appearance.syncAppearance(player);
        return saveAndResult(player, data, "Rerolled arm color.");
    }

    public static Result rerollHollowBodyColor(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (!canUseHollowEditor(variables)) return new Result(data.toNbt(player.registryAccess()), "Hollow editor unlocks at Demi-Hollow.");
        AppearanceVariables appearance = AppearanceVariables.get(player);
        if (appearance == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read appearance data.");
        if (!consumeHollowReroll(player, data)) return new Result(data.toNbt(player.registryAccess()), "No character rerolls available.");
        int[] color = rollHollowPaletteColor();
        appearance.HollowBodyR = color[0];
        appearance.HollowBodyG = color[1];
        appearance.HollowBodyB = color[2];
        appearance.syncAppearance(player);
        return saveAndResult(player, data, "Rerolled body color.");
    }

    /**
     * Channels 1 to 3 map to the three spider colour slots handled by the shared channel reroll.
     */
    public static Result rerollHollowColor1(ServerPlayer player) {
        return rerollHollowSpiderColorChannel(player, 1);
    }

    public static Result rerollHollowColor2(ServerPlayer player) {
        return rerollHollowSpiderColorChannel(player, 2);
    }

    public static Result rerollHollowColor3(ServerPlayer player) {
        return rerollHollowSpiderColorChannel(player, 3);
    }

    /**
     * With no tier given, the editor defaults to the sealed tier.
     */
    public static Result syncZanpakutoEditorState(ServerPlayer player) {
        return syncZanpakutoEditorState(player, "sealed");
    }

    /**
     * Validates race and tier access, creates or locates the editable custom Zanpakuto, then
     * mirrors it onto a drawn weapon. The tier string is normalized before any check uses it.
     */
    public static Result syncZanpakutoEditorState(ServerPlayer player, String tierRaw) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        String tier = CustomZanpakutoData.normalizeTier(tierRaw);
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
        String race = getPlayerRace(variables);
        if (!canUseZanpakutoEditor(race, variables)) {
            return new Result(data.toNbt(player.registryAccess()), "Zanpakuto editor is only available after your sealed weapon is unlocked.");
        }
        if (!canEditZanpakutoTier(variables, race, tier)) {
            return new Result(data.toNbt(player.registryAccess()), "That Zanpakuto tier is not editable yet.");
        }
        ItemStack editable = ensureEditableCustomZanpakuto(player, data, getCurrentElementId(variables, race));
        // An empty stack means there is no sealed weapon in the sheathe slot to edit. Nothing is
        // saved in that case.
        if (editable.isEmpty()) return new Result(data.toNbt(player.registryAccess()), "No sealed Zanpakuto found in your sheathe slot.");
        // The live drawn copy is synced before saving, so the held weapon and the stored slot
        // agree.
        syncLiveDrawnWeapon(player, editable);
        return saveWeaponAndResult(player, data, null);
    }

    public static Result syncSheatheEditorState(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        // Sheathe state is normalized against the current weapon before saving, so stale sheathe
        // types are corrected on open.
        normalizeSheatheForCurrentWeapon(player, data);
        return saveAndResult(player, data, null);
    }

    /**
     * Every locked, bowless or forced case returns before a Zanpakuto customization reroll is
     * spent. Only a real reroll costs one.
     */
    public static Result rerollSheatheType(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        AppearanceVariables appearance = AppearanceVariables.get(player);
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (appearance == null || variables == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read sheathe data.");
        if (!canUseSheatheCustomization(variables)) return new Result(data.toNbt(player.registryAccess()), "Sheathe customization is locked.");
        String race = getPlayerRace(variables);
        // Quincy weapons with a fixed gun stow cannot change their sheathe at all.
        if (isQuincyRace(race) && hasFixedQuincyGunStow(data)) {
            return new Result(data.toNbt(player.registryAccess()), "Gun stow customization is locked.");
        }
        if (isQuincyRace(race) && SheatheRegistry.isUnsheathedQuincyBow(data.getWeaponSlot())) {
            return saveAndResult(player, data, "This spirit bow has no visible sheath.");
        }
        // A weapon that forces a sheathe overwrites the appearance for free and reports the
        // requirement.
        SheatheRegistry.Definition forced = SheatheRegistry.forcedForContext(race, data.getWeaponSlot());
        if (forced != null) {
            appearance.SheatheType = forced.getId();
            appearance.SheatheLayout = forced.getLayout();
            appearance.syncAppearance(player);
            return saveAndResult(player, data, forced.getDisplayName() + " is required by this weapon.");
        }
        if (!consumeZanpakutoReroll(player, data)) return new Result(data.toNbt(player.registryAccess()), "No Zanpakuto customization rerolls available.");
        // Quincy sheathes step to the next selectable option rather than using the context-aware
        // lookup used for other races.
        if (isQuincyRace(race)) {
            String current = SheatheAppearancePolicy.normalizeTypeForRace(appearance.SheatheType, race);
            List<SheatheRegistry.Definition> options = SheatheRegistry.selectableForRace(race);
            SheatheRegistry.Definition next = nextSheatheDefinition(options, current);
            // With no option available, the sheathe falls back to "none" on the waist layout. The
            // reroll has already been spent.
            appearance.SheatheType = next == null ? "none" : next.getId();
            appearance.SheatheLayout = next == null ? "waist" : next.getLayout();
            appearance.syncAppearance(player);
            return saveAndResult(
                    player,
                    data,
                    "Rerolled spirit weapon sheathe: " + titleCase(appearance.SheatheType.replace('_', ' ')) + ".");
        }
        SheatheRegistry.Definition next = SheatheRegistry.nextSelectableForContext(
                appearance.SheatheType,
                race,
                data.getWeaponSlot());
        // The reroll was consumed before this lookup, so a null result still costs one.
        if (next == null) return new Result(data.toNbt(player.registryAccess()), "No compatible sheathe is available.");
        appearance.SheatheType = next.getId();
        appearance.SheatheLayout = next.getLayout();
        appearance.syncAppearance(player);
        return saveAndResult(player, data, "Rerolled sheathe: " + titleCase(appearance.SheatheType.replace('_', ' ')) + ".");
    }

    public static Result rerollSheatheBaseColor(ServerPlayer player, boolean neutral) {
        return rerollSheatheColor(player, neutral, false);
    }

    public static Result rerollSheatheAccessoryColor(ServerPlayer player, boolean neutral) {
        return rerollSheatheColor(player, neutral, true);
    }

    /**
     * With no tier given, the parameterless part rerolls target the sealed tier.
     */
    public static Result rerollZanpakutoGuard(ServerPlayer player) {
        return rerollZanpakutoGuard(player, "sealed");
    }

    public static Result rerollZanpakutoGuard(ServerPlayer player, String tierRaw) {
        // Part rerolls cost 1 customization reroll each.
        return applyZanpakutoEdit(player, tierRaw, 1,
                CustomZanpakutoData::canRerollGuard,
                "Unable to reroll this base Zanpakuto.",
                CustomZanpakutoData::rerollGuard,
                "Rerolled guard.",
                true);
    }

    public static Result rerollZanpakutoGuardColor(ServerPlayer player) {
        return rerollZanpakutoGuardColor(player, "sealed");
    }

    public static Result rerollZanpakutoGuardColor(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 1,
                (stack, tier) -> CustomZanpakutoData.canRerollPartColor(stack, tier, "guard"),
                "This Zanpakuto guard cannot be recolored.",
                CustomZanpakutoData::rerollGuardColor,
                "Rerolled guard color.",
                false);
    }

    public static Result rerollZanpakutoGuardMetallicColor(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 1,
                (stack, tier) -> CustomZanpakutoData.canRerollPartColor(stack, tier, "guard"),
                "This Zanpakuto guard cannot be recolored.",
                CustomZanpakutoData::rerollGuardMetallicColor,
                "Rerolled guard metallic color.",
                false);
    }

    public static Result rerollZanpakutoHandle(ServerPlayer player) {
        return rerollZanpakutoHandle(player, "sealed");
    }

    public static Result rerollZanpakutoHandle(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 1,
                CustomZanpakutoData::canRerollHandle,
                "Unable to reroll this base Zanpakuto.",
                CustomZanpakutoData::rerollHandle,
                "Rerolled handle.",
                true);
    }

    public static Result rerollZanpakutoHandleColor(ServerPlayer player) {
        return rerollZanpakutoHandleColor(player, "sealed");
    }

    public static Result rerollZanpakutoHandleColor(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 1,
                (stack, tier) -> CustomZanpakutoData.canRerollPartColor(stack, tier, "handle"),
                "This Zanpakuto handle cannot be recolored.",
                CustomZanpakutoData::rerollHandleColor,
                "Rerolled handle color.",
                false);
    }

    public static Result rerollZanpakutoHandleMetallicColor(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 1,
                (stack, tier) -> CustomZanpakutoData.canRerollPartColor(stack, tier, "handle"),
                "This Zanpakuto handle cannot be recolored.",
                CustomZanpakutoData::rerollHandleMetallicColor,
                "Rerolled handle metallic color.",
                false);
    }

    public static Result rerollZanpakutoBlade(ServerPlayer player) {
        return rerollZanpakutoBlade(player, "sealed");
    }

    public static Result rerollZanpakutoBlade(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 1,
                CustomZanpakutoData::canRerollBlade,
                "Unable to reroll this base Zanpakuto.",
                CustomZanpakutoData::rerollBlade,
                "Rerolled blade.",
                true);
    }

    public static Result rerollZanpakutoBladeMetallicColor(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 1,
                (stack, tier) -> CustomZanpakutoData.canRerollPartColor(stack, tier, "blade"),
                "This Zanpakuto blade cannot be recolored.",
                CustomZanpakutoData::rerollBladeMetallicColor,
                "Rerolled blade metallic color.",
                false);
    }

    public static Result rerollZanpakutoBladeColor(ServerPlayer player, String tierRaw) {
        return applyZanpakutoEdit(player, tierRaw, 1,
                (stack, tier) -> CustomZanpakutoData.canRerollPartColor(stack, tier, "blade"),
                "This Zanpakuto blade cannot be recolored.",
                CustomZanpakutoData::rerollBladeAllColor,
                "Rerolled blade all color.",
                false);
    }

    public static Result rerollZanpakutoBase(ServerPlayer player, String tierRaw) {
        // A complete base reroll costs 3 rerolls, unlike the single-part rerolls.
        return applyZanpakutoEdit(player, tierRaw, 3,
                (stack, tier) -> {
                    // Player variables are read inside each lambda, so the check and the reroll
                    // both use the race at the moment they run.
                    BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
                    return CustomZanpakutoData.canRerollCompleteBase(stack, tier, getPlayerRace(variables));
                },
                "Unable to reroll this base Zanpakuto.",
                (stack, tier) -> {
                    BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
                    CustomZanpakutoData.rerollCompleteBase(stack, tier, getPlayerRace(variables));
                },
                "Rerolled base Zanpakuto.",
                true);
    }

    public static Result setZanpakutoGuard(ServerPlayer player, String tierRaw, String preset) {
        return setZanpakutoPart(player, tierRaw, preset,
                CustomZanpakutoData::canRerollGuard,
                CustomZanpakutoData::setGuard,
                "guard");
    }

    public static Result setZanpakutoHandle(ServerPlayer player, String tierRaw, String preset) {
        return setZanpakutoPart(player, tierRaw, preset,
                CustomZanpakutoData::canRerollHandle,
                CustomZanpakutoData::setHandle,
                "handle");
    }

    public static Result setZanpakutoBlade(ServerPlayer player, String tierRaw, String preset) {
        return setZanpakutoPart(player, tierRaw, preset,
                CustomZanpakutoData::canRerollBlade,
                CustomZanpakutoData::setBlade,
                "blade");
    }

    // Setting a chosen preset is free, unlike rerolls.
    private static Result setZanpakutoPart(
            ServerPlayer player,
            String tierRaw,
            String preset,
            ZanpakutoCheck check,
            ZanpakutoPartSetter setter,
            String partName) {
        return applyZanpakutoEdit(player, tierRaw, 0,
                check,
                "Unable to change this Zanpakuto " + partName + ".",
                (stack, tier) -> setter.set(stack, tier, preset),
                "Set " + partName + ".",
                true);
    }

    /**
     * The RGB value is passed through unchanged. Any range handling happens in the shared
     * part-colour helper.
     */
    public static Result setZanpakutoGuardColor(ServerPlayer player, String tierRaw, int rgb) {
        return setZanpakutoPartColor(player, tierRaw, rgb, "guard", CustomZanpakutoData::setGuardColor);
    }

}

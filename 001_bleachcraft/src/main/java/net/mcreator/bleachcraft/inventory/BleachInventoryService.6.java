package net.mcreator.bleachcraft.inventory;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.vizard.VizardSystem;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.gear.GearDamageEvents;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.souls.SoulItemTier;
import net.mcreator.bleachcraft.souls.SoulItems;
import net.mcreator.bleachcraft.weapon.WeaponActionLockPolicy;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BleachInventoryService {

    /**
     * One entry of a spirit weapon pool: the main item to grant and whether a matching offhand
     * copy makes it an akimbo pair.
     */
    private record QuincySpiritWeaponOutcome(Identifier mainItemId, boolean akimbo) {
        /**
         * An akimbo outcome matches only when both hands hold the pair; a non-akimbo outcome
         * matches on the main item alone.
         */
        boolean matches(ItemStack main, ItemStack offhand) {
            if (!isItem(main, mainItemId)) {
                return false;
            }
            return !akimbo || isAkimboQuincyGlock(main, offhand);
        }
    }

    /**
     * Carries the inventory NBT to send back and a message; the snapshot is never null and every
     * read returns a copy, so callers cannot mutate the stored tag.
     */
    public static final class Result {
        private final CompoundTag snapshot;
        private final String message;

        public Result(CompoundTag snapshot, String message) {
            this.snapshot = snapshot != null ? snapshot : new CompoundTag();
            this.message = message;
        }

        public CompoundTag getSnapshot() {
            return snapshot.copy();
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Swaps the Quincy ranged spirit weapon for a different pool entry, spending one reroll token
     * unless the player is in creative mode.
     */
    private static Result rerollQuincyRangedSpiritWeapon(ServerPlayer player, BleachInventoryData data) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
        if (!"quincy".equals(getPlayerRace(vars))) return new Result(data.toNbt(player.registryAccess()), "Ranged weapon rerolls are Quincy-only.");
        String tokenKey = spiritRerollTokenKey(data);
        int count = getVirtualCount(data, tokenKey);
        if (!player.isCreative() && count < 1) return new Result(data.toNbt(player.registryAccess()), "No spirit weapon rerolls available.");
        QuincySpiritWeaponOutcome picked = pickDifferentSpiritWeapon(QUINCY_RANGED_SPIRIT_WEAPON_POOL, data.getWeaponSlot(), data.getOffhandWeaponSlot());
        Item pickedItem = BuiltInRegistries.ITEM.getValue(picked.mainItemId());
        if (pickedItem == null || pickedItem == Items.AIR) return new Result(data.toNbt(player.registryAccess()), "Missing ranged weapon item: " + picked.mainItemId() + ".");
        // The token is taken only after the picked item resolves; a missing registry entry returns
        // early with the count unchanged.
        if (!player.isCreative()) setVirtualCount(data, tokenKey, count - 1);
        ItemStack newWeapon = bindOwner(player, new ItemStack(pickedItem));
        data.setWeaponSlot(newWeapon.copy());
        // Akimbo outcomes put a second owner-bound copy in the offhand; all other outcomes clear
        // the offhand so a stale pistol never stays paired.
        data.setOffhandWeaponSlot(picked.akimbo() ? bindOwner(player, newWeapon.copy()) : ItemStack.EMPTY);
        // A ranged reroll discards any stored swap state, since the stored weapon no longer
        // matches the one in hand.
        vars.QuincySpecialStoredWeaponNBT = "";
        vars.syncPlayerVariables(player);
        // The live drawn weapon is updated before saving so a drawn item never lags behind the
        // slot.
        syncLiveDrawnWeapon(player, newWeapon);
        Result out = saveAndResult(player, data, picked.akimbo() ? "Akimbo ranged weapon rerolled." : "Ranged weapon rerolled.");
        // The slot broadcast goes out after the save, so tracking clients receive the committed
        // state.
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
        return out;
    }

    /**
     * Like the ranged reroll, but the offhand is always cleared and a current ranged weapon is
     * stored first so it can be restored later.
     */
    private static Result rerollQuincyMeleeSpiritWeapon(ServerPlayer player, BleachInventoryData data) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
        if (!"quincy".equals(getPlayerRace(vars))) return new Result(data.toNbt(player.registryAccess()), "Melee weapon rerolls are Quincy-only.");
        if ("d".equals(cleanElementId(vars.CurrentSchrift))) return new Result(data.toNbt(player.registryAccess()), "Deathdealing melee weapon is locked.");
        String tokenKey = spiritRerollTokenKey(data);
        int count = getVirtualCount(data, tokenKey);
        if (!player.isCreative() && count < 1) return new Result(data.toNbt(player.registryAccess()), "No spirit weapon rerolls available.");
        QuincySpiritWeaponOutcome picked = pickDifferentSpiritWeapon(QUINCY_MELEE_SPIRIT_WEAPON_POOL, data.getWeaponSlot(), data.getOffhandWeaponSlot());
        // The reroll pool excludes whatever is now in the main and offhand slots, so a reroll
        // always changes the weapon when the pool has another entry.
        Item pickedItem = BuiltInRegistries.ITEM.getValue(picked.mainItemId());
        if (pickedItem == null || pickedItem == Items.AIR) return new Result(data.toNbt(player.registryAccess()), "Missing melee weapon item: " + picked.mainItemId() + ".");
        ItemStack currentWeapon = data.getWeaponSlot();
        // Remember the ranged weapon so it can be swapped back later.
        if (isRangedQuincySpiritWeapon(currentWeapon)) vars.QuincySpecialStoredWeaponNBT = serializeSpiritWeaponSwapState(player, currentWeapon, data.getOffhandWeaponSlot());
        // The token is spent only after every refusal check has passed, so a missing item or a
        // locked Schrift never costs a reroll.
        if (!player.isCreative()) setVirtualCount(data, tokenKey, count - 1);
        ItemStack newWeapon = bindOwner(player, new ItemStack(pickedItem));
        data.setWeaponSlot(newWeapon.copy());
        data.setOffhandWeaponSlot(ItemStack.EMPTY);
        vars.syncPlayerVariables(player);
        syncLiveDrawnWeapon(player, newWeapon);
        Result out = saveAndResult(player, data, "Melee weapon rerolled.");
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
        return out;
    }

    /**
     * Mending is refused when no damage stage is recorded, so a needle is never spent on undamaged
     * gear.
     */
    private static Result useReishiSewingNeedle(ServerPlayer player, BleachInventoryData data, String itemKey) {
        BleachcraftModVariables.PlayerVariables pv = BleachcraftModVariables.get(player);
        if (pv == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
        if (pv.GearDamageStages == null || pv.GearDamageStages.isEmpty()) return new Result(data.toNbt(player.registryAccess()), "Equipped gear is not damaged.");
        int count = getVirtualCount(data, itemKey);
        if (!player.isCreative() && count < 1) return new Result(data.toNbt(player.registryAccess()), "No Reishi Sewing Needles available.");
        GearDamageEvents.mend(player, pv);
        pv.syncPlayerVariables(player);
        // The needle is deducted after mending; creative players repair without using one.
        if (!player.isCreative()) setVirtualCount(data, itemKey, count - 1);
        return saveAndResult(player, data, "Repaired equipped damaged gear.");
    }

    /**
     * The item is spent only after unlockSlot succeeds, so a player at the cap keeps the item.
     */
    private static Result useCharacterSlot(ServerPlayer player, BleachInventoryData data, String itemId) {
        int count = getVirtualCount(data, itemId);
        // This check applies in creative too, so at least one item must be held even though
        // creative does not consume it.
        if (count < 1) {
            return new Result(data.toNbt(player.registryAccess()), "No character slots to use.");
        }
        CharacterSlotsSavedData slotData = CharacterSlotsSavedData.get(player.level());
        if (slotData.isReadOnly()) {
            return new Result(data.toNbt(player.registryAccess()), "Character slots cannot be changed right now.");
        }
        CharacterSlotsSavedData.PlayerSlots slots = slotData.getOrCreate(player.getUUID());
        if (!slots.unlockSlot()) {
            return new Result(data.toNbt(player.registryAccess()), "You already have the most character slots (24).");
        }
        // The saved data is marked changed only on a successful unlock so that it persists.
        slotData.markChanged();
        if (!player.isCreative()) {
            setVirtualCount(data, itemId, count - 1);
        }
        return saveAndResult(player, data, "Character slot unlocked. You now have " + slots.capacity() + " slots.");
    }

    private static Result useSoulItem(ServerPlayer player, BleachInventoryData data, SoulItemTier tier,
            boolean wholeStack) {
        String itemId = tier.virtualKey();
        int count = getVirtualCount(data, itemId);
        if (count < 1) return new Result(data.toNbt(player.registryAccess()), "No " + tier.displayName() + " to use.");
        // useVirtual reports how many items were actually crushed; only that number is deducted,
        // which may be fewer than requested.
        SoulItems.Crush crush =
                SoulItems.useVirtual(player, tier, count, wholeStack);
        // Nothing crushed means nothing to save, so the data is returned unchanged with an empty
        // message.
        if (crush.count() <= 0) {
            return new Result(data.toNbt(player.registryAccess()), "");
        }
        if (!player.isCreative()) setVirtualCount(data, itemId, count - crush.count());
        return saveAndResult(player, data, "");
    }

    private static Result useHogyokuProgression(ServerPlayer player, BleachInventoryData data) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) return new Result(data.toNbt(player.registryAccess()), "Unable to read player variables.");
        if (!isShinigami(vars)) return new Result(data.toNbt(player.registryAccess()), "Hogyoku progression can only be used by Shinigami.");
        // Costs: 3 fragments unlock Lesser Vizard from none, then 10 more unlock True Vizard from
        // tier 1; other tiers get no upgrade.
        int fragments = getVirtualCount(data, "progression:hogyoku_fragment");
        if (!vars.VizardUnlocked) {
            if (fragments < 3) return new Result(data.toNbt(player.registryAccess()), "Need 3 Hogyoku fragments (have " + fragments + ").");
            consumeHogyokuFragments(data, 3);
            VizardSystem.unlockLesserVizard(player);
            return saveAndResult(player, data, "Unlocked Lesser Vizard with 3 Hogyoku fragments.");
        }
        int tier = (int) vars.VizardTier;
        if (tier == 1) {
            if (fragments < 10) return new Result(data.toNbt(player.registryAccess()), "Need 10 Hogyoku fragments (have " + fragments + ").");
            consumeHogyokuFragments(data, 10);
            VizardSystem.unlockTrueVizard(player);
            return saveAndResult(player, data, "Unlocked True Vizard with 10 Hogyoku fragments.");
        }
        return new Result(data.toNbt(player.registryAccess()), "No Hogyoku upgrade available right now.");
    }

    /**
     * Common success path: persists the data, marks the vanilla inventory dirty and pushes menu
     * changes before building the snapshot.
     */
    private static Result saveAndResult(ServerPlayer player, BleachInventoryData data, String message) {
        BleachInventoryStorage.save(player, data);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return resultWithEditorSnapshot(player, data, message, -1L);
    }

    /**
     * Returns null when the weapon is not locked so callers can continue; a non-null result is the
     * refusal to return.
     */
    private static Result weaponLockResult(ServerPlayer player, BleachInventoryData data) {
        return WeaponActionLockPolicy.isLocked(player)
                ? resultWithEditorSnapshot(player, data, WeaponActionLockPolicy.lockReason(player), -1L) : null;
    }

    /**
     * Returns null while sheathed; a drawn weapon blocks slot swaps.
     */
    private static Result drawnWeaponSwapResult(ServerPlayer player, BleachInventoryData data) {
        return WeaponDrawStateManager.isDrawn(player.getUUID())
                ? new Result(data.toNbt(player.registryAccess()), "Sheathe your weapon first.") : null;
    }

    private static Result saveWeaponAndResult(ServerPlayer player, BleachInventoryData data, String message) {
        Result result = saveAndResult(player, data, message);
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
        return result;
    }

    static String elementLockedTierRefusal(ItemStack stack, String tier) {
        return CustomZanpakutoData.isElementLockedTier(stack, tier)
                ? "Zangetsu's Shikai and Bankai are fixed."
                : null;
    }

    @FunctionalInterface
    private interface ZanpakutoCheck {
        boolean test(ItemStack stack, String tier);
    }

    @FunctionalInterface
    private interface ZanpakutoEdit {
        void apply(ItemStack stack, String tier);
    }

    /**
     * Shared flow for Zanpakuto edits. The order matters: refusals come before the reroll cost,
     * and the cost is taken before the edit, so a refused edit never spends rerolls.
     */
    private static Result applyZanpakutoEdit(ServerPlayer player, String tierRaw, int cost,
            ZanpakutoCheck check, String checkFailure, ZanpakutoEdit edit, String message, boolean finishLockedParts) {
        BleachInventoryData data = getData(player);
        // getData runs before the null check, so it must accept a null player.
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        Result locked = weaponLockResult(player, data);
        if (locked != null) return locked;
        String tier = CustomZanpakutoData.normalizeTier(tierRaw);
        if (!canEditZanpakutoTier(player, tier)) return new Result(data.toNbt(player.registryAccess()), "That Zanpakuto tier is not editable yet.");
        ItemStack editable = ensureEditableCustomZanpakuto(player, data, null);
        if (editable.isEmpty()) return new Result(data.toNbt(player.registryAccess()), "No editable sealed Zanpakuto in your sheathe slot.");
        String elementLock = elementLockedTierRefusal(editable, tier);
        if (elementLock != null) return new Result(data.toNbt(player.registryAccess()), elementLock);
        // Preset-locked release parts are re-enforced for free instead of rerolled, and no cost is
        // charged.
        if (finishLockedParts && CustomZanpakutoData.isReleasePartPresetLocked(editable, tier)) {
            return finishLockedZanpakutoPartReroll(player, data, editable);
        }
        if (check != null && !check.test(editable, tier)) return new Result(data.toNbt(player.registryAccess()), checkFailure);
        if (cost > 0 && !consumeZanpakutoReroll(player, data, cost)) {
            return new Result(data.toNbt(player.registryAccess()),
                    cost > 1 ? "Need " + cost + " Zanpakuto customization rerolls." : "No Zanpakuto customization rerolls available.");
        }
        edit.apply(editable, tier);
        data.setWeaponSlot(editable.copy());
        syncLiveDrawnWeapon(player, editable);
        return saveWeaponAndResult(player, data, message);
    }

    /**
     * Returns the custom Zanpakuto stack to edit, converting a sealed registry weapon when needed;
     * it returns EMPTY when the slot holds nothing convertible.
     */
    private static ItemStack ensureEditableCustomZanpakuto(ServerPlayer player, BleachInventoryData data, String fallbackElementRaw) {
        if (player == null || data == null) return ItemStack.EMPTY;
        ItemStack weapon = data.getWeaponSlot();
        if (weapon.isEmpty()) return ItemStack.EMPTY;
        String fallbackElement = CustomZanpakutoData.normalizeElementId(fallbackElementRaw);
        if (CustomZanpakutoData.isCustomItem(weapon)) {
            BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
            CustomZanpakutoData.migrateAndNormalize(weapon, fallbackElement, getPlayerRace(variables));
            // The normalized stack is written back so migration persists even if the caller then
            // refuses the edit.
            data.setWeaponSlot(weapon.copy());
            return weapon;
        }
        // Convert a registry sealed weapon into an editable custom Zanpakuto.
        String derived = CustomZanpakutoData.deriveElementFromWeaponRegistry(weapon);
        if (derived == null || derived.isEmpty() || !isSealedLikeWeapon(weapon)) return ItemStack.EMPTY;
        Item customItem = BleachItems.ZANPAKUTO_CUSTOM.get();
        if (customItem == null || customItem == Items.AIR) return ItemStack.EMPTY;
        ItemStack custom = new ItemStack(customItem);
        String element = CustomZanpakutoData.normalizeElementId(derived);
        // Element fallback order: derived id, then the caller's fallback, then "none", so
        // migration never gets an empty element.
        if (element.isEmpty()) element = fallbackElement;
        if (element.isEmpty()) element = "none";
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        CustomZanpakutoData.migrateAndNormalize(custom, element, getPlayerRace(variables));
        // The original owner binding is carried over when present; otherwise the current player
        // becomes the owner.
        if (!copyOwnerBinding(weapon, custom)) {
            bindOwner(player, custom);
        }
        data.setWeaponSlot(custom.copy());
        return custom;
    }

    private static boolean isSealedLikeWeapon(ItemStack stack) {
        return isSealedLikeWeaponId(BleachInventoryWhitelist.itemId(stack));
    }

    /**
     * Matches only the bleachcraft namespace; for example "bleachcraft:zanpakuto_fire" and
     * "bleachcraft:asauchi_zangetsu" match, while other namespaces never do.
     */
    static boolean isSealedLikeWeaponId(Identifier itemId) {
        if (itemId == null || !"bleachcraft".equals(itemId.getNamespace())) return false;
        String path = itemId.getPath().toLowerCase(Locale.ROOT);
        return path.startsWith("zanpakuto_") || "asauchi_zangetsu".equals(path);
    }

    private static boolean consumeZanpakutoReroll(ServerPlayer player, BleachInventoryData data) {
        return consumeZanpakutoReroll(player, data, 1);
    }

    private static boolean consumeZanpakutoReroll(ServerPlayer player, BleachInventoryData data, int amount) {
        return consumeZanpakutoReroll(player != null && player.isCreative(), data, amount);
    }

    /**
     * Creative is always free. Amounts below 1 still cost 1, so a cost of 0 or less cannot grant a
     * free edit here.
     */
    static boolean consumeZanpakutoReroll(boolean creative, BleachInventoryData data, int amount) {
        if (creative) return true;
        int cost = Math.max(1, amount);
        int count = getVirtualCount(data, "item:zanpakuto_customization_reroll");
        if (count < cost) return false;
        setVirtualCount(data, "item:zanpakuto_customization_reroll", count - cost);
        return true;
    }

    private static Result finishLockedZanpakutoPartReroll(ServerPlayer player, BleachInventoryData data, ItemStack editable) {
        CustomZanpakutoData.enforceElementPresetLocks(editable);
        data.setWeaponSlot(editable.copy());
        syncLiveDrawnWeapon(player, editable);
        return saveWeaponAndResult(player, data, "Sakanade release parts are locked to Sakanade presets.");
    }

    private static boolean canUseZanpakutoEditor(String race, BleachcraftModVariables.PlayerVariables variables) {
        if (variables == null || race == null) return false;
        race = race.toLowerCase(Locale.ROOT);
        if ("shinigami".equals(race)) {
            String current = CustomZanpakutoData.normalizeElementId(variables.CurrentShikai);
            return variables.Shikai || !current.isEmpty();
        }
        if ("arrancar".equals(race) || "hollow".equals(race)) {
            String current = CustomZanpakutoData.normalizeElementId(variables.CurrentResurreccion);
            return variables.ArrancarStage >= 1.0D && !current.isEmpty();
        }
        return false;
    }

    private static boolean canEditZanpakutoTier(ServerPlayer player, String tierRaw) {
        if (player == null) return false;
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        return variables != null && canEditZanpakutoTier(variables, getPlayerRace(variables), tierRaw);
    }

    /**
     * "sealed" follows the general editor rule. Shikai and bankai are gated for Shinigami, res and
     * bankai for Arrancar or Hollow; every other pairing is refused.
     */
    private static boolean canEditZanpakutoTier(BleachcraftModVariables.PlayerVariables variables, String race,
            String tierRaw) {
        if (variables == null || race == null) return false;
        String tier = CustomZanpakutoData.normalizeTier(tierRaw);
        race = race.toLowerCase(Locale.ROOT);
        if ("sealed".equals(tier)) return canUseZanpakutoEditor(race, variables);
        if ("shinigami".equals(race)) {
            if ("shikai".equals(tier)) {
                String current = CustomZanpakutoData.normalizeElementId(variables.CurrentShikai);
                return variables.Shikai || !current.isEmpty();
            }
            if ("bankai".equals(tier)) return variables.ModeUnlocked;
        }
        if ("arrancar".equals(race) || "hollow".equals(race)) {
            if ("res".equals(tier)) {
                String current = CustomZanpakutoData.normalizeElementId(variables.CurrentResurreccion);
                // Resurreccion here accepts either the flag or stage 1 or above, while the sealed
                // editor requires stage 1 or above; both also need a non-empty current element.
                return (variables.Resurreccion || variables.ArrancarStage >= 1.0D) && !current.isEmpty();
            }
            if ("bankai".equals(tier)) return variables.ModeUnlocked;
        }
        return false;
    }

    private static Result rerollSheatheColor(ServerPlayer player, boolean neutral, boolean accessory) {
        BleachInventoryData data = getData(player);
        if (player == null) return new Result(data.toNbt(null), "Invalid player.");
        AppearanceVariables appearance = AppearanceVariables.get(player);
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (appearance == null || variables == null) {
            return new Result(data.toNbt(player.registryAccess()), "Unable to read sheathe data.");
        }
        if (!canUseSheatheCustomization(variables)) {
            return new Result(data.toNbt(player.registryAccess()), "Sheathe customization is locked.");
        }
        String race = getPlayerRace(variables);
        if (isQuincyRace(race) && hasFixedQuincyGunStow(data)) {
            return new Result(data.toNbt(player.registryAccess()), "Gun stow customization is locked.");
        }
        if (accessory && !sheatheSupportsAccessory(appearance.SheatheType, race)) {
            return new Result(data.toNbt(player.registryAccess()), "This sheathe has no accessory color.");
        }
        // The reroll is spent only after every lock and accessory check has passed.
        if (!consumeZanpakutoReroll(player, data)) {
            return new Result(data.toNbt(player.registryAccess()), "No Zanpakuto customization rerolls available.");
        }
        int color = neutral ? CustomZanpakutoData.randomNeutralColorRGB() : CustomZanpakutoData.randomAllColorRGB();
        if (accessory) {
            setSheatheAccessoryColor(appearance, color);
        } else {
            setSheatheBaseColor(appearance, color);
            // Sheathes without an accessory keep the accessory color in step with the base.
            if (!sheatheSupportsAccessory(appearance.SheatheType, race)) {
                setSheatheAccessoryColor(appearance, color);
            }
        }
        appearance.syncAppearance(player);
        String colorKind = neutral ? "neutral " : "";
        return saveAndResult(player, data, accessory
                ? "Rerolled " + colorKind + "sheathe accessory color."
                : "Rerolled " + colorKind + "sheathe base color.");
    }

}

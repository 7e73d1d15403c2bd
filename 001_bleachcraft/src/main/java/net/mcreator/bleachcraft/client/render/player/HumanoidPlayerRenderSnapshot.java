/*
 * Turns a client player's appearance and gear into an immutable snapshot that renderers query
 * instead of reading player variables each frame. capture reads the appearance and mod variables,
 * parses the stored gear string into one wearable state per slot in drawing order, and builds a
 * WardrobePolicy from race, release and Bankai state; a likeness player becomes a uniformly tinted
 * statue copy. Renderers then ask the snapshot which wearables survive the policy, which vanilla
 * armor layers to hide, whether the uncovered base body applies and which cloth profile to use.
 * Every constructor overload ends in the compact constructor, so the same normalization holds on
 * each path.
 */
package net.mcreator.bleachcraft.client.render.player;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.client.render.cloth.ClothProfile;
import net.mcreator.bleachcraft.client.render.cloth.ClothProfiles;
import net.mcreator.bleachcraft.client.vfx.HyorinMovesClient;
import net.mcreator.bleachcraft.customization.HumanoidAppearanceCatalog;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.mcreator.bleachcraft.gear.GearDamageState;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * The four color components are packed ARGB ints; colors built by capture always have an opaque
 * alpha byte, while asStatue stores whatever value it is given.
 */
public record HumanoidPlayerRenderSnapshot(UUID playerId,
                                           int entityId,
                                           boolean female,
                                           int hairType,
                                           int hairType2,
                                           int eyeType,
                                           int mouthType,
                                           int markingType,
                                           int skinColor,
                                           int hairColor,
                                           int hairColor2,
                                           int eyeColor,
                                           float eyeHeight,
                                           float markingSize,
                                           List<WearableState> wearables,
                                           boolean uncoveredBase,
                                           WardrobePolicy wardrobePolicy,
                                           boolean chestHidden) {

    /**
     * Compared case-insensitively, so "SLOTS|" also selects the per-slot format in parseWearables.
     */
    private static final String ENCODED_GEAR_PREFIX = "slots|";
    /**
     * Drawing order for parsed wearables: base torso and legs first, then head, back and face,
     * then the outer torso layer, with full outfits last.
     */
    private static final List<BleachWearableCatalog.Slot> RENDER_SLOT_ORDER = List.of(
            BleachWearableCatalog.Slot.TORSO,
            BleachWearableCatalog.Slot.LEGS,
            BleachWearableCatalog.Slot.HEAD,
            BleachWearableCatalog.Slot.BACK,
            BleachWearableCatalog.Slot.FACE,
            BleachWearableCatalog.Slot.TORSO_OUTER,
            BleachWearableCatalog.Slot.OUTFIT
    );

    public HumanoidPlayerRenderSnapshot {
        hairType = HumanoidAppearanceCatalog.normalizeHairType(hairType);
        hairType2 = HumanoidAppearanceCatalog.normalizeSecondaryHairType(hairType2);
        // List.copyOf makes the list immutable and rejects null elements, so a wearables list
        // containing null fails construction.
        wearables = wearables == null ? List.of() : List.copyOf(wearables);
        wardrobePolicy = wardrobePolicy == null ? WardrobePolicy.VISIBLE : wardrobePolicy;
        // Only female bodies may hide the chest.
        chestHidden = female && chestHidden;
    }

    /** Constructor with chestHidden defaulted to false. */
    public HumanoidPlayerRenderSnapshot(UUID playerId,
                                        int entityId,
                                        boolean female,
                                        int hairType,
                                        int hairType2,
                                        int eyeType,
                                        int mouthType,
                                        int markingType,
                                        int skinColor,
                                        int hairColor,
                                        int hairColor2,
                                        int eyeColor,
                                        float eyeHeight,
                                        float markingSize,
                                        List<WearableState> wearables,
                                        boolean uncoveredBase,
                                        WardrobePolicy wardrobePolicy) {
        // Delegating to the canonical constructor keeps the hair normalization, list copy and
        // policy default on this path too.
        this(playerId, entityId, female, hairType, hairType2, eyeType, mouthType,
                markingType, skinColor, hairColor, hairColor2, eyeColor, eyeHeight,
                markingSize, wearables, uncoveredBase, wardrobePolicy, false);
    }

    /** Constructor with the visible wardrobe policy. */
    public HumanoidPlayerRenderSnapshot(UUID playerId,
                                        int entityId,
                                        boolean female,
                                        int hairType,
                                        int hairType2,
                                        int eyeType,
                                        int mouthType,
                                        int markingType,
                                        int skinColor,
                                        int hairColor,
                                        int hairColor2,
                                        int eyeColor,
                                        float eyeHeight,
                                        float markingSize,
                                        List<WearableState> wearables,
                                        boolean uncoveredBase) {
        // Ends at the 17-argument overload, so chestHidden is false here as well.
        this(playerId, entityId, female, hairType, hairType2, eyeType, mouthType,
                markingType, skinColor, hairColor, hairColor2, eyeColor, eyeHeight,
                markingSize, wearables, uncoveredBase, WardrobePolicy.VISIBLE);
    }

    /**
     * Resolves the cloth profile for the given asset and body, or null when the chest is hidden.
     */
    public ClothProfile clothProfile(String assetId, String mask) {
        return chestHidden ? null : ClothProfiles.resolve(assetId, female, mask);
    }

    public static HumanoidPlayerRenderSnapshot capture(AbstractClientPlayer player) {
        HumanoidPlayerRenderSnapshot captured = captureAppearance(player);
        // The appearance is always captured first; the statue copy only swaps colors, wearables
        // and policy and keeps face, hair and marking indices.
        return HyorinMovesClient.isLikeness(player)
                ? captured.asStatue(-6366977)
                : captured;
    }

    /**
     * Copies this appearance as a statue body tinted uniformly with the given color,
     * without any wearables.
     */
    public HumanoidPlayerRenderSnapshot asStatue(int statueArgb) {
        // Uses the 17-argument overload, so chestHidden reverts to false, and with no wearables
        // usesUncoveredBase always returns false here.
        return new HumanoidPlayerRenderSnapshot(
                playerId, entityId, female,
                hairType, hairType2, eyeType, mouthType, markingType,
                statueArgb, statueArgb, statueArgb, statueArgb,
                eyeHeight, markingSize,
                List.of(),
                usesUncoveredBase(female, List.of()),
                WardrobePolicy.VISIBLE);
    }

    /**
     * A null mod-variable state gives an empty damage-stage string, skips the gear-dissolve call
     * and yields the visible policy. Gender counts as female only when it equals "female" ignoring
     * case.
     */
    private static HumanoidPlayerRenderSnapshot captureAppearance(AbstractClientPlayer player) {
        AppearanceVariables appearance = AppearanceVariables.get(player);
        BleachcraftModVariables.PlayerVariables state = BleachcraftModVariables.get(player);
        boolean female = "female".equalsIgnoreCase(appearance.Gender);
        String gearStages = state == null ? "" : state.GearDamageStages;
        // The full parsed list is stored in the snapshot; only uncoveredBase is computed from the
        // policy-filtered list.
        List<WearableState> wearables = parseWearables(appearance.GearType, gearStages);
        WardrobePolicy wardrobePolicy = WardrobePolicy.capture(state,
                state != null && HassheinGearDissolve.hides(
                        player, state.GiftBallDeluxeActive),
                ZangetsuBankaiOutfitLayer.hidesGear(player));
        return new HumanoidPlayerRenderSnapshot(
                player.getUUID(),
                player.getId(),
                female,
                boundedIndex(appearance.HairType, HumanoidPlayerAssetCatalog.HAIR_COUNT),
                optionalIndex(appearance.HairType2, HumanoidPlayerAssetCatalog.HAIR_COUNT),
                boundedIndex(appearance.EyeType, HumanoidPlayerAssetCatalog.EYE_COUNT),
                boundedIndex(appearance.MouthType, HumanoidPlayerAssetCatalog.MOUTH_COUNT),
                HumanoidAppearanceCatalog.normalizeMarkingType(finiteInt(appearance.Markings, -1)),
                color(appearance.SkinR, appearance.SkinG, appearance.SkinB, 255, 219, 172),
                color(appearance.HairR, appearance.HairG, appearance.HairB, 51, 31, 10),
                color(appearance.Hair2R, appearance.Hair2G, appearance.Hair2B, 51, 31, 10),
                color(appearance.EyeR, appearance.EyeG, appearance.EyeB, 102, 64, 26),
                (float) Math.clamp(finiteOr(appearance.EyeHeight, 1.0), 0.95, 1.0),
                (float) HumanoidAppearanceCatalog.normalizeMarkingSize(appearance.MarkingSize),
                wearables,
                usesUncoveredBase(female, wardrobePolicy.filter(wearables)),
                wardrobePolicy,
                appearance.ChestHidden);
    }

    /**
     * Reads two formats: "slots|TORSO=a;LEGS=b" lists ids per requested slot, any other text is a
     * plain id list whose wearables go to their own catalog slot. Both feed the same slot map, and
     * the result follows RENDER_SLOT_ORDER; empty or blank input yields an empty list.
     */
    static List<WearableState> parseWearables(String gearType, String gearDamageStages) {
        String stored = unwrapQuotes(gearType);
        if (stored.isEmpty()) {
            return List.of();
        }

        // Later entries for the same slot replace earlier ones.
        Map<BleachWearableCatalog.Slot, WearableState> selected =
                new EnumMap<>(BleachWearableCatalog.Slot.class);
        if (stored.regionMatches(true, 0, ENCODED_GEAR_PREFIX, 0,
                ENCODED_GEAR_PREFIX.length())) {
            String encodedSlots = stored.substring(ENCODED_GEAR_PREFIX.length());
            for (String encodedEntry : encodedSlots.split(";")) {
                int separator = encodedEntry.indexOf('=');
                // Skips entries with no '=', an empty slot name ('=' at index 0) or an empty id
                // list ('=' as the last character), e.g. "=x" and "TORSO=".
                if (separator <= 0 || separator >= encodedEntry.length() - 1) {
                    continue;
                }

                BleachWearableCatalog.Slot requestedSlot = BleachWearableCatalog.Slot.from(
                        encodedEntry.substring(0, separator));
                // OUTFIT cannot be requested directly; an outfit is only accepted through a TORSO
                // or LEGS entry below.
                if (requestedSlot == null
                        || requestedSlot == BleachWearableCatalog.Slot.OUTFIT) {
                    continue;
                }

                for (String wearableId : BleachWearableCatalog.canonicalEquippedIds(
                        encodedEntry.substring(separator + 1))) {
                    BleachWearableCatalog.Wearable wearable =
                            BleachWearableCatalog.get(wearableId);
                    if (wearable == null) {
                        continue;
                    }

                    // A wearable whose catalog slot differs from the requested slot is dropped,
                    // except an OUTFIT wearable listed under TORSO or LEGS, which is filed under
                    // OUTFIT.
                    if (wearable.slot() == requestedSlot) {
                        selected.put(requestedSlot, state(wearable, gearDamageStages));
                    } else if (wearable.slot() == BleachWearableCatalog.Slot.OUTFIT
                            && (requestedSlot == BleachWearableCatalog.Slot.TORSO
                            || requestedSlot == BleachWearableCatalog.Slot.LEGS)) {
                        selected.put(BleachWearableCatalog.Slot.OUTFIT,
                                state(wearable, gearDamageStages));
                    }
                }
            }
        } else {
            for (String wearableId : BleachWearableCatalog.canonicalEquippedIds(stored)) {
                BleachWearableCatalog.Wearable wearable =
                        BleachWearableCatalog.get(wearableId);
                if (wearable != null) {
                    selected.put(wearable.slot(), state(wearable, gearDamageStages));
                }
            }
        }

        // Slots missing from RENDER_SLOT_ORDER are not copied into the result.
        List<WearableState> ordered = new ArrayList<>(selected.size());
        for (BleachWearableCatalog.Slot slot : RENDER_SLOT_ORDER) {
            WearableState wearable = selected.get(slot);
            if (wearable != null) {
                ordered.add(wearable);
            }
        }
        return List.copyOf(ordered);
    }

    /** Whether the vanilla armor layer for the given slot should be hidden. */
    public boolean suppressesArmor(EquipmentSlot equipmentSlot) {
        // Passing a predicate that accepts every wearable means any renderable wearable can
        // suppress its matching armor slot.
        return suppressesArmor(equipmentSlot, wearable -> true);
    }

    /** Same check, counting only wearables accepted by the given predicate. */
    boolean suppressesArmor(EquipmentSlot equipmentSlot,
                            Predicate<WearableState> wearableHasRenderableModel) {
        // The Bankai outfit replaces all body armor slots.
        if (wardrobePolicy.bankaiOutfitActive() && (
                equipmentSlot == EquipmentSlot.CHEST
                        || equipmentSlot == EquipmentSlot.LEGS
                        || equipmentSlot == EquipmentSlot.FEET)) {
            return true;
        }
        // The Bankai check above runs first, so it suppresses body armor even with no wearables or
        // a null slot; a null slot never matches any of its cases.
        if (equipmentSlot == null || wearables.isEmpty()) {
            return false;
        }

        // Scans the unfiltered list because filter drops wearables drawn by
        // ResurreccionOutfitLayer, so renderableWearables would never reach them; allows is
        // checked directly instead.
        for (WearableState wearable : wearables) {
            // Wearables drawn by ResurreccionOutfitLayer hide the body armor layers.
            if (ResurreccionOutfitLayer.drawsWearable(wearable.id())
                    && wardrobePolicy.allows(wearable.slot())
                    && (equipmentSlot == EquipmentSlot.CHEST
                    || equipmentSlot == EquipmentSlot.LEGS
                    || equipmentSlot == EquipmentSlot.FEET)) {
                return true;
            }
        }

        // A null predicate accepts nothing, so only the two earlier checks can then return true.
        for (WearableState wearable : renderableWearables()) {
            if (wearableHasRenderableModel == null
                    || !wearableHasRenderableModel.test(wearable)) {
                continue;
            }

            // Example: a HEAD wearable hides only the helmet, a LEGS wearable hides both leggings
            // and boots, and FACE or BACK never hide armor.
            boolean suppressed = switch (wearable.slot()) {
                case HEAD -> equipmentSlot == EquipmentSlot.HEAD;
                case TORSO, TORSO_OUTER -> equipmentSlot == EquipmentSlot.CHEST;
                case LEGS -> equipmentSlot == EquipmentSlot.LEGS
                        || equipmentSlot == EquipmentSlot.FEET;
                case FACE, BACK -> false;
                // Outfits cover every body armor slot.
                case OUTFIT -> equipmentSlot == EquipmentSlot.CHEST
                        || equipmentSlot == EquipmentSlot.LEGS
                        || equipmentSlot == EquipmentSlot.FEET;
            };
            if (suppressed) {
                return true;
            }
        }
        return false;
    }

    /** Wearables allowed by the wardrobe policy. */
    public List<WearableState> renderableWearables() {
        // The policy is applied on every call and returns a new immutable list each time.
        return wardrobePolicy.filter(wearables);
    }

    /** Whether any wearable remains after applying the wardrobe policy. */
    public boolean hasRenderableWardrobe() {
        return !renderableWearables().isEmpty();
    }

    /**
     * && binds tighter than ||, so the Soifon kimono qualifies for either body while the other
     * three garments need a female body. Example: a male player with the Bambietta shirt and a
     * legs piece gets false; a female player gets true.
     */
    static boolean usesUncoveredBase(boolean female, List<WearableState> wearables) {
        if (wearables == null || wearables.isEmpty()) {
            return false;
        }

        Set<String> wearableIds = new LinkedHashSet<>();
        boolean hasLegs = false;
        for (WearableState wearable : wearables) {
            wearableIds.add(wearable.id());
            hasLegs |= wearable.slot() == BleachWearableCatalog.Slot.LEGS;
        }
        if (!hasLegs) {
            // The uncovered base needs a legs piece alongside one of the listed garments.
            return false;
        }
        return wearableIds.contains("shihakusho_soifon_kimono")
                || female && (wearableIds.contains("arrancar_garb_harribel_torso")
                || wearableIds.contains("bambietta_uniform_shirt")
                || wearableIds.contains("najahkoop_uniform_shirt"));
    }

    public static boolean isEligible(AbstractClientPlayer player) {
        // Null and spectator players are never eligible.
        return player != null
                && !player.isSpectator()
                && usesHumanoidBody(BleachcraftModVariables.get(player));
    }

    /**
     * A null state counts as humanoid. A race text mentioning hollow or arrancar is non-humanoid
     * unless the effective race resolved from race, rank and Arrancar stage is exactly "arrancar".
     */
    static boolean usesHumanoidBody(BleachcraftModVariables.PlayerVariables state) {
        if (state == null) {
            return true;
        }
        String race = state.Race == null ? "" : state.Race.trim().toLowerCase(Locale.ROOT);
        return isArrancar(state) || (!race.contains("hollow") && !race.contains("arrancar"));
    }

    private static boolean isArrancar(BleachcraftModVariables.PlayerVariables state) {
        return "arrancar".equals(RaceStateResolver.resolveEffectiveRace(
                state.Race, state.Rank, state.ArrancarStage));
    }

    /**
     * Per-player animation id derived from the player's UUID.
     */
    public long animationInstanceId() {
        // Depends only on the UUID, so the id stays the same across snapshots and entity id
        // changes for the same player.
        return playerId.getMostSignificantBits() ^ playerId.getLeastSignificantBits();
    }

    /**
     * Non-finite values map to 0 and finite ones are truncated then clamped, e.g. 7.9 with count 5
     * gives 4 and -3.0 gives 0.
     */
    private static int boundedIndex(double value, int count) {
        return Double.isFinite(value) && count > 0 ? Math.clamp((int) value, 0, count - 1) : 0;
    }

    /**
     * Returns -1 for negative or non-finite values so the secondary slot can be empty, e.g. -1.0
     * gives -1 and 2.5 gives 2.
     */
    private static int optionalIndex(double value, int count) {
        return Double.isFinite(value) && value >= 0.0 && count > 0
                ? Math.clamp((int) value, 0, count - 1) : -1;
    }

    private static int finiteInt(double value, int fallback) {
        // Casting a finite value outside the int range saturates at Integer.MIN_VALUE or
        // MAX_VALUE.
        return Double.isFinite(value) ? (int) value : fallback;
    }

    private static WearableState state(BleachWearableCatalog.Wearable wearable,
                                       String gearDamageStages) {
        return new WearableState(
                wearable.id(),
                wearable.slot(),
                GearDamageState.getCode(gearDamageStages, wearable.id()));
    }

    /**
     * Strips matching outer quotes repeatedly, so "\"\"a\"\"" becomes a; a lone quote character is
     * left unchanged.
     */
    private static String unwrapQuotes(String value) {
        String result = value == null ? "" : value.trim();
        while (result.length() >= 2
                && result.startsWith("\"")
                && result.endsWith("\"")) {
            result = result.substring(1, result.length() - 1).trim();
        }
        return result;
    }

    private static int color(double red, double green, double blue,
                             int fallbackRed, int fallbackGreen, int fallbackBlue) {
        // The fallback is used only when all three channels are zero or non-finite; a mix such as
        // (NaN, 10, 0) keeps the given values with red becoming 0.
        if (isZero(red) && isZero(green) && isZero(blue)) {
            return argb(fallbackRed, fallbackGreen, fallbackBlue);
        }
        return argb(channel(red), channel(green), channel(blue));
    }

    private static boolean isZero(double value) {
        return !Double.isFinite(value) || value == 0.0;
    }

    private static int channel(double value) {
        // Rounds before clamping, e.g. 254.6 becomes 255 and 300.0 becomes 255.
        return (int) Math.clamp(Math.round(finiteOr(value, 0.0)), 0L, 255L);
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static int argb(int red, int green, int blue) {
        // Expects each channel already within 0..255; color guarantees this through channel or its
        // fixed fallbacks.
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    public record WearableState(String id,
                                BleachWearableCatalog.Slot slot,
                                int damageStage) {
        /**
         * A null id becomes "", a missing slot fails construction, and damage stages are clamped
         * to 0..15, e.g. 20 becomes 15.
         */
        public WearableState {
            id = id == null ? "" : id;
            if (slot == null) {
                throw new IllegalArgumentException("Wearable render state requires a slot");
            }
            damageStage = Math.clamp(damageStage, 0, 15);
        }
    }


    /**
     * hideAll removes every wearable; the two outfit flags each remove only the body slots their
     * outfits replace.
     */
    public record WardrobePolicy(boolean hideAll, boolean releaseOutfitActive,
                                 boolean bankaiOutfitActive) {
        static final WardrobePolicy VISIBLE =
                new WardrobePolicy(false, false, false);

        public WardrobePolicy(boolean hideAll, boolean releaseOutfitActive) {
            this(hideAll, releaseOutfitActive, false);
        }

        static WardrobePolicy capture(BleachcraftModVariables.PlayerVariables state) {
            // Takes the gift-ball flag from the state itself; the two-argument overload lets the
            // caller supply it.
            return capture(state, state != null && state.GiftBallDeluxeActive, false);
        }

        static WardrobePolicy capture(BleachcraftModVariables.PlayerVariables state,
                                      boolean giftBallDeluxeActive) {
            return capture(state, giftBallDeluxeActive, false);
        }

        static WardrobePolicy capture(BleachcraftModVariables.PlayerVariables state,
                                      boolean giftBallDeluxeActive,
                                      boolean bankaiOutfitActive) {
            // A null state yields the visible policy even when the passed gift-ball or Bankai flag
            // is true.
            if (state == null) {
                return VISIBLE;
            }

            String race = state.Race == null ? "" : state.Race.trim().toLowerCase(Locale.ROOT);
            // Unlike of, this also consults the race resolver, so an effective Arrancar keeps a
            // humanoid wardrobe.
            boolean nonHumanoidHollow = race.contains("hollow")
                    && !race.contains("arrancar")
                    && !isArrancar(state);
            String currentRelease = CustomZanpakutoData.normalizeElementId(
                    state.CurrentResurreccion);
            // An active release or its transform visuals show the release outfit.
            boolean releaseOutfit =
                    "loslobos".equals(currentRelease)
                            && (state.LosLobosActive
                            || state.LosLobosTransformVisuals)
                            || "pantera".equals(currentRelease)
                            && (state.PanteraActive
                            || state.PanteraTransformVisuals)
                            || "tiburon".equals(currentRelease)
                            && (state.TiburonActive
                            || state.TiburonTransformVisuals);
            boolean hideAll = giftBallDeluxeActive || nonHumanoidHollow;
            return new WardrobePolicy(hideAll, releaseOutfit, bankaiOutfitActive);
        }

        /**
         * Works from the race text alone, without the resolver, and never enables the Bankai
         * outfit.
         */
        static WardrobePolicy of(String race,
                                 boolean giftBallDeluxeActive,
                                 boolean releaseOutfitActive) {
            String normalized = race == null ? "" : race.trim().toLowerCase(Locale.ROOT);
            // Races that also mention arrancar count as humanoid here.
            boolean nonHumanoidHollow = normalized.contains("hollow")
                    && !normalized.contains("arrancar");
            boolean hideAll = giftBallDeluxeActive || nonHumanoidHollow;
            return new WardrobePolicy(hideAll, releaseOutfitActive);
        }

        /**
         * With Bankai, only head, face and back pass on to the release check. The two outfits
         * differ on TORSO_OUTER: the release outfit keeps it, the Bankai outfit removes it.
         */
        boolean allows(BleachWearableCatalog.Slot slot) {
            if (hideAll || slot == null) return false;
            if (bankaiOutfitActive) {
                // The Bankai outfit replaces torso, legs and outfit pieces.
                switch (slot) {
                    case HEAD, FACE, BACK -> { }
                    case TORSO, TORSO_OUTER, LEGS, OUTFIT -> { return false; }
                }
            }
            if (!releaseOutfitActive) return true;
            // A release outfit replaces torso, legs and outfit pieces.
            switch (slot) {
                case HEAD, TORSO_OUTER, FACE, BACK -> { }
                case TORSO, LEGS, OUTFIT -> { return false; }
            }
            return true;
        }

        List<WearableState> filter(List<WearableState> wearables) {
            // Returns an empty list when everything is hidden, so callers never receive null.
            if (hideAll || wearables == null || wearables.isEmpty()) return List.of();
            List<WearableState> allowed = new ArrayList<>();
            boolean royalIchigo = false;
            for (WearableState wearable : wearables) {
                if (wearable != null && allows(wearable.slot())
                        // Wearables drawn by ResurreccionOutfitLayer are skipped here.
                        && !ResurreccionOutfitLayer.drawsWearable(wearable.id())) {
                    allowed.add(wearable);
                    // The flag only records the outfit; the pruning runs after the loop so it also
                    // removes pieces accepted earlier in the list.
                    royalIchigo |= wearable.slot()
                            == BleachWearableCatalog.Slot.OUTFIT
                            && "royal_ichigo_outfit".equals(wearable.id());
                }
            }
            if (royalIchigo) {
                // Beside the royal Ichigo outfit only head, face and back pieces remain.
                allowed.removeIf(wearable -> wearable.slot() != BleachWearableCatalog.Slot.HEAD
                        && wearable.slot() != BleachWearableCatalog.Slot.FACE
                        && wearable.slot() != BleachWearableCatalog.Slot.BACK
                        && (wearable.slot() != BleachWearableCatalog.Slot.OUTFIT
                        || !"royal_ichigo_outfit".equals(wearable.id())));
            }
            // Immutable copy, so callers cannot change the filtered result.
            return List.copyOf(allowed);
        }
    }

}

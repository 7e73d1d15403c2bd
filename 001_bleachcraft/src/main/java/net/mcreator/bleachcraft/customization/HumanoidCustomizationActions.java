/*
 * Validates a customization action and its three integer arguments against the appearance
 * catalogs, then applies it to an AppearanceVariables record. prepare maps each action to a
 * PreparedMutation, which pairs a cost with a deferred Runnable, or to null when the arguments are
 * rejected. apply runs that Runnable only after validation passes and, for a positive cost, after
 * the charge predicate also passes. Any argument an action does not read must be zero. Arrancar
 * masks take a separate path that writes player variables instead of appearance.
 */
package net.mcreator.bleachcraft.customization;

import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.random.RandomGenerator;

import net.mcreator.bleachcraft.ArrancarHollowHoleCatalog;
import net.mcreator.bleachcraft.ArrancarMaskCatalog;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.mcreator.bleachcraft.network.HumanoidCustomizationActionPayload;

/**
 * Typed-action executor. A mutation is committed only after validation and the charge both succeed:
 * invalid value        no mutation.
 * insufficient rerolls no mutation.
 */
public final class HumanoidCustomizationActions {
    private HumanoidCustomizationActions() {}

    /**
     * APPLIED means the mutation ran. INVALID covers null inputs, the two session-control actions
     * and rejected arguments. INSUFFICIENT_REROLLS means the charge predicate returned false.
     */
    public enum Result {APPLIED, INVALID, INSUFFICIENT_REROLLS}

    public static Result apply(AppearanceVariables appearance,
                               HumanoidCustomizationActionPayload.Action action,
                               int primary, int secondary, int tertiary,
                               RandomGenerator random, IntPredicate charge) {
        // OPEN_FROM_INVENTORY and CLOSE_SESSION control the session rather than the appearance, so
        // they are refused here even though prepare also maps them to null.
        if (appearance == null || action == null
                || action == HumanoidCustomizationActionPayload.Action.OPEN_FROM_INVENTORY
                || action == HumanoidCustomizationActionPayload.Action.CLOSE_SESSION || charge == null)
            return Result.INVALID;
        // All validation happens inside prepare before any field is touched, so a null result
        // leaves appearance exactly as it was.
        var mutation = prepare(appearance, action, primary, secondary, tertiary, random);
        if (mutation == null) return Result.INVALID;
        // The charge predicate is tested only for a positive cost and receives that cost. A false
        // result returns before the Runnable runs, so nothing is mutated.
        if (mutation.cost > 0 && !charge.test(mutation.cost))
            return Result.INSUFFICIENT_REROLLS;
        // The mutation runs last, so an invalid action never reaches the charge and a failed
        // charge never changes appearance.
        mutation.mutation.run();
        return Result.APPLIED;
    }

    private static PreparedMutation prepare(AppearanceVariables appearance,
                                            HumanoidCustomizationActionPayload.Action action,
                                            int primary, int secondary, int tertiary, RandomGenerator random) {
        // A null random falls back to the default generator, so reroll actions still work when a
        // caller passes null, as the hollow-mark path does.
        RandomGenerator source = random == null ? RandomGenerator.getDefault() : random;
        return switch (action) {
            // Single-value SET actions read only primary. A nonzero secondary or tertiary rejects
            // the action even when primary is valid.
            case SET_GENDER -> zeroTail(secondary, tertiary) && HumanoidAppearanceCatalog.isValidGenderCode(primary)
                    ? direct(() -> appearance.Gender = HumanoidAppearanceCatalog.genderFromCode(primary)) : null;
            case SET_EYE_HEIGHT -> zeroTail(secondary, tertiary) && HumanoidAppearanceCatalog.isValidEyeHeightPerMille(primary)
                    ? direct(() -> appearance.EyeHeight = HumanoidAppearanceCatalog.eyeHeightFromPerMille(primary)) : null;
            case SET_MARKING_SIZE -> zeroTail(secondary, tertiary) && HumanoidAppearanceCatalog.isValidMarkingSizePerMille(primary)
                    ? direct(() -> appearance.MarkingSize = HumanoidAppearanceCatalog.markingSizeFromPerMille(primary)) : null;
            case SET_SKIN_PALETTE -> prepareSkinPalette(appearance, primary, secondary, tertiary);
            // Rerolls take no arguments, so all three must be zero. The random draw happens inside
            // the Runnable, so nothing is rolled until the mutation actually runs.
            case REROLL_HAIR_TYPE -> zeroArgs(primary, secondary, tertiary)
                    ? reroll(() -> appearance.HairType = HumanoidAppearanceCatalog.randomHairType(source)) : null;
            case REROLL_HAIR_TYPE_2 -> zeroArgs(primary, secondary, tertiary)
                    ? reroll(() -> appearance.HairType2 = HumanoidAppearanceCatalog.randomSecondaryHairType(source)) : null;
            case REROLL_HAIR_COLOR_RANDOM -> zeroArgs(primary, secondary, tertiary)
                    ? reroll(() -> setHairColor(appearance, false, HumanoidAppearanceCatalog.randomColor(source))) : null;
            case REROLL_HAIR_COLOR_NATURAL -> zeroArgs(primary, secondary, tertiary)
                    ? reroll(() -> setHairColor(appearance, false, HumanoidAppearanceCatalog.randomNaturalHairColor(source))) : null;
            // Second-layer colour rerolls need HairType2 >= 0. SET_HAIR_TYPE_2 with wire value 0
            // stores -1, and that value makes these actions invalid.
            case REROLL_HAIR_2_COLOR_RANDOM -> zeroArgs(primary, secondary, tertiary) && appearance.HairType2 >= 0
                    ? reroll(() -> setHairColor(appearance, true, HumanoidAppearanceCatalog.randomColor(source))) : null;
            case REROLL_HAIR_2_COLOR_NATURAL -> zeroArgs(primary, secondary, tertiary) && appearance.HairType2 >= 0
                    ? reroll(() -> setHairColor(appearance, true, HumanoidAppearanceCatalog.randomNaturalHairColor(source))) : null;
            // Both layers receive one shared colour drawn once, not two separate rolls.
            case REROLL_BOTH_HAIR_COLOR_RANDOM -> zeroArgs(primary, secondary, tertiary) && appearance.HairType2 >= 0
                    ? combinedHair(() -> setBothHairColors(appearance, HumanoidAppearanceCatalog.randomColor(source))) : null;
            case REROLL_BOTH_HAIR_COLOR_NATURAL -> zeroArgs(primary, secondary, tertiary) && appearance.HairType2 >= 0
                    ? combinedHair(() -> setBothHairColors(appearance, HumanoidAppearanceCatalog.randomNaturalHairColor(source))) : null;
            case REROLL_EYE_TYPE -> zeroArgs(primary, secondary, tertiary)
                    ? reroll(() -> appearance.EyeType = HumanoidAppearanceCatalog.randomEyeType(source)) : null;
            case REROLL_EYE_COLOR -> zeroArgs(primary, secondary, tertiary)
                    ? reroll(() -> setEyeColor(appearance, HumanoidAppearanceCatalog.randomColor(source))) : null;
            case REROLL_MOUTH_TYPE -> zeroArgs(primary, secondary, tertiary)
                    ? reroll(() -> appearance.MouthType = HumanoidAppearanceCatalog.randomMouthType(source)) : null;
            case REROLL_MARKING_TYPE -> zeroArgs(primary, secondary, tertiary)
                    ? reroll(() -> appearance.Markings = HumanoidAppearanceCatalog.randomMarkingOrNone(source, 0.15)) : null;
            // Only the palette is replaced. The other fields of the reiatsu profile carry over
            // through toBuilder.
            case REROLL_REIATSU_COLOR -> zeroArgs(primary, secondary, tertiary)
                    ? reroll(() -> appearance.updateReiatsuVisualProfile(profile ->
                    profile.toBuilder().palette(ReiatsuColorReroll.roll(source)).build())) : null;
            case SET_HAIR_TYPE -> zeroTail(secondary, tertiary) && HumanoidAppearanceCatalog.isValidHairType(primary)
                    ? direct(() -> appearance.HairType = primary) : null;
            // Follows the optional-index wire convention of prepareOptionalIndex, so primary 0
            // stores -1 and primary n stores n - 1.
            case SET_HAIR_TYPE_2 -> prepareOptionalIndex(primary, secondary, tertiary,
                    HumanoidAppearanceCatalog::isValidSecondaryHairType, index -> appearance.HairType2 = index);
            case SET_EYE_TYPE -> zeroTail(secondary, tertiary) && HumanoidAppearanceCatalog.isValidEyeType(primary)
                    ? direct(() -> appearance.EyeType = primary) : null;
            case SET_MOUTH_TYPE -> zeroTail(secondary, tertiary) && HumanoidAppearanceCatalog.isValidMouthType(primary)
                    ? direct(() -> appearance.MouthType = primary) : null;
            case SET_MARKING_TYPE -> prepareOptionalIndex(primary, secondary, tertiary,
                    HumanoidAppearanceCatalog::isValidMarkingType, index -> appearance.Markings = index);
            case SET_HAIR_COLOR -> prepareColor(primary, secondary, tertiary, color -> setHairColor(appearance, false, color));
            case SET_HAIR_2_COLOR -> prepareColor(primary, secondary, tertiary, color -> setHairColor(appearance, true, color));
            case SET_EYE_COLOR -> prepareColor(primary, secondary, tertiary, color -> setEyeColor(appearance, color));
            case SET_SKIN_COLOR -> prepareColor(primary, secondary, tertiary, color -> setSkinColor(appearance, color));
            case SET_REIATSU_COLOR -> prepareReiatsuLayer(appearance, 0, primary, secondary, tertiary);
            case SET_REIATSU_SECONDARY_COLOR -> prepareReiatsuLayer(appearance, 1, primary, secondary, tertiary);
            case SET_REIATSU_CORE_COLOR -> prepareReiatsuLayer(appearance, 2, primary, secondary, tertiary);
            // Mode 0 rebuilds the palette to match its current primary layer. Mode 1 derives a
            // fresh palette from the profile's primary colour. Any other mode is rejected.
            case SET_REIATSU_PALETTE_MODE -> zeroTail(secondary, tertiary) && (primary == 0 || primary == 1)
                    ? direct(() -> appearance.updateReiatsuVisualProfile(profile -> profile.toBuilder()
                    .palette(primary == 0
                            ? ReiatsuPaletteEdits.matchPrimary(profile.palette())
                            : ReiatsuPaletteEdits.derived(profile.primaryColor()))
                    .build())) : null;
            // Only 0 and 1 are accepted, mapping to false and true. A value of 2 is rejected
            // rather than read as true.
            case SET_CHEST_HIDDEN -> zeroTail(secondary, tertiary) && (primary == 0 || primary == 1)
                    ? direct(() -> appearance.ChestHidden = primary == 1) : null;
            case SET_HOLLOW_HOLE -> isValidHollowHole(primary, secondary, tertiary)
                    ? direct(() -> appearance.ArrancarHollowHole = primary) : null;
            case SET_CUBE_FACE -> zeroTail(secondary, tertiary) && CubeFaces.isValid(primary)
                    ? direct(() -> appearance.CubeFace = primary) : null;
            // nextInt(COUNT) yields 0 to COUNT - 1, and the +1 shifts it into the 1-based face
            // range. For example, with a COUNT of 6, a draw of 5 stores face 6.
            case REROLL_CUBE_FACE -> zeroArgs(primary, secondary, tertiary)
                    ? reroll(() -> appearance.CubeFace = 1 + source.nextInt(CubeFaces.COUNT)) : null;
            case SET_CUBE_HEAD -> zeroTail(secondary, tertiary) && CubeFaces.isValidHead(primary)
                    ? direct(() -> appearance.CubeHead = primary) : null;
            case SET_LASH_COLOR -> prepareColor(primary, secondary, tertiary, color -> {
                appearance.LashR = color.red();
                appearance.LashG = color.green();
                appearance.LashB = color.blue();
            });
            // Masks go through applyArrancarMask because they write player variables rather than
            // appearance. The session-control actions are also null here.
            case SET_ARRANCAR_MASK,OPEN_FROM_INVENTORY,CLOSE_SESSION -> null;
        };
    }


    /**
     * Exposed so callers can check a hole id without building a mutation. Value 0 passes along
     * with any id the catalog accepts.
     */
    public static boolean isValidHollowHole(int primary, int secondary, int tertiary) {
        return zeroTail(secondary, tertiary) && (primary == 0 || ArrancarHollowHoleCatalog.isValidHoleId(primary));
    }


    /**
     * Same shape as the hollow-hole check, but against the mask catalog. Value 0 passes here too.
     */
    public static boolean isValidArrancarMask(int primary, int secondary, int tertiary) {
        return zeroTail(secondary, tertiary) && (primary == 0 || ArrancarMaskCatalog.isValidMaskId(primary));
    }

    /**
     * Writes directly with no PreparedMutation and no charge step. A valid 0 is stored like any
     * catalog id.
     */
    public static Result applyArrancarMask(BleachcraftModVariables.PlayerVariables variables,
                                           int primary, int secondary, int tertiary) {
        if (variables == null || !isValidArrancarMask(primary, secondary, tertiary)) return Result.INVALID;
        variables.ArrancarMask = primary;
        return Result.APPLIED;
    }

    /**
     * The catalog checks the channels before the Rgb is built, so the consumer only ever sees an
     * accepted colour. The Rgb is created once and captured by the Runnable.
     */
    private static PreparedMutation prepareColor(int red, int green, int blue,
                                                 Consumer<HumanoidAppearanceCatalog.Rgb> apply) {
        if (!HumanoidAppearanceCatalog.isValidColor(red, green, blue)) return null;
        var color = new HumanoidAppearanceCatalog.Rgb(red, green, blue);
        return direct(() -> apply.accept(color));
    }

    /**
     * slot picks the palette layer: prepare passes 0 for primary, 1 for secondary and 2 for core.
     * The channels are packed as 0xRRGGBB; for example, (255, 128, 0) becomes 0xFF8000.
     */
    private static PreparedMutation prepareReiatsuLayer(
            AppearanceVariables appearance, int slot, int red, int green, int blue) {
        return prepareColor(red, green, blue, color -> appearance.updateReiatsuVisualProfile(profile ->
                profile.toBuilder()
                        .palette(ReiatsuPaletteEdits.withLayer(
                                profile.palette(), slot,
                                new ReiatsuColor(
                                        (color.red() << 16) | (color.green() << 8) | color.blue())))
                        .build()));
    }

    /// Wire value 0 means none; any other value is the index plus one.
    private static PreparedMutation prepareOptionalIndex(
            int primary, int secondary, int tertiary, IntPredicate valid, IntConsumer apply) {
        // Negative wire values are rejected outright. Primary 3 becomes index 2, which must pass
        // valid. Primary 0 becomes -1, which skips the check and is stored as is.
        if (!zeroTail(secondary, tertiary) || primary < 0) return null;
        int index = primary - 1;
        if (index >= 0 && !valid.test(index)) return null;
        return direct(() -> apply.accept(index));
    }

    /// Free skin selection from the catalog's selectable palette; replaces all three skin channels at once.
    private static PreparedMutation prepareSkinPalette(
            AppearanceVariables appearance, int index, int secondary, int tertiary) {
        // index is the wire primary. A null result from the catalog rejects the action.
        if (!zeroTail(secondary, tertiary)) return null;
        var color = HumanoidAppearanceCatalog.selectableSkinPalette(index);
        return color == null ? null : direct(() -> setSkinColor(appearance, color));
    }

    /**
     * Every prepare path ends in direct, reroll or combinedHair, and all three build a cost of 0.
     * As a result, apply does not call charge for any action.
     */
    private static PreparedMutation direct(Runnable mutation) {
        return new PreparedMutation(0, mutation);
    }

    private static PreparedMutation reroll(Runnable mutation) {
        return new PreparedMutation(0, mutation);
    }

    private static PreparedMutation combinedHair(Runnable mutation) {
        return new PreparedMutation(0, mutation);
    }

    /**
     * Validation rule for actions that read only primary.
     */
    private static boolean zeroTail(int secondary, int tertiary) {
        return secondary == 0 && tertiary == 0;
    }

    /**
     * Validation rule for actions that read no argument at all.
     */
    private static boolean zeroArgs(int primary, int secondary, int tertiary) {
        return primary == 0 && secondary == 0 && tertiary == 0;
    }

    /**
     * The secondary flag selects the Hair2 channels instead of the Hair channels.
     */
    private static void setHairColor(AppearanceVariables appearance, boolean secondary,
                                     HumanoidAppearanceCatalog.Rgb rgb) {
        if (secondary) {
            appearance.Hair2R = rgb.red();
            appearance.Hair2G = rgb.green();
            appearance.Hair2B = rgb.blue();
        } else {
            appearance.HairR = rgb.red();
            appearance.HairG = rgb.green();
            appearance.HairB = rgb.blue();
        }
    }

    /**
     * Writes the same Rgb to the first layer and then the second.
     */
    private static void setBothHairColors(AppearanceVariables appearance, HumanoidAppearanceCatalog.Rgb rgb) {
        setHairColor(appearance, false, rgb);
        setHairColor(appearance, true, rgb);
    }

    private static void setEyeColor(AppearanceVariables appearance, HumanoidAppearanceCatalog.Rgb rgb) {
        appearance.EyeR = rgb.red();
        appearance.EyeG = rgb.green();
        appearance.EyeB = rgb.blue();
    }

    private static void setSkinColor(AppearanceVariables appearance, HumanoidAppearanceCatalog.Rgb rgb) {
        appearance.SkinR = rgb.red();
        appearance.SkinG = rgb.green();
        appearance.SkinB = rgb.blue();
    }

    /**
     * apply passes cost to the charge predicate and runs mutation only after that check.
     */
    private record PreparedMutation(int cost, Runnable mutation) {}
}

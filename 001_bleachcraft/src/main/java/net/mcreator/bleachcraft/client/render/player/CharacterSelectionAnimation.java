/*
 * Maps spirit bow item ids to character selection aiming clips, says whether a clip name belongs
 * here or to the stat sheet pose set, picks the resource holding a clip, and wraps elapsed time
 * into a twelve-second loop.
 */
package net.mcreator.bleachcraft.client.render.player;

import java.util.Set;

import net.minecraft.resources.Identifier;

public final class CharacterSelectionAnimation {

    public static final Identifier RESOURCE = Identifier.fromNamespaceAndPath(
            "bleachcraft", "character_selection");

    private static final Set<String> CLIPS = Set.of(
            "bow_aim", "longbow_aim", "spiderweb_aim", "x_bow_aim");

    private CharacterSelectionAnimation() {}

    public static String clip(String weaponId) {
        // Null is read as empty, so a null or unknown id gives the empty clip name.
        return switch (weaponId == null ? "" : weaponId) {
            case "bleachcraft:bow_spirit_default" -> "bow_aim";
            case "bleachcraft:bow_spirit_longbow" -> "longbow_aim";
            case "bleachcraft:bow_spirit_spiderweb" -> "spiderweb_aim";
            case "bleachcraft:bow_spirit_x_bow" -> "x_bow_aim";
            default -> "";
        };
    }

    public static boolean contains(String clip) {
        return CLIPS.contains(clip == null ? "" : clip) || StatSheetPoseAnimation.contains(clip);
    }

    public static Identifier resource(String clip) {
        return StatSheetPoseAnimation.contains(clip) ? StatSheetPoseAnimation.RESOURCE : RESOURCE;
    }

    /**
     * Negative time clamps to zero and non-finite time gives zero; 13.5 seconds gives 1.5.
     */
    public static double phase(double elapsedSeconds) {
        return Double.isFinite(elapsedSeconds) ? Math.max(0.0, elapsedSeconds) % 12.0 : 0.0;
    }
}

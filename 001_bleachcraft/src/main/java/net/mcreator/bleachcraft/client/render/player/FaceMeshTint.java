package net.mcreator.bleachcraft.client.render.player;

import java.util.Locale;

/** Chooses tints for face-mesh groups; 0xFFFFFFFF leaves a group untinted. */
public final class FaceMeshTint {
    private FaceMeshTint() {}

    /**
     * The order of checks matters: marking groups come first, then style-specific eyelashes,
     * eyebrows, Kirara pupils, and irises last.
     */
    public static int eyeColor(String style, String group, int hair, int eyes, int reiatsu) {
        String name = group.toLowerCase(Locale.ROOT);
        if (FaceMeshParts.isEyeMarking(style, name))
            return reiatsu;
        // Only these three styles tint their eyelashes with the hair colour; for others, eyelashes
        // stay untinted unless isIris matches them.
        if (("gojo".equalsIgnoreCase(style) || "jugram".equalsIgnoreCase(style)
                || "harribel".equalsIgnoreCase(style)) && (name.equals("eyelash")
                        || name.equals("eyelashes")))
            return hair;
        // Matches eyebrow groups by exact name, prefix or suffix, so names like left_eyebrow also
        // take the hair colour.
        if (name.equals("eyebrow") || name.equals("eyebrows") || name.startsWith("eyebrow_")
                || name.startsWith("eyebrows_") || name.endsWith("_eyebrow")
                || name.endsWith("_eyebrows"))
            return hair;
        // Kirara's pupils take the reiatsu colour.
        if ("kirara".equalsIgnoreCase(style) && (name.equals("pupil") || name.equals("star_pupil")))
            return reiatsu;
        return FaceMeshParts.isIris(name) ? eyes : 0xFFFFFFFF;
    }

    /** Grimmjow and Kashimo markings take the reiatsu colour, Utahime's the skin colour; others stay untinted. */
    public static int markingColor(String style, int skin, int reiatsu) {
        if ("grimmjow".equalsIgnoreCase(style) || "kashimo".equalsIgnoreCase(style)) {
            return reiatsu;
        }
        if ("utahime".equalsIgnoreCase(style)) {
            return skin;
        }
        return 0xFFFFFFFF;
    }
}

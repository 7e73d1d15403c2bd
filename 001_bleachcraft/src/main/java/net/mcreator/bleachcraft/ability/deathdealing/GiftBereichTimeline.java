/*
 * Turns DeathdealingLayout entries into the domain's radius and timeline in seconds, with a
 * built-in default for each entry. cutsceneEnd, sealStart and wallsFrom are built from the other
 * values. ticks converts seconds at 20 ticks per second.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

public final class GiftBereichTimeline {
    private GiftBereichTimeline() {}

    public static float radius() {
        return DeathdealingLayout.num("DELUXE", "radius", 128.0F);
    }

    public static float centreY() {
        return DeathdealingLayout.num("DELUXE", "centre_y", 1.0F);
    }

    public static float swellEnd() {
        // Takes the last element of the swell list. With the defaults 2.9 and 4.1 the swell ends
        // at 4.1 s.
        float[] swell = DeathdealingLayout.nums("DELUXE", "swell", 2.9F, 4.1F);
        return swell[swell.length - 1];
    }

    public static float cutsceneStart() {
        // NaN is the default that marks the key as absent, so an explicit dome_offset wins.
        // Otherwise the offset is the DELUXE flash minus the cutscene flash: 2.4 − 1.3 = 1.1 s
        // with the defaults.
        float offset = DeathdealingLayout.num("HASSHEIN_CUTSCENE", "dome_offset", Float.NaN);
        if (!Float.isNaN(offset)) return offset;
        return DeathdealingLayout.num("DELUXE", "flash", 2.4F)
                - DeathdealingLayout.num("HASSHEIN_CUTSCENE", "flash", 1.3F);
    }

    public static float cutsceneLength() {
        return DeathdealingLayout.num("HASSHEIN_CUTSCENE", "length", 19.6F);
    }

    public static float cutsceneEnd() {
        return cutsceneStart() + cutsceneLength();
    }

    public static float sealStart() {
        return cutsceneStart()
                + DeathdealingLayout.num("HASSHEIN_IMPRINT", "imprint", 16.45F);
    }

    public static float cameraBlend() {
        return DeathdealingLayout.num("HASSHEIN_CUTSCENE", "end.camera_blend", 1.2F);
    }

    public static float wallsFrom() {
        return swellEnd();
    }

    /**
     * Rounds to the nearest tick: 4.1 s becomes 82 ticks.
     */
    public static int ticks(float seconds) {
        return Math.round(seconds * 20.0F);
    }
}

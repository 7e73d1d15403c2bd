/*
 * Turns the player's Reiatsu colour into packed ARGB ints for the Quincy HUD overlays. Every
 * public or package method first calls rgb, which picks the player's stored channels or the
 * default colour, then derives a variant from it and packs it with argb. With the default colour,
 * active gives channels 102, 204, 255, and light gives 133, 235, 255.
 */
package net.mcreator.bleachcraft.client.overlay;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * Reiatsu-based colours shared by the Quincy HUD overlays.
 */
public final class QuincyHudColors {
    // Default Reiatsu colour, used when the player has no custom colour set.
    private static final float DEFAULT_R = 0.40F;
    private static final float DEFAULT_G = 0.80F;
    private static final float DEFAULT_B = 1.00F;

    private QuincyHudColors() {}

    /**
     * Returns the base colour as three clamped 0..255 ints, with no alpha.
     */
    public static int[] reiatsuRgb(LocalPlayer player) {
        float[] rgb = rgb(player);
        return new int[] {
                Mth.clamp(Math.round(rgb[0] * 255.0F), 0, 255),
                Mth.clamp(Math.round(rgb[1] * 255.0F), 0, 255),
                Mth.clamp(Math.round(rgb[2] * 255.0F), 0, 255),
        };
    }

    static int active(LocalPlayer player, int alpha) {
        float[] rgb = rgb(player);
        return argb(alpha, rgb[0], rgb[1], rgb[2]);
    }

    /**
     * Lifts each channel by 0.12 and caps it at 1.0 before packing, so a channel already near full
     * stays at 255.
     */
    static int light(LocalPlayer player, int alpha) {
        float[] rgb = rgb(player);
        return argb(alpha,
                Math.min(1.0F, rgb[0] + 0.12F),
                Math.min(1.0F, rgb[1] + 0.12F),
                Math.min(1.0F, rgb[2] + 0.12F));
    }

    static int muted(LocalPlayer player, int alpha) {
        // Slightly darker while remaining on the same hue family (reload/inactive states).
        float[] rgb = rgb(player);
        return argb(alpha, rgb[0] * 0.72F, rgb[1] * 0.72F, rgb[2] * 0.72F);
    }

    private static float[] rgb(LocalPlayer player) {
        var variables = BleachcraftModVariables.get(player);
        // Custom channels are used only when variables exist and at least one channel is nonzero.
        // Otherwise a fresh default array is returned.
        if (variables != null && hasCustomColor(variables)) {
            return new float[] {
                    normalizeChannel(variables.ReiatsuR),
                    normalizeChannel(variables.ReiatsuG),
                    normalizeChannel(variables.ReiatsuB)
            };
        }
        return new float[] {DEFAULT_R, DEFAULT_G, DEFAULT_B};
    }

    private static boolean hasCustomColor(BleachcraftModVariables.PlayerVariables variables) {
        // A stored colour with all three channels within 0.001 of zero counts as unset, so pure
        // black can never be chosen as a custom colour.
        return Math.abs(variables.ReiatsuR) > 0.001 || Math.abs(variables.ReiatsuG) > 0.001 || Math.abs(variables.ReiatsuB) > 0.001;
    }

    /** Accepts channel values either in 0..1 or in 0..255. */
    private static float normalizeChannel(double value) {
        // A value of 128 becomes about 0.502. A value of exactly 1.0 is read as full intensity,
        // not as 1/255.
        if (value > 1.0D) return Mth.clamp((float) value / 255.0F, 0.0F, 1.0F);
        return Mth.clamp((float) value, 0.0F, 1.0F);
    }

    private static int argb(int alpha, float r, float g, float b) {
        int a = Mth.clamp(alpha, 0, 255);
        int ri = Mth.clamp(Math.round(r * 255.0F), 0, 255);
        int gi = Mth.clamp(Math.round(g * 255.0F), 0, 255);
        int bi = Mth.clamp(Math.round(b * 255.0F), 0, 255);
        // The alpha argument is clamped to 0..255 too, so an out-of-range alpha cannot spill into
        // the red bits.
        return (a << 24) | (ri << 16) | (gi << 8) | bi;
    }
}

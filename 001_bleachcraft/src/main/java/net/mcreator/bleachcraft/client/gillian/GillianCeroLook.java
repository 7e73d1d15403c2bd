/*
 * Holds the colour, size and shader constants for the cero effect, plus a helper that dims packed
 * RGB colours. The two shader descriptors share `RED` as their fixed colour. `CERO` takes a fixed
 * colour source, while `REIATSU` takes the entity's colour and differs from `CERO` in two numeric
 * settings. `PROFILE` is derived from `RED` as well.
 */
package net.mcreator.bleachcraft.client.gillian;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuConsumerRole;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;

/** Tunables for the gillian cero look. Colour triples are RGB in 0..1;
 *  {@link #scale} dims a packed RGB colour. */
public final class GillianCeroLook {
    /** Dark maroon. */
    public static final float[] DEEP = {0.25f, 0.0f, 0.02f};
    /** Saturated crimson. */
    public static final float[] BODY = {0.78f, 0.0f, 0.04f};
    /** White-hot red. */
    public static final float[] HOT = {1.00f, 0.07f, 0.10f};
    /** Pale rose. */
    public static final float[] CORE = {1.00f, 0.80f, 0.84f};

    public static final float[] LOOK = {1.3f, 2.0f, 0.85f, 34.0f};
    public static final float HALO = 0.70f;
    public static final float BLOOM_GAIN = 0.90f;
    public static final float HEAT_GAIN = 1.00f;
    public static final float SWIRL_GLOW = 0.50f;
    public static final float BLOOM = 3.00f;

    /** Packed RGB red used by the shader descriptors and profile. */
    public static final int RED = 0xFF1428;
    public static final float ORB = 3.0f;
    public static final float ORB_PROXY = 1.6f;
    /**
     * Beam size; the client pads the beam culling box by 1.5 times this, i.e. 16.5 blocks.
     */
    public static final float BEAM = 11.0f;
    public static final float CORE_RADIUS = 5.0f;
    public static final float INNER = 2.2f;
    public static final float BEAM_PROXY = 1.3f;
    public static final float TAPER = 16.0f;
    public static final float TAPER_START = 0.28f;
    public static final float SWIRL_TURN = 40.0f;

    public static final ReiatsuShaderDescriptor CERO = new ReiatsuShaderDescriptor(
        ReiatsuShaderDescriptor.ColorSource.FIXED,
        ReiatsuShaderDescriptor.SurfaceMode.ADDITIVE_OVERLAY,
        true,
        false,
        true,
        1.0f,
        0.0f,
        3.00f,
        0.0f,
        ReiatsuShaderDescriptor.OutlineMode.INTERNAL,
        0.0f,
        ReiatsuShaderDescriptor.DepthPolicy.TEST_ONLY,
        RED,
        ReiatsuConsumerRole.GENERIC
    );
    public static final ReiatsuShaderDescriptor REIATSU = new ReiatsuShaderDescriptor(
        ReiatsuShaderDescriptor.ColorSource.ENTITY,
        ReiatsuShaderDescriptor.SurfaceMode.ADDITIVE_OVERLAY,
        true,
        false,
        true,
        1.0f,
        0.0f,
        2.50f,
        0.0f,
        ReiatsuShaderDescriptor.OutlineMode.INTERNAL,
        0.1f,
        ReiatsuShaderDescriptor.DepthPolicy.TEST_ONLY,
        RED,
        ReiatsuConsumerRole.GENERIC
    );
    /**
     * Profile built from the same packed red as both descriptors.
     */
    public static final ReiatsuProfileSnapshot PROFILE = ReiatsuProfileSnapshot.parityColor(RED);

    private GillianCeroLook() {
    }

    /** Scales each channel of a packed RGB colour by {@code k}, clamped to 0..1; the alpha byte is dropped. */
    static int scale(int rgb, float k) {
        // `k` above 1 acts as 1 and returns the colour unchanged; below 0 it gives black.
        float f = Math.clamp(k, 0, 1);
        // E.g. `RED` with k = 0.5: 0xFF→128 (0x80), 0x14→10 (0x0A), 0x28→20 (0x14), giving
        // 0x800A14.
        return (Math.round(((rgb >> 16) & 0xFF) * f) << 16)
             | (Math.round(((rgb >> 8) & 0xFF) * f) << 8)
             |  Math.round((rgb & 0xFF) * f);
    }
}

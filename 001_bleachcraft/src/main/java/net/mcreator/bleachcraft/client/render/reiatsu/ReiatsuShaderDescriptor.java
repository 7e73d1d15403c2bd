/*
 * Holds one consumer's Reiatsu material settings as an immutable record. The compact constructor
 * rejects nulls and clamps the numbers into range. It also requires REPLACE to pair with
 * WRITE_CUTOUT and every other surface mode with TEST_ONLY, and it rejects OutlineMode.BOTH. The
 * 13-argument constructor fills in the GENERIC role. Static factories build the presets: the
 * additive family goes through the private additive helpers, and the others spell out every field
 * but all use ADDITIVE_OVERLAY, INTERNAL and TEST_ONLY.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import java.util.Objects;

/** Material settings a consumer registers for the Reiatsu Shader. */
public record ReiatsuShaderDescriptor(
        ColorSource colorSource,
        SurfaceMode surfaceMode,
        boolean materialEnabled,
        boolean outlineEnabled,
        boolean bloomEnabled,
        float materialIntensity,
        float outlineIntensity,
        float bloomIntensity,
        float outlineWidth,
        OutlineMode outlineMode,
        float alphaCutoff,
        DepthPolicy depthPolicy,
        int fixedColor,
        ReiatsuConsumerRole consumerRole
) {

    /**
     * The LEGACY values supply the default intensities and outline width of the bow and additive
     * presets; being package-private, these constants can also be read elsewhere in this package.
     */
    static final float LEGACY_MODEL_SPACE_INTENSITY = 1.2F;

    static final float LEGACY_OUTLINE_INTENSITY = 1.5F;

    static final float LEGACY_BLOOM_INTENSITY = 4.0F;

    static final float LEGACY_OUTLINE_WIDTH = 0.8F;

    static final float RANSOTENGAI_BLOOM_RADIUS = 1.5F;
    static final float LETZT_STIL_WING_BLOOM_RADIUS = 1.6F;
    static final float BLUT_VENE_OUTLINE_INTENSITY = 0.50F;
    static final float BLUT_VENE_BLOOM_INTENSITY = 5.5F;
    /**
     * The effective width works out to about 0.0714, which is the 0.25 outline width that blutVene
     * passes, divided by 3.5.
     */
    static final float BLUT_VENE_EFFECTIVE_WIDTH = 0.25F / 3.5F;
    static final float BLUT_VENE_BLOOM_RADIUS = 0.6F;

    /**
     * Null enums throw NullPointerException with the field name. Intensities go through
     * nonNegative, so -2 becomes 0 and NaN becomes 0. outlineWidth is clamped to 0..16, so 20
     * becomes 16, and alphaCutoff is clamped to 0..1.
     */
    public ReiatsuShaderDescriptor {
        Objects.requireNonNull(colorSource, "colorSource");
        Objects.requireNonNull(surfaceMode, "surfaceMode");
        Objects.requireNonNull(outlineMode, "outlineMode");
        Objects.requireNonNull(depthPolicy, "depthPolicy");
        Objects.requireNonNull(consumerRole, "consumerRole");
        materialIntensity = nonNegative(materialIntensity);
        outlineIntensity = nonNegative(outlineIntensity);
        bloomIntensity = nonNegative(bloomIntensity);
        outlineWidth = Math.clamp(outlineWidth, 0F, 16F);
        alphaCutoff = Math.clamp(alphaCutoff, 0F, 1F);
        // Drops the top byte, so 0xFF2ECBFF is stored as 0x2ECBFF.
        fixedColor &= 0x00FF_FFFF;

        // Surface mode and depth policy must agree. OUTLINE_BLOOM_ONLY with WRITE_CUTOUT throws
        // "OUTLINE_BLOOM_ONLY must use TEST_ONLY", and REPLACE with TEST_ONLY throws "REPLACE must
        // use WRITE_CUTOUT".
        boolean replace = surfaceMode == SurfaceMode.REPLACE;
        boolean depthWrite = depthPolicy == DepthPolicy.WRITE_CUTOUT;
        if (replace != depthWrite) {
            throw new IllegalArgumentException(surfaceMode
                    + " must use "
                    + (replace ? DepthPolicy.WRITE_CUTOUT : DepthPolicy.TEST_ONLY));
        }
        // Every descriptor with BOTH is rejected, so INTERNAL is the only outline mode any
        // descriptor can carry.
        if (outlineMode == OutlineMode.BOTH) {
            throw new IllegalArgumentException(
                    "OutlineMode.BOTH is reserved until Reiatsu Shader parity is approved");
        }
    }

    /**
     * Delegates to the canonical constructor with the GENERIC role, so the same clamping and
     * checks run.
     */
    public ReiatsuShaderDescriptor(
            ColorSource colorSource,
            SurfaceMode surfaceMode,
            boolean materialEnabled,
            boolean outlineEnabled,
            boolean bloomEnabled,
            float materialIntensity,
            float outlineIntensity,
            float bloomIntensity,
            float outlineWidth,
            OutlineMode outlineMode,
            float alphaCutoff,
            DepthPolicy depthPolicy,
            int fixedColor) {
        this(
                colorSource,
                surfaceMode,
                materialEnabled,
                outlineEnabled,
                bloomEnabled,
                materialIntensity,
                outlineIntensity,
                bloomIntensity,
                outlineWidth,
                outlineMode,
                alphaCutoff,
                depthPolicy,
                fixedColor,
                ReiatsuConsumerRole.GENERIC);
    }

    /** Default descriptor for the spirit bows. */
    public static ReiatsuShaderDescriptor defaultSpiritBow() {
        // Full outline, material and bloom at the legacy strengths, with a 0.10 alpha cutoff and
        // the BOW role.
        return new ReiatsuShaderDescriptor(
                ColorSource.PROFILE,
                SurfaceMode.ADDITIVE_OVERLAY,
                true,
                true,
                true,
                LEGACY_MODEL_SPACE_INTENSITY,
                LEGACY_OUTLINE_INTENSITY,
                LEGACY_BLOOM_INTENSITY,
                LEGACY_OUTLINE_WIDTH,
                OutlineMode.INTERNAL,
                0.10F,
                DepthPolicy.TEST_ONLY,
                0x00BFFF,
                ReiatsuConsumerRole.BOW);
    }

    /** Bow-style descriptor with half the outline width. */
    public static ReiatsuShaderDescriptor vollstandigVfx() {
        // Matches defaultSpiritBow except for the outline width, which is 0.8 / 2 = 0.4.
        return new ReiatsuShaderDescriptor(
                ColorSource.PROFILE,
                SurfaceMode.ADDITIVE_OVERLAY,
                true,
                true,
                true,
                LEGACY_MODEL_SPACE_INTENSITY,
                LEGACY_OUTLINE_INTENSITY,
                LEGACY_BLOOM_INTENSITY,
                LEGACY_OUTLINE_WIDTH / 2F,
                OutlineMode.INTERNAL,
                0.10F,
                DepthPolicy.TEST_ONLY,
                0x00BFFF,
                ReiatsuConsumerRole.BOW);
    }

    /** Lichtregen burst: the bow material without the outline, leaving an edge glow. */
    public static ReiatsuShaderDescriptor lichtRegenBurst() {
        // The outline is off both ways, with the flag false and the intensity 0, while the width
        // stays at the legacy 0.8.
        return new ReiatsuShaderDescriptor(
                ColorSource.PROFILE,
                SurfaceMode.ADDITIVE_OVERLAY,
                true,
                false,
                true,
                LEGACY_MODEL_SPACE_INTENSITY,
                0F,
                LEGACY_BLOOM_INTENSITY,
                LEGACY_OUTLINE_WIDTH,
                OutlineMode.INTERNAL,
                0.10F,
                DepthPolicy.TEST_ONLY,
                0x00BFFF,
                ReiatsuConsumerRole.BOW);
    }

    /** Blut Vene Anhaben dome: no outline, a faint bloom, drawn as a translucent shell. */
    public static ReiatsuShaderDescriptor blutVeneAnhabenDome() {
        // Material intensity is 1.0 and bloom 1.5, well below the legacy 4.0, with a 0.05 cutoff
        // and the TRANSLUCENT_SHELL role.
        return new ReiatsuShaderDescriptor(
                ColorSource.PROFILE,
                SurfaceMode.ADDITIVE_OVERLAY,
                true,
                false,
                true,
                1.0F,
                0F,
                1.5F,
                LEGACY_OUTLINE_WIDTH,
                OutlineMode.INTERNAL,
                0.05F,
                DepthPolicy.TEST_ONLY,
                0x00BFFF,
                ReiatsuConsumerRole.TRANSLUCENT_SHELL);
    }

    /**
     * Like the generic additive preset but with material intensity 1.0 and an alpha cutoff of 0.0
     * instead of 0.1.
     */
    public static ReiatsuShaderDescriptor blutVeneAnhabenLiquid() {
        return new ReiatsuShaderDescriptor(
                ColorSource.PROFILE,
                SurfaceMode.ADDITIVE_OVERLAY,
                true,
                true,
                true,
                1.0F,
                LEGACY_OUTLINE_INTENSITY,
                LEGACY_BLOOM_INTENSITY,
                LEGACY_OUTLINE_WIDTH,
                OutlineMode.INTERNAL,
                0.0F,
                DepthPolicy.TEST_ONLY,
                0x00BFFF,
                ReiatsuConsumerRole.GENERIC);
    }

    /**
     * Outline off, bloom 2.0 and cutoff 0.0, with the GENERIC role.
     */
    public static ReiatsuShaderDescriptor blutVeneAnhabenSheen() {
        return new ReiatsuShaderDescriptor(
                ColorSource.PROFILE,
                SurfaceMode.ADDITIVE_OVERLAY,
                true,
                false,
                true,
                1.0F,
                0F,
                2.0F,
                LEGACY_OUTLINE_WIDTH,
                OutlineMode.INTERNAL,
                0.0F,
                DepthPolicy.TEST_ONLY,
                0x00BFFF,
                ReiatsuConsumerRole.GENERIC);
    }

    /**
     * The call chain runs additiveProfile() to additiveProfile(1.2F), then additive(PROFILE,
     * 1.2F), and finally the role overload with GENERIC.
     */
    public static ReiatsuShaderDescriptor additiveProfile() {
        return additiveProfile(LEGACY_MODEL_SPACE_INTENSITY);
    }

    public static ReiatsuShaderDescriptor additiveProfile(float materialIntensity) {
        return additive(ColorSource.PROFILE, materialIntensity);
    }

    /**
     * Same as additiveProfile but with ENTITY color; the no-argument overload below passes the
     * legacy 1.2F intensity.
     */
    public static ReiatsuShaderDescriptor additiveEntity(float materialIntensity) {
        return additive(ColorSource.ENTITY, materialIntensity);
    }

    public static ReiatsuShaderDescriptor additiveEntity() {
        return additiveEntity(LEGACY_MODEL_SPACE_INTENSITY);
    }

    /**
     * spiritProjectile, spiritWeapon and vollstandig match additiveProfile() except for their
     * consumer role.
     */
    public static ReiatsuShaderDescriptor spiritProjectile() {
        return additive(ColorSource.PROFILE, LEGACY_MODEL_SPACE_INTENSITY,
                ReiatsuConsumerRole.PROJECTILE);
    }

    public static ReiatsuShaderDescriptor spiritWeapon() {
        return additive(ColorSource.PROFILE, LEGACY_MODEL_SPACE_INTENSITY,
                ReiatsuConsumerRole.SPIRIT_WEAPON);
    }

    public static ReiatsuShaderDescriptor vollstandig() {
        return additive(ColorSource.PROFILE, LEGACY_MODEL_SPACE_INTENSITY,
                ReiatsuConsumerRole.VOLLSTANDIG);
    }

    /**
     * Fixed color 0x2ECBFF, an outline at 0.5 intensity and 0.25 width, and bloom at 5.5, with
     * cutoff 0.0.
     */
    public static ReiatsuShaderDescriptor blutVene() {
        return new ReiatsuShaderDescriptor(
                ColorSource.FIXED,
                SurfaceMode.ADDITIVE_OVERLAY,
                true,
                true,
                true,
                1.0F,
                BLUT_VENE_OUTLINE_INTENSITY,
                BLUT_VENE_BLOOM_INTENSITY,
                0.25F,
                OutlineMode.INTERNAL,
                0.0F,
                DepthPolicy.TEST_ONLY,
                0x2ECBFF,
                ReiatsuConsumerRole.BLUT_VENE);
    }

    /**
     * Fixed color 0xD6E4FF with no outline and bloom at 3.0.
     */
    public static ReiatsuShaderDescriptor ransotengai() {
        return new ReiatsuShaderDescriptor(
                ColorSource.FIXED,
                SurfaceMode.ADDITIVE_OVERLAY,
                true,
                false,
                true,
                1.0F,
                0F,
                3.0F,
                LEGACY_OUTLINE_WIDTH,
                OutlineMode.INTERNAL,
                0.0F,
                DepthPolicy.TEST_ONLY,
                0xD6E4FF,
                ReiatsuConsumerRole.RANSOTENGAI);
    }

    /**
     * Fixed color 0x00BFFF with no outline and bloom at 2.5.
     */
    public static ReiatsuShaderDescriptor letztStilWing() {
        return new ReiatsuShaderDescriptor(
                ColorSource.FIXED,
                SurfaceMode.ADDITIVE_OVERLAY,
                true,
                false,
                true,
                1.0F,
                0F,
                2.5F,
                LEGACY_OUTLINE_WIDTH,
                OutlineMode.INTERNAL,
                0.0F,
                DepthPolicy.TEST_ONLY,
                0x00BFFF,
                ReiatsuConsumerRole.LETZT_STIL_WING);
    }

    private static ReiatsuShaderDescriptor additive(
            ColorSource colorSource, float materialIntensity) {
        return additive(colorSource, materialIntensity, ReiatsuConsumerRole.GENERIC);
    }

    /**
     * Shared additive preset: material, outline and bloom all on, legacy outline and bloom
     * strengths and width, a 0.1 cutoff and TEST_ONLY, with only the color source, material
     * intensity and role varying.
     */
    private static ReiatsuShaderDescriptor additive(
            ColorSource colorSource, float materialIntensity, ReiatsuConsumerRole role) {
        return new ReiatsuShaderDescriptor(
                colorSource,
                SurfaceMode.ADDITIVE_OVERLAY,
                true,
                true,
                true,
                materialIntensity,
                LEGACY_OUTLINE_INTENSITY,
                LEGACY_BLOOM_INTENSITY,
                LEGACY_OUTLINE_WIDTH,
                OutlineMode.INTERNAL,
                0.1F,
                DepthPolicy.TEST_ONLY,
                0x00BFFF,
                role);
    }

    /**
     * Non-finite inputs become 0 and negative ones are raised to 0, so NaN, infinity and -0.5 all
     * give 0, while 3 stays 3.
     */
    private static float nonNegative(float value) {
        return Float.isFinite(value) ? Math.max(0F, value) : 0F;
    }

    public enum ColorSource {
        PROFILE,
        ENTITY,
        STACK_COMPONENT,
        FIXED
    }

    public enum SurfaceMode {
        REPLACE,
        ADDITIVE_OVERLAY,
        OUTLINE_BLOOM_ONLY
    }

    /**
     * The constructor rejects BOTH, so only INTERNAL can appear in a built descriptor.
     */
    public enum OutlineMode {
        INTERNAL,
        BOTH
    }

    /**
     * The constructor binds WRITE_CUTOUT to REPLACE and TEST_ONLY to the other surface modes.
     */
    public enum DepthPolicy {
        WRITE_CUTOUT,
        TEST_ONLY
    }
}

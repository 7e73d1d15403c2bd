/*
 * An immutable value for one Reiatsu draw: the descriptor, the profile and the resolved colour as
 * three floats. resolve picks where the colour comes from by the descriptor's colorSource. Its
 * switch has no default, so a new source constant won't compile until it gets a case here.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import java.util.Objects;

/**
 * The material one Reiatsu Shader draw uses: its descriptor, the profile snapshot, and the
 * primary colour (0..1 per channel) that the descriptor's colour source picked.
 */
public record ReiatsuMaterialState(ReiatsuShaderDescriptor descriptor, ReiatsuProfileSnapshot profile,
        float red, float green, float blue) {

    /**
     * Nulls fail at once with a NullPointerException that names the field; the colour channels are
     * not range-checked.
     */
    public ReiatsuMaterialState {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(profile, "profile");
    }

    /**
     * PROFILE takes the profile's primary colour, FIXED the descriptor's fixed colour, and ENTITY
     * and STACK_COMPONENT the colour the caller supplies (0xRRGGBB).
     */
    public static ReiatsuMaterialState resolve(ReiatsuShaderDescriptor descriptor, ReiatsuProfileSnapshot profile,
            int suppliedColor) {
        return switch (descriptor.colorSource()) {
            case PROFILE -> new ReiatsuMaterialState(descriptor, profile,
                    profile.primaryR(), profile.primaryG(), profile.primaryB());
            case FIXED -> fromRgb(descriptor, profile, descriptor.fixedColor());
            case ENTITY, STACK_COMPONENT -> fromRgb(descriptor, profile, suppliedColor);
        };
    }

    private static ReiatsuMaterialState fromRgb(ReiatsuShaderDescriptor descriptor, ReiatsuProfileSnapshot profile,
            int rgb) {
        // Shifts and masks take the low three bytes and ignore any alpha byte. 0x2ECBFF gives
        // 46/255 ≈ 0.18, 203/255 ≈ 0.80 and 255/255 = 1.0.
        return new ReiatsuMaterialState(descriptor, profile,
                ((rgb >>> 16) & 0xFF) / 255.0F, ((rgb >>> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
    }
}

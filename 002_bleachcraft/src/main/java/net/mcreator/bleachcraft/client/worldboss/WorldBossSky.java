/*
 * Pulls the sky, fog, sky light, ambient light, cloud, sunset and star attributes toward fixed
 * override values around the world boss dome, by adding one positional layer per attribute to the
 * environment attribute system. Each layer asks WorldBossDomeClient.environment for a factor at
 * the sampled position. Colour attributes blend their RGB, clouds and sunset fade their alpha, sky
 * light moves toward SKY_LIGHT, and stars dim by 1 minus the factor.
 */
package net.mcreator.bleachcraft.client.worldboss;

import net.minecraft.util.ARGB;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WorldBossSky {

    /**
     * Packed RGB targets; lerpRgb keeps the base colour's alpha, so these carry none of their own.
     */
    public static final int SKY = 0x14123A;
    public static final int FOG = 0x2B1A45;
    public static final float SKY_LIGHT = 0.55f;
    public static final int SKY_LIGHT_COLOR = 0xB4A8F0;
    public static final int AMBIENT = 0x150B1C;

    private WorldBossSky() {}

    public static float factor(Level level, Vec3 pos) {
        return WorldBossDomeClient.environment(level, pos);
    }

    public static void addLayers(EnvironmentAttributeSystem.Builder builder, Level level) {
        positional(builder, level, EnvironmentAttributes.SKY_COLOR,
                (base, f) -> lerpRgb(base, SKY, f));
        positional(builder, level, EnvironmentAttributes.FOG_COLOR,
                (base, f) -> lerpRgb(base, FOG, f));
        positional(builder, level, EnvironmentAttributes.SKY_LIGHT_FACTOR,
                (base, f) -> base + (SKY_LIGHT - base) * f);
        positional(builder, level, EnvironmentAttributes.SKY_LIGHT_COLOR,
                (base, f) -> lerpRgb(base, SKY_LIGHT_COLOR, f));
        positional(builder, level, EnvironmentAttributes.AMBIENT_LIGHT_COLOR,
                (base, f) -> lerpRgb(base, AMBIENT, f));
        positional(builder, level, EnvironmentAttributes.CLOUD_COLOR,
                (base, f) -> fadeAlpha(base, f));
        positional(builder, level, EnvironmentAttributes.SUNRISE_SUNSET_COLOR,
                (base, f) -> fadeAlpha(base, f));
        positional(builder, level, EnvironmentAttributes.STAR_BRIGHTNESS,
                (base, f) -> base * (1.0f - f));
    }

    /**
     * A factor of 0 or less returns the base value itself, so positions outside the dome skip the
     * blend and its rounding.
     */
    private static <V> void positional(EnvironmentAttributeSystem.Builder builder, Level level,
                                       EnvironmentAttribute<V> attribute, Blend<V> blend) {
        builder.addPositionalLayer(attribute, (base, pos, interpolator) -> {
            float f = factor(level, pos);
            return f <= 0 ? base : blend.apply(base, f);
        });
    }

    /**
     * Scales only the alpha, keeping RGB: alpha 200 at factor 0.5 becomes 100.
     */
    private static int fadeAlpha(int argb, float f) {
        return ARGB.color(Math.round(ARGB.alpha(argb) * (1.0f - f)), argb & 0xFFFFFF);
    }

    /**
     * Per-channel linear blend from a to b, keeping a's alpha: a red channel of 0 toward 20 at t
     * 0.5 gives 10.
     */
    private static int lerpRgb(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int gr = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (a & 0xFF000000) | (r << 16) | (gr << 8) | bl;
    }

    /**
     * Maps a base value and a factor above 0 to the blended value.
     */
    @FunctionalInterface
    private interface Blend<V> {
        V apply(V base, float factor);
    }
}

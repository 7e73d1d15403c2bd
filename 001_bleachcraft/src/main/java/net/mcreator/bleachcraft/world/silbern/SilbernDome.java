package net.mcreator.bleachcraft.world.silbern;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.ARGB;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.attribute.SpatialAttributeInterpolator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Silbern dome's effect on the environment attributes. Inside {@link #INNER_RADIUS} the dome
 * fully applies, past {@link #OUTER_RADIUS} it does not, and between the two it fades out along a
 * smoothstep band.
 */
public final class SilbernDome {

    public static final Vec3 CENTRE = new Vec3(0.0, 77.0, 0.0);
    public static final double INNER_RADIUS = 1580.0;
    public static final double OUTER_RADIUS = 1700.0;
    public static final int SKY = 0x54000D;
    public static final int SKY_APEX = 0x43000A;
    public static final int NOON_SKY = 0x7FA1FF;
    public static final float NOON_SUN_ANGLE = 0.0F;
    public static final float NOON_MOON_ANGLE = 180.0F;
    public static final int SKY_LIGHT_TINT = 0x7A9CC4;
    public static final int AMBIENT = 0x0C141E;
    private static final float MIN_NIGHT_BRIGHTNESS = 0.12F;

    /** Weak-keyed so a level is never kept alive by this map. */
    private static final Map<Level, Undomed> UNDOMED = Collections.synchronizedMap(new WeakHashMap<>());

    private SilbernDome() {
    }

    /** Dome factor at {@code pos}: 1 inside the inner radius, 0 past the outer one. */
    public static float factor(Vec3 pos) {
        double distance = pos.distanceTo(CENTRE);
        if (distance <= INNER_RADIUS) {
            return 1.0F;
        }
        if (distance >= OUTER_RADIUS) {
            return 0.0F;
        }
        // Fraction of the fade band covered, 0..1; smoothstep 3t²-2t³ is inverted so the factor
        // falls from 1 to 0. Example: at distance 1640, t = 0.5 and the factor is 0.5.
        double t = (distance - INNER_RADIUS) / (OUTER_RADIUS - INNER_RADIUS);
        return (float) (1.0 - t * t * (3.0 - 2.0 * t));
    }

    /** Registers the dome's positional layers on the builder. */
    public static void addLayers(EnvironmentAttributeSystem.Builder builder, Level level) {
        // One record per level, shared by every layer built for it, so the undomed getters read
        // what these lambdas last wrote.
        Undomed standing = UNDOMED.computeIfAbsent(level, key -> new Undomed());

        builder.addPositionalLayer(EnvironmentAttributes.SKY_COLOR, (base, pos, time) -> {
            float factor = factor(pos);
            // Stores the sky as it would look at noon blend, not the returned apex colour, so
            // undomedSkyColor never sees this layer's own darkening.
            standing.sky = factor <= 0 ? base : lerpRgb(base, NOON_SKY, factor);
            // The apex colour is dimmed by daylight, so the dome sky darkens at night but never
            // below the brightness floor.
            return factor <= 0 ? base : lerpRgb(base, scaled(SKY_APEX, skyBrightness(level, pos)), factor);
        });
        // The fog colour is recorded before the dome's own blend is applied.
        builder.addPositionalLayer(EnvironmentAttributes.FOG_COLOR, (base, pos, time) -> {
            // Written before any early return, so it holds the incoming fog even outside the dome.
            standing.fog = base;
            float factor = factor(pos);
            return factor <= 0 ? base : lerpRgb(base, scaled(SKY, skyBrightness(level, pos)), factor);
        });

        // Pulls the light factor toward 1, so the dome is lit as at full day; at factor 0.5 a base
        // of 0.2 gives 0.6.
        builder.addPositionalLayer(EnvironmentAttributes.SKY_LIGHT_FACTOR, (base, pos, time) -> {
            // Written before any early return, so skyBrightness sees the light factor without the dome's raise.
            standing.light = base;
            float factor = factor(pos);
            return factor <= 0 ? base : base + (1.0F - base) * factor;
        });
        positional(builder, EnvironmentAttributes.SUN_ANGLE, (base, factor, pos) -> lerpAngle(base, NOON_SUN_ANGLE, factor));
        positional(builder, EnvironmentAttributes.MOON_ANGLE, (base, factor, pos) -> lerpAngle(base, NOON_MOON_ANGLE, factor));
        // Cloud and sunrise colours fade to transparent under the dome.
        positional(builder, EnvironmentAttributes.CLOUD_COLOR,
                (base, factor, pos) -> ARGB.color(Math.round(ARGB.alpha(base) * (1.0F - factor)), base & 0xFFFFFF));
        positional(builder, EnvironmentAttributes.SUNRISE_SUNSET_COLOR,
                (base, factor, pos) -> ARGB.color(Math.round(ARGB.alpha(base) * (1.0F - factor)), base & 0xFFFFFF));
        positional(builder, EnvironmentAttributes.STAR_BRIGHTNESS, (base, factor, pos) -> base * (1.0F - factor));
        positional(builder, EnvironmentAttributes.SKY_LIGHT_COLOR,
                (base, factor, pos) -> lerpRgb(base, multiply(base, SKY_LIGHT_TINT), factor));
        positional(builder, EnvironmentAttributes.AMBIENT_LIGHT_COLOR, (base, factor, pos) -> lerpRgb(base, AMBIENT, factor));
    }

    /** The sky colour last recorded by the sky layer, or {@link #SKY} before any was recorded. */
    public static int undomedSkyColor(Level level) {
        Undomed standing = UNDOMED.get(level);
        return standing == null ? SKY : standing.sky;
    }

    /** FOG_COLOR without its own dome blend, or {@link #SKY} before any was recorded. */
    public static int undomedFogColor(Level level) {
        Undomed standing = UNDOMED.get(level);
        return standing == null ? SKY : standing.fog;
    }

    /**
     * The daylight factor at {@code pos}, floored at {@link #MIN_NIGHT_BRIGHTNESS} and capped at 1.
     */
    public static float skyBrightness(Level level, Vec3 pos) {
        // Uses the light factor last recorded before the dome's raise toward 1, or the
        // environment's own value before any was recorded.
        Undomed standing = UNDOMED.get(level);
        float daylight = standing == null || Float.isNaN(standing.light)
                ? level.environmentAttributes().getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, pos)
                : standing.light;
        return Math.max(MIN_NIGHT_BRIGHTNESS, Math.min(1.0F, daylight));
    }

    /**
     * {@link #SKY_LIGHT_TINT} as linear per-channel factors, blended up from identity by the dome
     * factor.
     */
    public static float[] skyLightTintLinear(float factor) {
        float[] out = new float[3];
        for (int channel = 0; channel < 3; channel++) {
            // Channel 0 shifts by 16 (red), 1 by 8 (green), 2 by 0 (blue).
            double stored = ((SKY_LIGHT_TINT >> (16 - 8 * channel)) & 0xFF) / 255.0;
            float encoded = (float) Math.pow(stored, 2.2); // sRGB codes -> linear fractions
            // At factor 0 every channel is 1 (no tint); at factor 1 it is the full linear tint.
            out[channel] = 1.0F + (encoded - 1.0F) * factor;
        }
        return out;
    }

    private static <V> void positional(EnvironmentAttributeSystem.Builder builder, EnvironmentAttribute<V> attribute, Blend<V> blend) {
        builder.addPositionalLayer(attribute, (base, pos, time) -> {
            float factor = factor(pos);
            // A factor of 0 returns the base untouched, so the blend is never run outside the
            // outer radius.
            return factor <= 0 ? base : blend.apply(base, factor, pos);
        });
    }

    /** Scales each channel of packed rgb by {@code k}, clamped to 0..255. */
    static int scaled(int rgb, float k) {
        // Scaling past 1 saturates at 255 per channel instead of carrying into the next channel.
        return channel((rgb >> 16) & 255, k) << 16 | channel((rgb >> 8) & 255, k) << 8 | channel(rgb & 255, k);
    }

    /** Channel-wise (255-scaled) product of packed rgb. */
    static int multiply(int a, int b) {
        // Dividing by 255 keeps white as identity: 255 times x over 255 is x.
        int r = (((a >> 16) & 255) * ((b >> 16) & 255)) / 255;
        int g = (((a >> 8) & 255) * ((b >> 8) & 255)) / 255;
        int blue = ((a & 255) * (b & 255)) / 255;
        return r << 16 | g << 8 | blue;
    }

    /** Shortest-arc angle blend, degrees. */
    static float lerpAngle(float from, float to, float t) {
        // Wraps the difference into -180..180 so the blend turns the short way; from 350 to 10
        // gives +20, not -340.
        float delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + delta * t;
    }

    static int lerpRgb(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * t);
        int g = Math.round(((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * t);
        int blue = Math.round((a & 255) + ((b & 255) - (a & 255)) * t);
        // Alpha is taken from a alone; b's alpha is ignored.
        return (a & 0xFF000000) | r << 16 | g << 8 | blue;
    }

    private static int channel(int value, float k) {
        return Math.max(0, Math.min(255, Math.round(value * k)));
    }

    @FunctionalInterface
    private interface Blend<V> {
        V apply(V base, float factor, Vec3 pos);
    }

    private static final class Undomed {
        volatile int sky = SKY;
        volatile int fog = SKY;
        volatile float light = Float.NaN;
    }
}

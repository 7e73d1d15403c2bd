package net.mcreator.bleachcraft.client.render.player;

import java.util.Map;

import net.mcreator.bleachcraft.client.VisionaryAnimationClient;

import org.jspecify.annotations.Nullable;

/**
 * Timing of Eromiel's bow dissolve: the bow burns away as the arm comes up to the
 * draw and reforms after the release. A clip without timing keeps the bow solid.
 *
 * <p>Pure and GL-free; rendering of the dissolve lives elsewhere.
 */
public final class EromielBowDissolve {
    /** Seconds the bow vanishes over before the arm is up. */
    public static final double BURN_SECONDS = 0.15;
    /** Seconds it reforms over after release. */
    public static final double FORM_SECONDS = 0.3;

    /**
     * NaN marks a missing beat; test it with Double.isNaN, because NaN == NaN is false.
     */
    private static final double NONE = Double.NaN;

    public enum Phase {
        /** Normal render. */
        SOLID,
        /** Vanishing. */
        BURN,
        /** Reforming. */
        FORM,
        /** Entirely gone. */
        HIDDEN
    }

    /**
     * An animation clip's bow-dissolve window, on the clip's own clock.
     *
     * @param armUp   seconds when the arms are at the draw (burn begins
     *                {@link #BURN_SECONDS} before it); {@link #NONE} = the bow is
     *                already gone when the clip starts
     * @param release seconds the arrow lets go (reform plays out in
     *                {@link #FORM_SECONDS}), or {@link #NONE} to hold it gone
     */
    record Beats(double armUp, double release) {
        boolean startsHidden() {
            return Double.isNaN(armUp);
        }
    }

    /**
     * Dissolve timings per clip. A clip outside this map keeps its bow solid.
     */
    static final Map<String, Beats> BEATS = Map.of(
        "underbelly_pattern_scan",     new Beats(0.15, 0.47),
        "underbelly_pattern_send",     new Beats(0.15, 0.45),
        "underbelly_weakness_policy",  new Beats(0.15, 0.47),
        "underbelly_blind_spot_aim",   new Beats(0.0, NONE),  // gone from the start, held gone
        "underbelly_blind_spot_release", new Beats(NONE, 0.22),
        // the charge clip hides the bow and the release clip brings it back, so it
        // stays gone across both clips
        "underbelly_opium_charge",     new Beats(0.15, NONE),
        "underbelly_opium_release",    new Beats(NONE, 0.27)
    );

    /** One frame of the dissolve. */
    public record Frame(Phase phase, float front) {
        public static final Frame SOLID = new Frame(Phase.SOLID, 1f);
        public static final Frame HIDDEN = new Frame(Phase.HIDDEN, 0f);

        public static Frame burn(double progress) {
            return new Frame(Phase.BURN, (float) Math.clamp(progress, 0, 1));
        }

        public static Frame form(double progress) {
            return new Frame(Phase.FORM, (float) Math.clamp(progress, 0, 1));
        }

        /** How much of the intact bow survives, as a 0..1 alpha. */
        public float opacity() {
            return switch (phase) {
                case SOLID -> 1f;
                // In BURN, front rises from 0 to 1 while opacity falls. In FORM, opacity equals
                // front.
                case BURN -> 1f - front;
                case FORM -> front;
                case HIDDEN -> 0f;
            };
        }
    }

    /**
     * Supplies a dissolve frame, or {@code null} to defer to the clip timing.
     */
    @FunctionalInterface
    public interface Source {
        @Nullable
        Frame bowDissolve(int entityId, double gameTime);
    }

    private static volatile @Nullable Source source;

    private EromielBowDissolve() {
    }

    /** Install a frame source, or {@code null} to remove it. */
    public static void setSource(@Nullable Source next) {
        source = next;
    }

    /** Whether {@code clip} has dissolve timing. */
    public static boolean hasBeats(@Nullable String clip) {
        // Map.of lookups throw on a null key, so null is tested first.
        return clip != null && BEATS.containsKey(clip);
    }

    /**
     * The dissolve of {@code clip} at {@code seconds} into it: bow intact, burning out
     * before the arm is up, gone, then reforming after release.
     */
    public static Frame forClip(@Nullable String clip, double seconds) {
        Beats beats = clip == null ? null : BEATS.get(clip);
        // `!(seconds >= 0)` is also true for NaN, so a NaN or negative clock renders the bow solid
        // instead of reaching the timing math.
        if (beats == null || !(seconds >= 0)) return Frame.SOLID;
        if (!beats.startsHidden()) {
            // The burn start is clamped to 0, so the burn always spans a full BURN_SECONDS from
            // there. With armUp 0.0 the bow burns over 0..0.15 s, ending after the arm is up.
            double burnStart = Math.max(0, beats.armUp() - BURN_SECONDS);
            if (seconds < burnStart) return Frame.SOLID;
            if (seconds < burnStart + BURN_SECONDS) {
                return Frame.burn((seconds - burnStart) / BURN_SECONDS);
            }
        }
        // A NaN release keeps the bow hidden for the rest of the clip, so the next clip has to
        // bring it back.
        if (Double.isNaN(beats.release()) || seconds < beats.release()) return Frame.HIDDEN;
        // For example, release 0.47 at 0.62 s gives 0.15 / 0.3 = 0.5, a half-reformed bow with
        // opacity 0.5.
        double formed = (seconds - beats.release()) / FORM_SECONDS;
        return formed >= 1 ? Frame.SOLID : Frame.form(formed);
    }

    /**
     * The dissolve for an entity at a clock, from an installed {@link Source} when it
     * returns a frame, otherwise from the clip the entity is playing. Falls back to
     * {@link Frame#SOLID}.
     */
    public static Frame frame(int entityId, double gameTime) {
        // The volatile field is read once so that a concurrent setSource(null) cannot land between
        // the null check and the call.
        Source steer = source;
        if (steer != null) {
            try {
                Frame override = steer.bowDissolve(entityId, gameTime);
                // A null frame defers to the clip timing. A throwing source is treated the same,
                // so it cannot break the render.
                if (override != null) return override;
            } catch (RuntimeException ignored) {
                // fall through to the clip timing
            }
        }
        VisionaryAnimationClient.Entry clip =
                VisionaryAnimationClient.getActiveState(entityId, (long) Math.floor(gameTime));
        if (clip == null || !BEATS.containsKey(clip.animationName)) return Frame.SOLID;
        // A non-positive speed falls back to 1.0, so time never stalls or runs backwards.
        double speed = clip.animationSpeed > 0f ? clip.animationSpeed : 1.0;
        // Ticks become seconds at 20 per second. For example, 10 ticks at speed 1.5 gives 0.75 s.
        return forClip(clip.animationName, (gameTime - clip.startGameTime) * speed / 20.0);
    }
}

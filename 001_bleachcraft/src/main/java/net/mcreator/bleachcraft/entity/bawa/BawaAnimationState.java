package net.mcreator.bleachcraft.entity.bawa;

/**
 * The clip graph and lifecycle rules for Bawa-Bawa, as pure functions over clip names.
 */
public final class BawaAnimationState {
    /** Duration of the entry blend. */
    public static final double ENTRY_BLEND_SECONDS = 0.15;

    private BawaAnimationState() {
    }

    public static boolean isAttack(String clip) {
        return clip.equals("headbutt") || clip.equals("headbutt_from_slither")
            || clip.equals("headbutt_from_fly") || isCombatMove(clip);
    }

    /** The combat moves beyond the headbutt. */
    public static boolean isCombatMove(String clip) {
        return clip.equals("crawl_lunge") || clip.equals("body_sweep")
            || clip.equals("burrow") || clip.equals("erupt");
    }

    /** Whether Bawa is underground at this point of the combat clip. */
    public static boolean buried(String clip, double seconds) {
        // Underground from 0.8 s into burrow until 0.15 s into erupt.
        return (clip.equals("burrow") && seconds >= 0.8)
            || (clip.equals("erupt") && seconds < 0.15);
    }

    /** The locomotion loops. */
    public static boolean isMotion(String clip) {
        return clip.equals("idle") || clip.equals("slither") || clip.equals("fly");
    }

    public static boolean isDeath(String clip) {
        return clip.equals("death") || clip.equals("death_from_slither")
            || clip.equals("death_from_fly");
    }

    public static boolean isTransition(String clip) {
        int separator = clip.indexOf("_to_");
        // Both sides of "_to_" must be loops, so "slither_to_fly" qualifies but "death_from_fly"
        // does not.
        return separator > 0
            && isMotion(clip.substring(0, separator))
            && isMotion(clip.substring(separator + 4));
    }

    public static String destination(String clip) {
        // Anything that is neither a loop nor a transition counts as ending in idle.
        return isTransition(clip) ? clip.substring(clip.indexOf("_to_") + 4)
            : isMotion(clip) ? clip : "idle";
    }

    /**
     * The next clip during locomotion. A transition or the spawn clip plays its whole length and
     * death holds; an attack hands over to the desired loop directly.
     */
    public static String nextClip(String current, double seconds, String desired) {
        // Only loops are valid targets, because transitions are built from them.
        if (!isMotion(desired)) throw new IllegalArgumentException("Not a locomotion loop: " + desired);
        // Death clips are terminal and are never replaced.
        if (isDeath(current)) return current;
        // A small tolerance keeps a clip whose time falls just short of its end from counting as unfinished.
        if ((isTransition(current) || current.equals("spawn"))
            && seconds + 1.0E-7 < BawaPose.INSTANCE.durationSeconds(current)) return current;
        // Attacks skip the transition step and go straight to the desired loop.
        if (isAttack(current)) return desired;
        String from = destination(current);
        // For example, current "idle" with desired "fly" gives "idle_to_fly".
        return from.equals(desired) ? desired : from + "_to_" + desired;
    }

    /**
     * The death clip matching the body form at the moment of death.
     */
    public static String deathClip(String current, boolean flying) {
        // Flying wins over the clip name, and any clip heading out of fly counts as fly.
        if (flying || current.equals("fly") || current.startsWith("fly_to_")) return "death_from_fly";
        if (current.equals("slither") || current.contains("_to_slither")
            || current.startsWith("slither_to_")) return "death_from_slither";
        return "death";
    }
}

package net.mcreator.bleachcraft.entity.animal;

/**
 * State of the action clip that is currently playing.
 *
 * {@link #elapsed()} counts server ticks since the start. {@link #elapsedClipTicks()}
 * subtracts the transition lead-in that was added in front of the clip.
 */
public final class AnimalAction {
    private String clip = "";
    private int duration;
    private int elapsed;
    private int hitTick;
    private int transitionTicks;
    private boolean hit;

    public boolean active() {
        return !clip.isEmpty();
    }

    public String clip() {
        return clip;
    }

    public int elapsed() {
        return elapsed;
    }

    public int elapsedClipTicks() {
        // Example: elapsed 7 with a 2-tick lead-in gives 5 clip ticks.
        return Math.max(0, elapsed - transitionTicks);
    }

    public int remaining() {
        return Math.max(0, duration - elapsed);
    }

    /** Hit tick is a 1-based tick count; zero or less means no hit. */
    public boolean start(String clip, int duration, int hitTick) {
        // Refused while another action is active or for a zero or negative duration.
        if (active() || duration < 1) return false;
        this.clip = clip;
        this.duration = duration;
        this.hitTick = hitTick;
        this.elapsed = 0;
        this.hit = false;
        // Plain start has no lead-in; startAnimation sets one after this returns.
        this.transitionTicks = 0;
        return true;
    }

    /**
     * Starts an action whose duration and hit tick are both shifted by the clip's transition lead-in.
     * A non-positive hit tick means the clip performs no server-side damage/spray.
     */
    public boolean startAnimation(String clip, int authoredTicks, int authoredHitTick) {
        // Actions always use the non-looping transition, so run and walk add only 2 ticks.
        var lead = transition(clip, false);
        if (authoredTicks < 1 || !start(clip, authoredTicks + lead,
                authoredHitTick > 0 ? authoredHitTick + lead : 0)) {
            return false;
        }
        transitionTicks = lead;
        return true;
    }

    public boolean tickHit() {
        if (!active()) return false;
        // Counted before the check, so hit tick 1 fires on the first tick.
        elapsed++;
        // Fires at most once per action.
        if (!hit && hitTick > 0 && elapsed >= hitTick) {
            hit = true;
            return true;
        }
        return false;
    }

    public boolean finished() {
        return active() && elapsed >= duration;
    }

    public void clear() {
        clip = "";
        duration = 0;
        elapsed = 0;
        hitTick = 0;
        hit = false;
        transitionTicks = 0;
    }

    /** Central transition table used by both command timing and GeckoLib controller blending. */
    public static int transition(String clip) {
        return switch (clip) {
            // Posture changes blend over 8 ticks, attacks and deaths over 2, everything else over
            // 5.
            case "lie_down", "get_up", "idle_land", "idle_awake" -> 8;
            case "attack", "bite", "spray", "death", "run_death" -> 2;
            default -> 5;
        };
    }

    /** Non-looping run and walk clips use a short transition. */
    public static int transition(String clip, boolean looping) {
        // Looping run and walk use the default 5.
        return !looping && (clip.equals("run") || clip.equals("walk"))
            ? 2 : transition(clip);
    }
}

package net.mcreator.bleachcraft.entity.yume;

import java.util.Map;

/**
 * Animation clip names and the one-shot clips that settle into a held pose
 * after their intro has played.
 */
public final class YumeClips {
    public static final String POINT_BLADE = "yume_point_blade";
    public static final String POINT_BLADE_HOLD = "yume_point_blade_hold";
    public static final String DEFEAT = "yume_defeat";
    public static final String DEFEAT_HOLD = "yume_defeat_hold";
    public static final String SLASH_READY = "yume_slash_ready";
    public static final String STAGGERED = "yume_staggered";
    public static final String STAGGERED_HOLD = "yume_staggered_hold";
    public static final String GUARD_IDLE = "katana_block_idle";
    public static final String GUARD_HIT = "katana_block_hit";
    public static final String GUARD_PARRY = "katana_parry";
    public static final int GUARD_HIT_TICKS = 3;
    public static final int GUARD_PARRY_TICKS = 5;

    /** Intro length in ticks of each one-shot clip. */
    public static final Map<String, Integer> INTRO_TICKS = Map.of(
            POINT_BLADE, 30,
            DEFEAT, 30,
            SLASH_READY, 10,
            STAGGERED, 10);
    /** One-shot clip -> held-pose clip. */
    public static final Map<String, String> HOLDS = Map.of(
            POINT_BLADE, POINT_BLADE_HOLD,
            DEFEAT, DEFEAT_HOLD,
            STAGGERED, STAGGERED_HOLD);

    public static final int POINT_SWEEP_TICK = 12;
    public static final int POINT_LEVEL_TICK = 18;

    /**
     * 72,000 ticks, used as a held duration.
     */
    public static final int HELD = 72_000;

    /** Substitute the held pose for a one-shot whose age has passed its intro.
     * Clips without both an intro and a hold pass through.
     */
    public static String catchUp(String clip, long elapsedTicks) {
        Integer intro = INTRO_TICKS.get(clip);
        String hold = HOLDS.get(clip);
        // Slash-ready has an intro but no hold, so it always passes through.
        return intro != null && hold != null && elapsedTicks >= intro ? hold : clip;
    }

    private YumeClips() {
    }
}

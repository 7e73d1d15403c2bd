package net.mcreator.bleachcraft.story.npc.human;

/**
 * The Quincy hunter's decision layer: tuning numbers and branches as pure functions;
 * {@link QuincyHunterBrain} drives the entity.
 */
public final class QuincyHunterPlanner {
    public static final double KEEP_MIN = 8.0;
    public static final double KEEP_MAX = 16.0;
    /** Within this, hirenkyaku: the blink-away answer to a target that closed in. */
    public static final double HIRENKYAKU_RANGE = 4.0;
    /** How far the flash-step carries the hunter. */
    public static final double HIRENKYAKU_DISTANCE = 7.0;
    public static final double SIGHT = 20.0;
    public static final double PATROL_RADIUS = 10.0;
    /** Ticks after a shot before the next one. */
    public static final int SHOT_COOLDOWN = 24;
    /** Flash-step reuse cooldown in ticks. */
    public static final int HIRENKYAKU_COOLDOWN = 70;
    public static final float ARROW_DAMAGE = 5.0f;
    public static final float ARROW_SPEED = 2.4f;

    public enum Action { PATROL, HIRENKYAKU, BACK_OFF, APPROACH, SHOOT, STRAFE }

    public record Situation(boolean hasTarget, double distance, boolean lineOfSight,
                            boolean shotReady, boolean hirenkyakuReady) { }

    private QuincyHunterPlanner() { }

    public static Action decide(Situation s) {
        if (!s.hasTarget()) return Action.PATROL;
        double d = s.distance();
        // Blink away from a target that is too close.
        if (d < HIRENKYAKU_RANGE && s.hirenkyakuReady()) return Action.HIRENKYAKU;
        if (d < KEEP_MIN) return Action.BACK_OFF;
        // Losing sight counts as out of band, so the hunter closes in even from inside the 8 to 16
        // block stand-off.
        if (d > KEEP_MAX || !s.lineOfSight()) return Action.APPROACH;
        if (s.shotReady()) return Action.SHOOT;
        return Action.STRAFE;
    }

    /**
     * The pitch (degrees, up positive) that lands a projectile on a target at the given
     * {@code horizontal} distance and {@code rise} above the launch point, using the low-arc
     * ballistic solution with drag ignored. At zero distance it aims straight up or down; when the
     * target is out of reach it aims along the direct line.
     *
     * @param gravity blocks/tick² of the projectile (arrows ≈ 0.05); speed is the launch speed.
     */
    public static double launchPitch(double horizontal, double rise, double speed, double gravity) {
        double v2 = speed * speed;
        // The discriminant of the trajectory equation: v⁴ − g(g·x² + 2·y·v²).
        double disc = v2 * v2 - gravity * (gravity * horizontal * horizontal + 2 * rise * v2);
        // Tested before dividing by gravity·horizontal below.
        if (horizontal < 1.0e-6) return rise >= 0 ? 90.0 : -90.0;
        // No real solution: the target is out of range.
        if (disc < 0) return Math.toDegrees(Math.atan2(rise, horizontal));
        // The minus root picks the low arc. Example: speed 2.4, gravity 0.05, flat distance 20
        // gives about 5.0 degrees.
        return Math.toDegrees(Math.atan((v2 - Math.sqrt(disc)) / (gravity * horizontal)));
    }
}

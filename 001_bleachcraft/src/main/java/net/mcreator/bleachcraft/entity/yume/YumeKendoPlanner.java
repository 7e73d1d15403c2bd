package net.mcreator.bleachcraft.entity.yume;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Pure planning logic for Yume's kendo moves: reactions, planned moves, air
 * follow-ups, defence and hit-stun rules.
 */
public final class YumeKendoPlanner {
    /** The kendo moves, with their tell, weight and busy time. */
    public enum Move {
        STRIKE("strike", true, false, 26),
        THRUST("thrust", true, true, 20),
        TOBIKOMI("tobikomi", true, false, 10),
        SURIAGE("suriage", false, false, 8),
        HARAI("harai", true, true, 22),
        DEBANA("debana", true, true, 31),
        UCHIOTOSHI("uchiotoshi", true, true, 22),
        KAESHI("kaeshi", false, false, 8),
        EMPOWERED_WAZA("empowered_waza", false, false, 18);

        private final String id;
        private final boolean tell;
        private final boolean big;
        private final int busyTicks;

        Move(String id, boolean tell, boolean big, int busyTicks) {
            this.id = id;
            this.tell = tell;
            this.big = big;
            this.busyTicks = busyTicks;
        }

        public String id() {
            return id;
        }

        public boolean tell() {
            return tell;
        }

        public boolean big() {
            return big;
        }

        public int busyTicks() {
            return busyTicks;
        }
    }

    /** Everything the kendo sees. Ranges are blocks; {@code ownerAbove}
     * is altitude over Yume's feet (negative = below). */
    public record Situation(
            double distance,
            double ownerAbove,
            boolean ownerGrounded,
            boolean ownerHeld,
            boolean ownerGuarding,
            boolean lineOfSight,
            int ownerSwingsRecent,
            boolean pressed,
            boolean wazaUsed,
            boolean wazaActive
    ) {
    }

    /** Kendo cooldowns, keyed by move. */
    public static final class Cooldowns {
        private final Map<Move, Long> readyAt = new EnumMap<>(Move.class);

        public boolean ready(Move move, long now) {
            // Moves never started read as ready, using Long.MIN_VALUE as their ready time.
            return now >= readyAt.getOrDefault(move, Long.MIN_VALUE);
        }

        public void start(Move move, long now, int ticks) {
            // Negative durations count as zero, so the move is ready again the same tick.
            readyAt.put(move, now + Math.max(0, ticks));
        }

        public long readyAt(Move move) {
            return readyAt.getOrDefault(move, Long.MIN_VALUE);
        }

        public void clear() {
            readyAt.clear();
        }
    }

    /** Ticks between kendo moves; shorter when pressed. */
    public static int moveGap(boolean pressed) {
        return pressed ? 56 : 80;
    }

    /** A move may start once the gap has elapsed and at least one chain has
     * run since the last move. */
    public static boolean gapOpen(boolean pressed, long now, long lastMoveAt, int chainsSinceMove) {
        // Both a time gap and at least one finished chain are needed; one alone does not open it.
        return now - lastMoveAt >= moveGap(pressed) && chainsSinceMove >= 1;
    }

    /** Immediate answers, in priority: Tobikomi on an open thrust link,
     * Uchiotoshi on an airborne owner in reach, Suriage against repeated swings. */
    public static @Nullable Move reaction(Situation s, Cooldowns cooldowns, long now, boolean thrustLinkOpen) {
        // Order sets priority: the first ready match wins even if later ones also fit.
        if (thrustLinkOpen && s.distance <= 9.5D && cooldowns.ready(Move.TOBIKOMI, now)) {
            return Move.TOBIKOMI;
        }
        if (airborneInReach(s) && cooldowns.ready(Move.UCHIOTOSHI, now)) {
            return Move.UCHIOTOSHI;
        }
        if (s.ownerSwingsRecent >= 3 && s.distance <= 5D && !s.ownerHeld && cooldowns.ready(Move.SURIAGE, now)) {
            return Move.SURIAGE;
        }
        return null;
    }

    /** Owner off the ground (or held), a little above Yume, close and in sight. */
    static boolean airborneInReach(Situation s) {
        return (!s.ownerGrounded || s.ownerHeld)
                && s.distance <= 4D && s.ownerAbove > 0.2D && s.ownerAbove <= 2.4D && s.lineOfSight;
    }

    /** The planned move for an open gap. The empowered waza comes first when
     * pressed and unused; otherwise a weighted pick among ready candidates.
     * {@code roll} is uniform [0,1). */
    public static @Nullable Move planned(Situation s, Cooldowns cooldowns, long now, @Nullable Move previous, double roll) {
        // The waza skips both the chance roll and the candidate list.
        if (s.pressed && !s.wazaUsed && !s.wazaActive && s.distance >= 3D && cooldowns.ready(Move.EMPOWERED_WAZA, now)) {
            return Move.EMPOWERED_WAZA;
        }
        double chance = s.pressed ? 0.65D : 0.5D;
        // Written negated so a NaN roll also plans nothing.
        if (!(roll < chance)) {
            return null;
        }
        List<Weighted> fits = new ArrayList<>();
        for (Weighted w : candidates(s)) {
            if (cooldowns.ready(w.move, now)) {
                fits.add(w);
            }
        }
        if (fits.size() > 1) {
            // Removing by move keeps the previous move only when it is the sole fit.
            fits.removeIf(w -> w.move == previous);
        }
        if (fits.isEmpty()) {
            return null;
        }
        double total = 0;
        for (Weighted w : fits) {
            total += w.weight;
        }
        // Rescaling by chance reuses the roll that passed the gate as a fresh uniform draw; with
        // chance 0.5 a roll of 0.25 lands halfway through the total weight.
        double pick = Math.clamp(roll / chance, 0D, 0.999999D) * total;
        for (Weighted w : fits) {
            pick -= w.weight;
            if (pick < 0D) {
                return w.move;
            }
        }
        // Fallback for rounding so a pick at the very top of the total still returns a move.
        return fits.getLast().move;
    }

    /** A move with a planning weight. */
    record Weighted(Move move, double weight) {
    }

    /** Weighted moves that fit the distance and the owner's state. */
    static List<Weighted> candidates(Situation s) {
        List<Weighted> out = new ArrayList<>();
        double d = s.distance;
        // A held owner or non-finite distance offers no planned moves.
        if (!Double.isFinite(d) || s.ownerHeld) {
            return out;
        }
        boolean clean = s.ownerGrounded && !s.ownerGuarding;
        if (d <= 3.2D) {
            out.add(new Weighted(Move.STRIKE, 3.0D));
        }
        if (d <= 3.3D) {
            out.add(new Weighted(Move.DEBANA, s.ownerGuarding ? 0.5D : 2.0D));
        }
        if (d <= 4.0D && clean) {
            out.add(new Weighted(Move.UCHIOTOSHI, 3.0D));
        }
        // Bands overlap on purpose; at 4.0 blocks uchiotoshi, tobikomi, thrust and kaeshi can all
        // qualify.
        if (d >= 2.5D && d <= 4.6D && s.lineOfSight) {
            out.add(new Weighted(Move.TOBIKOMI, 2.0D));
        }
        if (d >= 4.0D && d <= 9.5D && s.lineOfSight) {
            out.add(new Weighted(Move.THRUST, 3.0D));
        }
        if (d >= 4.5D && d <= 14.0D && s.lineOfSight) {
            out.add(new Weighted(Move.HARAI, 2.0D));
        }
        if (d >= 3.0D && d <= 11.0D && s.lineOfSight) {
            out.add(new Weighted(Move.KAESHI, s.ownerGuarding ? 4.0D : 1.5D));
        }
        return out;
    }

    /** Big moves get a longer tell. */
    public static int tellTicks(Move move, boolean pressed) {
        int base = pressed ? 7 : 10;
        return base + (move.big() ? 4 : 0);
    }

    /** The point {@code distance} blocks behind the given facing. */
    public static Vec3 behind(Vec3 feet, float yawDegrees, double distance) {
        double yaw = Math.toRadians(yawDegrees);
        // Minecraft yaw faces (-sin, +cos), so this goes the opposite way; yaw 0 and distance 2
        // move 2 blocks toward -z.
        return feet.add(Math.sin(yaw) * distance, 0, -Math.cos(yaw) * distance);
    }

    /** Whether the flash behind the owner fires this moment ({@code roll} in [0,1)). */
    public static boolean flashBehind(boolean pressed, double distance, boolean ready, double roll) {
        if (!ready || !Double.isFinite(distance) || distance < 2.5D || distance > 12D) {
            return false;
        }
        return roll < (pressed ? 0.5D : 0.35D);
    }

    public enum AirAction {
        EXTEND,
        CUT,
        FINISH,
        WAIT
    }

    /** What to do while the owner is held in the air. */
    public static AirAction air(long holdRemaining, boolean uchiotoshiReady, long sinceLastCut, int cutsDone) {
        if (holdRemaining <= 0L) {
            return AirAction.WAIT;
        }
        // Extending takes priority near the end of the hold so an uchiotoshi can follow.
        if (uchiotoshiReady && holdRemaining <= 20L) {
            return AirAction.EXTEND;
        }
        if (sinceLastCut < 14L) {
            return AirAction.WAIT;
        }
        if (cutsDone < 1) {
            return AirAction.CUT;
        }
        // The finish comes only after exactly one cut, with the hold nearly over and no uchiotoshi
        // to extend with.
        if (cutsDone == 1 && !uchiotoshiReady && holdRemaining <= 14L) {
            return AirAction.FINISH;
        }
        return AirAction.WAIT;
    }

    public enum Defense { NONE, BLOCK, PARRY }

    /** Parry or block a frontal attack in range ({@code roll} uniform [0,1)),
     * at most once every 50 ticks. */
    public static Defense defense(boolean pressed, double distance, boolean frontal, long ticksSinceLastGuard, double roll) {
        if (!frontal || distance > 4.5D || ticksSinceLastGuard < 50L) {
            return Defense.NONE;
        }
        // Parry and block share one roll: unpressed, below 0.18 parries, 0.18 to 0.4 blocks.
        double parry = pressed ? 0.28F : 0.18F;
        double guard = pressed ? 0.5F : 0.4F;
        if (roll < parry) {
            return Defense.PARRY;
        }
        return roll < guard ? Defense.BLOCK : Defense.NONE;
    }

    /** Parry delay: two ticks before the expected contact, clamped to 0..4. */
    public static int parryDelay(double contactTicks) {
        if (!Double.isFinite(contactTicks)) {
            contactTicks = 5D;
        }
        // Rounds the contact tick, subtracts 2 and clamps; 5.4 gives 3, 9 gives 4, 1 gives 0.
        // Non-finite input is treated as 5, giving 3.
        return Math.clamp(Math.round(contactTicks) - 2L, 0, 4);
    }

    /** Moving average of observed contact ticks; samples outside 1..12 are ignored. */
    public static double learnContact(double previous, long observed) {
        if (observed < 1L || observed > 12L) {
            return previous;
        }
        // Keeps 60% of the old estimate; previous 5 and observed 10 give 7. A non-finite previous
        // value is replaced by the first valid sample.
        return Double.isFinite(previous) ? previous * 0.6D + observed * 0.4D : observed;
    }

    public static boolean hitStuns(boolean landed, boolean guarding, boolean suriageStance, boolean defeated) {
        return hitStuns(landed, guarding, suriageStance, defeated, false);
    }

    /** A landed hit stuns unless Yume is guarding, in Suriage stance, defeated or armored. */
    public static boolean hitStuns(boolean landed, boolean guarding, boolean suriageStance, boolean defeated, boolean armored) {
        return landed && !guarding && !suriageStance && !defeated && !armored;
    }

    /** Thrust is armored for its first 11 ticks. */
    public static boolean hyperArmor(@Nullable Move move, long sinceCast) {
        // Covers ticks 0 to 11 inclusive, which is 12 ticks in all.
        return move == Move.THRUST && sinceCast >= 0 && sinceCast <= 11;
    }

    /** Armor rejects hitstun and stagger unless they come from a parry. */
    public static boolean armorRejects(boolean armored, boolean hitstunOrStagger, boolean fromParry) {
        return armored && hitstunOrStagger && !fromParry;
    }

    private YumeKendoPlanner() {
    }
}

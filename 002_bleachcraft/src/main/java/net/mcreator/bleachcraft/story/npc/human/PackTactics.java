package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Coordination rules for several members attacking one target: spacing between
 * attacks, budgets for told and heavy moves in flight, rationed payoffs while the
 * target is bound, rescues, control cooldowns and evenly spread field bearings.
 * The leader is whoever reports itself as leader and is exempt from most limits.
 */
public final class PackTactics {
    /** Ticks a non-leader must wait after another member's attack on the same target. */
    public static final int BEAT = 14;

    /** Told moves other members may have in flight before another told move is held back. */
    public static final int TELLS = 2;

    /** Heavy moves other members may have in flight before another heavy move is held back. */
    public static final int HEAVY = 1;

    /** A windup at least this long makes a told move heavy. */
    public static final int HEAVY_WINDUP = 12;

    /** Payoffs non-leaders get inside one payoff window. */
    public static final int PAYOFFS = 1;

    /** Ticks from the target becoming bound during which payoffs are rationed. */
    public static final int PAYOFF_TICKS = 30;

    /** Recent hits on a member that put it in distress. */
    public static final int DISTRESS_HITS = 2;

    /** How long distress makes a rescue available. */
    public static final int DISTRESS_TICKS = 20;

    /** Minimum ticks between rescues for one target. */
    public static final int RESCUE_COOLDOWN = 60;

    public static final double ROTATE_AT = 0.35;

    /** Ticks without a sighting after which a member is dropped. */
    public static final int STALE_TICKS = 60;

    /** How long after a denial another member counts as waiting. */
    public static final int WAITING_TICKS = 20;

    /** Abilities that lock the target down. */
    public static final Set<String> CONTROL = Set.of("sai", "hainawa", "rikujokoro", "shitotsu_sansen",
            "kuyo_shibari", "tozansho", "hyapporankan", "kurohitsugi", "byakurai", "sho", "gritz", "geldschrank",
            "qual_kreis", "sprenger", "schatten");

    /** Ticks control stays locked out once the target becomes held... */
    public static final int STUN_LANDED = 100;
    /** ...and once the target is released again. */
    public static final int STUN_GRACE = 50;
    /** Ticks after a control move's blow before the next control move, in case it missed. */
    public static final int STUN_MISS = 30;

    /** Turn a field member may be off its bearing before strafing back. */
    public static final double BEARING_SLACK = 15.0;

    /** Bearings closer than this count as two members sharing one direction. */
    public static final double CROWD_DEG = 45.0;
    /** How far off its wanted bearing a member must be to count as crowding. */
    public static final double CROWD_OFF = 30.0;
    /** Only members seen within this many ticks count toward crowding. */
    public static final int CROWD_SEEN = 5;
    /** How long a member may stay crowded before it is no longer reported as such. */
    public static final int CROWD_TICKS = 40;

    /**
     * Far enough in the past that every "now - x >= limit" test passes and every "now < x" test
     * fails. It stays clear of Long.MIN_VALUE, so now - NEVER, about now + 2^61, cannot overflow.
     */
    private static final long NEVER = -1L << 61;

    static final Registry LIVE = new Registry();

    private PackTactics() {}

    public static @Nullable Pack live(UUID target) {
        return LIVE.get(target);
    }

    public static boolean heavy(ShinigamiKit.Move move) {
        // A chant or a tell both make a move told, so every heavy move is also told.
        return move.chant() > 0 || (move.tell() != null && move.tell().windup() >= HEAVY_WINDUP);
    }

    public static boolean told(ShinigamiKit.Move move) {
        return move.tell() != null || move.chant() > 0;
    }

    public static boolean control(ShinigamiKit.Move move) {
        return attack(move) && CONTROL.contains(move.ability());
    }

    public static boolean attack(ShinigamiKit.Move move) {
        return switch (move.use()) {
            case OPENER, ATTACK, FOLLOW_UP, LOW_HEALTH -> !ShinigamiKit.FLASHES.contains(move.ability()) && !"kaido".equals(move.ability());
            default -> false;
        };
    }

    /** How long the move keeps its feet: windup or chant plus the tick it lands on. */
    public static int commitTicks(ShinigamiKit.Move move) {
        int hit = ShinigamiDuelPlanner.hitTick(move.ability());
        // With a tell it is the windup plus whichever comes later, lead or hit. Windup 12, lead 5,
        // hit 8 gives 20. A negative chant counts as 0.
        if (move.tell() != null) return move.tell().windup() + Math.max(ShinigamiDuelPlanner.tellLead(move.ability()), hit);
        return Math.max(0, move.chant()) + hit;
    }

    /** Keys of opening and attacking moves a non-leader must hold back right now. */
    public static List<String> held(ShinigamiKit kit, Pack pack, UUID member, long now) {
        List<String> held = new ArrayList<>();
        if (pack.leader(member)) return held;
        // Both budgets are read once, so every move in the loop is judged against the same
        // snapshot.
        boolean tells = pack.tellFree(member, now);
        boolean heavy = pack.heavyFree(member, now);
        for (ShinigamiKit.Move move : kit.moves()) {
            // Follow-ups and low-health moves are never held here.
            if (move.use() != ShinigamiKit.Use.OPENER && move.use() != ShinigamiKit.Use.ATTACK) continue;
            if ((!tells && told(move)) || (!heavy && heavy(move))) held.add(move.key());
        }
        return held;
    }

    /** Per-member state within a pack. */
    static final class Member {
        // Assigned once at joining and never again, so field position does
        // not jump when somebody ahead leaves.
        final int order;
        boolean leader;
        long seenAt;
        long flightUntil = NEVER;
        boolean flightTold;
        boolean flightHeavy;
        long deniedAt = NEVER;
        /** Last reported bearing. */
        double bearing = Double.NaN;
        /** When crowding began, or -1 while not crowded. */
        long crowdedSince = -1;

        Member(int order) {
            this.order = order;
        }
    }

    /** Coordination state for everyone attacking one target. */
    public static final class Pack {
        private final Map<UUID, Member> members = new LinkedHashMap<>();
        private int joined;
        /** NaN until a member is seen; the first member's bearing becomes the anchor. */
        private double anchor = Double.NaN;
        private long lastAttackAt = NEVER;
        @Nullable private UUID lastBy;
        private long boundSince = -1L;
        private int payoffs;
        private long distressAt = NEVER;
        private long rescuedAt = NEVER;
        @Nullable private UUID distressBy;
        private long controlReadyAt = NEVER;
        private boolean targetHeld;
        @Nullable private UUID stunBy;
        private long stunBlowAt = NEVER;
        private long stunBefore = NEVER;
        private int starts;
        private int stacked;
        private int rescues;
        private int mostTells;
        private int mostHeavy;

        /** Registers or refreshes a member. */
        public void seen(UUID member, boolean leader, double bearing, long now) {
            // The counter only grows, so orders stay unique even after members leave or go stale.
            Member m = members.computeIfAbsent(member, x -> new Member(joined++));
            m.leader = leader;
            m.seenAt = now;
            m.bearing = bearing;
            // Only the first member seen in an empty pack sets the anchor. It is cleared again
            // when the pack empties.
            if (Double.isNaN(anchor)) anchor = bearing;
        }

        public void left(UUID member) {
            members.remove(member);
            // lastAttackAt is kept, so the rest still wait out the beat from that attack.
            if (member.equals(lastBy)) lastBy = null;
            if (members.isEmpty()) anchor = Double.NaN;
        }

        /** Drops stale members and returns how many remain. */
        public int size(long now) {
            // Only this call and prune drop stale members. Everything else keeps stale members,
            // lastBy included.
            for (Iterator<Member> it = members.values().iterator(); it.hasNext(); ) if (now - it.next().seenAt > STALE_TICKS) it.remove();
            if (members.isEmpty()) anchor = Double.NaN;
            return members.size();
        }

        boolean leader(UUID member) {
            Member m = members.get(member);
            return m != null && m.leader;
        }

        /** The leader and the last attacker may always go; others wait out the beat. */
        public boolean beatOpen(UUID member, long now) {
            // lastBy may chain its own attacks without waiting.
            if (leader(member) || member.equals(lastBy)) return true;
            return now - lastAttackAt >= BEAT;
        }

        /** Whether fewer than TELLS told moves from other members are in flight. */
        public boolean tellFree(UUID member, long now) {
            int n = 0;
            // The member's own move in flight never counts against it. A member whose flightUntil
            // is NEVER is not in flight.
            for (var e : members.entrySet()) if (!e.getKey().equals(member) && e.getValue().flightTold && now < e.getValue().flightUntil) {
                n++;
            }
            return n < TELLS;
        }

        public boolean heavyFree(UUID member, long now) {
            int n = 0;
            for (var e : members.entrySet()) if (!e.getKey().equals(member) && e.getValue().flightHeavy && now < e.getValue().flightUntil) {
                n++;
            }
            return n < HEAVY;
        }

        public void started(UUID member, ShinigamiKit.Move move, long now) {
            if (control(move)) noteControl(member, move, now);
            starts++;
            // A different member starting inside the beat counts as a stacked attack.
            if (lastBy != null && !member.equals(lastBy) && now - lastAttackAt < BEAT) {
                stacked++;
            }
            lastAttackAt = now;
            lastBy = member;
            Member m = members.get(member);
            // An unregistered member still moves the beat and the counts, but has no flight
            // recorded.
            if (m == null) return;
            m.flightUntil = now + commitTicks(move);
            m.flightTold = told(move);
            m.flightHeavy = heavy(move);
            int tells = 0, heavies = 0;
            // Unlike tellFree, this tally includes the member that just started, so the peaks
            // cover the whole pack.
            for (var e : members.values()) {
                if (now >= e.flightUntil) continue;
                if (e.flightTold) tells++;
                if (e.flightHeavy) heavies++;
            }
            mostTells = Math.max(mostTells, tells);
            mostHeavy = Math.max(mostHeavy, heavies);
        }

        public void broken(UUID member, long now) {
            Member m = members.get(member);
            if (m != null) m.flightUntil = NEVER;
            // Interrupted before the blow landed: give back the control window it reserved.
            if (member.equals(stunBy) && now < stunBlowAt) {
                // The blow never landed, so the window goes back to what it was before
                // noteControl.
                controlReadyAt = stunBefore;
                stunBy = null;
            }
        }

        /** Rations non-leader follow-ups during the first ticks of a bind. */
        public boolean payoff(UUID member, boolean targetBound, long now) {
            if (!targetBound) {
                boundSince = -1L;
                return false;
            }
            // The window opens at the first bound call seen, not when the bind actually began.
            if (boundSince < 0) {
                boundSince = now;
                payoffs = 0;
            }
            // One counter is shared by all non-leaders, so with PAYOFFS = 1 the whole pack gets
            // one payoff. The window is inclusive and spans 31 ticks. Leaders neither use it up
            // nor are limited.
            if (!leader(member) && now - boundSince <= PAYOFF_TICKS) {
                if (payoffs >= PAYOFFS) return false;
                payoffs++;
            }
            return true;
        }

        /** A member taking enough recent hits calls for help. */
        public void hurt(UUID member, int recentHits, long now) {
            if (recentHits < DISTRESS_HITS) return;
            // A newer distress replaces the previous caller.
            distressAt = now;
            distressBy = member;
        }

        public boolean rescue(UUID member, long now) {
            // The caller cannot rescue itself. It must still be in the pack.
            return distressBy != null && !distressBy.equals(member)
                    && now - distressAt <= DISTRESS_TICKS
                    && now - rescuedAt >= RESCUE_COOLDOWN
                    && members.containsKey(distressBy);
        }

        public void rescued(UUID member, long now) {
            // Distress is not cleared. DISTRESS_TICKS (20) is below RESCUE_COOLDOWN (60), so one
            // distress yields at most one rescue.
            rescuedAt = now;
            rescues++;
        }

        /** Notes that a member was refused its attack. */
        public void denied(UUID member, long now) {
            Member m = members.get(member);
            if (m != null) m.deniedAt = now;
        }

        /** Whether another member was denied recently. */
        public boolean waiting(UUID member, long now) {
            for (var e : members.entrySet()) if (!e.getKey().equals(member) && now - e.getValue().deniedAt <= WAITING_TICKS) return true;
            return false;
        }

        public boolean crowded(UUID member, long now) {
            Member m = members.get(member);
            if (m == null) return false;
            double wanted = bearing(member);
            // Leaders are never reported as crowded.
            boolean crowded = !m.leader && !Double.isNaN(wanted) && !Double.isNaN(m.bearing)
                    && Math.abs(turn(m.bearing, wanted)) > CROWD_OFF;
            // Off its slot only counts while another recently seen member shares its direction.
            if (crowded) {
                crowded = false;
                for (var e : members.entrySet()) {
                    Member o = e.getValue();
                    if (!e.getKey().equals(member) && now - o.seenAt <= CROWD_SEEN && !Double.isNaN(o.bearing)
                            && Math.abs(turn(m.bearing, o.bearing)) < CROWD_DEG) {
                        crowded = true;
                        break;
                    }
                }
            }
            if (!crowded) {
                m.crowdedSince = -1;
                return false;
            }
            // Once 40 ticks have passed, this returns false but keeps the start time. It stays
            // false until the member stops being crowded and the clock resets.
            if (m.crowdedSince < 0) m.crowdedSince = now;
            return now - m.crowdedSince <= CROWD_TICKS;
        }

        /** Tracks whether the target is held and pushes control back on each change. */
        public void observe(boolean held, long now) {
            if (!targetHeld && held) {
                controlReadyAt = Math.max(controlReadyAt, now + STUN_LANDED);
                // Clearing stunBy stops a later broken() from rolling back a hold that did land.
                stunBy = null;
            }
            // Math.max in both places means a transition only ever pushes the lockout later.
            if (targetHeld && !held) controlReadyAt = Math.max(controlReadyAt, now + STUN_GRACE);
            targetHeld = held;
        }

        public boolean controlFree(UUID member, long now) {
            return leader(member) || (!targetHeld && now >= controlReadyAt);
        }

        public String report() {
            return "starts " + starts + ", stacked " + stacked + ", rescues " + rescues
                    + ", most tells " + mostTells + ", most heavy " + mostHeavy;
        }

        public int mostTells() { return mostTells; }
        public int mostHeavy() { return mostHeavy; }

        /** Evenly spaced bearing around the anchor, by join order. */
        public double bearing(UUID member) {
            Member m = members.get(member);
            if (m == null || Double.isNaN(anchor)) return Double.NaN;
            int index = 0;
            // The index is the member's rank among those present, so gaps left by departed members
            // close up. A stale member not yet pruned still takes a slot.
            for (Member other : members.values()) if (other.order < m.order) index++;
            // The result is not wrapped, so it may exceed 360; turn() handles that. Anchor 10,
            // three members, rank 2 gives 250.
            return anchor + index * 360.0 / members.size();
        }

        private void noteControl(UUID by, ShinigamiKit.Move move, long now) {
            stunBy = by;
            // The prior window is saved so broken() can restore it. Commit 20 at tick 100 puts the
            // blow at 120 and control at no earlier than 150.
            stunBefore = controlReadyAt;
            stunBlowAt = now + commitTicks(move);
            // The next control waits for this blow to land, plus a margin in case it missed.
            controlReadyAt = Math.max(controlReadyAt, stunBlowAt + STUN_MISS);
        }
    }

    public static final class Registry {
        private final Map<UUID, Pack> packs = new HashMap<>();

        public Pack of(UUID target) {
            // Only of creates packs; get never does.
            return packs.computeIfAbsent(target, t -> new Pack());
        }

        @Nullable
        public Pack get(UUID target) {
            return packs.get(target);
        }

        /** Once more than 32 targets are tracked, drops packs with no members left. */
        public void prune(long now) {
            if (packs.size() <= 32) return;
            // size(now) also drops stale members from packs that survive.
            packs.values().removeIf(p -> p.size(now) == 0);
        }
    }

    /** Signed shortest turn from one bearing to another, in degrees. */
    public static double turn(double from, double to) {
        // Java's % keeps the sign of the dividend, so d lies in (-360, 360) before folding.
        // turn(350, 10) goes -340 to +20; turn(10, 350) goes 340 to -20.
        double d = (to - from) % 360;
        if (d > 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    /** Which way to strafe to get from one bearing toward another, or 0 when
     * the turn is too small to be worth the movement. */
    public static int strafeToward(double bearing, double wanted) {
        double t = turn(bearing, wanted);
        // A turn of exactly 15 degrees still counts as inside the slack.
        if (Math.abs(t) <= BEARING_SLACK) return 0;
        return t > 0 ? 1 : -1;
    }
}

package net.mcreator.bleachcraft.story.maiden;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The Soulweaver's calling, as pure decisions with no game types in them.
 */
public final class MaidenRules {

    /** Persistent comma-separated set of met maidens. */
    public static final String MET_KEY = "bc_maiden_met";

    /** Has he been told about her before -- a declined pact he may open again. */
    public static final String OFFERED_KEY = "bc_maiden_offered";
    /** Dialogue used while resting with her. */
    public static final String REST_DIALOGUE = "soulweaver_rest";
    /** Dialogue used for a maiden placed in the world. */
    public static final String PLACED_DIALOGUE = "soulweaver_placed";
    /**
     * Dialogue node name; kept in step with the dialogue data, not checked here.
     */
    public static final String NEED_NODE = "need";

    /**
     * Distances here are in blocks.
     */
    public static final double REACH = 4.5;
    public static final double PLAYER_RADIUS = 1.35;
    public static final double MAIDEN_RADIUS = 1.45;

    /**
     * Blocks the maiden walks in from beyond her ring place before she stops.
     */
    public static final double APPROACH = 2.6;

    /** Where along the ring each maiden stands, relative to the player's facing. */
    public static final double[] MAIDEN_ANGLES = {180.0, 150.0, -150.0, 120.0, -120.0, 90.0, -90.0};

    // Stage timings, in ticks.
    public static final int SIT_TICKS = 40;
    /**
     * Tick within the sitting stage at which she appears, so it must stay under SIT_TICKS.
     */
    public static final int APPEAR_AT = 16;
    public static final int WALK_TICKS = 30;
    public static final int KNEEL_TICKS = 40;
    public static final int SETTLE_TICKS = 30;
    public static final int RISE_TICKS = 32;
    public static final int COMBAT_TICKS = 100;
    /** One hour, in ticks. */
    public static final int HELD = 20 * 60 * 60;

    /** The performance, start to finish. */
    public enum Phase {
        /**
         * Declared in playing order; the shelter and interrupt checks below cover every value, so
         * a new phase needs a place in each.
         */
        SITTING, ARRIVING, TALKING, SEATED, STAT_SHEET, LEAVING
    }

    /** Why she will not come. */
    public enum Refusal {
        NONE, BUSY, CREATION, NO_FLAME, COMBAT
    }

    /** The path the calling has standing for. */
    public enum Route {
        MAIDEN, ALONE, REFUSED
    }

    /** How the pact offer ends. */
    public enum Pact {
        SEALED, WAITING
    }

    /** What follows a menu choice. */
    public enum Next {
        STAT_SHEET, TALK, LEAVE
    }

    private MaidenRules() {
    }

    /**
     * Whether the player may be called at all: able and not resting, out of
     * creation and the tutorial, on a route she serves, and not in combat.
     */
    public static Refusal refusal(boolean able, boolean resting, boolean creationComplete,
                                  boolean inTutorial, Route route, boolean hurtRecently, boolean hunted) {
        // Checks run in this order, so a player who is both resting and in combat is told BUSY,
        // not COMBAT.
        if (!able || resting) return Refusal.BUSY;
        if (!creationComplete || inTutorial) return Refusal.CREATION;
        if (route == Route.REFUSED) return Refusal.NO_FLAME;
        if (hurtRecently || hunted) return Refusal.COMBAT;
        return Refusal.NONE;
    }

    public static String refusalKey(Refusal refusal) {
        // NONE also falls to the busy key, so callers should only ask for a key when refused.
        return switch (refusal) {
            case CREATION -> "bleachcraft.maiden.refuse.creation";
            case NO_FLAME -> "bleachcraft.maiden.refuse.human";
            case COMBAT -> "bleachcraft.maiden.refuse.combat";
            default -> "bleachcraft.maiden.refuse.busy";
        };
    }

    /**
     * Which way this player walks. The race is matched loosely; null is treated
     * as empty.
     */
    public static Route route(String race) {
        // A race that names a maiden wins before the hollow test, so a maiden race containing
        // "hollow" still gets MAIDEN.
        if (Maiden.forRace(race) != null) return Route.MAIDEN;
        String r = race == null ? "" : race.trim().toLowerCase(Locale.ROOT);
        // Substring match: "Hollow", " vasto hollow " and "hollowfied" all give ALONE; null and
        // empty give REFUSED.
        return r.contains("hollow") ? Route.ALONE : Route.REFUSED;
    }

    /**
     * The opening conversation: the need menu once the pact is accepted, the
     * undecided offer after a decline, otherwise the first meeting.
     */
    public static MaidenScript.Kind opening(boolean accepted, boolean offered) {
        if (accepted) return MaidenScript.Kind.NEED;
        return offered ? MaidenScript.Kind.UNDECIDED : MaidenScript.Kind.FIRST;
    }

    /** Accepting seals the pact; anything else leaves it waiting. */
    public static Pact afterPact(int choice) {
        // Any value other than ACCEPT, including out of range ones, counts as not yet.
        return choice == MaidenScript.ACCEPT ? Pact.SEALED : Pact.WAITING;
    }

    public static Next afterChoice(int choice) {
        return switch (choice) {
            // These constants share values with the placed menu, where 0 means talk; callers must
            // only pass resting menu answers here.
            case MaidenScript.GROW -> Next.STAT_SHEET;
            case MaidenScript.TALK -> Next.TALK;
            default -> Next.LEAVE;
        };
    }

    /** Whether the phase shelters the player. */
    public static boolean sheltered(Phase phase) {
        return phase == Phase.TALKING || phase == Phase.STAT_SHEET || phase == Phase.LEAVING;
    }

    /** Whether the player being struck in this phase interrupts the performance. */
    public static boolean damageInterrupts(Phase phase) {
        return phase == Phase.SITTING || phase == Phase.ARRIVING || phase == Phase.SEATED;
    }

    /** Leaving is allowed unless she is already leaving. */
    public static boolean canLeave(Phase phase) {
        return phase != Phase.LEAVING;
    }

    /** Every met maiden, in the order they were met. Unknown tokens are dropped. */
    public static Set<String> metSet(String csv) {
        // Insertion order keeps meeting order and drops duplicates, so " Hotaru,hotaru" yields one
        // entry.
        Set<String> out = new LinkedHashSet<>();
        if (csv == null) return out;
        for (String token : csv.split(",")) {
            String id = token.trim().toLowerCase(Locale.ROOT);
            // Ids are lowercased before lookup, and rewriting through withMet or withoutMet drops
            // stale ids from storage.
            if (!id.isEmpty() && Maiden.byId(id) != null) out.add(id);
        }
        return out;
    }

    public static boolean hasMet(String csv, Maiden m) {
        return m != null && metSet(csv).contains(m.id());
    }

    public static String withMet(String csv, Maiden m) {
        Set<String> set = metSet(csv);
        if (m != null) set.add(m.id());
        return String.join(",", set);
    }

    public static String withoutMet(String csv, Maiden m) {
        Set<String> set = metSet(csv);
        if (m != null) set.remove(m.id());
        return String.join(",", set);
    }

    /** The pact flag key for a maiden. */
    public static String pactFlag(Maiden m) {
        // A null maiden falls back to HOTARU, so its flag is shared with a missing maiden.
        return "soulweaver." + (m == null ? Maiden.HOTARU : m).id() + ".pact";
    }

    /** The "has been told about her" flag key. */
    public static String offeredFlag(Maiden m) {
        return "soulweaver." + (m == null ? Maiden.HOTARU : m).id() + ".offered";
    }

    /** A standing place on the player's ring, and which way they face. */
    public record Place(double x, double z, float yaw) {
    }

    /**
     * Where one maiden stands: the direction toward (fX,fZ) rotated around the
     * centre by her angle, at the given distance, facing the centre.
     */
    public static Place around(double pX, double pZ, double fX, double fZ,
                               double maidenAngle, double radius) {
        double dx = fX - pX;
        double dz = fZ - pZ;
        double len = Math.sqrt(dx * dx + dz * dz);
        // When the facing point is on the player, south (+z) is used instead of dividing by zero.
        if (len < 0.0001) {
            dx = 0;
            dz = 1;
        } else {
            dx /= len;
            dz /= len;
        }
        double a = Math.toRadians(maidenAngle);
        // Rotates the unit direction by the angle; at 180 it points away from the facing point, so
        // (0,1) becomes (0,-1).
        double rx = dx * Math.cos(a) + dz * Math.sin(a);
        double rz = dz * Math.cos(a) - dx * Math.sin(a);
        double x = pX + rx * radius;
        double z = pZ + rz * radius;
        return new Place(x, z, yawToward(x, z, pX, pZ));
    }

    /**
     * A point further out from the centre along the line through the place,
     * `distance` blocks beyond it.
     */
    public static double[] outward(double pX, double pZ, Place maidenPlace, double distance) {
        double dx = maidenPlace.x() - pX;
        double dz = maidenPlace.z() - pZ;
        // The floor keeps a place on the centre from dividing by zero, though the result then
        // stays there.
        double len = Math.max(0.0001, Math.sqrt(dx * dx + dz * dz));
        return new double[] {maidenPlace.x() + dx / len * distance, maidenPlace.z() + dz / len * distance};
    }

    /** The vanilla facing yaw that looks from (fromX,fromZ) toward (toX,toZ). */
    public static float yawToward(double fromX, double fromZ, double toX, double toZ) {
        // Minecraft yaw 0 looks along +z, hence the 90 degree shift; looking toward +x gives -90.
        return (float) (Math.toDegrees(Math.atan2(toZ - fromZ, toX - fromX)) - 90.0);
    }
}

package net.mcreator.bleachcraft.ability.quincy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * {@code SANKT_BOGEN}: the engine-free geometry and timing of the Sankt Bogen cast.
 *
 * <p>Only plain value records ({@link Frame}, {@link Shot}, {@link ArrowPose}) leave this class:
 * the bow frame, the six target points, the 1:1 target assignment, the arrow flight, the blast
 * damage and the cast timeline are all computed here without a running server.
 *
 * <p>All times are in seconds from the start of the cast unless stated otherwise; {@link #ticks}
 * converts them to game ticks.
 */
public final class SanktBogenMath {

    public static final double TICKS_PER_SECOND = 20.0;

    /** Bow centre = feet + this much up and {@link #BACK} against {@code ownerFwdFlat}. */
    public static final double HEIGHT = 8.5;
    /** Bow centre sits this far behind the owner. */
    public static final double BACK = 1.0;
    /** Half the bow's span — the full rest span is {@code 2 * HALF_SPAN}. */
    public static final double HALF_SPAN = 5.5;
    /** Depth of the bow's curve. */
    public static final double SAGITTA = 2.1143;
    /** How far the string belly pulls back toward the owner — the arrows load along it. */
    public static final double STRING_DEPTH = 1.8857;

    /** One arrow in the nock per target. The whole frame fires, so six targets means six arrows. */
    public static final int ARROWS = 6;
    /** Chord-wise spacing between nock slots. */
    public static final double ARROW_SPACING = 1.25;
    /** Arrow length; an arrow's travel stops this short of its target. */
    public static final double ARROW_LENGTH = 6.0;
    /** An arrow's tip sits this far ahead of the frame centre along the fire direction. */
    public static final double TIP_AHEAD = 2.0;
    /** The nock sits this far behind the frame centre, against the fire direction. */
    public static final double NOCK_Z = 4.0;

    /** Time constant for the frame tracking a re-aim mid-cast. */
    public static final double TRACK_TAU = 0.12;

    // ---- phase lengths and offsets (seconds, from cast t0) ----------------------------------

    /** The bow rises into view. */
    public static final double RAISE = 0.25;
    public static final double SUMMON_LEN = 0.8;

    public static final double POINT = 0.35;
    public static final double BOW_FORM_LEN = 0.95;

    /** The draw ends here. */
    public static final double WINDUP_END = 1.00;
    /** The first arrow starts loading here, each next one {@code ARROW_STAGGER} s later (load order). */
    public static final double ARROWS_AT = 1.30;
    public static final double ARROW_STAGGER = 0.06;
    public static final double ARROW_FORM_LEN = 0.30;
    /** An arrow reads fully nocked this long after {@link #formStart}. */
    public static final double NOCK_AT = 0.15;
    public static final double HOLD = 1.90;

    /** Release at {@code cast0 + RELEASE}; target {@code k} looses at {@code RELEASE + k·FIRE_STAGGER}. */
    public static final double RELEASE = 3.00;
    public static final double FIRE_STAGGER = 0.08;
    public static final double BOW_RELEASE_LEN = 0.90;
    public static final double CASTER_RELEASE_LEN = 0.60;

    /** Seconds for the fired arrows to swing from the release line to their flight bearings. */
    public static final double ARROW_TURN = 0.06;
    /** Arrow flight speed, in blocks per second. */
    public static final double ARROW_SPEED = 55.0;
    public static final double IMPACT_LEN = 1.60;
    public static final double BURST_LEN = 1.40;
    /** The cast ends this long after the last impact has played out. */
    public static final double TAIL = 0.40;

    // ---- hold lengths ------------------------------------------------------------------------

    public static final double BOW_HOLD_LEN = 0.80;
    public static final double ARROW_HOLD_LEN = 0.60;
    public static final double ARROW_FLIGHT_LEN = 0.20;
    public static final double CAST_LEN = 1.00;

    // ---- targeting ----------------------------------------------------------------------------

    /** Maximum aim distance; the aim point is pushed at least {@link #MIN_RANGE} ahead of the owner. */
    public static final double RANGE = 32.0;
    public static final double MIN_RANGE = 8.0;
    /** Radial ring the five outer targets sit on around the centre target. */
    public static final double RING_RADIUS = 3.5;

    // ---- burst + land -------------------------------------------------------------------------

    /** Beyond this distance from the blast, {@link #blastDamage} is zero. */
    public static final double BLAST_RADIUS = 3.5;
    /** Damage inside {@link #INNER_RADIUS}. */
    public static final double DAMAGE_INNER = 14.0;
    /** Damage right at {@link #BLAST_RADIUS}. */
    public static final double DAMAGE_EDGE = 5.0;
    /** Damage is full inside this. */
    public static final double INNER_RADIUS = 1.5;
    public static final double KNOCKBACK_UP = 0.55;
    public static final double KNOCKBACK_OUT = 0.8;
    /** Crater radius, in blocks. */
    public static final double CRATER_RADIUS = 2.5;
    /** Crater depth, in blocks. */
    public static final int CRATER_DEPTH = 2;
    /** Most blocks a single crater removes. */
    public static final int CRATER_BLOCK_LIMIT = 64;
    /** Blocks more resistant than this are left in place. */
    public static final float CRATER_RESISTANCE_LIMIT = 30.0F;
    /** Camera-shake radius. */
    public static final double SHAKE_RADIUS = 24.0;

    /** Load order: the target index of each arrow, first loaded first. */
    public static final int[] FORM_ORDER = { 2, 3, 1, 4, 0, 5 };

    /** Nock sound pitch per load-order step. */
    public static final float[] NOCK_PITCH = { 1.0F, 1.1892F, 1.3348F, 1.4983F, 1.7818F, 2.0F };

    // ---- targets ------------------------------------------------------------------------------

    /**
     * Target {@code k} → its angle in degrees on the {@link #RING_RADIUS} ring, measured from the
     * forward direction with positive angles to the right. Target 0 is the aim point itself.
     */
    public static final double[] TARGET_ANGLES = {
            Double.NaN, 0, 72, -72, 144, -144 };

    /** Resolves the live aim point: the bow fires where the crosshair sees, but the aim point never
     *  ends closer than {@link #MIN_RANGE} ahead of the owner's feet. */
    public static Vec3 resolveAim(Vec3 eye, Vec3 look, double hitDistance, Vec3 ownerFeet) {
        // A NaN, infinite or negative hit distance means nothing was hit, so the full RANGE is
        // used; a hit at 50 blocks is clamped to 32.
        double d = Double.isFinite(hitDistance) && hitDistance >= 0.0
                ? Math.min(hitDistance, RANGE) : RANGE;
        // A zero look vector would normalise to NaN, so it falls back to +z and the aim still
        // lands RANGE ahead.
        Vec3 aim = eye.add(safeNormalize(look, new Vec3(0, 0, 1)).scale(d));
        Vec3 fwd = flat(look);
        // Only the horizontal distance along the flattened look counts, so looking straight down
        // at the feet gives along near 0 and the aim is pushed 8 blocks forward.
        double along = new Vec3(aim.x - ownerFeet.x, 0, aim.z - ownerFeet.z).dot(fwd);
        // The push runs along the flat forward only, so the aim keeps its height and only its
        // horizontal position moves.
        if (along < MIN_RANGE) aim = aim.add(fwd.scale(MIN_RANGE - along));
        return aim;
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private SanktBogenMath() {}

    public static int ticks(double seconds) {
        // Rounds to the nearest tick rather than truncating, e.g. 0.06 s gives 1.2 and so 1 tick,
        // 0.08 s gives 1.6 and so 2 ticks.
        return (int) Math.round(seconds * TICKS_PER_SECOND);
    }

    /** The renderer-facing reference frame. All vectors are unit for a non-degenerate bow. */
    public record Frame(Vec3 centre, Vec3 f, Vec3 s, Vec3 n) {
        /**
         * World position from the bow-local tuple {@code (x, y, z)} —
         * {@code centre + s*x + n*y + f*(-z)}, with {@code z = 0} at the frame centre.
         */
        public Vec3 toWorld(double x, double y, double z) {
            // Local z grows toward the nock, against the fire direction, so a positive z sits
            // behind the centre and TIP_AHEAD is passed negated.
            return centre.add(s.scale(x)).add(n.scale(y)).add(f.scale(-z));
        }
    }

    /**
     * One arrow's shot: its slot, its target, fire time, nock position, flight direction, impact
     * point, travel distance and arrival time.
     */
    public record Shot(int i, int target, double fire, Vec3 from, Vec3 dir, Vec3 impact, double travel, double arrive) {}

    /** An arrow's position and facing at one moment, and whether it has landed. */
    public record ArrowPose(Vec3 position, Vec3 direction, boolean landed) {}

    /** Safe normalisation — a near-zero (would-be NaN) vector maps to {@code fallback}. */
    public static Vec3 safeNormalize(Vec3 v, Vec3 fallback) {
        // The threshold is on squared length, so vectors shorter than about 1e-6 take the
        // fallback.
        return v.lengthSqr() < 1.0e-12 ? fallback : v.normalize();
    }

    /** The horizontal facing vector for a yaw in degrees. */
    public static Vec3 lookFlat(double yawDegrees) {
        double r = Math.toRadians(yawDegrees);
        // Yaw 0 faces +z and yaw 90 faces -x, the same sign convention as lookFlat in
        // SanktZwingerMath.
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /** Horizontal direction of {@code look}; straight up/down falls back to {@code +z}. */
    public static Vec3 flat(Vec3 look) {
        return safeNormalize(new Vec3(look.x, 0, look.z), new Vec3(0, 0, 1));
    }

    /**
     * The bow centre — the single place {@code ownerFwdFlat} enters the geometry. The centre sits
     * {@link #HEIGHT} up and {@link #BACK} behind the owner.
     */
    public static Vec3 bowCentre(Vec3 ownerFeet, Vec3 ownerFwdFlat) {
        // BACK is applied against the flat forward only, so the bow stays 8.5 blocks up whatever
        // the pitch.
        return ownerFeet.add(0, HEIGHT, 0).add(ownerFwdFlat.scale(-BACK));
    }

    /**
     * The frame's orthonormal basis: {@code f} along the fire direction, {@code s} the up direction
     * made perpendicular to it, and {@code n} completing the basis. {@code fireDirection} may be any
     * length; a zero direction falls back to {@code ownerFwdFlat}.
     */
    public static Frame bowFrame(Vec3 centre, Vec3 fireDirection, Vec3 ownerFwdFlat) {
        Vec3 f = safeNormalize(fireDirection, ownerFwdFlat);
        // s = up with its component along f removed.
        Vec3 s = UP.subtract(f.scale(UP.dot(f)));
        // Firing straight up or down leaves s at length 0, so the owner's flat forward is used
        // instead to keep the basis defined.
        if (s.length() < 1.0e-4) s = ownerFwdFlat.subtract(f.scale(ownerFwdFlat.dot(f)));
        // If the flat forward is also parallel to f, s falls back to UP, and the basis is then not
        // orthogonal.
        s = safeNormalize(s, UP);
        // Crossing -f with s gives a right-handed n; the later normalize assumes f and s are
        // already perpendicular unit vectors.
        Vec3 n = f.scale(-1).cross(s).normalize();
        return new Frame(centre, f, s, n);
    }

    /** The frame of a bow behind the owner, aimed at {@code aim}. */
    public static Frame frameFor(Vec3 ownerFeet, Vec3 ownerFwdFlat, Vec3 aim) {
        Vec3 centre = bowCentre(ownerFeet, ownerFwdFlat);
        return bowFrame(centre, aim.subtract(centre), ownerFwdFlat);
    }

    /** Offset of a slot along the chord, centred on the bow. */
    public static double slotX(int slot) {
        // Slots are centred on the chord: with 6 arrows at 1.25 spacing the offsets run -3.125,
        // -1.875, -0.625, 0.625, 1.875, 3.125.
        return (slot - (ARROWS - 1) / 2.0) * ARROW_SPACING;
    }

    /** Nock position of a slot's arrow. */
    public static Vec3 slotNock(Frame frame, int slot) {
        return frame.toWorld(slotX(slot), 0, NOCK_Z);
    }

    /** Tip position of a slot's arrow. */
    public static Vec3 slotTip(Frame frame, int slot) {
        return frame.toWorld(slotX(slot), 0, -TIP_AHEAD);
    }

    // ================================================================ targeting

    /**
     * Six target points around the centre aim point: {@code k = 0} is the aim itself, the other five
     * sit {@link #RING_RADIUS} out at their {@link #TARGET_ANGLES}, measured from the horizontal
     * direction of {@code fwdFlat} with positive angles to the right.
     */
    public static Vec3[] targetPoints(Vec3 aim, Vec3 fwdFlat) {
        Vec3 f = flat(fwdFlat);
        // Forward crossed with up gives the strafe-right axis, so positive TARGET_ANGLES fall to
        // the right.
        Vec3 r = f.cross(UP).normalize();                 // strafe-right for +z forward and +y up
        Vec3[] out = new Vec3[ARROWS];
        for (int k = 0; k < ARROWS; k++) {
            // Target 0 is the aim point itself; its NaN angle entry is never read.
            if (k == 0) {
                out[k] = aim;
            } else {
                double a = Math.toRadians(TARGET_ANGLES[k]);
                // Angle 0 puts target 1 RING_RADIUS straight ahead, and 72 puts target 2 about
                // 1.08 ahead and 3.33 to the right.
                out[k] = aim.add(f.scale(RING_RADIUS * Math.cos(a))).add(r.scale(RING_RADIUS * Math.sin(a)));
            }
        }
        return out;
    }

    /**
     * The 1:1 assignment: {@code result[slot] = targetIndex}. {@code fwdFlat} is the aim ray's
     * horizontal direction, so "ahead" is distance along the line the bow fires.
     *
     * <p>Slots take the targets in order of their distance ahead of the aim point, then of their
     * lateral offset, both rounded to four places.
     */
    public static int[] assignTargets(Vec3 aim, Vec3 fwdFlat) {
        Vec3 f = flat(fwdFlat);
        Vec3 r = f.cross(UP).normalize();
        Vec3[] points = targetPoints(aim, fwdFlat);
        Integer[] order = new Integer[ARROWS];
        for (int k = 0; k < ARROWS; k++) order[k] = k;
        double[] ahead = new double[ARROWS];
        double[] lateral = new double[ARROWS];
        for (int k = 0; k < ARROWS; k++) {
            Vec3 offset = points[k].subtract(aim);
            // Rounding to four places makes ties exact, so float noise cannot flip two targets
            // that share an ahead distance.
            ahead[k] = Math.round(offset.dot(f) * 10000.0) / 10000.0;
            lateral[k] = Math.round(offset.dot(r) * 10000.0) / 10000.0;
        }
        // The result is nearest to farthest ahead and then left to right: 4, 5, 0, 3, 2, 1 for the
        // standard ring, so slot 0 takes the rear-left target.
        Arrays.sort(order, Comparator
                .comparingDouble((Integer k) -> ahead[k])
                .thenComparingDouble(k -> lateral[k]));
        int[] assignment = new int[ARROWS];
        for (int slot = 0; slot < ARROWS; slot++) assignment[slot] = order[slot];
        return assignment;
    }

    /** The complete six-shot solution; {@code arrowTargets}, when it holds six points, replaces the
     *  computed target points. */
    public static List<Shot> volley(Frame frame, Vec3 aim, Vec3 fwdFlat, Vec3[] arrowTargets) {
        // Any array that is not exactly six long is ignored and the computed ring is used instead.
        Vec3[] targets = arrowTargets != null && arrowTargets.length == ARROWS
                ? arrowTargets : targetPoints(aim, fwdFlat);
        // The assignment always comes from the computed ring, even when arrowTargets replaces the
        // points themselves.
        int[] assignment = assignTargets(aim, fwdFlat);
        List<Shot> out = new ArrayList<>(ARROWS);
        for (int slot = 0; slot < ARROWS; slot++) {
            int target = assignment[slot];
            Vec3 from = slotNock(frame, slot);
            Vec3 impact = targets[target];
            Vec3 offset = impact.subtract(from);
            double length = offset.length();
            Vec3 dir = safeNormalize(offset, frame.f());
            // The fire delay follows the target index rather than the slot, so target 5 looses
            // 0.40 s after RELEASE.
            double fire = RELEASE + FIRE_STAGGER * target;
            // The flight stops one ARROW_LENGTH short, so the tip reaches the impact point; a
            // target closer than 6 gives 0 travel and arrive equals fire.
            double travel = Math.max(0, length - ARROW_LENGTH);
            out.add(new Shot(slot, target, fire, from, dir, impact, travel, fire + travel / ARROW_SPEED));
        }
        return out;
    }

    /** An arrow's pose at time {@code t} (seconds); {@code null} before it fires. */
    public static ArrowPose arrowFlight(Shot shot, Vec3 channelDir, double t) {
        if (t < shot.fire()) return null;
        // Flight time is capped at arrival, so after landing the arrow holds its final position.
        double flight = Math.min(t, shot.arrive()) - shot.fire();
        double progress = Math.min(1.0, flight / ARROW_TURN);
        // A smoothstep over ARROW_TURN seconds turns the facing from channelDir to the flight
        // direction; the position moves along dir from the start.
        double smooth = progress * progress * (3.0 - 2.0 * progress);
        Vec3 direction = safeNormalize(channelDir.scale(1.0 - smooth).add(shot.dir().scale(smooth)), shot.dir());
        return new ArrowPose(shot.from().add(shot.dir().scale(flight * ARROW_SPEED)), direction,
                t >= shot.arrive());
    }

    /** Load-order position of the arrow bound for target {@code k} (0 = first loaded). */
    public static int formOrder(int k) {
        for (int o = 0; o < FORM_ORDER.length; o++) if (FORM_ORDER[o] == k) return o;
        // A k that is not in FORM_ORDER is treated as the first loaded.
        return 0;
    }

    /** When target {@code k}'s arrow starts forming. Load order, {@link #ARROW_STAGGER} apart. */
    public static double formStart(int k) {
        // Target 2 starts at 1.30 s and target 5, loaded last, at 1.30 + 5*0.06 = 1.60 s.
        return ARROWS_AT + ARROW_STAGGER * formOrder(k);
    }

    /** When target {@code k}'s arrow reads fully nocked. */
    public static double nockAt(int k) {
        return formStart(k) + NOCK_AT;
    }

    /** Nock sound pitch for target {@code k}'s arrow. */
    public static float nockPitch(int k) {
        return NOCK_PITCH[formOrder(k)];
    }

    /** Damage at a distance from the blast: full inside {@link #INNER_RADIUS}, falling linearly to
     *  {@link #DAMAGE_EDGE} at {@link #BLAST_RADIUS}, zero beyond. */
    public static double blastDamage(double horizontalDistanceFromBlast) {
        double d = horizontalDistanceFromBlast;
        if (d > BLAST_RADIUS) return 0.0;
        if (d <= INNER_RADIUS) return DAMAGE_INNER;
        // Linear between the radii: at 2.5 blocks 14 - 9*(1.0/2.0) = 9.5. At exactly 3.5 it gives
        // DAMAGE_EDGE.
        return DAMAGE_INNER - (DAMAGE_INNER - DAMAGE_EDGE) * (d - INNER_RADIUS) / (BLAST_RADIUS - INNER_RADIUS);
    }

    /** When the last arrow leaves the bow. */
    public static double bowReleaseAt() { return RELEASE + FIRE_STAGGER * (ARROWS - 1); }

    /** When the cast ends: after the bow release and every impact have played out, plus {@link #TAIL}. */
    public static double castEnd(List<Shot> shots) {
        // The floor without shots is 3.40 + 0.90 = 4.30 s, so null or empty shots still give 4.70
        // s.
        double end = bowReleaseAt() + BOW_RELEASE_LEN;
        if (shots != null) {
            for (Shot shot : shots) end = Math.max(end, shot.arrive() + IMPACT_LEN);
        }
        return end + TAIL;
    }

    /** Upper bound of {@link #castEnd} for the current constants. */
    public static double castEndBound() {
        // A fixed literal: it does not follow any changes to the constants above.
        return 6.263636363636364;
    }

    /** Burst facing in degrees, spread by the golden angle. */
    public static float burstYaw(int burstIndex) {
        // Consecutive bursts turn 137.5 degrees; index 0 gives -180 and index 1 gives -42.5.
        return (float) (((burstIndex * 137.5) % 360.0) - 180.0);
    }
}

/*
 * Holds the engine-free maths of Letzt Stil, which both sides share. It covers the cost and buffs
 * of entering the mode; scanning and seeding the exposed ground faces around the caster, with the
 * up-front and trickle tear sites picked from them; the timetable of burst and trickle; the crater
 * bowls along the arrow; the arrow's travel, stop point and blast falloff; and the impact plume
 * and whiteout. It also covers the absorbed cubes' flight to the shoulder and the 36-strand wing.
 * Everything is driven by time in seconds and by hash01, so the server and the client, given the
 * same seed and time, work out the same sites, puffs, cubes and strands.
 */
package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.mcreator.bleachcraft.combat.terrain.DestructionProfile;
import net.minecraft.world.phys.Vec3;

/**
 * Engine-free maths for Letzt Stil, shared by the server and the client.
 *
 * <p>Times are seconds from the mode's start: the cast runs to {@link #CAST}; the burst absorbs
 * the ground around the caster from {@link #BURST_START} to {@link #BURST_END}; the trickle goes
 * on from {@link #TRICKLE_START} while the mode lasts. A recast draws the arrow for
 * {@link #CHARGE} seconds before its release. Distances are blocks unless named pixels (px),
 * which are model pixels in the caster's frame ({@code +x} right, {@code +z} behind).
 */
public final class GintoLetztStilMath {

    private GintoLetztStilMath() {
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Mode, meter and buffs.
    // ──────────────────────────────────────────────────────────────────────

    /** Mode meter paid to enter, out of a full 500. */
    static final double METER_COST = 375.0;
    /** The cast clip; the arrow and the buffs wait for it. */
    static final double CAST = 1.4;
    /** The draw from recast to release. */
    static final double CHARGE = 1.8;
    /** The player's mode length, which bounds the trickle. */
    static final double MODE_LENGTH = 300.65;
    /** Hirenkyaku recovers this much faster while the buffs hold. */
    static final double HIRENKYAKU_BUFF = 0.5;

    /**
     * A free activation skips the meter check entirely.
     */
    public static boolean canActivate(double meter, boolean free) {
        return free || meter >= METER_COST;
    }

    /**
     * Clamped at zero, so a free activation at meter 300 leaves 0 rather than -75; meter 400
     * leaves 25.
     */
    public static double meterAfterActivation(double meter) {
        return Math.max(0.0, meter - METER_COST);
    }

    /** The post-cast buffs hold once the cast is over. */
    public static boolean modeActive(double seconds) {
        // The same gate as recastAllowed, minus the used-arrow check.
        return seconds >= CAST;
    }

    public static int hirenkyakuCooldown(int baseTicks, boolean buffs) {
        // Halved and rounded, with a floor of 1: base 7 gives round(3.5) = 4, and base 1 gives 1.
        return buffs ? Math.max(1, (int) Math.round(baseTicks * HIRENKYAKU_BUFF)) : baseTicks;
    }

    /** A player's one arrow of the mode, once the cast is over. */
    public static boolean recastAllowed(double seconds, boolean arrowUsed) {
        // Once the arrow is used, the mode offers no second shot.
        return !arrowUsed && seconds >= CAST;
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Ground faces around the caster.
    // ──────────────────────────────────────────────────────────────────────

    /** Half-width of the box searched for faces, and its reach below and above the feet. */
    static final int SCAN_RADIUS = 10;
    /**
     * The box spans the feet's level and runs from 4 below to 3 above, 8 layers in all.
     */
    static final int SCAN_DOWN = 4;
    static final int SCAN_UP = 3;
    /** Up-front sites lie within this of the feet, trickle sites within the smaller radius. */
    public static final double SITE_RADIUS = 9.0;
    /**
     * Trickle sites come from a tighter ring than up-front ones.
     */
    public static final double TRICKLE_SITE_RADIUS = 6.0;
    /** Two sites stand at least this far apart. */
    static final double SITE_SPACING = 3.0;

    /** A block test by coordinates. */
    @FunctionalInterface
    public interface Cells {
        /**
         * Called by coordinates, so the same maths can run against any world view or a test grid.
         */
        boolean test(int x, int y, int z);
    }

    /** The open side of a face, as a unit normal. */
    public enum Side {
        /**
         * There is no DOWN side, so the underside of a block is never a candidate face.
         */
        UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

        public final int nx;
        public final int ny;
        public final int nz;

        Side(int nx, int ny, int nz) {
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
        }
    }

    /** An exposed face of a solid block. */
    public record Face(int x, int y, int z, Side face) {
        /** The centre of the face itself, half a block out from the block's centre. */
        public Vec3 centre() {
            // For example block (0, 64, 0) with UP gives (0.5, 65, 0.5).
            return new Vec3(x + 0.5 + face.nx * 0.5, y + 0.5 + face.ny * 0.5, z + 0.5 + face.nz * 0.5);
        }
    }

    /** Every face of a solid block around (x, y, z) whose neighbour on that side is open. */
    public static List<Face> candidates(int x, int y, int z, Cells solid) {
        // Checks 8 × 21 × 21 = 3528 cells; each solid cell adds one face for every listed side
        // whose neighbour is not solid, so a lone block gives 5.
        List<Face> out = new ArrayList<>();
        for (int dy = -SCAN_DOWN; dy <= SCAN_UP; dy++) {
            for (int dx = -SCAN_RADIUS; dx <= SCAN_RADIUS; dx++) {
                for (int dz = -SCAN_RADIUS; dz <= SCAN_RADIUS; dz++) {
                    int bx = x + dx;
                    int by = y + dy;
                    int bz = z + dz;
                    if (!solid.test(bx, by, bz)) {
                        continue;
                    }
                    for (Side side : Side.values()) {
                        if (!solid.test(bx + side.nx, by + side.ny, bz + side.nz)) {
                            out.add(new Face(bx, by, bz, side));
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * Up to {@code count} faces in a seeded order that favours the near ones: the key is the
     * distance share of {@link #SCAN_RADIUS} plus a hash of up to one, so a face twice as far
     * may still come first.
     */
    public static List<Face> pickFaces(List<Face> cands, int count, int seed, Vec3 feet) {
        // A negative count is treated as 0. For example a face 5 blocks out scores 0.5 plus its
        // hash in [0, 1), so it can rank behind a face 10 blocks out whose hash is low.
        return cands.stream()
                .sorted(Comparator.comparingDouble(f -> faceKey(f, seed, feet)))
                .limit(Math.max(0, count))
                .toList();
    }

    /**
     * Up to {@code count} tear sites: absorbable faces within {@code radius} of the feet, in the
     * seeded order of {@link #pickFaces}, each at least {@link #SITE_SPACING} from the others.
     */
    public static List<Face> destroySites(List<Face> cands, int seed, Vec3 feet, Cells absorbable, int count,
                                          double radius, int salt) {
        List<Face> sites = new ArrayList<>();
        // The whole candidate list is ranked, not just the first count, so faces that fail the
        // filters below can be skipped and later ones still chosen. The salt gives up-front and
        // trickle sites different orders from one seed.
        for (Face f : pickFaces(cands, cands.size(), seed * 31 + salt, feet)) {
            if (sites.size() >= count) {
                break;
            }
            Vec3 c = f.centre();
            // Horizontal distance from the face's centre, compared against radius; absorbability
            // is tested on the block that owns the face.
            if (Math.hypot(c.x - feet.x, c.z - feet.z) > radius || !absorbable.test(f.x(), f.y(), f.z())) {
                continue;
            }
            boolean spaced = true;
            for (Face s : sites) {
                // Spacing uses whole block x and z, not face centres, so two faces of the same
                // block always count as too close.
                if (Math.hypot(s.x() - f.x(), s.z() - f.z()) < SITE_SPACING) {
                    spaced = false;
                    break;
                }
            }
            if (spaced) {
                sites.add(f);
            }
        }
        return sites;
    }

    private static double faceKey(Face f, int seed, Vec3 feet) {
        Vec3 c = f.centre();
        // The hash mixes the block position and the side's ordinal, so each face of one block gets
        // its own key.
        return Math.hypot(c.x - feet.x, c.z - feet.z) / SCAN_RADIUS
                + hash01(f.x() * 73 + f.face().ordinal(), f.z() * 37 + f.y(), seed);
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Schedule: the burst, its tear sites, and the trickle.
    // ──────────────────────────────────────────────────────────────────────

    static final double BURST_START = 0.65;
    /**
     * The burst spans 0.65 to 3.1 s, 2.45 s in all.
     */
    static final double BURST_END = 3.1;
    /** Faces the client's burst pulls, and the server's up-front tear sites over the same span. */
    static final int BURST_FACES = 160;
    /**
     * The up-front tear sites, one for each time slot of siteTime.
     */
    static final int SITES = 14;
    static final double TRICKLE_START = 3.2;
    /** The client's trickle pulls six faces a second; the server adds a tear site every two. */
    static final double TRICKLE_RATE = 6.0;
    /**
     * Both clocks start at TRICKLE_START.
     */
    static final double TRICKLE_SITE_PERIOD = 2.0;

    public static double burstTime(int i) {
        // Face 0 starts at 0.65 and faces follow about every 0.0153 s; i = 160 would land exactly
        // on BURST_END.
        return BURST_START + i * (BURST_END - BURST_START) / BURST_FACES;
    }

    public static double siteTime(int i) {
        // Sites sit at the middles of 14 equal slots: site 0 at 0.7375 s and site 13 at 3.0125 s.
        return BURST_START + (i + 0.5) * (BURST_END - BURST_START) / SITES;
    }

    public static double trickleTime(int j) {
        // For example trickle face 6 comes at 4.2 s.
        return TRICKLE_START + j / TRICKLE_RATE;
    }

    public static double trickleSiteTime(int j) {
        // For example trickle site 1 comes at 5.2 s.
        return TRICKLE_START + j * TRICKLE_SITE_PERIOD;
    }

    /** Trickle sites that fit in a player's mode. */
    public static int trickleSites() {
        // (300.65 - 3.2) / 2 = 148.725, floored to 148, plus one for the site at j = 0, gives 149;
        // the last lands at 299.2 s, inside the mode.
        return (int) Math.floor((MODE_LENGTH - TRICKLE_START) / TRICKLE_SITE_PERIOD) + 1;
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Terrain: bowls, trench and crater.
    // ──────────────────────────────────────────────────────────────────────

    /** An up-front tear site, a trickle site, one bowl of the arrow's trench, and its crater. */
    public static final DestructionProfile SITE_BOWL = new DestructionProfile(2.5, 2, 24, 3.0F);
    public static final DestructionProfile TRICKLE_BOWL = new DestructionProfile(1.5, 1, 8, 3.0F);
    public static final DestructionProfile TRENCH_PROFILE = new DestructionProfile(2.0, 2, 24, 6.0F);
    public static final DestructionProfile CRATER = new DestructionProfile(6.0, 3, 320, 9.0F);
    /** Bowls along the arrow's line stand this far apart. */
    static final double TRENCH_STEP = 2.0;

    /** One column of a bowl, offset from its centre. */
    public record Column(int dx, int dz, int depth) {
    }

    /** One bowl of the trench, at a distance along the arrow's line. */
    public record Bowl(int index, double distance, long seed) {
    }

    public static long bowlSeed(int seed, int i) {
        // The mixed value is masked to its low 32 bits, which keeps the seed non-negative.
        return DestructionProfile.mix(seed * 31L + i) & 0xffff_ffffL;
    }

    /** The carved columns of a bowl, nearest the centre first, with their depths. */
    public static List<Column> bowlColumns(DestructionProfile profile, long seed) {
        // Scans the square of side 2r + 1 around the centre; depthAt decides which columns are
        // carved, and only those with a positive depth are kept.
        int r = (int) Math.ceil(profile.radius());
        List<Column> out = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int depth = profile.depthAt(dx, dz, seed);
                if (depth > 0) {
                    out.add(new Column(dx, dz, depth));
                }
            }
        }
        // List.sort is stable, so columns at the same distance stay in the dx-then-dz scan order
        // and the order is the same every run.
        out.sort(Comparator.comparingInt(c -> c.dx() * c.dx() + c.dz() * c.dz()));
        return out;
    }

    /** Bowls every {@link #TRENCH_STEP} from {@link GintoLetztStil#BLAST_TRENCH_FROM} to the range. */
    public static List<Bowl> trenchBowls(int seed, double range) {
        List<Bowl> out = new ArrayList<>();
        // The tiny epsilon keeps a range that lands exactly on a step from losing its last bowl to
        // rounding: a range of BLAST_TRENCH_FROM + 4 gives bowls 0, 1 and 2.
        for (int i = 0; GintoLetztStil.BLAST_TRENCH_FROM + i * TRENCH_STEP <= range + 1.0e-9; i++) {
            // Bowl seeds use 100 + i, so they never share an index with a low bowlSeed index from
            // the same seed.
            out.add(new Bowl(i, GintoLetztStil.BLAST_TRENCH_FROM + i * TRENCH_STEP, bowlSeed(seed, 100 + i)));
        }
        return out;
    }

    // ──────────────────────────────────────────────────────────────────────
    //  The arrow.
    // ──────────────────────────────────────────────────────────────────────

    /** The bow grip, px. */
    public static final double[] GRIP_PX = {-4.0, 22.0, -12.0};
    /** The head leaves 1.2 blocks out and covers 120 blocks a second. */
    static final double HEAD_START = 1.2;
    /**
     * Blocks a second; arrowHeadDistance puts the head at HEAD_START the moment it is released.
     */
    static final double HEAD_SPEED = 120.0;
    /** Full damage within the core, falling to nothing at the edge of the blast. */
    static final double BLAST_DAMAGE = 80.0;
    static final double BLAST_CORE = 2.0;
    /**
     * Damage falls linearly between BLAST_CORE and BLAST_RADIUS; see arrowDamageAt.
     */
    static final double BLAST_RADIUS = 10.0;

    /** What the arrow meets; the ordinal travels in the HIT cue. */
    public enum Hit { AIR, PLANT, LEAVES, FLUID, BLOCK, ENTITY }

    /** One thing met at a distance along the line. */
    public record Sample(double d, Hit hit) {
    }

    /** Where the arrow stops and on what. */
    public record Detonation(double d, Hit by) {
    }

    /** The arrow tears through growth and water; blocks and bodies stop it. */
    public static boolean passesThrough(Hit hit) {
        // AIR, PLANT, LEAVES and FLUID pass through; only BLOCK and ENTITY stop the arrow.
        return hit != Hit.BLOCK && hit != Hit.ENTITY;
    }

    /** The nearest stop among the samples; an infinite distance when nothing stops it. */
    public static Detonation detonationDistance(List<Sample> samples) {
        // Starts at infinity, so an empty list or all pass-through samples report AIR at infinity.
        Detonation best = new Detonation(Double.POSITIVE_INFINITY, Hit.AIR);
        for (Sample s : samples) {
            // The comparison is strict, so when two stops share a distance the earlier sample in
            // the list wins.
            if (!passesThrough(s.hit()) && s.d() < best.d()) {
                best = new Detonation(s.d(), s.hit());
            }
        }
        return best;
    }

    /** Blast damage at a distance from the detonation: 80 within 2 blocks, none at 10. */
    public static double arrowDamageAt(double distance) {
        double t = (distance - BLAST_CORE) / (BLAST_RADIUS - BLAST_CORE);
        // For example distance 6 gives t = 0.5, which is 40 damage; any distance up to 2,
        // negatives included, gives 80.
        return BLAST_DAMAGE * (1.0 - Math.clamp(t, 0.0, 1.0));
    }

    /** The head's distance along the line; NaN before the release, never past {@code stop}. */
    public static double arrowHeadDistance(double recastAt, double seconds, double stop) {
        double flown = seconds - (recastAt + CHARGE);
        // For example a recast at 10 s looked at 12 s has flown 0.2 s, which puts the head at 1.2
        // + 24 = 25.2, capped at stop.
        return flown < 0.0 ? Double.NaN : Math.min(stop, HEAD_START + flown * HEAD_SPEED);
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Impact plume and whiteout.
    // ──────────────────────────────────────────────────────────────────────

    static final int PLUME_PUFFS = 40;
    /** Puffs are born over the first ticks and live up to the longest life. */
    static final int PLUME_SPAN = 8;
    static final int PLUME_LIFE_MIN = 40;
    /**
     * A puff lives 40 to 79 ticks.
     */
    static final int PLUME_LIFE_MAX = 80;
    static final double WHITEOUT_LENGTH = 0.35;
    static final double WHITEOUT_RANGE = 48.0;

    /** One puff of the impact plume, offset from the surface point, in ticks and blocks a tick. */
    public record Puff(int birth, double x, double y, double z, double vx, double vy, double vz, int life,
                       double size, double alpha, double spin, double dragY) {
    }

    /** The impact plume: a ring of puffs thrown out and up, the later ones higher. */
    public static List<Puff> plumePuffs(int seed) {
        // Each puff's fields are drawn from hash01 with the puff index and a slot number, so the
        // same seed always gives the same plume.
        List<Puff> out = new ArrayList<>(PLUME_PUFFS);
        for (int i = 0; i < PLUME_PUFFS; i++) {
            double a = 2.0 * Math.PI * hash01(i, 1, seed);
            // The square root spreads puffs evenly over the area of a 3-block ring.
            double r = 3.0 * Math.sqrt(hash01(i, 2, seed));
            double speed = 0.08 + 0.12 * hash01(i, 3, seed);
            // Birth ticks run 0 to 7, inside PLUME_SPAN.
            int birth = (int) (PLUME_SPAN * hash01(i, 4, seed));
            int life = PLUME_LIFE_MIN + (int) ((PLUME_LIFE_MAX - PLUME_LIFE_MIN) * hash01(i, 5, seed));
            out.add(new Puff(birth, r * Math.cos(a), 0.2 + hash01(i, 6, seed), r * Math.sin(a),
                    speed * Math.cos(a), 0.1 + 0.25 * hash01(i, 7, seed), speed * Math.sin(a), life,
                    1.5 + 2.0 * hash01(i, 8, seed), 0.6 + 0.3 * hash01(i, 9, seed),
                    (hash01(i, 10, seed) - 0.5) * 0.2, 0.9 + 0.06 * hash01(i, 11, seed)));
        }
        return out;
    }

    /** Seconds until the last puff of the plume is gone. */
    public static double smokeClear() {
        // The latest birth plus the longest life: (8 + 80) / 20 = 4.4 s.
        return (PLUME_SPAN + PLUME_LIFE_MAX) / 20.0;
    }

    /** The screen flash at the release: full at once, fading over 0.35 s and with distance. */
    public static double whiteoutAt(double seconds, double recastAt, double distance, boolean own) {
        double t = seconds - (recastAt + CHARGE);
        // No flash before the release, 0.35 s or more after it, or 48 or more blocks away.
        if (t < 0.0 || t >= WHITEOUT_LENGTH || distance >= WHITEOUT_RANGE) {
            return 0.0;
        }
        // Fade is squared, then scaled by distance: at 0.175 s the fade is 0.5, giving 0.25; at 24
        // blocks that halves to 0.125, and for the caster it becomes 0.075.
        double fade = 1.0 - t / WHITEOUT_LENGTH;
        // The caster looks along the shot rather than into it.
        return fade * fade * (1.0 - distance / WHITEOUT_RANGE) * (own ? 0.6 : 1.0);
    }

    // ──────────────────────────────────────────────────────────────────────
    //  The absorbed cubes.
    // ──────────────────────────────────────────────────────────────────────

    /** Below this distance from the eye a mote is hidden, above the second it is whole. */
    public static final double[] MOTE_EYE_FADE = {0.4, 1.2};

    /** A cube's tumble: a unit axis and turns a second. */
    public record Spin(double[] axis, double rate) {
    }

    /** Cubes a source sends: a pulsed block ('k'), a burst face ('b') or a trickle face. */
    public static int cubesOf(char kind) {
        // Any kind other than 'k' or 'b' counts as a trickle face and gives 2.
        return kind == 'k' ? 1 : kind == 'b' ? 3 : 2;
    }

    public static int cubeSeed(char kind, int i, int m) {
        // Kind, source index and cube number are mixed into the seed, which is masked to a
        // non-negative int.
        return (int) (DestructionProfile.mix(kind * 1_000_003L + i * 131L + m) & 0x7fffffffL);
    }

    /** The cubes of one source leave a twentieth of a second apart. */
    public static double cubeLaunch(double t, int m) {
        // For example the third cube, m = 2, leaves 0.1 s after the first.
        return t + m * 0.05;
    }

    /** Seconds a cube flies, 0.9 to 1.4. */
    public static double moteFlight(int seed) {
        // Every cube helper hashes with salt 0x51 and its own slot, so one seed gives a flight
        // time, start, path, size and spin that do not move together.
        return 0.9 + 0.5 * hash01(seed, 1, 0x51);
    }

    /** Where a cube leaves its face: anywhere on it, lifted a little off. */
    public static Vec3 moteStart(Face face, int seed) {
        double a = hash01(seed, 2, 0x51) - 0.5;
        // a and b fall in [-0.5, 0.5).
        double b = hash01(seed, 3, 0x51) - 0.5;
        Side s = face.face();
        // The face's two in-plane axes: x and z on top, the horizontal tangent and y on a side.
        double ax = s.ny != 0 ? a : -s.nz * a;
        double az = s.ny != 0 ? b : s.nx * a;
        double ay = s.ny != 0 ? 0.0 : b;
        // Scaled by 0.8, so the start stays within ±0.4 of the centre, raised 0.1 off the face
        // along its normal.
        return face.centre().add(ax * 0.8 + s.nx * 0.1, ay * 0.8 + s.ny * 0.1, az * 0.8 + s.nz * 0.1);
    }

    /** A cube's way to the shoulder: easing in, bowed upward and to one side by its seed. */
    public static Vec3 absorbPoint(Vec3 from, Vec3 to, double u, int seed) {
        // A smoothstep of u, so the cube eases out of its start and into the shoulder.
        double e = u * u * (3.0 - 2.0 * u);
        Vec3 line = to.subtract(from);
        // The horizontal perpendicular to the line; a vertical line has none, so there is no
        // sideways swing.
        Vec3 side = new Vec3(-line.z, 0.0, line.x);
        side = side.lengthSqr() < 1.0e-9 ? Vec3.ZERO : side.normalize();
        // sin(πu) is 0 at both ends, so the lift and swing vanish there and the path starts and
        // ends exactly on its points.
        double bow = Math.sin(Math.PI * u);
        double lift = (0.8 + 1.2 * hash01(seed, 4, 0x51)) * bow;
        // Swing runs from -1 to 1 block, peaking at mid-flight.
        double swing = (hash01(seed, 5, 0x51) - 0.5) * 2.0 * bow;
        return from.add(line.scale(e)).add(side.scale(swing)).add(0.0, lift, 0.0);
    }

    /** Cube size, px: whole for pulsed blocks, smaller for faces. */
    public static double cubeSize(char kind, int seed) {
        double h = hash01(seed, 6, 0x51);
        // Pulsed blocks are always 4 px; burst faces are 2 to 4 px and trickle faces 1.5 to 3 px.
        return kind == 'k' ? 4.0 : kind == 'b' ? 2.0 + 2.0 * h : 1.5 + 1.5 * h;
    }

    /** Grows in over the first 15% of the flight, shrinks into the shoulder over the last 25%. */
    public static double cubeScale(double u) {
        // For example u = 0.1 gives about 0.74, u = 0.5 gives 1, and u = 1 gives 0.
        return smooth(u / 0.15) * (1.0 - smooth((u - 0.75) / 0.25));
    }

    public static Spin cubeSpin(int seed) {
        // A z uniform in [-1, 1) with a uniform angle spreads the axes evenly over the unit
        // sphere.
        double z = 2.0 * hash01(seed, 7, 0x51) - 1.0;
        double a = 2.0 * Math.PI * hash01(seed, 8, 0x51);
        double r = Math.sqrt(1.0 - z * z);
        // r = sqrt(1 - z²) makes the axis unit length; the rate runs from 0.5 to 2 turns a second.
        return new Spin(new double[]{r * Math.cos(a), r * Math.sin(a), z}, 0.5 + 1.5 * hash01(seed, 9, 0x51));
    }

    // ──────────────────────────────────────────────────────────────────────
    //  The wing: 36 strands fanned from the right shoulder, with star shards.
    // ──────────────────────────────────────────────────────────────────────

    /** The right shoulder pivot, body-model px. */
    public static final double[] SHOULDER_R = {4.0, 22.0, 2.0};
    /** Width and height of the wing's root glow, for the shader. */
    public static final double[] ROOT_DIM = {0.12, 0.35};
    /** Below this distance from the eye the wing is hidden, above the second it is whole. */
    public static final double[] WING_EYE_FADE = {0.6, 1.6};
    static final int STRANDS = 36;
    /**
     * Star shards spread across the strands; see wingShard.
     */
    static final int SHARDS = 48;
    /** The wing grows out from 0.65 s over 0.6 s, and draws back over 0.6 s after the end. */
    static final double WING_IN = 0.65;
    static final double WING_GROW = 0.6;
    static final double WING_OUT = 0.6;
    /** The wing frame follows the body's turn up to this far. */
    static final double WING_TURN_LIMIT = 45.0;

    /** One strand: length, fan yaw from behind toward the right and elevation (degrees), curl,
     *  half-width, and sway phase. */
    public record StrandSpec(double length, double yaw, double pitch, double curl, double width, double phase) {
    }

    public record Flare(double scale, double glow) {
    }

    /** A star shard riding strand {@code k} at {@code u}. */
    public record Shard(int k, double u, double size) {
    }

    public static double wingFrameYaw(double turn) {
        // Turns beyond ±45 degrees are held at the limit.
        return Math.clamp(turn, -WING_TURN_LIMIT, WING_TURN_LIMIT);
    }

    /** The shown span {u0, u1} of every strand, or null while the wing is away. */
    public static double[] wingVisible(double seconds, double endAt) {
        // Hidden before 0.65 s and from 0.6 s after endAt on.
        if (seconds < WING_IN || seconds >= endAt + WING_OUT) {
            return null;
        }
        // The tip grows out over 0.6 s.
        double u1 = smooth((seconds - WING_IN) / WING_GROW);
        // After the end the root withdraws toward the tip.
        double u0 = seconds < endAt ? 0.0 : smooth((seconds - endAt) / WING_OUT);
        // Null once the root has passed the tip, for example when the mode ends before the wing
        // has grown all the way out.
        return u1 > u0 ? new double[]{u0, u1} : null;
    }

    /** Brightness: up with the growth, down through the draw-back. */
    public static double wingIntensity(double seconds, double endAt) {
        // Rises over 0.3 s from WING_IN and fades over WING_OUT after endAt; before endAt the
        // second factor stays 1.
        return smooth((seconds - WING_IN) / 0.3) * (1.0 - smooth((seconds - endAt) / WING_OUT));
    }

    /** The draw swells the wing a quarter; the release flashes it, settling over 0.8 s. */
    public static Flare wingFlare(double seconds, double recastAt) {
        // With no recast, or before it, the flare is neutral.
        if (Double.isNaN(recastAt) || seconds < recastAt) {
            return new Flare(1.0, 1.0);
        }
        double released = seconds - (recastAt + CHARGE);
        if (released < 0.0) {
            double draw = smooth((seconds - recastAt) / CHARGE);
            // Across the 1.8 s draw the scale eases up to 1.25 and the glow to 1.5.
            return new Flare(1.0 + 0.25 * draw, 1.0 + 0.5 * draw);
        }
        double settle = smooth(released / 0.8);
        // At release the glow jumps from 1.5 to 2.5, which is the flash, and then scale and glow
        // settle back to 1 over 0.8 s.
        return new Flare(1.25 - 0.25 * settle, 2.5 - 1.5 * settle);
    }

    public static StrandSpec spec(int k) {
        // t runs 0 to 1 across the strands: strand 0 fans at yaw -15 with pitch near 70, strand 35
        // at yaw 75 with pitch near -25, and the middle strands are longest, at about 3 to 3.3.
        double t = k / (double) (STRANDS - 1);
        return new StrandSpec(
                1.6 + 1.4 * Math.sin(Math.PI * t) + 0.3 * hash01(k, 1, 0x77),
                -15.0 + 90.0 * t,
                70.0 - 95.0 * t + 8.0 * (hash01(k, 2, 0x77) - 0.5),
                0.25 + 0.2 * hash01(k, 3, 0x77),
                0.05 + 0.03 * hash01(k, 4, 0x77),
                2.0 * Math.PI * hash01(k, 5, 0x77));
    }

    /** Strand {@code k}'s unit direction in the wing frame (x out, y up, z back), swaying. */
    public static double[] wingStrandDir(int k, double seconds) {
        StrandSpec spec = spec(k);
        // Yaw sways ±4 degrees and pitch ±3 degrees, each strand at its own phase.
        double yaw = Math.toRadians(spec.yaw() + 4.0 * Math.sin(seconds * 1.3 + spec.phase()));
        double pitch = Math.toRadians(spec.pitch() + 3.0 * Math.sin(seconds * 1.7 + spec.phase() * 1.3));
        // Spherical angles in the wing frame, so the result is a unit vector.
        return new double[]{Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
    }

    /** The point {@code u} of the way along a strand: out along its direction, curling up, rippling. */
    public static double[] wingStrandPoint(StrandSpec spec, double[] dir, double seconds, double u) {
        double out = spec.length() * u;
        double rise = spec.curl() * spec.length() * u * u
                + 0.04 * u * Math.sin(2.0 * Math.PI * (2.0 * u - 0.8 * seconds) + spec.phase());
        return new double[]{dir[0] * out, dir[1] * out + rise, dir[2] * out};
    }

    public static double[] wingStrandPoint(int k, double seconds, double u) {
        // Works out the spec and sway direction on every call.
        return wingStrandPoint(spec(k), wingStrandDir(k, seconds), seconds, u);
    }

    /** Half-width of strand {@code k} at {@code u}: a narrow root, widening, then tapering. */
    public static double wingWidth(int k, double u) {
        // For example the root is 0.35 of the half-width, u = 0.12 is about 0.90, and the tip
        // shrinks to 0.2.
        return spec(k).width() * (0.35 + 0.65 * smooth(u / 0.12)) * (1.0 - 0.8 * u);
    }

    /** Shard {@code j}, riding its strand outward and wrapping; null before the wing shows. */
    public static Shard wingShard(int j, double seconds) {
        if (seconds < WING_IN) {
            return null;
        }
        // The hash lies in [0, 1), so the index falls in 0 to 35.
        int k = Math.min(STRANDS - 1, (int) (hash01(j, 1, 0x99) * STRANDS));
        double speed = 0.35 + 0.3 * hash01(j, 2, 0x99);
        double u = hash01(j, 3, 0x99) + seconds * speed;
        // u grows with time at 0.35 to 0.65 a second and is wrapped back into [0, 1), so each
        // shard loops from root to tip.
        return new Shard(k, u - Math.floor(u), 0.03 + 0.04 * hash01(j, 4, 0x99));
    }

    /**
     * The light along a strand at {@code u} (and {@code v} across it, 0 at the centre): bands
     * running outward over a glow that thins toward the tip, masked softly to the shown span.
     */
    public static double wingPattern(double u, double v, double time, int strand, double u0, double u1) {
        // The bands shift outward as time grows, and the strand offset keeps neighbouring strands
        // out of step.
        double bands = 0.5 + 0.5 * Math.sin(2.0 * Math.PI * (3.0 * u - 1.5 * time) + strand * 0.7);
        double base = 0.35 + 0.65 * (1.0 - u);
        // The mask softens over 5% at both ends of the shown span and falls to zero at |v| ≥ 1.
        double mask = smooth((u - u0) / 0.05) * smooth((u1 - u) / 0.05) * (1.0 - Math.min(1.0, Math.abs(v)));
        return Math.clamp((0.6 * base + 0.4 * bands) * mask, 0.0, 1.0);
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Helpers.
    // ──────────────────────────────────────────────────────────────────────

    /** Smoothstep of a value clamped to [0, 1]. */
    public static double smooth(double u) {
        double t = Math.clamp(u, 0.0, 1.0);
        // Gives 0 at 0, 1 at 1, and 0.5 at 0.5, with zero slope at both ends.
        return t * t * (3.0 - 2.0 * t);
    }

    /** A point {x, y, z} turned about y by {@code deg}. */
    public static double[] rotY(double[] p, double deg) {
        double r = Math.toRadians(deg);
        double c = Math.cos(r);
        double s = Math.sin(r);
        // For example 90 degrees turns (1, 0, 0) into (0, 0, -1).
        return new double[]{p[0] * c + p[2] * s, p[1], -p[0] * s + p[2] * c};
    }

    /** A stable hash of three ints into [0, 1). */
    public static double hash01(int a, int b, int salt) {
        long bits = DestructionProfile.mix(a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL ^ salt);
        // Keeps the top 53 bits of the mix and scales them by 2^-53, which lands in [0, 1) at full
        // double precision.
        return (bits >>> 11) * 0x1.0p-53;
    }

    /** Mix of two 0xRRGGBB colours, {@code t} of the way from {@code a} to {@code b}. */
    public static int mixColor(int a, int b, double t) {
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int ca = (a >> shift) & 0xFF;
            int cb = (b >> shift) & 0xFF;
            // Each channel is blended and rounded on its own: halfway from 0x000000 to 0xFF0000
            // gives round(127.5) = 128, which is 0x800000.
            out |= (int) Math.round(ca + (cb - ca) * t) << shift;
        }
        return out;
    }

    /** The mean of the ground's map colours; weathered stone when none was found. */
    public static int stapleTint(int[] colors) {
        if (colors.length == 0) {
            // An empty array gives this fixed tint, so the division below never sees zero.
            return 0x9C927F;
        }
        long r = 0;
        long g = 0;
        long b = 0;
        for (int c : colors) {
            r += (c >> 16) & 0xFF;
            g += (c >> 8) & 0xFF;
            b += c & 0xFF;
        }
        int n = colors.length;
        // Each channel's mean is truncated by integer division.
        return (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }
}

package net.mcreator.bleachcraft.client.zombie;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.mcreator.bleachcraft.ability.zombie.ZombieKitMath;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Client-side math for the bone effects: the ground probe, the crest path and its wave bones, the
 * stand curve of a raised bone and seeded scatter spots.
 */
public final class ZombieBoneMath {

    public static final double SHARD_LENGTH = 0.29;

    private ZombieBoneMath() {}

    /** The ground probe for the crest: scans 2.5 blocks down from 1.5 above {@code fromY}. */
    public static ZombieKitMath.GroundProbe probe(Level level) {
        // Scans from 1.5 above down to 1 below fromY: for fromY = 64, blocks 65 down to 63.
        return (x, z, fromY) -> groundAt(level, x, z, fromY + 1 + 0.5, 2.5);
    }

    /**
     * Top of the highest collision shape in the column from {@code fromY} down to
     * {@code fromY - depth}; NaN if the column is empty there or reaches an unloaded block.
     */
    static double groundAt(Level level, double x, double z, double fromY, double depth) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // Both the top and the bottom block are scanned.
        int top = (int) Math.floor(fromY), bottom = (int) Math.floor(fromY - depth);
        var pos = new BlockPos.MutableBlockPos();
        for (int y = top; y >= bottom; y--) {
            pos.set(bx, y, bz);
            // An unloaded block ends the scan with NaN, even if a loaded block below it would have
            // ground.
            if (!level.isLoaded(pos)) return Double.NaN;
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            // Returns the first solid top found going down; a bottom slab at y = 64 gives 64.5.
            if (!shape.isEmpty()) return y + shape.max(Direction.Axis.Y);
        }
        return Double.NaN;
    }

    // -- crest path -----------------------------------------------------------------------------

    /** The path the crest takes from {@code from} towards {@code to} over the probed ground. */
    public static List<Vec3> wavePath(Vec3 from, Vec3 to, ZombieKitMath.GroundProbe probe) {
        // Only horizontal distance counts; coincident or purely vertical endpoints give a
        // one-point path.
        double range = Math.hypot(to.x - from.x, to.z - from.z) - 1.0e-6;
        if (range <= 0) return List.of(from);
        return ZombieKitMath.crestPath(from, to.subtract(from), range, probe);
    }

    /** Position at fractional {@code ticks} along a path, lerped between its per-tick samples. */
    public static Vec3 crestAt(List<Vec3> path, double ticks) {
        if (path.isEmpty()) return Vec3.ZERO;
        int last = path.size() - 1;
        if (ticks <= 0) return path.get(0);
        if (ticks >= last) return path.get(last);
        int i = (int) Math.floor(ticks);
        double k = ticks - i;
        // For example, ticks 2.25 lies a quarter of the way from sample 2 to sample 3.
        return path.get(i).add(path.get(i + 1).subtract(path.get(i)).scale(k));
    }

    /** Planar arc length of a path — the distance a wave bone's {@code s} is measured against. */
    public static double length(List<Vec3> path) {
        // Ignores height changes along the path.
        double s = 0;
        for (int i = 1; i < path.size(); i++) {
            s += Math.hypot(path.get(i).x - path.get(i - 1).x, path.get(i).z - path.get(i - 1).z);
        }
        return s;
    }

    /** The point a distance along a path lives at, lerped between its per-tick samples. */
    public static Vec3 along(List<Vec3> path, double s) {
        if (path.isEmpty()) return Vec3.ZERO;
        // Negative distances start at the first sample. Distances past the end stop at the last
        // sample, because the final segment is always taken with k capped at 1.
        double left = Math.max(0, s);
        for (int i = 1; i < path.size(); i++) {
            Vec3 a = path.get(i - 1);
            Vec3 b = path.get(i);
            double seg = Math.hypot(b.x - a.x, b.z - a.z);
            if (left <= seg || i == path.size() - 1) {
                double k = seg < 1.0e-9 ? 0 : Math.min(1, left / seg);
                return a.add(b.subtract(a).scale(k));
            }
            left -= seg;
        }
        // Reached only for a one-point path.
        return path.get(0);
    }

    /** One seeded bone along the wave path, {@code s} being its distance along the path. */
    public record WaveBone(int index, double s, double lateral, double yawJitter, boolean rib, double length) {
        /** Ticks until the crest reaches this bone. */
        public double eruptTicks() {
            return s / ZombieKitMath.perTick(30.0);
        }
    }

    /** Seeded bones spaced 1 / 2.5 apart along {@code length}, every sixth one a rib. */
    public static List<WaveBone> waveBones(long seed, double length) {
        var r = new Random(seed);
        var out = new ArrayList<WaveBone>();
        // Fixed span, so lengths step up at s of about 7.67 and 15.33 whatever the path length.
        double span = 23.0;
        for (int k = 0; ; k++) {
            // Spacing is 0.4: a length of 2 gives bones at 0, 0.4, …, 2.0. At most 401 bones are
            // made.
            double s = k / 2.5;
            if (s > length + 1.0e-6 || k > 400) break;
            // Bones get longer in each third of the span.
            int third = Math.min(2, (int) Math.floor(3 * s / Math.max(0.001, span)));
            // The draw order (lateral, jitter, length) fixes each seed's output; reordering it
            // changes every bone.
            double lateral = (r.nextDouble() - 0.5) * 1.5;
            double jitter = Math.toRadians((r.nextDouble() - 0.5) * 10);
            // For example, in the middle third the length is 1.4 × [0.9, 1.1), so between 1.26 and
            // 1.54.
            double len = (new double[] {1.0, 1.4, 1.8})[third] * (0.9 + 0.2 * r.nextDouble());
            out.add(new WaveBone(k, s, lateral, jitter, k % 6 == 5, len));
        }
        return out;
    }

    // -- stand / kinds / scatter spots ----------------------------------------------------------

    public static final double LEAN = Math.toRadians(20);

    /** Durations of the stand's eruption, hold and sink phases. */
    public static final double ERUPT = 0.10;
    public static final double HOLD = 0.03;
    public static final double SINK = 0.25;

    /**
     * Height offset and second value (1 until the sink, then falling to 0) of a raised bone at
     * {@code age}: erupt, hold, sink. {@code null} before the start and after the sink.
     */
    public static double[] stand(double length, double age) {
        double half = length / 2;
        // The whole stand lasts 0.38.
        if (age < 0 || age >= ERUPT + HOLD + SINK) return null;
        if (age < ERUPT) {
            double u = age / ERUPT;
            // Rises past full height, then dips back slightly near the end of the eruption.
            double h = -half + half * 2.12 * smooth(u) - (u > 0.7 ? 0.12 * half * ((u - 0.7) / 0.3) : 0);
            return new double[] {h, 1};
        }
        if (age < ERUPT + HOLD) return new double[] {half, 1};
        double u = (age - ERUPT - HOLD) / SINK;
        // Starts at half, matching the hold, and ends at -0.6·half as the second value reaches 0.
        return new double[] {half - 1.6 * half * smooth(u), 1 - u};
    }

    /** Smoothstep from 0 to 1, clamped outside its [0, 1] interval. */
    static double smooth(double x) {
        double t = Math.clamp(x, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** Kinds of bone pieces. */
    public enum Kind {
        STICK,
        RIB,
        SKULL_BIT
    }

    public static final Kind[] POP_KINDS = {Kind.STICK, Kind.RIB, Kind.SKULL_BIT, Kind.STICK};
    public static final double POP_FLIGHT = 0.42;
    public static final double POP_ARC = 1.2;
    public static final double POP_SCALE = 1.5;
    public static final double CHEST_Y = 1.25;

    /** Four seeded scatter points around {@code at}, at its height and 0.6 to 1.8 away. */
    public static List<Vec3> restSpots(Vec3 at, long seed) {
        var r = new Random(seed);
        int n = 4;
        var out = new ArrayList<Vec3>(n);
        // Four spots about a quarter turn apart, each jittered by up to ±0.3 rad.
        double turn = r.nextDouble() * Math.PI * 2;
        for (int i = 0; i < n; i++) {
            double a = turn + i * Math.PI * 2 / n + (r.nextDouble() - 0.5) * 0.6;
            double d = 0.6 + 1.2 * r.nextDouble();
            out.add(new Vec3(at.x + Math.cos(a) * d, at.y, at.z + Math.sin(a) * d));
        }
        return out;
    }

    /** Spot {@code n} on a scaled ring: x, height, z and the negated angle. */
    public static double[] pinSpot(int n, double widthK, double heightK) {
        // The height cycles every 16 spots from 0.25 to 1.6; n = 1 gives 0.25 + 1.35 × 5/15 = 0.7.
        double pa = n * 2.399; double ph = 0.25 + 1.35 * ((n * 5) % 16) / 15.0;
        return new double[] {Math.cos(pa) * 0.42 * widthK, ph * heightK, Math.sin(pa) * 0.42 * widthK, -pa};
    }
}

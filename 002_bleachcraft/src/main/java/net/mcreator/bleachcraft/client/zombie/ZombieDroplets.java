package net.mcreator.bleachcraft.client.zombie;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Pure math for the zombie's blood spray: which droplets fly, in what arc,
 * in what order.
 *
 * <p>Velocity at {@code t=0}:
 * {@code cos(pitch)*speed * (cos(yaw)*fwd + sin(yaw)*side) + (0, sin(pitch)*speed, 0)}
 * with {@code side = (-fwd.z, 0, fwd.x)}. Gravity then pulls: position adds
 * {@code velocity*t - (0, 4.5*t*t, 0)}, direction is velocity {@code - (0, 9*t, 0)}.
 *
 * <p>The {@value #FLOOR_SPLATS} droplets with the smallest |yaw| are
 * {@code floorSplat}s.
 */
public final class ZombieDroplets {
    /**
     * Half of this gives the 4.5 * t^2 drop in the class comment.
     */
    public static final double GRAVITY = 9.0;

    public static final double MAX_FLIGHT = 2.0;

    /** Number of droplets, by smallest |yaw|, marked as floor splats. */
    public static final int FLOOR_SPLATS = 10;

    /** Droplet clips, assigned by index. */
    public static final String[] CLIPS = {"drop_fly", "drop_round", "drop_streak"};

    private ZombieDroplets() {
    }

    /**
     * One droplet. {@code yaw} is relative to the forward direction (positive
     * toward {@code side}), {@code pitch} is the angle above the horizon.
     */
    public record Drop(int index, double yaw, double pitch, double speed,
                       double delay, double size, String clip, boolean floorSplat) {
    }

    /**
     * count is clamped to [0, 256] and negative fanDeg to 0. Random draws happen in a fixed order
     * per droplet, so the same seed gives the same fan.
     */
    public static List<Drop> fan(long seed, int count, double fanDeg,
                                 double speedMin, double speedMax, double spraySeconds) {
        Random r = new Random(seed);
        int n = Math.max(0, Math.min(256, count));
        double fan = Math.toRadians(Math.max(0.0, fanDeg));
        double[][] raw = new double[n][5]; // yaw, pitch, speed, delay, size
        for (int k = 0; k < n; k++) {
            // yaw is uniform in [-fan/2, fan/2): a 90 degree fan gives at most about ±0.785 rad.
            raw[k][0] = (r.nextDouble() - 0.5) * fan;
            // pitch lies between 0.05 and 0.37 rad, about 3 to 21 degrees.
            raw[k][1] = 0.05 + 0.32 * r.nextDouble(); // a spray fans up, never into the floor
            raw[k][2] = speedMin + (speedMax - speedMin) * r.nextDouble();
            raw[k][3] = Math.max(0.0, spraySeconds) * r.nextDouble();
            raw[k][4] = 0.5 + 1.0 * r.nextDouble();
        }
        Integer[] order = new Integer[n];
        for (int k = 0; k < n; k++) {
            order[k] = k;
        }
        // Ties on |yaw| fall back to index order, so floor splats are chosen the same way every
        // time.
        Arrays.sort(order, (a, b) -> {
            int c = Double.compare(Math.abs(raw[a][0]), Math.abs(raw[b][0]));
            return c != 0 ? c : Integer.compare(a, b);
        });
        boolean[] floor = new boolean[n];
        // With fewer than FLOOR_SPLATS droplets, every droplet is a floor splat.
        for (int i = 0; i < Math.min(FLOOR_SPLATS, n); i++) {
            floor[order[i]] = true;
        }
        List<Drop> out = new ArrayList<>(n);
        for (int k = 0; k < n; k++) {
            out.add(new Drop(k, raw[k][0], raw[k][1], raw[k][2], raw[k][3], raw[k][4],
                    CLIPS[k % CLIPS.length], floor[k]));
        }
        return out;
    }

    /** Horizontal unit direction from one point toward another; +Z when they coincide. */
    public static Vec3 aim(Vec3 from, Vec3 to) {
        Vec3 d = new Vec3(to.x - from.x, 0.0, to.z - from.z);
        // Points closer than 1e-6 horizontally have no usable direction, so +Z is returned.
        return d.lengthSqr() < 1.0e-12 ? new Vec3(0.0, 0.0, 1.0) : d.normalize();
    }

    public static Vec3 velocity(Drop d, Vec3 fwd) {
        double hv = Math.cos(d.pitch()) * d.speed();
        double vy = Math.sin(d.pitch()) * d.speed();
        // fwd turned 90 degrees about Y: fwd (0,0,1) gives side (-1,0,0).
        Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);
        return fwd.scale(Math.cos(d.yaw()) * hv).add(side.scale(Math.sin(d.yaw()) * hv))
                .add(0.0, vy, 0.0);
    }

    public static Vec3 at(Drop d, Vec3 origin, Vec3 fwd, double age) {
        Vec3 v = velocity(d, fwd);
        double t = Math.max(0.0, age);
        return origin.add(v.scale(t)).add(0.0, -GRAVITY * 0.5 * t * t, 0.0);
    }

    public static Vec3 direction(Drop d, Vec3 fwd, double age) {
        Vec3 v = velocity(d, fwd).add(0.0, -GRAVITY * Math.max(0.0, age), 0.0);
        // At the apex of a straight-up shot the velocity is zero, and fwd is returned in its
        // place.
        return v.lengthSqr() < 1.0e-12 ? fwd : v.normalize();
    }

    /** One clot flying along an arc from one point to another. */
    public record Arc(int index, double side, double up, double delay, double apex,
                      double size, String clip) {
    }

    public static List<Arc> spray(long seed, int count) {
        Random r = new Random(seed);
        // At most 64 clots. side and up offsets lie within ±0.3 and apex between 0.3 and 0.8.
        int n = Math.max(0, Math.min(64, count));
        List<Arc> out = new ArrayList<>(n);
        for (int k = 0; k < n; k++) {
            double side = (r.nextDouble() - 0.5) * 0.6;
            double up = (r.nextDouble() - 0.5) * 0.6;
            // Clot 10 leaves between 0.25 and 0.28 s.
            double delay = 0.025 * k + 0.03 * r.nextDouble(); // clots leave one after another
            double apex = 0.3 + 0.5 * r.nextDouble();
            double size = 0.5 + 0.7 * r.nextDouble();
            out.add(new Arc(k, side, up, delay, apex, size, CLIPS[k % CLIPS.length]));
        }
        return out;
    }

    /** Where an arc lands: the target, offset sideways and up. */
    public static Vec3 arcEnd(Arc a, Vec3 from, Vec3 to) {
        Vec3 fwd = aim(from, to);
        Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);
        return to.add(side.scale(a.side())).add(0.0, a.up(), 0.0);
    }

    /** A clot's position at {@code u} ∈ [0,1] along its arc: lerp plus the sine lift. */
    public static Vec3 arcAt(Arc a, Vec3 from, Vec3 to, double u) {
        double k = Math.clamp(u, 0.0, 1.0);
        Vec3 end = arcEnd(a, from, to);
        // sin(pi*k) is 0 at both ends, so the clot starts at from, lands on arcEnd and peaks at u
        // = 0.5, apex above the line.
        return from.add(end.subtract(from).scale(k)).add(0.0, a.apex() * Math.sin(Math.PI * k), 0.0);
    }
}

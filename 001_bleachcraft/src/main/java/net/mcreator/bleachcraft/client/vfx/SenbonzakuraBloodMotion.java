package net.mcreator.bleachcraft.client.vfx;

/**
 * Pure blood-drop math for the Senbonzakura blood-loss VFX: spawn shapes,
 * per-tick motion, landing, sizes and sprite choice. No Minecraft types.
 *
 * Drops are seeded, so a given drop always keeps the same fleck flag, size,
 * splat class, splat angle and splat lifetime.
 */
public final class SenbonzakuraBloodMotion {

    private SenbonzakuraBloodMotion() {}

    /* -- tuning ------------------------------------------------------------ */
    public static final double GRAVITY = 0.045; // per tick^2
    public static final double DRAG = 0.98;
    /** Speed thresholds: below BEAD_SPEED a drop draws as a bead, above STREAK_SPEED as a streak. */
    public static final double BEAD_SPEED = 0.060;
    public static final double STREAK_SPEED = 0.250;
    /** Drop size (world units) + per-drop spread. */
    public static final double SIZE = 0.085;
    public static final double SIZE_SPREAD = 0.20;
    /** Fleck size and the chance a drop is a fleck. */
    public static final double FLECK_SIZE = 0.060;
    public static final double FLECKS = 0.20;
    /** Landed splat size per size class. */
    public static final double[] SPLAT_SIZE = { 0.110, 0.160, 0.340 };
    /** Splat size classes. */
    public static final int SMALL = 0;
    public static final int MEDIUM = 1;
    public static final int LARGE = 2;
    /** Landed-splat lifetime range in ticks (small and medium splats). */
    public static final int SPLAT_LIFE_MIN = 40;
    public static final int SPLAT_LIFE_MAX = 70;
    /** Lifetime of large splats and ground pools, in ticks. */
    public static final int POOL_LIFE = 120;
    /** Fraction of splat life after which it shows its mid frame. */
    public static final double SOAK = 0.55;
    /** Fraction of splat life after which it shows its dry frame. */
    public static final double DRY = 0.80;
    /** Max airborne life in ticks. */
    public static final int MAX_FALL = 60;
    /** Continuous drip credit per tick: base + per stack. */
    public static final double DRIP_BASE = 0.070;
    public static final double DRIP_PER_STACK = 0.020;
    /** Surface spurt drop count: base + one per SPURT_PER stacks, capped at SPURT_MAX. */
    public static final int SPURT_BASE = 6;
    public static final int SPURT_PER = 5;
    public static final int SPURT_MAX = 12;
    /** Drops per internal hemorrhage burst. */
    public static final int HEMORRHAGE = 44;

    /** Sprite indices into the sheet. */
    public static final int BEAD = 0;
    public static final int DROP = 1;
    public static final int STREAK = 2;
    public static final int FLECK = 3;
    /**
     * Splat frames start at 4: size class c uses frames 4 + 3c to 6 + 3c, so LARGE dry is frame
     * 12, the last of the 13.
     */
    public static final int SPLATS = 4; // base index; +0/1/2 = wet/mid/dry per size class

    public static final int SPRITES = 13; // frames in the sheet

    /* -- the drop ----------------------------------------------------------- */

    /**
     * One drop's state. Identity (seeded fleck/size/splat class/angle/lifetime)
     * is fixed at spawn; position and velocity change each tick.
     */
    public static final class Drop {
        final int n, born;
        final boolean fleck;
        final double size;   // airborne size
        final int splat;     // landing size class
        double x, y, z, vx, vy, vz;
        /** Landed: lies flat at its splat angle. */
        boolean landed;
        /** Rotation of the landed splat around the vertical axis. */
        double splatAngle;
        int landedAt, splatLife;

        Drop(int seed, int n, int born, double[] pos, double[] vel, int splat) {
            this.n = n; this.born = born;
            // Random channels 61 to 64 are kept apart from the 50 to 55 used by the spawn shapes,
            // so a drop's identity does not follow its spawn position.
            this.fleck = SenbonzakuraPetalMotion.rand(seed, n, 61) < FLECKS;
            this.size = fleck ? FLECK_SIZE
                    : SIZE * (1.0 + SIZE_SPREAD * (2.0 * r(seed, n, 62) - 1.0));
            // BEAD equals SMALL (0), so flecks land in the small splat class.
            this.splat = fleck ? BEAD : splat; // flecks always land as small splats
            x = pos[0]; y = pos[1]; z = pos[2];
            vx = vel[0]; vy = vel[1]; vz = vel[2];
            splatAngle = r(seed, n, 63) * Math.PI * 2.0;
            // Large splats last POOL_LIFE; the rest get a seeded lifetime.
            splatLife = this.splat == LARGE ? POOL_LIFE
                    : (int) Math.round(SPLAT_LIFE_MIN + (SPLAT_LIFE_MAX - SPLAT_LIFE_MIN) * r(seed, n, 64));
        }

        public double x() { return x; }
        public double y() { return y; }
        public double z() { return z; }
        public boolean landed() { return landed; }
        public double splatAngle() { return splatAngle; }
        public int born() { return born; }
    }

    private static double r(int seed, int n, int i) {
        return SenbonzakuraPetalMotion.rand(seed, n, i);
    }

    /**
     * Continuous drip: starts near the body's edge at a random height with a
     * small outward push and a slight upward kick.
     */
    public static Drop drip(int seed, int n, int born, double width, double height) {
        double a = r(seed, n, 50) * Math.PI * 2.0;
        double out = width * 0.5 * (0.8 + 0.2 * r(seed, n, 51));
        double y = height * (0.30 + 0.55 * r(seed, n, 52));
        double push = 0.005 + 0.020 * r(seed, n, 53);
        double[] pos = { Math.cos(a) * out, y, Math.sin(a) * out };
        double[] vel = { Math.cos(a) * push, 0.01 * r(seed, n, 54), Math.sin(a) * push };
        return new Drop(seed, n, born, pos, vel, BEAD);
    }

    /* -- surface spurt ------------------------------------------------------ */

    public static int spurtCount(int stacks) {
        // Negative stacks count as zero; 10 stacks gives 6 + 2 = 8 drops, and 30 or more stacks
        // hit the cap of 12.
        return Math.min(SPURT_MAX, SPURT_BASE + Math.max(0, stacks) / SPURT_PER);
    }

    /**
     * A surface spurt flung along (dirX, dirZ), normalized internally, with a
     * random sideways spread; a zero horizontal vector only flings upward.
     */
    public static Drop spurt(int seed, int n, int born, double width, double height,
                             double dirX, double dirZ) {
        double len = Math.sqrt(dirX * dirX + dirZ * dirZ);
        // The 1e-6 guard avoids dividing by zero; a zero direction leaves only the upward speed
        // and a zero sideways push.
        double dx = len > 1.0e-6 ? dirX / len : 0.0;
        double dz = len > 1.0e-6 ? dirZ / len : 0.0;
        double sx = -dz; // horizontal perpendicular to the spurt direction
        double sz = dx;
        double fling = 0.10 + 0.16 * r(seed, n, 50);
        double up = 0.05 + 0.12 * r(seed, n, 51);
        double side = (r(seed, n, 52) - 0.5) * 0.16;
        // Starts on the spurt side of the body, not at its centre.
        double[] pos = { dx * width * 0.20, height * (0.56 + 0.12 * r(seed, n, 53)), dz * width * 0.20 };
        double[] vel = { dx * fling + sx * side, up, dz * fling + sz * side };
        return new Drop(seed, n, born, pos, vel, r(seed, n, 54) < 0.25 ? MEDIUM : BEAD);
    }

    /* -- internal hemorrhage ------------------------------------------------ */

    /**
     * An interior burst: drops start inside the body and fling out in all
     * horizontal directions with an upward kick.
     */
    public static Drop hemorrhage(int seed, int n, int born, double width, double height) {
        double a = r(seed, n, 50) * Math.PI * 2.0;
        double out = width * 0.40 * r(seed, n, 51);
        double fling = 0.08 + 0.20 * r(seed, n, 52);
        double up = 0.06 + 0.22 * r(seed, n, 53);
        double[] pos = { Math.cos(a) * out, height * (0.25 + 0.60 * r(seed, n, 54)), Math.sin(a) * out };
        double[] vel = { Math.cos(a) * fling, up, Math.sin(a) * fling };
        return new Drop(seed, n, born, pos, vel, r(seed, n, 55) < 0.30 ? MEDIUM : BEAD);
    }

    /**
     * A ground pool: a large splat that spawns already landed at
     * {@code ground}, lasting {@link #POOL_LIFE} ticks.
     */
    public static Drop pool(int seed, int born, double ground) {
        Drop d = new Drop(seed, HEMORRHAGE, born, new double[] { 0, ground, 0 }, new double[3], LARGE);
        d.landed = true;
        d.landedAt = born;
        return d;
    }

    /* -- motion ------------------------------------------------------------ */

    /**
     * Advance one drop one tick toward {@code ground}. On crossing it lands on
     * the ground and becomes a splat. Returns false when the drop should
     * despawn (a splat past its lifetime, or an airborne drop past MAX_FALL).
     */
    public static boolean step(Drop d, int t, double ground) {
        // A landed drop only waits out its splat lifetime, measured from landedAt.
        if (d.landed) return t - d.landedAt < d.splatLife;
        // The airborne limit is counted from born, so a drop spawned at tick 0 is removed after
        // tick 60 if it never lands.
        if (t - d.born > MAX_FALL) return false; // airborne time limit
        d.vy -= GRAVITY;
        d.vx *= DRAG;
        d.vy *= DRAG;
        d.vz *= DRAG;
        double ny = d.y + d.vy;
        // Only a falling drop can land, so a drop thrown upward from below the ground value keeps
        // flying.
        if (ny <= ground && d.vy < 0) {
            // Lands: move xz only by the fraction of the step taken before
            // reaching the ground, then hold on the floor.
            double f = (d.y - ground) / Math.max(1e-9, d.y - ny);
            d.x += d.vx * f;
            d.z += d.vz * f;
            d.y = ground;
            d.landed = true;
            d.landedAt = t;
            return true;
        }
        d.x += d.vx;
        d.y = ny;
        d.z += d.vz;
        return true;
    }

    /* -- sizes + sprite sequence ------------------------------------------- */

    /**
     * Sprite frame at tick t: landed drops step through their size class's
     * wet/mid/dry frames; flecks use FLECK; other airborne drops pick by speed.
     */
    public static int sprite(Drop d, int t) {
        if (d.landed) {
            // Splat age as a fraction of its life: below 0.55 wet, below 0.80 mid, then dry.
            double f = (t - d.landedAt) / (double) d.splatLife;
            int step = f < SOAK ? 0 : (f < DRY ? 1 : 2);
            return SPLATS + d.splat * 3 + step;
        }
        if (d.fleck) return FLECK;
        double speed = Math.sqrt(d.vx * d.vx + d.vy * d.vy + d.vz * d.vz);
        // Below 0.06 per tick a bead, above 0.25 a streak, otherwise a plain drop.
        return speed > STREAK_SPEED ? STREAK : (speed < BEAD_SPEED ? BEAD : DROP);
    }

    /** World size: the splat class size once landed, otherwise the drop's own size. */
    public static double size(Drop d) {
        return d.landed ? SPLAT_SIZE[d.splat] : d.size;
    }

    /**
     * Continuous drip rate — drops per tick (fractional credit). Zero without
     * stacks, otherwise a base plus a per-stack increase.
     */
    public static double dripRate(int stacks) {
        if (stacks <= 0) return 0.0;
        return DRIP_BASE + DRIP_PER_STACK * stacks;
    }

}

package net.mcreator.bleachcraft.client.vfx;

import java.util.Random;

import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Hakuteiken petal swarm: 260 petals that gather around the held blade - the 180-petal blade row
 * flowing from hilt to tip, the remaining 80 shards orbiting behind the guard around the hand.
 */
final class SenbonzakuraHakuteikenSwarm extends SingleQuadParticle {
    static final int COUNT = 260;
    /** Petals below this index belong to the blade row; the rest are hand shards. */
    static final int BLADE_COUNT = 180;

    private static final int LIGHT = 15728880;
    /** Ticks over which the swarm grows in. */
    private static final double GATHER = 8.0;
    private static final double SIZE_MIN = 0.032;
    private static final double SIZE_MAX = 0.058;
    /** Blade shell: perpendicular spread around the blade line, in blocks. */
    private static final double BLADE_R_MIN = 0.05;
    private static final double BLADE_R_MAX = 0.13;
    /** The shell narrows toward the tip. */
    private static final double TAPER = 0.4;
    /** Along-blade drift speed, blade-lengths per second. */
    private static final double FLOW_MIN = 0.12;
    private static final double FLOW_MAX = 0.32;
    /** Shards sit this far behind the guard along the blade axis. */
    private static final double HAND_FROM = 0.02;
    private static final double HAND_TO = 0.4;
    private static final double HAND_R_MIN = 0.09;
    private static final double HAND_R_MAX = 0.21;
    /** Orbit speed, rad/s. */
    private static final double SPIN_MIN = 3.0;
    private static final double SPIN_MAX = 8.0;
    private static final int ORBIT_BACK = 5;

    // Guard / tip offsets from the wearer's feet, used when no live blade line is available.
    private static final double[] FALLBACK_GUARD = {0.36, 0.78, -0.30};
    private static final double[] FALLBACK_TIP = {0.42, 0.90, -1.30};

    /** Blade row: base position in [0,1] along the blade, advanced by {@link #FLOW}; shards: distance behind the guard. */
    private static final double[] ALONG = new double[COUNT];
    /** Orbit radius around the blade line, in blocks. */
    private static final double[] RADIUS = new double[COUNT];
    /** Orbit phase; also offsets the wobble. */
    private static final double[] PHASE = new double[COUNT];
    /** Orbit speed in rad/s; one in five petals runs backwards. */
    private static final double[] SPIN = new double[COUNT];
    /** Along-axis speed, blade-lengths per second (blade row only). */
    private static final double[] FLOW = new double[COUNT];
    /** Base quad size. */
    private static final double[] SIZE = new double[COUNT];
    /** Wobble speed, rad/s. */
    private static final double[] WOBBLE = new double[COUNT];
    /** Flap rate (full cycles/s) and phase, driving the petal tumble. */
    private static final double[] TUMBLE = new double[COUNT];
    private static final double[] TUMBLE_PHASE = new double[COUNT];
    /** Sprite tone row: half tone 0, 40% tone 1, 10% tone 2. */
    private static final int[] TONE = new int[COUNT];

    // Reused scratch buffers (client thread only).
    private static final double[] LINE = new double[6];
    private static final Quaternionf ROTATION = new Quaternionf();

    static {
        // The fixed seed gives every swarm and every client the same petal layout, so the
        // per-petal tables can be static and shared.
        Random rng = new Random(0x5C0E1L);
        for (int i = 0; i < COUNT; i++) {
            boolean onBlade = i < BLADE_COUNT;
            ALONG[i] = onBlade ? rng.nextDouble() : HAND_FROM + (HAND_TO - HAND_FROM) * rng.nextDouble();
            // Blade radii are spread evenly; shards spread area-uniformly over their disc.
            double radiusFraction = rng.nextDouble();
            if (onBlade) {
                RADIUS[i] = BLADE_R_MIN + (BLADE_R_MAX - BLADE_R_MIN) * radiusFraction;
            } else {
                // The square root keeps the shard density even per unit of disc area; a linear
                // spread would crowd shards near the inner radius.
                RADIUS[i] = HAND_R_MIN + (HAND_R_MAX - HAND_R_MIN) * Math.sqrt(radiusFraction);
            }
            PHASE[i] = rng.nextDouble() * Math.PI * 2.0;
            // nextInt(5) == 0 reverses about one petal in five; later code takes signum(SPIN) to
            // orient each petal along its own direction.
            SPIN[i] = (rng.nextDouble() * (SPIN_MAX - SPIN_MIN) + SPIN_MIN)
                    * (rng.nextInt(5) == 0 ? -1.0 : 1.0);
            FLOW[i] = onBlade ? FLOW_MIN + (FLOW_MAX - FLOW_MIN) * rng.nextDouble() : 0.0;
            SIZE[i] = SIZE_MIN + (SIZE_MAX - SIZE_MIN) * rng.nextDouble();
            WOBBLE[i] = 1.5 + 2.5 * rng.nextDouble();
            TUMBLE[i] = 0.6 + 1.4 * rng.nextDouble();
            TUMBLE_PHASE[i] = rng.nextDouble();
            int t = rng.nextInt(10);
            // Tone 0 covers draws 0 to 4, tone 1 covers 5 to 8 and tone 2 covers 9, so the split
            // is 50/40/10.
            TONE[i] = t < 5 ? 0 : (t < 9 ? 1 : 2);
        }
    }

    private final SpriteSet sprites;
    private final int wearerId;
    private final double bodyScale;
    private final long startTick;

    SenbonzakuraHakuteikenSwarm(ClientLevel level, SpriteSet sprites, int wearerId, long startTick,
            double x, double y, double z) {
        this(level, sprites, wearerId, startTick, x, y, z, 1.0);
    }

    /** A swarm for a wearer {@code bodyScale} times the player's size: offsets, shell and petals scale with it. */
    SenbonzakuraHakuteikenSwarm(ClientLevel level, SpriteSet sprites, int wearerId, long startTick,
            double x, double y, double z, double bodyScale) {
        super(level, x, y, z, sprites.first());
        this.bodyScale = bodyScale;
        this.sprites = sprites;
        this.wearerId = wearerId;
        this.startTick = startTick;
        this.hasPhysics = false;
        this.gravity = 0.0F;
        // Removed from tick() when the hold ends, never by age.
        this.lifetime = Integer.MAX_VALUE;
    }

    @Override
    protected Layer getLayer() {
        return SenbonzakuraMaterials.live(Layer.OPAQUE);
    }

    @Override
    protected int getLightCoords(float partialTick) {
        return LIGHT;
    }

    @Override
    public void tick() {
        Entity wearer = this.level.getEntity(this.wearerId);
        // The particle dies on the first tick the wearer is gone, dead or no longer holding the
        // sword, and it skips the position update on that tick.
        if (!(wearer instanceof LivingEntity living) || !living.isAlive()
                || !SenbonzakuraHakuteikenClient.holdsWhiteSword(this.wearerId, this.level.getGameTime())) {
            this.remove();
            return;
        }
        // Saving the old position before moving lets rendering interpolate between the last tick
        // and this one.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        if (SenbonzakuraBladeBreak.lineInWorld(this.wearerId, LINE)) {
            // The particle sits at the blade's midpoint, which keeps its own position near the
            // drawn petals.
            this.setPos((LINE[0] + LINE[3]) * 0.5, (LINE[1] + LINE[4]) * 0.5, (LINE[2] + LINE[5]) * 0.5);
        } else {
            this.setPos(living.getX(), living.getY() + 0.8 * this.bodyScale, living.getZ());
        }
    }

    @Override
    public void extract(QuadParticleRenderState out, Camera camera, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (!(this.level.getEntity(this.wearerId) instanceof LivingEntity worn) || worn.isInvisible()) {
            return;
        }
        // In first person the petals would wrap the camera, so the owner sees them only from a
        // third-person view.
        if (worn == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        // Grow in over GATHER ticks, eased with a smoothstep.
        double t = (this.level.getGameTime() + partialTick) - this.startTick;
        double gather = Mth.clamp(t / GATHER, 0.0, 1.0);
        // Before startTick this is zero; rendering nothing avoids drawing every quad at zero size.
        if (gather <= 0.0) {
            return;
        }
        // Smoothstep 3g² − 2g³ eases both ends, so g = 0.5 stays 0.5 and g = 0.25 becomes 0.156.
        gather = gather * gather * (3.0 - 2.0 * gather);
        double seconds = t / 20.0;

        // Hilt to tip: the live blade line where available, fixed offsets from the body otherwise.
        double hx, hy, hz, tpx, tpy, tpz;
        if (SenbonzakuraBladeBreak.lineInWorld(this.wearerId, LINE)) {
            hx = LINE[0];
            hy = LINE[1];
            hz = LINE[2];
            tpx = LINE[3];
            tpy = LINE[4];
            tpz = LINE[5];
        } else {
            double wx = Mth.lerp(partialTick, worn.xo, worn.getX());
            double wy = Mth.lerp(partialTick, worn.yo, worn.getY());
            double wz = Mth.lerp(partialTick, worn.zo, worn.getZ());
            // This rotates the fallback offsets by the interpolated body yaw, so the fallback
            // blade turns with the body.
            double yaw = Math.toRadians(Mth.rotLerp(partialTick, worn.yBodyRotO, worn.yBodyRot));
            double cy = Math.cos(yaw), sy = Math.sin(yaw);
            double k = this.bodyScale;
            hx = wx + (-cy * FALLBACK_GUARD[0] + sy * FALLBACK_GUARD[2]) * k;
            hy = wy + FALLBACK_GUARD[1] * k;
            hz = wz + (-sy * FALLBACK_GUARD[0] - cy * FALLBACK_GUARD[2]) * k;
            tpx = wx + (-cy * FALLBACK_TIP[0] + sy * FALLBACK_TIP[2]) * k;
            tpy = wy + FALLBACK_TIP[1] * k;
            tpz = wz + (-sy * FALLBACK_TIP[0] - cy * FALLBACK_TIP[2]) * k;
        }
        double ax = tpx - hx, ay = tpy - hy, az = tpz - hz;
        double length = Math.sqrt(ax * ax + ay * ay + az * az);
        // A degenerate blade line has no usable direction, and normalising it would divide by
        // almost zero.
        if (length < 1.0e-4) {
            return;
        }
        ax /= length;
        ay /= length;
        az /= length;
        // Perpendicular basis u (spiral plane) and w = a x u.
        double ux, uy, uz;
        // Crossing with world up fails when the axis is nearly vertical, so near |ay| ≥ 0.95 the
        // code crosses with the x axis.
        if (Math.abs(ay) < 0.95) {
            ux = -az;
            uy = 0.0;
            uz = ax;
        } else {
            ux = 0.0;
            uy = az;
            uz = -ay;
        }
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul;
        uy /= ul;
        uz /= ul;
        // The axis and u are unit length and perpendicular, so w = a × u needs no normalising.
        double wxa = ay * uz - az * uy;
        double wya = az * ux - ax * uz;
        double wza = ax * uy - ay * ux;

        Vec3 camPos = camera.position();
        double cx = camPos.x, cy = camPos.y, cz = camPos.z;
        Quaternionf camRot = camera.rotation();

        for (int i = 0; i < COUNT; i++) {
            double s, scale, r;
            boolean onBlade;
            if (i < BLADE_COUNT) {
                // Blade row flows along the axis, wrapping hilt to tip, fading at both ends,
                // and the shell narrows toward the tip.
                double f = ALONG[i] + FLOW[i] * seconds;
                // Taking the fractional part wraps a petal that leaves the tip back to the hilt,
                // e.g. 1.23 becomes 0.23.
                f -= Math.floor(f);
                // This fades the petal within 8% of either end: f = 0.04 gives scale 0.5, and the
                // range 0.08 to 0.92 stays full size.
                double tipSoft = Math.min(1.0, Math.min(f, 1.0 - f) / 0.08);
                // The 1.04 factor carries petals slightly past the tip.
                s = f * length * 1.04;
                r = RADIUS[i] * (1.0 - TAPER * f);
                scale = tipSoft;
                onBlade = true;
            } else {
                // Shards sit behind the guard, swaying slightly along the axis.
                s = -ALONG[i] + 0.03 * Math.sin(seconds * WOBBLE[i] + PHASE[i]);
                r = RADIUS[i];
                scale = 1.0;
                onBlade = false;
            }
            double size = SIZE[i] * scale * gather * this.bodyScale;
            // Petals that have shrunk below this size are skipped because they would be barely
            // visible.
            if (size < 0.004) {
                continue;
            }
            // Radial wobble breathes the shell so rays shimmer instead of tracing rings.
            double rr = r * this.bodyScale * (1.0 + 0.22 * Math.sin(seconds * WOBBLE[i] * 1.7 + PHASE[i] * 3.0));
            double a = PHASE[i] + SPIN[i] * seconds;
            double cs = Math.cos(a), sn = Math.sin(a);
            // Each petal orbits its point on the blade line.
            double ox = hx + ax * s + (ux * cs + wxa * sn) * rr;
            double oy = hy + ay * s + (uy * cs + wya * sn) * rr;
            double oz = hz + az * s + (uz * cs + wza * sn) * rr;

            double ddx = ox - cx, ddy = oy - cy, ddz = oz - cz;
            // Petals closer than one block to the camera are skipped so that large quads do not
            // fill the view.
            if (ddx * ddx + ddy * ddy + ddz * ddz < 1.0) {
                continue;
            }
            // Point each petal along its orbit tangent, tilted toward the tip while it flows.
            // The sign of SPIN keeps every petal's own direction.
            double rot = Math.signum(SPIN[i]);
            // The tip tilt (0.35 times the axis) applies only to the flowing blade row; shards
            // point purely along their orbit.
            double tbx = (-ux * sn + wxa * cs) * rot + ax * 0.35 * (onBlade ? 1.0 : 0.0);
            double tby = (-uy * sn + wya * cs) * rot + ay * 0.35 * (onBlade ? 1.0 : 0.0);
            double tbz = (-uz * sn + wza * cs) * rot + az * 0.35 * (onBlade ? 1.0 : 0.0);
            ROTATION.set(camRot).rotateZ(SenbonzakuraPetalParticle.roll(camRot, tbx, tby, tbz));
            double tumble = TUMBLE_PHASE[i] + seconds * TUMBLE[i];
            tumble -= Math.floor(tumble);
            int frame;
            boolean flip;
            // One flap cycle plays frames 0-1-2-1-0, and the mirrored half flips u so the petal
            // seems to turn over.
            if (tumble < 0.30) {
                frame = 0;
                flip = false;
            } else if (tumble < 0.42) {
                frame = 1;
                flip = false;
            } else if (tumble < 0.58) {
                frame = 2;
                flip = false;
            } else if (tumble < 0.70) {
                frame = 1;
                flip = true;
            } else {
                frame = 0;
                flip = true;
            }
            // Each tone row spans six sprite indices; only frames 0 to 2 are used here.
            TextureAtlasSprite sprite = this.sprites.get(TONE[i] * 6 + frame, 17);
            float u0 = flip ? sprite.getU1() : sprite.getU0();
            float u1 = flip ? sprite.getU0() : sprite.getU1();
            // Draw through the bridge when it takes the sprite; the vanilla quad otherwise.
            if (!ExplodeParticleBridge.drawSprite(sprite.atlasLocation(), (float) ox, (float) oy,
                    (float) oz, ROTATION, (float) size, u0, u1, sprite.getV0(), sprite.getV1(),
                    0xFFFFFF, 0f, 2)) {
                out.add(this.getLayer(), (float) ox, (float) oy, (float) oz,
                        ROTATION.x, ROTATION.y, ROTATION.z, ROTATION.w,
                        (float) size, u0, u1, sprite.getV0(), sprite.getV1(), 0xFFFFFFFF, LIGHT);
            }
        }
    }
}

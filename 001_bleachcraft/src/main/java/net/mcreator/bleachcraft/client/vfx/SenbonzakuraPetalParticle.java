/*
 * Draws one petal quad whose position is not simulated by the particle itself but recomputed each
 * tick from a SenbonzakuraPetalMotion.Petal held in local coordinates. Frame maps those
 * coordinates into the world. It is either fixed at cast time or follows an anchor with a live
 * yaw, and it may be scaled. Each tick derives the petal's age from game time, advances the
 * motion, maps the result back to world space and refreshes size, sprite and mirroring from the
 * petal's look. Rendering interpolates position and heading, rolls the camera-facing quad along
 * the heading, and offers the sprite to ExplodeParticleBridge before the vanilla quad path. A
 * static counter, reset per level, caps how many of these particles are live.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.function.Supplier;

import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SenbonzakuraPetalParticle extends SingleQuadParticle {
    /**
     * Packed light with block and sky light both at 15, so petals render fully bright whatever
     * their surroundings.
     */
    private static final int LIGHT = 0xF000F0;

    private final SpriteSet sprites;
    private final Frame frame;
    private final SenbonzakuraPetalMotion.Petal petal;
    /**
     * World-space heading of the petal; oHeading keeps the previous tick's value so extract can
     * interpolate between the two.
     */
    private Vec3 heading;
    private Vec3 oHeading;
    private boolean mirror;
    private float baseSize;

    /**
     * Local x and z run along two horizontal axes and local y stays vertical, with every position
     * multiplied by scale around the frame's centre.
     */
    public record Frame(Vec3 origin, Vec3 ex, Vec3 ez, long startTick, int seed, Supplier<Vec3> anchor,
            boolean follow, Supplier<Float> yaw, double scale) {
        public Frame(Vec3 origin, Vec3 ex, Vec3 ez, long startTick, int seed, Supplier<Vec3> anchor,
                boolean follow, Supplier<Float> yaw) {
            this(origin, ex, ez, startTick, seed, anchor, follow, yaw, 1.0);
        }

        /** The same frame with its local units {@code k} times as large, for a caster's move scale. */
        public Frame scaled(double k) {
            return new Frame(origin, ex, ez, startTick, seed, anchor, follow, yaw, scale * k);
        }

        public Frame(Vec3 origin, Vec3 ex, Vec3 ez, long startTick, int seed, Supplier<Vec3> anchor) {
            this(origin, ex, ez, startTick, seed, anchor, false, null);
        }

        public Frame(Vec3 origin, Vec3 ex, Vec3 ez, long startTick, int seed, Supplier<Vec3> anchor, boolean follow) {
            this(origin, ex, ez, startTick, seed, anchor, follow, null);
        }

        /**
         * Axes come from caster at the given yaw, but the frame follows the feet supplier and,
         * while live returns a value, turns with it.
         */
        public static Frame wearer(Vec3 origin, float yaw, long startTick, int seed, Supplier<Vec3> feet,
                Supplier<Float> live) {
            Frame at = caster(origin, yaw, startTick, seed, () -> null);
            return new Frame(origin, at.ex, at.ez, startTick, seed, feet, true, live);
        }

        private Vec3 here() {
            if (!follow) return origin;
            Vec3 at = anchor.get();
            return at != null ? at : origin;
        }

        private Vec3 axisX() {
            if (yaw == null) return ex;
            Float y = yaw.get();
            if (y == null) return ex;
            double r = Math.toRadians(y);
            return new Vec3(-Math.cos(r), 0, -Math.sin(r));
        }

        private Vec3 axisZ() {
            if (yaw == null) return ez;
            Float y = yaw.get();
            if (y == null) return ez;
            double r = Math.toRadians(y);
            return new Vec3(Math.sin(r), 0, -Math.cos(r));
        }

        public static Frame following(Vec3 origin, int seed, Supplier<Vec3> anchor) {
            return new Frame(origin, new Vec3(1, 0, 0), new Vec3(0, 0, 1), 0L, seed, anchor, true);
        }

        /**
         * Yaw 0 gives ex (-1,0,0) and ez (0,0,-1); yaw 90 gives ex (0,0,-1) and ez (1,0,0), the
         * same axes toWorld rebuilds from a live yaw.
         */
        public static Frame caster(Vec3 feet, float yawDegrees, long startTick, int seed, Supplier<Vec3> anchor) {
            double yaw = Math.toRadians(yawDegrees);
            double s = Math.sin(yaw), c = Math.cos(yaw);
            return new Frame(feet, new Vec3(-c, 0, -s), new Vec3(s, 0, -c), startTick, seed, anchor);
        }

        public static Frame world(int seed) {
            return new Frame(Vec3.ZERO, new Vec3(1, 0, 0), new Vec3(0, 0, 1), 0L, seed, () -> null);
        }

        /**
         * A live yaw overrides ex and ez. Example with yaw-0 axes, scale 2 and origin (10,64,10):
         * local (1,0,0) becomes (2,0,0) and lands at (8,64,10).
         */
        Vec3 toWorld(double x, double y, double z) {
            Vec3 o = here();
            x *= scale;
            y *= scale;
            z *= scale;
            Float y0 = yaw == null ? null : yaw.get();
            if (y0 != null) {
                double r = Math.toRadians(y0), c = Math.cos(r), s = Math.sin(r);
                return new Vec3(o.x - c * x + s * z, o.y + y, o.z - s * x - c * z);
            }
            return new Vec3(o.x + ex.x * x + ez.x * z, o.y + y, o.z + ex.z * x + ez.z * z);
        }

        Vec3 directionToWorld(double x, double y, double z) {
            Float y0 = yaw == null ? null : yaw.get();
            if (y0 != null) {
                double r = Math.toRadians(y0), c = Math.cos(r), s = Math.sin(r);
                return new Vec3(-c * x + s * z, y, -s * x - c * z);
            }
            return new Vec3(ex.x * x + ez.x * z, y, ex.z * x + ez.z * z);
        }

        /**
         * Inverse of toWorld: projects the horizontal offset from the centre onto the current axes
         * and divides by scale, which holds when the axes are perpendicular unit vectors, as
         * caster, following and world produce.
         */
        double[] toLocal(Vec3 world) {
            Vec3 o = here();
            Vec3 ax = axisX(), az = axisZ();
            double dx = world.x - o.x, dz = world.z - o.z;
            return new double[] { (dx * ax.x + dz * ax.z) / scale, (world.y - o.y) / scale,
                    (dx * az.x + dz * az.z) / scale };
        }

        int tick(long gameTime) {
            return (int) (gameTime - startTick);
        }
    }

    private Layer layer = Layer.OPAQUE;

    private final float glow;

    /**
     * Petals that have ticked at least once and not yet been removed; liveLevel is the level this
     * count belongs to.
     */
    static int live;

    static final int BUDGET = 9000;

    private static Object liveLevel;

    private boolean counted;

    SenbonzakuraPetalParticle(ClientLevel level, SpriteSet sprites, Frame frame, SenbonzakuraPetalMotion.Petal petal,
            Layer layer) {
        this(level, sprites, frame, petal);
        this.layer = layer;
    }

    SenbonzakuraPetalParticle(ClientLevel level, SpriteSet sprites, Frame frame, SenbonzakuraPetalMotion.Petal petal) {
        // Built at the world origin, then moved to the petal's mapped position, with xo/yo/zo set
        // from the petal's previous position so the first frame interpolates instead of jumping.
        super(level, 0, 0, 0, sprites.first());
        this.sprites = sprites;
        this.frame = frame;
        this.petal = petal;
        Vec3 at = frame.toWorld(petal.x, petal.y, petal.z);
        Vec3 was = frame.toWorld(petal.ox, petal.oy, petal.oz);
        setPos(at.x, at.y, at.z);
        this.xo = was.x;
        this.yo = was.y;
        this.zo = was.z;
        this.hasPhysics = false;
        this.gravity = 0;
        this.lifetime = petal.life;
        this.age = 0;
        this.heading = frame.directionToWorld(petal.hx, petal.hy, petal.hz);
        this.oHeading = heading;
        this.baseSize = (float) (petal.size * frame.scale());
        this.glow = petal.shukei || petal.cut != null ? 0.0F : 0.35F;
        refresh();
    }

    // Enforces the live-particle budget and thins out spawns far from the viewer.
    static boolean admit(int n, double distanceSqr) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != liveLevel) {
            liveLevel = level;
            live = 0;
        }
        if (live >= BUDGET) return false;
        // Beyond 2304 (48 blocks) only every fourth n passes, beyond 576 (24 blocks) every second;
        // at distanceSqr 1000, n 5 is rejected and n 6 admitted.
        if (distanceSqr > 2304) return (n & 3) == 0;
        if (distanceSqr > 576) return (n & 1) == 0;
        return true;
    }

    @Override
    public void remove() {
        if (counted) {
            counted = false;
            // Cleared before decrementing so a second remove cannot count twice; clamped because
            // admit may have reset live to zero on a level change.
            live = Math.max(0, live - 1);
        }
        super.remove();
    }

    @Override
    protected Layer getLayer() {
        return SenbonzakuraMaterials.live(layer);
    }

    @Override
    protected int getLightCoords(float partialTick) {
        return LIGHT;
    }

    @Override
    public void tick() {
        // Counted on the first tick rather than in the constructor, so a petal holds budget only
        // once the engine ticks it.
        if (!counted) {
            counted = true;
            live++;
        }
        xo = x;
        yo = y;
        zo = z;
        oHeading = heading;
        // Age follows the game clock, not a per-particle counter: startTick 100, game time 112 and
        // born 5 give t 12 and age 7, so late or skipped ticks stay on the motion timeline.
        int t = frame.tick(level.getGameTime());
        age = t - petal.born;
        lifetime = petal.life;
        if (age >= lifetime) {
            remove();
            return;
        }
        // At age 0 or below the petal stays where it spawned. A non-following frame hands the
        // anchor's current position to the step in local coordinates; a following frame already
        // moves with its anchor.
        if (age > 0) {
            Vec3 anchor = frame.follow() ? null : frame.anchor().get();
            SenbonzakuraPetalMotion.step(frame.seed(), petal, t, anchor == null ? null : frame.toLocal(anchor));
        }
        // The position is read back from the petal after the step and mapped through the frame,
        // which may have moved or turned since the last tick.
        Vec3 at = frame.toWorld(petal.x, petal.y, petal.z);
        setPos(at.x, at.y, at.z);
        heading = frame.directionToWorld(petal.hx, petal.hy, petal.hz);
        refresh();
    }

    private void refresh() {
        // Age is clamped to 0 for petals not yet born. A look scale of zero or less removes the
        // particle; otherwise it multiplies baseSize, and look.frame picks the sprite out of 17
        // steps.
        SenbonzakuraPetalMotion.Look look = SenbonzakuraPetalMotion.look(frame.seed(), petal, Math.max(0, age));
        if (look.scale() <= 0) {
            remove();
            return;
        }
        this.quadSize = (float) (baseSize * look.scale());
        this.mirror = look.mirror();
        this.setSprite(sprites.get(look.frame(), 17));
    }

    @Override
    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        Vec3 eye = camera.position();
        double dx = Mth.lerp(partialTick, xo, x) - eye.x;
        double dy = Mth.lerp(partialTick, yo, y) - eye.y;
        double dz = Mth.lerp(partialTick, zo, z) - eye.z;
        if (dx * dx + dy * dy + dz * dz < 1) return;

        // The camera rotation is copied into a scratch quaternion, then rolled about the view axis
        // so the quad's up direction follows the interpolated heading.
        Quaternionf rotation = ROTATION.set(camera.rotation());
        double hx = Mth.lerp(partialTick, oHeading.x, heading.x);
        double hy = Mth.lerp(partialTick, oHeading.y, heading.y);
        double hz = Mth.lerp(partialTick, oHeading.z, heading.z);
        rotation.rotateZ(roll(rotation, hx, hy, hz));

        if (ExplodeParticleBridge.drawSprite(sprite.atlasLocation(),
                (float) dx, (float) dy, (float) dz, rotation, getQuadSize(partialTick),
                getU0(), getU1(), getV0(), getV1(), 0xFFFFFF, glow, 2)) {
            return;
        }
        extractRotatedQuad(state, camera, rotation, partialTick);
    }

    /**
     * Reused scratch objects that avoid allocating per draw; roll writes only INVERSE and LOCAL,
     * so the ROTATION passed into it survives.
     */
    private static final Quaternionf ROTATION = new Quaternionf();
    private static final Quaternionf INVERSE = new Quaternionf();
    private static final Vector3f LOCAL = new Vector3f();

    // Screen-space roll that lines the quad up with the heading as seen from the camera.
    static float roll(Quaternionf cameraRotation, double hx, double hy, double hz) {
        // The heading is turned into camera space. One almost along the view axis has no screen
        // direction and gets no roll. Otherwise the angle points the quad's +Y along the
        // projection: local (1,0) gives atan2(-1,0), which is -pi/2.
        Vector3f local = INVERSE.set(cameraRotation).conjugate()
                .transform(LOCAL.set((float) hx, (float) hy, (float) hz));
        if (local.x * local.x + local.y * local.y < 1e-12F) return 0;
        return (float) Math.atan2(-local.x, local.y);
    }

    static float roll(Quaternionf cameraRotation, Vec3 heading) {
        return roll(cameraRotation, heading.x, heading.y, heading.z);
    }

    @Override
    protected float getU0() {
        // Mirroring swaps the horizontal texture coordinates, flipping the sprite left to right.
        return mirror ? this.sprite.getU1() : this.sprite.getU0();
    }

    @Override
    protected float getU1() {
        return mirror ? this.sprite.getU0() : this.sprite.getU1();
    }
}

package net.mcreator.bleachcraft.client.vfx;

import java.util.function.IntFunction;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * One scheduled release particle, positioned each tick from {@link SenbonzakuraReleaseMotion.Pose}.
 * It is drawn as two flat quads, one facing up and one facing down, so it is visible from
 * above and below regardless of where the camera stands.
 */
final class SenbonzakuraReleaseParticle extends SingleQuadParticle {
    /**
     * Packed light with full block and sky light, so the quads ignore world lighting.
     */
    private static final int LIGHT = 0xF000F0;
    /**
     * A quarter turn about X lays the quad flat; the opposite turn gives the face seen from the
     * other side.
     */
    private static final Quaternionf FLAT_UP = new Quaternionf().rotateX(-1.5707964F);
    private static final Quaternionf FLAT_DOWN = new Quaternionf().rotateX(1.5707964F);
    private final SpriteSet sprites;
    private final SenbonzakuraPetalParticle.Frame frame;
    private final IntFunction<SenbonzakuraReleaseMotion.Pose> pose;
    private final int frames;
    /**
     * Set only while a pose exists for the current tick; extract draws nothing otherwise.
     */
    private boolean shown;
    /**
     * Set once any pose has been seen, so a later missing pose ends the particle instead of
     * waiting.
     */
    private boolean started;

    SenbonzakuraReleaseParticle(ClientLevel level, SpriteSet sprites, SenbonzakuraPetalParticle.Frame frame,
            IntFunction<SenbonzakuraReleaseMotion.Pose> pose, int frames) {
        super(level, frame.origin().x, frame.origin().y, frame.origin().z, sprites.first());
        this.sprites = sprites;
        this.frame = frame;
        this.pose = pose;
        this.frames = frames;
        hasPhysics = false; // positions come from the pose, not from velocity
        gravity = 0.0f;
        lifetime = Integer.MAX_VALUE; // removal is driven by the pose schedule, not the age counter
        if (!update(true)) remove(); // a schedule that is already over never enters the engine
    }

    @Override
    protected Layer getLayer() {
        return SenbonzakuraMaterials.particles();
    }

    @Override
    protected int getLightCoords(float partialTick) {
        return LIGHT;
    }

    @Override
    public void tick() {
        // The previous position is saved before update moves it, so render interpolation runs from
        // the last tick's spot.
        xo = x;
        yo = y;
        zo = z;
        if (!update(false)) remove();
    }

    /** False once the pose has ended after being shown, or never started in time, so the
     *  engine can remove the particle. A pose that hasn't started yet keeps it alive but hidden. */
    private boolean update(boolean first) {
        int t = frame.tick(level.getGameTime());
        SenbonzakuraReleaseMotion.Pose p = pose.apply(t);
        if (p == null) {
            shown = false;
            // Before the first pose, a missing pose keeps it waiting only up to tick 190; after
            // the first pose, a missing pose ends it.
            return !started && t < 190;
        }
        started = true;
        Vec3 at = frame.toWorld(p.pos()[0], p.pos()[1], p.pos()[2]);
        setPos(at.x, at.y, at.z);
        if (first || !shown) {
            // No interpolation streak when the particle (re)appears.
            xo = x;
            yo = y;
            zo = z;
        }
        shown = true;
        quadSize = (float) (p.size() * frame.scale());
        // The pose frame is clamped to the last sprite index, so frames past the end hold the
        // final sprite.
        setSprite(sprites.get(Math.min(p.frame(), frames - 1), frames - 1));
        return true;
    }

    @Override
    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        if (!shown) return; // hidden while there is no pose
        extractRotatedQuad(state, camera, FLAT_UP, partialTick);
        extractRotatedQuad(state, camera, FLAT_DOWN, partialTick);
    }
}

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
 * One quad of the Shikai release effect: it follows a precomputed motion, sampled by the
 * cast's tick, and is drawn flat, once facing up and once facing down.
 */
final class SenbonzakuraReleaseParticle extends SingleQuadParticle {
	// Full-bright.
	private static final int LIGHT = 0xF000F0;
	// The flat quad is rotated to face up and down.
	private static final Quaternionf FLAT_UP = new Quaternionf().rotateX((float) (-Math.PI / 2.0));
	private static final Quaternionf FLAT_DOWN = new Quaternionf().rotateX((float) (Math.PI / 2.0));

	private final SpriteSet sprites;
	private final SenbonzakuraPetalParticle.Frame frame;
	private final IntFunction<SenbonzakuraReleaseMotion.Pose> pose;
	private final int frames;
	private boolean shown;
	private boolean started;

	SenbonzakuraReleaseParticle(ClientLevel level, SpriteSet sprites, SenbonzakuraPetalParticle.Frame frame,
			IntFunction<SenbonzakuraReleaseMotion.Pose> pose, int frames) {
		super(level, frame.origin().x, frame.origin().y, frame.origin().z, sprites.first());
		this.sprites = sprites;
		this.frame = frame;
		this.pose = pose;
		this.frames = frames;
		// Motion comes only from the pose, so block collision and gravity must not move the quad.
		this.hasPhysics = false;
		this.gravity = 0F;
		// The particle never expires by age; it is removed only when update returns false.
		this.lifetime = Integer.MAX_VALUE;
		// Placing it before the first frame means a particle with no pose at spawn and a closed
		// window is never drawn.
		if (!update(true))
			remove();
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
		// The previous position is saved first so rendering interpolates from last tick's pose to
		// the new one.
		xo = x;
		yo = y;
		zo = z;
		if (!update(false))
			remove();
	}

	private boolean update(boolean first) {
		var t = frame.tick(level.getGameTime());
		var p = pose.apply(t);
		if (p == null) {
			// Nothing to show this tick: keep waiting only while the motion has not started
			// yet and its window is not over; once it has played, the particle goes.
			shown = false;
			return !started && t < 190;
		}
		started = true;
		var at = frame.toWorld(p.pos()[0], p.pos()[1], p.pos()[2]);
		setPos(at.x, at.y, at.z);
		// Snap the previous position so a newly shown quad doesn't interpolate in from a stale spot.
		if (first || !shown) {
			xo = x;
			yo = y;
			zo = z;
		}
		shown = true;
		this.quadSize = (float) p.size();
		// The frame index is clamped to the last sprite, so a pose frame past the end holds on the
		// final image.
		setSprite(sprites.get(Math.min(p.frame(), frames - 1), frames - 1));
		return true;
	}

	@Override
	public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
		if (!shown)
			return;
		// Both sides are drawn so the flat quad stays visible from above and below.
		extractRotatedQuad(state, camera, FLAT_UP, partialTick);
		extractRotatedQuad(state, camera, FLAT_DOWN, partialTick);
	}
}

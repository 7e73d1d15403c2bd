/*
 * Drives one blade of a Senkei cast as a camera-facing quad whose place, heading, size and sprite
 * frame are read from the shared Cast each game tick rather than simulated. The constructor and
 * each tick call update, which asks the cast for this blade's pose at the cast's local tick; once
 * no pose comes back the particle removes itself. When a pose reports a gone value and the cast is
 * not condensed, update hands that scatter back to the cast. At draw time extract interpolates
 * position and heading across the partial tick and rolls the quad toward the heading.
 */
package net.mcreator.bleachcraft.client.vfx;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class SenkeiSwordParticle extends SingleQuadParticle {
	/** Full brightness. */
	private static final int LIGHT = 0xF000F0;
	/** Within this factor of the sword size the blade is too close to the camera to draw. */
	private static final double NEAR_CAMERA = 1.6;

	private final SpriteSet sprites;
	private final SenbonzakuraSenkeiClient.Cast cast;
	private final int index;
	private Vec3 heading = new Vec3(0, 1, 0);
	/**
	 * Heading at the previous tick, blended with heading in extract so the roll turns smoothly
	 * between ticks.
	 */
	private Vec3 oHeading = heading;
	/**
	 * Set by update from the pose scale; a zero or negative scale keeps the quad from being drawn
	 * while the blade stays alive.
	 */
	private boolean shown;

	SenkeiSwordParticle(ClientLevel level, SpriteSet sprites, SenbonzakuraSenkeiClient.Cast cast, int index) {
		super(level, cast.origin.x, cast.origin.y, cast.origin.z, sprites.first());
		this.sprites = sprites;
		this.cast = cast;
		this.index = index;
		this.hasPhysics = false;
		this.gravity = 0;
		// Age is never advanced here, so the blade ends only when update finds no pose.
		this.lifetime = Integer.MAX_VALUE;
		// A cast with no pose at spawn yields no blade at all.
		if (!update(true))
			remove();
	}

	@Override
	protected Layer getLayer() {
		return Layer.OPAQUE;
	}

	@Override
	protected int getLightCoords(float partialTick) {
		return LIGHT;
	}

	@Override
	public void tick() {
		this.xo = x;
		this.yo = y;
		this.zo = z;
		this.oHeading = heading;
		if (!update(false))
			remove();
	}

	/** Returns whether the blade still has a pose this game tick. */
	private boolean update(boolean first) {
		int t = cast.tick(level.getGameTime());
		SenbonzakuraSenkeiMotion.Pose pose = cast.pose(index, t);
		if (pose == null)
			return false;

		if (pose.gone() != null && !cast.condensed)
			cast.scatter(index, t, pose.gone(), pose.dir());

		Vec3 at = cast.toWorld(pose.pos());
		setPos(at.x, at.y, at.z);
		heading = new Vec3(pose.dir()[0], pose.dir()[1], pose.dir()[2]);
		// On the first pose the previous values are copied too, so the first frame does not
		// interpolate from the cast origin.
		if (first) {
			this.xo = x;
			this.yo = y;
			this.zo = z;
			this.oHeading = heading;
		}

		shown = pose.scale() > 0;
		// Example: scale 1 and cast size 1 give a quadSize of 1.1.
		quadSize = (float) (pose.scale() * 2.2 / 2D * cast.size());
		setSprite(sprites.get(pose.frame(), 2));
		return true;
	}

	@Override
	public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
		if (!shown)
			return;

		Vec3 eye = camera.position();
		double dx = Mth.lerp(partialTick, xo, x) - eye.x;
		double dy = Mth.lerp(partialTick, yo, y) - eye.y;
		double dz = Mth.lerp(partialTick, zo, z) - eye.z;
		// Squared distances are compared to avoid a square root; with size 1 the blade is hidden
		// within 1.6 blocks of the eye.
		double near = NEAR_CAMERA * cast.size();
		if (dx * dx + dy * dy + dz * dz < near * near)
			return;

		Quaternionf rotation = new Quaternionf(camera.rotation());
		// The roll angle from SenbonzakuraPetalParticle.roll is applied about the quad's Z axis on
		// top of the camera rotation.
		rotation.rotateZ(SenbonzakuraPetalParticle.roll(rotation, oHeading.lerp(heading, partialTick)));
		extractRotatedQuad(state, camera, rotation, partialTick);
	}
}

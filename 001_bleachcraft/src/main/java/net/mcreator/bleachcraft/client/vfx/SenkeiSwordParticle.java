package net.mcreator.bleachcraft.client.vfx;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * One blade of a senkei cast: a camera-facing sprite whose position, heading, size and frame
 * follow the cast's pose for this blade on the world clock.
 */
public final class SenkeiSwordParticle extends SingleQuadParticle {
	/** Full-bright light, whatever the light level around the blade. */
	private static final int LIGHT = 0x00F0_00F0;
	/** Closer than this to the camera the blade is not drawn. */
	private static final double NEAR_CAMERA = 1.6D;

	private final SpriteSet sprites;
	private final SenbonzakuraSenkeiClient.Cast cast;
	private final int index;
	/** This tick's heading and last tick's, for blending between ticks. */
	private net.minecraft.world.phys.Vec3 heading = new net.minecraft.world.phys.Vec3(0, 1, 0);
	private net.minecraft.world.phys.Vec3 oHeading = heading;
	/** Whether the blade is drawn; hidden while its pose has no scale. */
	private boolean shown;

	SenkeiSwordParticle(ClientLevel world, SpriteSet sprites, SenbonzakuraSenkeiClient.Cast cast, int index) {
		// Starts at the cast origin until update() moves it onto its pose.
		super(world, cast.origin.x, cast.origin.y, cast.origin.z, sprites.first());
		this.sprites = sprites;
		this.cast = cast;
		this.index = index;
		this.hasPhysics = false;
		this.gravity = 0.0F;
		// Never expires by age; it is removed only when the cast has no pose left for this blade.
		this.lifetime = Integer.MAX_VALUE;
		if (!update(true))
			remove(); // no pose at birth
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
		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;
		this.oHeading = this.heading;
		if (!update(false))
			remove();
	}

	/** @return whether to keep ticking; false once the cast has no pose for this blade. */
	private boolean update(boolean first) {
		int t = cast.tick(this.level.getGameTime());
		SenbonzakuraSenkeiMotion.Pose p = cast.pose(index, t);
		if (p == null)
			return false;
		// A condensed cast skips the scatter hand-off.
		if (p.gone() != null && !cast.condensed)
			cast.scatter(index, t, p.gone(), p.dir()); // the blade has left its pose; let the cast scatter it
		Vec3 at = cast.toWorld(p.pos());
		setPos(at.x, at.y, at.z);
		heading = new Vec3(p.dir()[0], p.dir()[1], p.dir()[2]);
		if (first) { // no between-ticks history to blend across yet
			this.xo = this.x;
			this.yo = this.y;
			this.zo = this.z;
			this.oHeading = this.heading;
		}
		// With zero scale the blade keeps ticking but extract draws nothing.
		shown = p.scale() > 0.0;
		// The body is ~2.2 blocks tall; size the quad so quadSize·2 tracks the scale cue (quadSize is
		// a HALF-extent).
		this.quadSize = (float) (p.scale() * 2.2 / 2.0);
		// The frame index is taken out of 2 as the sprite set's total.
		this.setSprite(sprites.get(p.frame(), 2));
		return true;
	}

	@Override
	public void extract(QuadParticleRenderState out, Camera camera, float partialTick) {
		if (!shown)
			return;
		Vec3 cam = camera.position();
		double px = Mth.lerp(partialTick, xo, x) - cam.x;
		double py = Mth.lerp(partialTick, yo, y) - cam.y;
		double pz = Mth.lerp(partialTick, zo, z) - cam.z;
		// too close to the camera: skip the blade
		if (px * px + py * py + pz * pz < NEAR_CAMERA * NEAR_CAMERA)
			return;
		// roll the face about the view axis to follow the heading's tilt on screen
		Quaternionf rotation = new Quaternionf(camera.rotation());
		// The heading is blended between the last and current tick, so the roll stays smooth
		// between ticks.
		rotation.rotateZ(SenbonzakuraPetalParticle.roll(rotation, oHeading.lerp(heading, partialTick)));
		this.extractRotatedQuad(out, camera, rotation, partialTick);
	}

}

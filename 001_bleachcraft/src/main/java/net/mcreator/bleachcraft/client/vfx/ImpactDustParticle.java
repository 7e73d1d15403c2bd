/*
 * A client particle of spreading, fading dust whose age follows the world's game time instead of
 * counting its own ticks. register stores the sprite set in a static field, and create returns
 * null until that has happened. Both create and tick go through advance, which replays the motion
 * one step at a time up to the target age. refresh then recomputes size, alpha and sprite.
 */
package net.mcreator.bleachcraft.client.vfx;

import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

final class ImpactDustParticle extends SingleQuadParticle {
	private static SpriteSet registeredSprites;
	private final SpriteSet sprites;
	private long birthTick;
	private float baseSize;
	private float peakAlpha;
	private float spin;
	private float dragY = 0.96F;

	static void register(RegisterParticleProvidersEvent event) {
		event.registerSpriteSet(BleachParticleTypes.COMBAT_IMPACT_DUST, sprites -> {
			registeredSprites = sprites;
			// Particles spawned through the provider get lifetime 40, size 0.40, alpha 0.45, no
			// spin and white color.
			return (type, level, x, y, z, vx, vy, vz, random) -> new ImpactDustParticle(level, sprites,
					new Vec3(x, y, z), new Vec3(vx, vy, vz), level.getGameTime(), 40, 0.40F, 0.45F, 0F, 0x00FFFFFF);
		});
	}

	static ImpactDustParticle create(ClientLevel level, Vec3 start, Vec3 velocity, long birthTick, int lifetime,
			float size, float alpha, float spin, int rgb, int ageTicks) {
		return create(level, start, velocity, birthTick, lifetime, size, alpha, spin, rgb, ageTicks, 0.96F);
	}

	static ImpactDustParticle create(ClientLevel level, Vec3 start, Vec3 velocity, long birthTick, int lifetime,
			float size, float alpha, float spin, int rgb, int ageTicks, float dragY) {
		if (registeredSprites == null) {
			return null;
		}
		ImpactDustParticle particle = new ImpactDustParticle(level, registeredSprites, start, velocity, birthTick,
				lifetime, size, alpha, spin, rgb);
		// This is set before advance, so the fast-forward already uses the requested vertical
		// drag.
		particle.dragY = dragY;
		particle.advance(ageTicks);
		return particle;
	}

	private ImpactDustParticle(ClientLevel level, SpriteSet sprites, Vec3 start, Vec3 velocity, long birthTick,
			int lifetime, float size, float alpha, float spin, int rgb) {
		super(level, start.x, start.y, start.z, sprites.first());
		this.sprites = sprites;
		this.birthTick = birthTick;
		this.lifetime = lifetime;
		this.baseSize = size;
		this.peakAlpha = alpha;
		this.spin = spin;
		this.xd = velocity.x;
		this.yd = velocity.y;
		this.zd = velocity.z;
		this.quadSize = size;
		this.hasPhysics = true;
		setSize(0.12F, 0.12F);
		setColor(((rgb >> 16) & 255) / 255F, ((rgb >> 8) & 255) / 255F, (rgb & 255) / 255F);
		refresh();
	}

	@Override
	protected Layer getLayer() {
		return Layer.TRANSLUCENT;
	}

	@Override
	public void tick() {
		// A game time earlier than birthTick clamps the target to zero, which leaves the particle
		// unchanged.
		advance((int) Math.max(0L, level.getGameTime() - birthTick));
	}

	// Steps the simulation until the particle reaches the given age, so it stays in sync with the game time.
	private void advance(int targetAge) {
		while (age < Math.min(targetAge, lifetime) && isAlive()) {
			xo = x;
			yo = y;
			zo = z;
			oRoll = roll;
			// The particle is removed instead of moving into a chunk that is not loaded.
			if (!level.hasChunkAt(BlockPos.containing(x + xd, y + yd, z + zd))) {
				remove();
				return;
			}
			move(xd, yd, zd);
			xd *= 0.95;
			zd *= 0.95;
			// Horizontal speed drops 5% per step, while vertical speed is scaled by dragY and
			// nudged up by 0.002.
			yd = yd * dragY + 0.002;
			roll += spin;
			age++;
		}
		if (targetAge >= lifetime) {
			remove();
			return;
		}
		refresh();
	}

	private void refresh() {
		float fraction = (float) age / (float) lifetime;
		quadSize = baseSize * (1F + fraction * 2F);
		// Alpha fades in over the first three ticks and fades out over the last 55% of the
		// lifetime. With lifetime 40 at age 20, fraction is 0.5, size is twice baseSize, and alpha
		// is peakAlpha times about 0.91.
		setAlpha(peakAlpha * Math.min(1F, (age + 1) / 3F) * Math.clamp((1F - fraction) / 0.55F, 0F, 1F));
		setSpriteFromAge(sprites);
	}
}

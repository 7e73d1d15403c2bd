/*
 * Client particle whose look is driven from tick. The constructor rolls a random drift, lifetime,
 * peak size, twinkle phase and colour, and starts the particle invisible. Each tick then moves it,
 * scales size and alpha by a fade envelope, and lets a sine twinkle modulate the alpha.
 */
package net.mcreator.bleachcraft.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * A mote of bioluminescent plankton in deep water (spawned by OceanPlanktonClient): it drifts
 * slowly, glows cyan-green at full light, twinkles, and fades in and out over its life.
 */
public final class OceanPlanktonParticle extends SingleQuadParticle {
	/**
	 * Largest quad size, between 0.03 and 0.06, reached between the two fades.
	 */
	private final float peakSize;
	/**
	 * Random twinkle start angle between 0 and about 2π, so neighbouring motes do not pulse
	 * together.
	 */
	private final float phase;

	private OceanPlanktonParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, RandomSource random) {
		super(level, x, y, z, 0, 0, 0, sprites.get(random));
		this.hasPhysics = false;
		this.gravity = 0F;
		// A slow drift of up to 0.006 blocks a tick on each axis.
		this.xd = (random.nextDouble() - 0.5) * 0.012;
		this.yd = (random.nextDouble() - 0.5) * 0.006;
		this.zd = (random.nextDouble() - 0.5) * 0.012;
		this.lifetime = 60 + random.nextInt(40);
		this.peakSize = 0.03F + random.nextFloat() * 0.03F;
		this.phase = random.nextFloat() * 6.2832F;
		// Size and alpha start at 0, so nothing shows until the first tick sets them.
		this.quadSize = 0F;
		float hue = random.nextFloat();
		// Hue 0 gives (0.25, 0.85, 1.0) and hue 1 gives (0.45, 1.0, 0.8): bluer at one end,
		// greener at the other.
		setColor(0.25F + 0.2F * hue, 0.85F + 0.15F * hue, 0.8F + 0.2F * (1F - hue));
		setAlpha(0F);
		setSize(0.02F, 0.02F);
	}

	@Override
	protected int getLightCoords(float partialTick) {
		// Full block and sky light, so it glows the same in dark water.
		return 0xF000F0;
	}

	@Override
	protected SingleQuadParticle.Layer getLayer() {
		return SingleQuadParticle.Layer.TRANSLUCENT;
	}

	@Override
	public void tick() {
		this.xo = x;
		this.yo = y;
		this.zo = z;
		if (age++ >= lifetime) {
			remove();
			return;
		}
		move(xd, yd, zd);
		// Example: age 8 of lifetime 80 gives t 0.1 and fade 0.5; from t 0.2 to 0.8 the fade stays
		// at 1.
		float t = (float) age / lifetime;
		// In over the first fifth of life, out over the last fifth; a twinkle rides on top.
		float fade = Math.min(1F, Math.min(t / 0.2F, (1F - t) / 0.2F));
		// Swings between 0.5 and 1 and repeats about every 18 ticks.
		float twinkle = 0.75F + 0.25F * (float) Math.sin(age * 0.35F + phase);
		this.quadSize = peakSize * fade;
		setAlpha(0.85F * fade * twinkle);
	}

	public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
				double xSpeed, double ySpeed, double zSpeed, RandomSource random) {
			// The requested speeds are ignored; drift comes only from the constructor's random
			// roll.
			return new OceanPlanktonParticle(level, x, y, z, sprites, random);
		}
	}
}

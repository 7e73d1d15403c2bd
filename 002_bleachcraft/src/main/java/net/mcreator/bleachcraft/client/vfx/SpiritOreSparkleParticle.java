/*
 * Spawns a small full-bright silver sparkle that drifts slowly upward, swells to a random peak
 * size and then shrinks and fades until it expires. Its random speed, lifetime, size and tint are
 * fixed when it is built, and each tick sets size and alpha from the fraction of its life that has
 * passed. register hooks the provider onto the mod bus so the sparkle type builds these particles.
 */
package net.mcreator.bleachcraft.client.vfx;

import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Silver ore-glint sparkle. Drift up, bloom-fade.
 */
public final class SpiritOreSparkleParticle extends SingleQuadParticle {
	/**
	 * Largest quad size, reached at 30 % of the lifetime.
	 */
	private final float peakSize;

	private SpiritOreSparkleParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites,
			RandomSource random) {
		super(level, x, y, z, 0, 0, 0, sprites.get(random));
		this.hasPhysics = false;
		this.gravity = 0F;
		this.xd = 0;
		// Rises 0.004 to 0.008 blocks per tick, with no sideways drift.
		this.yd = 0.004 + random.nextDouble() * 0.004;
		this.zd = 0;
		// Lives 10 to 17 ticks.
		this.lifetime = 10 + random.nextInt(8);
		this.peakSize = 0.045F + random.nextFloat() * 0.03F;
		// Starts invisible and grows from the first tick.
		this.quadSize = 0F;
		float silver = random.nextFloat();
		// A tint of 0 gives a pale blue (0.72, 0.86, 1); a tint of 1 gives white.
		setColor(0.72F + 0.28F * silver, 0.86F + 0.14F * silver, 1F);
		setAlpha(0.9F);
		setSize(0.02F, 0.02F);
	}

	public static void register(IEventBus modBus) {
		modBus.addListener(SpiritOreSparkleParticle::registerProviders);
	}

	private static void registerProviders(RegisterParticleProvidersEvent event) {
		event.registerSpriteSet((ParticleType) BleachParticleTypes.SPIRIT_ORE_SPARKLE,
				SpiritOreSparkleParticle.Provider::new);
	}

	@Override
	protected int getLightCoords(float partialTick) {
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
		// The age before the increment is compared, so the particle is removed on the tick after
		// its age reaches lifetime.
		if (age++ >= lifetime) {
			remove();
			return;
		}
		move(xd, yd, zd);
		// Bloom up, then fade out.
		float t = (float) age / lifetime;
		// Linear ramp to 1 at t = 0.3, then down to 0 at t = 1; for example, with lifetime 10, age
		// 3 gives full size and age 10 gives zero.
		float shape = t < 0.3F ? t / 0.3F : 1F - (t - 0.3F) / 0.7F;
		this.quadSize = peakSize * shape;
		// Alpha follows the same shape, so size and opacity peak together at 0.9.
		setAlpha(0.9F * shape);
	}

	public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
				double xSpeed, double ySpeed, double zSpeed, RandomSource random) {
			return new SpiritOreSparkleParticle(level, x, y, z, sprites, random);
		}
	}
}

package net.mcreator.bleachcraft.client.visionary;

import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Visionary smoke puff: a translucent, camera-facing quad that drifts away from its origin
 * along a random direction while rising, grows from {@link #size0} to {@link #size1} with a
 * quadratic ease-out, steps through an 8-frame sprite animation over its lifetime and fades out.
 *
 * Live particles are counted and capped at {@link #MAX_LIVE}.
 */
public final class VisionarySmokeParticle extends SingleQuadParticle {
	static final int MAX_LIVE = 3000;
	private static SpriteSet sprites;
	private static int live = 0;
	private static final RandomSource RANDOM = RandomSource.create();

	private final SpriteSet set;
	private final Vec3 origin;
	private final Vec3 driftDir;
	private final double drift; // distance moved along driftDir per tick
	private final double rise; // upward rise, slow constant
	private final float size0, size1; // quadSize lerp across the life
	private final float jitter; // per-particle size multiplier
	private final float spin, spinRate; // gentle roll (already small)
	private boolean counted = true;

	static void register(RegisterParticleProvidersEvent event) {
		event.registerSpriteSet(BleachParticleTypes.VISIONARY_SMOKE, set -> {
			sprites = set;
			// Default provider: a puff at the given position with fixed parameters.
			return (options, level, x, y, z, vx, vy, vz, random) -> VisionarySmokeParticle.create(level, new Vec3(x, y, z), 30, 0.6, 1.6, 0.04, 0.02);
		});
	}

	static int live() {
		return live;
	}

	/** Returns null when sprites are not registered yet, the level is missing or the cap is reached. */
	static VisionarySmokeParticle create(ClientLevel level, Vec3 at, int life, double size0, double size1, double rise, double drift) {
		if (sprites == null || level == null || live >= MAX_LIVE)
			return null;
		return new VisionarySmokeParticle(level, sprites, at, life, size0, size1, rise, drift);
	}

	private VisionarySmokeParticle(ClientLevel level, SpriteSet set, Vec3 at, int life, double size0, double size1, double rise, double drift) {
		super(level, at.x, at.y, at.z, set.first());
		// Counted in the constructor, so only create() should build instances, since it checks the
		// cap before this increment.
		live++;
		this.set = set;
		this.origin = at;
		double a = RANDOM.nextDouble() * Math.PI * 2.0;
		// Elevation runs from -0.36 to 0.84 rad, biased upward; the vertical part is halved again,
		// so smoke spreads mostly sideways.
		double el = (RANDOM.nextDouble() - 0.3) * 1.2;
		this.driftDir = new Vec3(Math.cos(a) * Math.cos(el), Math.sin(el) * 0.5, Math.sin(a) * Math.cos(el));
		this.drift = drift;
		this.rise = rise;
		this.size0 = (float) size0;
		this.size1 = (float) size1;
		this.jitter = 0.85f + 0.3f * RANDOM.nextFloat(); // 0.85–1.15
		this.spin = RANDOM.nextFloat() * 6.283f;
		this.spinRate = (RANDOM.nextFloat() - 0.5f) * 0.04f;
		// At least two ticks, so atNorm stays finite and the puff lives past its first tick.
		this.lifetime = Math.max(2, life);
		this.hasPhysics = false;
		this.gravity = 0;
		this.xd = yd = zd = 0;
		setColor(1.0f, 1.0f, 1.0f);
		// Sets position, size, sprite and alpha for age 0 before the first render; oRoll then
		// copies roll so the first frame does not interpolate from zero.
		refresh(0);
		this.oRoll = this.roll;
	}

	@Override
	protected Layer getLayer() {
		return Layer.TRANSLUCENT; // translucent alpha blend
	}

	@Override
	public void tick() {
		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;
		this.oRoll = this.roll;
		// The cap counter is released in remove(), so every expiry must go through it rather than
		// only clearing a flag.
		if (++this.age >= this.lifetime) {
			remove();
			return;
		}
		refresh(age);
	}

	@Override
	public void remove() {
		// Guards against a second remove() call decrementing the shared live count twice; the
		// clamp keeps it from going negative after resetCount().
		if (counted) {
			counted = false;
			live = Math.max(0, live - 1);
		}
		super.remove();
	}

	// ---- per-tick state ----
	private void refresh(int age) {
		float atNorm = Math.min(1f, (float) age / this.lifetime);

		// TRAVEL: linear drift along the random direction plus a constant rise.
		double horiz = drift * age;
		this.setPos(origin.x + driftDir.x * horiz, origin.y + rise * age + driftDir.y * horiz, origin.z + driftDir.z * horiz);

		// EXPANSION: continuous ease-out (never freezes) — quadratic decelerating grow.
		float grow = 1f - (1f - atNorm) * (1f - atNorm);
		float sizeMul = this.size0 + (this.size1 - this.size0) * grow;
		this.quadSize = 0.5f * sizeMul * this.jitter;

		// Eight frames over the life; the clamp keeps atNorm of 1 on frame 7.
		this.setSprite(this.set.get(Math.min(7, (int) Math.floor(atNorm * 8)), 7));
		this.roll = this.spin + age * this.spinRate;
		// Fades in over about 2.5 ticks, then fades out; the floor of 0.02 keeps it faintly
		// visible.
		float alpha = Math.min(1f, age / 2.5f) * (float) Math.pow(1f - atNorm, 0.8f) * 0.95f;
		this.setAlpha(Math.max(0.02f, alpha));
	}

	/**
	 * Zeroes the cap counter when live particles are discarded without remove().
	 */
	static void resetCount() {
		live = 0;
	}
}

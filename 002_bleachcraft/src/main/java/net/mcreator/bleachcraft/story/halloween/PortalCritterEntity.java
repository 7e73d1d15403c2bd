package net.mcreator.bleachcraft.story.halloween;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.Random;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Bats and butterflies flying out of the portal: short-lived, unsaved, and
 * moved along a seeded flight path.
 */
public class PortalCritterEntity extends Entity implements GeoEntity {
	public static final int BAT = 0;
	public static final int BUTTERFLY = 1;

	private static final RawAnimation FLAP = RawAnimation.begin().thenLoop("flap");
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	private int kind = BAT;
	private int age;
	/**
	 * Keeps the 60-tick default if launch is never called.
	 */
	private int life = 60;
	private float phase;
	private float heading; // radians
	private float speed;
	private float climb;
	private float size = 1.0F;

	// previous-tick values, for interpolation on the client
	private float prevHeading;
	private float pitch;
	private float prevPitch;

	public PortalCritterEntity(EntityType<? extends PortalCritterEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	/**
	 * Starts the flight: the kind, heading and size are the caller's; speed,
	 * climb, wobble phase and lifetime come from the seed.
	 */
	public void launch(int kind, float heading, float size, long seed) {
		// The same seed always gives the same speed, climb, phase and lifetime.
		Random r = new Random(seed);
		this.kind = kind;
		boolean bat = kind == BAT;
		this.prevHeading = heading;
		this.heading = heading;
		this.size = size;
		this.phase = r.nextFloat() * 10;
		// Bats fly at 4.5–6.5 blocks/s, butterflies at 1.3–2.2.
		this.speed = bat ? 4.5F + r.nextFloat() * 2 : 1.3F + r.nextFloat() * 0.9F; // blocks/s
		this.climb = bat ? 0.6F + r.nextFloat() * 1.4F : 0.3F + r.nextFloat() * 0.5F;
		// lifetime in ticks
		this.life = Math.round((bat ? 2.6F + r.nextFloat() * 1.6F : 3.5F + r.nextFloat() * 2.5F) * 20);
	}

	public int kind() {
		return this.kind;
	}

	/** Client: the body's heading this frame, radians. */
	public float heading(float partialTick) {
		// rotLerp works in degrees and takes the short way across the wrap, so the radians are
		// converted there and back.
		return Mth.rotLerp(partialTick, this.prevHeading * 57.295776F, this.heading * 57.295776F)
				* 0.017453292F;
	}

	/** Client: the glide's current climb/dive tilt, radians. */
	public float pitch(float partialTick) {
		return Mth.lerp(partialTick, this.prevPitch, this.pitch);
	}

	/** Grows in over the first 0.3s and shrinks out over the last 0.4s. */
	public float visualScale(float partialTick) {
		float t = (this.age + partialTick) / 20;
		float lifeS = this.life / 20.0F;
		// Example: with a 60-tick life, t = 0.15 s gives 0.5, and t = 2.8 s gives (3 - 2.8) / 0.4
		// = 0.5.
		float k = Math.min(1, t / 0.3F) * Math.min(1, Math.max(0, (lifeS - t) / 0.4F));
		// The floor keeps the scale above zero, even at the first and last frame.
		return Math.max(0.001F, k) * this.size;
	}

	@Override
	public void tick() {
		super.tick();
		// age is incremented before the check, so a life of 60 is discarded on the 60th tick.
		if (++this.age >= this.life) {
			this.discard();
			return;
		}
		float t = this.age / 20.0F;
		// One tick is 0.05 s, and the speeds are in blocks per second.
		float dt = 0.05F;
		boolean bat = this.kind == BAT;
		// The previous values are stored before the update, so the client interpolates between the
		// last two ticks.
		this.prevHeading = this.heading;
		this.prevPitch = this.pitch;
		this.heading += (bat
				? Mth.sin(t * 7 + this.phase) * 2.2F // erratic turns
				: Mth.sin(t * 1.7F + this.phase) * 1.1F) * dt; // lazy swoops
		float vy = bat ? this.climb + Mth.sin(t * 5 + this.phase) * 1.2F
				: this.climb + Mth.sin(t * 6 + this.phase) * 0.9F; // + gentle up-dips
		// A heading of 0 flies toward +z.
		float vx = Mth.sin(this.heading) * this.speed;
		float vz = Mth.cos(this.heading) * this.speed;
		// body tilt follows the climb: climbing pulls the nose up
		this.pitch = (float) Math.atan2(vy, this.speed) * 0.5F;
		// Each step is scaled by size, so a size-0.5 critter covers half the distance.
		this.setPos(this.getX() + vx * dt * this.size, this.getY() + vy * dt * this.size,
				this.getZ() + vz * dt * this.size);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}

	@Override
	public boolean shouldBeSaved() {
		return false;
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return false;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		return distance < 96 * 96;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>("flap", 0, state -> state.setAndContinue(FLAP)));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}

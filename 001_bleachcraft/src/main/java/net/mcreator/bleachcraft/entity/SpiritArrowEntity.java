/*
 * Arrow projectile whose damage, overcharge state, glow colour and strength, and owner id are held
 * in synced entity data, so clients can read them; the same values are written to and read back
 * from save data. The shooter constructor sets the owner and copies its UUID, and
 * configureSpiritShot then sets damage, overcharge and glow in one call. Each tick clears the crit
 * flag, and on the server an arrow lodged in a block for 20 ticks is discarded. Entity hits are
 * found against padded target boxes and deal damage scaled by GintoLetztStil.arrowMultiplier. An
 * overcharged arrow also splashes falloff damage around its impact point, on entity or block hits,
 * skipping the target it struck directly.
 */
package net.mcreator.bleachcraft.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoLetztStil;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class SpiritArrowEntity extends AbstractArrow {

	/**
	 * Glow colour given to new arrows, and used when save data has no "BloomColor" entry.
	 */
	public static final int DEFAULT_BLOOM_COLOR = 0x4A90D9;

	/**
	 * Ticks an arrow may stay lodged in a block before tick discards it; the check runs only on
	 * the server.
	 */
	private static final int MAX_GROUND_TIME = 20;
	/**
	 * Upper clamp for overcharge stacks in the setter, the getter and on load; 5 stacks give an
	 * area radius of 2.0 + 5 × 0.5 = 4.5 and a visual scale of 1.3 + 5 × 0.1 = 1.8.
	 */
	private static final int MAX_OVERCHARGE_BONUS_STACKS = 5;
	private static final float BASE_AOE_RADIUS = 2.0F;
	private static final float AOE_RADIUS_PER_STACK = 0.5F;
	/**
	 * Share of spirit damage dealt to each splash target, before falloff and the owner multiplier
	 * are applied.
	 */
	private static final float AOE_DAMAGE_MULTIPLIER = 0.5F;
	private static final float BASE_OVERCHARGE_SCALE = 1.3F;
	private static final float OVERCHARGE_SCALE_PER_STACK = 0.1F;

	/**
	 * The getters clamp again on read, so raw values set by readAdditionalSaveData come back in
	 * range; for example, bloom intensity is stored unclamped on load.
	 */
	private static final EntityDataAccessor<Integer> BLOOM_COLOR = SynchedEntityData.defineId(SpiritArrowEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> BLOOM_INTENSITY = SynchedEntityData.defineId(SpiritArrowEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Boolean> OVERCHARGED = SynchedEntityData.defineId(SpiritArrowEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Integer> OVERCHARGE_STACKS = SynchedEntityData.defineId(SpiritArrowEntity.class, EntityDataSerializers.INT);
	/**
	 * The owner id is kept as text; getOwnerUuid turns blank or unparsable text into null.
	 */
	private static final EntityDataAccessor<String> OWNER_UUID = SynchedEntityData.defineId(SpiritArrowEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Float> SPIRIT_DAMAGE = SynchedEntityData.defineId(SpiritArrowEntity.class, EntityDataSerializers.FLOAT);

	/**
	 * Padding added to each candidate's box in paddedHits, 0.45 on each horizontal side and 0.9
	 * vertically, so a flight path passing close to a target still registers a hit.
	 */
	final static double HIT_PAD_XZ = 0.45D;
	final static double HIT_PAD_Y = 0.9D;

	/**
	 * Constructor used when the entity type creates the arrow; pickup is always disallowed.
	 */
	public SpiritArrowEntity(EntityType<? extends SpiritArrowEntity> entityType, Level level) {
		super(entityType, level);
		this.pickup = AbstractArrow.Pickup.DISALLOWED;
	}

	/**
	 * The base class receives a plain arrow stack, but pickup is disallowed and
	 * getDefaultPickupItem returns empty. A null shooter stores a blank owner id.
	 */
	public SpiritArrowEntity(Level level, LivingEntity shooter, ItemStack weaponItem) {
		super(BleachEntities.SPIRIT_ARROW.get(), shooter, level, new ItemStack(Items.ARROW), weaponItem);
		this.pickup = AbstractArrow.Pickup.DISALLOWED;
		this.setOwner(shooter);
		this.setOwnerUUID(shooter == null ? null : shooter.getUUID());
	}

	/**
	 * These defaults match the fallbacks in readAdditionalSaveData: default colour, intensity 1,
	 * not overcharged, 0 stacks, no owner and 0 damage.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder entityData) {
		super.defineSynchedData(entityData);
		entityData.define(BLOOM_COLOR, DEFAULT_BLOOM_COLOR);
		entityData.define(BLOOM_INTENSITY, 1.0F);
		entityData.define(OVERCHARGED, false);
		entityData.define(OVERCHARGE_STACKS, 0);
		entityData.define(OWNER_UUID, "");
		entityData.define(SPIRIT_DAMAGE, 0.0F);
	}

	/**
	 * Each value passes through its own setter, so damage and intensity are floored at 0 and
	 * stacks are clamped to 0..5.
	 */
	public void configureSpiritShot(float damage, boolean overcharged, int overchargeStacks, int bloomColor, float bloomIntensity) {
		this.setSpiritDamage(damage);
		this.setOvercharged(overcharged);
		this.setOverchargeStacks(overchargeStacks);
		this.setBloomColor(bloomColor);
		this.setBloomIntensity(bloomIntensity);
	}

	/**
	 * Keeps the synced damage and the base arrow damage in step, and floors both at zero; for
	 * example, -3 is stored as 0.
	 */
	public void setSpiritDamage(float damage) {
		this.entityData.set(SPIRIT_DAMAGE, Math.max(0.0F, damage));
		this.setBaseDamage(Math.max(0.0F, damage));
	}

	public float getSpiritDamage() {
		return Math.max(0.0F, this.entityData.get(SPIRIT_DAMAGE));
	}

	public void setBloomColor(int bloomColor) {
		this.entityData.set(BLOOM_COLOR, bloomColor);
	}

	public int getBloomColor() {
		return this.entityData.get(BLOOM_COLOR);
	}

	public void setBloomIntensity(float bloomIntensity) {
		this.entityData.set(BLOOM_INTENSITY, Math.max(0.0F, bloomIntensity));
	}

	public float getBloomIntensity() {
		return Math.max(0.0F, this.entityData.get(BLOOM_INTENSITY));
	}

	public void setOvercharged(boolean overcharged) {
		this.entityData.set(OVERCHARGED, overcharged);
	}

	public boolean isOvercharged() {
		return this.entityData.get(OVERCHARGED);
	}

	public void setOverchargeStacks(int stacks) {
		this.entityData.set(OVERCHARGE_STACKS, Mth.clamp(stacks, 0, MAX_OVERCHARGE_BONUS_STACKS));
	}

	public int getOverchargeStacks() {
		return Mth.clamp(this.entityData.get(OVERCHARGE_STACKS), 0, MAX_OVERCHARGE_BONUS_STACKS);
	}

	/**
	 * Render size factor. It is 1.0 when not overcharged; otherwise it is 1.3 plus 0.1 per stack,
	 * so 3 stacks give 1.6.
	 */
	public float getVisualScale() {
		return this.isOvercharged() ? BASE_OVERCHARGE_SCALE + this.getOverchargeStacks() * OVERCHARGE_SCALE_PER_STACK : 1.0F;
	}

	/**
	 * Returns 0 when not overcharged, which makes applyOverchargeAoe return early. Otherwise it is
	 * 2.0 plus 0.5 per stack, so 2 stacks give 3.0.
	 */
	public float getAoeRadius() {
		return this.isOvercharged() ? BASE_AOE_RADIUS + this.getOverchargeStacks() * AOE_RADIUS_PER_STACK : 0.0F;
	}

	public void setOwnerUUID(UUID ownerUUID) {
		this.entityData.set(OWNER_UUID, ownerUUID == null ? "" : ownerUUID.toString());
	}

	/**
	 * Returns null for blank or malformed text instead of throwing.
	 */
	public UUID getOwnerUuid() {
		String raw = this.entityData.get(OWNER_UUID);
		if (raw == null || raw.isBlank())
			return null;
		try {
			return UUID.fromString(raw);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	@Override
	protected ItemStack getDefaultPickupItem() {
		return ItemStack.EMPTY;
	}

	@Override
	public void tick() {
		// The crit flag is cleared before every base tick, so the base tick never handles this
		// arrow as a critical shot.
		this.setCritArrow(false);
		super.tick();
		// inGroundTime is counted by the base class.
		if (this.level() instanceof ServerLevel && this.isInGround() && this.inGroundTime >= MAX_GROUND_TIME) {
			this.discard();
		}
	}

	@Override
	protected void onHitEntity(EntityHitResult entityHitResult) {
		// Damage, sounds and splash happen only on the server, but the arrow is discarded on both
		// sides after any entity hit, so it never sticks in or passes through a target.
		if (this.level() instanceof ServerLevel serverLevel) {
			Entity target = entityHitResult.getEntity();
			Entity owner = this.getOwner();
			// Damage is credited to the owner, or to the arrow itself when there is no owner.
			DamageSource damageSource = this.damageSources().arrow(this, owner != null ? owner : this);
			// A blocking living target is made to stop using its item before the damage is
			// applied.
			if (target instanceof LivingEntity living && living.isBlocking()) {
				living.stopUsingItem();
			}
			// Direct damage is spirit damage times this multiplier; if it returned 1.5, an
			// 8-damage arrow would deal 12.
			float ginToAtk = GintoLetztStil.arrowMultiplier(owner);
			// The hurt call runs inside AbilityHurtSound.muted. Only when it reports success is
			// the target marked for a velocity update and recorded as the owner's last hurt mob.
			if (AbilityHurtSound.muted(() -> target.hurtServer(serverLevel, damageSource, this.getSpiritDamage() * ginToAtk))) {
				target.hurtMarked = true;
				if (owner instanceof LivingEntity livingOwner && target instanceof LivingEntity livingTarget) {
					livingOwner.setLastHurtMob(livingTarget);
				}
			}
			Vec3 impact = entityHitResult.getLocation();
			this.playImpactSound(serverLevel, impact);
			// The direct target is passed so the splash skips it, because it has already taken
			// full damage.
			if (this.isOvercharged()) {
				this.applyOverchargeAoe(serverLevel, impact, target);
				this.playOverchargeImpactSound(serverLevel, impact);
			}
		}
		this.discard();
	}

	@Override
	protected void onHitBlock(BlockHitResult blockHitResult) {
		// On the server, an overcharged arrow that hits a block plays its sounds, splashes with no
		// excluded target and is discarded, skipping the base block handling. Any other block hit
		// takes the base handling first and then plays the impact sound on the server.
		if (this.level() instanceof ServerLevel serverLevel && this.isOvercharged()) {
			Vec3 impact = blockHitResult.getLocation();
			this.playImpactSound(serverLevel, impact);
			this.applyOverchargeAoe(serverLevel, impact, null);
			this.playOverchargeImpactSound(serverLevel, impact);
			this.discard();
			return;
		}
		super.onHitBlock(blockHitResult);
		if (this.level() instanceof ServerLevel serverLevel) {
			this.playImpactSound(serverLevel, blockHitResult.getLocation());
		}
	}

	/**
	 * Picks the padded hit nearest to startVec by squared distance, or returns null when there is
	 * none.
	 */
	protected EntityHitResult findHitEntity(Vec3 startVec, Vec3 endVec) {
		EntityHitResult best = null;
		double bestDist = Double.MAX_VALUE;
		for (EntityHitResult hit : paddedHits(startVec, endVec)) {
			double d = startVec.distanceToSqr(hit.getLocation());
			if (d < bestDist) {
				bestDist = d;
				best = hit;
			}
		}
		return best;
	}

	/**
	 * Returns every padded hit, in the order the level query returned the entities.
	 */
	protected Collection<EntityHitResult> findHitEntities(Vec3 startVec, Vec3 endVec) {
		return paddedHits(startVec, endVec);
	}

	// Hit test against inflated target boxes so shots near the flight path still connect.
	private List<EntityHitResult> paddedHits(Vec3 startVec, Vec3 endVec) {
		// The search box is this arrow's box swept along its motion for this tick, inflated by the
		// padding plus one extra block, so any candidate whose padded box could meet the path is
		// included.
		AABB aabb = this.getBoundingBox().expandTowards(this.getDeltaMovement()).inflate(HIT_PAD_XZ + 1.0D, HIT_PAD_Y + 1.0D, HIT_PAD_XZ + 1.0D);
		List<EntityHitResult> res = new ArrayList<>();
		for (Entity entity : this.level().getEntities(this, aabb, this::canHitEntity)) {
			AABB box = entity.getBoundingBox().inflate(HIT_PAD_XZ, HIT_PAD_Y, HIT_PAD_XZ);
			// A start point already inside a padded box counts as a hit at that point, with no
			// clipping.
			if (box.contains(startVec)) {
				res.add(new EntityHitResult(entity, startVec));
				continue;
			}
			// Otherwise the hit is where the start-to-end segment first enters the padded box; if
			// it never enters, there is no hit.
			Optional<Vec3> clip = box.clip(startVec, endVec);
			clip.ifPresent(vec -> res.add(new EntityHitResult(entity, vec)));
		}
		return res;
	}

	private void applyOverchargeAoe(ServerLevel serverLevel, Vec3 center, Entity directHitTarget) {
		Entity owner = this.getOwner();
		float radius = this.getAoeRadius();
		// Non-overcharged arrows have radius 0 and deal no splash damage.
		if (radius <= 0.0F)
			return;
		DamageSource damageSource = this.damageSources().arrow(this, owner != null ? owner : this);
		// The search box is flatter than it is wide; a radius of 3 gives a vertical half-height of
		// 1.95.
		AABB area = new AABB(center, center).inflate(radius, radius * 0.65D, radius);
		// Dead entities, the owner, spectating players and the direct-hit target are excluded.
		for (LivingEntity target : CombatGeometry.livingEntities(serverLevel, owner, area, entity -> this.canDamage(owner, entity) && entity != directHitTarget)) {
			// Reference point at 55% of the target's height above its feet.
			Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
			double distance = CombatGeometry.multipart(target) ? Math.sqrt(CombatGeometry.distanceToSqr(target, center)) : targetCenter.distanceTo(center);
			// Non-multipart targets get half their width as extra reach; with radius 3 and width
			// 0.6, targets up to 3.3 away are hit.
			if (distance > radius + (CombatGeometry.multipart(target) ? 0.0D : target.getBbWidth() * 0.5D))
				continue;
			// Falloff is 1 − 0.6 × distance / radius, floored at 0.35. Distance 0 gives 1.0, and
			// distance equal to the radius gives 0.4; with radius 3 and distance 1.5 it is 0.7.
			float falloff = (float) Math.max(0.35D, 1.0D - distance / Math.max(0.1D, radius) * 0.6D);
			float ginToAtk = GintoLetztStil.arrowMultiplier(owner);
			// With 10 spirit damage, falloff 0.7 and a multiplier of 1, each splash hit deals 10 ×
			// 0.5 × 0.7 = 3.5.
			float aoeDmg = this.getSpiritDamage() * AOE_DAMAGE_MULTIPLIER * falloff * ginToAtk;
			if (AbilityHurtSound.muted(() -> target.hurtServer(serverLevel, damageSource, aoeDmg))) {
				target.hurtMarked = true;
			}
		}
	}

	private void playOverchargeImpactSound(ServerLevel serverLevel, Vec3 impact) {
		serverLevel.playSound(null, impact.x, impact.y, impact.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.55F, 1.35F);
	}

	private void playImpactSound(ServerLevel serverLevel, Vec3 impact) {
		// Overcharged impacts play louder and lower-pitched than normal ones.
		serverLevel.playSound(null, impact.x, impact.y, impact.z, BleachSounds.SPIRIT_ARROW_IMPACT.get(), SoundSource.PLAYERS, this.isOvercharged() ? 1.1F : 0.85F,
				this.isOvercharged() ? 0.82F : 1.15F);
	}

	private boolean canDamage(Entity owner, LivingEntity target) {
		// The owner is never a splash target. With no owner, the owner comparison always passes.
		return target != null && target.isAlive() && target != owner && (!(target instanceof Player player) || !player.isSpectator());
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		this.entityData.set(BLOOM_COLOR, input.getIntOr("BloomColor", DEFAULT_BLOOM_COLOR));
		this.entityData.set(BLOOM_INTENSITY, input.getFloatOr("BloomIntensity", 1.0F));
		this.entityData.set(OVERCHARGED, input.getBooleanOr("Overcharged", false));
		this.entityData.set(OVERCHARGE_STACKS, Mth.clamp(input.getIntOr("OverchargeStacks", 0), 0, MAX_OVERCHARGE_BONUS_STACKS));
		this.entityData.set(OWNER_UUID, input.getStringOr("OwnerUUID", ""));
		this.setSpiritDamage(input.getFloatOr("SpiritDamage", 0.0F));
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.putInt("BloomColor", this.entityData.get(BLOOM_COLOR));
		output.putFloat("BloomIntensity", this.entityData.get(BLOOM_INTENSITY));
		output.putBoolean("Overcharged", this.entityData.get(OVERCHARGED));
		output.putInt("OverchargeStacks", this.entityData.get(OVERCHARGE_STACKS));
		output.putString("OwnerUUID", this.entityData.get(OWNER_UUID));
		output.putFloat("SpiritDamage", this.entityData.get(SPIRIT_DAMAGE));
	}
}

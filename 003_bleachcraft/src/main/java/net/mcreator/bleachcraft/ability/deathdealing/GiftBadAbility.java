/*
 * Runs the Gift Bad zone for players and NPC casters: a cast registers a ZoneState per owner UUID
 * in ACTIVE_BY_OWNER, plays the cast clip, and after SPREAD_DELAY_TICKS spawns the visual zone and
 * starts a self-rescheduling tick chain. Each scheduled tick re-checks that its state is still
 * active and still the one mapped to the owner, so removing or replacing the entry stops an old
 * chain. Every EFFECT_INTERVAL ticks inside the active window, enemies within a cylinder around
 * the cast origin are slowed, damaged and given a Lethal Dosage stack. The zone ends when the
 * owner dies, leaves the level or the duration passes, and only the last case starts the slot
 * cooldown.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.ability.quincy.QuincyAbilityDamage;
import net.mcreator.bleachcraft.ability.quincy.QuincyKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.entity.GiftBadZoneEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GiftBadAbility {
	public static final int COOLDOWN = 960;

	private static final double REI_COST = 16.0D;
	private static final float ZONE_RADIUS = 16.0F;
	private static final int EXPAND_TICKS = 40;
	private static final int TOTAL_DURATION = 500;
	private static final int FADE_TICKS = 40;
	private static final int ACTIVE_START = EXPAND_TICKS;
	private static final int FADE_START = TOTAL_DURATION - FADE_TICKS;
	private static final int EFFECT_INTERVAL = 20;
	private static final float DAMAGE_PER_SECOND = 1.6F;
	private static final int SLOWNESS_AMPLIFIER = 1;
	private static final int SLOWNESS_DURATION = 30;
	private static final double VERTICAL_RANGE = 3.0D;
	private static final String CAST_CLIP = "deathdealing_gift_bad_cast";
	private static final int CAST_CLIP_TICKS = 42;
	/**
	 * The first value from the layout is taken as seconds and turned into ticks, so a value of
	 * 0.55 becomes round(11.0) = 11 ticks.
	 */
	private static final int SPREAD_DELAY_TICKS =
			Math.round(DeathdealingLayout.nums("GIFT_BAD", "spread", 0.55F, 2.55F)[0] * 20.0F);

	/**
	 * One zone per owner UUID; scheduled tasks compare the mapped value against their own state,
	 * so this map decides which tick chain is still live.
	 */
	private static final Map<UUID, ZoneState> ACTIVE_BY_OWNER = new ConcurrentHashMap<>();
	private static final String NPC_KEY = "dd_gift_bad";

	private GiftBadAbility() {
	}

	/**
	 * Checks run in order: side and level, the Schrift, Lethal Overdrive (which hands off to
	 * GiftBadOverdrive), an already active zone, and the Reiryoku cost, which is spent only once
	 * every earlier check has passed.
	 */
	public static boolean tryUse(ServerPlayer player, int slot1to9) {
		if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide())
			return false;
		if (!GiftBallAbility.hasDeathdealing(player)) {
			sendActionBar(player, "Deathdealing Schrift required.");
			return false;
		}
		if (LethalOverdrive.isActive(player))
			return GiftBadOverdrive.tryUse(player, slot1to9);
		if (ACTIVE_BY_OWNER.containsKey(player.getUUID())) {
			sendActionBar(player, "Gift Bad is already active.");
			return false;
		}
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			sendActionBar(player, "Not enough Reiryoku for Gift Bad.");
			return false;
		}
		begin(level, player, slot1to9);
		return true;
	}

	/**
	 * The state is stored before the delayed spread, so a second cast during the wind-up is
	 * already rejected, and a clear during the wind-up stops the spawn.
	 */
	private static void begin(ServerLevel level, LivingEntity player, int slot1To9) {
		ZoneState state = new ZoneState(player.getUUID(), slot1To9, player.position(), level);
		ACTIVE_BY_OWNER.put(player.getUUID(), state);

		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, CAST_CLIP, CAST_CLIP_TICKS,
				false, 1.0F);

		KendoScheduler.runLater(level, SPREAD_DELAY_TICKS, () -> {
			if (!state.active || ACTIVE_BY_OWNER.get(state.ownerId) != state)
				return;
			playCastSound(level, state.origin);
			GiftBadZoneEntity visualZone =
					GiftBadZoneEntity.spawn(level, state.origin, state.ownerId, ZONE_RADIUS);
			if (visualZone != null)
				state.visualEntityId = visualZone.getUUID();
			tickZone(level, state, 0);
		});
	}

	public static boolean isActive(ServerPlayer player) {
		return player != null && ACTIVE_BY_OWNER.containsKey(player.getUUID());
	}

	public static int npcCastTicks() {
		return CAST_CLIP_TICKS;
	}

	/**
	 * The first effect pulse fires at zone age ACTIVE_START, which counts from the spread, not
	 * from the cast.
	 */
	public static int npcFirstPulseTicks() {
		return SPREAD_DELAY_TICKS + EXPAND_TICKS;
	}

	/**
	 * NPC casts pay no Reiryoku and use slot 0; the busy flag lasts only as long as the cast clip,
	 * while npcPool reports the zone itself.
	 */
	public static boolean useNpc(LivingEntity caster) {
		if (!GintoServer.npcCaster(caster) || ACTIVE_BY_OWNER.containsKey(caster.getUUID())
				|| LethalOverdrive.isActive(caster))
			return false;
		ServerLevel level = (ServerLevel) caster.level();
		begin(level, caster, 0);
		GintoServer.npcBusy(caster, NPC_KEY, level.getGameTime() + CAST_CLIP_TICKS);
		return true;
	}

	public static boolean npcActive(LivingEntity caster) {
		return caster != null && GintoServer.npcBusy(caster, NPC_KEY);
	}

	public static boolean npcPool(LivingEntity caster) {
		return caster != null && ACTIVE_BY_OWNER.containsKey(caster.getUUID());
	}

	/**
	 * Players are skipped here; they go through clearRuntimeState.
	 */
	public static void npcClear(LivingEntity caster) {
		if (caster == null || caster instanceof ServerPlayer)
			return;
		GintoServer.npcFree(caster, NPC_KEY);
		GiftBadOverdrive.npcClear(caster);
		ZoneState state = ACTIVE_BY_OWNER.remove(caster.getUUID());
		if (state != null) {
			state.active = false;
			discardVisualZone(state);
		}
	}

	public static void clearRuntimeState(ServerPlayer player) {
		if (player == null)
			return;
		GiftBadOverdrive.clearRuntimeState(player);
		ZoneState state = ACTIVE_BY_OWNER.remove(player.getUUID());
		if (state != null)
			state.active = false;
	}

	/**
	 * Age 0 runs with no delay and each later age one tick after the last. Pulses land at ages 40,
	 * 60 … 440 (below FADE_START 460), which makes 21 pulses of 1.6 damage each.
	 */
	private static void tickZone(ServerLevel level, ZoneState state, int age) {
		KendoScheduler.runLater(level, age == 0 ? 0 : 1, () -> {
			if (!state.active || ACTIVE_BY_OWNER.get(state.ownerId) != state)
				return;
			LivingEntity owner = GintoServer.caster(level.getServer(), level, state.ownerId);
			if (owner == null || !owner.isAlive() || owner.level() != level) {
				// Early termination passes false, so no cooldown starts when the owner dies or
				// changes level.
				cleanup(state, false);
				return;
			}
			if (age > TOTAL_DURATION) {
				cleanup(state, true);
				return;
			}

			// Pulses only run from ACTIVE_START onward, where this is always the full ZONE_RADIUS.
			float radius = currentRadius(age);
			if (age < FADE_START && age >= ACTIVE_START && age % EFFECT_INTERVAL == 0)
				applyZoneEffects(level, owner, state, radius);
			tickZone(level, state, age + 1);
		});
	}

	private static void applyZoneEffects(ServerLevel level, LivingEntity owner, ZoneState state, float radius) {
		if (radius < 0.5F)
			return;
		AABB box = new AABB(
				state.origin.x - radius, state.origin.y - VERTICAL_RANGE, state.origin.z - radius,
				state.origin.x + radius, state.origin.y + VERTICAL_RANGE, state.origin.z + radius);
		List<LivingEntity> targets = CombatGeometry.livingEntities(
				level,
				owner,
				box,
				target -> isValidTarget(owner, target)
						&& isWithinHorizontalRadius(target, state.origin, radius));
		// invulnerableTime is cleared before the hit so recent damage from other sources cannot
		// absorb the pulse, and cleared again after a hit so later hits are not blocked by it. The
		// slow, the stack and the particles apply even when the damage does not land.
		for (LivingEntity target : targets) {
			target.addEffect(new MobEffectInstance(
					MobEffects.SLOWNESS, SLOWNESS_DURATION, SLOWNESS_AMPLIFIER, false, false, true), owner);
			target.invulnerableTime = 0;
			boolean damaged = QuincyAbilityDamage.hurt(
					level, target, NpcQuincySupport.attackSource(owner), DAMAGE_PER_SECOND);
			if (damaged) {
				target.invulnerableTime = 0;
				target.hurtMarked = true;
			}
			LethalDosageHelper.addStack(target, owner);
			spawnTargetSizzle(level, target);
		}
	}

	/**
	 * NPC casters use NPC targeting rules. A null caster falls through to the cast and returns
	 * false. Player casters spare themselves, party members, allies, spectators, dead targets and
	 * creative players.
	 */
	private static boolean isValidTarget(LivingEntity caster, LivingEntity target) {
		if (caster != null && !(caster instanceof ServerPlayer))
			return NpcQuincySupport.isValidTarget(caster, target);
		ServerPlayer owner = (ServerPlayer) caster;
		if (owner == null || target == null || !target.isAlive() || target.isSpectator())
			return false;
		if (owner == target || PartyRelations.isSameParty(owner, target) || owner.isAlliedTo(target))
			return false;
		return !(target instanceof ServerPlayer player && player.isCreative());
	}

	/**
	 * Uses the point of the target's box nearest the centre in X and Z, so a large mob whose edge
	 * touches the circle counts. Multipart entities pass if any region is in range.
	 */
	private static boolean isWithinHorizontalRadius(LivingEntity target, Vec3 center, double radius) {
		if (CombatGeometry.multipart(target))
			return CombatGeometry.regions(target).stream()
					.anyMatch(region -> region.horizontalDistanceToSqr(center) <= radius * radius);
		AABB box = target.getBoundingBox();
		double closestX = Mth.clamp(center.x, box.minX, box.maxX);
		double closestZ = Mth.clamp(center.z, box.minZ, box.maxZ);
		double dx = closestX - center.x;
		double dz = closestZ - center.z;
		return dx * dx + dz * dz <= radius * radius;
	}

	/**
	 * Ease-out curve: at age 20, t = 0.5 and 0.5^2.4 ≈ 0.19, so the radius is about 16 × 0.81 ≈
	 * 13.
	 */
	private static float currentRadius(int age) {
		if (age <= 0)
			return 0.0F;
		if (age >= ACTIVE_START)
			return ZONE_RADIUS;
		float t = age / (float) ACTIVE_START;
		// Expand quickly at first, then gently settle to full radius.
		return ZONE_RADIUS * (1.0F - (float) Math.pow(1.0F - t, 2.4D));
	}

	private static void cleanup(ZoneState state, boolean startCooldown) {
		// The two-argument remove only drops this exact state, so a newer zone under the same
		// owner is left in place.
		ACTIVE_BY_OWNER.remove(state.ownerId, state);
		state.active = false;
		discardVisualZone(state);
		if (!startCooldown)
			return;
		// The cooldown goes only to an online player; NPC owners have no slot to cool down.
		ServerPlayer owner = state.level.getServer().getPlayerList().getPlayer(state.ownerId);
		if (owner != null)
			QuincyKidoAbilityDispatcher.startCooldownExternal(owner, state.slot1to9, COOLDOWN);
	}

	private static void discardVisualZone(ZoneState state) {
		if (state == null || state.visualEntityId == null)
			return;
		Entity entity = state.level.getEntity(state.visualEntityId);
		// The type check keeps a reused or foreign UUID from discarding an unrelated entity.
		if (entity instanceof GiftBadZoneEntity)
			entity.discard();
		state.visualEntityId = null;
	}

	private static void spawnTargetSizzle(ServerLevel level, LivingEntity target) {
		level.sendParticles(ParticleTypes.WITCH,
				target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(),
				4, 0.25D, 0.25D, 0.25D, 0.02D);
	}

	private static void playCastSound(ServerLevel level, Vec3 origin) {
		// Falls back to a vanilla sound when the mod sound is not registered; the bubble pop
		// follows two ticks later in either case.
		if (BleachSounds.GIFT_BAD_CAST.isBound())
			level.playSound(null, origin.x, origin.y, origin.z, BleachSounds.GIFT_BAD_CAST.get(),
					SoundSource.PLAYERS, 1.0F, 1.0F);
		else
			level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.SLIME_BLOCK_PLACE,
					SoundSource.PLAYERS, 1.5F, 1.0F);
		KendoScheduler.runLater(level, 2, () -> level.playSound(null, origin.x, origin.y, origin.z,
				SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS, 0.8F, 1.0F));
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		if (player != null && message != null && !message.isEmpty())
			player.sendSystemMessage(Component.literal(message), true);
	}

	private static final class ZoneState {
		private final UUID ownerId;
		private final int slot1to9;
		private final Vec3 origin;
		private final ServerLevel level;
		private UUID visualEntityId;
		/**
		 * Volatile because scheduled tasks read it to decide whether to keep going.
		 */
		private volatile boolean active = true;

		private ZoneState(UUID ownerId, int slot1to9, Vec3 origin, ServerLevel level) {
			this.ownerId = ownerId;
			this.slot1to9 = slot1to9;
			this.origin = origin;
			this.level = level;
		}
	}
}

/*
 * Runs the server side of the Gift Ball throw, for players with the Deathdealing Schrift and for
 * NPC casters. Players start a charge that records the game time and release it later, and the
 * charge level comes from how many ticks passed. NPCs store a pending charge and a scheduled task
 * throws it when the hold time ends. Both paths end in throwBall, which spawns the projectile,
 * records it under its caster's UUID and, during Lethal Overdrive, schedules extra mini balls. The
 * clear methods and forgetProjectile use that per-caster record so that live balls can be
 * discarded or untracked later.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.entity.GiftBallEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class GiftBallAbility {
	private static final double REI_COST = 10.0;
	private static final double INITIAL_SPEED = 0.5;
	private static final double TARGET_RANGE = 16.0;
	private static final double LATERAL_TOLERANCE = 3.0;
	private static final double CHARGE_AOE_BONUS_PER_LEVEL = 0.2;
	/**
	 * One charge level is gained per 12 ticks, so a full level 5 takes 60 ticks; NPC hold times
	 * use the same rate.
	 */
	private static final int CHARGE_TIME_PER_LEVEL = 12;
	private static final int MAX_CHARGE_LEVEL = 5;
	private static final String THROW_CLIP = "deathdealing_gift_ball_throw";
	private static final int THROW_CLIP_TICKS = 38;
	/**
	 * Holds at most one pending charge per player, keyed by UUID; startCharging refuses while an
	 * entry exists.
	 */
	private static final Map<UUID, ChargeState> CHARGING_BY_OWNER = new ConcurrentHashMap<>();
	/**
	 * Live ball UUIDs per caster, including overdrive minis; forgetProjectile drops an owner's
	 * entry once its set becomes empty.
	 */
	private static final Map<UUID, Set<UUID>> ACTIVE_PROJECTILES_BY_OWNER = new ConcurrentHashMap<>();
	// Pending NPC charges, one per caster.
	private static final Map<UUID, NpcCharge> NPC_CHARGES = new ConcurrentHashMap<>();
	/**
	 * Busy key passed to GintoServer, so the NPC busy state for this ability can be set, checked
	 * and freed on its own.
	 */
	private static final String NPC_KEY = "dd_gift_ball";
	/** Ticks an NPC stays busy after the release for the throw. */
	public static final int NPC_THROW_COMMIT = 19;

	private GiftBallAbility() {
	}

	/**
	 * Checks run in order (server level, Schrift, target in sight, Reiryoku), so Reiryoku is only
	 * spent once a target has been found.
	 */
	public static boolean tryUse(ServerPlayer player, int chargeLevel) {
		if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide()) {
			return false;
		}
		if (!hasDeathdealing(player)) {
			sendActionBar(player, "Deathdealing Schrift required.");
			return false;
		}
		LivingEntity target = findTargetInSight(level, player);
		if (target == null) {
			sendActionBar(player, "Gift Ball needs a target in sight.");
			return false;
		}
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			sendActionBar(player, "Not enough Reiryoku for Gift Ball.");
			return false;
		}
		// Out-of-range levels are clamped, so -3 throws at level 0 and 9 throws at level 5.
		int clampedCharge = Mth.clamp(chargeLevel, 0, MAX_CHARGE_LEVEL);
		Vec3 look = safeNormalize(player.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
		if (throwBall(level, player, target, null, look, clampedCharge) == null) {
			sendActionBar(player, "Gift Ball failed to form.");
			return false;
		}
		return true;
	}

	/** Spawns and throws a Gift Ball, shared by the player and NPC paths. */
	private static GiftBallEntity throwBall(ServerLevel level, LivingEntity caster, @Nullable LivingEntity target,
			@Nullable Vec3 aimPoint, Vec3 look, int charge) {
		// Spawns half a block ahead of the eyes along the look direction and 0.2 below eye height.
		Vec3 spawn = caster.getEyePosition(1.0F).add(look.scale(0.5D)).add(0.0D, -0.2D, 0.0D);
		GiftBallEntity projectile = GiftBallEntity.spawn(level, caster, target, aimPoint, spawn, look.scale(INITIAL_SPEED), charge);
		if (projectile == null) {
			return null;
		}
		// Recording the ball here lets discardBalls remove it if the caster is cleared while it is
		// in flight.
		ACTIVE_PROJECTILES_BY_OWNER.computeIfAbsent(caster.getUUID(), ignored -> ConcurrentHashMap.newKeySet()).add(projectile.getUUID());
		if (caster instanceof ServerPlayer player) {
			AbilityUtils.forceSwing(player);
		}
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, THROW_CLIP, THROW_CLIP_TICKS, false, 1.0F);
		playCastSound(level, caster);
		if (LethalOverdrive.isActive(caster)) {
			scheduleOverdriveMinis(level, caster, projectile, target, look);
		}
		return projectile;
	}

	// --- NPC casting ---

	private record NpcCharge(long releaseTick, int level, @Nullable UUID targetId) {
	}

	/**
	 * Hold time for a level, e.g. level 3 gives 36 ticks, and a negative level gives 0.
	 */
	public static int npcChargeTicks(int level) {
		return Mth.clamp(level, 0, MAX_CHARGE_LEVEL) * CHARGE_TIME_PER_LEVEL;
	}

	/**
	 * Starts charging a Gift Ball for an NPC and throws it once the charge time is up.
	 *
	 * @return whether the charge began; {@code false} if one is already pending or the given
	 *         target can't be aimed at.
	 */
	public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target, int chargeLevel) {
		// Only one pending charge per NPC; a second call while one is stored returns false.
		if (!GintoServer.npcCaster(caster) || NPC_CHARGES.containsKey(caster.getUUID())) {
			return false;
		}
		LivingEntity aimed = target == null ? null : GintoServer.npcTarget(caster, target, TARGET_RANGE, true);
		// A given target that can't be aimed at cancels the cast.
		if (target != null && aimed == null) {
			return false;
		}
		ServerLevel level = (ServerLevel) caster.level();
		int charge = Mth.clamp(chargeLevel, 0, MAX_CHARGE_LEVEL);
		int hold = npcChargeTicks(charge);
		// Release is stored as an absolute game time, e.g. game time 1000 at level 2 gives 1024,
		// and the NPC stays busy until 1043.
		NpcCharge state = new NpcCharge(level.getGameTime() + hold, charge, aimed == null ? null : aimed.getUUID());
		NPC_CHARGES.put(caster.getUUID(), state);
		// Busy through the charge plus the throw commit.
		GintoServer.npcBusy(caster, NPC_KEY, state.releaseTick() + NPC_THROW_COMMIT);
		// A level 0 charge throws at once, inside this call, instead of going through the
		// scheduler.
		if (hold <= 0) {
			npcRelease(caster, level, state);
		} else {
			KendoScheduler.runLater(level, hold, () -> npcRelease(caster, level, state));
		}
		return true;
	}

	private static void npcRelease(LivingEntity caster, ServerLevel level, NpcCharge state) {
		// The two-argument remove only succeeds if the stored charge still equals this one, so a
		// release whose charge was cleared by npcClear does nothing.
		if (!NPC_CHARGES.remove(caster.getUUID(), state)) {
			// Cleared or replaced since this release was scheduled.
			return;
		}
		// A caster that died, was removed or changed level throws nothing, and its busy state is
		// freed at once.
		if (!caster.isAlive() || caster.isRemoved() || caster.level() != level) {
			GintoServer.npcFree(caster, NPC_KEY);
			return;
		}
		// The remembered target is re-checked at 1.5 times the range (24 blocks); if that fails, a
		// fresh sight search picks a target.
		LivingEntity target = state.targetId() != null && level.getEntity(state.targetId()) instanceof LivingEntity living
				? GintoServer.npcTarget(caster, living, TARGET_RANGE * 1.5D, false) : null;
		if (target == null) {
			target = findTargetInSight(level, caster);
		}
		Vec3 look = safeNormalize(caster.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
		@Nullable Vec3 aimPoint = null;
		if (target != null) {
			// Aim at the target's middle rather than along the caster's look direction.
			Vec3 toTarget = target.position().add(0.0, target.getBbHeight() * 0.5D, 0.0).subtract(caster.getEyePosition(1.0F));
			look = safeNormalize(toTarget, look);
		} else {
			// With no target, the ball aims at the block the caster is looking at, or at a point
			// 16 blocks ahead if nothing is hit.
			BlockHitResult hit = GintoServer.blockHit(caster, TARGET_RANGE);
			aimPoint = hit != null ? hit.getLocation() : caster.getEyePosition(1.0F).add(look.scale(TARGET_RANGE));
		}
		// On success the busy state is kept so it runs out at the time set in useNpc; only a
		// failed spawn frees it early.
		if (throwBall(level, caster, target, aimPoint, look, state.level()) == null) {
			GintoServer.npcFree(caster, NPC_KEY);
		}
	}

	/**
	 * Stays true after the throw while the busy state lasts, unlike npcCharging, which only covers
	 * the hold.
	 */
	public static boolean npcActive(LivingEntity caster) {
		return caster != null && (NPC_CHARGES.containsKey(caster.getUUID()) || GintoServer.npcBusy(caster, NPC_KEY));
	}

	public static boolean npcCharging(LivingEntity caster) {
		return caster != null && NPC_CHARGES.containsKey(caster.getUUID());
	}

	/**
	 * Drops an NPC's pending charge, its busy state and its live balls.
	 */
	public static void npcClear(LivingEntity caster) {
		// Players are skipped; their state is cleared through clearRuntimeState.
		if (caster == null || caster instanceof ServerPlayer) {
			return;
		}
		NPC_CHARGES.remove(caster.getUUID());
		GintoServer.npcFree(caster, NPC_KEY);
		discardBalls(caster);
	}

	/**
	 * Layout values with their defaults: 2 minis, 0.08 s split (1.6 ticks, rounded to 2, never
	 * under 1), 55 degrees, 6 blocks per second (0.3 per tick), 16 block seek radius.
	 */
	private static void scheduleOverdriveMinis(ServerLevel level, LivingEntity player, GiftBallEntity main, LivingEntity mainTarget, Vec3 look) {
		int extra = Math.round(DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_ball.extra", 2F));
		int delay = Math.max(1, Math.round(DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_ball.split", 0.08F) * 20F));
		float angle = DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_ball.launch_angle", 55F) * Mth.DEG_TO_RAD;
		float speed = DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_ball.launch_speed", 6F) / 20F;
		float seek = DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_ball.seek_range", 16F);
		KendoScheduler.runLater(level, delay, () -> {
			// The caster is checked again when the task runs, since it may have died or changed
			// level during the delay.
			if (!player.isAlive() || player.level() != level) {
				return;
			}
			// Minis start from where the main ball is at that moment, or from in front of the
			// caster if it is gone.
			Vec3 from = main != null && !main.isRemoved() ? main.position() : player.getEyePosition(1.0F).add(look.scale(0.5D));
			Vec3 here = player.position();
			// NPC casters only pick targets they are allowed to hit.
			boolean npc = !(player instanceof ServerPlayer);
			// The box finds nearby entities and the squared distance check then keeps those within
			// a sphere of the seek radius; the main target is left out.
			List<LivingEntity> others = new ArrayList<>(CombatGeometry.livingEntities(level, player, player.getBoundingBox().inflate(seek),
					e -> e != player && e != mainTarget && e.isAlive() && !e.isSpectator()
							&& e.position().distanceToSqr(here) <= seek * seek
							&& (!npc || NpcQuincySupport.isValidTarget(player, e))));
			// Nearest first, so the first minis take the closest other targets.
			others.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(here)));
			playOriginalCast(level, from, 0.6F, 1.4F);
			for (int i = 0; i < extra; i++) {
				// Sides alternate: even indexes turn by +angle, odd ones by -angle.
				double side = (i % 2 == 0 ? 1.0D : -1.0D) * angle;
				// Rotates the look around the vertical axis and tilts it up by 0.25 before
				// normalizing; with look (0,0,1) and +55 degrees the direction is about (-0.82,
				// 0.25, 0.57) before normalizing.
				Vec3 dir = new Vec3(look.x * Math.cos(side) - look.z * Math.sin(side), look.y + 0.25D,
						look.x * Math.sin(side) + look.z * Math.cos(side)).normalize();
				// Spread across distinct nearby targets, or fall back to the primary target.
				LivingEntity target = others.isEmpty() ? mainTarget : others.get(i % others.size());
				GiftBallEntity mini = GiftBallEntity.spawnMini(level, player, target, from, dir.scale(speed));
				if (mini != null) {
					ACTIVE_PROJECTILES_BY_OWNER.computeIfAbsent(player.getUUID(), ignored -> ConcurrentHashMap.newKeySet()).add(mini.getUUID());
				}
			}
		});
	}

	public static boolean tryUse(ServerPlayer player) {
		return tryUse(player, 0);
	}

	/**
	 * No Reiryoku is spent here; the cost and the target check happen on release through tryUse.
	 */
	public static boolean startCharging(ServerPlayer player, int slot1to9) {
		if (player == null || player.level() == null || player.level().isClientSide()) {
			return false;
		}
		if (!hasDeathdealing(player)) {
			sendActionBar(player, "Deathdealing Schrift required.");
			return false;
		}
		UUID ownerId = player.getUUID();
		if (CHARGING_BY_OWNER.containsKey(ownerId)) {
			return false;
		}
		// The slot is stored only so chargingSlot can report it while the charge lasts.
		CHARGING_BY_OWNER.put(ownerId, new ChargeState(player.level().getGameTime(), slot1to9));
		sendActionBar(player, "Gift Ball charging.");
		return true;
	}

	public static boolean releaseCharging(ServerPlayer player) {
		if (player == null || player.level() == null || player.level().isClientSide()) {
			return false;
		}
		// The charge is removed before the throw, so a throw that fails still ends the charge.
		ChargeState state = CHARGING_BY_OWNER.remove(player.getUUID());
		if (state == null) {
			return false;
		}
		return tryUse(player, chargeLevel(player, state));
	}

	public static void cancelCharging(ServerPlayer player) {
		if (player == null) {
			return;
		}
		CHARGING_BY_OWNER.remove(player.getUUID());
	}

	public static boolean isCharging(ServerPlayer player) {
		return player != null && CHARGING_BY_OWNER.containsKey(player.getUUID());
	}

	/**
	 * Reports the live level from elapsed ticks, so it rises while the player holds the charge.
	 */
	public static int getChargeLevel(ServerPlayer player) {
		ChargeState state = player == null ? null : CHARGING_BY_OWNER.get(player.getUUID());
		return state == null ? 0 : chargeLevel(player, state);
	}

	public static int chargingSlot(ServerPlayer player) {
		ChargeState state = player == null ? null : CHARGING_BY_OWNER.get(player.getUUID());
		return state == null ? 0 : state.slot1to9;
	}

	public static boolean hasDeathdealing(ServerPlayer player) {
		var vars = BleachcraftModVariables.get(player);
		if (vars == null || !vars.Schrift || vars.CurrentSchrift == null) {
			return false;
		}
		// Quotes and spaces are stripped and case ignored, so a stored value of "d" with quotes
		// around it still matches.
		return "D".equals(vars.CurrentSchrift.replace("\"", "").trim().toUpperCase(Locale.ROOT));
	}

	public static void clearRuntimeState(ServerPlayer player) {
		if (player == null) {
			return;
		}
		CHARGING_BY_OWNER.remove(player.getUUID());
		discardBalls(player);
	}

	/**
	 * The set is taken out of the map first, so balls that can't be found are untracked anyway.
	 */
	private static void discardBalls(LivingEntity player) {
		Set<UUID> projectileIds = ACTIVE_PROJECTILES_BY_OWNER.remove(player.getUUID());
		if (projectileIds == null || !(player.level() instanceof ServerLevel level)) {
			return;
		}
		for (UUID projectileId : projectileIds) {
			Entity entity = level.getEntity(projectileId);
			if (entity == null) {
				// Balls that crossed into another dimension are searched for by UUID across all
				// levels.
				entity = level.getEntityInAnyDimension(projectileId);
			}
			if (entity instanceof GiftBallEntity) {
				entity.discard();
			}
		}
	}

	public static void forgetProjectile(UUID ownerId, UUID projectileId) {
		if (ownerId == null || projectileId == null) {
			return;
		}
		Set<UUID> projectiles = ACTIVE_PROJECTILES_BY_OWNER.get(ownerId);
		if (projectiles == null) {
			return;
		}
		projectiles.remove(projectileId);
		if (projectiles.isEmpty()) {
			// The two-argument remove only drops the entry if it is still this same set, so a set
			// that replaced it concurrently stays.
			ACTIVE_PROJECTILES_BY_OWNER.remove(ownerId, projectiles);
		}
	}

	/**
	 * Picks the living entity whose widened box the eye ray meets nearest, out to TARGET_RANGE;
	 * NPC casters also skip targets NpcQuincySupport rejects.
	 */
	private static LivingEntity findTargetInSight(ServerLevel level, LivingEntity player) {
		Vec3 eye = player.getEyePosition(1.0F);
		Vec3 look = safeNormalize(player.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
		Vec3 end = eye.add(look.scale(TARGET_RANGE));
		// The search box grows 16 blocks sideways and 4 vertically, then shifts 8 blocks forward
		// along the horizontal look so it covers the space in front.
		AABB search = player.getBoundingBox().inflate(TARGET_RANGE, 4.0, TARGET_RANGE).move(look.x * (TARGET_RANGE * 0.5), 0.0, look.z * (TARGET_RANGE * 0.5));
		LivingEntity best = null;
		double bestDistSq = Double.MAX_VALUE;
		// Clip the eye ray against each candidate, widened by the lateral tolerance; the nearest hit wins.
		boolean npc = !(player instanceof ServerPlayer);
		for (LivingEntity candidate : CombatGeometry.livingEntities(level, player, search,
				entity -> entity != player && entity.isAlive() && !entity.isSpectator() && (!npc || NpcQuincySupport.isValidTarget(player, entity)))) {
			AABB aimBox = candidate.getBoundingBox().inflate(LATERAL_TOLERANCE);
			Optional<Vec3> hit = CombatGeometry.clip(candidate, eye, end, LATERAL_TOLERANCE);
			Vec3 hitPoint;
			if (hit.isPresent()) {
				hitPoint = hit.get();
			} else if (!CombatGeometry.multipart(candidate) && aimBox.contains(eye)) {
				hitPoint = eye;
			} else {
				continue;
			}
			double hitDistSq = eye.distanceToSqr(hitPoint);
			// Ties keep the earlier candidate, since only a strictly smaller distance replaces the
			// best.
			if (hitDistSq <= TARGET_RANGE * TARGET_RANGE && hitDistSq < bestDistSq) {
				bestDistSq = hitDistSq;
				best = candidate;
			}
		}
		return best;
	}

	private static void spawnCastParticles(ServerLevel level, Vec3 spawn, int chargeLevel) {
		double scale = 1.0D + chargeLevel * CHARGE_AOE_BONUS_PER_LEVEL;
		level.sendParticles(BleachParticleTypes.FLASHSTEP_GREEN, spawn.x, spawn.y, spawn.z, 8 + chargeLevel * 2, 0.2D * scale, 0.2D * scale, 0.2D * scale, 0.03D);
		level.sendParticles(ParticleTypes.WITCH, spawn.x, spawn.y, spawn.z, 6 + chargeLevel, 0.15D * scale, 0.15D * scale, 0.15D * scale, 0.02D);
	}

	/**
	 * Plays the kido sound if it is registered, then the second spawn layer, then the cast sound
	 * at a gain from the layout (default 0.5).
	 */
	private static void playCastSound(ServerLevel level, LivingEntity caster) {
		Vec3 pos = caster.position();
		ServerPlayer player = NpcQuincySupport.player(caster);
		var kido = BleachSounds.KIDO_SOUNDS.get("kido_blast_blast_kido9");
		if (kido != null) {
			DeathdealingSounds.play(level, player, pos, DeathdealingSounds.Pair.mono(kido), 1F, 1F);
		}
		DeathdealingSounds.play(level, player, pos, DeathdealingSounds.GIFT_BALL_SPAWN_LAYER2, 1F, 1F);
		playOriginalCast(level, pos, layoutScalar("ORIGINAL_GIFT_BALL_GAIN", 0.5F), 1F);
	}

	/**
	 * Returns the export's value only if it is a numeric JSON primitive; a missing entry, string
	 * or object gives the fallback.
	 */
	static float layoutScalar(String export, float fallback) {
		JsonElement e = DeathdealingLayout.root().get(export);
		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsFloat() : fallback;
	}

	private static void playOriginalCast(ServerLevel level, Vec3 pos, float volume, float pitch) {
		if (BleachSounds.GIFT_BALL_CAST.isBound()) {
			level.playSound(null, pos.x, pos.y, pos.z, BleachSounds.GIFT_BALL_CAST.get(), SoundSource.PLAYERS, volume, pitch);
		} else {
			// The fallback squish ignores the given volume and pitch.
			level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 1.0F, 0.8F);
		}
	}

	/**
	 * Vectors with squared length under 1e-6 can't be normalized well, so the fallback is used,
	 * and +Z if the fallback is also near zero.
	 */
	private static Vec3 safeNormalize(Vec3 vector, Vec3 fallback) {
		if (vector.lengthSqr() < 1.0E-6) {
			return fallback.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : fallback.normalize();
		}
		return vector.normalize();
	}

	private static int chargeLevel(ServerPlayer player, ChargeState state) {
		if (player == null || player.level() == null || state == null) {
			return 0;
		}
		// Elapsed time is floored at zero, e.g. 30 ticks gives level 2 and 70 ticks is clamped to
		// 5.
		long elapsed = Math.max(0L, player.level().getGameTime() - state.startTick);
		return Mth.clamp((int) (elapsed / CHARGE_TIME_PER_LEVEL), 0, MAX_CHARGE_LEVEL);
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		if (player == null || message == null || message.isEmpty()) {
			return;
		}
		// The true flag shows the message in the action bar rather than in chat.
		player.sendSystemMessage(Component.literal(message), true);
	}

	/**
	 * Start game time and hotbar slot of a player's charge.
	 */
	private record ChargeState(long startTick, int slot1to9) {
	}
}

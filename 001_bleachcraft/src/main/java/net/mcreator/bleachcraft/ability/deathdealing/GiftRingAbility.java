/*
 * Runs the Gift Ring ability for players and NPC casters. A cast stores one RingState per owner in
 * a shared map, spawns a GiftRingEntity as its visual, and starts a per-tick loop that reschedules
 * itself on KendoScheduler. The loop moves the state from charging to tracking, then to shrinking
 * or stunlocking, and each tick copies position, scale and phase onto the visual entity. Players
 * enter through tryUse or startCharging, which check Schrift, Vollstandig, combat control and
 * Reiryoku; NPCs enter through useNpc with an optional pre-aimed target. Each ending path marks
 * the state inactive and removes it from the map, which is what stops the loop.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoHitGeometry;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.ability.quincy.NpcSchriftState;
import net.mcreator.bleachcraft.ability.quincy.QuincyAbilityDamage;
import net.mcreator.bleachcraft.ability.quincy.QuincyKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.entity.GiftRingEntity;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class GiftRingAbility {

	/**
	 * Cooldown in ticks handed to the Kido dispatcher when the ring fires, not when the cast
	 * starts.
	 */
	public static final int COOLDOWN = 840;

	/**
	 * Reiryoku spent per player cast; useNpc performs no spend.
	 */
	private static final double REI_COST = 18.0;
	private static final int CHARGE_LOCK_TICKS = 600;

	/**
	 * Minimum charge for a manual release to fire rather than only prime; it is also where the
	 * ease-out segment of chargingScale ends.
	 */
	private static final int MIN_CHARGE_TICKS = 20;

	/**
	 * Length of each growth step in chargingScale after the first MIN_CHARGE_TICKS; each step
	 * moves between values of 1 + level/3.
	 */
	private static final int CHARGE_TIME_PER_LEVEL = 20;
	private static final int MAX_CHARGE_LEVEL = 3;
	private static final int FULL_CHARGE_AUTO_FIRE_TICKS = 80;

	/**
	 * TRACKING_TIMEOUT doubles under Lethal Overdrive. STUN_DURATION is the hard CC length and the
	 * divisor of the stunlock scale ramp, while EXPLOSION_DELAY ends the stunlock before it.
	 */
	private static final int TRACKING_TIMEOUT = 160;
	private static final int STUN_DURATION = 80;
	private static final int EXPLOSION_DELAY = 60;
	private static final int SHRINK_DURATION = 15;

	/**
	 * Homing speed is in blocks per tick. TARGET_RANGE bounds every search box and ray.
	 * IMPACT_PROXIMITY is the distance to the target's mid-height that triggers impact.
	 */
	private static final double HOMING_SPEED = 1.2;
	private static final int FIZZLE_TICKS = 7;
	private static final double TARGET_RANGE = 24.0;
	private static final double IMPACT_PROXIMITY = 1.5;

	/**
	 * Base damage lands at the end of shrinking or at the start of a stunlock; explosion damage
	 * lands when the stunlock ends. damageTarget scales both under Lethal Overdrive.
	 */
	private static final float BASE_DAMAGE = 22.0f;
	private static final float EXPLOSION_DAMAGE = 18.0f;

	/**
	 * Upper bound on Reiryoku taken from a player target per hit.
	 */
	private static final int REIATSU_STEAL = 25;

	private static final String CLIP_READY = "deathdealing_gift_ring_ready";
	private static final String CLIP_THROW = "deathdealing_gift_ring_throw";
	private static final String CLIP_RECOVER = "deathdealing_gift_ring_recover";
	/**
	 * THROW_TICKS is the delay from the throw clip to the recover clip and also the length of the
	 * NPC busy window; RELEASE_TICKS is the charge tick at which tickCharging fires on its own.
	 */
	private static final int THROW_TICKS = 15;
	private static final int RELEASE_TICKS = 13;

	/**
	 * Charge tick from which chargeLevel becomes 1; before it the level is 0.
	 */
	private static final int KNOT_TICKS = 12;

	private static final int RECOVER_TICKS = 20;

	/**
	 * At most one live ring per owner UUID. Tick callbacks compare the mapped value with their own
	 * state by identity, so replacing or removing an entry ends the old loop on its next run.
	 */
	private static final Map<UUID, RingState> ACTIVE_BY_OWNER = new ConcurrentHashMap<>();

	/**
	 * Busy key under which GintoServer tracks an NPC's throw window.
	 */
	private static final String NPC_KEY = "dd_gift_ring";

	public static int releaseTicks() {
		return RELEASE_TICKS;
	}

	public static int shrinkTicks() {
		return SHRINK_DURATION;
	}

	public static double homingSpeed() {
		return HOMING_SPEED;
	}

	/**
	 * Refuses unless GintoServer treats the caster as an NPC caster, its form is active and it has
	 * no live ring. With a nearby entity, GintoServer.npcTarget must accept it within TARGET_RANGE
	 * or the cast is refused; an accepted entity becomes a fixed target that the per-tick search
	 * won't replace. Passes slot 0 and spends no Reiryoku.
	 */
	public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity nearby) {
		if (!GintoServer.npcCaster(caster) || !formActive(caster) || npcRingOut(caster))
			return false;
		var aim = nearby == null ? null : GintoServer.npcTarget(caster, nearby, TARGET_RANGE, false);
		if (nearby != null && aim == null)
			return false;
		ServerLevel level = (ServerLevel) caster.level();
		begin(level, caster, 0, aim);
		// The busy mark runs until game time plus THROW_TICKS, independent of how long the ring
		// stays out.
		GintoServer.npcBusy(caster, NPC_KEY, level.getGameTime() + THROW_TICKS);
		return true;
	}

	/**
	 * Reports only the THROW_TICKS busy window from useNpc; npcRingOut reports the ring itself.
	 */
	public static boolean npcActive(LivingEntity caster) {
		return caster != null && GintoServer.npcBusy(caster, NPC_KEY);
	}

	/**
	 * True in every phase, so an NPC can't start a second ring while the first is still tracking
	 * or detonating.
	 */
	public static boolean npcRingOut(LivingEntity caster) {
		RingState s = caster == null ? null : ACTIVE_BY_OWNER.get(caster.getUUID());
		return s != null && s.active;
	}

	/**
	 * Players are skipped and left to clearRuntimeState. Clearing the active flag makes the
	 * pending tick callback return without rescheduling.
	 */
	public static void npcClear(LivingEntity caster) {
		if (caster == null || caster instanceof ServerPlayer)
			return;
		GintoServer.npcFree(caster, NPC_KEY);
		RingState st = ACTIVE_BY_OWNER.remove(caster.getUUID());
		if (st != null) {
			st.active = false;
			discardVisualRing(st);
		}
	}

	private GiftRingAbility() {
	}

	/**
	 * A repeated press while charging is refused here; everything else goes through the full
	 * checks in startCharging.
	 */
	public static boolean tryUse(ServerPlayer player, int slot1to9) {
		if (isCharging(player))
			return false;
		return startCharging(player, slot1to9);
	}

	/**
	 * Checks run in order and the Reiryoku spend comes last, so a refused cast costs nothing. An
	 * active ring blocks a new one, and only a ring past charging sends a message, so presses
	 * during charging fail silently.
	 */
	public static boolean startCharging(ServerPlayer player, int slot1to9) {
		if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide())
			return false;
		RingState existing = ACTIVE_BY_OWNER.get(player.getUUID());
		if (existing != null && existing.active) {
			if (existing.phase == Phase.CHARGING) {
				return false;
			}
			sendActionBar(player, "Gift Ring is already active.");
			return false;
		}
		if (!GiftBallAbility.hasDeathdealing(player)) {
			sendActionBar(player, "Deathdealing Schrift required.");
			return false;
		}
		if (!isVollstandigActive(player)) {
			sendActionBar(player, "Gift Ring requires Vollstandig.");
			return false;
		}
		if (!CombatControlService.canAct(player, CombatAction.ELEMENT_HOLD)) {
			sendActionBar(player, "Cannot charge Gift Ring right now.");
			return false;
		}
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			sendActionBar(player, "Not enough Reiryoku for Gift Ring.");
			return false;
		}
		begin(level, player, slot1to9, null);
		return true;
	}

	/**
	 * Shared start for players and NPCs. The ring begins 2.5 blocks above the caster's feet,
	 * facing the look direction, or +Z if that vector is near zero. Putting the state in the map
	 * replaces any earlier state for this owner. The visual id is kept only if the spawn returned
	 * an entity.
	 */
	private static void begin(ServerLevel level, LivingEntity player, int slot1to9, LivingEntity fixedTarget) {
		RingState state = new RingState(player.getUUID(), slot1to9, level, ringPosition(player),
				safeNormalize(player.getLookAngle(), new Vec3(0.0, 0.0, 1.0)));
		if (fixedTarget != null) {
			state.targetId = fixedTarget.getUUID();
			state.fixedTarget = true;
		}
		ACTIVE_BY_OWNER.put(player.getUUID(), state);
		GiftRingEntity visual = GiftRingEntity.spawn(level, player.getUUID(), state.position, state.ringScale,
				state.chargeLevel, visualPhase(state.phase));
		if (visual != null)
			state.visualEntityId = visual.getUUID();
		// The delayed recover clip looks the caster up again by UUID, so it does nothing if the
		// caster has gone or died by then.
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, CLIP_THROW, 18, false, 1.0f);
		UUID ownerId = player.getUUID();
		KendoScheduler.runLater(level, THROW_TICKS, () -> {
			LivingEntity o = GintoServer.caster(level.getServer(), level, ownerId);
			if (o != null && o.isAlive())
				BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(o, CLIP_RECOVER, RECOVER_TICKS, false, 1.0f);
		});
		playCastSound(level, player.position());
		scheduleCastScore(level, ownerId);
		// Age 0 makes the first loop step run with no delay.
		tickRing(level, state, 0);
	}

	/**
	 * Only a ring still in CHARGING can be released; a ring in any later phase returns false.
	 */
	public static boolean releaseCharging(ServerPlayer player) {
		RingState state = player == null ? null : ACTIVE_BY_OWNER.get(player.getUUID());
		if (state == null || !state.active || state.phase != Phase.CHARGING)
			return false;
		return releaseCasting(player, state);
	}

	public static boolean isCharging(ServerPlayer player) {
		RingState s = player == null ? null : ACTIVE_BY_OWNER.get(player.getUUID());
		return s != null && s.active && s.phase == Phase.CHARGING;
	}

	/**
	 * Returns 0 when the player has no active ring.
	 */
	public static int getChargeLevel(ServerPlayer player) {
		RingState s = player == null ? null : ACTIVE_BY_OWNER.get(player.getUUID());
		return s != null && s.active ? s.chargeLevel : 0;
	}

	/**
	 * Ends a player's ring in any phase; removing it from the map and clearing active both stop
	 * the tick loop.
	 */
	public static void clearRuntimeState(ServerPlayer player) {
		if (player == null)
			return;
		RingState state = ACTIVE_BY_OWNER.remove(player.getUUID());
		if (state != null) {
			state.active = false;
			discardVisualRing(state);
		}
		clearChargeLock(player);
	}

	/**
	 * With at least MIN_CHARGE_TICKS of charge the ring fires now. With less, the press only
	 * clears ownerStillHolding and reports the ring as primed, and the ring keeps charging until
	 * tickCharging fires it. Returns true in both cases.
	 */
	private static boolean releaseCasting(ServerPlayer player, RingState state) {
		if (state.phase != Phase.CHARGING)
			return false;
		if (state.chargingTicks >= MIN_CHARGE_TICKS) {
			fireRing(player, state);
		} else {
			state.ownerStillHolding = false;
			clearChargeLock(player);
			sendActionBar(player, "Gift Ring primed.");
		}
		return true;
	}

	/**
	 * Each run first checks that the state is active and still the mapped one. It then checks that
	 * the owner is present, alive, in the same level and still in form, and any failure ends the
	 * ring through cleanup. After the phase handler runs, the visual is updated and the next run
	 * is scheduled one tick later, but only if the handler left the ring active.
	 */
	private static void tickRing(ServerLevel level, RingState state, int age) {
		KendoScheduler.runLater(level, age == 0 ? 0 : 1, () -> {
			if (!state.active || ACTIVE_BY_OWNER.get(state.ownerId) != state)
				return;
			LivingEntity owner = GintoServer.caster(level.getServer(), level, state.ownerId);
			if (owner == null || !owner.isAlive() || owner.level() != level || !formActive(owner)) {
				cleanup(state, owner, true);
				return;
			}
			switch (state.phase) {
			case CHARGING -> tickCharging(level, owner, state);
			case TRACKING -> tickTracking(level, owner, state);
			case SHRINKING -> tickShrinking(level, owner, state);
			case STUNLOCKING -> tickStunlocking(level, owner, state);
			}
			if (state.active) {
				updateVisualRing(level, state);
				tickRing(level, state, age + 1);
			}
		});
	}

	/**
	 * Keeps the ring above the owner's head and its forward on the owner's look, holding the old
	 * forward when the look is near zero. Example: at tick 12 chargeLevel becomes 1 and the scale
	 * is 1 − 0.4² = 0.84; at tick 13 the ring fires.
	 */
	private static void tickCharging(ServerLevel level, LivingEntity owner, RingState state) {
		state.chargingTicks++;
		state.chargeLevel = state.chargingTicks >= KNOT_TICKS ? 1 : 0;
		state.ringScale = chargingScale(state.chargingTicks, state.chargeLevel);
		state.position = ringPosition(owner);
		state.forward = safeNormalize(owner.getLookAngle(), state.forward);
		// A null search result keeps the previous target id rather than clearing it.
		LivingEntity target = state.fixedTarget ? null : findTarget(level, owner);
		if (target != null)
			state.targetId = target.getUUID();
		if (state.chargingTicks >= RELEASE_TICKS)
			fireRing(owner, state);
	}

	/**
	 * Moves the ring to TRACKING; any call outside CHARGING or before RELEASE_TICKS is sent to
	 * cleanup instead. The scale is raised to at least 1. A fixed target that died or became
	 * invalid is dropped. If no target is left, a fresh search runs. A non-fixed stored target is
	 * kept as is, and tickTracking checks it.
	 */
	private static void fireRing(LivingEntity owner, RingState state) {
		if (state.phase != Phase.CHARGING || state.chargingTicks < RELEASE_TICKS) {
			cleanup(state, owner, true);
			return;
		}
		state.phase = Phase.TRACKING;
		state.trackingTicks = 0;
		state.ringScale = Math.max(1.0f, state.ringScale);
		LivingEntity target = state.targetId == null ? null : getLiving(state.level, state.targetId);
		if (target != null && state.fixedTarget && (!target.isAlive() || !isValidTarget(owner, target)))
			target = null;
		if (target == null) {
			target = findTarget(state.level, owner);
			state.targetId = target == null ? null : target.getUUID();
		}
		// startCooldown guards itself, so the cooldown starts at most once per state.
		clearChargeLock(owner);
		startCooldown(owner, state);
	}

	/**
	 * Timeout is 160 ticks, or 320 under Lethal Overdrive, and detonates the ring in place. A
	 * target that died, turned spectator, was removed, changed level or got more than 36 blocks
	 * from the ring is dropped for good, because this phase never searches again.
	 */
	private static void tickTracking(ServerLevel level, LivingEntity owner, RingState state) {
		state.trackingTicks++;
		if (state.trackingTicks >= TRACKING_TIMEOUT * (LethalOverdrive.isActive(owner) ? 2 : 1)) {
			playImpactEffects(level, owner, state.position);
			detonate(state, owner, state.position);
			return;
		}
		LivingEntity target = state.targetId == null ? null : getLiving(level, state.targetId);
		if (target != null && (!target.isAlive() || target.isSpectator() || target.isRemoved()
				|| target.level() != level || target.position().distanceTo(state.position) > 36.0)) {
			target = null;
			state.targetId = null;
		}
		Vec3 move;
		// Without a target the ring drifts straight ahead at 0.6 blocks per tick, and fizzleTicks
		// is never reset. The ring therefore fizzles on its seventh targetless tick, after 6 × 0.6
		// = 3.6 blocks.
		if (target == null) {
			state.fizzleTicks++;
			if (state.fizzleTicks >= FIZZLE_TICKS) {
				fizzle(state);
				return;
			}
			move = safeNormalize(state.forward, new Vec3(0.0, 0.0, 1.0)).scale(0.6);
		} else {
			// Homing aims at mid-height. Example: a still target 10 blocks away is closed in eight
			// moves of 1.2, down to 0.4 blocks, and hit on the ninth tick.
			Vec3 targetPos = centerOf(target);
			Vec3 toTarget = targetPos.subtract(state.position);
			if (toTarget.length() < IMPACT_PROXIMITY) {
				performImpact(level, owner, state, target);
				return;
			}
			move = safeNormalize(toTarget, state.forward).scale(HOMING_SPEED);
			// Updating forward keeps the last heading if the target is lost later.
			state.forward = safeNormalize(move, state.forward);
		}
		state.position = state.position.add(move);
	}

	/**
	 * At MAX_CHARGE_LEVEL the ring applies hard CC for STUN_DURATION and hits at once. Below that
	 * level it shrinks onto the target and hits when shrinking ends. Both branches record the
	 * target in stunnedTargetId and snap the ring to its mid-height. Only the stunlock branch sets
	 * hasDealtInitialDamage.
	 */
	private static void performImpact(ServerLevel level, LivingEntity owner, RingState state, LivingEntity target) {
		if (state.hasDealtInitialDamage)
			return;

		if (state.chargeLevel >= MAX_CHARGE_LEVEL) {

			state.phase = Phase.STUNLOCKING;
			state.stunnedTargetId = target.getUUID();
			state.stunTicks = 0;
			state.position = centerOf(target);
			CombatControlService.applyHardCc(owner, target, STUN_DURATION, true, "gift_ring_stunlock");
			damageTarget(level, owner, target, BASE_DAMAGE);
			stealReiatsu(owner, target);
			LethalDosageHelper.addStack(target, owner);
			state.hasDealtInitialDamage = true;
			playImpactEffects(level, owner, eyeOf(target));
			return;
		}
		state.phase = Phase.SHRINKING;
		state.stunnedTargetId = target.getUUID();
		state.shrinkTicks = 0;
		state.shrinkStartScale = Math.max(0.1f, state.ringScale);
		state.position = centerOf(target);
	}

	private static Vec3 eyeOf(LivingEntity target) {
		return target.getEyePosition();
	}

	/**
	 * Over SHRINK_DURATION ticks the ring follows the target and shrinks linearly to 10% of its
	 * start scale: from 1.0 it is 0.7 at tick 5 and 0.1 at tick 15. Damage, the Reiatsu steal and
	 * a Lethal Dosage stack apply only if the target is still alive then. The ring detonates
	 * either way, at the target's eyes or at its last position.
	 */
	private static void tickShrinking(ServerLevel level, LivingEntity owner, RingState state) {
		state.shrinkTicks++;
		LivingEntity target = state.stunnedTargetId == null ? null : getLiving(level, state.stunnedTargetId);
		if (target != null && target.isAlive()) {
			state.position = centerOf(target);
			float progress = state.shrinkTicks / (float) SHRINK_DURATION;
			state.ringScale = Math.max(0.1f, state.shrinkStartScale * (1.0f - progress * 0.9f));
		}
		if (state.shrinkTicks < SHRINK_DURATION)
			return;
		if (target != null && target.isAlive()) {
			damageTarget(level, owner, target, BASE_DAMAGE);
			stealReiatsu(owner, target);
			LethalDosageHelper.addStack(target, owner);
		}
		Vec3 at = target != null ? eyeOf(target) : state.position;
		playImpactEffects(level, owner, at);
		detonate(state, owner, at);
	}

	/**
	 * Each tick pins the target: velocity is zeroed, hurtMarked is set so the new motion is sent
	 * to clients, and fall distance is reset. The scale grows as 1 + stunTicks/80 × 1.5 and
	 * reaches 2.125 at tick 60, when EXPLOSION_DELAY ends the lock.
	 */
	private static void tickStunlocking(ServerLevel level, LivingEntity owner, RingState state) {
		state.stunTicks++;
		LivingEntity target = state.stunnedTargetId == null ? null : getLiving(level, state.stunnedTargetId);
		if (target != null && target.isAlive()) {
			state.position = centerOf(target);
			target.setDeltaMovement(Vec3.ZERO);
			target.hurtMarked = true;
			target.fallDistance = 0.0;
			state.ringScale = 1.0f + (state.stunTicks / (float) STUN_DURATION) * 1.5f;
		}
		if (state.stunTicks >= EXPLOSION_DELAY) {
			if (target != null && target.isAlive()) {
				damageTarget(level, owner, target, EXPLOSION_DAMAGE);
			}
			detonate(state, owner, target != null ? eyeOf(target) : state.position);
		}
	}

	/**
	 * Only player owners get a cooldown, on the slot they cast from.
	 */
	private static void startCooldown(LivingEntity owner, RingState state) {
		if (state.cooldownStarted)
			return;
		state.cooldownStarted = true;
		if (owner instanceof ServerPlayer player) {
			QuincyKidoAbilityDispatcher.startCooldownExternal(player, state.slot1to9, COOLDOWN);
		}
	}

	/**
	 * The two-argument remove drops the entry only while this state is still the mapped one, so a
	 * newer ring for the same owner survives. A ring that ends while charging also sends an empty
	 * clip of length 0 to the owner and anyone tracking them.
	 */
	private static void cleanup(RingState state, LivingEntity owner, boolean clearChargeLock) {
		boolean charging = state.phase == Phase.CHARGING;
		ACTIVE_BY_OWNER.remove(state.ownerId, state);
		state.active = false;
		discardVisualRing(state);
		if (owner != null && clearChargeLock) {
			clearChargeLock(owner);
			if (charging) {
				BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(owner, "", 0, false, 1.0f);
			}
		}
	}

	/**
	 * Unlike detonate, the visual is told to discard itself 12 ticks later instead of at once. If
	 * the entity isn't found, discardVisualRing clears the id.
	 */
	private static void fizzle(RingState state) {
		ACTIVE_BY_OWNER.remove(state.ownerId, state);
		state.active = false;
		Entity e = state.visualEntityId == null ? null : state.level.getEntity(state.visualEntityId);
		if (e instanceof GiftRingEntity ring) {
			ring.discardIn(12);
			state.visualEntityId = null;
		} else {
			discardVisualRing(state);
		}
	}

	/**
	 * The blast position goes to the visual entity. Damage is applied by the callers before they
	 * call this, not here.
	 */
	private static void detonate(RingState state, LivingEntity owner, Vec3 at) {
		ACTIVE_BY_OWNER.remove(state.ownerId, state);
		state.active = false;
		Entity e = state.visualEntityId == null ? null : state.level.getEntity(state.visualEntityId);
		if (e instanceof GiftRingEntity ring) {
			ring.detonate(at);
			state.visualEntityId = null;
		} else {
			discardVisualRing(state);
		}

	}

	/**
	 * A visual entity that is no longer found has its id cleared so later ticks skip the lookup.
	 * The target sent is the network id of the stunned target if set, else of the tracked target,
	 * or −1 when neither is loaded.
	 */
	private static void updateVisualRing(ServerLevel level, RingState state) {
		if (state.visualEntityId == null || state.position == null)
			return;
		Entity e = level.getEntity(state.visualEntityId);
		if (e instanceof GiftRingEntity ring) {
			ring.updateVisual(state.position, state.ringScale, state.chargeLevel, visualPhase(state.phase));
			UUID targetUuid = state.stunnedTargetId != null ? state.stunnedTargetId : state.targetId;
			Entity target = targetUuid == null ? null : level.getEntity(targetUuid);
			ring.setTargetId(target == null ? -1 : target.getId());
		} else {
			state.visualEntityId = null;
		}
	}

	/**
	 * Clears the id whether or not the entity was still present.
	 */
	private static void discardVisualRing(RingState state) {
		if (state == null || state.visualEntityId == null)
			return;
		Entity e = state.level.getEntity(state.visualEntityId);
		if (e instanceof GiftRingEntity)
			e.discard();
		state.visualEntityId = null;
	}

	/**
	 * Integer phase code for the visual entity, in the same order as the Phase enum.
	 */
	private static int visualPhase(Phase phase) {
		return switch (phase) {
		case CHARGING -> 0;
		case TRACKING -> 1;
		case SHRINKING -> 2;
		case STUNLOCKING -> 3;
		};
	}

	/**
	 * Under Lethal Overdrive the damage is scaled by a layout value passed 1.5 as its fallback;
	 * with 1.5, 22 becomes 33. invulnerableTime is cleared before the hit so earlier damage
	 * doesn't absorb it, and again after a landed hit so the next hit in the chain also lands.
	 */
	private static boolean damageTarget(ServerLevel level, LivingEntity owner, LivingEntity target, float damage) {
		if (LethalOverdrive.isActive(owner)) {
			damage *= DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_ring.damage_scale", 1.5f);
		}
		target.invulnerableTime = 0;
		boolean hit = QuincyAbilityDamage.hurt(level, target, NpcQuincySupport.attackSource(owner), damage);
		if (hit) {
			target.invulnerableTime = 0;
			target.hurtMarked = true;
		}
		return hit;
	}

	/**
	 * Only player targets lose Reiryoku. Between two players the amount is min(25, target's
	 * current Reiryoku), added to the owner up to their effective max, and both are synced; a
	 * target with 10 loses all 10. An NPC owner calls GintoServer.drainRei for 25 instead.
	 */
	private static void stealReiatsu(LivingEntity owner, LivingEntity target) {
		if (target instanceof ServerPlayer tp) {
			if (owner instanceof ServerPlayer ownerPlayer) {
				BleachcraftModVariables.PlayerVariables targetVars = BleachcraftModVariables.get(tp);
				BleachcraftModVariables.PlayerVariables ownerVars = BleachcraftModVariables.get(ownerPlayer);
				if (targetVars == null || ownerVars == null)
					return;
				double stolen = Math.min(REIATSU_STEAL, Math.max(0.0, targetVars.CurrentReiryoku));
				if (stolen <= 0.0)
					return;
				targetVars.CurrentReiryoku = Math.max(0.0, targetVars.CurrentReiryoku - stolen);
				ownerVars.CurrentReiryoku = Math.min(GearStatBonusService.getEffectiveMaxReiryoku(ownerPlayer, ownerVars),
						ownerVars.CurrentReiryoku + stolen);
				targetVars.syncPlayerVariables(tp);
				ownerVars.syncPlayerVariables(ownerPlayer);
			} else {
				GintoServer.drainRei(tp, REIATSU_STEAL);
			}
		}
	}

	/**
	 * Three tiers, in this order: the closest entity on the look ray, then the best entity in a
	 * 30-degree cone, then the nearest valid entity in a box TARGET_RANGE around the owner.
	 */
	private static LivingEntity findTarget(ServerLevel level, LivingEntity owner) {
		LivingEntity lookTarget = findLookTarget(level, owner);
		if (lookTarget != null)
			return lookTarget;
		LivingEntity coneTarget = findTargetInCone(level, owner, 30.0);
		if (coneTarget != null)
			return coneTarget;
		AABB search = owner.getBoundingBox().inflate(TARGET_RANGE);
		LivingEntity nearest = null;
		double nearestDist = Double.MAX_VALUE;
		for (LivingEntity e : CombatGeometry.livingEntities(level, owner, search,
				entity -> isValidTarget(owner, entity))) {

			double d = CombatGeometry.distanceToSqr(owner, e);
			if (d < nearestDist) {
				nearestDist = d;
				nearest = e;
			}
		}
		return nearest;
	}

	/**
	 * Casts a 24-block ray from the eyes along the look, and the candidate whose clip point is
	 * nearest the eyes wins. Starting at TARGET_RANGE + 1 lets any hit along the ray qualify.
	 */
	private static LivingEntity findLookTarget(ServerLevel level, LivingEntity owner) {
		Vec3 eye = owner.getEyePosition(1.0f);
		Vec3 look = safeNormalize(owner.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
		Vec3 end = eye.add(look.scale(TARGET_RANGE));
		AABB search = owner.getBoundingBox().inflate(TARGET_RANGE);
		LivingEntity closest = null;
		double closestDist = TARGET_RANGE + 1.0;
		for (LivingEntity e : CombatGeometry.livingEntities(level, owner, search,
				entity -> isValidTarget(owner, entity))) {

			Optional<Vec3> hit = CombatGeometry.clip(e, eye, end, 0.5);
			if (hit.isPresent()) {
				double d = eye.distanceTo(hit.get());
				if (d < closestDist) {
					closestDist = d;
					closest = e;
				}
			}
		}
		return closest;
	}

	/**
	 * For 30 degrees cosAngle is about 0.866. Multipart entities are tested with
	 * KendoHitGeometry.cone from their closest point; other entities need a dot product of at
	 * least cosAngle. The score rewards both alignment and nearness: dot 1 at 12 blocks scores
	 * 0.5, while dot 0.9 at 6 blocks scores 0.675 and wins.
	 */
	private static LivingEntity findTargetInCone(ServerLevel level, LivingEntity owner, double coneAngle) {
		Vec3 eye = owner.getEyePosition(1.0f);
		Vec3 look = safeNormalize(owner.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
		double cosAngle = Math.cos(Math.toRadians(coneAngle));
		AABB search = owner.getBoundingBox().inflate(TARGET_RANGE);
		LivingEntity best = null;
		double bestScore = -1.0;
		for (LivingEntity e : CombatGeometry.livingEntities(level, owner, search,
				entity -> isValidTarget(owner, entity))) {

			Vec3 toTarget = (CombatGeometry.multipart(e) ? CombatGeometry.closestPoint(e, eye) : centerOf(e)).subtract(eye);
			double dist = toTarget.length();
			// Entities almost at the eye give no usable direction, so they are skipped.
			if (dist < 0.1)
				continue;
			Vec3 toTargetNorm = safeNormalize(toTarget, look);
			double dot = look.dot(toTargetNorm);
			if ((CombatGeometry.multipart(e) ? KendoHitGeometry.cone(e, eye, look, TARGET_RANGE, cosAngle)
					: dot >= cosAngle)) {
				double score = dot * (1.0 - dist / TARGET_RANGE);
				if (score > bestScore) {
					bestScore = score;
					best = e;
				}
			}
		}
		return best;
	}

	/**
	 * Player owners, or a null owner, accept any other living entity that isn't a spectator; NPC
	 * owners defer to NpcQuincySupport.
	 */
	private static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
		if (owner == null || owner instanceof ServerPlayer)
			return target != null && target != owner && target.isAlive() && !target.isSpectator();
		return NpcQuincySupport.isValidTarget(owner, target);
	}

	private static LivingEntity getLiving(ServerLevel level, UUID uuid) {
		Entity entity = uuid == null ? null : level.getEntity(uuid);
		return entity instanceof LivingEntity living ? living : null;
	}

	private static Vec3 centerOf(LivingEntity target) {
		return target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
	}

	private static Vec3 ringPosition(LivingEntity player) {
		return player.position().add(0.0, 2.5, 0.0);
	}

	/**
	 * Up to MIN_CHARGE_TICKS the scale eases out quadratically from 0 to 1, so tick 10 gives 0.75.
	 * After that it moves within each 20-tick step from 1 + level/3 toward 1 + (level+1)/3, capped
	 * at level 3: tick 30 at level 1 gives 1.333 + 0.333 × 0.5 = 1.5.
	 */
	private static float chargingScale(int chargingTicks, int chargeLevel) {
		if (chargingTicks <= MIN_CHARGE_TICKS) {
			float t = chargingTicks / (float) MIN_CHARGE_TICKS;
			return 1.0f - (1.0f - t) * (1.0f - t);
		}
		float subTick = (chargingTicks - MIN_CHARGE_TICKS) % CHARGE_TIME_PER_LEVEL;
		float progress = subTick / (float) CHARGE_TIME_PER_LEVEL;
		float base = 1.0f + (chargeLevel / (float) MAX_CHARGE_LEVEL);
		float next = 1.0f + (Math.min(chargeLevel + 1, MAX_CHARGE_LEVEL) / (float) MAX_CHARGE_LEVEL);
		return base + (next - base) * progress;
	}

	/**
	 * A squared length under 1e-6 means a length under 0.001. Such vectors return the fallback, or
	 * +Z when the fallback is null, instead of being normalized.
	 */
	private static Vec3 safeNormalize(Vec3 vec, Vec3 fallback) {
		if (vec == null || vec.lengthSqr() < 1.0E-6)
			return fallback == null ? new Vec3(0.0, 0.0, 1.0) : fallback;
		return vec.normalize();
	}

	private static boolean isVollstandigActive(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		return vars != null && vars.Vollstandig;
	}

	/**
	 * Players need the Vollstandig flag; other casters need the Schrift letter "D".
	 */
	private static boolean formActive(LivingEntity caster) {
		if (caster instanceof ServerPlayer sp)
			return isVollstandigActive(sp);
		return "D".equals(NpcSchriftState.letter(caster));
	}

	/**
	 * Every charge-lock release point calls this, so behaviour placed here runs at fire, cleanup
	 * and runtime clear.
	 */
	private static void clearChargeLock(LivingEntity player) {
		// Intentionally a no-op.
	}

	/**
	 * Falls back to the vanilla beacon sound when the mod's cast sound isn't bound.
	 */
	private static void playCastSound(ServerLevel level, Vec3 pos) {
		if (BleachSounds.GIFT_RING_CAST.isBound()) {
			level.playSound(null, pos.x, pos.y, pos.z, BleachSounds.GIFT_RING_CAST.get(), SoundSource.PLAYERS, 1.0f,
					1.0f);
		} else {
			level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.0f);
		}
	}

	/**
	 * Timings come from DeathdealingLayout with fallback arguments. The activate sound is placed
	 * at the expand window's start minus 0.150 minus the cast cue, which with the fallbacks is
	 * 0.25 − 0.15 − 0.05 = 0.05 before DeathdealingSounds.ticks converts it. Both delays are
	 * clamped to at least 0.
	 */
	private static void scheduleCastScore(ServerLevel level, UUID ownerId) {
		float castAt = DeathdealingLayout.num("GIFT_RING", "cast_sfx", 0.050f);

		float[] win = DeathdealingLayout.nums("GIFT_RING", "expand", 0.250f, 0.550f);

		int actDelay = Math.max(0, DeathdealingSounds.ticks(win[0] - 0.150 - castAt));

		int dingDelay = Math.max(0, DeathdealingSounds.ticks(
				DeathdealingLayout.num("GIFT_RING_DING", "after", 1.200f)));
		float dingGain = DeathdealingLayout.num("GIFT_RING_DING", "gain", 1.300f);
		playCasterSoundLater(level, ownerId, DeathdealingSounds.GIFT_RING_ACTIVATE, 1.0f, 1.0f, actDelay);
		playCasterSoundLater(level, ownerId, DeathdealingSounds.ding(0), dingGain, 1.0f, dingDelay);
	}

	/**
	 * A delay of zero or less plays the sound at once; otherwise it is scheduled. The caster is
	 * looked up again when the sound plays, so it uses their current position and is skipped if
	 * they died or changed level.
	 */
	private static void playCasterSoundLater(ServerLevel level, UUID ownerId, DeathdealingSounds.Pair p,
			float volume, float pitch, int delay) {
		Runnable play = () -> {
			LivingEntity o = GintoServer.caster(level.getServer(), level, ownerId);
			if (o != null && o.isAlive() && o.level() == level)
				DeathdealingSounds.play(level, NpcQuincySupport.player(o), o.position(), p, volume, pitch);
		};
		if (delay <= 0)
			play.run();
		else
			KendoScheduler.runLater(level, delay, play);
	}

	/**
	 * Lethal Overdrive picks the overdrive impact pair. A vanilla strong-attack sound stands in
	 * when the pair's mono sound is missing or unbound.
	 */
	private static void playImpactEffects(ServerLevel level, LivingEntity owner, Vec3 pos) {
		DeathdealingSounds.Pair p = owner != null && LethalOverdrive.isActive(owner)
				? DeathdealingSounds.GIFT_RING_IMPACT_OVERDRIVE
				: DeathdealingSounds.GIFT_RING_IMPACT;
		if (p.mono() != null && p.mono().isBound())
			DeathdealingSounds.play(level, NpcQuincySupport.player(owner), pos, p, 1.0f, 1.0f);
		else
			level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 1.0f, 1.0f);

	}

	/**
	 * The overlay flag set to true puts the text on the action bar instead of in chat.
	 */
	private static void sendActionBar(ServerPlayer player, String message) {
		if (player == null || message == null || message.isEmpty())
			return;
		player.sendSystemMessage(Component.literal(message), true);
	}

	/**
	 * CHARGING leads to TRACKING, which moves to SHRINKING or STUNLOCKING depending on charge
	 * level, or ends directly on timeout or fizzle.
	 */
	private enum Phase {
		CHARGING, TRACKING, SHRINKING, STUNLOCKING
	}

	/**
	 * Mutable per-cast state. Only active is volatile, because it is read by the loop and cleared
	 * by the clear methods.
	 */
	private static final class RingState {
		private final UUID ownerId;
		private final int slot1to9;
		private final ServerLevel level;
		private volatile boolean active = true;
		private Phase phase = Phase.CHARGING;
		private Vec3 position;
		private Vec3 forward;
		/**
		 * targetId is the homing target. fixedTarget stops charging ticks from replacing it.
		 * stunnedTargetId is the target locked in at impact.
		 */
		private UUID targetId;
		private boolean fixedTarget;
		private UUID stunnedTargetId;
		/**
		 * One counter per phase, each starting at zero when its phase begins.
		 */
		private int chargingTicks;
		private int trackingTicks;
		private int fizzleTicks;
		private int shrinkTicks;
		private int stunTicks;
		private int chargeLevel;
		private float ringScale;
		private float shrinkStartScale = 1.0f;
		private boolean ownerStillHolding = true;
		private boolean cooldownStarted;
		/**
		 * Set only in the stunlock branch of performImpact; it blocks any later impact for this
		 * state.
		 */
		private boolean hasDealtInitialDamage;
		private UUID visualEntityId;

		private RingState(UUID ownerId, int slot1to9, ServerLevel level, Vec3 position, Vec3 forward) {
			this.ownerId = ownerId;
			this.slot1to9 = slot1to9;
			this.level = level;
			this.position = position;
			this.forward = forward;
		}
	}
}

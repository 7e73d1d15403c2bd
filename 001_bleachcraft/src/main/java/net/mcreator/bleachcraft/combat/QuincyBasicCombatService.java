/*
 * Runs Quincy-style ranged weapons (bows, guns and the Los Lobos pistol) on the server. It turns
 * the client's M1 START, HELD, RELEASE and CANCEL input, plus a post-tick update, into taps, bow
 * combos, charged holds, continuous fire, ammo use and reloads. Per-player RuntimeState lives in
 * STATES: the input handlers create it, and clearState removes it when the weapon becomes invalid
 * or on logout, dimension change, respawn, vehicle entry or ability lockout. A shot runs through
 * startSequence, then processSequence, then firePatternShot, then fireHitscanShot, which applies
 * aim assist, fan and spread, traces blocks, picks a target and deals damage. Ammo is kept in the
 * weapon stack's custom data, and most state changes end in syncState, which sends HUD state to
 * the shooter.
 */
package net.mcreator.bleachcraft.combat;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.quincy.QuincyAbilityDamage;
import net.mcreator.bleachcraft.ability.quincy.QuincyLichtSchild;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoLetztStil;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.BowAttackDebugPayload;
import net.mcreator.bleachcraft.network.QuincyM1Payload;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * All behaviour is static; the only mutable data is the per-player map STATES, so the same state
 * is reached from network input and from tick events.
 */
public final class QuincyBasicCombatService {
	public static final int TAP_CUTOFF_TICKS = 6;
	/**
	 * Extra reload ticks added when a Los Lobos reload starts on the same tick as a shot; the
	 * reload animation is also scheduled this many ticks later, so the shot clip runs first.
	 */
	private static final int LOS_LOBOS_SHOT_CLIP_TICKS = 10;
	/**
	 * Custom-data key holding the owner's UUID string; isOwner lets any player use a stack whose
	 * value is missing or empty.
	 */
	private static final String OWNER_UUID_TAG = "bc_owner_uuid";
	/**
	 * Parsed by resolveSound; if it does not resolve to a registered sound event, the registered
	 * unsheathe sound is used instead.
	 */
	private static final String RELOAD_SOUND = "bleachcraft:quincy_unsheathe";
	/**
	 * Sentinel animation name: triggerAnimation forwards it on the ranged channel but sends an
	 * empty visionary animation rather than a named clip.
	 */
	private static final String STOP_MELEE_ANIMATION = "__stop_melee";
	/**
	 * Beam colour used whenever a pattern's visualColorOverride is negative.
	 */
	private static final int DEFAULT_REISHI_COLOR = 0x4A90D9;
	/**
	 * Upper bound on the client-reported hold length used to rebuild a missed press; a report of
	 * 500 ticks is treated as 200, so pressStartTick becomes now - 200.
	 */
	private static final int MAX_RECONSTRUCTED_HOLD_TICKS = 200;
	/**
	 * The VSS charge glow appears only once the hold has charged for this many ticks.
	 */
	private static final int VSS_CHARGE_AIM_READY_DELAY_TICKS = 15;
	/**
	 * Minimum gap between two VSS charge-glow bursts.
	 */
	private static final int VSS_CHARGE_VFX_INTERVAL_TICKS = 3;
	/**
	 * A client muzzle position older than this many ticks is ignored, and the server-computed
	 * origin is used for visuals.
	 */
	private static final int CLIENT_MUZZLE_STALE_TICKS = 8;
	/**
	 * Squared limit, so a client muzzle point may lie at most 3 blocks from the player's eye.
	 */
	private static final double CLIENT_MUZZLE_MAX_DISTANCE_SQ = 9.0D;
	/**
	 * Shortest slow duration for a shot; held slows are renewed for this window on each refresh,
	 * so they lapse about two ticks after refreshing stops.
	 */
	private static final int MIN_SHOT_SLOW_TICKS = 2;
	/**
	 * A single fixed modifier id, so each new slow replaces the previous one instead of stacking.
	 */
	private static final Identifier MOVEMENT_SLOW_MOD_ID = Identifier.fromNamespaceAndPath("bleachcraft", "quincy_ranged_m1_slow");
	/**
	 * Keyed by player UUID; it is a concurrent map because it is reached from packet handling as
	 * well as from tick events.
	 */
	private static final Map<UUID, RuntimeState> STATES = new ConcurrentHashMap<>();

	private QuincyBasicCombatService() {
	}

	/**
	 * Same as a report with zero held ticks and no client muzzle positions.
	 */
	public static void handleInput(ServerPlayer player, QuincyM1Payload.Action action) {
		handleInput(player, action, 0);
	}

	public static void handleInput(ServerPlayer player, QuincyM1Payload.Action action, int heldTicks) {
		handleInput(player, action, heldTicks, null, null);
	}

	/**
	 * Main input entry. The vehicle and lockout checks run before any state is created, so those
	 * cases only tear state down. Client muzzle origins are stored before dispatch, so a shot
	 * fired by this same packet can already use them for visuals.
	 */
	public static void handleInput(ServerPlayer player, QuincyM1Payload.Action action, int heldTicks, Vec3 clientRightMuzzle, Vec3 clientLeftMuzzle) {
		if (player == null || action == null)
			return;
		// Riding either of these vehicles cancels any ranged action and drops the player's state.
		if (player.getVehicle() instanceof BawaBawaEntity || player.getVehicle() instanceof SubmarineEntity) {
			cancelForVehicle(player);
			return;
		}
		// While the Licht Schild lock is active, only a START press is reported as denied, but
		// every action clears the ranged state.
		if (QuincyLichtSchild.locksAbilities(player)) {
			if (action == QuincyM1Payload.Action.START)
				QuincyLichtSchild.denyAbilityUse(player);
			cancelForLockout(player);
			return;
		}

		// State is created here rather than in the handlers, so muzzle positions from the very
		// first packet can be stored.
		RuntimeState state = STATES.computeIfAbsent(player.getUUID(), ignored -> new RuntimeState());
		updateClientMuzzleOrigins(player, state, now(player), clientRightMuzzle, clientLeftMuzzle);
		switch (action) {
			case START -> startPress(player);
			case HELD -> heldPress(player, heldTicks);
			case RELEASE -> releasePress(player);
			case CANCEL -> cancelPress(player);
			// Any other action value is handled like CANCEL.
			default -> cancelPress(player);
		}
	}

	/**
	 * A clear is sent to the client only when state existed, so players who never used a ranged
	 * weapon get no clear packets.
	 */
	public static void cancelForVehicle(ServerPlayer player) {
		if (player == null)
			return;
		boolean hadState = STATES.containsKey(player.getUUID());
		clearState(player, hadState);
	}

	/**
	 * Behaves the same as cancelForVehicle; it exists as a separate entry point for ability
	 * lockouts.
	 */
	public static void cancelForLockout(ServerPlayer player) {
		if (player == null)
			return;
		boolean hadState = STATES.containsKey(player.getUUID());
		clearState(player, hadState);
	}

	public static boolean isQuincyBowStack(ItemStack stack) {
		return QuincyRangedWeaponProfiles.isQuincyBowStack(stack);
	}

	public static boolean isQuincyRangedStack(ItemStack stack) {
		return QuincyRangedWeaponProfiles.isQuincyRangedStack(stack);
	}

	/**
	 * The bow check looks at the stack alone (the off-hand is replaced by an empty stack) and then
	 * applies every ranged-user rule.
	 */
	public static boolean isValidQuincyBowUser(ServerPlayer player, ItemStack stack) {
		QuincyRangedWeaponProfile profile = QuincyRangedWeaponProfiles.forStacks(stack, ItemStack.EMPTY);
		return profile != null && profile.isBow() && isValidQuincyRangedUser(player, stack);
	}

	public static boolean isValidQuincyRangedUser(ServerPlayer player) {
		ActiveWeapon active = getActiveWeapon(player);
		return active != null && isValidQuincyRangedUser(player, active.main);
	}

	/**
	 * Requires a living, non-spectator player who is not riding a submarine. The stack must
	 * resolve to a profile on its own, the player must meet that profile's race or Los Lobos
	 * rules, and the stack must be unowned or owned by this player.
	 */
	public static boolean isValidQuincyRangedUser(ServerPlayer player, ItemStack stack) {
		QuincyRangedWeaponProfile profile = QuincyRangedWeaponProfiles.forStacks(stack, ItemStack.EMPTY);
		return player != null
				&& player.isAlive()
				&& !player.isSpectator()
				&& !(player.getVehicle() instanceof SubmarineEntity)
				&& profile != null
				&& isValidProfileUser(player, profile)
				&& isOwner(player, stack);
	}

	/**
	 * Client-side counterpart of isValidQuincyBowUser that accepts any Player.
	 */
	public static boolean isValidQuincyBowUserClient(Player player, ItemStack stack) {
		QuincyRangedWeaponProfile profile = QuincyRangedWeaponProfiles.forStacks(stack, ItemStack.EMPTY);
		return profile != null && profile.isBow() && isValidQuincyRangedUserClient(player, stack);
	}

	public static boolean isValidQuincyRangedUserClient(Player player) {
		if (player == null || player.level() == null)
			return false;
		// getActiveWeaponClient may return a drawn stack that has no profile; the check below
		// rejects it.
		return isValidQuincyRangedUserClient(player, getActiveWeaponClient(player));
	}

	/**
	 * Mirrors the server rules for any Player and adds a null-level guard.
	 */
	public static boolean isValidQuincyRangedUserClient(Player player, ItemStack stack) {
		QuincyRangedWeaponProfile profile = QuincyRangedWeaponProfiles.forStacks(stack, ItemStack.EMPTY);
		return player != null
				&& player.level() != null
				&& player.isAlive()
				&& !player.isSpectator()
				&& !(player.getVehicle() instanceof SubmarineEntity)
				&& profile != null
				&& isValidProfileUser(player, profile)
				&& isOwner(player, stack);
	}

	public static boolean isQuincyRangedFocus(ServerPlayer player) {
		return player != null && isValidQuincyRangedUser(player);
	}

	/**
	 * Post-tick driver. The order matters: vehicle cancel, then slow cleanup when there is no
	 * state, then weapon validity, then bow item use, then reload, then the running sequence, then
	 * the press or hold. Only one branch runs per tick, so a reload blocks sequences and holds
	 * until it finishes.
	 */
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		if (player.getVehicle() instanceof BawaBawaEntity || player.getVehicle() instanceof SubmarineEntity) {
			cancelForVehicle(player);
			return;
		}
		RuntimeState state = STATES.get(player.getUUID());
		if (state == null) {
			// With no state, this still strips any slow modifier left on the player.
			removeMovementSlow(player);
			return;
		}

		long now = now(player);
		ActiveWeapon active = getActiveWeapon(player);
		// Switching to a weapon without a profile, or one the player may not use, ends everything
		// and clears the HUD.
		if (active == null || !isValidQuincyRangedUser(player, active.main)) {
			clearState(player, true);
			return;
		}

		// Starting the vanilla bow use animation while a bow press or sequence is active cancels
		// the press.
		if (active.profile.isBow() && player.isUsingItem() && (state.sequence != null || state.pressing)) {
			cancelPress(player);
			return;
		}

		if (state.reloadUntil > 0L) {
			processReload(player, state, active, now);
			return;
		}

		if (state.sequence != null) {
			processSequence(player, state, active, now);
			return;
		}

		if (state.pressing) {
			// Clamped at zero so the hold length is never negative.
			long heldTicks = Math.max(0L, now - state.pressStartTick);
			// The same ladder as heldPress, so holds start, stream and charge from ticks alone
			// even when no HELD packets arrive.
			if (!state.holdStarted && active.profile.hold != null && heldTicks >= active.profile.holdThresholdTicks) {
				startHoldAction(player, state, active, now);
			} else if (state.holdStarted && active.profile.holdFireMode == QuincyRangedWeaponProfile.HoldFireMode.CONTINUOUS) {
				fireContinuousGunHold(player, state, active, now);
			} else if (state.holdStarted && isReleaseHeldMode(active.profile)) {
				refreshReleaseHeldHold(player, state, active, now);
			} else {
				syncState(player, state, active, now);
			}
			return;
		}
		// Idle state: only the timed shot slow is kept up or expired.
		updateMovementSlow(player, state, active, now);
	}

	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// On logout nothing is sent back, because the player is leaving.
		if (event.getEntity() instanceof ServerPlayer player)
			clearState(player, false);
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearState(player, true);
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearState(player, true);
	}

	/**
	 * Decays bloom from the time since the last shot before anything else. An invalid weapon drops
	 * the state. During a reload, a running sequence or a cooldown the press is dropped, not
	 * queued, and only the HUD is refreshed. Otherwise a fresh press is armed from this tick.
	 */
	private static void startPress(ServerPlayer player) {
		long now = now(player);
		ActiveWeapon active = getActiveWeapon(player);
		RuntimeState state = STATES.computeIfAbsent(player.getUUID(), ignored -> new RuntimeState());
		updateBloom(state, active == null ? null : active.profile, now);

		if (!isValidRangedOwner(player, active)) {
			clearState(player, true);
			return;
		}
		// Sets up or normalises the ammo tags on the stack before any ammo read.
		ensureAmmo(active.main, active.profile);
		if (state.reloadUntil > now) {
			syncState(player, state, active, now);
			return;
		}
		if (state.sequence != null || now < state.nextActionTick) {
			syncState(player, state, active, now);
			return;
		}

		// Every hold field is reset, so counters, charge timing and loop animation from an earlier
		// press do not carry into this one.
		state.pressing = true;
		state.holdStarted = false;
		state.holdConsumedUntilRelease = false;
		state.pressStartTick = now;
		state.pressProfileId = active.profile.id;
		state.nextHoldShotTick = 0L;
		state.lastLoopAnimationTick = Long.MIN_VALUE;
		state.continuousHoldShotsFired = 0;
		clearReleaseChargeTiming(state);
		syncState(player, state, active, now);
	}

	/**
	 * Handles HELD packets. If the server missed START, or the weapon profile changed mid-press,
	 * the press is rebuilt from the client's held count. The same hold ladder as the tick handler
	 * then runs.
	 */
	private static void heldPress(ServerPlayer player, int clientHeldTicks) {
		long now = now(player);
		ActiveWeapon active = getActiveWeapon(player);
		RuntimeState state = STATES.computeIfAbsent(player.getUUID(), ignored -> new RuntimeState());
		updateBloom(state, active == null ? null : active.profile, now);

		if (!isValidRangedOwner(player, active)) {
			clearState(player, true);
			return;
		}
		if (state.reloadUntil > now || state.sequence != null) {
			syncState(player, state, active, now);
			return;
		}
		// After a one-shot hold has fired on its threshold, further HELD packets do nothing until
		// release; continuous mode is excluded because it keeps firing while held.
		if (state.holdConsumedUntilRelease && active.profile.holdFireMode != QuincyRangedWeaponProfile.HoldFireMode.CONTINUOUS) {
			syncState(player, state, active, now);
			return;
		}

		if (!state.pressing || !active.profile.id.equals(state.pressProfileId)) {
			state.pressing = true;
			state.holdStarted = false;
			state.holdConsumedUntilRelease = false;
			state.pressProfileId = active.profile.id;
			// The press start is moved back by the client's count. At now 1000 with 12 reported
			// ticks, pressStartTick is 988, so a hold threshold of 10 would be met on this same
			// call.
			state.pressStartTick = now - sanitizeHeldTicks(clientHeldTicks);
			state.nextHoldShotTick = 0L;
			state.lastLoopAnimationTick = Long.MIN_VALUE;
			state.continuousHoldShotsFired = 0;
			clearReleaseChargeTiming(state);
		}

		int heldTicks = (int) Math.max(0L, now - state.pressStartTick);
		if (!state.holdStarted && active.profile.hold != null && heldTicks >= active.profile.holdThresholdTicks) {
			startHoldAction(player, state, active, now);
		} else if (state.holdStarted && active.profile.holdFireMode == QuincyRangedWeaponProfile.HoldFireMode.CONTINUOUS) {
			fireContinuousGunHold(player, state, active, now);
		} else if (state.holdStarted && isReleaseHeldMode(active.profile)) {
			refreshReleaseHeldHold(player, state, active, now);
		} else {
			syncState(player, state, active, now);
		}
	}

	/**
	 * Handles RELEASE. A release with no armed press only clears hold leftovers or resyncs. A
	 * release after a profile switch clears the state. A charged or long enough hold goes through
	 * tryFireHeldRelease, and anything shorter fires a bow tap or gun tap.
	 */
	private static void releasePress(ServerPlayer player) {
		RuntimeState state = STATES.get(player.getUUID());
		if (state == null)
			return;

		long now = now(player);
		ActiveWeapon active = getActiveWeapon(player);
		updateBloom(state, active == null ? null : active.profile, now);

		// This covers releasing after an instant hold already fired, or after a reload or sequence
		// cleared pressing; the hold flags and slow are cleared so the next press starts clean.
		if (!state.pressing) {
			if (state.holdStarted || state.holdConsumedUntilRelease) {
				state.holdStarted = false;
				state.holdConsumedUntilRelease = false;
				state.nextHoldShotTick = 0L;
				clearReleaseChargeTiming(state);
				clearMovementSlow(player, state);
				syncState(player, state, active, now);
			} else if (state.sequence != null || state.reloadUntil > now) {
				syncState(player, state, active, now);
			}
			return;
		}

		// Releasing after the profile changed since the press abandons the action entirely instead
		// of firing the new weapon.
		if (!isValidRangedOwner(player, active) || !active.profile.id.equals(state.pressProfileId)) {
			clearState(player, true);
			return;
		}

		// Cleared before firing, because startSequence and the tap paths expect the press to be
		// over.
		state.pressing = false;
		// A charging hold in a release mode fires its hold pattern using the full held length.
		if (state.holdStarted && isReleaseHeldMode(active.profile) && tryFireHeldRelease(player, state, active, (int) Math.max(0L, now - state.pressStartTick), now)) {
			return;
		}
		int heldTicks = (int) Math.max(0L, now - state.pressStartTick);
		// Any other profile held past its threshold also goes through tryFireHeldRelease; only
		// shorter presses reach the tap fallbacks.
		if (tryFireHeldRelease(player, state, active, heldTicks, now))
			return;
		if (active.profile.isBow()) {
			fireBowTap(player, state, active, now);
		} else {
			fireGunRelease(player, state, active, now);
		}
	}

	/**
	 * Cancels only the press, hold and sequence. Ammo, bloom, bow combo step, cooldown and any
	 * reload in progress stay, and the state entry itself is kept.
	 */
	private static void cancelPress(ServerPlayer player) {
		RuntimeState state = STATES.get(player.getUUID());
		if (state == null)
			return;
		state.pressing = false;
		state.holdStarted = false;
		state.holdConsumedUntilRelease = false;
		state.pressProfileId = "";
		state.sequence = null;
		state.nextHoldShotTick = 0L;
		state.continuousHoldShotsFired = 0;
		clearReleaseChargeTiming(state);
		clearMovementSlow(player, state);
		stopAnimation(player);
		syncState(player, state, getActiveWeapon(player), now(player));
	}

	/**
	 * Bow tap with a five-stage combo. The first shot is delayed to the stage's release tick, and
	 * the cooldown covers the whole stage animation.
	 */
	private static void fireBowTap(ServerPlayer player, RuntimeState state, ActiveWeapon active, long now) {
		if (now < state.nextActionTick) {
			syncState(player, state, active, now);
			return;
		}
		// Combo window: a gap shorter than bowComboMinTicks ignores the tap. A gap longer than the
		// previous stage's duration plus bowComboMaxTicks restarts at stage 0. If stage 1 lasted
		// 12 ticks and the max were 8, a gap over 20 at step 2 restarts the combo.
		if (state.bowComboStep > 0) {
			long gap = now - state.bowLastShotTick;
			if (gap < active.profile.bowComboMinTicks) {
				syncState(player, state, active, now);
				return;
			}
			if (gap > QuincyBowComboTiming.durationTicks(Math.max(0, state.bowComboStep - 1)) + active.profile.bowComboMaxTicks) {
				state.bowComboStep = 0;
			}
		}

		QuincyRangedWeaponProfile.ShotPattern pattern = selectBowPattern(active.profile, state.bowComboStep);
		if (pattern == null) {
			syncState(player, state, active, now);
			return;
		}
		// A false return means the shot could not start; startSequence has already begun a reload
		// if ammo was short.
		if (!startSequence(player, state, active, pattern, false, now))
			return;

		int stage = state.bowComboStep;
		// Replaces the sequence's start tick, so the arrow leaves on the animation's release
		// frame. Bow taps add no interval between shots, so every shot of the pattern fires on
		// that tick.
		state.sequence.nextShotTick = now + QuincyBowComboTiming.releaseTick(stage);
		triggerAnimation(player, QuincyBowComboTiming.clip(stage));
		// The combo steps run 0 through 4 and then wrap to 0.
		state.bowComboStep = (stage + 1) % 5;
		state.bowLastShotTick = now;
		// Cooldown is at least the full stage animation, so the next tap cannot cut the current
		// clip short.
		state.nextActionTick = Math.max(state.nextActionTick, now + QuincyBowComboTiming.durationTicks(stage));
		// Processed at once, so a stage with release tick 0 fires on this same call.
		processSequence(player, state, active, now);
	}

	/**
	 * Step 4 uses the finisher and step 1 uses the second pattern when they exist; every other
	 * step, or a missing special pattern, uses the tap pattern.
	 */
	private static QuincyRangedWeaponProfile.ShotPattern selectBowPattern(QuincyRangedWeaponProfile profile, int comboStep) {
		if (profile == null)
			return null;
		if (comboStep == 4 && profile.bowFinisher != null)
			return profile.bowFinisher;
		if (comboStep == 1 && profile.bowSecond != null)
			return profile.bowSecond;
		return profile.tap;
	}

	/**
	 * Runs when a press crosses the hold threshold and branches three ways. Release modes only
	 * begin charging. Continuous mode fires its first shot now. Any other mode fires the hold
	 * pattern once and consumes the press until release.
	 */
	private static void startHoldAction(ServerPlayer player, RuntimeState state, ActiveWeapon active, long now) {
		if (state == null || active == null || active.profile == null || active.profile.hold == null || now < state.nextActionTick) {
			syncState(player, state, active, now);
			return;
		}
		state.holdStarted = true;
		state.lastLoopAnimationTick = Long.MIN_VALUE;
		clearReleaseChargeTiming(state);
		// Charging: nothing fires until release, but slow, charge animation and VFX begin, and the
		// charge start time is recorded for the VSS glow delay.
		if (isReleaseHeldMode(active.profile)) {
			state.holdConsumedUntilRelease = false;
			state.nextHoldShotTick = 0L;
			state.holdChargeStartTick = now;
			state.lastChargeVfxTick = Long.MIN_VALUE;
			refreshHeldMovementSlow(player, state, active.profile, now);
			triggerChargeAnimation(player, state, active, now);
			spawnReleaseChargeVfx(player, state, active, now);
			syncState(player, state, active, now);
			return;
		}
		if (active.profile.holdFireMode == QuincyRangedWeaponProfile.HoldFireMode.CONTINUOUS) {
			state.nextHoldShotTick = now;
			state.continuousHoldShotsFired = 0;
			fireContinuousGunHold(player, state, active, now);
			return;
		}
		// Instant hold: requesting the full ammo cost lets the hold fire on a partly empty
		// magazine with scaled damage instead of reloading.
		state.pressing = false;
		state.holdConsumedUntilRelease = true;
		if (!startSequence(player, state, active, active.profile.hold, true, true, now))
			return;
		processSequence(player, state, active, now);
	}

	private static boolean isReleaseHeldMode(QuincyRangedWeaponProfile profile) {
		return profile != null && (profile.holdFireMode == QuincyRangedWeaponProfile.HoldFireMode.RELEASE_CHARGE
				|| profile.holdFireMode == QuincyRangedWeaponProfile.HoldFireMode.RELEASE_SEQUENCE);
	}

	/**
	 * Per-tick upkeep while a release-mode hold is charging; it does nothing once the press or
	 * hold has ended.
	 */
	private static void refreshReleaseHeldHold(ServerPlayer player, RuntimeState state, ActiveWeapon active, long now) {
		if (state == null || active == null || active.profile == null || !state.pressing || !state.holdStarted)
			return;
		refreshHeldMovementSlow(player, state, active.profile, now);
		triggerChargeAnimation(player, state, active, now);
		spawnReleaseChargeVfx(player, state, active, now);
		syncState(player, state, active, now);
	}

	private static boolean startSequence(ServerPlayer player, RuntimeState state, ActiveWeapon active, QuincyRangedWeaponProfile.ShotPattern pattern, boolean holdMode, long now) {
		return startSequence(player, state, active, pattern, holdMode, false, now);
	}

	/**
	 * Works out how much of a pattern a low magazine can still fire. With totalAmmoCost 6,
	 * ammoCostPerShot 2, 3 shots and 3 ammo: spent is 3, maxShots is min(3, ceil(3/2)) = 2,
	 * damageScale is 0.5, and partial shot costs are allowed. With zero ammo it returns a plan
	 * that cannot fire.
	 */
	private static PartialAmmoPlan planPartialAmmoSequence(QuincyRangedWeaponProfile.ShotPattern pattern, int ammo) {
		if (pattern == null || ammo <= 0)
			return PartialAmmoPlan.none();
		int fullCost = Math.max(1, pattern.totalAmmoCost());
		int costPerShot = Math.max(1, pattern.ammoCostPerShot);
		int spentAmmo = Math.min(ammo, fullCost);
		int maxShots = Math.min(pattern.shots, (spentAmmo + costPerShot - 1) / costPerShot);
		if (maxShots <= 0)
			return PartialAmmoPlan.none();
		// A full magazine gives scale 1 and no partial costs; any shortfall scales damage by the
		// fraction of ammo actually available.
		float damageScale = spentAmmo >= fullCost ? 1.0F : (float) spentAmmo / (float) fullCost;
		return new PartialAmmoPlan(true, maxShots, damageScale, damageScale < 1.0F);
	}

	/**
	 * Creates the shot sequence. In normal mode, ammo below one shot's cost starts a reload. In
	 * full-cost mode, the partial-ammo plan decides, and only an empty magazine reloads. Weapons
	 * without ammo use the full plan. On success, pressing is cleared, and the cooldown is pushed
	 * to at least the tap or hold recovery.
	 */
	private static boolean startSequence(ServerPlayer player, RuntimeState state, ActiveWeapon active, QuincyRangedWeaponProfile.ShotPattern pattern, boolean holdMode, boolean requireFullAmmoCost, long now) {
		if (state == null || active == null || active.profile == null || pattern == null)
			return false;
		PartialAmmoPlan partialPlan = PartialAmmoPlan.full(pattern);
		if (active.profile.usesAmmo()) {
			int ammo = getAmmo(active.main, active.profile);
			int requiredAmmo = requireFullAmmoCost ? pattern.totalAmmoCost() : pattern.ammoCostPerShot;
			if (!requireFullAmmoCost && ammo < requiredAmmo) {
				startReload(player, state, active, holdMode, now);
				return false;
			}
			if (requireFullAmmoCost)
				partialPlan = planPartialAmmoSequence(pattern, ammo);
		}
		if (!partialPlan.canFire) {
			startReload(player, state, active, holdMode, now);
			return false;
		}
		state.pressing = false;
		state.sequence = new ActiveSequence(active.profile.id, active.main, pattern, holdMode, now, partialPlan.maxShots, partialPlan.damageScale, partialPlan.allowPartialAmmoCost);
		// The cooldown is only ever extended here, never shortened.
		state.nextActionTick = Math.max(state.nextActionTick, now + (holdMode ? active.profile.holdRecoveryTicks : active.profile.tapRecoveryTicks));
		// Patterns without per-shot animation repeats play their animation once when the sequence
		// starts.
		if (pattern.animationRepeatEveryShots <= 0)
			triggerAnimation(player, pattern.animation);
		syncState(player, state, active, now);
		return true;
	}

	/**
	 * Fires every shot that is due by now in a loop, so zero-interval shots all land on one tick.
	 * A change of profile or owner clears the state. For bows, holding a different stack instance,
	 * even of the same profile, also ends it.
	 */
	private static void processSequence(ServerPlayer player, RuntimeState state, ActiveWeapon active, long now) {
		ActiveSequence sequence = state == null ? null : state.sequence;
		if (sequence == null)
			return;
		if (!isValidSequenceOwner(player, active, sequence.profileId) || (active.profile.isBow() && active.main != sequence.weapon)) {
			clearState(player, true);
			return;
		}
		boolean firedAny = false;
		while (state.sequence != null && now >= sequence.nextShotTick) {
			// If a shot cannot fire (not enough ammo), the sequence is dropped and a reload
			// starts.
			if (!firePatternShot(player, state, active, sequence.pattern, sequence.firedShots, sequence.holdMode, now, sequence.damageScale, sequence.allowPartialAmmoCost)) {
				state.sequence = null;
				startReload(player, state, active, sequence.holdMode, now);
				return;
			}
			firedAny = true;
			sequence.firedShots++;
			// The sequence stops after maxShots, which may be fewer than the pattern's shots under
			// a partial plan, or as soon as the magazine empties.
			if (sequence.firedShots >= sequence.maxShots || isOutOfAmmo(active)) {
				finishSequence(player, state, active, sequence.holdMode, now);
				return;
			}
			// Bow taps add no delay between shots. Other sequences wait intervalTicks, clamped at
			// zero, so an interval of 0 also fires the rest of the pattern at once.
			sequence.nextShotTick += active.profile.isBow() && !sequence.holdMode ? 0L : Math.max(0, sequence.pattern.intervalTicks);
		}
		if (firedAny)
			syncState(player, state, active, now);
	}

	/**
	 * Ends the sequence and reloads only if the magazine is empty.
	 */
	private static void finishSequence(ServerPlayer player, RuntimeState state, ActiveWeapon active, boolean holdMode, long now) {
		state.sequence = null;
		if (isOutOfAmmo(active))
			startReload(player, state, active, holdMode, now);
		else
			syncState(player, state, active, now);
	}

	private static boolean firePatternShot(ServerPlayer player, RuntimeState state, ActiveWeapon active, QuincyRangedWeaponProfile.ShotPattern pattern, int shotIndex, long now) {
		return firePatternShot(player, state, active, pattern, shotIndex, false, now, 1.0F, false);
	}

	/**
	 * Fires one shot and spends its ammo. It needs at least one round, and the full per-shot cost
	 * unless partial costs are allowed; in partial mode the cost is capped at what is left, so a
	 * cost of 2 with 1 round left spends 1. It returns false without firing when ammo is short.
	 */
	private static boolean firePatternShot(ServerPlayer player, RuntimeState state, ActiveWeapon active, QuincyRangedWeaponProfile.ShotPattern pattern, int shotIndex, boolean holdMode, long now, float damageScale, boolean allowPartialAmmoCost) {
		if (state == null || active == null || active.profile == null || pattern == null)
			return false;
		boolean usesAmmo = active.profile.usesAmmo();
		// Read before the deduction, so later uses of currentAmmo see the count from before this
		// shot.
		int currentAmmo = usesAmmo ? getAmmo(active.main, active.profile) : 0;

		if (usesAmmo && (currentAmmo <= 0 || (currentAmmo < pattern.ammoCostPerShot && !allowPartialAmmoCost)))
			return false;

		if (shouldTriggerShotAnimation(pattern, shotIndex)) {
			triggerAnimation(player, animationForShot(active.profile, pattern, currentAmmo));
		}
		if (usesAmmo) {
			int cost = allowPartialAmmoCost ? Math.min(pattern.ammoCostPerShot, currentAmmo) : pattern.ammoCostPerShot;
			setAmmo(active.main, active.profile, currentAmmo - cost);
		}

		refreshShotMovementSlow(player, state, active.profile, holdMode, pattern, now);
		// Los Lobos shots go to LosLobosMovesServer first, passing the rounds already used before
		// this shot and the scaled damage; if that returns false, the normal hitscan shot fires
		// instead.
		boolean losLobosShot = active.profile.kind == QuincyRangedWeaponProfile.Kind.LOS_LOBOS
				&& LosLobosMovesServer.gunShot(player, active.profile.ammoMax - currentAmmo, pattern.range, (float) pattern.damage * Mth.clamp(damageScale, 0.0F, 1.0F));
		if (!losLobosShot) {
			// The bloom used here is the value from before this shot; this shot's bloom increase
			// affects only later shots.
			fireHitscanShot(player, state, pattern, shotIndex, state.bloom, Mth.clamp(damageScale, 0.0F, 1.0F), active.profile.isBow());
		}
		// Bloom grows by the pattern's amount per shot, capped at the profile's bloomMax;
		// updateBloom later decays it.
		state.bloom = Math.min(active.profile.bloomMax, state.bloom + pattern.bloomPerShot);
		state.lastShotTick = now;
		return true;
	}

	/**
	 * A sequence stays valid only while the same profile is active and the player may still use
	 * it.
	 */
	private static boolean isValidSequenceOwner(ServerPlayer player, ActiveWeapon active, String profileId) {
		return active != null
				&& active.profile != null
				&& active.profile.id.equals(profileId)
				&& isValidRangedOwner(player, active);
	}

	/**
	 * Returns true when the release has been handled and false to fall back to a tap, which
	 * happens with no hold pattern or a hold below its threshold. Continuous mode just stops
	 * streaming. During a cooldown or reload the charge is dropped without firing. Otherwise the
	 * hold pattern fires at full or partial ammo cost.
	 */
	private static boolean tryFireHeldRelease(ServerPlayer player, RuntimeState state, ActiveWeapon active, int heldTicks, long now) {
		if (state == null || active == null || active.profile == null || active.profile.hold == null || heldTicks < active.profile.holdThresholdTicks)
			return false;
		if (active.profile.holdFireMode == QuincyRangedWeaponProfile.HoldFireMode.CONTINUOUS) {
			state.holdStarted = false;
			state.holdConsumedUntilRelease = false;
			state.nextHoldShotTick = 0L;
			clearReleaseChargeTiming(state);
			clearMovementSlow(player, state);
			syncState(player, state, active, now);
			return true;
		}
		if (now < state.nextActionTick || state.reloadUntil > now) {
			state.holdStarted = false;
			state.holdConsumedUntilRelease = false;
			state.nextHoldShotTick = 0L;
			clearReleaseChargeTiming(state);
			clearMovementSlow(player, state);
			syncState(player, state, active, now);
			return true;
		}
		state.holdStarted = false;
		state.holdConsumedUntilRelease = false;
		state.nextHoldShotTick = 0L;
		clearReleaseChargeTiming(state);
		clearMovementSlow(player, state);
		// A reload started by startSequence still counts as handled, so no tap fires as well.
		if (!startSequence(player, state, active, active.profile.hold, true, true, now))
			return true;
		// Sent after startSequence, so for bows the release clip replaces any animation the hold
		// pattern triggered.
		if (active.profile.isBow()) {
			triggerAnimation(player, "uryu_bow_release");
		}
		state.nextActionTick = Math.max(state.nextActionTick, now + active.profile.holdRecoveryTicks);
		processSequence(player, state, active, now);
		return true;
	}

	/**
	 * Gun release: the hold pattern fires if the press reached the threshold, otherwise the tap
	 * pattern. A continuous hold past its threshold fires nothing here, because its shots were
	 * already streamed. Unlike held releases, this path needs a full per-shot cost and reloads
	 * otherwise.
	 */
	private static void fireGunRelease(ServerPlayer player, RuntimeState state, ActiveWeapon active, long now) {
		int heldTicks = (int) Math.max(0L, now - state.pressStartTick);
		boolean holdMode = active.profile.hold != null && heldTicks >= active.profile.holdThresholdTicks;
		if (active.profile.holdFireMode == QuincyRangedWeaponProfile.HoldFireMode.CONTINUOUS && holdMode) {
			syncState(player, state, active, now);
			return;
		}
		QuincyRangedWeaponProfile.ShotPattern pattern = holdMode ? active.profile.hold : active.profile.tap;
		if (pattern == null) {
			syncState(player, state, active, now);
			return;
		}
		if (now < state.nextActionTick || state.reloadUntil > now) {
			syncState(player, state, active, now);
			return;
		}
		if (!startSequence(player, state, active, pattern, holdMode, now))
			return;
		state.nextActionTick = Math.max(state.nextActionTick, now + (holdMode ? active.profile.holdRecoveryTicks : active.profile.tapRecoveryTicks));
		processSequence(player, state, active, now);
	}

	/**
	 * Streams hold shots while pressed, one every max(1, intervalTicks) ticks, so an interval of 0
	 * still fires at most once per tick. The slow is renewed even on ticks between shots.
	 * continuousHoldShotsFired is the shot index, which drives muzzle alternation and fan
	 * position.
	 */
	private static void fireContinuousGunHold(ServerPlayer player, RuntimeState state, ActiveWeapon active, long now) {
		if (active == null || active.profile == null || active.profile.holdFireMode != QuincyRangedWeaponProfile.HoldFireMode.CONTINUOUS || active.profile.hold == null)
			return;
		int heldTicks = (int) Math.max(0L, now - state.pressStartTick);
		if (heldTicks < active.profile.holdThresholdTicks || state.reloadUntil > now || state.sequence != null)
			return;
		refreshHeldMovementSlow(player, state, active.profile, now);
		if (now < state.nextHoldShotTick)
			return;
		// Patterns without per-shot repeats use per-kind loop animation rules instead.
		if (active.profile.hold.animationRepeatEveryShots <= 0 && shouldTriggerContinuousHoldAnimation(active.profile, state, now)) {
			triggerAnimation(player, active.profile.hold.animation);
			state.lastLoopAnimationTick = now;
		}
		if (!firePatternShot(player, state, active, active.profile.hold, state.continuousHoldShotsFired, true, now, 1.0F, false)) {
			startReload(player, state, active, true, now);
			return;
		}
		state.continuousHoldShotsFired++;
		state.nextHoldShotTick = now + Math.max(1, active.profile.hold.intervalTicks);
		// An empty magazine after a shot starts the reload at once instead of failing on the next
		// shot.
		if (getAmmo(active.main, active.profile) <= 0)
			startReload(player, state, active, true, now);
		else
			syncState(player, state, active, now);
	}

	/**
	 * The gameplay ray starts at the server-computed origin, while visuals may start at a recent
	 * client muzzle point. The direction gets aim assist, fan yaw and spread; the ray is cut at
	 * the first collider block; the nearest valid target on it takes damage.
	 */
	private static void fireHitscanShot(ServerPlayer player, RuntimeState state, QuincyRangedWeaponProfile.ShotPattern pattern, int shotIndex, float bloom, float damageScale, boolean bowShot) {
		if (!(player.level() instanceof ServerLevel level) || pattern == null)
			return;
		Vec3[] ray = hitscanRay(player, pattern, shotIndex);
		Vec3 start = ray[0];
		Vec3 baseDirection = ray[1];
		Vec3 visualStart = getVisualShotOrigin(player, state, pattern, shotIndex, start);
		Vec3 direction = shotDirection(level.getRandom(), level, player, start, baseDirection, pattern, shotIndex, bloom);
		Vec3 end = traceBlockEnd(level, player, start, start.add(direction.scale(pattern.range)));
		LivingEntity target = findBeamTarget(level, player, start, end, pattern.hitRadius, pattern.hitMode);
		Vec3 impact = end;
		if (target != null) {
			// Multipart entities report the exact clip point as the impact; other targets use
			// their body centre.
			impact = CombatGeometry.multipart(target) ? CombatGeometry.clip(target, start, end, pattern.hitRadius).orElse(end) : targetCenter(target);
			// The Letzt Stil arrow multiplier applies only to bow shots.
			float arrowMultiplier = bowShot ? GintoLetztStil.arrowMultiplier(player) : 1F;
			damageBeamTarget(level, player, target, (float) pattern.damage * Mth.clamp(damageScale, 0.0F, 1.0F) * arrowMultiplier);
		}
		int color = pattern.visualColorOverride >= 0 ? pattern.visualColorOverride : DEFAULT_REISHI_COLOR;
		// Bow shots send a debug payload to the shooter only and emit bow VFX once per sequence,
		// on shot 0; gun shots draw a particle beam to the impact point.
		if (bowShot) {
			PacketDistributor.sendToPlayer(player, new BowAttackDebugPayload(start, end, pattern.hitRadius, pattern.hitMode == QuincyRangedWeaponProfile.HitMode.STRICT));
			if (shotIndex == 0) {
				QuincyBowShotVfx.emit(player, visualStart, baseDirection);
			}
		} else {
			spawnBeamParticles(level, visualStart, impact, pattern.visualRadius, pattern.vfxDurationTicks, color);
		}
		playShotSound(level, player, pattern);
	}

	/**
	 * Origin and aim direction for the server hitscan, before spread, fan and aim assist.
	 */
	static Vec3[] hitscanRay(ServerPlayer player, QuincyRangedWeaponProfile.ShotPattern pattern, int shotIndex) {
		// The look vector is normalised first; ShoulderAimServer then supplies the aim direction
		// from the offset muzzle origin.
		Vec3 look = safeNormalize(player.getLookAngle());
		Vec3 origin = shotOrigin(player, look, pattern, shotIndex);
		return new Vec3[]{origin, ShoulderAimServer.aimFrom(player, origin, look)};
	}

	/** Hitscan ray of the given item's tap pattern, or null without one; see {@link #hitscanRay}. */
	public static Vec3[] auditHitscanRay(ServerPlayer player, String itemId) {
		// A fresh stack of the item with an empty off-hand decides the profile, so the audit
		// ignores what the player holds; it traces shot 0 of the tap pattern.
		Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId));
		QuincyRangedWeaponProfile profile = QuincyRangedWeaponProfiles.forStacks(new ItemStack(item), ItemStack.EMPTY);
		return profile == null || profile.tap == null ? null : hitscanRay(player, profile.tap, 0);
	}

	/**
	 * Order matters: aim assist bends the base direction, then the fan yaw turns it, then Gaussian
	 * spread is added along the right and up axes. Spread is baseSpreadDegrees plus bloom; each
	 * axis has a standard deviation of 0.38 times the spread in radians, so 5 degrees gives about
	 * 0.033.
	 */
	private static Vec3 shotDirection(RandomSource random, ServerLevel level, ServerPlayer player, Vec3 start, Vec3 baseDirection, QuincyRangedWeaponProfile.ShotPattern pattern, int shotIndex, float bloom) {
		Vec3 direction = applyPatternAimAssist(level, player, start, baseDirection, pattern);
		direction = rotateYaw(direction, fanYawOffset(pattern, shotIndex));
		float spread = pattern.baseSpreadDegrees + bloom;
		if (spread <= 0.001F)
			return direction;
		double radians = Math.toRadians(spread);
		Vec3 right = rightVector(direction);
		Vec3 up = right.cross(direction);
		// Falls back to world up if the cross product is too small to normalise.
		if (up.lengthSqr() < 0.000001D) {
			up = new Vec3(0.0D, 1.0D, 0.0D);
		} else {
			up = up.normalize();
		}
		double horizontal = random.nextGaussian() * radians * 0.38D;
		double vertical = random.nextGaussian() * radians * 0.38D;
		return safeNormalize(direction.add(right.scale(horizontal)).add(up.scale(vertical)));
	}

	/**
	 * Without an assist mode, a usable profile, a positive cone or a positive range, the base
	 * direction is returned normalised; otherwise the direction is pulled toward the best target's
	 * aim point.
	 */
	private static Vec3 applyPatternAimAssist(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 baseDirection, QuincyRangedWeaponProfile.ShotPattern pattern) {
		if (level == null || player == null || start == null || pattern == null || pattern.aimAssistMode == QuincyRangedWeaponProfile.AimAssistMode.NONE)
			return safeNormalize(baseDirection);
		AimAssistProfile assist = aimAssistProfile(pattern);
		if (assist == null || assist.coneDegrees <= 0.0D || assist.range <= 0.0D)
			return safeNormalize(baseDirection);

		Vec3 base = safeNormalize(baseDirection);
		LivingEntity target = findAimAssistTarget(level, player, start, base, assist);
		if (target == null)
			return base;
		Vec3 desired = safeNormalize(CombatGeometry.aimPoint(target, start).subtract(start));
		return clampDirectionToward(base, desired, assist);
	}

	/**
	 * Range comes from the pattern. Values in order are cone, line-of-sight rule, direct-ray rule,
	 * max correction, strength, search inflate and ray-hit bonus. BOW has the widest cone (24
	 * degrees) and the largest correction, and it does not need the raw ray to touch the target.
	 */
	private static AimAssistProfile aimAssistProfile(QuincyRangedWeaponProfile.ShotPattern pattern) {
		double range = pattern.range;
		return switch (pattern.aimAssistMode) {
			case NONE -> null;
			case LIGHT -> new AimAssistProfile(range, 8.0D, true, true, 2.0D, 0.25D, 0.35D, 0.45D);
			case PRECISE -> new AimAssistProfile(range, 10.0D, true, true, 3.5D, 0.35D, 0.45D, 0.65D);
			case BOW -> new AimAssistProfile(range, 24.0D, true, false, 10.0D, 0.62D, 0.80D, 0.9D);
		};
	}

	/**
	 * Scores each hostile within the cone and range as 4 times dot minus distance over range, plus
	 * rayHitBonus when the unassisted ray already clips it. For dot 0.99, distance 10 and range
	 * 40, the score is 3.96 - 0.25 = 3.71, or 4.16 with LIGHT's 0.45 bonus.
	 */
	private static LivingEntity findAimAssistTarget(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 baseDirection, AimAssistProfile assist) {
		Vec3 look = safeNormalize(baseDirection);
		Vec3 maxEnd = start.add(look.scale(assist.range));
		Vec3 rayEnd = traceBlockEnd(level, player, start, maxEnd);
		AABB search = new AABB(start, maxEnd).inflate(assist.searchInflate + 2.0D);
		double cosMin = Math.cos(Math.toRadians(assist.coneDegrees));
		LivingEntity best = null;
		double bestScore = -Double.MAX_VALUE;
		for (LivingEntity candidate : CombatGeometry.livingEntities(level, player, search, entity -> isValidBeamTarget(player, entity))) {
			Vec3 aim = CombatGeometry.aimPoint(candidate, start);
			Vec3 toTarget = aim.subtract(start);
			double distance = toTarget.length();
			if (distance <= 0.001D || distance > assist.range)
				continue;
			Vec3 direction = toTarget.scale(1.0D / distance);
			double dot = direction.dot(look);
			if (dot < cosMin)
				continue;
			// Clip tolerance is at least 0.18; LIGHT's 0.35 * 0.15 = 0.0525 therefore becomes
			// 0.18.
			boolean directRay = CombatGeometry.clip(candidate, start, rayEnd, Math.max(0.18D, assist.searchInflate * 0.15D)).isPresent();
			if (assist.directRayRequired && !directRay)
				continue;
			if (assist.lineOfSightRequired && !hasLineOfSight(level, player, start, aim))
				continue;
			double score = dot * 4.0D - distance / Math.max(1.0D, assist.range);
			if (directRay)
				score += assist.rayHitBonus;
			if (score > bestScore) {
				best = candidate;
				bestScore = score;
			}
		}
		return best;
	}

	/**
	 * Sight is clear if nothing is hit, or if the hit lies no nearer than the target's squared
	 * distance minus 0.2, so blocks at the target itself do not count.
	 */
	private static boolean hasLineOfSight(ServerLevel level, ServerPlayer player, Vec3 from, Vec3 to) {
		BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(from) >= to.distanceToSqr(from) - 0.2D;
	}

	/**
	 * Turns only part of the way toward the target: allowed = min(angle, maxCorrection) *
	 * strength, and t = allowed / angle is used for a linear blend that is then renormalised. For
	 * LIGHT and a 4 degree error, allowed is 0.5 and t is 0.125.
	 */
	private static Vec3 clampDirectionToward(Vec3 baseDirection, Vec3 desiredDirection, AimAssistProfile assist) {
		Vec3 base = safeNormalize(baseDirection);
		Vec3 desired = safeNormalize(desiredDirection);
		double dot = Mth.clamp(base.dot(desired), -1.0D, 1.0D);
		double angle = Math.toDegrees(Math.acos(dot));
		if (angle <= 0.001D || assist.maxCorrectionDegrees <= 0.0D)
			return base;
		double allowed = Math.min(angle, assist.maxCorrectionDegrees) * assist.softAimStrength;
		double t = Mth.clamp(allowed / angle, 0.0D, 1.0D);
		return safeNormalize(base.scale(1.0D - t).add(desired.scale(t)));
	}

	/**
	 * The origin is the eye position moved by the pattern's forward, side and vertical muzzle
	 * offsets. With alternateMuzzle, odd shot indices mirror the side offset.
	 */
	private static Vec3 shotOrigin(ServerPlayer player, Vec3 direction, QuincyRangedWeaponProfile.ShotPattern pattern, int shotIndex) {
		Vec3 right = rightVector(direction);
		double side = pattern.muzzleSideOffset;
		if (pattern.alternateMuzzle && Math.abs(side) > 0.001D && (shotIndex & 1) == 1)
			side = -side;
		return player.getEyePosition(1.0F)
				.add(direction.scale(pattern.muzzleForwardOffset))
				.add(right.scale(side))
				.add(0.0D, pattern.muzzleVerticalOffset, 0.0D);
	}

	/**
	 * Only origins that pass validation replace the stored ones, each with its own tick; a null or
	 * rejected value keeps the previous point.
	 */
	private static void updateClientMuzzleOrigins(ServerPlayer player, RuntimeState state, long now, Vec3 rightMuzzle, Vec3 leftMuzzle) {
		if (state == null)
			return;
		Vec3 validatedRight = validateClientMuzzleOrigin(player, rightMuzzle);
		if (validatedRight != null) {
			state.clientRightMuzzle = validatedRight;
			state.clientRightMuzzleTick = now;
		}
		Vec3 validatedLeft = validateClientMuzzleOrigin(player, leftMuzzle);
		if (validatedLeft != null) {
			state.clientLeftMuzzle = validatedLeft;
			state.clientLeftMuzzleTick = now;
		}
	}

	/**
	 * Picks the left or right client muzzle. It falls back to the server origin if that muzzle is
	 * missing, dated in the future or more than 8 ticks old. It also re-validates against the
	 * player's current position, since the player may have moved since it was stored.
	 */
	private static Vec3 getVisualShotOrigin(ServerPlayer player, RuntimeState state, QuincyRangedWeaponProfile.ShotPattern pattern, int shotIndex, Vec3 fallback) {
		if (player == null || state == null || pattern == null || fallback == null)
			return fallback;
		boolean left = shouldUseLeftClientMuzzle(player, pattern, shotIndex);
		long now = now(player);
		Vec3 candidate = left ? state.clientLeftMuzzle : state.clientRightMuzzle;
		long tick = left ? state.clientLeftMuzzleTick : state.clientRightMuzzleTick;
		if (candidate == null || tick == Long.MIN_VALUE || now < tick || now - tick > CLIENT_MUZZLE_STALE_TICKS)
			return fallback;
		Vec3 validated = validateClientMuzzleOrigin(player, candidate);
		return validated == null ? fallback : validated;
	}

	/**
	 * Dual-pistol patterns alternate, with odd shots from the left muzzle; other patterns follow
	 * the player's main arm.
	 */
	private static boolean shouldUseLeftClientMuzzle(ServerPlayer player, QuincyRangedWeaponProfile.ShotPattern pattern, int shotIndex) {
		if (isDualPistolPattern(pattern))
			return (shotIndex & 1) != 0;
		return player != null && player.getMainArm() == HumanoidArm.LEFT;
	}

	/**
	 * Accepts only finite points within 3 blocks of the eye and between 0.75 below the feet and
	 * 0.95 above the top of the bounding box.
	 */
	private static Vec3 validateClientMuzzleOrigin(ServerPlayer player, Vec3 origin) {
		if (player == null || origin == null)
			return null;
		if (!Double.isFinite(origin.x) || !Double.isFinite(origin.y) || !Double.isFinite(origin.z))
			return null;
		Vec3 eye = player.getEyePosition(1.0F);
		if (origin.distanceToSqr(eye) > CLIENT_MUZZLE_MAX_DISTANCE_SQ)
			return null;
		double minY = player.getY() - 0.75D;
		double maxY = player.getY() + player.getBbHeight() + 0.95D;
		if (origin.y < minY || origin.y > maxY)
			return null;
		return origin;
	}

	private static boolean isDualPistolPattern(QuincyRangedWeaponProfile.ShotPattern pattern) {
		return pattern != null && pattern.modeId != null && pattern.modeId.startsWith("dual_pistol");
	}

	/**
	 * Fluids are ignored, so shots pass through water and lava; only collider blocks stop the ray.
	 */
	private static Vec3 traceBlockEnd(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 fallbackEnd) {
		BlockHitResult hit = level.clip(new ClipContext(start, fallbackEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		return hit.getType() == HitResult.Type.MISS ? fallbackEnd : hit.getLocation();
	}

	/**
	 * Returns the hostile closest along the segment. Multipart entities need an exact clip, ranked
	 * by the distance to the hit. Other targets are ranked by where their centre projects onto the
	 * ray, and that point must lie between start and end. STRICT then needs the box, inflated by
	 * hitRadius, to intersect the segment. Otherwise the centre must lie within hitRadius + 0.58 *
	 * width of the ray: a width of 0.6 and radius 0.3 allow 0.648.
	 */
	private static LivingEntity findBeamTarget(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end, double hitRadius, QuincyRangedWeaponProfile.HitMode hitMode) {
		Vec3 segment = end.subtract(start);
		double length = segment.length();
		if (length < 0.01D)
			return null;
		Vec3 direction = segment.normalize();
		AABB search = new AABB(start, end).inflate(hitRadius + 0.75D, hitRadius + 0.75D, hitRadius + 0.75D);
		LivingEntity best = null;
		double bestAlong = Double.MAX_VALUE;
		for (LivingEntity target : CombatGeometry.livingEntities(level, player, search, entity -> isValidBeamTarget(player, entity))) {
			if (CombatGeometry.multipart(target)) {
				Optional<Vec3> hit = CombatGeometry.clip(target, start, end, hitRadius);
				if (hit.isPresent()) {
					double along = start.distanceTo(hit.get());
					if (along < bestAlong) {
						best = target;
						bestAlong = along;
					}
				}
				continue;
			}
			double along = targetAlongSegment(target, start, direction);
			if (along < 0 || along > length || along >= bestAlong)
				continue;
			if (hitMode == QuincyRangedWeaponProfile.HitMode.STRICT) {
				if (target.getBoundingBox().inflate(hitRadius).clip(start, end).isEmpty())
					continue;
			} else {
				Vec3 closest = start.add(direction.scale(along));
				Vec3 center = targetCenter(target);
				double allowed = hitRadius + target.getBbWidth() * 0.58D;
				if (center.distanceToSqr(closest) > allowed * allowed)
					continue;
			}
			best = target;
			bestAlong = along;
		}
		return best;
	}

	/**
	 * Signed distance of the target's centre along the unit ray; negative means it is behind the
	 * start.
	 */
	private static double targetAlongSegment(LivingEntity target, Vec3 start, Vec3 direction) {
		Vec3 center = targetCenter(target);
		return center.subtract(start).dot(direction);
	}

	private static boolean isValidBeamTarget(ServerPlayer player, LivingEntity entity) {
		return TargetAssistService.isHostileTarget(player, entity);
	}

	/**
	 * Zero or negative damage is skipped. Clearing invulnerableTime before the hit stops
	 * damage-immunity ticks from swallowing rapid shots. Clearing it again after a successful hit
	 * leaves the target open to the next shot.
	 */
	private static void damageBeamTarget(ServerLevel level, ServerPlayer player, LivingEntity target, float damage) {
		if (damage <= 0.0F)
			return;
		target.invulnerableTime = 0;
		if (QuincyAbilityDamage.within(() -> target.hurtServer(level, player.damageSources().playerAttack(player), damage))) {
			target.invulnerableTime = 0;
			target.hurtMarked = true;
			player.setLastHurtMob(target);
		}
	}

	/**
	 * Places one reishi particle per step and an END_ROD on even steps; steps = ceil(distance * 2)
	 * clamped to 4..96, so a 10-block beam uses 20 steps. The impact burst uses durationTicks / 2
	 * particles, clamped to 4..14.
	 */
	private static void spawnBeamParticles(ServerLevel level, Vec3 start, Vec3 end, float visualRadius, int durationTicks, int color) {
		Vec3 delta = end.subtract(start);
		double distance = delta.length();
		if (distance < 0.01D)
			return;
		int steps = Mth.clamp((int) Math.ceil(distance * 2.0D), 4, 96);
		double spread = Math.max(0.01D, visualRadius * 0.35D);
		for (int i = 0; i < steps; i++) {
			double t = steps == 1 ? 0.0D : i / (double) (steps - 1);
			Vec3 point = start.add(delta.scale(t));
			level.sendParticles(BleachParticleTypes.REISHI_PARTICLE, point.x, point.y, point.z, 1, spread, spread, spread, 0.0D);
			if ((i & 1) == 0) {
				level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z, 1, spread * 0.35D, spread * 0.35D, spread * 0.35D, 0.0D);
			}
		}
		int impactCount = Mth.clamp(durationTicks / 2, 4, 14);
		level.sendParticles(BleachParticleTypes.REISHI_IMPACT, end.x, end.y, end.z, impactCount, visualRadius * 0.45D, visualRadius * 0.32D, visualRadius * 0.45D, 0.02D);
	}

	/**
	 * Rotates around the vertical axis and keeps the y component; angles of 0.001 degrees or less
	 * leave the vector unchanged.
	 */
	private static Vec3 rotateYaw(Vec3 direction, float degrees) {
		if (Math.abs(degrees) <= 0.001F)
			return direction;
		double radians = Math.toRadians(degrees);
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		return safeNormalize(new Vec3(direction.x * cos - direction.z * sin, direction.y, direction.x * sin + direction.z * cos));
	}

	/**
	 * Horizontal right vector of the flattened forward direction; a straight up or down look falls
	 * back to a +Z forward, so the result is never zero.
	 */
	private static Vec3 rightVector(Vec3 forward) {
		Vec3 flat = new Vec3(forward.x, 0.0D, forward.z);
		if (flat.lengthSqr() < 0.000001D) {
			flat = new Vec3(0.0D, 0.0D, 1.0D);
		} else {
			flat = flat.normalize();
		}
		Vec3 right = flat.cross(new Vec3(0.0D, 1.0D, 0.0D));
		return right.lengthSqr() < 0.000001D ? new Vec3(1.0D, 0.0D, 0.0D) : right.normalize();
	}

	private static Vec3 targetCenter(LivingEntity target) {
		// The aim centre sits at 55% of the bounding-box height above the feet.
		return target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
	}

	private static Vec3 safeNormalize(Vec3 vector) {
		// A null or near-zero vector becomes +Z, so callers never divide by a zero length.
		return vector == null || vector.lengthSqr() < 0.000001D ? new Vec3(0.0D, 0.0D, 1.0D) : vector.normalize();
	}

	/**
	 * Tuning for one aim-assist mode. The constructor clamps range, correction and inflate to at
	 * least 0, the cone to 0..180 degrees and strength to 0..1.
	 */
	private static final class AimAssistProfile {
		private final double range;
		private final double coneDegrees;
		private final boolean lineOfSightRequired;
		private final boolean directRayRequired;
		private final double maxCorrectionDegrees;
		private final double softAimStrength;
		private final double searchInflate;
		private final double rayHitBonus;

		private AimAssistProfile(double range, double coneDegrees, boolean lineOfSightRequired, boolean directRayRequired, double maxCorrectionDegrees, double softAimStrength,
								 double searchInflate, double rayHitBonus) {
			this.range = Math.max(0.0D, range);
			this.coneDegrees = Math.max(0.0D, Math.min(180.0D, coneDegrees));
			this.lineOfSightRequired = lineOfSightRequired;
			this.directRayRequired = directRayRequired;
			this.maxCorrectionDegrees = Math.max(0.0D, maxCorrectionDegrees);
			this.softAimStrength = Math.max(0.0D, Math.min(1.0D, softAimStrength));
			this.searchInflate = Math.max(0.0D, searchInflate);
			this.rayHitBonus = rayHitBonus;
		}
	}

	/**
	 * Spreads shots evenly from -fan/2 to +fan/2: a fan of 20 over 5 shots gives -10, -5, 0, 5,
	 * 10. fanCycleShots above 1 replaces the shot count, and indices past the end clamp to the
	 * last slot, so continuous shot 7 with a cycle of 5 gets +10.
	 */
	private static float fanYawOffset(QuincyRangedWeaponProfile.ShotPattern pattern, int shotIndex) {
		int shotCount = pattern.fanCycleShots > 1 ? pattern.fanCycleShots : pattern.shots;
		if (pattern.horizontalFanDegrees <= 0.001F || shotCount <= 1)
			return 0.0F;
		float t = Mth.clamp(shotIndex, 0, shotCount - 1) / Math.max(1.0F, shotCount - 1.0F);
		return -pattern.horizontalFanDegrees * 0.5F + pattern.horizontalFanDegrees * t;
	}

	/**
	 * Profiles without ammo never reload. All press, hold and sequence state is cleared, and the
	 * cooldown is pushed to the reload end. After a Los Lobos shot on this same tick, the reload
	 * is longer and its animation is deferred; the deferred task runs only if that same reload is
	 * still active and the player is alive. The reload sound plays only in the immediate branch.
	 */
	private static void startReload(ServerPlayer player, RuntimeState state, ActiveWeapon active, boolean holdMode, long now) {
		if (state == null || active == null || active.profile == null || !active.profile.usesAmmo())
			return;
		state.pressing = false;
		state.holdStarted = false;
		state.holdConsumedUntilRelease = false;
		state.sequence = null;
		state.nextHoldShotTick = 0L;
		state.continuousHoldShotsFired = 0;
		clearReleaseChargeTiming(state);
		int afterShot = active.profile.kind == QuincyRangedWeaponProfile.Kind.LOS_LOBOS && state.lastShotTick == now ? LOS_LOBOS_SHOT_CLIP_TICKS : 0;
		state.reloadTotalTicks = active.profile.reloadTicksFor(holdMode) + afterShot;
		state.reloadUntil = now + state.reloadTotalTicks;
		state.reloadProfileId = active.profile.id;
		state.nextActionTick = Math.max(state.nextActionTick, state.reloadUntil);
		clearMovementSlow(player, state);
		if (afterShot > 0 && player.level() instanceof ServerLevel level) {
			long until = state.reloadUntil;
			String animation = reloadAnimation(active.profile);
			KendoScheduler.runLater(level, afterShot, () -> {
				RuntimeState now2 = STATES.get(player.getUUID());
				if (now2 == null || now2.reloadUntil != until || !player.isAlive())
					return;
				triggerAnimation(player, animation);
			});
		} else {
			triggerAnimation(player, reloadAnimation(active.profile));
			playReloadSound(player);
		}
		syncState(player, state, active, now);
	}

	private static void playShotSound(ServerLevel level, ServerPlayer player, QuincyRangedWeaponProfile.ShotPattern pattern) {
		if (level == null || player == null || pattern == null)
			return;
		// Pitch is the base pitch plus a random jitter between 0 and shotSoundPitchJitter.
		float pitch = pattern.shotSoundPitch + level.getRandom().nextFloat() * pattern.shotSoundPitchJitter;
		level.playSound(null, player.getX(), player.getY(), player.getZ(), resolveSound(pattern.shotSound, BleachSounds.SPIRIT_BOW_RELEASE.get()), SoundSource.PLAYERS, pattern.shotSoundVolume, pitch);
	}

	private static void playReloadSound(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level))
			return;
		level.playSound(null, player.getX(), player.getY(), player.getZ(), resolveSound(RELOAD_SOUND, BleachSounds.QUINCY_UNSHEATHE.get()), SoundSource.PLAYERS, 0.32F, 1.18F);
	}

	/**
	 * Null, blank, unparsable or unregistered ids all yield the fallback sound.
	 */
	private static SoundEvent resolveSound(String soundId, SoundEvent fallback) {
		Identifier id = soundId == null || soundId.isBlank() ? null : Identifier.tryParse(soundId);
		if (id == null)
			return fallback;
		SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getValue(id);
		return sound == null ? fallback : sound;
	}

	/**
	 * A profile switch during the reload clears the state without refilling. On completion the
	 * magazine refills to ammoMax, and a 2-tick cooldown follows.
	 */
	private static void processReload(ServerPlayer player, RuntimeState state, ActiveWeapon active, long now) {
		if (active == null || active.profile == null || !active.profile.id.equals(state.reloadProfileId)) {
			clearState(player, true);
			return;
		}
		if (now >= state.reloadUntil) {
			setAmmo(active.main, active.profile, active.profile.ammoMax);
			state.reloadUntil = 0L;
			state.reloadTotalTicks = 0;
			state.reloadProfileId = "";
			state.nextActionTick = Math.max(state.nextActionTick, now + 2L);
		}
		syncState(player, state, active, now);
	}

	/**
	 * The held main and off-hand stacks are tried first; otherwise the stack reported as drawn by
	 * WeaponDrawStateManager is used together with the held off-hand, so ammo is then read and
	 * written on that drawn stack.
	 */
	private static ActiveWeapon getActiveWeapon(ServerPlayer player) {
		if (player == null)
			return null;
		ItemStack main = player.getMainHandItem();
		ItemStack offhand = player.getOffhandItem();
		QuincyRangedWeaponProfile profile = QuincyRangedWeaponProfiles.forStacks(main, offhand);
		if (profile != null)
			return new ActiveWeapon(main, offhand, profile);

		ItemStack drawn = WeaponDrawStateManager.getDrawnWeapon(player.getUUID());
		profile = QuincyRangedWeaponProfiles.forStacks(drawn, offhand);
		return profile == null ? null : new ActiveWeapon(drawn, offhand, profile);
	}

	/**
	 * Returns the drawn stack even if it has no profile; callers then reject it.
	 */
	private static ItemStack getActiveWeaponClient(Player player) {
		if (player == null)
			return ItemStack.EMPTY;
		ItemStack main = player.getMainHandItem();
		if (QuincyRangedWeaponProfiles.forStacks(main, player.getOffhandItem()) != null)
			return main;

		ItemStack drawn = WeaponDrawStateManager.getDrawnWeapon(player.getUUID());
		return drawn == null ? ItemStack.EMPTY : drawn;
	}

	private static boolean isValidRangedOwner(ServerPlayer player, ActiveWeapon active) {
		return active != null && active.profile != null && isValidQuincyRangedUser(player, active.main);
	}

	/**
	 * Normalises the stack's ammo tags. A missing count starts full. If the stored max differs
	 * from the profile's (for example 30 stored against 20 now), a full magazine stays full, so 30
	 * becomes 20, and other counts clamp, so 12 stays 12 and 25 becomes 20. With a matching max,
	 * out-of-range counts reset to full. Both keys are rewritten each call.
	 */
	private static void ensureAmmo(ItemStack stack, QuincyRangedWeaponProfile profile) {
		if (stack == null || stack.isEmpty() || profile == null || !profile.usesAmmo())
			return;
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		boolean missingAmmo = !tag.contains("bc_quincy_ammo");
		int ammo = missingAmmo ? profile.ammoMax : tag.getIntOr("bc_quincy_ammo", profile.ammoMax);
		int storedMax = tag.getIntOr("bc_quincy_ammo_max", profile.ammoMax);
		if (storedMax > 0 && storedMax != profile.ammoMax) {
			ammo = ammo >= storedMax ? profile.ammoMax : Mth.clamp(ammo, 0, profile.ammoMax);
		} else if (ammo < 0 || ammo > profile.ammoMax) {
			ammo = profile.ammoMax;
		}
		int finalAmmo = ammo;
		CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> {
			data.putInt("bc_quincy_ammo", finalAmmo);
			data.putInt("bc_quincy_ammo_max", profile.ammoMax);
		});
	}

	private static boolean isOutOfAmmo(ActiveWeapon active) {
		return active != null && active.profile != null && active.profile.usesAmmo() && getAmmo(active.main, active.profile) <= 0;
	}

	/**
	 * Normalises first, so the value read is within 0..ammoMax; weapons without ammo report 0.
	 */
	private static int getAmmo(ItemStack stack, QuincyRangedWeaponProfile profile) {
		ensureAmmo(stack, profile);
		if (stack == null || stack.isEmpty() || profile == null || !profile.usesAmmo())
			return 0;
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		return Mth.clamp(tag.getIntOr("bc_quincy_ammo", profile.ammoMax), 0, profile.ammoMax);
	}

	private static void setAmmo(ItemStack stack, QuincyRangedWeaponProfile profile, int ammo) {
		if (stack == null || stack.isEmpty() || profile == null || !profile.usesAmmo())
			return;
		int clamped = Mth.clamp(ammo, 0, profile.ammoMax);
		CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> {
			data.putInt("bc_quincy_ammo", clamped);
			data.putInt("bc_quincy_ammo_max", profile.ammoMax);
		});
	}

	/**
	 * A shot slow lasts at least MIN_SHOT_SLOW_TICKS, or longer if the pattern's VFX lasts longer.
	 */
	private static void refreshShotMovementSlow(ServerPlayer player, RuntimeState state, QuincyRangedWeaponProfile profile, boolean holdMode, QuincyRangedWeaponProfile.ShotPattern pattern, long now) {
		if (pattern == null)
			return;
		int duration = Math.max(MIN_SHOT_SLOW_TICKS, pattern.vfxDurationTicks);
		setMovementSlow(player, state, movementSlowAmount(profile, holdMode), now + duration, now);
	}

	private static void refreshHeldMovementSlow(ServerPlayer player, RuntimeState state,
			QuincyRangedWeaponProfile profile, long now) {
		setMovementSlow(player, state, profile == null ? 0.0D : profile.holdMovementSlow, now + MIN_SHOT_SLOW_TICKS, now);
	}

	private static double movementSlowAmount(QuincyRangedWeaponProfile profile, boolean holdMode) {
		if (profile == null)
			return 0.0D;
		return holdMode ? profile.holdMovementSlow : profile.tapMovementSlow;
	}

	/**
	 * Only negative amounts slow; zero, a positive amount or an end already past clears the slow.
	 * The amount is replaced, but the end tick only moves later.
	 */
	private static void setMovementSlow(ServerPlayer player, RuntimeState state, double amount, long untilTick, long now) {
		if (player == null || state == null || amount >= 0.0D || untilTick <= now) {
			clearMovementSlow(player, state);
			return;
		}
		state.movementSlowAmount = amount;
		state.movementSlowUntil = Math.max(state.movementSlowUntil, untilTick);
		applyMovementSlow(player, amount);
	}

	/**
	 * Precedence: a reload removes the slow; a running sequence keeps a short slow for its mode;
	 * an active continuous or charging hold keeps the hold slow; otherwise the timed shot slow is
	 * re-applied until it expires.
	 */
	private static void updateMovementSlow(ServerPlayer player, RuntimeState state, ActiveWeapon active, long now) {
		if (player == null)
			return;
		if (state == null || active == null || active.profile == null) {
			removeMovementSlow(player);
			return;
		}
		if (state.reloadUntil > now) {
			clearMovementSlow(player, state);
			return;
		}
		if (state.sequence != null) {
			setMovementSlow(player, state, movementSlowAmount(active.profile, state.sequence.holdMode), now + MIN_SHOT_SLOW_TICKS, now);
			return;
		}
		if (state.pressing && state.holdStarted && (active.profile.holdFireMode == QuincyRangedWeaponProfile.HoldFireMode.CONTINUOUS
				|| isReleaseHeldMode(active.profile))) {
			refreshHeldMovementSlow(player, state, active.profile, now);
			return;
		}
		if (state.movementSlowUntil > now && state.movementSlowAmount < 0.0D) {
			applyMovementSlow(player, state.movementSlowAmount);
		} else {
			clearMovementSlow(player, state);
		}
	}

	/**
	 * The modifier uses ADD_MULTIPLIED_TOTAL, so -0.3 multiplies movement speed by 0.7.
	 */
	private static void applyMovementSlow(ServerPlayer player, double amount) {
		if (player == null || amount >= 0.0D)
			return;
		AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
		if (attribute == null)
			return;
		attribute.removeModifier(MOVEMENT_SLOW_MOD_ID);
		attribute.addOrUpdateTransientModifier(new AttributeModifier(MOVEMENT_SLOW_MOD_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	}

	/**
	 * Resets both the stored slow timing and the live attribute modifier.
	 */
	private static void clearMovementSlow(ServerPlayer player, RuntimeState state) {
		if (state != null) {
			state.movementSlowUntil = 0L;
			state.movementSlowAmount = 0.0D;
		}
		removeMovementSlow(player);
	}

	private static void removeMovementSlow(ServerPlayer player) {
		if (player == null)
			return;
		AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
		if (attribute != null)
			attribute.removeModifier(MOVEMENT_SLOW_MOD_ID);
	}

	/**
	 * Bows play the draw clip once per hold, since the tick is reset to MIN_VALUE when a hold
	 * starts. Other weapons repeat their charge clip every holdAnimationIntervalTicks, and an
	 * empty clip name skips them.
	 */
	private static void triggerChargeAnimation(ServerPlayer player, RuntimeState state, ActiveWeapon active, long now) {
		if (state == null || active == null || active.profile == null)
			return;
		if (active.profile.isBow()) {
			if (state.lastLoopAnimationTick == Long.MIN_VALUE) {
				triggerAnimation(player, "uryu_bow_draw");
				state.lastLoopAnimationTick = now;
			}
			return;
		}
		if (active.profile.holdChargeAnimation.isEmpty())
			return;
		if (!intervalElapsed(now, state.lastLoopAnimationTick, active.profile.holdAnimationIntervalTicks))
			return;
		triggerAnimation(player, active.profile.holdChargeAnimation);
		state.lastLoopAnimationTick = now;
	}

	/**
	 * VSS hold only: once the charge has lasted 15 ticks, it draws a short 0.45-block glow in
	 * front of the muzzle at most every 3 ticks.
	 */
	private static void spawnReleaseChargeVfx(ServerPlayer player, RuntimeState state, ActiveWeapon active, long now) {
		if (player == null || state == null || active == null || active.profile == null)
			return;
		if (active.profile.kind != QuincyRangedWeaponProfile.Kind.VSS || active.profile.hold == null)
			return;
		if (!(player.level() instanceof ServerLevel level))
			return;
		if (!isVssChargeGlowReady(state, now))
			return;
		if (!intervalElapsed(now, state.lastChargeVfxTick, VSS_CHARGE_VFX_INTERVAL_TICKS))
			return;

		QuincyRangedWeaponProfile.ShotPattern pattern = active.profile.hold;
		Vec3 look = safeNormalize(player.getLookAngle());
		Vec3 fallbackStart = shotOrigin(player, look, pattern, 0);
		Vec3 start = getVisualShotOrigin(player, state, pattern, 0, fallbackStart);
		Vec3 end = start.add(look.scale(0.45D));
		int color = pattern.visualColorOverride >= 0 ? pattern.visualColorOverride : DEFAULT_REISHI_COLOR;
		spawnBeamParticles(level, start, end, Math.max(0.13F, pattern.visualRadius + 0.05F), 4, color);
		state.lastChargeVfxTick = now;
	}

	/**
	 * False until a charge start is recorded, and false while it is in the future or less than the
	 * delay ago.
	 */
	private static boolean isVssChargeGlowReady(RuntimeState state, long now) {
		return state != null
				&& state.holdChargeStartTick != Long.MIN_VALUE
				&& now >= state.holdChargeStartTick
				&& now - state.holdChargeStartTick >= VSS_CHARGE_AIM_READY_DELAY_TICKS;
	}

	private static void clearReleaseChargeTiming(RuntimeState state) {
		if (state == null)
			return;
		state.holdChargeStartTick = Long.MIN_VALUE;
		state.lastChargeVfxTick = Long.MIN_VALUE;
	}

	/**
	 * DUAL_GLOCK replays the loop animation on even shot counts or after the interval, AK47 only
	 * after the interval, and the other kinds on every shot; an empty hold animation name disables
	 * it.
	 */
	private static boolean shouldTriggerContinuousHoldAnimation(QuincyRangedWeaponProfile profile, RuntimeState state, long now) {
		if (profile == null || profile.hold == null || profile.hold.animation.isEmpty() || state == null)
			return false;
		return switch (profile.kind) {
			case DUAL_GLOCK -> state.continuousHoldShotsFired % 2 == 0 || intervalElapsed(now, state.lastLoopAnimationTick, profile.holdAnimationIntervalTicks);
			case AK47 -> intervalElapsed(now, state.lastLoopAnimationTick, profile.holdAnimationIntervalTicks);
			case GLOCK, BOW, VSS, GARAND, LOS_LOBOS -> true;
		};
	}

	/**
	 * Plays on shot 0 and then every N shots: with N = 3, on shots 0, 3, 6 and so on.
	 */
	private static boolean shouldTriggerShotAnimation(QuincyRangedWeaponProfile.ShotPattern pattern, int shotIndex) {
		if (pattern == null || pattern.animation.isEmpty() || pattern.animationRepeatEveryShots <= 0)
			return false;
		return shotIndex % pattern.animationRepeatEveryShots == 0;
	}

	/**
	 * Long.MIN_VALUE means never, so the first check passes; intervals below 1 are treated as 1.
	 */
	private static boolean intervalElapsed(long now, long lastTick, int intervalTicks) {
		return lastTick == Long.MIN_VALUE || now - lastTick >= Math.max(1, intervalTicks);
	}

	/**
	 * Sends the name on the ranged animation channel first, then a visionary animation with the
	 * duration looked up for it; for the stop sentinel it sends an empty name with duration 0.
	 */
	private static void triggerAnimation(ServerPlayer player, String animation) {
		if (player == null || animation == null || animation.isBlank())
			return;
		BleachNetwork.sendQuincyRangedAnimationToTrackingAndSelf(player, animation);
		if (STOP_MELEE_ANIMATION.equals(animation)) {
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1.0F);
			return;
		}
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, animation, rangedAnimationDurationTicks(animation), false, 1.0F);
	}

	private static void stopAnimation(ServerPlayer player) {
		// A Los Lobos stance toggle in progress keeps its animation.
		if (LosLobosMovesServer.isTogglingStance(player)) {
			return;
		}
		triggerAnimation(player, STOP_MELEE_ANIMATION);
	}

	/**
	 * BOW maps to an empty name, which triggerAnimation ignores, so bows reload without a clip.
	 */
	private static String reloadAnimation(QuincyRangedWeaponProfile profile) {
		if (profile == null)
			return "";
		return switch (profile.kind) {
			case DUAL_GLOCK -> "dual_pistol_reload";
			case LOS_LOBOS -> "starrk_reload";
			case AK47 -> "ak_reload";
			case GLOCK -> "pistol_reload";
			case BOW -> "";
			case VSS -> "vss_reload";
			case GARAND -> "garand_reload";
		};
	}

	/**
	 * Refreshes the slow on each sync and sends the HUD state: ammo, reload progress only if it
	 * belongs to the active profile, bloom normalised to the profile maximum (3 of 6 gives 0.5),
	 * and a firing flag set during a sequence or an active hold. With no usable weapon it sends an
	 * empty state instead.
	 */
	private static void syncState(ServerPlayer player, RuntimeState state, ActiveWeapon active, long now) {
		if (player == null)
			return;
		updateMovementSlow(player, state, active, now);
		if (active == null || active.profile == null || active.main.isEmpty()) {
			syncClear(player);
			return;
		}
		ensureAmmo(active.main, active.profile);
		int reloadRemaining = 0;
		int reloadTotal = 0;
		boolean reloading = false;
		if (state != null && state.reloadUntil > now && active.profile.id.equals(state.reloadProfileId)) {
			reloadRemaining = (int) Math.max(0L, state.reloadUntil - now);
			reloadTotal = state.reloadTotalTicks;
			reloading = true;
		}
		float bloomNorm = state == null || active.profile.bloomMax <= 0.0F ? 0.0F : Mth.clamp(state.bloom / active.profile.bloomMax, 0.0F, 1.0F);
		boolean firing = state != null && (state.sequence != null || (state.pressing && state.holdStarted));
		BleachNetwork.sendQuincyRangedStateTo(player, active.profile.id, getAmmo(active.main, active.profile), active.profile.ammoMax, reloadRemaining, reloadTotal, bloomNorm, firing, reloading);
	}

	private static void syncClear(ServerPlayer player) {
		BleachNetwork.sendQuincyRangedStateTo(player, "", 0, 0, 0, 0, 0.0F, false, false);
	}

	/**
	 * Removes the map entry and the slow modifier; with sync it also stops the animation and
	 * clears the client HUD.
	 */
	private static void clearState(ServerPlayer player, boolean sync) {
		if (player == null)
			return;
		STATES.remove(player.getUUID());
		removeMovementSlow(player);
		if (sync) {
			stopAnimation(player);
			syncClear(player);
		}
	}

	/**
	 * Once the idle delay has passed, bloom falls linearly by (elapsed - delay) * decay rate from
	 * its current value: last shot at 100, now 130, delay 10 and rate 0.1 remove 2.0. Before any
	 * shot it is left unchanged.
	 */
	private static void updateBloom(RuntimeState state, QuincyRangedWeaponProfile profile, long now) {
		if (state == null || profile == null || state.lastShotTick == Long.MIN_VALUE)
			return;
		long elapsed = now - state.lastShotTick;
		if (elapsed <= profile.bloomIdleDelayTicks)
			return;
		float decayTicks = elapsed - profile.bloomIdleDelayTicks;
		state.bloom = Math.max(0.0F, state.bloom - decayTicks * profile.bloomDecayPerTick);
	}

	/**
	 * An empty or missing owner tag lets anyone use the stack; otherwise the stored UUID string
	 * must match the player.
	 */
	private static boolean isOwner(Player player, ItemStack stack) {
		if (player == null || stack == null || stack.isEmpty())
			return false;
		String owner = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr(OWNER_UUID_TAG, "");
		return owner.isEmpty() || owner.equals(player.getUUID().toString());
	}

	/**
	 * Uses the effective race derived from race, rank and Arrancar stage rather than the stored
	 * race alone.
	 */
	private static boolean isQuincy(Player player) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		return variables != null
				&& "quincy".equals(RaceStateResolver.resolveEffectiveRace(variables.Race, variables.Rank, variables.ArrancarStage));
	}

	/**
	 * Los Lobos profiles need the form active, not transforming, not in sword mode and owned;
	 * every other profile needs a Quincy.
	 */
	private static boolean isValidProfileUser(Player player, QuincyRangedWeaponProfile profile) {
		if (profile == null)
			return false;
		if (profile.kind == QuincyRangedWeaponProfile.Kind.LOS_LOBOS) {
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
			return variables != null
					&& variables.LosLobosActive
					&& !variables.LosLobosTransforming
					&& !variables.LosLobosSwordMode
					&& LosLobosUtils.hasLosLobos(variables);
		}
		return isQuincy(player);
	}

	/**
	 * The Los Lobos m1 clip step is rounds already used plus one, clamped to 1..4; with ammoMax 6
	 * and 4 left it plays starrk_shoot_3.
	 */
	private static String animationForShot(QuincyRangedWeaponProfile profile, QuincyRangedWeaponProfile.ShotPattern pattern, int currentAmmo) {
		if (profile != null && profile.kind == QuincyRangedWeaponProfile.Kind.LOS_LOBOS && pattern != null
				&& "loslobos_m1".equals(pattern.modeId)) {
			int step = Mth.clamp(profile.ammoMax - currentAmmo + 1, 1, 4);
			return "starrk_shoot_" + step;
		}
		return pattern == null ? "" : pattern.animation;
	}

	/**
	 * Durations in ticks. Bow combo clips take their stage's duration. Aim, draw and hold clips
	 * get 1200 ticks, 60 seconds at 20 ticks per second, and stay until another animation replaces
	 * them. Unknown names get 12.
	 */
	private static int rangedAnimationDurationTicks(String animation) {
		int bowStage = QuincyBowComboTiming.stage(animation);
		if (bowStage >= 0)
			return QuincyBowComboTiming.durationTicks(bowStage);
		return switch (animation) {
			case "ak_shoot" -> 20;
			case "ak_reload" -> 20;
			case "dual_pistol_reload" -> 42;
			case "ak_shoot_loop" -> 8;
			case "pistol_shoot", "vss_shoot", "garand_shoot" -> 7;
			case "dual_pistol_shoot" -> 16;
			case "pistol_reload", "vss_reload", "garand_reload" -> 20;
			case "garand_aim" -> 15;
			case "vss_aim", "uryu_bow_draw", "uryu_bow_hold" -> 1200;
			case "uryu_bow_release" -> 11;
			case "starrk_shoot_1", "starrk_shoot_2", "starrk_shoot_3", "starrk_shoot_4" -> 10;
			case "starrk_reload" -> 15;
			default -> 12;
		};
	}

	private static int sanitizeHeldTicks(int heldTicks) {
		return Mth.clamp(heldTicks, 0, MAX_RECONSTRUCTED_HOLD_TICKS);
	}

	private static long now(ServerPlayer player) {
		// Server game time is the clock for every timer here; off a server level it reads 0.
		return player != null && player.level() instanceof ServerLevel level ? level.getGameTime() : 0L;
	}

	/**
	 * Mutable per-player combat state. Tick fields hold absolute game times, and Long.MIN_VALUE
	 * means never.
	 */
	private static final class RuntimeState {
		/**
		 * True from press until release, cancel, sequence start or reload.
		 */
		boolean pressing;
		boolean holdStarted;
		/**
		 * Set after an instant hold fires, so further HELD input is ignored until release.
		 */
		boolean holdConsumedUntilRelease;
		long pressStartTick;
		/**
		 * Profile the press began with; a release or HELD report under another profile does not
		 * continue it.
		 */
		String pressProfileId = "";
		/**
		 * Earliest tick a new tap, sequence or hold may begin; code here only ever raises it.
		 */
		long nextActionTick;
		long nextHoldShotTick;
		long lastLoopAnimationTick = Long.MIN_VALUE;
		long holdChargeStartTick = Long.MIN_VALUE;
		long lastChargeVfxTick = Long.MIN_VALUE;
		float bloom;
		long lastShotTick = Long.MIN_VALUE;
		/**
		 * Next bow combo stage, 0..4.
		 */
		int bowComboStep;
		long bowLastShotTick = Long.MIN_VALUE;
		int continuousHoldShotsFired;
		ActiveSequence sequence;
		long reloadUntil;
		int reloadTotalTicks;
		/**
		 * Profile the reload belongs to; a different active profile cancels it.
		 */
		String reloadProfileId = "";
		long movementSlowUntil;
		double movementSlowAmount;
		Vec3 clientRightMuzzle;
		Vec3 clientLeftMuzzle;
		long clientRightMuzzleTick = Long.MIN_VALUE;
		long clientLeftMuzzleTick = Long.MIN_VALUE;
	}

	/**
	 * A running shot pattern. It keeps the profile id and stack instance to detect weapon swaps,
	 * plus the partial-ammo limits fixed at start.
	 */
	private static final class ActiveSequence {
		final String profileId;
		final ItemStack weapon;
		final QuincyRangedWeaponProfile.ShotPattern pattern;
		final boolean holdMode;
		final int maxShots;
		final float damageScale;
		final boolean allowPartialAmmoCost;
		int firedShots;
		long nextShotTick;

		ActiveSequence(String profileId, ItemStack weapon, QuincyRangedWeaponProfile.ShotPattern pattern, boolean holdMode, long now, int maxShots, float damageScale, boolean allowPartialAmmoCost) {
			this.profileId = profileId == null ? "" : profileId;
			this.weapon = weapon;
			this.pattern = pattern;
			this.holdMode = holdMode;
			this.maxShots = Math.max(0, maxShots);
			this.damageScale = Mth.clamp(damageScale, 0.0F, 1.0F);
			this.allowPartialAmmoCost = allowPartialAmmoCost;
			this.nextShotTick = now;
		}
	}

	/**
	 * Result of ammo planning: whether to fire, how many shots, the damage scale, and whether a
	 * shot may cost less than its full price.
	 */
	private static final class PartialAmmoPlan {
		final boolean canFire;
		final int maxShots;
		final float damageScale;
		final boolean allowPartialAmmoCost;

		private PartialAmmoPlan(boolean canFire, int maxShots, float damageScale, boolean allowPartialAmmoCost) {
			this.canFire = canFire;
			this.maxShots = Math.max(0, maxShots);
			this.damageScale = Mth.clamp(damageScale, 0.0F, 1.0F);
			this.allowPartialAmmoCost = allowPartialAmmoCost;
		}

		static PartialAmmoPlan full(QuincyRangedWeaponProfile.ShotPattern pattern) {
			return new PartialAmmoPlan(pattern != null, pattern == null ? 0 : pattern.shots, 1.0F, false);
		}

		static PartialAmmoPlan none() {
			return new PartialAmmoPlan(false, 0, 0.0F, false);
		}
	}

	/**
	 * The chosen weapon and its profile; main may be the drawn stack rather than the one in hand,
	 * and null stacks become EMPTY.
	 */
	private static final class ActiveWeapon {
		final ItemStack main;
		final ItemStack offhand;
		final QuincyRangedWeaponProfile profile;

		ActiveWeapon(ItemStack main, ItemStack offhand, QuincyRangedWeaponProfile profile) {
			this.main = main == null ? ItemStack.EMPTY : main;
			this.offhand = offhand == null ? ItemStack.EMPTY : offhand;
			this.profile = profile;
		}
	}
}

/*
 * Server-side tracker that decides, once per player tick, whether a player is in creative or
 * custom flight and which way they are steering, and shares that with the player and everyone
 * tracking them. Per-player State entries live in STATES, keyed by UUID and created on first use.
 * Each reconcile builds a Snapshot from eligibility, the abilities flying flag, the custom request
 * and the last client input. It then updates PlayerFlightGeometry, which is suppressed while a
 * full-body authored action owns the body, and sends a PlayerFlightStatePayload only when the
 * snapshot differs from the last one sent. Login, respawn, dimension change and death replace the
 * state and force a send, logout drops it, and a new observer gets the current snapshot directly.
 */
package net.mcreator.bleachcraft.movement;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.combat.melee.MeleeProfiles;
import net.mcreator.bleachcraft.daten.DatenService;
import net.mcreator.bleachcraft.network.PlayerFlightStatePayload;
import net.mcreator.bleachcraft.phone.DenreishinkiService;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Replicates player flight state and input direction to the player and tracking clients. */
@EventBusSubscriber(modid = "bleachcraft")
public final class PlayerFlightPresentationService {
	/**
	 * One entry per player UUID. Entries are created lazily by computeIfAbsent, replaced wholesale
	 * by resetAndSync, removed on logout and cleared when the server stops.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();
	/**
	 * Lower-case names matched after isNamedFullBodyAction strips quotes and an "animation."
	 * prefix.
	 */
	private static final Set<String> NAMED_FULL_BODY_ACTIONS = Set.of("staffidle", "bowdraw", "bowhold",
			"bowshoot", "dual_pistol_shoot", "dual_pistol_reload", "pistol_shoot", "pistol_reload", "vss_shoot",
			"vss_reload", "vss_aim", "vss_aim_hold", "garand_shoot", "garand_reload", "garand_aim", "ak_shoot",
			"ak_shoot_loop", "ak_reload", "ak_parry", "vss_parry", "garand_parry", "pistol_parry",
			"dual_pistol_parry", "bow_parry", "starrk_shoot", "starrk_shoot_1", "starrk_shoot_2", "starrk_shoot_3",
			"starrk_shoot_4", "starrk_reload");

	private PlayerFlightPresentationService() {}

	/** Requests or clears custom flight presentation for the player. */
	public static void setFlightActive(ServerPlayer player, boolean active) {
		if (player == null || player.level().isClientSide() || player.hasDisconnected())
			return;
		State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
		// An unchanged request on already-initialized state skips the assignment. Either way
		// reconcile runs at once, so geometry and clients update now instead of on the next tick.
		if (state.customRequested == active && state.initialized) {
			reconcile(player, state, false);
			return;
		}
		state.customRequested = active;
		reconcile(player, state, false);
	}

	/**
	 * Computes a fresh snapshot without remembering or sending it, so change detection is
	 * unaffected; it still creates a State entry if none exists. Forward and left are -1, 0 or 1.
	 */
	public static FlightInput flightInput(ServerPlayer player) {
		if (player == null || player.level().isClientSide() || player.hasDisconnected())
			return FlightInput.NONE;
		Snapshot snapshot = snapshot(player, STATES.computeIfAbsent(player.getUUID(), ignored -> new State()));
		return new FlightInput(snapshot.enabled(), snapshot.forwardInput, snapshot.leftInput);
	}

	/**
	 * True when the player is eligible and either creative flight or a custom request is active.
	 */
	public static boolean isFlying(ServerPlayer player) {
		return flightInput(player).active();
	}

	/** Marks a named full-body animation as owning the player's presentation for the given duration. */
	public static void setAuthoredAction(ServerPlayer player, String animationName, int durationTicks,
			boolean forceLoop) {
		if (player == null || player.level().isClientSide() || player.hasDisconnected())
			return;
		State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
		// A name that is not a full-body action clears any running or looping action, so it also
		// ends a looping one.
		if (!isNamedFullBodyAction(animationName)) {
			state.authoredActionLooping = false;
			state.authoredActionUntil = Long.MIN_VALUE;
			return;
		}
		// Negative durations or forceLoop loop until cleared; Math.max keeps the deadline at or
		// after now. Example: at game time 1000 with duration 20, the action owns ticks 1000 to
		// 1019.
		state.authoredActionLooping = forceLoop || durationTicks < 0;
		state.authoredActionUntil = player.level().getGameTime() + Math.max(0, durationTicks);
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// Runs after each player tick and is not forced, so packets go out only when the
		// replicated values change.
		if (event.getEntity() instanceof ServerPlayer player)
			reconcile(player, STATES.computeIfAbsent(player.getUUID(), ignored -> new State()), false);
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			resetAndSync(player);
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		// Only the new observer receives the subject's current snapshot; it is not remembered,
		// because the other recipients are already up to date.
		if (event.getEntity() instanceof ServerPlayer observer
				&& event.getTarget() instanceof ServerPlayer subject) {
			State state = STATES.computeIfAbsent(subject.getUUID(), ignored -> new State());
			Snapshot snapshot = snapshot(subject, state);
			PacketDistributor.sendToPlayer(observer, snapshot.payload(subject));
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Clears geometry and discards state without sending, since the player is leaving.
			PlayerFlightGeometry.clear(player);
			STATES.remove(player.getUUID());
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			resetAndSync(player);
	}

	@SubscribeEvent
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			resetAndSync(player);
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			resetAndSync(player);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Empties the map so a later server start in the same process begins with no leftover
		// players.
		STATES.clear();
	}

	/**
	 * A fresh State has no custom request and is uninitialized, so after death or a dimension
	 * change flight must be requested again. The forced reconcile tells the player and trackers
	 * the new values.
	 */
	private static void resetAndSync(ServerPlayer player) {
		PlayerFlightGeometry.clear(player);
		STATES.remove(player.getUUID());
		State state = new State();
		STATES.put(player.getUUID(), state);
		reconcile(player, state, true);
	}

	private static void reconcile(ServerPlayer player, State state, boolean force) {
		Snapshot snapshot = snapshot(player, state);
		// Must run on every reconcile, because it also advances the bow-release tracking.
		boolean authoredAction = ownsAuthoredAction(player, state);
		// Authored actions suppress the flying-body geometry while they play.
		PlayerFlightGeometry.update(player,
				snapshot.enabled() && !authoredAction,
				snapshot.forwardInput, snapshot.leftInput);
		// Only send when the replicated state changed, unless forced.
		if (!force && state.matches(snapshot))
			return;
		// Remembering sets initialized, which from now on lets matches suppress duplicate sends.
		state.remember(snapshot);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, snapshot.payload(player));
	}

	/**
	 * Players who are not eligible report both flags false. Input is read only while some flight
	 * is active; otherwise EMPTY yields zero on both axes.
	 */
	private static Snapshot snapshot(ServerPlayer player, State state) {
		boolean eligible = isPresentationEligible(player);
		boolean creative = eligible && player.getAbilities().flying;
		boolean custom = eligible && state.customRequested;
		net.minecraft.world.entity.player.Input input = (creative || custom) ? player.getLastClientInput()
				: net.minecraft.world.entity.player.Input.EMPTY;
		return new Snapshot(creative, custom, axis(input.forward(), input.backward()),
				axis(input.left(), input.right()));
	}

	/**
	 * Forward held alone gives 1, backward alone gives -1, and both or neither give 0.
	 */
	private static byte axis(boolean positive, boolean negative) {
		return positive == negative ? (byte) 0 : positive ? (byte) 1 : (byte) -1;
	}

	/**
	 * Bow tracking runs before the equipment check, so the release window still starts while the
	 * phone, Daten or guard overrides ownership. Releasing the bow on tick 500 keeps ownership
	 * through tick 509.
	 */
	private static boolean ownsAuthoredAction(ServerPlayer player, State state) {
		long now = player.level().getGameTime();
		boolean usingBow = player.isUsingItem()
				&& player.getUseItem().getUseAnimation() == net.minecraft.world.item.ItemUseAnimation.BOW;
		if (state.wasUsingBow && !usingBow)
			state.bowReleaseUntil = now + 10L;
		state.wasUsingBow = usingBow;
		// The phone, Daten and weapon guard never take over the flight presentation.
		if (DenreishinkiService.isEquipped(player) || DatenService.isEquipped(player) || WeaponGuardService.isGuarding(player))
			return false;
		return usingBow || now < state.bowReleaseUntil
				|| state.authoredActionActive(player.level().getGameTime())
				|| MeleeCombatService.ownsAuthoredAction(player);
	}

	/**
	 * Example: "\"Animation.Punch_3\"" becomes "punch_3" and matches as a punch. "fury_punch_2" is
	 * reduced to "punch_2". Any "shikai_combo_" name that contains "_to_" is accepted.
	 */
	private static boolean isNamedFullBodyAction(String animationName) {
		if (animationName == null)
			return false;
		String name = animationName.trim().toLowerCase(java.util.Locale.ROOT);
		if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\""))
			name = name.substring(1, name.length() - 1).trim();
		if (name.startsWith("animation."))
			name = name.substring("animation.".length());
		if (NAMED_FULL_BODY_ACTIONS.contains(name) || MeleeProfiles.isSupportedAnimation(name))
			return true;
		if (name.startsWith("fury_punch_"))
			name = name.substring("fury_".length());
		if ((name.startsWith("punch_") && oneDigitInRange(name, "punch_", 1, 4)))
			return true;
		return name.startsWith("shikai_combo_") && name.contains("_to_");
	}

	/**
	 * Requires exactly one character after the prefix, and that character must be a digit from
	 * minimum to maximum, so "punch_5" and "punch_10" fail. This only holds for single-digit
	 * bounds.
	 */
	private static boolean oneDigitInRange(String value, String prefix, int minimum, int maximum) {
		return value.length() == prefix.length() + 1
				&& value.charAt(prefix.length()) >= '0' + minimum
				&& value.charAt(prefix.length()) <= '0' + maximum;
	}

	/**
	 * Dead players, spectators, riders and elytra gliders get no flight presentation.
	 */
	private static boolean isPresentationEligible(LivingEntity entity) {
		return entity != null && entity.isAlive()
				&& !(entity instanceof ServerPlayer player && player.isSpectator())
				&& !entity.isPassenger()
				&& !entity.isFallFlying();
	}

	/**
	 * Public read-only view: active mirrors Snapshot.enabled, and forward and left are in the
	 * range -1 to 1.
	 */
	public record FlightInput(boolean active, int forward, int left) {
		public static final FlightInput NONE = new FlightInput(false, 0, 0);
	}

	/**
	 * The values that are replicated to clients; the payload also carries the UUID and the entity
	 * id.
	 */
	private record Snapshot(boolean creativeFlightActive, boolean customFlightActive, byte forwardInput,
			byte leftInput) {
		boolean enabled() {
			return creativeFlightActive || customFlightActive;
		}

		PlayerFlightStatePayload payload(ServerPlayer player) {
			return new PlayerFlightStatePayload(player.getUUID(), player.getId(), creativeFlightActive,
					customFlightActive, forwardInput, leftInput);
		}
	}

	/**
	 * customRequested is the caller's request. The next four fields plus initialized hold the last
	 * snapshot sent, and the remaining fields track authored-action and bow ownership.
	 */
	private static final class State {
		boolean customRequested;
		boolean creativeFlightActive;
		boolean customFlightActive;
		byte forwardInput;
		byte leftInput;
		long authoredActionUntil = Long.MIN_VALUE;
		boolean authoredActionLooping;
		boolean wasUsingBow;
		long bowReleaseUntil = Long.MIN_VALUE;
		boolean initialized;

		/**
		 * Looping ignores the deadline. Once the deadline passes, it resets to MIN_VALUE so later
		 * checks stay false.
		 */
		boolean authoredActionActive(long now) {
			if (authoredActionLooping)
				return true;
			if (now < authoredActionUntil)
				return true;
			authoredActionUntil = Long.MIN_VALUE;
			return false;
		}

		/**
		 * Uninitialized state never matches, so the first reconcile after creation or a reset
		 * always sends.
		 */
		boolean matches(Snapshot snapshot) {
			return initialized && creativeFlightActive == snapshot.creativeFlightActive
					&& customFlightActive == snapshot.customFlightActive && forwardInput == snapshot.forwardInput
					&& leftInput == snapshot.leftInput;
		}

		void remember(Snapshot snapshot) {
			creativeFlightActive = snapshot.creativeFlightActive;
			customFlightActive = snapshot.customFlightActive;
			forwardInput = snapshot.forwardInput;
			leftInput = snapshot.leftInput;
			initialized = true;
		}
	}
}

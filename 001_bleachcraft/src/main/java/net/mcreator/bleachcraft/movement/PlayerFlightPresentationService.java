/*
 * Tracks, on the server, how each player's flight should be presented and drives
 * PlayerFlightGeometry from it. A State is kept per player UUID, and each reconcile builds a
 * Snapshot from creative flight, the custom flight request and the last client input.
 * PlayerFlightStatePayload goes to the player and to everyone tracking them only when the
 * snapshot's flags or input axes change, or when a reset forces it. Bow use, a short window after
 * bow release, named full-body animations and melee actions switch the geometry off without
 * changing the payload. Login, dimension change, respawn and death replace the State and resend;
 * logout drops it, and server stop clears the map.
 */
package net.mcreator.bleachcraft.movement;

import java.util.HashMap;
import java.util.Locale;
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
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.ItemUseAnimation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "bleachcraft")
public final class PlayerFlightPresentationService {
	/**
	 * Entries are created lazily by computeIfAbsent in each public entry point and event handler,
	 * replaced by resetAndSync and removed on logout or server stop.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();
	/**
	 * Matched against the normalised name from isNamedFullBodyAction: lowercased, with surrounding
	 * quotes and the "animation." prefix stripped.
	 */
	private static final Set<String> NAMED_FULL_BODY_ACTIONS = Set.of(
			"senbonzakura_idle",
			"staffidle",
			"bowdraw",
			"bowhold",
			"bowshoot",
			"dual_pistol_shoot",
			"dual_pistol_reload",
			"pistol_shoot",
			"pistol_reload",
			"vss_shoot",
			"vss_reload",
			"vss_aim",
			"vss_aim_hold",
			"garand_shoot",
			"garand_reload",
			"garand_aim",
			"ak_shoot",
			"ak_shoot_loop",
			"ak_reload",
			"ak_parry",
			"vss_parry",
			"garand_parry",
			"pistol_parry",
			"dual_pistol_parry",
			"bow_parry",
			"starrk_shoot",
			"starrk_shoot_1",
			"starrk_shoot_2",
			"starrk_shoot_3",
			"starrk_shoot_4",
			"starrk_reload");

	private PlayerFlightPresentationService() {
	}

	/**
	 * Ignores client-side and disconnected players; the stored request only matters while the
	 * player is presentation-eligible, so asking for flight while riding or dead yields no flight.
	 */
	public static void setFlightActive(ServerPlayer player, boolean active) {
		if (player == null || player.level().isClientSide() || player.hasDisconnected()) {
			return;
		}
		State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
		// An unchanged request still reconciles, so geometry keeps following the current input; a
		// send happens only if the snapshot differs from the last one sent.
		if (state.customRequested == active && state.initialized) {
			reconcile(player, state, false);
			return;
		}
		state.customRequested = active;
		reconcile(player, state, false);
	}

	/**
	 * Computes a fresh snapshot without reconciling or sending, so the result reflects this
	 * moment's input; forward and left are each -1, 0 or 1.
	 */
	public static FlightInput flightInput(ServerPlayer player) {
		if (player == null || player.level().isClientSide() || player.hasDisconnected()) {
			return FlightInput.NONE;
		}
		Snapshot snapshot = snapshot(player, STATES.computeIfAbsent(player.getUUID(), ignored -> new State()));
		return new FlightInput(snapshot.enabled(), snapshot.forwardInput, snapshot.leftInput);
	}

	public static boolean isFlying(ServerPlayer player) {
		return flightInput(player).active();
	}

	/**
	 * A name that is not recognised clears any running action. Otherwise a negative duration or
	 * forceLoop makes it loop until a later unrecognised call clears it. A timed action started at
	 * game time 1000 with 20 ticks ends at 1020 and is active through tick 1019; a duration of 0
	 * is never active.
	 */
	public static void setAuthoredAction(ServerPlayer player, String animationName, int durationTicks, boolean forceLoop) {
		if (player == null || player.level().isClientSide() || player.hasDisconnected()) {
			return;
		}
		State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
		if (!isNamedFullBodyAction(animationName)) {
			state.authoredActionLooping = false;
			state.authoredActionUntil = Long.MIN_VALUE;
			return;
		}
		state.authoredActionLooping = forceLoop || durationTicks < 0;
		state.authoredActionUntil = player.level().getGameTime() + Math.max(0, durationTicks);
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Runs every server tick without forcing, so packets go out only on changes while the
			// geometry is refreshed each tick.
			reconcile(player, STATES.computeIfAbsent(player.getUUID(), ignored -> new State()), false);
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			resetAndSync(player);
		}
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof ServerPlayer subject) {
			State state = STATES.computeIfAbsent(subject.getUUID(), ignored -> new State());
			Snapshot snapshot = snapshot(subject, state);
			// A new observer needs the current state right away, because reconcile's change
			// detection will not resend an unchanged snapshot; the remembered state is left
			// untouched.
			PacketDistributor.sendToPlayer(observer, snapshot.payload(subject), new CustomPacketPayload[0]);
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			PlayerFlightGeometry.clear(player);
			STATES.remove(player.getUUID());
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			resetAndSync(player);
		}
	}

	@SubscribeEvent
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			resetAndSync(player);
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			resetAndSync(player);
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		STATES.clear();
	}

	/**
	 * The fresh State drops the custom flight request and the authored-action and bow timers;
	 * force makes the payload go out even if nothing differs.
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
		// Must run on every reconcile, because it records bow use each tick to detect the moment
		// of release.
		boolean authoredAction = ownsAuthoredAction(player, state);
		PlayerFlightGeometry.update(
				player,
				snapshot.enabled() && !authoredAction,
				snapshot.forwardInput,
				snapshot.leftInput);
		// Whether an authored action owns the body is not part of the payload, so a change in it
		// alone never causes a send.
		if (!force && state.matches(snapshot)) {
			return;
		}
		state.remember(snapshot);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, snapshot.payload(player), new CustomPacketPayload[0]);
	}

	/**
	 * Both flags are forced false when the player is not eligible. Input is read only when one
	 * flag is set; otherwise Input.EMPTY gives zero on both axes.
	 */
	private static Snapshot snapshot(ServerPlayer player, State state) {
		boolean eligible = isPresentationEligible(player);
		boolean creative = eligible && player.getAbilities().flying;
		boolean custom = eligible && state.customRequested;
		Input input = creative || custom ? player.getLastClientInput() : Input.EMPTY;
		return new Snapshot(
				creative,
				custom,
				axis(input.forward(), input.backward()),
				axis(input.left(), input.right()));
	}

	/**
	 * Pressing both keys or neither gives 0; forward alone gives 1 and backward alone gives -1
	 * (left is positive on the side axis).
	 */
	private static byte axis(boolean positive, boolean negative) {
		return positive == negative ? (byte)0 : positive ? (byte)1 : (byte)-1;
	}

	/**
	 * When bow use stops, this opens a 10-tick window during which the body stays owned. Equipping
	 * the Denreishinki or Daten item, or guarding, returns false, but only after the bow tracking
	 * has already been updated.
	 */
	private static boolean ownsAuthoredAction(ServerPlayer player, State state) {
		long now = player.level().getGameTime();
		boolean usingBow = player.isUsingItem()
				&& player.getUseItem().getUseAnimation() == ItemUseAnimation.BOW;
		if (state.wasUsingBow && !usingBow) {
			state.bowReleaseUntil = now + 10L;
		}
		state.wasUsingBow = usingBow;
		if (DenreishinkiService.isEquipped(player)
				|| DatenService.isEquipped(player)
				|| WeaponGuardService.isGuarding(player)) {
			return false;
		}
		return usingBow
				|| now < state.bowReleaseUntil
				|| state.authoredActionActive(player.level().getGameTime())
				|| MeleeCombatService.ownsAuthoredAction(player);
	}

	/**
	 * Normalises before matching; for example, "\"Animation.BowDraw\"" becomes "bowdraw". Failing
	 * the set and MeleeProfiles, a "fury_punch_3" name is reduced to "punch_3". Only punch_1 to
	 * punch_4 and shikai_combo_ names containing "_to_" are then accepted.
	 */
	private static boolean isNamedFullBodyAction(String animationName) {
		if (animationName == null) {
			return false;
		}
		String name = animationName.trim().toLowerCase(Locale.ROOT);
		if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
			name = name.substring(1, name.length() - 1).trim();
		}
		if (name.startsWith("animation.")) {
			name = name.substring("animation.".length());
		}
		if (NAMED_FULL_BODY_ACTIONS.contains(name) || MeleeProfiles.isSupportedAnimation(name)) {
			return true;
		}
		// Fury punches are matched by their plain punch name.
		if (name.startsWith("fury_punch_")) {
			name = name.substring("fury_".length());
		}
		return name.startsWith("punch_") && oneDigitInRange(name, "punch_", 1, 4)
				|| name.startsWith("shikai_combo_") && name.contains("_to_");
	}

	/**
	 * Requires exactly one character after the prefix and compares it as an ASCII digit, so
	 * "punch_12" fails on length and "punch_0" fails on range.
	 */
	private static boolean oneDigitInRange(String value, String prefix, int minimum, int maximum) {
		return value.length() == prefix.length() + 1
				&& value.charAt(prefix.length()) >= '0' + minimum
				&& value.charAt(prefix.length()) <= '0' + maximum;
	}

	/**
	 * A player who is dead, a spectator, riding something or fall-flying gets no flight
	 * presentation at all.
	 */
	private static boolean isPresentationEligible(LivingEntity entity) {
		return entity != null
				&& entity.isAlive()
				&& (!(entity instanceof ServerPlayer player) || !player.isSpectator())
				&& !entity.isPassenger()
				&& !entity.isFallFlying();
	}

	private record Snapshot(
			boolean creativeFlightActive,
			boolean customFlightActive,
			byte forwardInput,
			byte leftInput) {
		boolean enabled() {
			return creativeFlightActive || customFlightActive;
		}

		/**
		 * Carries both the UUID and the entity id of the subject, so receivers can locate the
		 * player by either.
		 */
		PlayerFlightStatePayload payload(ServerPlayer player) {
			return new PlayerFlightStatePayload(
					player.getUUID(),
					player.getId(),
					creativeFlightActive,
					customFlightActive,
					forwardInput,
					leftInput);
		}
	}

	/**
	 * Public view of the flight state: forward and left hold the same -1/0/1 axis values as the
	 * snapshot.
	 */
	public record FlightInput(boolean active, int forward, int left) {
		public static final FlightInput NONE = new FlightInput(false, 0, 0);
	}

	/**
	 * Holds the last values sent plus the custom request and action timers. initialized stays
	 * false until the first remember, so the first reconcile after creation always sends.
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
		 * A looping action never expires here. A timed action that has expired resets its end tick
		 * to Long.MIN_VALUE.
		 */
		boolean authoredActionActive(long now) {
			if (authoredActionLooping) {
				return true;
			}
			if (now < authoredActionUntil) {
				return true;
			}
			authoredActionUntil = Long.MIN_VALUE;
			return false;
		}

		boolean matches(Snapshot snapshot) {
			return initialized
					&& creativeFlightActive == snapshot.creativeFlightActive
					&& customFlightActive == snapshot.customFlightActive
					&& forwardInput == snapshot.forwardInput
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

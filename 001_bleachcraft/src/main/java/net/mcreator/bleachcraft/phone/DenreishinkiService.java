/*
 * Runs a per-player, server-side state machine for a phone item that is drawn, opened, pressed,
 * closed and holstered. Each step is a timed phase, and each phase change is broadcast as a state
 * payload to the player and to everyone tracking them. Input packets reach requestToggle or use,
 * which call begin to set the phase and its end tick. The per-tick handler then advances to the
 * next phase once game time reaches that end tick, and starts a close when the player no longer
 * qualifies. The static maps, keyed by player UUID, and one global token counter are shared by all
 * handlers, and register must run before any events arrive.
 */
package net.mcreator.bleachcraft.phone;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.katana.KatanaCombatService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.network.DenreishinkiInputPayload;
import net.mcreator.bleachcraft.network.DenreishinkiStatePayload;
import net.mcreator.bleachcraft.story.quest.OrderGates;
import net.mcreator.bleachcraft.story.quest.OrderService;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-authored owner of the timed phone-like toggle and press presentation.
 * A press is entered only from the OPEN state and consumes exactly one
 * transition token.
 */
public final class DenreishinkiService {
	/**
	 * Key into the virtual inventory; a player owns the phone when the count under this key is
	 * above zero.
	 */
	public static final String VIRTUAL_ITEM_KEY = "item:denreishinki";

	/**
	 * Phase lengths in game ticks; begin adds them to the current game time to get the tick at
	 * which advance moves on.
	 */
	public static final int DRAW_TICKS = 13;
	public static final int OPEN_TICKS = 10;
	public static final int PRESS_TOP_LEFT_TICKS = 12;
	public static final int PRESS_TOP_RIGHT_TICKS = 13;
	public static final int PRESS_BOTTOM_LEFT_TICKS = 14;
	public static final int PRESS_BOTTOM_RIGHT_TICKS = 12;
	public static final int PRESS_LOOP_START_TICKS = 4;
	public static final int PRESS_LOOP_TICKS = 8;
	public static final int PRESS_LOOP_END_TICKS = 5;
	public static final int CLOSE_TICKS = 9;
	public static final int HOLSTER_TICKS = 13;

	/**
	 * Holds an entry from the first draw until the unequip finishes, the player logs out, respawns
	 * or dies.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();
	/**
	 * Last effective race seen per player, so the tick handler reconciles ownership, syncs and
	 * refreshes orders only when the race actually changes.
	 */
	private static final Map<UUID, String> LAST_RACES = new HashMap<>();
	/**
	 * Backing counter for nextToken; reset to zero when the server stops.
	 */
	private static long actionSequence;
	/**
	 * Makes register idempotent so listeners and the order gate are not added twice.
	 */
	private static boolean registered;

	private DenreishinkiService() {
	}

	/**
	 * CLOSED and OPEN are holds that last until input. UNEQUIPPED means no active phone. Every
	 * other phase is timed.
	 */
	public enum Phase {
		UNEQUIPPED, DRAWING, CLOSED, OPENING, OPEN, PRESSING,
		PRESS_LOOP_START, PRESS_LOOP, PRESS_LOOP_END, CLOSING, HOLSTERING
	}

	public static void register() {
		register(NeoForge.EVENT_BUS);
	}

	public static void register(IEventBus eventBus) {
		if (registered) {
			return;
		}
		registered = true;
		OrderGates.register(FactionIdentity.Faction.SHINIGAMI, DenreishinkiService::receivesOrders);
		eventBus.addListener(DenreishinkiService::onPlayerTick);
		eventBus.addListener(DenreishinkiService::onPlayerLoggedIn);
		eventBus.addListener(DenreishinkiService::onStartTracking);
		eventBus.addListener(DenreishinkiService::onPlayerLoggedOut);
		eventBus.addListener(DenreishinkiService::onPlayerRespawn);
		eventBus.addListener(DenreishinkiService::onPlayerChangedDimension);
		eventBus.addListener(DenreishinkiService::onLivingDeath);
		eventBus.addListener(DenreishinkiService::onServerStopped);
	}

	/** Packet entry point. */
	public static void handleInput(ServerPlayer player, DenreishinkiInputPayload.Action action) {
		if (player == null || action == null) {
			return;
		}
		// Input is ignored while a weapon sheathe transition is running.
		if (WeaponSheatheTransitionService.isActive(player)) {
			return;
		}
		switch (action) {
			case TOGGLE -> requestToggle(player);
			case USE -> use(player);
			default -> {
			}
		}
	}

	/**
	 * When already equipped this starts the close. Otherwise a shinigami is granted a phone if
	 * missing, and an ineligible player only gets their current state resent so the client view is
	 * corrected.
	 */
	public static void requestToggle(ServerPlayer player) {
		if (player == null) {
			return;
		}
		if (WeaponSheatheTransitionService.isActive(player)) {
			return;
		}
		if (isEquipped(player)) {
			requestUnequip(player);
			return;
		}
		reconcileOwnership(player);
		if (!canEquip(player)) {
			sync(player);
			return;
		}
		MeleeCombatService.handleInput(player, false);
		KatanaCombatService.handleInput(player, false);
		WeaponGuardService.handleInput(player, false);
		State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
		state.selectedSlot = player.getInventory().getSelectedSlot();
		// The selected slot and a copy of the held stack form the baseline that canRemainEquipped
		// compares against, so switching slot or changing the held item puts the phone away.
		state.heldStack = player.getMainHandItem().copy();
		begin(player, state, Phase.DRAWING, "animation.phone_player.draw", DRAW_TICKS, false);
	}

	public static void use(ServerPlayer player) {
		if (player == null) {
			return;
		}
		if (WeaponSheatheTransitionService.isActive(player)) {
			return;
		}
		State state = STATES.get(player.getUUID());
		if (state == null || !canRemainEquipped(player, state)) {
			if (state != null) {
				requestUnequip(player);
			}
			return;
		}
		// Input during any transition phase, such as DRAWING or a press, falls through both
		// branches and is ignored, so presses cannot stack.
		if (state.phase == Phase.CLOSED) {
			begin(player, state, Phase.OPENING, "animation.phone_player.open", OPEN_TICKS, false);
		} else if (state.phase == Phase.OPEN) {
			// Each of the five Press values is equally likely, so a loop press happens about one
			// time in five and goes through the three-part loop sequence instead.
			Press press = Press.random();
			if (press == Press.LOOP) {
				begin(player, state, Phase.PRESS_LOOP_START, "animation.phone_player.press_loop_start",
						PRESS_LOOP_START_TICKS, false);
			} else {
				begin(player, state, Phase.PRESSING, press.animation, press.durationTicks, false);
			}
		}
	}

	/** Begins the physical close/holster path; never deletes ownership. */
	public static boolean requestUnequip(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		State state = STATES.get(player.getUUID());
		if (state == null || state.phase == Phase.UNEQUIPPED) {
			return false;
		}
		// Starting CLOSING from DRAWING or mid-press cuts that animation short, while a repeated
		// request during CLOSING or HOLSTERING does not restart its timer.
		if (state.phase != Phase.CLOSING && state.phase != Phase.HOLSTERING) {
			begin(player, state, Phase.CLOSING, "animation.phone_player.close", CLOSE_TICKS, false);
		}
		return true;
	}

	public static boolean isEquipped(Player player) {
		return player != null && isEquipped(player.getUUID());
	}

	public static boolean isEquipped(UUID playerId) {
		State state = playerId == null ? null : STATES.get(playerId);
		return state != null && state.phase != Phase.UNEQUIPPED;
	}

	/**
	 * Matches the open flag in payload: CLOSING still counts as open, HOLSTERING does not.
	 */
	public static boolean isOpen(Player player) {
		if (player == null) {
			return false;
		}
		State state = STATES.get(player.getUUID());
		return state != null && switch (state.phase) {
			case OPENING, OPEN, PRESSING, PRESS_LOOP_START, PRESS_LOOP, PRESS_LOOP_END, CLOSING -> true;
			default -> false;
		};
	}

	public static DenreishinkiStatePayload snapshot(ServerPlayer player) {
		State state = player == null ? null : STATES.get(player.getUUID());
		// The fallback snapshot draws a fresh token on every call.
		return state == null || state.current == null ? unequippedSnapshot(player, nextToken()) : state.current;
	}

	private static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		String race = effectiveRace(player);
		// A player with no entry yet has a null previous value, which never equals the race, so
		// the first tick reconciles and syncs.
		String previous = LAST_RACES.put(player.getUUID(), race);
		if (!race.equals(previous)) {
			reconcileOwnership(player);
			sync(player);
			OrderService.refresh(player);
		}
		State state = STATES.get(player.getUUID());
		if (state == null || state.phase == Phase.UNEQUIPPED) {
			return;
		}
		// advance runs in the same tick, but a close begun here ends CLOSE_TICKS later, so it does
		// not skip ahead.
		if (!canRemainEquipped(player, state)) {
			requestUnequip(player);
		}
		advance(player, state);
	}

	private static void advance(ServerPlayer player, State state) {
		// Held phases end at Long.MAX_VALUE and never time out. Example: OPENING begun at game
		// time 100 ends at 110, and the first tick at 110 or later moves to OPEN.
		if (state.looping || now(player) < state.phaseEndsAt) {
			return;
		}
		// Held and unequipped phases map to themselves and reach the empty default, leaving the
		// state untouched.
		switch (nextPhaseAfterCompletion(state.phase)) {
			case UNEQUIPPED -> finishUnequipped(player, true);
			case CLOSED -> begin(player, state, Phase.CLOSED, "animation.phone_player.hold_closed", 0, true);
			case OPEN -> begin(player, state, Phase.OPEN, "animation.phone_player.hold_open", 0, true);
			case PRESS_LOOP -> begin(player, state, Phase.PRESS_LOOP, "animation.phone_player.press_loop",
					PRESS_LOOP_TICKS, false);
			case PRESS_LOOP_END -> begin(player, state, Phase.PRESS_LOOP_END, "animation.phone_player.press_loop_end",
					PRESS_LOOP_END_TICKS, false);
			case HOLSTERING -> begin(player, state, Phase.HOLSTERING, "animation.phone_player.holster",
					HOLSTER_TICKS, false);
			default -> {
			}
		}
	}

	/** Phase that follows once the given timed phase has completed. */
	static Phase nextPhaseAfterCompletion(Phase phase) {
		// A null phase is treated as finished and maps to UNEQUIPPED.
		if (phase == null) {
			return Phase.UNEQUIPPED;
		}
		return switch (phase) {
			case DRAWING -> Phase.CLOSED;
			case OPENING, PRESSING, PRESS_LOOP_END -> Phase.OPEN;
			case PRESS_LOOP_START -> Phase.PRESS_LOOP;
			case PRESS_LOOP -> Phase.PRESS_LOOP_END;
			case CLOSING -> Phase.HOLSTERING;
			case HOLSTERING -> Phase.UNEQUIPPED;
			default -> phase;
		};
	}

	/**
	 * PRESSING returns 0 because its length depends on the chosen Press. Held and unequipped
	 * phases also return 0.
	 */
	static int phaseDurationTicks(Phase phase) {
		if (phase == null) {
			return 0;
		}
		return switch (phase) {
			case DRAWING -> DRAW_TICKS;
			case OPENING -> OPEN_TICKS;
			case PRESS_LOOP_START -> PRESS_LOOP_START_TICKS;
			case PRESS_LOOP -> PRESS_LOOP_TICKS;
			case PRESS_LOOP_END -> PRESS_LOOP_END_TICKS;
			case CLOSING -> CLOSE_TICKS;
			case HOLSTERING -> HOLSTER_TICKS;
			default -> 0;
		};
	}

	/**
	 * The player must be alive, not spectating, sleeping, riding or disconnected. Battle mode must
	 * be on, the effective race must be shinigami and the phone must be owned.
	 */
	private static boolean canEquip(ServerPlayer player) {
		if (player == null || !player.isAlive() || player.isSpectator() || player.isSleeping()
				|| player.isPassenger() || player.hasDisconnected()) {
			return false;
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		return vars != null && vars.BattleMode && "shinigami".equals(effectiveRace(player))
				&& BleachInventoryService.getVirtualItemCount(player, VIRTUAL_ITEM_KEY) > 0;
	}

	/**
	 * The hand checks are skipped while closing or holstering so the put-away animation finishes.
	 * Example: a change of selected slot from 3 to 4, or a held stack dropping from 16 to 15,
	 * fails the check.
	 */
	private static boolean canRemainEquipped(ServerPlayer player, State state) {
		if (!canEquip(player)) {
			return false;
		}
		if (state.phase == Phase.CLOSING || state.phase == Phase.HOLSTERING) {
			return true;
		}
		ItemStack held = player.getMainHandItem();
		return state.selectedSlot == player.getInventory().getSelectedSlot()
				&& ItemStack.isSameItemSameComponents(state.heldStack, held)
				&& state.heldStack.getCount() == held.getCount();
	}

	/**
	 * Negative tick counts are clamped to zero. The built payload is stored as current so later
	 * syncs and new trackers receive the same payload and token.
	 */
	private static void begin(ServerPlayer player, State state, Phase phase, String animation, int ticks,
			boolean looping) {
		long now = now(player);
		state.phase = phase;
		state.phaseEndsAt = looping ? Long.MAX_VALUE : now + Math.max(0, ticks);
		state.looping = looping;
		state.current = payload(player, state, animation, now, ticks, looping, nextToken());
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state.current, new CustomPacketPayload[0]);
	}

	/**
	 * With broadcast true, an unequipped payload is sent even when no state existed, as long as
	 * the player is still connected.
	 */
	private static void finishUnequipped(ServerPlayer player, boolean broadcast) {
		State removed = STATES.remove(player.getUUID());
		if (removed == null && !broadcast) {
			return;
		}
		if (broadcast && !player.hasDisconnected()) {
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
					unequippedSnapshot(player, nextToken()), new CustomPacketPayload[0]);
		}
	}

	private static DenreishinkiStatePayload payload(ServerPlayer player, State state, String animation,
			long started, int duration, boolean looping, long token) {
		// The same phase set as isOpen, so the client's open flag matches the server query.
		boolean open = switch (state.phase) {
			case OPENING, OPEN, PRESSING, PRESS_LOOP_START, PRESS_LOOP, PRESS_LOOP_END, CLOSING -> true;
			default -> false;
		};
		return new DenreishinkiStatePayload(player.getUUID(), owns(player), state.phase, true, open, animation,
				started, Math.max(0, duration), looping, token);
	}

	private static DenreishinkiStatePayload unequippedSnapshot(ServerPlayer player, long token) {
		UUID id = player == null ? new UUID(0L, 0L) : player.getUUID();
		// owns reports false for a null player, and the start time falls back to 0.
		return new DenreishinkiStatePayload(id, owns(player), Phase.UNEQUIPPED, false, false, "",
				player == null ? 0L : now(player), 0, false, token);
	}

	/**
	 * Sends only to the player, unlike begin, which also reaches trackers.
	 */
	private static void sync(ServerPlayer player) {
		if (player == null || player.hasDisconnected()) {
			return;
		}
		State state = STATES.get(player.getUUID());
		DenreishinkiStatePayload payload = state == null || state.current == null
				? unequippedSnapshot(player, nextToken()) : state.current;
		PacketDistributor.sendToPlayer(player, payload, new CustomPacketPayload[0]);
	}

	/**
	 * Grants exactly one phone to a shinigami who owns none. It never removes one, and other races
	 * are left untouched.
	 */
	private static void reconcileOwnership(ServerPlayer player) {
		if (player == null || !"shinigami".equals(effectiveRace(player))) {
			return;
		}
		if (BleachInventoryService.getVirtualItemCount(player, VIRTUAL_ITEM_KEY) <= 0) {
			BleachInventoryService.setVirtualItemCount(player, VIRTUAL_ITEM_KEY, 1);
		}
	}

	/**
	 * Registered as the SHINIGAMI order gate. Unlike canEquip it needs neither battle mode nor a
	 * drawn phone, only ownership.
	 */
	public static boolean receivesOrders(ServerPlayer player) {
		return player != null && player.isAlive() && !player.isSpectator()
				&& "shinigami".equals(effectiveRace(player)) && owns(player);
	}

	private static boolean owns(ServerPlayer player) {
		return player != null && BleachInventoryService.getVirtualItemCount(player, VIRTUAL_ITEM_KEY) > 0;
	}

	private static String effectiveRace(Player player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// Missing variables give an empty race, which fails every shinigami check.
		return vars == null ? "" : RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
	}

	private static long now(ServerPlayer player) {
		return player.level().getGameTime();
	}

	/**
	 * Tokens stay positive: the first after startup or a stop is 1, and a wrap past Long.MAX_VALUE
	 * restarts at 1.
	 */
	private static long nextToken() {
		actionSequence++;
		if (actionSequence <= 0) {
			actionSequence = 1;
		}
		return actionSequence;
	}

	private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			reconcileOwnership(player);
			// Seeding the race here stops the first tick from seeing a change and syncing a second
			// time.
			LAST_RACES.put(player.getUUID(), effectiveRace(player));
			sync(player);
			OrderService.refresh(player);
		}
	}

	private static void onStartTracking(PlayerEvent.StartTracking event) {
		if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof ServerPlayer subject) {
			State state = STATES.get(subject.getUUID());
			// Sends the stored payload, so someone who comes into view sees the current phase
			// instead of waiting for the next change.
			PacketDistributor.sendToPlayer(observer, state == null || state.current == null
					? unequippedSnapshot(subject, nextToken()) : state.current, new CustomPacketPayload[0]);
		}
	}

	private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Drops the state without broadcasting, so a player who logs back in starts
			// unequipped.
			STATES.remove(player.getUUID());
			LAST_RACES.remove(player.getUUID());
		}
	}

	private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Clears any phone state and broadcasts unequipped before ownership is restored and
			// the player is resynced.
			finishUnequipped(player, true);
			reconcileOwnership(player);
			LAST_RACES.put(player.getUUID(), effectiveRace(player));
			sync(player);
		}
	}

	private static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// State is kept across dimensions; only the owning player gets it resent.
			sync(player);
		}
	}

	private static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Death skips the close and holster animations and unequips at once.
			finishUnequipped(player, true);
		}
	}

	private static void onServerStopped(ServerStoppedEvent event) {
		// Clears all per-server state so the next server in the same process starts fresh.
		STATES.clear();
		LAST_RACES.clear();
		actionSequence = 0L;
	}

	private static final class State {
		Phase phase = Phase.UNEQUIPPED;
		/**
		 * Absolute game tick at which the timed phase completes.
		 */
		long phaseEndsAt;
		boolean looping;
		int selectedSlot = -1;
		ItemStack heldStack = ItemStack.EMPTY;
		/**
		 * Last payload broadcast for this player, reused by sync, snapshot and tracking.
		 */
		DenreishinkiStatePayload current;
	}

	private enum Press {
		TOP_LEFT("animation.phone_player.press_top_left", PRESS_TOP_LEFT_TICKS),
		TOP_RIGHT("animation.phone_player.press_top_right", PRESS_TOP_RIGHT_TICKS),
		BOTTOM_LEFT("animation.phone_player.press_bottom_left", PRESS_BOTTOM_LEFT_TICKS),
		BOTTOM_RIGHT("animation.phone_player.press_bottom_right", PRESS_BOTTOM_RIGHT_TICKS),
		/**
		 * The empty animation is never sent, because use routes LOOP to PRESS_LOOP_START instead.
		 */
		LOOP("", PRESS_LOOP_START_TICKS);

		final String animation;
		final int durationTicks;

		Press(String animation, int durationTicks) {
			this.animation = animation;
			this.durationTicks = durationTicks;
		}

		static Press random() {
			Press[] values = values();
			return values[ThreadLocalRandom.current().nextInt(values.length)];
		}
	}
}

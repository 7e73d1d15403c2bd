/*
 * Keeps a per-player timeline of the Daten book on the server and broadcasts it. Input arrives
 * through handleInput, which dispatches to toggle, open, turn and close. Each accepted request
 * ends in begin, which stores the action and its start game tick in the player's State and sends a
 * DatenStatePayload to the player and to everyone tracking him. The phase is never stored: it is
 * recomputed from DatenTimeline with the elapsed ticks, and live drops an entry once that phase is
 * GONE. Event listeners put the book away or clear it on death, respawn, spectating, mounting,
 * sleeping, slot changes and logout.
 */
package net.mcreator.bleachcraft.daten;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.katana.KatanaCombatService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.story.quest.OrderGates;
import net.mcreator.bleachcraft.story.quest.OrderService;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side authority for the Daten book: ownership as a virtual Bleach item recorded under
 * {@link #VIRTUAL_ITEM_KEY}, and the draw/open/turn/close/holster timeline synced to the player and everyone tracking him.
 * <p>
 * Equipping requires BattleMode and the Quincy race. Drawing the book lifts any melee, katana or weapon guard first.
 */
public final class DatenService {
	/**
	 * Key under which BleachInventoryService counts the book; owns treats any count above zero as
	 * ownership.
	 */
	public static final String VIRTUAL_ITEM_KEY = "item:daten";

	/**
	 * Timeline per player UUID. An entry lasts from the first draw until live finds its phase
	 * GONE, or until death, respawn, spectator mode, logout or server stop removes it.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();
	/**
	 * Counter behind nextToken; reset to zero only when the server stops.
	 */
	private static long actionSequence;
	private static boolean registered;

	private DatenService() {
	}

	public static void register() {
		register(NeoForge.EVENT_BUS);
	}

	public static void register(IEventBus bus) {
		// Guard so that a second call adds no duplicate listeners and no second order gate.
		if (registered)
			return;
		registered = true;

		bus.addListener(DatenService::onPlayerLoggedIn);
		bus.addListener(DatenService::onStartTracking);
		bus.addListener(DatenService::onPlayerLoggedOut);
		bus.addListener(DatenService::onPlayerRespawn);
		bus.addListener(DatenService::onPlayerChangedDimension);
		bus.addListener(DatenService::onLivingDeath);
		bus.addListener(DatenService::onEquipmentChange);
		bus.addListener(DatenService::onGameModeChange);
		bus.addListener(DatenService::onMount);
		bus.addListener(DatenService::onCanSleep);
		bus.addListener(DatenService::onServerStopped);

		// Quincy orders are only handed to players who own the book.
		OrderGates.register(FactionIdentity.Faction.QUINCY, DatenService::receivesOrders);
	}

	public static void handleInput(ServerPlayer player, DatenInputPayload.Action action) {
		if (player == null || action == null)
			return;
		// A sheathe transition is not interrupted: nothing re-draws or swaps the weapon under it.
		if (WeaponSheatheTransitionService.isActive(player))
			return;

		switch (action) {
			case TOGGLE -> requestToggle(player);
			case OPEN -> open(player);
			case TURN -> turn(player);
			case CLOSE -> close(player);
		}
	}

	/** Draw (closed) or put away. */
	public static void requestToggle(ServerPlayer player) {
		if (player == null)
			return;
		// An equipped book toggles off; requestUnequip picks a plain holster or close-then-holster
		// from the current phase.
		if (isEquipped(player)) {
			requestUnequip(player);
			return;
		}
		// Granting comes before the check, so a Quincy without the book gets it here and can draw
		// on the same press. On refusal the player is only sent the server's current snapshot.
		reconcileOwnership(player);
		if (!canEquip(player)) {
			sync(player);
			return;
		}
		draw(player, DatenTimeline.Action.DRAW);
	}

	public static void open(ServerPlayer player) {
		if (player == null)
			return;
		State state = live(player);
		if (state == null) {
			// Not out yet: open implies a draw.
			reconcileOwnership(player);
			if (canEquip(player))
				draw(player, DatenTimeline.Action.DRAW_OPEN);
			else
				sync(player);
			return;
		}
		if (!canEquip(player)) {
			// No longer allowed to hold it: put it away instead.
			requestUnequip(player);
			return;
		}
		switch (phase(player, state)) {
			// Keeping the draw's start turns the running draw into DRAW_OPEN without restarting
			// it. At 10 ticks into the 18-tick draw, the book stays 10 ticks in and starts opening
			// once the draw ends.
			case DRAWING -> begin(player, state, DatenTimeline.Action.DRAW_OPEN, state.start);
			case CLOSED, CLOSING -> begin(player, state, DatenTimeline.Action.OPEN, now(player));
			// Opening, open, turning or holstering: the request is ignored.
			default -> {
			}
		}
	}

	public static void turn(ServerPlayer player) {
		State state = player == null ? null : live(player);
		if (state == null)
			return;
		DatenTimeline.Phase phase = phase(player, state);
		// A turn during a turn restarts the turn clip from now; in any other phase a turn is
		// ignored.
		if (phase == DatenTimeline.Phase.OPEN || phase == DatenTimeline.Phase.TURNING)
			begin(player, state, DatenTimeline.Action.TURN, now(player));
	}

	public static void close(ServerPlayer player) {
		State state = player == null ? null : live(player);
		if (state == null)
			return;
		// Closing applies only while opening, open or turning; the CLOSE chain then holds closed.
		if (phase(player, state).open())
			begin(player, state, DatenTimeline.Action.CLOSE, now(player));
	}

	/**
	 * Put the book away, through the closing animation if it was open. Returns false when the book was not out.
	 */
	public static boolean requestUnequip(ServerPlayer player) {
		State state = player == null ? null : live(player);
		if (state == null)
			return false;

		switch (phase(player, state)) {
			// Already holstering: left running so the holster does not restart.
			case HOLSTERING -> {
			}
			// Only the CLOSE and PUT_AWAY chains start with the close clip, so keeping their start
			// lets PUT_AWAY continue a close already under way. At 4 ticks into the 9-tick close,
			// the book stays 4 ticks in and holsters after 5 more.
			case CLOSING -> begin(player, state, DatenTimeline.Action.PUT_AWAY,
					state.action == DatenTimeline.Action.CLOSE || state.action == DatenTimeline.Action.PUT_AWAY
							? state.start : now(player));
			case OPENING, OPEN, TURNING ->
				// Can't holster a book over open pages: close it first, then put it away.
				begin(player, state, DatenTimeline.Action.PUT_AWAY, now(player));
			// DRAWING and CLOSED holster directly with the 13-tick clip.
			default -> begin(player, state, DatenTimeline.Action.HOLSTER, now(player));
		}
		return true;
	}

	public static boolean isEquipped(net.minecraft.world.entity.player.Player player) {
		// Only server players can be equipped; the call also drops a finished entry through live.
		return player instanceof ServerPlayer serverPlayer && live(serverPlayer) != null;
	}

	public static boolean isOpen(net.minecraft.world.entity.player.Player player) {
		if (!(player instanceof ServerPlayer serverPlayer))
			return false;
		State state = live(serverPlayer);
		return state != null && phase(serverPlayer, state).open();
	}

	/**
	 * Order gate for Quincy: a living, non-spectating Quincy is granted the book if he lacks it, and receives orders
	 * while he owns it.
	 */
	public static boolean receivesOrders(ServerPlayer player) {
		if (player == null || !player.isAlive() || player.isSpectator() || !"quincy".equals(effectiveRace(player)))
			return false;
		// Because the grant happens before the ownership check, a Quincy passing this gate always
		// ends up owning the book, and true is returned.
		grant(player);
		return owns(player);
	}

	public static DatenStatePayload snapshot(ServerPlayer player) {
		State state = player == null ? null : live(player);
		// A null player, or one with no live entry or no stored payload, gets a fresh NONE
		// payload; each such call uses up a token.
		return state == null || state.current == null ? unequippedSnapshot(player, nextToken()) : state.current;
	}

	private static void draw(ServerPlayer player, DatenTimeline.Action action) {
		// Lift any melee/sword guard before the book is drawn.
		MeleeCombatService.handleInput(player, false);
		KatanaCombatService.handleInput(player, false);
		WeaponGuardService.handleInput(player, false);

		// An existing entry is reused. The selected hotbar slot is recorded so onEquipmentChange
		// can detect a slot switch.
		State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
		state.selectedSlot = player.getInventory().getSelectedSlot();
		begin(player, state, action, now(player));
	}

	private static State live(ServerPlayer player) {
		State state = STATES.get(player.getUUID());
		if (state == null)
			return null;
		// Entries are removed on lookup. Once the chain has run out, for example 22 ticks after
		// PUT_AWAY began (9 for the close plus 13 for the holster), the next lookup deletes the
		// entry and reports no book.
		if (phase(player, state) == DatenTimeline.Phase.GONE) {
			STATES.remove(player.getUUID());
			return null;
		}
		return state;
	}

	private static DatenTimeline.Phase phase(ServerPlayer player, State state) {
		// The elapsed game ticks since start are fed to the timeline table each time a phase is
		// needed.
		return DatenTimeline.phase(state.action, now(player) - state.start);
	}

	private static void begin(ServerPlayer player, State state, DatenTimeline.Action action, long start) {
		state.action = action;
		state.start = start;
		// Each payload gets a new token and the current owned flag. It is kept in current for
		// later syncs and for new trackers.
		state.current = new DatenStatePayload(player.getUUID(), owns(player), action, start, nextToken());
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state.current);
	}

	private static void finishUnequipped(ServerPlayer player, boolean broadcast) {
		State removed = STATES.remove(player.getUUID());
		// Nothing is sent when there was no entry, when broadcast is off or when the player has
		// disconnected.
		if (removed == null || !broadcast || player.hasDisconnected())
			return;
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, unequippedSnapshot(player, nextToken()));
	}

	private static DatenStatePayload unequippedSnapshot(ServerPlayer player, long token) {
		UUID id = player == null ? new UUID(0L, 0L) : player.getUUID();
		// Without a player, owned is false and the start is 0.
		return new DatenStatePayload(id, owns(player), DatenTimeline.Action.NONE, player == null ? 0L : now(player), token);
	}

	private static void sync(ServerPlayer player) {
		if (player == null || player.hasDisconnected())
			return;
		// Only the player himself gets this; trackers are reached through begin and
		// onStartTracking.
		PacketDistributor.sendToPlayer(player, snapshot(player));
	}

	private static boolean canEquip(ServerPlayer player) {
		// Any of these conditions refuses the book before the player variables are read.
		if (player == null || !player.isAlive() || player.isSpectator() || player.isSleeping() || player.isPassenger() || player.hasDisconnected())
			return false;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// Beyond that, BattleMode must be on, the effective race must resolve to quincy, and the
		// book must be owned.
		return vars != null && vars.BattleMode && "quincy".equals(effectiveRace(player)) && owns(player);
	}

	private static void reconcileOwnership(ServerPlayer player) {
		// OrderService is refreshed only when the book was just granted, since ownership gates
		// Quincy orders.
		if (grant(player))
			OrderService.refresh(player);
	}

	/** Makes sure a Quincy owns the book. */
	public static void ensure(ServerPlayer player) {
		grant(player);
	}

	/** Gives a Quincy the book if he has none; true only when it was granted now. */
	private static boolean grant(ServerPlayer player) {
		if (player == null || !"quincy".equals(effectiveRace(player)))
			return false;
		// An existing count means nothing is granted and false is returned, so repeated calls
		// never change the count.
		if (BleachInventoryService.getVirtualItemCount(player, VIRTUAL_ITEM_KEY) > 0)
			return false;
		BleachInventoryService.setVirtualItemCount(player, VIRTUAL_ITEM_KEY, 1);
		// A player with a timeline entry gets no separate sync here; the owned flag reaches
		// clients with the next payload built by begin.
		if (!STATES.containsKey(player.getUUID()))
			sync(player);
		return true;
	}

	/** Ownership only, not eligibility to equip. */
	private static boolean owns(ServerPlayer player) {
		return player != null && BleachInventoryService.getVirtualItemCount(player, VIRTUAL_ITEM_KEY) > 0;
	}

	private static String effectiveRace(net.minecraft.world.entity.player.Player player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// Without variables the race cannot equal quincy, so every race check fails.
		return vars == null ? "" : RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
	}

	private static long now(ServerPlayer player) {
		// All timings use this level's game ticks, the same clock sent to clients as
		// startGameTime.
		return player.level().getGameTime();
	}

	private static long nextToken() {
		// Tokens only grow. If the counter wraps past Long.MAX_VALUE into negatives it is reset to
		// 1, so a token is never zero or negative.
		actionSequence++;
		if (actionSequence <= 0L)
			actionSequence = 1L;
		return actionSequence;
	}

	private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		// Login grants the book to a Quincy who lacks it, then sends the player his current state.
		reconcileOwnership(player);
		sync(player);
	}

	private static void onStartTracking(PlayerEvent.StartTracking event) {
		if (!(event.getEntity() instanceof ServerPlayer observer) || !(event.getTarget() instanceof ServerPlayer target))
			return;
		// A new observer gets the target's last payload so he sees the book in its current
		// animation; with no live entry nothing is sent.
		State state = live(target);
		if (state != null && state.current != null)
			PacketDistributor.sendToPlayer(observer, state.current);
	}

	private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Logout discards the entry without a broadcast.
		if (event.getEntity() instanceof ServerPlayer player)
			STATES.remove(player.getUUID());
	}

	private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		// Respawn clears any entry and tells trackers, then re-grants ownership and syncs.
		finishUnequipped(player, true);
		reconcileOwnership(player);
		sync(player);
	}

	private static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		// Only the player is resynced; his entry stays.
		if (event.getEntity() instanceof ServerPlayer player)
			sync(player);
	}

	private static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			finishUnequipped(player, true);
	}

	private static void onEquipmentChange(LivingEquipmentChangeEvent event) {
		if (event.getSlot() != EquipmentSlot.MAINHAND)
			return;
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		State state = live(player);
		// A holstering book is left alone, so the equipment change the holster itself may cause
		// does not restart it.
		if (state == null || phase(player, state).leaving())
			return;
		// The held slot or item changed: put the book away.
		boolean slotChanged = state.selectedSlot != player.getInventory().getSelectedSlot();
		if (slotChanged || event.getFrom().getItem() != event.getTo().getItem())
			requestUnequip(player);
	}

	private static void onGameModeChange(PlayerEvent.PlayerChangeGameModeEvent event) {
		// Spectators drop the book at once. Death itself arrives through LivingDeathEvent.
		if (event.getNewGameMode() == GameType.SPECTATOR && event.getEntity() instanceof ServerPlayer player)
			finishUnequipped(player, true);
	}

	private static void onMount(EntityMountEvent event) {
		// Mounting puts the book away.
		if (event.isMounting() && event.getEntityMounting() instanceof ServerPlayer player)
			requestUnequip(player);
	}

	private static void onCanSleep(CanPlayerSleepEvent event) {
		// Going to sleep puts the book away.
		requestUnequip(event.getEntity());
	}

	private static void onServerStopped(ServerStoppedEvent event) {
		// Both the timelines and the token counter start over for the next server run in the same
		// process.
		STATES.clear();
		actionSequence = 0L;
	}

	/**
	 * Mutable per-player record. action and start define the timeline, selectedSlot is the hotbar
	 * slot at draw time (-1 before any draw), and current is the last payload broadcast.
	 */
	private static final class State {
		DatenTimeline.Action action = DatenTimeline.Action.NONE;
		long start;
		int selectedSlot = -1;
		DatenStatePayload current;
	}
}

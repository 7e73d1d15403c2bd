/*
 * Receives the Shinsō move and state payloads on the client and turns them into per-caster cue
 * state: active casts, swing clips with their window shots, travel scale, open-window timing and
 * the last korose cast id. accept updates that state by payload kind, then forwards the payload to
 * every registered listener, apart from a repeated korose cue, which returns before the listeners.
 * acceptState records the open window, and windowLeft turns it into a 0..1 fraction that
 * railStates shows as a draining channel on the charge rail slot. register must be called once to
 * hook the rail and to wipe all state on logout.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.shinso.ShinsoCastBlade;
import net.mcreator.bleachcraft.ability.shinso.ShinsoClientCasts;
import net.mcreator.bleachcraft.ability.shinso.ShinsoState;
import net.mcreator.bleachcraft.client.hotbar.BattleSlotStateHooks;
import net.mcreator.bleachcraft.client.hotbar.CircleSlotStates;
import net.mcreator.bleachcraft.network.ShinsoMovePayload;
import net.mcreator.bleachcraft.network.ShinsoStatePayload;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of the Shinsō casts - receives the payloads and keeps the cue
 * state the renderers read.
 *
 * <p>
 * The charge rail fill is the local player's open-window fraction left
 * ({@link #windowLeft}).
 */
public final class ShinsoClientHandler {
	/** Charge rail slot key. */
	private static final int RAIL_C = 16;

	/**
	 * Full length of each entity's current window in ticks, the divisor for windowLeft; never
	 * below 1.
	 */
	private static final Map<Integer, Integer> WINDOW_TICKS = new ConcurrentHashMap<>();
	/**
	 * Per-caster travel multiplier set on cast start and dropped on that cast's end.
	 */
	private static final Map<Integer, Double> TRAVEL_SCALE = new ConcurrentHashMap<>();
	/** Last korose cast id per caster, so a repeated cue is dropped. */
	private static final Map<Integer, Integer> KOROSE_SEEN = new ConcurrentHashMap<>();
	private static final List<Consumer<ShinsoMovePayload>> LISTENERS = new CopyOnWriteArrayList<>();
	private static boolean registered;

	private ShinsoClientHandler() {
	}

	/**
	 * Synchronized with the flag so repeated calls add the rail hook and the logout listener only
	 * once.
	 */
	public static synchronized void register() {
		if (registered)
			return;
		registered = true;
		BattleSlotStateHooks.register(ShinsoClientHandler::railStates);
		NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> clear());
	}

	/** Adds a cue listener. */
	public static void listen(Consumer<ShinsoMovePayload> listener) {
		if (listener != null)
			LISTENERS.add(listener);
	}

	public static void accept(ShinsoMovePayload p) {
		if (p == null)
			return;
		switch (p.kind()) {
			// Kind 0 starts a cast: records it, starts a swing with no shots, and stores the
			// travel scale, using 1.0 when value is zero or negative.
			case 0 -> {
				ShinsoClientCasts.start(p.casterId(),
						new ShinsoClientCasts.Cast(p.castId(), p.move(), p.clip(), p.tick(), p.origin(), p.yaw(),
								p.aimPoint(), p.targetId()));
				ShinsoState.applyClientSwing(p.casterId(),
						new ShinsoState.Swing(p.clip(), p.tick(), List.of()));
				TRAVEL_SCALE.put(p.casterId(), p.value() > 0 ? p.value() : 1.0);
			}
			case 1 -> {
				ShinsoClientCasts.Cast had = ShinsoClientCasts.get(p.casterId());
				ShinsoClientCasts.end(p.casterId(), p.castId());
				// Only the end of the cast still on record counts, and the swing is cleared only
				// if it still has that cast's clip and start tick, so an end for an older cast
				// does not wipe a newer one.
				if (had != null && had.castId() == p.castId()) {
					ShinsoState.Swing swing = ShinsoState.clientSwing(p.casterId());
					if (swing != null && swing.clip().equals(had.clip()) && swing.startTick() == had.startTick())
						ShinsoState.applyClientSwing(p.casterId(), null);
					TRAVEL_SCALE.remove(p.casterId());
				}
			}
			case 2 -> {
				ShinsoState.Swing swing = ShinsoState.clientSwing(p.casterId());
				// A shot for a clip or start tick other than the current swing starts a fresh
				// swing with no shots.
				if (swing == null || !swing.clip().equals(p.clip()) || swing.startTick() != p.tick())
					swing = new ShinsoState.Swing(p.clip(), p.tick(), List.of());
				boolean known = false;
				for (ShinsoCastBlade.WindowShot s : swing.shots())
					known |= Math.abs(s.t() - p.t()) < 1e-4;
				if (!known)
					swing = swing.withShot(new ShinsoCastBlade.WindowShot(p.t(), p.value()));
				ShinsoState.applyClientSwing(p.casterId(), swing);
			}
			case 6 -> {
				// put returns the previous id, so a second korose cue with the same cast id stops
				// before the listeners.
				Integer seen = KOROSE_SEEN.put(p.casterId(), p.castId());
				if (seen != null && seen == p.castId())
					return;
			}
			default -> {
			}
		}
		// Each listener runs inside its own try, so one that throws is logged and the rest still
		// get the payload.
		for (Consumer<ShinsoMovePayload> listener : LISTENERS) {
			try {
				listener.accept(p);
			} catch (RuntimeException failure) {
				BleachcraftMod.LOGGER.warn("A Shinso cue listener failed", failure);
			}
		}
	}

	public static void acceptState(ShinsoStatePayload p) {
		if (p == null)
			return;
		ShinsoState.applyClientWindow(p.entityId(), p.windowUntil());
		if (p.windowUntil() > 0)
			WINDOW_TICKS.put(p.entityId(), Math.max(1, p.windowTicks()));
		else
			WINDOW_TICKS.remove(p.entityId());
		ShinsoState.applyClientSlivers(p.entityId(), p.slivers());
	}

	/** Per-caster travel scale, 1.0 by default. */
	public static double travelScale(int entityId) {
		return TRAVEL_SCALE.getOrDefault(entityId, 1.0);
	}

	/**
	 * Fraction of the open window left for an entity, 0..1; 0 when no window is
	 * open.
	 */
	public static double windowLeft(int entityId, long gameTime) {
		long until = ShinsoState.clientWindowUntil(entityId);
		if (until <= gameTime)
			return 0;
		// Example: window until 120, game time 100, total 40 gives 20 / 40 = 0.5.
		int total = WINDOW_TICKS.getOrDefault(entityId, 1);
		return Math.max(0.0, Math.min(1.0, (until - gameTime) / (double) total));
	}

	private static void railStates(LocalPlayer player, int slotKey, List<CircleSlotStates.State> out) {
		// Only the charge rail slot key gets a state, and nothing is added once the window is
		// closed.
		if (slotKey != RAIL_C || player == null || player.level() == null)
			return;
		double left = windowLeft(player.getId(), player.level().getGameTime());
		if (left <= 0)
			return;
		// Drains as the open window empties.
		out.add(new CircleSlotStates.State(CircleSlotStates.Kind.CHANNEL, 0L, left, 0, 0, -1.0));
	}

	private static void clear() {
		ShinsoClientCasts.clear();
		ShinsoState.clearClient();
		WINDOW_TICKS.clear();
		TRAVEL_SCALE.clear();
		KOROSE_SEEN.clear();
	}
}

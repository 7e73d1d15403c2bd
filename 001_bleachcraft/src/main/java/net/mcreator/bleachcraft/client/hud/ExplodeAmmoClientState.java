package net.mcreator.bleachcraft.client.hud;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

/**
 * Client-side cache of the server-sent Explode Shot magazine state.
 *
 * <p>The reload value is extrapolated between packets from an integer tick base
 * plus Minecraft's partial-tick interpolation.</p>
 */
public final class ExplodeAmmoClientState {
	public static final int MAX = 30;
	public static final int MAX_VOLLSTANDIG = 65;
	public static final int RELOAD_TICKS = 260;
	public static final int LOW = 8;
	private static final int EVENT_CAPACITY = 16;

	public enum Kind { SPEND, REGEN, REFILL, FAIL }

	/** A logged magazine change: kind, timestamp, amount, and the count before and after. */
	public record Event(Kind kind, long at, int n, int from, int to) {
	}

	private static boolean received;
	private static int count = MAX;
	/** The capacity this magazine fills to, as last received. */
	private static int max = MAX;
	private static int reloadLeftAtPacket;
	private static int reloadTotal = RELOAD_TICKS;
	private static int ticksSincePacket;
	private static boolean vollstandig;
	/** An open Midnight recast: releases left, the release total, and ticks left on the window. */
	private static int midnightReleasesLeft;
	private static int midnightReleasesTotal;
	private static int midnightTicksLeft;
	private static int midnightWindowTicks;

	private static final Event[] EVENTS = new Event[EVENT_CAPACITY];
	private static int eventHead;

	private ExplodeAmmoClientState() {
	}

	public static void apply(int newCount, int newMax, int reloadTicksLeft, int reloadTotalTicks, boolean newVollstandig, int lastDelta) {
		int safeMax = Math.max(1, newMax);
		int safeCount = Math.max(0, Math.min(safeMax, newCount));
		int safeReload = Math.max(0, reloadTicksLeft);
		// This is read before the fields are overwritten, so it reflects the reload state
		// extrapolated from the previous packet.
		boolean wasReloading = received && reloadLeft(0.0F) > 0.0F;
		int previous = count;
		long now = Util.getMillis();

		if (received) {
			if (lastDelta < 0) {
				int spent = -lastDelta;
				// The pre-spend count is rebuilt from the new count and is capped at max, since
				// the previous value may be stale.
				int from = Math.min(safeMax, safeCount + spent);
				log(new Event(Kind.SPEND, now, spent, from, safeCount));
			} else if (lastDelta > 0) {
				// A gain counts as a refill when a reload just finished, when more than one round
				// arrived at once, or when the capacity changed. A single round with none of these
				// counts as regen.
				if ((wasReloading && safeReload == 0) || lastDelta > 1 || safeMax != max) {
					log(new Event(Kind.REFILL, now, lastDelta, previous, safeCount));
				} else {
					log(new Event(Kind.REGEN, now, lastDelta, previous, safeCount));
				}
			}
		}

		received = true;
		count = safeCount;
		max = safeMax;
		reloadLeftAtPacket = safeReload;
		// A zero or negative total falls back to RELOAD_TICKS, so the progress fraction never
		// divides by zero.
		reloadTotal = Math.max(1, reloadTotalTicks > 0 ? reloadTotalTicks : RELOAD_TICKS);
		ticksSincePacket = 0;
		vollstandig = newVollstandig;

		// A reload closes any open Midnight recast.
		if (safeReload > 0) clearMidnightRecast();
	}

	public static void markRefused() {
		log(new Event(Kind.FAIL, Util.getMillis(), 0, count, count));
	}

	/**
	 * Opens or refreshes a Midnight recast window. {@code totalReleases} is the
	 * scale the readout fills against; {@code windowTicks} is counted down in
	 * client ticks.
	 */
	public static void setMidnightRecast(int releasesLeft, int totalReleases, int windowTicks) {
		boolean renewed = midnightTicksLeft > 0;
		midnightReleasesTotal = Math.max(1, totalReleases);
		midnightReleasesLeft = Math.max(0, Math.min(midnightReleasesTotal, releasesLeft));
		midnightTicksLeft = Math.max(1, windowTicks);
		// While the window is still open, keep the larger window as the scale.
		midnightWindowTicks = renewed ? Math.max(midnightWindowTicks, midnightTicksLeft) : midnightTicksLeft;
	}

	/** Closes the recast window. */
	public static void clearMidnightRecast() {
		midnightReleasesLeft = 0;
		midnightReleasesTotal = 0;
		midnightTicksLeft = 0;
	}

	public static boolean midnightRecastOpen() {
		return midnightTicksLeft > 0 && midnightReleasesTotal > 0;
	}

	public static int midnightReleasesLeft() {
		return midnightReleasesLeft;
	}

	public static int midnightReleasesTotal() {
		return midnightReleasesTotal;
	}

	public static int midnightTicksLeft() {
		return midnightTicksLeft;
	}

	public static int midnightWindowTicks() {
		return Math.max(midnightTicksLeft, midnightWindowTicks);
	}

	public static boolean received() {
		return received;
	}

	public static int count() {
		return count;
	}

	public static int max() {
		return max;
	}

	public static boolean vollstandig() {
		return vollstandig;
	}

	public static int reloadTotal() {
		return reloadTotal;
	}

	public static float reloadLeft(float partialTick) {
		if (reloadLeftAtPacket <= 0) return 0.0F;
		// Partial tick is clamped to 0..1 so that interpolation never runs past the next whole
		// tick.
		float elapsed = ticksSincePacket + Math.max(0.0F, Math.min(1.0F, partialTick));
		return Math.max(0.0F, reloadLeftAtPacket - elapsed);
	}

	public static boolean reloading(float partialTick) {
		return reloadLeft(partialTick) > 0.0F;
	}

	public static int reloadLeftTicks() {
		return Math.max(0, reloadLeftAtPacket - ticksSincePacket);
	}

	public static Event latest(Kind kind, long now, long maxAgeMillis) {
		for (int i = 0; i < EVENT_CAPACITY; i++) {
			// Walks the ring from newest to oldest.
			Event event = EVENTS[Math.floorMod(eventHead - 1 - i, EVENT_CAPACITY)];
			if (event == null) continue;
			long age = now - event.at();
			// Stops at the first event older than 900 ms. Events are in time order, so everything
			// older is skipped whatever maxAgeMillis is.
			if (age > 900L) return null;
			if (event.kind() == kind && age >= 0L && age < maxAgeMillis) return event;
		}
		return null;
	}

	public static void clientTick() {
		Minecraft minecraft = Minecraft.getInstance();
		// Leaving the world clears all state, so a new session starts without stale ammo or
		// events.
		if (minecraft == null || minecraft.level == null || minecraft.player == null) {
			reset();
			return;
		}
		// While paused, the reload and recast countdowns freeze.
		if (minecraft.isPaused()) return;

		// The counter stops at the packet's reload value, so the derived reload time left never
		// goes negative.
		if (reloadLeftAtPacket > 0 && ticksSincePacket < reloadLeftAtPacket) ticksSincePacket++;
		if (midnightTicksLeft > 0) {
			midnightTicksLeft--;
			if (midnightTicksLeft == 0) clearMidnightRecast();
		}
	}

	public static void reset() {
		received = false;
		count = MAX;
		max = MAX;
		reloadLeftAtPacket = 0;
		reloadTotal = RELOAD_TICKS;
		ticksSincePacket = 0;
		vollstandig = false;
		clearMidnightRecast();
		Arrays.fill(EVENTS, null);
		eventHead = 0;
	}

	private static void log(Event event) {
		// Overwrites the oldest entry once 16 events are logged.
		EVENTS[eventHead] = event;
		eventHead = (eventHead + 1) % EVENT_CAPACITY;
	}
}

package net.mcreator.bleachcraft.souls;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The Soul Crush cooldown: after a crush a player must wait a fixed gap before the next one.
 *
 * <p>Keeps no gameplay state beyond the last crush tick per player, so the timing rule works without a world.
 */
public final class SoulCrushThrottle {

	/** The forced gap between two consecutive crushes, in ticks. */
	public static final int GAP_TICKS = 12;

	/**
	 * Entries stay until forget is called, so callers must drop players who leave to keep the map
	 * from growing.
	 */
	private final Map<UUID, Long> last = new HashMap<>();

	/**
	 * @return true when the player may crush right now (the crush is recorded at that tick); false
	 *         when their previous crush is less than {@link #GAP_TICKS} behind.
	 */
	public synchronized boolean tryUse(UUID player, long tick) {
		Long lastTick = last.get(player);
		// A tick earlier than the stored one, such as after a clock reset, always allows the crush
		// and overwrites the record. With GAP_TICKS 12, a crush at 100 blocks ticks 100..111 and
		// allows 112.
		if (lastTick != null && tick - lastTick < GAP_TICKS && tick >= lastTick) {
			return false;
		}
		last.put(player, tick);
		return true;
	}

	/** @return ticks left before the player may crush again, 0 when ready. */
	public synchronized int remaining(UUID player, long tick) {
		Long lastTick = last.get(player);
		if (lastTick == null || tick < lastTick) {
			return 0;
		}
		// A crush at 100 queried at 105 reports 7 ticks left.
		return (int) Math.max(0, GAP_TICKS - (tick - lastTick));
	}

	/** Stops tracking a player. */
	public synchronized void forget(UUID player) {
		last.remove(player);
	}
}

package net.mcreator.bleachcraft.ability.underbelly;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Weakness Policy slot locks: a locked player cannot use the listed slots until
 * the lock expires.
 */
public final class UnderbellyLocks {
	private UnderbellyLocks() {}

	/**
	 * until is a game time and is exclusive: the lock expires once now >= until.
	 */
	public record Lock(int[] slots, long until) {
		public boolean has(int slot) {
			for (int s : slots) if (s == slot) return true;
			return false;
		}
	}

	/**
	 * Holds one lock per player UUID. A new lock replaces the old one.
	 */
	private static final Map<UUID, Lock> LOCKS = new ConcurrentHashMap<>();

	/**
	 * A random sample of {@code count} distinct slots, sorted; duplicates in the
	 * candidate list are removed before the draw.
	 */
	public static int[] pick(int[] candidates, int count, Random rng) {
		List<Integer> pool = new ArrayList<>();
		for (int c : candidates) if (!pool.contains(c)) pool.add(c);
		// A negative count gives an empty result. A count larger than the number of distinct
		// candidates returns all of them.
		int n = Math.max(0, Math.min(count, pool.size()));
		int[] out = new int[n];
		// nextInt yields an int, so remove(int) removes by index, and each drawn slot leaves the
		// pool.
		for (int i = 0; i < n; i++) out[i] = pool.remove(rng.nextInt(pool.size()));
		Arrays.sort(out);
		return out;
	}

	/** Apply (or replace) the lock. */
	public static void lock(UUID player, int[] slots, long until) {
		if (player == null || slots == null || slots.length == 0) return;
		// The slots are cloned so that later writes to the caller's array do not change the stored
		// lock.
		LOCKS.put(player, new Lock(slots.clone(), until));
	}

	/** The live lock, pruned at expiry. */
	public static Lock of(UUID player, long now) {
		if (player == null) return null;
		Lock lock = LOCKS.get(player);
		if (lock == null) return null;
		if (now >= lock.until) {
			// The two-argument remove only deletes this same lock, so a replacement stored in the
			// meantime survives.
			LOCKS.remove(player, lock);
			return null;
		}
		return lock;
	}

	/** Does the lock deny this slot right now? */
	public static boolean denies(UUID player, int slot, long now) {
		Lock lock = of(player, now);
		return lock != null && lock.has(slot);
	}

	/**
	 * True (with an action bar message) when the slot press must be refused.
	 */
	public static boolean denies(ServerPlayer player, int slot) {
		// When no locks exist, this returns before looking up the UUID or reading game time.
		if (player == null || LOCKS.isEmpty()) return false;
		boolean denied = denies(player.getUUID(), slot, player.level().getGameTime());
		if (denied) player.sendSystemMessage(
				Component.literal("Locked by Weakness Policy."), true);
		return denied;
	}

	/** Lift a lock early - true when one was removed. */
	public static boolean clear(UUID player) {
		return player != null && LOCKS.remove(player) != null;
	}

	/** Expire every due lock, returning who was freed. */
	public static List<UUID> expire(long now) {
		List<UUID> out = new ArrayList<>();
		LOCKS.entrySet().removeIf(e -> {
			if (now >= e.getValue().until) {
				out.add(e.getKey());
				return true;
			}
			return false;
		});
		return out;
	}

	public static boolean isEmpty() {
		return LOCKS.isEmpty();
	}
}

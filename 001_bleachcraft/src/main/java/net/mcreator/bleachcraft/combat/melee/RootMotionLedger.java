/*
 * Keeps a sequence-numbered queue of root-motion deltas sent to the client, plus an offset equal
 * to the sum of deltas still unacknowledged. issue appends a delta and returns its sequence,
 * acknowledge drops everything up to a confirmed sequence, and resetForTeleport discards
 * everything pending.
 */
package net.mcreator.bleachcraft.combat.melee;

import java.util.ArrayDeque;

import net.minecraft.world.phys.Vec3;

/** Tracks issued root-motion deltas until the client acknowledges them. */
public final class RootMotionLedger {
	private record Entry(long sequence, Vec3 delta, boolean vertical) {
	}

	private final ArrayDeque<Entry> pending = new ArrayDeque<>();
	private long issued;
	private long acknowledged;
	private Vec3 offset = Vec3.ZERO;

	public long issue(Vec3 delta) {
		return issue(delta, false);
	}

	public long issue(Vec3 delta, boolean vertical) {
		// Throws rather than dropping a delta, so callers should check full() before issuing a
		// 129th pending move.
		if (!Double.isFinite(delta.lengthSqr()) || pending.size() >= 128)
			throw new IllegalStateException("Invalid or unacknowledged root movement");
		pending.addLast(new Entry(++issued, delta, vertical));
		offset = offset.add(delta);
		return issued;
	}

	/** Drops entries up to the acknowledged sequence; stale or not yet issued sequences are ignored. */
	public void acknowledge(long sequence) {
		if (sequence <= acknowledged || sequence > issued)
			return;
		acknowledged = sequence;
		while (!pending.isEmpty() && pending.getFirst().sequence() <= sequence)
			offset = offset.subtract(pending.removeFirst().delta());
		// Resets to an exact zero so floating-point remainders from repeated add and subtract do
		// not linger.
		if (pending.isEmpty())
			offset = Vec3.ZERO;
	}

	public Vec3 offset() {
		return offset;
	}

	public boolean verticalPending() {
		return pending.stream().anyMatch(Entry::vertical);
	}

	public boolean full() {
		return pending.size() >= 128;
	}

	public void resetForTeleport() {
		pending.clear();
		offset = Vec3.ZERO;
		// Treats every issued sequence as acknowledged, so late acknowledgements are ignored.
		acknowledged = issued;
	}
}

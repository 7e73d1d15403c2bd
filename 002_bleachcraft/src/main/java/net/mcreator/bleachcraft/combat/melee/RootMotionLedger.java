/*
 * Keeps a sequence-numbered queue of movement deltas that have been issued but not yet
 * acknowledged, with their running sum as offset and a count of the vertical ones. issue appends
 * an entry and adds its delta, acknowledge drops every entry up to a sequence and subtracts it,
 * and resetForTeleport discards all pending entries at once.
 */
package net.mcreator.bleachcraft.combat.melee;

import java.util.ArrayDeque;

import net.minecraft.world.phys.Vec3;

public final class RootMotionLedger {
	private record Entry(long sequence, Vec3 delta, boolean vertical) {
	}

	private final ArrayDeque<Entry> pending = new ArrayDeque<>();
	private long issued;
	private long acknowledged;
	private int verticalCount;

	private Vec3 offset = Vec3.ZERO;

	public long issue(Vec3 delta) {
		return this.issue(delta, false);
	}

	public long issue(Vec3 delta, boolean vertical) {
		// Rejects NaN or infinite deltas and refuses a 129th pending entry; callers can check
		// full() first to avoid the exception.
		if (!Double.isFinite(delta.lengthSqr()) || this.pending.size() >= 128) {
			throw new IllegalStateException("Invalid or unacknowledged root movement");
		}
		this.pending.addLast(new Entry(++this.issued, delta, vertical));
		if (vertical)
			this.verticalCount++;
		this.offset = this.offset.add(delta);
		return this.issued;
	}

	public void acknowledge(long sequence) {
		// Stale, repeated or not-yet-issued sequences are ignored, so acknowledgements may arrive
		// out of order or twice.
		if (sequence <= this.acknowledged || sequence > this.issued)
			return;
		this.acknowledged = sequence;
		while (!this.pending.isEmpty() && this.pending.getFirst().sequence() <= sequence) {
			var done = this.pending.removeFirst();
			this.offset = this.offset.subtract(done.delta());
			if (done.vertical())
				this.verticalCount--;
		}
		// Once nothing is pending, the sum is snapped back to zero, clearing floating-point drift
		// left by the repeated add and subtract.
		if (this.pending.isEmpty()) {
			this.offset = Vec3.ZERO;
			this.verticalCount = 0;
		}
	}

	public Vec3 offset() {
		return this.offset;
	}

	public boolean verticalPending() {
		return this.verticalCount > 0;
	}

	public boolean full() {
		return this.pending.size() >= 128;
	}

	public void resetForTeleport() {
		this.pending.clear();
		this.verticalCount = 0;
		this.offset = Vec3.ZERO;
		// Marking everything issued as acknowledged turns later acknowledgements of the dropped
		// sequences into no-ops, while new issues keep numbering on from issued.
		this.acknowledged = this.issued;
	}
}

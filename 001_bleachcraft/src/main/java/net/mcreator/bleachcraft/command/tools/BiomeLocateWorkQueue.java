/*
 * Schedules resumable jobs round-robin, keyed by K, with at most one job per key and MAX_REQUESTS
 * in total. tick runs one step at a time from the head. A job goes back on the tail when its step
 * returns true, until the queue is empty or the step cap or time budget is reached.
 */
package net.mcreator.bleachcraft.command.tools;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

public final class BiomeLocateWorkQueue<K> {
	public static final int MAX_REQUESTS = 8;
	public static final int MAX_STEPS_PER_TICK = 512;
	public static final long MAX_NANOS_PER_TICK = 2_000_000L;

	private final Deque<Work<K>> queue = new ArrayDeque<>();

	/**
	 * A key that is already queued is always replaced, even when the queue is full, and the new
	 * job moves to the tail. A new key is refused once 8 are queued.
	 */
	public boolean submit(K key, BooleanSupplier step) {
		boolean replacing = queue.stream().anyMatch(work -> Objects.equals(work.key, key));
		if (!replacing && queue.size() >= MAX_REQUESTS)
			return false;
		cancel(key);
		queue.addLast(new Work<>(key, step));
		return true;
	}

	public boolean cancel(K key) {
		return queue.removeIf(work -> Objects.equals(work.key, key));
	}

	public int size() {
		return queue.size();
	}

	public int tick() {
		return tick(System::nanoTime, MAX_STEPS_PER_TICK, MAX_NANOS_PER_TICK);
	}

	int tick(LongSupplier clock, int maxSteps, long maxNanos) {
		long started = clock.getAsLong();
		int steps = 0;
		// Time is checked before each step, so a single slow step can overrun maxNanos. The
		// overload lets the clock and caps be supplied.
		while (!queue.isEmpty() && steps < maxSteps && clock.getAsLong() - started < maxNanos) {
			Work<K> work = queue.removeFirst();
			steps++;
			if (work.step.getAsBoolean())
				queue.addLast(work);
		}
		return steps;
	}

	private record Work<K>(K key, BooleanSupplier step) {
	}
}

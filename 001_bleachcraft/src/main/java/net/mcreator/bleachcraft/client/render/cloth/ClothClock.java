package net.mcreator.bleachcraft.client.render.cloth;

public final class ClothClock {
	public static final double STEP = 1.0D / 60.0D;
	private long lastFrame = Long.MIN_VALUE;
	private long lastNanos;
	private double accumulator;

	// Number of fixed simulation steps to run for this frame; at most one call per frame counts
	public int steps(long frameId, long nowNanos, boolean paused) {
		if (frameId == lastFrame)
			return 0;
		lastFrame = frameId;
		// The first counted frame has no previous time to measure against, so it runs one step
		// unless paused.
		if (lastNanos == 0L) {
			lastNanos = nowNanos;
			return paused ? 0 : 1;
		}
		double elapsed = Math.max(0.0D, (nowNanos - lastNanos) * 1.0E-9D);
		lastNanos = nowNanos;
		if (paused) {
			// Pausing discards the backlog so resuming does not replay paused time.
			accumulator = 0.0D;
			return 0;
		}
		// Capping the backlog at 0.05 seconds drops time after a stall instead of running a long
		// burst of catch-up steps.
		accumulator = Math.min(accumulator + elapsed, 0.05D);
		// The tiny bias stops 1/60 seconds that arrives as 0.0166666 from rounding down to zero
		// steps; at most three steps run per frame.
		int steps = Math.min(3, (int) ((accumulator + 1.0E-10D) / STEP));
		accumulator -= steps * STEP;
		return steps;
	}
}

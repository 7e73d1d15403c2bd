package net.mcreator.bleachcraft.client.render;

/**
 * Counts consecutive idle frames of a render target and frees it once the
 * streak reaches {@link #IDLE_FRAMES}; an active frame restarts the count.
 */
public final class IdleTargetFree {

	/**
	 * Consecutive idle {@code render} calls before the target is freed.
	 */
	public static final int IDLE_FRAMES = 600;

	/**
	 * Consecutive idle frames so far, from 0 to IDLE_FRAMES.
	 */
	private int idle;

	/**
	 * Records one idle frame; runs {@code free} on exactly the call that
	 * reaches {@link #IDLE_FRAMES} and never again (the streak stops advancing
	 * there).
	 */
	public void idle(Runnable free) {
		// The bound check comes first so the counter stays at IDLE_FRAMES and never overflows;
		// later idle calls do nothing until active() resets it.
		if (this.idle < IDLE_FRAMES && ++this.idle == IDLE_FRAMES) {
			free.run();
		}
	}

	/** An active emission restarts the streak. */
	public void active() {
		this.idle = 0;
	}
}

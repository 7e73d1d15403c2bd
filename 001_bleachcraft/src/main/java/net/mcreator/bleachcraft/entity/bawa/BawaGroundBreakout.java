/*
 * Tracks a ground breakout as a phase machine: request enters WAITING, start enters STRIKING, and
 * tick moves to RECOVERY once more than 12 has passed since start. Callers poll expired and
 * finished with the current time and then call reset.
 */
package net.mcreator.bleachcraft.entity.bawa;

public final class BawaGroundBreakout {
	private Phase phase = Phase.NONE;
	private long requested;
	private long started;

	public enum Phase {
		NONE, WAITING, STRIKING, RECOVERY
	}

	public Phase phase() {
		return this.phase;
	}

	public boolean active() {
		return this.phase != Phase.NONE;
	}

	public void request(long now) {
		this.requested = now;
		this.phase = Phase.WAITING;
	}

	public void start(long now) {
		this.started = now;
		this.phase = Phase.STRIKING;
	}

	public void tick(long now) {
		if (this.phase == Phase.STRIKING && now - this.started > 12L)
			this.phase = Phase.RECOVERY;
	}

	public boolean protectedPhase(long now) {
		// Protection covers all of WAITING and STRIKING up to 12 after start, which matches where
		// tick switches phase.
		return this.phase == Phase.WAITING || this.phase == Phase.STRIKING && now - this.started <= 12L;
	}

	public boolean expired(long now) {
		return this.phase == Phase.WAITING && now - this.requested >= 240L;
	}

	public boolean finished(long now) {
		return this.phase == Phase.RECOVERY && now - this.started >= 49L;
	}

	public void reset() {
		this.phase = Phase.NONE;
	}
}

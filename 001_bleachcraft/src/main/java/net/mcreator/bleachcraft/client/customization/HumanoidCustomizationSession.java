package net.mcreator.bleachcraft.client.customization;

/**
 * Client-side state for one humanoid-customisation menu instance: its nonzero
 * nonce and the sequence numbers of its action requests.
 */
public final class HumanoidCustomizationSession {
	private final long nonce;
	/**
	 * Starts at 1, so every id handed out is positive.
	 */
	private int nextSequence = 1;

	public HumanoidCustomizationSession(long nonce) {
		// Zero is rejected, so a nonzero nonce always identifies a real session.
		if (nonce == 0L)
			throw new IllegalArgumentException("Customization session nonce must be nonzero.");
		this.nonce = nonce;
	}

	public long nonce() {
		return nonce;
	}

	/** Positive, monotonically increasing request id scoped to this open menu. */
	public int takeSequence() {
		// Throws instead of wrapping to a negative id, so the last id issued is Integer.MAX_VALUE
		// - 1.
		if (nextSequence == Integer.MAX_VALUE)
			throw new IllegalStateException("Customization action sequence exhausted.");
		return nextSequence++;
	}
}

/*
 * Holds one metadata value from offer until a single takeForPublication, and tracks construction
 * diagnostics around it. Taking marks the slot consumed: later offers fail, observations are
 * ignored, and completeEvidence becomes callable exactly once. clear can retire the slot at any
 * point.
 */
package net.mcreator.bleachcraft.client.compat.retained;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class RetainedFaceConstructionSlot<T> {
	private T pending;
	private boolean consumed;
	private boolean completed;
	private int observations;
	private Map<String, Object> construction = Map.of("targetKeySeen", false);
	private Map<String, Object> completedEvidence = Map.of("ready", false, "stage", "constructor_incomplete");

	public void observeConstruction(Map<String, Object> diagnostic) {
		if (consumed)
			return;
		observations++;
		construction = Map.copyOf(diagnostic);
	}

	public int observations() {
		return observations;
	}

	public Map<String, Object> construction() {
		return construction;
	}

	public void completeEvidence(Map<String, Object> diagnostic) {
		if (!consumed)
			throw new IllegalStateException("Constructor has not completed");
		if (completed)
			throw new IllegalStateException("Constructor evidence already completed");
		completedEvidence = Map.copyOf(diagnostic);
		completed = true;
	}

	public Map<String, Object> completedEvidence() {
		return completedEvidence;
	}

	/**
	 * Returns false rather than replacing a value already waiting, or once the slot is consumed;
	 * null metadata throws.
	 */
	public boolean offer(T metadata) {
		if (consumed || pending != null)
			return false;
		pending = Objects.requireNonNull(metadata);
		return true;
	}

	/**
	 * May return null when nothing was offered, yet it still consumes the slot.
	 */
	public T takeForPublication() {
		T result = pending;
		pending = null;
		consumed = true;
		return result;
	}

	/**
	 * Keeps the earlier evidence keys but forces ready to false and stage to owner_destroyed;
	 * setting completed makes any later completeEvidence throw.
	 */
	public void clear() {
		pending = null;
		consumed = true;
		completed = true;
		var retired = new LinkedHashMap<String, Object>(completedEvidence);
		retired.put("ready", false);
		retired.put("stage", "owner_destroyed");
		completedEvidence = Map.copyOf(retired);
	}
}

package net.mcreator.bleachcraft.client.characterflow;

import java.util.HashSet;
import java.util.Set;
import java.util.function.IntPredicate;

/**
 * Raw key tracking for character-flow input.
 *
 * <p>Keys already held when a screen starts are marked as carried and reported as such until
 * they are released. Among the other keys, the first press is fresh and any further press while
 * the key is still down is a repeat.</p>
 */
public final class FlowKeyGate {
	/**
	 * How one key press is classified: held over from before ({@link #CARRIED}), a new press
	 * ({@link #FRESH}) or a press of a key already down ({@link #REPEAT}).
	 */
	public enum Press {
		CARRIED,
		FRESH,
		REPEAT
	}

	private final Set<Integer> carried = new HashSet<>();
	private final Set<Integer> down = new HashSet<>();

	/**
	 * Marks every listed key that is currently down as carried, so its presses are reported as
	 * carried until it is released.
	 */
	public void carry(int[] onScreen, IntPredicate stillDown) {
		// Only the listed keys are checked; other keys are never carried.
		for (int key : onScreen) {
			if (stillDown.test(key)) {
				carried.add(key);
			}
		}
	}

	public Press press(int key) {
		if (carried.contains(key)) {
			return Press.CARRIED;
		}
		// A carried key never enters down, so it is reported as CARRIED until it is released.
		return down.add(key) ? Press.FRESH : Press.REPEAT;
	}

	/**
	 * @return whether this release cleared a key that was marked as carried
	 */
	public boolean release(int key) {
		down.remove(key);
		// Clears both states, so the next press of this key is FRESH.
		return carried.remove(key);
	}

	/** Drops every key the device no longer holds. */
	public void sweep(IntPredicate stillDown) {
		// Recovers from releases that were never delivered, such as while focus was lost.
		carried.removeIf(key -> !stillDown.test(key));
		down.removeIf(key -> !stillDown.test(key));
	}

	public void clear() {
		carried.clear();
		down.clear();
	}

	public boolean isDown(int key) {
		return down.contains(key);
	}

	public boolean isCarried(int key) {
		return carried.contains(key);
	}

	/** A: 65, D: 68, S: 83, W: 87, right: 262. */
	public static final int[] FLOW_KEYS = {
			257,
			335,
			32,
			256,
			258,
			261,
			262,
			263,
			264,
			265,
			87,
			65,
			83,
			68,
			81,
			69,
			90,
			67,
			82,
			78,
			86,
			49,
			50,
			51,
			52,
			91,
			93
	};
}

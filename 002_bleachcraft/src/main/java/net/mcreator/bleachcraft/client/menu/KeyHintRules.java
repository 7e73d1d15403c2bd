package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * The choosing of the control hints and their fade, kept free of Minecraft so it can be tested
 * on its own.
 */
public final class KeyHintRules {
	/** How long a hint stays before it starts to go. */
	public static final long HOLD_MS = 6_000;
	/** How long it takes to go all the way. */
	public static final long FADE_MS = 600;
	/** The shades it goes through on the way out. Steps, never a smooth fade. */
	public static final int FADE_STEPS = 4;

	// The key mappings these hints are written against.
	static final String COMBAT_MODE = "key.bleachcraft.CombatMode";
	static final String SHEATHE = "key.bleachcraft.WeaponSheath";
	static final String MEDITATE = "key.bleachcraft.meditate";
	static final String FLASHSTEP = "key.bleachcraft.flashstep";
	static final String AWAKEN = "key.bleachcraft.Awaken";
	static final String SPECIAL = "key.bleachcraft.battle_hotbar_9";
	static final String ABILITY_PREFIX = "key.bleachcraft.battle_hotbar_";
	/**
	 * Upper bound for slotsHintKey.
	 */
	static final int ABILITIES = 8;

	/** The release state of what the player carries. */
	public static final int RELEASE_NONE = 0;
	/**
	 * Not yet released; the hint offers the awaken key alone.
	 */
	public static final int RELEASE_NOW = 1;
	/** Already released; the hint offers the Shift chord. */
	public static final int RELEASE_SHIFT = 2;

	/** The vanilla use key, which guards in battle. */
	static final String USE = "key.use";

	/** A key (already in short form) and what it does, named by its translation. */
	public record Hint(String key, String label) {
	}

	private KeyHintRules() {
	}

	/**
	 * The hints to show, in the order to show them. Controls that are unbound are left out.
	 */
	public static List<Hint> select(boolean battle, int release, Function<String, String> bound) {
		// Rows come in this order. Any release value other than NOW or SHIFT gives no awaken row.
		List<Hint> out = new ArrayList<>();
		if (battle) {
			add(out, bound, FLASHSTEP, "bleachcraft.hints.flashstep");
			add(out, bound, USE, "bleachcraft.hints.guard");
			String awaken = bound.apply(AWAKEN);
			if (awaken != null && !awaken.isBlank()) {
				if (release == RELEASE_NOW)
					out.add(new Hint(awaken, "bleachcraft.hints.awaken"));
				else if (release == RELEASE_SHIFT)
					out.add(new Hint("Shift + " + awaken, "bleachcraft.hints.release_again"));
				// RELEASE_NONE: nothing to release, so no hint.
			}
			add(out, bound, COMBAT_MODE, "bleachcraft.hints.leave_battle");
		} else {
			add(out, bound, COMBAT_MODE, "bleachcraft.hints.battle");
			add(out, bound, SHEATHE, "bleachcraft.hints.draw");
			add(out, bound, MEDITATE, "bleachcraft.hints.meditate");
		}
		return out;
	}

	/**
	 * A null or blank key name leaves the row out.
	 */
	private static void add(List<Hint> out, Function<String, String> bound, String mapping, String label) {
		String name = bound.apply(mapping);
		if (name != null && !name.isBlank())
			out.add(new Hint(name, label));
	}

	/** "1-9" when the keys are the digits in order, otherwise the keys themselves joined. */
	static String range(List<String> names) {
		// For example, ["1","2","3"] gives "1-3", while ["1","3"] gives "1 3". A single name is
		// returned as it is and an empty list gives "".
		if (names.size() > 1 && consecutiveDigits(names))
			return names.getFirst() + "-" + names.getLast();
		return String.join(" ", names);
	}

	/**
	 * The translation key describing the unlocked skill slots, with the count clamped to 5..8.
	 */
	public static String slotsHintKey(int unlockedSlots) {
		// For example, 3 clamps to 5 and gives the plain key, while 12 clamps to 8 and gives
		// "..._8".
		unlockedSlots = Math.max(5, Math.min(ABILITIES, unlockedSlots));
		return unlockedSlots == 5
				? "key.bleachcraft.skill_tree.slots"
				: "key.bleachcraft.skill_tree.slots_" + unlockedSlots;
	}

	/**
	 * Each entry must be one digit, each one more than the one before it.
	 */
	private static boolean consecutiveDigits(List<String> names) {
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			if (name.length() != 1 || !Character.isDigit(name.charAt(0)))
				return false;
			if (i > 0 && name.charAt(0) != names.get(i - 1).charAt(0) + 1)
				return false;
		}
		return true;
	}

	/**
	 * How opaque the hints are at the given time, as one of {@link #FADE_STEPS} shades.
	 *
	 * <p>{@code lastInput} is negative when the player has made no input yet, which hides the
	 * hints. Otherwise they are fully shown for {@link #HOLD_MS}, then step down to nothing over
	 * {@link #FADE_MS}.</p>
	 */
	public static float alpha(long now, long lastInput) {
		if (lastInput < 0)
			return 0f;
		// If the clock runs backwards, idle goes negative and the hints stay fully shown.
		long idle = now - lastInput;
		if (idle <= HOLD_MS)
			return 1f;
		if (idle >= HOLD_MS + FADE_MS)
			return 0f;
		// For example, idle 6150 gives left 0.75 and shade 0.75, while idle 6300 gives 0.5. Each
		// of the shades 1, 0.75, 0.5 and 0.25 lasts about 150 ms.
		float left = 1f - (float) (idle - HOLD_MS) / FADE_MS;
		// Rounded up, so each shade is held for its full step of time.
		return (float) Math.ceil(left * FADE_STEPS) / FADE_STEPS;
	}

	/**
	 * A key in short form: mouse buttons become LMB, RMB, MMB or MB followed by their number;
	 * anything else is only stripped.
	 */
	public static String shortKey(String name) {
		// Null gives "". Names other than these English ones pass through stripped. "Button 4"
		// becomes "MB4".
		if (name == null)
			return "";
		String stripped = name.strip();
		String lower = stripped.toLowerCase(Locale.ROOT);
		if (lower.equals("left button"))
			return "LMB";
		if (lower.equals("right button"))
			return "RMB";
		if (lower.equals("middle button"))
			return "MMB";
		// Cut from stripped, not lower, so the rest keeps its case.
		if (lower.startsWith("button "))
			return "MB" + stripped.substring(7).strip();
		return stripped;
	}
}

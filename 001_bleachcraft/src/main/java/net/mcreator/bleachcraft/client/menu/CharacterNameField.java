package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleSupplier;

import net.mcreator.bleachcraft.character.CharacterNameRules;
import net.minecraft.util.StringUtil;

/**
 * The name plate's text state: the typed value and its caret, edited through inserts, deletes and
 * caret moves, plus the per-race name suggestions.
 */
final class CharacterNameField {
	enum Edit {
		/** Characters landed, or the whole line was replaced. */
		TYPED,
		/** Something left: a backspace or a delete. */
		DELETED,
		/** Only the caret moved, so the value is unchanged. */
		MOVED,
		/** Input arrived but filtered away to nothing. */
		EMPTY,
		/** At the length cap, with input arriving. */
		FULL,
		/** The name rules declined the whole edit. */
		REFUSED,
		/** Nothing to do at either edge. */
		NONE
	}

	private static final Map<String, List<String>> SUGGESTIONS = suggestions();

	private String value = "";
	private int caret;

	String value() {
		return value;
	}

	int caret() {
		return caret;
	}

	/**
	 * Insert text at the caret, filtered and cut to the remaining capacity; the insertion is refused
	 * whole if it fails the partial-input rules.
	 */
	Edit insert(String text) {
		String filtered = StringUtil.filterText(text == null ? "" : text);
		// The value is capped at 10 chars; capacity counts UTF-16 units, not code points.
		int capacity = 10 - value.length();
		// Checked before filtering to nothing, so a full field reports FULL even for empty input.
		if (capacity <= 0) {
			return Edit.FULL;
		}
		int length = Math.min(capacity, filtered.length());
		// never leave half a surrogate pair where the next insert's continuation cannot reach it
		if (length < filtered.length() && length > 0 && Character.isHighSurrogate(filtered.charAt(length - 1))) {
			length--;
		}
		String insertion = filtered.substring(0, length);
		// An empty insertion still goes through the rules; if accepted it yields EMPTY without
		// changing the value.
		if (!CharacterNameRules.isValidPartialInput(insertion)) {
			return Edit.REFUSED;
		}
		value = value.substring(0, caret) + insertion + value.substring(caret);
		caret += insertion.length();
		// EMPTY also covers input that was all filtered away.
		return insertion.isEmpty() ? Edit.EMPTY : Edit.TYPED;
	}

	/** Backspace: one cell, or everything before the caret. */
	Edit backspace(boolean toStart) {
		if (caret == 0) {
			return Edit.NONE;
		}
		// One cell is one UTF-16 unit, so a single backspace can split a surrogate pair.
		int from = toStart ? 0 : caret - 1;
		value = value.substring(0, from) + value.substring(caret);
		caret = from;
		return Edit.DELETED;
	}

	/** Delete: one cell, or to the line's end. */
	Edit forwardDelete(boolean toEnd) {
		if (caret >= value.length()) {
			return Edit.NONE;
		}
		int to = toEnd ? value.length() : caret + 1;
		value = value.substring(0, caret) + value.substring(to);
		// The caret stays put; deleting forward never moves it.
		return Edit.DELETED;
	}

	Edit moveCaret(int delta, boolean toEnd) {
		int before = caret;
		if (toEnd) {
			// With toEnd, only the sign of delta matters.
			caret = delta < 0 ? 0 : value.length();
		} else {
			caret = Math.max(0, Math.min(value.length(), caret + delta));
		}
		return caret == before ? Edit.NONE : Edit.MOVED;
	}

	void setCaret(int at) {
		caret = Math.max(0, Math.min(value.length(), at));
	}

	/** The whole line replaced, re-checked against the same rules. */
	Edit replace(String next) {
		if (!CharacterNameRules.isValidPartialInput(next)) {
			return Edit.REFUSED;
		}
		value = next;
		// The caret always lands at the end of the replaced line.
		caret = next.length();
		return Edit.TYPED;
	}

	/** Lower-cased with the first letter capitalised. */
	static String displayCase(String raw) {
		String lower = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
		return lower.isEmpty() ? "" : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
	}

	static List<String> suggestionsFor(String race) {
		// Unknown, null or blank races fall back to the Shinigami pool.
		String key = race == null ? "" : race.trim().toLowerCase(Locale.ROOT);
		return switch (key) {
			case "quincy" -> SUGGESTIONS.get("Quincy");
			case "hollow", "arrancar" -> SUGGESTIONS.get("Hollow");
			default -> SUGGESTIONS.get("Shinigami");
		};
	}

	/** A name different from {@code current} where possible, picked by {@code random} in {@code [0,1)}. */
	static String suggest(String race, String current, DoubleSupplier random) {
		List<String> pool = suggestionsFor(race);
		List<String> others = new ArrayList<>();
		for (String name : pool) {
			if (!name.equalsIgnoreCase(current == null ? "" : current)) {
				others.add(name);
			}
		}
		// If every entry matches current, the full pool is used so a name is still returned.
		List<String> list = others.isEmpty() ? pool : others;
		// The modulo guards against a supplier returning exactly 1.0; an empty pool would throw
		// here.
		return list.get((int) Math.floor(random.getAsDouble() * list.size()) % list.size());
	}

	/**
	 * Suggestion pools per race. Only entries that pass {@link CharacterNameRules#validate} unchanged
	 * are kept.
	 */
	private static Map<String, List<String>> suggestions() {
		Map<String, List<String>> pools = new LinkedHashMap<>();
		pools.put("Shinigami", kept("Hayato", "Kaede", "Sora", "Haruki", "Akane", "Tetsuo", "Yuzuki", "Rin",
				"Shion", "Takeru", "Nagisa", "Hotaru", "Daichi", "Kaito", "Asami", "Isamu", "Mitsuki", "Natsume",
				"Raizo", "Kotone"));
		pools.put("Quincy", kept("Anselm", "Liesel", "Konrad", "Greta", "Ansgar", "Dietrich", "Elke", "Friedrich",
				"Hilde", "Lorenz", "Ottilie", "Siegfried", "Wilhelm", "Margit", "Ulrich", "Edda"));
		pools.put("Hollow", kept("Ramiro", "Lucia", "Mateo", "Ines", "Esteban", "Paloma", "Rodrigo", "Marisol",
				"Joaquin", "Dolores", "Alonso", "Catalina", "Emilio", "Soledad", "Valeria", "Ignacio"));
		return pools;
	}

	private static List<String> kept(String... names) {
		List<String> out = new ArrayList<>();
		for (String name : names) {
			CharacterNameRules.Validation v = CharacterNameRules.validate(name);
			if (v.isValid() && v.getValue().equals(name)) {
				out.add(name);
			}
		}
		// The pools are immutable; names the rules would alter are dropped rather than fixed.
		return List.copyOf(out);
	}
}

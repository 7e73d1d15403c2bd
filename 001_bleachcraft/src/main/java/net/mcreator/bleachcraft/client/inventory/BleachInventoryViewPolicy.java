/*
 * Filters and orders any list of category entries for display. apply keeps the entries whose label
 * or subtitle contains the search text, ignoring case, then sorts them by the chosen mode, cuts
 * them to the visible limit and returns an immutable list. It holds no state, so each call depends
 * only on its arguments.
 */
package net.mcreator.bleachcraft.client.inventory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Pure ordering/filtering rules shared by all category panes. */
public final class BleachInventoryViewPolicy {

	private BleachInventoryViewPolicy() {
	}

	public enum SortMode {
		DEFAULT("Default"),
		NEW("New"),
		NAME_A_Z("Name A-Z"),
		COUNT_HIGH_LOW("Count High-Low"),
		TYPE("Type");

		private final String label;
		SortMode(String label) { this.label = label; }

		/** The player-facing name of this sort mode. */
		public String label() { return label; }
	}

	public interface EntryView {
		/** Returns a stable identity used as the tie-breaker of name ordering. */
		String key();
		String label();
		String subtitle();
		int count();
		/** Rank used by the type ordering; lower ranks sort first. */
		int typeRank();
	}

	/**
	 * The caller's source list is never reordered; filtering and sorting happen on a separate
	 * list, and the result cannot be modified.
	 */
	public static <T extends EntryView> List<T> apply(List<T> source, String search, SortMode sort, int visibleLimit) {
		// A null or empty source, or a limit of zero or less, yields an empty list without
		// evaluating the search.
		if (source == null || source.isEmpty() || visibleLimit <= 0) return List.of();
		// A null search becomes the empty query, which matches every non-null entry.
		String query = safe(search).toLowerCase(Locale.ROOT);
		List<T> out = new ArrayList<>();
		for (T entry : source) {
			if (entry == null) continue;
			boolean matches = query.isEmpty()
					|| safe(entry.label()).toLowerCase(Locale.ROOT).contains(query)
					|| safe(entry.subtitle()).toLowerCase(Locale.ROOT).contains(query);
			if (matches) out.add(entry);
		}

		// A null sort mode behaves like DEFAULT, so the filtered entries keep their source order.
		SortMode mode = sort == null ? SortMode.DEFAULT : sort;
		Comparator<EntryView> byName = Comparator
				.comparing((EntryView entry) -> safe(entry.label()).toLowerCase(Locale.ROOT))
				.thenComparing(entry -> safe(entry.key()).toLowerCase(Locale.ROOT));
		switch (mode) {
			// Entries are ordered by their position in the source, descending, so the last added
			// comes first; source [a, b, c] gives [c, b, a].
			case NEW -> out.sort((a, b) -> Integer.compare(source.indexOf(b), source.indexOf(a)));
			case NAME_A_Z -> out.sort(byName);
			// Higher counts come first, and equal counts fall back to the name ordering, which
			// itself breaks ties by key.
			case COUNT_HIGH_LOW -> out.sort(Comparator
					.comparingInt((EntryView entry) -> entry.count()).reversed()
					.thenComparing(byName));
			case TYPE -> out.sort(Comparator
					.comparingInt((EntryView entry) -> entry.typeRank())
					.thenComparing(byName));
			default -> {
				// DEFAULT keeps the source order.
			}
		}
		// Truncation runs after sorting, so the limit keeps the best-ranked entries; with 30
		// matches and a limit of 24, the last 6 are dropped.
		if (out.size() > visibleLimit) out.subList(visibleLimit, out.size()).clear();
		return List.copyOf(out);
	}

	private static String safe(String value) {
		return value == null ? "" : value;
	}

}

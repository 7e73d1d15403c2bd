package net.mcreator.bleachcraft.client.elementroll;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.client.clanroll.ClanRollArt;
import net.mcreator.bleachcraft.network.ElementOddsPayload;
import net.mcreator.bleachcraft.reroll.RarityProfile;
import net.mcreator.bleachcraft.reroll.RarityReport;
import net.mcreator.bleachcraft.reroll.RerollRarity;

/**
 * Client-side data for the element reroll altars: the shinigami Shikai, arrancar
 * Resurreccion and quincy Schrift pools, with their colours, motifs and odds.
 */
public final class ElementRollData {
	private ElementRollData() {
	}

	/** Which altar this is, and the things the screen words differently. */
	public record Race(String key, String label, String power, String plural, String pool, String scene,
					   String blurb, String sceneTitle) {
	}

	/** [id, name, weight, rarity, colour, deep, motif, line, letter]. */
	public record Entry(String id, String name, int weight, String rarity, int[] colour, int[] deep, String motif,
						String line, String letter) {
	}

	public static final Race SHINIGAMI = new Race("shinigami", "Shinigami", "Shikai", "Shikai", "shinigami",
			"zangetsu", "Rerolls your Shikai.", "Find the real one");
	public static final Race HOLLOW = new Race("hollow", "Arrancar", "Resurreccion", "Resurrecciones", "arrancar",
			"hogyoku", "Rerolls your Resurreccion.", "The Hogyoku decides");
	public static final Race QUINCY = new Race("quincy", "Quincy", "Schrift", "Schriften", "quincy", "chalice",
			"Rerolls your Schrift.", "Drink of His blood");

	/**
	 * Keys are pool keys, not race keys: the hollow race reads the "arrancar" pool. Map.of makes
	 * these maps unmodifiable.
	 */
	public static final Map<String, List<Entry>> POOLS = Map.of("shinigami", List.of(
			new Entry("senbonzakura", "Senbonzakura", w("epic"), "epic", rgb(255, 146, 188), rgb(150, 40, 92), "petal", "Bankai: Senbonzakura Kageyoshi", ""),
			new Entry("zangetsu", "Zangetsu", w("rare"), "rare", rgb(150, 196, 255), rgb(20, 24, 40), "crescent", "Bankai: Tensa Zangetsu", ""),
			new Entry("hyorinmaru", "Hyorinmaru", w("epic"), "epic", rgb(168, 232, 255), rgb(30, 92, 140), "shard", "Bankai: Daiguren Hyorinmaru", ""),
			new Entry("hozukimaru", "Hozukimaru", w("uncommon"), "uncommon", rgb(255, 104, 88), rgb(120, 18, 26), "ember", "Bankai: Ryumon Hozukimaru", ""),
			new Entry("shinso", "Shinso", w("common"), "common", rgb(222, 236, 255), rgb(44, 52, 86), "spark", "Bankai: Kamishini no Yari", "")
	),
			"arrancar", List.of(
			new Entry("pantera", "Pantera", w("epic"), "epic", rgb(88, 214, 255), rgb(12, 70, 120), "claw", "Grind, Pantera", ""),
			new Entry("tiburon", "Tiburon", w("rare"), "rare", rgb(96, 226, 206), rgb(10, 80, 96), "none", "Destroy, Tiburon", ""),
			new Entry("los_lobos", "Los Lobos", w("mythical"), "mythical", rgb(150, 160, 255), rgb(34, 36, 120), "spark", "Kick about, Los Lobos", ""),
			new Entry("tigre", "Tigre Estoque", w("uncommon"), "uncommon", rgb(255, 63, 196), rgb(110, 14, 84), "claw", "Bite off, Tigre Estoque", ""),
			new Entry("giralda", "Giralda", w("common"), "common", rgb(255, 50, 54), rgb(110, 12, 18), "spark", "Whirl, Giralda", ""),
			new Entry("murcielago", "Murcielago", w("mythical"), "mythical", rgb(64, 214, 140), rgb(14, 60, 40), "spark", "Enclose, Murcielago", "")
	),
			"quincy", List.of(
			new Entry("V", "V - Visionary", w("mythical"), "mythical", rgb(186, 226, 255), rgb(40, 90, 150), "eye", "Schrift V", "V"),
			new Entry("D", "D - Deathdealing", w("legendary"), "legendary", rgb(181, 140, 255), rgb(60, 30, 120), "spark", "Schrift D", "D"),
			new Entry("E", "E - Explode", w("common"), "common", rgb(255, 48, 72), rgb(120, 10, 30), "ember", "Schrift E", "E"),
			new Entry("U", "U - Underbelly", w("uncommon"), "uncommon", rgb(255, 191, 51), rgb(116, 69, 10), "spark", "Schrift U", "U"),
			new Entry("Z", "Z - Zombie", w("rare"), "rare", rgb(79, 196, 255), rgb(28, 42, 99), "shard", "Schrift Z", "Z")
	));

	/** Tones for epic and uncommon, resolved through ClanRollArt.rarity. */
	public static final ClanRollArt.Rarity EPIC = ClanRollArt.rarity("epic");
	public static final ClanRollArt.Rarity UNCOMMON = ClanRollArt.rarity("uncommon");

	public static final Map<String, String> GATES = Map.of("shinigami",
			"Awaken your Shikai (level 35) before rerolling elements.",
			"quincy", "Receive your Schrift (level 30) before rerolling elements.",
			"hollow", "You must be an Arrancar with Resurreccion unlocked before rerolling resurreccion elements.");

	public static Race race(String key) {
		// A null key becomes "", so null and any unknown key both give SHINIGAMI. Locale.ROOT
		// keeps lowercasing the same in every locale.
		return switch (key == null ? "" : key.toLowerCase(Locale.ROOT)) {
			// Both spellings are accepted because HOLLOW's race key is "hollow" while its pool key
			// is "arrancar".
			case "hollow", "arrancar" -> HOLLOW;
			case "quincy" -> QUINCY;
			default -> SHINIGAMI;
		};
	}

	/**
	 * This altar's pool, re-weighted by the odds the server sent. Falls back to the
	 * authored defaults until a payload has arrived.
	 */
	public static List<Entry> poolFor(String race) {
		// Going through race() means an unknown race still resolves to one of the three pool keys.
		String key = race(race).pool();
		return withOdds(POOLS.get(key), ElementOddsPayload.received() == null
				? null : ElementOddsPayload.received().pools().get(key));
	}

	/** Re-weight a static pool from the server odds, preserving the authored display order. */
	public static List<Entry> withOdds(List<Entry> pool,
			List<ElementOddsPayload.Odds> odds) {
		// With no odds the authored pool itself is returned, with its default weights.
		if (odds == null || odds.isEmpty())
			return pool;
		List<Entry> out = new ArrayList<>();
		// Looping over the pool, not the odds, keeps the authored order. Pool entries with no
		// matching odds are dropped, odds for unknown ids are ignored, and for a duplicated id the
		// first match wins.
		for (Entry e : pool) {
			for (var o : odds) {
				if (o.id().equalsIgnoreCase(e.id())) {
					out.add(new Entry(e.id(), e.name(), o.weight(), o.rarity(), e.colour(), e.deep(),
							e.motif(), e.line(), e.letter()));
					break;
				}
			}
		}
		// If no id matched, the authored defaults are used rather than an empty pool.
		return out.isEmpty() ? pool : List.copyOf(out);
	}

	/** Default singleplayer element weight for a rarity. */
	private static int w(String rarity) {
		// This runs during class initialisation for every entry in POOLS.
		return RarityProfile.SINGLEPLAYER
				.defaultElementWeight(RerollRarity.fromAny(rarity));
	}

	/** The entry's chance under this pool's weights, as a percentage label. */
	public static String oddsLabel(List<Entry> pool, Entry entry) {
		return RarityReport.percent(oddsOf(pool, entry) * 100);
	}

	/** The entry for a chosen id (case-insensitive), or null when the chosen id has left the pool. */
	public static Entry find(String race, String id) {
		// A null or empty id returns before the pool is built.
		if (id == null || id.isEmpty())
			return null;
		for (Entry e : poolFor(race)) {
			if (e.id().equalsIgnoreCase(id))
				return e;
		}
		return null;
	}

	/** Probability share of an entry under this pool's weights. */
	public static double oddsOf(List<Entry> pool, Entry entry) {
		int total = 0;
		for (Entry e : pool)
			total += e.weight();
		// Zero or negative totals give 0 rather than dividing by zero. For example, weights 3 and
		// 1 give 0.75 for the first.
		return total <= 0 ? 0.0 : (double) entry.weight() / total;
	}

	/**
	 * Whole percentages for a pool, apportioned largest-remainder so that, with any
	 * positive total weight, they sum to exactly 100 (a three-way tie reads 34/33/33).
	 * Ties in remainder go to the earlier entry. Tiny shares can still floor to 0%.
	 */
	public static int[] percentsOf(List<Entry> pool) {
		int n = pool.size();
		int[] out = new int[n];
		int total = 0;
		for (Entry e : pool)
			total += e.weight();
		if (total <= 0)
			return out;
		double[] exact = new double[n];
		// Points still to hand out after flooring. For example, weights 1, 1, 1 give 33.33 each,
		// floor to 33, and leave 1.
		int left = 100;
		for (int i = 0; i < n; i++) {
			exact[i] = pool.get(i).weight() * 100.0 / total;
			out[i] = (int) Math.floor(exact[i]);
			left -= out[i];
		}
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++)
			order[i] = i;
		Arrays.sort(order, (a, b) -> {
			// Sorts by fractional remainder, largest first, with ties kept in index order. In the
			// 1/1/1 case the first entry gets the spare point: 34/33/33.
			int c = Double.compare(exact[b] - out[b], exact[a] - out[a]);
			return c != 0 ? c : Integer.compare(a, b);
		});
		for (int i : order) {
			// Each entry gets at most one extra point, in remainder order.
			if (left <= 0)
				break;
			out[i]++;
			left--;
		}
		return out;
	}

	/** rarity → ClanRollArt tone, falling back to common. */
	public static ClanRollArt.Rarity rarityTone(String rarity) {
		// A null rarity is treated as common.
		String k = rarity == null ? "common" : rarity.toLowerCase(Locale.ROOT);
		// Epic and uncommon use the tones resolved through ClanRollArt.rarity. Others are looked
		// up in RARITY, and unknown names fall back to common.
		if (k.equals("epic"))
			return EPIC;
		if (k.equals("uncommon"))
			return UNCOMMON;
		ClanRollArt.Rarity r = ClanRollArt.RARITY.get(k);
		return r != null ? r : ClanRollArt.RARITY.get("common");
	}

	/** Rank of a rarity, from common (0) up to unique (6). */
	public static int rank(String rarity) {
		// Null and unrecognised rarities rank 0, the same as common.
		return switch (rarity == null ? "" : rarity.toLowerCase(Locale.ROOT)) {
			case "uncommon" -> 1;
			case "rare" -> 2;
			case "epic" -> 3;
			case "legendary" -> 4;
			case "mythical" -> 5;
			case "unique" -> 6;
			default -> 0;
		};
	}

	private static int[] rgb(int r, int g, int b) {
		return new int[]{r, g, b};
	}
}

package net.mcreator.bleachcraft.story.arcs.seat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.random.RandomGenerator;
import java.util.random.RandomGeneratorFactory;

/** The tournament sheet. Sixteen names: slot 0 is the player, up to seven slots in the back half carry
 * cameos, and the rest are drawn from fixed per-side name pools without reuse where possible. The draw is
 * a real bracket: four rounds, losers out.
 *
 * Each of the player's opponents wears an archetype for the round they meet, and its weakness label is
 * written on the sheet.
 *
 * Pure and deterministic: the same seed, side, player and cameos always roll the same bracket. */
public final class TournamentBracket {
	public static final int ENTRANTS = 16;
	public static final int ROUNDS = 4;
	public static final int PLAYER_SLOT = 0;

	public record Entrant(String name, String weakness, boolean cameo, boolean player) {
	}

	/** The opponents' styles, four per line, indexed by round (Round 1, Quarterfinal, Semifinal, Final). */
	public enum Archetype {
		ZANJUTSU_DUELIST("Weak to Kido", Weakness.KIDO),
		KIDO_SPECIALIST("Slow", Weakness.SLOW),
		HOHO_STRIKER("Weak to Zanjutsu", Weakness.ZANJUTSU),
		SHIKAI_HOLDER("Weak to Hakuda", Weakness.HAKUDA),
		PFEIL_MARKSMAN("Weak to melee", Weakness.MELEE),
		BLUT_VENE_TANK("Slow", Weakness.SLOW),
		HIRENKYAKU_STRIKER("Weak to Heilig Pfeil", Weakness.ARROWS),
		SCHRIFT_HOLDER("Weak to Ginto", Weakness.GINTO);

		private final String label;
		private final Weakness weakness;

		Archetype(String label, Weakness weakness) {
			this.label = label;
			this.weakness = weakness;
		}

		public String label() {
			return label;
		}

		public Weakness weakness() {
			return weakness;
		}

		/** The style of the player's opponent in {@code round}. */
		public static Archetype of(boolean quincy, int round) {
			Archetype[] all = values();
			// The first four constants belong to the shinigami side and the last four to the
			// quincy side, so constant order is load-bearing. For example, quincy round 2 gives
			// index 6, HIRENKYAKU_STRIKER.
			return all[(quincy ? 4 : 0) + Math.clamp(round, 0, 3)];
		}
	}

	public enum Weakness { SLOW, KIDO, ZANJUTSU, HAKUDA, MELEE, ARROWS, GINTO }

	// The name pools, one per line. Fixed lists; the seed picks draws from them.
	static final List<String> SHINIGAMI_GIVEN = List.of("Kenta", "Daiki", "Shota", "Ryota", "Yuto",
			"Haruto", "Sota", "Takumi", "Kaito", "Riku", "Hayato", "Yusuke", "Tatsuya", "Kazuki", "Naoki",
			"Shun", "Taiga", "Itsuki", "Akira", "Hiroshi", "Makoto", "Satoshi", "Genta", "Tetsuo", "Masato",
			"Koji", "Yui", "Aoi", "Hina", "Mei", "Sakura", "Rin", "Akari", "Mio", "Saki", "Haruka", "Nanami",
			"Ayaka", "Misaki", "Kaede", "Emi", "Kana", "Asuka", "Hikari", "Yuna", "Sora", "Miyu", "Ayane",
			"Suzu", "Mai", "Reina", "Midori", "Shiori");
	static final List<String> SHINIGAMI_SURNAME = List.of("Sato", "Suzuki", "Tanaka", "Ito", "Kato",
			"Yoshida", "Sasaki", "Kimura", "Hayashi", "Shimizu", "Mori", "Abe", "Ikeda", "Ogawa", "Okada",
			"Goto", "Kondo", "Saito", "Endo", "Aoki", "Fujii", "Fukuda", "Ota", "Miura", "Matsuda", "Harada",
			"Ono", "Tamura", "Kaneko", "Wada", "Nakano", "Ueda", "Morita", "Hara", "Sakai", "Kudo", "Uchida",
			"Takagi", "Ando", "Imai", "Fujita", "Murata", "Arai", "Noguchi", "Chiba", "Matsui", "Nomura");
	static final List<String> QUINCY_GIVEN = List.of("Lukas", "Felix", "Jonas", "Elias", "Emil",
			"Anton", "Moritz", "Oskar", "Paul", "Theo", "Karl", "Otto", "Lena", "Mia", "Clara",
			"Greta", "Ida", "Frieda", "Lotte", "Marie", "Nora", "Ella", "Hanna", "Ilse");
	static final List<String> QUINCY_SURNAME = List.of("Becker", "Hoffmann", "Wagner", "Schulz", "Koch",
			"Richter", "Klein", "Wolf", "Neumann", "Braun", "Krause", "Vogel", "Lehmann", "Kaiser",
			"Fuchs", "Peters", "Lang", "Weiss", "Jung", "Hahn", "Roth", "Sommer", "Winter", "Brandt");

	private final List<Entrant> entrants;
	private final List<int[]> rounds;
	private final int[] opponents;

	private TournamentBracket(List<Entrant> entrants, List<int[]> rounds, int[] opponents) {
		// The entrants are copied; the rounds and opponents arrays are kept as given and only ever
		// handed out through clone or index.
		this.entrants = List.copyOf(entrants);
		this.rounds = rounds;
		this.opponents = opponents;
	}

	/** Roll a bracket. {@code player} names slot 0 ("You" when blank), {@code cameos} are placed in random
	 * back-half slots. Identical in, identical out. */
	public static TournamentBracket roll(long seed, boolean quincy, String player, List<String> cameos) {
		// Every random draw below comes from this one generator in a fixed order. Reordering
		// draws, or adding one, changes every bracket rolled from an existing seed.
		RandomGenerator rnd = random(seed);
		List<String> given = quincy ? QUINCY_GIVEN : SHINIGAMI_GIVEN;
		List<String> surname = quincy ? QUINCY_SURNAME : SHINIGAMI_SURNAME;
		Set<String> usedGiven = new HashSet<>();
		Set<String> usedSurname = new HashSet<>();

		String[] names = new String[ENTRANTS];
		boolean[] cameo = new boolean[ENTRANTS];
		// A null or blank player name shows as "You" on the sheet.
		names[PLAYER_SLOT] = player == null || player.isBlank() ? "You" : player;

		// Up to seven cameos, placed in random slots of the back half.
		List<Integer> free = new ArrayList<>();
		for (int i = 8; i < ENTRANTS; i++) {
			free.add(i);
		}
		// Only the first seven cameos are used; the rest are ignored. Slots 8–15 give eight
		// places, so the free list never runs out and at least one back-half slot stays pooled.
		for (String name : cameos.subList(0, Math.min(cameos.size(), 7))) {
			int slot = free.remove(rnd.nextInt(free.size()));
			names[slot] = name;
			cameo[slot] = true;
		}
		for (int i = 0; i < ENTRANTS; i++) {
			if (names[i] == null) {
				names[i] = pick(given, usedGiven, rnd) + " " + pick(surname, usedSurname, rnd);
			}
		}

		// Eliminate: the player always advances; from the second round on a cameo loses to a non-cameo;
		// every other pairing is a coin flip.
		List<int[]> rounds = new ArrayList<>();
		int[] alive = new int[ENTRANTS];
		for (int i = 0; i < ENTRANTS; i++) {
			alive[i] = i;
		}
		for (int r = 0; r < ROUNDS; r++) {
			// Each round halves the field: 16, then 8, 4, 2 and 1. Pairs are adjacent entries, so
			// the sheet order is the bracket.
			int[] next = new int[alive.length / 2];
			for (int k = 0; k < next.length; k++) {
				int a = alive[2 * k];
				int b = alive[2 * k + 1];
				// The player's slot is 0, so the player is always first in every round's winners,
				// which puts them at index 0.
				if (a == PLAYER_SLOT || b == PLAYER_SLOT) {
					next[k] = PLAYER_SLOT;
				} else {
					// In round 0 every non-player pair is a coin flip. From round 1 on, a cameo
					// meeting a non-cameo always goes out, but two cameos or two pooled names
					// still flip.
					next[k] = r >= 1 && cameo[a] != cameo[b]
							? cameo[a] ? b : a
							: rnd.nextBoolean() ? a : b;
				}
			}
			rounds.add(next);
			alive = next;
		}
		// The player's Final opponent is never a cameo: a cameo there is renamed from the pools.
		int finalist = rounds.get(ROUNDS - 2)[1];
		if (cameo[finalist]) {
			cameo[finalist] = false;
			names[finalist] = pick(given, usedGiven, rnd) + " " + pick(surname, usedSurname, rnd);
		}

		int[] opponents = new int[ROUNDS];
		for (int r = 0; r < ROUNDS; r++) {
			// The round-r field is the previous round's winners, or all sixteen slots for round 0.
			// Pairs are adjacent, so XOR 1 gives the partner. For example, player at 0 gives
			// partner index 1, and player at 1 would give 0.
			int[] field = r == 0 ? identity() : rounds.get(r - 1);
			int at = indexOf(field, PLAYER_SLOT);
			opponents[r] = field[at ^ 1];
		}

		List<Entrant> entrants = new ArrayList<>();
		for (int i = 0; i < ENTRANTS; i++) {
			// Only the player's opponents carry a weakness label, each for the round they meet.
			// Everyone else gets "".
			int round = indexOf(opponents, i);
			String weakness = round < 0 ? "" : Archetype.of(quincy, round).label();
			entrants.add(new Entrant(names[i], weakness, cameo[i], i == PLAYER_SLOT));
		}
		return new TournamentBracket(entrants, rounds, opponents);
	}

	public List<Entrant> entrants() {
		return entrants;
	}

	/** Who cleared round {@code round}, in bracket order (eight, then four, then two, then one). */
	public int[] winners(int round) {
		// The clone keeps callers from changing the stored rounds. An out-of-range round throws,
		// unlike opponent() which clamps.
		return rounds.get(round).clone();
	}

	public int opponent(int round) {
		return opponents[Math.clamp(round, 0, ROUNDS - 1)];
	}

	public Entrant opponentEntrant(int round) {
		return entrants.get(opponent(round));
	}

	/** The winner slots of the first {@code decided} rounds, round by round. */
	public List<Integer> revealed(int decided) {
		List<Integer> out = new ArrayList<>();
		// decided is clamped to 0–4. For example, 2 yields 8 + 4 = 12 slots.
		for (int r = 0; r < Math.clamp(decided, 0, ROUNDS); r++) {
			for (int slot : rounds.get(r)) {
				out.add(slot);
			}
		}
		return out;
	}

	public static String roundName(int round) {
		return switch (Math.clamp(round, 0, ROUNDS - 1)) {
			case 0 -> "Round 1";
			case 1 -> "Quarterfinal";
			case 2 -> "Semifinal";
			default -> "Final";
		};
	}

	// ── Per-fighter randoms ────────────────────────────────────────────────────────────────────────────
	// A per-entrant seed, a pure function of the bracket seed and the slot.

	public static long entrantSeed(long seed, int slot) {
		// The slot is mixed through a large odd multiplier so that neighbouring slots and seeds
		// give spread-out seeds. Changing this formula changes every fighter's randoms.
		return random(seed * 31L + slot * -7046029254386353131L).nextLong();
	}

	private static int[] identity() {
		int[] out = new int[ENTRANTS];
		for (int i = 0; i < ENTRANTS; i++) {
			out[i] = i;
		}
		return out;
	}

	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	// Draws an unused name; after 64 misses a repeat is allowed.
	private static String pick(List<String> pool, Set<String> used, RandomGenerator rnd) {
		// The 64-try cap is needed because the pools can be exhausted, and then a repeated name is
		// returned rather than looping forever. Given and surname repeats are tracked separately,
		// so a full name can still repeat.
		for (int tries = 0; tries < 64; tries++) {
			String value = pool.get(rnd.nextInt(pool.size()));
			if (used.add(value)) {
				return value;
			}
		}
		return pool.get(rnd.nextInt(pool.size()));
	}

	private static RandomGenerator random(long seed) {
		// The algorithm is named explicitly so the same seed rolls the same sequence wherever it
		// runs. The bracket and the per-entrant seeds both depend on this.
		return RandomGeneratorFactory.of("L64X128MixRandom").create(seed);
	}
}

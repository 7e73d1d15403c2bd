package net.mcreator.bleachcraft.story.halloween;

import java.util.List;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

import net.mcreator.bleachcraft.gear.BleachWearableCatalog;

import org.jspecify.annotations.Nullable;

/**
 * The Halloween loot rolls, as pure functions of the RNG they are handed. An
 * outfit the player already owns gets one re-roll.
 */
public final class HalloweenRolls {
	public static final long BOSS_SOULS_MIN = 40_000, BOSS_SOULS_MAX = 50_000;
	public static final double BOSS_OUTFIT_CHANCE = 0.03;

	public static final long CHEST_SOULS_MIN = 5_000, CHEST_SOULS_MAX = 10_000;
	public static final double CHEST_OUTFIT_CHANCE = 0.01;

	/** Chance for each chest spot beyond the sure one to be filled as well. */
	public static final double EXTRA_CHEST_CHANCE = 0.1;

	/**
	 * Per defeated boss, one roll: Giselle's uniform — shirt and pants as one
	 * prize, every piece or nothing.
	 */
	public static final double BOSS_UNIFORM_CHANCE = 0.05;
	public static final List<String> UNIFORM = List.of("giselle_uniform_shirt", "giselle_uniform_pants");

	/** The Halloween outfits that can drop. */
	public static final List<String> OUTFITS = List.of(
			"renji_halloween_outfit",
			"uryu_vampire_costume",
			"gin_halloween_outfit",
			"grimmjow_halloween_outfit",
			"orihime_halloween_costume",
			"orihime_halloween_costume_2",
			"yoruichi_halloween_outfit",
			"rangiku_halloween_outfit",
			"soi_fon_halloween_outfit",
			"ichigo_halloween_outfit",
			"rukia_halloween_costume");

	private HalloweenRolls() {
	}

	public static long souls(RandomGenerator random, long min, long max) {
		// Both ends are inclusive. Example: 5 000..10 000 draws nextLong(5 001). min == max always
		// gives min, and max < min throws.
		return min + random.nextLong(max - min + 1);
	}

	/** Which chest spots are filled: one sure spot, each other with {@code extraChance}. */
	public static boolean[] chestSpots(int spots, RandomGenerator random, double extraChance) {
		// A zero or negative count gives an empty array and draws nothing.
		boolean[] out = new boolean[Math.max(0, spots)];
		if (spots <= 0)
			return out;
		// At least one spot is always filled. With 4 spots and 0.1, about 1.3 are filled on
		// average.
		int sure = random.nextInt(spots);
		for (int i = 0; i < spots; i++)
			out[i] = i == sure || random.nextDouble() < extraChance;
		return out;
	}

	/** The outfits that fit this body. */
	public static List<String> fitting(boolean female) {
		return OUTFITS.stream().filter(id -> BleachWearableCatalog.fitsBody(id, female)).toList();
	}

	/**
	 * One outfit roll: {@code null} unless the chance hits, otherwise a pick from
	 * the outfits fitting this body.
	 */
	public static @Nullable String outfit(RandomGenerator random, double chance, boolean female,
			Predicate<String> owned) {
		// A chance of 0 never hits, and a chance of 1 always hits.
		if (random.nextDouble() >= chance)
			return null;
		return pick(random, female, owned);
	}

	/** Giselle's uniform: nothing once fully owned; partial possession rolls it whole. */
	public static List<String> uniform(RandomGenerator random, double chance, Predicate<String> owned) {
		if (UNIFORM.stream().allMatch(owned))
			return List.of();
		return random.nextDouble() < chance ? UNIFORM : List.of();
	}

	/**
	 * A pick from the outfits fitting this body, drawn a second time if the
	 * player already owns the first.
	 */
	public static @Nullable String pick(RandomGenerator random, boolean female, Predicate<String> owned) {
		List<String> pool = fitting(female);
		if (pool.isEmpty())
			return null; // no outfit fits this body
		String first = pool.get(random.nextInt(pool.size()));
		// The second draw is kept even if it is also owned, or is the same outfit again.
		return owned.test(first) ? pool.get(random.nextInt(pool.size())) : first; // one re-roll only
	}
}

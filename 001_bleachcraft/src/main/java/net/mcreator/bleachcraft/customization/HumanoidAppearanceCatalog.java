/*
 * Holds the fixed catalog of humanoid appearance options: indexed name lists for hair, eyes,
 * mouths and markings, with some indices disabled, plus color palettes and numeric ranges. Static
 * helpers fall into three groups. Validators report whether a value is legal. Normalizers coerce
 * any value into a legal one. Random pickers draw only enabled indices. normalize() runs every
 * normalizer over one AppearanceVariables object in place. All shared state is immutable
 * constants, and each random method accepts a null generator.
 */
package net.mcreator.bleachcraft.customization;

import java.util.List;
import java.util.random.RandomGenerator;

import net.mcreator.bleachcraft.data.AppearanceVariables;

public final class HumanoidAppearanceCatalog {
	/**
	 * A stored type value is an index into its name list; this list has 33 entries, so hair types
	 * run 0 to 32.
	 */
	public static final List<String> HAIR_NAMES = List.of("Ichigo", "Byakuya", "Rukia", "Soifon", "Kenpachi", "Aizen",
			"Yamamoto", "Yhwach", "Yoruichi", "Bambietta", "Jugram", "Gremmy", "Askin", "Candice", "Geto", "Choso",
			"Gojo", "Megumi", "Kashimo", "Hana", "Utahime", "Kirara", "Yoru", "Tosen", "Removed", "Removed", "Oetsu",
			"Lille Barro", "Renji", "Uryu", "Ryuken", "Najahkoop", "Aizen Sealed");

	public static final List<String> EYE_NAMES = List.of("Ichigo", "Byakuya", "Rukia", "Soifon", "Kenpachi", "Aizen",
			"Yoruichi", "Bambietta", "Gremmy", "Candice", "Askin", "Grimmjow", "Jugram", "Gojo", "Choso", "Starrk",
			"Megumi", "Hana", "Kashimo", "Kenjaku", "Yoru", "Toji", "Naoya", "Utahime", "Yuki", "Kirara", "Makima",
			"Hisagi", "Harribel", "Shunsui", "Hitsugaya", "Urahara", "Renji", "Ukitake", "Gin", "Quilge", "Yamamoto");

	public static final List<String> MOUTH_NAMES = List.of("Removed", "Removed", "Removed", "Choso", "Megumi", "Hana",
			"Kashimo", "Gojo", "Kenjaku", "Yoru", "Toji", "Naoya", "Byakuya", "Utahime", "Yuki", "Kirara", "Ichigo",
			"Soifon", "Yoruichi", "Makima", "Aizen", "Askin", "Bambietta", "Candice", "Gremmy", "Grimmjow", "Jugram",
			"Rukia", "Starrk", "Hisagi", "Harribel", "Shunsui", "Hitsugaya", "Urahara", "Renji", "Ukitake", "Gin",
			"Quilge", "Yamamoto");

	public static final List<String> MARKING_NAMES = List.of("Yoru", "Removed", "Removed", "Choso", "Kenjaku",
			"Utahime", "Kirara", "Askin", "Removed", "Removed", "Starrk", "Removed", "Hisagi", "Harribel", "Renji",
			"Yamamoto");

	/**
	 * Counts and maximums come from the list sizes, so appending a name widens every range check
	 * and random draw without further edits; HAIR_COUNT 33 yields MAX_HAIR_TYPE 32.
	 */
	public static final int HAIR_COUNT = HAIR_NAMES.size();
	public static final int EYE_COUNT = EYE_NAMES.size();
	public static final int MOUTH_COUNT = MOUTH_NAMES.size();
	public static final int MARKING_COUNT = MARKING_NAMES.size();
	public static final int MIN_HAIR_TYPE = 0;
	public static final int MAX_HAIR_TYPE = HAIR_COUNT - 1;
	/**
	 * Secondary hair accepts one extra value, -1, which has no name entry.
	 */
	public static final int MIN_SECONDARY_HAIR_TYPE = -1;
	public static final int MAX_SECONDARY_HAIR_TYPE = MAX_HAIR_TYPE;
	public static final int MIN_COLOR = 0;
	public static final int MAX_COLOR = 255;
	/**
	 * Per-mille bounds divided by 1000 give the double ranges 0.95 to 1.0 used by
	 * normalizeEyeHeight and normalizeMarkingSize.
	 */
	public static final int MIN_EYE_HEIGHT_PER_MILLE = 950;
	public static final int MAX_EYE_HEIGHT_PER_MILLE = 1000;
	public static final int MIN_MARKING_SIZE_PER_MILLE = 950;
	public static final int MAX_MARKING_SIZE_PER_MILLE = 1000;
	public static final int SINGLE_REROLL_COST = 1;
	public static final int COMBINED_HAIR_REROLL_COST = 2;
	public static final double MARKING_REROLL_CHANCE = 0.15D;
	public static final int SELECTABLE_SKIN_PALETTE_COUNT = 6;

	/**
	 * Disabled indices stay in the name lists, so every later index keeps its position; validators
	 * reject them, normalizers move off them and random pickers skip them.
	 */
	public static final List<Integer> DISABLED_HAIR_TYPES = List.of(24, 25);
	public static final List<Integer> DISABLED_EYE_TYPES = List.of(4);
	public static final List<Integer> DISABLED_MOUTH_TYPES = List.of(0, 1, 2);
	public static final List<Integer> DISABLED_MARKING_TYPES = List.of(1, 2, 8, 9, 11);

	/**
	 * The compact constructor clamps each channel, so new Rgb(300, -5, 0) holds (255, 0, 0).
	 */
	public record Rgb(int red, int green, int blue) {
		public Rgb {
			red = clampColor(red);
			green = clampColor(green);
			blue = clampColor(blue);
		}
	}

	/**
	 * Eight entries; selectableSkinPalette exposes only indices 0 to 5, so 6 and 7 are reachable
	 * only through skinPalette.
	 */
	public static final List<Rgb> SKIN_PALETTE = List.of(new Rgb(166, 120, 80), new Rgb(210, 160, 110),
			new Rgb(240, 200, 160), new Rgb(152, 117, 98), new Rgb(100, 70, 50), new Rgb(180, 150, 110),
			new Rgb(255, 224, 196), new Rgb(246, 235, 231));

	public static final List<Rgb> NATURAL_HAIR_PALETTE = List.of(new Rgb(20, 16, 14), new Rgb(35, 28, 22),
			new Rgb(45, 35, 28), new Rgb(65, 45, 30), new Rgb(80, 55, 35), new Rgb(90, 65, 40), new Rgb(110, 80, 50),
			new Rgb(130, 95, 60), new Rgb(140, 105, 70), new Rgb(160, 125, 85), new Rgb(175, 140, 100),
			new Rgb(185, 150, 110), new Rgb(200, 170, 110), new Rgb(215, 185, 130), new Rgb(230, 210, 160),
			new Rgb(240, 225, 180), new Rgb(245, 235, 200), new Rgb(140, 50, 30), new Rgb(165, 65, 35),
			new Rgb(180, 80, 40), new Rgb(195, 95, 50), new Rgb(150, 55, 40), new Rgb(210, 130, 60),
			new Rgb(200, 115, 50), new Rgb(120, 120, 120), new Rgb(150, 150, 150), new Rgb(180, 180, 180),
			new Rgb(200, 200, 200), new Rgb(220, 215, 210), new Rgb(235, 230, 225), new Rgb(245, 242, 238),
			new Rgb(250, 250, 250));

	private HumanoidAppearanceCatalog() {
	}

	public static boolean isValidGenderCode(int code) {
		return code == 0 || code == 1;
	}

	/**
	 * Any code other than 1, including invalid ones such as 2, maps to "Male".
	 */
	public static String genderFromCode(int code) {
		return code == 1 ? "Female" : "Male";
	}

	/**
	 * A null or unrecognized string becomes "Male", since equalsIgnoreCase returns false for null.
	 */
	public static String normalizeGender(String gender) {
		return "Female".equalsIgnoreCase(gender) ? "Female" : "Male";
	}

	public static boolean isValidHairType(int type) {
		return type >= MIN_HAIR_TYPE && type <= MAX_HAIR_TYPE && !DISABLED_HAIR_TYPES.contains(type);
	}

	/**
	 * Accepts -1 or any enabled primary hair type, so 24 and 25 are rejected here too.
	 */
	public static boolean isValidSecondaryHairType(int type) {
		return type == MIN_SECONDARY_HAIR_TYPE || isValidHairType(type);
	}

	public static boolean isValidEyeType(int type) {
		return type >= 0 && type < EYE_COUNT && !DISABLED_EYE_TYPES.contains(type);
	}

	public static boolean isValidMouthType(int type) {
		return type >= 0 && type < MOUTH_COUNT && !DISABLED_MOUTH_TYPES.contains(type);
	}

	public static boolean isValidMarkingType(int type) {
		return type >= 0 && type < MARKING_COUNT && !DISABLED_MARKING_TYPES.contains(type);
	}

	public static boolean isValidColor(int value) {
		return value >= MIN_COLOR && value <= MAX_COLOR;
	}

	public static boolean isValidColor(int red, int green, int blue) {
		return isValidColor(red) && isValidColor(green) && isValidColor(blue);
	}

	public static boolean isValidEyeHeightPerMille(int value) {
		return value >= MIN_EYE_HEIGHT_PER_MILLE && value <= MAX_EYE_HEIGHT_PER_MILLE;
	}

	public static boolean isValidMarkingSizePerMille(int value) {
		return value >= MIN_MARKING_SIZE_PER_MILLE && value <= MAX_MARKING_SIZE_PER_MILLE;
	}

	/**
	 * For example 975 gives 0.975, while 1200 gives 1.2, which is clamped to 1.0.
	 */
	public static double eyeHeightFromPerMille(int value) {
		return normalizeEyeHeight(value / 1000.0D);
	}

	public static double markingSizeFromPerMille(int value) {
		return normalizeMarkingSize(value / 1000.0D);
	}

	public static int clampColor(int value) {
		return Math.clamp(value, MIN_COLOR, MAX_COLOR);
	}

	/**
	 * Values outside 0 to 32 are clamped, so 40 becomes 32 and -5 becomes 0.
	 */
	public static int normalizeHairType(int value) {
		// disabled hair types are remapped to fixed replacements
		int normalized = switch (value) {
			case 25 -> 0;
			case 24 -> 1;
			default -> Math.clamp(value, MIN_HAIR_TYPE, MAX_HAIR_TYPE);
		};
		return normalized;
	}

	/**
	 * Disabled types collapse to -1 rather than to a replacement; other values clamp into -1 to
	 * 32, so -7 becomes -1.
	 */
	public static int normalizeSecondaryHairType(int value) {
		return DISABLED_HAIR_TYPES.contains(value) ? MIN_SECONDARY_HAIR_TYPE
				: Math.clamp(value, MIN_SECONDARY_HAIR_TYPE, MAX_SECONDARY_HAIR_TYPE);
	}

	public static int normalizeEyeType(int value) {
		return normalizeEnabled(value, EYE_COUNT, DISABLED_EYE_TYPES, 0);
	}

	public static int normalizeMouthType(int value) {
		return normalizeEnabled(value, MOUTH_COUNT, DISABLED_MOUTH_TYPES, 3);
	}

	/**
	 * Unlike eyes and mouths, an out-of-range or disabled marking is not moved to a neighbour; it
	 * becomes -1.
	 */
	public static int normalizeMarkingType(int value) {
		if (value < 0 || value >= MARKING_COUNT)
			return -1;
		return isValidMarkingType(value) ? value : -1;
	}

	/**
	 * NaN and infinities become 1.0, the top of the range, instead of reaching Math.clamp.
	 */
	public static double normalizeEyeHeight(double value) {
		if (!Double.isFinite(value))
			return 1.0D;
		return Math.clamp(value, MIN_EYE_HEIGHT_PER_MILLE / 1000.0D, MAX_EYE_HEIGHT_PER_MILLE / 1000.0D);
	}

	public static double normalizeMarkingSize(double value) {
		if (!Double.isFinite(value))
			return 1.0D;
		return Math.clamp(value, MIN_MARKING_SIZE_PER_MILLE / 1000.0D, MAX_MARKING_SIZE_PER_MILLE / 1000.0D);
	}

	/**
	 * Rewrites every field in place and does nothing for null. Numeric fields pass through
	 * finiteInt first, so NaN or infinity takes the listed default and fractions truncate toward
	 * zero; for example a HairType of 3.9 becomes 3.
	 */
	public static void normalize(AppearanceVariables appearance) {
		if (appearance == null)
			return;
		appearance.Gender = normalizeGender(appearance.Gender);
		appearance.HairType = normalizeHairType(finiteInt(appearance.HairType, 0));
		appearance.HairType2 = normalizeSecondaryHairType(
				finiteInt(appearance.HairType2, -1));
		appearance.EyeType = normalizeEyeType(finiteInt(appearance.EyeType, 0));
		appearance.MouthType = normalizeMouthType(finiteInt(appearance.MouthType, 3));
		appearance.Markings = normalizeMarkingType(finiteInt(appearance.Markings, -1));
		appearance.HairR = clampColor(finiteInt(appearance.HairR, 0));
		appearance.HairG = clampColor(finiteInt(appearance.HairG, 0));
		appearance.HairB = clampColor(finiteInt(appearance.HairB, 0));
		appearance.Hair2R = clampColor(finiteInt(appearance.Hair2R, 0));
		appearance.Hair2G = clampColor(finiteInt(appearance.Hair2G, 0));
		appearance.Hair2B = clampColor(finiteInt(appearance.Hair2B, 0));
		appearance.EyeR = clampColor(finiteInt(appearance.EyeR, 0));
		appearance.EyeG = clampColor(finiteInt(appearance.EyeG, 0));
		appearance.EyeB = clampColor(finiteInt(appearance.EyeB, 0));
		appearance.SkinR = clampColor(finiteInt(appearance.SkinR, 0));
		appearance.SkinG = clampColor(finiteInt(appearance.SkinG, 0));
		appearance.SkinB = clampColor(finiteInt(appearance.SkinB, 0));
		appearance.EyeHeight = normalizeEyeHeight(appearance.EyeHeight);
		appearance.MarkingSize = normalizeMarkingSize(appearance.MarkingSize);
		// Rerolls are floored and kept non-negative: 2.7 becomes 2, -2.5 floors to -3 and is
		// raised to 0, and NaN becomes 0.
		appearance.CharacterCreationRerolls = Math
				.max(0D,
						Double.isFinite(appearance.CharacterCreationRerolls)
								? Math.floor(appearance.CharacterCreationRerolls)
								: 0D);
	}

	public static int randomHairType(RandomGenerator random) {
		return randomEnabled(rng(random), HAIR_COUNT, DISABLED_HAIR_TYPES);
	}

	/**
	 * nextInt(34) - 1 spans -1 to 32, and draws of 24 or 25 are repeated. This leaves 32 equally
	 * likely outcomes, with -1 as likely as each enabled type.
	 */
	public static int randomSecondaryHairType(RandomGenerator random) {
		RandomGenerator source = rng(random);
		int selected;
		do {
			selected = source.nextInt(HAIR_COUNT + 1) - 1;
		} while (DISABLED_HAIR_TYPES.contains(selected));
		return selected;
	}

	public static int randomEyeType(RandomGenerator random) {
		return randomEnabled(rng(random), EYE_COUNT, DISABLED_EYE_TYPES);
	}

	public static int randomMouthType(RandomGenerator random) {
		return randomEnabled(rng(random), MOUTH_COUNT, DISABLED_MOUTH_TYPES);
	}

	public static int randomMarkingType(RandomGenerator random) {
		return randomEnabled(rng(random), MARKING_COUNT, DISABLED_MARKING_TYPES);
	}

	/**
	 * A non-finite chance counts as 0 and the rest is clamped to [0, 1]. Because nextDouble is
	 * below 1, a chance of 0 always returns -1 and a chance of 1 always picks a marking.
	 */
	public static int randomMarkingOrNone(RandomGenerator random, double markingChance) {
		RandomGenerator source = rng(random);
		double chance = Math.clamp(Double.isFinite(markingChance) ? markingChance : 0D, 0D, 1D);
		return source.nextDouble() < chance ? randomMarkingType(source) : -1;
	}

	public static Rgb randomColor(RandomGenerator random) {
		RandomGenerator source = rng(random);
		return new Rgb(source.nextInt(256), source.nextInt(256), source.nextInt(256));
	}

	/**
	 * Picks a palette entry, then shifts each channel by -10 to +10, since nextInt(21) gives 0 to
	 * 20. Each result is clamped, so a base of 250 plus 10 gives 255.
	 */
	public static Rgb randomNaturalHairColor(RandomGenerator random) {
		RandomGenerator source = rng(random);
		Rgb base = NATURAL_HAIR_PALETTE.get(source.nextInt(NATURAL_HAIR_PALETTE.size()));
		return new Rgb(
				clampColor(base.red + source.nextInt(21) - 10), clampColor(base.green + source.nextInt(21) - 10),
				clampColor(base.blue + source.nextInt(21) - 10));
	}

	public static Rgb skinPalette(int index) {
		return index < 0 || index >= SKIN_PALETTE.size() ? null : SKIN_PALETTE.get(index);
	}

	/**
	 * Returns null outside 0 to 5, even where SKIN_PALETTE has an entry.
	 */
	public static Rgb selectableSkinPalette(int index) {
		return index < 0 || index >= SELECTABLE_SKIN_PALETTE_COUNT ? null : SKIN_PALETTE.get(index);
	}

	/**
	 * Clamps first, then scans upward and then downward for the nearest enabled index. For eyes, 4
	 * becomes 5. For mouths, -3 clamps to 0; 0, 1 and 2 are disabled, so the result is 3. The
	 * fallback is returned only when every index is disabled.
	 */
	private static int normalizeEnabled(int value, int count, List<Integer> disabled, int fallback) {
		int clamped = Math.clamp(value, 0, count - 1);
		if (!disabled.contains(clamped))
			return clamped;
		for (int candidate = clamped + 1; candidate < count; candidate++)
			if (!disabled.contains(candidate))
				return candidate;
		for (int candidate = clamped - 1; candidate >= 0; candidate--)
			if (!disabled.contains(candidate))
				return candidate;
		return fallback;
	}

	/**
	 * Draws a rank among the enabled indices and walks the list to the enabled index with that
	 * rank. Because of the short-circuit &&, selected is decremented only on enabled candidates.
	 * For markings there are 16 - 5 = 11 enabled entries, and rank 2 yields index 4 after 0 and 3.
	 */
	private static int randomEnabled(RandomGenerator random, int count, List<Integer> disabled) {
		int enabledCount = count - disabled.size();
		// nextInt throws IllegalArgumentException when enabledCount is zero or negative, so each
		// list needs at least one enabled entry.
		int selected = random.nextInt(enabledCount);
		for (int candidate = 0; candidate < count; candidate++)
			if (!disabled.contains(candidate) && selected-- == 0)
				return candidate;
		throw new IllegalStateException("Humanoid appearance catalog has no enabled entries");
	}

	/**
	 * The cast truncates toward zero and saturates at the int limits, so huge values are still
	 * clamped correctly by the normalizers.
	 */
	private static int finiteInt(double value, int fallback) {
		return Double.isFinite(value) ? (int) value : fallback;
	}

	/**
	 * A null generator is replaced by the platform default generator, so callers may omit one.
	 */
	private static RandomGenerator rng(RandomGenerator random) {
		return random == null ? RandomGenerator.getDefault() : random;
	}
}

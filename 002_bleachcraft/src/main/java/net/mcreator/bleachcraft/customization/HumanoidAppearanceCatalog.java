/*
 * Defines the humanoid appearance options as ordered name lists, where each type id is the
 * position of its name. Disabled ids stay in the lists so that later ids keep their positions.
 * Validation, normalisation and random picks all consult the same disabled lists. Invalid ids are
 * moved to a nearby enabled entry, except markings and the secondary hair, which fall back to -1
 * (none). Colours are clamped to 0 to 255. The random pickers accept a null generator and use the
 * default one.
 */
package net.mcreator.bleachcraft.customization;

import java.util.List;
import java.util.random.RandomGenerator;

import net.mcreator.bleachcraft.data.AppearanceVariables;

/**
 * Catalog of humanoid appearance options: names, counts, valid ranges,
 * disabled entries, palettes, normalization and randomization.
 */
public final class HumanoidAppearanceCatalog {
	/**
	 * Inserting or reordering names shifts every later type id, so new entries belong at the end.
	 */
	public static final List<String> HAIR_NAMES = List.of(
			"Ichigo","Byakuya","Rukia","Soifon","Kenpachi","Aizen","Yamamoto","Yhwach",
			"Yoruichi","Bambietta","Jugram","Gremmy","Askin","Candice","Geto","Choso",
			"Gojo","Megumi","Kashimo","Hana","Utahime","Kirara","Yoru","Tosen","Removed",
			"Removed","Oetsu","Lille Barro","Renji","Uryu","Ryuken","Najahkoop","Aizen Sealed",
			"Giselle");

	public static final List<String> EYE_NAMES = List.of(
			"Ichigo","Byakuya","Rukia","Soifon","Kenpachi","Aizen","Yoruichi","Bambietta",
			"Gremmy","Candice","Askin","Grimmjow","Jugram","Gojo","Choso","Starrk",
			"Megumi","Hana","Kashimo","Kenjaku","Yoru","Toji","Naoya","Utahime","Yuki",
			"Kirara","Makima","Hisagi","Harribel","Shunsui","Hitsugaya","Urahara","Renji",
			"Ukitake","Gin","Quilge","Yamamoto","Yhwach","Bazz-B","Isane","Giselle");

	public static final List<String> MOUTH_NAMES = List.of(
			"Removed","Removed","Removed","Choso","Megumi","Hana","Kashimo","Gojo",
			"Kenjaku","Yoru","Toji","Naoya","Byakuya","Utahime","Yuki","Kirara",
			"Ichigo","Soifon","Yoruichi","Makima","Aizen","Askin","Bambietta",
			"Candice","Gremmy","Grimmjow","Jugram","Rukia","Starrk","Hisagi",
			"Harribel","Shunsui","Hitsugaya","Urahara","Renji","Ukitake","Gin",
			"Quilge","Yamamoto","Yhwach","Bazz-B","Isane","Giselle");

	public static final List<String> MARKING_NAMES = List.of(
			"Yoru","Removed","Removed","Choso","Kenjaku","Utahime","Kirara","Askin",
			"Removed","Removed","Starrk","Removed","Hisagi","Harribel","Renji","Yamamoto");

	/**
	 * Derived from the list sizes, so the ranges follow the lists; for example, MAX_HAIR_TYPE is
	 * 33.
	 */
	public static final int HAIR_COUNT = HAIR_NAMES.size();
	public static final int EYE_COUNT = EYE_NAMES.size();
	public static final int MOUTH_COUNT = MOUTH_NAMES.size();
	public static final int MARKING_COUNT = MARKING_NAMES.size();

	public static final int MIN_HAIR_TYPE = 0;
	public static final int MAX_HAIR_TYPE = HAIR_COUNT - 1;
	/**
	 * -1 means no secondary hair.
	 */
	public static final int MIN_SECONDARY_HAIR_TYPE = -1;
	public static final int MAX_SECONDARY_HAIR_TYPE = MAX_HAIR_TYPE;

	public static final int MIN_COLOR = 0;
	public static final int MAX_COLOR = 255;
	public static final int MIN_EYE_HEIGHT_PER_MILLE = 950;
	public static final int MAX_EYE_HEIGHT_PER_MILLE = 1000;
	public static final int MIN_MARKING_SIZE_PER_MILLE = 950;
	public static final int MAX_MARKING_SIZE_PER_MILLE = 1000;

	public static final int SINGLE_REROLL_COST = 1;
	public static final int COMBINED_HAIR_REROLL_COST = 2;
	public static final double MARKING_REROLL_CHANCE = 0.15D;
	public static final int SELECTABLE_SKIN_PALETTE_COUNT = 6;

	/**
	 * randomEnabled subtracts each list's size from the entry count, so entries must be distinct
	 * and in range.
	 */
	public static final List<Integer> DISABLED_HAIR_TYPES = List.of(24, 25, 33);
	public static final List<Integer> DISABLED_EYE_TYPES = List.of(4);
	public static final List<Integer> DISABLED_MOUTH_TYPES = List.of(0, 1, 2);
	public static final List<Integer> DISABLED_MARKING_TYPES =
			List.of(1, 2, 8, 9, 11);

	/**
	 * Holds eight entries. skinPalette reaches all of them, while selectableSkinPalette reaches
	 * only the first six.
	 */
	public static final List<Rgb> SKIN_PALETTE = List.of(
			new Rgb(166, 120, 80),
			new Rgb(210, 160, 110),
			new Rgb(240, 200, 160),
			new Rgb(152, 117, 98),
			new Rgb(100, 70, 50),
			new Rgb(180, 150, 110),
			new Rgb(255, 224, 196),
			new Rgb(246, 235, 231));

	/**
	 * Base shades for randomNaturalHairColor, which shifts each channel by up to 10.
	 */
	public static final List<Rgb> NATURAL_HAIR_PALETTE = List.of(
			new Rgb(20, 16, 14),
			new Rgb(35, 28, 22),
			new Rgb(45, 35, 28),
			new Rgb(65, 45, 30),
			new Rgb(80, 55, 35),
			new Rgb(90, 65, 40),
			new Rgb(110, 80, 50),
			new Rgb(130, 95, 60),
			new Rgb(140, 105, 70),
			new Rgb(160, 125, 85),
			new Rgb(175, 140, 100),
			new Rgb(185, 150, 110),
			new Rgb(200, 170, 110),
			new Rgb(215, 185, 130),
			new Rgb(230, 210, 160),
			new Rgb(240, 225, 180),
			new Rgb(245, 235, 200),
			new Rgb(140, 50, 30),
			new Rgb(165, 65, 35),
			new Rgb(180, 80, 40),
			new Rgb(195, 95, 50),
			new Rgb(150, 55, 40),
			new Rgb(210, 130, 60),
			new Rgb(200, 115, 50),
			new Rgb(120, 120, 120),
			new Rgb(150, 150, 150),
			new Rgb(180, 180, 180),
			new Rgb(200, 200, 200),
			new Rgb(220, 215, 210),
			new Rgb(235, 230, 225),
			new Rgb(245, 242, 238),
			new Rgb(250, 250, 250));

	private HumanoidAppearanceCatalog() {
	}

	public static boolean isValidGenderCode(int code) {return code == 0 || code == 1;}
	public static String genderFromCode(int code) {return code == 1 ? "Female" : "Male";}
	public static String normalizeGender(String gender) {
		// Any other string, including null, becomes "Male".
		return "Female".equalsIgnoreCase(gender) ? "Female" : "Male";
	}

	public static boolean isValidHairType(int type) {
		return type >= MIN_HAIR_TYPE && type <= MAX_HAIR_TYPE && !DISABLED_HAIR_TYPES.contains(type);
	}

	public static boolean isValidSecondaryHairType(int type) {
		return type == -1 || isValidHairType(type);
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

	public static boolean isValidColor(int channel) {return channel >= MIN_COLOR && channel <= MAX_COLOR;}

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
	 * For example, 975 gives 0.975, and 900 gives 0.9, which is clamped to 0.95.
	 */
	public static double eyeHeightFromPerMille(int value) {return normalizeEyeHeight(value / 1000.0D);}
	public static double markingSizeFromPerMille(int value) {return normalizeMarkingSize(value / 1000.0D);}

	public static int clampColor(int channel) {
		return Math.clamp(channel, MIN_COLOR, MAX_COLOR);
	}

	public static int normalizeHairType(int type) {
		return switch (type) {
			// Retired hair types map to fixed replacements.
			case 24 -> 1;
			case 25 -> 0;
			// For example, 33 is disabled and has no enabled entry above it, so it becomes 32. The
			// value 50 clamps to 33 and also ends at 32, and -5 becomes 0.
			default -> normalizeEnabled(type, HAIR_COUNT, DISABLED_HAIR_TYPES, MIN_HAIR_TYPE);
		};
	}

	public static int normalizeSecondaryHairType(int type) {
		// The disabled check runs on the raw value, so 24 gives -1 here instead of a replacement.
		// Low values clamp, so -7 gives -1.
		if (DISABLED_HAIR_TYPES.contains(type)) return -1;
		return Math.clamp(type, MIN_SECONDARY_HAIR_TYPE, MAX_SECONDARY_HAIR_TYPE);
	}

	public static int normalizeEyeType(int type) {
		return normalizeEnabled(type, EYE_COUNT, DISABLED_EYE_TYPES, 0);
	}

	public static int normalizeMouthType(int type) {
		// The fallback 3 is the first enabled mouth. For example, 0 is disabled, so the search
		// walks up past 1 and 2 and returns 3.
		return normalizeEnabled(type, MOUTH_COUNT, DISABLED_MOUTH_TYPES, 3);
	}

	public static int normalizeMarkingType(int type) {
		// Markings are not moved to a neighbour: both out-of-range and disabled ids become -1. For
		// example, 8 gives -1.
		if (type < 0 || type >= MARKING_COUNT) return -1;
		return isValidMarkingType(type) ? type : -1;
	}

	public static double normalizeEyeHeight(double height) {
		// NaN and infinite heights reset to 1.0.
		if (!Double.isFinite(height)) return 1.0D;
		return Math.clamp(height, 0.95D, 1.0D);
	}

	public static double normalizeMarkingSize(double size) {
		if (!Double.isFinite(size)) return 1.0D;
		return Math.clamp(size, 0.95D, 1.0D);
	}

	/**
	 * Normalizes a mutable appearance in place: categorical values are
	 * normalized, color channels are clamped and non-finite values fall back
	 * to defaults.
	 */
	public static void normalize(AppearanceVariables appearance) {
		// A null appearance is ignored.
		if (appearance == null) return;
		appearance.Gender = normalizeGender(appearance.Gender);
		// finiteInt truncates toward zero, so 2.9 gives 2 and -0.5 gives 0, and the fallback
		// applies only to NaN or infinity. Each category's normaliser then fixes the range.
		appearance.HairType = normalizeHairType(finiteInt(appearance.HairType, 0));
		appearance.HairType2 = normalizeSecondaryHairType(finiteInt(appearance.HairType2, -1));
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
		// The count is floored and kept non-negative, so 2.7 gives 2.0, and -3 and NaN give 0.0.
		appearance.CharacterCreationRerolls = Math.max(0.0D,
				Double.isFinite(appearance.CharacterCreationRerolls)
						? Math.floor(appearance.CharacterCreationRerolls) : 0.0D);
	}

	public static int randomHairType(RandomGenerator random) {
		return randomEnabled(rng(random), HAIR_COUNT, DISABLED_HAIR_TYPES);
	}

	public static int randomSecondaryHairType(RandomGenerator random) {
		RandomGenerator source = rng(random);
		int value;
		do {
			// nextInt(35) - 1 yields -1 to 33. Disabled ids are redrawn, so "none" is as likely as
			// each enabled type.
			value = source.nextInt(HAIR_COUNT + 1) - 1;
		} while (DISABLED_HAIR_TYPES.contains(value));
		return value;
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

	/** Picks a random enabled marking with the given chance; otherwise returns -1. */
	public static int randomMarkingOrNone(RandomGenerator random, double chance) {
		RandomGenerator source = rng(random);
		// NaN becomes 0, which means a marking is never chosen. The same generator drives both the
		// chance roll and the marking draw.
		double clamped = Math.clamp(Double.isFinite(chance) ? chance : 0.0D, 0.0D, 1.0D);
		return source.nextDouble() < clamped ? randomMarkingType(source) : -1;
	}

	public static Rgb randomColor(RandomGenerator random) {
		RandomGenerator source = rng(random);
		// Each channel is drawn from 0 to 255 inclusive.
		return new Rgb(source.nextInt(256), source.nextInt(256), source.nextInt(256));
	}

	public static Rgb randomNaturalHairColor(RandomGenerator random) {
		RandomGenerator source = rng(random);
		Rgb base = NATURAL_HAIR_PALETTE.get(source.nextInt(NATURAL_HAIR_PALETTE.size()));
		// nextInt(21) - 10 yields -10 to +10, and the result is clamped. For example, 250 + 10 is
		// capped at 255.
		return new Rgb(
				clampColor(base.red() + source.nextInt(21) - 10),
				clampColor(base.green() + source.nextInt(21) - 10),
				clampColor(base.blue() + source.nextInt(21) - 10));
	}

	/** Returns null for indices outside the palette. */
	public static Rgb skinPalette(int index) {
		return index >= 0 && index < SKIN_PALETTE.size() ? SKIN_PALETTE.get(index) : null;
	}

	/** Only the first six palette entries are selectable. */
	public static Rgb selectableSkinPalette(int index) {
		return index >= 0 && index < SELECTABLE_SKIN_PALETTE_COUNT ? SKIN_PALETTE.get(index) : null;
	}

	private static int normalizeEnabled(int requested, int count, List<Integer> disabled, int fallback) {
		// The search looks upward first, then downward, and uses the fallback only when every
		// entry is disabled. For example, eye type 4 becomes 5.
		int clamped = Math.clamp(requested, 0, count - 1);
		if (!disabled.contains(clamped)) return clamped;
		for (int index = clamped + 1; index < count; index++) {
			if (!disabled.contains(index)) return index;
		}
		for (int index = clamped - 1; index >= 0; index--) {
			if (!disabled.contains(index)) return index;
		}
		return fallback;
	}

	private static int randomEnabled(RandomGenerator random, int count, List<Integer> disabled) {
		// The method picks the selected-th enabled index in a single pass, so every enabled entry
		// is equally likely. For example, with 16 markings and 5 disabled there are 11 enabled
		// entries. If selected is 2, it skips 0, 1, 2 and 3 and returns 4.
		int enabledCount = count - disabled.size();
		int selected = random.nextInt(enabledCount);
		for (int index = 0; index < count; index++) {
			if (disabled.contains(index)) continue;
			if (selected-- == 0) return index;
		}
		// Reached only if the loop finds no enabled index for selected.
		throw new IllegalStateException("Humanoid appearance catalog has no enabled entries");
	}

	private static int finiteInt(double value, int fallback) {
		// Finite values are truncated toward zero, and out-of-int values saturate before clamping.
		return Double.isFinite(value) ? (int) value : fallback;
	}

	private static RandomGenerator rng(RandomGenerator random) {
		// A null generator is replaced by the platform default generator.
		return random == null ? RandomGenerator.getDefault() : random;
	}

	public record Rgb(int red, int green, int blue) {
		/**
		 * The compact constructor clamps every channel, so Rgb(300, -5, 10) stores (255, 0, 10).
		 */
		public Rgb {
			red = clampColor(red);
			green = clampColor(green);
			blue = clampColor(blue);
		}
	}
}

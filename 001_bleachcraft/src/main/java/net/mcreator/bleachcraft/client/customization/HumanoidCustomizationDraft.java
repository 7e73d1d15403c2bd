/*
 * Holds an editable copy of a player's appearance in which every stored number becomes a finite
 * int, colour channels are clamped to 0..255, type ids pass through catalog normalizers, and eye
 * height and marking size become permille integers clamped to 950..1000. refreshFrom fills the
 * fields and applyTo writes most of them back, turning permille values into fractions again. The
 * Arrancar mask id comes from PlayerVariables instead, through refreshMaskFrom and applyMaskTo.
 * appearanceSignature folds the fields into one long so two reads can be compared, and signature
 * builds a fresh draft from an appearance and hashes it.
 */
package net.mcreator.bleachcraft.client.customization;

import net.mcreator.bleachcraft.ArrancarHollowHoleCatalog;
import net.mcreator.bleachcraft.ArrancarMaskCatalog;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.customization.HumanoidAppearanceCatalog;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.reiatsu.PaletteMode;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfile;

/**
 * Editable copy of a player's appearance, read with {@link #refreshFrom} and
 * written back with {@link #applyTo}.
 */
public final class HumanoidCustomizationDraft {
	public boolean female;
	public boolean chestHidden;
	public int hairType;
	public int hairType2;
	public int hairR;
	public int hairG;
	public int hairB;
	public int hair2R;
	public int hair2G;
	public int hair2B;
	public int eyeType;
	public int eyeR;
	public int eyeG;
	public int eyeB;
	/**
	 * These defaults remain when refreshFrom gets a null appearance or a null palette.
	 */
	public ReiatsuColor reiatsuColor = ReiatsuColor.DEFAULT;
	public ReiatsuColor reiatsuSecondary = ReiatsuColor.DEFAULT;
	public ReiatsuColor reiatsuCore = ReiatsuColor.WHITE;
	public PaletteMode reiatsuMode = PaletteMode.MONO;
	public int mouthType;
	public int markingType;
	/** Slider units, 0.1 % each (995 = 99.5 %). */
	public int markingSizePermille;
	public int skinR;
	public int skinG;
	public int skinB;
	/** Slider units, 0.1 % each (997 = 99.7 %). */
	public int eyeHeightPermille;
	public int rerolls;
	public int hollowHole;
	public int arrancarMask;

	/**
	 * A null appearance yields a draft holding only the field defaults.
	 */
	public static HumanoidCustomizationDraft from(AppearanceVariables appearance) {
		HumanoidCustomizationDraft draft = new HumanoidCustomizationDraft();
		draft.refreshFrom(appearance);
		return draft;
	}

	public void refreshFrom(AppearanceVariables appearance) {
		// A null appearance leaves every field as it was.
		if (appearance == null)
			return;
		// Any value other than "Female" in some letter case, including null, reads as male, and
		// applyTo then writes "Male".
		female = "Female".equalsIgnoreCase(appearance.Gender);
		chestHidden = appearance.ChestHidden;
		// Each fallback (0 here, -1 for secondary hair and markings, 3 for mouth) replaces a NaN
		// or infinite stored value before normalizing.
		hairType = HumanoidAppearanceCatalog.normalizeHairType(finiteInt(appearance.HairType, 0));
		hairType2 = HumanoidAppearanceCatalog.normalizeSecondaryHairType(finiteInt(appearance.HairType2, -1));
		hairR = channel(appearance.HairR);
		hairG = channel(appearance.HairG);
		hairB = channel(appearance.HairB);
		hair2R = channel(appearance.Hair2R);
		hair2G = channel(appearance.Hair2G);
		hair2B = channel(appearance.Hair2B);
		eyeType = HumanoidAppearanceCatalog.normalizeEyeType(finiteInt(appearance.EyeType, 0));
		eyeR = channel(appearance.EyeR);
		eyeG = channel(appearance.EyeG);
		eyeB = channel(appearance.EyeB);
		// A null palette keeps the current reiatsu colours and mode.
		setReiatsuPalette(appearance.getReiatsuVisualProfile().palette());
		mouthType = HumanoidAppearanceCatalog.normalizeMouthType(finiteInt(appearance.MouthType, 3));
		markingType = HumanoidAppearanceCatalog.normalizeMarkingType(finiteInt(appearance.Markings, -1));
		// The normalized size is scaled to permille and rounded: 0.9953 gives 995.3, which becomes
		// 995, while 0.9 gives 900, which is clamped up to 950.
		markingSizePermille = clamp((int) Math.round(HumanoidAppearanceCatalog.normalizeMarkingSize(appearance.MarkingSize) * 1000.0), 950, 1000);
		skinR = channel(appearance.SkinR);
		skinG = channel(appearance.SkinG);
		skinB = channel(appearance.SkinB);
		eyeHeightPermille = clamp((int) Math.round(HumanoidAppearanceCatalog.normalizeEyeHeight(appearance.EyeHeight) * 1000.0), 950, 1000);
		// A negative or non-finite count becomes 0.
		rerolls = Math.max(0, finiteInt(appearance.CharacterCreationRerolls, 0));
		hollowHole = ArrancarHollowHoleCatalog.normalizeHoleId(appearance.ArrancarHollowHole);
	}

	public void refreshMaskFrom(BleachcraftModVariables.PlayerVariables variables) {
		// A null variables object resets the mask id to 0.
		arrancarMask = variables == null ? 0 : ArrancarMaskCatalog.normalizeMaskId(variables.ArrancarMask);
	}

	public void applyMaskTo(BleachcraftModVariables.PlayerVariables variables) {
		if (variables != null)
			variables.ArrancarMask = arrancarMask;
	}

	public ReiatsuVisualProfile.Palette reiatsuPalette() {
		return new ReiatsuVisualProfile.Palette(reiatsuColor, reiatsuSecondary, reiatsuCore, reiatsuMode);
	}

	public void setReiatsuPalette(ReiatsuVisualProfile.Palette palette) {
		if (palette == null)
			return;
		reiatsuColor = palette.primary();
		reiatsuSecondary = palette.secondary();
		reiatsuCore = palette.core();
		reiatsuMode = palette.mode();
	}

	/** Writes the draft back; rerolls and the reiatsu palette are not copied. */
	public void applyTo(AppearanceVariables appearance) {
		// The appearance must be non-null, because it is written to without a check.
		appearance.Gender = female ? "Female" : "Male";
		appearance.ChestHidden = chestHidden;
		appearance.HairType = hairType;
		appearance.HairType2 = hairType2;
		appearance.HairR = hairR;
		appearance.HairG = hairG;
		appearance.HairB = hairB;
		appearance.Hair2R = hair2R;
		appearance.Hair2G = hair2G;
		appearance.Hair2B = hair2B;
		appearance.EyeType = eyeType;
		appearance.EyeR = eyeR;
		appearance.EyeG = eyeG;
		appearance.EyeB = eyeB;
		// The permille value is divided back into a fraction, so 995 is stored as 0.995.
		appearance.EyeHeight = eyeHeightPermille / 1000.0;
		appearance.MouthType = mouthType;
		appearance.Markings = markingType;
		appearance.MarkingSize = markingSizePermille / 1000.0;
		appearance.SkinR = skinR;
		appearance.SkinG = skinG;
		appearance.SkinB = skinB;
		appearance.ArrancarHollowHole = hollowHole;
	}

	/**
	 * Hash over all draft values, used to tell whether the appearance changed.
	 */
	public long appearanceSignature() {
		// Each step multiplies the running value by 37 and adds the next field, so the order of
		// fields affects the result, and long overflow wraps silently; arrancarMask does not take
		// part.
		long hash = female ? 1 : 0;
		hash = hash * 37 + (chestHidden ? 1 : 0);
		hash = hash * 37 + hairType;
		hash = hash * 37 + hairType2;
		hash = hash * 37 + hairR;
		hash = hash * 37 + hairG;
		hash = hash * 37 + hairB;
		hash = hash * 37 + hair2R;
		hash = hash * 37 + hair2G;
		hash = hash * 37 + hair2B;
		hash = hash * 37 + eyeType;
		hash = hash * 37 + eyeR;
		hash = hash * 37 + eyeG;
		hash = hash * 37 + eyeB;
		hash = hash * 37 + reiatsuColor.rgb();
		hash = hash * 37 + reiatsuSecondary.rgb();
		hash = hash * 37 + reiatsuCore.rgb();
		hash = hash * 37 + reiatsuMode.ordinal();
		hash = hash * 37 + eyeHeightPermille;
		hash = hash * 37 + mouthType;
		hash = hash * 37 + markingType;
		hash = hash * 37 + markingSizePermille;
		hash = hash * 37 + skinR;
		hash = hash * 37 + skinG;
		hash = hash * 37 + skinB;
		hash = hash * 37 + rerolls;
		hash = hash * 37 + hollowHole;
		return hash;
	}

	public static long signature(AppearanceVariables appearance) {
		return from(appearance).appearanceSignature();
	}

	/**
	 * Example: NaN gives 0, 300.7 truncates to 300 and clamps to 255, and -5 clamps to 0.
	 */
	private static int channel(double value) {
		return clamp(finiteInt(value, 0), 0, 255);
	}

	private static int finiteInt(double value, int fallback) {
		// The cast truncates toward zero (2.9 gives 2, -0.5 gives 0), and values beyond the int
		// range saturate at Integer.MIN_VALUE or MAX_VALUE.
		return Double.isFinite(value) ? (int) value : fallback;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}

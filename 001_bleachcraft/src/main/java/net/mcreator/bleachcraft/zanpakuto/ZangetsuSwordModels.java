/*
 * Decides from a visual state's fields whether it is one of the two Zangetsu special cases, and
 * holds the bleachcraft model and texture ids used for them. Both public checks return false for a
 * null state and pass the relevant fields to package-level checks that compare normalized part
 * roots.
 */
package net.mcreator.bleachcraft.zanpakuto;

import java.util.Locale;

import net.minecraft.resources.Identifier;

/** Keeps Zangetsu's special-case sword models in one exact place. */
public final class ZangetsuSwordModels {
	public static final Identifier FALSE_ZANGETSU_MODEL = id("geo/false_zangetsu.geo.json");
	public static final Identifier FALSE_ZANGETSU_TEXTURE = id("textures/items/false_zangetsu.png");
	public static final Identifier TENSA_ZANGETSU_MODEL = id("geo/tensa_zangetsu.geo.json");

	private ZangetsuSwordModels() {
	}

	public static boolean isFalseZangetsu(ZanpakutoVisualState visual) {
		return visual != null
				&& isFalseZangetsu(
						visual.greatsword(),
						visual.greatswordBase(),
						visual.guardRoot(),
						visual.handleRoot(),
						visual.bladeRoot()
				);
	}

	public static boolean isTensaZangetsu(ZanpakutoVisualState visual) {
		return visual != null
				&& isTensaZangetsu(
						visual.greatsword(),
						visual.tier(),
						visual.guardRoot(),
						visual.handleRoot(),
						visual.bladeRoot()
				);
	}

	/**
	 * Roots are canonicalized first, so Zangetsu_Guard2 becomes zangetsu_guard and matches;
	 * numbered variants of all three parts are accepted.
	 */
	static boolean isFalseZangetsu(boolean greatsword, String base, String guard, String handle, String blade) {
		return greatsword
				&& "zangetsu".equals(
						CustomZanpakutoData.normalizeGreatswordBase(base))
				&& "zangetsu_guard".equals(canonical(guard))
				&& "zangetsu_handle".equals(canonical(handle))
				&& "zangetsu_blade".equals(canonical(blade));
	}

	static boolean isTensaZangetsu(
			boolean greatsword,
			String tier,
			String guard,
			String handle,
			String blade
	) {
		// Roots are only trimmed and lowercased here, so unlike the false check the suffix must be
		// exactly 3.
		return !greatsword
				&& "bankai".equals(CustomZanpakutoData.normalizeTier(tier))
				&& "zangetsu_guard3".equals(lower(guard))
				&& "zangetsu_handle3".equals(lower(handle))
				&& "zangetsu_blade3".equals(lower(blade));
	}

	private static String lower(String value) {
		// Null becomes an empty string, so the equals checks return false instead of throwing.
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	private static String canonical(String rootId) {
		// Strips digits only when they directly follow a final _guard, _handle or _blade:
		// zangetsu_blade12 becomes zangetsu_blade, while zangetsu_blade_x is unchanged.
		return lower(rootId).replaceFirst("_(guard|handle|blade)\\d+$", "_$1");
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}

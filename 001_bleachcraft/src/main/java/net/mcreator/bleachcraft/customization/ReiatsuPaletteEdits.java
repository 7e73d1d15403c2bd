package net.mcreator.bleachcraft.customization;

import net.mcreator.bleachcraft.data.reiatsu.PaletteMode;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfile.Palette;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfiles;

/**
 * Pure edit operations behind the builder's color buttons, kept apart from the screen so the rules stay testable
 * without a render context.
 */
public final class ReiatsuPaletteEdits {
	public static final int PRIMARY = 0;
	public static final int SECONDARY = 1;
	public static final int CORE = 2;

	private ReiatsuPaletteEdits() {
	}

	/**
	 * Primary button edit. A derived palette regenerates around the new primary. In MONO the old secondary/core
	 * still exist underneath, so switching back after a MONO detour restores them instead of re-deriving them.
	 */
	public static Palette withPrimary(Palette palette, ReiatsuColor primary) {
		// Null input is treated as the default palette here and in every edit below, so callers
		// never get null back.
		Palette source = palette == null ? Palette.defaults() : palette;
		// Only ANALOGUS palettes re-derive; CUSTOM and MONO keep their stored secondary and core.
		return source.mode() == PaletteMode.ANALOGOUS
				? derived(primary)
				: new Palette(primary, source.secondary(), source.core(), source.mode());
	}

	/**
	 * Edits primary, secondary or core in place. A secondary/core pick while in MONO leaves mono: picking a different
	 * color is itself the intent to diverge.
	 */
	public static Palette withLayer(Palette palette, int layer, ReiatsuColor color) {
		Palette source = palette == null ? Palette.defaults() : palette;
		if (layer == PRIMARY) {
			return withPrimary(source, color);
		}
		boolean mono = source.mode() == PaletteMode.MONO;
		// Leaving MONO seeds untouched layers from the primary, so the other layers keep looking
		// as they did rather than jumping back to hidden stored colors.
		ReiatsuColor secondary = layer == SECONDARY ? color : mono ? source.primary() : source.secondary();
		ReiatsuColor core = layer == CORE ? color : mono ? source.primary() : source.core();
		// Any secondary or core edit yields CUSTOM, which also stops an ANALOGUS palette from
		// re-deriving over the pick.
		return new Palette(source.primary(), secondary, core, PaletteMode.CUSTOM);
	}

	/**
	 * "Match primary": collapse to one reading without touching what is stored underneath. Only the mode changes -
	 * this is a presentation toggle, not a recolor.
	 */
	public static Palette matchPrimary(Palette palette) {
		Palette source = palette == null ? Palette.defaults() : palette;
		return new Palette(source.primary(), source.secondary(), source.core(), PaletteMode.MONO);
	}

	public static Palette derived(ReiatsuColor primary) {
		return new Palette(primary, ReiatsuVisualProfiles.deriveSecondary(primary),
				ReiatsuVisualProfiles.deriveCore(primary), PaletteMode.ANALOGOUS);
	}

	/** The color a button shows for a layer; MONO collapses secondary/core onto the primary. */
	public static ReiatsuColor shown(Palette palette, int layer) {
		Palette source = palette == null ? Palette.defaults() : palette;
		// Layers other than PRIMARY and SECONDARY, including out-of-range numbers, read as core.
		if (layer == PRIMARY || source.mode() == PaletteMode.MONO) {
			return source.primary();
		}
		return layer == SECONDARY ? source.secondary() : source.core();
	}
}

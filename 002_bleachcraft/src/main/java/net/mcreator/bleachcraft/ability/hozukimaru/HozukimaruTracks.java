/*
 * Finds a clip by name in HozukimaruWeaponTracks and samples one of its effect points, returning
 * null when the clip or its effect data is absent.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

/** Named points of Hozukimaru's baked clips, read through {@link HozukimaruWeaponTracks}. */
public final class HozukimaruTracks {
	private HozukimaruTracks() {
	}

	/** The point {@code name} of {@code clip} at {@code seconds} (pixels, -z forward), or null. */
	public static double[] point(String clip, String name, double seconds) {
		HozukimaruWeaponTracks.Clip c = HozukimaruWeaponTracks.clip(clip);
		return c == null || !c.hasFx() ? null : c.fx().at(name, seconds);
	}
}

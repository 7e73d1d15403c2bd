/*
 * Answers one question, whether an id names a retired blade. It normalises the input and looks it
 * up in a fixed set of five ids.
 */
package net.mcreator.bleachcraft.item;

import java.util.Locale;
import java.util.Set;

/**
 * The fixed per-element sealed blades that the custom Zanpakuto replaced. They stay registered so
 * old stacks still load and awaken, but the creative tab and the inventory catalog hide them.
 */
public final class LegacyCreativeItemVisibility {
	private static final Set<String> HIDDEN = Set.of("bleachcraft:asauchi_zangetsu", "bleachcraft:zanpakuto_nozarashi",
			"bleachcraft:zanpakuto_sakanade", "bleachcraft:zanpakuto_senbonzakura", "bleachcraft:zanpakuto_hyorinmaru");

	private LegacyCreativeItemVisibility() {
	}

	/** Takes an item id ("bleachcraft:name") or a catalog key ("weapon:bleachcraft:name"). */
	public static boolean isHiddenLegacyWeaponId(String id) {
		if (id == null)
			return false;
		// Trace: " Weapon:BleachCraft:Zanpakuto_Sakanade " is trimmed and lowercased, then loses
		// one "weapon:" prefix, giving "bleachcraft:zanpakuto_sakanade", which is in the set.
		String key = id.trim().toLowerCase(Locale.ROOT);
		if (key.startsWith("weapon:"))
			key = key.substring("weapon:".length());
		return HIDDEN.contains(key);
	}
}

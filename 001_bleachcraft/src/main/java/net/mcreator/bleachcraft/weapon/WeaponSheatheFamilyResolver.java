/*
 * Maps a weapon to a sheathe animation family, checking rules in a fixed order. A custom zanpakuto
 * whose tier is not "sealed" gives "", unless ReleasedKatanaVisuals supports it. So does an item
 * id path marked shikai, bankai or resurreccion, under the same exception. Missing appearance or
 * player variables also give "". Otherwise SheatheRegistry picks a definition from the sheathe
 * type, layout, race and weapon, and its id selects the family.
 */
package net.mcreator.bleachcraft.weapon;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.SheatheRegistry;
import net.mcreator.bleachcraft.inventory.BleachInventoryWhitelist;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.mcreator.bleachcraft.zanpakuto.ReleasedKatanaVisuals;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Resolves an equipped weapon to a sheathe animation family, or {@code ""} when no family
 * applies, based on the sheathe definition chosen by {@link SheatheRegistry}.
 */
public final class WeaponSheatheFamilyResolver {
	/**
	 * These string values are the same keys that WeaponSheatheTiming switches on to pick
	 * durations.
	 */
	public static final String WAIST_KATANA = "waist_katana";
	public static final String BACK_KATANA = "back_katana";
	public static final String HARRIBEL = "harribel";
	public static final String GREATSWORD = "greatsword";
	public static final String RELEASED_KATANA = "released_katana";

	private WeaponSheatheFamilyResolver() {
	}

	/**
	 * The default grants the released scaled animation.
	 */
	public static String resolveFamily(Player player, ItemStack weapon) {
		return resolveFamily(player, weapon, true);
	}

	public static String resolveFamily(Player player, ItemStack weapon, boolean grantReleasedScaledAnimation) {
		if (player == null || weapon == null || weapon.isEmpty())
			return "";

		boolean releasedCompanion = ReleasedKatanaVisuals.supports(weapon);
		if ((CustomZanpakutoData.isCustomItem(weapon) || CustomZanpakutoData.isCustomEncoded(weapon))
				&& !"sealed".equals(CustomZanpakutoData.getTier(weapon))
				&& !releasedCompanion) {
			return "";
		}
		Identifier id = BleachInventoryWhitelist.itemId(weapon);
		// Example: a path of "shikai_blade" or "blade_bankai" returns "" here, unless the weapon
		// is a released companion.
		if (!releasedCompanion && id != null
				&& (id.getPath().contains("_shikai") || id.getPath().contains("_bankai")
						|| id.getPath().contains("_resurreccion") || id.getPath().startsWith("shikai_")
						|| id.getPath().startsWith("bankai_")
						|| id.getPath().startsWith("resurreccion_"))) {
			return "";
		}

		AppearanceVariables appearance = AppearanceVariables.get(player);
		BleachcraftModVariables.PlayerVariables playerVars = BleachcraftModVariables.get(player);
		if (appearance == null || playerVars == null)
			return "";

		SheatheRegistry.Definition definition = SheatheRegistry.resolveForContext(
				appearance.SheatheType, appearance.SheatheLayout, playerVars.Race, weapon);
		// A released companion gets RELEASED_KATANA only when the definition has a model, the
		// grant flag is set and the layout is not "back". A back layout falls through to the id
		// mapping.
		if (definition != null && definition.getModelLocation() != null
				&& releasedCompanion && grantReleasedScaledAnimation
				&& !"back".equals(definition.getLayout())) {
			return RELEASED_KATANA;
		}
		// A null definition, or any id not listed, gives "".
		return switch (definition == null ? "" : definition.getId()) {
			case "sheathe_waist_front_katana" -> WAIST_KATANA;
			case "sheathe_back_katana" -> BACK_KATANA;
			case "sheathe_back_harribel" -> HARRIBEL;
			case "sheathe_back_greatsword" -> GREATSWORD;
			default -> "";
		};
	}
}

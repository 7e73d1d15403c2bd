/*
 * Answers server-side checks on whether a player has unlocked the Sakanade zanpakuto and whether
 * they are holding it, using stored player variables and the main-hand item. Unlock checks read
 * the player's Shikai flag and race. Holding checks compare the held item against registered items
 * or registry ids. Every string comparison goes through normalize, so case, surrounding quotes,
 * hyphens and spaces don't change the result.
 */
package net.mcreator.bleachcraft.ability.sakanade;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class SakanadeUtils {
	public static final String ELEMENT_ID = "sakanade";
	public static final String ID_SHIKAI = "bleachcraft:shikai_sakanade";
	public static final String ID_BANKAI = "bleachcraft:bankai_sakanade";

	private SakanadeUtils() {}

	/**
	 * True only when shikai is unlocked for a shinigami or vizard and the normalized current
	 * shikai equals the element id, so a stored value like "Sakanade" still matches.
	 */
	public static boolean hasSakanade(BleachcraftModVariables.PlayerVariables vars) {
		if (!hasShinigamiShikaiUnlocked(vars)) {
			return false;
		}
		return ELEMENT_ID.equals(normalize(vars.CurrentShikai));
	}

	public static boolean hasShikaiUnlocked(ServerPlayer player) {
		return hasShinigamiShikaiUnlocked(BleachcraftModVariables.get(player));
	}

	/**
	 * Unlike the shikai check, this reads only the ModeUnlocked flag; race and current shikai are
	 * not consulted.
	 */
	public static boolean hasBankaiUnlocked(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		return vars != null && vars.ModeUnlocked;
	}

	public static boolean isHoldingSakanade(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		ItemStack main = player.getMainHandItem();
		if (main.isEmpty()) {
			return false;
		}
		if (main.getItem() == BleachItems.SHIKAI_SAKANADE.get() || main.getItem() == BleachItems.BANKAI_SAKANADE.get()) {
			return true;
		}
		// A custom zanpakuto counts only in released form and only when its derived element
		// normalizes to the element id.
		String element = CustomZanpakutoData.deriveElementFromWeaponRegistry(main);
		return ELEMENT_ID.equals(normalize(element)) && CustomZanpakutoData.isReleasedForm(main);
	}

	public static boolean isHoldingSakanadeBankai(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		ItemStack main = player.getMainHandItem();
		if (main.isEmpty()) {
			return false;
		}
		if (main.getItem() == BleachItems.BANKAI_SAKANADE.get()) {
			return true;
		}
		// Falls back to comparing the full registry key, such as bleachcraft:bankai_sakanade,
		// against the bankai id.
		Identifier key = BuiltInRegistries.ITEM.getKey(main.getItem());
		return key != null && ID_BANKAI.equals(key.toString());
	}

	public static boolean hasShinigamiShikaiUnlocked(BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null || !vars.Shikai) {
			return false;
		}
		String race = normalize(vars.Race);
		return "shinigami".equals(race) || "vizard".equals(race);
	}

	/**
	 * Example: ' "Sakanade-Ex" ' is trimmed and lowercased to '"sakanade-ex"', loses its quotes
	 * and becomes 'sakanade_ex'. Null gives an empty string, and a lone quote is kept because it
	 * is shorter than two characters.
	 */
	public static String normalize(String raw) {
		if (raw == null) {
			return "";
		}
		String out = raw.trim().toLowerCase(Locale.ROOT);
		if (out.startsWith("\"") && out.endsWith("\"") && out.length() >= 2) {
			out = out.substring(1, out.length() - 1);
		}
		return out.replace('-', '_').replace(' ', '_');
	}
}

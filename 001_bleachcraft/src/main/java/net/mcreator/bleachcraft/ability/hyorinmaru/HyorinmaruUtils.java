/*
 * Decides from a player's stored variables and main-hand item whether Hyorinmaru abilities apply:
 * race and shikai flags gate unlocking, while the held-item checks accept the registered
 * Hyorinmaru items or a released custom weapon whose derived element matches. String comparisons
 * go through normalize, so stored values that differ in case, quoting, hyphens or spaces still
 * match the lowercase ids.
 */
package net.mcreator.bleachcraft.ability.hyorinmaru;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class HyorinmaruUtils {
	public static final String ELEMENT_ID = "hyorinmaru";
	public static final String ID_SHIKAI = "bleachcraft:shikai_hyorinmaru";
	public static final String ID_BANKAI = "bleachcraft:bankai_hyorinmaru";

	private HyorinmaruUtils() {
	}

	/**
	 * Passes only if the shinigami or vizard shikai check passes first, so a matching
	 * CurrentShikai alone is not enough.
	 */
	public static boolean hasHyorinmaru(BleachcraftModVariables.PlayerVariables v) {
		if (!hasShinigamiShikaiUnlocked(v)) {
			return false;
		}

		return ELEMENT_ID.equals(normalize(v.CurrentShikai));
	}

	public static boolean hasShikaiUnlocked(ServerPlayer player) {
		return hasShinigamiShikaiUnlocked(BleachcraftModVariables.get(player));
	}

	/**
	 * Checks only ModeUnlocked; race and the Shikai flag are not consulted here.
	 */
	public static boolean hasBankaiUnlocked(ServerPlayer player) {
		var variables = BleachcraftModVariables.get(player);
		return variables != null && variables.ModeUnlocked;
	}

	public static boolean isHoldingHyorinmaru(ServerPlayer player) {
		if (player == null) {
			return false;
		}

		ItemStack stack = player.getMainHandItem();
		if (stack.isEmpty()) {
			return false;
		}

		if (stack.getItem() == BleachItems.SHIKAI_HYORINMARU.get()
				|| stack.getItem() == BleachItems.BANKAI_HYORINMARU.get()) {
			return true;
		}

		// A custom weapon counts only in released form and when its derived element normalizes to
		// ELEMENT_ID.
		String derived = CustomZanpakutoData.deriveElementFromWeaponRegistry(stack);
		return ELEMENT_ID.equals(normalize(derived)) && CustomZanpakutoData.isReleasedForm(stack);
	}

	public static boolean isHoldingHyorinmaruBankai(ServerPlayer player) {
		if (player == null) {
			return false;
		}

		ItemStack stack = player.getMainHandItem();
		if (stack.isEmpty()) {
			return false;
		}

		if (stack.getItem() == BleachItems.BANKAI_HYORINMARU.get()) {
			return true;
		}

		// Falls back to the registry key string, so any item registered under ID_BANKAI also
		// passes.
		var itemKey = BuiltInRegistries.ITEM.getKey(stack.getItem());
		return itemKey != null && ID_BANKAI.equals(itemKey.toString());
	}

	public static boolean hasShinigamiShikaiUnlocked(BleachcraftModVariables.PlayerVariables v) {
		if (v == null || !v.Shikai) {
			return false;
		}
		String race = normalize(v.Race);
		return "shinigami".equals(race) || "vizard".equals(race);
	}

	/**
	 * Example: a padded, quoted "Ice-Dragon Form" becomes ice_dragon_form. Null yields "", which
	 * equals no id. A lone quote character is kept because of the length check.
	 */
	public static String normalize(String s) {
		if (s == null) {
			return "";
		}
		String out = s.trim().toLowerCase(Locale.ROOT);
		if (out.startsWith("\"") && out.endsWith("\"") && out.length() >= 2) {
			out = out.substring(1, out.length() - 1);
		}
		return out.replace('-', '_').replace(' ', '_');
	}
}

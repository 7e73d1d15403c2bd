/*
 * Classifies Bleachcraft items by their registry id: which ids count as weapons, which are
 * awakened (shikai_ or bankai_), which may sit in the virtual offhand, and which physical items
 * stay allowed in the inventory. Every stack-based check first goes through itemId, which gives
 * null for null or empty stacks and for the registry default key, so each predicate answers false
 * for those. parseItemId turns typed text into an id, and a bare path gets the bleachcraft
 * namespace.
 */
package net.mcreator.bleachcraft.inventory;

import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class BleachInventoryWhitelist {
	/** Physical item IDs (e.g. bleachcraft:item_name) that are still allowed in the player inventory. */
	private static final Set<String> PHYSICAL_ITEM_WHITELIST = Set.of(
			"bleachcraft:arrancar_mask_reroll"
	);

	private BleachInventoryWhitelist() {
	}

	public static boolean isWeapon(ItemStack stack) {
		return isWeaponId(itemId(stack));
	}

	static boolean isWeaponId(Identifier id) {
		if (id == null || !"bleachcraft".equals(id.getNamespace())) {
			return false;
		}
		String path = id.getPath();
		return path.equals("asauchi")
				|| path.equals("asauchi_zangetsu")
				|| path.startsWith("zanpakuto_")
				|| path.startsWith("shikai_")
				|| path.startsWith("bankai_")
				|| path.startsWith("bow_spirit_")
				|| path.startsWith("spiritsword_")
				|| path.startsWith("gun_quincy_")
				|| path.equals("resurreccion_los_lobos_gun")
				|| path.equals("colmillo_los_lobos_sword")
				|| path.equals("tiburon_res_weapon")
				|| path.equals("deathdealing_staff");
	}

	/**
	 * True only for weapons whose lower-cased path contains gun, bow or staff: gun_quincy_glock,
	 * bow_spirit_longbow and deathdealing_staff give true, while asauchi or shikai_zangetsu give
	 * false.
	 */
	public static boolean usesStowTerminology(ItemStack stack) {
		Identifier id = itemId(stack);
		if (id == null || !isWeapon(stack)) {
			return false;
		}
		String path = id.getPath().toLowerCase(java.util.Locale.ROOT);
		return path.contains("gun") || path.contains("bow") || path.contains("staff");
	}

	public static boolean isAwakenedWeapon(ItemStack stack) {
		return isAwakenedWeaponId(itemId(stack));
	}

	static boolean isAwakenedWeaponId(Identifier id) {
		if (id == null || !"bleachcraft".equals(id.getNamespace())) {
			return false;
		}
		String path = id.getPath();
		return path.startsWith("shikai_") || path.startsWith("bankai_");
	}

	/**
	 * The gun/bow/staff rejection runs before the allow-list, so bow_spirit_, gun_quincy_,
	 * resurreccion_los_lobos_gun and deathdealing_staff never pass. Of the weapon ids, only
	 * blade-style ones such as asauchi or shikai_ paths reach the final check.
	 */
	public static boolean isVirtualOffhandWeaponAllowed(ItemStack stack) {
		Identifier id = itemId(stack);
		if (id == null || !"bleachcraft".equals(id.getNamespace())) {
			return false;
		}
		String path = id.getPath().toLowerCase(java.util.Locale.ROOT);
		if (path.contains("gun") || path.contains("bow") || path.contains("staff")) {
			return false;
		}
		return path.equals("asauchi")
				|| path.equals("asauchi_zangetsu")
				|| path.startsWith("zanpakuto_")
				|| path.startsWith("shikai_")
				|| path.startsWith("bankai_")
				|| path.startsWith("spiritsword_")
				|| path.equals("colmillo_los_lobos_sword");
	}

	public static Identifier itemId(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return null;
		}
		Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		// The key is compared by identity with the registry's default key, so an item that
		// resolves to that default key yields null rather than the key.
		return id == BuiltInRegistries.ITEM.getDefaultKey() ? null : id;
	}

	public static boolean isPhysicalAllowed(ItemStack stack) {
		Identifier id = itemId(stack);
		return id != null && isPhysicalAllowed(id);
	}

	public static boolean isPhysicalAllowed(Identifier itemId) {
		return itemId != null && PHYSICAL_ITEM_WHITELIST.contains(itemId.toString());
	}

	public static Identifier parseItemId(String raw) {
		if (raw == null) {
			return null;
		}
		String trimmed = raw.trim().toLowerCase(java.util.Locale.ROOT);
		if (trimmed.isEmpty()) {
			return null;
		}
		// Input " Zangetsu " becomes bleachcraft:zangetsu, while "minecraft:stick" is parsed as
		// written. Both tryParse and tryBuild return null for characters an Identifier rejects.
		return trimmed.indexOf(':') >= 0 ? Identifier.tryParse(trimmed) : Identifier.tryBuild("bleachcraft", trimmed);
	}
}

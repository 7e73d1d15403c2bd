/*
 * Builds the Arrancar custom zanpakuto and places it in the player's weapon slot. A release id is
 * normalized and checked against four accepted releases. It then becomes a custom blade with
 * element and preset parts, is tagged with the owner's id and name, and is slotted. Granting sets
 * a persistent granted flag and clears the roll-in-progress flag, and resetWeaponGrantState clears
 * both.
 */
package net.mcreator.bleachcraft;

import java.util.Locale;

import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class RandomZanpakutoGrant {
	private static final String NBT_WEAPON_GRANTED = "bc_random_zanpakuto_granted";
	private static final String NBT_ROLL_INPROGRESS = "bc_random_zan_in_progress";
	private static final String NBT_OWNER_UUID = "bc_owner_uuid";
	private static final String NBT_OWNER_NAME = "bc_owner_name";

	private RandomZanpakutoGrant() {
	}

	/**
	 * The slot gets a copy of the stack. A null player or a null or empty weapon leaves the slot
	 * and both flags unchanged.
	 */
	public static void grantWeaponToSlot(ServerPlayer player, ItemStack weapon) {
		if (player == null || weapon == null || weapon.isEmpty()) {
			return;
		}
		BleachInventoryService.setWeaponSlot(player, weapon.copy());
		player.getPersistentData().putBoolean(NBT_WEAPON_GRANTED, true);
		player.getPersistentData().remove(NBT_ROLL_INPROGRESS);
	}

	public static void ensureArrancarWeapon(ServerPlayer player) {
		if (player == null) {
			return;
		}
		// Falls back to "pantera" when the player has no variables or the current Resurreccion is
		// not an accepted release.
		String releaseId = "pantera";
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars != null && isValidArrancarRelease(vars.CurrentResurreccion)) {
			releaseId = normalizeArrancarRelease(vars.CurrentResurreccion);
		}
		ItemStack blade = createCustomArrancarBlade(releaseId);
		if (blade.isEmpty()) {
			return;
		}
		// The owner is bound before granting, so the copy placed in the slot carries the owner
		// tags.
		bindOwner(player, blade);
		grantWeaponToSlot(player, blade);
	}

	public static void resetWeaponGrantState(ServerPlayer player) {
		if (player == null) {
			return;
		}
		player.getPersistentData().remove(NBT_WEAPON_GRANTED);
		player.getPersistentData().remove(NBT_ROLL_INPROGRESS);
	}

	/**
	 * Compares after normalizing, so " Los Lobos ", "LOSLOBOS" and "los-lobos" are all accepted.
	 */
	public static boolean isValidArrancarRelease(String raw) {
		String normalized = normalizeArrancarRelease(raw);
		return "los_lobos".equals(normalized)
				|| "arrogante".equals(normalized)
				|| "pantera".equals(normalized)
				|| "tiburon".equals(normalized);
	}

	/**
	 * Builds the blade only. It binds no owner and sets no grant flags.
	 */
	public static ItemStack createArrancarBlade(String releaseId) {
		return createCustomArrancarBlade(releaseId);
	}

	/**
	 * Returns EMPTY for releases that are not accepted. The element id uses "loslobos" without an
	 * underscore. "arrogante" has no preset case and so gets the default sakanade guard, handle
	 * and blade.
	 */
	private static ItemStack createCustomArrancarBlade(String releaseId) {
		String normalized = normalizeArrancarRelease(releaseId);
		if (!isValidArrancarRelease(normalized)) {
			return ItemStack.EMPTY;
		}
		ItemStack blade = new ItemStack(BleachItems.ZANPAKUTO_CUSTOM.get());
		String customElement = toCustomArrancarElementId(normalized);
		CustomZanpakutoData.initializeNew(blade, customElement);
		CustomZanpakutoData.setElementId(blade, customElement);
		CustomZanpakutoData.setGuardPreset(blade, guardPresetForArrancarRelease(normalized));
		CustomZanpakutoData.setHandlePreset(blade, handlePresetForArrancarRelease(normalized));
		CustomZanpakutoData.setBladePreset(blade, bladePresetForArrancarRelease(normalized));
		CustomZanpakutoData.rerollGuardColor(blade);
		CustomZanpakutoData.rerollHandleColor(blade);
		return blade;
	}

	private static void bindOwner(ServerPlayer player, ItemStack weapon) {
		CustomZanpakutoData.putCustomString(weapon, NBT_OWNER_UUID, player.getUUID().toString());
		CustomZanpakutoData.putCustomString(weapon, NBT_OWNER_NAME, player.getName().getString());
	}

	/**
	 * Trims, lowercases, strips one pair of surrounding quotes, then turns hyphens and spaces into
	 * underscores. "\"Los-Lobos\"" becomes "los_lobos", and "loslobos" is folded into the same id.
	 */
	private static String normalizeArrancarRelease(String raw) {
		if (raw == null) {
			return "";
		}
		String normalized = raw.trim().toLowerCase(Locale.ROOT);
		if (normalized.length() >= 2 && normalized.startsWith("\"") && normalized.endsWith("\"")) {
			normalized = normalized.substring(1, normalized.length() - 1).trim().toLowerCase(Locale.ROOT);
		}
		normalized = normalized.replace('-', '_').replace(' ', '_');
		if ("loslobos".equals(normalized)) {
			return "los_lobos";
		}
		return normalized;
	}

	/**
	 * Only los_lobos changes, losing its underscore. Other ids pass through normalized.
	 */
	private static String toCustomArrancarElementId(String releaseId) {
		String normalized = normalizeArrancarRelease(releaseId);
		if ("los_lobos".equals(normalized)) {
			return "loslobos";
		}
		return normalized;
	}

	/**
	 * Any release without its own case, including arrogante, gets the sakanade preset.
	 */
	private static String guardPresetForArrancarRelease(String releaseId) {
		return switch (normalizeArrancarRelease(releaseId)) {
			case "los_lobos" -> "loslobos_guard";
			case "pantera" -> "pantera_guard";
			case "tiburon" -> "tiburon_guard";
			default -> "sakanade_guard";
		};
	}

	private static String handlePresetForArrancarRelease(String releaseId) {
		return switch (normalizeArrancarRelease(releaseId)) {
			case "los_lobos" -> "loslobos_handle";
			case "pantera" -> "pantera_handle";
			case "tiburon" -> "tiburon_handle";
			default -> "sakanade_handle";
		};
	}

	private static String bladePresetForArrancarRelease(String releaseId) {
		return switch (normalizeArrancarRelease(releaseId)) {
			case "los_lobos" -> "loslobos_blade";
			case "pantera" -> "pantera_blade";
			case "tiburon" -> "tiburon_blade";
			default -> "sakanade_blade";
		};
	}
}

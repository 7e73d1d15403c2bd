/*
 * Puts the item tied to a player's Schrift letter into their Bleach weapon slot and marks the
 * weapon as sheathed. assignWeaponForSchrift normalizes the letter and builds the item stack. It
 * stamps the owner's UUID and name into the stack, stores it in the weapon slot, adjusts the
 * sheathe appearance for the sword and syncs the sheathed flag. The letter V instead removes a
 * previously assigned Schrift weapon, which is recognized by its registry id.
 */
package net.mcreator.bleachcraft.quincy;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.hotbar.QuincySpecialWeaponSwapService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.SheatheAppearancePolicy;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class SchriftWeaponAssignment {
	/**
	 * Registry ids of the four assignable weapons; isSchriftAssignedWeapon uses them to tell these
	 * items apart from any other weapon in the slot.
	 */
	private static final String ASKIN_BOW_ID = "bleachcraft:bow_spirit_askin";
	private static final String BAMBIETTA_SWORD_ID = "bleachcraft:spiritsword_bambietta";
	private static final String EROMIEL_BOW_ID = "bleachcraft:bow_spirit_eromiel";
	private static final String ZOMBIE_BOW_ID = "bleachcraft:bow_spirit_zombie";
	private static final String NBT_OWNER_UUID = "bc_owner_uuid";
	private static final String NBT_OWNER_NAME = "bc_owner_name";

	private SchriftWeaponAssignment() {
	}

	public static String weaponRegistryIdForLetter(String letter) {
		// Returns null for letters without a weapon, including V and blank input.
		return switch (normalizeLetter(letter)) {
			case "D" -> ASKIN_BOW_ID;
			case "E" -> BAMBIETTA_SWORD_ID;
			case "U" -> EROMIEL_BOW_ID;
			case "Z" -> ZOMBIE_BOW_ID;
			default -> null;
		};
	}

	public static boolean assignWeaponForCurrentSchrift(ServerPlayer player) {
		if (player == null) return false;
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		return variables != null && assignWeaponForSchrift(player, variables.CurrentSchrift);
	}

	public static boolean assignWeaponForSchrift(ServerPlayer player, String letter) {
		if (player == null) return false;
		String normalizedLetter = normalizeLetter(letter);
		// V reports success whether or not a weapon was actually removed.
		if ("V".equals(normalizedLetter)) {
			clearAssignedSchriftWeapon(player);
			return true;
		}

		ItemStack weapon = switch (normalizedLetter) {
			case "D" -> new ItemStack(BleachItems.BOW_SPIRIT_ASKIN.get());
			case "E" -> new ItemStack(BleachItems.SPIRITSWORD_BAMBIETTA.get());
			case "U" -> new ItemStack(BleachItems.BOW_SPIRIT_EROMIEL.get());
			case "Z" -> new ItemStack(BleachItems.BOW_SPIRIT_ZOMBIE.get());
			// Unknown or blank letters give an empty stack, which is logged and reported as false
			// without touching the inventory.
			default -> ItemStack.EMPTY;
		};
		if (weapon.isEmpty()) {
			BleachcraftMod.LOGGER.warn("Schrift weapon not found for {}", normalizedLetter);
			return false;
		}

		if ("E".equals(normalizedLetter)) {
			// This runs before the weapon slot is overwritten below, while the previous slot
			// contents are still in place.
			QuincySpecialWeaponSwapService.rememberRanged(player);
		}
		// The owner tags are stamped first, so the stack placed in the slot already carries them.
		bindOwner(player, weapon);
		BleachInventoryService.setWeaponSlot(player, weapon);
		applyWeaponAppearance(player, weaponId(weapon));
		setSheathed(player);
		return true;
	}

	private static void clearAssignedSchriftWeapon(ServerPlayer player) {
		BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
		ItemStack current = data.getWeaponSlot();
		// An empty slot, or any weapon other than the four Schrift items, is left alone, and
		// nothing is saved or sent.
		if (!isSchriftAssignedWeapon(current)) return;

		data.setWeaponSlot(ItemStack.EMPTY);
		// The change is saved and then sent to the player and to those tracking them, so both
		// sides see the empty slot.
		BleachInventoryStorage.save(player, data);
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
		setSheathed(player);
	}

	private static boolean isSchriftAssignedWeapon(ItemStack stack) {
		String id = weaponId(stack);
		return ASKIN_BOW_ID.equals(id)
				|| BAMBIETTA_SWORD_ID.equals(id)
				|| EROMIEL_BOW_ID.equals(id)
				|| ZOMBIE_BOW_ID.equals(id);
	}

	private static void bindOwner(ServerPlayer player, ItemStack weapon) {
		CustomZanpakutoData.putCustomString(weapon, NBT_OWNER_UUID, player.getUUID().toString());
		CustomZanpakutoData.putCustomString(weapon, NBT_OWNER_NAME, player.getName().getString());
	}

	private static void applyWeaponAppearance(ServerPlayer player, String registryId) {
		if (!BAMBIETTA_SWORD_ID.equals(registryId)) return;
		AppearanceVariables appearance = AppearanceVariables.get(player);
		if (appearance == null) return;
		// Only a sheathe whose normalized type is base is switched to a waist bow layout; a player
		// who already chose another type keeps it.
		if (!"base".equals(SheatheAppearancePolicy.normalizeType(appearance.SheatheType))) return;
		appearance.SheatheType = "bow";
		appearance.SheatheLayout = "waist";
		appearance.syncAppearance(player);
	}

	private static void setSheathed(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null) return;
		variables.WeaponSheathed = true;
		variables.syncPlayerVariables(player);
	}

	private static String weaponId(ItemStack stack) {
		// Null, empty or itemless stacks map to an empty string, which matches none of the id
		// constants.
		if (stack == null || stack.isEmpty() || stack.getItem() == null) return "";
		var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		return id == null ? "" : id.toString();
	}

	private static String normalizeLetter(String raw) {
		if (raw == null) return "";
		String value = raw.trim();
		// Same normalization as in SchriftAssignment, e.g. " "u" " becomes "U".
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1).trim();
		}
		return value.toUpperCase(Locale.ROOT);
	}
}

/*
 * Puts a Schrift's weapon into the player's Bleach inventory weapon slot. D gives a bow and E
 * gives a sword, each tagged with the owner's UUID and name and left sheathed. V instead removes a
 * previously assigned Schrift weapon, and any other letter is logged and rejected. For E, the
 * ranged weapon is remembered first, and the sword may switch a base sheathe look to a bow worn at
 * the waist.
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
	private static final String ASKIN_BOW_ID = "bleachcraft:bow_spirit_askin";
	private static final String BAMBIETTA_SWORD_ID = "bleachcraft:spiritsword_bambietta";
	private static final String NBT_OWNER_UUID = "bc_owner_uuid";
	private static final String NBT_OWNER_NAME = "bc_owner_name";

	private SchriftWeaponAssignment() {
	}

	/**
	 * Returns the registry id for D or E, and null for every other letter, including V.
	 */
	public static String weaponRegistryIdForLetter(String letter) {
		return switch (normalizeLetter(letter)) {
			case "D" -> ASKIN_BOW_ID;
			case "E" -> BAMBIETTA_SWORD_ID;
			default -> null;
		};
	}

	public static boolean assignWeaponForCurrentSchrift(ServerPlayer player) {
		if (player == null)
			return false;
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
		// Returns false when the player variables are missing, without touching the inventory.
		return v != null && assignWeaponForSchrift(player, v.CurrentSchrift);
	}

	public static boolean assignWeaponForSchrift(ServerPlayer player, String letter) {
		if (player == null)
			return false;
		String normalizedLetter = normalizeLetter(letter);
		// V always returns true, even when the slot held no Schrift weapon and nothing was
		// cleared.
		if ("V".equals(normalizedLetter)) {
			clearAssignedSchriftWeapon(player);
			return true;
		}
		ItemStack weapon = switch (normalizedLetter) {
			case "D" -> new ItemStack(BleachItems.BOW_SPIRIT_ASKIN.get());
			case "E" -> new ItemStack(BleachItems.SPIRITSWORD_BAMBIETTA.get());
			// Unknown letters map to an empty stack, so the check below logs a warning and returns
			// false.
			default -> ItemStack.EMPTY;
		};
		if (weapon.isEmpty()) {
			BleachcraftMod.LOGGER.warn("Schrift weapon not found for {}", normalizedLetter);
			return false;
		}
		// rememberRanged runs before the weapon slot is replaced, so it can record the state from
		// before the sword arrives.
		if ("E".equals(normalizedLetter))
			QuincySpecialWeaponSwapService.rememberRanged(player);
		// The owner tags go on the stack before it is stored, so the saved slot item carries them.
		bindOwner(player, weapon);
		BleachInventoryService.setWeaponSlot(player, weapon);
		// The id is read from the new stack, so only the Bambietta sword can change appearance.
		applyWeaponAppearance(player, weaponId(weapon));
		setSheathed(player);
		return true;
	}

	private static void clearAssignedSchriftWeapon(ServerPlayer player) {
		BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
		ItemStack current = data.getWeaponSlot();
		// Only the two Schrift weapons are removed; any other item in the slot is kept and nothing
		// is saved or sent.
		if (!isSchriftAssignedWeapon(current))
			return;
		data.setWeaponSlot(ItemStack.EMPTY);
		BleachInventoryStorage.save(player, data);
		// After saving, the slot change is sent to the player and to everyone tracking them, and
		// then the weapon is marked sheathed.
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
		setSheathed(player);
	}

	private static boolean isSchriftAssignedWeapon(ItemStack stack) {
		String id = weaponId(stack);
		return ASKIN_BOW_ID.equals(id) || BAMBIETTA_SWORD_ID.equals(id);
	}

	private static void bindOwner(ServerPlayer player, ItemStack weapon) {
		CustomZanpakutoData.putCustomString(weapon, NBT_OWNER_UUID, player.getUUID().toString());
		CustomZanpakutoData.putCustomString(weapon, NBT_OWNER_NAME, player.getName().getString());
	}

	private static void applyWeaponAppearance(ServerPlayer player, String registryId) {
		if (!BAMBIETTA_SWORD_ID.equals(registryId))
			return;
		AppearanceVariables appearance = AppearanceVariables.get(player);
		if (appearance == null)
			return;
		// Only a sheathe type that normalizes to base is replaced; a player's own chosen type is
		// kept.
		if (!"base".equals(SheatheAppearancePolicy.normalizeType(appearance.SheatheType)))
			return;
		appearance.SheatheType = "bow";
		appearance.SheatheLayout = "waist";
		appearance.syncAppearance(player);
	}

	private static void setSheathed(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
		if (v == null)
			return;
		v.WeaponSheathed = true;
		v.syncPlayerVariables(player);
	}

	/**
	 * Returns an empty string instead of null for a null or empty stack or a missing key, so the
	 * equals checks stay false.
	 */
	private static String weaponId(ItemStack stack) {
		if (stack == null || stack.isEmpty() || stack.getItem() == null)
			return "";
		var key = BuiltInRegistries.ITEM.getKey(stack.getItem());
		return key == null ? "" : key.toString();
	}

	/**
	 * Same quote-stripping and upper-casing as in SchriftAssignment, so both classes read stored
	 * letters the same way.
	 */
	private static String normalizeLetter(String raw) {
		if (raw == null)
			return "";
		String value = raw.trim();
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1).trim();
		return value.toUpperCase(Locale.ROOT);
	}
}

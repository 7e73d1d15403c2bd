/*
 * Decides which stack, if any, is the player's usable katana. resolve rejects players who are
 * dead, spectating or riding, who have certain transformation flags or the "sakanade" shikai
 * active, or who hold a sword or katana in the offhand. It then takes the main hand, or the drawn
 * weapon when the main hand is empty. activeWeapon also requires ownership, while isKatanaUser
 * does not, so unowned-by-you katanas still block vanilla attacks.
 */
package net.mcreator.bleachcraft.combat.katana;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class KatanaWeaponPolicy {
	private KatanaWeaponPolicy() {
	}

	public static ItemStack activeWeapon(Player player) {
		return resolve(player, true);
	}

	public static boolean isKatanaUser(Player player) {
		return !resolve(player, false).isEmpty();
	}

	private static ItemStack resolve(Player player, boolean requireOwner) {
		if (player == null || !player.isAlive() || player.isSpectator() || player.isPassenger())
			return ItemStack.EMPTY;
		var vars = BleachcraftModVariables.get(player);
		if (vars == null || vars.LosLobosActive || vars.PanteraActive || vars.TiburonActive
				|| "sakanade".equals(normalize(vars.CurrentShikai)))
			return ItemStack.EMPTY;

		// A sword or katana in the offhand, held or stored while unsheathed, rules out katana combat.
		ItemStack offhand = player.getOffhandItem();
		if (offhand.is(ItemTags.SWORDS) || isKatana(offhand))
			return ItemStack.EMPTY;
		// The stored offhand weapon slot is checked only on the server, and only while the weapon
		// is unsheathed.
		if (player instanceof ServerPlayer sp && !vars.WeaponSheathed) {
			ItemStack storedOffhand = BleachInventoryStorage.loadOrCreate(sp).getOffhandWeaponSlot();
			if (storedOffhand.is(ItemTags.SWORDS) || isKatana(storedOffhand))
				return ItemStack.EMPTY;
		}

		ItemStack main = player.getMainHandItem();
		// A non-empty main hand decides alone: a non-katana there returns EMPTY without consulting
		// the drawn weapon.
		if (!main.isEmpty())
			return isKatana(main) && (!requireOwner || isOwner(player, main)) ? main : ItemStack.EMPTY;
		if (!vars.WeaponSheathed && WeaponDrawStateManager.isDrawn(player.getUUID())) {
			ItemStack drawn = WeaponDrawStateManager.getDrawnWeapon(player.getUUID());
			return isKatana(drawn) && (!requireOwner || isOwner(player, drawn)) ? drawn : ItemStack.EMPTY;
		}
		return ItemStack.EMPTY;
	}

	public static boolean isKatana(ItemStack stack) {
		// Stacks whose derived element normalizes to "sakanade" never count as katanas.
		if (stack == null || stack.isEmpty()
				|| "sakanade".equals(normalize(CustomZanpakutoData.deriveElementFromWeaponRegistry(stack))))
			return false;
		Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (!"bleachcraft".equals(id.getNamespace()))
			return false;
		String path = id.getPath();
		if ("shikai_zangetsu".equals(path))
			return false;
		// A custom zanpakuto qualifies only if its type at its current tier is "katana".
		if ("zanpakuto_custom".equals(path))
			return "katana".equals(CustomZanpakutoData.getType(stack, CustomZanpakutoData.getTier(stack)));
		// Other items in the mod's namespace qualify by path. That means one named spirit sword,
		// or paths starting with zanpakuto_, shikai_ or bankai_, or containing asauchi at either
		// end, with shikai_zangetsu excluded above.
		return path.equals("spiritsword_bambietta") || path.startsWith("zanpakuto_") || path.startsWith("shikai_")
				|| path.startsWith("bankai_") || path.startsWith("asauchi") || path.endsWith("asauchi");
	}

	private static boolean isOwner(Player player, ItemStack stack) {
		String owner = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
				.copyTag().getStringOr("bc_owner_uuid", "");
		// A stack with no bc_owner_uuid tag counts as owned by anyone.
		return owner.isEmpty() || owner.equals(player.getUUID().toString());
	}

	private static String normalize(String value) {
		// Null becomes "". Otherwise the value is trimmed, stripped of double quotes and
		// lowercased with Locale.ROOT, so "\"Sakanade\" " matches "sakanade".
		return value == null ? "" : value.trim().replace("\"", "").toLowerCase(Locale.ROOT);
	}
}

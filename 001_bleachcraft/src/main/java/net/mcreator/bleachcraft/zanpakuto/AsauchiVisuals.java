/*
 * Recognises the Asauchi item by its registry id and holds its fixed sealed katana visual, built
 * from the part names and colors declared here.
 */
package net.mcreator.bleachcraft.zanpakuto;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class AsauchiVisuals {
	public static final Identifier ITEM_ID = Identifier.fromNamespaceAndPath("bleachcraft", "asauchi");
	public static final String GUARD = "loslobos_guard";
	public static final String HANDLE = "loslobos_handle";
	public static final String BLADE = "loslobos_blade";
	public static final int GUARD_COLOR = 0x5A5A5A;
	public static final int HANDLE_COLOR = 0x2F2F2F;
	public static final int BLADE_COLOR = 0xD6D8DD;
	/**
	 * Part names and colors are passed in guard, handle, blade order.
	 */
	public static final ZanpakutoVisualState VISUAL = new ZanpakutoVisualState(
			"sealed", "katana", false, GUARD, HANDLE, BLADE,
			GUARD_COLOR, HANDLE_COLOR, BLADE_COLOR, "", null, null, false
	);

	private AsauchiVisuals() {
	}

	public static boolean isAsauchi(Identifier itemId) {
		return ITEM_ID.equals(itemId);
	}

	/**
	 * Null and empty stacks return false before the item's registry key is compared with ITEM_ID.
	 */
	public static boolean isAsauchi(ItemStack stack) {
		return stack != null && !stack.isEmpty() && isAsauchi(BuiltInRegistries.ITEM.getKey(stack.getItem()));
	}
}

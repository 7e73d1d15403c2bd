/*
 * Recognises the shikai_zangetsu item and holds its fixed shikai greatsword visual with white part
 * colors. Its plain guard, handle and blade part ids are among those that
 * ZangetsuSwordModels.isFalseZangetsu accepts.
 */
package net.mcreator.bleachcraft.zanpakuto;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class ZangetsuShikaiVisuals {
	public static final Identifier ITEM_ID = Identifier.fromNamespaceAndPath(
			"bleachcraft",
			"shikai_zangetsu"
	);
	public static final ZanpakutoVisualState VISUAL = new ZanpakutoVisualState(
			"shikai",
			"greatsword",
			true,
			"zangetsu_guard",
			"zangetsu_handle",
			"zangetsu_blade",
			0xFFFFFF,
			0xFFFFFF,
			0xFFFFFF,
			"zangetsu",
			null,
			null,
			false
	);

	private ZangetsuShikaiVisuals() {
	}

	public static boolean isZangetsuShikai(Identifier itemId) {
		return ITEM_ID.equals(itemId);
	}

	/**
	 * Null and empty stacks are rejected before the registry key is compared.
	 */
	public static boolean isZangetsuShikai(ItemStack stack) {
		return stack != null && !stack.isEmpty()
				&& isZangetsuShikai(BuiltInRegistries.ITEM.getKey(stack.getItem()));
	}
}

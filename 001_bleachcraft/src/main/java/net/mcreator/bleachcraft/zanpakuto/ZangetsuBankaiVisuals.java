/*
 * Recognises the bankai_zangetsu item and holds its fixed non-greatsword bankai visual. Its
 * guard3, handle3 and blade3 part ids are the exact roots that ZangetsuSwordModels.isTensaZangetsu
 * compares.
 */
package net.mcreator.bleachcraft.zanpakuto;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class ZangetsuBankaiVisuals {
	public static final Identifier ITEM_ID = Identifier.fromNamespaceAndPath(
			"bleachcraft",
			"bankai_zangetsu"
	);
	public static final ZanpakutoVisualState VISUAL = new ZanpakutoVisualState(
			"bankai",
			"katana",
			false,
			"zangetsu_guard3",
			"zangetsu_handle3",
			"zangetsu_blade3",
			0x26262C,
			0x2A2A30,
			0x34343A,
			"",
			null,
			null,
			false
	);

	private ZangetsuBankaiVisuals() {
	}

	public static boolean isZangetsuBankai(Identifier itemId) {
		return ITEM_ID.equals(itemId);
	}

	/**
	 * Null and empty stacks are rejected before the registry key is compared.
	 */
	public static boolean isZangetsuBankai(ItemStack stack) {
		return stack != null && !stack.isEmpty()
				&& isZangetsuBankai(BuiltInRegistries.ITEM.getKey(stack.getItem()));
	}
}

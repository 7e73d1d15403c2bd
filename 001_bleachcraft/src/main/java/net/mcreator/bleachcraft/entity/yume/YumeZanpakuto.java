package net.mcreator.bleachcraft.entity.yume;

import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Yume's blade: a custom zanpakuto, sealed tier, with the Senbonzakura guard,
 * handle and blade presets, all three parts coloured white.
 */
public final class YumeZanpakuto {

	/** Element the blade data is normalised to. */
	public static final String ELEMENT = "senbonzakura";
	/** Sealed colour of all three parts: white. */
	public static final int COLOR = 0xFFFFFF;

	/**
	 * Only a factory; the private constructor keeps it from being instantiated.
	 */
	private YumeZanpakuto() {}

	public static ItemStack create() {
		ItemStack stack = new ItemStack(BleachItems.ZANPAKUTO_CUSTOM.get());
		// Normalising comes first, so the tier, presets and colours set below are not overwritten
		// by it.
		CustomZanpakutoData.migrateAndNormalize(stack, ELEMENT);
		CustomZanpakutoData.setTier(stack, "sealed");
		// Each part gets its own Senbonzakura preset.
		CustomZanpakutoData.setGuardPreset(stack, ELEMENT + "_guard");
		CustomZanpakutoData.setHandlePreset(stack, ELEMENT + "_handle");
		CustomZanpakutoData.setBladePreset(stack, ELEMENT + "_blade");
		// All three parts white in the sealed tier.
		CustomZanpakutoData.setGuardColor(stack, "sealed", COLOR);
		CustomZanpakutoData.setHandleColor(stack, "sealed", COLOR);
		CustomZanpakutoData.setBladeColor(stack, "sealed", COLOR);
		return stack;
	}
}

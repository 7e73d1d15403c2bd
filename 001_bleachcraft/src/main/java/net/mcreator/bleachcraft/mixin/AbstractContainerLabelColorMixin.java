package net.mcreator.bleachcraft.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Recolors the dark container labels drawn by extractLabels. Only screens
 * whose class lives in vanilla's inventory screen package are affected, so
 * custom screens keep their own colors.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class AbstractContainerLabelColorMixin {

	/**
	 * Package prefix compared against the concrete screen class name.
	 */
	@Unique
	private static final String bleachcraft$VANILLA_SCREENS = "net.minecraft.client.gui.screens.inventory.";

	// Vanilla's label color (0xFF404040); require=2 expects both label uses.
	@ModifyConstant(method = "extractLabels", constant = @Constant(intValue = -12566464),
			require = 2)
	private int bleachcraft$skinLabelColor(int vanilla) {
		// getClass() is the runtime screen class, so subclasses in other packages keep the vanilla
		// color; the prefix ends with a dot so nested packages below inventory still match.
		return getClass().getName().startsWith(bleachcraft$VANILLA_SCREENS) ? -4735287 : vanilla;
	}
}

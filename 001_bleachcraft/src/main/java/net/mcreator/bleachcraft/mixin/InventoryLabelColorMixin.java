package net.mcreator.bleachcraft.mixin;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Replaces the vanilla dark grey inventory label colour with a light grey.
 */
@Mixin(InventoryScreen.class)
public abstract class InventoryLabelColorMixin {

    /**
     * Only the exact constant 0xFF404040 inside extractLabels is replaced; other colours there are
     * left alone.
     */
    @ModifyConstant(method = "extractLabels", constant = @Constant(intValue = 0xFF404040))
    private int bleachcraft$skinLabelColor(int vanilla) {
        return 0xFFB7BEC9;
    }
}

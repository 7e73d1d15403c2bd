/*
 * Mixin into every container screen that adds two hooks. After the screen's contents are drawn, it
 * starts a new drawing layer and hands the screen to CreativeTabBanners. Before the tooltip is
 * drawn, it skips the tooltip when the hovered slot holds a stack that TabMarkerItem reads as a
 * tab marker.
 */
package net.mcreator.bleachcraft.blocks.mixin;

import net.mcreator.bleachcraft.block.furniture.TabMarkerItem;
import net.mcreator.bleachcraft.block.furniture.client.CreativeTabBanners;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the creative tab banners (see {@link CreativeTabBanners}) after a container
 * screen's contents, and suppresses the hover tooltip of tab markers.
 */
@Mixin(AbstractContainerScreen.class)
abstract class ContainerScreenMixin {
	/**
	 * Shadows the slot under the mouse, which is null when the mouse is over no slot.
	 */
	@Shadow @Nullable protected Slot hoveredSlot;

	@Inject(method = "extractContents", at = @At("TAIL"))
	private void bleachcraft$tabBanners(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo info) {
		// Starting a new stratum puts the banners above everything the screen has already drawn.
		graphics.nextStratum();
		CreativeTabBanners.draw((Screen) (Object) this, graphics);
	}

	@Inject(method = "extractTooltip", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$noMarkerTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo info) {
		// A non-null result from TabMarkerItem.read marks the stack as a tab marker, and
		// cancelling at HEAD skips the whole tooltip.
		if (this.hoveredSlot != null && TabMarkerItem.read(this.hoveredSlot.getItem()) != null)
			info.cancel();
	}
}

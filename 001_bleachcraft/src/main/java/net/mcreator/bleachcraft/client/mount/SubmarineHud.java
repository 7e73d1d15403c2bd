/*
 * Sets up the submarine's client HUD. register adds a GUI-layer listener and hands the same bus to
 * the LCD overlay and glass display clients. Two layers are registered. One sits below all others
 * and draws the LCD overlay while the local player rides a submarine with night vision on. The
 * other sits above the crosshair and draws the exit-hold label and bar from SubmarineInputClient's
 * progress.
 */
package net.mcreator.bleachcraft.client.mount;

import net.mcreator.bleachcraft.client.mount.display.SubmarineGlassDisplayClient;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public final class SubmarineHud {
	private SubmarineHud() {}

	public static void register(IEventBus eventBus) {
		eventBus.addListener(SubmarineHud::registerLayers);
		SubmarineLcdOverlay.register(eventBus);
		SubmarineGlassDisplayClient.register(eventBus);
	}

	private static void registerLayers(RegisterGuiLayersEvent event) {
		event.registerBelowAll(Identifier.fromNamespaceAndPath("bleachcraft", "submarine_lcd"),
				SubmarineHud::render);
		// The exit-hold bar is drawn just above the crosshair layer.
		event.registerAbove(VanillaGuiLayers.CROSSHAIR,
				Identifier.fromNamespaceAndPath("bleachcraft", "submarine_exit"),
				SubmarineHud::renderExit);
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null
				|| !(mc.player.getVehicle() instanceof SubmarineEntity submarine)) return;
		// The overlay's animation time is the wall clock in milliseconds, not the game tick.
		if (submarine.nightVisionEnabled()) SubmarineLcdOverlay.draw(graphics, Util.getMillis());
	}

	private static void renderExit(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null || mc.gui.screen() != null
				|| !(mc.player.getVehicle() instanceof SubmarineEntity)) return;
		int w = graphics.guiWidth();
		int h = graphics.guiHeight();
		if (w <= 0 || h <= 0) return;
		float progress = SubmarineInputClient.exitProgress();
		// Nothing is drawn before an exit hold starts, while a screen is open, or when the GUI
		// size is zero.
		if (progress <= 0.0F) return;

		// Progress bar centred horizontally, a little below the screen centre.
		int barW = 112;
		int centerX = w / 2;
		int left = centerX - barW / 2;
		// The bar is 4 pixels tall, with its label centred 12 pixels above it.
		int top = h / 2 + 32;
		graphics.centeredText(mc.font,
				Component.translatable("hud.bleachcraft.submarine.exit_hold",
						mc.options.keyShift.getTranslatedKeyMessage()),
				centerX, top - 12, 0xFFE0EFEC);
		graphics.fill(left, top, left + barW, top + 4, 0xC0172930);
		// The fill is clamped progress times 112, rounded: 0.5 fills 56 pixels over the dark
		// track.
		graphics.fill(left, top, left + Math.round(barW * Math.clamp(progress, 0.0F, 1.0F)),
				top + 4, 0xFF71DBBE);
	}
}

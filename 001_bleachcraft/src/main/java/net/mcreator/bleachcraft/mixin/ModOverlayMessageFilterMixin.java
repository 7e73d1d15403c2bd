/*
 * Hooks Hud.setOverlayMessage at its start and cancels the call when the message matches, so the
 * action-bar text is never replaced. Unmatched messages, including null, go through vanilla
 * unchanged.
 */
package net.mcreator.bleachcraft.mixin;

import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Drops overlay messages (the action-bar line) whose translation key contains
// "bleachcraft", as well as plain-text overlay messages.
@Mixin(Hud.class)
public abstract class ModOverlayMessageFilterMixin {
	@Inject(method = "setOverlayMessage(Lnet/minecraft/network/chat/Component;Z)V", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$dropModOverlayText(Component message, boolean stacked, CallbackInfo ci) {
		if (bleachcraft$isModText(message))
			ci.cancel();
	}

	@Unique
	private static boolean bleachcraft$isModText(Component message) {
		// A null message is not treated as mod text, so it reaches vanilla unchanged.
		if (message == null)
			return false;
		// Only the top-level contents are checked and siblings are ignored. A translatable message
		// with any other key returns false here and is kept.
		if (message.getContents() instanceof TranslatableContents translatable)
			return translatable.getKey().contains("bleachcraft");
		// Any literal-text message is dropped, whatever sent it.
		return message.getContents() instanceof PlainTextContents;
	}
}

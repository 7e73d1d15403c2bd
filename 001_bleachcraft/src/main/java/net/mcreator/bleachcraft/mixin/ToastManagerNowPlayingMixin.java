package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.menu.BleachNowPlaying;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MusicToastDisplayState;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ToastManager.class)
public abstract class ToastManagerNowPlayingMixin {

	// ── Replace Vanilla's now-playing toast ─────────────────────────────────

	@Inject(method = "showNowPlayingToast", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$showNowPlaying(CallbackInfo ci) {
		// Show our own now-playing display instead of Vanilla's toast.
		BleachNowPlaying.show();
		ci.cancel();
	}

	@Inject(method = "hideNowPlayingToast", at = @At("HEAD"))
	private void bleachcraft$hideNowPlaying(CallbackInfo ci) {
		// Forward to BleachNowPlaying so our display hides together with the Vanilla toast.
		BleachNowPlaying.hide();
	}

	// ── Music toast visibility option ────────────────────────────────────────

	@Inject(method = "setMusicToastDisplayState", at = @At("TAIL"))
	private void bleachcraft$musicToastOption(MusicToastDisplayState state, CallbackInfo ci) {
		// Hide the current toast whenever the setting changes.
		ToastManager vanillaToast = (ToastManager) (Object) this;
		// Hides both the vanilla toast and, through the hook above, our own display before
		// deciding whether to show it again.
		vanillaToast.hideNowPlayingToast();

		Minecraft mc = Minecraft.getInstance();
		// Only shown again when the new state wants toasts and the final music volume is above
		// zero.
		if (state.renderToast() && mc.options.getFinalSoundSourceVolume(SoundSource.MUSIC) > 0) {
			// Show our display again when toasts are enabled and music is audible.
			BleachNowPlaying.show();
		}
		// Otherwise it stays hidden by the hideNowPlayingToast() call above.
	}

	// ── Rendering ────────────────────────────────────────────────────────────


	@Inject(method = "extractRenderState", at = @At("TAIL"))
	private void bleachcraft$drawNowPlaying(GuiGraphicsExtractor graphics, CallbackInfo ci) {
		// Runs after the vanilla toasts are extracted, so the overlay is layered on top of them.
		Minecraft mc = Minecraft.getInstance();
		// Skip the overlay when the HUD is hidden (F1 toggle) or the pause
		// menu is open.
		if (mc.gui.hud.isHidden() || mc.gui.screen() instanceof PauseScreen) return;
		// Draw the overlay in a new stratum.
		graphics.nextStratum();
		// Extracted into its own stratum so it is not blended into the toast layer.
		BleachNowPlaying.extract(graphics);
	}
}

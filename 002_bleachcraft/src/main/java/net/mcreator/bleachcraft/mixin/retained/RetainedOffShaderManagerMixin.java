/*
 * Mixin on ShaderManager.apply that brackets each shader reload with RetainedFaceOffAdapter calls.
 * beginReload runs before any new shader is applied, and finishReload runs after, given the
 * manager and the current resource manager.
 */
package net.mcreator.bleachcraft.mixin.retained;

import net.mcreator.bleachcraft.client.render.player.RetainedFaceOffAdapter;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives the retained Off backend's reload with the game's shaders: its programs are dropped as
 * the shader manager starts applying a reload and compiled again from the new sources once it has.
 */
@Mixin(ShaderManager.class)
public abstract class RetainedOffShaderManagerMixin {
	/**
	 * HEAD runs before the body of apply, so the adapter's programs are dropped before the new
	 * shaders take over.
	 */
	@Inject(method = "apply", at = @At("HEAD"))
	private void bleachcraft$beginOffReload(CallbackInfo callback) {
		RetainedFaceOffAdapter.beginReload();
	}

	/**
	 * TAIL runs just before apply returns normally. If apply throws, finishReload is not called
	 * for that reload.
	 */
	@Inject(method = "apply", at = @At("TAIL"))
	private void bleachcraft$finishOffReload(CallbackInfo callback) {
		// The cast through Object lets the mixin class pass itself as the ShaderManager it is
		// merged into.
		RetainedFaceOffAdapter.finishReload((ShaderManager) (Object) this,
				Minecraft.getInstance().getResourceManager());
	}
}

/*
 * Applies the same Silbern palette rewrite used for compute programs to vertex shader sources.
 * After getVertexSource returns, a present source is replaced by transform's output for the pack's
 * id map, this program's name and the stage "vertex". This mixin wraps only the vertex getter.
 */
package net.mcreator.bleachcraft.shadercompat.mixin;

import java.util.Optional;

import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.mcreator.bleachcraft.shadercompat.silbern.SilbernPaletteShaders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.irisshaders.iris.shaderpack.programs.ProgramSource", remap = false)
public abstract class SilbernProgramSourceMixin {
	@Shadow
	public abstract String getName();

	@Shadow
	public abstract ProgramSet getParent();

	@Inject(method = "getVertexSource", at = @At("RETURN"), cancellable = true, require = 0)
	private void silbern$vertex(
			CallbackInfoReturnable<Optional<String>> callback) {
		ProgramSet set = getParent();
		// A null parent or pack leaves the original Optional as it was returned.
		if (set == null || set.getPack() == null)
			return;
		callback.setReturnValue(callback.getReturnValue().map(source -> SilbernPaletteShaders.transform(
				set.getPack().getIdMap(), getName(), "vertex", source)));
	}
}

/*
 * Rewrites compute shader sources as Iris reads them. Once getSource has produced its result, the
 * source text goes through SilbernPaletteShaders.transform together with the pack's id map, the
 * program name and the stage label "compute", and the output replaces the returned value.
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

@Mixin(targets = "net.irisshaders.iris.shaderpack.programs.ComputeSource", remap = false)
public abstract class SilbernComputeSourceMixin {
	@Shadow
	public abstract String getName();

	@Shadow
	public abstract ProgramSet getParent();

	/**
	 * With require = 0, a missing target does not fail mixin application; the hook just never
	 * runs.
	 */
	@Inject(method = "getSource", at = @At("RETURN"), cancellable = true, require = 0)
	private void silbern$compute(
			CallbackInfoReturnable<Optional<String>> callback) {
		ProgramSet programSet = getParent();
		// Without a parent set or pack there is no id map to pass, so the original source is kept.
		if (programSet == null || programSet.getPack() == null)
			return;
		// An empty Optional stays empty, so transform only ever receives actual source text.
		callback.setReturnValue(callback.getReturnValue().map(source -> SilbernPaletteShaders.transform(
				programSet.getPack().getIdMap(), getName(), "compute", source)));
	}
}

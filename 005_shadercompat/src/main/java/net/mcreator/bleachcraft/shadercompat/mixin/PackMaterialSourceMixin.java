package net.mcreator.bleachcraft.shadercompat.mixin;

import java.util.Optional;

import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.mcreator.bleachcraft.shadercompat.PackMaterialLighting;
import net.mcreator.bleachcraft.shadercompat.silbern.SilbernPaletteShaders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rewrites each fragment source that a shader pack program returns.
 * SilbernPaletteShaders.transform runs first with the pack's id map, the program name and stage
 * "fragment". PackMaterialLighting.transform then receives its output. An empty Optional stays
 * empty because neither map step runs.
 */
@Mixin(value = ProgramSource.class, remap = false)
public abstract class PackMaterialSourceMixin {
	@Shadow
	public abstract String getName();

	@Shadow
	public abstract ProgramSet getParent();

	@Inject(method = "getFragmentSource", at = @At("RETURN"), cancellable = true)
	private void bleachcraft$materialLightingSource(CallbackInfoReturnable<Optional<String>> result) {
		ProgramSet parent = getParent();
		// The id map is null when the program has no parent set or the set has no pack; it is
		// passed on as a plain Object.
		Object idMap = parent != null && parent.getPack() != null ? parent.getPack().getIdMap() : null;
		result.setReturnValue(result.getReturnValue()
				.map(source -> SilbernPaletteShaders.transform(idMap, getName(), "fragment", source))
				.map(source -> PackMaterialLighting.transform(getName(), source)));
	}
}

/*
 * Hooks the end of the Iris IdMap constructor so the Silbern palette code is configured from each
 * newly built map. It receives the map instance, the shader pack root path and the block-property
 * table. RETURN places the call after the constructor body, so the table holds whatever the
 * constructor stored in it.
 */
package net.mcreator.bleachcraft.shadercompat.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

import java.nio.file.Path;
import java.util.List;

import net.irisshaders.iris.helpers.StringPair;
import net.irisshaders.iris.shaderpack.materialmap.BlockEntry;
import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;
import net.mcreator.bleachcraft.shadercompat.silbern.SilbernPaletteShaders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.irisshaders.iris.shaderpack.IdMap", remap = false)
public abstract class SilbernIdMapMixin {
    @Shadow public abstract Int2ObjectLinkedOpenHashMap<List<BlockEntry>> getBlockProperties();

    /**
     * options and environment are accepted only to match the constructor signature; require = 0
     * keeps a missing constructor target from failing mixin application.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void silbern$mapMaterials(
            Path shaderPackRoot, ShaderPackOptions options, Iterable<StringPair> environment,
            CallbackInfo callback) {
        SilbernPaletteShaders.configure(this, shaderPackRoot, getBlockProperties());
    }
}

// Stand-in for the host (net.neoforged.neoforge.client.model.standalone): the members the mods call; not the real library.
package net.neoforged.neoforge.client.model.standalone;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.resources.Identifier;

/** A standalone model read from one model file, and the type it bakes into. */
public record SimpleUnbakedStandaloneModel<T>(Identifier modelId, Class<T> bakedType) {
    public static SimpleUnbakedStandaloneModel<BlockStateModel> blockStateModel(Identifier modelId) {
        return new SimpleUnbakedStandaloneModel<>(modelId, BlockStateModel.class);
    }
}

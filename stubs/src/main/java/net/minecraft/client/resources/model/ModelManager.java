// Stand-in for the host (net.minecraft.client.resources.model): the members the mods call; not the real library.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

/**
 * The baked models. No model files are baked by the stand-in, so a block state without a model has the
 * empty one (no parts), and standalone models are those put in by the loader.
 */
public class ModelManager {
    private static final BlockStateModel EMPTY = new BlockStateModel() {
        @Override
        public void collectParts(net.minecraft.client.renderer.block.BlockAndTintGetter level, net.minecraft.core.BlockPos pos,
                BlockState state, net.minecraft.util.RandomSource random, java.util.List<BlockStateModelPart> parts) { }

        @Override
        public Material.Baked particleMaterial() { return null; }

        @Override
        public int materialFlags() { return 0; }
    };

    private final Map<BlockState, BlockStateModel> blockStateModels = new HashMap<>();
    private final Map<StandaloneModelKey<?>, Object> standaloneModels = new HashMap<>();
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();

    public Map<BlockState, BlockStateModel> blockStateModels() { return blockStateModels; }

    public BlockStateModelSet getBlockStateModelSet() { return blockStateModelSet; }

    @SuppressWarnings("unchecked")
    public <T> T getStandaloneModel(StandaloneModelKey<T> key) { return (T) standaloneModels.get(key); }

    public <T> void putStandaloneModel(StandaloneModelKey<T> key, T model) { standaloneModels.put(key, model); }

    /** The block state models, looked up by state. */
    public class BlockStateModelSet {
        public BlockStateModel get(BlockState state) { return blockStateModels.getOrDefault(state, EMPTY); }

        public Material.Baked getParticleMaterial(BlockState state) { return get(state).particleMaterial(); }
    }
}

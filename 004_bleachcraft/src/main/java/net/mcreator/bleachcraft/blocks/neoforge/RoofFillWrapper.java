/*
 * Wraps baked block models that FurnitureClient selects through FillModels during baking.
 * collectParts works in three steps. First it gathers the delegate's parts and, for roof tiles,
 * the roof part models chosen by RoofParts. Next, when SkyModels claims the state, it runs that
 * list through SkyModels. Finally it appends one FillPart holding the quads from FillModels. The
 * roof part models are registered as standalone models by registerParts and looked up through
 * PARTS, which must be filled before collectModel can find any of them.
 */
package net.mcreator.bleachcraft.blocks.neoforge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.block.furniture.RoofTileBlock;
import net.mcreator.bleachcraft.block.furniture.client.FillModels;
import net.mcreator.bleachcraft.block.furniture.client.RoofParts;
import net.mcreator.bleachcraft.block.furniture.client.SkyModels;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.DynamicBlockStateModel;
import net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

import org.jspecify.annotations.Nullable;

/**
 * Wraps a block model, adding roof part models, sky-model parts and fill
 * quads; particle material and material flags come from the delegate.
 */
final class RoofFillWrapper implements DynamicBlockStateModel {
    /** Standalone model keys of the roof parts, by model id. */
    private static final Map<Identifier, StandaloneModelKey<BlockStateModel>> PARTS = new ConcurrentHashMap<>();

    /**
     * Clears PARTS on each standalone registration, then registers one key per id from
     * RoofParts.load. Each key is named by its id's string form.
     */
    static void registerParts(ModelEvent.RegisterStandalone event) {
        PARTS.clear();
        for (Identifier id : RoofParts.load()) {
            StandaloneModelKey<BlockStateModel> key = new StandaloneModelKey<>(id::toString);
            event.register(key, SimpleUnbakedStandaloneModel.blockStateModel(id));
            PARTS.put(id, key);
        }
    }

    private final BlockStateModel delegate;

    RoofFillWrapper(BlockStateModel delegate) {
        this.delegate = delegate;
    }

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state,
                             RandomSource random, List<BlockStateModelPart> parts) {
        // Sky-model parts are first gathered into a separate list so SkyModels can process them as
        // a whole before they join the caller's list.
        if (SkyModels.wraps(state)) {
            // sky-model blocks pass their collected parts through SkyModels
            List<BlockStateModelPart> own = new ArrayList<>();
            collectModel(level, pos, state, random, own);
            parts.addAll(SkyModels.parts(own, pos, state));
        } else
            collectModel(level, pos, state, random, parts);
        // Fill quads are added on both paths. When there are none, no FillPart is added.
        List<BakedQuad> quads = FillModels.quads(level, pos, state);
        if (quads.isEmpty())
            return;
        // The part's flags are the OR of every quad's material flags; for example, quads with
        // flags 1 and 4 give 5.
        int flags = 0;
        for (BakedQuad q : quads)
            flags |= q.materialInfo().flags();
        parts.add(new FillPart(quads, this.delegate.particleMaterial(), flags));
    }

    /**
     * The delegate's parts plus, for roof tiles, the roof part models chosen
     * for this position.
     */
    private void collectModel(BlockAndTintGetter level, BlockPos pos, BlockState state,
                              RandomSource random, List<BlockStateModelPart> parts) {
        this.delegate.collectParts(level, pos, state, random, parts);
        if (RoofTileBlock.isRoof(state))
            for (Identifier id : RoofParts.parts(level, pos, state)) {
                // An id with no registered key, or whose model lookup returns null, is skipped.
                StandaloneModelKey<BlockStateModel> key = PARTS.get(id);
                BlockStateModel model = key == null ? null
                        : Minecraft.getInstance().getModelManager().getStandaloneModel(key);
                if (model != null)
                    model.collectParts(level, pos, state, random, parts);
            }
    }

    @Override
    public @Nullable Object createGeometryKey(BlockAndTintGetter level, BlockPos pos,
                                              BlockState state, RandomSource random) {
        return null;
    }

    @Override
    public Material.Baked particleMaterial() {
        return this.delegate.particleMaterial();
    }

    @Override
    public int materialFlags() {
        return this.delegate.materialFlags();
    }

    private record FillPart(List<BakedQuad> quads, Material.Baked particle, int flags)
            implements BlockStateModelPart {
        @Override
        public List<BakedQuad> getQuads(@Nullable Direction side) {
            // All fill quads are returned for the null side, which carries quads with no cull
            // face; every specific side gets an empty list.
            return side == null ? this.quads : List.of();
        }

        @Override
        public boolean useAmbientOcclusion() {
            return true;
        }

        @Override
        public Material.Baked particleMaterial() {
            return this.particle;
        }

        @Override
        public int materialFlags() {
            return this.flags;
        }
    }
}

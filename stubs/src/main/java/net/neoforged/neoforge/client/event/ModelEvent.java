// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

/** The model events of the mod bus. */
public abstract class ModelEvent extends RecordingRegistrationEvent {
    /** Lets mods ask for models to be loaded on their own, under a key. */
    public static class RegisterStandalone extends ModelEvent {
        private final Map<StandaloneModelKey<?>, SimpleUnbakedStandaloneModel<?>> models = new LinkedHashMap<>();

        public <T> void register(StandaloneModelKey<T> key, SimpleUnbakedStandaloneModel<T> model) {
            models.put(key, model);
            record("standalone model", key.getName() + " = " + model.modelId(), null);
        }

        public Map<StandaloneModelKey<?>, SimpleUnbakedStandaloneModel<?>> models() { return Map.copyOf(models); }
    }

    /** Lets mods change the baked models before they are used. */
    public static class ModifyBakingResult extends ModelEvent {
        private final BakingResult bakingResult;

        public ModifyBakingResult(ModelManager models) { this.bakingResult = new BakingResult(models.blockStateModels()); }

        public BakingResult getBakingResult() { return bakingResult; }
    }

    /** The baked block state models, changeable in place. */
    public record BakingResult(Map<BlockState, BlockStateModel> blockStateModels) {
    }
}

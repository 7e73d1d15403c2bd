// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The entity renderer events of the mod bus. */
public abstract class EntityRenderersEvent extends RecordingRegistrationEvent {
    /** Lets mods give their entity and block entity types renderers. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers = new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            // The provider is kept only in this event's map. NeoForge instead passes it to the
            // game's entity renderer registry, so the type gets drawn.
            entityRenderers.put(type, provider);
            record("entity renderer", BuiltInRegistries.ENTITY_TYPE.getKey(type), provider);
        }

        public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                BlockEntityRendererProvider<T, S> provider) {
            // Likewise kept only here. NeoForge hands it to the game's block entity renderers.
            blockEntityRenderers.put(type, provider);
            record("block entity renderer", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type), provider);
        }

        public Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() { return Map.copyOf(entityRenderers); }

        public Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers() { return Map.copyOf(blockEntityRenderers); }
    }

    /** Lets mods add layers to the renderers once they are made. */
    public static class AddLayers extends EntityRenderersEvent {
        private final EntityRenderDispatcher dispatcher;

        public AddLayers(EntityRenderDispatcher dispatcher) { this.dispatcher = dispatcher; }

        public Set<PlayerModelType> getSkins() { return dispatcher.playerRenderers().keySet(); }

        public AvatarRenderer<AbstractClientPlayer> getPlayerRenderer(PlayerModelType skin) { return dispatcher.playerRenderers().get(skin); }

        public EntityRendererProvider.Context getContext() { return dispatcher.context(); }
    }
}

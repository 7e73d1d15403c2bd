// Stand-in for the host (net.minecraft.client.renderer.entity): the members the mods call; not the real library.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;

/** The renderer of each entity type (and of each player model), and the way to use them. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers = new EnumMap<>(PlayerModelType.class);
    /**
     * Unlike the game's dispatcher, which finds a state's renderer from the state itself, this
     * stub looks the renderer up in this map, which holds only states made by extractEntity here.
     */
    private final Map<EntityRenderState, EntityRenderer<?, ?>> extractedBy = new java.util.WeakHashMap<>();
    private final EntityRendererProvider.Context context;

    public EntityRenderDispatcher(ItemModelResolver itemModelResolver) {
        this.context = new EntityRendererProvider.Context(this, itemModelResolver);
        for (PlayerModelType type : PlayerModelType.values()) playerRenderers.put(type, new AvatarRenderer<>(context, type == PlayerModelType.SLIM));
    }

    public EntityRendererProvider.Context context() { return context; }

    /** Sets the renderer of an entity type (made by the loader from the provider a mod registered). */
    public void setRenderer(EntityType<?> type, EntityRenderer<?, ?> renderer) { renderers.put(type, renderer); }

    public Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers() { return playerRenderers; }

    public AvatarRenderer<AbstractClientPlayer> getPlayerRenderer(AbstractClientPlayer player) {
        return playerRenderers.get(player.getSkin() == null ? PlayerModelType.WIDE : player.getSkin().model());
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) getPlayerRenderer(player);
        EntityRenderer<?, ?> renderer = renderers.get(entity.getType());
        if (renderer == null) throw new IllegalStateException("No renderer for " + entity.getType());
        return (EntityRenderer<? super T, ?>) renderer;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends Entity> EntityRenderState extractEntity(T entity, float partialTick) {
        EntityRenderer renderer = getRenderer(entity);
        EntityRenderState state = renderer.createRenderState(entity, partialTick);
        extractedBy.put(state, renderer);
        return state;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
            PoseStack poseStack, SubmitNodeCollector collector) {
        EntityRenderer renderer = extractedBy.get(state);
        // A state not extracted through this dispatcher draws nothing. The game's submit also adds
        // the entity's fire and shadow, which this stub leaves out.
        if (renderer == null) return;
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }
}

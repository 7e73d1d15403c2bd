// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Whether an entity's name tag shows, and its drawing. */
public abstract class RenderNameTagEvent extends Event {
    /** Decides whether the name tag shows: TRUE forces it, FALSE hides it, DEFAULT leaves it to the game. */
    public static class CanRender extends RenderNameTagEvent {
        private final Entity entity;
        private final Component content;
        private TriState canRender = TriState.DEFAULT;

        public CanRender(Entity entity, Component content) {
            this.entity = entity;
            this.content = content;
        }

        public Entity getEntity() { return entity; }
        public Component getContent() { return content; }
        public TriState canRender() { return canRender; }
        public void setCanRender(TriState canRender) { this.canRender = canRender; }
    }

    /** The name tag is about to be submitted; cancelling skips it. */
    public static class DoRender extends RenderNameTagEvent implements ICancellableEvent {
        private final EntityRenderState entityRenderState;
        private final Component content;
        private final PoseStack poseStack;
        private final SubmitNodeCollector submitNodeCollector;
        private final CameraRenderState cameraRenderState;

        public DoRender(EntityRenderState entityRenderState, Component content, PoseStack poseStack, SubmitNodeCollector collector,
                CameraRenderState cameraRenderState) {
            this.entityRenderState = entityRenderState;
            this.content = content;
            this.poseStack = poseStack;
            this.submitNodeCollector = collector;
            this.cameraRenderState = cameraRenderState;
        }

        public EntityRenderState getEntityRenderState() { return entityRenderState; }
        public Component getContent() { return content; }
        public PoseStack getPoseStack() { return poseStack; }
        public SubmitNodeCollector getSubmitNodeCollector() { return submitNodeCollector; }
        public CameraRenderState getCameraRenderState() { return cameraRenderState; }
    }
}

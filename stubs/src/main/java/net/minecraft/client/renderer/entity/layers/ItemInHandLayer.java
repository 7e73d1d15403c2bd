// Stand-in for the host (net.minecraft.client.renderer.entity.layers): the members the mods call; not the real library.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;

/** Draws the items an entity holds in its hands. */
public class ItemInHandLayer<S extends ArmedEntityRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
    public ItemInHandLayer(RenderLayerParent<S, M> renderer) { super(renderer); }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, S state, float yRot, float xRot) {
        // Unlike the game, which moves the pose to each arm and skips an empty hand, this stub
        // submits both hand states straight from the entity's pose.
        state.rightHandItemState.submit(poseStack, collector, lightCoords, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, 0);
        state.leftHandItemState.submit(poseStack, collector, lightCoords, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, 0);
    }
}

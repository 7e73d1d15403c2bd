// Stand-in for the host (net.minecraft.client.renderer): the members the mods call; not the real library.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.MovingBlockRenderState;

/** Takes what renderers want drawn this frame; order(n) gives the bucket drawn n-th. */
public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
    OrderedSubmitNodeCollector order(int order);

    void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int lightCoords);

    /** Writes geometry into a vertex consumer when the frame is drawn. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}

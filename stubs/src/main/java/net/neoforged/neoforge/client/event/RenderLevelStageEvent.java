// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Fired at stages of drawing the level, so mods can draw at that point. */
public abstract class RenderLevelStageEvent extends net.neoforged.bus.api.Event {
    private final LevelRenderState levelRenderState;
    private final PoseStack poseStack;
    private final Matrix4fc modelViewMatrix;
    private final SubmitNodeCollector submitNodeCollector;

    protected RenderLevelStageEvent(LevelRenderState levelRenderState, PoseStack poseStack, Matrix4fc modelViewMatrix,
            SubmitNodeCollector submitNodeCollector) {
        this.levelRenderState = levelRenderState;
        this.poseStack = poseStack;
        this.modelViewMatrix = modelViewMatrix;
        this.submitNodeCollector = submitNodeCollector;
    }

    public LevelRenderState getLevelRenderState() { return levelRenderState; }
    public PoseStack getPoseStack() { return poseStack; }
    public Matrix4fc getModelViewMatrix() { return modelViewMatrix; }
    public SubmitNodeCollector getSubmitNodeCollector() { return submitNodeCollector; }

    public static class AfterOpaqueBlocks extends RenderLevelStageEvent {
        public AfterOpaqueBlocks(LevelRenderState state, PoseStack poseStack, Matrix4f modelView, SubmitNodeCollector collector) {
            super(state, poseStack, modelView, collector);
        }
    }

    public static class AfterOpaqueFeatures extends RenderLevelStageEvent {
        public AfterOpaqueFeatures(LevelRenderState state, PoseStack poseStack, Matrix4f modelView, SubmitNodeCollector collector) {
            super(state, poseStack, modelView, collector);
        }
    }

    public static class BeforeTranslucentFeature extends RenderLevelStageEvent {
        public BeforeTranslucentFeature(LevelRenderState state, PoseStack poseStack, Matrix4f modelView, SubmitNodeCollector collector) {
            super(state, poseStack, modelView, collector);
        }
    }

    public static class AfterLevel extends RenderLevelStageEvent {
        public AfterLevel(LevelRenderState state, PoseStack poseStack, Matrix4f modelView, SubmitNodeCollector collector) {
            super(state, poseStack, modelView, collector);
        }
    }
}

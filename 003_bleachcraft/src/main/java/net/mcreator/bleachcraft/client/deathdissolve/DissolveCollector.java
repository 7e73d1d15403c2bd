/*
 * Filters one render pass's submissions so that only custom geometry with a texture known to
 * RenderTypeTextures goes on to the dissolve drawing path. Apart from order(int), the outer
 * collector has no logic of its own: each of its overriding calls lands on a root Ordered built
 * over the wrapped collector. Each nested order wraps the wrapped collector's own order(n) view in
 * a fresh Ordered. Every Ordered holds the same look and camera references, fixed at construction.
 * So whether a submission is kept depends only on the texture lookup for its render type.
 */
package net.mcreator.bleachcraft.client.deathdissolve;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

/**
 * The death-dissolve effect's submit interposer. It wraps a
 * {@link SubmitNodeCollector}: custom geometry whose {@link RenderType} has a
 * texture known to {@link RenderTypeTextures} is drawn through
 * {@link DeathDissolveClient#submit} with the given look and camera; custom
 * geometry without such a texture, flames, leashes, models, blocks, outlines,
 * items and special nodes are dropped. Shadows, name tags, text, particles and
 * gizmos are forwarded unchanged.
 * <p>
 * {@link #order(int)} returns an inner {@link OrderedSubmitNodeCollector} that
 * shares the same {@code look} and {@code camera}, so batches submitted through
 * a nested order are handled the same way.
 */
public final class DissolveCollector implements SubmitNodeCollector {

    /**
     * Used only to build root and to request nested ordered views in order(int); submissions are
     * never sent to it directly from here.
     */
    private final SubmitNodeCollector real;

    /** The ordered collector this collector's own submissions go through. */
    private final Ordered root;

    public DissolveCollector(SubmitNodeCollector real, DeathDissolveClient.Look look, Vec3 camera) {
        this.real = real;
        // Because root wraps real itself and nested wrappers wrap real.order(n), calls on this
        // collector and calls on a nested order share one look and camera but reach different
        // targets.
        this.root = new Ordered(real, look, camera);
    }

    /** A nested ordered collector sharing this collector's {@code look} and {@code camera}. */
    @Override
    public OrderedSubmitNodeCollector order(int order) {
        // A new wrapper is made on every call rather than cached. Calling order(3) twice therefore
        // gives two wrappers over whatever real.order(3) returns; each holds only three final
        // references, so this costs just an allocation.
        return new Ordered(real.order(order), root.look, root.camera);
    }

    // ---- SubmitNodeCollector (thin forwarders to the inner root) ----
    @Override public void submitShadow(PoseStack pose, float size, List<net.minecraft.client.renderer.entity.state.EntityRenderState.ShadowPiece> pieces) { root.submitShadow(pose, size, pieces); }
    @Override public void submitNameTag(PoseStack pose, Vec3 nameTagAttachment, int offset, Component name, boolean seeThrough, int packedLight, net.minecraft.client.renderer.state.level.CameraRenderState camera) { root.submitNameTag(pose, nameTagAttachment, offset, name, seeThrough, packedLight, camera); }
    @Override public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode displayMode, int packedLight, int color, int backgroundColor, int outlineColor) { root.submitText(pose, x, y, text, dropShadow, displayMode, packedLight, color, backgroundColor, outlineColor); }
    /**
     * Empty bodies discard flames, leashes, models, moving blocks, block models, breaking
     * overlays, outlines and items. Nothing is forwarded, so none of these reaches real during
     * this pass.
     */
    public void submitFlame(PoseStack pose, EntityRenderState state, Quaternionf quat) {}
    public void submitLeash(PoseStack pose, EntityRenderState.LeashState state) {}
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int packedLight, int packedOverlay, int color, TextureAtlasSprite crumblingOverlay, int flags, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay2) {}
    @Override public void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int packedLight) {}
    public void submitBlockModel(PoseStack pose, RenderType renderType, List<BlockStateModelPart> parts, int[] tints, int packedLight, int packedOverlay, int flags) {}
    public void submitBreakingBlockModel(PoseStack pose, List<BlockStateModelPart> quads, int progress) {}
    public void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType lineType, int color, float lineWidth, boolean isGlowing) {}
    public void submitItem(PoseStack pose, ItemDisplayContext displayContext, int packedLight, int packedOverlay, int flags, int[] tintLayers, List<BakedQuad> quads, ItemStackRenderState.FoilType foilType) {}

    /**
     * Delegating to root keeps the texture test in one place, Ordered.submitCustomGeometry, which
     * nested orders use as well.
     */
    @Override public void submitCustomGeometry(PoseStack pose, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer customGeometryRenderer) { root.submitCustomGeometry(pose, renderType, customGeometryRenderer); }

    /**
     * Particles and gizmos pass straight through root to real without any filtering.
     */
    @Override public void submitQuadParticleGroup(QuadParticleRenderState particleGroup) { root.submitQuadParticleGroup(particleGroup); }
    @Override public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group primitives, net.minecraft.client.renderer.state.level.CameraRenderState camera, boolean occluded) { root.submitGizmoPrimitives(primitives, camera, occluded); }
    /**
     * Special nodes are dropped for every phase key; the key is not inspected.
     */
    @Override public <T extends net.minecraft.client.renderer.feature.submit.SubmitNode, S extends T> void submitSpecial(net.neoforged.neoforge.client.submit.RenderPhaseKey<T> phase, S node) {}

    /** The ordered collector handed out by {@link #order(int)}. It shares the
     * root collector's {@code look} and {@code camera} and routes custom
     * geometry through the dissolve effect. */
    private static final class Ordered implements OrderedSubmitNodeCollector {
        /**
         * Target for forwarded calls and for dissolve submissions. For the root this is the outer
         * wrapped collector; for a nested wrapper it is that collector's order(n) view.
         */
        final OrderedSubmitNodeCollector real;
        /**
         * Shared with every other Ordered created by the same DissolveCollector, and passed
         * unchanged into each DeathDissolveClient.submit call.
         */
        final DeathDissolveClient.Look look;
        final Vec3 camera;

        Ordered(OrderedSubmitNodeCollector real, DeathDissolveClient.Look look, Vec3 camera) {
            this.real = real;
            this.look = look;
            this.camera = camera;
        }

        /**
         * Shadows, name tags and text are forwarded untouched, so they keep drawing in the usual
         * way while custom geometry is rerouted.
         */
        @Override public void submitShadow(PoseStack pose, float size, List<net.minecraft.client.renderer.entity.state.EntityRenderState.ShadowPiece> pieces) { real.submitShadow(pose, size, pieces); }
        @Override public void submitNameTag(PoseStack pose, Vec3 nameTagAttachment, int offset, Component name, boolean seeThrough, int packedLight, net.minecraft.client.renderer.state.level.CameraRenderState camera) { real.submitNameTag(pose, nameTagAttachment, offset, name, seeThrough, packedLight, camera); }
        @Override public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode displayMode, int packedLight, int color, int backgroundColor, int outlineColor) { real.submitText(pose, x, y, text, dropShadow, displayMode, packedLight, color, backgroundColor, outlineColor); }
        /**
         * The same set of submission kinds is discarded here as in the outer collector, so nested
         * orders filter exactly like the root.
         */
        public void submitFlame(PoseStack pose, EntityRenderState state, Quaternionf quat) {}
        public void submitLeash(PoseStack pose, EntityRenderState.LeashState state) {}
        public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int packedLight, int packedOverlay, int color, TextureAtlasSprite crumblingOverlay, int flags, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay2) {}
        public void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int packedLight) {}
        public void submitBlockModel(PoseStack pose, RenderType renderType, List<BlockStateModelPart> parts, int[] tints, int packedLight, int packedOverlay, int flags) {}
        public void submitBreakingBlockModel(PoseStack pose, List<BlockStateModelPart> quads, int progress) {}
        public void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType lineType, int color, float lineWidth, boolean isGlowing) {}
        public void submitItem(PoseStack pose, ItemDisplayContext displayContext, int packedLight, int packedOverlay, int flags, int[] tintLayers, List<BakedQuad> quads, ItemStackRenderState.FoilType foilType) {}

        /**
         * The only method that does real work: it decides per render type whether the geometry is
         * rerouted or discarded.
         */
        @Override
        public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer customGeometryRenderer) {
            // When the render type has no texture known to RenderTypeTextures, this yields null
            // and the geometry is discarded rather than forwarded to real, so it does not appear
            // in this pass at all.
            Identifier texture = RenderTypeTextures.of(renderType);
            if (texture == null) {
                return;
            }
            // The caller's customGeometryRenderer is handed on, not invoked here, together with
            // the resolved texture. The poseStack is passed as received, so whatever transform it
            // holds at submit time goes with it.
            DeathDissolveClient.submit(real, poseStack, texture, customGeometryRenderer, look, camera);
        }

        /**
         * Particle groups and gizmos are forwarded unchanged, as at the outer level.
         */
        @Override public void submitQuadParticleGroup(QuadParticleRenderState particleGroup) { real.submitQuadParticleGroup(particleGroup); }
        @Override public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group primitives, net.minecraft.client.renderer.state.level.CameraRenderState camera, boolean occluded) { real.submitGizmoPrimitives(primitives, camera, occluded); }
        /**
         * Special nodes are dropped here too, so nested orders match the outer collector's
         * behaviour.
         */
        @Override public <T extends net.minecraft.client.renderer.feature.submit.SubmitNode, S extends T> void submitSpecial(net.neoforged.neoforge.client.submit.RenderPhaseKey<T> phase, S node) {}
    }
}

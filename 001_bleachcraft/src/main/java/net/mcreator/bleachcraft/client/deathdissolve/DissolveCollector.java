/*
 * Intercepts rendering submissions and sends custom geometry through the dissolve effect. The
 * constructor wraps the given collector in a root Ordered that holds the Look and camera position.
 * Calls for a specific order bucket get their own Ordered around the real collector's bucket,
 * sharing that Look and camera. Each Ordered checks a custom geometry's render type against
 * RenderTypeTextures. A known texture sends the geometry to DeathDissolveClient.submit, and an
 * unknown one is forwarded unchanged.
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
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.submit.RenderPhaseKey;

import org.joml.Quaternionf;

/**
 * Wraps a submit collector so that custom geometry whose texture is known is drawn through the dissolve effect.
 * Shadows, name tags, text, particle groups and gizmos are forwarded unchanged; other submissions are dropped.
 */
public final class DissolveCollector implements SubmitNodeCollector {
    /**
     * The wrapped collector; order() asks it for each bucket, so bucketed submissions reach its
     * buckets rather than going through root.
     */
    private final SubmitNodeCollector real;
    /**
     * Wraps real itself and owns the Look and camera that every bucket wrapper made by order()
     * copies; unbucketed submissions are handled here.
     */
    private final Ordered root;

    /**
     * Look and camera are fixed for the collector's lifetime; every wrapper built later reads them
     * from root.
     */
    public DissolveCollector(SubmitNodeCollector real, DeathDissolveClient.Look look, Vec3 camera) {
        this.real = real;
        this.root = new Ordered(real, look, camera);
    }

    /**
     * A fresh wrapper is built on every call and nothing is cached, so two calls with the same
     * order give two wrappers around whatever real.order returns.
     */
    @Override
    public OrderedSubmitNodeCollector order(int order) {
        // wrap each order bucket too, so its custom geometry is intercepted the same way
        return new Ordered(this.real.order(order), this.root.look, this.root.camera);
    }

    /**
     * Pass-through calls delegate to root, which forwards them to real with the same arguments.
     */
    @Override public void submitShadow(PoseStack stack, float radius, java.util.List<EntityRenderState.ShadowPiece> pieces) { this.root.submitShadow(stack, radius, pieces); }
    @Override public void submitNameTag(PoseStack stack, Vec3 at, int y, Component name, boolean seeThrough, int light, CameraRenderState camera) { this.root.submitNameTag(stack, at, y, name, seeThrough, light, camera); }
    @Override public void submitText(PoseStack stack, float x, float y, FormattedCharSequence text, boolean shadow, Font.DisplayMode mode, int light, int colour, int background, int outline) { this.root.submitText(stack, x, y, text, shadow, mode, light, colour, background, outline); }
    /**
     * The empty bodies here and below discard their submissions: flames, leashes, models, moving
     * and static blocks, breaking overlays, shape outlines, items and special nodes never reach
     * real, so none of them is drawn through this collector.
     */
    public void submitFlame(PoseStack stack, EntityRenderState state, Quaternionf rotation) {}
    public void submitLeash(PoseStack stack, EntityRenderState.LeashState leash) {}
    public <S> void submitModel(Model<? super S> model, S state, PoseStack stack, RenderType type, int light, int overlay, int colour, TextureAtlasSprite sprite, int outline, ModelFeatureRenderer.CrumblingOverlay crumbling) {}
    @Override public void submitMovingBlock(PoseStack stack, MovingBlockRenderState state, int light) {}
    public void submitBlockModel(PoseStack stack, RenderType type, List<BlockStateModelPart> parts, int[] tints, int light, int overlay, int outline) {}
    public void submitBreakingBlockModel(PoseStack stack, List<BlockStateModelPart> parts, int progress) {}
    public void submitShapeOutline(PoseStack stack, VoxelShape shape, RenderType type, int colour, float width, boolean translucent) {}
    public void submitItem(PoseStack stack, ItemDisplayContext context, int light, int overlay, int outline, int[] tints, java.util.List<BakedQuad> quads, ItemStackRenderState.FoilType foil) {}
    /**
     * Custom geometry goes through root's texture check, landing in real's default bucket.
     */
    @Override public void submitCustomGeometry(PoseStack stack, RenderType type, SubmitNodeCollector.CustomGeometryRenderer geometry) { this.root.submitCustomGeometry(stack, type, geometry); }
    @Override public void submitQuadParticleGroup(QuadParticleRenderState state) { this.root.submitQuadParticleGroup(state); }
    @Override public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group group, CameraRenderState camera, boolean onTop) { this.root.submitGizmoPrimitives(group, camera, onTop); }
    @Override public <T extends SubmitNode, S extends T> void submitSpecial(RenderPhaseKey<T> phase, S node) {}

    /**
     * Per-bucket wrapper, also used as the root; its three fields are set once and never
     * reassigned.
     */
    private static final class Ordered implements OrderedSubmitNodeCollector {
        final OrderedSubmitNodeCollector real;
        /**
         * Passed unchanged to DeathDissolveClient.submit for every geometry whose texture is
         * known.
         */
        final DeathDissolveClient.Look look;
        /**
         * Camera world position, passed alongside the Look to DeathDissolveClient.submit.
         */
        final Vec3 camera;

        Ordered(OrderedSubmitNodeCollector real, DeathDissolveClient.Look look, Vec3 camera) {
            this.real = real;
            this.look = look;
            this.camera = camera;
        }

        @Override public void submitShadow(PoseStack stack, float radius, java.util.List<EntityRenderState.ShadowPiece> pieces) { this.real.submitShadow(stack, radius, pieces); }
        @Override public void submitNameTag(PoseStack stack, Vec3 at, int y, Component name, boolean seeThrough, int light, CameraRenderState camera) { this.real.submitNameTag(stack, at, y, name, seeThrough, light, camera); }
        @Override public void submitText(PoseStack stack, float x, float y, FormattedCharSequence text, boolean shadow, Font.DisplayMode mode, int light, int colour, int background, int outline) { this.real.submitText(stack, x, y, text, shadow, mode, light, colour, background, outline); }
        /**
         * Same dropping rule as the outer class, applied inside each order bucket.
         */
        public void submitFlame(PoseStack stack, EntityRenderState state, Quaternionf rotation) {}
        public void submitLeash(PoseStack stack, EntityRenderState.LeashState leash) {}
        public <S> void submitModel(Model<? super S> model, S state, PoseStack stack, RenderType type, int light, int overlay, int colour, TextureAtlasSprite sprite, int outline, ModelFeatureRenderer.CrumblingOverlay crumbling) {}
        public void submitMovingBlock(PoseStack stack, MovingBlockRenderState state, int light) {}
        public void submitBlockModel(PoseStack stack, RenderType type, List<BlockStateModelPart> parts, int[] tints, int light, int overlay, int outline) {}
        public void submitBreakingBlockModel(PoseStack stack, List<BlockStateModelPart> parts, int progress) {}
        public void submitShapeOutline(PoseStack stack, VoxelShape shape, RenderType type, int colour, float width, boolean translucent) {}
        public void submitItem(PoseStack stack, ItemDisplayContext context, int light, int overlay, int outline, int[] tints, java.util.List<BakedQuad> quads, ItemStackRenderState.FoilType foil) {}

        @Override
        public void submitCustomGeometry(PoseStack stack, RenderType type, SubmitNodeCollector.CustomGeometryRenderer geometry) {
            // Null when the render type is null or was never recorded through
            // RenderTypeTextures.record.
            Identifier texture = RenderTypeTextures.of(type);
            // Without a texture the effect has nothing to sample, so the geometry is submitted as
            // it came and draws normally.
            if (texture == null) {
                this.real.submitCustomGeometry(stack, type, geometry);
                return;
            }
            // Handing over this wrapper's real collector keeps the result in the same order
            // bucket; this method does not also forward the original submission.
            DeathDissolveClient.submit(this.real, stack, texture, geometry, this.look, this.camera);
        }

        @Override public void submitQuadParticleGroup(QuadParticleRenderState state) { this.real.submitQuadParticleGroup(state); }
        @Override public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group group, CameraRenderState camera, boolean onTop) { this.real.submitGizmoPrimitives(group, camera, onTop); }
        /**
         * Special nodes are discarded here as well.
         */
        @Override public <T extends SubmitNode, S extends T> void submitSpecial(RenderPhaseKey<T> phase, S node) {}
    }
}

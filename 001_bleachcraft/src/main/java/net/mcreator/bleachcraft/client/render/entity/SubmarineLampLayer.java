/*
 * Draws an emissive overlay only on the submarine's named light bones. getRenderType returns no
 * type when the submarine is invisible or its lights are off, which skips the pass. Otherwise
 * submitRenderTask submits custom geometry that re-applies each glow bone's full transform chain
 * and renders its cubes with full-bright light.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.TextureLayerGeoLayer;
import com.geckolib.util.RenderUtil;

import java.util.ArrayList;
import java.util.Set;

import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

final class SubmarineLampLayer
        extends TextureLayerGeoLayer<SubmarineEntity, Void, SubmarineRenderState> {
    /**
     * Bones missing from the model, or not built from cuboids, are skipped.
     */
    static final Set<String> GLOW_BONES = Set.of(
            "light", "keyboard", "headlights_white", "headlights_red", "lights_indoors");
    static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft",
            "textures/entity/submarine_light_emissive.png");

    SubmarineLampLayer(SubmarineRenderer renderer) {
        // Builds the same render type that getRenderType returns when drawing is allowed.
        super(renderer, TEXTURE, texture -> RenderTypes.entityTranslucentEmissive(texture, false));
    }

    @Override
    protected RenderType getRenderType(SubmarineRenderState state) {
        return state.isInvisible || !state.lightsEnabled
                ? null : RenderTypes.entityTranslucentEmissive(TEXTURE, false);
    }

    public void submitRenderTask(
            RenderPassInfo<SubmarineRenderState> pass,
            SubmitNodeCollector collector) {
        // A null type, or a pass that will not render, ends the task before anything is submitted.
        RenderType type = getRenderType(pass.renderState());
        if (!pass.willRender() || type == null) return;
        // Submitted at order 1; the callback runs with its own pose, which replaces the top of the
        // pass's pose stack while it runs.
        collector.order(1).submitCustomGeometry(pass.poseStack(), type, (pose, vertices) -> {
            var stack = pass.poseStack();
            stack.pushPose();
            try {
                stack.last().set(pose);
                pass.renderPosed(() -> {
                    for (String name : GLOW_BONES) {
                        pass.model().getBone(name).ifPresent(bone -> {
                            if (!(bone instanceof CuboidGeoBone cuboid)) return;
                            ArrayList<GeoBone> ancestors = new ArrayList<>();
                            // Collects the bone and its ancestors child first; the reversed walk
                            // then applies the root transform first and the bone's own last,
                            // matching the bone's place in the hierarchy.
                            for (var parent = bone; parent != null; parent = parent.parent()) ancestors.add(parent);
                            // Each push is paired with a pop in a finally block, so the shared
                            // pass stack stays balanced even when rendering a cube throws.
                            stack.pushPose();
                            try {
                                for (var parent : ancestors.reversed()) RenderUtil.prepMatrixForBone(stack, parent);
                                // Overlay and colour come from the pass, so tinting matches the
                                // main model; only the light value is fixed.
                                for (GeoCube cube : cuboid.cubes) {
                                    stack.pushPose();
                                    try {
                                        // full-bright packed light
                                        cube.render(stack, vertices, 15728880,
                                                pass.packedOverlay(), pass.renderColor());
                                    } finally {
                                        stack.popPose();
                                    }
                                }
                            } finally {
                                stack.popPose();
                            }
                        });
                    }
                });
            } finally {
                stack.popPose();
            }
        });
    }
}

/*
 * Draws the links of a wire block entity as solid crossed ribbons. Before each frame,
 * extractRenderState copies the link strands from WireStrands.of into a State. WireStrands caches
 * them on the entity and rebuilds them when the links change or every 10 game ticks. submit then
 * emits every strand's segments through one custom-geometry callback. ribbons derives two
 * perpendicular width axes per segment, and ribbon writes each quad twice with opposite winding.
 * Culling uses WireStrands.bounds.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.mcreator.bleachcraft.block.furniture.WireBlockEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Renders a wire block entity's links as solid, two-sided crossed ribbons along their curves.
 */
public final class WireRenderer implements BlockEntityRenderer<WireBlockEntity, WireRenderer.State> {

    public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/entity/wire.png");

    /** Ribbon half-width. */
    private static final float HALF = 0.03125f;

    public static final class State extends BlockEntityRenderState {
        /**
         * Starts empty so submit draws nothing until extraction fills it. The points are packed
         * x,y,z floats relative to the host block.
         */
        List<WireStrands.Strand> strands = List.of();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(WireBlockEntity be, State state, float partialTick, Vec3 cameraPos,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, breakProgress);
        // The list comes from the entity's cache, so repeated frames in the same 10-tick bucket
        // reuse the same strands.
        state.strands = WireStrands.of(be);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.strands.isEmpty()) return;
        var strands = state.strands;
        // The texture is bound, but every vertex samples its centre, so the strand colour is set
        // per vertex.
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(TEXTURE), (p, out) -> {
            for (var s : strands) ribbons(p, out, s);
        });
    }

    /** One strand as two crossed ribbons per segment. */
    private static void ribbons(PoseStack.Pose p, VertexConsumer out, WireStrands.Strand s) {
        float[] a = s.pts();
        // segments() is the light array's length, one less than the point count, so reading point
        // i+1 stays in bounds.
        for (int i = 0; i < s.segments(); i++) {
            float dx = a[(i + 1) * 3] - a[i * 3];
            float dy = a[(i + 1) * 3 + 1] - a[i * 3 + 1];
            float dz = a[(i + 1) * 3 + 2] - a[i * 3 + 2];
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A zero-length segment has no direction, so it is skipped rather than dividing by
            // zero.
            if (len < 1e-5f) continue;
            dx /= len; dy /= len; dz /= len;
            // The two ribbon axes, perpendicular to the segment: one horizontal, one crossing it.
            float ax = dz, ay = 0f, az = -dx; // across = +Y x dir, normalized in the XZ plane
            float an = (float) Math.sqrt(ax * ax + az * az);
            // A vertical segment gives a zero across axis, so +X is used. For example, dir (0,1,0)
            // gives an = 0, so across becomes (1,0,0).
            if (an < 1e-4f) { ax = 1f; az = 0f; } else { ax /= an; az /= an; }
            // For dir (1,0,0), across is (0,0,-1) and up is (0,1,0). The two axes together form a
            // cross when seen along the wire.
            float ux = dy * az - dz * ay, uy = dz * ax - dx * az, uz = dx * ay - dy * ax; // up = dir x across
            float un = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
            ux /= un; uy /= un; uz /= un;
            // Each ribbon's normal is the other axis, which is perpendicular to that ribbon's
            // plane.
            ribbon(p, out, a, i, ax, ay, az, ux, uy, uz, s.argb(), s.light()[i]);
            ribbon(p, out, a, i, ux, uy, uz, ax, ay, az, s.argb(), s.light()[i]);
        }
    }

    private static void ribbon(PoseStack.Pose p, VertexConsumer out, float[] a, int i,
            float wx, float wy, float wz, float nx, float ny, float nz, int argb, int light) {
        float hw = HALF;
        float x0 = a[i * 3], y0 = a[i * 3 + 1], z0 = a[i * 3 + 2];
        // This reads points i and i+1, so i must be below segments().
        float x1 = a[i * 3 + 3], y1 = a[i * 3 + 4], z1 = a[i * 3 + 5];
        float[][] v = {
            {x0 - wx * hw, y0 - wy * hw, z0 - wz * hw},
            {x0 + wx * hw, y0 + wy * hw, z0 + wz * hw},
            {x1 + wx * hw, y1 + wy * hw, z1 + wz * hw},
            {x1 - wx * hw, y1 - wy * hw, z1 - wz * hw}
        };
        // Two-sided: the quad once, then again with reversed winding and flipped normal.
        for (int k = 0; k < 4; k++) vertex(p, out, v[k], argb, light, nx, ny, nz);
        for (int k = 3; k >= 0; k--) vertex(p, out, v[k], argb, light, -nx, -ny, -nz);
    }

    private static void vertex(PoseStack.Pose p, VertexConsumer out, float[] v, int argb, int light,
            float nx, float ny, float nz) {
        // Fixed UV at the texture's centre; the colour comes from the vertex.
        out.addVertex(p, v[0], v[1], v[2]).setColor(argb).setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
    }

    public boolean shouldRenderOffScreen() {
        return true; // links reach beyond the host block
    }

    public int getViewDistance() {
        return 128;
    }

    @Override
    public AABB getRenderBoundingBox(WireBlockEntity be) {
        // The box covers the host and every far end, each grown by two blocks, so a link stays
        // drawn while only its far end is in view.
        return WireStrands.bounds(be);
    }
}

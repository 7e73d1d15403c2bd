/*
 * Renders the phone's `screen_surface` cubes as their north-facing quads only, at full brightness.
 * Each quad's UVs are stretched from the small cell it used on the phone texture to the full 0–1
 * range, so a separate screen texture fills the whole face. DenreishinkiLayer calls render in its
 * screen pass after applying the bone's own transform.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;

/// Draws only the front face of the thin translucent `screen_surface` cubes on
/// the actual phone_player bone hierarchy.
final class DenreishinkiScreenGeometry {
    private DenreishinkiScreenGeometry() {
    }

    static void render(GeoBone bone, PoseStack stack, VertexConsumer vertices) {
        // Only cuboid bones carry cubes; any other bone type draws nothing.
        if (!(bone instanceof CuboidGeoBone cuboidBone)) return;
        for (GeoCube cube : cuboidBone.cubes) {
            stack.pushPose();
            // Each cube is rotated about its own pivot, matching where the cube sits when the bone
            // is drawn normally.
            cube.translateToPivotPoint(stack);
            cube.rotate(stack);
            cube.translateAwayFromPivotPoint(stack);
            for (GeoQuad quad : cube.quads()) {
                // Only the front face is drawn; faces absent from the cube appear as null and are
                // skipped.
                if (quad == null || quad.direction() != Direction.NORTH) continue;
                quad = remap(quad);
                // 0xF000F0 packs the maximum block and sky light, so the screen stays bright
                // regardless of surroundings. The normal goes through the normal matrix.
                quad.render(stack.last().pose(), stack.last().normal().transform(quad.normalVec()),
                        vertices, 0xF000F0, OverlayTexture.NO_OVERLAY, -1);
            }
            stack.popPose();
        }
    }

    /// `screen_surface` occupies one cell of the phone texture. Remap that
    /// cell's UVs to span the whole screen texture.
    static GeoQuad remap(GeoQuad quad) {
        float minU = Float.POSITIVE_INFINITY;
        float maxU = Float.NEGATIVE_INFINITY;
        float minV = Float.POSITIVE_INFINITY;
        float maxV = Float.NEGATIVE_INFINITY;
        for (GeoVertex vertex : quad.vertices()) {
            minU = Math.min(minU, vertex.texU());
            maxU = Math.max(maxU, vertex.texU());
            minV = Math.min(minV, vertex.texV());
            maxV = Math.max(maxV, vertex.texV());
        }
        GeoVertex[] mapped = new GeoVertex[quad.vertices().length];
        for (int i = 0; i < mapped.length; i++) {
            GeoVertex source = quad.vertices()[i];
            mapped[i] = new GeoVertex(source.posX(), source.posY(), source.posZ(),
                    maxU > minU ? (source.texU() - minU) / (maxU - minU) : 0f,
                    maxV > minV ? (source.texV() - minV) / (maxV - minV) : 0f);
        }
        return new GeoQuad(mapped, quad.normalX(), quad.normalY(), quad.normalZ(),
                quad.direction());
    }
}

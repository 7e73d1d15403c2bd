/*
 * Turns a loaded face mesh's FaceMeshParts lists into custom-geometry submissions with fixed
 * orders: face 22, shaded eyes 24, markings 26 and emissive irises 28. Every submission goes
 * through submit. When LostSoulLook.faded is true for the given progress, submit hands the
 * geometry to LostSoulLook with the alternate material instead. draw writes each polygon as four
 * vertices, mirrored on X, with V flipped. FaceDraw stores a copied pose so a polygon list can be
 * replayed later at full brightness.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/// Replays face mesh polygons as custom geometry.
final class FaceMeshRenderer {
    private FaceMeshRenderer() {
    }

    static boolean isIris(String group) {
        return FaceMeshParts.isIris(group);
    }

    static int color(String group, int hair, int eyes) {
        // Uses an empty mesh name, so no style-specific tint rule can apply.
        return FaceMeshTint.eyeColor("", group, hair, eyes, 0xFFFFFFFF);
    }

    /**
     * The lit pass draws shadedEyes with the caller's light. The emissive pass draws irises at
     * maximum packed light with the custom emissive material, and its faded alternative is vanilla
     * translucent-emissive. Both passes shift vertices up by eyeOffset and tint per group from the
     * hair, eye and reiatsu colours.
     */
    static void submitEyes(FaceMeshResources.LoadedMesh mesh, PoseStack stack, SubmitNodeCollector tasks,
                           int hair, int eyes, int reiatsu, float eyeOffset, int light, int overlay,
                           float soulProgress) {
        // Lit pass for the non-emissive eye parts.
        submit(tasks, 24, stack, mesh.texture(), RenderTypes.entityCutoutCull(mesh.texture()),
                LostSoulLook.colour(mesh.texture()), soulProgress,
                (pose, consumer) -> draw(mesh.parts().shadedEyes(), pose, consumer,
                        group -> FaceMeshTint.eyeColor(mesh.name(), group, hair, eyes, reiatsu), eyeOffset,
                        light, overlay));

        // Full-bright pass for irises and other emissive eye parts.
        submit(tasks, 28, stack, mesh.texture(), FaceMeshMaterials.emissive(mesh.texture()),
                RenderTypes.entityTranslucentEmissive(mesh.texture()), soulProgress,
                (pose, consumer) -> draw(mesh.parts().irises(), pose, consumer,
                        group -> FaceMeshTint.eyeColor(mesh.name(), group, hair, eyes, reiatsu), eyeOffset,
                        0xF000F0, overlay));
    }

    static void submitFace(FaceMeshResources.LoadedMesh mesh, PoseStack stack, SubmitNodeCollector tasks, int light,
                           int overlay, float soulProgress) {
        // The face is drawn untinted and unshifted.
        submit(tasks, 22, stack, mesh.texture(), RenderTypes.entityTranslucent(mesh.texture()),
                LostSoulLook.colour(mesh.texture()), soulProgress,
                (pose, consumer) -> draw(mesh.parts().face(), pose, consumer, group -> 0xFFFFFFFF, 0f, light, overlay));
    }

    /// Markings are drawn in the normal translucent pass with a single tint.
    static void submitMarkings(FaceMeshResources.LoadedMesh mesh, PoseStack stack, SubmitNodeCollector tasks,
                               int skin, int reiatsu, float offset, int light, int overlay, float soulProgress) {
        // The tint is computed once, and every marking polygon in the mesh shares it.
        int tint = FaceMeshTint.markingColor(mesh.name(), skin, reiatsu);
        submit(tasks, 26, stack, mesh.texture(), RenderTypes.entityTranslucent(mesh.texture()),
                LostSoulLook.colour(mesh.texture()), soulProgress,
                (pose, consumer) -> draw(mesh.parts().markings(), pose, consumer, group -> tint, offset, light, overlay));
    }

    private static void submit(SubmitNodeCollector tasks, int order, PoseStack stack, Identifier texture,
                               RenderType material, RenderType soulMaterial, float soulProgress,
                               SubmitNodeCollector.CustomGeometryRenderer geometry) {
        // Only one path is submitted for a given order, either the faded soul look or the normal
        // material.
        if (LostSoulLook.faded(soulProgress)) {
            LostSoulLook.submit(tasks, order, stack, texture, soulMaterial,
                    soulProgress, geometry);
        } else {
            tasks.order(order).submitCustomGeometry(stack, material, geometry);
        }
    }

    /// Captured pose and mesh selection that can be replayed later.
    record FaceDraw(Identifier texture, PoseStack.Pose pose, List<FaceObjMesh.Face> faces, float offset) {
        static FaceDraw of(Identifier texture, PoseStack stack, List<FaceObjMesh.Face> faces, float offset) {
            // Copying the last pose keeps the stored matrix fixed when the stack is later pushed,
            // popped or changed.
            return new FaceDraw(texture, stack.last().copy(), faces, offset);
        }

        void replay(VertexConsumer consumer) {
            // Replay draws white at maximum packed light with no overlay.
            draw(faces, pose, consumer, group -> 0xFFFFFFFF, offset, 0xF000F0, OverlayTexture.NO_OVERLAY);
        }
    }

    /**
     * Always writes four vertices per polygon, from the last vertex back. A quad uses vertices 3,
     * 2, 1, 0. A triangle uses 2, 1, 0, 0, repeating the first vertex so it fits the quad format.
     * The reversed order offsets the flip on X, as mirrorX does.
     */
    private static void draw(List<FaceObjMesh.Face> faces, PoseStack.Pose pose, VertexConsumer consumer,
                             ToIntFunction<String> color, float offset, int light, int overlay) {
        for (FaceObjMesh.Face face : faces) {
            int tint = color.applyAsInt(face.group());
            List<FaceObjMesh.Vertex> vertices = face.vertices();
            for (int i = 0; i < 4; i++) {
                // Emit each face as a quad in reverse vertex order, mirrored on X.
                FaceObjMesh.Vertex vertex = vertices.get(Math.max(0, vertices.size() - 1 - i));
                // V is flipped because OBJ texture coordinates start at the bottom. The offset
                // shifts only Y, and the normal's X is negated along with the position.
                consumer.addVertex(pose, -vertex.x(), vertex.y() + offset, vertex.z()).setColor(tint)
                        .setUv(vertex.u(), 1f - vertex.v()).setOverlay(overlay).setLight(light)
                        .setNormal(pose, -vertex.nx(), vertex.ny(), vertex.nz());
            }
        }
    }
}

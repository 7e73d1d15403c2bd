/*
 * Draws translucent, tinted afterimages of the Pantera body for PIERCE casts. register adds the
 * SubmitCustomGeometryEvent listener once. submit walks the live casts from
 * PanteraMovesClient.forEachCast, times each one with the partial tick, looks up the baked pierce
 * clip and submits one custom geometry per ghost from PanteraMotion.build. emit writes each
 * sampled mesh vertex scaled, rotated about Y, placed relative to the camera, tinted and fully
 * lit. While the clip is not baked yet, a frame only triggers the pending bakes and draws nothing.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraMotion;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingBakedClips;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingDraw;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

final class PanteraGhosts {
    /**
     * Clip length in seconds, passed as part of the baked-clip lookup.
     */
    private static final double CLIP_SECONDS = 2.5;
    private static final float SCALE = 0.9375F;
    private static final float OPACITY = 0.35F;
    private static final int TINT = 0x9FDCFF;
    /**
     * Guards against adding the listener twice, which would draw every ghost twice.
     */
    private static boolean registered;

    private PanteraGhosts() {
    }

    static void register() {
        if (registered)
            return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(PanteraGhosts::submit);
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        if (camera == null)
            return;
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Fractional game time keeps the ghosts moving smoothly between ticks.
        double now = mc.level.getGameTime() + partial;
        Vec3 cam = camera.pos;
        PanteraMovesClient.forEachCast((move, tick, origin, yaw, ctx) -> {
            if (move != PanteraMotion.Move.PIERCE)
                return;
            // Example: a cast at tick 1000 with now = 1025.4 gives t = 25.4, which falls inside
            // the visible window.
            double t = now - tick;
            // Ghosts only show between ticks 20 and 36 of the cast.
            if (t < 20.0 || t >= 36.0)
                return;
            DeathdealingBakedClips.Baked baked = DeathdealingBakedClips.get(DeathdealingBakedClips.PANTERA_BODY,
                    "pantera_pierce", CLIP_SECONDS);
            if (baked == null) {
                if (DeathdealingBakedClips.hasPending())
                    DeathdealingBakedClips.bakePending(collector, camera);
                return;
            }
            for (PanteraReishi.Ghost g : PanteraMotion.build(move, t, ctx).ghosts) {
                // Ghost ticks are converted to seconds at 20 per second. Tick 30 samples the clip
                // at 1.5 s, inside its 2.5 s length.
                DeathdealingDraw.Mesh mesh = baked.sample(g.tick() / 20.0, false);
                if (mesh == null || g.alpha() <= 0.0)
                    continue;
                // Each submission starts from a new PoseStack, so the vertex positions are made
                // relative to the camera here.
                Vec3 at = PanteraMotion.toWorld(g.at(), origin, yaw).subtract(cam);
                // Combines the cast yaw and the ghost's own yaw (converted to degrees), mirrored
                // from 180. Cast yaw 90 with ghost yaw 0 gives 90 degrees, which is π/2.
                float facing = (float) Math.toRadians(180.0F - (yaw + (float) Math.toDegrees(g.yaw())));
                // A ghost at full alpha 1.0 gives 0.35 × 255 = 89.25, rounded to 89; the clamp
                // keeps the result in 0..255.
                int alpha = Math.clamp(Math.round(OPACITY * (float) g.alpha() * 255.0F), 0, 255);
                collector.submitCustomGeometry(new PoseStack(),
                        RenderTypes.entityTranslucent(DeathdealingBakedClips.PANTERA_BODY.texture()),
                        (pose, buffer) -> emit(pose, buffer, mesh, at, facing, alpha));
            }
        });
    }

    private static void emit(PoseStack.Pose pose, VertexConsumer buffer, DeathdealingDraw.Mesh mesh,
            Vec3 at, float facing, int alpha) {
        float cos = (float) Math.cos(facing);
        float sin = (float) Math.sin(facing);
        float[] p = mesh.positions();
        float[] u = mesh.uvs();
        float[] n = mesh.normals();
        // Unpacks TINT into channels 159, 220 and 255.
        int r = TINT >> 16 & 0xFF;
        int g = TINT >> 8 & 0xFF;
        int b = TINT & 0xFF;
        // Positions and normals are stored three floats per vertex and UVs two, so vertex v reads
        // from index v*3 and v*2.
        for (int v = 0; v < mesh.vertices(); v++) {
            float x = p[v * 3] * SCALE;
            float y = p[v * 3 + 1] * SCALE;
            float z = p[v * 3 + 2] * SCALE;
            // Normals are only rotated, not scaled, so they keep their length.
            float nx = n[v * 3];
            float ny = n[v * 3 + 1];
            float nz = n[v * 3 + 2];
            // Rotate position and normal about the Y axis by the facing angle.
            buffer.addVertex(pose, (float) at.x + cos * x + sin * z, (float) at.y + y,
                    (float) at.z - sin * x + cos * z)
                    .setColor(r, g, b, alpha)
                    .setUv(u[v * 2], u[v * 2 + 1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(15728880)
                    .setNormal(pose, cos * nx + sin * nz, ny, -sin * nx + cos * nz);
        }
    }
}

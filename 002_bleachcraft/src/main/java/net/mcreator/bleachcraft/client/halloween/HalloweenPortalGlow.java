/*
 * Draws additive glow and a translucent swirl over nearby Halloween portals once the level has
 * been rendered. afterLevel gathers live portals within range of the camera and hands them to
 * draw. draw fills two lazily created staged vertex buffers, one per pipeline, with quads placed
 * through a camera-relative, yaw-rotated Frame, then uploads them and issues one render pass on
 * the main target. Any runtime or linkage failure sets the static disabled flag and frees the
 * buffers through close, which logout also calls. Buffers are recreated on the next draw after
 * close; the disabled flag stays set.
 */
package net.mcreator.bleachcraft.client.halloween;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.halloween.HalloweenPortalEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Swirl and glow quads drawn after the level for nearby Halloween portals.
 *
 * <p>Quads are built in portal-local model coordinates. The swirl uses translucent blending and
 * the halos, flames and mist use the LIGHTNING blend.
 */
final class HalloweenPortalGlow {

    /**
     * Portals are compared by squared distance, so the real limit is 192 * 192 = 36864 squared
     * blocks.
     */
    private static final double RANGE = 192.0D;

    // Model units; one unit is 1/16 block times the entity's scale.
    private static final float SWIRL_X = 27.0F;
    private static final float SWIRL_Y0 = 1.0F;
    private static final float SWIRL_Y1 = 116.0F;
    private static final float MIST_X = 38.0F;
    private static final float MIST_Z = 32.0F;
    private static final float MIST_Y = 0.8F;

    /**
     * Each row is {x, y, z, size}; mirrored turns the 3 rows into 12 halos, one per quadrant.
     */
    private static final float[][] HALOS = mirrored(new float[][] {
            { 55.0F, 6.0F, 7.2F, 24.0F },
            { 55.0F, 16.0F, 5.2F, 16.0F },
            { 56.0F, 3.5F, 21.2F, 12.0F },
    });
    /**
     * Each row is an {x, y, z} flame anchor; mirrored expands the 3 rows to 12 anchors.
     */
    private static final float[][] FLAMES = mirrored(new float[][] {
            { 36.0F, 23.0F, 10.5F },
            { 31.0F, 20.0F, 10.5F },
            { 41.0F, 18.0F, 10.5F },
    });

    private static final int HALO_RGB = 0xFFA43C;
    private static final int FLAME_RGB = 0xFFFFFF;

    private static final RenderPipeline SWIRL = pipeline("halloween_portal_swirl",
            BlendFunction.TRANSLUCENT);
    private static final RenderPipeline LIGHT = pipeline("halloween_portal_light",
            BlendFunction.LIGHTNING);

    /**
     * Set after the first failure and never cleared, so afterLevel returns at once for the rest of
     * the session.
     */
    private static boolean disabled;
    /**
     * Ensures the pipeline precompile check runs only on the first draw that gets past the target
     * checks.
     */
    private static boolean checked;
    private static StagedVertexBuffer swirlBuffer;
    private static StagedVertexBuffer lightBuffer;

    private HalloweenPortalGlow() {
    }

    /**
     * Emits four copies of each point with the X and Z signs flipped as (-,-), (-,+), (+,-),
     * (+,+); Y and any fourth value are kept. For example {55, 6, 7.2, 24} yields x = -55 or 55
     * and z = -7.2 or 7.2 in all four pairings.
     */
    private static float[][] mirrored(float[][] points) {
        List<float[]> out = new ArrayList<>();
        for (float[] p : points) {
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sz = -1; sz <= 1; sz += 2) {
                    float[] q = p.clone();
                    q[0] *= sx;
                    q[2] *= sz;
                    out.add(q);
                }
            }
        }
        return out.toArray(float[][]::new);
    }

    /**
     * Both pipelines share one shader and vertex format and differ only in blending. Culling is
     * off so the quads are visible from both sides.
     */
    private static RenderPipeline pipeline(String name, BlendFunction blend) {
        return RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/halloween_portal"))
                .withFragmentShader(id("core/halloween_portal"))
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withColorTargetState(new ColorTargetState(Optional.of(blend), GpuFormat.RGBA8_UNORM, 7))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false)
                .build();
    }

    static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        if (disabled) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        List<HalloweenPortalEntity> portals = new ArrayList<>();
        // Removed entities are skipped even when still listed for rendering.
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof HalloweenPortalEntity p && !p.isRemoved()
                    && p.position().distanceToSqr(cam) < RANGE * RANGE) {
                portals.add(p);
            }
        }
        // Returning early here skips buffer creation and the render pass when no portal is near.
        if (portals.isEmpty()) {
            return;
        }
        try {
            draw(mc, event, cam, portals);
        } catch (RuntimeException | LinkageError failure) {
            // A failure disables this decorative pass for the rest of the session.
            disabled = true;
            close();
            BleachcraftMod.LOGGER.warn("Halloween portal glow disabled for this session: {}",
                    failure.toString());
        }
    }

    private static void draw(Minecraft mc, RenderLevelStageEvent.AfterLevel event,
                             Vec3 cam, List<HalloweenPortalEntity> portals) {
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        GpuTextureView colorView = target.getColorTextureView();
        GpuTextureView depthView = target.getDepthTextureView();
        // The pipelines were built for RGBA8_UNORM, so drawing is skipped if the main target has
        // no color or depth view or uses another format.
        if (colorView == null || depthView == null
                || target.getColorTexture().getFormat() != GpuFormat.RGBA8_UNORM) {
            return;
        }
        GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
        if (projection == null) {
            return;
        }
        GpuDevice device = RenderSystem.getDevice();
        if (!checked) {
            checked = true;
            if (!device.precompilePipeline(SWIRL).isValid()
                    || !device.precompilePipeline(LIGHT).isValid()) {
                // Thrown inside afterLevel's try block, so a compile failure disables the pass and
                // frees the buffers.
                throw new IllegalStateException("halloween portal pipelines did not compile");
            }
        }

        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Converts wall-clock milliseconds into a 20-per-second counter that wraps at 24000; for
        // example 1,234,567 ms gives 24691, which wraps to 691.
        int time = (int) (Util.getMillis() / 50L % 24000L);
        if (swirlBuffer == null) {
            swirlBuffer = new StagedVertexBuffer(() -> "BleachCraft Halloween portal swirl", 4096);
        }
        if (lightBuffer == null) {
            lightBuffer = new StagedVertexBuffer(() -> "BleachCraft Halloween portal lights", 8192);
        }
        StagedVertexBuffer.Draw swirlDraw = swirlBuffer.appendDraw(DefaultVertexFormat.PARTICLE,
                PrimitiveTopology.QUADS);
        StagedVertexBuffer.Draw lightDraw = lightBuffer.appendDraw(DefaultVertexFormat.PARTICLE,
                PrimitiveTopology.QUADS);
        VertexConsumer swirl = swirlBuffer.getVertexBuilder(swirlDraw);
        VertexConsumer light = lightBuffer.getVertexBuilder(lightDraw);

        // The seed runs across all portals in the frame and is packed above the two kind bits, so
        // each halo and flame gets a different value.
        int seed = 0;
        for (HalloweenPortalEntity p : portals) {
            float rift = p.riftOpen(partial);
            float fade = p.lightFade(partial);
            // A portal with neither rift nor light adds no vertices.
            if (rift <= 0.0F && fade <= 0.0F) {
                continue;
            }
            // Camera-relative portal frame, rotated by 180 degrees minus the entity yaw.
            Frame f = new Frame(p.getX() - cam.x, p.getY() - cam.y, p.getZ() - cam.z,
                    180.0F - p.getYRot(), p.scale() / 16.0F);
            if (rift > 0.0F) {
                // Red follows rift while green and blue stay full; rift 0.5 gives red 128, so the
                // colour is 0x80FFFF.
                int rgb = (Math.round(rift * 255.0F) << 16) | 0x00FFFF;
                // The swirl is a vertical quad in the portal's z = 0 plane, 54 units wide and 115
                // tall. Its UVs carry the raw model X and Y, and its kind is 0.
                vertex(swirl, f, -SWIRL_X, SWIRL_Y0, 0.0F, -27.0F, SWIRL_Y0, rgb, 255, 0, time);
                vertex(swirl, f, SWIRL_X, SWIRL_Y0, 0.0F, 27.0F, SWIRL_Y0, rgb, 255, 0, time);
                vertex(swirl, f, SWIRL_X, SWIRL_Y1, 0.0F, 27.0F, SWIRL_Y1, rgb, 255, 0, time);
                vertex(swirl, f, -SWIRL_X, SWIRL_Y1, 0.0F, -27.0F, SWIRL_Y1, rgb, 255, 0, time);
            }
            if (fade <= 0.0F) {
                continue;
            }
            int a = Math.round(fade * 255.0F);
            // The mist is a flat quad at MIST_Y spanning X +-38 and Z +-32 with kind 3. Its UVs
            // repeat the model X and Z extents.
            vertex(light, f, -MIST_X, MIST_Y, -MIST_Z, -38.0F, -32.0F, FLAME_RGB, a, 3, time);
            vertex(light, f, MIST_X, MIST_Y, -MIST_Z, 38.0F, -32.0F, FLAME_RGB, a, 3, time);
            vertex(light, f, MIST_X, MIST_Y, MIST_Z, 38.0F, 32.0F, FLAME_RGB, a, 3, time);
            vertex(light, f, -MIST_X, MIST_Y, MIST_Z, -38.0F, 32.0F, FLAME_RGB, a, 3, time);
            for (float[] h : HALOS) {
                // The fourth halo value is the full quad size, so it is halved to get the
                // half-extent passed to planeXY.
                float s = h[3] / 2.0F;
                // Halos use 80% of the fade alpha; for example a = 200 gives 160. The low kind
                // bits are 1.
                planeXY(light, f, h[0], h[1], h[2], s, s, HALO_RGB,
                        Math.round(a * 0.80F), 1 | ((seed++) << 2), time);
            }
            for (float[] fl : FLAMES) {
                // Lift the flame quads above their anchor point.
                float cyF = fl[1] + 2.2F;
                int kind = 2 | ((seed++) << 2);
                // Each flame is two crossed quads, 3.2 wide and 5.2 tall, in the XY and ZY planes,
                // with kind bits 2.
                planeXY(light, f, fl[0], cyF, fl[2], 1.6F, 2.6F, FLAME_RGB, a, kind, time);
                planeZY(light, f, fl[0], cyF, fl[2], 1.6F, 2.6F, FLAME_RGB, a, kind, time);
                // A wider 8 by 8 halo at 45% alpha sits behind each flame with its own seed.
                planeXY(light, f, fl[0], cyF, fl[2], 4.0F, 4.0F, HALO_RGB,
                        Math.round(a * 0.45F), 1 | ((seed++) << 2), time);
            }
        }
        // Both buffers are uploaded even if one received no vertices; getExecuteInfo below returns
        // null for such a buffer.
        swirlBuffer.upload();
        lightBuffer.upload();
        try {
            StagedVertexBuffer.ExecuteInfo swirlInfo = swirlBuffer.getExecuteInfo(swirlDraw);
            StagedVertexBuffer.ExecuteInfo lightInfo = lightBuffer.getExecuteInfo(lightDraw);
            // If neither buffer has a draw, the method returns, but the finally block still ends
            // the frame on both buffers.
            if (swirlInfo == null && lightInfo == null) {
                return;
            }
            // The level's model-view matrix is copied before it is written as the dynamic
            // transform uniform.
            GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
                    .writeTransform(new Matrix4f(event.getModelViewMatrix()));
            int w = target.getColorTexture().getWidth(0);
            int h = target.getColorTexture().getHeight(0);
            RenderPassDescriptor descriptor = RenderPassDescriptor
                    .create(() -> "BleachCraft Halloween portal")
                    .withColorAttachment(colorView)
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            // Closing the pass in try-with-resources ends it before endFrame runs in the finally
            // block.
            try (RenderPass pass = device.createCommandEncoder().createRenderPass(descriptor)) {
                if (swirlInfo != null) {
                    drawWith(pass, SWIRL, swirlInfo, transform, projection);
                }
                if (lightInfo != null) {
                    drawWith(pass, LIGHT, lightInfo, transform, projection);
                }
            }
        } finally {
            swirlBuffer.endFrame();
            lightBuffer.endFrame();
        }
    }

    /**
     * Binds the pipeline, the default uniforms, the transform and projection slices, and the
     * staged vertex and index buffers, then issues one indexed instanced draw.
     */
    private static void drawWith(RenderPass pass, RenderPipeline pipeline,
                                 StagedVertexBuffer.ExecuteInfo info,
                                 GpuBufferSlice transform, GpuBufferSlice projection) {
        pass.setPipeline(pipeline);
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", transform);
        pass.setUniform("Projection", projection);
        pass.setVertexBuffer(0, info.vertexBuffer().slice());
        pass.setIndexBuffer(info.indexBuffer(), info.indexType());
        pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
    }

    /**
     * Maps portal model units to camera-relative world coordinates. The model X/Z is rotated by
     * yawDeg about Y and then scaled by unit. For example, at yawDeg 90 the model point (1, 0)
     * maps to x = ox and z = oz - unit, and unit is scale / 16.
     */
    private record Frame(double ox, double oy, double oz, float yawDeg, float unit) {
        double x(float mx, float mz) {
            double r = Math.toRadians(yawDeg);
            return ox + (mx * Math.cos(r) + mz * Math.sin(r)) * unit;
        }

        double z(float mx, float mz) {
            double r = Math.toRadians(yawDeg);
            return oz + (-mx * Math.sin(r) + mz * Math.cos(r)) * unit;
        }

        double y(float my) {
            return oy + my * unit;
        }
    }

    /**
     * Quad at a constant model Z, centred on (cx, cy), with corner UVs from -1 to 1 for the
     * shader.
     */
    private static void planeXY(VertexConsumer out, Frame f, float cx, float cy, float z,
                                float hw, float hh, int rgb, int a, int kind, int time) {
        vertex(out, f, cx - hw, cy - hh, z, -1.0F, -1.0F, rgb, a, kind, time);
        vertex(out, f, cx + hw, cy - hh, z, 1.0F, -1.0F, rgb, a, kind, time);
        vertex(out, f, cx + hw, cy + hh, z, 1.0F, 1.0F, rgb, a, kind, time);
        vertex(out, f, cx - hw, cy + hh, z, -1.0F, 1.0F, rgb, a, kind, time);
    }

    /** Quad in the plane of constant model X, crossing the XY quad of the same flame. */
    private static void planeZY(VertexConsumer out, Frame f, float cx, float cy, float cz,
                                float hw, float hh, int rgb, int a, int kind, int time) {
        vertex(out, f, cx, cy - hh, cz - hw, -1.0F, -1.0F, rgb, a, kind, time);
        vertex(out, f, cx, cy - hh, cz + hw, 1.0F, -1.0F, rgb, a, kind, time);
        vertex(out, f, cx, cy + hh, cz + hw, 1.0F, 1.0F, rgb, a, kind, time);
        vertex(out, f, cx, cy + hh, cz - hw, -1.0F, 1.0F, rgb, a, kind, time);
    }

    private static void vertex(VertexConsumer out, Frame f, float mx, float my, float mz,
                               float u, float v, int rgb, int alpha, int kind, int time) {
        // Alpha is clamped to 0..255 before it is packed above the 24 RGB bits. The kind and time
        // values travel in the second UV channel.
        out.addVertex((float) f.x(mx, mz), (float) f.y(my), (float) f.z(mx, mz))
                .setUv(u, v)
                .setColor((Math.clamp(alpha, 0, 255) << 24) | (rgb & 0xFFFFFF))
                .setUv2(kind, time);
    }

    /** Releases the staged vertex buffers. */
    static void close() {
        // Nulling each field after closing lets draw allocate fresh buffers on next use and makes
        // repeat calls harmless.
        if (swirlBuffer != null) {
            swirlBuffer.close();
            swirlBuffer = null;
        }
        if (lightBuffer != null) {
            lightBuffer.close();
            lightBuffer = null;
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}

/*
 * Draws fog around the edge of the inner-world arena the camera stands in, after the level has
 * rendered. afterLevel finds that arena from the camera's x and z, and draw turns it into
 * camera-relative quads in the staging buffer, uploads them and issues one indexed draw into the
 * main colour and depth target. Three static fields carry over between frames: the disabled flag,
 * the flag that limits the pipeline check to one attempt, and the staging buffer, which is reused
 * until close or a failure releases it.
 */
package net.mcreator.bleachcraft.client.inner;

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

import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaLocator;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArena;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Fog banks at three radii around the arena edge, drawn in the arena's fog
 * colour, plus a fog floor outside the edge.
 *
 * The pass keeps one staging buffer. Any failure while drawing disables the
 * pass for the rest of the session and is logged once.
 */
final class EdgeFogBank {

    /**
     * The floor reaches this many blocks past the edge when the level is the inner world;
     * QA_FLOOR_REACH is used in any other level where the locator still finds an arena.
     */
    private static final int FLOOR_REACH = 2048;
    private static final int QA_FLOOR_REACH = 300;
    // {offset from the edge in blocks, opacity %}, innermost and faintest first.
    private static final int[][] WALLS = { { -24, 35 }, { -12, 60 }, { 0, 100 } };

    /**
     * Depth is tested with GREATER_THAN_OR_EQUAL and never written, so the curtains and floor do
     * not hide one another and all blend translucently. Culling is off, so each curtain shows from
     * inside and outside the ring.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(id("pipeline/inner_world_fogbank"))
            .withVertexShader(id("core/inner_world_fogbank"))
            .withFragmentShader(id("core/inner_world_fogbank"))
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), GpuFormat.RGBA8_UNORM, 7))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();

    /**
     * Set only on failure and never cleared here, so the pass stays off until the game restarts.
     */
    private static boolean disabled;
    /**
     * Makes the pipeline precompile check run once, on the first frame that reaches it.
     */
    private static boolean checked;
    private static StagedVertexBuffer staged;

    private EdgeFogBank() {}

    /**
     * Does nothing without a level or when no arena lies under the camera. LinkageError is caught
     * too, so a missing class or method at runtime also disables the pass instead of crashing the
     * frame.
     */
    static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        if (disabled) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PlacedArena placed = InnerWorldArenaLocator.at(mc.level, cam.x, cam.z);
        InnerWorldArena arena = placed == null ? null : placed.arena();
        if (arena == null) {
            return;
        }
        try {
            draw(mc, event, placed, arena, cam);
        } catch (RuntimeException | LinkageError error) {
            // Disable for the rest of the session and log once.
            disabled = true;
            // Frees the buffer so a disabled pass holds no GPU memory.
            if (staged != null) {
                staged.close();
                staged = null;
            }
            BleachcraftMod.LOGGER.warn("Inner world fog bank disabled for this session: {}", error.toString());
        }
    }

    private static void draw(Minecraft mc, RenderLevelStageEvent.AfterLevel event, PlacedArena placed, InnerWorldArena arena, Vec3 cam) {
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        GpuTextureView color = target.getColorTextureView();
        GpuTextureView depth = target.getDepthTextureView();
        if (color == null || depth == null || target.getColorTexture().getFormat() != GpuFormat.RGBA8_UNORM) {
            // Only draw into an RGBA8 main target.
            return;
        }
        GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
        if (projection == null) {
            // No level projection in this frame. Don't draw into it.
            return;
        }
        GpuDevice device = RenderSystem.getDevice();
        // Throwing sends a failed compile to the catch in afterLevel, which disables the pass.
        if (!checked) {
            checked = true;
            if (!device.precompilePipeline(PIPELINE).isValid()) {
                throw new IllegalStateException("fog bank pipeline did not compile");
            }
        }

        int rgb = arena.atmosphere().fogColor();
        int e = arena.edge();
        // The fog base is 72 plus the arena's own offset; an edgeFogBase of 8 puts it at y 80.
        double base = 72 + arena.edgeFogBase();
        double high = arena.edgeFogHeight();
        int reach = InnerWorldArenaLocator.isInnerWorld(mc.level) ? FLOOR_REACH : QA_FLOOR_REACH;

        if (staged == null) {
            staged = new StagedVertexBuffer(() -> "BleachCraft inner world fog bank", 4096);
        }
        StagedVertexBuffer.Draw drawn = staged.appendDraw(DefaultVertexFormat.POSITION_COLOR, PrimitiveTopology.QUADS);
        VertexConsumer verts = staged.getVertexBuilder(drawn);

        // Positions are made relative to the camera before the float conversion in vertex, so they
        // keep precision far from the world origin.
        double cx = placed.centerX() - cam.x;
        double cz = placed.centerZ() - cam.z;
        double y0 = base - cam.y;

        // Curtains: four walls per ring, fading from full opacity at the
        // bottom to 0.75 at 35% of the height and to nothing at the top.
        for (int[] wall : WALLS) {
            // For an edge of 100, the three square rings sit 76, 88 and 100 blocks from the
            // centre, with alphas 0.35, 0.6 and 1.0.
            double inset = e + wall[0];
            float a = wall[1] / 100.0f;
            double ya = y0, yb = y0 + high * 0.35, yc = y0 + high;
            // The corners run (-,-), (+,-), (+,+), (-,+), so each side starts where the one before
            // ended and the four close the square.
            for (int side = 0; side < 4; side++) {
                double ax, az, bx, bz;
                switch (side) {
                    case 0 -> { ax = cx - inset; az = cz - inset; bx = cx + inset; bz = cz - inset; }
                    case 1 -> { ax = cx + inset; az = cz - inset; bx = cx + inset; bz = cz + inset; }
                    case 2 -> { ax = cx + inset; az = cz + inset; bx = cx - inset; bz = cz + inset; }
                    default -> { ax = cx - inset; az = cz + inset; bx = cx - inset; bz = cz - inset; }
                }
                // Lower band, then upper band.
                quad(verts, ax, ya, az, bx, ya, bz, bx, yb, bz, ax, yb, az, rgb, a, a, a * 0.75f, a * 0.75f);
                // The upper band starts at the same alpha the lower band ends with, so there is no
                // visible seam at 35% of the height.
                quad(verts, ax, yb, az, bx, yb, bz, bx, yc, bz, ax, yc, az, rgb, a * 0.75f, a * 0.75f, 0, 0);
            }
        }

        // Floor: four opaque strips covering the area outside the edge out to
        // the reach, two blocks above the fog base.
        double floorY = y0 + 2.0;
        // With an edge of 100 and a reach of 2048, the outer square reaches 2148 blocks from the
        // centre on each axis.
        double fx1 = cx - (e + reach), fx2 = cx + (e + reach);
        double fz1 = cz - (e + reach), fz2 = cz + (e + reach);
        double innerLo = cx - e, innerHi = cx + e, innerLoZ = cz - e, innerHiZ = cz + e;
        // North and south span the full width; west and east cover only the band between them, so
        // the strips never overlap and the arena square itself stays clear.
        floor(verts, fx1, fz1, fx2, innerLoZ, floorY, rgb); // north
        floor(verts, fx1, innerHiZ, fx2, fz2, floorY, rgb); // south
        floor(verts, fx1, innerLoZ, innerLo, innerHiZ, floorY, rgb); // west
        floor(verts, innerHi, innerLoZ, fx2, innerHiZ, floorY, rgb); // east

        // Upload must come before getExecuteInfo so the draw reads the vertices built this frame.
        staged.upload();
        try {
            StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(drawn);
            // A null info means nothing was staged to draw; the finally block still ends the
            // frame.
            if (info == null) {
                return;
            }
            GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(event.getModelViewMatrix()));
            int width = target.getColorTexture().getWidth(0);
            int height = target.getColorTexture().getHeight(0);
            RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft inner world fog bank")
                    .withColorAttachment(color)
                    .withDepthAttachment(depth)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, width, height));
            // Try-with-resources closes the pass before endFrame runs in the finally block.
            try (RenderPass pass = device.createCommandEncoder().createRenderPass(descriptor)) {
                pass.setPipeline(PIPELINE);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", transform);
                pass.setUniform("Projection", projection);
                pass.setVertexBuffer(0, info.vertexBuffer().slice());
                pass.setIndexBuffer(info.indexBuffer(), info.indexType());
                pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
            }
        } finally {
            // After the pass, so every slice uploaded above has been read.
            staged.endFrame();
        }
    }

    /**
     * Vertices are emitted in the order given; with culling off, the winding does not decide which
     * side is visible.
     */
    private static void quad(VertexConsumer verts, double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz, double dx, double dy, double dz,
            int rgb, float alphaA, float alphaB, float alphaC, float alphaD) {
        vertex(verts, ax, ay, az, rgb, alphaA);
        vertex(verts, bx, by, bz, rgb, alphaB);
        vertex(verts, cx, cy, cz, rgb, alphaC);
        vertex(verts, dx, dy, dz, rgb, alphaD);
    }

    private static void floor(VertexConsumer verts, double x1, double z1, double x2, double z2, double y, int rgb) {
        quad(verts, x1, y, z1, x2, y, z1, x2, y, z2, x1, y, z2, rgb, 1, 1, 1, 1);
    }

    private static void vertex(VertexConsumer verts, double x, double y, double z, int rgb, float alpha) {
        // Alpha is clamped to 0..1 and scaled to a byte; 0.35 gives round(89.25) = 89. It goes in
        // the top byte, and the mask keeps only the fog colour's low 24 bits.
        int a = Math.round(Math.clamp(alpha, 0.0f, 1.0f) * 255.0f);
        // Camera-relative: the whole batch is drawn under the level modelview
        // the event hands us.
        verts.addVertex((float) x, (float) y, (float) z).setColor((a << 24) | (rgb & 0xFFFFFF));
    }

    /**
     * Does nothing if no buffer exists. While the pass is not disabled, the next draw creates a
     * new buffer.
     */
    static void close() {
        if (staged != null) {
            staged.close();
            staged = null;
        }
    }

    /**
     * Builds an identifier in the bleachcraft namespace, used here for the pipeline and its
     * shaders.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}

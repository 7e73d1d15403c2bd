/*
 * Packs a Blut Vene Anhaben liquid draw into two parts. render streams quad vertices with
 * per-vertex colours into a vertex consumer. writeUniform serialises the Uniforms record plus
 * per-draw DrawContext values into a std140 block of VEC4S vec4s. Pipelines and the block name
 * come from BlutVeneAnhabenPipelines.Program.LIQUID, so the shader's block layout must follow the
 * exact order writeUniform writes. The arrays are checked once at construction and then held by
 * reference.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Blut Vene Anhaben liquid material: spoke, tether and contact data packed
 * into one uniform block for a single draw.
 */
public final class BlutVeneAnhabenLiquidMaterial implements ReiatsuCustomMaterial {
    public static final int SPOKES = 24;
    public static final int TETHERS = 4;
    /**
     * Vec4 count of the block: six single rows plus one row per four floats of the spoke and
     * tether arrays, 6 + 72 + 8 = 86, matching the rows writeUniform emits.
     */
    public static final int VEC4S = 6 + 3 * SPOKES + 2 * TETHERS;
    public static final int UNIFORM_SIZE;

    static {
        // Sizes the block with the same std140 rules used to write it; 86 vec4s at 16 bytes each
        // give 1376 bytes.
        Std140SizeCalculator size = new Std140SizeCalculator();
        for (int i = 0; i < VEC4S; i++) size.putVec4();
        UNIFORM_SIZE = size.get();
    }

    public record Uniforms(
            float time,
            float endTime,
            float endLength,
            boolean ended,
            float[] contacts,
            float[] spokeA,
            float[] spokeB,
            float[] spokeC,
            float[] tetherA,
            float[] tetherB,
            float[] linearTint,
            float fade,
            float[] captureTint,
            float fieldScale
    ) {
        /**
         * Each spoke array must hold 24 vec4s (96 floats) and each tether array 4 vec4s (16
         * floats). contacts must hold at least four floats and each tint array at least three,
         * because writeUniform reads those indices.
         */
        public Uniforms {
            Objects.requireNonNull(contacts);
            if (spokeA.length != SPOKES * 4
                    || spokeB.length != SPOKES * 4
                    || spokeC.length != SPOKES * 4
                    || tetherA.length != TETHERS * 4
                    || tetherB.length != TETHERS * 4) {
                throw new IllegalArgumentException("Blut Vene Anhaben uniform arrays have the wrong size");
            }
        }
    }

    /**
     * Eight floats per vertex: position xyz, texture uv, then normal xyz, as render reads them.
     */
    private final float[] vertices;
    private final int[] colours;
    private final Uniforms uniforms;

    public BlutVeneAnhabenLiquidMaterial(float[] vertices, int[] colours, Uniforms uniforms) {
        this.vertices = Objects.requireNonNull(vertices);
        this.colours = Objects.requireNonNull(colours);
        this.uniforms = Objects.requireNonNull(uniforms);
        // Integer division ties the two arrays together, so 8 colours need 64 to 71 floats. The
        // colour count must also be a multiple of four because the pipelines draw quads.
        if (vertices.length / 8 != colours.length || colours.length % 4 != 0) {
            throw new IllegalArgumentException("Blut Vene Anhaben liquid vertex arrays disagree");
        }
    }

    public int vertexCount() {
        return colours.length;
    }

    @Override
    public void render(PoseStack.Pose pose, VertexConsumer consumer) {
        // Overlay is fixed at 0 and every vertex gets the same packed-light constant. pose is not
        // applied, so positions are emitted exactly as given.
        for (int v = 0; v < colours.length; v++) {
            int o = v * 8;
            consumer.addVertex(
                    vertices[o],
                    vertices[o + 1],
                    vertices[o + 2],
                    colours[v],
                    vertices[o + 3],
                    vertices[o + 4],
                    0,
                    15_728_880,
                    vertices[o + 5],
                    vertices[o + 6],
                    vertices[o + 7]
            );
        }
    }

    @Override
    public RenderPipeline pipeline(Pass pass) {
        return BlutVeneAnhabenPipelines.Program.LIQUID.pipeline(pass);
    }

    @Override
    public boolean prepare() {
        // An empty mesh reports not ready, so the caller can skip the draw.
        return colours.length > 0;
    }

    @Override
    public String uniformBlock() {
        return BlutVeneAnhabenPipelines.Program.LIQUID.block;
    }

    @Override
    public void bindTextures(RenderPass pass) {
    }

    @Override
    public boolean writesSceneDepth() {
        return true;
    }

    @Override
    public boolean bridgeDepthPrepass() {
        return false;
    }

    @Override
    public void writeUniform(ByteBuffer buffer, DrawContext context) {
        Uniforms u = uniforms;
        Std140Builder b = Std140Builder.intoBuffer(buffer);
        // endLength is clamped to at least 0.001, so a length of 0 or below arrives as 0.001.
        // ended is sent as 1.0 or 0.0.
        b.putVec4(u.time(), u.endTime(), Math.max(0.001F, u.endLength()), u.ended() ? 1.0F : 0.0F);
        b.putVec4(u.contacts()[0], u.contacts()[1], u.contacts()[2], u.contacts()[3]);
        putArray(b, u.spokeA());
        putArray(b, u.spokeB());
        putArray(b, u.spokeC());
        putArray(b, u.tetherA());
        putArray(b, u.tetherB());
        b.putVec4(u.linearTint()[0], u.linearTint()[1], u.linearTint()[2], u.fade());
        b.putVec4(u.captureTint()[0], u.captureTint()[1], u.captureTint()[2], 1.0F);
        // Outline, bloom and forward-depth values come from the per-draw context rather than the
        // record, so they can differ between writes of the same material.
        b.putVec4(
                context.outlineWidth(),
                context.outlineIntensity(),
                context.bloomIntensity(),
                context.forwardDepth() ? 1.0F : 0.0F
        );
        b.putVec4(u.fieldScale(), 0.0F, 0.0F, 0.0F);
    }

    /**
     * Writes one vec4 per complete group of four floats and drops any remainder, so 96 floats give
     * 24 rows. The constructor's length checks make this exact.
     */
    static void putArray(Std140Builder b, float[] values) {
        for (int i = 0; i + 3 < values.length; i += 4) {
            b.putVec4(values[i], values[i + 1], values[i + 2], values[i + 3]);
        }
    }
}

/*
 * Describes a Blut Vene Anhaben sheen draw. render streams the quad vertices, bindTextures binds a
 * mask texture looked up by identifier, and writeUniform fills a five-vec4 std140 block from the
 * Uniforms record and the per-draw context. Its pipelines and block name come from
 * BlutVeneAnhabenPipelines.Program.SHEEN, whose layout declares the BvsMask sampler this class
 * binds.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

/**
 * Blut Vene Anhaben sheen material: a masked shimmer driven by iridescence,
 * Fresnel and motion glow uniforms.
 */
public final class BlutVeneAnhabenSheenMaterial implements ReiatsuCustomMaterial {
    public static final int UNIFORM_SIZE;

    static {
        // Five vec4 rows, 80 bytes, matching the five putVec4 calls in writeUniform.
        Std140SizeCalculator size = new Std140SizeCalculator();
        for (int i = 0; i < 5; i++) size.putVec4();
        UNIFORM_SIZE = size.get();
    }

    /**
     * linearTint and captureTint must each hold at least three floats, because writeUniform reads
     * indices 0 to 2.
     */
    public record Uniforms(
            float time,
            float fade,
            float iridescence,
            float fresnel,
            float fresnelPower,
            float motionGlow,
            float[] linearTint,
            float[] captureTint
    ) {
    }

    private final float[] vertices;
    private final int[] colours;
    private final Identifier mask;
    private final Uniforms uniforms;

    public BlutVeneAnhabenSheenMaterial(float[] vertices, int[] colours, Identifier mask, Uniforms uniforms) {
        this.vertices = Objects.requireNonNull(vertices);
        this.colours = Objects.requireNonNull(colours);
        this.mask = Objects.requireNonNull(mask);
        this.uniforms = Objects.requireNonNull(uniforms);
        // Same layout rule as the liquid material: eight floats per vertex, one colour per vertex,
        // and a colour count that is a multiple of four for quads.
        if (vertices.length / 8 != colours.length || colours.length % 4 != 0) {
            throw new IllegalArgumentException("Blut Vene Anhaben sheen vertex arrays disagree");
        }
    }

    @Override
    public void render(PoseStack.Pose pose, VertexConsumer consumer) {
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
        return BlutVeneAnhabenPipelines.Program.SHEEN.pipeline(pass);
    }

    @Override
    public boolean prepare() {
        return colours.length > 0;
    }

    @Override
    public String uniformBlock() {
        return BlutVeneAnhabenPipelines.Program.SHEEN.block;
    }

    @Override
    public void bindTextures(RenderPass pass) {
        // The mask is resolved through the texture manager on every bind. The name BvsMask must
        // match the sampler declared in the SHEEN layout.
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(mask);
        pass.bindTexture("BvsMask", texture.getTextureView(), texture.getSampler());
    }

    @Override
    public boolean captures() {
        // Reports no capture output, in line with the SHEEN program masking off its capture
        // targets.
        return false;
    }

    @Override
    public boolean bridgeDepthPrepass() {
        return false;
    }

    @Override
    public void writeUniform(ByteBuffer buffer, DrawContext context) {
        Uniforms u = uniforms;
        Std140Builder b = Std140Builder.intoBuffer(buffer);
        // Unlike the liquid block, fade travels in the first row beside time, and both tint rows
        // carry a fixed alpha of 1. The last row repeats the liquid block's context layout.
        b.putVec4(u.time(), u.fade(), 0.0F, 0.0F);
        b.putVec4(u.iridescence(), u.fresnel(), u.fresnelPower(), u.motionGlow());
        b.putVec4(u.linearTint()[0], u.linearTint()[1], u.linearTint()[2], 1.0F);
        b.putVec4(u.captureTint()[0], u.captureTint()[1], u.captureTint()[2], 1.0F);
        b.putVec4(
                context.outlineWidth(), context.outlineIntensity(),
                context.bloomIntensity(), context.forwardDepth() ? 1.0F : 0.0F
        );
    }
}

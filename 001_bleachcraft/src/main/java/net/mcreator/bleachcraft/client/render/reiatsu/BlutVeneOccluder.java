/*
 * Wraps a supplied geometry renderer as a material drawn only through the occluder pipeline.
 * render() delegates to that renderer, and prepare() always succeeds. No uniform data is written.
 * The texture named by the identifier is looked up in the texture manager at bind time and bound
 * as Sampler0 with its own sampler.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

/** Occluder-only material: draws the given custom geometry with the occluder
 *  pipeline, sampling the given texture as Sampler0. */
public final class BlutVeneOccluder implements ReiatsuCustomMaterial {
    private final Identifier texture;
    private final SubmitNodeCollector.CustomGeometryRenderer geometry;

    public BlutVeneOccluder(Identifier texture, SubmitNodeCollector.CustomGeometryRenderer geometry) {
        this.texture = Objects.requireNonNull(texture);
        this.geometry = Objects.requireNonNull(geometry);
    }

    @Override
    public void render(PoseStack.Pose pose, VertexConsumer consumer) {
        geometry.render(pose, consumer);
    }

    @Override
    public boolean occluderOnly() {
        return true;
    }

    @Override
    public RenderPipeline pipeline(Pass pass) {
        // The same pipeline is returned whatever pass is asked for.
        return BlutVenePipelines.GL_OCCLUDER;
    }

    @Override
    public boolean prepare() {
        return true;
    }

    @Override
    public String uniformBlock() {
        return "BlutVeneOccluder";
    }

    @Override
    public void writeUniform(ByteBuffer buffer, DrawContext context) {}

    @Override
    public void bindTextures(RenderPass pass) {
        // The texture is looked up on every bind rather than cached in a field.
        AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(texture);
        pass.bindTexture("Sampler0", tex.getTextureView(), tex.getSampler());
    }
}

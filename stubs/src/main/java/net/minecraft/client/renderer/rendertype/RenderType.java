// Stand-in for the host (net.minecraft.client.renderer.rendertype): the members the mods call; not the real library.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

/** A named way of drawing geometry: a pipeline with its textures and flags. */
public class RenderType {
    private final String name;
    private final RenderSetup setup;

    protected RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) { return new RenderType(name, setup); }

    public String name() { return name; }
    public RenderPipeline pipeline() { return setup.pipeline(); }
    public VertexFormat format() { return setup.pipeline().getVertexBindings().get(0); }
    public PrimitiveTopology primitiveTopology() { return setup.pipeline().getPrimitiveTopology(); }
    public boolean sortOnUpload() { return setup.sortOnUpload(); }
    public boolean canConsolidateConsecutiveGeometry() { return !setup.sortOnUpload(); }
    public Map<String, Identifier> textures() { return setup.textures(); }

    /** Resolves the textures and the current transforms and scissor for a draw now. */
    public PreparedRenderType prepare() {
        List<PreparedRenderType.Texture> textures = new ArrayList<>();
        setup.textures().forEach((sampler, id) -> {
            AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(id);
            textures.add(new PreparedRenderType.Texture(sampler, texture.getTextureView(), texture.getSampler()));
        });
        return new PreparedRenderType(setup.pipeline(), setup.outputTarget(),
                RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy()),
                new ScissorState(RenderSystem.getScissorStateForRenderTypeDraws()), List.copyOf(textures));
    }

    @Override
    public String toString() { return "RenderType[" + name + ":" + setup.pipeline() + "]"; }
}

// Stand-in for the host (net.irisshaders.iris.pipeline.programs): the members the mods call; not the real library.
package net.irisshaders.iris.pipeline.programs;

import com.mojang.blaze3d.opengl.GlProgram;

import java.util.List;

import net.irisshaders.iris.gl.blending.BlendModeOverride;
import net.irisshaders.iris.gl.blending.BufferBlendOverride;

/** A game program built from a shader pack: whether it tessellates, and the blending it forces. */
public class ExtendedShader extends GlProgram {
    private final boolean usesTessellation;
    private final BlendModeOverride blendModeOverride;
    private final List<BufferBlendOverride> bufferBlendOverrides;

    public ExtendedShader(int programId, String name, boolean usesTessellation, BlendModeOverride blendModeOverride,
            List<BufferBlendOverride> bufferBlendOverrides) {
        super(programId, name);
        this.usesTessellation = usesTessellation;
        this.blendModeOverride = blendModeOverride;
        // The blend overrides are only stored here, never applied; Iris applies them when the
        // program is bound.
        this.bufferBlendOverrides = bufferBlendOverrides;
    }

    public boolean usesTessellation() {
        return this.usesTessellation;
    }
}

// Stand-in for the host (net.irisshaders.iris.gl.blending): the members the mods call; not the real library.
package net.irisshaders.iris.gl.blending;

/** A blend mode forced on one draw buffer. */
public record BufferBlendOverride(int drawBuffer, BlendModeOverride blendMode) {
    public void apply() {
        BlendModeStorage.overrideBufferBlend(this);
    }
}

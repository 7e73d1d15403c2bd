// Stand-in for the host (net.irisshaders.iris.layer): the members the mods call; not the real library.
package net.irisshaders.iris.layer;

/** A prepared render type that carries Iris's rendering wrapper. */
public interface WrappedPreparedRenderType {
    void setRenderWrapper(RenderingWrapper wrapper);
}

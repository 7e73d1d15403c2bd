// Stand-in for the host (net.irisshaders.iris.gl.sampler): the members the mods call; not the real library.
package net.irisshaders.iris.gl.sampler;

/** A sampler object: filtering and mipmapping. */
public record GlSampler(boolean linear, boolean mipmapped) {
    public static final GlSampler NEAREST = new GlSampler(false, false);
    public static final GlSampler LINEAR = new GlSampler(true, false);
}

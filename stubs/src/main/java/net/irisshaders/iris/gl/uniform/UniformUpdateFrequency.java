// Stand-in for the host (net.irisshaders.iris.gl.uniform): the members the mods call; not the real library.
package net.irisshaders.iris.gl.uniform;

/** How often a uniform's value is read. */
public enum UniformUpdateFrequency {
    ONCE,
    PER_TICK,
    PER_FRAME,
    CUSTOM
}

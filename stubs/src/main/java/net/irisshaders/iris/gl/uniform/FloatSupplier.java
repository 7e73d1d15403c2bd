// Stand-in for the host (net.irisshaders.iris.gl.uniform): the members the mods call; not the real library.
package net.irisshaders.iris.gl.uniform;

/** Supplies a float uniform's value. */
@FunctionalInterface
public interface FloatSupplier {
    float getAsFloat();
}

// Stand-in for the host (net.irisshaders.iris.pipeline.programs): the members the mods call; not the real library.
package net.irisshaders.iris.pipeline.programs;

import java.util.function.Supplier;

/** A shader-pack program for one key: its linked id, and the shader made from it when first needed. */
public record ShaderSupplier(ShaderKey key, PartialShader id, Supplier<ExtendedShader> shader) {
}

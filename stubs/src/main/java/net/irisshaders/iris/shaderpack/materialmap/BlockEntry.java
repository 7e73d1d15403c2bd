// Stand-in for the host (net.irisshaders.iris.shaderpack.materialmap): the members the mods call; not the real library.
package net.irisshaders.iris.shaderpack.materialmap;

import java.util.Map;

/** One block of a material id, with the block-state properties it is limited to. */
public record BlockEntry(NamespacedId id, Map<String, String> propertyPredicates) {
}

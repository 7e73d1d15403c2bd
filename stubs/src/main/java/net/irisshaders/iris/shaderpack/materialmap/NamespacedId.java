// Stand-in for the host (net.irisshaders.iris.shaderpack.materialmap): the members the mods call; not the real library.
package net.irisshaders.iris.shaderpack.materialmap;

/** A block id, "namespace:name"; a bare name is in the minecraft namespace. */
public record NamespacedId(String namespace, String name) {
    public NamespacedId(String combined) {
        this(combined.contains(":") ? combined.substring(0, combined.indexOf(':')) : "minecraft",
                combined.contains(":") ? combined.substring(combined.indexOf(':') + 1) : combined);
    }
}

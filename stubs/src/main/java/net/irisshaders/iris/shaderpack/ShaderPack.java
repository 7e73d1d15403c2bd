// Stand-in for the host (net.irisshaders.iris.shaderpack): the members the mods call; not the real library.
package net.irisshaders.iris.shaderpack;

import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;

/** A loaded shader pack: its name, its options and its id map. */
public class ShaderPack {
    private final String name;
    private final ShaderPackOptions shaderPackOptions;
    private final IdMap idMap;

    public ShaderPack(String name, ShaderPackOptions shaderPackOptions, IdMap idMap) {
        this.name = name;
        this.shaderPackOptions = shaderPackOptions;
        this.idMap = idMap;
    }

    public String getName() {
        return this.name;
    }

    public ShaderPackOptions getShaderPackOptions() {
        return this.shaderPackOptions;
    }

    public IdMap getIdMap() {
        return this.idMap;
    }
}

// Stand-in for the host (net.irisshaders.iris.shaderpack.programs): the members the mods call; not the real library.
package net.irisshaders.iris.shaderpack.programs;

import net.irisshaders.iris.shaderpack.ShaderPack;

/** The programs of one dimension of a pack. */
public class ProgramSet {
    private final ShaderPack pack;

    public ProgramSet(ShaderPack pack) {
        this.pack = pack;
    }

    public ShaderPack getPack() {
        return this.pack;
    }
}

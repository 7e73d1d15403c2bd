// Stand-in for the host (net.irisshaders.iris.shaderpack.programs): the members the mods call; not the real library.
package net.irisshaders.iris.shaderpack.programs;

import java.util.Optional;

/** The source texts of one program of a pack. */
public class ProgramSource {
    private final String name;
    private final String vertexSource;
    private final String fragmentSource;
    private final ProgramSet parent;

    public ProgramSource(String name, String vertexSource, String fragmentSource, ProgramSet parent) {
        this.name = name;
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
        this.parent = parent;
    }

    public String getName() {
        return this.name;
    }

    public Optional<String> getVertexSource() {
        return Optional.ofNullable(this.vertexSource);
    }

    public Optional<String> getFragmentSource() {
        return Optional.ofNullable(this.fragmentSource);
    }

    public ProgramSet getParent() {
        return this.parent;
    }
}

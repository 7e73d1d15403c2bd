// Stand-in for the host (net.irisshaders.iris.pipeline.programs): the members the mods call; not the real library.
package net.irisshaders.iris.pipeline.programs;

/** A linked GL program id, before it is wrapped as a shader. */
public record PartialShader(int program) {
    /** The program id the finished shader owns. */
    public int getFinally() {
        return this.program;
    }
}

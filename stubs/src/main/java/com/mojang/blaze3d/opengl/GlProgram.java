// Stand-in for the host (com.mojang.blaze3d.opengl): the members the mods call; not the real library.
package com.mojang.blaze3d.opengl;

import java.util.HashMap;
import java.util.Map;

/** A linked OpenGL program and its uniforms by name. The stand-in links no shaders, so programs have none. */
public class GlProgram implements AutoCloseable {
    public static final GlProgram INVALID_PROGRAM = new GlProgram(-1, "invalid");

    private final int programId;
    private final String debugLabel;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public GlProgram(int programId, String debugLabel) {
        this.programId = programId;
        this.debugLabel = debugLabel;
    }

    public int getProgramId() { return programId; }
    public String getDebugLabel() { return debugLabel; }
    public Uniform getUniform(String name) { return uniforms.get(name); }

    /**
     * Only forgets the uniforms; the game's program also deletes its OpenGL program on close.
     */
    @Override
    public void close() { uniforms.clear(); }
}

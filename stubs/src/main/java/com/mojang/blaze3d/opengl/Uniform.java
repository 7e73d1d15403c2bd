// Stand-in for the host (com.mojang.blaze3d.opengl): the members the mods call; not the real library.
package com.mojang.blaze3d.opengl;

/** A uniform of a compiled OpenGL program. */
public sealed interface Uniform {
    /** A uniform block, bound at a block index. */
    record Ubo(int blockBinding) implements Uniform {
    }
}

// Stand-in for the host (com.mojang.blaze3d.shaders): the members the mods call; not the real library.
package com.mojang.blaze3d.shaders;

/** How a uniform is bound. */
public enum UniformType {
    UNIFORM_BUFFER, TEXEL_BUFFER
}

// Stand-in for the host (com.mojang.blaze3d.shaders): the members the mods call; not the real library.
package com.mojang.blaze3d.shaders;

/** A shader stage. */
public enum ShaderType {
    VERTEX, FRAGMENT
}

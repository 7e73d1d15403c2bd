// Stand-in for the host (com.mojang.blaze3d.textures): the members the mods call; not the real library.
package com.mojang.blaze3d.textures;

/** Texture filtering. */
public enum FilterMode {
    NEAREST, LINEAR
}

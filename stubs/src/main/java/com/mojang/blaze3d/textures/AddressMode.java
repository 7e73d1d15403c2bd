// Stand-in for the host (com.mojang.blaze3d.textures): the members the mods call; not the real library.
package com.mojang.blaze3d.textures;

/** What a sampler returns outside 0..1. */
public enum AddressMode {
    REPEAT, CLAMP_TO_EDGE
}

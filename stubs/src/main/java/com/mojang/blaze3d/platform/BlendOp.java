// Stand-in for the host (com.mojang.blaze3d.platform): the members the mods call; not the real library.
package com.mojang.blaze3d.platform;

/** How source and destination are combined. */
public enum BlendOp {
    ADD, SUBTRACT, REVERSE_SUBTRACT, MIN, MAX
}

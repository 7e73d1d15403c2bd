// Stand-in for the host (com.mojang.blaze3d): the members the mods call; not the real library.
package com.mojang.blaze3d;

/** How vertices form primitives. */
public enum PrimitiveTopology {
    POINTS, LINES, TRIANGLES, TRIANGLE_STRIP, QUADS
}

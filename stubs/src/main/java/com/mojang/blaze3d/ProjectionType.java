// Stand-in for the host (com.mojang.blaze3d): the members the mods call; not the real library.
package com.mojang.blaze3d;

/** Perspective or orthographic projection. */
public enum ProjectionType {
    PERSPECTIVE, ORTHOGRAPHIC
}

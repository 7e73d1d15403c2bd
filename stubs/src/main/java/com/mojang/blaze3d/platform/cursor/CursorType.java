// Stand-in for the host (com.mojang.blaze3d.platform.cursor): the members the mods call; not the real library.
package com.mojang.blaze3d.platform.cursor;

/** A mouse cursor shape. */
public record CursorType(String name) {
}

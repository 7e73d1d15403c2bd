// Stand-in for the host (com.mojang.blaze3d.platform.cursor): the members the mods call; not the real library.
package com.mojang.blaze3d.platform.cursor;

/** The mouse cursor shapes a screen can ask for. */
public final class CursorTypes {
    public static final CursorType ARROW = new CursorType("arrow");
    public static final CursorType POINTING_HAND = new CursorType("pointing_hand");

    private CursorTypes() { }
}

// Stand-in for the host (com.mojang.blaze3d.platform): the members the mods call; not the real library.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static class Key {
    }
    public static class Type {
    }
}

// Stand-in for the host (com.mojang.blaze3d.systems): the members the mods call; not the real library.
package com.mojang.blaze3d.systems;

/** A graphics API the game can draw with (OpenGL is the one the stand-in names). */
public interface GpuBackend {
}

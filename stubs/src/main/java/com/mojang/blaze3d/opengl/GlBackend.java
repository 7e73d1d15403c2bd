// Stand-in for the host (com.mojang.blaze3d.opengl): the members the mods call; not the real library.
package com.mojang.blaze3d.opengl;

/** The OpenGL backend. */
public class GlBackend implements com.mojang.blaze3d.systems.GpuBackend {
}

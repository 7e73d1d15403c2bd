// Stand-in for the host (com.mojang.blaze3d.buffers): the members the mods call; not the real library.
package com.mojang.blaze3d.buffers;

public class GpuFence {
}

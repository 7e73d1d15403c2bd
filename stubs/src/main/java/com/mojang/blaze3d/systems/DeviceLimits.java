// Stand-in for the host (com.mojang.blaze3d.systems): the members the mods call; not the real library.
package com.mojang.blaze3d.systems;

/** What the device can do. */
public record DeviceLimits(int maxColorAttachments, int minUniformOffsetAlignment, long maxMemoryAllocationSize) {
}

// Stand-in for the host (com.mojang.blaze3d.systems): the members the mods call; not the real library.
package com.mojang.blaze3d.systems;

public class DeviceLimits {
}

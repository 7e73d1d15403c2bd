// Stand-in for the host (com.mojang.blaze3d.audio): the members the mods call; not the real library.
package com.mojang.blaze3d.audio;

public class Channel {
}

// Stand-in for the host (net.minecraft.sounds): the members the mods call; not the real library.
package net.minecraft.sounds;

public class Music {
}

// Stand-in for the host (net.minecraft.client.sounds): the members the mods call; not the real library.
package net.minecraft.client.sounds;

public class SoundEngine {
}

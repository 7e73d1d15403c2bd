// Stand-in for the host (net.minecraft.client.resources.sounds): the members the mods call; not the real library.
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}

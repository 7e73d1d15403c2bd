// Stand-in for the host (net.neoforged.neoforge.client.event.sound): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundEvent {
}

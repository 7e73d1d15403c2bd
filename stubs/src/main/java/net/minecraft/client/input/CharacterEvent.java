// Stand-in for the host (net.minecraft.client.input): the members the mods call; not the real library.
package net.minecraft.client.input;

public class CharacterEvent {
}

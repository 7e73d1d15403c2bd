// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
package net.minecraft.client;

/** What the screen reader reads. */
public enum NarratorStatus {
    OFF, ALL, CHAT, SYSTEM
}

// Stand-in for the host (com.mojang.brigadier): the members the mods call; not the real library.
package com.mojang.brigadier;

/** A text that a command error or suggestion carries. */
public interface Message {
    String getString();
}

// Stand-in for the host (com.mojang.brigadier): the members the mods call; not the real library.
package com.mojang.brigadier.context;

/** A stretch of a command line, from start up to end. */
public record StringRange(int start, int end) {
    /** The text of the line in this stretch. */
    public String get(String string) {
        return string.substring(start, end);
    }
}

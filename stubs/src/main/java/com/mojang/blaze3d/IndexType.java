// Stand-in for the host (com.mojang.blaze3d): the members the mods call; not the real library.
package com.mojang.blaze3d;

/** The width of an index in an index buffer. */
public enum IndexType {
    SHORT(2), INT(4);

    public final int bytes;

    IndexType(int bytes) { this.bytes = bytes; }

    /** The narrowest type that can index the given number of vertices. */
    public static IndexType least(int vertexCount) { return (vertexCount & 0xFFFF0000) != 0 ? INT : SHORT; }
}

// Stand-in for the host (net.minecraft.nbt): the members the mods call; not the real library.
package net.minecraft.nbt;

/** A tag that holds a number. */
public interface NumericTag extends Tag {
}

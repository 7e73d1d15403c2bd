// Stand-in for the host (net.minecraft.network.chat): the members the mods call; not the real library.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** The font a text is drawn in. */
public interface FontDescription {
    record Resource(Identifier id) implements FontDescription {
    }
}

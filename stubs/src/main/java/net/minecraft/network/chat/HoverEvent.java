// Stand-in for the host (net.minecraft.network.chat): the members the mods call; not the real library.
package net.minecraft.network.chat;

/** What hovering over a text shows. */
public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}

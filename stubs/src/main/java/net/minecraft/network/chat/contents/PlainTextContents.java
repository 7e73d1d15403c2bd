// Stand-in for the host (net.minecraft.network.chat.contents): the members the mods call; not the real library.
package net.minecraft.network.chat.contents;

public class PlainTextContents {
}

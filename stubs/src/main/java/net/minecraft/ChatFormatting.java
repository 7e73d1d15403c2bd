// Stand-in for the host (net.minecraft): the members the mods call; not the real library.
package net.minecraft;

public class ChatFormatting {
}

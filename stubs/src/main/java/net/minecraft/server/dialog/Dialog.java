// Stand-in for the host (net.minecraft.server.dialog): the members the mods call; not the real library.
package net.minecraft.server.dialog;

public class Dialog {
}

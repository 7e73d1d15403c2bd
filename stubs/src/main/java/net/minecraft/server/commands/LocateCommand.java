// Stand-in for the host (net.minecraft.server.commands): the members the mods call; not the real library.
package net.minecraft.server.commands;

public class LocateCommand {
}

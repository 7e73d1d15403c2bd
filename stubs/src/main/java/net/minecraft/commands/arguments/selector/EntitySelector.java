// Stand-in for the host (net.minecraft.commands.arguments.selector): the members the mods call; not the real library.
package net.minecraft.commands.arguments.selector;

public class EntitySelector {
}

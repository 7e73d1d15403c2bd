// Stand-in for the host (net.minecraft.commands.arguments.coordinates): the members the mods call; not the real library.
package net.minecraft.commands.arguments.coordinates;

public class Vec3Argument {
}

// Stand-in for the host (net.minecraft.commands.arguments): the members the mods call; not the real library.
package net.minecraft.commands.arguments;

public class ResourceOrTagArgument {
    public static class Result<A> {
    }
}

// Stand-in for the host (com.mojang.brigadier.context): the members the mods call; not the real library.
package com.mojang.brigadier.context;

public class CommandContext<A> {
}

// Stand-in for the host (com.mojang.brigadier.arguments): the members the mods call; not the real library.
package com.mojang.brigadier.arguments;

public class LongArgumentType {
}

// Stand-in for the host (com.mojang.brigadier.builder): the members the mods call; not the real library.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<A, B> {
}

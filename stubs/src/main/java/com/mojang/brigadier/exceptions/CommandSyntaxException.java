// Stand-in for the host (com.mojang.brigadier.exceptions): the members the mods call; not the real library.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}

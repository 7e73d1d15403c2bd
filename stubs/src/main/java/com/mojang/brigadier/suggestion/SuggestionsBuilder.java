// Stand-in for the host (com.mojang.brigadier.suggestion): the members the mods call; not the real library.
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}

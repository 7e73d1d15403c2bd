// Stand-in for the host (net.minecraft.advancements): the members the mods call; not the real library.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Advancement value) {
}

// Stand-in for the host (net.minecraft.advancements): the members the mods call; not the real library.
package net.minecraft.advancements;

import java.util.List;

/** An advancement: the names of the criteria that complete it. */
public record Advancement(List<String> criteria) {
}

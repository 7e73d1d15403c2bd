// Stand-in for the host (net.minecraft.advancements): the members the mods call; not the real library.
package net.minecraft.advancements;

public class AdvancementProgress {
}

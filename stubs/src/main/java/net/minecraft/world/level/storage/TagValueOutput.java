// Stand-in for the host (net.minecraft.world.level.storage): the members the mods call; not the real library.
package net.minecraft.world.level.storage;

public class TagValueOutput {
}

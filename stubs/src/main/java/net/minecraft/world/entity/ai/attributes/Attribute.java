// Stand-in for the host (net.minecraft.world.entity.ai.attributes): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}

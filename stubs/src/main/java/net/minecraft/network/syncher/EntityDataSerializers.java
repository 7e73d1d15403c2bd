// Stand-in for the host (net.minecraft.network.syncher): the members the mods call; not the real library.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}

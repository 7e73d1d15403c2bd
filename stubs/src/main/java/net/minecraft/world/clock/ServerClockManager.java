// Stand-in for the host (net.minecraft.world.clock): the members the mods call; not the real library.
package net.minecraft.world.clock;

public class ServerClockManager {
}

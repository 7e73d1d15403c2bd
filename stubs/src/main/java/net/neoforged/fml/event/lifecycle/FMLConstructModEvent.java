// Stand-in for the host (net.neoforged.fml.event.lifecycle): the members the mods call; not the real library.
package net.neoforged.fml.event.lifecycle;

/** Posted on a mod's bus right after the mod is constructed. */
public class FMLConstructModEvent extends ParallelDispatchEvent {
}

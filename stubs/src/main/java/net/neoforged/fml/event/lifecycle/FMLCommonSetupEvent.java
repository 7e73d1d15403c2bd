// Stand-in for the host (net.neoforged.fml.event.lifecycle): the members the mods call; not the real library.
package net.neoforged.fml.event.lifecycle;

/** Posted on each mod's bus once the registries are filled, on both dists. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}

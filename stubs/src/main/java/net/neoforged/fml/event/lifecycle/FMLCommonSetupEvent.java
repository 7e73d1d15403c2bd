// Stand-in for the host (net.neoforged.fml.event.lifecycle): the members the mods call; not the real library.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}

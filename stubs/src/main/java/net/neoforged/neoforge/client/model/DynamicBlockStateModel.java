// Stand-in for the host (net.neoforged.neoforge.client.model): the members the mods call; not the real library.
package net.neoforged.neoforge.client.model;

public interface DynamicBlockStateModel {
}

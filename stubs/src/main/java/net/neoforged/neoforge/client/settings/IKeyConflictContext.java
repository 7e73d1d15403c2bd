// Stand-in for the host (net.neoforged.neoforge.client.settings): the members the mods call; not the real library.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
}

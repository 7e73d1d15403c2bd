// Stand-in for the host (net.neoforged.neoforge.client.settings): the members the mods call; not the real library.
package net.neoforged.neoforge.client.settings;

/** When a key mapping is active, and which other contexts it clashes with. */
public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}

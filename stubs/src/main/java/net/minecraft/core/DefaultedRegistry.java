// Stand-in for the host (net.minecraft.core): the members the mods call; not the real library.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** A registry that answers a default entry (air, pig, ...) for an unknown id. */
public interface DefaultedRegistry<T> extends Registry<T> {
    Identifier getDefaultKey();
}

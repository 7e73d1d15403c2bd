// Stand-in for the host (net.neoforged.neoforge.client.model.standalone): the members the mods call; not the real library.
package net.neoforged.neoforge.client.model.standalone;

import java.util.function.Supplier;

/** Names a model loaded on its own (not for a block state), and the type it bakes into. */
public final class StandaloneModelKey<T> {
    private final Supplier<String> name;

    public StandaloneModelKey(Supplier<String> name) { this.name = name; }

    public String getName() { return name.get(); }

    @Override
    public String toString() { return "StandaloneModelKey[" + getName() + "]"; }
}

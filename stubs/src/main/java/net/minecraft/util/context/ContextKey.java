// Stand-in for the host (net.minecraft.util.context): the members the mods call; not the real library.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** A named key of a context map, typed by its value. */
public class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) {
        this.name = name;
    }

    public Identifier name() {
        return name;
    }

    @Override
    public String toString() {
        return "<" + name + ">";
    }
}

// Stand-in for the host (net.minecraft.world.attribute): the members the mods call; not the real library.
package net.minecraft.world.attribute;

/** A value of the environment (sky colour, sun angle, ...) with its default. */
public final class EnvironmentAttribute<V> {
    private final String name;
    private final V defaultValue;

    EnvironmentAttribute(String name, V defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public V defaultValue() { return defaultValue; }

    @Override
    public String toString() { return name; }
}

// Stand-in for the host (net.minecraft.world.clock): the members the mods call; not the real library.
package net.minecraft.world.clock;

/** A clock a dimension keeps its time by. */
public final class WorldClock {
    private final String name;

    public WorldClock(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}

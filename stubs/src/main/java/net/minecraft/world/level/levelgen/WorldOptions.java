// Stand-in for the host (net.minecraft.world.level.levelgen): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen;

/** The seed a new world is made with. */
public record WorldOptions(long seed) {
    public static WorldOptions defaultWithRandomSeed() {
        return new WorldOptions(new java.util.Random().nextLong());
    }
}

// Stand-in for the host (net.minecraft.world.level.levelgen): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen;

/** The seed a new world is made with, and whether it gets structures and a bonus chest. */
public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
    public static WorldOptions defaultWithRandomSeed() {
        return new WorldOptions(new java.util.Random().nextLong(), true, false);
    }
}

// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

import java.util.Locale;

public enum MobCategory {
    MONSTER(70),
    CREATURE(10),
    AMBIENT(15),
    AXOLOTLS(5),
    UNDERGROUND_WATER_CREATURE(5),
    WATER_CREATURE(5),
    WATER_AMBIENT(20),
    MISC(-1);

    private final int max;

    MobCategory(int max) {
        this.max = max;
    }

    public String getName() { return name().toLowerCase(Locale.ROOT); }
    public int getMaxInstancesPerChunk() { return max; }
}

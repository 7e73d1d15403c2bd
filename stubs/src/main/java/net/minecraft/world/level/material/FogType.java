// Stand-in for the host (net.minecraft.world.level.material): the members the mods call; not the real library.
package net.minecraft.world.level.material;

/** The fog the camera is in. */
public enum FogType {
    /**
     * The game also has LAVA and POWDER_SNOW fog, which this stub lacks.
     */
    WATER,
    ATMOSPHERIC,
    NONE
}

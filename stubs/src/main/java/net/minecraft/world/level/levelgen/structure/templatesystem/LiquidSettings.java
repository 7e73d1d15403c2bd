// Stand-in for the host (net.minecraft.world.level.levelgen.structure.templatesystem): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Whether placed blocks keep the water they are placed into. */
public enum LiquidSettings {
    IGNORE_WATERLOGGING,
    APPLY_WATERLOGGING
}

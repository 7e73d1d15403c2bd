// Stand-in for the host (net.minecraft.world.level.levelgen.structure.templatesystem): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}

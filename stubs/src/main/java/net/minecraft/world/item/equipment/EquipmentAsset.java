// Stand-in for the host (net.minecraft.world.item.equipment): the members the mods call; not the real library.
package net.minecraft.world.item.equipment;

/** The look of worn equipment, known by its key. */
public interface EquipmentAsset {
}

/*
 * Holds the Gin boss's fixed appearance as one shared NpcLook constant, and builds a new weapon
 * stack from the registered ASAUCHI item on each call.
 */
package net.mcreator.bleachcraft.story.boss;

import java.util.List;

import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Appearance and weapon of the Gin boss.
 */
final class GinLook {
    /// Gin's NPC appearance.
    static final NpcLook LOOK = new NpcLook(
            false,
            30, 0xD0D4D8, 34, 0x4A8AC0, 36, -1, 1.0, 0xF6EBE7,
            "slots|torso=arrancar_garb_starrk_torso;legs=arrancar_garb_starrk_pants",
            Maiden.Look.Weapon.ZANPAKUTO, "Shinigami",
            "", 0, 0,
            0x9DB8FF,
            -1, -1, -1, List.of(),
            0);

    /**
     * Private and empty, so the class is never instantiated and its members are used statically.
     */
    private GinLook() {}

    /// Gin's zanpakutō as an item stack.
    static ItemStack shinso() { return new ItemStack((ItemLike) BleachItems.ASAUCHI.get()); }
}

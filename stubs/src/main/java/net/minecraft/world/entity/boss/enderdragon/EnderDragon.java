// Stand-in for the host (net.minecraft.world.entity.boss.enderdragon): the members the mods call; not the real library.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}

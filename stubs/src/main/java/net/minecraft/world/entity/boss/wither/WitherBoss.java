// Stand-in for the host (net.minecraft.world.entity.boss.wither): the members the mods call; not the real library.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}

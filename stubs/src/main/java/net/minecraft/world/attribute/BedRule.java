// Stand-in for the host (net.minecraft.world.attribute): the members the mods call; not the real library.
package net.minecraft.world.attribute;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/** When a bed may be slept in: at night, otherwise the problem is told to the player. */
public record BedRule(boolean onlyWhenDark, Player.BedSleepingProblem problem) {
    public static final BedRule AT_NIGHT = new BedRule(true,
            new Player.BedSleepingProblem(Component.translatable("block.minecraft.bed.no_sleep")));

    public boolean canSleep(ServerLevel level) { return !onlyWhenDark || level.isDarkOutside(); }
    public Player.BedSleepingProblem asProblem() { return problem; }
}

/*
 * Decides whether a block is guarded and blocks edits to guarded blocks. A block is guarded when
 * its whole level is an inner world, when it lies inside a placed arena's edge, or when a battle
 * arena site protects it. Break and place events on guarded blocks are cancelled unless the actor
 * may edit. Explosions are never cancelled; guarded positions are only removed from the blast's
 * affected-block list.
 */
package net.mcreator.bleachcraft.world.inner;

import net.mcreator.bleachcraft.world.arena.BattleArenaSites;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Protects authored inner-world content so ordinary play cannot destroy it.
 */
public final class InnerWorldProtection {

    private InnerWorldProtection() {}

    /**
     * A null level is never protected. In an inner-world level every position counts. Elsewhere
     * the edge test uses the block's center, so block x=10, z=3 is tested at 10.5, 3.5.
     */
    public static boolean isProtected(Level level, BlockPos pos) {
        if (level == null) {
            return false;
        }
        if (InnerWorldArenaLocator.isInnerWorld(level)) {
            return true;
        }
        PlacedArena arena = InnerWorldArenaLocator.at(level, pos);
        return arena != null && arena.withinEdge(pos.getX() + 0.5D, pos.getZ() + 0.5D);
    }

    /**
     * All three conditions must hold: a server player, in creative, passing the gamemaster
     * permission check. A null or non-player entity fails the instanceof test and may not edit.
     */
    public static boolean mayEdit(Entity entity) {
        return entity instanceof ServerPlayer player
                && player.isCreative()
                && Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(player.createCommandSourceStack());
    }

    static void onBreak(BreakBlockEvent event) {
        Player player = event.getPlayer();
        // Events whose level is not a full Level are let through unchecked.
        if (!(event.getLevel() instanceof Level level)) {
            return;
        }
        // A null player also fails mayEdit, so a guarded block stays intact.
        if (guarded(level, event.getPos()) && !mayEdit(player)) {
            event.setCanceled(true);
        }
    }

    static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level)) {
            return;
        }
        if (guarded(level, event.getPos()) && !mayEdit(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Strip any explosion crater out of guarded content instead of cancelling the blast. */
    static void onExplosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        // Levels with no arena of either kind skip the per-block check entirely.
        if (!InnerWorldArenaLocator.hasArenas(level) && !BattleArenaSites.hasArena(level)) {
            return;
        }
        event.getAffectedBlocks().removeIf(pos -> guarded(level, pos));
    }

    /**
     * Union of the inner-world rule and the battle-arena rule.
     */
    private static boolean guarded(Level level, BlockPos pos) {
        return isProtected(level, pos) || BattleArenaSites.isProtected(level, pos);
    }
}

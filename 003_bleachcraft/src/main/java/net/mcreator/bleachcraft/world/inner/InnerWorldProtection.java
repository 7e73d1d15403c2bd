package net.mcreator.bleachcraft.world.inner;

import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.arena.BattleArenaSites;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Block protection for the Inner Worlds: inside a protected area nobody breaks or places a block;
 * an operator in creative edits freely. Explosions skip protected blocks as well.
 */
public final class InnerWorldProtection {
    private InnerWorldProtection() {
    }

    /**
     * The protection rule. Inside the Inner World dimension the whole dimension is protected;
     * anywhere else only the area within a placed arena's edge is.
     */
    public static boolean isProtected(Level level, BlockPos pos) {
        if (level == null)
            return false;
        if (InnerWorldArenaLocator.isInnerWorld(level))
            return true;
        PlacedArena arena = InnerWorldArenaLocator.at(level, pos);
        // The block centre (+0.5) is tested, so the edge test matches the column the block
        // occupies.
        return arena != null && arena.withinEdge(pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    /** Bypass: server players in creative with game-master permission may edit protected blocks. */
    public static boolean mayEdit(Entity entity) {
        // A null entity or a non-player fails the instanceof check and never bypasses protection.
        return entity instanceof ServerPlayer player && player.isCreative()
                && Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(player.createCommandSourceStack());
    }

    /** Keeps protected blocks out of an explosion's affected list. */
    static void onExplosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        // The cheap presence checks run first, so the per-block filter is skipped in levels with
        // no arenas.
        if (InnerWorldArenaLocator.hasArenas(level) || BattleArenaSites.hasArena(level))
            event.getAffectedBlocks().removeIf(pos -> guarded(level, pos));
        /* In Hueco Mundo, blocks in indestructible biomes are not destroyed by explosions either. */
        if (level instanceof ServerLevel server && BleachDimensions.HUECO_MUNDO.equals(server.dimension()))
            event.getAffectedBlocks().removeIf(
                    pos -> CombatTerrainDestructionService.indestructibleBiome(server, pos));
    }

    static void onBreak(BreakBlockEvent event) {
        Player player = event.getPlayer();
        // With a null player mayEdit is false, so a guarded break is always canceled. guarded is
        // tested before the permission lookup.
        if (event.getLevel() instanceof Level level
                && guarded(level, event.getPos()) && !mayEdit(player)) {
            event.setCanceled(true);
        }
    }

    static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof Level level
                && guarded(level, event.getPos()) && !mayEdit(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Protected by either the Inner World rule or a battle arena site. */
    private static boolean guarded(Level level, BlockPos pos) {
        // Either source suffices, so a battle arena site is protected even outside any Inner World
        // arena.
        return isProtected(level, pos) || BattleArenaSites.isProtected(level, pos);
    }
}

package net.mcreator.bleachcraft.world.inner;

import java.util.function.BooleanSupplier;

import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.arena.BattleArenaSites;
import net.mcreator.bleachcraft.world.inner.arena.ArenaPlan;
import net.mcreator.bleachcraft.world.inner.arena.ArenaPlans;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArena;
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
 * Who may break or place blocks in inner worlds and on arena sites.
 *
 * <p>Only a creative player with game-master permission may edit guarded blocks. Explosions leave
 * guarded blocks untouched.</p>
 */
public final class InnerWorldProtection {

    private InnerWorldProtection() {
    }

    /**
     * Whether the block at {@code pos} in {@code level} belongs to an inner world and may not be
     * altered.
     */
    public static boolean isProtected(Level level, BlockPos pos) {
        if (level == null) {
            return false;
        }
        // The whole inner-world dimension is protected.
        if (InnerWorldArenaLocator.isInnerWorld(level)) {
            return true;
        }
        // Elsewhere, only blocks within a placed arena's edge are protected.
        PlacedArena arena = InnerWorldArenaLocator.at(level, pos);
        // Tests the block's centre, so a block counts as inside only if its middle lies within the
        // edge.
        return arena != null && arena.withinEdge(pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    /**
     * Whether {@code pos} is {@linkplain ArenaPlan breakable decoration} of the arena placed there.
     */
    public static boolean combatDecor(Level level, BlockPos pos) {
        if (level == null) {
            return false;
        }
        PlacedArena placed = InnerWorldArenaLocator.at(level, pos);
        InnerWorldArena arena = placed == null ? null : placed.arena();
        if (arena == null) {
            return false;
        }
        ArenaPlan plan = ArenaPlans.get(arena);
        // Plan coordinates are relative to the arena centre and a floor at y 72.
        return plan.breakableCount() > 0
                && plan.isBreakable(pos.getX() - placed.centerX(),
                        pos.getY() - 72,
                        pos.getZ() - placed.centerZ());
    }

    /** Per-thread flag: whether the current break is being checked on behalf of combat. */
    private static final ThreadLocal<Boolean> COMBAT_QUERY = ThreadLocal.withInitial(() -> false);

    /**
     * Runs {@code check} with the combat flag set, so breakable arena decoration is not guarded
     * while it runs.
     */
    public static boolean asCombat(BooleanSupplier check) {
        // Restores the earlier value rather than false, so a nested call leaves the outer call's
        // flag set. The flag is per thread, so only breaks checked on this thread see it.
        boolean previous = COMBAT_QUERY.get();
        COMBAT_QUERY.set(true);
        try {
            return check.getAsBoolean();
        } finally {
            COMBAT_QUERY.set(previous);
        }
    }

    /** May {@code entity} edit guarded blocks. Only creative game masters may. */
    public static boolean mayEdit(Entity entity) {
        // Any entity that is not a server player, including null, fails the instanceof test and
        // may never edit.
        return entity instanceof ServerPlayer player
                && player.isCreative()
                && Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(player.createCommandSourceStack());
    }

    static void onBreak(BreakBlockEvent event) {
        Player player = event.getPlayer();
        // Editors and unguarded blocks return before the combat check, so the flag only matters
        // for guarded blocks and non-editors.
        if (!(event.getLevel() instanceof Level level)
                || !guarded(level, event.getPos())
                || mayEdit(player)) {
            return;
        }
        // Combat may break the arena's breakable decoration.
        if (COMBAT_QUERY.get() && combatDecor(level, event.getPos())) {
            return;
        }
        // Every other guarded break is cancelled, including decoration broken outside asCombat.
        event.setCanceled(true);
    }

    static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof Level level
                && guarded(level, event.getPos())
                && !mayEdit(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    static void onExplosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        // Guarded blocks are filtered only when the level reports inner-world or battle arenas.
        if (InnerWorldArenaLocator.hasArenas(level) || BattleArenaSites.hasArena(level)) {
            event.getAffectedBlocks().removeIf(pos -> guarded(level, pos));
        }

        // In Hueco Mundo, blocks in indestructible biomes survive explosions.
        if (level instanceof ServerLevel server && BleachDimensions.HUECO_MUNDO.equals(server.dimension())) {
            // This filter is independent of the arena one, so both may remove blocks from the same
            // explosion.
            event.getAffectedBlocks().removeIf(pos -> CombatTerrainDestructionService.indestructibleBiome(server, pos));
        }
    }

    private static boolean guarded(Level level, BlockPos pos) {
        // A block is guarded if either the inner-world rules or a battle arena site protects it.
        return isProtected(level, pos) || BattleArenaSites.isProtected(level, pos);
    }
}

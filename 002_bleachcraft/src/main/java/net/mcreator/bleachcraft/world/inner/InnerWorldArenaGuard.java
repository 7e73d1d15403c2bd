package net.mcreator.bleachcraft.world.inner;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Makes the arena walls walls, server-side.
 * <p>
 * Two jobs:
 * <p>
 * <b>Containment</b> - on every level tick each entity's current arena is
 * compared with the one it was last seen in; crossing into another arena
 * without a pass (and without being exempt) snaps it back to its last
 * position. Any {@link EntityTeleportEvent} within the level that would move
 * a non-exempt entity without a pass into a different arena is cancelled;
 * command teleports instead grant a pass.
 * <p>
 * <b>Visual feedback</b> - wall slams, projectile impacts on boundary
 * blocks, explosions close to a wall and left-clicks on boundary blocks
 * send a {@link InnerWorldPayloads.Strike} so the client can show the
 * barrier being hit there.
 */
public final class InnerWorldArenaGuard {
    /** Wall-slam trigger speed in blocks/tick. */
    private static final double SLAM_SPEED = 0.35;
    private static final int STRIKE_COOLDOWN = 8;
    /** Crossing pass lifetime in ticks (2 s). */
    private static final int PASS_TICKS = 40;

    private static final class State {
        ResourceKey<Level> dimension;
        @Nullable PlacedArena arena;
        Vec3 last;
        double speed;
        long seen = Long.MIN_VALUE;
        long lastStrike = Long.MIN_VALUE;
    }

    /**
     * Weak keys let the state of entities that are gone be collected without explicit cleanup.
     */
    private static final Map<Entity, State> STATES = new WeakHashMap<>();
    /** Entities granted a crossing pass and the game time their pass
     *  expires; consumed when their arena actually changes (see
     *  {@link #allowCrossing}). Weak-keyed like {@link #STATES}. */
    private static final Map<Entity, Long> PASSES = new WeakHashMap<>();

    private InnerWorldArenaGuard() {
    }

    /**
     * Permits the next arena crossing by this entity on the server.
     * The pass expires after {@link #PASS_TICKS} if no crossing happens.
     */
    public static void allowCrossing(Entity entity) {
        if (entity != null && !entity.level().isClientSide()) {
            // The pass runs through tick now + 40. One granted at tick 1000 still counts at 1040
            // and lapses from 1041.
            PASSES.put(entity, entity.level().getGameTime() + PASS_TICKS);
        }
    }

    /**
     * Entities the containment never touches: spectators and creative-mode
     * players.
     */
    private static boolean exempt(Entity entity) {
        if (entity.isSpectator()) {
            return true;
        }
        return entity instanceof Player player && player.isCreative();
    }

    private static boolean hasPass(Entity entity, long now) {
        Long until = PASSES.get(entity);
        if (until == null) {
            return false;
        }
        // Expired passes are removed lazily, only when they are looked up.
        if (until < now) {
            PASSES.remove(entity);
            return false;
        }
        return true;
    }

    private static @Nullable PlacedArena arenaOf(ServerLevel level, Vec3 p) {
        return InnerWorldArenaLocator.containing(level, p.x, p.y, p.z);
    }

    private static boolean same(@Nullable PlacedArena a, @Nullable PlacedArena b) {
        // Two nulls count as the same, so moving around outside every arena never counts as a
        // crossing.
        return a == null ? b == null : a.equals(b);
    }

    static void onLevelTick(LevelTickEvent.Post event) {
        // Levels without arenas are skipped entirely. An entity that comes back after such a gap
        // is treated as newly arrived.
        if (!(event.getLevel() instanceof ServerLevel level) || !InnerWorldArenaLocator.hasArenas(level)) {
            return;
        }
        long now = level.getGameTime();
        for (Entity entity : level.getAllEntities()) {
            // Dropped items and experience orbs are never contained.
            if (entity == null || entity.isRemoved() || entity instanceof ItemEntity
                    || entity instanceof ExperienceOrb) {
                continue;
            }
            Vec3 pos = entity.position();
            PlacedArena arena = arenaOf(level, pos);
            State state = STATES.get(entity);
            // an entity not seen last tick in this dimension counts as newly arrived
            boolean arrived = state == null || !level.dimension().equals(state.dimension) || state.seen < now - 1;
            if (state != null) {
                state.seen = now;
            }
            if (arrived) {
                // first sighting, dimension change or gap in sightings: adopt
                state = state == null ? new State() : state;
                state.dimension = level.dimension();
                state.arena = arena;
                state.last = pos;
                state.speed = 0;
                state.seen = now;
                STATES.put(entity, state);
                continue;
            }
            // Entering or leaving open space (a null arena) also counts as a crossing.
            if (!same(state.arena, arena)) {
                if (exempt(entity) || hasPass(entity, now)) {
                    // crossing allowed: consume the pass and adopt the new arena
                    PASSES.remove(entity);
                    state.arena = arena;
                } else {
                    snapBack(level, entity, state, pos, now);
                    // Skipping the updates below keeps state.last at the pre-crossing position and
                    // state.arena at the old arena, so the next tick compares against them.
                    continue;
                }
            }
            // This runs before the speed update, so a slam is judged on the speed recorded the
            // tick before.
            slamCheck(level, entity, state, now);
            state.speed = entity.getDeltaMovement().horizontalDistance();
            state.last = pos;
        }
    }

    private static void snapBack(ServerLevel level, Entity entity, State state, Vec3 tried, long now) {
        // An entity that was outside every arena takes the arena at the target x/z as its wall,
        // whatever the height.
        PlacedArena wall = state.arena != null ? state.arena : InnerWorldArenaLocator.at(level, tried.x, tried.z);
        if (entity instanceof Projectile) {
            // Projectiles are removed rather than moved back.
            entity.discard();
        } else if (entity instanceof ServerPlayer player) {
            // An empty relative set makes the position absolute. Rotation is kept.
            player.teleportTo(level, state.last.x, state.last.y, state.last.z, Set.of(), player.getYRot(), player.getXRot(), false);
            player.setDeltaMovement(Vec3.ZERO);
            // This makes the server resend the zeroed motion to the client.
            player.hurtMarked = true;
        } else {
            entity.teleportTo(state.last.x, state.last.y, state.last.z);
            entity.setDeltaMovement(Vec3.ZERO);
        }
        if (wall != null) {
            // The strike is aimed at 60% of the entity's height above its restored position.
            strike(level, entity, state, wall.nearestWallPoint(state.last.add(0, entity.getBbHeight() * 0.6, 0)), 1.0F, now);
        }
    }

    private static void slamCheck(ServerLevel level, Entity entity, State state, long now) {
        if (!(entity instanceof LivingEntity) || state.arena == null) {
            return;
        }
        // The speed is the previous tick's horizontal speed in blocks/tick.
        if (!entity.horizontalCollision || state.speed < SLAM_SPEED) {
            return;
        }
        // only entities that actually touch the arena's wall
        Vec3 chest = entity.position().add(0, entity.getBbHeight() * 0.6, 0);
        // Allowed gap is half the width plus 0.6. For a 0.6-wide player that is 0.9 blocks from
        // the wall.
        if (state.arena.distanceToWall(chest.x, chest.z) > entity.getBbWidth() * 0.5 + 0.6) {
            return;
        }
        strike(level, entity, state, state.arena.nearestWallPoint(chest),
                (float) Math.min(1.5, state.speed / 0.6), now);
    }

    private static void strike(ServerLevel level, @Nullable Entity entity, @Nullable State state,
                               Vec3 at, float strength, long now) {
        if (state != null) {
            if (state.lastStrike != Long.MIN_VALUE && now - state.lastStrike < STRIKE_COOLDOWN) {
                return;
            }
            state.lastStrike = now;
        }
        if (entity != null) {
            Instances.as(entity, () -> InnerWorldPayloads.sendStrike(level, at, strength));
        } else {
            InnerWorldPayloads.sendStrike(level, at, strength);
        }
    }

    /** Sends a strike at the nearest wall point of the arena at this position, without cooldown. */
    public static void strikeAt(ServerLevel level, Vec3 at, float strength) {
        // Uses only x/z, so the height of the point does not matter.
        PlacedArena arena = InnerWorldArenaLocator.at(level, at.x, at.z);
        if (arena != null) {
            InnerWorldPayloads.sendStrike(level, arena.nearestWallPoint(at), strength);
        }
    }

    static void onTeleport(EntityTeleportEvent event) {
        Entity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // These are handled before the dimension check, so a command teleport to another dimension
        // also grants a pass.
        if (event instanceof EntityTeleportEvent.TeleportCommand || event instanceof EntityTeleportEvent.SpreadPlayersCommand) {
            // command teleports are allowed: grant a crossing pass
            allowCrossing(entity);
            return;
        }
        // A null target level is treated as this level.
        if (event.getTargetLevel() != null && event.getTargetLevel() != level) {
            return; // travel to another dimension is not guarded here
        }
        if (!InnerWorldArenaLocator.hasArenas(level) || exempt(entity)
                || hasPass(entity, level.getGameTime())) {
            return;
        }
        PlacedArena from = arenaOf(level, entity.position());
        PlacedArena to = arenaOf(level, event.getTarget());
        if (same(from, to)) {
            return;
        }
        event.setCanceled(true);
        // When leaving open space, the destination arena provides the wall.
        PlacedArena wall = from != null ? from : to;
        if (wall != null) {
            InnerWorldPayloads.sendStrike(level, wall.nearestWallPoint(event.getTarget()), 1.0F);
        }
    }

    static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (!(projectile.level() instanceof ServerLevel level) || !InnerWorldArenaLocator.hasArenas(level)) {
            return;
        }
        HitResult hit = event.getRayTraceResult();
        if (hit.getType() != HitResult.Type.BLOCK || !(hit instanceof BlockHitResult block)) {
            return;
        }
        // Only barrier blocks on an arena boundary react. Other block hits are ignored.
        if (isBoundaryBlock(level, block.getBlockPos())) {
            strikeAt(level, hit.getLocation(), 0.8F);
        }
    }

    static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) {
            return;
        }
        BlockPos pos = event.getPos();
        if (!isBoundaryBlock(level, pos)) {
            return;
        }
        // A missing face falls back to UP.
        Direction face = event.getFace() == null ? Direction.UP : event.getFace();
        // Offsets half a block from the centre onto the clicked face. A north face gives z - 0.5.
        Vec3 at = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        // State is null for a player not yet seen by the tick handler.
        State state = STATES.get(event.getEntity());
        strike(level, event.getEntity(), state, at, 0.7F, level.getGameTime());
    }

    static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !InnerWorldArenaLocator.hasArenas(level)) {
            return;
        }
        Vec3 c = event.getExplosion().center();
        PlacedArena arena = InnerWorldArenaLocator.containing(level, c.x, c.y, c.z);
        // Only explosions inside an arena and within 6 blocks horizontally of its wall strike.
        if (arena != null && arena.distanceToWall(c.x, c.z) < 6.0) {
            InnerWorldPayloads.sendStrike(level, arena.nearestWallPoint(c), 1.3F);
        }
    }

    /** Whether the block is a barrier block belonging to an arena's boundary wall. */
    public static boolean isBoundaryBlock(Level level, BlockPos pos) {
        // The cheap block check runs first. The arena lookup only happens for barriers.
        if (!level.getBlockState(pos).is(Blocks.BARRIER)) {
            return false;
        }
        PlacedArena arena = InnerWorldArenaLocator.at(level, pos);
        // x and z are relative to the arena centre, while y stays absolute.
        return arena != null && InnerWorldArenaLayout.isBoundaryBlock(
                pos.getX() - arena.centerX(), pos.getY(), pos.getZ() - arena.centerZ());
    }
}

/*
 * Spawns ambient hollows near players on a fixed tick interval, in the overworld, the Soul Society
 * and Silbern. After the dimension, config, interval and player checks pass, each eligible player
 * rolls the configured chance. The code then counts hollow mobs in a wide box and a near box
 * around that player, skipping the player when either cap is reached. trySpawn makes a few
 * attempts at a random column 28 to 64 blocks away. It adds at most one starter hollow per player
 * per firing.
 */
package net.mcreator.bleachcraft.entity;

import java.util.List;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.story.quest.OrderSites;
import net.mcreator.bleachcraft.story.quest.StarterHollows;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.inner.HoloWalls;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class WorldHollowSpawner {
    private WorldHollowSpawner() {
    }

    // Placement geometry; the densities come from BleachServerConfig.AmbientHollows.
    static final int MIN_RADIUS = 28;
    static final int MAX_RADIUS = 64;
    static final int NEARBY = 96;
    static final int WIDE = 256;
    static final int ATTEMPTS = 4;

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Ambient Hollows appear only in the overworld, the Soul Society and Silbern.
        if (!(event.getLevel() instanceof ServerLevel level) || level.players().isEmpty()) return;
        boolean overworld = Level.OVERWORLD.equals(level.dimension());
        if (!overworld && !BleachDimensions.SOUL_SOCIETY.equals(level.dimension())
                && !BleachDimensions.SILBERN.equals(level.dimension())) return;
        if (!BleachServerConfig.hollowSpawnsEnabled(level.dimension())) return;
        BleachServerConfig.AmbientHollows config = BleachServerConfig.ambientHollows(false);
        // The interval is clamped to at least 1 so the modulo is defined. An interval of 200 fires
        // on every game time that is a multiple of 200.
        if (config.chance() <= 0.0D || level.getGameTime() % Math.max(1, config.interval()) != 0L) return;
        List<ServerPlayer> players = level.players().stream().filter(WorldHollowSpawner::eligible).toList();
        if (players.isEmpty()) return;
        // For example, 3 players with widePerPlayer 4, nearbyCap 6 and wideMax 20 give min(20,
        // max(6, 12)) = 12. A single player still gets at least the near cap, unless wideMax is
        // lower.
        int wideCap = Math.min(config.wideMax(),
                Math.max(config.nearbyCap(), players.size() * config.widePerPlayer()));
        for (ServerPlayer player : players) {
            // Each player rolls on their own, and players inside a hollow-free zone never get a
            // spawn.
            if (level.getRandom().nextDouble() > config.chance()
                    || BleachServerConfig.hollowFreeZone(level.dimension(), player.getX(), player.getZ())) continue;
            // One query in the wide cube serves both caps, because the near count is filtered from
            // the same list.
            List<Entity> wide = level.getEntities((Entity) null,
                    new AABB(player.blockPosition()).inflate(WIDE), BleachServerConfig::isHollowMob);
            if (wide.size() >= wideCap) continue;
            AABB near = new AABB(player.blockPosition()).inflate(NEARBY);
            if (wide.stream().filter(entity -> near.intersects(entity.getBoundingBox())).count() >= config.nearbyCap()) continue;
            trySpawn(level, player);
        }
    }

    private static boolean eligible(ServerPlayer player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    private static void trySpawn(ServerLevel level, ServerPlayer player) {
        RandomSource random = level.getRandom();
        // Returns after the first successful spawn. If all four attempts fail, nothing is spawned
        // for this player.
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // The distance is uniform in [28, 64), so spawns never land inside 28 blocks of the
            // player.
            double distance = MIN_RADIUS + random.nextDouble() * (MAX_RADIUS - MIN_RADIUS);
            int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
            // The shift by four turns block coordinates into chunk coordinates, so columns in
            // unloaded chunks are skipped.
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            if (BleachServerConfig.hollowFreeZone(level.dimension(), x, z)) continue;
            // Skip spots inside or close to an arena.
            if (HoloWalls.inArena(level, x, z, 4.0)) continue;
            // The heightmap gives the first free y above the top solid non-leaf block, so the
            // block below is the surface, and that surface must not be fluid.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (!level.getFluidState(new BlockPos(x, y, z).below()).isEmpty()) continue;
            // One time in four the BEAST pool is used, and otherwise the DEMI pool, with a random
            // int and double passed along to pick.
            String id = StarterHollows.pick(random.nextInt(4) == 0 ? StarterHollows.BEAST : StarterHollows.DEMI,
                    random.nextInt(8), random.nextDouble());
            Entity entity = OrderSites.create(level, id);
            // A result that is not a Mob, null included, uses up this attempt.
            if (!(entity instanceof Mob mob)) continue;
            // Find a safe standing spot near the chosen column.
            Vec3 feet = OrderSites.safeSpot(level, x, z, 2.0, random,
                    entity.getDimensions(entity.getPose()));
            entity.snapTo(feet.x, feet.y, feet.z, random.nextFloat() * 360.0F, 0.0F);
            // Checked again after placement, because the spot found near the column may still
            // overlap blocks or liquid.
            if (!level.noCollision(entity) || level.containsAnyLiquid(entity.getBoundingBox())) continue;
            // A failure during finalizeSpawn is swallowed, so the entity is still added to the
            // level.
            try {
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                        EntitySpawnReason.NATURAL, null);
            } catch (RuntimeException ignored) {
            }
            level.addFreshEntity(entity);
            return;
        }
    }
}

/*
 * Runs the merchant's arrival clock. Every 100 server ticks, each of the three listed dimensions
 * that has a live, non-spectating player is checked for a new day. On a new day, with no merchant
 * present, it rolls against the stored chance. A win picks one such player at random, finds a free
 * spot 24 to 48 blocks away and spawns a merchant facing that player. The merchant's UUID and
 * leave time are then recorded so that present can still count him while he is unloaded. forceRoll
 * and spawnNear bypass the clock, and left and present clear the record once he is gone.
 */
package net.mcreator.bleachcraft.merchant;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.arena.BattleArenaSites;
import net.mcreator.bleachcraft.world.inner.HoloWalls;
import net.mcreator.bleachcraft.world.inner.InnerWorldProtection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Decides when the wandering merchant comes: once per day and dimension, at the stored chance.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class WanderingMerchantSpawner {

    /** The dimensions the merchant visits. */
    public static final Set<ResourceKey<Level>> DIMENSIONS = Set.of(
            BleachDimensions.SOUL_SOCIETY,
            BleachDimensions.SILBERN,
            BleachDimensions.HUECO_MUNDO);

    /** How often, in server ticks, the dimensions are checked. */
    static final int PERIOD = 100;

    /** Spots tried per spawn before giving up. */
    static final int SPOT_TRIES = 24;

    private WanderingMerchantSpawner() {
    }

    /** Nothing may target the merchant. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTarget(LivingChangeTargetEvent event) {
        // Cancelling keeps the mob's previous target, so no mob ever switches onto the merchant.
        if (event.getNewAboutToBeSetTarget() instanceof WanderingMerchantEntity) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Checks only on multiples of 100 ticks, which is every 5 seconds at 20 ticks per second.
        if (server.getTickCount() % PERIOD != 0) {
            return;
        }
        for (ResourceKey<Level> key : DIMENSIONS) {
            ServerLevel level = server.getLevel(key);
            // No player, no roll.
            if (level == null || players(level).isEmpty()) {
                continue;
            }
            WanderingMerchantSavedData data = WanderingMerchantSavedData.get(level);
            WanderingMerchantSavedData.Dimension state = data.of(level);
            // Floors the game time by 24000, so a game time of 50000 gives day 2.
            long day = WanderingMerchantRules.day(level.getGameTime());
            // The same day was already handled, so each dimension rolls at most once per day.
            if (state.lastDay == day) {
                continue;
            }
            // The day is recorded before the presence check and the roll. A present merchant or a
            // roll that throws still uses up the day, so nothing retries every 100 ticks.
            state.lastDay = day;
            data.setDirty();
            // A merchant still present means no roll today.
            if (present(level, data, state)) {
                continue;
            }
            try {
                roll(level, data, state);
            } catch (RuntimeException failed) {
                // A failed roll must not stop the server ticking.
                BleachcraftMod.LOGGER.warn("Wandering merchant roll failed in {}", key.identifier(),
                        failed);
            }
        }
    }

    /** One roll. Returns the merchant if he arrived. */
    private static @Nullable Entity roll(ServerLevel level, WanderingMerchantSavedData data,
            WanderingMerchantSavedData.Dimension state) {
        double chance = WanderingMerchantRules.clamp(state.chance);
        Entity spawned = null;
        if (level.getRandom().nextDouble() < chance) {
            List<ServerPlayer> players = players(level);
            if (!players.isEmpty()) {
                // If no free spot is found, spawnAround returns null and the roll counts as no
                // arrival, so the chance still climbs.
                spawned = spawnAround(players.get(level.getRandom().nextInt(players.size())));
            }
        }
        // For example, a chance of 0.25 that misses becomes 0.5, then 0.75, and stays there until
        // an arrival resets it to 0.25.
        state.chance = WanderingMerchantRules.nextChance(chance, spawned != null);
        data.setDirty();
        BleachcraftMod.LOGGER.info("Wandering merchant roll in {} at {}%: {}; next {}%",
                level.dimension().identifier(), Math.round(chance * 100),
                spawned != null ? "arrived" : "no", Math.round(state.chance * 100));
        return spawned;
    }

    /**
     * One roll on demand, outside the daily clock; it still counts as today's roll.
     */
    public static @Nullable Entity forceRoll(ServerLevel level) {
        // When any of these holds, nothing is returned and the state is left untouched.
        if (level == null || !DIMENSIONS.contains(level.dimension()) || players(level).isEmpty()) {
            return null;
        }
        WanderingMerchantSavedData data = WanderingMerchantSavedData.get(level);
        WanderingMerchantSavedData.Dimension state = data.of(level);
        // Marks today as rolled, so the daily tick skips this dimension until the next day.
        state.lastDay = WanderingMerchantRules.day(level.getGameTime());
        data.setDirty();
        return present(level, data, state) ? null : roll(level, data, state);
    }

    /** The current chance; reading it changes nothing. */
    public static double chance(ServerLevel level) {
        return WanderingMerchantRules.clamp(WanderingMerchantSavedData.get(level).of(level).chance);
    }

    /**
     * Brings a merchant near the player in any dimension, sending the current one away first.
     */
    public static @Nullable Entity spawnNear(ServerPlayer player) {
        // Works in any dimension, including those the daily roll skips, and changes neither the
        // chance nor the day.
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return null;
        }
        WanderingMerchantSavedData data = WanderingMerchantSavedData.get(level);
        WanderingMerchantSavedData.Dimension state = data.of(level);
        // Only one merchant at a time: the old one leaves before the new one arrives.
        if (state.merchant != null
                && level.getEntity(state.merchant) instanceof WanderingMerchantEntity old && old.isAlive()) {
            StoryNpcPlacement.leave(old);
        }
        return spawnAround(player);
    }

    /** Spawns a merchant at a free spot near the player, facing them. */
    private static @Nullable Entity spawnAround(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return null;
        }
        BlockPos spot = findSpot(level, player.blockPosition(), level.getRandom());
        if (spot == null) {
            BleachcraftMod.LOGGER.info("Wandering merchant: no free spot near {}",
                    player.getGameProfile().name());
            return null;
        }
        Vec3 at = Vec3.atBottomCenterOf(spot);
        // Yaw 0 faces +Z. With the player straight ahead along +Z, dx is 0 and dz is positive, so
        // atan2 gives 0 and he faces the player.
        float yaw = (float) Math.toDegrees(Math.atan2(-(player.getX() - at.x), player.getZ() - at.z));
        return spawnAt(level, at, yaw);
    }

    static @Nullable WanderingMerchantEntity spawnAt(ServerLevel level, Vec3 at, float yaw) {
        WanderingMerchantEntity merchant = WanderingMerchantRegistry.WANDERING_MERCHANT.get()
                .create(level, EntitySpawnReason.EVENT);
        if (merchant == null) {
            return null;
        }
        // The look seed is drawn from 0 to Integer.MAX_VALUE minus 1.
        merchant.setupNew(level.getRandom().nextInt(Integer.MAX_VALUE), level.getGameTime());
        merchant.snapTo(at.x, at.y, at.z, yaw, 0);
        // Head and body are set to the same yaw as the entity, so all three face the player from
        // the start.
        merchant.setYHeadRot(yaw);
        merchant.setYBodyRot(yaw);
        // If the level refuses the entity, nothing is recorded and no merchant is reported.
        if (!level.addFreshEntity(merchant)) {
            return null;
        }
        WanderingMerchantSavedData data = WanderingMerchantSavedData.get(level);
        WanderingMerchantSavedData.Dimension state = data.of(level);
        // Overwrites any earlier record, so only the newest merchant counts as present.
        state.merchant = merchant.getUUID();
        state.leaveAt = merchant.leaveAt();
        data.setDirty();
        BleachcraftMod.LOGGER.info("Wandering merchant arrived in {} at {} (look seed {})",
                level.dimension().identifier(), BlockPos.containing(at), merchant.seed());
        return merchant;
    }

    /** The merchant is gone; clears the record if it was this one. */
    static void left(ServerLevel level, WanderingMerchantEntity merchant) {
        WanderingMerchantSavedData data = WanderingMerchantSavedData.get(level);
        WanderingMerchantSavedData.Dimension state = data.of(level);
        // state.merchant may be null, and equals then gives false. The check also stops an old
        // merchant sent away by spawnNear from wiping the record of his replacement.
        if (merchant.getUUID().equals(state.merchant)) {
            state.merchant = null;
            state.leaveAt = 0;
            data.setDirty();
        }
    }

    /** Whether the recorded merchant of {@code state} is still present, clearing the record if not. */
    private static boolean present(ServerLevel level, WanderingMerchantSavedData data,
            WanderingMerchantSavedData.Dimension state) {
        if (state.merchant == null) {
            return false;
        }
        // getEntity finds only loaded entities, so an unloaded merchant gives null here.
        Entity loaded = level.getEntity(state.merchant);
        if (loaded instanceof WanderingMerchantEntity merchant) {
            // A loaded merchant counts as present only while he is alive and sentOn is false.
            if (merchant.isAlive() && !merchant.sentOn()) {
                return true;
            }
        } else if (loaded == null && level.getGameTime() < state.leaveAt) {
            // Not loaded but not yet due to leave: still counts as present.
            return true;
        }
        // Reached when he is dead, sentOn is true, the UUID belongs to something else, or he is
        // unloaded and past leaveAt.
        state.merchant = null;
        state.leaveAt = 0;
        data.setDirty();
        return false;
    }

    private static List<ServerPlayer> players(ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            // Dead players and spectators neither enable a roll nor get picked as the spawn
            // target.
            if (!player.isSpectator() && player.isAlive()) {
                out.add(player);
            }
        }
        return out;
    }

    /**
     * A free standing spot near {@code around}, or {@code null} after {@link #SPOT_TRIES} tries.
     *
     * <p>In dimensions with a ceiling the heightmap would find the roof, so there the search
     * goes a short way up and down from the player's height instead.
     */
    static @Nullable BlockPos findSpot(ServerLevel level, BlockPos around, RandomSource random) {
        boolean ceiling = level.dimensionType().hasCeiling();
        for (int attempt = 0; attempt < SPOT_TRIES; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = WanderingMerchantRules.SPAWN_MIN
                    + random.nextDouble() * (WanderingMerchantRules.SPAWN_MAX - WanderingMerchantRules.SPAWN_MIN);
            // A point on a ring around the player; for example, angle 0 at distance 30 gives x
            // plus 30 and the same z.
            int x = around.getX() + (int) Math.round(Math.cos(angle) * distance);
            int z = around.getZ() + (int) Math.round(Math.sin(angle) * distance);
            // Skips points whose chunk is not loaded and points that HoloWalls.inArena reports.
            if (!level.hasChunk(x >> 4, z >> 4) || HoloWalls.inArena(level, x, z, 4)) {
                continue;
            }
            if (ceiling) {
                // Tries heights in the order y, y+1, y-1, y+2, y-2 and so on up to 12 either way,
                // so the nearest level wins and higher beats lower at equal distance.
                for (int dy = 0; dy <= 12; dy++) {
                    for (int sign : dy == 0 ? new int[]{1} : new int[]{1, -1}) {
                        BlockPos feet = new BlockPos(x, around.getY() + sign * dy, z);
                        if (standable(level, feet)) {
                            return feet;
                        }
                    }
                }
            } else {
                // The heightmap gives the first y above the topmost motion-blocking, non-leaf
                // block, so the feet rest on the surface.
                BlockPos feet = new BlockPos(x, level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                if (standable(level, feet)) {
                    return feet;
                }
            }
        }
        return null;
    }

    static boolean standable(ServerLevel level, BlockPos feet) {
        // Rejects feet at or below the world bottom, and places with no room for the block above
        // the head.
        if (feet.getY() <= level.getMinY() || feet.getY() + 2 > level.getMaxY()) {
            return false;
        }
        BlockPos below = feet.below();
        BlockPos head = feet.above();
        // The block below must offer a sturdy top face to stand on.
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
            return false;
        }
        if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                || !level.getBlockState(head).getCollisionShape(level, head).isEmpty()) {
            return false;
        }
        if (!level.getFluidState(below).isEmpty() || !level.getFluidState(feet).isEmpty()
                || !level.getFluidState(head).isEmpty()) {
            return false;
        }
        if (InnerWorldProtection.isProtected(level, feet)
                || BattleArenaSites.isProtected(level, feet)) {
            return false;
        }
        // A box 0.6 wide and 1.8 tall, centred in the block, the same size the entity type
        // registers.
        AABB body = new AABB(feet.getX() + 0.2, feet.getY(), feet.getZ() + 0.2,
                feet.getX() + 0.8, feet.getY() + 1.8, feet.getZ() + 0.8);
        return level.noCollision(body) && !level.containsAnyLiquid(body);
    }
}

package net.mcreator.bleachcraft.world;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.worldgen.hueco.lasnoches.LasNochesCityLayout;
import net.mcreator.bleachcraft.worldgen.silbern.city.SilbernCityLayout;
import net.mcreator.bleachcraft.worldgen.soulsociety.seireitei.SeireiteiCityLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Places a player safely in a target dimension. A safe arrival is searched for a few steps per
 * server tick; once found, the player is dropped onto it from up to {@link #SKY_DROP} blocks above,
 * with fall damage cancelled for that landing. Arrivals inside the anchored cities are searched in
 * the street band from {@link #cityBand}; everywhere else a surface landing is used.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SafeLanding {

    /** Maximum height above the found floor that a landing is dropped from. */
    public static final int SKY_DROP = 12;
    /** Game ticks during which the first fall after a dropped landing deals no damage. */
    public static final int GUARD_TICKS = 200;
    /**
     * Stores the game-time deadline in persistent data; a missing key reads as 0, which means no
     * guard is armed.
     */
    private static final String KEY_GUARD = "bc_safe_landing_guard_until";

    /**
     * This is sixty seconds of wall-clock time measured with nanoTime, not game ticks, so a
     * lagging server still gives up on schedule.
     */
    private static final long TIMEOUT_NANOS = 60_000_000_000L;
    /**
     * At most this many searches advance per tick, shared round-robin across all pending players.
     */
    private static final int STEPS_PER_TICK = 4;

    /**
     * Keyed weakly by server, so a discarded server does not keep its queue alive. Entries are
     * also removed once a queue empties. The map is not synchronized and is only touched on the
     * server thread.
     */
    private static final Map<MinecraftServer, LinkedHashMap<UUID, Pending>> PENDING = new WeakHashMap<>();

    /** Delivers the terminal outcome after pending ownership has been released. */
    @FunctionalInterface
    public interface Landed {
        void done(boolean landed);
    }

    private SafeLanding() {
    }

    /** Starts a validated landing. At most one pending landing is accepted per player across dimensions. */
    public static boolean land(ServerPlayer player, ResourceKey<Level> targetDim, BlockPos anchor,
                               float yaw, float pitch, BooleanSupplier stillValid, @Nullable Landed done) {
        return land(player, targetDim, anchor, null, yaw, pitch, stillValid, done);
    }

    /** Starts a landing; when {@code near} is given, the search looks around that position instead of the anchor column. */
    public static boolean land(ServerPlayer player, ResourceKey<Level> targetDim, BlockPos anchor,
                               @Nullable Vec3 near, float yaw, float pitch,
                               BooleanSupplier stillValid, @Nullable Landed done) {
        if (player == null || targetDim == null || anchor == null || player.level().isClientSide()) return false;
        MinecraftServer server = player.level().getServer();
        // The server-thread check keeps every queue mutation on the tick thread.
        if (server == null || !server.isSameThread() || BleachDimensions.isSealed(targetDim)) return false;
        ServerLevel level = server.getLevel(targetDim);
        if (level == null) return false;
        LinkedHashMap<UUID, Pending> queue = PENDING.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        // A second request for the same player is rejected and leaves the first one untouched,
        // whatever dimension either targets.
        if (queue.containsKey(player.getUUID())) return false;
        EntityDimensions dims = player.getDimensions(Pose.STANDING);
        // Snapshots object identities at request time; stillOwned later cancels the landing if any
        // of them has been replaced.
        RequestOwnership owner = new RequestOwnership(player, BleachcraftModVariables.get(player),
                activeSlot(player), player.level(), level);
        AsyncSafeArrivalResolver.Search search = near != null
                ? AsyncSafeArrivalResolver.near(level, player, near, dims)
                : search(level, player, anchor, dims);
        queue.put(player.getUUID(), new Pending(player, level, search, dims, yaw, pitch, stillValid, done, owner));
        return true;
    }

    public static boolean isPending(ServerPlayer player) {
        LinkedHashMap<UUID, Pending> queue = player == null || player.level().getServer() == null
                ? null : PENDING.get(player.level().getServer());
        return queue != null && queue.containsKey(player.getUUID());
    }

    public static AsyncSafeArrivalResolver.Search search(ServerLevel level, ServerPlayer player,
                                                         BlockPos anchor, EntityDimensions dims) {
        double[] band = cityBand(level.dimension(), anchor.getX(), anchor.getZ());
        return band != null
                ? AsyncSafeArrivalResolver.band(level, player, anchor, band[0], band[1], dims)
                : AsyncSafeArrivalResolver.surface(level, player, anchor, Optional.empty(), dims);
    }

    /**
     * Returns {@code {floorTop, floorTop + 4}} for arrivals inside an anchored city, or {@code null}
     * to use a surface landing. Seireitei and Las Noches are only scanned when present and the
     * arrival lies inside their bounds.
     */
    public static double @Nullable [] cityBand(ResourceKey<Level> dim, int x, int z) {
        if (BleachDimensions.SOUL_SOCIETY.equals(dim) && SeireiteiCityLayout.CITY.present()
                && SeireiteiCityLayout.pastWall(x, z) < 0.0) {
            return streetBand(77);
        }
        if (BleachDimensions.SILBERN.equals(dim) && SilbernCityLayout.insideWall(x, z)) {
            return streetBand(77);
        }
        if (BleachDimensions.HUECO_MUNDO.equals(dim) && LasNochesCityLayout.present()
                && LasNochesCityLayout.past(x, z) < 0.0) {
            return streetBand(91);
        }
        return null;
    }

    /** Scan band for a city street: from {@code floorTop} through the 4 blocks above it. */
    static double[] streetBand(int floorTop) {
        return new double[]{floorTop, floorTop + 4};
    }

    /**
     * Teleports the player onto a found arrival, dropped from up to {@link #SKY_DROP} blocks above it.
     * Rejects invalid angles, an arrival that is no longer safe and loaded, or a request that is no
     * longer valid.
     */
    public static boolean arriveFromAbove(ServerPlayer player, ServerLevel level, SafeArrival floor,
                                          float yaw, float pitch, EntityDimensions dims,
                                          BooleanSupplier stillValid) {
        if (player == null || level == null || floor == null || !Float.isFinite(yaw) || !Float.isFinite(pitch)
                || Math.abs(pitch) > 90f || !SafeArrivalResolver.isSafeLoaded(level, player, floor.feet(), dims)
                || !stillValid.getAsBoolean()) return false;
        int drop = dropHeight(level, player, floor.feet(), dims);
        Vec3 at = floor.feet().add(0, drop, 0);
        // An empty relative-flag set makes every coordinate and angle absolute.
        if (!player.teleportTo(level, at.x, at.y, at.z, Set.of(), yaw, pitch, false)) return false;
        // Clearing fall distance and velocity makes the drop start from rest, and hurtMarked
        // pushes that motion to the client.
        player.fallDistance = 0F;
        player.setDeltaMovement(0, 0, 0);
        player.hurtMarked = true;
        // A zero-height placement cannot fall, so it arms no guard.
        if (drop > 0) guard(player);
        return true;
    }

    /** Height above the floor to drop from, capped by SKY_DROP and the world ceiling. */
    static int dropHeight(ServerLevel level, ServerPlayer player, Vec3 feet, EntityDimensions dims) {
        // This can be zero or negative near the ceiling, and clearDrop then returns 0. For
        // example, maxY 320 with a body top of 318.2 gives floor(1.8) = 1.
        int byCeiling = (int) Math.floor(level.getMaxY() - dims.makeBoundingBox(feet).maxY);
        int hi = clearDrop(level, dims.makeBoundingBox(feet), Math.min(SKY_DROP, byCeiling));
        while (hi > 0 && !level.noCollision(player, dims.makeBoundingBox(feet.add(0, hi, 0)))) hi--;
        return hi;
    }

    /** Counts the open one-block slices directly above the body, up to {@code hi}; solid or liquid cells stop it. */
    static int clearDrop(BlockGetter level, AABB body, int hi) {
        int h = 0;
        // Whole one-block slices only; a negative or zero limit yields 0.
        while (h + 1 <= hi) {
            AABB slice = new AABB(body.minX, body.maxY + h, body.minZ, body.maxX, body.maxY + h + 1, body.maxZ);
            if (!open(level, slice)) break;
            h++;
        }
        return h;
    }

    /** No collision shape and no fluid occupies any cell intersecting the box. */
    private static boolean open(BlockGetter level, AABB box) {
        // Shrinking the upper bounds keeps a box that ends exactly on a block boundary out of the
        // next cell, so maxY 65.0 scans up to y 64, not 65.
        final double eps = 1.0e-7;
        for (BlockPos p : BlockPos.betweenClosed(
                Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.floor(box.maxX - eps), Mth.floor(box.maxY - eps), Mth.floor(box.maxZ - eps))) {
            BlockState state = level.getBlockState(p);
            if (!state.getFluidState().isEmpty() || !state.getCollisionShape(level, p).isEmpty()) return false;
        }
        return true;
    }

    /** Arms the arrival guard for {@link #GUARD_TICKS} game ticks. */
    public static void guard(ServerPlayer player) {
        player.getPersistentData().putLong(KEY_GUARD, player.level().getGameTime() + GUARD_TICKS);
    }

    /**
     * Consumes the arrival guard on the next fall and cancels that fall's damage if the guard
     * has not yet expired.
     */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Zero means unarmed.
        long until = player.getPersistentData().getLongOr(KEY_GUARD, 0L);
        if (until == 0L) return;
        // The guard is consumed by the first fall even if it has already expired, so it never
        // lingers for a later fall.
        player.getPersistentData().remove(KEY_GUARD);
        // The deadline itself still counts as guarded.
        if (player.level().getGameTime() <= until) {
            event.setDistance(0.0F);
            event.setDamageMultiplier(0.0F);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        LinkedHashMap<UUID, Pending> queue = PENDING.get(server);
        if (queue == null) return;
        // A copy is needed because finish removes entries during iteration.
        for (Pending pending : List.copyOf(queue.values())) {
            try {
                // Ownership, validity and timeout are checked for every entry each tick, including
                // those not advanced this tick.
                if (!pending.stillOwned() || !pending.stillValid.getAsBoolean()
                        || System.nanoTime() - pending.started >= TIMEOUT_NANOS) {
                    finish(queue, pending, false);
                }
            } catch (RuntimeException failure) {
                BleachcraftMod.LOGGER.warn("[SafeLanding] Landing validation failed for {}", pending.player.getUUID(), failure);
                finish(queue, pending, false);
            }
        }
        // Round-robin: take the oldest entry, move it to the back, and advance its search one step.
        int steps = Math.min(STEPS_PER_TICK, queue.size());
        for (int step = 0; step < steps && !queue.isEmpty(); step++) {
            Pending pending = queue.values().iterator().next();
            // Removing before putting is what moves the entry to the back; a put on an existing
            // key keeps its insertion position.
            queue.remove(pending.player.getUUID());
            queue.put(pending.player.getUUID(), pending);
            try {
                if (pending.search.advance()) {
                    Optional<SafeArrival> found = pending.search.result();
                    // With no arrival found, the landing falls back to the default dimension
                    // teleport, but only while the request is still owned and valid.
                    boolean moved = found.isPresent()
                            ? arriveFromAbove(pending.player, pending.level, found.get(), pending.yaw, pending.pitch,
                                    pending.dimensions, () -> pending.stillOwned() && pending.stillValid.getAsBoolean())
                            : pending.stillOwned() && pending.stillValid.getAsBoolean()
                                    && DimensionTravelHelper.teleportTo(pending.player, pending.level.dimension());
                    finish(queue, pending, moved);
                }
            } catch (RuntimeException failure) {
                BleachcraftMod.LOGGER.warn("[SafeLanding] Landing failed for {}", pending.player.getUUID(), failure);
                finish(queue, pending, false);
            }
        }
        // Drops the empty queue so the map does not keep a stale entry for this server.
        if (queue.isEmpty()) PENDING.remove(server);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LinkedHashMap<UUID, Pending> queue = event.getEntity().level().getServer() == null
                ? null : PENDING.get(event.getEntity().level().getServer());
        Pending pending = queue == null ? null : queue.get(event.getEntity().getUUID());
        // The identity check means only the player object that made the request can cancel it.
        if (pending != null && pending.player == event.getEntity()) finish(queue, pending, false);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        LinkedHashMap<UUID, Pending> queue = PENDING.get(level.getServer());
        if (queue == null) return;
        for (Pending pending : List.copyOf(queue.values())) {
            // Landings are cancelled if the unloading level is either their source or their
            // target.
            if (pending.owner.references(level)) finish(queue, pending, false);
        }
        if (queue.isEmpty()) PENDING.remove(level.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        LinkedHashMap<UUID, Pending> queue = PENDING.remove(event.getServer());
        // On shutdown, searches are closed but no callbacks run.
        if (queue != null) queue.values().forEach(pending -> pending.search.close());
    }

    private static void finish(Map<UUID, Pending> queue, Pending pending, boolean moved) {
        // Removing only when mapped to this exact Pending makes repeated calls no-ops, so the
        // callback runs at most once.
        if (!queue.remove(pending.player.getUUID(), pending)) return;
        // Queue authority is released before callbacks can re-enter and start another landing.
        pending.search.close();
        if (pending.done != null) {
            try {
                pending.done.done(moved);
            } catch (RuntimeException failure) {
                BleachcraftMod.LOGGER.warn("[SafeLanding] Landing callback failed for {}", pending.player.getUUID(), failure);
            }
        }
    }

    private static final class Pending {
        final ServerPlayer player;
        final ServerLevel source;
        final RequestOwnership owner;
        final ServerLevel level;
        final AsyncSafeArrivalResolver.Search search;
        final EntityDimensions dimensions;
        final float yaw;
        final float pitch;
        final BooleanSupplier stillValid;
        final @Nullable Landed done;
        /**
         * Wall-clock start for the timeout, taken when the request is queued.
         */
        final long started = System.nanoTime();

        Pending(ServerPlayer player, ServerLevel level, AsyncSafeArrivalResolver.Search search,
                EntityDimensions dimensions, float yaw, float pitch, BooleanSupplier stillValid,
                @Nullable Landed done, RequestOwnership owner) {
            this.player = player;
            // The level the player was in when the landing was requested; leaving it cancels the
            // landing.
            this.source = player.level();
            this.owner = owner;
            this.level = level;
            this.search = search;
            this.dimensions = dimensions;
            this.yaw = yaw;
            this.pitch = pitch;
            this.stillValid = stillValid;
            this.done = done;
        }

        /**
         * Besides the direct liveness checks, every snapshot value must still be the very same
         * instance, as compared in RequestOwnership.matches.
         */
        private boolean stillOwned() {
            MinecraftServer server = source.getServer();
            return player.level() == source && !player.isRemoved() && !player.hasDisconnected()
                    && owner.matches(server.getPlayerList().getPlayer(player.getUUID()),
                    BleachcraftModVariables.get(player), activeSlot(player),
                    server.getLevel(source.dimension()), server.getLevel(level.dimension()));
        }
    }

    /**
     * Compared by reference, not equals, so a respawned player, a new character variables object
     * or reloaded levels all break ownership.
     */
    record RequestOwnership(Object body, Object character, int slot, Object source, Object target) {
        boolean matches(Object liveBody, Object liveCharacter, int liveSlot, Object liveSource, Object liveTarget) {
            return body == liveBody && character == liveCharacter && slot == liveSlot
                    && source == liveSource && target == liveTarget;
        }

        boolean references(Object level) {
            return source == level || target == level;
        }
    }

    private static int activeSlot(ServerPlayer player) {
        CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(player.level())
                .get(player.getUUID());
        // -1 stands for no slot data and still has to match on later checks.
        return slots == null ? -1 : slots.activeSlot();
    }
}

/*
 * Keeps the chunks ahead of a flying mount loaded with a custom chunk ticket. On each tick, tick
 * computes the chunks swept along the intended horizontal velocity, drops held chunks that fell
 * out of that set, and requests a few new ones. Each mount's Lease lists the chunks it holds,
 * while SHARED counts holders per level and chunk, so a ticket is added for the first holder and
 * removed after the last. Leases end when flight stops, when the mount leaves a level, or when its
 * level unloads. All of this static state may only be touched from the server thread.
 */
package net.mcreator.bleachcraft.entity.bawa.mount;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class BawaFlightChunkLoader {
    private static final int MAX_HELD = 32;
    private static final int LOADS_PER_TICK = 4;
    private static final double MAX_LOOKAHEAD = 48.0;
    private static final TicketType FLIGHT = new TicketType(0L, 2);
    /**
     * Keyed by identity, so each mount entity has at most one lease regardless of equals.
     */
    private static final Map<BawaBawaEntity, Lease> LEASES = new IdentityHashMap<>();
    private static final Map<ServerLevel, Map<ChunkPos, Shared>> SHARED = new IdentityHashMap<>();

    private BawaFlightChunkLoader() {
    }

    @SubscribeEvent
    public static void registerTicket(RegisterEvent event) {
        event.register(Registries.TICKET_TYPE, helper -> helper.register(
                Identifier.fromNamespaceAndPath("bleachcraft", "bawa_flight"), FLIGHT));
    }

    /**
     * A removed, dead or not flying mount, a non-finite velocity, or horizontal speed below 0.01
     * drops the whole lease. A lease from another level is released first, so its tickets are
     * removed from the level that holds them.
     */
    public static void tick(BawaBawaEntity mount, Vec3 intendedVelocity) {
        if (!(mount.level() instanceof ServerLevel level)) return;
        requireServerThread(level);
        if (mount.isRemoved() || !mount.isAlive() || !mount.isMountFlying()
                || !Double.isFinite(intendedVelocity.lengthSqr())
                || intendedVelocity.horizontalDistanceSqr() < 1.0E-4) {
            release(mount);
            return;
        }

        Lease lease = LEASES.get(mount);
        if (lease != null && lease.level != level) {
            release(mount);
            lease = null;
        }
        if (lease == null) {
            lease = new Lease(level);
            LEASES.put(mount, lease);
        }

        Set<ChunkPos> desired = lookahead(mount.getBoundingBox(), intendedVelocity);
        // Iterates a copy because held chunks are removed inside the loop.
        for (ChunkPos chunk : List.copyOf(lease.held)) {
            if (!desired.contains(chunk)) {
                releaseChunk(level, chunk);
                lease.held.remove(chunk);
            }
        }

        // Only a few new chunks are requested per tick
        int allowed = LOADS_PER_TICK;
        // desired keeps sweep order, so the four requests per tick go first to the chunks at the
        // mount's current box. Chunks beyond the budget are tried on later ticks.
        for (ChunkPos chunk : desired) {
            if (lease.held.contains(chunk)) continue;
            if (allowed-- <= 0) break;
            // A failed load is not recorded, so it is tried again on a later tick while still
            // desired.
            if (acquire(level, chunk)) lease.held.add(chunk);
        }
    }

    public static void release(BawaBawaEntity mount) {
        Lease lease = LEASES.remove(mount);
        if (lease == null) return;
        requireServerThread(lease.level);
        for (ChunkPos chunk : lease.held) releaseChunk(lease.level, chunk);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof BawaBawaEntity mount && !event.getLevel().isClientSide()) {
            release(mount);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Copies the keys because release removes entries from LEASES.
        for (BawaBawaEntity mount : List.copyOf(LEASES.keySet())) {
            if (LEASES.get(mount).level == level) release(mount);
        }
    }

    // Chunks swept by the bounding box along the horizontal flight direction
    static Set<ChunkPos> lookahead(AABB box, Vec3 velocity) {
        Set<ChunkPos> result = new LinkedHashSet<>();
        Vec3 horizontal = new Vec3(velocity.x, 0.0, velocity.z);
        // Looks ahead six times the horizontal speed, capped at 48 blocks, sampling at least every
        // 8 blocks. A speed of 2 gives 12 blocks in two steps, sampled at offsets 0, 6 and 12.
        // Each sample box is grown by one block, and the set stops growing at MAX_HELD chunks.
        double distance = Math.min(MAX_LOOKAHEAD, horizontal.length() * 6.0);
        Vec3 direction = horizontal.normalize();
        int steps = Math.max(1, Mth.ceil(distance / 8.0));
        for (int step = 0; step <= steps && result.size() < MAX_HELD; step++) {
            AABB sample = box.move(direction.scale(distance * step / steps)).inflate(1.0);
            // Shifting right by 4 turns a block coordinate into its chunk coordinate, rounding
            // down for negatives too.
            for (int x = Mth.floor(sample.minX) >> 4; x <= Mth.floor(sample.maxX) >> 4; x++) {
                for (int z = Mth.floor(sample.minZ) >> 4; z <= Mth.floor(sample.maxZ) >> 4; z++) {
                    if (result.size() >= MAX_HELD) return result;
                    result.add(new ChunkPos(x, z));
                }
            }
        }
        return result;
    }

    /**
     * Only the first holder of a chunk adds the ticket; later holders just raise the count. If
     * adding it throws, the ticket is removed again and an empty level map is dropped. Returning
     * false tells the caller not to record the chunk.
     */
    private static boolean acquire(ServerLevel level, ChunkPos chunk) {
        Map<ChunkPos, Shared> levelShared = SHARED.computeIfAbsent(level, ignored -> new HashMap<>());
        Shared shared = levelShared.get(chunk);
        if (shared == null) {
            try {
                shared = new Shared(level.getChunkSource().addTicketAndLoadWithRadius(FLIGHT, chunk, 0));
            } catch (RuntimeException failure) {
                level.getChunkSource().removeTicketWithRadius(FLIGHT, chunk, 0);
                if (levelShared.isEmpty()) SHARED.remove(level);
                return false;
            }
            levelShared.put(chunk, shared);
        }
        shared.references++;
        return true;
    }

    private static void releaseChunk(ServerLevel level, ChunkPos chunk) {
        Map<ChunkPos, Shared> levelShared = SHARED.get(level);
        if (levelShared == null) return;
        Shared shared = levelShared.get(chunk);
        // The ticket is removed only when the last holder lets go; a chunk with no entry is
        // ignored.
        if (shared != null && --shared.references == 0) {
            level.getChunkSource().removeTicketWithRadius(FLIGHT, chunk, 0);
            levelShared.remove(chunk);
        }
        if (levelShared.isEmpty()) SHARED.remove(level);
    }

    /**
     * The lease maps are unsynchronized statics, so any other thread is refused with an exception.
     */
    private static void requireServerThread(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Bawa flight leases require the server thread");
        }
    }

    private static final class Lease {
        private final ServerLevel level;
        private final Set<ChunkPos> held = new LinkedHashSet<>();

        private Lease(ServerLevel level) {
            this.level = level;
        }
    }

    private static final class Shared {
        private final CompletableFuture<?> future;
        private int references;

        private Shared(CompletableFuture<?> future) {
            this.future = future;
        }
    }
}

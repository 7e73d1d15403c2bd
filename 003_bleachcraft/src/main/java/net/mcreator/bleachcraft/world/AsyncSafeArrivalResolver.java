/*
 * Finds a safe spot for a player to arrive without blocking the server thread, spreading the work
 * over repeated calls. A factory method (surface, near or band) builds a Search holding an ordered
 * list of candidate columns or exact points. The caller then calls advance() until it returns true
 * and reads result(). For each candidate, advance() takes chunk tickets on the candidate's
 * footprint and returns false until those chunks finish loading, then checks the candidate with
 * SafeArrivalResolver. Tickets live in a per-level, reference-counted table shared by every
 * Search, so overlapping searches reuse one ticket per chunk; all of it must run on the server
 * thread.
 */
package net.mcreator.bleachcraft.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Incremental server-thread search for a safe arrival position. Each candidate's footprint chunks
 * are held with shared tickets while they load and are released when the candidate is done.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class AsyncSafeArrivalResolver {
    /**
     * The ticket type that holds candidate chunks loaded; registerTicket registers it under
     * bleachcraft:shadows_arrival.
     */
    private static final TicketType ARRIVAL = new TicketType(0L, 10);
    /**
     * Per-level table of live arrival tickets, keyed by level identity and shared by all searches.
     * It is a plain map, so it relies on every caller being on the server thread. A level's entry
     * is dropped once it holds no tickets.
     */
    private static final Map<ServerLevel, Map<ChunkPos, SharedTicket>> TICKETS = new IdentityHashMap<>();

    private AsyncSafeArrivalResolver() {
    }

    @SubscribeEvent
    public static void registerTicket(RegisterEvent event) {
        event.register(Registries.TICKET_TYPE, helper -> helper.register(
                Identifier.fromNamespaceAndPath("bleachcraft", "shadows_arrival"), ARRIVAL));
    }

    public static Search surface(ServerLevel level, ServerPlayer player, BlockPos center, Optional<BlockPos> cached) {
        return surface(level, player, center, cached, player.getDimensions(Pose.STANDING));
    }

    public static Search surface(ServerLevel level, ServerPlayer player, BlockPos center, Optional<BlockPos> cached,
            EntityDimensions dimensions) {
        List<Candidate> candidates = new ArrayList<>();
        // The cached column is tried first. The loop below skips it so it is not searched twice.
        cached.ifPresent(cachedColumn -> candidates.add(new Candidate(cachedColumn, null)));
        for (BlockPos column : SafeArrivalResolver.candidateColumns(center, true)) {
            if (!cached.isEmpty() && column.equals(cached.get())) {
                continue;
            }
            candidates.add(new Candidate(column, null));
        }
        return new Search(level, player, List.copyOf(candidates), null, dimensions);
    }

    public static Search near(ServerLevel level, ServerPlayer player, Vec3 anchor) {
        return near(level, player, anchor, player.getDimensions(Pose.STANDING));
    }

    public static Search near(ServerLevel level, ServerPlayer player, Vec3 anchor, EntityDimensions dimensions) {
        // Invalid anchor coordinates give an empty candidate list, so the first advance()
        // completes with no result.
        if (!SafeArrivalResolver.validCoordinates(anchor)) {
            return new Search(level, player, List.of(), null, dimensions);
        }
        List<Candidate> candidates = new ArrayList<>();
        // The exact anchor is candidate 0. Checking it first also sets anchorOpen before any of
        // the surrounding columns are tried.
        candidates.add(new Candidate(BlockPos.containing(anchor), anchor));
        for (BlockPos column : SafeArrivalResolver.candidateColumns(BlockPos.containing(anchor), false)) {
            candidates.add(new Candidate(column, null));
        }
        return new Search(level, player, List.copyOf(candidates), anchor, dimensions);
    }

    /**
     * A search of the columns around the anchor for feet between minFeet and maxFeet (a city's
     * street band), the lowest floor first.
     */
    public static Search band(ServerLevel level, ServerPlayer player, BlockPos anchor, double minFeet, double maxFeet,
            EntityDimensions dimensions) {
        List<Candidate> candidates = new ArrayList<>();
        for (BlockPos column : SafeArrivalResolver.candidateColumns(anchor, true)) {
            candidates.add(new Candidate(column, null));
        }
        Search search = new Search(level, player, List.copyOf(candidates), null, dimensions);
        // Set after construction: a non-NaN bandMin is what makes advance() treat this as a band
        // search.
        search.bandMin = minFeet;
        search.bandMax = maxFeet;
        return search;
    }

    private record Candidate(BlockPos column, Vec3 exact) {
    }

    public static final class Search implements AutoCloseable {
        private final ServerLevel level;
        private final ServerPlayer player;
        private final EntityDimensions dimensions;
        private final List<Candidate> candidates;
        private final Vec3 nearAnchor;
        /** The feet band of a band search; NaN for the other searches. */
        private double bandMin = Double.NaN;
        private double bandMax = Double.NaN;
        /**
         * Chunks ticketed for the current candidate. When a result is found they stay held until
         * close(), so callers must close the search, for example with try-with-resources.
         */
        private final List<ChunkPos> held = new ArrayList<>(4);
        private final List<CompletableFuture<?>> loading = new ArrayList<>(4);
        private int index;
        /**
         * Whether the exact anchor, having failed the safety check, stands under open sky. It is
         * passed to nearFloorHeights for every later column.
         */
        private boolean anchorOpen;
        private boolean complete;
        private boolean closed;
        private Optional<SafeArrival> result = Optional.empty();

        private Search(ServerLevel level, ServerPlayer player, List<Candidate> candidates, Vec3 nearAnchor,
                EntityDimensions dimensions) {
            this.level = level;
            this.player = player;
            this.candidates = candidates;
            this.nearAnchor = nearAnchor;
            this.dimensions = dimensions;
            assertServerThread();
        }

        /**
         * Returns true once the search is over (found, exhausted or closed) and false while it
         * waits on chunk loads. A false return keeps the same candidate and its tickets for the
         * next call.
         */
        public boolean advance() {
            assertServerThread();
            if (closed || complete) {
                return true;
            }
            if (index >= candidates.size()) {
                complete = true;
                return true;
            }

            Candidate candidate = candidates.get(index);
            // Column candidates use the block centre at y 0. Only x and z matter here, because the
            // footprint and chunk set depend only on horizontal position.
            Vec3 point = candidate.exact() == null
                    ? new Vec3(candidate.column().getX() + 0.5, 0, candidate.column().getZ() + 0.5)
                    : candidate.exact();
            if (!SafeArrivalResolver.validFootprint(level, dimensions, point)) {
                return nextCandidate();
            }
            AABB box = dimensions.makeBoundingBox(point);
            // Tickets are taken only on the first call for a candidate. Later calls reuse them and
            // only poll the futures.
            if (held.isEmpty()) {
                for (ChunkPos chunk : footprintChunks(box)) {
                    held.add(chunk);
                    loading.add(acquire(level, chunk));
                }
            }
            if (loading.stream().anyMatch(future -> !future.isDone())) {
                return false;
            }
            // A failed or cancelled load, or chunks that still are not loaded, skip the candidate
            // rather than stall the search.
            if (loading.stream().anyMatch(future -> future.isCompletedExceptionally() || future.isCancelled())
                    || !SafeArrivalResolver.footprintLoaded(level, box)) {
                return nextCandidate();
            }

            if (candidate.exact() != null) {
                if (SafeArrivalResolver.isSafeLoaded(level, player, candidate.exact(), dimensions)) {
                    result = Optional.of(new SafeArrival(candidate.exact()));
                } else {
                    anchorOpen = SafeArrivalResolver.underOpenSky(level, candidate.exact());
                }
            } else if (nearAnchor != null) {
                // The window is the anchor's height ±16, clamped so the feet stay above the level
                // floor and the body fits under the top. Example: anchor y 70, height 1.8, level
                // top 319 gives max = min(318.2, 86) = 86.
                double min = Math.max(level.getMinY() + 1, nearAnchor.y - 16.0);
                double max = Math.min(level.getMaxY() + 1 - dimensions.height(), nearAnchor.y + 16.0);
                for (double y : SafeArrivalResolver.nearFloorHeights(level, candidate.column(), min, max,
                        nearAnchor.y, anchorOpen)) {
                    Vec3 feet = new Vec3(point.x, y, point.z);
                    if (SafeArrivalResolver.isSafeLoaded(level, player, feet, dimensions)) {
                        result = Optional.of(new SafeArrival(feet));
                        break;
                    }
                }
            } else if (!Double.isNaN(bandMin)) {
                double max = Math.min(level.getMaxY() + 1 - dimensions.height(), bandMax);
                // Heights are searched from bandMin up to the capped bandMax, with bandMin as the
                // preferred height, so the lowest floor comes first.
                for (double y : SafeArrivalResolver.floorHeights(level, candidate.column(), bandMin, max, bandMin)) {
                    Vec3 feet = new Vec3(point.x, y, point.z);
                    if (SafeArrivalResolver.isSafeLoaded(level, player, feet, dimensions)) {
                        result = Optional.of(new SafeArrival(feet));
                        break;
                    }
                }
            } else {
                // Default surface search: takes whatever the column's surface check gives.
                result = SafeArrivalResolver.atSurfaceColumnLoaded(level, player, candidate.column(), dimensions);
            }
            if (result.isPresent()) {
                complete = true;
                return true;
            }
            return nextCandidate();
        }

        public Optional<SafeArrival> result() {
            return result;
        }

        /**
         * Frees the current candidate's tickets before moving on, so at most one candidate's
         * chunks are held at a time. Returns true when no candidates remain.
         */
        private boolean nextCandidate() {
            releaseFootprint();
            index++;
            complete = index >= candidates.size();
            return complete;
        }

        @Override
        public void close() {
            assertServerThread();
            if (closed) {
                return;
            }
            closed = true;
            releaseFootprint();
        }

        private void releaseFootprint() {
            for (ChunkPos chunk : held) {
                release(level, chunk);
            }
            held.clear();
            loading.clear();
        }

        private void assertServerThread() {
            if (!level.getServer().isSameThread()) {
                throw new IllegalStateException("Arrival searches require the server thread");
            }
        }
    }

    static List<ChunkPos> footprintChunks(AABB box) {
        List<ChunkPos> result = new ArrayList<>(4);
        // The box is widened by one block on each side before being turned into chunk coordinates,
        // so a footprint near a chunk edge also holds the neighbour. Example: minX 15.2, maxX 15.8
        // gives x from 14>>4 = 0 to 16>>4 = 1, i.e. two chunk columns. An arithmetic shift rounds
        // negatives down, so -1 maps to chunk -1.
        for (int x = (Mth.floor(box.minX) - 1) >> 4; x <= (Mth.floor(box.maxX) + 1) >> 4; x++) {
            for (int z = (Mth.floor(box.minZ) - 1) >> 4; z <= (Mth.floor(box.maxZ) + 1) >> 4; z++) {
                result.add(new ChunkPos(x, z));
            }
        }
        return List.copyOf(result);
    }

    private static CompletableFuture<?> acquire(ServerLevel level, ChunkPos chunk) {
        // Reuses an existing ticket for the chunk and counts one more reference to it. Otherwise
        // it adds a radius-0 ticket and keeps its load future.
        Map<ChunkPos, SharedTicket> tickets = TICKETS.computeIfAbsent(level, ignored -> new HashMap<>());
        SharedTicket ticket = tickets.get(chunk);
        if (ticket == null) {
            try {
                ticket = new SharedTicket(level.getChunkSource().addTicketAndLoadWithRadius(ARRIVAL, chunk, 0));
            } catch (RuntimeException failure) {
                // If adding the ticket throws, it is removed again and the level map that
                // computeIfAbsent may have just created is dropped before the exception is
                // rethrown.
                level.getChunkSource().removeTicketWithRadius(ARRIVAL, chunk, 0);
                if (tickets.isEmpty()) {
                    TICKETS.remove(level);
                }
                throw failure;
            }
            tickets.put(chunk, ticket);
        }
        ticket.references++;
        return ticket.future;
    }

    private static void release(ServerLevel level, ChunkPos chunk) {
        Map<ChunkPos, SharedTicket> tickets = TICKETS.get(level);
        if (tickets == null) {
            return;
        }
        SharedTicket ticket = tickets.get(chunk);
        // The chunk ticket is removed only when the last search holding it lets go. An unknown
        // level or chunk does nothing.
        if (ticket != null && --ticket.references == 0) {
            tickets.remove(chunk);
            level.getChunkSource().removeTicketWithRadius(ARRIVAL, chunk, 0);
        }
        if (tickets.isEmpty()) {
            TICKETS.remove(level);
        }
    }

    /**
     * One ticket shared by every search whose footprint covers the chunk. All of them wait on the
     * same load future.
     */
    private static final class SharedTicket {
        private final CompletableFuture<?> future;
        private int references;

        private SharedTicket(CompletableFuture<?> future) {
            this.future = future;
        }
    }
}

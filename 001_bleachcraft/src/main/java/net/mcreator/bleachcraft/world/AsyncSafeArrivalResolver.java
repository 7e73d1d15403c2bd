/*
 * Finds a safe arrival point for a player over several server ticks instead of blocking on chunk
 * loads. surface and near build an ordered list of candidates and return a Search. The caller
 * calls advance each tick until it returns true, reads result, then closes the Search. Each
 * candidate's footprint chunks load through reference-counted tickets in TICKETS, so overlapping
 * searches in one level share one ticket per chunk, and the ticket is removed when its last holder
 * releases it. Search construction, advance and close throw unless they run on the server thread,
 * which is what the plain maps here rely on.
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

@EventBusSubscriber(modid = "bleachcraft")
public final class AsyncSafeArrivalResolver {
	private static final TicketType ARRIVAL = new TicketType(0, 10);
	/**
	 * Maps each level, keyed by identity, to its chunk tickets. An inner map is removed from
	 * TICKETS as soon as it becomes empty.
	 */
	private static final Map<ServerLevel, Map<ChunkPos, SharedTicket>> TICKETS = new IdentityHashMap<>();

	private AsyncSafeArrivalResolver() {
	}

	@SubscribeEvent
	public static void registerTicket(RegisterEvent event) {
		event.register(Registries.TICKET_TYPE, helper -> helper.register(Identifier.fromNamespaceAndPath("bleachcraft", "shadows_arrival"), ARRIVAL));
	}

	public static Search surface(ServerLevel level, ServerPlayer player, BlockPos center, Optional<BlockPos> cached) {
		return surface(level, player, center, cached, player.getDimensions(Pose.STANDING));
	}

	/**
	 * A cached column, if present, is tried first and skipped in the generated list so it is not
	 * tested twice. nearAnchor stays null, which makes advance use the surface check.
	 */
	public static Search surface(ServerLevel level, ServerPlayer player, BlockPos center, Optional<BlockPos> cached, EntityDimensions dimensions) {
		List<Candidate> candidates = new ArrayList<>();
		cached.ifPresent(column -> candidates.add(new Candidate(column, null)));
		for (BlockPos column : SafeArrivalResolver.candidateColumns(center, true))
			if (cached.isEmpty() || !column.equals(cached.get()))
				candidates.add(new Candidate(column, null));
		return new Search(level, player, List.copyOf(candidates), null, dimensions);
	}

	public static Search near(ServerLevel level, ServerPlayer player, Vec3 anchor) {
		return near(level, player, anchor, player.getDimensions(Pose.STANDING));
	}

	/**
	 * Invalid anchor coordinates give an empty Search, whose first advance completes with no
	 * result. Otherwise the exact anchor comes first, followed by the columns around its block.
	 */
	public static Search near(ServerLevel level, ServerPlayer player, Vec3 anchor, EntityDimensions dimensions) {
		if (!SafeArrivalResolver.validCoordinates(anchor))
			return new Search(level, player, List.of(), null, dimensions);
		List<Candidate> candidates = new ArrayList<>();
		candidates.add(new Candidate(BlockPos.containing(anchor), anchor));
		for (BlockPos column : SafeArrivalResolver.candidateColumns(BlockPos.containing(anchor), false))
			candidates.add(new Candidate(column, null));
		return new Search(level, player, List.copyOf(candidates), anchor, dimensions);
	}

	private record Candidate(BlockPos column, Vec3 exact) {
	}

	public static final class Search implements AutoCloseable {
		private final ServerLevel level;
		private final ServerPlayer player;
		private final EntityDimensions dimensions;
		private final List<Candidate> candidates;
		private final Vec3 nearAnchor;
		private final List<ChunkPos> held = new ArrayList<>(4);
		private final List<CompletableFuture<?>> loading = new ArrayList<>(4);
		private int index;
		private boolean complete;
		private boolean closed;
		private Optional<SafeArrival> result = Optional.empty();

		private Search(ServerLevel level, ServerPlayer player, List<Candidate> candidates, Vec3 nearAnchor, EntityDimensions dimensions) {
			this.level = level;
			this.player = player;
			this.candidates = candidates;
			this.nearAnchor = nearAnchor;
			this.dimensions = dimensions;
			assertServerThread();
		}

		/**
		 * Returns true once finished (result found, candidates used up, or closed) and false while
		 * chunks are still loading. Each call works on at most one candidate.
		 */
		public boolean advance() {
			assertServerThread();
			if (closed || complete)
				return true;
			if (index >= candidates.size()) {
				complete = true;
				return true;
			}
			Candidate candidate = candidates.get(index);
			// Column candidates use the block centre with y set to 0, since footprintChunks reads
			// only the box's x and z.
			Vec3 point = candidate.exact() == null ? new Vec3(candidate.column().getX() + 0.5, 0, candidate.column().getZ() + 0.5) : candidate.exact();
			if (!SafeArrivalResolver.validFootprint(level, dimensions, point))
				return nextCandidate();
			AABB box = dimensions.makeBoundingBox(point);
			// Tickets are acquired once per candidate. Later calls for the same candidate reuse
			// held and loading until nextCandidate releases them.
			if (held.isEmpty()) {
				for (ChunkPos chunk : AsyncSafeArrivalResolver.footprintChunks(box)) {
					held.add(chunk);
					loading.add(AsyncSafeArrivalResolver.acquire(level, chunk));
				}
			}
			// Waits for a later tick while any chunk future is still pending.
			if (loading.stream().anyMatch(future -> !future.isDone()))
				return false;
			// A failed or cancelled load, or a footprint still not loaded, skips this candidate
			// instead of failing the whole search.
			if (loading.stream().anyMatch(future -> future.isCompletedExceptionally() || future.isCancelled()) || !SafeArrivalResolver.footprintLoaded(level, box))
				return nextCandidate();
			if (candidate.exact() != null) {
				if (SafeArrivalResolver.isSafeLoaded(level, player, candidate.exact(), dimensions))
					result = Optional.of(new SafeArrival(candidate.exact()));
			} else if (nearAnchor != null) {
				// Near searches scan floors within 16 blocks of the anchor's y, clamped to the
				// level. For example, anchor y 70 with minY -64, maxY 320 and height 1.8 gives a
				// range of 54 to 86.
				double min = Math.max(level.getMinY() + 1, nearAnchor.y - 16);
				double max = Math.min(level.getMaxY() + 1 - dimensions.height(), nearAnchor.y + 16);
				for (double y : SafeArrivalResolver.floorHeights(level, candidate.column(), min, max, nearAnchor.y)) {
					Vec3 feet = new Vec3(point.x, y, point.z);
					if (SafeArrivalResolver.isSafeLoaded(level, player, feet, dimensions)) {
						result = Optional.of(new SafeArrival(feet));
						break;
					}
				}
			} else {
				result = SafeArrivalResolver.atSurfaceColumnLoaded(level, player, candidate.column(), dimensions);
			}
			// On success, the successful candidate's tickets stay held until close.
			if (result.isPresent()) {
				complete = true;
				return true;
			}
			return nextCandidate();
		}

		public Optional<SafeArrival> result() {
			return result;
		}

		private boolean nextCandidate() {
			releaseFootprint();
			// Moves the index forward and marks the search complete once it passes the last
			// candidate. advance returns this value.
			complete = ++index >= candidates.size();
			return complete;
		}

		@Override
		public void close() {
			assertServerThread();
			if (closed)
				return;
			closed = true;
			releaseFootprint();
		}

		private void releaseFootprint() {
			for (ChunkPos chunk : held)
				AsyncSafeArrivalResolver.release(level, chunk);
			held.clear();
			// loading is cleared together with held, so the next candidate acquires fresh futures.
			loading.clear();
		}

		private void assertServerThread() {
			if (!level.getServer().isSameThread())
				throw new IllegalStateException("Arrival searches require the server thread");
		}
	}

	static List<ChunkPos> footprintChunks(AABB box) {
		List<ChunkPos> result = new ArrayList<>(4);
		// Pads the box by one block on each side before shifting to chunk coordinates; the shift
		// applies after the plus or minus one. For example, box x from 15.2 to 15.8 gives 14>>4=0
		// to 16>>4=1, which is two chunk columns.
		for (int x = Mth.floor(box.minX) - 1 >> 4; x <= Mth.floor(box.maxX) + 1 >> 4; x++)
			for (int z = Mth.floor(box.minZ) - 1 >> 4; z <= Mth.floor(box.maxZ) + 1 >> 4; z++)
				result.add(new ChunkPos(x, z));
		return List.copyOf(result);
	}

	private static CompletableFuture<?> acquire(ServerLevel level, ChunkPos chunk) {
		// An existing ticket for the chunk is reused and its count raised. Otherwise a radius-0
		// ticket is added and its load future stored. If adding throws, the ticket is removed and
		// an empty inner map is dropped before the error is rethrown.
		Map<ChunkPos, SharedTicket> tickets = TICKETS.computeIfAbsent(level, ignored -> new HashMap<>());
		SharedTicket ticket = tickets.get(chunk);
		if (ticket == null) {
			try {
				ticket = new SharedTicket(level.getChunkSource().addTicketAndLoadWithRadius(ARRIVAL, chunk, 0));
			} catch (RuntimeException failure) {
				level.getChunkSource().removeTicketWithRadius(ARRIVAL, chunk, 0);
				if (tickets.isEmpty())
					TICKETS.remove(level);
				throw failure;
			}
			tickets.put(chunk, ticket);
		}
		ticket.references++;
		return ticket.future;
	}

	private static void release(ServerLevel level, ChunkPos chunk) {
		Map<ChunkPos, SharedTicket> tickets = TICKETS.get(level);
		if (tickets == null)
			return;
		SharedTicket ticket = tickets.get(chunk);
		// Chunks not in the map are ignored. The ticket leaves the chunk source only when its
		// count reaches zero.
		if (ticket != null && --ticket.references == 0) {
			tickets.remove(chunk);
			level.getChunkSource().removeTicketWithRadius(ARRIVAL, chunk, 0);
		}
		if (tickets.isEmpty())
			TICKETS.remove(level);
	}

	private static final class SharedTicket {
		private final CompletableFuture<?> future;
		/**
		 * Counts the Search footprints currently holding this chunk.
		 */
		private int references;

		private SharedTicket(CompletableFuture<?> future) {
			this.future = future;
		}
	}
}

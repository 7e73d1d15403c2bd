package net.mcreator.bleachcraft.world.arena.summon;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.combat.terrain.TerrainRebuildService;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.world.arena.BattleArenaSites;
import net.mcreator.bleachcraft.world.arena.TemporaryProtection;
import net.mcreator.bleachcraft.world.inner.HoloWalls;
import net.mcreator.bleachcraft.world.inner.InnerWorldProtection;
import net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * A battlefield raised on the terrain around a caller.
 *
 * The box's original contents are captured in full to a file on disk before a single block
 * changes, and put back when the arena comes down. The file is deleted only once the arena has
 * ended, so a crash or a stop mid-fight is undone from it on the next start.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SummonedArena {
	private SummonedArena() {
	}

	/** Colour of the wall the client draws. */
	static final int TINT = 0x7FB8FF;
	/** Block update flags for every write this class makes. */
	private static final int FLAGS = 50;
	private static final String PROTECTION = "summoned_arena";

	/** Refuse if the ground falls this far anywhere inside. */
	static final int MAX_TALLEST = 40;

	/** Blocks touched per server tick. */
	static final int BUDGET = 6000;

	/** Columns surveyed per tick while reading the ground. */
	static final int SCAN_COLUMNS = 400;

	/** Ticks into the hold before the fight is told it may begin. */
	public static final int READY_BEAT = 20;

	/** A hold length for arenas meant to stand until they are released. */
	public static final int UNTIL_RELEASED = 432000;

	/** Lengths of the wall and lower phases in barrier-only mode. */
	static final int BARRIER_WALL = 10;
	static final int BARRIER_LOWER = 10;

	/** In-flight arenas. The summoner's id for {@link #summon}, an opaque key otherwise. */
	private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

	/**
	 * Arenas waiting for the one under the same key to come down. At most one per key, and a
	 * newer one replaces an older one.
	 */
	private static final Map<UUID, Runnable> QUEUED = new ConcurrentHashMap<>();

	/**
	 * Where a session is: surveying the ground, reading the snapshot, writing it to disk, or
	 * running the timeline.
	 */
	private enum Stage {
		SCAN,
		READ,
		WRITE,
		RUN;
	}

	/** One summoned battlefield. */
	static final class Session {
		/**
		 * Names the snapshot file. It is random per session, so files from an arena and a later
		 * one under the same key never collide.
		 */
		final UUID id = UUID.randomUUID();
		final UUID key;
		final ServerLevel level;
		final int cx;
		final int cz;
		final int ring;
		final int reference;
		final int holdTicks;
		final boolean ownWall;
		// Barrier-only mode: the wall stands and comes down, no block is changed.
		boolean barrier;
		final Set<UUID> held = ConcurrentHashMap.newKeySet();
		final @Nullable Runnable onReady;
		final @Nullable Consumer<String> onRefused;
		/** Fires once, when the wall goes up. */
		@Nullable Runnable onStanding;

		Stage stage = Stage.SCAN;
		int budget; // this tick's allowance, set and consumed by each phase
		final int[] feet;
		int scanned;
		net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan.Plan plan;
		int x0, y0, z0, sx, sy, sz;
		int[] data;
		final List<BlockState> palette = new ArrayList<>();
		final Map<BlockState, Integer> index = new HashMap<>();
		int read;
		Snapshot snapshot;
		@Nullable CompletableFuture<Void> writing;
		/** Keeps terrain rebuilds off footprint columns this arena has not restored yet. */
		TerrainRebuildService.@Nullable Hold rebuildHold;
		/** Set when released before the timeline runs; acted on by the current stage. */
		boolean released;

		int[] top; // the layer each column stands at right now, as the rise/lower has put it
		boolean[] cleared;
		/**
		 * restored covers the whole box (sx * sz columns), while cleared covers only the footprint
		 * (side squared).
		 */
		boolean[] restored;
		/**
		 * The tick each phase begins at. Index 4 is the hold and 5 the lowering, as raise, release
		 * and step read them.
		 */
		int[] starts;
		int tick;
		int pillars;
		boolean wallSent, tiled, lowered, readyFired;

		Session(UUID key, ServerLevel level, int cx, int cz, int ring, int reference, int holdTicks,
				boolean ownWall, @Nullable Runnable onReady, @Nullable Consumer<String> onRefused) {
			this.key = key;
			this.level = level;
			this.cx = cx;
			this.cz = cz;
			this.ring = ring;
			this.reference = reference;
			this.holdTicks = holdTicks;
			this.ownWall = ownWall;
			this.onReady = onReady;
			this.onRefused = onRefused;
			// One entry per footprint column: ring 24 gives 49 * 49 = 2401.
			this.feet = new int[(2 * ring + 1) * (2 * ring + 1)];
		}

		int side() {
			return 2 * ring + 1;
		}

		int floor() {
			return plan.floor();
		}

		/** Top of the space cleared above the floor. */
		int clearTop() {
			// 28 above the floor, capped at the world's top.
			return Math.min(level.getMaxY(), plan.floor() + 28);
		}

		/** Spends from this tick's allowance; false means it was already used up. */
		boolean spend(int cost) {
			// The check comes before paying, so the first spend of a tick always succeeds and may
			// drive the allowance negative. A column dearer than the whole budget is still written
			// in one tick rather than stalling forever.
			if (budget <= 0)
				return false;
			budget -= cost;
			return true;
		}
	}

	/** The full {@link #raise} without an {@code onStanding} hook. */
	public static @Nullable String raise(ServerLevel level, BlockPos centre, int ring, UUID key,
			int holdTicks,
			boolean ownWall,
			@Nullable Runnable onReady, @Nullable Consumer<String> onRefused) {
		return raise(level, centre, ring, key, holdTicks, ownWall, null, onReady, onRefused);
	}

	/**
	 * Raise an arena here. Returns null once it has been started or queued, or the reason it is
	 * not: an arena already standing under this key, one too close, or protected ground.
	 *
	 * @param ownWall    true when the caller draws its own wall, so none is sent and no one is held
	 * @param holdTicks  how long the wall stands once up, before it lowers
	 * @param onStanding fires once when the wall goes up
	 * @param onReady    fires once {@link #READY_BEAT} ticks (at most {@code holdTicks}) into the hold
	 * @param onRefused  fires if the arena cannot be built once the ground has been read
	 */
	public static @Nullable String raise(ServerLevel level, BlockPos centre, int ring, UUID key,
			int holdTicks, boolean ownWall,
			@Nullable Runnable onStanding,
			@Nullable Runnable onReady, @Nullable Consumer<String> onRefused) {
		Session busy = SESSIONS.get(key);
		if (busy != null) {
			// One already on its way down is queued behind rather than refused.
			boolean goingDown = busy.released
					|| busy.stage == Stage.RUN && busy.tick >= busy.starts[5];
			if (!goingDown)
				return "An arena is already up.";
			// The runnable calls raise again once the key is free. No caller is left to read its
			// return value, so a refusal goes to onRefused. A newer put replaces an older queued
			// arena.
			QUEUED.put(key, () -> {
				String refusal = raise(level, centre, ring, key, holdTicks, ownWall, onStanding, onReady, onRefused);
				if (refusal != null && onRefused != null)
					onRefused.accept(refusal);
			});
			return null;
		}
		int margin = 4;
		for (Session other : SESSIONS.values()) {
			// Each box reaches ring + margin beyond its centre, so both reaches plus two keep the
			// boxes at least two columns apart. Two rings of 24 need their centres more than 58
			// apart along x or z.
			int reach = other.ring + ring + 2 * margin + 2;
			if (other.level == level && Math.abs(other.cx - centre.getX()) <= reach
					&& Math.abs(other.cz - centre.getZ()) <= reach)
				return "Another arena stands too close.";
		}
		if (BattleArenaSites.isProtected(level, centre) || InnerWorldProtection.isProtected(level, centre))
			return "Not here: this ground is protected.";

		Session session = new Session(key, level, centre.getX(), centre.getZ(), ring, centre.getY(), holdTicks,
				ownWall, onReady, onRefused);
		session.onStanding = onStanding;
		// Barrier-only: the wall stands at the caller's level and the ground is left as it is.
		if (blockFree(level, centre)) {
			int floor = centre.getY();
			session.barrier = true;
			session.plan = new net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan.Plan(
					floor, floor, floor, floor, 0L, 0L, ring);
			session.y0 = floor;
			session.starts = barrierTimeline(holdTicks);
			session.stage = Stage.RUN;
			BleachcraftMod.LOGGER.info(
					"Summoned arena at {} in Las Noches: a barrier only (the palace is left as it is)",
					centre.toShortString());
		}
		SESSIONS.put(key, session);
		return null;
	}

	/** Whether an arena here must leave the blocks alone: true inside Las Noches. */
	public static boolean blockFree(ServerLevel level, BlockPos centre) {
		return LasNochesHollowZone.at(level, centre);
	}

	/**
	 * The barrier-only timeline. Its indices match the full timeline; only the wall, hold and
	 * lower phases have any length.
	 */
	static int[] barrierTimeline(int holdTicks) {
		// holdTicks 100 gives starts {0, 0, 0, 0, 10, 110, 120, 120}. A negative hold counts as
		// zero.
		int[] lengths = {0, 0, 0, BARRIER_WALL, Math.max(0, holdTicks), BARRIER_LOWER, 0};
		int[] starts = new int[lengths.length + 1];
		for (int i = 0; i < lengths.length; i++)
			starts[i + 1] = starts[i] + lengths[i];
		return starts;
	}

	/** Raises an arena around a player; a refusal is told to them in chat. */
	public static @Nullable String summon(ServerPlayer owner, int holdTicks) {
		UUID id = owner.getUUID();
		MinecraftServer server = owner.level().getServer();
		return raise(owner.level(), owner.blockPosition(), 24, id, holdTicks, false,
				null,
				reason -> {
					// Looked up when the refusal arrives, so a player who has left gets no
					// message.
					ServerPlayer now = server.getPlayerList().getPlayer(id);
					if (now != null)
						now.sendSystemMessage(Component.literal(reason).withStyle(ChatFormatting.RED));
				});
	}

	/** Registers an entity the wall holds in. */
	public static void hold(UUID key, Entity entity) {
		if (entity == null)
			return;
		// A queued arena gets the entity once it has been raised.
		Runnable queued = QUEUED.get(key);
		if (queued != null) {
			// Wraps the queued raise so the entity joins the session it creates, not the one
			// coming down.
			QUEUED.put(key, () -> {
				queued.run();
				Session next = SESSIONS.get(key);
				if (next != null)
					next.held.add(entity.getUUID());
			});
			return;
		}
		Session s = SESSIONS.get(key);
		if (s != null)
			s.held.add(entity.getUUID());
	}

	/** Start the queued arena, if there is one - now that nothing is standing. */
	private static void ended(UUID key) {
		// It is removed before it runs, and ended is only called once the session has left
		// SESSIONS. So the queued raise finds the key free instead of queueing itself again.
		Runnable queued = QUEUED.remove(key);
		if (queued != null)
			queued.run();
	}

	/** Brings an arena down. Returns whether there was one, queued or standing. */
	public static boolean release(UUID key) {
		// A queued one is dropped, so it never raises behind the caller's back.
		if (QUEUED.remove(key) != null)
			return true;
		Session s = SESSIONS.get(key);
		if (s == null)
			return false;
		if (s.stage != Stage.RUN) {
			s.released = true; // the current stage acts on it
			// No write in flight means nothing is left to undo - end it now.
			if (s.writing == null && SESSIONS.remove(key, s)) {
				releaseRebuild(s);
				ended(key);
			}
			return true;
		}
		// Jump the timeline to the lowering phase.
		int lower = s.starts[5];
		if (s.tick < lower)
			s.tick = lower;
		return true;
	}

	/** Whether an arena exists for this key. */
	public static boolean active(UUID key) {
		return SESSIONS.containsKey(key);
	}

	/** The floor's Y, once the ground has been read. */
	public static @Nullable Integer floor(UUID key) {
		Session s = SESSIONS.get(key);
		return s != null && s.plan != null ? s.plan.floor() : null;
	}

	/** The floor's centre, at floor height; null until the ground has been read. */
	public static @Nullable Vec3 centre(UUID key) {
		Session s = SESSIONS.get(key);
		return s != null && s.plan != null ? new Vec3(s.cx + 0.5, s.plan.floor(), s.cz + 0.5) : null;
	}

	/** The arena's ring, so a caller can reason about whether something is inside it. 0 if none. */
	public static int ring(UUID key) {
		Session s = SESSIONS.get(key);
		return s == null ? 0 : s.ring;
	}

	/** See {@link #release}. */
	public static boolean cancel(UUID key) {
		return release(key);
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (SESSIONS.isEmpty())
			return;
		// A copy, because finish, refuse and ended remove sessions and may start queued ones while
		// this loop runs. An arena started here is first stepped next tick.
		for (Session s : List.copyOf(SESSIONS.values())) {
			s.budget = BUDGET;
			try {
				switch (s.stage) {
				case SCAN -> scan(s);
				case READ -> read(s);
				case WRITE -> written(s);
				case RUN -> step(s);
				}
			} catch (RuntimeException failure) {
				// One broken arena must not poison the tick every other arena rides on.
				BleachcraftMod.LOGGER.error("Summoned arena failed mid-way; restoring it now", failure);
				// Once RUN is reached, blocks may already have changed, so the whole snapshot is
				// put back at once. Before that, only the session and its file need dropping.
				if (s.stage == Stage.RUN)
					finish(s, true);
				else
					refuse(s, "The arena could not be raised.");
			}
		}
	}

	private static void scan(Session s) {
		// Cancelled before a single block was touched: nothing to undo.
		if (s.released) {
			if (SESSIONS.remove(s.key, s))
				ended(s.key);
			return;
		}
		int side = s.side();
		int n = 0;
		while (n < SCAN_COLUMNS && s.scanned < s.feet.length) {
			int i = s.scanned / side, j = s.scanned % side;
			// A column's number is its x offset times side plus its z offset, the same order
			// clear, rise and lower use for feet, top and cleared.
			s.feet[s.scanned] = groundFeet(s.level, s.cx - s.ring + i, s.cz - s.ring + j, s.reference);
			n++;
			s.scanned++;
		}
		if (s.scanned < s.feet.length)
			return;

		// The centre column: with ring 24 the side is 49 and the index is 24 * 49 + 24 = 1200.
		int summonerFeet = s.feet[s.ring * side + s.ring];
		s.plan = net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan.plan(s.feet,
				summonerFeet, s.ring);
		if (s.plan.tallest() > MAX_TALLEST) {
			refuse(s, "Not here: the ground falls away too far.");
			return;
		}
		// Two layers below the lowest ground in the footprint, clamped to the world's bottom.
		s.y0 = Math.max(s.level.getMinY(), s.plan.minFeet() - 2);
		int y1 = s.clearTop();
		if (y1 - s.y0 < 3) {
			refuse(s, "Not here: no room overhead.");
			return;
		}
		// A chest, furnace or hopper in the ring is the summoner's to lose, not something to delete.
		if (blockEntityIn(s.level, s.cx - s.ring, s.y0, s.cz - s.ring, s.cx + s.ring, y1, s.cz + s.ring)) {
			refuse(s, "Not here: something with contents is in the way.");
			return;
		}
		// The snapshot box is the footprint plus four columns on each side. With ring 24 it is 57
		// by 57 columns; at sy 40 that is 129,960 entries in data.
		int m = 4;
		s.x0 = s.cx - s.ring - m;
		s.z0 = s.cz - s.ring - m;
		s.sx = 2 * (s.ring + m) + 1;
		s.sz = s.sx;
		s.sy = y1 - s.y0 + 1;
		s.data = new int[s.sx * s.sy * s.sz];
		// Taken before the first block is read, and released only when the session ends.
		holdRebuild(s);
		s.stage = Stage.READ;
	}

	/**
	 * Holds terrain rebuilding off the box. Once the timeline runs, footprint columns are held
	 * until the restore sweep has put them back.
	 */
	private static void holdRebuild(Session s) {
		s.rebuildHold = TerrainRebuildService.hold(s.level, s.x0, s.y0, s.z0,
				s.x0 + s.sx - 1, s.y0 + s.sy - 1, s.z0 + s.sz - 1, p -> {
					// Before the timeline runs, restored is null and no position matches.
					// Afterwards a position matches while it lies in the footprint and its column
					// is not yet restored. The index uses the same x-then-z layout restoreSweep
					// uses over the whole box.
					if (s.restored == null)
						return false;
					int x = BlockPos.getX(p), z = BlockPos.getZ(p);
					return chebyshev(s, x, z) <= s.ring && !s.restored[(x - s.x0) * s.sz + (z - s.z0)];
				});
	}

	private static void releaseRebuild(Session s) {
		TerrainRebuildService.Hold hold = s.rebuildHold;
		s.rebuildHold = null;
		if (hold != null)
			TerrainRebuildService.release(s.level, hold);
	}

	private static void read(Session s) {
		if (s.released) {
			releaseRebuild(s);
			if (SESSIONS.remove(s.key, s))
				ended(s.key);
			return;
		}
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int total = s.data.length;
		int column = s.sy;
		// Whole columns, as many as the block budget covers; the cursor says where the next
		// tick resumes.
		int colsTotal = s.sx * s.sz;
		// As many whole columns as fit the budget, and at least one. With sy 40 that is 150
		// columns, so a 57 by 57 box takes 22 ticks.
		int columns = Math.max(1, BUDGET / column);
		int n = 0;
		while (n < columns && s.read < colsTotal) {
			int i = s.read / s.sz, j = s.read % s.sz;
			// Each column's heights are contiguous: its number times sy, plus the height, matching
			// Snapshot.at.
			int base = s.read * s.sy;
			for (int k = 0; k < s.sy; k++) {
				BlockState state = s.level.getBlockState(pos.set(s.x0 + i, s.y0 + k, s.z0 + j));
				// Block states are canonical instances, so equal states share one palette entry.
				Integer at = s.index.get(state);
				if (at == null) {
					at = s.palette.size();
					s.palette.add(state);
					s.index.put(state, at);
				}
				s.data[base + k] = at;
			}
			n++;
			s.read++;
		}
		if (s.read < colsTotal || total == 0)
			return;

		s.snapshot = new Snapshot(s.x0, s.y0, s.z0, s.sx, s.sy, s.sz, List.copyOf(s.palette), s.data);
		// The tag is built on the tick thread. Only the file write runs on the IO pool, and the
		// WRITE stage polls it each tick.
		CompoundTag tag = tag(s);
		Path path = file(s.level.getServer(), s.id);
		Path dir = dir(s.level.getServer());
		// Written off the tick thread; the WRITE stage waits for it.
		s.writing = CompletableFuture.runAsync(() -> {
			try {
				Files.createDirectories(dir);
				NbtIo.writeCompressed(tag, path);
			} catch (IOException failure) {
				throw new UncheckedIOException(failure);
			}
		}, Util.ioPool());
		s.stage = Stage.WRITE;
	}

	private static void written(Session s) {
		CompletableFuture<Void> writing = s.writing;
		if (writing == null || !writing.isDone())
			return;
		// refuse deletes the file here too, since writing is set.
		if (writing.isCompletedExceptionally()) {
			BleachcraftMod.LOGGER.error("Summoned arena: could not save the snapshot, nothing was changed");
			refuse(s, "The arena could not be raised (the world could not be saved).");
			return;
		}
		// Released while the snapshot was being written: nothing was changed yet, so just end.
		if (s.released) {
			SESSIONS.remove(s.key, s);
			releaseRebuild(s);
			deleteFile(s);
			ended(s.key);
			return;
		}
		// Each column starts at its original ground, and rise builds upward from there.
		s.top = s.feet.clone();
		s.cleared = new boolean[s.feet.length];
		s.restored = new boolean[s.sx * s.sz];
		s.starts = net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan.timeline(s.holdTicks);
		s.stage = Stage.RUN;
		s.level.playSound(null, s.cx + 0.5, s.plan.floor(), s.cz + 0.5, BleachSounds.MENOS_STOMP.get(),
				SoundSource.BLOCKS, 0.9f, 0.55f);
	}

	private static void refuse(Session s, String reason) {
		SESSIONS.remove(s.key, s);
		// A refused arena also drops whatever was queued behind it.
		QUEUED.remove(s.key);
		releaseRebuild(s);
		if (s.writing != null)
			deleteFile(s); // a snapshot nothing will ever read back
		// A throwing hook must not abort the tick.
		if (s.onRefused != null)
			try {
				s.onRefused.accept(reason);
			} catch (RuntimeException failure) {
				BleachcraftMod.LOGGER.error("Summoned arena: the refusal hook failed", failure);
			}
	}

	/**
	 * Advance one RUN tick. A phase that runs out of budget repeats its tick next time.
	 * Releasing early moves {@code tick} to the lowering phase's start.
	 */
	private static void step(Session s) {
		if (s.barrier) {
			barrierStep(s);
			return;
		}
		net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan.Phase phase = net.mcreator.bleachcraft.world
				.arena.summon.SummonedArenaPlan.phaseAt(s.tick, s.starts);
		switch (phase) {
		case SURVEY -> s.tick++;
		case CLEAR -> {
			// The tick advances only once every column inside this tick's radius is cleared. If
			// the budget runs out, the same radius is tried again next tick.
			if (clear(s, net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan.ease(
					net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan.progress(
							s.tick, s.starts, 1))))
				s.tick++;
		}
		case RISE -> {
			// Columns the clear phase never reached are finished first. Because of the short
			// circuit, rise only starts once clear reports done.
			boolean done = clear(s, 1) && rise(s,
					net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan
							.ease(net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan.progress(
									s.tick, s.starts, 2)));
			if (done)
				s.tick++;
		}
		case WALL, HOLD -> {
			// The last RISE tick may stop short of the floor. Until every column stands at it and
			// the tiles are laid, the wall waits and the tick does not advance.
			if (!rise(s, 1))
				return;
			// The wall goes up once the floor has.
			if (!s.wallSent) {
				s.wallSent = true;
				if (!s.ownWall)
					sendWall(s, true);
				TemporaryProtection.add(s.key, PROTECTION, s.level,
						new Vec3(s.cx + 0.5, s.floor(), s.cz + 0.5), s.ring + 4 + 0.5);
				if (s.onStanding != null)
					try {
						s.onStanding.run();
					} catch (RuntimeException failure) {
						BleachcraftMod.LOGGER.error("Summoned arena: the standing hook failed", failure);
					}
			}
			// Pillars follow the wall phase's progress and stand at full height through the hold.
			growPillars(s, phase == net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan.Phase.HOLD
					? 1
					: net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan.progress(
							s.tick, s.starts, 3));
			holdFighters(s);
			if (!s.readyFired
					&& phase == net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan.Phase.HOLD
					&& s.tick >= s.starts[4] + Math.min(READY_BEAT, s.holdTicks)) {
				s.readyFired = true;
				if (s.onReady != null)
					s.onReady.run();
			}
			s.tick++;
		}
		case LOWER -> {
			// Wall, protection and pillars go first, once.
			if (!s.lowered) {
				s.lowered = true;
				if (s.wallSent && !s.ownWall)
					sendWall(s, false);
				removePillars(s);
				TemporaryProtection.remove(s.key, PROTECTION);
				s.level.playSound(null, s.cx + 0.5, s.floor(), s.cz + 0.5, BleachSounds.MENOS_STOMP.get(),
						SoundSource.BLOCKS, 0.8f, 0.5f);
			}
			// The progress is reversed, so the target falls from the floor to the lowest ground.
			boolean done = lower(s, 1
					- net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan.ease(
							net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan.progress(
									s.tick, s.starts, 5)));
			if (done)
				s.tick++;
		}
		case RESTORE -> {
			// Lowering is finished down to the lowest ground before the sweep starts.
			boolean done = lower(s, 0)
					&& restoreSweep(s, 1
							- net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan.ease(
									net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan.progress(
											s.tick, s.starts, 6)));
			if (done)
				s.tick++;
		}
		case DONE -> finish(s, false);
		}
	}

	/**
	 * Barrier-only RUN: the protection and (unless the caller draws its own) the wall go up,
	 * hold, and come down. No block is touched.
	 */
	private static void barrierStep(Session s) {
		net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan.Phase phase = net.mcreator.bleachcraft.world
				.arena.summon.SummonedArenaPlan.phaseAt(s.tick, s.starts);
		switch (phase) {
			case WALL, HOLD -> {
				if (!s.wallSent) {
					s.wallSent = true;
					if (!s.ownWall)
						sendWall(s, true);
					TemporaryProtection.add(s.key, PROTECTION, s.level,
							new Vec3(s.cx + 0.5, s.floor(), s.cz + 0.5), s.ring + 4 + 0.5);
					if (s.onStanding != null)
						try {
							s.onStanding.run();
						} catch (RuntimeException failure) {
							BleachcraftMod.LOGGER.error("Summoned arena: the standing hook failed", failure);
						}
				}
				holdFighters(s);
				if (!s.readyFired && phase == net.mcreator.bleachcraft.world.arena.summon.SummonedArenaPlan.Phase.HOLD
						&& s.tick >= s.starts[4] + Math.min(READY_BEAT, s.holdTicks)) {
					s.readyFired = true;
					if (s.onReady != null)
						s.onReady.run();
				}
			}
			case LOWER, RESTORE -> {
				// Nothing was placed, so there is nothing to lower or restore: drop the wall once.
				if (!s.lowered) {
					s.lowered = true;
					if (s.wallSent && !s.ownWall)
						sendWall(s, false);
					TemporaryProtection.remove(s.key, PROTECTION);
				}
			}
			case DONE -> {
				finish(s, false);
				return;
			}
			default -> {
				// Survey, clear and rise have no length in this timeline.
			}
		}
		// The barrier timeline spends no budget, so every tick advances.
		s.tick++;
	}

	/** Chebyshev distance from the centre, the measure the square ring uses. */
	private static int chebyshev(Session s, int x, int z) {
		return Math.max(Math.abs(x - s.cx), Math.abs(z - s.cz));
	}

	/**
	 * Clears columns from their ground up to {@link Session#clearTop}, spreading outward from the
	 * centre as progress rises; at progress 1 every column is cleared. Returns false when the
	 * budget runs out, to be resumed next tick.
	 */
	private static boolean clear(Session s, double clearProgress) {
		// Columns nearer than r are cleared. With ring 24 at progress 0.5, r is 12.5, so every
		// column within 12 of the centre qualifies.
		double r = (s.ring + 1) * clearProgress;
		int side = s.side();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int i = 0; i < side; i++) {
			for (int j = 0; j < side; j++) {
				int c = i * side + j;
				if (s.cleared[c])
					continue;
				int x = s.cx - s.ring + i, z = s.cz - s.ring + j;
				// Not reached by the radius yet.
				if (clearProgress < 1 && chebyshev(s, x, z) >= r)
					continue;
				// Cleared from its own ground where that lies below the floor, and from the floor
				// where the ground stands higher, so hills are cut down to floor level.
				int from = Math.min(s.feet[c], s.floor());
				// Paid for up front, so a column is either cleared whole in this tick or left for
				// the next.
				if (!s.spend(s.clearTop() - from + 1))
					return false;
				s.cleared[c] = true;
				for (int y = from; y <= s.clearTop(); y++)
					set(s.level, pos.set(x, y, z), Blocks.AIR.defaultBlockState());
			}
		}
		return true;
	}

	/**
	 * Builds every column up to the level for this progress, then lays the tiled floor once the
	 * floor level is reached. Returns whether it is complete.
	 */
	private static boolean rise(Session s, double clearProgress) {
		// Interpolated between the lowest ground and the floor. minFeet 60, floor 70 and progress
		// 0.5 give 65; rounding down never overshoots.
		int level = (int) Math.floor(s.plan.minFeet() + (s.floor() - s.plan.minFeet()) * clearProgress);
		int target = Math.min(level, s.floor());
		int side = s.side();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		boolean moved = false;
		boolean complete = true;
		outer:
		for (int i = 0; i < side; i++) {
			for (int j = 0; j < side; j++) {
				int c = i * side + j;
				if (s.top[c] < target) {
					if (!s.spend(target - s.top[c])) {
						complete = false;
						break outer;
					}
					int x = s.cx - s.ring + i, z = s.cz - s.ring + j;
					// Fills up to but not including target, so a finished column's top block is
					// floor - 1, the layer the tiles replace.
					for (int y = s.top[c]; y < target; y++)
						set(s.level, pos.set(x, y, z), material(s, x, y, z));
					s.top[c] = target;
					moved = true;
				}
			}
		}
		// Tiling costs one block per column and happens once, after every column has reached the
		// floor.
		if (complete && target >= s.floor() && !s.tiled) {
			if (s.spend(side * side)) {
				s.tiled = true;
				for (int i = 0; i < side; i++)
					for (int j = 0; j < side; j++) {
						int x = s.cx - s.ring + i, z = s.cz - s.ring + j;
						set(s.level, pos.set(x, s.floor() - 1, z), material(s, x, s.floor() - 1, z));
					}
				moved = true;
			} else
				complete = false;
		}
		// Anything caught inside the new blocks is lifted on top of them.
		if (moved)
			liftOut(s);
		return complete;
	}

	/** The floor's blocks: a tiled top layer, stone beneath with a smooth stone rim. */
	private static BlockState material(Session s, int x, int y, int z) {
		int lx = x - s.cx, lz = z - s.cz;
		boolean rim = Math.abs(lx) == s.ring || Math.abs(lz) == s.ring;
		if (y != s.floor() - 1)
			return rim ? Blocks.SMOOTH_STONE.defaultBlockState() : Blocks.STONE.defaultBlockState();
		return switch (SummonedArenaPlan.tileAt(lx, lz, s.ring)) {
			case TILE -> Blocks.POLISHED_DIORITE.defaultBlockState();
			case TILE2 -> Blocks.CALCITE.defaultBlockState();
			case GROUT -> Blocks.POLISHED_ANDESITE.defaultBlockState();
			case EDGE -> Blocks.SMOOTH_STONE.defaultBlockState();
		};
	}

	/** Column bases, two blocks in from the edge. */
	private static List<BlockPos> pillarBases(Session s) {
		int d = s.ring - 2;
		return List.of(new BlockPos(s.cx - d, s.floor(), s.cz - d), new BlockPos(s.cx + d, s.floor(), s.cz - d),
				new BlockPos(s.cx - d, s.floor(), s.cz + d), new BlockPos(s.cx + d, s.floor(), s.cz + d));
	}

	private static void growPillars(Session s, double progress) {
		// Nine blocks per pillar; progress 0.5 gives round(4.5) = 5.
		int want = (int) Math.round(9 * Math.clamp(progress, 0, 1));
		while (s.pillars < want) {
			boolean crown = s.pillars == 8;
			for (BlockPos base : pillarBases(s)) {
				// The ninth block of each pillar is a lantern.
				set(s.level, base.above(s.pillars),
						crown ? Blocks.SEA_LANTERN.defaultBlockState() : Blocks.QUARTZ_PILLAR.defaultBlockState());
			}
			s.pillars++;
		}
	}

	/** Removes the pillars whole, whatever height they reached. */
	private static void removePillars(Session s) {
		// No plan means the ground was never read, so there are no pillar positions.
		if (s.plan == null)
			return;
		for (BlockPos base : pillarBases(s))
			for (int k = 0; k < 9; k++)
				set(s.level, base.above(k), Blocks.AIR.defaultBlockState());
		s.pillars = 0;
	}

	/** Keeps the owner and the held entities inside the wall; not done when the caller has its own. */
	private static void holdFighters(Session s) {
		if (s.ownWall)
			return;
		double x0 = s.cx - s.ring, z0 = s.cz - s.ring;
		// One past the last column, so the held box includes the rim blocks.
		double x1 = s.cx + s.ring + 1, z1 = s.cz + s.ring + 1;
		// Looked up by key; only a key that is a player's id, as in summon, finds an owner.
		ServerPlayer owner = s.level.getServer().getPlayerList().getPlayer(s.key);
		if (owner != null && owner.level() == s.level && owner.isAlive())
			HoloWalls.hold(s.level, owner, x0, z0, x1, z1, s.clearTop());
		for (UUID id : s.held) {
			Entity e = s.level.getEntity(id);
			if (e != null && e.isAlive())
				HoloWalls.hold(s.level, e, x0, z0, x1, z1, s.clearTop());
		}
	}

	/**
	 * Lowers every column towards the level for this progress, never below its original ground.
	 * Returns false when the budget runs out.
	 */
	private static boolean lower(Session s, double progress) {
		// Rounded up, mirroring rise, so lowering never cuts below the eased level.
		int target = (int) Math.ceil(s.plan.minFeet() + (s.floor() - s.plan.minFeet()) * progress);
		int side = s.side();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int i = 0; i < side; i++)
			for (int j = 0; j < side; j++) {
				int c = i * side + j;
				// Never below the column's original ground, which the arena did not touch.
				int stop = Math.max(s.feet[c], target);
				if (s.top[c] <= stop)
					continue;
				if (!s.spend(s.top[c] - stop))
					return false;
				int x = s.cx - s.ring + i, z = s.cz - s.ring + j;
				for (int y = s.top[c] - 1; y >= stop; y--)
					set(s.level, pos.set(x, y, z), Blocks.AIR.defaultBlockState());
				s.top[c] = stop;
			}
		return true;
	}

	/**
	 * Puts the snapshot back column by column, from the outside in as progress falls to zero.
	 * {@code restored} keeps any column from being written twice. Returns whether it is complete.
	 */
	private static boolean restoreSweep(Session s, double progress) {
		Snapshot snap = s.snapshot;
		// r shrinks from ring + 5 to 0 as progress falls, and columns at or beyond it are
		// restored. The margin (up to ring + 4) goes first and the centre last; at progress 0
		// everything left is restored.
		double r = (s.ring + 4 + 1) * progress;
		boolean any = false;
		boolean complete = true;
		outer:
		for (int i = 0; i < snap.sx(); i++)
			for (int j = 0; j < snap.sz(); j++) {
				int c = i * snap.sz() + j;
				if (s.restored[c])
					continue;
				int x = snap.x0() + i, z = snap.z0() + j;
				// Inside the shrinking radius: not reached yet.
				if (progress > 0 && chebyshev(s, x, z) < r)
					continue;
				// A column costs its full height and is written whole or not at all this tick.
				if (!s.spend(snap.sy())) {
					complete = false;
					break outer;
				}
				s.restored[c] = true;
				restoreColumn(s.level, snap, x, z, chebyshev(s, x, z) <= s.ring);
				any = true;
			}
		if (any)
			liftOut(s);
		return complete;
	}

	/**
	 * Puts one column of the snapshot back. Inside the footprint every differing block is
	 * written; outside it only air, leaves and liquids are replaced, so anything built there
	 * since is kept.
	 */
	static void restoreColumn(ServerLevel level, Snapshot snap, int x, int z, boolean footprint) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int y = snap.y0(); y < snap.y0() + snap.sy(); y++) {
			BlockState want = snap.at(x, y, z);
			BlockState now = level.getBlockState(pos.set(x, y, z));
			// Block states are canonical, so identity comparison spots an unchanged block.
			if (now == want)
				continue;
			// Footprint columns were the arena's and are overwritten. In the margin, anything
			// solid placed since is kept.
			if (!footprint && !now.isAir() && !now.is(BlockTags.LEAVES) && !(now.getBlock() instanceof LiquidBlock))
				continue; // something was built here since
			level.setBlock(pos, want, FLAGS);
		}
	}

	private static void set(ServerLevel level, BlockPos pos, BlockState state) {
		// Skip writes that would change nothing.
		if (level.getBlockState(pos) != state)
			level.setBlock(pos, state, FLAGS);
	}

	/**
	 * Lifts every living thing around the arena that is stuck in blocks to the nearest free space
	 * above it, up to 48 blocks.
	 */
	private static void liftOut(Session s) {
		int r = s.ring + 4;
		AABB box = new AABB(s.cx - r, s.y0, s.cz - r, s.cx + r + 1, s.clearTop() + 1, s.cz + r + 1);
		for (LivingEntity e : s.level.getEntitiesOfClass(LivingEntity.class, box)) {
			// Only entities overlapping blocks are moved.
			if (s.level.noCollision(e))
				continue;
			EntityDimensions size = e.getDimensions(e.getPose());
			for (int up = 1; up <= 48; up++) {
				// Steps up in whole blocks from the entity's block. If no space is free within 48,
				// it is left where it is.
				double y = Math.floor(e.getY()) + up;
				if (!s.level.noCollision(e, size.makeBoundingBox(new Vec3(e.getX(), y, e.getZ())))) {
					continue;
				}
				// Players go through the ServerPlayer overload so their client moves too.
				if (e instanceof ServerPlayer player)
					player.teleportTo(s.level, e.getX(), y, e.getZ(), Set.of(), player.getYRot(), player.getXRot(),
							false);
				else
					e.teleportTo(e.getX(), y, e.getZ());
				// Momentum and fall distance are reset so the lift causes no fall damage.
				e.setDeltaMovement(Vec3.ZERO);
				e.fallDistance = 0;
				break;
			}
		}
	}

	/**
	 * The height a body would stand at in this column: searching down from the surface, at most
	 * 40 above and 48 below {@code reference}. The bottom of the search if no ground is found.
	 */
	static int groundFeet(ServerLevel level, int x, int z, int reference) {
		// The heightmap gives one above the highest motion-blocking block, hence the - 1. The
		// search starts at most 40 above reference.
		int start = Math.min(level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1, reference + 40);
		int bottom = Math.max(level.getMinY(), reference - 48);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, start, z);
		for (int y = start; y >= bottom; y--) {
			pos.setY(y);
			if (isGround(level.getBlockState(pos)))
				return y + 1;
		}
		return bottom;
	}

	/** Solid ground: not air, liquid, logs, leaves or replaceable blocks. */
	static boolean isGround(BlockState state) {
		// Logs and leaves are excluded so trees are not taken for ground; the search goes down
		// through them to the soil.
		return !state.isAir() && state.blocksMotion()
				&& !(state.getBlock() instanceof LiquidBlock)
				&& !state.is(BlockTags.LOGS) && !state.is(BlockTags.LEAVES)
				&& !state.is(BlockTags.REPLACEABLE);
	}

	/**
	 * Whether no block entity in a loaded chunk lies in the area an arena here would take.
	 * Always true where the arena is a barrier only.
	 */
	public static boolean clearOfContents(ServerLevel level, int cx, int cz, int ring, int margin, int y) {
		// Unlike blockEntityIn, only chunks already loaded are searched, and the height window is
		// fixed at 24 below to 28 above y. An unloaded chunk counts as clear.
		if (blockFree(level, new BlockPos(cx, y, cz)))
			return true;
		int r = ring + margin;
		int y0 = y - 24, y1 = y + 28;
		// An arithmetic shift rounds toward negative infinity, so -1 >> 4 is chunk -1, as chunk
		// coordinates need.
		for (int chx = (cx - r) >> 4; chx <= (cx + r) >> 4; chx++)
			for (int chz = (cz - r) >> 4; chz <= (cz + r) >> 4; chz++) {
				LevelChunk chunk = level.getChunkSource().getChunkNow(chx, chz);
				if (chunk == null)
					continue;
				for (BlockEntity be : chunk.getBlockEntities().values()) {
					BlockPos p = be.getBlockPos();
					if (p.getX() >= cx - r && p.getX() <= cx + r && p.getY() >= y0 && p.getY() <= y1
							&& p.getZ() >= cz - r && p.getZ() <= cz + r)
						return false;
				}
			}
		return true;
	}

	/** Whether any block entity lies in the box. */
	private static boolean blockEntityIn(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1) {
		for (int chx = x0 >> 4; chx <= x1 >> 4; chx++)
			for (int chz = z0 >> 4; chz <= z1 >> 4; chz++)
				for (BlockEntity be : level.getChunk(chx, chz).getBlockEntities().values()) {
					BlockPos p = be.getBlockPos();
					if (p.getX() >= x0 && p.getX() <= x1 && p.getY() >= y0 && p.getY() <= y1 && p.getZ() >= z0
							&& p.getZ() <= z1)
						return true;
				}
		return false;
	}

	/** Shows or hides the wall for players within 128 blocks, and always for the owner. */
	private static void sendWall(Session s, boolean up) {
		SummonedArenaPayload payload = up
				? new SummonedArenaPayload(true, s.cx + 0.5, s.cz + 0.5, s.ring + 0.5, s.floor(), 24, TINT)
				: SummonedArenaPayload.NONE;
		for (ServerPlayer player : s.level.players()) {
			// 16384 is 128 squared.
			if (player.distanceToSqr(s.cx + 0.5, s.floor(), s.cz + 0.5) < 16384.0
					|| player.getUUID().equals(s.key))
				PacketDistributor.sendToPlayer(player, payload);
		}
	}

	/** Ends a session; with {@code full}, the snapshot is put back at once. */
	private static void finish(Session s, boolean full) {
		SESSIONS.remove(s.key, s);
		try {
			if (s.wallSent && !s.lowered && !s.ownWall)
				sendWall(s, false);
			// Restores every column at once, ignoring the budget and the restored flags.
			// restoreColumn skips blocks that already match.
			if (full && s.snapshot != null) {
				removePillars(s);
				Snapshot snap = s.snapshot;
				for (int i = 0; i < snap.sx(); i++)
					for (int j = 0; j < snap.sz(); j++) {
						int x = snap.x0() + i, z = snap.z0() + j;
						restoreColumn(s.level, snap, x, z, chebyshev(s, x, z) <= s.ring);
					}
				liftOut(s);
			}
		} finally {
			TemporaryProtection.remove(s.key, PROTECTION);
			releaseRebuild(s);
			deleteFile(s);
		}
		// Reached only if nothing above threw, and then it may raise a queued arena under the same
		// key.
		ended(s.key);
	}

	// =====================================================================
	// Persistence
	// =====================================================================

	/** The box's original blocks, as palette indices in x, then z, then y order. */
	record Snapshot(int x0, int y0, int z0, int sx, int sy, int sz,
			List<BlockState> palette, int[] data) {
		BlockState at(int x, int y, int z) {
			// Same layout the read loop writes: the column number (x, then z) times sy, plus the
			// height. With sz 57 and sy 40, the block one along x, two along z and three up sits
			// at (1 * 57 + 2) * 40 + 3 = 2363.
			return palette.get(data[((x - x0) * sz + (z - z0)) * sy + (y - y0)]);
		}
	}

	private static Path dir(MinecraftServer server) {
		return server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("bleachcraft_summoned_arenas");
	}

	private static Path file(MinecraftServer server, UUID id) {
		return dir(server).resolve(id + ".dat");
	}

	private static void deleteFile(Session s) {
		CompletableFuture<Void> writing = s.writing;
		Runnable delete = () -> {
			try {
				Files.deleteIfExists(file(s.level.getServer(), s.id));
			} catch (IOException failure) {
				BleachcraftMod.LOGGER.warn("Summoned arena: could not delete {}", s.id, failure);
			}
		};
		// Deleting before the write lands would leave the file behind once it does.
		if (writing != null && !writing.isDone())
			writing.whenComplete((ok, failure) -> delete.run());
		else
			delete.run();
	}

	private static CompoundTag tag(Session s) {
		Snapshot snap = s.snapshot;
		CompoundTag tag = new CompoundTag();
		tag.putString("level", s.level.dimension().identifier().toString());
		tag.putInt("cx", s.cx);
		tag.putInt("cz", s.cz);
		tag.putInt("ring", s.ring);
		tag.putIntArray("box", new int[]{snap.x0(), snap.y0(), snap.z0(), snap.sx(), snap.sy(), snap.sz()});
		ListTag palette = new ListTag();
		for (BlockState state : snap.palette())
			palette.add(NbtUtils.writeBlockState(state));
		tag.put("palette", palette);
		// The tag holds its own copy of the indices.
		tag.putIntArray("data", snap.data().clone());
		return tag;
	}

	/**
	 * Put the ground back before the world saves, so the arena is never written into the
	 * region files.
	 */
	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// Cleared first, so the ended calls made by finish start nothing.
		QUEUED.clear(); // the world is leaving; a queued arena is dropped
		for (Session s : List.copyOf(SESSIONS.values())) {
			// Put back at once here, ignoring the tick budget.
			if (s.stage == Stage.RUN)
				finish(s, true);
			else {
				// Nothing was changed yet: drop the session and its file.
				SESSIONS.remove(s.key, s);
				releaseRebuild(s);
				if (s.writing != null) {
					// Waits for the write to land so the delete finds the file.
					s.writing.join();
					deleteFile(s);
				}
			}
		}
	}

	/** Undo any arena a crash or stop left standing. */
	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		MinecraftServer server = event.getServer();
		Path dir = dir(server);
		if (!Files.isDirectory(dir))
			return;
		try (Stream<Path> files = Files.list(dir)) {
			for (Path path : files.filter(p -> p.toString().endsWith(".dat")).toList())
				restoreFile(server, path);
		} catch (IOException failure) {
			BleachcraftMod.LOGGER.error("Summoned arena: could not list {}", dir, failure);
		}
	}

	private static void restoreFile(MinecraftServer server, Path path) {
		try {
			CompoundTag tag = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
			ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
					Identifier.parse(tag.getStringOr("level", "minecraft:overworld")));
			ServerLevel level = server.getLevel(key);
			if (level == null)
				return; // the dimension is gone; there is nowhere to put it back
			int[] box = tag.getIntArray("box").orElse(new int[0]);
			int[] data = tag.getIntArray("data").orElse(new int[0]);
			// Checked before box[3] to box[5] are used. data must hold exactly sx * sy * sz
			// entries: 129,960 for a 57 by 40 by 57 box.
			if (box.length != 6 || data.length != box[3] * box[4] * box[5]) {
				BleachcraftMod.LOGGER.error("Summoned arena: {} is damaged; left in place", path);
				return;
			}

			Registry<Block> blocks = level.registryAccess().lookupOrThrow(Registries.BLOCK);
			List<BlockState> palette = new ArrayList<>();
			for (Tag t : tag.getListOrEmpty("palette"))
				palette.add(NbtUtils.readBlockState(blocks, (CompoundTag) t));
			Snapshot snap = new Snapshot(box[0], box[1], box[2], box[3], box[4], box[5], List.copyOf(palette),
					data);
			int cx = tag.getIntOr("cx", 0), cz = tag.getIntOr("cz", 0);
			// Defaults to 24, the ring summon uses.
			int ring = tag.getIntOr("ring", 24);
			// Same rule as a live restore: outside the footprint, anything built is kept.
			for (int i = 0; i < snap.sx(); i++)
				for (int j = 0; j < snap.sz(); j++) {
					int x = snap.x0() + i, z = snap.z0() + j;
					restoreColumn(level, snap, x, z, Math.max(Math.abs(x - cx), Math.abs(z - cz)) <= ring);
				}

			// Deleted only after every column is written; a failure before this leaves the file
			// for the next start.
			Files.deleteIfExists(path);
			BleachcraftMod.LOGGER.info("Summoned arena: restored {} after an unfinished fight", path.getFileName());
		} catch (IOException | RuntimeException failure) {
			// Left in place: a file that could not be read is still the only record of that ground.
			BleachcraftMod.LOGGER.error("Summoned arena: could not restore {}", path, failure);
		}
	}
}

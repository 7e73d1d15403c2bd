package net.mcreator.bleachcraft.combat.terrain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongPredicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.network.TerrainRebuildPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Records terrain changed by combat, groups it into scars, and after a delay telegraphs each scar to
 * nearby players and restores it layer by layer, lifting entities out of the way of the returning
 * blocks. The ledger is persisted per level.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class TerrainRebuildService
{
	/** Ticks the warning is shown before the rebuild starts. */
	public static final int TELEGRAPH_TICKS = 30;
	/** How long one block takes to rise into place. */
	public static final int RISE_TICKS = 8;
	/** Minimum tick gap between successive layers of the rebuild. */
	public static final int LAYER_STEP = 5;
	/** Most placement attempts one server tick makes, across all scars. */
	public static final int PLACE_PER_TICK = 4000;
	/** Most nanoseconds a tick may spend setting blocks back before the rest waits for the next. */
	public static final long TICK_NANOS = 12_000_000L;
	/** Most ghost blocks one scar sends out in one tick. */
	public static final int GHOSTS_PER_TICK = 768;
	/** Distance beyond a scar's radius within which players are sent its packets. */
	public static final double VIEW_DISTANCE = 160;
	/** Ticks of lead a non-player entity is lifted ahead of the block rising under it. */
	static final int NPC_LIFT_LEAD = Integer.getInteger("bleachcraft.npcLiftLead", 4);
	/**
	 * Shrinks boxes in fits so a box resting exactly on a surface does not count as a collision.
	 */
	private static final double FIT_SLACK = 0.0001;
	/** How far up a trapped body is searched for room. */
	private static final int SURFACE_SEARCH = 32;
	/** Ticks without a restore before the settling set is cleared. */
	private static final int SETTLE_TICKS = 5;

	/**
	 * Keyed by identity; a level's entry is dropped when it unloads.
	 */
	private static final Map<ServerLevel, Ledger> LEDGERS = new IdentityHashMap<>();

	private TerrainRebuildService()
	{
	}

	/** Carries the scar a run of related changes was last recorded into. */
	public static final class Session
	{
		private Scar scar;
	}

	public static Session session()
	{
		return new Session();
	}

	public static boolean recording(ServerLevel level)
	{
		return CombatImpactConfig.rebuildEnabled(level);
	}

	/** Records that the block at {@code pos} changed from {@code original} to {@code placed}. */
	public static void record(ServerLevel level, Session session, BlockPos pos, BlockState original, BlockState placed)
	{
		if (level != null && recording(level) && original != placed)
			ledger(level).record(level.getGameTime(), session, pos.asLong(), original, placed);
	}

	/** Was a solid block removed here and not yet given back? */
	public static boolean dug(ServerLevel level, BlockPos pos)
	{
		Ledger ledger = LEDGERS.get(level);
		Entry e = ledger == null ? null : ledger.entries.get(pos.asLong());
		return e != null && !e.original.isAir() && !e.original.canBeReplaced()
				&& (e.placed == null || e.placed.isAir() || !e.placed.getFluidState().isEmpty());
	}

	/** Is this position, or one of its six neighbours, still waiting on a rebuild or its settling? */
	public static boolean holdsUp(ServerLevel level, BlockPos pos)
	{
		Ledger ledger = LEDGERS.get(level);
		if (ledger == null)
			return false;
		long p = pos.asLong();
		if (ledger.waiting(p))
			return true;
		for (Direction d : Direction.values())
			if (ledger.waiting(BlockPos.offset(p, d)))
				return true;
		return false;
	}

	/** Was a solid block placed here where there was air or something replaceable? */
	public static boolean raised(ServerLevel level, BlockPos pos)
	{
		Ledger ledger = LEDGERS.get(level);
		Entry e = ledger == null ? null : ledger.entries.get(pos.asLong());
		return e != null && (e.original.isAir() || e.original.canBeReplaced()) && e.placed != null
				&& !e.placed.isAir() && !e.placed.canBeReplaced();
	}

	/**
	 * The surface before any recorded digging: the highest dug position within {@code up} blocks above
	 * {@code surfaceY}, or {@code surfaceY} itself.
	 */
	public static int originalTop(ServerLevel level, int x, int z, int surfaceY, int up)
	{
		if (LEDGERS.get(level) == null)
			return surfaceY;
		int top = surfaceY;
		for (int y = surfaceY + 1; y <= surfaceY + up; y++)
			if (dug(level, new BlockPos(x, y, z))) top = y;
		return top;
	}

	/**
	 * Records a soil block unchanged, so that if it is later turned into another soil block it can be
	 * set back when its scar finishes. Only soil is watched, and only when not already recorded.
	 */
	public static void watchSoil(ServerLevel level, Session session, BlockPos pos)
	{
		if (level == null || !recording(level))
			return;
		BlockState state = level.getBlockState(pos);
		if (!state.is(BlockTags.DIRT) && !state.is(Blocks.GRASS_BLOCK) && !state.is(Blocks.MYCELIUM)
				&& !state.is(Blocks.PODZOL) && !state.is(Blocks.DIRT))
			return;
		Entry e = ledger(level).entries.get(pos.asLong());
		// A position already recorded keeps its entry; original equal to placed marks a watched
		// soil block, which restorable treats apart.
		if (e == null)
			ledger(level).record(level.getGameTime(), session, pos.asLong(), state, state);
	}

	private static boolean soil(BlockState state)
	{
		return state.is(BlockTags.DIRT) || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MYCELIUM)
				|| state.is(Blocks.PODZOL) || state.is(Blocks.DIRT);
	}

	/**
	 * Snapshot of the six neighbours (by direction ordinal) and the block two above, taken before a
	 * change so that {@link #recordFallen} can see what came down with it. Null when not recording.
	 */
	public static BlockState[] neighbours(ServerLevel level, BlockPos pos)
	{
		if (!recording(level))
			return null;
		// Slots 0 to 5 hold the six directions by ordinal; slot 6 holds the block two above.
		BlockState[] states = new BlockState[7];
		for (Direction d : Direction.values())
			states[d.ordinal()] = level.getBlockState(pos.relative(d));
		states[6] = level.getBlockState(pos.above(2));
		return states;
	}

	/** Records every neighbour that changed since the {@link #neighbours} snapshot. */
	public static void recordFallen(ServerLevel level, Session session, BlockPos pos, BlockState[] before)
	{
		if (before == null)
			return;
		for (Direction d : Direction.values())
		{
			BlockPos n = pos.relative(d);
			BlockState was = before[d.ordinal()];
			// Air and fluids are not recorded as fallen.
			if (was.isAir() || !was.getFluidState().isEmpty())
				continue;
			BlockState now = level.getBlockState(n);
			if (now != was)
			{
				record(level, session, n, was, now);
				// a double-high block above also loses its upper half, two cells up
				if (d == Direction.UP && was.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF))
				{
					BlockPos top = pos.above(2);
					BlockState topNow = level.getBlockState(top);
					// Slot 6 is consulted only when the block directly above was double-high.
					if (before[6] != topNow && !before[6].isAir())
						record(level, session, top, before[6], topNow);
				}
			}
		}
	}

	/**
	 * Why a block may not be broken while rebuilding is on: block entities and multipart blocks cannot
	 * be given back. Null when there is no restriction.
	 */
	public static String rebuildRestriction(ServerLevel level, BlockPos pos, BlockState state)
	{
		if (!recording(level))
			return null;
		if (state.hasBlockEntity())
			return "rebuild_block_entity";
		if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
				|| state.hasProperty(BlockStateProperties.BED_PART)
				|| state.hasProperty(BlockStateProperties.CHEST_TYPE))
			return "rebuild_multipart";
		return null;
	}

	public static int pending(ServerLevel level)
	{
		Ledger ledger = LEDGERS.get(level);
		return ledger == null ? 0 : ledger.entries.size();
	}

	/** The record of a block still owed a rebuild, for debugging; null when there is none. */
	public static String describe(ServerLevel level, BlockPos pos)
	{
		Ledger ledger = LEDGERS.get(level);
		Entry e = ledger == null ? null : ledger.entries.get(pos.asLong());
		return e == null ? null : e.original + " -> " + e.placed + " (" + e.scar.phase + ")";
	}

	/**
	 * A box in which rebuilding is held back while it exists. Changes inside it that {@code owned}
	 * accepts are not recorded at all.
	 */
	public static final class Hold
	{
		final int x0, y0, z0, x1, y1, z1;
		final LongPredicate owned;

		private Hold(int x0, int y0, int z0, int x1, int y1, int z1, LongPredicate owned)
		{
			this.x0 = x0;
			this.y0 = y0;
			this.z0 = z0;
			this.x1 = x1;
			this.y1 = y1;
			this.z1 = z1;
			this.owned = owned;
		}

		boolean contains(long p)
		{
			int x = BlockPos.getX(p), y = BlockPos.getY(p), z = BlockPos.getZ(p);
			return x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1;
		}

		boolean touches(Scar scar)
		{
			return scar.maxX >= x0 && scar.minX <= x1
					&& scar.maxY >= y0 && scar.minY <= y1
					&& scar.maxZ >= z0 && scar.minZ <= z1;
		}
	}

	/**
	 * Places a hold over the given box until {@link #release}. Positions of already telegraphed or
	 * rising scars that fall inside it are split off into new pending scars.
	 */
	public static Hold hold(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1, LongPredicate owned)
	{
		Hold hold = new Hold(x0, y0, z0, x1, y1, z1, owned);
		Ledger ledger = ledger(level);
		ledger.holds.add(hold);
		long now = level.getGameTime();
		// Copied because split results are put into scars inside the loop.
		for (Scar scar : List.copyOf(ledger.scars.values()))
		{
			// Pending scars are split at their due check instead.
			if (scar.phase == Phase.PENDING || !hold.touches(scar))
				continue;
			// only the held positions are taken out; the rest of the scar carries on
			Scar held = ledger.split(scar, now);
			if (held != null)
				ledger.scars.put(held.id, held);
		}
		return hold;
	}

	public static void release(ServerLevel level, Hold hold)
	{
		Ledger ledger = LEDGERS.get(level);
		if (ledger != null)
			ledger.holds.remove(hold);
	}

	/** Makes every pending scar due for rebuilding now. */
	public static void rushAll(ServerLevel level)
	{
		Ledger ledger = LEDGERS.get(level);
		if (ledger == null)
			return;
		long now = level.getGameTime();
		for (Scar scar : ledger.scars.values())
			if (scar.phase == Phase.PENDING)
				scar.lastChange = now - CombatImpactConfig.rebuildDelayTicks();
	}

	@SubscribeEvent
	public static void tick(LevelTickEvent.Post event)
	{
		if (!(event.getLevel() instanceof ServerLevel level))
			return;
		Ledger ledger = LEDGERS.get(level);
		if (ledger == null)
		{
			// load a level's saved ledger only every 100 ticks
			if (level.getGameTime() % 100L != 0)
				return;
			ledger = ledger(level);
		}
		// Positions set back by restores keep holdsUp true until SETTLE_TICKS pass with no
		// restore.
		if (!ledger.settling.isEmpty() && level.getGameTime() - ledger.lastSet > SETTLE_TICKS)
			ledger.settled();
		if (ledger.scars.isEmpty())
			return;
		if (!recording(level))
		{
			// rebuilding was turned off with scars still open: drop them all
			ledger.clear();
			return;
		}
		long now = level.getGameTime();
		int delay = CombatImpactConfig.rebuildDelayTicks();
		// An array so every scar's rise draws from one placement budget this tick.
		int[] budget = {PLACE_PER_TICK};
		long deadline = System.nanoTime() + TICK_NANOS;
		List<Scar> born = null;

		for (Iterator<Scar> it = ledger.scars.values().iterator(); it.hasNext();)
		{
			Scar scar = it.next();
			switch (scar.phase)
			{
			case PENDING:
				// due scars are checked on every tenth tick, staggered by id
				if (now - scar.lastChange >= delay && (now + scar.id) % 10 == 0
						&& level.hasChunksAt(scar.minX, scar.minZ, scar.maxX, scar.maxZ))
				{
					// split off what a hold covers and rebuild the rest; wait if everything is held
					if (ledger.held(scar))
					{
						// Fully held: it stays pending and is looked at again on its next tenth
						// tick.
						if (ledger.outside(scar) == 0)
							continue;
						// The held part keeps the old lastChange, so it is already due and
						// rebuilds at its first check with no hold over it.
						Scar held = ledger.split(scar, scar.lastChange);
						if (held != null)
							(born == null ? born = new ArrayList<>() : born).add(held);
					}
					telegraph(level, ledger, scar, now);
				}
				break;
			case TELEGRAPH:
				if (now - scar.phaseStart >= TELEGRAPH_TICKS)
					schedule(level, ledger, scar, now);
				break;
			case RISING:
				rise(level, ledger, scar, now, budget, deadline);
				// A scar leaves RISING only when the place cursor has passed every position, which
				// may take several ticks under the shared budget and deadline.
				if (scar.placeCursor >= scar.order.length)
				{
					finish(level, ledger, scar);
					it.remove();
				}
				break;
			}
		}
		if (born != null)
			for (Scar scar : born)
				ledger.scars.put(scar.id, scar);
	}

	private static void telegraph(ServerLevel level, Ledger ledger, Scar scar, long now)
	{
		scar.phase = Phase.TELEGRAPH;
		scar.phaseStart = now;

		List<TerrainRebuildPayload.Block> samples = new ArrayList<>();
		// count what is still this scar's to give back, so at most 128 evenly spread samples are sent
		int live = 0;
		for (int i = 0; i < scar.positions.size(); i++)
			if (ledger.owned(scar, scar.positions.getLong(i)))
				live++;
		// With 1000 live positions every is 7, so positions 0, 7, 14 and on are sampled until
		// there are 128; air originals still count toward n.
		int every = Math.max(1, live / 128);
		for (int i = 0, n = 0; i < scar.positions.size() && samples.size() < 128; i++)
		{
			long p = scar.positions.getLong(i);
			if (!ledger.owned(scar, p))
				continue;
			if (n++ % every != 0)
				continue;
			BlockState original = ledger.entries.get(p).original;
			if (!original.isAir())
				samples.add(new TerrainRebuildPayload.Block(p, Block.getId(original), 0));
		}
		Vec3 centre = scar.centre();
		send(level, scar, new TerrainRebuildPayload(0, now, TELEGRAPH_TICKS, centre, scar.radius(), samples));
		// A radius of 3 gives 0.5, 12 gives 2.0, and 15 or more reaches 2.5.
		float size = (float) Mth.clamp(scar.radius() / 6.0, 0.5, 2.5);
		// rumble scaled by the scar's size
		level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.WARDEN_DIG, SoundSource.BLOCKS, 0.7F * size, 0.55F);
		level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.BLOCKS, 0.8F * size, 0.5F);
	}

	private static void schedule(ServerLevel level, Ledger ledger, Scar scar, long now)
	{
		// only positions this scar still owns
		LongArrayList live = new LongArrayList();
		for (int i = 0; i < scar.positions.size(); i++)
		{
			long p = scar.positions.getLong(i);
			if (ledger.owned(scar, p))
				live.add(p);
		}

		Vec3 c = scar.centre();
		LongArrayList thrown = new LongArrayList();
		LongArrayList dug = new LongArrayList();
		for (int k = 0; k < live.size(); k++)
		{
			long p = live.getLong(k);
			Entry e = ledger.entries.get(p);
			// thrown: solid blocks placed where there was air, removed before the dug blocks refill
			boolean wasAir = e != null && e.original.isAir();
			(wasAir && e.placed != null && !e.placed.isAir() && !e.placed.canBeReplaced() ? thrown : dug).add(p);
		}
		live = dug;
		// dug blocks refill bottom layer first, each layer from the outside in
		{
			long[] ps = live.toLongArray();
			Long[] boxed = java.util.Arrays.stream(ps).boxed().toArray(Long[]::new);
			Arrays.sort(boxed, (a, b) -> {
				int ya = BlockPos.getY(a), yb = BlockPos.getY(b);
				if (ya != yb) return Integer.compare(ya, yb);
				// Arguments are swapped so that within a layer the farthest position sorts first;
				// maxD below relies on that.
				return Double.compare(flatDistSq(b, c), flatDistSq(a, c));
			});
			int n = boxed.length;
			int[] start = new int[n];
			// Dug blocks wait one layer step when there are thrown blocks to clear first.
			int layerStart = thrown.isEmpty() ? 0 : LAYER_STEP;
			for (int i = 0; i < n;)
			{
				int y = BlockPos.getY(boxed[i]);
				int j = i;
				while (j < n && BlockPos.getY(boxed[j]) == y) j++;
				int count = j - i;
				// Integer division, so layers under 600 blocks get the minimum of 4 and layers of
				// 4800 or more the maximum of 40.
				int spread = Mth.clamp(count / 120, 4, 40);
				// The small addend keeps d / maxD defined when a layer's only block sits on the
				// centre column.
				double maxD = Math.sqrt(flatDistSq(boxed[i], c)) + 1e-6;
				for (int k = i; k < j; k++)
				{
					double d = Math.sqrt(flatDistSq(boxed[k], c));
					// The outer ring starts at layerStart and the centre up to spread ticks later.
					// For a layer of 600 blocks spread is 5, so a block halfway to the edge starts
					// at layerStart + 3 (2.5 rounds up).
					start[k] = layerStart + (int) Math.round((1.0 - d / maxD) * (double) spread);
				}
				// The next layer begins at least LAYER_STEP later, or half the spread for wide
				// layers; with spread 40 it begins 20 ticks later, before this layer's centre has
				// started.
				layerStart += Math.max(LAYER_STEP, spread / 2);
				i = j;
			}

		if (!thrown.isEmpty())
		{
			// thrown blocks go first, top down, spread over the first layer step
			long[] t0 = thrown.toLongArray();
			Long[] tb = java.util.Arrays.stream(t0).boxed().toArray(Long[]::new);
			Arrays.sort(tb, (a, b) -> Integer.compare(BlockPos.getY(b), BlockPos.getY(a)));
			Long[] all = new Long[n + tb.length];
			int[] st = new int[n + tb.length];
			// Thrown starts spread over 0 to LAYER_STEP - 1 by integer division; ten thrown blocks
			// start at 0, 0, 1, 1, 2, 2, 3, 3, 4, 4.
			for (int k = 0; k < tb.length; k++) { all[k] = tb[k]; st[k] = k * LAYER_STEP / Math.max(1, tb.length); }
			for (int k = 0; k < n; k++) { all[tb.length + k] = boxed[k]; st[tb.length + k] = start[k]; }
			boxed = all; start = st; n = all.length;
		}
		// order every position by its start tick and index it for lift()
		Integer[] idx = new Integer[n];
		for (int k = 0; k < n; k++) idx[k] = k;
		int[] starts = start;
		// Sorting an object array is stable, so equal start ticks keep the thrown-top-down then
		// layer order built above.
		Arrays.sort(idx, (a, b) -> Integer.compare(starts[a], starts[b]));
		scar.order = new long[n];
		scar.start = new int[n];
		scar.slot = new Long2IntOpenHashMap(n);
		// lift treats -1 as not part of this scar; split also removes moved positions from this
		// map.
		scar.slot.defaultReturnValue(-1);
		for (int k = 0; k < n; k++)
		{
			scar.order[k] = boxed[idx[k]];
			scar.start[k] = start[idx[k]];
			scar.slot.put(scar.order[k], k);
		}
		}

		scar.phase = Phase.RISING;
		scar.phaseStart = now;
		scar.placeCursor = 0;
		scar.sendCursor = 0;
	}

	private static void rise(ServerLevel level, Ledger ledger, Scar scar, long now, int[] budget, long deadline)
	{
		int t = (int) (now - scar.phaseStart);

		// ghosts are sent two ticks ahead of their start so clients can animate the rise
		List<TerrainRebuildPayload.Block> ghosts = new ArrayList<>();
		while (scar.sendCursor < scar.order.length && scar.start[scar.sendCursor] <= t + 2)
		{
			long p = scar.order[scar.sendCursor];
			Entry e = ledger.entries.get(p);
			// Past GHOSTS_PER_TICK the cursor still advances, so those positions get no ghost at
			// all rather than one on the next tick.
			if (e != null && e.scar == scar && ghosts.size() < GHOSTS_PER_TICK
					&& !e.original.isAir() && e.original != e.placed)
			{
				// the original block, with its start tick carried along
				ghosts.add(new TerrainRebuildPayload.Block(p, Block.getId(e.original), scar.start[scar.sendCursor]));
			}
			scar.sendCursor++;
		}
		if (!ghosts.isEmpty())
			send(level, scar, new TerrainRebuildPayload(1, scar.phaseStart, RISE_TICKS, scar.centre(), scar.radius(), ghosts));

		lift(level, scar, t);

		double sx = 0, sy = 0, sz = 0;
		int placed = 0;
		BlockState sound = null;
		// A block is set only once its RISE_TICKS animation, which began at its start tick, is
		// over.
		while (scar.placeCursor < scar.order.length && scar.start[scar.placeCursor] + RISE_TICKS <= t
				&& budget[0] > 0)
		{
			// the clock is read only every 64 placements
			if ((placed & 63) == 0 && System.nanoTime() >= deadline)
				break;
			{
				long p = scar.order[scar.placeCursor++];
				budget[0]--;
				Entry e = ledger.entries.get(p);
				if (e == null || e.scar != scar)
					continue;
				// The entry is dropped whether or not the block can be set back; a position that
				// fails restorable is given up.
				ledger.entries.remove(p);
				BlockPos pos = BlockPos.of(p);
				if (!restorable(level, pos, e))
					continue;
				// double-high blocks are set without neighbour updates so the other half is not broken
				int flags = e.original.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) ? 2 | 16 | 2 : 2 | 1;
				BlockState was = level.getBlockState(pos);
				if (!level.setBlock(pos, e.original, flags))
					continue;
				// remember this position so the change caused by the restore itself is not recorded
				ledger.settling.add(p);
				ledger.lastSet = now;
				// break particles for every other block cleared back to air
				if (e.original.isAir() && !was.isAir() && (placed & 1) == 0)
					level.levelEvent(2001, pos, Block.getId(was));
				unstick(level, pos);
				if (e.original.is(BlockTags.DIRT) || e.original.is(Blocks.GRASS_BLOCK)
						|| e.original.is(Blocks.MYCELIUM) || e.original.is(Blocks.PODZOL) || e.original.is(Blocks.DIRT))
					scar.soil.put(p, e.original);
				placed++;
				sx += pos.getX();
				sy += pos.getY();
				sz += pos.getZ();
				if (sound == null && !e.original.isAir())
					sound = e.original;
			}
		}
		if (placed > 0)
		{
			ledger.setDirty();
			// one place sound at the centre of what was placed, louder for more blocks
			if (sound != null && (t % 3 == 0 || placed > 40))
			{
				SoundType type = sound.getSoundType();
				level.playSound(null, sx / placed + 0.5, sy / placed + 0.5, sz / placed + 0.5,
						type.getPlaceSound(), SoundSource.BLOCKS,
						(float) Mth.clamp(0.35 + placed * 0.02, 0.35, 1.2), type.getPitch() * 0.8F);
			}
		}
	}

	/** Whether the original block may be set back at {@code pos} without overwriting something else. */
	private static boolean restorable(ServerLevel level, BlockPos pos, Entry e)
	{
		if (!level.isInWorldBounds(pos) || !level.hasChunkAt(pos))
			return false;
		BlockState now = level.getBlockState(pos);
		if (now == e.original)
			return false;
		// a watched soil block is only set back over another soil block
		if (e.original == e.placed)
			return soil(now) && soil(e.original);
		// Unchanged since it was recorded, so setting it back overwrites nothing new.
		if (now == e.placed)
			return true;
		// A position that should go back to air is never cleared once something other than the
		// placed state occupies it.
		if (e.original.isAir())
			return false;
		if (now.hasBlockEntity())
			return false;
		// Otherwise the original only goes back into air or a replaceable block.
		return now.isAir() || now.canBeReplaced();
	}

	/** Raises entities standing on the scar along with the blocks rising under them. */
	private static void lift(ServerLevel level, Scar scar, int t)
	{
		// The box reaches one cell above the highest position so entities standing on the top
		// layer are found.
		AABB box = new AABB(scar.minX, scar.minY, scar.minZ, scar.maxX + 1, scar.maxY + 2, scar.maxZ + 1);
		for (Entity e : level.getEntities((Entity)null, box, TerrainRebuildService::liftable))
		{
			AABB bb = e.getBoundingBox();
			double feet = bb.minY;
			double top = feet;
			int lead = e instanceof ServerPlayer ? 0 : NPC_LIFT_LEAD;
			// blocks from one below the feet up to half a block above them
			int y0 = Mth.floor(feet) - 1;
			int y1 = Mth.floor(feet + 0.5);
			for (int x = Mth.floor(bb.minX + 0.001); x <= Mth.floor(bb.maxX - 0.001); x++)
				for (int z = Mth.floor(bb.minZ + 0.001); z <= Mth.floor(bb.maxZ - 0.001); z++)
					for (int y = y0; y <= y1; y++)
					{
						int k = scar.slot.get(BlockPos.asLong(x, y, z));
						if (k < 0)
							continue;
						// Players get no lead; other entities are judged NPC_LIFT_LEAD ticks
						// further into the rise.
						int age = t - scar.start[k] + lead;
						if (age < 0)
							continue;
						// The surface climbs from y to y + 1 as the block rises; at age 4 of an
						// 8-tick rise it stands at y + 0.875.
						double surface = y + rise(age, RISE_TICKS);
						// Only a block whose bottom is at most 0.1 above the feet can carry the
						// entity.
						if (surface > top && feet >= y - 0.1)
							top = surface;
					}
			double dy = top - feet;
			// Larger jumps are not done here; unstick and finish handle them once the block is
			// set.
			if (dy <= 0.001 || dy > 1.5)
				continue;
			if (fits(level, e, bb.move(0, dy, 0)))
				moveUp(e, dy);
			else
				surfaceOut(level, e);
		}
	}

	/** Fraction of a block risen after {@code age} ticks of a {@code ticks}-long rise, easing out. */
	public static double rise(double age, int ticks)
	{
		double p = Mth.clamp(age / ticks, 0.0, 1.0);
		double q = 1.0 - p;
		// Age 4 of 8 ticks: p is 0.5, q is 0.5, so 1 - 0.125 = 0.875.
		return 1.0 - q * q * q;
	}

	/** Pushes entities caught inside a freshly set block up onto it, or out to free space. */
	private static void unstick(ServerLevel level, BlockPos pos)
	{
		AABB cell = new AABB(pos);
		for (Entity e : level.getEntities((Entity)null, cell.inflate(3.0, 0.0, 3.0), TerrainRebuildService::liftable))
		{
			AABB bb = e.getBoundingBox();
			// Skips entities outside the cell or already standing on or above its top.
			if (!bb.intersects(cell) || bb.minY >= pos.getY() + 1 - 0.001)
				continue;
			double dy = pos.getY() + 1 - bb.minY;
			// Steps of up to one and a half blocks are taken directly; deeper burial goes to
			// surfaceOut.
			if (dy <= 1.5 && fits(level, e, bb.move(0, dy, 0)))
				moveUp(e, dy);
			else
				surfaceOut(level, e);
		}
	}

	/** Whether the entity would collide with nothing in {@code box}, shrunk by a small slack. */
	private static boolean fits(ServerLevel level, Entity e, AABB box)
	{
		return level.noCollision(e, box.deflate(FIT_SLACK));
	}

	private static boolean liftable(Entity e)
	{
		// projectiles are left where they are
		return e.isAlive() && !e.isSpectator() && !e.isPassenger() && !e.noPhysics
				&& !(e instanceof Projectile);
	}

	/**
	 * Moves an entity up by {@code dy}, clearing its fall distance and any downward motion. Players
	 * are teleported relatively; other entities are repositioned and put on the ground.
	 */
	private static void moveUp(Entity e, double dy)
	{
		e.resetFallDistance();
		if (e.getDeltaMovement().y < 0)
			e.setDeltaMovement(e.getDeltaMovement().multiply(1, 0, 1));
		if (e instanceof ServerPlayer p)
			p.teleportRelative(0, dy, 0);
		else
		{
			e.setPos(e.getX(), e.getY() + dy, e.getZ());
			e.setOnGround(true);
			// Marks the entity so its new position is sent to clients.
			e.needsSync = true;
		}
	}

	/**
	 * Frees a stuck entity: the first free spot straight above within {@link #SURFACE_SEARCH} blocks,
	 * otherwise the top of the highest motion-blocking column under it.
	 */
	private static void surfaceOut(ServerLevel level, Entity e)
	{
		AABB bb = e.getBoundingBox();
		// Nothing to do for an entity that is not colliding.
		if (fits(level, e, bb))
			return;
		double feet = bb.minY;
		for (int y = Mth.floor(feet) + 1; y <= Mth.floor(feet) + SURFACE_SEARCH; y++)
		{
			double dy = y - feet;
			if (fits(level, e, bb.move(0, dy, 0)))
			{
				moveUp(e, dy);
				return;
			}
		}
		int top = Integer.MIN_VALUE;
		for (int x = Mth.floor(bb.minX); x <= Mth.floor(bb.maxX - 0.001); x++)
			for (int z = Mth.floor(bb.minZ); z <= Mth.floor(bb.maxZ - 0.001); z++)
				top = Math.max(top, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
		// getHeight gives the first cell above the top motion-blocking block; if that is not above
		// the feet the entity is left where it is.
		if (top <= feet)
			return;
		moveUp(e, top - feet);
	}

	private static void finish(ServerLevel level, Ledger ledger, Scar scar)
	{
		// drop whatever this scar still owns
		for (int i = 0; i < scar.positions.size(); i++)
		{
			long p = scar.positions.getLong(i);
			Entry e = ledger.entries.get(p);
			if (e != null && e.scar == scar)
				ledger.entries.remove(p);
		}
		// set restored soil back if it has since turned into another kind of soil
		for (var s : scar.soil.long2ObjectEntrySet())
		{
			BlockPos pos = BlockPos.of(s.getLongKey());
			if (!level.hasChunkAt(pos))
				continue;
			BlockState now = level.getBlockState(pos);
			if (now != s.getValue() && (now.is(BlockTags.DIRT) || now.is(Blocks.GRASS_BLOCK)
					|| now.is(Blocks.MYCELIUM) || now.is(Blocks.PODZOL) || now.is(Blocks.DIRT)))
				level.setBlock(pos, s.getValue(), Block.UPDATE_CLIENTS);
		}
		scar.soil.clear();

		// free any living entity still stuck in the rebuilt area
		AABB box = new AABB(scar.minX, scar.minY, scar.minZ, scar.maxX + 1, scar.maxY + 2, scar.maxZ + 1).inflate(3.0, 0.0D, 3.0D);
		for (Entity e : level.getEntities((Entity)null, box, TerrainRebuildService::liftable))
			if (e instanceof LivingEntity && !fits(level, e, e.getBoundingBox()))
				surfaceOut(level, e);
		ledger.setDirty();
		if (Boolean.getBoolean("bleachcraft.combatAudit"))
			BleachcraftMod.LOGGER.info("Terrain rebuild scar={} blocks={} at {}", scar.id, scar.order.length, scar.centre());
	}

	private static void send(ServerLevel level, Scar scar, TerrainRebuildPayload payload)
	{
		// only to players within view distance of the scar's edge
		double reach = VIEW_DISTANCE + scar.radius();
		Vec3 c = scar.centre();
		for (ServerPlayer p : level.players())
			if (p.position().distanceToSqr(c) < reach * reach)
				PacketDistributor.sendToPlayer(p, payload);
	}

	private static double flatDistSq(long p, Vec3 c)
	{
		double dx = BlockPos.getX(p) + 0.5 - c.x;
		double dz = BlockPos.getZ(p) + 0.5 - c.z;
		return dx * dx + dz * dz;
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event)
	{
		if (event.getLevel() instanceof ServerLevel level)
			LEDGERS.remove(level);
	}

	private static Ledger ledger(ServerLevel level)
	{
		// Loads the saved ledger on first use or creates an empty one, then keeps it for the
		// level.
		return LEDGERS.computeIfAbsent(level, l -> l.getDataStorage().computeIfAbsent(Ledger.TYPE));
	}

	private enum Phase
	{
		PENDING, TELEGRAPH, RISING
	}

	private static final class Entry
	{
		final BlockState original;
		BlockState placed;
		Scar scar;

		Entry(BlockState original, BlockState placed, Scar scar)
		{
			this.original = original;
			this.placed = placed;
			this.scar = scar;
		}
	}

	private static final class Scar
	{
		final int id;
		long lastChange;
		Phase phase = Phase.PENDING;
		long phaseStart;
		/** Set when this scar has been absorbed; everything forwards here. */
		Scar merged;
		/**
		 * Append-only and may list a position more than once, or still hold ones that a merge,
		 * split or later record moved away; the entry's scar decides ownership, so every reader
		 * filters through owned or an e.scar check.
		 */
		final LongArrayList positions = new LongArrayList();
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		double sumX, sumY, sumZ;
		long[] order;
		int[] start;
		/** Position to index in {@code order}, used by lift to find a block's start tick. */
		Long2IntOpenHashMap slot;
		int sendCursor;
		int placeCursor;
		/** Soil blocks restored by this scar, checked again when it finishes. */
		final Long2ObjectOpenHashMap<BlockState> soil = new Long2ObjectOpenHashMap<>();

		Scar(int id, long lastChange)
		{
			this.id = id;
			this.lastChange = lastChange;
		}

		Scar resolve()
		{
			Scar s = this;
			// Follows the merge chain to the scar that absorbed this one.
			while (s.merged != null)
				s = s.merged;
			return s;
		}

		void add(long p)
		{
			positions.add(p);
			int x = BlockPos.getX(p), y = BlockPos.getY(p), z = BlockPos.getZ(p);
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			minZ = Math.min(minZ, z);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
			maxZ = Math.max(maxZ, z);
			sumX += x + 0.5;
			sumY += y + 0.5;
			sumZ += z + 0.5;
		}

		Vec3 centre()
		{
			int n = Math.max(1, positions.size());
			// Averages cell centres; a position listed twice counts twice.
			return new Vec3(sumX / n, sumY / n, sumZ / n);
		}

		double radius()
		{
			// Half the wider horizontal span plus one: a span of 10 gives 6, a single block 1.
			return Math.max(1.0, Math.max(maxX - minX, maxZ - minZ) / 2.0 + 1.0);
		}
	}

	/** Persisted per-level record of pending changes, palette-encoded per scar. */
	private static final class Ledger extends SavedData
	{
		record SavedScar(long lastChange, List<BlockState> palette, List<Long> positions,
				List<Integer> originals, List<Integer> placed)
		{
			static final Codec<SavedScar> CODEC = RecordCodecBuilder.create(i -> i.group(
					Codec.LONG.fieldOf("last").forGetter(SavedScar::lastChange),
					BlockState.CODEC.listOf().fieldOf("palette").forGetter(SavedScar::palette),
					Codec.LONG.listOf().fieldOf("pos").forGetter(SavedScar::positions),
					Codec.INT.listOf().fieldOf("from").forGetter(SavedScar::originals),
					Codec.INT.listOf().fieldOf("to").forGetter(SavedScar::placed)).apply(i, SavedScar::new));
		}

		record Saved(int next, List<SavedScar> scars)
		{
		}

		static final Codec<Ledger> CODEC = RecordCodecBuilder.<Saved>create(i -> i.group(
				Codec.INT.fieldOf("next").forGetter(Saved::next),
				SavedScar.CODEC.listOf().fieldOf("scars").forGetter(Saved::scars)).apply(i, Saved::new))
				.xmap(Ledger::load, Ledger::save);
		static final SavedDataType<Ledger> TYPE =
				new SavedDataType<>(Identifier.fromNamespaceAndPath("bleachcraft", "terrain_rebuild"), Ledger::new, CODEC);

		/** Every changed position -> its original and placed state and owning scar. */
		final Long2ObjectOpenHashMap<Entry> entries = new Long2ObjectOpenHashMap<>();
		final Map<Integer, Scar> scars = new LinkedHashMap<>();
		/** Active holds; not persisted. */
		final List<Hold> holds = new ArrayList<>();
		/** Positions recently set back by a restore, cleared once restores have paused for a while. */
		final LongOpenHashSet settling = new LongOpenHashSet();
		long lastSet;
		int next;

		/** Still owed a rebuild, or set back so recently that it has not settled. */
		boolean waiting(long p)
		{
			return entries.containsKey(p) || settling.contains(p);
		}

		void settled()
		{
			settling.clear();
			settling.trim(); // release the capacity a large restore grew
		}

		boolean owned(Scar scar, long p)
		{
			Entry e = entries.get(p);
			return e != null && e.scar == scar;
		}

		boolean held(long p)
		{
			for (Hold hold : holds)
				if (hold.contains(p))
					return true;
			return false;
		}

		boolean held(Scar scar)
		{
			for (Hold hold : holds)
				if (hold.touches(scar))
					return true;
			return false;
		}

		int outside(Scar scar)
		{
			int n = 0;
			for (int i = 0; i < scar.positions.size(); i++)
			{
				long p = scar.positions.getLong(i);
				if (owned(scar, p) && !held(p))
					n++;
			}
			return n;
		}

		/**
		 * Moves every position of {@code scar} that lies inside any hold into a new pending scar and
		 * returns it, or null if there was none. The rest of the scar keeps its own pace.
		 */
		Scar split(Scar scar, long lastChange)
		{
			Scar held = null;
			for (int i = 0; i < scar.positions.size(); i++)
			{
				long p = scar.positions.getLong(i);
				Entry e = entries.get(p);
				if (e == null || e.scar != scar || !held(p))
					continue;
				if (held == null)
					held = new Scar(next++, lastChange);
				e.scar = held;
				held.add(p);
				if (scar.slot != null) // only scheduled scars have a slot map
					scar.slot.remove(p);
			}
			if (held != null)
				setDirty();
			return held;
		}

		void record(long now, Session session, long p, BlockState original, BlockState placed)
		{
			// changes a hold claims as its own are not recorded
			for (Hold hold : holds)
				if (hold.contains(p) && hold.owned.test(p))
					return;
			// continue the session's scar while it is still pending
			Scar scar = session != null && session.scar != null ? session.scar.resolve() : null;
			if (scar != null && scar.phase != Phase.PENDING)
				scar = null;
			scar = join(scar, p);
			// pending scars at this position or its neighbours are merged into one
			for (Direction d : Direction.values())
				scar = join(scar, BlockPos.offset(p, d));
			if (scar == null)
			{
				scar = new Scar(next++, now);
				scars.put(scar.id, scar);
			}
			if (session != null)
				session.scar = scar;
			scar.lastChange = now;
			// A position keeps the state from its very first recorded change as original; later
			// changes only replace placed, so one restore undoes the whole run of changes.
			Entry e = entries.get(p);
			if (e == null)
				entries.put(p, new Entry(original, placed, scar));
			else
			{
				e.placed = placed;
				// This also moves a position out of a telegraphing or rising scar into the new
				// pending one, and that scar then passes over it.
				if (e.scar != scar)
					e.scar = scar;
			}
			scar.add(p);
			setDirty();
		}

		private Scar join(Scar scar, long p)
		{
			Entry e = entries.get(p);
			// A position owned by a telegraphing or rising scar does not join; the new change goes
			// to a pending scar instead.
			if (e == null || e.scar.phase != Phase.PENDING)
				return scar; // scars already telegraphing or rising are never merged
			Scar other = e.scar;
			if (scar == null)
				return other;
			if (other == scar)
				return scar;
			// splice the smaller scar into the larger
			Scar big = scar.positions.size() >= other.positions.size() ? scar : other;
			Scar small = big == scar ? other : scar;
			for (int i = 0; i < small.positions.size(); i++)
			{
				long q = small.positions.getLong(i);
				Entry s = entries.get(q);
				if (s != null && s.scar == small)
				{
					s.scar = big;
					big.add(q);
				}
			}
			// the later change wins, so the merged scar waits as long as either would have
			big.lastChange = Math.max(big.lastChange, small.lastChange);
			small.merged = big;
			// The absorbed scar stays reachable through merged, so a Session holding it resolves
			// to the survivor.
			scars.remove(small.id);
			return big;
		}

		void clear()
		{
			entries.clear();
			scars.clear();
			settled();
			setDirty();
		}

		Saved save()
		{
			List<SavedScar> out = new ArrayList<>();
			for (Scar scar : scars.values())
			{
				Map<BlockState, Integer> palette = new LinkedHashMap<>();
				List<Long> pos = new ArrayList<>();
				List<Integer> from = new ArrayList<>();
				List<Integer> to = new ArrayList<>();
				for (int i = 0; i < scar.positions.size(); i++)
				{
					long p = scar.positions.getLong(i);
					Entry e = entries.get(p);
					if (e == null || e.scar != scar)
						continue;
					pos.add(p);
					// The index is the palette size before insertion, so indices run from 0 in
					// insertion order and match the keySet order saved below.
					from.add(palette.computeIfAbsent(e.original, k -> palette.size()));
					to.add(palette.computeIfAbsent(e.placed, k -> palette.size()));
				}
				if (!pos.isEmpty())
					out.add(new SavedScar(scar.lastChange, new ArrayList<>(palette.keySet()), pos, from, to));
			}
			return new Saved(next, out);
		}

		static Ledger load(Saved saved)
		{
			Ledger ledger = new Ledger();
			ledger.next = saved.next();
			for (SavedScar s : saved.scars())
			{
				// Lists of unequal length are cut to the shortest.
				int n = Math.min(s.positions().size(), Math.min(s.originals().size(), s.placed().size()));
				if (n == 0)
					continue;
				// Scar ids are not saved; each loaded scar takes a fresh one from next.
				Scar scar = new Scar(ledger.next++, s.lastChange());
				for (int k = 0; k < n; k++)
				{
					int a = s.originals().get(k), b = s.placed().get(k);
					// skip palette indices out of range
					if (a < 0 || b < 0 || a >= s.palette().size() || b >= s.palette().size())
						continue;
					long p = s.positions().get(k);
					if (ledger.entries.containsKey(p))
						continue; // the first scar to claim a position keeps it
					ledger.entries.put(p, new Entry(s.palette().get(a), s.palette().get(b), scar));
					scar.add(p);
				}
				if (!scar.positions.isEmpty())
					ledger.scars.put(scar.id, scar);
			}
			return ledger;
		}
	}
}

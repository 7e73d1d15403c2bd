package net.mcreator.bleachcraft.combat.terrain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
 * Records terrain changed by combat impacts in a per-level ledger (kept in the level's saved data)
 * and rebuilds it once a scar has been quiet for the configured delay: first a telegraph (a client
 * payload and sounds), then the blocks are restored layer by layer while entities standing on them
 * are lifted out of the way.
 *
 * <p>Changes are grouped into scars; adjacent changes join the same scar and touching scars merge.
 * Blocks with block entities or multipart state are vetoed by {@link #rebuildRestriction}.</p>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class TerrainRebuildService {
	/** Ticks between the telegraph and the start of the rise. */
	public static final int TELEGRAPH_TICKS = 30;
	/** Ticks a block takes to rise before it is placed. */
	public static final int RISE_TICKS = 8;
	/** Minimum ticks between successive dug layers. */
	public static final int LAYER_STEP = 5;
	/** Global block-placement budget per server tick. */
	public static final int PLACE_PER_TICK = 4000;
	/** Wall-clock cap for block-apply work per server tick; the budget yields past it and resumes next tick. */
	public static final long TICK_NANOS = 12_000_000L;
	/** Maximum rise-geometry blocks streamed per batch. */
	public static final int GHOSTS_PER_TICK = 768;
	/** Players within this distance (plus the scar's radius) receive a scar's streams. */
	public static final double VIEW_DISTANCE = 160.0;

	private static final Map<ServerLevel, Ledger> LEDGERS = new IdentityHashMap<>();

	private enum Phase { PENDING, TELEGRAPH, RISING }

	private TerrainRebuildService() {}

	/** Tracks the scar that one impact's changes are recorded into. */
	public static final class Session {
		private Scar scar;
	}

	public static Session session() {
		return new Session();
	}

	public static boolean recording(ServerLevel level) {
		return CombatImpactConfig.rebuildEnabled(level);
	}

	/** First write wins as a block's "before"; later writes only update what was placed. */
	public static void record(ServerLevel level, Session session, BlockPos pos, BlockState original, BlockState placed) {
		// BlockState instances are shared per state, so an identity compare is enough to skip
		// no-op writes.
		if (level == null || !recording(level) || original == placed)
			return;
		ledger(level).record(level.getGameTime(), session, pos.asLong(), original, placed);
	}

	/**
	 * Whether {@code pos} still holds combat damage: ledgered, the original was neither air nor
	 * replaceable, and what was placed is air (a created hole) or a fluid.
	 */
	public static boolean dug(ServerLevel level, BlockPos pos) {
		Ledger ledger = LEDGERS.get(level);
		if (ledger == null)
			return false;
		Entry e = ledger.entries.get(pos.asLong());
		return e != null && !e.original.isAir() && !e.original.canBeReplaced()
				&& (e.placed == null || e.placed.isAir() || !e.placed.getFluidState().isEmpty());
	}

	/** Whether {@code pos} holds a ledgered solid block placed where there was air or a replaceable block. */
	public static boolean raised(ServerLevel level, BlockPos pos) {
		Ledger ledger = LEDGERS.get(level);
		if (ledger == null)
			return false;
		Entry e = ledger.entries.get(pos.asLong());
		return e != null && (e.original.isAir() || e.original.canBeReplaced()) && e.placed != null && !e.placed.isAir()
				&& !e.placed.canBeReplaced();
	}

	/**
	 * The highest y in {@code (surfaceY, surfaceY + up]} of the column at {@code x, z} whose block
	 * was dug out, or {@code surfaceY} if there is none.
	 */
	public static int originalTop(ServerLevel level, int x, int z, int surfaceY, int up) {
		if (LEDGERS.get(level) == null)
			return surfaceY;
		int top = surfaceY;
		for (int y = surfaceY + 1; y <= surfaceY + up; y++)
			if (dug(level, new BlockPos(x, y, z)))
				top = y;
		return top;
	}

	/** Records an untouched soil block at {@code pos} into the impact's scar so it is restored along with it. */
	public static void watchSoil(ServerLevel level, Session session, BlockPos pos) {
		if (level == null || !recording(level))
			return;
		BlockState state = level.getBlockState(pos);
		if (!soil(state))
			return;
		Ledger ledger = ledger(level);
		// A position already in the ledger keeps its recorded original and scar. Watching never
		// overrides real damage.
		if (ledger.entries.containsKey(pos.asLong()))
			return;
		ledger.record(level.getGameTime(), session, pos.asLong(), state, state);
	}

	/** Dirt-like ground blocks: the dirt tag, grass, mycelium and podzol. */
	private static boolean soil(BlockState state) {
		return state.is(BlockTags.DIRT) || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MYCELIUM)
				|| state.is(Blocks.PODZOL) || state.is(Blocks.DIRT);
	}

	/** The six neighbours plus the block two above {@code pos} (a double block's upper half), for {@link #recordFallen}'s before/after compare; null unless recording. */
	public static BlockState[] neighbours(ServerLevel level, BlockPos pos) {
		if (!recording(level))
			return null;
		BlockState[] states = new BlockState[7];
		for (Direction d : Direction.values())
			states[d.ordinal()] = level.getBlockState(pos.relative(d));
		states[6] = level.getBlockState(pos.above(2));
		return states;
	}

	/** Records every non-air, fluid-free neighbour of {@code pos} that changed since {@link #neighbours} was taken, including the upper half of a double block above. */
	public static void recordFallen(ServerLevel level, Session session, BlockPos pos, BlockState[] before) {
		if (before == null)
			return;
		for (Direction d : Direction.values()) {
			BlockPos n = pos.relative(d);
			BlockState was = before[d.ordinal()];
			if (was.isAir() || !was.getFluidState().isEmpty())
				continue;
			BlockState now = level.getBlockState(n);
			if (now == was)
				continue;
			record(level, session, n, was, now);
			if (d == Direction.UP && was.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
				BlockPos top = pos.above(2);
				BlockState topNow = level.getBlockState(top);
				// The upper half two above is recorded only when the broken UP neighbour had a
				// double-block half and the top cell changed.
				if (before[6] != topNow && !before[6].isAir())
					record(level, session, top, before[6], topNow);
			}
		}
	}

	/** Reason key when a block in this state cannot take part in a rebuild, or null. */
	public static String rebuildRestriction(ServerLevel level, BlockPos pos, BlockState state) {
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

	/** Ledgered positions not yet restored, across all scars (audits). */
	public static int pending(ServerLevel level) {
		Ledger ledger = LEDGERS.get(level);
		return ledger == null ? 0 : ledger.entries.size();
	}

	/** Human-readable ledger state (audits): {@code original -> placed (phase)}. */
	public static String describe(ServerLevel level, BlockPos pos) {
		Ledger ledger = LEDGERS.get(level);
		Entry e = ledger == null ? null : ledger.entries.get(pos.asLong());
		return e == null ? null : e.original + " -> " + e.placed + " (" + e.scar.phase + ")";
	}

	/** Audit/admin hook: makes all pending scars count as quiet so they telegraph on their next check. */
	public static void rushAll(ServerLevel level) {
		Ledger ledger = LEDGERS.get(level);
		if (ledger == null)
			return;
		long now = level.getGameTime();
		// Only pending scars are touched. Scars already telegraphing or rising keep their timing.
		for (Scar scar : ledger.scars.values())
			if (scar.phase == Phase.PENDING)
				scar.lastChange = now - CombatImpactConfig.rebuildDelayTicks();
	}

	@SubscribeEvent
	public static void tick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level))
			return;
		Ledger ledger = LEDGERS.get(level);
		if (ledger == null) {
			// With no cached ledger, the saved data is loaded only on game times divisible by 100.
			// A freshly loaded level can wait up to 99 ticks before its scars are seen.
			if (level.getGameTime() % 100 != 0L)
				return; // load the saved ledger at most every 100 ticks
			ledger = ledger(level);
		}
		if (ledger.scars.isEmpty())
			return; // nothing to rebuild
		if (!recording(level)) {
			// Turning rebuilding off discards all recorded damage. Nothing is restored later if it
			// is turned back on.
			ledger.clear(); // rebuilding disabled: forget everything
			return;
		}
		long now = level.getGameTime();
		int delay = CombatImpactConfig.rebuildDelayTicks();
		// The budget is an array so every rising scar in this tick draws from one shared
		// PLACE_PER_TICK allowance. Scars later in iteration order may get nothing on a busy tick.
		int[] budget = {PLACE_PER_TICK};
		long deadline = System.nanoTime() + TICK_NANOS;
		Iterator<Scar> it = ledger.scars.values().iterator();
		while (it.hasNext()) {
			Scar scar = it.next();
			switch (scar.phase) {
				case PENDING -> {
					// Staggered check spreads the per-scar chunk probe across ticks.
					if (now - scar.lastChange >= delay && (now + scar.id) % 10 == 0
							&& level.hasChunksAt(scar.minX, scar.minZ, scar.maxX, scar.maxZ))
						telegraph(level, ledger, scar, now);
				}
				case TELEGRAPH -> {
					if (now - scar.phaseStart >= TELEGRAPH_TICKS)
						schedule(level, ledger, scar, now);
				}
				case RISING -> {
					rise(level, ledger, scar, now, budget, deadline);
					if (scar.placeCursor >= scar.order.length) {
						finish(level, ledger, scar);
						it.remove();
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------ phases

	private static void telegraph(ServerLevel level, Ledger ledger, Scar scar, long now) {
		scar.phase = Phase.TELEGRAPH;
		scar.phaseStart = now;
		// Evenly sample up to 128 live members for the client.
		List<TerrainRebuildPayload.Block> samples = new ArrayList<>();
		{
			int live = 0;
			for (int i = 0; i < scar.positions.size(); i++)
				if (ledger.owned(scar, scar.positions.getLong(i)))
					live++;
			// Example: 500 live members give every = 3, so every third live member is offered,
			// capped at 128 samples. Below 128 live members, every one is offered.
			int every = Math.max(1, live / 128);
			int n = 0;
			for (int i = 0; i < scar.positions.size() && samples.size() < 128; i++) {
				long p = scar.positions.getLong(i);
				if (ledger.owned(scar, p) && n++ % every == 0) {
					BlockState original = ledger.entries.get(p).original;
					if (!original.isAir())
						samples.add(new TerrainRebuildPayload.Block(p, Block.getId(original), 0));
				}
			}
		}
		Vec3 centre = scar.centre();
		send(level, scar, new TerrainRebuildPayload(0, now, TELEGRAPH_TICKS, centre, scar.radius(), samples));
		// Sound scale is radius / 6 clamped to [0.5, 2.5]. A radius of 12 gives 2.0 and multiplies
		// both volumes.
		float size = (float) Mth.clamp(scar.radius() / 6.0, 0.5, 2.5);
		level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.WARDEN_DIG, SoundSource.BLOCKS,
				0.7F * size, 0.55F);
		level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.BLOCKS,
				0.8F * size, 0.5F);
	}

	private static void schedule(ServerLevel level, Ledger ledger, Scar scar, long now) {
		LongArrayList live = new LongArrayList();
		for (int i = 0; i < scar.positions.size(); i++) {
			long p = scar.positions.getLong(i);
			if (ledger.owned(scar, p))
				live.add(p);
		}
		Vec3 c = scar.centre();
		// Thrown blocks (originally air, now solid) are cleared first; dug blocks follow
		// bottom-up, rim-first within each layer.
		LongArrayList thrown = new LongArrayList();
		LongArrayList dug = new LongArrayList();
		for (int k = 0; k < live.size(); k++) {
			long p = live.getLong(k);
			Entry e = ledger.entries.get(p);
			// Only blocks whose original was air and which now hold something solid count as
			// thrown. Everything else, including replaceable originals, goes through the dug
			// layers.
			boolean wasAir = e != null && e.original.isAir();
			(wasAir && e.placed != null && !e.placed.isAir() && !e.placed.canBeReplaced() ? thrown : dug).add(p);
		}
		live = dug;
		// Bottom-up by layer; rim-inward within each layer.
		long[] ps = live.toLongArray();
		Long[] boxed = Arrays.stream(ps).boxed().toArray(Long[]::new);
		Arrays.sort(boxed, (a, b) -> {
			int ya = BlockPos.getY(a), yb = BlockPos.getY(b);
			if (ya != yb)
				return Integer.compare(ya, yb);
			// The arguments are reversed (b before a), so within a layer the farthest block from
			// the centre sorts first: rim first, centre last.
			return Double.compare(flatDistSq(b, c), flatDistSq(a, c));
		});
		// Per-block start tick for the dug blocks, bottom-up by layer.
		int n = boxed.length;
		int[] start = new int[n];
		// When anything was thrown, the first dug layer waits LAYER_STEP ticks, which is exactly
		// the span of the thrown starts.
		int layerStart = thrown.isEmpty() ? 0 : LAYER_STEP; // dug layers wait for the thrown sweep
		{
			int i = 0;
			while (i < n) {
				int y = BlockPos.getY(boxed[i]);
				int j = i;
				while (j < n && BlockPos.getY(boxed[j]) == y)
					j++;
				int count = j - i;
				// Small layers still get at least 4 ticks of spread. Only layers of 4800 or more
				// reach the 40-tick cap.
				int spread = Mth.clamp(count / 120, 4, 40);
				// The layer's first member is its farthest from the centre: it starts at the layer
				// start, members nearer the centre up to spread ticks later.
				double maxD = Math.sqrt(flatDistSq(boxed[i], c)) + 1.0e-6;
				for (int k = i; k < j; k++) {
					double d = Math.sqrt(flatDistSq(boxed[k], c));
					// Worked example: a layer of 600 blocks gives spread = clamp(5, 4, 40) = 5. A
					// member at half of maxD starts at layerStart + round(0.5 * 5) = layerStart +
					// 3. Rim blocks start at layerStart itself.
					start[k] = layerStart + (int) Math.round((1.0 - d / maxD) * spread);
				}
				// Each layer starts at least LAYER_STEP ticks after the previous one. A 4800-block
				// layer (spread 40) pushes the next one 20 ticks later.
				layerStart += Math.max(LAYER_STEP, spread / 2);
				i = j;
			}
		}
		// Prepend thrown blocks sorted top-down, spread over the first LAYER_STEP ticks.
		if (!thrown.isEmpty()) {
			long[] t0 = thrown.toLongArray();
			Long[] tb = Arrays.stream(t0).boxed().toArray(Long[]::new);
			Arrays.sort(tb, (a, b) -> Integer.compare(BlockPos.getY(b), BlockPos.getY(a)));
			Long[] all = new Long[n + tb.length];
			int[] st = new int[n + tb.length];
			for (int k = 0; k < tb.length; k++) {
				all[k] = tb[k];
				// Thrown starts are spread by integer division over [0, LAYER_STEP). For example,
				// 10 thrown blocks start at 0,0,1,1,2,2,3,3,4,4. Only the first of any count
				// starts at 0.
				st[k] = k * LAYER_STEP / Math.max(1, tb.length);
			}
			for (int k = 0; k < n; k++) {
				all[tb.length + k] = boxed[k];
				st[tb.length + k] = start[k];
			}
			boxed = all;
			start = st;
			n = all.length;
		}
		// order must be sorted by start for the rise loop's cursors; slot maps a position
		// back to its index in order/start.
		Integer[] idx = new Integer[n];
		for (int k = 0; k < n; k++)
			idx[k] = k;
		int[] starts = start;
		// Object-array sorting is stable, so blocks with equal start keep their layer and rim
		// order. Both cursors in rise() walk order in ascending start.
		Arrays.sort(idx, (a, b) -> Integer.compare(starts[a], starts[b]));
		scar.order = new long[n];
		scar.start = new int[n];
		scar.slot = new Long2IntOpenHashMap(n);
		// A return value of -1 marks a position outside the plan. lift() relies on this to skip
		// cells that are not rising.
		scar.slot.defaultReturnValue(-1);
		for (int k = 0; k < n; k++) {
			scar.order[k] = boxed[idx[k]];
			scar.start[k] = start[idx[k]];
			scar.slot.put(scar.order[k], k);
		}
		scar.phase = Phase.RISING;
		scar.phaseStart = now;
		scar.placeCursor = 0;
		scar.sendCursor = 0;
	}

	// -------------------------------------------------------------------- rise

	private static void rise(ServerLevel level, Ledger ledger, Scar scar, long now, int[] budget, long deadline) {
		int t = (int) (now - scar.phaseStart);
		// Stream the geometry a couple of ticks ahead of the placement.
		List<TerrainRebuildPayload.Block> ghosts = new ArrayList<>();
		// The send cursor runs up to 2 ticks ahead of start so clients get the geometry before
		// placement. The cursor advances past each position whether or not a ghost is added.
		while (scar.sendCursor < scar.order.length && scar.start[scar.sendCursor] <= t + 2) {
			long p = scar.order[scar.sendCursor];
			// Ownership is re-checked because a position listed in order may since have been
			// adopted by another scar.
			Entry e = ledger.entries.get(p); // guards merges that moved the entry
			if (e != null && e.scar == scar && ghosts.size() < GHOSTS_PER_TICK && !e.original.isAir()
					&& e.original != e.placed)
				ghosts.add(new TerrainRebuildPayload.Block(p, Block.getId(e.original), scar.start[scar.sendCursor]));
			scar.sendCursor++;
		}
		if (!ghosts.isEmpty())
			send(level, scar, new TerrainRebuildPayload(1, scar.phaseStart, RISE_TICKS, scar.centre(),
					scar.radius(), ghosts));
		// Lift entities standing on rising blocks before placing them.
		lift(level, scar, t);
		// Place whatever has finished rising, within the tick budget and deadline; one sound
		// per tick at the average position of the placed blocks.
		double sx = 0, sy = 0, sz = 0;
		int placed = 0;
		BlockState sound = null;
		while (scar.placeCursor < scar.order.length && scar.start[scar.placeCursor] + RISE_TICKS <= t
				&& budget[0] > 0
				&& ((placed & 63) != 0 || System.nanoTime() < deadline)) {
			long p = scar.order[scar.placeCursor++];
			budget[0]--;
			Entry e = ledger.entries.get(p); // guards merges; a stale cursor slot no-ops
			if (e == null || e.scar != scar)
				continue;
			// The entry is removed before the restorability check, so a position that cannot be
			// restored still leaves the ledger.
			ledger.entries.remove(p);
			BlockPos pos = BlockPos.of(p);
			if (!restorable(level, pos, e))
				continue;
			// Double-block halves are set without neighbour updates. This keeps the other half
			// from reacting to a half that is momentarily missing.
			int flags = e.original.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
					? Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS : Block.UPDATE_ALL;
			BlockState was = level.getBlockState(pos);
			if (!level.setBlock(pos, e.original, flags))
				continue;
			// Break particles for cleared blocks, on every other placement.
			if (e.original.isAir() && !was.isAir() && (placed & 1) == 0)
				level.levelEvent(2001, pos, Block.getId(was));
			// Runs after setBlock so entities caught inside the newly solid cell are pushed out
			// immediately.
			unstick(level, pos);
			// Remember restored soil so finish() can set it back if it changes afterwards.
			if (soil(e.original))
				scar.soil.put(p, e.original);
			placed++;
			sx += pos.getX(); sy += pos.getY(); sz += pos.getZ();
			if (sound == null && !e.original.isAir())
				sound = e.original;
		}
		if (placed > 0) {
			ledger.setDirty();
			// The place sound plays on ticks divisible by 3, or on any tick that placed more than
			// 40 blocks. Volume is 0.35 + 0.02 per block, capped at 1.2 at 43 blocks.
			if (sound != null && (t % 3 == 0 || placed > 40)) {
				SoundType type = sound.getSoundType();
				level.playSound(null, sx / placed + 0.5, sy / placed + 0.5, sz / placed + 0.5,
						type.getPlaceSound(), SoundSource.BLOCKS, (float) Mth.clamp(0.35 + placed * 0.02, 0.35, 1.2),
						type.getPitch() * 0.8F);
			}
		}
	}

	/** Whether the entry may be written back: the cell is loaded, not already restored, and holds what the combat left or something replaceable. */
	private static boolean restorable(ServerLevel level, BlockPos pos, Entry e) {
		if (!level.isInWorldBounds(pos) || !level.hasChunkAt(pos))
			return false;
		BlockState now = level.getBlockState(pos);
		// A cell that already holds the original is skipped without a write.
		if (now == e.original)
			return false; // already whole
		// Watched soil has original == placed. It is rewritten only if the cell still holds some
		// soil, for example grass that turned to dirt.
		if (e.original == e.placed) // watched soil
			return soil(now) && soil(e.original);
		if (now == e.placed)
			return true;
		if (e.original.isAir())
			return false;
		// Only reached when the cell holds neither what the combat left nor the original.
		if (now.hasBlockEntity())
			return false; // never overwrite a block entity
		if (now.isAir() || now.canBeReplaced())
			return true;
		return false;
	}

	// ---------------------------------------------------------------- lifting

	/** Eased rise progress in [0, 1] for a block {@code age} ticks into a rise lasting {@code ticks}. */
	public static double rise(double age, int ticks) {
		double p = Mth.clamp(age / ticks, 0.0, 1.0);
		double q = 1.0 - p;
		// Cubic ease-out. For an 8-tick rise, age 4 gives p = 0.5 and progress 1 - 0.125 = 0.875,
		// so blocks slow as they arrive.
		return 1.0 - q * q * q;
	}

	/** Moves entities standing on rising blocks up to the eased surface, or to the column top if there is no room. */
	private static void lift(ServerLevel level, Scar scar, int t) {
		// The box reaches 2 above the scar's top so entities standing on the highest blocks are
		// found.
		AABB box = new AABB(scar.minX, scar.minY, scar.minZ,
				scar.maxX + 1, scar.maxY + 2, scar.maxZ + 1);
		for (Entity entity : level.getEntities((Entity) null, box, TerrainRebuildService::liftable)) {
			AABB bb = entity.getBoundingBox();
			double feet = bb.minY;
			double top = feet;
			// The scan covers the block under the feet up to the block containing feet + 0.5,
			// which catches a rising cell an entity is standing in.
			int y0 = Mth.floor(feet) - 1;
			int y1 = Mth.floor(feet + 0.5);
			for (int x = Mth.floor(bb.minX + 0.001); x <= Mth.floor(bb.maxX - 0.001); x++)
				for (int z = Mth.floor(bb.minZ + 0.001); z <= Mth.floor(bb.maxZ - 0.001); z++)
					for (int y = y0; y <= y1; y++) {
						int k = scar.slot.get(BlockPos.asLong(x, y, z));
						if (k < 0)
							continue;
						int age = t - scar.start[k];
						if (age < 0)
							continue;
						double surface = y + rise(age, RISE_TICKS);
						// Only surfaces at or below the feet (with 0.1 slack) can lift an entity.
						// A cell rising beside the body does not pull it up.
						if (surface > top && feet >= y - 0.1)
							top = surface;
					}
			double dy = top - feet;
			// Lifts larger than 1.5 blocks are not done here. unstick() handles the entity when
			// its cell is placed.
			if (dy <= 0.001 || dy > 1.5) // no lift needed, or too far to step up
				continue;
			if (level.noCollision(entity, bb.move(0.0, dy, 0.0)))
				moveUp(entity, dy);
			else
				surfaceOut(level, entity);
		}
	}

	/**
	 * Moves entities overlapping the just-placed cell {@code pos} on top of it, or to the column
	 * top when the step is too large or blocked.
	 */
	private static void unstick(ServerLevel level, BlockPos pos) {
		AABB cell = new AABB(pos);
		for (Entity entity : level.getEntities((Entity) null, cell, TerrainRebuildService::liftable)) {
			AABB bb = entity.getBoundingBox();
			// Entities whose feet are already at or above the cell's top are left alone.
			if (!bb.intersects(cell) || bb.minY >= pos.getY() + 1 - 0.001)
				continue;
			double dy = pos.getY() + 1 - bb.minY;
			if (dy <= 1.5 && level.noCollision(entity, bb.move(0.0, dy, 0.0)))
				moveUp(entity, dy);
			else
				surfaceOut(level, entity);
		}
	}

	/** A lift candidate is alive, not a spectator, not riding, has physics and is not a projectile. */
	private static boolean liftable(Entity entity) {
		return entity.isAlive() && !entity.isSpectator() && !entity.isPassenger() && !entity.noPhysics
				&& !(entity instanceof Projectile);
	}

	/** Moves an entity up by {@code dy}, clearing fall distance and downward motion; players are teleported relatively. */
	private static void moveUp(Entity entity, double dy) {
		entity.resetFallDistance();
		if (entity.getDeltaMovement().y < 0)
			entity.setDeltaMovement(entity.getDeltaMovement().multiply(1.0, 0.0, 1.0)); // drop downward motion, keep horizontal
		if (entity instanceof ServerPlayer player)
			player.teleportRelative(0.0, dy, 0.0);
		else {
			entity.setPos(entity.getX(), entity.getY() + dy, entity.getZ());
			entity.setOnGround(true);
		}
	}

	/** Last resort: teleports the entity to the top of its column if that is above it. */
	private static void surfaceOut(ServerLevel level, Entity entity) {
		int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(entity.getX()), Mth.floor(entity.getZ()));
		// The entity is never moved down. If the heightmap top is at or below its feet, it stays.
		if (top <= entity.getY())
			return;
		entity.resetFallDistance();
		entity.teleportTo(entity.getX(), top, entity.getZ());
	}

	// ---------------------------------------------------------- finish + send

	private static void finish(ServerLevel level, Ledger ledger, Scar scar) {
		for (int i = 0; i < scar.positions.size(); i++) {
			long p = scar.positions.getLong(i);
			Entry e = ledger.entries.get(p);
			if (e != null && e.scar == scar)
				ledger.entries.remove(p);
		}
		// Runs after all placements, so soil that turned into other soil during the rise is set
		// back to what was restored.
		for (var s : scar.soil.long2ObjectEntrySet()) {
			BlockPos pos = BlockPos.of(s.getLongKey());
			if (!level.hasChunkAt(pos))
				continue;
			BlockState now = level.getBlockState(pos);
			if (now == s.getValue() || !soil(now))
				continue; // unchanged, or no longer soil
			// UPDATE_CLIENTS only: the soil change is sent to clients without neighbour updates.
			level.setBlock(pos, s.getValue(), Block.UPDATE_CLIENTS);
		}
		scar.soil.clear();
		ledger.setDirty();
		if (Boolean.getBoolean("bleachcraft.combatAudit"))
			BleachcraftMod.LOGGER.info("Terrain rebuild scar={} blocks={} at {}", scar.id, scar.order.length,
					scar.centre());
	}

	private static void send(ServerLevel level, Scar scar, TerrainRebuildPayload payload) {
		// Reach grows with the scar. A radius-6 scar is sent to players within 166 blocks of its
		// centre.
		double reach = VIEW_DISTANCE + scar.radius();
		Vec3 c = scar.centre();
		for (ServerPlayer player : level.players())
			if (player.position().distanceToSqr(c) < reach * reach)
				PacketDistributor.sendToPlayer(player, payload);
	}

	private static double flatDistSq(long p, Vec3 c) {
		double dx = BlockPos.getX(p) + 0.5 - c.x;
		double dz = BlockPos.getZ(p) + 0.5 - c.z;
		return dx * dx + dz * dz;
	}

	// ----------------------------------------------------------------- events

	/** Drops the cached ledger; its contents persist in the level's saved data. */
	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level)
			LEDGERS.remove(level);
	}

	private static Ledger ledger(ServerLevel level) {
		// The cache is filled from the level's data storage, which creates an empty ledger when
		// none was saved.
		return LEDGERS.computeIfAbsent(level,
				l -> l.getDataStorage().computeIfAbsent(Ledger.TYPE));
	}

	// ------------------------------------------------------------ structures

	private static final class Entry {
		final BlockState original;
		/** Latest state the combat left here; overwritten on each re-record. */
		BlockState placed;
		/** Owning scar; re-homed when scars merge. */
		Scar scar;

		Entry(BlockState original, BlockState placed, Scar scar) {
			this.original = original;
			this.placed = placed;
			this.scar = scar;
		}
	}

	private static final class Scar {
		final int id;
		/** Last touch of any member; the quiet delay runs off this. */
		long lastChange;
		Phase phase = Phase.PENDING;
		long phaseStart;
		/** The scar this one was merged into; sessions follow it through {@link #resolve}. */
		Scar merged;

		final LongArrayList positions = new LongArrayList();
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		double sumX, sumY, sumZ;

		// Rise plan (valid once phase == RISING):
		long[] order;
		int[] start;
		Long2IntOpenHashMap slot;
		int sendCursor;
		int placeCursor;
		/** Soil restored during the rise, set back when the scar finishes if it changed to other soil. */
		final Long2ObjectOpenHashMap<BlockState> soil = new Long2ObjectOpenHashMap<>();

		Scar(int id, long lastChange) {
			this.id = id;
			this.lastChange = lastChange;
		}

		Scar resolve() {
			Scar s = this;
			while (s.merged != null)
				s = s.merged;
			return s;
		}

		void add(long p) {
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

		Vec3 centre() {
			// The centre is the mean over positions. A position recorded more than once weighs
			// more each time.
			int n = Math.max(1, positions.size());
			return new Vec3(sumX / n, sumY / n, sumZ / n);
		}

		double radius() {
			// Half the larger horizontal span plus one, at least 1. A scar spanning 10 in x and 4
			// in z has radius 6.0.
			return Math.max(1.0, Math.max(maxX - minX, maxZ - minZ) / 2.0 + 1.0);
		}
	}

	/**
	 * Per-level saved record of every unrestored combat block and the scar it belongs to. Scars
	 * reload as pending with their last change time; rise progress is not saved.
	 */
	private static final class Ledger extends SavedData {
		static final Codec<Ledger> CODEC = RecordCodecBuilder.<Saved>create(i -> i.group(
				Codec.INT.fieldOf("next").forGetter(Saved::next),
				SavedScar.CODEC.listOf().fieldOf("scars").forGetter(Saved::scars)).apply(i, Saved::new))
				.xmap(Ledger::load, Ledger::save);
		static final SavedDataType<Ledger> TYPE = new SavedDataType<>(
				Identifier.fromNamespaceAndPath("bleachcraft", "terrain_rebuild"), Ledger::new, CODEC);

		final Long2ObjectOpenHashMap<Entry> entries = new Long2ObjectOpenHashMap<>();
		final Map<Integer, Scar> scars = new LinkedHashMap<>();
		int next;

		boolean owned(Scar scar, long p) {
			Entry e = entries.get(p);
			return e != null && e.scar == scar;
		}

		void record(long now, Session session, long p, BlockState original, BlockState placed) {
			// A session's scar may have been merged away, so it is followed to the surviving scar.
			Scar scar = session == null || session.scar == null ? null : session.scar.resolve();
			if (scar != null && scar.phase != Phase.PENDING)
				scar = null; // a scar already rebuilding takes no new damage
			// Joining the cell itself and then its six neighbours makes touching pending scars
			// merge into one.
			scar = join(scar, p);
			for (Direction d : Direction.values())
				scar = join(scar, BlockPos.offset(p, d));
			if (scar == null) {
				scar = new Scar(next++, now);
				scars.put(scar.id, scar);
			}
			if (session != null)
				session.scar = scar;
			scar.lastChange = now;
			Entry e = entries.get(p);
			if (e == null) {
				entries.put(p, new Entry(original, placed, scar));
			} else {
				e.placed = placed;
				if (e.scar != scar) { // adopt the current scar
					e.scar = scar;
				}
			}
			// The position is appended even when already listed, so positions can repeat. Readers
			// therefore check ownership against entries.
			scar.add(p);
			setDirty();
		}

		/** Merges the pending scar owning {@code p} with {@code scar}; the smaller one's entries move into the larger. */
		private Scar join(Scar scar, long p) {
			Entry e = entries.get(p);
			if (e == null || e.scar.phase != Phase.PENDING)
				return scar;
			Scar other = e.scar;
			if (scar == null)
				return other;
			if (other == scar)
				return scar;
			// On equal sizes the scar passed in survives, and the other is folded into it.
			Scar big = scar.positions.size() >= other.positions.size() ? scar : other;
			Scar small = big == scar ? other : scar;
			for (int i = 0; i < small.positions.size(); i++) {
				long q = small.positions.getLong(i);
				Entry s = entries.get(q);
				if (s != null && s.scar == small) {
					s.scar = big;
					big.add(q);
				}
			}
			// The merged scar keeps the later quiet time, so a merge never brings a rebuild
			// forward.
			big.lastChange = Math.max(big.lastChange, small.lastChange);
			// The forward link lets sessions still holding the absorbed scar find the survivor
			// through resolve().
			small.merged = big;
			scars.remove(small.id);
			return big;
		}

		void clear() {
			entries.clear();
			scars.clear();
			setDirty();
		}

		// ---------- persistence

		record SavedScar(long lastChange, List<BlockState> palette, List<Long> positions,
				List<Integer> originals, List<Integer> placed) {
			static final Codec<SavedScar> CODEC = RecordCodecBuilder.create(i -> i.group(
					Codec.LONG.fieldOf("last").forGetter(SavedScar::lastChange),
					BlockState.CODEC.listOf().fieldOf("palette").forGetter(SavedScar::palette),
					Codec.LONG.listOf().fieldOf("pos").forGetter(SavedScar::positions),
					Codec.INT.listOf().fieldOf("from").forGetter(SavedScar::originals),
					Codec.INT.listOf().fieldOf("to").forGetter(SavedScar::placed)).apply(i, SavedScar::new));
		}

		record Saved(int next, List<SavedScar> scars) {
		}

		static Ledger load(Saved saved) {
			Ledger ledger = new Ledger();
			ledger.next = saved.next();
			for (SavedScar s : saved.scars()) {
				// Pair only as many entries as all three parallel lists hold.
				int n = Math.min(s.positions().size(),
						Math.min(s.originals().size(), s.placed().size()));
				if (n == 0)
					continue;
				// Ids are reassigned on load, continuing from the saved counter, so saved ids are
				// not kept.
				Scar scar = new Scar(ledger.next++, s.lastChange());
				for (int k = 0; k < n; k++) {
					int a = s.originals().get(k);
					int b = s.placed().get(k);
					// Entries that reference indices outside the palette are dropped individually;
					// the rest of the scar still loads.
					if (a < 0 || b < 0 || a >= s.palette().size() || b >= s.palette().size())
						continue; // corrupt palette reference
					long p = s.positions().get(k);
					if (ledger.entries.containsKey(p))
						continue; // duplicated position: first entry wins
					ledger.entries.put(p, new Entry(s.palette().get(a), s.palette().get(b), scar));
					scar.add(p);
				}
				if (!scar.positions.isEmpty())
					ledger.scars.put(scar.id, scar);
			}
			return ledger;
		}

		Saved save() {
			List<SavedScar> out = new ArrayList<>();
			for (Scar scar : scars.values()) {
				Map<BlockState, Integer> palette = new LinkedHashMap<>();
				List<Long> pos = new ArrayList<>();
				List<Integer> from = new ArrayList<>();
				List<Integer> to = new ArrayList<>();
				for (int i = 0; i < scar.positions.size(); i++) {
					long p = scar.positions.getLong(i);
					Entry e = entries.get(p);
					// Positions listed twice or owned by another scar are written only by their
					// owner and only once.
					if (e == null || e.scar != scar)
						continue;
					pos.add(p);
					// The new index is the palette size before insertion, so indices run 0, 1, 2
					// in first-seen order.
					from.add(palette.computeIfAbsent(e.original, k -> palette.size()));
					to.add(palette.computeIfAbsent(e.placed, k -> palette.size()));
				}
				if (!pos.isEmpty())
					out.add(new SavedScar(scar.lastChange, new ArrayList<>(palette.keySet()), pos, from, to));
			}
			return new Saved(next, out);
		}
	}
}

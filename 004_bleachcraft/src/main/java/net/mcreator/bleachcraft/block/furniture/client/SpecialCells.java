/*
 * Client-side index of the positions holding a SpecialBlock, stored as packed BlockPos longs in
 * per-chunk sets keyed by packed ChunkPos. `chunk` rescans a whole chunk, `drop` forgets one, and
 * `changed` updates a single position. `chunk` and `changed` first call `level`, which wipes the
 * index when the level object changes. `version` rises on each change so readers can compare it
 * with a saved value. `count` holds the total number of stored positions, letting `isEmpty` and
 * `changed` skip lookups.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.function.LongConsumer;

import net.mcreator.bleachcraft.block.furniture.SpecialBlock;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jspecify.annotations.Nullable;

/**
 * SpecialBlock konumlarının istemci taraflı dizini (chunk başına
 * paketli-uzun kümeler). Her değişiklikte sürüm numarası artar.
 */
public final class SpecialCells {
	private SpecialCells() {
	}

	private static final Long2ObjectOpenHashMap<LongOpenHashSet> CHUNKS = new Long2ObjectOpenHashMap<>();
	private static @Nullable Level level;
	private static int version;
	/**
	 * Always equals the sum of the sizes of all sets in CHUNKS.
	 */
	private static int count;

	public static int version() {
		return version;
	}

	public static boolean isEmpty() {
		return count == 0;
	}

	public static void level(@Nullable Level now) {
		// Compared by identity; passing a different level, or null, empties the index and bumps
		// the version.
		if (now == level)
			return;
		level = now;
		CHUNKS.clear();
		count = 0;
		version++;
	}

	public static void chunk(ClientLevel at, LevelChunk chunk) {
		level(at);
		ChunkPos pos = chunk.getPos();
		long key = pos.pack();
		// Removes the old set and subtracts its size first, so rescanning a chunk replaces its
		// entries instead of adding to them.
		LongOpenHashSet old = CHUNKS.remove(key);
		if (old != null)
			count -= old.size();
		LongOpenHashSet cells = null;
		LevelChunkSection[] sections = chunk.getSections();
		for (int i = 0; i < sections.length; i++) {
			LevelChunkSection section = sections[i];
			if (section.hasOnlyAir())
				continue;
			// hasOnlyAir and the palette check skip most sections before the full 16³ scan.
			if (!section.maybeHas(s -> s.getBlock() instanceof SpecialBlock))
				continue;
			int x0 = pos.getMinBlockX();
			int y0 = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(i));
			int z0 = pos.getMinBlockZ();
			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++) {
						if (section.getBlockState(x, y, z).getBlock() instanceof SpecialBlock) {
							// Created lazily, so a chunk without special blocks gets no entry in
							// CHUNKS.
							if (cells == null)
								cells = new LongOpenHashSet();
							cells.add(BlockPos.asLong(x0 + x, y0 + y, z0 + z));
						}
					}
				}
			}
		}
		if (cells != null) {
			CHUNKS.put(key, cells);
			count += cells.size();
		}
		// Bumps the version only if the chunk had or now has entries.
		if (old != null || cells != null)
			version++;
	}

	public static void drop(ChunkPos pos) {
		LongOpenHashSet old = CHUNKS.remove(pos.pack());
		if (old == null)
			return;
		count -= old.size();
		version++;
	}

	public static void changed(ClientLevel at, BlockPos pos, BlockState old, BlockState now) {
		level(at);
		boolean was = old.getBlock() instanceof SpecialBlock;
		boolean is = now.getBlock() instanceof SpecialBlock;
		// When neither state is special, the version still rises if any of the six neighbours is
		// special; with count at zero, the lookups are skipped.
		if (!was && !is) {
			// Altı komşudan biri özel blok ise yine de sürüm artar
			if (count == 0)
				return;
			for (Direction d : Direction.values()) {
				if (contains(pos.relative(d))) {
					version++;
					return;
				}
			}
			return;
		}
		long key = ChunkPos.pack(pos);
		LongOpenHashSet cells = CHUNKS.get(key);
		if (is) {
			if (cells == null)
				CHUNKS.put(key, cells = new LongOpenHashSet());
			// add returns false for a position already present, so count is not raised twice.
			if (cells.add(pos.asLong()))
				count++;
		} else if (cells != null && cells.remove(pos.asLong())) {
			count--;
			// Empty sets are removed, so every set in CHUNKS holds at least one position, as
			// chunk() also ensures.
			if (cells.isEmpty())
				CHUNKS.remove(key);
		}
		// Reached whenever either state is special, even if the index did not change.
		version++;
	}

	public static boolean contains(BlockPos pos) {
		LongOpenHashSet cells = CHUNKS.get(ChunkPos.pack(pos));
		return cells != null && cells.contains(pos.asLong());
	}

	/** cx/cz çevresinde kare yarıçap içindeki chunk'lardaki her özel blok. */
	public static void forEachNear(int cx, int cz, int radius, LongConsumer out) {
		// Walks every stored chunk, not just those in range; the test is a square, so radius 1
		// covers 3×3 chunks.
		for (Long2ObjectMap.Entry<LongOpenHashSet> e : CHUNKS.long2ObjectEntrySet()) {
			long key = e.getLongKey();
			if (Math.abs(ChunkPos.getX(key) - cx) <= radius && Math.abs(ChunkPos.getZ(key) - cz) <= radius) {
				e.getValue().forEach(out);
			}
		}
	}
}

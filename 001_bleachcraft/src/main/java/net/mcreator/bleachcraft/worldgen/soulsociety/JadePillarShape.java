/*
 * Generates a random octagonal, terraced pillar footprint and fits it onto terrain. create draws
 * per-column heights on a 15 by 15 local grid, withinBudget rejects malformed or oversized shapes,
 * and ground turns the shape into a Plan of world-space column ranges by querying a
 * caller-supplied Terrain. ground reads terrain from area and chunk checks down to per-block
 * clearance, and returns an empty Optional at the first failing check.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.util.RandomSource;

/**
 * height is the tallest column; each column is an offset from the origin with its own height, and
 * the compact constructor copies them into an immutable list.
 */
record JadePillarShape(boolean tall, int height, List<Column> columns) {
	static final int MAX_RADIUS = 7;
	static final int MAX_HEIGHT = 53;
	static final int MAX_COLUMNS = 225;
	/**
	 * Equals MAX_COLUMNS times MAX_HEIGHT, the volume of a full grid at maximum height.
	 */
	static final int MAX_BLOCKS = 11_925;
	static final int MAX_TOP_Y = 295;
	/**
	 * Extra cells read around the column bounding box, so the ground around the pillar must also
	 * be available.
	 */
	static final int READ_HALO = 5;
	static final int MAX_FLOOR_SPAN = 12;
	static final int MAX_CORE_SPAN = 8;

	JadePillarShape {
		columns = List.copyOf(columns);
	}

	static JadePillarShape create(RandomSource random) {
		// One pillar in four is tall, 28 to 53 blocks; the rest are 11 to 21.
		boolean tall = random.nextInt(4) == 0;
		int height = tall ? 28 + random.nextInt(26) : 11 + random.nextInt(11);
		double angle = random.nextDouble() * Math.PI * 2;
		double x = random.nextDouble() * .7 - .35;
		double z = random.nextDouble() * .7 - .35;
		double neck = .65 + random.nextDouble() * .07;
		double[] ax = new double[8], az = new double[8], edge = new double[8];
		for (int i = 0; i < 8; i++) {
			double sideAngle = angle + i * Math.PI / 4;
			ax[i] = Math.cos(sideAngle);
			az[i] = Math.sin(sideAngle);
			edge[i] = 5.9 + random.nextDouble() * .85;
		}
		int plateau = tall ? 4 + random.nextInt(3) : 2 + random.nextInt(2);
		List<Column> columns = new ArrayList<>();
		for (int localX = -MAX_RADIUS; localX <= MAX_RADIUS; localX++)
			for (int localZ = -MAX_RADIUS; localZ <= MAX_RADIUS; localZ++) {
				// The shape is eight half-planes rotated by angle and shifted up to 0.35 blocks
				// off centre; core is the largest normalised distance toward any side, so cells
				// above 1 lie outside the octagon.
				double core = 0;
				for (int i = 0; i < 8; i++)
					core = Math.max(core, ((localX - x) * ax[i] + (localZ - z) * az[i]) / edge[i]);
				if (core > 1) continue;
				int columnHeight;
				// Inside the neck columns take full height, one lower where the offset along angle
				// exceeds 2, giving a one-block lip.
				if (core <= neck) {
					double lip = localX * Math.cos(angle) + localZ * Math.sin(angle);
					columnHeight = height - (lip > 2 ? 1 : 0);
				} else {
					// Outside the neck height follows a square-root falloff snapped to terraces of
					// plateau above a base of 4: height 20, plateau 2 and profile 0.5 give
					// (int)(16*0.5/2) = 4, so 4+8 = 12, under the cap of 18.
					double profile = Math.sqrt(Math.max(0, (1 - core) / (1 - neck)));
					columnHeight = Math.min(height - 2, 4 + (int) ((height - 4) * profile / plateau) * plateau);
				}
				columns.add(new Column(localX, localZ, columnHeight));
			}
		return new JadePillarShape(tall, height, columns);
	}

	/**
	 * Checks the invariants ground relies on: heights in range, 1 to 225 columns, offsets within
	 * the radius, no repeated offset, and total blocks within MAX_BLOCKS.
	 */
	boolean withinBudget() {
		if (height < 2 || height > MAX_HEIGHT || columns.isEmpty() || columns.size() > MAX_COLUMNS) return false;
		int blocks = 0;
		Set<Long> seen = new HashSet<>();
		for (Column column : columns) {
			if (Math.abs(column.x()) > MAX_RADIUS || Math.abs(column.z()) > MAX_RADIUS || column.height() < 2
					|| column.height() > height || !seen.add(key(column.x(), column.z())))
				return false;
			blocks += column.height();
		}
		return blocks <= MAX_BLOCKS;
	}

	Optional<Plan> ground(int originX, int originZ, int minimumY, int maximumY, Terrain terrain) {
		if (!withinBudget()) return Optional.empty();
		// The read box covers every column and the origin, widened by READ_HALO on each side.
		int minimumX = Math.min(0, columns.stream().mapToInt(Column::x).min().orElseThrow()) - READ_HALO;
		int maximumX = Math.max(0, columns.stream().mapToInt(Column::x).max().orElseThrow()) + READ_HALO;
		int minimumZ = Math.min(0, columns.stream().mapToInt(Column::z).min().orElseThrow()) - READ_HALO;
		int maximumZ = Math.max(0, columns.stream().mapToInt(Column::z).max().orElseThrow()) + READ_HALO;
		for (int localX = minimumX; localX <= maximumX; localX++)
			for (int localZ = minimumZ; localZ <= maximumZ; localZ++)
				if (!terrain.available(originX + localX, originZ + localZ)) return Optional.empty();

		Set<Long> chunks = new HashSet<>();
		for (Column column : columns) {
			// Addition binds tighter than the shift, so the world coordinate becomes a chunk
			// index; add returning false for repeats means each chunk is asked about once.
			int chunkX = originX + column.x() >> 4;
			int chunkZ = originZ + column.z() >> 4;
			if (chunks.add(key(chunkX, chunkZ)) && !terrain.writableChunk(chunkX, chunkZ)) return Optional.empty();
		}

		// The origin floor must lie in the height window and pass the habitat test; the centre
		// column reuses it below.
		int origin = terrain.firstAir(originX, originZ);
		int maximumFloorY = Math.min(MAX_TOP_Y - 1, maximumY - 2);
		if (origin <= minimumY || origin > maximumFloorY || !terrain.habitat(originX, origin, originZ))
			return Optional.empty();
		int[] floors = new int[columns.size()];
		int lowestFloor = Integer.MAX_VALUE, highestFloor = Integer.MIN_VALUE;
		int coreLow = Integer.MAX_VALUE, coreHigh = Integer.MIN_VALUE;
		for (int i = 0; i < columns.size(); i++) {
			Column column = columns.get(i);
			int worldX = originX + column.x(), worldZ = originZ + column.z();
			int floor = column.x() == 0 && column.z() == 0 ? origin : terrain.firstAir(worldX, worldZ);
			if (floor <= minimumY || floor > maximumFloorY || !terrain.naturalGround(worldX, floor - 1, worldZ))
				return Optional.empty();
			floors[i] = floor;
			lowestFloor = Math.min(lowestFloor, floor);
			highestFloor = Math.max(highestFloor, floor);
			// Core columns are the full-height and lip columns; with none the shape is rejected,
			// otherwise their floors may differ by at most MAX_CORE_SPAN.
			if (column.height() >= height - 1) {
				coreLow = Math.min(coreLow, floor);
				coreHigh = Math.max(coreHigh, floor);
			}
		}
		if (coreLow == Integer.MAX_VALUE || highestFloor - lowestFloor > MAX_FLOOR_SPAN
				|| coreHigh - coreLow > MAX_CORE_SPAN) return Optional.empty();

		int[] candidateFloors = floors.clone();
		Arrays.sort(candidateFloors);
		// baseY is the median floor, the upper middle for an even count, so tops line up relative
		// to it rather than to each column's own ground.
		int baseY = candidateFloors[candidateFloors.length / 2];
		List<PlacedColumn> placed = new ArrayList<>();
		Set<Cell> retainedTrees = new HashSet<>();
		int blocks = 0;
		for (int i = 0; i < columns.size(); i++) {
			Column column = columns.get(i);
			int worldX = originX + column.x(), worldZ = originZ + column.z();
			int bottom = floors[i];
			// Example: baseY 64, column height 20, bottom 60 gives max(83, 61) = 83, capped to
			// 60+19 = 79; every column is at least two blocks tall.
			int top = Math.min(bottom + height - 1, Math.max(baseY + column.height() - 1, bottom + 1));
			if (top > MAX_TOP_Y || top + 1 > maximumY) return Optional.empty();
			// The cell above the top is checked too, but only cells inside the column are kept as
			// retained trees.
			for (int y = bottom; y <= top + 1; y++) {
				Clearance clearance = terrain.clearance(worldX, y, worldZ);
				if (clearance == Clearance.BLOCKED) return Optional.empty();
				if (clearance == Clearance.PRESERVE_TREE && y <= top) retainedTrees.add(new Cell(worldX, y, worldZ));
			}
			PlacedColumn fixed = new PlacedColumn(worldX, worldZ, bottom, top);
			blocks += fixed.blocks();
			if (blocks > MAX_BLOCKS) return Optional.empty();
			placed.add(fixed);
		}
		return connected(placed) ? Optional.of(new Plan(placed, retainedTrees)) : Optional.empty();
	}

	/**
	 * Breadth-first search from the first column over four side neighbours, stepping only where
	 * both vertical ranges share a Y; an empty list or two columns at the same x and z give false.
	 */
	static boolean connected(List<PlacedColumn> placed) {
		if (placed.isEmpty()) return false;
		Map<Long, PlacedColumn> map = new HashMap<>();
		for (PlacedColumn column : placed) map.put(key(column.x(), column.z()), column);
		if (map.size() != placed.size()) return false;
		Set<Long> seen = new HashSet<>();
		ArrayDeque<PlacedColumn> queue = new ArrayDeque<>();
		queue.add(placed.getFirst());
		seen.add(key(placed.getFirst().x(), placed.getFirst().z()));
		while (!queue.isEmpty()) {
			PlacedColumn current = queue.removeFirst();
			for (int side = 0; side < 4; side++) {
				int nextX = current.x() + (side == 0 ? -1 : side == 1 ? 1 : 0);
				int nextZ = current.z() + (side == 2 ? -1 : side == 3 ? 1 : 0);
				long cell = key(nextX, nextZ);
				PlacedColumn next = map.get(cell);
				if (next == null || seen.contains(cell)
						|| Math.max(current.bottomY(), next.bottomY()) > Math.min(current.topY(), next.topY())) continue;
				seen.add(cell);
				queue.add(next);
			}
		}
		return seen.size() == placed.size();
	}

	private static long key(int x, int z) {
		// Shift binds tighter than the mask and the mask tighter than xor, so z is cut to its low
		// 32 bits and a negative z cannot flip the x half.
		return (long) x << 32 ^ z & 0xFFFFFFFFL;
	}

	record Column(int x, int z, int height) {}

	record PlacedColumn(int x, int z, int bottomY, int topY) {
		int blocks() {
			return topY - bottomY + 1;
		}
	}

	record Cell(int x, int y, int z) {}

	/**
	 * Per-cell verdict from Terrain.clearance: REPLACE lets the pillar overwrite the cell,
	 * PRESERVE_TREE keeps it in the plan, BLOCKED aborts it.
	 */
	enum Clearance {
		REPLACE,
		PRESERVE_TREE,
		BLOCKED
	}

	record Plan(List<PlacedColumn> columns, Set<Cell> retainedTrees) {
		Plan {
			columns = List.copyOf(columns);
			retainedTrees = Set.copyOf(retainedTrees);
		}

		/**
		 * Retained tree cells all lie inside columns, so subtracting them counts only blocks that
		 * will be written.
		 */
		int blocks() {
			return columns.stream().mapToInt(PlacedColumn::blocks).sum() - retainedTrees.size();
		}

		boolean shouldWrite(int x, int y, int z) {
			return !retainedTrees.contains(new Cell(x, y, z));
		}
	}

	/**
	 * ground calls available, writableChunk, firstAir, habitat, naturalGround and clearance in
	 * that order; firstAir gives the floor Y, with ground expected at the block below.
	 */
	interface Terrain {
		boolean available(int x, int z);

		boolean writableChunk(int chunkX, int chunkZ);

		int firstAir(int x, int z);

		boolean habitat(int x, int y, int z);

		boolean naturalGround(int x, int y, int z);

		Clearance clearance(int x, int y, int z);
	}
}

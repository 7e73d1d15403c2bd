/*
 * Builds hydrothermal vent shapes as voxel sets around a local origin, then fits them to real
 * terrain. create picks a Style and drives a private Builder that collects cells in a
 * position-keyed map, so a later write to the same block replaces its mineral. Builder.finish
 * checks bounds and freezes the cells into a Shape with its base columns (feet) and horizontal
 * radius. ground places that Shape at a chunk origin through the Terrain callbacks and returns a
 * Plan only if every check passes. fitsColony then compares the Plans of one colony so that they
 * do not collide.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;

final class HydrothermalVentShape {
	enum Style {
		MOUND,
		TWIN,
		KNOBBY,
		TALL,
		MONUMENT
	}

	enum Mineral {
		BLACKSTONE,
		BASALT,
		TUFF,
		OUTLET
	}

	enum Colony {
		ISOLATED(1, 1, 0, 2),
		SCATTERED(2, 4, 14, 3),
		DENSE(5, 8, 12, 1);

		final int minimum;
		final int maximum;
		final int radius;
		final int gap;

		Colony(int minimum, int maximum, int radius, int gap) {
			this.minimum = minimum; this.maximum = maximum; this.radius = radius; this.gap = gap;
		}

		/**
		 * Uniform in minimum..maximum inclusive, e.g. SCATTERED gives 2 + nextInt(3), so 2 to 4;
		 * ISOLATED always yields 1.
		 */
		int count(RandomSource random) {
			return minimum + random.nextInt(maximum - minimum + 1);
		}

		static Colony choose(RandomSource random) {
			int roll = random.nextInt(100);
			// A roll of 0-29 gives ISOLATED (30%), 30-74 SCATTERED (45%) and 75-99 DENSE (25%).
			return roll < 30 ? ISOLATED : roll < 75 ? SCATTERED : DENSE;
		}
	}

	/**
	 * Bounds enforced by Builder.finish and ground: radius is the largest |x| or |z| of any cell,
	 * height is the cell y, and the voxel budget applies both before and after grounding.
	 */
	static final int MAX_RADIUS = 10;
	static final int MAX_HEIGHT = 68;
	static final int MAX_VOXELS = 8_192;
	/**
	 * Default floor difference allowed between a foot column and the centre; TALL and MONUMENT get
	 * larger limits in ground.
	 */
	static final int MAX_RELIEF = 3;

	record Column(int x, int z) {}

	record Cell(BlockPos pos, Mineral mineral) {}

	/**
	 * The compact constructor stores immutable copies, and feet keeps its insertion order.
	 */
	record Shape(Style style, List<Cell> cells, List<BlockPos> outlets, Set<Column> feet, int radius) {
		Shape { cells = List.copyOf(cells); outlets = List.copyOf(outlets); feet = Collections.unmodifiableSet(new LinkedHashSet<>(feet)); }
	}

	record Plan(Style style, List<Cell> cells, List<BlockPos> outlets, BlockPos center, int radius) {
		Plan { cells = List.copyOf(cells); outlets = List.copyOf(outlets); }
	}

	/**
	 * Callbacks through which ground queries the world; all coordinates passed are absolute.
	 */
	interface Terrain {
		boolean available(BlockPos pos); int floor(int x, int z); boolean allowedBiome(BlockPos pos); boolean sourceWater(BlockPos pos); boolean sturdy(BlockPos pos);
	}

	/** Whether every column within five blocks of the origin is available. */
	static boolean biomeHaloAvailable(BlockPos origin, Terrain terrain) {
		for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) if (!terrain.available(origin.offset(x, 0, z))) return false;
		return true;
	}

	/** A candidate may not overlap accepted cells or the space above their outlets, nor cover its own outlets with them. */
	static boolean fitsColony(Plan candidate, List<Plan> accepted) {
		Set<BlockPos> occupied = new LinkedHashSet<>();
		Set<BlockPos> plumes = new LinkedHashSet<>();
		for (Plan plan : accepted) {
			for (Cell cell : plan.cells()) occupied.add(cell.pos());
			for (BlockPos outlet : plan.outlets()) plumes.add(outlet.above());
		}

		for (Cell cell : candidate.cells()) if (occupied.contains(cell.pos()) || plumes.contains(cell.pos())) return false;
		for (BlockPos outlet : candidate.outlets()) if (occupied.contains(outlet.above())) return false;
		return true;
	}

	static Shape create(RandomSource random, boolean highRelief) {
		int roll = random.nextInt(100);
		// Out of 100: MOUND 28, TWIN 22, KNOBBY 32 (26 with high relief), TALL 15 (18), MONUMENT 3
		// (6); high relief shifts weight toward the taller styles.
		Style style = roll < 28 ? Style.MOUND : roll < 50 ? Style.TWIN : roll < (highRelief ? 76 : 82) ? Style.KNOBBY : roll < (highRelief ? 94 : 97) ? Style.TALL : Style.MONUMENT;
		return create(random, style);
	}

	static Shape create(RandomSource random, Style style) {
		Builder builder = new Builder(random);
		switch (style) {
			case MOUND -> {
				// Mound height is 2 to 4 layers.
				int height = 2 + random.nextInt(3);
				builder.mound(height, 2.0D + random.nextDouble() * 1.7D, 1.7D + random.nextDouble() * 1.6D);
				builder.outlet(0, 0, random.nextInt(2));
				int count = random.nextInt(3);
				// Extra outlets sit two blocks toward the facing and two blocks to its left;
				// Builder.outlet drops any that land too near an earlier one or over an empty
				// column.
				if (count > 0) builder.outlet(builder.dx * 2, builder.dz * 2, random.nextInt(2));
				if (count > 1) builder.outlet(-builder.dz * 2, builder.dx * 2, 0);
			}
			case TWIN -> {
				builder.mound(2, 2.4D + random.nextDouble(), 2.1D + random.nextDouble());
				int first = 8 + random.nextInt(11);
				// The second shaft is 2 to 6 lower than the first but never below 5, e.g. first 8
				// with a roll of 4 gives 2, which is raised to 5.
				int second = Math.max(5, first - 2 - random.nextInt(5));
				builder.shaft(builder.dx, builder.dz, 1, first, 1.5D, builder.dx, builder.dz);
				builder.shaft(-builder.dx, -builder.dz, 1, second, 1.25D, -builder.dx, -builder.dz);
				builder.outlet(builder.dx * 2, builder.dz * 2, 0);
				builder.outlet(-builder.dx * 2, -builder.dz * 2, 0);
			}
			case KNOBBY -> {
				builder.mound(2, 2.1D + random.nextDouble(), 1.8D + random.nextDouble());
				int height = 8 + random.nextInt(13);
				builder.shaft(0, 0, 1, height, 1.65D, builder.dx, builder.dz);
				// The branch level falls in 2..height-3, e.g. height 8 gives 2 + nextInt(4), so 2
				// to 5; the max keeps the nextInt bound positive.
				int branch = 2 + random.nextInt(Math.max(1, height - 4));
				for (int step = 0; step <= 2; step++) builder.disc(branch, -builder.dx * step, -builder.dz * step, 0.85D, 0.85D);
				builder.shaft(-builder.dx * 2, -builder.dz * 2, branch, branch + 2, 1.1D, 0, 0);
				builder.disc(Math.max(1, height / 2), builder.dz, -builder.dx, 1.2D, 1.2D);
				builder.outlet(builder.dx, builder.dz, 0);
				if (random.nextBoolean()) builder.outlet(-builder.dx * 2, -builder.dz * 2, 0);
			}
			case TALL -> {
				builder.mound(4, 3.8D + random.nextDouble() * 1.4D, 3.0D + random.nextDouble() * 1.5D);
				int height = 24 + random.nextInt(17);
				int lean = 2 + random.nextInt(2);
				builder.bladeShaft(0, 0, 1, height, 2.5D + random.nextDouble() * 0.8D, builder.dx * lean, builder.dz * lean);
				builder.bladeShaft(-builder.dz, builder.dx, 0, 7 + random.nextInt(6), 1.65D, -builder.dz, builder.dx);
				builder.outlet(builder.dx * lean, builder.dz * lean, 0);
			}
			case MONUMENT -> {
				builder.mound(5, 6.0D + random.nextDouble() * 1.4D, 4.8D + random.nextDouble() * 1.5D);
				int height = 48 + random.nextInt(17);
				int lean = 3 + random.nextInt(3);
				int sign = random.nextBoolean() ? 1 : -1;
				// The lean runs forward by lean plus one sideways step, e.g. dx=1, dz=0, lean=4,
				// sign=1 gives (4, 1).
				int leanX = builder.dx * lean - builder.dz * sign;
				int leanZ = builder.dz * lean + builder.dx * sign;
				builder.bladeShaft(0, 0, 1, height, 3.8D + random.nextDouble() * 0.8D, leanX, leanZ);
				// The buttress stands two back and two to the side, e.g. dx=1, dz=0 gives (-2, 2).
				int buttressX = -builder.dx * 2 - builder.dz * 2;
				int buttressZ = -builder.dz * 2 + builder.dx * 2;
				builder.bladeShaft(buttressX, buttressZ, 1, height / 2 + random.nextInt(9), 2.4D, -builder.dx * 2, -builder.dz * 2);
				builder.bladeShaft(builder.dz * 2, -builder.dx * 2, 0, 15 + random.nextInt(14), 2.1D, builder.dz * 2, -builder.dx * 2);
				builder.outlet(leanX, leanZ, 0);
				builder.outlet(buttressX - builder.dx * 2, buttressZ - builder.dz * 2, 0);
			}
		}
		return builder.finish(style);
	}

	static Optional<Plan> ground(Shape shape, BlockPos chunkOrigin, Terrain terrain) {
		// Cheap early rejection before any terrain query.
		if (shape.cells().size() > MAX_VOXELS) return Optional.empty();
		Map<Column, Integer> floors = new LinkedHashMap<>();
		// Collects each distinct relative column; the values are filled with real floor heights
		// only after the whole halo checks out.
		for (Cell cell : shape.cells()) floors.putIfAbsent(new Column(cell.pos().getX(), cell.pos().getZ()), 0);
		Set<BlockPos> area = new LinkedHashSet<>();
		// An 11x11 halo around every column must be available, so terrain is read only where it
		// can be read.
		for (Column column : floors.keySet()) for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) area.add(chunkOrigin.offset(column.x() + x, 0, column.z() + z));
		for (BlockPos pos : area) if (!terrain.available(pos)) return Optional.empty();
		for (Column column : floors.keySet()) floors.put(column, terrain.floor(chunkOrigin.getX() + column.x(), chunkOrigin.getZ() + column.z()));

		// The central column's floor becomes the base that all relative y values are measured
		// from.
		int base = floors.get(new Column(0, 0));
		BlockPos center = new BlockPos(chunkOrigin.getX(), base, chunkOrigin.getZ());
		Map<BlockPos, Mineral> placed = new LinkedHashMap<>();
		List<BlockPos> floorWater = new ArrayList<>();
		// Allowed relief is 9 for MONUMENT, 6 for TALL and 3 otherwise.
		int maximumRelief = shape.style() == Style.MONUMENT ? 9 : shape.style() == Style.TALL ? 6 : MAX_RELIEF;
		for (Column foot : shape.feet()) {
			int floorY = floors.get(foot);
			if (Math.abs(floorY - base) > maximumRelief) return Optional.empty();
			BlockPos water = new BlockPos(center.getX() + foot.x(), floorY, center.getZ() + foot.z());
			// The block under each foot's floor is recorded so that it can be required to be
			// sturdy later.
			floorWater.add(water.below());
			// A foot on lower ground gets blackstone fill up to the base, e.g. floor 60 and base
			// 63 place blackstone at 60, 61 and 62.
			for (int y = floorY; y < base; y++) placed.put(new BlockPos(water.getX(), y, water.getZ()), Mineral.BLACKSTONE);
		}

		for (Cell cell : shape.cells()) {
			BlockPos generatedPos = center.offset(cell.pos());
			Column generatedColumn = new Column(cell.pos().getX(), cell.pos().getZ());
			// A cell below its column's floor is simply dropped when it belongs to a foot column;
			// a buried outlet or a buried non-foot cell rejects the whole plan.
			if (generatedPos.getY() < floors.get(generatedColumn)) {
				if (cell.mineral() == Mineral.OUTLET || !shape.feet().contains(generatedColumn)) return Optional.empty();
				continue;
			}
			placed.put(generatedPos, cell.mineral());
		}
		// Counted again because the blackstone fill adds cells.
		if (placed.size() > MAX_VOXELS) return Optional.empty();
		List<BlockPos> outlets = shape.outlets().stream().map(center::offset).toList();

		// Collects every position that must be available: vent blocks, floor supports, the block
		// above each outlet and each column's floor surface.
		Set<BlockPos> requiredAir = new LinkedHashSet<>(placed.keySet());
		requiredAir.addAll(floorWater);
		for (BlockPos outlet : outlets) requiredAir.add(outlet.above());
		for (Column column : floors.keySet()) requiredAir.add(new BlockPos(center.getX() + column.x(), floors.get(column), center.getZ() + column.z()));
		for (BlockPos pos : requiredAir) if (!terrain.available(pos)) return Optional.empty();
		for (Column column : floors.keySet()) if (!terrain.allowedBiome(new BlockPos(center.getX() + column.x(), floors.get(column), center.getZ() + column.z()))) return Optional.empty();
		for (BlockPos pos : floorWater) if (!terrain.sturdy(pos)) return Optional.empty();
		// Every placed block must currently be source water, so the vent only forms fully
		// submerged.
		for (BlockPos pos : placed.keySet()) if (!terrain.sourceWater(pos)) return Optional.empty();
		// The plume block above each outlet must stay water and must not be filled by the vent
		// itself.
		for (BlockPos outlet : outlets) if (placed.containsKey(outlet.above()) || !terrain.sourceWater(outlet.above())) return Optional.empty();

		return Optional.of(new Plan(shape.style(), placed.entrySet().stream().map(entry -> new Cell(entry.getKey(), entry.getValue())).toList(), outlets, center, shape.radius()));
	}

	/**
	 * dx and dz form a unit facing shared by all parts of one shape; phase and speckle vary the
	 * rim outline and the tuff pattern.
	 */
	private static final class Builder {
		final Map<BlockPos, Mineral> cells = new LinkedHashMap<>();
		final List<BlockPos> outlets = new ArrayList<>();
		final int dx; final int dz; final int phase; final int speckle;

		Builder(RandomSource random) {
			int side = random.nextInt(4);
			// Side 0 gives (1,0), 1 gives (0,1), 2 gives (-1,0) and 3 gives (0,-1).
			dx = side == 0 ? 1 : side == 2 ? -1 : 0;
			dz = side == 1 ? 1 : side == 3 ? -1 : 0;
			phase = random.nextInt(6);
			speckle = random.nextInt(4);
		}

		void mound(int height, double radiusX, double radiusZ) {
			for (int y = 0; y < height; y++) {
				// Radii shrink linearly with height, e.g. height 4 scales by 1, 0.8, 0.6 and 0.4,
				// never below 0.7; layers above y=1 step one block toward the facing.
				double fraction = 1.0D - y / (double) (height + 1);
				disc(y, y > 1 ? dx : 0, y > 1 ? dz : 0, Math.max(0.7D, radiusX * fraction), Math.max(0.7D, radiusZ * fraction));
			}
		}

		void shaft(int x, int z, int start, int top, double radius, int leanX, int leanZ) { shaft(x, z, start, top, radius, leanX, leanZ, false); }
		void bladeShaft(int x, int z, int start, int top, double radius, int leanX, int leanZ) { shaft(x, z, start, top, radius, leanX, leanZ, true); }

		void shaft(int startX, int startZ, int start, int top, double radius, int leanX, int leanZ, boolean blade) {
			int previousX = startX;
			int previousZ = startZ;
			for (int y = start; y < top; y++) {
				// fraction runs from 0 at start to 1 at top-1; the max avoids division by zero
				// when the shaft is one layer tall.
				double fraction = (y - start) / (double) Math.max(1, top - start - 1);
				int x = startX + (int) Math.round(leanX * fraction);
				int z = startZ + (int) Math.round(leanZ * fraction);
				// The radius tapers linearly from radius down to 0.4 at the top; blades are
				// flatter (0.68) than round shafts (0.88).
				double r = 0.4D + (radius - 0.4D) * (1.0D - fraction);
				if (blade) bladeDisc(y, x, z, r, r * 0.68D); else disc(y, x, z, r, r * 0.88D);
				// Bridge the previous center to this one so a leaning shaft stays connected.
				for (int bx = Math.min(previousX, x); bx <= Math.max(previousX, x); bx++) put(bx, y, previousZ, false);
				// The first loop walks x along the old z and this one walks z at the new x, so the
				// bridge forms an L.
				for (int bz = Math.min(previousZ, z); bz <= Math.max(previousZ, z); bz++) put(x, y, bz, false);
				previousX = x; previousZ = z;
			}
		}

		void bladeDisc(int y, int centerX, int centerZ, double radiusX, double radiusZ) {
			for (int x = (int) Math.floor(centerX - radiusX); x <= (int) Math.ceil(centerX + radiusX); x++) {
				for (int z = (int) Math.floor(centerZ - radiusZ); z <= (int) Math.ceil(centerZ + radiusZ); z++) {
					double lateral = (x - centerX) / radiusX;
					double longitudinal = (z - centerZ) / radiusZ;
					// The first term is a square norm; the diagonal term cuts the corners where
					// both offsets share a sign, e.g. (1,1) scores 1.52 and is excluded while
					// (1,-1) stays, giving a rhomboid blade.
					double crystalEdge = Math.max(Math.max(Math.abs(lateral), Math.abs(longitudinal)), 0.76D * Math.abs(lateral + longitudinal));
					if (crystalEdge <= 1.0D) put(x, y, z, crystalEdge > 0.55D);
				}
			}
		}

		void disc(int y, int centerX, int centerZ, double radiusX, double radiusZ) {
			for (int x = (int) Math.floor(centerX - radiusX); x <= (int) Math.ceil(centerX + radiusX); x++) {
				for (int z = (int) Math.floor(centerZ - radiusZ); z <= (int) Math.ceil(centerZ + radiusZ); z++) {
					// Normalised ellipse distance: 1 lies on the rim.
					double distance = ((x - centerX) * (x - centerX)) / (radiusX * radiusX) + ((z - centerZ) * (z - centerZ)) / (radiusZ * radiusZ);
					// Jitter the rim slightly per column so the outline looks less regular.
					double contour = 1.0D + (((x * 31 + z * 17 + phase) & 3) - 1.5D) * 0.065D;
					// The jitter term (x*31+z*17+phase)&3 is 0..3, so the contour ranges from
					// 0.9025 to 1.0975; cells past half the normalised distance count as edge.
					if (distance <= contour) put(x, y, z, distance > 0.5D);
				}
			}
		}

		void put(int x, int y, int z, boolean edge) {
			// Layers 0 and 1 are always blackstone; edge cells turn to tuff on every sixth layer
			// offset by phase, or in 2x2 patches whose index matches speckle on three of each six
			// layers; everything else is basalt.
			Mineral mineral = y < 2 ? Mineral.BLACKSTONE : edge && ((y + phase) % 6 == 0 || Math.floorMod(x / 2 + z / 2, 4) == speckle && (y + phase) % 6 < 3) ? Mineral.TUFF : Mineral.BASALT;
			cells.put(new BlockPos(x, y, z), mineral);
		}

		void outlet(int x, int z, int stemHeight) {
			// Any outlet within Manhattan distance 1 of an existing one is ignored.
			if (outlets.stream().anyMatch(outlet -> Math.abs(outlet.getX() - x) + Math.abs(outlet.getZ() - z) < 2)) return;
			// The top cell of the column; -1 means the column is empty and no outlet is made.
			int top = cells.keySet().stream().filter(pos -> pos.getX() == x && pos.getZ() == z).mapToInt(Vec3i::getY).max().orElse(-1);
			if (top < 0) return;
			for (int y = top + 1; y <= top + stemHeight; y++) put(x, y, z, true);
			// The opening sits one block above the stem and is recorded both as a cell and in the
			// outlet list.
			BlockPos opening = new BlockPos(x, top + stemHeight + 1, z);
			cells.put(opening, Mineral.OUTLET);
			outlets.add(opening);
		}

		Shape finish(Style style) {
			Set<Column> feet = new LinkedHashSet<>();
			int radius = 0;
			for (BlockPos pos : cells.keySet()) {
				// Feet are the columns that have a cell at y=0; ground uses them to fill or trim
				// against uneven floor.
				if (pos.getY() == 0) feet.add(new Column(pos.getX(), pos.getZ()));
				radius = Math.max(radius, Math.max(Math.abs(pos.getX()), Math.abs(pos.getZ())));
				if (radius > MAX_RADIUS || pos.getY() < 0 || pos.getY() > MAX_HEIGHT) {
					throw new IllegalStateException("Vent shape outside planning bounds");
				}
			}
			// A shape with no outlet is rejected here, so every Shape that is returned has at
			// least one.
			if (cells.size() > MAX_VOXELS || outlets.isEmpty()) {
				throw new IllegalStateException("Vent shape exceeds its volume budget or has no exposed outlet");
			}
			return new Shape(style, cells.entrySet().stream().map(entry -> new Cell(entry.getKey(), entry.getValue())).toList(), outlets, feet, radius);
		}
	}

	private HydrothermalVentShape() {}
}

/*
 * Builds a fenced works yard as block states on a FieldSiteCanvas from the cells and feature
 * records of a FieldSiteLayout. design creates one designer, which calls a fixed sequence of
 * placement steps in run and then returns the filled canvas; y 0 is the ground layer and
 * structures start at y 1. Variation comes from two sources. A seeded Random is drawn in call
 * order by cracks and vines. A stateless hash and smoothed noise depend only on the layout seed,
 * the coordinates and a salt, so the same layout gives the same yard. Several steps read back
 * blocks that earlier steps wrote, so the call order in run decides the result.
 */
package net.mcreator.bleachcraft.story.academy.site;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Turns a {@link FieldSiteLayout} into blocks.
 */
public final class FieldSiteDesigner {
	private final FieldSiteLayout layout;
	/**
	 * The single output of the whole build. Each step writes into it, and interior, holeDebris,
	 * litter, weeds and the lantern checks read it back to decide where they may place.
	 */
	private final FieldSiteCanvas canvas = new FieldSiteCanvas();
	/**
	 * Only cracks and vines draw from it. Each draw moves the sequence on, so an extra or missing
	 * draw earlier changes every later crack and vine.
	 */
	private final Random random;
	/**
	 * Half-width of the square site. ground and weeds cover x and z from -half to half inclusive.
	 */
	private final int half;

	private FieldSiteDesigner(FieldSiteLayout layout) {
		this.layout = layout;
		// Seeded from the layout seed, so the same layout replays the same random sequence.
		this.random = new Random(layout.seed ^ 0x5deece66dL);
		this.half = layout.half;
	}

	/**
	 * Each call starts with a new designer and an empty canvas, so nothing carries over between
	 * layouts.
	 */
	public static FieldSiteCanvas design(FieldSiteLayout layout) {
		var designer = new FieldSiteDesigner(layout);
		designer.run();
		return designer.canvas;
	}

	/**
	 * ground must come first so that cracks are set later on the same y 0 cells. litter and weeds
	 * come last because they only place where canvas.empty reports y 1 free, and weeds also read
	 * the soil that ground chose. Sheds go to factory or shed depending on flatRoof.
	 */
	private void run() {
		ground();
		cracks();
		fence();
		gateParts();
		for (FieldSiteLayout.Shed shed : layout.sheds) {
			if (shed.flatRoof()) {
				factory(shed);
			} else {
				shed(shed);
			}
		}
		booth();
		for (FieldSiteLayout.Office office : layout.offices) office(office);
		for (FieldSiteLayout.Container container : layout.containers) container(container);
		for (FieldSiteLayout.Gantry gantry : layout.gantries) gantry(gantry);
		for (FieldSiteLayout.Shelter shelter : layout.shelters) shelter(shelter);
		for (FieldSiteLayout.Clutter heap : layout.clutter) clutter(heap);
		for (FieldSiteLayout.Tank tank : layout.tanks) tank(tank);
		for (FieldSiteLayout.Chimney chimney : layout.chimneys) chimney(chimney);
		for (FieldSiteLayout.WallPipe pipe : layout.pipes) pipe(pipe);
		for (FieldSiteLayout.Lamp lamp : layout.lamps) lamp(lamp);
		poles();
		for (FieldSiteLayout.Rubble pile : layout.rubble) rubble(pile);
		litter();
		weeds();
	}

	// ---------------------------------------------------------------- tiny helpers

	static BlockState defaultState(Block block) {
		return block.defaultBlockState();
	}

	static BlockState concrete(DyeColor colour) {
		return Blocks.CONCRETE.pick(colour).defaultBlockState();
	}

	static BlockState terracotta(DyeColor colour) {
		return Blocks.DYED_TERRACOTTA.pick(colour).defaultBlockState();
	}

	static BlockState slab(Block block, SlabType type) {
		return block.defaultBlockState().setValue(SlabBlock.TYPE, type);
	}

	/**
	 * Maps the layout's four sides onto compass directions. The switch expression must cover every
	 * Side constant, so a new constant will not compile until it has a case here.
	 */
	static Direction dir(FieldSiteLayout.Side side) {
		return switch (side) {
			case NORTH -> Direction.NORTH;
			case EAST -> Direction.EAST;
			case SOUTH -> Direction.SOUTH;
			case WEST -> Direction.WEST;
		};
	}

	/**
	 * Pillar blocks take an axis. Basalt beams, posts and pipes, and iron chains all use this
	 * helper.
	 */
	static BlockState axis(Block block, Direction.Axis axis) {
		return block.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis);
	}

	/**
	 * Deterministic per-cell hash of the layout seed, in [0, 1).
	 */
	private double hash(int x, int z, int salt) {
		// Each coordinate and the salt gets its own 64-bit multiplier before the sum. Different
		// salts therefore give independent values for the same cell: for example, salt 13 picks
		// panel stone and salt 11 picks broken patches.
		long h = layout.seed * -7046029254386353131L
				+ x * -4658895280553007687L
				+ z * -7723592293110705685L
				+ salt * 2685821657736338717L;
		// The xor-shift and multiply rounds spread each input bit across the whole word, so
		// neighbouring cells get unrelated values.
		h ^= h >>> 31;
		h *= 0x7fb5d329728ea185L;
		h ^= h >>> 27;
		h *= -9089707755183418291L;
		h ^= h >>> 33;
		// The top 53 bits times 2^-53 give a double in [0, 1), using the full precision of a
		// double's mantissa.
		return (h >>> 11) * 0x1.0p-53;
	}

	/**
	 * Value noise: the hashes at the four lattice corners around (x/scale, z/scale) are blended by
	 * weight. The result stays in [0, 1) and drifts smoothly over about scale blocks.
	 */
	private double noise(int x, int z, double scale, int salt) {
		double fx = x / scale, fz = z / scale;
		// floor is used instead of a cast so that negative coordinates fall into the lattice cell
		// below. For example, x = -1 with scale 7 gives ix = -1, not 0.
		int ix = (int) Math.floor(fx), iz = (int) Math.floor(fz);
		double tx = fx - ix, tz = fz - iz;
		// The smoothstep 3t² - 2t³ flattens the slope at the lattice points so that the cell edges
		// don't show as creases. t = 0.5 stays 0.5, and 0.25 becomes 0.15625.
		tx = tx * tx * (3 - 2 * tx);
		tz = tz * tz * (3 - 2 * tz);
		double h00 = hash(ix, iz, salt);
		double h10 = hash(ix + 1, iz, salt);
		double h01 = hash(ix, iz + 1, salt);
		double h11 = hash(ix + 1, iz + 1, salt);
		return (h00 * (1 - tx) + h10 * tx) * (1 - tz) + (h01 * (1 - tx) + h11 * tx) * tz;
	}

	// ---------------------------------------------------------------- ground

	/**
	 * Whether {@code x,z} is shed ground, which gets a plain floor instead of the
	 * yard surface. Cell code 8 counts only off the fence ring.
	 */
	private boolean underShed(int x, int z) {
		// Codes 5, 6 and 7 always count. Because && binds tighter than ||, the fence-ring
		// exclusion applies only to code 8.
		byte cell = layout.cell(x, z);
		return cell == 6
				|| cell == 7
				|| cell == 5
				|| cell == 8 && !layout.onFenceRing(x, z);
	}

	/**
	 * Whether {@code x,z} is paved as road: road cells inside the road corridor,
	 * plus the gateway cells on the fence ring.
	 */
	private boolean roadSurface(int x, int z) {
		// Cells outside the road corridor are never road, whatever their cell code.
		if (!layout.inRoadCorridor(x, z)) return false;
		byte cell = layout.cell(x, z);
		// On the fence ring, code 8 cells and gate pillar cells are paved too, so the road surface
		// carries on through the gateway.
		return cell == 1
				|| layout.onFenceRing(x, z) && (cell == 8 || layout.gatePillar(x, z));
	}

	/**
	 * Yard concrete: 6&times;6 panels of slightly different stone, with broken
	 * patches that are more common where the stain noise is high.
	 */
	private BlockState concreteAt(int x, int z) {
		// Adding 3 before dividing by 6 offsets the panel grid, so x from -3 to 2 is panel 0 and x
		// from 3 to 8 is panel 1. floorDiv keeps negative cells in the right panel: x = -4 gives
		// floorDiv(-1, 6) = -1.
		int gx = Math.floorDiv(x + 3, 6), gz = Math.floorDiv(z + 3, 6);

		double panel = hash(gx, gz, 13);
		double h = hash(x, z, 11);
		double stain = noise(x, z, 9.0, 12);
		// Where the stain noise is above 0.72, about 16% of cells break; elsewhere about 5% do.
		double broken = stain > 0.72 ? 0.16 : 0.05;
		if (h < broken) {
			// Dividing by broken rescales h from [0, broken) back to [0, 1), so the same
			// thresholds pick the rubble block. With broken 0.16 and h 0.08, h becomes 0.5, which
			// picks stone.
			h /= broken;
			return h < 0.45 ? defaultState(Blocks.ANDESITE)
					: h < 0.70 ? defaultState(Blocks.STONE)
							: h < 0.85 ? defaultState(Blocks.TUFF) : defaultState(Blocks.COBBLESTONE);
		}
		// All cells of a panel share one hash, so whole panels come out about 66% smooth stone,
		// 20% polished andesite and 14% light grey concrete.
		if (panel < 0.66) {
			return defaultState(Blocks.SMOOTH_STONE);
		}
		if (panel < 0.86) {
			return defaultState(Blocks.POLISHED_ANDESITE);
		}
		return concrete(DyeColor.LIGHT_GRAY);
	}

	/**
	 * Road surface: edges, dashed lane markings and scattered worn patches on
	 * grey concrete.
	 */
	private BlockState roadAt(int x, int z) {
		// tu[0] is compared with layout.gateCentre to find the distance across the road, and tu[1]
		// sets the phase of the dashes along it.
		int[] tu = FieldSiteLayout.tu(layout.gate, x, z);
		// dt 4 is the edge row on either side, dt 3 is the marking row, and dt 0 to 2 is open
		// surface.
		int dt = Math.abs(tu[0] - layout.gateCentre);
		double h = hash(x, z, 21);
		if (dt == 4) {
			// road edges
			return h < 0.15 ? defaultState(Blocks.ANDESITE) : defaultState(Blocks.POLISHED_ANDESITE);
		}
		// Markings repeat every 6 cells: positions 0 to 3 of each period are painted and 4 and 5
		// are left as gaps. For example, tu[1] = -1 gives floorMod 5, which is a gap.
		if (dt == 3 && Math.floorMod(tu[1], 6) < 4) {
			// dashed lane markings
			return h < 0.30 ? concrete(DyeColor.LIGHT_GRAY) : concrete(DyeColor.WHITE);
		}
		// scattered worn patches
		if (h < 0.04) return defaultState(Blocks.COBBLED_DEEPSLATE);
		if (h < 0.07) return defaultState(Blocks.TUFF);
		if (h < 0.08) return defaultState(Blocks.GRAVEL);
		return concrete(DyeColor.GRAY);
	}

	private void ground() {
		// Cells with x² + z² up to 15.5² form the paved middle that never turns to grass.
		double circle = 15.5 * 15.5;

		for (int x = -half; x <= half; x++) {
			for (int z = -half; z <= half; z++) {
				BlockState state;
				// This is the Chebyshev distance, so each ring is a square that matches the square
				// fence line.
				int ring = Math.max(Math.abs(x), Math.abs(z));
				// The road test runs before the fence-strip test, so gateway cells on the ring are
				// paved rather than dirt or grass.
				if (roadSurface(x, z)) {
					state = roadAt(x, z);
				} else if (ring >= half - 2) {
					// the strip along and outside the fence
					double n = noise(x, z, 5.0, 2);
					double h = hash(x, z, 3);
					// Where layout.fenceOpen holds, the ground is gravel 40% of the time and
					// coarse dirt otherwise, never grass.
					if (layout.fenceOpen(x, z)) {
						state = h < 0.4 ? defaultState(Blocks.GRAVEL) : defaultState(Blocks.COARSE_DIRT);
					} else if (h < 0.07) {
						state = defaultState(Blocks.GRAVEL);
					} else {
						state = n < 0.33 ? defaultState(Blocks.COARSE_DIRT) : defaultState(Blocks.GRASS_BLOCK);
					}
				} else if (underShed(x, z)) {
					// Cells with a shed code get a plain floor, about 8% polished andesite in
					// smooth stone.
					state = hash(x, z, 4) < 0.08 ? defaultState(Blocks.POLISHED_ANDESITE) : defaultState(Blocks.SMOOTH_STONE);
				} else {
					boolean inCircle = x * x + z * z <= circle;
					double n = noise(x, z, 7.0, 1);
					double h = hash(x, z, 5);
					// byWall uses the same hash h that picks the soil below, and requires h <
					// 0.55. So a cell that turns to soil because it is next to a wall always gets
					// grass, since 0.55 < 0.6.
					boolean byWall = !inCircle && nextToWall(x, z) && h < 0.55;
					// Inside the circle the ground is always concrete. Outside it, the ground is
					// concrete where the noise is at most 0.7 and the cell is not a byWall cell.
					if (inCircle || n <= 0.7 && !byWall) {
						state = concreteAt(x, z);
					} else {
						state = h < 0.6 ? defaultState(Blocks.GRASS_BLOCK)
								: h < 0.82 ? defaultState(Blocks.COARSE_DIRT) : defaultState(Blocks.MOSS_BLOCK);
					}
				}
				canvas.set(x, 0, z, state);
			}
		}
	}

	/**
	 * Only the four edge neighbours are tested for cell code 6; diagonal neighbours don't count.
	 */
	private boolean nextToWall(int x, int z) {
		for (FieldSiteLayout.Side s : FieldSiteLayout.Side.values()) {
			if (layout.cell(x + s.dx, z + s.dz) == 6) {
				return true;
			}
		}
		return false;
	}

	/** Random-walk cracks across the ground, stopping at the fence strip and at sheds. */
	private void cracks() {
		// Between 34 and 49 cracks, since nextInt(16) gives 0 to 15.
		int count = 34 + random.nextInt(16);
		// The eight directions are in circular order, so adding 1 or 7 modulo 8 turns the crack
		// 45° one way or the other.
		int[][] dirs = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
		for (int i = 0; i < count; i++) {
			// Each start lies in [-(half - 3), half - 3]. For example, half 40 gives nextInt(75) -
			// 37, which is -37 to 37.
			int x = random.nextInt(2 * half - 5) - (half - 3);
			int z = random.nextInt(2 * half - 5) - (half - 3);
			int d = random.nextInt(8);
			// Each crack is 4 to 13 steps long before any early stop.
			int length = 4 + random.nextInt(10);
			int kind = random.nextInt(4);
			for (int step = 0; step < length; step++) {
				// The crack stops instead of skipping the cell, so it ends where it first reaches
				// the fence strip or shed ground.
				if (Math.max(Math.abs(x), Math.abs(z)) >= half - 2 || underShed(x, z)) {
					break;
				}
				// On road cells the crack draws one extra random boolean to choose deepslate or
				// tuff, which shifts every later draw in the sequence.
				canvas.set(x, 0, z, roadSurface(x, z)
						? (random.nextBoolean() ? defaultState(Blocks.COBBLED_DEEPSLATE) : defaultState(Blocks.TUFF))
						: switch (kind) {
					case 0 -> defaultState(Blocks.COBBLESTONE);
					case 1 -> defaultState(Blocks.GRAVEL);
					case 2 -> defaultState(Blocks.ANDESITE);
					// Kind 3 puts cobblestone within radius 15 of the centre and moss further out.
					default -> x * x + z * z <= 225 ? defaultState(Blocks.COBBLESTONE) : defaultState(Blocks.MOSS_BLOCK);
				});
				// Each step has a 30% chance to turn 45°, so cracks wander but keep a general
				// heading.
				if (random.nextFloat() < 0.3f) {
					d = (d + (random.nextBoolean() ? 1 : 7)) % 8;
				}
				x += dirs[d][0];
				z += dirs[d][1];
			}
		}
	}

	// ---------------------------------------------------------------- fence

	private void fence() {
		// The loop covers the square out to half - 1; layout.onFenceRing decides which of those
		// cells carry fence, and open cells are skipped.
		int f = half - 1;
		for (int x = -f; x <= f; x++) {
			for (int z = -f; z <= f; z++) {
				if (!layout.onFenceRing(x, z) || layout.fenceOpen(x, z)) continue;
				// Gate pillars are four stone bricks capped with a bottom slab at y 5, and get no
				// bars.
				if (layout.gatePillar(x, z)) {
					// gate posts
					for (int y = 1; y <= 4; y++) {
						canvas.set(x, y, z, defaultState(Blocks.STONE_BRICKS));
					}
					canvas.set(x, 5, z, slab(Blocks.STONE_BRICK_SLAB, SlabType.BOTTOM));
					continue;
				}
				// A corner is a cell where both coordinates sit on the ring line.
				boolean corner = Math.abs(x) == f && Math.abs(z) == f;
				// along is the coordinate that runs along the fence side, and it sets the post
				// spacing.
				int along = Math.abs(x) == f ? z : x;
				boolean nextToOpening = false;
				// If any of the four neighbours is an opening or a gate pillar, this cell becomes
				// a post, so every gap is framed by posts.
				for (FieldSiteLayout.Side s : FieldSiteLayout.Side.values()) {
					if (layout.fenceOpen(x + s.dx, z + s.dz) || layout.gatePillar(x + s.dx, z + s.dz)) {
						nextToOpening = true;
					}
				}
				// For example, along = -8 gives floorMod 0, which is a post, while -7 gives 1,
				// which is a panel.
				if (corner || Math.floorMod(along, 4) == 0 || nextToOpening) {
					// posts at the corners, every fourth cell and beside openings
					for (int y = 1; y <= 4; y++) {
						canvas.set(x, y, z, defaultState(Blocks.ANDESITE_WALL));
					}
				} else {
					// Panel bases are about 12% cracked, 12% mossy and the rest plain stone
					// bricks.
					double h = hash(x, z, 31);
					canvas.set(x, 1, z, h < 0.12 ? defaultState(Blocks.CRACKED_STONE_BRICKS)
							: h < 0.24 ? defaultState(Blocks.MOSSY_STONE_BRICKS) : defaultState(Blocks.STONE_BRICKS));
					double broken = hash(x, z, 32);
					// Below 0.05 the panel keeps only its base. From 0.05 to 0.16 it gets one row
					// of bars, and above 0.16 it gets two rows.
					if (broken < 0.05) continue;
					canvas.set(x, 2, z, defaultState(Blocks.IRON_BARS));
					if (broken > 0.16) {
						canvas.set(x, 3, z, defaultState(Blocks.IRON_BARS));
					}
				}
			}
		}
	}

	/** Iron bars filling the gate leaf, if the layout has one. */
	private void gateParts() {
		// The layout may have no gate leaf, in which case nothing is placed.
		FieldSiteLayout.Rect leaf = layout.gateLeaf;
		if (leaf == null) return;
		for (int x = leaf.x0(); x <= leaf.x1(); x++) {
			for (int z = leaf.z0(); z <= leaf.z1(); z++) {
				for (int y = 1; y <= 3; y++) {
					canvas.set(x, y, z, defaultState(Blocks.IRON_BARS));
				}
			}
		}
	}

	// ---------------------------------------------------------------- booth

	private void booth() {
		// A layout without a booth skips this step.
		FieldSiteLayout.Booth booth = layout.booth;
		if (booth == null) return;
		FieldSiteLayout.Rect r = booth.rect();
		int centreX = r.centreX(), centreZ = r.centreZ();
		// The door cell is one step from the centre in the direction of booth.door().
		int doorX = centreX + booth.door().dx, doorZ = centreZ + booth.door().dz;
		for (int x = r.x0(); x <= r.x1(); x++) {
			for (int z = r.z0(); z <= r.z1(); z++) {
				// The centre column inside the booth is left untouched.
				if (x == centreX && z == centreZ) continue;
				boolean corner = (x == r.x0() || x == r.x1()) && (z == r.z0() || z == r.z1());
				boolean door = x == doorX && z == doorZ;
				// The door cell gets null at y 1 and y 2, leaving the opening.
				canvas.set(x, 1, z, door ? null : concrete(DyeColor.WHITE));
				// At y 2 the corners are solid. About 30% of the other side cells get null, and
				// the rest get glass panes.
				canvas.set(x, 2, z, door ? null
						: corner ? concrete(DyeColor.WHITE)
								: hash(x, z, 41) < 0.3 ? null : defaultState(Blocks.GLASS_PANE));
				canvas.set(x, 3, z, concrete(DyeColor.WHITE));
			}
		}
		// roof with a one-block overhang on every side
		FieldSiteLayout.Rect roof = r.grow(1);
		for (int x = roof.x0(); x <= roof.x1(); x++) {
			for (int z = roof.z0(); z <= roof.z1(); z++) {
				canvas.set(x, 4, z, slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM));
			}
		}
	}

	// ---------------------------------------------------------------- sheds

	private record Palette(
			BlockState wall, BlockState alt, BlockState base, BlockState pilaster,
			Block roofSlab, BlockState roofFull, BlockState glass
	) {
	}

	/**
	 * Each style yields a wall, an odd panel, a base course, a pilaster, a roof slab block, a full
	 * roof block and glass. The switch must cover every ShedStyle.
	 */
	private static Palette palette(FieldSiteLayout.ShedStyle style) {
		return switch (style) {
			case TEAL -> new Palette(
					concrete(DyeColor.WHITE), concrete(DyeColor.LIGHT_GRAY),
					concrete(DyeColor.GRAY), concrete(DyeColor.LIGHT_GRAY),
					Blocks.CUT_COPPER_SLAB.waxed().oxidized(),
					defaultState(Blocks.CUT_COPPER.waxed().oxidized()),
					defaultState(Blocks.GLASS_PANE));
			case RUST -> new Palette(
					terracotta(DyeColor.CYAN), terracotta(DyeColor.BROWN),
					concrete(DyeColor.GRAY), terracotta(DyeColor.BROWN),
					Blocks.CUT_COPPER_SLAB.waxed().exposed(),
					defaultState(Blocks.CUT_COPPER.waxed().exposed()),
					Blocks.STAINED_GLASS_PANE.pick(DyeColor.GRAY).defaultBlockState());
			case GRAY -> new Palette(
					concrete(DyeColor.LIGHT_GRAY), defaultState(Blocks.STONE),
					concrete(DyeColor.GRAY), defaultState(Blocks.POLISHED_ANDESITE),
					Blocks.DEEPSLATE_TILE_SLAB, defaultState(Blocks.DEEPSLATE_TILES),
					Blocks.STAINED_GLASS_PANE.pick(DyeColor.LIGHT_GRAY).defaultBlockState());
			case BRICK -> new Palette(
					defaultState(Blocks.BRICKS), defaultState(Blocks.TERRACOTTA),
					defaultState(Blocks.STONE_BRICKS), defaultState(Blocks.BRICKS),
					Blocks.SMOOTH_STONE_SLAB, defaultState(Blocks.SMOOTH_STONE),
					Blocks.STAINED_GLASS_PANE.pick(DyeColor.GRAY).defaultBlockState());
		};
	}

	/**
	 * One window cell: sometimes missing, sometimes barred, otherwise the
	 * palette's glass.
	 */
	private BlockState window(Palette p, int x, int y, int z) {
		// Folding y into the x term as x * 31 + y makes windows stacked in one column vary. Salt
		// 51 keeps these values apart from the other uses of hash.
		double h = hash(x * 31 + y, z, 51);
		// About 20% of windows come back null, 8% come back as iron bars and the rest use the
		// palette's glass.
		if (h < 0.2) return null;        // gone
		if (h < 0.28) return defaultState(Blocks.IRON_BARS);
		return p.glass();
	}

	/**
	 * A shed rectangle seen along its long axis, so the roof code handles both
	 * orientations alike.
	 */
	private record Frame(boolean alongX, int long0, int long1, int across0, int across1) {
		/**
		 * long0 to long1 runs along the rectangle's long axis and across0 to across1 runs across
		 * it, as Rect.alongX reports.
		 */
		static Frame of(FieldSiteLayout.Rect r) {
			boolean ax = r.alongX();
			return ax ? new Frame(true, r.x0(), r.x1(), r.z0(), r.z1())
					: new Frame(false, r.z0(), r.z1(), r.x0(), r.x1());
		}

		/**
		 * x and z turn frame coordinates back into world coordinates, so the roof loops work the
		 * same way for either orientation.
		 */
		int x(int along, int across) {
			return alongX ? along : across;
		}

		int z(int along, int across) {
			return alongX ? across : along;
		}

		/**
		 * This is an inclusive count of cells across, so a rectangle from across 3 to 9 has depth
		 * 7.
		 */
		int depth() {
			return across1 - across0 + 1;
		}
	}

	/**
	 * Walls come first, then the side door, roof, beams and lamp. dock, interior, holeDebris and
	 * vines follow in that order, because each later step reads what the earlier ones placed.
	 */
	private void shed(FieldSiteLayout.Shed s) {
		FieldSiteLayout.Rect r = s.rect();
		Palette p = palette(s.style());
		Frame f = Frame.of(r);
		int h = s.wallHeight();
		// A dock shed raises its floor by one block, so the doorway, interior props and debris all
		// start one block higher.
		int floor = s.dock() ? 1 : 0;
		// The doorway reaches up to 4 blocks above the floor but always stays two below the wall
		// top. For example, h 5 with no dock gives doorTop 3.
		int doorTop = floor + Math.min(4, h - 2);

		// ---- dock: raised floor one block up
		if (s.dock()) {
			// Only the interior is raised; the border cells are left for the walls.
			for (int x = r.x0() + 1; x < r.x1(); x++) {
				for (int z = r.z0() + 1; z < r.z1(); z++) {
					canvas.set(x, 1, z, defaultState(Blocks.SMOOTH_STONE));
				}
			}
		}

		// ---- walls
		for (int x = r.x0(); x <= r.x1(); x++) {
			for (int z = r.z0(); z <= r.z1(); z++) {
				boolean border = x == r.x0() || x == r.x1() || z == r.z0() || z == r.z1();
				if (!border) continue;
				// along and across are the frame coordinates of this border cell.
				int along = f.alongX() ? x : z;
				int across = f.alongX() ? z : x;
				// The long walls are the two sides at across0 and across1, which run parallel to
				// the long axis. The others are gable ends.
				boolean longWall = across == f.across0() || across == f.across1();
				boolean corner = longWall && (along == f.long0() || along == f.long1());
				// Pilasters stand at the corners and at every fifth cell from long0. For example,
				// long0 = 10 puts them at 10, 15 and 20.
				boolean pilaster = corner || longWall && Math.floorMod(along - f.long0(), 5) == 0;
				boolean front = s.onFront(x, z);
				// s.along and s.inDoor measure positions on the front wall, so the door and jamb
				// tests only hold there.
				boolean door = front && s.inDoor(s.along(x, z));
				// the cells right beside the door opening
				boolean doorJamb = front && !door
						&& (s.along(x, z) == s.doorFrom() - 1 || s.along(x, z) == s.doorTo() + 1);
				// mid is the middle of the across range, used to centre the gable-end windows.
				int mid = (f.across0() + f.across1()) / 2;
				for (int y = 1; y <= h; y++) {
					BlockState state;
					// Doorway rows run from floor + 1 to doorTop. The top one or two rows, two
					// when shutterLow is set, hold an open iron trapdoor facing inward. For
					// example, floor 0 and doorTop 4 with shutterLow leaves rows 1 and 2 open and
					// puts shutters in rows 3 and 4.
					if (door && y > floor && y <= doorTop) {
						// open doorway, with a raised shutter in its top rows
						int shutterRows = s.shutterLow() ? 2 : 1;
						state = y > doorTop - shutterRows
								? defaultState(Blocks.IRON_TRAPDOOR)
										.setValue(TrapDoorBlock.OPEN, true)
										.setValue(TrapDoorBlock.FACING, dir(s.front().opposite()))
								: null;
					} else if (door && y == doorTop + 1) {
						// A pilaster block forms the lintel just above the opening.
						state = p.pilaster();
					} else if (y == 1) {
						// On a dock shed the door column's y 1 comes here, so a base block sits
						// under the raised floor.
						state = p.base();
					} else if (pilaster || doorJamb) {
						state = p.pilaster();
					} else {
						// Non-front long walls get windows in rows h - 2 and h - 1, away from the
						// corners.
						if (longWall && !front && (y == h - 2 || y == h - 1) && !corner) {
							state = window(p, x, y, z);
						} else if (longWall && front && y == h - 1 && !corner
								&& Math.abs(s.along(x, z) - s.doorAt()) > s.doorWidth()) {
							// front windows, clear of the door
							state = window(p, x, y, z);
						} else if (!longWall && y == h - 1
								&& Math.abs(across - mid) <= 2 && across != f.across0() && across != f.across1()) {
							// gable-end windows near the middle
							state = window(p, x, y, z);
						} else {
							// an occasional odd panel
							state = hash(x * 7 + y, z, 53) < 0.03 ? p.alt() : p.wall();
						}
					}
					canvas.set(x, y, z, state);
				}
			}
		}

		// ---- a small open side door on the front wall, beside the main opening,
		// unless it would land on a post or a corner
		if (!s.dock()) {
			// The side door goes three cells past doorTo if that is still at least two cells
			// inside the far end; otherwise it goes three cells before doorFrom.
			int along = s.doorTo() + 3 <= (s.front().runsAlongX() ? r.x1() : r.z1()) - 2
					? s.doorTo() + 3 : s.doorFrom() - 3;
			int x = s.front().runsAlongX() ? along
					: s.front() == FieldSiteLayout.Side.WEST ? r.x0() : r.x1();
			int z = s.front().runsAlongX()
					? s.front() == FieldSiteLayout.Side.NORTH ? r.z0() : r.z1()
					: along;
			// Pilasters only fall on this wall when the front runs along the frame's long axis, so
			// the every-fifth-cell test only matters then.
			boolean onPilaster = Math.floorMod(along - f.long0(), 5) == 0
					&& f.alongX() == s.front().runsAlongX();
			// The door is also kept off the two end cells of the wall, which are corners.
			if (!onPilaster && along > (s.front().runsAlongX() ? r.x0() : r.z0())
					&& along < (s.front().runsAlongX() ? r.x1() : r.z1())) {
				Direction facing = dir(s.front());
				// The door is placed as a lower half at y 1 and an upper half at y 2, both open
				// and facing outward.
				canvas.set(x, 1, z, defaultState(Blocks.SPRUCE_DOOR)
						.setValue(DoorBlock.FACING, facing)
						.setValue(DoorBlock.OPEN, true)
						.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
				canvas.set(x, 2, z, defaultState(Blocks.SPRUCE_DOOR)
						.setValue(DoorBlock.FACING, facing)
						.setValue(DoorBlock.OPEN, true)
						.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
			}
		}

		// ---- roof: gabled across the depth, rising in half-block steps
		int depth = f.depth();
		int[] roofY = new int[depth + 2];
		SlabType[] roofType = new SlabType[depth + 2];
		for (int i = 0; i <= depth + 1; i++) {
			// e is the distance from the nearer eave, and the roof rises half a block per step. e
			// 0 gives a top slab at h, e 1 a bottom slab at h + 1, e 2 a top slab at h + 1 and e 3
			// a bottom slab at h + 2.
			int e = Math.min(i, depth + 1 - i);
			roofY[i] = h + (e + 1) / 2;
			// alternating top and bottom slabs give the half-block steps
			roofType[i] = e % 2 == 0 ? SlabType.TOP : SlabType.BOTTOM;
			// A single ridge cell exists only when depth is odd. For example, depth 7 has indices
			// 0 to 8, and i = 4 becomes a double slab at h + 2.
			if (i == depth + 1 - i) roofType[i] = SlabType.DOUBLE;
		}

		// The roof runs one cell past each gable end.
		for (int along = f.long0() - 1; along <= f.long1() + 1; along++) {
			for (int i = 0; i <= depth + 1; i++) {
				int across = f.across0() - 1 + i;
				int x = f.x(along, across), z = f.z(along, across);
				boolean gable = along == f.long0() || along == f.long1();
				// inside leaves out the gable lines and the first two and last two across rows, so
				// eaves and edges stay whole around a hole.
				boolean inside = along > f.long0() && along < f.long1() && i > 1 && i < depth;
				if (inside && inHole(s, x, z)) continue;
				boolean wallLine = i >= 1 && i <= depth;
				// On the gable lines within the walls, wall blocks fill the space from h + 1 up to
				// the roof line.
				if (gable && wallLine) {
					// fill the gable with wall up to the roof line
					for (int y = h + 1; y < roofY[i]; y++) {
						canvas.set(x, y, z, p.wall());
					}
					// On the gable, bottom-type cells stay a bottom slab; top and double cells
					// become the full roof block above the filled wall.
					canvas.set(x, roofY[i], z, roofType[i] == SlabType.BOTTOM
							? slab(p.roofSlab(), SlabType.BOTTOM) : p.roofFull());
				} else {
					canvas.set(x, roofY[i], z, slab(p.roofSlab(), roofType[i]));
				}
			}
		}

		// ---- beams: a cross beam every fifth cell with a post up to the ridge;
		// the lamp goes on the beam nearest the middle.
		int midIndex = (depth + 1) / 2;
		// MIN_VALUE marks that no beam has been placed yet.
		int lampAlong = Integer.MIN_VALUE;
		// Beams start five cells in from long0 and stop at least three cells before long1. A shed
		// with fewer than nine cells from long0 to long1 has no beams.
		for (int along = f.long0() + 5; along <= f.long1() - 3; along += 5) {
			// about half the beams are broken where they cross the roof hole
			int brokenFrom = Integer.MAX_VALUE, brokenTo = Integer.MIN_VALUE;
			// Only beams whose hash is below 0.5 are checked for a gap. brokenFrom and brokenTo
			// then span the across cells under the hole, and that span is left out.
			if (hash(along, f.across0(), 61) < 0.5) {
				for (int across = f.across0() + 2; across < f.across1() - 1; across++) {
					if (inHole(s, f.x(along, across), f.z(along, across))) {
						brokenFrom = Math.min(brokenFrom, across);
						brokenTo = Math.max(brokenTo, across);
					}
				}
			}
			// The beam runs between the long walls at height h, across the shed.
			for (int across = f.across0() + 1; across < f.across1(); across++) {
				if (across >= brokenFrom && across <= brokenTo) continue;
				int x = f.x(along, across), z = f.z(along, across);
				// The beam's pillar axis is set across the shed, perpendicular to the long axis.
				canvas.set(x, h, z, axis(Blocks.POLISHED_BASALT, f.alongX() ? Direction.Axis.Z : Direction.Axis.X));
			}
			// The post stands at the ridge index and rises from h + 1 to just under the roof line
			// there.
			int across = f.across0() - 1 + midIndex;
			int x = f.x(along, across), z = f.z(along, across);
			// no post where the roof is open
			if (!inHole(s, x, z)) {
				for (int y = h + 1; y < roofY[midIndex]; y++) {
					canvas.set(x, y, z, axis(Blocks.POLISHED_BASALT, Direction.Axis.Y));
				}
			}
			// Keeps the beam nearest the middle along the shed. On a tie the earlier beam stays,
			// because the comparison is strict.
			if (lampAlong == Integer.MIN_VALUE || Math.abs(along - (f.long0() + f.long1()) / 2) < Math.abs(lampAlong - (f.long0() + f.long1()) / 2)) {
				lampAlong = along;
			}
		}
		// No beams means no lamp, even when s.lamp() is set.
		if (s.lamp() && lampAlong != Integer.MIN_VALUE) {
			int across = (f.across0() + f.across1()) / 2;
			int x = f.x(lampAlong, across), z = f.z(lampAlong, across);
			// The lantern only hangs where the beam cell at height h was placed, so there is none
			// under a broken gap.
			if (canvas.get(x, h, z) != null) {
				canvas.set(x, h - 1, z, defaultState(Blocks.LANTERN).setValue(LanternBlock.HANGING, true));
			}
		}

		// dock runs before interior so that interior's empty checks see the dock blocks.
		// holeDebris follows interior so that it only fills floor cells that are still null.
		if (s.dock()) dock(s, p);
		interior(s, floor);
		holeDebris(s, floor, p.roofSlab());
		vines(s);
	}

	/**
	 * Whether {@code x,z} is inside the elliptical hole in a shed's roof.
	 */
	private boolean inHole(FieldSiteLayout.Shed s, int x, int z) {
		// A radius of zero or less means the shed has no hole, and every cell is outside.
		if (s.holeRadius() <= 0) return false;
		// the ellipse is longer along the shed's long axis
		double rx = s.holeRadius() + 0.4;
		double rz = s.holeRadius() * 0.75 + 0.4;
		boolean alongX = s.rect().alongX();
		double dx = (x - s.holeX()) / (alongX ? rx : rz);
		double dz = (z - s.holeZ()) / (alongX ? rz : rx);
		// This is the standard ellipse test on the scaled offsets; a value of exactly 1 counts as
		// inside.
		return dx * dx + dz * dz <= 1;
	}

	/**
	 * The loading dock in front of a raised shed: its surface with bumpers beside
	 * the door, a step at the end nearer the site centre, and sometimes a canopy.
	 */
	private void dock(FieldSiteLayout.Shed s, Palette p) {
		// dockRect is the area in front of the shed, filled at y 1 level with the raised floor.
		FieldSiteLayout.Rect d = s.dockRect();

		// ---- dock surface and bumpers
		for (int x = d.x0(); x <= d.x1(); x++) {
			for (int z = d.z0(); z <= d.z1(); z++) {
				// edge is the outermost row in the direction the front faces.
				boolean edge = switch (s.front()) {
					case NORTH -> z == d.z0();
					case SOUTH -> z == d.z1();
					case WEST -> x == d.x0();
					case EAST -> x == d.x1();
				};
				int along = s.along(x, z);
				// Bumpers go on the outer edge just outside the door span, at doorFrom - 1 and
				// doorTo + 1.
				boolean bumper = edge && (along == s.doorFrom() - 1 || along == s.doorTo() + 1);
				canvas.set(x, 1, z, bumper ? concrete(DyeColor.BLACK)
						: edge ? defaultState(Blocks.POLISHED_ANDESITE) : defaultState(Blocks.SMOOTH_STONE));
			}
		}

		// ---- step up onto the dock at the end nearer the site centre
		boolean low = s.front().runsAlongX()
				? Math.abs(d.x0()) < Math.abs(d.x1())
				: Math.abs(d.z0()) < Math.abs(d.z1());
		// The step sits beyond the end nearer the site centre, which is the one with the smaller
		// absolute coordinate, and faces back onto the dock.
		FieldSiteLayout.Side toward = s.front().runsAlongX()
				? (low ? FieldSiteLayout.Side.EAST : FieldSiteLayout.Side.WEST)
				: (low ? FieldSiteLayout.Side.SOUTH : FieldSiteLayout.Side.NORTH);
		for (int x = d.x0(); x <= d.x1(); x++) {
			for (int z = d.z0(); z <= d.z1(); z++) {
				int along = s.along(x, z);
				// Only the cells on that end line of the dock get a step placed beside them.
				int end = s.front().runsAlongX() ? (low ? d.x0() : d.x1()) : (low ? d.z0() : d.z1());
				if (along != end) continue;
				// The step cell is one outside the dock end, opposite toward. Cells with code 6
				// are skipped.
				int sx = x - toward.dx, sz = z - toward.dz;
				// never into a wall
				if (layout.cell(sx, sz) == 6) continue;
				canvas.set(sx, 1, sz, defaultState(Blocks.STONE_BRICK_STAIRS)
						.setValue(StairBlock.FACING, dir(toward))
						.setValue(StairBlock.HALF, Half.BOTTOM));
			}
		}

		// ---- canopy above the door
		if (hash(d.x0(), d.z0(), 71) < 0.65) {
			// This is the row just above the door opening of a raised shed, since floor is 1
			// there.
			int y = 1 + Math.min(4, s.wallHeight() - 2) + 1;
			// The canopy is skipped when it would reach the wall top. For example, wall height 5
			// or 6 gives y 5 or 6, so there is no canopy; height 7 gives y 6, which is allowed.
			if (y >= s.wallHeight()) return;
			for (int x = d.x0(); x <= d.x1(); x++) {
				for (int z = d.z0(); z <= d.z1(); z++) {
					canvas.set(x, y, z, slab(p.roofSlab(), SlabType.BOTTOM));
				}
			}
		}
	}

	/**
	 * Shelving racks along the back wall of a gabled shed.
	 */
	private void racks(FieldSiteLayout.Shed s, int floor) {
		// Racks stand in the row one cell inside the back wall.
		FieldSiteLayout.Rect r = s.rect();
		FieldSiteLayout.Side back = s.front().opposite();
		boolean runsX = back.runsAlongX();
		// row is that inner row for each possible back side.
		int row = switch (back) {
			case NORTH -> r.z0() + 1;
			case SOUTH -> r.z1() - 1;
			case WEST -> r.x0() + 1;
			case EAST -> r.x1() - 1;
		};
		// Racks keep two cells clear of each end of the back wall.
		int lo = (runsX ? r.x0() : r.z0()) + 2;
		int hi = (runsX ? r.x1() : r.z1()) - 2;
		// Racks start every four cells but span five, so the end post of one rack is the same cell
		// as the first post of the next.
		for (int a = lo; a + 4 <= hi; a += 4) {
			// About a quarter of the rack slots are skipped.
			if (hash(a, row, 83) > 0.75) continue;
			boolean clear = true;
			// a rack needs five free prop cells, none of them under the hole
			for (int k = 0; k <= 4; k++) {
				// All five cells must be prop cells and outside the roof hole, or the whole rack
				// is dropped.
				int x = runsX ? a + k : row, z = runsX ? row : a + k;
				if (!layout.propCell(x, z) || inHole(s, x, z)) clear = false;
			}
			if (!clear) continue;
			for (int k = 0; k <= 4; k++) {
				int x = runsX ? a + k : row, z = runsX ? row : a + k;
				// The end posts are five blocks tall, from floor + 1 to floor + 5.
				if (k == 0 || k == 4) {
					// end posts
					for (int y = floor + 1; y <= floor + 5; y++) {
						canvas.set(x, y, z, defaultState(Blocks.ANDESITE_WALL));
					}
					continue;
				}
				// Shelves are top slabs at floor + 2 and floor + 4, so goods at levels 3 and 5
				// rest on them.
				canvas.set(x, floor + 2, z, slab(Blocks.SMOOTH_STONE_SLAB, SlabType.TOP));
				canvas.set(x, floor + 4, z, slab(Blocks.SMOOTH_STONE_SLAB, SlabType.TOP));
				// goods on the floor and on both shelves
				for (int level : new int[]{1, 3, 5}) {
					// Each level has a 68% chance of an item: barrel 35%, planks 15%, composter
					// 10%, cauldron 8%.
					double h = hash(x * 3 + level, z, 84);
					BlockState item = h < 0.35 ? defaultState(Blocks.BARREL)
							: h < 0.50 ? defaultState(Blocks.SPRUCE_PLANKS)
									: h < 0.60 ? defaultState(Blocks.COMPOSTER)
											: h < 0.68 ? defaultState(Blocks.CAULDRON) : null;
					if (item != null) canvas.set(x, floor + level, z, item);
				}
			}
		}
	}

	/**
	 * Props scattered over a shed's free floor cells, plus racks in gabled sheds.
	 */
	private void interior(FieldSiteLayout.Shed s, int floor) {
		FieldSiteLayout.Rect r = s.rect();
		// Racks go in first, so the canvas.empty check below skips the cells they occupy.
		if (!s.flatRoof()) racks(s, floor);
		for (int x = r.x0() + 1; x < r.x1(); x++) {
			for (int z = r.z0() + 1; z < r.z1(); z++) {
				// Only cells that layout.propCell allows get props.
				if (!layout.propCell(x, z)) continue;
				// About 42% of the allowed cells get a prop.
				if (hash(x, z, 81) > 0.42) continue;
				// keep the side door clear
				if (besideDoor(x, floor + 1, z)) continue;
				// Cells already holding racks, door parts or dock blocks at floor + 1 are left
				// alone.
				if (!canvas.empty(x, floor + 1, z)) continue;
				int y = floor + 1;
				double kind = hash(x, z, 82);
				// The bands are cumulative: barrels 25% (12% stacked two high), cauldron 15%,
				// trapdoors 15% (7% doubled), then blast furnace 10%, smoker 7%, stonecutter 6%,
				// anvil 6%, crafting table 6% and composter 10%.
				if (kind < 0.25) {
					// barrels, sometimes stacked
					canvas.set(x, y, z, defaultState(Blocks.BARREL));
					if (kind < 0.12) canvas.set(x, y + 1, z, defaultState(Blocks.BARREL));
				} else if (kind < 0.40) {
					canvas.set(x, y, z, defaultState(Blocks.CAULDRON));
				} else if (kind < 0.55) {
					canvas.set(x, y, z, defaultState(Blocks.SPRUCE_TRAPDOOR)
							.setValue(TrapDoorBlock.HALF, Half.BOTTOM));
					if (kind < 0.47) canvas.set(x, y + 1, z, defaultState(Blocks.SPRUCE_TRAPDOOR)
							.setValue(TrapDoorBlock.HALF, Half.BOTTOM));
				} else if (kind < 0.65) {
					canvas.set(x, y, z, defaultState(Blocks.BLAST_FURNACE));
				} else if (kind < 0.72) {
					canvas.set(x, y, z, defaultState(Blocks.SMOKER));
				} else if (kind < 0.78) {
					canvas.set(x, y, z, defaultState(Blocks.STONECUTTER));
				} else if (kind < 0.84) {
					canvas.set(x, y, z, defaultState(Blocks.CHIPPED_ANVIL));
				} else if (kind < 0.90) {
					canvas.set(x, y, z, defaultState(Blocks.CRAFTING_TABLE));
				} else {
					canvas.set(x, y, z, defaultState(Blocks.COMPOSTER));
				}
			}
		}
	}

	/**
	 * True when any of the four neighbours at the same height holds a door block of any kind.
	 */
	private boolean besideDoor(int x, int y, int z) {
		for (FieldSiteLayout.Side side : FieldSiteLayout.Side.values()) {
			BlockState next = canvas.get(x + side.dx, y, z + side.dz);
			if (next != null && next.getBlock() instanceof DoorBlock) return true;
		}
		return false;
	}

	/**
	 * Debris on the floor under the hole in a shed's roof.
	 */
	private void holeDebris(FieldSiteLayout.Shed s, int floor, Block roofSlab) {
		// A shed without a hole gets no debris.
		if (s.holeRadius() <= 0) return;
		FieldSiteLayout.Rect r = s.rect();
		for (int x = r.x0() + 1; x < r.x1(); x++) {
			for (int z = r.z0() + 1; z < r.z1(); z++) {
				if (!inHole(s, x, z)) continue;
				// Debris only goes on cells that are still null at floor + 1, after the racks and
				// props.
				if (canvas.get(x, floor + 1, z) != null) continue;
				double h = hash(x, z, 91);
				// The bands are: roof slab 14%, gravel 10%, cobblestone slab 12% and short grass
				// 12%; the remaining 52% stays bare.
				if (h < 0.14) {
					canvas.set(x, floor + 1, z, slab(roofSlab, SlabType.BOTTOM));
				} else if (h < 0.24) {
					canvas.set(x, floor + 1, z, defaultState(Blocks.GRAVEL));
				} else if (h < 0.36) {
					canvas.set(x, floor + 1, z, slab(Blocks.COBBLESTONE_SLAB, SlabType.BOTTOM));
				} else if (h < 0.48) {
					canvas.set(x, floor + 1, z, defaultState(Blocks.SHORT_GRASS));
				}
			}
		}
		// Grass under the hole: on a ground floor the soil below turns to moss,
		// on a raised dock floor the grass is taken out again.
		for (int x = r.x0() + 1; x < r.x1(); x++) {
			// This second pass reads back the grass that the first pass placed.
			for (int z = r.z0() + 1; z < r.z1(); z++) {
				// On a ground-floor shed, floor + 1 is 1, so the first branch catches every grass
				// cell and the second branch never matches. The second branch only takes effect on
				// dock sheds, removing grass at y 2.
				if (!s.dock() && inHole(s, x, z) && canvas.get(x, 1, z) != null
						&& canvas.get(x, 1, z).is(Blocks.SHORT_GRASS)) {
					canvas.set(x, 0, z, defaultState(Blocks.MOSS_BLOCK));
				} else if (inHole(s, x, z) && canvas.get(x, floor + 1, z) != null
						&& canvas.get(x, floor + 1, z).is(Blocks.SHORT_GRASS)) {
					canvas.remove(x, floor + 1, z);
				}
			}
		}
	}

	/**
	 * Vines on some of a shed's outer walls other than the front, only where the
	 * air outside is still empty.
	 */
	private void vines(FieldSiteLayout.Shed s) {
		// About 30% of sheds get no vines at all.
		if (hash(s.rect().x0(), s.rect().z0(), 101) > 0.7) return;
		FieldSiteLayout.Rect r = s.rect();
		for (FieldSiteLayout.Side side : FieldSiteLayout.Side.values()) {
			// The front is never covered. Each other side is skipped when its hash is above 0.6.
			if (side == s.front() || hash(r.x0() + side.ordinal(), r.z1(), 102) > 0.6) continue;
			boolean runsX = side.runsAlongX();
			int lo = runsX ? r.x0() + 1 : r.z0() + 1;
			int hi = runsX ? r.x1() - 1 : r.z1() - 1;
			int length = 3 + random.nextInt(4);
			// The side needs more than length cells between its ends. For example, lo 11 and hi 16
			// gives 5, which fails for length 6.
			if (hi - lo < length) continue;
			// start is chosen so that the run ends at or before hi.
			int start = lo + random.nextInt(hi - lo - length + 1);
			for (int a = start; a < start + length; a++) {
				// Vines hang one cell outside the wall on the chosen side.
				int x = runsX ? a : side == FieldSiteLayout.Side.WEST ? r.x0() - 1 : r.x1() + 1;
				int z = runsX ? (side == FieldSiteLayout.Side.NORTH ? r.z0() - 1 : r.z1() + 1) : a;
				// Each column reaches from y 2 up to wall height - 1. When the wall is 2 or lower,
				// the max keeps the bound at 1, so the top is 2.
				int top = 2 + random.nextInt(Math.max(1, s.wallHeight() - 2));
				// The vine attaches on its face toward the wall, which is the opposite of the side
				// it hangs on.
				BlockState vine = defaultState(Blocks.VINE).setValue(VineBlock.PROPERTY_BY_DIRECTION.get(dir(side.opposite())), true);
				// The column stops at the first cell already holding a block, so vines never
				// replace anything.
				for (int y = 1; y <= top && canvas.empty(x, y, z); y++) {
					canvas.set(x, y, z, vine);
				}
			}
		}
	}

	// ---------------------------------------------------------------- factory

	/**
	 * A flat-roofed shed: stone-brick base and top course, window bays, a roof
	 * with a parapet and a small vent.
	 */
	private void factory(FieldSiteLayout.Shed s) {
		// Walls come first, then the flat roof and vent, the lamp, the interior, debris and vines,
		// in that order.
		FieldSiteLayout.Rect r = s.rect();
		Palette p = palette(s.style());
		int h = s.wallHeight();
		// The door is at most 4 high and three below the wall top. For example, h 6 gives 3.
		int doorTop = Math.min(4, h - 3);

		for (int x = r.x0(); x <= r.x1(); x++) {
			for (int z = r.z0(); z <= r.z1(); z++) {
				boolean border = x == r.x0() || x == r.x1() || z == r.z0() || z == r.z1();
				if (!border) continue;
				// xWall marks the z0 and z1 walls, which run along x.
				boolean xWall = z == r.z0() || z == r.z1();
				// along counts from the wall's start corner, so the bay spacing is the same on
				// every wall.
				int along = xWall ? x - r.x0() : z - r.z0();
				int length = xWall ? r.width() : r.depth();
				boolean corner = (x == r.x0() || x == r.x1()) && (z == r.z0() || z == r.z1());
				boolean front = s.onFront(x, z);
				boolean door = front && s.inDoor(s.along(x, z));
				// window bays every fourth cell, away from the corners
				boolean bay = !corner && along > 1 && along < length - 2
						&& Math.floorMod(along, 4) == 2;
				// Window bays fall at along 2, 6, 10 and so on, at least two cells from each end.
				// For example, with length 12 they fall at 2 and 6, because 10 is not below 12 -
				// 2.
				for (int y = 1; y <= h; y++) {
					BlockState state;
					// The door rows from 1 to doorTop are open. When shutterLow is set, the top
					// door row holds an open iron trapdoor facing inward.
					if (door && y <= doorTop) {
						state = y == doorTop && s.shutterLow() ? defaultState(Blocks.IRON_TRAPDOOR)
								.setValue(TrapDoorBlock.OPEN, true)
								.setValue(TrapDoorBlock.FACING, dir(s.front().opposite())) : null;
					} else if (door && y == doorTop + 1) {
						state = defaultState(Blocks.STONE_BRICKS);
					} else if (y == 1 || y == h) {
						// A stone-brick course runs at y 1 and at the wall top h, and also forms
						// the lintel above the door.
						state = defaultState(Blocks.STONE_BRICKS);
					} else if (bay && !door && (y >= 3 && y <= 4 || y == h - 2)) {
						// Bay windows sit in rows 3 and 4 and in row h - 2.
						state = window(p, x, y, z);
					} else {
						// About 8% of wall cells get the odd panel.
						state = hash(x * 5 + y, z, 111) < 0.08 ? p.alt() : p.wall();
					}
					canvas.set(x, y, z, state);
				}
			}
		}

		// flat roof with a parapet, open over the hole
		for (int x = r.x0(); x <= r.x1(); x++) {
			// The roof at h + 1 covers every cell except interior cells over the hole. Border
			// cells also get a brick-wall parapet at h + 2.
			for (int z = r.z0(); z <= r.z1(); z++) {
				boolean border = x == r.x0() || x == r.x1() || z == r.z0() || z == r.z1();
				if (!border && inHole(s, x, z)) continue;
				canvas.set(x, h + 1, z, defaultState(Blocks.SMOOTH_STONE));
				if (border) {
					canvas.set(x, h + 2, z, defaultState(Blocks.BRICK_WALL));
				}
			}
		}
		// roof vent, on the side away from the hole
		int vx = r.centreX() + (s.holeRadius() > 0 && s.holeX() >= r.centreX() ? -2 : 2);
		// The vent sits two cells from the centre along x, on the side away from the hole's x.
		// With no hole it goes to the +2 side.
		int vz = r.centreZ();
		// If even that cell falls in the hole, the vent is left out.
		if (!inHole(s, vx, vz)) {
			canvas.set(vx, h + 2, vz, defaultState(Blocks.POLISHED_ANDESITE));
			canvas.set(vx, h + 3, vz, defaultState(Blocks.IRON_BARS));
		}

		if (s.lamp()) {
			int lx = r.centreX(), lz = r.centreZ();
			// The lantern hangs only where the roof block above the centre exists, so there is
			// none under an open hole.
			if (canvas.get(lx, h + 1, lz) != null) {
				canvas.set(lx, h, lz, defaultState(Blocks.LANTERN).setValue(LanternBlock.HANGING, true));
			}
		}

		// Flat-roofed sheds always have a ground floor, and their debris uses smooth stone slabs.
		interior(s, 0);
		holeDebris(s, 0, Blocks.SMOOTH_STONE_SLAB);
		vines(s);
	}

	// ---------------------------------------------------------------- containers

	private static final DyeColor[][] CONTAINER_COLOURS = {
			{DyeColor.RED, DyeColor.BROWN},
			{DyeColor.BLUE, DyeColor.CYAN},
			{DyeColor.GREEN, DyeColor.GREEN},
			{DyeColor.ORANGE, DyeColor.BROWN},
			{DyeColor.WHITE, DyeColor.LIGHT_GRAY},
			{DyeColor.CYAN, DyeColor.GRAY}
	};

	/**
	 * Each container is a 3-high box; tier stacks them, so tier 0 fills y 1 to 3 and tier 1 fills
	 * y 4 to 6.
	 */
	private void container(FieldSiteLayout.Container c) {
		FieldSiteLayout.Rect r = c.rect();
		int base = 1 + c.tier() * 3;
		// The colour index wraps modulo the six pairs, so 7 picks the blue and cyan pair. Java's %
		// keeps the sign of a negative value, so the index must not be negative.
		DyeColor[] colours = CONTAINER_COLOURS[c.colour() % CONTAINER_COLOURS.length];
		// Blue and green bodies use concrete; the other body colours use terracotta.
		BlockState body = colours[0] == DyeColor.BLUE || colours[0] == DyeColor.GREEN
				? concrete(colours[0]) : terracotta(colours[0]);
		BlockState frame = terracotta(colours[1]);
		// Grey frame colours switch from terracotta to concrete.
		if (colours[1] == DyeColor.LIGHT_GRAY || colours[1] == DyeColor.GRAY) {
			frame = concrete(colours[1]);
		}

		boolean alongX = r.alongX();
		for (int x = r.x0(); x <= r.x1(); x++) {
			for (int z = r.z0(); z <= r.z1(); z++) {
				// endFace is the pair of short ends across the long axis, which take the frame
				// colour.
				boolean endFace = alongX ? (x == r.x0() || x == r.x1()) : (z == r.z0() || z == r.z1());
				boolean cornerPost = (x == r.x0() || x == r.x1()) && (z == r.z0() || z == r.z1());
				for (int y = base; y < base + 3; y++) {
					// Rib candidates are every second cell along the sides in the middle row, and
					// about 25% of them take the frame colour.
					boolean rib = !endFace && Math.floorMod(alongX ? x : z, 2) == 0 && y == base + 1;
					BlockState state = cornerPost || endFace ? frame : body;
					// some ribs in the frame colour
					if (rib && hash(x, z * 3 + y, 121) < 0.25) state = frame;
					// rust spots on the sides
					if (!cornerPost && !endFace && hash(x * 3 + y, z, 122) < 0.04) {
						state = terracotta(DyeColor.BROWN);
					}
					canvas.set(x, y, z, state);
				}
			}
		}
	}

	// ---------------------------------------------------------------- tanks

	/**
	 * A round storage tank on a stone pad, with a rail round the top, a ladder,
	 * a lightning rod and an outlet pipe.
	 */
	private void tank(FieldSiteLayout.Tank t) {
		int r = t.radius();
		// white or light grey shell, per tank
		boolean white = hash(t.x(), t.z(), 131) < 0.5;
		// band is one shade darker than shell.
		BlockState shell = white ? concrete(DyeColor.WHITE) : concrete(DyeColor.LIGHT_GRAY);
		BlockState band = white ? concrete(DyeColor.LIGHT_GRAY) : concrete(DyeColor.GRAY);
		// The streak angles are random per tank, with the second 2.2 radians round from the first.
		double streakA = hash(t.x(), t.z(), 132) * Math.PI * 2;
		double streakB = streakA + 2.2;

		// The square covers the radius plus one, so the pad and rim cells fit.
		for (int dx = -r - 1; dx <= r + 1; dx++) {
			for (int dz = -r - 1; dz <= r + 1; dz++) {
				double d = Math.hypot(dx, dz);
				int x = t.x() + dx, z = t.z() + dz;
				// Cells closer than r + 0.5 to the centre form the disk: a stone pad at y 0 and a
				// lid at height + 1.
				if (d < r + 0.5) {
					canvas.set(x, 0, z, defaultState(Blocks.SMOOTH_STONE));
					// The shell is the ring from r - 0.5 to r + 0.5. For r 3, the cell (3, 1) at
					// distance 3.16 is on the ring.
					boolean ring = d >= r - 0.5;
					if (ring) {
						double angle = Math.atan2(dz, dx);
						// Streaks cover ±0.35 rad around the first angle and ±0.25 rad around the
						// second.
						boolean streak = angleNear(angle, streakA, 0.35) || angleNear(angle, streakB, 0.25);
						// Each streak column ends at a random height from 2 to height - 1.
						int streakTop = 2 + (int) (hash(x, z, 133) * (t.height() - 2));
						for (int y = 1; y <= t.height(); y++) {
							// a darker band every third course
							BlockState state = y % 3 == 0 ? band : shell;
							// Streaks skip the band rows, so the darker bands stay unbroken.
							if (streak && y <= streakTop && y % 3 != 0) {
								// streaks, capped at a random height
								state = terracotta(DyeColor.LIGHT_GRAY);
							}
							canvas.set(x, y, z, state);
						}
					}
					// The lid covers the whole disk at height + 1.
					canvas.set(x, t.height() + 1, z, band);
					boolean rim = d >= r - 0.5;
					// lx, lz is the rim cell facing the ladder.
					int lx = t.x() + t.ladder().dx * r, lz = t.z() + t.ladder().dz * r;
					// The rail leaves out cells within one step of that point, giving a gap where
					// the ladder reaches the top.
					if (rim && Math.abs(x - lx) + Math.abs(z - lz) > 1) {
						canvas.set(x, t.height() + 2, z, defaultState(Blocks.IRON_BARS));
					}
				}
			}
		}

		// lightning rod on top
		canvas.set(t.x(), t.height() + 2, t.z(),
				defaultState(Blocks.LIGHTNING_ROD.waxed().weathered())
						.setValue(BlockStateProperties.FACING, Direction.UP));

		// ladder up the side
		int lx = t.x() + t.ladder().dx * (r + 1), lz = t.z() + t.ladder().dz * (r + 1);
		// The ladder stands one cell outside the shell and reaches the lid at height + 1.
		for (int y = 1; y <= t.height() + 1; y++) {
			canvas.set(lx, y, lz, defaultState(Blocks.LADDER).setValue(LadderBlock.FACING, dir(t.ladder())));
		}

		// outlet pipe, ending in a short riser
		FieldSiteLayout.Side p = t.pipe();
		// A side whose wall runs along x points along z, so the pipe's pillar axis is Z for those
		// sides.
		Direction.Axis along = p.runsAlongX() ? Direction.Axis.Z : Direction.Axis.X;
		// The horizontal run sits at y 2, from r + 1 to r + 3 cells out.
		for (int i = r + 1; i <= r + 3; i++) {
			canvas.set(t.x() + p.dx * i, 2, t.z() + p.dz * i, axis(Blocks.POLISHED_BASALT, along));
		}
		// The riser at r + 4 fills y 1 and y 2, joining the run to the ground.
		int ex = t.x() + p.dx * (r + 4), ez = t.z() + p.dz * (r + 4);
		canvas.set(ex, 1, ez, axis(Blocks.POLISHED_BASALT, Direction.Axis.Y));
		canvas.set(ex, 2, ez, axis(Blocks.POLISHED_BASALT, Direction.Axis.Y));
	}

	/**
	 * The difference of the two angles is wrapped into [-π, π] through atan2 of its sine and
	 * cosine. For example, 6.2 and 0.1 differ by about 0.18, not 6.1.
	 */
	private static boolean angleNear(double angle, double target, double tolerance) {
		double d = Math.abs(Math.atan2(Math.sin(angle - target), Math.cos(angle - target)));
		return d < tolerance;
	}

	// ---------------------------------------------------------------- chimneys

	/**
	 * A brick chimney on a stone-brick base, with a ladder up the outside, two
	 * warning torches and a lightning rod at the top.
	 */
	private void chimney(FieldSiteLayout.Chimney c) {
		int r = c.radius();
		// The base is a 7×7 stone-brick block at y 1 and y 2 on a smooth stone pad, with slabs
		// around the edge at y 2.
		for (int dx = -3; dx <= 3; dx++) {
			for (int dz = -3; dz <= 3; dz++) {
				int x = c.x() + dx, z = c.z() + dz;
				canvas.set(x, 0, z, defaultState(Blocks.SMOOTH_STONE));
				canvas.set(x, 1, z, defaultState(Blocks.STONE_BRICKS));
				canvas.set(x, 2, z, Math.abs(dx) == 3 || Math.abs(dz) == 3
						? slab(Blocks.STONE_BRICK_SLAB, SlabType.BOTTOM) : defaultState(Blocks.STONE_BRICKS));
			}
		}
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				double d = Math.hypot(dx, dz);
				// Cells at distance r + 0.5 or more are outside the chimney.
				if (d >= r + 0.5) continue;
				int x = c.x() + dx, z = c.z() + dz;
				// shell cells run the full height. The inner cells are filled only at y 3 and 4,
				// leaving the flue hollow above.
				boolean shell = d >= r - 0.5;
				for (int y = 3; y <= c.height(); y++) {
					if (!shell && y > 4) continue;    // hollow above the base
					// The top two rows are blackstone bricks. Rows whose y is a multiple of 7 are
					// stone bricks, and about 5% of other cells are cracked.
					BlockState state = y >= c.height() - 1
							? defaultState(Blocks.POLISHED_BLACKSTONE_BRICKS)
							: y % 7 == 0
									? defaultState(Blocks.STONE_BRICKS)
									: hash(x * 13 + y, z, 141) < 0.05
											? defaultState(Blocks.CRACKED_STONE_BRICKS)
											: defaultState(Blocks.BRICKS);
					canvas.set(x, y, z, state);
				}
			}
		}

		// The ladder runs one cell outside the radius, from the top of the base at y 3 up to the
		// chimney top.
		int lx = c.x() + c.ladder().dx * (r + 1), lz = c.z() + c.ladder().dz * (r + 1);
		for (int y = 3; y <= c.height(); y++) {
			canvas.set(lx, y, lz, defaultState(Blocks.LADDER).setValue(LadderBlock.FACING, dir(c.ladder())));
		}

		// two warning torches and a lightning rod around the top
		FieldSiteLayout.Side side = c.ladder().clockwise();
		// The torches sit on the shell at the two sides a quarter turn from the ladder, one above
		// the top.
		canvas.set(c.x() + side.dx * r, c.height() + 1, c.z() + side.dz * r,
				defaultState(Blocks.REDSTONE_TORCH));
		canvas.set(c.x() - side.dx * r, c.height() + 1, c.z() - side.dz * r,
				defaultState(Blocks.REDSTONE_TORCH));
		// The lightning rod goes on the shell opposite the ladder.
		canvas.set(c.x() - c.ladder().dx * r, c.height() + 1, c.z() - c.ladder().dz * r,
				defaultState(Blocks.LIGHTNING_ROD.waxed().oxidized())
						.setValue(BlockStateProperties.FACING, Direction.UP));
	}

	// ---------------------------------------------------------------- wall pipes

	/**
	 * A horizontal pipe run along a wall, lightning rods on top of it, and a down
	 * pipe to the ground.
	 */
	private void pipe(FieldSiteLayout.WallPipe p) {
		FieldSiteLayout.Rect s = p.strip();
		// A strip wider than one cell runs along x; any strip one cell wide is treated as running
		// along z.
		boolean alongX = s.width() > 1;
		Direction.Axis axis = alongX ? Direction.Axis.X : Direction.Axis.Z;
		// all rods face the same way along the run
		Direction rod = alongX ? Direction.EAST : Direction.SOUTH;
		// One state is shared by every rod, so they all face the same way.
		BlockState small = defaultState(Blocks.LIGHTNING_ROD.waxed().weathered())
				.setValue(BlockStateProperties.FACING, rod);
		// Each strip cell gets a basalt pipe at p.height() with a rod above it.
		for (int x = s.x0(); x <= s.x1(); x++) {
			for (int z = s.z0(); z <= s.z1(); z++) {
				canvas.set(x, p.height(), z, axis(Blocks.POLISHED_BASALT, axis));
				canvas.set(x, p.height() + 1, z, small);
			}
		}
		// down pipe
		for (int y = 1; y < p.height(); y++) {
			// The down pipe fills y 1 to p.height() - 1 at downX, downZ, below the level of the
			// run.
			canvas.set(p.downX(), y, p.downZ(), axis(Blocks.POLISHED_BASALT, Direction.Axis.Y));
		}
	}

	// ---------------------------------------------------------------- lamps

	/** Lamp post with an arm; unlit ones hang a chain instead of a lantern. */
	private void lamp(FieldSiteLayout.Lamp l) {
		// The post is six blocks tall; the arm sits one cell out at y 6.
		for (int y = 1; y <= 6; y++) {
			canvas.set(l.x(), y, l.z(), defaultState(Blocks.ANDESITE_WALL));
		}
		int ax = l.x() + l.arm().dx, az = l.z() + l.arm().dz;
		canvas.set(ax, 6, az, defaultState(Blocks.ANDESITE_WALL));
		// Lit lamps hang a lantern under the arm; unlit ones hang a single chain block.
		if (l.lit()) {
			canvas.set(ax, 5, az, defaultState(Blocks.LANTERN).setValue(LanternBlock.HANGING, true));
		} else {
			canvas.set(ax, 5, az, axis(Blocks.IRON_CHAIN, Direction.Axis.Y));
		}
	}

	// ---------------------------------------------------------------- chain poles

	/**
	 * Tall poles, each with a cauldron on the side away from the gate, and a
	 * double chain strung between the first two.
	 */
	private void poles() {
		// With fewer than two poles, none are built at all, not even a single one.
		if (layout.poles.size() < 2) return;
		FieldSiteLayout.Pole a = layout.poles.get(0), b = layout.poles.get(1);
		for (FieldSiteLayout.Pole p : layout.poles) {
			for (int y = 1; y <= 10; y++) {
				canvas.set(p.x(), y, p.z(), defaultState(Blocks.DIORITE_WALL));
			}
			// Every pole's cauldron sits at y 7, on the side opposite the gate.
			FieldSiteLayout.Side in = layout.gate.opposite();
			canvas.set(p.x() + in.dx, 7, p.z() + in.dz, defaultState(Blocks.CAULDRON));
		}
		// When the two poles share z, the chain runs along x. Otherwise it runs along z at a.x(),
		// so the poles are expected to share x.
		boolean alongX = a.z() == b.z();
		int from = alongX ? Math.min(a.x(), b.x()) : Math.min(a.z(), b.z());
		int to = alongX ? Math.max(a.x(), b.x()) : Math.max(a.z(), b.z());
		// Two chain rows at y 9 and y 10 span the cells strictly between the poles.
		for (int t = from + 1; t < to; t++) {
			int x = alongX ? t : a.x(), z = alongX ? a.z() : t;
			canvas.set(x, 10, z, axis(Blocks.IRON_CHAIN, alongX ? Direction.Axis.X : Direction.Axis.Z));
			canvas.set(x, 9, z, axis(Blocks.IRON_CHAIN, alongX ? Direction.Axis.X : Direction.Axis.Z));
		}
	}

	// ---------------------------------------------------------------- offices

	/**
	 * The site office: a two-storey white box with windows on both floors, a door
	 * in the middle of the front wall, an outside stair with a rail, and a lantern
	 * hanging in the middle.
	 */
	private void office(FieldSiteLayout.Office o) {
		FieldSiteLayout.Rect r = o.rect();
		// The walls rise to y 8; y 5 is the upper floor and y 9 the roof.
		int top = 8;
		boolean frontAlongX = o.front().runsAlongX();
		// The door sits at the rectangle's centre along the front wall.
		int doorAlong = frontAlongX ? r.centreX() : r.centreZ();

		for (int x = r.x0(); x <= r.x1(); x++) {
			for (int z = r.z0(); z <= r.z1(); z++) {
				boolean border = x == r.x0() || x == r.x1() || z == r.z0() || z == r.z1();
				boolean corner = (x == r.x0() || x == r.x1()) && (z == r.z0() || z == r.z1());
				// Interior cells only get the upper floor at y 5; the ground floor inside stays
				// open.
				if (!border) {
					// upper floor
					canvas.set(x, 5, z, defaultState(Blocks.SMOOTH_STONE));
					continue;
				}
				boolean front = switch (o.front()) {
					case NORTH -> z == r.z0();
					case SOUTH -> z == r.z1();
					case WEST -> x == r.x0();
					case EAST -> x == r.x1();
				};
				int along = frontAlongX ? x : z;
				for (int y = 1; y <= top; y++) {
					BlockState state;
					// The door column is null at y 1 and 2 and has a white lintel at y 3.
					if (!corner && front && along == doorAlong && y <= 3) {
						state = y == 3 ? concrete(DyeColor.WHITE) : null;
					} else if (corner || y == 1 || y == 4 || y == 5 || y == top) {
						// Corners and rows 1, 4, 5 and 8 are solid. Rows 1 and 5 are light grey,
						// marking the base and floor level.
						state = y == 1 || y == 5 ? concrete(DyeColor.LIGHT_GRAY) : concrete(DyeColor.WHITE);
					} else if ((y == 2 || y == 3 || y == 6 || y == 7) && Math.floorMod(along, 3) != 0) {
						// Rows 2, 3, 6 and 7 are windows except where along is a multiple of 3.
						// For example, along 9 is solid, while 10 and 11 are windows.
						state = window(OFFICE, x, y, z);
					} else {
						state = concrete(DyeColor.WHITE);
					}
					canvas.set(x, y, z, state);
				}
			}
		}

		// roof with a one-block overhang
		for (int x = r.x0() - 1; x <= r.x1() + 1; x++) {
			for (int z = r.z0() - 1; z <= r.z1() + 1; z++) {
				canvas.set(x, top + 1, z, slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM));
			}
		}

		// Stair: the stair cells sorted along the climb direction, one block
		// higher per cell, ending in a landing.
		FieldSiteLayout.Rect s = o.stair();
		// climb is the direction the stair rises toward.
		FieldSiteLayout.Side climb = o.climb();
		// The first pass only counts the cells so that the array can be sized.
		int steps = 0;
		for (int x = s.x0(); x <= s.x1(); x++) {
			for (int z = s.z0(); z <= s.z1(); z++) steps++;
		}
		int[][] cells = new int[steps][];
		int i = 0;
		for (int x = s.x0(); x <= s.x1(); x++) {
			for (int z = s.z0(); z <= s.z1(); z++) cells[i++] = new int[]{x, z};
		}
		// Cells are ordered by their position along the climb direction, lowest first. Arrays.sort
		// on objects is stable, so cells level along the climb keep their x-then-z order.
		Arrays.sort(cells, (p, q) -> {
			int a = p[0] * climb.dx + p[1] * climb.dz;
			int b = q[0] * climb.dx + q[1] * climb.dz;
			return Integer.compare(a, b);
		});
		// Step k sits at y 1 + k, so a stair of n cells climbs n - 1 blocks.
		for (int k = 0; k < cells.length; k++) {
			int x = cells[k][0], z = cells[k][1];
			// Every cell except the last is a stair facing the climb direction.
			if (k < cells.length - 1) {
				canvas.set(x, 1 + k, z, defaultState(Blocks.POLISHED_ANDESITE_STAIRS)
						.setValue(StairBlock.FACING, dir(climb))
						.setValue(StairBlock.HALF, Half.BOTTOM));
				// rail on the outer side
				if (k >= 1) {
					// From the second step on, bars go on the stairOut side. Step 1 fills from y 1
					// to 3; later steps fill y 1 + k to 2 + k, so step 3 gets bars at y 4 and 5.
					for (int y = k == 1 ? 1 : 1 + k; y <= 2 + k; y++) {
						canvas.set(x + o.stairOut().dx, y, z + o.stairOut().dz,
								defaultState(Blocks.IRON_BARS));
					}
				}
			} else {
				// The landing block sits at y cells.length - 1, level with the last stair, which
				// is k = length - 2 at y 1 + k.
				canvas.set(x, cells.length - 1, z, defaultState(Blocks.POLISHED_ANDESITE));
				// landing rail
				for (int y = cells.length - 1; y <= cells.length; y++) {
					canvas.set(x + o.stairOut().dx, y, z + o.stairOut().dz,
							defaultState(Blocks.IRON_BARS));
				}
				// clear an opening on the inner side of the landing
				int x0 = x - o.stairOut().dx, z0 = z - o.stairOut().dz;
				// The two cells above the landing on the inner side get null, making the opening.
				canvas.set(x0, cells.length, z0, null);
				canvas.set(x0, cells.length + 1, z0, null);
			}
		}

		// a block under the roof in the middle, with a lantern hanging from it
		int lx = r.centreX(), lz = r.centreZ();
		// The white block under the roof gives the lantern something to hang from.
		canvas.set(lx, top, lz, concrete(DyeColor.WHITE));
		canvas.set(lx, top - 1, lz, defaultState(Blocks.LANTERN).setValue(LanternBlock.HANGING, true));
	}

	/** Palette used for the office windows. */
	private static final Palette OFFICE = new Palette(
			concrete(DyeColor.WHITE), concrete(DyeColor.WHITE), concrete(DyeColor.LIGHT_GRAY),
			concrete(DyeColor.WHITE), Blocks.SMOOTH_STONE_SLAB,
			defaultState(Blocks.SMOOTH_STONE), defaultState(Blocks.GLASS_PANE));

	// ---------------------------------------------------------------- gantries

	/**
	 * An overhead crane: four legs, a frame at the top, a trolley beam across it
	 * and a hook block hanging on a chain.
	 */
	private void gantry(FieldSiteLayout.Gantry g) {
		// The gantry reaches y 9 at the frame and y 10 at the trolley beam.
		FieldSiteLayout.Rect s = g.span();
		int top = 9;
		BlockState steel = concrete(DyeColor.YELLOW);

		// Each leg has a black foot at y 1 and yellow steel up to y 8.
		for (int[] leg : new int[][]{{s.x0(), s.z0()}, {s.x1(), s.z0()}, {s.x0(), s.z1()}, {s.x1(), s.z1()}}) {
			for (int y = 1; y < top; y++) {
				canvas.set(leg[0], y, leg[1], y == 1 ? concrete(DyeColor.BLACK) : steel);
			}
		}

		// The frame runs along the longer side; a square span counts as along x.
		boolean alongX = s.width() >= s.depth();
		for (int x = s.x0(); x <= s.x1(); x++) {
			for (int z = s.z0(); z <= s.z1(); z++) {
				// Rails run along both long sides and end beams close the short sides, all at the
				// top level.
				boolean rail = alongX ? (z == s.z0() || z == s.z1()) : (x == s.x0() || x == s.x1());
				boolean end = alongX ? (x == s.x0() || x == s.x1()) : (z == s.z0() || z == s.z1());
				if (rail || end) canvas.set(x, top, z, steel);
			}
		}

		// The trolley beam sits a third of the way along and crosses the whole span one level
		// above the frame.
		int along = alongX ? s.x0() + s.width() / 3 : s.z0() + s.depth() / 3;
		int from = alongX ? s.z0() : s.x0();
		int to = alongX ? s.z1() : s.x1();
		for (int a = from; a <= to; a++) {
			int x = alongX ? along : a, z = alongX ? a : along;
			canvas.set(x, top + 1, z, concrete(DyeColor.ORANGE));
		}
		// hook in the middle of the trolley beam
		int mid = (from + to) / 2;
		// The hook hangs from the middle of the trolley beam.
		int hx = alongX ? along : mid, hz = alongX ? mid : along;
		// The iron block at top sits under the trolley beam.
		canvas.set(hx, top, hz, defaultState(Blocks.IRON_BLOCK));
		// With top 9 this loop places a single chain block at y 8.
		for (int y = top - 1; y >= 8; y--) {
			canvas.set(hx, y, hz, axis(Blocks.IRON_CHAIN, Direction.Axis.Y));
		}
		// The hook block hangs at y 7, below the chain.
		canvas.set(hx, 7, hz, defaultState(Blocks.HEAVY_CORE));
	}

	// ---------------------------------------------------------------- shelters

	/**
	 * An open shelter: four posts, a copper slab roof, and benches and troughs
	 * underneath.
	 */
	private void shelter(FieldSiteLayout.Shelter sh) {
		FieldSiteLayout.Rect r = sh.rect();
		// Four posts at the corners, three blocks tall, hold the roof at y 4.
		for (int[] post : new int[][]{{r.x0(), r.z0()}, {r.x1(), r.z0()}, {r.x0(), r.z1()}, {r.x1(), r.z1()}}) {
			for (int y = 1; y <= 3; y++) {
				canvas.set(post[0], y, post[1], defaultState(Blocks.STONE_BRICK_WALL));
			}
		}
		// Each shelter picks one of two copper slab roofs from a hash of its corner.
		Block roof = hash(r.x0(), r.z0(), 181) < 0.5
				? Blocks.CUT_COPPER_SLAB.waxed().weathered()
				: Blocks.CUT_COPPER_SLAB.waxed().exposed();
		for (int x = r.x0(); x <= r.x1(); x++) {
			for (int z = r.z0(); z <= r.z1(); z++) {
				// About 8% of the roof slabs inside the edge are left out; the edge slabs always
				// stay.
				if (hash(x, z, 182) < 0.08 && x != r.x0() && x != r.x1() && z != r.z0() && z != r.z1()) {
					continue;   // a few missing slabs inside the edge
				}
				canvas.set(x, 4, z, slab(roof, SlabType.BOTTOM));
			}
		}
		// Only cells inside the posts get furniture: 30% benches and 15% cauldron troughs.
		for (int x = r.x0() + 1; x < r.x1(); x++) {
			for (int z = r.z0() + 1; z < r.z1(); z++) {
				double h = hash(x, z, 183);
				if (h < 0.30) {
					canvas.set(x, 1, z, defaultState(Blocks.SPRUCE_TRAPDOOR)
							.setValue(TrapDoorBlock.HALF, Half.BOTTOM));   // bench
				} else if (h < 0.45) {
					canvas.set(x, 1, z, defaultState(Blocks.CAULDRON));    // trough
				}
			}
		}
	}

	// ---------------------------------------------------------------- clutter

	private void clutter(FieldSiteLayout.Clutter c) {
		// Each heap covers the 2×2 cells from c.x(), c.z().
		for (int dx = 0; dx <= 1; dx++) {
			for (int dz = 0; dz <= 1; dz++) {
				int x = c.x() + dx, z = c.z() + dz;
				double h = hash(x, z, 191);
				switch (c.kind()) {
					case PALLETS -> {
						// Pallet stacks are 1 to 4 high, capped with a slab. For example, h 0.6
						// gives 3: planks at y 1 and 2 and a slab at y 3.
						int height = 1 + (int) (h * 4);
						for (int y = 1; y <= height; y++) {
							canvas.set(x, y, z, y < height ? defaultState(Blocks.SPRUCE_PLANKS)
									: slab(Blocks.SPRUCE_SLAB, SlabType.BOTTOM));
						}
					}
					case DRUMS -> {
						// About 15% of cells stay empty, 25% get blue concrete and the rest get a
						// cauldron.
						if (h < 0.85) canvas.set(x, 1, z, h < 0.25 ? concrete(DyeColor.BLUE)
								: defaultState(Blocks.CAULDRON));
						// Cells below 0.2 also get a second cauldron, which always sits on blue
						// concrete because 0.2 < 0.25.
						if (h < 0.2) canvas.set(x, 2, z, defaultState(Blocks.CAULDRON));
					}
					case CRATES -> {
						// Crates are barrels or planks, and 45% get a second layer.
						canvas.set(x, 1, z, h < 0.5 ? defaultState(Blocks.BARREL) : defaultState(Blocks.SPRUCE_PLANKS));
						if (h < 0.45) canvas.set(x, 2, z, h < 0.2 ? defaultState(Blocks.BARREL) : defaultState(Blocks.SPRUCE_PLANKS));
					}
					case SCRAP -> {
						// Each scrap cell gets one item: anvil 30%, bars 25%, slab 25% or raw iron
						// 20%.
						if (h < 0.3) canvas.set(x, 1, z, defaultState(Blocks.CHIPPED_ANVIL));
						else if (h < 0.55) canvas.set(x, 1, z, defaultState(Blocks.IRON_BARS));
						else if (h < 0.8) canvas.set(x, 1, z, slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM));
						else canvas.set(x, 1, z, defaultState(Blocks.RAW_IRON_BLOCK));
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------- rubble

	/**
	 * A rubble mound: solid stone inside, loose slabs and gravel at the edge,
	 * with gaps.
	 */
	private void rubble(FieldSiteLayout.Rubble pile) {
		int r = pile.radius();
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				// The + 1 rounds the disk out. With r 2, (2, 1) is in because 5 ≤ 5, and (2, 2) is
				// out because 8 > 5.
				if (dx * dx + dz * dz > r * r + 1) continue;
				int x = pile.x() + dx, z = pile.z() + dz;
				double h = hash(x, z, 151);
				boolean centre = dx == 0 && dz == 0;
				// About 20% of cells are gaps; the centre is never a gap.
				if (!centre && h > 0.8) continue;     // gaps
				// Cells at r² or beyond form the edge. With r 1, every cell except the centre is
				// edge, and (1, 1) is not in the pile at all.
				boolean edge = dx * dx + dz * dz >= r * r;
				BlockState state;
				if (edge) {
					// loose slabs and gravel at the edge
					state = h < 0.3 ? slab(Blocks.COBBLESTONE_SLAB, SlabType.BOTTOM)
							: h < 0.5 ? slab(Blocks.BRICK_SLAB, SlabType.BOTTOM)
									: h < 0.65 ? defaultState(Blocks.GRAVEL)
											: slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM);
				} else {
					state = h < 0.35 ? defaultState(Blocks.COBBLESTONE)
							: h < 0.55 ? defaultState(Blocks.MOSSY_COBBLESTONE)
									: h < 0.75 ? defaultState(Blocks.ANDESITE)
											: defaultState(Blocks.CRACKED_STONE_BRICKS);
				}
				canvas.set(x, 1, z, state);
				// a second layer on larger piles
				if (!edge && r >= 2 && h < 0.5) {
					canvas.set(x, 2, z, h < 0.25
							? slab(Blocks.COBBLESTONE_SLAB, SlabType.BOTTOM) : defaultState(Blocks.COBBLESTONE));
				}
				// A pile of radius 1 has no inner cells besides the centre, so the centre alone
				// may get a slab on top.
				if (centre && r == 1 && h < 0.5) {
					canvas.set(x, 2, z, slab(Blocks.COBBLESTONE_SLAB, SlabType.BOTTOM));
				}
			}
		}
	}

	// ---------------------------------------------------------------- litter

	private void litter() {
		// Litter stays three cells inside the square edge, clear of the fence strip.
		for (int x = -(half - 3); x <= half - 3; x++) {
			for (int z = -(half - 3); z <= half - 3; z++) {
				// Only cells with code 0 get litter.
				if (layout.cell(x, z) != 0) continue;
				// About 1.2% of the cells that pass get a slab, and none within 18 blocks of the
				// centre.
				if (hash(x, z, 161) > 0.012) continue;
				// keep the middle of the yard clear
				if (x * x + z * z <= 18 * 18) continue;
				// Cells already holding something at y 1 are skipped.
				if (canvas.empty(x, 1, z)) {
					canvas.set(x, 1, z, hash(x, z, 162) < 0.5
							? slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM)
							: slab(Blocks.COBBLESTONE_SLAB, SlabType.BOTTOM));
				}
			}
		}
	}

	// ---------------------------------------------------------------- weeds

	/**
	 * Plants on grass, moss and coarse dirt: sparse on coarse dirt, short grass
	 * only in the middle of the yard, taller growth and flowers further out.
	 */
	private void weeds() {
		// This is the same 15.5 radius circle that ground paves.
		double circle = 15.5 * 15.5;
		for (int x = -half; x <= half; x++) {
			for (int z = -half; z <= half; z++) {
				// weeds reads the ground block from the canvas, including any cracks, moss or soil
				// written by earlier steps.
				BlockState soil = canvas.get(x, 0, z);
				if (soil == null) continue;
				// Only grass, moss and coarse dirt grow plants.
				if (!soil.is(Blocks.GRASS_BLOCK) && !soil.is(Blocks.MOSS_BLOCK) && !soil.is(Blocks.COARSE_DIRT)) continue;
				// Plants only go where y 1 is still empty after every other step.
				if (!canvas.empty(x, 1, z)) continue;
				boolean inCircle = x * x + z * z <= circle;
				double h = hash(x, z, 171);
				// Coarse dirt gets short grass on only 10% of cells.
				if (soil.is(Blocks.COARSE_DIRT)) {
					if (h < 0.10) {
						canvas.set(x, 1, z, defaultState(Blocks.SHORT_GRASS));
					}
				} else if (inCircle) {
					if (h < 0.35) canvas.set(x, 1, z, defaultState(Blocks.SHORT_GRASS));
				} else {
					// Outside the circle: short grass 40%, tall grass 12% when y 2 is also empty,
					// fern 8% and dandelion 2%. Between 0.40 and 0.52, if y 2 is taken, the cell
					// falls through to the fern band.
					if (h < 0.40) {
						canvas.set(x, 1, z, defaultState(Blocks.SHORT_GRASS));
					} else if (h < 0.52 && canvas.empty(x, 2, z)) {
						// Tall grass needs a lower half at y 1 and an upper half at y 2.
						canvas.set(x, 1, z, defaultState(Blocks.TALL_GRASS).setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER));
						canvas.set(x, 2, z, defaultState(Blocks.TALL_GRASS).setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
					} else if (h < 0.60) {
						canvas.set(x, 1, z, defaultState(Blocks.FERN));
					} else if (h < 0.62) {
						canvas.set(x, 1, z, defaultState(Blocks.DANDELION));
					}
				}
			}
		}
	}
}

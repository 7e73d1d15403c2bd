package net.mcreator.bleachcraft.block.furniture;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Procedural trees for each species, generated as a map of block positions
 * to block states.
 *
 * <p>Deterministic: the same species, size, seed, lean and direction always
 * produce the same shape.
 */
public final class TreeShapes {
	private TreeShapes() {
	}

	public enum Species {
		SAKURA("seireitei_sakura", "seireitei_sakura_blossom"),
		MATSU("seireitei_matsu", "seireitei_matsu_needles"),
		GINKGO("karakura_ginkgo", "karakura_ginkgo_leaves"),
		MAPLE("karakura_maple", "maple_leaves"),
		QUARTZ("hueco_mundo_quartz", "hueco_mundo_quartz_twigs"),
		FROST("silbern_frost", "silbern_frost_leaves"),
		MENOS("hueco_mundo_menos", "hueco_mundo_menos_canopy");

		public final String prefix;
		public final String crown;

		Species(String prefix, String crown) {
			this.prefix = prefix;
			this.crown = crown;
		}

		public String key() {
			return name().toLowerCase(Locale.ROOT);
		}

		public static Species of(int index) {
			var all = values();
			// floorMod wraps negative indices, so -1 gives MENOS.
			return all[Math.floorMod(index, all.length)];
		}
	}

	/** 0 small, 1 medium, 2 large — the variant axis every species shares. */
	public static final int SIZES = 3;

	public static final String[] SIZE_NAMES = {"small", "medium", "large"};

	/** 0 straight up … 4 strong lean. */
	public static final int MAX_LEAN = 4;

	/**
	 * Generates a tree as block positions. {@code toward} is the horizontal
	 * direction a leaning trunk bends to; a vertical direction falls back to
	 * north.
	 */
	public static Map<BlockPos, BlockState> generate(Species species, int size, long seed, int lean, Direction toward) {
		// Size is clamped to 0..2 for the shape, but the raw size goes into the seed, so 5 builds
		// a large tree with a different shape than 2. Lean is clamped to 0..MAX_LEAN.
		var g = new Grower(species, Math.max(0, Math.min(2, size)), new Random(seed * 31L + species.ordinal() * 7919L + size), Math.max(0, Math.min(MAX_LEAN, lean)), toward.getAxis().isHorizontal() ? toward : Direction.NORTH);
		g.grow();
		return g.out;
	}

	private static final class Grower {
		final Species sp;
		final int size;
		final int lean;
		final Direction toward;
		final Random r;
		final BlockState log, branch, crown;
		/**
		 * Insertion order is kept, so iterating the result is as deterministic as its contents.
		 */
		final Map<BlockPos, BlockState> out = new LinkedHashMap<>();
		/**
		 * Until trunk() runs, spine() returns the origin column.
		 */
		BlockPos[] spine = {BlockPos.ZERO};

		Grower(Species sp, int size, Random r, int lean, Direction toward) {
			this.sp = sp;
			this.size = size;
			this.r = r;
			this.lean = lean;
			this.toward = toward;
			this.log = block(sp.prefix + "_log");
			this.branch = block(sp.prefix + "_branch");
			this.crown = block(sp.crown);
		}

		static BlockState block(String id) {
			return BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("bleachcraft", id)).defaultBlockState();
		}

		void grow() {
			switch (sp) {
				case SAKURA -> broadleaf(new int[]{6, 9, 13}, 1, 0.55, 5, 0.35, 3.2, 0.62, 3);
				case MATSU -> pine();
				case GINKGO -> broadleaf(new int[]{8, 13, 19}, 1, 0.75, 7, 0.85, 2.4, 1.25, 2);
				case MAPLE -> broadleaf(new int[]{6, 10, 14}, 1, 0.45, 6, 0.55, 3.0, 0.85, 3);
				case QUARTZ -> dead();
				case FROST -> conifer();
				case MENOS -> giant();
			}
		}

		// ---- drawing primitives ----

		/** Grows the trunk upward with a gentle sine sway; returns its top. */
		double[] trunk(int height, int width, double sway) {
			double x = 0, z = 0;
			double dx = toward.getStepX(), dz = toward.getStepZ();
			double phase = r.nextDouble() * Math.PI * 2;
			double[] top = {0, 0, 0};
			spine = new BlockPos[height];
			for (int y = 0; y < height; y++) {
				// Lean and sway grow with height, so the base stays put.
				double t = (double) y / height;
				// The lean offset is lean × 0.12 × y × y/height. With lean 4 and height 10, the
				// top row (y 9) is shifted by about 3.9 blocks.
				x = dx * lean * 0.12 * y * t + Math.sin(phase + t * 3) * sway * t;
				z = dz * lean * 0.12 * y * t + Math.cos(phase + t * 3) * sway * t;
				// Wide trunks lose one block of width above 70% of the height.
				int w = width - (width > 1 && t > 0.7 ? 1 : 0);
				// Centres a w×w square on the sway line. For w = 3 it covers x-1..x+1, and for w =
				// 2 it covers round(x-0.5) and the block after it.
				int bx = (int) Math.round(x - (w - 1) / 2.0);
				int bz = (int) Math.round(z - (w - 1) / 2.0);
				for (int i = 0; i < w; i++)
					for (int k = 0; k < w; k++)
						wood(new BlockPos(bx + i, y, bz + k), Direction.Axis.Y, true);
				if (y > 0)
					bridge(new BlockPos((int) Math.round(top[0]), y - 1, (int) Math.round(top[2])), new BlockPos((int) Math.round(x), y, (int) Math.round(z)), true);
				top = new double[]{x, y, z};
				spine[y] = new BlockPos((int) Math.round(x), y, (int) Math.round(z));
			}
			// Wide trunks get a few radial roots along the ground.
			if (width >= 2) {
				roots(width);
			}
			return top;
		}

		/** Radial roots at ground level: upright logs near the trunk, lying ones further out. */
		void roots(int width) {
			// This makes 3 to 5 roots. Steps up to `half` are upright, later steps lie along the
			// dominant horizontal axis, and only steps up to half+1 are logs.
			int n = 3 + r.nextInt(3);
			int half = width / 2 + 1;
			for (int i = 0; i < n; i++) {
				double a = r.nextDouble() * Math.PI * 2;
				int len = 1 + r.nextInt(width);
				int x = 0, z = 0;
				for (int s = 0; s < half + len; s++) {
					x = (int) Math.round(Math.cos(a) * s);
					z = (int) Math.round(Math.sin(a) * s);
					Direction.Axis axis = Math.abs(Math.cos(a)) > Math.abs(Math.sin(a)) ? Direction.Axis.X : Direction.Axis.Z;
					wood(new BlockPos(x, 0, z), s > half ? axis : Direction.Axis.Y, s <= half + 1);
				}
			}
		}

		/** Walks a limb of the given length, bending down by droop; returns its tip. */
		BlockPos limb(BlockPos from, double yaw, double pitch, double length, int thick, double droop) {
			double x = from.getX() + .5, y = from.getY() + .5, z = from.getZ() + .5;
			BlockPos at = from;
			for (int s = 0; s < length; s++) {
				// Pitch falls linearly from `pitch` towards pitch − droop over the limb.
				double p = pitch - droop * s / Math.max(1, length);
				x += Math.cos(yaw) * Math.cos(p);
				z += Math.sin(yaw) * Math.cos(p);
				y += Math.sin(p);
				// Yaw drifts by up to ±0.125 rad each step.
				yaw += (r.nextDouble() - .5) * .25;
				BlockPos next = BlockPos.containing(x, y, z);
				// The first `thick` steps are logs. A thick of 0 makes the whole limb branches.
				at = walk(at, next, s < thick);
			}
			return at;
		}

		/** Connects two points with a staircase of axis-aligned branch blocks. */
		BlockPos walk(BlockPos a, BlockPos b, boolean thick) {
			BlockPos at = a;
			while (!at.equals(b)) {
				int dx = b.getX() - at.getX(), dy = b.getY() - at.getY(), dz = b.getZ() - at.getZ();
				// Moves one block along the axis with the largest gap, preferring Y then X on
				// ties. Each placed block therefore shares a face with the previous one, and the
				// loop ends because that gap shrinks every step.
				Direction.Axis axis = Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz) ? Direction.Axis.Y : (Math.abs(dx) >= Math.abs(dz) ? Direction.Axis.X : Direction.Axis.Z);
				at = switch (axis) {
					case X -> at.offset(Integer.signum(dx), 0, 0);
					case Y -> at.offset(0, Integer.signum(dy), 0);
					case Z -> at.offset(0, 0, Integer.signum(dz));
				};
				wood(at, axis, thick);
			}
			return at;
		}

		/** The trunk position at height y; heights past the trunk use its nearest end. */
		BlockPos spine(int y) {
			BlockPos s = spine[Math.max(0, Math.min(spine.length - 1, y))];
			return new BlockPos(s.getX(), y, s.getZ());
		}

		void bridge(BlockPos a, BlockPos b, boolean thick) {
			if (a.equals(b)) return;
			walk(a, b, thick);
		}

		void wood(BlockPos p, Direction.Axis axis, boolean thick) {
			BlockState had = out.get(p);
			// A log beats a branch at the same spot, and a placed log is
			// never rotated by a later limb crossing it.
			if (had != null && had.getBlock() == log.getBlock()) return;
			// A non-thick pass keeps the first branch's axis. A thick pass upgrades the branch to
			// a log.
			if (had != null && had.getBlock() == branch.getBlock() && !thick) return;
			out.put(p, (thick ? log : branch).setValue(RotatedPillarBlock.AXIS, axis));
		}

		// ---- leaf volumes ----

		/** A ragged ellipsoid brush with a sparser rim. */
		void cluster(BlockPos c, double rx, double ry, double fill) {
			int ax = (int) Math.ceil(rx), ay = (int) Math.ceil(ry);
			for (int x = -ax; x <= ax; x++)
				for (int y = -ay; y <= ay; y++)
					for (int z = -ax; z <= ax; z++) {
						double d = (x * x + z * z) / (rx * rx) + (y * y) / (ry * ry);
						// The edge is jittered by ±0.175 so the outline is ragged.
						if (d > 1 + (r.nextDouble() - .5) * .35) continue;
						// The core (d ≤ 0.55) is always filled, while the rim keeps a block only
						// with probability `fill`.
						if (d > .55 && r.nextDouble() > fill) continue;
						leaf(c.offset(x, y, z));
					}
		}

		void leaf(BlockPos p) {
			// Never place crown blocks below the base of the tree.
			if (p.getY() >= 0)
				out.putIfAbsent(p, crown);
		}

		// ---- species ----

		/** Sakura/maple/ginkgo: spine, radial limbs, a volume on each tip. */
		void broadleaf(int[] heights, int width, double forkAt, int limbs, double pitch, double crownR, double crownH, int extras) {
			int h = heights[size] + r.nextInt(3);
			int w = width + (size == 2 ? 1 : 0);
			// For example, h = 10 with forkAt 0.55 gives a 5-block trunk.
			double[] top = trunk((int) (h * forkAt), w, sp == Species.SAKURA ? 1.6 : .6);
			BlockPos head = spine((int) top[1]);
			int n = limbs + size + r.nextInt(2);
			double base = r.nextDouble() * Math.PI * 2;
			for (int i = 0; i < n; i++) {
				double yaw = base + i * Math.PI * 2 / n + (r.nextDouble() - .5) * .6;
				// With h = 10, forkAt 0.55 and size 1, this is 4.5 + 2 + 0..2 + 1 blocks.
				double len = h * (1 - forkAt) + 2 + r.nextInt(3) + size;
				BlockPos tip = limb(head.below(r.nextInt(2)), yaw, pitch + (r.nextDouble() - .5) * .3, len, size, sp == Species.SAKURA ? 0.25 : 0.0);
				double cr = crownR + size * .7;
				cluster(tip, cr, cr * crownH * .6 + 1, .7);
				// twig piles: the smaller puffs at branch ends
				for (int e = 0; e < extras; e++) {
					BlockPos twig = limb(tip, yaw + (r.nextDouble() - .5) * 2, .2 + r.nextDouble() * .4, 2 + r.nextInt(2), 0, 0.0);
					cluster(twig, cr * .7, cr * crownH * .45 + .8, .65);
				}
			}
			if (sp == Species.GINKGO) {
				// one dense head above the fork
				cluster(head.above(h - (int) (h * forkAt)), crownR + size, crownR * 1.6 + size, .6);
			}
		}

		/** Matsu: a swaying trunk with horizontal tiers. */
		void pine() {
			int h = (new int[]{6, 9, 13})[size] + r.nextInt(3);
			double[] top = trunk(h, size == 2 ? 2 : 1, 2.4);
			BlockPos head = spine((int) top[1]);
			int tiers = 3 + size;
			for (int t = 0; t < tiers; t++) {
				// With h = 10 and 4 tiers, tiers sit at y 4, 5, 7 and 8.
				int y = (int) (h * (0.45 + 0.55 * t / tiers));
				BlockPos at = spine(y);
				// each tier branches off the trunk in a random direction
				double yaw = r.nextDouble() * Math.PI * 2;
				BlockPos tip = limb(at, yaw, .05 + r.nextDouble() * .15, 2 + size + r.nextInt(3), 0, 0.1);
				pad(tip, 2.2 + size * .7);
			}
			pad(head.above(1), 2.6 + size * .8);
		}

		/** One horizontal tier of leaves, thicker towards the middle. */
		void pad(BlockPos c, double rad) {
			int a = (int) Math.ceil(rad);
			for (int x = -a; x <= a; x++)
				for (int z = -a; z <= a; z++) {
					double d = Math.sqrt(x * x + z * z) / rad;
					if (d > 1 + (r.nextDouble() - .5) * .3) continue;
					leaf(c.offset(x, 0, z));
					if (d < .6) leaf(c.offset(x, 1, z));
					if (d < .85 && r.nextDouble() < .5) leaf(c.offset(x, -1, z));
				}
		}

		/** Frost tree: a conifer of stacked leaf discs. */
		void conifer() {
			int h = (new int[]{8, 13, 20})[size] + r.nextInt(3);
			trunk(h, size == 2 ? 2 : 1, .2);
			int tiers = 3 + size * 2;
			for (int t = 0; t < tiers; t++) {
				double f = (double) t / tiers;
				int y = (int) (h * (0.25 + 0.7 * f));
				// For size 0 with 3 tiers, the radius is 3.3 at the bottom and about 1.6 at the
				// top.
				double rad = (1 - f) * (2.5 + size * 1.6) + .8; // wide base, pointed crown
				BlockPos c = spine(y);
				// A filled disc, two layers thick in the middle.
				for (int x = -(int) Math.ceil(rad); x <= rad; x++)
					for (int z = -(int) Math.ceil(rad); z <= rad; z++) {
						double d = Math.sqrt(x * x + z * z) / rad;
						if (d > 1 + (r.nextDouble() - .5) * .25) continue;
						leaf(c.offset(x, 0, z));
						if (d < .55) leaf(c.offset(x, 1, z));
					}
				// random horizontal branches under the wider discs
				if (rad > 2) {
					for (Direction d : Direction.Plane.HORIZONTAL) {
						if (!r.nextBoolean()) continue;
						walk(c, c.offset(d.getStepX() * (int) (rad - 1), 0, d.getStepZ() * (int) (rad - 1)), false);
					}
				}
			}
			// the apex
			for (int y = h; y < h + 2; y++)
				leaf(spine(y));
		}

		/** Hueco mundo quartz trees: bare, forked limbs with sparse twigs. */
		void dead() {
			int h = (new int[]{5, 8, 12})[size] + r.nextInt(3);
			trunk(h, size == 2 ? 2 : 1, 1.8);
			int n = 3 + size * 2 + r.nextInt(2);
			for (int i = 0; i < n; i++) {
				// Picks y from h/3 to h−1. The max(1) keeps nextInt's bound positive.
				int y = h / 3 + r.nextInt(Math.max(1, h - h / 3));
				BlockPos at = spine(y);
				double yaw = r.nextDouble() * Math.PI * 2;
				// a drooping limb, then a fork bending off to one side
				BlockPos tip = limb(at, yaw, .3 + r.nextDouble() * .7, 3 + size * 2 + r.nextInt(3), size, .2);
				BlockPos bent = limb(tip, yaw + (r.nextBoolean() ? 1 : -1) * (.6 + r.nextDouble() * .6), .5, 2 + size, 0, 0.0);
				// Twigs: just enough little leaves to hint life, patchy so
				// the boughs stay visible.
				if (r.nextDouble() < .6) cluster(bent, 1.2, 1.0, .5);
				if (r.nextDouble() < .4) cluster(tip, 1.0, 1.0, .45);
			}
		}

		/** Menos Grande: one writhing trunk under a roof-spreading canopy. */
		void giant() {
			int h = (new int[]{16, 26, 38})[size] + r.nextInt(4);
			int w = 2 + size;
			double[] top = trunk(h, w, 1.2);
			BlockPos head = spine((int) top[1]);
			// the dome: heavy boughs spread evenly around the trunk
			int n = 4 + size * 2;
			double base = r.nextDouble() * Math.PI * 2;
			double canopy = 5 + size * 3.0;
			for (int i = 0; i < n; i++) {
				double yaw = base + i * Math.PI * 2 / n + (r.nextDouble() - .5) * .4;
				// Boughs start up to 2 + size blocks below the head.
				BlockPos from = head.below(r.nextInt(3 + size));
				BlockPos tip = limb(from, yaw, .35 + r.nextDouble() * .2, canopy * .8, 2 + size, .35);
				cluster(tip, 3.0 + size * .9, 1.6 + size * .4, .75);
			}
			// the roof: a wide dish over the whole crown
			for (int x = -(int) canopy; x <= canopy; x++)
				for (int z = -(int) canopy; z <= canopy; z++) {
					double d = Math.sqrt(x * x + z * z) / canopy;
					if (d > 1 + (r.nextDouble() - .5) * .2) continue;
					// The dish is highest at the centre: for size 2 that is head + 2 + round(3.5)
					// = head + 6, sloping to head + 2 at the rim.
					int y = head.getY() + 2 + (int) Math.round((1 - d * d) * (1.5 + size));
					BlockPos p = new BlockPos(head.getX() + x, y, head.getZ() + z);
					leaf(p);
					if (d < .8) leaf(new BlockPos(head.getX() + x, y - 1, head.getZ() + z));
				}
		}
	}
}

/*
 * Builds a garden arena by writing blocks through an ArenaContext. A per-column pass over the
 * square from -ext to ext lays the floor, the dirt below it and the surface decoration. Cherry
 * trees and stone lanterns are then handed to LabPieces.pair as block lists, and a jittered grid
 * of cherry trees fills a square band outside R. Ponds, stepping stones and the tree-shade test
 * all use the point reflection (-1 - x, -1 - z), so each of these features appears twice, mirrored
 * through the centre. All randomness comes from ctx.rand(), drawn in a fixed order.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lab preview of a rock garden: mirrored koi ponds with stepping stones, a
 * raked pebble floor, stone lanterns, cherry trees in the play area and a
 * cherry wood around the rim.
 */
public final class SakuraGardenArena implements InnerWorldArena {

	private static final String WATER = "bleachcraft:inner_world_water";
	private static final String[] FACES = {"north", "east", "south", "west"};
	/**
	 * Each row is {x, z, trunk height}. The height is passed to cherry() as H, and underTree()
	 * uses the same positions.
	 */
	private static final int[][] TREES = {
			{-30, -40, 15}, {-46, -16, 13}, {-14, -46, 12}, {-44, 22, 14}, {-26, 8, 11}
	};

	@Override public String themeId() { return "senbonzakura"; }
	@Override public String labId() { return "sakura_garden"; }
	@Override public int margin() { return 56; }
	@Override public int hexTint() { return 0xFF9CC8; }

	@Override
	public Map<String, Object> options() {
		return Map.of("floor", "raked", "ponds", true, "lanterns", true);
	}

	@Override
	public InnerWorldAtmosphere atmosphere() {
		return new InnerWorldAtmosphere(0x2A2748, 0.0075f,
				new InnerWorldAtmosphere.Weather(InnerWorldAtmosphere.Weather.Kind.SNOW, 0xFFB8D6, 2600, 1.1f, 0.2f, 1.1f, 0.15f));
	}

	@Override
	public void generate(ArenaContext ctx) {
		int R = ctx.R;
		int ext = ctx.ext;
		boolean ponds = ctx.opt("ponds");
		boolean raked = "raked".equals(ctx.optString("floor"));
		ArenaContext.BandFloor band = ctx.bandFloor("calcite", "white_concrete_powder", "diorite", "polished_diorite", "smooth_stone");

		// Sets the pond scale: the pond centre is (-P, -0.35P) and its mirror is (P, 0.35P). For R
		// = 50, P = 20, which puts the centres at (-20, -7) and (20, 7).
		int P = LabJs.round(R * 0.40);

		for (int x = -ext; x < ext; x++) {
			for (int z = -ext; z < ext; z++) {
				boolean play = ctx.inPlay(x, z);
				if (play) {
					String b;
					boolean water = pond(ponds, P, x, z);
					if (water) {
						// Testing the mirrored coordinates as well gives the second pond the same
						// stone path.
						b = stepping(P, x, z) || stepping(P, -1 - x, -1 - z) ? "smooth_stone" : WATER;
					} else if (pond(ponds, P, x + 1, z) || pond(ponds, P, x - 1, z)
							|| pond(ponds, P, x, z + 1) || pond(ponds, P, x, z - 1)) {
						b = "mossy_cobblestone"; // pond-edge bank
					} else {
						// raked floor: concrete-powder rings instead of the band floor
						double d = LabJs.hypot(x + 0.5, z + 0.5);
						// Between radius 4 and 22 the rings alternate on the parity of floor(d).
						// For example, d = 5.3 gives light gray and d = 6.1 gives white; any other
						// distance uses the band floor.
						b = raked && d < 22 && d > 4
								? ((int) Math.floor(d) & 1) != 0 ? "light_gray_concrete_powder" : "white_concrete_powder"
								: band.at(x, z);
					}
					ctx.set(x, 0, z, b);
					ctx.set(x, -1, z, "dirt");
					// petals: denser beneath the cherry trees; water gets lilies
					double p = ctx.rand();
					if (b.equals(WATER)) {
						if (p < 0.03) ctx.set(x, 1, z, "lily_pad");
					} else if (!b.equals("mossy_cobblestone")
							&& p < (underTree(x, z) ? 0.30 : 0.006)) {
						// These two extra draws happen only when a petal is placed, giving a
						// random facing and a flower_amount from 1 to 4.
						String facing = FACES[(int) Math.floor(ctx.rand() * 4)];
						ctx.set(x, 1, z, "pink_petals", ArenaContext.Data.st("facing=" + facing + ",flower_amount=" + (1 + (int) Math.floor(ctx.rand() * 4))));
					}
				} else {
					// out-ring: mossy garden ground carrying petal drifts
					double n = ctx.noise(x * 3, z * 3, 9, 2);
					// Noise is sampled at triple the coordinates, and values above 0.62 turn into
					// moss.
					ctx.set(x, 0, z, n > 0.62 ? "moss_block" : "grass_block", ArenaContext.Data.SC);
					ctx.set(x, -1, z, "dirt", ArenaContext.Data.SC);
					if (ctx.rand() < 0.12) ctx.set(x, 1, z, "pink_petals",
							ArenaContext.Data.sc("facing=north,flower_amount=" + (1 + (int) Math.floor(ctx.rand() * 4))));
				}
			}
		}

		// Cherry trees inside the play area.
		for (int i = 0; i < TREES.length; i++) {
			int[] t = TREES[i];
			// Lean ranges from 2.2 to 3.7 and crown radius from 6 to 7.5, both drawn before
			// cherry() makes its own draws.
			double lean = 2.2 + ctx.rand() * 1.5;
			double crown = 6 + ctx.rand() * 1.5;
			LabPieces.pair(ctx, "cherry_" + (i + 1), "Cherry tree " + (i + 1), t[0], t[1],
					cherry(ctx, t[2], lean, crown, false));
		}

		// Stone lanterns (toro).
		if (ctx.opt("lanterns")) {
			// Builds the lantern: an andesite post, a wall segment, the lantern at y 3 and a
			// plus-shaped slab cap at y 4.
			List<LabPieces.B> toro = List.of(
					new LabPieces.B(0, 1, 0, "polished_andesite", null),
					new LabPieces.B(0, 2, 0, "stone_brick_wall", "east=none,north=none,south=none,up=true,waterlogged=false,west=none"),
					new LabPieces.B(0, 3, 0, "lantern", "hanging=false"),
					new LabPieces.B(0, 4, 0, "andesite_slab", "type=bottom"),
					new LabPieces.B(1, 4, 0, "andesite_slab", "type=bottom"),
					new LabPieces.B(-1, 4, 0, "andesite_slab", "type=bottom"),
					new LabPieces.B(0, 4, 1, "andesite_slab", "type=bottom"),
					new LabPieces.B(0, 4, -1, "andesite_slab", "type=bottom"));
			// The first two lanterns are offset from the pond centre; with P = 20 they land at
			// (-5, -1) and (-34, -10).
			double[][] at = {{-P + 15, -P * 0.35 + 6}, {-P - 14, -P * 0.35 - 3}, {-6, -24}, {-24, 30}};
			for (int i = 0; i < at.length; i++) {
				LabPieces.pair(ctx, "lantern_" + (i + 1), "Stone lantern " + (i + 1), LabJs.round(at[i][0]), LabJs.round(at[i][1]), toro);
			}
		}

		// Cherry wood on a jittered grid in the ring around the play area.
		int woodIn = R + 10;
		// The band is measured by Chebyshev distance, so it is a square ring from R+10 to R+38.
		int woodOut = R + 38;
		int step = 14;
		for (int gx = -woodOut; gx <= woodOut; gx += step) {
			for (int gz = -woodOut; gz <= woodOut; gz += step) {
				// Jitter moves each grid point up to 4 blocks on each axis.
				int x = LabJs.round(gx + (ctx.rand() - 0.5) * 8);
				int z = LabJs.round(gz + (ctx.rand() - 0.5) * 8);
				// All five draws happen before the skip below, so rejected grid points still
				// consume them. H ranges from 10 to 16.
				int H = 10 + (int) Math.floor(ctx.rand() * 7);
				double lean = 1.5 + ctx.rand() * 2.2;
				double crown = 5.5 + ctx.rand() * 1.5;
				double d = Math.max(Math.abs(x + 0.5), Math.abs(z + 0.5));
				if (!ctx.inExt(x, z) || d < woodIn || d > woodOut) continue;
				// shell is true here, and a null state maps to Data.SC.
				for (LabPieces.B c : cherry(ctx, H, lean, crown, true)) {
					ctx.set(x + c.x(), c.y(), z + c.z(), c.b(),
							c.st() != null ? ArenaContext.Data.sc(c.st()) : ArenaContext.Data.SC);
				}
			}
		}

		// Spawns and voice spots.
		int sp = LabJs.round(R * 0.45);
		// The two spawns face each other across the centre on the z axis, each round(0.45R) from
		// it.
		ctx.spawns.player = new double[] {0, 1, -sp};
		ctx.spawns.spirit = new double[] {0, 1, sp};
		// The voice spot is placed relative to the pond centre (-P, -0.35P).
		ctx.voice(-P + 8, -P * 0.35 - 6, "the koi pond");
		ctx.voice(-6, -21, "the stone lantern");
		ctx.voice(R - 5, 10, "at the edge of the wood");
	}

	/** Elliptical pond with a wavy rim. */
	private static boolean pondAt(int x, int z, double cx, double cz) {
		// The offset is measured from the block's centre, so a pond at (cx, cz) is symmetric about
		// that point.
		double dx = x + 0.5 - cx;
		double dz = z + 0.5 - cz;
		// The ellipse has semi-axes of about 12.2 along x and 7.7 along z, and the sine term
		// shifts the rim by up to ±0.25 in q.
		return dx * dx / 150 + dz * dz / 60 + 0.25 * LabJs.sin(dx * 0.35) < 1;
	}

	private static boolean pond(boolean ponds, int P, int x, int z) {
		// When ponds is off this is always false, so no water and no mossy bank are placed.
		return ponds && (pondAt(x, z, -P, -P * 0.35) || pondAt(-1 - x, -1 - z, -P, -P * 0.35));
	}

	/** Stepping stones zigzag the pond. */
	private static boolean stepping(int P, int x, int z) {
		// t advances along x from the pond centre, and the stones follow a sine of amplitude 2
		// around z = -0.35P.
		double t = (x + 0.5 + P) / 12.0;
		// The bitmask keeps two columns out of every four. For example, x+P = 5 gives 5&3 = 1, a
		// stone, while 6 gives 2, a gap.
		return Math.abs(z + 0.5 + P * 0.35 - LabJs.sin(t * 2.6) * 2.0) < 1.1
				&& ((int) Math.floor(x + 0.5 + P) & 3) < 2;
	}

	private static boolean underTree(int x, int z) {
		for (int[] t : TREES) {
			// Checks radius 9 around both the tree and its point reflection.
			if (LabJs.hypot(x - t[0], z - t[1]) < 9 || LabJs.hypot(-1 - x - t[0], -1 - z - t[1]) < 9) return true;
		}
		return false;
	}

	/**
	 * A leaning cherry tree: trunk with a flared base, three or four limbs
	 * and a leaf clump with hanging leaves at each limb tip. {@code shell}
	 * trees leave the clump cores empty.
	 */
	private static List<LabPieces.B> cherry(ArenaContext ctx, int H, double lean, double crownR, boolean shell) {
		List<LabPieces.B> out = new ArrayList<>();
		Set<Long> seen = new HashSet<>();
		// Rounds to cells. A leaf never goes onto a cell already used, but a log is always
		// appended, even onto a used cell.
		LabPieces.Put put = (x, y, z, b, st) -> {
			int ix = LabJs.round(x), iy = LabJs.round(y), iz = LabJs.round(z);
			long k = ArenaContext.key(ix, iy, iz);
			if (seen.contains(k) && b.equals("cherry_leaves")) return;
			seen.add(k);
			out.add(new LabPieces.B(ix, iy, iz, b, st));
		};
		double a = ctx.rand() * Math.PI * 2;
		double lx = LabJs.cos(a) * lean;
		double lz = LabJs.sin(a) * lean;
		// The fork sits at round(0.55H); H = 12 gives 7.
		int fork = LabJs.round(H * 0.55);
		int[][] dirs = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
		// Trunk with a lean and a butt flare.
		for (int y = 1; y <= fork; y++) {
			double t = (double) y / fork;
			// The offset grows with t², so the trunk rises nearly upright and reaches the full
			// lean (lx, lz) at the fork.
			double ox = lx * t * t;
			double oz = lz * t * t;
			put.at(ox, y, oz, "cherry_log", "axis=y");
			// Flare: each of the four sides at y 1 and 2 gets a log with 60% chance.
			if (y <= 2) for (int[] d : dirs) {
				if (ctx.rand() < 0.6) put.at(ox + d[0], y, oz + d[1], "cherry_log", "axis=y");
			}
		}
		double[] top = {lx, fork, lz};
		// Limbs reach out from the fork.
		int limbs = 3 + (ctx.rand() < 0.5 ? 1 : 0);
		for (int i = 0; i < limbs; i++) {
			// Limbs are spread evenly around the lean angle, each with ±0.4 rad of jitter.
			double ang = a + ((double) i / limbs) * Math.PI * 2 + (ctx.rand() - 0.5) * 0.8;
			double L = crownR * (0.7 + ctx.rand() * 0.4);
			// Each limb tip sits 1 to 3 below H, at 0.7 to 1.1 crown radii from the fork.
			double[] e = {top[0] + LabJs.cos(ang) * L, H - 1 - ctx.rand() * 2, top[2] + LabJs.sin(ang) * L};
			log(put, top, e);
			// Flattened ellipsoid leaf clump around each limb tip.
			double cr = crownR * (0.55 + ctx.rand() * 0.2);
			double ch = 2.3 + ctx.rand() * 0.8;
			int c = (int) Math.ceil(cr);
			for (int dx = -c; dx <= c; dx++) for (int dz = -c; dz <= c; dz++) for (int dy = -3; dy <= 3; dy++) {
				double q = (dx * dx + dz * dz) / (cr * cr) + (dy * dy) / (ch * ch);
				// Cells with q < 0.6 always get leaves and cells from 0.6 to 1 get them 80% of the
				// time. Shell trees skip q < 0.4. For example, with cr = 4, the cell dx = 2, dz =
				// 0, dy = 0 gives q = 0.25, which is leafy only when shell is false.
				if ((q < 1 && (q < 0.6 || ctx.rand() < 0.8) && !(shell && q < 0.4))) {
					put.at(e[0] + dx, e[1] + dy + 1, e[2] + dz, "cherry_leaves", null);
				} else if (dy == -3 && q < 1.15 && ctx.rand() < 0.35) {
					// Leaves hanging below the clump.
					for (int k = 0; k < 1 + Math.floor(ctx.rand() * 3); k++) {
						put.at(e[0] + dx, e[1] + dy + 1 - k, e[2] + dz, "cherry_leaves", null);
					}
				}
			}
		}
		return out;
	}

	private static void log(LabPieces.Put put, double[] a, double[] b) {
		// Uses 1.5 samples per block of the longest axis span plus one, so rounded points leave no
		// gaps. For example, a span of 6 gives n = 10, which is 11 logs.
		int n = (int) Math.ceil(Math.max(Math.abs(b[0] - a[0]), Math.max(Math.abs(b[1] - a[1]), Math.abs(b[2] - a[2]))) * 1.5) + 1;
		// One axis state is used for the whole limb, taken from its overall direction.
		String st = "axis=" + LabPieces.axisOf(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
		for (int i = 0; i <= n; i++) {
			double t = (double) i / n;
			put.at(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t, "cherry_log", st);
		}
	}
}

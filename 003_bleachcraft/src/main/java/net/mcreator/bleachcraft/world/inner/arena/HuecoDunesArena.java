/*
 * Builds a desert arena. Each column of the square extent gets a surface block and a
 * sand-over-sandstone underlayer, flat at y 0 inside the play area and raised into dunes outside
 * it, with scattered dead bushes and cacti. Inside the play area, up to four quartz trees in
 * mirrored pairs and an optional bone skeleton are registered as deferred props through ctx.prop.
 * Further quartz trees are then set directly on the dunes. Every tree is a list of relative cells
 * built by treeShape and stamped by place.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The desert. */
public final class HuecoDunesArena implements InnerWorldArena {

	private static final String QUARTZ = "bleachcraft:weathered_quartz";

	@Override
	public String themeId() {
		return "arrancar_dunes";
	}

	@Override
	public String labId() {
		return "hueco_dunes";
	}

	@Override
	public int margin() {
		return 64;
	}

	@Override
	public int hexTint() {
		return 0xDCD8FF;
	}

	@Override
	public Map<String, Object> options() {
		return Map.of("skeleton", true);
	}

	@Override
	public InnerWorldAtmosphere atmosphere() {
		return new InnerWorldAtmosphere(0x2A2C44, 0.0062f, InnerWorldAtmosphere.Weather.NONE);
	}

	@Override
	public void generate(ArenaContext ctx) {
		int radius = ctx.R, extent = ctx.ext;
		// Level floor blocks come from bandFloor, weighted from white sand (0.62) down to white
		// stone (0.03).
		ArenaContext.BandFloor band = ctx.bandFloor(
				new String[]{"bleachcraft:white_sand", "bleachcraft:white_gravel", "bleachcraft:white_sandstone",
						"bleachcraft:white_tuff", "bleachcraft:white_stone"},
				new double[]{0.62, 0.17, 0.11, 0.07, 0.03}, 34, 0.035, 0);
		for (int x = -extent; x < extent; x++) {
			for (int z = -extent; z < extent; z++) {
				boolean play = ctx.inPlay(x, z);
				// Every block set in a column outside the play area carries Data.SC; inside, null
				// is passed.
				ArenaContext.Data sc = play ? null : ArenaContext.Data.SC;
				int h = play ? 0 : dune(ctx, x, z);
				// Outside, any surface higher than 2 is white sand; lower surfaces and the play
				// area take the banded floor.
				ctx.set(x, h, z, !play && h > 2 ? "bleachcraft:white_sand" : band.at(x, z), sc);
				// Fills at most five blocks below the surface and never below y -3, the two
				// nearest as sand and the rest as sandstone. At h 0 that gives sand at -1 and -2
				// and sandstone at -3; at h 10, sand at 9 and 8 and sandstone from 7 to 4.
				for (int y = h - 1; y >= Math.max(-3, h - 6); y--) {
					ctx.set(x, y, z, y > h - 3 ? "bleachcraft:white_sand" : "bleachcraft:white_sandstone", sc);
				}
				double p = ctx.rand();
				// One draw serves both features. Below 0.005 a dead bush grows anywhere; from
				// 0.005 to 0.0075 a cactus of height 1 to 3 grows, but only on dunes above height
				// 1.
				if (p < 0.005) {
					ctx.set(x, h + 1, z, "bleachcraft:white_dead_bush", sc);
				} else if (!play && h > 1 && p < 0.0075) {
					int height = 1 + (int) Math.floor(ctx.rand() * 3);
					for (int y = 1; y <= height; y++) {
						ctx.set(x, h + y, z, "bleachcraft:white_cactus", sc);
					}
				}
			}
		}
		int spawnOffset = LabJs.round(0.45 * radius);
		List<int[]> placed = new ArrayList<>();
		// A candidate within radius - 8 on each axis is kept only if it and its mirror (-x, -z)
		// both pass avoid, and neither lies within 18 of an earlier tree or its mirror.
		for (int tries = 0; placed.size() < 4 && tries < 300; tries++) {
			int x = LabJs.round((ctx.rand() * 2 - 1) * (radius - 8));
			int z = LabJs.round((ctx.rand() * 2 - 1) * (radius - 8));
			if (!avoid(x, z, spawnOffset, radius) && !avoid(-x, -z, spawnOffset, radius)
					&& !near(placed, x, z, 18)) {
				placed.add(new int[]{x, z});
				// One shape feeds both props: s 1 stamps it at (x, z), and s -1 stamps it at (-x,
				// -z) with its cells flipped, so each pair is point-symmetric.
				List<int[]> cells = treeShape(ctx, 10 + (int) Math.floor(ctx.rand() * 8));
				int n = placed.size();
				for (int s : new int[]{1, -1}) {
					ctx.prop("tree_" + n + (s > 0 ? "a" : "b"), "Quartz tree " + n + (s > 0 ? "a" : "b"),
							() -> place(ctx, cells, s * x, s * z, s, 0, null));
				}
			}
		}
		// The spine runs along z at x = 0.58 radius, from z -18 to 18 at heights 1 and 2.
		int kx = LabJs.round(0.58 * radius);
		if (ctx.opt("skeleton")) {
			ctx.prop("skeleton", "Menos skeleton", () -> {
				ArenaContext.Data bonePillar = ArenaContext.Data.st("axis=z");
				ctx.fill(kx, 1, -18, kx, 2, 18, "bone_block", bonePillar);
				// Ribs are two blocks thick, every 4 of z from -16 to 16, shrinking from size 9 at
				// the centre to 4.52 at the ends; each arc takes 17 steps on both sides.
				for (int k = -16; k <= 16; k += 4) {
					double rad = 9 - Math.abs(k) * 0.28;
					for (int s1 : new int[]{-1, 1}) {
						for (int i1 = 0; i1 <= 16; i1++) {
							double a1 = (double) i1 / 16 * Math.PI * 0.62;
							double x1 = kx + s1 * LabJs.sin(a1) * rad;
							double y1 = 2 + LabJs.sin(a1 * 1.6) * rad * 0.85;
							ArenaContext.Data st = ArenaContext.Data.st(i1 < 8 ? "axis=x" : "axis=y");
							ctx.set(x1, y1, k, "bone_block", st);
							ctx.set(x1, y1, k + 1, "bone_block", st);
						}
					}
				}
				// The skull is a hollow 9×7×9 shell past the spine's -z end. Its -x face has two
				// 2×2 eyes and a 5-wide mouth at y 2 in black concrete.
				for (int dx = -4; dx <= 4; dx++) {
					for (int y1 = 1; y1 <= 7; y1++) {
						for (int dz = -27; dz <= -19; dz++) {
							boolean shell = Math.abs(dx) == 4 || y1 == 1 || y1 == 7 || dz == -27 || dz == -19;
							if (shell) {
								boolean face = dx == -4;
								boolean eye = face && y1 >= 4 && y1 <= 5
										&& (dz == -25 || dz == -24 || dz == -22 || dz == -21);
								boolean mouth = face && y1 == 2 && Math.abs(dz + 23) <= 2;
								ctx.set(kx + dx, y1, dz, (!eye && !mouth) ? "bone_block" : "black_concrete");
							}
						}
					}
				}
			});
		}
		// Distances run from radius + 10 to extent - 6. A spot is kept only if it is at least
		// radius + 6 out on the larger axis and inside the extent.
		for (int i = 0; i < 22; i++) {
			double a = ctx.rand() * Math.PI * 2;
			double d = radius + 10 + ctx.rand() * (extent - radius - 16);
			int x = LabJs.round(LabJs.cos(a) * d);
			int z = LabJs.round(LabJs.sin(a) * d);
			if (Math.max(Math.abs(x), Math.abs(z)) >= radius + 6 && ctx.inExt(x, z)) {
				List<int[]> cells = treeShape(ctx, 9 + (int) Math.floor(ctx.rand() * 12));
				// Base dune - 1 puts the trunk's first cell, at relative height 1, on the dune's
				// surface block.
				place(ctx, cells, x, z, 1, dune(ctx, x, z) - 1, ArenaContext.Data.SC);
			}
		}
		ctx.spawns.player = new double[]{0, 1, -spawnOffset};
		ctx.spawns.spirit = new double[]{0, 1, spawnOffset};
		ctx.voice(kx - 10, 4, "skeleton");
		ctx.voice(-LabJs.round(0.4 * radius), -LabJs.round(0.15 * radius), "quartz trees");
		ctx.voice(6, -4, "open sand");
	}

	/**
	 * Returns 0 within R on the larger axis. Beyond R, ridge peaks where the noise is 0.5, and
	 * squaring it sharpens the crests. The ×22 term ramps in over 24 blocks past R and the ×3
	 * ripple over 12; at e 12 with ridge 1, the first term gives 11.
	 */
	private static int dune(ArenaContext ctx, int x, int z) {
		int e = Math.max(Math.abs(x), Math.abs(z)) - ctx.R;
		if (e <= 0) {
			return 0;
		}
		double n = ctx.noise(x + z * 0.35, z * 0.6, 46, 3);
		double ridge = 1 - Math.abs(2 * n - 1);
		return LabJs.round(ridge * ridge * Math.min(1, e / 24.0) * 22
				+ ctx.noise(x * 2, z * 2, 18, 2) * Math.min(1, e / 12.0) * 3);
	}

	/**
	 * True within 12 of either spawn, within 16 of the centre, within 4 of x = 0, inside 20 < x <
	 * 56 with |z| < 30, or beyond radius - 6 on the larger axis.
	 */
	private static boolean avoid(int x, int z, int spawnOffset, int radius) {
		return LabJs.hypot(x, z - spawnOffset) < 12 || LabJs.hypot(x, z + spawnOffset) < 12
				|| LabJs.hypot(x, z) < 16 || Math.abs(x) < 5 || (x > 20 && x < 56 && Math.abs(z) < 30)
				|| Math.max(Math.abs(x), Math.abs(z)) > radius - 6;
	}

	private static boolean near(List<int[]> placed, int x, int z, double min) {
		for (int[] p : placed) {
			// The second distance compares p with (-x, -z), so a candidate whose mirror lands near
			// an earlier tree is also rejected.
			if (LabJs.hypot(p[0] - x, p[1] - z) < min || LabJs.hypot(p[0] + x, p[1] + z) < min) {
				return true;
			}
		}
		return false;
	}

	private static void place(ArenaContext ctx, List<int[]> cells, int x, int z, int s, int base,
			ArenaContext.Data sc) {
		for (int[] c : cells) {
			ctx.set(x + s * c[0], base + c[1], z + s * c[2], QUARTZ, sc);
		}
	}

	/**
	 * The top is shifted sideways by 0.08 to 0.18 per block of height in a random direction. The
	 * lower trunk half has thickness 1 and the upper half 0. Three or four limbs start at
	 * fractions from 0.45; four limbs start at 0.45, 0.575, 0.7 and 0.825.
	 */
	private static List<int[]> treeShape(ArenaContext ctx, int height) {
		List<int[]> cells = new ArrayList<>();
		double lean = ctx.rand() * Math.PI * 2;
		double tilt = 0.08 + ctx.rand() * 0.1;
		double[] top = {LabJs.cos(lean) * tilt * height, height, LabJs.sin(lean) * tilt * height};
		seg(cells, new double[]{0, 1, 0}, new double[]{top[0] * 0.5, height * 0.5, top[2] * 0.5}, 1);
		seg(cells, new double[]{top[0] * 0.5, height * 0.5, top[2] * 0.5}, top, 0);
		int limbs = 3 + (int) Math.floor(ctx.rand() * 2);
		for (int i = 0; i < limbs; i++) {
			double t = 0.45 + 0.5 * i / limbs;
			limb(ctx, cells, new double[]{top[0] * t, LabJs.round(height * t), top[2] * t},
					i * 2.2 + ctx.rand() * 0.8, 0.5 + ctx.rand() * 0.4, 3 + ctx.rand() * 3, 2);
		}
		return cells;
	}

	/**
	 * Each level forks in two, turned 0.5 to 1 radian either way, with rise shifted by up to 0.15
	 * (floor 0.1) and length cut to 55–70%; depth 2 gives 7 segments per limb.
	 */
	private static void limb(ArenaContext ctx, List<int[]> cells, double[] p, double a, double up,
			double len, int depth) {
		double[] e = {p[0] + LabJs.cos(a) * len, p[1] + up * len, p[2] + LabJs.sin(a) * len};
		seg(cells, p, e, 0);
		if (depth <= 0) {
			return;
		}
		for (int i = 0; i < 2; i++) {
			limb(ctx, cells, e, a + (i == 0 ? -1 : 1) * (0.5 + ctx.rand() * 0.5),
					Math.max(0.1, up - 0.15 + ctx.rand() * 0.3), len * (0.55 + ctx.rand() * 0.15), depth - 1);
		}
	}

	private static void seg(List<int[]> cells, double[] a, double[] b, int th) {
		// n = ceil(1.5 × largest span) + 1, so samples lie at most two-thirds of a block apart and
		// leave no gaps.
		int n = (int) Math.ceil(Math.max(Math.abs(b[0] - a[0]), Math.max(Math.abs(b[1] - a[1]), Math.abs(b[2] - a[2]))) * 1.5) + 1;
		for (int i = 0; i <= n; i++) {
			double t = (double) i / n;
			double x = a[0] + (b[0] - a[0]) * t, y = a[1] + (b[1] - a[1]) * t, z = a[2] + (b[2] - a[2]) * t;
			for (int dx = -th; dx <= th; dx++) {
				for (int dz = -th; dz <= th; dz++) {
					// At th 1 the limit 1.5 keeps a 5-cell plus and drops the corners; at th 0 it
					// keeps one cell. Cells may repeat.
					if (dx * dx + dz * dz <= th * th + 0.5) {
						cells.add(new int[]{LabJs.round(x + dx), LabJs.round(y), LabJs.round(z + dz)});
					}
				}
			}
		}
	}
}

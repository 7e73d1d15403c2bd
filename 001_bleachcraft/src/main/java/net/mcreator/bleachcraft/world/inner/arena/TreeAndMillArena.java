/*
 * Builds a gravel field, a dead tree at x = -round(0.42R), a windmill at x = +round(0.42R), an
 * outer ring of bare birch trunks, and the spawn and voice points. The floor pass covers every
 * column from -ext to ext-1; inside the play area the floor is flat at height 0, and outside it
 * follows noise. The tree and the mill are handed to ctx.prop as lambdas, and both read the shared
 * tx and mx centres. The "sails" and "yard" options switch parts of the mill on or off.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import java.util.Map;

/**
 * Kazeshini inner world: a gravel field with a dead tree on one side and an old
 * windmill on the other, ringed by bare birch trunks outside the play area.
 */
public final class TreeAndMillArena implements InnerWorldArena {
	@Override
	public String themeId() {
		return "kazeshini";
	}

	@Override
	public String labId() {
		return "tree_and_mill";
	}

	@Override
	public int margin() {
		return 56;
	}

	@Override
	public int hexTint() {
		return 0xFF4F5E;
	}

	@Override
	public Map<String, Object> options() {
		return Map.of("floor", "silbern", "sails", true, "yard", true);
	}

	@Override
	public InnerWorldAtmosphere atmosphere() {
		return new InnerWorldAtmosphere(0x0E0E0E, 0.011f, InnerWorldAtmosphere.Weather.NONE);
	}

	@Override
	public void generate(ArenaContext ctx) {
		int R = ctx.R, ext = ctx.ext;

		boolean silb = "silbern".equals(ctx.optString("floor"));
		ArenaContext.BandFloor band = silb
				? ctx.bandFloor("gravel", "andesite", "tuff", "coarse_dirt", "packed_mud")
				: null;
		for (int x = -ext; x < ext; x++)
			for (int z = -ext; z < ext; z++) {
				boolean play = ctx.inPlay(x, z);
				// Chebyshev distance past the play radius. For example, x=30, z=10 and R=24 give
				// e=6.
				int e = Math.max(Math.abs(x), Math.abs(z)) - R;
				// The ramp min(1, e/20) lets the outer ground rise gradually. For example, noise
				// 0.8 at e=10 gives round(0.4*0.5*5) = 1.
				int h = play ? 0
						: LabJs.round((ctx.noise(x * 2, z * 2, 40, 2) - 0.4) * Math.min(1, e / 20.0) * 5);
				ArenaContext.Data sc = play ? null : ArenaContext.Data.SC;
				double n = ctx.noise(x * 3 + 50, z * 3, 10, 2);
				ctx.set(x, h, z,
						band != null ? band.at(x, z)
								: (n > 0.64 ? "coarse_dirt" : n < 0.3 ? "tuff" : "gravel"),
						sc);
				ctx.set(x, h - 1, z, "tuff", sc);
				// About 3.5% of columns get short grass and 1% get a dead bush.
				double p = ctx.rand();
				if (p < 0.035)
					ctx.set(x, h + 1, z, "short_grass", sc);
				else if (p < 0.045)
					ctx.set(x, h + 1, z, "dead_bush", sc);
			}
		int tx = -LabJs.round(0.42 * R), tz = 0;
		int DH = 17;
		ctx.prop("tree", "Dead tree", () -> {
			for (int y = 1; y <= DH; y++) {
				// The trunk tapers from 2.21 at y=1 to 0.77 at y=17, which leaves only the centre
				// column at the top.
				double rad = 2.3 - y * 0.09;
				for (int dx = -3; dx <= 3; dx++)
					for (int dz = -3; dz <= 3; dz++)
						if (dx * dx + dz * dz <= rad * rad)
							ctx.set(tx + dx, y, tz + dz, "birch_log");
			}
			// Seven roots are spread evenly with up to 0.4 rad of jitter. Each runs from radius
			// 1.5 at y=3 down to y=1 at length 5 to 9, and thickness alternates 0 and 1.
			for (int i = 0; i < 7; i++) {
				double a = (i / 7.0) * Math.PI * 2 + ctx.rand() * 0.4, L = 5 + ctx.rand() * 4;
				logLine(ctx, new double[] { tx + LabJs.cos(a) * 1.5, 3, tz + LabJs.sin(a) * 1.5 },
						new double[] { tx + LabJs.cos(a) * L, 1, tz + LabJs.sin(a) * L }, i % 2);
			}
			// Five limbs start at heights 12 to 16 and fork three levels deep.
			for (int i = 0; i < 5; i++) {
				double a = (i / 5.0) * Math.PI * 2 + 0.3;
				limb(ctx, new double[] { tx, 12 + i, tz }, new double[] { LabJs.cos(a) * 0.8, 0.6, LabJs.sin(a) * 0.8 }, 7, 1, 3);
			}
			limb(ctx, new double[] { tx, DH, tz }, new double[] { 0, 1, 0 }, 6, 1, 3);
		});

		int mx = LabJs.round(0.42 * R), mz = 0;
		int MH = 18;
		double MD = 5.2;
		ctx.prop("mill", "Windmill", () -> {
			// The hollow shell is 1.2 thick, and its radius shrinks from 5.2 to 3.58. Plank bands
			// sit at y=5, 11 and 17, and the base ring is concrete.
			for (int y = 0; y <= MH; y++) {
				double rad = MD - y * 0.09;
				for (int dx = -6; dx <= 6; dx++)
					for (int dz = -6; dz <= 6; dz++) {
						double d = LabJs.hypot(dx, dz);
						if (d > rad || d < rad - 1.2)
							continue;
						// door opening at the base
						if (y <= 3 && dx < -3 && Math.abs(dz) <= 1)
							continue;
						// window opening higher up
						if (y >= 10 && y <= 11 && Math.abs(dx) <= 1 && dz < 0)
							continue;
						ctx.set(mx + dx, 1 + y, mz + dz, y % 6 == 5 ? "spruce_planks" : y == 0 ? "white_concrete" : "calcite");
					}
			}
			// Cone roof layers have radius 4.4, 3.3, 2.2 and 1.1.
			for (int y = MH + 1; y <= MH + 4; y++) {
				double rad = 4.4 - (y - MH - 1) * 1.1;
				for (int dx = -5; dx <= 5; dx++)
					for (int dz = -5; dz <= 5; dz++)
						if (LabJs.hypot(dx, dz) <= rad)
							ctx.set(mx + dx, 1 + y, mz + dz, "spruce_planks");
			}
			// The gallery ring spans 4.6 to 7.6, just outside the 4.48 shell radius at that
			// height. A slab railing runs on its outer rim.
			int GY = 9;
			for (int dx = -8; dx <= 8; dx++)
				for (int dz = -8; dz <= 8; dz++) {
					double d = LabJs.hypot(dx, dz);
					if (d < 4.6 || d > 7.6)
						continue;
					ctx.set(mx + dx, GY, mz + dz, "spruce_planks");
					if (d > 6.8)
						ctx.set(mx + dx, GY + 1, mz + dz, "spruce_slab");
				}
			// Eight struts offset by 22.5° run from under the gallery, at radius 7, down to radius
			// 4.8 on the ground.
			for (int i = 0; i < 8; i++) {
				double a = (i * Math.PI / 4) + Math.PI / 8;
				ctx.line(new double[] { mx + LabJs.cos(a) * 7, GY - 1, mz + LabJs.sin(a) * 7 },
						new double[] { mx + LabJs.cos(a) * 4.8, 1, mz + LabJs.sin(a) * 4.8 }, "spruce_log");
			}
			if (ctx.opt("sails")) {
				// The hub sits west of the tower. The axle runs along x, and the sails lie in the
				// plane x = hx-1.
				int hx = mx - 8, hy = 18, len = 12;
				ctx.fill(hx, hy, 0, hx + 4, hy, 0, "spruce_log", ArenaContext.Data.st("axis=x"));
				for (int i = 0; i < 4; i++) {
					double a = Math.PI / 4 + i * (Math.PI / 2) + 0.25, cs = LabJs.cos(a), sn = LabJs.sin(a);
					ctx.line(new double[] { hx - 1, hy, 0 }, new double[] { hx - 1, hy + sn * len, cs * len }, "spruce_log");
					// Each blade is a 3-wide strip offset perpendicular to its arm. The frame is
					// log at every third step along the arm and on the outer edge, with wool
					// elsewhere.
					for (int t = 3; t <= len; t++)
						for (int w = 1; w <= 3; w++)
							ctx.set(hx - 1, hy + sn * t - cs * w, cs * t + sn * w,
									(t % 3 == 0 || w == 3) ? "spruce_log" : "white_wool");
				}
			}
			if (ctx.opt("yard")) {
				// Each entry is {x, z, height}. The stack fills a 2x3 footprint up to height-1 and
				// then tops one corner.
				for (int[] hay : new int[][] { { mx - 3, 9, 2 }, { mx + 4, -9, 3 } }) {
					int hx = hay[0], hz = hay[1], hh = hay[2];
					ctx.fill(hx, 1, hz, hx + 1, hh - 1, hz + 2, "hay_block");
					ctx.set(hx, hh, hz, "hay_block");
				}
				// dx²+dz² ≤ 5 keeps 21 of the 25 cells, dropping the corners.
				for (int dx = -2; dx <= 2; dx++)
					for (int dz = -2; dz <= 2; dz++)
						if (dx * dx + dz * dz <= 5)
							ctx.set(mx + 9 + dx, 1, 6 + dz, "smooth_stone");
			}
		});

		for (int i = 0; i < 16; i++) {
			double a = ctx.rand() * Math.PI * 2, d = R + 14 + ctx.rand() * (ext - R - 20);
			int x = LabJs.round(LabJs.cos(a) * d), z = LabJs.round(LabJs.sin(a) * d);
			if (Math.max(Math.abs(x), Math.abs(z)) < R + 6)
				continue;
			// This is the same noise as the floor but without the ramp, so it matches the floor
			// height only where e ≥ 20.
			int b = LabJs.round((ctx.noise(x * 2, z * 2, 40, 2) - 0.4) * 5);
			// Trunk height is 6 to 14.
			int H = 6 + (int) Math.floor(ctx.rand() * 9);
			for (int y = 1; y <= H; y++)
				ctx.set(x, b + y, z, "birch_log", ArenaContext.Data.SC);
			// Four branches each rise 4 and reach out 4 from H-2, over 9 samples. The axis is x
			// when |cos| > 0.7, otherwise z.
			for (int j = 0; j < 4; j++) {
				double aa = ctx.rand() * Math.PI * 2;
				ArenaContext.Data branch = ArenaContext.Data.sc(Math.abs(LabJs.cos(aa)) > 0.7 ? "axis=x" : "axis=z");
				for (int q = 0; q <= 8; q++)
					ctx.set(x + LabJs.cos(aa) * 4 * q / 8, b + H - 2 + 4 * q / 8.0, z + LabJs.sin(aa) * 4 * q / 8,
							"birch_log", branch);
			}
		}

		int sp = LabJs.round(0.45 * R);
		// Player and spirit face each other on the z axis.
		ctx.spawns.player = new double[] { 0, 1, -sp };
		ctx.spawns.spirit = new double[] { 0, 1, sp };
		ctx.voice(tx + 7, -5, "tree roots");
		ctx.voice(mx - 9, 3, "mill door");
		ctx.voice(0 + 4, 0 + 6, "open field");
	}

	// Log axis from the dominant component of d; ties resolve y first, then x.
	private static String axisOf(double[] d) {
		double a0 = Math.abs(d[0]), a1 = Math.abs(d[1]), a2 = Math.abs(d[2]);
		return a1 >= a0 && a1 >= a2 ? "y" : a0 >= a2 ? "x" : "z";
	}

	/**
	 * The log axis follows the p→e direction, and thickness passes straight through.
	 */
	private static void logLine(ArenaContext ctx, double[] p, double[] e, double th) {
		ctx.line(p, e, "birch_log", th,
				ArenaContext.Data.st("axis=" + axisOf(new double[] { e[0] - p[0], e[1] - p[1], e[2] - p[2] })));
	}

	// Recursive branch: draws a log from p along dir, then forks into 2-3 shorter,
	// thinner limbs until depth runs out.
	private static void limb(ArenaContext ctx, double[] p, double[] dir, double len, double th, int depth) {
		double[] e = new double[] { p[0] + dir[0] * len, p[1] + dir[1] * len, p[2] + dir[2] * len };
		logLine(ctx, p, e, th);
		if (depth <= 0)
			return;
		// Two or three children, each count with even odds.
		int n = 2 + (ctx.rand() < 0.5 ? 1 : 0);
		for (int i = 0; i < n; i++) {
			// The child heading is the parent's horizontal angle ±0.9 rad.
			double a = LabJs.atan2(dir[2], dir[0]) + (ctx.rand() - 0.5) * 1.8;
			// The vertical part shifts by -0.18 to +0.42, with a floor of 0.15.
			double up = Math.max(0.15, dir[1] + (ctx.rand() - 0.3) * 0.6);
			// Dividing by hypot(1, up) makes the child direction a unit vector.
			double m = LabJs.hypot(1, up);
			// Each child is 55 to 75% of the parent's length, and thickness drops by 1 down to 0.
			// At depth 3 there can be up to 40 segments.
			limb(ctx, e, new double[] { LabJs.cos(a) / m, up / m, LabJs.sin(a) / m },
					len * (0.55 + ctx.rand() * 0.2), Math.max(0, th - 1), depth - 1);
		}
	}
}

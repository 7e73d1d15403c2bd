/*
 * Builds a palace courtyard. One pass over the square extent lays a patterned quartz floor over a
 * quartz sub-layer and raises a four-thick, 64-high wall ring outside the play area. An optional
 * stepped throne and ten paired columns are then registered as deferred props. Spawns sit on the z
 * axis on either side of the centre.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import java.util.Map;

/** The White Palace. */
public final class HuecoLasNochesArena implements InnerWorldArena {

	@Override
	public String themeId() {
		return "arrancar_las_noches";
	}

	@Override
	public String labId() {
		return "hueco_las_noches";
	}

	@Override
	public int margin() {
		return 32;
	}

	@Override
	public int hexTint() {
		return 0x6FA8FF;
	}

	@Override
	public Map<String, Object> options() {
		return Map.of("throne", true);
	}

	@Override
	public InnerWorldAtmosphere atmosphere() {
		return new InnerWorldAtmosphere(0xA9C6E6, 0.0045f, InnerWorldAtmosphere.Weather.NONE);
	}

	@Override
	public void generate(ArenaContext ctx) {
		int radius = ctx.R, extent = ctx.ext;
		int W0 = radius + 18, W1 = radius + 22, TOP = 64;
		for (int x = -extent; x < extent; x++) {
			for (int z = -extent; z < extent; z++) {
				boolean play = ctx.inPlay(x, z);
				ArenaContext.Data sc = play ? null : ArenaContext.Data.SC;
				double d = LabJs.hypot(x + 0.5, z + 0.5);
				// e is the block's ring index, x for x ≥ 0 and -x - 1 for x < 0 on the larger
				// axis, so rings are symmetric about the centre.
				double e = Math.max(Math.abs(x + 0.5), Math.abs(z + 0.5)) - 0.5;
				// Every eighth row and column is quartz bricks; the rules below override this.
				String b = ((x & 7) != 0 && (z & 7) != 0) ? "smooth_quartz" : "quartz_bricks";
				if (e == radius - 2) {
					b = "polished_blackstone";
				}
				// A chiseled ring spans 14.5 to 16.5; inside it, calcite is crossed by blackstone
				// strips on x -1..0 and z -1..0.
				if (d < 16.5 && d >= 14.5) {
					b = "chiseled_quartz_block";
				} else if (d < 14.5) {
					b = (Math.abs(x + 0.5) < 1 || Math.abs(z + 0.5) < 1) ? "polished_blackstone" : "calcite";
				}
				ctx.set(x, 0, z, b, sc);
				ctx.set(x, -1, z, "quartz_block", sc);
				// Each 12 blocks along the face give a 3-wide pillar (m 11, 0, 1) and a slit (m
				// 5–7, y 10–44). The slit is open on ring W0 and backed with black concrete on W0
				// + 1; it is tested first, so quartz bands never cross it.
				if (e >= W0 && e < W1) {
					for (int y = 1; y <= TOP; y++) {
						int along = Math.abs(x + 0.5) > Math.abs(z + 0.5) ? z : x;
						int m = (along % 12 + 12) % 12;
						boolean pil = m <= 1 || m >= 11;
						boolean slit = m >= 5 && m <= 7 && y >= 10 && y <= 44;
						ctx.set(x, y, z,
								e == W0 && slit ? null
										: e == W0 + 1 && slit ? "black_concrete"
												: (y % 16 == 0 || y == TOP) ? "smooth_quartz"
														: (e == W0 && pil) ? "quartz_pillar" : "white_concrete",
								sc);
					}
				}
			}
		}
		if (ctx.opt("throne")) {
			// Each of the three steps is one higher and two narrower per side, fronted by
			// south-facing stairs. The seat, backrest pillar (y 4–15), arms and cap follow.
			int tz = radius + 10;
			ArenaContext.Data stairs = ArenaContext.Data.sc("facing=south,half=bottom,shape=straight");
			for (int s = 0; s < 3; s++) {
				ctx.fill(-8 + s * 2, 1 + s, tz - 4 + s, 7 - s * 2, 1 + s, tz + 6, "quartz_block", ArenaContext.Data.SC);
				ctx.fill(-8 + s * 2, 1 + s, tz - 5 + s, 7 - s * 2, 1 + s, tz - 5 + s, "quartz_stairs", stairs);
			}
			ctx.fill(-1, 4, tz + 1, 0, 4, tz + 2, "quartz_block", ArenaContext.Data.SC);
			ctx.fill(-2, 4, tz + 3, 1, 15, tz + 3, "quartz_pillar", ArenaContext.Data.sc("axis=y"));
			ctx.fill(-2, 4, tz + 1, -2, 6, tz + 2, "quartz_block", ArenaContext.Data.SC);
			ctx.fill(1, 4, tz + 1, 1, 6, tz + 2, "quartz_block", ArenaContext.Data.SC);
			ctx.fill(-3, 16, tz + 3, 2, 16, tz + 3, "chiseled_quartz_block", ArenaContext.Data.SC);
		}
		int n = 0;
		for (int cz : new int[]{-40, -20, 0, 20, 40}) {
			n++;
			ctx.prop("column_" + n + "a", "Column " + n + "a", () -> column(ctx, -44, cz));
			// Footprints run c-3..c+2, so mirroring through the origin needs 45 against -44 and
			// -cz + 1 against cz.
			ctx.prop("column_" + n + "b", "Column " + n + "b", () -> column(ctx, 45, -cz + 1));
		}
		int spawnOffset = LabJs.round(0.45 * radius);
		ctx.spawns.player = new double[]{0, 1, -spawnOffset};
		ctx.spawns.spirit = new double[]{0, 1, spawnOffset};
		ctx.voice(0, 0, "the seal");
		ctx.voice(-36, -20, "the columns");
		ctx.voice(0, radius - 6, "toward the throne");
	}

	/**
	 * A 6×6 base at y 1–2, a 4×4 shaft to 35, a 6×6 capital at 36–37 and an 8×8 cap at 38.
	 */
	private static void column(ArenaContext ctx, int cx, int cz) {
		ctx.fill(cx - 3, 1, cz - 3, cx + 2, 2, cz + 2, "quartz_block");
		ctx.fill(cx - 2, 3, cz - 2, cx + 1, 35, cz + 1, "quartz_pillar", ArenaContext.Data.st("axis=y"));
		ctx.fill(cx - 3, 36, cz - 3, cx + 2, 37, cz + 2, "chiseled_quartz_block");
		ctx.fill(cx - 4, 38, cz - 4, cx + 3, 38, cz + 3, "smooth_quartz");
	}
}

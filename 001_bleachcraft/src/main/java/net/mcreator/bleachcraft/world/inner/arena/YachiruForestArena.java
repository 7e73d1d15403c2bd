/*
 * Lays a mossy forest floor around a central clearing of radius 0.3R, then places trees inside the
 * play area in point-mirrored pairs, then scatters trees outside it. The same trees list of {x, z,
 * radius} feeds clearOf in both tree passes, so outer trees keep clear of the paired ones. Tree
 * types come from a LabJs.Deck, and a card is returned whenever its spot is rejected.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Nozarashi inner world: a mossy forest with a grassy clearing in the middle.
 *
 * Trees inside the play area are placed in point-mirrored pairs (x,z) and
 * (-x,-z); trees outside it are scattered freely.
 */
public final class YachiruForestArena implements InnerWorldArena {
	/**
	 * find() matches any block name that contains "leaves" or "vine".
	 */
	private static final Pattern LEAFY = Pattern.compile("leaves|vine");

	@Override
	public String themeId() {
		return "nozarashi";
	}

	@Override
	public String labId() {
		return "yachiru_forest";
	}

	@Override
	public int margin() {
		return 40;
	}

	@Override
	public int hexTint() {
		return 0xFFD23F;
	}

	@Override
	public Map<String, Object> options() {
		return Map.of("floor", "silbern", "canopy", true, "shafts", true);
	}

	@Override
	public InnerWorldAtmosphere atmosphere() {
		return new InnerWorldAtmosphere(0x4A5641, 0.017f, InnerWorldAtmosphere.Weather.NONE);
	}

	@Override
	public void generate(ArenaContext ctx) {
		int R = ctx.R, ext = ctx.ext;

		boolean silb = "silbern".equals(ctx.optString("floor"));
		ArenaContext.BandFloor band = silb
				? ctx.bandFloor("podzol", "coarse_dirt", "rooted_dirt", "moss_block", "mossy_cobblestone")
				: null;
		double CL = 0.3 * R;
		for (int x = -ext; x < ext; x++)
			for (int z = -ext; z < ext; z++) {
				boolean play = ctx.inPlay(x, z);
				ArenaContext.Data sc = play ? null : ArenaContext.Data.SC;
				// For example, noise 0.9 gives round(1.2) = 1.
				int h = play ? 0 : LabJs.round((ctx.noise(x, z, 20, 3) - 0.5) * 3);
				double d = LabJs.hypot(x, z);
				double n = ctx.noise(x * 2 + 9, z * 2, 12, 2);
				String top = d < CL
						? (n > 0.66 ? "moss_block" : "grass_block")
						: (band != null ? band.at(x, z) : (n > 0.64 ? "moss_block" : n < 0.3 ? "coarse_dirt" : "podzol"));
				ctx.set(x, h, z, top, sc);
				ctx.set(x, h - 1, z, "rooted_dirt", sc);
				double p = ctx.rand();
				// Ground plants go only outside the play area. In the clearing that is 20% short
				// grass and 5% fern; elsewhere it is 20% fern and 5% a two-block large fern.
				if (!play) {
					if (d < CL) {
						if (p < 0.2)
							ctx.set(x, h + 1, z, "short_grass", sc);
						else if (p < 0.25)
							ctx.set(x, h + 1, z, "fern", sc);
					} else {
						if (p < 0.2)
							ctx.set(x, h + 1, z, "fern", sc);
						else if (p < 0.25) {
							ctx.set(x, h + 1, z, "large_fern", ArenaContext.Data.withSt(sc, "half=lower"));
							ctx.set(x, h + 2, z, "large_fern", ArenaContext.Data.withSt(sc, "half=upper"));
						}
					}
				}
			}

		List<ArenaTrees.Tree> SET = ArenaTrees.set("forest");
		int sp = LabJs.round(0.3 * R);
		List<double[]> trees = new ArrayList<>();
		LabJs.Deck cards = new LabJs.Deck(ctx, SET.size());
		int pairs = 0;
		// The target is round(R²/150) pairs, for example 11 when R=40, with at most 1500 attempts.
		for (int t = 0; t < 1500 && pairs < LabJs.round(R * R / 150.0); t++) {
			int x = LabJs
					.round((ctx.rand() * 2 - 1) * (R - 4)), z = LabJs.round((ctx.rand() * 2 - 1) * (R - 4));
			int card = cards.draw(); // drawn before the checks; rejected cards are put back
			ArenaTrees.Tree tr = SET.get(card);
			// The checks reject a spot near the clearing or a spawn, one too close to the centre,
			// one where either mirrored point overlaps a tree, or a pair too close to its own
			// mirror, since hypot(2x, 2z) is the gap between them.
			if (keepClear(x, z, CL, sp) || LabJs.hypot(x, z) < tr.r() || !clearOf(trees, x, z, tr.r())
					|| !clearOf(trees, -x, -z, tr.r()) || LabJs.hypot(2 * x, 2 * z) < 1.5 * tr.r() + 2) {
				cards.putBack(card);
				continue;
			}
			// The mirror tree gets rot+2, two quarter-turns more.
			int rot = (int) Math.floor(ctx.rand() * 4);
			pairs++;
			trees.add(new double[] { x, z, tr.r() });
			trees.add(new double[] { -x, -z, tr.r() });
			// The "canopy" option is read each time the predicate runs.
			Predicate<String> leafless = name -> !ctx.opt("canopy") && LEAFY.matcher(name).find();
			ctx.prop("tree_" + pairs + "a", "Tree " + pairs + "a (" + tr.id() + ")",
					() -> ctx.stamp(tr, x, z, rot, null, leafless));
			ctx.prop("tree_" + pairs + "b", "Tree " + pairs + "b (" + tr.id() + ")",
					() -> ctx.stamp(tr, -x, -z, rot + 2, null, leafless));
		}
		// Outer trees must lie beyond Chebyshev R+3. They are spaced by 0.7 of their radius and
		// stamped directly with SC rather than as props.
		for (int t = 0; t < 3000; t++) {
			int x = LabJs
					.round((ctx.rand() * 2 - 1) * (ext - 2)), z = LabJs.round((ctx.rand() * 2 - 1) * (ext - 2));
			int card = cards.draw();
			ArenaTrees.Tree tr = SET.get(card);
			if (Math.max(Math.abs(x), Math.abs(z)) < R + 3 || !clearOf(trees, x, z, tr.r() * 0.7)) {
				cards.putBack(card);
				continue;
			}
			trees.add(new double[] { x, z, tr.r() * 0.7 });
			ctx.stamp(tr, x, z, (int) Math.floor(ctx.rand() * 4), ArenaContext.Data.SC, null);
		}
		ctx.spawns.player = new double[] { 0, 1, -sp };
		ctx.spawns.spirit = new double[] { 0, 1, sp };
		ctx.voice(LabJs.round(-0.6 * R), LabJs.round(-0.5 * R), "old trunk");
		ctx.voice(LabJs.round(0.65 * R), LabJs.round(0.1 * R), "deep trunks");
		ctx.voice(LabJs.round(-0.1 * R), LabJs.round(0.75 * R), "roots");
	}

	// True near the central clearing or either spawn point.
	private static boolean keepClear(int x, int z, double cl, int sp) {
		// The spawn points are (0, ±sp).
		return LabJs.hypot(x, z) < cl + 3 || LabJs.hypot(x, z - sp) < 6 || LabJs.hypot(x, z + sp) < 6;
	}

	private static boolean clearOf(List<double[]> trees, double x, double z, double rr) {
		// Two trees conflict when their gap is under 0.75*(r1+r2)+2. For example, radii 4 and 4
		// need 8 blocks. An empty list passes.
		for (double[] t : trees)
			if (LabJs.hypot(t[0] - x, t[1] - z) < 0.75 * (t[2] + rr) + 2)
				return false;
		return true;
	}
}

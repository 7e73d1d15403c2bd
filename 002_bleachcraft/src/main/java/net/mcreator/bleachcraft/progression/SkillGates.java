package net.mcreator.bleachcraft.progression;

import java.util.function.ToIntFunction;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoSkills;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.kendo.KendoSkills;
import net.mcreator.bleachcraft.ability.kido.ArrancarKidoSkills;
import net.mcreator.bleachcraft.ability.kido.QuincyKidoSkills;
import net.mcreator.bleachcraft.ability.kido.ShinigamiKidoSkills;
import net.mcreator.bleachcraft.ability.quincy.QuincyKendoSkills;

import org.jspecify.annotations.Nullable;

/**
 * Maps an ability tree id to the per-skill {@code reqKendo}/{@code reqKido}
 * requirement of that tree. A tree with no entry gates nothing here.
 */
public final class SkillGates {
	private SkillGates() {}

	/** Per-skill req lookup for a tree, or {@code null} when that tree has no uniform-stat gate. */
	public static @Nullable ToIntFunction<String> of(String treeId) {
		// A null tree id falls through to the ungated default.
		return switch (treeId == null ? "" : treeId) {
			case "shinigami_kendo" -> id -> { KendoSkills.Skill s = KendoSkills.byId(id); return s == null ? -1 : s.reqKendo; };
			case "shinigami_hado", "shinigami_bakudo"
					-> id -> { ShinigamiKidoSkills.Skill s = ShinigamiKidoSkills.byId(id); return s == null ? -1 : s.reqKido; };
			case "quincy_kendo" -> id -> {
				QuincyKendoSkills.Skill s = QuincyKendoSkills.byId(id);
				return s == null ? -1 : s.reqKendo;
			};
			case "quincy_kido" -> id -> {
				QuincyKidoSkills.Skill s = QuincyKidoSkills.byId(id);
				return s == null ? -1 : s.reqKido;
			};
			case "arrancar_kendo" -> id -> {
				ArrancarKendoSkills.Skill s = ArrancarKendoSkills.byId(id);
				return s == null ? -1 : s.reqKendo;
			};
			case "arrancar_kido" -> id -> {
				ArrancarKidoSkills.Skill s = ArrancarKidoSkills.byId(id);
				return s == null ? -1 : s.reqKido;
			};
			case "cero" -> id -> {
				CeroSkills.Skill s = CeroSkills.byId(id);
				return s == null ? -1 : s.reqKido;
			};
			default -> null; // any other tree is ungated here
		};
	}

	/**
	 * The gate's required level for {@code skillId} in this tree, or {@code fallback} when the tree
	 * has no per-skill requirement for it.
	 */
	public static int req(String treeId, String skillId, int fallback) {
		// An unknown tree, or an unknown skill (-1), yields the fallback. A real requirement of 0
		// is returned as 0.
		ToIntFunction<String> f = of(treeId);
		int r = f == null ? -1 : f.applyAsInt(skillId);
		return r >= 0 ? r : fallback;
	}

	/** The player's Kido or Kendo stat used for unlocking. Null vars read 0. */
	public static double unlockStat(BleachcraftModVariables.@Nullable PlayerVariables vars, boolean kido) {
		// With stat 0 from null vars, meets holds only for req <= 0.
		if (vars == null) return 0.0;
		return kido ? vars.KidoStat : vars.KendoStat;
	}

	/** Whether the unlock stat meets {@code req}, with a small tolerance. */
	public static boolean meets(BleachcraftModVariables.@Nullable PlayerVariables vars, boolean kido, int req) {
		// The 1e-6 lets a float stat a hair below an integer count as meeting it, e.g. 19.9999995
		// meets 20.
		return unlockStat(vars, kido) + 1e-6 >= req;
	}
}

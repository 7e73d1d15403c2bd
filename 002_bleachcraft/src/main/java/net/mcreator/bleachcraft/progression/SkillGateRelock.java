package net.mcreator.bleachcraft.progression;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoSkills;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.kendo.KendoSkills;
import net.mcreator.bleachcraft.ability.kido.ArrancarKidoSkills;
import net.mcreator.bleachcraft.ability.kido.QuincyKidoSkills;
import net.mcreator.bleachcraft.ability.kido.ShinigamiKidoSkills;
import net.mcreator.bleachcraft.ability.quincy.QuincyKendoSkills;

/**
 * Stat-down relock. When the stat track drops below an unlocked skill's
 * requirement, this re-runs the per-tree unlock gate over every
 * {@code *Unlocked} list, strips any skill whose requirement the lower stat no
 * longer meets, and clears it from any move slot.
 *
 * <p>{@link #kept} is the pure decision; {@link #apply} looks up the real
 * requirements per tree. Unknown ids are always kept, and skills with a
 * requirement below {@link #FLOOR} are never relocked.
 */
public final class SkillGateRelock {
	/** Skills with a requirement below this are never relocked. */
	public static final int FLOOR = 20;

	private SkillGateRelock() {}

	/**
	 * Pure decision: from a comma/semicolon id CSV, keep ids whose requirement is
	 * met by {@code stat}; collect the ids to relock.
	 *
	 * @param csv raw CSV (may be null/blank/empty list)
	 * @param req returns the real unlock requirement for an id, or -1 for an
	 *            unknown id (kept, so we never over-relock)
	 * @param stat current unlock stat
	 * @param removed out: ids to relock
	 * @return ids to keep
	 */
	public static java.util.List<String> kept(String csv,
			java.util.function.ToIntFunction<String> req, double stat, java.util.List<String> removed) {
		java.util.List<String> out = new java.util.ArrayList<>();
		for (String id : parse(csv)) {
			int need = req.applyAsInt(id);
			// The 1e-6 tolerance is the exact complement of SkillGates.meets, so a skill just
			// unlocked is never relocked at once. Example: need 30 with stat 29.5 is removed, with
			// stat 29.9999995 it is kept. A need of -1 or below FLOOR is always kept.
			if (need >= FLOOR && stat + 1e-6 < need) removed.add(id);
			else out.add(id);
		}
		return out;
	}

	/** Parse a comma/semicolon CSV (tolerating quotes/brackets/whitespace) into ids. */
	static Set<String> parse(String csv) {
		Set<String> out = new LinkedHashSet<>();
		// Quotes and brackets are stripped anywhere in the string. Ids are trimmed and lowercased,
		// duplicates collapse, and first-seen order is kept.
		String raw = csv == null ? "" : csv.replace("\"", "").replace("[", "").replace("]", "");
		for (String token : raw.split("[,;]")) {
			if (!token.isBlank()) out.add(token.trim().toLowerCase(Locale.ROOT));
		}
		return out;
	}

	private static String join(java.util.List<String> ids) {
		// An empty list is written as two quote characters, which parse reads back as no ids.
		return ids.isEmpty() ? "\"\"" : String.join(",", ids);
	}

	/**
	 * Apply the relock to a player's variables: strip now-locked skills from every
	 * unlocked list and from each move slot. Returns the relocked ids.
	 */
	public static java.util.List<String> apply(BleachcraftModVariables.PlayerVariables vars) {
		java.util.List<String> removed = new java.util.ArrayList<>();
		// Null vars change nothing and relock nothing.
		if (vars == null) return removed;
		// Kendo trees are checked against the Kendo stat; Kido and Cero trees are checked against
		// the Kido stat.
		double kendo = SkillGates.unlockStat(vars, false);
		double kido = SkillGates.unlockStat(vars, true);

		vars.KendoUnlocked = join(kept(vars.KendoUnlocked, id -> {
			net.mcreator.bleachcraft.ability.kendo.KendoSkills.Skill s = KendoSkills.byId(id);
			return s == null ? -1 : s.reqKendo;
		}, kendo, removed));
		vars.ArrancarKendoUnlocked = join(kept(vars.ArrancarKendoUnlocked, id -> {
			net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoSkills.Skill s = ArrancarKendoSkills.byId(id);
			return s == null ? -1 : s.reqKendo;
		}, kendo, removed));
		// Quincy Blut-Vene is intentionally outside the normal re-lock scan.
		vars.QuincyKendoUnlocked = join(kept(vars.QuincyKendoUnlocked, id -> {
			net.mcreator.bleachcraft.ability.quincy.QuincyKendoSkills.Skill s = QuincyKendoSkills.byId(id);
			if ("blut_vene".equals(id)) return -1;
			return s == null ? -1 : s.reqKendo;
		}, kendo, removed));

		vars.KidoUnlocked = join(kept(vars.KidoUnlocked, id -> {
			net.mcreator.bleachcraft.ability.kido.ShinigamiKidoSkills.Skill s = ShinigamiKidoSkills.byId(id);
			return s == null ? -1 : s.reqKido;
		}, kido, removed));
		vars.ArrancarKidoUnlocked = join(kept(vars.ArrancarKidoUnlocked, id -> {
			net.mcreator.bleachcraft.ability.kido.ArrancarKidoSkills.Skill s = ArrancarKidoSkills.byId(id);
			return s == null ? -1 : s.reqKido;
		}, kido, removed));
		vars.QuincyKidoUnlocked = join(kept(vars.QuincyKidoUnlocked, id -> {
			net.mcreator.bleachcraft.ability.kido.QuincyKidoSkills.Skill s = QuincyKidoSkills.byId(id);
			return s == null ? -1 : s.reqKido;
		}, kido, removed));
		vars.CeroUnlocked = join(kept(vars.CeroUnlocked, id -> {
			net.mcreator.bleachcraft.ability.cero.CeroSkills.Skill s = CeroSkills.byId(id);
			return s == null ? -1 : s.reqKido;
		}, kido, removed));

		// A relocked skill can no longer be slotted (it is no longer unlocked).
		if (!removed.isEmpty()) unslot(vars, removed);
		return removed;
	}

	private static void unslot(BleachcraftModVariables.PlayerVariables vars, java.util.List<String> removed) {
		vars.Move1 = cleared(vars.Move1, removed);
		vars.Move2 = cleared(vars.Move2, removed);
		vars.Move3 = cleared(vars.Move3, removed);
		vars.Move4 = cleared(vars.Move4, removed);
		vars.Move5 = cleared(vars.Move5, removed);
		vars.Move6 = cleared(vars.Move6, removed);
		vars.Move7 = cleared(vars.Move7, removed);
		vars.Move8 = cleared(vars.Move8, removed);
		vars.Move9 = cleared(vars.Move9, removed);
	}

	private static String cleared(String slot, java.util.List<String> removed) {
		// The slot is normalized the same way parse does; a null slot stays null.
		return slot != null && removed.contains(slot.trim().toLowerCase(Locale.ROOT)) ? "" : slot;
	}
}

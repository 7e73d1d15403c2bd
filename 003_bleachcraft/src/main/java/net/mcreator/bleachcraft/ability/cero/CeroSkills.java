/*
 * Holds the catalog of Cero skills, each with a Kido requirement, a race gate and an optional base
 * skill that makes it a selectable "path" of that base. The query helpers read a player's state
 * from comma-separated strings: CeroUnlocked and ArrancarKidoUnlocked hold unlocked ids, and
 * CeroPathSelections holds base:path pairs. Every id passes through normalize (trimmed,
 * lowercased) before any comparison, so callers may pass ids in any case or with surrounding
 * spaces. Unlocking a path first needs its base unlocked, and selectedPathFor falls back to the
 * base whenever the stored choice no longer passes canSelectPath. The styled firing helpers only
 * forward their arguments to CeroVfx.
 */
package net.mcreator.bleachcraft.ability.cero;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Only static members are used; the private constructor below keeps the class from being
 * instantiated.
 */
public final class CeroSkills {
	public static final String ID_CERO_DOBLE = "cero_doble";
	public static final String ID_CERO_DOBLE_TRIPLE_BURST = "cero_doble_triple_burst";
	public static final String ID_CERO_DOBLE_EXTENSION = "cero_doble_extension";
	public static final String ID_CERO_DOBLE_BEAM = "cero_doble_beam";
	public static final String ID_CERO_CORNEA = "cero_cornea";
	public static final String ID_CERO_CORNEA_TRIPLE_BURST = "cero_cornea_triple_burst";
	public static final String ID_CERO_CORNEA_OCULAR_PROWESS = "cero_cornea_ocular_prowess";
	public static final String ID_CERO_CORNEA_WIDE_ANGLE_LENSE = "cero_cornea_wide_angle_lense";
	public static final String ID_LA_MIRADA = "la_mirada";
	public static final String ID_LA_MIRADA_GATLING = "la_mirada_gatling";
	public static final String ID_LA_MIRADA_SLICE = "la_mirada_slice";
	public static final String ID_LA_MIRADA_FULL_POWER = "la_mirada_full_power";
	public static final String ID_CERO_OSCURAS = "cero_oscuras";
	public static final String ID_CERO_OSCURAS_TRIPLE_BURST = "cero_oscuras_triple_burst";
	public static final String ID_CERO_OSCURAS_SLASH = "cero_oscuras_slash";
	public static final String ID_CERO_OSCURAS_FULL_POWER = "cero_oscuras_full_power";
	public static final String ID_MASHIRO_SUPER_CERO = "mashiro_super_cero";

	private CeroSkills() {
	}

	/** Which races may use a skill. */
	public enum RaceGate {
		/** Any Hollow-family player or Vizard. */
		SHARED,
		/** Arrancar only. */
		ARRANCAR_ONLY,
		/** Arrancar or Vizard. */
		ARRANCAR_OR_VIZARD,
		/** Vizard only. */
		VIZARD_ONLY
	}

	/**
	 * An immutable catalog entry; an empty pathBaseId marks a standalone or base skill, and a
	 * non-empty one names the base this path modifies.
	 */
	public static final class Skill {
		public final String id;
		public final String title;
		public final String desc;
		public final int reqKido;
		public final boolean passive;
		public final RaceGate raceGate;
		public final String pathBaseId;
		public final boolean assignable;

		private Skill(String id, String title, String desc, int reqKido, RaceGate raceGate) {
			// A skill built this way has no base and can be assigned, which is how every base and
			// standalone skill in ALL is built.
			this(id, title, desc, reqKido, raceGate, null, true);
		}

		private Skill(String id, String title, String desc, int reqKido, RaceGate raceGate, String pathBaseId,
				boolean assignable) {
			this.id = id;
			this.title = title;
			this.desc = desc;
			this.reqKido = reqKido;
			// Both constructors set this to false, so isPassive is false for every listed skill
			// and the !passive test in isAssignable never excludes one.
			this.passive = false;
			this.raceGate = raceGate;
			// Normalizing turns a null base into "", so later checks can call isEmpty on
			// pathBaseId without a null test.
			this.pathBaseId = normalize(pathBaseId);
			this.assignable = assignable;
		}
	}

	// Merged Arrancar + Vizard list; path skills name their base skill and are not assignable.
	public static final List<Skill> ALL = Collections.unmodifiableList(Arrays.asList(
			new Skill(ID_CERO_DOBLE, "Cero Doble",
					"Absorb incoming energy attacks in a tiny window, then fire their power back as a focused mouth blast. [16 Rei | 18s CD]",
					12, RaceGate.SHARED),
			new Skill(ID_CERO_DOBLE_TRIPLE_BURST, "Triple Burst",
					"Cero Doble path. Doubles the absorb window, then fires three smaller reflected blasts with a short gap between each shot. [Selectable Path]",
					12, RaceGate.SHARED, ID_CERO_DOBLE, false),
			new Skill(ID_CERO_DOBLE_EXTENSION, "Doble Extension",
					"Cero Doble path. Triples the absorb window, but releases a lower-output focused blast with a longer cooldown. [Selectable Path]",
					12, RaceGate.SHARED, ID_CERO_DOBLE, false),
			new Skill(ID_CERO_DOBLE_BEAM, "Doble Beam",
					"Cero Doble path. Uses a very short absorb window, then roots longer before firing a thin high-output beam. [Selectable Path]",
					12, RaceGate.SHARED, ID_CERO_DOBLE, false),
			new Skill(ID_CERO_CORNEA, "Cero Cornea",
					"Charge a flash at the eye, then detonate the first target or surface in your line of sight. [18 Rei | 20s CD]",
					25, RaceGate.SHARED),
			new Skill(ID_CERO_CORNEA_TRIPLE_BURST, "Triple Burst",
					"Cero Cornea path. Fires three shorter-range eye bursts with smaller explosions and lower damage per hit. [Selectable Path]",
					25, RaceGate.SHARED, ID_CERO_CORNEA, false),
			new Skill(ID_CERO_CORNEA_OCULAR_PROWESS, "Ocular Prowess",
					"Cero Cornea path. Triples charge time for a longer-range, harder-hitting eye detonation. [Selectable Path]",
					25, RaceGate.SHARED, ID_CERO_CORNEA, false),
			new Skill(ID_CERO_CORNEA_WIDE_ANGLE_LENSE, "Wide Angle Lense",
					"Cero Cornea path. Keeps normal charge time, greatly expands the explosion, and lowers damage. [Selectable Path]",
					25, RaceGate.SHARED, ID_CERO_CORNEA, false),
			new Skill(ID_LA_MIRADA, "La Mirada",
					"Root yourself to charge eye-orbs, then guide pulsing beams with your gaze. [26 Rei | 35s CD]",
					55, RaceGate.SHARED),
			new Skill(ID_LA_MIRADA_GATLING, "Mirada Gatling",
					"La Mirada path. Charges longer, then rapidly alternates small projectile shots from each side. [Selectable Path]",
					55, RaceGate.SHARED, ID_LA_MIRADA, false),
			new Skill(ID_LA_MIRADA_SLICE, "Mirada Slice",
					"La Mirada path. Charges longer, then crosses both beams through center in three slicing passes. [Selectable Path]",
					55, RaceGate.SHARED, ID_LA_MIRADA, false),
			new Skill(ID_LA_MIRADA_FULL_POWER, "Mirada Full Power",
					"La Mirada path. Triples charge time and fires two larger slow piercing beams. [Selectable Path | 70s CD]",
					55, RaceGate.SHARED, ID_LA_MIRADA, false),
			new Skill(ID_CERO_OSCURAS, "Cero Oscuras",
					"Lock aim after a finger charge, firing a huge black-core beam with a lingering impact storm. [28 Rei | 45s CD]",
					85, RaceGate.ARRANCAR_OR_VIZARD),
			new Skill(ID_CERO_OSCURAS_TRIPLE_BURST, "Oscuras Triple Burst",
					"Cero Oscuras path. Doubles charge time, then fires three short aim-adjustable Oscuras bursts. [Selectable Path]",
					85, RaceGate.ARRANCAR_OR_VIZARD, ID_CERO_OSCURAS, false),
			new Skill(ID_CERO_OSCURAS_SLASH, "Oscuras Slash",
					"Cero Oscuras path. Doubles charge time, then sweeps a horizontal black-core Cero slash across your view. [Selectable Path]",
					85, RaceGate.ARRANCAR_OR_VIZARD, ID_CERO_OSCURAS, false),
			new Skill(ID_CERO_OSCURAS_FULL_POWER, "Full Power",
					"Cero Oscuras path. Quadruples charge time and fires a larger, slower piercing projectile beam. [Selectable Path | 90s CD]",
					85, RaceGate.ARRANCAR_OR_VIZARD, ID_CERO_OSCURAS, false),
			new Skill(ID_MASHIRO_SUPER_CERO, "Mashiro Super Cero",
					"Vizard only. Kick out a fast Cero slash that stuns on direct hit. Requires active mask. [24 Rei | 24s CD]",
					85, RaceGate.VIZARD_ONLY)));

	/**
	 * Scans ALL in order after normalizing, so " Cero_Doble " finds the cero_doble entry; null,
	 * blank or unknown ids return null, and the helpers below treat that as "not a Cero skill".
	 */
	public static Skill byId(String id) {
		String normalized = normalize(id);
		for (Skill skill : ALL)
			if (skill.id.equals(normalized))
				return skill;
		return null;
	}

	// --- CeroStyle firing helpers -------------------------------------------
	// These wrappers delegate to CeroVfx to emit the configured CeroEntity.

	/** Fire {@code style} from {@code caster} along {@code dir} with default beam width and charge. */
	public static CeroEntity fireStyled(LivingEntity caster, CeroStyle style, Vec3 from, Vec3 dir,
			float damage, double length) {
		// Passes -1f as beam radius, -1 as charge ticks and non-projectile mode; the overload
		// below lets callers choose these values instead.
		return CeroVfx.fire(caster, style, from, dir, damage, length, -1f, -1, false);
	}

	/** Fire {@code style} with explicit beam width, charge time, and animated projectile mode. */
	public static CeroEntity fireStyled(LivingEntity caster, CeroStyle style, Vec3 from, Vec3 dir,
			float damage, double length, float beamRadius, int chargeTicks, boolean projectile) {
		return CeroVfx.fire(caster, style, from, dir, damage, length, beamRadius, chargeTicks,
				projectile);
	}

	/** Show-only visual of {@code style}; returns null when no style is given. */
	public static CeroEntity showStyled(LivingEntity caster, CeroStyle style, Vec3 from, Vec3 dir,
			double length, int chargeTicks, float scale) {
		if (style == null)
			return null;
		// The switch expression must cover every kind, so a new style kind fails to compile here
		// until it gets a branch.
		return switch (style.kind) {
			case BEAM -> CeroVfx.beam(caster, style, from, dir, length, -1, chargeTicks, scale);
			// With a positive charge a pulse is shown as a beam that stays active for
			// style.pulseActiveTicks(length) ticks; with zero or negative charge the plain pulse
			// visual is used at once.
			case PULSE -> chargeTicks > 0
					? CeroVfx.beam(caster, style, from, dir, length,
							style.pulseActiveTicks(length), chargeTicks, scale)
					: CeroVfx.pulse(caster, style, from, dir, length, scale);
			// Slashes go through the bolt visual with -1f for its radius argument.
			case SLASH -> CeroVfx.bolt(caster, style, from, dir, length, -1f, scale);
		};
	}

	/**
	 * True for each id listed in ALL, bases and paths alike.
	 */
	public static boolean isCeroSkill(String id) {
		return byId(id) != null;
	}

	public static boolean isPassive(String id) {
		Skill s = byId(id);
		return s != null && s.passive;
	}

	/**
	 * Path skills are built with assignable false, so cero_doble is assignable but cero_doble_beam
	 * is not.
	 */
	public static boolean isAssignable(String id) {
		Skill skill = byId(id);
		return skill != null && skill.assignable && !skill.passive;
	}

	/**
	 * True only for ids whose entry names a base skill.
	 */
	public static boolean isPathModifier(String id) {
		Skill skill = byId(id);
		return skill != null && !skill.pathBaseId.isEmpty();
	}

	/**
	 * True both for a base that has paths and for each of its paths: cero_doble and
	 * cero_doble_beam give true, mashiro_super_cero gives false.
	 */
	public static boolean isPathSelectionNode(String id) {
		String normalized = normalize(id);
		return hasPathModifiers(normalized) || !pathBaseId(normalized).isEmpty();
	}

	public static boolean hasPathModifiers(String baseId) {
		String normalized = normalize(baseId);
		// Without this early return, "" would equal the empty pathBaseId of every base skill and
		// wrongly report paths.
		if (normalized.isEmpty())
			return false;
		for (Skill skill : ALL)
			if (normalized.equals(skill.pathBaseId))
				return true;
		return false;
	}

	/**
	 * Unknown ids and base skills both yield "".
	 */
	public static String pathBaseId(String id) {
		Skill skill = byId(id);
		return skill != null && !skill.pathBaseId.isEmpty() ? skill.pathBaseId : "";
	}

	/**
	 * Maps a base or any of its paths to the base, for example cero_doble_beam and cero_doble both
	 * give cero_doble; skills with no paths give "".
	 */
	public static String selectionBaseFor(String id) {
		String normalized = normalize(id);
		if (hasPathModifiers(normalized))
			return normalized;
		String base = pathBaseId(normalized);
		return base.isEmpty() ? "" : base;
	}

	/** Exclusivity check between skills. */
	public static boolean violatesExclusivity(Iterable<String> unlocked, String skillId) {
		// Exclusivity is not enforced; always allowed.
		return false;
	}

	/** True when {@code variables} meet Kido, race and path requirements for unlocking. */
	public static boolean canUnlock(BleachcraftModVariables.PlayerVariables variables, String id) {
		Skill skill = byId(id);
		if (skill == null || variables == null)
			return false;
		// The 1e-6 tolerance absorbs rounding in the stat: a KidoStat of 11.9999995 still meets a
		// requirement of 12.
		if (variables.KidoStat + 1.0E-6 < skill.reqKido
				|| !isRaceEligible(variables, skill.id))
			return false;
		// A path's own race gate matches its base in ALL, so this base check only adds the rule
		// that the base must already be unlocked.
		return skill.pathBaseId.isEmpty() || isUnlocked(variables, skill.pathBaseId);
	}

	/** True when this Cero skill has been unlocked, including legacy Oscuras unlocks. */
	public static boolean isUnlocked(BleachcraftModVariables.PlayerVariables variables, String id) {
		String normalized = normalize(id);
		if (variables == null || normalized.isEmpty())
			return false;
		// The legacy list is consulted only for Cero Oscuras; every other id must appear in
		// CeroUnlocked.
		return csvContains(variables.CeroUnlocked, normalized)
				|| hasLegacyUnlock(variables, normalized);
	}

	/** A path is selectable only if it belongs to this base and both are unlocked and race-eligible. */
	public static boolean canSelectPath(BleachcraftModVariables.PlayerVariables variables,
			String baseId, String pathId) {
		String base = normalize(baseId);
		String path = normalize(pathId);
		if (variables == null || base.isEmpty() || path.isEmpty())
			return false;
		// The base itself must have paths and be both unlocked and race-eligible before any
		// choice, even the base, is allowed.
		if (!hasPathModifiers(base) || !isUnlocked(variables, base) || !isRaceEligible(variables, base))
			return false;
		// Choosing the base stands for the default, unmodified skill and needs no further checks.
		if (base.equals(path))
			return true;
		Skill pathSkill = byId(path);
		// Rejects a path id that is unknown or that belongs to another base, for example
		// la_mirada_slice under cero_doble.
		return pathSkill != null && base.equals(pathSkill.pathBaseId) && isUnlocked(variables, path)
				&& isRaceEligible(variables, path);
	}

	/**
	 * Returns the id to use for a base: its stored path when that choice is still valid, otherwise
	 * the normalized base.
	 */
	public static String selectedPathFor(BleachcraftModVariables.PlayerVariables variables,
			String baseId) {
		String base = normalize(baseId);
		if (!hasPathModifiers(base))
			return base;
		if (variables == null || !isUnlocked(variables, base))
			return base;
		// A missing entry yields null here; canSelectPath normalizes it to "" and returns false,
		// so the base is returned.
		String selected = pathSelectionsToMap(variables.CeroPathSelections).get(base);
		return canSelectPath(variables, base, selected) ? selected : base;
	}

	public static boolean isSelectedPath(BleachcraftModVariables.PlayerVariables variables,
			String id) {
		// With "cero_doble:cero_doble_beam" stored and both unlocked, cero_doble_beam is selected
		// and cero_doble is not; with nothing stored, cero_doble itself counts as selected.
		String base = selectionBaseFor(id);
		return !base.isEmpty() && normalize(id).equals(selectedPathFor(variables, base));
	}

	/**
	 * Works only on the CSV text, without checking that ids exist or are unlocked. Passing the
	 * base as the path, or a blank id, removes that base's entry. Setting cero_doble to
	 * cero_doble_beam on "la_mirada:la_mirada_slice" gives
	 * "la_mirada:la_mirada_slice,cero_doble:cero_doble_beam", and replacing an existing base keeps
	 * its position because the map is a LinkedHashMap.
	 */
	public static String setSelectedPath(String csv, String baseId, String pathId) {
		String base = normalize(baseId);
		String path = normalize(pathId);
		Map<String, String> selections = pathSelectionsToMap(csv);
		if (base.isEmpty() || path.isEmpty() || base.equals(path))
			selections.remove(base);
		else
			selections.put(base, path);
		return pathSelectionsToCsv(selections);
	}

	/** Treats Cero Oscuras as unlocked when it is listed in ArrancarKidoUnlocked. */
	public static boolean hasLegacyUnlock(BleachcraftModVariables.PlayerVariables variables,
			String id) {
		String normalized = normalize(id);
		// Applies to cero_oscuras alone; any other id returns false even if it is listed in
		// ArrancarKidoUnlocked.
		return variables != null && ID_CERO_OSCURAS.equals(normalized)
				&& csvContains(variables.ArrancarKidoUnlocked, normalized);
	}

	public static boolean isHollowArtsOscuras(BleachcraftModVariables.PlayerVariables variables) {
		// Unlike hasLegacyUnlock, this also requires the player to count as Arrancar at the time
		// of the call.
		return variables != null && isArrancar(variables)
				&& csvContains(variables.ArrancarKidoUnlocked, ID_CERO_OSCURAS);
	}

	public static boolean isRaceEligible(BleachcraftModVariables.PlayerVariables variables,
			String id) {
		Skill skill = byId(id);
		if (skill == null || variables == null)
			return false;
		// The gate is read from the catalog entry, so an unknown id or null variables has already
		// returned false above.
		return switch (skill.raceGate) {
			// Hollow-family races and Vizards both qualify for shared skills.
			case SHARED -> isHollowish(variables) || isVizard(variables);
			case ARRANCAR_ONLY -> isArrancar(variables);
			case ARRANCAR_OR_VIZARD -> isArrancar(variables) || isVizard(variables);
			case VIZARD_ONLY -> isVizard(variables);
		};
	}

	public static boolean isArrancar(BleachcraftModVariables.PlayerVariables v) {
		if (v == null)
			return false;
		String race = normalize(v.Race);
		// Substring matching means any race text containing "arrancar" qualifies.
		if (race.contains("arrancar"))
			return true;
		// A Hollow counts as Arrancar once ArrancarStage reaches 1, Resurreccion is set, or
		// RaceStateResolver accepts the rank.
		return race.contains("hollow")
				&& (v.ArrancarStage >= 1.0 || v.Resurreccion || RaceStateResolver.isArrancarRank(v.Rank));
	}

	public static boolean isHollowish(BleachcraftModVariables.PlayerVariables v) {
		if (v == null)
			return false;
		String race = normalize(v.Race);
		return race.contains("hollow") || race.contains("arrancar");
	}

	public static boolean isVizard(BleachcraftModVariables.PlayerVariables v) {
		if (v == null)
			return false;
		String race = normalize(v.Race);
		// A Shinigami counts as a Vizard only while VizardUnlocked is set.
		return race.contains("vizard") || (race.contains("shinigami") && v.VizardUnlocked);
	}

	public static boolean requiresVizardMask(BleachcraftModVariables.PlayerVariables v, String id) {
		// Applies to every Cero id, not just Mashiro Super Cero, but only for Vizards whose race
		// text names neither hollow nor arrancar.
		return v != null && isVizard(v) && !isHollowish(v) && isCeroSkill(id);
	}

	static String normalize(String id) {
		// Locale.ROOT keeps lowercasing the same on every system locale, for example Turkish rules
		// would turn "I" into a dotless i.
		return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
	}

	private static boolean csvContains(String csv, String id) {
		String normalized = normalize(id);
		if (csv == null || normalized.isEmpty())
			return false;
		// Quote characters are removed anywhere in the text before splitting, and each entry is
		// normalized, so case and spaces around commas do not affect matches.
		String clean = csv.replace("\"", "").trim();
		if (clean.isEmpty())
			return false;
		for (String entry : clean.split(",")) {
			if (normalized.equals(normalize(entry)))
				return true;
		}
		return false;
	}

	private static Map<String, String> pathSelectionsToMap(String csv) {
		Map<String, String> selections = new LinkedHashMap<>();
		if (csv == null)
			return selections;
		String clean = csv.replace("\"", "").trim();
		if (clean.isEmpty())
			return selections;
		for (String entry : clean.split(",")) {
			String trimmed = entry.trim();
			int sep = trimmed.indexOf(':');
			// Skips entries with no colon, a leading colon or a trailing colon such as
			// "cero_doble:"; only the first colon splits, so "a:b:c" maps a to "b:c".
			if (sep <= 0 || sep >= trimmed.length() - 1)
				continue;
			String base = normalize(trimmed.substring(0, sep));
			String path = normalize(trimmed.substring(sep + 1));
			if (!base.isEmpty() && !path.isEmpty())
				selections.put(base, path);
		}
		return selections;
	}

	private static String pathSelectionsToCsv(Map<String, String> selections) {
		if (selections == null || selections.isEmpty())
			return "";
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : selections.entrySet()) {
			String base = normalize(entry.getKey());
			String path = normalize(entry.getValue());
			// Blank pairs and base-to-itself pairs are dropped, so the base-as-path default is
			// never written out.
			if (base.isEmpty() || path.isEmpty() || base.equals(path))
				continue;
			// The comma goes only between written pairs, so skipped entries leave no empty fields.
			if (!builder.isEmpty())
				builder.append(",");
			builder.append(base).append(":").append(path);
		}
		return builder.toString();
	}

}

/*
 * Builds the fixed catalogue of Hollow story missions once, at class load. It has a hand-made Demi
 * line, one line for each beast, adjuchas and vasto evolution tree, and a single Menos line; each
 * tree line is a run of phase missions followed by an evolution mission. Each registry's tree type
 * is flattened into a TreeView so that treeLine can build every stage the same way, and finish
 * then stamps completion flags and final rewards onto each line. The static fields depend on
 * declaration order: LINES must exist before BY_ID and HUNT_KEYS read it. Lookups and text helpers
 * only read these unmodifiable structures.
 */
package net.mcreator.bleachcraft.story.hollow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.ability.hollow.HollowPrey;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionTree;

import org.jspecify.annotations.Nullable;

public final class HollowMissionData {

	public static final String AIZEN_MEET = "vasto.aizen_meet";

	public static final String AIZEN_DEFEAT = "vasto.aizen_defeat";

	/**
	 * Used as the required count of the aizen_defeat step in the Vasto evolution mission.
	 */
	public static final int AIZEN_WINS = 3;

	public static final String MENOS_FOREST_MARKER = "hollow_menos_forest";

	public static final String AIZEN_MARKER = "hollow_aizen";

	public static final String HUECO_MUNDO = "bleachcraft:hueco_mundo";

	/**
	 * from and to are the stage's level bounds, and the last evolveLevels of that range are kept
	 * for the evolution mission. For BEAST, 5 to 15 minus 2 leaves 8 levels for its phases.
	 */
	public enum Stage {
		DEMI("demi", "Demi-Hollow", 1, 5, 0),
		BEAST("beast", "Beast Hollow", 5, 15, 2),
		GILLIAN("gillian", "Menos Grande", 15, 25, 2),
		ADJUCHAS("adjuchas", "Adjuchas", 25, 30, 1),
		VASTO("vasto", "Vasto Lorde", 30, 35, 1);

		public final String id;

		public final String rank;

		public final int from;

		public final int to;

		public final int evolveLevels;

		Stage(String id, String rank, int from, int to, int evolveLevels) {
			this.id = id;
			this.rank = rank;
			this.from = from;
			this.to = to;
			this.evolveLevels = evolveLevels;
		}

		/**
		 * Matches the display rank exactly and case-sensitively, and returns null when no stage
		 * carries that rank.
		 */
		public static @Nullable Stage ofRank(String rank) {
			for (Stage stage : values())
				if (stage.rank.equals(rank))
					return stage;
			return null;
		}
	}

	public enum Source {
		TASK, TRAITS, CAPSTONE, EVOLVE, KEYED, KILL
	}

	/**
	 * For tree tasks, ref repeats the task id and type and target come from the tree. The short
	 * constructor leaves type and target empty, so trial() is false and markerOf can match such
	 * steps only through their key.
	 */
	public record Step(String id, Source source, String key, int count, String text, String ref, String type,
					   String target) {
		Step(String id, Source source, String key, int count, String text, String ref) {
			this(id, source, key, count, text, ref, "", "");
		}

		public boolean trial() {
			// Any task type ending in "survive" counts as a trial, whatever precedes it.
			return type.endsWith("survive");
		}
	}

	/**
	 * A step's world marker: Menos' forest, Aizen's meeting. "" when none.
	 */
	public static String markerOf(Step step) {
		// The forest target is checked before the Aizen keys, so a step matching both gets the
		// forest marker.
		if ("gillian_forest".equals(step.target()))
			return MENOS_FOREST_MARKER;
		if (AIZEN_MEET.equals(step.key()) || AIZEN_DEFEAT.equals(step.key()))
			return AIZEN_MARKER;
		return "";
	}

	/** Whether a step key belongs to a hunting step (a kill, or a task with prey to hunt). */
	public static boolean huntsPrey(String key) {
		return HUNT_KEYS.contains(key);
	}

	public record Mission(String id, String arc, Stage stage, String lineage, int phase, String title, String chapter,
						  int level, List<Step> steps, List<String> flags, String reward) {

		/**
		 * Slashes become dots, so "hollow_beast/oni_1" gives "hollow_beast.oni_1.done".
		 */
		public String doneFlag() {
			return id.replace('/', '.') + ".done";
		}

		public String langPrefix() {
			return "quest.bleachcraft." + id.replace('/', '.');
		}
	}

	/**
	 * Demi and Menos lines have an empty lineage, which lets line() return them for any lineage
	 * asked.
	 */
	public record Line(String arc, Stage stage, String lineage, String name, List<Mission> missions) {
	}

	public static String stageCompleteFlag(Stage stage) {
		return "hollow_" + stage.id + ".complete";
	}

	/**
	 * These initialisers run in declaration order, so build() must not touch BY_ID or HUNT_KEYS,
	 * which are still null while it runs.
	 */
	private static final List<Line> LINES = build();

	private static final Map<String, Mission> BY_ID = index();

	/** Every hunting step key, read off the missions. */
	private static final Set<String> HUNT_KEYS = huntKeys();

	private static Set<String> huntKeys() {
		Set<String> keys = new HashSet<>();
		for (Line line : LINES)
			for (Mission mission : line.missions())
				for (Step step : mission.steps())
					if (step.source() == Source.KILL
							|| step.source() == Source.TASK && HollowPreySpawner.preyStep(step.type()))
						keys.add(step.key());
		// Copied to an immutable set so callers of huntsPrey cannot alter it.
		return Set.copyOf(keys);
	}

	private HollowMissionData() {
	}

	public static List<Line> lines() {
		return LINES;
	}

	public static @Nullable Mission mission(String id) {
		// A null id returns null without reaching the map.
		return id == null ? null : BY_ID.get(id);
	}

	/** Every mission, by id, in line order. */
	public static Map<String, Mission> missions() {
		return BY_ID;
	}

	/** The line for a stage (and lineage), or null if there is none. */
	public static @Nullable Line line(Stage stage, String lineage) {
		// The first match in build order wins; a line with no lineage matches any requested
		// lineage.
		for (Line line : LINES)
			if (line.stage() == stage && (line.lineage().isEmpty() || line.lineage().equals(lineage)))
				return line;
		return null;
	}

	/**
	 * The lineage of a form or tree id: the id lowercased, without the stage prefix,
	 * e.g. "beast_oni" -> "oni". "" for null.
	 */
	public static String lineageOf(Stage stage, @Nullable String formOrTree) {
		if (formOrTree == null)
			return "";
		// Trimming and lowercasing happen before the prefix check, so " Beast_Oni " for BEAST
		// gives "oni"; an id without the prefix comes back whole, lowercased.
		String id = formOrTree.trim().toLowerCase(Locale.ROOT);
		String prefix = stage.id + "_";
		return id.startsWith(prefix) ? id.substring(prefix.length()) : id;
	}

	/**
	 * The level each phase of a stage ends on: {@code stage.to - stage.evolveLevels}
	 * spread over the phases, rounding up to the front. The evolution is its own
	 * level at the end.
	 */
	public static int[] phaseLevels(Stage stage, int phases) {
		// With BEAST and 3 phases, span is 15-5-2=8, so each phase gets 2 levels and the first
		// 8%3=2 phases get one extra; the result is 8, 11, 13, and the 2 evolve levels then reach
		// 15.
		int span = stage.to - stage.from - stage.evolveLevels;
		int[] out = new int[phases];
		int level = stage.from;
		for (int p = 0; p < phases; p++)
			out[p] = level += span / phases + (p < span % phases ? 1 : 0);
		return out;
	}

	/** A plain-text hint of what the mission asks. */
	public static String summary(Mission mission) {
		// Demi missions hold a single step; the move variant is told apart by the trailing "2" of
		// the demi.move_2 key.
		if (mission.stage() == Stage.DEMI)
			return mission.steps().getFirst().source() == Source.KILL ? "Kill Hollows anywhere."
					: mission.steps().getFirst().key().endsWith("2")
					? "Use your second move (slot 2). Any use counts."
					: "Use your first move (slot 1). Any use counts.";
		// Phase 0 marks an evolution mission; Demi missions also have phase 0 but have already
		// returned above.
		if (mission.phase() == 0) {
			if (mission.stage() == Stage.VASTO)
				return "Unlock the last trait in the Evolution screen (U). Then go to Hueco Mundo; Aizen appears ahead of you. Bring him to half health three times.";
			return "Unlock the last trait, then evolve. Both are in the Evolution screen (U).";
		}
		StringBuilder out = new StringBuilder();
		boolean forest = false, hunt = false, trial = false;
		// The flags collect over all steps; forest and themed prey exclude each other per step,
		// while trial is checked independently.
		for (Step step : mission.steps()) {
			String t = step.target();
			if ("gillian_forest".equals(t))
				forest = true;
			else if (HollowPrey.isThemed(t))
				hunt = true;
			if (step.trial())
				trial = true;
		}
		if (forest)
			out.append(
					"Go to the Menos Forest under the sands of Hueco Mundo (follow the arrow) and kill the Gillians there. ");
		if (hunt)
			out.append("The enemies to hunt come to you in the Human World and Hueco Mundo. ");
		if (trial)
			out.append("The trial starts by itself once the other tasks are done. ");
		// Always appended, matching the 2-point traits step that treeLine adds to every phase
		// mission.
		out.append("Then spend this phase's 2 trait points in the Evolution screen (U).");
		return out.toString();
	}

	/** The tree fields every registry flattens to, whatever its own types. */
	private record TreeView(String id, String name, String capstone, List<String> phaseTitles,
							List<List<String[]>> tasks) {
	}

	/**
	 * The order of adds fixes the order of lines(), of missions() and of the first match in
	 * line(); Menos has a single tree and gets no lineage.
	 */
	private static List<Line> build() {
		List<Line> lines = new ArrayList<>();
		lines.add(demi());
		for (BeastEvolutionTree tree : BeastEvolutionRegistry.getTrees())
			lines.add(treeLine(Stage.BEAST, beast(tree), true));
		lines.add(treeLine(Stage.GILLIAN, menos(MenosEvolutionRegistry.getTree()), false));
		for (AdjuchasEvolutionTree tree : AdjuchasEvolutionRegistry.getTrees())
			lines.add(treeLine(Stage.ADJUCHAS, adjuchas(tree), true));
		for (VastoEvolutionTree tree : VastoEvolutionRegistry.getTrees())
			lines.add(treeLine(Stage.VASTO, vasto(tree), true));
		return Collections.unmodifiableList(lines);
	}

	private static Map<String, Mission> index() {
		// LinkedHashMap keeps line order; a repeated id would overwrite the earlier mission's
		// value.
		Map<String, Mission> out = new LinkedHashMap<>();
		for (Line line : LINES)
			for (Mission mission : line.missions())
				out.put(mission.id(), mission);
		return Collections.unmodifiableMap(out);
	}

	private static Line demi() {
		String arc = "hollow_demi";
		List<Mission> missions = new ArrayList<>();
		// Demi missions use levels 2 to 5 and ids such as "hollow_demi/hunger"; each has one step.
		missions.add(handMade(arc, "hunger", "First Hunger", 2,
				new Step("hunt", Source.KILL, "", 3, "Kill Hollows anywhere", "")));
		missions.add(handMade(arc, "voice", "First Move", 3,
				new Step("move", Source.KEYED, "demi.move_1", 5, "Use your first move (slot 1)", "")));
		missions.add(handMade(arc, "shape", "Second Move", 4,
				new Step("move", Source.KEYED, "demi.move_2", 5, "Use your second move (slot 2)", "")));
		missions.add(handMade(arc, "devour", "Devour", 5,
				new Step("hunt", Source.KILL, "", 12, "Kill Hollows anywhere", "")));
		return new Line(arc, Stage.DEMI, "", "Demi-Hollow", finish(missions, Stage.DEMI, "Rank: Beast Hollow"));
	}

	private static Mission handMade(String arc, String name, String title, int level, Step step) {
		return new Mission(arc + "/" + name, arc, Stage.DEMI, "", 0, title, title, level, List.of(step), List.of(),
				"Level " + level);
	}

	/** A tree's phase quests plus its evolution, in the stage's line. */
	private static Line treeLine(Stage stage, TreeView tree, boolean perLineage) {
		// For an oni beast tree, arc is "hollow_beast_oni" and mission ids are
		// "hollow_beast/oni_1" and so on; Menos uses "gillian" as the file part.
		String lineage = perLineage ? lineageOf(stage, tree.id()) : "";
		String arc = "hollow_" + stage.id + (lineage.isEmpty() ? "" : "_" + lineage);
		String file = lineage.isEmpty() ? stage.id : lineage;
		int phases = tree.phaseTitles().size();
		int[] levels = phaseLevels(stage, phases);
		List<Mission> missions = new ArrayList<>();
		for (int p = 1; p <= phases; p++) {
			List<Step> steps = new ArrayList<>();
			for (String[] t : tree.tasks().get(p - 1))
				steps.add(new Step(t[0], Source.TASK, stage.id + "." + t[0], Integer.parseInt(t[2]), t[1], t[0], t[3],
						t[4]));
			// ref holds the phase number as text, and the key is made unique per phase, such as
			// "beast.traits_2".
			steps.add(new Step("traits", Source.TRAITS, stage.id + ".traits_" + p, 2, "Spend 2 trait points (U)",
					Integer.toString(p)));
			String title = tree.phaseTitles().get(p - 1);
			missions.add(new Mission("hollow_" + stage.id + "/" + file + "_" + p, arc, stage, lineage, p, title,
					"Phase " + p, levels[p - 1], steps, List.of(), "Level " + levels[p - 1]));
		}
		List<Step> evolve = new ArrayList<>();
		evolve.add(new Step("capstone", Source.CAPSTONE, stage.id + ".capstone", 1,
				"Unlock " + tree.capstone() + " (U)", ""));
		String evolveTitle, reward;
		// default covers VASTO, since build never passes DEMI here; only that branch replaces the
		// evolve step with the two Aizen steps.
		switch (stage) {
			case BEAST -> {
				evolve.add(new Step("evolve", Source.EVOLVE, stage.id + ".evolve", 1,
						"Evolve into a Menos Grande (U)", ""));
				evolveTitle = "Menos Grande";
				reward = "Rank: Menos Grande";
			}
			case GILLIAN -> {
				evolve.add(new Step("evolve", Source.EVOLVE, stage.id + ".evolve", 1, "Evolve into an Adjuchas (U)",
						""));
				evolveTitle = "Adjuchas";
				reward = "Rank: Adjuchas";
			}
			case ADJUCHAS -> {
				evolve.add(new Step("evolve", Source.EVOLVE, stage.id + ".evolve", 1,
						"Evolve into a Vasto Lorde (U)", ""));
				evolveTitle = "Vasto Lorde";
				reward = "Rank: Vasto Lorde";
			}
			default -> {
				evolve.add(new Step("aizen_meet", Source.KEYED, AIZEN_MEET, 1, "Go to Hueco Mundo and meet Aizen", ""));
				evolve.add(new Step("aizen_defeat", Source.KEYED, AIZEN_DEFEAT, AIZEN_WINS, "Bring Aizen to half health", ""));
				evolveTitle = "The Mask Tears";
				reward = "Rank: Arrancar";
			}
		}
		// The evolution mission has phase 0, which summary relies on, and sits at the stage's top
		// level.
		missions.add(new Mission("hollow_" + stage.id + "/" + file + "_evolve", arc, stage, lineage, 0, evolveTitle,
				"Evolve", stage.to, evolve, List.of(), "Level " + stage.to));
		return new Line(arc, stage, lineage, tree.name(), finish(missions, stage, reward));
	}

	/** Each mission earns its own completion flag; the line's last one earns the stage flag. */
	private static List<Mission> finish(List<Mission> missions, Stage stage, String lastReward) {
		List<Mission> out = new ArrayList<>();
		for (int i = 0; i < missions.size(); i++) {
			Mission m = missions.get(i);
			boolean last = i == missions.size() - 1;
			List<String> flags = new ArrayList<>();
			flags.add(m.doneFlag());
			if (last)
				flags.add(stageCompleteFlag(stage));
			String reward = last ? m.reward() + "|" + lastReward : m.reward();
			out.add(new Mission(m.id(), m.arc(), m.stage(), m.lineage(), m.phase(), m.title(), m.chapter(), m.level(),
					m.steps(), List.copyOf(flags), reward));
		}
		return Collections.unmodifiableList(out);
	}

	private static TreeView beast(BeastEvolutionTree tree) {
		List<String> titles = new ArrayList<>();
		List<List<String[]>> tasks = new ArrayList<>();
		for (BeastEvolutionTree.Phase phase : tree.phases) {
			titles.add(phase.title);
			List<String[]> list = new ArrayList<>();
			for (BeastEvolutionTree.Task t : tree.getTasksForPhase(phase.phase))
				list.add(new String[]{t.id, t.title, Integer.toString(t.count), t.type, t.target});
			tasks.add(list);
		}
		// Beast trees take their variant as the id, which lineageOf then reduces to the lineage.
		return new TreeView(tree.variant, tree.displayName, tree.capstoneTitle, titles, tasks);
	}

	private static TreeView menos(MenosEvolutionTree tree) {
		List<String> titles = new ArrayList<>();
		List<List<String[]>> tasks = new ArrayList<>();
		for (MenosEvolutionTree.Phase phase : tree.phases) {
			titles.add(phase.title);
			List<String[]> list = new ArrayList<>();
			for (MenosEvolutionTree.Task t : tree.getTasksForPhase(phase.phase))
				list.add(new String[]{t.id, t.title, Integer.toString(t.count), t.type, t.target});
			tasks.add(list);
		}
		// Menos trees supply no display name here, so the line name is fixed.
		return new TreeView(tree.id, "Menos Grande", tree.capstoneTitle, titles, tasks);
	}

	private static TreeView adjuchas(AdjuchasEvolutionTree tree) {
		List<String> titles = new ArrayList<>();
		List<List<String[]>> tasks = new ArrayList<>();
		for (AdjuchasEvolutionTree.Phase phase : tree.phases) {
			titles.add(phase.title);
			List<String[]> list = new ArrayList<>();
			for (AdjuchasEvolutionTree.Task t : tree.getTasksForPhase(phase.phase))
				list.add(new String[]{t.id, t.title, Integer.toString(t.count), t.type, t.target});
			tasks.add(list);
		}
		return new TreeView(tree.id, tree.displayName, tree.capstoneTitle, titles, tasks);
	}

	private static TreeView vasto(VastoEvolutionTree tree) {
		List<String> titles = new ArrayList<>();
		List<List<String[]>> tasks = new ArrayList<>();
		for (VastoEvolutionTree.Phase phase : tree.phases) {
			titles.add(phase.title);
			List<String[]> list = new ArrayList<>();
			for (VastoEvolutionTree.Task t : tree.getTasksForPhase(phase.phase))
				list.add(new String[]{t.id, t.title, Integer.toString(t.count), t.type, t.target});
			tasks.add(list);
		}
		// A null or blank capstone title falls back to "the Vasto Crown" for the capstone step
		// text.
		String capstone = tree.capstoneTitle != null && !tree.capstoneTitle.isBlank()
				? tree.capstoneTitle : "the Vasto Crown";
		return new TreeView(tree.id, tree.displayName, capstone, titles, tasks);
	}
}

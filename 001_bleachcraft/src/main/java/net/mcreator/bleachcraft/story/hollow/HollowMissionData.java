package net.mcreator.bleachcraft.story.hollow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

/**
 * The Hollow mission chain, derived from the evolution trees: one line per stage and
 * lineage, each a run of phase missions closed by an evolve mission.
 */
public final class HollowMissionData {

	/** Step key for meeting Aizen in Hueco Mundo. */
	public static final String AIZEN_MEET = "vasto.aizen_meet";
	/** Step key for defeating Aizen. */
	public static final String AIZEN_DEFEAT = "vasto.aizen_defeat";
	/** Wins asked of {@link #AIZEN_DEFEAT}. */
	public static final int AIZEN_WINS = 3;
	/** Marker of the Menos Forest. */
	public static final String MENOS_FOREST_MARKER = "hollow_menos_forest";
	/** Marker of Aizen. */
	public static final String AIZEN_MARKER = "hollow_aizen";

	/** Dimension id of Hueco Mundo. */
	public static final String HUECO_MUNDO = "bleachcraft:hueco_mundo";

	/**
	 * One rank's segment of the chain, with its level range.
	 */
	public enum Stage {
		/**
		 * Each stage starts at the level where the one before ends, so the chain runs from level 1
		 * to 35 without gaps.
		 */
		DEMI("demi", "Demi-Hollow", 1, 5, 0),
		BEAST("beast", "Beast Hollow", 5, 15, 2),
		GILLIAN("gillian", "Menos Grande", 15, 25, 2),
		ADJUCHAS("adjuchas", "Adjuchas", 25, 30, 1),
		VASTO("vasto", "Vasto Lorde", 30, 35, 1);

		/** Short id used in arcs, mission ids and step keys. */
		public final String id;
		/** The rank held during this stage. */
		public final String rank;
		/** First level of the stage. */
		public final int from;
		/** Level the stage ends at. */
		public final int to;
		/** Levels kept back from the phases for evolving. */
		public final int evolveLevels;

		Stage(String id, String rank, int from, int to, int evolveLevels) {
			this.id = id;
			this.rank = rank;
			this.from = from;
			this.to = to;
			this.evolveLevels = evolveLevels;
		}

		/**
		 * Matches the display rank exactly, case included; an unknown rank gives null.
		 */
		public static @Nullable Stage ofRank(String rank) {
			for (Stage stage : values()) {
				if (stage.rank.equals(rank))
					return stage;
			}
			return null;
		}
	}

	/**
	 * What a step counts.
	 */
	public enum Source {
		/** A task from the evolution tree. */
		TASK,
		/** The phase's trait points. */
		TRAITS,
		/** The lineage's capstone trait. */
		CAPSTONE,
		/** Evolving to the next rank. */
		EVOLVE,
		/** A story key counted towards a target. */
		KEYED,
		/** Killing Hollows. */
		KILL
	}

	/**
	 * One objective of a mission.
	 *
	 * @param key the key the step is tracked under; empty for a KILL step.
	 */
	public record Step(String id, Source source, String key, int count, String text, String ref, String type,
			String target) {
		Step(String id, Source source, String key, int count, String text, String ref) {
			this(id, source, key, count, text, ref, "", "");
		}

		/** Whether the step is a survival trial. */
		public boolean trial() {
			// Any type ending in "survive" counts as a trial, whatever comes before it.
			return type.endsWith("survive");
		}
	}

	/** The marker a step points at; empty if it has none. */
	public static String markerOf(Step step) {
		// A forest target takes precedence over the Aizen keys when both match.
		if ("gillian_forest".equals(step.target()))
			return MENOS_FOREST_MARKER;
		if (AIZEN_MEET.equals(step.key()) || AIZEN_DEFEAT.equals(step.key()))
			return AIZEN_MARKER;
		return "";
	}

	/**
	 * One mission.
	 *
	 * @param flags  the done flag first, then the stage's completion flag on a line's last mission.
	 * @param reward the reward text, display-only.
	 */
	public record Mission(String id, String arc, Stage stage, String lineage, int phase, String title, String chapter,
			int level, List<Step> steps, List<String> flags, String reward) {
		public String doneFlag() {
			// Slashes become dots, so "hollow_demi/hunger" gives "hollow_demi.hunger.done".
			return id.replace('/', '.') + ".done";
		}

		/** Translation key prefix of the mission. */
		public String langPrefix() {
			return "quest.bleachcraft." + id.replace('/', '.');
		}
	}

	/**
	 * One line of the chain: the missions a single lineage climbs through a stage.
	 */
	public record Line(String arc, Stage stage, String lineage, String name, List<Mission> missions) {
	}

	/** Flag set when a stage's last mission is finished. */
	public static String stageCompleteFlag(Stage stage) {
		return "hollow_" + stage.id + ".complete";
	}

	// --- the chain --------------------------------------------------------------

	private static final List<Line> LINES = build();
	/**
	 * Must come after LINES, because static fields are set in textual order and index() reads
	 * LINES.
	 */
	private static final Map<String, Mission> BY_ID = index();

	private HollowMissionData() {
	}

	/**
	 * The whole chain, line by line.
	 */
	public static List<Line> lines() {
		return LINES;
	}

	public static @Nullable Mission mission(String id) {
		return id == null ? null : BY_ID.get(id);
	}

	public static Map<String, Mission> missions() {
		return BY_ID;
	}

	/** The line that climbs {@code stage} on this lineage; null if there is none. */
	public static @Nullable Line line(Stage stage, String lineage) {
		for (Line line : LINES) {
			// A line with an empty lineage, such as Demi or Gillian, matches any lineage asked
			// for. Lines are searched in build order, so the first match wins.
			if (line.stage() == stage && (line.lineage().isEmpty() || line.lineage().equals(lineage)))
				return line;
		}
		return null;
	}

	/** The lineage of a form or tree id, without the stage prefix: {@code adjuchas_lava} -> {@code lava}. */
	public static String lineageOf(Stage stage, @Nullable String formOrTree) {
		if (formOrTree == null)
			return "";
		String id = formOrTree.trim().toLowerCase(Locale.ROOT);
		String prefix = stage.id + "_";
		// Only one leading stage prefix is removed, and the id is lower-cased even when it has no
		// prefix: "Adjuchas_Lava" gives "lava", and "lava" stays "lava".
		return id.startsWith(prefix) ? id.substring(prefix.length()) : id;
	}

	/**
	 * Level reached after each of {@code phases} phases, spreading the levels from
	 * {@link Stage#from} up to {@link Stage#to} minus {@link Stage#evolveLevels} evenly.
	 */
	public static int[] phaseLevels(Stage stage, int phases) {
		// The span excludes the evolve levels, so the phases stop short of the stage's end level.
		// The evolve mission uses that end level.
		int span = stage.to - stage.from - stage.evolveLevels;
		int[] out = new int[phases];
		int level = stage.from;
		for (int p = 0; p < phases; p++) {
			// The remainder is given one level at a time to the earliest phases. For example,
			// Beast with 4 phases has span 15-5-2 = 8, giving levels 7, 9, 11, 13. With span 10
			// over 4 phases it would give +3, +3, +2, +2. With phases 0 the array is empty and the
			// loop never divides.
			level += span / phases + (p < span % phases ? 1 : 0);
			out[p] = level;
		}
		return out;
	}

	/** What a mission asks, in a few sentences. */
	public static String summary(Mission mission) {
		if (mission.stage() == Stage.DEMI) {
			// Each Demi mission has exactly one step. A keyed step whose key ends in "2" is the
			// slot-2 mission.
			Step step = mission.steps().getFirst();
			if (step.source() == Source.KILL)
				return "Kill Hollows anywhere.";
			return step.key().endsWith("2") ? "Use your second move (slot 2) on enemies."
					: "Use your first move (slot 1) on enemies.";
		}
		// Phase 0 outside Demi is always the evolve mission that closes a line.
		if (mission.phase() == 0) {
			if (mission.stage() == Stage.VASTO)
				return "Unlock the last trait in the Evolution screen (U). Aizen then waits for you in Hueco Mundo: follow the arrow. Beat him three times.";
			return "Unlock the last trait, then evolve. Both are in the Evolution screen (U).";
		}

		StringBuilder out = new StringBuilder();
		boolean forest = false, hunt = false, trial = false;
		for (Step step : mission.steps()) {
			String target = step.target();
			// Forest and themed hunts are exclusive per step, while a trial can be combined with
			// either.
			if ("gillian_forest".equals(target))
				forest = true;
			else if (HollowPrey.isThemed(target))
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
			out.append(
					"Start the trial in the Evolution screen (U) once the other tasks are done. ");
		out.append("Then spend this phase's 2 trait points in the Evolution screen (U).");
		return out.toString();
	}

	// --- build ------------------------------------------------------------------

	/**
	 * An evolution tree's shape, whichever tree type produced it. Each task is
	 * {id, title, count, type, target}.
	 */
	private record TreeView(String id, String name, String capstone, List<String> phaseTitles,
			List<List<String[]>> tasks) {
	}

	private static List<Line> build() {
		List<Line> lines = new ArrayList<>();
		// The build order sets the order of lines() and of missions(), and line() depends on that
		// order when it searches.
		lines.add(demi());
		for (BeastEvolutionTree tree : BeastEvolutionRegistry.getTrees())
			lines.add(treeLine(Stage.BEAST, beast(tree), true));
		// Menos uses a single shared tree, so its line has no lineage and serves every lineage.
		lines.add(treeLine(Stage.GILLIAN, menos(MenosEvolutionRegistry.getTree()), false));
		for (AdjuchasEvolutionTree tree : AdjuchasEvolutionRegistry.getTrees())
			lines.add(treeLine(Stage.ADJUCHAS, adjuchas(tree), true));
		for (VastoEvolutionTree tree : VastoEvolutionRegistry.getTrees())
			lines.add(treeLine(Stage.VASTO, vasto(tree), true));
		return Collections.unmodifiableList(lines);
	}

	private static Map<String, Mission> index() {
		Map<String, Mission> out = new LinkedHashMap<>();
		for (Line line : LINES) {
			for (Mission mission : line.missions())
				out.put(mission.id(), mission);
		}
		return Collections.unmodifiableMap(out);
	}

	/**
	 * The hand-made Demi-Hollow line: four missions.
	 */
	private static Line demi() {
		String arc = "hollow_demi";
		List<Mission> missions = new ArrayList<>();
		missions.add(handMade(arc, "hunger", "First Hunger", 2,
				new Step("hunt", Source.KILL, "", 3, "Kill Hollows", "")));
		missions.add(handMade(arc, "voice", "A Hollow's Voice", 3,
				new Step("move", Source.KEYED, "demi.move_1", 5, "Use your first move (slot 1)", "")));
		missions.add(handMade(arc, "shape", "A Hollow's Shape", 4,
				new Step("move", Source.KEYED, "demi.move_2", 5, "Use your second move (slot 2)", "")));
		missions.add(handMade(arc, "devour", "Devour", 5,
				new Step("hunt", Source.KILL, "", 12, "Kill Hollows", "")));
		return new Line(arc, Stage.DEMI, "", "Demi-Hollow",
				finish(missions, Stage.DEMI, "Rank: Beast Hollow"));
	}

	private static Mission handMade(String arc, String name, String title, int level, Step step) {
		// Hand-made missions carry phase 0 and no flags until finish() adds them.
		return new Mission(arc + "/" + name, arc, Stage.DEMI, "", 0, title, title, level, List.of(step),
				List.of(), "Level " + level);
	}

	/**
	 * One line, derived from an evolution tree: one mission per phase, then an evolve
	 * mission that closes the line.
	 */
	private static Line treeLine(Stage stage, TreeView tree, boolean perLineage) {
		String lineage = perLineage ? lineageOf(stage, tree.id()) : "";
		// Both arc and file name omit the lineage when it is empty. For example, lineage "lava" on
		// Adjuchas gives arc hollow_adjuchas_lava and ids like hollow_adjuchas/lava_1.
		String arc = "hollow_" + stage.id + (lineage.isEmpty() ? "" : "_" + lineage);
		String file = lineage.isEmpty() ? stage.id : lineage;
		int phases = tree.phaseTitles().size();
		int[] levels = phaseLevels(stage, phases);

		List<Mission> missions = new ArrayList<>();
		for (int p = 1; p <= phases; p++) {
			List<Step> steps = new ArrayList<>();
			// This assumes tasks.get(i) belongs to phaseTitles.get(i). Each task array is laid out
			// as {id, title, count, type, target}, and the count must be parsable as an int or the
			// class fails to initialise.
			for (String[] task : tree.tasks().get(p - 1)) {
				steps.add(new Step(task[0], Source.TASK, stage.id + "." + task[0],
						Integer.parseInt(task[2]), task[1], task[0], task[3], task[4]));
			}
			// Every phase ends with a 2-point trait step keyed by phase number. summary() depends
			// on that amount.
			steps.add(new Step("traits", Source.TRAITS, stage.id + ".traits_" + p, 2,
					"Spend 2 trait points (U)", Integer.toString(p)));
			String title = tree.phaseTitles().get(p - 1);
			// Mission ids must be unique across all lines, because index() keeps only the last
			// mission for a duplicate id.
			missions.add(new Mission("hollow_" + stage.id + "/" + file + "_" + p, arc, stage, lineage, p,
					title, "Phase " + p, levels[p - 1], steps, List.of(), "Level " + levels[p - 1]));
		}

		List<Step> evolve = new ArrayList<>();
		evolve.add(new Step("capstone", Source.CAPSTONE, stage.id + ".capstone", 1,
				"Unlock " + tree.capstone() + " (U)", ""));
		String evolveTitle, reward;
		switch (stage) {
			case BEAST -> {
				evolve.add(new Step("evolve", Source.EVOLVE, stage.id + ".evolve", 1,
						"Evolve into a Menos Grande (U)", ""));
				evolveTitle = "Menos Grande";
				reward = "Rank: Menos Grande";
			}
			case GILLIAN -> {
				evolve.add(new Step("evolve", Source.EVOLVE, stage.id + ".evolve", 1,
						"Evolve into an Adjuchas (U)", ""));
				evolveTitle = "Adjuchas";
				reward = "Rank: Adjuchas";
			}
			case ADJUCHAS -> {
				evolve.add(new Step("evolve", Source.EVOLVE, stage.id + ".evolve", 1,
						"Evolve into a Vasto Lorde (U)", ""));
				evolveTitle = "Vasto Lorde";
				reward = "Rank: Vasto Lorde";
			}
			// VASTO is the only stage that reaches this branch, since DEMI lines are built by hand
			// and never pass through treeLine.
			default -> {
				// Vasto Lorde has no next rank to evolve into: the line ends with Aizen.
				evolve.add(new Step("aizen_meet", Source.KEYED, AIZEN_MEET, 1,
						"Meet Aizen in Hueco Mundo", ""));
				evolve.add(new Step("aizen_defeat", Source.KEYED, AIZEN_DEFEAT, AIZEN_WINS,
						"Defeat Aizen", ""));
				evolveTitle = "The Mask Tears";
				reward = "Rank: Arrancar";
			}
		}
		missions.add(new Mission("hollow_" + stage.id + "/" + file + "_evolve", arc, stage, lineage, 0,
				evolveTitle, "Evolve", stage.to, evolve, List.of(), "Level " + stage.to));

		return new Line(arc, stage, lineage, tree.name(), finish(missions, stage, reward));
	}

	private static List<Mission> finish(List<Mission> missions, Stage stage, String lastReward) {
		List<Mission> out = new ArrayList<>();
		for (int i = 0; i < missions.size(); i++) {
			Mission m = missions.get(i);
			boolean last = i == missions.size() - 1;
			List<String> flags = new ArrayList<>();
			// The done flag always comes first, as Mission.flags requires.
			flags.add(m.doneFlag());
			if (last)
				flags.add(stageCompleteFlag(stage));
			// The last mission of a line also carries the stage's completion flag and rank reward.
			String reward = last ? m.reward() + "|" + lastReward : m.reward();
			out.add(new Mission(m.id(), m.arc(), m.stage(), m.lineage(), m.phase(), m.title(), m.chapter(),
					m.level(), m.steps(), List.copyOf(flags), reward));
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
				list.add(new String[] { t.id, t.title, Integer.toString(t.count), t.type, t.target });
			tasks.add(list);
		}
		return new TreeView(tree.variant, tree.displayName, tree.capstoneTitle, titles, tasks);
	}

	private static TreeView menos(MenosEvolutionTree tree) {
		List<String> titles = new ArrayList<>();
		List<List<String[]>> tasks = new ArrayList<>();
		for (MenosEvolutionTree.Phase phase : tree.phases) {
			titles.add(phase.title);
			List<String[]> list = new ArrayList<>();
			for (MenosEvolutionTree.Task t : tree.getTasksForPhase(phase.phase))
				list.add(new String[] { t.id, t.title, Integer.toString(t.count), t.type, t.target });
			tasks.add(list);
		}
		return new TreeView(tree.id, "Menos Grande", tree.capstoneTitle, titles, tasks);
	}

	private static TreeView adjuchas(AdjuchasEvolutionTree tree) {
		List<String> titles = new ArrayList<>();
		List<List<String[]>> tasks = new ArrayList<>();
		for (AdjuchasEvolutionTree.Phase phase : tree.phases) {
			titles.add(phase.title);
			List<String[]> list = new ArrayList<>();
			for (AdjuchasEvolutionTree.Task t : tree.getTasksForPhase(phase.phase))
				list.add(new String[] { t.id, t.title, Integer.toString(t.count), t.type, t.target });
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
				list.add(new String[] { t.id, t.title, Integer.toString(t.count), t.type, t.target });
			tasks.add(list);
		}
		// A null or blank capstone title falls back to a fixed name, so the capstone step text is
		// never "Unlock  (U)".
		String capstone = tree.capstoneTitle == null || tree.capstoneTitle.isBlank()
				? "the Vasto Crown" : tree.capstoneTitle;
		return new TreeView(tree.id, tree.displayName, capstone, titles, tasks);
	}
}

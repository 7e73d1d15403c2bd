/*
 * An immutable Vasto progression tree: ability slots, capstone text, and ordered lists of phases,
 * purchasable nodes and tasks. The constructor turns null ability ids into empty strings and
 * stores unmodifiable copies of the lists it is given, so the registry's builder can no longer
 * change a finished tree. getNode, getPhase and getTasksForPhase are linear scans over those
 * lists, and rerollSlot derives a cross-tree key from a task's position within its phase.
 */
package net.mcreator.bleachcraft.ability.hollow.vastoevolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Vasto Lorde progression tree: phases, upgrade nodes with stat effects, and tasks.
 */
public final class VastoEvolutionTree {

	public final String id;
	public final String displayName;
	public final int accentColor;
	public final String firstAbilityId;
	public final String secondAbilityId;
	public final String thirdAbilityId;
	public final String fourthAbilityId;
	public final String capstoneTitle;
	public final String capstoneDescription;

	/**
	 * Read-only views; any attempt to add or remove entries throws UnsupportedOperationException.
	 */
	public final List<Phase> phases;
	public final List<Node> nodes;
	public final List<Task> tasks;

	VastoEvolutionTree(String id, String displayName, int accentColor, String firstAbilityId,
			String secondAbilityId, String thirdAbilityId, String fourthAbilityId, String capstoneTitle,
			String capstoneDescription, List<Phase> phases, List<Node> nodes, List<Task> tasks) {
		this.id = id;
		this.displayName = displayName;
		this.accentColor = accentColor;
		// Null becomes "", so readers can compare or call isEmpty without a null check; Water's
		// fourth slot is "".
		this.firstAbilityId = firstAbilityId == null ? "" : firstAbilityId;
		this.secondAbilityId = secondAbilityId == null ? "" : secondAbilityId;
		this.thirdAbilityId = thirdAbilityId == null ? "" : thirdAbilityId;
		this.fourthAbilityId = fourthAbilityId == null ? "" : fourthAbilityId;
		this.capstoneTitle = capstoneTitle;
		this.capstoneDescription = capstoneDescription;
		// Each list is copied first, so later changes to the caller's list do not reach the tree.
		this.phases = Collections.unmodifiableList(new ArrayList<>(phases));
		this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
		this.tasks = Collections.unmodifiableList(new ArrayList<>(tasks));
	}

	/**
	 * Null or an unknown id returns null; with duplicate ids the first node in list order wins.
	 */
	public Node getNode(String id) {
		if (id == null) return null;
		for (Node node : nodes) if (id.equals(node.id)) return node;
		return null;
	}

	/**
	 * Returns null when no phase has that number, for example 0 or 5 in the registered trees.
	 */
	public Phase getPhase(int phase) {
		for (Phase value : phases) if (value.phase == phase) return value;
		return null;
	}

	/**
	 * Builds a new mutable list in declaration order on each call; it is empty when no task has
	 * that phase.
	 */
	public List<Task> getTasksForPhase(int phase) {
		List<Task> result = new ArrayList<>();
		for (Task task : tasks) if (task.phase == phase) result.add(task);
		return result;
	}

	/**
	 * The slot a task fills, shared by every tree: its phase and its place among that phase's tasks,
	 * so a reroll carries a count from one variant's task to the other's in the same place.
	 */
	public String rerollSlot(Task task) {
		// indexOf relies on Task's default identity equality, so a task from another tree gives
		// index -1 and a slot such as "p2_-1".
		return "p" + task.phase + "_" + getTasksForPhase(task.phase).indexOf(task);
	}

	public static final class Phase {
		public final int phase;
		public final String title;
		public final String lore;

		Phase(int phase, String title, String lore) {
			this.phase = phase;
			this.title = title;
			this.lore = lore;
		}
	}

	public static final class Task {
		/**
		 * Values for the type field; the registry builds only KILL, ABILITY_KILL and FINAL_SURVIVE
		 * tasks.
		 */
		public static final String HARVEST = "harvest";
		public static final String KILL = "kill";
		public static final String ABILITY_KILL = "ability_kill";
		public static final String FINAL_SURVIVE = "final_survive";

		public final String id;
		public final int phase;
		public final String type;
		public final String target;
		public final String materialId;
		public final String materialName;
		public final String title;
		public final String description;
		/**
		 * Empty for tasks built with the nine-argument constructor.
		 */
		public final String requiredAbilityId;
		public final int count;

		Task(String id, int phase, String type, String target, String materialId, String materialName,
				String title, String description, int count) {
			this(id, phase, type, target, materialId, materialName, title, description, count, "");
		}

		Task(String id, int phase, String type, String target, String materialId, String materialName,
				String title, String description, int count, String requiredAbilityId) {
			this.id = id;
			this.phase = phase;
			this.type = type;
			this.target = target == null ? "" : target;
			this.materialId = materialId == null ? "" : materialId;
			this.materialName = materialName == null ? "" : materialName;
			this.title = title;
			this.description = description;
			this.requiredAbilityId = requiredAbilityId == null ? "" : requiredAbilityId;
			// The count is clamped to at least 1, so 0 or a negative value becomes 1.
			this.count = Math.max(1, count);
		}
	}

	public static final class Node {
		public final String id;
		public final int phase;
		public final String title;
		public final String description;
		/**
		 * Nodes that share a non-empty group are the alternatives within a phase; an empty string
		 * means no group.
		 */
		public final String exclusiveGroup;
		public final int x;
		public final int y;
		public final List<Effect> effects;

		Node(String id, int phase, String title, String description, String exclusiveGroup,
				int x, int y, List<Effect> effects) {
			this.id = id;
			this.phase = phase;
			this.title = title;
			this.description = description;
			this.exclusiveGroup = exclusiveGroup == null ? "" : exclusiveGroup;
			this.x = x;
			this.y = y;
			// The effects list is copied and made unmodifiable in the same way as the tree's own
			// lists.
			this.effects = Collections.unmodifiableList(new ArrayList<>(effects));
		}
	}

	public static final class Effect {
		public static final String MAX_HEALTH_ADD = "vasto_max_health_add";
		public static final String DEFENSE_PCT = "vasto_defense_pct";
		public static final String MOVE_SPEED_PCT = "vasto_move_speed_pct";
		public static final String MELEE_DAMAGE_PCT = "vasto_melee_damage_pct";
		public static final String REIRYOKU_REGEN_PCT = "vasto_reiryoku_regen_pct";

		public static final String CERO_DAMAGE_PCT = "vasto_cero_damage_pct";
		public static final String CERO_WIDTH_PCT = "vasto_cero_width_pct";
		public static final String CERO_LENGTH_PCT = "vasto_cero_length_pct";
		public static final String CERO_COOLDOWN_PCT = "vasto_cero_cooldown_pct";

		public static final String WATER_DAMAGE_PCT = "vasto_water_damage_pct";
		public static final String WATER_RADIUS_PCT = "vasto_water_radius_pct";
		public static final String WATER_CONTROL_PCT = "vasto_water_control_pct";

		public static final String WHITE_DAMAGE_PCT = "vasto_white_damage_pct";
		public static final String WHITE_RANGE_PCT = "vasto_white_range_pct";
		public static final String WHITE_CONTROL_PCT = "vasto_white_control_pct";

		/**
		 * The type holds one of the constants above; the amount is stored as given, for example 35
		 * for MAX_HEALTH_ADD on the Vasto Body node.
		 */
		public final String type;
		public final double amount;

		Effect(String type, double amount) {
			this.type = type;
			this.amount = amount;
		}
	}
}

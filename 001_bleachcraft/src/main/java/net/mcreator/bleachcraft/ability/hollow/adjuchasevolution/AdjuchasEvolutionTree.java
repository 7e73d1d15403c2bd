/*
 * Describes one adjuchas evolution tree as fixed data: display information, accent colour, two
 * ability ids, capstone text, and ordered lists of phases, purchasable nodes and tasks. Every
 * field is final and every list is a copied, unmodifiable view, so a tree cannot change after it
 * is built. Its constructors are package-private, so only code in this package can create
 * definitions. Lookups scan the lists linearly in definition order. Nodes carry their own effect
 * lists, each entry pairing a type key with a numeric amount.
 */
package net.mcreator.bleachcraft.ability.hollow.adjuchasevolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdjuchasEvolutionTree {

	public final String id;
	public final String displayName;
	public final int accentColor;
	public final String signatureAbilityId;
	public final String secondaryAbilityId;
	public final String capstoneTitle;
	public final String capstoneDescription;
	public final List<Phase> phases;
	public final List<Node> nodes;
	public final List<Task> tasks;

	/**
	 * A null ability id is stored as an empty string, so callers can test isEmpty instead of null.
	 * Other strings are kept as given and may be null. The lists are copied before wrapping, so
	 * later edits to the caller's lists do not leak in. A null list throws a NullPointerException
	 * from the ArrayList constructor.
	 */
	AdjuchasEvolutionTree(String id, String displayName, int accentColor, String signatureAbilityId,
			String secondaryAbilityId, String capstoneTitle, String capstoneDescription, List<Phase> phases,
			List<Node> nodes, List<Task> tasks) {
		this.id = id;
		this.displayName = displayName;
		this.accentColor = accentColor;
		this.signatureAbilityId = signatureAbilityId == null ? "" : signatureAbilityId;
		this.secondaryAbilityId = secondaryAbilityId == null ? "" : secondaryAbilityId;
		this.capstoneTitle = capstoneTitle;
		this.capstoneDescription = capstoneDescription;
		this.phases = Collections.unmodifiableList(new ArrayList<>(phases));
		this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
		this.tasks = Collections.unmodifiableList(new ArrayList<>(tasks));
	}

	/**
	 * Returns the first node in list order whose id matches, so an earlier duplicate hides a later
	 * one. A null id or an unknown id gives null.
	 */
	public Node getNode(String id) {
		if (id == null)
			return null;
		for (Node node : this.nodes) {
			if (id.equals(node.id))
				return node;
		}
		return null;
	}

	/**
	 * Matches on the phase number, not on the list index, and returns the first match. The result
	 * is null when no phase has that number, so callers must check it.
	 */
	public Phase getPhase(int phase) {
		for (Phase value : this.phases) {
			if (value.phase == phase)
				return value;
		}
		return null;
	}

	/**
	 * Builds a new, mutable list in the tree's task order each time it is called. The list is
	 * empty when no task has that phase, and changing it does not affect the tree.
	 */
	public List<Task> getTasksForPhase(int phase) {
		List<Task> result = new ArrayList<>();
		for (Task task : this.tasks) {
			if (task.phase == phase)
				result.add(task);
		}
		return result;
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

	/**
	 * The type field is a plain string. The constructors do not check it against these constants.
	 */
	public static final class Task {
		public static final String HARVEST = "harvest";
		public static final String KILL = "kill";
		public static final String USE_ABILITY = "use_ability";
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
		public final String requiredAbilityId;
		public final int count;

		/**
		 * Leaves requiredAbilityId empty for tasks that do not need a specific ability.
		 */
		Task(String id, int phase, String type, String target, String materialId, String materialName, String title,
				String description, int count) {
			this(id, phase, type, target, materialId, materialName, title, description, count, "");
		}

		/**
		 * Null target, material and ability fields become empty strings. id, title and description
		 * are kept as given.
		 */
		Task(String id, int phase, String type, String target, String materialId, String materialName, String title,
				String description, int count, String requiredAbilityId) {
			this.id = id;
			this.phase = phase;
			this.type = type;
			this.target = target == null ? "" : target;
			this.materialId = materialId == null ? "" : materialId;
			this.materialName = materialName == null ? "" : materialName;
			this.title = title;
			this.description = description;
			this.requiredAbilityId = requiredAbilityId == null ? "" : requiredAbilityId;
			// A task always needs at least one completion: a count of 0 or -3 is stored as 1.
			this.count = Math.max(1, count);
		}
	}

	/**
	 * x and y are stored exactly as passed. A null exclusiveGroup is stored as an empty string.
	 */
	public static final class Node {
		public final String id;
		public final int phase;
		public final String title;
		public final String description;
		public final String exclusiveGroup;
		public final int x;
		public final int y;
		public final List<Effect> effects;

		Node(String id, int phase, String title, String description, String exclusiveGroup, int x, int y,
				List<Effect> effects) {
			this.id = id;
			this.phase = phase;
			this.title = title;
			this.description = description;
			this.exclusiveGroup = exclusiveGroup == null ? "" : exclusiveGroup;
			this.x = x;
			this.y = y;
			// The effects are copied and wrapped so they cannot change after construction. A null
			// list throws a NullPointerException.
			this.effects = Collections.unmodifiableList(new ArrayList<>(effects));
		}
	}

	/**
	 * The constructor does not check type against the constants below, and amount is stored
	 * unchanged as a double.
	 */
	public static final class Effect {
		public static final String MAX_HEALTH_ADD = "adjuchas_max_health_add";
		public static final String DEFENSE_PCT = "adjuchas_defense_pct";
		public static final String MOVE_SPEED_PCT = "adjuchas_move_speed_pct";
		public static final String MELEE_DAMAGE_PCT = "adjuchas_melee_damage_pct";
		public static final String REIRYOKU_REGEN_PCT = "adjuchas_reiryoku_regen_pct";
		public static final String CERO_DAMAGE_PCT = "adjuchas_cero_damage_pct";
		public static final String CERO_WIDTH_PCT = "adjuchas_cero_width_pct";
		public static final String CERO_COOLDOWN_PCT = "adjuchas_cero_cooldown_pct";
		public static final String ROAR_DAMAGE_PCT = "adjuchas_roar_damage_pct";
		public static final String ROAR_RADIUS_PCT = "adjuchas_roar_radius_pct";
		public static final String ROAR_CONTROL_PCT = "adjuchas_roar_control_pct";
		public static final String ROAR_KNOCKBACK_PCT = "adjuchas_roar_knockback_pct";
		public static final String CRUSH_DAMAGE_PCT = "adjuchas_crush_damage_pct";
		public static final String CRUSH_RANGE_PCT = "adjuchas_crush_range_pct";
		public static final String CRUSH_RADIUS_PCT = "adjuchas_crush_radius_pct";
		public static final String CRUSH_CONTROL_PCT = "adjuchas_crush_control_pct";
		public static final String CRUSH_AFTERSHOCK = "adjuchas_crush_aftershock";
		public static final String BITE_DAMAGE_PCT = "adjuchas_bite_damage_pct";
		public static final String BITE_RANGE_PCT = "adjuchas_bite_range_pct";
		public static final String BITE_CONTROL_PCT = "adjuchas_bite_control_pct";
		public static final String BITE_HEAL_PCT = "adjuchas_bite_heal_pct";
		public static final String BITE_NEEDLE_BURST_ADD = "adjuchas_bite_needle_burst_add";
		public static final String BITE_EXECUTE = "adjuchas_bite_execute";
		public static final String HORNED_ECHO_DURATION_PCT = "adjuchas_horned_echo_duration_pct";
		public static final String HORNED_ECHO_HEALTH_PCT = "adjuchas_horned_echo_health_pct";
		public static final String HORNED_ECHO_COUNT_ADD = "adjuchas_horned_echo_count_add";
		public static final String HORNED_ECHO_COOLDOWN_PCT = "adjuchas_horned_echo_cooldown_pct";
		public static final String HORNED_ECHO_CONTROL_PCT = "adjuchas_horned_echo_control_pct";
		public static final String HORNED_BARRAGE_DAMAGE_PCT = "adjuchas_horned_barrage_damage_pct";
		public static final String HORNED_BARRAGE_SHOTS_ADD = "adjuchas_horned_barrage_shots_add";
		public static final String HORNED_BARRAGE_RANGE_PCT = "adjuchas_horned_barrage_range_pct";
		public static final String HORNED_BARRAGE_STOMP_RANGE_PCT = "adjuchas_horned_barrage_stomp_range_pct";
		public static final String HORNED_BARRAGE_STOMP_CONTROL_PCT = "adjuchas_horned_barrage_stomp_control_pct";
		public static final String HORNED_PRESSURE_PULSE = "adjuchas_horned_pressure_pulse";
		public static final String TENTACLE_BIND_DAMAGE_PCT = "adjuchas_tentacle_bind_damage_pct";
		public static final String TENTACLE_BIND_RADIUS_PCT = "adjuchas_tentacle_bind_radius_pct";
		public static final String TENTACLE_BIND_RANGE_PCT = "adjuchas_tentacle_bind_range_pct";
		public static final String TENTACLE_BIND_CONTROL_PCT = "adjuchas_tentacle_bind_control_pct";
		public static final String TENTACLE_PULL_DAMAGE_PCT = "adjuchas_tentacle_pull_damage_pct";
		public static final String TENTACLE_PULL_RADIUS_PCT = "adjuchas_tentacle_pull_radius_pct";
		public static final String TENTACLE_PULL_STRENGTH_PCT = "adjuchas_tentacle_pull_strength_pct";
		public static final String TENTACLE_MARK_CONSUME = "adjuchas_tentacle_mark_consume";

		public final String type;
		public final double amount;

		Effect(String type, double amount) {
			this.type = type;
			this.amount = amount;
		}
	}
}

/*
 * Describes one beast evolution tree as read-only data: numbered phases with lore, purchasable
 * nodes that each carry a list of typed effects, and tasks tied to a phase number. The
 * constructors are package-private, so trees are assembled inside this package and afterwards only
 * read. The lookups scan the lists in stored order and return the first match, or null when
 * nothing matches. Effect and Task hold string constants for their known type values. Node and
 * Task turn most null text fields into empty strings, so callers can compare them without null
 * checks.
 */
package net.mcreator.bleachcraft.ability.hollow.evolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BeastEvolutionTree {
    public final String variant;
    public final String displayName;
    public final int accentColor;
    public final String signatureAbilityId;
    public final String capstoneTitle;
    public final String capstoneDescription;
    public final List<Phase> phases;
    public final List<Node> nodes;
    public final List<Task> tasks;

    /**
     * Each list is copied before it is wrapped, so later changes to the caller's lists do not show
     * through. Any add or remove on the public list fields throws.
     */
    BeastEvolutionTree(String variant, String displayName, int accentColor, String signatureAbilityId, String capstoneTitle,
                       String capstoneDescription, List<Phase> phases, List<Node> nodes, List<Task> tasks) {
        this.variant = variant;
        this.displayName = displayName;
        this.accentColor = accentColor;
        this.signatureAbilityId = signatureAbilityId;
        this.capstoneTitle = capstoneTitle;
        this.capstoneDescription = capstoneDescription;
        this.phases = Collections.unmodifiableList(new ArrayList<>(phases));
        this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
        this.tasks = Collections.unmodifiableList(new ArrayList<>(tasks));
    }

    /**
     * Scans the nodes in order. A null id returns null before the loop, and with duplicate ids the
     * earliest node in the list wins.
     */
    public Node getNode(String id) {
        if (id == null) return null;
        for (Node node : nodes) {
            if (id.equals(node.id)) return node;
        }
        return null;
    }

    /**
     * Matches on the stored phase number, not the list position, so phase 1 is found even if it is
     * not at index 0. An unknown number gives null.
     */
    public Phase getPhase(int phase) {
        for (Phase value : phases) {
            if (value.phase == phase) return value;
        }
        return null;
    }

    /**
     * Returns a fresh, modifiable list in tree order on each call. A phase with no tasks yields an
     * empty list, never null.
     */
    public List<Task> getTasksForPhase(int phase) {
        List<Task> result = new ArrayList<>();
        for (Task task : tasks) {
            if (task.phase == phase) result.add(task);
        }
        return result;
    }

    /**
     * Phase numbers are stored as given. The tree does not check that they are unique or ordered.
     */
    public static final class Phase {
        public final int phase;
        public final String title;
        public final String lore;
        Phase(int phase, String title, String lore) { this.phase = phase; this.title = title; this.lore = lore; }
    }

    /**
     * Pairs a type string with a numeric amount. The constants are the type values this class
     * names, and type itself is stored as given.
     */
    public static final class Effect {
        public static final String MAX_HEALTH_ADD = "max_health_add";
        public static final String DEFENSE_PCT = "defense_pct";
        public static final String BEAST_DAMAGE_PCT = "beast_damage_pct";
        public static final String MELEE_TIMING_PCT = "melee_timing_pct";
        public static final String SIGNATURE_COOLDOWN_PCT = "signature_cooldown_pct";
        public static final String MOVE_SPEED_PCT = "move_speed_pct";
        public static final String SIGNATURE_RANGE_PCT = "signature_range_pct";
        public static final String SIGNATURE_AREA_PCT = "signature_area_pct";
        public static final String DEBUFF_DURATION_PCT = "debuff_duration_pct";
        public static final String SIPHON_HEAL_PCT = "siphon_heal_pct";
        public static final String SCORPION_DOUBLE_SACS = "scorpion_double_sacs";
        public static final String SCORPION_APEX_STINGER_POISON = "scorpion_apex_stinger_poison";
        public static final String MOSQUITO_WINGED_HUNTER = "mosquito_winged_hunter";
        public static final String MOSQUITO_SIPHON_AOE = "mosquito_siphon_aoe";
        public static final String CYCLOPS_BRACED_M1_KNOCKBACK = "cyclops_braced_m1_knockback";
        public static final String CYCLOPS_MONOLITH_FRAME = "cyclops_monolith_frame";
        public static final String CYCLOPS_PRISM_LENS = "cyclops_prism_lens";
        public static final String MINDLESS_M1_KNOCKBACK = "mindless_m1_knockback";
        public static final String MINDLESS_CRUSHING_GRIP = "mindless_crushing_grip";
        public static final String MINDLESS_WIDE_THREAT = "mindless_wide_threat";
        public static final String MINDLESS_CRUSHING_BULK = "mindless_crushing_bulk";
        public static final String MINDLESS_RAVENOUS_MOMENTUM = "mindless_ravenous_momentum";
        public final String type;
        public final double amount;
        Effect(String type, double amount) { this.type = type; this.amount = amount; }
    }

    public static final class Node {
        public final String id;
        public final int phase;
        public final String title;
        public final String description;
        public final String exclusiveGroup;
        public final int x;
        public final int y;
        public final List<Effect> effects;
        /**
         * A null exclusiveGroup becomes an empty string, so every ungrouped node shares the value
         * "". The effects list is copied and made read-only like the tree's lists.
         */
        Node(String id, int phase, String title, String description, String exclusiveGroup, int x, int y, List<Effect> effects) {
            this.id = id; this.phase = phase; this.title = title; this.description = description;
            this.exclusiveGroup = exclusiveGroup == null ? "" : exclusiveGroup; this.x = x; this.y = y;
            this.effects = Collections.unmodifiableList(new ArrayList<>(effects));
        }
    }

    public static final class Task {
        public static final String HARVEST = "harvest";
        public static final String USE_ABILITY = "use_ability";
        public static final String SIGNATURE_FINISH = "signature_finish";
        public static final String SIGNATURE_HIT = "signature_hit";
        public static final String SURVIVE = "survive";
        public static final String FINAL_SURVIVE = "final_survive";
        public static final String KILL = "kill";
        public static final String REACH_LEVEL = "reach_level";
        public final String id;
        public final int phase;
        public final String type;
        public final String target;
        public final String materialId;
        public final String materialName;
        public final String category;
        public final String title;
        public final String description;
        public final String requiredAbilityId;
        public final int count;
        /**
         * Shorter form that delegates with an empty requiredAbilityId, for tasks not tied to one
         * ability.
         */
        Task(String id, int phase, String type, String target, String materialId, String materialName, String category,
             String title, String description, int count) {
            this(id, phase, type, target, materialId, materialName, category, title, description, count, "");
        }

        /**
         * Null target, materialId, materialName, category and requiredAbilityId become empty
         * strings, while title and description are kept as given. Count is raised to at least 1,
         * so a count of 0 or -5 is stored as 1.
         */
        Task(String id, int phase, String type, String target, String materialId, String materialName, String category,
             String title, String description, int count, String requiredAbilityId) {
            this.id = id; this.phase = phase; this.type = type; this.target = target == null ? "" : target;
            this.materialId = materialId == null ? "" : materialId; this.materialName = materialName == null ? "" : materialName;
            this.category = category == null ? "" : category; this.title = title; this.description = description;
            this.requiredAbilityId = requiredAbilityId == null ? "" : requiredAbilityId; this.count = Math.max(1, count);
        }
    }
}

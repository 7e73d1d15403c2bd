/*
 * Holds one evolution tree's fixed data: its identity and display fields, plus its phases, its
 * nodes (each with a list of effects) and its tasks. The constructor copies each incoming list
 * into an unmodifiable wrapper, so later changes to the caller's lists do not reach the tree.
 * Lookups scan these lists in order: getNode matches by id, getPhase by phase number, and
 * getTasksForPhase collects every task whose phase matches. The nested Phase, Node, Task and
 * Effect classes are final value holders with package-private constructors, so only code in this
 * package can build them.
 */
package net.mcreator.bleachcraft.ability.hollow.menosevolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable Menos Grande evolution data. */
public final class MenosEvolutionTree {
    public final String id;
    public final String displayName;
    public final int accentColor;
    public final String signatureAbilityId;
    public final String capstoneTitle;
    public final String capstoneDescription;
    public final List<Phase> phases;
    public final List<Node> nodes;
    public final List<Task> tasks;

    MenosEvolutionTree(String id, String displayName, int accentColor, String signatureAbilityId, String capstoneTitle,
            String capstoneDescription, List<Phase> phases, List<Node> nodes, List<Task> tasks) {
        this.id = id; this.displayName = displayName; this.accentColor = accentColor; this.signatureAbilityId = signatureAbilityId;
        this.capstoneTitle = capstoneTitle; this.capstoneDescription = capstoneDescription;
        // Copying before wrapping matters because an unmodifiable view of the caller's own list
        // would still show the caller's later edits. The element objects themselves are shared,
        // not copied. A null list throws NullPointerException from the ArrayList constructor.
        this.phases = Collections.unmodifiableList(new ArrayList<>(phases));
        this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
        this.tasks = Collections.unmodifiableList(new ArrayList<>(tasks));
    }
    /**
     * A null id returns null instead of throwing. If two nodes share an id, the first one in list
     * order wins.
     */
    public Node getNode(String id) { if (id == null) return null; for (Node n : nodes) if (id.equals(n.id)) return n; return null; }
    /**
     * Returns the first phase whose number matches, or null when none does.
     */
    public Phase getPhase(int phase) { for (Phase p : phases) if (p.phase == phase) return p; return null; }
    /**
     * Builds a new mutable list on every call, in the order of tasks. A phase with no tasks yields
     * an empty list, never null.
     */
    public List<Task> getTasksForPhase(int phase) { List<Task> out = new ArrayList<>(); for (Task t : tasks) if (t.phase == phase) out.add(t); return out; }

    public static final class Phase { public final int phase; public final String title; public final String lore;
        Phase(int phase, String title, String lore) { this.phase = phase; this.title = title; this.lore = lore; } }
    public static final class Node { public final String id; public final int phase; public final String title; public final String description;
        public final String exclusiveGroup; public final int x; public final int y; public final List<Effect> effects;
        Node(String id, int phase, String title, String description, String exclusiveGroup, int x, int y, List<Effect> effects) {
            this.id = id; this.phase = phase; this.title = title; this.description = description;
            // A null exclusiveGroup is stored as "", so callers can compare groups without a null
            // check.
            this.exclusiveGroup = exclusiveGroup == null ? "" : exclusiveGroup; this.x = x; this.y = y;
            // The effects list is copied and wrapped, so a node's effects stay fixed after
            // construction. A null list throws NullPointerException here.
            this.effects = Collections.unmodifiableList(new ArrayList<>(effects));
        } }
    /**
     * These type strings are constants for callers to compare against. The constructor does not
     * check that type is one of them.
     */
    public static final class Task { public static final String HARVEST = "harvest"; public static final String KILL = "kill";
        public static final String USE_ABILITY = "use_ability"; public static final String FINAL_SURVIVE = "final_survive";
        public final String id; public final int phase; public final String type; public final String target;
        public final String materialId; public final String materialName; public final String title; public final String description;
        public final String requiredAbilityId; public final int count;
        Task(String id, int phase, String type, String target, String materialId, String materialName, String title, String description, int count) {
            // Delegates with "" as requiredAbilityId, giving the same result as passing null to
            // the longer constructor.
            this(id, phase, type, target, materialId, materialName, title, description, count, "");
        }
        Task(String id, int phase, String type, String target, String materialId, String materialName, String title, String description, int count, String requiredAbilityId) {
            this.id = id; this.phase = phase; this.type = type; this.target = target == null ? "" : target;
            this.materialId = materialId == null ? "" : materialId; this.materialName = materialName == null ? "" : materialName;
            this.title = title; this.description = description; this.requiredAbilityId = requiredAbilityId == null ? "" : requiredAbilityId;
            // Clamps count to at least one: a count of 0 or -5 becomes 1, so a task always needs
            // at least one unit.
            this.count = Math.max(1, count);
        } }
    public static final class Effect { public static final String MAX_HEALTH_ADD="menos_max_health_add"; public static final String DEFENSE_PCT="menos_defense_pct";
        public static final String CERO_DAMAGE_PCT="menos_cero_damage_pct"; public static final String CERO_WIDTH_PCT="menos_cero_width_pct"; public static final String CERO_COOLDOWN_PCT="menos_cero_cooldown_pct";
        public static final String M1_STOMP_AREA_PCT="menos_m1_stomp_area_pct"; public static final String M1_STOMP_KNOCKBACK_PCT="menos_m1_stomp_knockback_pct";
        public static final String REIRYOKU_REGEN_PCT="menos_reiryoku_regen_pct";
        public static final String STOMP_RUSH_COOLDOWN_PCT="menos_stomp_rush_cooldown_pct";
        public static final String STOMP_RUSH_DISTANCE_PCT="menos_stomp_rush_distance_pct";
        public static final String STOMP_RUSH_AREA_PCT="menos_stomp_rush_area_pct";
        public static final String STOMP_RUSH_CONTROL_PCT="menos_stomp_rush_control_pct";
        public static final String HOLLOW_HORDE_BEAST_ADD="menos_hollow_horde_beast_add";
        /**
         * The type is a free string that is not validated against the constants above. The amount
         * is kept as given, with no clamping.
         */
        public final String type; public final double amount; Effect(String type, double amount) { this.type = type; this.amount = amount; } }
}

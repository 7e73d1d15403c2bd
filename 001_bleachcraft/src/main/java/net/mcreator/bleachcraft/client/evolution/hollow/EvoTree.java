/*
 * Turns the four per-track hollow growth trees and a player's progress into one shared shape:
 * immutable Phase, Node and Task lists plus a Progress snapshot, built by the of(...) converters,
 * forForm and live. Converted trees are cached twice, by source-tree identity in CONVERTED and by
 * form name in STATIC, so repeated lookups reuse one instance. The rule methods read a Progress
 * against a tree: activePhase picks the working phase, and state, capState, turnInTask and
 * trialTask build on it together with takenIn and partner. The helpers at the end word effects and
 * tasks for display.
 */
package net.mcreator.bleachcraft.client.evolution.hollow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionTree;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.minecraft.world.entity.player.Player;

/**
 * Common view over every hollow growth tree (beast, menos, adjuchas, vasto), so the client screen renders them all
 * through the same code. This only copies the data of the per-track tree classes and presents uniform rules.
 *
 * Each tree is a row of phases with a fixed number of choices each, topped by a capstone. A phase is active until it
 * is completed; the next phase opens after it.
 */
public final class EvoTree {

    /**
     * A phase header; n is the phase number that phase(int) and the nodes' and tasks' phase fields
     * refer to.
     */
    public record Phase(int n, String title, String lore) {}

    /**
     * One stat or ability change; type is the raw effect key that effectLabel and isAbilityEffect
     * parse, amount its size.
     */
    public record Effect(String type, double amount) {}

    /**
     * A choice tile; x and y are copied straight from the source tree, and an empty group marks a
     * node with no exclusive partner.
     */
    public record Node(String id, int phase, String title, String text, String group, int x, int y,
                       List<Effect> effects) {
        /** a node that belongs to an exclusive group, so taking it shuts its partner */
        public boolean major() {
            return !group.isEmpty();
        }
    }

    /**
     * A phase mission; count is the target value that task progress must reach, and materialId is
     * only read for harvest tasks.
     */
    public record Task(String id, int phase, String type, String title, String materialId, String materialName,
                       int count) {
        /**
         * Substring match, so both "survive" and "final_survive" count as survival trials.
         */
        public boolean survival() {
            return type.contains("survive");
        }

        /**
         * Exact match, unlike survival(), so only the plain "harvest" type qualifies.
         */
        public boolean harvest() {
            return "harvest".equals(type);
        }
    }

    /**
     * Source tree id (the variant name for beast trees), copied by the constructor.
     */
    public final String id;
    public final String name;
    /**
     * Always a 24-bit RGB value because the constructor masks off the top byte.
     */
    public final int accent;
    public final String capstoneTitle;
    public final String capstoneText;
    public final List<Phase> phases;
    public final List<Node> nodes;
    /**
     * Tasks keep the source order, which tasksFor preserves and tasksBeforeDone relies on.
     */
    public final List<Task> tasks;
    /** how many numbered phases precede the capstone */
    public final int maxPhase;
    /** how many choices a phase offers */
    public final int choicesPerPhase;
    /** total choices before the capstone ({@code maxPhase * choicesPerPhase}) */
    public final int required;

    /**
     * Private, so trees only come from the of(...) converters; List.copyOf makes the three lists
     * immutable and throws on a null list or element, which forForm and live catch as a
     * RuntimeException.
     */
    private EvoTree(String id, String name, int accent, String capstoneTitle, String capstoneText,
                    List<Phase> phases, List<Node> nodes, List<Task> tasks, int maxPhase, int choicesPerPhase) {
        this.id = id;
        this.name = name;
        // Drops any alpha byte, e.g. 0xFF112233 becomes 0x112233.
        this.accent = accent & 0xFFFFFF;
        // Null titles and texts fall back to defaults so rendering never has to null-check them.
        this.capstoneTitle = capstoneTitle == null ? "Capstone" : capstoneTitle;
        this.capstoneText = capstoneText == null ? "" : capstoneText;
        this.phases = List.copyOf(phases);
        this.nodes = List.copyOf(nodes);
        this.tasks = List.copyOf(tasks);
        // Both counts are clamped to at least 1, so required is never zero; a beast tree built
        // with 4 and 2 gives required = 8.
        this.maxPhase = Math.max(1, maxPhase);
        this.choicesPerPhase = Math.max(1, choicesPerPhase);
        this.required = this.maxPhase * this.choicesPerPhase;
    }

    /**
     * Splits accent into red, green and blue channels of 0 to 255, e.g. 0x112233 gives {17, 34,
     * 51}.
     */
    public int[] tint() {
        return new int[]{accent >> 16 & 0xFF, accent >> 8 & 0xFF, accent & 0xFF};
    }

    // --------- lookups ---------

    public Node node(String id) {
        // Linear scan returning the first match; a null id matches nothing and yields null.
        for (Node node : nodes) {
            if (node.id().equals(id)) return node;
        }
        return null;
    }

    /**
     * Returns null when no phase header carries that number.
     */
    public Phase phase(int n) {
        for (Phase phase : phases) {
            if (phase.n() == n) return phase;
        }
        return null;
    }

    /**
     * Builds a new list on every call, keeping tree order; an unknown phase gives an empty list.
     */
    public List<Task> tasksFor(int phase) {
        List<Task> out = new ArrayList<>();
        for (Task task : tasks) {
            if (task.phase() == phase) out.add(task);
        }
        return out;
    }

    /**
     * Same filtering as tasksFor, over nodes.
     */
    public List<Node> nodesFor(int phase) {
        List<Node> out = new ArrayList<>();
        for (Node node : nodes) {
            if (node.phase() == phase) out.add(node);
        }
        return out;
    }

    /** the other choice sharing this node's group, or {@code null} if there is none */
    public Node partner(Node node) {
        // Compares by reference, so the node itself is skipped; if more than two nodes share a
        // group only the first other one is returned.
        if (node == null || node.group().isEmpty()) return null;
        for (Node other : nodes) {
            if (other != node && other.group().equals(node.group())) return other;
        }
        return null;
    }

    // --------- progress rules ---------

    /**
     * A read-only snapshot of one player's progress in this tree, normalised across the four growth models.
     */
    public record Progress(Set<String> purchased, Set<String> completedPhases,
                           Map<String, Integer> taskCounts, Map<String, Integer> materials,
                           Set<String> startedTrials, int unspent, boolean capstone, boolean gateOpen) {
        /**
         * A missing entry counts as 0 and a negative stored value is clamped to 0.
         */
        public int task(String id) {
            Integer value = taskCounts.get(id);
            return value == null ? 0 : Math.max(0, value);
        }

        /**
         * Same clamping as task(), over inventory material counts.
         */
        public int material(String id) {
            Integer value = materials.get(id);
            return value == null ? 0 : Math.max(0, value);
        }
    }

    /**
     * state() checks these in a fixed order, so a node can only be reported in one of them even
     * when several apply.
     */
    public enum NodeState {PREVIEW, TAKEN, OPEN, SHORT, LOCKED, EXCLUDED, FULL}

    /**
     * PREVIEW without progress, WOKEN once the capstone is done, otherwise LOCKED or OPEN per
     * capState.
     */
    public enum CapState {PREVIEW, LOCKED, OPEN, WOKEN}

    /** the phase you are working on: the first not yet finished, or the last once everything is done */
    public int activePhase(Progress p) {
        // Phases are keyed "phase_N" in completedPhases; with {phase_1, phase_2} and maxPhase 4
        // this returns 3, and with only {phase_2} it returns 1 because the scan stops at the first
        // gap. Needs a non-null Progress.
        for (int n = 1; n <= maxPhase; n++) {
            if (!p.completedPhases().contains("phase_" + n)) return n;
        }
        return maxPhase;
    }

    /**
     * Null-tolerant, unlike activePhase, so completedRun works on a null snapshot and returns 0.
     */
    public boolean phaseDone(Progress p, int n) {
        return p != null && p.completedPhases().contains("phase_" + n);
    }

    /** consecutive completed phases from the start */
    public int completedRun(Progress p) {
        // Stops at the first gap: {phase_1, phase_3} gives 1.
        int run = 0;
        while (run < maxPhase && phaseDone(p, run + 1)) run++;
        return run;
    }

    /**
     * Counts only nodes of this tree, so purchased ids from elsewhere are ignored.
     */
    public int takenIn(Progress p, int phase) {
        int count = 0;
        for (Node node : nodes) {
            if (node.phase() == phase && p.purchased().contains(node.id())) count++;
        }
        return count;
    }

    /** what a tile is: a preview, an open choice, a road taken, a road over, takeable but underfunded, or shut */
    public NodeState state(Progress p, Node node) {
        // Order matters: a taken node stays TAKEN, and a node whose partner is taken reads
        // EXCLUDED even in a locked phase.
        if (p == null) return NodeState.PREVIEW;
        if (p.purchased().contains(node.id())) return NodeState.TAKEN;
        Node other = partner(node);
        if (other != null && p.purchased().contains(other.id())) return NodeState.EXCLUDED;
        // Only later phases lock; earlier phases stay choosable if they still have room.
        if (node.phase() > activePhase(p)) return NodeState.LOCKED;
        // With choicesPerPhase 2, a phase holding two taken nodes shows its remaining tiles as
        // FULL; a finished capstone fills every tile.
        if (p.capstone() || takenIn(p, node.phase()) >= choicesPerPhase) return NodeState.FULL;
        // Any positive point balance makes the tile OPEN, otherwise SHORT.
        return p.unspent() > 0 ? NodeState.OPEN : NodeState.SHORT;
    }

    /**
     * Needs both counts: with required 8, seven purchases keep it LOCKED even if every phase is
     * marked done.
     */
    public CapState capState(Progress p) {
        if (p == null) return CapState.PREVIEW;
        if (p.capstone()) return CapState.WOKEN;
        // the capstone opens once every choice is bought and every phase is done
        if (p.purchased().size() < required) return CapState.LOCKED;
        for (int n = 1; n <= maxPhase; n++) {
            if (!phaseDone(p, n)) return CapState.LOCKED;
        }
        return CapState.OPEN;
    }

    /** a harvest owed right now (its phase is active and its count not met), with something in the inventory to spend */
    public Task turnInTask(Progress p) {
        // Nothing is owed once the capstone is done.
        if (p == null || p.capstone()) return null;
        // Returns the first harvest in tree order that is below its count and has at least one of
        // its material to hand in; e.g. progress 3 of 5 with 2 items held qualifies, with 0 items
        // held it is skipped.
        for (Task task : tasksFor(activePhase(p))) {
            if (task.harvest() && p.task(task.id()) < task.count() && p.material(task.materialId()) > 0) return task;
        }
        return null;
    }

    /** the survival trial of the active phase still owed */
    public Task trialTask(Progress p) {
        // Same scan as turnInTask, but without any material condition.
        if (p == null || p.capstone()) return null;
        for (Task task : tasksFor(activePhase(p))) {
            if (task.survival() && p.task(task.id()) < task.count()) return task;
        }
        return null;
    }

    /** every task listed before the target in its own phase is finished */
    public boolean tasksBeforeDone(Progress p, Task target) {
        // Walks the target's phase in tree order: with A at 3 of 3 before target B this is true,
        // at 2 of 3 false. If the target id is absent from its phase the loop ends and the result
        // is false.
        for (Task task : tasksFor(target.phase())) {
            if (task.id().equals(target.id())) return true;
            if (p.task(task.id()) < task.count()) return false;
        }
        return false;
    }

    // --------- builders ---------

    private static final Map<String, EvoTree> STATIC = new HashMap<>();

    /** the static tree for a form, read straight from the tree registries and cached by form name */
    public static EvoTree forForm(HollowForm form) {
        // A null form yields null without touching the cache.
        if (form == null) return null;
        String key = form.name();
        // containsKey rather than a null check, so a cached null for an unsupported or failed form
        // is returned without retrying.
        if (STATIC.containsKey(key)) return STATIC.get(key);
        EvoTree tree = null;
        try {
            // Beast, adjuchas and vasto trees are fetched by the form's formType; menos has a
            // single tree; any other form gets null.
            switch (form) {
                case BEAST_MINDLESS, BEAST_SCORPION, BEAST_MOSQUITO, BEAST_CYCLOPS ->
                        tree = of(BeastEvolutionRegistry.getTree(form.formType));
                case MENOS -> tree = of(MenosEvolutionRegistry.getTree());
                case ADJUCHAS_DEFAULT, ADJUCHAS_FISHBONE, ADJUCHAS_HORNED, ADJUCHAS_TENTACLES, ADJUCHAS_PANTHER ->
                        tree = of(AdjuchasEvolutionRegistry.getTree(form.formType));
                case VASTO_WATER, VASTO_WHITE -> tree = of(VastoEvolutionRegistry.getTree(form.formType));
                default -> tree = null;
            }
        } catch (RuntimeException exception) {
            // a tree that fails to build is logged and cached as missing
            BleachcraftMod.LOGGER.warn("Could not read the {} growth tree.", form, exception);
        }
        // Stores the result even when null, making misses permanent for this form name.
        STATIC.put(key, tree);
        return tree;
    }

    /** one body's tree and where the player stands in it */
    public record Live(EvoTree tree, Progress progress) {}

    /**
     * the tree and progress for the player's current hollow body, across all four growth tracks
     * ({@code rankIndex}: 1 beast, 2 menos, 3 adjuchas, 4 vasto), or null when there is nothing to show.
     */
    public static Live live(Player player, int rankIndex) {
        // Each case reads the track's capability and active tree and gives up with null if either
        // is absent; the copies freeze the data so the screen cannot alter the live progress
        // objects.
        if (player == null) return null;
        try {
            switch (rankIndex) {
                case 1 -> {
                    BeastEvolutionProgress p = BeastEvolutionCapability.get(player);
                    EvoTree tree = of(BeastEvolutionService.getActiveTree(player));
                    if (tree == null || p == null) return null;
                    // For beast, gateOpen comes from readyForMenos.
                    return new Live(tree, new Progress(Set.copyOf(p.purchasedNodes), Set.copyOf(p.completedPhases),
                            Map.copyOf(p.taskProgress), Map.copyOf(p.materials), Set.copyOf(p.startedTrials),
                            p.getUnspentPoints(), p.capstoneComplete, p.readyForMenos));
                }
                case 2 -> {
                    MenosEvolutionProgress p = MenosEvolutionCapability.get(player);
                    EvoTree tree = of(MenosEvolutionService.getActiveTree(player));
                    if (tree == null || p == null) return null;
                    // For menos, gateOpen comes from readyForAdjuchas.
                    return new Live(tree, new Progress(Set.copyOf(p.purchasedNodes), Set.copyOf(p.completedPhases),
                            Map.copyOf(p.taskProgress), Map.copyOf(p.materials), Set.copyOf(p.startedTrials),
                            p.getUnspentPoints(), p.capstoneComplete, p.readyForAdjuchas));
                }
                case 3 -> {
                    AdjuchasEvolutionProgress p = AdjuchasEvolutionCapability.get(player);
                    EvoTree tree = of(AdjuchasEvolutionService.getTree(player));
                    if (tree == null || p == null) return null;
                    // For adjuchas, gateOpen comes from readyForChapter6.
                    return new Live(tree, new Progress(Set.copyOf(p.purchasedNodes), Set.copyOf(p.completedPhases),
                            Map.copyOf(p.taskProgress), Map.copyOf(p.materials), Set.copyOf(p.startedTrials),
                            p.getUnspentPoints(), p.capstoneComplete, p.readyForChapter6));
                }
                case 4 -> {
                    VastoEvolutionProgress p = VastoEvolutionCapability.get(player);
                    EvoTree tree = of(VastoEvolutionService.getTree(player));
                    if (tree == null || p == null) return null;
                    // For vasto, both capstone and gateOpen take capstoneComplete.
                    return new Live(tree, new Progress(Set.copyOf(p.purchasedNodes), Set.copyOf(p.completedPhases),
                            Map.copyOf(p.taskProgress), Map.copyOf(p.materials), Set.copyOf(p.startedTrials),
                            p.getUnspentPoints(), p.capstoneComplete, p.capstoneComplete));
                }
                // Rank numbers outside 1 to 4 have no tree to show.
                default -> {
                    return null;
                }
            }
        } catch (RuntimeException exception) {
            // Any runtime failure, including a null element met by Set.copyOf or Map.copyOf, is
            // logged and reported as nothing to show.
            BleachcraftMod.LOGGER.warn("Could not read the hollow evolution progress.", exception);
            return null;
        }
    }

    /** which beast variant the player is on, or "" when none is set */
    public static String beastVariant(Player player) {
        // Null player, missing capability or unset variant all give the empty string.
        BeastEvolutionProgress p = player == null ? null : BeastEvolutionCapability.get(player);
        return p == null || p.variant == null ? "" : p.variant;
    }

    /** which adjuchas variant the player picked, or "" while none is set or the track is not initialized */
    public static String adjuchasVariant(Player player) {
        AdjuchasEvolutionProgress p = player == null ? null : AdjuchasEvolutionCapability.get(player);
        // Also empty until the track is marked initialized, even if a variant is stored.
        return p == null || p.variant == null || !p.initialized ? "" : p.variant;
    }

    /** converted trees, cached by source tree identity so every caller shares one instance */
    private static final Map<Object, EvoTree> CONVERTED =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Keyed by the source object's identity, so the same registry tree always maps to one EvoTree,
     * while a different but equal tree object is converted again.
     */
    private static EvoTree of(BeastEvolutionTree tree) {
        if (tree == null) return null;
        // Copies phases, then nodes (description becomes text, exclusiveGroup becomes group,
        // effects mapped one by one), then tasks, each in source order.
        return CONVERTED.computeIfAbsent(tree, source -> {
            List<Phase> phases = new ArrayList<>();
            tree.phases.forEach(p -> phases.add(new Phase(p.phase, p.title, p.lore)));
            List<Node> nodes = new ArrayList<>();
            tree.nodes.forEach(n -> nodes.add(new Node(n.id, n.phase, n.title, n.description, n.exclusiveGroup,
                    n.x, n.y, n.effects.stream().map(e -> new Effect(e.type, e.amount)).toList())));
            List<Task> tasks = new ArrayList<>();
            tree.tasks.forEach(t -> tasks.add(new Task(t.id, t.phase, t.type, t.title, t.materialId,
                    t.materialName, t.count)));
            // Beast trees take their id from variant and a fixed shape of 4 phases with 2 choices
            // each, so required is 8.
            return new EvoTree(tree.variant, tree.displayName, tree.accentColor, tree.capstoneTitle,
                    tree.capstoneDescription, phases, nodes, tasks, 4, 2);
        });
    }

    /**
     * Same conversion as the beast overload, for menos trees.
     */
    private static EvoTree of(MenosEvolutionTree tree) {
        if (tree == null) return null;
        return CONVERTED.computeIfAbsent(tree, source -> {
            List<Phase> phases = new ArrayList<>();
            tree.phases.forEach(p -> phases.add(new Phase(p.phase, p.title, p.lore)));
            List<Node> nodes = new ArrayList<>();
            tree.nodes.forEach(n -> nodes.add(new Node(n.id, n.phase, n.title, n.description, n.exclusiveGroup,
                    n.x, n.y, n.effects.stream().map(e -> new Effect(e.type, e.amount)).toList())));
            List<Task> tasks = new ArrayList<>();
            tree.tasks.forEach(t -> tasks.add(new Task(t.id, t.phase, t.type, t.title, t.materialId,
                    t.materialName, t.count)));
            // Menos uses 3 phases of 2 choices, so required is 6.
            return new EvoTree(tree.id, tree.displayName, tree.accentColor, tree.capstoneTitle,
                    tree.capstoneDescription, phases, nodes, tasks, 3, 2);
        });
    }

    /**
     * Same conversion as the beast overload, for adjuchas trees.
     */
    private static EvoTree of(AdjuchasEvolutionTree tree) {
        if (tree == null) return null;
        return CONVERTED.computeIfAbsent(tree, source -> {
            List<Phase> phases = new ArrayList<>();
            tree.phases.forEach(p -> phases.add(new Phase(p.phase, p.title, p.lore)));
            List<Node> nodes = new ArrayList<>();
            tree.nodes.forEach(n -> nodes.add(new Node(n.id, n.phase, n.title, n.description, n.exclusiveGroup,
                    n.x, n.y, n.effects.stream().map(e -> new Effect(e.type, e.amount)).toList())));
            List<Task> tasks = new ArrayList<>();
            tree.tasks.forEach(t -> tasks.add(new Task(t.id, t.phase, t.type, t.title, t.materialId,
                    t.materialName, t.count)));
            // Adjuchas uses 4 phases of 2 choices, so required is 8.
            return new EvoTree(tree.id, tree.displayName, tree.accentColor, tree.capstoneTitle,
                    tree.capstoneDescription, phases, nodes, tasks, 4, 2);
        });
    }

    /**
     * Same conversion as the beast overload, for vasto trees.
     */
    private static EvoTree of(VastoEvolutionTree tree) {
        if (tree == null) return null;
        return CONVERTED.computeIfAbsent(tree, source -> {
            List<Phase> phases = new ArrayList<>();
            tree.phases.forEach(p -> phases.add(new Phase(p.phase, p.title, p.lore)));
            List<Node> nodes = new ArrayList<>();
            tree.nodes.forEach(n -> nodes.add(new Node(n.id, n.phase, n.title, n.description, n.exclusiveGroup,
                    n.x, n.y, n.effects.stream().map(e -> new Effect(e.type, e.amount)).toList())));
            List<Task> tasks = new ArrayList<>();
            tree.tasks.forEach(t -> tasks.add(new Task(t.id, t.phase, t.type, t.title, t.materialId,
                    t.materialName, t.count)));
            // Vasto uses 4 phases of 2 choices, so required is 8.
            return new EvoTree(tree.id, tree.displayName, tree.accentColor, tree.capstoneTitle,
                    tree.capstoneDescription, phases, nodes, tasks, 4, 2);
        });
    }

    // --------- effect wording ---------

    private static final Pattern ABILITY_EFFECT = Pattern.compile(
            "signature|cero|roar|crush|bite|echo|barrage|tentacle|_water_|_white_|stomp_rush|horde|siphon"
                    + "|scorpion_|mosquito_|cyclops_prism|cyclops_monolith|mindless_crushing|mindless_wide"
                    + "|mindless_ravenous|debuff|pressure_pulse");

    /** whether an effect concerns an ability rather than a plain stat */
    public static boolean isAbilityEffect(Effect effect) {
        // Uses find(), so the pattern may match anywhere in the type: a type containing "cero"
        // counts as an ability, one like "speed_pct" does not.
        return ABILITY_EFFECT.matcher(effect.type()).find();
    }

    /**
     * A node counts as an ability node if any one of its effects does; a node without effects does
     * not.
     */
    public static boolean isAbilityNode(Node node) {
        for (Effect effect : node.effects()) {
            if (isAbilityEffect(effect)) return true;
        }
        return false;
    }

    /** e.g. "+2% Speed", "+2 Durability", "-5% Kick Cooldown", "Unlocks Mindless Crushing Blow" */
    public static String effectLabel(Effect effect) {
        // Trace: "beast_speed_pct" with 2.0 loses its track prefix to "speed_pct", is flagged pct,
        // becomes "speed", and returns "+2% Speed".
        String s = effect.type().replaceFirst("^(beast|menos|adjuchas|vasto)_", "");
        boolean pct = s.endsWith("_pct");
        boolean add = s.endsWith("_add");
        s = s.replaceFirst("_(pct|add)$", "");
        StringBuilder title = new StringBuilder();
        // Words come from underscores; empty pieces from doubled underscores are skipped, and "m1"
        // and "aoe" keep their special casing.
        for (String word : s.split("_")) {
            if (word.isEmpty()) continue;
            if (!title.isEmpty()) title.append(' ');
            if (word.equals("m1")) title.append("M1");
            else if (word.equals("aoe")) title.append("AoE");
            else title.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        // Rounds to two decimals, e.g. 0.125 becomes 0.13 and 1.5 stays 1.5.
        double amt = Math.round(effect.amount() * 100) / 100.0;
        // Whole values print without ".0", so 2.0 reads "2".
        String amount = (amt == Math.rint(amt)) ? String.valueOf((long) amt) : String.valueOf(amt);
        if (pct) {
            // a cooldown percentage is a reduction, so it takes a minus sign
            boolean down = s.contains("cooldown");
            return (down ? "-" : "+") + amount + "% " + title;
        }
        // A flat "_add" effect prints like "+2 Durability".
        if (add) return "+" + amount + " " + title;
        // Checked before the unlock rule, so a knockback of 1 prints as "Knockback 1" rather than
        // as an unlock.
        if (s.contains("knockback")) return title + " " + amount;
        // Any other amount prints after the title, e.g. 0.5 gives "<Title> 0.5".
        return amt == 1.0 ? "Unlocks " + title : title + " " + amount; // an amount of exactly 1 reads as an unlock
    }

    // --------- task kinds (the tracker word for each mission) ---------

    private static final Map<String, String> TASK_KIND = new LinkedHashMap<>();

    static {
        // Exact type-to-word table; several types share a word, such as "survive" and
        // "final_survive" both reading "Trial".
        TASK_KIND.put("harvest", "Harvest");
        TASK_KIND.put("kill", "Hunt");
        TASK_KIND.put("use_ability", "Use");
        TASK_KIND.put("signature_finish", "Finish");
        TASK_KIND.put("signature_hit", "Hit");
        TASK_KIND.put("survive", "Trial");
        TASK_KIND.put("final_survive", "Trial");
        TASK_KIND.put("reach_level", "Level");
        TASK_KIND.put("ability_kill", "Hunt");
    }

    /**
     * Unknown types fall back to the type with underscores as spaces and a capital first letter,
     * e.g. "gather_ore" becomes "Gather ore"; an empty type reads "Task".
     */
    public static String taskKind(Task task) {
        String kind = TASK_KIND.get(task.type());
        if (kind != null) return kind;
        String raw = task.type().replace('_', ' ');
        return raw.isEmpty() ? "Task" : raw.substring(0, 1).toUpperCase(Locale.ROOT) + raw.substring(1);
    }

    // --------- misc ---------

    public static Set<String> copy(Set<String> set) {
        // Returns a mutable, insertion-ordered copy, useful because the sets live() places in a
        // Progress are immutable.
        return new LinkedHashSet<>(set);
    }

}

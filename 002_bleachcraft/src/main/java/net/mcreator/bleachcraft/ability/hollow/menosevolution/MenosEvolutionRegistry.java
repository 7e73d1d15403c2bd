/*
 * Defines the one Menos evolution tree, built once when the class loads and returned by getTree.
 * The tree has three phases, twelve nodes (four per phase) and six tasks (two per phase). In each
 * phase, the two nodes at y ±75 share a group id (p1_major, p2_major, p3_major) and the other two
 * pass an empty group. TreeBuilder collects phases, nodes and tasks in call order into lists, then
 * hands them to the MenosEvolutionTree constructor. The public constants give the per-phase point
 * count, phase count, tree id, target keys and the three Menos ability ids used elsewhere.
 */
package net.mcreator.bleachcraft.ability.hollow.menosevolution;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.hollow.HollowPrey;

public final class MenosEvolutionRegistry {
    public static final int POINTS_PER_PHASE = 2;
    public static final int MAX_PHASE = 3;
    /**
     * Node choices per phase equal the points per phase. REQUIRED_PURCHASED_NODES is therefore 3 ×
     * 2 = 6, half of the twelve defined nodes.
     */
    public static final int NODE_CHOICES_PER_PHASE = POINTS_PER_PHASE;
    public static final int REQUIRED_PURCHASED_NODES = MAX_PHASE * NODE_CHOICES_PER_PHASE;
    public static final String TREE_ID = "gillian_will";
    /**
     * TARGET_ANY_HOLLOW and TARGET_MENOS serve as task targets below, next to literal targets such
     * as "shinigami" and "hollow:adjuchas".
     */
    public static final String TARGET_ANY_HOLLOW = "any_hollow";
    public static final String TARGET_MENOS = "menos";
    public static final String STOMP_RUSH_ABILITY_ID = "menos_stomp_rush";
    public static final String CERO_BARRAGE_ABILITY_ID = "menos_cero_barrage";
    public static final String HOLLOW_HORDE_ABILITY_ID = "menos_hollow_horde";

    /**
     * Static initialization runs buildTree once, so every getTree call returns the same instance.
     */
    private static final MenosEvolutionTree TREE = buildTree();

    private MenosEvolutionRegistry() {
    }

    public static MenosEvolutionTree getTree() {
        return TREE;
    }

    private static MenosEvolutionTree buildTree() {
        // Arguments are tree id, display name, accent color 0xCC2F35, signature ability (Stomp
        // Rush), capstone title and capstone description.
        TreeBuilder b = new TreeBuilder(TREE_ID, "Gillian Will", 0xCC2F35, STOMP_RUSH_ABILITY_ID,
                "Adjuchas Readiness", "One will has survived the Gillian mass and is ready to pursue a smaller, sharper body.");
        b.phase(1, "Dominant Will", "The many souls in the Gillian quiet just enough for one hunger to give orders.");
        b.phase(2, "Compression Hunger", "The enormous body learns to push its mass into directed pressure instead of blind weight.");
        b.phase(3, "Adjuchas Instinct", "The controlling will survives pressure without being swallowed back into the mass.");

        // Node arguments are id, phase, title, description, group, x, y and effects. The x values
        // rise with the phase: -220 and -80 in phase 1, 110 and 250 in phase 2, 440 and 580 in
        // phase 3. The grouped pair sits at y ±75, the ungrouped pair at ±135.
        b.node("p1_will", 1, "Dominant Core", "Anchor the controlling soul with extra Gillian vitality.", "p1_major", -220, -75,
                effect("menos_max_health_add", 30), effect("menos_defense_pct", 4));
        b.node("p1_hide", 1, "Layered Mass", "Let the outer Gillian shell absorb more punishment.", "p1_major", -220, 75,
                effect("menos_max_health_add", 20), effect("menos_defense_pct", 6));
        b.node("p1_cero", 1, "Red Pressure", "Push the first stable will into stronger Cero and Cero Barrage output.", "", -80, -135,
                effect("menos_cero_damage_pct", 8));
        b.node("p1_stomp", 1, "Heavy Footfall", "Make Menos stomps catch more prey around the impact.", "", -80, 135,
                effect("menos_m1_stomp_area_pct", 10));

        b.node("p2_cero", 2, "Condensed Cero", "Compress Gillian mass through the mouth before Cero and Cero Barrage releases.", "p2_major", 110, -75,
                effect("menos_cero_damage_pct", 10), effect("menos_cero_width_pct", 8));
        // A single +100 percent distance effect, which matches the "twice as far" in the
        // description.
        b.node("p2_rush", 2, "Stomp Rush Momentum", "Drive the enormous Gillian body twice as far during Stomp Rush.", "p2_major", 110, 75,
                effect("menos_stomp_rush_distance_pct", 100));
        b.node("p2_brow", 2, "Compressed Mask", "Harden the mask as the body starts fighting its own size.", "", 250, -135,
                effect("menos_defense_pct", 5));
        b.node("p2_impact", 2, "Towering Impact", "Make stomp impacts throw prey harder away from the Gillian body.", "", 250, 135,
                effect("menos_m1_stomp_knockback_pct", 14));

        b.node("p3_instinct", 3, "Adjuchas Instinct", "Keep the controlling will awake through the last pressure test.", "p3_major", 440, -75,
                effect("menos_max_health_add", 25), effect("menos_stomp_rush_control_pct", 15));
        b.node("p3_focus", 3, "Focused Hunger", "Shorten the rhythm between huge Cero releases and Cero Barrage volleys.", "p3_major", 440, 75,
                effect("menos_cero_cooldown_pct", 10), effect("menos_cero_damage_pct", 6));
        b.node("p3_frame", 3, "Hunger Cycle", "Recycle swallowed pressure faster so the Gillian will can keep casting.", "", 580, -135,
                effect("menos_reiryoku_regen_pct", 25));
        // This is the only effect in the tree that adds a count (two) rather than a percentage or
        // health.
        b.node("p3_wave", 3, "Beast Pack Call", "Hollow Horde also drags two Beast Hollows out of the Gillian mass.", "", 580, 135,
                effect("menos_hollow_horde_beast_add", 2));

        // Task arguments are id, phase, type, target, item, itemName, title, description and goal.
        // Kill tasks leave both item fields empty and build their title and location text from
        // HollowPrey with the same target key as the task. This one needs 3 kills.
        b.task("p1_forest", 1, "kill", "gillian_forest", "", "", "Kill "
                + HollowPrey.plural("gillian_forest"), HollowPrey.where("gillian_forest"), 3);
        b.task("p1_hollows", 1, "kill", TARGET_ANY_HOLLOW, "", "", "Kill Hollows anywhere",
                HollowPrey.where(TARGET_ANY_HOLLOW), 18);
        b.task("p2_shinigami", 2, "kill", "shinigami", "", "", "Kill "
                + HollowPrey.plural("shinigami"), HollowPrey.where("shinigami"), 6);
        // The ten-argument overload adds an ability key, here STOMP_RUSH_ABILITY_ID, for a
        // use_ability task with goal 6.
        b.task("p2_stomp_rush", 2, "use_ability", "", "", "", "Use Stomp Rush",
                "Each use counts.", 6, STOMP_RUSH_ABILITY_ID);
        b.task("p3_adjuchas", 3, "kill", "hollow:adjuchas", "", "", "Kill "
                + HollowPrey.plural("hollow:adjuchas"), HollowPrey.where("hollow:adjuchas"), 4);
        // Goal 50 matches the 50 seconds named in the title and description of this final_survive
        // task.
        b.task("p3_trial", 3, "final_survive", TARGET_MENOS, "", "", "Survive the trial (50 s)",
                "It starts by itself once the phase's other tasks are done. Stay alive for 50 seconds while Gillians attack. Dying resets it.", 50);
        return b.build();
    }

    private static MenosEvolutionTree.Effect effect(String type, double amount) {
        return new MenosEvolutionTree.Effect(type, amount);
    }

    /**
     * Holds the tree header and appends phases, nodes and tasks to lists in call order. build
     * passes those lists to the tree constructor as they are.
     */
    private static final class TreeBuilder {
        private final String id;
        private final String displayName;
        private final int accentColor;
        private final String signatureAbilityId;
        private final String capstoneTitle;
        private final String capstoneDescription;
        private final List<MenosEvolutionTree.Phase> phases = new ArrayList<>();
        private final List<MenosEvolutionTree.Node> nodes = new ArrayList<>();
        private final List<MenosEvolutionTree.Task> tasks = new ArrayList<>();

        private TreeBuilder(String id, String displayName, int accentColor, String signatureAbilityId,
                            String capstoneTitle, String capstoneDescription) {
            this.id = id;
            this.displayName = displayName;
            this.accentColor = accentColor;
            this.signatureAbilityId = signatureAbilityId;
            this.capstoneTitle = capstoneTitle;
            this.capstoneDescription = capstoneDescription;
        }

        private void phase(int id, String title, String description) {
            phases.add(new MenosEvolutionTree.Phase(id, title, description));
        }

        /**
         * A null varargs array or null entries leave them out as well, so a node can end up with
         * an empty effect list.
         */
        private void node(String id, int phase, String title, String description, String exclusiveGroup, int x, int y,
                          MenosEvolutionTree.Effect... effects) {
            // Zero-amount effects are dropped
            List<MenosEvolutionTree.Effect> effectList = new ArrayList<>();
            if (effects != null) {
                for (MenosEvolutionTree.Effect effect : effects) {
                    if (effect != null && effect.amount != 0.0D) {
                        effectList.add(effect);
                    }
                }
            }
            nodes.add(new MenosEvolutionTree.Node(id, phase, title, description, exclusiveGroup, x, y, effectList));
        }

        private void task(String id, int phase, String type, String target, String item, String itemName,
                          String title, String description, int goal) {
            tasks.add(new MenosEvolutionTree.Task(id, phase, type, target, item, itemName, title, description, goal));
        }

        private void task(String id, int phase, String type, String target, String item, String itemName,
                          String title, String description, int goal, String abilityKey) {
            tasks.add(new MenosEvolutionTree.Task(id, phase, type, target, item, itemName, title, description, goal, abilityKey));
        }

        private MenosEvolutionTree build() {
            return new MenosEvolutionTree(id, displayName, accentColor, signatureAbilityId, capstoneTitle,
                    capstoneDescription, phases, nodes, tasks);
        }
    }
}

/*
 * Defines the one Menos evolution tree, "Gillian Will", and the public ids and tuning numbers
 * around it. During class initialization, buildTree feeds phases, nodes and tasks to a private
 * TreeBuilder. The builder adds each one to a list in call order and passes the lists to the
 * MenosEvolutionTree constructor. getTree then returns that single shared instance. The task
 * descriptions come from HollowPrey helpers, so HollowPrey's plural and where methods run when
 * this class is first initialized.
 */
package net.mcreator.bleachcraft.ability.hollow.menosevolution;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.hollow.HollowPrey;

public final class MenosEvolutionRegistry {
    /**
     * These numbers are not read inside buildTree, but the tree below fits them: three phases at
     * two points each gives six points, which equals REQUIRED_PURCHASED_NODES.
     */
    public static final int POINTS_PER_PHASE = 2;
    public static final int MAX_PHASE = 3;
    public static final int NODE_CHOICES_PER_PHASE = 2;
    public static final int REQUIRED_PURCHASED_NODES = 6;

    public static final String TREE_ID = "gillian_will";
    /**
     * These are task targets: kill tasks take any_hollow, and the final survive trial takes menos.
     */
    public static final String TARGET_ANY_HOLLOW = "any_hollow";
    public static final String TARGET_MENOS = "menos";

    /**
     * STOMP_RUSH_ABILITY_ID is the ability a use_ability task counts. Its value is also passed as
     * a literal for the tree's signature ability, so renaming one means changing both.
     */
    public static final String STOMP_RUSH_ABILITY_ID = "menos_stomp_rush";
    public static final String CERO_BARRAGE_ABILITY_ID = "menos_cero_barrage";
    public static final String HOLLOW_HORDE_ABILITY_ID = "menos_hollow_horde";

    /**
     * Material ids for progression items; every task built below passes an empty material id and
     * name.
     */
    public static final String MATERIAL_DOMINANT_WILL_SPLINTER = "progression:menos_dominant_will_splinter";
    public static final String MATERIAL_COMPRESSION_CORE = "progression:menos_compression_core";
    public static final String MATERIAL_ADJUCHAS_INSTINCT_SHARD = "progression:menos_adjuchas_instinct_shard";

    /**
     * Built eagerly once per class load. The String constants above are compile-time constants, so
     * their order in the source does not affect this initializer.
     */
    private static final MenosEvolutionTree TREE = buildTree();

    private MenosEvolutionRegistry() {
    }

    /**
     * Returns the same instance on every call; this method makes no copy.
     */
    public static MenosEvolutionTree getTree() {
        return TREE;
    }

    private static MenosEvolutionTree buildTree() {
        // Arguments in order: tree id, display name, accent color, signature ability id, capstone
        // title and capstone description.
        TreeBuilder b = new TreeBuilder(
                TREE_ID,
                "Gillian Will",
                0xCC2F35,
                "menos_stomp_rush",
                "Adjuchas Readiness",
                "One will has survived the Gillian mass and is ready to pursue a smaller, sharper body."
        );

        // Phases are numbered 1 to 3, with MAX_PHASE as the last one.
        b.phase(1, "Dominant Will", "The many souls in the Gillian quiet just enough for one hunger to give orders.");
        b.phase(2, "Compression Hunger", "The enormous body learns to push its mass into directed pressure instead of blind weight.");
        b.phase(3, "Adjuchas Instinct", "The controlling will survives pressure without being swallowed back into the mass.");

        // Each phase gets four nodes. Two share the group string "pN_major", and two pass an empty
        // group. The x values step right by phase: -220/-80, then 110/250, then 440/580. The y
        // values are ±75 for the grouped pair and ±135 for the ungrouped pair.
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
        b.node("p3_wave", 3, "Beast Pack Call", "Hollow Horde also drags two Beast Hollows out of the Gillian mass.", "", 580, 135,
                effect("menos_hollow_horde_beast_add", 2));

        // The last int is the required count. For example, phase 1 needs 3 gillian_forest kills
        // and 18 kills of any Hollow.
        b.task("p1_forest", 1, "kill", "gillian_forest", "", "", "Kill " + HollowPrey.plural("gillian_forest"), HollowPrey.where("gillian_forest"), 3);
        b.task("p1_hollows", 1, "kill", TARGET_ANY_HOLLOW, "", "", "Kill Hollows anywhere", HollowPrey.where(TARGET_ANY_HOLLOW), 18);
        b.task("p2_shinigami", 2, "kill", "shinigami", "", "", "Kill " + HollowPrey.plural("shinigami"), HollowPrey.where("shinigami"), 6);
        // The only task that uses the ten-argument overload, which adds the ability id that a
        // use_ability task counts.
        b.task("p2_stomp_rush", 2, "use_ability", "", "", "", "Use Stomp Rush", "Each use counts.", 6, STOMP_RUSH_ABILITY_ID);
        b.task("p3_adjuchas", 3, "kill", "hollow:adjuchas", "", "", "Kill " + HollowPrey.plural("hollow:adjuchas"), HollowPrey.where("hollow:adjuchas"), 4);
        // Final phase-3 trial: survive for 50 seconds.
        b.task("p3_trial", 3, "final_survive", TARGET_MENOS, "", "", "Survive the trial (50 s)",
                "It starts by itself once the phase's other tasks are done. Stay alive for 50 seconds while Gillians attack. Dying resets it.", 50);
        // Each node and task holds a phase number that matches a phase added above.
        return b.build();
    }

    /**
     * Shorthand so that node calls can list effects inline as varargs.
     */
    private static MenosEvolutionTree.Effect effect(String type, double amount) {
        return new MenosEvolutionTree.Effect(type, amount);
    }

    /**
     * A mutable accumulator used only inside buildTree. List order follows call order, and the
     * builder is discarded after build.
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

        private void phase(int phase, String title, String lore) {
            phases.add(new MenosEvolutionTree.Phase(phase, title, lore));
        }

        private void node(String id, int phase, String title, String description, String exclusiveGroup,
                          int x, int y, MenosEvolutionTree.Effect... effects) {
            List<MenosEvolutionTree.Effect> list = new ArrayList<>();
            // A null varargs array yields an empty effect list instead of throwing.
            if (effects != null) {
                for (MenosEvolutionTree.Effect effect : effects) {
                    // Drops null effects and zero amounts; -0.0 also compares equal to 0. A node
                    // whose amounts are all zero ends up with an empty effect list.
                    if (effect != null && effect.amount != 0) list.add(effect);
                }
            }
            nodes.add(new MenosEvolutionTree.Node(id, phase, title, description, exclusiveGroup, x, y, list));
        }

        /**
         * Nine-argument overload for tasks that are not tied to an ability, such as kill and
         * final_survive.
         */
        private void task(String id, int phase, String type, String target, String materialId, String materialName,
                          String title, String description, int count) {
            tasks.add(new MenosEvolutionTree.Task(id, phase, type, target, materialId, materialName, title, description, count));
        }

        private void task(String id, int phase, String type, String target, String materialId, String materialName,
                          String title, String description, int count, String abilityId) {
            tasks.add(new MenosEvolutionTree.Task(id, phase, type, target, materialId, materialName, title, description, count, abilityId));
        }

        private MenosEvolutionTree build() {
            // Passes the builder's own list references to the tree constructor.
            return new MenosEvolutionTree(id, displayName, accentColor, signatureAbilityId, capstoneTitle, capstoneDescription, phases, nodes, tasks);
        }
    }
}

/*
 * Defines the single Menos evolution tree and returns the same instance on every call. A private
 * builder creates the tree once, at class initialization. It collects three phases, twelve nodes
 * at four per phase, and six tasks at two per phase, then passes these lists to
 * MenosEvolutionTree. Public constants name the tree, the task targets, the three Menos abilities
 * and the progression materials, so other code can refer to them by name.
 */
package net.mcreator.bleachcraft.ability.hollow.menosevolution;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.hollow.HollowPrey;

public final class MenosEvolutionRegistry {
    /**
     * MAX_PHASE times POINTS_PER_PHASE is 3 × 2 = 6, which equals REQUIRED_PURCHASED_NODES.
     */
    public static final int POINTS_PER_PHASE = 2;
    public static final int MAX_PHASE = 3;
    public static final int NODE_CHOICES_PER_PHASE = 2;
    public static final int REQUIRED_PURCHASED_NODES = 6;
    public static final String TREE_ID = "gillian_will";
    public static final String TARGET_ANY_HOLLOW = "any_hollow";
    public static final String TARGET_MENOS = "menos";
    public static final String STOMP_RUSH_ABILITY_ID = "menos_stomp_rush";
    public static final String CERO_BARRAGE_ABILITY_ID = "menos_cero_barrage";
    public static final String HOLLOW_HORDE_ABILITY_ID = "menos_hollow_horde";
    public static final String MATERIAL_DOMINANT_WILL_SPLINTER = "progression:menos_dominant_will_splinter";
    public static final String MATERIAL_COMPRESSION_CORE = "progression:menos_compression_core";
    public static final String MATERIAL_ADJUCHAS_INSTINCT_SHARD = "progression:menos_adjuchas_instinct_shard";

    /**
     * Built during class initialization. The constants above are compile-time constants, so
     * buildTree sees their values regardless of declaration order.
     */
    private static final MenosEvolutionTree TREE = buildTree();

    private MenosEvolutionRegistry() { }

    public static MenosEvolutionTree getTree() { return TREE; }

    private static MenosEvolutionTree buildTree() {
        // Stomp Rush is passed as the signature ability. The two closing strings become the
        // capstone title and description.
        TreeBuilder builder = new TreeBuilder(TREE_ID, "Gillian Will", 0xCC2F35, STOMP_RUSH_ABILITY_ID,
                "Adjuchas Readiness", "One will has survived the Gillian mass and is ready to pursue a smaller, sharper body.");
        // Phases are declared in order from 1 to 3, the last matching MAX_PHASE.
        builder.phase(1, "Dominant Will", "The many souls in the Gillian quiet just enough for one hunger to give orders.");
        builder.phase(2, "Compression Hunger", "The enormous body learns to push its mass into directed pressure instead of blind weight.");
        builder.phase(3, "Adjuchas Instinct", "The controlling will survives pressure without being swallowed back into the mass.");

        // Each phase has two nodes that share a group string such as p1_major, placed at y -75 and
        // 75. Its other two nodes are ungrouped and sit at y -135 and 135. The columns move right
        // with each phase, from x -220 and -80 for phase 1 to 440 and 580 for phase 3.
        builder.node("p1_will", 1, "Dominant Core", "Anchor the controlling soul with extra Gillian vitality.", "p1_major", -220, -75,
                effect("menos_max_health_add", 30), effect("menos_defense_pct", 4));
        builder.node("p1_hide", 1, "Layered Mass", "Let the outer Gillian shell absorb more punishment.", "p1_major", -220, 75,
                effect("menos_max_health_add", 20), effect("menos_defense_pct", 6));
        builder.node("p1_cero", 1, "Red Pressure", "Push the first stable will into stronger Cero and Cero Barrage output.", "", -80, -135,
                effect("menos_cero_damage_pct", 8));
        builder.node("p1_stomp", 1, "Heavy Footfall", "Make Menos stomps catch more prey around the impact.", "", -80, 135,
                effect("menos_m1_stomp_area_pct", 10));
        builder.node("p2_cero", 2, "Condensed Cero", "Compress Gillian mass through the mouth before Cero and Cero Barrage releases.", "p2_major", 110, -75,
                effect("menos_cero_damage_pct", 10), effect("menos_cero_width_pct", 8));
        builder.node("p2_rush", 2, "Stomp Rush Momentum", "Drive the enormous Gillian body twice as far during Stomp Rush.", "p2_major", 110, 75,
                effect("menos_stomp_rush_distance_pct", 100));
        builder.node("p2_brow", 2, "Compressed Mask", "Harden the mask as the body starts fighting its own size.", "", 250, -135,
                effect("menos_defense_pct", 5));
        builder.node("p2_impact", 2, "Towering Impact", "Make stomp impacts throw prey harder away from the Gillian body.", "", 250, 135,
                effect("menos_m1_stomp_knockback_pct", 14));
        builder.node("p3_instinct", 3, "Adjuchas Instinct", "Keep the controlling will awake through the last pressure test.", "p3_major", 440, -75,
                effect("menos_max_health_add", 25), effect("menos_stomp_rush_control_pct", 15));
        builder.node("p3_focus", 3, "Focused Hunger", "Shorten the rhythm between huge Cero releases and Cero Barrage volleys.", "p3_major", 440, 75,
                effect("menos_cero_cooldown_pct", 10), effect("menos_cero_damage_pct", 6));
        builder.node("p3_frame", 3, "Hunger Cycle", "Recycle swallowed pressure faster so the Gillian will can keep casting.", "", 580, -135,
                effect("menos_reiryoku_regen_pct", 25));
        // Unlike the percent effects, this amount is a flat count of 2, matching the two Beast
        // Hollows named in the description.
        builder.node("p3_wave", 3, "Beast Pack Call", "Hollow Horde also drags two Beast Hollows out of the Gillian mass.", "", 580, 135,
                effect("menos_hollow_horde_beast_add", 2));

        // Task types are written as literal strings, and each count is the total required, here 3
        // kills of gillian_forest. Kill titles are "Kill " plus HollowPrey.plural of the same
        // target, and descriptions come from HollowPrey.where.
        builder.task("p1_forest", 1, "kill", "gillian_forest", "", "",
                "Kill " + HollowPrey.plural("gillian_forest"), HollowPrey.where("gillian_forest"), 3);
        builder.task("p1_hollows", 1, "kill", TARGET_ANY_HOLLOW, "", "",
                "Kill Hollows", HollowPrey.where(TARGET_ANY_HOLLOW), 18);
        builder.task("p2_shinigami", 2, "kill", "shinigami", "", "",
                "Kill " + HollowPrey.plural("shinigami"), HollowPrey.where("shinigami"), 6);
        // Only this task passes an ability id, through the longer task overload, which ties it to
        // Stomp Rush.
        builder.task("p2_stomp_rush", 2, "use_ability", "", "", "", "Use Stomp Rush", "Each use counts.", 6, STOMP_RUSH_ABILITY_ID);
        builder.task("p3_adjuchas", 3, "kill", "hollow:adjuchas",
                "", "", "Kill " + HollowPrey.plural("hollow:adjuchas"), HollowPrey.where("hollow:adjuchas"), 4);
        // The count of 50 lines up with the 50 seconds the description asks the player to survive.
        builder.task("p3_trial", 3, "final_survive", TARGET_MENOS, "", "", "Survive the trial",
                "Start it in the Evolution screen (U), then stay alive for 50 seconds while Gillians attack. Dying resets it.", 50);
        return builder.build();
    }

    private static MenosEvolutionTree.Effect effect(String type, double amount) {
        return new MenosEvolutionTree.Effect(type, amount);
    }

    /**
     * Appends phases, nodes and tasks in call order and hands those same lists to build.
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
            this.id = id; this.displayName = displayName; this.accentColor = accentColor;
            this.signatureAbilityId = signatureAbilityId; this.capstoneTitle = capstoneTitle;
            this.capstoneDescription = capstoneDescription;
        }

        private void phase(int phase, String title, String lore) {
            phases.add(new MenosEvolutionTree.Phase(phase, title, lore));
        }

        /**
         * Drops null effects and any effect whose amount is exactly 0, and tolerates a null
         * varargs array. So effect("x", 0) adds nothing, and a node can end up with an empty
         * effect list.
         */
        private void node(String id, int phase, String title, String description, String exclusiveGroup, int x, int y,
                          MenosEvolutionTree.Effect... effects) {
            List<MenosEvolutionTree.Effect> list = new ArrayList<>();
            if (effects != null) {
                for (MenosEvolutionTree.Effect effect : effects) {
                    if (effect != null && effect.amount != 0.0D) list.add(effect);
                }
            }
            nodes.add(new MenosEvolutionTree.Node(id, phase, title, description, exclusiveGroup, x, y, list));
        }

        /**
         * The two overloads differ only in whether an ability id is forwarded to the Task
         * constructor.
         */
        private void task(String id, int phase, String type, String target, String materialId, String materialName,
                          String title, String description, int count) {
            tasks.add(new MenosEvolutionTree.Task(id, phase, type, target, materialId, materialName, title, description, count));
        }

        private void task(String id, int phase, String type, String target, String materialId, String materialName,
                          String title, String description, int count, String abilityId) {
            tasks.add(new MenosEvolutionTree.Task(id, phase, type, target, materialId, materialName, title, description, count, abilityId));
        }

        /**
         * Called once from buildTree after all definitions have been added. The builder is not
         * used again afterwards.
         */
        private MenosEvolutionTree build() {
            return new MenosEvolutionTree(id, displayName, accentColor, signatureAbilityId, capstoneTitle, capstoneDescription,
                    phases, nodes, tasks);
        }
    }
}

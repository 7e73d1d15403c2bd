/*
 * Builds a fixed table of Adjuchas evolution trees, one per registered variant, when the class
 * loads, and answers lookups against that table. The static initializer runs five register
 * methods. Each one fills a private TreeBuilder with a header, four phases, sixteen nodes and
 * thirteen tasks, then stores the built tree under the builder's normalized variant key. Phases,
 * the eight common nodes and the task template are shared helpers, so the trees have the same
 * shape and differ in names, numbers and ability ids. Lookups normalize the caller's string
 * through HollowFormTypes, and getTree falls back to the default variant's key for names with no
 * tree.
 */
package net.mcreator.bleachcraft.ability.hollow.adjuchasevolution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.ability.hollow.HollowPrey;
import net.mcreator.bleachcraft.data.HollowFormTypes;

/**
 * Adjuchas Evolution tree content, one tree per Adjuchas variant, plus small accessor helpers.
 */
public final class AdjuchasEvolutionRegistry {
    public static final int POINTS_PER_PHASE = 2;
    public static final int MAX_PHASE = 4;
    public static final int NODE_CHOICES_PER_PHASE = 2;
    /**
     * The constants above relate by arithmetic: 8 equals POINTS_PER_PHASE times MAX_PHASE (2 × 4).
     * Each tree built here has phases numbered 1 to 4 and two major nodes per phase sharing one
     * exclusive group, which matches the value 2 for NODE_CHOICES_PER_PHASE.
     */
    public static final int REQUIRED_PURCHASED_NODES = 8;

    /**
     * Target keys that go into a task's target slot. addTasks passes the demi, menos, adjuchas and
     * elite_adjuchas keys straight into tasks and also into HollowPrey.where for the task
     * descriptions.
     */
    public static final String TARGET_ANY_HOLLOW = "any_hollow";
    public static final String TARGET_DEMI = "demi";
    public static final String TARGET_MENOS = "menos";
    public static final String TARGET_ADJUCHAS = "adjuchas";
    public static final String TARGET_ELITE_ADJUCHAS = "elite_adjuchas";
    public static final String TARGET_VASTO = "vasto";

    /**
     * moveName maps this id to the label "Cero". The p3_cero task passes the literal "cero", which
     * equals this value.
     */
    public static final String BASIC_CERO_ID = "cero";

    /**
     * Ability ids that each register method hands to TreeBuilder as the primary and secondary
     * move. addTasks resolves them through moveName for task text, and stores them on the
     * ability_kill tasks.
     */
    public static final String ADJUCHAS_PRESSURE_ROAR_ID = "adjuchas_pressure_roar";
    public static final String ADJUCHAS_SAVAGE_CRUSH_ID = "adjuchas_savage_crush";

    public static final String FISHBONE_BONE_CERO_ID = "fishbone_bone_cero";
    public static final String FISHBONE_RENDING_BITE_ID = "fishbone_rending_bite";

    public static final String HORNED_ECHO_CALL_ID = "horned_echo_call";
    public static final String HORNED_CERO_BARRAGE_ID = "horned_cero_barrage";

    public static final String TENTACLE_GROUND_BIND_ID = "tentacle_ground_bind";
    public static final String TENTACLE_MAW_PULL_ID = "tentacle_maw_pull";
    public static final String PANTHER_ROAR_ID = "panther_roar";
    public static final String PANTHER_LUNGE_ID = "panther_lunge";

    public static final String FISHBONE_ROAR_ID = "fishbone_roar";
    public static final String SPIDER_WEB_SNARE_ID = "spider_web_snare";
    public static final String SPIDER_VENOM_THREAD_ID = "spider_venom_thread";

    /**
     * Namespaced material ids. Every task built in this file passes an empty material id and an
     * empty material name.
     */
    public static final String MATERIAL_APEX_INSTINCT_SHARD = "progression:adjuchas_apex_instinct_shard";
    public static final String MATERIAL_LINEAGE_ORGAN = "progression:adjuchas_lineage_organ";
    public static final String MATERIAL_TERRITORY_MARK = "progression:adjuchas_territory_mark";
    public static final String MATERIAL_VASTO_PRESSURE_CORE = "progression:adjuchas_vasto_pressure_core";

    /**
     * Keyed by normalized variant id. A LinkedHashMap keeps insertion order, so getTrees yields
     * default, fishbone, horned, tentacles, panther. The map is written only during static
     * initialization, and the shown methods only read it afterwards.
     */
    private static final Map<String, AdjuchasEvolutionTree> TREES = new LinkedHashMap<>();

    static {
        // The order of these calls fixes the iteration order of getTrees. A second put under the
        // same normalized key would replace the earlier tree.
        registerDefault();
        registerFishbone();
        registerHorned();
        registerTentacles();
        registerPanther();
    }

    /**
     * Only static members exist, so the constructor is private and the class is never
     * instantiated.
     */
    private AdjuchasEvolutionRegistry() {
    }

    /**
     * The variant goes through normalizeVariant first, so a name with no tree resolves to the
     * "adjuchas_default" key and returns the Masked Adjuchas tree instead of missing.
     */
    public static AdjuchasEvolutionTree getTree(String variant) {
        return TREES.get(normalizeVariant(variant));
    }

    /**
     * Returns the map's live values view in registration order, not a snapshot.
     */
    public static Collection<AdjuchasEvolutionTree> getTrees() {
        return TREES.values();
    }

    /**
     * Unlike getTree, this has no fallback. A variant with no registered tree returns false here,
     * even though getTree would still hand back the default tree for it.
     */
    public static boolean isSupportedVariant(String variant) {
        return TREES.containsKey(HollowFormTypes.normalize(variant));
    }

    /**
     * Normalizes first and then checks membership. For example, a raw string that normalizes to
     * "adjuchas_horned" is returned as is, while one that normalizes to an unregistered id becomes
     * "adjuchas_default".
     */
    public static String normalizeVariant(String raw) {
        String normalized = HollowFormTypes.normalize(raw);
        return TREES.containsKey(normalized) ? normalized : "adjuchas_default";
    }

    private static void registerDefault() {
        // The arguments in order are variant id, display name, RGB accent color, primary ability,
        // secondary ability, capstone title and capstone text. The primary and secondary ids are
        // read later by addTasks, so they must be set here before tasks are added.
        TreeBuilder b = new TreeBuilder(
                "adjuchas_default",
                "Masked Adjuchas",
                0x6DC8D8,
                ADJUCHAS_PRESSURE_ROAR_ID,
                ADJUCHAS_SAVAGE_CRUSH_ID,
                "Vasto Readiness",
                "Stabilize the mask, frame, and Cero output enough to begin Chapter 6's Vasto progression.");

        // Phases, then nodes, then tasks. Each step appends to its own builder list, so the order
        // only decides the list order inside the tree.
        addSharedPhases(b);
        addDefaultNodes(b);
        // Four hunt target/count pairs, one for each phase 1 to 4. Here phase 1 asks for 8
        // "shinigami" kills and phase 4 for 3 "hollow:vasto" kills.
        addTasks(
                b,
                "shinigami", 8,
                "shinigami:sixth", 4,
                "shinigami:lieutenant", 2,
                "hollow:vasto", 3);

        // b.variant holds the normalized id, so the key matches what normalizeVariant and
        // isSupportedVariant compute for lookups.
        TREES.put(b.variant, b.build());
    }

    private static void registerFishbone() {
        TreeBuilder b = new TreeBuilder(
                "adjuchas_fishbone",
                "Fishbone Adjuchas",
                0xE8D9B2,
                FISHBONE_BONE_CERO_ID,
                FISHBONE_RENDING_BITE_ID,
                "Vasto Readiness",
                "Stabilize the jaw, bone frame, and Cero output enough to begin Chapter 6's Vasto progression.");

        addSharedPhases(b);
        addFishboneNodes(b);
        // The first two hunts here are both Hollow variants at 8 kills each, unlike the default
        // tree's Shinigami hunts.
        addTasks(
                b,
                "hollow:fishbone", 8,
                "hollow:spider", 8,
                "shinigami:eleventh", 4,
                "hollow:vasto", 3);

        TREES.put(b.variant, b.build());
    }

    private static void registerHorned() {
        TreeBuilder b = new TreeBuilder(
                "adjuchas_horned",
                "Horned Adjuchas",
                0xB64A38,
                HORNED_ECHO_CALL_ID,
                HORNED_CERO_BARRAGE_ID,
                "Dominion Chorus",
                "Bind your pack-call, pressure, and Cero rhythm tightly enough to begin Chapter 6's Vasto progression.");

        addSharedPhases(b);
        addHornedNodes(b);
        // Phase 1 hunts 6 "hollow:horned" and phase 2 hunts 8 of the generic "shinigami" target.
        addTasks(
                b,
                "hollow:horned", 6,
                "shinigami", 8,
                "shinigami:kido_corps", 4,
                "hollow:vasto", 3);

        TREES.put(b.variant, b.build());
    }

    private static void registerTentacles() {
        TreeBuilder b = new TreeBuilder(
                "adjuchas_tentacles",
                "Tentacle Adjuchas",
                0x9966C6,
                TENTACLE_GROUND_BIND_ID,
                TENTACLE_MAW_PULL_ID,
                "Borrowed Instinct",
                "Stabilize your ground rifts, Body Possession reach, and stolen instincts enough to begin Chapter 6's Vasto progression.");

        addSharedPhases(b);
        addTentacleNodes(b);
        // Phase 1 hunts 6 "hollow:tentacles" and phase 3 hunts 4 "shinigami:onmitsukido".
        addTasks(
                b,
                "hollow:tentacles", 6,
                "shinigami:fifth", 4,
                "shinigami:onmitsukido", 4,
                "hollow:vasto", 3);

        TREES.put(b.variant, b.build());
    }

    private static void registerPanther() {
        TreeBuilder b = new TreeBuilder(
                "adjuchas_panther",
                "Panther Adjuchas",
                0x38B6E8,
                PANTHER_ROAR_ID,
                PANTHER_LUNGE_ID,
                "Panther King's Threshold",
                "Refine solitary hunger, pack dominance, and destructive Cero pressure enough to begin Chapter 6's Vasto progression.");

        // Panther replaces the shared phase titles and lore with its own, but keeps the same phase
        // numbers 1 to 4 that nodes and tasks refer to.
        addPantherPhases(b);
        addPantherNodes(b);
        // Phase 1 hunts 8 of the general "hollow:adjuchas" target, not one particular lineage.
        addTasks(
                b,
                "hollow:adjuchas", 8,
                "shinigami:eleventh", 4,
                "shinigami:lieutenant", 2,
                "hollow:vasto", 3);

        TREES.put(b.variant, b.build());
    }

    /**
     * Four phases numbered 1 to 4, used by all trees except panther. The phase-4 title equals the
     * capstone title of the default and fishbone trees.
     */
    private static void addSharedPhases(TreeBuilder b) {
        b.phase(1, "Adjuchas Physiology", "Establish the smaller Adjuchas body through repeated combat and controlled ability kills.");
        b.phase(2, "Lineage Control", "Refine the branch-specific attack pattern against Adjuchas and Menos targets.");
        b.phase(3, "Elite Contention", "Test your form against elite Adjuchas and prove Cero control in rival fights.");
        b.phase(4, "Vasto Readiness", "Prepare the body for the pressure trial that opens Chapter 6.");
    }

    private static void addPantherPhases(TreeBuilder b) {
        b.phase(1, "Solitary Hunger", "A panther-like Adjuchas survives by striking first, feeding cleanly, and refusing to become prey.");
        b.phase(2, "Pack Submission", "Break larger prey and rival instincts until the pack understands who leads the hunt.");
        b.phase(3, "Thousand-Hollow Hunt", "Push past the point where ordinary Hollows stop changing you and only elite pressure matters.");
        b.phase(4, "King's Threshold", "Hold the territory alone and prove the body can keep climbing toward Vasto Lorde.");
    }

    /**
     * Common nodes come first, then eight major nodes, two per phase. Each pair shares the
     * exclusive group "pN_major". Majors sit at x = -240, 80, 420, 700 with y of ±80 or ±90,
     * placed between the common nodes' columns at -100, 220, 560, 840.
     */
    private static void addDefaultNodes(TreeBuilder b) {
        addCommonNodes(b);
        // Effect amounts with a _pct suffix are percentages and _add amounts are flat. For
        // example, this node adds 16 to roar radius percent and 6 to roar damage percent.
        b.node("p1_pressure_lungs", 1, "Roar Capacity", "Increase Pressure Roar radius and damage.", "p1_major", -240, -80,
                effect("adjuchas_roar_radius_pct", 16), effect("adjuchas_roar_damage_pct", 6));
        b.node("p1_bruiser_frame", 1, "Reinforced Frame", "Improve close-range durability and Savage Crush damage.", "p1_major", -240, 80,
                effect("adjuchas_defense_pct", 5), effect("adjuchas_crush_damage_pct", 6));
        b.node("p2_dominant_bellow", 2, "Roar Stagger", "Strengthen Pressure Roar's slow, stagger, and knockback.", "p2_major", 80, -90,
                effect("adjuchas_roar_control_pct", 20), effect("adjuchas_roar_knockback_pct", 14));
        b.node("p2_savage_impact", 2, "Crush Momentum", "Extend Savage Crush range and hitstun.", "p2_major", 80, 90,
                effect("adjuchas_crush_range_pct", 18), effect("adjuchas_crush_control_pct", 18));
        b.node("p3_territory_shock", 3, "Impact Radius", "Expand Savage Crush's shockwave and reinforce defense.", "p3_major", 420, -90,
                effect("adjuchas_crush_radius_pct", 18), effect("adjuchas_defense_pct", 5));
        b.node("p3_cero_lung", 3, "Cero Compression", "Increase Cero damage and Pressure Roar output.", "p3_major", 420, 90,
                effect("adjuchas_cero_damage_pct", 8), effect("adjuchas_roar_damage_pct", 6));
        // An amount of 1 works here as an on switch. An amount of 0 would be dropped by node() and
        // leave the node with only its second effect.
        b.node("p4_pressure_break", 4, "Marked Impact", "Pressure Roar marks targets so Savage Crush can trigger an aftershock.", "p4_major", 700, -90,
                effect("adjuchas_crush_aftershock", 1), effect("adjuchas_crush_control_pct", 12));
        b.node("p4_vasto_mask_core", 4, "Mask Core", "Improve Cero damage and maximum health before Chapter 6.", "p4_major", 700, 90,
                effect("adjuchas_cero_damage_pct", 10), effect("adjuchas_max_health_add", 25));
    }

    private static void addFishboneNodes(TreeBuilder b) {
        addCommonNodes(b);
        b.node("p1_bone_frame", 1, "Bone Frame", "Increase health and defense for sustained melee trades.", "p1_major", -240, -80,
                effect("adjuchas_max_health_add", 25), effect("adjuchas_defense_pct", 5));
        b.node("p1_predator_maw", 1, "Cero Maw", "Increase Bone Cero and Rending Bite damage.", "p1_major", -240, 80,
                effect("adjuchas_roar_damage_pct", 8), effect("adjuchas_bite_damage_pct", 6));
        b.node("p2_roar_organ", 2, "Bone Cero Focus", "Increase Bone Cero impact size and pressure mark control.", "p2_major", 80, -90,
                effect("adjuchas_roar_radius_pct", 20), effect("adjuchas_roar_control_pct", 20));
        b.node("p2_rending_organ", 2, "Rending Reach", "Extend Rending Bite range and hitstun.", "p2_major", 80, 90,
                effect("adjuchas_bite_range_pct", 18), effect("adjuchas_bite_control_pct", 22));
        b.node("p3_territory_bellow", 3, "Impact Pressure", "Increase Bone Cero impact force and defense.", "p3_major", 420, -90,
                effect("adjuchas_roar_knockback_pct", 20), effect("adjuchas_defense_pct", 5));
        b.node("p3_devouring_dash", 3, "Needle Maw", "Rending Bite emits five additional bone needles and keeps limited hit healing.", "p3_major", 420, 90,
                effect("adjuchas_bite_heal_pct", 18), effect("adjuchas_bite_needle_burst_add", 5));
        // The same on-switch pattern: an execute amount of 1 plus 8 bite damage percent.
        b.node("p4_apex_maw", 4, "Marked Bite", "Bone Cero marks targets so Rending Bite can consume the mark for bonus damage.", "p4_major", 700, -90,
                effect("adjuchas_bite_execute", 1), effect("adjuchas_bite_damage_pct", 8));
        b.node("p4_vasto_bone_core", 4, "Bone Core", "Improve Cero damage and maximum health before Chapter 6.", "p4_major", 700, 90,
                effect("adjuchas_cero_damage_pct", 10), effect("adjuchas_max_health_add", 25));
    }

    private static void addHornedNodes(TreeBuilder b) {
        addCommonNodes(b);
        b.node("p1_echo_conjuration", 1, "Echo Conjuration", "Extend Horned Echo lifetime and improve echo durability.", "p1_major", -240, -80,
                effect("adjuchas_horned_echo_duration_pct", 20), effect("adjuchas_horned_echo_health_pct", 15));
        b.node("p1_horned_frame", 1, "Horned Frame", "Improve close-range power and body reinforcement.", "p1_major", -240, 80,
                effect("adjuchas_defense_pct", 5), effect("adjuchas_melee_damage_pct", 6));
        b.node("p2_pack_command", 2, "Pack Command", "Raise the Horned Echo cap and reduce call cooldown pressure.", "p2_major", 80, -90,
                effect("adjuchas_horned_echo_count_add", 1), effect("adjuchas_horned_echo_cooldown_pct", 10));
        // The varargs parameter takes any number of effects. This node carries three: +2 shots,
        // +6% damage and +15% stomp range.
        b.node("p2_barrage_focus", 2, "Barrage Focus", "Add Horned Cero shots and extend the opening stomp reach.", "p2_major", 80, 90,
                effect("adjuchas_horned_barrage_shots_add", 2), effect("adjuchas_horned_barrage_damage_pct", 6),
                effect("adjuchas_horned_barrage_stomp_range_pct", 15));
        // Three effects again, each on a different Horned Echo or stomp stat.
        b.node("p3_pressure_chorus", 3, "Pressure Chorus", "Echo hits apply stronger pressure, echoes persist longer, and stomp pressure lasts longer.", "p3_major", 420, -90,
                effect("adjuchas_horned_echo_control_pct", 20), effect("adjuchas_horned_echo_duration_pct", 15),
                effect("adjuchas_horned_barrage_stomp_control_pct", 20));
        b.node("p3_cero_crossfire", 3, "Cero Crossfire", "Extend Horned Cero range and improve Cero output.", "p3_major", 420, 90,
                effect("adjuchas_horned_barrage_range_pct", 15), effect("adjuchas_cero_damage_pct", 8));
        b.node("p4_dominion_call", 4, "Dominion Call", "Echo Call releases a brief reiatsu pressure pulse.", "p4_major", 700, -90,
                effect("adjuchas_horned_pressure_pulse", 1), effect("adjuchas_horned_echo_control_pct", 25));
        b.node("p4_vasto_horn_core", 4, "Horn Core", "Improve Cero damage and maximum health before Chapter 6.", "p4_major", 700, 90,
                effect("adjuchas_cero_damage_pct", 10), effect("adjuchas_max_health_add", 25));
    }

    private static void addTentacleNodes(TreeBuilder b) {
        addCommonNodes(b);
        b.node("p1_rift_tendons", 1, "Rift Tendons", "Increase Ground Bind radius and eruption damage.", "p1_major", -240, -80,
                effect("adjuchas_tentacle_bind_radius_pct", 12), effect("adjuchas_tentacle_bind_damage_pct", 6));
        b.node("p1_flexible_body", 1, "Flexible Body", "Improve movement and sweeping melee pressure.", "p1_major", -240, 80,
                effect("adjuchas_move_speed_pct", 6), effect("adjuchas_melee_damage_pct", 4));
        b.node("p2_deep_snare", 2, "Deep Snare", "Extend Ground Bind range and control duration.", "p2_major", 80, -90,
                effect("adjuchas_tentacle_bind_range_pct", 12), effect("adjuchas_tentacle_bind_control_pct", 20));
        b.node("p2_maw_pull", 2, "Possession Reach", "Increase Body Possession steal range and hit forgiveness.", "p2_major", 80, 90,
                effect("adjuchas_tentacle_pull_radius_pct", 12), effect("adjuchas_tentacle_pull_strength_pct", 20));
        b.node("p3_territory_web", 3, "Territory Web", "Lingering rifts hold enemies longer and reach farther.", "p3_major", 420, -90,
                effect("adjuchas_tentacle_bind_control_pct", 15), effect("adjuchas_tentacle_bind_range_pct", 10));
        b.node("p3_crushing_zone", 3, "Borrowed Reflex", "Extend Body Possession's recast window and steal reach.", "p3_major", 420, 90,
                effect("adjuchas_tentacle_pull_damage_pct", 8), effect("adjuchas_tentacle_pull_radius_pct", 12));
        // The mark-consume switch uses amount 1 so that node() keeps it.
        b.node("p4_apex_territory", 4, "Apex Possession", "Body Possession consumes recently bound targets to favor a non-basic stolen move.", "p4_major", 700, -90,
                effect("adjuchas_tentacle_mark_consume", 1), effect("adjuchas_tentacle_pull_strength_pct", 18));
        // This capstone raises Cero width instead of Cero damage, and adds 20 health where the
        // default, fishbone and horned cores add 25.
        b.node("p4_vasto_tendril_core", 4, "Tendril Core", "Improve Cero width and maximum health before Chapter 6.", "p4_major", 700, 90,
                effect("adjuchas_cero_width_pct", 8), effect("adjuchas_max_health_add", 20));
    }

    private static void addPantherNodes(TreeBuilder b) {
        addCommonNodes(b);
        b.node("p1_predator_lungs", 1, "Predator Roar", "Increase Roar radius and damage.", "p1_major", -240, -80,
                effect("adjuchas_roar_radius_pct", 14), effect("adjuchas_roar_damage_pct", 6));
        b.node("p1_panther_frame", 1, "Panther Frame", "Increase movement speed and Lunge damage.", "p1_major", -240, 80,
                effect("adjuchas_move_speed_pct", 6), effect("adjuchas_crush_damage_pct", 6));
        b.node("p2_pack_breaker", 2, "Pack Breaker", "Roar slows longer and throws challengers back harder.", "p2_major", 80, -90,
                effect("adjuchas_roar_control_pct", 20), effect("adjuchas_roar_knockback_pct", 14));
        b.node("p2_lunge_reflex", 2, "Lunge Reflex", "Extend Lunge distance and hit control.", "p2_major", 80, 90,
                effect("adjuchas_crush_range_pct", 20), effect("adjuchas_crush_control_pct", 16));
        b.node("p3_king_stride", 3, "King's Stride", "Expand Lunge impact and sharpen pursuit speed.", "p3_major", 420, -90,
                effect("adjuchas_crush_radius_pct", 16), effect("adjuchas_move_speed_pct", 5));
        b.node("p3_destructive_cero", 3, "Destructive Cero", "Increase Cero damage and Roar output.", "p3_major", 420, 90,
                effect("adjuchas_cero_damage_pct", 8), effect("adjuchas_roar_damage_pct", 6));
        b.node("p4_marked_prey", 4, "Marked Prey", "Roar marks prey so Lunge can break them with an aftershock.", "p4_major", 700, -90,
                effect("adjuchas_crush_aftershock", 1), effect("adjuchas_crush_control_pct", 12));
        // Panther's core also adds 20 health, not 25.
        b.node("p4_panther_core", 4, "Panther Core", "Improve Cero damage and maximum health before Chapter 6.", "p4_major", 700, 90,
                effect("adjuchas_cero_damage_pct", 10), effect("adjuchas_max_health_add", 20));
    }

    /**
     * Eight nodes, two per phase, all with an empty exclusive group. Every tree therefore ends
     * with 16 nodes, four per phase: two free common nodes and two mutually grouped majors.
     */
    private static void addCommonNodes(TreeBuilder b) {
        b.node("p1_hide", 1, "Condensed Hide", "Increase defense without reducing Adjuchas movement.", "", -100, -150,
                effect("adjuchas_defense_pct", 4));
        b.node("p1_reflex", 1, "Combat Reflex", "Improve movement speed for closing and disengaging.", "", -100, 150,
                effect("adjuchas_move_speed_pct", 6));
        b.node("p2_reiatsu", 2, "Dense Reiryoku", "Increase Reiryoku recovery between branch abilities.", "", 220, -150,
                effect("adjuchas_reiryoku_regen_pct", 18));
        b.node("p2_cero", 2, "Condensed Cero", "Increase Adjuchas Cero damage and beam width.", "", 220, 150,
                effect("adjuchas_cero_damage_pct", 8), effect("adjuchas_cero_width_pct", 6));
        b.node("p3_apex_body", 3, "Adjuchas Body", "Increase maximum health for longer fights.", "", 560, -150,
                effect("adjuchas_max_health_add", 20));
        b.node("p3_apex_rhythm", 3, "Cero Rhythm", "Reduce the cooldown between Cero casts.", "", 560, 150,
                effect("adjuchas_cero_cooldown_pct", 8));
        b.node("p4_threshold_body", 4, "Vasto Guard", "Increase defense and health before the final trial.", "", 840, -150,
                effect("adjuchas_defense_pct", 5), effect("adjuchas_max_health_add", 15));
        b.node("p4_threshold_hunger", 4, "Combat Pressure", "Increase melee damage and Cero damage.", "", 840, 150,
                effect("adjuchas_melee_damage_pct", 6), effect("adjuchas_cero_damage_pct", 6));
    }

    /**
     * Builds thirteen tasks: three each in phases 1 to 3 and four in phase 4. The types used are
     * "kill", "ability_kill" (carrying an ability id) and "final_survive". Each phase opens with
     * its variant-specific hunt.
     */
    private static void addTasks(TreeBuilder b, String hunt1, int count1, String hunt2, int count2,
                                 String hunt3, int count3, String hunt4, int count4) {
        // The ids are turned into readable names once and reused in the titles and descriptions
        // below.
        String primary = moveName(b.primaryAbilityId);
        String secondary = moveName(b.secondaryAbilityId);

        hunt(b, "p1_hunt", 1, hunt1, count1);
        // Plain kill tasks get their description from HollowPrey.where for the target. The counts
        // are fixed across trees: 100 Demi-Hollows, then 12 Adjuchas.
        b.task("p1_demi", 1, "kill", TARGET_DEMI, "", "", "Kill Demi-Hollows", HollowPrey.where(TARGET_DEMI), 100);
        b.task("p1_rivals", 1, "kill", TARGET_ADJUCHAS, "", "", "Kill Adjuchas of any kind", HollowPrey.where(TARGET_ADJUCHAS), 12);

        hunt(b, "p2_hunt", 2, hunt2, count2);
        b.task("p2_menos", 2, "kill", TARGET_MENOS, "", "", "Kill Gillians", HollowPrey.where(TARGET_MENOS), 50);
        // Uses the 10-argument overload so the task records the required ability. For fishbone the
        // title is "Kill Gillians with Bone Cero", with count 14 and ability id
        // fishbone_bone_cero.
        b.task("p2_primary", 2, "ability_kill", TARGET_MENOS, "", "", "Kill Gillians with " + primary,
                "Land the killing blow with " + primary + ".", 14, b.primaryAbilityId);

        hunt(b, "p3_hunt", 3, hunt3, count3);
        // Secondary-move kills against any Adjuchas, count 12. For panther the title reads "Kill
        // Adjuchas with Lunge".
        b.task("p3_rivals", 3, "ability_kill", TARGET_ADJUCHAS, "", "", "Kill Adjuchas with " + secondary,
                "Land the killing blow with " + secondary + ".", 12, b.secondaryAbilityId);
        b.task("p3_cero", 3, "ability_kill", TARGET_ELITE_ADJUCHAS, "", "", "Kill Horned or Tentacle Adjuchas with Cero",
                "Land the killing blow with Cero.", 8, "cero");

        // The phase-4 hunt is "hollow:vasto" with 3 kills in every tree.
        hunt(b, "p4_hunt", 4, hunt4, count4);
        b.task("p4_elites", 4, "kill", TARGET_ELITE_ADJUCHAS, "", "", "Kill Horned or Tentacle Adjuchas",
                HollowPrey.where(TARGET_ELITE_ADJUCHAS), 10);

        // The count of 120 stands for seconds, matching the title. This uses the 9-argument
        // overload, so no ability id is attached.
        b.task("p4_trial", 4, "final_survive", TARGET_ADJUCHAS, "", "", "Survive the trial (120 s)",
                "It starts by itself once the phase's other tasks are done. Stay alive for 120 seconds against Adjuchas waves and a Vasto Lorde. Dying resets it.",
                120);
    }

    /**
     * The target string, such as "shinigami:sixth", is stored unchanged on the task. HollowPrey
     * supplies the plural in the title and the location text in the description.
     */
    private static void hunt(TreeBuilder b, String id, int phase, String target, int count) {
        b.task(id, phase, "kill", target, "", "", "Kill " + HollowPrey.plural(target), HollowPrey.where(target), count);
    }

    private static String moveName(String abilityId) {
        // A switch on a null String throws NullPointerException, so null is mapped to "" first.
        // Null, "" and any id not listed below all produce "your Adjuchas move".
        return switch (abilityId == null ? "" : abilityId) {
            case BASIC_CERO_ID -> "Cero";
            case ADJUCHAS_PRESSURE_ROAR_ID -> "Pressure Roar";
            case ADJUCHAS_SAVAGE_CRUSH_ID -> "Savage Crush";
            case FISHBONE_BONE_CERO_ID -> "Bone Cero";
            case FISHBONE_RENDING_BITE_ID -> "Rending Bite";
            case HORNED_ECHO_CALL_ID -> "Echo Call";
            case HORNED_CERO_BARRAGE_ID -> "Cero Barrage";
            case TENTACLE_GROUND_BIND_ID -> "Ground Bind";
            case TENTACLE_MAW_PULL_ID -> "Body Possession";
            case PANTHER_ROAR_ID -> "Roar";
            case PANTHER_LUNGE_ID -> "Lunge";
            default -> "your Adjuchas move";
        };
    }

    /**
     * Shortens the many node declarations. Zero amounts made here are filtered out later in
     * node().
     */
    private static AdjuchasEvolutionTree.Effect effect(String type, double amount) {
        return new AdjuchasEvolutionTree.Effect(type, amount);
    }

    /**
     * A mutable accumulator used for exactly one tree. The phase, node and task lists grow in call
     * order. Each builder in this file is built once and then discarded.
     */
    private static final class TreeBuilder {
        private final String variant;
        private final String displayName;
        private final int accentColor;
        private final String primaryAbilityId;
        private final String secondaryAbilityId;
        private final String capstoneTitle;
        private final String capstoneDescription;
        private final List<AdjuchasEvolutionTree.Phase> phases = new ArrayList<>();
        private final List<AdjuchasEvolutionTree.Node> nodes = new ArrayList<>();
        private final List<AdjuchasEvolutionTree.Task> tasks = new ArrayList<>();

        private TreeBuilder(String variant, String displayName, int accentColor, String primaryAbilityId,
                            String secondaryAbilityId, String capstoneTitle, String capstoneDescription) {
            // Normalizing here keeps the map key consistent with the normalization used by getTree
            // and isSupportedVariant.
            this.variant = HollowFormTypes.normalize(variant);
            this.displayName = displayName;
            this.accentColor = accentColor;
            this.primaryAbilityId = primaryAbilityId;
            this.secondaryAbilityId = secondaryAbilityId;
            this.capstoneTitle = capstoneTitle;
            this.capstoneDescription = capstoneDescription;
        }

        private void phase(int phase, String title, String lore) {
            phases.add(new AdjuchasEvolutionTree.Phase(phase, title, lore));
        }

        private void node(String id, int phase, String title, String description, String exclusiveGroup,
                          int x, int y, AdjuchasEvolutionTree.Effect... effects) {
            // Null and zero-amount effects are dropped.
            List<AdjuchasEvolutionTree.Effect> list = new ArrayList<>();
            // An explicit null array leaves the list empty, so the node is still added with no
            // effects.
            if (effects != null) {
                for (AdjuchasEvolutionTree.Effect effect : effects) {
                    if (effect != null && effect.amount != 0.0) {
                        list.add(effect);
                    }
                }
            }
            // Common nodes pass "" as the exclusive group, and major pairs pass "pN_major".
            nodes.add(new AdjuchasEvolutionTree.Node(id, phase, title, description, exclusiveGroup, x, y, list));
        }

        /**
         * Overload for "kill" and "final_survive" tasks, which need no ability id.
         */
        private void task(String id, int phase, String type, String target, String materialId, String materialName,
                          String title, String description, int count) {
            tasks.add(new AdjuchasEvolutionTree.Task(id, phase, type, target, materialId, materialName, title, description, count));
        }

        /**
         * Overload for "ability_kill" tasks. The extra argument names the ability that must land
         * the killing blow.
         */
        private void task(String id, int phase, String type, String target, String materialId, String materialName,
                          String title, String description, int count, String abilityId) {
            tasks.add(new AdjuchasEvolutionTree.Task(id, phase, type, target, materialId, materialName, title, description, count, abilityId));
        }

        /**
         * Passes the builder's own lists straight to the tree constructor.
         */
        private AdjuchasEvolutionTree build() {
            return new AdjuchasEvolutionTree(variant, displayName, accentColor, primaryAbilityId, secondaryAbilityId,
                    capstoneTitle, capstoneDescription, phases, nodes, tasks);
        }
    }
}

/*
 * Builds, once at class load, a fixed catalog of four beast Hollow evolution trees, kept in a map
 * keyed by variant string in registration order. Each register method creates a TreeBuilder and
 * fills it with four phases, sixteen positioned upgrade nodes carrying numeric effects, and three
 * tasks per phase. It then stores the built tree under the builder's variant. Lookups pass the
 * caller's string through HollowFormTypes.normalize first, and normalizeVariant falls back to the
 * mindless variant when the result is not a registered key. The map is written only from the
 * static initializer.
 */
package net.mcreator.bleachcraft.ability.hollow.evolution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.ability.hollow.BeastHollowSignatureAbility;
import net.mcreator.bleachcraft.ability.hollow.HollowPrey;
import net.mcreator.bleachcraft.data.HollowFormTypes;

public final class BeastEvolutionRegistry {
    /**
     * Two node picks per phase times four phases gives 8, the same figure as
     * REQUIRED_PURCHASED_NODES; NODE_CHOICES_PER_PHASE and POINTS_PER_PHASE are likewise both 2.
     */
    public static final int POINTS_PER_PHASE = 2;
    /**
     * Matches the phase numbers 1 to 4 that standardPhases registers in every tree.
     */
    public static final int MAX_PHASE = 4;
    public static final int NODE_CHOICES_PER_PHASE = 2;
    public static final int REQUIRED_PURCHASED_NODES = 8;
    /**
     * Shared by hit and kill; the literal "any_hollow" passed to finish and kill elsewhere in this
     * class is the same string.
     */
    public static final String TARGET_ANY_HOLLOW = "any_hollow";
    /**
     * Used as the target of the last-phase survive trial, and matches the literal "menos" kill
     * targets.
     */
    public static final String TARGET_MENOS = "menos";

    /**
     * A LinkedHashMap, so getTrees iterates in registration order: mindless, scorpion, mosquito,
     * cyclops. Keys are stored exactly as each builder's variant, without normalizing, so getTree
     * finds a tree only when normalize returns one of those exact strings.
     */
    private static final Map<String, BeastEvolutionTree> TREES = new LinkedHashMap<>();

    static {
        // The call order here fixes the iteration order of getTrees; each call puts one tree,
        // giving four entries.
        registerMindless();
        registerScorpion();
        registerMosquito();
        registerCyclops();
    }

    private BeastEvolutionRegistry() {
    }

    /**
     * Returns null when the normalized variant is not a key, because Map.get does so for absent
     * keys; use normalizeVariant first when a tree is required.
     */
    public static BeastEvolutionTree getTree(String variant) {
        return TREES.get(HollowFormTypes.normalize(variant));
    }

    /**
     * Returns the map's values view, not a copy; removing through it would remove the tree from
     * the registry.
     */
    public static Collection<BeastEvolutionTree> getTrees() {
        return TREES.values();
    }

    /**
     * Unlike getTree this never yields an unknown key. For example, "beast_scorpion" stays as is
     * if normalize keeps it, while any unregistered name comes back as "beast_mindless".
     */
    public static String normalizeVariant(String raw) {
        String normalized = HollowFormTypes.normalize(raw);
        return TREES.containsKey(normalized) ? normalized : "beast_mindless";
    }

    /**
     * Unlike the scorpion tree, mindless writes all twelve phase 1–3 nodes and both phase-4
     * specials itself; apexNodes then adds the last two phase-4 nodes, for sixteen in total.
     */
    private static void registerMindless() {
        TreeBuilder b = new TreeBuilder("beast_mindless", "Mindless Hollow", 14240310,
                "beast_mindless_lunge", "Apex Maw",
                "The jaw, marrow, and hunger settle into a crude instinct ready for Gillian compression.");

        standardPhases(b, "Maw Bone", "Rage Marrow", "Territory Hunger", "Apex Maw");
        // In each phase the first two nodes share an exclusive group named pN_major, and the other
        // two pass an empty group. The x argument steps right by phase: -240 and -100 for phase 1,
        // 80 and 220 for phase 2, 420 and 560 for phase 3, 760 and 900 for phase 4. Mindless uses
        // 5.0 melee timing here, where the other trees use 10.0.
        b.node("p1_body", 1, "Bone Mass", "Pack cracked mask bone into a body that survives by weight.", "p1_major", -240, -80,
                effect("max_health_add", 20.0), effect("defense_pct", 4.0));
        b.node("p1_predator", 1, "Splinter Claws", "Let broken jaw bone sharpen the first brute strikes.", "p1_major", -240, 80,
                effect("beast_damage_pct", 8.0), effect("melee_timing_pct", 5.0));
        b.node("p1_hide", 1, "Mask Bulk", "Layer spare mask fragments over the soft places.", "", -100, -150,
                effect("defense_pct", 4.0));
        b.node("p1_reflex", 1, "Pain Reflex", "Turn pain into a faster answer from the signature lunge.", "", -100, 150,
                effect("signature_cooldown_pct", 6.0));

        // The knockback amount is a plain magnitude, not a percent like the other effect types.
        b.node("p2_motion", 2, "Pack Muscle", "Drive Mindless M1s with enough bulk to shove prey off balance.", "p2_major", 80, -90,
                effect("defense_pct", 4.0),
                effect("mindless_m1_knockback", 0.55));
        b.node("p2_reach", 2, "Long Lunge", "Stretch the brute rush and grab farther without becoming precise.", "p2_major", 80, 90,
                effect("signature_range_pct", 30.0));
        // Flag-like effects carry 1.0 because node() drops any effect whose amount is zero, so a
        // 0.0 would remove the effect entirely.
        b.node("p2_control", 2, "Crushing Grip", "Let Mindless M1s crush prey long enough to stop counterattacks.", "", 220, -150,
                effect("mindless_crushing_grip", 1.0));
        b.node("p2_area", 2, "Wide Threat", "Let heavy Mindless M1 impacts catch nearby prey around the target.", "", 220, 150,
                effect("mindless_wide_threat", 1.0));

        b.node("p3_body", 3, "Ravenous Hide", "Harden the body through repeated territory fights.", "p3_major", 420, -90,
                effect("max_health_add", 20.0), effect("defense_pct", 4.0));
        b.node("p3_predator", 3, "Ripping Jaw", "Train the jaw and hands to tear faster after contact.", "p3_major", 420, 90,
                effect("beast_damage_pct", 8.0), effect("melee_timing_pct", 5.0));
        b.node("p3_hide", 3, "Second Mass", "Add a second layer of brute weight over the frame.", "", 560, -150,
                effect("defense_pct", 4.0));
        b.node("p3_reflex", 3, "Hunt Rhythm", "Shorten the pause between rushes, grabs, and slams.", "", 560, 150,
                effect("signature_cooldown_pct", 6.0));

        b.node("p4_special_a", 4, "Crushing Bulk", "Brace the full body while Mindless melee instincts wind up.", "p4_major", 760, -90,
                effect("max_health_add", 20.0), effect("mindless_crushing_bulk", 1.0));
        b.node("p4_special_b", 4, "Ravenous Momentum", "Make Lunge and Maw-gripped Slam hit with a heavier body crash.", "p4_major", 760, 90,
                effect("beast_damage_pct", 10.0), effect("mindless_ravenous_momentum", 1.0));
        apexNodes(b, "Apex Body", "Apex Maw");
        addMindlessTasks(b);
        TREES.put(b.variant, b.build());
    }

    private static void registerScorpion() {
        TreeBuilder b = new TreeBuilder("beast_scorpion", "Scorpion Hollow", 6739563,
                "beast_scorpion_venom_shot", "Final Carapace",
                "The final shell leaves a body built around venom, barbs, and survival.");
        standardPhases(b, "Molting Shell", "Venom Glands", "Tail Tempering", "Final Carapace");
        // Passing true keeps the scorpion-only apex stinger poison effect on the Apex Stinger
        // node.
        addStandardNodes(b, true);
        addScorpionTasks(b);
        TREES.put(b.variant, b.build());
    }

    private static void registerMosquito() {
        TreeBuilder b = new TreeBuilder("beast_mosquito", "Mosquito Hollow", 14172029,
                "beast_mosquito_siphon", "Swarm Hunger",
                "The proboscis, reservoir, and wing nerves synchronize into a body made to feed.");
        standardPhases(b, "Needle Mouth", "Blood Reservoir", "Wing Nerves", "Swarm Hunger");
        addMosquitoNodes(b);
        addMosquitoTasks(b);
        TREES.put(b.variant, b.build());
    }

    private static void registerCyclops() {
        TreeBuilder b = new TreeBuilder("beast_cyclops", "Cyclops Hollow", 12151807,
                "beast_cyclops_eye_burst", "Apex Stare",
                "The skull, iris, and reishi lens harden into a single eye.");
        standardPhases(b, "First Iris", "Brow Plate", "Focused Gaze", "Apex Stare");
        addCyclopsNodes(b);
        addCyclopsTasks(b);
        TREES.put(b.variant, b.build());
    }

    /**
     * With scorpion false, the poison effect on p4_special_b gets amount 0.0 and node() discards
     * it, leaving only the damage and area effects. This class only calls it with true. It adds
     * the same sixteen node ids as the other trees, with apexNodes supplying the last two.
     */
    private static void addStandardNodes(TreeBuilder b, boolean scorpion) {
        b.node("p1_body", 1, "Molting Armor", "Rebuild the first mutation around survival.", "p1_major", -240, -80,
                effect("max_health_add", 20.0), effect("defense_pct", 4.0));
        b.node("p1_predator", 1, "Molting Sharpening", "Rebuild the first mutation around killing power.", "p1_major", -240, 80,
                effect("beast_damage_pct", 8.0), effect("melee_timing_pct", 10.0));
        b.node("p1_hide", 1, "Hardened Hide", "Harden the outer body.", "", -100, -150,
                effect("defense_pct", 4.0));
        b.node("p1_reflex", 1, "Instinct Reflex", "Let the new body answer before the old mind catches up.", "", -100, 150,
                effect("signature_cooldown_pct", 6.0));
        b.node("p2_motion", 2, "Burrowing Step", "Evolve the body to close distance and reposition.", "p2_major", 80, -90,
                effect("move_speed_pct", 20.0));
        // The effect is a flag at 1.0; no range bonus is given in this tree's p2_reach slot,
        // unlike the mindless, mosquito and cyclops trees.
        b.node("p2_reach", 2, "Double Sacs", "Grow twin venom sacs so Venom Shot fires a second shot after the first.", "p2_major", 80, 90,
                effect("scorpion_double_sacs", 1.0));
        b.node("p2_control", 2, "Predator Control", "Make every successful hit leave prey less able to answer.", "", 220, -150,
                effect("debuff_duration_pct", 15.0));
        b.node("p2_area", 2, "Widened Threat", "Let the mutation spill outward instead of staying narrow.", "", 220, 150,
                effect("signature_area_pct", 12.0));
        b.node("p3_body", 3, "Dense Chitin", "Deepen the survival branch with a second layer.", "p3_major", 420, -90,
                effect("max_health_add", 20.0), effect("defense_pct", 4.0));
        b.node("p3_predator", 3, "Needle Tail", "Deepen the predator branch with a cleaner killing rhythm.", "p3_major", 420, 90,
                effect("beast_damage_pct", 8.0), effect("melee_timing_pct", 10.0));
        b.node("p3_hide", 3, "Second Shell", "Add another layer where the body is struck most often.", "", 560, -150,
                effect("defense_pct", 4.0));
        b.node("p3_reflex", 3, "Hunt Rhythm", "Shorten the pause between signature instincts.", "", 560, 150,
                effect("signature_cooldown_pct", 6.0));
        b.node("p4_special_a", 4, "Acid Reservoir", "Expand the acid reservoir so venom and pinning effects hold prey longer.", "p4_major", 760, -90,
                effect("max_health_add", 20.0), effect("debuff_duration_pct", 15.0));
        // The ternary is the only place the scorpion parameter is read.
        b.node("p4_special_b", 4, "Apex Stinger", "Harden the final barb so M1 strikes leave venom burning through prey.", "p4_major", 760, 90,
                effect("beast_damage_pct", 10.0), effect("signature_area_pct", 10.0),
                effect("scorpion_apex_stinger_poison", scorpion ? 1.0 : 0.0));
        apexNodes(b, "Apex Body", "Apex Predator");
    }

    /**
     * Same sixteen node ids and layout as the standard nodes, but with mosquito-specific effects
     * in p2_area, p4_special_a and p4_special_b.
     */
    private static void addMosquitoNodes(TreeBuilder b) {
        b.node("p1_body", 1, "Blood Carapace", "Harden the first shell so feeding does not tear the body open.", "p1_major", -240, -80,
                effect("max_health_add", 20.0), effect("defense_pct", 4.0));
        b.node("p1_predator", 1, "Needle Focus", "Sharpen the proboscis and commit to clean draining strikes.", "p1_major", -240, 80,
                effect("beast_damage_pct", 8.0), effect("melee_timing_pct", 10.0));
        b.node("p1_hide", 1, "Chitin Veil", "Layer thin chitin over the soft feeding organs.", "", -100, -150,
                effect("defense_pct", 4.0));
        b.node("p1_reflex", 1, "Feeding Reflex", "Let hunger pull the signature bite out faster.", "", -100, 150,
                effect("signature_cooldown_pct", 6.0));
        b.node("p2_motion", 2, "Wingbeat", "Grow harsher wing nerves so the body can reposition between drains.", "p2_major", 80, -90,
                effect("move_speed_pct", 20.0));
        b.node("p2_reach", 2, "Long Proboscis", "Lengthen the feeding organ so marks and siphons reach prey sooner.", "p2_major", 80, 90,
                effect("signature_range_pct", 30.0));
        b.node("p2_control", 2, "Scent Lock", "Make blood scent cling longer after the needle finds prey.", "", 220, -150,
                effect("debuff_duration_pct", 15.0));
        // Replaces the signature_area_pct effect that the standard p2_area node carries.
        b.node("p2_area", 2, "Wide Wing Hum", "Let Mosquito Siphon spill into nearby prey around the first bite.", "", 220, 150,
                effect("mosquito_siphon_aoe", 3.0));
        b.node("p3_body", 3, "Red Reservoir", "Deepen the reservoir so stolen reiatsu can be stored safely.", "p3_major", 420, -90,
                effect("max_health_add", 20.0), effect("defense_pct", 4.0));
        b.node("p3_predator", 3, "Piercing Mouth", "Train the proboscis to hit cleanly after prey is marked.", "p3_major", 420, 90,
                effect("beast_damage_pct", 8.0), effect("melee_timing_pct", 10.0));
        b.node("p3_hide", 3, "Membrane Guard", "Tense the wing membrane enough to guard the reservoir.", "", 560, -150,
                effect("defense_pct", 4.0));
        b.node("p3_reflex", 3, "Feeding Rhythm", "Shorten the pause between marking, piercing, and draining.", "", 560, 150,
                effect("signature_cooldown_pct", 6.0));
        // Swaps the standard debuff_duration_pct bonus for siphon_heal_pct, while keeping the
        // usual 20.0 max health.
        b.node("p4_special_a", 4, "Blood Well", "Let the final reservoir return more reiatsu from direct drain bites.", "p4_major", 760, -90,
                effect("max_health_add", 20.0), effect("siphon_heal_pct", 6.0));
        b.node("p4_special_b", 4, "Winged Hunter", "Turn marked prey into a feeding chase after Swarm Pierce connects.", "p4_major", 760, 90,
                effect("beast_damage_pct", 10.0), effect("mosquito_winged_hunter", 1.0));
        apexNodes(b, "Apex Abdomen", "Apex Feeder");
    }

    /**
     * Follows the shared node ids and x and y layout. Phase 2 motion gives knockback rather than
     * movement speed, and both phase-4 specials carry cyclops flags.
     */
    private static void addCyclopsNodes(TreeBuilder b) {
        b.node("p1_body", 1, "Thick Brow", "Build the first brow plate around the opened eye.", "p1_major", -240, -80,
                effect("max_health_add", 20.0), effect("defense_pct", 4.0));
        b.node("p1_predator", 1, "Focused Iris", "Train the new eye to answer with cleaner killing pressure.", "p1_major", -240, 80,
                effect("beast_damage_pct", 8.0), effect("melee_timing_pct", 10.0));
        b.node("p1_hide", 1, "Mask Ridge", "Set spare lens bone into the mask around the eye.", "", -100, -150,
                effect("defense_pct", 4.0));
        b.node("p1_reflex", 1, "Still Gaze", "Shorten the pause before the eye can fire again.", "", -100, 150,
                effect("signature_cooldown_pct", 6.0));
        // A knockback magnitude of 0.62, next to the mindless tree's 0.55; no move_speed_pct bonus
        // appears in this tree.
        b.node("p2_motion", 2, "Braced Advance", "Drive the heavy body through prey with braced M1 impacts.", "p2_major", 80, -90,
                effect("cyclops_braced_m1_knockback", 0.62));
        b.node("p2_reach", 2, "Long Gaze", "Lengthen the eye's Cero line so prey can be held at range.", "p2_major", 80, 90,
                effect("signature_range_pct", 30.0));
        b.node("p2_control", 2, "Target Lock", "Make the Cyclops mark and stagger hold prey longer.", "", 220, -150,
                effect("debuff_duration_pct", 15.0));
        b.node("p2_area", 2, "Wide Lens", "Let compressed Cero force spill wider at impact.", "", 220, 150,
                effect("signature_area_pct", 12.0));
        b.node("p3_body", 3, "Brow Bastion", "Thicken the plate so the eye can fire under pressure.", "p3_major", 420, -90,
                effect("max_health_add", 20.0), effect("defense_pct", 4.0));
        b.node("p3_predator", 3, "Refracted Burst", "Bend reiatsu through the lens into a sharper rhythm.", "p3_major", 420, 90,
                effect("beast_damage_pct", 8.0), effect("melee_timing_pct", 10.0));
        b.node("p3_hide", 3, "Second Brow", "Layer a second ridge over the weak side of the skull.", "", 560, -150,
                effect("defense_pct", 4.0));
        b.node("p3_reflex", 3, "Charge Rhythm", "Teach the eye to gather Cero pressure sooner.", "", 560, 150,
                effect("signature_cooldown_pct", 6.0));
        b.node("p4_special_a", 4, "Monolith Frame", "Brace the full body while Cyclops eye abilities charge.", "p4_major", 760, -90,
                effect("max_health_add", 20.0), effect("cyclops_monolith_frame", 1.0));
        b.node("p4_special_b", 4, "Prism Lens", "Split the final lens so Eye Burst and Focused Cero hit harder.", "p4_major", 760, 90,
                effect("beast_damage_pct", 10.0), effect("cyclops_prism_lens", 1.0));
        apexNodes(b, "Apex Brow", "Apex Gaze");
    }

    /**
     * Fills the two phase-4 slots with empty exclusive groups at x 900, y -150 and 150. Only the
     * titles vary by tree, so the ids p4_body and p4_predator are identical in all four trees.
     */
    private static void apexNodes(TreeBuilder b, String bodyTitle, String predatorTitle) {
        b.node("p4_body", 4, bodyTitle, "Bind the full mutation into a body ready for compression.", "", 900, -150,
                effect("max_health_add", 20.0), effect("defense_pct", 4.0));
        b.node("p4_predator", 4, predatorTitle, "Make the final hunger force the next strike sooner.", "", 900, 150,
                effect("beast_damage_pct", 10.0), effect("signature_cooldown_pct", 8.0));
    }

    /**
     * Only the titles vary; the lore strings are fixed, and the phase numbers always run 1 to 4.
     */
    private static void standardPhases(TreeBuilder b, String one, String two, String three, String four) {
        b.phase(1, one, "First mutation shaping.");
        b.phase(2, two, "Second mutation shaping.");
        b.phase(3, three, "Third mutation shaping.");
        b.phase(4, four, "Apex mutation shaping.");
    }

    /**
     * Every phase gets three tasks: a hunt, a move task (finish or hit), and a trial (kill or
     * survive). Their id suffixes _hunt, _metabolize and _trial therefore stay unique within each
     * phase.
     */
    private static void addMindlessTasks(TreeBuilder b) {
        String m = "mindless";
        hunt(b, m, 1, "hollow:mindless", 8);
        finish(b, m, 1, "any_hollow", 6, "", "Mindless");
        // Phase 1 ends with a plain survive trial, while phase 4 uses the final variant with last
        // set to true.
        survive(b, m, 1, false, 90);

        hunt(b, m, 2, "shinigami", 4);
        finish(b, m, 2, "any_hollow", 20, "", "Mindless");
        kill(b, m, 2, "any_hollow", 50);

        hunt(b, m, 3, "hollow:scorpion", 6);
        // Phase 3 replaces the finish task with a hit task that requires a specific ability; the
        // scorpion tree keeps finish here instead.
        hit(b, m, 3, 15, "beast_mindless_crushing_grab");
        kill(b, m, 3, "menos", 5);

        hunt(b, m, 4, "shinigami:eleventh", 3);
        finish(b, m, 4, "menos", 5, "", "Mindless");
        survive(b, m, 4, true, 90);
    }

    /**
     * Same phase-by-phase task shape as the mindless tree, except phase 3 uses a 25-kill finish
     * task rather than a hit task.
     */
    private static void addScorpionTasks(TreeBuilder b) {
        String m = "scorpion";
        hunt(b, m, 1, "hollow:spider", 6);
        finish(b, m, 1, "any_hollow", 6, "", "Scorpion");
        survive(b, m, 1, false, 90);

        hunt(b, m, 2, "hollow:scorpion", 6);
        finish(b, m, 2, "any_hollow", 20, "", "Scorpion");
        kill(b, m, 2, "any_hollow", 50);

        hunt(b, m, 3, "shinigami:fourth", 3);
        finish(b, m, 3, "any_hollow", 25, "", "Scorpion");
        kill(b, m, 3, "menos", 5);

        hunt(b, m, 4, "shinigami:kido_corps", 3);
        finish(b, m, 4, "menos", 5, "", "Scorpion");
        survive(b, m, 4, true, 90);
    }

    /**
     * Mirrors the mindless task list apart from the hunt targets in phases 3 and 4 and the ability
     * required by the phase 3 hit task.
     */
    private static void addMosquitoTasks(TreeBuilder b) {
        String m = "mosquito";
        hunt(b, m, 1, "hollow:mindless", 8);
        finish(b, m, 1, "any_hollow", 6, "", "Mosquito");
        survive(b, m, 1, false, 90);

        hunt(b, m, 2, "shinigami", 4);
        finish(b, m, 2, "any_hollow", 20, "", "Mosquito");
        kill(b, m, 2, "any_hollow", 50);

        hunt(b, m, 3, "hollow:mosquito", 6);
        hit(b, m, 3, 15, "beast_mosquito_blood_scent_needle");
        kill(b, m, 3, "menos", 5);

        hunt(b, m, 4, "shinigami:onmitsukido", 3);
        finish(b, m, 4, "menos", 5, "", "Mosquito");
        survive(b, m, 4, true, 90);
    }

    /**
     * Same shape as the mosquito tasks; the hunt targets are chosen per phase, with three
     * Shinigami kills from phase 2 onward.
     */
    private static void addCyclopsTasks(TreeBuilder b) {
        String m = "cyclops";
        hunt(b, m, 1, "hollow:cyclops", 6);
        finish(b, m, 1, "any_hollow", 6, "", "Cyclops");
        survive(b, m, 1, false, 90);

        hunt(b, m, 2, "shinigami:kido_corps", 3);
        finish(b, m, 2, "any_hollow", 20, "", "Cyclops");
        kill(b, m, 2, "any_hollow", 50);

        hunt(b, m, 3, "shinigami:onmitsukido", 3);
        hit(b, m, 3, 15, "beast_cyclops_ocular_lock");
        kill(b, m, 3, "menos", 5);

        hunt(b, m, 4, "shinigami:sixth", 3);
        finish(b, m, 4, "menos", 5, "", "Cyclops");
        survive(b, m, 4, true, 90);
    }

    /**
     * Builds the id from prefix and phase, for example ("mindless", 1) gives "mindless_p1_hunt".
     * The title and description come from HollowPrey for the target, and the ten-argument overload
     * leaves no ability requirement.
     */
    private static void hunt(TreeBuilder b, String prefix, int phase, String target, int count) {
        b.task(prefix + "_p" + phase + "_hunt", phase, "kill", target, "", "", "Hunt",
                "Kill " + HollowPrey.plural(target), HollowPrey.where(target), count);
    }

    /**
     * When abilityId is empty, the text names the form generically: form "Mindless" yields "a
     * Mindless move". Otherwise the ability's display name is used. Every call here passes an
     * empty abilityId. The same abilityId is stored as the task's required ability.
     */
    private static void finish(TreeBuilder b, String prefix, int phase, String target, int count, String abilityId, String form) {
        String move = abilityId.isEmpty() ? "a " + form + " move" : BeastHollowSignatureAbility.displayName(abilityId);
        b.task(prefix + "_p" + phase + "_metabolize", phase, "signature_finish", target, "", "", "Moves",
                "Finish " + HollowPrey.plural(target) + " with " + move,
                "Land the killing blow with " + move + ".", count, abilityId);
    }

    /**
     * The target is always any Hollow, and the required ability is both named in the title and
     * stored on the task. Its id shares the _metabolize suffix with finish, so a phase should use
     * only one of the two.
     */
    private static void hit(TreeBuilder b, String prefix, int phase, int count, String abilityId) {
        String move = BeastHollowSignatureAbility.displayName(abilityId);
        b.task(prefix + "_p" + phase + "_metabolize", phase, "signature_hit", TARGET_ANY_HOLLOW, "", "", "Moves",
                "Hit Hollows with " + move, "Each hit on a Hollow counts.", count, abilityId);
    }

    /**
     * Adds " anywhere" only when the target is any Hollow; a menos target gets no suffix. It uses
     * the _trial suffix, as survive does.
     */
    private static void kill(TreeBuilder b, String prefix, int phase, String target, int count) {
        b.task(prefix + "_p" + phase + "_trial", phase, "kill", target, "", "", "Trial",
                "Kill " + HollowPrey.plural(target) + (TARGET_ANY_HOLLOW.equals(target) ? " anywhere" : ""),
                HollowPrey.where(target), count);
    }

    /**
     * The count is the number of seconds. For example, ("scorpion", 4, true, 90) yields id
     * "scorpion_p4_trial", type "final_survive", target "menos", and title "Survive the trial (90
     * s)". With last false, the type is "survive", the target is empty, and the text says Hollows
     * instead of Gillians.
     */
    private static void survive(TreeBuilder b, String prefix, int phase, boolean last, int seconds) {
        b.task(prefix + "_p" + phase + "_trial", phase, last ? "final_survive" : "survive",
                last ? TARGET_MENOS : "", "", "", "Trial", "Survive the trial (" + seconds + " s)",
                "It starts by itself once the phase's other tasks are done. Stay alive for " + seconds
                        + " seconds while " + (last ? "Gillians" : "Hollows") + " attack. Dying resets it.", seconds);
    }

    private static BeastEvolutionTree.Effect effect(String type, double amount) {
        return new BeastEvolutionTree.Effect(type, amount);
    }

    /**
     * Collects one tree's parts in call order; each register method makes one builder, fills it,
     * and calls build once.
     */
    private static final class TreeBuilder {
        final String variant;
        final String displayName;
        final int accentColor;
        final String signatureAbilityId;
        final String capstoneTitle;
        final String capstoneDescription;
        final List<BeastEvolutionTree.Phase> phases = new ArrayList<>();
        final List<BeastEvolutionTree.Node> nodes = new ArrayList<>();
        final List<BeastEvolutionTree.Task> tasks = new ArrayList<>();

        TreeBuilder(String variant, String displayName, int accentColor,
                String signatureAbilityId, String capstoneTitle, String capstoneDescription) {
            this.variant = variant;
            this.displayName = displayName;
            this.accentColor = accentColor;
            this.signatureAbilityId = signatureAbilityId;
            this.capstoneTitle = capstoneTitle;
            this.capstoneDescription = capstoneDescription;
        }

        void phase(int phase, String title, String lore) {
            phases.add(new BeastEvolutionTree.Phase(phase, title, lore));
        }

        /**
         * Overload used by finish and hit, which pass a required ability id through to the task.
         */
        void task(String id, int phase, String type, String target, String materialId,
                String materialName, String category, String title, String description,
                int count, String requiredAbilityId) {
            tasks.add(new BeastEvolutionTree.Task(id, phase, type, target, materialId, materialName,
                    category, title, description, count, requiredAbilityId));
        }

        /**
         * Overload used by hunt, kill and survive, which carry no ability requirement.
         */
        void task(String id, int phase, String type, String target, String materialId,
                String materialName, String category, String title, String description, int count) {
            tasks.add(new BeastEvolutionTree.Task(id, phase, type, target, materialId, materialName,
                    category, title, description, count));
        }

        // Effects with a zero amount are left out of the node.
        void node(String id, int phase, String title, String description, String exclusiveGroup,
                int x, int y, BeastEvolutionTree.Effect... effects) {
            // Builds a fresh list per node, skipping a null varargs array and null elements, so
            // callers may pass either without error.
            List<BeastEvolutionTree.Effect> list = new ArrayList<>();
            if (effects != null) {
                for (BeastEvolutionTree.Effect effect : effects) {
                    if (effect != null && effect.amount != 0.0D) {
                        list.add(effect);
                    }
                }
            }
            // Nodes are appended in call order, so the order of node() calls is the order of nodes
            // in the built tree.
            nodes.add(new BeastEvolutionTree.Node(id, phase, title, description, exclusiveGroup, x, y, list));
        }

        /**
         * Hands the builder's lists directly to the BeastEvolutionTree constructor; whether they
         * are copied there depends on that constructor.
         */
        BeastEvolutionTree build() {
            return new BeastEvolutionTree(variant, displayName, accentColor, signatureAbilityId,
                    capstoneTitle, capstoneDescription, phases, nodes, tasks);
        }
    }
}

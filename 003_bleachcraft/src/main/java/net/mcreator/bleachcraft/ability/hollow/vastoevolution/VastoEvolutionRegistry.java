/*
 * Builds the fixed set of Vasto Lorde evolution trees once, when the class loads, and serves them
 * by variant key. The static block runs registerWater and then registerWhite. Each one fills a
 * TreeBuilder with four phases, sixteen nodes that carry effects and twelve tasks, then stores the
 * built VastoEvolutionTree under the builder's normalized variant. Both trees share the same eight
 * common nodes and the same task layout; only the variant nodes, prey targets and technique ids
 * differ. Lookups go through normalizeVariant, which maps any unregistered key to the water key.
 */
package net.mcreator.bleachcraft.ability.hollow.vastoevolution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.ability.hollow.HollowPrey;
import net.mcreator.bleachcraft.data.HollowFormTypes;

public final class VastoEvolutionRegistry {
	public static final int POINTS_PER_PHASE = 2;
	public static final int MAX_PHASE = 4;
	public static final int NODE_CHOICES_PER_PHASE = 2;
	/**
	 * Equals MAX_PHASE times NODE_CHOICES_PER_PHASE, 4 × 2 = 8.
	 */
	public static final int REQUIRED_PURCHASED_NODES = 8;

	/**
	 * These target keys are passed as task target keys and to HollowPrey.plural and
	 * HollowPrey.where to build task text.
	 */
	public static final String TARGET_ANY_HOLLOW = "any_hollow";
	public static final String TARGET_ADJUCHAS = "adjuchas";
	public static final String TARGET_ELITE_ADJUCHAS = "elite_adjuchas";
	public static final String TARGET_VASTO = "vasto";
	/**
	 * The technique ids below are compile-time constants, which lets moveName use them as switch
	 * case labels.
	 */
	public static final String BASIC_CERO_ID = "cero";
	public static final String VASTO_WATER_LA_GOTA_ID = "vasto_water_la_gota";
	public static final String VASTO_WATER_TRIDENT_ID = "vasto_water_trident";
	public static final String VASTO_WATER_CASCADA_ID = "vasto_water_cascada";
	public static final String WHITE_VASTO_PROJECTILE_SLASH_ID = "white_vasto_projectile_slash";
	public static final String WHITE_VASTO_TRIPLE_DASH_ID = "white_vasto_triple_dash";
	public static final String WHITE_VASTO_LEAP_SLAM_ID = "white_vasto_leap_slam";
	public static final String WHITE_VASTO_FLASHSTEP_ORBIT_ID = "white_vasto_flashstep_orbit";

	/**
	 * Insertion order is kept, so getTrees yields water before white. This field is declared above
	 * the static block on purpose: if the block came first, TREES would still be null when the
	 * register methods call put.
	 */
	private static final Map<String, VastoEvolutionTree> TREES = new LinkedHashMap<>();

	static {
		registerWater();
		registerWhite();
	}

	private VastoEvolutionRegistry() {
	}

	/**
	 * An unknown or unnormalized variant falls back to the water key through normalizeVariant
	 * instead of returning a miss for that input.
	 */
	public static VastoEvolutionTree getTree(String variant) {
		return TREES.get(normalizeVariant(variant));
	}

	/**
	 * Returns the map's live values view in registration order, not a snapshot.
	 */
	public static Collection<VastoEvolutionTree> getTrees() {
		return TREES.values();
	}

	/**
	 * Unlike getTree, this does not fall back, so it can answer false for input that getTree would
	 * still resolve to the water tree.
	 */
	public static boolean isSupportedVariant(String variant) {
		return TREES.containsKey(HollowFormTypes.normalize(variant));
	}

	public static String normalizeVariant(String raw) {
		String normalized = HollowFormTypes.normalize(raw);
		if (TREES.containsKey(normalized))
			return normalized;
		// The fallback key is the literal "vasto_water" rather than the stored key. It matches the
		// stored key only if HollowFormTypes.normalize leaves "vasto_water" unchanged.
		return "vasto_water";
	}

	private static void registerWater() {
		// Water passes three Water technique ids plus an empty fourth slot, while White fills all
		// four slots with its own ids.
		TreeBuilder builder = new TreeBuilder("vasto_water", "Water Vasto Lorde", 0x27B7D7, VASTO_WATER_LA_GOTA_ID,
				VASTO_WATER_TRIDENT_ID, VASTO_WATER_CASCADA_ID, "", "Sovereign Tide",
				"Become a territorial Vasto that controls pressure like deep water: durable, binding, and impossible to move.");
		// Phase ids 1 to 4 line up with the phase numbers used by the nodes and tasks below.
		builder.phase(1, "Abyssal Territory", "Claim a hunting ground as a Water Vasto and make weaker Hollows drown in your pressure.");
		builder.phase(2, "Tide-Bound Prey", "Shape La Gota into a pursuit instinct that pins prey before it can flee your domain.");
		builder.phase(3, "Trident Dominion", "Turn territorial pressure into clean strikes that launch, bind, and punish rival Vastos.");
		builder.phase(4, "Cascada Sovereignty", "Hold the full weight of Vasto reiatsu until the tide answers only to you.");
		addWaterNodes(builder);
		addWaterTasks(builder);
		// The key is builder.variant, which the TreeBuilder constructor has already normalized, so
		// it matches keys produced by HollowFormTypes.normalize.
		TREES.put(builder.variant, builder.build());
	}

	private static void registerWhite() {
		TreeBuilder builder = new TreeBuilder("vasto_white", "White Vasto Lorde", 0xE8E6D8, WHITE_VASTO_PROJECTILE_SLASH_ID,
				WHITE_VASTO_TRIPLE_DASH_ID, WHITE_VASTO_LEAP_SLAM_ID, WHITE_VASTO_FLASHSTEP_ORBIT_ID, "Pale Apex",
				"Embody the rare white predator: violent speed, precision cuts, and sudden overwhelming impact.");
		builder.phase(1, "Pale Awakening", "A rare white Vasto does not rule territory first; it proves nothing can survive being chosen as prey.");
		builder.phase(2, "Moonlit Hunt", "Refine the projectile slash into a killing line that reaches before enemies understand the angle.");
		builder.phase(3, "Sonido Fang", "Move in three broken beats and make rival Vastos lose track of the real body.");
		builder.phase(4, "Apex Eclipse", "Gather the pressure to strike down from above and leave only the white echo of the impact.");
		addWhiteNodes(builder);
		addWhiteTasks(builder);
		TREES.put(builder.variant, builder.build());
	}

	/**
	 * Adds two nodes per phase with an empty exclusive group, shared by both trees. Buying every
	 * node sums the effects of the same type, for example vasto_max_health_add 35 + 25 = 60 from
	 * this set alone.
	 */
	private static void addCommonNodes(TreeBuilder builder) {
		builder.node("p1_dense_body", 1, "Vasto Body", "Increase maximum health for apex-class fights.", "", -100, -150,
				effect("vasto_max_health_add", 35.0D));
		builder.node("p1_reiatsu_breath", 1, "Reiatsu Breath", "Improve reiryoku recovery between Vasto techniques.", "", -100, 150,
				effect("vasto_reiryoku_regen_pct", 16.0D));
		// A single node may carry several effects; this one raises both Cero damage and Cero
		// width.
		builder.node("p2_cero_core", 2, "Vasto Cero Core", "Increase Cero damage and width.", "", 220, -150,
				effect("vasto_cero_damage_pct", 9.0D), effect("vasto_cero_width_pct", 8.0D));
		builder.node("p2_apex_hide", 2, "Apex Hide", "Increase defense under sustained pressure.", "", 220, 150,
				effect("vasto_defense_pct", 5.0D));
		builder.node("p3_pressure_rhythm", 3, "Pressure Rhythm", "Reduce Cero cooldown and increase Vasto movement.", "", 560, -150,
				effect("vasto_cero_cooldown_pct", 8.0D), effect("vasto_move_speed_pct", 4.0D));
		builder.node("p3_apex_force", 3, "Apex Force", "Increase melee pressure and Cero reach.", "", 560, 150,
				effect("vasto_melee_damage_pct", 6.0D), effect("vasto_cero_length_pct", 8.0D));
		builder.node("p4_royal_pressure", 4, "Royal Pressure", "Increase health and defense for final apex clashes.", "", 840, -150,
				effect("vasto_max_health_add", 25.0D), effect("vasto_defense_pct", 5.0D));
		builder.node("p4_cero_sovereignty", 4, "Cero Sovereignty", "Deepen Vasto Cero compression and cooldown control.", "", 840, 150,
				effect("vasto_cero_damage_pct", 10.0D), effect("vasto_cero_cooldown_pct", 7.0D));
	}

	/**
	 * Common nodes are added first, so each tree's node list starts with the eight shared nodes
	 * and then the eight Water nodes.
	 */
	private static void addWaterNodes(TreeBuilder builder) {
		addCommonNodes(builder);
		// The two variant nodes of each phase share the group "pN_major". For Water, the full set
		// also adds vasto_max_health_add 30 + 25, so buying every node gives 60 + 55 = 115.
		builder.node("p1_tidal_frame", 1, "Tidal Frame", "Water Vasto pressure favors durability and longer pressure effects.", "p1_major", -240, -80,
				effect("vasto_defense_pct", 6.0D), effect("vasto_water_control_pct", 8.0D));
		builder.node("p1_deep_gota", 1, "Deep La Gota", "Increase La Gota damage and pressure-effect duration.", "p1_major", -240, 80,
				effect("vasto_water_damage_pct", 8.0D), effect("vasto_water_control_pct", 8.0D));
		builder.node("p2_binding_tide", 2, "Binding Tide", "Water pressure effects last longer and reach wider zones.", "p2_major", 80, -90,
				effect("vasto_water_radius_pct", 12.0D), effect("vasto_water_control_pct", 12.0D));
		builder.node("p2_trident_current", 2, "Trident Current", "Trident strikes launch harder and hit wider.", "p2_major", 80, 90,
				effect("vasto_water_damage_pct", 9.0D), effect("vasto_water_radius_pct", 10.0D));
		builder.node("p3_cascada_basin", 3, "Cascada Basin", "Cascada covers more territory and extends its stagger pressure.", "p3_major", 420, -90,
				effect("vasto_water_radius_pct", 18.0D), effect("vasto_water_control_pct", 14.0D));
		builder.node("p3_deep_body", 3, "Deep Body", "Increase health and reiryoku recovery in prolonged domain fights.", "p3_major", 420, 90,
				effect("vasto_max_health_add", 30.0D), effect("vasto_reiryoku_regen_pct", 12.0D));
		builder.node("p4_drowning_domain", 4, "Drowning Domain", "All Water Vasto techniques hit harder inside your pressure rhythm.", "p4_major", 700, -90,
				effect("vasto_water_damage_pct", 12.0D), effect("vasto_water_radius_pct", 12.0D));
		builder.node("p4_sovereign_guard", 4, "Sovereign Guard", "Reinforce the Vasto body before the final pressure crown.", "p4_major", 700, 90,
				effect("vasto_defense_pct", 7.0D), effect("vasto_max_health_add", 25.0D));
	}

	/**
	 * Uses the same layout and group names as the Water set, with White effect types such as
	 * vasto_white_damage_pct in place of the Water ones.
	 */
	private static void addWhiteNodes(TreeBuilder builder) {
		addCommonNodes(builder);
		builder.node("p1_pale_reflex", 1, "Pale Reflex", "White Vasto pressure favors speed and sudden melee burst.", "p1_major", -240, -80,
				effect("vasto_move_speed_pct", 7.0D), effect("vasto_white_range_pct", 8.0D));
		builder.node("p1_cutting_hunger", 1, "Cutting Hunger", "Increase projectile slash damage and Cero burst.", "p1_major", -240, 80,
				effect("vasto_white_damage_pct", 9.0D), effect("vasto_cero_damage_pct", 6.0D));
		builder.node("p2_moon_line", 2, "Moon Line", "Projectile slashes travel farther while White hitstun and slow effects last longer.", "p2_major", 80, -90,
				effect("vasto_white_range_pct", 14.0D), effect("vasto_white_control_pct", 10.0D));
		builder.node("p2_triple_fang", 2, "Triple Fang", "Triple Dash hits harder and extends its hitstun duration.", "p2_major", 80, 90,
				effect("vasto_white_damage_pct", 9.0D), effect("vasto_white_control_pct", 12.0D));
		builder.node("p3_sonido_pressure", 3, "Sonido Pressure", "Increase Vasto movement and White technique reach.", "p3_major", 420, -90,
				effect("vasto_move_speed_pct", 6.0D), effect("vasto_white_range_pct", 12.0D));
		builder.node("p3_leap_break", 3, "Leap Break", "Leap Slam hits harder and extends impact hitstun and slow duration.", "p3_major", 420, 90,
				effect("vasto_white_damage_pct", 12.0D), effect("vasto_white_control_pct", 12.0D));
		builder.node("p4_eclipse_burst", 4, "Eclipse Burst", "White Vasto techniques spike harder at the apex of the hunt.", "p4_major", 700, -90,
				effect("vasto_white_damage_pct", 13.0D), effect("vasto_cero_damage_pct", 7.0D));
		builder.node("p4_apex_motion", 4, "Apex Motion", "Push speed and range without giving up the rare white body.", "p4_major", 700, 90,
				effect("vasto_move_speed_pct", 5.0D), effect("vasto_white_range_pct", 10.0D));
	}

	/**
	 * Adds three tasks per phase: phases 1 to 3 each get three regular tasks, and phase 4 gets two
	 * plus the survive trial, twelve in total.
	 */
	private static void addWaterTasks(TreeBuilder builder) {
		hunt(builder, "p1_hunt", 1, "shinigami:thirteenth", 4);
		kill(builder, "p1_vasto_hunt", 1, TARGET_VASTO, 6);
		kill(builder, "p1_elites", 1, TARGET_ELITE_ADJUCHAS, 12);
		hunt(builder, "p2_hunt", 2, "hollow:tentacles", 6);
		// Because this is an ability_kill task, the abilityId is stored, so only kills made with
		// La Gota count toward the 14.
		abilityKill(builder, "p2_gota", 2, TARGET_ADJUCHAS, 14, VASTO_WATER_LA_GOTA_ID);
		kill(builder, "p2_menos", 2, TARGET_ANY_HOLLOW, 80);
		hunt(builder, "p3_hunt", 3, "shinigami:kido_corps", 4);
		abilityKill(builder, "p3_trident", 3, TARGET_VASTO, 8, VASTO_WATER_TRIDENT_ID);
		// BASIC_CERO_ID is not one of the switch cases in moveName, so it reaches the default
		// branch and the task text still reads "Cero".
		abilityKill(builder, "p3_cero", 3, TARGET_VASTO, 6, BASIC_CERO_ID);
		hunt(builder, "p4_hunt", 4, "shinigami:lieutenant", 2);
		abilityKill(builder, "p4_cascada", 4, TARGET_ANY_HOLLOW, 24, VASTO_WATER_CASCADA_ID);
		survive(builder, 160);
	}

	/**
	 * The task ids mirror the Water list where the tasks match, such as p1_hunt and p3_cero, and
	 * differ where the technique differs, such as p2_slash and p3_dash.
	 */
	private static void addWhiteTasks(TreeBuilder builder) {
		hunt(builder, "p1_hunt", 1, "shinigami:eleventh", 4);
		kill(builder, "p1_vasto_hunt", 1, TARGET_VASTO, 6);
		kill(builder, "p1_elites", 1, TARGET_ELITE_ADJUCHAS, 12);
		hunt(builder, "p2_hunt", 2, "hollow:adjuchas", 6);
		abilityKill(builder, "p2_slash", 2, TARGET_ADJUCHAS, 14, WHITE_VASTO_PROJECTILE_SLASH_ID);
		kill(builder, "p2_hollows", 2, TARGET_ANY_HOLLOW, 80);
		hunt(builder, "p3_hunt", 3, "shinigami:onmitsukido", 4);
		abilityKill(builder, "p3_dash", 3, TARGET_VASTO, 8, WHITE_VASTO_TRIPLE_DASH_ID);
		abilityKill(builder, "p3_cero", 3, TARGET_VASTO, 6, BASIC_CERO_ID);
		hunt(builder, "p4_hunt", 4, "shinigami:lieutenant", 2);
		abilityKill(builder, "p4_leap", 4, TARGET_ANY_HOLLOW, 24, WHITE_VASTO_LEAP_SLAM_ID);
		survive(builder, 160);
	}

	// Hunt tasks are recorded as plain kill tasks.
	private static void hunt(TreeBuilder b, String id, int phase, String type, int count) {
		// Passes the prey key straight through to kill, so hunt tasks use the "kill" type and
		// HollowPrey text like any other kill task.
		kill(b, id, phase, type, count);
	}

	// Count kills of the target (any move).
	private static void kill(TreeBuilder b, String id, int phase, String type, int count) {
		// Material id and name stay empty. With TARGET_ANY_HOLLOW and count 80, the title becomes
		// "Kill " plus HollowPrey.plural("any_hollow") plus " anywhere"; other targets get no
		// suffix.
		b.task(id, phase, "kill", type, "", "", "Kill " + HollowPrey.plural(type) + (TARGET_ANY_HOLLOW.equals(type) ? " anywhere" : ""),
				HollowPrey.where(type), count);
	}

	// Count kills made with a specific move.
	private static void abilityKill(TreeBuilder b, String id, int phase, String type, int count, String abilityId) {
		String move = moveName(abilityId);
		// Uses the overload that stores abilityId. The title and details both embed the readable
		// move name, for example "Land the killing blow with Trident."
		b.task(id, phase, "ability_kill", type, "", "", "Kill " + HollowPrey.plural(type) + " with " + move,
				"Land the killing blow with " + move + ".", count, abilityId);
	}

	// Final trial: starts itself when other tasks done, must survive N seconds.
	private static void survive(TreeBuilder b, int seconds) {
		// The id "p4_trial" and phase 4 are fixed, and requiredAmount holds the seconds
		// themselves. With 160 the title reads "Survive the trial (160 s)".
		b.task("p4_trial", 4, "final_survive", TARGET_VASTO, "", "", "Survive the trial (" + seconds + " s)",
				"It starts by itself once the phase's other tasks are done. Stay alive for " + seconds
						+ " seconds against Vasto Lorde. Dying resets it.",
				seconds);
	}

	private static String moveName(String abilityId) {
		// Each listed technique id maps to its display name. Any id not listed, including
		// BASIC_CERO_ID, falls through to "Cero".
		switch (abilityId) {
			case VASTO_WATER_LA_GOTA_ID:
				return "La Gota";
			case VASTO_WATER_TRIDENT_ID:
				return "Trident";
			case VASTO_WATER_CASCADA_ID:
				return "Cascada";
			case WHITE_VASTO_PROJECTILE_SLASH_ID:
				return "Projectile Slash";
			case WHITE_VASTO_TRIPLE_DASH_ID:
				return "Triple Dash";
			case WHITE_VASTO_LEAP_SLAM_ID:
				return "Leap Slam";
			default:
				return "Cero";
		}
	}

	/**
	 * A short form that keeps the long node(...) calls readable.
	 */
	private static VastoEvolutionTree.Effect effect(String type, double amount) {
		return new VastoEvolutionTree.Effect(type, amount);
	}

	/**
	 * Gathers one tree's phases, nodes and tasks in the order they are called, and build hands all
	 * three lists to the VastoEvolutionTree constructor.
	 */
	private static final class TreeBuilder {
		private final String variant;
		private final String displayName;
		private final int accentColor;
		private final String firstAbilityId;
		private final String secondAbilityId;
		private final String thirdAbilityId;
		private final String fourthAbilityId;
		private final String capstoneTitle;
		private final String capstoneDescription;
		private final List<VastoEvolutionTree.Phase> phases = new ArrayList<>();
		private final List<VastoEvolutionTree.Node> nodes = new ArrayList<>();
		private final List<VastoEvolutionTree.Task> tasks = new ArrayList<>();

		private TreeBuilder(String variant, String displayName, int accentColor, String firstAbilityId, String secondAbilityId,
				String thirdAbilityId, String fourthAbilityId, String capstoneTitle, String capstoneDescription) {
			// Only the variant is normalized; display strings, colors and ability ids are stored
			// as given.
			this.variant = HollowFormTypes.normalize(variant);
			this.displayName = displayName;
			this.accentColor = accentColor;
			this.firstAbilityId = firstAbilityId;
			this.secondAbilityId = secondAbilityId;
			this.thirdAbilityId = thirdAbilityId;
			this.fourthAbilityId = fourthAbilityId;
			this.capstoneTitle = capstoneTitle;
			this.capstoneDescription = capstoneDescription;
		}

		private void phase(int id, String title, String description) {
			phases.add(new VastoEvolutionTree.Phase(id, title, description));
		}

		/**
		 * The varargs array is copied element by element into a new list. Calling node with no
		 * effects gives an empty effect list.
		 */
		private void node(String id, int phase, String title, String description, String exclusiveGroup, int x, int y, VastoEvolutionTree.Effect... effects) {
			List<VastoEvolutionTree.Effect> effectList = new ArrayList<>();
			for (VastoEvolutionTree.Effect effect : effects)
				effectList.add(effect);
			nodes.add(new VastoEvolutionTree.Node(id, phase, title, description, exclusiveGroup, x, y, effectList));
		}

		private void task(String id, int phase, String type, String targetKey, String materialId, String materialName, String title, String details, int requiredAmount) {
			tasks.add(new VastoEvolutionTree.Task(id, phase, type, targetKey, materialId, materialName, title, details, requiredAmount));
		}

		/**
		 * Used only by abilityKill. The overload without abilityId serves the kill and
		 * final_survive tasks.
		 */
		private void task(String id, int phase, String type, String targetKey, String materialId, String materialName, String title, String details, int requiredAmount, String abilityId) {
			tasks.add(new VastoEvolutionTree.Task(id, phase, type, targetKey, materialId, materialName, title, details, requiredAmount, abilityId));
		}

		/**
		 * Nothing here checks phase counts, duplicate ids or group sizes, so the register methods
		 * must supply consistent data themselves.
		 */
		private VastoEvolutionTree build() {
			return new VastoEvolutionTree(variant, displayName, accentColor, firstAbilityId, secondAbilityId, thirdAbilityId, fourthAbilityId,
					capstoneTitle, capstoneDescription, phases, nodes, tasks);
		}
	}
}

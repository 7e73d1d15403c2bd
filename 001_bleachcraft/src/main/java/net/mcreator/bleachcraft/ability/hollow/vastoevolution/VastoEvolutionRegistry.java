/*
 * Builds the two Vasto Lorde progression trees, Water then White, once in a static initializer and
 * serves them by variant. Each registerX method fills a private TreeBuilder with four phases, the
 * shared stat nodes plus that variant's own nodes, and that variant's tasks, then freezes it into
 * a VastoEvolutionTree keyed by its normalized variant. Lookups normalize the caller's string
 * through HollowFormTypes first. getTree never returns null for an unknown variant because
 * normalizeVariant falls back, whereas isSupportedVariant reports unknown variants as false.
 */
package net.mcreator.bleachcraft.ability.hollow.vastoevolution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.ability.hollow.HollowPrey;
import net.mcreator.bleachcraft.data.HollowFormTypes;

/**
 * Water and White are registered as separate predator styles with their own stats and missions.
 */
public final class VastoEvolutionRegistry {

	/**
	 * Constants used to size progression; with 4 phases and 2 choices per phase,
	 * REQUIRED_PURCHASED_NODES evaluates to 8.
	 */
	public static final int POINTS_PER_PHASE = 2;
	public static final int MAX_PHASE = 4;
	public static final int NODE_CHOICES_PER_PHASE = 2;
	/**
	 * Each tree holds 16 nodes, 4 per phase: 2 shared nodes with no group and 2 variant nodes in
	 * the group "pN_major".
	 */
	public static final int REQUIRED_PURCHASED_NODES = MAX_PHASE * NODE_CHOICES_PER_PHASE;

	/**
	 * Target keys stored on kill tasks; they also feed HollowPrey.plural and HollowPrey.where to
	 * build task text.
	 */
	public static final String TARGET_ANY_HOLLOW = "any_hollow";
	public static final String TARGET_ADJUCHAS = "adjuchas";
	public static final String TARGET_ELITE_ADJUCHAS = "elite_adjuchas";
	public static final String TARGET_VASTO = "vasto";

	/**
	 * Ability ids fill the tree's four ability slots, are stored as requiredAbilityId on
	 * ability-kill tasks, and are matched by moveName for display names.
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
	 * A LinkedHashMap keeps registration order, so getTrees yields Water before White.
	 */
	private static final Map<String, VastoEvolutionTree> TREES = new LinkedHashMap<>();

	static {
		// Runs once at class load, so every public lookup below sees both trees already in place.
		registerWater();
		registerWhite();
	}

	private VastoEvolutionRegistry() {
	}

	/**
	 * Unknown or unsupported input resolves to the Water tree through normalizeVariant instead of
	 * returning null.
	 */
	public static VastoEvolutionTree getTree(String variant) {
		return TREES.get(normalizeVariant(variant));
	}

	/**
	 * Returns the map's own values view in registration order, not a copy.
	 */
	public static Collection<VastoEvolutionTree> getTrees() {
		return TREES.values();
	}

	/**
	 * Unlike getTree, this applies no fallback: a variant that normalizes to no key gives false.
	 */
	public static boolean isSupportedVariant(String variant) {
		return TREES.containsKey(HollowFormTypes.normalize(variant));
	}

	/** Unknown variants fall back to Water Vasto. */
	public static String normalizeVariant(String raw) {
		String normalized = HollowFormTypes.normalize(raw);
		// Example: a raw value that normalizes to "vasto_white" is returned as is, while an
		// unrecognized value becomes "vasto_water".
		return TREES.containsKey(normalized) ? normalized : "vasto_water";
	}

	// ----- Water -----

	private static void registerWater() {
		// Water passes an empty fourth ability id and so fills only three slots. The builder
		// normalizes "vasto_water" to form the map key.
		TreeBuilder b = new TreeBuilder("vasto_water", "Water Vasto Lorde", 0x27B7D7,
				VASTO_WATER_LA_GOTA_ID, VASTO_WATER_TRIDENT_ID, VASTO_WATER_CASCADA_ID, "",
				"Sovereign Tide",
				"Become a territorial Vasto that controls pressure like deep water: durable, binding, and impossible to move.");
		// Phases are stored in call order; VastoEvolutionTree.getPhase searches by number, so the
		// order matters only for iteration.
		b.phase(1, "Abyssal Territory",
				"Claim a hunting ground as a Water Vasto and make weaker Hollows drown in your pressure.");
		b.phase(2, "Tide-Bound Prey",
				"Shape La Gota into a pursuit instinct that pins prey before it can flee your domain.");
		b.phase(3, "Trident Dominion",
				"Turn territorial pressure into clean strikes that launch, bind, and punish rival Vastos.");
		b.phase(4, "Cascada Sovereignty",
				"Hold the full weight of Vasto reiatsu until the tide answers only to you.");
		// Nodes go in before tasks, but the two lists are separate, so only the order within each
		// list is kept.
		addWaterNodes(b);
		addWaterTasks(b);
		// Keyed by the builder's normalized variant, which keeps the key consistent with the
		// lookups that normalize their input.
		TREES.put(b.variant, b.build());
	}

	// ----- White -----

	private static void registerWhite() {
		// White fills all four ability slots, including the flashstep orbit id, which no task
		// below requires.
		TreeBuilder b = new TreeBuilder("vasto_white", "White Vasto Lorde", 0xE8E6D8,
				WHITE_VASTO_PROJECTILE_SLASH_ID, WHITE_VASTO_TRIPLE_DASH_ID, WHITE_VASTO_LEAP_SLAM_ID,
				WHITE_VASTO_FLASHSTEP_ORBIT_ID, "Pale Apex",
				"Embody the rare white predator: violent speed, precision cuts, and sudden overwhelming impact.");
		b.phase(1, "Pale Awakening",
				"A rare white Vasto does not rule territory first; it proves nothing can survive being chosen as prey.");
		b.phase(2, "Moonlit Hunt",
				"Refine the projectile slash into a killing line that reaches before enemies understand the angle.");
		b.phase(3, "Sonido Fang",
				"Move in three broken beats and make rival Vastos lose track of the real body.");
		b.phase(4, "Apex Eclipse",
				"Gather the pressure to strike down from above and leave only the white echo of the impact.");
		// Same build sequence as Water; only the variant nodes and tasks differ.
		addWhiteNodes(b);
		addWhiteTasks(b);
		TREES.put(b.variant, b.build());
	}

	/**
	 * Adds eight variant-neutral nodes, two per phase, all with an empty exclusive group. Every
	 * tree gets the same ids, titles and effect amounts.
	 */
	private static void addCommonNodes(TreeBuilder b) {
		b.node("p1_dense_body", 1, "Vasto Body", "Increase maximum health for apex-class fights.", "", -100, -150,
				effect(VastoEvolutionTree.Effect.MAX_HEALTH_ADD, 35));
		b.node("p1_reiatsu_breath", 1, "Reiatsu Breath", "Improve reiryoku recovery between Vasto techniques.", "",
				-100, 150, effect(VastoEvolutionTree.Effect.REIRYOKU_REGEN_PCT, 16));
		b.node("p2_cero_core", 2, "Vasto Cero Core", "Increase Cero damage and width.", "", 220, -150,
				effect(VastoEvolutionTree.Effect.CERO_DAMAGE_PCT, 9),
				effect(VastoEvolutionTree.Effect.CERO_WIDTH_PCT, 8));
		b.node("p2_apex_hide", 2, "Apex Hide", "Increase defense under sustained pressure.", "", 220, 150,
				effect(VastoEvolutionTree.Effect.DEFENSE_PCT, 5));
		b.node("p3_pressure_rhythm", 3, "Pressure Rhythm", "Reduce Cero cooldown and increase Vasto movement.", "",
				560, -150, effect(VastoEvolutionTree.Effect.CERO_COOLDOWN_PCT, 8),
				effect(VastoEvolutionTree.Effect.MOVE_SPEED_PCT, 4));
		b.node("p3_apex_force", 3, "Apex Force", "Increase melee pressure and Cero reach.", "", 560, 150,
				effect(VastoEvolutionTree.Effect.MELEE_DAMAGE_PCT, 6),
				effect(VastoEvolutionTree.Effect.CERO_LENGTH_PCT, 8));
		b.node("p4_royal_pressure", 4, "Royal Pressure", "Increase health and defense for final apex clashes.", "",
				840, -150, effect(VastoEvolutionTree.Effect.MAX_HEALTH_ADD, 25),
				effect(VastoEvolutionTree.Effect.DEFENSE_PCT, 5));
		b.node("p4_cero_sovereignty", 4, "Cero Sovereignty", "Deepen Vasto Cero compression and cooldown control.", "",
				840, 150, effect(VastoEvolutionTree.Effect.CERO_DAMAGE_PCT, 10),
				effect(VastoEvolutionTree.Effect.CERO_COOLDOWN_PCT, 7));
	}

	/**
	 * Common nodes come first, then two Water nodes per phase that share that phase's "pN_major"
	 * group.
	 */
	private static void addWaterNodes(TreeBuilder b) {
		addCommonNodes(b);
		// The two integers after the group are the node's x and y values. Each phase's pair of
		// variant nodes shares an x and differs only in the sign of y.
		b.node("p1_tidal_frame", 1, "Tidal Frame", "Water Vasto pressure favors durability and longer pressure effects.",
				"p1_major", -240, -80, effect(VastoEvolutionTree.Effect.DEFENSE_PCT, 6),
				effect(VastoEvolutionTree.Effect.WATER_CONTROL_PCT, 8));
		b.node("p1_deep_gota", 1, "Deep La Gota", "Increase La Gota damage and pressure-effect duration.",
				"p1_major", -240, 80, effect(VastoEvolutionTree.Effect.WATER_DAMAGE_PCT, 8),
				effect(VastoEvolutionTree.Effect.WATER_CONTROL_PCT, 8));
		b.node("p2_binding_tide", 2, "Binding Tide", "Water pressure effects last longer and reach wider zones.",
				"p2_major", 80, -90, effect(VastoEvolutionTree.Effect.WATER_RADIUS_PCT, 12),
				effect(VastoEvolutionTree.Effect.WATER_CONTROL_PCT, 12));
		b.node("p2_trident_current", 2, "Trident Current", "Trident strikes launch harder and hit wider.",
				"p2_major", 80, 90, effect(VastoEvolutionTree.Effect.WATER_DAMAGE_PCT, 9),
				effect(VastoEvolutionTree.Effect.WATER_RADIUS_PCT, 10));
		b.node("p3_cascada_basin", 3, "Cascada Basin", "Cascada covers more territory and extends its stagger pressure.",
				"p3_major", 420, -90, effect(VastoEvolutionTree.Effect.WATER_RADIUS_PCT, 18),
				effect(VastoEvolutionTree.Effect.WATER_CONTROL_PCT, 14));
		b.node("p3_deep_body", 3, "Deep Body", "Increase health and reiryoku recovery in prolonged domain fights.",
				"p3_major", 420, 90, effect(VastoEvolutionTree.Effect.MAX_HEALTH_ADD, 30),
				effect(VastoEvolutionTree.Effect.REIRYOKU_REGEN_PCT, 12));
		b.node("p4_drowning_domain", 4, "Drowning Domain", "All Water Vasto techniques hit harder inside your pressure rhythm.",
				"p4_major", 700, -90, effect(VastoEvolutionTree.Effect.WATER_DAMAGE_PCT, 12),
				effect(VastoEvolutionTree.Effect.WATER_RADIUS_PCT, 12));
		b.node("p4_sovereign_guard", 4, "Sovereign Guard", "Reinforce the Vasto body before the final pressure crown.",
				"p4_major", 700, 90, effect(VastoEvolutionTree.Effect.DEFENSE_PCT, 7),
				effect(VastoEvolutionTree.Effect.MAX_HEALTH_ADD, 25));
	}

	/**
	 * Mirrors addWaterNodes with the same ids for the shared nodes and the same groups, but with
	 * White effect types, and Cero damage on two of the nodes.
	 */
	private static void addWhiteNodes(TreeBuilder b) {
		addCommonNodes(b);
		b.node("p1_pale_reflex", 1, "Pale Reflex", "White Vasto pressure favors speed and sudden melee burst.",
				"p1_major", -240, -80, effect(VastoEvolutionTree.Effect.MOVE_SPEED_PCT, 7),
				effect(VastoEvolutionTree.Effect.WHITE_RANGE_PCT, 8));
		b.node("p1_cutting_hunger", 1, "Cutting Hunger", "Increase projectile slash damage and Cero burst.",
				"p1_major", -240, 80, effect(VastoEvolutionTree.Effect.WHITE_DAMAGE_PCT, 9),
				effect(VastoEvolutionTree.Effect.CERO_DAMAGE_PCT, 6));
		b.node("p2_moon_line", 2, "Moon Line", "Projectile slashes travel farther while White hitstun and slow effects last longer.",
				"p2_major", 80, -90, effect(VastoEvolutionTree.Effect.WHITE_RANGE_PCT, 14),
				effect(VastoEvolutionTree.Effect.WHITE_CONTROL_PCT, 10));
		b.node("p2_triple_fang", 2, "Triple Fang", "Triple Dash hits harder and extends its hitstun duration.",
				"p2_major", 80, 90, effect(VastoEvolutionTree.Effect.WHITE_DAMAGE_PCT, 9),
				effect(VastoEvolutionTree.Effect.WHITE_CONTROL_PCT, 12));
		b.node("p3_sonido_pressure", 3, "Sonido Pressure", "Increase Vasto movement and White technique reach.",
				"p3_major", 420, -90, effect(VastoEvolutionTree.Effect.MOVE_SPEED_PCT, 6),
				effect(VastoEvolutionTree.Effect.WHITE_RANGE_PCT, 12));
		b.node("p3_leap_break", 3, "Leap Break", "Leap Slam hits harder and extends impact hitstun and slow duration.",
				"p3_major", 420, 90, effect(VastoEvolutionTree.Effect.WHITE_DAMAGE_PCT, 12),
				effect(VastoEvolutionTree.Effect.WHITE_CONTROL_PCT, 12));
		b.node("p4_eclipse_burst", 4, "Eclipse Burst", "White Vasto techniques spike harder at the apex of the hunt.",
				"p4_major", 700, -90, effect(VastoEvolutionTree.Effect.WHITE_DAMAGE_PCT, 13),
				effect(VastoEvolutionTree.Effect.CERO_DAMAGE_PCT, 7));
		b.node("p4_apex_motion", 4, "Apex Motion", "Push speed and range without giving up the rare white body.",
				"p4_major", 700, 90, effect(VastoEvolutionTree.Effect.MOVE_SPEED_PCT, 5),
				effect(VastoEvolutionTree.Effect.WHITE_RANGE_PCT, 10));
	}

	/**
	 * Adds three tasks per phase, twelve in all. The position of each task within its phase must
	 * line up with addWhiteTasks, because rerollSlot pairs tasks across trees by that index.
	 */
	private static void addWaterTasks(TreeBuilder b) {
		hunt(b, "p1_hunt", 1, "shinigami:thirteenth", 4);
		kill(b, "p1_vasto_hunt", 1, TARGET_VASTO, 6);
		kill(b, "p1_elites", 1, TARGET_ELITE_ADJUCHAS, 12);
		hunt(b, "p2_hunt", 2, "hollow:tentacles", 6);
		abilityKill(b, "p2_gota", 2, TARGET_ADJUCHAS, 14, VASTO_WATER_LA_GOTA_ID);
		kill(b, "p2_menos", 2, TARGET_ANY_HOLLOW, 80);
		hunt(b, "p3_hunt", 3, "shinigami:kido_corps", 4);
		abilityKill(b, "p3_trident", 3, TARGET_VASTO, 8, VASTO_WATER_TRIDENT_ID);
		abilityKill(b, "p3_cero", 3, TARGET_VASTO, 6, BASIC_CERO_ID);
		hunt(b, "p4_hunt", 4, "shinigami:lieutenant", 2);
		abilityKill(b, "p4_cascada", 4, TARGET_ANY_HOLLOW, 24, VASTO_WATER_CASCADA_ID);
		// The phase-4 survival trial is always the last task added, so it fills slot index 2 of
		// phase 4 in both trees.
		survive(b, 160);
	}

	/**
	 * Index-for-index counterpart of addWaterTasks: for example, Water's p2_gota and White's
	 * p2_slash are both index 1 in phase 2 and share the slot "p2_1".
	 */
	private static void addWhiteTasks(TreeBuilder b) {
		hunt(b, "p1_hunt", 1, "shinigami:eleventh", 4);
		kill(b, "p1_vasto_hunt", 1, TARGET_VASTO, 6);
		kill(b, "p1_elites", 1, TARGET_ELITE_ADJUCHAS, 12);
		hunt(b, "p2_hunt", 2, "hollow:adjuchas", 6);
		abilityKill(b, "p2_slash", 2, TARGET_ADJUCHAS, 14, WHITE_VASTO_PROJECTILE_SLASH_ID);
		kill(b, "p2_hollows", 2, TARGET_ANY_HOLLOW, 80);
		hunt(b, "p3_hunt", 3, "shinigami:onmitsukido", 4);
		abilityKill(b, "p3_dash", 3, TARGET_VASTO, 8, WHITE_VASTO_TRIPLE_DASH_ID);
		abilityKill(b, "p3_cero", 3, TARGET_VASTO, 6, BASIC_CERO_ID);
		hunt(b, "p4_hunt", 4, "shinigami:lieutenant", 2);
		abilityKill(b, "p4_leap", 4, TARGET_ANY_HOLLOW, 24, WHITE_VASTO_LEAP_SLAM_ID);
		survive(b, 160);
	}

	/**
	 * Builds the same KILL task as kill; only the call site separates hunt targets from other kill
	 * targets.
	 */
	private static void hunt(TreeBuilder b, String id, int phase, String target, int count) {
		kill(b, id, phase, target, count);
	}

	/**
	 * Material id and name stay empty; the title and description come from HollowPrey using the
	 * target key.
	 */
	private static void kill(TreeBuilder b, String id, int phase, String target, int count) {
		b.task(id, phase, VastoEvolutionTree.Task.KILL, target, "", "",
				"Kill " + HollowPrey.plural(target), HollowPrey.where(target), count);
	}

	/**
	 * The display name is resolved once and used in both the title and the description, and
	 * abilityId is stored as the required ability.
	 */
	private static void abilityKill(TreeBuilder b, String id, int phase, String target, int count, String abilityId) {
		String move = moveName(abilityId);
		b.task(id, phase, VastoEvolutionTree.Task.ABILITY_KILL, target, "", "",
				"Kill " + HollowPrey.plural(target) + " with " + move,
				"Land the killing blow with " + move + ".", count, abilityId);
	}

	/**
	 * Reuses count to hold the duration in seconds, so 160 produces a task with count 160. Its id
	 * "p4_trial" is fixed, which means this helper can be called only once per tree without
	 * duplicating an id.
	 */
	private static void survive(TreeBuilder b, int seconds) {
		b.task("p4_trial", 4, VastoEvolutionTree.Task.FINAL_SURVIVE, TARGET_VASTO, "", "",
				"Survive the trial", "Start it in the Evolution screen (U), then stay alive for "
						+ seconds + " seconds against Vasto Lorde. Dying resets it.", seconds);
	}

	/**
	 * Maps an ability id to the move name shown in task text. A constant must appear here to get
	 * its own name.
	 */
	private static String moveName(String abilityId) {
		return switch (abilityId) {
			case VASTO_WATER_LA_GOTA_ID -> "La Gota";
			case VASTO_WATER_TRIDENT_ID -> "Trident";
			case VASTO_WATER_CASCADA_ID -> "Cascada";
			case WHITE_VASTO_PROJECTILE_SLASH_ID -> "Projectile Slash";
			case WHITE_VASTO_TRIPLE_DASH_ID -> "Triple Dash";
			case WHITE_VASTO_LEAP_SLAM_ID -> "Leap Slam";
			// BASIC_CERO_ID and any id not listed above both fall through to "Cero".
			default -> "Cero";
		};
	}

	private static VastoEvolutionTree.Effect effect(String type, double amount) {
		return new VastoEvolutionTree.Effect(type, amount);
	}

	/**
	 * Mutable collector used only during static initialization; build hands its lists to the tree
	 * constructor, which copies them.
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
		/**
		 * Lists keep insertion order, which later decides task slot indexes and the order of the
		 * frozen lists.
		 */
		private final List<VastoEvolutionTree.Phase> phases = new ArrayList<>();
		private final List<VastoEvolutionTree.Node> nodes = new ArrayList<>();
		private final List<VastoEvolutionTree.Task> tasks = new ArrayList<>();

		private TreeBuilder(String variant, String displayName, int accentColor,
				String firstAbilityId, String secondAbilityId, String thirdAbilityId, String fourthAbilityId,
				String capstoneTitle, String capstoneDescription) {
			// The variant is normalized here so that the value used as the map key matches the
			// normalized lookups.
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

		private void phase(int phase, String title, String lore) {
			phases.add(new VastoEvolutionTree.Phase(phase, title, lore));
		}

		/**
		 * Varargs effects are copied into a fresh list before the Node is built; the Node
		 * constructor then copies that list again and makes it unmodifiable.
		 */
		private void node(String id, int phase, String title, String description, String exclusiveGroup,
				int x, int y, VastoEvolutionTree.Effect... effects) {
			List<VastoEvolutionTree.Effect> list = new ArrayList<>();
			for (VastoEvolutionTree.Effect effect : effects) list.add(effect);
			nodes.add(new VastoEvolutionTree.Node(id, phase, title, description, exclusiveGroup, x, y, list));
		}

		/**
		 * The nine-argument form leaves requiredAbilityId empty through Task's delegating
		 * constructor.
		 */
		private void task(String id, int phase, String type, String target, String materialId,
				String materialName, String title, String description, int count) {
			tasks.add(new VastoEvolutionTree.Task(id, phase, type, target, materialId, materialName,
					title, description, count));
		}

		private void task(String id, int phase, String type, String target, String materialId,
				String materialName, String title, String description, int count, String abilityId) {
			tasks.add(new VastoEvolutionTree.Task(id, phase, type, target, materialId, materialName,
					title, description, count, abilityId));
		}

		/**
		 * May be called more than once; each tree receives its own copies of the three lists.
		 */
		private VastoEvolutionTree build() {
			return new VastoEvolutionTree(variant, displayName, accentColor, firstAbilityId,
					secondAbilityId, thirdAbilityId, fourthAbilityId, capstoneTitle, capstoneDescription,
					phases, nodes, tasks);
		}
	}
}

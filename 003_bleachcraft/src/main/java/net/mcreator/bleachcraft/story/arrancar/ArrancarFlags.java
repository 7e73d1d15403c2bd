package net.mcreator.bleachcraft.story.arrancar;

import java.util.List;

/**
 * Quest ids, flags, trigger keys and tags of the Arrancar arc, with the quests in chain order.
 */
public final class ArrancarFlags {
	private ArrancarFlags() {
	}

	// Track groups.
	public static final String NUMEROS = "arrancar_numeros";
	public static final String RESURRECCION = "arrancar_resurreccion";

	// Numeros quests.
	public static final String SOULWEAVER = "arrancar_numeros/soulweaver";
	public static final String PREY = "arrancar_numeros/prey";
	public static final String INNER_ADJUCHAS = "arrancar_numeros/inner_adjuchas";
	public static final String PACKS = "arrancar_numeros/packs";
	public static final String INNER_VASTO = "arrancar_numeros/inner_vasto";

	// Resurreccion quests.
	public static final String PATROL = "arrancar_resurreccion/patrol";
	public static final String ORDERS = "arrancar_resurreccion/orders";
	public static final String INNER_ARRANCAR = "arrancar_resurreccion/inner_arrancar";
	public static final String RELEASE = "arrancar_resurreccion/release";
	public static final String PLEDGE = "arrancar_resurreccion/pledge";

	/** The chain order the quest sweep walks. */
	public static final List<String> ORDER = List.of(
			SOULWEAVER, PREY, INNER_ADJUCHAS, PACKS, INNER_VASTO,
			PATROL, ORDERS, INNER_ARRANCAR, RELEASE, PLEDGE);

	// Story state flags.
	/** The new look was granted. */
	public static final String LOOK_GIVEN = "arrancar.look.given";
	/** The release was set after the mask tore. */
	public static final String RELEASE_SET = "arrancar.release.set";
	/** An inner world was assigned. */
	public static final String INNER_WORLD = "arrancar.inner_world";

	public static final String AWAKENED = "arrancar.resurreccion.awakened";
	public static final String PLEDGE_COUNTER = "arrancar.pledge";
	public static final String PLEDGE_PREFIX = "arrancar.pledge.";
	public static final String GIN_PASSED = "arrancar_resurreccion.gin_passed";
	public static final String GIN_TRIES = "arrancar_resurreccion.gin_tries";

	// Tallies.
	public static final String INNER_LOSSES = "arrancar.inner.losses";
	/**
	 * Starts with "arrancar_numeros.", so raising this flag to 1 triggers a quest sweep in
	 * ArrancarArc.onStoryChange.
	 */
	public static final String PACKS_CLEARED = "arrancar_numeros.packs_cleared";

	// Quest trigger keys.
	public static final String KEY_PACT = "arrancar.pact";
	public static final String KEY_INNER_PREFIX = "arrancar.inner_";
	public static final String KEY_ORDER = "arrancar.order";
	public static final String KEY_GIN_PASSED = "arrancar.gin_passed";
	public static final String KEY_PLEDGED = "arrancar.pledged";

	public static String innerKey(int stage) {
		return KEY_INNER_PREFIX + stage;
	}

	// Markers.
	public static final String MARKER_PACK = "arrancar.pack";
	public static final String MARKER_PATROL = "arrancar.patrol";
	public static final String MARKER_GIN = "arrancar.gin";

	/** The Hueco Mundo dimension id. */
	public static final String HUECO_MUNDO = "bleachcraft:hueco_mundo";
	public static final String TAG_PREY = "bc_arr_prey";
	public static final String TAG_ELITE = "bc_arr_elite";
	public static final String TAG_PACK = "bc_arr_pack";
	public static final String TAG_GILLIAN = "bc_arr_gillian";
	public static final String TAG_PATROL = "bc_arr_patrol";

	public static final String OWNER = "bc_arr_owner";

	/** The per-quest done flag: the quest id with dots, plus {@code .done}. */
	public static String done(String questId) {
		return questId.replace('/', '.') + ".done";
	}
}

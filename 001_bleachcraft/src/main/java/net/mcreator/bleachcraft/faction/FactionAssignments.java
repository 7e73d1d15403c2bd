package net.mcreator.bleachcraft.faction;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.bleachcraft.entity.animal.AnimalDefinition;

import org.jspecify.annotations.Nullable;

/**
 * The single registry id ↔ {@link FactionIdentity} mapping, with each entity type's
 * own-faction loyalty. A NONE row means faction-less.
 */
public final class FactionAssignments {
	/**
	 * Loyalty is signed, and a negative value means hostile toward its own main faction.
	 */
	public record Assignment(FactionIdentity identity, int ownFactionLoyalty) {}

	public static final Assignment NONE = new Assignment(FactionIdentity.NONE, 0);

	private static final Assignment HOLLOW =
			new Assignment(FactionIdentity.of(FactionIdentity.Faction.HOLLOW), 0);
	/**
	 * A human has no main faction, only SubFaction.HUMAN.
	 */
	private static final Assignment HUMAN =
			new Assignment(new FactionIdentity(null, FactionIdentity.SubFaction.HUMAN), 0);

	private static final Map<String, Assignment> TABLE;

	static {
		// A LinkedHashMap keeps insertion order for table(); a repeated put replaces the earlier
		// row.
		Map<String, Assignment> t = new LinkedHashMap<>();

		// Hollow bestiary.
		for (String id : new String[] {"hollow_menos", "hollow_fishbone_d", "hollow_spider",
				"hollow_acidwire", "hollow_demi_mindless", "hollow_scorpion", "hollow_mosquito",
				"hollow_cyclops", "hollow_adjucha_tentacles", "hollow_adjucha_horned",
				"hollow_boss_demon", "hollow_pesche", "hollow_dondochakka", "bawa_bawa"})
			t.put(bc(id), HOLLOW);

		// Yume: Shinigami with -100 own-faction loyalty.
		t.put(bc("yume"), new Assignment(FactionIdentity.of(FactionIdentity.Faction.SHINIGAMI), -100));

		// These ids get explicit NONE rows so that lookup returns a row for them rather than null.
		t.put(bc("maiden"), NONE);
		t.put(bc("story_human"), NONE);

		// Faction-less projectiles, effects and utility entities.
		for (String id : new String[] {"submarine", "target_dummy", "dimensional_portal",
				"dangai_cleaner", "cero", "projectile_bow_spirit_default", "gift_ball",
				"gift_ball_deluxe_ball", "gift_ring", "vollstandig_pillar",
				"gift_bad_zone", "reiatsu_poison", "acid_cloud", "gift_bereich_zone",
				"sakanadebankaiflower", "senbonzakura_kageyoshi", "menos_stomp_dust_vfx",
				"souls_pickup", "tutorial_katana", "yume_blade", "explode_reishi_bomb",
				"visionary_clone"})
			t.put(bc(id), NONE);

		// Every animal is faction-less.
		for (AnimalDefinition animal : AnimalDefinition.values()) {
			// Animal ids are prefixed with "bleachcraft:", the same as the mod's other entities.
			String id = animal.registryId();
			t.put(bc(id), NONE);
		}

		// Vanilla villagers and wandering traders count as human.
		t.put("minecraft:villager", HUMAN);
		t.put("minecraft:wandering_trader", HUMAN);

		// Wrapped as unmodifiable so callers of table() cannot change it.
		TABLE = Collections.unmodifiableMap(t);
	}

	private FactionAssignments() {}

	private static String bc(String path) {
		// Every mod id is namespaced, so "yume" becomes "bleachcraft:yume".
		return "bleachcraft:" + path;
	}

	/** Null for a null or unregistered id. */
	@Nullable
	public static Assignment lookup(@Nullable String registryId) {
		return registryId == null ? null : TABLE.get(registryId);
	}

	public static Assignment of(@Nullable String registryId) {
		// Unlike lookup, this never returns null; an unknown or null id maps to NONE.
		Assignment a = lookup(registryId);
		return a == null ? NONE : a;
	}

	/** Read-only view of the table. */
	public static Map<String, Assignment> table() {
		return TABLE;
	}
}

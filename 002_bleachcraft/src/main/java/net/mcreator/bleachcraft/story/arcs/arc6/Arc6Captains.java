/*
 * Builds the fixed Arc 6 roster of thirteen shinigami NPC definitions, one per squad, and one
 * dialogue profile for each of them. The two look overloads fill the long NpcLook constructor with
 * fixed values, and captain() passes each look to Arc6Npcs.human under the id from id(squad). The
 * first static block fills BY_SQUAD so that list index equals squad number, and derives ALL from
 * it. The second static block keys PROFILES by those same ids, so profile() and captain(String)
 * only recognize roster members.
 */
package net.mcreator.bleachcraft.story.arcs.arc6;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.human.PocNpcs;

import org.jspecify.annotations.Nullable;

/**
 * The Arc 6 Gotei roster: one shinigami NPC per squad, 1 to 13. Most are
 * captains; squads 3, 5 and 9 are represented by a lieutenant.
 */
public final class Arc6Captains {

	private static final int NO_MARKING = -1; // default: no body marking
	private static final String KIMONO = "torso=shihakusho_kimono;legs=shihakusho_hakama";
	/**
	 * The gear string is "slots|" followed by semicolon-separated slot=item pairs. Only squad 1
	 * uses this constant; the other rows spell out their strings inline.
	 */
	private static final String CLOAK5 = "slots|torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=fifth_div_captain";

	private Arc6Captains() {
	}

	/**
	 * Short form for rows without a marking: it forwards NO_MARKING as the marking. Squads 1 and 9
	 * call the long form instead, for example squad 1 with mouth 38 and marking 15.
	 */
	private static NpcLook look(boolean female, int hairIdx, int hairRgb, int eyeIdx, int eyeRgb,
			int mouth, int skin, String gear, String lore0, int squad) {
		return look(female, hairIdx, hairRgb, eyeIdx, eyeRgb, mouth, NO_MARKING, skin, gear, lore0, squad);
	}

	/** A shinigami look with a zanpakuto; {@code lore0} is the rank line. */
	private static NpcLook look(boolean female, int hairIdx, int hairRgb, int eyeIdx, int eyeRgb,
			int mouth, int marking, int skin, String gear, String lore0, int squad) {
		// Scale 1.0, the zanpakuto weapon, the "Shinigami" line, zeros, four NO_MARKING slots and
		// an empty list are fixed for every row. The trailing squad argument is 0 on captain rows
		// and the squad number on the lieutenant rows 3, 5 and 9.
		return new NpcLook(female, hairIdx, hairRgb, eyeIdx, eyeRgb, mouth, marking, 1.0,
				skin, gear, Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", lore0,
				0, 0, NO_MARKING, NO_MARKING, NO_MARKING, NO_MARKING, List.of(),
				0, squad);
	}

	/**
	 * The id is "captain_" plus the squad even for the lieutenant rows, and the three-argument
	 * human overload gives every row the PASSIVE kind.
	 */
	private static StoryNpcDefinition captain(int squad, NpcLook look) {
		return Arc6Npcs.human(id(squad), FactionIdentity.Faction.SHINIGAMI, look);
	}

	// --------------------------------------------------------------------------------
	// The thirteen squads
	// --------------------------------------------------------------------------------

	/** Indexed by squad number; index 0 is unused. */
	private static final List<StoryNpcDefinition> BY_SQUAD;
	public static final List<StoryNpcDefinition> ALL;

	static {
		List<StoryNpcDefinition> slots = new ArrayList<>();
		// The placeholder shifts the later adds so that get(n) returns squad n. forSquad never
		// reaches this slot, because it clamps index 0 to 1.
		slots.add(null); // no squad zero
		slots.add(captain(1, look(false, 6, 0xDAD6CE, 36, 0x2A2622, 38, 15, 0xD9AF8C, CLOAK5, "Captain", 0)));
		slots.add(captain(2, look(true, 3, 0x141418, 3, 0x2E2A3A, 17, 0xF2D8C2, "slots|torso=shihakusho_soifon_kimono;legs=shihakusho_soifon_hakama;torso_outer=sixth_div_captain", "Captain", 0)));
		slots.add(captain(3, look(false, 0, 0xE6D27A, 0, 0x5A7AA0, 16, 0xF2D8C2, "slots|torso=shihakusho_kimono;legs=shihakusho_hakama", "Lieutenant", 3)));
		slots.add(captain(4, look(true, 2, 0x16141A, 2, 0x4A4A6A, 27, 0xF4DCC8, "slots|torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=fifth_div_captain", "Captain", 0)));
		slots.add(captain(5, look(true, 2, 0x3A2418, 2, 0x5A3A2A, 27, 0xF4DCC8, "slots|torso=shihakusho_kimono;legs=shihakusho_hakama", "Lieutenant", 5)));
		slots.add(captain(6, look(false, 1, 0x101014, 1, 0x3A3A48, 12, 0xF2DAC6, "slots|torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=sixth_div_captain", "Captain", 0)));
		slots.add(captain(7, look(false, 4, 0x8A5A2A, 0, 0x6A4A20, 16, 0xD8B48C, "slots|torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=fifth_div_captain", "Captain", 0)));
		slots.add(captain(8, look(false, 5, 0x3A2618, 29, 0x9A9EA2, 31, 0xD2A06E, "slots|head=hat_shunsui;torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=fifth_div_captain", "Captain", 0)));
		slots.add(captain(9, look(false, 0, 0x141418, 27, 0x4A4C58, 29, 12, 0xE6C2A0, "slots|torso=shihakusho_kimono;legs=shihakusho_hakama", "Lieutenant", 9)));
		slots.add(captain(10, look(false, 0, 0xE0E4EA, 30, 0x3C8E85, 32, 0xFFE0C4, "slots|torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=fifth_div_captain", "Captain", 0)));
		slots.add(captain(11, look(false, 4, 0x101012, 0, 0x2A2A30, 16, 0xE0BC98, "slots|torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=eleventh_div_captain", "Captain", 0)));
		slots.add(captain(12, look(false, 5, 0x3A4ACA, 5, 0xE0C030, 20, 0xF2F2F2, "slots|torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=fifth_div_captain", "Captain", 0)));
		slots.add(captain(13, look(false, 1, 0xE8E8E8, 33, 0x6A7A5A, 35, 0xFFE0C4, "slots|torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=fifth_div_captain", "Captain", 0)));
		// BY_SQUAD keeps the mutable list itself, which is still nullable at index 0. Nothing
		// after this block writes to it.
		BY_SQUAD = slots;
		// subList(1, 14) drops the null placeholder. This matters because List.copyOf throws on
		// null elements; the result is an immutable list of the 13 rows in squad order.
		ALL = List.copyOf(slots.subList(1, slots.size()));
	}

	public static String id(int squad) {
		return "captain_" + squad;
	}

	/** Squads outside 1..13 fall back to squad 1. */
	public static StoryNpcDefinition forSquad(int squad) {
		// Clamping keeps out-of-range input from throwing. For example, forSquad(7) returns index
		// 7, while forSquad(0), forSquad(-2) and forSquad(14) all return squad 1.
		return BY_SQUAD.get(squad >= 1 && squad <= 13 ? squad : 1);
	}

	// --------------------------------------------------------------------------------
	// Dialogue personalities
	// --------------------------------------------------------------------------------

	/** One shared passive profile per roster id. */
	private static final Map<String, PocNpcs.Profile> PROFILES = new HashMap<>();

	static {
		// Static initializers run in textual order, so ALL is already built when this loop runs.
		// Every squad gives a different id, so no entry overwrites another.
		for (StoryNpcDefinition captain : ALL) {
			// Every roster profile is the same: PASSIVE brain, the "arc6_captain" key, 400.0 and
			// 0.25. Only the id differs.
			PROFILES.put(captain.id(),
					new PocNpcs.Profile(captain.id(), PocNpcs.Brain.PASSIVE, "arc6_captain", 400.0, 0.25));
		}
	}

	/** {@code null} for non-captains. */
	static PocNpcs.@Nullable Profile profile(String npcId) {
		// Package-private; Arc6Npcs.profile falls back to this lookup after its own map misses.
		// Any id not in the roster gets null.
		return PROFILES.get(npcId);
	}

	/** Is this id one of the thirteen? */
	public static boolean captain(@Nullable String npcId) {
		// Null gives false. Lieutenant rows count too, since they share the "captain_" id scheme.
		return npcId != null && PROFILES.containsKey(npcId);
	}
}

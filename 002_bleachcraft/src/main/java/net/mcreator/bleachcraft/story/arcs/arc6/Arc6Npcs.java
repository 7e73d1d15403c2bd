/*
 * Defines Arc 6's own story NPCs: id constants, fixed looks, definitions built from them, and
 * dialogue profiles. ALL joins these definitions with the captain roster from Arc6Captains into
 * one immutable list. The human overloads here also build every roster entry, so name and title
 * keys follow one pattern throughout. profile() checks this class's map first and then falls back
 * to the roster's profiles.
 */
package net.mcreator.bleachcraft.story.arcs.arc6;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcKind;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.human.PocNpcs;

import org.jspecify.annotations.Nullable;

/**
 * Arc 6's NPC registry entries: looks, definitions and dialogue profiles,
 * plus the captain roster from {@link Arc6Captains}.
 */
public final class Arc6Npcs {

	public static final String URAHARA = "urahara";

	/** Vendor variant of {@link #URAHARA}, sharing his look and name keys. */
	public static final String URAHARA_SHOPKEEPER = "urahara_shopkeeper";

	public static final String YORUICHI = "yoruichi";

	/**
	 * These ids carry an "arc6_" prefix, and human() builds their translation keys from them, for
	 * example "bleachcraft.npc.arc6_askin.name".
	 */
	public static final String ASKIN = "arc6_askin";
	public static final String CANDICE = "arc6_candice";
	public static final String HASCHWALTH = "arc6_haschwalth";

	public static final String SPIRIT = "zanpakuto_spirit";

	public static final String SHADOW = "shadow";

	private static final int NO_MARKING = -1; // default / unset value

	// --------------------------------------------------------------------------------
	// Looks
	// --------------------------------------------------------------------------------

	public static final NpcLook URAHARA_LOOK = new NpcLook(false, 0,
			0xD8C080, 31, 0x6A6A50, 33, NO_MARKING, 1.0, 0xF0C8A0,
			"slots|head=hat_kisuke;torso=clothing_urahara_master_shirt;torso_outer=clothing_urahara_master_jacket;legs=clothing_urahara_master_pants",
			Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "",
			0, 0, 0xC23A3A, 0x2A1E16, NO_MARKING, NO_MARKING, List.of(), 0);

	/**
	 * These looks use the constructor form without the trailing squad argument that Arc6Captains
	 * passes. Yoruichi's two text lines are both empty.
	 */
	public static final NpcLook YORUICHI_LOOK = new NpcLook(true, 8,
			0x0D090F, 6, 0xF2C230, 18, NO_MARKING, 1.0, 0x8C5F3E,
			"slots|torso=yoruichi_npc_outfit;legs=yoruichi_npc_outfit",
			Maiden.Look.Weapon.ZANPAKUTO, "", "",
			0, 0, 0xFFE27A, NO_MARKING, NO_MARKING, NO_MARKING, List.of(), 0);

	/**
	 * Passes NO_MARKING where the other looks give hair and eye RGB values.
	 */
	public static final NpcLook ASKIN_LOOK =
			new NpcLook(false, 12, NO_MARKING, 10, NO_MARKING, 21, NO_MARKING, 1.0, 0xF2D6BE,
					"slots|torso=askin_uniform_shirt;legs=askin_uniform_pants",
					Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "Sternritter",
					0, 0, 0x8FE88F, NO_MARKING, NO_MARKING, NO_MARKING, List.of(), 0);

	public static final NpcLook CANDICE_LOOK =
			new NpcLook(true, 13, 0x408270, 9, 0x41707D, 23, NO_MARKING, 1.0, 0xEECBB6,
					"slots|torso=candice_npc_outfit;legs=candice_npc_outfit;head=quincy_hat",
					Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "Sternritter",
					0, 0, 0x6CFFB0, NO_MARKING, NO_MARKING, NO_MARKING, List.of(), 0);

	public static final NpcLook HASCHWALTH_LOOK =
			new NpcLook(false, 10, 0xE8D49A, 12, 0x5A7FB0, 26, NO_MARKING, 1.0, 0xF2D8C4,
					"slots|torso=uryu_uniform_shirt;legs=uryu_uniform_pants",
					Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "Sternritter",
					0, 0, 0x9EC8FF, NO_MARKING, NO_MARKING, NO_MARKING, List.of(), 0);

	public static final NpcLook SPIRIT_LOOK = new NpcLook(false, 5,
			0x0E0E12, 5, 0x9A86C8, 20, NO_MARKING, 1.0, 0xD8C8B8,
			"slots|torso=shihakusho_kimono;legs=shihakusho_hakama",
			Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "",
			0, 0, 0xB0A0FF, 0x14101A, NO_MARKING, NO_MARKING, List.of(), 0);

	public static final NpcLook SHADOW_LOOK = new NpcLook(false, 30,
			0x040406, 12, 0x101014, 26, NO_MARKING, 1.0, 0x0C0C10,
			"slots|torso=uryu_uniform_shirt;legs=uryu_uniform_pants",
			Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "",
			0, 0, 0x202028, NO_MARKING, NO_MARKING, NO_MARKING, List.of(), 0);

	// --------------------------------------------------------------------------------
	// Defs
	// --------------------------------------------------------------------------------

	public static final StoryNpcDefinition URAHARA_NPC =
			human(URAHARA, FactionIdentity.Faction.SHINIGAMI, URAHARA_LOOK);

	/** Vendor kind; reuses Urahara's name and title keys and look. */
	public static final StoryNpcDefinition URAHARA_SHOPKEEPER_NPC = new StoryNpcDefinition(
			URAHARA_SHOPKEEPER, "bleachcraft.npc." + URAHARA + ".name",
			"bleachcraft.npc." + URAHARA + ".title",
			NpcKind.VENDOR, FactionIdentity.of(FactionIdentity.Faction.SHINIGAMI),
			0, URAHARA_LOOK, StoryNpcDefinition.Body.HUMAN, null);

	/**
	 * Yoruichi, Candice, the spirit and the shadow take NEUTRAL. Urahara, Askin and Haschwalth get
	 * PASSIVE from the three-argument overload, and the shopkeeper is the only VENDOR.
	 */
	public static final StoryNpcDefinition YORUICHI_NPC =
			human(YORUICHI, FactionIdentity.Faction.SHINIGAMI, YORUICHI_LOOK, NpcKind.NEUTRAL);

	public static final StoryNpcDefinition ASKIN_NPC =
			human(ASKIN, FactionIdentity.Faction.QUINCY, ASKIN_LOOK);

	public static final StoryNpcDefinition CANDICE_NPC =
			human(CANDICE, FactionIdentity.Faction.QUINCY, CANDICE_LOOK, NpcKind.NEUTRAL);

	public static final StoryNpcDefinition HASCHWALTH_NPC =
			human(HASCHWALTH, FactionIdentity.Faction.QUINCY, HASCHWALTH_LOOK);

	public static final StoryNpcDefinition SPIRIT_NPC =
			human(SPIRIT, FactionIdentity.Faction.SHINIGAMI, SPIRIT_LOOK, NpcKind.NEUTRAL);

	public static final StoryNpcDefinition SHADOW_NPC =
			human(SHADOW, FactionIdentity.Faction.QUINCY, SHADOW_LOOK, NpcKind.NEUTRAL);

	// --------------------------------------------------------------------------------
	// Registry
	// --------------------------------------------------------------------------------

	public static final List<StoryNpcDefinition> ALL;

	static {
		// The immutable List.of is wrapped in an ArrayList so that addAll can append to it. The
		// order is seven named NPCs, then the shopkeeper, then the 13 roster rows, 21 entries in
		// all.
		ArrayList<StoryNpcDefinition> all = new ArrayList<>(List.of(URAHARA_NPC,
				YORUICHI_NPC, ASKIN_NPC, CANDICE_NPC, HASCHWALTH_NPC, SPIRIT_NPC, SHADOW_NPC,
				URAHARA_SHOPKEEPER_NPC));
		all.addAll(Arc6Captains.ALL); // the thirteen squad NPCs
		// Arc6Captains.ALL already excludes its null squad-0 slot, so this copy does not hit
		// List.copyOf's rejection of nulls.
		ALL = List.copyOf(all);
	}

	/**
	 * Package-private because Arc6Captains builds every roster row through it; the default kind is
	 * PASSIVE.
	 */
	static StoryNpcDefinition human(String id, FactionIdentity.Faction faction, NpcLook look) {
		return human(id, faction, look, NpcKind.PASSIVE);
	}

	static StoryNpcDefinition human(String id, FactionIdentity.Faction faction, NpcLook look,
			NpcKind kind) {
		// Keys follow "bleachcraft.npc.<id>.name" and ".title", so "yoruichi" yields
		// "bleachcraft.npc.yoruichi.name". The 0 and trailing null are the same for every NPC
		// built here.
		return new StoryNpcDefinition(id,
				"bleachcraft.npc." + id + ".name",
				"bleachcraft.npc." + id + ".title",
				kind, FactionIdentity.of(faction), 0, look, StoryNpcDefinition.Body.HUMAN, null);
	}

	// --------------------------------------------------------------------------------
	// Dialogue personalities
	// --------------------------------------------------------------------------------

	/** Profiles for Arc 6's own NPC ids; captains are looked up in {@link Arc6Captains}. */
	private static final Map<String, PocNpcs.Profile> PROFILES = Map.of(
			URAHARA, new PocNpcs.Profile(URAHARA, PocNpcs.Brain.PASSIVE, "arc6_urahara", 400.0, 0.25),
			URAHARA_SHOPKEEPER, new PocNpcs.Profile(URAHARA_SHOPKEEPER, PocNpcs.Brain.PASSIVE, "", 400, 0.25),
			YORUICHI, new PocNpcs.Profile(YORUICHI, PocNpcs.Brain.DUEL_YORUICHI, "arc6_yoruichi", 400, 0.34),
			ASKIN, new PocNpcs.Profile(ASKIN, PocNpcs.Brain.PASSIVE, "arc6_askin", 400, 0.25),
			CANDICE, new PocNpcs.Profile(CANDICE, PocNpcs.Brain.DUEL_CANDICE, "arc6_candice", 400, 0.33),
			HASCHWALTH, new PocNpcs.Profile(HASCHWALTH, PocNpcs.Brain.PASSIVE, "arc6_haschwalth", 400, 0.25),
			SPIRIT, new PocNpcs.Profile(SPIRIT, PocNpcs.Brain.TRIAL_SPIRIT, "arc6_spirit", 400, 0.36),
			SHADOW, new PocNpcs.Profile(SHADOW, PocNpcs.Brain.TRIAL_SHADOW, "", 100, 0.33));

	/** Whether the id is one of the two duel opponents. */
	public static boolean duelist(@Nullable String npcId) {
		// Calling equals on the constants means a null id simply gives false.
		return YORUICHI.equals(npcId) || CANDICE.equals(npcId);
	}

	/** The Arc 6 or captain profile for the id, or {@code null} if there is none. */
	public static PocNpcs.@Nullable Profile profile(@Nullable String npcId) {
		// The early return is required, because get(null) on a Map.of map throws rather than
		// returning null.
		if (npcId == null) return null;
		PocNpcs.Profile own = PROFILES.get(npcId);
		// An Arc 6 id wins. Roster ids of the form "captain_N" are not in this map and fall
		// through to Arc6Captains, and an unknown id ends as null there.
		return own != null ? own : Arc6Captains.profile(npcId);
	}

	private Arc6Npcs() {
	}
}

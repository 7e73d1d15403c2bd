/*
 * Defines the seat arc's four story NPCs as constants: each has a string id, a look built from an
 * outfit slot string, and a shell made by one helper that tags it with its side's faction. ALL
 * gathers the four shells, and profile(id) maps an id to its passive behaviour profile, where the
 * captain and Haschwalth carry 400.0 against 200.0 for the other two.
 */
package net.mcreator.bleachcraft.story.arcs.seat;

import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcKind;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.human.PocNpcs;

import org.jspecify.annotations.Nullable;

/** The seat arc's cast: an officer and a captain on the shinigami side, a registrar and Haschwalth on the
 * quincy side. Profiles are passive; shells are humans tagged with their side's faction. */
public final class SeatNpcs {
	/**
	 * Each id is also the PROFILES key and the suffix of its translation keys, so "seat_officer"
	 * yields "bleachcraft.npc.seat_officer.name" and ".title".
	 */
	public static final String OFFICER = "seat_officer";
	public static final String REGISTRAR = "seat_registrar";
	public static final String CAPTAIN = "seat_captain";
	public static final String HASCHWALTH = "seat_haschwalth";

	/**
	 * Outfits are "slots|" followed by semicolon-separated slot=item pairs; CAPTAIN_GEAR appends
	 * one pair to this string, so edits here reach the captain too.
	 */
	private static final String SHIHAKUSHO = "slots|torso=shihakusho_kimono;legs=shihakusho_hakama";
	private static final String CAPTAIN_GEAR = SHIHAKUSHO + ";torso_outer=fifth_div_captain";
	private static final String STERNRITTER = "slots|torso=najahkoop_uniform_shirt;legs=najahkoop_uniform_pants";

	/**
	 * D fills the same argument position in all four looks.
	 */
	private static final int D = -1;

	// ── Looks ──────────────────────────────────────────────────────────────────────────────────────────
	public static final NpcLook OFFICER_LOOK = new NpcLook(
			false, 17, 0x221E1C,
			1, 0x3A3026,
			12, D,
			1.0, 0xE6C29C, SHIHAKUSHO, Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "",
			0, 0, -1, 0x1E1E24, -1, -1, List.of(), 0);

	public static final NpcLook REGISTRAR_LOOK = new NpcLook(
			true, 2, 0x2A2A30,
			9, 0x4A6A98,
			13, D,
			1.0, 0xF2D6C0, STERNRITTER, Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "",
			0, 0, 0x7FB8FF, -1, -1, -1, List.of(), 0);

	public static final NpcLook CAPTAIN_LOOK = new NpcLook(
			false, 28, 0x1C1A1E,
			12, 0x3A3A48,
			26, D,
			1.0, 0xEACAAA, CAPTAIN_GEAR, Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "Captain",
			0, 0, 0x8FE6FF, 0x1E2A3A, -1, -1, List.of(), 0, 0);

	public static final NpcLook HASCHWALTH_LOOK = new NpcLook(
			false, 29, 0xE8D7A0,
			12, 0x8A96A8,
			26, D,
			1.0, 0xF2DCC6, STERNRITTER, Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "Sternritter",
			0, 0, 0x7FB8FF, -1, -1, -1, List.of(), 0);

	// ── Shells ─────────────────────────────────────────────────────────────────────────────────────────
	public static final StoryNpcDefinition OFFICER_NPC = human(OFFICER, FactionIdentity.Faction.SHINIGAMI, OFFICER_LOOK);
	public static final StoryNpcDefinition REGISTRAR_NPC = human(REGISTRAR, FactionIdentity.Faction.QUINCY, REGISTRAR_LOOK);
	public static final StoryNpcDefinition CAPTAIN_NPC = human(CAPTAIN, FactionIdentity.Faction.SHINIGAMI, CAPTAIN_LOOK);
	public static final StoryNpcDefinition HASCHWALTH_NPC = human(HASCHWALTH, FactionIdentity.Faction.QUINCY, HASCHWALTH_LOOK);

	/**
	 * ALL must stay below the four shells: static fields initialise in order, and List.of throws
	 * on a null element.
	 */
	public static final List<StoryNpcDefinition> ALL = List.of(
			OFFICER_NPC, REGISTRAR_NPC, CAPTAIN_NPC, HASCHWALTH_NPC);

	/**
	 * Map.of rejects duplicate keys at class load, so each id may appear only once.
	 */
	private static final Map<String, PocNpcs.Profile> PROFILES = Map.of(
			OFFICER, new PocNpcs.Profile(OFFICER, PocNpcs.Brain.PASSIVE, "seat_officer", 200.0, 0.25),
			REGISTRAR, new PocNpcs.Profile(REGISTRAR, PocNpcs.Brain.PASSIVE, "seat_registrar", 200.0, 0.25),
			CAPTAIN, new PocNpcs.Profile(CAPTAIN, PocNpcs.Brain.PASSIVE, "seat_captain", 400.0, 0.25),
			HASCHWALTH, new PocNpcs.Profile(HASCHWALTH, PocNpcs.Brain.PASSIVE, "seat_haschwalth", 400.0, 0.25));

	private SeatNpcs() {
	}

	/**
	 * Every shell gets the passive kind, a human body and the same fixed 0 and null arguments;
	 * only the id, faction and look vary.
	 */
	private static StoryNpcDefinition human(String id, FactionIdentity.Faction faction, NpcLook look) {
		return new StoryNpcDefinition(id, "bleachcraft.npc." + id + ".name",
				"bleachcraft.npc." + id + ".title", NpcKind.PASSIVE,
				FactionIdentity.of(faction), 0, look, StoryNpcDefinition.Body.HUMAN, null);
	}

	/**
	 * The null check matters because Map.of maps throw on a null key; an unknown id also yields
	 * null.
	 */
	public static PocNpcs.@Nullable Profile profile(@Nullable String npcId) {
		return npcId == null ? null : PROFILES.get(npcId);
	}
}

/*
 * Defines two passive story NPCs for the arcs. Each is built by human() from an id, a faction and
 * a look, and both are gathered in ALL. A separate map, keyed by the same ids, holds behaviour
 * profiles that profile() looks up.
 */
package net.mcreator.bleachcraft.story.arcs;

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
 * Story NPCs of the arcs: Toshiro for the Shinigami, Quilge for the Quincy.
 */
public final class ArcNpcs {

	private ArcNpcs() {}

	public static final String TOSHIRO = "toshiro";
	public static final String QUILGE = "quilge";

	/// Captain's outfit: shihakusho with the fifth division captain's haori.
	private static final String CAPTAIN =
			"slots|torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=fifth_div_captain";
	/**
	 * Uses the same slot string format as CAPTAIN, but fills only the torso and legs, with no
	 * outer layer.
	 */
	private static final String STERNRITTER = "slots|torso=uryu_uniform_shirt;legs=uryu_uniform_pants";

	private static final int D = -1;

	public static final NpcLook TOSHIRO_LOOK = new NpcLook(false,
			0, 0xe0e4ea, 30,
			0x3c8e85, 32, D, 1.0, 0xffe0c4,
			CAPTAIN, Maiden.Look.Weapon.ZANPAKUTO,
			"Shinigami", "Captain", 0, 0, 0x8fe6ff, 0x1e2a3a,
			D, D, List.of(), 0, 10);

	/**
	 * Passes one argument fewer than TOSHIRO_LOOK, so a different NpcLook constructor is chosen.
	 */
	public static final NpcLook QUILGE_LOOK = new NpcLook(false,
			30, 0x3a3028, 35, 0x4a5a6a, 37, D,
			1.0, 0xf0c8a0, STERNRITTER, Maiden.Look.Weapon.QUINCY_BOW,
			"Quincy", "Sternritter", 0, 0, 0x7fb8ff, D,
			D, D, List.of(), 0);

	/**
	 * These must stay below the looks they read, because static fields initialise in textual
	 * order.
	 */
	public static final StoryNpcDefinition TOSHIRO_NPC = human(TOSHIRO, FactionIdentity.Faction.SHINIGAMI, TOSHIRO_LOOK);
	public static final StoryNpcDefinition QUILGE_NPC = human(QUILGE, FactionIdentity.Faction.QUINCY, QUILGE_LOOK);

	public static final List<StoryNpcDefinition> ALL = List.of(TOSHIRO_NPC, QUILGE_NPC);

	/// How each behaves: both are passive.
	private static final Map<String, PocNpcs.Profile> PROFILES = Map.of(
			TOSHIRO, new PocNpcs.Profile(TOSHIRO, PocNpcs.Brain.PASSIVE, "arc_toshiro", 200, 0.25),
			QUILGE, new PocNpcs.Profile(QUILGE, PocNpcs.Brain.PASSIVE, "arc_quilge", 200, 0.25));

	private static StoryNpcDefinition human(String id, FactionIdentity.Faction faction, NpcLook look) {
		// Translation keys come from the id: "toshiro" gives "bleachcraft.npc.toshiro.name" and
		// "bleachcraft.npc.toshiro.title".
		return new StoryNpcDefinition(id,
				"bleachcraft.npc." + id + ".name",
				"bleachcraft.npc." + id + ".title",
				NpcKind.PASSIVE, FactionIdentity.of(faction), 0, look, StoryNpcDefinition.Body.HUMAN, null);
	}

	/**
	 * A null id returns null before the lookup, because a Map.of map throws on get(null). Unknown
	 * ids also return null.
	 */
	public static PocNpcs.@Nullable Profile profile(@Nullable String npcId) {
		return npcId == null ? null : PROFILES.get(npcId);
	}
}

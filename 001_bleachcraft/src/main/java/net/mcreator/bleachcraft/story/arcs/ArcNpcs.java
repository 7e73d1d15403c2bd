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
 * The two arc NPCs: a Shinigami captain and a Quincy Sternritter, both
 * passive humans bearing their faction, on a PASSIVE brain profile.
 */
public final class ArcNpcs {
	private ArcNpcs() {}

	public static final String TOSHIRO = "toshiro";
	public static final String QUILGE = "quilge";

	/**
	 * Passed into NpcLook in place of a colour or index; its meaning depends on NpcLook.
	 */
	private static final int D = -1;

	/** Captain's shihakusho with the fifth division captain's coat. */
	private static final String CAPTAIN =
			"slots|torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=fifth_div_captain";
	private static final String STERNRITTER =
			"slots|torso=najahkoop_uniform_shirt;legs=najahkoop_uniform_pants";

	/** Shinigami captain, armed with a zanpakuto. */
	public static final NpcLook TOSHIRO_LOOK = new NpcLook(false, 0, 0xE0E4EA,
			30, 0x3C8E85,
			32, D, 1.0, 0xFFE0C4,
			CAPTAIN, Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "Captain",
			0, 0, 0x8FE6FF, 0x1E2A3A, D, D, List.of(), 0, 10);

	/** Sternritter, armed with a Quincy bow. */
	public static final NpcLook QUILGE_LOOK = new NpcLook(false, 30, 0x3A3028,
			35, 0x4A5A6A,
			37, D, 1.0, 0xF0C8A0,
			STERNRITTER, Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "Sternritter",
			0, 0, 0x7FB8FF, D, D, D, List.of(), 0);

	public static final StoryNpcDefinition TOSHIRO_NPC = new StoryNpcDefinition(TOSHIRO,
			"bleachcraft.npc.toshiro.name", "bleachcraft.npc.toshiro.title",
			NpcKind.PASSIVE, FactionIdentity.of(FactionIdentity.Faction.SHINIGAMI), 0,
			TOSHIRO_LOOK, StoryNpcDefinition.Body.HUMAN, null);

	public static final StoryNpcDefinition QUILGE_NPC = new StoryNpcDefinition(QUILGE,
			"bleachcraft.npc.quilge.name", "bleachcraft.npc.quilge.title",
			NpcKind.PASSIVE, FactionIdentity.of(FactionIdentity.Faction.QUINCY), 0,
			QUILGE_LOOK, StoryNpcDefinition.Body.HUMAN, null);

	/** All arc NPC definitions. */
	public static final List<StoryNpcDefinition> ALL = List.of(TOSHIRO_NPC, QUILGE_NPC);

	/**
	 * Both ids share the same numbers; only the brain tag differs per NPC.
	 */
	private static final Map<String, PocNpcs.Profile> PROFILES = Map.of(
			TOSHIRO, new PocNpcs.Profile(TOSHIRO, PocNpcs.Brain.PASSIVE, "arc_toshiro", 200, 0.25),
			QUILGE, new PocNpcs.Profile(QUILGE, PocNpcs.Brain.PASSIVE, "arc_quilge", 200, 0.25));

	/** The brain profile for an arc NPC id, or null. */
	public static PocNpcs.@Nullable Profile profile(@Nullable String npcId) {
		// A null id returns null instead of reaching Map.of's get, which rejects null keys.
		return npcId == null ? null : PROFILES.get(npcId);
	}
}

package net.mcreator.bleachcraft.story.arrancar;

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
 * The Arrancar arc's story NPCs.
 *
 * <ul>
 *   <li><b>Gin</b> — a neutral Shinigami with a human body
 *       ({@link StoryNpcDefinition.Body#HUMAN}) and a passive brain.</li>
 * </ul>
 */
public final class ArrancarNpcs {
	private ArrancarNpcs() {
	}

	public static final String GIN = "arr_gin";

	/** Value for an unset slot. */
	private static final int D = -1;

	// ----- Looks ----------------------------------------------------------------------------------

	/** Gin: Shinigami-styled with a zanpakutō, wearing arrancar garb in the torso and leg slots. */
	public static final NpcLook GIN_LOOK = new NpcLook(
			false,
			0x10, 0xD0D4D8, 0x22, 0x4A8AC0, 0x24,
			D, 1.0,
			0xF6EBE7,
			"slots|torso=arrancar_garb_starrk_torso;legs=arrancar_garb_starrk_pants",
			Maiden.Look.Weapon.ZANPAKUTO, "Shinigami",
			"", 0,
			0,
			0xC0D0E0, D, D, D, List.of(), 0);

	// ----- Definitions --------------------------------------------------------------------------

	public static final StoryNpcDefinition GIN_NPC = new StoryNpcDefinition(
			GIN, "bleachcraft.npc.arr_gin.name", "bleachcraft.npc.arr_gin.title",
			NpcKind.NEUTRAL, FactionIdentity.of(FactionIdentity.Faction.SHINIGAMI), 0,
			GIN_LOOK, StoryNpcDefinition.Body.HUMAN, null);

	/**
	 * Only Gin is defined, so every list consumer sees a single entry.
	 */
	public static final List<StoryNpcDefinition> ALL = List.of(GIN_NPC);

	/**
	 * Ids with no entry get a null profile rather than a default one.
	 */
	private static final Map<String, PocNpcs.Profile> PROFILES = Map.of(
			GIN, new PocNpcs.Profile(GIN, PocNpcs.Brain.PASSIVE,
					"arrancar_gin", 400.0, 0.25));

	/** The behaviour profile for an NPC id, or null if it has none. */
	public static PocNpcs.@Nullable Profile profile(@Nullable String npcId) {
		return npcId == null ? null : PROFILES.get(npcId);
	}
}

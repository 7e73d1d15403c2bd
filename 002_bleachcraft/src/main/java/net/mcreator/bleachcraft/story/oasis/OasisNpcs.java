package net.mcreator.bleachcraft.story.oasis;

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
 * The Oasis story NPCs: an Arrancar Fraccion member and a Quincy ally, with their looks,
 * definitions and combat profiles.
 */
public final class OasisNpcs {

	/** The Fraccion member's story NPC id. */
	public static final String FRACCION = "oasis_fraccion";

	/** The Quincy ally's story NPC id. */
	public static final String QUINCY_ALLY = "oasis_quincy_ally";

	/**
	 * The shared -1 placed in several look fields of both looks below. The arguments are
	 * positional, so their order must follow NpcLook's components.
	 */
	private static final int D = -1;
	/** The Fraccion look: a male Arrancar in Arrancar garb with a zanpakuto. */
	public static final NpcLook FRACCION_LOOK = new NpcLook(false, 0x12, 0x1E1A22, 0x01, 0x4A5264, 0x19, D, 1.0, 0xD9B48E,
			"slots|torso=arrancar_garb_grimmjow_torso;legs=arrancar_garb_grimmjow_pants",
			Maiden.Look.Weapon.ZANPAKUTO, "Arrancar", "", 1, 6, 0xFF2A3A, D, D, D, List.of(), 0);
	/** The Quincy ally look: uniform, hat and bow. */
	public static final NpcLook QUINCY_ALLY_LOOK = new NpcLook(false, 0x1D, 0x2A2420, 0x0C, 0x5A86C8, 0x15, D, 1.0, 0xEFCFB2,
			"slots|torso=najahkoop_uniform_shirt;legs=najahkoop_uniform_pants;head=quincy_hat", Maiden.Look.Weapon.QUINCY_BOW,
			"Quincy", "Jagdarmee", 0, 0, 0x7FB8FF, D, D, D, List.of(), 0);

	/**
	 * Both definitions are NEUTRAL human-bodied NPCs with a trailing null.
	 */
	public static final StoryNpcDefinition FRACCION_NPC = new StoryNpcDefinition(
			FRACCION, "bleachcraft.npc.oasis_fraccion.name", "bleachcraft.npc.oasis_fraccion.title",
			NpcKind.NEUTRAL, FactionIdentity.of(FactionIdentity.Faction.HOLLOW, FactionIdentity.SubFaction.ARRANCAR), 0, FRACCION_LOOK,
			StoryNpcDefinition.Body.HUMAN, null);
	public static final StoryNpcDefinition QUINCY_ALLY_NPC = new StoryNpcDefinition(
			QUINCY_ALLY, "bleachcraft.npc.oasis_quincy_ally.name", "bleachcraft.npc.oasis_quincy_ally.title",
			NpcKind.NEUTRAL, FactionIdentity.of(FactionIdentity.Faction.QUINCY), 0, QUINCY_ALLY_LOOK,
			StoryNpcDefinition.Body.HUMAN, null);

	/**
	 * A new Oasis NPC needs an entry here and in PROFILES. PROFILES' 220.0 and 120.0 equal
	 * OasisRules.FRACCION_HEALTH and ALLY_HEALTH, but nothing links them.
	 */
	public static final List<StoryNpcDefinition> ALL = List.of(FRACCION_NPC, QUINCY_ALLY_NPC);

	/** The Fraccion member fights passively, the Quincy ally as a Quincy hunter. */
	private static final Map<String, PocNpcs.Profile> PROFILES = Map.of(
			FRACCION, new PocNpcs.Profile(FRACCION,
					PocNpcs.Brain.PASSIVE, "", 220.0, 0.30),
			QUINCY_ALLY, new PocNpcs.Profile(QUINCY_ALLY,
					PocNpcs.Brain.QUINCY_HUNTER, "", 120.0, 0.30));

	/** Combat profile for an Oasis NPC, or null. */
	public static PocNpcs.@Nullable Profile profile(@Nullable String npcId) {
		// Maps from Map.of throw on a null key, hence the explicit null check.
		return npcId == null ? null : PROFILES.get(npcId);
	}

	private OasisNpcs() {
	}
}

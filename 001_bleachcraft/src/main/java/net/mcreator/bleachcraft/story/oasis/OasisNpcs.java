/*
 * Defines the two Oasis story NPCs, the arrancar fraccion and the quincy ally, each as an id
 * constant, an NpcLook and a StoryNpcDefinition built from them, collected in ALL. A separate map
 * gives each a PocNpcs.Profile, looked up through profile(); the map keys are the same id
 * constants passed to the definitions, so each definition's id finds its profile.
 */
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
 * Story NPC definitions and combat profiles for the Oasis quest lines.
 */
public final class OasisNpcs {

    /** The arrancar fraccion met in the oasis. */
    public static final String FRACCION = "oasis_fraccion";
    /** The quincy ally of the quincy line. */
    public static final String QUINCY_ALLY = "oasis_quincy_ally";

    private static final int NONE = -1;

    /**
     * Holds only constants and a static lookup, so it is never instantiated.
     */
    private OasisNpcs() {
    }

    /** The fraccion in arrancar garb, carrying a zanpakuto. */
    public static final NpcLook FRACCION_LOOK = new NpcLook(false, 18, 0x1E1A22, 11, 0xC8B040, 25, -1, 1.0, 0xD9B48E,
            "slots|torso=arrancar_garb_grimmjow_torso;legs=arrancar_garb_grimmjow_pants", Maiden.Look.Weapon.ZANPAKUTO,
            "Arrancar", "", 3, 4, 0xC8B040, -1, -1, -1, List.of(), 0);

    /** The ally in quincy uniform and hat, carrying a quincy bow. */
    public static final NpcLook QUINCY_ALLY_LOOK = new NpcLook(false, 29, 0x2A2420, 12, 0x5A86C8, 21, -1, 1.0,
            0xEFCFB2, "slots|torso=najahkoop_uniform_shirt;legs=najahkoop_uniform_pants;head=quincy_hat",
            Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "Jagdarmee", 0, 0, 0x7FB8FF, -1, -1, -1, List.of(), 0);

    public static final StoryNpcDefinition FRACCION_NPC = new StoryNpcDefinition(
            FRACCION, "bleachcraft.npc.oasis_fraccion.name", "bleachcraft.npc.oasis_fraccion.title",
            NpcKind.NEUTRAL, FactionIdentity.of(FactionIdentity.Faction.HOLLOW, FactionIdentity.SubFaction.ARRANCAR), 0,
            FRACCION_LOOK, StoryNpcDefinition.Body.HUMAN, null);

    public static final StoryNpcDefinition QUINCY_ALLY_NPC = new StoryNpcDefinition(
            QUINCY_ALLY, "bleachcraft.npc.oasis_quincy_ally.name", "bleachcraft.npc.oasis_quincy_ally.title",
            NpcKind.NEUTRAL, FactionIdentity.of(FactionIdentity.Faction.QUINCY), 0,
            QUINCY_ALLY_LOOK, StoryNpcDefinition.Body.HUMAN, null);

    /**
     * Immutable, in fixed order: the fraccion first, then the quincy ally.
     */
    public static final List<StoryNpcDefinition> ALL =
            List.of(FRACCION_NPC, QUINCY_ALLY_NPC);

    /** Combat profiles keyed by NPC id. */
    private static final Map<String, PocNpcs.Profile> PROFILES = Map.of(
            FRACCION, new PocNpcs.Profile(FRACCION, PocNpcs.Brain.SHINIGAMI_PATROL, "", 220.0, 0.30),
            QUINCY_ALLY, new PocNpcs.Profile(QUINCY_ALLY, PocNpcs.Brain.QUINCY_HUNTER, "", 120.0, 0.30));

    /**
     * Returns null for a null id and for any id other than the two keys. The null check comes
     * first because a Map.of map throws NullPointerException on get(null). The profile health
     * figures, 220 and 120, equal OasisRules.FRACCION_HEALTH and ALLY_HEALTH.
     */
    public static PocNpcs.@Nullable Profile profile(@Nullable String npcId) {
        return npcId == null ? null : PROFILES.get(npcId);
    }
}

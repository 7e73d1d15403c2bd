/*
 * Stores an Arrancar NPC's release as one string on HumanNpcEntity and passes timed release
 * visuals to ResurreccionReleaseCues. The string holds the release id, optionally followed by
 * :sword, and the readers below split it back apart.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.world.entity.LivingEntity;

/** Release flags and timed visuals for Arrancar NPCs. */
public final class NpcResurreccion {
    public static final String PANTERA = "pantera";
    public static final String TIBURON = "tiburon";
    public static final String LOS_LOBOS = "loslobos";
    public static final String SWORD = ":sword";

    private NpcResurreccion() {
    }

    public static void begin(LivingEntity npc, String release, int ticks) {
        ResurreccionReleaseCues.start(npc, release, ticks);
    }

    public static void cancel(LivingEntity npc, String release) {
        ResurreccionReleaseCues.cancel(npc, release);
    }

    /**
     * Only loslobos takes the suffix: set(npc, "loslobos", true) stores loslobos:sword, while
     * set(npc, "pantera", true) stores plain pantera. NPCs that are not a HumanNpcEntity are
     * ignored here and in seal.
     */
    public static void set(LivingEntity npc, String release, boolean lobosSword) {
        if (npc instanceof HumanNpcEntity human) {
            human.setResurreccion(release + (lobosSword && LOS_LOBOS.equals(release) ? SWORD : ""));
        }
    }

    public static void seal(LivingEntity npc) {
        if (npc instanceof HumanNpcEntity human) human.setResurreccion("");
    }

    /**
     * Returns the part before the first colon, so loslobos:sword reads as loslobos. NPCs that are
     * not a HumanNpcEntity always read as empty.
     */
    public static String release(LivingEntity npc) {
        if (!(npc instanceof HumanNpcEntity human)) return "";
        String state = human.resurreccion();
        int colon = state.indexOf(':');
        return colon < 0 ? state : state.substring(0, colon);
    }

    public static boolean released(LivingEntity npc, String release) {
        return release.equals(release(npc));
    }

    public static boolean swordStance(LivingEntity npc) {
        return npc instanceof HumanNpcEntity human && human.resurreccion().endsWith(SWORD);
    }
}

/*
 * Routes Arrancar NPC ability ids and Resurrección release ids to per-kit handlers. kit sorts an
 * ability id into a kit by checking each handler's IDS set in a fixed order, and use and
 * cooldownTicks switch on that result. Calls that act on the whole NPC, such as moveActive,
 * interrupt and clear, go to every handler instead. Release calls switch on the release constants
 * from NpcResurreccion, and onMeleeHit reads the NPC's current release state to choose its
 * handler.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsNpc;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoNpc;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraNpc;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/** Single dispatch point for Arrancar NPC abilities and Resurrección gates. */
public final class NpcArrancarCaster {
    private NpcArrancarCaster() {
    }

    /**
     * Each kit except NONE maps to one handler class. NONE covers null and unknown ids, so the
     * switches below need no default.
     */
    public enum Kit {
        HOLLOW_ARTS,
        KENDO,
        PANTERA,
        TIBURON,
        LOS_LOBOS,
        BRAWL,
        NONE
    }

    /**
     * The sets are checked in this order and the first match wins. An id listed by two handlers
     * goes to the earlier one: an id in both the Hollow Arts and Kendo sets is classed as
     * HOLLOW_ARTS.
     */
    public static Kit kit(String abilityId) {
        if (abilityId == null) return Kit.NONE;
        if (HollowArtsNpc.IDS.contains(abilityId)) return Kit.HOLLOW_ARTS;
        if (ArrancarKendoNpc.IDS.contains(abilityId)) return Kit.KENDO;
        if (PanteraNpc.IDS.contains(abilityId)) return Kit.PANTERA;
        if (TiburonNpc.IDS.contains(abilityId)) return Kit.TIBURON;
        if (LosLobosNpc.IDS.contains(abilityId)) return Kit.LOS_LOBOS;
        if (GrimmjowBrawlNpc.IDS.contains(abilityId)) return Kit.BRAWL;
        return Kit.NONE;
    }

    public static boolean known(String abilityId) {
        return kit(abilityId) != Kit.NONE;
    }

    /**
     * Unknown or null ids return false without calling any handler. Otherwise the handler's own
     * result is passed through.
     */
    public static boolean use(LivingEntity npc, String abilityId, @Nullable LivingEntity target) {
        return switch (kit(abilityId)) {
            case HOLLOW_ARTS -> HollowArtsNpc.use(npc, abilityId, target);
            case KENDO -> ArrancarKendoNpc.use(npc, abilityId, target);
            case PANTERA -> PanteraNpc.use(npc, abilityId, target);
            case TIBURON -> TiburonNpc.use(npc, abilityId, target);
            case LOS_LOBOS -> LosLobosNpc.use(npc, abilityId, target);
            case BRAWL -> GrimmjowBrawlNpc.use(npc, abilityId, target);
            case NONE -> false;
        };
    }

    public static int cooldownTicks(String abilityId) {
        return switch (kit(abilityId)) {
            case HOLLOW_ARTS -> HollowArtsNpc.cooldownTicks(abilityId);
            case KENDO -> ArrancarKendoNpc.cooldownTicks(abilityId);
            case PANTERA -> PanteraNpc.cooldownTicks(abilityId);
            case TIBURON -> TiburonNpc.cooldownTicks(abilityId);
            case LOS_LOBOS -> LosLobosNpc.cooldownTicks(abilityId);
            case BRAWL -> GrimmjowBrawlNpc.cooldownTicks(abilityId);
            // Unknown ids fall back to 200 ticks, which is 10 seconds at the standard 20 ticks per
            // second.
            case NONE -> 200;
        };
    }

    public static boolean moveActive(LivingEntity npc) {
        // Stops at the first handler that reports an active move.
        return HollowArtsNpc.moveActive(npc)
                || ArrancarKendoNpc.moveActive(npc)
                || PanteraNpc.moveActive(npc)
                || TiburonNpc.moveActive(npc)
                || LosLobosNpc.moveActive(npc)
                || GrimmjowBrawlNpc.moveActive(npc);
    }

    /**
     * Calls every handler, not only the one for the NPC's kit, so handlers are invoked even for
     * NPCs they hold no state for.
     */
    public static void interrupt(LivingEntity npc) {
        HollowArtsNpc.interrupt(npc);
        ArrancarKendoNpc.interrupt(npc);
        PanteraNpc.interrupt(npc);
        TiburonNpc.interrupt(npc);
        LosLobosNpc.interrupt(npc);
        GrimmjowBrawlNpc.interrupt(npc);
    }

    public static void clear(LivingEntity npc) {
        HollowArtsNpc.clear(npc);
        ArrancarKendoNpc.clear(npc);
        PanteraNpc.clear(npc);
        TiburonNpc.clear(npc);
        LosLobosNpc.clear(npc);
        GrimmjowBrawlNpc.clear(npc);
    }

    /**
     * releaseId must be non-null, because a Java switch on a null String throws. Any id other than
     * the three release constants returns false.
     */
    public static boolean startRelease(LivingEntity npc, String releaseId) {
        return switch (releaseId) {
            case NpcResurreccion.PANTERA -> PanteraNpc.startRelease(npc);
            case NpcResurreccion.TIBURON -> TiburonNpc.startRelease(npc);
            case NpcResurreccion.LOS_LOBOS -> LosLobosNpc.startRelease(npc);
            default -> false;
        };
    }

    public static int releaseTicks(String releaseId) {
        return switch (releaseId) {
            // 64 + 52 gives 116 ticks, the same length as the player Pantera transform in
            // PanteraResurreccionServer.
            case NpcResurreccion.PANTERA -> 64 + 52;
            case NpcResurreccion.TIBURON -> 90;
            case NpcResurreccion.LOS_LOBOS -> 100;
            default -> 0;
        };
    }

    /**
     * The cutscene key is the release id with a res_ prefix, so pantera gives res_pantera.
     */
    public static String cutscene(String releaseId) {
        return "res_" + releaseId;
    }

    public static boolean releasing(LivingEntity npc) {
        return PanteraNpc.releasing(npc)
                || TiburonNpc.releasing(npc)
                || LosLobosNpc.releasing(npc);
    }

    /**
     * The Kendo hook runs on every melee hit. The release hook is chosen from
     * NpcResurreccion.release, which drops any :sword suffix, so a loslobos:sword state still
     * reaches LosLobosNpc. A sealed NPC, whose state is empty, gets only the Kendo hook.
     */
    public static void onMeleeHit(LivingEntity npc, LivingEntity target) {
        ArrancarKendoNpc.onMeleeHit(npc, target);
        switch (NpcResurreccion.release(npc)) {
            case NpcResurreccion.PANTERA -> PanteraNpc.onMeleeHit(npc, target);
            case NpcResurreccion.TIBURON -> TiburonNpc.onMeleeHit(npc, target);
            case NpcResurreccion.LOS_LOBOS -> LosLobosNpc.onMeleeHit(npc, target);
            default -> {
            }
        }
    }

    public static boolean counterStance(LivingEntity npc) {
        return ArrancarKendoNpc.counterStance(npc);
    }
}

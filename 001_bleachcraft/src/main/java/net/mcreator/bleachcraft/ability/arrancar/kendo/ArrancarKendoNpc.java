package net.mcreator.bleachcraft.ability.arrancar.kendo;

import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.ArrancarBite;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarCorteDelSilencio;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarDesgarroCarmesi;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarDiaDeLaLuna;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarElRechazo;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarFiloDelCero;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarLaEstocada;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarLaFlebotomia;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarWildCut;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.kido.NpcKidoCaster;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

public final class ArrancarKendoNpc {
    public static final List<String> IDS = List.of(
            "wild_cut", "bite", "el_rechazo", "la_flebotomia",
            "la_estocada", "dia_de_la_luna", "desgarro_carmesi", "corte_del_silencio",
            "filo_del_cero");

    private ArrancarKendoNpc() {
    }

    /**
     * Returns true only if the chosen move's useNpc accepted the cast; a null id throws from
     * IDS.contains.
     */
    public static boolean use(LivingEntity caster, String id, @Nullable LivingEntity target) {
        // Players are refused here; this entry point serves only non-player casters.
        if (caster == null || caster instanceof ServerPlayer)
            return false;
        if (!(caster.level() instanceof ServerLevel) || !caster.isAlive())
            return false;
        // Ids outside IDS are refused before any state is touched, so the switch default is never
        // reached through this path. A move that is still running also blocks a new one, so NPC
        // moves never overlap.
        if (!IDS.contains(id) || !live(caster) || moveActive(caster))
            return false;
        // An unusable target is dropped rather than failing the call: the move still fires, just
        // without turning to face anyone.
        if (target != null && (target == caster || !target.isAlive() || target.isRemoved()
                || target.level() != caster.level() || !KendoCaster.mayHit(caster, target)))
            target = null;
        if (target != null)
            NpcKidoCaster.aimAt(caster, target);

        return switch (id) {
            case "wild_cut" -> ArrancarWildCut.useNpc(caster);
            case "bite" -> ArrancarBite.useNpc(caster);
            case "el_rechazo" -> ArrancarElRechazo.useNpc(caster);
            case "la_flebotomia" -> ArrancarLaFlebotomia.useNpc(caster);
            case "la_estocada" -> ArrancarLaEstocada.useNpc(caster);
            case "dia_de_la_luna" -> ArrancarDiaDeLaLuna.useNpc(caster);
            case "desgarro_carmesi" -> ArrancarDesgarroCarmesi.useNpc(caster);
            case "corte_del_silencio" -> ArrancarCorteDelSilencio.useNpc(caster);
            case "filo_del_cero" -> ArrancarFiloDelCero.useNpc(caster);
            default -> false;
        };
    }

    /**
     * Cooldown del movimiento, el mismo que usa el despachador de habilidades kendo del Arrancar.
     */
    public static int cooldownTicks(String id) {
        return ArrancarKendoAbilityDispatcher.cooldownTicks(id);
    }

    /**
     * ¿El Arrancar está atado a un movimiento? Incluye la postura y la atrapada de El Rechazo,
     * no sólo el estado ocupado del kit.
     */
    public static boolean moveActive(LivingEntity caster) {
        if (caster == null)
            return false;
        return ArrancarKendoKit.isBusy(caster)
                || ArrancarElRechazo.isInStance(caster)
                || ArrancarElRechazo.isCatching(caster);
    }

    /**
     * Corta el movimiento en curso. El Filo del Cero sólo se cancela, no se limpia.
     */
    public static void interrupt(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer)
            return;
        // Does nothing when no move is running, so the Cero's cancel and the facing reset happen
        // only mid-move.
        if (moveActive(caster))
            breakOff(caster, false);
    }

    /**
     * Limpia de golpe todo lo de la kendo, incluido el estado del Filo del Cero.
     */
    public static void clear(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer)
            return;
        breakOff(caster, true);
    }

    /**
     * Limpia el estado de cada movimiento. El Cero sólo se limpia del todo con
     * {@code everything}; si no, se cancela en el kit. Al final quita el estado ocupado,
     * suelta el kit y libera la orientación fijada del NPC.
     */
    private static void breakOff(LivingEntity caster, boolean everything) {
        ArrancarWildCut.clearRuntimeState(caster);
        ArrancarBite.clearRuntimeState(caster);
        ArrancarElRechazo.clearRuntimeState(caster);
        ArrancarLaFlebotomia.clearRuntimeState(caster);
        ArrancarLaEstocada.clearRuntimeState(caster);
        ArrancarDiaDeLaLuna.clearRuntimeState(caster);
        ArrancarDesgarroCarmesi.clearRuntimeState(caster);
        ArrancarCorteDelSilencio.clearRuntimeState(caster);
        // Without everything, the Cero is only cancelled in the kit and its own runtime state
        // stays, so a charged edge can outlive an interrupt.
        if (everything)
            ArrancarFiloDelCero.clearRuntimeState(caster);
        else
            ArrancarKendoKit.cancel(caster, "filo_del_cero");
        // Busy is cleared and the kit released only after every move has dropped its state.
        ArrancarKendoKit.clearBusy(caster);
        ArrancarKendoKit.release(caster);
        // Resets the held facing to the current yaw with 0 pitch, so the NPC does not stay turned
        // the way the move left it.
        if (ArrancarKendoKit.isNpc(caster))
            ((KendoCaster.Npc) caster).holdKendoFacing(caster.getYRot(), 0);
    }

    /**
     * Con el Filo del Cero activo, un golpe cuerpo a cuerpo del NPC lo detona sobre el objetivo.
     */
    public static void onMeleeHit(LivingEntity caster, LivingEntity target) {
        if (caster == null || target == null || caster instanceof ServerPlayer)
            return;
        // Melee hits do nothing unless the Cero is active.
        if (!ArrancarFiloDelCero.active(caster))
            return;

        // Sólo contra un objetivo que se puede golpear y que no se cubre.
        if (!KendoCaster.mayHit(caster, target)
                || ArrancarKendoKit.guarded(target, caster.position()))
            return;

        // Passes 0 as the third argument on melee detonation.
        ArrancarFiloDelCero.onHit(caster, target, 0F);
    }

    /**
     * ¿Está el Arrancar en la postura de El Rechazo?
     */
    public static boolean counterStance(LivingEntity caster) {
        return caster != null && ArrancarElRechazo.isInStance(caster);
    }

    /**
     * Casters that are not KendoCaster.Npc count as live, so only that interface can veto a move.
     */
    private static boolean live(LivingEntity caster) {
        return !(caster instanceof KendoCaster.Npc npc) || npc.kendoMoveLive();
    }
}

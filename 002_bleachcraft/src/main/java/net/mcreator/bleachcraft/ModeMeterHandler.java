/*
 * Raises the mode meters of a player on the server after each hit they deal, and clears leftover
 * meter for players who have no mode unlocked. The gain is a fixed amount per hit, 2.0 against
 * players and 0.5 against any other entity, however much damage was dealt. ModeMeter stops at CAP
 * and SubModeMeter stops at SUB_CAP. When either meter changes, a single sync sends both.
 */
package net.mcreator.bleachcraft;

import net.mcreator.bleachcraft.combat.mode.ModeUnlocks;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Meter basado en DAÑO REAL de combate: cuando un jugador daña a otra entidad
 * (mob o player), sube ModeMeter y, para un Vizard desbloqueado e inactivo,
 * también SubModeMeter.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ModeMeterHandler {
    public static final double CAP = 500.0D;
    public static final double SUB_CAP = 200.0D;

    private ModeMeterHandler() {
    }

    static double gain(boolean victimIsPlayer) {
        return victimIsPlayer ? 2.0D : 0.5D;
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // Hits that inflicted zero damage or less add nothing.
        if (event == null || event.getInflictedDamage() <= 0.0F)
            return;
        Entity trueSource = event.getSource().getEntity();
        if (!(trueSource instanceof Player attacker) || attacker.level().isClientSide())
            return;
        // No meter gain while the major form is active or transforming.
        if (TransformationModeService.isMajorModeActiveOrTransforming(attacker))
            return;
        LivingEntity victim = event.getEntity();
        if (victim == null || victim == attacker)
            return;
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(attacker);
        if (vars == null)
            return;
        // A player without an unlocked mode gains nothing, and any stored ModeMeter is reset to 0.
        if (!ModeUnlocks.hasMode(vars)) {
            clearStale(attacker, vars);
            return;
        }
        double gain = gain(victim instanceof Player);
        boolean changed = false;
        if (vars.ModeMeter < CAP) {
            // Math.max lifts a negative stored value back to 0. Example: 499.5 plus a gain of 2.0
            // is capped to 500, and a meter that is already full skips the write.
            double next = Math.min(CAP, Math.max(0.0D, vars.ModeMeter + gain));
            if (next != vars.ModeMeter) {
                vars.ModeMeter = next;
                changed = true;
            }
        }
        if (vars.VizardUnlocked && !vars.VizardActive && vars.SubModeMeter < SUB_CAP) {
            // The sub-meter fills at the same fraction of its own cap.
            double next = Math.min(SUB_CAP, Math.max(0.0D, vars.SubModeMeter + gain * SUB_CAP / CAP));
            if (next != vars.SubModeMeter) {
                vars.SubModeMeter = next;
                changed = true;
            }
        }
        if (changed)
            vars.syncPlayerVariables(attacker);
    }

    /**
     * Clears a leftover meter on login for players without an unlocked mode.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event == null ? null : event.getEntity();
        if (player == null || player.level().isClientSide())
            return;
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars != null && !ModeUnlocks.hasMode(vars))
            clearStale(player, vars);
    }

    private static void clearStale(Player player, BleachcraftModVariables.PlayerVariables vars) {
        // A meter that is already at zero returns without syncing, so repeated calls from onDamage
        // send nothing.
        if (vars.ModeMeter == 0.0D)
            return;
        vars.ModeMeter = 0.0D;
        vars.syncPlayerVariables(player);
    }
}

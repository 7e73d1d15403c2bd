/*
 * When a qualifying hostile mob dies on the server, the player credited with the kill regains a
 * tenth of their effective maximum Reiryoku, capped at that maximum, and the new value is synced.
 * Credit comes from the kill resolver, not straight from the damage source, and nothing is paid to
 * a dead killer.
 */
package net.mcreator.bleachcraft.combat;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.loot.HostileLootService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Reward hostile kills with a fraction of the killer's maximum Reiryoku.
 */
public final class KillReiryokuRegain
{
    /** Fraction of the killer's maximum reserve regained on kill. */
    static final double FRACTION = 0.10D;

    private KillReiryokuRegain()
    {
    }

    public static void onLivingDeath(LivingDeathEvent event)
    {
        LivingEntity killed = event.getEntity();
        if(event.isCanceled() || killed.level().isClientSide() || !isHostileKill(killed)) return;

        ServerPlayer killer = KillCreditResolver.resolveResponsiblePlayer(event.getSource(), killed);
        if(killer == null || !killer.isAlive() || killer == killed) return;

        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(killer);
        if(vars == null) return;

        double max = GearStatBonusService.getEffectiveMaxReiryoku(killer, vars);
        if(!Double.isFinite(max) || max <= 0) return;

        // A negative current value is raised to zero before the bonus is added, and the sum is
        // then clamped to the cap: with max 200 and current 190, 190 + 20 = 210 becomes 200.
        double now = Math.min(max, Math.max(0, vars.CurrentReiryoku) + max * FRACTION);
        // Comparing first skips the sync when the reserve was already full.
        if(now != vars.CurrentReiryoku)
        {
            vars.CurrentReiryoku = now;
            vars.syncPlayerVariables(killer);
        }
    }

    /** Only hostile mobs count: enemy-classed mobs, hollows, or mobs targeting a player. */
    private static boolean isHostileKill(LivingEntity killed)
    {
        // Every exclusion below wins over the hostility test, so even an enemy-classed mob pays
        // nothing if an exclusion applies.
        if(killed instanceof Player) return false;
        if(killed instanceof TargetDummyEntity) return false;
        if(!(killed instanceof Mob)) return false;
        if(HostileLootService.excludesProgressionRewards(killed)) return false;
        if(KillCreditResolver.isLegacyStoryEncounterMob(killed)) return false;
        return killed instanceof Enemy
                || Factions.of(killed).main() == FactionIdentity.Faction.HOLLOW
                || ((Mob) killed).getTarget() instanceof Player;
    }
}

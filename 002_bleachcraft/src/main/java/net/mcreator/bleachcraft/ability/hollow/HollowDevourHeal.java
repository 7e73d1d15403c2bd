package net.mcreator.bleachcraft.ability.hollow;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Restores a slice of a Hollow player's life and reiryoku when it kills another Hollow.
 * The kill is credited to the responsible player, so indirect kills count too.
 *
 * <p>Player victims are excluded.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowDevourHeal {
    /** Fraction of max health restored per Hollow killed. */
    static final float HEAL_FRACTION = 0.20f;

    /** Fraction of max reiryoku restored per Hollow killed. */
    static final double REIRYOKU_FRACTION = 0.10;

    private HollowDevourHeal() {}

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Canceled deaths never happened, and only the server applies rewards.
        if (event.isCanceled() || dead.level().isClientSide())
            return;
        // Player victims do not count.
        if (dead instanceof Player)
            return;
        // Only Hollow kills count.
        if (Factions.of(dead).main() != FactionIdentity.Faction.HOLLOW)
            return;

        // May be null when no player is responsible, e.g. an environmental death.
        ServerPlayer killer = KillCreditResolver.resolveResponsiblePlayer(event.getSource(), dead);
        if (killer == null || !killer.isAlive())
            return;
        // The killer must itself be a Hollow, not just the victim.
        if (Factions.ofPlayer(killer).main() != FactionIdentity.Faction.HOLLOW)
            return;

        // E.g. 20 max health heals 4. heal() stops at max health.
        killer.heal(killer.getMaxHealth() * HEAL_FRACTION);
        refillReiryoku(killer);
    }

    /** Adds a small share of max reiryoku, capped at the maximum. */
    private static void refillReiryoku(ServerPlayer killer) {
        BleachcraftModVariables.PlayerVariables data = BleachcraftModVariables.get(killer);
        if (data == null)
            return;
        double max = GearStatBonusService.getEffectiveMaxReiryoku(killer, data);
        // A non-finite or non-positive maximum means there is no pool to refill.
        if (!Double.isFinite(max) || max <= 0)
            return;
        // NaN, infinite or negative current values count as 0.
        double cur = Double.isFinite(data.CurrentReiryoku) ? Math.max(0, data.CurrentReiryoku) : 0;
        if (cur >= max)
            return;
        // E.g. max 500, current 480: 480 + 50 is capped to 500.
        data.CurrentReiryoku = Math.min(max, cur + max * REIRYOKU_FRACTION);
        // Sync only runs when the value was raised.
        data.syncPlayerVariables(killer);
    }
}

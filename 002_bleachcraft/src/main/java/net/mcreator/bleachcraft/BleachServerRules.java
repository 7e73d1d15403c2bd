/*
 * Gives a player a timed window of immunity to damage after respawning, and scales the damage of
 * incoming hits. onRespawn stores an expiry game time in the player's persistent data.
 * onIncomingDamage reads that time to cancel hits and removes it once it has passed. It also
 * removes an attacker's own window as soon as that attacker hits someone else. Damage that gets
 * through goes to HollowPvpScaling first, and then, when the attacker is a player, is multiplied
 * by the configured PvP multiplier.
 */
package net.mcreator.bleachcraft;

import net.mcreator.bleachcraft.combat.scaling.HollowPvpScaling;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Server-side rules hooks: respawn protection and PvP damage scaling.
 */
public final class BleachServerRules {
    static final String PROTECTED_UNTIL = "bc_respawn_protected_until";

    private BleachServerRules() {}

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A player returning from the End keeps whatever window they already had. A configured
        // duration of zero or less removes any leftover key instead of leaving an old expiry in
        // place.
        if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer player))
            return;
        int ticks = BleachServerConfig.respawnProtectionTicks();
        if (ticks > 0) {
            player.getPersistentData().putLong(PROTECTED_UNTIL,
                    player.level().getGameTime() + ticks);
        } else {
            player.getPersistentData().remove(PROTECTED_UNTIL);
        }
    }

    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Player attacker = event.getSource().getEntity() instanceof Player p ? p : null;
        if (attacker != null && attacker != event.getEntity())
            attacker.getPersistentData().remove(PROTECTED_UNTIL);

        if (!(event.getEntity() instanceof ServerPlayer target))
            return;
        long until = target.getPersistentData().getLongOr(PROTECTED_UNTIL, 0);
        if (until > 0) {
            // Example: a respawn at game time 1000 with 100 ticks stores 1100. Hits before 1100
            // are canceled unless their type bypasses invulnerability, and the first hit at or
            // after 1100 removes the key.
            if (target.level().getGameTime() < until
                    && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                event.setCanceled(true);
                return;
            }
            if (target.level().getGameTime() >= until)
                target.getPersistentData().remove(PROTECTED_UNTIL);
        }

        float hollowScaled = HollowPvpScaling.scale(target, event.getSource(), event.getAmount());
        if (hollowScaled != event.getAmount())
            event.setAmount(hollowScaled);

        if (attacker != null && attacker != target) {
            // The multiplier applies to the amount after the hollow scaling, not to the original
            // hit.
            float scaled = pvpScaled(event.getAmount(), BleachServerConfig.pvpDamageMultiplier());
            if (scaled != event.getAmount())
                event.setAmount(scaled);
        }
    }

    static float pvpScaled(float amount, double multiplier) {
        // NaN, zero and negative amounts pass through unchanged, and the result never goes below
        // 0. Example: 8 damage with a multiplier of 0.5 gives 4.
        if (multiplier == 1.0D || !(amount > 0.0F))
            return amount;
        return (float) Math.max(0.0D, amount * multiplier);
    }
}

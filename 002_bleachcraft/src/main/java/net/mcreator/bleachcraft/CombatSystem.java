/*
 * Tracks whether each server player is in combat and uses that to choose a passive healing rate. A
 * hit from a living attacker records the attacker's UUID in ENGAGED and resets a countdown to
 * COMBAT_DURATION_TICKS. The tick handler counts the timer down and, every 5 ticks, drops dead or
 * unloaded attackers, ending combat at once when none remain. The death handler prunes attackers
 * as well. The countdown is stored twice, in persistent data under "CombatTicks" and in the synced
 * player variables, and setTimer always writes both copies.
 */
package net.mcreator.bleachcraft;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Combat timer: each hit from a living attacker refreshes it to 40s. It ends early
 * once every engaged attacker is dead or gone; outside combat passive health
 * recovery runs at the full rate.
 */
public final class CombatSystem {
    public static final int COMBAT_DURATION_TICKS = 800; // 40 segundos
    /**
     * Maps a player's UUID to the UUIDs of the living entities that hit them. Both the map and its
     * sets are concurrent, so entries can be removed while onLivingDeath is iterating.
     */
    private static final Map<UUID, Set<UUID>> ENGAGED = new ConcurrentHashMap<>();

    private CombatSystem() {}

    /**
     * Drops the dead entity from every engagement set; a player whose set becomes
     * empty is re-checked so the combat tag can end right away.
     */
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide() || ENGAGED.isEmpty())
            return;
        UUID dead = event.getEntity().getUUID();
        for (Map.Entry<UUID, Set<UUID>> entry : ENGAGED.entrySet()) {
            // Only a set that actually held the dead entity and is now empty triggers a check. If
            // the set's owner is offline, the entry is simply removed.
            if (entry.getValue().remove(dead) && entry.getValue().isEmpty()) {
                ServerPlayer p = event.getEntity().level().getServer()
                        .getPlayerList().getPlayer(entry.getKey());
                if (p != null)
                    clearIfDisengaged(p); // may legitimately end the fight
                else
                    ENGAGED.remove(entry.getKey());
            }
        }
    }

    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Hits that are already canceled, hits of zero damage, and hits on creative or spectator
        // players neither start nor refresh combat.
        if (event.isCanceled() || event.getAmount() <= 0f
                || !(event.getEntity() instanceof ServerPlayer player) || player.isCreative() || player.isSpectator())
            return;
        Entity source = event.getSource().getEntity();
        if (!(source instanceof LivingEntity attacker) || attacker == player)
            return;
        ENGAGED.computeIfAbsent(player.getUUID(), key -> ConcurrentHashMap.newKeySet())
                .add(attacker.getUUID());
        // The client is synced right away only when both copies read zero, so a new fight shows
        // immediately. Refreshes during a fight wait for the once-per-second sync in onPlayerTick.
        boolean starting = player.getPersistentData().getIntOr("CombatTicks", 0) <= 0
                && BleachcraftModVariables.get(player).CombatTicks <= 0;
        setTimer(player, COMBAT_DURATION_TICKS, starting);
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive())
            return;
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        // The timer is the larger of the persistent copy and the synced variable.
        int persistedCombat = player.getPersistentData().getIntOr("CombatTicks", 0);
        int remaining = Math.max(persistedCombat, Math.max(0, (int) variables.CombatTicks));
        // Pruning runs only while the timer is positive. The timer is read again afterwards
        // because clearIfDisengaged may have set it to 0.
        if (remaining > 0 && player.tickCount % 5 == 0) {
            clearIfDisengaged(player);
            persistedCombat = player.getPersistentData().getIntOr("CombatTicks", 0);
            remaining = Math.max(persistedCombat, Math.max(0, (int) variables.CombatTicks));
        } else if (remaining <= 0) {
            ENGAGED.remove(player.getUUID());
        }
        boolean exempt = player.isCreative() || player.isSpectator();
        // Creative and spectator players are forced to 0. A sync happens whenever the new value is
        // a multiple of 20, which is about once per second and also at 0. For example, going from
        // 800 to 799 stays local, while reaching 780 is sent to the client.
        int next = exempt ? 0 : Math.max(0, remaining - 1);
        if (next != remaining)
            setTimer(player, next, next % 20 == 0);
        if (!exempt && player.tickCount % 20 == 0 && !(player.getHealth() >= player.getMaxHealth())) {
            double gradeBonus = 1.0D + Math.max(0, player.getPersistentData().getIntOr("bc_konpaku_grade", 0)) * 0.02146D;
            // This uses the timer value from before this tick's decrement. Example: grade 10 gives
            // a bonus of 1.2146, so in combat a player with 20 max health heals about 0.022 per
            // second, and out of combat heals 2.
            double percent = remaining > 0 ? 0.0009D * gradeBonus : 0.10D;
            player.setHealth(Math.min(player.getMaxHealth(), player.getHealth()
                    + (float) (player.getMaxHealth() * percent)));
        }
    }

    private static void clearIfDisengaged(ServerPlayer player) {
        Set<UUID> targets = ENGAGED.get(player.getUUID());
        if (targets == null)
            return;
        MinecraftServer server = player.level().getServer();
        // An id found in a level is kept only if that entity is alive and not removed, and the
        // first level that holds it decides. An id found in no level is dropped.
        targets.removeIf(id -> {
            for (ServerLevel level : server.getAllLevels()) {
                Entity candidate = level.getEntity(id);
                if (candidate != null)
                    return !candidate.isAlive() || candidate.isRemoved();
            }
            return true; // not loaded in any level: drop it
        });
        if (!targets.isEmpty())
            return;
        ENGAGED.remove(player.getUUID());
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        // The timer is zeroed and synced only if one of the copies is still positive, so a fight
        // that has already ended causes no extra sync.
        if (player.getPersistentData().getIntOr("CombatTicks", 0) > 0 || variables.CombatTicks > 0)
            setTimer(player, 0, true);
    }

    private static void setTimer(ServerPlayer player, int ticks, boolean syncNow) {
        player.getPersistentData().putInt("CombatTicks", ticks);
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        variables.CombatTicks = ticks;
        // Syncs to the client only when asked.
        if (syncNow)
            variables.syncPlayerVariables(player);
    }
}

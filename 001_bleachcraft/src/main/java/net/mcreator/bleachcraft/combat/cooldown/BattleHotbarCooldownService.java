/*
 * Tracks per-player hotbar ability cooldowns on the server as absolute game-time ready ticks, held
 * in one long array per domain string and player UUID, and pushes remaining ticks to the client
 * through BleachNetwork. start, reduce, remainingTicks and denyIfOnCooldown each read or write a
 * single domain's array, which slotsArrayFor creates lazily. syncTo instead merges all domains by
 * taking the longest remaining time per slot. clear and resetAndSync drop stored arrays. Both map
 * levels are ConcurrentHashMap instances.
 */
package net.mcreator.bleachcraft.combat.cooldown;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.server.level.ServerPlayer;

public final class BattleHotbarCooldownService {

    private static final int SLOT_COUNT = BattleHotbarSlots.TRACKED_SLOT_COUNT;

    /**
     * Cooldown UI hotbar usa kunci berdasarkan domain agar server-side cooldown tidak bentrok saat dua sistem
     * memakai slot hotbar yang sama.
     */
    private static final Map<String, Map<UUID, long[]>> NEXT_READY_BY_DOMAIN = new ConcurrentHashMap<>();

    private BattleHotbarCooldownService() {
    }

    /**
     * Only the policy-adjusted value decides the outcome: a result of 0 or less allows the use,
     * and anything higher is resent to the client before returning true.
     */
    public static boolean denyIfOnCooldown(ServerPlayer player, String domain, int slot1to9) {
        int rawRemaining = remainingTicks(player, domain, slot1to9);
        int remaining = AbilityUsePolicyService.normalCooldownRemaining(player, rawRemaining);
        if (remaining <= 0) {
            return false;
        }
        sendCooldownTo(player, slot1to9, remaining);
        return true;
    }

    /**
     * Subtracts the current game time from the stored ready tick. For example, ready at 1200 and
     * now 1150 gives 50, while a past or never-set entry (0) gives 0. A lookup also creates an
     * empty array for this domain and player if none exists yet.
     */
    public static int remainingTicks(ServerPlayer player, String domain, int slot1to9) {
        if (player == null || player.level() == null) {
            return 0;
        }

        long[] slots = slotsArrayFor(domain, player.getUUID());
        int idx = BattleHotbarSlots.trackedIndex(slot1to9);
        long remain = slots[idx] - player.level().getGameTime();

        // The difference is capped at Integer.MAX_VALUE so a far-future ready tick cannot wrap to
        // a negative int when cast.
        return remain > 0L ? (int) Math.min(Integer.MAX_VALUE, remain) : 0;
    }

    public static void start(ServerPlayer player, String domain, int slot1to9, int ticks) {
        if (player == null || player.level() == null || !BattleHotbarSlots.isTrackedSlot(slot1to9)) {
            return;
        }

        int safeTicks = AbilityUsePolicyService.normalCooldownStartTicks(player, ticks);
        int idx = BattleHotbarSlots.trackedIndex(slot1to9);
        long[] slots = slotsArrayFor(domain, player.getUUID());
        // Stores an absolute deadline rather than a countdown, so nothing has to tick per slot.
        // The client is sent the policy-adjusted tick count, not the requested one.
        slots[idx] = player.level().getGameTime() + safeTicks;

        sendCooldownTo(player, slot1to9, safeTicks);
    }

    public static void reduce(ServerPlayer player, String domain, int slot1to9, int ticksToReduce) {
        if (player == null || player.level() == null || ticksToReduce <= 0 || !BattleHotbarSlots.isTrackedSlot(slot1to9)) {
            return;
        }

        int idx = BattleHotbarSlots.trackedIndex(slot1to9);
        long[] slots = slotsArrayFor(domain, player.getUUID());
        // Shortening never moves the deadline before the current tick. For example, 30 ticks left
        // minus 50 sets ready to now, so the remaining time sent afterwards is 0.
        slots[idx] = Math.max(player.level().getGameTime(), slots[idx] - ticksToReduce);

        sendCooldownTo(player, slot1to9, remainingTicks(player, domain, slot1to9));
    }

    public static void clear(ServerPlayer player, String domain) {
        if (player == null) {
            return;
        }
        clear(player.getUUID(), domain);
    }

    public static void clear(UUID uuid, String domain) {
        if (uuid == null) {
            return;
        }
        // A null or blank domain here removes the player from every domain. Elsewhere in this
        // class such a domain maps to the default table instead.
        if (domain == null || domain.trim().isEmpty()) {
            for (Map<UUID, long[]> domainMap : NEXT_READY_BY_DOMAIN.values()) {
                domainMap.remove(uuid);
            }
            return;
        }
        Map<UUID, long[]> domainMap = NEXT_READY_BY_DOMAIN.get(normalizedDomain(domain));
        if (domainMap != null) {
            domainMap.remove(uuid);
        }
    }

    public static void sendCooldownTo(ServerPlayer player, int slot1to9, int ticks) {
        if (player == null || !BattleHotbarSlots.isTrackedSlot(slot1to9)) {
            return;
        }
        BleachNetwork.sendBattleHotbarCooldownTo(player, slot1to9, Math.max(0, ticks));
    }

    public static void syncTo(ServerPlayer player) {
        if (player == null) {
            return;
        }

        // Each slot shows the longest remaining time across all domains, so a slot shared by two
        // systems displays whichever finishes later. Expired entries give negative differences,
        // which leave the starting 0 in place.
        long now = player.level().getGameTime();
        for (int index = 0; index < SLOT_COUNT; index++) {
            long remaining = 0L;
            for (Map<UUID, long[]> domain : NEXT_READY_BY_DOMAIN.values()) {
                long[] ready = domain.get(player.getUUID());
                if (ready != null) {
                    remaining = Math.max(remaining, ready[index] - now);
                }
            }
            sendCooldownTo(player, BattleHotbarSlots.trackedSlot(index), (int) Math.min(Integer.MAX_VALUE, remaining));
        }
    }

    public static void resetAndSync(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // The null domain clears every domain's entry for this player before each tracked slot is
        // sent a zero cooldown.
        clear(player.getUUID(), null);
        for (int index = 0; index < SLOT_COUNT; index++) {
            sendCooldownTo(player, BattleHotbarSlots.trackedSlot(index), 0);
        }
    }

    private static long[] slotsArrayFor(String domain, UUID uuid) {
        return NEXT_READY_BY_DOMAIN
                .computeIfAbsent(normalizedDomain(domain), ignored -> new ConcurrentHashMap<>())
                .computeIfAbsent(uuid, ignored -> new long[SLOT_COUNT]);
    }

    /**
     * Trimming makes " fire " and "fire" share one table, and null or blank becomes "default".
     */
    private static String normalizedDomain(String domain) {
        return domain == null || domain.trim().isEmpty() ? "default" : domain.trim();
    }
}

/*
 * Tracks hotbar ability cooldowns on the server as the game time at which each tracked slot
 * becomes ready, kept per cooldown domain and per player UUID. start() and reduce() write those
 * times and push the remaining ticks to the client, and denyIfOnCooldown() and remainingTicks()
 * read one domain. maxRemainingTicks() and syncTo() take the longest wait across all domains. Slot
 * arrays are created lazily and start at zero, which reads as ready.
 */
package net.mcreator.bleachcraft.combat.cooldown;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.progression.adaptation.ArrancarAdaptations;
import net.minecraft.server.level.ServerPlayer;

public final class BattleHotbarCooldownService {
	private static final int SLOT_COUNT = BattleHotbarSlots.TRACKED_SLOT_COUNT;
	/**
	 * Domain name (trimmed, with null or blank stored as "default") maps to player UUID, which
	 * maps to the per-slot next-ready game time.
	 */
	private static final Map<String, Map<UUID, long[]>> NEXT_READY_BY_DOMAIN = new ConcurrentHashMap<>();

	private BattleHotbarCooldownService() {
	}

	/**
	 * Returns true when the slot is still cooling down, after resending the remaining ticks so the
	 * client display matches the refusal; the raw time is first passed through
	 * AbilityUsePolicyService, which may change it.
	 */
	public static boolean denyIfOnCooldown(ServerPlayer player, String domain, int slot1to9) {
		int remaining = AbilityUsePolicyService.normalCooldownRemaining(player, remainingTicks(player, domain, slot1to9));

		if (remaining <= 0) {
			return false;
		}

		sendCooldownTo(player, slot1to9, remaining);
		return true;
	}

	public static int remainingTicks(ServerPlayer player, String domain, int slot1to9) {
		if (player == null || player.level() == null) {
			return 0;
		}

		long[] slots = slotsArrayFor(domain, player.getUUID());
		int idx = BattleHotbarSlots.trackedIndex(slot1to9);
		long remain = slots[idx] - player.level().getGameTime();

		// Example: ready at 1060 and now 1000 gives 60; once now passes 1060 the result stays 0
		// rather than going negative.
		return remain > 0L ? (int) Math.min(Integer.MAX_VALUE, remain) : 0;
	}

	public static int maxRemainingTicks(ServerPlayer player, int slot) {
		if (player == null || player.level() == null || !BattleHotbarSlots.isTrackedSlot(slot)) {
			return 0;
		}

		int idx = BattleHotbarSlots.trackedIndex(slot);
		long now = player.level().getGameTime();
		long remaining = 0L;

		// Remaining starts at 0, so domains whose time has passed never make the result negative.
		for (Map<UUID, long[]> domain : NEXT_READY_BY_DOMAIN.values()) {
			long[] ready = domain.get(player.getUUID());
			if (ready != null && idx < ready.length) {
				remaining = Math.max(remaining, ready[idx] - now);
			}
		}

		return (int) Math.min(Integer.MAX_VALUE, remaining);
	}

	public static void start(ServerPlayer player, String domain, int slot1to9, int ticks) {
		if (player == null || player.level() == null || !BattleHotbarSlots.isTrackedSlot(slot1to9)) {
			return;
		}

		// The requested ticks are adjusted by ArrancarAdaptations for this domain, then by the
		// policy service; the stored time is now plus that result, e.g. now 1000 and 60 ticks
		// gives 1060.
		int safeTicks = AbilityUsePolicyService.normalCooldownStartTicks(player, ArrancarAdaptations.hotbarCooldown(player, domain, ticks));
		int idx = BattleHotbarSlots.trackedIndex(slot1to9);
		long[] slots = slotsArrayFor(domain, player.getUUID());
		slots[idx] = player.level().getGameTime() + safeTicks;

		sendCooldownTo(player, slot1to9, safeTicks);
	}

	public static void reduce(ServerPlayer player, String domain, int slot1to9, int ticksToReduce) {
		if (player == null || player.level() == null || ticksToReduce <= 0 || !BattleHotbarSlots.isTrackedSlot(slot1to9)) {
			return;
		}

		int idx = BattleHotbarSlots.trackedIndex(slot1to9);
		long[] slots = slotsArrayFor(domain, player.getUUID());
		// The new time is floored at now, so over-reducing just ends the cooldown: ready 1060, now
		// 1020 and reduce 100 gives max(1020, 960) = 1020, and 0 remaining is sent.
		slots[idx] = Math.max(player.level().getGameTime(), slots[idx] - ticksToReduce);

		sendCooldownTo(player, slot1to9, remainingTicks(player, domain, slot1to9));
	}

	public static void clear(ServerPlayer player, String domain) {
		if (player != null) {
			clear(player.getUUID(), domain);
		}
	}

	public static void clear(UUID uuid, String domain) {
		if (uuid == null) {
			return;
		}

		// A null or blank domain here clears the player in every domain, not just the "default"
		// one that blank names map to elsewhere.
		if (domain != null && !domain.trim().isEmpty()) {
			Map<UUID, long[]> domainMap = NEXT_READY_BY_DOMAIN.get(normalizedDomain(domain));
			if (domainMap != null) {
				domainMap.remove(uuid);
			}

			return;
		}

		for (Map<UUID, long[]> domainMap : NEXT_READY_BY_DOMAIN.values()) {
			domainMap.remove(uuid);
		}
	}

	public static void sendCooldownTo(ServerPlayer player, int slot1to9, int ticks) {
		if (player != null && BattleHotbarSlots.isTrackedSlot(slot1to9)) {
			BleachNetwork.sendBattleHotbarCooldownTo(player, slot1to9, Math.max(0, ticks));
		}
	}

	public static void syncTo(ServerPlayer player) {
		if (player == null) {
			return;
		}

		long now = player.level().getGameTime();

		for (int index = 0; index < SLOT_COUNT; index++) {
			long remaining = 0L;

			for (Map<UUID, long[]> domain : NEXT_READY_BY_DOMAIN.values()) {
				long[] ready = domain.get(player.getUUID());
				if (ready != null) {
					remaining = Math.max(remaining, ready[index] - now);
				}
			}

			// Every tracked slot is sent, including zeros, so the client clears slots that no
			// longer have a cooldown.
			sendCooldownTo(player, BattleHotbarSlots.trackedSlot(index), (int) Math.min(Integer.MAX_VALUE, remaining));
		}
	}

	public static void resetAndSync(ServerPlayer player) {
		if (player == null) {
			return;
		}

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

	private static String normalizedDomain(String domain) {
		return domain != null && !domain.trim().isEmpty() ? domain.trim() : "default";
	}
}

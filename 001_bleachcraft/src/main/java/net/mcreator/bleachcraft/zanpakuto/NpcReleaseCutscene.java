/*
 * Sends NPC release cutscene start packets to living players in the NPC's level and remembers, per
 * NPC UUID, the tick and the UUIDs of players who got it. cancel later sends a cancel packet to
 * those same players. Entries older than REMEMBER_TICKS are pruned on each show and ignored by
 * cancel.
 */
package net.mcreator.bleachcraft.zanpakuto;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.network.NpcReleaseCutscenePayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server entry point for NPC release cutscenes. Remembers which players were
 * shown a cutscene so it can be cancelled for them again.
 */
public final class NpcReleaseCutscene {
	/**
	 * 400 ticks, which is 20 seconds at the usual 20 ticks per second.
	 */
	static final long REMEMBER_TICKS = 400L;

	private static final Map<UUID, Showing> SHOWING = new HashMap<>();

	private NpcReleaseCutscene() {
	}

	public static void show(
			ServerLevel level,
			LivingEntity npc,
			String cutscene,
			Collection<ServerPlayer> viewers
	) {
		if (level == null || npc == null || npc.level() != level || !npc.isAlive()
				|| viewers == null || viewers.isEmpty()) {
			return;
		}

		long tick = level.getGameTime();
		NpcReleaseCutscenePayload payload = NpcReleaseCutscenePayload.start(
				cutscene,
				npc.getId(),
				tick,
				npc.position(),
				npc.getYRot()
		);
		// If the built payload has an empty cutscene name, nothing is sent or recorded.
		if (payload.cutscene().isEmpty()) {
			return;
		}

		// Pruning first keeps an expired entry from being reused; a live entry's viewer set is
		// extended and its tick refreshed, so a cancel also reaches earlier viewers.
		prune(tick);
		Showing previous = SHOWING.get(npc.getUUID());
		Set<UUID> shown = previous != null ? previous.viewers() : new HashSet<>();
		for (ServerPlayer viewer : viewers) {
			if (viewer != null && viewer.level() == level && viewer.isAlive()) {
				PacketDistributor.sendToPlayer(viewer, payload);
				shown.add(viewer.getUUID());
			}
		}
		// When no viewer qualifies, no new entry is stored, though an existing one stays.
		if (!shown.isEmpty()) {
			SHOWING.put(npc.getUUID(), new Showing(tick, shown));
		}
	}

	public static void cancel(LivingEntity npc) {
		if (npc == null || SHOWING.isEmpty()) {
			return;
		}

		// The entry is removed before the age check, so each recorded showing can be cancelled at
		// most once.
		Showing showing = SHOWING.remove(npc.getUUID());
		// Shown at tick 1000 and cancelled at tick 1401, the difference of 401 exceeds 400 and no
		// packet is sent.
		if (showing == null || !(npc.level() instanceof ServerLevel level)
				|| level.getGameTime() - showing.tick() > REMEMBER_TICKS) {
			return;
		}

		NpcReleaseCutscenePayload payload = NpcReleaseCutscenePayload.cancel(npc.getId());
		for (UUID id : showing.viewers()) {
			// Players no longer online come back null and are skipped.
			ServerPlayer viewer = level.getServer().getPlayerList().getPlayer(id);
			if (viewer != null) {
				PacketDistributor.sendToPlayer(viewer, payload);
			}
		}
	}

	private static void prune(long tick) {
		// Also drops entries whose tick lies ahead of the current game time.
		SHOWING.values().removeIf(showing -> tick - showing.tick() > REMEMBER_TICKS || tick < showing.tick());
	}

	private record Showing(long tick, Set<UUID> viewers) {
	}
}

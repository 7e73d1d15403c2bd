/*
 * Builds Reiryoku readings for each living, non-spectator holder on each call to tick and pushes
 * them to that player's client. The SHOWING set is the only state kept between calls. A player
 * joins it when a non-empty list is sent and leaves it when the single clearing payload goes out,
 * so clears are not resent on every call.
 */
package net.mcreator.bleachcraft.ability.underbelly;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.network.UnderbellyReiPayload;
import net.mcreator.bleachcraft.party.Allies;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends each Underbelly holder the Reiryoku fraction of harmable players within
 * 32 blocks and line of sight (at most 32 entries). When nothing is left to
 * show, one empty payload clears the display.
 */
final class UnderbellyReiRead {
	/** Players whose client is currently showing readings. */
	private static final Set<UUID> SHOWING = ConcurrentHashMap.newKeySet();

	private UnderbellyReiRead() {
	}

	static void tick(MinecraftServer server) {
		List<ServerPlayer> players = server.getPlayerList().getPlayers();
		for (ServerPlayer viewer : players) {
			if (!viewer.isAlive() || viewer.isSpectator() || !UnderbellyUtils.hasUnderbelly(viewer)) {
				// The clearing payload goes out only if this viewer was last sent readings,
				// because remove returns false otherwise.
				if (SHOWING.remove(viewer.getUUID()))
					PacketDistributor.sendToPlayer(viewer, new UnderbellyReiPayload(List.of()));
				continue;
			}

			List<UnderbellyReiPayload.Entry> entries = new ArrayList<>();
			Vec3 eye = viewer.getEyePosition(1.0F);
			// Squared range is compared with distanceToSqr to avoid a square root per pair; 32
			// blocks gives 1024.
			double range2 = 32.0 * 32.0;
			for (ServerPlayer candidate : players) {
				if (candidate == viewer || candidate.level() != viewer.level()
						|| !candidate.isAlive() || candidate.isSpectator()
						|| candidate.distanceToSqr(viewer) > range2
						|| !Allies.canHarm(viewer, candidate))
					continue;
				// Runs after the cheaper filters above, so the visibility check is reached only by
				// candidates that already pass them.
				if (!CombatGeometry.visible(viewer.level(), viewer, eye, candidate.getEyePosition(1.0F)))
					continue;
				BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(candidate);
				if (vars == null)
					continue;
				double max = GearStatBonusService.getEffectiveMaxReiryoku(candidate, vars);
				// A max of zero or below reads as 0 instead of being divided by; for example, 150
				// current over 300 max gives 0.5.
				float fraction = max <= 0 ? 0 : (float) (vars.CurrentReiryoku / max);
				entries.add(new UnderbellyReiPayload.Entry(candidate.getId(), fraction));
				// Stops at the 32nd accepted entry, so later players in list order are left out.
				if (entries.size() >= 32)
					break;
			}
			if (!entries.isEmpty()) {
				SHOWING.add(viewer.getUUID());
				PacketDistributor.sendToPlayer(viewer, new UnderbellyReiPayload(entries));
			} else if (SHOWING.remove(viewer.getUUID()))
				PacketDistributor.sendToPlayer(viewer, new UnderbellyReiPayload(List.of()));
		}
	}

	/**
	 * Drops the player without sending anything, so the next tick treats them as showing nothing.
	 */
	static void forget(UUID player) {
		SHOWING.remove(player);
	}
}

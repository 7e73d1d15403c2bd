/*
 * Every 10 server ticks, sends each player the live, started Gift Bereich zones whose centres lie
 * within RANGE blocks, as a GiftBereichDomePayload tagged with the player's dimension. For each
 * level, the zone list is gathered once. Each zone is turned into a Dome snapshot at most once and
 * reused for every nearby player, and each player's list is hashed. LAST holds that hash per
 * player, so an unchanged list is skipped except on 60-tick refresh passes. A player whose list
 * becomes empty gets one empty payload and is then dropped from LAST. The GiftBereichZones index
 * gates the whole pass.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.mcreator.bleachcraft.network.GiftBereichDomePayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Periodically sends each player the Gift Bereich domes within range of them.
 */
public final class GiftBereichDomeBroadcast {
	/** Distance in blocks from a dome centre within which a player receives it. */
	public static final double RANGE = 1024.0;
	/**
	 * Ticks between broadcast passes, so a pass runs on ticks 0, 10, 20 and so on.
	 */
	private static final int INTERVAL = 10;
	/**
	 * Ticks between forced resends of unchanged non-empty dome sets; being a multiple of INTERVAL,
	 * every sixth pass (ticks 0, 60, 120) is a refresh pass.
	 */
	private static final int REFRESH = 60;
	/**
	 * Hash of the last non-empty dome set sent to each player, keyed by UUID; a player has an
	 * entry only while their client was last sent domes.
	 */
	private static final Map<UUID, Integer> LAST = new HashMap<>();

	private GiftBereichDomeBroadcast() {
	}

	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		long now = server.getTickCount();
		if (now % INTERVAL != 0)
			return;
		// With no zones to send and no client left to clear, the whole pass is skipped.
		if (GiftBereichZones.isEmpty() && LAST.isEmpty())
			return;
		boolean refresh = now % REFRESH == 0;
		for (ServerLevel level : server.getAllLevels()) {
			List<GiftBereichZoneEntity> zones = new ArrayList<>();
			if (!GiftBereichZones.isEmpty())
				zones.addAll(level.getEntities(BleachEntities.GIFT_BEREICH_ZONE.get(),
						zone -> zone.isAlive() && zone.getStartTime() > 0));
			// Players that still hold domes need an empty update, so the level is kept while LAST has entries.
			if (zones.isEmpty() && LAST.isEmpty())
				continue;
			String dimension = level.dimension().identifier().toString();
			// Snapshots are built lazily, one slot per zone index, and shared by all players of
			// this level.
			GiftBereichDomePayload.Dome[] snapshots = null;
			for (ServerPlayer player : level.players()) {
				List<GiftBereichDomePayload.Dome> near = new ArrayList<>();
				for (int i = 0; i < zones.size(); i++) {
					GiftBereichZoneEntity zone = zones.get(i);
					if (zone.centre().distanceToSqr(player.position()) <= RANGE * RANGE) {
						if (snapshots == null)
							snapshots = new GiftBereichDomePayload.Dome[zones.size()];
						GiftBereichDomePayload.Dome dome = snapshots[i];
						if (dome == null)
							snapshots[i] = dome = dome(level, zone);
						near.add(dome);
					}
				}
				Integer old = LAST.get(player.getUUID());
				// Mixing in the dimension makes an equal list seen from another level count as a
				// change, so a player who changes dimension is resent.
				int hash = near.hashCode() * 31 + dimension.hashCode();
				// No domes now and none held by the client, so there is nothing to clear.
				if (near.isEmpty() && old == null)
					continue;
				// Keep-alive is sent only while domes are present so empty sync stops promptly.
				if (old != null && old == hash && (!refresh || near.isEmpty()))
					continue;
				// An empty list goes out once to clear the client; its entry is then dropped, so
				// later empty passes stay silent.
				PacketDistributor.sendToPlayer(player, new GiftBereichDomePayload(dimension, near));
				if (near.isEmpty())
					LAST.remove(player.getUUID());
				else
					LAST.put(player.getUUID(), hash);
			}
		}
		// Entries of players no longer on the server are pruned only on refresh passes.
		if (refresh)
			LAST.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
	}

	/**
	 * Packs the owner's Reiatsu colour as 0xRRGGBB, or gives -1 when the owner is offline, has no
	 * variables, or has all three channels within 0.001 of zero.
	 */
	private static GiftBereichDomePayload.Dome dome(ServerLevel level, GiftBereichZoneEntity zone) {
		int reiatsu = -1;
		UUID ownerId = zone.getOwnerUUID();
		Player owner = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
		if (owner != null) {
			BleachcraftModVariables.PlayerVariables VARS = BleachcraftModVariables.get(owner);
			if (VARS != null && (Math.abs(VARS.ReiatsuR) > 0.001 || Math.abs(VARS.ReiatsuG) > 0.001
					|| Math.abs(VARS.ReiatsuB) > 0.001))
				reiatsu = (channel(VARS.ReiatsuR) << 16) | (channel(VARS.ReiatsuG) << 8) | channel(VARS.ReiatsuB);
		}
		Vec3 c = zone.centre();
		return new GiftBereichDomePayload.Dome(zone.getId(), c.x, c.y, c.z, zone.getStartTime(), zone.getDomeYaw(),
				zone.getBloomColor(), reiatsu, zone.getOutputLevel(), zone.getOutputTime(), zone.getDeathTime(),
				zone.getEndTime(), ownerId, zone.getOverdriveStart(), zone.getOverdriveEnd(), zone.wallRadius());
	}

	/**
	 * Accepts a channel on a 0-1 or a 0-255 scale: values above 1 are divided by 255, then clamped
	 * and rounded, so 0.5 gives 128 and 200 gives 200.
	 */
	private static int channel(double value) {
		double f = value > 1.0 ? value / 255.0 : value;
		return (int) Math.round(Math.max(0, Math.min(1, f)) * 255);
	}
}

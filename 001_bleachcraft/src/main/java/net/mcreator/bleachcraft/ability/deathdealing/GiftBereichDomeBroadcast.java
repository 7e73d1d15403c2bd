/*
 * Every INTERVAL server ticks, sends each player the list of live domain zones within RANGE of
 * them in their level, so clients can draw the domes. A per-player hash of the last list sent
 * suppresses repeats. While domes remain near a player, a refresh pass every REFRESH ticks forces
 * a resend. When the last nearby dome goes, the player gets one empty list. Each entry carries the
 * zone's timing, colour and radius, plus the owner's reiatsu colour when the owner is found in the
 * player list.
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

public final class GiftBereichDomeBroadcast {
    public static final double RANGE = 1024.0;

    private static final int INTERVAL = 10;
    private static final int REFRESH = 60;

    /**
     * Hash of the last non-empty list sent to each player. A missing entry means the player has
     * not been sent a non-empty list since the last clear. It is a plain HashMap, updated only
     * from onServerTick.
     */
    private static final Map<UUID, Integer> LAST = new HashMap<>();

    private GiftBereichDomeBroadcast() {}

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long tick = server.getTickCount();
        // With INTERVAL 10, the broadcast runs twice per second.
        if (tick % INTERVAL != 0) return;

        // Skips all work when no zones exist and no player still needs an empty list.
        if (GiftBereichZones.isEmpty() && LAST.isEmpty()) return;

        // With INTERVAL 10 and REFRESH 60, every sixth pass is a refresh.
        boolean refresh = tick % REFRESH == 0;
        for (ServerLevel level : server.getAllLevels()) {
            List<GiftBereichZoneEntity> zones = new ArrayList<>();
            if (!GiftBereichZones.isEmpty()) {
                // Only zones with a start time above zero are sent.
                zones.addAll(level.getEntities(BleachEntities.GIFT_BEREICH_ZONE.get(),
                        zone -> zone.isAlive() && zone.getStartTime() > 0L));
            }
            if (zones.isEmpty() && LAST.isEmpty()) continue;
            String dimension = level.dimension().identifier().toString();

            for (ServerPlayer player : level.players()) {
                List<GiftBereichDomePayload.Dome> near = new ArrayList<>();
                for (GiftBereichZoneEntity zone : zones) {
                    // Compares squared distances, so the 1024-block range becomes 1,048,576.
                    if (zone.centre().distanceToSqr(player.position()) > RANGE * RANGE) continue;
                    near.add(dome(level, zone));
                }

                Integer last = LAST.get(player.getUUID());
                // Mixes in the dimension name, so a player who moves to a level with an equal dome
                // list still gets a new packet.
                int hash = near.hashCode() * 31 + dimension.hashCode();
                if (near.isEmpty() && last == null) continue;
                // Skips players whose list hash matches the last one sent, except on refresh
                // passes that have domes to send.
                if (last != null && last == hash && (!refresh || near.isEmpty())) continue;

                PacketDistributor.sendToPlayer(player, new GiftBereichDomePayload(dimension, near));
                // After an empty list is sent the entry is dropped, so the check above skips that
                // player until a dome appears again.
                if (near.isEmpty()) LAST.remove(player.getUUID());
                else LAST.put(player.getUUID(), hash);
            }
        }

        // On refresh passes, drops entries for players who are no longer in the player list.
        if (refresh) LAST.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
    }

    private static GiftBereichDomePayload.Dome dome(ServerLevel level, GiftBereichZoneEntity zone) {
        // −1 means no owner colour: the owner was not found online, or all of the owner's channels
        // are unset.
        int reiatsu = -1;
        UUID ownerId = zone.getOwnerUUID();
        Player owner = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner != null) {
            BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(owner);
            if (v != null && (Math.abs(v.ReiatsuR) > 0.001 || Math.abs(v.ReiatsuG) > 0.001 || Math.abs(v.ReiatsuB) > 0.001))
                reiatsu = (channel(v.ReiatsuR) << 16) | (channel(v.ReiatsuG) << 8) | channel(v.ReiatsuB);
        }
        Vec3 c = zone.centre();
        return new GiftBereichDomePayload.Dome(zone.getId(), c.x, c.y, c.z, zone.getStartTime(),
            zone.getDomeYaw(), zone.getBloomColor(), reiatsu, zone.getOutputLevel(),
            zone.getOutputTime(), zone.getDeathTime(), zone.getEndTime(), ownerId,
            zone.getOverdriveStart(), zone.getOverdriveEnd(), zone.wallRadius());
    }

    /**
     * 200 is read as 200/255 and stays 200. 0.5 becomes 128. Out-of-range results clamp into
     * 0–255.
     */
    private static int channel(double value) {
        double f = value > 1.0 ? value / 255.0 : value;
        return (int) Math.round(Math.max(0.0, Math.min(1.0, f)) * 255.0);
    }
}

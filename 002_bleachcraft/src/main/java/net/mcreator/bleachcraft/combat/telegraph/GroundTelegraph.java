/*
 * Tracks ground-area warnings on the server and streams them to nearby players as
 * GroundTelegraphPayload packets. show grounds the shape, clamps its timing, stores it in a static
 * id-keyed table and sends it at once. cancel and cancelAll remove entries and send a cancel
 * packet only to players that received the show. A server tick hook drops expired entries
 * silently, cancels those whose source has gone, died or changed level, and every few ticks sends
 * live entries to players who have since come into range. The table is shared by all levels and is
 * cleared when the server stops.
 */
package net.mcreator.bleachcraft.combat.telegraph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.network.GroundTelegraphPayload;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "bleachcraft")
public final class GroundTelegraph {
    public static final double RANGE = 96.0D;

    /**
     * Windup and active ticks passed to show are clamped into 0..MAX_WINDUP and 0..MAX_ACTIVE.
     */
    public static final int MAX_WINDUP = 600;

    public static final int MAX_ACTIVE = 1200;

    /**
     * Extra ticks an entry stays in the table after its active phase ends.
     */
    private static final int LINGER = 10;

    private static final int JOIN_INTERVAL = 5;

    public enum Tier { RED, AMBER }

    /**
     * Ids start at 1, so the 0 that show returns for a null level or shape never names a live
     * entry.
     */
    private static long nextId = 1L;

    private static final Map<Long, Live> LIVE = new LinkedHashMap<>();

    /**
     * Optional hook, called with the source and the grounded shape after each successful show;
     * null disables it.
     */
    public static BiConsumer<Entity, TelegraphShape> qaWatch = null;

    private static final class Live {
        final ServerLevel level;

        final Entity source;

        final TelegraphShape shape;

        final GroundTelegraphPayload payload;

        final long end;

        /**
         * UUIDs of players that were sent the show payload; this set stops repeat sends and limits
         * cancel packets to those players.
         */
        final Set<UUID> sent = new HashSet<>();

        Live(ServerLevel level, Entity source, TelegraphShape shape, GroundTelegraphPayload payload, long end) {
            this.level = level;
            this.source = source;
            this.shape = shape;
            this.payload = payload;
            this.end = end;
        }
    }

    private GroundTelegraph() {
    }

    public static long show(ServerLevel level, Entity source, TelegraphShape shape, int windupTicks, int activeTicks) {
        return show(level, source, shape, windupTicks, activeTicks, Tier.RED);
    }

    public static long show(ServerLevel level, Entity source, TelegraphShape shape, int windupTicks, int activeTicks, Tier tier) {
        return show(level, source, shape, windupTicks, activeTicks, tier, level == null ? 0L : level.getGameTime());
    }

    public static long show(ServerLevel level, Entity source, TelegraphShape shape, int windupTicks, int activeTicks, Tier tier, long startTick) {
        if (level == null || shape == null) return 0L;
        TelegraphShape grounded = shape.grounded(level);
        int windup = Math.clamp(windupTicks, 0, MAX_WINDUP);
        int active = Math.clamp(activeTicks, 0, MAX_ACTIVE);
        long id = nextId++;
        long now = level.getGameTime();
        // A start in the future is pulled back to now. A past start is kept, so part of the windup
        // is already over.
        long start = Math.min(startTick, now);
        GroundTelegraphPayload payload = GroundTelegraphPayload.show(id,
                source == null ? -1 : source.getId(),
                tier == null ? Tier.RED : tier,
                grounded, start, windup, active);
        // Entries stay at least three ticks past windup even with zero active time, plus LINGER.
        // For example, start 100, windup 20 and active 0 give end 100 + 20 + 3 + 10 = 133, and the
        // tick hook removes the entry once game time passes 133.
        Live live = new Live(level, source, grounded, payload, start + windup + Math.max(active, 3) + LINGER);
        LIVE.put(id, live);
        send(live);
        if (qaWatch != null) qaWatch.accept(source, grounded);
        return id;
    }

    /**
     * Unknown or already expired ids do nothing, and no packet is sent for them.
     */
    public static void cancel(ServerLevel level, Entity source, long id) {
        Live live = LIVE.remove(id);
        if (live != null) sendCancel(live);
    }

    public static void cancelAll(ServerLevel level, Entity source) {
        if (source == null) return;
        Iterator<Live> it = LIVE.values().iterator();
        while (it.hasNext()) {
            Live live = it.next();
            // Sources are matched by reference, and entries from every level are searched.
            if (live.source != source) continue;
            it.remove();
            sendCancel(live);
        }
    }

    public static boolean isLive(long id) {
        return LIVE.containsKey(id);
    }

    /**
     * Compares squared distances. For a shape with extent 10, a player within 106 blocks of the
     * origin qualifies, as does one within 96 blocks of a source that is still present.
     */
    private static boolean inRange(Live live, ServerPlayer player) {
        double reach = RANGE + live.shape.extent();
        if (player.position().distanceToSqr(live.shape.origin()) <= reach * reach) return true;
        return live.source != null && !live.source.isRemoved()
                && player.position().distanceToSqr(live.source.position()) <= RANGE * RANGE;
    }

    private static void send(Live live) {
        for (ServerPlayer player : live.level.players()) {
            if (live.sent.contains(player.getUUID())) continue;
            if (!inRange(live, player)) continue;
            // When there is a source, Instances.visible must also allow this player to see it;
            // entries without a source skip this test.
            if (live.source != null && !Instances.visible(live.source, player)) continue;
            live.sent.add(player.getUUID());
            PacketDistributor.sendToPlayer(player, live.payload);
        }
    }

    private static void sendCancel(Live live) {
        GroundTelegraphPayload cancel = GroundTelegraphPayload.cancel(live.payload.id());
        for (ServerPlayer player : live.level.players()) {
            if (live.sent.contains(player.getUUID())) PacketDistributor.sendToPlayer(player, cancel);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (LIVE.isEmpty()) return;
        boolean join = event.getServer().getTickCount() % JOIN_INTERVAL == 0;
        Iterator<Live> it = LIVE.values().iterator();
        while (it.hasNext()) {
            Live live = it.next();
            long now = live.level.getGameTime();
            // Expired entries, and entries whose level is no longer the one the server holds for
            // that dimension, are dropped without a cancel packet.
            if (now > live.end || event.getServer().getLevel(live.level.dimension()) != live.level) {
                it.remove();
                continue;
            }
            Entity source = live.source;
            // A source that was removed, moved to another level or is dying cancels the warning
            // for every player who was sent it.
            if (source != null && (source.isRemoved() || source.level() != live.level
                    || (source instanceof LivingEntity living && living.isDeadOrDying()))) {
                it.remove();
                sendCancel(live);
                continue;
            }
            if (join) send(live);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // nextId is not reset here, so ids keep counting upward after a stop.
        LIVE.clear();
    }
}

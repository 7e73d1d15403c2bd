package net.mcreator.bleachcraft.qa.bots;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundChunkBatchReceivedPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.registration.ChannelAttributes;

/**
 * Clientless load-test players. A bot is a real ServerPlayer placed through the
 * player list over an in-memory EmbeddedChannel. Everything the server sends to
 * a bot is counted at the tail of its pipeline and then dropped; only the
 * control packets a client must answer are queued and answered in tick().
 */
public final class QaBotPlayers {

    /**
     * Static holder only; all bot state lives in the maps below.
     */
    private QaBotPlayers() {
    }

    /**
     * Only join() adds and only leave() removes, so entries whose player has disconnected stay
     * here until leave() is called.
     */
    private static final Map<ServerPlayer, BotConnection> BOTS = new ConcurrentHashMap<>();

    /** typeLabel -> cumulative count. */
    private static final Map<String, LongAdder> PACKETS = new ConcurrentHashMap<>();
    private static final LongAdder TOTAL = new LongAdder();

    /**
     * Test-only integrity probe. Applied on the server thread to every packet sent
     * to a bot (and to each packet inside a bundle); returns a counter key naming
     * a violation, or null.
     */
    public static volatile java.util.function.BiFunction<ServerPlayer, net.minecraft.network.protocol.Packet<?>, String> leakCheck = null;
    /**
     * Filled only by BotConnection.check(), keyed by whatever string leakCheck returns.
     */
    private static final Map<String, LongAdder> LEAKS = new ConcurrentHashMap<>();

    /**
     * Builds an offline-mode profile from the name, so the same name always gets the same UUID.
     */
    public static ServerPlayer join(MinecraftServer server, String name, ServerLevel level, Vec3 pos, float yaw) {
        GameProfile profile = new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name);
        ClientInformation info = new ClientInformation("en_us", 32, ChatVisiblity.FULL,
                true, 127, HumanoidArm.RIGHT, false, true, ParticleStatus.ALL);

        ServerPlayer bot = new ServerPlayer(server, level, profile, info);
        bot.snapTo(pos.x, pos.y, pos.z, yaw, 0.0F);

        BotConnection connection = new BotConnection();
        // The sink sits in front of the connection and swallows all outbound traffic.
        EmbeddedChannel channel = new EmbeddedChannel(connection.sink, connection);
        // Marks the connection as NeoForge so the server sends it NeoForge traffic, in line with
        // the NEOFORGE cookie passed to placeNewPlayer.
        ChannelAttributes.setConnectionType(connection, ConnectionType.NEOFORGE);

        // Declare every registered play payload as supported by the bot's side.
        Set<net.minecraft.resources.Identifier> clientPlayChannels =
                ChannelAttributes.getOrCreateCommonChannels(connection, ConnectionProtocol.PLAY);
        // PayloadIds.play() is a snapshot, so payloads registered after this call are not declared
        // for this bot.
        clientPlayChannels.addAll(PayloadIds.play());
        // The config-file payload is left out of the bot's channels.
        clientPlayChannels.remove(net.neoforged.neoforge.network.payload.ConfigFilePayload.TYPE.id());

        // Set before placeNewPlayer because joining already sends packets, and check() skips the
        // leak probe while bot is null.
        connection.bot = bot;

        // Track the connection with the server like an accepted client connection.
        java.util.List<Connection> live = server.getConnection().getConnections();
        // The add happens while holding the list's own monitor, so it does not interleave with
        // other code that locks the list.
        synchronized (live) {
            live.add(connection);
        }

        server.getPlayerList().placeNewPlayer(connection, bot,
                new CommonListenerCookie(profile, 0, info, false, ConnectionType.NEOFORGE));

        // Registered only after placeNewPlayer, so tick() never sees a half-joined bot, although
        // packets sent during the join are already counted.
        BOTS.put(bot, connection);

        // The join can close the channel. The bot is already in BOTS when this throws and stays
        // there until leave() is called.
        if (!channel.isOpen()) {
            throw new IllegalStateException("Bot channel closed on join: " + name);
        }
        return bot;
    }

    /**
     * Unknown or already removed bots are a no-op. Removing first means tick() stops serving the
     * bot before its channel closes.
     */
    public static void leave(ServerPlayer bot) {
        BotConnection connection = BOTS.remove(bot);
        if (connection != null) {
            connection.channel().close();
        }
    }

    public static void leaveAll() {
        // Iterates a copy because leave() removes from BOTS.
        for (ServerPlayer bot : new java.util.ArrayList<>(BOTS.keySet())) {
            leave(bot);
        }
    }

    public static int count() {
        return BOTS.size();
    }

    public static boolean isBot(ServerPlayer player) {
        return BOTS.containsKey(player);
    }

    /** Chunks-per-tick rate reported when a bot acknowledges a chunk batch. */
    public static final float CHUNKS_PER_TICK = 32.0F;

    /**
     * Per-tick housekeeping for every live bot. All queued replies are drained,
     * since a tick can produce several of them.
     */
    public static void tick(int tick) {
        for (Map.Entry<ServerPlayer, BotConnection> entry : BOTS.entrySet()) {
            ServerPlayer bot = entry.getKey();
            BotConnection connection = entry.getValue();
            // Entries stay in BOTS after disconnect, so they have to be skipped here.
            if (bot.connection == null || bot.hasDisconnected()) {
                continue;
            }

            // Every 10 ticks, refresh the bot's position and its chunk tracking.
            if (tick % 10 == 0) {
                bot.connection.resetPosition();
                bot.level().getChunkSource().move(bot);
            }

            net.minecraft.network.protocol.Packet<?> message;
            // Drains the whole queue. Any other packet type would be dropped here, but the sink
            // queues only these three.
            while ((message = connection.replies.poll()) != null) {
                if (message instanceof ClientboundKeepAlivePacket keepAlive) {
                    // The reply echoes the keep-alive id, which is what the server matches
                    // against.
                    bot.connection.handleKeepAlive(new ServerboundKeepAlivePacket(keepAlive.getId()));
                } else if (message instanceof ClientboundChunkBatchFinishedPacket) {
                    // The reported rate is the constant 32 chunks per tick.
                    bot.connection.handleChunkBatchReceived(new ServerboundChunkBatchReceivedPacket(CHUNKS_PER_TICK));
                } else if (message instanceof ClientboundPlayerPositionPacket position) {
                    // Accept the teleport, then update chunk tracking for the new position.
                    bot.connection.handleAcceptTeleportPacket(
                            new ServerboundAcceptTeleportationPacket(position.id()));
                    // The teleport moves the bot, so chunk tracking is refreshed straight away
                    // instead of waiting for the 10-tick refresh.
                    bot.level().getChunkSource().move(bot);
                }
            }
        }
    }

    public static Map<String, Object> packets(int top) {
        java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("total", TOTAL.sum());
        java.util.Map<String, Long> types = new java.util.LinkedHashMap<>();
        // Sorted by count, highest first. Each sum is read separately, so concurrent sends can
        // shift the order slightly. A negative top makes limit() throw IllegalArgumentException,
        // and zero gives an empty "top".
        PACKETS.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue().sum(), a.getValue().sum()))
                .limit(top)
                .forEach(e -> types.put(e.getKey(), e.getValue().sum()));
        out.put("top", types);
        // Leak figures appear only while a probe is installed. The TreeMap orders them by key.
        if (leakCheck != null) {
            java.util.Map<String, Long> leaks = new java.util.TreeMap<>();
            LEAKS.forEach((key, counter) -> leaks.put(key, counter.sum()));
            out.put("leaks", leaks);
            out.put("leaksTotal", leaks.values().stream().mapToLong(Long::longValue).sum());
        }
        return out;
    }

    /**
     * Clears only the counters; connected bots stay.
     */
    public static void resetPackets() {
        PACKETS.clear();
        TOTAL.reset();
        LEAKS.clear();
    }

    private static String typeOf(Object message) {
        // All custom payloads share one packet type, so they are keyed by payload id to keep them
        // apart.
        if (message instanceof ClientboundCustomPayloadPacket custom) {
            return "payload " + custom.payload().type().id();
        }
        if (message instanceof Packet<?> packet) {
            return packet.type().id().toString();
        }
        // Fallback for non-packet messages; the sink only calls this for packets.
        return message.getClass().getSimpleName();
    }

    private static final class BotConnection extends Connection {

        /** Control packets awaiting a reply, drained by tick(). */
        final java.util.Queue<net.minecraft.network.protocol.Packet<?>> replies =
                new java.util.concurrent.ConcurrentLinkedQueue<>();
        /**
         * Volatile because the sink reads it on whichever thread writes to the channel.
         */
        volatile ServerPlayer bot;

        /** Tail of the bot's pipeline: counts and drops everything the server sends. */
        final io.netty.channel.ChannelOutboundHandlerAdapter sink = new io.netty.channel.ChannelOutboundHandlerAdapter() {
            @Override
            public void write(io.netty.channel.ChannelHandlerContext ctx, Object msg, io.netty.channel.ChannelPromise promise) {
                try {
                    // Messages that are not packets are not counted, only released.
                    if (msg instanceof Packet<?> packet) {
                        TOTAL.increment();
                        PACKETS.computeIfAbsent(typeOf(msg), key -> new LongAdder()).increment();
                        check(packet);
                        // Packets a client has to answer are queued for tick().
                        if (msg instanceof ClientboundKeepAlivePacket
                                || msg instanceof ClientboundChunkBatchFinishedPacket
                                || msg instanceof ClientboundPlayerPositionPacket) {
                            replies.add(packet);
                        }
                    }
                } finally {
                    // The message goes no further, so release it and complete the write here.
                    io.netty.util.ReferenceCountUtil.release(msg);
                    // trySuccess does not throw if the promise was already completed.
                    promise.trySuccess();
                }
            }
        };

        BotConnection() {
            // SERVERBOUND is the direction this side receives, as on a server-side connection.
            super(PacketFlow.SERVERBOUND);
        }

        private void check(net.minecraft.network.protocol.Packet<?> packet) {
            // The volatile fields are read once into locals, so a concurrent change cannot split
            // one check.
            java.util.function.BiFunction<ServerPlayer, net.minecraft.network.protocol.Packet<?>, String> check = QaBotPlayers.leakCheck;
            ServerPlayer who = bot;
            // The probe runs only on the server thread, so packets written from other threads are
            // counted but never probed.
            if (check == null || who == null || !who.level().getServer().isSameThread()) {
                return;
            }
            // Each packet inside a bundle is probed, but the bundle itself is not.
            if (packet instanceof net.minecraft.network.protocol.BundlePacket<?> bundle) {
                for (net.minecraft.network.protocol.Packet<?> sub : bundle.subPackets()) {
                    check(sub);
                }
                return;
            }
            String leak = check.apply(who, packet);
            if (leak != null) {
                LEAKS.computeIfAbsent(leak, key -> new LongAdder()).increment();
            }
        }
    }

    /** Reads the registered play payload ids from the network registry. */
    private static final class PayloadIds extends net.neoforged.neoforge.network.registration.NetworkRegistry {
        static java.util.Set<net.minecraft.resources.Identifier> play() {
            // An immutable copy, which is empty when no PLAY payloads are registered.
            return java.util.Set.copyOf(PAYLOAD_REGISTRATIONS
                    .getOrDefault(net.minecraft.network.ConnectionProtocol.PLAY, java.util.Map.of()).keySet());
        }
    }
}

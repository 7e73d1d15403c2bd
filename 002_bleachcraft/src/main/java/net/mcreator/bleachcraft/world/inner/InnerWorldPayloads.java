/*
 * Defines two server-to-client payloads, both registered under one versioned channel. `Arenas`
 * carries a dimension id and its placed-arena list. Its handler runs on the client's main thread
 * through `enqueueWork` and replaces the client table in `InnerWorldArenaLocator`. `Strike`
 * carries a point and a strength. Its handler appends to the `STRIKES` queue straight from the
 * network context, which the concurrent queue allows. On the server, `sendStrike` filters
 * recipients by squared distance and by the instance gate. `sendArenas` sends whatever server
 * table the player's current dimension holds.
 */
package net.mcreator.bleachcraft.world.inner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Inner-world network: the server sends the placed arena list of a
 * dimension to players, and plays barrier strikes to players close enough
 * to see the hit.
 */
public final class InnerWorldPayloads {
    /**
     * Both payloads register under this version string.
     */
    private static final String VERSION = "inner_world_1";

    /** Strike visibility range in blocks. */
    public static final double STRIKE_RANGE = 160;

    /** One barrier strike received on the client. */
    public record ReceivedStrike(Vec3 at, float strength) {
    }

    /** Strikes received on the client, waiting to be drawn. */
    public static final ConcurrentLinkedQueue<ReceivedStrike> STRIKES = new ConcurrentLinkedQueue<>();

    private InnerWorldPayloads() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("bleachcraft").versioned(VERSION);
        registrar.playToClient(Arenas.TYPE, Arenas.STREAM_CODEC, Arenas::handle);
        registrar.playToClient(Strike.TYPE, Strike.STREAM_CODEC, Strike::handle);
    }

    /** Sends the dimension's arena list to one player.
     * Works for every dimension carrying placed arenas, inner or outer. */
    public static void sendArenas(ServerPlayer player) {
        if (player.connection == null) {
            return; // no connection to send on
        }
        ServerLevel level = player.level();
        // With no stored arenas, `qa` yields an empty list. Sending it makes the client's
        // `setClientQa` drop that dimension's entry, which clears arenas left over from before.
        List<PlacedArena> arenas = InnerWorldArenaLocator.qa(level);
        PacketDistributor.sendToPlayer(player, new Arenas(level.dimension().identifier(), arenas));
    }

    public static void sendArenasToAll(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            sendArenas(player);
        }
    }

    /** Plays a strike to every player within {@link #STRIKE_RANGE}.
     * Instance-gated through {@link Instances#sendAllowed}. */
    public static void sendStrike(ServerLevel level, Vec3 at, float strength) {
        Strike strike = new Strike(at, strength);
        for (ServerPlayer player : level.players()) {
            // Comparing squared distances avoids a square root. The limit is 160 × 160 = 25600, so
            // a player 150 blocks away (22500) receives the strike.
            if (player.position().distanceToSqr(at) <= STRIKE_RANGE * STRIKE_RANGE
                    && Instances.sendAllowed(player)) {
                PacketDistributor.sendToPlayer(player, strike);
            }
        }
    }

    public record Arenas(Identifier dimension, List<PlacedArena> arenas) implements CustomPacketPayload {
        public static final Type<Arenas> TYPE = new Type(Identifier.fromNamespaceAndPath("bleachcraft", "inner_world_arenas"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Arenas> STREAM_CODEC =
                StreamCodec.ofMember(Arenas::write, Arenas::read);
        /**
         * The same bound caps both the arena count and the length of each theme id.
         */
        private static final int MAX = 64;

        private static Arenas read(RegistryFriendlyByteBuf buf) {
            Identifier dimension = buf.readIdentifier();
            int n = buf.readVarInt();
            // An out-of-range count is rejected before the list is allocated, so a bad packet
            // fails decoding instead of reserving a huge list.
            if (n < 0 || n > MAX) {
                throw new IllegalArgumentException("Too many inner world arenas: " + n);
            }
            List<PlacedArena> arenas = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // Java evaluates arguments left to right, so the id, then x, then z are read in
                // the order `write` emits them.
                arenas.add(new PlacedArena(buf.readUtf(MAX), buf.readVarInt(), buf.readVarInt()));
            }
            return new Arenas(dimension, arenas);
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeIdentifier(dimension);
            // Arenas past the first 64 are silently left out, so the reader's count check always
            // passes for server-written packets. A theme id longer than 64 characters makes
            // `writeUtf` fail encoding.
            int n = Math.min(MAX, arenas.size());
            buf.writeVarInt(n);
            for (int i = 0; i < n; i++) {
                PlacedArena a = arenas.get(i);
                buf.writeUtf(a.themeId(), MAX);
                buf.writeVarInt(a.centerX());
                buf.writeVarInt(a.centerZ());
            }
        }

        private static void handle(Arenas payload, IPayloadContext context) {
            // The dimension key is rebuilt from the identifier, and the table update is deferred
            // to the main thread.
            context.enqueueWork(() -> InnerWorldArenaLocator.setClientQa(
                    ResourceKey.create(Registries.DIMENSION, payload.dimension()),
                    payload.arenas()));
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Strike(Vec3 at, float strength) implements CustomPacketPayload {
        public static final Type<Strike> TYPE = new Type(Identifier.fromNamespaceAndPath("bleachcraft", "inner_world_barrier_strike"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Strike> STREAM_CODEC =
                StreamCodec.ofMember(Strike::write, Strike::read);

        private static Strike read(RegistryFriendlyByteBuf buf) {
            // The reads follow `write`'s order: x, y, z, then strength.
            return new Strike(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readFloat());
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeDouble(at.x);
            buf.writeDouble(at.y);
            buf.writeDouble(at.z);
            buf.writeFloat(strength);
        }

        private static void handle(Strike payload, IPayloadContext context) {
            // Once 64 strikes are pending, new ones are dropped until the queue drains below the
            // cap.
            if (STRIKES.size() < 64) { // caps the pending queue
                STRIKES.add(new ReceivedStrike(payload.at(), payload.strength()));
            }
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

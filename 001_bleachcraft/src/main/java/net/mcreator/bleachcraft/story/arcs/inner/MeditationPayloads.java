/*
 * Registers the two meditation packets on one versioned channel and defines how each is encoded
 * and handled. State travels from server to client, where handle stores it in static volatile
 * fields and bumps a revision counter that pollers can compare. Request travels from client to
 * server and is passed to Meditation on the server thread. Both records write enums by ordinal and
 * read them back through floorMod, so an index outside the range wraps instead of throwing.
 */
package net.mcreator.bleachcraft.story.arcs.inner;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "bleachcraft")
public final class MeditationPayloads {
    /**
     * Both packet types share this channel version, so a change to either record's wire layout
     * should come with a new string.
     */
    private static final String VERSION = "story_meditation_1";

    private MeditationPayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("bleachcraft").versioned(VERSION);
        // State is registered as server-to-client only and Request as client-to-server only, so
        // each handler runs on just one side.
        registrar.playToClient(
                State.TYPE,
                State.STREAM_CODEC,
                (payload, context) -> State.handle(payload, context));
        registrar.playToServer(
                Request.TYPE,
                Request.STREAM_CODEC,
                (payload, context) -> Request.handle(payload, context));
    }

    /** Server meditation state mirrored to the client. */
    public record State(
            boolean active,
            Meditation.Variant variant,
            Meditation.Pose pose,
            long startTick,
            long endTick,
            String line) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("bleachcraft", "meditation_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> STREAM_CODEC =
                CustomPacketPayload.codec(State::write, State::read);
        /**
         * Inactive placeholder that serves as the initial client view and as the value clearClient
         * restores.
         */
        public static final State OFF = new State(false, Meditation.Variant.PLAIN, Meditation.Pose.SIT, 0L, 0L, "");

        /** Replace missing values with safe defaults. */
        public State {
            // Nulls are replaced here so that write never has to call ordinal() or writeUtf on a
            // null value.
            variant = variant == null ? Meditation.Variant.PLAIN : variant;
            pose = pose == null ? Meditation.Pose.SIT : pose;
            line = line == null ? "" : line;
        }

        private static State read(RegistryFriendlyByteBuf buffer) {
            boolean active = buffer.readBoolean();
            // floorMod maps any received number onto a valid constant: with three constants, 4
            // becomes index 1 and -1 becomes index 2.
            Meditation.Variant variant = Meditation.Variant.values()[Math.floorMod(
                    buffer.readVarInt(), Meditation.Variant.values().length)];
            Meditation.Pose pose = Meditation.Pose.values()[Math.floorMod(
                    buffer.readVarInt(), Meditation.Pose.values().length)];
            // Arguments are read in the same order write emits them: startTick, then endTick, then
            // line.
            return new State(
                    active,
                    variant,
                    pose,
                    buffer.readVarLong(),
                    buffer.readVarLong(),
                    buffer.readUtf());
        }

        /**
         * The write order must match read field for field, and because enums go out as ordinals,
         * reordering enum constants changes what a peer decodes.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeBoolean(active);
            buffer.writeVarInt(variant.ordinal());
            buffer.writeVarInt(pose.ordinal());
            buffer.writeVarLong(startTick);
            buffer.writeVarLong(endTick);
            buffer.writeUtf(line);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Volatile so any thread reading clientView() or clientRevision() sees the latest value
         * stored by handle or clearClient.
         */
        private static volatile State clientView = OFF;
        private static volatile int clientRevision;

        /** Latest state received by the client. */
        public static State clientView() {
            return clientView;
        }

        /** Monotonic invalidation count. Clearing the view also advances this. */
        public static int clientRevision() {
            return clientRevision;
        }

        /** Reset the client view to the inactive state. */
        public static void clearClient() {
            clientView = OFF;
            // The revision is bumped even though OFF may equal the current view, so pollers still
            // notice the reset.
            clientRevision++;
        }

        /** Store the received server state on the client. */
        public static void handle(State payload, IPayloadContext context) {
            // The stores are deferred through enqueueWork, so the fields are not written from the
            // thread that decoded the packet.
            context.enqueueWork(() -> {
                clientView = payload;
                clientRevision++;
            });
        }
    }

    /** Meditation input sent by the client. */
    public record Request(Action action) implements CustomPacketPayload {
        public enum Action {
            START,
            CANCEL,
            INK_FULL
        }

        public static final Type<Request> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("bleachcraft", "meditation_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> STREAM_CODEC =
                CustomPacketPayload.codec(Request::write, Request::read);

        public Request {
            // A missing action is treated as CANCEL.
            action = action == null ? Action.CANCEL : action;
        }

        private static Request read(RegistryFriendlyByteBuf buffer) {
            // Wraps the received index the same way State does, so any number yields one of the
            // three actions.
            return new Request(Action.values()[Math.floorMod(buffer.readVarInt(), Action.values().length)]);
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeVarInt(action.ordinal());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /** Route client requests to the server-side meditation logic. */
        public static void handle(Request payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // Requests whose sender is not a ServerPlayer are ignored.
                if (context.player() instanceof ServerPlayer player) {
                    switch (payload.action()) {
                        case START -> Meditation.request(player);
                        case CANCEL -> Meditation.cancel(player);
                        case INK_FULL -> Meditation.onInkFull(player);
                    }
                }
            });
        }
    }
}

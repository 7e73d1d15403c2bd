package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The order board, sent server to client: the player's order records and offers, plus the last
 * requester report.
 *
 * <p>Each entry carries enough to draw its row on the client without the quest registry: title, kind,
 * a goal line with its progress ({@link Entry#have()}/{@link Entry#need()}), and the site's
 * coordinates.
 */
public record OrderBoardPayload(List<Entry> entries, ReportView report) implements CustomPacketPayload {

    /// One board row.
    public record Entry(String questId, String key, boolean accepted,
                        String title, String kind, String difficulty, String priority,
                        String sender, String brief, String goal,
                        int have, int need,
                        String dimension, int x, int z, String biome,
                        int secondsLeft, long souls, int standing,
                        int shared, String faction, boolean engaged) {

        /// A row without {@link #engaged}, which is then false.
        public Entry(String questId, String key, boolean accepted,
                     String title, String kind, String difficulty, String priority,
                     String sender, String brief, String goal,
                     int have, int need,
                     String dimension, int x, int z, String biome,
                     int secondsLeft, long souls, int standing,
                     int shared, String faction) {
            // Fills engaged with false.
            this(questId, key, accepted, title, kind, difficulty, priority, sender, brief, goal,
                    have, need, dimension, x, z, biome, secondsLeft, souls, standing, shared, faction, false);
        }
    }

    /// The requester-report strip: empty ({@code seq == 0}) until one finishes.
    public record ReportView(int seq, String title, String difficulty, long souls, int standing) {

        /**
         * seq 0 marks that no report has finished yet.
         */
        public static final ReportView NONE = new ReportView(0, "", "easy", 0, 0);
    }


    public static final Type<OrderBoardPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "order_board"));

    /** The most entries one payload carries; the rest are left out. */
    static final int MAX_ENTRIES = 16;

    public static final StreamCodec<RegistryFriendlyByteBuf, OrderBoardPayload> STREAM_CODEC =
            CustomPacketPayload.codec(OrderBoardPayload::write, OrderBoardPayload::read);


    /// The last board this client received.
    private static volatile OrderBoardPayload clientView = new OrderBoardPayload(List.of(), ReportView.NONE);
    /**
     * Bumped on every received board and on every clear, so readers can spot a change by comparing
     * it with the last count they saw.
     */
    private static volatile int clientRevision;
    /// When {@link #clientView} was received, as {@code System.nanoTime()}.
    private static volatile long clientReceivedAt;


    private static OrderBoardPayload read(RegistryFriendlyByteBuf buffer) {
        // The writer never sends more than MAX_ENTRIES, so the count is capped to the same limit.
        int count = Math.min(MAX_ENTRIES, buffer.readVarInt());
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so these reads follow the field order and
            // lengths in write. Any change must be made in both places.
            entries.add(new Entry(buffer.readUtf(256), buffer.readUtf(64), buffer.readBoolean(),
                    buffer.readUtf(256), buffer.readUtf(32), buffer.readUtf(32), buffer.readUtf(32),
                    buffer.readUtf(256), buffer.readUtf(256), buffer.readUtf(256),
                    buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readUtf(256), buffer.readInt(), buffer.readInt(), buffer.readUtf(256),
                    buffer.readVarInt(), buffer.readVarLong(), buffer.readInt(), buffer.readVarInt(),
                    buffer.readUtf(32), buffer.readBoolean()));
        }
        // The report follows the entries on the wire.
        ReportView report = new ReportView(buffer.readVarInt(), buffer.readUtf(256),
                buffer.readUtf(32), buffer.readVarLong(), buffer.readInt());
        return new OrderBoardPayload(entries, report);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // Only the first MAX_ENTRIES rows are sent.
        List<Entry> sent = entries.size() > MAX_ENTRIES ? entries.subList(0, MAX_ENTRIES) : entries;
        buffer.writeVarInt(sent.size());
        for (Entry e : sent) {
            buffer.writeUtf(e.questId(), 256);
            buffer.writeUtf(e.key(), 64);
            buffer.writeBoolean(e.accepted());
            buffer.writeUtf(e.title(), 256);
            buffer.writeUtf(e.kind(), 32);
            buffer.writeUtf(e.difficulty(), 32);
            buffer.writeUtf(e.priority(), 32);
            buffer.writeUtf(e.sender(), 256);
            buffer.writeUtf(e.brief(), 256);
            buffer.writeUtf(e.goal(), 256);
            // Negative counts, times and amounts go out as 0.
            buffer.writeVarInt(Math.max(0, e.have()));
            buffer.writeVarInt(Math.max(0, e.need()));
            buffer.writeUtf(e.dimension(), 256);
            // Coordinates and standing use fixed ints because they may be negative.
            buffer.writeInt(e.x());
            buffer.writeInt(e.z());
            buffer.writeUtf(e.biome(), 256);
            buffer.writeVarInt(Math.max(0, e.secondsLeft()));
            buffer.writeVarLong(Math.max(0L, e.souls()));
            buffer.writeInt(e.standing());
            buffer.writeVarInt(Math.max(0, e.shared()));
            buffer.writeUtf(e.faction(), 32);
            buffer.writeBoolean(e.engaged());
        }
        buffer.writeVarInt(report.seq());
        buffer.writeUtf(report.title(), 256);
        buffer.writeUtf(report.difficulty(), 32);
        buffer.writeVarLong(Math.max(0L, report.souls()));
        buffer.writeInt(report.standing());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** The last board this client received. */
    public static OrderBoardPayload clientView() {
        return clientView;
    }

    /** Counts changes to the client's view. */
    public static int clientRevision() {
        return clientRevision;
    }

    /** When the client's board was received, as {@code System.nanoTime()}. */
    public static long clientReceivedAt() {
        return clientReceivedAt;
    }

    public static void handle(OrderBoardPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The view is stored before the revision is bumped. A reader that reads the revision
            // first and sees the new count will also see this view.
            clientView = payload;
            clientReceivedAt = System.nanoTime();
            clientRevision++;
        });
    }

    /** Resets the client's view to an empty board. */
    public static void clearClient() {
        // clientReceivedAt is left as it was.
        clientView = new OrderBoardPayload(List.of(), ReportView.NONE);
        clientRevision++;
    }
}

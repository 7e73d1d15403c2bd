/*
 * Carries a full order-screen snapshot, a list of entries plus a report summary, as one payload
 * that replaces the previous one on arrival. write sends at most MAX_ENTRIES entries and read
 * reads at most that many, field by field in the same order, with a fixed length cap on each
 * string. The handler publishes the payload through static volatile fields along with an arrival
 * time and a revision counter. clearClient resets to an empty view.
 */
package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C: the whole order screen, replaced in full on every send.
 */
public record OrderBoardPayload(List<Entry> entries, ReportView report) implements CustomPacketPayload {

    public static final Type<OrderBoardPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "order_board"));

    public record Entry(String questId, String key, boolean accepted, String title, String kind,
                        String difficulty, String priority, String sender, String brief, String goal,
                        int have, int need, String dimension, int x, int z, String biome,
                        int secondsLeft, long souls, int standing, int shared, String faction) {
    }

    /**
     * NONE is the empty report, with seq 0 and difficulty easy, and is used for a cleared view.
     */
    public record ReportView(int seq, String title, String difficulty, long souls, int standing) {
        public static final ReportView NONE = new ReportView(0, "", "easy", 0L, 0);
    }

    /** Entries past this are dropped at the codec. */
    static final int MAX_ENTRIES = 16;

    public static final StreamCodec<RegistryFriendlyByteBuf, OrderBoardPayload> STREAM_CODEC =
            CustomPacketPayload.codec(OrderBoardPayload::write, OrderBoardPayload::read);

    /**
     * Mirror of write: any change to field order, types or string caps must be made in both.
     */
    private static OrderBoardPayload read(RegistryFriendlyByteBuf buf) {
        int count = Math.min(MAX_ENTRIES, buf.readVarInt());
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(buf.readUtf(256), buf.readUtf(64), buf.readBoolean(),
                    buf.readUtf(256), buf.readUtf(32), buf.readUtf(32), buf.readUtf(32),
                    buf.readUtf(256), buf.readUtf(256), buf.readUtf(256), buf.readVarInt(),
                    buf.readVarInt(), buf.readUtf(256), buf.readInt(), buf.readInt(), buf.readUtf(256),
                    buf.readVarInt(), buf.readVarLong(), buf.readInt(), buf.readVarInt(),
                    buf.readUtf(32)));
        }
        // The report follows the entries: seq, title, difficulty, souls, standing.
        ReportView report = new ReportView(buf.readVarInt(), buf.readUtf(256), buf.readUtf(32),
                buf.readVarLong(), buf.readInt());
        return new OrderBoardPayload(entries, report);
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // Example: with 20 entries, only the first 16 are sent and the count written is 16, so
        // read stays aligned.
        List<Entry> sent = entries.size() > MAX_ENTRIES ? entries.subList(0, MAX_ENTRIES) : entries;
        buf.writeVarInt(sent.size());
        for (Entry e : sent) {
            buf.writeUtf(e.questId(), 256);
            buf.writeUtf(e.key(), 64);
            buf.writeBoolean(e.accepted());
            buf.writeUtf(e.title(), 256);
            buf.writeUtf(e.kind(), 32);
            buf.writeUtf(e.difficulty(), 32);
            buf.writeUtf(e.priority(), 32);
            buf.writeUtf(e.sender(), 256);
            buf.writeUtf(e.brief(), 256);
            buf.writeUtf(e.goal(), 256);
            // Have, need, secondsLeft, shared and souls are clamped to zero or more before varint
            // encoding, so a secondsLeft of -5 arrives as 0. Standing and coordinates go out as
            // fixed ints and keep their sign.
            buf.writeVarInt(Math.max(0, e.have()));
            buf.writeVarInt(Math.max(0, e.need()));
            buf.writeUtf(e.dimension(), 256);
            buf.writeInt(e.x());
            buf.writeInt(e.z());
            buf.writeUtf(e.biome(), 256);
            buf.writeVarInt(Math.max(0, e.secondsLeft()));
            buf.writeVarLong(Math.max(0L, e.souls()));
            buf.writeInt(e.standing());
            buf.writeVarInt(Math.max(0, e.shared()));
            buf.writeUtf(e.faction(), 32);
        }
        buf.writeVarInt(report.seq());
        buf.writeUtf(report.title(), 256);
        buf.writeUtf(report.difficulty(), 32);
        buf.writeVarLong(Math.max(0L, report.souls()));
        buf.writeInt(report.standing());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Starts as an empty view, so client readers never see null.
     */
    private static volatile OrderBoardPayload clientView = new OrderBoardPayload(List.of(), ReportView.NONE);
    /** Bumps on every arrival and on clearing, so readers can tell an update from no update. */
    private static volatile int clientRevision;
    /** When the current view arrived. */
    private static volatile long clientReceivedAt;

    public static OrderBoardPayload clientView() {
        return clientView;
    }

    public static int clientRevision() {
        return clientRevision;
    }

    public static long clientReceivedAt() {
        return clientReceivedAt;
    }

    /**
     * Runs on the main thread. It replaces the view, records System.nanoTime as the arrival time,
     * then bumps the revision.
     */
    public static void handle(OrderBoardPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            clientView = payload;
            clientReceivedAt = System.nanoTime();
            clientRevision++;
        });
    }

    /**
     * Unlike handle, runs on the caller's thread and leaves clientReceivedAt unchanged, so that
     * time still belongs to the last received payload.
     */
    public static void clearClient() {
        clientView = new OrderBoardPayload(List.of(), ReportView.NONE);
        clientRevision++;
    }
}

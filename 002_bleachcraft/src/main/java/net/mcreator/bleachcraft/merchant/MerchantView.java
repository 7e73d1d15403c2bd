/*
 * Carries one merchant screen snapshot from the server to the client. of flattens MerchantRules
 * rows into RowData primitives and freezes the list. write and read encode the fields in one fixed
 * order, so adding, removing or reordering a field means changing both methods together. Both
 * sides cap the row count at MAX_ROWS and the strings at 64 or 128 characters.
 */
package net.mcreator.bleachcraft.merchant;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * The immutable picture of one merchant for one player at one moment: the
 * rows from {@link MerchantRules#view} plus display data. The server builds
 * it and the packet transports it.
 */
public record MerchantView(
        int entityId,
        String merchantId,
        String name,
        long now,
        long refillAt,
        long souls,
        List<RowData> rows) {

    /** Upper bound on rows written to or read from the wire. */
    public static final int MAX_ROWS = 64;

    /** One row of the picture, primitives only. */
    public record RowData(
            String id,
            boolean virtual,
            String key,
            int count,
            int price,
            int max,
            int remaining,
            int state,          // MerchantRules.State ordinal
            boolean playerScope,
            boolean unique,
            boolean once,
            int held) {

        /**
         * Decodes the ordinal received over the wire. An out-of-range value such as -1 or 99 falls
         * back to SOLD_OUT instead of throwing.
         */
        public MerchantRules.State stateValue() {
            MerchantRules.State[] all = MerchantRules.State.values();
            return state >= 0 && state < all.length ? all[state]
                    : MerchantRules.State.SOLD_OUT;
        }

        public static RowData of(MerchantRules.Row row) {
            MerchantRules.Give g = row.give();
            // count is the Give's amount per bought unit, which Account.give multiplies by qty;
            // max, remaining and held come from the row itself.
            return new RowData(row.id(), g.isVirtual(), g.key(), g.count(),
                    row.price(), row.max(), row.remaining(), row.state().ordinal(),
                    row.playerScope(), row.unique(), row.once(), row.held());
        }
    }

    public static MerchantView of(int entityId, MerchantRules.Merchant def, long now,
                                  long refillAt, long souls, List<MerchantRules.Row> rows) {
        List<RowData> data = new ArrayList<>();
        for (MerchantRules.Row r : rows) {
            data.add(RowData.of(r));
        }
        // List.copyOf makes the rows immutable, so the view cannot change after it is built.
        return new MerchantView(entityId, def.id(), def.name(), now, refillAt, souls,
                List.copyOf(data));
    }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        // Merchant ids are capped at 64 characters and names at 128; the readUtf limits in read
        // must stay equal to these.
        buf.writeUtf(merchantId, 64);
        buf.writeUtf(name, 128);
        // now and refillAt are written as fixed 8-byte longs, while souls is written as a
        // var-long.
        buf.writeLong(now);
        buf.writeLong(refillAt);
        buf.writeVarLong(souls);
        // Rows past MAX_ROWS are dropped. With 70 rows only the first 64 are sent, and the count
        // written is 64, so read stays aligned.
        int n = Math.min(rows.size(), MAX_ROWS);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            RowData r = rows.get(i);
            buf.writeUtf(r.id(), 64);
            buf.writeBoolean(r.virtual());
            buf.writeUtf(r.key(), 128);
            buf.writeVarInt(r.count());
            buf.writeVarInt(r.price());
            buf.writeVarInt(r.max());
            buf.writeVarInt(r.remaining());
            buf.writeVarInt(r.state());
            buf.writeBoolean(r.playerScope());
            buf.writeBoolean(r.unique());
            buf.writeBoolean(r.once());
            buf.writeVarInt(r.held());
        }
    }

    public static MerchantView read(RegistryFriendlyByteBuf buf) {
        int entityId = buf.readVarInt();
        String merchantId = buf.readUtf(64);
        String name = buf.readUtf(128);
        long now = buf.readLong();
        long refillAt = buf.readLong();
        long souls = buf.readVarLong();
        // Capping again stops a larger incoming count from making this side allocate or loop past
        // MAX_ROWS.
        int n = Math.min(buf.readVarInt(), MAX_ROWS);
        List<RowData> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so these reads consume the buffer in the
            // order write produced: id, virtual, key, count, price, max, remaining, state,
            // playerScope, unique, once, held.
            rows.add(new RowData(buf.readUtf(64), buf.readBoolean(), buf.readUtf(128),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readBoolean(), buf.readBoolean(),
                    buf.readBoolean(), buf.readVarInt()));
        }
        return new MerchantView(entityId, merchantId, name, now, refillAt, souls, List.copyOf(rows));
    }
}

/*
 * Reports a damage dummy's totals with a per-ability breakdown and a per-player leaderboard. The
 * compact constructor normalizes every instance: negative amounts become zero, each list keeps at
 * most 8 entries, and labels are stripped of double quotes, trimmed, given a fallback and cut to
 * 128 characters. `write` sends each list as a count followed by its entries; decoding caps each
 * count at 8 and rebuilds through the same constructor. The client overlay is reached by
 * reflection.
 */
package net.mcreator.bleachcraft.network;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DamageDummyStatsS2CPayload(
        int dummyEntityId,
        float totalDamage,
        float dps,
        List<BreakdownEntry> breakdown,
        List<LeaderboardEntry> leaderboard
) implements CustomPacketPayload {
    /**
     * Shared by `clean`, `writeUtf` and `readUtf`, so a cleaned label always fits the wire limit.
     */
    private static final int MAX_LABEL_LENGTH = 128;
    private static final int MAX_ENTRIES = 8;

    public static final Type<DamageDummyStatsS2CPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "damage_dummy_stats"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DamageDummyStatsS2CPayload> STREAM_CODEC = CustomPacketPayload.codec(DamageDummyStatsS2CPayload::write, DamageDummyStatsS2CPayload::new);

    /**
     * After this, both lists are unmodifiable, non-null and at most MAX_ENTRIES long, which
     * `write` relies on.
     */
    public DamageDummyStatsS2CPayload {
        totalDamage = Math.max(0f, totalDamage);
        dps = Math.max(0f, dps);
        breakdown = limitBreakdown(breakdown);
        leaderboard = limitLeaderboard(leaderboard);
    }

    public DamageDummyStatsS2CPayload(RegistryFriendlyByteBuf buffer) {
        // Arguments are read left to right in the order `write` produced them.
        this(buffer.readVarInt(), buffer.readFloat(), buffer.readFloat(), readBreakdown(buffer), readLeaderboard(buffer));
    }

    public static void handle(DamageDummyStatsS2CPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> applyOnClient(payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(dummyEntityId);
        buffer.writeFloat(totalDamage);
        buffer.writeFloat(dps);

        buffer.writeVarInt(breakdown.size());
        for (BreakdownEntry entry : breakdown) {
            buffer.writeUtf(entry.label(), MAX_LABEL_LENGTH);
            buffer.writeFloat(entry.damage());
        }

        buffer.writeVarInt(leaderboard.size());
        for (LeaderboardEntry entry : leaderboard) {
            buffer.writeUtf(entry.playerName(), MAX_LABEL_LENGTH);
            buffer.writeFloat(entry.dps());
            buffer.writeFloat(entry.totalDamage());
        }
    }

    private static List<BreakdownEntry> readBreakdown(RegistryFriendlyByteBuf buffer) {
        // The sent count is capped at MAX_ENTRIES before the list is sized.
        int size = Math.min(buffer.readVarInt(), MAX_ENTRIES);
        List<BreakdownEntry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) entries.add(new BreakdownEntry(buffer.readUtf(MAX_LABEL_LENGTH), buffer.readFloat()));
        return entries;
    }

    private static List<LeaderboardEntry> readLeaderboard(RegistryFriendlyByteBuf buffer) {
        int size = Math.min(buffer.readVarInt(), MAX_ENTRIES);
        List<LeaderboardEntry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) entries.add(new LeaderboardEntry(buffer.readUtf(MAX_LABEL_LENGTH), buffer.readFloat(), buffer.readFloat()));
        return entries;
    }

    /**
     * Passes the payload to the overlay state's `onDummyStatsPacket`; reflection failures are
     * logged, not rethrown.
     */
    private static void applyOnClient(DamageDummyStatsS2CPayload payload) {
        try {
            Class<?> client = Class.forName("net.mcreator.bleachcraft.client.render.overlay.DamageFeedbackClientState");
            client.getMethod("onDummyStatsPacket", DamageDummyStatsS2CPayload.class).invoke(null, payload);
        } catch (ReflectiveOperationException e) {
            BleachcraftMod.LOGGER.warn("Failed to apply damage dummy stats payload", e);
        }
    }

    /**
     * Null or empty becomes `List.of()`; otherwise the first eight entries are each cleaned into
     * an unmodifiable list.
     */
    private static List<BreakdownEntry> limitBreakdown(List<BreakdownEntry> entries) {
        if (entries == null || entries.isEmpty()) return List.of();
        return entries.stream().limit(MAX_ENTRIES).map(BreakdownEntry::cleaned).toList();
    }

    private static List<LeaderboardEntry> limitLeaderboard(List<LeaderboardEntry> entries) {
        if (entries == null || entries.isEmpty()) return List.of();
        return entries.stream().limit(MAX_ENTRIES).map(LeaderboardEntry::cleaned).toList();
    }

    /**
     * Quotes are removed before trimming, so `"  \"Zangetsu\" "` becomes `Zangetsu`; null, or text
     * that is empty after cleaning, yields the fallback, and anything longer is cut to its first
     * maxLength characters.
     */
    private static String clean(String value, int maxLength, String fallback) {
        String clean = value == null ? fallback : value.replace("\"", "").trim();
        if (clean.isEmpty()) clean = fallback;
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * A cleaned entry uses "Ability" for a missing label and never has negative damage.
     */
    public record BreakdownEntry(String label, float damage) {
        private BreakdownEntry cleaned() {
            return new BreakdownEntry(clean(label, MAX_LABEL_LENGTH, "Ability"), Math.max(0f, damage));
        }
    }

    /**
     * A cleaned entry uses "Unknown" for a missing name and floors both amounts at zero.
     */
    public record LeaderboardEntry(String playerName, float dps, float totalDamage) {
        private LeaderboardEntry cleaned() {
            return new LeaderboardEntry(clean(playerName, MAX_LABEL_LENGTH, "Unknown"), Math.max(0f, dps), Math.max(0f, totalDamage));
        }
    }
}

/*
 * Carries a server-to-client adaptation offer: a choosing flag, up to five cards and a list of
 * kept ids. The compact constructors normalize every value, so null lists and out-of-range numbers
 * never reach the wire. write and the private buffer constructor must keep the same field order:
 * flag, card count, each card's fields, then the kept strings. On receipt, handle queues work and
 * reflectively calls a static accept method on a client class, logging a warning if that fails.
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

/** The S2C adaptation event. {@code choosing} tells the client whether the cards are offered for
 *  picking; {@code kept} lists the ids that were kept. Cards are capped at {@link #MAX_CARDS}. */
public record ArrancarAdaptationsPayload(boolean choosing, List<Card> cards, List<String> kept)
        implements CustomPacketPayload {

    /** One rolled adaptation as the player sees it. */
    public record Card(String id, int tier, String kind, String variant, List<String> traits, int more) {
        public Card {
            // Null strings become defaults so that write never passes null to writeUtf.
            id = id == null ? "" : id;
            // Tier is clamped into 1..3, so 0 becomes 1 and 7 becomes 3.
            tier = Math.max(1, Math.min(3, tier));
            kind = kind == null ? "leaning" : kind;
            variant = variant == null ? "" : variant;
            // Keeps at most the first three traits, the same limit as MAX_TRAITS on decode.
            traits = traits == null ? List.of() : List.copyOf(traits.subList(0, Math.min(MAX_TRAITS, traits.size())));
            // A negative count of extra traits becomes 0.
            more = Math.max(0, more);
        }
    }

    public static final int MAX_CARDS = 5;
    public static final int MAX_TRAITS = 3;

    public static final CustomPacketPayload.Type<ArrancarAdaptationsPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "arrancar_adaptations"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ArrancarAdaptationsPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ArrancarAdaptationsPayload::write, ArrancarAdaptationsPayload::new);

    public ArrancarAdaptationsPayload {
        // Only the first MAX_CARDS cards are kept, so seven cards become five; List.copyOf returns
        // an unmodifiable list and rejects null elements.
        cards = cards == null ? List.of() : List.copyOf(cards.subList(0, Math.min(MAX_CARDS, cards.size())));
        // A null list becomes empty, and the copy is unmodifiable.
        kept = kept == null ? List.of() : List.copyOf(kept);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private ArrancarAdaptationsPayload(RegistryFriendlyByteBuf buffer) {
        // The reads follow write's order, and decoding accepts at most MAX_CARDS kept ids.
        this(buffer.readBoolean(), readCards(buffer), readStrings(buffer, MAX_CARDS));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(choosing);
        buffer.writeVarInt(cards.size());
        for (Card card : cards) {
            // These length limits (64, 16, 64) match the readUtf limits in readCards, so a string
            // that passes the write limit also passes on read.
            buffer.writeUtf(card.id(), 64);
            buffer.writeVarInt(card.tier());
            buffer.writeUtf(card.kind(), 16);
            buffer.writeUtf(card.variant(), 64);
            writeStrings(buffer, card.traits());
            buffer.writeVarInt(card.more());
        }
        writeStrings(buffer, kept);
    }

    private static List<Card> readCards(RegistryFriendlyByteBuf buffer) {
        // A negative wire count reads as zero cards, and a count of 9 reads only five.
        int n = Math.min(MAX_CARDS, Math.max(0, buffer.readVarInt()));
        List<Card> cards = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            cards.add(new Card(buffer.readUtf(64), buffer.readVarInt(), buffer.readUtf(16),
                    buffer.readUtf(64), readStrings(buffer, MAX_TRAITS), buffer.readVarInt()));
        }
        return cards;
    }

    private static void writeStrings(RegistryFriendlyByteBuf buffer, List<String> values) {
        buffer.writeVarInt(values.size());
        for (String value : values) {
            // Each string is limited to 96 characters, the same limit readStrings uses.
            buffer.writeUtf(value, 96);
        }
    }

    private static List<String> readStrings(RegistryFriendlyByteBuf buffer, int max) {
        // The count is clamped to 0..max, so a count of 4 with a max of 3 reads three strings.
        int n = Math.min(max, Math.max(0, buffer.readVarInt()));
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(buffer.readUtf(96));
        }
        return out;
    }

    /** Dispatch reflectively so a dedicated server never loads the client-only screen class. */
    public static void handle(ArrancarAdaptationsPayload payload, IPayloadContext context) {
        // The lookup happens inside the queued task by class name, so code that never runs this
        // task never loads the client class.
        context.enqueueWork(() -> {
            try {
                Class<?> client = Class.forName(
                        "net.mcreator.bleachcraft.client.adaptation.ArrancarAdaptationClient");
                client.getMethod("accept", ArrancarAdaptationsPayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException e) {
                // InvocationTargetException is a ReflectiveOperationException, so an exception
                // thrown inside accept is also logged here and not rethrown.
                BleachcraftMod.LOGGER.warn("Failed to open the Arrancar Adaptations screen", e);
            }
        });
    }
}

package net.mcreator.bleachcraft.network;

import java.lang.reflect.Method;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C: one step of the element roll ceremony. The server draws the element and sends the
 * result (or a refusal message); the client only opens the ceremony screen with it.
 *
 * <p>{@code race} is the lab race key produced by {@link #labRace}, {@code elementId} the
 * lab id produced by {@link #labId}.
 */
public record ElementRollPayload(
        String race,
        String elementId,
        String rarity,
        long seed,
        int rerollsLeft,
        String previousId,
        String message,
        boolean resumed
) implements CustomPacketPayload {

    /** Lab race keys; arrancar are mapped to hollow before the lab branches. */
    private static final String SHINIGAMI = "shinigami";
    private static final String QUINCY = "quincy";
    private static final String HOLLOW = "hollow";

    /**
     * Cap on each short text field, used both when writing and when reading, so both sides of the
     * connection agree on the limit.
     */
    private static final int MAX_TEXT = 64;
    /** Upper bound for the message text. */
    private static final int MAX_MESSAGE = 256;

    public static final Type<ElementRollPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "element_roll"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ElementRollPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ElementRollPayload::write, ElementRollPayload::new);

    /**
     * Normalises the fields so the client never sees null strings and never a negative reroll
     * count; an empty race falls back to shinigami and an empty rarity to common.
     */
    public ElementRollPayload {
        race = race == null || race.isEmpty() ? SHINIGAMI : race;
        elementId = elementId == null ? "" : elementId;
        rarity = rarity == null || rarity.isEmpty() ? "common" : rarity;
        rerollsLeft = Math.max(0, rerollsLeft);
        previousId = previousId == null ? "" : previousId;
        // The message is clipped here, so write can send it without clipping; a longer message
        // would otherwise fail writeUtf at 256.
        message = message == null ? "" : clip(message, MAX_MESSAGE);
    }

    /**
     * Fields must be read in exactly the order write emits them; reordering either side breaks
     * decoding.
     */
    public ElementRollPayload(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readUtf(MAX_TEXT),
                buffer.readUtf(MAX_TEXT),
                buffer.readUtf(MAX_TEXT),
                buffer.readLong(),
                buffer.readVarInt(),
                buffer.readUtf(MAX_TEXT),
                buffer.readUtf(MAX_MESSAGE),
                buffer.readBoolean()
        );
    }

    /**
     * A roll result without an element that only carries the refusal message.
     */
    public static ElementRollPayload refused(String race, int rerollsLeft, String previousId, String message) {
        // An empty elementId together with seed 0 marks a refusal; the message carries the reason.
        return new ElementRollPayload(race, "", "common", 0L, rerollsLeft, previousId, message, false);
    }

    /**
     * Game race → lab race key. Vizard counts as shinigami, arrancar and hollow as hollow,
     * quincy stays quincy; everything else is shinigami.
     */
    public static String labRace(String rawRace, String rawRank, double arrancarStage) {
        // Vizard is checked on the raw text before the resolver runs, so a raw race such as
        // "Vizard" maps to shinigami whatever the resolver returns.
        String raw = rawRace == null ? "" : rawRace.toLowerCase(java.util.Locale.ROOT);
        if (raw.contains("vizard")) {
            return SHINIGAMI;
        }
        String race = RaceStateResolver.resolveEffectiveRace(rawRace, rawRank, arrancarStage);
        if (QUINCY.equals(race)) {
            return QUINCY;
        }
        if ("arrancar".equals(race) || "hollow".equals(race)) {
            return HOLLOW;
        }
        return SHINIGAMI;
    }

    /**
     * The game's raw element id → the lab's stable {@code labId}. Quincy ids map to V/D/E,
     * the other races keep a known id as is. Unknown ids give an empty string.
     */
    public static String labId(String race, String raw) {
        // Quotes and surrounding spaces are stripped first, so an input like "\" Los-Lobos \""
        // becomes "los_lobos" after the next step.
        String value = raw == null ? "" : raw.replace("\"", "").trim();
        if (value.isEmpty()) {
            return "";
        }
        // Case, hyphens and spaces are normalised so that spelling variants reach the same switch
        // case.
        String id = value.toLowerCase(java.util.Locale.ROOT).replace('-', '_').replace(' ', '_');
        // Quincy ids come out upper-case (V/D/E), while the other races keep the lower-case
        // normalised id.
        if (QUINCY.equals(race)) {
            return switch (id) {
                case "v", "visionary" -> "V";
                case "d", "deathdealing" -> "D";
                case "e", "explode" -> "E";
                default -> "";
            };
        }
        return switch (id) {
            case "senbonzakura", "zangetsu", "nozarashi", "sakanade", "hyorinmaru",
                 "pantera", "tiburon", "los_lobos" -> id;
            default -> "";
        };
    }

    /** Client: open the ceremony screen. */
    public static void handle(ElementRollPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> applyOnClient(payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // Each text is clipped before writing so that writeUtf never rejects a string longer than
        // 64 characters.
        buffer.writeUtf(clip(race, MAX_TEXT), MAX_TEXT);
        buffer.writeUtf(clip(elementId, MAX_TEXT), MAX_TEXT);
        buffer.writeUtf(clip(rarity, MAX_TEXT), MAX_TEXT);
        buffer.writeLong(seed);
        buffer.writeVarInt(rerollsLeft);
        buffer.writeUtf(clip(previousId, MAX_TEXT), MAX_TEXT);
        buffer.writeUtf(message, MAX_MESSAGE);
        buffer.writeBoolean(resumed);
    }

    private static String clip(String value, int max) {
        return value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * Reflective so that the client screen class stays out of the dedicated-server class graph.
     */
    private static void applyOnClient(ElementRollPayload payload) {
        try {
            // The screen class is looked up by name; if it is missing or its open signature
            // changes, only a warning is logged and no screen opens.
            Class<?> client = Class.forName("net.mcreator.bleachcraft.client.menu.ElementRollClient");
            // The parameter list must match open exactly, field for field and type for type, or
            // getMethod throws NoSuchMethodException.
            Method method = client.getMethod(
                    "open",
                    String.class,
                    String.class,
                    String.class,
                    long.class,
                    int.class,
                    String.class,
                    String.class,
                    boolean.class
            );
            method.invoke(null,
                    payload.race(),
                    payload.elementId(),
                    payload.rarity(),
                    payload.seed(),
                    payload.rerollsLeft(),
                    payload.previousId(),
                    payload.message(),
                    payload.resumed()
            );
        } catch (ReflectiveOperationException e) {
            BleachcraftMod.LOGGER.warn("Failed to open the element roll screen.", e);
        }
    }
}

/*
 * Carries up to four timed text lines to the client for a release callout and hands them to a
 * client-only class by reflection. Each Line cleans its own text and timing when it is built. The
 * outer constructor then caps the list length. Both steps run for payloads built locally and for
 * payloads decoded from the buffer, so every instance meets the same limits. The codec writes a
 * count followed by each line's text and three varints, and read consumes them in that order.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ShikaiReleasePayload(List<Line> lines) implements CustomPacketPayload {

    public static final int MAX_LINES = 4;
    public static final int MAX_TEXT = 64;

    public record Line(String text, int from, int to, int fade) {
        /**
         * Normalizes in dependency order: from first, then to relative to from, then fade relative
         * to both. For example from=10, to=4, fade=9 becomes to=11 and fade=clamp(9,1,1)=1.
         * From=0, to=40, fade=50 gives fade=20. Text longer than 64 characters is cut to its first
         * 64.
         */
        public Line {
            text = text == null ? "" : (text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text);
            from = Math.max(0, from);
            to = Math.max(from + 1, to);
            fade = Math.clamp(fade, 1, Math.max(1, (to - from) / 2));
        }
    }

    public static final CustomPacketPayload.Type<ShikaiReleasePayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "shikai_release"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ShikaiReleasePayload> STREAM_CODEC = CustomPacketPayload.codec(ShikaiReleasePayload::write, ShikaiReleasePayload::new);

    public ShikaiReleasePayload {
        // Keeps at most the first MAX_LINES entries as an unmodifiable copy. List.copyOf throws
        // NullPointerException if any kept element is null.
        lines = lines == null ? List.of() : List.copyOf(lines.subList(0, Math.min(MAX_LINES, lines.size())));
    }

    private ShikaiReleasePayload(RegistryFriendlyByteBuf buf) {
        this(read(buf));
    }

    private static List<Line> read(RegistryFriendlyByteBuf buf) {
        // Caps the count at the same limit the constructor enforces. A negative count reads no
        // lines.
        int count = Math.min(MAX_LINES, buf.readVarInt());
        List<Line> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++)
            result.add(new Line(buf.readUtf(MAX_TEXT), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        return result;
    }

    public static void handle(ShikaiReleasePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // Looks the client class up by name so this common class never links it directly.
                // Only a public static accept(ShikaiReleasePayload) method matches.
                Class.forName("net.mcreator.bleachcraft.client.ShikaiReleaseClient")
                        .getMethod("accept", ShikaiReleasePayload.class).invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException exception) {
                BleachcraftMod.LOGGER.warn("Failed to deliver the Shikai release callout", exception);
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(lines.size());
        for (Line line : lines) {
            buf.writeUtf(line.text(), MAX_TEXT);
            buf.writeVarInt(line.from());
            buf.writeVarInt(line.to());
            buf.writeVarInt(line.fade());
        }
    }
}

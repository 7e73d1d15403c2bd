/*
 * Sends the timed text lines of a Shikai release callout to the client, at most MAX_LINES of them.
 * Each Line is bounded in its own constructor, and the outer constructor caps and copies the list.
 * write and read mirror each other behind a count prefix, and handle gives the payload to a client
 * class by reflection on the game thread.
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

public record ShikaiReleasePayload(List<ShikaiReleasePayload.Line> lines) implements CustomPacketPayload {
	public static final int MAX_LINES = 4;
	public static final int MAX_TEXT = 64;
	public static final Type<ShikaiReleasePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "shikai_release"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ShikaiReleasePayload> STREAM_CODEC = CustomPacketPayload.codec(
			ShikaiReleasePayload::write, ShikaiReleasePayload::new);

	public record Line(String text, int from, int to, int fade) {
		public Line {
			// Text longer than MAX_TEXT is cut, which keeps it within the limit that write passes
			// to writeUtf.
			text = text == null ? "" : text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text;
			from = Math.max(0, from);
			to = Math.max(from + 1, to);
			// from is at least 0, to is at least from+1, and fade lies between 1 and half the
			// span. For example, from 10, to 40 and fade 20 give fade 15, while from -5 and to 3
			// give from 0 and fade 1.
			fade = Math.clamp(fade, 1, Math.max(1, (to - from) / 2));
		}
	}

	public ShikaiReleasePayload {
		// Lines beyond MAX_LINES are dropped. List.copyOf gives an unmodifiable copy and rejects
		// null elements.
		lines = lines == null ? List.of() : List.copyOf(lines.subList(0, Math.min(MAX_LINES, lines.size())));
	}

	private ShikaiReleasePayload(RegistryFriendlyByteBuf buffer) {
		this(read(buffer));
	}

	private static List<Line> read(RegistryFriendlyByteBuf buffer) {
		// The count is capped at MAX_LINES, and each Line that is read passes through the same
		// bounding constructor.
		int count = Math.min(MAX_LINES, buffer.readVarInt());
		List<Line> lines = new ArrayList<>(count);
		for (int i = 0; i < count; i++)
			lines.add(new Line(buffer.readUtf(MAX_TEXT), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt()));
		return lines;
	}

	public static void handle(ShikaiReleasePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.ShikaiReleaseClient").getMethod("accept",
						ShikaiReleasePayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver the Shikai release callout", exception);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(lines.size());
		for (Line line : lines) {
			buffer.writeUtf(line.text(), MAX_TEXT);
			buffer.writeVarInt(line.from());
			buffer.writeVarInt(line.to());
			buffer.writeVarInt(line.fade());
		}
	}
}

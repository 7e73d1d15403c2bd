/*
 * Carries a short list of tip line strings from server to client on the bleachcraft:voice_tip
 * channel, encoded as a var-int count followed by length-limited UTF strings. On arrival, handle
 * stores the payload in a static client view and increments a revision counter. Client code
 * polling clientView and clientRevision can then tell that a new batch arrived, even one equal to
 * the last.
 */
package net.mcreator.bleachcraft.world.tutorial;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Up to {@link #MAX_LINES} tip lines sent to the client. The most recently received payload is kept
 * as the client view, and a revision counter is bumped on each arrival.
 */
public record VoiceTipPayload(List<String> lines) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<VoiceTipPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "voice_tip"));
	public static final StreamCodec<RegistryFriendlyByteBuf, VoiceTipPayload> STREAM_CODEC = CustomPacketPayload.codec(VoiceTipPayload::write, VoiceTipPayload::read);

	static final int MAX_LINES = 6;
	static final int MAX_KEY = 128;

	private static volatile VoiceTipPayload clientView;
	private static volatile int clientRevision;

	public VoiceTipPayload {
		// Null becomes an empty list and entries past MAX_LINES are dropped, so a list of 8 keeps
		// its first 6; the copy is immutable, so write never sends more than 6 entries.
		lines = lines == null ? List.of() : List.copyOf(lines.subList(0, Math.min(MAX_LINES, lines.size())));
	}

	private static VoiceTipPayload read(RegistryFriendlyByteBuf buffer) {
		int count = Math.min(MAX_LINES, buffer.readVarInt());
		List<String> lines = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Each line is read with the same MAX_KEY character limit that write uses.
			lines.add(buffer.readUtf(MAX_KEY));
		}
		return new VoiceTipPayload(lines);
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(lines.size());
		for (String line : lines) {
			buffer.writeUtf(line, MAX_KEY);
		}
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static VoiceTipPayload clientView() {
		return clientView;
	}

	public static int clientRevision() {
		return clientRevision;
	}

	public static void handle(VoiceTipPayload payload, IPayloadContext context) {
		// The update is queued onto the main thread, so both static fields are changed there
		// rather than on the network thread.
		context.enqueueWork(() -> {
			clientView = payload;
			clientRevision++;
		});
	}
}

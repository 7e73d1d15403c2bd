/*
 * Carries one compass target from the server to the client and keeps the newest one in static
 * client state. The codec writes a presence flag first. An absent target writes nothing after it
 * and decodes to the shared NONE instance. Client code reads clientView and compares
 * clientRevision to notice a new target, including one made by clearClient.
 */
package net.mcreator.bleachcraft.story.quest;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-to-client compass target: the position the server resolved for the player's
 * tracked objective, or {@link #NONE}.
 */
public record QuestWaypointPayload(boolean present, String dimension, int x, int y,
		int z) implements CustomPacketPayload {
	public static final Type<QuestWaypointPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "quest_waypoint"));

	public static final StreamCodec<RegistryFriendlyByteBuf, QuestWaypointPayload> STREAM_CODEC = CustomPacketPayload.codec(
			(payload, buf) -> payload.write(buf),
			buf -> read(buf));

	public static final QuestWaypointPayload NONE = new QuestWaypointPayload(false, "",
			0, 0, 0);

	public QuestWaypointPayload {
		dimension = dimension == null ? "" : dimension;
	}

	private static QuestWaypointPayload read(RegistryFriendlyByteBuf buf) {
		// When the flag is false, NONE is returned whatever the sender's other fields held, so
		// every absent payload compares equal after decoding.
		if (!buf.readBoolean()) {
			return NONE;
		}
		return new QuestWaypointPayload(true, buf.readUtf(), buf.readVarInt(),
				buf.readVarInt(), buf.readVarInt());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeBoolean(present);
		if (!present) {
			return;
		}
		buf.writeUtf(dimension);
		buf.writeVarInt(x);
		buf.writeVarInt(y);
		buf.writeVarInt(z);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	// ─── client ───

	private static volatile QuestWaypointPayload clientView = NONE;
	private static volatile int clientRevision;

	public static QuestWaypointPayload clientView() {
		return clientView;
	}

	/** Bumped on every update so the compass can tell the target changed. */
	public static int clientRevision() {
		return clientRevision;
	}

	public static void clearClient() {
		clientView = NONE;
		clientRevision++;
	}

	public static void handle(QuestWaypointPayload payload, IPayloadContext context) {
		// The revision goes up even when the new payload equals the current one.
		context.enqueueWork(() -> {
			clientView = payload;
			clientRevision++;
		});
	}
}

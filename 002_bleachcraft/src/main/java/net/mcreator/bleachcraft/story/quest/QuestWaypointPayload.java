/*
 * Carries a player's quest destination from server to client and keeps the latest copy in shared
 * static fields. The codec writes a presence flag and, only when it is set, the dimension, the
 * three coordinates and the engaged flag. An absent waypoint therefore costs one boolean on the
 * wire and decodes to NONE. handle replaces clientView with the received payload and bumps
 * clientRevision, and clearClient does the same with NONE. Readers can spot a change by comparing
 * clientRevision with a value they saved earlier.
 */
package net.mcreator.bleachcraft.story.quest;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The player's active quest destination, mirrored from the server to the client.
 */
public record QuestWaypointPayload(boolean present, String dimension, int x, int y, int z, boolean engaged) implements CustomPacketPayload {
	public static final Type<QuestWaypointPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "quest_waypoint"));

	public static final StreamCodec<RegistryFriendlyByteBuf, QuestWaypointPayload> STREAM_CODEC = CustomPacketPayload.codec(QuestWaypointPayload::write, QuestWaypointPayload::read);

	/** Without engaged, which defaults to false. */
	public QuestWaypointPayload(boolean present, String dimension, int x, int y, int z) {
		this(present, dimension, x, y, z, false);
	}

	public static final QuestWaypointPayload NONE = new QuestWaypointPayload(false, "", 0, 0, 0);

	/**
	 * Replacing a null dimension here means write never hands null to writeUtf.
	 */
	public QuestWaypointPayload {
		dimension = dimension == null ? "" : dimension;
	}

	private static QuestWaypointPayload read(RegistryFriendlyByteBuf buffer) {
		if (!buffer.readBoolean())
			return NONE;
		// Java evaluates arguments left to right, so the reads match write's order: dimension, x,
		// y, z, engaged.
		return new QuestWaypointPayload(true, buffer.readUtf(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeBoolean(this.present);
		// An absent payload ends after its flag, so read gives NONE and its coordinates are not
		// kept.
		if (!this.present)
			return;
		buffer.writeUtf(this.dimension);
		buffer.writeVarInt(this.x);
		buffer.writeVarInt(this.y);
		buffer.writeVarInt(this.z);
		buffer.writeBoolean(this.engaged);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static volatile QuestWaypointPayload clientView = NONE;

	/** Bumped on every change so readers can tell when the view moved. */
	private static volatile int clientRevision;

	public static QuestWaypointPayload clientView() {
		return clientView;
	}

	public static int clientRevision() {
		return clientRevision;
	}

	/** Drops the client's destination. */
	public static void clearClient() {
		clientView = NONE;
		clientRevision++;
	}

	public static void handle(QuestWaypointPayload payload, IPayloadContext context) {
		// The view and revision are set inside the enqueued task rather than directly in the
		// handler.
		context.enqueueWork(() -> {
			clientView = payload;
			clientRevision++;
		});
	}
}

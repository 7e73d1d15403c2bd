/*
 * Reports the server's lock-on outcome to the client: whether a target is locked, its entity id
 * and UUID, and a status explaining the result. The compact constructor strips target data from
 * unlocked payloads, so only a locked payload carries an id and UUID. The factories locked and
 * clear build those two shapes. The handler passes all four fields to LockOnClientState on the
 * main thread. On the wire the order is a boolean, a varint id, an optional UUID, then a status
 * byte.
 */
package net.mcreator.bleachcraft.network;

import java.util.UUID;

import net.mcreator.bleachcraft.client.lockon.LockOnClientState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LockOnTargetS2CPayload(boolean locked, int entityId, UUID targetUuid, Status status) implements CustomPacketPayload {
	public enum Status {
		LOCKED,
		CLEARED,
		NO_TARGET,
		INVALID,
		OUT_OF_RANGE,
		LINE_OF_SIGHT
	}

	public static final Type<LockOnTargetS2CPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "lock_on_target_s2c"));
	public static final StreamCodec<RegistryFriendlyByteBuf, LockOnTargetS2CPayload> STREAM_CODEC = CustomPacketPayload.codec(
			LockOnTargetS2CPayload::write, LockOnTargetS2CPayload::new
	);

	public LockOnTargetS2CPayload {
		status = status == null ? Status.INVALID : status;
		// When unlocked, id and UUID are reset whatever the caller passed: new payload(false, 42,
		// uuid, LOCKED) ends with -1 and null.
		entityId = locked ? entityId : -1;
		targetUuid = locked ? targetUuid : null;
	}

	public LockOnTargetS2CPayload(RegistryFriendlyByteBuf buffer) {
		// Arguments are evaluated left to right, which matches write's order, and the compact
		// constructor then reapplies the unlocked reset to the decoded values.
		this(buffer.readBoolean(), buffer.readVarInt(), readOptionalUuid(buffer), readStatus(buffer));
	}

	public static LockOnTargetS2CPayload locked(int entityId, UUID targetUuid, Status status) {
		return new LockOnTargetS2CPayload(true, entityId, targetUuid, status);
	}

	public static LockOnTargetS2CPayload clear(Status status) {
		return new LockOnTargetS2CPayload(false, -1, null, status);
	}

	public static void handle(LockOnTargetS2CPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> LockOnClientState.handleSync(payload.locked(), payload.entityId(), payload.targetUuid(), payload.status()));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeBoolean(this.locked);
		buffer.writeVarInt(this.entityId);
		writeOptionalUuid(buffer, this.targetUuid);
		buffer.writeByte(this.status.ordinal());
	}

	private static void writeOptionalUuid(RegistryFriendlyByteBuf buffer, UUID uuid) {
		// A presence flag precedes the two longs, so a null UUID costs one byte and a present one
		// costs seventeen.
		buffer.writeBoolean(uuid != null);
		if (uuid != null) {
			buffer.writeLong(uuid.getMostSignificantBits());
			buffer.writeLong(uuid.getLeastSignificantBits());
		}
	}

	private static UUID readOptionalUuid(RegistryFriendlyByteBuf buffer) {
		if (!buffer.readBoolean()) {
			return null;
		}
		return new UUID(buffer.readLong(), buffer.readLong());
	}

	private static Status readStatus(RegistryFriendlyByteBuf buffer) {
		int ordinal = buffer.readUnsignedByte();
		Status[] statuses = Status.values();
		// An out-of-range ordinal maps to INVALID, the same fallback used for a null status.
		return ordinal >= 0 && ordinal < statuses.length ? statuses[ordinal] : Status.INVALID;
	}
}

/*
 * A server-to-client payload that replaces the client's status list for one entity. It writes the
 * entity id, a count, then nine fields for each status. The reader rebuilds the list in that same
 * order. Its handler stores the list in BleachStatusClientCache on the client thread. The compact
 * constructor turns null into an empty list and copies the rest, so the record never holds a list
 * the caller can change.
 */
package net.mcreator.bleachcraft.network;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.BleachStatusClientCache;
import net.mcreator.bleachcraft.combat.status.BleachStatusSnapshot;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: the visible statuses of one entity, replacing what the client held for it. */
public record BleachStatusSyncS2CPayload(int entityId, List<BleachStatusSnapshot> statuses) implements CustomPacketPayload {
	public static final Type<BleachStatusSyncS2CPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "bleach_status_sync"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BleachStatusSyncS2CPayload> STREAM_CODEC =
			CustomPacketPayload.codec(BleachStatusSyncS2CPayload::write, BleachStatusSyncS2CPayload::new);

	public BleachStatusSyncS2CPayload {
		// An empty list still replaces whatever the client held, which clears that entity's
		// statuses.
		statuses = statuses == null ? List.of() : List.copyOf(statuses);
	}

	private BleachStatusSyncS2CPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), readStatuses(buffer));
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
		// The count comes first so the reader knows how many nine-field entries follow.
		buffer.writeVarInt(statuses.size());
		for (BleachStatusSnapshot s : statuses) {
			// Field order here must match the BleachStatusSnapshot constructor arguments used in
			// readStatuses, entry for entry.
			buffer.writeUtf(s.getEntryKey());
			buffer.writeUtf(s.getTypeId());
			buffer.writeUtf(s.getSource());
			buffer.writeUtf(s.getDisplayName());
			buffer.writeUtf(s.getIcon());
			// Colour is written as a fixed four-byte int, unlike stacks and ticks, which use
			// varints.
			buffer.writeInt(s.getColor());
			buffer.writeVarInt(s.getStacks());
			buffer.writeVarInt(s.getRemainingTicks());
			buffer.writeBoolean(s.isVisible());
		}
	}

	private static List<BleachStatusSnapshot> readStatuses(RegistryFriendlyByteBuf buffer) {
		// The count decides both how many entries are read and the list's starting capacity.
		int count = buffer.readVarInt();
		List<BleachStatusSnapshot> statuses = new ArrayList<>(count);
		for (int i = 0; i < count; i++)
			statuses.add(new BleachStatusSnapshot(buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readUtf(),
					buffer.readUtf(), buffer.readInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean()));
		return statuses;
	}

	public static void handle(BleachStatusSyncS2CPayload payload, IPayloadContext context) {
		// Run on the client thread, where the cache is read.
		context.enqueueWork(() -> BleachStatusClientCache.setStatuses(payload.entityId(), payload.statuses()));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}

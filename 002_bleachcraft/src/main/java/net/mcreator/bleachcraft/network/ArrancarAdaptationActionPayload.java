/*
 * Client request about Arrancar adaptations. REQUEST asks the server to show the sender's choices,
 * and CHOOSE submits selected ids. The action travels as its enum ordinal, with unknown ordinals
 * decoding as REQUEST. Ids are capped at five both in the constructor and in the decoder, each at
 * most 64 characters. The handler runs on the main thread and forwards to ArrancarAdaptations for
 * server players only.
 */
package net.mcreator.bleachcraft.network;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.progression.adaptation.ArrancarAdaptations;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ArrancarAdaptationActionPayload(Action action, List<String> ids) implements CustomPacketPayload {
	public static final Type<ArrancarAdaptationActionPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "arrancar_adaptation_action"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ArrancarAdaptationActionPayload> STREAM_CODEC = CustomPacketPayload
			.codec(ArrancarAdaptationActionPayload::write, ArrancarAdaptationActionPayload::new);

	public ArrancarAdaptationActionPayload {
		action = action == null ? Action.REQUEST : action;
		// A null action becomes REQUEST. Example: seven ids keep only the first five; List.copyOf
		// makes the list immutable and rejects null elements.
		ids = ids == null ? List.of() : List.copyOf(ids.subList(0, Math.min(5, ids.size())));
	}

	private ArrancarAdaptationActionPayload(RegistryFriendlyByteBuf buffer) {
		this(readAction(buffer), readIds(buffer));
	}
	public static ArrancarAdaptationActionPayload request() { return new ArrancarAdaptationActionPayload(Action.REQUEST, List.of()); }
	public static ArrancarAdaptationActionPayload choose(List<String> ids) { return new ArrancarAdaptationActionPayload(Action.CHOOSE, ids); }

	private static Action readAction(RegistryFriendlyByteBuf buffer) {
		int ordinal = buffer.readVarInt();
		// Out-of-range ordinals such as -1 or 9 fall back to REQUEST, which only asks for the
		// choices to be shown.
		return ordinal >= 0 && ordinal < Action.values().length ? Action.values()[ordinal] : Action.REQUEST;
	}

	private static List<String> readIds(RegistryFriendlyByteBuf buffer) {
		// A negative count reads nothing, and a count above five reads only five strings.
		int count = Math.min(5, Math.max(0, buffer.readVarInt()));
		List<String> out = new ArrayList<>(count);
		for (int i = 0; i < count; i++)
			out.add(buffer.readUtf(64));
		return out;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		// The declaration order of Action is the wire format, so reordering the enum changes what
		// clients mean.
		buffer.writeVarInt(action.ordinal());
		buffer.writeVarInt(ids.size());
		for (String id : ids)
			buffer.writeUtf(id, 64);
	}

	public static void handle(ArrancarAdaptationActionPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player))
				return;
			switch (payload.action()) {
				case REQUEST -> ArrancarAdaptations.show(player);
				case CHOOSE -> ArrancarAdaptations.choose(player, payload.ids());
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Ordinals 0 and 1 are the encoded values.
	 */
	public enum Action { REQUEST, CHOOSE }
}

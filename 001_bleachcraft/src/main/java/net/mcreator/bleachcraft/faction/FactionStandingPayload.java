/*
 * Carries a character's four-faction loyalty spread from server to owning client, and keeps the
 * last received value in a static for client code to read. write and the private buffer
 * constructor form the stream codec, so their field order must stay in step. register binds the
 * type, codec and handler for the server-to-client direction only, and handle defers the static
 * update onto the client's main thread.
 */
package net.mcreator.bleachcraft.faction;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> owner: the character's overall four-faction loyalty spread. The
 * client holds the last-received value as a plain static the UI reads.
 */
@EventBusSubscriber(modid = "bleachcraft")
public record FactionStandingPayload(FactionLoyalty loyalty) implements CustomPacketPayload {
	/** Protocol version of the payload registrar. */
	static final String PROTOCOL = "1";
	public static final Type<FactionStandingPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "faction_standing"));

	public static final StreamCodec<RegistryFriendlyByteBuf, FactionStandingPayload> STREAM_CODEC =
			CustomPacketPayload.codec(FactionStandingPayload::write, FactionStandingPayload::new);

	/** A null spread becomes ZERO. */
	public FactionStandingPayload {
		// The buffer constructor also passes through here, so write never sees a null spread.
		loyalty = loyalty == null ? FactionLoyalty.ZERO : loyalty;
	}

	private FactionStandingPayload(RegistryFriendlyByteBuf buf) {
		// Reads follow write's order: shinigami, hollow, fullbringer, quincy; negative standings
		// still round-trip, at five bytes each.
		this(new FactionLoyalty(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(loyalty.shinigami());
		buf.writeVarInt(loyalty.hollow());
		buf.writeVarInt(loyalty.fullbringer());
		buf.writeVarInt(loyalty.quincy());
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/** Client-side last-received overall spread. */
	private static volatile FactionLoyalty clientView = FactionLoyalty.ZERO;

	public static FactionLoyalty clientView() {
		return clientView;
	}

	public static void handle(FactionStandingPayload payload, IPayloadContext context) {
		// Written through enqueueWork on the main thread; volatile lets readers on other threads
		// see the newest spread.
		context.enqueueWork(() -> clientView = payload.loyalty());
	}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		event.registrar(PROTOCOL).playToClient(TYPE, STREAM_CODEC, FactionStandingPayload::handle);
	}
}

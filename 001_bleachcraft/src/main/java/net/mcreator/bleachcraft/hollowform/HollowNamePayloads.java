/*
 * Defines the two custom packets of the hollow name prompt and registers them with the network
 * when the payload registration event fires. A client's Request is decoded on the server, moved
 * onto the main thread and passed to HollowNameReveal, either as a prompt request or as a name
 * submission. The server answers through reply with a Result, whose handler passes the flag and
 * status text to HollowNameClient.
 */
package net.mcreator.bleachcraft.hollowform;

import net.mcreator.bleachcraft.client.hollowform.HollowNameClient;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The two packets of the hollow name prompt: the client's request or
 * submission, and the server's result.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowNamePayloads {
	static final String PROTOCOL = "1";

	private HollowNamePayloads() {
	}

	/** Asks for the prompt ({@code submit} false) or submits a name, cut
	 * to 64 characters on the wire. */
	public record Request(boolean submit, String name)
			implements CustomPacketPayload {
		public static final Type<Request> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft",
				"hollow_name_request"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Request>
				STREAM_CODEC = CustomPacketPayload.codec(
				Request::write, Request::new);

		/**
		 * Turns a null name into an empty one, so write never hits a null; new Request(false,
		 * null) sends an empty name.
		 */
		public Request {
			name = name == null ? "" : name;
		}

		private Request(RegistryFriendlyByteBuf buf) {
			// The read limit of 64 matches the write limit, so any string this code writes decodes
			// on the other side.
			this(buf.readBoolean(), buf.readUtf(64));
		}

		private void write(RegistryFriendlyByteBuf buf) {
			buf.writeBoolean(submit);
			// The name is cut before writing because writeUtf fails on strings longer than its
			// limit; a 70-character name sends only its first 64 characters.
			String clamped = name.length() > 64
					? name.substring(0, 64)
					: name;
			buf.writeUtf(clamped, 64);
		}

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		static void handle(Request request, IPayloadContext context) {
			// Handling runs on the main thread through enqueueWork, and any packet whose sender is
			// not a server player is dropped.
			context.enqueueWork(() -> {
				if (!(context.player() instanceof ServerPlayer player)) {
					return;
				}
				if (request.submit()) {
					HollowNameReveal.submit(player, request.name());
				} else HollowNameReveal.request(player);
			});
		}
	}

	/** The server's answer to the client, with a status text. */
	public record Result(boolean ok, String status)
			implements CustomPacketPayload {
		public static final Type<Result> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft",
				"hollow_name_result"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Result>
				STREAM_CODEC = CustomPacketPayload.codec(
				Result::write, Result::new);

		public Result {
			status = status == null ? "" : status;
		}

		private Result(RegistryFriendlyByteBuf buf) {
			this(buf.readBoolean(), buf.readUtf(256));
		}

		private void write(RegistryFriendlyByteBuf buf) {
			buf.writeBoolean(ok);
			// Status is written without clamping against a 256 limit, so callers of reply must
			// keep it within 256 characters.
			buf.writeUtf(status, 256);
		}

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		static void handle(Result result, IPayloadContext context) {
			context.enqueueWork(() -> HollowNameClient.result(
					result.ok(), result.status()));
		}
	}

	static void reply(ServerPlayer player, boolean ok, String status) {
		PacketDistributor.sendToPlayer(player, new Result(ok, status));
	}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar(PROTOCOL);
		// Request is accepted only from clients and Result only from the server.
		registrar.playToServer(Request.TYPE, Request.STREAM_CODEC, Request::handle);
		registrar.playToClient(Result.TYPE, Result.STREAM_CODEC, Result::handle);
	}
}

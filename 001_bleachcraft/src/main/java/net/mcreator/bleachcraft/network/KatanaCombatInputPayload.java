/*
 * Sends one boolean of katana input from a client to the server. The codec reads and writes that
 * single flag, and `handle` runs on the server thread, passing the flag to
 * `KatanaCombatService.handleInput` only when the sender is a `ServerPlayer`.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.combat.katana.KatanaCombatService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record KatanaCombatInputPayload(boolean attack) implements CustomPacketPayload {
	public static final Type<KatanaCombatInputPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "katana_combat_input"));
	public static final StreamCodec<RegistryFriendlyByteBuf, KatanaCombatInputPayload> STREAM_CODEC =
			CustomPacketPayload.codec(KatanaCombatInputPayload::write, KatanaCombatInputPayload::new);

	public KatanaCombatInputPayload(RegistryFriendlyByteBuf buffer) { this(buffer.readBoolean()); }
	private void write(RegistryFriendlyByteBuf buffer) { buffer.writeBoolean(attack); }
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	public static void handle(KatanaCombatInputPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player player = context.player();
			// Payloads whose sender is not a `ServerPlayer` are ignored.
			if (player instanceof ServerPlayer serverPlayer)
				KatanaCombatService.handleInput(serverPlayer, payload.attack());
		});
	}
}

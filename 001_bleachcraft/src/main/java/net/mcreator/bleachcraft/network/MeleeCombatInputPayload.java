/*
 * Sends a single melee input flag from client to server. The handler queues work on the main
 * thread and passes the flag to MeleeCombatService.handleInput for the sending ServerPlayer. The
 * flag is encoded as one boolean.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MeleeCombatInputPayload(boolean attack) implements CustomPacketPayload {
	public static final Type<MeleeCombatInputPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "melee_combat_input"));
	public static final StreamCodec<RegistryFriendlyByteBuf, MeleeCombatInputPayload> STREAM_CODEC = CustomPacketPayload.codec(
			MeleeCombatInputPayload::write, MeleeCombatInputPayload::new
	);

	public MeleeCombatInputPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readBoolean());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeBoolean(this.attack);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(MeleeCombatInputPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Input is ignored when the context player is not a ServerPlayer.
			if (context.player() instanceof ServerPlayer serverPlayer) {
				MeleeCombatService.handleInput(serverPlayer, payload.attack());
			}
		});
	}
}

/*
 * Signals that a client's player wants to attack in a Hollow form. The payload has no fields, so
 * StreamCodec.unit writes nothing and always decodes to the same instance.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.hollowform.HollowFormCombat;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A client's attack request from a Hollow form, resolved by
 * {@link net.mcreator.bleachcraft.hollowform.HollowFormCombat}. It carries no data:
 * the server decides everything about the attack.
 */
public record HollowFormAttackPayload() implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<HollowFormAttackPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_attack"));

	public static final StreamCodec<RegistryFriendlyByteBuf, HollowFormAttackPayload> STREAM_CODEC = StreamCodec.unit(
	new HollowFormAttackPayload());

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(HollowFormAttackPayload message, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Contexts without a server-side player are ignored; otherwise the request goes to
			// HollowFormCombat.requestAttack on the game thread.
			if (context.player() instanceof ServerPlayer player) HollowFormCombat.requestAttack(player);
		});
	}
}

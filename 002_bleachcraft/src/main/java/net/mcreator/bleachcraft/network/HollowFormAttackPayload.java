/*
 * Carries a fieldless client request for a Hollow form attack. The server passes it to
 * HollowFormCombat only when BattleInputPolicy accepts combat input from that player.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.combat.mode.BattleInputPolicy;
import net.mcreator.bleachcraft.hollowform.HollowFormCombat;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client request for a Hollow form attack, handled on the server. */
public record HollowFormAttackPayload() implements CustomPacketPayload {
	public static final Type<HollowFormAttackPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_attack"));

	/**
	 * The unit codec writes no bytes and decodes every packet to this one shared instance.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, HollowFormAttackPayload> STREAM_CODEC =
			StreamCodec.unit(new HollowFormAttackPayload());

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(HollowFormAttackPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Requests whose context player is not a server player are ignored.
			if (context.player() instanceof ServerPlayer player
					&& BattleInputPolicy.combatInput(player)) {
				HollowFormCombat.requestAttack(player);
			}
		});
	}
}

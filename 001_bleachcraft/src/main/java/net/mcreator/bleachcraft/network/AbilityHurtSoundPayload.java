/*
 * Carries a single entity id. On receipt, handle defers to the game thread via enqueueWork and has
 * AbilityHurtSound mark that entity muted at the receiving level's current game time.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AbilityHurtSoundPayload(int entityId) implements CustomPacketPayload {
	/**
	 * The same namespaced id must be registered on both ends for the payload to be routed to this
	 * codec.
	 */
	public static final Type<AbilityHurtSoundPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "ability_hurt_sound"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AbilityHurtSoundPayload> STREAM_CODEC =
			CustomPacketPayload.codec(AbilityHurtSoundPayload::write, AbilityHurtSoundPayload::new);

	private AbilityHurtSoundPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt());
	}

	public static void handle(AbilityHurtSoundPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			var player = context.player();
			// Without a player or level there is no game time to stamp, so the packet is dropped.
			if (player != null && player.level() != null) {
				AbilityHurtSound.markClientMute(payload.entityId(), player.level().getGameTime());
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
	}
}

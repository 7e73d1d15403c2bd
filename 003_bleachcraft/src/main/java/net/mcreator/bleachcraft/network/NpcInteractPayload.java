/*
 * Client request to interact with an entity by its network id, which the server checks again
 * before acting. The handler runs on the server thread and requires a living, non-spectator player
 * and a living entity within reach. It then routes to the human NPC key interaction, the maiden's
 * mob interaction, or a posted interact event for Interaction entities.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.story.maiden.MaidenEntity;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NpcInteractPayload(int entityId) implements CustomPacketPayload {
	public static final Type<NpcInteractPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "npc_interact"));
	public static final StreamCodec<RegistryFriendlyByteBuf, NpcInteractPayload> STREAM_CODEC = CustomPacketPayload.codec(NpcInteractPayload::write, NpcInteractPayload::new);
	/**
	 * Compared against squared distance, so 6 blocks means a limit of 36.
	 */
	public static final double REACH = 6.0D;

	public NpcInteractPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt());
	}

	public static void handle(NpcInteractPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()) {
				return;
			}
			Entity entity = player.level().getEntity(payload.entityId());
			// The entity is looked up only in the player's current level; a missing, dead or
			// distant entity drops the request silently.
			if (entity == null || !entity.isAlive() || player.distanceToSqr(entity) > REACH * REACH) {
				return;
			}
			// Entity types not listed here are ignored, and the two entity interactions always use
			// the main hand.
			if (entity instanceof HumanNpcEntity npc) {
				npc.interactByKey(player);
			} else if (entity instanceof MaidenEntity maiden) {
				maiden.mobInteract(player, InteractionHand.MAIN_HAND);
			} else if (entity instanceof Interaction) {
				NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, entity));
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Writes only the id, matching the single varint the buffer constructor reads.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
	}
}

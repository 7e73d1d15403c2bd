/*
 * Carries one player attachment, tagged by Kind, as an entity id plus an NBT body, and writes it
 * into the matching attachment of that player on arrival. Each static factory serializes a value
 * with its type's Serializer, and apply decodes with the same Serializer chosen by kind, so a
 * factory and its apply case must stay paired for each Kind. The wire order is enum, varint id,
 * then NBT; write and the buffer constructor mirror each other. Handling is deferred to the main
 * thread through enqueueWork.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionProgress;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.registry.BleachAttachments;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AttachmentSyncPayload(Kind kind, int entityId, CompoundTag data) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<AttachmentSyncPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "attachment_sync"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AttachmentSyncPayload> STREAM_CODEC = CustomPacketPayload.codec(AttachmentSyncPayload::write, AttachmentSyncPayload::new);

	/**
	 * Sent with writeEnum, so both sides must share the same constant order; reordering constants
	 * changes which attachment a received body is decoded into.
	 */
	public enum Kind {
		APPEARANCE,
		BEAST_EVOLUTION,
		MENOS_EVOLUTION,
		ADJUCHAS_EVOLUTION,
		VASTO_EVOLUTION
	}

	/**
	 * Reads fields in exactly the order write emits them. An absent NBT body becomes an empty tag
	 * rather than null.
	 */
	public AttachmentSyncPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readEnum(Kind.class), buffer.readVarInt(), readTag(buffer));
	}

	public static AttachmentSyncPayload appearance(int entityId, AppearanceVariables data, HolderLookup.Provider registries) {
		return new AttachmentSyncPayload(Kind.APPEARANCE, entityId, AttachmentPayloadSerialization.write(data, new AppearanceVariables.Serializer(), registries));
	}

	public static AttachmentSyncPayload beastEvolution(int entityId, BeastEvolutionProgress data, HolderLookup.Provider registries) {
		return new AttachmentSyncPayload(Kind.BEAST_EVOLUTION, entityId, AttachmentPayloadSerialization.write(data, new BeastEvolutionProgress.Serializer(), registries));
	}

	public static AttachmentSyncPayload menosEvolution(int entityId, MenosEvolutionProgress data, HolderLookup.Provider registries) {
		return new AttachmentSyncPayload(Kind.MENOS_EVOLUTION, entityId, AttachmentPayloadSerialization.write(data, new MenosEvolutionProgress.Serializer(), registries));
	}

	public static AttachmentSyncPayload adjuchasEvolution(int entityId, AdjuchasEvolutionProgress data, HolderLookup.Provider registries) {
		return new AttachmentSyncPayload(Kind.ADJUCHAS_EVOLUTION, entityId, AttachmentPayloadSerialization.write(data, new AdjuchasEvolutionProgress.Serializer(), registries));
	}

	public static AttachmentSyncPayload vastoEvolution(int entityId, VastoEvolutionProgress data, HolderLookup.Provider registries) {
		return new AttachmentSyncPayload(Kind.VASTO_EVOLUTION, entityId, AttachmentPayloadSerialization.write(data, new VastoEvolutionProgress.Serializer(), registries));
	}

	/**
	 * Looks the entity up in the receiver's level, and if that finds nothing but the id is the
	 * receiver's own, falls back to the receiver itself. Targets that are not players are ignored
	 * without any report.
	 */
	public static void handle(AttachmentSyncPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player receiver = context.player();
			Entity target = receiver.level().getEntity(payload.entityId());
			if (target == null && receiver.getId() == payload.entityId()) {
				target = receiver;
			}
			if (target instanceof Player player)
				payload.apply(player);
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeEnum(kind);
		buffer.writeVarInt(entityId);
		buffer.writeNbt(data);
	}

	/**
	 * Each case decodes with the serializer its factory used and replaces the whole attachment
	 * through setData rather than merging fields into the current value.
	 */
	private void apply(Player player) {
		switch (kind) {
			case APPEARANCE -> player.setData(BleachAttachments.APPEARANCE_VARIABLES, (AppearanceVariables) AttachmentPayloadSerialization.read(player, data, new AppearanceVariables.Serializer()));
			case BEAST_EVOLUTION -> player.setData(BleachAttachments.BEAST_EVOLUTION, (BeastEvolutionProgress) AttachmentPayloadSerialization.read(player, data, new BeastEvolutionProgress.Serializer()));
			case MENOS_EVOLUTION -> player.setData(BleachAttachments.MENOS_EVOLUTION, (MenosEvolutionProgress) AttachmentPayloadSerialization.read(player, data, new MenosEvolutionProgress.Serializer()));
			case ADJUCHAS_EVOLUTION -> player.setData(BleachAttachments.ADJUCHAS_EVOLUTION, (AdjuchasEvolutionProgress) AttachmentPayloadSerialization.read(player, data, new AdjuchasEvolutionProgress.Serializer()));
			case VASTO_EVOLUTION -> player.setData(BleachAttachments.VASTO_EVOLUTION, (VastoEvolutionProgress) AttachmentPayloadSerialization.read(player, data, new VastoEvolutionProgress.Serializer()));
		}
	}

	/**
	 * readNbt can yield null. Substituting an empty CompoundTag keeps data non-null, so apply
	 * never hands null to a serializer.
	 */
	private static CompoundTag readTag(RegistryFriendlyByteBuf buffer) {
		CompoundTag tag = buffer.readNbt();
		return tag == null ? new CompoundTag() : tag;
	}
}

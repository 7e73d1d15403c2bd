/*
 * Sends one player attachment to clients as a kind, an entity id and the attachment serialized to
 * a CompoundTag. On the server, each static factory pairs one Kind with its serializer type. On
 * the client, handle resolves the local player, looks up the entity by id and passes the data to
 * apply. apply decodes the data with the serializer of the same type and stores the result through
 * setData under the matching attachment. The wire order is the enum, a varint id, then NBT, and
 * write and the buffer constructor must keep it.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionProgress;
import net.mcreator.bleachcraft.client.network.ClientAttachmentSyncReceiver;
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

/**
 * S2C: push one player attachment's current state to clients so client-side code can read it.
 * The data travels as a serializer-encoded {@link CompoundTag} — adding a synced attachment is
 * one {@link Kind} value, one static factory and one case in {@code apply}.
 */
public record AttachmentSyncPayload(Kind kind, int entityId, CompoundTag data)
        implements CustomPacketPayload {

    /**
     * writeEnum and readEnum send the constant's ordinal, so reordering or inserting constants
     * changes what each wire value means.
     */
    public enum Kind {
        APPEARANCE,
        BEAST_EVOLUTION,
        MENOS_EVOLUTION,
        ADJUCHAS_EVOLUTION,
        VASTO_EVOLUTION
    }

    public static final CustomPacketPayload.Type<AttachmentSyncPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "attachment_sync"));

    /**
     * The codec pairs write with the buffer constructor, so the two must read and write fields in
     * the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AttachmentSyncPayload> STREAM_CODEC =
            CustomPacketPayload.codec(AttachmentSyncPayload::write, AttachmentSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public AttachmentSyncPayload(RegistryFriendlyByteBuf buffer) {
        // The reads mirror write: kind, entity id, then the tag.
        this(buffer.readEnum(Kind.class), buffer.readVarInt(), readTag(buffer));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeEnum(kind);
        buffer.writeVarInt(entityId);
        buffer.writeNbt(data);
    }

    private static CompoundTag readTag(RegistryFriendlyByteBuf buffer) {
        CompoundTag tag = buffer.readNbt();
        // readNbt can return null, which is replaced by an empty tag so apply never gets a null
        // data tag.
        return tag == null ? new CompoundTag() : tag;
    }

    /**
     * Each factory writes with a new serializer of one type, and the matching case in apply must
     * read with that same type.
     */
    public static AttachmentSyncPayload appearance(int entityId, AppearanceVariables data,
                                                   HolderLookup.Provider registries) {
        return new AttachmentSyncPayload(Kind.APPEARANCE, entityId,
                AttachmentPayloadSerialization.write(data, new AppearanceVariables.Serializer(), registries));
    }

    public static AttachmentSyncPayload beastEvolution(int entityId, BeastEvolutionProgress data,
                                                       HolderLookup.Provider registries) {
        return new AttachmentSyncPayload(Kind.BEAST_EVOLUTION, entityId,
                AttachmentPayloadSerialization.write(data, new BeastEvolutionProgress.Serializer(), registries));
    }

    public static AttachmentSyncPayload menosEvolution(int entityId, MenosEvolutionProgress data,
                                                       HolderLookup.Provider registries) {
        return new AttachmentSyncPayload(Kind.MENOS_EVOLUTION, entityId,
                AttachmentPayloadSerialization.write(data, new MenosEvolutionProgress.Serializer(), registries));
    }

    public static AttachmentSyncPayload adjuchasEvolution(int entityId, AdjuchasEvolutionProgress data,
                                                          HolderLookup.Provider registries) {
        return new AttachmentSyncPayload(Kind.ADJUCHAS_EVOLUTION, entityId,
                AttachmentPayloadSerialization.write(data, new AdjuchasEvolutionProgress.Serializer(), registries));
    }

    public static AttachmentSyncPayload vastoEvolution(int entityId, VastoEvolutionProgress data,
                                                       HolderLookup.Provider registries) {
        return new AttachmentSyncPayload(Kind.VASTO_EVOLUTION, entityId,
                AttachmentPayloadSerialization.write(data, new VastoEvolutionProgress.Serializer(), registries));
    }

    public static void handle(AttachmentSyncPayload payload, final IPayloadContext context) {
        // The receiving player is resolved through the client-only receiver class.
        Player receiver = ClientAttachmentSyncReceiver.resolve(context);
        if (receiver == null) {
            // No client player to apply the data to.
            return;
        }
        // The entity is looked up by id in the receiver's own level.
        Entity target = receiver.level().getEntity(payload.entityId());
        if (target == null) {
            // The local player may not be in its own client level's entity map; match by id.
            target = receiver.getId() == payload.entityId() ? receiver : null;
        }
        // Non-player entities and a failed lookup are ignored without any error.
        if (target instanceof Player player) {
            payload.apply(player);
        }
    }

    private void apply(Player player) {
        // The switch has no default branch, so a Kind with no case here is silently not applied.
        switch (kind) {
            case APPEARANCE -> player.setData(BleachAttachments.APPEARANCE_VARIABLES,
                    AttachmentPayloadSerialization.read(player, data, new AppearanceVariables.Serializer()));
            case BEAST_EVOLUTION -> player.setData(BleachAttachments.BEAST_EVOLUTION,
                    AttachmentPayloadSerialization.read(player, data, new BeastEvolutionProgress.Serializer()));
            case MENOS_EVOLUTION -> player.setData(BleachAttachments.MENOS_EVOLUTION,
                    AttachmentPayloadSerialization.read(player, data, new MenosEvolutionProgress.Serializer()));
            case ADJUCHAS_EVOLUTION -> player.setData(BleachAttachments.ADJUCHAS_EVOLUTION,
                    AttachmentPayloadSerialization.read(player, data, new AdjuchasEvolutionProgress.Serializer()));
            case VASTO_EVOLUTION -> player.setData(BleachAttachments.VASTO_EVOLUTION,
                    AttachmentPayloadSerialization.read(player, data, new VastoEvolutionProgress.Serializer()));
        }
    }
}

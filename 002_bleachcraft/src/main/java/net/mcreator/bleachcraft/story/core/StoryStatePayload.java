/*
 * Carries a player's story-state NBT tag from server to client and keeps the newest one as a
 * detached StoryState for client code to read. The stream codec writes and reads the tag as NBT.
 * handle queues work that nests a copy of the tag under "bc_story_state", parses its "Character"
 * string as a UUID, then swaps the shared volatile view in one write.
 */
package net.mcreator.bleachcraft.story.core;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The player's story state as pushed to the client; {@link #clientView()} holds the
 * last one received.
 */
public record StoryStatePayload(CompoundTag tag) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StoryStatePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "story_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StoryStatePayload> STREAM_CODEC =
            CustomPacketPayload.codec(StoryStatePayload::write, StoryStatePayload::new);

    /** Last pushed view. Replaced wholesale per push; readers must tolerate staleness. */
    private static volatile StoryState clientView = StoryState.detached(new CompoundTag(), null);

    public StoryStatePayload {
        // A null tag becomes an empty one, so write and handle never dereference null.
        tag = tag == null ? new CompoundTag() : tag;
    }

    private StoryStatePayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readNbt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeNbt(tag);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static StoryState clientView() {
        return clientView;
    }

    public static void handle(StoryStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Nest the pushed tag under its save key.
            CompoundTag data = new CompoundTag();
            // Copying keeps the stored view from sharing the payload's tag.
            data.put("bc_story_state", payload.tag().copy());
            String character = payload.tag().getStringOr("Character", "");
            UUID cid = null;
            // An empty or unparsable Character value, such as "abc", leaves cid null instead of
            // failing the handler.
            try { cid = character.isEmpty() ? null : UUID.fromString(character); }
            catch (IllegalArgumentException ignored) { cid = null; }
            clientView = StoryState.detached(data, cid);
        });
    }
}

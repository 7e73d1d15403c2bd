package net.mcreator.bleachcraft.story.core;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The state-sync packet: the whole backing compound each time it is sent.
 * Every packet carries the full state and the client mirror holds no state of
 * its own, so the next packet always repairs the last one.
 */
public record StoryStatePayload(CompoundTag tag) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<StoryStatePayload> TYPE =
			new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "story_state"));

	public static final StreamCodec<RegistryFriendlyByteBuf, StoryStatePayload> STREAM_CODEC =
			CustomPacketPayload.codec(StoryStatePayload::write, StoryStatePayload::new);

	public StoryStatePayload {
		// A null tag, including one that fails to decode, becomes an empty compound, never null.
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

	/** The client mirror; a characterless view until the first packet lands. */
	private static volatile StoryState clientView = StoryState.detached(new CompoundTag(), null);

	public static StoryState clientView() {
		return clientView;
	}

	public static void handle(StoryStatePayload payload, IPayloadContext context) {
		// Runs on the client main thread, not the network thread.
		context.enqueueWork(() -> {
			CompoundTag data = new CompoundTag();
			// Copied so the mirror shares no tag with the packet.
			data.put(StoryState.KEY, payload.tag().copy());
			// The character stamped on the tag binds the mirror like the server's ledger
			String character = payload.tag().getStringOr(StoryState.CHARACTER, "");
			UUID id = null;
			try {
				// With a valid stamp, bind finds a matching root and keeps the payload as is. A
				// malformed stamp becomes null, mismatches the stamp and yields a fresh empty
				// root.
				id = character.isEmpty() ? null : UUID.fromString(character);
			} catch (IllegalArgumentException malformed) {
				// A corrupt stamp reads as characterless, never a crash
			}
			// The mirror is replaced whole. A caller still holding the previous view keeps reading
			// old state.
			clientView = StoryState.detached(data, id);
		});
	}
}

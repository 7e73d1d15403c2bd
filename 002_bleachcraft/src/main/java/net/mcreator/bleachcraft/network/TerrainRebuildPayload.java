/*
 * Carries one terrain-rebuild cue from server to client and hands it to TerrainRebuildClient on
 * the client's main thread. The codec writes kind, base tick, duration, centre, radius and then a
 * count-prefixed block list. The reading constructor consumes the same fields in the same order,
 * so write() and the reader must change together.
 */
package net.mcreator.bleachcraft.network;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.vfx.TerrainRebuildClient;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: a terrain scar being rebuilt. Kind 0 is the warning that shows sampled blocks
 * for ticks; kind 1 carries the ghosts that rise, each block starting start ticks after baseTick.
 */
public record TerrainRebuildPayload(int kind, long baseTick, int ticks, Vec3 centre, double radius, List<Block> blocks)
		implements CustomPacketPayload {
	/** A packed block position, a block state id and the block's start offset in ticks. */
	public record Block(long pos, int state, int start) {
	}

	/**
	 * Matches this payload to its channel id; both sides must register the same id for the codec
	 * to be used.
	 */
	public static final Type<TerrainRebuildPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "terrain_rebuild"));
	public static final StreamCodec<RegistryFriendlyByteBuf, TerrainRebuildPayload> STREAM_CODEC =
			CustomPacketPayload.codec(TerrainRebuildPayload::write, TerrainRebuildPayload::new);

	/**
	 * A null centre becomes Vec3.ZERO and null blocks become an empty list, so write() never meets
	 * a null; List.copyOf also detaches the record from the caller's list and rejects null
	 * entries.
	 */
	public TerrainRebuildPayload {
		centre = centre == null ? Vec3.ZERO : centre;
		blocks = blocks == null ? List.of() : List.copyOf(blocks);
	}

	private TerrainRebuildPayload(RegistryFriendlyByteBuf buffer) {
		// Java evaluates constructor arguments left to right, so the argument order here is the
		// wire order that write() produces.
		this(buffer.readVarInt(), buffer.readLong(), buffer.readVarInt(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readDouble(), readBlocks(buffer));
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(kind);
		buffer.writeLong(baseTick);
		buffer.writeVarInt(ticks);
		buffer.writeDouble(centre.x);
		buffer.writeDouble(centre.y);
		buffer.writeDouble(centre.z);
		buffer.writeDouble(radius);
		// The size prefix tells readBlocks how many entries follow; each entry is then a long
		// position and two varints.
		buffer.writeVarInt(blocks.size());
		for (Block b : blocks) {
			buffer.writeLong(b.pos());
			buffer.writeVarInt(b.state());
			buffer.writeVarInt(b.start());
		}
	}

	private static List<Block> readBlocks(RegistryFriendlyByteBuf buffer) {
		int count = buffer.readVarInt();
		// Presized to the announced count; an empty list arrives as count 0 and yields no entries.
		List<Block> blocks = new ArrayList<>(count);
		for (int i = 0; i < count; i++)
			blocks.add(new Block(buffer.readLong(), buffer.readVarInt(), buffer.readVarInt()));
		return blocks;
	}

	public static void handle(TerrainRebuildPayload payload, IPayloadContext context) {
		// enqueueWork defers the client update to the main thread instead of running it on the
		// network thread.
		context.enqueueWork(() -> TerrainRebuildClient.accept(payload));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}

/*
 * Describes a Shinso cut for the client as one of three kinds: RELEASE with an origin, tick and
 * yaw, CANCEL with only a caster, or PIECES carrying block pieces and dust. Each static factory
 * fills the fields its kind does not use with empties or zeros. write keeps pieces, blocks and
 * dust within bounds by truncating, while read enforces the same limits by throwing, so what write
 * emits stays within what read accepts. handle passes the result by reflection to a client class
 * on the game thread.
 */
package net.mcreator.bleachcraft.network;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ShinsoCutPayload(int kind, int casterId, long tick, Vec3 origin, float yaw, List<ShinsoCutPayload.Piece> pieces,
		List<ShinsoCutPayload.Dust> dust) implements CustomPacketPayload {
	public static final int RELEASE = 0, CANCEL = 1, PIECES = 2, MAX_PIECES = 512, MAX_BLOCKS = 8192, MAX_DUST = 256;
	public static final Type<ShinsoCutPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft",
			"shinso_cut"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ShinsoCutPayload> STREAM_CODEC = CustomPacketPayload.codec(
			ShinsoCutPayload::write, b -> read(b));
	/**
	 * Each int[] in blocks holds three values sent as single bytes and a fourth sent as a VarInt.
	 * drop is sent as at least 0.
	 */
	public record Piece(int x, int y, int z, float dx, float dz, double tick, float pivotX, float pivotZ, int drop,
			List<int[]> blocks) {}
	public record Dust(long pos, int state, float tick) {}

	public static ShinsoCutPayload release(int caster, long tick, Vec3 origin, float yaw) {
		return new ShinsoCutPayload(RELEASE, caster, tick, origin, yaw, List.of(), List.of());
	}
	public static ShinsoCutPayload cancel(int caster) {
		return new ShinsoCutPayload(CANCEL, caster, 0, Vec3.ZERO, 0, List.of(), List.of());
	}
	public static ShinsoCutPayload pieces(int caster, List<Piece> pieces, List<Dust> dust) {
		return new ShinsoCutPayload(PIECES, caster, 0, Vec3.ZERO, 0, pieces, dust);
	}

	private static ShinsoCutPayload read(RegistryFriendlyByteBuf b) {
		int kind = b.readVarInt(), caster = b.readVarInt();
		long tick = b.readVarLong();
		Vec3 origin = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
		float yaw = b.readFloat();
		int pieceCount = b.readVarInt();
		// A negative or oversized count aborts decoding with an exception before any list is
		// allocated.
		if (pieceCount < 0 || pieceCount > MAX_PIECES)
			throw new IllegalArgumentException("Too many Shinso pieces: " + pieceCount);
		List<Piece> pieces = new ArrayList<>(pieceCount); int blockTotal = 0;
		for (int i = 0; i < pieceCount; i++) {
			int x = b.readVarInt(), y = b.readVarInt(), z = b.readVarInt();
			float dx = b.readFloat(), dz = b.readFloat(); double at = b.readDouble();
			float px = b.readFloat(), pz = b.readFloat(); int drop = b.readVarInt(), blockCount = b.readVarInt();
			// The running total is checked after each addition, so the limit applies across all
			// pieces. Three pieces of 3000 blocks fail on the third, at a total of 9000.
			blockTotal += blockCount;
			if (blockCount < 0 || blockTotal > MAX_BLOCKS)
				throw new IllegalArgumentException("Too many Shinso piece blocks: " + blockTotal);
			List<int[]> blocks = new ArrayList<>(blockCount);
			for (int j = 0; j < blockCount; j++)
				blocks.add(new int[] { b.readUnsignedByte(), b.readUnsignedByte(), b.readUnsignedByte(), b.readVarInt() });
			pieces.add(new Piece(x, y, z, dx, dz, at, px, pz, drop, blocks));
		}
		int dustCount = b.readVarInt();
		if (dustCount < 0 || dustCount > MAX_DUST)
			throw new IllegalArgumentException("Too much Shinso dust: " + dustCount);
		List<Dust> dust = new ArrayList<>(dustCount);
		for (int i = 0; i < dustCount; i++) dust.add(new Dust(b.readLong(), b.readVarInt(), b.readFloat()));
		return new ShinsoCutPayload(kind, caster, tick, origin, yaw, pieces, dust);
	}

	private void write(RegistryFriendlyByteBuf b) {
		b.writeVarInt(kind); b.writeVarInt(casterId); b.writeVarLong(tick);
		b.writeDouble(origin.x); b.writeDouble(origin.y); b.writeDouble(origin.z); b.writeFloat(yaw);
		// Pieces are taken in order until one would exceed a limit, and then the loop stops. With
		// pieces of 5000, 4000 and 100 blocks, only the first is sent, even though the third would
		// fit.
		List<Piece> out = new ArrayList<>(); int blockTotal = 0;
		for (Piece p : pieces) {
			if (out.size() >= MAX_PIECES || blockTotal + p.blocks().size() > MAX_BLOCKS) break;
			out.add(p); blockTotal += p.blocks().size();
		}
		b.writeVarInt(out.size());
		for (Piece p : out) {
			b.writeVarInt(p.x()); b.writeVarInt(p.y()); b.writeVarInt(p.z()); b.writeFloat(p.dx()); b.writeFloat(p.dz());
			b.writeDouble(p.tick()); b.writeFloat(p.pivotX()); b.writeFloat(p.pivotZ()); b.writeVarInt(Math.max(0, p.drop()));
			b.writeVarInt(p.blocks().size());
			// The mask keeps only the low eight bits, so a value of 300 arrives as 44 and -1
			// arrives as 255.
			for (int[] d : p.blocks()) { b.writeByte(d[0] & 0xFF); b.writeByte(d[1] & 0xFF); b.writeByte(d[2] & 0xFF); b.writeVarInt(d[3]); }
		}
		// Dust entries beyond MAX_DUST are dropped from the end of the list.
		int dustCount = Math.min(dust.size(), MAX_DUST); b.writeVarInt(dustCount);
		for (int i = 0; i < dustCount; i++) { Dust d = dust.get(i); b.writeLong(d.pos()); b.writeVarInt(d.state()); b.writeFloat(d.tick()); }
	}

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

	public static void handle(ShinsoCutPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.vfx.ShinsoCutClient").getMethod("accept", ShinsoCutPayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException error) {
				BleachcraftMod.LOGGER.warn("Could not display the Shinso cut", error);
			}
		});
	}
}

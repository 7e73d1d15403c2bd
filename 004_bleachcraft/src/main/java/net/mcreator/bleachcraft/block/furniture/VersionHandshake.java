package net.mcreator.bleachcraft.block.furniture;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Empty payload whose type id carries the mod version. */
public record VersionHandshake() implements CustomPacketPayload {
	public static final StreamCodec<ByteBuf, VersionHandshake> CODEC = StreamCodec.unit(new VersionHandshake());
	/**
	 * Set by the first call to type(String), and null before that.
	 */
	private static Type<VersionHandshake> type;

	/** Built once from the first version given; later calls return that same type. */
	public static Type<VersionHandshake> type(String version) {
		if (type == null)
			type = new Type<>(FurnitureBlockFactory.id("version/" + version.replace('+', '_')));
		return type;
	}

	@Override
	public Type<VersionHandshake> type() {
		// Null until type(String) has been called.
		return type;
	}

	public static Component kick(String version) {
		return Component.literal("This server runs BleachCraft Blocks " + version + ", and your game has a different version.\n"
				+ "Update your BleachCraft modpack in the launcher, then join again.");
	}
}

/*
 * Carries one inner world's theme id, display name and 24-bit colour from server to client. of()
 * copies these from a pool world, and the codec writes and reads them in a fixed order. On
 * arrival, handle() opens the client reveal screen on the game thread by looking the screen up by
 * name.
 */
package net.mcreator.bleachcraft.story.arcs.inner;

import java.lang.reflect.Method;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C reveal of an inner world: theme id, display name, colour. The client
 * opens InnerWorldRevealScreen with these, looked up by reflection.
 */
public record InnerWorldRevealPayload(String themeId, String name, int colour) implements CustomPacketPayload {

	/**
	 * read and write share this limit, so both ends agree on the longest text either string may
	 * carry.
	 */
	private static final int MAX_TEXT = 64;

	public static final Type<InnerWorldRevealPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "inner_world_reveal"));

	public static final StreamCodec<RegistryFriendlyByteBuf, InnerWorldRevealPayload> STREAM_CODEC = CustomPacketPayload.codec(
			InnerWorldRevealPayload::write,
			InnerWorldRevealPayload::read);

	/**
	 * Applies to every instance, decoded ones included. Null text becomes empty, and colour keeps
	 * only its low 24 bits, so 0xFF336699 becomes 0x336699.
	 */
	public InnerWorldRevealPayload {
		themeId = themeId == null ? "" : themeId;
		name = name == null ? "" : name;
		colour &= 0xFFFFFF;
	}

	public static InnerWorldRevealPayload of(InnerWorldPool.World world) {
		return new InnerWorldRevealPayload(world.themeId(), world.name(), world.colour());
	}

	private static InnerWorldRevealPayload read(RegistryFriendlyByteBuf buffer) {
		// Fields must be read in the order write() puts them: theme id, name, colour.
		return new InnerWorldRevealPayload(buffer.readUtf(MAX_TEXT), buffer.readUtf(MAX_TEXT), buffer.readInt());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUtf(themeId, MAX_TEXT);
		buffer.writeUtf(name, MAX_TEXT);
		buffer.writeInt(colour);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(InnerWorldRevealPayload payload, IPayloadContext context) {
		// enqueueWork runs the screen opening on the game's main thread rather than the network
		// thread.
		context.enqueueWork(() -> {
			try {
				// The screen class is found by name at run time, so this common class has no
				// compile-time link to client code. open must be a public static method taking
				// (String, String, int), because invoke is given no receiver.
				Class<?> client = Class.forName("net.mcreator.bleachcraft.client.innerworld.InnerWorldRevealScreen");
				Method open = client.getMethod("open", String.class, String.class, int.class);
				open.invoke(null, payload.themeId(), payload.name(), payload.colour());
			} catch (ReflectiveOperationException exception) {
				// A missing class or method, or an exception thrown inside open, is logged as a
				// warning rather than rethrown, and no reveal opens.
				BleachcraftMod.LOGGER.warn("Could not open the inner world reveal.", exception);
			}
		});
	}
}

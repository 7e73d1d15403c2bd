/*
 * Describes a timed change of a holder's zanpakuto from one stack to another. The change runs over
 * the tick window from start to end(). Senders usually compute start with startAfter, which adds a
 * bounded delay to the current tick. The compact constructor copies the stacks and clamps the
 * timing for both locally built and decoded payloads. handle queues a reflective call to a static
 * accept method on a client class looked up by name.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ZanpakutoStageDissolvePayload(
		UUID holder,
		ItemStack from,
		ItemStack to,
		long start,
		int duration
) implements CustomPacketPayload {

	/**
	 * Caps the delay that startAfter adds. The constructor itself does not limit how far ahead
	 * start can be.
	 */
	public static final int MAX_DELAY = 600;
	public static final int MAX_DURATION = 200;

	public static final Type<ZanpakutoStageDissolvePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "zanpakuto_stage_dissolve"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ZanpakutoStageDissolvePayload> STREAM_CODEC =
			CustomPacketPayload.codec(ZanpakutoStageDissolvePayload::write, ZanpakutoStageDissolvePayload::new);

	public ZanpakutoStageDissolvePayload {
		// Copies are stored, so later changes to the caller's stacks do not affect the payload. A
		// null stack becomes EMPTY.
		from = from == null ? ItemStack.EMPTY : from.copy();
		to = to == null ? ItemStack.EMPTY : to.copy();
		// A negative start is raised to 0.
		start = Math.max(0L, start);
		// The duration is kept between 1 and 200 ticks; for example, 0 becomes 1 and 500 becomes
		// 200.
		duration = Math.clamp(duration, 1, MAX_DURATION);
	}

	private ZanpakutoStageDissolvePayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readUUID(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
				ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer), buffer.readVarLong(), buffer.readVarInt());
	}

	/**
	 * For example, now=1000 with a delay of 900 is capped to 1000+600=1600, and a delay of -5
	 * gives 1000.
	 */
	public static long startAfter(long now, int delayTicks) {
		return now + Math.clamp(delayTicks, 0, MAX_DELAY);
	}

	/**
	 * Always later than start because duration is at least 1; for example, start=1600 and
	 * duration=40 give 1640.
	 */
	public long end() {
		return this.start + this.duration;
	}

	/**
	 * The order must match the buffer constructor: UUID, two optional stacks, varlong start,
	 * varint duration.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUUID(this.holder);
		ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, this.from);
		ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, this.to);
		buffer.writeVarLong(this.start);
		buffer.writeVarInt(this.duration);
	}

	public static void handle(ZanpakutoStageDissolvePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.zanpakuto.ZanpakutoStageDissolveClient")
						.getMethod("accept", ZanpakutoStageDissolvePayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver the zanpakuto stage dissolve", exception);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}

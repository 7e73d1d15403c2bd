/*
 * Carries a client's control action and the record it concerns to the server, where the handler
 * passes it to ZombieConversion's store together with the sending player. On the wire the action
 * is one ordinal byte followed by the record UUID as two longs. Decoding runs through the
 * canonical constructor, so every instance, built locally or read, has a non-null action and
 * recordId.
 */
package net.mcreator.bleachcraft.network;

import java.util.UUID;

import net.mcreator.bleachcraft.ability.zombie.ZombieConversion;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The client's answer to {@link ZombieWheelPayload}: acknowledging the
 * screen opening, summoning a chosen record, or closing.
 *
 * <p>The action travels as its ordinal in a single byte.
 */
public record ZombieControlPayload(Action action, UUID recordId) implements CustomPacketPayload {

	/**
	 * Ordinals travel as a byte, so reordering or inserting constants changes what an already-sent
	 * byte means.
	 */
	public enum Action {
		OPEN_ACK, SUMMON, CLOSE
	}

	/**
	 * Used for recordId when the caller passes null, so write can always read its bits.
	 */
	private static final UUID NONE = new UUID(0L, 0L);

	public static final Type<ZombieControlPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "zombie_control"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ZombieControlPayload> STREAM_CODEC = CustomPacketPayload
			.codec(ZombieControlPayload::write, ZombieControlPayload::new);

	public ZombieControlPayload {
		action = action == null ? Action.CLOSE : action;
		recordId = recordId == null ? NONE : recordId;
	}

	/**
	 * Reads in write's order. readByte is signed, so a byte of 200 arrives as -56 and enumOf falls
	 * back to CLOSE, as it does for 3 or more.
	 */
	private ZombieControlPayload(RegistryFriendlyByteBuf buffer) {
		this(ZombieCuePayload.enumOf(Action.values(), buffer.readByte(), Action.CLOSE),
				new UUID(buffer.readLong(), buffer.readLong()));
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeByte(action.ordinal());
		buffer.writeLong(recordId.getMostSignificantBits());
		buffer.writeLong(recordId.getLeastSignificantBits());
	}

	/**
	 * Handled on the server thread, and only when sent by a server player.
	 */
	public static void handle(ZombieControlPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player contextPlayer = context.player();
			if (contextPlayer instanceof ServerPlayer player)
				ZombieConversion.store().onControl(player, payload);
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}

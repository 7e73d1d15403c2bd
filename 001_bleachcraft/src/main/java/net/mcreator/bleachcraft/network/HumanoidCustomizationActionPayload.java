/*
 * Carries customization requests from a client to the server. The factory methods pack an
 * `Action`, up to three integers, a session nonce and a sequence number into the record, and the
 * codec serializes them as a long followed by VarInts. `handle` runs on the server thread and
 * forwards the payload to `HumanoidCustomizationService` only when the sender is a `ServerPlayer`.
 * The payload gives `primary`, `secondary` and `tertiary` no meaning beyond what each factory
 * places in them.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.customization.HumanoidCustomizationService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HumanoidCustomizationActionPayload(long sessionNonce, int actionSequence,
		HumanoidCustomizationActionPayload.Action action,
		int primary, int secondary, int tertiary) implements CustomPacketPayload {

	public static final Type<HumanoidCustomizationActionPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "humanoid_customization_action"));
	public static final StreamCodec<RegistryFriendlyByteBuf, HumanoidCustomizationActionPayload>
			STREAM_CODEC = CustomPacketPayload.codec(HumanoidCustomizationActionPayload::write,
					HumanoidCustomizationActionPayload::new);

	/**
	 * An unknown action ordinal decodes to a null `action` instead of throwing, so code that
	 * receives a payload must allow for a null action. The three integer slots are read unbounded.
	 */
	public HumanoidCustomizationActionPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readLong(), buffer.readVarInt(), Action.fromOrdinal(buffer.readVarInt()),
				buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
	}

	/**
	 * Uses zero for the nonce and sequence and zero for all three values.
	 */
	public static HumanoidCustomizationActionPayload openFromInventory() {
		return new HumanoidCustomizationActionPayload(0L, 0, Action.OPEN_FROM_INVENTORY, 0, 0, 0);
	}

	/**
	 * Places the single value in `primary` and zeroes the other two slots.
	 */
	public static HumanoidCustomizationActionPayload value(long nonce, int sequence, Action action, int value) {
		return new HumanoidCustomizationActionPayload(nonce, sequence, action, value, 0, 0);
	}

	/**
	 * The channels go into the three slots unclamped, so any range check has to happen wherever
	 * the payload is consumed.
	 */
	public static HumanoidCustomizationActionPayload color(long nonce, int sequence, Action action,
			int red, int green, int blue) {
		return new HumanoidCustomizationActionPayload(nonce, sequence, action, red, green, blue);
	}

	/**
	 * Shifts the index up by one so that 0 can mean "none". For example, index -1 becomes 0 and
	 * index 2 becomes 3, and any index below -1 is also floored to 0.
	 */
	public static HumanoidCustomizationActionPayload optionalIndex(long nonce, int sequence, Action action, int index) {
		return new HumanoidCustomizationActionPayload(nonce, sequence, action, Math.max(0, index + 1), 0, 0);
	}

	public static HumanoidCustomizationActionPayload reroll(long nonce, int sequence, Action action) {
		return new HumanoidCustomizationActionPayload(nonce, sequence, action, 0, 0, 0);
	}

	public static HumanoidCustomizationActionPayload close(long nonce, int sequence) {
		return new HumanoidCustomizationActionPayload(nonce, sequence, Action.CLOSE_SESSION, 0, 0, 0);
	}

	public static void handle(HumanoidCustomizationActionPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// On a non-server player the payload is silently ignored.
			Player player = context.player();
			if (player instanceof ServerPlayer serverPlayer)
				HumanoidCustomizationService.handle(serverPlayer, payload);
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeLong(sessionNonce);
		buffer.writeVarInt(actionSequence);
		// A null action is written as -1, which `fromOrdinal` maps back to null.
		buffer.writeVarInt(action == null ? -1 : action.ordinal());
		buffer.writeVarInt(primary);
		buffer.writeVarInt(secondary);
		buffer.writeVarInt(tertiary);
	}

	/**
	 * The ordinals are the wire format, so both sides must share the same constant order, and
	 * reordering or inserting constants changes what existing ordinals mean.
	 */
	public enum Action {
		OPEN_FROM_INVENTORY,
		CLOSE_SESSION,
		SET_GENDER,
		SET_EYE_HEIGHT,
		SET_SKIN_PALETTE,
		REROLL_HAIR_TYPE,
		REROLL_HAIR_TYPE_2,
		REROLL_HAIR_COLOR_RANDOM,
		REROLL_HAIR_COLOR_NATURAL,
		REROLL_HAIR_2_COLOR_RANDOM,
		REROLL_HAIR_2_COLOR_NATURAL,
		REROLL_BOTH_HAIR_COLOR_RANDOM,
		REROLL_BOTH_HAIR_COLOR_NATURAL,
		REROLL_EYE_TYPE,
		REROLL_EYE_COLOR,
		REROLL_MOUTH_TYPE,
		SET_MARKING_SIZE,
		REROLL_MARKING_TYPE,
		REROLL_REIATSU_COLOR,
		SET_HAIR_TYPE,
		SET_HAIR_TYPE_2,
		SET_EYE_TYPE,
		SET_MOUTH_TYPE,
		SET_MARKING_TYPE,
		SET_HAIR_COLOR,
		SET_HAIR_2_COLOR,
		SET_EYE_COLOR,
		SET_SKIN_COLOR,
		SET_REIATSU_COLOR,
		SET_CHEST_HIDDEN,
		SET_HOLLOW_HOLE,
		SET_ARRANCAR_MASK,
		SET_REIATSU_SECONDARY_COLOR,
		SET_REIATSU_CORE_COLOR,
		SET_REIATSU_PALETTE_MODE;

		/**
		 * Groups the five actions that touch reiatsu colouring, including the reroll and the
		 * palette mode.
		 */
		public boolean isReiatsuColor() {
			return this == SET_REIATSU_COLOR || this == REROLL_REIATSU_COLOR
					|| this == SET_REIATSU_SECONDARY_COLOR || this == SET_REIATSU_CORE_COLOR
					|| this == SET_REIATSU_PALETTE_MODE;
		}
		/**
		 * Returns null for an out-of-range ordinal, for example -1 or `values.length`.
		 */
		static Action fromOrdinal(int ordinal) {
			Action[] values = values();
			return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
		}
	}
}

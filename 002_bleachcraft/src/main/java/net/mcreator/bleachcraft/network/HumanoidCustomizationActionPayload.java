/*
 * Carries one cosmetic customization command from a client to the server, where handle passes it
 * with the sending ServerPlayer to HumanoidCustomizationService.handle on the main thread. Each
 * message holds a session nonce, a sequence number, an Action and up to three int arguments whose
 * meaning depends on the action. The static factories fill these fields for value, color,
 * optional-index and no-argument commands. The action travels as its ordinal: a null action is
 * written as -1, and any ordinal outside the enum decodes back to null, which reaches the service
 * unchanged.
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

/** Client-to-server command for humanoid cosmetic customization. */
public record HumanoidCustomizationActionPayload(long sessionNonce, int actionSequence,
		HumanoidCustomizationActionPayload.Action action, int primary, int secondary, int tertiary)
		implements CustomPacketPayload {

	/**
	 * The customization command; sent by ordinal, and an unknown ordinal decodes
	 * to null.
	 */
	public enum Action {
		/**
		 * Adding a constant at the end keeps existing numbers, but inserting or reordering
		 * constants changes what every later number means on the wire.
		 */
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
		SET_REIATSU_PALETTE_MODE,
		SET_CUBE_FACE,
		REROLL_CUBE_FACE,
		SET_LASH_COLOR,
		SET_CUBE_HEAD;

		/**
		 * True for exactly five actions: the three reiatsu colour setters, the reiatsu reroll and
		 * the palette mode.
		 */
		public boolean isReiatsuColor() {
			return this == SET_REIATSU_COLOR
					|| this == REROLL_REIATSU_COLOR
					|| this == SET_REIATSU_SECONDARY_COLOR
					|| this == SET_REIATSU_CORE_COLOR
					|| this == SET_REIATSU_PALETTE_MODE;
		}

		static Action fromOrdinal(int ordinal) {
			Action[] values = values();
			// Negative or too-large ordinals such as -1 or 39 return null instead of throwing.
			return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
		}
	}

	public static final CustomPacketPayload.Type<HumanoidCustomizationActionPayload> TYPE =
			new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft",
					"humanoid_customization_action"));
	public static final StreamCodec<RegistryFriendlyByteBuf, HumanoidCustomizationActionPayload>
			STREAM_CODEC = CustomPacketPayload.codec(
					(message, buffer) -> message.write(buffer),
					HumanoidCustomizationActionPayload::new);

	public HumanoidCustomizationActionPayload(RegistryFriendlyByteBuf buffer) {
		// The arguments, nonce and sequence are read in write's order with no range checks; only
		// the action is checked, by fromOrdinal.
		this(buffer.readLong(), buffer.readVarInt(), Action.fromOrdinal(buffer.readVarInt()),
				buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
	}

	public static HumanoidCustomizationActionPayload openFromInventory() {
		return new HumanoidCustomizationActionPayload(0, 0, Action.OPEN_FROM_INVENTORY, 0, 0, 0);
	}

	public static HumanoidCustomizationActionPayload value(long nonce, int sequence,
			Action action, int value) {
		// A single-argument command puts its value in primary and leaves the other two at 0.
		return new HumanoidCustomizationActionPayload(nonce, sequence, action, value, 0, 0);
	}

	public static HumanoidCustomizationActionPayload color(long nonce, int sequence,
			Action action, int red, int green, int blue) {
		// The three colour channels go in primary, secondary and tertiary, in that order.
		return new HumanoidCustomizationActionPayload(nonce, sequence, action, red, green, blue);
	}

	public static HumanoidCustomizationActionPayload optionalIndex(long nonce,
			int sequence, Action action, int zeroBasedIndex) {
		// Shifts a zero-based index up by one: index 3 is sent as 4, while -1 and below all become
		// 0, a value no index of 0 or more produces.
		return new HumanoidCustomizationActionPayload(nonce, sequence, action,
				Math.max(0, zeroBasedIndex + 1), 0, 0);
	}

	public static HumanoidCustomizationActionPayload reroll(long nonce, int sequence,
			Action action) {
		return new HumanoidCustomizationActionPayload(nonce, sequence, action, 0, 0, 0);
	}

	public static HumanoidCustomizationActionPayload close(long nonce, int sequence) {
		return new HumanoidCustomizationActionPayload(nonce, sequence,
				Action.CLOSE_SESSION, 0, 0, 0);
	}

	public static void handle(HumanoidCustomizationActionPayload message,
			IPayloadContext context) {
		context.enqueueWork(() -> {
			Player contextPlayer = context.player();
			// Only a server-side player is handled; any other context player, null included, drops
			// the message.
			if (contextPlayer instanceof ServerPlayer player) {
				HumanoidCustomizationService.handle(player, message);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		// Written as a fixed eight-byte long and read back with readLong.
		buffer.writeLong(sessionNonce);
		buffer.writeVarInt(actionSequence);
		// -1 stands for null here, and fromOrdinal maps it, like any other out-of-range number,
		// back to null.
		buffer.writeVarInt(action == null ? -1 : action.ordinal());
		buffer.writeVarInt(primary);
		buffer.writeVarInt(secondary);
		buffer.writeVarInt(tertiary);
	}
}

/*
 * Swaps the contents of two battle move slots on the server so a player can reorder a loadout.
 * handle defers the work to the server thread and rejects slots that are out of range, identical
 * or locked at the player's level. It then exchanges the two Move fields and syncs the player's
 * variables. Skill eligibility is not rechecked, since only existing entries change places.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Swaps two hotbar slots for custom loadout reordering.
 *
 * <p>Indexes are 1..8 to match {@code Move1..Move8}.</p>
 */
public record LoadoutSwapPayload(int slotA, int slotB)
    implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<LoadoutSwapPayload> TYPE =
		new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "loadout_swap")
		);

	public static final StreamCodec<RegistryFriendlyByteBuf, LoadoutSwapPayload> STREAM_CODEC =
		CustomPacketPayload.codec(
			(payload, buffer) -> payload.write(buffer),
			(buffer) -> new LoadoutSwapPayload(buffer)
		);

	public LoadoutSwapPayload(RegistryFriendlyByteBuf buffer) {
		// Reads slotA then slotB, the same order write uses.
		this(buffer.readVarInt(), buffer.readVarInt());
	}

	public static void handle(LoadoutSwapPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)) return;
			// Equal slots are refused, so a self-swap does not trigger a sync.
			if (!BattleHotbarSlots.isBasicSlot(payload.slotA()) || !BattleHotbarSlots.isBasicSlot(payload.slotB()) || payload.slotA() == payload.slotB()) return;

			PlayerVariables variables = BleachcraftModVariables.get(player);
			if (variables == null) return;

			// Only allow swapping unlocked slots.
			if (!BattleHotbarSlots.isUnlockedBasicSlot(payload.slotA(), variables.Level)) return;
			if (!BattleHotbarSlots.isUnlockedBasicSlot(payload.slotB(), variables.Level)) return;

			// Swap.
			String a = getMoveSlot(variables, payload.slotA());
			String b = getMoveSlot(variables, payload.slotB());
			setMoveSlot(variables, payload.slotA(), b);
			setMoveSlot(variables, payload.slotB(), a);
			variables.syncPlayerVariables(player);
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(this.slotA);
		buffer.writeVarInt(this.slotB);
	}

	/**
	 * Slots outside 1..8 yield "".
	 */
	private static String getMoveSlot(PlayerVariables variables, int slot) {
		return switch (slot) {
			case 1 -> variables.Move1;
			case 2 -> variables.Move2;
			case 3 -> variables.Move3;
			case 4 -> variables.Move4;
			case 5 -> variables.Move5;
			case 6 -> variables.Move6;
			case 7 -> variables.Move7;
			case 8 -> variables.Move8;
			default -> "";
		};
	}

	/**
	 * Null is stored as "", and numbers outside 1..8 change nothing.
	 */
	private static void setMoveSlot(PlayerVariables variables, int slot, String value) {
		String v = value == null ? "" : value;
		switch (slot) {
			case 1 -> variables.Move1 = v;
			case 2 -> variables.Move2 = v;
			case 3 -> variables.Move3 = v;
			case 4 -> variables.Move4 = v;
			case 5 -> variables.Move5 = v;
			case 6 -> variables.Move6 = v;
			case 7 -> variables.Move7 = v;
			case 8 -> variables.Move8 = v;
		}
	}
}

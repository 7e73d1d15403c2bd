/*
 * Handles a request to exchange the moves held in two basic battle hotbar slots for the sending
 * player. The handler runs on the server, ignores requests that are not from a ServerPlayer or
 * that name an invalid or repeated slot, swaps the two stored strings and syncs the player
 * variables. The values are swapped as stored, without the unlock checks that assignment uses.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LoadoutSwapPayload(int slotA, int slotB) implements CustomPacketPayload {
	public static final Type<LoadoutSwapPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "loadout_swap"));

	public static final StreamCodec<RegistryFriendlyByteBuf, LoadoutSwapPayload> STREAM_CODEC =
			CustomPacketPayload.codec(LoadoutSwapPayload::write, LoadoutSwapPayload::new);

	public LoadoutSwapPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), buffer.readVarInt());
	}

	public static void handle(LoadoutSwapPayload packet, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)) return;
			// Both slots must be basic slots and must differ; a request such as (3, 3) is dropped.
			if (!BattleHotbarSlots.isBasicSlot(packet.slotA()) || !BattleHotbarSlots.isBasicSlot(packet.slotB())
					|| packet.slotA() == packet.slotB()) return;
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
			if (variables == null) return;
			// Both values are read before either is written, since writing slot A first would
			// otherwise lose its old move.
			String a = getMoveSlot(variables, packet.slotA());
			String b = getMoveSlot(variables, packet.slotB());
			setMoveSlot(variables, packet.slotA(), b);
			setMoveSlot(variables, packet.slotB(), a);
			variables.syncPlayerVariables(player);
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(slotA);
		buffer.writeVarInt(slotB);
	}

	/**
	 * Maps slots 1 to 5 to Move1 to Move5; any other number reads as "" and is ignored on write.
	 */
	private static String getMoveSlot(BleachcraftModVariables.PlayerVariables variables, int slot) {
		return switch (slot) {
			case 1 -> variables.Move1;
			case 2 -> variables.Move2;
			case 3 -> variables.Move3;
			case 4 -> variables.Move4;
			case 5 -> variables.Move5;
			default -> "";
		};
	}

	private static void setMoveSlot(BleachcraftModVariables.PlayerVariables variables, int slot, String value) {
		String clean = value == null ? "" : value;
		switch (slot) {
			case 1 -> variables.Move1 = clean;
			case 2 -> variables.Move2 = clean;
			case 3 -> variables.Move3 = clean;
			case 4 -> variables.Move4 = clean;
			case 5 -> variables.Move5 = clean;
			default -> {
			}
		}
	}
}

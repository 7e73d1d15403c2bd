/*
 * Carries one entity's displayed main and offhand weapon plus its draw state from the server to
 * the client. from() builds the payload by combining the player's stored inventory slots, the
 * sheathed flag in the player variables, the drawn weapon and slot from WeaponDrawStateManager,
 * and an offhand display override. write and the buffer constructor must handle the fields in the
 * same order: varint id, two optional stacks, boolean, varint slot. handle defers the work to
 * enqueueWork, and applyOnClient then looks up the client receiver by class name at run time,
 * logging any reflective failure instead of throwing it.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosResurreccionServer;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WeaponSlotSyncPayload(
		int entityId,
		ItemStack weapon,
		ItemStack offhandWeapon,
		boolean drawn,
		int drawnSlot
) implements CustomPacketPayload {

	public static final Type<WeaponSlotSyncPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "weapon_slot_sync"));

	public static final StreamCodec<RegistryFriendlyByteBuf, WeaponSlotSyncPayload> STREAM_CODEC = CustomPacketPayload.codec(WeaponSlotSyncPayload::write, WeaponSlotSyncPayload::new);

	/**
	 * Runs for both the from() path and the decode path. Stacks are copied, so later changes to
	 * the caller's stack do not change the payload, and a null stack becomes EMPTY. When the
	 * entity is not drawn, the slot is forced to -1; for example, drawn=false with drawnSlot=3
	 * yields -1.
	 */
	public WeaponSlotSyncPayload {
		weapon = weapon == null ? ItemStack.EMPTY : weapon.copy();
		offhandWeapon = offhandWeapon == null ? ItemStack.EMPTY : offhandWeapon.copy();
		drawnSlot = drawn ? drawnSlot : -1;
	}

	public WeaponSlotSyncPayload(RegistryFriendlyByteBuf buffer) {
		this(
				buffer.readVarInt(),
				ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
				ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
				buffer.readBoolean(),
				buffer.readVarInt()
		);
	}

	public static WeaponSlotSyncPayload from(ServerPlayer player) {
		BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		// Missing player variables count as sheathed.
		boolean drawn = variables != null && !variables.WeaponSheathed;
		int drawnSlot = WeaponDrawStateManager.getDrawnSlot(player.getUUID());
		ItemStack displayWeapon = ItemStack.EMPTY;
		if (drawn) {
			displayWeapon = WeaponDrawStateManager.getDrawnWeapon(player.getUUID());
		}
		// Falls back to the stored weapon slot when sheathed, and also when the draw manager
		// returns an empty stack for a drawn player.
		if (displayWeapon.isEmpty()) {
			displayWeapon = data.getWeaponSlot();
		}
		// The Resurrección display override wins; the stored offhand slot is used only when the
		// override is empty.
		ItemStack offhandWeapon = LosLobosResurreccionServer.getDisplayedOffhandWeapon(player);
		if (offhandWeapon.isEmpty()) {
			offhandWeapon = data.getOffhandWeaponSlot();
		}
		return new WeaponSlotSyncPayload(player.getId(), displayWeapon, offhandWeapon, drawn, drawnSlot);
	}

	public static void handle(WeaponSlotSyncPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> applyOnClient(
				payload.entityId(),
				payload.weapon(),
				payload.offhandWeapon(),
				payload.drawn(),
				payload.drawnSlot()
		));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * The field order must match the buffer constructor exactly, or every later field is decoded
	 * from the wrong bytes.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(this.entityId);
		ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, this.weapon);
		ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, this.offhandWeapon);
		buffer.writeBoolean(this.drawn);
		buffer.writeVarInt(this.drawnSlot);
	}

	private static void applyOnClient(int entityId, ItemStack weapon, ItemStack offhandWeapon, boolean drawn, int drawnSlot) {
		try {
			Class<?> klass = Class.forName("net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState");
			klass.getMethod("accept", int.class, ItemStack.class, ItemStack.class, boolean.class, int.class)
					.invoke(null, entityId, weapon, offhandWeapon, drawn, drawnSlot);
		} catch (ReflectiveOperationException ex) {
			BleachcraftMod.LOGGER.warn("Failed to apply weapon slot sync payload", ex);
		}
	}
}

/*
 * Carries a cooldown in ticks for one battle hotbar slot and hands it to client-side hotbar state
 * when handled. The compact constructor normalizes values on both construction and decoding. The
 * client class is looked up reflectively, so this class holds no compile-time reference to it.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BattleHotbarCooldownPayload(int slot1to9, int ticks) implements CustomPacketPayload {
	public static final Type<BattleHotbarCooldownPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "battle_hotbar_cooldown"));

	public static final StreamCodec<RegistryFriendlyByteBuf, BattleHotbarCooldownPayload> STREAM_CODEC =
			CustomPacketPayload.codec(BattleHotbarCooldownPayload::write, BattleHotbarCooldownPayload::new);

	/**
	 * Runs for every instance, decoded ones included: a slot rejected by isTrackedSlot becomes 1,
	 * and negative ticks clamp to 0, so (untracked, -5) becomes (1, 0).
	 */
	public BattleHotbarCooldownPayload {
		slot1to9 = BattleHotbarSlots.isTrackedSlot(slot1to9) ? slot1to9 : 1;
		ticks = Math.max(0, ticks);
	}

	public BattleHotbarCooldownPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), buffer.readVarInt());
	}

	public static void handle(BattleHotbarCooldownPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> applyOnClient(payload.slot1to9(), payload.ticks()));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(slot1to9);
		buffer.writeVarInt(ticks);
	}

	// The client state class is resolved by name at runtime.
	private static void applyOnClient(int slot1to9, int ticks) {
		// A missing class or method is logged as a warning and the cooldown is dropped. An
		// exception thrown inside setCooldown arrives as InvocationTargetException and is caught
		// here too.
		try {
			Class<?> client = Class.forName("net.mcreator.bleachcraft.client.hotbar.BattleHotbarClientState");
			client.getMethod("setCooldown", int.class, int.class).invoke(null, slot1to9, ticks);
		} catch (ReflectiveOperationException e) {
			BleachcraftMod.LOGGER.warn("Failed to apply battle hotbar cooldown payload", e);
		}
	}
}

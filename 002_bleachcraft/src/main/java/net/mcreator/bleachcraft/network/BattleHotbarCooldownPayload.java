/*
 * Syncs the remaining cooldown ticks of one battle hotbar slot to the client. It sends two
 * varints: the slot and the ticks. The compact constructor normalizes both values on creation and
 * on decode. handle queues work that reflectively calls a static setCooldown(int, int) on a client
 * state class.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-to-client cooldown sync for one battle hotbar slot. A slot that
 * {@link BattleHotbarSlots} does not track falls back to slot 1, and
 * negative tick counts become zero.
 */
public record BattleHotbarCooldownPayload(int slot1to9, int ticks) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BattleHotbarCooldownPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "battle_hotbar_cooldown"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BattleHotbarCooldownPayload> STREAM_CODEC =
            CustomPacketPayload.codec(BattleHotbarCooldownPayload::write, BattleHotbarCooldownPayload::new);

    public BattleHotbarCooldownPayload {
        // This also runs on decode, so a slot that isTrackedSlot rejects is rewritten to 1 before
        // it reaches the client state.
        slot1to9 = BattleHotbarSlots.isTrackedSlot(slot1to9) ? slot1to9 : 1;
        // Negative ticks are clamped, so -5 becomes 0.
        ticks = Math.max(0, ticks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public BattleHotbarCooldownPayload(RegistryFriendlyByteBuf buffer) {
        // Decoding goes through the canonical constructor, so the normalization above applies to
        // wire values too.
        this(buffer.readVarInt(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(slot1to9);
        buffer.writeVarInt(ticks);
    }

    public static void handle(BattleHotbarCooldownPayload payload, final IPayloadContext context) {
        // The state holder is client-only; route through reflection so the
        // dedicated server never loads the client class.
        context.enqueueWork(() -> applyOnClient(payload.slot1to9(), payload.ticks()));
    }

    private static void applyOnClient(int slot1to9, int ticks) {
        try {
            Class<?> client = Class.forName("net.mcreator.bleachcraft.client.hotbar.BattleHotbarClientState");
            // The method must be static with two int parameters, because invoke is called with a
            // null target; a missing class or method, or an exception thrown inside it, is logged
            // and not rethrown.
            client.getMethod("setCooldown", int.class, int.class).invoke(null, slot1to9, ticks);
        } catch (ReflectiveOperationException e) {
            BleachcraftMod.LOGGER.warn("Failed to apply battle hotbar cooldown payload", e);
        }
    }
}

/*
 * Client-to-server report of whether the weapon guard input is held, encoded as a single boolean.
 * On the server thread the value goes to WeaponGuardService.handleInput for the sending server
 * player. A packet whose context player is not a server player is ignored.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WeaponGuardInputPayload(boolean held) implements CustomPacketPayload {
    public static final Type<WeaponGuardInputPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "weapon_guard_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WeaponGuardInputPayload> STREAM_CODEC =
            CustomPacketPayload.codec(WeaponGuardInputPayload::write, WeaponGuardInputPayload::new);

    /**
     * Decodes the one boolean that write emits.
     */
    public WeaponGuardInputPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(this.held);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Each packet produces one handleInput call, so a press and a later release arrive as two
     * separate calls.
     */
    public static void handle(WeaponGuardInputPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                WeaponGuardService.handleInput(player, payload.held());
            }
        });
    }
}

/*
 * Empty client-to-server request to toggle the Vizard state, with no body because the sender comes
 * from the network context. On the server thread it forwards to VizardSystem.handleToggleRequest,
 * but only for a server player and only while WeaponSheatheTransitionService does not report that
 * player as active.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.ability.vizard.VizardSystem;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VizardTogglePayload() implements CustomPacketPayload {
    public static final Type<VizardTogglePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "vizard_toggle"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VizardTogglePayload> STREAM_CODEC =
            CustomPacketPayload.codec(VizardTogglePayload::write, VizardTogglePayload::new);

    /**
     * Nothing is read; the buffer constructor just yields the empty record so the codec has a
     * decoder.
     */
    public VizardTogglePayload(RegistryFriendlyByteBuf buffer) {
        this();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
    }

    public static void handle(VizardTogglePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (!WeaponSheatheTransitionService.isActive(player)) {
                    VizardSystem.handleToggleRequest(player);
                }
            }
        });
    }
}

/*
 * Empty client-to-server request to draw or sheathe the player's weapon. The handler runs on the
 * server thread and calls WeaponDrawService.toggleWeapon for the sending server player. The
 * request needs no body because the player comes from the network context.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WeaponSheathTogglePayload() implements CustomPacketPayload {
    public static final Type<WeaponSheathTogglePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "weapon_sheath_toggle"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WeaponSheathTogglePayload> STREAM_CODEC =
            CustomPacketPayload.codec(WeaponSheathTogglePayload::write, WeaponSheathTogglePayload::new);

    /**
     * There are no fields to read; the buffer constructor exists so the codec can decode the empty
     * record.
     */
    public WeaponSheathTogglePayload(RegistryFriendlyByteBuf buffer) {
        this();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
    }

    public static void handle(WeaponSheathTogglePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                WeaponDrawService.toggleWeapon(player);
            }
        });
    }
}

/*
 * Requests a submarine upgrade by Type ordinal together with the tier the client believes that
 * upgrade is at. upgradeType turns the ordinal into a Type and returns null when the index or tier
 * is out of range. The handler drops such requests before checking the sender. Valid requests from
 * a ServerPlayer riding the named SubmarineEntity go to tryUpgrade with the session, the resolved
 * Type and the expected tier.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.entity.submarine.SubmarineUpgrades;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client to server: an upgrade request naming a category (Type ordinal) and the
 *  tier the client expects it to be at; the server applies it. */
public record SubmarineUpgradePayload(int entityId, long session, int upgrade, int expectedTier)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SubmarineUpgradePayload> TYPE = new CustomPacketPayload.Type<>(Identifier
            .fromNamespaceAndPath("bleachcraft", "submarine_upgrade"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SubmarineUpgradePayload> STREAM_CODEC = CustomPacketPayload
            .codec(SubmarineUpgradePayload::write, SubmarineUpgradePayload::new);

    /**
     * Reads the entity id, session, upgrade ordinal and tier in write's order.
     */
    public SubmarineUpgradePayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarInt(), buffer.readLong(), buffer.readVarInt(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(entityId);
        buffer.writeLong(session);
        buffer.writeVarInt(upgrade);
        buffer.writeVarInt(expectedTier);
    }

    /**
     * Example: if a type's maxTier is 3, expectedTier values 0 to 2 return that type and 3 returns
     * null. Negative values for either field also return null.
     */
    public SubmarineUpgrades.Type upgradeType() {
        SubmarineUpgrades.Type[] types = SubmarineUpgrades.Type.values();
        // The ordinal only stays stable while the Type constants keep their declaration order, on
        // both client and server.
        if (upgrade < 0 || upgrade >= types.length)
            return null;
        SubmarineUpgrades.Type type = types[upgrade];
        return expectedTier < 0 || expectedTier >= type.maxTier() ? null : type;
    }

    public static void handle(SubmarineUpgradePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            SubmarineUpgrades.Type type = payload.upgradeType();
            // Type resolution runs first, so a malformed request costs no entity lookup.
            if (type != null && context.player() instanceof ServerPlayer player
                    && player.getVehicle() instanceof SubmarineEntity submarine
                    && submarine.getId() == payload.entityId()) {
                submarine.tryUpgrade(player, payload.session(), type, payload.expectedTier());
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Carries a client's request to enter the world boss fight. It has no fields, so one shared
 * instance stands for every request, and the handler passes the sending player to
 * WorldBossService.
 */
package net.mcreator.bleachcraft.story.worldboss;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client request to enter the world boss fight. */
public record WorldBossEnterPayload() implements CustomPacketPayload {
    public static final Type<WorldBossEnterPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "world_boss_enter"));
    public static final WorldBossEnterPayload INSTANCE = new WorldBossEnterPayload();
    /**
     * A unit codec writes no bytes and always decodes to INSTANCE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorldBossEnterPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(WorldBossEnterPayload payload, IPayloadContext context) {
        // The work is queued onto the game thread instead of running on the network thread. The
        // instanceof check skips the call when the context holds no server player.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                WorldBossService.enterKey(player);
            }
        });
    }
}

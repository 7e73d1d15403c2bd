package net.mcreator.bleachcraft.souls;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * client->server request to buy one level for the chosen stat. A String
 * (never an enum), truncated to 32 characters, so a forged id is just
 * data; {@link Souls#buyLevel} validates it before anything is spent.
 */
public record SoulsLevelUpPayload(String stat) implements CustomPacketPayload {
    public static final Type<SoulsLevelUpPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "souls_level_up"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SoulsLevelUpPayload> STREAM_CODEC =
            CustomPacketPayload.codec(SoulsLevelUpPayload::write, SoulsLevelUpPayload::new);

    public SoulsLevelUpPayload {
        // Null becomes "" and longer ids are cut to 32 characters, matching the 32-character limit
        // used on the wire.
        stat = stat == null ? "" : (stat.length() > 32 ? stat.substring(0, 32) : stat);
    }

    private SoulsLevelUpPayload(RegistryFriendlyByteBuf buffer) {
        // readUtf rejects strings longer than 32 characters.
        this(buffer.readUtf(32));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(stat, 32);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SoulsLevelUpPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only server-side players can buy; anything else is ignored.
            if (player instanceof ServerPlayer serverPlayer) {
                // buyLevel reports any refusal to the player itself.
                Souls.buyLevel(serverPlayer, payload.stat());
            }
        });
    }
}

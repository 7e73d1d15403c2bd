package net.mcreator.bleachcraft.souls;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server: "I want to buy one level of this stat." The purchase itself is handled
 *  server-side by {@link Souls#buyLevel}. Stat names are bounded to 32 chars so a crafted packet
 *  can't bloat a write. */
public record SoulsLevelUpPayload(String stat) implements CustomPacketPayload {

    public static final Type<SoulsLevelUpPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "souls_level_up"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SoulsLevelUpPayload> STREAM_CODEC =
            CustomPacketPayload.codec(SoulsLevelUpPayload::write, SoulsLevelUpPayload::new);

    /** Clamp on construction: every constructor enforces the 32-char wire bound. */
    public SoulsLevelUpPayload {
        // A null stat becomes an empty string, and longer names are cut to their first 32 chars.
        // This keeps write's 32-char limit from rejecting a value built in code.
        stat = stat == null ? "" : (stat.length() > 32 ? stat.substring(0, 32) : stat);
    }

    private SoulsLevelUpPayload(RegistryFriendlyByteBuf buf) {
        // Incoming strings over 32 chars are rejected by readUtf before this constructor runs.
        this(buf.readUtf(32));
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(stat, 32);
    }

    /** Runs the purchase on the server thread for the sending player. */
    public static void handle(SoulsLevelUpPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a ServerPlayer sender triggers a purchase. Any other context player drops the
            // request.
            if (context.player() instanceof ServerPlayer player)
                Souls.buyLevel(player, payload.stat());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

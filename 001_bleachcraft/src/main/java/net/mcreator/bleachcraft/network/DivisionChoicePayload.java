/*
 * Sends a player's division pick from the client to the server as a token and a division number;
 * the server handler passes both, with the sending player, to DivisionPicker.choose.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.story.npc.human.DivisionPicker;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The token is carried unchanged; only the division is normalized.
 */
public record DivisionChoicePayload(int token, int division) implements CustomPacketPayload {
    public static final int INVALID = -1;

    public static final Type<DivisionChoicePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "division_choice"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DivisionChoicePayload> STREAM_CODEC = CustomPacketPayload.codec(DivisionChoicePayload::write,
            DivisionChoicePayload::new);

    /**
     * Runs on construction at both ends, so a division read off the wire is normalized before the
     * handler sees it.
     */
    public DivisionChoicePayload {
        division = sanitize(division);
    }

    private DivisionChoicePayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarInt(), buffer.readVarInt());
    }

    /**
     * Keeps 0 through 13 and maps anything else to INVALID: 13 stays 13, while 14 or -3 become -1.
     * INVALID values are still passed on to DivisionPicker.choose.
     */
    public static int sanitize(int division) {
        return division < 0 || division > 13 ? INVALID : division;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.token);
        buffer.writeVarInt(this.division);
    }

    public static void handle(DivisionChoicePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player)
                DivisionPicker.choose(player, payload.token(), payload.division());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Sends one entity's death-dissolve effect from the server to the client as twelve fields: ids, a
 * style code, two float triples, a delay, a seed and a start tick. The compact constructor
 * normalizes style and delay on both send and receive, and the handler forwards the decoded record
 * by reflection to a client class's static handle method.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DeathDissolvePayload(int entityId, int style, float ox, float oy, float oz, float nx, float ny, float nz,
        int attackerId, int delayTicks, float seed, long startTick) implements CustomPacketPayload {
    /**
     * Style codes run from 0 to 6; the compact constructor relies on SLASH and FORM being the
     * lowest and highest.
     */
    public static final int SLASH = 0;
    public static final int POINT = 1;
    public static final int BLAST = 2;
    public static final int FIRE = 3;
    public static final int SOFT = 4;
    public static final int HEAD = 5;
    public static final int FORM = 6;

    public static final Type<DeathDissolvePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "death_dissolve"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DeathDissolvePayload> STREAM_CODEC = CustomPacketPayload
            .codec(DeathDissolvePayload::write, DeathDissolvePayload::new);

    public DeathDissolvePayload {
        // Any code outside SLASH..FORM falls back to SOFT, so 9 or -1 becomes 4 while 3 stays 3;
        // on the next line a negative delay clamps to 0.
        style = style < SLASH || style > FORM ? SOFT : style;
        delayTicks = Math.max(0, delayTicks);
    }

    /**
     * Reads the fields in exactly the order write emits them; adding or reordering a field needs
     * the same change in both.
     */
    public DeathDissolvePayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarInt(), buffer.readVarInt(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readFloat(), buffer.readVarLong());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(entityId);
        buffer.writeVarInt(style);
        buffer.writeFloat(ox);
        buffer.writeFloat(oy);
        buffer.writeFloat(oz);
        buffer.writeFloat(nx);
        buffer.writeFloat(ny);
        buffer.writeFloat(nz);
        buffer.writeVarInt(attackerId);
        buffer.writeVarInt(delayTicks);
        buffer.writeFloat(seed);
        buffer.writeVarLong(startTick);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DeathDissolvePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class.forName("net.mcreator.bleachcraft.client.deathdissolve.DeathDissolveClient")
                        .getMethod("handle", DeathDissolvePayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException | LinkageError exception) {
                BleachcraftMod.LOGGER.warn("Failed to apply the death dissolve payload", exception);
            }
        });
    }
}

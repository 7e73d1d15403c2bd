/*
 * The compact constructor copies both stacks, turning null into EMPTY, floors start at 0 and keeps
 * duration within 1..MAX_DURATION. Decoding also passes through it, so received values obey the
 * same bounds. startAfter() computes a delayed start tick, end() gives the finishing tick, and
 * handle() forwards the payload on the game thread to a client receiver found by name.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells clients to dissolve a holder's zanpakuto from one stage's item to the next,
 * starting at a given game tick and lasting a given number of ticks.
 */
public record ZanpakutoStageDissolvePayload(UUID holder, ItemStack from, ItemStack to, long start, int duration)
        implements CustomPacketPayload {
    /**
     * Caps the delay that startAfter() adds, not the absolute start tick.
     */
    public static final int MAX_DELAY = 600;
    public static final int MAX_DURATION = 200;

    public static final CustomPacketPayload.Type<ZanpakutoStageDissolvePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "zanpakuto_stage_dissolve"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ZanpakutoStageDissolvePayload> STREAM_CODEC =
            CustomPacketPayload.codec(ZanpakutoStageDissolvePayload::write, ZanpakutoStageDissolvePayload::new);

    public ZanpakutoStageDissolvePayload {
        from = from == null ? ItemStack.EMPTY : from.copy();
        to = to == null ? ItemStack.EMPTY : to.copy();
        // Negative start ticks become 0.
        start = Math.max(0L, start);
        // Duration never reaches 0, so end() is always later than start; for example, 0 becomes 1
        // and 500 becomes 200.
        duration = Math.clamp(duration, 1, MAX_DURATION);
    }

    private ZanpakutoStageDissolvePayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUUID(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
                ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer), buffer.readVarLong(), buffer.readVarInt());
    }

    /**
     * For example, now=1000 with delayTicks=900 gives 1600, because the delay is capped at 600; a
     * negative delay gives now.
     */
    public static long startAfter(long now, int delayTicks) {
        return now + Math.clamp(delayTicks, 0, MAX_DELAY);
    }

    /**
     * Tick at which the dissolve finishes, for example 1600 + 40 = 1640.
     */
    public long end() {
        return this.start + this.duration;
    }

    /**
     * Field order here must match the buffer constructor: holder, from, to, start, then duration.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.holder);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, this.from);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, this.to);
        buffer.writeVarLong(this.start);
        buffer.writeVarInt(this.duration);
    }

    public static void handle(ZanpakutoStageDissolvePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // Resolved on every packet. A missing class or method, or an exception inside
                // accept, is logged and the dissolve is skipped.
                Class.forName("net.mcreator.bleachcraft.client.zanpakuto.ZanpakutoStageDissolveClient")
                        .getMethod("accept", ZanpakutoStageDissolvePayload.class)
                        .invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException exception) {
                BleachcraftMod.LOGGER.warn("Failed to deliver the zanpakuto stage dissolve", exception);
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Carries a Vizard mask visual-effect event from server to client: which entity, which mask, which
 * of four effect kinds, how long it lasts, a random seed and the tick it starts. The compact
 * constructor normalizes the mask id, effect type, duration and start tick. Because the buffer
 * constructor delegates to it, those values are cleaned both when the payload is built and when it
 * is decoded. Handling defers to the client work queue, then looks up the client effect class by
 * name and calls its static handlePacket with the six fields in declaration order.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.vizard.VizardMaskCatalog;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VizardMaskVfxPayload(
    int entityId,
    int maskId,
    int effectType,
    int durationTicks,
    long seed,
    long startTick
) implements CustomPacketPayload {
    /**
     * Effect codes sent as the effectType field; any value outside 1..3 is treated as EQUIP by the
     * constructor.
     */
    public static final int EFFECT_EQUIP = 0;
    public static final int EFFECT_REMOVE = 1;
    public static final int EFFECT_SHATTER = 2;
    public static final int EFFECT_BREAK = 3;

    public static final Type<VizardMaskVfxPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "vizard_mask_vfx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VizardMaskVfxPayload> STREAM_CODEC =
        CustomPacketPayload.codec(VizardMaskVfxPayload::write, VizardMaskVfxPayload::new);

    /**
     * The mask id goes through VizardMaskCatalog.normalizeId. An effectType of 2 stays 2, while 7
     * or -1 becomes 0. A durationTicks of 0 becomes 1, and a negative startTick becomes 0.
     */
    public VizardMaskVfxPayload {
        maskId = VizardMaskCatalog.normalizeId(maskId);
        effectType = effectType >= EFFECT_REMOVE && effectType <= EFFECT_BREAK ? effectType : EFFECT_EQUIP;
        durationTicks = Math.max(1, durationTicks);
        startTick = Math.max(0L, startTick);
    }

    /**
     * Reads fields in the same order write emits them. The seed is a fixed eight-byte long while
     * startTick is a variable-length long, so the two reads must not be swapped.
     */
    public VizardMaskVfxPayload(RegistryFriendlyByteBuf buffer) {
        this(
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readLong(),
            buffer.readVarLong()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.entityId);
        buffer.writeVarInt(this.maskId);
        buffer.writeVarInt(this.effectType);
        buffer.writeVarInt(this.durationTicks);
        buffer.writeLong(this.seed);
        buffer.writeVarLong(this.startTick);
    }

    public static void handle(VizardMaskVfxPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> applyOnClient(
            payload.entityId,
            payload.maskId,
            payload.effectType,
            payload.durationTicks,
            payload.seed,
            payload.startTick
        ));
    }

    private static void applyOnClient(
        int entityId,
        int maskId,
        int effectType,
        int durationTicks,
        long seed,
        long startTick
    ) {
        try {
            // The client class is resolved by name only when the queued work runs, so this class
            // holds no compile-time reference to it. A missing class or method, or a failure
            // inside the call, is logged as a warning rather than thrown.
            Class<?> clientClass = Class.forName("net.mcreator.bleachcraft.client.vizard.VizardMaskVfxClient");
            clientClass.getMethod(
                "handlePacket",
                int.class,
                int.class,
                int.class,
                int.class,
                long.class,
                long.class
            ).invoke(null, entityId, maskId, effectType, durationTicks, seed, startTick);
        } catch (ReflectiveOperationException exception) {
            BleachcraftMod.LOGGER.warn("Failed to apply Vizard mask VFX payload", exception);
        }
    }
}

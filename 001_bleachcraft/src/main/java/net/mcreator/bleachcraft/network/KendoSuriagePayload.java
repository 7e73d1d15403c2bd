package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The networking wire for Kendo Suriage cues.
 *
 * <p>One type carries every stage, distinguished by {@link #kind}. Only
 * {@link #guardBreak} names a {@link #target}; every other factory passes {@code -1},
 * which is sent shifted up by one.
 *
 * <p>Bounds-clamped on decode (see the canonical constructor): a non-finite coordinate
 * off the wire falls back to a safe value instead of reaching the client's math.
 */
public record KendoSuriagePayload(int entityId, int kind, Vec3 from, Vec3 to, Vec3 direction, int target, int ticks) implements CustomPacketPayload {

    public static final int STANCE = 0;
    public static final int PARRY = 1;
    public static final int FLASH = 2;
    public static final int SLASH = 3;
    public static final int BREAK = 4;
    /** Ends the current stage — carries no position or target. */
    public static final int END = 5;

    /** The longest a single stage is accepted to hold, in ticks. */
    public static final int MAX_TICKS = 100;

    public static final CustomPacketPayload.Type<KendoSuriagePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "kendo_suriage"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KendoSuriagePayload> STREAM_CODEC =
            CustomPacketPayload.codec(KendoSuriagePayload::write, KendoSuriagePayload::new);

    /**
     * Decode-side trust boundary: every constructor, including the buffer reader, passes
     * through here.
     *
     * <p>{@code to} must lie within 32 blocks of {@code from}; otherwise it falls back to
     * {@code from}.
     */
    public KendoSuriagePayload {
        // A kind above END decodes as END and a negative one as STANCE.
        kind = Math.clamp(kind, STANCE, END);
        from = from != null && from.isFinite() ? from : Vec3.ZERO;
        // Checked after from is sanitised so the distance uses the final origin. 1024 is 32
        // squared, so a point exactly 32 blocks away already falls back to from.
        to = to != null && to.isFinite() && to.distanceToSqr(from) < 1024.0 ? to : from;
        direction = direction != null && direction.isFinite() ? direction : Vec3.ZERO;
        ticks = Math.clamp(ticks, 0, MAX_TICKS);
    }

    private KendoSuriagePayload(RegistryFriendlyByteBuf buf) {
        // Read order matches write, with the target between direction and ticks; the target is
        // shifted back down by one, so a wire zero becomes -1.
        this(buf.readVarInt(), buf.readByte(), readVec(buf), readVec(buf), readVec(buf), buf.readVarInt() - 1,
                buf.readVarInt());
    }

    public static KendoSuriagePayload stance(int entityId, Vec3 feet, Vec3 facing, int ticks) {
        // Stationary stages pass the same point as from and to, so the range check always keeps
        // it.
        return new KendoSuriagePayload(entityId, STANCE, feet, feet, facing, -1, ticks);
    }

    public static KendoSuriagePayload parry(int entityId, Vec3 feet, Vec3 toward, int holdTicks) {
        return new KendoSuriagePayload(entityId, PARRY, feet, feet, toward, -1, holdTicks);
    }

    public static KendoSuriagePayload flash(int entityId, Vec3 from, Vec3 to) {
        // The direction is the raw offset, not normalised. If to is then rejected as too far, the
        // direction still points at the rejected point.
        return new KendoSuriagePayload(entityId, FLASH, from, to, to.subtract(from), -1, 0);
    }

    public static KendoSuriagePayload slash(int entityId, Vec3 at, Vec3 direction) {
        return new KendoSuriagePayload(entityId, SLASH, at, at, direction, -1, 0);
    }

    public static KendoSuriagePayload guardBreak(int entityId, int target, Vec3 at, int ticks) {
        // The only factory that names a target; the direction is always zero for a guard break.
        return new KendoSuriagePayload(entityId, BREAK, at, at, Vec3.ZERO, target, ticks);
    }

    public static KendoSuriagePayload end(int entityId) {
        return new KendoSuriagePayload(entityId, END, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, -1, 0);
    }

    /** Runs client-side; the client handler is looked up reflectively. */
    public static void handle(KendoSuriagePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class.forName("net.mcreator.bleachcraft.client.vfx.KendoSuriageClient")
                        .getMethod("accept", KendoSuriagePayload.class)
                        .invoke(null, payload);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                     | InvocationTargetException e) {
                BleachcraftMod.LOGGER.warn("Failed to deliver Kendo Suriage cue", e);
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeByte(kind);
        writeVec(buf, from);
        writeVec(buf, to);
        writeVec(buf, direction);
        // Shifted so -1 goes out as zero; unlike the Debana payload, values below -1 are not
        // folded into -1 first.
        buf.writeVarInt(target + 1);
        buf.writeVarInt(ticks);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 vector) {
        buf.writeDouble(vector.x);
        buf.writeDouble(vector.y);
        buf.writeDouble(vector.z);
    }
}

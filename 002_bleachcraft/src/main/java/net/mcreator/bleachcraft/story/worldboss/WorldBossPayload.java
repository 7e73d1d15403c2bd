/*
 * Carries the server's full world boss snapshot to the client and keeps the last one received as a
 * static client view. The codec writes the eighteen fields in a fixed order, and read mirrors that
 * order. On receipt, handle stores the payload together with the local game time it arrived at,
 * and hands the derived dome zone to WorldBossWall. Between packets, the clientX methods count the
 * three timers down from that anchor.
 */
package net.mcreator.bleachcraft.story.worldboss;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

/**
 * Full snapshot of the world boss state sent to the client: phase, dome geometry, timers and the
 * boss bar. {@link #radius} 0 means no wall.
 */
public record WorldBossPayload(int state, String boss, String dimension, double x, int floorY, double z,
        float radius, long stateAt, int ticksToOpen, int fightTicksLeft, int participants,
        int bossId, int bar, float barFill, int openTicks, int cause, int outcome, boolean inside)
        implements CustomPacketPayload {
    /**
     * Values for the state field; NONE means no event.
     */
    public static final int NONE = 0, ANNOUNCED = 1, OPEN = 2, ENDING = 3;
    /**
     * Values for the bar field.
     */
    public static final int BAR_NONE = 0, BAR_WINDOW = 1, BAR_OPEN = 2;
    /**
     * Values for the cause field.
     */
    public static final int CAUSE_NONE = 0, CAUSE_BROKEN = 1, CAUSE_SWORDS_SPENT = 2;
    public static final int CAUSE_BLADE_SHATTERED = 3, CAUSE_WHIFF = 4;
    /**
     * Values for the outcome field.
     */
    public static final int OUTCOME_NONE = 0, OUTCOME_VICTORY = 1, OUTCOME_TIME = 2, OUTCOME_STOPPED = 3;
    public static final int DOME_FORM_TICKS = 80;
    public static final int DOME_FADE_TICKS = 60;

    public static final CustomPacketPayload.Type<WorldBossPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "world_boss"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WorldBossPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (x, buffer) -> x.write(buffer), WorldBossPayload::read);

    /**
     * Baseline view used before any packet arrives and after clearClient: no state, no wall, and
     * bossId -1.
     */
    public static final WorldBossPayload EMPTY = new WorldBossPayload(NONE, "", "",
            0, 0, 0, 0F, 0L, 0, 0, 0, -1, 0, 0F, 0, CAUSE_NONE, OUTCOME_NONE, false);

    /**
     * Fields are read in exactly the order write emits them, so adding or reordering a field means
     * changing both methods together. The string limits of 64 and 128 must match the ones used in
     * write.
     */
    private static WorldBossPayload read(RegistryFriendlyByteBuf buffer) {
        return new WorldBossPayload(buffer.readVarInt(), buffer.readUtf(64), buffer.readUtf(128),
                buffer.readDouble(), buffer.readVarInt(), buffer.readDouble(), buffer.readFloat(),
                buffer.readLong(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readFloat(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(state);
        buffer.writeUtf(boss, 64);
        buffer.writeUtf(dimension, 128);
        buffer.writeDouble(x);
        buffer.writeVarInt(floorY);
        buffer.writeDouble(z);
        buffer.writeFloat(radius);
        buffer.writeLong(stateAt);
        buffer.writeVarInt(ticksToOpen);
        buffer.writeVarInt(fightTicksLeft);
        buffer.writeVarInt(participants);
        buffer.writeVarInt(bossId);
        buffer.writeVarInt(bar);
        buffer.writeFloat(barFill);
        buffer.writeVarInt(openTicks);
        buffer.writeVarInt(cause);
        buffer.writeVarInt(outcome);
        buffer.writeBoolean(inside);
    }

    @Override public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Unlike wallUp, this also counts ENDING as active, so it stays true while the dome fades.
     */
    public boolean active() {
        return state != NONE && radius > 0;
    }

    /** The dome is up only while announced or open; the ENDING state is excluded. */
    public boolean wallUp() {
        return (state == ANNOUNCED || state == OPEN) && radius > 0;
    }

    /**
     * Returns null when the dimension string is empty or not a valid identifier, which in turn
     * makes zone return null.
     */
    public @Nullable ResourceKey<Level> dimensionKey() {
        if (dimension.isEmpty()) return null;
        Identifier id = Identifier.tryParse(dimension);
        return id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
    }

    public WorldBossWall.@Nullable Zone zone() {
        ResourceKey<Level> key = dimensionKey();
        return wallUp() && key != null ? new WorldBossWall.Zone(key, x, floorY, z, radius) : null;
    }

    /* ---- client view: countdowns between packets are interpolated against receipt time --- */

    private static volatile WorldBossPayload clientView = EMPTY;
    /**
     * Local game time at which clientView arrived; this is the anchor the client countdowns
     * subtract from.
     */
    private static volatile long clientReceivedAt;

    public static WorldBossPayload clientView() {
        return clientView;
    }

    /** Ticks left without waiting for the next packet: the packet values are the anchor, the local
     * level clock the ticker. */
    public static int clientTicksToOpen(long gameTime) {
        // Example: the packet said 100 ticks and arrived at game time 1000. At time 1030 this
        // returns 70, and from time 1100 onward it returns 0. A clock reading earlier than the
        // receipt time counts as zero elapsed.
        return Math.max(0, clientView.ticksToOpen - (int) Math.max(0, gameTime - clientReceivedAt));
    }

    public static int clientFightTicksLeft(long gameTime) {
        return Math.max(0, clientView.fightTicksLeft - (int) Math.max(0, gameTime - clientReceivedAt));
    }

    public static int clientOpenTicks(long gameTime) {
        return Math.max(0, clientView.openTicks - (int) Math.max(0, gameTime - clientReceivedAt));
    }

    /**
     * Resets the view and removes the client wall. clientReceivedAt is left as is, which does no
     * harm because every EMPTY timer is 0.
     */
    public static void clearClient() {
        clientView = EMPTY;
        WorldBossWall.setClient(null);
    }

    static void handle(WorldBossPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            clientView = payload;
            // With no player in the context, the anchor becomes 0, so the countdowns measure from
            // game time zero.
            clientReceivedAt = context.player() == null ? 0
                    : context.player().level().getGameTime();
            // A null zone, meaning no wall is up, also clears the client wall.
            WorldBossWall.setClient(payload.zone());
        });
    }
}

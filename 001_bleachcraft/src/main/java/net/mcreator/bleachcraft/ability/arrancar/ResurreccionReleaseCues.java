package net.mcreator.bleachcraft.ability.arrancar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.network.ResurreccionReleasePayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side authority for the Resurreccion release visual. Sends the release cue
 * to the caster and everyone tracking them, remembers the running cue so new trackers
 * get it replayed, and sends a cancel cue when a release is cut short.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ResurreccionReleaseCues {
    /**
     * Release names these cues use. LOS_LOBOS is the spelling without the underscore.
     */
    public static final String TIBURON = "tiburon";
    public static final String PANTERA = "pantera";
    public static final String LOS_LOBOS = "loslobos";

    /**
     * One running cue per caster UUID; a new start replaces the previous entry.
     */
    private static final Map<UUID, Running> RUNNING = new HashMap<>();

    private ResurreccionReleaseCues() {
    }

    private record Running(ResurreccionReleasePayload payload, long end) {
    }

    /** Start the release cue {@code ticks} long. The caller clears it
     *  explicitly at the window boundary ({@link #finish}). */
    public static void start(LivingEntity player, String release, int ticks) {
        if (player == null) return;
        long now = player.level().getGameTime();
        // Lock body and head to the current facing the instant the cue starts.
        float yaw = player.getYRot();
        // Body and head are set to the same yaw sent in the payload, so server and clients start
        // the cue from the same facing.
        player.setYBodyRot(yaw);
        player.setYHeadRot(yaw);
        ResurreccionReleasePayload payload = ResurreccionReleasePayload.start(
                player.getId(), release, now, player.position(), yaw);
        // Track the cue's own (generous) end; the caller cancels explicitly at the
        // real window boundary, so this end is a safety net for a missed cancel.
        RUNNING.put(player.getUUID(), new Running(payload, now + ticks + 20L));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
    }

    /** Cancel the in-flight release cue now and tell the clients. */
    public static void cancel(LivingEntity player, String release) {
        if (player == null) return;
        // A cancel packet is sent only when a cue was tracked, so repeat or late cancels send
        // nothing.
        if (RUNNING.remove(player.getUUID()) == null) return; // nothing to cancel
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player, ResurreccionReleasePayload.cancel(player.getId(), release));
    }

    /** The release window ended naturally: drop the tracked cue without a packet. */
    public static void finish(LivingEntity player) {
        // No packet goes out here: clients finish the animation on their own.
        if (player != null) RUNNING.remove(player.getUUID());
    }

    // A client that starts tracking a still-releasing entity must still see the
    // release animation, so replay the running cue to it.
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer tracker)) return;
        if (!(event.getTarget() instanceof LivingEntity casting)) return;
        Running running = RUNNING.get(casting.getUUID());
        if (running == null) return;
        // Past its end: nothing to replay.
        if (casting.level().getGameTime() >= running.end()) {
            // The two-argument remove only drops this exact entry, never a newer cue started in
            // the meantime.
            RUNNING.remove(casting.getUUID(), running); // drop the stale entry
            return;
        }
        // The original payload is replayed unchanged, including its start time, so the late client
        // can join the cue partway through.
        PacketDistributor.sendToPlayer(tracker, running.payload());
    }

    /** Drop the tracked cue when the caster leaves the level (death, dimension change). */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof LivingEntity living) {
            RUNNING.remove(living.getUUID());
        }
    }

}

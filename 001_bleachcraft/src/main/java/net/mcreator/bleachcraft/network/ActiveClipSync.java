/*
 * Feeds one static ActiveClipRegistry from server events. record stores clips as they start, and
 * onStartTracking resends a still-playing clip to a player who begins tracking the entity.
 * Leave-level and server-stop events drop entries.
 */
package net.mcreator.bleachcraft.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Keeps late tracking clients in step with animation clips that are already playing. */
public final class ActiveClipSync {
	private static final ActiveClipRegistry CLIPS = new ActiveClipRegistry();

	private ActiveClipSync() {
	}

	/** Remember a clip that is starting on the server. */
	static void record(Entity entity, VisionaryAnimPayload pose) {
		// Client-side calls are ignored, so only server game times are stored.
		if (entity == null || pose == null || entity.level().isClientSide()) {
			return;
		}
		CLIPS.record(entity.getId(), pose.animationName(), pose.durationTicks(), pose.forceLoop(),
				pose.animationSpeed(), pose.startGameTime());
	}

	public static void onStartTracking(PlayerEvent.StartTracking event) {
		// Only a server player can be sent the resend, so other trackers are skipped.
		if (!(event.getEntity() instanceof ServerPlayer tracker)) {
			return;
		}
		var target = event.getTarget();
		if (target == null || target.level().isClientSide()) {
			return;
		}
		// active evicts an expired clip, so a finished clip is never resent.
		var clip = CLIPS.active(target.getId(), target.level().getGameTime());
		if (clip == null) {
			return;
		}
		// Resend the original clip fields so late loops remain looping
		PacketDistributor.sendToPlayer(tracker, new VisionaryAnimPayload(target.getId(), clip.name(),
				clip.durationTicks(), clip.loop(), clip.speed(), clip.startGameTime()));
	}

	public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
		if (!event.getLevel().isClientSide()) {
			CLIPS.forget(event.getEntity().getId());
		}
	}

	public static void onServerStopped(ServerStoppedEvent event) {
		// There is no level check here; the whole registry is emptied once the server stops.
		CLIPS.clear();
	}
}

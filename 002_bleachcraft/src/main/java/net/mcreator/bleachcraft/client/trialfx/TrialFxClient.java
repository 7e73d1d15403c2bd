package net.mcreator.bleachcraft.client.trialfx;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.network.TrialFxPayload;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Plays the trial effects the server sends. Each play is queued and its frames
 * run until the effect's length has passed; the collected geometry is then
 * rendered in one batch.
 */
public final class TrialFxClient {
	private record Play(String effect, TrialFxKit kit, long start, int seed) {}

	/**
	 * Guarded by synchronizing on the list itself.
	 */
	private static final List<Play> PLAYS = new ArrayList<>();
	private static boolean registered;

	private TrialFxClient() {
	}

	public static void register(IEventBus modBus) {
		if (registered)
			return;
		registered = true;
		// Runs the queued plays first, so the batch below draws this frame's output.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (RenderLevelStageEvent.BeforeTranslucentFeature event) -> frame());
		// Draws the batch with the level's camera and model-view matrix.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOW, (RenderLevelStageEvent.BeforeTranslucentFeature event) ->
				TrialFxBatch.render(event.getLevelRenderState().cameraRenderState, event.getModelViewMatrix()));
		// Drops plays left over from the ended session.
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
	}

	/** Server packet, starts one synchronized effect play. */
	public static void accept(TrialFxPayload payload) {
		// Queued on the client thread; the start time is taken when the task runs.
		Minecraft.getInstance().execute(() -> {
			synchronized (PLAYS) {
				PLAYS.add(new Play(payload.effect(),
						new TrialFxKit(payload.at(), payload.yaw()), System.nanoTime(), payload.seed()));
			}
		});
	}

	/** The play's elapsed seconds, or -1 if it is not being played. */
	public static float age(String effect) {
		synchronized (PLAYS) {
			// Searches from the end, so the most recently started play of the effect wins.
			for (int i = PLAYS.size() - 1; i >= 0; i--) {
				Play p = PLAYS.get(i);
				if (p.effect.equals(effect))
					return (System.nanoTime() - p.start) / 1_000_000_000f;
			}
			return -1f;
		}
	}

	/** The effect's duration in seconds. */
	public static float length(String effect) {
		return TrialFxEffects.length(effect);
	}

	private static void frame() {
		// Called before the empty check, so it runs every frame.
		TrialFxVoxels.begin();
		synchronized (PLAYS) {
			if (PLAYS.isEmpty())
				return;
			long now = System.nanoTime();
			// Expired plays are dropped first, so no frame runs past the effect's length.
			PLAYS.removeIf(play -> (now - play.start) / 1_000_000_000f > TrialFxEffects.length(play.effect));
			for (Play p : PLAYS) {
				float t = (now - p.start) / 1_000_000_000f;
				p.kit.t = t;
				try {
					TrialFxEffects.frame(p.effect, p.kit, t);
				} catch (RuntimeException e) {
					TrialFxEffects.LOGGER.warn("Trial effect {} failed at {}s", p.effect, t, e);
					// NaN marks the failed play; it is removed after the loop, since removing
					// while iterating would throw.
					p.kit.t = Float.NaN;
				}
			}
			PLAYS.removeIf(p -> Float.isNaN(p.kit.t));
		}
	}

	private static void clear() {
		synchronized (PLAYS) {
			PLAYS.clear();
		}
		TrialFxVoxels.clear();
	}
}

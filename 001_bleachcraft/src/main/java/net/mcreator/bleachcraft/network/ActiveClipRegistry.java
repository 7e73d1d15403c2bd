/*
 * Keeps at most one clip per entity id in a HashMap. record replaces the clip, active evicts
 * finished clips on lookup, and sweep prunes every clip that is not playing.
 */
package net.mcreator.bleachcraft.network;

import java.util.HashMap;
import java.util.Map;

/** Server-side record of animation clips that are still playing, keyed by entity id. */
public final class ActiveClipRegistry {
	private static final int SWEEP_ABOVE = 256;

	public record Clip(String name, int durationTicks, boolean loop, float speed, long startGameTime) {
		public boolean playingAt(long now) {
			// A clip whose start time lies ahead of now counts as not playing, even though it has
			// not finished.
			return !LateClipClock.finished(now, startGameTime, durationTicks, loop) && now >= startGameTime;
		}
	}

	private final Map<Integer, Clip> clips = new HashMap<>();

	public void record(int entityId, String name, int durationTicks, boolean loop, float speed, long startGameTime) {
		var clean = name == null ? "" : name.trim();
		// A null or blank name, or a zero duration, acts as a stop: any stored clip for the entity
		// is removed and nothing is added.
		if (clean.isEmpty() || durationTicks == 0) {
			clips.remove(entityId);
			return;
		}
		// Past 256 entries, finished clips are pruned first, using the new clip's start time as
		// the current time.
		if (clips.size() > SWEEP_ABOVE) {
			sweep(startGameTime);
		}
		clips.put(entityId, new Clip(clean, durationTicks, loop, speed, startGameTime));
	}

	/** Returns the clip still playing for {@code entityId}, or {@code null}; evicts it if finished. */
	public Clip active(int entityId, long gameTime) {
		var clip = clips.get(entityId);
		if (clip == null) {
			return null;
		}
		if (!clip.playingAt(gameTime)) {
			clips.remove(entityId, clip);
			return null;
		}
		return clip;
	}

	public void forget(int entityId) {
		clips.remove(entityId);
	}

	public void clear() {
		clips.clear();
	}

	public int size() {
		return clips.size();
	}

	public void sweep(long gameTime) {
		clips.values().removeIf(clip -> !clip.playingAt(gameTime));
	}
}

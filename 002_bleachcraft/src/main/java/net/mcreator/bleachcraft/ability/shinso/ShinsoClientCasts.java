/*
 * Keeps, per entity id, the one Shinso cast this client is drawing. start replaces whatever the
 * entity had, end removes it only when the cast id matches, and live ages a cast out once the game
 * time runs past its clip length plus GRACE, or past UNKNOWN_CLIP when the clip is not known.
 */
package net.mcreator.bleachcraft.ability.shinso;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * The Shinso cast each entity is playing on this client, as the server's CAST cue announced it:
 * kept until its END cue, or until its clip has run out.
 */
public final class ShinsoClientCasts {
	/** Ticks a cast is kept past its clip's end before it counts as gone. */
	static final int GRACE = 10;
	/** Ticks kept for a cast whose clip facts are unknown. */
	static final int UNKNOWN_CLIP = 60;

	private static final Map<Integer, Cast> CASTS = new ConcurrentHashMap<>();

	private ShinsoClientCasts() {
	}

	/** One cast: its id, move ordinal, clip, start tick, cast frame and aim (cast frame), target. */
	public record Cast(int castId, int move, String clip, long startTick, Vec3 origin, float yaw, double[] aimPoint,
			int targetId) {
		public ShinsoMoves.Move moveEnum() {
			return ShinsoMoves.Move.byOrdinal(move);
		}
	}

	public static void start(int entityId, Cast cast) {
		CASTS.put(entityId, cast);
	}

	/** Ends the entity's cast, but only the one with {@code castId}; a newer cast stays. */
	public static void end(int entityId, int castId) {
		// Returning null from computeIfPresent removes the entry, so a late END for an older cast
		// id leaves a newer cast in place.
		CASTS.computeIfPresent(entityId, (id, cast) -> cast.castId() == castId ? null : cast);
	}

	public static Cast get(int entityId) {
		return CASTS.get(entityId);
	}

	/** The entity's cast while its clip still plays at {@code gameTime}; a spent one is dropped. */
	public static Cast live(int entityId, long gameTime) {
		Cast cast = CASTS.get(entityId);
		if (cast == null) return null;
		ShinsoMoves.Clip clip = ShinsoMoves.clip(cast.clip());
		int ticks = clip == null ? UNKNOWN_CLIP : clip.ticks() + GRACE;
		// For example, a 40-tick clip started at tick 100 stays live through tick 150, since 150 -
		// 100 = 50 = 40 + GRACE, and is dropped at 151.
		if (gameTime - cast.startTick() > ticks) {
			// The two-argument remove drops the entry only if it still holds this same cast, so a
			// cast started meanwhile survives.
			CASTS.remove(entityId, cast);
			return null;
		}
		return cast;
	}

	public static void clear() {
		CASTS.clear();
	}
}

package net.mcreator.bleachcraft.world.instance;

import java.util.UUID;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * The instance visibility/interaction model, as pure functions over plain
 * UUIDs (null = no instance).
 */
public final class InstanceRules {
	private InstanceRules() {
	}

	/**
	 * The instance an entity belongs to: a player is itself; everything
	 * else answers to its stamped owner tag, with the owner's own
	 * resolution as the fallback for untagged entities.
	 */
	public static @Nullable UUID resolve(@Nullable UUID playerId, @Nullable String ownerTag,
										 Supplier<@Nullable UUID> ownerInstance) {
		// A player id always wins over any tag.
		if (playerId != null)
			return playerId;
		UUID tagged = parse(ownerTag);
		// The supplier runs only when there is no usable tag, so the owner chain is walked only as
		// a fallback.
		return tagged != null ? tagged : ownerInstance.get();
	}

	/** A stamped tag's UUID, or null when untagged or malformed. */
	public static @Nullable UUID parse(@Nullable String raw) {
		if (raw == null || raw.isBlank())
			return null;
		try {
			// Surrounding whitespace is allowed. Any other format error makes fromString throw,
			// which is treated as untagged.
			return UUID.fromString(raw.trim());
		} catch (IllegalArgumentException malformed) {
			return null;
		}
	}

	/**
	 * Whether a viewer sees an entity: always for itself or when either
	 * side has no instance, otherwise only within the same instance.
	 */
	public static boolean visible(@Nullable UUID entity, @Nullable UUID viewer, boolean self) {
		// If either side is null, the entity is visible.
		return self || entity == null || viewer == null || entity.equals(viewer);
	}

	/**
	 * Whether an actor may affect a target. Entities without an instance
	 * interact with everything.
	 */
	public static boolean interact(@Nullable UUID a, @Nullable UUID b) {
		return a == null || b == null || a.equals(b);
	}

	/**
	 * Whether a packet may reach a viewer: always without a context or a
	 * viewer instance, otherwise only within the same instance.
	 */
	public static boolean send(@Nullable UUID context, @Nullable UUID viewer) {
		return context == null || viewer == null || context.equals(viewer);
	}
}

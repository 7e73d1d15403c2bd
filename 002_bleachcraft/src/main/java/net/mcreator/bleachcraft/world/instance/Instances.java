package net.mcreator.bleachcraft.world.instance;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.mcreator.bleachcraft.mixin.InstanceChunkMapAccess;
import net.mcreator.bleachcraft.mixin.InstanceTrackedEntityAccess;
import net.mcreator.bleachcraft.party.Ownership;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The instance layer's core: "which instance does this entity belong to"
 * and "which instance may this send reach".
 *
 * <p>Registered areas say where instances can exist; an entity inside an
 * active area belongs to its player, owner tag or owner chain's instance.
 */
public final class Instances {
	public static final String TAG = "bc_instance";

	private Instances() {}

	/** A region test inside an instance dimension. */
	@FunctionalInterface
	public interface Region {
		Region ALL = (x, z) -> true;

		boolean contains(double x, double z);
	}

	private record Area(ResourceKey<Level> dimension, BooleanSupplier on, Region region) {}

	/**
	 * Iteration reads a snapshot, so registering while another loop runs throws no
	 * ConcurrentModificationException.
	 */
	private static final List<Area> AREAS = new CopyOnWriteArrayList<>();
	/**
	 * The first key with a non-empty value wins. Later keys are not checked, even if that value
	 * fails to parse.
	 */
	private static final List<String> OWNER_TAGS = new CopyOnWriteArrayList<>(List.of("bc_instance"));

	/** The current operation's instance. */
	private static final ThreadLocal<UUID> CONTEXT = new ThreadLocal<>();

	/**
	 * Register an instance area. The last one registered for a dimension
	 * replaces any earlier one.
	 */
	public static void registerArea(ResourceKey<Level> dimension, BooleanSupplier on) {
		registerArea(dimension, on, Region.ALL);
	}

	public static void registerArea(ResourceKey<Level> dimension, BooleanSupplier on, Region region) {
		AREAS.removeIf(area -> area.dimension().equals(dimension));
		AREAS.add(new Area(dimension, on, region));
	}

	/** Accept another persistent-data key holding an instance id. */
	public static void registerOwnerTag(String key) {
		if (!OWNER_TAGS.contains(key))
			OWNER_TAGS.add(key);
	}

	/** Stamp an entity into an instance. */
	public static void tag(Entity entity, UUID owner) {
		entity.getPersistentData().putString("bc_instance", owner.toString());
	}

	/** Whether a level is a currently active instance area, ignoring the
	 *  region. */
	public static boolean areaActive(@Nullable Level level) {
		return active(level) != null;
	}

	private static @Nullable Area active(@Nullable Level level) {
		// Client levels are never active.
		if (AREAS.isEmpty() || !(level instanceof ServerLevel)) return null;
		ResourceKey<Level> dimension = level.dimension();
		for (Area area : AREAS) {
			// The first area for the dimension decides. If its switch is off, the result is null.
			if (area.dimension() == dimension || area.dimension().equals(dimension))
				return area.on().getAsBoolean() ? area : null;
		}
		return null;
	}

	/** Whether an entity stands inside an active instance area: its level
	 *  is an active area's dimension and its position lies in the region. */
	public static boolean inArea(@Nullable Entity entity) {
		Area area = entity == null ? null : active(entity.level());
		// The region is tested on x and z only.
		return area != null && area.region().contains(entity.getX(), entity.getZ());
	}

	/** Whether any instance area is switched on. */
	public static boolean anyActive() {
		for (Area area : AREAS) {
			if (area.on().getAsBoolean())
				return true;
		}
		return false;
	}

	/** An entity's instance id: players carry their own, anything else
	 *  follows its owner tag or owner chain; null outside active areas or
	 *  when nothing resolves. */
	public static @Nullable UUID instanceOf(@Nullable Entity entity) {
		// Outside an active area the result is null, even for players.
		if (!inArea(entity)) return null;
		return keyOf(entity, 0);
	}

	/** Resolves the instance key, following the owner chain at most four
	 *  steps within the same level. */
	private static @Nullable UUID keyOf(Entity entity, int depth) {
		UUID player = entity instanceof Player ? entity.getUUID() : null;
		return InstanceRules.resolve(player, ownerTag(entity), () -> {
			// Depth 0 through 4 allows at most four owner hops. This also ends a cycle such as A
			// -> B -> A.
			if (depth >= 4) return null;
			Entity principal = Ownership.principal(entity);
			// A principal that is the entity itself, or one in another level, stops the chain.
			return principal != null && principal != entity && principal.level() == entity.level()
					? keyOf(principal, depth + 1) : null;
		});
	}

	private static @Nullable String ownerTag(Entity entity) {
		CompoundTag data = entity.getPersistentData();
		for (String key : OWNER_TAGS) {
			String raw = data.getStringOr(key, "");
			if (!raw.isEmpty())
				return raw;
		}
		return null;
	}

	// ——— operation context ———————————————————————————————————————————

	/** Run a block as an entity's instance. */
	public static void as(@Nullable Entity entity, Runnable task) {
		// A null instance clears the context, so the task runs with no context.
		UUID previous = enter(instanceOf(entity));
		try {
			task.run();
		} finally {
			// This restores the outer context, or clears it if there was none.
			exit(previous);
		}
	}

	public static @Nullable UUID current() {
		return CONTEXT.get();
	}

	public static @Nullable UUID enter(@Nullable UUID key) {
		UUID previous = CONTEXT.get();
		if (key == null) CONTEXT.remove();
		else CONTEXT.set(key);
		return previous;
	}

	public static void exit(@Nullable UUID previous) {
		if (previous == null) CONTEXT.remove();
		else CONTEXT.set(previous);
	}

	/** Capture the current context for running the task later. */
	public static Runnable carry(Runnable task) {
		UUID key = CONTEXT.get();
		// With no context, the task is returned unwrapped.
		if (key == null) return task;
		return () -> {
			// The captured context is set on whichever thread runs the task and is restored
			// afterwards.
			UUID previous = enter(key);
			try {
				task.run();
			} finally {
				exit(previous);
			}
		};
	}

	/** Send gate: inside an operation, only same-instance viewers get the
	 *  packet; outside one everything is sent. */
	public static boolean sendAllowed(ServerPlayer viewer) {
		UUID context = CONTEXT.get();
		// InstanceRules.send also passes a viewer with no instance, such as a spectator or anyone
		// outside an active area.
		return context == null || InstanceRules.send(context, viewerInstance(viewer));
	}

	/**
	 * The send gate that knows the speaker: a given source decides by its
	 * own instance; a null source falls back to the operation context.
	 */
	public static boolean sendAllowed(ServerPlayer viewer, @Nullable Entity source) {
		// A source outside an active area resolves to null and reaches every viewer, even inside
		// an operation.
		UUID key = source != null ? instanceOf(source) : CONTEXT.get();
		return key == null || InstanceRules.send(key, viewerInstance(viewer));
	}

	/** A player's instance for packet delivery; spectators have none. */
	public static @Nullable UUID viewerInstance(ServerPlayer viewer) {
		return viewer.isSpectator() ? null : instanceOf(viewer);
	}

	/** Whether a viewer sees an entity. Outside any active area
	 *  everything is visible. */
	public static boolean visible(Entity entity, ServerPlayer viewer) {
		// Only the viewer's level is checked for an active area.
		if (entity == viewer || !areaActive(viewer.level())) return true;
		return InstanceRules.visible(instanceOf(entity), viewerInstance(viewer), false);
	}

	/** Affect gate for actor→target. */
	public static boolean canInteract(@Nullable Entity actor, @Nullable Entity target) {
		if (actor == null || target == null || actor == target) return true;
		// Activity is judged by the actor's level. Actor and target in different levels may always
		// interact.
		if (!areaActive(actor.level()) || actor.level() != target.level()) return true;
		return InstanceRules.interact(instanceOf(actor), instanceOf(target));
	}

	/** Re-evaluates every tracked entity in the level against the current
	 *  players. */
	public static void retrack(ServerLevel level) {
		// This cast works only when the accessor interfaces are applied to the chunk map and its
		// tracked-entity class.
		InstanceChunkMapAccess map = (InstanceChunkMapAccess) level.getChunkSource().chunkMap;
		List<ServerPlayer> players = level.players();
		for (Object tracked : map.bleachcraft$entityMap().values()) {
			((InstanceTrackedEntityAccess) tracked).bleachcraft$updatePlayers(players);
		}
	}
}

package net.mcreator.bleachcraft.story.arcs.inner;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.network.TutorialCuePayload;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaGuard;
import net.mcreator.bleachcraft.world.inner.InnerWorldBorder;
import net.mcreator.bleachcraft.world.inner.InnerWorldSlots;
import net.mcreator.bleachcraft.world.inner.InnerWorldTheme;
import net.mcreator.bleachcraft.world.inner.InnerWorldThemeCatalog;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.mcreator.bleachcraft.world.inner.arena.ArenaPlans;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArena;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The inner world as a stage.
 *
 * A visit claims a build slot, remembers the player's home position,
 * fades the screen and then places the player on the arena, facing the
 * spirit.
 *
 * <p>Callers describe their visit, they do not manage it. Visits are
 * mutually exclusive: one active per player, the newest wins.
 *
 * <p><b>Mid-visit death:</b> cancelled and handed to {@link Visit#lost}.
 *
 * <p><b>Abnormal exits</b> are handled here, not by the visit: a dimension
 * change out of the inner world ends the visit, and a player who logs in
 * inside the inner world without a live visit is sent home. Visit-specific
 * follow-up belongs in {@link Visit#interrupted}.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class InnerWorldVisits {

	/**
	 * Persistent-data key for the return point. storeReturn writes it, returnHome consumes it,
	 * onDimension drops it.
	 */
	public static final String RETURN_KEY = "bc_inner_return";

	/** Fade cue timings, in ticks. */
	public static final int FADE_OUT = 12;
	public static final int FADE_HOLD = 18;
	public static final int FADE_IN = 24;

	private InnerWorldVisits() {
	}

	/**
	 * One kind of inner-world visit. Everything except {@code key} has a
	 * default, so each implementation states only what it needs.
	 */
	public interface Visit {

		/** Identifies the visit in logs. */
		String key();

		/** The player has been placed on the arena. */
		default void arrived(ServerPlayer player, PlacedArena arena) {
		}

		/** The player died inside; the death was cancelled. Leaves by default. */
		default void lost(ServerPlayer player, PlacedArena arena) {
			// The death was cancelled at 1 health, so the player is alive when they leave.
			InnerWorldVisits.leave(player);
		}

		/** The visit is over. {@code loggedOut} means it ended by a logout. */
		default void ended(ServerPlayer player, boolean loggedOut) {
		}

		/** A dimension change took the player out of the inner world. */
		default void interrupted(ServerPlayer player) {
		}

		/** Colour of the entry swirl, or negative for a plain fade. */
		default int entrySwirl() {
			return -1;
		}
	}

	private record Live(Visit visit, PlacedArena arena) {
	}

	/**
	 * At most one live visit per player UUID; it is removed on leave, dimension change, logout or
	 * server stop.
	 */
	private static final Map<UUID, Live> LIVE = new ConcurrentHashMap<>();

	// -------------------------------------------------------------------
	// Theme selection
	// -------------------------------------------------------------------

	/**
	 * The island theme for a world element: the element itself if it names
	 * a known theme, otherwise one of the ported arenas, stable per element.
	 */
	public static String themeFor(@Nullable String element) {
		// Matching ignores case and surrounding blanks. A null element hashes like an empty one,
		// so every input maps to some ported arena.
		String id = element == null ? "" : element.trim().toLowerCase(Locale.ROOT);
		if (InnerWorldThemeCatalog.byId(id) != null) {
			return id;
		}
		List<String> ported = List.of("zangetsu", "hyorinmaru", "nozarashi",
				"kazeshini", "katen_kyokotsu", "sogyo_no_kotowari");
		// floorMod keeps the index non-negative for negative hash codes. A hash of -7 gives 5,
		// where % would give -1.
		return ported.get(Math.floorMod(id.hashCode(), ported.size()));
	}

	/**
	 * The theme a visit enters by: the player's rolled inner world if any,
	 * otherwise the theme for the element.
	 */
	public static String themeFor(ServerPlayer player, @Nullable String element) {
		InnerWorldPool.World rolled = InnerWorldPool.rolled(player);
		return rolled != null ? rolled.themeId() : themeFor(element);
	}

	/** The placed arena for a theme, or null if the theme is unknown. */
	public static @Nullable PlacedArena arenaOf(String themeId) {
		InnerWorldTheme theme = InnerWorldThemeCatalog.byId(themeId);
		return theme == null ? null
				: new PlacedArena(theme.id(), theme.islandCenterX(), theme.islandCenterZ());
	}

	/** spiritSpawn/playerSpawn in an arena's lab frame → world, via its placed origin. */
	public static Vec3 spawn(PlacedArena arena, boolean spirit) {
		InnerWorldArena world = arena.arena();
		// Arena with no plan: spirit and player stand 16 blocks apart on the z axis.
		double[] lab = world == null ? new double[] {0, 1, spirit ? -8 : 8}
				: spirit ? ArenaPlans.get(world).spiritSpawn() : ArenaPlans.get(world).playerSpawn();
		return arena.labToWorld(lab);
	}

	/** Yaw so the player faces {@code to} from {@code from} (Minecraft yaw convention). */
	public static float yawToward(Vec3 from, Vec3 to) {
		// atan2 is measured from +x, and Minecraft yaw 0 faces +z, hence the 90° shift. A target
		// due +z gives 90 - 90 = 0; due +x gives -90.
		return (float) (Math.toDegrees(Math.atan2(to.z - from.z, to.x - from.x)) - 90.0);
	}

	public static boolean active(ServerPlayer player) {
		return player != null && LIVE.containsKey(player.getUUID());
	}

	/** The active visit's strategy, or null. */
	public static @Nullable Visit visit(ServerPlayer player) {
		Live live = player == null ? null : LIVE.get(player.getUUID());
		return live == null ? null : live.visit();
	}

	/** The active visit's placed arena, or null. */
	public static @Nullable PlacedArena arena(ServerPlayer player) {
		Live live = player == null ? null : LIVE.get(player.getUUID());
		return live == null ? null : live.arena();
	}

	// -------------------------------------------------------------------
	// Entry / return
	// -------------------------------------------------------------------

	/**
	 * Claims the player's build slot for the theme and enters there,
	 * falling back to the theme's own arena when no slot is claimed.
	 *
	 * @return whether the visit was accepted
	 */
	public static boolean enter(ServerPlayer player, String themeId, Visit visit) {
		// A null player gets no slot and falls through to arenaOf; the second enter then returns
		// false.
		PlacedArena arena = player == null ? null
				: InnerWorldSlots.claim(player.getUUID(), themeId);
		if (arena == null) {
			// No slot: fall back to the theme's own arena.
			arena = arenaOf(themeId);
		}
		boolean entered = enter(player, arena, visit);
		// Release only when no visit is live. A refused entry returns before any older visit is
		// removed, so that visit keeps its slot.
		if (!entered && player != null && !LIVE.containsKey(player.getUUID())) {
			// Claimed, then refused: a slot must not be lost to a failed entry.
			InnerWorldSlots.release(player.getUUID());
		}
		return entered;
	}

	/**
	 * Enters a player into a specific arena.
	 *
	 * @return whether the visit was accepted (false without an inner world or an arena)
	 */
	public static boolean enter(ServerPlayer player, @Nullable PlacedArena arena, Visit visit) {
		if (player == null || visit == null) {
			return false;
		}
		MinecraftServer server = player.level().getServer();
		ServerLevel inner = server.getLevel(BleachDimensions.INNER_WORLD);
		// "?" is used only in the warning below.
		String themeId = arena == null ? "?" : arena.themeId();
		if (inner == null || arena == null) {
			BleachcraftMod.LOGGER.warn("Inner world visit {}: no world or theme '{}'", visit.key(), themeId);
			return false;
		}
		// Newest wins. The displaced visit is told it ended, not by a logout, before the new one
		// is recorded.
		Live old = LIVE.remove(player.getUUID());
		if (old != null) {
			old.visit().ended(player, false);
		}
		// Entering ends any meditation.
		Meditation.clear(player);

		// Remember home only when coming from outside, so a re-entry does
		// not overwrite it with an inner position.
		if (!player.level().dimension().equals(BleachDimensions.INNER_WORLD)) {
			storeReturn(player);
		}

		LIVE.put(player.getUUID(), new Live(visit, arena));
		// Preload around the spot the player is about to land on.
		SitePreload.warm(inner, BlockPos.containing(spawn(arena, false)));

		// A swirl-coloured entry cue or the plain fade; the player is moved
		// once it covers the screen.
		int swirl = visit.entrySwirl();
		if (swirl >= 0) {
			PacketDistributor.sendToPlayer(player, InnerWorldEntryPayload.start(swirl));
		} else {
			PacketDistributor.sendToPlayer(player, TutorialCuePayload.fade(FADE_OUT, FADE_HOLD, FADE_IN));
		}
		// The player is moved 2 ticks after the screen is covered: 40 + 2 = 42 ticks for a swirl,
		// 12 + 2 = 14 for the plain fade. Fourteen falls inside the hold, which ends at 12 + 18 =
		// 30.
		Meditation.later(player, (swirl >= 0 ? 40 : FADE_OUT) + 2, p -> {
			Live live = LIVE.get(p.getUUID());
			// Compared by reference. If a newer visit replaced this one, or a leave removed it
			// during the fade, the arrival is skipped.
			if (live == null || live.visit() != visit) {
				return;
			}
			respawn(p);
			if (swirl >= 0) {
				PacketDistributor.sendToPlayer(p, InnerWorldEntryPayload.arrival());
			}
			BleachcraftMod.LOGGER.info("Inner world visit {} entered by {} ({})",
					visit.key(), p.getGameProfile().name(), themeId);
			visit.arrived(p, arena);
		});
		return true;
	}

	/** Puts an inner-world visitor at the arena's player spawn, facing its spirit. */
	public static void respawn(ServerPlayer player) {
		Live live = player == null ? null : LIVE.get(player.getUUID());
		if (live == null) {
			return;
		}
		Vec3 to = spawn(live.arena(), false);
		respawn(player, to, yawToward(to, spawn(live.arena(), true)));
	}

	/**
	 * Teleports a visitor into the inner world at {@code to}, healed and with
	 * motion cleared. Does nothing without a live visit or an inner world.
	 */
	public static void respawn(ServerPlayer player, Vec3 to, float yaw) {
		Live live = player == null ? null : LIVE.get(player.getUUID());
		if (live == null) {
			return;
		}
		ServerLevel inner = player.level().getServer().getLevel(BleachDimensions.INNER_WORLD);
		if (inner == null) {
			return;
		}
		// Loads the target chunk before the teleport.
		inner.getChunk(BlockPos.containing(to));
		InnerWorldBorder.open(inner);
		InnerWorldArenaGuard.allowCrossing(player);
		player.teleportTo(inner, to.x, to.y, to.z, Set.of(), yaw, 0, true);
		player.setDeltaMovement(Vec3.ZERO);
		// Every arrival and respawn restores full health and clears fire and fall damage.
		player.setHealth(player.getMaxHealth());
		player.clearFire();
		player.fallDistance = 0;
	}

	/** Leaves the world with the white-out, and lets the visit close its books. */
	public static void leave(ServerPlayer player) {
		if (player == null) {
			return;
		}
		// The record goes before the fade. When returnHome teleports out, onDimension finds no
		// live visit and does not treat this exit as abnormal.
		Live live = LIVE.remove(player.getUUID());
		// Warm the destination so it is loaded by the time the fade turns.
		warmReturn(player);
		PacketDistributor.sendToPlayer(player, TutorialCuePayload.fade(FADE_OUT, FADE_HOLD, FADE_IN));
		Meditation.later(player, FADE_OUT + 2, p -> {
			// A new enter during the fade claims a slot and puts a live record back, so the player
			// stays for that visit and the slot is kept in that case.
			if (!LIVE.containsKey(p.getUUID())) {
				returnHome(p);
				InnerWorldSlots.release(p.getUUID());
			}
			if (live != null) {
				BleachcraftMod.LOGGER.info("Inner world visit {} left by {}",
						live.visit().key(), p.getGameProfile().name());
				live.visit().ended(p, false);
			}
		});
	}

	/** Stores the player's current position as the return point in their persistent data. */
	static void storeReturn(ServerPlayer player) {
		CompoundTag tag = new CompoundTag();
		tag.putString("dim", player.level().dimension().identifier().toString());
		tag.putDouble("x", player.getX());
		tag.putDouble("y", player.getY());
		tag.putDouble("z", player.getZ());
		tag.putFloat("yaw", player.getYRot());
		tag.putFloat("pitch", player.getXRot());
		player.getPersistentData().put(RETURN_KEY, tag);
	}

	/** Warms the stored return destination — callers never touch the tag's shape. */
	static void warmReturn(ServerPlayer player) {
		// An absent key yields an empty tag with no "dim", so nothing is warmed.
		CompoundTag tag = player.getPersistentData().getCompoundOrEmpty(RETURN_KEY);
		Identifier id = tag.contains("dim")
				? Identifier.tryParse(tag.getStringOr("dim", "")) : null;
		ServerLevel level = id == null ? null : player.level().getServer()
				.getLevel(ResourceKey.create(Registries.DIMENSION, id));
		if (level != null) {
			SitePreload.warm(level,
					BlockPos.containing(tag.getDoubleOr("x", 0), tag.getDoubleOr("y", 80), tag.getDoubleOr("z", 0)));
		}
	}

	/**
	 * Teleports the player to the stored return point, or to the overworld
	 * spawn if there is none or its dimension is gone, and consumes it.
	 */
	static void returnHome(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		CompoundTag tag = player.getPersistentData().getCompoundOrEmpty(RETURN_KEY);
		ServerLevel level = null;
		if (tag.contains("dim")) {
			Identifier id = Identifier.tryParse(tag.getStringOr("dim", ""));
			if (id != null) {
				level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
			}
		}
		Vec3 to;
		float yaw;
		float pitch;
		if (level != null) {
			// A tag with a dimension but missing coordinates lands at 0, 80, 0.
			to = new Vec3(tag.getDoubleOr("x", 0), tag.getDoubleOr("y", 80), tag.getDoubleOr("z", 0));
			yaw = tag.getFloatOr("yaw", 0f);
			pitch = tag.getFloatOr("pitch", 0f);
		} else {
			level = server.overworld();
			// Used when no return point was stored or its dimension no longer exists on this
			// server.
			BlockPos spawn = level.getRespawnData().pos();
			to = Vec3.atBottomCenterOf(spawn);
			yaw = 0;
			pitch = 0;
		}
		// Consumed before the move, whether it came from the tag or from the overworld-spawn
		// fallback.
		player.getPersistentData().remove(RETURN_KEY);
		// The destination chunk is not guaranteed to be loaded.
		level.getChunk(BlockPos.containing(to));
		InnerWorldArenaGuard.allowCrossing(player);
		player.teleportTo(level, to.x, to.y, to.z, Set.of(), yaw, pitch, true);
		player.setDeltaMovement(Vec3.ZERO);
		player.fallDistance = 0;
	}

	// -------------------------------------------------------------------
	// Mid-visit death
	// -------------------------------------------------------------------

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onDeath(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		Live live = LIVE.get(player.getUUID());
		// Only deaths inside the inner world with a live visit are caught. A player still fading
		// in from outside dies normally.
		if (live == null || !player.level().dimension().equals(BleachDimensions.INNER_WORLD)) {
			return;
		}
		// Cancel the death; the visit decides what losing means.
		event.setCanceled(true);
		player.setHealth(1);
		// Three seconds at 20 ticks a second, which gives lost() time to act before the next hit.
		player.invulnerableTime = 60;
		BleachcraftMod.LOGGER.info("Inner world visit {}: {} lost",
				live.visit().key(), player.getGameProfile().name());
		live.visit().lost(player, live.arena());
	}

	// -------------------------------------------------------------------
	// Abnormal exit paths
	// -------------------------------------------------------------------

	/**
	 * A dimension change out of the inner world while a visit is live was
	 * not ours: the visit ends, its return point and slot are dropped, and
	 * {@link Visit#interrupted} decides what has to be unwound. The live
	 * record is removed on first match, so a later logout sees no visit.
	 */
	@SubscribeEvent
	public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		if (!event.getFrom().equals(BleachDimensions.INNER_WORLD)
				|| event.getTo().equals(BleachDimensions.INNER_WORLD)) {
			return;
		}
		// Removed on first match. A later logout, or leave's delayed callback, finds no live
		// record and does not end the visit twice.
		Live live = LIVE.remove(player.getUUID());
		if (live == null) {
			return;
		}
		// The player already left by another route: drop the return point.
		player.getPersistentData().remove(RETURN_KEY);
		InnerWorldSlots.release(player.getUUID());
		BleachcraftMod.LOGGER.info("Inner world visit {}: {} left by a dimension change",
				live.visit().key(), player.getGameProfile().name());
		live.visit().interrupted(player);
		// interrupted always runs before ended.
		live.visit().ended(player, false);
	}

	/**
	 * Ends a visit on logout and frees the slot. The return point stays
	 * persisted, so the next login can bring the player home.
	 */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		Live live = LIVE.remove(player.getUUID());
		// The slot is released even with no live visit.
		InnerWorldSlots.release(player.getUUID());
		if (live != null) {
			live.visit().ended(player, true);
		}
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		returnIfStranded(player);
	}

	/**
	 * Sends home a player who is in the inner world without a live visit
	 * but with a stored return point.
	 */
	public static void returnIfStranded(ServerPlayer player) {
		if (player == null) {
			return;
		}
		Level level = player.level();
		if (level.dimension().equals(BleachDimensions.INNER_WORLD)
				&& !LIVE.containsKey(player.getUUID())) {
			// A player inside with no return point is left where they are.
			boolean had = player.getPersistentData().contains(RETURN_KEY);
			// Deferred by 20 ticks.
			if (had) {
				Meditation.later(player, 20, InnerWorldVisits::returnHome);
			}
		}
	}

	@SubscribeEvent
	public static void onStopping(ServerStoppingEvent event) {
		// Only the in-memory records go. Return points stay persisted, so the next login sends
		// stranded players home.
		LIVE.clear();
	}
}

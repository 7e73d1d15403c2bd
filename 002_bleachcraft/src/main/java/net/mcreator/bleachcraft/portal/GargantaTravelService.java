/*
 * Runs one Garganta portal per player on the server, from opening to arrival. tryOpen checks the
 * caster, spawns a portal entity in front of them and records an Opening under the player's UUID
 * in a per-server map. tryEnter is called when the caster walks into that portal; it picks the
 * exit and starts a multi-tick arrival search. Each server tick, onServerTick drops invalid or
 * timed-out openings and advances at most four pending searches. A finished search moves the
 * player, updates the return anchor and charges the cooldown. Logout, cloning and server shutdown
 * cancel openings without charging cooldown.
 */
package net.mcreator.bleachcraft.portal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.world.AsyncSafeArrivalResolver;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.DimensionTravelHelper;
import net.mcreator.bleachcraft.world.SafeArrival;
import net.mcreator.bleachcraft.world.SafeArrivalResolver;
import net.mcreator.bleachcraft.world.SafeLanding;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server-authoritative lifecycle for one Garganta opening per player. */
@EventBusSubscriber(modid = "bleachcraft")
public final class GargantaTravelService {
	public static final int COOLDOWN_TICKS = 300; // 15 s
	/**
	 * Limit on openings held per server at once, counted across all players; tryOpen refuses new
	 * ones once it is reached.
	 */
	private static final int MAX_OPENINGS = 64;
	/**
	 * Caps how many pending searches onServerTick advances in one tick; the remaining ones wait
	 * for later ticks.
	 */
	private static final int SEARCH_STEPS_PER_TICK = 4;
	/**
	 * 120 seconds of wall-clock time. A pending search older than this is cancelled in
	 * onServerTick, and no cooldown is charged.
	 */
	private static final long TIMEOUT_NANOS = 120_000_000_000L;
	/**
	 * Keyed weakly by server instance. Each inner LinkedHashMap keeps insertion order, and
	 * onServerTick reorders it to rotate pending searches.
	 */
	private static final Map<MinecraftServer, LinkedHashMap<UUID, Opening>> OPENINGS = new WeakHashMap<>();

	private GargantaTravelService() {}

	/**
	 * In Hueco Mundo the target is the saved return anchor's dimension, or the Overworld when no
	 * anchor exists. Anywhere else the target is Hueco Mundo.
	 */
	public static boolean tryOpen(ServerPlayer player) {
		boolean inHueco = BleachDimensions.HUECO_MUNDO.equals(player.level().dimension());
		return tryOpen(player, inHueco
				? GargantaReturnAnchor.read(player).map(GargantaReturnAnchor::dimension).orElse(Level.OVERWORLD)
				: BleachDimensions.HUECO_MUNDO);
	}

	public static boolean tryOpen(ServerPlayer player, ResourceKey<Level> chosen) {
		// Rejects client-side calls and calls made off the server thread, since the openings map
		// is only touched on that thread.
		if (player == null || player.level().isClientSide() || !player.level().getServer().isSameThread()) return false;
		if (!eligible(player) || player.hasDisconnected()) {
			status(player, "Only living Hollows and Arrancar, out of combat and outside spectator mode, can open Garganta.");
			return false;
		}
		int remaining = PortalTravelService.getCooldownRemaining(player);
		if (remaining > 0) {
			PortalTravelService.syncCooldown(player, remaining);
			// Converts ticks to whole seconds, rounding up. For example, 21 ticks remaining gives
			// (21 + 19) / 20 = 2, shown as "2s".
			status(player, "Garganta cooldown: " + Math.max(1, (remaining + 19) / 20) + "s");
			return false;
		}

		MinecraftServer server = player.level().getServer();
		LinkedHashMap<UUID, Opening> openings = OPENINGS.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
		Opening existing = openings.get(player.getUUID());
		// A stale opening is discarded without animation so it no longer blocks a new one. A
		// still-valid opening stays and causes the refusal below.
		if (existing != null && !existing.stillValid()) finish(server, existing, false);
		if (openings.containsKey(player.getUUID()) || openings.size() >= MAX_OPENINGS) {
			status(player, "A Garganta opening is already active, or travel is busy. Walk through your existing opening.");
			return false;
		}

		EntityDimensions dimensions = GargantaTravelGeometry.dimensions(player);
		// Bodies wider than 8 or taller than 24 blocks, or with non-positive size, are refused
		// before any portal is spawned.
		if (dimensions.width() <= 0.0F || dimensions.width() > 8.0F
				|| dimensions.height() <= 0.0F || dimensions.height() > 24.0F) {
			status(player, "This body is too large for a safely checked Garganta arrival.");
			return false;
		}

		ResourceKey<Level> target = chosen;
		if (server.getLevel(target) == null) {
			status(player, "The destination dimension is unavailable.");
			return false;
		}

		float horizontal = GargantaTravelGeometry.horizontalScale(dimensions);
		float vertical = GargantaTravelGeometry.verticalScale(dimensions);
		Vec3 look = SenkaimonTravelPolicy.horizontalDirection(player.getLookAngle(), player.getYRot());
		// Distance from the player to the portal centre, never below 2.35. For example, width 0.6
		// with a horizontal scale of 1.0 gives 0.3 + 0.375 + 1.25 = 1.925, which is raised to
		// 2.35.
		double offset = Math.max(2.35, dimensions.width() * 0.5 + horizontal * 0.375 + 1.25);
		Vec3 center = player.position().add(look.scale(offset));
		DimensionalPortalEntity portal = new DimensionalPortalEntity(BleachEntities.DIMENSIONAL_PORTAL.get(), player.level());
		portal.setPos(center);
		// Size the portal silhouette from the player's dimensions.
		portal.configure(PortalType.GARGANTA, player.getUUID(), target, 0.0, 0.0, 0.0,
				PortalType.GARGANTA.getStartupTicks(), PortalType.GARGANTA.getActiveTicks(), PortalType.GARGANTA.getDespawnTicks(),
				player.getYRot(), horizontal, vertical);

		Opening opening = new Opening(player, portal, dimensions);
		// Passes the exit column for the chosen destination to warmArrival, computed without a
		// return point, before the player enters.
		DimensionTravelHelper.warmArrival(player.level().getServer(), chosen, PortalExits.exit(player, chosen, null).column());
		opening.chosen = target;
		// The opening is registered before the portal is added, so finish can unregister it if
		// adding the entity fails.
		openings.put(player.getUUID(), opening);
		if (!player.level().addFreshEntity(portal)) {
			finish(server, opening, false);
			status(player, "Could not open Garganta here. Try another position.");
			return false;
		}
		player.level().playSound(null, center.x, center.y, center.z,
				(SoundEvent) BleachSounds.GARGANTA_SFX.get(), SoundSource.AMBIENT, 0.8F, 1.0F);
		status(player, "Garganta opened toward " + BleachDimensions.displayName(target) + ". Walk through to travel.");
		return true;
	}

	/** Called by {@link DimensionalPortalEntity}; the arrival search then runs over later server ticks. */
	public static boolean tryEnter(DimensionalPortalEntity portal, ServerPlayer player) {
		// Only the caster, standing inside an enterable Garganta portal in the same level, may
		// enter.
		if (portal == null || player == null || player.level().isClientSide() || portal.level() != player.level()
				|| portal.getPortalType() != PortalType.GARGANTA || !player.getUUID().equals(portal.getCasterUUID())
				|| !portal.isEnterable() || !portal.containsPlayer(player)) return false;
		MinecraftServer server = player.level().getServer();
		if (!server.isSameThread()) return false;
		Opening opening = opening(server, player.getUUID());
		// The pending check stops a second entry from starting another search while one is already
		// running.
		if (opening == null || opening.portal != portal || opening.pending || !opening.stillValid()) return false;
		try {
			// prepare returns false only when the destination level cannot be found.
			if (!opening.prepare()) {
				finish(server, opening, true);
				status(player, "No safe Garganta destination is available. You remain here and keep your return point.");
				return false;
			}
			opening.pending = true;
			// This timestamp starts the 120-second pending timeout checked in onServerTick.
			opening.started = System.nanoTime();
			portal.setGargantaTravelPending(true);
			status(player, "Preparing a safe Garganta destination…");
			return true;
		} catch (RuntimeException failure) {
			finish(server, opening, true);
			BleachcraftMod.LOGGER.warn("[Garganta] Could not schedule arrival for {}", player.getUUID(), failure);
			status(player, "Garganta travel failed. You remain here and keep your return point.");
			return false;
		}
	}

	/**
	 * True only if this exact portal entity is the one recorded for its caster's opening.
	 */
	public static boolean ownsOpening(DimensionalPortalEntity portal) {
		if (!(portal.level() instanceof ServerLevel level)) return false;
		Opening opening = opening(level.getServer(), portal.getCasterUUID());
		return opening != null && opening.portal == portal;
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		LinkedHashMap<UUID, Opening> openings = OPENINGS.get(server);
		if (openings == null) return;
		// Iterates over a copy because finish removes entries from the live map.
		for (Opening opening : List.copyOf(openings.values())) {
			// Keeps an opening that is still valid and is either not pending or pending for less
			// than the timeout. Everything else is finished below.
			if (opening.stillValid() && (!opening.pending || System.nanoTime() - opening.started < TIMEOUT_NANOS)) continue;
			if (opening.pending && !opening.player.hasDisconnected())
				status(opening.player, "Garganta travel was cancelled. No cooldown was charged.");
			// Counts as expired only when the opening was never entered and the portal outlived
			// its startup plus active ticks. That case closes with animation; every other removal
			// discards the portal outright.
			boolean expired = !opening.pending && !opening.portal.isRemoved()
					&& opening.portal.tickCount >= opening.portal.getStartupTicks() + opening.portal.getActiveTicks();
			finish(server, opening, expired);
		}

		int steps = 0;
		for (Opening opening : List.copyOf(openings.values())) {
			if (!opening.pending) continue;
			// Only pending openings use a step, so at most four searches advance per tick.
			if (steps++ >= SEARCH_STEPS_PER_TICK) break;
			// Round-robin steps without blocking one entity's landing behind another player.
			openings.remove(opening.player.getUUID());
			openings.put(opening.player.getUUID(), opening);
			try {
				if (opening.advance()) finish(server, opening, true);
			} catch (RuntimeException failure) {
				BleachcraftMod.LOGGER.warn("[Garganta] Arrival failed for {}", opening.player.getUUID(), failure);
				status(opening.player, "Garganta travel failed. You remain here and keep your return point.");
				finish(server, opening, true);
			}
		}
		// Removes the empty per-server map so OPENINGS holds only servers with live openings.
		if (openings.isEmpty()) OPENINGS.remove(server);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) cancel(player);
	}

	/** Death revives through Clone; logout cancels the one-shot opening without charging cooldown. */
	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		if (event.getOriginal() instanceof ServerPlayer original && event.getEntity() instanceof ServerPlayer clone) {
			// Cancels the original entity's opening before copying its return anchor to the new
			// player entity.
			cancel(original);
			GargantaReturnAnchor.copyForClone(original, clone);
		}
	}

	/** Discards every open portal when the server stops. */
	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// The map is removed first, then each portal is discarded without animation.
		LinkedHashMap<UUID, Opening> openings = OPENINGS.remove(event.getServer());
		if (openings != null) for (Opening opening : openings.values()) opening.close(false);
	}

	private static void cancel(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		Opening opening = opening(server, player.getUUID());
		if (opening != null) finish(server, opening, false);
	}

	private static Opening opening(MinecraftServer server, UUID owner) {
		LinkedHashMap<UUID, Opening> openings = OPENINGS.get(server);
		return openings == null ? null : openings.get(owner);
	}

	/**
	 * Uses the two-argument remove, so a newer opening stored for the same player is left in
	 * place.
	 */
	private static void finish(MinecraftServer server, Opening opening, boolean animate) {
		opening.close(animate);
		LinkedHashMap<UUID, Opening> openings = OPENINGS.get(server);
		if (openings != null) openings.remove(opening.player.getUUID(), opening);
	}

	/**
	 * Captures a snapshot at open time (level, character variables, slot, body size, origin).
	 * stillValid compares the live player against it.
	 */
	private static final class Opening {
		final ServerPlayer player;
		final ServerLevel source;
		final BleachcraftModVariables.PlayerVariables character;
		final int slot;
		final DimensionalPortalEntity portal;
		final EntityDimensions dimensions;
		/**
		 * True when the opening was made from Hueco Mundo. Only then is the saved return anchor
		 * considered.
		 */
		final boolean returning;
		/**
		 * Wall-clock time of opening, used for the 240-second lifetime limit in stillValid.
		 */
		final long opened = System.nanoTime();
		ResourceKey<Level> chosen;
		AsyncSafeArrivalResolver.Search search;
		ServerLevel target;
		float yaw;
		float pitch;
		boolean fallback;
		boolean toMission;
		boolean toReturn;
		boolean pending;
		boolean consumed;
		long started;

		Opening(ServerPlayer player, DimensionalPortalEntity portal, EntityDimensions dimensions) {
			this.player = player;
			this.source = (ServerLevel) player.level();
			this.character = BleachcraftModVariables.get(player);
			this.slot = activeSlot(player);
			this.portal = portal;
			this.dimensions = dimensions;
			this.returning = BleachDimensions.HUECO_MUNDO.equals(source.dimension());
		}

		/**
		 * Fails if the player changes level, character, slot or body size, or gains a cooldown. It
		 * also fails if the player is over 128 blocks from the portal, or the opening is older
		 * than 240 seconds. The portal's active window applies only before entry.
		 */
		boolean stillValid() {
			return !consumed && !portal.isRemoved() && player.level() == source && !player.isRemoved()
					&& !player.hasDisconnected()
					&& source.getServer().getPlayerList().getPlayer(player.getUUID()) == player
					&& eligible(player) && BleachcraftModVariables.get(player) == character
					&& activeSlot(player) == slot && PortalTravelService.getCooldownRemaining(player) == 0
					&& GargantaTravelGeometry.sameDimensions(dimensions, GargantaTravelGeometry.dimensions(player))
					&& player.position().distanceToSqr(portal.position()) <= 128.0 * 128.0
					&& (pending || portal.tickCount < portal.getStartupTicks() + portal.getActiveTicks())
					&& System.nanoTime() - opened < 240_000_000_000L;
		}

		/**
		 * Uses the player's current facing by default. A bonfire exit faces 180 degrees with level
		 * pitch. A return-point exit uses the anchor's saved yaw and pitch, and the anchor counts
		 * only if its dimension matches the destination.
		 */
		boolean prepare() {
			target = source.getServer().getLevel(chosen);
			if (target == null) return false;
			yaw = player.getYRot();
			pitch = player.getXRot();
			Optional<GargantaReturnAnchor> saved = returning
					? GargantaReturnAnchor.read(player).filter(anchor -> anchor.dimension().equals(chosen))
					: Optional.empty();
			toReturn = saved.isPresent();
			PortalExits.Exit exit = PortalExits.exit(player, chosen, saved.map(GargantaReturnAnchor::position).orElse(null));
			toMission = exit.mission();
			if (exit.bonfire()) { yaw = PortalExits.Exit.FACE_BONFIRE; pitch = 0.0F; }
			else if (exit.returnPoint() != null) { yaw = saved.get().yaw(); pitch = saved.get().pitch(); }
			search = PortalExits.search(target, player, exit, dimensions);
			return true;
		}

		/** Replaces the search with a surface search around the destination's arrival hint or default spawn. */
		boolean prepareFallback() {
			// Closes the first search before replacing it, so only one search per opening is ever
			// open.
			if (search != null) search.close();
			fallback = true;
			BlockPos hint = DimensionTravelHelper.arrivalHint(target);
			search = AsyncSafeArrivalResolver.surface(target, player,
					hint != null ? hint : BleachDimensions.getDefaultSpawn(chosen), Optional.empty(), dimensions);
			return true;
		}

		boolean advance() {
			// False means the search is still running and the opening stays pending. True means
			// travel is over, whether it succeeded or failed, and the caller then finishes the
			// opening with animation.
			if (!search.advance()) return false;
			Optional<SafeArrival> found = search.result();
			if (found.isEmpty()) {
				// Retry once with the fallback search before giving up.
				if (!fallback && prepareFallback()) return false;
				status(player, "No safe Garganta arrival was found. Your return point is retained; no cooldown was charged.");
				return true;
			}
			SafeArrival arrival = found.get();
			// The search ran across several ticks, so the player's state and the chosen spot are
			// checked again before moving.
			if (!stillValid() || !SafeArrivalResolver.isSafeLoaded(target, player, arrival.feet(), dimensions)) {
				status(player, "Garganta's destination changed. Your return point is retained; no cooldown was charged.");
				return true;
			}
			// A one-element array lets the callback pass the departure anchor back out.
			GargantaReturnAnchor[] departure = new GargantaReturnAnchor[1];
			// Only travel from outside Hueco Mundo into it records a departure anchor.
			boolean intoHueco = !returning && BleachDimensions.HUECO_MUNDO.equals(chosen);
			boolean moved = SafeLanding.arriveFromAbove(player, target, arrival, yaw, pitch, dimensions, () -> {
				if (!stillValid()) return false;
				if (!intoHueco) return true;
				// Revalidate the departure point right before it is recorded as the return anchor.
				if (!SafeArrivalResolver.validCoordinates(player.position()) || !Float.isFinite(player.getYRot())
						|| !Float.isFinite(player.getXRot()) || Math.abs(player.getXRot()) > 90.0F) return false;
				departure[0] = new GargantaReturnAnchor(source.dimension(), player.position(),
						player.getYRot(), player.getXRot());
				return true;
			});
			if (!moved) {
				status(player, "Garganta travel failed. Your return point is retained; no cooldown was charged.");
				return true;
			}
			// Marks the opening used, which makes stillValid false from here on.
			consumed = true;
			// Returning to the anchor clears it. Entering Hueco Mundo stores the departure point
			// checked above.
			if (toReturn) GargantaReturnAnchor.clear(player);
			else if (intoHueco) departure[0].write(player);
			// This is the only place cooldown is charged; every failure path above returns before
			// it.
			PortalTravelService.startCooldown(player, COOLDOWN_TICKS);
			CharacterFlowService.saveActiveAfterTravel(player);
			status(player, "Arrived in " + BleachDimensions.displayName(chosen) + ".");
			return true;
		}

		/**
		 * Clears pending and closes any search. The portal plays its closing animation only when
		 * asked and not already removed; otherwise it is discarded.
		 */
		void close(boolean animate) {
			if (search != null) search.close();
			pending = false;
			if (animate && !portal.isRemoved()) portal.closeGarganta();
			else portal.discard();
		}
	}

	private static boolean eligible(ServerPlayer player) {
		return PortalTravelService.resolvePortalType(player) == PortalType.GARGANTA
				&& SenkaimonTravelPolicy.canTravel(player.isAlive(), player.isSpectator(), PortalTravelService.isInCombat(player));
	}

	private static int activeSlot(ServerPlayer player) {
		// Slot -1 stands for a player with no slot record, so the slot comparison in stillValid
		// still works.
		CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(player.level()).get(player.getUUID());
		return slots == null ? -1 : slots.activeSlot();
	}

	/**
	 * Package-visible check whether the owner's opening is currently running an arrival search.
	 */
	static boolean isPending(MinecraftServer server, UUID owner) {
		Opening opening = opening(server, owner);
		return opening != null && opening.pending;
	}

	public static DimensionalPortalEntity activePortal(MinecraftServer server, UUID owner) {
		Opening opening = opening(server, owner);
		return opening == null ? null : opening.portal;
	}

	private static void status(ServerPlayer player, String message) {
		// Shown on the action bar.
		player.sendSystemMessage(Component.literal(message), true);
	}
}

/*
 * Lets a player whose travel type is Schatten open a portal entity just ahead of them and
 * teleports them only when they walk through it. tryOpen spawns the portal and records one Opening
 * per player. The portal entity calls tryEnter, which checks that the portal is that opening,
 * consumes it and hands off to tryTravel. tryTravel checks eligibility and cooldown, claims an
 * in-flight slot and queues a PendingTravel, whose arrival search onServerTick advances a few
 * steps per tick until it teleports or fails. finish, logout and server stopping undo the queue
 * entry, the search and the slot, and every map is keyed weakly by server.
 */
package net.mcreator.bleachcraft.portal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.world.AsyncSafeArrivalResolver;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.DimensionTravelHelper;
import net.mcreator.bleachcraft.world.HuecoMundoArrivalData;
import net.mcreator.bleachcraft.world.SafeArrival;
import net.mcreator.bleachcraft.world.SafeArrivalResolver;
import net.mcreator.bleachcraft.world.SilbernArrivalData;
import net.mcreator.bleachcraft.world.SilbernArrivalService;
import net.mcreator.bleachcraft.world.SoulSocietyArrivalData;
import net.mcreator.bleachcraft.worldgen.soulsociety.seireitei.SeireiteiCityLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jspecify.annotations.Nullable;

/** Opens Schatten through an entity, then relocates only after a walk-through. */
@EventBusSubscriber(modid = "bleachcraft")
public final class ShadowsTravelService {
	/**
	 * Cooldown started after a successful move; the cooldown message divides ticks by 20, so this
	 * shows as 15 seconds.
	 */
	public static final int COOLDOWN_TICKS = 300;
	/**
	 * Player UUIDs holding a travel slot per server; every access locks on this map itself, while
	 * the other maps rely on the server thread.
	 */
	private static final Map<MinecraftServer, Set<UUID>> IN_FLIGHT = new WeakHashMap<>();
	/**
	 * Insertion order doubles as the round-robin queue order used by onServerTick.
	 */
	private static final Map<MinecraftServer, LinkedHashMap<UUID, PendingTravel>> PENDING = new WeakHashMap<>();
	/**
	 * 120 seconds, compared against System.nanoTime() minus PendingTravel.started.
	 */
	private static final long TIMEOUT_NANOS = 120000000000L;
	/**
	 * Once this many requests are queued on a server, further tryTravel calls get the busy
	 * message.
	 */
	private static final int MAX_PENDING = 64;
	private static final int SEARCH_STEPS_PER_TICK = 4;
	/**
	 * Distance in blocks from the player's feet, along the look direction, at which the portal is
	 * spawned.
	 */
	private static final double PORTAL_AHEAD = 1.8;
	/**
	 * At most one open Schatten portal per player per server; tryOpen replaces and tryEnter or
	 * logout remove it.
	 */
	private static final Map<MinecraftServer, Map<UUID, Opening>> OPENINGS = new WeakHashMap<>();

	/**
	 * direct true sends the walk-through straight to chosen; false makes tryEnter pass null so
	 * tryTravel uses the Silbern trip or the return-anchor path instead.
	 */
	private record Opening(DimensionalPortalEntity portal, ResourceKey<Level> chosen, boolean direct) {
	}

	private ShadowsTravelService() {
	}

	/** Creates one exclusive opening. It never teleports until {@link #tryEnter}. */
	public static boolean tryOpen(ServerPlayer player, ResourceKey<Level> chosen) {
		if (player == null || player.level().isClientSide())
			return false;
		MinecraftServer server = player.level().getServer();
		if (!eligible(player) || player.hasDisconnected()) {
			status(player, "cannot_travel");
			return false;
		}
		int remaining = PortalTravelService.getCooldownRemaining(player);
		if (remaining > 0) {
			PortalTravelService.syncCooldown(player, remaining);
			// Rounds ticks up to whole seconds: 21 ticks gives (21+19)/20 = 2, and Math.max keeps
			// a final single tick at 1 second.
			status(player, "cooldown", Math.max(1, (remaining + 19) / 20));
			return false;
		}
		// A search already running for this player blocks a new opening.
		if (isPending(server, player.getUUID())) {
			status(player, "busy");
			return false;
		}
		Map<UUID, Opening> openings = OPENINGS.computeIfAbsent(server, ignored -> new HashMap<>());
		// Opening again replaces the previous portal and closes it, so a player never has two live
		// openings.
		Opening old = openings.remove(player.getUUID());
		if (old != null && !old.portal().isRemoved())
			old.portal().closePortal();

		boolean inSilbern = BleachDimensions.SILBERN.equals(player.level().dimension());
		ResourceKey<Level> anchor = ShadowsReturnAnchor.read(player).map(ShadowsReturnAnchor::dimension).orElse(Level.OVERWORLD);
		// Inside Silbern, choosing the saved anchor's dimension (Overworld if none is saved) is a
		// return and uses the anchor path; any other choice goes direct. Outside Silbern, choosing
		// Silbern uses the anchor-recording trip; anything else goes direct.
		boolean direct = inSilbern
				? !chosen.equals(anchor)
				: !BleachDimensions.SILBERN.equals(chosen);
		Vec3 look = SenkaimonTravelPolicy.horizontalDirection(player.getLookAngle(), player.getYRot());
		Vec3 at = player.position().add(look.scale(PORTAL_AHEAD));
		DimensionalPortalEntity portal = new DimensionalPortalEntity(BleachEntities.DIMENSIONAL_PORTAL.get(),
				player.level());
		portal.setPos(at);
		PortalType type = PortalType.SHADOWS;
		portal.configure(type, player.getUUID(), chosen, 0D, 0D, 0D, type.getStartupTicks(), type.getActiveTicks(),
				type.getDespawnTicks(), player.getYRot(), 1F, 1F);
		// When the level refuses the entity, nothing is stored in openings.
		if (!player.level().addFreshEntity(portal)) {
			status(player, "travel_failed");
			return false;
		}
		openings.put(player.getUUID(), new Opening(portal, chosen, direct));
		player.sendSystemMessage(Component.translatableWithFallback(
				"gui.bleachcraft.travel.status.schatten_open", "Schatten opened. Walk through to travel."), true);
		return true;
	}

	/** Authenticated entity callback. Cooldown is evaluated on the server thread. */
	public static boolean tryEnter(DimensionalPortalEntity portal, ServerPlayer player) {
		// Only the caster may enter, and only while the portal reports itself enterable.
		if (portal == null || player == null || !player.getUUID().equals(portal.getCasterUUID())
				|| !portal.isEnterable())
			return false;
		MinecraftServer server = player.level().getServer();
		Map<UUID, Opening> openings = OPENINGS.get(server);
		Opening opening = openings == null ? null : openings.get(player.getUUID());
		// Identity check rejects a stale portal whose opening was replaced by a newer tryOpen.
		if (opening == null || opening.portal() != portal)
			return false;
		// The opening is removed and the portal closed before travel is attempted, so it is
		// consumed even if tryTravel then refuses for cooldown or a full queue.
		openings.remove(player.getUUID());
		portal.closePortal();
		return tryTravel(player, opening.direct() ? opening.chosen() : null);
	}

	/** Whether this portal is its caster's current Schatten opening. */
	public static boolean ownsOpening(DimensionalPortalEntity portal) {
		// Client-side copies of the portal never own an opening.
		if (!(portal.level() instanceof ServerLevel level))
			return false;
		Map<UUID, Opening> openings = OPENINGS.get(level.getServer());
		Opening opening = openings == null || portal.getCasterUUID() == null ? null
				: openings.get(portal.getCasterUUID());
		return opening != null && opening.portal() == portal;
	}

	public static boolean tryTravel(ServerPlayer player) {
		return tryTravel(player, null);
	}

	/**
	 * Uses a confirmed entity opening when supplied; a null destination selects the
	 * normal Silbern/anchor behaviours.
	 */
	static boolean tryTravel(ServerPlayer player, @Nullable ResourceKey<Level> direct) {
		if (player == null || player.level().isClientSide())
			return false;
		MinecraftServer server = player.level().getServer();
		// Must run on the server thread, because PENDING and the per-server maps are plain
		// HashMaps with no locking.
		if (!server.isSameThread())
			return false;
		if (!eligible(player) || player.hasDisconnected()) {
			status(player, "cannot_travel");
			return false;
		}
		// Checked again here because time can pass between opening the portal and walking through
		// it.
		int remaining = PortalTravelService.getCooldownRemaining(player);
		if (remaining > 0) {
			PortalTravelService.syncCooldown(player, remaining);
			status(player, "cooldown", Math.max(1, (remaining + 19) / 20));
			return false;
		}
		LinkedHashMap<UUID, PendingTravel> requests = PENDING.computeIfAbsent(server,
				ignored -> new LinkedHashMap<>());
		// The size check runs before acquire, so a full queue never takes a slot; acquire fails
		// when this UUID already holds one.
		if (requests.size() >= MAX_PENDING || !acquire(server, player.getUUID())) {
			status(player, "busy");
			return false;
		}
		PendingTravel pending = new PendingTravel(player, direct);
		try {
			// prepare is false only when the target level is not loaded on the server.
			if (!pending.prepare()) {
				status(player, "no_safe_arrival");
				// The search is closed before the slot is released, on this path and in the catch
				// below.
				pending.close();
				release(server, player.getUUID());
				return false;
			}
			requests.put(player.getUUID(), pending);
			player.sendSystemMessage(Component.literal("Preparing a safe Shadows destination…"), true);
			return true;
		} catch (RuntimeException failure) {
			pending.close();
			release(server, player.getUUID());
			BleachcraftMod.LOGGER.warn("[Shadows] Could not schedule arrival for {}", player.getUUID(), failure);
			status(player, "travel_failed");
			return false;
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		LinkedHashMap<UUID, PendingTravel> requests = PENDING.get(server);
		if (requests == null)
			return;
		// Drop requests that became invalid or timed out.
		for (PendingTravel pending : List.copyOf(requests.values())) {
			if (!pending.stillValid() || System.nanoTime() - pending.started >= TIMEOUT_NANOS) {
				// Disconnected players are dropped silently.
				if (!pending.player.hasDisconnected())
					status(pending.player, "travel_failed");
				finish(server, pending);
			}
		}
		// Budget is taken after removals: with 10 queued requests 4 are advanced per tick; with 2
		// queued, each advances once.
		int steps = Math.min(SEARCH_STEPS_PER_TICK, requests.size());
		for (int step = 0; step < steps && !requests.isEmpty(); step++) {
			// Move the head request to the back so requests share the per-tick search budget.
			PendingTravel pending = requests.values().iterator().next();
			// LinkedHashMap keeps a key's original position on a plain put, so the entry is
			// removed first and re-added to reach the tail.
			requests.remove(pending.player.getUUID());
			requests.put(pending.player.getUUID(), pending);
			try {
				// advance returns true once the request has ended, on success or failure, and
				// finish then removes it.
				if (pending.advance())
					finish(server, pending);
			} catch (RuntimeException failure) {
				BleachcraftMod.LOGGER.warn("[Shadows] Arrival failed for {}", pending.player.getUUID(), failure);
				status(pending.player, "travel_failed");
				finish(server, pending);
			}
		}
		// Empty queues are dropped so the tick handler returns early next time.
		if (requests.isEmpty())
			PENDING.remove(server);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		MinecraftServer server = player.level().getServer();
		Map<UUID, Opening> openings = OPENINGS.get(server);
		Opening opening = openings == null ? null : openings.remove(player.getUUID());
		// The portal is discarded outright instead of closed through closePortal.
		if (opening != null && !opening.portal().isRemoved())
			opening.portal().discard();
		LinkedHashMap<UUID, PendingTravel> requests = PENDING.get(server);
		if (requests == null)
			return;
		PendingTravel pending = requests.get(player.getUUID());
		// finish closes the search and frees the slot, so the player can travel again after
		// reconnecting.
		if (pending != null)
			finish(server, pending);
		if (requests.isEmpty())
			PENDING.remove(server);
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// Stopping closes every search and clears the server's slots without touching the openings
		// map.
		LinkedHashMap<UUID, PendingTravel> requests = PENDING.remove(event.getServer());
		if (requests != null)
			for (PendingTravel pending : requests.values())
				pending.close();
		synchronized (IN_FLIGHT) {
			IN_FLIGHT.remove(event.getServer());
		}
	}

	private static void finish(MinecraftServer server, PendingTravel pending) {
		pending.close();
		LinkedHashMap<UUID, PendingTravel> requests = PENDING.get(server);
		if (requests != null)
			requests.remove(pending.player.getUUID(), pending);
		release(server, pending.player.getUUID());
	}

	/** Owns the async search and every action needed by one teleport. */
	private static final class PendingTravel implements AutoCloseable {
		private final ServerPlayer player;
		private final ServerLevel source;
		/**
		 * Snapshot compared by identity in stillValid, so switching character mid-search cancels
		 * the trip.
		 */
		private final BleachcraftModVariables.PlayerVariables character;
		/**
		 * Slot snapshot, -1 when the player has no slot data; a change cancels the trip in
		 * stillValid.
		 */
		private final int slot;
		/**
		 * True for a non-direct trip started in Silbern, meaning the saved return anchor is the
		 * destination.
		 */
		private final boolean returning;
		private final @Nullable ResourceKey<Level> direct;
		private final long started = System.nanoTime();
		private ServerLevel target;
		private AsyncSafeArrivalResolver.Search search;
		private float yaw;
		private float pitch;
		/**
		 * Set once the search has been redirected to the Overworld spawn; advance uses it to avoid
		 * a second fallback.
		 */
		private boolean fallback;

		private PendingTravel(ServerPlayer player, @Nullable ResourceKey<Level> direct) {
			this.player = player;
			this.direct = direct;
			source = player.level();
			character = BleachcraftModVariables.get(player);
			slot = activeSlot(player);
			returning = direct == null && BleachDimensions.SILBERN.equals(source.dimension());
		}

		private boolean prepare() {
			MinecraftServer server = source.getServer();
			if (direct != null)
				return prepareDirect(server);
			// A non-direct trip from outside Silbern searches around the Silbern city arrival
			// column, also offered as the cached candidate.
			if (!returning) {
				target = server.getLevel(BleachDimensions.SILBERN);
				if (target == null)
					return false;
				yaw = player.getYRot();
				pitch = player.getXRot();
				search = AsyncSafeArrivalResolver.surface(target, player,
						SilbernArrivalService.CITY_ARRIVAL_COLUMN,
						Optional.of(SilbernArrivalService.CITY_ARRIVAL_COLUMN));
				return true;
			}
			Optional<ShadowsReturnAnchor> saved = ShadowsReturnAnchor.read(player);
			if (saved.isPresent()) {
				ShadowsReturnAnchor anchor = saved.get();
				// An anchor whose dimension is not loaded falls through to the Overworld fallback.
				target = server.getLevel(anchor.dimension());
				if (target != null) {
					yaw = anchor.yaw();
					pitch = anchor.pitch();
					search = AsyncSafeArrivalResolver.near(target, player, anchor.position());
					return true;
				}
			}
			return prepareFallback();
		}

		private boolean prepareDirect(MinecraftServer server) {
			target = server.getLevel(direct);
			if (target == null)
				return false;
			yaw = player.getYRot();
			pitch = player.getXRot();
			BlockPos center;
			// Only Silbern, Hueco Mundo and Soul Society pass a cached column; Hueco Mundo and
			// Soul Society reuse the position remembered after an earlier direct arrival.
			Optional<BlockPos> cached = Optional.empty();
			if (BleachDimensions.SILBERN.equals(direct)) {
				center = SilbernArrivalService.CITY_ARRIVAL_COLUMN;
				cached = Optional.of(center);
			} else if (BleachDimensions.HUECO_MUNDO.equals(direct)) {
				center = BlockPos.ZERO;
				cached = HuecoMundoArrivalData.get(target).column();
			} else if (BleachDimensions.SOUL_SOCIETY.equals(direct)) {
				center = SeireiteiCityLayout.ARRIVAL;
				cached = SoulSocietyArrivalData.get(target).arrival();
			} else if (Level.OVERWORLD.equals(direct)) {
				LevelData.RespawnData spawn = server.getRespawnData();
				// The Overworld search centres on the server respawn position when that respawn is
				// in the Overworld, otherwise on the origin.
				center = Level.OVERWORLD.equals(spawn.dimension()) ? spawn.pos() : BlockPos.ZERO;
			} else {
				center = BleachDimensions.getDefaultSpawn(direct);
			}
			search = AsyncSafeArrivalResolver.surface(target, player, center, cached);
			return true;
		}

		private boolean prepareFallback() {
			// Closes the anchor search before replacing it when advance falls back mid-trip.
			if (search != null)
				search.close();
			target = source.getServer().getLevel(Level.OVERWORLD);
			if (target == null)
				return false;
			fallback = true;
			LevelData.RespawnData spawn = source.getServer().getRespawnData();
			boolean overworldSpawn = Level.OVERWORLD.equals(spawn.dimension());
			yaw = overworldSpawn ? spawn.yaw() : 0F;
			pitch = overworldSpawn ? spawn.pitch() : 0F;
			search = AsyncSafeArrivalResolver.surface(target, player,
					overworldSpawn ? spawn.pos() : BlockPos.ZERO, Optional.empty());
			return true;
		}

		private boolean stillValid() {
			// Cancels when the player changed level, left, lost Schatten or eligibility, switched
			// character or slot, or is cooling down.
			return player.level() == source && !player.isRemoved() && !player.hasDisconnected()
					&& source.getServer().getPlayerList().getPlayer(player.getUUID()) == player
					&& eligible(player)
					&& BleachcraftModVariables.get(player) == character && activeSlot(player) == slot
					&& PortalTravelService.getCooldownRemaining(player) == 0;
		}

		private boolean advance() {
			// false keeps the request queued until the search reports it is done.
			if (!search.advance())
				return false;
			Optional<SafeArrival> found = search.result();
			if (found.isEmpty()) {
				// A failed return gets exactly one retry at the Overworld spawn and stays queued;
				// direct trips, Silbern trips and failed fallbacks end here.
				if (direct == null && returning && !fallback && prepareFallback())
					return false;
				status(player, "no_safe_arrival");
				return true;
			}
			SafeArrival arrival = found.get();
			// Rechecked because the player or the found spot may have changed while the search
			// ran.
			if (!stillValid() || !SafeArrivalResolver.isSafeLoaded(target, player, arrival.feet())) {
				status(player, "travel_failed");
				return true;
			}
			Vec3 sourcePoint = player.position();
			// One-element array lets the lambda hand the departure anchor back to this method.
			ShadowsReturnAnchor[] departure = new ShadowsReturnAnchor[1];
			boolean moved = DimensionTravelHelper.teleportToSafeArrival(player, target, arrival, yaw, pitch,
					() -> {
				// The check passed to the teleport helper re-runs stillValid and, only for a trip
				// to Silbern, builds the return anchor from the player's position when the helper
				// calls it.
				if (!stillValid())
					return false;
				if (direct == null && !returning) {
					// A position or rotation that is not finite, or pitch beyond 90 degrees, is
					// refused instead of being saved as an anchor.
					if (!SafeArrivalResolver.validCoordinates(player.position()) || !Float.isFinite(player.getYRot())
							|| !Float.isFinite(player.getXRot()) || Math.abs(player.getXRot()) > 90F)
						return false;
					departure[0] = new ShadowsReturnAnchor(source.dimension(), player.position(),
							player.getYRot(), player.getXRot());
				}
				return true;
					});
			if (!moved) {
				status(player, "travel_failed");
				return true;
			}
			// Direct trips remember their arrival for Hueco Mundo and Soul Society, returns clear
			// the anchor, and Silbern trips save the anchor and arrival column.
			if (direct != null) {
				if (BleachDimensions.HUECO_MUNDO.equals(direct))
					HuecoMundoArrivalData.get(target).remember(Optional.of(arrival.column()));
				else if (BleachDimensions.SOUL_SOCIETY.equals(direct))
					SoulSocietyArrivalData.get(target).remember(Optional.of(BlockPos.containing(arrival.feet())));
			} else if (returning) {
				ShadowsReturnAnchor.clear(player);
			} else {
				departure[0].write(player);
				SilbernArrivalData.get(target).remember(Optional.of(arrival.column()));
			}
			PortalTravelService.startCooldown(player, COOLDOWN_TICKS);
			CharacterFlowService.saveActiveAfterTravel(player);
			// The departure effect plays at the recorded anchor when there is one, otherwise at
			// the position captured before teleporting.
			playTravelEffect(source, departure[0] == null ? sourcePoint : departure[0].position(), false);
			playTravelEffect(player.level(), player.position(), true);
			// Fallback takes precedence over returned, which takes precedence over arrived.
			status(player, fallback ? "fallback" : returning ? "returned" : "arrived");
			return true;
		}

		@Override
		public void close() {
			// search stays null when prepare failed before creating it.
			if (search != null)
				search.close();
		}
	}

	private static boolean eligible(ServerPlayer player) {
		// Requires Schatten as the player's travel type and the shared travel policy over alive,
		// spectator and combat state.
		return PortalTravelService.resolvePortalType(player) == PortalType.SHADOWS
				&& SenkaimonTravelPolicy.canTravel(player.isAlive(), player.isSpectator(),
						PortalTravelService.isInCombat(player));
	}

	private static int activeSlot(ServerPlayer player) {
		CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(player.level())
				.get(player.getUUID());
		return slots == null ? -1 : slots.activeSlot();
	}

	static boolean acquire(MinecraftServer server, UUID player) {
		synchronized (IN_FLIGHT) {
			// Set.add returns false when the UUID is already present, so acquire succeeds at most
			// once per trip until release.
			return IN_FLIGHT.computeIfAbsent(server, ignored -> new HashSet<>()).add(player);
		}
	}

	static void release(MinecraftServer server, UUID player) {
		synchronized (IN_FLIGHT) {
			Set<UUID> players = IN_FLIGHT.get(server);
			if (players == null)
				return;
			players.remove(player);
			// Empty sets are removed so servers with no travel in progress leave no entry.
			if (players.isEmpty())
				IN_FLIGHT.remove(server);
		}
	}

	private static void playTravelEffect(ServerLevel level, Vec3 pos, boolean arrival) {
		level.sendParticles(BleachParticleTypes.SHADOW_PARTICLE, pos.x, pos.y + 0.25, pos.z,
				20, 0.4, 0.15, 0.4, 0.02);
		DeferredHolder<SoundEvent, SoundEvent> sound = arrival ? BleachSounds.SCHATTEN_ARRIVE : BleachSounds.SCHATTEN_CAST;
		// Falls back to the vanilla Enderman teleport sound when the mod sound is not bound.
		level.playSound(null, pos.x, pos.y, pos.z, sound.isBound() ? sound.get()
				: SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.6F, 0.75F);
	}

	static boolean isPending(MinecraftServer server, UUID player) {
		synchronized (IN_FLIGHT) {
			Set<UUID> players = IN_FLIGHT.get(server);
			return players != null && players.contains(player);
		}
	}

	private static void status(ServerPlayer player, String suffix, Object... args) {
		// Keys are built as message.bleachcraft.shadows plus the suffix, with args filling
		// placeholders such as the cooldown seconds.
		player.sendSystemMessage(Component.translatable(
				"message.bleachcraft.shadows." + suffix, args), true);
	}
}

/*
 * Runs the Shadows travel ability, from casting a one-way portal to landing at the destination.
 * open spawns a portal in front of the player and records it as their single opening, and tryEnter
 * consumes that opening when its caster walks in. Ordinary and direct trips are queued as
 * PendingTravel searches that onServerTick advances a few steps per tick, while Silbern-place
 * trips wait on terrain preloading through PlaceRequestOwners. Every request first takes a
 * per-player lock in IN_FLIGHT with acquire and must give it back with release on each exit path.
 * The logout, level-unload and server-stopping handlers tear down whatever state the affected
 * player, level or server still holds.
 */
package net.mcreator.bleachcraft.portal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.network.TutorialCuePayload;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.mcreator.bleachcraft.story.silbern.SilbernSpots;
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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Coordinates Shadows traversal and the short-lived one-way portal opening
 * that precedes it.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ShadowsTravelService {
    /**
     * 20 ticks per second times 15 gives 300 ticks; every successful arrival, place or search,
     * starts this cooldown.
     */
    public static final int COOLDOWN_TICKS = 20 * 15;

    /**
     * Per-server set of player UUIDs that hold the travel lock. Every read and write synchronizes
     * on this map, and weak server keys let a stopped server's entry be dropped.
     */
    private static final Map<MinecraftServer, Set<java.util.UUID>> IN_FLIGHT =
        new WeakHashMap<>();
    /**
     * Insertion order doubles as a round-robin queue: onServerTick always advances the head and
     * then moves it to the tail.
     */
    private static final Map<MinecraftServer, LinkedHashMap<UUID, PendingTravel>> PENDING = new WeakHashMap<>();
    /**
     * Place arrivals waiting on terrain preload, keyed by server and player UUID, each guarded by
     * its own token.
     */
    private static final PlaceRequestOwners<PendingPlace> PENDING_PLACES = new PlaceRequestOwners<>();
    /**
     * 120 seconds expressed in nanoseconds, compared against System.nanoTime differences.
     */
    private static final long TIMEOUT_NANOS = 120_000_000_000L;
    /**
     * Once a server has this many queued searches, tryTravel answers busy before taking the lock.
     */
    private static final int MAX_PENDING = 64;
    /**
     * Total search steps per server tick, shared by all queued requests rather than given to each
     * one.
     */
    private static final int SEARCH_STEPS_PER_TICK = 4;
    /**
     * Blocks between the player and the spawned portal, measured along the horizontal look
     * direction.
     */
    private static final double PORTAL_AHEAD = 1.8;
    /**
     * At most one opening per player per server; a new open replaces and closes the previous one.
     */
    private static final Map<MinecraftServer, Map<java.util.UUID, Opening>> OPENINGS = new WeakHashMap<>();

    /**
     * Captures the player's level, Silbern level instance, variables object and active slot when
     * the request is made, so later checks can tell whether the same character is still in the
     * same place.
     */
    private static final class PendingPlace {
        /**
         * A fresh identity object that separates this request from any later request by the same
         * UUID.
         */
        private final Object token = new Object();
        private final ServerPlayer player;
        private final ServerLevel source;
        private final ServerLevel target;
        private final BleachcraftModVariables.PlayerVariables character;
        private final int slot;
        private final SilbernPlaces.Place place;

        private PendingPlace(ServerPlayer player, ServerLevel target, SilbernPlaces.Place place) {
            this.player = player;
            this.source = player.level();
            this.target = target;
            this.character = BleachcraftModVariables.get(player);
            this.slot = activeSlot(player);
            this.place = place;
        }

        /**
         * False once the player has changed level, left, or been replaced in the player list by a
         * different object with the same UUID. It is also false if Silbern is no longer the same
         * level instance, or if the character data or active slot has changed.
         */
        private boolean stillOwned() {
            return player.level() == source && !player.isRemoved() && !player.hasDisconnected()
                && source.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && source.getServer().getLevel(BleachDimensions.SILBERN) == target
                && BleachcraftModVariables.get(player) == character && activeSlot(player) == slot;
        }
    }

    /** Exact pending-request ownership for arrivals delayed by a terrain load. */
    static final class PlaceRequestOwners<T> {
        /**
         * Binds a request to its identity token and to the release action that must run exactly
         * once when the request ends.
         */
        private record Owned<T>(Object token, T request, Runnable release) {}
        /**
         * Scopes are compared by reference, so each server instance gets its own request table.
         */
        private final Map<Object, Map<UUID, Owned<T>>> scopes = new IdentityHashMap<>();

        /**
         * Refuses a duplicate id without calling acquire, because of short-circuit evaluation. If
         * acquire returns false, nothing is stored and release is never owed.
         */
        boolean begin(Object scope, UUID id, Object token, T request, BooleanSupplier acquire, Runnable release) {
            Map<UUID, Owned<T>> requests = scopes.get(scope);
            if (requests != null && requests.containsKey(id) || !acquire.getAsBoolean()) return false;
            scopes.computeIfAbsent(scope, ignored -> new HashMap<>()).put(id, new Owned<>(token, request, release));
            return true;
        }

        T get(Object scope, UUID id) {
            Map<UUID, Owned<T>> requests = scopes.get(scope);
            Owned<T> owner = requests == null ? null : requests.get(id);
            return owner == null ? null : owner.request();
        }

        /**
         * Removes and releases only when the stored token is the expected one, so a late callback
         * from an older request cannot end a newer request. Empty scopes are dropped before
         * release runs.
         */
        boolean finish(Object scope, UUID id, Object expected) {
            Map<UUID, Owned<T>> requests = scopes.get(scope);
            Owned<T> owner = requests == null ? null : requests.get(id);
            if (owner == null || owner.token() != expected) return false;
            requests.remove(id);
            if (requests.isEmpty()) scopes.remove(scope);
            owner.release().run();
            return true;
        }

        /**
         * Reads the request before finish removes it. arrival therefore runs after the entry is
         * gone and the lock is released, and runs at most once for a given token.
         */
        boolean complete(Object scope, UUID id, Object expected, Consumer<T> arrival) {
            Map<UUID, Owned<T>> requests = scopes.get(scope);
            Owned<T> owner = requests == null ? null : requests.get(id);
            if (owner == null || !finish(scope, id, expected)) return false;
            arrival.accept(owner.request());
            return true;
        }

        /**
         * Returns a detached list, so callers may finish requests while iterating it.
         */
        List<T> snapshot(Object scope) {
            Map<UUID, Owned<T>> requests = scopes.get(scope);
            return requests == null ? List.of() : requests.values().stream().map(Owned::request).toList();
        }

        /**
         * Iterates a copy because finish mutates the live map. Each match is ended with its own
         * token, which runs its release.
         */
        void cancelMatching(Object scope, Predicate<T> cancel) {
            Map<UUID, Owned<T>> requests = scopes.get(scope);
            if (requests == null) return;
            for (Map.Entry<UUID, Owned<T>> entry : new HashMap<>(requests).entrySet()) {
                if (cancel.test(entry.getValue().request())) finish(scope, entry.getKey(), entry.getValue().token());
            }
        }
    }

    /**
     * direct is false when the chosen dimension is just the mode's ordinary route; in that case
     * tryEnter passes null so the anchor logic in PendingTravel applies. place, when set, sends
     * entry to the Silbern place flow instead.
     */
    private record Opening(DimensionalPortalEntity portal, ResourceKey<Level> chosen, boolean direct,
        SilbernPlaces.@Nullable Place place) {}

    private ShadowsTravelService() {}

    /** Opens a one-way Schatten to the selected or default destination. */
    public static boolean tryOpen(ServerPlayer player, ResourceKey<Level> chosen) {
        return open(player, chosen, null);
    }

    /** Opens a one-way Schatten to a Silbern place. */
    public static boolean tryOpenPlace(ServerPlayer player, SilbernPlaces.Place place) {
        return open(player, BleachDimensions.SILBERN, place);
    }

    /**
     * Checks run in order: server side, eligibility, cooldown, existing lock. The portal is only
     * spawned once all of them pass.
     */
    private static boolean open(ServerPlayer player, ResourceKey<Level> chosen, SilbernPlaces.@Nullable Place place) {
        if (player == null || player.level().isClientSide()) return false;
        var server = player.level().getServer();
        if (!eligible(player) || player.hasDisconnected()) {
            status(player, "cannot_travel");
            return false;
        }
        int remaining = PortalTravelService.getCooldownRemaining(player);
        if (remaining > 0) {
            PortalTravelService.syncCooldown(player, remaining);
            // Converts remaining ticks to whole seconds, rounding up: 21 ticks gives (21+19)/20 =
            // 2, and 20 ticks gives 1.
            status(player, "cooldown", Math.max(1, (remaining + 19) / 20));
            return false;
        }
        // A player holding the lock, whether from a queued search or a place preload, cannot cast
        // a new opening.
        if (isPending(server, player.getUUID())) {
            status(player, "busy");
            return false;
        }
        Map<UUID, Opening> openings = OPENINGS.computeIfAbsent(server, ignored -> new HashMap<>());
        // The previous opening is removed before the new portal exists, so the old portal can no
        // longer be entered.
        Opening old = openings.remove(player.getUUID());
        if (old != null && !old.portal().isRemoved()) old.portal().closePortal();
        boolean inSilbern = BleachDimensions.SILBERN.equals(player.level().dimension());
        ResourceKey<Level> anchor = ShadowsReturnAnchor.read(player)
            .map(ShadowsReturnAnchor::dimension).orElse(Level.OVERWORLD);
        // From Silbern, the trip is direct unless the choice equals the saved anchor dimension,
        // which defaults to Overworld. Elsewhere, it is direct unless the choice is Silbern. For
        // example, choosing Silbern from Overworld is not direct, so entry later writes a return
        // anchor.
        boolean direct = inSilbern ? !chosen.equals(anchor) : !BleachDimensions.SILBERN.equals(chosen);
        Vec3 look = SenkaimonTravelPolicy.horizontalDirection(player.getLookAngle(), player.getYRot());
        // Spawns the portal PORTAL_AHEAD blocks in front along the horizontal look, so it does not
        // overlap the caster.
        Vec3 at = player.position().add(look.scale(PORTAL_AHEAD));
        DimensionalPortalEntity portal = new DimensionalPortalEntity(
            BleachEntities.DIMENSIONAL_PORTAL.get(), player.level());
        portal.setPos(at);
        PortalType type = PortalType.SHADOWS;
        // Startup, active and despawn timings all come from the Shadows portal type, and the
        // portal faces the caster's yaw.
        portal.configure(type, player.getUUID(), chosen, 0, 0, 0,
            type.getStartupTicks(), type.getActiveTicks(), type.getDespawnTicks(),
            player.getYRot(), 1.0f, 1.0f);
        // If the level rejects the entity, no opening is recorded and the player is told travel
        // failed.
        if (!player.level().addFreshEntity(portal)) {
            status(player, "travel_failed");
            return false;
        }
        openings.put(player.getUUID(), new Opening(portal, chosen, direct, place));
        player.sendSystemMessage(Component.translatableWithFallback(
            "gui.bleachcraft.travel.status.schatten_open",
            "Schatten opened. Walk through to travel."), true);
        return true;
    }

    /**
     * Starts travel when the caster enters their current Shadows opening;
     * the opening is consumed either way.
     */
    public static boolean tryEnter(DimensionalPortalEntity portal, ServerPlayer player) {
        // Only the caster may enter, and only while the portal reports itself enterable. Any other
        // entity or state is ignored.
        if (portal == null || player == null
            || !player.getUUID().equals(portal.getCasterUUID()) || !portal.isEnterable()) {
            return false;
        }
        var server = player.level().getServer();
        Map<UUID, Opening> openings = OPENINGS.get(server);
        Opening opening = openings == null ? null : openings.get(player.getUUID());
        // The portal must be this player's recorded opening instance; stale or replaced portals do
        // nothing.
        if (opening == null || opening.portal() != portal) return false;
        // The opening is removed and closed before travel starts, so it is spent even when the
        // travel checks below reject the trip.
        openings.remove(player.getUUID());
        portal.closePortal();
        if (opening.place() != null) return tryPlace(player, opening.place());
        return tryTravel(player, opening.direct() ? opening.chosen() : null);
    }

    /**
     * Schedules an arrival at a Silbern place after the surrounding terrain has loaded, holding
     * the player's lock until the callback or a cleanup path ends the request.
     */
    private static boolean tryPlace(ServerPlayer player,
                                    SilbernPlaces.Place place) {
        MinecraftServer server = player.level().getServer();
        // The request tables are plain maps, so this must run on the server thread.
        if (!server.isSameThread() || !eligible(player) || player.hasDisconnected()) {
            status(player, "cannot_travel");
            return false;
        }
        int remaining = PortalTravelService.getCooldownRemaining(player);
        if (remaining > 0) {
            PortalTravelService.syncCooldown(player, remaining);
            status(player, "cooldown", Math.max(1, (remaining + 19) / 20));
            return false;
        }
        ServerLevel silbern = server.getLevel(BleachDimensions.SILBERN);
        if (silbern == null) {
            status(player, "no_safe_arrival");
            return false;
        }
        UUID id = player.getUUID();
        PendingPlace pending = new PendingPlace(player, silbern, place);
        Object token = pending.token;
        // begin calls acquire only when no place request already exists for this player, and
        // registers release to run when the request ends.
        if (!PENDING_PLACES.begin(server, id, token, pending, () -> acquire(server, id),
            () -> release(server, id))) {
            status(player, "busy");
            return false;
        }
        try {
            PacketDistributor.sendToPlayer(player, TutorialCuePayload.fade(8, 16, 24));
            // Preloads around the place's x and z at a fixed height of 78. The callback goes
            // through completePlace with this request's token, so a callback arriving after
            // cancellation or replacement does nothing.
            SitePreload.afterLoaded(player, silbern,
                new net.minecraft.core.BlockPos(place.spot.x(), 78, place.spot.z()), 10,
                ignored -> completePlace(server, id, token));
            return true;
        } catch (RuntimeException failure) {
            PENDING_PLACES.finish(server, id, token);
            BleachcraftMod.LOGGER.warn("[Shadows] Could not schedule place arrival for {}", id, failure);
            status(player, "travel_failed");
            return false;
        }
    }

    /**
     * complete removes the request and releases the lock before arrival runs. Ownership is then
     * checked again because the player may have moved, left or switched characters during the
     * preload.
     */
    private static void completePlace(MinecraftServer server, UUID id, Object token) {
        PENDING_PLACES.complete(server, id, token, current -> {
            try {
                if (!current.stillOwned()) {
                    placeFailed(server, current);
                    return;
                }
                arrivePlace(server, current.target, current.player, current.place);
            } catch (RuntimeException failure) {
                BleachcraftMod.LOGGER.warn("[Shadows] Place arrival failed for {}", id, failure);
                placeFailed(server, current);
            }
        });
    }

    /**
     * Reports failure only to a player who is still online as this same object, so nobody receives
     * messages after logging out.
     */
    private static void placeFailed(MinecraftServer server, PendingPlace pending) {
        if (!pending.player.hasDisconnected()
            && server.getPlayerList().getPlayer(pending.player.getUUID()) == pending.player) {
            status(pending.player, "travel_failed");
        }
    }

    /**
     * Repeats the eligibility and cooldown checks because time has passed since the request was
     * made. A null feet position from the spot lookup means no safe arrival is possible.
     */
    private static void arrivePlace(MinecraftServer server, ServerLevel silbern,
                                    ServerPlayer player, SilbernPlaces.Place place) {
        if (!eligible(player) || player.hasDisconnected()
            || PortalTravelService.getCooldownRemaining(player) > 0) {
            status(player, "travel_failed");
            return;
        }
        Vec3 feet = SilbernSpots.feet(silbern, place.spot);
        if (feet == null) {
            status(player, "no_safe_arrival");
            return;
        }
        ServerLevel source = player.level(); Vec3 sourcePoint = player.position();
        // Only a departure from outside Silbern records a return anchor; moving between Silbern
        // places keeps whatever anchor already exists.
        ShadowsReturnAnchor departure = BleachDimensions.SILBERN.equals(source.dimension())
            ? null : new ShadowsReturnAnchor(
            source.dimension(), sourcePoint, player.getYRot(), player.getXRot());
        // First moves the player into Silbern at the block containing the feet. It then
        // repositions them at the exact feet with the spot's yaw and a pitch of 5.
        if (!net.mcreator.bleachcraft.world.DimensionTravelHelper.teleportToExact(player,
            BleachDimensions.SILBERN, net.minecraft.core.BlockPos.containing(feet))) {
            status(player, "travel_failed");
            return;
        }
        if (player.level() instanceof ServerLevel now) {
            player.teleportTo(now, feet.x, feet.y, feet.z, Set.of(),
                place.spot.yaw(), 5.0f, false);
        }
        // The anchor, cooldown and save all happen only after the teleport succeeded, in that
        // order, followed by effects at the old and new positions.
        if (departure != null) departure.write(player);
        PortalTravelService.startCooldown(player, COOLDOWN_TICKS);
        CharacterFlowService.saveActiveAfterTravel(player);
        playTravelEffect(source, sourcePoint, false);
        playTravelEffect(player.level(), player.position(), true);
        status(player, "arrived");
    }

    /** True when the portal is its caster's current Shadows opening. */
    public static boolean ownsOpening(DimensionalPortalEntity portal) {
        // Client-side portals never own an opening, and neither do portals without a caster UUID.
        if (!(portal.level() instanceof ServerLevel level)) return false;
        Map<UUID, Opening> openings = OPENINGS.get(level.getServer());
        Opening opening = openings == null || portal.getCasterUUID() == null
            ? null : openings.get(portal.getCasterUUID());
        return opening != null && opening.portal() == portal;
    }

    /** Casts Schatten and schedules a collision-checked arrival. */
    public static boolean tryTravel(ServerPlayer player) {
        return tryTravel(player, null);
    }

    /**
     * Casts Schatten and schedules a collision-checked arrival. A null
     * destination means the mode's ordinary route: Silbern from any other
     * dimension, or the saved anchor from Silbern.
     */
    static boolean tryTravel(ServerPlayer player, @Nullable ResourceKey<Level> direct) {
        // Rejects off-thread calls because the pending tables and search objects are only touched
        // from the server tick.
        if (player == null || player.level().isClientSide()) return false;
        MinecraftServer server = player.level().getServer();
        if (!server.isSameThread()) return false;
        if (!eligible(player) || player.hasDisconnected()) {
            status(player, "cannot_travel");
            return false;
        }
        int remaining = PortalTravelService.getCooldownRemaining(player);
        if (remaining > 0) {
            PortalTravelService.syncCooldown(player, remaining);
            status(player, "cooldown", Math.max(1, (remaining + 19) / 20));
            return false;
        }
        LinkedHashMap<UUID, PendingTravel> requests = PENDING.computeIfAbsent(
            server, ignored -> new LinkedHashMap<>());
        // The queue-size check runs first, so a full queue never takes the lock.
        if (requests.size() >= MAX_PENDING || !acquire(server, player.getUUID())) {
            status(player, "busy");
            return false;
        }
        PendingTravel pending = new PendingTravel(player, direct);
        try {
            // prepare fails only when the target level is missing. The request was never queued,
            // so its search is closed and the lock released here.
            if (!pending.prepare()) {
                status(player, "no_safe_arrival");
                pending.close();
                release(server, player.getUUID());
                return false;
            }
            // The request is queued only after prepare succeeds; from then on, finish is
            // responsible for closing and releasing it.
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
        for (PendingPlace pending : PENDING_PLACES.snapshot(server)) {
            try {
                // finish returns true only for the token still stored, so placeFailed runs at most
                // once per request.
                if (!pending.stillOwned()
                    && PENDING_PLACES.finish(server, pending.player.getUUID(), pending.token)) {
                    placeFailed(server, pending);
                }
            } catch (RuntimeException failure) {
                PENDING_PLACES.finish(server, pending.player.getUUID(), pending.token);
                BleachcraftMod.LOGGER.warn("[Shadows] Place request validation failed for {}", pending.player.getUUID(), failure);
            }
        }
        LinkedHashMap<UUID, PendingTravel> requests = PENDING.get(server);
        if (requests == null) return;
        // Iterates a copy because finish removes entries. A request is dropped once it has been
        // invalid or has run 120 seconds or more since it was created.
        for (PendingTravel pending : List.copyOf(requests.values())) {
            if (pending.stillValid() && System.nanoTime() - pending.started < TIMEOUT_NANOS) continue;
            if (!pending.player.hasDisconnected()) status(pending.player, "travel_failed");
            finish(server, pending);
        }
        // The step count is fixed before the loop. With 10 queued requests, 4 advance this tick;
        // with 2, each advances once.
        int steps = Math.min(SEARCH_STEPS_PER_TICK, requests.size());
        for (int step = 0; step < steps && !requests.isEmpty(); step++) {
            // Removing and re-putting the head moves it to the tail of the LinkedHashMap, so with
            // A, B and C queued and two steps, A and B advance, leaving C, A, B for the next tick.
            PendingTravel pending = requests.values().iterator().next();
            requests.remove(pending.player.getUUID());
            requests.put(pending.player.getUUID(), pending);
            try {
                // advance returns true when the request is done, success or reported failure, and
                // false when the search still needs more steps.
                if (pending.advance()) finish(server, pending);
            } catch (RuntimeException failure) {
                BleachcraftMod.LOGGER.warn("[Shadows] Arrival failed for {}", pending.player.getUUID(), failure);
                status(pending.player, "travel_failed");
                finish(server, pending);
            }
        }
        if (requests.isEmpty()) PENDING.remove(server);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.level().getServer();
        PendingPlace place = PENDING_PLACES.get(server, player.getUUID());
        if (place != null && place.player == player) PENDING_PLACES.finish(server, player.getUUID(), place.token);
        Map<UUID, Opening> openings = OPENINGS.get(server);
        Opening opening = openings == null ? null : openings.remove(player.getUUID());
        if (opening != null && !opening.portal().isRemoved()) opening.portal().discard();
        LinkedHashMap<UUID, PendingTravel> requests = PENDING.get(server);
        if (requests == null) return;
        PendingTravel pending = requests.get(player.getUUID());
        if (pending != null) finish(server, pending);
        if (requests.isEmpty()) PENDING.remove(server);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The always-true predicate ends every place request, running each release. Queued
        // searches are then closed, and finally the whole lock set for the server is dropped.
        PENDING_PLACES.cancelMatching(event.getServer(), pending -> true);
        LinkedHashMap<UUID, PendingTravel> requests = PENDING.remove(event.getServer());
        if (requests != null) for (PendingTravel pending : requests.values()) pending.close();
        synchronized (IN_FLIGHT) { IN_FLIGHT.remove(event.getServer()); }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Place requests whose source level is unloading are ended silently, with their locks
        // released.
        if (event.getLevel() instanceof ServerLevel level) {
            PENDING_PLACES.cancelMatching(level.getServer(),
                pending -> pending.source == level);
        }
    }

    /**
     * Closes the search and removes the map entry only if it still maps to this instance, using
     * the two-argument remove, then frees the player's lock.
     */
    private static void finish(MinecraftServer server, PendingTravel pending) {
        pending.close();
        LinkedHashMap<UUID, PendingTravel> requests = PENDING.get(server);
        if (requests != null) requests.remove(pending.player.getUUID(), pending);
        release(server, pending.player.getUUID());
    }

    /**
     * A queued safe-arrival search plus the snapshot of the player's context it must still match
     * when the search finishes. It owns its search and releases it through close.
     */
    private static final class PendingTravel implements AutoCloseable {
        private final ServerPlayer player;
        private final ServerLevel source;
        private final BleachcraftModVariables.PlayerVariables character;
        private final int slot;
        /**
         * True for the ordinary route taken from Silbern, which heads back to the saved anchor.
         */
        private final boolean returning;
        private final @Nullable ResourceKey<Level> direct;
        private final long started = System.nanoTime();
        /**
         * Target, search and facing are filled in by prepare; a fallback may later replace search.
         */
        private ServerLevel target;
        private AsyncSafeArrivalResolver.Search search;
        private float yaw;
        private float pitch;
        /**
         * Set once the surface fallback replaces the exit search, so a second empty result fails
         * instead of retrying.
         */
        private boolean fallback;
        private boolean toMission;

        private PendingTravel(ServerPlayer player, @Nullable ResourceKey<Level> direct) {
            this.player = player;
            this.direct = direct;
            this.source = player.level();
            this.character = BleachcraftModVariables.get(player);
            this.slot = activeSlot(player);
            this.returning = direct == null
                && BleachDimensions.SILBERN.equals(source.dimension());
        }

        /**
         * Chooses the destination: direct if given, otherwise the anchor dimension (Overworld if
         * none) when returning, otherwise Silbern. Facing is kept from the player unless the exit
         * says otherwise.
         */
        private boolean prepare() {
            MinecraftServer server = source.getServer();
            ResourceKey<Level> chosen = direct != null ? direct : returning
                ? ShadowsReturnAnchor.read(player)
                .map(ShadowsReturnAnchor::dimension).orElse(Level.OVERWORLD)
                : BleachDimensions.SILBERN;
            target = server.getLevel(chosen);
            if (target == null) return false;
            yaw = player.getYRot();
            pitch = player.getXRot();
            Optional<ShadowsReturnAnchor> saved = returning
                ? ShadowsReturnAnchor.read(player)
                    .filter(anchor -> anchor.dimension().equals(chosen))
                : Optional.empty();
            PortalExits.Exit exit = PortalExits.exit(player, chosen,
                saved.map(ShadowsReturnAnchor::position).orElse(null)); toMission = exit.mission();
            // A bonfire exit faces yaw 180 with level pitch. A return-point exit restores the
            // saved anchor's angles, which relies on the saved anchor being present whenever the
            // exit reports a return point.
            if (exit.bonfire()) {
                yaw = 180.0f;
                pitch = 0.0f;
            } else if (exit.returnPoint() != null) {
                yaw = saved.get().yaw();
                pitch = saved.get().pitch();
            }
            search = PortalExits.search(target, player, exit, player.getDimensions(Pose.STANDING));
            return true;
        }

        /**
         * Closes the previous search before replacing it. The replacement is a surface search
         * around the target's arrival hint, or the dimension's default spawn when there is no
         * hint.
         */
        private boolean prepareFallback() {
            if (search != null) search.close();
            fallback = true;
            BlockPos hint = DimensionTravelHelper.arrivalHint(target);
            search = AsyncSafeArrivalResolver.surface(target, player,
                hint != null ? hint : BleachDimensions.getDefaultSpawn(target.dimension()), Optional.empty());
            return true;
        }

        /**
         * Stricter than PendingPlace.stillOwned: it also requires eligibility and a cooldown of
         * exactly zero.
         */
        private boolean stillValid() {
            return player.level() == source && !player.isRemoved() && !player.hasDisconnected()
                && source.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && eligible(player)
                && BleachcraftModVariables.get(player) == character
                && activeSlot(player) == slot
                && PortalTravelService.getCooldownRemaining(player) == 0;
        }

        /**
         * An empty result first switches to the fallback search and reports not done. A second
         * empty result reports no safe arrival and ends the request.
         */
        private boolean advance() {
            if (!search.advance()) return false;
            Optional<SafeArrival> found = search.result();
            if (found.isEmpty()) {
                if (!fallback && prepareFallback()) return false;
                status(player, "no_safe_arrival");
                return true;
            }
            SafeArrival arrival = found.get();
            // The result is checked against current state, since ticks have passed and the spot
            // must still be safe and loaded.
            if (!stillValid()
                || !SafeArrivalResolver.isSafeLoaded(target, player, arrival.feet())) {
                status(player, "travel_failed");
                return true;
            }
            // A one-element array lets the callback hand the captured departure anchor back out.
            ShadowsReturnAnchor[] departure = new ShadowsReturnAnchor[1];
            Vec3 sourcePoint = player.position();
            boolean moved = SafeLanding.arriveFromAbove(player, target, arrival, yaw, pitch,
                player.getDimensions(Pose.STANDING), () -> {
                    if (!stillValid()) return false;
                    if (direct == null && !returning) {
                        if (!SafeArrivalResolver.validCoordinates(player.position())
                            || !Float.isFinite(player.getYRot()) || !Float.isFinite(player.getXRot())
                            || Math.abs(player.getXRot()) > 90.0f) return false;
                        departure[0] = new ShadowsReturnAnchor(source.dimension(), player.position(), player.getYRot(), player.getXRot());
                    }
                    return true;
                });
            if (!moved) {
                status(player, "travel_failed");
                return true;
            }
            // Returning clears the anchor, the ordinary outbound route writes the captured one,
            // and direct trips leave any anchor untouched.
            if (direct == null && returning) ShadowsReturnAnchor.clear(player);
            else if (direct == null) departure[0].write(player);
            PortalTravelService.startCooldown(player, COOLDOWN_TICKS);
            CharacterFlowService.saveActiveAfterTravel(player);
            // The departure effect plays at the captured anchor position when there is one,
            // otherwise where the player stood before the move.
            playTravelEffect(source, departure[0] == null ? sourcePoint : departure[0].position(), false);
            playTravelEffect(player.level(), player.position(), true);
            // "returned" is reported only for an ordinary return that succeeded without needing
            // the fallback search.
            status(player, returning && !fallback ? "returned" : "arrived");
            return true;
        }

        @Override public void close() { if (search != null) search.close(); }
    }

    private static boolean eligible(ServerPlayer player) {
        // Requires the player's resolved portal type to be Shadows and the travel policy to allow
        // their alive, spectator and combat state.
        return PortalTravelService.resolvePortalType(player) == PortalType.SHADOWS
            && SenkaimonTravelPolicy.canTravel(player.isAlive(), player.isSpectator(),
                PortalTravelService.isInCombat(player));
    }

    /**
     * Returns -1 when the player has no slot data, so a change between "no data" and slot 0 still
     * counts as a change.
     */
    private static int activeSlot(ServerPlayer player) {
        var slots = CharacterSlotsSavedData.get(player.level()).get(player.getUUID());
        return slots == null ? -1 : slots.activeSlot();
    }

    /**
     * True only when the UUID was not already in the set, which makes this a non-reentrant
     * per-player lock.
     */
    static boolean acquire(MinecraftServer server, UUID player) {
        synchronized (IN_FLIGHT) {
            return IN_FLIGHT.computeIfAbsent(server, ignored -> new HashSet<>()).add(player);
        }
    }

    /**
     * Drops the server's set once it is empty; releasing a UUID that is not held does nothing.
     */
    static void release(MinecraftServer server, UUID player) {
        synchronized (IN_FLIGHT) {
            Set<UUID> players = IN_FLIGHT.get(server);
            if (players != null) { players.remove(player); if (players.isEmpty()) IN_FLIGHT.remove(server); }
        }
    }

    /**
     * Spawns 20 shadow particles slightly above the position. If the mod's sound is not bound, the
     * Enderman teleport sound plays instead.
     */
    private static void playTravelEffect(ServerLevel level, Vec3 pos, boolean arrival) {
        level.sendParticles(BleachParticleTypes.SHADOW_PARTICLE,
            pos.x, pos.y + 0.25, pos.z, 20, 0.4, 0.15, 0.4, 0.02);
        var sound = arrival ? BleachSounds.SCHATTEN_ARRIVE : BleachSounds.SCHATTEN_CAST;
        level.playSound(null, pos.x, pos.y, pos.z,
            sound.isBound() ? sound.get() : SoundEvents.ENDERMAN_TELEPORT,
            SoundSource.PLAYERS, 0.6f, 0.75f);
    }

    /**
     * Checks the same lock set that acquire fills, under the same monitor.
     */
    static boolean isPending(MinecraftServer server, UUID player) {
        synchronized (IN_FLIGHT) {
            Set<UUID> players = IN_FLIGHT.get(server);
            return players != null && players.contains(player);
        }
    }

    /**
     * Sends the translatable key message.bleachcraft.shadows plus the suffix to the action bar.
     */
    private static void status(ServerPlayer player, String suffix, Object... args) {
        player.sendSystemMessage(Component.translatable(
            "message.bleachcraft.shadows." + suffix, args), true);
    }
}

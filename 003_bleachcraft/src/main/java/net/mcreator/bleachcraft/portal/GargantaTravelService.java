/*
 * Opens and resolves Garganta portals for players whose portal type resolves to Garganta. tryOpen
 * checks eligibility, cooldown and body size, spawns a DimensionalPortalEntity ahead of the player
 * and records an Opening under the player's UUID in a per-server map. tryEnter either teleports at
 * once for direct trips, or marks the opening pending and starts a safe-arrival search.
 * onServerTick drops openings that are no longer valid and advances up to four pending searches
 * each tick in rotating order. The logout, clone and server-stopping handlers close openings
 * early.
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
import net.mcreator.bleachcraft.world.HuecoMundoArrivalData;
import net.mcreator.bleachcraft.world.SafeArrival;
import net.mcreator.bleachcraft.world.SafeArrivalResolver;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Owns the two-step Garganta flow for Hollow characters. */
@EventBusSubscriber(modid = "bleachcraft")
public final class GargantaTravelService {
    /**
     * Charged only after a successful move; 300 ticks is 15 seconds at 20 ticks per second.
     */
    public static final int COOLDOWN_TICKS = 300;
    /**
     * Per-server cap: tryOpen refuses new openings once the map holds 64 entries.
     */
    private static final int MAX_OPENINGS = 64;
    /**
     * Limits how many pending searches are advanced in one server tick; openings that are not
     * pending do not count.
     */
    private static final int SEARCH_STEPS_PER_TICK = 4;
    /**
     * 120 seconds in nanoseconds: a pending search older than this is cancelled, and stillValid
     * allows twice this from when the opening was created.
     */
    private static final long TIMEOUT_NANOS = 120_000_000_000L;
    /**
     * Weak keys let a stopped server be collected; the LinkedHashMap keeps insertion order, which
     * onServerTick rotates to share search steps fairly.
     */
    private static final Map<MinecraftServer, LinkedHashMap<UUID, Opening>> OPENINGS = new WeakHashMap<>();

    private GargantaTravelService() {
    }

    /**
     * From Hueco Mundo this targets the saved return anchor's dimension, or the Overworld without
     * one; elsewhere it targets Hueco Mundo. With these defaults the overload below always
     * computes direct as false, so travel goes through the anchor-aware search.
     */
    public static boolean tryOpen(ServerPlayer player) {
        boolean inHueco = BleachDimensions.HUECO_MUNDO.equals(player.level().dimension());
        return tryOpen(player, inHueco
                ? GargantaReturnAnchor.read(player).map(GargantaReturnAnchor::dimension).orElse(Level.OVERWORLD)
                : BleachDimensions.HUECO_MUNDO);
    }

    public static boolean tryOpen(ServerPlayer player, ResourceKey<Level> chosen) {
        // Client-side and off-thread calls fail silently, with no status message.
        if (player == null || player.level().isClientSide() || !player.level().getServer().isSameThread()) return false;
        if (!eligible(player) || player.hasDisconnected()) {
            status(player, "Only living Hollows and Arrancar, out of combat and outside spectator mode, can open Garganta.");
            return false;
        }
        // The cooldown is shared with PortalTravelService, so any recent portal travel blocks a
        // Garganta.
        int remaining = PortalTravelService.getCooldownRemaining(player);
        if (remaining > 0) {
            PortalTravelService.syncCooldown(player, remaining);
            // Rounds ticks up to whole seconds: 21 remaining ticks gives (21 + 19) / 20 = 2s.
            status(player, "Garganta cooldown: " + Math.max(1, (remaining + 19) / 20) + "s");
            return false;
        }
        MinecraftServer server = player.level().getServer();
        LinkedHashMap<UUID, Opening> openings = OPENINGS.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        Opening existing = openings.get(player.getUUID());
        // A stale opening is closed first so that an expired one does not block reopening.
        if (existing != null && !existing.stillValid()) finish(server, existing, false);
        // One opening per player UUID.
        if (openings.containsKey(player.getUUID()) || openings.size() >= MAX_OPENINGS) {
            status(player, "A Garganta opening is already active, or travel is busy. Walk through your existing opening.");
            return false;
        }
        EntityDimensions dimensions = GargantaTravelGeometry.dimensions(player);
        // Bodies outside 0–8 wide or 0–24 tall are refused before any portal is spawned.
        if (dimensions.width() <= 0.0F || dimensions.width() > 8.0F || dimensions.height() <= 0.0F || dimensions.height() > 24.0F) {
            status(player, "This body is too large for a safely checked Garganta arrival.");
            return false;
        }
        boolean returning = BleachDimensions.HUECO_MUNDO.equals(player.level().dimension());
        Optional<ResourceKey<Level>> anchor = GargantaReturnAnchor.read(player).map(GargantaReturnAnchor::dimension);
        // Leaving Hueco Mundo, the trip is direct when the chosen dimension differs from the
        // anchor's (or the Overworld without an anchor); elsewhere it is direct for any dimension
        // other than Hueco Mundo. Direct trips teleport on entry and skip the anchor bookkeeping.
        boolean direct = returning ? !chosen.equals(anchor.orElse(Level.OVERWORLD)) : !BleachDimensions.HUECO_MUNDO.equals(chosen);
        ResourceKey<Level> target = chosen;
        if (server.getLevel(target) == null) {
            status(player, "The destination dimension is unavailable.");
            return false;
        }
        float horizontal = GargantaTravelGeometry.horizontalScale(dimensions);
        float vertical = GargantaTravelGeometry.verticalScale(dimensions);
        Vec3 look = SenkaimonTravelPolicy.horizontalDirection(player.getLookAngle(), player.getYRot());
        // Keeps the portal clear of the body: width 0.6 with a horizontal scale of 1.0 gives 0.3 +
        // 0.375 + 1.25 = 1.925, so the 2.35 minimum is used.
        double offset = Math.max(2.35D, dimensions.width() * 0.5D + horizontal * 0.375D + 1.25D);
        Vec3 center = player.position().add(look.scale(offset));
        DimensionalPortalEntity portal = new DimensionalPortalEntity(BleachEntities.DIMENSIONAL_PORTAL.get(), player.level());
        portal.setPos(center);
        portal.configure(PortalType.GARGANTA, player.getUUID(), target, 0.0D, 0.0D, 0.0D, PortalType.GARGANTA.getStartupTicks(),
                PortalType.GARGANTA.getActiveTicks(), PortalType.GARGANTA.getDespawnTicks(), player.getYRot(), horizontal, vertical);
        Opening opening = new Opening(player, portal, dimensions);
        opening.direct = direct;
        // Only direct trips warm the arrival here; non-direct trips search on entry instead.
        if (direct) DimensionTravelHelper.warmArrival(player.level().getServer(), chosen, null);
        opening.chosen = target;
        // If the entity cannot be added below, finish removes this entry again and discards the
        // portal.
        openings.put(player.getUUID(), opening);
        if (!player.level().addFreshEntity(portal)) {
            finish(server, opening, false);
            status(player, "Could not open Garganta here. Try another position.");
            return false;
        }
        player.level().playSound(null, center.x, center.y, center.z, BleachSounds.GARGANTA_SFX.get(),
                SoundSource.AMBIENT, 0.8F, 1.0F);
        status(player, direct
                ? "Garganta opened toward " + BleachDimensions.displayName(target) + ". Walk through to travel."
                : returning ? "Garganta opened. Walk through to return to your departure point."
                : "Garganta opened. Walk through to travel directly to Hueco Mundo.");
        return true;
    }

    public static boolean tryEnter(DimensionalPortalEntity portal, ServerPlayer player) {
        // Only the caster can enter, only from the same level, only while the portal is enterable
        // and the player is inside it.
        if (portal == null || player == null || player.level().isClientSide() || portal.level() != player.level()
                || portal.getPortalType() != PortalType.GARGANTA || !player.getUUID().equals(portal.getCasterUUID())
                || !portal.isEnterable() || !portal.containsPlayer(player)) return false;
        MinecraftServer server = player.level().getServer();
        if (!server.isSameThread()) return false;
        Opening opening = opening(server, player.getUUID());
        // A pending opening ignores further contact, so a second search is never started for the
        // same portal.
        if (opening == null || opening.portal != portal || opening.pending || !opening.stillValid()) return false;
        if (opening.direct) {
            // Marking the opening consumed makes stillValid fail from here on; finish then closes
            // the portal whether or not the teleport worked.
            opening.consumed = true;
            boolean moved = DimensionTravelHelper.teleportTo(player, opening.chosen);
            finish(server, opening, true);
            if (!moved) {
                status(player, "No safe Garganta arrival was found. No cooldown was charged.");
                return false;
            }
            // Cooldown and character save happen only after a successful move; a failed move costs
            // nothing.
            PortalTravelService.startCooldown(player, COOLDOWN_TICKS);
            CharacterFlowService.saveActiveAfterTravel(player);
            status(player, "Arrived in " + BleachDimensions.displayName(opening.chosen) + ".");
            return true;
        }
        try {
            // prepare returns false only when no target level could be found, even after the
            // Overworld fallback.
            if (!opening.prepare()) {
                finish(server, opening, true);
                status(player, "No safe Garganta destination is available. You remain here and keep your return point.");
                return false;
            }
            opening.pending = true;
            opening.started = System.nanoTime();
            // Flags the portal entity as pending so it can reflect the in-progress search.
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
     * True only when this exact entity is the recorded portal for its caster; client-side portals
     * and replaced portals give false.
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
            // Keeps an opening that is still valid and either not pending or pending for under the
            // timeout.
            if (opening.stillValid() && (!opening.pending || System.nanoTime() - opening.started < TIMEOUT_NANOS)) continue;
            if (opening.pending && !opening.player.hasDisconnected()) {
                status(opening.player, "Garganta travel was cancelled. No cooldown was charged.");
            }
            // Only a portal that reached the end of its startup plus active lifetime closes with
            // the animation; every other failure discards it at once.
            boolean expired = !opening.pending && !opening.portal.isRemoved()
                    && opening.portal.tickCount >= opening.portal.getStartupTicks() + opening.portal.getActiveTicks();
            finish(server, opening, expired); // Logout/death/timeout/combat fails closed.
        }
        int steps = 0;
        for (Opening opening : List.copyOf(openings.values())) {
            if (!opening.pending) continue;
            // After four pending openings have been advanced, the rest wait for later ticks.
            if (steps++ >= SEARCH_STEPS_PER_TICK) break;
            // Removing and reinserting moves this opening to the end of the insertion order, so
            // when more than four are pending, the others get the first steps on the next tick.
            openings.remove(opening.player.getUUID());
            openings.put(opening.player.getUUID(), opening);
            try {
                // advance returns true once the search has finished, whether it succeeded or
                // failed, and the opening is then closed.
                if (opening.advance()) finish(server, opening, true);
            } catch (RuntimeException failure) {
                BleachcraftMod.LOGGER.warn("[Garganta] Arrival failed for {}", opening.player.getUUID(), failure);
                status(opening.player, "Garganta travel failed. You remain here and keep your return point.");
                finish(server, opening, true);
            }
        }
        // Drops the server's empty map so OPENINGS holds no empty entries.
        if (openings.isEmpty()) OPENINGS.remove(server);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out closes the opening without animation.
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // The old player object's opening is closed, and the return anchor is carried over to the
        // new player object.
        if (!(event.getOriginal() instanceof ServerPlayer original) || !(event.getEntity() instanceof ServerPlayer clone)) return;
        cancel(original);
        GargantaReturnAnchor.copyForClone(original, clone);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Removes the whole server entry, then closes each opening without animation; finish is
        // not used because the map is already detached.
        LinkedHashMap<UUID, Opening> openings = OPENINGS.remove(event.getServer());
        if (openings == null) return;
        for (Opening opening : openings.values()) opening.close(false);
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
     * The two-argument remove deletes the entry only if it still maps to this opening, so a newer
     * opening for the same player is kept.
     */
    private static void finish(MinecraftServer server, Opening opening, boolean animate) {
        opening.close(animate);
        LinkedHashMap<UUID, Opening> openings = OPENINGS.get(server);
        if (openings != null) openings.remove(opening.player.getUUID(), opening);
    }

    /**
     * Snapshot of the player's state when the portal opened, plus the progress of its arrival
     * search.
     */
    private static final class Opening {
        final ServerPlayer player;
        final ServerLevel source;
        /**
         * Compared by identity in stillValid, so a swapped variables object invalidates the
         * opening.
         */
        final BleachcraftModVariables.PlayerVariables character;
        /**
         * -1 when the player has no slot data.
         */
        final int slot;
        final DimensionalPortalEntity portal;
        final EntityDimensions dimensions;
        final boolean returning;
        final long opened = System.nanoTime();
        /**
         * direct and chosen are set by tryOpen; search, target, yaw and pitch by prepare or
         * prepareFallback.
         */
        boolean direct;
        ResourceKey<Level> chosen;
        AsyncSafeArrivalResolver.Search search;
        ServerLevel target;
        float yaw;
        float pitch;
        /**
         * Set once the Overworld fallback is in use, which prevents a second retry.
         */
        boolean fallback;
        /**
         * True from a successful tryEnter until close.
         */
        boolean pending;
        boolean consumed;
        long started;

        Opening(ServerPlayer player, DimensionalPortalEntity portal, EntityDimensions dimensions) {
            this.player = player;
            this.source = player.level();
            this.character = BleachcraftModVariables.get(player);
            this.slot = activeSlot(player);
            this.portal = portal;
            this.dimensions = dimensions;
            this.returning = BleachDimensions.HUECO_MUNDO.equals(source.dimension());
        }

        /**
         * Requires the same level and player object, the same character, slot and body size, no
         * cooldown, a distance of at most 128 blocks, and an age under 240 seconds; the portal
         * lifetime check is skipped while pending.
         */
        boolean stillValid() {
            return !consumed && !portal.isRemoved() && player.level() == source && !player.isRemoved()
                    && !player.hasDisconnected() && source.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                    && eligible(player) && BleachcraftModVariables.get(player) == character && activeSlot(player) == slot
                    && PortalTravelService.getCooldownRemaining(player) == 0
                    && GargantaTravelGeometry.sameDimensions(dimensions, GargantaTravelGeometry.dimensions(player))
                    && player.position().distanceToSqr(portal.position()) <= 128.0D * 128.0D
                    && (pending || portal.tickCount < portal.getStartupTicks() + portal.getActiveTicks())
                    && System.nanoTime() - opened < TIMEOUT_NANOS * 2L;
        }

        /**
         * Outbound trips search the Hueco Mundo surface from the origin, using the remembered
         * column; return trips search near the saved anchor, and fall back to the Overworld when
         * there is no anchor or its level is missing.
         */
        boolean prepare() {
            MinecraftServer server = source.getServer();
            if (!returning) {
                target = server.getLevel(BleachDimensions.HUECO_MUNDO);
                if (target == null) return false;
                yaw = player.getYRot();
                pitch = player.getXRot();
                search = AsyncSafeArrivalResolver.surface(target, player, BlockPos.ZERO,
                        HuecoMundoArrivalData.get(target).column(), dimensions);
                return true;
            }
            Optional<GargantaReturnAnchor> saved = GargantaReturnAnchor.read(player);
            if (saved.isPresent()) {
                GargantaReturnAnchor anchor = saved.get();
                target = server.getLevel(anchor.dimension());
                if (target != null) {
                    yaw = anchor.yaw();
                    pitch = anchor.pitch();
                    search = AsyncSafeArrivalResolver.near(target, player, anchor.position(), dimensions);
                    return true;
                }
            }
            return prepareFallback();
        }

        /**
         * Closes any earlier search, then searches the Overworld surface near the world spawn when
         * that spawn is in the Overworld, otherwise near the origin facing yaw 0 and pitch 0.
         */
        boolean prepareFallback() {
            if (search != null) search.close();
            target = source.getServer().getLevel(Level.OVERWORLD);
            if (target == null) return false;
            fallback = true;
            LevelData.RespawnData spawn = source.getServer().getRespawnData();
            boolean overworldSpawn = Level.OVERWORLD.equals(spawn.dimension());
            yaw = overworldSpawn ? spawn.yaw() : 0.0F;
            pitch = overworldSpawn ? spawn.pitch() : 0.0F;
            search = AsyncSafeArrivalResolver.surface(target, player,
                    overworldSpawn ? spawn.pos() : BlockPos.ZERO, Optional.empty(), dimensions);
            return true;
        }

        /**
         * Returns false while the search needs more steps, and true once it has finished for good.
         */
        boolean advance() {
            if (!search.advance()) return false;
            Optional<SafeArrival> found = search.result();
            if (found.isEmpty()) {
                // An empty result on a return trip retries once at the Overworld fallback; the
                // fallback flag stops a second retry.
                if (returning && !fallback && prepareFallback()) return false;
                status(player, "No safe Garganta arrival was found. Your return point is retained; no cooldown was charged.");
                return true;
            }
            SafeArrival arrival = found.get();
            // Rechecks both the opening and the spot, because the world or the player may have
            // changed while the search ran.
            if (!stillValid() || !SafeArrivalResolver.isSafeLoaded(target, player, arrival.feet(), dimensions)) {
                status(player, "Garganta's destination changed. Your return point is retained; no cooldown was charged.");
                return true;
            }
            // A one-element array lets the lambda record the departure point while staying
            // effectively final.
            GargantaReturnAnchor[] departure = new GargantaReturnAnchor[1];
            // The callback can veto the move by returning false; on outbound trips it also rejects
            // non-finite rotation or a pitch beyond 90 degrees, and records the player's current
            // position and rotation as the departure point.
            boolean moved = DimensionTravelHelper.teleportToSafeArrivalLoaded(player, target, arrival, yaw, pitch, dimensions, () -> {
                if (!stillValid()) return false;
                if (!returning) {
                    if (!SafeArrivalResolver.validCoordinates(player.position()) || !Float.isFinite(player.getYRot())
                            || !Float.isFinite(player.getXRot()) || Math.abs(player.getXRot()) > 90.0F) return false;
                    departure[0] = new GargantaReturnAnchor(source.dimension(), player.position(), player.getYRot(), player.getXRot());
                }
                return true;
            });
            if (!moved) {
                status(player, "Garganta travel failed. Your return point is retained; no cooldown was charged.");
                return true;
            }
            consumed = true;
            // A return trip clears the anchor; an outbound trip writes the departure anchor and
            // remembers the arrival column for later Hueco Mundo searches.
            if (returning) GargantaReturnAnchor.clear(player);
            else {
                departure[0].write(player);
                HuecoMundoArrivalData.get(target).remember(Optional.of(arrival.column()));
            }
            PortalTravelService.startCooldown(player, COOLDOWN_TICKS);
            CharacterFlowService.saveActiveAfterTravel(player);
            status(player, fallback ? "Returned to a safe Overworld arrival." : returning
                    ? "Returned through Garganta." : "Arrived in Hueco Mundo.");
            return true;
        }

        /**
         * Always stops the search and clears pending; the animated close is used only when
         * requested and the portal still exists.
         */
        void close(boolean animate) {
            if (search != null) search.close();
            pending = false;
            if (animate && !portal.isRemoved()) portal.closeGarganta();
            else portal.discard();
        }
    }

    /**
     * Eligible means the player's resolved portal type is Garganta and the travel policy allows a
     * living, non-spectator player out of combat.
     */
    private static boolean eligible(ServerPlayer player) {
        return PortalTravelService.resolvePortalType(player) == PortalType.GARGANTA
                && SenkaimonTravelPolicy.canTravel(player.isAlive(), player.isSpectator(),
                PortalTravelService.isInCombat(player));
    }

    /**
     * Reads the active character slot from saved data, or -1 when the player has none.
     */
    private static int activeSlot(ServerPlayer player) {
        CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(player.level())
                .get(player.getUUID());
        return slots == null ? -1 : slots.activeSlot();
    }

    /**
     * Package-level queries used by other portal code; both return the default when no opening is
     * recorded.
     */
    static boolean isPending(MinecraftServer server, UUID owner) {
        Opening opening = opening(server, owner);
        return opening != null && opening.pending;
    }

    static DimensionalPortalEntity activePortal(MinecraftServer server, UUID owner) {
        Opening opening = opening(server, owner);
        return opening == null ? null : opening.portal;
    }

    /**
     * The true flag shows the message in the action bar rather than in chat.
     */
    private static void status(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message), true);
    }
}

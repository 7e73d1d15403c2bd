/*
 * Tracks at most one quest portal per player on each server and carries the player through it.
 * open and openAt spawn a tagged portal entity and record it as the owner's opening. When the
 * caster walks in, tryEnter swaps that opening for a crossing that holds a fresh token, closes the
 * portal, plays a fade and a sound, and waits for the destination area to load before arrive
 * resolves the landing and teleports. The token lets the arrival run at most once, and only for
 * the crossing that started it. A once-per-second tick check and the logout, level-unload and
 * server-stop handlers drop stale openings and crossings.
 */
package net.mcreator.bleachcraft.portal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.network.TutorialCuePayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.mcreator.bleachcraft.world.DimensionTravelHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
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
 * Server-side management of quest-spawned one-way portals. Each portal is tracked per owner and closed
 * when the owner leaves, the level unloads or the server stops.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class QuestPortalService {

    /** Entity tag that identifies quest-owned portals. */
    public static final String TAG = "bc_quest_portal";
    /** Default lifetime of a portal opened in front of the player. */
    public static final int LIFETIME_TICKS = 1200;
    /**
     * Distance in blocks at which open places the portal, measured along the direction
     * SenkaimonTravelPolicy returns for the player's facing.
     */
    private static final double PORTAL_AHEAD = 1.8;
    private static final int FADE_TICKS = 10;

    /** Visual style of the portal. */
    public enum Theme {
        /**
         * openAt maps each theme to a PortalType: SCHATTEN to SHADOWS, SENKAIMON to SENKAIMON and
         * GARGANTA to GARGANTA. That type supplies the startup and despawn timing and selects the
         * sounds.
         */
        SCHATTEN,
        SENKAIMON,
        GARGANTA
    }

    /** Resolved arrival point and facing. */
    public record Landing(Vec3 feet, float yaw) {
    }
    /** Destination; the landing is resolved in the destination level on arrival. */
    public record Target(ResourceKey<Level> dimension, int x, int z, Function<ServerLevel, @Nullable Landing> landing) {
    }

    /**
     * The owner's live opening: the spawned entity, where it leads, the hop id reported by
     * openHop, and the callback run after a successful arrival. PortalOwners compares it by
     * identity, so an outdated record never closes a newer one.
     */
    private record Open(DimensionalPortalEntity portal, Target target, String hop, Consumer<ServerPlayer> onUsed) {
    }
    /**
     * Snapshot taken at entry, so arrival no longer needs the portal entity, which is closed by
     * then. Origin and destination let onLevelUnload cancel crossings that touch an unloading
     * level.
     */
    private record Crossing(ServerLevel origin, ServerLevel destination,
                            Target target, PortalType kind, String hop, Consumer<ServerPlayer> onUsed) {
    }

    /**
     * Tracks open portals and in-progress crossings per owner, scoped by server instance.
     */

    static final class PortalOwners<O, C> {

        /**
         * The token is a fresh Object compared with ==, so a late completion from an earlier
         * crossing by the same owner can never match a newer one.
         */
        private record Pending<C>(Object token, C accepted) {
        }

        /**
         * Per-server state: an owner moves from OPENINGS to CROSSINGS in beginCrossing. putOpening
         * refuses while the owner has either one.
         */
        private static final class Scope<O, C> {
            private final Map<UUID, O> OPENINGS = new HashMap<>();
            private final Map<UUID, Pending<C>> CROSSINGS = new HashMap<>();
        }

        /**
         * Keyed by server object identity, so each server instance starts with its own empty
         * scope. prune removes empty scopes, so only servers with live state appear here.
         */
        private final Map<Object, Scope<O, C>> SCOPES = new IdentityHashMap<>();

        /**
         * Returns null when the server has no scope or the owner has no opening.
         */
        O opening(Object server, UUID owner) {
            Scope<O, C> s = SCOPES.get(server);
            return s == null ? null : s.OPENINGS.get(owner);
        }

        boolean isCrossing(Object server, UUID owner) {
            Scope<O, C> s = SCOPES.get(server);
            return s != null && s.CROSSINGS.containsKey(owner);
        }

        /**
         * Returns false without changing anything if the owner already has an opening or a pending
         * crossing. The scope is created only when the insert goes ahead.
         */
        boolean putOpening(Object server, UUID owner, O opening) {
            Scope<O,C> s = SCOPES.get(server);
            if (s != null && (s.CROSSINGS.containsKey(owner) || s.OPENINGS.containsKey(owner))) return false;
            SCOPES.computeIfAbsent(server, ignored -> new Scope<>()).OPENINGS.put(owner, opening);
            return true;
        }

        /**
         * Removes whatever opening the owner has, regardless of identity, and prunes the scope if
         * it is now empty.
         */
        O closeOpening(Object server, UUID owner) {
            Scope<O, C> s = SCOPES.get(server);
            if (s == null) return null;
            O removed = s.OPENINGS.remove(owner);
            prune(server, s);
            return removed;
        }

        /**
         * Closes only if the tracked opening is this exact object, so a failed spawn or an
         * outdated tick check cannot remove a newer opening by the same owner.
         */
        O closeOpening(Object server, UUID owner, O expected) {
            Scope<O, C> s = SCOPES.get(server);
            return s != null && s.OPENINGS.get(owner) == expected ? closeOpening(server, owner) : null;
        }

        /**
         * Returns null unless the tracked opening is exactly expectedOpening and no crossing is
         * pending. Otherwise it records the crossing and drops the opening in one step, and the
         * caller must hand the returned token to complete.
         */
        Object beginCrossing(Object server, UUID owner, O expectedOpening, C accepted) {
            Scope<O,C> s = SCOPES.get(server);
            if (s == null || expectedOpening == null || s.OPENINGS.get(owner) != expectedOpening
                    || s.CROSSINGS.containsKey(owner)) return null;
            Object token = new Object();
            s.CROSSINGS.put(owner, new Pending<>(token, accepted));
            s.OPENINGS.remove(owner);
            return token;
        }

        /**
         * The pending crossing is removed and the scope pruned before arrival runs. A second call
         * with the same token therefore returns false, as does a call after cancelLifecycle,
         * cancelMatching or stop has dropped the crossing.
         */
        boolean complete(Object server, UUID owner, Object expectedToken, Consumer<C> arrival) {
            Scope<O, C> s = SCOPES.get(server);
            Pending<C> pending = s == null ? null : s.CROSSINGS.get(owner);
            if (pending == null || pending.token() != expectedToken) return false;
            s.CROSSINGS.remove(owner);
            prune(server, s);
            arrival.accept(pending.accepted());
            return true;
        }
        /**
         * Clears both kinds of state but returns only the opening. A dropped crossing is not
         * reported, and its later complete call returns false.
         */
        O cancelLifecycle(Object server, UUID owner) {
            Scope<O, C> s = SCOPES.get(server);
            if (s == null) return null;
            O removed = s.OPENINGS.remove(owner);
            s.CROSSINGS.remove(owner);
            prune(server, s);
            return removed;
        }

        /**
         * Returns an immutable copy, so callers such as onServerTick can call closeOpening while
         * iterating it.
         */
        Map <UUID, O> openings(Object server) {
            Scope<O, C> s = SCOPES.get(server);
            return s == null ? Map.<UUID, O>of() : Map.copyOf(s.OPENINGS);
        }

        /**
         * Matching openings are removed and returned so the caller can close their entities.
         * Matching crossings are dropped without being returned, which makes their pending
         * completion find nothing.
         */
        List<O> cancelMatching(Object server, Predicate<O> openingMatch, Predicate<C> crossingMatch) {
            Scope<O, C> s = SCOPES.get(server);
            if (s == null) return List.of();
            List<O> removed = new ArrayList<>();
            s.OPENINGS.values().removeIf(opening -> {
                if (!openingMatch.test(opening)) return false;
                removed.add(opening);
                return true;
            });
            s.CROSSINGS.values().removeIf(pending -> crossingMatch.test(pending.accepted()));
            prune(server, s);
            return removed;
        }

        /**
         * Drops the server's whole scope, pending crossings included; no portal entities are
         * touched.
         */
        void stop(Object server) {
            SCOPES.remove(server);
        }

        int scopeCount() {
            return SCOPES.size();
        }
        private void prune(Object server, Scope<O, C> s) {
            if (s.OPENINGS.isEmpty() && s.CROSSINGS.isEmpty()) SCOPES.remove(server);
        }
    }

    /**
     * One shared registry for the whole mod, with Open as the opening type and Crossing as the
     * crossing payload.
     */
    private static final PortalOwners<Open, Crossing> OWNERS = new PortalOwners<>();

    private QuestPortalService () {}

    /**
     * open, openAt and tryEnter all refuse while this returns true.
     */
    public static boolean inCombat(ServerPlayer player) {
        return PortalTravelService.isInCombat(player);
    }

    /** Hop id of the player's open quest portal, or null if the player has none. */
    public static @Nullable String openHop(ServerPlayer player) {
        Open open = OWNERS.opening(player.level().getServer(), player.getUUID());
        return open == null ? null : open.hop();
    }


    /** Opens a quest portal just ahead of the player. */
    public static boolean open(ServerPlayer player, Target target, Theme theme,
                               String hop, Consumer<ServerPlayer> onUsed) {
        if (player == null || player.level().isClientSide()) return false;
        // Refuses dead, spectating, disconnected or fighting players, players with the character
        // flow open, and owners already mid-crossing.
        if (!(player.level() instanceof ServerLevel) || !player.isAlive() || player.isSpectator() || player.hasDisconnected()
                || inCombat(player) || CharacterFlowService.isOpen(player)
                || OWNERS.isCrossing(player.level().getServer(), player.getUUID()))
            return false;

        // The portal position is the player's position plus the returned direction scaled by
        // PORTAL_AHEAD, facing the player's yaw.
        Vec3 look = SenkaimonTravelPolicy.horizontalDirection(player.getLookAngle(), player.getYRot());
        Vec3 at = player.position().add(look.scale(PORTAL_AHEAD));
        if (!openAt(player, player.level(), at, player.getYRot(), LIFETIME_TICKS, target, theme, hop, onUsed))
            return false;

        // The second argument sends the text to the action bar, and only after the portal was
        // actually placed.
        player.sendSystemMessage(Component.literal("A portal opens."), true);
        return true;
    }

    /** Opens a quest portal at an explicit position. */
    public static boolean openAt(ServerPlayer player, ServerLevel level, Vec3 at, float yaw, int lifetimeTicks,
                                 Target target, Theme theme, String hop, Consumer<ServerPlayer> onUsed) {
        // The player must be in the target level, because the tick check later drops openings
        // whose owner is in a different level from the portal.
        if (player == null || player.level() != level || !player.isAlive() || player.isSpectator() || player.hasDisconnected()
        || inCombat(player) || CharacterFlowService.isOpen(player)
                || OWNERS.isCrossing(level.getServer(), player.getUUID()))
            return false;
        /* One portal per owner: opening a new one closes the previous one. */
        close(player);

        PortalType type = switch (theme) {
            case SCHATTEN -> PortalType.SHADOWS;
            case SENKAIMON -> PortalType.SENKAIMON;
            case GARGANTA -> PortalType.GARGANTA;
        };
        DimensionalPortalEntity portal = new DimensionalPortalEntity(BleachEntities.DIMENSIONAL_PORTAL.get(), level);
        portal.setPos(at);
        // The caster UUID set here is what tryEnter and owns compare the player against. Startup
        // and despawn timing come from the type, and the lifetime comes from the caller.
        portal.configure(type, player.getUUID(), target.dimension(), 0.0, 0.0, 0.0, type.getStartupTicks(), lifetimeTicks, type.getDespawnTicks(), yaw, 1.0F, 1.0F);
        // The tag is what isQuestPortal looks for.
        portal.addTag(TAG);

        Open open = new Open(portal, target, hop, onUsed);
        // The opening is registered before the spawn, so a refused registration leaves no entity
        // in the world.
        if (!OWNERS.putOpening(level.getServer(), player.getUUID(), open)) return false;
        // If the level rejects the entity, the opening just recorded is removed by identity.
        if (!level.addFreshEntity(portal)) {
            OWNERS.closeOpening(level.getServer(), player.getUUID(), open);
            return false;
        }

        // Only Garganta plays a sound when the portal opens.
        if (type == PortalType.GARGANTA)
            level.playSound(null, at.x, at.y, at.z, BleachSounds.GARGANTA_SFX.get(), SoundSource.AMBIENT, 0.8F, 1F);
        return true;
    }

    /** The player's currently open quest portal, or null. */
    @Nullable
    public static DimensionalPortalEntity openPortal(ServerPlayer player) {
        Open open = OWNERS.opening(player.level().getServer(), player.getUUID());
        return open == null ? null : open.portal();
    }
    /** True if the player's own portal type is Garganta. */
    public static boolean gargantaUser(ServerPlayer player) {
        return PortalTravelService.resolvePortalType(player) == PortalType.GARGANTA;
    }

    /** Closes the player's open quest portal, if any. */
    public static void close(ServerPlayer player) {
        // Tracking is removed first; the entity is closed only if it still exists.
        Open open = OWNERS.closeOpening(player.level().getServer(), player.getUUID());
        if (open != null && !open.portal().isRemoved()) open.portal().closePortal();
    }

    /** Drops any open portal or pending crossing when the player leaves the current character. */
    public static void characterLeft(ServerPlayer player) {
        // Unlike close, this also drops a pending crossing, so an arrival that is still loading
        // will not run for this player.
        Open open = OWNERS.cancelLifecycle(player.level().getServer(), player.getUUID());
        if (open != null && !open.portal().isRemoved()) open.portal().closePortal();
    }

    public static boolean isQuestPortal(DimensionalPortalEntity portal) {
        return portal.entityTags().contains(TAG);
    }

    /** True if the portal is the currently tracked opening of its caster. */
    public static boolean owns(DimensionalPortalEntity portal) {
        // A portal with no caster, or one that has been replaced by a newer opening, is not owned.
        UUID owner = portal.getCasterUUID();
        Open open = owner == null ? null : OWNERS.opening(portal.level().getServer(), owner);
        return open != null && open.portal() == portal;
    }


    /** Starts a crossing when the owner walks into their open quest portal. */
    public static boolean tryEnter(DimensionalPortalEntity portal, ServerPlayer player) {
        if (portal == null || player == null) return false;

        /* Only the caster may use the portal, and only while it is enterable. */
        if (!player.getUUID().equals(portal.getCasterUUID()) || !portal.isEnterable()) return false;

        MinecraftServer server = player.level().getServer();
        Open open = OWNERS.opening(server, player.getUUID());
        // The portal must be the exact tracked entity; an older portal by the same owner that is
        // still fading is refused.
        if (open == null || open.portal() != portal) return false;
        if (!player.isAlive() || player.isSpectator() || player.hasDisconnected() || inCombat(player))
            return false;

        // If the server has no level for the target dimension, entry fails before any state
        // changes.
        ServerLevel dest = server == null ? null : server.getLevel(open.target().dimension());
        if (dest == null) return false;
        /* The token makes sure the arrival runs at most once. */
        PortalType kind = portal.getPortalType();
        Target target = open.target();
        UUID id = player.getUUID();
        // From here the owner counts as crossing, so open and openAt refuse until complete or a
        // cancel clears it.
        Object token = OWNERS.beginCrossing(server, id, open,
                new Crossing(player.level(), dest, target, kind, open.hop(), open.onUsed()));
        // Null means the opening changed or a crossing was already pending.
        if (token == null) return false;
        try {
            // The entity is closed because it is no longer tracked as an opening.
            portal.closePortal();
            if (player.connection != null)
                PacketDistributor.sendToPlayer(player, TutorialCuePayload.fade(8, 16, 24),
                        new CustomPacketPayload[0]);
            // SHADOWS plays the sink sound, GARGANTA its effect, and any other type the Senkaimon
            // tick.
            SoundEvent sound = kind == PortalType.SHADOWS ? BleachSounds.HEILIG_SCHATTEN_SINK.get()
                    : kind == PortalType.GARGANTA ? BleachSounds.GARGANTA_SFX.get() : BleachSounds.RACE_PICKER_TICK_SENKAIMON.get();
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound, SoundSource.PLAYERS, 1F, 1F);

            // The preload targets the destination column at y = minY + 64; for example, a minY of
            // -64 gives y 0. When it fires, complete checks the token, so a crossing cancelled in
            // the meantime by logout, character change, level unload or server stop never reaches
            // arrive.
            SitePreload.afterLoaded(player, dest, new BlockPos(target.x(), dest.getMinY() + 64, target.z()), 10, p -> OWNERS.complete(server, id, token,
            accepted -> arrive(p, accepted)));
            return true;
        } catch (RuntimeException failure) {
            // On a runtime failure the crossing is cleared with a no-op arrival so the owner is
            // not left crossing, and the exception is rethrown.
            OWNERS.complete(server, id, token, ignored -> {});
            throw failure;
        }
    }

    /**
     * Runs inside complete after the crossing entry has been removed.
     */
    private static void arrive(ServerPlayer player, Crossing accepted) {
        // A dead or disconnected player simply stays put, and onUsed is not called.
        if (!player.isAlive() || player.hasDisconnected()) return;
        ServerLevel dest = accepted.destination();
        Target target = accepted.target();
        PortalType kind = accepted.kind();
        /* The landing is resolved only now that the destination area is loaded. */
        Landing landing = target.landing().apply(dest);
        // A missing or unstandable landing leaves the player where they are, with a message and a
        // log line, and skips onUsed.
        if (landing == null || !standable(dest, landing.feet())) {
            player.sendSystemMessage(Component.literal("The portal could not open there."), true);
            BleachcraftMod.LOGGER.warn("[QuestPortal] No safe landing for {} at {} {} in {}",
                    player.getGameProfile().name(), target.x(), target.z(), target.dimension().identifier());
            return;
        }
        BlockPos block = BlockPos.containing(landing.feet());
        // When the block-level teleport fails, arrival stops here without saving or calling
        // onUsed.
        if (!DimensionTravelHelper.teleportToExact(player, target.dimension(), block)) return;
        if (player.level() instanceof ServerLevel now) {
            Vec3 f = landing.feet();
            // Re-positions to the exact feet position with the landing yaw and a pitch of 5.
            player.teleportTo(now, f.x, f.y, f.z, Set.of(), landing.yaw(), 5F, false);
            boolean schatten = kind == PortalType.SHADOWS;
            SoundEvent in = schatten ? BleachSounds.HEILIG_SCHATTEN_EMERGE.get()
                    : kind == PortalType.GARGANTA ? BleachSounds.GARGANTA_SFX.get() : BleachSounds.RACE_PICKER_TICK_SENKAIMON.get();
            // Shadows emerge at pitch 1; other types use 0.9.
            now.playSound(null, f.x, f.y, f.z, in, SoundSource.PLAYERS, 1F, schatten ? 1F : 0.9F);
        }
        // The character state is saved and onUsed runs only after a successful teleport.
        CharacterFlowService.saveActiveAfterTravel(player);
        accepted.onUsed().accept(player);
    }

    /** True if the feet and head cells are free, neither feet nor floor cell holds fluid, and the floor is solid. */
    public static boolean standable(ServerLevel level, Vec3 feet) {
        // For feet at (10.5, 64.0, 3.2), pos is (10, 64, 3), the head cell is (10, 65, 3) and the
        // floor is (10, 63, 3).
        BlockPos pos = BlockPos.containing(feet);
        BlockPos below = pos.below();
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                && level.getFluidState(pos).isEmpty()
                && level.getFluidState(below).isEmpty()
                && !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
    }

    /* Lifecycle: logout, level unload and server stop clear the tracked state. */

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The check runs once every 20 server ticks.
        if (event.getServer().getTickCount() % 20 != 0) return;
        MinecraftServer server = event.getServer();
        // Iterates a copy, so closeOpening inside the loop is allowed.
        for (Map.Entry<UUID, Open> entry : OWNERS.openings(server).entrySet()) {
            Open open = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            DimensionalPortalEntity portal = open.portal();
            /* Drop openings whose portal is spent or whose owner is gone, dead or in another level. */
            boolean spent = portal.isRemoved()
                    || (!portal.isEnterable() && portal.tickCount > portal.getStartupTicks());
            // An opening counts as spent when it is removed, or when it is past startup but not
            // enterable. closeOpening is called with the exact record, so an opening replaced in
            // the meantime is left alone. The entity is closed only when this call actually
            // untracked it.
            if ((spent || player == null || !player.isAlive() || player.level() != portal.level())
                    && OWNERS.closeOpening(server, entry.getKey(), open) != null
                    && !portal.isRemoved()) portal.closePortal();
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Open open = OWNERS.cancelLifecycle(player.level().getServer(), player.getUUID());
            // On logout the entity is discarded at once instead of running its close.
            if (open != null && !open.portal().isRemoved()) open.portal().discard();
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only server levels carry tracked state.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Openings whose portal is in the unloading level are closed, and crossings from or to it
        // are dropped.
        for (Open open : OWNERS.cancelMatching(level.getServer(),
                candidate -> candidate.portal().level() == level,
                crossing -> crossing.origin() == level || crossing.destination() == level)) {
            if (!open.portal().isRemoved()) open.portal().closePortal();
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Discards all tracking for this server instance; nothing else is cleaned up here.
        OWNERS.stop(event.getServer());
    }
}

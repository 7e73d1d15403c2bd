package net.mcreator.bleachcraft.world.bonfire;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.souls.SlotRespawn;
import net.mcreator.bleachcraft.story.maiden.MaidenMeeting;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Server side of Reishi bonfire-to-bonfire travel: every lit bonfire is a fast-travel point.
 * <ul>
 *   <li>{@link #onUse} — a bonfire was used: discovery, and the travel menu when sneaking.</li>
 *   <li>{@link #travel} — the menu asked to warp (validates reach, combat, visited and still lit,
 *       then warps after the target area has loaded).</li>
 *   <li>{@link #rename} — per-player bonfire nickname (only when {@code BonfireNames} is enabled).</li>
 * </ul>
 *
 * <p>Server-authoritative.
 */
public final class BonfireTravel {
    /** Reach between you and a bonfire for menu/travel requests. */
    static final double REACH = 6.0;

    /** Delay between a warp request and arrival. */
    private static final int DELAY = 10;

    /** Waypoint-list hash last sent per player — skips unchanged waypoint syncs. */
    private static final Map<UUID, Integer> SENT = new ConcurrentHashMap<>();

    private BonfireTravel() {
    }

    /** Use hook — true when the interaction opened the travel menu. */
    public static boolean onUse(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Only blocks registered in the network count; any other block falls back to the caller's
        // default use handling.
        BonfireNetwork.Waypoint here = BonfireNetwork.at(level, pos);
        if (here == null)
            return false; // not a network bonfire
        // Discovery runs on every use, plain or sneaking, before the menu check.
        discover(player, level, here);
        // Sneak-use opens the menu; a plain right-click only discovers.
        if (!player.isSecondaryUseActive())
            return false; // plain right-click keeps the rest behaviour
        open(player, pos);
        return true;
    }

    /**
     * Record a discovery and surface it (overlay line + flame sound). Silent when the bonfire was
     * already known.
     */
    static void discover(ServerPlayer player, ServerLevel level, BonfireNetwork.Waypoint bonfire) {
        if (!BonfireVisits.add(player, dimensionId(level), bonfire.pos()))
            return;
        player.sendOverlayMessage(Component.literal("Bonfire lit: " + bonfire.name()));
        level.playSound(null, bonfire.pos(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.BLOCKS, 1.0F, 0.8F);
        // The client's waypoints must show the discovery right away, not at the next relog.
        syncWaypoints(player, true);
    }

    /** Open the travel menu over the given origin bonfire. */
    public static void open(ServerPlayer player, BlockPos origin) {
        if (!(player.level() instanceof ServerLevel level) || !atBonfire(player, level, origin))
            return;
        if (inCombat(player)) {
            player.sendOverlayMessage(Component.literal("You cannot travel in combat."));
            return;
        }
        List<BonfireTravelEntry> entries = entries(player, level, origin);
        // The origin itself was just discovered in atBonfire and counts as found, so this needs at
        // least one other found bonfire.
        if (entries.stream().filter(BonfireTravelEntry::found).count() < 2) {
            // Fewer than two found bonfires — nothing to pick, so nudge instead of an empty menu.
            player.sendOverlayMessage(Component.literal("No other lit bonfire in this realm."));
            return;
        }
        String dim = dimensionId(level);
        PacketDistributor.sendToPlayer(player, new BonfireTravelListPayload(dim, origin.getX(),
                origin.getY(), origin.getZ(), groups(level, dim), entries, BonfireNames.enabled(level)));
    }

    /** The menu's rename action. No-op when naming is disabled or the bonfire is unknown/unvisited. */
    public static void rename(ServerPlayer player, BlockPos origin, BlockPos target, String name) {
        // Rename re-checks reach and the origin bonfire, like travel.
        if (!(player.level() instanceof ServerLevel level) || !BonfireNames.enabled(level)
                || !atBonfire(player, level, origin))
            return;
        BonfireNetwork.Waypoint bonfire = BonfireNetwork.at(level, target);
        // Only a network bonfire in this player's visited list may be renamed.
        if (bonfire == null || !BonfireVisits.has(player, dimensionId(level), target))
            return;
        BonfireNames.set(player, level, target, name);
        syncWaypoints(player, true); // waypoints follow the player's nickname
        // open re-runs every check, so in combat the player gets the combat message instead of a
        // refreshed list.
        open(player, origin); // re-list with the fresh name
    }

    /** The menu's travel action — validate everything, then warp. */
    public static void travel(ServerPlayer player, BlockPos origin, BlockPos target) {
        // A warp to the origin itself is dropped without a message.
        if (!(player.level() instanceof ServerLevel level) || origin.equals(target)
                || !atBonfire(player, level, origin))
            return;
        BonfireNetwork.Waypoint to = BonfireNetwork.at(level, target);
        // Checked against the server-side visited list, so a client cannot name an unvisited
        // target.
        if (to == null || !BonfireVisits.has(player, dimensionId(level), target))
            return; // never visited by this player
        if (inCombat(player)) {
            player.sendOverlayMessage(Component.literal("You cannot travel in combat."));
            return;
        }
        // An unloaded target passes here as standing; arrive checks the real block once the area
        // has loaded.
        if (!standing(level, target)) {
            player.sendOverlayMessage(Component.literal("That bonfire has gone out."));
            return;
        }
        if (MaidenMeeting.resting(player))
            MaidenMeeting.interrupt(player); // any warp interrupts the Maiden meeting
        // Departure sound at the origin bonfire.
        level.playSound(null, origin, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0F, 1.2F);
        // The yaw at request time is passed on to spotBeside when choosing the landing spot.
        float yaw = player.getYRot();
        SitePreload.afterLoaded(player, level, target, DELAY, p -> arrive(p, level, to, yaw));
    }

    private static void arrive(ServerPlayer player, ServerLevel level, BonfireNetwork.Waypoint to, float yaw) {
        // Cancels if the player changed dimension or died during the delay.
        if (player.level() != level || player.isDeadOrDying())
            return;
        // The target area is loaded by now, so this block check is real; a missing bonfire is
        // removed from the network.
        if (!level.getBlockState(to.pos()).is(ReishiBonfires.BLOCK.get())) {
            // Broken during the delay: forget it and tell the player.
            BonfireNetwork.forget(level, to.pos());
            player.sendOverlayMessage(Component.literal("That bonfire has gone out."));
            return;
        }
        land(player, level, to.pos(), yaw);
        player.sendOverlayMessage(Component.literal(
                BonfireNames.display(player, level, to.pos(), to.name())));
        BonfireRecall.note(player, level, to.pos());
    }

    /**
     * Place the player beside the bonfire (above it when no spot is free), facing the fire, and
     * play the arrival sound.
     */
    static void land(ServerPlayer player, ServerLevel level, BlockPos pos, float yaw) {
        // spotBeside may find no free spot and return null.
        Vec3 at = SlotRespawn.spotBeside(level, pos, yaw);
        if (at == null)
            at = net.minecraft.world.phys.Vec3.atBottomCenterOf(pos.above());
        // atan2 gives the angle from +X toward the fire, and subtracting 90 turns it into a yaw
        // where 0 faces +Z. For example, a spot one block west of the fire gives atan2(0, 1) = 0
        // and yaw -90, which faces east toward the fire. On the fallback spot straight above, dx =
        // dz = 0, so the yaw is also -90.
        float face = (float) (Math.toDegrees(Math.atan2(pos.getZ() + 0.5 - at.z,
                pos.getX() + 0.5 - at.x)) - 90.0);
        // Dismount, zero the velocity and reset the fall distance so no motion or fall damage
        // carries across the warp.
        player.stopRiding();
        player.setDeltaMovement(Vec3.ZERO);
        // The empty relative-flag set makes the coordinates and rotation absolute. Pitch is
        // levelled to 0.
        player.teleportTo(level, at.x, at.y, at.z, Set.of(), face, 0.0F, false);
        player.resetFallDistance();
        level.playSound(null, pos, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** Origin check for menu + travel requests: near, the block still burns, and it's in the network. */
    private static boolean atBonfire(ServerPlayer player, ServerLevel level, BlockPos origin) {
        // Reach is measured from the bottom centre of the origin block.
        if (player.position().distanceTo(Vec3.atBottomCenterOf(origin)) > REACH)
            return false;
        if (!level.getBlockState(origin).is(ReishiBonfires.BLOCK.get()))
            return false;
        BonfireNetwork.Waypoint here = BonfireNetwork.at(level, origin);
        if (here == null)
            return false;
        // A request from a bonfire the player stands at counts as discovering it.
        discover(player, level, here);
        return true;
    }

    /** The travel menu's row list for one player: authored sites (found or not), then other visited bonfires. */
    static List<BonfireTravelEntry> entries(ServerPlayer player, ServerLevel level, BlockPos origin) {
        String dim = dimensionId(level);
        Set<BlockPos> visited = BonfireVisits.visited(player, dim);
        List<BonfireTravelEntry> out = new ArrayList<>();
        Set<String> listed = new HashSet<>();
        BonfireNetwork.Data data = BonfireNetwork.Data.get(level);
        // Authored sites first, in the dimension's authoring order. A lit network bonfire supplies
        // the live position, the player's nickname and the burn-out check.
        for (BonfireSites.Site site : BonfireSites.sitesIn(dim)) {
            BonfireNetwork.Waypoint w = byId(level, site.key());
            // Priority order: the lit waypoint's live position, then, for this one site, the
            // network data's target (may be null), then the authored coordinates.
            BlockPos pos = w != null ? w.pos()
                    : site.key().equals("seireitei/sokyoku_hill") ? data.target(site.key())
                    : new BlockPos(site.x(), site.y(), site.z());
            // Reads as pos == null || (w == null && settled).
            if (pos == null || w == null && data.settled(site.key()))
                continue; // no position, or settled without a lit bonfire — hide it
            // Found needs all three: a lit waypoint, this exact position in the visited list, and
            // a block still standing.
            boolean found = w != null && visited.contains(pos) && standing(level, pos);
            String group = BonfireSites.groupOf(site.key(), site.kind(), dim).id();
            out.add(found
                    ? new BonfireTravelEntry(w.id(), BonfireNames.display(player, level, pos, w.name()),
                            group, BonfireSites.shortOf(w.id()), w.kind(), pos.getX(), pos.getY(), pos.getZ(),
                            pos.equals(origin), true)
                    // Not found yet: listed without name or tag and not reachable.
                    : new BonfireTravelEntry(site.key(), "", group, "", site.kind(), pos.getX(), pos.getY(),
                            pos.getZ(), false, false));
            // A site's key equals its waypoint id (byId matches on it), so the second loop skips
            // bonfires already listed here.
            listed.add(site.key());
        }
        // The remaining visited bonfires follow, in discovery order.
        for (BlockPos pos : visited) {
            BonfireNetwork.Waypoint w = BonfireNetwork.at(level, pos);
            if (w == null || listed.contains(w.id()) || !standing(level, pos))
                continue; // never a warp to a dead bonfire
            out.add(new BonfireTravelEntry(w.id(), BonfireNames.display(player, level, pos, w.name()),
                    BonfireSites.groupOf(w.id(), w.kind(), dim).id(),
                    BonfireSites.shortOf(w.id()), w.kind(), pos.getX(), pos.getY(), pos.getZ(), pos.equals(origin)));
        }
        return out;
    }

    private static BonfireNetwork.@Nullable Waypoint byId(ServerLevel level, String id) {
        for (BonfireNetwork.Waypoint w : BonfireNetwork.all(level))
            if (w.id().equals(id))
                return w;
        return null;
    }

    /**
     * The dimension's group headers: its named groups in authored order, the natural group when
     * the dimension has one, then the group of every network waypoint, without duplicates.
     */
    static List<BonfireSites.Group> groups(ServerLevel level, String dim) {
        // Insertion order is header order. Named groups are put first, and putIfAbsent never moves
        // or replaces them.
        LinkedHashMap<String, BonfireSites.Group> out = new LinkedHashMap<>();
        for (BonfireSites.Group g : BonfireSites.namedGroups(dim))
            out.put(g.id(), g);
        if (BonfireSites.naturalDimension(dim)) {
            BonfireSites.Group g = BonfireSites.groupOf(BonfireNetwork.Kind.NATURAL, dim);
            out.putIfAbsent(g.id(), g);
        }
        for (BonfireNetwork.Waypoint w : BonfireNetwork.all(level)) {
            BonfireSites.Group g = BonfireSites.groupOf(w.id(), w.kind(), dim);
            out.putIfAbsent(g.id(), g);
        }
        return List.copyOf(out.values());
    }

    /** Combat read — the persistent-data tag plus the player-variables combat timer. */
    static boolean inCombat(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        // Either combat source counts; missing player variables count as not in combat.
        return player.getPersistentData().getIntOr("CombatTicks", 0) > 0
                || vars != null && vars.CombatTicks > 0.0;
    }

    /** Standing = still lit on a loaded chunk (unloaded counts as standing). */
    static boolean standing(ServerLevel level, BlockPos pos) {
        // An unloaded position counts as standing, so distant bonfires stay listed without loading
        // chunks.
        return !level.isLoaded(pos) || level.getBlockState(pos).is(ReishiBonfires.BLOCK.get());
    }

    /**
     * Push the player's found bonfires to the client waypoints. Without {@code force} the packet is
     * skipped when the content hash is unchanged.
     */
    public static void syncWaypoints(ServerPlayer player, boolean force) {
        if (!(player.level() instanceof ServerLevel level) || player.connection == null)
            return;
        String dim = dimensionId(level);
        // BlockPos.ZERO as the origin means no row is marked current, except one that sits at the
        // world origin.
        List<BonfireTravelEntry> entries = entries(player, level, BlockPos.ZERO).stream()
                .filter(BonfireTravelEntry::found).toList();
        // The dimension is mixed into the hash so the same list in another dimension still
        // differs. Example: dim hash 7 and list hash 100 give 31 * 7 + 100 = 317.
        int hash = 31 * dim.hashCode() + entries.hashCode();
        // The hash is recorded even on forced sends, so the next unforced call compares against
        // what was actually sent.
        Integer last = SENT.put(player.getUUID(), hash);
        if (!force && last != null && last == hash)
            return; // nothing the client shows changed — skip the packet
        PacketDistributor.sendToPlayer(player, new BonfireWaypointsPayload(dim, entries));
    }

    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Keeps the map from growing with departed players; login forces a fresh send anyway.
        SENT.remove(event.getEntity().getUUID());
    }

    static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            syncWaypoints(player, true);
    }

    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            syncWaypoints(player, true);
    }

    static String dimensionId(ServerLevel level) {
        return level.dimension().identifier().toString();
    }
}

package net.mcreator.bleachcraft.party;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import net.mcreator.bleachcraft.ability.sakanade.SakanadePossessionController;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountRelations;
import net.mcreator.bleachcraft.story.worldboss.WorldBossService;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The single rulebook for who counts as an ally: teammates, owned entities and their owners,
 *  mounts, anything on the same side. */
public final class Allies {

    /** Client side only: the teammate test for the local player. The client never answers
     *  from the party book. */
    private static volatile BiPredicate<UUID, UUID> clientTeammates = (a, b) -> false;

    private Allies() {}

    public static void setClientTeammates(BiPredicate<UUID, UUID> test) {
        // A null test falls back to one that reports no one as a teammate.
        clientTeammates = test == null ? (a, b) -> false : test;
    }

    // active duel pairs, consulted before the team check.
    private static final Map<UUID, UUID> FIGHTS = new ConcurrentHashMap<>();

    /** Same party. Client: answers from the teammate test set for the local player.
     *  Server: asks the book. */
    public static boolean isTeammate(@Nullable Player a, @Nullable Player b) {
        if (a == null || b == null) return false;
        // A player is always their own teammate, even without a party.
        if (a == b) return true;
        // The party book lives on the server, so the client uses the test set through
        // setClientTeammates.
        return a.level().isClientSide()
                ? clientTeammates.test(a.getUUID(), b.getUUID())
                : PartyService.book().sameParty(a.getUUID(), b.getUUID());
    }

    /** Could these two ever be on the same side. Wider than {@link #canHarm}: it describes
     *  existing bonds (an owned entity and its owner, teammates, declared alliances) rather
     *  than permission. */
    public static boolean isAlly(@Nullable Entity a, @Nullable Entity b) {
        if (a == null || b == null) return false;
        // Comparing principals makes a summon match its owner, and makes two summons of one owner
        // match.
        Entity pa = Ownership.principal(a);
        Entity pb = Ownership.principal(b);
        if (pa == pb) return true;
        if (pa instanceof Player x && pb instanceof Player y && isTeammate(x, y)) return true;
        // Either side declaring the alliance is enough.
        if (pa.isAlliedTo(pb) || pb.isAlliedTo(pa)) return true;
        return false;
    }

    /** May {@code attacker} deal damage to {@code target}. A null attacker is treated as
     *  environmental damage and is always allowed. */
    public static boolean canHarm(@Nullable Entity attacker, @Nullable Entity target) {
        // Removed or dead targets are refused before the null-attacker check, so environmental
        // damage cannot hit them either.
        if (target == null || target.isRemoved()) return false;
        if (target instanceof LivingEntity l && !l.isAlive()) return false;
        if (attacker == null) return true;
        // Entities that cannot interact across instances never harm each other, whatever their
        // bonds.
        if (!Instances.canInteract(attacker, target)) return false;

        Entity pa = Ownership.principal(attacker);
        Entity pt = Ownership.principal(target);
        if (pa == pt) return false; // same owner: an owned entity and its owner, or two entities of one owner

        // This applies only to attributed damage, because a null attacker has already returned
        // true.
        if (target instanceof Player tp && (tp.isSpectator() || tp.isCreative())) return false;
        // A rider and its mount, and riders of the same vehicle, cannot hit each other.
        if (attacker.isPassengerOfSameVehicle(target)
                || attacker.hasPassenger(target) || target.hasPassenger(attacker)
                // mount pairs that must not hit each other
                || BawaMountRelations.protectedPair(attacker, target)) return false;

        // These checks use principals, so one player's summon attacking another player follows the
        // same rules.
        if (pa instanceof Player a && pt instanceof Player b) {
                // This comes before the fight check, so no PvP happens in a world boss arena, not
                // even during a fight.
                if (WorldBossService.inArena(a) || WorldBossService.inArena(b)) return false;
                // This is checked before the team test, so a fight overrides the friendly fire
                // setting.
                if (fighting(a, b)) return true;       // an active fight hurts teammates
                if (isTeammate(a, b)) return friendlyFire(a); // only while the attacker's party allows it
        }

        // Otherwise harm is allowed unless either side declares an alliance.
        if (pa.isAlliedTo(pt) || pt.isAlliedTo(pa)) return false;

        return true;
    }

    /** Whether the member's party has friendly fire switched on. */
    private static boolean friendlyFire(Player me) {
        // On the client, teammates never harm each other.
        if (me.level().isClientSide()) return false; // the party book is server side
        Party p = PartyService.book().partyOf(me.getUUID());
        return p != null && p.friendlyFire();
    }

    /** Whether these two players are in a fight that lets teammates hurt each other. */
    private static boolean fighting(Player a, Player b) {
        // Possession may bypass friendly fire between these two players.
        if (a instanceof ServerPlayer sa && b instanceof ServerPlayer sb
                && SakanadePossessionController.shouldBypassFriendlyFire(sa, sb)) {
            return true;
        }
        // Both directions are checked, so an entry on either side counts.
        return b.getUUID().equals(FIGHTS.get(a.getUUID())) || a.getUUID().equals(FIGHTS.get(b.getUUID()));
    }

    /** Marks two players as fighting each other, in both directions. */
    public static void startFight(UUID a, UUID b) {
        // Each player holds one partner, and a new fight replaces the stored one.
        FIGHTS.put(a, b);
        FIGHTS.put(b, a);
    }

    public static void endFight(UUID player) {
        UUID other = FIGHTS.remove(player);
        // The two-argument remove clears the partner's entry only if it still points back here, so
        // a partner in a newer fight keeps it.
        if (other != null) FIGHTS.remove(other, player);
    }

    /** Nearest teammate of {@code of} within {@code radius} of {@code pos}, optionally
     *  including {@code of} itself. */
    @Nullable
    public static ServerPlayer nearestTeammate(ServerPlayer of, Vec3 pos, double radius, boolean includeSelf) {
        Party party = PartyService.book().partyOf(of.getUUID());
        // Without a party, only the player can match, and only when includeSelf is true and the
        // player is within radius.
        if (party == null) return includeSelf && of.position().distanceToSqr(pos) <= radius * radius ? of : null;
        ServerPlayer best = null;
        // Squared distances avoid square roots; radius 8 gives 64. Because the test is <=, a later
        // member at the same distance wins.
        double bestSq = radius * radius;
        for (Party.Member m : party.members()) {
            ServerPlayer p = online(of, m.id());
            // Members who are offline, dead or in another level are skipped.
            if (p == null || p.level() != of.level() || !p.isAlive()) continue;
            if (!includeSelf && p == of) continue;
            double sq = p.position().distanceToSqr(pos);
            if (sq <= bestSq) {
                bestSq = sq;
                best = p;
            }
        }
        return best;
    }

    /** Living teammates online in {@code of}'s level within {@code radius} of {@code pos}. */
    public static List<ServerPlayer> teammatesInRange(ServerPlayer of, Vec3 pos, double radius, boolean includeSelf) {
        Party party = PartyService.book().partyOf(of.getUUID());
        if (party == null) {
            // Without a party, the result is the player alone or empty, under the same radius
            // rule.
            return includeSelf && of.position().distanceToSqr(pos) <= radius * radius ? List.of(of) : List.of();
        }
        List<ServerPlayer> out = new ArrayList<>(party.size());
        double sq = radius * radius;
        for (Party.Member m : party.members()) {
            ServerPlayer p = online(of, m.id());
            if (p == null || p.level() != of.level() || !p.isAlive()) continue;
            if (!includeSelf && p == of) continue;
            if (p.position().distanceToSqr(pos) <= sq) out.add(p);
        }
        return out;
    }

    /** Every online teammate of {@code of}, including {@code of}. Players without a party
     *  count as their own party of one. */
    public static List<ServerPlayer> teammates(ServerPlayer of) {
        Party party = PartyService.book().partyOf(of.getUUID());
        if (party == null) return List.of(of);
        List<ServerPlayer> out = new ArrayList<>(party.size());
        for (Party.Member m : party.members()) {
            // Offline members are dropped; level and alive state are not checked here.
            ServerPlayer p = online(of, m.id());
            if (p != null) out.add(p);
        }
        return out;
    }

    @Nullable
    private static ServerPlayer online(ServerPlayer from, UUID id) {
        // The server-wide player list finds players in any level, so callers filter by level
        // themselves.
        return from.level().getServer().getPlayerList().getPlayer(id);
    }
}

/*
 * Grants one member at a time the right to approach, choosing among members observed within the
 * last four ticks. A member stays listed only while observe keeps reporting it with its current
 * distance. approaching returns the current holder, never the attacker, and a grant lasts 160
 * ticks. If the grant runs out before the holder is served, the holder is barred for 40 ticks.
 * served resets a member's wait, blocked bars it, and remove or prune drop it.
 */
package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/** Shared melee approach queue: grants one member at a time the right to approach. */
final class EngagementPositions {
    private static final long ACTIVE_WINDOW = 4;
    private static final long CONTEST = 160;
    private static final long BLOCK_COOLDOWN = 40;

    private static final class Member {
        /**
         * Tick from which the member has waited; the smallest value wins, so served sends a member
         * to the back by setting it to now.
         */
        long waited;
        long seen;
        long blockedUntil;
        double distance;

        Member(long now) {
            waited = now;
        }
    }

    private final Map<UUID, Member> members = new HashMap<>();
    private UUID approaching;
    private long expires;

    void observe(UUID id, long now, double distance) {
        Member member = members.computeIfAbsent(id, key -> new Member(now));
        member.seen = now;
        member.distance = distance;
    }

    UUID approaching(long now, UUID attacker) {
        // Members unobserved for more than four ticks are dropped, e.g. last seen at 100, gone at
        // 105.
        members.entrySet().removeIf(entry -> now - entry.getValue().seen > ACTIVE_WINDOW);
        if (approaching != null
                && (approaching.equals(attacker) || !members.containsKey(approaching) || now >= expires)) {
            // A holder still listed when its grant expires is barred for 40 ticks so another
            // member gets a turn.
            if (members.containsKey(approaching) && now >= expires) blocked(approaching, now);
            approaching = null;
        }
        if (approaching == null) {
            // Ties on waiting time go to the nearer member, then the lower UUID, so the pick does
            // not depend on map order.
            approaching = members.entrySet().stream()
                    .filter(entry -> !entry.getKey().equals(attacker) && entry.getValue().blockedUntil <= now)
                    .min(Comparator.<Map.Entry<UUID, Member>>comparingLong(entry -> entry.getValue().waited)
                            .thenComparingDouble(entry -> entry.getValue().distance)
                            .thenComparing(Map.Entry::getKey))
                    .map(Map.Entry::getKey)
                    .orElse(null);
            expires = now + CONTEST;
        }
        return approaching;
    }

    void served(UUID id, long now) {
        Member member = members.get(id);
        if (member != null) member.waited = now;
        if (id.equals(approaching)) approaching = null;
    }

    void blocked(UUID id, long now) {
        Member member = members.get(id);
        if (member != null) member.blockedUntil = now + BLOCK_COOLDOWN;
        if (id.equals(approaching)) approaching = null;
    }

    void remove(UUID id) {
        members.remove(id);
        if (id.equals(approaching)) approaching = null;
    }

    void prune(Predicate<UUID> alive) {
        members.keySet().removeIf(id -> !alive.test(id));
    }
}

package net.mcreator.bleachcraft.story.quest;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * <b>Are you at an order's site, or fighting its targets?</b>
 *
 * <p>Tracks, per player, the keys of the active order records they are engaged with. A player engages
 * on reaching the site or fighting one of its targets, and stays engaged while within {@link #KEEP} of
 * the site or a target. A change marks the player's board dirty.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class OrderEngagement {

    /** How often each player is re-judged, in ticks. */
    static final int CHECK_TICKS = 10;

    /** Added to the clamped site radius to get the arrival distance. */
    static final double ARRIVE_PAD = 6;
    /** The least arrival distance. */
    static final double ARRIVE_MIN = 14.0;
    /** How near a target must be to count as fighting. */
    public static final double FIGHT_RANGE = 32;
    /** Within this of the site or a target, an engagement is kept. */
    static final double KEEP = 48;
    /** How long a hit stays "fighting" after it lands, in ticks. */
    static final int RECENT = 100;

    /**
     * A player's entry is removed once their set is empty, so the map holds only engaged players.
     */
    private static final Map<UUID, Set<String>> ENGAGED = new ConcurrentHashMap<>();

    private OrderEngagement() {}


    /** Is {@code player} engaged with the order record called {@code key}? */
    public static boolean engaged(ServerPlayer player, String key) {
        Set<String> keys = ENGAGED.get(player.getUUID());
        return keys != null && keys.contains(key);
    }

    /**
     * The transition table: engaged while fighting or within the arrival distance; otherwise stay
     * engaged only past it while within {@link #KEEP} of the site or a target.
     */
    static boolean next(boolean was, double site, double arrive, double nearestFighter, boolean fighting) {
        // Engagement is sticky. It starts within `arrive` and ends only beyond KEEP from both the
        // site and every target.
        if (fighting || site <= arrive) {
            return true;
        }
        return was && (site <= KEEP || nearestFighter <= KEEP);
    }

    /**
     * The arrival distance for a site radius: the radius clamped to 3..12, plus {@link #ARRIVE_PAD},
     * and never under {@link #ARRIVE_MIN}.
     */
    static double arrive(double siteRadius) {
        // A radius of 5 gives max(14, 11) = 14, a radius of 10 gives 16, and a radius of 20 clamps
        // to 12 and gives 18.
        return Math.max(ARRIVE_MIN, Math.clamp(siteRadius, 3.0, 12.0) + ARRIVE_PAD);
    }

    /** You and an order target are fighting — in either direction, within {@link #RECENT} ticks. */
    public static boolean fighting(ServerPlayer player, LivingEntity e) {
        if (e instanceof HumanNpcEntity npc && npc.target() == player) {
            return true;
        }
        if (e instanceof Mob mob && mob.getTarget() == player) {
            return true;
        }
        // Hits count both ways: the player hurting the target, or the target hurting the player.
        if (e.getLastHurtByMob() == player && e.tickCount - e.getLastHurtByMobTimestamp() < RECENT) {
            return true;
        }
        // Each timestamp is compared against the tickCount of the entity that was hurt.
        return player.getLastHurtByMob() == e && player.tickCount - player.getLastHurtByMobTimestamp() < RECENT;
    }


    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        int tick = event.getServer().getTickCount();
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            // Spreads players across the 10-tick cycle by entity id. floorMod keeps the remainder
            // non-negative even when the sum overflows.
            if (Math.floorMod(tick + player.getId(), CHECK_TICKS) == 0) {
                check(player);
            }
        }
    }

    /** Re-judge one player, marking their board dirty when the engaged set changes. */
    static void check(ServerPlayer player) {
        Set<String> was = ENGAGED.getOrDefault(player.getUUID(), Set.of());
        Set<String> now = new HashSet<>();
        // A dead player, or one outside a server level, ends with an empty set and drops every
        // engagement.
        if (player.isAlive() && player.level() instanceof ServerLevel level) {
            QuestLog log = QuestService.log(player);
            String here = level.dimension().identifier().toString();
            // Fetched at most once per check, and only when an order sits in this dimension.
            List<LivingEntity> fighters = null;
            for (String id : log.active()) {
                QuestLog.Progress progress = log.get(id);
                if (progress == null || !progress.isOrder() || !here.equals(progress.siteDimension())) {
                    continue;
                }
                QuestDefinition quest = QuestRegistry.get(id);
                if (quest == null || quest.order() == null) {
                    continue;
                }
                String key = progress.orderKey();
                if (fighters == null) {
                    // The box reaches KEEP, so targets beyond it never count and can't keep an
                    // engagement.
                    fighters = level.getEntitiesOfClass(LivingEntity.class,
                            player.getBoundingBox().inflate(KEEP),
                            // Living order entities whose role is target; no role counts as target.
                            e -> e.isAlive() && e.entityTags().contains("bc_order")
                                    && "target".equals(
                                    e.getPersistentData().getStringOr("bc_order_role", "target")));
                }
                // Stays infinite when no target of this key is in range, leaving only the site
                // distance to keep it.
                double nearest = Double.POSITIVE_INFINITY;
                boolean fight = false;
                for (LivingEntity e : fighters) {
                    if (!key.equals(e.getPersistentData().getStringOr("bc_order_key", ""))) {
                        continue;
                    }
                    double d = e.distanceTo(player);
                    nearest = Math.min(nearest, d);
                    if (d <= FIGHT_RANGE && fighting(player, e)) {
                        fight = true;
                    }
                }
                // Horizontal distance to the centre of the site block.
                double site = Math.hypot(progress.siteX() + 0.5 - player.getX(),
                        progress.siteZ() + 0.5 - player.getZ());
                if (next(was.contains(key), site, arrive(quest.order().siteRadius()), nearest, fight)) {
                    now.add(key);
                }
            }
        }
        // An unchanged set leaves the board clean.
        if (now.equals(was)) {
            return;
        }
        if (now.isEmpty()) {
            ENGAGED.remove(player.getUUID());
        } else {
            ENGAGED.put(player.getUUID(), now);
        }
        OrderService.markDirty(player);
    }


    static void forget(UUID player) {
        ENGAGED.remove(player);
    }

    static void reset() {
        ENGAGED.clear();
    }
}

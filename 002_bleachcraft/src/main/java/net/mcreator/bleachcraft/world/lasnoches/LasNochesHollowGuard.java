package net.mcreator.bleachcraft.world.lasnoches;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.ability.hollow.SummonLoyalty;
import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.mcreator.bleachcraft.story.quest.QuestEvents;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.bonfire.HollowBonfireTruce;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Keeps wild Hollows out of Las Noches: they do not target players inside the palace unless
 * provoked, strays inside walk back out, and strays left unseen inside for too long are removed.
 *
 * Mobs with an owner, an order, a name or a scripted claim are not strays and are left alone.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class LasNochesHollowGuard {
    private LasNochesHollowGuard() {
    }

    /** How often, in ticks, each mob is checked. */
    static final int CHECK_TICKS = 10;

    /** Longest step taken toward the way out. */
    static final double WALK = 16.0D;

    /** How long a mob may stay unseen inside before it is removed. */
    static final long UNSEEN_TICKS = 600L;

    /** How close a player has to be to count as watching. */
    static final double SEEN_BY = 64.0D;

    /** Tag marking a mob as owned by a scripted encounter. */
    private static final String SCRIPTED_KEY = "bc_scripted_owner";

    /** Game time at which each mob was first found unseen inside. */
    private static final Map<Mob, Long> UNSEEN = new WeakHashMap<>();

    /**
     * Whether the entity is a stray Hollow: no owner, order, name, persistence or story claim on it.
     */
    public static boolean wild(final Entity entity) {
        // Only mobs the config counts as Hollows can be wild; any other entity is never a stray.
        if (!(entity instanceof final Mob mob) || !BleachServerConfig.isHollowMob(mob)) {
            return false;
        }
        final CompoundTag tag = mob.getPersistentData();
        // Ambient Hueco Mundo hollows always count as wild.
        if (tag.getBooleanOr("bc_ambient_hueco_hollow", false)) {
            return true;
        }
        // The ambient tag is checked first, so an ambient Hollow stays wild even if it is
        // persistent, named or owned.
        if (mob.isPersistenceRequired()) {
            return false;
        }
        if (mob.hasCustomName()) {
            return false;
        }
        if (!QuestEvents.ownerIdOf(mob).isEmpty() || !SummonLoyalty.ownerOf(mob).isEmpty()) {
            return false;
        }
        // Mobs carrying an order, prey, trial or scripted owner tag belong to someone.
        if (!tag.getStringOr("bc_order_key", "").isEmpty()
                || !tag.getStringOr("bc_hollow_prey_owner", "").isEmpty()
                || !tag.getStringOr("bc_vasto_trial_owner", "").isEmpty()
                || !tag.getStringOr(SCRIPTED_KEY, "").isBlank()) {
            // The scripted owner tag uses isBlank, so a whitespace-only value is no claim; the
            // other three tags count any non-empty value.
            return false;
        }
        if (KillCreditResolver.isLegacyStoryEncounterMob(mob)) {
            return false;
        }
        if (mob instanceof OwnableEntity ownable && ownable.getOwner() != null) {
            return false;
        }
        return true;
    }

    /**
     * Stops a wild Hollow from targeting a player inside the palace unless that player provoked it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTarget(final LivingChangeTargetEvent event) {
        // Only player targets are filtered; Hollows inside may still target other mobs.
        if (!(event.getNewAboutToBeSetTarget() instanceof final ServerPlayer player)) {
            return;
        }
        if (!LasNochesHollowZone.holds(player)) {
            return;
        }
        if (!wild(event.getEntity())) {
            return;
        }
        // A provocation recorded by onDamage lets this player through.
        if (HollowBonfireTruce.provokedBy(event.getEntity(), player)) {
            return;
        }
        // Cancelling keeps the mob's current target.
        event.setCanceled(true);
    }

    /**
     * A player inside the palace who strikes a wild Hollow provokes it and becomes its target.
     */
    @SubscribeEvent
    public static void onDamage(final LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof final Mob hollow)) {
            return;
        }
        if (!(hollow.level() instanceof final ServerLevel level)
                || !BleachDimensions.HUECO_MUNDO.equals(level.dimension())
                || !wild(hollow)) {
            return;
        }
        final ServerPlayer attacker = HollowBonfireTruce.attacker(event.getSource(), hollow);
        // Hits from a player outside the zone are left to normal combat.
        if (attacker == null || !LasNochesHollowZone.holds(attacker)) {
            return;
        }
        // The provocation is recorded before setTarget, so it is already on record when onTarget
        // checks this target change.
        HollowBonfireTruce.provoke(hollow, attacker);
        if (hollow.getTarget() != attacker) {
            hollow.setTarget(attacker);
        }
    }

    /**
     * Every {@link #CHECK_TICKS} ticks: drops unprovoked targets on players inside, walks strays
     * out of the palace, and removes strays left unseen inside for too long.
     */
    @SubscribeEvent
    public static void onTick(final EntityTickEvent.Post event) {
        // Adding the entity id spreads checks over the ten ticks: a mob with id 7 is checked at
        // tickCount 3, 13, 23 and so on.
        if (!(event.getEntity() instanceof final Mob mob)
                || (mob.tickCount + mob.getId()) % LasNochesHollowGuard.CHECK_TICKS != 0) {
            return;
        }
        if (!(mob.level() instanceof final ServerLevel level) || !LasNochesHollowZone.active(level)) {
            return;
        }
        final LivingEntity target = mob.getTarget();
        final boolean inside = LasNochesHollowZone.inside(mob);
        // A mob outside that is not chasing a player needs nothing, and its unseen timer is
        // cleared.
        if (!inside && !(target instanceof ServerPlayer)) {
            UNSEEN.remove(mob);
            return;
        }
        // The wild test runs only after the cheaper zone checks.
        if (!wild(mob)) {
            return;
        }
        final boolean provoked = target instanceof final ServerPlayer player
                && HollowBonfireTruce.provokedBy(mob, player);
        // Outside the palace: only give up an unprovoked chase of a player who is inside.
        if (!inside) {
            UNSEEN.remove(mob);
            if (target instanceof final ServerPlayer player && !provoked && LasNochesHollowZone.holds(
                    player)) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
            return;
        }
        // A provoked Hollow inside keeps its chase and is never timed out.
        if (provoked) {
            UNSEEN.remove(mob);
            return;
        }
        // Chasing a player who is outside the palace: leave it be.
        if (target instanceof final ServerPlayer player && !LasNochesHollowZone.holds(player)) {
            return;
        }
        // Any sighting restarts the wait, so removal needs 600 ticks in a row unseen, sampled
        // every 10 ticks.
        if (seen(level, mob)) {
            UNSEEN.remove(mob);
        } else {
            // A game time earlier than the stored one also ends the wait.
            final long now = level.getGameTime();
            // The first unseen check records the start time.
            final long since = UNSEEN.computeIfAbsent(mob, ignored -> now);
            if (now - since >= LasNochesHollowGuard.UNSEEN_TICKS || now < since) {
                UNSEEN.remove(mob);
                mob.discard();
                return;
            }
        }
        // Strays that are seen or still waiting are steered out on every check.
        walkOut(mob);
    }

    /** Clears the target and paths a short way toward the nearest point outside the palace. */
    static void walkOut(final Mob mob) {
        if (mob.getTarget() != null) {
            mob.setTarget(null);
        }
        // A pad of 4 keeps the goal at least that far from the zone at eight sampled points.
        final double[] out = LasNochesHollowZone.nearestOutside(mob.getX(), mob.getZ(), 4.0D);
        final double dx = out[0] - mob.getX();
        final double dz = out[1] - mob.getZ();
        final double length = Math.sqrt(dx * dx + dz * dz);
        // nearestOutside returns the same point when it is already clear or no exit was found, so
        // the length is zero.
        if (length < 0.001D) {
            return;
        }
        // Aims 6 blocks past the exit, capped at WALK: an exit 5 away gives an 11-block move; one
        // 30 away gives 16 (factor 16/30).
        final double step = Math.min(length + 6.0D, LasNochesHollowGuard.WALK) / length;
        mob.getNavigation().moveTo(mob.getX() + dx * step, mob.getY(), mob.getZ() + dz * step, 1.15D);
    }

    /** Whether any non-spectator player within {@link #SEEN_BY} blocks has line of sight to the mob. */
    static boolean seen(final ServerLevel level, final Mob mob) {
        // Squared distances avoid a square root: 64 * 64 = 4096.
        final double limit = LasNochesHollowGuard.SEEN_BY * LasNochesHollowGuard.SEEN_BY;
        for (final ServerPlayer player : level.players()) {
            if (player.isSpectator() || player.distanceToSqr(mob) > limit) {
                continue;
            }
            // Line of sight is tested only for players already within range.
            if (player.hasLineOfSight(mob)) {
                return true;
            }
        }
        return false;
    }
}

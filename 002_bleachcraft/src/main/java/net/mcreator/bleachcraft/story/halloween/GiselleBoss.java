package net.mcreator.bleachcraft.story.halloween;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.party.Ownership;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Server-side hub for Giselle fights: keeps the running fights and their members, and
 * routes tick, damage, death, drop and tracking events to them.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class GiselleBoss {
    static final String BAR_KEY = "bossbar.bleachcraft.captain.giselle";

    /**
     * Ticking, stopping and fights() walk copies of this list, because the tick loop removes ended
     * fights from it while iterating.
     */
    private static final List<GiselleFight> FIGHTS = new ArrayList<>();

    /** Member UUID → the fight it belongs to. */
    private static final Map<UUID, GiselleFight> MEMBERS = new HashMap<>();

    /**
     * The damage forced onto one target while an {@link #exactly} call runs on this thread.
     */
    private static final ThreadLocal<Exact> EXACT = new ThreadLocal<>();

    /** One forced hit: this target, this amount. */
    private record Exact(UUID target, double amount) {}

    private GiselleBoss() {}

    /** Registers this fight implementation with {@link GiselleBossApi}. */
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs the registration on the main thread rather than during parallel mod
        // setup.
        event.enqueueWork(() -> GiselleBossApi.register(GiselleBoss::start));
    }

    /**
     * Raise one Giselle at {@code bossSpawn}, fought by whoever {@code fighters} names.
     */
    static GiselleBossApi.Fight start(ServerLevel arena, Vec3 bossSpawn, Supplier<List<ServerPlayer>> fighters,
            GiselleBossApi.Listener listener) {
        GiselleFight fight = new GiselleFight(arena, bossSpawn, fighters, listener);
        // A fight that could not begin is dismissed before failing.
        if (!fight.begin()) {
            // The fight never reaches FIGHTS, so the tick loop will never see it end; this is the
            // only cleanup it gets.
            fight.dismiss();
            throw new IllegalStateException("Giselle could not be placed at " + bossSpawn);
        }
        FIGHTS.add(fight);
        return fight;
    }

    static List<GiselleFight> fights() {
        // An unmodifiable snapshot: fights started or pruned later don't show in it.
        return List.copyOf(FIGHTS);
    }

    static void remember(UUID id, GiselleFight fight) {
        // put replaces any earlier entry, so a UUID belongs to at most one fight and the latest
        // registration wins.
        MEMBERS.put(id, fight);
    }

    static void forget(UUID id) {
        MEMBERS.remove(id);
    }

    /** UUIDs of every entity registered to {@code fight}. */
    static List<UUID> membersOf(GiselleFight fight) {
        List<UUID> out = new ArrayList<>();
        // Linear scan over the members of every fight.
        for (var e : MEMBERS.entrySet())
            if (e.getValue() == fight)
                out.add(e.getKey());
        return out;
    }

    /** The fight an entity belongs to, directly or through its owning principal. */
    static @Nullable GiselleFight fightOf(@Nullable Entity e) {
        // With no members registered no entity can belong to a fight, so the Ownership lookup is
        // skipped.
        if (e == null || MEMBERS.isEmpty())
            return null;
        GiselleFight f = MEMBERS.get(e.getUUID());
        if (f != null)
            return f;
        // Only one step: the entity's own entry first, then its principal's. No further chain is
        // followed.
        Entity principal = Ownership.principal(e);
        return principal == null ? null : MEMBERS.get(principal.getUUID());
    }

    /** Runs {@code hit} with the damage to {@code target} forced to {@code amount}; a nested
     *  call restores the outer value afterwards. */
    static boolean exactly(LivingEntity target, double amount, BooleanSupplier hit) {
        Exact before = EXACT.get();
        EXACT.set(new Exact(target.getUUID(), amount));
        try {
            // The forced amount applies only to damage events fired synchronously on this thread
            // while hit runs.
            return hit.getAsBoolean();
        } finally {
            // remove() rather than set(null) leaves no entry behind on the server thread.
            if (before == null)
                EXACT.remove();
            else
                EXACT.set(before);
        }
    }

    // ==================================================================== tick

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (FIGHTS.isEmpty())
            return;
        // Iterates a copy because ended fights are removed from FIGHTS inside this loop.
        for (GiselleFight fight : List.copyOf(FIGHTS)) {
            try {
                fight.tick(fight.level.getGameTime());
            } catch (RuntimeException e) {
                // One broken fight must not kill the tick for every other.
                BleachcraftMod.LOGGER.error("Giselle fight tick failed; dismissing it", e);
                fight.dismiss();
            }
            if (fight.isOver()) {
                FIGHTS.remove(fight);
                // removeIf on the values view deletes every map entry pointing at this fight in
                // one pass.
                MEMBERS.values().removeIf(f -> f == fight);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // FIGHTS and MEMBERS are cleared below regardless of what dismiss leaves behind.
        for (GiselleFight fight : List.copyOf(FIGHTS))
            fight.dismiss();
        FIGHTS.clear();
        MEMBERS.clear();
    }

    // ==================================================================== the net

    /**
     * LOWEST, so other handlers run first and this one sets the final amount.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (MEMBERS.isEmpty())
            return;
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide())
            return;
        // This runs before the exactly() check, so even forced hits are cancelled for a player in
        // a cutscene.
        if (target instanceof ServerPlayer player) {
            GiselleFight watched = fightWatchedBy(player);
            if (watched != null) {
                // Players watching a fight's cutscene take no damage.
                event.setCanceled(true);
                return;
            }
        }
        // Forced amounts from exactly(); players are also scaled by party size.
        Exact exact = EXACT.get();
        // Only the entity named in exactly() is forced. Anything else hit during the same call
        // goes through the rules below.
        if (exact != null && exact.target.equals(target.getUUID())) {
            double scale = target instanceof Player ? scaleFor(fightOf(event.getSource().getEntity())) : 1.0;
            event.setAmount((float) (exact.amount * scale));
            return;
        }

        // Damage from tagged show arrows is ignored.
        Entity direct = event.getSource().getDirectEntity();
        // This sits before the Giselle checks, so tagged arrows cannot hurt her either.
        if (direct != null && direct.getPersistentData().getBooleanOr("bc_giselle_show_arrow", false)) {
            event.setCanceled(true);
            return;
        }

        GiselleFight targetFight = MEMBERS.get(target.getUUID());
        // Identity check on the boss entity. Horde members fail it and later return at the Player
        // check with their damage unchanged.
        if (targetFight != null && targetFight.giselle == target) {
            long now = target.level().getGameTime();
            if (targetFight.untargetable(now)) {
                event.setCanceled(true); // while untargetable, nothing hits her
                return;
            }
            if (now < targetFight.staggerUntil) {
                // Stagger multiplies incoming damage, e.g. 8 becomes 10.
                event.setAmount((float) (event.getAmount() * 1.25));
            }
            // Damage to Giselle never reaches the share, cap or party scaling below.
            return;
        }

        // Entities outside the fight that are not players keep whatever amount earlier handlers
        // set.
        if (!(target instanceof Player))
            return;
        Entity attacker = event.getSource().getEntity();
        GiselleFight fight = fightOf(attacker);
        if (fight == null)
            return;

        double max = target.getMaxHealth();
        Double share = shareOf(fight, attacker);
        double amount = share != null
                // Giselle and her horde hit for a fixed share of the victim's maximum.
                ? GiselleRules.blow(max, share)
                : GiselleRules.capped(event.getAmount(), max);
        // Party scaling is applied after the share or cap, to both paths.
        event.setAmount((float) (amount * scaleFor(fight)));
    }

    /**
     * Damage scale for the fight's party size; 1 when there is no fight.
     */
    private static double scaleFor(@Nullable GiselleFight fight) {
        return fight == null ? 1.0 : GiselleRules.damageScale(fight.fighters().size());
    }

    /**
     * The running fight whose cutscene this player is in, if any.
     */
    private static @Nullable GiselleFight fightWatchedBy(ServerPlayer player) {
        // Ended fights that the tick has not yet pruned no longer shield their watchers.
        for (GiselleFight fight : FIGHTS)
            if (!fight.isOver() && player.level() == fight.level && fight.inCutscene(player))
                return fight;
        return null;
    }

    /**
     * Max-health share per hit for Giselle and her horde; null for any other attacker.
     */
    private static @Nullable Double shareOf(GiselleFight fight, @Nullable Entity attacker) {
        if (attacker == null)
            return null;
        // Shares are fractions of the victim's max health passed to GiselleRules.blow. Giselle
        // uses 0.03, brutes 0.055 and the rest of the horde 0.03.
        if (fight.giselle != null && attacker.getUUID().equals(fight.giselle.getUUID()))
            return 0.03;
        GiselleRules.Horde type = fight.horde.get(attacker.getUUID());
        if (type == null)
            return null;
        return type == GiselleRules.Horde.BRUTE
                ? 0.055
                : 0.03;
    }

    // ==================================================================== damage observation

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        if (MEMBERS.isEmpty())
            return;
        LivingEntity target = event.getEntity();
        // Hits that inflicted nothing add neither credit nor stacks.
        if (target.level().isClientSide() || event.getInflictedDamage() <= 0f)
            return;
        Entity attacker = event.getSource().getEntity();

        // Damage to Giselle is credited to the player behind the attacker.
        GiselleFight targetFight = MEMBERS.get(target.getUUID());
        if (targetFight != null && targetFight.giselle == target) {
            // Credit is summed per player UUID across hits. A principal that is not a ServerPlayer
            // earns none.
            Entity by = Ownership.principal(attacker);
            if (by instanceof ServerPlayer player)
                targetFight.dealt.merge(player.getUUID(), (double) event.getInflictedDamage(), Double::sum);
            return;
        }

        if (!(target instanceof Player))
            return;
        // Forced hits add no zombification.
        if (EXACT.get() != null && EXACT.get().target.equals(target.getUUID()))
            return;
        GiselleFight fight = fightOf(attacker);
        if (fight == null || attacker == null)
            return;

        int stacks = 0;
        if (fight.giselle != null && attacker.getUUID().equals(fight.giselle.getUUID())) {
            stacks = 1;
        } else if (fight.horde.get(attacker.getUUID()) == GiselleRules.Horde.SHAMBLER) {
            // every third shambler hit adds a stack
            int cut = fight.cuts.merge(attacker.getUUID(), 1, Integer::sum);
            if (cut % 3 == 0) {
                stacks = 1;
            }
        }
        // This checks the attacker's own UUID, not its principal's, unlike fightOf above.
        if (fight.lastRites() && MEMBERS.containsKey(attacker.getUUID())) {
            stacks = Math.max(stacks, 1); // during last rites any member's hit adds a stack
        }
        if (stacks > 0) {
            fight.zombification.add(target, stacks);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (MEMBERS.isEmpty())
            return;
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide())
            return;
        GiselleFight own = MEMBERS.get(dead.getUUID());
        if (own != null) {
            // Giselle's own death is not routed to onMemberDeath.
            if (own.giselle == dead)
                return;
            own.onMemberDeath(dead);
            return;
        }
        if (dead instanceof Player) {
            // A player killed by a fight member, or by something whose principal is one, counts
            // toward that fight.
            GiselleFight fight = fightOf(event.getSource().getEntity());
            if (fight != null)
                fight.fleshWound(dead);
        }
    }

    // ==================================================================== suppression

    /**
     * Fight entities drop no loot.
     */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // The flag defaults to false, so entities without it drop loot normally.
        if (event.getEntity().getPersistentData().getBooleanOr("bc_giselle_fight", false))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onExperience(LivingExperienceDropEvent event) {
        if (event.getEntity().getPersistentData().getBooleanOr("bc_giselle_fight", false))
            event.setCanceled(true);
    }

    /**
     * Sends a tinted fight member's tint to a player who starts tracking it.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only registered members carrying the tint flag are sent. Each viewer gets the tint when
        // it starts tracking the member.
        if (MEMBERS.isEmpty() || !(event.getEntity() instanceof ServerPlayer viewer))
            return;
        Entity target = event.getTarget();
        GiselleFight fight = MEMBERS.get(target.getUUID());
        if (fight != null && target.getPersistentData().getBooleanOr("bc_giselle_tint", false))
            fight.sendTint(target, viewer);
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        GiselleCommand.register(event.getDispatcher());
    }
}

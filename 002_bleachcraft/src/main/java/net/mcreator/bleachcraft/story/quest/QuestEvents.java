package net.mcreator.bleachcraft.story.quest;

import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.kido.spells.KidoHitEvent;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoHitEvent;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.portal.QuestPortalService;
import net.mcreator.bleachcraft.story.arcs.SkipQuest;
import net.mcreator.bleachcraft.story.npc.human.KonsoEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Bridges the mod's combat and interaction events into quest progress.
 *
 * <ul>
 *   <li>{@link #onReloadListeners} — registers {@link QuestRegistry.Listener}.</li>
 *   <li>{@link #onKidoHit} / {@link #onGintoHit} — forward spell hits to {@link QuestService}.</li>
 *   <li>{@link #onKonso} — zanpakutō sealing.</li>
 *   <li>{@link #onIncomingDamage} — counts strikes, classified by the held weapon
 *       ({@code sword}, {@code bow}, {@code unarmed} or {@code other}).</li>
 *   <li>{@link #onDeath} — counts kills for the killer and for the victim's owner.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class QuestEvents {
    private QuestEvents() {}

    @SubscribeEvent
    public static void onReloadListeners(AddServerReloadListenersEvent event) {
        event.addListener(QuestRegistry.LISTENER_ID, new QuestRegistry.Listener());
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        SkipQuest.register(event.getDispatcher());
    }

    /** The player credited with this death: the source entity, else the kill credit. */
    static @Nullable ServerPlayer killerOf(LivingDeathEvent event) {
        // The causing entity, so a projectile fired by a player credits that player. The kill
        // credit is used only when the source names no player.
        Entity direct = event.getSource() == null ? null : event.getSource().getEntity();
        if (direct instanceof ServerPlayer player) return player;
        return event.getEntity().getKillCredit() instanceof ServerPlayer player ? player : null;
    }

    // ===== Kido / Ginto ========================================================

    @SubscribeEvent
    public static void onKidoHit(KidoHitEvent event) {
        if (event.caster() instanceof ServerPlayer player)
            QuestService.onCast(player, event.spell(), event.target());
    }

    @SubscribeEvent
    public static void onGintoHit(GintoHitEvent event) {
        if (event.caster() instanceof ServerPlayer player)
            QuestService.onGintoCast(player, event.spell(), event.target());
    }

    // ===== Zanpakutō sealing ===================================================

    @SubscribeEvent
    public static void onKonso(KonsoEvent event) {
        if (event.player() != null && event.soul() != null)
            QuestService.onKonso(event.player(), event.soul());
    }

    // ===== Melee strikes =======================================================

    /**
     * Counts a direct hit by a player whose quests are watching strikes. Runs at
     * {@code LOWEST} priority, after the other damage handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // The cheap checks run before the weapon is resolved, and the strike-watch check comes
        // before anything else.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (!QuestService.striking(player.getUUID())) return;
        // The direct entity must be the player, so projectile and other indirect hits never count
        // as strikes.
        if (event.getSource().getDirectEntity() != player) return;
        // Self-inflicted damage is never a strike.
        if (event.getEntity() == player) return;

        MeleeWeaponResolver.Selection selection = MeleeWeaponResolver.resolve(player);
        String weapon;
        // The Quincy ranged check comes first, so such a stack counts as "bow" even when the
        // resolver would also pick a melee profile.
        if (QuincyBasicCombatService.isQuincyRangedStack(player.getMainHandItem())) weapon = "bow";
        else if (selection != null)
            weapon = selection.profile().family() == MeleeProfile.Family.UNARMED ? "unarmed" : "sword";
        else weapon = MeleeWeaponResolver.emptyHanded(player.getMainHandItem()) ? "unarmed" : "other";
        QuestService.onStrike(player, event.getEntity(), weapon);
    }

    // ===== Kills ===============================================================

    /** Runs at {@code LOWEST}, after the other death handlers. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        // Only server-side deaths count.
        if (target == null || target.level().isClientSide()) return;
        if (target instanceof ServerPlayer) return; // player deaths aren't quest kills

        // A risen body never counts as a quest kill.
        if (target.getPersistentData().getBooleanOr("bc_zombie_risen", false)) return;

        ServerPlayer direct = killerOf(event);
        String ownerId = ownerIdOf(target);
        // A body owned by another player never advances the killer's log; an
        // unowned body counts for whoever killed it.
        if (direct != null && direct != target
                && (ownerId.isEmpty() || ownerId.equals(direct.getUUID().toString())))
            QuestService.onKill(direct, target);

        // The owner's quest advances as well.
        ServerPlayer owner = ownerOf(target);
        // The owner != direct check keeps an owner who kills their own body from being credited
        // twice.
        if (owner != null && owner != direct) QuestService.onKill(owner, target);
    }

    /** Owner markers, checked in this order (first non-empty wins). */
    private static final List<String> OWNER_KEYS = List.of(
            "bc_trainee_owner", "bc_academy_owner",
            "bc_scripted_owner", "bc_arc6_owner", "bc_inner_spirit_owner",
            "bc_arr_owner");

    /**
     * Returns the first non-empty marker as stored, without parsing it, and "" when there is none.
     * The result can differ from ownerOf, which skips malformed or offline ids and tries later
     * keys.
     */
    public static String ownerIdOf(LivingEntity entity) {
        for (String key : OWNER_KEYS) {
            String id = entity.getPersistentData().getStringOr(key, "");
            if (!id.isEmpty()) return id;
        }
        return "";
    }

    /** The first online player named by an owner marker, or null. */
    static @Nullable ServerPlayer ownerOf(LivingEntity entity) {
        // Returns null when the entity's level has no server, for example on a client level.
        if (entity.level().getServer() == null) return null;
        for (String key : OWNER_KEYS) {
            String id = entity.getPersistentData().getStringOr(key, "");
            if (id.isEmpty()) continue;
            // A marker that is not a UUID is skipped and the next key is tried.
            try {
                ServerPlayer player = entity.level().getServer().getPlayerList().getPlayer(UUID.fromString(id));
                if (player != null) return player;
            } catch (IllegalArgumentException ignored) { }
        }
        return null;
    }

    // ===== Watched players =====================================================

    /** Every 10 ticks: ticks each watched live player and forgets the offline ones. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Returns early when nothing is watched, before the tick modulo is checked.
        if (QuestService.watchedPlayers().isEmpty()) return;
        // One pass every 10 ticks. At 20 ticks per second this is twice a second.
        if (event.getServer().getTickCount() % 10 != 0) return;
        // Iterates over a copy because forget changes the watched set during the loop.
        for (UUID id : List.copyOf(QuestService.watchedPlayers())) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(id);
            if (player == null) {
                QuestService.forget(id);
                continue;
            }
            // A dead player stays watched but is not ticked until alive again.
            if (player.isAlive()) QuestService.tick(player);
        }
    }

    /** Copies the quest log and quest stash to the new player entity. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Each key is copied only if present, so a clone without a log gets no empty tag. The copy
        // keeps the two entities from sharing one tag.
        if (event.getOriginal().getPersistentData().contains("bc_quest_log"))
            event.getEntity().getPersistentData().put("bc_quest_log",
                    event.getOriginal().getPersistentData().getCompoundOrEmpty("bc_quest_log").copy());
        if (event.getOriginal().getPersistentData().contains("bc_quest_stash"))
            event.getEntity().getPersistentData().put("bc_quest_stash",
                    event.getOriginal().getPersistentData().getCompoundOrEmpty("bc_quest_stash").copy());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login and respawn both resume the player's quests.
        if (event.getEntity() instanceof ServerPlayer player) QuestService.resume(player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) QuestService.resume(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops the player from the watched set. The next login resumes the player.
        QuestService.forget(event.getEntity().getUUID());
    }

    /**
     * The player is leaving their character: ends the portal session, then clears
     * the player's quest watch, NPC markers and waypoints.
     */
    public static void characterLeft(ServerPlayer player) {
        QuestPortalService.characterLeft(player);
        QuestService.forget(player.getUUID());
        QuestNpcMarkers.forget(player.getUUID());
        QuestWaypoints.forget(player.getUUID());
    }
}

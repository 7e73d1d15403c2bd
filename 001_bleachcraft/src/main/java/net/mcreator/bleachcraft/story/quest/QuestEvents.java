/*
 * Routes server-side NeoForge events into QuestService and registers the quest registry's reload
 * listener and the quest command. The damage and death handlers run at LOWEST priority and keep
 * only a server player's own direct strike on, or kill of, another entity. For strikes, the weapon
 * is reduced to a short label before the event is forwarded. Every tenth server tick, the
 * service's watched players are ticked and any no longer online are forgotten. Login and respawn
 * resume a player, logout forgets them, and cloning copies the stored quest log compound onto the
 * new entity; the class keeps no state of its own.
 */
package net.mcreator.bleachcraft.story.quest;

import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.kido.spells.KidoHitEvent;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoHitEvent;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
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
 * Pure dispatch. Each event forwards into the {@link QuestService}; strikes and
 * kills are observed at {@code LOWEST}, after other handlers have run.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class QuestEvents {

    private QuestEvents() {
    }

    @SubscribeEvent
    public static void onReloadListeners(AddServerReloadListenersEvent event) {
        // Attaches the registry's listener under its fixed id, so it runs with each server data
        // reload.
        event.addListener(QuestRegistry.LISTENER_ID, new QuestRegistry.Listener());
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        QuestCommand.register(event.getDispatcher());
    }

    /** A direct hit by a player the quest service is watching for strikes. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Bails out before any weapon resolution unless the attacker is a ServerPlayer that the
        // service currently flags for strikes.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
                || !QuestService.striking(player.getUUID())) {
            return;
        }
        // Only the player's own direct hit on something other than themselves counts.
        if (event.getSource().getDirectEntity() != player || event.getEntity() == player) {
            return;
        }
        // The label is chosen in this order: a Quincy ranged stack in the main hand gives "bow"
        // whatever the resolver says. Otherwise a resolved UNARMED family gives "unarmed" and any
        // other family gives "sword". With no resolution, an empty hand gives "unarmed" and
        // anything else gives "other".
        var selection = MeleeWeaponResolver.resolve(player);
        // Keyed on the *stack*, not on the resolved profile.
        String weapon = QuincyBasicCombatService.isQuincyRangedStack(player.getMainHandItem())
                ? "bow"
                : selection != null
                        ? (selection.profile().family() == MeleeProfile.Family.UNARMED ? "unarmed" : "sword")
                        : (player.getMainHandItem().isEmpty() ? "unarmed" : "other");
        QuestService.onStrike(player, event.getEntity(), weapon);
    }

    /** The player behind a kill: the damage source's entity, else whoever holds
     *  the kill credit. */
    static @Nullable ServerPlayer killerOf(LivingDeathEvent event) {
        var source = event.getSource();
        // The source may be null, so it is guarded before getEntity. When the source names no
        // ServerPlayer, the dead entity's kill credit is used instead.
        Entity direct = source == null ? null : source.getEntity();
        if (direct instanceof ServerPlayer player) {
            return player;
        }
        return event.getEntity().getKillCredit() instanceof ServerPlayer credited ? credited : null;
    }

    // ---- casts --------------------------------------------------------------

    @SubscribeEvent
    public static void onKidoHit(KidoHitEvent event) {
        if (event.caster() instanceof ServerPlayer player) {
            // Kido and Ginto hits go to separate service entry points, and only casters that are
            // server players are passed on.
            QuestService.onCast(player, event.spell(), event.target());
        }
    }

    @SubscribeEvent
    public static void onGintoHit(GintoHitEvent event) {
        if (event.caster() instanceof ServerPlayer player) {
            QuestService.onGintoCast(player, event.spell(), event.target());
        }
    }

    // ---- the hollow end -----------------------------------------------------

    @SubscribeEvent
    public static void onKonso(KonsoEvent event) {
        // Both the player and the soul must be present; otherwise the event is dropped.
        if (event.player() != null && event.soul() != null) {
            QuestService.onKonso(event.player(), event.soul());
        }
    }

    // ---- death --------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        var dead = event.getEntity();
        // Player deaths and client-side deaths are skipped, so only non-player entities dying on
        // the server can count as kills.
        if (dead == null || dead.level().isClientSide() || dead instanceof ServerPlayer) {
            return;
        }
        ServerPlayer killer = killerOf(event);
        if (killer != null && killer != dead) {
            QuestService.onKill(killer, dead);
        }
    }

    // ---- rhythm -------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The work is throttled to server ticks whose count is a multiple of 10, and skipped
        // entirely when nobody is watched.
        if (QuestService.watchedPlayers().isEmpty()
                || event.getServer().getTickCount() % 10 != 0) {
            return;
        }
        // Iterates a snapshot copy, so any change that forget or tick makes to the watched
        // collection during the loop does not affect this pass.
        for (var who : List.copyOf(QuestService.watchedPlayers())) {
            var player = event.getServer().getPlayerList().getPlayer(who);
            // A UUID missing from the player list is dropped. A player who is present but dead
            // stays watched and is simply not ticked until alive again.
            if (player == null) {
                QuestService.forget(who);
            } else if (player.isAlive()) {
                QuestService.tick(player);
            }
        }
    }

    // ---- logins -------------------------------------------------------------

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Carry the quest log over to the new player entity.
        if (event.getOriginal().getPersistentData().contains("bc_quest_log")) {
            // The compound is copied so the new entity does not share it with the discarded
            // original. When the original has no log, the new entity's data is left untouched.
            event.getEntity().getPersistentData().put("bc_quest_log",
                    event.getOriginal().getPersistentData().getCompoundOrEmpty("bc_quest_log").copy());
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Resuming happens both here and on respawn, so a fresh player entity picks up its
            // quest state in either case.
            QuestService.resume(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            QuestService.resume(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Forgets by UUID alone, with no check that the entity is a ServerPlayer.
        QuestService.forget(event.getEntity().getUUID());
    }
}

package net.mcreator.bleachcraft.story.trainee;

import java.util.UUID;

import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Trainee-arc event glue: the trainee dialogue actions, damage rules for trainees, bouts and the
 * Bazz-B spar, deaths and reloads of the arc's extras, node clicks, ticking and the command.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class TraineeEvents {

    /** Max damage Bazz-B deals during the trainee spar. */
    static final float SPAR_MAX_HIT = 4.0f;

    /**
     * Guards against registering the dialogue actions and the story listener twice; register is
     * synchronized for that reason.
     */
    private static boolean registered;

    private TraineeEvents() {
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        register();
    }

    public static synchronized void register() {
        if (registered) return;
        registered = true;

        // Ends the dialogue and sends the player across.
        DialogueActions.register("trainee_cross", (p, a, c) -> {
            if (p == null) return;
            c.end();
            // Delayed two ticks so the dialogue has closed before the player is moved.
            TraineeService.later(p, 2, TraineeService::cross);
        });
        // A friendly spar with the speaker or the named NPC.
        DialogueActions.register("trainee_spar", (p, a, c) -> {
            if (p == null) return;
            String npc = c.string(a, "npc", "");
            Entity speaker = npc.isEmpty() ? c.speaker() : TraineeWorld.find(p, npc);
            if (speaker instanceof HumanNpcEntity h) TraineeService.spar(p, h);
            c.end();
        });
        // First Quincy technique (Ginto).
        DialogueActions.register("trainee_teach_ginto", (p, a, c) -> {
            if (p == null) return;
            TraineeService.teachGinto(p);
        });
        // Moves the player to the site, the patrol, or back to the grounds.
        DialogueActions.register("trainee_transfer", (p, a, c) -> {
            if (p == null) return;
            String to = c.string(a, "to");
            String then = c.string(a, "then", "");
            c.end();
            TraineeService.later(p, 2, q -> {
                if ("site".equals(to)) TraineeField.transferToSite(q, false);
                else if ("patrol".equals(to)) TraineeField.transferToSite(q, true);
                else TraineeField.transferToGrounds(q, then);
            });
        }, "to");
        DialogueActions.register("trainee_spawn", (p, a, c) -> {
            if (p != null) TraineeField.spawn(p, c.string(a, "what"));
        }, "what");
        DialogueActions.register("trainee_route", (p, a, c) -> {
            if (p != null) TraineeField.keepRoute(p);
        });
        // The patrol choice; the choice flag is set before onChoice runs.
        DialogueActions.register("trainee_patrol", (p, a, c) -> {
            if (p == null) return;
            boolean hide = "hide".equals(c.string(a, "choice"));
            c.state().setFlag(hide ? "quincy_trainee.choice.hide" : "quincy_trainee.choice.fight", true);
            TraineeField.onChoice(p, hide);
        }, "choice");
        // A Hakuda bout with the speaker or the named NPC.
        DialogueActions.register("trainee_duel", (p, a, c) -> {
            if (p == null) return;
            String npc = c.string(a, "npc", "");
            Entity speaker = npc.isEmpty() ? c.speaker() : TraineeWorld.find(p, npc);
            if (speaker instanceof HumanNpcEntity h) TraineeDuels.start(p, h);
            c.end();
        });
        // Exam hollow.
        DialogueActions.register("trainee_exam_hollow", (p, a, c) -> {
            if (p != null) TraineeService.examHollow(p);
        });
        // The oath.
        DialogueActions.register("trainee_oath", (p, a, c) -> {
            if (p != null) TraineeService.oath(p);
        });

        StoryState.listen(TraineeService::onStoryChange);
    }

    static boolean killOrVoid(DamageSource source) {
        return source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Kill commands and falling out of the world always go through, even for trainees and
        // during bouts.
        if (victim.level().isClientSide() || killOrVoid(event.getSource())) return;

        // Trainees can only be hurt inside their own bout; every other hit is refused.
        if (victim instanceof HumanNpcEntity h && TraineeNpcs.isTrainee(h.npcId())) {
            // anyLive is a quick check that skips the map lookup when no bout is running.
            if (TraineeDuels.anyLive() && TraineeDuels.byNpc(h.getUUID()) != null) {
                TraineeDuels.onNpcHurt(event, h);
            } else {
                event.setCanceled(true);
            }
            return;
        }
        if (victim instanceof ServerPlayer player) {
            if (TraineeDuels.anyLive()) {
                // a hit from the player's own bout partner is handled by the bout
                TraineeDuels.Bout bout = TraineeDuels.byPlayer(player.getUUID());
                Entity attacker = event.getSource().getEntity();
                if (bout != null && attacker != null && attacker.getUUID().equals(bout.npc())) {
                    TraineeDuels.onPlayerHurt(event, player, bout);
                    return;
                }
            }
            // The owner's Bazz-B spar: refused without a held Vene, otherwise capped and never lethal.
            if (event.getSource().getEntity() instanceof HumanNpcEntity ally
                    && "bazz_b".equals(ally.npcId())) {
                // Only the Bazz-B owned by this player is restricted; hits from another player's
                // Bazz-B are left alone here.
                if (!player.getUUID().equals(ally.npcOwner())) return;
                if (!QuestService.holdingVene(player.getUUID())) {
                    event.setCanceled(true);
                    // Without a held Vene the hit is cancelled and the spar ends by passing null.
                    ally.spar(null);
                    return;
                }
                // Leaves the player at least one health: at 3 health with a 4 hit, the damage
                // becomes 2; at 1 health or less it is cancelled.
                float safe = Math.max(0.0f, player.getHealth() - 1.0f);
                float damage = Math.min(event.getAmount(), SPAR_MAX_HIT);
                if (safe <= 0.0f) event.setCanceled(true);
                else event.setAmount(Math.min(damage, safe));
            }
        }
    }

    // An extra's death is reported to its owner's drill.
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        if (!victim.entityTags().contains("bc_trainee_extra")) return;
        // A missing or malformed owner id makes UUID.fromString throw, and the death is then
        // ignored.
        String ownerId = victim.getPersistentData().getStringOr("bc_trainee_owner", "");
        ServerPlayer player;
        try {
            player = victim.level().getServer().getPlayerList().getPlayer(UUID.fromString(ownerId));
        } catch (IllegalArgumentException ignored) {
            return;
        }
        if (player == null) return;

        if (victim.entityTags().contains("bc_trainee_nest")) {
            TraineeField.onNestDown(player);
        }
        if (victim.entityTags().contains("bc_trainee_patrol")) {
            TraineeField.onSquadDown(player, victim);
        }
        // The deed counts only when the owner landed the killing blow.
        if (victim.entityTags().contains("bc_trainee_soul_foe")
                && event.getSource().getEntity() == player) {
            StoryState.of(player)
                    .setFlag("deed.trainee_saved_soul", true);
        }
    }

    @SubscribeEvent
    public static void onNodeUse(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (TraineeNodes.onClicked(player, event.getTarget())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    // Left-clicking a node counts the same as using it.
    @SubscribeEvent
    public static void onNodeAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (TraineeNodes.onClicked(player, event.getTarget())) {
            // Cancelling stops the attack from doing damage, so hitting a node counts as using it
            // and never hurts it.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // gated on live drills and bouts
        if (TraineeField.anyLive()) TraineeField.tickAll(event.getServer());
        if (TraineeDuels.anyLive()) TraineeDuels.tick(event.getServer());
    }

    // A respawned player's drill is dropped and resumed half a second later.
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && TraineeField.of(player) != null) {
            // The old drill state refers to the pre-death player, so it is dropped and rebuilt by
            // resume.
            TraineeField.forget(player.getUUID());
            TraineeService.later(player, 10, TraineeField::resume);
        }
    }

    // A drill is resumed three seconds after login.
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The 60-tick delay gives the player time to finish joining the world before the drill
            // is rebuilt.
            TraineeService.later(player, 60, TraineeField::resume);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // An extra from a scene other than its online owner's current one is not let back in.
        if (!entity.entityTags().contains("bc_trainee_extra")) return;
        String ownerId = entity.getPersistentData().getStringOr("bc_trainee_owner", "");
        ServerPlayer player;
        try {
            player = level.getServer().getPlayerList().getPlayer(UUID.fromString(ownerId));
        } catch (IllegalArgumentException ignored) {
            return;
        }
        // Extras whose owner is offline are let in, since there is no current scene to compare
        // against.
        if (player == null) return;
        TraineeRules.Scene scene = TraineeService.scene(player);
        // Scene numbers are offset by one so 0 means no scene; an extra with no stored scene is
        // kept only when the owner has none either.
        int current = scene == null ? 0 : scene.ordinal() + 1;
        if (entity.getPersistentData().getIntOr("bc_trainee_scene", 0) != current) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TraineeService.endSpar(player);
            // The bout is ended while the player is still in the world, so the partner can be
            // reset using the player's grounds.
            TraineeDuels.endFor(player);
            TraineeDuels.forget(player.getUUID());
            TraineeField.forget(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        TraineeCommand.register(event.getDispatcher());
    }
}

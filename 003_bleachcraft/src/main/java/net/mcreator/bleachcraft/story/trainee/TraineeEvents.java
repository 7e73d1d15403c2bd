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
 * The wiring for the Quincy trainee arc: dialogue actions, damage guards,
 * kill credit, extra-spawn checks and session teardown.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class TraineeEvents {

    /** Cap on a single hit from the sparring NPC while the player holds the sword. */
    static final float SPAR_MAX_HIT = 4.0F;

    /**
     * This class only holds static event handlers.
     */
    private TraineeEvents() {
    }

    private static boolean registered;

    /** Registers the dialogue actions once common setup runs. */
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        register();
    }

    /** Install the dialogue actions and the StoryState listener, once. */
    public static synchronized void register() {
        // Guarded and synchronized so a second call cannot register the actions or the StoryState
        // listener twice.
        if (registered) return;
        registered = true;
        // Cross over once the dialogue has closed.
        DialogueActions.register("trainee_cross", (p, a, c) -> {
            if (p == null) return;
            c.end();
            // Two ticks later, after c.end() has closed the dialogue, so the crossing does not run
            // with it still open.
            TraineeService.later(p, 2, TraineeService::cross); // let the dialogue close first
        });
        // Spar the named trainee (or the speaker).
        DialogueActions.register("trainee_spar", (p, a, c) -> {
            if (p == null) return;
            String id = c.string(a, "npc", "");
            // An empty or missing "npc" argument falls back to the dialogue's speaker. A name that
            // is not found, or is not a HumanNpcEntity, does nothing.
            Entity e = id.isEmpty() ? c.speaker() : TraineeWorld.find(p, id);
            if (e instanceof HumanNpcEntity n) {
                TraineeService.spar(p, n);
            }
            c.end();
        });
        DialogueActions.register("trainee_teach_ginto", (p, a, c) -> {
            if (p != null) TraineeService.teachGinto(p);
        });
        // Move to the site, the patrol, or the grounds.
        DialogueActions.register("trainee_transfer", (p, a, c) -> {
            if (p == null) return;
            // The trailing "to" here and on the other registrations names an argument this action
            // takes.
            String to = c.string(a, "to");          // "site" | "patrol" | anything else: grounds
            String then = c.string(a, "then", "");  // passed on to the grounds transfer
            c.end();
            // A couple of ticks later, so the dialogue closes first.
            TraineeService.later(p, 2, q -> {
                if ("site".equals(to)) {
                    TraineeField.transferToSite(q, false);
                } else if ("patrol".equals(to)) {
                    TraineeField.transferToSite(q, true);
                } else TraineeField.transferToGrounds(q, then);
            });
        }, "to");
        DialogueActions.register("trainee_spawn", (p, a, c) -> {
            if (p != null) TraineeField.spawn(p, c.string(a, "what"));
        }, "what");
        // Call the trainee back. If it is away, the dialogue is closed first and
        // the regroup runs a couple of ticks later.
        DialogueActions.register("trainee_regroup", (p, a, c) -> {
            if (p == null) return;
            // When the trainee is nearby, the regroup happens with the dialogue still open. Only
            // when it is away is the dialogue closed first.
            if (!TraineeField.away(p)) {
                TraineeField.regroup(p); // stay in the dialogue
                return;
            }
            c.end();
            TraineeService.later(p, 2, TraineeField::regroup);
        });
        DialogueActions.register("trainee_route", (p, a, c) -> {
            if (p != null) TraineeField.keepRoute(p);
        });
        // The patrol choice: hide or fight. Records the flag before acting on it.
        DialogueActions.register("trainee_patrol", (p, a, c) -> {
            if (p == null) return;
            boolean hide = "hide".equals(c.string(a, "choice"));
            // The flag is set before onChoice runs, so whatever onChoice triggers already sees the
            // choice.
            c.state().setFlag(hide ? "quincy_trainee.choice.hide" : "quincy_trainee.choice.fight", true);
            TraineeField.onChoice(p, hide);
        }, "choice");
        // Start a Hakuda bout with the named trainee (or the speaker), then close.
        DialogueActions.register("trainee_duel", (p, a, c) -> {
            if (p == null) return;
            String id = c.string(a, "npc", "");
            Entity e = id.isEmpty() ? c.speaker() : TraineeWorld.find(p, id);
            if (e instanceof HumanNpcEntity n) {
                TraineeDuels.start(p, n);
            }
            c.end();
        });
        DialogueActions.register("trainee_exam_hollow",
                (p, a, c) -> {
                    if (p == null) return;
                    TraineeService.showExamHollow(p);
                });
        DialogueActions.register("trainee_oath",
                (p, a, c) -> {
                    if (p != null) TraineeService.oath(p);
                });
        StoryState.listen(TraineeService::onStoryChange);
    }

    /** /kill and the void always go through, so the entity stays erasable. */
    static boolean killOrVoid(DamageSource source) {
        // These two sources are let through before any guard in onIncomingDamage, so a trainee or
        // player can still be removed by them.
        return source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD);
    }

    /**
     * Trainees only take damage inside their own bout. A player in a bout has
     * the trainee's blows scaled by the bout. The sparring NPC's blows on its
     * owner are cancelled unless the owner holds the sword, and are otherwise
     * capped and never lethal.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        // This check runs first so that no bout or spar rule can block /kill or the void.
        if (killOrVoid(event.getSource())) return;

        // Outside its own bout a trainee is invulnerable, since every other hit is cancelled.
        // anyLive short-circuits the map lookup when no bout is live.
        if (victim instanceof HumanNpcEntity n
                && TraineeNpcs.isTrainee(n.npcId())) {
            if (TraineeDuels.anyLive()
                    && TraineeDuels.byNpc(n.getUUID()) != null) {
                TraineeDuels.onNpcHurt(event, n);
            } else {
                event.setCanceled(true);
            }
            return;
        }
        if (victim instanceof ServerPlayer player) {
            if (TraineeDuels.anyLive()) {
                var bout = TraineeDuels.byPlayer(player.getUUID());
                var attacker = event.getSource().getEntity();
                // Only the bout's own trainee has its blows scaled and judged. Other attackers
                // fall through to the rules below.
                if (bout != null && attacker != null
                        && attacker.getUUID().equals(bout.npc())) {
                    TraineeDuels.onPlayerHurt(event, player, bout);
                    return;
                }
            }
            // Everything past here applies only to "bazz_b" hitting the player that owns it. All
            // other damage to players is left alone.
            if (!(event.getSource().getEntity()
                    instanceof HumanNpcEntity n)
                    || !"bazz_b".equals(n.npcId())) return;
            if (!player.getUUID().equals(n.npcOwner())) return;
            // Without the sword held, the hit is cancelled and the spar ends.
            if (!QuestService.holdingVene(player.getUUID())) {
                event.setCanceled(true);
                n.spar(null); // end the spar, he stands down
                return;
            }
            // Holding the sword: the blow is capped and always leaves at least one health.
            float floor = Math.max(0.0F, player.getHealth() - 1.0F);
            float blow = Math.min(event.getAmount(), SPAR_MAX_HIT);
            if (floor <= 0) event.setCanceled(true);
            else event.setAmount(Math.min(blow, floor));
        }
    }

    /**
     * Deaths of trainee extras: credits the owner's kill objectives and feeds
     * the nest, patrol and soul-foe beats.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        // Only entities tagged as trainee extras are handled. Their owner uuid lives in persistent
        // data.
        if (!victim.entityTags().contains("bc_trainee_extra")) return;
        // The owner of this extra, by uuid.
        String ownerStr = victim.getPersistentData().getStringOr("bc_trainee_owner", "");
        ServerPlayer player;
        try {
            // UUID.fromString rejects the empty default and malformed text with
            // IllegalArgumentException, and that case ends the handler.
            player = victim.level().getServer().getPlayerList().getPlayer(UUID.fromString(ownerStr));
        } catch (IllegalArgumentException noOwner) {
            return; // no valid owner — credit nothing
        }
        if (player == null) return;
        // Credit the owner only for a kill they made, and only for the step
        // currently waiting on that tag.
        var killer = event.getSource() == null ? null : event.getSource().getEntity();
        // When the direct source is not a player, for example a projectile or a mob, the victim's
        // kill credit decides instead.
        if (!(killer instanceof ServerPlayer)) killer = victim.getKillCredit();
        // The objective advances only when it is the quest's current objective. break stops after
        // the first matching tag, so one kill credits at most one objective.
        if (killer == player) {
            for (var entry : TraineeRules.OWNER_KILLS.entrySet()) {
                if (victim.entityTags().contains(entry.getKey())
                        && entry.getValue().objective().equals(
                        QuestService.currentObjective(player, entry.getValue().quest()))) {
                    QuestService.advance(player, entry.getValue().quest(), entry.getValue().objective(), 1);
                    break;
                }
            }
        }
        // These beats fire whoever made the kill. Only the soul-foe deed needs the owner's own
        // direct hit.
        if (victim.entityTags().contains("bc_trainee_nest")) {
            TraineeField.onNestDown(player);
        }
        if (victim.entityTags().contains("bc_trainee_patrol")) {
            TraineeField.onSquadDown(player, victim);
        }
        if (victim.entityTags().contains("bc_trainee_soul_foe")
                && event.getSource().getEntity() == player) {
            StoryState.of(player).setFlag("deed.trainee_saved_soul", true);
        }
    }

    /**
     * Clicking a node advances it. Cancelling the use/attack keeps the entity
     * unharmed — a node is not a mob.
     */
    @SubscribeEvent
    public static void onNodeUse(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The click is consumed only when it lands on a node, so other entity interactions proceed
        // normally.
        if (TraineeNodes.onClicked(player, event.getTarget())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onNodeAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // An attack on a node is cancelled, so the node takes no hit.
        if (TraineeNodes.onClicked(player, event.getTarget())) event.setCanceled(true);
    }

    /** Ticks the field and any live bouts. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (TraineeField.anyLive()) TraineeField.tickAll(event.getServer());
        if (TraineeDuels.anyLive()) {
            TraineeDuels.tick(event.getServer());
        }
    }

    /** After a respawn, drop the field session and resume it shortly after. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.isEndConquered()) return; // leaving the End is not a respawn

        // The stale session is dropped at once, and resume runs 10 ticks later, after the
        // respawned player is in place.
        TraineeField.forget(player.getUUID());
        TraineeService.later(player, 10, TraineeField::resume);
    }

    /** Leaving the dimension counts as leaving the field. */
    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (TraineeField.of(player) != null) TraineeField.onLeft(player);
    }

    /** Catch up on the story, then resume the field, shortly after login. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Story first, so the field reads an up-to-date state.
        TraineeService.later(player, 60, p -> {
            TraineeService.catchUp(p);
            TraineeField.resume(p);
        });
    }

    /**
     * Trainee extras only join when they belong to the owner's current scene
     * and site run, and the field doesn't refuse them.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!entity.entityTags().contains("bc_trainee_extra")) return;

        // Resolve the owner by uuid.
        String ownerStr = entity.getPersistentData().getStringOr("bc_trainee_owner", "");
        ServerPlayer player;
        try {
            player = level.getServer().getPlayerList().getPlayer(UUID.fromString(ownerStr));
        } catch (IllegalArgumentException noOwner) {
            return;
        }
        // An extra whose owner is offline is let in unchanged.
        if (player == null) return; // the owner isn't here: not ours to judge

        TraineeRules.Scene scene = TraineeService.scene(player);
        // Stage is the scene ordinal plus one, so 0 means no scene. An extra stored with 0 joins
        // only while its owner has no scene.
        int stage = scene == null ? 0 : scene.ordinal() + 1; // 0 = no scene
        if (entity.getPersistentData().getIntOr("bc_trainee_scene", 0) != stage) {
            event.setCanceled(true);
            return;
        }

        // Run 0 rides any run; otherwise it must match the owner's current site run.
        int run = entity.getPersistentData().getIntOr("bc_trainee_run", 0);
        // A run of 0 matches any site run. Any other value must equal the owner's current
        // "quincy_trainee.site_run" counter, or the extra is kept out.
        if (run != 0 && run != StoryState.of(player).counter("quincy_trainee.site_run")) {
            event.setCanceled(true);
            return;
        }

        if (TraineeField.refuses(player, entity, level)) event.setCanceled(true);
    }

    /** Tear down the spar, the bout and the field state for a leaving character. */
    public static void characterLeft(ServerPlayer player) {
        // endFor runs before forget because endFor needs the bout still in the ledger to find and
        // reset the trainee.
        TraineeService.endSpar(player);
        TraineeDuels.endFor(player);
        TraineeDuels.forget(player.getUUID());
        TraineeField.forgetAll(player.getUUID());
    }

    /** Tear spar bookkeeping down on disconnect. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The teardown is the same as characterLeft, in the same order.
            TraineeService.endSpar(player);
            TraineeDuels.endFor(player);
            TraineeDuels.forget(player.getUUID());
            TraineeField.forgetAll(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        TraineeCommand.register(event.getDispatcher());
    }

}

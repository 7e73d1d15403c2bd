package net.mcreator.bleachcraft.story.academy;

import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Wires the academy's dialogue actions to {@link AcademyService}, and handles the academy's world events.
 *
 * <ul>
 *   <li><b>Scripted attackers never kill their owner.</b> A hit from an entity scripted for the player is
 *       trimmed to leave them at one health, or cancelled outright. A training Construct's hit is also capped
 *       at twice its attack damage.
 *   <li><b>Academy NPCs and duels</b> pass their damage to {@link AcademyDuels}.
 * </ul>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class AcademyEvents {

    private AcademyEvents() {
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        register();
    }

    /** Registers every action the academy introduces. Idempotent. */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;

        DialogueActions.register("academy_teach_kido", (player, args, ctx) -> {
            if (player != null) {
                AcademyService.teachKido(player);
            }
        });

        DialogueActions.register("academy_duel", (player, args, ctx) -> {
            if (player == null) {
                return;
            }
            String npc = ctx.string(args, "npc", "");
            Entity speaker = ctx.speaker();
            // The speaker is the partner when it is a human NPC and either no id was given or its
            // id matches; otherwise the id is looked up among the player's placed NPCs, and no id
            // means no partner.
            HumanNpcEntity partner = speaker instanceof HumanNpcEntity linked && (npc.isEmpty() || npc.equals(linked.npcId()))
                    ? linked : (npc.isEmpty() ? null : AcademyWorld.find(player, npc));
            // Close the dialogue before the bout begins.
            ctx.end();

            // Falling through here also covers a partner that exists but whose bout could not
            // start.
            if (partner != null && AcademyDuels.start(player, partner)) {
                return;
            }

            // No partner to fight: say so, and count the bout anyway.
            if (npc.isEmpty() && speaker instanceof HumanNpcEntity linked) {
                npc = linked.npcId();
            }
            // Neither an id nor a human speaker: there is nothing to count, so no message is sent.
            if (npc.isEmpty()) {
                return;
            }
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                    "Your partner is not here. The bout is counted."), true);
            // The quest key comes from the NPC id; only the exam key also spawns the exam Hollow.
            String key = AcademyDuels.key(npc);
            QuestService.onInteract(player, key);
            if ("academy.duel.exam".equals(key)) {
                AcademyService.spawn(player, "exam_hollow");
            }
        });

        DialogueActions.register("academy_transfer", (player, args, ctx) -> {
            if (player == null) {
                return;
            }
            String to = ctx.string(args, "to");
            ctx.end();
            // Move the player a moment after the dialogue has closed.
            AcademyService.later(player, 2, target -> {
                // Any value of "to" other than "site", including a missing one, sends the player
                // to the grounds.
                if ("site".equals(to)) {
                    FieldExercise.transferToSite(target);
                } else {
                    FieldExercise.transferToGrounds(target);
                }
            });
        }, "to");

        DialogueActions.register("academy_constructs", (player, args, ctx) -> {
            if (player == null) {
                return;
            }
            // A player who is not away is regrouped at once; one who is away is regrouped after the
            // dialogue has closed.
            if (!FieldExercise.away(player)) {
                FieldExercise.regroup(player);
                return;
            }
            ctx.end();
            AcademyService.later(player, 2, FieldExercise::regroup);
        });

        DialogueActions.register("academy_spawn", (player, args, ctx) -> {
            if (player != null) {
                AcademyService.spawn(player, ctx.string(args, "what"));
            }
        }, "what");

        DialogueActions.register("academy_recommend", (player, args, ctx) -> {
            if (player != null) {
                AcademyService.recommend(player);
            }
        });

        // Keep the world in step with the story, whatever moved it.
        StoryState.listen(AcademyService::onStoryChange);
    }

    /** Whether a hit is one the player could not have got up from. */
    static boolean killOrVoid(DamageSource source) {
        // Kill commands and the void bypass every rule below, so a scripted attacker can never
        // keep a player alive through them.
        return source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        var victim = event.getEntity();
        // Runs at high priority so the amount is trimmed before normal-priority listeners see it.
        if (victim.level().isClientSide() || killOrVoid(event.getSource())) {
            return;
        }
        // Human NPCs never reach the player rules below, academy or not.
        if (victim instanceof HumanNpcEntity partner) {
            if (AcademyNpcs.isAcademy(partner.npcId())) {
                AcademyDuels.onNpcHurt(event, partner);
            }
            return;
        }
        if (!(victim instanceof ServerPlayer player)) {
            return;
        }

        var attacker = event.getSource().getEntity();
        if (attacker == null) {
            return;
        }

        // A hit from the player's live duel partner is handled by the duel.
        if (AcademyDuels.anyLive()) {
            AcademyDuels.Bout bout = AcademyDuels.byPlayer(player.getUUID());
            // Only the bout's own NPC is routed to the duel; other scripted mobs hitting a dueling
            // player fall through to the rules below.
            if (bout != null && attacker.getUUID().equals(bout.npc())) {
                AcademyDuels.onPlayerHurt(event, player, bout);
                return;
            }
        }

        // Only the player's own scripted attackers.
        String owner = attacker.getPersistentData().getStringOr(AcademyWorld.SCRIPTED_KEY, "");
        // The stored owner is compared as a UUID string, so mobs scripted for another player, or
        // for nobody, are left alone.
        if (owner.isEmpty() || !owner.equals(player.getUUID().toString())) {
            return;
        }

        // A Construct's hit is capped at twice its attack damage.
        if (attacker.entityTags().contains(AcademyWorld.CONSTRUCT_TAG)
                && attacker instanceof LivingEntity living
                && living.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            // Example: attack damage 4 caps a hit at 8. The cap runs before the one-health rule,
            // so both can apply to the same hit.
            float cap = (float) living.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.0F;
            if (event.getAmount() > cap) {
                event.setAmount(cap);
            }
        }

        // A scripted attacker always leaves the player at least one health.
        float allowed = Math.max(0.0F, player.getHealth() - 1.0F);
        if (allowed <= 0.0F) {
            event.setCanceled(true);
        } else if (event.getAmount() > allowed) {
            event.setAmount(allowed);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // A training Construct that falls credits its owner's field exercise.
        var victim = event.getEntity();
        if (victim.level().isClientSide() || !victim.entityTags().contains(AcademyWorld.CONSTRUCT_TAG)) {
            return;
        }
        // A missing owner key yields an empty string, which UUID.fromString rejects; the catch
        // below turns that into a no-op.
        String owner = victim.getPersistentData().getStringOr(AcademyWorld.OWNER_KEY, "");
        try {
            ServerPlayer player = victim.level().getServer().getPlayerList()
                    .getPlayer(java.util.UUID.fromString(owner));
            if (player == null) {
                return;
            }

            // Only the owning player's own blow advances the objective.
            var killer = event.getSource() == null ? null : event.getSource().getEntity();
            // Kill credit is the fallback when the source is not a player directly, such as a
            // projectile or indirect damage.
            if (!(killer instanceof ServerPlayer)) {
                killer = victim.getKillCredit();
            }
            // Identity comparison works because the player list hands back the same live player
            // object.
            if (killer == player
                    && "constructs".equals(QuestService.currentObjective(player, "academy/field_exercise"))) {
                QuestService.advance(player, "academy/field_exercise", "constructs", 1);
            }

            // Runs for every fallen Construct of an online owner, whoever struck it.
            FieldExercise.onConstructDown(player);
        } catch (IllegalArgumentException ignored) {
            // no owner
        }
    }

    @SubscribeEvent
    public static void onDistrictSoulDeath(LivingDeathEvent event) {
        // A district soul that dies is replaced for its owner.
        var victim = event.getEntity();
        if (victim.level().isClientSide() || !victim.entityTags().contains(AcademyWorld.DISTRICT_TAG)) {
            return;
        }
        try {
            // An empty or malformed owner throws and is swallowed, so ownerless souls are not
            // replaced.
            java.util.UUID owner = java.util.UUID.fromString(
                    victim.getPersistentData().getStringOr(AcademyWorld.OWNER_KEY, ""));
            ServerPlayer player = victim.level().getServer().getPlayerList().getPlayer(owner);
            if (player != null) {
                // Two seconds later.
                AcademyService.later(player, 40,
                        target -> AcademyService.spawn(target, "district"));
            }
        } catch (IllegalArgumentException ignored) {
            // no owner, nothing to restore
        }
    }

    @SubscribeEvent
    public static void onChunkWatch(ChunkWatchEvent.Watch event) {
        // When a player in a scene starts watching a chunk holding one of the away markers, spawn what
        // belongs there.
        ServerPlayer player = event.getPlayer();
        // Only players in a scene respawn away-marker spawns.
        if (AcademyService.scene(player) == null) {
            return;
        }
        StoryState state = StoryState.of(player);
        String here = event.getLevel().dimension().identifier().toString();
        for (String[] spot : AWAY_SPOTS) {
            QuestMarkers.Marker marker = QuestMarkers.get(state, spot[0]);
            // Block coordinates shift right by 4 to give the chunk coordinate, which is compared
            // with the watched chunk, e.g. x 37 is chunk 2.
            if (marker != null && marker.dimension().equals(here) && marker.x() >> 4 == event.getPos().x()
                    && marker.z() >> 4 == event.getPos().z()) {
                String what = spot[1];
                // Each time the chunk comes back into view a spawn is scheduled one second later;
                // duplicates depend on what spawn itself does.
                AcademyService.later(player, 20, target -> AcademyService.spawn(target, what));
            }
        }
    }

    /** Marker key and what to spawn at it. */
    private static final String[][] AWAY_SPOTS = {{"academy.district", "district"}, {"academy.child", "child"},
            {"academy.exam_hollow", "exam_hollow"}};

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Each anyLive check keeps the per-tick cost to a flag test while nothing is active.
        if (FieldExercise.anyLive()) {
            FieldExercise.tickAll(event.getServer());
        }
        if (AcademyDuels.anyLive()) {
            AcademyDuels.tick(event.getServer());
        }
        if (AcademyService.anyLeaving()) {
            AcademyService.tickLeaving(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // An academy extra only joins while its owner is online and in the scene it was made for.
        var entity = event.getEntity();
        // Client levels and untagged entities pass straight through.
        if (!(event.getLevel() instanceof ServerLevel level) || !entity.entityTags().contains(AcademyWorld.EXTRA_TAG)) {
            return;
        }
        String owner = entity.getPersistentData().getStringOr(AcademyWorld.OWNER_KEY, "");
        ServerPlayer player;
        try {
            // An empty or malformed owner throws and leaves the entity alone, as does an owner who
            // is offline.
            player = level.getServer().getPlayerList().getPlayer(java.util.UUID.fromString(owner));
        } catch (IllegalArgumentException ignored) {
            return;
        }
        if (player == null) {
            return;
        }

        // Scenes are stored as ordinal + 1; 0 means no scene.
        AcademyRules.Scene scene = AcademyService.scene(player);
        int now = scene == null ? 0 : scene.ordinal() + 1;
        // Extras saved for another scene, or for no scene when one is running, are refused on
        // load; this is what clears stale extras after reloads.
        if (entity.getPersistentData().getIntOr(AcademyWorld.SCENE_KEY, 0) != now) {
            event.setCanceled(true);
        }
    }

    /** Ends the character's duel and forgets their duel and exercise state. */
    public static void characterLeft(ServerPlayer player) {
        AcademyDuels.endFor(player);
        AcademyDuels.forget(player.getUUID());
        FieldExercise.forget(player.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AcademyDuels.endFor(player);
            AcademyDuels.forget(player.getUUID());
            FieldExercise.forget(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        // A player who respawns during a scene has the scene put back shortly after.
        if (event.getEntity() instanceof ServerPlayer player && AcademyService.scene(player) != null) {
            // The field exercise resumes as an exercise; any other scene is restored.
            if (AcademyService.scene(player) == net.mcreator.bleachcraft.story.academy.AcademyRules.Scene.EXERCISE) {
                // Exercise state is dropped at once so that resume starts it fresh rather than
                // continuing the state from before the death.
                FieldExercise.forget(player.getUUID());
                // Ten ticks lets the respawn finish before the scene is put back.
                AcademyService.later(player, 10, FieldExercise::resume);
            } else {
                AcademyService.later(player, 10, AcademyService::restore);
            }
        }
    }

    @SubscribeEvent
    public static void onCommands(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        AcademyCommand.register(event.getDispatcher());
    }

    private static boolean registered;
}

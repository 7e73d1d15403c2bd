/*
 * Runs the Oasis arc server-side, with every piece of shared state held in concurrent maps keyed
 * by player UUID. Common setup registers two dialogue actions and a story listener. Story flag
 * changes start the whisper loop, open the arrival dialogue and retry tryStart, which starts
 * quests and kicks off the hunt loop. While a hunt or Fraccion quest is active in Hueco Mundo,
 * that loop runs every 100 ticks: it restocks tagged prey, asks for an ally, and places the
 * Fraccion, which either fights at once or waits in WAITING until the once-a-second poll sees the
 * player enter its arena. BOUNDARY holds each live arena centre, the server tick keeps fighters
 * inside it, and endFight or lowerBoundary tear everything down on death, logout or a change of
 * dimension.
 */
package net.mcreator.bleachcraft.story.oasis;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.arcs.seat.TournamentBoutPayload;
import net.mcreator.bleachcraft.story.boss.ArrancarBosses;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.LabBossBrain;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.story.quest.OrderSites;
import net.mcreator.bleachcraft.story.quest.QuestCondition;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.silbern.SilbernSpots;
import net.mcreator.bleachcraft.story.trainee.TraineeWorld;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.arena.summon.ArenaSite;
import net.mcreator.bleachcraft.world.arena.summon.SummonedArena;
import net.mcreator.bleachcraft.world.bonfire.ArrivalBonfire;
import net.mcreator.bleachcraft.world.bonfire.SoulCampfire;
import net.mcreator.bleachcraft.world.inner.HoloWalls;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Drives the Oasis arc for both lines: starts its quests, whispers the founder's voice, keeps the
 * hunts stocked around the player in Hueco Mundo and stages the Fraccion fight inside a holo-wall
 * arena.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class OasisService {

    /** Per-player voice loop generation; bumping it cancels the pending whisper. */
    private static final Map<UUID, Integer> VOICE_GENERATION = new ConcurrentHashMap<>();
    /** Players with a live pulse loop. */
    private static final Map<UUID, Boolean> PULSING = new ConcurrentHashMap<>();

    /**
     * Guards register(): it can be reached from common setup and from direct calls, and without
     * this flag the dialogue actions and the story listener would be added more than once.
     */
    private static boolean registered;

    private OasisService() {}

    @SubscribeEvent
    public static void onCommonSetup(@SuppressWarnings("unused") FMLCommonSetupEvent event) {
        register();
    }

    /**
     * Synchronized together with the flag, so only the first call registers anything and every
     * later call returns at once.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        // giveCampfire keeps its own once-per-player flag, so picking this dialogue action again
        // grants nothing more.
        DialogueActions.register("oasis_campfire", (player, a, c) -> {
            if (player != null) giveCampfire(player);
        });
        DialogueActions.register("oasis_allies", (player, a, c) -> {
            if (player == null) return;
            OasisRules.Line line = line(player);
            if (line == null) return;
            // Choosing "called" stores 1 in the line's ally counter and any other choice stores 2.
            // Later, prompt treats any nonzero value as already decided, and fight, begin and
            // pollWaiting bring in an ally only when the value is 1.
            boolean called = "called".equals(c.string(a, "choice"));
            c.state().set(line.allyCounter(), called ? 1 : 2);
            // Reports the allies beat to the quest system so the Fraccion quest can move from its
            // prompt stage (0) to its fight stage (1), then closes the dialogue.
            QuestService.onInteract(player, line.alliesKey());
            c.end();
            later(player, 10, OasisService::pulse); // the node completed on choosing - start the fight
        }, "choice");
        // Every story change is passed to onStoryChange, which acts only on flags set to 1 whose
        // keys carry one of the two line prefixes.
        StoryState.listen(OasisService::onStoryChange);
    }

    // ---------------------------------------------------------------------------------------
    // The Line
    // ---------------------------------------------------------------------------------------

    /** The player's line, or null. */
    static OasisRules.@Nullable Line line(ServerPlayer player) {
        // Resolved from the player's main faction each time it is called. A null result means the
        // player is on neither line, and every caller here returns early in that case.
        return OasisRules.of(Factions.ofPlayer(player).main());
    }

    // ---------------------------------------------------------------------------------------
    // Quest offers
    // ---------------------------------------------------------------------------------------

    /**
     * Starts every Oasis quest the player qualifies for and announces the prologue's order.
     * Every call is idempotent.
     */
    public static void tryStart(ServerPlayer player) {
        // Dead or missing players are ignored, so a later call from a story change or login can
        // try again.
        if (player == null || !player.isAlive()) return;
        OasisRules.Line line = line(player);
        if (line == null) return;
        boolean started = false;
        // Walks the line's quests in order. Any quest whose state is not NONE is skipped, which is
        // why repeated calls never restart a running or finished quest.
        for (String id : line.quests()) {
            QuestDefinition quest = QuestRegistry.get(id);
            if (quest == null || QuestService.state(player, id) != QuestConditions.State.NONE) continue;
            // The context is built again for each quest, after any start earlier in this loop.
            QuestConditions.Context ctx = QuestService.context(player);
            if (!QuestConditions.all(quest.prerequisites(), ctx)) {
                // When only the level gate is missing, tell the player once which level it needs.
                int level = levelGate(quest);
                // The level hint is sent only when the level is the sole missing prerequisite. A
                // quest that needs level 5 and also a flag the player lacks stays silent.
                if (level > 0 && QuestConditions.all(withoutLevel(quest), ctx)) {
                    tellLevel(player, id, level);
                }
                continue;
            }
            // Only a STARTED result counts. Starting the prologue also sends the sponsor's order.
            if (QuestService.start(player, id, false) == QuestService.StartResult.STARTED) {
                BleachcraftMod.LOGGER.info("Oasis quest {} started for {}", id, player.getGameProfile().name());
                if (id.equals(line.prologue())) order(player, line);
                started = true;
            }
        }
        // pulse returns early when a loop already runs for this player, so calling it after
        // several starts leaves a single loop.
        if (started) pulse(player);
        // Runs on every call, not only when a quest started, so the report NPC is placed as soon
        // as the objective allows.
        placeReport(player);
        // The campfire is granted once the player has arrived.
        if (StoryState.of(player).flag(line.arrivedFlag()) && !StoryState.of(player).flag("oasis.campfire.given")) {
            giveCampfire(player);
        }
    }

    /**
     * On the Quincy line's report step, places Quilge in Silbern's hall (or near its bonfire).
     * Idempotent: off the report step, or with Quilge already placed, this does nothing.
     */
    static void placeReport(ServerPlayer player) {
        // Only the Quincy line has a report NPC.
        if (line(player) != OasisRules.QUINCY) return;
        // The Fraccion quest's current objective must be "report". Any other objective, or no
        // active quest, leaves this as a no-op.
        if (!"report".equals(QuestService.currentObjective(player, OasisRules.QUINCY.fraccion()))) return;
        // An existing "quilge" placement ends the call, so repeated calls place at most one.
        if (AcademyWorld.has(player, "quilge")) return;
        ServerLevel silbern = player.level().getServer().getLevel(BleachDimensions.SILBERN);
        if (silbern == null) return;
        // The hall spot may be missing. In that case the NPC goes 6 blocks east and 6 blocks south
        // of the first recorded bonfire, or of the bonfire anchor when none is recorded.
        Vec3 hall = SilbernSpots.feet(silbern, SilbernSpots.QUILGE_HALL);
        BlockPos near = hall != null ? BlockPos.containing(hall) : silbernBonfire(silbern).offset(6, 0, 6);
        // Loads the target chunk so safeSpot can read terrain there. Shifting right by 4 turns
        // block coordinates into chunk coordinates, so block x=100 gives chunk 6.
        silbern.getChunk(near.getX() >> 4, near.getZ() >> 4);
        Vec3 spot = OrderSites.safeSpot(silbern, near.getX(), near.getZ(), 3.0, silbern.getRandom());
        // A non-null result means the placement succeeded; the random yaw falls between 0 and 360
        // degrees.
        if (AcademyWorld.place(player, silbern, "quilge", spot, silbern.getRandom().nextFloat() * 360.0F) != null) {
            BleachcraftMod.LOGGER.info("Oasis report: Quilge placed for {} at {}", player.getGameProfile().name(),
                    BlockPos.containing(spot));
        }
    }

    /** The quest's {@code level_at_least} gate value, or 0 when it carries none. */
    static int levelGate(QuestDefinition quest) {
        // Keeps the highest value across every level_at_least condition, so values "3" and " 7 "
        // give 7 after trimming.
        int level = 0;
        for (QuestCondition c : quest.prerequisites()) {
            if (!"level_at_least".equals(c.type())) continue;
            // Any runtime failure while reading or parsing a value leaves the level unchanged, so
            // a quest with only bad values reports 0 and never triggers the level hint.
            try {
                level = Math.max(level, Integer.parseInt(c.arg("value").trim()));
            } catch (RuntimeException bad) {
                // Malformed value: ignored.
            }
        }
        return level;
    }

    /** The order's prerequisites minus the level gate, for the "everything else is met" test. */
    static java.util.List<QuestCondition> withoutLevel(QuestDefinition quest) {
        // Removes every level_at_least condition, so tryStart can test whether all the other
        // prerequisites already hold.
        return quest.prerequisites().stream().filter(c -> !"level_at_least".equals(c.type())).toList();
    }

    private static void tellLevel(ServerPlayer player, String questId, int level) {
        StoryState state = StoryState.of(player);
        // One flag per quest, with slashes turned into dots: quest "oasis/hunts" uses
        // "arcs.level_told.oasis.hunts".
        String told = "arcs.level_told." + questId.replace('/', '.');
        if (state.flag(told)) return;
        // The flag is set before the message is sent, so each player sees the hint at most once
        // per quest.
        state.setFlag(told, true);
        player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.level_gate",
                "Reach level %s to continue. Spend your souls at a Reishi Bonfire.", level).withStyle(ChatFormatting.GOLD));
    }

    /** The prologue's order, sent by the line's sponsor. */
    static void order(ServerPlayer player, OasisRules.Line line) {
        // The Quincy line has a fixed sender line. Every other player gets a sender built from
        // their squad's sponsor and division.
        if (line == OasisRules.QUINCY) {
            player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.daten",
                    "[Daten] Quilge Opie, Sternritter J").withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.oasis.order.quincy",
                    "Directive: enter Hueco Mundo through the Schatten and report what hunts there.")
                    .withStyle(ChatFormatting.WHITE));
        } else {
            player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.denreishinki",
                    "[Denreishinki] %s, %s", sponsor(player), division(player)).withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.oasis.order.shinigami",
                    "Order: enter Hueco Mundo through the Senkaimon and report what hunts there.")
                    .withStyle(ChatFormatting.WHITE));
        }
    }

    /** The Shinigami sponsors, indexed by squad number (0 = no squad). */
    private static final java.util.List<String> SPONSORS = java.util.List.of(
            "Chojiro Sasakibe", "Chojiro Sasakibe", "Marechiyo Omaeda", "Izuru Kira", "Isane Kotetsu",
            "Momo Hinamori", "Renji Abarai", "Tetsuzaemon Iba", "Nanao Ise", "Shuhei Hisagi",
            "Rangiku Matsumoto", "Yachiru Kusajishi", "Nemu Kurotsuchi", "Kiyone Kotetsu");

    /**
     * Missing player variables count as squad 0. Clamping to 0..13 keeps the SPONSORS lookup in
     * range, since that list holds 14 entries: a stored squad of 20 reads entry 13, and entry 0
     * repeats entry 1 for squadless players.
     */
    private static int squad(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        return vars == null ? 0 : Math.clamp(vars.Squad, 0, 13);
    }

    private static String sponsor(ServerPlayer player) {
        return SPONSORS.get(squad(player));
    }

    private static Component division(ServerPlayer player) {
        int squad = squad(player);
        // Squad 0 is named as the whole Gotei 13; squad 6, for example, reads "Division 6".
        return squad == 0
                ? Component.translatableWithFallback("bleachcraft.arc.order.gotei", "Gotei 13")
                : Component.translatableWithFallback("bleachcraft.arc.order.division", "Division %s", squad);
    }

    // ---------------------------------------------------------------------------------------
    // Story reactions
    // ---------------------------------------------------------------------------------------

    static void onStoryChange(ServerPlayer player, StoryState state, StoryState.Change change) {
        // Reacts only to flag changes whose new value is 1. Counter changes and cleared flags are
        // ignored.
        if (player == null || change.kind() != StoryState.Change.Kind.FLAG || change.after() != 1) return;
        String key = change.key();
        // The line is taken from the key's prefix, not from the player's faction, so a flag of
        // either line is handled for any player who receives it.
        OasisRules.Line line = key.startsWith("shinigami_") ? OasisRules.SHINIGAMI
                : key.startsWith("quincy_") ? OasisRules.QUINCY : null;
        if (line == null) return;
        if (key.equals(line.disappearanceDone())) {
            // Sets the voice flag before scheduling, because scheduleVoice returns at once when
            // the flag is off.
            state.setFlag(line.voiceFlag(), true);
            scheduleVoice(player);
        } else if (key.equals(line.arrivedFlag())) {
            // Opens the arrival dialogue after 20 ticks; later drops it if the player has logged
            // out or died by then.
            later(player, 20, p -> Dialogues.open(p, "oasis_arrival", null));
        } else if (key.equals(line.completeFlag())) {
            // Clears the voice flag so a whisper already scheduled stops at its flag check even
            // without the generation bump below.
            state.setFlag(line.voiceFlag(), false);
            VOICE_GENERATION.merge(player.getUUID(), 1, Integer::sum); // kill the voice now
            if (line == OasisRules.SHINIGAMI) {
                player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.denreishinki",
                        "[Denreishinki] %s, %s", sponsor(player), division(player)).withStyle(ChatFormatting.AQUA));
                player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.oasis.done.shinigami",
                        "Order complete. You are promoted as your power allows.").withStyle(ChatFormatting.WHITE));
            }
        }
        // A flag under the line's prefix may have opened the next quest.
        if (key.startsWith(line.id() + ".")) later(player, 30, OasisService::tryStart);
    }

    // ---------------------------------------------------------------------------------------
    // The story's voice
    // ---------------------------------------------------------------------------------------

    /**
     * Schedules the line's whisper after a random delay, re-scheduling itself while the voice flag
     * is set; never plays while a dialogue is open.
     */
    static void scheduleVoice(ServerPlayer player) {
        OasisRules.Line line = line(player);
        if (line == null || !StoryState.of(player).flag(line.voiceFlag())) return;
        // Each call increments the counter and keeps the new value. Only the whisper holding the
        // latest value plays, so two overlapping calls (for example login and the disappearance
        // flag) leave one loop.
        int generation = VOICE_GENERATION.merge(player.getUUID(), 1, Integer::sum);
        // voiceDelay maps a random number in [0, 1) to the wait in ticks.
        int delay = OasisRules.voiceDelay(player.getRandom().nextDouble());
        later(player, delay, p -> {
            if (VOICE_GENERATION.getOrDefault(p.getUUID(), 0) != generation) return; // superseded
            OasisRules.Line now = line(p);
            // Checks the flag again when the whisper fires, since it may have been cleared during
            // the wait.
            if (now == null || !StoryState.of(p).flag(now.voiceFlag())) return;
            // With a dialogue open or no quest of the line active, the whisper is skipped but the
            // loop still reschedules at the line below while the flag stays set.
            if (!Dialogues.active(p) && questRunning(p, now)) {
                // A quarter of the whispers come through clearly.
                boolean clear = p.getRandom().nextDouble() < 0.25;
                PacketDistributor.sendToPlayer(p,
                        new StoryVoicePayload(now.phrase(), clear, p.getRandom().nextInt(1_048_576), 40));
            }
            scheduleVoice(p);
        });
    }

    /** Whether any of the line's quests is active. */
    static boolean questRunning(ServerPlayer player, OasisRules.Line line) {
        for (String id : line.quests()) {
            // stage returns -1 for any quest that is missing or not ACTIVE, so any value of 0 or
            // more means the quest is running.
            if (stage(player, id) >= 0) return true;
        }
        return false;
    }

    /** Plays the line's voice right away; players without a line hear the Shinigami phrase. */
    public static void voiceNow(ServerPlayer player, boolean clear) {
        OasisRules.Line line = line(player);
        // Checks neither the voice flag nor an open dialogue.
        String phrase = line == null ? OasisRules.SHINIGAMI.phrase() : line.phrase();
        PacketDistributor.sendToPlayer(player,
                new StoryVoicePayload(phrase, clear, player.getRandom().nextInt(1_048_576), 40));
    }

    // ---------------------------------------------------------------------------------------
    // The campfire
    // ---------------------------------------------------------------------------------------

    /** Grants the Reishi Bonfire once per player. */
    static void giveCampfire(ServerPlayer player) {
        StoryState state = StoryState.of(player);
        // The flag is set before the bonfire is granted, so a second call in the same tick cannot
        // grant it twice.
        if (state.flag("oasis.campfire.given")) return;
        state.setFlag("oasis.campfire.given", true);
        SoulCampfire.ensure(player);
        // The true argument shows the text on the action bar instead of in chat.
        player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.oasis.campfire",
                "Reishi Bonfire received").withStyle(ChatFormatting.AQUA), true);
    }

    // ---------------------------------------------------------------------------------------
    // Player lifecycle
    // ---------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Waits 100 ticks after login, then restarts the whisper and the hunt loop; logout
            // cleared the loop's PULSING entry.
            later(player, 100, p -> {
                scheduleVoice(p);
                pulse(p);
            });
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        VOICE_GENERATION.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Bumping the counter cancels any pending whisper. Removing the PULSING entry lets the
            // next login start a fresh loop, and the fight is torn down without counting as a
            // death.
            VOICE_GENERATION.merge(player.getUUID(), 1, Integer::sum);
            PULSING.remove(player.getUUID());
            endFight(player, false);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // An arena cannot follow the player across dimensions. The pulse 40 ticks later ends
            // by itself unless the player is now in Hueco Mundo.
            endFight(player, false);
            later(player, 40, OasisService::pulse);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The death handler ended the fight; this restarts the loop once the player is back.
            later(player, 60, OasisService::pulse);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Only the logical server settles fights.
        if (dead.level().isClientSide()) return;
        if (dead instanceof ServerPlayer player) {
            endFight(player, true);
            // A dead player's own Oasis prey is removed; the next pulse counts zero and spawns
            // fresh prey.
            TraineeWorld.clearExtras(player, e -> e.entityTags().contains("bc_oasis_hunt"));
            return;
        }
        // Every other entity's death is ignored unless it is a tagged Fraccion.
        if (!dead.entityTags().contains("bc_oasis_fraccion")) return;
        // The Fraccion fell: settle the fight for the player who summoned it.
        String owner = dead.getPersistentData().getStringOr("bc_trainee_owner", "");
        MinecraftServer server = dead.level().getServer();
        ServerPlayer summoner;
        // An empty owner or a missing server gives null. A malformed UUID string throws
        // IllegalArgumentException, which is caught and also gives null, and an offline owner
        // leaves the outcome unsettled.
        try {
            summoner = !owner.isEmpty() && server != null ? server.getPlayerList().getPlayer(UUID.fromString(owner))
                    : null;
        } catch (IllegalArgumentException bad) {
            summoner = null;
        }
        if (summoner == null) return;
        // The boundary drops first, then the ally is befriended and told to stand down so it stops
        // attacking.
        lowerBoundary(summoner);
        HumanNpcEntity calm = allyOf(summoner);
        if (calm != null) {
            calm.befriend(summoner);
            calm.standDown();
        }
        // The ally speaks 30 ticks after the kill and is removed 50 ticks after that, 80 ticks in
        // all.
        later(summoner, 30, p -> {
            HumanNpcEntity ally = allyOf(p);
            if (ally == null) return;
            p.sendSystemMessage(Component.literal(ally.getName().getString() + ": "
                    + OasisRules.goodWork(p.getGameProfile().name())).withStyle(ChatFormatting.WHITE), true);
            later(p, 50, OasisService::dissolveAlly);
        });
        // Runs 20 ticks later, so the quest can advance to its report step first and the report
        // NPC can then be placed.
        later(summoner, 20, OasisService::placeReport);
    }

    // ---------------------------------------------------------------------------------------
    // The hunt loop
    // ---------------------------------------------------------------------------------------

    /** Idempotent loop starter: at most one loop runs per player. */
    public static void pulse(ServerPlayer player) {
        if (player == null) return;
        // putIfAbsent returns null only for the first caller. When login and respawn both call
        // pulse, the second call returns here.
        if (PULSING.putIfAbsent(player.getUUID(), Boolean.TRUE) != null) return;
        step(player);
    }

    private static void step(ServerPlayer player) {
        OasisRules.Line line = line(player);
        boolean keep = false;
        // The loop runs only for a living player on a line who is in Hueco Mundo; otherwise keep
        // stays false and the loop ends.
        if (line != null && player.isAlive() && inHuecoMundo(player)) {
            try {
                int hunt = stage(player, line.hunts());
                if (hunt >= 0) { keep = true; hunts(player, line, hunt); }
                // Fraccion stage 0 is the ally question and stage 1 is the fight. Any other stage
                // adds nothing to keep.
                int fight = stage(player, line.fraccion());
                if (fight == 0) { keep = true; prompt(player, line); }
                else if (fight == 1) { keep = true; fight(player, line); }
            } catch (RuntimeException e) {
                BleachcraftMod.LOGGER.warn("[Oasis] pulse failed for {}", player.getGameProfile().name(), e);
            }
        }
        // Removing the entry lets a later pulse start the loop again.
        if (!keep) {
            PULSING.remove(player.getUUID());
            return;
        }
        // The loop reschedules outside the try, so a failing tick cannot end it.
        UUID id = player.getUUID();
        MinecraftServer server = player.level().getServer();
        // Runs again every 100 ticks (5 seconds) on the overworld scheduler. The player is looked
        // up by UUID each time, so a relogged player object is used, and an offline player ends
        // the loop and clears the entry.
        KendoScheduler.runLater(server.overworld(), 100, () -> {
            ServerPlayer now = server.getPlayerList().getPlayer(id);
            if (now == null) {
                PULSING.remove(id);
                return;
            }
            step(now);
        });
    }

    private static void hunts(ServerPlayer player, OasisRules.Line line, int stage) {
        // Pick this round's prey, then despawn tagged hunts that fell too far behind the player.
        String type = OasisRules.huntType(line, stage, player.getRandom().nextInt(OasisRules.DUNE_TYPES.size()));
        if (type.isEmpty()) return;
        // Only this player's own tagged extras in the player's current level are considered.
        java.util.List<Entity> near = TraineeWorld.extras(player, e ->
                e.isAlive() && e.entityTags().contains("bc_oasis_hunt") && e.level() == player.level());
        for (Entity e : near) {
            // Discarded entities stay in the list, which is why the count below also filters out
            // removed ones.
            if (e.distanceTo(player) > 72.0) e.discard();
        }
        // Count the live prey: stage 0 counts every dune type, later stages only their own type.
        long live = near.stream().filter(e ->
                e.isAlive() && !e.isRemoved()
                        && (stage == 0
                        ? OasisRules.DUNE_TYPES.contains(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString())
                        : BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals(type))).count();
        // keep turns the stage and the remaining kill count into how many prey should be alive
        // around the player.
        int want = OasisRules.keep(stage, needed(player, line.hunts(), stage));
        // A hunt bound to a biome spawns only inside it.
        net.mcreator.bleachcraft.story.quest.QuestDefinition huntQuest =
                net.mcreator.bleachcraft.story.quest.QuestRegistry.get(line.hunts());
        net.mcreator.bleachcraft.story.quest.QuestDefinition.Objective huntObjective =
                huntQuest == null ? null : huntQuest.objective(stage);
        // When the objective names a biome and the player is outside it, spawning is skipped for
        // this pulse.
        if (huntObjective != null && huntObjective.area() != null && !huntObjective.area().biome().isEmpty()
                && !net.mcreator.bleachcraft.story.quest.QuestBiomes.inside(player, huntObjective.area().biome())) {
            return;
        }
        ServerLevel level = player.level();
        // Inside the Las Noches zone the player is told the hunt is held back instead of getting
        // new prey.
        if (live < want && net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone.holds(player)) {
            net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone.tellHeld(
                    player, net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone.Held.HUNT);
            return;
        }
        // Makes one spawn attempt per missing prey: with want 4 and live 1 it tries 3 times. A
        // null spot skips that attempt until the next pulse.
        for (long i = live; i < want; i++) {
            Vec3 at = spotNear(level, player);
            if (at != null) {
                // At stage 0 each spawn rolls its own dune type through the two-argument huntType;
                // later stages spawn the round's chosen type.
                String spawn = stage == 0 ? OasisRules.huntType(0, player.getRandom().nextInt(OasisRules.DUNE_TYPES.size())) : type;
                TraineeWorld.hollow(player, level, spawn, at, 0, "bc_oasis_hunt");
            }
        }
    }

    /** A safe spot 18-30 blocks from the player outside Las Noches, or null when every roll
     *  missed (the next pulse retries). */
    private static @Nullable Vec3 spotNear(ServerLevel level, ServerPlayer player) {
        RandomSource random = player.getRandom();
        // Each roll picks a random angle and a distance of 18 plus up to 12 blocks, giving 18 to
        // 30 blocks. A spot inside the Las Noches zone is rejected and rolled again, up to
        // SPOT_ROLLS times.
        for (int roll = 0; roll < SPOT_ROLLS; roll++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double distance = 18.0 + random.nextDouble() * 12.0;
            int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
            Vec3 at = OrderSites.safeSpot(level, x, z, 3, random);
            if (!net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone.at(level, at.x, at.y, at.z)) return at;
        }
        return null;
    }

    private static int needed(ServerPlayer player, String questId, int stage) {
        QuestDefinition quest = QuestRegistry.get(questId);
        QuestLog.Progress progress = QuestService.log(player).get(questId);
        // A missing quest, progress or objective counts as nothing needed.
        if (quest == null || progress == null || quest.objective(stage) == null) return 0;
        // The remaining count never drops below zero: an objective of 10 with 7 done gives 3, and
        // 12 done gives 0.
        return Math.max(0, quest.objective(stage).count() - progress.count(stage));
    }

    static boolean inHuecoMundo(ServerPlayer player) {
        return player.level().dimension().equals(BleachDimensions.HUECO_MUNDO);
    }

    /**
     * The number of tries spotNear makes before giving up for this pulse.
     */
    static final int SPOT_ROLLS = 6;

    // ---------------------------------------------------------------------------------------
    // The Fraccion fight
    // ---------------------------------------------------------------------------------------

    /** A placed Fraccion waiting for the player to walk into its arena. */
    private record Waiting(int cx, int cz, OasisRules.Line line) {}

    /**
     * While a player has an entry here, fight() returns at once, so only one waiting Fraccion
     * exists per player. pollWaiting clears the entry when the player enters the arena or the wait
     * is abandoned.
     */
    private static final Map<UUID, Waiting> WAITING = new ConcurrentHashMap<>();
    /**
     * Half the width of the square arena in blocks, used by guard, inside, the arena search and
     * the boundary packet.
     */
    static final int BOUNDARY_RADIUS = 32;
    /**
     * The boundary packet sets the wall base this many blocks below the centre's Y.
     */
    static final int BOUNDARY_DEPTH = 12;
    /**
     * The wall height sent in the boundary packet.
     */
    static final int BOUNDARY_HEIGHT = 44;

    private static void prompt(ServerPlayer player, OasisRules.Line line) {
        // A nonzero ally counter means the choice was made earlier, so the allies interaction is
        // replayed without opening the dialogue again.
        if (StoryState.of(player).counter(line.allyCounter()) != 0) {
            QuestService.onInteract(player, line.alliesKey()); // decided before: skip the beat
            return;
        }
        // The dialogue is not opened over another one; the next pulse tries again.
        if (!Dialogues.active(player)) Dialogues.open(player, "oasis_allies", null);
    }

    /** Places the Fraccion, at a clear arena site when one is found, and starts or arms the fight. */
    private static void fight(ServerPlayer player, OasisRules.Line line) {
        ServerLevel level = player.level();
        UUID id = player.getUUID();
        // A Fraccion already waiting for this player is left to pollWaiting.
        if (WAITING.containsKey(id)) return;

        HumanNpcEntity fraccion = AcademyWorld.find(player, "oasis_fraccion");
        // A Fraccion in another level or more than 72 blocks away is removed and placed again.
        if (fraccion != null && (fraccion.level() != level || fraccion.distanceTo(player) > 72.0)) {
            AcademyWorld.remove(player, candidate -> "oasis_fraccion".equals(candidate));
            fraccion = null;
        }
        if (fraccion != null) {
            Vec3 up = BOUNDARY.get(id);
            // A nearby Fraccion resumes the fight. The stored arena centre is reused, or the
            // midpoint between the player and the Fraccion is taken when none exists.
            begin(player, line, fraccion, up != null ? up : player.position().add(fraccion.position()).scale(0.5));
            return;
        }
        AcademyWorld.remove(player, c -> "oasis_fraccion".equals(c));
        if (net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone.holds(player)) {
            net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone.tellHeld(
                    player, net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone.Held.FIGHT);
            return;
        }
        // Look for a clear arena site 46-90 blocks away; without one the Fraccion lands near the player.
        int y = player.getBlockY();
        // Searches a ring 46 to 90 blocks from the player, starting at a random angle. A site is
        // accepted only when the Las Noches zone does not block its 32-block square and the
        // summoned-arena check finds it clear around the player's height.
        int[] site = net.mcreator.bleachcraft.world.arena.summon.ArenaSite.pick(player.getBlockX(), player.getBlockZ(),
                46, 90,
                player.getRandom().nextDouble() * Math.PI * 2,
                (cx, cz) -> !net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone.siteBlocked(
                        level, cx + 0.5, cz + 0.5, BOUNDARY_RADIUS)
                        && net.mcreator.bleachcraft.world.arena.summon.SummonedArena.clearOfContents(
                                level, cx, cz, BOUNDARY_RADIUS, 8, y));
        boolean away = site != null;
        // With a site, the Fraccion stands on a safe spot at its centre; without one it goes to a
        // spot at the Fraccion distance in a random direction.
        Vec3 at = away ? OrderSites.safeSpot(level, site[0], site[1], 2, player.getRandom())
                : fraccionSpot(level, player);
        // Turns the Fraccion to face the player in Minecraft's yaw convention. A player due south
        // (+z) gives atan2(0, positive) = 0°, and yaw 0 faces south.
        float yaw = (float) Math.toDegrees(Math.atan2(-(player.getX() - at.x), player.getZ() - at.z));
        fraccion = AcademyWorld.place(player, level, "oasis_fraccion", at, yaw);
        if (fraccion == null) return;
        fraccion.addTag("bc_oasis_fraccion");
        // onDeath reads this tag to find the summoner.
        fraccion.getPersistentData().putString("bc_trainee_owner", player.getUUID().toString());
        // Closes any dialogue still open, such as the allies choice.
        if (Dialogues.active(player)) Dialogues.close(player, true);
        BleachcraftMod.LOGGER.info("Oasis Fraccion placed for {} at {} (waiting: {})",
                player.getGameProfile().name(), BlockPos.containing(at), away);
        // Without a site the fight starts at once, centred between the player and the Fraccion.
        if (!away) { begin(player, line, fraccion, player.position().add(at).scale(0.5)); return; }
        // Away: the Fraccion stands still and untouchable until the player enters its arena.
        fraccion.setNoAi(true);
        fraccion.setInvulnerable(true);
        // Floors the site so pollWaiting and begin centre the arena on that block.
        WAITING.put(id, new Waiting(Mth.floor(at.x), Mth.floor(at.z), line));
        // Reports the distance rounded to whole blocks, with the compass direction from
        // OasisRules.
        player.sendSystemMessage(Component.literal("The Fraccion waits "
                        + Math.round(Math.hypot(at.x - player.getX(), at.z - player.getZ()))
                        + " blocks to the " + OasisRules.compass(at.x - player.getX(), at.z - player.getZ()) + ".")
                .withStyle(ChatFormatting.AQUA), false);

        // When the player called an ally and none exists yet, one is summoned now so pollWaiting
        // can keep it alongside the player on the walk to the arena.
        HumanNpcEntity ally = StoryState.of(player).counter(line.allyCounter()) == 1 ? allyOf(player) : null;
        if (ally == null && StoryState.of(player).counter(line.allyCounter()) == 1) {
            summonAlly(player, line, level);
        }
    }

    /** Each second: has the player walked into the waiting Fraccion's arena - and until then, the ally follows. */
    private static void pollWaiting(MinecraftServer server) {
        // Iterates over a copy, so entries can be removed during the loop.
        for (Map.Entry<UUID, Waiting> entry : List.copyOf(WAITING.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Waiting w = entry.getValue();
            // A player who is offline, dead or outside Hueco Mundo ends the wait, and the waiting
            // Fraccion is removed when the player is still present.
            if (player == null || !player.isAlive() || !inHuecoMundo(player)) {
                WAITING.remove(entry.getKey());
                if (player != null) AcademyWorld.remove(player, c -> "oasis_fraccion".equals(c));
                continue;
            }
            HumanNpcEntity fraccion = AcademyWorld.find(player, "oasis_fraccion");
            // A Fraccion gone without a fight just drops the wait; the next pulse may place
            // another.
            if (fraccion == null || !fraccion.isAlive()) {
                WAITING.remove(entry.getKey());
                continue;
            }
            HumanNpcEntity ally = StoryState.of(player).counter(w.line().allyCounter()) == 1 ? allyOf(player) : null;
            if (ally != null) keepUp(player, w.line(), ally);
            // Until the player is inside the square, the ally only follows and the Fraccion stays
            // frozen.
            if (!OasisRules.playerInArena(w.cx(), w.cz(), BOUNDARY_RADIUS, player.getX(), player.getZ())) {
                continue;
            }
            WAITING.remove(entry.getKey());
            // Lifts the freeze set in fight() before the boss fight starts.
            fraccion.setInvulnerable(false);
            fraccion.setNoAi(false);
            // The arena is centred on the middle of the site block, at the Fraccion's height.
            begin(player, w.line(), fraccion, new Vec3(w.cx() + 0.5, fraccion.getY(), w.cz() + 0.5));
        }
    }

    /** Raises the boundary, makes the Fraccion a boss fight and brings in the ally when one was called. */
    private static void begin(ServerPlayer player, OasisRules.Line line, HumanNpcEntity fraccion, Vec3 centre) {
        ServerLevel level = player.level();
        // The boundary is raised only once. A later call, such as a resumed fight, keeps the first
        // centre.
        if (!BOUNDARY.containsKey(player.getUUID())) {
            raiseBoundary(player, line, centre);
        }
        fraccion.remember(player);
        // When the boss fight cannot be set up, the Fraccion is removed, so a pulse still at stage
        // 1 places a new one.
        if (!adopt(player, fraccion)) {
            AcademyWorld.remove(player, c -> "oasis_fraccion".equals(c));
            return;
        }
        HumanNpcEntity ally = allyOf(player);
        if (StoryState.of(player).counter(line.allyCounter()) == 1) {
            if (ally == null) {
                ally = summonAlly(player, line, level);
            }
            if (ally != null) {
                Vec3 ring = BOUNDARY.get(player.getUUID());
                // An ally outside the arena square flashes to the player so it does not start its
                // fight outside the walls.
                if (ring != null
                        && !ArenaSite.inside(Mth.floor(ring.x), Mth.floor(ring.z), BOUNDARY_RADIUS, ally.getX(), ally.getZ())) {
                    flashToPlayer(player, line, ally);
                }
                // The ally and the Fraccion are made to remember each other, and the ally is
                // marked as placed at the player's position.
                ally.remember(fraccion);
                fraccion.remember(ally);
                ally.markPlaced(player.position(), player.getUUID());
            }
        }
    }

    /** Keeps the ally near the player: flashes it over when far behind, otherwise runs it closer. */
    private static void keepUp(ServerPlayer player, OasisRules.Line line, HumanNpcEntity ally) {
        double behind = Math.hypot(ally.getX() - player.getX(), ally.getZ() - player.getZ());
        // Measured on the horizontal plane only. At 24 blocks or more the ally flashes over: at 30
        // it flashes, while at 10 with no target it sprints to the player.
        if (behind >= 24.0) {
            flashToPlayer(player, line, ally);
            return;
        }
        ally.setHome(player.position());
        // An ally with a target keeps fighting and only has its home moved.
        if (ally.target() == null && behind >= 6.0) ally.runTo(player, 1.35); // sprint the closing leg
    }

    /** Moves the ally to a safe spot beside the player with a flash step. */
    private static void flashToPlayer(ServerPlayer player, OasisRules.Line line, HumanNpcEntity ally) {
        // The target spot is within radius 2 of the player's block. standDown comes first, so the
        // ally drops what it was doing before moving.
        Vec3 at = OrderSites.safeSpot(player.level(), player.getBlockX(), player.getBlockZ(), 2, player.getRandom());
        ally.standDown();
        ally.setHome(at);
        // The final argument tells flashTo whether this is the Quincy line's ally.
        ally.flashTo(at, player, line == OasisRules.QUINCY);
    }

    /** A safe spot at the Fraccion's distance from the player, in a random direction. */
    private static Vec3 fraccionSpot(ServerLevel level, ServerPlayer player) {
        RandomSource random = player.getRandom();
        double angle = random.nextDouble() * Math.PI * 2;
        // fraccionDistance turns a random number in [0, 1) into the distance from the player.
        double distance = OasisRules.fraccionDistance(random.nextDouble());
        int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
        int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
        return OrderSites.safeSpot(level, x, z, 2.0, random);
    }

    /** Turns the placed Fraccion into a boss fight held inside the boundary; false when that failed. */
    private static boolean adopt(ServerPlayer player, HumanNpcEntity fraccion) {
        ArrancarBosses.Fight live = ArrancarBosses.of(fraccion);
        // A Fraccion that already has a boss fight is accepted as it is, so repeated begin calls
        // never create a second fight.
        if (live != null) return true;
        ArrancarBosses.Fight fight = ArrancarBosses.fight(fraccion, "fraccion", player, OasisNpcs.FRACCION_LOOK,
                "bossbar.bleachcraft.captain.fraccion", new ArrancarBosses.Hooks() {});
        if (fight == null) return false;
        LabBossBrain.afterimages(fraccion, OasisNpcs.FRACCION_LOOK.reiatsuRgb(), 0.3F);
        UUID id = player.getUUID();
        // The stored arena centre is used when present; otherwise the midpoint between the player
        // and the Fraccion.
        Vec3 ring = BOUNDARY.getOrDefault(id, player.position().add(fraccion.position()).scale(0.5));
        fight.awaitArena(player.level(), BlockPos.containing(ring.x, player.getY(), ring.z), BOUNDARY_RADIUS, true);
        // Clamps every movement target of the Fraccion 1.5 blocks inside the walls. After the
        // boundary is removed the lookup is null and targets pass through unchanged.
        fight.runner().bounds = to -> {
            Vec3 centre = BOUNDARY.get(id);
            return centre == null ? to : inside(centre, to, 1.5);
        };
        BleachcraftMod.LOGGER.info("Oasis Fraccion adopted as the fraccion boss for {}", player.getGameProfile().name());
        return true;
    }

    /** Clamps a target position into the arena square, kept {@code inset} blocks from the walls. */
    static Vec3 inside(Vec3 centre, Vec3 to, double inset) {
        // Both axes are clamped to the centre block's middle plus or minus (32 - inset), and Y is
        // untouched. A centre x of 10.7 gives 10.5, and with inset 1.5 a target x of 50 becomes
        // 41.0.
        double cx = Math.floor(centre.x) + 0.5;
        double cz = Math.floor(centre.z) + 0.5;
        double r = BOUNDARY_RADIUS - inset;
        return new Vec3(Math.clamp(to.x, cx - r, cx + r), to.y, Math.clamp(to.z, cz - r, cz + r));
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Only hits from the tagged ally are rescaled through allyHit. Every other hit on the
        // Fraccion is left as it is, and no further checks run.
        if (event.getEntity().entityTags().contains("bc_oasis_fraccion")) {
            Entity by = event.getSource().getEntity();
            if (by != null && by.entityTags().contains("bc_oasis_ally")) {
                event.setAmount(OasisRules.allyHit(event.getAmount()));
            }
            return;
        }
        // Players take hits from a tagged Fraccion rescaled through fraccionHit; other damage is
        // untouched.
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        Entity source = event.getSource().getEntity();
        if (source != null && source.entityTags().contains("bc_oasis_fraccion")) {
            event.setAmount(OasisRules.fraccionHit(event.getAmount()));
        }
    }

    /** The player's ally, summoned as an extra or placed, or null. */
    public static @Nullable HumanNpcEntity allyOf(ServerPlayer player) {
        // Checks the player's tagged extras first, where the Shinigami ally lives, then the placed
        // Quincy ally NPC.
        for (Entity e : TraineeWorld.extras(player, e -> e.isAlive() && e.entityTags().contains("bc_oasis_ally"))) {
            if (e instanceof HumanNpcEntity npc) return npc;
        }
        HumanNpcEntity placed = AcademyWorld.find(player, "oasis_quincy_ally");
        return placed != null && placed.isAlive() ? placed : null;
    }

    /** Summons the line's ally beside the player. */
    private static @Nullable HumanNpcEntity summonAlly(ServerPlayer player, OasisRules.Line line, ServerLevel level) {
        // The spot is searched near the block 3 east and 3 south of the player.
        Vec3 at = OrderSites.safeSpot(level, (int) player.getX() + 3, (int) player.getZ() + 3, 2, player.getRandom());
        HumanNpcEntity ally;
        if (line == OasisRules.QUINCY) {
            ally = AcademyWorld.place(player, level, "oasis_quincy_ally", at, player.getYRot());
            if (ally == null) return null;
        } else {
            // The Shinigami ally is a newly spawned lieutenant. It is then tagged as the player's
            // extra so allyOf finds it, and marked as placed at the spawn point.
            ally = RaceNpcs.spawnShinigami(level, RaceNpcs.ShinigamiRank.LIEUTENANT, at, player.getYRot(), player.getRandom().nextLong());
            if (ally == null) return null;
            TraineeWorld.tag(ally, player, 0);
            ally.markPlaced(at, player.getUUID());
        }
        // This tag is what allyOf, the damage handler and the ally's removal rely on.
        ally.addTag("bc_oasis_ally");
        ally.befriend(player);
        player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.oasis.ally.arrives",
                "An ally answers your call").withStyle(ChatFormatting.AQUA), true);
        return ally;
    }

    /** Calms the player's ally and removes it. */
    private static void dissolveAlly(ServerPlayer player) {
        HumanNpcEntity ally = allyOf(player);
        if (ally == null) return;
        // The ally is befriended and told to stand down before the kill, so it is calm when it
        // goes.
        ally.befriend(player);
        ally.standDown();
        if (ally.level() instanceof ServerLevel level) ally.kill(level);
    }

    /**
     * Returns the stage index of an ACTIVE quest, or -1 when the quest has no progress or another
     * status.
     */
    private static int stage(ServerPlayer player, String questId) {
        QuestLog.Progress progress = QuestService.log(player).get(questId);
        return progress != null && progress.status() == QuestLog.Status.ACTIVE ? progress.stage() : -1;
    }

    /** Ends the fight: drops the boundary, dismisses the ally and removes a living Fraccion. */
    public static void endFight(ServerPlayer player, boolean died) {
        // The wait entry is removed first so the poll cannot restart the fight. Then the boundary
        // drops, the ally goes, and a living Fraccion leaves its duel, has its boss fight
        // dismissed and is removed.
        WAITING.remove(player.getUUID());
        lowerBoundary(player);
        dissolveAlly(player);
        HumanNpcEntity fraccion = AcademyWorld.find(player, "oasis_fraccion");
        if (fraccion != null && fraccion.isAlive()) {
            fraccion.duel(null);
            ArrancarBosses.Fight fight = ArrancarBosses.of(fraccion);
            if (fight != null) {
                fight.dismiss();
            }
            AcademyWorld.remove(player, c -> "oasis_fraccion".equals(c));
        }
    }

    // ---------------------------------------------------------------------------------------
    // The boundary
    // ---------------------------------------------------------------------------------------

    /** Arena centre per fighting player. */
    private static final Map<UUID, Vec3> BOUNDARY = new ConcurrentHashMap<>();

    private static void raiseBoundary(ServerPlayer player, OasisRules.Line line, Vec3 centre) {
        // The centre is stored before the packet goes out, since adopt and the server tick read
        // it. With a centre Y of 70.4 the wall base is floor(70.4) - 12 = 58, the radius 32 and
        // the height 44, and the colour depends on the line.
        BOUNDARY.put(player.getUUID(), centre);
        PacketDistributor.sendToPlayer(player,
                new TournamentBoutPayload(TournamentBoutPayload.Phase.START, -1, "", (int) Math.floor(centre.x),
                        (int) Math.floor(centre.z), (int) Math.floor(centre.y) - BOUNDARY_DEPTH, BOUNDARY_RADIUS,
                        BOUNDARY_HEIGHT, line == OasisRules.QUINCY ? 0x6FA8FF : 0x8FD8FF,
                        player.level().getGameTime()));
    }

    private static void lowerBoundary(ServerPlayer player) {
        // The fighter cache and the arena reservation are released on every call. The clearing
        // packet is sent only when a boundary was actually stored.
        FIGHTER_CACHE.remove(player.getUUID());
        SummonedArena.release(player.getUUID());
        if (BOUNDARY.remove(player.getUUID()) == null) return;
        PacketDistributor.sendToPlayer(player, TournamentBoutPayload.NONE);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The waiting arenas are polled once every 20 server ticks (one second), and only while at
        // least one exists.
        if (!WAITING.isEmpty() && server.getTickCount() % 20 == 0) {
            pollWaiting(server);
        }
        if (BOUNDARY.isEmpty()) return;
        for (Map.Entry<UUID, Vec3> entry : List.copyOf(BOUNDARY.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // An offline player or one outside Hueco Mundo loses the boundary and the cache; no
            // packet is sent from here.
            if (player == null || !inHuecoMundo(player)) {
                BOUNDARY.remove(entry.getKey());
                FIGHTER_CACHE.remove(entry.getKey());
                continue;
            }
            ServerLevel level = player.level();
            Vec3 centre = entry.getValue();
            // Every tick, the player, the Fraccion and the ally are each held inside the same
            // square.
            guard(level, player, centre);
            // Cached fighter ids: [0] the Fraccion, [1] the ally; looked up again once a second.
            UUID[] cached = FIGHTER_CACHE.computeIfAbsent(entry.getKey(), k -> new UUID[2]);
            // The stored ids are tried every tick. When one fails, the full search runs again only
            // on ticks where game time is a multiple of 20.
            boolean refresh = level.getGameTime() % 20L == 0L;
            HumanNpcEntity fraccion = cachedNpc(level, cached[0]);
            if (fraccion == null && refresh) {
                fraccion = AcademyWorld.find(player, "oasis_fraccion");
                cached[0] = fraccion == null ? null : fraccion.getUUID();
            }
            if (fraccion != null && fraccion.level() == level) {
                guard(level, fraccion, centre);
            }
            HumanNpcEntity ally = cachedNpc(level, cached[1]);
            if (ally == null && refresh) {
                ally = allyOf(player);
                cached[1] = ally == null ? null : ally.getUUID();
            }
            if (ally != null && ally.level() == level) {
                guard(level, ally, centre);
            }
        }
    }

    /**
     * Two slots per fighting player, cleared together with the boundary.
     */
    private static final Map<UUID, UUID[]> FIGHTER_CACHE = new ConcurrentHashMap<>();

    private static @Nullable HumanNpcEntity cachedNpc(ServerLevel level, @Nullable UUID id) {
        // Returns null for a missing id, a missing entity, another entity type or a dead NPC.
        if (id != null && level.getEntity(id) instanceof HumanNpcEntity npc && npc.isAlive()) return npc;
        return null;
    }

    /** Holds the fighter inside the arena's holo walls. */
    private static void guard(ServerLevel level, Entity fighter, Vec3 centre) {
        // The walls span the centre block's middle plus or minus BOUNDARY_RADIUS on both X and Z.
        double cx = Math.floor(centre.x) + 0.5;
        double cz = Math.floor(centre.z) + 0.5;
        HoloWalls.hold(level, fighter, cx - BOUNDARY_RADIUS, cz - BOUNDARY_RADIUS, cx + BOUNDARY_RADIUS,
                cz + BOUNDARY_RADIUS, Double.POSITIVE_INFINITY);
    }

    /** Runs the action after the given ticks if the player is still online and alive. */
    static void later(ServerPlayer player, int ticks, Consumer<ServerPlayer> action) {
        // The player is looked up by UUID when the action runs, so a relogged player still gets
        // it. An offline or dead player skips it, and the overworld scheduler is used whatever
        // dimension the player is in.
        MinecraftServer server = player.level().getServer();
        UUID id = player.getUUID();
        KendoScheduler.runLater(server.overworld(), ticks, () -> {
            ServerPlayer now = server.getPlayerList().getPlayer(id);
            if (now != null && now.isAlive()) {
                action.accept(now);
            }
        });
    }

    static BlockPos silbernBonfire(ServerLevel silbern) {
        List<BlockPos> bonfires = ArrivalBonfire.Data.get(silbern).bonfires();
        // Uses the first recorded bonfire, or the level's bonfire anchor when none is recorded.
        return bonfires.isEmpty() ? ArrivalBonfire.anchor(silbern) : bonfires.getFirst();
    }
}

package net.mcreator.bleachcraft.story.arcs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Captains;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Quests;
import net.mcreator.bleachcraft.story.arcs.hear.HearArc;
import net.mcreator.bleachcraft.story.arcs.seat.SeatArc;
import net.mcreator.bleachcraft.story.arrancar.ArrancarArc;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.oasis.OasisService;
import net.mcreator.bleachcraft.story.quest.OrderSites;
import net.mcreator.bleachcraft.story.quest.QuestCondition;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.seireitei.SeireiteiResidents;
import net.mcreator.bleachcraft.story.seireitei.SeireiteiSpots;
import net.mcreator.bleachcraft.story.silbern.SilbernSpots;
import net.mcreator.bleachcraft.story.trainee.TraineeService;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.bonfire.ArrivalBonfire;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.jspecify.annotations.Nullable;

/**
 * Drives the faction story arcs: starts each step of the player's faction order
 * once its prerequisites are met, tells the player when only their level is in
 * the way, and places the two report NPCs (Toshiro, Quilge) while their report
 * quests are open.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class StoryArcs {
    // === Quest IDs ===
    public static final String SOULWEAVER = "academy/soulweaver";
    /** The quincy trainee's Soulweaver quest. */
    public static final String QUINCY_SOULWEAVER = "quincy_trainee/soulweaver";
    /** The Soulweaver's meeting quest, reconciled on rest once a pact is made or offered. */
    public static final String SOULWEAVER_MEET = "soulweaver_meet";

    public static final String SHINIGAMI_SENSING = "shinigami_disappearance/sensing";
    public static final String SHINIGAMI_REPORT = "shinigami_disappearance/report";
    public static final String QUINCY_SENSING = "quincy_disappearance/sensing";
    public static final String QUINCY_REPORT = "quincy_disappearance/report";

    /** The steps of each faction's arc, in the order they are started. */
    public static final List<String> SHINIGAMI_ORDER = List.of(SHINIGAMI_SENSING,
            "shinigami_disappearance/soul_society_points", "shinigami_disappearance/overworld_points",
            SHINIGAMI_REPORT, "shinigami_disappearance/warning");
    public static final List<String> QUINCY_ORDER = List.of(QUINCY_SENSING,
            "quincy_disappearance/overworld_points", "quincy_disappearance/schatten_points",
            QUINCY_REPORT, "quincy_disappearance/warning");

    /**
     * The lowest character level at which a step may continue. Steps not
     * listed here have no gate of this kind.
     */
    public static final Map<String, Integer> STEP_LEVELS = Map.of(
            "shinigami_disappearance/overworld_points", 10,
            "quincy_disappearance/schatten_points", 10,
            "shinigami_disappearance/warning", 15,
            "quincy_disappearance/warning", 15,
            "academy/graduation", 5,
            "quincy_trainee/oath", 5);

    /** The level a step still needs for this player, or 0 when the step has no gate or the
     *  player already meets it. */
    public static int stepLevelNeeded(ServerPlayer player, String questId) {
        // The result is the gate itself, not the gap. With a gate of 10 and a level of 7.9, this
        // returns 10. Missing player variables count as level 0.
        Integer gate = STEP_LEVELS.get(questId);
        if (gate == null || player == null) {
            return 0;
        }
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        // Flooring means 9.99 does not meet a gate of 10.
        int level = vars == null ? 0 : (int) Math.floor(vars.Level);
        return level >= gate ? 0 : gate;
    }

    /** Tells the player, on the action bar, which level they must reach to continue. */
    public static void tellStepLevel(ServerPlayer player, int level) {
        // The true flag sends this to the action bar, where tellLevel below uses chat.
        player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.step_level",
                "Reach level %s to continue. Spend your souls at a Reishi Bonfire.", level)
                .withStyle(ChatFormatting.GOLD), true);
    }

    // === Senders of the shinigami order, indexed by squad (0 = no squad). ===
    static final List<String> SPONSORS = List.of(
            "Chojiro Sasakibe", "Chojiro Sasakibe", "Marechiyo Omaeda", "Izuru Kira",
            "Isane Kotetsu", "Momo Hinamori", "Renji Abarai", "Tetsuzaemon Iba",
            "Nanao Ise", "Shuhei Hisagi", "Rangiku Matsumoto", "Yachiru Kusajishi",
            "Nemu Kurotsuchi", "Kiyone Kotetsu");

    private static boolean registered;

    private StoryArcs() {
    }

    // === Bus wiring ===

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        register();
    }

    public static synchronized void register() {
        // The guard keeps the listener to one registration, so each story change reaches
        // onStoryChange once and does not schedule duplicate starts or orders.
        if (registered) {
            return;
        }
        registered = true;
        StoryState.listen(StoryArcs::onStoryChange);
    }

    // === Driver hooks ===

    /** After a character is ready: runs the trainee hook, resumes the academy prologue for an
     *  existing character, and tries to start the arc a little later. */
    public static void onCharacterReady(ServerPlayer player, boolean created) {
        if (player == null || !(player.level() instanceof ServerLevel)) {
            return;
        }
        TraineeService.onCharacterReady(player, created);
        if (!created) {
            academyPrologue(player);
        }
        // The step starts 80 ticks later. The later helper looks the player up again by UUID, so a
        // player who left or died in between is skipped.
        later(player, READY_DELAY, StoryArcs::tryStart);
    }

    /**
     * Starts the academy's {@value #SOULWEAVER} quest, and reconciles the
     * Soulweaver meeting when a pact was already made or offered.
     */
    public static void onAcademyStart(ServerPlayer player) {
        if (player == null) {
            return;
        }
        QuestService.start(player, SOULWEAVER, true);
        // A pact made before this quest existed would leave the meeting quest unreconciled, so it
        // is caught up here.
        if (pactOffered(player)) {
            QuestService.onRest(player, SOULWEAVER_MEET);
        }
    }

    /** Resumes an academy prologue that was started but not finished: starts its quest if it
     *  has no state yet, and follows it while it is active. */
    static void academyPrologue(ServerPlayer player) {
        StoryState state = StoryState.of(player);
        if (!state.flag("academy.started") || state.flag("academy.done")) {
            return;
        }
        // The state is read again after the start below, so a quest started just now is followed
        // in the same call.
        if (QuestService.state(player, SOULWEAVER) == QuestConditions.State.NONE) {
            onAcademyStart(player);
        }
        if (QuestService.state(player, SOULWEAVER) == QuestConditions.State.ACTIVE) {
            QuestService.follow(player, SOULWEAVER);
        }
    }

    /**
     * The quincy trainee's opening: starts {@value #QUINCY_SOULWEAVER}, and
     * reconciles the Soulweaver meeting when a pact was already made or offered.
     */
    public static void onTraineeStart(ServerPlayer player) {
        if (player == null) {
            return;
        }
        QuestService.start(player, QUINCY_SOULWEAVER, true);
        if (pactOffered(player)) {
            QuestService.onRest(player, SOULWEAVER_MEET);
        }
    }

    /** A bonfire rest: reconciles the Soulweaver meeting and tries to start the next step. */
    public static void onRest(ServerPlayer player, BlockPos bonfire) {
        if (player == null) {
            return;
        }
        if (pactOffered(player)) {
            QuestService.onRest(player, SOULWEAVER_MEET);
        }
        tryStart(player);
    }

    /** A level-up: the player may now qualify for their next step. */
    public static void onLevel(ServerPlayer player) {
        if (player != null) {
            tryStart(player); // The player may qualify for their next step.
        }
        if (player != null) {
            CapturePoints.onQuestSaved(player);
        }
    }

    /**
     * Reacts to story flags being set: reconciles the Soulweaver meeting on a
     * pact or offer, sends the faction order after the sensing step, and tries
     * to start the next step after an arc step ends.
     */
    static void onStoryChange(ServerPlayer player, StoryState state, StoryState.Change change) {
        if (player == null) {
            return;
        }
        // Only flags turning on count. Clearing a flag and any other kind of change are ignored.
        if (change.kind() != StoryState.Change.Kind.FLAG || change.after() != 1) {
            return;
        }
        String key = change.key();
        // Reconcile the meeting quest a tick later, once the pact's flags are in place.
        if (StoryArcFlags.pactOrOffer(key)) {
            later(player, 1, p -> QuestService.onRest(p, SOULWEAVER_MEET));
            // Pact and offer flags stop here and never schedule tryStart.
            return;
        }
        // This is not exclusive with the check below: the same flag may also schedule tryStart.
        // That fires at 30 ticks, before the 60-tick order message.
        if (key.equals(StoryArcFlags.done(SHINIGAMI_SENSING))) {
            later(player, ORDER_DELAY, StoryArcs::shinigamiOrder);
        } else if (key.equals(StoryArcFlags.done(QUINCY_SENSING))) {
            later(player, ORDER_DELAY, StoryArcs::quincyOrder);
        }
        // An arc step just ended: later steps may now be available.
        if (key.equals("academy.graduated") || key.equals("academy.soulweaver.done")
                || key.equals("quincy_trainee.graduated") || key.equals("quincy_trainee.skipped")
                || key.equals("quincy_trainee.soulweaver.done")
                || key.startsWith("shinigami_disappearance.") || key.startsWith("quincy_disappearance.")) {
            later(player, START_DELAY, StoryArcs::tryStart);
        }
    }

    /**
     * Factions other than shinigami and quincy get an empty order. tryStart then only places the
     * report NPCs and runs the other arcs' hooks.
     */
    static List<String> order(ServerPlayer player) {
        FactionIdentity.Faction main = Factions.ofPlayer(player).main();
        if (main == FactionIdentity.Faction.SHINIGAMI) {
            return SHINIGAMI_ORDER;
        }
        if (main == FactionIdentity.Faction.QUINCY) {
            return QUINCY_ORDER;
        }
        return List.of();
    }

    /**
     * Starts every step of the player's faction order whose prerequisites are
     * met and that has no quest state yet; for a step held back only by its
     * level, tells the player the level once. Then places the report NPCs and
     * lets the other arcs try to start.
     */
    public static void tryStart(ServerPlayer player) {
        if (player == null || !player.isAlive() || !(player.level() instanceof ServerLevel)) {
            return;
        }
        boolean started = false;
        for (String id : order(player)) {
            QuestDefinition quest = QuestRegistry.get(id);
            // Only steps with no state at all are considered. Active, ready or finished steps are
            // never restarted, so repeated calls are harmless.
            if (quest == null || QuestService.state(player, id) != QuestConditions.State.NONE) {
                continue; // Unknown, or already started.
            }
            // The context is rebuilt for each step, after any start made earlier in this pass.
            QuestConditions.Context context = QuestService.context(player);
            if (QuestConditions.all(quest.prerequisites(), context)) {
                // Any result other than STARTED leaves the step for a later call.
                if (QuestService.start(player, id, false) == QuestService.StartResult.STARTED) {
                    started = true;
                    BleachcraftMod.LOGGER.info("Story arc quest {} started for {}", id,
                            player.getGameProfile().name());
                }
                // A step whose prerequisites all hold never gets the level message, even when its
                // start fails.
                continue;
            }
            // Only the level is missing: say so.
            int level = levelGate(quest);
            // The message is sent only when the level gate is the sole failing prerequisite.
            if (level > 0 && QuestConditions.all(withoutLevel(quest), context))
                tellLevel(player, id, level);
        }
        // These run on every call, whether or not a step started.
        placeReportNpcs(player);
        OasisService.tryStart(player);
        HearArc.tryStart(player);
        SeatArc.tryStart(player);
        Arc6Quests.tryStart(player);
        ArrancarArc.tryStart(player);
        // Tracking is adjusted only when this call started a step of the faction order.
        if (started) {
            QuestService.trackEarliest(player);
        }
    }

    /** The level this quest needs from its prerequisites (0 = none): the highest
     *  {@code level_at_least} gate. */
    public static int levelGate(QuestDefinition quest) {
        // The highest gate wins. Values "5" and " 10 " give 10, and a quest with no gate gives 0.
        int level = 0;
        for (QuestCondition condition : quest.prerequisites()) {
            if (!"level_at_least".equals(condition.type())) {
                continue;
            }
            try {
                // A value that is missing or does not parse as an integer throws here and is
                // skipped.
                level = Math.max(level, Integer.parseInt(condition.arg("value").trim()));
            } catch (RuntimeException ignored) {
                // A malformed level gate is skipped.
            }
        }
        return level;
    }

    /** The quest's prerequisites other than its level gates. */
    public static List<QuestCondition> withoutLevel(QuestDefinition quest) {
        List<QuestCondition> out = new ArrayList<>();
        for (QuestCondition condition : quest.prerequisites()) {
            if (!"level_at_least".equals(condition.type())) {
                out.add(condition);
            }
        }
        return out;
    }

    /** Tells the player the level a quest needs -- once per quest, remembered in a story flag. */
    public static void tellLevel(ServerPlayer player, String questId, int level) {
        StoryState state = StoryState.of(player);
        // For example, "shinigami_disappearance/warning" becomes
        // "story_arcs.level_told.shinigami_disappearance.warning". The flag is never cleared here,
        // so each player sees the message once per quest.
        String told = "story_arcs.level_told." + questId.replace('/', '.');
        if (state.flag(told)) {
            return;
        }
        // The flag is set before sending, so a repeat call in the same tick stays silent.
        state.setFlag(told, true);
        player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.level_gate",
                "Reach level %s to continue. Spend your souls at a Reishi Bonfire.", level)
                .withStyle(ChatFormatting.GOLD));
    }

    /** Whether any maiden's pact has been made or offered. */
    static boolean pactOffered(ServerPlayer player) {
        StoryState state = StoryState.of(player);
        for (Maiden maiden : Maiden.values()) {
            String base = "soulweaver." + maiden.id();
            if (state.flag(base + ".pact") || state.flag(base + ".offered")) {
                return true;
            }
        }
        return false;
    }

    /** The Denreishinki order: the sender for the player's squad, the division, and the task. */
    static void shinigamiOrder(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        // Clamping keeps the index within SPONSORS' 14 entries. A squad of 20 maps to 13 and a
        // negative one to 0. Squads 0 and 1 share a sender.
        int squad = vars == null ? 0 : Math.clamp(vars.Squad, 0, 13);
        String sponsor = SPONSORS.get(squad);
        Component division = squad == 0
                ? Component.translatableWithFallback("bleachcraft.arc.order.gotei", "Gotei 13")
                : Component.translatableWithFallback("bleachcraft.arc.order.division", "Division %s", squad);
        player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.denreishinki",
                "[Denreishinki] %s, %s", sponsor, division).withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.shinigami",
                "Order: souls are vanishing. Investigate four points of interest: two in the Rukongai of the Soul Society, two in the Overworld. Hold each point and report what you find.")
                .withStyle(ChatFormatting.WHITE));
    }

    static void quincyOrder(ServerPlayer player) {
        player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.daten",
                "[Daten] Quilge Opie, Sternritter J").withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.quincy",
                "Directive: souls are vanishing. Investigate four points of interest: two in the Overworld, two at the Schatten's edge in Silbern. Hold each point, then report to me in Silbern.")
                .withStyle(ChatFormatting.WHITE));
    }

    // === The two report NPCs ===

    /** Places each report's NPC while its quest is open, and retires Toshiro once his
     *  report is no longer open. */
    static void placeReportNpcs(ServerPlayer player) {
        // Both ACTIVE and READY count as open, so the NPC stays until the quest leaves both
        // states.
        if (active(player, SHINIGAMI_REPORT)) {
            // Prefer the 10th Division's barracks; fall back to a spot near the academy grounds.
            if (!AcademyWorld.has(player, "toshiro") && !toshiroAtBarracks(player)) {
                placeNear(player, "toshiro", BleachDimensions.SOUL_SOCIETY, toshiroSpot(player));
            }
        }
        // This runs on every tryStart. retireToshiro returns early when he is absent.
        if (!active(player, SHINIGAMI_REPORT))
            retireToshiro(player, false);
        if (active(player, QUINCY_REPORT) && !AcademyWorld.has(player, "quilge")) {
            placeNear(player, "quilge", BleachDimensions.SILBERN, quilgeHall(player));
        }
    }

    /** Quilge's fixed spot in Silbern, or null when it cannot be resolved. */
    private static @Nullable BlockPos quilgeHall(ServerPlayer player) {
        // This is null when Silbern is not loaded or its spot cannot be resolved, and placeNear
        // then falls back to the bonfire.
        ServerLevel silbern = player.level().getServer().getLevel(BleachDimensions.SILBERN);
        Vec3 at = silbern == null ? null : SilbernSpots.feet(silbern, SilbernSpots.QUILGE_HALL);
        return at == null ? null : BlockPos.containing(at);
    }

    private static boolean active(ServerPlayer player, String questId) {
        QuestConditions.State state = QuestService.state(player, questId);
        return state == QuestConditions.State.ACTIVE || state == QuestConditions.State.READY;
    }

    /** Places Toshiro at the 10th Division's barracks, replacing that division's captain NPC.
     *  Returns false when the barracks spot cannot be resolved. */
    private static boolean toshiroAtBarracks(ServerPlayer player) {
        ServerLevel level = player.level().getServer().getLevel(BleachDimensions.SOUL_SOCIETY);
        SeireiteiSpots.Spot spot = SeireiteiSpots.division(10);
        Vec3 at = level == null ? null : SeireiteiSpots.feet(level, spot);
        if (at == null)
            return false;
        // The 10th Division's captain NPC is removed first, so that division never shows both
        // NPCs.
        AcademyWorld.remove(player, Arc6Captains.id(10)::equals);
        if (AcademyWorld.place(player, level, "toshiro", at, spot.yaw()) != null) {
            BleachcraftMod.LOGGER.info("Story arc NPC {} placed for {} at the 10th Division's barracks {}", "toshiro",
                    player.getGameProfile().name(), spot);
        }
        // This returns true once the spot resolved, even if the placement itself returned null.
        return true;
    }

    /**
     * Removes the report's Toshiro once the shinigami report is no longer open.
     * Unless {@code now}, waits while a dialogue is open or while he is near the
     * player in the same level.
     */
    public static void retireToshiro(ServerPlayer player, boolean now) {
        if (player == null || active(player, SHINIGAMI_REPORT)
                || !AcademyWorld.has(player, "toshiro")) {
            return;
        }
        // Only remove him out of sight and outside a dialogue.
        if (!now) {
            if (Dialogues.active(player))
                return;
            HumanNpcEntity toshiro = AcademyWorld.find(player, "toshiro");
            // He is kept only when found in the player's level within 32 blocks. If he cannot be
            // found, removal goes ahead.
            if (toshiro != null && toshiro.level() == player.level()
                    && toshiro.distanceTo(player) < 32F) {
                return;
            }
        }
        AcademyWorld.remove(player, npc -> "toshiro".equals(npc));
        BleachcraftMod.LOGGER.info("Story arc NPC {} retired for {} (the report is done)", "toshiro",
                player.getGameProfile().name());
        SeireiteiResidents.ensure(player);
    }

    /** A spot offset from the academy grounds marker, or null when that marker is missing
     *  or not in the Soul Society. */
    private static @Nullable BlockPos toshiroSpot(ServerPlayer player) {
        QuestMarkers.Marker grounds = QuestMarkers.get(StoryState.of(player), "academy.grounds");
        // The marker's dimension is compared as an identifier string. A grounds marker at (100,
        // 64, -40) yields (118, 64, -22).
        if (grounds != null && BleachDimensions.SOUL_SOCIETY.identifier().toString().equals(grounds.dimension())) {
            return new BlockPos(grounds.x() + 18, grounds.y(), grounds.z() + 18);
        }
        return null;
    }

    /** Places the NPC at a safe spot near the given position, or, when none is given, near the
     *  dimension's first bonfire (or its arrival anchor). */
    private static void placeNear(ServerPlayer player, String npcId, ResourceKey<Level> dimension,
            @Nullable BlockPos at) {
        MinecraftServer server = player.level().getServer();
        ServerLevel level = server.getLevel(dimension);
        if (level == null) {
            return;
        }
        BlockPos near = at;
        if (near == null) {
            // A few blocks off the first bonfire so the report NPC is findable.
            List<BlockPos> bonfires = ArrivalBonfire.Data.get(level).bonfires();
            // A bonfire at (0, 70, 0) gives (6, 70, 6). Only x and z reach safeSpot.
            near = (bonfires.isEmpty() ? ArrivalBonfire.anchor(level) : bonfires.getFirst()).offset(6, 0, 6);
        }
        // Load the chunk before looking for a spot in it.
        level.getChunk(near.getX() >> 4, near.getZ() >> 4);
        Vec3 spot = OrderSites.safeSpot(level, near.getX(), near.getZ(), 3.0, level.getRandom());
        // The NPC faces a random yaw between 0 and 360 degrees.
        if (AcademyWorld.place(player, level, npcId, spot, level.getRandom().nextFloat() * 360f) != null) {
            BleachcraftMod.LOGGER.info("Story arc NPC {} placed for {} at {} in {}", npcId,
                    player.getGameProfile().name(), BlockPos.containing(spot), dimension.identifier());
        }
    }

    /**
     * These delays are in ticks. START_DELAY (30) is shorter than ORDER_DELAY (60), so a step
     * triggered by the same flag starts before the order message.
     */
    static final int START_DELAY = 30;
    static final int READY_DELAY = 80;
    static final int ORDER_DELAY = 60;

    static void later(ServerPlayer player, int ticks, Consumer<ServerPlayer> action) {
        MinecraftServer server = player.level().getServer();
        UUID id = player.getUUID();
        // This is always scheduled on the overworld, whatever dimension the player is in.
        KendoScheduler.runLater(server.overworld(), ticks, () -> {
            ServerPlayer now = server.getPlayerList().getPlayer(id);
            if (now != null && now.isAlive()) {
                action.accept(now);
            }
        });
    }

}

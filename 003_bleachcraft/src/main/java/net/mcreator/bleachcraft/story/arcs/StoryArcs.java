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
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.oasis.OasisService;
import net.mcreator.bleachcraft.story.quest.OrderSites;
import net.mcreator.bleachcraft.story.quest.QuestCondition;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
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

/// The fixed story arcs. This class starts their quests at the seams that can open them: character ready, the academy
/// and trainee start, a bonfire rest, a level spent, and story flag changes. After each sensing quest it sends the
/// sponsor's order, and it places the report NPCs while a report quest is live. The other arcs — HEAR, SEAT, arc 6,
/// the oasis and the arrancar chain — are started from the same walker, kept in their own classes.
///
/// - **Soulweaver.** The academy and the trainee each open their soulweaver quest; the `soulweaver_meet` step is
///   settled at a rest once any maiden's pact has been made or offered.
/// - **Shinigami disappearance.** After the sensing quest, the sponsoring division's order. Four points — two in the
///   Soul Society, two in the Overworld — then a report to Toshiro.
/// - **Quincy disappearance.** After the sensing quest, Quilge's directive over Daten. Two points in the Overworld and
///   two at the Schatten's edge in Silbern, then a report to Quilge in Silbern.
public final class StoryArcs {
    private StoryArcs() {}

    public static final String SOULWEAVER = "academy/soulweaver";
    public static final String QUINCY_SOULWEAVER = "quincy_trainee/soulweaver";
    // The soulweaver meeting step, settled at a rest once a pact is made or offered.
    public static final String SOULWEAVER_MEET = "soulweaver_meet";
    public static final String SHINIGAMI_SENSING = "shinigami_disappearance/sensing";
    // The report quests whose NPC is placed while they are live.
    public static final String SHINIGAMI_REPORT = "shinigami_disappearance/report";
    public static final String QUINCY_SENSING = "quincy_disappearance/sensing";
    public static final String QUINCY_REPORT = "quincy_disappearance/report";

    // The disappearance arc quest ids in walking order, one list per faction.
    public static final List<String> SHINIGAMI_ORDER = List.of(
            "shinigami_disappearance/sensing",
            "shinigami_disappearance/soul_society_points", "shinigami_disappearance/overworld_points",
            "shinigami_disappearance/report", "shinigami_disappearance/warning"
    );
    public static final List<String> QUINCY_ORDER = List.of(
            "quincy_disappearance/sensing",
            "quincy_disappearance/overworld_points", "quincy_disappearance/schatten_points",
            "quincy_disappearance/report", "quincy_disappearance/warning"
    );

    /// The level each gated arc step needs.
    public static final Map<String, Integer> STEP_LEVELS = Map.of(
            "shinigami_disappearance/overworld_points", 10,
            "quincy_disappearance/schatten_points", 10,
            "shinigami_disappearance/warning", 15,
            "quincy_disappearance/warning", 15
    );

    /// 1.5 s after a story flag that can open an arc quest, the walker runs.
    static final int START_DELAY = 30;
    /// 4 s after the character is ready, the walker runs.
    static final int READY_DELAY = 80;
    /// 3 s after a sensing completes, the sponsor's order arrives.
    static final int ORDER_DELAY = 60;

    /// The level a gated step still needs. `0` when no gate applies, the gate is met, or there is no player.
    public static int stepLevelNeeded(ServerPlayer player, String questId) {
        Integer gate = STEP_LEVELS.get(questId);
        if (gate == null || player == null) {
            return 0;
        }
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        // A fractional level counts as the whole level below it, so 9.9 stays short of a gate of
        // 10. A player with no variables is treated as level 0.
        int level = vars == null ? 0 : (int) Math.floor(vars.Level);
        // The full gate is returned, not the shortfall: a level-7 player facing a gate of 10 gets
        // 10.
        return level >= gate ? 0 : gate;
    }

    /**
     * The same teaching text as tellLevel, but sent every call and to the action bar instead of
     * chat, with no once-per-quest flag.
     */
    public static void tellStepLevel(ServerPlayer player, int level) {
        // An action bar line.
        player.sendSystemMessage(Component.translatableWithFallback(
                "bleachcraft.arc.step_level",
                "Reach level %s to continue. Spend your souls at a Reishi Bonfire.", level
        ).withStyle(ChatFormatting.GOLD), true);
    }

    /// The sponsor who sends the shinigami order, indexed by Squad 0..13.
    static final List<String> SPONSORS = List.of(
            "Chojiro Sasakibe",     // Gotei 13
            "Chojiro Sasakibe",     // 1
            "Marechiyo Omaeda",     // 2
            "Izuru Kira",           // 3
            "Isane Kotetsu",        // 4
            "Momo Hinamori",        // 5
            "Renji Abarai",         // 6
            "Tetsuzaemon Iba",      // 7
            "Nanao Ise",            // 8
            "Shuhei Hisagi",        // 9
            "Rangiku Matsumoto",    // 10
            "Yachiru Kusajishi",    // 11
            "Nemu Kurotsuchi",      // 12
            "Kiyone Kotetsu"        // 13
    );

    /**
     * Guards register so the story listener is added once even if setup and a direct call both run
     * it.
     */
    private static boolean registered;

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        register();
    }

    /**
     * Synchronized with the flag so two concurrent callers cannot both pass the check and add the
     * listener twice.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        StoryState.listen(StoryArcs::onStoryChange);
    }

    // ----- start / advance seams -------------------------------------------------------------------------------------

    /// Character ready: the trainee hooks, the academy prologue for a resumed character, then the walker after a delay.
    public static void onCharacterReady(ServerPlayer player, boolean created) {
        // Only a server-side player can schedule the delayed walker and touch saved story state.
        if (player == null || !(player.level() instanceof ServerLevel)) {
            return;
        }
        TraineeService.onCharacterReady(player, created);
        // A newly created character is left to the trainee and academy start hooks; only a resumed
        // one needs its prologue rebuilt.
        if (!created) {
            academyPrologue(player);
        }
        later(player, READY_DELAY, StoryArcs::tryStart);
    }

    /// Opens the academy soulweaver quest. Mirrors [#onTraineeStart].
    public static void onAcademyStart(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Starting first matters: the meeting step can only be settled on a quest that now exists.
        QuestService.start(player, SOULWEAVER, true);
        // A pact or offer made before the quest started settles the meeting step now.
        if (pactOffered(player)) {
            QuestService.onRest(player, SOULWEAVER_MEET);
        }
    }

    /// A resumed character whose academy is started but not done: reopens the soulweaver quest if it is missing and
    /// tracks it while it is active.
    static void academyPrologue(ServerPlayer player) {
        StoryState state = StoryState.of(player);
        if (state.flag("academy.started") && !state.flag("academy.done")) {
            if (QuestService.state(player, SOULWEAVER) == QuestConditions.State.NONE) {
                // The flag survived in a slot whose quest did not: rebuild the seam instead of stranding the line.
                onAcademyStart(player);
            }
            // Checked again after the possible restart, so a quest just rebuilt is tracked in the
            // same pass.
            if (QuestService.state(player, SOULWEAVER) == QuestConditions.State.ACTIVE) {
                QuestService.track(player, SOULWEAVER);
            }
        }
    }

    /// A fresh naming for a Quincy: the trainee chain opens here.
    public static void onTraineeStart(ServerPlayer player) {
        if (player == null) {
            return;
        }
        QuestService.start(player, QUINCY_SOULWEAVER, true);
        // The same case as the academy: a pact or offer made before the quest started settles the meeting step now.
        if (pactOffered(player)) {
            QuestService.onRest(player, SOULWEAVER_MEET);
        }
    }

    /// A bonfire rest: the soulweaver meeting if a pact was made or offered, then the walker.
    public static void onRest(ServerPlayer player, BlockPos bonfire) {
        if (player == null) {
            return;
        }
        if (pactOffered(player)) {
            QuestService.onRest(player, SOULWEAVER_MEET);
        }
        // The walker runs on every rest, pact or not, so a level or flag gained since the last
        // pass can open the next quest.
        tryStart(player);
    }

    /// A level spent: the walker, then the capture points.
    public static void onLevel(ServerPlayer player) {
        // The walker runs before the capture points so a quest opened by this level is already
        // started when they are updated.
        if (player != null) {
            tryStart(player);
        }
        if (player != null) {
            CapturePoints.onQuestSaved(player);
        }
    }

    static void onStoryChange(ServerPlayer player, StoryState state, StoryState.Change change) {
        // Only a flag turned on matters here; clearing a flag or any other kind of change never
        // starts or settles anything.
        if (player == null || change.kind() != StoryState.Change.Kind.FLAG || change.after() != 1) {
            return;
        }
        String key = change.key();
        if (StoryArcFlags.pactOrOffer(key)) {
            // Deferred one tick and not settled inline, so the rest runs outside the flag change
            // that triggered it. Returns early because a pact flag opens no arc quest.
            later(player, 1, p -> QuestService.onRest(p, SOULWEAVER_MEET));
            return;
        }
        // No return after the order: a sensing-done flag is also a disappearance flag, so the
        // walker below still runs for it.
        if (key.equals(StoryArcFlags.done(SHINIGAMI_SENSING))) {
            later(player, ORDER_DELAY, StoryArcs::shinigamiOrder);
        } else if (key.equals(StoryArcFlags.done(QUINCY_SENSING))) {
            later(player, ORDER_DELAY, StoryArcs::quincyOrder);
        }
        // Graduation, the end of a soulweaver chain, and any disappearance arc flag may open the next arc quest.
        if (key.equals("academy.graduated") || key.equals("academy.soulweaver.done")
                || key.equals("quincy_trainee.graduated") || key.equals("quincy_trainee.skipped")
                || key.equals("quincy_trainee.soulweaver.done")
                || key.startsWith("shinigami_disappearance.") || key.startsWith("quincy_disappearance.")) {
            later(player, START_DELAY, StoryArcs::tryStart);
        }
    }

    // ----- the walker ------------------------------------------------------------------------------------------------

    static List<String> order(ServerPlayer player) {
        // A faction other than Shinigami or Quincy walks no disappearance arc, so the loop in
        // tryStart does nothing for it.
        FactionIdentity.Faction main = Factions.ofPlayer(player).main();
        if (main == FactionIdentity.Faction.SHINIGAMI) {
            return SHINIGAMI_ORDER;
        }
        if (main == FactionIdentity.Faction.QUINCY) {
            return QUINCY_ORDER;
        }
        return List.of();
    }

    /// Walks this soul's arc in order and starts every unstarted quest whose prerequisites are met; a quest held back
    /// only by its level gate tells the player once. Then places the report NPCs, runs the other arcs' walkers, and
    /// retracks if anything started.
    public static void tryStart(ServerPlayer player) {
        // A dead player is skipped; the delayed callers look the player up again and skip the dead
        // ones too.
        if (player == null || !player.isAlive() || !(player.level() instanceof ServerLevel)) {
            return;
        }
        boolean started = false;
        for (String id : order(player)) {
            QuestDefinition quest = QuestRegistry.get(id);
            // An id with no registered definition, or a quest already started, done or otherwise
            // past NONE, is passed over without stopping the walk.
            if (quest == null || QuestService.state(player, id) != QuestConditions.State.NONE) {
                continue;
            }
            // The context is rebuilt for each quest, so a quest started earlier in this loop can
            // satisfy a later quest's prerequisites in the same pass.
            QuestConditions.Context context = QuestService.context(player);
            if (QuestConditions.all(quest.prerequisites(), context)) {
                // The walk continues after any start result; a quest that fails to start is tried
                // again on the next pass.
                if (QuestService.start(player, id, false) == QuestService.StartResult.STARTED) {
                    started = true;
                    BleachcraftMod.LOGGER.info("Story arc quest {} started for {}", id, player.getGameProfile().name());
                }
                continue;
            }
            // Only a missing level is told; any other unmet prerequisite stays silent.
            int level = levelGate(quest);
            // The player is told only when the level is the sole missing prerequisite, so no level
            // hint appears while the story itself is still blocking.
            if (level > 0 && QuestConditions.all(withoutLevel(quest), context)) {
                tellLevel(player, id, level);
            }
        }
        // The report NPCs and the other arcs run on every pass, even when nothing in this arc
        // started.
        placeReportNpcs(player);
        OasisService.tryStart(player);
        HearArc.tryStart(player);
        SeatArc.tryStart(player);
        Arc6Quests.tryStart(player);
        ArrancarArc.tryStart(player);
        // Tracking moves only when something started, so a pass that changes nothing keeps the
        // player's chosen quest.
        if (started) {
            QuestService.trackEarliest(player);
        }
    }

    /// The level an arc quest's prerequisites gate at, `0` when it has no level gate.
    public static int levelGate(QuestDefinition quest) {
        int level = 0;
        for (QuestCondition condition : quest.prerequisites()) {
            if (!"level_at_least".equals(condition.type())) {
                continue;
            }
            try {
                // With several level conditions the highest wins: values 10 and 15 give 15. A
                // missing or non-numeric value is caught and skipped.
                level = Math.max(level, Integer.parseInt(condition.arg("value").trim()));
            } catch (RuntimeException ignored) {
                // A malformed value does not count as a level gate.
            }
        }
        return level;
    }

    /// The arc's prerequisites minus the level gate, to tell "level short" from "otherwise blocked".
    public static List<QuestCondition> withoutLevel(QuestDefinition quest) {
        List<QuestCondition> out = new ArrayList<>();
        for (QuestCondition condition : quest.prerequisites()) {
            if (!"level_at_least".equals(condition.type())) {
                out.add(condition);
            }
        }
        return out;
    }

    /// A short teaching line. Shown at most once per quest.
    public static void tellLevel(ServerPlayer player, String questId, int level) {
        StoryState state = StoryState.of(player);
        // Slashes become dots so the flag follows the dotted flag keys:
        // "quincy_disappearance/warning" gives
        // "story_arcs.level_told.quincy_disappearance.warning".
        String told = "story_arcs.level_told." + questId.replace('/', '.');
        if (state.flag(told)) {
            return;
        }
        // The flag is set before the message is sent, so a repeat pass cannot tell the player
        // twice.
        state.setFlag(told, true);
        player.sendSystemMessage(Component.translatableWithFallback(
                "bleachcraft.arc.level_gate",
                "Reach level %s to continue. Spend your souls at a Reishi Bonfire.", level
        ).withStyle(ChatFormatting.GOLD));
    }

    // ----- soulweaver ------------------------------------------------------------------------------------------------

    /// Whether any maiden's pact has been made or offered.
    static boolean pactOffered(ServerPlayer player) {
        StoryState state = StoryState.of(player);
        // Any one maiden is enough; the first pact or offer found ends the search.
        for (Maiden maiden : Maiden.values()) {
            String base = "soulweaver." + maiden.id();
            if (state.flag(base + ".pact") || state.flag(base + ".offered")) {
                return true;
            }
        }
        return false;
    }

    // ----- quest-start hooks -----------------------------------------------------------------------------------------

    /// The sponsor's order over Denreishinki after the shinigami sensing quest.
    static void shinigamiOrder(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        // The squad is clamped to the SPONSORS range, so an out-of-range value maps to squad 0 or
        // 13 and never throws. Squad 0, or no variables, means Gotei 13.
        int squad = vars == null ? 0 : Math.clamp(vars.Squad, 0, 13);
        String sponsor = SPONSORS.get(squad);
        Component division = squad == 0
                ? Component.translatableWithFallback("bleachcraft.arc.order.gotei", "Gotei 13")
                : Component.translatableWithFallback("bleachcraft.arc.order.division", "Division %s", squad);
        player.sendSystemMessage(Component.translatableWithFallback(
                "bleachcraft.arc.order.denreishinki", "[Denreishinki] %s, %s", sponsor, division
        ).withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.translatableWithFallback(
                "bleachcraft.arc.order.shinigami",
                "Order: souls are vanishing. Investigate four points of interest: two in the Rukongai of the Soul Society, two in the Overworld. Hold each point and report what you find."
        ).withStyle(ChatFormatting.WHITE));
    }

    /// Quilge's directive over Daten after the quincy sensing quest.
    static void quincyOrder(ServerPlayer player) {
        player.sendSystemMessage(Component.translatableWithFallback(
                "bleachcraft.arc.order.daten", "[Daten] Quilge Opie, Sternritter J"
        ).withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.translatableWithFallback(
                "bleachcraft.arc.order.quincy",
                "Directive: souls are vanishing. Investigate four points of interest: two in the Overworld, two at the Schatten's edge in Silbern. Hold each point, then report to me in Silbern."
        ).withStyle(ChatFormatting.WHITE));
    }

    // ----- report NPCs -----------------------------------------------------------------------------------------------

    /// Idempotent: a report quest that is live and whose NPC is not in the save gets them, everything else leaves the
    /// world alone.
    static void placeReportNpcs(ServerPlayer player) {
        // toshiroAtBarracks is called only when Toshiro is missing, and it places him itself. The
        // fallback near the academy grounds runs only when the barracks cannot be found.
        if (active(player, SHINIGAMI_REPORT) && !AcademyWorld.has(player, "toshiro") && !toshiroAtBarracks(player)) {
            placeNear(player, "toshiro", BleachDimensions.SOUL_SOCIETY, toshiroSpot(player));
        }
        if (active(player, QUINCY_REPORT) && !AcademyWorld.has(player, "quilge")) {
            placeNear(player, "quilge", BleachDimensions.SILBERN, quilgeHall(player));
        }
    }

    /// Quilge's hall in Silbern, or `null` when Silbern or the hall cannot be found.
    private static @Nullable BlockPos quilgeHall(ServerPlayer player) {
        ServerLevel silbern = player.level().getServer().getLevel(BleachDimensions.SILBERN);
        Vec3 at = silbern == null
                ? null
                : SilbernSpots.feet(silbern, SilbernSpots.QUILGE_HALL);
        return at == null ? null : BlockPos.containing(at);
    }

    /**
     * READY counts as live, so the report NPC stays while the quest waits to be handed in.
     */
    private static boolean active(ServerPlayer player, String questId) {
        QuestConditions.State state = QuestService.state(player, questId);
        return state == QuestConditions.State.ACTIVE || state == QuestConditions.State.READY;
    }
    
    private static boolean toshiroAtBarracks(ServerPlayer player) {
        // He waits at the 10th Division barracks; the arc 6 captain of that division is removed first.
        ServerLevel level = player.level().getServer().getLevel(BleachDimensions.SOUL_SOCIETY);
        SeireiteiSpots.Spot spot = SeireiteiSpots.division(10);
        Vec3 at = level == null
                ? null : SeireiteiSpots.feet(level, spot);
        if (at == null) {
            return false;
        }
        // The division 10 captain from arc 6 is removed before Toshiro is placed, so the two are
        // never at the barracks at the same time.
        AcademyWorld.remove(player, Arc6Captains.id(10)::equals);
        if (AcademyWorld.place(player, level, "toshiro", at, spot.yaw()) != null) {
            BleachcraftMod.LOGGER.info("Story arc NPC {} placed for {} at the 10th Division's barracks {}", "toshiro", player.getGameProfile().name(), spot);
        }
        // Once the barracks are found, no fallback placement is tried, even if placing failed.
        return true;
    }

    private static @Nullable BlockPos toshiroSpot(ServerPlayer player) {
        QuestMarkers.Marker grounds = QuestMarkers.get(StoryState.of(player), "academy.grounds");
        // The grounds marker is used only when it was saved in the Soul Society; a marker in
        // another dimension would put the offset in the wrong world.
        if (grounds != null && BleachDimensions.SOUL_SOCIETY.identifier().toString().equals(grounds.dimension())) {
            // Offset from the academy grounds marker.
            return new BlockPos(grounds.x() + 18, grounds.y(), grounds.z() + 18);
        }
        return null;
    }

    private static void placeNear(ServerPlayer player, String npcId, ResourceKey<Level> dimension, @Nullable BlockPos at) {
        MinecraftServer server = player.level().getServer();
        ServerLevel level = server.getLevel(dimension);
        if (level == null) {
            return;
        }
        BlockPos near = at;
        if (near == null) {
            List<BlockPos> bonfires = ArrivalBonfire.Data.get(level).bonfires();
            // With no grounds spot, the NPC goes near the first arrival bonfire in that level, or
            // the bonfire anchor if none is saved, offset by 6 blocks on x and z.
            near = (bonfires.isEmpty() ? ArrivalBonfire.anchor(level) : bonfires.getFirst()).offset(6, 0, 6);
        }
        // Loads the chunk first so the safe-spot search reads real terrain and not an unloaded
        // column.
        level.getChunk(near.getX() >> 4, near.getZ() >> 4);
        Vec3 spot = OrderSites.safeSpot(level, near.getX(), near.getZ(), 3.0, level.getRandom());
        if (AcademyWorld.place(player, level, npcId, spot, level.getRandom().nextFloat() * 360.0F) != null) {
            BleachcraftMod.LOGGER.info("Story arc NPC {} placed for {} at {} in {}", npcId, player.getGameProfile().name(), BlockPos.containing(spot), dimension.identifier());
        }
    }

    // ----- plumbing --------------------------------------------------------------------------------------------------

    /// Runs the action after a delay on the player looked up again by UUID, if still online and alive.
    static void later(ServerPlayer player, int ticks, Consumer<ServerPlayer> action) {
        MinecraftServer server = player.level().getServer();
        UUID id = player.getUUID();
        // Scheduled on the overworld so the delay runs whichever dimension the player is in. Only
        // the UUID is kept, so a player who has logged out, or a stale entity after a respawn, is
        // never acted on.
        KendoScheduler.runLater(server.overworld(), ticks, () -> {
            ServerPlayer now = server.getPlayerList().getPlayer(id);
            if (now != null && now.isAlive()) {
                action.accept(now);
            }
        });
    }

}

/*
 * Drives the sixth story arc for each player. It registers dialogue actions and conditions once,
 * then listens for story flags turning on and schedules tryStart, which starts every quest in the
 * player's faction order whose prerequisites hold. After any start attempt, ensure places the
 * shop, Askin and offer markers, spawns the NPCs belonging to whichever quests are active, and
 * runs the arrival check for Soul Society or Silbern. The offer quests bring a captain or
 * Haschwalth to the player, open the offer dialogue, record the answer as accepted or declined
 * flags, and send the NPC away. All delayed work goes through later, which looks the player up
 * again by UUID so offline or dead players are skipped.
 */
package net.mcreator.bleachcraft.story.arcs.arc6;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.flashstep.FlashstepEffekseerVfx;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.effect.SpiritualPressureEffectService;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.progression.RaceProgression;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.arcs.StoryArcFlags;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.DialogueConditions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.OrderSites;
import net.mcreator.bleachcraft.story.quest.QuestCondition;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.seireitei.SeireiteiSpots;
import net.mcreator.bleachcraft.story.silbern.SilbernSpots;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

/**
 * Arc 6 — Shinigami Tenshintai and Quincy Vollständig.
 *
 * <p>Registers the arc's dialogue actions and conditions, starts the arc's quests
 * in order, and places the arc's NPCs and quest markers.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class Arc6Quests {

    /** The Urahara Shop structure in the overworld. */
    static final ResourceKey<Structure> SHOP =
            ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("bleachcraft", "urahara_shop"));
    /** Ticks to wait after a trigger flag before trying to start the next quest. */
    static final int START_DELAY = 30;

    /**
     * Set only inside the synchronized register, so a second call, from common setup or elsewhere,
     * returns at once.
     */
    private static boolean registered;

    private Arc6Quests() {
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        register();
    }

    /**
     * The flag is set before any listener or handler is added, so repeated calls never add a
     * second story listener or register the dialogue handlers twice.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        StoryState.listen(Arc6Quests::onStoryChange);
        // The duel starts only when the dialogue speaker is a HumanNpcEntity; a null player or any
        // other kind of speaker is ignored silently.
        DialogueActions.register("arc6_duel", (player, args, ctx) -> {
            if (player != null && ctx.speaker() instanceof HumanNpcEntity npc)
                ProveYourWorth.start(player, npc);
        });
        DialogueActions.register("arc6_offer", (player, args, ctx) -> {
            // The answer counts as acceptance only when it trims to "yes", in any letter case;
            // every other value, including an empty one, is handled as a decline.
            if (player != null) answerOffer(player, "yes".equalsIgnoreCase(ctx.string(args, "answer").trim()), ctx.speaker());
        }, "answer");
        DialogueActions.register("arc6_leave", (player, args, ctx) -> {
            if (player != null && ctx.speaker() instanceof HumanNpcEntity npc) leave(player, npc);
        });
        DialogueActions.register("arc6_pour_source", (player, args, ctx) -> {
            if (player != null) Arc6Trials.placeSource(player, ctx.speaker());
        });
        DialogueActions.register("arc6_scenario_a", (player, args, ctx) -> {
            // The quest arg picks the flag to set: a shinigami quest id sets the tenshintai
            // scenario flag, and anything else sets the vollstandig one. Both keys carry an arc
            // prefix, so onStoryChange then schedules tryStart.
            if (player != null) ctx.state().setFlag(
                    Arc6Flags.shinigamiQuest(ctx.string(args, "quest")) ? "shinigami_tenshintai.scenario_a"
                            : "quincy_vollstandig.scenario_a", true);
        });
        // A race arg of "quincy" in any case asks about the Quincy scenario; any other value asks
        // about the Shinigami one.
        DialogueConditions.register("arc6_scenario_a", (player, args, ctx) -> player != null
                && Arc6Trials.scenarioA(StoryState.of(player), "quincy".equalsIgnoreCase(ctx.string(args, "race").trim())));
        DialogueConditions.register("arc6_fighting", (player, args, ctx) -> player != null
                && ProveYourWorth.fighting(player));
    }

    // ---------------------------------------------------------------- triggers

    static void onStoryChange(ServerPlayer player, StoryState state, StoryState.Change change) {
        // Only flags switching on, with an after value of 1, are handled. Flags being cleared,
        // such as the declined flag reset in answerOffer, and changes that are not flags are
        // ignored.
        if (player == null || change.kind() != StoryState.Change.Kind.FLAG || change.after() != 1) return;
        String key = change.key();

        // Entry flags, arc progress flags and declined offers try to start the next quest.
        if (key.equals("shinigami_seat.complete") || key.equals("quincy_seat.complete")
                || key.equals(Arc6Flags.SHINIGAMI_ENTRY_ALT) || key.equals(Arc6Flags.QUINCY_ENTRY_ALT)
                || key.startsWith("shinigami_tenshintai.") || key.startsWith("quincy_vollstandig.")
                || key.equals("shinigami.lieutenant.declined")
                || key.equals("quincy.schutzstaffel.declined")) {
            // The start is deferred by START_DELAY ticks instead of running inline, so tryStart
            // sees the state after this change has finished. Each matching flag schedules its own
            // attempt. Extra attempts do no harm, because tryStart skips quests whose state is no
            // longer NONE.
            later(player, START_DELAY, Arc6Quests::tryStart);
        }
        // Rank and power flags resync race progression one tick later, once the flag change has
        // settled.
        if (key.equals("shinigami.bankai.subjugated") || key.equals("quincy.vollstandig.awakened")
                || key.equals("shinigami.lieutenant.accepted") || key.equals("quincy.schutzstaffel.accepted"))
            later(player, 1, RaceProgression::reconcile);

        // Finishing a patrol triggers a spiritual pressure effect.
        if (key.equals(StoryArcFlags.done("shinigami_tenshintai/patrol"))
                || key.equals(StoryArcFlags.done("quincy_vollstandig/patrol")))
            SpiritualPressureEffectService.trigger(player, 120, 0.8f, true);
    }

    /** The arc's quest order for the player's main faction. */
    static List<String> order(ServerPlayer player) {
        // A main faction other than Shinigami or Quincy gets an empty order, so tryStart starts
        // nothing for it and only runs ensure.
        FactionIdentity.Faction main = Factions.ofPlayer(player).main();
        if (main == FactionIdentity.Faction.SHINIGAMI) return Arc6Flags.SHINIGAMI_ORDER;
        if (main == FactionIdentity.Faction.QUINCY) return Arc6Flags.QUINCY_ORDER;
        return List.of();
    }

    /**
     * Starts every quest in the order whose prerequisites hold, and tells the
     * player once when only the level requirement is missing. Then repairs the
     * arc's NPCs and markers.
     */
    public static void tryStart(ServerPlayer player) {
        // Dead players and players not on a server level are skipped entirely, including the
        // marker and NPC repair.
        if (player == null || !player.isAlive() || !(player.level() instanceof ServerLevel)) return;

        for (String id : order(player)) {
            QuestDefinition def = QuestRegistry.get(id);
            // Unknown ids are skipped, and so is any quest in a state other than NONE. A quest
            // that is already running or finished is therefore never restarted by repeated calls.
            if (def == null || QuestService.state(player, id) != QuestConditions.State.NONE) continue;
            // The context is fetched again for each quest, after any starts made earlier in the
            // same loop.
            QuestConditions.Context ctx = QuestService.context(player);
            if (QuestConditions.all(def.prerequisites(), ctx)) {
                // Only a STARTED result sends the order and places the marker through onStarted.
                // Any other result is passed over without a message.
                if (QuestService.start(player, id, false) == QuestService.StartResult.STARTED) {
                    BleachcraftMod.LOGGER.info("Arc 6 quest {} started for {}", id, player.getGameProfile().name());
                    onStarted(player, id);
                }
                // A quest whose prerequisites all hold never gets a level hint, even when the
                // start call does not return STARTED.
                continue;
            }
            // The level hint is sent only when level is the sole missing prerequisite. For
            // example, with prerequisites level_at_least 20 plus a flag: if the flag is set and
            // the player is level 15, all fails, withoutLevel passes and the player is told 20. If
            // the flag is also missing, nothing is said.
            int gate = levelGate(def);
            if (gate > 0 && QuestConditions.all(withoutLevel(def), ctx)) tellLevel(player, id, gate);
        }

        // Runs even when no quest started, so any later trigger repairs missing markers and NPCs
        // for quests that are already active.
        ensure(player);
    }

    /** A quest just started: send its order and place its marker. */
    static void onStarted(ServerPlayer player, String id) {
        // Only these four quest ids have start-time side effects. Markers and NPCs for the other
        // quests come from ensure.
        switch (id) {
            case "shinigami_tenshintai/patrol" -> {
                order(player, "bleachcraft.arc6.order.shinigami",
                        "Order: patrol the Overworld. Report anything unusual.");
                // The order text goes out first, then the structure search runs and stores the
                // shop marker.
                locateShop(player);
            }
            case "shinigami_tenshintai/lieutenant" -> offerMarker(player, BleachDimensions.SOUL_SOCIETY);
            case "quincy_vollstandig/schutzstaffel" -> offerMarker(player, BleachDimensions.SILBERN);
            case "quincy_vollstandig/patrol" -> {
                order(player, "bleachcraft.arc6.order.quincy",
                        "Directive: patrol the Overworld. Report anything unusual.");
                placeAskinSite(player);
            }
            default -> { }
        }
    }

    /** Sends a faction courier header followed by the order line. */
    private static void order(ServerPlayer player, String key, String english) {
        // Any faction other than Quincy gets the Gotei courier header.
        boolean quincy = Factions.ofPlayer(player).main() == FactionIdentity.Faction.QUINCY;
        player.sendSystemMessage(Component.translatableWithFallback(
                quincy ? "bleachcraft.arc.order.daten" : "bleachcraft.arc6.order.denreishinki",
                quincy ? "[Daten] Quilge Opie, Sternritter J" : "[Denreishinki] Gotei 13")
                .withStyle(ChatFormatting.AQUA));
        // The order line itself is a second, separate message that follows the aqua header.
        player.sendSystemMessage(Component.translatableWithFallback(key, english)
                .withStyle(ChatFormatting.WHITE));
    }

    // ---------------------------------------------------------------- the world

    /** Places missing NPCs and repairs missing markers for the player's active quests. */
    static void ensure(ServerPlayer player) {
        // The shop is located only while patrol is active and the marker is missing, so the
        // structure search runs once and not on every call.
        if (active(player, "shinigami_tenshintai/patrol")
                && QuestMarkers.get(StoryState.of(player), "arc6.shop") == null) locateShop(player);
        // placeAtMarker returns at once when the NPC already exists, so calling it for each of
        // these quests does not duplicate the NPC.
        if (anyActive(player, "shinigami_tenshintai/patrol", "shinigami_tenshintai/merchant",
                "shinigami_tenshintai/well_done"))
            placeAtMarker(player, "urahara", "arc6.shop", 0);
        // The side value of 6 shifts the spawn six blocks along +x from the shop marker, so this
        // NPC does not share Urahara's spot.
        if (anyActive(player, "shinigami_tenshintai/yoruichi", "shinigami_tenshintai/blade",
                "shinigami_tenshintai/well_done"))
            placeAtMarker(player, "yoruichi", "arc6.shop", 6);

        // The Askin site is picked once and kept in the marker, so later calls reuse the same
        // spot.
        if (active(player, "quincy_vollstandig/patrol")
                && QuestMarkers.get(StoryState.of(player), "arc6.askin") == null)
            placeAskinSite(player);
        // The NPC stands at the Askin marker itself, with no offset.
        if (anyActive(player, "quincy_vollstandig/patrol", "quincy_vollstandig/ordinary_guy",
                "quincy_vollstandig/well_done"))
            placeAtMarker(player, "arc6_askin", "arc6.askin", 0);
        // Placed six blocks along +x from the Askin marker, as with the shop pair.
        if (anyActive(player, "quincy_vollstandig/candice", "quincy_vollstandig/shadows",
                "quincy_vollstandig/well_done"))
            placeAtMarker(player, "arc6_candice", "arc6.askin", 6);

        // Restore the offer marker while an offer quest is active.
        if (QuestMarkers.get(StoryState.of(player), "arc6.offer") == null) {
            // If both offer quests were active, the Silbern call runs second and its marker
            // overwrites the Soul Society one.
            if (active(player, "shinigami_tenshintai/lieutenant"))
                offerMarker(player, BleachDimensions.SOUL_SOCIETY);
            if (active(player, "quincy_vollstandig/schutzstaffel"))
                offerMarker(player, BleachDimensions.SILBERN);
        }
        // Checks the current dimension too, so a player already in Soul Society or Silbern gets
        // the offer flow without having to change dimension.
        arrive(player, player.level().dimension());
    }

    /**
     * Locates the nearest Urahara Shop structure and marks a spot in front of it,
     * or a stand-in spot when none is found.
     */
    static void locateShop(ServerPlayer player) {
        // The search always runs in the overworld, wherever the player is.
        MinecraftServer server = player.level().getServer();
        ServerLevel overworld = server.overworld();
        // The search starts at the player's position when they are in the overworld, and otherwise
        // at the overworld respawn position.
        BlockPos from = player.level() == overworld
                ? player.blockPosition() : overworld.getRespawnData().pos();
        Vec3 door = null;
        try {
            Holder<Structure> shop = overworld.registryAccess()
                    .lookupOrThrow(Registries.STRUCTURE).getOrThrow(SHOP);
            long t0 = System.nanoTime();
            // Vanilla nearest-structure search within a radius of 100 chunks that does not skip
            // known structures. It returns null when nothing is found.
            var found = overworld.getChunkSource().getGenerator().findNearestMapStructure(
                    overworld, HolderSet.direct(shop), from, 100, false);
            BleachcraftMod.LOGGER.info("Arc 6: Urahara Shop locate for {} took {} ms: {}",
                    player.getGameProfile().name(), (System.nanoTime() - t0) / 1_000_000,
                    found == null ? "none" : found.getFirst());
            if (found != null) door = storefront(overworld, shop.value(), found.getFirst());
        } catch (RuntimeException e) {
            // Any runtime failure, such as a missing registry entry, is logged, and the method
            // falls through to the fixed eastward spot.
            BleachcraftMod.LOGGER.warn("Arc 6: Urahara Shop locate failed", e);
        }

        if (door == null) {
            // No shop found: use a spot 200 blocks east.
            overworld.getChunk((from.getX() + 200) >> 4, from.getZ() >> 4);
            // The chunk is loaded first so safeSpot reads generated terrain. Block x is turned
            // into a chunk x with >> 4, for example -35 + 200 = 165 and 165 >> 4 = 10.
            door = OrderSites.safeSpot(overworld, from.getX() + 200, from.getZ(), 6.0, overworld.getRandom());
            BleachcraftMod.LOGGER.warn("Arc 6: no Urahara Shop within 100 chunks of {}; stand-in spot {}",
                    from, BlockPos.containing(door));
        }
        // Coordinates are floored, not cast. For x = -3.5, floor gives -4 while an int cast gives
        // -3. Every marker write in this class is followed by QuestService.sync.
        QuestMarkers.set(StoryState.of(player), "arc6.shop", "minecraft:overworld",
                (int) Math.floor(door.x), (int) Math.floor(door.y), (int) Math.floor(door.z));
        QuestService.sync(player);
    }

    /**
     * The ground spot in front of the shop, offset from the structure's first pool
     * piece by its rotation. Without such a piece, the ground at the centre of the
     * found chunk.
     */
    static @Nullable Vec3 storefront(ServerLevel level, Structure shop, BlockPos chunkCorner) {
        // The structure start is read from the chunk that contains the position returned by the
        // search.
        StructureStart start = level.getChunk(chunkCorner.getX() >> 4, chunkCorner.getZ() >> 4)
                .getStartForStructure(shop);
        // Without a valid start that begins with a pool piece, there is no origin or rotation to
        // measure from.
        if (start == null || !start.isValid() || start.getPieces().isEmpty()
                || !(start.getPieces().getFirst() instanceof PoolElementStructurePiece pool)) {
            level.getChunk(chunkCorner.getX() >> 4, chunkCorner.getZ() >> 4);
            // Samples the ground eight blocks along +x and +z from the given position.
            return Vec3.atBottomCenterOf(level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    chunkCorner.offset(8, 0, 8)));
        }
        BlockPos origin = pool.getPosition();
        Rotation rotation = pool.getRotation();
        // The fixed offset turns with the piece. With NONE it stays (12, 0, -4); with
        // CLOCKWISE_180 both horizontal parts flip, giving (-12, 0, 4).
        BlockPos local = new BlockPos(12, 0, -4).rotate(rotation);
        BlockPos at = origin.offset(local);
        // Loads the target chunk so the heightmap lookup reads generated terrain.
        level.getChunk(at.getX() >> 4, at.getZ() >> 4);
        // MOTION_BLOCKING_NO_LEAVES gives the first position above the highest motion-blocking
        // block that is not leaves. atBottomCenterOf then centres x and z, so (100, 64, -20)
        // becomes (100.5, 64, -19.5).
        BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at);
        return Vec3.atBottomCenterOf(ground);
    }

    /** Askin site: a dry spot 150 to 300 blocks from the player (or spawn), else 150 blocks east. */
    static void placeAskinSite(ServerPlayer player) {
        // Uses the same search origin as locateShop: the player in the overworld, or else the
        // overworld respawn position.
        ServerLevel overworld = player.level().getServer().overworld();
        BlockPos from = player.level() == overworld
                ? player.blockPosition() : overworld.getRespawnData().pos();
        Vec3 site = null;
        // Makes at most 16 random tries and stops at the first spot that passes the dryness check.
        for (int attempt = 0; attempt < 16 && site == null; attempt++) {
            double angle = overworld.getRandom().nextDouble() * Math.PI * 2;
            // The distance is uniform over 150 to 300 blocks. With angle 0 and distance 200, tx is
            // from.x + 200 and tz is from.z. The int cast truncates toward zero.
            double dist = 150 + overworld.getRandom().nextDouble() * 150;
            int tx = from.getX() + (int) (Math.cos(angle) * dist);
            int tz = from.getZ() + (int) (Math.sin(angle) * dist);
            overworld.getChunk(tx >> 4, tz >> 4);
            Vec3 spot = OrderSites.safeSpot(overworld, tx, tz, 6.0, overworld.getRandom());
            // A spot is accepted only if the whole sampled area around it is free of fluid.
            if (dry(overworld, spot)) site = spot;
        }
        // The fallback spot 150 blocks east is not checked for dryness.
        if (site == null) {
            overworld.getChunk((from.getX() + 150) >> 4, from.getZ() >> 4);
            site = OrderSites.safeSpot(overworld, from.getX() + 150, from.getZ(), 6.0, overworld.getRandom());
        }
        QuestMarkers.set(StoryState.of(player), "arc6.askin", "minecraft:overworld",
                (int) Math.floor(site.x), (int) Math.floor(site.y), (int) Math.floor(site.z));
        QuestService.sync(player);
    }

    /** True when no fluid lies on or just below the ground in a 13x13 grid around the site. */
    static boolean dry(ServerLevel level, Vec3 site) {
        BlockPos at = BlockPos.containing(site);
        // Steps of 3 from -6 to 6 give five offsets on each axis, so 25 surface points are
        // sampled, not every block.
        for (int dx = -6; dx <= 6; dx += 3) {
            for (int dz = -6; dz <= 6; dz += 3) {
                BlockPos ground = level.getHeightmapPos(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.offset(dx, 0, dz));
                // Tests both the heightmap position and the block under it, which is the surface
                // block itself, so standing water or lava at either level rejects the site.
                if (!level.getFluidState(ground).isEmpty()
                        || !level.getFluidState(ground.below()).isEmpty()) return false;
            }
        }
        return true;
    }

    /**
     * Does nothing when the player already has this NPC or when the marker is missing. The side
     * value shifts the spawn along +x only, and the facing is random.
     */
    static void placeAtMarker(ServerPlayer player, String npcId, String markerId, double side) {
        if (AcademyWorld.has(player, npcId)) return;
        QuestMarkers.Marker marker = QuestMarkers.get(StoryState.of(player), markerId);
        if (marker == null) return;
        ServerLevel overworld = player.level().getServer().overworld();
        overworld.getChunk(marker.x() >> 4, marker.z() >> 4);
        Vec3 spot = OrderSites.safeSpot(overworld, marker.x() + (int) side, marker.z(), 1.5,
                overworld.getRandom());
        HumanNpcEntity npc = AcademyWorld.place(player, overworld, npcId, spot,
                overworld.getRandom().nextFloat() * 360f);
        // AcademyWorld.place may return null, and only a successful placement is logged.
        if (npc != null) {
            BleachcraftMod.LOGGER.info("Arc 6 NPC {} placed for {} at {}",
                    npcId, player.getGameProfile().name(), BlockPos.containing(spot));
        }
    }

    // -------------------------------------------------------------- off-world

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Waits 40 ticks after the change. The dimension is read from the player found again at
        // that point, not from the event.
        if (event.getEntity() instanceof ServerPlayer player)
            later(player, 40, p -> arrive(p, p.level().dimension()));
    }

    /**
     * Arrival in Soul Society or Silbern: advances the offer quest's return
     * objective and presents the offer when it is due.
     */
    static void arrive(ServerPlayer player, ResourceKey<Level> dimension) {
        // Any dimension other than the two offer dimensions yields no quest, so the method later
        // returns without doing anything.
        String quest = dimension.equals(BleachDimensions.SOUL_SOCIETY)
                ? "shinigami_tenshintai/lieutenant" : dimension.equals(BleachDimensions.SILBERN)
                ? "quincy_vollstandig/schutzstaffel" : null;
        String again = dimension.equals(BleachDimensions.SOUL_SOCIETY)
                ? "shinigami_tenshintai/lieutenant_again"
                : dimension.equals(BleachDimensions.SILBERN)
                ? "quincy_vollstandig/schutzstaffel_again" : null;
        // A repeated offer is presented as soon as the player is there.
        if (again != null && active(player, again) && player.level().dimension().equals(dimension)) {
            // A repeated offer skips the return objective and is presented at once, but only while
            // the player is still in that dimension.
            offerHere(player);
            return;
        }
        // The rest of the method applies only to the first-time offer quest that belongs to the
        // dimension just entered.
        if (quest == null || !active(player, quest)) return;

        // The order matters. The return objective is advanced first, and if that makes answer the
        // current objective, the next line presents the offer in the same call.
        if (objective(player, quest, "return")) QuestService.advance(player, quest, "return", 1);
        if (objective(player, quest, "answer")) offerHere(player);
    }

    /** Marks where the offer waits: the dimension's spawn, or the Silbern courtyard or the squad's barracks. */
    static void offerMarker(ServerPlayer player, ResourceKey<Level> there) {
        // Nothing is marked when the destination level is not loaded on the server.
        ServerLevel dest = player.level().getServer().getLevel(there);
        if (dest == null) return;
        // The spawn is the default spot. Each override applies only to its own dimension, so at
        // most one of the two replaces it.
        BlockPos spot = dest.getRespawnData().pos();
        Vec3 court = there.equals(BleachDimensions.SILBERN)
                ? SilbernSpots.feet(dest, SilbernSpots.COURTYARD_HASCHWALTH) : null;
        if (court != null) spot = BlockPos.containing(court);
        Vec3 barracks = there.equals(BleachDimensions.SOUL_SOCIETY)
                ? SeireiteiSpots.feet(dest, SeireiteiSpots.division(squad(player))) : null;
        if (barracks != null) spot = BlockPos.containing(barracks);
        // The marker stores the dimension id alongside the block position, so it can point outside
        // the overworld.
        QuestMarkers.set(StoryState.of(player), "arc6.offer", there.identifier().toString(),
                spot.getX(), spot.getY(), spot.getZ());
        QuestService.sync(player);
    }

    static void offerHere(ServerPlayer player) {
        // No new offer is opened while the player already has a dialogue open.
        if (Dialogues.active(player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        boolean quincy = Factions.ofPlayer(player).main() == FactionIdentity.Faction.QUINCY;
        // When the fixed courtyard or barracks spot exists, the NPC waits there instead.
        if (quincy && haschwalthInCourtyard(player)) return;
        // When the fixed spot exists, those helpers keep the NPC and the marker there and return
        // true, and no dialogue is opened from here.
        if (!quincy && captainAtBarracks(player)) return;

        // Shinigami players get the captain of their own squad.
        String guardId = quincy ? "arc6_haschwalth" : captainId(player);

        // Otherwise bring the NPC in front of the player, replacing a far-away one.
        HumanNpcEntity npc = AcademyWorld.find(player, guardId);
        // The NPC is replaced when it is missing, in another level, or more than 12 blocks from
        // the player.
        if (npc == null || npc.level() != level || npc.distanceTo(player) > 12) {
            AcademyWorld.remove(player, guardId::equals);
            // Only the horizontal part of the look direction is kept.
            Vec3 face = player.getLookAngle()
                    .multiply(1, 0, 1);
            // When the player looks almost straight up or down, the horizontal part is close to
            // zero and cannot be normalized, so +z is used instead.
            face = face.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1)
                    : face.normalize();
            // The NPC is placed about 3.5 blocks in front of the player.
            Vec3 at = OrderSites.safeSpot(level,
                    (int) Math.floor(player.getX() + face.x * 3.5),
                    (int) Math.floor(player.getZ() + face.z * 3.5), 1.0, level.getRandom());
            // Turns the NPC toward the player. If the NPC stands 3.5 blocks along +x, then dx =
            // -3.5 and dz = 0, atan2 gives 180 degrees, and the yaw becomes 90, which faces -x
            // toward the player.
            float yaw = (float) (Math.toDegrees(Math.atan2(player.getZ() - at.z, player.getX() - at.x)) - 90);
            npc = AcademyWorld.place(player, level, guardId, at, yaw);
            // If placement fails, no effect plays and no dialogue opens.
            if (npc == null) return;
            arrivalVfx(level, npc, quincy);
        }
        // An effectively final copy, needed because npc is reassigned above and the lambda cannot
        // capture it.
        HumanNpcEntity speaker = npc;
        // The dialogue opens 20 ticks later for the player found again by UUID. The dialogue id
        // follows the player's faction.
        later(player, 20, p -> Dialogues.open(p,
                quincy ? "arc6_haschwalth" : "arc6_captain", speaker));
    }

    /**
     * Keeps Haschwalth in the Silbern courtyard and the offer marker on him.
     * False when the courtyard spot is unavailable.
     */
    static boolean haschwalthInCourtyard(ServerPlayer player) {
        ServerLevel silbern = player.level().getServer().getLevel(BleachDimensions.SILBERN);
        Vec3 spot = silbern == null ? null
                : SilbernSpots.feet(silbern, SilbernSpots.COURTYARD_HASCHWALTH);
        if (spot == null) return false;
        QuestMarkers.Marker marker = QuestMarkers.get(StoryState.of(player), "arc6.offer");
        // Only x and z are compared, so a marker that differs only in height is not rewritten.
        if (marker == null || marker.x() != (int) Math.floor(spot.x)
                || marker.z() != (int) Math.floor(spot.z)) {
            QuestMarkers.set(StoryState.of(player), "arc6.offer", silbern.dimension().identifier().toString(),
                    (int) Math.floor(spot.x), (int) Math.floor(spot.y), (int) Math.floor(spot.z));
            QuestService.sync(player);
        }
        HumanNpcEntity npc = AcademyWorld.find(player, "arc6_haschwalth");
        // An existing Haschwalth within four blocks of the courtyard spot is left alone.
        if (npc != null && npc.level() == silbern && npc.position().distanceTo(spot) <= 4.0) return true;
        // Otherwise any copy is removed and a new one is placed at the courtyard with the spot's
        // fixed facing.
        AcademyWorld.remove(player, id -> "arc6_haschwalth".equals(id));
        AcademyWorld.place(player, silbern, "arc6_haschwalth", spot, SilbernSpots.COURTYARD_HASCHWALTH.yaw());
        return true;
    }

    /**
     * Keeps the player's captain at the squad's barracks and the offer marker on
     * them. False when the barracks spot is unavailable.
     */
    static boolean captainAtBarracks(ServerPlayer player) {
        ServerLevel soulSociety = player.level().getServer().getLevel(BleachDimensions.SOUL_SOCIETY);
        SeireiteiSpots.Spot spot = SeireiteiSpots.division(squad(player));
        Vec3 at = soulSociety == null ? null
                : SeireiteiSpots.feet(soulSociety, spot);
        if (at == null) return false;
        QuestMarkers.Marker marker = QuestMarkers.get(StoryState.of(player), "arc6.offer");
        // As with the courtyard, only x and z decide whether the marker is moved.
        if (marker == null || marker.x() != (int) Math.floor(at.x)
                || marker.z() != (int) Math.floor(at.z)) {
            QuestMarkers.set(StoryState.of(player), "arc6.offer", soulSociety.dimension().identifier().toString(),
                    (int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
            QuestService.sync(player);
        }
        String id = captainId(player);
        HumanNpcEntity npc = AcademyWorld.find(player, id);
        // A captain within four blocks of the barracks spot is kept. Otherwise it is removed and
        // placed again.
        if (npc != null && npc.level() == soulSociety && npc.position().distanceTo(at) <= 4.0) return true;
        AcademyWorld.remove(player, id::equals);
        AcademyWorld.place(player, soulSociety, id, at, spot.yaw());
        return true;
    }

    /**
     * Falls back to squad 0 when the player's variables are not available.
     */
    static int squad(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        return vars == null ? 0 : vars.Squad;
    }

    static String captainId(ServerPlayer player) {
        // The captain id is recomputed from the current squad each time, so a squad change picks a
        // different NPC.
        return Arc6Captains.forSquad(squad(player)).id();
    }

    /** A shunpo flash when a captain arrives; Haschwalth arrives without one. */
    static void arrivalVfx(ServerLevel level, HumanNpcEntity npc, boolean haschwalth) {
        // The shunpo flash plays only for captains and uses the NPC's own look direction.
        if (!haschwalth) FlashstepEffekseerVfx
                .emitDashStart(npc, npc.getLookAngle(), FlashstepEffekseerVfx.Style.SHUNPO);
    }

    static void answerOffer(ServerPlayer player, boolean accepted, @Nullable Entity speaker) {
        boolean quincy = Factions.ofPlayer(player).main() == FactionIdentity.Faction.QUINCY;
        StoryState state = StoryState.of(player);
        if (accepted) {
            // Accepting also clears the declined flag, so an earlier decline does not linger.
            // Setting accepted triggers a reconcile through onStoryChange.
            state.setFlag(quincy ? "quincy.schutzstaffel.accepted"
                    : "shinigami.lieutenant.accepted", true);
            state.setFlag(quincy ? "quincy.schutzstaffel.declined"
                    : "shinigami.lieutenant.declined", false);
        } else {
            // Declining leaves any accepted flag as it is. Setting the declined flag makes
            // onStoryChange schedule tryStart.
            state.setFlag(quincy ? "quincy.schutzstaffel.declined"
                    : "shinigami.lieutenant.declined", true);
        }
        // Reports the answer to QuestService as an interaction with this id.
        QuestService.onInteract(player, "arc6.offer_answered");
        // Reconciles at once as well as through the flag listener's delayed call.
        RaceProgression.reconcile(player);
        // The NPC who made the offer leaves shortly after.
        if (speaker instanceof HumanNpcEntity npc)
            later(player, 10, p -> leave(p, npc));
    }

    /** The NPC departs (captains with a shunpo flash) and is removed two ticks later. */
    static void leave(ServerPlayer player, HumanNpcEntity npc) {
        // Returns early when the NPC is dead or not on a server level.
        if (!(npc.level() instanceof ServerLevel level) || !npc.isAlive()) return;
        // The flash is skipped for Haschwalth, matching arrivalVfx.
        if (!"arc6_haschwalth".equals(npc.npcId())) {
            FlashstepEffekseerVfx.emitDashStart(
                    npc, npc.getLookAngle(),
                    FlashstepEffekseerVfx.Style.SHUNPO);
        }
        String id = npc.npcId();
        // The id is captured before the delay, and removal waits two ticks so the flash is emitted
        // from the live NPC first.
        later(player, 2, p -> AcademyWorld.remove(p, id::equals));
    }

    // --------------------------------------------------------------- helpers

    static boolean active(ServerPlayer player, String questId) {
        QuestConditions.State state = QuestService.state(player, questId);
        // READY counts as active as well as ACTIVE, so marker upkeep and objective checks go on
        // until the quest is handed in.
        return state == QuestConditions.State.ACTIVE || state == QuestConditions.State.READY;
    }

    static boolean anyActive(ServerPlayer player, String... ids) {
        // Returns true on the first active id and false for an empty list.
        for (String id : ids) if (active(player, id)) return true;
        return false;
    }

    static boolean objective(ServerPlayer player, String questId, String objectiveId) {
        // True only while the quest is active and the given objective is the current one.
        return active(player, questId)
                && objectiveId.equals(QuestService.currentObjective(player, questId));
    }

    /** The highest level requirement among a quest's prerequisites (0 if none). */
    static int levelGate(QuestDefinition def) {
        // For example, values " 15 " and "20" give 20. Values that cannot be parsed are skipped,
        // and a result of 0 means tryStart sends no hint.
        int gate = 0;
        for (QuestCondition condition : def.prerequisites()) {
            if (!"level_at_least".equals(condition.type())) continue;
            // Catching RuntimeException covers NumberFormatException and any other runtime failure
            // while reading the argument.
            try {
                gate = Math.max(gate, Integer.parseInt(condition.arg("value").trim()));
            } catch (RuntimeException ignored) {
            }
        }
        return gate;
    }

    static List<QuestCondition> withoutLevel(QuestDefinition def) {
        // Builds a new list and leaves the quest's own prerequisites unchanged.
        List<QuestCondition> out = new ArrayList<>();
        for (QuestCondition condition : def.prerequisites())
            if (!"level_at_least".equals(condition.type())) out.add(condition);
        return out;
    }

    /** Tells the player once per quest which level is needed to continue. */
    private static void tellLevel(ServerPlayer player, String questId, int gate) {
        StoryState state = StoryState.of(player);
        // For example, "shinigami_tenshintai/blade" becomes the flag
        // "story_arcs.level_told.shinigami_tenshintai.blade". The flag is set before the message
        // is sent, so the hint goes out once per quest.
        String told = "story_arcs.level_told." + questId.replace('/', '.');
        if (state.flag(told)) return;
        state.setFlag(told, true);
        player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.level_gate",
                "Reach level %s to continue. Spend your souls at a Reishi Bonfire.", gate)
                .withStyle(ChatFormatting.GOLD));
    }

    /** Runs the action after the given ticks if the player is still online and alive. */
    static void later(ServerPlayer player, int ticks, Consumer<ServerPlayer> action) {
        // Tasks run on the overworld scheduler whichever dimension the player is in.
        MinecraftServer server = player.level().getServer();
        // Only the UUID is captured. Vanilla replaces the ServerPlayer object on respawn, so the
        // player is looked up again when the task runs.
        UUID id = player.getUUID();
        KendoScheduler.runLater(server.overworld(), ticks, () -> {
            ServerPlayer now = server.getPlayerList().getPlayer(id);
            // The action is skipped without any message when the player has logged out or is dead.
            if (now != null && now.isAlive()) action.accept(now);
        });
    }
}

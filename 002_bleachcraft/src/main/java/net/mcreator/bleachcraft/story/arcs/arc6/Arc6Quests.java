/*
 * Drives the opening quests of story arc 6 for Shinigami and Quincy players. A story-flag
 * listener, added once by register(), reacts to flags turning on by scheduling tryStart. tryStart
 * starts each not-yet-started quest of the player's faction chain whose prerequisites hold, then
 * calls ensure to rebuild the markers and NPCs of whatever is running. The Urahara Shop is found
 * by an off-thread grid search plus server-thread verification, cached per server in SHOP_CACHE
 * and guarded by SHOP_PENDING, while Yoruichi's and Askin's sites are levelled pads set through
 * Arc6Pad. Entering Soul Society or Silbern presents the lieutenant or Schutzstaffel offer, and
 * the answer sets flags that feed back into the listener; delayed work goes through later, which
 * re-finds the player by UUID.
 */
package net.mcreator.bleachcraft.story.arcs.arc6;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.flashstep.FlashstepEffekseerVfx;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.progression.RaceProgression;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.arcs.StoryArcFlags;
import net.mcreator.bleachcraft.story.arcs.StoryArcs;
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
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

/**
 * Arc 6 opening quests for Shinigami and Quincy players. Starts each faction's
 * quests in order as story flags change, places their NPCs and quest markers
 * (the Urahara Shop, Yoruichi's and Askin's sites), and handles the
 * lieutenant / Schutzstaffel offer.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class Arc6Quests {
    /** The Urahara Shop structure. */
    public static final ResourceKey<Structure> SHOP = ResourceKey.create(Registries.STRUCTURE,
            Identifier.fromNamespaceAndPath("bleachcraft", "urahara_shop"));

    /** Ticks between a trigger flag and the attempt to start the next quest. */
    static final int START_DELAY = 30;

    /**
     * Set on the first register call, so the listener and the dialogue hooks are added only once
     * even if register is called again.
     */
    private static boolean registered;

    private Arc6Quests() {}

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Registration happens during common setup; register is synchronized and idempotent, so
        // any second call adds nothing.
        register();
    }

    public static synchronized void register() {
        if (registered) return;
        registered = true;

        // Every StoryState change for every player passes through onStoryChange, which filters for
        // the flags it cares about.
        StoryState.listen(Arc6Quests::onStoryChange);
        // Starts the ProveYourWorth duel against the speaking NPC; a speaker that is not a
        // HumanNpcEntity does nothing.
        DialogueActions.register("arc6_duel", (player, action, context) -> {
            if (player == null) return;
            net.minecraft.world.entity.Entity speaker = context.speaker();
            if (speaker instanceof HumanNpcEntity npc) ProveYourWorth.start(player, npc);
        });
        DialogueActions.register("arc6_offer", (player, action, context) -> {
            // The "answer" argument counts as yes only when it reads "yes" ignoring case and
            // surrounding spaces; any other text is a refusal.
            if (player != null) answerOffer(player,
                    "yes".equalsIgnoreCase(context.string(action, "answer").trim()), context.speaker());
        }, "answer");
        DialogueActions.register("arc6_leave", (player, action, context) -> {
            if (player == null) return;
            net.minecraft.world.entity.Entity speaker = context.speaker();
            // Dismisses the speaking NPC through leave, with a shunpo burst unless the NPC is
            // Haschwalth.
            if (speaker instanceof HumanNpcEntity npc) leave(player, npc);
        });
        DialogueActions.register("arc6_pour_source", (player, action, context) -> {
            // The speaker is handed to Arc6Trials.placeSource as is, without the type check the
            // other actions make.
            if (player != null) Arc6Trials.placeSource(player, context.speaker());
        });
        DialogueActions.register("arc6_scenario_a", (player, action, context) -> {
            if (player == null) return;
            String path = context.string(action, "quest");
            // The quest argument picks the faction through Arc6Flags.shinigamiQuest. Either flag
            // has the faction's quest prefix, so onStoryChange schedules tryStart and a quest
            // gated on the scenario can start about START_DELAY ticks later.
            context.state().setFlag(Arc6Flags.shinigamiQuest(path)
                    ? "shinigami_tenshintai.scenario_a" : "quincy_vollstandig.scenario_a", true);
        });
        // True only when the NPC named by the action is the captain of the player's squad, as
        // chosen by Arc6Captains.forSquad.
        DialogueConditions.register("arc6_own_captain", (player, action, context) ->
                player != null && isOwnCaptain(squad(player), context.npc(action)));
        DialogueConditions.register("arc6_scenario_a", (player, action, context) ->
                player != null && Arc6Trials.scenarioA(StoryState.of(player),
                        "quincy".equalsIgnoreCase(context.string(action, "race").trim())));
        DialogueConditions.register("arc6_fighting", (player, action, context) ->
                player != null && ProveYourWorth.fighting(player));
    }

    static void onStoryChange(ServerPlayer player, StoryState state, StoryState.Change change) {
        // Only flags switched to 1 matter; clearing a flag, or a change of any other kind,
        // triggers nothing here.
        if (player == null || change.kind() != StoryState.Change.Kind.FLAG || change.after() != 1) {
            return;
        }
        String key = change.key();
        // These keys mark points where the next quest of a chain may now be startable. tryStart
        // runs 30 ticks later and re-checks the whole chain, so one change schedules one pass even
        // when a key matches several tests.
        if (key.equals("shinigami_seat.complete")
                || key.equals("quincy_seat.complete")
                || key.equals(Arc6Flags.SHINIGAMI_ENTRY_ALT)
                || key.equals(Arc6Flags.QUINCY_ENTRY_ALT)
                || key.startsWith("shinigami_tenshintai.")
                || key.startsWith("quincy_vollstandig.")
                || key.equals("shinigami.lieutenant.declined")
                || key.equals("quincy.schutzstaffel.declined")) {
            later(player, START_DELAY, Arc6Quests::tryStart);
        }
        if (key.equals("shinigami.bankai.subjugated") || key.equals("quincy.vollstandig.awakened")
                || key.equals("shinigami.lieutenant.accepted")
                || key.equals("quincy.schutzstaffel.accepted")) {
            // Rank and awakening flags affect race progression; reconcile runs one tick later
            // through later, and only if the player is still online and alive.
            later(player, 1, RaceProgression::reconcile);
        }
        if (key.equals(StoryArcFlags.done("shinigami_tenshintai/patrol"))
                || key.equals(StoryArcFlags.done("quincy_vollstandig/patrol"))) {
            // Finishing either faction's patrol fires the spiritual pressure effect on the player
            // at once, not through later.
            net.mcreator.bleachcraft.effect.SpiritualPressureEffectService.trigger(player, 120, 0.8F, true);
        }
    }

    /** The opening quest chain for the player's main faction; empty for any
     *  other faction. */
    static List<String> order(ServerPlayer player) {
        // The faction comes from Factions.ofPlayer(...).main(). A player of any other faction gets
        // an empty chain, so tryStart starts nothing for them and only runs ensure.
        FactionIdentity.Faction main = Factions.ofPlayer(player).main();
        if (main == FactionIdentity.Faction.SHINIGAMI) return Arc6Flags.SHINIGAMI_ORDER;
        if (main == FactionIdentity.Faction.QUINCY) return Arc6Flags.QUINCY_ORDER;
        return List.of();
    }

    /** Start every not-yet-started quest in the player's chain whose
     *  prerequisites hold; when only the level gate blocks one, say so. */
    public static void tryStart(ServerPlayer player) {
        // Dead players and players not on a server level are skipped entirely, including ensure.
        if (player == null || !player.isAlive() || !(player.level() instanceof ServerLevel)) return;
        // Walks the chain in its listed order with a fresh context per quest, so a quest started
        // earlier in the pass can satisfy a later quest's prerequisites and both can start.
        for (String id : order(player)) {
            QuestDefinition quest = QuestRegistry.get(id);
            // Ids missing from QuestRegistry are skipped silently.
            if (quest == null) continue;
            // Only quests in the NONE state are considered; active, ready or finished quests are
            // left to QuestService.
            if (QuestService.state(player, id) == QuestConditions.State.NONE) {
                QuestConditions.Context context = QuestService.context(player);
                if (QuestConditions.all(quest.prerequisites(), context)) {
                    // onStarted runs only on STARTED; any other result is ignored without a log
                    // line.
                    if (QuestService.start(player, id, false)
                            == QuestService.StartResult.STARTED) {
                        BleachcraftMod.LOGGER.info("Arc 6 quest {} started for {}",
                                id, player.getGameProfile().name());
                        onStarted(player, id);
                    }
                } else {
                    // Example: prerequisites "level_at_least 20" plus a flag that already holds.
                    // all fails on the level alone, withoutLevel passes, and tellLevel reports
                    // level 20 once. If the flag is missing too, nothing is said.
                    int level = levelGate(quest);
                    if (level > 0
                            && QuestConditions.all(withoutLevel(quest), context)) {
                        tellLevel(player, id, level);
                    }
                }
            }
        }
        // Runs after every pass, whether or not anything started, so markers and NPCs lost since
        // the last call are put back.
        ensure(player);
    }

    /** What a quest sets up when it starts: orders, markers and sites. */
    static void onStarted(ServerPlayer player, String id) {
        // Only four quest ids set anything up here; every other quest starts without side effects
        // in this class.
        switch (id) {
            case "shinigami_tenshintai/patrol" -> {
                order(player, "bleachcraft.arc6.order.shinigami",
                        "Order: patrol the Overworld. Report anything unusual.");
                // locateShop may finish many ticks later. Until then there is no shop marker, so
                // ensure does not place Urahara.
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

    /** Sends an order: a faction header line, then the message itself. */
    private static void order(ServerPlayer player, String key, String fallback) {
        // The header uses the same main-faction test as answerOffer; every non-Quincy player gets
        // the Gotei 13 header.
        boolean quincy = Factions.ofPlayer(player).main()
                == net.mcreator.bleachcraft.faction.FactionIdentity.Faction.QUINCY;
        // Both lines use translatableWithFallback, so the English text shows when the language
        // file lacks the key.
        player.sendSystemMessage(Component.translatableWithFallback(
                quincy ? "bleachcraft.arc.order.daten" : "bleachcraft.arc6.order.denreishinki",
                quincy ? "[Daten] Quilge Opie, Sternritter J" : "[Denreishinki] Gotei 13")
                .withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component
                .translatableWithFallback(key, fallback)
                .withStyle(ChatFormatting.WHITE));
    }

    /** Re-place the markers and NPCs the running quests need (markers live in
     *  StoryState; safe to call repeatedly). */
    static void ensure(ServerPlayer player) {
        // The shop search starts only while the Shinigami patrol runs and no shop marker exists;
        // locateShop's pending set stops a second search for the same server.
        if (active(player, "shinigami_tenshintai/patrol")
                && QuestMarkers.get(StoryState.of(player), "arc6.shop") == null) {
            locateShop(player);
        }
        if (anyActive(player, "shinigami_tenshintai/patrol", "shinigami_tenshintai/merchant",
                "shinigami_tenshintai/well_done")) {
            // Urahara is needed for the patrol, merchant and well_done quests; placeAtMarker
            // returns early when he already exists for this player.
            placeAtMarker(player, "urahara", "arc6.shop", 0.0);
        }
        if (anyActive(player, "shinigami_tenshintai/yoruichi", "shinigami_tenshintai/blade",
                "shinigami_tenshintai/well_done")) {
            // Yoruichi's site is measured from the shop, so it is sought only once the shop marker
            // exists. Otherwise a later ensure, such as the one run after the shop is verified,
            // picks it up.
            if (QuestMarkers.get(StoryState.of(player), "arc6.yoruichi") == null
                    && QuestMarkers.get(StoryState.of(player), "arc6.shop") != null) {
                placeYoruichiSite(player);
            }
            placeAtMarker(player, "yoruichi", "arc6.yoruichi", 0.0);
        }
        // Askin's site does not wait for the shop, but placeAskinSite rejects candidates within
        // 100 blocks of an existing shop marker.
        if (active(player, "quincy_vollstandig/patrol")
                && QuestMarkers.get(StoryState.of(player), "arc6.askin") == null) {
            placeAskinSite(player);
        }
        if (anyActive(player, "quincy_vollstandig/patrol", "quincy_vollstandig/ordinary_guy",
                "quincy_vollstandig/well_done")) {
            placeAtMarker(player, "arc6_askin", "arc6.askin", 0.0);
        }
        // Candice's offset of 6.0 is clamped by placeAtMarker, which uses min(offset, 3.0) for pad
        // markers, so she stands 3 blocks east of Askin's spot.
        if (anyActive(player, "quincy_vollstandig/candice", "quincy_vollstandig/shadows",
                "quincy_vollstandig/well_done")) {
            // Candice shares Askin's pad, offset to the side.
            placeAtMarker(player, "arc6_candice", "arc6.askin", 6.0);
        }
        // The offer marker is created only when absent; haschwalthInCourtyard and
        // captainAtBarracks later move it onto the fixed spot if it differs.
        if (QuestMarkers.get(StoryState.of(player), "arc6.offer") == null) {
            if (active(player, "shinigami_tenshintai/lieutenant")) {
                offerMarker(player, BleachDimensions.SOUL_SOCIETY);
            }
            if (active(player, "quincy_vollstandig/schutzstaffel")) {
                offerMarker(player, BleachDimensions.SILBERN);
            }
        }
        // Re-runs the arrival check for the current dimension, so a player already in Soul Society
        // or Silbern gets the offer without changing dimension again.
        arrive(player, player.level().dimension());
    }

    // --------------------------------------------------------------------
    // The Urahara Shop: located once per server, cached, and marked for
    // each player.
    // --------------------------------------------------------------------

    private static final Map<MinecraftServer, net.minecraft.world.phys.Vec3[]> SHOP_CACHE =
            new java.util.WeakHashMap<>();

    /** Servers with a shop search in progress. */
    private static final java.util.Set<MinecraftServer> SHOP_PENDING =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** Single thread, so only one search runs at a time; daemon so it never
     *  holds the JVM open. */
    static final java.util.concurrent.Executor WORKER = java.util.concurrent.Executors
            .newSingleThreadExecutor(r -> {
                // The worker thread gets a fixed name so it can be picked out in thread dumps.
                Thread t = new Thread(r, "bleachcraft-arc6-locate");
                t.setDaemon(true);
                return t;
            });

    /** The shop's structure set. */
    public static final Identifier SHOP_SET = Identifier.fromNamespaceAndPath("bleachcraft", "urahara_shop");

    /** Find the Urahara Shop and mark its front and inside spot. Uses the
     *  cached result when there is one; otherwise lists candidate chunks
     *  off-thread and verifies them on the server thread. */
    static void locateShop(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        ServerLevel overworld = server.overworld();

        // One cache entry per server holds {front, inside}, and inside may be null. Weak keys let
        // the entry go with the server object.
        net.minecraft.world.phys.Vec3[] known = SHOP_CACHE.get(server);
        if (known != null) {
            setShopMarkers(player, known[0], known[1]);
            return;
        }
        // If a search for this server is already running, this call returns without markers. The
        // player who started the search gets markers directly; anyone else gets them from the
        // cache on a later ensure.
        if (!SHOP_PENDING.add(server)) return;
        // Search from the player in the Overworld, otherwise from the world spawn.
        BlockPos from = player.level() == overworld ? player.blockPosition()
                : overworld.getRespawnData().pos();
        // t0 marks the start for the total-time log in verifyShop.
        long t0 = System.nanoTime();

        // Everything but the grid-stepping search is snapshotted on this
        // thread, where reading the registries is safe.
        final net.minecraft.core.Holder<Structure> shop;
        final java.util.concurrent.CompletableFuture<List<ChunkPos>> future;
        try {
            // The lookups and the cast below throw if the structure or set is missing or the set
            // uses another placement type. The catch clears the pending entry so a later call can
            // try again.
            shop = overworld.registryAccess().lookupOrThrow(Registries.STRUCTURE).getOrThrow(SHOP);
            net.minecraft.core.Holder.Reference<net.minecraft.world.level.levelgen.structure.StructureSet> set =
                    overworld.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET)
                    .getOrThrow(net.minecraft.resources.ResourceKey.create(
                            Registries.STRUCTURE_SET, SHOP_SET));
            RandomSpreadStructurePlacement placement = (RandomSpreadStructurePlacement)
                    set.value().placement();
            net.minecraft.world.level.chunk.ChunkGenerator generator =
                    overworld.getChunkSource().getGenerator();
            RandomState random = overworld.getChunkSource().randomState();
            // The seed feeds getPotentialStructureChunk, which yields the candidate chunk of each
            // spacing cell deterministically from it.
            long seed = overworld.getSeed();
            net.minecraft.world.level.levelgen.structure.Structure structure = shop.value();

            // Only shopCandidates runs on WORKER, reading the generator, biome source and noise
            // through the objects captured above.
            future = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                long w0 = System.nanoTime();
                List<ChunkPos> found = shopCandidates(overworld, generator, random,
                        placement, structure, seed, from);
                BleachcraftMod.LOGGER.info("Arc 6: shop candidates {} found off-thread in {} ms",
                        found.size(), (System.nanoTime() - w0) / 1_000_000);
                return found;
            }, WORKER);
        } catch (RuntimeException failed) {
            BleachcraftMod.LOGGER.warn("Arc 6: Urahara Shop locate failed", failed);
            SHOP_PENDING.remove(server);
            return;
        }
        // Poll for the off-thread result from the server thread, then verify
        // the candidates there.
        final java.util.UUID id = player.getUUID();
        // A lambda cannot refer to itself, so the poll is kept in a one-element array and
        // re-scheduled through it. mainNanos is an array too, so every verification step adds to
        // one shared total.
        final Runnable[] poll = new Runnable[1];
        final long[] mainNanos = {0L};
        poll[0] = () -> {
            // Checks every 10 ticks on the Overworld scheduler, so the server thread never blocks
            // on the future.
            if (!future.isDone()) {
                KendoScheduler.runLater(overworld, 10, poll[0]);
                return;
            }
            List<ChunkPos> candidates;
            try {
                // join wraps a failure in a RuntimeException. It is caught and turned into an
                // empty list, which sends verifyShop straight to the fallback spot.
                candidates = future.join();
            } catch (RuntimeException error) {
                BleachcraftMod.LOGGER.warn("Arc 6: Urahara Shop search failed", error);
                candidates = List.of();
            }
            // Passes a mutable copy, because verifyShop removes candidates from the front as it
            // checks them.
            verifyShop(server, id, shop, new java.util.ArrayList<>(candidates), from, t0, mainNanos);
        };
        KendoScheduler.runLater(overworld, 10, poll[0]);
    }

    /** Off-thread: walk the placement grid in growing rings around the start
     *  and keep the potential shop chunks whose biome allows the shop and
     *  whose ground is flat, nearest first. Stops after a ring once four or
     *  more are found, or after ring 30. */
    private static List<ChunkPos> shopCandidates(ServerLevel level,
            net.minecraft.world.level.chunk.ChunkGenerator generator, RandomState random,
            RandomSpreadStructurePlacement placement,
            net.minecraft.world.level.levelgen.structure.Structure structure,
            long seed, BlockPos from) {
        List<ChunkPos> out = new java.util.ArrayList<>();
        int spacing = placement.spacing();
        // Converts the start block to a chunk (>> 4), then to a placement-grid cell. Example with
        // spacing 32: x = 1000 gives 62 and floorDiv 1; x = -1000 gives -63 and floorDiv -2, where
        // plain division would give -1.
        int rx = Math.floorDiv(from.getX() >> 4, spacing);
        int rz = Math.floorDiv(from.getZ() >> 4, spacing);
        // Ring r holds 8r cells and ring 0 holds one, so stopping after ring 30 bounds the search
        // to 1 + 8·(1+…+30) = 3721 cells. The size test runs only between rings, so a ring that
        // pushes the count past four is kept whole.
        for (int ring = 0; ring <= 30 && out.size() < 4; ring++) {
            List<ChunkPos> found = new java.util.ArrayList<>();
            for (int dx = -ring; dx <= ring; dx++)
                for (int dz = -ring; dz <= ring; dz++) {
                    // Cells inside the shell were covered by earlier rings; only cells where |dx|
                    // or |dz| equals ring are new.
                    if (Math.abs(dx) != ring && Math.abs(dz) != ring) continue; // shell only
                    ChunkPos c = placement.getPotentialStructureChunk(
                            seed, (rx + dx) * spacing, (rz + dz) * spacing);
                    // Biome at the surface of the chunk's middle column.
                    BlockPos mid = c.getMiddleBlockPosition(0);
                    // The biome is sampled one block below the generation-time surface height,
                    // with each coordinate converted to quart units (block >> 2).
                    int surface = generator.getFirstOccupiedHeight(mid.getX(), mid.getZ(),
                            Heightmap.Types.WORLD_SURFACE_WG, level, random);
                    net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome =
                            generator.getBiomeSource().getNoiseBiome(
                                    net.minecraft.core.QuartPos.fromBlock(mid.getX()),
                                    net.minecraft.core.QuartPos.fromBlock(surface - 1),
                                    net.minecraft.core.QuartPos.fromBlock(mid.getZ()),
                                    random.sampler());
                    // Both the biome and the flatness test must pass; even then the chunk is only
                    // a candidate until the server thread confirms a real start.
                    if (!(structure.biomes().contains(biome)
                            && net.mcreator.bleachcraft.worldgen.FlatJigsawStructure.isFlat(
                                    generator, level, random, mid))) continue;
                    found.add(c);
                }
            // Sorting is per ring, so a ring's results are nearest first but never come before an
            // inner ring's results.
            found.sort(java.util.Comparator.comparingDouble(chunk ->
                    chunk.getMiddleBlockPosition(0).distSqr(from)));
            out.addAll(found);
        }
        return out;
    }

    /** Server thread: check the candidates one at a time, waiting for their
     *  chunks to load, until one has a valid shop start. Caches and marks the
     *  result, or a stand-in spot when none is found. */
    private static void verifyShop(MinecraftServer server, java.util.UUID id,
            net.minecraft.core.Holder<Structure> shop, List<ChunkPos> left, BlockPos from, long t0,
            long[] mainNanos) {
        // Each call handles at most one candidate, then either re-schedules itself or finishes, so
        // no single tick works through the whole list.
        ServerLevel level = server.overworld();
        long s0 = System.nanoTime();
        net.minecraft.world.phys.Vec3 front = null, inside = null;
        if (!left.isEmpty()) {
            ChunkPos c = left.getFirst();
            // Wait until the candidate chunk has its structure starts.
            if (!Arc6Pad.ready(level, c.x(), c.z(), net.minecraft.world.level.chunk.status.ChunkStatus.STRUCTURE_STARTS)) {
                KendoScheduler.runLater(level, 2, () -> verifyShop(server, id, shop, left, from, t0, mainNanos));
                return;
            }
            StructureStart start = level.getChunk(c.x(), c.z(),
                    net.minecraft.world.level.chunk.status.ChunkStatus.STRUCTURE_STARTS)
                    .getStartForStructure(shop.value());
            // Only a valid start needs its 3x3 neighbourhood at FULL, since storefront and
            // insideShop read blocks and heightmaps there; an invalid start is dropped at once.
            if (start != null && start.isValid()) {
                // A real start: wait until the 3x3 around it is fully loaded.
                boolean loaded = true;
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        loaded &= Arc6Pad.ready(level, c.x() + dx, c.z() + dz,
                                net.minecraft.world.level.chunk.status.ChunkStatus.FULL);
                if (!loaded) {
                    KendoScheduler.runLater(level, 2, () -> verifyShop(server, id, shop, left, from, t0, mainNanos));
                    return;
                }
            }
            // The candidate is removed only after its chunks are ready, so every retry resumes
            // with the same chunk.
            left.removeFirst();
            if (start != null && start.isValid()) {
                BlockPos corner = c.getWorldPosition();
                long p0 = System.nanoTime();
                // storefront returns a position in every case, so front is non-null exactly when
                // this candidate had a valid start.
                front = storefront(level, shop.value(), corner);
                Arc6Quests.phase("storefront", p0);
                p0 = System.nanoTime();
                inside = insideShop(level, shop.value(), corner);
                Arc6Quests.phase("insideShop", p0);
            }
        }
        // Only time spent inside this call is added; the waits between scheduled calls are not
        // counted as server-thread time.
        mainNanos[0] += System.nanoTime() - s0;
        // No shop at this candidate and more remain: the next one is tried a tick later.
        if (front == null && !left.isEmpty()) {
            KendoScheduler.runLater(level, 1, () -> verifyShop(server, id, shop, left, from, t0, mainNanos));
            return;
        }
        BleachcraftMod.LOGGER.info(
                "Arc 6: Urahara Shop located in {} ms total, {} ms of it on the server thread: {}",
                (System.nanoTime() - t0) / 1_000_000, mainNanos[0] / 1_000_000,
                front == null ? "none" : BlockPos.containing(front));
        // The pending entry is cleared and the result cached in the same server-thread call, so
        // any locateShop from now on hits the cache.
        SHOP_PENDING.remove(server);
        if (front == null) {
            // No shop found: fall back to a safe spot 200 blocks east of the start.
            front = OrderSites.safeSpot(level, from.getX() + 200, from.getZ(), 6.0, level.getRandom());
            BleachcraftMod.LOGGER.warn("Arc 6: no flat Urahara Shop start found near {}; "
                    + "stand-in spot {}", from, BlockPos.containing(front));
        }
        SHOP_CACHE.put(server, new net.minecraft.world.phys.Vec3[]{front, inside});
        // Runs once per finished search, whether a shop was found or not.
        Arc6Pad.releaseForced(level);
        // The requesting player is re-found by UUID. If they have logged off, the result is only
        // cached, and they get markers from the cache on a later ensure.
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) {
            long p0 = System.nanoTime();
            setShopMarkers(player, front, inside);
            Arc6Quests.phase("shop markers+sync", p0);
            p0 = System.nanoTime();
            ensure(player);
            Arc6Quests.phase("ensure after shop", p0);
        }
    }

    /** Set the storefront marker and, if known, the inside one, then sync. */
    private static void setShopMarkers(ServerPlayer player, net.minecraft.world.phys.Vec3 front,
            net.minecraft.world.phys.@org.jspecify.annotations.Nullable Vec3 inside) {
        // Coordinates are floored to the block holding the point; the dimension of these markers
        // is always the Overworld.
        QuestMarkers.set(StoryState.of(player), "arc6.shop", "minecraft:overworld",
                (int) Math.floor(front.x), (int) Math.floor(front.y), (int) Math.floor(front.z));
        if (inside != null) {
            QuestMarkers.set(StoryState.of(player), "arc6.shop_inside", "minecraft:overworld",
                    (int) Math.floor(inside.x), (int) Math.floor(inside.y), (int) Math.floor(inside.z));
        }
        QuestService.sync(player);
    }

    /** Logs a server-thread phase that took 10 ms or more. */
    static void phase(String what, long t0) {
        // Example: 12,500,000 ns is 12 ms and is logged; 9.9 ms truncates to 9 and is not.
        long ms = (System.nanoTime() - t0) / 1_000_000;
        if (ms >= 10) BleachcraftMod.LOGGER.info("Arc 6 phase {}: {} ms on the server thread", what, ms);
    }

    // --------------------------------------------------------------------
    // Levelled pad sites for Yoruichi and Askin.
    // --------------------------------------------------------------------

    /** Pad searches in progress, keyed by player UUID and marker. */
    private static final java.util.Set<String> SITE_PENDING = new java.util.HashSet<>();

    /** Yoruichi's site: a flat-biome spot 85-125 blocks from the shop. */
    static void placeYoruichiSite(ServerPlayer player) {
        QuestMarkers.Marker shop = QuestMarkers.get(StoryState.of(player), "arc6.shop");
        // Without a shop marker nothing is tried; ensure calls this only once that marker exists.
        if (shop == null) return;
        ServerLevel overworld = player.level().getServer().overworld();
        long t0 = System.nanoTime();
        java.util.List<int[]> candidates = new java.util.ArrayList<>();
        // Up to 600 random tries, stopping at 24 hits. Each try only reads the noise biome at that
        // x, z.
        for (int attempt = 0; attempt < 600 && candidates.size() < 24; attempt++) {
            double angle = overworld.getRandom().nextDouble() * Math.PI * 2.0;
            // The distance is uniform between 85 and 125 blocks; padSite warns only outside
            // 80-130, a slightly wider band.
            double distance = 85.0 + overworld.getRandom().nextDouble() * 40.0;
            // Rounded polar offsets from the shop marker: angle 0 and distance 100 give (shop.x +
            // 100, shop.z).
            int x = shop.x() + (int) Math.round(Math.cos(angle) * distance);
            int z = shop.z() + (int) Math.round(Math.sin(angle) * distance);
            if (flatBiomeAt(overworld, x, z)) candidates.add(new int[]{x, z});
        }
        Arc6Quests.phase("yoruichi candidates", t0);
        padSite(player, "arc6.yoruichi", candidates, shop.x(), shop.z(), 80, 130);
    }

    /** Askin's site: a flat-biome spot away from the shop, sampled in
     *  widening rings around the player (or the world spawn). */
    static void placeAskinSite(ServerPlayer player) {
        ServerLevel overworld = player.level().getServer().overworld();
        // Same origin rule as locateShop: the player's own position in the Overworld, otherwise
        // the Overworld respawn position.
        BlockPos from = player.level() == overworld
                ? player.blockPosition() : overworld.getRespawnData().pos();
        long t0 = System.nanoTime();
        java.util.List<int[]> candidates = new java.util.ArrayList<>();
        for (int attempt = 0; attempt < 1500 && candidates.size() < 24; attempt++) {
            // Three bands by attempt number. Tries 0-149 sample 150-300 blocks out, 150-499 sample
            // 300-600, and 500-1499 sample 600-1000, so later tries reach further when nearer ones
            // fail.
            double nearest = attempt < 150 ? 150.0 : attempt < 500 ? 300.0 : 600.0;
            double widen = attempt < 150 ? 150.0 : attempt < 500 ? 300.0 : 400.0;
            double angle = overworld.getRandom().nextDouble() * Math.PI * 2.0;
            double distance = nearest + overworld.getRandom().nextDouble() * widen;
            int x = from.getX() + (int) Math.round(Math.cos(angle) * distance);
            int z = from.getZ() + (int) Math.round(Math.sin(angle) * distance);
            // farFromShop passes whenever there is no shop marker yet, so the 100-block rule
            // applies only once the shop is known.
            if (flatBiomeAt(overworld, x, z)
                    && farFromShop(player, new net.minecraft.world.phys.Vec3(x, 0, z))) {
                candidates.add(new int[]{x, z});
            }
        }
        Arc6Quests.phase("askin candidates", t0);
        // Integer.MIN_VALUE as shopX switches off padSite's distance warning, so the zeros after
        // it are never read.
        padSite(player, "arc6.askin", candidates, Integer.MIN_VALUE, 0, 0, 0);
    }

    /** Levels a pad at one of the candidates and sets the marker there. A
     *  shopX of Integer.MIN_VALUE skips the distance-from-shop check. */
    private static void padSite(ServerPlayer player, String marker,
            java.util.List<int[]> candidates, int shopX, int shopZ, int minDist, int maxDist) {
        // The key is the UUID string followed by the marker name, e.g. "<uuid>arc6.askin", so each
        // player can have one search per marker at a time.
        String key = player.getUUID() + marker;
        // A duplicate request returns at once, before the candidate list is even looked at.
        if (!SITE_PENDING.add(key)) return;
        // With no candidates the key is released, so a later ensure can try again with fresh
        // random samples.
        if (candidates.isEmpty()) {
            BleachcraftMod.LOGGER.warn("Arc 6: no pad candidate for {}", marker);
            SITE_PENDING.remove(key);
            return;
        }
        Arc6Pad.search(player, candidates, feet -> {
            // The key is freed first, even when the search failed, so a later ensure may start a
            // new search.
            SITE_PENDING.remove(key);
            // Re-found by UUID because the callback can run after a relog; a player who has left
            // gets no marker.
            ServerPlayer now = player.level().getServer().getPlayerList().getPlayer(player.getUUID());
            if (now == null || feet == null) {
                BleachcraftMod.LOGGER.warn("Arc 6: no pad found for {}", marker);
                return;
            }
            if (shopX != Integer.MIN_VALUE) {
                double d = Math.hypot(feet.x - shopX, feet.z - shopZ);
                // An out-of-range distance is only logged; the marker is still set.
                if (d < minDist || d > maxDist) BleachcraftMod.LOGGER.warn(
                        "Arc 6: {} pad {} blocks from the shop (wanted {}-{})", marker, d, minDist, maxDist);
            }
            long p0 = System.nanoTime();
            QuestMarkers.set(StoryState.of(now), marker, "minecraft:overworld",
                    (int) Math.floor(feet.x), (int) Math.floor(feet.y), (int) Math.floor(feet.z));
            QuestService.sync(now);
            BleachcraftMod.LOGGER.info("Arc 6: {} pad levelled at {}", marker, BlockPos.containing(feet));
            // ensure now places the NPC at the new marker, and because the marker exists it starts
            // no further search.
            ensure(now);
            Arc6Quests.phase("pad markers+sync+ensure", p0);
        });
    }

    /** Urahara's standing spot inside the shop, local to the shop's first piece. */
    public static final BlockPos SHOP_INSIDE = new BlockPos(14, 1, 8);

    /** The storefront spot, local to the shop's first piece. */
    public static final BlockPos SHOP_FRONT = new BlockPos(12, 0, -4);

    /** Urahara's standing spot inside the generated shop: SHOP_INSIDE rotated
     *  with the first piece. Null if there is no valid start or no standing
     *  room near the spot. */
    public static net.minecraft.world.phys.@Nullable Vec3 insideShop(ServerLevel level,
            net.minecraft.world.level.levelgen.structure.Structure shop, BlockPos chunk) {
        // The block corner becomes chunk coordinates with >> 4; getChunk(x, z) loads that chunk to
        // full status if needed.
        StructureStart start = level.getChunk(chunk.getX() >> 4, chunk.getZ() >> 4)
                .getStartForStructure(shop);
        if (start == null || !start.isValid() || start.getPieces().isEmpty()) return null;
        // Only a jigsaw pool piece supplies the position and rotation used here; any other first
        // piece gives null.
        if (!(start.getPieces().getFirst()
                instanceof net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece piece)) {
            return null;
        }
        // Example: with rotation CLOCKWISE_90, SHOP_INSIDE (14, 1, 8) rotates to (-8, 1, 14)
        // before it is added to the piece's position; with NONE it is added unchanged.
        BlockPos at = piece.getPosition().offset(SHOP_INSIDE.rotate(piece.getRotation()));
        // Look up to three blocks up or down for two free blocks over a solid one.
        level.getChunk(at.getX() >> 4, at.getZ() >> 4);
        // Search order is the start block, then one below, one above, two below, two above, out to
        // three. Sign 0 only re-checks the start block at each dy.
        for (int dy = 0; dy <= 3; dy++) {
            for (int sign : new int[]{0, -1, 1}) {
                BlockPos feet = at.offset(0, sign * dy, 0);
                // A spot counts when the feet and head cells have no collision shape and the block
                // under the feet has one.
                if (level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                        && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                        && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()) {
                    return net.minecraft.world.phys.Vec3.atBottomCenterOf(feet);
                }
            }
        }
        return null;
    }

    /** Put the NPC at the shop's inside marker, facing the storefront marker. */
    private static void placeInShop(ServerPlayer player, String npcId) {
        // Both markers come from the player's story state; the door marker only sets the facing.
        QuestMarkers.Marker in = QuestMarkers.get(StoryState.of(player), "arc6.shop_inside");
        QuestMarkers.Marker door = QuestMarkers.get(StoryState.of(player), "arc6.shop");
        if (in == null) return;
        ServerLevel level = player.level().getServer().overworld();
        level.getChunk(in.x() >> 4, in.z() >> 4);
        // Yaw that faces the door is atan2(-dx, dz) in degrees. A door 5 blocks toward +z gives 0
        // (facing south); one 5 blocks toward +x gives -90 (facing east). Without a door marker
        // the NPC faces 0.
        float yaw = door == null ? 0.0F : (float) Math.toDegrees(
                Math.atan2(-(door.x() - in.x()), door.z() - in.z()));
        // Centres the NPC in the marker block; y is the marker's floored height.
        net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(
                in.x() + 0.5, in.y(), in.z() + 0.5);
        if (AcademyWorld.place(player, level, npcId, at, yaw) != null) {
            BleachcraftMod.LOGGER.info("Arc 6 NPC {} placed for {} inside the shop at {}",
                    npcId, player.getGameProfile().name(), BlockPos.containing(at));
        }
    }

    /** Ground level in front of the shop: SHOP_FRONT rotated with the first
     *  piece, or the middle of the chunk when there is no usable start. */
    static @Nullable Vec3 storefront(ServerLevel level, Structure structure, BlockPos chunkCorner) {
        StructureStart start = level.getChunk(chunkCorner.getX() >> 4, chunkCorner.getZ() >> 4)
                .getStartForStructure(structure);
        // Same first-piece test as insideShop. Example: CLOCKWISE_90 turns SHOP_FRONT (12, 0, -4)
        // into (4, 0, 12).
        if (start != null && start.isValid() && !start.getPieces().isEmpty()
                && start.getPieces().getFirst() instanceof PoolElementStructurePiece piece) {
            Rotation rotation = piece.getRotation();
            BlockPos at = piece.getPosition().offset(SHOP_FRONT.rotate(rotation));
            level.getChunk(at.getX() >> 4, at.getZ() >> 4);
            // The heightmap position is the first block above the ground, ignoring leaves, so the
            // spot stands on the terrain or floor of that column.
            return Vec3.atBottomCenterOf(level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at));
        }
        // Without a usable start, the chunk middle (corner + 8, + 8) is used instead.
        level.getChunk(chunkCorner.getX() >> 4, chunkCorner.getZ() >> 4);
        return Vec3.atBottomCenterOf(level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                chunkCorner.offset(8, 0, 8)));
    }

    /** True when the spot is at least 100 blocks from the shop marker, or
     *  there is no shop marker yet. */
    static boolean farFromShop(ServerPlayer player, net.minecraft.world.phys.Vec3 spot) {
        QuestMarkers.Marker shop = QuestMarkers.get(StoryState.of(player), "arc6.shop");
        if (shop == null) return true;
        double dx = spot.x - shop.x();
        double dz = spot.z - shop.z();
        // Squared distances avoid a square root. Example: dx 60 and dz 80 give 3600 + 6400 =
        // 10000, exactly 100 blocks, which passes.
        return dx * dx + dz * dz >= 100.0 * 100.0;
    }

    /** Biomes the shop may generate in; also used to pick pad sites. */
    private static final TagKey<Biome> FLAT_BIOMES =
            TagKey.create(Registries.BIOME,
                    Identifier.fromNamespaceAndPath("bleachcraft", "has_structure/urahara_shop"));

    /** Biome test from the noise source just above sea level, without loading
     *  any chunk. */
    static boolean flatBiomeAt(ServerLevel level, int x, int z) {
        // The sample height is sea level + 2, converted with QuartPos.fromBlock like x and z.
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome =
                level.getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(
                        net.minecraft.core.QuartPos.fromBlock(x),
                        net.minecraft.core.QuartPos.fromBlock(level.getSeaLevel() + 2),
                        net.minecraft.core.QuartPos.fromBlock(z),
                        level.getChunkSource().randomState().sampler());
        return biome.is(FLAT_BIOMES);
    }

    /** True when the spot is in a flat biome and the surface within 12 blocks
     *  varies by at most 3 blocks. Columns topped by logs are skipped. */
    static boolean flatBiome(ServerLevel level, net.minecraft.world.phys.Vec3 spot) {
        BlockPos at = BlockPos.containing(spot);
        if (!level.getBiome(at).is(FLAT_BIOMES)) return false;
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        // Samples a 9 by 9 grid, every third block from -12 to 12, loading each touched chunk
        // first so its heightmap is real.
        for (int dx = -12; dx <= 12; dx += 3) for (int dz = -12; dz <= 12; dz += 3) {
            level.getChunk((at.getX() + dx) >> 4, (at.getZ() + dz) >> 4);
            BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    at.offset(dx, 0, dz));
            // A column topped by a log is left out, so tree trunks do not count as terrain height.
            if (level.getBlockState(top.below()).is(BlockTags.LOGS)) continue;
            int y = top.getY();
            min = Math.min(min, y);
            max = Math.max(max, y);
        }
        // Example: heights 64 to 67 differ by 3 and pass; 64 to 68 fail. If every column was a
        // log, max stays at MIN_VALUE and the spot fails.
        return max != Integer.MIN_VALUE && max - min <= 3;
    }

    /** True when no fluid lies on or just under the surface within 8 blocks
     *  of the spot. */
    static boolean dry(ServerLevel level, net.minecraft.world.phys.Vec3 spot) {
        BlockPos at = BlockPos.containing(spot);
        // Checks a 9 by 9 grid, every second block within 8. Any fluid in the surface block or the
        // one under it rejects the spot, and unlike flatBiome no chunk is loaded first.
        for (int dx = -8; dx <= 8; dx += 2) for (int dz = -8; dz <= 8; dz += 2) {
            BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    at.offset(dx, 0, dz));
            if (!level.getFluidState(ground).isEmpty()
                    || !level.getFluidState(ground.below()).isEmpty()) return false;
        }
        return true;
    }

    /** Place the NPC at the marker unless the player already has him. Pad
     *  markers use the pad spot itself; other markers look for a safe spot
     *  nearby. */
    static void placeAtMarker(ServerPlayer player, String npcId, String marker, double offset) {
        // One NPC per id per player: an existing one is never moved here.
        if (AcademyWorld.has(player, npcId)) return;
        // Urahara stands inside the shop once its interior spot is known.
        if ("urahara".equals(npcId)
                && QuestMarkers.get(StoryState.of(player), "arc6.shop_inside") != null) {
            placeInShop(player, npcId);
            return;
        }
        QuestMarkers.Marker at = QuestMarkers.get(StoryState.of(player), marker);
        // No marker yet means nothing happens; a later ensure retries.
        if (at == null) return;
        ServerLevel level = player.level().getServer().overworld();
        level.getChunk(at.x() >> 4, at.z() >> 4);
        // Only these two markers are pads. Any other marker goes through OrderSites.safeSpot near
        // marker x + offset.
        boolean pad = marker.equals("arc6.askin") || marker.equals("arc6.yoruichi");
        // Example: Askin's pad at (100, 70, 200) with offset 0 gives (100.5, 70, 200.5); Candice
        // with offset 6 gives (103.5, 70, 200.5).
        net.minecraft.world.phys.Vec3 spot = pad
                ? new net.minecraft.world.phys.Vec3(at.x() + 0.5 + Math.min(offset, 3.0), at.y(), at.z() + 0.5)
                : OrderSites.safeSpot(level, at.x() + (int) offset, at.z(), 1.5,
                level.getRandom());
        // The facing is random from 0 to 360 degrees; a log line appears only when placement
        // returns an NPC.
        if (AcademyWorld.place(player, level, npcId, spot, level.getRandom().nextFloat() * 360F)
                != null) {
            BleachcraftMod.LOGGER.info("Arc 6 NPC {} placed for {} at {}",
                    npcId, player.getGameProfile().name(), BlockPos.containing(spot));
        }
    }

    // --------------------------------------------------------------------
    // The offer: the captain (or Haschwalth) meets the player in Soul
    // Society (or Silbern) and asks for an answer.
    // --------------------------------------------------------------------

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Waits 40 ticks after the change, then uses whatever dimension the re-found player is
            // in at that moment.
            later(player, 40, p -> arrive(p, p.level().dimension()));
        }
    }

    static void arrive(ServerPlayer player, ResourceKey<Level> dimension) {
        // Soul Society maps to the lieutenant quests and Silbern to the Schutzstaffel quests; any
        // other dimension gives null for both and nothing happens.
        String quest = dimension.equals(BleachDimensions.SOUL_SOCIETY)
                ? "shinigami_tenshintai/lieutenant"
                : dimension.equals(BleachDimensions.SILBERN)
                        ? "quincy_vollstandig/schutzstaffel" : null;
        String again = dimension.equals(BleachDimensions.SOUL_SOCIETY)
                ? "shinigami_tenshintai/lieutenant_again"
                : dimension.equals(BleachDimensions.SILBERN)
                        ? "quincy_vollstandig/schutzstaffel_again" : null;

        // The "again" quest takes precedence and returns early, and it also requires the player to
        // be in that dimension now.
        if (again != null && active(player, again)
                && player.level().dimension().equals(dimension)) {
            offerHere(player);
            return;
        }

        if (quest != null && active(player, quest)) {
            // If advancing "return" moves the quest on to "answer", the check below sees it and
            // opens the offer in the same call.
            if (objective(player, quest, "return")) {
                QuestService.advance(player, quest, "return", 1);
            }
            if (objective(player, quest, "answer")) {
                offerHere(player);
            }
        }
    }

    /** Mark where the offer waits: Haschwalth's courtyard in Silbern, the
     *  player's division in Soul Society, otherwise the dimension's spawn. */
    static void offerMarker(ServerPlayer player, ResourceKey<Level> dimension) {
        // No marker is set when the server has no level for this dimension.
        ServerLevel level = player.level().getServer().getLevel(dimension);
        if (level == null) return;
        // Starts from the respawn position; each override applies only to its own dimension, so at
        // most one replaces it.
        BlockPos spawn = level.getRespawnData().pos();

        net.minecraft.world.phys.Vec3 courtyard = dimension.equals(BleachDimensions.SILBERN)
                ? SilbernSpots.feet(level, SilbernSpots.COURTYARD_HASCHWALTH) : null;
        if (courtyard != null) {
            spawn = BlockPos.containing(courtyard);
        }
        net.minecraft.world.phys.Vec3 barracks = dimension.equals(BleachDimensions.SOUL_SOCIETY)
                ? SeireiteiSpots.feet(level, SeireiteiSpots.division(squad(player))) : null;
        if (barracks != null) {
            spawn = BlockPos.containing(barracks);
        }
        QuestMarkers.set(StoryState.of(player), "arc6.offer",
                dimension.identifier().toString(), spawn.getX(), spawn.getY(), spawn.getZ());
        QuestService.sync(player);
    }

    /** Present the offer: place Haschwalth or the captain at his fixed spot
     *  when it is known; otherwise bring him in front of the player and open
     *  the offer dialogue. */
    static void offerHere(ServerPlayer player) {
        // Nothing happens while any dialogue is open, so repeated arrival checks cannot stack
        // dialogues.
        if (Dialogues.active(player) || !(player.level() instanceof ServerLevel level)) return;
        boolean quincy = Factions.ofPlayer(player).main() == FactionIdentity.Faction.QUINCY;
        // retireToshiro runs for every non-Quincy player before the captain is handled.
        if (!quincy) StoryArcs.retireToshiro(player, true);
        // When a fixed spot is known, the NPC is kept there and the method returns without opening
        // the dialogue; the player must go to the marker.
        if (quincy && haschwalthInCourtyard(player)) return;
        if (!quincy && captainAtBarracks(player)) return;
        String npcId = quincy ? "arc6_haschwalth" : captainId(player);
        HumanNpcEntity npc = AcademyWorld.find(player, npcId);
        // If the NPC is missing, in another level or more than 12 blocks away, any copy with that
        // id is removed and a new one is placed 3.5 blocks in front of the player.
        if (npc == null || npc.level() != level || npc.distanceTo(player) > 12.0F) {
            AcademyWorld.remove(player, npcId::equals);
            // A spot 3.5 blocks ahead of the player, along the ground.
            net.minecraft.world.phys.Vec3 look = player.getLookAngle()
                    .multiply(1.0, 0.0, 1.0);
            // Flattening drops the vertical look. Looking straight up or down leaves a near-zero
            // vector, so +z is used instead.
            look = look.lengthSqr() < 0.0001 ? new net.minecraft.world.phys.Vec3(0, 0, 1)
                    : look.normalize();
            net.minecraft.world.phys.Vec3 at = OrderSites.safeSpot(level,
                    (int) Math.floor(player.getX() + look.x * 3.5),
                    (int) Math.floor(player.getZ() + look.z * 3.5),
                    1.0, level.getRandom());
            // Face the player.
            float yaw = (float) (Math.toDegrees(Math.atan2(
                    player.getZ() - at.z, player.getX() - at.x)) - 90.0);
            npc = AcademyWorld.place(player, level, npcId, at, yaw);
            if (npc == null) return;
            // The shunpo burst is shown only for a freshly placed NPC.
            arrivalVfx(level, npc, quincy);
        }
        // An effectively final copy for the lambda, since npc may have been reassigned above.
        HumanNpcEntity speaker = npc;
        // The dialogue opens 20 ticks later through later, with this NPC as speaker.
        later(player, 20, p -> Dialogues.open(p, quincy ? "arc6_haschwalth" : "arc6_captain", speaker));
    }

    /** Keeps Haschwalth at his courtyard spot in Silbern and the offer marker
     *  on it. False when the courtyard spot is unknown. */
    static boolean haschwalthInCourtyard(ServerPlayer player) {
        ServerLevel silbern = player.level().getServer().getLevel(BleachDimensions.SILBERN);
        net.minecraft.world.phys.Vec3 at = silbern == null ? null
                : SilbernSpots.feet(silbern, SilbernSpots.COURTYARD_HASCHWALTH);
        if (at == null) return false;
        QuestMarkers.Marker marker = QuestMarkers.get(StoryState.of(player), "arc6.offer");
        // Only x and z are compared, so a marker that differs only in height is left as it is.
        if (marker == null || marker.x() != (int) Math.floor(at.x) || marker.z() != (int) Math.floor(at.z)) {
            QuestMarkers.set(StoryState.of(player), "arc6.offer", silbern.dimension().identifier().toString(),
                    (int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
            QuestService.sync(player);
        }
        HumanNpcEntity npc = AcademyWorld.find(player, "arc6_haschwalth");
        // Within 4 blocks of the spot in Silbern counts as in place.
        if (npc != null && npc.level() == silbern && npc.position().distanceTo(at) <= 4.0) {
            return true;
        }
        // Any existing copy is removed before placing again; true is returned whatever place gives
        // back.
        AcademyWorld.remove(player, id -> "arc6_haschwalth".equals(id));
        AcademyWorld.place(player, silbern, "arc6_haschwalth", at, SilbernSpots.COURTYARD_HASCHWALTH.yaw());
        return true;
    }

    /** Keeps the player's captain at his division's spot in the Seireitei and
     *  the offer marker on it. False when the spot is unknown. */
    static boolean captainAtBarracks(ServerPlayer player) {
        ServerLevel soulSociety = player.level().getServer().getLevel(BleachDimensions.SOUL_SOCIETY);
        SeireiteiSpots.Spot spot = SeireiteiSpots.division(squad(player));
        Vec3 at = soulSociety == null ? null : SeireiteiSpots.feet(soulSociety, spot);
        if (at == null) return false;
        QuestMarkers.Marker marker = QuestMarkers.get(StoryState.of(player), "arc6.offer");
        if (marker == null || marker.x() != (int) Math.floor(at.x) || marker.z() != (int) Math.floor(at.z)) {
            QuestMarkers.set(StoryState.of(player), "arc6.offer", soulSociety.dimension().identifier().toString(),
                    (int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
            QuestService.sync(player);
        }
        // Same rules as haschwalthInCourtyard, with the NPC id taken from the player's squad and
        // the yaw from the division spot.
        String npcId = captainId(player);
        HumanNpcEntity npc = AcademyWorld.find(player, npcId);
        if (npc != null && npc.level() == soulSociety && npc.position().distanceTo(at) <= 4.0) {
            return true;
        }
        AcademyWorld.remove(player, npcId::equals);
        AcademyWorld.place(player, soulSociety, npcId, at, spot.yaw());
        return true;
    }

    static int squad(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        // 0 when the player has no variable data.
        return vars == null ? 0 : vars.Squad;
    }

    /** Is the speaker the captain of the given squad? */
    static boolean isOwnCaptain(int squad, String speakerId) {
        return Arc6Captains.forSquad(squad).id().equals(speakerId);
    }

    static String captainId(ServerPlayer player) {
        return Arc6Captains.forSquad(squad(player)).id();
    }

    /** A shunpo burst when a captain arrives; Haschwalth gets none. */
    static void arrivalVfx(ServerLevel level, HumanNpcEntity npc, boolean schatten) {
        // The flag is true for Haschwalth (see offerHere), who gets no effect.
        if (!schatten) {
            net.mcreator.bleachcraft.ability.flashstep.FlashstepEffekseerVfx.emitDashStart(
                    npc, npc.getLookAngle(), net.mcreator.bleachcraft.ability.flashstep
                            .FlashstepEffekseerVfx.Style.SHUNPO);
        }
    }

    static void answerOffer(ServerPlayer player, boolean yes, net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity speaker) {
        boolean quincy = Factions.ofPlayer(player).main() == FactionIdentity.Faction.QUINCY;
        StoryState state = StoryState.of(player);
        if (yes) {
            // Yes sets accepted and clears declined; no only sets declined and leaves accepted as
            // it was. Each flag set to true passes through onStoryChange: accepted schedules
            // reconcile, declined schedules tryStart.
            state.setFlag(quincy ? "quincy.schutzstaffel.accepted" : "shinigami.lieutenant.accepted", true);
            state.setFlag(quincy ? "quincy.schutzstaffel.declined" : "shinigami.lieutenant.declined", false);
        } else {
            state.setFlag(quincy ? "quincy.schutzstaffel.declined" : "shinigami.lieutenant.declined", true);
        }
        // Reported under "arc6.offer_answered" whatever the answer was.
        QuestService.onInteract(player, "arc6.offer_answered");
        // reconcile also runs at once here, on top of the delayed call that an accepted flag
        // schedules.
        RaceProgression.reconcile(player);
        if (speaker instanceof HumanNpcEntity npc) {
            // The speaking NPC leaves 10 ticks after the answer.
            later(player, 10, p -> leave(p, npc));
        }
        if (yes) {
            // The closing message follows 80 ticks later, and only for a yes.
            later(player, 80, p -> p.sendSystemMessage(Component.translatableWithFallback(
                    "bleachcraft.arc6.story_end",
                    "That is the end of the story for now. More is on the way.")
                    .withStyle(ChatFormatting.GRAY)));
        }
    }

    /** The NPC leaves: a shunpo burst unless it is Haschwalth, then despawn. */
    static void leave(ServerPlayer player, HumanNpcEntity npc) {
        // NPCs that are dead or not on a server level are ignored.
        if (!(npc.level() instanceof ServerLevel) || !npc.isAlive()) return;
        boolean schatten = "arc6_haschwalth".equals(npc.npcId());
        if (!schatten) {
            FlashstepEffekseerVfx.emitDashStart(npc, npc.getLookAngle(), FlashstepEffekseerVfx.Style.SHUNPO);
        }
        // Only the id is captured. Removal goes through AcademyWorld.remove by id 2 ticks after
        // the burst is emitted.
        String id = npc.npcId();
        later(player, 2, p -> AcademyWorld.remove(p, id::equals));
    }

    // --------------------------------------------------------------------
    // Helpers.
    // --------------------------------------------------------------------

    static boolean active(ServerPlayer player, String questId) {
        QuestConditions.State state = QuestService.state(player, questId);
        // READY counts as active too, so ensure keeps a quest's markers and NPCs in either state.
        return state == QuestConditions.State.ACTIVE || state == QuestConditions.State.READY;
    }

    static boolean anyActive(ServerPlayer player, String... ids) {
        // Returns false when no ids are given.
        for (String id : ids) if (active(player, id)) return true;
        return false;
    }

    static boolean objective(ServerPlayer player, String questId, String objective) {
        // The current objective must equal the given name exactly; the quest must also be active
        // or ready.
        return active(player, questId)
                && objective.equals(QuestService.currentObjective(player, questId));
    }

    /** The level an opening quest still needs, parsed from its own gate. */
    static int levelGate(QuestDefinition quest) {
        // Example: gates "10" and " 15 " give 15; a non-numeric value is skipped, and no gate
        // gives 0, which tryStart reads as "no level message".
        int level = 0;
        for (QuestCondition condition : quest.prerequisites()) {
            if (!"level_at_least".equals(condition.type())) continue;
            try {
                level = Math.max(level, Integer.parseInt(condition.arg("value").trim()));
            } catch (RuntimeException ignored) {
            }
        }
        return level;
    }

    /** The same prerequisites with the level gate held back — so the message
     *  is only said when the level is the ONLY thing in the way. */
    static List<QuestCondition> withoutLevel(QuestDefinition quest) {
        List<QuestCondition> out = new java.util.ArrayList<>();
        for (QuestCondition condition : quest.prerequisites()) {
            // Keeps the order and drops only level_at_least conditions.
            if (!"level_at_least".equals(condition.type())) out.add(condition);
        }
        return out;
    }

    private static void tellLevel(ServerPlayer player, String questId, int level) {
        StoryState state = StoryState.of(player);
        // Example: "quincy_vollstandig/patrol" becomes the flag
        // "story_arcs.level_told.quincy_vollstandig.patrol". Once set, this quest's message is
        // never sent to the player again.
        String told = "story_arcs.level_told." + questId.replace('/', '.');
        if (state.flag(told)) return;
        state.setFlag(told, true);
        // The %s is filled with the level number.
        player.sendSystemMessage(Component.translatableWithFallback(
                        "bleachcraft.arc.level_gate",
                        "Reach level %s to continue. Spend your souls at a Reishi Bonfire.",
                        level)
                .withStyle(ChatFormatting.GOLD));
    }

    /** Run a server action later by ticks, re-finding the player so a relog
     *  in between is harmless. */
    static void later(ServerPlayer player, int ticks, Consumer<net.minecraft.server.level.ServerPlayer> action) {
        // Scheduled on the Overworld's scheduler, whatever dimension the player is in.
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        java.util.UUID id = player.getUUID();
        KendoScheduler.runLater(server.overworld(), ticks, () -> {
            // The action is skipped if the player is offline or dead when it runs; a player who
            // relogged is found again under the same UUID.
            net.minecraft.server.level.ServerPlayer now = server.getPlayerList().getPlayer(id);
            if (now != null && now.isAlive()) action.accept(now);
        });
    }
}

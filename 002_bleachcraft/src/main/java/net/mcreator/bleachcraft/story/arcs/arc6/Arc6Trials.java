package net.mcreator.bleachcraft.story.arcs.arc6;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruBankaiServer;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMoves;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.shinso.ShinsoBankaiServer;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMoves;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.entity.TenshintaiEntity;
import net.mcreator.bleachcraft.entity.VollstandigPillarEntity;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.TutorialCuePayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.arcs.TrialAwakening;
import net.mcreator.bleachcraft.story.arcs.hear.HearArc;
import net.mcreator.bleachcraft.story.arcs.inner.InnerWorldEntryPayload;
import net.mcreator.bleachcraft.story.arcs.inner.InnerWorldVisits;
import net.mcreator.bleachcraft.story.arcs.inner.SpiritIdentity;
import net.mcreator.bleachcraft.story.arcs.inner.SpiritLooks;
import net.mcreator.bleachcraft.story.arcs.seat.Tournament;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.ArcBrains;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcGenerator;
import net.mcreator.bleachcraft.story.npc.human.ShadowTrialBrain;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.arena.BattleArenaSites;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaGuard;
import net.mcreator.bleachcraft.world.inner.InnerWorldBorder;
import net.mcreator.bleachcraft.world.inner.InnerWorldSlots;
import net.mcreator.bleachcraft.world.inner.InnerWorldThemeCatalog;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoStageDissolve;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The Arc 6 trials. The shinigami trial runs in the player's inner world: find the real zanpakuto
 * among the scattered swords while strength drains, then fight the spirit's bankai until it kneels.
 * The quincy trial runs in the Silbern arena: defeat ten shadows within ten minutes. This class owns
 * the trial source, the trials themselves and the return home.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class Arc6Trials {
    /**
     * Tag on every trial prop: onInteract consumes clicks on it, and onJoin refuses it unless
     * OWNED lists it.
     */
    public static final String PROP_TAG = "bc_arc6_prop";
    /**
     * Persistent-data key holding the owner's UUID string, compared with the clicking player.
     */
    public static final String OWNER_KEY = "bc_arc6_owner";
    /** Marker naming the place to send the player back to when the trial ends. */
    public static final String RETURN_MARKER = "arc6.return";

    /** Swords scattered across the field for the shinigami trial. */
    public static final int SWORDS = 25;
    /** Share of the player's max health drained each second while searching. */
    public static final float DRAIN_SHARE = 0.005f;
    /** Share of the player's max health healed when the bankai fight begins. */
    public static final float HEAL_SHARE = 0.30f;
    /** Spirit health share at which it kneels. */
    public static final float KNEEL_SHARE = 0.05f;

    /** Shadows to defeat in the quincy trial. */
    public static final int SHADOWS = 10;
    /** Time limit of the quincy trial, in seconds (ten minutes). */
    public static final int SHADOW_SECONDS = 600;
    /** Seated meditation to return after a failed or quit trial. */
    public static final int MEDITATE_SECONDS = 60;
    /** Least time the spirit stays rooted through a shared bankai release, in ticks. */
    public static final int ROOT_TICKS = 60;

    /**
     * TENSHINTAI is the shinigami sword-and-bankai trial; SHADOWS is the quincy hunt.
     */
    enum Kind { TENSHINTAI, SHADOWS }

    /** Live trial phases. */
    enum Phase {
        ARRIVED,    // walking in, scene active
        SEARCH,     // the swords, or the shadow hunt
        BANKAI,     // spar until the kneel
        KNEEL,      // the bow beat
        BURN,       // the closing text before the return
        LOST        // retry or quit
    }

    /** State of one player's live trial. */
    static final class Trial {
        final Kind kind;
        /**
         * The dimension the trial is bound to; leaving it interrupts the trial.
         */
        final ResourceKey<Level> level;
        Phase phase = Phase.ARRIVED;
        Vec3 spawn = Vec3.ZERO;
        Vec3 spiritHome = Vec3.ZERO;
        /**
         * Faces the spirit's home in the inner world; 0 in the arena.
         */
        float spawnYaw;
        /** The zanpakuto spirit NPC. */
        @Nullable UUID spirit;
        /** The live shadow (quincy), with its summoned pillar kept for later cleanup. */
        @Nullable UUID shadow;
        /**
         * collapse clears it, so later collapses do nothing.
         */
        @Nullable UUID pillar;
        /** Scatter props (item display + interaction pairs) flattened, plus the real one's id. */
        final java.util.List<UUID> props = new java.util.ArrayList<>();
        /**
         * The interaction's id, not the display's, since only interactions take clicks.
         */
        @Nullable UUID realSword;
        /** Overworld tick from which the player's weapon is kept sheathed. */
        long lockAt;
        /** When the trial was entered, in level ticks and wall-clock milliseconds. */
        long enterTick;
        /**
         * Wall-clock entry time, for the real minutes in record.
         */
        long enterMs;
        /** Trial deadline for the ten-minute countdown, in level game time. */
        long deadline;
        /**
         * Reset on retry; reaching SHADOWS wins the hunt.
         */
        int shadowsDown;
        /**
         * Bumped at each bankai start.
         */
        int bankaiRun;
        /**
         * Replaced on each search and each shadows retry.
         */
        @Nullable ServerBossEvent bar;

        Trial(Kind kind, ResourceKey<Level> level) {
            this.kind = kind;
            this.level = level;
        }
    }

    /**
     * Live trials by player id, in memory only, so a restart drops them.
     */
    private static final Map<UUID, Trial> LIVE = new HashMap<>();
    private static final Map<UUID, java.util.List<UUID>> SOURCES = new HashMap<>();
    /**
     * Ids of props and trial NPCs spawned this session; onJoin refuses tagged props missing here.
     */
    private static final java.util.Set<UUID> OWNED = new java.util.HashSet<>();
    /**
     * Presence alone marks a player as waiting; the value holds nothing.
     */
    private static final Map<UUID, Meditation> MEDITATING = new HashMap<>();
    private static boolean registered;

    /** Waiting to meditate back into a trial after leaving or losing one. */
    private static final class Meditation {}

    /** True while the player has a live trial or is waiting to meditate back into one. */
    public static boolean busy(ServerPlayer player) {
        // A null player is never busy.
        return player != null
                && (LIVE.containsKey(player.getUUID()) || MEDITATING.containsKey(player.getUUID()));
    }

    private Arc6Trials() {}

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        register();
    }

    /**
     * Synchronized and guarded, so the dialogue actions and the meditation provider are registered
     * once, however often this is called.
     */
    static synchronized void register() {
        if (registered) return;
        registered = true;
        DialogueActions.register("arc6_trial_start", (player, args, context) -> {
            if (player != null) startSearch(player);
        });
        DialogueActions.register("arc6_trial_kneeled", (player, args, context) -> {
            if (player != null) burn(player);
        });
        DialogueActions.register("arc6_trial_retry", (player, args, context) -> {
            if (player != null) retry(player);
        });
        DialogueActions.register("arc6_trial_quit", (player, args, context) -> {
            if (player != null) quit(player);
        });
        net.mcreator.bleachcraft.story.arcs.inner.Meditation.addProvider(Arc6Trials::reentry);
    }

    /** Offers the meditation that re-enters the trial, while the trial quest is still active. */
    static net.mcreator.bleachcraft.story.arcs.inner.Meditation.@Nullable Spec reentry(
            ServerPlayer player) {
        // Offered only to a player waiting in MEDITATING with no live trial.
        if (player == null || LIVE.containsKey(player.getUUID())
                || !MEDITATING.containsKey(player.getUUID())) return null;
        boolean quincy = quincy(player);
        String active = quincy
                ? "quincy_vollstandig/shadows"
                : "shinigami_tenshintai/blade";
        if (!Arc6Quests.active(player, active)) return null;
        return new net.mcreator.bleachcraft.story.arcs.inner.Meditation.Spec(
                "arc6.reentry",
                net.mcreator.bleachcraft.story.arcs.inner.Meditation.Variant.PLAIN,
                quincy
                        ? net.mcreator.bleachcraft.story.arcs.inner.Meditation.Pose.KNEEL
                        : net.mcreator.bleachcraft.story.arcs.inner.Meditation.Pose.SIT,
                MEDITATE_SECONDS, "bleachcraft.arc6.trial.meditating",
                (who, spec) -> begin(who));
    }

    /** Plants the trial source a couple of blocks in front of the giver, or of the player if none. */
    static void placeSource(ServerPlayer player, @Nullable Entity speaker) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // Any earlier source of this player goes first, so a player has at most one.
        removeSource(player);
        boolean quincy = quincy(player);
        Entity anchor = speaker != null ? speaker : player;
        // Flattened to the horizontal. A look straight up or down leaves almost nothing, and +Z is
        // used instead.
        Vec3 look = anchor.getLookAngle().multiply(1, 0, 1);
        look = look.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : look.normalize();
        // 2.5 blocks ahead, then set to the ground height at that spot.
        Vec3 at = anchor.position().add(look.scale(2.5));
        at = new Vec3(at.x,
                level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        net.minecraft.core.BlockPos.containing(at)).getY(), at.z);
        java.util.List<UUID> ids = new java.util.ArrayList<>();
        // The doll faces the way the speaker does, or toward the player without one.
        float yaw = speaker != null ? speaker.getYRot() : player.getYRot() + 180f;
        // Quincy: a flat 2.6 by 2.6 black slab 0.04 high. Shinigami: the doll entity.
        Entity body = quincy
                ? blockDisplay(level, at, "minecraft:black_concrete", 2.6f, 0.04f, 2.6f, player)
                : prop(level, BleachEntities.TENSHINTAI.get(), new CompoundTag(), at, yaw, player);
        // A failed spawn is skipped, so the list may hold fewer than two ids.
        if (body != null) ids.add(body.getUUID());
        // The clickable box over the source: flat for the pool, tall for the doll.
        Entity click = interaction(level, at, quincy ? 2.6f : 1.4f, quincy ? 0.6f : 2.2f, player);
        if (click != null) ids.add(click.getUUID());
        // removeSource later discards exactly these ids.
        SOURCES.put(player.getUUID(), ids);
    }

    private static void removeSource(ServerPlayer player) {
        java.util.List<UUID> ids = SOURCES.remove(player.getUUID());
        if (ids == null) return;
        for (UUID id : ids) discard(player.level().getServer(), id, true);
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Entity target = event.getTarget();
        if (!target.entityTags().contains(PROP_TAG)) return;
        // Cancelled before the owner check, so any player's click on any trial prop is consumed.
        event.setCanceled(true);
        event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        // Only the owner's clicks go on, matched against the UUID string stored at spawn.
        if (!player.getUUID().toString().equals(target.getPersistentData().getStringOr(OWNER_KEY, ""))) return;
        clicked(player, target);
    }

    private static void clicked(ServerPlayer player, Entity target) {
        java.util.List<UUID> source = SOURCES.get(player.getUUID());
        // A source click is handled before the trial's swords.
        if (source != null && source.contains(target.getUUID())) { pour(player); return; }
        Trial trial = LIVE.get(player.getUUID());
        // Swords answer only during SEARCH; clicks in other phases are dropped.
        if (trial == null || trial.phase != Phase.SEARCH) return;
        if (trial.props.contains(target.getUUID())) sword(player, trial, target);
    }

    /** The pour beat: the source goes, and the trial begins. Only while the quest's pour
     *  objective is open. */
    static void pour(ServerPlayer player) {
        String quest = quincy(player) ? "quincy_vollstandig/shadows" : "shinigami_tenshintai/blade";
        // Without the open pour objective nothing happens, and the source stays.
        if (!Arc6Quests.objective(player, quest, "pour")) return;
        // A busy arena leaves the source standing, so the pour can be tried again.
        if (quincy(player) && shadowsArenaBusy(player)) return;
        // The source goes only once the trial can begin; the doll dissolves instead of vanishing.
        java.util.List<UUID> source = SOURCES.get(player.getUUID());
        if (source != null && player.level() instanceof ServerLevel level) {
            // Iterates a copy, since matched ids are removed from the list inside the loop.
            for (UUID id : java.util.List.copyOf(source)) {
                if (level.getEntity(id) instanceof TenshintaiEntity doll) {
                    doll.dissolve();
                    // Taken off the list and out of OWNED, so removeSource below does not discard
                    // the dissolving doll. The rest of the source goes at once.
                    source.remove(id);
                    OWNED.remove(id);
                }
            }
        }
        removeSource(player);
        StoryState.of(player).setFlag(
                quincy(player) ? "quincy_vollstandig.pool_used" : "shinigami_tenshintai.tenshintai_used", true);
        QuestService.onInteract(player, "arc6.pour");
        // Only the shinigami entry plays the inner-world swirl.
        begin(player, !quincy(player));
    }

    /** Enters the trial without the swirl, as after a meditation. */
    static void begin(ServerPlayer player) { begin(player, false); }

    static void begin(ServerPlayer player, boolean cutscene) {
        // One live trial per player; a second entry is ignored.
        if (LIVE.containsKey(player.getUUID())) return;
        boolean quincy = quincy(player);
        // The arena holds one shadows trial at a time.
        if (quincy && shadowsArenaBusy(player)) return;
        // Entering clears any pending meditation, which withdraws the reentry offer.
        MEDITATING.remove(player.getUUID());
        StoryState state = StoryState.of(player);
        // Every entry counts as an attempt; retry() adds one for a retry in place.
        state.add((quincy ? "vollstandig_trial" : "bankai_trial") + ".attempts", 1);
        // Keep an existing return point when entering again from inside a trial place.
        if (QuestMarkers.get(state, RETURN_MARKER) == null || !inTrialPlace(player)) {
            QuestMarkers.set(state, RETURN_MARKER, player.level().dimension().identifier().toString(),
                    player.getBlockX(), player.getBlockY(), player.getBlockZ());
        }
        // The swirl plays only for a shinigami entry with the cutscene asked for; every other
        // entry gets the plain fade.
        boolean swirl = cutscene && !quincy;
        if (swirl) {
            int rgb = SpiritIdentity.of(element(player)).reiatsuRgb();
            PacketDistributor.sendToPlayer(player, InnerWorldEntryPayload.start(rgb));
        } else {
            PacketDistributor.sendToPlayer(player, TutorialCuePayload.fade(12, 18, 24));
        }
        // 40 ticks under the swirl, 12 under the fade, before the player is moved.
        int wait = swirl ? 40 : 12;
        BlockPos target = quincy ? shadowsArrival() : innerArrival(player);
        ServerLevel targetLevel = player.level().getServer().getLevel(
                quincy ? BattleArenaSites.SILBERN.dimension() : BleachDimensions.INNER_WORLD);
        // Runs once the wait is over; enterShadows and enterInnerWorld create the trial
        // themselves.
        java.util.function.Consumer<ServerPlayer> enter = who -> {
            if (quincy) enterShadows(who); else enterInnerWorld(who);
            if (swirl) PacketDistributor.sendToPlayer(who, InnerWorldEntryPayload.arrival());
        };
        if (target != null && targetLevel != null) {
            // Enter once the arrival chunks are loaded.
            SitePreload.afterLoaded(player, targetLevel, target, wait, enter);
        } else {
            // Without a known arrival point or loaded level, the entry simply runs after the wait.
            Arc6Quests.later(player, wait, enter);
        }
    }

    /** True, with a message to the player, when another shadows trial or a tournament bout holds
     *  the Silbern arena. */
    private static boolean shadowsArenaBusy(ServerPlayer player) {
        // Held when another player runs a shadows trial or a tournament bout uses the arena.
        boolean busy = shadowsHeldByOther(player.getUUID())
                || Tournament.arenaBusy(BattleArenaSites.SILBERN, player.getUUID());
        if (busy) {
            player.sendSystemMessage(Component.translatableWithFallback(
                    "bleachcraft.arc6.shadows.arena_busy",
                    "Another bout is under way in the arena. Try again when it is over.")
                    .withStyle(ChatFormatting.GOLD), true);
        }
        return busy;
    }

    /** True when another player has a live shadows trial. */
    public static boolean shadowsHeldByOther(UUID except) {
        for (java.util.Map.Entry<UUID, Trial> live : LIVE.entrySet()) {
            // The caller's own trial does not count.
            if (live.getValue().kind == Kind.SHADOWS && !live.getKey().equals(except)) return true;
        }
        return false;
    }

    /** The shadows trial arrival: twenty blocks north of the arena centre. */
    private static BlockPos shadowsArrival() {
        BattleArenaSites.Site site = BattleArenaSites.SILBERN;
        // Y is 0 here; enterShadows reads the ground height itself.
        return new BlockPos(site.centreX(), 0, site.centreZ() - 20);
    }

    private static @Nullable BlockPos innerArrival(ServerPlayer player) {
        PlacedArena arena = innerArena(player);
        return arena == null ? null : net.minecraft.core.BlockPos.containing(
                InnerWorldVisits.spawn(arena, false));
    }

    private static @Nullable PlacedArena innerArena(ServerPlayer player) {
        String themeId = InnerWorldVisits.themeFor(player, element(player));
        // An unknown theme falls back to "zangetsu".
        if (InnerWorldThemeCatalog.byId(themeId) == null) themeId = "zangetsu";
        // A claimed slot comes first; without one, the theme's shared arena is used. finish and
        // interrupt release the slot.
        PlacedArena arena = InnerWorldSlots.claim(player.getUUID(), themeId);
        return arena != null ? arena : InnerWorldVisits.arenaOf(themeId);
    }

    private record Return(ServerLevel level, QuestMarkers.Marker at) {}

    private static Return returnTarget(ServerPlayer player) {
        QuestMarkers.Marker back = QuestMarkers.get(StoryState.of(player), RETURN_MARKER);
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        ServerLevel level = null;
        // Markers store the dimension as its id string, matched against each loaded level.
        if (back != null) for (ServerLevel each : server.getAllLevels()) {
            if (each.dimension().identifier().toString().equals(back.dimension())) level = each;
        }
        // A missing marker or an unloaded dimension falls back to the overworld spawn.
        if (level == null || back == null) {
            level = server.overworld();
            BlockPos spawn = level.getRespawnData().pos();
            back = new QuestMarkers.Marker("minecraft:overworld", spawn.getX(), spawn.getY(), spawn.getZ());
        }
        return new Return(level, back);
    }

    /** True inside the inner world or during a live trial. */
    private static boolean inTrialPlace(ServerPlayer player) {
        return player.level().dimension().equals(
                net.mcreator.bleachcraft.world.BleachDimensions.INNER_WORLD)
                || LIVE.containsKey(player.getUUID());
    }

    /** Opens the shinigami trial in the player's inner-world arena; the spirit appears across the
     *  arena shortly after. */
    static void enterInnerWorld(ServerPlayer player) {
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        ServerLevel inner = server.getLevel(BleachDimensions.INNER_WORLD);
        if (inner == null) { player.sendSystemMessage(Component.literal("The inner world is not loaded.")); return; }
        PlacedArena arena = innerArena(player);
        // Without an arena nothing is entered, and the player stays where they are.
        if (arena == null) return;
        Trial trial = new Trial(Kind.TENSHINTAI, inner.dimension());
        trial.spawn = InnerWorldVisits.spawn(arena, false);
        trial.spiritHome = InnerWorldVisits.spawn(arena, true);
        trial.spawnYaw = InnerWorldVisits.yawToward(trial.spawn, trial.spiritHome);
        // Load both ends of the arena.
        inner.getChunk(net.minecraft.core.BlockPos.containing(trial.spawn));
        inner.getChunk(net.minecraft.core.BlockPos.containing(trial.spiritHome));
        trial.enterTick = inner.getGameTime();
        trial.enterMs = System.currentTimeMillis();
        // Registered before the teleport. onDimension then finds the destination equal to
        // trial.level and leaves the trial alone.
        LIVE.put(player.getUUID(), trial);
        InnerWorldBorder.open(inner);
        InnerWorldArenaGuard.allowCrossing(player);
        player.teleportTo(inner, trial.spawn.x, trial.spawn.y, trial.spawn.z, java.util.Set.of(),
                trial.spawnYaw, 0.0f, true);
        // The spirit appears half a second after arrival.
        Arc6Quests.later(player, 10, who -> spawnSpirit(who, trial));
    }

    private static void spawnSpirit(ServerPlayer player, Trial trial) {
        ServerLevel level = player.level().getServer().getLevel(trial.level);
        // A stale callback stops once the trial is ended or replaced.
        if (level == null || LIVE.get(player.getUUID()) != trial) return;
        Entity entity = StoryNpcPlacement.spawn(level, net.mcreator.bleachcraft.story.npc.StoryNpcs.byId("zanpakuto_spirit"),
                trial.spiritHome,
                InnerWorldVisits.yawToward(trial.spiritHome, trial.spawn),
                player.getUUID());
        if (!(entity instanceof HumanNpcEntity spirit)) {
            // A failed spawn is retried every second while the trial is live.
            Arc6Quests.later(player, 20, who -> spawnSpirit(who, trial));
            return;
        }
        trial.spirit = spirit.getUUID();
        OWNED.add(spirit.getUUID());
        ArcBrains.spirit(spirit, ArcBrains.SpiritStage.IDLE, 1.0f);
        String element = element(player);
        SpiritIdentity identity = SpiritIdentity.of(element);
        ArcBrains.spiritIdentity(spirit, SpiritLooks.dress(Arc6Npcs.SPIRIT_LOOK, identity),
                SpiritLooks.shikaiSword(player, element), net.minecraft.network.chat.Component.literal("???"));
        ArcBrains.spiritKit(spirit, identity.kit());
        player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc6.trial.arrive",
                "Your zanpakuto spirit waits across the arena.").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    /** Dialogue action: begins the sword search. */
    static void startSearch(ServerPlayer player) {
        Trial trial = LIVE.get(player.getUUID());
        // Only from ARRIVED, so a repeated dialogue action cannot restart the search.
        if (trial == null || trial.kind != Kind.TENSHINTAI || trial.phase != Phase.ARRIVED) return;
        search(player, trial);
    }

    /** Scatters the swords, arms the spirit, and shouts the rules once. No dialogue mid-fight. */
    private static void search(ServerPlayer player, Trial trial) {
        ServerLevel level = player.level().getServer().getLevel(trial.level);
        HumanNpcEntity spirit = spirit(player, trial);
        // Without a loaded level or a live spirit, the search does not begin and the phase stays.
        if (level == null || spirit == null) return;
        trial.phase = Phase.SEARCH;
        // Swords from an earlier search are cleared, so a retry starts on a fresh field.
        clearProps(level.getServer(), trial);
        double cx = (trial.spawn.x + trial.spiritHome.x) / 2.0;
        double cz = (trial.spawn.z + trial.spiritHome.z) / 2.0;
        // Picks which of the SWORDS indices shows the player's own blade.
        int real = level.getRandom().nextInt(SWORDS);
        ItemStack own = ownSword(player);
        for (int i = 0; i < SWORDS; i++) {
            Vec3 at = null;
            for (int tries = 0; tries < 12 && at == null; tries++) {
                // Swords land in a 104-block square, 52 blocks each way from the point midway
                // between the spawn and the spirit's home.
                double x = cx + (level.getRandom().nextDouble() * 2.0 - 1.0) * 52.0;
                double z = cz + (level.getRandom().nextDouble() * 2.0 - 1.0) * 52.0;
                // Spots within 6 blocks of the spawn on both axes are skipped, and the try still
                // counts.
                if (Math.abs(x - trial.spawn.x) < 6.0 && Math.abs(z - trial.spawn.z) < 6.0) continue;
                // The last three of the twelve tries accept ground over fluid.
                at = groundAt(level, x, z, tries >= 9);
            }
            // A sword with no spot after twelve tries is left out, so fewer than SWORDS may
            // appear.
            if (at == null) continue;
            // Without a weapon in the slot, the real sword also shows a generated katana, like the
            // fakes.
            ItemStack shown = (i == real && !own.isEmpty()) ? own : fakeSword(level.getRandom().nextLong());
            Entity sword = swordDisplay(level, at, level.getRandom().nextFloat() * 360.0f, player, shown);
            Entity click = interaction(level, at, 0.9f, 1.6f, player);
            // A half-placed pair is not tracked or counted.
            if (sword == null || click == null) continue;
            trial.props.add(sword.getUUID());
            trial.props.add(click.getUUID());
            // If the real sword's spot could not be placed, the next placed sword stands in for it.
            if (i == real || (trial.realSword == null && i > real)) {
                trial.realSword = click.getUUID();
            }
        }
        // A new bar for each search; lose takes the player off the old one.
        trial.bar = new ServerBossEvent(UUID.randomUUID(),
                net.minecraft.network.chat.Component.translatable("bossbar.bleachcraft.captain.spirit", spirit.getName()),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        trial.bar.addPlayer(player);
        ArcBrains.spirit(spirit, ArcBrains.SpiritStage.SEARCH, 1.0f);
        spirit.spar(player);
        // A drawn blade burns away first; the sheathe lock starts once it is gone.
        boolean drawn = net.mcreator.bleachcraft.WeaponDrawStateManager.isDrawn(player.getUUID());
        if (drawn) ZanpakutoStageDissolve.burnAway(player, 0, BURN_TICKS);
        // Uses the overworld clock because tickTrial compares lockAt against overworld game time,
        // not the inner world's.
        trial.lockAt = level.getServer().overworld().getGameTime()
                + (drawn ? BURN_TICKS : 0);
        player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc6.trial.search",
                "Find the real zanpakuto among the swords. Your strength is draining.")
                .withStyle(ChatFormatting.GOLD));
    }

    /** A click on a scattered sword: a fake sinks away, the real one starts the bankai fight. */
    private static void sword(ServerPlayer player, Trial trial, Entity click) {
        ServerLevel level = player.level();
        int index = trial.props.indexOf(click.getUUID());
        // The item display was added just before its own interaction.
        UUID display = index > 0 ? trial.props.get(index - 1) : null;
        Vec3 at = click.position();
        // Fakes only. The real click stays until startBankai clears every prop.
        if (!click.getUUID().equals(trial.realSword)) {
            discard(level.getServer(), click.getUUID(), false);
            // Removed from props now, so swordsLeft drops by one and the same click cannot repeat.
            trial.props.remove(click.getUUID());
            // A fake sinks into the ground and is removed shortly after.
            level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_BREAK,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.6f);
            if (display != null) {
                trial.props.remove(display);
                if (level.getEntity(display) instanceof Entity shown) {
                    shown.teleportTo(shown.getX(), shown.getY() - SINK_DEPTH, shown.getZ());
                }
                net.minecraft.server.MinecraftServer server = level.getServer();
                // Discarded at 12 ticks, just after the display's 10-tick sink has played.
                KendoScheduler.runLater(level, 12,
                        () -> discard(server, display, false));
            }
            return;
        }
        level.playSound(null, at.x, at.y, at.z, BleachSounds.COMBAT_PARRY.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.7f);
        startBankai(player, trial);
    }

    /** The real sword is found: the swords go, the player is healed, the spirit is toughened and
     *  releases its bankai, and the fight starts once the release has played. */
    private static void startBankai(ServerPlayer player, Trial trial) {
        HumanNpcEntity spirit = spirit(player, trial);
        clearProps(player.level().getServer(), trial);
        if (spirit == null) { return; }
        trial.phase = Phase.BANKAI;
        // This number tags the current release. The delayed start below acts only if no loss and
        // retry began a newer bankai in between.
        int run = ++trial.bankaiRun;
        // 30% of max health: 6 for a 20-health player.
        player.heal(player.getMaxHealth() * HEAL_SHARE);
        // The spirit gets at least twice the player's max health.
        net.minecraft.world.entity.ai.attributes.AttributeInstance health =
                spirit.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
        if (health != null) {
            // Example: a player with 20 max health faces a 200-health spirit, and one with 150
            // faces a 300-health spirit.
            health.setBaseValue(Math.max(200.0, player.getMaxHealth() * 2.0));
        }
        // Full health at the new maximum.
        spirit.setHealth(spirit.getMaxHealth());
        SpiritIdentity identity = SpiritIdentity.of(element(player));
        ServerLevel level = (ServerLevel) spirit.level();
        Vec3 at = spirit.position();
        // A spirit with a bankai kit plays its own release and returns its length; otherwise a
        // shared release clip, sound and callout stand in while the spirit is rooted.
        int released = ArcBrains.spiritBankaiRelease(spirit, identity);
        // A length above zero means the spirit's kit played its own release.
        boolean kit = released > 0;
        int root = released;
        if (!kit) {
            ArcBrains.spirit(spirit, ArcBrains.SpiritStage.ROOTED, 2.0f);
            Release release = releaseClip(player);
            if (release == null) {
                release = RAISE_RELEASE;
            }
            // The root lasts at least ROOT_TICKS. The 42-tick raise holds the spirit 60 ticks;
            // Zangetsu's 201-tick song holds it 201.
            root = Math.max(ROOT_TICKS, release.ticks());
            BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(spirit, release.clip(),
                    release.ticks(), false, 1.0f);
            level.playSound(null, at.x, at.y, at.z, bankaiSound(player), SoundSource.HOSTILE, 0.9f, 1.0f);
            net.mcreator.bleachcraft.zanpakuto.ShikaiReleaseCue.sendNear(
                    level, spirit, 32.0, fallbackCallout(identity));
        }
        player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc6.trial.bankai",
                "Bankai. Make space.").withStyle(ChatFormatting.DARK_PURPLE));
        Arc6Quests.later(player, root, who -> {
            HumanNpcEntity now = spirit(who, trial);
            // Skipped when the spirit is gone, the trial was ended or replaced, or the phase or
            // run moved on during the release.
            if (now == null || LIVE.get(who.getUUID()) != trial
                    || trial.phase != Phase.BANKAI || trial.bankaiRun != run) return;
            // A kit that starts its own bankai fight takes over; otherwise the spirit spars in the
            // shared bankai stage.
            if (kit && ArcBrains.spiritBankaiFight(now, identity.kit(), who)) return;
            now.spar(who);
            ArcBrains.spirit(now, ArcBrains.SpiritStage.BANKAI, 2.0f);
        });
    }

    /** The shared bankai callout: "Bankai...", then the bankai's name. */
    static java.util.List<net.mcreator.bleachcraft.network.ShikaiReleasePayload.Line> fallbackCallout(
            SpiritIdentity identity) {
        return java.util.List.of(
                new net.mcreator.bleachcraft.network.ShikaiReleasePayload.Line("Bankai...", 1, 20, 2),
                new net.mcreator.bleachcraft.network.ShikaiReleasePayload.Line(identity.bankaiName(), 22, 58, 3));
    }

    private static void rearm(ServerPlayer player, HumanNpcEntity spirit) {
        ItemStack sword = net.mcreator.bleachcraft.story.arcs.inner.SpiritLooks.shikaiSword(
                player, element(player));
        // A null or empty sword leaves the spirit's hand unchanged.
        if (sword != null && !sword.isEmpty()) {
            spirit.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, sword.copy());
        }
    }

    private static void endSpirit(ServerPlayer player, Trial trial) {
        HumanNpcEntity spirit = spirit(player, trial);
        if (spirit != null) {
            ArcBrains.spirit(spirit, ArcBrains.SpiritStage.IDLE, 1.0f);
        }
    }

    /** A bankai/shikai release clip to play through the SPIRIT rather than the player. */
    record Release(String clip, int ticks) {}

    /**
     * The tick count sets the animation length and, with ROOT_TICKS as the floor, how long the
     * spirit stays rooted.
     */
    static final Release ZANGETSU_RELEASE = new Release("katana_zangetsu_bankai", 201);
    static final Release SENBON_RELEASE = new Release("senbon_bankai_release", 50);
    static final Release HYORIN_RELEASE = new Release("hyorin_bankai_release", 96);
    /**
     * Hozukimaru and Shinso take their clip and length from their own ability code.
     */
    static final Release HOZUKI_RELEASE =
            new Release(HozukimaruMoves.Move.BANKAI_RELEASE.clip, HozukimaruBankaiServer.releaseTicks());
    static final Release SHINSO_RELEASE =
            new Release(ShinsoMoves.Move.BANKAI_RELEASE.clip, ShinsoBankaiServer.npcReleaseTicks());
    /** The fallback shikai raise, for an element whose blade has no authored bankai song. */
    static final Release RAISE_RELEASE = new Release("katana_shikai_release", 42);

    /** Pillar lifetime before it shatters on its own, in ticks. */
    private static final int PILLAR_HOLD = 12000;
    /** The sheathe burn and the fake-sword sink, server ticks. */
    static final int BURN_TICKS = 9;
    static final int SINK_TICKS = 10;
    /**
     * Blocks the fake's display drops as it sinks.
     */
    static final double SINK_DEPTH = 1.8;

    static String element(ServerPlayer player) {
        var vars = net.mcreator.bleachcraft.BleachcraftModVariables.get(player);
        // A missing variables record is passed on as an empty name.
        return HearArc.assigned(vars == null ? "" : vars.CurrentShikai);
    }

    /** The authored song for the character's assigned element, or null when that blade has no
     *  bankai authored yet (the arm then falls back to the shared cue). */
    static @Nullable Release releaseClip(ServerPlayer player) {
        return switch (element(player)) {
            case "zangetsu" -> ZANGETSU_RELEASE;
            case "senbonzakura" -> SENBON_RELEASE;
            case "hyorinmaru" -> HYORIN_RELEASE;
            case "hozukimaru" -> HOZUKI_RELEASE;
            case "shinso" -> SHINSO_RELEASE;
            default -> null;
        };
    }

    /** The element's own bankai sound, falling back to Senbonzakura's release. */
    private static SoundEvent bankaiSound(ServerPlayer player) {
        return switch (element(player)) {
            case "hyorinmaru" -> BleachSounds.HYORIN_BANKAI_RAISE.get();
            case "hozukimaru" -> {
                var slam = BleachSounds.HOZUKIMARU_SOUNDS.get("bankai_slam");
                // A missing sound entry falls back to Senbonzakura's release.
                yield slam != null ? slam.get() : BleachSounds.SENBON_BANKAI_RELEASE.get();
            }
            case "shinso" -> {
                var pressure = BleachSounds.SHINSO_SOUNDS.get("rel_pressure");
                yield pressure != null ? pressure.get() : BleachSounds.SENBON_BANKAI_RELEASE.get();
            }
            default -> BleachSounds.SENBON_BANKAI_RELEASE.get();
        };
    }

    private static void kneel(ServerPlayer player, Trial trial, HumanNpcEntity spirit) {
        // Runs once per bankai; a later call finds the phase already KNEEL.
        if (LIVE.get(player.getUUID()) != trial || trial.phase != Phase.BANKAI) return;
        trial.phase = Phase.KNEEL;
        spirit.spar(null);
        ArcBrains.spirit(spirit, ArcBrains.SpiritStage.KNEEL, 1.0f);
        rearm(player, spirit);
        if (trial.bar != null) trial.bar.removeAllPlayers();
        Dialogues.Host host = new Dialogues.Host() {
            @Override public void ended(ServerPlayer who, String dialogueId, Dialogues.EndReason reason) {
                if (LIVE.get(who.getUUID()) != trial || trial.phase != Phase.KNEEL) return;
                // Any ending of the kneel dialogue leads to burn next tick, unless the phase
                // already moved on, as when the kneel action burned first.
                Arc6Quests.later(who, 1, Arc6Trials::burn);
            }
        };
        SpiritIdentity identity = SpiritIdentity.of(element(player));
        // The bow reveals the spirit's name in place of "???".
        spirit.setCustomName(Component.translatableWithFallback(
                identity.nameKey(), identity.name()));
        // Opens a second after the bow, at the "kneel" node, with the spirit's name as a variable.
        Arc6Quests.later(player, 20, who -> Dialogues.open(who, "arc6_spirit", spirit,
                Dialogues.Options.DEFAULT.startAt("kneel").lock()
                        .var("spirit", identity.name()).host(host)));
    }

    /** The closing text of a won trial, after which the player is sent home. */
    static void burn(ServerPlayer player) {
        Trial trial = LIVE.get(player.getUUID());
        // Once per trial. The dialogue action and the host may both call; the second call is
        // ignored.
        if (trial == null || trial.phase == Phase.BURN) return;
        trial.phase = Phase.BURN;
        BurnTextPayload.Variant variant =
                trial.kind == Kind.SHADOWS
                        ? BurnTextPayload.Variant.WORSHIP
                        : BurnTextPayload.Variant.BLADE;
        PacketDistributor.sendToPlayer(player, new BurnTextPayload(variant));
        // Warm the return chunks while the text plays.
        Return back = returnTarget(player);
        SitePreload.warm(back.level(), new net.minecraft.core.BlockPos(
                back.at().x(), back.at().y(), back.at().z()));
        // The return starts 20 ticks before the text's full length.
        Arc6Quests.later(player, BurnTextPayload.TOTAL_TICKS - 20, who -> finish(who, true));
    }

    /** Drop into the silbern trial: snap the player to the stadium and open the ten-minute board. */
    static void enterShadows(ServerPlayer player) {
        BattleArenaSites.Site site = BattleArenaSites.SILBERN;
        ServerLevel silbern = player.level().getServer().getLevel(site.dimension());
        if (silbern == null) return;
        // Chunk coordinates are block coordinates shifted right by 4. The centre chunk and the
        // arrival chunk load before the height is read.
        silbern.getChunk(site.centreX() >> 4, site.centreZ() >> 4);
        silbern.getChunk(site.centreX() >> 4, (site.centreZ() - 20) >> 4);
        net.minecraft.core.BlockPos top = silbern.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new net.minecraft.core.BlockPos(site.centreX(), 0, site.centreZ() - 20));
        Trial trial = new Trial(Kind.SHADOWS, silbern.dimension());
        trial.spawn = net.minecraft.world.phys.Vec3.atBottomCenterOf(top);
        trial.spawnYaw = 0f;
        trial.enterTick = silbern.getGameTime();
        trial.enterMs = System.currentTimeMillis();
        // 600 seconds at 20 ticks each is 12000 ticks, on the arena level's clock.
        trial.deadline = silbern.getGameTime() + SHADOW_SECONDS * 20L;
        // The shadows trial skips ARRIVED and starts hunting at once.
        trial.phase = Phase.SEARCH;
        LIVE.put(player.getUUID(), trial);
        player.teleportTo(silbern, trial.spawn.x, trial.spawn.y, trial.spawn.z,
                java.util.Set.of(), trial.spawnYaw, 0f, true);
        trial.bar = new ServerBossEvent(UUID.randomUUID(), shadowTitle(trial, silbern.getGameTime()),
                BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);
        trial.bar.addPlayer(player);
        player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc6.shadows.start",
                "Defeat the ten shadows within ten minutes.").withStyle(ChatFormatting.GOLD));
        // The first shadow comes after two seconds.
        Arc6Quests.later(player, 40, who -> nextShadow(who, trial));
    }

    private static Component shadowTitle(Trial trial, long now) {
        // Seconds left, never negative. Example: 7500 ticks left is 375 seconds, shown as "6:15".
        long left = Math.max(0, (trial.deadline - now) / 20);
        return Component.translatableWithFallback("bleachcraft.arc6.shadows.bar",
                "Shadows %s / %s   %s",
                trial.shadowsDown, SHADOWS,
                String.format(java.util.Locale.ROOT, "%d:%02d", left / 60, left % 60));
    }

    /** Summons the next shadow ahead of the player, with its pillar. */
    private static void nextShadow(ServerPlayer player, Trial trial) {
        // One shadow at a time; a call while one is live does nothing.
        if (LIVE.get(player.getUUID()) != trial || trial.phase != Phase.SEARCH || trial.shadow != null) return;
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle().multiply(1, 0, 1);
        look = look.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : look.normalize();
        // Within thirty degrees of the player's horizontal facing, ten to sixteen blocks out,
        // landed on the ground.
        double angle = Math.toRadians((level.getRandom().nextDouble() * 2.0 - 1.0) * 30.0);
        // Turns the flat look vector by the angle about the vertical axis; an angle of 0 keeps the
        // look direction.
        Vec3 dir = new Vec3(look.x * Math.cos(angle) - look.z * Math.sin(angle), 0,
                look.x * Math.sin(angle) + look.z * Math.cos(angle));
        // Ten to sixteen blocks along the turned direction; the height comes from the ground
        // there.
        Vec3 want = player.position().add(dir.scale(10.0 + level.getRandom().nextDouble() * 6.0));
        net.minecraft.core.BlockPos ground = level.getHeightmapPos(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                net.minecraft.core.BlockPos.containing(want));
        Vec3 at = net.minecraft.world.phys.Vec3.atBottomCenterOf(ground);
        // Face the player.
        float yaw = (float) (Math.toDegrees(Math.atan2(player.getZ() - at.z, player.getX() - at.x)) - 90.0);
        // Yaw 0 faces +Z. Example: with the player straight south (+Z) of the shadow, atan2 gives
        // 90 degrees and the yaw comes out 0.
        Entity entity = StoryNpcPlacement.spawn(level, net.mcreator.bleachcraft.story.npc.StoryNpcs.byId("shadow"),
                at, yaw, player.getUUID());
        if (!(entity instanceof HumanNpcEntity shadow)) {
            // A failed spawn is retried every two seconds.
            Arc6Quests.later(player, 40, who -> nextShadow(who, trial));
            return;
        }
        OWNED.add(shadow.getUUID());
        trial.shadow = shadow.getUUID();
        // Half the player's max health, at least 20.
        net.minecraft.world.entity.ai.attributes.AttributeInstance health =
                shadow.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
        if (health != null) {
            // Example: a 20-health player meets 20-health shadows, and a 60-health player meets
            // 30-health ones.
            health.setBaseValue(Math.max(20.0, player.getMaxHealth() * 0.5));
        }
        shadow.setHealth(shadow.getMaxHealth());
        ShadowTrialBrain.dress(shadow, player);
        ShadowTrialBrain.power(shadow, 0.5f);
        // A random hue at fixed saturation and value; the mask keeps only the 24 colour bits.
        int rgb = net.minecraft.util.Mth.hsvToRgb(level.getRandom().nextFloat(), 0.75f, 1.0f) & 0xFFFFFF;
        trial.pillar = pillar(level, shadow, rgb);
        // The transformation sound plays for this player alone.
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                net.minecraft.core.Holder.direct(BleachSounds.VOLLSTANDIG_TRANSFORMATION.get()),
                net.minecraft.sounds.SoundSource.HOSTILE, player.getX(), player.getEyeY(), player.getZ(),
                1.0f, 1.0f, level.getRandom().nextLong()));
        // The shadow waits a moment before the hunt opens.
        Arc6Quests.later(player, 30, who -> {
            // The shadow may have died, or the trial ended, during the wait.
            if (LIVE.get(who.getUUID()) != trial || !shadow.isAlive()) return;
            shadow.duel(who);
            shadow.spar(who);
        });
    }

    private static @Nullable UUID pillar(ServerLevel level, HumanNpcEntity shadow, int rgb) {
        VollstandigPillarEntity pillar = VollstandigPillarEntity.spawn(level, shadow, rgb, shadow.getYRot());
        if (pillar == null) return null;
        // Held for the length of the trial; collapse() shatters it sooner.
        pillar.setShatterStartTick(PILLAR_HOLD);
        pillar.setRemoveTick(12080);
        return pillar.getUUID();
    }

    private static void collapse(net.minecraft.server.MinecraftServer server, Trial trial) {
        UUID id = trial.pillar;
        trial.pillar = null;
        // Clearing the field first makes any later call do nothing.
        if (id == null) return;
        ServerLevel level = server.getLevel(trial.level);
        if (level != null && level.getEntity(id) instanceof VollstandigPillarEntity pillar) {
            // Shatter on the next tick.
            int age = pillar.tickCount;
            // Set against the pillar's own tick count; age + 1 starts the shatter on its next
            // tick.
            pillar.setShatterStartTick(age + 1);
            // Removal lands 81 ticks after the current age: the shatter starts at age + 1 and
            // removal follows 80 ticks later.
            pillar.setRemoveTick(age + 1 + 220 - 140);
        }
    }

    /** A lost trial: clear the field, restore the player and offer retry or quit. */
    private static void lose(ServerPlayer player, Trial trial) {
        // Once per loss; a second call during the same loss does nothing.
        if (LIVE.get(player.getUUID()) != trial || trial.phase == Phase.LOST) return;
        trial.phase = Phase.LOST;
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        if (trial.bar != null) trial.bar.removeAllPlayers();
        clearProps(server, trial);
        collapse(server, trial);
        if (trial.shadow != null) discard(server, trial.shadow, true);
        trial.shadow = null;
        // Restored in full; the 1 health left by onDeath does not carry over.
        player.setHealth(player.getMaxHealth());
        PacketDistributor.sendToPlayer(player, TutorialCuePayload.fade(0, 18, 24));
        HumanNpcEntity spirit = spirit(player, trial);
        if (spirit != null) {
            spirit.spar(null);
            ArcBrains.spirit(spirit, ArcBrains.SpiritStage.IDLE, 1.0f);
            rearm(player, spirit);
            spirit.setHealth(spirit.getMaxHealth());
            // The spirit goes home; the player stands three blocks in front of it, facing it.
            spirit.teleportTo(trial.spiritHome.x, trial.spiritHome.y, trial.spiritHome.z);
            // Flat direction from the spirit's home to the spawn. When the two share a column, 3
            // blocks toward -Z is used.
            Vec3 toward = trial.spawn.subtract(trial.spiritHome).multiply(1, 0, 1);
            Vec3 front = trial.spiritHome.add(toward.lengthSqr() < 0.0001 ? new Vec3(0, 0, -3)
                    : toward.normalize().scale(3.0));
            player.teleportTo((ServerLevel) spirit.level(), front.x, front.y, front.z,
                    java.util.Set.of(), InnerWorldVisits.yawToward(front, trial.spiritHome), 0f, true);
        } else {
            player.teleportTo(player.level(), trial.spawn.x, trial.spawn.y, trial.spawn.z,
                    java.util.Set.of(), trial.spawnYaw, 0f, true);
        }
        Dialogues.Host host = new Dialogues.Host() {
            @Override public void ended(ServerPlayer who, String dialogueId, Dialogues.EndReason reason) {
                if (LIVE.get(who.getUUID()) != trial || trial.phase != Phase.LOST) return;
                // Closing the loss dialogue ends in quit, unless a retry already moved the phase
                // off LOST.
                Arc6Quests.later(who, 1, Arc6Trials::quit);
            }
        };
        Arc6Quests.later(player, 30, who -> {
            // Waits 30 ticks for the fade, and is skipped if the trial moved on.
            if (LIVE.get(who.getUUID()) != trial || trial.phase != Phase.LOST) return;
            // No leash: the loss dialogue must not close on distance.
            Dialogues.open(who, "arc6_trial_loss", spirit(who, trial),
                    Dialogues.Options.DEFAULT.leash(0).host(host));
        });
    }

    /** Dialogue action: retries a lost trial in place. */
    static void retry(ServerPlayer player) {
        net.mcreator.bleachcraft.BleachcraftMod.LOGGER.info(
                "Arc 6 trial retry asked by {}: {}", player.getGameProfile().name(),
                LIVE.get(player.getUUID()) == null ? "no trial" : LIVE.get(player.getUUID()).phase);
        Trial trial = LIVE.get(player.getUUID());
        // Only a lost trial can be retried.
        if (trial == null || trial.phase != Phase.LOST) return;
        String base = trial.kind == Kind.SHADOWS
                ? "vollstandig_trial" : "bankai_trial";
        StoryState.of(player).add(base + ".attempts", 1);
        // The shinigami retry runs the search again with the same trial, spirit and arena.
        if (trial.kind == Kind.TENSHINTAI) { search(player, trial); return; }
        ServerLevel level = player.level();
        trial.phase = Phase.SEARCH;
        // The count and the ten minutes start over.
        trial.shadowsDown = 0;
        trial.deadline = level.getGameTime() + SHADOW_SECONDS * 20L;
        trial.bar = new ServerBossEvent(UUID.randomUUID(), shadowTitle(trial, level.getGameTime()),
                BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);
        trial.bar.addPlayer(player);
        Arc6Quests.later(player, 20, who -> nextShadow(who, trial));
    }

    /** Dialogue action: gives up a lost trial and goes home. */
    static void quit(ServerPlayer player) {
        net.mcreator.bleachcraft.BleachcraftMod.LOGGER.info(
                "Arc 6 trial quit asked by {}: {}", player.getGameProfile().name(),
                LIVE.get(player.getUUID()) == null ? "no trial" : LIVE.get(player.getUUID()).phase);
        Trial trial = LIVE.get(player.getUUID());
        // Only a lost trial can be quit.
        if (trial == null || trial.phase != Phase.LOST) return;
        finish(player, false);
    }

    /** Closes the trial: cleanup, the return home, and the verdict. */
    static void finish(ServerPlayer player, boolean won) {
        // The trial leaves LIVE before anything else. The teleport home in returnPlayer then finds
        // no trial, so onDimension does not interrupt it. An interrupt would also queue a
        // meditation after a win.
        Trial trial = LIVE.remove(player.getUUID());
        if (trial == null) return;
        // Hands back the inner-world slot claimed in innerArena.
        InnerWorldSlots.release(player.getUUID());
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        // Recorded before cleanup, while trial.level still gives the time spent inside.
        record(player, trial);
        if (trial.bar != null) trial.bar.removeAllPlayers();
        clearProps(server, trial);
        endSpirit(player, trial);
        if (trial.spirit != null) discard(server, trial.spirit, true);
        collapse(server, trial);
        if (trial.shadow != null) discard(server, trial.shadow, true);
        collapse(server, trial);
        returnPlayer(player);
        if (won) {
            QuestService.onInteract(player, "arc6.trial_won");
            TrialAwakening.awaken(player);
            net.mcreator.bleachcraft.BleachcraftMod.LOGGER.info(
                    "Arc 6 trial won: {} ({})", player.getGameProfile().name(), trial.kind);
        } else {
            // A lost trial is entered again by meditating.
            MEDITATING.put(player.getUUID(), new Meditation());
            player.sendSystemMessage(Component.translatableWithFallback(
                    "bleachcraft.arc6.trial.meditate",
                    "To return, meditate for a minute (the Meditate key), anywhere.")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /** Sends the player back to the saved return point, or to the world spawn without one. */
    private static void returnPlayer(ServerPlayer player) {
        StoryState state = StoryState.of(player);
        Return target = returnTarget(player);
        ServerLevel level = target.level();
        QuestMarkers.Marker back = target.at();
        // Cleared so it cannot steer or surface after a successful return.
        QuestMarkers.clear(state, RETURN_MARKER);
        // The fade runs before the move.
        PacketDistributor.sendToPlayer(player, TutorialCuePayload.fade(0, 10, 24));
        // Centred on the marked block, keeping the player's yaw.
        player.teleportTo(level, back.x() + 0.5, back.y(), back.z() + 0.5,
                java.util.Set.of(), player.getYRot(), 0f, true);
    }

    private static void record(ServerPlayer player, Trial trial) {
        ServerLevel level = player.level().getServer().getLevel(trial.level);
        // Clamped at zero so a clock reading earlier than the entry adds nothing. An unloaded
        // level adds zero ticks.
        long ticks = level == null ? 0 : Math.max(0, level.getGameTime() - trial.enterTick);
        long millis = Math.max(0, System.currentTimeMillis() - trial.enterMs);
        StoryState state = StoryState.of(player);
        String base = trial.kind == Kind.SHADOWS ? "vollstandig_trial" : "bankai_trial";
        // Accumulating, so meditate-and-retry accrues time instead of overwriting it.
        state.add(base + ".inside_ticks", (int) Math.min(Integer.MAX_VALUE, ticks));
        // Both values are capped at Integer.MAX_VALUE before the int cast, so a long stay cannot
        // wrap negative.
        state.add(base + ".inside_ms", (int) Math.min(Integer.MAX_VALUE, millis));
        // Totals for the closing lines: in-world days and real minutes.
        int totalTicks = state.counter(base + ".inside_ticks");
        double totalS = state.counter(base + ".inside_ms") / 1000.0;
        // Example: 6000 ticks inside rounds 2.5 up to 3 days. 45 seconds rounds to 1 minute, and
        // anything under 30 seconds is raised to 1.
        state.set(base + ".days", (int) Math.round(totalTicks / 2400.0));
        state.set(base + ".minutes", Math.max(1, (int) Math.round(totalS / 60.0)));
    }

    /** True for a first attempt, or when the time spent inside stayed within 72000 ticks. */
    public static boolean scenarioA(StoryState state, boolean quincy) {
        String base = quincy ? "vollstandig_trial" : "bankai_trial";
        // 72000 ticks is an hour at 20 ticks a second, summed over every attempt.
        return state.counter(base + ".attempts") <= 1
                || state.counter(base + ".inside_ticks") <= 72000;
    }

    /** Players are spared from the kneel on; the spirit only takes its owner's blows during bankai
     *  and otherwise turns them aside. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Entity entity = event.getEntity();
        if (entity instanceof ServerPlayer player) {
            Trial trial = LIVE.get(player.getUUID());
            // Covers the bow, the closing text and the loss scene, so nothing can hurt the player
            // then.
            if (trial != null && (trial.phase == Phase.KNEEL || trial.phase == Phase.BURN
                    || trial.phase == Phase.LOST)) event.setCanceled(true);
            return;
        }
        if (!(entity instanceof HumanNpcEntity npc) || !"zanpakuto_spirit".equals(npc.npcId())) return;
        ServerPlayer owner = ownerOf(npc);
        Trial trial = owner == null ? null : LIVE.get(owner.getUUID());
        // During bankai the owner's blows land.
        if (trial != null && trial.phase == Phase.BANKAI
                && event.getSource().getEntity() == owner) {
            return;
        }
        // All other damage to the spirit is cancelled: the owner's outside BANKAI, and anyone
        // else's at any time.
        event.setCanceled(true);
        // The spirit may answer the owner's melee blow itself.
        if (owner != null && event.getSource().getEntity() == owner
                && event.getSource().getDirectEntity() == owner
                && ArcBrains.spiritBlow(npc)) {
            // When the spirit answers the blow itself, no parry sound plays.
            return;
        }
        // Otherwise it parries the owner's blow.
        if (owner != null && event.getSource().getEntity() == owner) {
            Vec3 at = npc.position().add(0, 1.2, 0);
            npc.level().playSound(null, at.x, at.y, at.z, BleachSounds.COMBAT_PARRY.get(),
                   net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 1.1f);
        }
    }

    /** During bankai the owner's blows stop at the kneel threshold, which starts the kneel; any
     *  other damage to the spirit is zeroed. */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof HumanNpcEntity npc)
                || !"zanpakuto_spirit".equals(npc.npcId())) return;
        ServerPlayer owner = ownerOf(npc);
        Trial trial = owner == null ? null : LIVE.get(owner.getUUID());
        if (trial != null && trial.phase == Phase.BANKAI && event.getSource().getEntity() == owner) {
            float floor = npc.getMaxHealth() * KNEEL_SHARE;
            // Damage that leaves more than the floor passes unchanged. Example: with 200 max
            // health the floor is 10, so at 25 health a 20-point blow is cut to 15, leaving
            // exactly 10.
            if (npc.getHealth() - event.getNewDamage() > floor) {
                return;
            }
            // Never below the threshold: the spirit kneels instead of dying.
            event.setNewDamage(Math.max(0.0f, npc.getHealth() - floor));
            // Runs on the next tick, outside the damage event. Several blows in one tick may queue
            // it more than once; the phase check in kneel lets only the first act.
            KendoScheduler.runNextTick((ServerLevel) npc.level(), () -> kneel(owner, trial, npc));
            return;
        }
        // Backs up the incoming-damage cancel: any damage reaching here, other than the owner's
        // bankai blows, does nothing.
        event.setNewDamage(0.0f);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        Entity entity = event.getEntity();
        if (entity instanceof ServerPlayer player) {
            Trial trial = LIVE.get(player.getUUID());
            if (trial == null) return;
            event.setCanceled(true);
            // The death is cancelled and the player kept at 1 health until lose runs next tick and
            // restores full health.
            player.setHealth(1);
            net.mcreator.bleachcraft.ability.kendo.KendoScheduler.runNextTick(
                    player.level(), () -> lose(player, trial));
            return;
        }
        if (!(entity instanceof HumanNpcEntity npc) || !"shadow".equals(npc.npcId())) return;
        ServerPlayer owner = ownerOf(npc);
        Trial trial = owner == null ? null : LIVE.get(owner.getUUID());
        // Only the trial's current shadow counts. A shadow from an earlier run or from another
        // player's trial is ignored.
        if (trial == null || !npc.getUUID().equals(trial.shadow)) return;
        trial.shadow = null;
        trial.shadowsDown++;
        // The shadow's pillar shatters with it.
        collapse(owner.level().getServer(), trial);
        ServerLevel level = (ServerLevel) npc.level();
        Vec3 at = npc.position();
        if (trial.shadowsDown >= SHADOWS) {
            if (trial.bar != null) trial.bar.removeAllPlayers();
            // The tenth shadow ends the hunt, and burn follows 30 ticks later.
            Arc6Quests.later(owner, 30, Arc6Trials::burn);
        } else {
            // The next shadow comes after two seconds, not on top of the body.
            Arc6Quests.later(owner, 40, who -> nextShadow(who, trial));
        }
    }

    /** Leaving the trial's dimension interrupts the trial. */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Trial trial = LIVE.get(player.getUUID());
        // Moves within the trial's own dimension, including the arrival, do not interrupt.
        if (trial == null || event.getTo().equals(trial.level)) return;
        interrupt(player, trial);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Trial trial = LIVE.get(player.getUUID());
        if (trial != null) interrupt(player, trial);
        // The source and the pending meditation go on logout; resume rebuilds both from the quest
        // at the next login.
        removeSource(player);
        MEDITATING.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // resume runs 100 ticks after login.
        Arc6Quests.later(player, 100, Arc6Trials::resume);
    }

    /** Restores Arc 6 state after login: clears stray trial NPCs, re-arms the meditation or
     *  places the source again, and brings back a player left in the inner world. */
    static void resume(ServerPlayer player) {
        boolean quincy = quincy(player);
        if (!LIVE.containsKey(player.getUUID())) {
            // Without a live trial, leftover spirits and shadows are removed.
            AcademyWorld.remove(player, id -> "zanpakuto_spirit".equals(id) || "shadow".equals(id));
        }
        // Presence follows the player's own quest: a begun trial gets its meditation back, an
        // unpoured source is placed beside its giver again.
        String quest = quincy ? "quincy_vollstandig/shadows" : "shinigami_tenshintai/blade";
        StoryState state = StoryState.of(player);
        // An open trial objective, or a pour already done, means the player only needs to meditate
        // back in.
        if (Arc6Quests.objective(player, quest, "trial")
                || (Arc6Quests.objective(player, quest, "pour")
                        && state.flag(quincy ? "quincy_vollstandig.pool_used" : "shinigami_tenshintai.tenshintai_used"))) {
            MEDITATING.putIfAbsent(player.getUUID(), new Meditation());
        } else if (Arc6Quests.objective(player, quest, "pour")) {
            HumanNpcEntity giver = AcademyWorld.find(player, quincy ? "arc6_candice" : "yoruichi");
            // Without the giver nearby, no source is placed.
            if (giver != null) placeSource(player, giver);
        }
        if (QuestMarkers.get(state, RETURN_MARKER) != null && !LIVE.containsKey(player.getUUID())) {
            player.setInvulnerable(false);
        }
        // Still in the inner world with a return point but no live trial: send them back.
        if (QuestMarkers.get(state, RETURN_MARKER) != null && !LIVE.containsKey(player.getUUID())
                && player.level().dimension().equals(BleachDimensions.INNER_WORLD)) {
            // returnPlayer clears the return point, so this happens once.
            returnPlayer(player);
        }
    }

    private static void interrupt(ServerPlayer player, Trial trial) {
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        // Removed first, as in finish, so the teleports and cleanup below do not reach the
        // dimension or death handlers as a live trial.
        LIVE.remove(player.getUUID());
        InnerWorldSlots.release(player.getUUID());
        record(player, trial);
        if (trial.bar != null) trial.bar.removeAllPlayers();
        clearProps(server, trial);
        endSpirit(player, trial);
        if (trial.spirit != null) discard(server, trial.spirit, true);
        collapse(server, trial);
        if (trial.shadow != null) discard(server, trial.shadow, true);
        // The return point is kept only while the player is still in the inner world.
        if (!player.level().dimension().equals(BleachDimensions.INNER_WORLD)) {
            // The point is kept while still in the inner world, so resume can send the player
            // back.
            QuestMarkers.clear(StoryState.of(player), RETURN_MARKER);
        }
        // An interrupted trial always waits for meditation, whatever the quest state.
        MEDITATING.put(player.getUUID(), new Meditation());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (LIVE.isEmpty()) return;
        net.minecraft.server.MinecraftServer server = event.getServer();
        // Overworld time drives the drain, the sheathe lock and the refresh cadence. The shadows
        // deadline is checked against the trial level's own time.
        long now = server.overworld().getGameTime();
        // Iterates a copy of the keys, so a trial ending during the pass does not break the loop.
        for (UUID id : java.util.List.copyOf(LIVE.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            Trial trial = LIVE.get(id);
            // Skips offline players and trials removed earlier in the pass.
            if (player == null || trial == null) continue;
            Instances.as(player, () -> tickTrial(player, trial, now));
        }
    }

    private static void tickTrial(ServerPlayer player, Trial trial, long now) {
        if (trial.kind == Kind.TENSHINTAI) {
            HumanNpcEntity spirit = spirit(player, trial);
            if (trial.bar != null && spirit != null) {
                trial.bar.setProgress(Math.clamp(spirit.getHealth() / spirit.getMaxHealth(), 0f, 1f));
            }
            // Keep the weapon sheathed while searching.
            if (trial.phase == Phase.SEARCH && now >= trial.lockAt) sheathe(player);
            // The drain: 0.5% of max health each second while searching.
            if (trial.phase == Phase.SEARCH && now % 20 == 0) {
                // Example: at 0.5% a second, a 20-health player loses 0.1 each second, about 200
                // seconds from full to empty without healing. The hurt sound is muted for the
                // drain.
                AbilityHurtSound.muted(() -> player.hurtServer(player.level(),
                        player.damageSources().magic(), player.getMaxHealth() * DRAIN_SHARE));
            }
            return;
        }
        // Shadow timing runs only while hunting.
        if (trial.phase != Phase.SEARCH) return;
        long levelNow = player.level().getGameTime();
        if (trial.bar != null && now % 10 == 0) {
            trial.bar.setName(shadowTitle(trial, levelNow));
            // Share of time left. Example: 6000 of 12000 ticks gives 0.5.
            trial.bar.setProgress(Math.clamp((trial.deadline - levelNow) / (SHADOW_SECONDS * 20f), 0f, 1f));
        }
        // Reaching the deadline is a loss.
        if (levelNow >= trial.deadline) {
            lose(player, trial);
            return;
        }
        // A shadow that is gone without a death event is replaced.
        if (now % 40 == 0 && trial.shadow != null) {
            // Checked every 40 ticks.
            Entity live = player.level().getEntity(trial.shadow);
            if (!(live instanceof HumanNpcEntity shadow) || !shadow.isAlive()) {
                trial.shadow = null;
                // nextShadow needs trial.shadow to be null, which the line above ensures.
                nextShadow(player, trial);
            }
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        Entity entity = event.getEntity();
        if (!entity.entityTags().contains(PROP_TAG)) return;
        // OWNED lives only in memory. Tagged props saved with the world are refused when they load
        // back after a restart; only props spawned this session and not yet discarded may join.
        if (!OWNED.contains(entity.getUUID())) event.setCanceled(true);
    }

    static boolean quincy(ServerPlayer player) {
        return Factions.ofPlayer(player).main() == FactionIdentity.Faction.QUINCY;
    }

    /** Keeps the player's weapon sheathed for the trial. */
    private static void sheathe(ServerPlayer player) {
        WeaponDrawService.sheatheForTrial(player);
    }

    private static @Nullable HumanNpcEntity spirit(ServerPlayer player, Trial trial) {
        if (trial.spirit == null) return null;
        ServerLevel level = player.level().getServer().getLevel(trial.level);
        // Null when the level is unloaded, the entity is elsewhere, or it is dead.
        return level != null && level.getEntity(trial.spirit) instanceof HumanNpcEntity npc && npc.isAlive()
                ? npc : null;
    }

    private static @Nullable ServerPlayer ownerOf(HumanNpcEntity npc) {
        UUID owner = npc.npcOwner();
        // Null when the owner is offline or the level is not a server level.
        return owner != null && npc.level() instanceof ServerLevel level
                ? level.getServer().getPlayerList().getPlayer(owner) : null;
    }

    private static void clearProps(net.minecraft.server.MinecraftServer server, Trial trial) {
        for (UUID id : trial.props) discard(server, id, false);
        trial.props.clear();
        // realSword is cleared with the props, so no stale id marks a real sword.
        trial.realSword = null;
    }

    private static void discard(net.minecraft.server.MinecraftServer server, UUID id, boolean npc) {
        // Dropped from OWNED first, so the id no longer passes onJoin.
        OWNED.remove(id);
        // An npc removed through StoryNpcPlacement needs nothing more; otherwise every level is
        // searched and the first match discarded.
        if (npc && net.mcreator.bleachcraft.story.npc.StoryNpcPlacement.remove(server, id)) return;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) {
                entity.discard();
                return;
            }
        }
    }

    /** Spawns a tagged trial prop owned by the player; onJoin cancels any prop not tracked here. */
    private static @Nullable Entity prop(
            ServerLevel level, EntityType<?> type, CompoundTag data, Vec3 at, float yaw, ServerPlayer owner) {
        try {
            Entity entity = net.minecraft.world.entity.EntityType.loadEntityRecursive(
                    type, data, level, net.minecraft.world.entity.EntitySpawnReason.EVENT,
                    e -> {
                        // Placed at the given yaw with no pitch before it is added.
                        e.snapTo(at.x, at.y, at.z, yaw, 0f);
                        return e;
                    });
            if (entity == null) return null;
            entity.addTag(PROP_TAG);
            entity.getPersistentData().putString(OWNER_KEY, owner.getUUID().toString());
            // Added to OWNED before addFreshEntity, because adding the entity fires onJoin, and
            // onJoin refuses any tagged prop not yet in OWNED. A failed add takes the id back out.
            OWNED.add(entity.getUUID());
            if (level.addFreshEntity(entity)) return entity;
            OWNED.remove(entity.getUUID());
            return null;
        } catch (RuntimeException failed) {
            // A failed load is logged and returns null instead of reaching the caller.
            net.mcreator.bleachcraft.BleachcraftMod.LOGGER.warn(
                    "Arc 6: cannot place a {}", type, failed);
            return null;
        }
    }

    private static @Nullable Entity interaction(ServerLevel level, Vec3 at, float width, float height,
            ServerPlayer owner) {
        CompoundTag data = new CompoundTag();
        data.putFloat("width", width);
        data.putFloat("height", height);
        // Makes the interaction respond when clicked.
        data.putBoolean("response", true);
        return prop(level, net.minecraft.world.entity.EntityTypes.INTERACTION, data, at, 0f, owner);
    }

    private static @Nullable Entity blockDisplay(ServerLevel level, Vec3 at, String block, float sx,
            float sy, float sz, ServerPlayer owner) {
        // Example: the 2.6-wide pool is shifted by -1.3 on X and Z.
        CompoundTag data = new CompoundTag();
        CompoundTag state = new CompoundTag();
        state.putString("Name", block);
        data.put("block_state", state);
        // The block display anchors at its own corner: shift by half the face so the model
        // centers on the entity position.
        data.put("transformation",
                transformation(new float[]{0f, 0f, 0f, 1f}, new float[]{-sx / 2f, 0f, -sz / 2f},
                        new float[]{sx, sy, sz}));
        return prop(level, net.minecraft.world.entity.EntityTypes.BLOCK_DISPLAY, data, at, 0f, owner);
    }

    private static @Nullable Entity swordDisplay(ServerLevel level, Vec3 at, float yaw, ServerPlayer owner,
            ItemStack stack) {
        CompoundTag data = new CompoundTag();
        net.minecraft.nbt.Tag item = stack.isEmpty() ? null
                : ItemStack.CODEC.encodeStart(level.registryAccess()
                        .createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), stack).result().orElse(null);
        if (item == null) {
            // An iron sword when the stack is empty or cannot be encoded.
            CompoundTag iron = new CompoundTag();
            iron.putString("id", "minecraft:iron_sword");
            iron.putInt("count", 1);
            item = iron;
        }
        data.put("item", item);
        // Display entities spread a position change over this many ticks, so the SINK_DEPTH drop
        // in sword() is seen as a ten-tick sink.
        data.putInt("teleport_duration", 10);
        // Turned 135 degrees about Z and lifted slightly, so the blade stands in the ground.
        double half = Math.toRadians(135.0) / 2.0;
        // Half of 135 degrees is 67.5, giving a quaternion of about (0, 0, 0.924, 0.383). The
        // model sits 0.55 up at 1.3 times size.
        data.put("transformation", transformation(new float[]{0f, 0f, (float) Math.sin(half),
                        (float) Math.cos(half)}, new float[]{0f, 0.55f, 0f},
                new float[]{1.3f, 1.3f, 1.3f}));
        return prop(level, net.minecraft.world.entity.EntityTypes.ITEM_DISPLAY, data, at, yaw, owner);
    }

    /** The player's own zanpakuto, so the true-sword display wears it. */
    private static ItemStack ownSword(ServerPlayer player) {
        ItemStack slot = BleachInventoryStorage.loadOrCreate(player).getWeaponSlot();
        // A single copied item, so the display never shares the player's stack.
        return slot == null || slot.isEmpty() ? ItemStack.EMPTY : slot.copyWithCount(1);
    }

    /** A generated katana from the given seed. */
    static ItemStack fakeSword(long seed) {
        var katana = RaceNpcGenerator.katana(seed);
        ItemStack stack = new ItemStack(BleachItems.ZANPAKUTO_CUSTOM.get());
        net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData.initializeFixedKatana(stack,
                katana.guard(), katana.handle(), katana.guardRgb(), katana.handleRgb(), katana.bladeRgb());
        return stack;
    }

    private static @Nullable Vec3 groundAt(ServerLevel level, double x, double z, boolean anyGround) {
        // Floored, so negative coordinates pick the block they lie in.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        // A heightmap at or just above the world bottom means the column has no ground to stand
        // on.
        if (y <= level.getMinY() + 1) return null;
        // Fluid is skipped unless any ground will do.
        if (!anyGround && !level.getFluidState(new net.minecraft.core.BlockPos(bx, y - 1, bz)).isEmpty()) return null;
        return new Vec3(x, y, z);
    }

    /**
     * Only the left rotation varies; the right rotation is always identity.
     */
    private static CompoundTag transformation(float[] left, float[] translation, float[] scale) {
        CompoundTag transform = new CompoundTag();
        transform.put("left_rotation", floats(left));
        transform.put("right_rotation", floats(new float[]{0f, 0f, 0f, 1f}));
        transform.put("translation", floats(translation));
        transform.put("scale", floats(scale));
        return transform;
    }

    private static net.minecraft.nbt.ListTag floats(float[] values) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (float value : values) list.add(net.minecraft.nbt.FloatTag.valueOf(value));
        return list;
    }

    // Introspection for the in-world QA suite, which drives each trial mechanic directly.

    public static String phase(ServerPlayer player) {
        Trial trial = LIVE.get(player.getUUID());
        // "KIND:PHASE", or empty when no trial is live.
        return trial == null ? "" : trial.kind + ":" + trial.phase;
    }

    public static @Nullable Entity realSword(ServerPlayer player) {
        Trial trial = LIVE.get(player.getUUID());
        return trial == null || trial.realSword == null ? null : player.level().getEntity(trial.realSword);
    }

    public static @Nullable HumanNpcEntity foe(ServerPlayer player) {
        Trial trial = LIVE.get(player.getUUID());
        if (trial == null) return null;
        UUID id = trial.kind == Kind.SHADOWS ? trial.shadow : trial.spirit;
        return id != null && player.level().getEntity(id) instanceof HumanNpcEntity npc ? npc : null;
    }

    public static int shadowsDown(ServerPlayer player) {
        Trial trial = LIVE.get(player.getUUID());
        // -1 means no live trial, as distinct from zero shadows down.
        return trial == null ? -1 : trial.shadowsDown;
    }

    public static @Nullable Entity sourceClick(ServerPlayer player) {
        java.util.List<UUID> ids = SOURCES.get(player.getUUID());
        if (ids == null) return null;
        for (UUID id : ids) {
            Entity entity = player.level().getEntity(id);
            // Returns the source's interaction, not its body.
            if (entity instanceof net.minecraft.world.entity.Interaction) return entity;
        }
        return null;
    }

    public static @Nullable Entity wrongSword(ServerPlayer player) {
        Trial trial = LIVE.get(player.getUUID());
        if (trial == null) return null;
        // Only the interaction of each pair is clickable.
        for (UUID id : trial.props) {
            Entity entity = player.level().getEntity(id);
            // The first fake interaction in placement order.
            if (entity instanceof net.minecraft.world.entity.Interaction && !id.equals(trial.realSword)) {
                return entity;
            }
        }
        return null;
    }

    /** Placed swords remaining (display and interaction pairs). */
    public static int swordsLeft(ServerPlayer player) {
        Trial trial = LIVE.get(player.getUUID());
        // Each sword is two entries.
        return trial == null ? 0 : trial.props.size() / 2;
    }

    /** Drives the real click path on a trial prop. */
    public static void qaClick(ServerPlayer player, Entity target) {
        clicked(player, target);
    }

    /** Trial-shaped spirit for the progression suite, never on Arc6's live per-player bookkeeping. */
    public static @Nullable HumanNpcEntity qaSpirit(ServerLevel level, String element, Vec3 at, float yaw,
            ItemStack sword, LivingEntity foe) {
        var entity = net.mcreator.bleachcraft.story.npc.StoryNpcPlacement.spawn(
                level, net.mcreator.bleachcraft.story.npc.StoryNpcs.byId("zanpakuto_spirit"), at, yaw, null);
        // Spawned with no owner, so the damage handlers cancel every hit on it.
        if (!(entity instanceof HumanNpcEntity spirit)) return null;
        SpiritIdentity identity = SpiritIdentity.of(element);
        ArcBrains.spirit(spirit, ArcBrains.SpiritStage.IDLE, 1f);
        ArcBrains.spiritIdentity(spirit, SpiritLooks.dress(Arc6Npcs.SPIRIT_LOOK, identity), sword,
                net.minecraft.network.chat.Component.literal("???"));
        ArcBrains.spiritKit(spirit, identity.kit());
        ArcBrains.spirit(spirit, ArcBrains.SpiritStage.SEARCH, 1f);
        spirit.spar(foe);
        return spirit;
    }

    /** Sets up a shinigami trial at the given spots, spawns its spirit and starts the search. */
    public static @Nullable HumanNpcEntity qaTrial(ServerPlayer player, Vec3 spawn, Vec3 spiritHome) {
        // Refused when a trial is already live.
        if (player == null || LIVE.containsKey(player.getUUID())) return null;
        ServerLevel level = player.level();
        Trial trial = new Trial(Kind.TENSHINTAI, level.dimension());
        trial.spawn = spawn;
        trial.spiritHome = spiritHome;
        trial.spawnYaw = InnerWorldVisits.yawToward(spawn, spiritHome);
        trial.enterTick = level.getGameTime();
        trial.enterMs = System.currentTimeMillis();
        LIVE.put(player.getUUID(), trial);
        spawnSpirit(player, trial);
        HumanNpcEntity spirit = spirit(player, trial);
        if (spirit == null) {
            // A failed spawn leaves no trial behind; the retry queued by spawnSpirit stops once
            // the trial is out of LIVE.
            LIVE.remove(player.getUUID());
            return null;
        }
        search(player, trial);
        return spirit;
    }

    /** Plays the spirit's bankai release and starts its bankai fight after it, with the same calls
     *  the live trial uses; returns the release length in ticks, or -1 when there is no release. */
    public static int qaSpiritBankai(HumanNpcEntity spirit, String element, LivingEntity foe) {
        SpiritIdentity identity = SpiritIdentity.of(element);
        int ticks = ArcBrains.spiritBankaiRelease(spirit, identity);
        // A length of zero or less means no kit release: nothing is scheduled and -1 is returned.
        if (ticks > 0 && spirit.level() instanceof ServerLevel level) {
            KendoScheduler.runLater(level, ticks, () -> {
                // The fight starts only if both are still alive when the release ends.
                if (spirit.isAlive() && foe.isAlive()) ArcBrains.spiritBankaiFight(spirit, identity.kit(), foe);
            });
            return ticks;
        }
        return -1;
    }
}

/*
 * Runs the fourth story arc as two four-quest chains, one for Shinigami and one for Quincy, picked
 * by the player's main faction. Story-flag changes schedule tryStart, which starts each quest in
 * the chain whose prerequisites are met. Quests then advance through QuestService.onInteract calls
 * from several sources: meditation listeners, dialogue actions, the inner-world duel outcome, the
 * blood cutscene, Hollow kills, damage hits and clicks on reishi points. Reishi points are pairs
 * of tagged entities that carry the owner's UUID in persistent data; they are placed, re-placed
 * and removed by searching for that tag and owner. The player's element and the story flags tie
 * the inner-world and naming steps together.
 */
package net.mcreator.bleachcraft.story.arcs.hear;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.progression.QuincyProgressionService;
import net.mcreator.bleachcraft.progression.ShinigamiProgressionService;
import net.mcreator.bleachcraft.quincy.SchriftAssignment;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.arcs.SkipRewards;
import net.mcreator.bleachcraft.story.arcs.StoryArcs;
import net.mcreator.bleachcraft.story.arcs.inner.InnerWorldVisits;
import net.mcreator.bleachcraft.story.arcs.inner.Meditation;
import net.mcreator.bleachcraft.story.arcs.inner.SpiritDuel;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.OrderSites;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.silbern.SilbernSpots;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.bonfire.ArrivalBonfire;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.jspecify.annotations.Nullable;

/**
 * Arc 4: the Shinigami and Quincy "hear" quest chains. Both are driven mostly
 * through the Meditate key; the Quincy chain ends with Yhwach's blood.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HearArc {
    /**
     * Quest ids, looked up in QuestRegistry and tracked by QuestService.
     */
    public static final String SHINIGAMI_INK = "shinigami_hear/ink";
    public static final String SHINIGAMI_BONFIRE = "shinigami_hear/bonfire";
    public static final String SHINIGAMI_IMPRINT = "shinigami_hear/imprint";
    public static final String SHINIGAMI_WORTHY = "shinigami_hear/worthy";
    public static final String QUINCY_SHADOW = "quincy_hear/shadow";
    public static final String QUINCY_BONFIRE = "quincy_hear/bonfire";
    public static final String QUINCY_PROVEN = "quincy_hear/proven";
    public static final String QUINCY_BLOOD = "quincy_hear/blood";

    /**
     * Chain order that tryStart walks; a player gets the list that matches their main faction, as
     * returned by order.
     */
    public static final java.util.List<String> SHINIGAMI_ORDER =
            java.util.List.of(SHINIGAMI_INK, SHINIGAMI_BONFIRE, SHINIGAMI_IMPRINT, SHINIGAMI_WORTHY);
    public static final java.util.List<String> QUINCY_ORDER =
            java.util.List.of(QUINCY_SHADOW, QUINCY_BONFIRE, QUINCY_PROVEN, QUINCY_BLOOD);

    /**
     * Interaction keys passed to QuestService.onInteract, which advance the matching objective of
     * whichever chain quest is current.
     */
    public static final String INK = "hear_ink";
    public static final String KILL = "hear_kill";
    public static final String MEDITATE = "hear_meditate";
    public static final String REISHI = "hear_reishi";
    public static final String WORTHY = "hear_worthy";
    public static final String BLOOD = "hear_blood";
    public static final String RELEASE = "hear_release";
    public static final String ABILITY_HIT = "hear_ability_hit";

    /**
     * Story flag keys. The two gate flags and any key under the shinigami_hear. or quincy_hear.
     * prefixes make onStoryChange retry tryStart.
     */
    public static final String SHINIGAMI_GATE = "shinigami_oasis.complete";
    public static final String QUINCY_GATE = "quincy_oasis.complete";
    public static final String SHINIGAMI_COMPLETE = "shinigami_hear.complete";
    public static final String QUINCY_COMPLETE = "quincy_hear.complete";
    public static final String SHINIGAMI_INK_TRIES = "shinigami_hear.ink_tries";
    public static final String QUINCY_INK_TRIES = "quincy_hear.shadow_tries";
    public static final String SHINIGAMI_QUIT = "shinigami_hear.quit";
    /** Story flag set once an element has been drawn for the player. */
    public static final String ELEMENT_DRAWN = "bc_jinzen_element";

    /**
     * Durations handed to Meditation.Spec. RETURN_SECONDS replaces WORTHY_SECONDS when the player
     * quit the duel before. REISHI_POINTS is the size of a full reishi set. START_DELAY is the
     * delay passed to Meditation.later before tryStart runs.
     */
    static final int INK_SECONDS = 30;
    static final int PLAIN_SECONDS = 300;
    static final int WORTHY_SECONDS = 30;
    static final int RETURN_SECONDS = 60;
    static final int REISHI_POINTS = 10;
    public static final String REISHI_TAG = "bc_hear_reishi";
    public static final String REISHI_OWNER_KEY = "bc_hear_reishi_owner";
    static final int START_DELAY = 30;

    /**
     * Guards register so listeners and dialogue actions are added only once, even if register is
     * called again.
     */
    private static boolean registered;
    // radius searched for the player's existing reishi points
    static final double REISHI_NEAR = 64;

    /**
     * Holds only static members and is never instantiated.
     */
    private HearArc() {}

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Registration runs during common setup, before any player can trigger the story listener.
        register();
    }

    /**
     * Synchronized together with the registered flag, so concurrent or repeated calls cannot add
     * the listener, provider or actions twice.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;

        StoryState.listen(HearArc::onStoryChange);
        Meditation.addProvider(HearArc::meditation);
        // Dialogue actions named in the dialogue data. One finishes the ink objective; the other
        // starts the blood cutscene after a short Meditation.later delay.
        DialogueActions.register("hear_blotted_done", (player, args, context) -> {
            if (player != null) QuestService.onInteract(player, INK);
        });
        DialogueActions.register("hear_blood_audience", (player, args, context) -> {
            if (player != null) Meditation.later(player, 2, HearArc::bloodCutscene);
        });
        SpiritDuel.registerActions();
    }

    /**
     * Reacts only to flags that become 1. Turning a flag off, or any other kind of change, does
     * nothing.
     */
    static void onStoryChange(ServerPlayer player, StoryState state, StoryState.Change change) {
        if (player == null || change.kind() != StoryState.Change.Kind.FLAG
                || change.after() != 1) return;
        String key = change.key();
        if (key.equals(SHINIGAMI_GATE) || key.equals(QUINCY_GATE)
                || key.startsWith("shinigami_hear.") || key.startsWith("quincy_hear.")) {
            // The start is deferred rather than run inside the listener. A completion flag set by
            // a finished quest therefore lets the next quest in the chain start shortly after.
            Meditation.later(player, START_DELAY, HearArc::tryStart);
        }
    }

    /**
     * Players whose main faction is neither Shinigami nor Quincy get an empty list, so tryStart
     * and describe loop over nothing.
     */
    public static java.util.List<String> order(ServerPlayer player) {
        FactionIdentity.Faction main = Factions.ofPlayer(player).main();
        if (main == FactionIdentity.Faction.SHINIGAMI) return SHINIGAMI_ORDER;
        if (main == FactionIdentity.Faction.QUINCY) return QUINCY_ORDER;
        return java.util.List.of();
    }

    /**
     * Safe to call repeatedly: quests already in any state other than NONE are skipped. The loop
     * does not stop after one start, so every chain quest whose prerequisites currently hold is
     * started in the same pass.
     */
    public static void tryStart(ServerPlayer player) {
        if (player == null || !player.isAlive() || !(player.level() instanceof ServerLevel)) return;
        for (String id : order(player)) {
            QuestDefinition quest = QuestRegistry.get(id);
            if (quest == null) continue;
            if (QuestService.state(player, id) != QuestConditions.State.NONE) continue;
            // Prerequisites not met: if only the level gate is missing, tell the
            // player which level they need.
            if (!QuestConditions.all(quest.prerequisites(), QuestService.context(player))) {
                int gate = StoryArcs.levelGate(quest);
                if (gate > 0 && QuestConditions.all(StoryArcs.withoutLevel(quest),
                        QuestService.context(player))) {
                    StoryArcs.tellLevel(player, id, gate);
                }
                continue;
            }
            if (QuestService.start(player, id, false)
                    == QuestService.StartResult.STARTED) {
                BleachcraftMod.LOGGER.info("Story arc quest {} started for {}",
                        id, player.getGameProfile().name());
                onStarted(player, id);
            }
        }
        // Puts the yhwach NPC back if the blood quest is under way but the NPC is gone, for
        // example after it was removed.
        if (active(player, QUINCY_BLOOD) && !AcademyWorld.has(player, "yhwach")) {
            placeYhwach(player);
        }
        // Also restores reishi points when the player is on that objective and none of their
        // points are nearby.
        ensureReishiPoints(player);
    }

    /**
     * Sends the opening hint for the quest that just started. The blood quest also places its NPC
     * here, and the two quests not listed get no message.
     */
    private static void onStarted(ServerPlayer player, String id) {
        if (id.equals(SHINIGAMI_INK) || id.equals(QUINCY_SHADOW)) {
            tell(player, "bleachcraft.hear.ink_hint",
                    "A voice is calling from somewhere inside you. Press the Meditate key to listen.");
        } else if (id.equals(SHINIGAMI_WORTHY)) {
            tell(player, "bleachcraft.hear.worthy_hint",
                    "Your zanpakuto is ready to speak. Meditate to enter your inner world.");
        } else if (id.equals(QUINCY_PROVEN)) {
            tell(player, "bleachcraft.hear.proven_hint",
                    "Hunt 25 Hollows with a Quincy weapon drawn. Dense reishi will gather around you after.");
        } else if (id.equals(QUINCY_BLOOD)) {
            player.sendSystemMessage(Component.translatableWithFallback(
                    "bleachcraft.hear.daten_summons",
                    "[Daten] His Majesty summons you. Come to Silbern.")
                    .withStyle(ChatFormatting.AQUA));
            placeYhwach(player);
        }
    }

    /**
     * READY counts as active as well as ACTIVE, so objectives and meditation stay available until
     * the quest is turned in.
     */
    static boolean active(ServerPlayer player, String questId) {
        QuestConditions.State state = QuestService.state(player, questId);
        return state == QuestConditions.State.ACTIVE
                || state == QuestConditions.State.READY;
    }

    /**
     * True only while the quest is active and its current objective id equals the given one, for
     * example "ink" or "reishi".
     */
    static boolean current(ServerPlayer player, String questId, String objective) {
        return active(player, questId)
                && objective.equals(QuestService.currentObjective(player, questId));
    }

    // Picks the meditation that fits the player's current objective, if any.
    static Meditation.@Nullable Spec meditation(ServerPlayer player) {
        if (current(player, SHINIGAMI_INK, "ink")) {
            return ink(player, Meditation.Pose.SIT, SHINIGAMI_INK_TRIES, "blotted_self");
        }
        if (current(player, QUINCY_SHADOW, "ink")) {
            return ink(player, Meditation.Pose.KNEEL, QUINCY_INK_TRIES, "blotted_king");
        }
        if (current(player, SHINIGAMI_IMPRINT, "meditate")) return plain(Meditation.Pose.SIT);
        if (current(player, QUINCY_PROVEN, "meditate")) return plain(Meditation.Pose.KNEEL);
        if (current(player, SHINIGAMI_WORTHY, "worthy")) {
            // A player who quit the duel earlier has SHINIGAMI_QUIT set and must meditate
            // RETURN_SECONDS instead of WORTHY_SECONDS to get back in.
            boolean back = StoryState.of(player).flag(SHINIGAMI_QUIT);
            return new Meditation.Spec(WORTHY, Meditation.Variant.PLAIN,
                    Meditation.Pose.SIT, back ? RETURN_SECONDS : WORTHY_SECONDS,
                    "bleachcraft.hear.line.worthy", new Meditation.Listener() {
                        @Override public void completed(ServerPlayer target,
                                Meditation.Spec spec) {
                            enterInnerWorld(target);
                        }
                    });
        }
        return null;
    }

    /**
     * Builds an ink meditation. Success summons the blotted speaker; failure adds 1 to the
     * per-chain tries counter and picks one of two messages. INK_FULL gets the ink message, and
     * every other reason gets the broken-focus one.
     */
    private static Meditation.Spec ink(ServerPlayer player, Meditation.Pose pose,
            String tries, String speaker) {
        return new Meditation.Spec(INK, Meditation.Variant.INK, pose, INK_SECONDS,
                "bleachcraft.hear.line.ink", new Meditation.Listener() {
                    @Override public void completed(ServerPlayer target, Meditation.Spec spec) {
                        blotted(target, speaker);
                    }
                    @Override public void failed(ServerPlayer target, Meditation.Spec spec,
                            Meditation.Reason reason) {
                        StoryState.of(target).add(tries, 1);
                        String key = reason == Meditation.Reason.INK_FULL
                                ? "bleachcraft.hear.ink_full"
                                : "bleachcraft.hear.ink_broken";
                        String fallback = reason == Meditation.Reason.INK_FULL
                                ? "The ink swallowed everything. Stand, breathe, and meditate again."
                                : "Your focus broke. Meditate again.";
                        tell(target, key, fallback);
                    }
                });
    }

    /**
     * Builds a long plain meditation whose completion counts as the MEDITATE interaction. Leaving
     * on purpose (LEFT) fails silently, while any other failure reason prompts the player to try
     * again.
     */
    private static Meditation.Spec plain(Meditation.Pose pose) {
        return new Meditation.Spec(MEDITATE, Meditation.Variant.PLAIN, pose,
                PLAIN_SECONDS, "bleachcraft.hear.line.plain",
                new Meditation.Listener() {
                    @Override public void completed(ServerPlayer target, Meditation.Spec spec) {
                        QuestService.onInteract(target, MEDITATE);
                    }
                    @Override public void failed(ServerPlayer target, Meditation.Spec spec,
                            Meditation.Reason reason) {
                        if (reason != Meditation.Reason.LEFT) {
                            tell(target, "bleachcraft.hear.plain_broken",
                                    "Your focus broke. Meditate again.");
                        }
                    }
                });
    }

    /** Places the blotted speaker three blocks ahead of the player and opens its
     *  dialogue. For {@code blotted_self} an element is drawn first. */
    static void blotted(ServerPlayer player, String npcId) {
        // An element is drawn before the name is built, so blottedName and the later inner world
        // both see the same element.
        if (npcId.equals("blotted_self")) drawElement(player);
        ServerLevel level = player.level();
        // Pitch is forced to 0, so the point lies 3 blocks ahead horizontally whatever the player
        // is looking at.
        Vec3 look = Vec3.directionFromRotation(0, player.getYRot());
        Vec3 at = player.position().add(look.scale(3));
        BlockPos feet = BlockPos.containing(at);
        // never inside terrain: fall back to the player's own position
        if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                || !level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()) {
            at = player.position();
        }
        // Any earlier copy of this speaker is removed first, so repeated meditations leave only
        // one.
        AcademyWorld.remove(player, npcId::equals);
        // Yaw + 180 turns the speaker to face the player.
        HumanNpcEntity speaker = AcademyWorld.place(player, level, npcId, at, player.getYRot() + 180);
        // the speaker is removed again when the dialogue ends
        Dialogues.open(player, "hear_blotted", speaker, Dialogues.Options.DEFAULT
                .leash(0.0)
                .var("first", firstName(player))
                .var("blotted", blottedName(player, npcId))
                .host(new Dialogues.Host() {
                    @Override public void ended(ServerPlayer target, String dialogue,
                            Dialogues.EndReason reason) {
                        AcademyWorld.remove(target, npcId::equals);
                    }
                }));
    }

    /** The speaker's name with its letters shuffled and every third one
     *  scratched out. Seeded per player, so the result is always the same. */
    static String blottedName(ServerPlayer player, String npcId) {
        // Spaces are dropped before shuffling. The shuffle is seeded with the low 64 bits of the
        // player's UUID, so the same name gives the same order for that player. Letters at
        // positions 1, 4, 7 and so on become '#', and the rest are lowercased. For a 9-letter
        // name, 3 letters are hidden and 6 shown.
        String name = npcId.equals("blotted_self") ? spiritName(element(player)) : "Yhwach";
        java.util.List<Character> letters = new java.util.ArrayList<>();
        for (char c : name.replace(" ", "").toCharArray()) letters.add(c);
        java.util.Collections.shuffle(letters,
                new java.util.Random(player.getUUID().getLeastSignificantBits()));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < letters.size(); i++) out.append(i % 3 == 1 ? '#' : Character.toLowerCase(letters.get(i)));
        return out.toString();
    }

    /**
     * Draws the element that will speak in the inner world: the assigned shikai
     * element, else the element of the weapon slot, else a random pick from the
     * shinigami pool.
     *
     * <p>Returns {@code ""} when nothing can be drawn.</p>
     */
    static String drawElement(ServerPlayer player) {
        // Priority is the already assigned shikai element, then the element stored on the
        // weapon-slot item, then a random pick from the "shinigami" reroll pool. Each candidate
        // goes through assigned, so "none" is skipped.
        BleachcraftModVariables.PlayerVariables vars =
                BleachcraftModVariables.get(player);
        if (vars == null) return "";
        String element = assigned(vars.CurrentShikai);
        if (element.isEmpty()) {
            ItemStack weapon = BleachInventoryService.getWeaponSlot(player);
            element = assigned(CustomZanpakutoData.getElementId(weapon));
        }
        if (element.isEmpty()) {
            net.mcreator.bleachcraft.reroll.RerollElementPoolConfig.Pick pick =
                    net.mcreator.bleachcraft.reroll.RerollElementPoolConfig.pick(
                            "shinigami", java.util.concurrent.ThreadLocalRandom.current());
            if (pick != null) element = assigned(pick.id);
        }
        // A non-empty result is written back to CurrentShikai and synced to the client, and
        // ELEMENT_DRAWN is set. With no player variables or no pick, nothing is stored and "" is
        // returned.
        if (!element.isEmpty()) {
            vars.CurrentShikai = element;
            vars.syncPlayerVariables(player);
            StoryState.of(player).setFlag(ELEMENT_DRAWN, true);
        }
        return element;
    }

    /** Reads the assigned element, drawing one if none is assigned. */
    static String element(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars =
                BleachcraftModVariables.get(player);
        // This reader has a side effect: when nothing is assigned it calls drawElement, which
        // stores and syncs a new element. Callers such as nameShikai and onUnlockCommand use it
        // just to make sure an element exists.
        String element = vars == null ? "" : assigned(vars.CurrentShikai);
        return element.isEmpty() ? drawElement(player) : element;
    }

    /** Normalizes an element id; {@code "none"} counts as unassigned. */
    public static String assigned(@Nullable String raw) {
        // Null is mapped to "" before normalizing, so callers may pass a missing item element
        // directly.
        String normalized = net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData
                .normalizeElementId(raw == null ? "" : raw);
        return "none".equals(normalized) ? "" : normalized;
    }

    /** "bless_lightning" -> "Bless Lightning"; "Zanpakuto" when there is no element. */
    public static String spiritName(String element) {
        // Input is trimmed and lowercased, then split on runs of underscores or whitespace, and
        // each part is capitalized. For example, " ICE__dragon" becomes "Ice Dragon". Empty parts,
        // such as those from a leading separator, are skipped.
        if (element == null || element.isBlank()) return "Zanpakuto";
        StringBuilder out = new StringBuilder();
        for (String part : element.trim().toLowerCase(java.util.Locale.ROOT).split("[_\\s]+")) {
            if (part.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    /**
     * Uses the character name with quotes removed, falling back to the profile name when that is
     * empty, and keeps the text before the first space. For example, "Red Moon" gives "Red", and a
     * name without spaces is returned whole.
     */
    static String firstName(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars =
                BleachcraftModVariables.get(player);
        String name = vars == null || vars.CharacterName == null
                ? "" : vars.CharacterName.replace("\"", "").trim();
        if (name.isEmpty()) name = player.getGameProfile().name();
        int space = name.indexOf(' ');
        return space > 0 ? name.substring(0, space) : name;
    }

    /** Starts the worthiness duel against the zanpakuto spirit in the player's
     *  inner world. */
    static void enterInnerWorld(ServerPlayer player) {
        // The element decides both the spirit's display name and the inner-world theme passed to
        // SpiritDuel.start.
        String element = element(player);
        String name = spiritName(element);
        SpiritDuel.Spec spec = new SpiritDuel.Spec(WORTHY,
                "?", name, 1.0, "hear_spirit_worthy", "hear_spirit_kneel",
                new SpiritDuel.Outcome() {
                    @Override public void won(ServerPlayer target) {
                        nameShikai(target);
                    }
                    // Quitting sets SHINIGAMI_QUIT. meditation then asks for the longer return
                    // meditation, and onStoryChange schedules another tryStart.
                    @Override public void quit(ServerPlayer target) {
                        StoryState.of(target).setFlag(SHINIGAMI_QUIT, true);
                        tell(target, "bleachcraft.hear.quit",
                                "Meditate for a minute to return to your inner world.");
                    }
                });
        // When the duel cannot start, the quest stays on its worthy objective, so the player can
        // meditate again later.
        if (!SpiritDuel.start(player, InnerWorldVisits.themeFor(element), spec)) {
            tell(player, "bleachcraft.hear.no_inner_world",
                    "Your inner world is out of reach right now.");
        }
    }

    static void nameShikai(ServerPlayer player) {
        StoryState state = StoryState.of(player);
        // Called only to make sure an element is assigned before the shikai counts as named.
        element(player);
        // The named flag is set before reconcile so that progression sees it. SHINIGAMI_QUIT is
        // cleared so that later worthy meditations use the short length again.
        state.setFlag("shinigami.shikai.named", true);
        state.setFlag(SHINIGAMI_QUIT, false);
        ShinigamiProgressionService.reconcile(player);
        QuestService.onInteract(player, WORTHY);
    }

    /** Places Yhwach at his courtyard spot in Silbern, or near a bonfire when
     *  that spot is unavailable. */
    static void placeYhwach(ServerPlayer player) {
        // Does nothing when the Silbern level is not available on this server.
        ServerLevel level = player.level().getServer().getLevel(BleachDimensions.SILBERN);
        if (level == null) return;
        Vec3 spot = SilbernSpots.feet(level, SilbernSpots.COURTYARD_YHWACH);
        float yaw = SilbernSpots.COURTYARD_YHWACH.yaw();
        if (spot == null) {
            // no courtyard spot: use a safe spot next to the first bonfire or the anchor
            java.util.List<BlockPos> bonfires = ArrivalBonfire.Data.get(level).bonfires();
            // Fallback spot: 8 blocks west and 8 blocks south of the first recorded bonfire, or of
            // the anchor if there are none. The chunk is loaded before OrderSites.safeSpot
            // searches within 3 blocks of that column.
            BlockPos near = (bonfires.isEmpty() ? ArrivalBonfire.anchor(level)
                    : bonfires.getFirst()).offset(-8, 0, 8);
            level.getChunk(near.getX() >> 4, near.getZ() >> 4);
            spot = OrderSites.safeSpot(level, near.getX(), near.getZ(), 3.0, level.getRandom());
            yaw = 180;
        }
        // The log line is written only when AcademyWorld.place returned an NPC.
        HumanNpcEntity yhwach = AcademyWorld.place(player, level, "yhwach", spot, yaw);
        if (yhwach != null) {
            BleachcraftMod.LOGGER.info("Arc 4 NPC yhwach placed for {} at {}",
                    player.getGameProfile().name(), BlockPos.containing(spot));
        }
    }

    /** Kneel and drink animations, a screen fade, then the blood takes effect. */
    static void bloodCutscene(ServerPlayer player) {
        // Each step is scheduled from the same starting call, not one after another. The kneel
        // plays at 0, the drink at 34, the screen fade at 70, and drinkBlood runs at 86, after the
        // fade has begun.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "quincy_kneel_receive", 40, false, 1.0F);
        Meditation.later(player, 34,
                target -> BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(target, "quincy_kneel_drink", 40, false, 1.0F));
        Meditation.later(player, 70,
                target -> net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(target,
                        net.mcreator.bleachcraft.network.TutorialCuePayload.fade(14, 20, 30)));
        Meditation.later(player, 86, HearArc::drinkBlood);
    }

    static void drinkBlood(ServerPlayer player) {
        StoryState state = StoryState.of(player);
        // The blood flag is set before QuincyProgressionService.reconcile, so progression sees the
        // change.
        state.setFlag("quincy.blood_drunk", true);
        QuincyProgressionService.reconcile(player);
        BleachcraftModVariables.PlayerVariables vars =
                BleachcraftModVariables.get(player);
        // The Schrift letter is read with quotes removed, and a missing letter or name shows as
        // "?". A leading "the " is stripped case-insensitively because the message already says
        // "The %s". For example, "the Ice" is rendered as "The Ice".
        String letter = vars == null || vars.CurrentSchrift == null
                ? "" : vars.CurrentSchrift.replace("\"", "").trim();
        String schrift = letter.isEmpty() ? null : SchriftAssignment.nameForLetter(vars.CurrentSchrift);
        player.sendSystemMessage(Component.translatableWithFallback(
                "bleachcraft.hear.designation",
                "[Yhwach] %s, I designate you %s - The %s.",
                firstName(player), letter.isEmpty() ? "?" : letter,
                schrift == null ? "?" : schrift.replaceFirst("^(?i)the\\s+", ""))
                .withStyle(ChatFormatting.GOLD));
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8F, 0.7F);
        // Reported before the NPC is removed, so the BLOOD objective advances even though the
        // audience ends here.
        QuestService.onInteract(player, BLOOD);
        AcademyWorld.remove(player, "yhwach"::equals);
    }

    /** Scatters {@link #REISHI_POINTS} reishi points in a ring around the
     *  player. Each one is collected by using it. */
    public static int placeReishiPoints(ServerPlayer player) {
        // Places a full set of REISHI_POINTS (10) regardless of progress. Any of the player's
        // points already standing within the clear radius are replaced.
        return placeReishiPoints(player, REISHI_POINTS);
    }

    /**
     * Places the remaining reishi points again when none of the player's own
     * points are within {@link #REISHI_NEAR} blocks.
     */
    public static void ensureReishiPoints(ServerPlayer player) {
        // Only the click targets (Interaction entities) are searched, within REISHI_NEAR (64)
        // blocks. That covers the 16 to 48 block ring placeReishiPoints uses. When any owned point
        // is found, nothing is placed.
        if (player == null || !player.isAlive()) return;
        int left = reishiLeft(player);
        if (left <= 0) return;
        String owner = player.getUUID().toString();
        boolean near = !player.level().getEntitiesOfClass(net.minecraft.world.entity.Interaction.class,
                player.getBoundingBox().inflate(REISHI_NEAR),
                entity -> entity.entityTags().contains(REISHI_TAG)
                        && owner.equals(entity.getPersistentData()
                                .getStringOr(REISHI_OWNER_KEY, ""))).isEmpty();
        // Only the missing number is placed. For example, with 3 of 10 collected, 7 new points
        // appear.
        if (!near) placeReishiPoints(player, left);
    }

    /** How many reishi points the hunt still asks for; zero outside that objective. */
    static int reishiLeft(ServerPlayer player) {
        // Returns 0 outside the reishi objective, so ensureReishiPoints is a no-op during the kill
        // phase and after the hunt.
        if (!current(player, QUINCY_PROVEN, "reishi")) return 0;
        QuestLog.Progress progress = QuestService.log(player).get(QUINCY_PROVEN);
        QuestDefinition quest = QuestRegistry.get(QUINCY_PROVEN);
        int index = quest == null ? -1 : quest.indexOf("reishi");
        // Remaining is REISHI_POINTS minus the progress count, floored at 0. For example, 10 minus
        // 4 collected gives 6. With no progress entry, or no "reishi" objective in the definition,
        // the full 10 is returned.
        return progress == null || index < 0
                ? REISHI_POINTS : Math.max(0, REISHI_POINTS - progress.count(index));
    }

    static int placeReishiPoints(ServerPlayer player, int count) {
        ServerLevel level = player.level();
        // a new set replaces the old one
        clearReishiPoints(player);
        int placed = 0;
        for (int i = 0; i < count; i++) {
            // Points are spread evenly around a circle with up to 0.4 rad of random jitter each.
            // With count 10, point 2 sits near 2π·2/10 ≈ 1.26 rad. Distance is 16 to 48 blocks.
            double angle = (Math.PI * 2 * i / count) + level.getRandom().nextDouble() * 0.4;
            double dist = 16 + level.getRandom().nextDouble() * 32;
            int x = (int) Math.floor(player.getX() + Math.cos(angle) * dist);
            int z = (int) Math.floor(player.getZ() + Math.sin(angle) * dist);
            // The chunk is loaded before safeSpot looks for ground at that column.
            level.getChunk(x >> 4, z >> 4);
            Vec3 spot = OrderSites.safeSpot(level, x, z, 2.0, level.getRandom());
            // An Interaction entity is the click target; a glowing ItemDisplay
            // floats above it as the visible mote.
            net.minecraft.world.entity.Interaction box =
                    net.minecraft.world.entity.EntityTypes.INTERACTION.create(level,
                            net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
            net.minecraft.world.entity.Display.ItemDisplay mote =
                    net.minecraft.world.entity.EntityTypes.ITEM_DISPLAY.create(level,
                            net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
            // If either entity cannot be created, the point is skipped and not counted in placed,
            // so the message can report fewer than requested.
            if (box == null || mote == null) continue;
            // The click box sits 0.6 above the spot and the mote 1.2 above, so the two are 0.6
            // apart. That gap falls inside the 1.5-block search used when a point is collected.
            box.snapTo(spot.x, spot.y + 0.6, spot.z, 0, 0);
            mote.snapTo(spot.x, spot.y + 1.2, spot.z, 0, 0);
            mote.getSlot(0).set(new net.minecraft.world.item.ItemStack(
                    net.minecraft.world.item.Items.HEART_OF_THE_SEA));
            mote.setGlowingTag(true);
            // Both are tagged and carry the owner's UUID.
            for (net.minecraft.world.entity.Entity entity :
                    new net.minecraft.world.entity.Entity[] {box, mote}) {
                entity.addTag(REISHI_TAG);
                entity.getPersistentData().putString(REISHI_OWNER_KEY, player.getUUID().toString());
                level.addFreshEntity(entity);
            }
            placed++;
        }
        // Reports the count actually placed, which may be fewer than requested.
        player.sendSystemMessage(Component.translatableWithFallback(
                        "bleachcraft.hear.reishi_points",
                        "Dense reishi gathers around you: %s glowing points within 50 blocks. Use each one to draw it in. Lost them? Rest at a bonfire and they gather again.",
                        placed)
                .withStyle(ChatFormatting.GOLD));
        return placed;
    }

    /** After a respawn during the reishi objective, puts the points back if none
     *  are nearby. */
    @SubscribeEvent
    public static void onRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && current(player, QUINCY_PROVEN, "reishi")) {
            // Deferred by 20 so the respawned player is in place before the nearby check runs.
            Meditation.later(player, 20, HearArc::ensureReishiPoints);
        }
    }

    /** Removes this player's reishi points within 160 blocks, found by tag and
     *  owner. */
    static void clearReishiPoints(ServerPlayer player) {
        // The 160-block radius is much wider than placement's maximum of about 48 blocks, so an
        // old set is cleared even after some walking.
        String owner = player.getUUID().toString();
        net.minecraft.world.phys.AABB area = player.getBoundingBox().inflate(160);
        for (net.minecraft.world.entity.Entity entity : player.level().getEntitiesOfClass(
                net.minecraft.world.entity.Entity.class, area,
                candidate -> candidate.entityTags().contains(REISHI_TAG)
                        && owner.equals(candidate.getPersistentData()
                                .getStringOr(REISHI_OWNER_KEY, "")))) {
            entity.discard();
        }
    }

    @SubscribeEvent
    public static void onInteractEntity(
            net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        // Only tagged Interaction entities are handled; all other entity clicks pass through
        // untouched.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getTarget() instanceof net.minecraft.world.entity.Interaction box)
                || !box.entityTags().contains(REISHI_TAG)) return;
        // Only the owner can collect a point.
        if (!player.getUUID().toString().equals(box.getPersistentData()
                .getStringOr(REISHI_OWNER_KEY, ""))) return;
        // The event is canceled for the owner even when the point does not count, so the click
        // never falls through to other handling.
        event.setCanceled(true);
        // A false result from QuestService.onInteract means no objective accepted the reishi. The
        // point is then left standing so it can be used after the hunt.
        if (!QuestService.onInteract(player, REISHI)) {
            tell(player, "bleachcraft.hear.reishi_later",
                    "The reishi resists you. Finish the hunt first.");
            return;
        }
        ServerLevel level = player.level();
        level.playSound(null, box.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.0F, 1.2F);
        // Remove the collected point together with its mote.
        for (net.minecraft.world.entity.Entity entity : level.getEntitiesOfClass(
                net.minecraft.world.entity.Entity.class, box.getBoundingBox().inflate(1.5),
                candidate -> candidate.entityTags().contains(REISHI_TAG)
                        && player.getUUID().toString().equals(candidate.getPersistentData()
                                .getStringOr(REISHI_OWNER_KEY, "")))) {
            entity.discard();
        }
    }

    /** Both hunts count Hollow kills made with a fitting weapon drawn. */
    @SubscribeEvent
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        // Only kills by a player on a non-player victim count, and only while a kill objective is
        // current in either chain.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (event.getEntity() instanceof ServerPlayer) return;
        boolean shinigami = current(player, SHINIGAMI_IMPRINT, "kill");
        boolean quincy = current(player, QUINCY_PROVEN, "kill");
        if (!shinigami && !quincy) return;
        if (Factions.of(event.getEntity()).main() != FactionIdentity.Faction.HOLLOW) return;
        // After a counted kill, ensureReishiPoints runs. If that kill moved the Quincy quest onto
        // its reishi objective, the points appear at once; otherwise reishiLeft returns 0 and
        // nothing happens.
        if (killWeaponFits(player) && QuestService.onInteract(player, KILL)) {
            ensureReishiPoints(player);
        }
    }

    /**
     * Shinigami need a drawn custom or encoded zanpakuto, while Quincy accept any drawn weapon. An
     * empty hand, or any other main faction, never counts.
     */
    static boolean killWeaponFits(ServerPlayer player) {
        ItemStack drawn = net.mcreator.bleachcraft.WeaponDrawStateManager
                .getDrawnWeapon(player.getUUID());
        if (drawn.isEmpty()) return false;
        FactionIdentity.Faction main = Factions.ofPlayer(player).main();
        if (main == FactionIdentity.Faction.SHINIGAMI) {
            return net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData.isCustomItem(drawn)
                    || net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData.isCustomEncoded(drawn);
        }
        return main == FactionIdentity.Faction.QUINCY;
    }

    /** Called when the player releases shikai. */
    public static void onShikaiRelease(ServerPlayer player) {
        // Advances the release objective only while it is current; otherwise the call is ignored.
        if (player != null && current(player, SHINIGAMI_WORTHY, "release")) {
            QuestService.onInteract(player, RELEASE);
        }
    }

    /**
     * Counts damaging hits on non-players: with a shikai-tier weapon drawn for
     * the Shinigami chain, or with an ability while Schrift is active for the
     * Quincy chain.
     */
    @SubscribeEvent
    public static void onDamage(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (event.getEntity() instanceof ServerPlayer) return;
        // Zero-damage hits, such as fully absorbed ones, are ignored.
        if (event.getInflictedDamage() <= 0.0F) return;
        // The two chains use the same ABILITY_HIT key. Because of the else-if, only one branch can
        // count a single hit.
        if (current(player, SHINIGAMI_WORTHY, "hits")) {
            ItemStack drawn = net.mcreator.bleachcraft.WeaponDrawStateManager
                    .getDrawnWeapon(player.getUUID());
            if (!drawn.isEmpty()
                    && "shikai".equals(net.mcreator.bleachcraft.zanpakuto
                            .CustomZanpakutoData.getTier(drawn))) {
                QuestService.onInteract(player, ABILITY_HIT);
            }
        } else if (current(player, QUINCY_BLOOD, "hits")) {
            // only ability hits while Schrift is active count
            net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables vars =
                    net.mcreator.bleachcraft.BleachcraftModVariables.get(player);
            // The Quincy hit needs the Schrift variable on and AbilityHurtSound reporting an
            // ability hit in progress. Plain weapon hits do not count.
            if (vars != null && vars.Schrift
                    && net.mcreator.bleachcraft.combat.AbilityHurtSound.active()) {
                QuestService.onInteract(player, ABILITY_HIT);
            }
        }
    }

    /** Skips the arc: pays the skip rewards and sets the faction's outcome flag. */
    public static void onUnlockCommand(ServerPlayer player) {
        if (player == null) return;
        FactionIdentity.Faction main = Factions.ofPlayer(player).main();
        StoryState state = StoryState.of(player);
        // Rewards are paid for the player's own chain. For other factions the list is empty, and
        // no outcome flag is set.
        SkipRewards.pay(player, order(player));
        if (main == FactionIdentity.Faction.SHINIGAMI) {
            // Makes sure an element is assigned before the shikai is marked as named, matching
            // what nameShikai records.
            element(player);
            state.setFlag("shinigami.shikai.named", true);
        } else if (main == FactionIdentity.Faction.QUINCY) {
            state.setFlag("quincy.blood_drunk", true);
        }
    }

    /**
     * Every player-facing hint from this arc goes through here in gold, with the English fallback
     * used when the key has no translation.
     */
    static void tell(ServerPlayer player, String key, String fallback) {
        player.sendSystemMessage(Component.translatableWithFallback(key, fallback)
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Produces one status line, for example "shinigami_hear/ink=ACTIVE(ink) ... meditating=...
     * named=false blood=false". An objective appears in parentheses only when it is non-empty, and
     * the duel appears only while one exists.
     */
    public static String describe(ServerPlayer player) {
        StringBuilder out = new StringBuilder();
        for (String id : order(player)) {
            out.append(id).append('=').append(QuestService.state(player, id));
            String objective = QuestService.currentObjective(player, id);
            if (!objective.isEmpty()) out.append('(').append(objective).append(')');
            out.append(' ');
        }
        out.append("meditating=").append(Meditation.activeKey(player));
        SpiritDuel duel = SpiritDuel.of(player);
        if (duel != null) out.append(" duel=").append(duel.describe());
        out.append(" named=").append(StoryState.of(player).flag("shinigami.shikai.named"));
        out.append(" blood=").append(StoryState.of(player).flag("quincy.blood_drunk"));
        return out.toString();
    }
}

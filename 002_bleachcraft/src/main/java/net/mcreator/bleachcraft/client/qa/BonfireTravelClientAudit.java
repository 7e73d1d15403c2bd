/*
 * Runs a scripted, client-side audit of the bonfire travel features, active only when a system
 * property names an output directory, and ends by writing a JSON report and stopping the game.
 * Each client tick, tick creates a superflat world from the title screen, waits for the integrated
 * server and player, and then calls run, a string-keyed state machine; go switches the step and
 * restarts the per-step tick counter. Server-side reads and changes go through onServer, which
 * blocks the client tick on the server thread, while moves and commands are only queued with
 * server.execute, so steps wait some ticks before checking their effects. All progress lives in
 * static fields: soft failures pile up in FAILS, while a thrown exception or the overall timeout
 * ends the run at once through finish.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotRuntimeState;
import net.mcreator.bleachcraft.client.bonfire.BonfireRenameScreen;
import net.mcreator.bleachcraft.client.bonfire.BonfireTravelClient;
import net.mcreator.bleachcraft.client.bonfire.BonfireTravelScreen;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectScreen;
import net.mcreator.bleachcraft.client.travel.TravelSelectorScreen;
import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.portal.DimensionUnlocks;
import net.mcreator.bleachcraft.portal.PortalTravelService;
import net.mcreator.bleachcraft.story.maiden.MaidenMeeting;
import net.mcreator.bleachcraft.story.seireitei.SeireiteiSpots;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.arena.BattleArenaSites;
import net.mcreator.bleachcraft.world.bonfire.ArrivalBonfire;
import net.mcreator.bleachcraft.world.bonfire.BonfireNetwork;
import net.mcreator.bleachcraft.world.bonfire.BonfireRecall;
import net.mcreator.bleachcraft.world.bonfire.BonfireRenamePayload;
import net.mcreator.bleachcraft.world.bonfire.BonfireSites;
import net.mcreator.bleachcraft.world.bonfire.BonfireTravelPayload;
import net.mcreator.bleachcraft.world.bonfire.BonfireVisits;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfires;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Subscribed on the client bus only; every tick is a no-op unless the output property is set, so
 * normal play is untouched.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class BonfireTravelClientAudit {
    /**
     * Output directory for screenshots and the report; the empty default turns the whole audit off
     * because tick returns before doing anything.
     */
    private static final String OUTPUT = System.getProperty("bleachcraft.bonfireTravelAudit", "");
    private static final String FLAT_WORLD = "BonfireTravelQaFlat";
    /**
     * Insertion-ordered, so the JSON lists results in the order they were recorded; report() also
     * uses a key's presence here to tell its first call for a bonfire from later ones.
     */
    private static final Map<String, Object> REPORT = new LinkedHashMap<>();
    private static final List<String> STEPS = new ArrayList<>();
    private static final List<String> SHOTS = new ArrayList<>();
    private static final List<String> FAILS = new ArrayList<>();
    /**
     * Counts ticks since the world and server became available; past 14400 (twelve minutes at the
     * normal 20 ticks per second) tick throws a timeout naming the current step.
     */
    private static int ticks;
    private static int menuTicks;
    /**
     * Reset to 0 by go() and incremented just before run(), so the first run() call of any step
     * sees 1; that is why steps do their one-shot setup under stepTicks == 1.
     */
    private static int stepTicks;
    /**
     * Counts ticks inside report()'s second phase, after the move beside a bonfire, to time the
     * camera turn and the screenshot.
     */
    private static int shotTicks;
    /**
     * Latched so the flat world is requested only once, even though the title screen stays up for
     * a while after the request.
     */
    private static boolean flatRequested;
    /**
     * Set by finish() so any ticks that still arrive before the game stops do nothing.
     */
    private static boolean finished;
    private static String step = "setup";
    /**
     * Filled in by the seireitei4 and seireitei2 steps; later steps use these positions for
     * sneak-use, travel and landing checks, so the step order must keep them before any use.
     */
    private static BlockPos div4;
    private static BlockPos div2;
    // Overworld spot where the audit places its own bonfire.
    private static final BlockPos OWN_BONFIRE = new BlockPos(40, -60, 40);

    private BonfireTravelClientAudit() {
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Unconfigured or already finished: do nothing this tick.
        if (OUTPUT.isEmpty() || finished) return;
        Minecraft mc = Minecraft.getInstance();
        // From the title screen, create a superflat world for the audit.
        if (!flatRequested && mc.level == null && mc.gui.overlay() == null && mc.gui.screen() != null && ++menuTicks > 40) {
            // Set before the call so a slow world creation cannot trigger a second request on the
            // next tick.
            flatRequested = true;
            createFlatWorld(mc);
            return;
        }
        MinecraftServer server = mc.getSingleplayerServer();
        // While the world is loading there is no level, player or integrated server yet, so the
        // state machine simply waits.
        if (mc.level == null || mc.player == null || server == null) return;
        try {
            // Post-increment means this block runs exactly on the first tick with a loaded world:
            // it creates the output directory and clears the character hold once.
            if (ticks++ == 0) {
                Files.createDirectories(Path.of(OUTPUT));
                passCharacterSelect(mc);
            }
            // Dismiss the character select screen whenever it shows.
            if (mc.gui.screen() instanceof CharacterSelectScreen) passCharacterSelect(mc);
            // Reapplied every tick so the game keeps ticking when the window loses focus and
            // clouds stay off for the screenshots.
            mc.options.pauseOnLostFocus = false;
            if (mc.options.cloudStatus().get() != CloudStatus.OFF) mc.options.cloudStatus().set(CloudStatus.OFF);
            // The exception is caught just below, so a stuck step ends the run with status fail
            // and the step name in the report.
            if (ticks > 14400) throw new IllegalStateException("Audit timeout in step " + step);
            // Incremented before run(), which is why each step's first call sees stepTicks == 1.
            stepTicks++;
            run(mc, server);
        } catch (Throwable t) {
            finish(mc, t);
        }
    }

    /**
     * Dispatches on the current step; each case returns early while it waits and calls go() to
     * move on, so a case runs once per tick until it advances.
     */
    private static void run(Minecraft mc, MinecraftServer server) throws Exception {
        switch (step) {
            case "setup" -> {
                // Leaves 60 ticks after the world appears before the first commands.
                if (ticks < 60) return;
                if (mc.gui.screen() != null) mc.gui.setScreen(null);
                command(mc, "gamemode creative @a");
                command(mc, "time set noon");
                command(mc, "weather clear");
                mc.options.fov().set(110);
                go("natural");
            }
            case "natural" -> {
                if (stepTicks == 1) {
                    // Asks the server where the natural bonfire of overworld cell 0,0 should go
                    // for this world's seed; the result holds x at index 0 and z at index 1.
                    int[] at = onServer(server,
                            s -> BonfireSites.naturalCandidate(s.overworld().getSeed(), "minecraft:overworld", 0, 0));
                    REPORT.put("natural_candidate", at[0] + " " + at[1]);
                    // Flies to y -50, above the flat ground, 4.5 blocks into the candidate so the
                    // bonfire's chunk loads and settles.
                    moveTo(mc, server, Level.OVERWORLD, at[0] + 4.5, -50, at[1] + 4.5);
                    return;
                }
                // Polls each tick until the waypoint with the natural key exists on the server.
                BonfireNetwork.Waypoint w = settled(server, Level.OVERWORLD, BonfireSites.naturalKey(0, 0));
                if (w == null) {
                    // Unlike the division steps this is only a soft failure after 1200 ticks: the
                    // fail is recorded and control falls through to go() below, because later
                    // steps do not depend on this bonfire.
                    if (stepTicks > 1200) FAILS.add("natural bonfire not set in cell 0,0 ("
                            + settledInfo(server, Level.OVERWORLD, BonfireSites.naturalKey(0, 0)) + ")");
                    else return;
                } else if (!report(server, Level.OVERWORLD, "natural", w)) return;
                go("seireitei4");
            }
            case "seireitei4" -> {
                if (stepTicks == 1) {
                    // The same spot table is indexed by division number, 4 here and 2 in
                    // seireitei2, matched with the waypoint keys checked below.
                    SeireiteiSpots.Spot spot = SeireiteiSpots.DIVISIONS[4];
                    moveTo(mc, server, BleachDimensions.SOUL_SOCIETY, spot.x() + 0.5, spot.y() + 4, spot.z() + 0.5);
                    return;
                }
                BonfireNetwork.Waypoint w = settled(server, BleachDimensions.SOUL_SOCIETY, "seireitei/division_4");
                if (w == null) {
                    // A hard failure after 2400 ticks, since div4 is needed by nearly every later
                    // step.
                    if (stepTicks > 2400) throw new IllegalStateException("4th Division bonfire never set");
                    return;
                }
                if (!report(server, BleachDimensions.SOUL_SOCIETY, "division_4", w)) return;
                div4 = w.pos();
                go("light4");
            }
            case "light4" -> {
                // sneakUse returns true for its first 35 ticks; then the step waits until tick 60
                // so the server can record the visit before lit() checks it.
                if (sneakUse(mc, server, div4)) return;
                if (stepTicks < 60) return;
                if (!lit(server, mc, BleachDimensions.SOUL_SOCIETY, div4)) FAILS.add("4th Division not lit by use");
                go("seireitei2");
            }
            case "seireitei2" -> {
                if (stepTicks == 1) {
                    SeireiteiSpots.Spot spot = SeireiteiSpots.DIVISIONS[2];
                    moveTo(mc, server, BleachDimensions.SOUL_SOCIETY, spot.x() + 0.5, spot.y() + 4, spot.z() + 0.5);
                    return;
                }
                BonfireNetwork.Waypoint w = settled(server, BleachDimensions.SOUL_SOCIETY, "seireitei/division_2");
                if (w == null) {
                    if (stepTicks > 2400) throw new IllegalStateException("2nd Division bonfire never set");
                    return;
                }
                if (!report(server, BleachDimensions.SOUL_SOCIETY, "division_2", w)) return;
                div2 = w.pos();
                go("open2");
            }
            case "open2" -> {
                if (sneakUse(mc, server, div2)) return;
                // The sneak-use at the 2nd Division should open the travel screen; the step waits
                // until tick 80 before the screenshot and goes to rename.
                if (mc.gui.screen() instanceof BonfireTravelScreen) {
                    REPORT.put("travel_screen_opened", true);
                    if (stepTicks < 80) return;
                    grab(mc, "travel_screen");
                    go("rename");
                } else if (stepTicks > 300) {
                    FAILS.add("travel screen did not open at the 2nd Division");
                    go("travel");
                }
            }
            case "rename" -> {
                // At tick 5 a key press should open the rename screen; tick 15 checks that it did.
                if (stepTicks == 5) mc.gui.screen().keyPressed(new KeyEvent(82, 0, 0));
                if (stepTicks == 15) {
                    if (!(mc.gui.screen() instanceof BonfireRenameScreen)) {
                        FAILS.add("R did not open the name field");
                        go("travel");
                        return;
                    }
                    // Sends one key 30 times and then types "Home Fire" character by character
                    // into the rename screen; tick 35 sends the confirming key and tick 75 checks
                    // the result.
                    for (int i = 0; i < 30; i++) mc.gui.screen().keyPressed(new KeyEvent(259, 0, 0));
                    for (char c : "Home Fire".toCharArray()) mc.gui.screen().charTyped(new CharacterEvent(c));
                }
                if (stepTicks == 25) grab(mc, "rename_field");
                if (stepTicks == 35) mc.gui.screen().keyPressed(new KeyEvent(257, 0, 0));
                if (stepTicks == 75) {
                    if (!(mc.gui.screen() instanceof BonfireTravelScreen)) FAILS.add("the travel screen did not come back after naming");
                    // Checks the client's own cache of lit Soul Society bonfires, so the new name
                    // must have gone through the server and back.
                    if (BonfireTravelClient.lit("bleachcraft:soul_society").stream()
                            .noneMatch(e -> e.name().equals("Home Fire"))) FAILS.add("the name did not reach the waypoints");
                    grab(mc, "travel_screen_renamed");
                    go("travel");
                }
            }
            case "travel" -> {
                if (stepTicks == 5) {
                    // Sends the travel request straight from div2 to div4 instead of clicking in
                    // the screen, and closes the screen so it cannot block later steps.
                    ClientPacketDistributor.sendToServer(new BonfireTravelPayload(BonfireTravelPayload.Action.TRAVEL, div2, div4));
                    mc.gui.setScreen(null);
                    return;
                }
                if (stepTicks < 10) return;
                // Distance from the player to the bottom centre of the 4th Division bonfire block;
                // arrival counts only within 4 blocks and after tick 40, so the teleport has time
                // to settle.
                double d = mc.player.position().distanceTo(Vec3.atBottomCenterOf(div4));
                if (d <= 4 && stepTicks > 40) {
                    REPORT.put("arrival", pos(mc.player.position()) + " (" + String.format(Locale.ROOT, "%.1f", d) + " from the 4th's bonfire)");
                    grab(mc, "arrival_4th_division");
                    go("waypoints");
                } else if (stepTicks > 600) {
                    FAILS.add("travel did not land by the 4th Division (at " + pos(mc.player.position()) + ")");
                    go("waypoints");
                }
            }
            case "waypoints" -> {
                // Waits 140 ticks so the server-to-client waypoint sync and the minimap
                // integration have caught up.
                if (stepTicks < 140) return;
                REPORT.put("client_lit_soul_society", BonfireTravelClient.lit("bleachcraft:soul_society").size());
                REPORT.put("xaero_waypoints", xaeroCount());
                // By now exactly two Soul Society bonfires should be lit on the client, the 4th
                // and the 2nd Division.
                if (BonfireTravelClient.lit("bleachcraft:soul_society").size() != 2) FAILS.add("client waypoints != 2");
                go("combat");
            }
            // Switches to survival, summons a tagged zombie with no AI three blocks away, and at
            // tick 10 makes it deal one point of damage, so the player is in combat when using the
            // bonfire.
            case "combat" -> {
                if (stepTicks == 1) {
                    command(mc, "difficulty normal");
                    command(mc, "gamemode survival @a");
                    command(mc, "execute as @a at @s run summon minecraft:zombie ~ ~ ~-3 {NoAI:1b,PersistenceRequired:1b,Tags:[\"bc_bonfire_qa\"]}");
                    return;
                }
                if (stepTicks == 10) {
                    command(mc, "execute as @a run damage @s 1 minecraft:mob_attack by @e[tag=bc_bonfire_qa,limit=1]");
                    return;
                }
                if (stepTicks == 14) {
                    // Records the server's combat counter four ticks after the hit, showing
                    // whether the damage registered as combat.
                    REPORT.put("combat_ticks_after_hit", onServer(server, s -> player(s, mc).getPersistentData().getIntOr("CombatTicks", 0)));
                    return;
                }
                if (stepTicks < 14) return;
                // combatUse counts from tick 14 and returns true until 16 ticks later, so the
                // screen check below runs only after the sneak release.
                if (combatUse(mc, server, div4)) return;
                if (stepTicks < 60) return;
                // In combat the travel screen must not open; a screen that did open is closed
                // either way before cleanup.
                boolean opened = mc.gui.screen() instanceof BonfireTravelScreen;
                REPORT.put("combat_screen_opened", opened);
                if (opened) FAILS.add("travel screen opened in combat");
                mc.gui.setScreen(null);
                command(mc, "kill @e[tag=bc_bonfire_qa]");
                command(mc, "gamemode creative @a");
                go("recall_setup");
            }
            case "recall_setup" -> {
                if (stepTicks == 1) {
                    // Sets the race and unlocks all dimensions on the server so the Senkaimon pie
                    // used by the recall steps is allowed to open.
                    onServer(server, s -> {
                        ServerPlayer p = player(s, mc);
                        BleachcraftModVariables.get(p).Race = "Shinigami";
                        DimensionUnlocks.unlockAll(p);
                        return true;
                    });
                    // Moves 120 blocks east of the 4th Division bonfire, away from it, where the
                    // recall offer should still name the renamed fire.
                    moveTo(mc, server, BleachDimensions.SOUL_SOCIETY, div4.getX() + 120.5, div4.getY() + 10, div4.getZ() + 0.5);
                    return;
                }
                if (stepTicks < 40) return;
                expectOffer(server, mc, BleachDimensions.SOUL_SOCIETY, "Last bonfire: Home Fire");
                go("recall_here");
            }
            // Each recall case is a pair: pieJump opens the pie and confirms Soul Society, then
            // landed checks that the jump arrived by the 4th Division.
            case "recall_here" -> pieJump(mc, server, "here", "recall_here_land");
            case "recall_here_land" -> landed(mc, server, "recall_own");
            case "recall_own" -> {
                if (stepTicks == 1) {
                    // Stands 4 blocks south of OWN_BONFIRE; at tick 40 the bonfire block is placed
                    // there, and at tick 50 the step moves on to use it.
                    moveTo(mc, server, Level.OVERWORLD, 40.5, -58, 44.5);
                    return;
                }
                if (stepTicks == 40) command(mc, "execute in minecraft:overworld run setblock 40 -60 40 bleachcraft:reishi_bonfire");
                if (stepTicks == 50) go("recall_own_use");
            }
            case "recall_own_use" -> {
                if (sneakUse(mc, server, OWN_BONFIRE)) return;
                if (stepTicks < 60) return;
                mc.gui.setScreen(null);
                // The offer must equal the bare "Last bonfire" text exactly, unlike the "Last
                // bonfire: Home Fire" expected in Soul Society.
                expectOffer(server, mc, Level.OVERWORLD, "Last bonfire");
                go("recall_cross");
            }
            case "recall_cross" -> pieJump(mc, server, "cross", "recall_cross_land");
            case "recall_cross_land" -> landed(mc, server, "recall_portal");
            case "recall_portal" -> {
                if (stepTicks == 1) {
                    // A far overworld spot with no bonfire nearby, used to test recall through the
                    // Senkaimon itself.
                    moveTo(mc, server, Level.OVERWORLD, 600.5, -58, -700.5);
                    return;
                }
                if (stepTicks == 40) go("recall_portal_pie");
            }
            // Confirms the pie with key code 257 instead of the default 70, so this jump opens a
            // portal that the next step must walk into.
            case "recall_portal_pie" -> pieJump(mc, server, "portal", 257, "recall_portal_enter");
            case "recall_portal_enter" -> {
                // Polls each tick for a dimensional portal cast by this player within 16 blocks
                // and tries to enter it on the server; entering moves the step to landing.
                boolean entered = onServer(server, s -> {
                    ServerPlayer p = player(s, mc);
                    for (DimensionalPortalEntity portal : p.level().getEntitiesOfClass(DimensionalPortalEntity.class,
                            p.getBoundingBox().inflate(16), e -> p.getUUID().equals(e.getCasterUUID()))) {
                        if (PortalTravelService.tryEnterPortal(portal, p)) return true;
                    }
                    return false;
                });
                if (entered) {
                    STEPS.add("walked into the Senkaimon");
                    go("recall_portal_land");
                } else if (stepTicks > 300) {
                    FAILS.add("the Senkaimon did not open or could not be entered (at " + pos(mc.player.position()) + ")");
                    go("recall_off");
                }
            }
            case "recall_portal_land" -> landed(mc, server, "recall_off");
            case "recall_off" -> {
                if (stepTicks == 1) {
                    // Checks that the captured character-slot state contains the last-bonfire
                    // data.
                    boolean kept = onServer(server, s -> CharacterSlotRuntimeState.capture(player(s, mc)).contains("bc_bonfire_last"));
                    if (!kept) FAILS.add("last bonfires are not kept with the character slot");
                    // Offer checks timed across ticks: with the recall gamerule off the offer must
                    // be empty at tick 10; with it back on it names Home Fire at tick 12; after
                    // renaming to an empty name it shows the default "4th Division" at tick 20;
                    // after the block is removed it is empty again at tick 30, and the block is
                    // then restored.
                    command(mc, "gamerule bleachcraft:bonfire_recall false");
                }
                if (stepTicks == 10) {
                    expectOffer(server, mc, BleachDimensions.SOUL_SOCIETY, "");
                    command(mc, "gamerule bleachcraft:bonfire_recall true");
                }
                if (stepTicks == 12) {
                    expectOffer(server, mc, BleachDimensions.SOUL_SOCIETY, "Last bonfire: Home Fire");
                    ClientPacketDistributor.sendToServer(new BonfireRenamePayload(div4, div4, ""));
                }
                if (stepTicks == 20) {
                    mc.gui.setScreen(null);
                    expectOffer(server, mc, BleachDimensions.SOUL_SOCIETY, "Last bonfire: 4th Division");
                    command(mc, "execute in bleachcraft:soul_society run setblock "
                            + div4.getX() + " " + div4.getY() + " " + div4.getZ() + " air");
                }
                if (stepTicks == 30) {
                    expectOffer(server, mc, BleachDimensions.SOUL_SOCIETY, "");
                    command(mc, "execute in bleachcraft:soul_society run setblock "
                            + div4.getX() + " " + div4.getY() + " " + div4.getZ() + " bleachcraft:reishi_bonfire");
                    go("shared_fire");
                }
            }
            case "shared_fire" -> {
                // Calls the shared arrival-fire placement three times on the server: at the
                // Seireitei fire spot, again at the same spot, and just above an extra fire placed
                // on top of the first; all three must return the first position.
                String result = onServer(server, s -> {
                    ServerLevel soul = s.getLevel(BleachDimensions.SOUL_SOCIETY);
                    SeireiteiSpots.Spot fire = SeireiteiSpots.BONFIRE;
                    BlockPos first = ArrivalBonfire.placeShared(soul,
                            BlockPos.containing(SeireiteiSpots.feet(soul, fire)), BlockPos.ZERO);

                    // Placing again at the same spot, or just above a fire, must reuse the first fire.
                    BlockPos found = BlockPos.containing(SeireiteiSpots.feet(soul, fire));
                    BlockPos second = ArrivalBonfire.placeShared(soul, found, BlockPos.ZERO);

                    // The extra fire one block above the first makes the third placement search
                    // start right over existing fires.
                    soul.setBlock(first.above(), ReishiBonfires.BLOCK.get().defaultBlockState(), 3);
                    BlockPos third = ArrivalBonfire.placeShared(soul, first.above(2), BlockPos.ZERO);

                    // Counts fire blocks in the seven-block column from three below to three above
                    // the first fire; only one fire may remain for the result to end in " ok".
                    int fires = 0;
                    for (int y = -3; y <= 3; y++) {
                        if (soul.getBlockState(first.above(y)).is(ReishiBonfires.BLOCK.get())) fires++;
                    }
                    return first.toShortString() + " search " + found.toShortString() + " second " + second.toShortString()
                            + " third " + third.toShortString() + " fires " + fires
                            + (first.equals(second) && first.equals(third) && fires == 1 ? " ok" : " BAD");
                });
                REPORT.put("shared_fire", result);
                if (!result.endsWith(" ok")) FAILS.add("the first-spawn fire is not shared: " + result);
                go("silbern_gate");
            }
            // Each Silbern bonfire has a fixed expected position; the player is teleported near
            // it, with the same offsets and heights as passed here.
            case "silbern_gate" -> silbern(mc, server, "silbern/castle_gate",
                    new BlockPos(-29, 78, 222), -29.5, 82, 228.5, "silbern_top");
            case "silbern_top" -> silbern(mc, server, "silbern/castle_top",
                    new BlockPos(5, 498, 18), 5.5, 502, 23.5, "sokyoku");
            case "sokyoku" -> {
                if (stepTicks == 1) {
                    moveTo(mc, server, BleachDimensions.SOUL_SOCIETY, 0.5, 120, 0.5);
                    return;
                }
                // The Sokyoku Hill target may not exist until the area is generated, so this is
                // polled each tick for up to 1800 ticks.
                BlockPos top = onServer(server, s -> sokyokuTarget(s));
                if (top == null) {
                    if (stepTicks > 1800) {
                        FAILS.add("Sokyoku Hill top never found ("
                                + settledInfo(server, BleachDimensions.SOUL_SOCIETY, "seireitei/sokyoku_hill") + ")");
                        go("done");
                    }
                    return;
                }
                REPORT.put("sokyoku_target", top.toShortString());
                // Moves 4.5 blocks off the target and 6 above it so the bonfire there can settle.
                moveTo(mc, server, BleachDimensions.SOUL_SOCIETY, top.getX() + 4.5, top.getY() + 6, top.getZ() + 4.5);
                go("sokyoku_place");
            }
            case "sokyoku_place" -> {
                BonfireNetwork.Waypoint w = settled(server, BleachDimensions.SOUL_SOCIETY, "seireitei/sokyoku_hill");
                if (w == null) {
                    if (stepTicks > 2400) {
                        FAILS.add("Sokyoku Hill bonfire not set ("
                                + settledInfo(server, BleachDimensions.SOUL_SOCIETY, "seireitei/sokyoku_hill") + ")");
                        go("done");
                    }
                    return;
                }
                // After the last check, done writes the report and stops the game.
                if (!report(server, BleachDimensions.SOUL_SOCIETY, "sokyoku", w)) return;
                go("done");
            }
            case "done" -> finish(mc, null);
            default -> throw new IllegalStateException("unknown step " + step);
        }
    }

    /**
     * Default jump confirms the pie with key code 70.
     */
    private static void pieJump(Minecraft mc, MinecraftServer server, String name, String next) throws Exception {
        pieJump(mc, server, name, 70, next);
    }

    /**
     * At tick 1 clears the Senkaimon cooldown and combat counters on the server and opens the pie;
     * then, while the pie screen is up, screenshots at 40 and 60, selects the Soul Society segment
     * at 50, and presses the confirm key and advances at 70.
     */
    private static void pieJump(Minecraft mc, MinecraftServer server, String name, int press, String next) throws Exception {
        if (stepTicks == 1) {
            // Clear the Senkaimon cooldown and combat state so the pie can open.
            boolean opened = onServer(server, s -> {
                ServerPlayer p = player(s, mc);
                p.getPersistentData().remove("bc_senkaimon_cd_until");
                p.getPersistentData().putInt("CombatTicks", 0);
                BleachcraftModVariables.get(p).CombatTicks = 0;
                return PortalTravelService.tryCastDimensionalTravel(p);
            });
            if (!opened) FAILS.add("the pie was refused (" + name + ")");
            return;
        }
        if (mc.gui.screen() instanceof TravelSelectorScreen pie) {
            if (stepTicks == 40) grab(mc, "pie_" + name);
            if (stepTicks == 50) {
                // Tries four keys in turn, each only while Soul Society is not yet selected, so
                // the loop stops changing the selection as soon as it lands there.
                for (int key : new int[]{265, 262, 264, 263}) {
                    if (!pie.selectedId().equals("soul_society")) pie.keyPressed(new KeyEvent(key, 0, 0));
                }
                if (!pie.selectedId().equals("soul_society")) FAILS.add("the Soul Society segment cannot be selected (" + name + ")");
            }
            if (stepTicks == 60) grab(mc, "pie_" + name + "_selected");
            if (stepTicks == 70) {
                pie.keyPressed(new KeyEvent(press, 0, 0));
                go(next);
            }
        } else if (stepTicks > 200) {
            FAILS.add("the pie did not open (" + name + ")");
            go(next);
        }
    }

    /**
     * Waits for the player to be in Soul Society within 4 blocks of the 4th Division bonfire for
     * more than 30 ticks, then checks that the jump started the portal cooldown and did not leave
     * the player resting.
     */
    private static void landed(Minecraft mc, MinecraftServer server, String next) throws Exception {
        boolean there = mc.level.dimension().equals(BleachDimensions.SOUL_SOCIETY)
                && mc.player.position().distanceTo(Vec3.atBottomCenterOf(div4)) <= 4;
        if (there && stepTicks > 30) {
            REPORT.put(next + "_after_landing", pos(mc.player.position()));
            grab(mc, "landed_before_" + next);
            boolean cooling = onServer(server, s ->
                    player(s, mc).getPersistentData().getLongOr("bc_senkaimon_cd_until", 0) > 0);
            if (!cooling) FAILS.add("the jump did not start the portal cooldown");
            boolean resting = onServer(server, s -> MaidenMeeting.resting(player(s, mc)));
            if (resting) FAILS.add("the jump left the player resting");
            go(next);
        } else if (stepTicks > 400) {
            FAILS.add("the jump did not land by the 4th Division (at " + pos(mc.player.position())
                    + " in " + mc.level.dimension().identifier() + ")");
            go(next);
        }
    }

    private static void expectOffer(MinecraftServer server, Minecraft mc,
                                    ResourceKey<Level> dim, String expected) throws Exception {
        // Reads the server's recall offer text for this dimension, logs it as a step, and records
        // a fail when it differs from the expected text; an empty expected string checks that no
        // offer is made.
        String offer = onServer(server, s -> BonfireRecall.offer(player(s, mc), dim));
        STEPS.add("offer in " + dim.identifier() + ": '" + offer + "'");
        if (!offer.equals(expected)) {
            FAILS.add("offer in " + dim.identifier() + " was '" + offer + "', expected '" + expected + "'");
        }
    }

    /**
     * Shared step for a Silbern bonfire: teleport near it, poll until its waypoint settles or 2400
     * ticks pass, report and photograph it, then compare its position with the expected one.
     */
    private static void silbern(Minecraft mc, MinecraftServer server, String key,
                                BlockPos expect, double x, double y, double z, String next) throws Exception {
        if (stepTicks == 1) {
            moveTo(mc, server, BleachDimensions.SILBERN, x, y, z);
            return;
        }
        BonfireNetwork.Waypoint w = settled(server, BleachDimensions.SILBERN, key);
        if (w == null) {
            if (stepTicks > 2400) {
                FAILS.add(key + " never set (" + settledInfo(server, BleachDimensions.SILBERN, key) + ")");
                go(next);
            }
            return;
        }
        // The report name is the key after its first '/', so "silbern/castle_gate" is reported as
        // "castle_gate".
        if (!report(server, BleachDimensions.SILBERN, key.substring(key.indexOf('/') + 1), w)) return;
        if (!w.pos().equals(expect)) FAILS.add(key + " at " + w.pos().toShortString() + ", expected " + expect.toShortString());
        go(next);
    }

    /**
     * Works in two phases keyed on REPORT: the first call checks the bonfire block and arena
     * protection at the waypoint and below it, records them, moves the player and returns false;
     * later calls count shotTicks, turn the camera at 30, screenshot at 60 and return true after
     * 70.
     */
    private static boolean report(MinecraftServer server, ResourceKey<Level> dim,
                                  String name, BonfireNetwork.Waypoint w) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        if (!REPORT.containsKey(name)) {
            boolean block = onServer(server, s -> s.getLevel(dim).getBlockState(w.pos()).is(ReishiBonfires.BLOCK.get()));
            boolean protectedPos = onServer(server, s -> BattleArenaSites.isProtected(s.getLevel(dim), w.pos())
                    && BattleArenaSites.isProtected(s.getLevel(dim), w.pos().below()));
            REPORT.put(name, w.name() + " at " + w.pos().toShortString()
                    + (block ? "" : " (NO BLOCK)") + (protectedPos ? ", protected" : ", NOT protected"));
            if (!block) FAILS.add(name + ": no bonfire block");
            if (!protectedPos) FAILS.add(name + ": not protected");
            // Move beside the bonfire; the screenshot is taken a few seconds later.
            moveTo(mc, server, dim, w.pos().getX() + 0.5, w.pos().getY() + 1, w.pos().getZ() + 4.5);
            shotTicks = 0;
            return false;
        }
        shotTicks++;
        // Yaw 180 faces north, back toward the bonfire the player was placed 4.5 blocks south of,
        // tilted down 35 degrees.
        if (shotTicks == 30) {
            mc.player.setYRot(180);
            mc.player.setXRot(35);
        }
        if (shotTicks == 60) grab(mc, name);
        return shotTicks > 70;
    }

    /**
     * Teleports to 2.5 blocks south of pos at tick 1, holds sneak from tick 20, uses the block at
     * 30 and releases at 36; returns true while still in progress, so callers return until tick
     * 36.
     */
    private static boolean sneakUse(Minecraft mc, MinecraftServer server, BlockPos pos) {
        if (stepTicks == 1) {
            // Keeps the current dimension, so the target must be in the dimension the player is
            // already in.
            moveTo(mc, server, mc.level.dimension(), pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
            // Use the bonfire with an empty main hand.
            mc.player.getInventory().setSelectedSlot(8);
            command(mc, "item replace entity @a hotbar.8 with air");
            return true;
        }
        if (stepTicks == 20) mc.options.keyShift.setDown(true);
        if (stepTicks == 30) {
            mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            STEPS.add("sneak-use " + pos.toShortString() + " at tick " + ticks);
        }
        if (stepTicks == 36) mc.options.keyShift.setDown(false);
        return stepTicks < 36;
    }

    /**
     * Same sneak-use sequence as sneakUse but without the move and hand clearing, timed relative
     * to tick 14 of the combat step: sneak at t 2, use at t 10, release at t 16.
     */
    private static boolean combatUse(Minecraft mc, MinecraftServer server, BlockPos pos) {
        int t = stepTicks - 14;
        if (t == 2) mc.options.keyShift.setDown(true);
        if (t == 10) {
            mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            STEPS.add("sneak-use in combat " + pos.toShortString() + " at tick " + ticks);
        }
        if (t == 16) mc.options.keyShift.setDown(false);
        return t < 16;
    }

    /**
     * True when the server records the player as having visited the bonfire at pos in that
     * dimension.
     */
    private static boolean lit(MinecraftServer server, Minecraft mc,
                               ResourceKey<Level> dim, BlockPos pos) throws Exception {
        return onServer(server, s -> BonfireVisits.has(player(s, mc), dim.identifier().toString(), pos));
    }

    /**
     * Looks up a waypoint by id among all of the level's bonfire waypoints on the server thread;
     * returns null when the dimension is not loaded or the id is not present yet, which callers
     * treat as keep waiting.
     */
    private static BonfireNetwork.Waypoint settled(MinecraftServer server, ResourceKey<Level> dim, String key) throws Exception {
        return onServer(server, s -> {
            ServerLevel level = s.getLevel(dim);
            if (level == null) return null;
            for (BonfireNetwork.Waypoint w : BonfireNetwork.all(level)) {
                if (w.id().equals(key)) return w;
            }
            return null;
        });
    }

    /**
     * Diagnostic text for failure messages; any exception from the lookup is turned into text so
     * building a fail entry cannot itself end the run.
     */
    private static String settledInfo(MinecraftServer server, ResourceKey<Level> dim, String key) {
        try {
            return onServer(server, s -> {
                ServerLevel level = s.getLevel(dim);
                return level == null ? "no level"
                        : "settled=" + BonfireNetwork.Data.get(level).settled(key);
            });
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Runs on the server thread via onServer; a null result means the target is not known yet, and
     * the sokyoku step keeps polling.
     */
    private static BlockPos sokyokuTarget(MinecraftServer server) {
        return BonfireNetwork.Data
                .get(server.getLevel(BleachDimensions.SOUL_SOCIETY)).target("seireitei/sokyoku_hill");
    }

    // Number of our waypoints in Xaero's minimap: -1 without the mod, -2 no session, -3 no world, -4 lookup failed.
    private static int xaeroCount() {
        // Everything is looked up by reflection so the audit works without the minimap mod; each
        // null or failing link maps to one of the negative codes described above.
        try {
            Object minimap = Class.forName("xaero.hud.minimap.BuiltInHudModules").getField("MINIMAP").get(null);
            Object session = minimap.getClass().getMethod("getCurrentSession").invoke(minimap);
            if (session == null) return -2;
            Object worldManager = session.getClass().getMethod("getWorldManager").invoke(session);
            Object world = worldManager.getClass().getMethod("getCurrentWorld").invoke(worldManager);
            if (world == null) return -3;
            Object container = world.getClass().getMethod("getContainer").invoke(world);
            Object manager = container.getClass().getMethod("getThirdPartyWaypointManager").invoke(container);
            Object ours = manager.getClass().getMethod("get", Identifier.class)
                    .invoke(manager, Identifier.fromNamespaceAndPath("bleachcraft", "bonfires"));
            return ((Map<?, ?>) ours.getClass().getMethod("getWaypoints").invoke(ours)).size();
        } catch (ClassNotFoundException e) {
            return -1;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -4;
        }
    }

    /**
     * Runs f on the server thread and blocks the client tick until it finishes; after 20 seconds
     * get throws, which tick turns into a failed run.
     */
    private static <T> T onServer(MinecraftServer server, Function<MinecraftServer, T> f) throws Exception {
        return server.submit(() -> f.apply(server)).get(20, TimeUnit.SECONDS);
    }

    /**
     * Finds the server-side player matching the client player's UUID; meant to be called inside
     * onServer lambdas.
     */
    private static ServerPlayer player(MinecraftServer server, Minecraft mc) {
        return server.getPlayerList().getPlayer(mc.player.getUUID());
    }

    /**
     * Sets flying on both sides so the player does not fall, then queues the teleport for the
     * server thread; the new position arrives only on later ticks, which is why callers wait
     * before checking.
     */
    private static void moveTo(Minecraft mc, MinecraftServer server,
                               ResourceKey<Level> dim, double x, double y, double z) {
        UUID id = mc.player.getUUID();
        mc.player.getAbilities().flying = true;
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            ServerLevel level = server.getLevel(dim);
            // The server may not have this player or dimension at that moment; the teleport is
            // then skipped without an error.
            if (sp == null || level == null) return;
            sp.getAbilities().flying = true;
            sp.onUpdateAbilities();
            // Facing yaw 180, pitch 30 on arrival.
            sp.teleportTo(level, x, y, z, Set.of(), 180, 30, false);
        });
        STEPS.add("move to " + dim.identifier() + " "
                + String.format(Locale.ROOT, "%.0f %.0f %.0f", x, y, z) + " at tick " + ticks);
    }

    /**
     * Logs the transition with the current tick and resets stepTicks, so the next step's first
     * run() call sees 1.
     */
    private static void go(String next) {
        STEPS.add(step + " -> " + next + " at tick " + ticks);
        step = next;
        stepTicks = 0;
    }

    private static String pos(Vec3 v) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", v.x, v.y, v.z);
    }

    /**
     * Queues the command on the server thread with output suppressed; it runs after this call
     * returns, so effects are only visible on later ticks.
     */
    private static void command(Minecraft mc, String command) {
        IntegratedServer server = mc.getSingleplayerServer();
        server.execute(() -> server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack().withSuppressedOutput(), command));
    }

    /**
     * Creates a creative superflat world with a random seed, built from the flat world preset; the
     * current screen is passed along as the one to go back to.
     */
    private static void createFlatWorld(Minecraft mc) {
        REPORT.put("flat_world_created", FLAT_WORLD);
        mc.createWorldOpenFlows().createFreshLevel(FLAT_WORLD,
                new LevelSettings(
                        "Bonfire travel QA (flat)",
                        GameType.CREATIVE,
                        LevelSettings.DifficultySettings.DEFAULT,
                        true,
                        WorldDataConfiguration.DEFAULT),
                WorldOptions.defaultWithRandomSeed(),
                registries -> registries.lookupOrThrow(Registries.WORLD_PRESET)
                        .getOrThrow(WorldPresets.FLAT)
                        .value()
                        .createWorldDimensions(),
                mc.gui.screen());
    }

    /**
     * Closes the character flow and releases its hold on the server, drops the client-side hold,
     * and closes whatever screen is open so the audit can move freely.
     */
    private static void passCharacterSelect(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            if (sp == null) return;
            CharacterFlowService.close(sp);
            CharacterFlowService.releaseHold(sp);
        });
        CharacterFlowClient.dropHold();
        mc.gui.setScreen(null);
    }

    /**
     * Saves the main render target as name.png in the output directory; the result message is
     * added to SHOTS on the client thread, so it may show up a tick later.
     */
    private static void grab(Minecraft mc, String name) {
        Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png",
                mc.gameRenderer.mainRenderTarget(), 1,
                message -> mc.execute(() -> SHOTS.add(name + ": " + message.getString())));
    }

    /**
     * Records the status, lists and any throwable in REPORT, writes it as pretty JSON, then stops
     * the client; a write error is only logged so the game still stops.
     */
    private static void finish(Minecraft mc, Throwable failure) {
        finished = true;
        // Passes only when no throwable ended the run and no soft failure was recorded.
        REPORT.put("status", failure == null && FAILS.isEmpty() ? "pass" : "fail");
        if (failure != null) {
            REPORT.put("failure", failure.toString());
            BleachcraftMod.LOGGER.error("Bonfire travel audit", failure);
        }
        REPORT.put("fails", FAILS);
        REPORT.put("steps", STEPS);
        REPORT.put("screenshots", SHOTS);
        try {
            // Created again here because an early failure may end the run before the first-tick
            // directory creation.
            Files.createDirectories(Path.of(OUTPUT));
            Files.writeString(Path.of(OUTPUT).resolve("bonfire-travel-audit.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(REPORT));
        } catch (Exception e) {
            BleachcraftMod.LOGGER.error("Bonfire travel audit report", e);
        }
        mc.stop();
    }
}

/*
 * Drives a scripted client-side check of the loot crate, one step per client tick, and writes a
 * JSON report and screenshots to the directory named by the system property. The tick handler
 * walks a state machine kept in static fields (setup, enter, defeat, ground, aim, open, second),
 * and go moves it on and resets the per-step tick count. Work that must happen on the server, such
 * as commands, flight, teleports and soul reads, is queued onto the integrated server thread,
 * while screenshots and sound logging stay on the client. Any throwable ends the run through
 * finish, which writes the report and stops the client.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectScreen;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.story.halloween.QuincyLootCrateEntity;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaLocator;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Client-side audit of the loot crate: enters the Halloween arena, fires the defeat, clicks the
 * crate that appears, takes screenshots while it opens and writes a JSON report.
 *
 * <p>Started by {@code -Dbleachcraft.lootCrateAudit=<dir>}.
 *
 * <ul>
 *   <li>{@code -Dbleachcraft.lootCrateCreateFlat=true} creates a flat world on the title screen.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class LootCrateClientAudit {
    /**
     * An empty value switches both event handlers off; otherwise it is the directory for the
     * screenshots and the report.
     */
    private static final String OUTPUT = System.getProperty("bleachcraft.lootCrateAudit", "");
    private static final boolean CREATE_FLAT = Boolean.getBoolean("bleachcraft.lootCrateCreateFlat");
    private static final String FLAT_WORLD = "LootCrateQaFlat";
    /** Opening times, in seconds, at which a screenshot is taken. */
    private static final double[] SHOTS = {0.45, 2.2, 3.8, 4.5, 6.3};
    /**
     * Paired by index with SHOTS; file names use the index plus two, so after 01_idle the first
     * opening shot is 02_hit.
     */
    private static final String[] SHOT_NAMES = {"hit", "open", "lid", "cards_in", "cards_held"};

    /**
     * Insertion-ordered, so the JSON keys come out in the order the steps recorded them.
     */
    private static final Map<String, Object> REPORT = new LinkedHashMap<>();
    private static final List<String> SHOT_FILES = new ArrayList<>();
    private static final List<String> SOUNDS = new ArrayList<>();
    private static final List<String> STEPS = new ArrayList<>();
    /**
     * Long.MIN_VALUE means the queued server task has not written a value yet, and finish then
     * reports no gain; they are atomic because the server thread writes them and the client thread
     * reads them.
     */
    private static final AtomicLong SOULS_BEFORE = new AtomicLong(Long.MIN_VALUE);
    private static final AtomicLong SOULS_AFTER = new AtomicLong(Long.MIN_VALUE);

    /**
     * ticks counts in-world ticks since the run began, menuTicks counts menu ticks before the flat
     * world is requested, stepTicks restarts at each go, shot indexes the next SHOTS entry and
     * pending counts screenshots whose callbacks have not yet run.
     */
    private static int ticks, menuTicks, stepTicks, shot, pending;
    private static boolean flatRequested, finished;
    private static String step = "setup";
    private static int crateId = -1;
    /**
     * Stays zero until the first click, and sound uses that to log -1 for earlier sounds.
     */
    private static long clickNanos;

    private LootCrateClientAudit() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (OUTPUT.isEmpty() || finished) return;
        Minecraft mc = Minecraft.getInstance();
        // Waits more than 40 ticks on a menu with no overlay before asking for the flat world;
        // flatRequested lets this happen at most once.
        if (CREATE_FLAT && !flatRequested && mc.level == null && mc.gui.overlay() == null && mc.gui.screen() != null
            && ++menuTicks > 40) {
            flatRequested = true;
            createFlatWorld(mc);
            return;
        }
        IntegratedServer server = mc.getSingleplayerServer();
        // No step runs until a singleplayer world with a player is loaded.
        if (mc.level == null || mc.player == null || server == null) return;
        try {
            // The first in-world tick creates the output directory and skips the character select
            // before any step runs.
            if (ticks++ == 0) {
                Files.createDirectories(Path.of(OUTPUT));
                passCharacterSelect(mc);
            }
            // A character select that opens again is skipped again, and any other screen is closed
            // so that clicks and screenshots see the world.
            if (mc.gui.screen() instanceof CharacterSelectScreen) passCharacterSelect(mc);
            // With pausing on lost focus off, the integrated server keeps ticking when the window
            // is in the background.
            mc.options.pauseOnLostFocus = false;
            if (mc.gui.screen() != null) mc.gui.setScreen(null);
            if (mc.options.cloudStatus().get() != CloudStatus.OFF)
                mc.options.cloudStatus().set(CloudStatus.OFF);
            // 6000 ticks, about five minutes at 20 ticks per second, bound the whole run; the
            // exception reaches the catch below and ends the run as failed.
            if (ticks > 6000) throw new IllegalStateException("Audit timeout in step " + step);
            stepTicks++;

            switch (step) {
                case "setup" -> {
                    // Lets the world run for 40 ticks first; the commands are queued on the server
                    // and run there in this order.
                    if (ticks < 40) return;
                    command(mc, "time set midnight");
                    command(mc, "weather clear");
                    command(mc, "gamemode creative @a");
                    command(mc, "execute as @a run bchalloween enter");
                    // A fixed field of view with the effect scale at zero keeps flying from
                    // changing the view between screenshots.
                    mc.options.fov().set(110);
                    mc.options.fovEffectScale().set(0.0);
                    go("enter");
                }
                case "enter" -> {
                    if (mc.level.dimension() == Level.OVERWORLD) {
                        // Wait for the trip out of the Overworld.
                        if (stepTicks > 1800) throw new IllegalStateException("The trip never left the Overworld");
                        return;
                    }
                    // After the player leaves the Overworld, 100 more ticks pass before the defeat
                    // command.
                    if (stepTicks < 100) return;
                    REPORT.put("arena_dimension", mc.level.dimension().identifier().toString());
                    command(mc, "execute as @a run bchalloween defeat");
                    go("defeat");
                }
                case "defeat" -> {
                    // Until a crate reaches the client, move the player between two spots near the arena.
                    QuincyLootCrateEntity crate = findCrate(mc);
                    if (crate == null) {
                        // The player's position is logged once, at tick 40 of the step.
                        if (stepTicks == 40) REPORT.put("player_after_defeat", pos(mc.player.position()));
                        if (stepTicks > 600) {
                            throw new IllegalStateException("No loot crate reached the client after the defeat");
                        }
                        // Teleports happen at step ticks 40, 140, 240 and so on up to 540 and
                        // alternate spots: 40/100%2 = 0, 140/100%2 = 1, 240/100%2 = 0.
                        if (stepTicks % 100 == 40) teleportNearSpots(mc, (stepTicks / 100) % 2);
                        return;
                    }
                    // The crate nearest the player is the one followed by id from here on, while
                    // every crate on the client is logged.
                    crateId = crate.getId();
                    List<Map<String, Object>> crates = new ArrayList<>();
                    for (Entity e : mc.level.entitiesForRendering()) {
                        if (e instanceof QuincyLootCrateEntity c) {
                            Map<String, Object> info = new LinkedHashMap<>();
                            info.put("id", c.getId());
                            info.put("pos", pos(c.position()));
                            info.put("yaw", c.getYRot());
                            info.put("facing", Direction.fromYRot(c.getYRot()).getName());
                            crates.add(info);
                        }
                    }
                    REPORT.put("crates_seen", crates);
                    // front is the unit vector of the crate's facing, and the player stands 3
                    // blocks out and 0.6 to the side; a crate at 10, 64, 20 facing south has front
                    // 0, 0, 1, which turned by π/2 gives 1, 0, 0, so the spot is 10.6, 64.3, 23.
                    Vec3 front = Vec3.atLowerCornerOf(Direction.fromYRot(crate.getYRot()).getUnitVec3i());
                    Vec3 at = crate.position().add(front.scale(3.0)).add(front.yRot((float) (Math.PI / 2)).scale(0.6));
                    command(mc, String.format(Locale.ROOT,
                        "execute as @a at @s run tp @s %.2f %.2f %.2f facing %.2f %.2f %.2f",
                        at.x, crate.getY() + 0.3, at.z, crate.getX(), crate.getY() + 0.55, crate.getZ()));
                    // Flying keeps the player from dropping away from the spot they were
                    // teleported to.
                    fly(mc);
                    go("ground");
                }
                case "ground" -> {
                    // Wait up to 600 ticks for a solid block under the crate.
                    Entity crate = mc.level.getEntity(crateId);
                    if (crate == null) throw new IllegalStateException("The crate left the client after the teleport");
                    BlockPos below = crate.blockPosition().below();
                    boolean ground = !mc.level.getBlockState(below).isAir();
                    // After 600 ticks the step moves on even with air below, and the report then
                    // records the air block state.
                    if (!ground && stepTicks < 600) return;
                    REPORT.put("ground_under_crate", mc.level.getBlockState(below).toString());
                    REPORT.put("ground_wait_ticks", stepTicks);
                    go("aim");
                }
                case "aim" -> {
                    fly(mc);
                    // The idle screenshot is taken at tick 60 of the step, the camera is logged at
                    // 80 and the click comes at 90.
                    if (stepTicks == 60) grab(mc, "01_idle");
                    if (stepTicks == 80) {
                        REPORT.put("camera", pos(mc.player.getEyePosition()) + String.format(Locale.ROOT,
                            " yaw %.1f pitch %.1f", mc.player.getYRot(), mc.player.getXRot()));
                    }
                    if (stepTicks < 90) return;
                    // The count reaches SOULS_BEFORE only once the queued server task runs, which
                    // may be after this tick.
                    readSouls(mc, SOULS_BEFORE);
                    Entity crate = mc.level.getEntity(crateId);
                    if (crate == null) throw new IllegalStateException("The crate left the client before the click");
                    // Measured to a point half a block above the crate's position, the same point
                    // the click reports as hit.
                    double reach = mc.player.getEyePosition().distanceTo(crate.position().add(0, 0.5, 0));
                    REPORT.put("click_distance", reach);
                    // Sends the interaction as a main-hand use on the crate, as a right-click
                    // would.
                    mc.gameMode.interact(mc.player, crate, new EntityHitResult(crate,
                        crate.position().add(0, 0.5, 0)), InteractionHand.MAIN_HAND);
                    clickNanos = System.nanoTime();
                    STEPS.add("clicked at tick " + ticks);
                    go("open");
                }
                case "open" -> {
                    fly(mc);
                    // A negative value is treated as no answer yet, and after 60 ticks of that the
                    // run fails.
                    double opened = QuincyLootCrateEntity.openedSeconds(crateId);
                    if (opened < 0) {
                        if (stepTicks > 60) throw new IllegalStateException(
                            "The server never answered the click (no LootCratePayload)");
                        return;
                    }
                    // Stored only on the first tick with an answer, as wall-clock seconds from the
                    // click.
                    if (!REPORT.containsKey("payload_after_s")) {
                        REPORT.put("payload_after_s", (System.nanoTime() - clickNanos) / 1e9);
                    }
                    // At most one screenshot per tick, so if several SHOTS times have passed they
                    // are taken on following ticks; with opened at 2.5 and shot 0, hit is taken
                    // now and open on the next tick.
                    if (shot < SHOTS.length && opened >= SHOTS[shot]) {
                        Entity crate = mc.level.getEntity(crateId);
                        // If the crate has left the client, the log gets a placeholder clip of -1
                        // at -1 s.
                        double[] clip = crate instanceof QuincyLootCrateEntity c
                            ? c.clipNow(0) : new double[]{-1, -1};
                        STEPS.add(String.format(Locale.ROOT, "shot %s at %.2f s: clip %d at %.2f s",
                            SHOT_NAMES[shot], opened, (int) clip[0], clip[1]));
                        // shot 0 gives 02_hit and shot 4 gives 06_cards_held.
                        grab(mc, String.format("%02d_%s", shot + 2, SHOT_NAMES[shot]));
                        shot++;
                    }
                    // The step holds until the opening has run for 12 seconds.
                    if (opened < 12) return;
                    // Click a second time; the next step records whether that replayed the opening.
                    readSouls(mc, SOULS_AFTER);
                    Entity crate = mc.level.getEntity(crateId);
                    // If the crate has left the client, the second click is skipped but the step
                    // still moves on.
                    if (crate != null) {
                        mc.gameMode.interact(mc.player, crate, new EntityHitResult(crate,
                            crate.position().add(0, 0.5, 0)), InteractionHand.MAIN_HAND);
                    }
                    go("second");
                }
                case "second" -> {
                    if (stepTicks < 40) return;
                    double opened = QuincyLootCrateEntity.openedSeconds(crateId);
                    REPORT.put("second_click_open_seconds", opened);
                    // Under five seconds means the opening time started over after the second
                    // click; 1.8 gives true and 14.0 gives false.
                    REPORT.put("second_click_replayed", opened < 5.0);
                    // The run ends only once every screenshot callback has come back; until then
                    // this step repeats each tick, and the 6000-tick limit fails it if the
                    // callbacks never arrive.
                    if (pending == 0) finish(mc, null);
                }
                default -> throw new IllegalStateException(step);
            }
        } catch (Throwable error) {
            // Catching Throwable turns any failure, the timeouts above included, into a report
            // marked failed.
            finish(mc, error);
        }
    }

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        if (OUTPUT.isEmpty() || finished || event.getOriginalSound() == null) return;
        String id = String.valueOf(event.getOriginalSound().getIdentifier());
        // Only crate, chest and soul sounds are recorded, timed from the click.
        if (!id.contains("loot_crate") && !id.contains("chest") && !id.contains("soul")) return;
        double at = clickNanos == 0 ? -1 : (System.nanoTime() - clickNanos) / 1e9;
        SOUNDS.add(String.format(Locale.ROOT, "%s at %.2f s after the click", id, at));
    }

    /**
     * Sets flying on the client player at once and on the server player in a queued task, which
     * sends the abilities only when the server side was not already flying.
     */
    private static void fly(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        mc.player.getAbilities().flying = true;
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            if (sp != null && !sp.getAbilities().flying) {
                sp.getAbilities().flying = true;
                sp.onUpdateAbilities();
            }
        });
    }

    /**
     * Logs the change with the current tick and restarts the step's tick count.
     */
    private static void go(String next) {
        STEPS.add(step + " -> " + next + " at tick " + ticks);
        step = next;
        stepTicks = 0;
    }

    /**
     * Picks the crate nearest the player by squared distance, or null when no crate is among the
     * rendered entities.
     */
    private static QuincyLootCrateEntity findCrate(Minecraft mc) {
        QuincyLootCrateEntity best = null;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof QuincyLootCrateEntity c
                && (best == null || c.distanceToSqr(mc.player) < best.distanceToSqr(mc.player))) best = c;
        }
        return best;
    }

    /**
     * Moves the player, on the server, to one of two spots relative to the Halloween arena centre.
     * {@code HalloweenEvent.arena()} is private, so it is reached by reflection.
     */
    private static void teleportNearSpots(Minecraft mc, int spot) {
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // Runs on the server thread; a reflection failure is logged as a step and not thrown, so
        // the defeat step keeps waiting.
        server.execute(() -> {
            Class<InnerWorldArenaLocator> arena = InnerWorldArenaLocator.class;
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            if (sp == null) return;
            try {
                Method method = Class.forName("net.mcreator.bleachcraft.story.halloween.HalloweenEvent")
                    .getDeclaredMethod("arena");
                method.setAccessible(true);
                PlacedArena placed = (PlacedArena) method.invoke(null);
                // With no arena placed, the player stays where they are.
                if (placed == null) return;
                int[][] spots = {{80, 1, -118}, {-45, 1, -213}};
                int[] coords = spots[spot];
                // Spot 0 gives arena centre x + 80.5, y 72 + 1 + 2 = 75, and centre z − 118 + 6.5
                // = centre z − 111.5.
                sp.teleportTo(placed.centerX() + coords[0] + 0.5, 72 + coords[1] + 2, placed.centerZ() + coords[2] + 6.5);
                STEPS.add("moved to spot " + spot + " (" + arena.getSimpleName() + ")");
            } catch (ReflectiveOperationException error) {
                STEPS.add("could not move to spot " + spot + ": " + error);
            }
        });
    }

    /**
     * Reads the soul count on the server thread and stores it in the given holder if the player is
     * still online.
     */
    private static void readSouls(Minecraft mc, AtomicLong into) {
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            if (sp != null) into.set(Souls.get(sp));
        });
    }

    private static String pos(Vec3 position) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", position.x, position.y, position.z);
    }

    /**
     * Runs the command as the server's own source with its output suppressed, queued on the server
     * thread, so it runs after this tick returns.
     */
    private static void command(Minecraft mc, String command) {
        IntegratedServer server = mc.getSingleplayerServer();
        server.execute(() -> server.getCommands().performPrefixedCommand(
            server.createCommandSourceStack().withSuppressedOutput(), command));
    }

    /** Creates and opens a creative flat world for the audit. */
    private static void createFlatWorld(Minecraft mc) {
        // Recorded before creation, so the report names the world even if later steps fail.
        REPORT.put("flat_world_created", FLAT_WORLD);
        mc.createWorldOpenFlows().createFreshLevel(FLAT_WORLD,
            new LevelSettings("Loot crate QA (flat)", GameType.CREATIVE,
                LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT),
            WorldOptions.defaultWithRandomSeed(),
            registries -> registries.lookupOrThrow(Registries.WORLD_PRESET)
                .getOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
            mc.gui.screen());
    }

    /**
     * Skips the character select: closes it and releases its hold on the server, drops the
     * client hold and closes the screen.
     */
    private static void passCharacterSelect(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // The server-side close and release are queued, while the client hold is dropped and the
        // screen closed at once.
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            if (sp == null) return;
            CharacterFlowService.close(sp);
            CharacterFlowService.releaseHold(sp);
        });
        CharacterFlowClient.dropHold();
        mc.gui.setScreen(null);
    }

    private static void grab(Minecraft mc, String name) {
        // pending goes up now and comes down in the callback, which is handed back to the client
        // thread so the lists and counter change only there.
        pending++;
        Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
            message -> mc.execute(() -> {
                SHOT_FILES.add(name + ": " + message.getString());
                pending--;
            }));
    }

    private static void finish(Minecraft mc, Throwable failure) {
        // Set first, so that no later tick or sound event adds to the report or calls finish
        // again.
        finished = true;
        REPORT.put("status", failure == null ? "done" : "failed");
        if (failure != null) {
            REPORT.put("failure", failure.toString());
            BleachcraftMod.LOGGER.error("Loot crate audit", failure);
        }
        REPORT.put("souls_before", SOULS_BEFORE.get());
        REPORT.put("souls_after", SOULS_AFTER.get());
        // Null unless both reads landed; a count of 120 before and 150 after gives 30.
        REPORT.put("souls_gained", SOULS_BEFORE.get() == Long.MIN_VALUE || SOULS_AFTER.get() == Long.MIN_VALUE
            ? null : SOULS_AFTER.get() - SOULS_BEFORE.get());
        REPORT.put("sounds", SOUNDS);
        REPORT.put("steps", STEPS);
        REPORT.put("screenshots", SHOT_FILES);
        try {
            // createDirectories does nothing when the directory already exists.
            Files.createDirectories(Path.of(OUTPUT));
            Files.writeString(Path.of(OUTPUT).resolve("loot-crate-audit.json"),
                new GsonBuilder().setPrettyPrinting().create().toJson(REPORT));
        } catch (Exception error) {
            BleachcraftMod.LOGGER.error("Loot crate audit report", error);
        }
        // The client stops after every run, passed or failed, and a failure to write the report is
        // only logged.
        mc.stop();
    }
}

/*
 * Runs a client-side combat audit that is switched on by a JVM system property and drives the game
 * without input. Each client tick clears the loading-error and backup screens, waits for the
 * integrated world and aims the player at the first tagged test entity. It then queues a
 * screenshot key built from the species, the animation clip and the overlay mode. The two render
 * hooks set the hitbox overlay to match that key before the frame and capture the frame after it.
 * When the server's report says passed and no capture is pending, tick checks the collected static
 * state and finish writes client-audit.json and stops the client.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.vfx.CombatImpactClient;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaCombatFlight;
import net.mcreator.bleachcraft.entity.bawa.BawaGroundBreakout;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class HollowTacticalClientAudit {
    /**
     * Read once at class load; when false, every handler returns at once and nothing else in the
     * class runs.
     */
    private static final boolean ENABLED = Boolean.getBoolean("bleachcraft.tacticalClientAudit");
    /**
     * Maps each capture key to its recorded path; insertion order keeps the report in capture
     * order, and the key set stops the same key being captured twice.
     */
    private static final Map<String, String> screenshots = new LinkedHashMap<>();
    /**
     * Species names rendered so far; at the end its size must match the count expected for the
     * active audit mode.
     */
    private static final Set<String> species = new HashSet<>();
    private static final Set<String> bawaPhases = new HashSet<>();
    private static final Set<String> bawaFlightClips = new HashSet<>();
    private static final Set<String> bawaGroundPhases = new HashSet<>();
    /**
     * Largest pose pitch seen during the DIVE phase; the breakout check needs at least 45.
     */
    private static float bawaDivePitch;
    private static boolean bawaFastTakeoff;
    private static boolean bawaBackwardSlither;
    /**
     * Reference point for the timeout in tick, taken when the class is initialised.
     */
    private static final long START = System.nanoTime();
    /**
     * Set from the moment a capture is queued until the screenshot callback runs, and it blocks
     * both new captures and the final check, so the last screenshot is recorded before finish.
     */
    private static boolean pending;
    private static boolean finished;
    private static boolean backupProceeded;
    /**
     * Hands a key from tick to the render hooks; rendered sets it back to null, so each queued key
     * is captured once.
     */
    private static String captureKey;
    private static String lastLoadingScreen;
    /**
     * Counts fight-sequence frames, capped at 160; frames 0 to 79 are plain scenes and frames 80
     * to 159 show contacts.
     */
    private static int fightFrames;
    private static int impactFrames;
    private static int impactFragments;
    private static int impactDustParticles;
    /**
     * Game time of the last fight frame, so fight frames are at least 2 ticks apart.
     */
    private static long lastFightFrame;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!ENABLED || finished) return;
        Minecraft mc = Minecraft.getInstance();
        try {
            quietOwnedProfile(mc);
            // 1_500_000_000_000 ns is 1500 seconds; the exception is caught below and reported as
            // a failure.
            if (System.nanoTime() - START > 1_500_000_000_000L) throw new IllegalStateException("Integrated combat audit timeout");
            // On the mod-load error screen, a non-empty error list fails the audit, and otherwise
            // the screen's own continuation runs so loading carries on; a missing field makes
            // getDeclaredField throw, which also ends in a failure.
            if (mc.gui.screen() != null && mc.gui.screen().getClass().getSimpleName().equals("LoadingErrorScreen")) {
                Screen screen = mc.gui.screen();
                Field errors = screen.getClass().getDeclaredField("modLoadErrors");
                errors.setAccessible(true);
                if (!((List<?>)errors.get(screen)).isEmpty()) throw new IllegalStateException("Mod loading errors");
                Field next = screen.getClass().getDeclaredField("nextScreenTask");
                next.setAccessible(true);
                ((Runnable)next.get(screen)).run();
                return;
            }
            // Confirms the backup prompt only when the configured world path is
            // saves/TacticalAudit under the game directory; the flag is set before the call so the
            // prompt is confirmed at most once.
            if (!backupProceeded && mc.gui.screen() instanceof BackupConfirmScreen screen) {
                Path expected = Path.of(System.getProperty("bleachcraft.tacticalClientAuditWorld")).toAbsolutePath().normalize();
                if (!expected.equals(mc.gameDirectory.toPath().resolve("saves/TacticalAudit").toAbsolutePath().normalize()))
                    throw new IllegalStateException("Refusing confirmation outside the disposable audit world");
                Field listener = screen.getClass().getDeclaredField("onProceed");
                listener.setAccessible(true);
                backupProceeded = true;
                ((BackupConfirmScreen.Listener)listener.get(screen)).proceed(true, false);
                return;
            }
            // Until a level, player and integrated server all exist, the current screen is logged
            // only when its description changes, which avoids one log line per tick.
            if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) {
                String screenName = mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getName() + ": " + mc.gui.screen().getTitle().getString();
                if (!screenName.equals(lastLoadingScreen)) {
                    lastLoadingScreen = screenName;
                    BleachcraftMod.LOGGER.info("Tactical audit loading screen {}", screenName);
                }
                return;
            }
            // The running server's world root must also be the configured audit world before any
            // capture happens.
            Path expected = Path.of(System.getProperty("bleachcraft.tacticalClientAuditWorld")).toAbsolutePath().normalize();
            if (!expected.equals(mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()))
                throw new IllegalStateException("Wrong integrated world");
            // Closing screens and not pausing on focus loss keeps ticks and rendering going while
            // the window is hidden.
            mc.gui.setScreen(null);
            mc.options.pauseOnLostFocus = false;
            Entity visible = null;
            String clip = "";
            String name = "";
            // Takes the first entity whose custom name has the audit prefix and is one of the four
            // handled types; any other entity is skipped by the final continue.
            for (Entity entity : mc.level.entitiesForRendering()) {
                if (entity.getCustomName() == null || !entity.getCustomName().getString().startsWith("Tactical QA|")) continue;
                if (entity instanceof FishboneDEntity fish) {
                    clip = fish.animationClip();
                    name = "fishbone";
                } else if (entity instanceof AcidwireEntity acid) {
                    clip = acid.animationClip();
                    name = "acidwire";
                } else if (entity instanceof ProceduralHollowEntity.CustomEntity) {
                    // Horizontal speed squared decides the clip; for example, 0.02 blocks per tick
                    // gives 0.0004, which is above 0.00012, so the clip is "walk".
                    clip = entity.getDeltaMovement().horizontalDistanceSqr() > 0.00012 ? "walk" : "idle";
                    name = "menos";
                } else if (entity instanceof BawaBawaEntity bawa) {
                    clip = bawa.animationClip();
                    name = "bawa";
                    bawaPhases.add(bawa.combatPhase().name());
                    bawaBackwardSlither |= bawa.backwardSlither();
                    // Flight statistics are gathered only while breaking out; RETREAT clips must
                    // all be "fly" and a TAKEOFF at rate 1.5 sets the fast-takeoff flag.
                    if (bawa.breakingOut()) {
                        if (bawa.combatPhase() == BawaCombatFlight.Phase.RETREAT)
                            bawaFlightClips.add(clip);
                        if (bawa.combatPhase() == BawaCombatFlight.Phase.DIVE)
                            bawaDivePitch = Math.max(bawaDivePitch, bawa.posePitch(0F));
                        if (bawa.combatPhase() == BawaCombatFlight.Phase.TAKEOFF
                                && bawa.animationRate() == 1.5F)
                            bawaFastTakeoff = true;
                    }
                } else continue;
                visible = entity;
                break;
            }
            Path output = Path.of(System.getProperty("bleachcraft.tacticalClientAuditOutput"));
            if (visible != null) {
                species.add(name);
                // Aim point is raised above the entity's position by 2 for bawa, 12 for menos and
                // 3 otherwise, and then taken relative to the eyes.
                Vec3 look = visible.position().add(0, name.equals("bawa") ? 2 : name.equals("menos") ? 12 : 3, 0)
                        .subtract(mc.player.getEyePosition());
                Optional<CombatImpactClient.View> impactView = CombatImpactClient.latest();
                // In impact audits the camera aims one block above the latest impact origin
                // instead.
                if (Boolean.getBoolean("bleachcraft.bawaImpactAudit") && impactView.isPresent())
                    look = impactView.get().origin().add(0, 1, 0).subtract(mc.player.getEyePosition());
                // Yaw is atan2(-x, z) in degrees, so a look of (0,0,1) gives 0 and (-1,0,0) gives
                // 90; pitch is the negated elevation, so (0,1,1) gives -45, which looks up.
                mc.player.setYRot((float)Math.toDegrees(Math.atan2(-look.x, look.z)));
                mc.player.setXRot((float)-Math.toDegrees(Math.atan2(look.y, look.horizontalDistance())));
                // Alternates every 6 game ticks (ticks 0 to 5 contacts, 6 to 11 scene), so each
                // clip gets captured in both modes.
                boolean overlay = (mc.level.getGameTime() / 6L) % 2L == 0;
                // Later matching branches replace this key in order, so the last match wins, and a
                // fight frame replaces them all.
                String key = name + "-" + clip + (overlay ? "-contacts" : "-scene");
                if (visible instanceof BawaBawaEntity bawa && bawa.backwardSlither())
                    key = "bawa-backward-slither-" + (int)(bawa.animationSeconds(0F) * 10.0) + (overlay ? "-contacts" : "-scene");
                if (Boolean.getBoolean("bleachcraft.bawaBreakoutAudit") && visible instanceof BawaBawaEntity bawa
                        && bawa.breakingOut())
                    key = "bawa-breakout-" + bawa.combatPhase() + "-"
                            + (int)(bawa.animationSeconds(0F) * 10.0) + (overlay ? "-contacts" : "-scene");
                if (Boolean.getBoolean("bleachcraft.bawaReachAudit") && visible instanceof BawaBawaEntity bawa
                        && clip.startsWith("headbutt"))
                    key = "bawa-headbutt-" + bawa.getId() + "-" + (int)(bawa.animationSeconds(0F) * 20.0) + (overlay ? "-contacts" : "-scene");
                if (Boolean.getBoolean("bleachcraft.bawaReachAudit") && visible instanceof BawaBawaEntity bawa
                        && bawa.groundBreakoutPhase() != BawaGroundBreakout.Phase.NONE) {
                    bawaGroundPhases.add(bawa.groundBreakoutPhase().name());
                    key = "bawa-armored-ground-" + bawa.groundBreakoutPhase() + "-"
                            + (int)(bawa.animationSeconds(0F) * 20.0) + (overlay ? "-contacts" : "-scene");
                }
                if (visible instanceof FishboneDEntity fish && fish.breakoutRoaring())
                    key = "roar-" + visible.getId() + "-" + (mc.level.getGameTime() - fish.animationStartTick()) + (overlay ? "-contacts" : "-scene");
                if (Boolean.getBoolean("bleachcraft.bawaImpactAudit") && impactView.isPresent()) {
                    key = "bawa-impact-" + visible.getId() + "-" + (int)impactView.get().age() + (overlay ? "-contacts" : "-scene");
                    // Counts every tick an impact view exists, not only ticks that capture a
                    // screenshot; fragments and dust keep their maxima.
                    impactFrames++;
                    impactFragments = Math.max(impactFragments, impactView.get().fragments());
                    impactDustParticles = Math.max(impactDustParticles, impactView.get().dustParticles());
                }
                boolean fight = visible.getCustomName().getString().contains("generated_temperate_forest_four");
                // A fight frame forces its own overlay state and a zero-padded key such as
                // fight-0007-scene, using Locale.ROOT so digits do not depend on the system
                // locale.
                if (fight && fightFrames < 160 && mc.level.getGameTime() - lastFightFrame >= 2 && !pending) {
                    overlay = fightFrames >= 80;
                    key = String.format(Locale.ROOT, "fight-%04d-%s", fightFrames++, overlay ? "contacts" : "scene");
                    lastFightFrame = mc.level.getGameTime();
                }
                if (!pending && !screenshots.containsKey(key)) {
                    // The overlay is toggled here and again in beforeRender, so the captured frame
                    // matches the key suffix.
                    if (mc.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES) != overlay)
                        mc.debugEntries.toggleStatus(DebugScreenEntries.ENTITY_HITBOXES);
                    pending = true;
                    captureKey = key;
                }
            }
            // Completion waits for the server side to write its report and for any pending capture
            // to be recorded.
            Path serverReport = output.resolve("server-audit.json");
            if (Files.exists(serverReport) && !pending) {
                JsonObject server = JsonParser.parseString(Files.readString(serverReport)).getAsJsonObject();
                // A server status other than "passed" fails the audit and carries the whole server
                // JSON in the message.
                if (!server.get("status").getAsString().equals("passed")) throw new IllegalStateException(server.toString());
                if (Boolean.getBoolean("bleachcraft.bawaBreakoutAudit")
                        && !bawaPhases.containsAll(Set.of("TAKEOFF", "RETREAT", "TELEGRAPH", "DIVE", "RECOVERY")))
                    throw new IllegalStateException("Missing synchronized breakout phases: " + bawaPhases);
                if (Boolean.getBoolean("bleachcraft.bawaBreakoutAudit") && (!bawaFlightClips.equals(Set.of("fly"))
                        || bawaDivePitch < 45F || !bawaFastTakeoff))
                    throw new IllegalStateException("Missing flight animation/rate or steep dive: "
                            + bawaFlightClips + " pitch=" + bawaDivePitch + " fastTakeoff=" + bawaFastTakeoff);
                if (Boolean.getBoolean("bleachcraft.bawaReachAudit")
                        && !bawaGroundPhases.containsAll(Set.of("STRIKING", "RECOVERY")))
                    throw new IllegalStateException("Missing synchronized armored ground phases: " + bawaGroundPhases);
                if (Boolean.getBoolean("bleachcraft.bawaReachAudit") && !bawaBackwardSlither)
                    throw new IllegalStateException("Missing synchronized backward slither");
                // Species expected, by precedence: reach audit 2, breakout 1, terrain pursuit 3,
                // fishbone pursuit 1, otherwise 3; a roar audit skips this check.
                if (!Boolean.getBoolean("bleachcraft.fishboneRoarAudit")
                        && species.size() != (Boolean.getBoolean("bleachcraft.bawaReachAudit") ? 2 :
                        Boolean.getBoolean("bleachcraft.bawaBreakoutAudit") ? 1 :
                        Boolean.getBoolean("bleachcraft.terrainPursuitAudit") ? 3 :
                        Boolean.getBoolean("bleachcraft.fishbonePursuitAudit") ? 1 : 3))
                    throw new IllegalStateException("Missing rendered species: " + species);
                // Needs at least 10 impact ticks and at least 32 fragments and 32 dust particles;
                // the message reports only frames and fragments.
                if (Boolean.getBoolean("bleachcraft.bawaImpactAudit")
                        && (impactFrames < 10 || impactFragments < 32 || impactDustParticles < 32))
                    throw new IllegalStateException("Missing impact render frames/fragments: "
                            + impactFrames + "/" + impactFragments);
                finish(mc, null);
            }
        } catch (Throwable error) {
            // Any exception or error in the tick, including the checks above, ends the audit as
            // failed.
            finish(mc, error);
        }
    }

    /**
     * Runs before everything else each tick, so muting and hiding the window happen only after the
     * owned-path check passes; an absent property becomes "missing", which never matches and so
     * throws.
     */
    private static void quietOwnedProfile(Minecraft mc) {
        Path expected = Path.of(System.getProperty("bleachcraft.tacticalClientAuditWorld", "missing"))
                .toAbsolutePath().normalize();
        Path owned = mc.gameDirectory.toPath().resolve("saves/TacticalAudit").toAbsolutePath().normalize();
        if (!expected.equals(owned))
            throw new IllegalStateException("Refusing window/audio changes outside the disposable audit profile");
        mc.options.pauseOnLostFocus = false;
        if (mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).get() != 0D)
            mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(0D);
        // The window is hidden unless tacticalAuditBackground is set to false; the default is
        // true.
        if (Boolean.parseBoolean(System.getProperty("bleachcraft.tacticalAuditBackground", "true"))) {
            long window = mc.getWindow().handle();
            if (GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_VISIBLE) != 0)
                GLFW.glfwHideWindow(window);
        }
    }

    @SubscribeEvent
    public static void beforeRender(RenderFrameEvent.Pre event) {
        // Sets the hitbox overlay from the key suffix just before the frame renders, so the
        // captured image matches its key.
        if (!ENABLED || finished || captureKey == null) return;
        Minecraft mc = Minecraft.getInstance();
        boolean overlay = captureKey.endsWith("-contacts");
        if (mc.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES) != overlay)
            mc.debugEntries.toggleStatus(DebugScreenEntries.ENTITY_HITBOXES);
    }

    @SubscribeEvent
    public static void rendered(RenderFrameEvent.Post event) {
        if (!ENABLED || finished || captureKey == null) return;
        Minecraft mc = Minecraft.getInstance();
        // The key is taken and cleared before the grab, so a failing grab cannot run again for the
        // same key.
        String key = captureKey;
        captureKey = null;
        try {
            Path output = Path.of(System.getProperty("bleachcraft.tacticalClientAuditOutput"));
            Files.createDirectories(output.resolve("screenshots"));
            // The callback is posted to the main thread with mc.execute, so the map and pending
            // are changed on the same thread that tick reads them on; the recorded path points
            // into the screenshots directory created above.
            Screenshot.grab(output.toFile(), key + ".png", mc.gameRenderer.mainRenderTarget(), 1,
                    message -> mc.execute(() -> {
                        screenshots.put(key, output.resolve("screenshots").resolve(key + ".png").toString());
                        pending = false;
                    }));
        } catch (Exception error) {
            finish(mc, error);
        }
    }

    /**
     * Runs at most once; every handler returns after it, and the client stops even when writing
     * the report fails.
     */
    private static void finish(Minecraft mc, Throwable error) {
        if (finished) return;
        finished = true;
        LinkedHashMap<String, Object> report = new LinkedHashMap<>();
        report.put("status", error == null ? "passed" : "failed");
        report.put("species", species);
        report.put("masterVolume", mc.options.getSoundSourceVolume(SoundSource.MASTER));
        report.put("bawaPhases", bawaPhases);
        report.put("bawaFlightClips", bawaFlightClips);
        report.put("bawaDivePitch", bawaDivePitch);
        report.put("bawaFastTakeoff", bawaFastTakeoff);
        report.put("bawaBackwardSlither", bawaBackwardSlither);
        report.put("impactFrames", impactFrames);
        report.put("impactFragments", impactFragments);
        report.put("impactDustParticles", impactDustParticles);
        // Records whether the window was actually hidden, read from the GLFW visible attribute.
        report.put("windowHidden",
                GLFW.glfwGetWindowAttrib(mc.getWindow().handle(), GLFW.GLFW_VISIBLE) == 0);
        report.put("screenshots", screenshots);
        // Scope text stored in the report to state what the audit covers and what it does not.
        report.put("scope", "Integrated server combat fixture and actual client screenshots, " +
                "with and without contact overlays; does not certify subjective fight feel.");
        if (error != null) {
            report.put("failure", error.toString());
            BleachcraftMod.LOGGER.error("Tactical client audit", error);
        }
        try {
            Path output = Path.of(System.getProperty("bleachcraft.tacticalClientAuditOutput"));
            Files.createDirectories(output);
            Files.writeString(output.resolve("client-audit.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (Exception failure) {
            BleachcraftMod.LOGGER.error("Tactical client report", failure);
        }
        mc.stop();
    }
}

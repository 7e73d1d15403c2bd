/*
 * Mirrors each Gift Bereich zone entity into a Run record, keyed by entity id and by owner UUID,
 * on every client tick. Once a run's cutscene clock reaches zero it binds an imprint frame and
 * orbs to it, and it drops the run a while after its zone disappears. While the local player's own
 * run is inside the cutscene window, tick forces the third-person back camera and saves the
 * previous one; the FOV, input-freeze, HUD and camera methods all key off cameraActive(). camera()
 * maps authored shots through the caster frame and blends back toward the player's view during the
 * blend shot. submit draws particles and orbs for nearby runs, then makes one imprint submission
 * tinted from the nearest run.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.deathdealing.GiftBereichTimeline;
import net.mcreator.bleachcraft.client.ClientEntityIndex;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.heilig.LichtSchildRushClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of the Hasshein cutscene. Owns the timeline driver, camera,
 * FOV, player freeze, HUD hiding, draw order and textured imprint emission.
 */
public final class HassheinCutsceneClient {
    /**
     * hideHud cancels every GUI layer except this one while the camera is active, so this id must
     * stay unique.
     */
    private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "hasshein_cutscene");
    /**
     * Runs whose dome centre is farther than this from the camera are skipped in submit; the check
     * compares squared distances (260² = 67600).
     */
    private static final double RENDER_DISTANCE = 260.0;

    /**
     * Keyed by zone entity id; the linked order keeps tick and submit iterating runs in first-seen
     * order.
     */
    private static final Map<Integer, Run> RUNS = new LinkedHashMap<>();
    /**
     * Holds the latest run per owner, so a newer zone from the same owner replaces the entry; tick
     * removes an entry only if it still maps to the run being retired.
     */
    private static final Map<UUID, Run> BY_OWNER = new HashMap<>();
    /**
     * When the client's level instance differs from this one, tick clears every run before
     * tracking anew.
     */
    private static ClientLevel activeLevel;
    /**
     * Run driving the local camera; set on activation in tick and reset to null only by endLocal.
     */
    private static Run local;
    /**
     * Captured only while null, so switching between runs mid-cutscene keeps the camera type from
     * before the first takeover.
     */
    private static CameraType savedCamera;
    private static Float debugSeconds;

    private HassheinCutsceneClient() {
    }

    static final class Run {
        final int zoneId;
        final UUID owner;
        long startTick;
        /**
         * Stays -1 until the zone reports an end or until the first tick the zone is no longer
         * seen, when tick stamps the current game time.
         */
        long endTick = -1L;
        /**
         * tick sets this false for all runs, then back to true for every zone still indexed, a
         * mark-and-sweep over the entity index.
         */
        boolean zoneAlive = true;
        HassheinImprint.Frame dome;
        HassheinImprint.Frame caster;
        HassheinImprint.Orbs orbs;
        /**
         * Guards AbilityFacingHold.hold so it is issued at most once per run.
         */
        boolean facingHeld;
        float[] reiatsu;

        /** Orbs drawn for this run in the last rendered frame. */
        int orbsDrawn;
        /**
         * Copied from the zone's wall radius on every tick the zone is present.
         */
        double radius;

        Run(GiftBereichZoneEntity zone) {
            this.zoneId = zone.getId();
            this.owner = zone.getOwnerUUID();
        }

        boolean local() {
            Minecraft mc = Minecraft.getInstance();
            return mc.player != null && owner != null && owner.equals(mc.player.getUUID());
        }

        /**
         * Converts ticks to seconds: 60 ticks after startTick gives 3.0. now may carry a partial
         * tick for smooth rendering.
         */
        double age(double now) {
            // Debug override of the run age, applied only to the local player's own run.
            if (debugSeconds != null && local()) return debugSeconds;
            return (now - startTick) / 20.0;
        }

        /**
         * Negative before the cutscene starts and zero at its start, so callers test c >= 0
         * against the cutscene length.
         */
        double cutscene(double now) {
            return age(now) - GiftBereichTimeline.cutsceneStart();
        }
    }

    public static void register(IEventBus modBus) {
        // Tracking the zone class lets ClientEntityIndex.forEach enumerate the zones in tick.
        ClientEntityIndex.track(GiftBereichZoneEntity.class);
        modBus.addListener(HassheinCutsceneClient::registerLayer);
        NeoForge.EVENT_BUS.addListener(HassheinCutsceneClient::tick);
        NeoForge.EVENT_BUS.addListener(HassheinCutsceneClient::submit);
        NeoForge.EVENT_BUS.addListener(HassheinCutsceneClient::fov);
        NeoForge.EVENT_BUS.addListener(HassheinCutsceneClient::hideHud);
        NeoForge.EVENT_BUS.addListener(HassheinCutsceneClient::logout);
        // Run before other movement consumers so the caster cannot produce any
        // local input while the cutscene plays.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, HassheinCutsceneClient::freezeMovement);
        // Interaction keys are also intercepted at highest priority so nothing else acts on them
        // first.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, HassheinCutsceneClient::freezeInteraction);
    }

    /**
     * Pins the local player's run age to a fixed number of seconds; null restores
     * the game clock. Client presentation only.
     */
    public static void debugTime(Float seconds) {
        debugSeconds = seconds;
    }

    /**
     * Compact client readout of camera activity and imprint progress.
     */
    public static String debugState() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return "hasshein: no level";
        double now = mc.level.getGameTime();
        StringBuilder sb = new StringBuilder("hasshein: active=").append(cameraActive())
                .append(" runs=").append(RUNS.size());
        // Prefer the run driving the cutscene camera; otherwise report the local
        // caster's state so the readout is useful before the cutscene starts.
        Run run = local != null ? local
                : (mc.player == null ? null : BY_OWNER.get(mc.player.getUUID()));
        if (run != null) {
            // The shot id is looked up only while c lies in [0, length); otherwise a dash is
            // printed.
            double c = run.cutscene(now);
            sb.append(" t=").append(String.format(Locale.ROOT, "%.2f", c))
                    .append(" shot=").append((c >= 0.0 && c < HassheinCutscene.get().length)
                            ? HassheinCutscene.get().shotAt(c).id() : "-")
                    .append(" orbs=").append(run.orbs == null ? 0 : run.orbs.alive(c))
                    .append('/').append(run.orbs == null ? 0 : run.orbs.count())
                    .append(" drawn=").append(run.orbsDrawn)
                    .append(" outfit=").append(HassheinOutfitClient.debugOutfit(run.owner, 0F));
        }
        return sb.toString();
    }

    /** Run owned by the given player, or null. */
    static Run byOwner(UUID owner) {
        // A null owner returns null without touching the map.
        return owner == null ? null : BY_OWNER.get(owner);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // With no level, everything is dropped and any saved camera type is restored through
            // clear.
            clear();
            return;
        }
        // A level change counts as a fresh world: old runs belong to the previous level's entity
        // ids.
        if (mc.level != activeLevel) {
            clear();
            activeLevel = mc.level;
        }

        long now = mc.level.getGameTime();
        // Every run starts the pass as dead; only zones found below revive their runs.
        for (Run run : RUNS.values()) run.zoneAlive = false;
        ClientEntityIndex.forEach(GiftBereichZoneEntity.class, mc.level, zone -> {
            // Zones without a synced owner are skipped.
            if (zone.getOwnerUUID() == null) return;
            // computeIfAbsent keeps the same Run across ticks, so caster, orbs and facingHeld
            // persist while timing and dome data are refreshed.
            Run entry = RUNS.computeIfAbsent(zone.getId(), id -> new Run(zone));
            entry.zoneAlive = true;
            entry.startTick = zone.getStartTime();
            entry.endTick = zone.getEndTime();
            entry.dome = HassheinImprint.domeFrame(zone);
            entry.radius = zone.wallRadius();
            BY_OWNER.put(entry.owner, entry);
        });

        // An explicit iterator allows removing retired runs during the pass.
        Iterator<Run> it = RUNS.values().iterator();
        while (it.hasNext()) {
            Run run = it.next();
            double cs = run.cutscene(now);
            if (!run.zoneAlive) {
                // Stamps the end time on the first tick the zone is missing, unless one was
                // already recorded.
                if (run.endTick < 0L) run.endTick = now;
                double orbEnd = run.orbs == null ? 0.0 : run.orbs.end;
                // Retires a run only after more than 40 ticks (2 s) past its end and while its
                // clock is past the orbs' end or before the cutscene; with no orbs, orbEnd is 0,
                // so any positive clock qualifies.
                if (now - run.endTick > 40L && (cs > orbEnd || cs < 0.0)) {
                    it.remove();
                    if (BY_OWNER.get(run.owner) == run) BY_OWNER.remove(run.owner);
                    continue;
                }
            }

            // The caster may be unloaded; reiatsu then keeps its last value.
            Player caster = DeathdealingLook.player(mc.level, run.owner);
            if (caster != null) run.reiatsu = DeathdealingLook.reiatsu(caster);
            // Bind the imprint to the caster just before the cutscene starts; if the
            // caster is not loaded, fall back to the dome centre once it has started.
            if (run.caster == null && cs >= -0.05 && run.dome != null) {
                if (caster != null) {
                    // Frame sits at the caster's position but takes the dome's yaw.
                    run.caster = new HassheinImprint.Frame(caster.getX(), caster.getY(), caster.getZ(), run.dome.yaw);
                } else if (cs >= 0.0) {
                    // Fallback places the frame centreY below the dome centre.
                    run.caster = new HassheinImprint.Frame(run.dome.x, run.dome.y - GiftBereichTimeline.centreY(), run.dome.z, run.dome.yaw);
                }
                // Orbs are built in the same step as the caster frame; once run.caster is set,
                // this block never runs again for the run.
                if (run.caster != null) run.orbs = new HassheinImprint.Orbs(run.caster, run.dome);
            }
            // Hold the caster's facing until the cutscene ends, once per run.
            if (run.caster != null && caster != null && !run.facingHeld && run.zoneAlive && cs < HassheinCutscene.get().length) {
                // Hold lasts until the tick at which the cutscene ends, measured from the zone's
                // start tick.
                long until = run.startTick + GiftBereichTimeline.ticks(GiftBereichTimeline.cutsceneEnd());
                AbilityFacingHold.hold(caster.getId(), (float) run.caster.yaw, 0.0f, until);
                run.facingHeld = true;
            }
        }

        Run mine = mc.player == null ? null : BY_OWNER.get(mc.player.getUUID());
        // Activation needs a live zone, a bound caster frame and a clock inside [0, length).
        boolean active = mine != null && mine.zoneAlive && mine.caster != null && inCutscene(mine.cutscene(now));
        if (active) {
            if (local != mine) {
                local = mine;
                if (savedCamera == null) savedCamera = mc.options.getCameraType();
            }
            // Reapplied every tick so any perspective toggle by the player is overridden.
            if (mc.options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
        } else if (local != null) {
            // Leaving the cutscene restores the saved camera.
            endLocal(mc);
        }
    }

    /**
     * Half-open window: exactly length seconds is already outside.
     */
    private static boolean inCutscene(double c) {
        return c >= 0.0 && c < HassheinCutscene.get().length;
    }

    private static void endLocal(Minecraft mc) {
        local = null;
        if (savedCamera != null) mc.options.setCameraType(savedCamera);
        savedCamera = null;
    }

    static void clear() {
        Minecraft mc = Minecraft.getInstance();
        if (local != null) endLocal(mc);
        RUNS.clear();
        BY_OWNER.clear();
        // Outfit client state is reset together with the runs.
        HassheinOutfitClient.clear();
        activeLevel = null;
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        // Unlike a level change, logout also drops the debug time override.
        debugSeconds = null;
    }

    private static double now(Minecraft mc, float partial) {
        // Game time plus the partial-tick fraction; 0.0 when there is no level.
        return mc.level == null ? 0.0 : mc.level.getGameTime() + partial;
    }

    /** True while the local player's own cutscene is playing. */
    public static boolean cameraActive() {
        Minecraft mc = Minecraft.getInstance();
        // Uses whole-tick game time without the partial, so activity changes only on tick
        // boundaries.
        return local != null && mc.level != null && inCutscene(local.cutscene(mc.level.getGameTime()));
    }

    /** Scratch buffers for {@link #camera}; reused, transient. */
    private static final double[] CAM = new double[7];
    private static final double[] EYE = new double[3];
    private static final double[] AT = new double[3];

    /**
     * Cutscene camera as eye and look-at points, or null when the cutscene is not active.
     */
    public static double[] camera(float partial) {
        // With no vanilla pose the blend branch is skipped and the authored shot is used to the
        // end.
        return camera(partial, null, 0F, 0F);
    }

    /**
     * @param vanillaPos rendered camera position; when given, the blend shot
     *                   converges on the player's own view.
     */
    public static double[] camera(float partial, Vec3 vanillaPos, float vanillaYaw, float vanillaPitch) {
        Minecraft mc = Minecraft.getInstance();
        // Returns null whenever the local cutscene is not active.
        if (!cameraActive() || local.caster == null) return null;
        HassheinCutscene data = HassheinCutscene.get();
        // Clamped at 0 so a slightly negative clock plays the first shot.
        double c = Math.max(0.0, local.cutscene(now(mc, partial)));
        HassheinCutscene.Blend b = data.blendShot;
        if (b != null && c >= b.t0() && vanillaPos != null && mc.player != null) {
            // Blend from the authored shot back to the player's own view.
            double k = HassheinCutscene.ease((c - b.t0()) / Math.max(1e-6, b.t1() - b.t0()));
            local.caster.world(b.eye0()[0], b.eye0()[1], b.eye0()[2], EYE, 0);
            local.caster.world(b.at0()[0], b.at0()[1], b.at0()[2], AT, 0);
            // d0 is the authored shot's look direction in world space.
            double[] d0 = norm(AT[0] - EYE[0], AT[1] - EYE[1], AT[2] - EYE[2]);
            double tx, ty, tz;
            double[] d1;
            if (savedCamera != null && savedCamera.isFirstPerson()) {
                // First person: converge on the player's eye and look direction.
                Vec3 head = mc.player.getEyePosition(partial);
                Vec3 fwd = mc.player.getViewVector(partial);
                tx = head.x; ty = head.y; tz = head.z;
                d1 = norm(fwd.x, fwd.y, fwd.z);
            } else {
                // Otherwise converge on the vanilla camera pose.
                double yr = Math.toRadians(vanillaYaw), pr = Math.toRadians(vanillaPitch);
                tx = vanillaPos.x; ty = vanillaPos.y; tz = vanillaPos.z;
                d1 = norm(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
            }
            // bow is 0 at k = 0 and k = 1 and peaks at 1 when k = 0.5, so the arc bends the path
            // mid-blend but leaves both endpoints exact.
            double bow = Math.sin(Math.PI * k); // swing along the authored arc
            local.caster.dir(b.arc()[0], b.arc()[1], b.arc()[2], ARC, 0);
            // Linear move from the shot eye to the target eye, plus the world-space arc offset
            // scaled by bow.
            double ex = EYE[0] + (tx - EYE[0]) * k + ARC[0] * bow;
            double ey = EYE[1] + (ty - EYE[1]) * k + ARC[1] * bow;
            double ez = EYE[2] + (tz - EYE[2]) * k + ARC[2] * bow;
            // Slerp the look direction between the shot and the player's view.
            double dot = Math.clamp(d0[0] * d1[0] + d0[1] * d1[1] + d0[2] * d1[2], -1.0, 1.0);
            double om = Math.acos(dot);
            double so = Math.sin(om);
            // For nearly parallel directions sin(om) is near zero, so plain linear weights replace
            // the slerp weights.
            double wa = so < 1e-5 ? 1 - k : Math.sin((1 - k) * om) / so;
            double wb = so < 1e-5 ? k : Math.sin(k * om) / so;
            double[] d = norm(d0[0] * wa + d1[0] * wb, d0[1] * wa + d1[1] * wb, d0[2] * wa + d1[2] * wb);
            // Look-at point is 5 blocks along the blended direction; a new array is returned
            // rather than a scratch buffer.
            return new double[]{ex, ey, ez, ex + d[0] * 5.0, ey + d[1] * 5.0, ez + d[2] * 5.0};
        }
        // cameraAt writes the local-space eye into CAM[0..2] and the look-at into CAM[3..5]; the
        // caster frame converts both to world space.
        data.cameraAt(c, CAM);
        local.caster.world(CAM[0], CAM[1], CAM[2], EYE, 0);
        local.caster.world(CAM[3], CAM[4], CAM[5], AT, 0);
        return new double[]{EYE[0], EYE[1], EYE[2], AT[0], AT[1], AT[2]};
    }

    /** Reused by {@link #camera}; transient. */
    private static final double[] ARC = new double[3];

    private static double[] norm(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        // A near-zero vector maps to +z instead of dividing by zero.
        return l < 1e-9 ? new double[]{0, 0, 1} : new double[]{x / l, y / l, z / l};
    }

    // --- FOV ---------------------------------------------------------------
    private static void fov(ViewportEvent.ComputeFov event) {
        if (!cameraActive()) return;
        Minecraft mc = Minecraft.getInstance();
        HassheinCutscene data = HassheinCutscene.get();
        double c = Math.max(0.0, local.cutscene(now(mc, (float) event.getPartialTick())));
        HassheinCutscene.Blend b = data.blendShot;
        if (b != null && c >= b.t0()) {
            // The same eased progress as camera() keeps FOV and position blending in step.
            double k = HassheinCutscene.ease((c - b.t0()) / Math.max(1e-6, b.t1() - b.t0()));
            // Ease from the blend shot's FOV to the vanilla FOV.
            event.setFOV((float) (b.fov0() + (event.getFOV() - b.fov0()) * k));
            return;
        }
        // Outside the blend, the FOV comes from whichever shot covers c.
        event.setFOV((float) data.shotAt(c).fov());
    }

    // --- player freeze -----------------------------------------------------
    private static void freezeMovement(MovementInputUpdateEvent event) {
        if (!cameraActive()) return;
        // Clearing key presses alone leaves the move vector set, hence the second step.
        event.getInput().keyPresses = Input.EMPTY;
        // Also zero the move vector.
        LichtSchildRushClient.zeroMoveVector(event.getInput());
    }

    private static void freezeInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Skipped while a screen is open so clicks in GUIs still work.
        if (!cameraActive() || Minecraft.getInstance().gui.screen() != null) return;
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    // --- HUD + captioned flashes --------------------------------------------
    private static void hideHud(RenderGuiLayerEvent.Pre event) {
        // Cancels every layer except the cutscene layer.
        if (cameraActive() && !LAYER_ID.equals(event.getName())) event.setCanceled(true);
    }

    private static void registerLayer(RegisterGuiLayersEvent event) {
        // Registered above all layers so flashes and captions cover everything else.
        event.registerAboveAll(LAYER_ID, HassheinCutsceneClient::renderLayer);
    }

    /** Scratch for the flash colour; reused, transient. */
    private static final int[] FLASH_RGB = new int[1];

    private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (!cameraActive()) return;
        Minecraft mc = Minecraft.getInstance();
        HassheinCutscene data = HassheinCutscene.get();
        double c = local.cutscene(now(mc, delta.getGameTimeDeltaPartialTick(false)));
        int w = graphics.guiWidth(), h = graphics.guiHeight();

        // Full-screen colour flash.
        double flash = data.flashAlpha(c, FLASH_RGB);
        // Alphas at or below 0.002 skip the fill; flashAlpha supplies the colour through
        // FLASH_RGB[0].
        if (flash > 0.002) graphics.fill(0, 0, w, h, HassheinCaption.argb(flash, FLASH_RGB[0]));

        // White landing flash.
        double landing = data.landingFlash(c);
        // Drawn after the colour flash, so the white landing flash lies on top.
        if (landing > 0.002) graphics.fill(0, 0, w, h, HassheinCaption.argb(landing, 0xFFFFFF));

        // Caption, outlined in the look's outline glow colour.
        if (c > data.captionFrom && c < data.captionTo) {
            // Fall back to the local player's reiatsu when the run has none yet.
            float[] reiatsu = local.reiatsu != null ? local.reiatsu : DeathdealingLook.reiatsu(mc.player);
            int palette = HassheinImprint.rgb(DeathdealingLook.tinted("HASSHEIN_LOOK", "outline_glow", reiatsu));
            HassheinCaption.draw(graphics, mc, data, c, w, h, palette);
        }
    }

    // --- Hasshein redraw -----------------------------------------------------
    private static void submit(SubmitCustomGeometryEvent event) {
        // The whole pass is skipped with no runs, with the reiatsu shader off, or during a shadow
        // pass.
        if (RUNS.isEmpty() || !ReiatsuShaderClient.isActive() || SenbonzakuraMaterials.renderingShadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        HassheinCutscene data = HassheinCutscene.get();
        // MINIMAL particles disables gathering and is passed to add as false.
        boolean particles = mc.options.particles().get() != ParticleStatus.MINIMAL;

        // begin precedes every add; the single submit after the loop covers all runs at once.
        HassheinImprint.begin();
        float[] reiatsu = null;
        double nearest = Double.MAX_VALUE;
        float time = 0F;
        for (Run run : RUNS.values()) {
            // Reset per run so skipped runs report nothing drawn.
            run.orbsDrawn = 0;
            if (run.caster == null || run.orbs == null || run.dome == null) continue;
            double dx = run.dome.x - cam.x, dy = run.dome.y - cam.y, dz = run.dome.z - cam.z;
            double d2 = dx * dx + dy * dy + dz * dz;
            // Squared comparison avoids a square root per run.
            if (d2 > RENDER_DISTANCE * RENDER_DISTANCE) continue;
            double c = run.cutscene(now);
            // The window extends to the later of the cutscene length and the orbs' end, so orbs
            // can outlive the cutscene.
            if (c < 0.0 || c > Math.max(data.length, run.orbs.end)) continue;
            // Gathering particles, unless particles are set to minimal.
            if (particles) HassheinImprint.gather(data, run.caster, c, cam.x, cam.y, cam.z);
            run.orbsDrawn = HassheinImprint.add(run.orbs, c, HassheinOutfitClient.leftDiscs(run.owner, mc.level.getGameTime()), HassheinOutfitClient.rightDiscs(run.owner, mc.level.getGameTime()), cam.x, cam.y, cam.z, particles);
            // The nearest drawn run supplies the tint and clock for the one submission.
            if (d2 < nearest) { nearest = d2; reiatsu = run.reiatsu; time = (float) c; }
        }
        // No run passed the filters, so nothing is submitted.
        if (nearest == Double.MAX_VALUE) return;
        // With no cached reiatsu, DeathdealingLook.reiatsu(null) supplies the colour, as the same
        // null call does here.
        if (reiatsu == null) reiatsu = DeathdealingLook.reiatsu(null);
        // nearest is still a squared distance when passed to submit.
        HassheinImprint.submit(event.getSubmitNodeCollector(), event.getPoseStack().last(), time, reiatsu, nearest);
    }
}

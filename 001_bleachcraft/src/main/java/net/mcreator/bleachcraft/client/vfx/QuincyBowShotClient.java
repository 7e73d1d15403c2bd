/*
 * Keeps a client-side list of short Quincy bow shot bursts and draws each one with a GeckoLib
 * object renderer until its lifetime ends. A payload or direct call goes through emit, which drops
 * bad input, applies a per-tick cap and a total cap, and then appends a Burst. After that, tick
 * removes expired bursts, extract turns each live, visible burst into a filled render state stored
 * on the level render state, and submit draws those states. ACTIVE, activeLevel and the admission
 * counter are shared by all of these, and clear wipes them when the level changes, on resource
 * reload, on logout, and whenever no level exists. register must run once before any of this can
 * fire.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.QuincyBowShotPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class QuincyBowShotClient {
    public static final Identifier TEXTURE = id("textures/vfx/quincy_bow_shot.png");
    public static final Identifier GEOMETRY = id("quincy_bow_shot");
    public static final Identifier ANIMATION = id("quincy_bow_shot");
    /**
     * Carries the list built in extract to submit for the same frame; null means there is nothing
     * to draw.
     */
    private static final ContextKey<List<RenderBurst>> FRAMES = new ContextKey<>(id("quincy_bow_shot_frames"));
    private static final List<Burst> ACTIVE = new ArrayList<>();
    /**
     * MAX_ACTIVE limits live bursts across all ticks and MAX_PER_TICK limits new bursts within one
     * game tick. With 12 already admitted at tick 500, a 13th emit at tick 500 is dropped, but one
     * at tick 501 is accepted if fewer than 64 are live.
     */
    private static final int MAX_ACTIVE = 64, MAX_PER_TICK = 12;
    /**
     * One renderer serves every burst, while each Burst keeps its animation progress in its own
     * object.
     */
    private static final QuincyBowShotRenderer RENDERER = new QuincyBowShotRenderer();
    /**
     * The level the stored bursts belong to; ensureLevel wipes them when a different level
     * appears.
     */
    private static ClientLevel activeLevel;
    /**
     * clear resets to this sentinel so the next emit normally sees a new tick and restarts
     * admitted at zero.
     */
    private static long admissionTick = Long.MIN_VALUE;
    private static int admitted;
    private static boolean registered;

    private QuincyBowShotClient() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }

    /**
     * The guard keeps repeated calls from adding a second set of listeners, which would otherwise
     * run tick, extract and submit twice per event. The reload hook goes on the mod bus and the
     * rest go on the game event bus.
     */
    public static void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        modBus.addListener(QuincyBowShotClient::reload);
        NeoForge.EVENT_BUS.addListener(QuincyBowShotClient::tick);
        NeoForge.EVENT_BUS.addListener(QuincyBowShotClient::extract);
        NeoForge.EVENT_BUS.addListener(QuincyBowShotClient::submit);
        NeoForge.EVENT_BUS.addListener(QuincyBowShotClient::logout);
    }

    /**
     * Takes whatever level the client holds when the payload is handled; emit drops the burst if
     * that level is null.
     */
    public static void accept(QuincyBowShotPayload payload) {
        emit(Minecraft.getInstance().level, payload.entityId(), payload.origin(), payload.direction(),
            payload.color());
    }

    /**
     * Returns without effect when the level is absent or not the client's current one, while the
     * game is paused, or when valid fails. A rejected call touches neither the level nor the
     * counters.
     */
    public static void emit(ClientLevel level, int ownerId, Vec3 origin, Vec3 direction, int color) {
        Minecraft mc = Minecraft.getInstance();
        if (level == null || level != mc.level || mc.isPaused() || !valid(origin, direction)) return;
        ensureLevel(level);
        long now = level.getGameTime();
        // Admission count is per game tick
        if (admissionTick != now) {
            admissionTick = now;
            admitted = 0;
        }
        // Both caps are checked before admitted is increased, so a refused burst uses no slot.
        // ACTIVE shrinks only in tick, so the total cap counts bursts that have not yet expired.
        if (admitted >= MAX_PER_TICK || ACTIVE.size() >= MAX_ACTIVE) return;
        admitted++;
        // If the owner id resolves to a living entity in this level, that entity's appearance data
        // sets the profile; otherwise the profile is built from the payload color alone.
        ReiatsuProfileSnapshot profile = level.getEntity(ownerId) instanceof LivingEntity owner
            ? ReiatsuProfileSnapshot.capture(AppearanceVariables.get(owner))
            : ReiatsuProfileSnapshot.parityColor(color);
        // The direction is stored normalized and the color loses its top byte, so 0x80FF4000 is
        // kept as 0xFF4000; startTick is the whole game tick of admission.
        ACTIVE.add(new Burst(origin, direction.normalize(), color & 0x00FFFFFF, profile, now,
            new QuincyBowShotObject()));
    }

    /**
     * Rejects nulls, non-finite components and directions whose squared length is at most 1.0E-8
     * (length 1.0E-4 or less), so normalize never receives a zero vector; (0, 0, 0) and (0,
     * 1.0E-5, 0) both fail.
     */
    static boolean valid(Vec3 origin, Vec3 direction) {
        return origin != null && direction != null && origin.isFinite() && direction.isFinite()
            && direction.lengthSqr() > 1.0E-8;
    }

    /**
     * The listener does no preparation work; its apply step drops every burst whenever client
     * resources reload.
     */
    private static void reload(AddClientReloadListenersEvent event) {
        event.addListener(id("quincy_bow_shot"), new SimplePreparableReloadListener<Boolean>() {
            @Override
            protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler) {
                return true;
            }

            @Override
            protected void apply(Boolean prepared, ResourceManager manager, ProfilerFiller profiler) {
                QuincyBowShotClient.clear();
            }
        });
    }

    /**
     * Runs after each client tick. Everything is cleared when there is no level, and nothing is
     * pruned while the game is paused.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        ensureLevel(mc.level);
        if (mc.isPaused()) return;
        double now = mc.level.getGameTime();
        // A burst is removed when its start lies ahead of the current game time or its age in
        // seconds exceeds DURATION. A burst started at tick 100 survives at tick 108 (0.40 s) and
        // is removed at tick 109 (0.45 s).
        ACTIVE.removeIf(burst -> now < burst.startTick
            || (now - burst.startTick) / 20.0 > QuincyBowShotRenderer.DURATION);
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Reset first, so any early return leaves null and submit draws nothing this frame.
        event.getRenderState().setRenderData(FRAMES, null);
        if (event.getLevel() != activeLevel || ACTIVE.isEmpty()) return;
        // Adding the partial tick lets the age move smoothly between ticks: start 100, game time
        // 104 and partial 0.5 give 4.5 ticks, or 0.225 s.
        double now = event.getLevel().getGameTime() + event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        List<RenderBurst> frames = new ArrayList<>();
        for (Burst burst : ACTIVE) {
            float seconds = (float) ((now - burst.startTick) / 20.0);
            // Skips bursts outside their lifetime and bursts whose origin, grown by 3 blocks in
            // each direction, is outside the view frustum.
            if (seconds < 0.0F || seconds > QuincyBowShotRenderer.DURATION
                || !event.getFrustum().isVisible(new AABB(burst.origin, burst.origin).inflate(3.0))) continue;
            QuincyBowShotRenderer.Frame frame = new QuincyBowShotRenderer.Frame(
                burst.origin, burst.direction, burst.color, burst.profile, seconds);
            // The partial tick is passed as 0 because the frame's seconds already include it.
            GeoRenderState state = RENDERER.fillRenderState(burst.object, frame,
                RENDERER.createRenderState(burst.object, frame), 0.0F);
            frames.add(new RenderBurst(state));
        }
        // Stores an immutable copy, and only when at least one burst is visible; otherwise FRAMES
        // stays null.
        if (!frames.isEmpty()) event.getRenderState().setRenderData(FRAMES, List.copyOf(frames));
    }

    /**
     * Draws every state extracted for this frame with the shared renderer, using the event's pose
     * stack, node collector and camera state.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        List<RenderBurst> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null) return;
        for (RenderBurst rendered : frames) {
            RENDERER.performRenderPass(rendered.state, event.getPoseStack(),
                event.getSubmitNodeCollector(), event.getLevelRenderState().cameraRenderState);
        }
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * A switch of level drops every burst from the old one before it can be judged against the new
     * level's clock.
     */
    private static void ensureLevel(ClientLevel level) {
        if (level != activeLevel) {
            clear();
            activeLevel = level;
        }
    }

    /**
     * Restores all shared state to its initial values; with activeLevel null, the next tick or
     * emit adopts the current level afresh.
     */
    private static void clear() {
        ACTIVE.clear();
        activeLevel = null;
        admissionTick = Long.MIN_VALUE;
        admitted = 0;
    }

    /**
     * direction is unit length, color holds RGB only, and object carries this burst's animation
     * state.
     */
    private record Burst(Vec3 origin, Vec3 direction, int color, ReiatsuProfileSnapshot profile,
                         long startTick, QuincyBowShotObject object) {}

    private record RenderBurst(GeoRenderState state) {}
}

/*
 * Turns Hirenkyaku payloads into short-lived client bursts and draws them with GeckoLib. emit
 * admits a burst under a per-tick cap and a cap on live bursts, storing its origin, unit
 * direction, colour, an appearance snapshot and a start time. Each client tick drops bursts older
 * than their animation. The render-state extract step builds one GeckoLib render state per live,
 * visible burst and stores the list on the level render state, and the submit step draws that
 * list. All state belongs to one level and is cleared on level change, logout, resource reload, or
 * when no level is loaded.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.HirenkyakuPayload;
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

/** Client-side Hirenkyaku bursts: admits, ages and renders them. */
public final class HirenkyakuClient {
    public static final Identifier TEXTURE =
            id("textures/vfx/hirenkyaku.png");
    public static final Identifier GEOMETRY = id("hirenkyaku");
    public static final Identifier ANIMATION = id("hirenkyaku");

    /**
     * Key for the per-frame list of built render states handed from extract to submit.
     */
    private static final ContextKey<List<RenderBurst>> FRAMES =
            new ContextKey<>(id("hirenkyaku_frames"));
    private static final List<Burst> ACTIVE = new ArrayList<>();
    /**
     * Caps for bursts alive at once and bursts admitted in one game tick; extra emits are dropped,
     * not queued.
     */
    private static final int MAX_ACTIVE = 64;
    private static final int MAX_PER_TICK = 12;
    private static final HirenkyakuRenderer RENDERER = new HirenkyakuRenderer();
    private static ClientLevel activeLevel;
    /**
     * Game tick the admitted counter belongs to; MIN_VALUE forces a reset on the first emit.
     */
    private static long admissionTick = Long.MIN_VALUE;
    private static int admitted;
    private static boolean registered;

    private HirenkyakuClient() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }

    public static void register(IEventBus modBus) {
        // Guards against adding the listeners twice.
        if (registered) return;
        registered = true;
        modBus.addListener(HirenkyakuClient::reload);
        NeoForge.EVENT_BUS.addListener(HirenkyakuClient::tick);
        NeoForge.EVENT_BUS.addListener(HirenkyakuClient::extract);
        NeoForge.EVENT_BUS.addListener(HirenkyakuClient::submit);
        NeoForge.EVENT_BUS.addListener(HirenkyakuClient::logout);
    }

    public static void accept(HirenkyakuPayload payload) {
        emit(Minecraft.getInstance().level, payload.entityId(), payload.origin(),
                payload.direction(), payload.color(), payload.burst(), payload.delayTicks());
    }

    public static void emit(ClientLevel level, int ownerId, Vec3 origin, Vec3 direction,
            int color, boolean burst, int delayTicks) {
        Minecraft mc = Minecraft.getInstance();
        // Emits are ignored if they target a level other than the one shown, arrive while paused,
        // or carry a bad origin or direction.
        if (level == null || level != mc.level || mc.isPaused() || !valid(origin, direction)) return;
        ensureLevel(level);
        long now = level.getGameTime();
        // The counter resets when game time moves on: with 12 already admitted at tick 500 a 13th
        // is dropped, while the first emit at tick 501 is accepted.
        if (admissionTick != now) {
            admissionTick = now;
            admitted = 0;
        }
        if (admitted >= MAX_PER_TICK || ACTIVE.size() >= MAX_ACTIVE) return;
        admitted++;
        // Uses the owner's appearance when the id resolves to a living entity in this level, and
        // otherwise a snapshot built from the payload colour alone.
        ReiatsuProfileSnapshot snapshot =
                level.getEntity(ownerId) instanceof LivingEntity owner
                        ? ReiatsuProfileSnapshot.capture(AppearanceVariables.get(owner))
                        : ReiatsuProfileSnapshot.parityColor(color);
        // Start time is the current fractional tick plus a delay clamped to 0..40 ticks, so a
        // delayed burst exists but is not drawn until extract sees a non-negative age.
        ACTIVE.add(new Burst(origin, direction.normalize(), color & 0xFFFFFF,
                snapshot, now + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)
                        + Math.clamp(delayTicks, 0, 40), new HirenkyakuObject(burst)));
    }

    /**
     * Rejects null or non-finite vectors and directions too short to normalize.
     */
    static boolean valid(Vec3 origin, Vec3 direction) {
        return origin != null && direction != null
                && origin.isFinite() && direction.isFinite()
                && direction.lengthSqr() > 1.0e-8;
    }

    private static void reload(AddClientReloadListenersEvent event) {
        // The listener's only work is to drop active bursts once resources reload.
        event.addListener(id("hirenkyaku"),
                new SimplePreparableReloadListener<Boolean>() {
                    @Override
                    protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler) {
                        return true;
                    }

                    @Override
                    protected void apply(Boolean prepared, ResourceManager manager,
                            ProfilerFiller profiler) {
                        HirenkyakuClient.clear();
                    }
                });
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        ensureLevel(mc.level);
        // Bursts do not age out while paused, but the level is still tracked so a change still
        // clears them.
        if (mc.isPaused()) return;
        double now = mc.level.getGameTime();
        // Expiry converts whole game ticks to seconds at 20 per second and compares them with the
        // renderer's duration for the burst kind.
        ACTIVE.removeIf(burst -> (now - burst.startTick) / 20.0
                > HirenkyakuRenderer.duration(burst.object.burst()));
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Cleared first so a frame with nothing to draw does not reuse the previous frame's list.
        event.getRenderState().setRenderData(FRAMES, null);
        if (event.getLevel() != activeLevel || ACTIVE.isEmpty()) return;
        double now = event.getLevel().getGameTime()
                + event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        List<RenderBurst> frames = new ArrayList<>();
        for (Burst burst : ACTIVE) {
            float seconds = (float) ((now - burst.startTick) / 20.0);
            // Skips bursts still waiting out their delay, bursts past their duration, and bursts
            // whose origin box, grown by 3 blocks each way, lies outside the frustum.
            if (seconds < 0.0F || seconds > HirenkyakuRenderer.duration(burst.object.burst())
                    || !event.getFrustum().isVisible(
                    new AABB(burst.origin, burst.origin).inflate(3.0))) continue;
            HirenkyakuRenderer.Frame frame = new HirenkyakuRenderer.Frame(burst.origin,
                    burst.direction, burst.color, burst.profile, seconds, burst.object.burst());
            // The frame already carries the burst's own age, so the render state is filled with a
            // partial tick of 0.
            GeoRenderState state = RENDERER.createRenderState(burst.object, frame);
            state = RENDERER.fillRenderState(burst.object, frame, state, 0.0F);
            frames.add(new RenderBurst(state));
        }
        if (!frames.isEmpty()) {
            // Stored only when at least one burst survived, so submit otherwise sees null and
            // draws nothing.
            event.getRenderState().setRenderData(FRAMES, List.copyOf(frames));
        }
    }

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
     * Switching level throws away all bursts and admission counts from the old one.
     */
    private static void ensureLevel(ClientLevel level) {
        if (level != activeLevel) {
            clear();
            activeLevel = level;
        }
    }

    private static void clear() {
        ACTIVE.clear();
        activeLevel = null;
        admissionTick = Long.MIN_VALUE;
        admitted = 0;
    }

    private record Burst(Vec3 origin, Vec3 direction, int color,
                         ReiatsuProfileSnapshot profile, double startTick,
                         HirenkyakuObject object) {}

    private record RenderBurst(GeoRenderState state) {}
}

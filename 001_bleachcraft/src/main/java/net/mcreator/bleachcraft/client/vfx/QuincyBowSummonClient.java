/*
 * Keeps a client-side list of Quincy bow summon bursts and draws each one through a GeckoLib
 * object renderer until its lifetime ends. Each burst carries a summoning flag, held by its
 * QuincyBowSummonObject, which is passed into the render frame and into
 * QuincyBowSummonRenderer.duration to set that burst's lifetime. emit filters input and caps
 * admissions before adding a Burst. tick prunes expired bursts, extract builds one filled render
 * state per live, visible burst and stores the list on the level render state, and submit draws
 * that list. clear resets the shared list, active level and admission counter together, and
 * register must be called once before anything fires.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.QuincyBowSummonPayload;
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

public final class QuincyBowSummonClient {
    public static final Identifier TEXTURE = id("textures/vfx/quincy_bow_summon.png");
    public static final Identifier GEOMETRY = id("quincy_bow_summon");
    public static final Identifier ANIMATION = id("quincy_bow_summon");
    /**
     * The key under which extract hands this frame's render states to submit; null means there is
     * nothing to draw.
     */
    private static final ContextKey<List<RenderBurst>> FRAMES = new ContextKey<>(id("quincy_bow_summon_frames"));
    private static final List<Burst> ACTIVE = new ArrayList<>();
    /**
     * Live bursts are capped at 64 in total and new ones at 12 per game tick, so the 13th emit
     * within one tick is refused even when the list has room.
     */
    private static final int MAX_ACTIVE = 64, MAX_PER_TICK = 12;
    /**
     * Shared by all bursts; each burst's animation progress lives in its own object.
     */
    private static final QuincyBowSummonRenderer RENDERER = new QuincyBowSummonRenderer();
    /**
     * The level the stored bursts belong to; it is null after clear.
     */
    private static ClientLevel activeLevel;
    /**
     * clear sets this sentinel so the next emit treats its tick as new and restarts admitted at
     * zero.
     */
    private static long admissionTick = Long.MIN_VALUE;
    private static int admitted;
    private static boolean registered;

    private QuincyBowSummonClient() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }

    /**
     * Later calls return at once, so no listener is ever added twice.
     */
    public static void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        modBus.addListener(QuincyBowSummonClient::reload);
        NeoForge.EVENT_BUS.addListener(QuincyBowSummonClient::tick);
        NeoForge.EVENT_BUS.addListener(QuincyBowSummonClient::extract);
        NeoForge.EVENT_BUS.addListener(QuincyBowSummonClient::submit);
        NeoForge.EVENT_BUS.addListener(QuincyBowSummonClient::logout);
    }

    /**
     * Uses the level the client holds when the payload is handled and passes the summoning flag
     * through unchanged.
     */
    public static void accept(QuincyBowSummonPayload payload) {
        emit(Minecraft.getInstance().level, payload.entityId(), payload.origin(),
            payload.direction(), payload.color(), payload.summoning());
    }

    /**
     * Returns without effect for a missing or non-current level, while paused, or when valid
     * fails. Only after those checks is the level adopted and the tick counted.
     */
    public static void emit(ClientLevel level, int ownerId, Vec3 origin,
                            Vec3 direction, int color, boolean summoning) {
        Minecraft mc = Minecraft.getInstance();
        if (level == null || level != mc.level || mc.isPaused()
            || !valid(origin, direction)) return;
        ensureLevel(level);
        long now = level.getGameTime();
        // Admission count is per game tick
        if (admissionTick != now) {
            admissionTick = now;
            admitted = 0;
        }
        // Caps are checked before admitted is increased, so a refusal costs nothing; the total cap
        // frees room only when tick prunes bursts.
        if (admitted >= MAX_PER_TICK || ACTIVE.size() >= MAX_ACTIVE) return;
        admitted++;
        // When the id resolves to a living entity here, that owner's appearance data sets the
        // profile; otherwise the profile is built from the color.
        ReiatsuProfileSnapshot profile = level.getEntity(ownerId) instanceof LivingEntity owner
            ? ReiatsuProfileSnapshot.capture(AppearanceVariables.get(owner))
            : ReiatsuProfileSnapshot.parityColor(color);
        // Stores a unit direction, the RGB color alone (0x40A0C0FF keeps 0xA0C0FF), the admission
        // tick, and a fresh object holding the summoning flag.
        ACTIVE.add(new Burst(origin, direction.normalize(), color & 0x00FFFFFF,
            profile, now, new QuincyBowSummonObject(summoning)));
    }

    /**
     * Requires no nulls, finite components, and a direction longer than 1.0E-4, so it can be
     * normalized.
     */
    static boolean valid(Vec3 origin, Vec3 direction) {
        return origin != null && direction != null && origin.isFinite()
            && direction.isFinite() && direction.lengthSqr() > 1.0E-8;
    }

    /**
     * Dropping every burst on resource reload is the listener's only effect; prepare just returns
     * a placeholder.
     */
    private static void reload(AddClientReloadListenersEvent event) {
        event.addListener(id("quincy_bow_summon"), new SimplePreparableReloadListener<Boolean>() {
            @Override
            protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler) {
                return true;
            }

            @Override
            protected void apply(Boolean prepared, ResourceManager manager, ProfilerFiller profiler) {
                QuincyBowSummonClient.clear();
            }
        });
    }

    /**
     * Clears when there is no level, otherwise adopts the current level, and leaves bursts
     * untouched while paused.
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
        // Expiry uses each burst's own lifetime from its summoning flag, and a start tick in the
        // future also removes it. If duration returned 0.5 s, a burst from tick 200 would last
        // through tick 210 and be removed at tick 211.
        ACTIVE.removeIf(burst -> now < burst.startTick
            || (now - burst.startTick) / 20.0 > QuincyBowSummonRenderer.duration(burst.object.summoning()));
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Reset first, so an early return leaves submit with nothing to draw.
        event.getRenderState().setRenderData(FRAMES, null);
        if (event.getLevel() != activeLevel || ACTIVE.isEmpty()) return;
        // Game tick plus partial tick, so a burst's seconds advance between ticks.
        double now = event.getLevel().getGameTime() + event.getDeltaTracker()
            .getGameTimeDeltaPartialTick(false);
        List<RenderBurst> frames = new ArrayList<>();
        for (Burst burst : ACTIVE) {
            float seconds = (float) ((now - burst.startTick) / 20.0);
            // Skips bursts past their own lifetime and bursts whose origin box, inflated by 3
            // blocks, is outside the frustum.
            if (seconds < 0.0F || seconds > QuincyBowSummonRenderer.duration(burst.object.summoning())
                || !event.getFrustum().isVisible(new AABB(burst.origin, burst.origin).inflate(3.0))) continue;
            QuincyBowSummonRenderer.Frame frame = new QuincyBowSummonRenderer.Frame(
                burst.origin, burst.direction, burst.color, burst.profile, seconds, burst.object.summoning());
            // The partial tick is 0 here because seconds already include it.
            GeoRenderState state = RENDERER.fillRenderState(burst.object, frame,
                RENDERER.createRenderState(burst.object, frame), 0.0F);
            frames.add(new RenderBurst(state));
        }
        // Stored as an immutable copy, and only when the list is non-empty.
        if (!frames.isEmpty()) event.getRenderState().setRenderData(FRAMES, List.copyOf(frames));
    }

    /**
     * Draws each extracted state with the shared renderer, using this frame's pose stack,
     * collector and camera state.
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
     * Switching level wipes the bursts from the old one before anything else runs.
     */
    private static void ensureLevel(ClientLevel level) {
        if (level != activeLevel) {
            clear();
            activeLevel = level;
        }
    }

    /**
     * Restores the initial state; it is called from reload, logout, tick with no level, and
     * ensureLevel.
     */
    private static void clear() {
        ACTIVE.clear();
        activeLevel = null;
        admissionTick = Long.MIN_VALUE;
        admitted = 0;
    }

    /**
     * direction is unit length, color holds RGB only, and object holds both the animation state
     * and the summoning flag.
     */
    private record Burst(Vec3 origin, Vec3 direction, int color, ReiatsuProfileSnapshot profile,
                         long startTick, QuincyBowSummonObject object) {}

    private record RenderBurst(GeoRenderState state) {}
}

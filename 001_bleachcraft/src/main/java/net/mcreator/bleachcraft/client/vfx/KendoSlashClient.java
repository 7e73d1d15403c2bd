/*
 * Client-side manager for short-lived slash effects, fed by network payloads through accept or by
 * direct emit calls. Each emit is checked and rate-limited, then added to a shared static list of
 * Slash records that belongs to one ClientLevel. Each client tick prunes slashes older than the
 * renderer's DURATION. During render-state extraction, every slash that is in its visible window
 * and inside the frustum becomes a GeckoLib render state stored under a context key, and the
 * geometry-submit event reads those back and draws them. register must be called once with the mod
 * bus; resource reloads, logout, a level change or a missing level all clear the state.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.network.KendoSlashPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class KendoSlashClient {
    public static final Identifier TEXTURE = id("textures/vfx/kendo_strike_slash.png");
    public static final Identifier GEOMETRY = id("kendo_strike_slash");
    public static final Identifier ANIMATION = id("kendo_strike_slash");

    /**
     * Key under which extract stores this frame's render states and submit reads them; extract
     * resets it to null first, so a frame with nothing to draw never reuses an earlier list.
     */
    private static final ContextKey<List<GeoRenderState>> FRAMES = new ContextKey<>(id("kendo_slash_frames"));
    /**
     * Live slashes in emission order, shared by every handler here and bounded by MAX_ACTIVE.
     */
    private static final List<Slash> ACTIVE = new ArrayList<>();
    /**
     * Caps are 48 live slashes and 8 admissions per game tick; an emit over either cap is dropped,
     * not queued.
     */
    private static final int MAX_ACTIVE = 48;
    private static final int MAX_PER_TICK = 8;
    /**
     * One renderer is shared by all slashes, while per-slash animation state lives in each
     * KendoSlashObject.
     */
    private static final KendoSlashRenderer RENDERER = new KendoSlashRenderer();

    /**
     * The level the list belongs to; seeing any other level clears everything first.
     */
    private static ClientLevel activeLevel;
    /**
     * Long.MIN_VALUE never equals a real game time, so the first emit after clear always starts a
     * fresh per-tick count.
     */
    private static long admissionTick = Long.MIN_VALUE;
    private static int admitted;
    private static boolean registered;

    private KendoSlashClient() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }

    public static void register(IEventBus modBus) {
        // Without this guard a second call would add every listener again and each handler would
        // run twice per event.
        if (registered) {
            return;
        }

        registered = true;
        // The reload hook goes on the mod bus; tick, extract, submit and logout go on the game
        // bus.
        modBus.addListener(KendoSlashClient::reload);
        NeoForge.EVENT_BUS.addListener(KendoSlashClient::tick);
        NeoForge.EVENT_BUS.addListener(KendoSlashClient::extract);
        NeoForge.EVENT_BUS.addListener(KendoSlashClient::submit);
        NeoForge.EVENT_BUS.addListener(KendoSlashClient::logout);
    }

    public static void accept(KendoSlashPayload payload) {
        // Uses the current client level, which can be null; emit then drops the payload.
        emit(Minecraft.getInstance().level, payload.origin(), payload.direction(),
                payload.rollDegrees(), payload.scale(), payload.mirror());
    }

    public static void emit(ClientLevel level, Vec3 origin, Vec3 direction,
                            float rollDegrees, float scale, boolean mirror) {
        Minecraft minecraft = Minecraft.getInstance();
        // Drops the slash when there is no level, the level is not the client's current one, the
        // game is paused, or the vectors fail valid.
        if (level == null || level != minecraft.level || minecraft.isPaused()
                || !valid(origin, direction)) {
            return;
        }

        // Switching levels discards the old level's slashes before this one is added.
        ensureLevel(level);
        long now = level.getGameTime();
        // Example: three emits at game time 100 count 1, 2, 3; the first emit at 101 resets the
        // count to 0 and then counts 1.
        if (admissionTick != now) {
            admissionTick = now;
            admitted = 0;
        }
        if (admitted >= MAX_PER_TICK || ACTIVE.size() >= MAX_ACTIVE) {
            return;
        }

        admitted++;
        // Direction is stored normalized, and each slash gets its own KendoSlashObject so its
        // animation timeline is independent.
        ACTIVE.add(new Slash(
                origin, direction.normalize(), rollDegrees, scale, mirror, now, new KendoSlashObject()
        ));
    }

    static boolean valid(Vec3 origin, Vec3 direction) {
        // Rejects null, non-finite vectors and a direction whose squared length is at most 1e-8
        // (length 1e-4 or less), which cannot be normalized reliably.
        return origin != null && direction != null && origin.isFinite()
                && direction.isFinite() && direction.lengthSqr() > 1.0E-8D;
    }

    private static void reload(AddClientReloadListenersEvent event) {
        // prepare does no work; apply clears all slashes after each resource reload, so none
        // outlive the model and animation they were built with.
        event.addListener(id("kendo_slash"), new SimplePreparableReloadListener<Boolean>() {
            @Override
            protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler) {
                return true;
            }

            @Override
            protected void apply(Boolean ignored, ResourceManager manager, ProfilerFiller profiler) {
                clear();
            }
        });
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level loaded, all state is wiped.
        if (minecraft.level == null) {
            clear();
            return;
        }
        ensureLevel(minecraft.level);
        if (minecraft.isPaused()) {
            return;
        }

        double now = minecraft.level.getGameTime();
        // Removes a slash whose start lies in the future or whose age in seconds exceeds DURATION.
        // Example: started at tick 100, at 108 the age is 8/20 = 0.4, not above 0.4, so it stays;
        // at 109 it is 0.45 and is removed.
        ACTIVE.removeIf(slash -> now < slash.startTick
                || (now - slash.startTick) / 20.0D > KendoSlashRenderer.DURATION);
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        event.getRenderState().setRenderData(FRAMES, null);
        if (event.getLevel() != activeLevel || ACTIVE.isEmpty()) {
            return;
        }

        // Adding the partial tick gives a fractional time, so animation moves smoothly between
        // game ticks.
        double now = event.getLevel().getGameTime() + event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        List<GeoRenderState> frames = new ArrayList<>();
        for (Slash slash : ACTIVE) {
            // Example: start tick 100 and now 103.5 give 0.175 seconds.
            float seconds = (float) ((now - slash.startTick) / 20.0D);
            // A slash already past its window but not yet pruned by tick is skipped here.
            if (!KendoSlashRenderer.visible(seconds)) {
                continue;
            }
            // Culling box is the origin inflated by 4 times scale on every side, so scale 1 tests
            // an 8-block cube.
            AABB bounds = new AABB(slash.origin, slash.origin).inflate(4.0F * slash.scale);
            if (!event.getFrustum().isVisible(bounds)) {
                continue;
            }

            var frame = new KendoSlashRenderer.Frame(
                    slash.origin, slash.direction, slash.rollDegrees, slash.scale, slash.mirror, seconds
            );
            // Partial tick is passed as 0 because seconds already includes it.
            frames.add(RENDERER.fillRenderState(
                    slash.object, frame, RENDERER.createRenderState(slash.object, frame), 0.0F
            ));
        }
        if (!frames.isEmpty()) {
            // Set only when something is visible, so submit sees null otherwise.
            event.getRenderState().setRenderData(FRAMES, List.copyOf(frames));
        }
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        // Null whenever extract found nothing to draw this frame.
        List<GeoRenderState> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null) {
            return;
        }
        for (GeoRenderState state : frames) {
            RENDERER.performRenderPass(state, event.getPoseStack(), event.getSubmitNodeCollector(),
                    event.getLevelRenderState().cameraRenderState);
        }
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void ensureLevel(ClientLevel level) {
        if (level != activeLevel) {
            // clear nulls activeLevel, so it must run before the new level is assigned.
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

    /**
     * startTick is the whole game tick of emission, the base for all age calculations.
     */
    private record Slash(Vec3 origin, Vec3 direction, float rollDegrees,
                         float scale, boolean mirror, long startTick, KendoSlashObject object) {
    }
}

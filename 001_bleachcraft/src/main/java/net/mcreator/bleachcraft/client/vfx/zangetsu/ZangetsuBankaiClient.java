/*
 * Turns start and end payloads into per-caster Run records keyed by entity id, then uses them
 * across ticks and frames. On kind 0, accept() stores a run, holds the caster's facing, starts the
 * cutscene for the local player and schedules the outfit form; any other kind removes the run and
 * undoes those steps. Each client tick feeds cutscene wind to the outfit and prunes runs that are
 * finished or far in the future, and each frame draws VFX for runs in range. Logout, a missing
 * level or a resource reload clears state; register wires these listeners and ignores repeat
 * calls.
 */
package net.mcreator.bleachcraft.client.vfx.zangetsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.client.cutscene.AuthoredCutscene;
import net.mcreator.bleachcraft.client.cutscene.ZangetsuBankaiFx;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingBakedClips;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraCutsceneClient;
import net.mcreator.bleachcraft.client.zangetsu.ZangetsuBankaiOutfitClient;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.ZangetsuBankaiPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of the Zangetsu Bankai cutscene.
 *
 * <p>Tracks one run per caster, plays the authored cutscene for the own player, drives
 * the caster's outfit form and wind, and draws the VFX.
 */
public final class ZangetsuBankaiClient {
    /**
     * Key for AuthoredCutscene lookups and for starting and cancelling the local cutscene.
     */
    public static final String CUTSCENE = "zangetsu_bankai";

    /** Ticks after the release at which the outfit form begins, and how long it takes. */
    public static final int CLOTHES_FROM_TICK = 54;
    public static final int CLOTHES_TICKS = 8;

    /** View distance of the VFX, in blocks. */
    static final double VIEW = 128.0;

    /**
     * Keyed by caster entity id, so a new start for the same caster replaces its previous run.
     */
    private static final Map<Integer, Run> RUNS = new HashMap<>();
    private static boolean registered;

    record Run(int casterId, UUID caster, long tick, Vec3 origin, float yaw, Vec3 right, Vec3 behind) {
        static Run of(int casterId, UUID caster, long tick, Vec3 origin, float yaw) {
            double r = Math.toRadians(yaw);
            double s = Math.sin(r);
            double c = Math.cos(r);
            // Vanilla yaw->forward is (-sin, 0, cos); right is 90deg clockwise of it.
            return new Run(casterId, caster, tick, origin, yaw, new Vec3(-c, 0, -s), new Vec3(s, 0, -c));
        }
    }

    private ZangetsuBankaiClient() {
    }

    public static void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        modBus.addListener(ZangetsuBankaiClient::reload);
        NeoForge.EVENT_BUS.addListener(ZangetsuBankaiClient::tick);
        NeoForge.EVENT_BUS.addListener(ZangetsuBankaiClient::submit);
        // Wind is cleared from each caster's outfit before the runs are forgotten, otherwise
        // outfits keep the last wind set.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            for (Run run : RUNS.values()) {
                endOutfitAir(run);
            }
            RUNS.clear();
        });
    }

    /** Start or end a caster's run. */
    public static void accept(ZangetsuBankaiPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Only the local player's own run plays or cancels the authored cutscene.
        boolean self = mc.player != null && mc.player.getId() == payload.casterId();
        if (payload.kind() == 0) {
            // Resolve the caster's UUID once for the outfit calls.
            UUID caster = mc.level.getEntity(payload.casterId()) instanceof LivingEntity living ? living.getUUID() : null;
            Run run = Run.of(payload.casterId(), caster, payload.tick(), payload.origin(), payload.yaw());
            RUNS.put(payload.casterId(), run);
            // The caster's facing is held at the payload yaw until 132 ticks after the release
            // tick.
            AbilityFacingHold.hold(payload.casterId(), payload.yaw(), 0F, payload.tick() + 132L);
            if (self) {
                AuthoredCutscene cutscene = AuthoredCutscene.get(CUTSCENE);
                // The wash colour comes from the local player's reiatsu palette.
                int wash = cutscene.washColourFor(ZangetsuBankaiClient.palette(mc.player));
                SenbonzakuraCutsceneClient.start(CUTSCENE, payload.tick(), payload.origin(), payload.yaw(), wash);
            }
            if (caster != null) {
                beginOutfitForm(caster, payload.tick());
            }
        } else {
            // Any kind other than 0 ends the run; the facing release and cutscene cancel still
            // happen when no run was stored.
            Run run = RUNS.remove(payload.casterId());
            if (run != null) {
                endOutfitAir(run);
            }
            AbilityFacingHold.release(payload.casterId());
            if (self) {
                SenbonzakuraCutsceneClient.cancel(CUTSCENE);
            }
        }
    }

    // ===== Outfit =============================================================

    /** Starts the outfit form on the caster's body, CLOTHES_FROM_TICK ticks after the release. */
    private static void beginOutfitForm(UUID caster, long releaseTick) {
        ZangetsuBankaiOutfitClient.beginForm(caster, releaseTick + CLOTHES_FROM_TICK, CLOTHES_TICKS);
    }

    /** Feeds the cutscene's wind at time t to the caster's outfit. */
    private static void outfitAir(Run run, double t) {
        if (run.caster() == null) return;
        // Indexes 0..2 of the wind array become x, y and z; the gust strength is read from the
        // same Fx instance.
        double[] w = ZangetsuBankaiFx.get().wind(t);
        ZangetsuBankaiOutfitClient.setWind(run.caster(), (float) w[0], (float) w[1], (float) w[2],
                (float) ZangetsuBankaiFx.get().windGust);
    }

    private static void endOutfitAir(Run run) {
        if (run.caster() != null) {
            ZangetsuBankaiOutfitClient.clearAir(run.caster());
        }
    }

    // ===== Render =============================================================

    /** The entity's primary reiatsu colour, or 0x00BFFF when it has none. */
    static int palette(Entity entity) {
        // Any runtime failure while reading appearance data falls back to the default colour; the
        // mask drops alpha bits.
        try {
            if (!(entity instanceof LivingEntity living)) {
                return 0x00BFFF;
            }
            return AppearanceVariables.get(living).getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
        } catch (RuntimeException e) {
            return 0x00BFFF;
        }
    }

    private static void tick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            for (Run run : RUNS.values()) {
                endOutfitAir(run);
            }
            RUNS.clear();
            return;
        }
        long now = level.getGameTime();
        int ticks = AuthoredCutscene.get(CUTSCENE).ticks;
        RUNS.values().removeIf(run -> {
            // A run is over once more than ticks+2 have passed since its start, or when now is
            // more than 200 ticks before it. Example: with 160 ticks and start 1000, it ends at
            // 1163 or before 800. Runs in the waiting window get no wind.
            boolean over = now - run.tick() > ticks + 2 || now < run.tick() - 200;
            if (over) {
                endOutfitAir(run);
            } else if (now >= run.tick()) {
                // Wind time is in seconds since the release tick.
                outfitAir(run, (now - run.tick()) / 20.0);
            }
            return over;
        });
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (RUNS.isEmpty() || mc.level == null) {
            return;
        }
        // No camera -> nothing is drawn this frame.
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        if (camera == null) {
            return;
        }
        // Pending clip bakes are finished here as well, so they also progress while only Bankai
        // runs are active.
        if (DeathdealingBakedClips.hasPending()) {
            DeathdealingBakedClips.bakePending(event.getSubmitNodeCollector(), camera);
        }
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;
        double length = AuthoredCutscene.get(CUTSCENE).length;
        for (Run run : RUNS.values()) {
            double t = (now - run.tick()) / 20.0;
            // 16384 is VIEW squared (128²). Runs past the cutscene length are skipped here but
            // only pruned by tick.
            if (t < 0 || t > length || run.origin().distanceToSqr(camera.pos) > 16384.0) {
                continue;
            }
            // The entity may be resolved to a puppet, and the palette is read from whatever
            // resolve returns.
            Entity caster = HumanoidNpcPuppets.resolve(mc.level.getEntity(run.casterId()), run.casterId());
            ZangetsuBankaiVfx.draw(event.getSubmitNodeCollector(), camera.pos, run, t, ZangetsuBankaiClient.palette(caster));
        }
    }

    private static void reload(AddClientReloadListenersEvent event) {
        // prepare does no work, and apply clears the Zangetsu Bankai VFX state after each resource
        // reload.
        event.addListener(
                Identifier.fromNamespaceAndPath("bleachcraft", "zangetsu_bankai_vfx_carriers"),
                new SimplePreparableReloadListener<Boolean>() {
                    @Override
                    protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler) {
                        return true;
                    }

                    @Override
                    protected void apply(Boolean prepared, ResourceManager manager, ProfilerFiller profiler) {
                        ZangetsuBankaiVfx.clear();
                    }
                }
        );
    }
}

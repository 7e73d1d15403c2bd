package net.mcreator.bleachcraft.client.vfx.hollowevolve;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.client.deathdealing.DeathdealingBakedClips;
import net.mcreator.bleachcraft.client.evolution.HollowEvolutionScreen;
import net.mcreator.bleachcraft.client.vfx.zangetsu.ZangetsuShake;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.hollowform.HollowBodyChange;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowFormView;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client state of a hollow evolution. One {@link Run} per evolving player: the body it left, its start tick
 * and whether it is the local player. Timed shake is registered on the Zangetsu field; the screen whiteout is a
 * HUD layer; the sphere draws from {@link net.mcreator.bleachcraft.client.vfx.hollowevolve.HollowEvolveVfx}.
 */
public final class HollowEvolveClient {
    /** Seconds into a run from which the evolving player is hidden. */
    static final double HIDE_FROM = 0.93;
    /** Draw radius of every evolution. */
    static final double VIEW = 128.0;
    /** Whiteout radius for third-party players; the player's own flash is unconditional. */
    static final double WASH_RADIUS = 24.0;

    private static final Identifier WASH_LAYER = Identifier.fromNamespaceAndPath("bleachcraft",
            "hollow_evolve_wash");
    private static final Map<Integer, Run> RUNS = new HashMap<>();
    private static CameraType restoreCamera;
    private static boolean registered;

    private HollowEvolveClient() {}

    private static final class Run {
        final int entityId;
        final HollowBodyChange.Body from;
        final long tick;
        final boolean self;
        /** 1 = charge, 2 = whoosh, 4 = burst, 8 = growl. */
        int cues;

        Run(int entityId, HollowBodyChange.Body from, long tick, boolean self) {
            this.entityId = entityId;
            this.from = from;
            this.tick = tick;
            this.self = self;
        }
    }

    public static void register(IEventBus modBus) {
        // This guard makes repeated calls harmless, so listeners and the HUD layer are added only
        // once.
        if (registered)
            return;
        registered = true;
        modBus.addListener(HollowEvolveClient::reload);
        modBus.addListener((RegisterGuiLayersEvent event) -> event.registerBelowAll(WASH_LAYER,
                HollowEvolveClient::renderWash));
        NeoForge.EVENT_BUS.addListener(HollowEvolveClient::tick);
        NeoForge.EVENT_BUS.addListener(HollowEvolveClient::submit);
        // Logging out drops all runs and hands back the camera.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    /** Starts a run for {@code player}, leaving the body {@code from}. */
    public static void start(Player player, HollowBodyChange.Body from) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || from == null || from.form() == null)
            return;
        boolean self = player == mc.player;
        // A new start for the same entity replaces its run, which resets its cues and start tick.
        RUNS.put(player.getId(), new Run(player.getId(), from, mc.level.getGameTime(), self));
        // Touch the old body's extent now so it is ready before the sphere needs it.
        HollowFormView.extent(from.form());
        // Shake crescendo at fixed tick offsets from the start, ending in the strongest burst.
        Vec3 at = player.position();
        long t = mc.level.getGameTime();
        ZangetsuShake.add(at, t + 1.0, 0.25F, 0.6F);
        ZangetsuShake.add(at, t + 18.4, 0.35F, 0.4F);
        ZangetsuShake.add(at, t + 27.0, 0.2F, 0.3F);
        ZangetsuShake.add(at, t + 35.0, 1.0F, 1.1F);
        if (self) {
            // Close the evolve screen and view the transformation from outside.
            if (mc.gui.screen() instanceof HollowEvolutionScreen)
                mc.gui.setScreen(null);
            // The camera is only switched when in first person on the player's own body, and only
            // then is a type remembered to restore.
            if (mc.options.getCameraType().isFirstPerson() && mc.getCameraEntity() == mc.player) {
                restoreCamera = mc.options.getCameraType();
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
        }
    }

    /** Drops the run of {@code entityId}, giving the camera back if it was the local player's. */
    public static void cancel(int entityId) {
        Run run = RUNS.remove(entityId);
        if (run != null && run.self)
            restoreCamera();
    }

    /** True while {@code player} has a running evolution. */
    public static boolean active(Player player) {
        return player != null && RUNS.containsKey(player.getId());
    }

    /** Seconds since {@code player}'s run started, at {@code partial} of the current tick. -1 → no run. */
    private static double age(Player player, float partial) {
        Minecraft mc = Minecraft.getInstance();
        Run run = player == null || mc.level == null ? null : RUNS.get(player.getId());
        // Ticks are converted to seconds at 20 per tick, with the partial tick added for smooth
        // rendering.
        return run == null ? -1.0 : (mc.level.getGameTime() + partial - run.tick) / 20.0;
    }

    /** The body to render {@code player} as right now (the old one, early in the run). */
    public static HollowForm shownForm(Player player, HollowForm live) {
        Run run = player == null ? null : RUNS.get(player.getId());
        if (run == null)
            return live;
        double u = age(player, Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
        // The old body is shown up to 1.35 s, which is while the sphere still covers it as it
        // swells.
        return u >= 0.0 && u < 1.35 ? run.from.form() : live;
    }

    /** True while the sphere covers the body and the player is not drawn. */
    public static boolean hidden(Player player) {
        double u = age(player, Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
        // This is the window in which the player is not drawn. It starts at HIDE_FROM, just before
        // the sphere starts to grow at 0.95 s.
        return u >= HIDE_FROM && u < 1.75;
    }

    private static double smooth(double x) {
        double k = Math.clamp(x, 0.0, 1.0);
        // Smoothstep on the clamped input: 0 at 0, 0.5 at 0.5, 1 at 1, with flat ends.
        return k * k * (3.0 - 2.0 * k);
    }

    /** {radius, height} of a body. */
    private static double[] size(HollowForm form) {
        // A missing form is given a default size of radius 0.5 and height 1.9.
        if (form == null)
            return new double[]{0.5, 1.9};
        HollowFormView.Extent e = HollowFormView.extent(form);
        return new double[]{e.radius(), e.height()};
    }

    /** {centre height, radius} of a sphere slightly larger than the body. */
    private static double[] sphereOf(double r, double h) {
        // The floors keep small bodies inside a sphere at least as big as a 1 by 2 body.
        r = Math.max(1.0, r);
        h = Math.max(2.0, h);
        // The centre sits at half height, and the radius is 6% past the distance from the centre
        // to the body's top rim. For example, r 1, h 2 gives centre 1 and radius 1.06 * sqrt(2),
        // about 1.50.
        return new double[]{h / 2.0, 1.06 * Math.hypot(r, h / 2.0)};
    }

    private static double[] mix(double[] p, double[] q, double w) {
        return new double[]{p[0] + (q[0] - p[0]) * w, p[1] + (q[1] - p[1]) * w};
    }

    /**
     * The sphere around the body: it swells from the old body's sphere to one that encloses both bodies,
     * then shrinks to the new body's.
     */
    static double[] sphereAt(double u, HollowForm from, HollowForm to) {
        double[] a = sphereOf(size(from)[0], size(from)[1]);
        double[] b = sphereOf(size(to)[0], size(to)[1]);
        // Large enough for either body.
        double[] both = sphereOf(Math.max(size(from)[0], size(to)[0]), Math.max(size(from)[1], size(to)[1]));
        if (u < 0.95)
            return a;
        if (u < 1.35)
            return mix(a, both, smooth((u - 0.95) / (1.35 - 0.05 - 0.95)));
        // Holds the enclosing sphere until 1.40 s, then eases to the new body's sphere by 1.70 s,
        // within the 1.75 s hidden window.
        return mix(both, b, smooth((u - 1.35 - 0.05) / (1.75 - 0.1 - 1.35)));
    }

    /** The evolving player's primary reiatsu colour. */
    static int palette(Entity entity) {
        try {
            if (!(entity instanceof LivingEntity living))
                return 0x00BFFF;
            // The mask drops alpha so the value is a plain 0xRRGGBB.
            return AppearanceVariables.get(living).getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
        } catch (RuntimeException ignored) {
            return 0x00BFFF;
        }
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level, every run is stale. Clearing also restores a camera switched by a local
        // run.
        if (level == null) {
            clear();
            return;
        }
        long now = level.getGameTime();
        // This runs on each client tick; the removal also plays due cues for the runs that remain.
        RUNS.values().removeIf(run -> {
            double u = (now - run.tick) / 20.0;
            Entity entity = level.getEntity(run.entityId);
            // A run ends 3.2 s after its start, or when its entity is gone or no longer a player.
            // The lower bound drops runs whose start tick lies over 10 s in the future, as after a
            // game time jump back.
            boolean over = u > 3.2 || u < -10.0 || !(entity instanceof Player);
            if (over) {
                if (run.self)
                    restoreCamera();
                return true;
            }
            cues(level, run, (Player) entity, u);
            return false;
        });
    }

    /** One sound per phase, gated by the run's cue mask. No growl when the player resolves to no hollow form. */
    private static void cues(ClientLevel level, Run run, Player player, double u) {
        // True when the player resolves to no hollow form; the growl is skipped then.
        boolean rendered = HollowForms.resolve(player) == null;
        // Cue start times in seconds, indexed by the cue bit: charge, whoosh, burst, growl.
        double[] at = {0.0, 0.8999999999999999, 1.73, 1.85};
        for (int i = 0; i < at.length; i++) {
            // Each bit fires once, so a cue whose time has passed but was missed still plays on
            // the next tick, at most once per run.
            if ((run.cues & (1 << i)) != 0 || u < at[i])
                continue;
            run.cues |= 1 << i;
            switch (i) {
                case 0 -> play(level, player, BleachSounds.HOLLOW_EVOLUTION_CHARGE.get(), 1.0F, 1.0F);
                case 1 -> play(level, player, BleachSounds.HOLLOW_EVOLUTION_WHOOSH.get(), 0.9F, 0.9F);
                case 2 -> play(level, player, BleachSounds.HOLLOW_EVOLUTION_BURST.get(), 1.0F, 1.2F);
                default -> {
                    if (!rendered)
                        play(level, player, BleachSounds.HOLLOW_ROAR.get(), 0.9F, 0.6F);
                }
            }
        }
    }

    private static void play(ClientLevel level, Player player, SoundEvent sound,
            float pitch, float volume) {
        level.playLocalSound(player.getX(), player.getY() + 1.0, player.getZ(), sound, SoundSource.PLAYERS, volume,
                pitch, false);
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (RUNS.isEmpty() || mc.level == null)
            return;
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        if (camera == null)
            return;
        // Bake any pending clips in this pass, which has the submit collector and camera at hand.
        if (DeathdealingBakedClips.hasPending())
            DeathdealingBakedClips.bakePending(event.getSubmitNodeCollector(), camera);
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;
        for (Run run : RUNS.values()) {
            double u = (now - run.tick) / 20.0;
            // Runs outside 0 to 3.2 s draw nothing. This includes a start tick still ahead at the
            // current partial tick.
            if (u < 0.0 || u > 3.2)
                continue;
            if (!(mc.level.getEntity(run.entityId) instanceof Player player))
                continue;
            Vec3 feet = player.getPosition(partial);
            // The distance check matches VIEW as squared blocks to the camera.
            if (feet.distanceToSqr(camera.pos) > 128.0 * 128.0)
                continue;
            double[] sphere = sphereAt(u, run.from.form(), HollowForms.resolve(player));
            HollowEvolveVfx.draw(event.getSubmitNodeCollector(), camera.pos, feet, u, sphere[0], sphere[1],
                    palette(player), "hollow_evolve_" + run.entityId + "_");
        }
    }

    private static void renderWash(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (RUNS.isEmpty() || mc.level == null || mc.player == null)
            return;
        float partial = delta.getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;
        float best = 0.0F;
        int rgb = 0xFFFFFF;
        for (Run run : RUNS.values()) {
            double u = (now - run.tick) / 20.0;
            if (!(mc.level.getEntity(run.entityId) instanceof Player player))
                continue;
            float w = HollowEvolveVfx.wash(u);
            // Your own flash is unconditional. Everyone else's is halved and fades out with distance.
            if (!run.self)
                w *= (float) (0.5 * Math.clamp(1.0 - player.distanceTo(mc.player) / WASH_RADIUS, 0.0, 1.0));
            // The strongest wash wins and gives the tint colour; washes are not summed.
            if (w > best) {
                best = w;
                rgb = palette(player);
            }
        }
        // Near zero washes are skipped rather than drawing an invisible full screen fill.
        if (best <= 0.005F)
            return;
        // Tint biased toward white.
        int r = (int) Math.round(140.25 + ((rgb >> 16) & 0xFF) * 0.45);
        int g = (int) Math.round(140.25 + ((rgb >> 8) & 0xFF) * 0.45);
        int b = (int) Math.round(140.25 + (rgb & 0xFF) * 0.45);
        // The alpha is capped at 0.85, so the screen never goes fully opaque.
        int alpha = Math.round(Math.min(0.85F, best) * 255.0F);
        graphics.fill(0, 0, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(),
                (alpha << 24) | (r << 16) | (g << 8) | b);
    }

    private static void restoreCamera() {
        Minecraft mc = Minecraft.getInstance();
        // Only undo the switch if the camera is still where it was put.
        if (restoreCamera != null && mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK)
            mc.options.setCameraType(restoreCamera);
        restoreCamera = null;
    }

    private static void clear() {
        for (Run run : RUNS.values())
            if (run.self)
                restoreCamera();
        RUNS.clear();
    }

    /** Resource reloads drop the cached state of {@link HollowEvolveVfx}. */
    private static void reload(AddClientReloadListenersEvent event) {
        event.addListener(Identifier.fromNamespaceAndPath("bleachcraft", "hollow_evolve_vfx_carriers"),
                new SimplePreparableReloadListener<Boolean>() {
                    @Override
                    protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler) {
                        // Nothing is loaded; the listener exists only so that apply clears the
                        // cache on each reload.
                        return true;
                    }

                    @Override
                    protected void apply(Boolean unused, ResourceManager manager, ProfilerFiller profiler) {
                        HollowEvolveVfx.clear();
                    }
                });
    }
}

package net.mcreator.bleachcraft.client.vfx;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.movement.PlayerFlightClient;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuColoredLightEngine;
import net.mcreator.bleachcraft.network.DaigurenPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client half of the Daiguren bankai. The server reports when a caster releases it,
 * how many armour pieces have melted, when it ends and when it is cancelled; this class
 * keeps one run per caster from those payloads and drives everything that lives between
 * them: the facing hold during the release, the caster's cutscene, the eased flight
 * factor and wing-beat sound, the point light around the wearer, the armour state handed
 * to the body pass, and the release mesh packed for the world pass.
 */
public final class DaigurenClient {

    /** Seed shared by the release frame and the armour motion. */
    public static final int SEED = 4401;

    /** Distance from the camera beyond which the release mesh is not built. */
    private static final double VIEW = 128.0;

    /** How quickly the flight factor follows its target — the wings lift away rather than blink on. */
    private static final double FLIGHT_EASE = 0.15;

    /** Full-bright packed light. */
    private static final int LIGHT = 0xF000F0;

    /** Submission order of the world mesh. */
    private static final int ORDER = 41;

    /** The world mesh rides on this, flattened by {@link DaigurenWorldMesh#join}. */
    private static final ContextKey<double[]> MESHES = new ContextKey<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "daiguren_release"));

    /** The active runs, by caster id — several casters may have the bankai out at once. */
    private static final Map<Integer, Run> RUNS = new HashMap<>();

    /**
     * Guards register against a second call, so the listeners and the light provider are only ever
     * added once.
     */
    private static boolean registered;

    /** Colour, strength and reach of the point light around the wearer. */
    static final float LIGHT_RED = 0.45f;
    static final float LIGHT_GREEN = 0.85f;
    static final float LIGHT_BLUE = 1.0f;
    static final float LIGHT_INTENSITY = 0.9f;
    static final float LIGHT_RADIUS = 5f;

    /** The cutscene played for the caster on release. */
    static final String CUTSCENE = "daiguren_bankai";

    private DaigurenClient() {
    }

    public static void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;
        DaigurenMaterials.register(modBus);
        DaigurenVfxBatch.register();
        NeoForge.EVENT_BUS.addListener(DaigurenClient::tick);
        NeoForge.EVENT_BUS.addListener(DaigurenClient::extract);
        NeoForge.EVENT_BUS.addListener(DaigurenClient::submit);
        // Runs are keyed by entity id, and those ids mean nothing on the next server, so they are
        // dropped on logout.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> RUNS.clear());
        ReiatsuColoredLightEngine.addPointLightProvider(DaigurenClient::lights);
    }

    /**
     * One light per visible wearer, held on the wearer and faded out after the end, so
     * the last light does not hang where the armour used to be.
     */
    private static void lights(ClientLevel level, Consumer<ReiatsuColoredLightEngine.PointLight> out) {
        if (RUNS.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        for (var entry : RUNS.entrySet()) {
            Run run = entry.getValue();
            // Past 24 ticks after the end the light has faded to zero, so nothing is emitted for
            // that run.
            if (run.endTick != Long.MIN_VALUE && now - run.endTick > 24.0) {
                continue;
            }
            if (!(wearer(level, entry.getKey()) instanceof AbstractClientPlayer player) || player.isRemoved()) {
                continue;
            }
            // The fade is linear over 24 ticks: 12 ticks after the end the intensity is 0.9 × 0.5
            // = 0.45.
            double fade = run.endTick == Long.MIN_VALUE
                    ? 1.0
                    : 1.0 - Math.clamp((now - run.endTick) / 24.0, 0.0, 1.0);
            // The id is keyed by caster, so each wearer's light stays distinct from one tick to
            // the next.
            out.accept(new ReiatsuColoredLightEngine.PointLight(player.position().add(0, 1.2, 0), LIGHT_RED,
                    LIGHT_GREEN, LIGHT_BLUE, (float) (LIGHT_INTENSITY * fade), LIGHT_RADIUS,
                    "daiguren/" + entry.getKey()));
        }
    }

    /** One caster's bankai the way this client sees it. */
    private static final class Run {
        /** The tick the release started; {@code MIN_VALUE} if this client never saw it. */
        long releaseTick = Long.MIN_VALUE;
        /**
         * Stays null when the release was never seen or was too old to replay, and the world mesh
         * skips the run then.
         */
        SenbonzakuraPetalParticle.Frame frame;

        /** How many armour pieces have melted. */
        int melted;

        /** When each piece came off; {@code NaN} = still there. */
        final double[] brokeAt = new double[12];

        /** {@code MIN} until the transformation is over and the ice lets go. */
        long endTick = Long.MIN_VALUE;

        /** How much the flight animation is on, eased, and its value last tick. */
        double flight;
        double flightBefore;

        /** Where the wing-beat stands, in radians, and where it stood last tick. */
        double beat;
        double beatBefore;

        /**
         * NaN marks a piece that is still on; melt overwrites the entries in order as pieces come
         * off.
         */
        Run() {
            Arrays.fill(brokeAt, Double.NaN);
        }

        /** Anchors the release at the given tick and builds its frame. */
        void releaseFrom(long tick, Vec3 origin, float yaw) {
            releaseTick = tick;
            // Built with the shared seed, so the release mesh lines up with the armour motion from
            // DaigurenMotion.
            frame = SenbonzakuraPetalParticle.Frame.caster(origin, yaw, tick, SEED, () -> null);
        }
    }

    public static void accept(DaigurenPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        long now = mc.level.getGameTime();
        switch (payload.kind()) {
            // Release.
            case 0 -> {
                Run run = new Run();
                run.releaseFrom(payload.tick(), payload.origin(), payload.yaw());
                RUNS.put(payload.casterId(), run);
                // The facing hold lasts 84 ticks from the release tick, as the payload reports it,
                // not from when the packet arrives.
                AbilityFacingHold.hold(payload.casterId(), payload.yaw(), 0f, payload.tick() + 84L);
                if (mc.player != null && mc.player.getId() == payload.casterId()) {
                    SenbonzakuraCutsceneClient.start(DaigurenClient.CUTSCENE, payload.tick(), payload.origin(), payload.yaw());
                }
            }
            // Melt progress.
            case 1 -> {
                Run run = RUNS.get(payload.casterId());
                // A missing run means this client joined after the release, or lost it to a logout
                // or an empty level.
                boolean fresh = run == null;
                if (fresh) {
                    // Joined mid-transformation: replay the release and the hold if they
                    // are still running.
                    run = new Run();
                    RUNS.put(payload.casterId(), run);
                    // The release mesh is only replayed inside its 60-tick window; a tick of 0 or
                    // below is taken to mean no release time is known.
                    if (payload.tick() > 0 && now - payload.tick() < 60L) {
                        run.releaseFrom(payload.tick(), payload.origin(), payload.yaw());
                    }
                    long until = payload.tick() + 84L;
                    if (payload.tick() > 0 && now < until) {
                        AbilityFacingHold.hold(payload.casterId(), payload.yaw(), 0f, until);
                    }
                }
                // A fresh run has no history to report: everything already melted is in
                // the payload and is put on directly.
                melt(run, payload.melted(), fresh ? Double.NaN : now);
            }
            // End.
            case 2 -> {
                // An end can arrive for a caster this client never saw; a blank run is still made
                // so the armour fades out.
                Run run = RUNS.computeIfAbsent(payload.casterId(), k -> new Run());
                // All 12 pieces count as off at the end, stamped with the current tick.
                melt(run, 12, now);
                run.endTick = now;
            }
            // Any kind other than 0, 1 or 2 is a cancel: the run, the hold and the caster's own
            // cutscene stop at once.
            default -> {
                RUNS.remove(payload.casterId());
                AbilityFacingHold.release(payload.casterId());
                if (mc.player != null && mc.player.getId() == payload.casterId()) {
                    SenbonzakuraCutsceneClient.cancel(DaigurenClient.CUTSCENE);
                }
            }
        }
    }

    /**
     * at is the time of the break, or NaN to show pieces already melted with no break motion.
     */
    private static void melt(Run run, int melted, double at) {
        // Only forward: a reordered packet must not put a piece back on.
        for (int i = run.melted; i < melted && i < run.brokeAt.length; i++) {
            run.brokeAt[i] = at;
        }
        // A count of more than 12 still raises run.melted, though only 12 slots are stamped.
        run.melted = Math.max(run.melted, melted);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Without a level there is nothing to resolve ids against, so every run is dropped.
            RUNS.clear();
            return;
        }
        long now = mc.level.getGameTime();
        // Drop runs that have ended, and runs whose wearer is gone well after the release.
        RUNS.entrySet().removeIf(e -> (e.getValue().endTick != Long.MIN_VALUE
                && now - e.getValue().endTick > 26.0)
                || (wearer(mc.level, e.getKey()) == null && e.getValue().releaseTick != Long.MIN_VALUE
                && now - e.getValue().releaseTick > 60L));
        for (var e : RUNS.entrySet()) {
            Run run = e.getValue();
            // Last tick's values are saved before any skip, so a wearer out of sight interpolates
            // to a standstill and not a jump.
            run.flightBefore = run.flight;
            run.beatBefore = run.beat;
            if (!(wearer(mc.level, e.getKey()) instanceof AbstractClientPlayer player)) {
                continue;
            }
            boolean flying = PlayerFlightClient.isFlying(player) && run.endTick == Long.MIN_VALUE;
            // This is exponential easing: from 0, the first tick gives 0.15 and the second 0.2775.
            run.flight += ((flying ? 1.0 : 0.0) - run.flight) * FLIGHT_EASE;
            if (run.flight > 0.02) {
                // Advance the wing-beat phase by a fixed step per tick.
                run.beat += 0.28559933214452665;
                // The beat value grows without bound and is wrapped only for the crossing test;
                // the same step each tick means one beat per full turn.
                double phase = run.beat % (Math.TAU);
                // The beat sounds as the phase crosses half a turn.
                double before = run.beatBefore % Math.TAU;
                // Needs flying as well as flight, so the beat goes quiet as soon as flight stops,
                // even while the wings are still easing down.
                if (flying && before < Math.PI && phase >= Math.PI) {
                    mc.level.playLocalSound(player.getX(), player.getY() + 1.0, player.getZ(),
                            BleachSounds.HYORIN_WING_BEAT.get(), SoundSource.PLAYERS, 0.9F, 1f + 0.05f * (float) Math.sin(run.beat), false);
                }
            }
        }
    }

    /** The wearer's body as this client sees it, resolved through its puppet if it has one. */
    private static AbstractClientPlayer wearer(ClientLevel level, int id) {
        return HumanoidNpcPuppets.resolve(level.getEntity(id), id) instanceof AbstractClientPlayer player ? player : null;
    }

    /**
     * Everything the body pass needs of one wearer: the clock, the release time, what has
     * come off and when, and the flight and wing-beat.
     */
    public static DaigurenMotion.Armor armor(AbstractClientPlayer player, float partialTick) {
        // A player wearing someone's likeness shows that one's armour.
        int likenessOf = HyorinMovesClient.likenessOf(player);
        // A negative likeness id means none, and the player's own run is used.
        Run run = RUNS.get(likenessOf >= 0 ? likenessOf : player.getId());
        if (run == null) {
            return null;
        }
        double now = player.level().getGameTime() + partialTick;
        double end = run.endTick == Long.MIN_VALUE ? Double.NaN : now - run.endTick;
        // NaN > 24 is false, so a run that has not ended goes on.
        if (end > 24.0) {
            return null;
        }
        // Time since the release while it is still running, otherwise NaN.
        double release = run.releaseTick != Long.MIN_VALUE && now - run.releaseTick < 60.0
                ? now - run.releaseTick : Double.NaN;
        // A release tick ahead of the local clock hides the armour until the clock catches up.
        if (!Double.isNaN(release) && release < 0.0) {
            return null;
        }
        double flight = run.flightBefore + (run.flight - run.flightBefore) * partialTick;
        double beat = run.beatBefore + (run.beat - run.beatBefore) * partialTick;
        return DaigurenMotion.armor(SEED,
                new DaigurenMotion.State(now, release, flight, beat, run.melted, run.brokeAt, end));
    }

    /** How much a quad glows at this moment, from its material and glow value. */
    public static float glow(DaigurenMotion.Quad q) {
        return glow(q.m(), q.g());
    }

    static float glow(int m, double g) {
        // Material 2 glows from 0.25 to 0.85 over g in 0..1; the rest glow from 0.35 to 1.0.
        return (float) (m == 2 ? 0.25 + 0.6 * g : 0.35 + 0.65 * g);
    }

    public static RenderType solidType() {
        return DaigurenMaterials.solid();
    }

    public static RenderType glowType() {
        return DaigurenMaterials.glow();
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Cleared every frame first, so a frame with no runs never draws the mesh from the frame
        // before.
        event.getRenderState().setRenderData(MESHES, null);
        if (RUNS.isEmpty()) {
            return;
        }
        Vec3 eye = Minecraft.getInstance().gameRenderer.mainCamera().position();
        double now = event.getLevel().getGameTime()
                + event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Pack every running release within view into one mesh.
        List<double[]> parts = DaigurenWorldMesh.parts();
        for (Run run : RUNS.values()) {
            // The distance is compared squared against 128², which saves a square root for each
            // run.
            if (run.frame == null || run.frame.origin().distanceToSqr(eye) > VIEW * VIEW) {
                continue;
            }
            double t = now - run.releaseTick;
            if (t < 0 || t > 60.0) {
                continue;
            }
            DaigurenWorldMesh.pack(DaigurenMotion.release(SEED, t), run.frame, parts);
        }
        if (!parts.isEmpty()) {
            event.getRenderState().setRenderData(MESHES, DaigurenWorldMesh.join(parts));
        }
    }

    /** Skipped while the batched pass draws the mesh instead. */
    private static void submit(SubmitCustomGeometryEvent event) {
        // Only one of the two paths draws the mesh, so it is never drawn twice.
        if (DaigurenVfxBatch.enabled()) {
            return;
        }
        DaigurenWorldMesh.submit(event, event.getLevelRenderState().getRenderData(MESHES), ORDER);
    }

    /** What the batched pass reads back: the world mesh built during extraction. */
    static double[] worldMesh(RenderLevelStageEvent event) {
        return event.getLevelRenderState().getRenderData(MESHES);
    }
}

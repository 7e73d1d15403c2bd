package net.mcreator.bleachcraft.client.worldboss;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.mcreator.bleachcraft.story.worldboss.WorldBossPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/// Client side of the world boss dome: the environment blend and shelter
/// test read by other systems, the dome and beacon rendering, and a debug
/// command that shows a simulated dome.
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class WorldBossDomeClient {
    /**
     * Width in blocks of the rim band over which the environment blend fades from full to zero.
     */
    private static final double ENV_EDGE = 3.0d;

    /// Dissolve progress from which the shell itself is no longer drawn.
    static final float SHELL_GONE = 0.72f;

    static final float PETAL_LIFE = 0.45f;

    /**
     * Dissolve runs at 1/60 per tick, so drawing stops about 71.4 ticks after ending begins.
     */
    private static final float DISSOLVE_END = 1.19f;
    private static final double BEACON_REACH = 64d * 64d;
    private static final float DEBUG_RADIUS = 64f;

    /**
     * A debug payload overrides the synced view. seen is the view object last turned into a dome.
     */
    private static @Nullable WorldBossPayload debug;
    private static @Nullable WorldBossPayload seen;
    private static @Nullable Dome dome;
    private static @Nullable Dome tail;
    /**
     * Debug telemetry only, rewritten by each draw call.
     */
    private static float lastForming;
    private static float lastDissolve;
    private static float lastBeacon;

    /// One dome as the client sees it. [state] is 1 while announced (forming),
    /// 2 while open and 3 while ending (dissolving).
    record Dome(ResourceKey<Level> dimension, double x, double y, double z, double radius, int state, long stateAt) {
        /// Formation progress: eased emergence while announced, full otherwise.
        float forming(double now) {
            if (state != 1) return 1f;
            // Full after 80 ticks. Example: 40 ticks in gives 1 - 0.5³ = 0.875.
            return easeOut((float) ((now - stateAt) / 80.0));
        }

        /// Dissolution progress: 0 while whole, climbing once ending.
        float dissolve(double now) {
            if (state != 3) return 0f;
            // Strictly positive even the instant it lands: 0 means "whole".
            return (float) Math.max(0.0001d, (now - stateAt) / 60.0);
        }

        /// How closed the shell reads now: eased emergence while announced,
        /// full while open, and opening up again as the dissolve runs.
        float closure(double now) {
            if (state == 3) {
                // Closure stays 1 until dissolve 0.10 (6 ticks) and reaches 0 at 0.72, which
                // matches SHELL_GONE (43.2 ticks).
                return 1f - smooth((dissolve(now) - 0.10f) / 0.62f);
            }
            return forming(now);
        }

        /// The beacon shows while announced or open.
        boolean beacon() {
            return state == 1 || state == 2;
        }

        /// Distance from the floor center, vertical included.
        double distance(double px, double py, double pz) {
            double dx = px - x, dy = py - y, dz = pz - z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    private WorldBossDomeClient() {}

    /// The picture shown this frame: the debug dome if one is set, else the
    /// client's synced view.
    static WorldBossPayload view() {
        WorldBossPayload d = debug;
        return d != null ? d : WorldBossPayload.clientView();
    }

    /// The dome for this frame, or null for none. An ending dome is kept as
    /// the tail when the view goes inactive, so its dissolve can finish.
    static @Nullable Dome dome() {
        WorldBossPayload view = view();
        // Compared by identity: a view that changes in place, rather than being replaced by a new
        // object, is not re-read.
        if (view != seen) {
            seen = view;
            Dome next = of(view);
            // Only an ending dome becomes the tail. An announced or open dome that goes inactive
            // vanishes at once. Any new dome drops the tail.
            if (next == null && dome != null && dome.state() == 3) {
                tail = dome;
            } else if (next != null) {
                tail = null;
            }
            dome = next;
        }
        return dome != null ? dome : tail;
    }

    private static @Nullable Dome of(WorldBossPayload view) {
        if (!view.active()) return null;
        ResourceKey<Level> key = view.dimensionKey();
        if (key == null) return null;
        return new Dome(key, view.x(), view.floorY(), view.z(), view.radius(), view.state(), view.stateAt());
    }

    /// Environment blend: the dome's closure, faded to 0 across the rim.
    /// Exactly 0.0f outside any dome.
    public static float environment(Level level, Vec3 pos) {
        Dome d = dome();
        if (d == null || !d.dimension().equals(level.dimension())) return 0;
        float closure = d.closure(level.getGameTime());
        if (closure <= 0f) return 0;
        double dist = d.distance(pos.x, pos.y, pos.z);
        // Example radius 64: the blend is full up to 60.75 blocks and zero from 63.75.
        double outer = d.radius() - 0.25d;
        double inner = outer - ENV_EDGE;
        if (dist >= outer) return 0;
        float radial = dist <= inner ? 1f : 1f - smooth((float) ((dist - inner) / ENV_EDGE));
        return radial * closure;
    }

    /// True for block positions inside a dome that is at least half closed.
    public static boolean sheltered(Level level, BlockPos pos) {
        Dome d = dome();
        if (d == null || !d.dimension().equals(level.dimension())) return false;
        // Half closed is reached about 16.5 ticks into forming and lost about 24.6 ticks into
        // dissolving.
        if (d.closure(level.getGameTime()) < 0.5f) return false;
        // Tested at the block center, strictly inside the radius.
        return d.distance(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < d.radius();
    }

    @SubscribeEvent
    public static void afterOpaqueBlocks(RenderLevelStageEvent.AfterOpaqueBlocks event) {
        // With a shader pack in use the dome is drawn in the AfterLevel stage instead.
        if (SenbonzakuraMaterials.shaderPackInUse()) return;
        drawDome(event.getLevelRenderState().cameraRenderState,
                event.getModelViewMatrix(), "after opaque blocks");
    }

    /// Shader packs: the dome is drawn first in this stage.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void afterLevelFirst(RenderLevelStageEvent.AfterLevel event) {
        if (!SenbonzakuraMaterials.shaderPackInUse()) return;
        drawDome(event.getLevelRenderState().cameraRenderState,
                event.getModelViewMatrix(), "after level (pack)");
    }

    @SubscribeEvent
    public static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        // The beacon is drawn here with or without a shader pack.
        drawBeacon(event.getLevelRenderState().cameraRenderState, event.getModelViewMatrix());
    }

    /// Draws the shell and/or its petals for the current dome.
    private static void drawDome(CameraRenderState camera, Matrix4fc modelView, String stage) {
        Minecraft mc = Minecraft.getInstance();
        // Reset the telemetry every frame so any early exit leaves it accurate.
        lastForming = 1f;
        lastDissolve = 0f;
        WorldBossDomeRenderer.lastStage = "-";
        WorldBossDomeRenderer.lastQuads = 0;
        Dome d = dome();
        if (mc.level == null || d == null || camera == null
                || WorldBossDomeRenderer.disabled()
                || !d.dimension().equals(mc.level.dimension())) {
            return;
        }
        // The partial tick smooths animation between ticks. environment and sheltered use whole
        // ticks instead.
        double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float forming = d.forming(now);
        float dissolve = d.dissolve(now);
        lastForming = forming;
        lastDissolve = dissolve;
        if (dissolve >= DISSOLVE_END) {
            // A finished tail is dropped for good.
            if (d == tail) tail = null;
            return;
        }

        // The shell shows from first formation until SHELL_GONE. Petals show while forming is
        // under way and throughout the dissolve.
        boolean shell = forming > 0f && dissolve < SHELL_GONE;
        boolean petals = (forming > 0f && forming < 1f) || dissolve > 0f;
        if (!shell && !petals) return;

        Vec3 cam = camera.pos;
        double r = d.radius();
        double dist = d.distance(cam.x, cam.y, cam.z);
        // Skip domes beyond the render distance plus a margin.
        double reach = mc.options.getEffectiveRenderDistance() * 16.0 + 32.0;
        // Example: render distance 12 chunks gives a reach of 224 blocks beyond the shell surface.
        if (dist - r > reach) return;
        // Near or inside the shell the dome surrounds the camera, so the frustum test is only used
        // from outside.
        if (dist > r + 2.0) {
            // Frustum test against the dome's box, padded vertically.
            var box = new AABB(d.x() - r, d.y() - r - 12.0, d.z() - r, d.x() + r, d.y() + r + 12.0, d.z() + r);
            if (!camera.cullFrustum.isVisible(box)) return;
        }
        // Shell quads come first, petal quads after: draw only the slices in use.
        int shellFirst = shell ? 0 : 8192;
        int shellLast = petals ? 12288 : 8192;
        WorldBossDomeRenderer.drawDome(modelView, d.x() - cam.x, d.y() - cam.y, d.z() - cam.z,
                (float) r, clock(now), forming, dissolve, 3f,
                shellFirst, shellLast - shellFirst, stage);
    }

    /// Draws the beacon column above an announced or open dome.
    private static void drawBeacon(CameraRenderState camera, Matrix4fc modelView) {
        Minecraft mc = Minecraft.getInstance();
        lastBeacon = 0f;
        Dome d = dome();
        if (mc.level == null || d == null || camera == null
                || !d.beacon()
                || WorldBossDomeRenderer.disabled()
                || !d.dimension().equals(mc.level.dimension())) {
            return;
        }
        Vec3 cam = camera.pos;
        double fx = d.x() - cam.x;
        double fy = d.y() - cam.y;
        double fz = d.z() - cam.z;
        // Horizontal distance bounds the beacon's reach.
        double ground = Math.sqrt(fx * fx + fz * fz);
        if (ground > BEACON_REACH) return;
        double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Rises in after the announcement, full while open.
        float rise = smooth((float) ((now - d.stateAt()) / 60.0));
        if (d.state() == 2) rise = 1f;
        // Fades out as the camera nears the dome.
        float near = smooth((float) ((ground - d.radius() * 1.1) / (d.radius() * 0.9)));
        float opacity = rise * near;
        lastBeacon = opacity;
        if (opacity <= 0.003f) return;
        // Scale the column down so its far end stays within the far plane.
        double top = Math.sqrt(ground * ground
                + Math.max(fy * fy, (fy + 420.0) * (fy + 420.0)));
        double limit = Math.max(64d, camera.depthFar * 0.8);
        double scale = top > limit ? limit / top : 1d;
        WorldBossDomeRenderer.drawBeacon(modelView, fx * scale, fy * scale, fz * scale,
                (float) scale, opacity, clock(now));
    }

    private static float clock(double now) {
        // Game time wrapped at 72000 ticks with the fraction kept, then turned into seconds. This
        // keeps float precision in old worlds. Example: now 72010.5 gives 0.525.
        return (float) ((long) now % 72000L + (now - Math.floor(now))) / 20f;
    }

    static float easeOut(float x) {
        float t = 1f - Mth.clamp(x, 0f, 1f);
        // Cubic ease-out: fast start, slow finish, clamped to [0, 1].
        return 1f - t * t * t;
    }

    static float smooth(float x) {
        float t = Mth.clamp(x, 0f, 1f);
        // Smoothstep: zero slope at both ends, clamped to [0, 1].
        return t * t * (3f - 2f * t);
    }

    // --- Session cleanup ---

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        WorldBossPayload.clearClient();
        debug = null;
        seen = null;
        dome = null;
        tail = null;
        WorldBossDomeRenderer.close();
    }

    // --- Debug simulation: /bcworldbossdome shows a local dome. ---

    public static void debugShow(int state, double x, int floorY, double z) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || state == 0) {
            debugClear();
            return;
        }
        // stateAt is the current game time, so the debug animation starts now at DEBUG_RADIUS.
        debug = new WorldBossPayload(state, "byakuya", mc.level.dimension().identifier().toString(),
                x, floorY, z, DEBUG_RADIUS, mc.level.getGameTime(), state == 1 ? 18000 : 0, state == 2 ? 12000 : 0,
                1, -1, 0, 0f, 0, 0, 0, true);
    }

    public static void debugShow(int state) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        debugShow(state, mc.player.getX(), Mth.floor(mc.player.getY()), mc.player.getZ());
    }

    public static void debugClear() {
        debug = null;
    }

    /// One-line summary of the dome and render telemetry for the debug command.
    public static String debugState() {
        Dome d = dome();
        Minecraft mc = Minecraft.getInstance();
        float env = mc.level == null ? 0f
                : environment(mc.level, mc.gameRenderer.mainCamera().position());
        return String.format(Locale.ROOT,
                "dome %s (debug %s) forming %.2f dissolve %.2f env %.2f beacon %.2f drawn %s (%d quads)%s",
                d == null ? "none" : stateName(d.state()),
                debug != null,
                lastForming, lastDissolve, env, lastBeacon, WorldBossDomeRenderer.lastStage,
                WorldBossDomeRenderer.lastQuads,
                WorldBossDomeRenderer.disabled() ? " DISABLED" : "");
    }

    private static String stateName(int state) {
        return switch (state) {
            case 1 -> "announced";
            case 2 -> "open";
            case 3 -> "ending";
            default -> "none";
        };
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterClientCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root =
                Commands.literal("bcworldbossdome")
                        .executes(ctx -> reply(ctx, "World boss " + debugState()))
                        .then(Commands.literal("clear").executes(ctx -> {
                            debugClear();
                            return reply(ctx, "World boss debug dome cleared");
                        }));
        // One subcommand per state name. A bare name and "here" both show the dome at the player.
        for (int state : new int[]{1, 2, 3}) {
            String name = stateName(state);
            root.then(Commands.literal(name)
                    .executes(ctx -> show(ctx, state, false))
                    .then(Commands.literal("here").executes(ctx -> show(ctx, state, false)))
                    .then(Commands.literal("ahead").executes(ctx -> show(ctx, state, true))));
        }
        event.getDispatcher().register(root);
    }

    private static int show(CommandContext<CommandSourceStack> ctx, int state, boolean ahead) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0;
        if (!ahead) {
            debugShow(state);
        } else {
            // Places the dome center 94 blocks along the view direction. With the 64 radius the
            // player stands 30 blocks outside the shell.
            float yaw = mc.player.getYRot() * (float) (Math.PI / 180.0);
            double reach = 94.0d;
            debugShow(state,
                    mc.player.getX() - Mth.sin(yaw) * reach,
                    Mth.floor(mc.player.getY()),
                    mc.player.getZ() + Mth.cos(yaw) * reach);
        }
        return reply(ctx, "World boss debug dome: " + stateName(state) + (ahead ? " ahead" : " here"));
    }

    private static int reply(CommandContext<CommandSourceStack> ctx, String text) {
        ctx.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }
}

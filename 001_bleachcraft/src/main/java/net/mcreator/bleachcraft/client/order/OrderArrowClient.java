package net.mcreator.bleachcraft.client.order;

import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.client.tutorial.TutorialClient;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraCutsceneClient;
import net.mcreator.bleachcraft.story.arcs.CapturePointPayload;
import net.mcreator.bleachcraft.story.quest.OrderBoardPayload;
import net.mcreator.bleachcraft.story.quest.QuestNpcMarkerPayload;
import net.mcreator.bleachcraft.story.quest.QuestSyncPayload;
import net.mcreator.bleachcraft.story.quest.QuestWaypointPayload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.jspecify.annotations.Nullable;

/** Client driver for the order arrow: decide whether the current target is far enough away to
 *  warrant pointing, fade the presence, and queue a {@link OrderArrowRenderer} state for the
 *  level pass. */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class OrderArrowClient {

    private static final ContextKey<GeoRenderState> STATE = new ContextKey<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "order_arrow_state"));
    /**
     * Half a second between heightmap reads while pointing at a board order.
     */
    private static final long SURFACE_REFRESH_NANOS = 500_000_000L;

    private static final OrderArrowObject OBJECT = new OrderArrowObject();
    /** Built lazily on first use. */
    @Nullable
    private static OrderArrowRenderer renderer;

    /** Last-seen sync revisions of the four sources that can change the target; the target is only
     *  re-derived when one of them advances. */
    private static int boardRevision = Integer.MIN_VALUE;
    private static int questRevision = Integer.MIN_VALUE;
    private static int guideRevision = Integer.MIN_VALUE;
    private static int waypointRevision = Integer.MIN_VALUE;

    /** Set while {@link #targetX}/{@link #targetZ} come from a guide waypoint (the tutorial guide or a
     *  quest waypoint) rather than the order board: the surface height is given outright, so it is
     *  never sampled from the level. Cleared with the rest on logout. */
    private static boolean guiding;
    private static boolean hasTarget;
    @Nullable
    private static Identifier targetDimension;
    private static double targetX;
    private static double targetZ;
    private static int targetBlockX;
    private static int targetBlockZ;
    private static long surfaceSampledAt;
    private static double surfaceY = Double.NaN;

    private static float presence;
    private static long lastFrameNanos;
    // Direction and distance from the last frame the arrow was shown, kept while it fades out.
    private static double lastYaw;
    private static double lastDistance = OrderArrowMath.FAR;
    /** The level {@link #lastYaw}/{@link #lastDistance} were taken in; {@code null} until the arrow
     *  is first shown this session. */
    @Nullable
    private static ClientLevel shownLevel;

    private OrderArrowClient() {
    }

    @SubscribeEvent
    public static void extract(ExtractLevelRenderStateEvent event) {
        // The render data is cleared first so every early return below leaves nothing for the
        // submit pass to draw.
        event.getRenderState().setRenderData(STATE, null);

        var mc = Minecraft.getInstance();
        var player = mc.player;
        var level = event.getLevel();
        long now = System.nanoTime();
        // The very first frame has no previous timestamp; treat it as no elapsed time.
        float dt = lastFrameNanos == 0L ? 0f : (now - lastFrameNanos) / 1_000_000_000f;
        lastFrameNanos = now;

        // No player, no level, or a level other than the client's: drop the arrow at once.
        if (player == null || level == null || level != mc.level) {
            presence = 0f;
            return;
        }

        refreshTarget();
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double px = Mth.lerp(partial, player.xo, player.getX());
        double py = Mth.lerp(partial, player.yo, player.getY());
        double pz = Mth.lerp(partial, player.zo, player.getZ());

        boolean here = hasTarget && level.dimension().identifier().equals(targetDimension);
        double dx = targetX - px;
        double dz = targetZ - pz;
        double distance = here ? Math.sqrt(dx * dx + dz * dz) : Double.NaN;
        // Hidden HUD or a cutscene owning the camera fade the arrow out without updating its direction.
        boolean show = here
                && OrderArrowMath.shown(distance)
                && !mc.gui.hud.isHidden()
                && !SenbonzakuraCutsceneClient.ownsCamera();

        if (show) {
            lastYaw = OrderArrowMath.yaw(dx, dz);
            lastDistance = distance;
            shownLevel = level;
        }

        // A paused game freezes the fade; the direction still updates while the arrow is shown.
        presence = OrderArrowMath.approach(presence, show, mc.isPaused() ? 0f : dt);
        if (presence <= 0f) {
            return;
        }
        // A direction remembered in another level must not be drawn here.
        if (level != shownLevel) {
            return;
        }

        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        // Place the arrow in world space ahead of the player along the target direction.
        double ahead = firstPerson ? OrderArrowMath.AHEAD : OrderArrowMath.OVERHEAD_AHEAD;
        double sin = Math.sin(lastYaw);
        double cos = Math.cos(lastYaw);
        double seconds = (level.getGameTime() + partial) / 20.0;
        double cx = px - sin * ahead;
        double cz = pz - cos * ahead;
        double cy = py + (firstPerson ? OrderArrowMath.WAIST : player.getBbHeight() + OrderArrowMath.OVERHEAD)
                + OrderArrowMath.bob(seconds);
        // Pitch toward the surface height at the destination.
        float tilt = OrderArrowMath.tilt(surface(level, now) - cy, Math.max(lastDistance - ahead, 1.0));
        float scale = OrderArrowMath.MODEL_SCALE * OrderArrowMath.scale(lastDistance) * OrderArrowMath.ease(presence);
        // Near-zero scale happens at the tail of a fade, where smoothstep of a small presence is
        // tiny; skipping avoids a degenerate draw.
        if (scale <= 0.0001f) {
            return;
        }

        var r = renderer();
        var frame = new OrderArrowRenderer.Frame(new Vec3(cx, cy, cz), (float) lastYaw, tilt, scale,
                OrderArrowMath.segments(lastDistance), level.getGameTime() + partial);
        // A fresh render state is built each frame; the object itself carries no per-frame data.
        var state = r.fillRenderState(OBJECT, frame, r.createRenderState(OBJECT, frame), partial);
        event.getRenderState().setRenderData(STATE, state);
    }

    @SubscribeEvent
    public static void submit(SubmitCustomGeometryEvent event) {
        var state = event.getLevelRenderState().getRenderData(STATE);
        if (state == null) {
            return;
        }
        renderer().performRenderPass(state, event.getPoseStack(), event.getSubmitNodeCollector(),
                event.getLevelRenderState().cameraRenderState);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting the revisions and target forces a full re-derive on the next session, and
        // dropping presence and shownLevel stops a stale arrow from showing.
        boardRevision = Integer.MIN_VALUE;
        questRevision = Integer.MIN_VALUE;
        guideRevision = Integer.MIN_VALUE;
        waypointRevision = Integer.MIN_VALUE;
        QuestWaypointPayload.clearClient();
        QuestNpcMarkerPayload.clearClient();
        CapturePointPayload.clearClient();
        guiding = false;
        hasTarget = false;
        targetDimension = null;
        surfaceY = Double.NaN;
        surfaceSampledAt = 0L;
        presence = 0f;
        shownLevel = null;
    }

    private static OrderArrowRenderer renderer() {
        OrderArrowRenderer r = renderer;
        if (r == null) {
            // Created on the render thread on first extract or submit, not at class load.
            renderer = r = new OrderArrowRenderer();
        }
        return r;
    }

    /** The destination: the tutorial guide point when guided, else a present quest waypoint
     *  ({@link QuestWaypointPayload}), else the accepted order matching the tracked quest, else the
     *  first accepted order on the board, else none. Re-derived only when a sync revision changed. */
    private static void refreshTarget() {
        int board = OrderBoardPayload.clientRevision();
        int quests = QuestSyncPayload.clientRevision();
        int guide = TutorialClient.guideRevision();
        int waypoint = QuestWaypointPayload.clientRevision();
        // All four revisions must match to skip; any one advancing re-runs the whole priority
        // chain.
        if (board == boardRevision && quests == questRevision && guide == guideRevision
                && waypoint == waypointRevision) {
            return;
        }
        boardRevision = board;
        questRevision = quests;
        guideRevision = guide;
        waypointRevision = waypoint;
        if (TutorialClient.guided()) {
            guideTo(BleachDimensions.TUTORIAL_ISLAND.identifier(),
                    TutorialClient.guideX(), TutorialClient.guideY(), TutorialClient.guideZ());
            return;
        }
        QuestWaypointPayload quest = QuestWaypointPayload.clientView();
        // A malformed dimension string parses to null and falls through to the board as if no
        // waypoint existed.
        Identifier questDimension = quest.present() ? Identifier.tryParse(quest.dimension()) : null;
        if (questDimension != null) {
            guideTo(questDimension, quest.x(), quest.y(), quest.z());
            return;
        }
        if (guiding) {
            guiding = false;
            // Without this, a board entry at the same block as the old guide point would keep the
            // guide's given height instead of resampling.
            targetBlockX = Integer.MIN_VALUE; // guide coordinates: make the next board entry count as moved
        }
        var entry = OrderArrowMath.pick(OrderBoardPayload.clientView().entries(), QuestSyncPayload.clientView().tracked());
        Identifier dimension = entry == null ? null : Identifier.tryParse(entry.dimension());
        // No entry counts as moved so the stale surface is dropped along with the target.
        boolean moved = entry == null || entry.x() != targetBlockX || entry.z() != targetBlockZ;
        // An entry whose dimension fails to parse leaves no target, though its block coordinates
        // are still stored.
        hasTarget = dimension != null;
        targetDimension = dimension;
        if (entry != null) {
            targetBlockX = entry.x();
            targetBlockZ = entry.z();
            // Block centres: block 10 gives 10.5.
            targetX = entry.x() + 0.5;
            targetZ = entry.z() + 0.5;
        }
        if (moved) {
            // Invalidate the sampled surface so it is re-read for the new target.
            surfaceY = Double.NaN;
            surfaceSampledAt = 0L;
        }
    }

    private static void guideTo(Identifier dimension, int x, double y, int z) {
        hasTarget = true;
        guiding = true;
        targetDimension = dimension;
        targetBlockX = x;
        targetBlockZ = z;
        targetX = x + 0.5;
        targetZ = z + 0.5;
        surfaceY = y; // given height: never resampled while guiding
    }

    /** Surface height above the destination, resampled at most every {@link #SURFACE_REFRESH_NANOS}
     *  from loaded chunks only; an unloaded chunk yields {@code NaN}. Guide targets return their
     *  given Y without touching the level. */
    private static double surface(ClientLevel level, long now) {
        if (guiding) {
            return surfaceY;
        }
        // Zero marks "never sampled", so an invalidated surface is read on the very next frame.
        if (surfaceSampledAt != 0L && now - surfaceSampledAt < SURFACE_REFRESH_NANOS) {
            return surfaceY;
        }
        surfaceSampledAt = now;
        // The false flag only looks up a loaded chunk; it never loads or generates one.
        LevelChunk chunk = level.getChunkSource().getChunk(targetBlockX >> 4, targetBlockZ >> 4,
                ChunkStatus.FULL, false);
        // Local column from the low four bits, e.g. block -17 is chunk -2, column 15; one block
        // above the top so the arrow aims at the ground surface.
        surfaceY = chunk == null
                ? Double.NaN
                : Math.max(level.getMinY(),
                        chunk.getHeight(Heightmap.Types.WORLD_SURFACE, targetBlockX & 15, targetBlockZ & 15)) + 1.0;
        return surfaceY;
    }
}

/*
 * Shows a client-side arrow in the world that points from the player toward the current objective:
 * a tutorial guide point, a quest waypoint or an order-board site. On every frame, extract calls
 * refreshTarget to re-read the synced payload revisions. It then works out the aim point,
 * following a nearby story NPC when guided, and fades the arrow's presence in or out. Finally it
 * stores a filled GeckoLib render state under a context key, which submit then draws. All state is
 * static and shared by these event handlers, and logout resets it so the next session starts with
 * a fresh refresh.
 */
package net.mcreator.bleachcraft.client.order;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.Locale;
import java.util.Objects;

import net.mcreator.bleachcraft.client.tutorial.TutorialClient;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraCutsceneClient;
import net.mcreator.bleachcraft.story.arcs.CapturePointPayload;
import net.mcreator.bleachcraft.story.npc.StoryNpc;
import net.mcreator.bleachcraft.story.quest.OrderBoardPayload;
import net.mcreator.bleachcraft.story.quest.QuestNpcMarkerPayload;
import net.mcreator.bleachcraft.story.quest.QuestSyncPayload;
import net.mcreator.bleachcraft.story.quest.QuestWaypointPayload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.jspecify.annotations.Nullable;

@EventBusSubscriber(value = Dist.CLIENT, modid = "bleachcraft")
public final class OrderArrowClient {
    /**
     * Key under which extract hands the render state to submit through the level render state; a
     * null value means nothing is drawn this frame.
     */
    private static final ContextKey<GeoRenderState> STATE =
            new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "order_arrow_state"));
    /**
     * Half a second, the minimum gap between heightmap samples for an unguided target.
     */
    private static final long SURFACE_REFRESH_NANOS = 500_000_000L;
    private static final OrderArrowObject OBJECT = new OrderArrowObject();
    private static @Nullable OrderArrowRenderer renderer;
    /**
     * Last seen revisions of the four synced sources; Integer.MIN_VALUE makes the first
     * refreshTarget after start or logout always recompute the target.
     */
    private static int boardRevision = Integer.MIN_VALUE;
    private static int questRevision = Integer.MIN_VALUE;
    private static int guideRevision = Integer.MIN_VALUE;
    private static int waypointRevision = Integer.MIN_VALUE;
    /**
     * Dimension the last refresh ran in, so a dimension change triggers a refresh even when no
     * revision moved.
     */
    private static @Nullable Identifier refreshedLevel;
    /**
     * True while the target comes from the tutorial guide or a quest waypoint rather than the
     * order board; such targets carry their own height and may be followed as a live NPC.
     */
    private static boolean guiding;
    private static boolean hasTarget;
    private static @Nullable Identifier targetDimension;
    private static double targetX;
    private static double targetZ;
    /**
     * Block coordinates of the target, used to detect a moved site and for the heightmap lookup;
     * targetX and targetZ hold the block centres at block + 0.5.
     */
    private static int targetBlockX;
    private static int targetBlockZ;
    /**
     * Nano time of the last surface sample; 0 means never sampled, so the next surface call
     * samples at once.
     */
    private static long surfaceSampledAt;
    /**
     * NaN while the height is unknown; the distance then counts only horizontally and the pitch is
     * 0.
     */
    private static double surfaceY = Double.NaN;
    /**
     * Fade factor driven by OrderArrowMath.approach; at or below 0 the arrow is hidden, and
     * setting it to 0 restarts the fade-in for a new target.
     */
    private static float presence;
    private static long lastFrameNanos;
    /**
     * Aim and position from the last shown frame; they stay frozen while the arrow fades out, and
     * qaFrame reads them.
     */
    private static double lastYaw;
    private static float lastPitch;
    private static @Nullable Vec3 lastAnchor;
    private static @Nullable Vec3 lastTarget;
    private static @Nullable Vec3 lastCentre;

    /**
     * Reports the angle between the arrow's tip direction, built from lastYaw and lastPitch, and
     * the true direction from the arrow centre to the target. For example, yaw 0 and pitch 0 give
     * a tip of (0, 0, -1), so a target straight along -Z reads "err 0.0 deg". The result is "none"
     * while hidden or before a shown frame with a known height.
     */
    public static String qaFrame() {
        Vec3 centre = lastCentre;
        Vec3 target = lastTarget;
        Vec3 anchor = lastAnchor;
        if (presence <= 0 || centre == null || target == null || anchor == null) return "none";
        Vec3 want = target.subtract(centre).normalize();
        double cp = Math.cos(lastPitch);
        Vec3 tip = new Vec3(-Math.sin(lastYaw) * cp, Math.sin(lastPitch), -Math.cos(lastYaw) * cp);
        // Clamping keeps acos defined when rounding pushes the dot product just past plus or minus
        // 1.
        double error = Math.toDegrees(Math.acos(Math.clamp(want.dot(tip), -1.0, 1.0)));
        return String.format(Locale.ROOT,
                "err %.1f deg, pitch %.0f, anchor %.2f %.2f %.2f",
                error, Math.toDegrees(lastPitch), anchor.x, anchor.y, anchor.z);
    }

    public static String qaTarget() {
        // Block X and Z of the target, or "none" when no target dimension is set.
        return targetDimension == null ? "none" : targetBlockX + " " + targetBlockZ;
    }
    /**
     * Distance from the last shown frame, starting at 12; it sets the size and segment count while
     * the arrow fades out.
     */
    private static double lastDistance = 12;
    /**
     * Level where the arrow was last shown; a fade-out only continues there, so a level change
     * cuts it off at once.
     */
    private static @Nullable ClientLevel shownLevel;
    /**
     * NPC cached by liveTarget, plus the lookup counter that forces a fresh search on every tenth
     * call.
     */
    private static @Nullable Entity liveEntity;
    private static int liveLookups;

    private OrderArrowClient() {
    }

    @SubscribeEvent
    public static void extract(ExtractLevelRenderStateEvent event) {
        // Cleared first so that every early return below leaves submit with nothing to draw
        // instead of a stale state.
        event.getRenderState().setRenderData(STATE, null);
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = event.getLevel();
        long now = System.nanoTime();
        // Seconds since the previous frame, 0 on the very first frame.
        float dt = lastFrameNanos == 0 ? 0 : (now - lastFrameNanos) / 1_000_000_000f;
        lastFrameNanos = now;
        // The event's level must be the one the player is in, otherwise the arrow is hidden
        // instantly.
        if (player == null || level == null || level != mc.level) {
            presence = 0;
            return;
        }
        refreshTarget();

        // The player position is interpolated by the partial tick so the arrow moves smoothly with
        // the camera.
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double px = Mth.lerp(partial, player.xo, player.getX());
        double py = Mth.lerp(partial, player.yo, player.getY());
        double pz = Mth.lerp(partial, player.zo, player.getZ());
        // Unless the target lies in the player's current dimension, the distance is NaN and the
        // arrow is not shown.
        boolean here = hasTarget && level.dimension().identifier().equals(targetDimension);
        double tx = targetX, tz = targetZ, ty = surface(level, now);
        // A live NPC replaces the fixed point, and the aim goes to the middle of its bounding box;
        // without one, the aim sits half a block above the sampled or given height.
        Entity live = here && guiding ? liveTarget(level, partial) : null;
        if (live != null) {
            tx = Mth.lerp(partial, live.xo, live.getX());
            tz = Mth.lerp(partial, live.zo, live.getZ());
            ty = Mth.lerp(partial, live.yo, live.getY()) + live.getBbHeight() * 0.5;
        } else if (Double.isFinite(ty)) {
            ty += 0.5;
        }
        double dx = tx - px, dz = tz - pz;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // For example, a target 30 blocks away horizontally and 40 above gives a distance of 50.
        double distance = here ? (Double.isFinite(ty)
                ? Math.sqrt(horizontal * horizontal + (ty - py) * (ty - py))
                : horizontal) : Double.NaN;

        boolean show = here && OrderArrowMath.shown(distance)
                && !SenbonzakuraCutsceneClient.ownsCamera();
        // Paused frames pass dt 0, so the fade holds still.
        presence = OrderArrowMath.approach(presence, show, mc.isPaused() ? 0 : dt);
        // A hidden arrow in a level other than the one it was shown in drops to 0 at once instead
        // of fading.
        if (!show && level != shownLevel) {
            presence = 0;
        }
        if (show) {
            shownLevel = level;
        }
        if (presence <= 0 || level != shownLevel) return;
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        double seconds = (level.getGameTime() + partial) / 20.0;
        final double cx;
        final double cz;
        final double cy;
        // In first person the arrow floats 2.2 blocks ahead along the view yaw and 0.75 below the
        // eyes; in third person it sits 0.45 above the head with a bob.
        if (firstPerson) {
            double view = Math.toRadians(player.getViewYRot(partial));
            cx = px - Math.sin(view) * 2.2;
            cz = pz + Math.cos(view) * 2.2;
            cy = py + player.getEyeHeight() - 0.75;
        } else {
            cx = px;
            cz = pz;
            cy = py + player.getBbHeight() + 0.45 + OrderArrowMath.bob(seconds);
        }
        // Aim updates only while shown, so a fading arrow keeps its last direction. Yaw stays
        // unchanged when the target is within 0.001 of straight above or below the centre, where
        // yaw is undefined.
        if (show) {
            double ax = tx - cx, az = tz - cz;
            double flat = Math.sqrt(ax * ax + az * az);
            if (flat > 0.001) lastYaw = OrderArrowMath.yaw(ax, az);
            lastPitch = Double.isFinite(ty) ? OrderArrowMath.pitch(ty - cy, flat) : 0;
            lastDistance = distance;
        }
        float tilt = lastPitch;

        // Size is a base of 1.10 times the distance scale times the eased presence, shrunk to 0.8
        // in first person; a near-zero scale skips drawing.
        float scale = 1.10f * OrderArrowMath.scale(lastDistance) * OrderArrowMath.ease(presence);
        if (firstPerson) scale *= 0.8f;
        if (scale <= 0.0001f) return;
        // The anchor is kept relative to the player for qaFrame; lastTarget is null when the
        // height is unknown, so qaFrame then reports "none".
        lastAnchor = new Vec3(cx - px, cy - py, cz - pz);
        lastTarget = Double.isFinite(ty) ? new Vec3(tx, ty, tz) : null;
        lastCentre = new Vec3(cx, cy, cz);

        OrderArrowRenderer r = renderer();
        OrderArrowRenderer.Frame frame = new OrderArrowRenderer.Frame(
                new Vec3(cx, cy, cz), (float) lastYaw, tilt, scale,
                OrderArrowMath.segments(lastDistance), level.getGameTime() + partial);
        event.getRenderState().setRenderData(STATE,
                r.fillRenderState(OBJECT, frame, r.createRenderState(OBJECT, frame), partial));
    }

    @SubscribeEvent
    public static void submit(SubmitCustomGeometryEvent event) {
        // Null whenever extract returned early this frame.
        GeoRenderState state = event.getLevelRenderState().getRenderData(STATE);
        if (state == null) return;
        renderer().performRenderPass(state, event.getPoseStack(), event.getSubmitNodeCollector(),
                event.getLevelRenderState().cameraRenderState);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting the revisions to MIN_VALUE guarantees the next refresh recomputes, and the
        // cleared payload caches, presence and shown level keep nothing from lingering into the
        // next session.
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
        surfaceSampledAt = 0;
        presence = 0;
        shownLevel = null;
    }

    /**
     * Created lazily on first use and reused afterwards.
     */
    private static OrderArrowRenderer renderer() {
        OrderArrowRenderer r = renderer;
        if (r == null) renderer = r = new OrderArrowRenderer();
        return r;
    }

    /**
     * Rebuilds the target only when a revision or the dimension changed. The order of precedence
     * is the tutorial guide, then an engaged quest that hides the arrow, then the quest waypoint,
     * then the picked order.
     */
    private static void refreshTarget() {
        int board = OrderBoardPayload.clientRevision();
        int quests = QuestSyncPayload.clientRevision();
        int guide = TutorialClient.guideRevision();
        int waypoint = QuestWaypointPayload.clientRevision();
        ClientLevel mcLevel = Minecraft.getInstance().level;
        Identifier level = mcLevel == null ? null : mcLevel.dimension().identifier();
        if (board == boardRevision && quests == questRevision && guide == guideRevision
                && waypoint == waypointRevision && Objects.equals(level, refreshedLevel)) return;
        refreshedLevel = level;
        boardRevision = board;
        questRevision = quests;
        guideRevision = guide;
        waypointRevision = waypoint;

        // The tutorial guide takes precedence over quests and orders.
        if (TutorialClient.guided()) {
            guideTo(BleachDimensions.TUTORIAL_ISLAND.identifier(),
                    TutorialClient.guideX(), TutorialClient.guideY(), TutorialClient.guideZ());
            return;
        }

        QuestWaypointPayload quest = QuestWaypointPayload.clientView();
        if (quest.present() && quest.engaged()) {
            // Once the quest target is engaged, the arrow is hidden.
            liveEntity = null;
            guiding = false;
            hasTarget = false;
            return;
        }
        Identifier questDimension = quest.present()
                ? Identifier.tryParse(quest.dimension()) : null;
        // The quest waypoint wins when it lies in this dimension or no order
        // is posted here; otherwise fall back to the order board.
        boolean orderHere = level != null && OrderBoardPayload.clientView().entries().stream()
                .anyMatch(e -> level.equals(Identifier.tryParse(e.dimension())));
        if (questDimension != null && (questDimension.equals(level) || !orderHere)) {
            guideTo(questDimension, quest.x(), quest.y(), quest.z());
            return;
        }
        liveEntity = null;
        // Leaving guided mode sets targetBlockX to MIN_VALUE so the order below always counts as
        // moved, restarting the fade and the surface sample.
        if (guiding) {
            guiding = false;
            targetBlockX = Integer.MIN_VALUE;
        }

        // No entry when the quests are untracked; otherwise OrderArrowMath.pick chooses among the
        // board entries using the tracked selection.
        OrderBoardPayload.Entry entry = QuestSyncPayload.clientView().untracked() ? null
                : OrderArrowMath.pick(OrderBoardPayload.clientView().entries(), QuestSyncPayload.clientView().tracked());
        Identifier dimension = entry == null ? null : Identifier.tryParse(entry.dimension());
        boolean moved = entry == null
                || entry.x() != targetBlockX || entry.z() != targetBlockZ;
        if (moved) presence = 0;
        // Engaged entries or unparsable dimensions leave no target; the block coordinates are only
        // overwritten when an entry exists.
        hasTarget = dimension != null && !entry.engaged();
        targetDimension = dimension;
        if (entry != null) {
            targetBlockX = entry.x();
            targetBlockZ = entry.z();
            targetX = entry.x() + 0.5;
            targetZ = entry.z() + 0.5;
        }
        if (moved) {
            // New site: resample the surface height at once.
            surfaceY = Double.NaN;
            surfaceSampledAt = 0;
        }
    }

    private static void guideTo(Identifier dimension, int x, double y, int z) {
        liveEntity = null;
        // A guided target that stays in the same dimension and shifts at most 16 blocks in X and Z
        // keeps its fade; a farther jump restarts the fade-in.
        if (!dimension.equals(targetDimension)
                || Math.abs(x - targetBlockX) > 16 || Math.abs(z - targetBlockZ) > 16) {
            presence = 0;
        }
        hasTarget = true;
        guiding = true;
        targetDimension = dimension;
        targetBlockX = x;
        targetBlockZ = z;
        targetX = x + 0.5;
        targetZ = z + 0.5;
        // Guided targets supply their own height instead of a heightmap sample.
        surfaceY = y;
    }

    /**
     * Finds the nearest living story NPC around the target, searching again
     * every tenth lookup or when the remembered one is gone.
     */
    private static @Nullable Entity liveTarget(ClientLevel level, float partial) {
        if (++liveLookups % 10 == 0 || liveEntity == null
                || liveEntity.isRemoved() || liveEntity.level() != level) {
            liveEntity = null;
            // The search box is 6 blocks wide around the target and reaches from 3 below to 4
            // above the known height, or spans the whole world height when the height is unknown.
            AABB box = new AABB(targetX - 3, (Double.isFinite(surfaceY) ? surfaceY : level.getMinY()) - 3,
                    targetZ - 3, targetX + 3,
                    (Double.isFinite(surfaceY) ? surfaceY : level.getMaxY()) + 4, targetZ + 3);
            double best = Double.MAX_VALUE;
            for (Entity e : level.getEntities((Entity) null, box,
                    candidate -> candidate instanceof StoryNpc && candidate.isAlive())) {
                // With an unknown height each candidate's own Y is used, so only horizontal
                // distance decides the nearest.
                double d = e.distanceToSqr(targetX, Double.isFinite(surfaceY) ? surfaceY : e.getY(), targetZ);
                if (d < best) {
                    best = d;
                    liveEntity = e;
                }
            }
        }
        // Null when no NPC was found, which makes the next call search again.
        return liveEntity;
    }

    /**
     * Samples the world-surface height at the target at most every half
     * second; guided targets keep the height they were given.
     */
    private static double surface(ClientLevel level, long now) {
        if (guiding) return surfaceY;
        if (surfaceSampledAt != 0 && now - surfaceSampledAt < SURFACE_REFRESH_NANOS) {
            return surfaceY;
        }
        surfaceSampledAt = now;
        // Only an already loaded full chunk is read, so an unloaded one gives NaN. Block
        // coordinates split into chunk and local parts; for example, x = -5 gives chunk -1 and
        // local 11.
        LevelChunk chunk = level.getChunkSource().getChunk(targetBlockX >> 4, targetBlockZ >> 4,
                ChunkStatus.FULL, false);
        // The heightmap value is clamped to the world bottom, then raised by one.
        surfaceY = chunk == null ? Double.NaN
                : Math.max(level.getMinY(), chunk.getHeight(
                Heightmap.Types.WORLD_SURFACE,
                targetBlockX & 15, targetBlockZ & 15)) + 1;
        return surfaceY;
    }
}

/*
 * Picks a navigation target and draws a 3D arrow toward it. On each level render-state extraction,
 * refreshTarget chooses the tutorial guide point, the quest waypoint or an accepted order-board
 * entry, and it reruns only when a payload revision or the current dimension changes. extract then
 * interpolates the player and target positions, fades presence in or out, and stores a filled
 * GeckoLib render state under STATE. submit reads that state and renders it. All of this shares
 * mutable static fields, and logout resets them between sessions.
 */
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
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.jspecify.annotations.Nullable;

/**
 * The HUD navigator - a stylised 3D arrow that appears when the player is away from the target,
 * faces it, and shows more of the serpent model the farther away the target is.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class OrderArrowClient {
	/**
	 * extract clears this key at the start of every frame, so submit draws nothing on frames where
	 * the arrow is hidden or too small.
	 */
	private static final ContextKey<GeoRenderState> STATE =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "order_arrow_state"));
	/**
	 * The target column's heightmap is sampled at most once every 0.5 s; between samples the
	 * cached surfaceY is reused.
	 */
	private static final long SURFACE_REFRESH_NANOS = 500_000_000L;

	private static final OrderArrowObject OBJECT = new OrderArrowObject();
	private static @Nullable OrderArrowRenderer renderer;

	/**
	 * These four revisions start at Integer.MIN_VALUE, and logout resets them to it, so the next
	 * refreshTarget call recomputes unless a source reports that same value.
	 */
	private static int boardRevision = Integer.MIN_VALUE;
	private static int questRevision = Integer.MIN_VALUE;
	private static int guideRevision = Integer.MIN_VALUE;
	private static int waypointRevision = Integer.MIN_VALUE;
	private static Identifier refreshedLevel;
	private static boolean guiding;
	private static boolean hasTarget;
	private static @Nullable Identifier targetDimension;
	private static double targetX;
	private static double targetZ;
	/**
	 * Block column of the current target, compared in refreshTarget to detect a moved destination.
	 * It is set to Integer.MIN_VALUE when guide mode ends, so the next order entry counts as
	 * moved.
	 */
	private static int targetBlockX;
	private static int targetBlockZ;
	private static long surfaceSampledAt;
	/**
	 * NaN means the target height is unknown; distance then falls back to horizontal distance and
	 * pitch to 0.
	 */
	private static double surfaceY = Double.NaN;
	/**
	 * Fade value from 0 to 1, eased into the model scale.
	 */
	private static float presence;
	private static long lastFrameNanos;
	/**
	 * The last yaw and pitch are updated only while the arrow should show, so a fading-out arrow
	 * keeps its final heading.
	 */
	private static double lastYaw;
	private static float lastPitch;

	/** Last rendered geometry, read by {@link #qaFrame()}. */
	private static @Nullable net.minecraft.world.phys.Vec3 lastAnchor;
	private static @Nullable net.minecraft.world.phys.Vec3 lastTarget;
	private static @Nullable net.minecraft.world.phys.Vec3 lastCentre;

	/** Live diagnostic line; stable "none" when the arrow isn't being drawn. */
	public static String qaFrame() {
		net.minecraft.world.phys.Vec3 centre = lastCentre, target = lastTarget, anchor = lastAnchor;
		if (presence <= 0f || centre == null || target == null || anchor == null) return "none";
		// Reports the angle between the true direction and the model's tip. With yaw 0 and pitch
		// 0, the tip is (0, 0, -1). The clamp keeps acos defined when rounding pushes the dot
		// product past ±1.
		net.minecraft.world.phys.Vec3 want = target.subtract(centre).normalize();
		// the model's unit vector: Y-up -> bone-forward, then -Z -> world via (yaw, pitch)
		double cp = java.lang.Math.cos(lastPitch);
		net.minecraft.world.phys.Vec3 tip = new net.minecraft.world.phys.Vec3(
				-java.lang.Math.sin(lastYaw) * cp, java.lang.Math.sin(lastPitch), -java.lang.Math.cos(lastYaw) * cp);
		double error = java.lang.Math.toDegrees(java.lang.Math.acos(
				java.lang.Math.clamp(want.dot(tip), -1.0, 1.0)));
		return java.lang.String.format(java.util.Locale.ROOT,
				"err %.1f deg, pitch %.0f, anchor %.2f %.2f %.2f",
				error, java.lang.Math.toDegrees(lastPitch), anchor.x, anchor.y, anchor.z);
	}

	private static double lastDistance = OrderArrowMath.FAR;
	private static @Nullable ClientLevel shownLevel;

	private static @Nullable Entity liveEntity;
	private static int liveLookups;

	private OrderArrowClient() {}

	/**
	 * Runs when the level's render state is extracted, before its custom geometry is submitted,
	 * so the arrow follows the same partial tick as the world.
	 */
	@SubscribeEvent
	public static void extract(ExtractLevelRenderStateEvent event) {
		event.getRenderState().setRenderData(STATE, null);
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		ClientLevel level = event.getLevel();

		long now = System.nanoTime();
		// The first frame has no previous timestamp, so it uses dt 0 and presence does not jump.
		float dt = lastFrameNanos == 0L ? 0f : (now - lastFrameNanos) / 1_000_000_000f;
		lastFrameNanos = now;

		// A render for a level other than the client's current one hides the arrow immediately,
		// with no fade.
		if (player == null || level == null || level != mc.level) {
			presence = 0f;
			return;
		}
		refreshTarget();
		float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double px = Mth.lerp(partial, player.xo, player.getX());
		double py = Mth.lerp(partial, player.yo, player.getY());
		double pz = Mth.lerp(partial, player.zo, player.getZ());

		// The target counts only in its own dimension; elsewhere distance becomes NaN, which shown
		// rejects.
		boolean here = hasTarget && level.dimension().identifier().equals(targetDimension);
		double tx = targetX;
		double tz = targetZ;
		double ty = surface(level, now);
		// Only guide or waypoint targets track a live NPC, and the NPC's interpolated mid-body
		// replaces the fixed point.
		Entity live = here && guiding ? liveTarget(level, partial) : null;
		if (live != null) {
			tx = Mth.lerp(partial, live.xo, live.getX());
			tz = Mth.lerp(partial, live.zo, live.getZ());
			ty = Mth.lerp(partial, live.yo, live.getY()) + live.getBbHeight() * 0.5;
		} else if (Double.isFinite(ty)) {
			// Aim at the destination's chest rather than its origin/foot point.
			ty += 0.5;
		}
		double dx = tx - px;
		double dz = tz - pz;
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		double distance = here
				? (Double.isFinite(ty)
						? Math.sqrt(horizontal * horizontal + (ty - py) * (ty - py))
						: horizontal)
				: Double.NaN;

		boolean show = here
				&& OrderArrowMath.shown(distance)
				&& !mc.gui.hud.isHidden()
				&& !SenbonzakuraCutsceneClient.ownsCamera();
		// While paused, dt is 0 and presence freezes. approach also caps dt at 0.25 s, so a hitch
		// cannot fade the arrow fully in one frame.
		presence = OrderArrowMath.approach(presence, show, mc.isPaused() ? 0f : dt);
		// shownLevel stops an arrow that is still fading out from reappearing in a level it was
		// never shown in.
		if (!show && level != shownLevel) presence = 0f;
		if (show) shownLevel = level;
		if (presence <= 0f || level != shownLevel) return;

		boolean firstPerson = mc.options.getCameraType().isFirstPerson();
		// Game ticks run at 20 per second, so adding the partial tick keeps the bob smooth between
		// ticks.
		double seconds = (level.getGameTime() + partial) / 20.0;
		double cx;
		double cz;
		double cy;
		if (firstPerson) {
			double view = Math.toRadians(player.getViewYRot(partial));
			// With yaw 0, the anchor sits 2.2 blocks toward +Z; at yaw 90 degrees it sits 2.2
			// blocks toward -X.
			cx = px - Math.sin(view) * OrderArrowMath.VIEW_AHEAD;
			cz = pz + Math.cos(view) * OrderArrowMath.VIEW_AHEAD;
			cy = py + player.getEyeHeight() - OrderArrowMath.VIEW_BELOW;
		} else {
			cx = px;
			cz = pz;
			cy = py + player.getBbHeight() + OrderArrowMath.OVERHEAD + OrderArrowMath.bob(seconds);
		}
		if (show) {
			double ax = tx - cx;
			double az = tz - cz;
			double flat = Math.sqrt(ax * ax + az * az);
			// When the target is almost straight above or below the anchor, the previous yaw is
			// kept, because atan2 near zero would spin the arrow.
			if (flat > 0.001) lastYaw = OrderArrowMath.yaw(ax, az);
			lastPitch = Double.isFinite(ty) ? OrderArrowMath.pitch(ty - cy, flat) : 0f;
			lastDistance = distance;
		}
		float tilt = lastPitch;
		// Example: at distance 12 or more, scale is 1.10 × 1.0 × ease(presence). At distance 3.5
		// it is 1.10 × 0.70 = 0.77. Half presence eases to 0.5.
		float scale = OrderArrowMath.MODEL_SCALE * OrderArrowMath.scale(lastDistance)
				* OrderArrowMath.ease(presence);
		if (firstPerson) scale *= 0.8f;
		// A near-zero scale returns early and leaves STATE null, so submit skips the frame.
		if (scale <= 0.0001f) return;
		// Publish the geometry the renderer was actually fed, for qaFrame().
		lastAnchor = new net.minecraft.world.phys.Vec3(cx - px, cy - py, cz - pz);
		lastTarget = Double.isFinite(ty) ? new net.minecraft.world.phys.Vec3(tx, ty, tz) : null;
		lastCentre = new net.minecraft.world.phys.Vec3(cx, cy, cz);

		OrderArrowRenderer r = renderer();
		OrderArrowRenderer.Frame frame = new OrderArrowRenderer.Frame(
				new Vec3(cx, cy, cz), (float) lastYaw, tilt, scale,
				OrderArrowMath.segments(lastDistance), level.getGameTime() + partial);
		// A new render state is created and filled every visible frame, using the same partial
		// tick as the world.
		event.getRenderState().setRenderData(STATE,
				r.fillRenderState(OBJECT, frame, r.createRenderState(OBJECT, frame), partial));
	}

	/** The 3D pass runs here, because this event exposes the camera's render state. */
	@SubscribeEvent
	public static void submit(SubmitCustomGeometryEvent event) {
		GeoRenderState state = event.getLevelRenderState().getRenderData(STATE);
		// A null state means extract chose not to draw this frame.
		if (state == null) return;
		renderer().performRenderPass(
				state,
				event.getPoseStack(),
				event.getSubmitNodeCollector(),
				event.getLevelRenderState().cameraRenderState);
	}

	/** Disconnect must also discard the server session's replicated navigator state. */
	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		boardRevision = Integer.MIN_VALUE;
		questRevision = Integer.MIN_VALUE;
		guideRevision = Integer.MIN_VALUE;
		waypointRevision = Integer.MIN_VALUE;
		// Clear the client-side payload state so it does not carry over into the next session.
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

	/**
	 * The renderer is created lazily on first use and reused by both handlers.
	 */
	private static OrderArrowRenderer renderer() {
		OrderArrowRenderer r = renderer;
		if (r == null) renderer = r = new OrderArrowRenderer();
		return r;
	}

	private static void refreshTarget() {
		int board = OrderBoardPayload.clientRevision();
		int quests = QuestSyncPayload.clientRevision();
		int guide = TutorialClient.guideRevision();
		int waypoint = QuestWaypointPayload.clientRevision();
		ClientLevel mcLevel = Minecraft.getInstance().level;
		Identifier level = mcLevel == null ? null : mcLevel.dimension().identifier();
		// The early return keeps the stream scan and pick off the per-frame path while nothing has
		// changed.
		if (board == boardRevision
				&& quests == questRevision
				&& guide == guideRevision
				&& waypoint == waypointRevision
				&& java.util.Objects.equals(level, refreshedLevel)) return;
		refreshedLevel = level;
		boardRevision = board;
		questRevision = quests;
		guideRevision = guide;
		waypointRevision = waypoint;

		// An active tutorial guide overrides both quests and orders.
		if (TutorialClient.guided()) {
			// The guide point's height is given rather than sampled from the surface.
			guideTo(BleachDimensions.TUTORIAL_ISLAND.identifier(),
					TutorialClient.guideX(), TutorialClient.guideY(), TutorialClient.guideZ());
			return;
		}

		// The quest waypoint is used when it is in the current dimension, or when no
		// order board entry is in the current dimension.
		QuestWaypointPayload qw = QuestWaypointPayload.clientView();
		Identifier questDimension = qw.present() ? Identifier.tryParse(qw.dimension()) : null;
		// Entries whose dimension string fails to parse never match.
		boolean orderHere = level != null && OrderBoardPayload.clientView().entries().stream()
				.anyMatch(e -> level.equals(Identifier.tryParse(e.dimension())));
		if (questDimension != null && (questDimension.equals(level) || !orderHere)) {
			guideTo(questDimension, qw.x(), qw.y(), qw.z());
			return;
		}

		// The order-board target is a fixed column, so no NPC is tracked.
		liveEntity = null;
		if (guiding) {
			guiding = false;
			targetBlockX = Integer.MIN_VALUE;
		}
		OrderBoardPayload.Entry entry = OrderArrowMath.pick(
				OrderBoardPayload.clientView().entries(), QuestSyncPayload.clientView().tracked());
		Identifier dimension = entry == null ? null : Identifier.tryParse(entry.dimension());
		// A null entry counts as moved, which zeroes presence, clears hasTarget and forgets the
		// height.
		boolean moved = entry == null
				|| entry.x() != targetBlockX
				|| entry.z() != targetBlockZ;
		if (moved) {
			// A different destination must start from invisibility instead of sliding in from
			// the previous tracked order's position.
			presence = 0f;
		}
		hasTarget = dimension != null;
		targetDimension = dimension;
		if (entry != null) {
			targetBlockX = entry.x();
			targetBlockZ = entry.z();
			// The +0.5 aims at the centre of the block column.
			targetX = entry.x() + 0.5;
			targetZ = entry.z() + 0.5;
		}
		if (moved) {
			surfaceY = Double.NaN;
			surfaceSampledAt = 0L;
		}
	}

	private static void guideTo(Identifier dimension, int x, double y, int z) {
		liveEntity = null;
		// Only a change of dimension or a jump of more than 16 blocks restarts the fade-in.
		if (!dimension.equals(targetDimension)
				|| Math.abs(x - targetBlockX) > 16 || Math.abs(z - targetBlockZ) > 16) {
			presence = 0f;
		}
		hasTarget = true;
		guiding = true;
		targetDimension = dimension;
		targetBlockX = x;
		targetBlockZ = z;
		targetX = x + 0.5;
		targetZ = z + 0.5;
		// The given height is stored as surfaceY, which surface() returns unchanged while guiding.
		surfaceY = y;
	}

	/** Finds the living story NPC nearest the target, re-scanning on every tenth lookup. */
	private static @Nullable Entity liveTarget(ClientLevel level, float partial) {
		// The counter is pre-incremented, so every tenth call rescans even when the cached entity
		// is still valid. A removed entity or one in another level also forces a rescan.
		if (++liveLookups % 10 == 0 || liveEntity == null || liveEntity.isRemoved()
				|| liveEntity.level() != level) {
			liveEntity = null;
			// The box spans 3 blocks around the target horizontally and from 3 below to 4 above
			// its height. With no height known, it spans the level's full vertical range.
			net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
					targetX - 3.0, (Double.isFinite(surfaceY) ? surfaceY : level.getMinY()) - 3.0, targetZ - 3.0,
					targetX + 3.0, (Double.isFinite(surfaceY) ? surfaceY : level.getMaxY()) + 4.0, targetZ + 3.0);
			double best = Double.MAX_VALUE;
			for (Entity e : level.getEntities((Entity) null, box,
					e -> e instanceof net.mcreator.bleachcraft.story.npc.StoryNpc && e.isAlive())) {
				// Without a known height, each entity's own Y is used, so only horizontal distance
				// ranks candidates.
				double d = e.distanceToSqr(
						targetX, Double.isFinite(surfaceY) ? surfaceY : e.getY(), targetZ);
				if (d < best) {
					best = d;
					liveEntity = e;
				}
			}
		}
		return liveEntity;
	}

	private static double surface(ClientLevel level, long now) {
		// In guide mode the height comes from the payload, so no sampling is needed.
		if (guiding) return surfaceY;
		if (surfaceSampledAt != 0L && now - surfaceSampledAt < SURFACE_REFRESH_NANOS) return surfaceY;
		surfaceSampledAt = now;
		// The chunk is requested without loading it. A null chunk leaves the height unknown as
		// NaN, and another sample is attempted after the refresh interval.
		net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkSource().getChunk(
				targetBlockX >> 4, targetBlockZ >> 4,
				net.minecraft.world.level.chunk.status.ChunkStatus.FULL, false);
		// The >> 4 gives the chunk coordinate and & 0xf the column within the chunk, so block -17
		// maps to chunk -2, column 15. The +1 places the point one block above the topmost surface
		// block.
		surfaceY = chunk == null ? Double.NaN
				: Math.max(level.getMinY(), chunk.getHeight(
						net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE,
						targetBlockX & 0xf, targetBlockZ & 0xf)) + 1.0;
		return surfaceY;
	}
}

/*
 * Shows Dangai portal icons on the HUD and rings a bell while the local player is in the Dangai
 * dimension. Waypoints come from setWaypoints, or from DangaiPortalRegistry whenever the list is
 * empty. A client-tick handler runs the timers: on entry it waits a delay, then each notification
 * shows icons for VISIBLE_TICKS and comes back every REPEAT_TICKS. The layer drawn above the
 * hotbar projects each portal position to the screen with a fixed field of view and clamps
 * off-screen icons to a margin. All state is static and cleared by reset.
 */
package net.mcreator.bleachcraft.client.portal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.mcreator.bleachcraft.network.DangaiPortalWaypointPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.DangaiPortalRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public final class DangaiPortalBellClient {
	private static final Identifier LAYER_ID =
			Identifier.fromNamespaceAndPath("bleachcraft", "dangai_portal_waypoints");
	/**
	 * At 20 ticks per second, icons stay up for 4.5 seconds after each bell, while the repeat and
	 * entry delays below are one minute each.
	 */
	private static final int VISIBLE_TICKS = 90;
	private static final int REPEAT_TICKS = 20 * 60;
	private static final int ENTRY_NOTIFICATION_DELAY_TICKS = 20 * 60;
	private static final int MIN_ICON_SIZE = 20;
	private static final int MAX_ICON_SIZE = 48;
	private static final int EDGE_MARGIN = 30;
	/**
	 * Distance at which the square-root size curve in getIconSize gives exactly MAX_ICON_SIZE.
	 */
	private static final double FULL_SIZE_DISTANCE = 180.0D;
	private static final double PROJECTION_FOV_DEGREES = 70.0D;
	/**
	 * Always replaced whole with a new unmodifiable list and never changed in place.
	 */
	private static List<PortalIcon> portalIcons = Collections.emptyList();
	private static boolean wasInDangai;
	private static boolean pendingEntryNotification;
	private static int entryNotificationDelayTicks;
	private static int repeatTicks;
	private static int visibleTicks;

	private DangaiPortalBellClient() {
	}

	public static void register(IEventBus modBus) {
		modBus.addListener(DangaiPortalBellClient::onRegisterGuiLayers);
		NeoForge.EVENT_BUS.addListener(DangaiPortalBellClient::onClientTick);
	}

	/**
	 * Inactive clears icons and every timer. A null or empty list leaves icons empty, so the next
	 * tick refills them from the registry. Entries with a null texture are skipped.
	 */
	public static void setWaypoints(boolean active, List<DangaiPortalWaypointPayload.Waypoint> waypoints) {
		if (!active) {
			portalIcons = Collections.emptyList();
			reset();
			return;
		}
		List<PortalIcon> icons = new ArrayList<>();
		if (waypoints != null) {
			for (DangaiPortalWaypointPayload.Waypoint waypoint : waypoints) {
				if (waypoint == null || waypoint.texture() == null) continue;
				icons.add(new PortalIcon(waypoint.x(), waypoint.y(), waypoint.z(), waypoint.texture()));
			}
		}
		portalIcons = Collections.unmodifiableList(icons);
	}

	private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.HOTBAR, LAYER_ID, DangaiPortalBellClient::renderLayer);
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (!isInDangai(minecraft)) {
			reset();
			return;
		}
		ensureFallbackWaypoints();
		// The first tick in the dimension only queues the entry notification, so counting starts
		// on the following tick.
		if (!wasInDangai) {
			wasInDangai = true;
			queueEntryNotification();
			return;
		}
		// While a screen is open every countdown freezes, the entry delay included.
		if (!isGameplayActive(minecraft)) return;
		if (pendingEntryNotification) {
			if (entryNotificationDelayTicks > 0) entryNotificationDelayTicks--;
			if (entryNotificationDelayTicks <= 0) {
				pendingEntryNotification = false;
				triggerNotification(minecraft);
			}
			// Returning here keeps the repeat countdown from firing in the same tick as the entry
			// bell.
			return;
		}
		if (visibleTicks > 0) {
			visibleTicks--;
		}
		if (repeatTicks > 0) {
			repeatTicks--;
		}
		// queueEntryNotification sets repeatTicks to 0, but this branch is not reached until the
		// entry bell has set it back to REPEAT_TICKS.
		if (repeatTicks <= 0) {
			triggerNotification(minecraft);
		}
	}

	private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		if (visibleTicks <= 0) return;
		Minecraft minecraft = Minecraft.getInstance();
		if (!isInDangai(minecraft) || !isGameplayActive(minecraft)) return;
		LocalPlayer player = minecraft.player;
		if (player == null || graphics.guiWidth() <= 0 || graphics.guiHeight() <= 0) return;
		ensureFallbackWaypoints();

		// Forward follows pitch and yaw, right uses zero pitch so it stays horizontal, and up is
		// rebuilt from their cross product to form an orthonormal camera basis.
		Vec3 camera = new Vec3(player.getX(), player.getY() + player.getEyeHeight(), player.getZ());
		Vec3 forward = getLookVector(player.getXRot(), player.getYRot()).normalize();
		Vec3 right = getLookVector(0.0F, player.getYRot() + 90.0F).normalize();
		Vec3 up = right.cross(forward).normalize();
		// Tangent of half the vertical view, tan(35°) ≈ 0.70. The horizontal extent is this times
		// the aspect ratio.
		double tanY = Math.tan(Math.toRadians(PROJECTION_FOV_DEGREES) * 0.5D);
		double aspect = (double) graphics.guiWidth() / (double) graphics.guiHeight();

		for (PortalIcon icon : portalIcons) {
			Vec3 iconPosition = icon.position();
			ScreenPoint point = project(iconPosition, camera, forward, right, up, tanY, aspect, graphics.guiWidth(),
					graphics.guiHeight());
			if (point == null) continue;
			int size = getIconSize(iconPosition.distanceTo(camera));
			// Clamped icons shrink to 82%, so a 48-pixel icon becomes round(39.36) = 39.
			drawIcon(graphics, icon.texture(), point.x, point.y, point.edgeClamped ? Math.round(size * 0.82F) : size);
		}
	}

	/**
	 * If the player has left the dimension or opened a screen, this drops all state, wasInDangai
	 * included, instead of ringing.
	 */
	private static void triggerNotification(Minecraft minecraft) {
		if (!isInDangai(minecraft) || !isGameplayActive(minecraft)) {
			reset();
			return;
		}
		visibleTicks = VISIBLE_TICKS;
		repeatTicks = REPEAT_TICKS;
		playBell(minecraft);
	}

	private static void queueEntryNotification() {
		pendingEntryNotification = true;
		entryNotificationDelayTicks = ENTRY_NOTIFICATION_DELAY_TICKS;
		visibleTicks = 0;
		repeatTicks = 0;
	}

	private static void reset() {
		portalIcons = Collections.emptyList();
		wasInDangai = false;
		pendingEntryNotification = false;
		entryNotificationDelayTicks = 0;
		repeatTicks = 0;
		visibleTicks = 0;
	}

	/**
	 * When the registry has no textured specs the list stays empty and is rebuilt on every call.
	 */
	private static void ensureFallbackWaypoints() {
		if (!portalIcons.isEmpty()) return;
		List<PortalIcon> icons = new ArrayList<>();
		for (DangaiPortalRegistry.PortalSpec spec : DangaiPortalRegistry.portals()) {
			if (spec.iconTexture == null) continue;
			icons.add(new PortalIcon(spec.iconX, spec.iconY, spec.iconZ, spec.iconTexture));
		}
		portalIcons = Collections.unmodifiableList(icons);
	}

	private static boolean isInDangai(Minecraft minecraft) {
		return minecraft != null && minecraft.player != null && minecraft.level != null
				&& BleachDimensions.DANGAI.equals(minecraft.level.dimension());
	}

	private static boolean isGameplayActive(Minecraft minecraft) {
		return minecraft != null && minecraft.gui.screen() == null;
	}

	private static void playBell(Minecraft minecraft) {
		if (minecraft == null || minecraft.getSoundManager() == null) return;
		minecraft.getSoundManager().play(
				SimpleSoundInstance.forUI(BleachSounds.DANGAI_PORTAL_NOTIFICATION.get(), 1.0F, 0.85F));
	}

	/**
	 * Turns degrees into a unit vector, with positive pitch pointing down. Yaw 0 gives (0, 0, 1)
	 * and yaw 90 gives (-1, 0, 0), because yaw is negated.
	 */
	private static Vec3 getLookVector(float pitch, float yaw) {
		float pitchRad = pitch * ((float) Math.PI / 180F);
		float yawRad = -yaw * ((float) Math.PI / 180F);
		float yawCos = Mth.cos(yawRad);
		float yawSin = Mth.sin(yawRad);
		float pitchCos = Mth.cos(pitchRad);
		float pitchSin = Mth.sin(pitchRad);
		return new Vec3(yawSin * pitchCos, -pitchSin, yawCos * pitchCos);
	}

	private static ScreenPoint project(Vec3 target, Vec3 camera, Vec3 forward, Vec3 right, Vec3 up, double tanY,
			double aspect, int screenW, int screenH) {
		Vec3 delta = target.subtract(camera);
		double depth = delta.dot(forward);
		// Points behind the camera, or within 0.25 blocks in front of it, are not drawn, which
		// also keeps the divisions below away from zero depth.
		if (depth <= 0.25D) return null;
		// Normalized coordinates are ±1 at the frame edges. For a 400-wide screen, 0.5 maps to 200
		// + 100 = 300.
		double screenXNorm = delta.dot(right) / (depth * tanY * aspect);
		double screenYNorm = delta.dot(up) / (depth * tanY);
		int x = (int) Math.round((screenW * 0.5D) + (screenXNorm * screenW * 0.5D));
		int y = (int) Math.round((screenH * 0.5D) - (screenYNorm * screenH * 0.5D));
		boolean edgeClamped = false;
		int minX = EDGE_MARGIN;
		// Math.max keeps the range valid on screens narrower than twice the margin.
		int maxX = Math.max(EDGE_MARGIN, screenW - EDGE_MARGIN);
		int minY = EDGE_MARGIN;
		int maxY = Math.max(EDGE_MARGIN, screenH - EDGE_MARGIN);
		if (x < minX) {
			x = minX;
			edgeClamped = true;
		} else if (x > maxX) {
			x = maxX;
			edgeClamped = true;
		}
		if (y < minY) {
			y = minY;
			edgeClamped = true;
		} else if (y > maxY) {
			y = maxY;
			edgeClamped = true;
		}
		return new ScreenPoint(x, y, edgeClamped);
	}

	private static int getIconSize(double distance) {
		if (distance <= 0.0D) return MAX_ICON_SIZE;
		// At 180 blocks the scale is 1, giving 48. At 720 it is 0.5, giving 24. At 1000 it rounds
		// to 20. Anything closer than 180 is clamped down to 48.
		double scale = Math.sqrt(FULL_SIZE_DISTANCE / distance);
		return Mth.clamp((int) Math.round(MAX_ICON_SIZE * scale), MIN_ICON_SIZE, MAX_ICON_SIZE);
	}

	private static void drawIcon(GuiGraphicsExtractor graphics, Identifier texture, int centerX, int centerY, int size) {
		// Centres the square on the projected point and scales the whole 64×64 texture into it.
		int x = centerX - (size / 2);
		int y = centerY - (size / 2);
		graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0.0F, 0.0F, size, size, 64, 64, 64, 64);
	}

	private record PortalIcon(double x, double y, double z, Identifier texture) {
		private Vec3 position() {
			return new Vec3(x, y, z);
		}
	}

	private record ScreenPoint(int x, int y, boolean edgeClamped) {
	}
}

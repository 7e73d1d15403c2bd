/*
 * Client-side red smoke effect driven by network cues. accept records one cloud per cue. submit
 * draws scaled smoke shells for each live cloud on every frame and drops the expired ones. veil
 * paints a screen tint whose strength follows the strongest cloud the camera stands inside. All
 * three handlers share the plain CLOUDS list, which logout empties.
 */
package net.mcreator.bleachcraft.client.kido;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.mcreator.bleachcraft.client.cutscene.ZangetsuBankaiFx;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingBakedClips;
import net.mcreator.bleachcraft.client.render.reiatsu.ZangetsuBankaiMaterial;
import net.mcreator.bleachcraft.client.vfx.zangetsu.ZangetsuBankaiVfx;
import net.mcreator.bleachcraft.network.KidoCuePayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * <b>Sekienton — red smoke burst.</b> Each cue spawns a smoke cloud that grows
 * in, lingers and fades out over {@code LIFE} ticks. The smoke shells of
 * {@link ZangetsuBankaiVfx} are scaled to a fixed cylinder around the cloud
 * centre, and a camera-locked red veil covers the screen while the eye is
 * inside that cylinder.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class KidoSekienton {

	/**
	 * A cloud's burst tick is the cue's start tick plus 25, so density ramps only from that point
	 * on.
	 */
	private static final int BURST = 25;
	private static final int LIFE = 200;
	private static final int GROW = 12;
	private static final int FADE = 30;
	private static final double RADIUS = 5.4;
	private static final double HEIGHT = 3.0;

	private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "kido_sekienton_veil");

	private record Cloud(Vec3 centre, long burst, float yaw) {
		/**
		 * Age-based envelope: it ramps up over GROW ticks, holds at 1 and ramps down over the last
		 * FADE ticks; for example, age 6 gives 6/12 = 0.5, age 100 gives 1, and age 185 gives
		 * (200-185)/30 = 0.5.
		 */
		float density(double now) {
			double a = now - burst;
			if (a < 0 || a > LIFE)
				return 0f;
			return (float) Math.min(Math.min(1.0, a / GROW), Math.min(1.0, (LIFE - a) / FADE));
		}
	}

	private static final List<Cloud> CLOUDS = new ArrayList<>();

	private KidoSekienton() {
	}

	/** Consumes a Sekienton burst cue ({@code kind == 1}, spell {@code "sekienton"}). */
	public static void accept(KidoCuePayload cue) {
		if (cue.kind() != 1 || !"sekienton".equals(cue.spell()))
			return;
		// A repeated cue with the same aim (within 0.01 block, since 1e-4 is a squared distance)
		// and the same burst tick replaces the existing cloud instead of stacking a second one.
		CLOUDS.removeIf(c -> c.centre().distanceToSqr(cue.aim()) < 1.0e-4 && c.burst() == cue.startTick() + BURST);
		CLOUDS.add(new Cloud(cue.aim(), cue.startTick() + BURST, cue.yaw()));
	}

	// =======================================================================
	// SHELLS — red-smoke shells, faded by the cloud's density envelope.
	// =======================================================================

	private static final float[] SMOKE = { 0.55f, 0.07f, 0.06f }; // translucent red-smoke density
	private static final float[] TINT = { 0.85f, 0.12f, 0.08f }; // body tint

	@SubscribeEvent
	public static void submit(SubmitCustomGeometryEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
		if (camera == null) return;
		// Pending Deathdealing clips are baked here, before the empty-list return, so they are
		// baked even when no clouds exist.
		if (DeathdealingBakedClips.hasPending()) {
			DeathdealingBakedClips.bakePending(event.getSubmitNodeCollector(), camera);
		}
		if (CLOUDS.isEmpty()) return;
		// Adding the partial tick makes the envelope and the time value change smoothly between
		// game ticks.
		double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		Iterator<Cloud> it = CLOUDS.iterator();
		while (it.hasNext()) {
			Cloud c = it.next();
			// Clouds are pruned only once they are more than LIFE+1 ticks past burst; clouds whose
			// burst is still ahead are kept and draw nothing.
			if (now - c.burst() > LIFE + 1) { it.remove(); continue; }
			float k = c.density(now);
			// Invisible clouds and clouds more than 128 blocks from the camera (squared
			// comparison) are skipped without being removed.
			if (k <= 0f || c.centre().distanceToSqr(camera.pos) > 128.0 * 128.0) continue;
			double r = Math.toRadians(c.yaw());
			double s = Math.sin(r), co = Math.cos(r);
			// The two basis vectors are perpendicular horizontal unit vectors rotated by the cue
			// yaw; at yaw 0 they are (-1,0,0) and (0,0,-1).
			ZangetsuBankaiVfx.Place place = new ZangetsuBankaiVfx.Place(
					c.centre(), new Vec3(-co, 0, -s), new Vec3(s, 0, -co));
			// Converts age from ticks to seconds at 20 ticks per second.
			float time = (float) ((now - c.burst()) / 20.0);
			// The key is distinct per cloud through its burst tick and floored x/z, and the shell
			// index is appended below.
			String key = "kido_sekienton_" + c.burst() + "_" + (int) Math.floor(c.centre().x) + "_"
					+ (int) Math.floor(c.centre().z) + "_";
			ZangetsuBankaiFx fx = ZangetsuBankaiFx.get();
			for (int i = 0; i < ZangetsuBankaiVfx.smokeShells(); i++) {
				double[] shape = ZangetsuBankaiVfx.cylinderShape("smoke_" + i);
				// The horizontal scale maps the shell's base radius shape[0] to RADIUS and shrinks
				// the inner shells; with 3 shells the factors are 0.75, 0.875 and 1.0. The 0.1
				// floor guards against division by zero, and a missing shape leaves the shell
				// unscaled.
				double sh = shape == null ? 1.0
						: (RADIUS / Math.max(0.1, shape[0])) * (0.75 + 0.25 * i / Math.max(1, ZangetsuBankaiVfx.smokeShells() - 1));
				double sv = shape == null ? 1.0 : (4.199999999999999 / Math.max(0.1, shape[2]));
				// The lambda applies the horizontal scale to x and z and the vertical scale to y
				// of every vertex of the shell.
				ZangetsuBankaiVfx.drawCarrier(event.getSubmitNodeCollector(), camera.pos, place, "smoke_" + i,
						ZangetsuBankaiMaterial.Mode.SMOKE, time, k, (float) fx.shells[i].spin(), 0f,
						TINT, SMOKE, 0, (x, y, z, o) -> { o[0] = x * sh; o[1] = y * sv; o[2] = z * sh; },
						key + i, 44);
			}
		}
	}

	// =======================================================================
	// CAMERA-LOCKED RED VEIL — full-screen dark red fill plus letterbox bars.
	// =======================================================================

	@SubscribeEvent
	public static void registerLayers(RegisterGuiLayersEvent event) {
		// The veil is drawn above vanilla camera overlays.
		event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS, LAYER, KidoSekienton::veil);
	}

	private static void veil(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || CLOUDS.isEmpty() || mc.gameRenderer == null) return;
		Vec3 eye = mc.gameRenderer.mainCamera().position();
		double now = mc.level.getGameTime() + delta.getGameTimeDeltaPartialTick(false);
		// Horizontal falloff only, within a fixed height band around the cloud.
		float best = 0f;
		for (Cloud c : CLOUDS) {
			double dx = eye.x - c.centre().x, dz = eye.z - c.centre().z;
			double dy = eye.y - c.centre().y;
			// The eye counts only within a vertical band from 0.5 below the centre to HEIGHT+0.5
			// above it.
			if (dy < -0.5 || dy > HEIGHT + 0.5) continue;
			double d = Math.sqrt(dx * dx + dz * dz);
			// The edge factor is 0 at RADIUS and reaches 1 one block inside it; for example, d =
			// 5.0 gives 0.4.
			float edge = (float) Math.max(0, Math.min(1, (RADIUS - d) / 1.0));
			best = Math.max(best, edge * c.density(now));
		}
		if (best <= 0.01f) return;
		int w = graphics.guiWidth(), h = graphics.guiHeight();
		// For best = 0.5, the fill alpha is 112 and the bar alpha is 128.
		int a = Math.round(best * 224f);
		int a2 = Math.round(best * 255f);
		graphics.fill(0, 0, w, h, (a << 24) | 0x5A0C0A);
		// Each bar is one sixth of the screen height, at least 8 pixels; for example, h = 480
		// gives 80.
		int band = Math.max(8, h / 6);
		graphics.fill(0, 0, w, band, (Math.min(255, a2) << 24) | 0x2A0606);
		graphics.fill(0, h - band, w, h, (Math.min(255, a2) << 24) | 0x2A0606);
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Clearing on logout keeps clouds from one session out of the next.
		CLOUDS.clear();
	}

}

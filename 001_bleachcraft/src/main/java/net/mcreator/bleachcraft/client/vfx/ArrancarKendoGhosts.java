package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.client.deathdealing.DeathdealingBakedClips;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingDraw;
import net.mcreator.bleachcraft.client.deathdealing.EnhancedHirenkyakuClient;
import net.mcreator.bleachcraft.client.render.item.ZanpakutoCustomRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Draws the Corte del Silencio ghosts: each ghost's baked body as an afterimage, plus a tinted copy of the caster's
 * drawn sword mounted on the body's hand. */
final class ArrancarKendoGhosts {
	/** The baked clip the ghost bodies are sampled from. */
	static final String CLIP = "arrancar_kendo_corte_del_silencio_ghosts";
	private static final double CLIP_SECONDS = 0.40;
	private static final float SCALE = 0.9375F;
	/** Afterimage tint, RGB. */
	private static final float[] TINT = {0.9098039F, 0.14117648F, 0.23529412F};
	/** The age a ghost body holds until it starts dissolving. */
	static final float HOLD_AGE = 0.08F;
	static final float DISSOLVE = 0.32F; // seconds
	private static final int SWORD_ARGB = 0x99FF9CAA;
	/** Grip offsets in item pixels: along the blade, and up onto the palm. */
	static final float GRIP_PX = 4.5F;
	static final float GRIP_UP_PX = 1.5F;
	private static boolean registered;
	private static String debug = "";

	private static final Map<ArrancarKendoClient.Ghost, ItemStack> SWORDS = new WeakHashMap<>();
	private static final Map<ArrancarKendoClient.Ghost, DeathdealingDraw.Mesh[]> BODIES = new WeakHashMap<>();

	private ArrancarKendoGhosts() {
	}

	static void register() {
		// Guards against adding the render listener twice when register is called again.
		if (registered) return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(ArrancarKendoGhosts::submit);
	}

	/** The blade the ghost wields: the caster's drawn sword given the ghost look, cached per ghost. */
	private static ItemStack sword(ArrancarKendoClient.Ghost g) {
		var cached = SWORDS.get(g);
		if (cached != null) return cached;
		var mc = Minecraft.getInstance();
		var drawn = mc.level == null ? ItemStack.EMPTY
				: ArrancarKendoClient.drawnSword(mc.level.getEntity(g.casterId()));
		// An empty result is not cached, so a sword drawn later is still picked up for this ghost.
		if (drawn.isEmpty()) return drawn;
		// Tints the caster's drawn-sword stack with SWORD_ARGB before it is cached as this ghost's
		// blade.
		ZanpakutoCustomRenderer.ghostLook(drawn, SWORD_ARGB);
		SWORDS.put(g, drawn);
		return drawn;
	}

	/** Moves the item from the hand mount onto the grip (pixel offsets), then lays the blade along the hand. */
	static void grip(PoseStack pose) {
		// Pixel offsets divided by 16 become block units: 1.5 px up is 0.09375 and 4.5 px along is
		// 0.28125.
		pose.translate(0.0F, GRIP_UP_PX / 16.0F, GRIP_PX / 16.0F);
		pose.mulPose(Axis.XP.rotationDegrees(-90.0F));
	}

	/** The body's age at {@code secondsPastLand}: held at {@link #HOLD_AGE} before landing, then rising to 1 over
	 * {@link #DISSOLVE} seconds. */
	static float age(double secondsPastLand) {
		// Before landing the age holds at HOLD_AGE; after it, the age climbs linearly. With 0.08
		// and 0.32 s, 0.16 s past landing gives 0.08 + 0.92 × 0.5 = 0.54, and 0.32 s reaches 1,
		// where submit stops drawing the ghost.
		return secondsPastLand < 0.0 ? HOLD_AGE : HOLD_AGE + (1.0F - HOLD_AGE) * (float) (secondsPastLand / DISSOLVE);
	}

	/** Whether the ghost is drawn this frame: it flickers in 25 ms bands for the first 0.1 s, then stays visible. */
	static boolean shown(double secondsPastLand) {
		// Negative times are never shown. In the first 0.1 s the band index floor(t / 0.025)
		// decides visibility: bands 0 and 2 (0–25 ms and 50–75 ms) draw, bands 1 and 3 skip.
		return secondsPastLand >= 0 && (secondsPastLand >= 0.1 || Math.floor(secondsPastLand / 0.025) % 2.0 == 0.0);
	}

	private static void submit(SubmitCustomGeometryEvent event) {
		var mc = Minecraft.getInstance();
		if (mc.level == null || ArrancarKendoClient.ghosts().isEmpty()) return;
		var camera = event.getLevelRenderState().cameraRenderState;
		if (camera == null) return;
		var collector = event.getSubmitNodeCollector();
		// Game ticks plus the partial tick, so the times derived below move smoothly between
		// ticks; dividing by 20 turns ticks into seconds.
		double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		var baked = DeathdealingBakedClips.get(
				DeathdealingBakedClips.ARRANCAR_KENDO_BODY, CLIP, CLIP_SECONDS);
		if (baked == null) {
			// Until the clip is baked nothing is drawn; any pending bake is run with this frame's
			// collector and camera, so ghosts appear on a later frame.
			if (DeathdealingBakedClips.hasPending()) DeathdealingBakedClips.bakePending(collector, camera);
			return;
		}
		var resolver = mc.getItemModelResolver();
		var right = camera.orientation.transform(new Vector3f(1, 0, 0));
		float[] rightArr = {right.x, right.y, right.z};
		float time = (float) (now / 20.0);
		for (var g : ArrancarKendoClient.ghosts()) {
			float age = age((now - g.until()) / 20.0);
			if (age >= 1.0F || !shown((now - g.start()) / 20.0)) continue;
			// The ghost's clip time is clamped into the baked clip's 0–0.40 s range before
			// sampling the mesh and the mount.
			double t = Math.clamp(g.clip(), 0.0, CLIP_SECONDS);
			var layers = BODIES.get(g);
			// The mesh and its inflated shell are sampled once per ghost and reused. Both weak
			// maps drop entries once a ghost is no longer referenced elsewhere.
			if (layers == null) {
				var mesh = baked.sample(t, false);
				// A failed sample is not cached, so it is tried again next frame.
				if (mesh == null) continue;
				layers = new DeathdealingDraw.Mesh[]{mesh, DeathdealingDraw.inflated(mesh, 0.035F)};
				BODIES.put(g, layers);
			}
			var mesh = layers[0];
			// the body is turned 180° from the caster's yaw
			float bodyYaw = (float) Math.toRadians(180.0F - g.yaw());
			EnhancedHirenkyakuClient.afterimage(collector, g.origin(), camera.pos, mesh, layers[1], bodyYaw, age,
					time, TINT, rightArr);
			// Once the ghost passes until() it only dissolves, and the sword lookup and debug text
			// are skipped.
			if (now >= g.until()) continue; // dissolving: no sword
			var at = g.origin().subtract(camera.pos);
			var mount = baked.mount(t); // the hand mount at the same clip time as the mesh
			// Overwritten for every ghost that still holds its sword, so it reflects only the last
			// one drawn.
			debug = describe(mesh, mount, t);
			var shard = sword(g);
			if (mount != null && !shard.isEmpty()) {
				var state = new ItemStackRenderState();
				if (mc.level.getEntity(g.casterId()) instanceof LivingEntity one) {
					resolver.updateForLiving(state, shard, ItemDisplayContext.NONE, one);
				} else {
					resolver.updateForNonLiving(state, shard, ItemDisplayContext.NONE, null);
				}
				if (state.isEmpty()) { debug = debug + " sword no model"; continue; }
				debug = debug + " sword " + BuiltInRegistries.ITEM.getKey(shard.getItem()).getPath();
				var pose = new PoseStack();
				// The pose order must mirror the body: camera-relative origin, body yaw, body
				// scale, then the hand mount and grip. Reordering moves the sword off the hand.
				pose.translate(at.x, at.y, at.z);
				pose.mulPose(Axis.YP.rotation(bodyYaw));
				pose.scale(SCALE, SCALE, SCALE);
				pose.mulPose(mount);
				grip(pose);
				// 15728880 packs full block and sky light, so the sword is not darkened by the
				// scene's lighting.
				state.submit(pose, collector, 15728880 /* full bright */, OverlayTexture.NO_OVERLAY, 0);
			} else {
				debug = debug + " sword " + (mount == null ? "no hand" : "none held");
			}
		}
	}

	/** The last ghost's body bounds and sword mount, for debugging. */
	static String debug() {
		return debug;
	}

	/** The body's bounding box plus the mount's origin and its +y direction. */
	private static String describe(DeathdealingDraw.Mesh mesh, Matrix4f mount, double t) {
		float[] p = mesh.positions();
		float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
		// Starting lo at the float maximum and hi at its negative lets the first vertex set both.
		// With no vertices the bounds stay at these extremes.
		float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		for (int v = 0; v < mesh.vertices(); v++) for (int a = 0; a < 3; a++) {
			lo[a] = Math.min(lo[a], p[v * 3 + a]);
			hi[a] = Math.max(hi[a], p[v * 3 + a]);
		}
		String body = String.format(Locale.ROOT,
				"body x %.2f..%.2f y %.2f..%.2f z %.2f..%.2f", lo[0], hi[0], lo[1], hi[1], lo[2], hi[2]);
		if (mount == null) return "ghost@" + t + " " + body + " hand none";
		var o = mount.transformPosition(new Vector3f());
		var up = mount.transformDirection(new Vector3f(0, 1, 0));
		return String.format(Locale.ROOT,
				"ghost@%.2f %s hand %.2f %.2f %.2f up %.2f %.2f %.2f", t, body, o.x, o.y, o.z, up.x, up.y, up.z);
	}
}

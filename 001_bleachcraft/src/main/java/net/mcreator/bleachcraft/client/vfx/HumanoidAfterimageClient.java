/*
 * Keeps up to sixteen still-posed humanoid afterimages from network payloads and draws each one
 * every frame until its life ends. accept registers the listeners on first use, stores a Ghost
 * with its spawn tick and tint, and requests the baked clip early. submit runs on each
 * custom-geometry event: it bakes pending clips, ages and culls ghosts, samples each baked body
 * mesh at the ghost's fixed clip time and hands it to the afterimage drawer. Sources are cached
 * per animation file and body variant, and all ghosts are dropped on logout or when no level is
 * loaded.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.cache.model.GeoBone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.deathdealing.DeathdealingBakedClips;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingDraw;
import net.mcreator.bleachcraft.client.deathdealing.EnhancedHirenkyakuClient;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerAssetCatalog;
import net.mcreator.bleachcraft.network.HumanoidAfterimagePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/** Client owner of still-posed humanoid afterimages, each drawn from a fixed clip sample. */
public final class HumanoidAfterimageClient {
	/**
	 * HELD_AGE is the age value a ghost keeps during its hold phase.
	 */
	static final int MAX = 16; static final float HELD_AGE = .04F;
	private record Ghost(Vec3 feet, float yaw, boolean female, String clip, double clipSeconds,
		double clipLength, double born, float hold, float life, float[] tint) {}
	/**
	 * Oldest first: accept removes from the front when full, and submit walks in insertion order.
	 */
	private static final List<Ghost> GHOSTS = new ArrayList<>();
	private static final Map<String, DeathdealingBakedClips.Source> SOURCES = new HashMap<>();
	/**
	 * Set by the first accept so the listeners are added only once.
	 */
	private static boolean registered;

	private HumanoidAfterimageClient() {}
	public static void accept(HumanoidAfterimagePayload payload) {
		register();
		Minecraft mc = Minecraft.getInstance();
		// Payloads are dropped when there is no level, the clip name is empty or the feet position
		// is not finite.
		if (mc.level == null || payload.clip().isEmpty() || !payload.feet().isFinite()) return;
		while (GHOSTS.size() >= MAX) GHOSTS.removeFirst();
		// Palette 0xRRGGBB becomes red, green and blue fractions; 0x80FF00 gives {0.502, 1, 0}.
		int c = payload.palette(); float[] tint = {(c >> 16 & 255) / 255F, (c >> 8 & 255) / 255F, (c & 255) / 255F};
		// born holds the level's game tick, against which submit measures the ghost's age.
		Ghost ghost = new Ghost(payload.feet(), payload.yaw(), payload.female(), payload.clip(), payload.clipSeconds(),
			payload.clipLength(), mc.level.getGameTime(), payload.holdSeconds(), payload.lifeSeconds(), tint);
		GHOSTS.add(ghost);
		// Warm the baked clip this afterimage will draw.
		DeathdealingBakedClips.get(source(ghost.female(), ghost.clip()), ghost.clip(), ghost.clipLength());
	}
	public static int live() { return GHOSTS.size(); }
	private static void register() { if (registered) return; registered = true;
		NeoForge.EVENT_BUS.addListener(HumanoidAfterimageClient::submit);
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> GHOSTS.clear()); }

	static Identifier animation(String clip) {
		// Maps a clip name to the animation file that holds it; more specific prefixes are checked first.
		if (clip.startsWith("yume_")) return id("player_yume");
		if (clip.startsWith("kido_")) return id("player_kido");
		if (clip.startsWith("arrancar_kendo_")) return HumanoidPlayerAssetCatalog.ARRANCAR_KENDO_ANIMATION;
		if (clip.startsWith("kendo_")) return HumanoidPlayerAssetCatalog.KENDO_ANIMATION;
		if (clip.startsWith("senbon_")) return HumanoidPlayerAssetCatalog.SENBONZAKURA_ANIMATION;
		if (clip.startsWith("hyorin_")) return HumanoidPlayerAssetCatalog.HYORINMARU_ANIMATION;
		if (clip.equals("katana_zangetsu_bankai")) return id("player_zangetsu_bankai");
		if (clip.startsWith("zangetsu_")) return HumanoidPlayerAssetCatalog.ZANGETSU_ANIMATION;
		if (clip.startsWith("uryu_bow_")) return HumanoidPlayerAssetCatalog.QUINCY_BOW_ANIMATION;
		if (clip.startsWith("heilig_")) return id("player_heilig");
		if (clip.startsWith("ginto_")) return id("player_ginto");
		if (HumanoidPlayerAssetCatalog.RES_RELEASE_CLIPS.contains(clip)) return HumanoidPlayerAssetCatalog.RES_RELEASE_ANIMATION;
		if (HumanoidPlayerAssetCatalog.TIBURON_CLIPS.contains(clip)) return HumanoidPlayerAssetCatalog.TIBURON_ANIMATION;
		if (HumanoidPlayerAssetCatalog.PANTERA_CLIPS.contains(clip)) return HumanoidPlayerAssetCatalog.PANTERA_ANIMATION;
		if (HumanoidPlayerAssetCatalog.HOLLOW_ARTS_CLIPS.contains(clip)) return HumanoidPlayerAssetCatalog.HOLLOW_ARTS_ANIMATION;
		if (HumanoidPlayerAssetCatalog.LOS_LOBOS_CLIPS.contains(clip)) return HumanoidPlayerAssetCatalog.LOS_LOBOS_ANIMATION;
		return HumanoidPlayerAssetCatalog.ANIMATION;
	}
	private static DeathdealingBakedClips.Source source(boolean female, String clip) {
		Identifier animation = animation(clip);
		// The key joins the animation path with _f or _m, so each animation file gets one Source
		// per body variant.
		String key = "humanoid_afterimage_" + animation.getPath() + (female ? "_f" : "_m");
		return SOURCES.computeIfAbsent(key, k -> new DeathdealingBakedClips.Source(k, HumanoidPlayerAssetCatalog.bodyRuntimeModel(female),
			HumanoidPlayerAssetCatalog.bodyTexture(female, false), animation, HumanoidAfterimageClient::kept));
	}
	/**
	 * Rejects a bone if it or any ancestor has a name starting with bipedHeadwear, found by
	 * walking the parent chain.
	 */
	private static boolean kept(GeoBone bone) { for (GeoBone b = bone; b != null; b = b.parent()) if (b.name().startsWith("bipedHeadwear")) return false; return true; }
	private static void submit(SubmitCustomGeometryEvent event) {
		Minecraft mc = Minecraft.getInstance(); if (mc.level == null) { GHOSTS.clear(); return; }
		CameraRenderState camera = event.getLevelRenderState().cameraRenderState; if (camera == null) return;
		SubmitNodeCollector collector = event.getSubmitNodeCollector();
		// Clips requested in accept are baked here, even when no ghost is live.
		if (DeathdealingBakedClips.hasPending()) DeathdealingBakedClips.bakePending(collector, camera);
		if (GHOSTS.isEmpty()) return;
		// now is in ticks with the partial tick added, so ages move smoothly between ticks.
		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false); double now = mc.level.getGameTime() + partial;
		float time = DeathdealingDraw.time(partial);
		// Camera right vector in world space, used by the afterimage drawer.
		Vector3f r = camera.orientation.transform(new Vector3f(1, 0, 0)); float[] right = {r.x, r.y, r.z};
		for (Iterator<Ghost> it = GHOSTS.iterator(); it.hasNext(); ) {
			Ghost g = it.next(); double seconds = (now - g.born()) / 20;
			// Ghosts past their life, or more than a second ahead of now (as when game time moves
			// backwards), are removed; ones less than a second ahead are kept but not drawn yet.
			if (seconds > g.life() || seconds < -1) { it.remove(); continue; } if (seconds < 0) continue;
			DeathdealingBakedClips.Baked baked = DeathdealingBakedClips.get(source(g.female(), g.clip()), g.clip(), g.clipLength());
			DeathdealingDraw.Mesh body = baked == null ? null : baked.sample(g.clipSeconds(), false);
			// Skips the ghost until its clip is baked and yields a sample.
			if (body == null) continue;
			// Age stays at HELD_AGE through the hold, then ramps linearly to 1 over the remaining
			// life, dividing by at least .05 s; hold .2, life 1 and seconds .6 give .04 + .96 * .4
			// / .8 = .52.
			float age = seconds < g.hold() ? HELD_AGE : HELD_AGE + (1 - HELD_AGE) * (float) ((seconds - g.hold()) / Math.max(.05F, g.life() - g.hold()));
			// Yaw in degrees becomes a facing angle in radians, turned 180 degrees.
			float facing = (float) Math.toRadians(180 - g.yaw());
			EnhancedHirenkyakuClient.afterimage(collector, g.feet(), camera.pos, body, DeathdealingDraw.inflated(body, .035F), facing, Math.min(1, age), time, g.tint(), right);
		}
	}
	private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("bleachcraft", path); }
}

package net.mcreator.bleachcraft.client.deathdealing;

import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBereichTimeline;
import net.mcreator.bleachcraft.ability.deathdealing.HassheinForm;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.ginto.GintoProps;
import net.mcreator.bleachcraft.client.ginto.GintoVfxObject;
import net.mcreator.bleachcraft.client.ginto.GintoVfxRenderer;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The Hasshein wings drawn over the Vollstandig Deathdealing prop: the base model in the galaxy
 * material, plus the Hasshein additions model, whose clip is paced by the owner's Gift Bereich
 * zone cutscene clock or by the held Hasshein form, and dissolved once both are gone.
 */
public final class HassheinWings {

	// ---- locators ---------------------------------------------------------------------------

	public static final String BASE_NAME = "vollstandig_deathdealing";
	static final GintoModel BASE = GintoModel.of(BASE_NAME, null, GeckoMaterialLayers.Mode.REIATSU, Map.of(),
			Set.of(GeckoMaterialLayers.Mode.REIATSU));
	static final GintoModel ADDITIONS = GintoModel.of("deathdealing_hasshein_wings", null,
			GeckoMaterialLayers.Mode.REIATSU, Map.of(), Set.of(GeckoMaterialLayers.Mode.REIATSU));

	private static final HassheinGalaxyRenderer BASE_RENDERER = new HassheinGalaxyRenderer(BASE);
	private static final HassheinGalaxyRenderer ADDITIONS_RENDERER = new HassheinGalaxyRenderer(ADDITIONS);

	private static final String BODY = "bipedBody";

	private static final String HEAD = "bipedHead";
	/**
	 * A wing bone, with or without the additions' {@code gw_} prefix. Group 1 is the side, group 2
	 * marks the segment.
	 */
	private static final java.util.regex.Pattern PART =
			java.util.regex.Pattern.compile("^(?:gw_)?wing_(right|left)(_segment)?");
	/** The base model's wing discs, hidden while the additions are worn. */
	private static final java.util.regex.Pattern BASE_DISC =
			java.util.regex.Pattern.compile(".*_disc_[dcba]$");

	private static final String FORM = "deathdealing_hasshein_wings_form";
	private static final String IDLE = "deathdealing_hasshein_wings_idle";
	private static final String DISSOLVE = "deathdealing_hasshein_wings_dissolve";
	private static final double IDLE_LEN = 2.4;
	private static final double DISSOLVE_LEN = 0.6;

	private static final Map<Integer, Wearer> WEARERS = new HashMap<>();

	/**
	 * The outline layer a bone belongs to: side plus main/segment for wing bones, one shared layer
	 * for the halo, otherwise the bone itself.
	 */
	static String layerOf(String bone) {
		var m = PART.matcher(bone);
		if (m.find()) {
			return m.group(1) + (m.group(2) != null ? ":segment" : ":main");
		}
		return bone.startsWith("gw_halo") || bone.startsWith("halo") ? "halo" : bone;
	}

	/** Whether this prop is the Vollstandig Deathdealing base model. */
	public static boolean handles(GintoProps.Prop prop) {
		return prop != null && prop.model() != null && BASE_NAME.equals(prop.model().name());
	}

	/**
	 * What the picture needs about the wearer this frame, computed once.
	 *
	 * @param time          the reiatsu shader's clock
	 * @param hideBaseDiscs whether the base model's wing discs are hidden
	 * @param haloForm      how much of the base halo is shown on the head, 0 to 1
	 */
	public record Wear(int id, float[] reiatsu, float[] outlineGlow, float time, Vec3 origin, float yaw,
			String addClip, double addSeconds, boolean addLoop, boolean hideBaseDiscs, float haloForm,
			Wearer wearer) {
	}

	/** A wearer's wings: the additions' animated object, the ridden pose and the render jobs. */
	static final class Wearer {
		final GintoVfxObject additions = new GintoVfxObject();
		/** The base wing bones' last pose, copied onto the additions' twins. */
		final Map<String, float[]> pose = new HashMap<>();
		final Map<String, HassheinGalaxyRenderer.Job> jobs = new HashMap<>();
		/** When the wings started dissolving, in seconds, or NaN while they are held. */
		double endedAt = Double.NaN;
		/** Whether the wings were shown and still need their dissolve. */
		boolean gbd;
		/** The last game tick this wearer was seen. */
		long lastFrame;

		HassheinGalaxyRenderer.Job job(String key) {
			return jobs.computeIfAbsent(key, k -> new HassheinGalaxyRenderer.Job());
		}
	}

	/**
	 * The wearer's state for this frame, or {@code null} when the reiatsu shader is off or the
	 * player is not in a client level.
	 */
	public static Wear wear(AbstractClientPlayer player, float partial) {
		if (!ReiatsuShaderClient.isActive() || !(player.level() instanceof ClientLevel level)) {
			return null;
		}
		int id = player.getId();
		// One Wearer per entity id, kept across frames so pose, jobs and dissolve state persist;
		// stale ones are pruned in zone().
		Wearer w = WEARERS.computeIfAbsent(id, k -> new Wearer());
		w.lastFrame = level.getGameTime();
		float[] reiatsu = DeathdealingLook.reiatsu(player);
		float[] glow = DeathdealingLook.tinted("HASSHEIN_LOOK", "outline_glow", reiatsu);
		float time = DeathdealingRender.clock(level, partial);
		Vec3 origin = new Vec3(Mth.lerp(partial, player.xo, player.getX()),
				Mth.lerp(partial, player.yo, player.getY()), Mth.lerp(partial, player.zo, player.getZ()));
		float yaw = (float) -Math.toRadians(Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot));
		// Game ticks plus partial tick, in seconds at 20 ticks per second.
		double now = (level.getGameTime() + partial) / 20.0;
		GiftBereichZoneEntity zone = zone(level, player.getUUID());
		String clip = null;
		double seconds = 0;
		boolean loop = false;
		boolean hideDiscs = false;
		float haloForm = 1f;
		float[] haloOut = DeathdealingLayout.nums("HASSHEIN_CUTSCENE", "form.halo_out", 1.7f, 2.45f);
		float[] additions = DeathdealingLayout.nums("HASSHEIN_CUTSCENE", "form.additions", 2.45f, 3.55f);
		// Floored at 0.05 s so a layout with additions end at or before start still gives a
		// positive form length.
		double formLen = Math.max(0.05, additions[1] - additions[0]);
		boolean form = HassheinForm.isActive(player);
		long end = zone == null ? -1 : zone.getEndTime();
		double tcs = zone == null ? Double.NaN
				: zone.ageSeconds(partial) - GiftBereichTimeline.cutsceneStart();
		// A zone with an end time is ending, not running, so it falls through to the dissolve
		// branch even while the player still holds the form check below.
		if (zone != null && end < 0 && tcs >= 0) {
			/* The zone's cutscene is running: the form clip, then the idle loop, while the halo
			 * fades out over the form.halo_out window. */
			w.gbd = true;
			w.endedAt = Double.NaN;
			// Time into the additions window, floored at 0 so the form clip holds its first frame
			// before additions[0]. With defaults 2.45 to 3.55, tcs 3.0 gives 0.55 s of the 1.1 s
			// form clip.
			double at = Math.max(0, tcs - additions[0]);
			if (at < formLen) {
				clip = FORM;
				seconds = at;
			} else {
				clip = IDLE;
				// Idle time starts at 0 when the form clip ends; tcs 5.0 gives (2.55 - 1.1) % 2.4
				// = 1.45 s.
				seconds = (at - formLen) % IDLE_LEN;
				loop = true;
			}
			hideDiscs = true;
			// Halo stays full before halo_out starts, is gone after it ends, and eases out in
			// between; with 1.7 to 2.45, tcs 2.075 is halfway, smooth(0.5) = 0.5, so haloForm 0.5.
			haloForm = tcs < haloOut[0] ? 1f
					: tcs >= haloOut[1] ? 0f : 1f - smooth((float) ((tcs - haloOut[0]) / Math.max(0.05, haloOut[1] - haloOut[0])));
		} else if (form) {
			/* The Hasshein form is held: idle loop, no halo. */
			w.gbd = true;
			w.endedAt = Double.NaN;
			clip = IDLE;
			// The held form has no start time, so the idle loop runs on the world clock; tcs is
			// not used here.
			seconds = now % IDLE_LEN;
			loop = true;
			hideDiscs = true;
			haloForm = 0f;
		} else if (w.gbd) {
			if (Double.isNaN(w.endedAt)) {
				// Dissolve starts at the zone's end tick in seconds, but never more than 0.3 s in
				// the past, so a zone that ended long ago still shows most of the dissolve; with
				// no end time it starts now.
				w.endedAt = end >= 0 ? Math.max(end / 20.0, now - 0.3) : now;
			}
			double d = Math.max(0, now - w.endedAt);
			if (d < DISSOLVE_LEN) {
				clip = DISSOLVE;
				seconds = d;
				hideDiscs = true;
				/* The halo comes back in while the wings dissolve. */
				haloForm = smooth((float) (d / DISSOLVE_LEN));
			} else if (zone == null || end >= 0) {
				w.gbd = false;
			}
		}
		return new Wear(id, reiatsu, glow, time, origin, yaw, clip, seconds, loop, hideDiscs, haloForm, w);
	}

	/** Smoothstep of x clamped to 0-1, so the halo settles rather than falls. */
	private static float smooth(float x) {
		x = Math.max(0f, Math.min(1f, x));
		return x * x * (3f - 2f * x);
	}

	/** Live zones by owner, rebuilt at most once per game tick and level. */
	private static final Map<UUID, GiftBereichZoneEntity> ZONES = new HashMap<>();
	private static long zonesAt = Long.MIN_VALUE;
	private static ClientLevel zonesLevel;

	private static GiftBereichZoneEntity zone(ClientLevel level, UUID owner) {
		long t = level.getGameTime();
		// The zone map and the wearer pruning run once per game tick per level; switching level
		// also forces a rebuild.
		if (level != zonesLevel || t != zonesAt) {
			zonesLevel = level;
			zonesAt = t;
			ZONES.clear();
			for (Entity e : level.entitiesForRendering()) {
				// Removed zones and zones without an owner are skipped; if an owner has several
				// zones, the last one iterated wins.
				if (e instanceof GiftBereichZoneEntity z && !z.isRemoved() && z.getOwnerUUID() != null) {
					ZONES.put(z.getOwnerUUID(), z);
				}
			}
			/* Drop wearers not seen for more than 200 ticks. */
			WEARERS.values().removeIf(w -> t - w.lastFrame > 200);
		}
		return ZONES.get(owner);
	}

	/** Forget every wearer and the zone cache. */
	public static void clear() {
		WEARERS.clear();
		ZONES.clear();
		// Clearing the level forces the next zone() call to rebuild even if the game time matches
		// zonesAt.
		zonesLevel = null;
	}

	// ---- submit -----------------------------------------------------------------------------

	/**
	 * Paint the wings for one part: the base model first (on the head only while the halo shows),
	 * then the additions when a clip is playing. Nothing is drawn in the shadow pass.
	 */
	public static void render(GintoProps.Prop prop, Wear wear, GintoProps.Context context, PoseStack stack,
			SubmitNodeCollector tasks, CameraRenderState camera) {
		if (!ReiatsuRenderBridge.shouldRender() || SenbonzakuraMaterials.renderingShadowPass()) {
			return;
		}
		GintoVfxRenderer.Frame frame = prop.frame().apply(context);
		if (frame == null) {
			return;
		}
		Wearer w = wear.wearer();
		String group = frame.group() == null ? BODY : frame.group();
		boolean head = HEAD.equals(group);
		ReiatsuRenderContext ctx = DeathdealingRender.context();
		boolean gui = ctx == ReiatsuRenderContext.GUI;
		// Jobs are keyed per bone group and per GUI versus world, so a GUI draw does not overwrite
		// the world draw's recordings in the same frame.
		String suffix = "|" + group + (gui ? "|gui" : "");
		// On the head, the base model is drawn only while some of the halo remains.
		if (!head || wear.haloForm() > 0f) {
			HassheinGalaxyRenderer.Job job = w.job("base" + suffix);
			job.reset();
			job.layerOf = HassheinWings::layerOf;
			boolean hideDiscs = wear.hideBaseDiscs();
			job.hide = name -> hideDiscs && BASE_DISC.matcher(name).matches();
			/* The base pass records the wing pose the additions then copy. */
			job.adjust = head ? null : snapshots -> readPose(snapshots, w.pose);
			if (record(BASE_RENDERER, job, prop.object(), frame, context, stack, tasks, camera)) {
				float form = head ? wear.haloForm() : 1f;
				// The outline is drawn only when the base is fully formed.
				submit(job, BASE.texture(), wear, form, stack, tasks, camera, ctx, form >= 1f);
			}
		}
		if (wear.addClip() != null) {
			HassheinGalaxyRenderer.Job job = w.job("add" + suffix);
			job.reset();
			job.layerOf = HassheinWings::layerOf;
			job.hide = name -> false;
			job.adjust = head ? null : snapshots -> writePose(snapshots, w.pose);
			GintoVfxRenderer.Frame f = new GintoVfxRenderer.Frame(wear.addClip(), wear.addSeconds(), wear.addLoop(),
					null, 0, false, null, null, null, frame.mount(), frame.look(), null, 1f, 15728880, 0, group, null);
			if (record(ADDITIONS_RENDERER, job, w.additions, f, context, stack, tasks, camera)) {
				submit(job, ADDITIONS.texture(), wear, 1f, stack, tasks, camera, ctx, true);
			}
		}
	}

	/**
	 * Run one model through its renderer into the job's recorders; true when at least one quad
	 * was recorded.
	 */
	private static boolean record(HassheinGalaxyRenderer renderer, HassheinGalaxyRenderer.Job job,
			GintoVfxObject object, GintoVfxRenderer.Frame frame, GintoProps.Context context, PoseStack stack,
			SubmitNodeCollector tasks, CameraRenderState camera) {
		renderer.job = job;
		try {
			GeoRenderState state = renderer.fillRenderState(object, frame, renderer.createRenderState(object, frame),
					context.partial());
			// The renderer draws into a fresh stack holding only the caller's top pose, so its
			// pushes and pops cannot unbalance the caller's stack.
			PoseStack copy = new PoseStack();
			copy.last().set(stack.last());
			renderer.performRenderPass(state, copy, tasks, camera);
		} finally {
			// The job is detached even when rendering throws, so a later pass cannot record into a
			// stale job.
			renderer.job = null;
		}
		// Fewer than four vertices means not even one quad was recorded, so submit() would draw
		// nothing.
		return job.geometry.count >= 4;
	}

	/** Store the base wing bones' rotation, translation and scale. */
	private static void readPose(BoneSnapshots snapshots, Map<String, float[]> out) {
		for (String name : RIDDEN) {
			snapshots.get(name).ifPresent(s -> {
				// Nine floats per bone: rotation xyz, translation xyz, scale xyz, in that order;
				// writePose reads the same layout.
				float[] p = out.computeIfAbsent(name, k -> new float[9]);
				p[0] = s.getRotX();
				p[1] = s.getRotY();
				p[2] = s.getRotZ();
				p[3] = s.getTranslateX();
				p[4] = s.getTranslateY();
				p[5] = s.getTranslateZ();
				p[6] = s.getScaleX();
				p[7] = s.getScaleY();
				p[8] = s.getScaleZ();
			});
		}
	}

	/** Apply the stored pose to the additions' {@code gw_} twins of the base wing bones. */
	private static void writePose(BoneSnapshots snapshots, Map<String, float[]> pose) {
		for (String name : RIDDEN) {
			float[] p = pose.get(name);
			if (p == null) {
				/* Nothing recorded yet: the file's own pose stays. */
				continue;
			}
			// Only bones present in the additions under the gw_ prefix are posed; missing ones are
			// skipped.
			snapshots.get("gw_" + name).ifPresent(s -> s.setRotation(p[0], p[1], p[2])
			.setTranslation(p[3], p[4], p[5]).setScale(p[6], p[7], p[8]));
		}
	}

	/** The base wing bones whose pose the additions ride. */
	private static final String[] RIDDEN = {"wing_right", "wing_right_disc_d", "wing_right_disc_c",
			"wing_right_disc_b", "wing_right_disc_a", "wing_left", "wing_left_disc_d",
			"wing_left_disc_c", "wing_left_disc_b", "wing_left_disc_a"};

	private static void submit(HassheinGalaxyRenderer.Job job, Identifier atlas, Wear wear, float form,
			PoseStack stack, SubmitNodeCollector tasks, CameraRenderState camera, ReiatsuRenderContext ctx, boolean outline) {
		HassheinPartOutline.Recorder g = job.geometry;
		HassheinPartOutline.Recorder r = job.rest;
		int count = g.count;
		if (count < 4) {
			return;
		}
		boolean rest = job.hasRest;
		boolean gui = ctx == ReiatsuRenderContext.GUI;
		Matrix4f anchor = stack.last().pose();
		float scale = 1f;
		float ox;
		float oy;
		float oz;
		double distanceSq;
		if (gui) {
			/* In the GUI the origin is the pose's translation and the scale its x axis length. */
			ox = anchor.m30();
			oy = anchor.m31();
			oz = anchor.m32();
			// 0.9375 is the same factor passed to replayRest; dividing by it makes a pose of
			// exactly that x axis length read as scale 1. Floored at 0.001 so later divisions by
			// scale stay finite.
			scale = Math.max(0.001f, (float) Math.sqrt(anchor.m00() * anchor.m00() + anchor.m01() * anchor.m01()
					+ anchor.m02() * anchor.m02()) / 0.9375F);
			// GUI draws use distance 0 for ordering.
			distanceSq = 0;
		} else {
			Vec3 cam = camera.pos;
			ox = (float) (wear.origin().x - cam.x);
			oy = (float) (wear.origin().y - cam.y);
			oz = (float) (wear.origin().z - cam.z);
			distanceSq = ox * ox + oy * oy + oz * oz;
		}
		float[] formCentre = {0, 0, 0};
		DeathdealingMaterial.Builder builder = DeathdealingLook
				.galaxy((pose, consumer) -> {
					if (rest) {
						DeathdealingRender.replayRest(consumer, g.xyz, g.uv, g.normal, r.xyz,
								0.9375F, 0, count, -1);
					} else {
						DeathdealingRender.replay(consumer, g.xyz, g.uv, g.normal, 0, count, -1);
					}
				}, atlas, 0, wear.time(),
				1.0f, Math.min(1f, form), ox, oy, oz, wear.yaw(), formCentre, 0.75f, false, wear.reiatsu(),
				new float[]{1, 1, 1}, 0f);
		/* While forming, the dissolve sweeps from the vertex farthest from the recording's centroid. */
		if (form < 1f) {
			// A rest-pose recording sweeps in rest space scaled like its replay; otherwise the
			// sweep is taken from the posed geometry relative to the wearer and turned by yaw.
			float[] sweep = rest ? restSweep(r, count, 0.9375F)
					: sweep(g, 0, count, ox, oy, oz, wear.yaw(), scale);
			builder.set(2, sweep[0], sweep[1], sweep[2], sweep[3]);
		}
		/* Scaled GUI draws divide the look's distances by the GUI scale. */
		if (scale != 1f && !rest) {
			float[] look = DeathdealingLayout.nums("HASSHEIN_LOOK", "look", 1.6f, 0.05f, 9f, 0.93f);
			builder.set(11, look[0] / scale, look[1], look[2] / scale, look[3]);
		}
		// GUI draws do not write scene depth.
		DeathdealingMaterial material = builder.writesSceneDepth(!gui).bridgeDepthPrepass(true).build();
		tasks.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
				new ReiatsuSubmitNode(DeathdealingRender.identity(), atlas, DeathdealingRender.state(wear.outlineGlow()), ctx, material,
						distanceSq, "hasshein_galaxy|" + atlas));
		/* The outline, per layer, only for fully formed parts outside the GUI. */
		if (outline && !gui && HassheinPartOutline.accepting()) {
			// Each layer covers the vertex range layerStart to layerEnd in the shared geometry
			// recording.
			for (int l = 0; l < job.layerCount(); l++) {
				HassheinPartOutline.submit(wear.id(), job.layers.get(l), atlas, g.xyz, g.uv, job.layerStart[l],
						job.layerEnd[l] - job.layerStart[l], wear.outlineGlow(), distanceSq);
			}
		}
	}

	/**
	 * The dissolve's start and reach over the rest-pose recording: the vertex farthest from the
	 * centroid and the largest distance from it, both scaled by {@code rested}.
	 */
	private static float[] restSweep(HassheinPartOutline.Recorder r, int count, float rested) {
		double cx = 0;
		double cy = 0;
		double cz = 0;
		// Floored at 1 only to avoid dividing by zero; submit() never calls this with fewer than 4
		// vertices.
		int n = Math.max(1, count);
		for (int v = 0; v < count; v++) {
			cx += r.xyz[v * 3];
			cy += r.xyz[v * 3 + 1];
			cz += r.xyz[v * 3 + 2];
		}
		cx /= n;
		cy /= n;
		cz /= n;
		// The first vertex farthest from the centroid is the start; best starts at -1 so vertex 0
		// is taken even if all lie on the centroid.
		int far = 0;
		double best = -1;
		for (int v = 0; v < count; v++) {
			double dx = r.xyz[v * 3] - cx;
			double dy = r.xyz[v * 3 + 1] - cy;
			double dz = r.xyz[v * 3 + 2] - cz;
			double d = dx * dx + dy * dy + dz * dz;
			if (d > best) {
				best = d;
				far = v;
			}
		}
		float ax = r.xyz[far * 3];
		float ay = r.xyz[far * 3 + 1];
		float az = r.xyz[far * 3 + 2];
		double reach = 0;
		for (int v = 0; v < count; v++) {
			double dx = r.xyz[v * 3] - ax;
			double dy = r.xyz[v * 3 + 1] - ay;
			double dz = r.xyz[v * 3 + 2] - az;
			reach = Math.max(reach, Math.sqrt(dx * dx + dy * dy + dz * dz));
		}
		// Reach gets 0.1 so the sweep slightly overshoots the farthest vertex and fully covers it.
		return new float[]{ax * rested, ay * rested, az * rested, (float) reach * rested + 0.1f};
	}

	/**
	 * The dissolve's start and reach over the recorded geometry: the vertex farthest from the
	 * centroid, relative to the origin and turned by the body yaw, and the largest distance from it.
	 */
	private static float[] sweep(HassheinPartOutline.Recorder g, int from, int to, float ox, float oy, float oz,
			float yaw, float scale) {
		double cx = 0;
		double cy = 0;
		double cz = 0;
		int n = Math.max(1, to - from);
		for (int v = from; v < to; v++) {
			cx += g.xyz[v * 3];
			cy += g.xyz[v * 3 + 1];
			cz += g.xyz[v * 3 + 2];
		}
		cx /= n;
		cy /= n;
		cz /= n;
		int far = from;
		double best = -1;
		for (int v = from; v < to; v++) {
			double dx = g.xyz[v * 3] - cx;
			double dy = g.xyz[v * 3 + 1] - cy;
			double dz = g.xyz[v * 3 + 2] - cz;
			double d = dx * dx + dy * dy + dz * dz;
			if (d > best) {
				best = d;
				far = v;
			}
		}
		float ax = g.xyz[far * 3];
		float ay = g.xyz[far * 3 + 1];
		float az = g.xyz[far * 3 + 2];
		double reach = 0;
		for (int v = from; v < to; v++) {
			double dx = g.xyz[v * 3] - ax;
			double dy = g.xyz[v * 3 + 1] - ay;
			double dz = g.xyz[v * 3 + 2] - az;
			reach = Math.max(reach, Math.sqrt(dx * dx + dy * dy + dz * dz));
		}
		// The start is made relative to the wearer's origin and rotated by -yaw around y, into the
		// body's frame.
		float vx = ax - ox;
		float vy = ay - oy;
		float vz = az - oz;
		float c = (float) Math.cos(-yaw);
		float s = (float) Math.sin(-yaw);
		// The 0.1 margin is scaled by the GUI scale here, while reach itself is left in recorded
		// units.
		return new float[]{c * vx + s * vz, vy, -s * vx + c * vz, (float) reach + 0.1f * scale};
	}

}

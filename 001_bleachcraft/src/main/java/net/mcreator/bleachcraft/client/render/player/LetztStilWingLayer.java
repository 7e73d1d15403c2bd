/*
 * Draws the Letzt Stil wings on a player as ribbon geometry anchored to the body bone.
 * addRenderData samples the wing into a Capture stored on the render state. The body-bone callback
 * from addPerBoneRender then copies the posed body matrix into that same Capture. submitRenderTask
 * runs last: it builds every ribbon and shard vertex with ribbons() and submits them either as a
 * reiatsu shader node or, through fallback(), as baked-colour lightning geometry. If no Capture
 * exists or its body matrix was never set, nothing is submitted.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoLetztStilMath;
import net.mcreator.bleachcraft.client.ginto.GintoLetztStilClient;
import net.mcreator.bleachcraft.client.ginto.LetztStilWingLook;
import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneResources;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.render.reiatsu.LetztStilWingMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the Letzt Stil wings as a render layer attached to the body bone.
 * The body bone's render matrix is captured per pass and the wing frame is
 * built from it at the right-shoulder pivot.
 *
 * Geometry: 36 strands x 16 segments x 2 ribbon widths (strand + glow),
 * plus 48 star shards; in first person, points near the eye fade out.
 * Vertex colours come from {@link LetztStilWingLook}.
 */
public final class LetztStilWingLayer extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
	/**
	 * Keys the per-frame Capture on the render state; when it is absent, both later stages do
	 * nothing.
	 */
	private static final DataTicket<Capture> CAPTURE = DataTicket.create("bleachcraft_letzt_stil_wing", Capture.class);

	/** Submit ordering for the wing geometry. */
	static final int ORDER = 102;
	/**
	 * Name of the bone whose callback supplies the body matrix for the wing frame.
	 */
	static final String BODY = "bipedBody";

	/** System property that forces the baked-vertex lightning fallback even
	 * when the shader is active. */
	public static final String FORCE_FALLBACK = "bleachcraft.letztStilWingFallback";

	/**
	 * Supplies the render channel that the shared LichtSchildLayer.shows gate checks.
	 */
	private final HumanoidPlayerRenderInstance renderInstance;

	LetztStilWingLayer(HumanoidPlayerGeoRenderer renderer, HumanoidPlayerRenderInstance renderInstance) {
		super(renderer);
		this.renderInstance = renderInstance;
	}

	/** Render-state data: the sampled wing and the captured body matrix. */
	static final class Capture {
		final GintoLetztStilClient.Wing wing;
		/**
		 * Stays null until the body bone's callback runs; submitRenderTask skips the wing while it
		 * is null.
		 */
		Matrix4f body;

		Capture(GintoLetztStilClient.Wing wing) {
			this.wing = wing;
		}
	}

	@Override
	public void addRenderData(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player, HumanoidPlayerGeoRenderState state, float partialTick) {
		// Same gate as the Licht Schild: nothing is added on the preview channel or while a
		// colour-texture override is set.
		if (!LichtSchildLayer.shows(renderInstance.channel(), RenderSystem.outputColorTextureOverride != null))
			return;
		// A null wing means no Capture is added, so later stages see nothing for this frame.
		GintoLetztStilClient.Wing wing = GintoLetztStilClient.wing(player.level(), player.getId(), partialTick);
		if (wing != null)
			state.addGeckolibData(CAPTURE, new Capture(wing));
	}

	@Override
	public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> consumer) {
		HumanoidPlayerGeoRenderState state = pass.renderState();
		Capture capture = state.getGeckolibData(CAPTURE);
		if (capture == null || state.isInvisible)
			return;
		getDefaultBakedModel(state).getBone(BODY).ifPresent(bone -> consumer.accept(bone,
				(renderPass, posed, tasks) -> {
					// Copies the current pose so the matrix kept in the Capture is not shared with
					// the live pose stack.
					Matrix4f matrix = new Matrix4f(renderPass.poseStack().last().pose());
					// Moves back by the bone pivot, converted from model pixels to blocks by
					// dividing by 16. frame() can then place the pixel-based shoulder offset, also
					// divided by 16, from the model origin.
					matrix.translate(-posed.pivotX() / 16f, -posed.pivotY() / 16f, -posed.pivotZ() / 16f);
					capture.body = matrix;
				}));
	}

	/** True when the reiatsu shader is active and the fallback is not forced. */
	static boolean shaderPath() {
		// Boolean.getBoolean is true only when the system property is set to "true", ignoring
		// case.
		return ReiatsuShaderClient.isActive() && !Boolean.getBoolean(FORCE_FALLBACK);
	}

	@Override
	public void submitRenderTask(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, SubmitNodeCollector collector) {
		HumanoidPlayerGeoRenderState state = pass.renderState();
		Capture capture = state.getGeckolibData(CAPTURE);
		if (capture == null || capture.body == null || state.isInvisible)
			return;

		// First person turns on the eye fade and lowers the frame alpha to 0.25.
		boolean firstPerson = state.firstPerson();
		Ribbons ribbons = ribbons(capture.body, state.bodyRot, capture.wing, firstPerson);
		if (ribbons == null)
			return;

		// Without the shader the same ribbons go to the lightning-type fallback, and the sort
		// distance is not needed.
		if (!shaderPath()) {
			fallback(collector, pass, ribbons);
			return;
		}

		// Sort distance: camera to the entity origin raised by 1.5.
		Vec3 camera = pass.cameraState().pos;
		double dx = state.x - camera.x;
		double dy = state.y + 1.5 - camera.y;
		double dz = state.z - camera.z;
		double distanceSq = dx * dx + dy * dy + dz * dz;
		// Palette is packed RGB. For example 0x3366FF gives material channels 0.2, 0.4 and 1.0.
		int tint = capture.wing.palette();
		ReiatsuMaterialState material = new ReiatsuMaterialState(
				ReiatsuShaderDescriptor.letztStilWing(),
				ReiatsuProfileSnapshot.parityColor(tint),
				((tint >>> 16) & 0xFF) / 255f, ((tint >>> 8) & 0xFF) / 255f, (tint & 0xFF) / 255f);
		ReiatsuSubmitNode node = new ReiatsuSubmitNode(pass.poseStack().last(), BlutVeneResources.INTERIOR, material, ReiatsuRenderContext.WORLD,
				new LetztStilWingMaterial(ribbons.positions, ribbons.uv, ribbons.colors, ribbons.frame), distanceSq, "letzt_stil_wing");
		// Submitted at ORDER into the depth-tested geometry phase.
		collector.order(ORDER).submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, node);
	}

	/**
	 * Flat vertex arrays: three position floats, two uv floats and one packed colour per vertex,
	 * four vertices per quad, with vertices as the count actually used.
	 */
	record Ribbons(float[] positions, float[] uv, int[] colors, LetztStilWingLook.Frame frame, int vertices) {}

	/** Wing frame: origin at the right-shoulder pivot of the body matrix,
	 * horizontal x/z axes turned from the body facing by the wing yaw, y up,
	 * and the flare scale as the last row. */
	static double[][] frame(Matrix4f body, float bodyRotDeg, double flareScale) {
		Vector3f shoulder = body.transformPosition(
				(float) (GintoLetztStilMath.SHOULDER_R[0] / 16f),
				(float) (GintoLetztStilMath.SHOULDER_R[1] / 16f),
				(float) (GintoLetztStilMath.SHOULDER_R[2] / 16f), new Vector3f());
		// Right and behind directions from the body facing (fx, 0, fz).
		double r = Math.toRadians(bodyRotDeg);
		double fx = -Math.sin(r);
		double fz = Math.cos(r);
		double[] right = {-fz, 0, fx};
		double[] back = {-fx, 0, -fz};
		// How far the body matrix's +Z is turned away from "behind".
		Vector3f bb = body.transformDirection(0, 0, 1, new Vector3f());
		double turn = Math.toDegrees(Math.atan2(bb.x * right[0] + bb.z * right[2], bb.x * back[0] + bb.z * back[2]));
		// A degenerate direction or non-finite angle falls back to a turn of -30 degrees.
		if (!Double.isFinite(turn) || bb.lengthSquared() < 1.0E-12)
			turn = -30.0;
		double a = Math.toRadians(GintoLetztStilMath.wingFrameYaw(turn));
		double c = Math.cos(a);
		double s = Math.sin(a);
		double[] ax = {right[0] * c - back[0] * s, 0, right[2] * c - back[2] * s};
		double[] az = {right[0] * s + back[0] * c, 0, right[2] * s + back[2] * c};
		return new double[][] {
				{shoulder.x, shoulder.y, shoulder.z}, ax, {0, 1, 0}, az, {flareScale}
		};
	}

	/**
	 * Scales the local point by f[4][0], then adds it along the three axes to the origin. With
	 * scale 1.5, p=(1,0,0) lands at origin + 1.5 * x axis.
	 */
	static Vector3f toWorld(double[][] f, double[] p, Vector3f out) {
		double k = f[4][0];
		double x = p[0] * k, y = p[1] * k, z = p[2] * k;
		return out.set(
				(float) (f[0][0] + x * f[1][0] + y * f[2][0] + z * f[3][0]),
				(float) (f[0][1] + x * f[1][1] + y * f[2][1] + z * f[3][1]),
				(float) (f[0][2] + x * f[1][2] + y * f[2][2] + z * f[3][2]));
	}

	/**
	 * Fades by distance from the coordinate origin, mapped linearly so that WING_EYE_FADE[0] gives
	 * input 0 and WING_EYE_FADE[1] gives input 1 to smooth.
	 */
	static double eyeFade(Vector3f p) {
		double d = Math.sqrt(p.lengthSquared());
		return GintoLetztStilMath.smooth(
				(d - GintoLetztStilMath.WING_EYE_FADE[0])
						/ (GintoLetztStilMath.WING_EYE_FADE[1] - GintoLetztStilMath.WING_EYE_FADE[0]));
	}

	/**
	 * Returns null when the wing has no visible span or when every quad is culled. Otherwise it
	 * returns arrays trimmed to the vertices written.
	 */
	static Ribbons ribbons(Matrix4f body, float bodyRot, GintoLetztStilClient.Wing wing, boolean eyeFade) {
		double s = wing.seconds();
		double[] vis = wing.visible();
		if (vis == null)
			return null;
		GintoLetztStilMath.Flare flare = GintoLetztStilMath.wingFlare(s, wing.recastAt());
		double[][] f = frame(body, bodyRot, flare.scale());

		int seg = 16;
		// Worst case is 36*16*2 + 48 = 1200 quads: pos needs 1200*12 floats, uv 1200*8 and col
		// 1200*4.
		int maxQuads = 36 * seg * 2 + 48;
		float[] pos = new float[maxQuads * 12];
		float[] uv = new float[maxQuads * 8];
		int[] col = new int[maxQuads * 4];

		int v = 0;
		Vector3f[] pts = new Vector3f[seg + 1];
		Vector3f[] sides = new Vector3f[seg + 1];
		double[] fades = new double[seg + 1];
		// Ribbons widen with the flare, by 60% of its swell.
		double widthK = 1 + (flare.scale() - 1) * 0.6;
		for (int i = 0; i <= seg; i++) {
			pts[i] = new Vector3f();
			sides[i] = new Vector3f();
		}
		Vector3f tmp = new Vector3f(), view = new Vector3f();

		// Strands + their glows.
		for (int k = 0; k < 36; k++) {
			GintoLetztStilMath.StrandSpec spec = GintoLetztStilMath.spec(k);
			double[] dir = GintoLetztStilMath.wingStrandDir(k, s);
			for (int i = 0; i <= seg; i++)
				toWorld(f, GintoLetztStilMath.wingStrandPoint(spec, dir, s, i / (double) seg), pts[i]);
			// The screen-facing ribbon side is computed once per strand
			// point and reused by the glow pass.
			for (int i = 0; i <= seg; i++) {
				// Central difference for the tangent, clamped to a one-sided difference at the
				// first and last points.
				pts[Math.min(seg, i + 1)].sub(pts[Math.max(0, i - 1)], tmp);
				// view points from the strand point back to the origin, so the cross product gives
				// a side perpendicular to both the tangent and the view.
				view.set(pts[i]).negate();
				tmp.cross(view, sides[i]);
				if (sides[i].lengthSquared() < EPS)
					sides[i].set(0, 1, 0);
				sides[i].normalize();
				fades[i] = eyeFade ? eyeFade(pts[i]) : 1;
			}
			// Pass 0 is the strand (kind 0, width 1) and pass 1 is its glow (kind 1, width 2.2).
			// Both use the same points, sides and fades.
			for (int h = 0; h < 2; h++) {
				int kind = h == 0 ? 0 : 1;
				double wide = h == 0 ? 1 : 2.2;
				for (int i = 0; i < seg; i++) {
					// For example, with vis = [0.3, 0.7], the segment from 0.125 to 0.1875 ends
					// before 0.22 and is skipped.
					double u0 = i / (double) seg, u1 = (i + 1) / (double) seg;
					// Skip segments beyond the visible span (plus a 0.08
					// margin) and segments faded out at both ends.
					if (u1 < vis[0] - 0.08 || u0 > vis[1] + 0.08
							|| (fades[i] < 0.001 && fades[i + 1] < 0.001))
						continue;
					double w0 = GintoLetztStilMath.wingWidth(k, u0) * widthK * wide;
					double w1 = GintoLetztStilMath.wingWidth(k, u1) * widthK * wide;
					// Vertex order per quad is near-left, near-right, far-right, far-left, with
					// across -1/+1 in uv. fallback() relies on this order to find the centreline.
					v = vertex(pos, uv, col, v, pts[i], sides[i], -w0, (float) u0, -1, kind, k, fades[i]);
					v = vertex(pos, uv, col, v, pts[i], sides[i], w0, (float) u0, 1, kind, k, fades[i]);
					v = vertex(pos, uv, col, v, pts[i + 1], sides[i + 1], w1, (float) u1, 1, kind, k, fades[i + 1]);
					v = vertex(pos, uv, col, v, pts[i + 1], sides[i + 1], -w1, (float) u1, -1, kind, k, fades[i + 1]);
				}
			}
		}

		// Star shards: diamond quads stretched along the strand tangent.
		Vector3f c = new Vector3f(), c2 = new Vector3f(), tangent = new Vector3f(), side = new Vector3f(), p = new Vector3f();
		for (int j = 0; j < 48; j++) {
			GintoLetztStilMath.Shard sd = GintoLetztStilMath.wingShard(j, s);
			// Shards use the visible span without the ribbon margin.
			if (sd == null || sd.u() < vis[0] || sd.u() > vis[1])
				continue;
			toWorld(f, GintoLetztStilMath.wingStrandPoint(sd.k(), s, sd.u()), c);
			// A second point 0.04 back along the strand gives the tangent, clamped at u=0.
			// Coincident points skip the shard.
			toWorld(f, GintoLetztStilMath.wingStrandPoint(sd.k(), s, Math.max(0, sd.u() - 0.04)), c2);
			c2.sub(c, tangent);
			if (tangent.lengthSquared() < EPS)
				continue;
			tangent.normalize();
			view.set(c).negate();
			tangent.cross(view, side);
			if (side.lengthSquared() < EPS)
				continue;
			side.normalize();
			// The alpha rises over the first 0.15 of the strand and falls over the last 0.10,
			// multiplied by the eye fade.
			double a = GintoLetztStilMath.smooth(sd.u() / 0.15)
					* GintoLetztStilMath.smooth((1 - sd.u()) / 0.10) * (eyeFade ? eyeFade(c) : 1);
			if (a < 0.001)
				continue;
			float size = (float) (sd.size() * flare.scale());
			// Diamond corners: ±1.4*size along the tangent and ±0.35*size across. The uv holds the
			// raw corner coordinates.
			float[][] corners = {{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
			for (float[] q : corners) {
				p.set(c).add(
						tangent.x * q[0] * size * 1.4f + side.x * q[1] * size * 0.35f,
						tangent.y * q[0] * size * 1.4f + side.y * q[1] * size * 0.35f,
						tangent.z * q[0] * size * 1.4f + side.z * q[1] * size * 0.35f);
				pos[v * 3] = p.x;
				pos[v * 3 + 1] = p.y;
				pos[v * 3 + 2] = p.z;
				uv[v * 2] = q[0];
				uv[v * 2 + 1] = q[1];
				// Kind 2 marks shard vertices for the colour lookup and for fallback().
				col[v] = LetztStilWingLook.vertexColor(2, sd.k(), (float) a);
				v++;
			}
		}

		if (v == 0)
			return null;
		float intensity = (float) (GintoLetztStilMath.wingIntensity(s, wing.endAt()) * flare.glow());
		LetztStilWingLook.Frame frame = new LetztStilWingLook.Frame(
				(float) s, intensity, (float) vis[0], (float) vis[1], eyeFade ? 0.25f : 1f,
				wing.palette());
		// Trims each array to the v vertices actually written.
		return new Ribbons(Arrays.copyOf(pos, v * 3), Arrays.copyOf(uv, v * 2), Arrays.copyOf(col, v), frame, v);
	}

	/**
	 * Writes one vertex at slot v, offset along side by the signed half-width, and returns the
	 * next free slot.
	 */
	private static int vertex(float[] pos, float[] uv, int[] col, int v, Vector3f at, Vector3f side,
			double offset, float u, float across, int kind, int strand, double alpha) {
		pos[v * 3] = (float) (at.x + side.x * offset);
		pos[v * 3 + 1] = (float) (at.y + side.y * offset);
		pos[v * 3 + 2] = (float) (at.z + side.z * offset);
		uv[v * 2] = u;
		uv[v * 2 + 1] = across;
		col[v] = LetztStilWingLook.vertexColor(kind, strand, (float) alpha);
		return v + 1;
	}

	/** Fallback without the shader: the same geometry with baked vertex
	 * colours on the lightning render type. */
	static void fallback(SubmitNodeCollector collector, RenderPassInfo<HumanoidPlayerGeoRenderState> pass, Ribbons r) {
		LetztStilWingLook.Frame f = r.frame();
		float[] low = LetztStilWingLook.low(f.palette()), mid = LetztStilWingLook.mid(f.palette()), high = LetztStilWingLook.high(f.palette());
		collector.order(ORDER).submitCustomGeometry(pass.poseStack(), RenderTypes.lightning(), (pose, buffer) -> {
			float[] p = r.positions();
			float[] u = r.uv();
			int[] c = r.colors();
			for (int q = 0; q + 4 <= r.vertices(); q += 4) {
				int kind = (c[q] >>> 16) & 0xFF;
				int strand = (c[q] >>> 8) & 0xFF;
				if (kind == 1)
					continue; // glow ribbons are not drawn in the fallback
				if (kind == 2) {
					// Shard alpha is 0.7 times the frame intensity and alpha, times the vertex
					// alpha byte over 255.
					int argb = fallbackColor(high, 1f, 0.7f * f.intensity() * f.alpha() * ((c[q] >>> 24) & 0xFF) / 255f);
					for (int k = 0; k < 4; k++)
						buffer.addVertex(p[(q + k) * 3], p[(q + k) * 3 + 1], p[(q + k) * 3 + 2]).setColor(argb);
					continue;
				}
				// Ribbon quad: split at its centreline, coloured along the
				// centre and fading to transparent at both edges.
				float u0 = u[q * 2], u1 = u[(q + 2) * 2];
				float a0 = ((c[q] >>> 24) & 0xFF) / 255f, a1 = ((c[q + 2] >>> 24) & 0xFF) / 255f;
				int c0 = fallbackStrip(low, mid, high, u0, f, strand, a0);
				int c1 = fallbackStrip(low, mid, high, u1, f, strand, a1);
				float mx0 = (p[q * 3] + p[(q + 1) * 3]) / 2, my0 = (p[q * 3 + 1] + p[(q + 1) * 3 + 1]) / 2, mz0 = (p[q * 3 + 2] + p[(q + 1) * 3 + 2]) / 2;
				float mx1 = (p[(q + 2) * 3] + p[(q + 3) * 3]) / 2, my1 = (p[(q + 2) * 3 + 1] + p[(q + 3) * 3 + 1]) / 2, mz1 = (p[(q + 2) * 3 + 2] + p[(q + 3) * 3 + 2]) / 2;
				// The outer edges keep the RGB but have alpha 0, so each half fades from the
				// coloured centre to the edge.
				buffer.addVertex(p[q * 3], p[q * 3 + 1], p[q * 3 + 2]).setColor(c0 & 0xFFFFFF);
				buffer.addVertex(mx0, my0, mz0).setColor(c0);
				buffer.addVertex(mx1, my1, mz1).setColor(c1);
				buffer.addVertex(p[(q + 3) * 3], p[(q + 3) * 3 + 1], p[(q + 3) * 3 + 2]).setColor(c1 & 0xFFFFFF);
				buffer.addVertex(mx0, my0, mz0).setColor(c0);
				buffer.addVertex(p[(q + 1) * 3], p[(q + 1) * 3 + 1], p[(q + 1) * 3 + 2]).setColor(c0 & 0xFFFFFF);
				buffer.addVertex(p[(q + 2) * 3], p[(q + 2) * 3 + 1], p[(q + 2) * 3 + 2]).setColor(c1 & 0xFFFFFF);
				buffer.addVertex(mx1, my1, mz1).setColor(c1);
			}
		});
	}

	/**
	 * The pattern intensity picks a colour ramp: below 0.5 it blends low to mid, above it blends
	 * mid to high. For example, 0.25 lands halfway between low and mid. The core term then
	 * lightens toward white by 0.55 at u=0, and by only about 0.034 at u=0.5.
	 */
	static int fallbackStrip(float[] low, float[] mid, float[] high, float u, LetztStilWingLook.Frame f, int strand, float vertexAlpha) {
		double intensity = GintoLetztStilMath.wingPattern(u, 0, f.time(), strand, f.u0(), f.u1());
		float[] c = new float[3];
		for (int i = 0; i < 3; i++) {
			c[i] = intensity < 0.5 ? (float) (low[i] + (mid[i] - low[i]) * intensity * 2) : (float) (mid[i] + (high[i] - mid[i]) * (intensity * 2 - 1));
			double core = 0.55 * Math.pow(1 - u, 4);
			c[i] = (float) (c[i] + (1 - c[i]) * Math.min(1, core));
		}
		return fallbackColor(c, 1f, (float) (intensity * 0.9 * f.intensity() * f.alpha() * vertexAlpha));
	}

	/**
	 * Clamps each channel to 0..1 and packs it as ARGB. For example, rgb (1, 0.5, 0) with alpha 1
	 * gives 0xFFFF8000.
	 */
	static int fallbackColor(float[] rgb, float k, float alpha) {
		int a = Math.round(Math.clamp(alpha, 0, 1) * 255);
		int r = Math.round(Math.clamp(rgb[0] * k, 0, 1) * 255);
		int g = Math.round(Math.clamp(rgb[1] * k, 0, 1) * 255);
		int b = Math.round(Math.clamp(rgb[2] * k, 0, 1) * 255);
		return a << 24 | r << 16 | g << 8 | b;
	}

	/**
	 * Squared-length threshold below which a tangent or side vector counts as degenerate.
	 */
	private static final double EPS = 1e-12;
}

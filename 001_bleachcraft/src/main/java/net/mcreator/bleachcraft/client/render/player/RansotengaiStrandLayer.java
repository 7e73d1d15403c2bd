/*
 * Draws spiral strands around a player's arms, either as a shader shell or as plain lines.
 * addRenderData attaches a Capture of the strand frame to the render state. addPerBoneRender then
 * fills that Capture with pivot-corrected matrices of the arm anchor bones during the body's bone
 * pass, and submitRenderTask reads both back. On the shader path, arm quads collected through
 * BlutVeneLayer are baked into a Shell of positions, arm-surface UVs and arm indices, and hair
 * occluders are submitted at order 100 ahead of the strand node at ORDER. Otherwise dashed line
 * segments are built per arm; the arm data and overlay cache are static and shared by every
 * instance.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoRansotengaiMath;
import net.mcreator.bleachcraft.client.ginto.GintoRansotengaiClient;
import net.mcreator.bleachcraft.client.ginto.RansotengaiLook;
import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneData;
import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneResources;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.mcreator.bleachcraft.client.render.reiatsu.BlutVeneOccluder;
import net.mcreator.bleachcraft.client.render.reiatsu.RansotengaiStrandMaterial;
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
 * The Ransotengai strands winding the arms. When the shader is active the strands are drawn
 * as one Reiatsu shell over the skinned arm cuboids (ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY
 * with RansotengaiStrandMaterial); otherwise they fall back to plain line rendering.
 */
public final class RansotengaiStrandLayer
		extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
	/**
	 * Key under which the Capture rides on the render state from addRenderData to the later
	 * per-bone and submit stages.
	 */
	private static final DataTicket<Capture> CAPTURE = DataTicket.create("bleachcraft_ransotengai", Capture.class);
	/**
	 * Submit order of the strands; the hair occluders are submitted at 100, one order earlier.
	 */
	static final int ORDER = 101;
	/**
	 * Bones whose posed matrices are captured; the fallback looks the arm bones up by name in the
	 * same map.
	 */
	static final List<String> ANCHORS = List.of("bipedRightArm", "rightNormal", "rightSmall", "bipedLeftArm",
			"leftNormal", "leftSmall");
	/**
	 * Body parts the shader path keeps: passed as the collect filter and used to show hidden faces
	 * in armData.
	 */
	static final Set<BlutVeneData.PartId> ARM_PARTS = EnumSet.of(BlutVeneData.PartId.RIGHT_ARM,
			BlutVeneData.PartId.LEFT_ARM);
	/**
	 * Read with Boolean.getBoolean, so only the system property value "true" forces the line
	 * fallback.
	 */
	public static final String FORCE_FALLBACK = "bleachcraft.ransotengaiFallback";

	/** Samples per strand for the fallback's dash decisions. */
	static final int FALLBACK_SAMPLES = 32;

	/** Lift off the cuboid surface so strands float above the skin, in model units. */
	static final float FALLBACK_LIFT = 0.15F;

	/** Line width of the fallback strands. */
	static final float FALLBACK_LINE_WIDTH = 1.5F;

	/**
	 * Shared overlay cache handed to BlutVeneLayer.collect on every shader submit.
	 */
	private static final BlutVeneLayer.OverlayCache CACHE = new BlutVeneLayer.OverlayCache();
	/**
	 * Identity of the base data armData was last derived from; a different instance triggers a
	 * rebuild.
	 */
	private static BlutVeneData baseData;
	private static BlutVeneData armData;

	private final HumanoidPlayerRenderInstance renderInstance;

	RansotengaiStrandLayer(HumanoidPlayerGeoRenderer renderer, HumanoidPlayerRenderInstance renderInstance) {
		super(renderer);
		this.renderInstance = renderInstance;
	}

	/** Frame facts and pose anchors gathered from the body's per-bone renders. */
	static final class Capture {
		final RansotengaiLook.Frame frame;
		/**
		 * Insertion-ordered, so anchors keep the ANCHORS order they were captured in; capturing
		 * the same bone again replaces its matrix.
		 */
		final Map<String, Matrix4f> anchors = new LinkedHashMap<>();
		/**
		 * Names of anchor bones whose frame snapshot marked them hidden; the fallback skips those
		 * arms.
		 */
		final Set<String> hidden = new HashSet<>();

		Capture(RansotengaiLook.Frame frame) {
			this.frame = frame;
		}

		void capture(GeoBone bone, PoseStack stack) {
			// Copies the pose so later changes to the stack do not alter the stored matrix.
			Matrix4f matrix = new Matrix4f(stack.last().pose());
			// Pivots are divided by 16 into pose units, so a pivot of (5, 22, 0) shifts by
			// (-0.3125, -1.375, 0).
			matrix.translate(-bone.pivotX() / 16.0F, -bone.pivotY() / 16.0F, -bone.pivotZ() / 16.0F);
			anchors.put(bone.name(), matrix);
			if (bone.frameSnapshot != null && bone.frameSnapshot.isHidden())
				hidden.add(bone.name());
		}
	}

	@Override
	public void addRenderData(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player,
			HumanoidPlayerGeoRenderState state, float partialTick) {
		// Only in the passes the body is shown in.
		if (!LichtSchildLayer.shows(renderInstance.channel(), RenderSystem.outputColorTextureOverride != null))
			return;
		// When no frame is returned nothing is attached, so both later stages return early for
		// this player.
		RansotengaiLook.Frame frame = GintoRansotengaiClient.strandFrame(player.level(), player.getId(), partialTick,
				false);
		if (frame != null)
			state.addGeckolibData(CAPTURE, new Capture(frame));
	}

	@Override
	public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
			BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> consumer) {
		HumanoidPlayerGeoRenderState state = pass.renderState();
		Capture capture = state.getGeckolibData(CAPTURE);
		// Without a capture, or when the body is invisible, no per-bone hooks are registered.
		if (capture == null || state.isInvisible)
			return;
		BakedGeoModel body = getDefaultBakedModel(state);
		// Anchors missing from the model are skipped, so the map can hold fewer than six entries.
		for (String anchor : ANCHORS) {
			body.getBone(anchor).ifPresent(bone -> consumer.accept(bone, (renderPass, posed, tasks) ->
					// The posed stack sits at the bone's pivot: translating back by the pivot (/16)
					// lets model-space vertices be transformed directly later.
					capture.capture(posed, renderPass.poseStack())));
		}
	}

	/** The shader path draws the one shell; only shader-less installs (or an explicit opt-out)
	 * draw real lines. */
	static boolean shaderPath() {
		return ReiatsuShaderClient.isActive() && !Boolean.getBoolean(FORCE_FALLBACK);
	}

	@Override
	public void submitRenderTask(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, SubmitNodeCollector collector) {
		HumanoidPlayerGeoRenderState state = pass.renderState();
		Capture capture = state.getGeckolibData(CAPTURE);
		HumanoidPlayerRenderSnapshot appearance = state.getGeckolibData(HumanoidPlayerModel.APPEARANCE);
		// Returns when nothing was captured, no anchor bone was posed, the appearance snapshot is
		// missing or the body is invisible.
		if (capture == null || capture.anchors.isEmpty() || appearance == null || state.isInvisible)
			return;
		// Rebuild the captured frame with this pass's first-person flag.
		RansotengaiLook.Frame f = capture.frame;
		RansotengaiLook.Frame frame = new RansotengaiLook.Frame(f.time(), f.flow(), f.reveal(), f.fray(), f.cinch(),
				f.seed(), state.firstPerson());
		if (!shaderPath()) {
			// The fallback takes the appearance's female flag, which picks the arm width and
			// perimeter for its points.
			fallback(collector, pass.poseStack(), capture, frame, appearance.female());
			return;
		}
		BlutVeneData data = armData();
		// With no Blut Vene data loaded no shell can be built, so nothing is submitted.
		if (data == null)
			return;
		List<float[]> pieces = new ArrayList<>();
		List<Matrix4f> matrices = new ArrayList<>();
		// collect fills pieces and matrices in step; shell pairs piece i with matrix i.
		BlutVeneLayer.collect(state, appearance, getDefaultBakedModel(state), capture.anchors, capture.hidden, data,
				CACHE, ARM_PARTS::contains, pieces, matrices);
		Shell shell = shell(pieces, matrices, data);
		// A shell with no kept vertices, such as when every quad was mode 2 or off the arms,
		// submits nothing.
		if (shell.vertices() == 0)
			return;
		// Squared camera distance to the body, passed along with the submitted nodes.
		Vec3 camera = pass.cameraState().pos;
		double dx = state.x - camera.x;
		// The target point sits state.scale above the body's y, so a scale of 1 measures to one
		// block above it.
		double dy = state.y + state.scale - camera.y;
		double dz = state.z - camera.z;
		double distanceSq = dx * dx + dy * dy + dz * dz;
		// Strand tint, also used for the parity color.
		int tint = 0xD6E4FF;
		// Each channel is split to 0..1: 0xD6E4FF gives red 214/255 ≈ 0.839, green 228/255 ≈ 0.894
		// and blue 1.0.
		ReiatsuMaterialState material = new ReiatsuMaterialState(ReiatsuShaderDescriptor.ransotengai(),
				ReiatsuProfileSnapshot.parityColor(tint), (tint >>> 16 & 0xFF) / 255.0F,
				(tint >>> 8 & 0xFF) / 255.0F, (tint & 0xFF) / 255.0F);
		// Hair occluders are submitted one order before the strands.
		for (HumanoidPlayerCosmeticLayer.HairDraw hair : state.hairDraws)
			collector.order(100).submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
					new ReiatsuSubmitNode(pass.poseStack().last(), hair.asset().texture(), material,
							ReiatsuRenderContext.WORLD,
							new BlutVeneOccluder(hair.asset().texture(), (pose, consumer) -> hair.replay(pass, consumer)),
							distanceSq, "ransotengai_occluder"));
		// The material gets the baked shell arrays, the rebuilt frame and the perimeter, and the
		// node uses BlutVeneResources.INTERIOR as its texture.
		ReiatsuSubmitNode node = new ReiatsuSubmitNode(pass.poseStack().last(), BlutVeneResources.INTERIOR,
				material, ReiatsuRenderContext.WORLD, new RansotengaiStrandMaterial(shell.positions(),
						shell.uv(), shell.arms(), frame, (float) GintoRansotengaiMath.perimeter(false)),
				distanceSq, "ransotengai");
		collector.order(ORDER).submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, node);
	}

	/** The Blut Vene data with the hidden arm faces shown, cached per base data instance. */
	static BlutVeneData armData() {
		// Returns null when no Blut Vene data is loaded; otherwise derives the arm-visible copy
		// once per base instance, compared by identity, and reuses it until the base changes.
		BlutVeneData data = BlutVeneResources.data();
		if (data == null)
			return null;
		if (data != baseData) {
			baseData = data;
			armData = data.withHiddenFacesShown(ARM_PARTS);
		}
		return armData;
	}

	/** The collected arm quads: positions baked through the collected matrices, the arm
	 * surface UV of each vertex and the index of the arm it belongs to. */
	record Shell(float[] positions, float[] uv, byte[] arms) {
		/**
		 * One arm byte is written per kept vertex, so the arms length is the vertex count.
		 */
		int vertices() {
			return arms.length;
		}
	}

	static Shell shell(List<float[]> pieces, List<Matrix4f> matrices, BlutVeneData data) {
		// Each quad is 60 floats, four vertices of 15: position at 0..2, surface s and t at 3..4,
		// with face index at 5 and mode at 6 read from the first vertex. A piece of 120 floats
		// holds two quads.
		int quads = 0;
		for (float[] piece : pieces)
			quads += piece.length / 60;
		// Sized for every quad, with 12 position floats, 8 UV floats and 4 arm bytes each, then
		// trimmed at the end if quads were skipped.
		float[] positions = new float[quads * 12];
		float[] uv = new float[quads * 8];
		byte[] arms = new byte[quads * 4];
		int v = 0;
		Vector3f p = new Vector3f();
		for (int i = 0; i < pieces.size(); i++) {
			float[] piece = pieces.get(i);
			Matrix4f matrix = matrices.get(i);
			// Trailing floats short of a full quad are ignored, matching the integer division in
			// the count above.
			for (int q = 0; q + 60 <= piece.length; q += 60) {
				int mode = Math.round(piece[q + 6]);
				// Mode 2 quads have no model face to look up; the strands climb arm faces only.
				if (mode == 2)
					continue;
				// Face index and part come from the quad's first vertex; face.part() indexes the
				// PartId enum by ordinal.
				BlutVeneData.Face face = data.faces().get(Math.round(piece[q + 5]));
				BlutVeneData.PartId part = BlutVeneData.PartId.values()[face.part()];
				// Faces that are not on an arm, or have no arm surface kind, are skipped.
				GintoRansotengaiMath.Arm arm = part == BlutVeneData.PartId.RIGHT_ARM
						? GintoRansotengaiMath.RIGHT
						: part == BlutVeneData.PartId.LEFT_ARM ? GintoRansotengaiMath.LEFT : null;
				// kind stays null off the arms, or when faceOf finds no surface kind for the
				// face's axis and sign.
				GintoRansotengaiMath.Face kind = arm == null ? null
						: GintoRansotengaiMath.faceOf(arm, face.axis(), face.sign());
				if (kind == null)
					continue;
				for (int k = 0; k < 4; k++) {
					int o = q + k * 15;
					// Positions are divided by 16 before the collected matrix is applied, so a
					// vertex at x = 8 enters as 0.5.
					matrix.transformPosition(piece[o] / 16.0F, piece[o + 1] / 16.0F, piece[o + 2] / 16.0F, p);
					positions[v * 3] = p.x;
					positions[v * 3 + 1] = p.y;
					positions[v * 3 + 2] = p.z;
					float s = piece[o + 3];
					float t = piece[o + 4];
					// Rebuilds the point on the face plane from its origin and u, v directions;
					// armSurfaceUV maps it to strand coordinates.
					double[] base = new double[] {
							face.origin()[0] + face.uDir()[0] * s + face.vDir()[0] * t,
							face.origin()[1] + face.uDir()[1] * s + face.vDir()[1] * t,
							face.origin()[2] + face.uDir()[2] * s + face.vDir()[2] * t };
					double[] st = GintoRansotengaiMath.armSurfaceUV(arm, base, false, kind);
					uv[v * 2] = (float) st[0];
					uv[v * 2 + 1] = (float) st[1];
					arms[v] = (byte) arm.index();
					v++;
				}
			}
		}
		// When no quad was skipped the full arrays are used as is; otherwise they are cut to the v
		// vertices written.
		if (v * 3 == positions.length)
			return new Shell(positions, uv, arms);
		return new Shell(Arrays.copyOf(positions, v * 3), Arrays.copyOf(uv, v * 2), Arrays.copyOf(arms, v));
	}

	/** The line fallback (shader-less installs and opt-out): dashed strands as lines that fade
	 * with `fray`, skipped on hidden arms. */
	static void fallback(SubmitNodeCollector collector, PoseStack poseStack, Capture capture,
			RansotengaiLook.Frame frame, boolean female) {
		List<float[]> lines = new ArrayList<>();
		// Right arm first, then left; an arm is skipped when its anchor was not captured or its
		// bone is hidden.
		for (GintoRansotengaiMath.Arm arm : new GintoRansotengaiMath.Arm[] { GintoRansotengaiMath.RIGHT, GintoRansotengaiMath.LEFT }) {
			Matrix4f matrix = capture.anchors.get(arm.bone());
			if (matrix == null || capture.hidden.contains(arm.bone()))
				continue;
			fallbackLines(arm, matrix, frame, female, lines);
		}
		if (lines.isEmpty())
			return;
		// The anchor matrices are already baked into the line positions.
		collector.order(ORDER).submitCustomGeometry(poseStack, RenderTypes.lines(), (pose, consumer) -> {
			for (float[] l : lines) {
				// The segment direction doubles as the line normal; segments shorter than 1e-6 are
				// dropped to avoid dividing by zero.
				float nx = l[3] - l[0];
				float ny = l[4] - l[1];
				float nz = l[5] - l[2];
				float n = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
				if (n < 1.0E-6F)
					continue;
				// Alpha becomes the top byte over a fixed 0xC8D2DC color: an alpha of 0.9 rounds
				// to 230.
				int color = (Math.round(l[6] * 255.0F) & 0xFF) << 24 | 0x00C8D2DC;
				consumer.addVertex(l[0], l[1], l[2]).setColor(color).setNormal(nx / n, ny / n, nz / n)
						.setLineWidth(FALLBACK_LINE_WIDTH);
				consumer.addVertex(l[3], l[4], l[5]).setColor(color).setNormal(nx / n, ny / n, nz / n)
						.setLineWidth(FALLBACK_LINE_WIDTH);
			}
		});
	}

	static void fallbackLines(GintoRansotengaiMath.Arm arm, Matrix4f matrix, RansotengaiLook.Frame frame,
			boolean female, List<float[]> out) {
		double perimeter = GintoRansotengaiMath.perimeter(female);
		// Offsetting the seed by 17 per arm index gives each arm its own set of 28 strands.
		double seed = frame.seed() + 17.0 * arm.index();
		// First-person passes draw the strands at three quarters of the opacity.
		float dim = frame.firstPerson() ? 0.75F : 1.0F;
		Vector3f a = new Vector3f();
		Vector3f b = new Vector3f();
		double[] pitch = { RansotengaiLook.PITCH[0], RansotengaiLook.PITCH[1] };
		double[] period = { RansotengaiLook.GAP_PERIOD[0], RansotengaiLook.GAP_PERIOD[1] };
		for (int i = 0; i < 28; i++) {
			GintoRansotengaiMath.Strand st = GintoRansotengaiMath.strand(i, seed, 0.12F, 0.45F,
					pitch, period, 0.45F, 0.14F, 0.55F);
			// frayK grows with fray, is held back by the strand's frayLag and is clamped to 0..1;
			// with frayLag 0, fray 0.5 gives 0.8 and any fray of 0.625 or more gives 1.
			double frayK = Math.max(0.0, Math.min(1.0, frame.fray() * 1.6 - st.frayLag() * 0.6));
			// With frayK 0.8 and dim 1, alpha is 0.9 × 0.2^1.5 ≈ 0.08; strands under 0.02 are
			// skipped.
			float alpha = (float) (0.9 * dim * Math.pow(1.0 - frayK, 1.5));
			if (alpha < 0.02F)
				continue;
			// Only samples with v below front are lit: reveal 0.5 and lag 0.1 give front 0.625.
			double front = frame.reveal() * 1.45F - st.lag();
			// Off fraction of each dash period: 0.3 for dipping strands at no fray, rising to 1 so
			// a fully frayed strand is all gap.
			double gap = (st.dips() ? 0.3F : 0.0F) * (1.0 - frayK) + frayK;
			// slope is wrap distance per unit of height over the 12-unit arm, so secant measures
			// phase along the helix rather than its height.
			double slope = st.turns() * perimeter / 12.0;
			double secant = Math.sqrt(1.0 + slope * slope);
			boolean prevOn = false;
			for (int k = 0; k <= FALLBACK_SAMPLES; k++) {
				// v runs from 0.04 at the first sample to 0.94 at the last, over 33 samples.
				double v = 0.04 + 0.9 * k / FALLBACK_SAMPLES;
				// Subtracting flow times speed scrolls the dash pattern and wrap angle along the
				// arm while the sample heights stay put.
				double w = v - frame.flow() * st.speed();
				double phase = w * 12.0 * secant / st.period() + st.gapPhase();
				boolean on = v < front && phase - Math.floor(phase) < 1.0 - gap;
				point(arm, st.phase() + st.turns() * w, v, female, matrix, b);
				// A segment is kept only when both ends are lit, so the first sample never emits
				// and each dash ends at its last lit sample.
				if (on && prevOn)
					out.add(new float[] { a.x, a.y, a.z, b.x, b.y, b.z, alpha });
				a.set(b);
				prevOn = on;
			}
		}
	}

	/**
	 * Places a point on a rectangle walked around the arm at lift off its surface: the fractional
	 * part of u times the perimeter gives the distance s along it, and v gives the height.
	 */
	static void point(GintoRansotengaiMath.Arm arm, double u, double v, boolean female, Matrix4f matrix, Vector3f out) {
		double w = GintoRansotengaiMath.armWidth(female);
		double d = 4.0;
		double lift = FALLBACK_LIFT;
		double s = (u - Math.floor(u)) * GintoRansotengaiMath.perimeter(female);
		double a;
		double b;
		// Four edges in turn: b = 2 + lift, then a = w + lift, then b = -2 - lift, then a = -lift,
		// with the other coordinate moving along each edge.
		if (s < w) {
			a = s;
			b = d / 2.0 + lift;
		} else if (s < w + d) {
			a = w + lift;
			b = d / 2.0 - (s - w);
		} else if (s < 2.0 * w + d) {
			a = w - (s - w - d);
			b = -d / 2.0 - lift;
		} else {
			a = -lift;
			b = -d / 2.0 + (s - 2.0 * w - d);
		}
		// x is scaled by arm.side() after a 4-unit offset; y runs from 24 at v = 0 to 12 at v = 1,
		// so v = 0.94 sits at 12.72.
		float x = (float) (arm.side() * (4.0 + a));
		float y = (float) (24.0 - 12.0 * v);
		// Coordinates enter the anchor matrix divided by 16, the same scale shell uses.
		matrix.transformPosition(x / 16.0F, y / 16.0F, (float) b / 16.0F, out);
	}
}

/*
 * Gives held Zanpakuto items a dissolve effect and a companion item. capture runs while GeckoLib
 * fills a held item's render state and attaches Pass data, and optionally a Companion, to that
 * state and to the companion's own state. submitCompanion later draws the companion with the held
 * item's glint, overlay and light. submitPart is asked once per mesh part and returns true when it
 * has taken over the part. It then submits a Deathdealing material whose geometry callback
 * rebuilds the part's mesh in draw, using a blade axis measured by blade. Static state shared
 * across calls includes the nested flag, per-thread vertex recorders and a one-entry cache of the
 * last measured blade.
 */
package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.client.deathdealing.DeathdealingLook;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingRender;
import net.mcreator.bleachcraft.client.deathdealing.HassheinPartOutline;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.render.zanpakuto.ZanpakutoMaterialResolver;
import net.mcreator.bleachcraft.client.render.zanpakuto.ZanpakutoPartKind;
import net.mcreator.bleachcraft.client.zanpakuto.ZanpakutoStageDissolveClient;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoVisualState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders held Zanpakuto parts with a Deathdealing dissolve material whose front runs along the
 * blade axis, and submits an optional companion item alongside the held one.
 */
public final class ZanpakutoStageDissolveRenderer {
	private static final int MODE_TINTED = 6;
	/**
	 * Scales the blade-local coordinates before they are packed into the overlay; for example, a
	 * vertex at along 0.5 is sent as 0.8.
	 */
	private static final float FRONT_SCALE = 1.6F;
	/**
	 * Written into material slot 2 with a negative sign for the BURN role and a positive sign
	 * otherwise.
	 */
	private static final float REACH = 1.78F;
	private static final float GLOW = 1.0F;
	private static final float[] ORIGIN = {0.0F, 0.0F, 0.0F};
	private static final float[] WHITE = {1.0F, 1.0F, 1.0F};

	/**
	 * Attached both to the held item's state and to the companion's state, so each can be
	 * dissolved with its own role.
	 */
	final static DataTicket<Pass> PASS = DataTickets.create("bleachcraft_zanpakuto_stage_dissolve",
			Pass.class);
	final static DataTicket<Companion> COMPANION = DataTickets.create(
			"bleachcraft_zanpakuto_stage_companion", Companion.class);

	/**
	 * True only while companionState fills the companion's state; any capture call made during
	 * that fill returns at once, so a companion never gets a companion of its own.
	 */
	private static boolean nested;
	/**
	 * Each thread has its own pair of reusable buffers, one for measuring the blade and one for
	 * drawing, and each use starts by setting count to zero.
	 */
	private static final ThreadLocal<HassheinPartOutline.Recorder> MEASURE = ThreadLocal
			.withInitial(HassheinPartOutline.Recorder::new);
	private static final ThreadLocal<HassheinPartOutline.Recorder> DRAW = ThreadLocal
			.withInitial(HassheinPartOutline.Recorder::new);
	/**
	 * Together with LAST_POSE and lastBlade, this forms a single-entry cache keyed on the pass
	 * object and the exact pose matrix.
	 */
	private static RenderPassInfo<?> lastInfo;

	private ZanpakutoStageDissolveRenderer() {
	}

	/**
	 * Pass data shared by every mesh part of an item. The blade axis is not stored here; it is
	 * reconstructed from the model when the part is drawn.
	 */
	record Pass(ZanpakutoStageDissolveClient.Role role, float front, float[] reiatsu,
			ReiatsuRenderContext context, double distanceSq, float time) {
	}

	record Companion(GeoItemRenderer<?> renderer, GeoRenderState state) {
	}

	private static boolean hand(ItemDisplayContext context) {
		// Only the four first- and third-person hand contexts qualify, so GUI, ground and fixed
		// displays never get pass data.
		return context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
				|| context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
				|| context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
				|| context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
	}

	/**
	 * Called from the GeckoLib state capture of a held item. Attaches the dissolve pass data and, if
	 * present, the render state of the companion item.
	 */
	static void capture(GeoItemRenderer.RenderData data, GeoRenderState state, float partialTick) {
		if (nested || data == null || data.level() == null || !hand(data.renderPerspective())
				|| !(data.itemOwner() instanceof Entity owner)) {
			return;
		}
		// Nothing is attached while a colour-texture override is active or the Reiatsu shader is
		// off, so the item renders normally.
		if (RenderSystem.outputColorTextureOverride != null || !ReiatsuShaderClient.isActive()) {
			return;
		}
		long tick = data.level().getGameTime();
		// A null frame means this owner and stack have no dissolve in progress at this time.
		ZanpakutoStageDissolveClient.Frame frame = ZanpakutoStageDissolveClient.frame(owner.getUUID(),
				data.itemStack(), tick + partialTick);
		if (frame == null) {
			return;
		}
		ReiatsuRenderContext context = ReiatsuRenderContext.forItemPass(data.renderPerspective(), false);
		// Stays 0 when the camera is missing or not yet initialised.
		double distanceSq = 0.0;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.gameRenderer != null && minecraft.gameRenderer.mainCamera() != null
				&& minecraft.gameRenderer.mainCamera().isInitialized()) {
			distanceSq = owner.position().distanceToSqr(minecraft.gameRenderer.mainCamera().position());
		}
		float[] reiatsu = DeathdealingLook.reiatsu(owner);
		// Game time wrapped to one day and converted to seconds; for tick 24010 and partial 0.5
		// this gives 10.5 / 20 = 0.525.
		float time = ((tick % 24000L) + partialTick) / 20.0F;
		GeoRenderState companion = companionState(frame.companion(), data, partialTick);
		if (companion != null) {
			// A SOLID companion is still attached below, so it is drawn, but with no pass data, so
			// its parts draw normally.
			if (frame.companionRole() != ZanpakutoStageDissolveClient.Role.SOLID) {
				companion.addGeckolibData(PASS, new Pass(frame.companionRole(), frame.front(), reiatsu,
						context, distanceSq, time));
			}
			GeoItemRenderer<?> renderer = GeoRenderProvider.of(frame.companion()).getGeoItemRenderer();
			state.addGeckolibData(COMPANION, new Companion(renderer, companion));
		}
		// No Pass is attached on this path, so submitPart returns false for the held parts.
		if (frame.held() == ZanpakutoStageDissolveClient.Role.HIDDEN && companion == null) {
			return;
		}
		// A SOLID held role gets no pass data, so its parts take the normal drawing path.
		if (frame.held() != ZanpakutoStageDissolveClient.Role.SOLID) {
			state.addGeckolibData(PASS,
					new Pass(frame.held(), frame.front(), reiatsu, context, distanceSq, time));
		}
	}

	private static GeoRenderState companionState(ItemStack stack, GeoItemRenderer.RenderData base,
			float partialTick) {
		if (stack == null || stack.isEmpty()) {
			return null;
		}
		Item item = stack.getItem();
		GeoItemRenderer<?> renderer = GeoRenderProvider.of(stack).getGeoItemRenderer();
		// Only items that are GeckoLib animatables and use ZanpakutoCustomRenderer get a companion
		// state; every other stack yields null.
		if (!(item instanceof GeoAnimatable animatable) || !(renderer instanceof ZanpakutoCustomRenderer)) {
			return null;
		}
		// Reuses the held item's vanilla state, perspective, level and owner, so the companion is
		// animated in the same context.
		GeoItemRenderer.RenderData data = new GeoItemRenderer.RenderData(stack,
				base.vanillaRenderState(), base.renderPerspective(), base.level(), base.itemOwner());
		// A raw type lets the wildcard renderer accept this item and animatable.
		@SuppressWarnings({"rawtypes", "unchecked"})
		GeoItemRenderer raw = renderer;
		nested = true;
		try {
			GeoRenderState state = raw.createRenderState(item, data);
			raw.fillRenderState(animatable, data, state, partialTick);
			return state;
		} catch (RuntimeException failure) {
			return null;
		} finally {
			// Cleared in finally so that one failure cannot leave capture disabled.
			nested = false;
		}
	}

	static void submitCompanion(GeoRenderState state, PoseStack poseStack,
			SubmitNodeCollector collector, int light) {
		Companion companion = state.getGeckolibData(COMPANION);
		if (companion == null || RenderSystem.outputColorTextureOverride != null) {
			return;
		}
		GeoRenderState other = companion.state();
		Boolean glint = state.getGeckolibData(DataTickets.HAS_GLINT);
		Integer overlay = state.getGeckolibData(DataTickets.PACKED_OVERLAY);
		Integer packedLight = state.getGeckolibData(DataTickets.PACKED_LIGHT);
		// Each value is copied only when the held state has one, so the companion keeps its own
		// value otherwise.
		if (glint != null) {
			other.addGeckolibData(DataTickets.HAS_GLINT, glint);
		}
		if (overlay != null) {
			other.addGeckolibData(DataTickets.PACKED_OVERLAY, overlay);
		}
		if (packedLight != null) {
			other.addGeckolibData(DataTickets.PACKED_LIGHT, packedLight);
		}
		@SuppressWarnings({"rawtypes", "unchecked"})
		GeoItemRenderer raw = companion.renderer();
		// The push and pop keep the companion's transforms from leaking into the rest of the held
		// item's submission.
		poseStack.pushPose();
		try {
			raw.submit(other, poseStack, collector, light);
		} finally {
			poseStack.popPose();
		}
	}

	/**
	 * Returns false when the caller should draw the part normally, and true when the part was
	 * submitted here or, for HIDDEN, should be skipped.
	 */
	static <R extends GeoRenderState> boolean submitPart(RenderPassInfo<R> info,
			OrderedSubmitNodeCollector tasks, BakedGeoModel model, ZanpakutoVisualState visual, String root,
			ZanpakutoMaterialResolver.Material material) {
		Pass pass = info.getGeckolibData(PASS);
		if (pass == null || pass.role() == ZanpakutoStageDissolveClient.Role.SOLID) {
			return false;
		}
		if (pass.role() == ZanpakutoStageDissolveClient.Role.HIDDEN) {
			return true;
		}
		// Derives the context again from the captured one, taking into account whether a colour
		// override is active now; a GUI result falls back to normal drawing.
		ReiatsuRenderContext context = ReiatsuRenderContext.forItemPass(pass.context(),
				RenderSystem.outputColorTextureOverride != null);
		if (context == ReiatsuRenderContext.GUI) {
			return false;
		}
		// Lighting is baked into the vertex colour once, before the callback runs.
		int colour = lit(material.argbColor(), info.packedLight());
		PoseStack poseStack = info.poseStack();
		// The material rebuilds the part's mesh through a Recorder inside the posed callback that
		// draws it.
		BiConsumer<PoseStack.Pose, VertexConsumer> geometry = (pose, out) -> {
			// The material may call back with a different pose, so that pose is installed for the
			// rebuild and the previous one is restored afterwards.
			poseStack.pushPose();
			try {
				poseStack.last().set(pose);
				info.renderPosed(() -> draw(info, model, visual, root, colour, out));
			} finally {
				poseStack.popPose();
			}
		};
		boolean burn = pass.role() == ZanpakutoStageDissolveClient.Role.BURN;
		// Keeps the front just below 1, so a captured front of 1.2 becomes 0.999 and a negative
		// one becomes 0.
		float form = Math.clamp(pass.front(), 0.0F, 0.999F);
		DeathdealingMaterial built = DeathdealingLook.galaxy(geometry, material.texture(), MODE_TINTED,
				pass.time(), GLOW, form, 0.0F, 0.0F, 0.0F, 0.0F, ORIGIN, 1.0F, false,
				pass.reiatsu(), WHITE, 0.0F)
				.set(2, 0.0F, 0.0F, 0.0F, burn ? -REACH : REACH)
				.rgb(3, pass.reiatsu(), 0.0F)
				.writesSceneDepth(context == ReiatsuRenderContext.WORLD)
				.bridgeDepthPrepass(true)
				.build();
		tasks.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
				new ReiatsuSubmitNode(poseStack.last(), material.texture(),
						DeathdealingRender.state(pass.reiatsu()), context, built, pass.distanceSq(),
						"zanpakuto_stage_dissolve|" + pass.role() + "|" + material.texture() + "|"
								+ context));
		return true;
	}

	private static int lit(int argb, int packedLight) {
		// Block light comes from bits 4–7 and sky light from bits 20–23.
		int block = (packedLight & 0xFFFF) >> 4 & 0xF;
		int sky = (packedLight >>> 20) & 0xF;
		// k runs from 0.3 in darkness to 1.0 at light level 15; with both levels at 0, a red of
		// 200 becomes 60.
		float k = 0.3F + 0.7F * Math.max(block, sky) / 15.0F;
		int r = Math.round(((argb >> 16) & 0xFF) * k);
		int g = Math.round(((argb >> 8) & 0xFF) * k);
		int b = Math.round((argb & 0xFF) * k);
		// Alpha is always forced to fully opaque.
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	private static <R extends GeoRenderState> void draw(RenderPassInfo<R> info, BakedGeoModel model,
			ZanpakutoVisualState visual, String root, int colour, VertexConsumer out) {
		// The blade is resolved before the mesh is recorded because it reads the current pose,
		// which may be served from the cache.
		Blade blade = blade(info, model, visual);
		HassheinPartOutline.Recorder rec = record(DRAW.get(), info, model, root);
		Vector3f q = new Vector3f();
		for (int v = 0; v < rec.count; v++) {
			float x = rec.xyz[v * 3];
			float y = rec.xyz[v * 3 + 1];
			float z = rec.xyz[v * 3 + 2];
			q.set(x - blade.base.x, y - blade.base.y, z - blade.base.z);
			// Both values are measured in blade lengths and measured from the blade base; on a
			// blade of length 2, a vertex 1 unit up the axis gets along = 0.5.
			float along = Math.clamp(q.dot(blade.axis) / blade.length, -1.0F, 1.05F);
			float across = Math.clamp(q.dot(blade.side) / blade.length, -0.5F, 0.5F);
			// Blade-local coordinates are passed to the material through the overlay channel.
			out.addVertex(x, y, z, colour, rec.uv[v * 2], rec.uv[v * 2 + 1],
					DeathdealingRender.restOverlay(along * FRONT_SCALE, across * FRONT_SCALE),
					DeathdealingRender.restLight(0.0F), rec.normal[v * 3], rec.normal[v * 3 + 1],
					rec.normal[v * 3 + 2]);
		}
	}

	// Records the mesh of the selected branch for drawing.
	private static <R extends GeoRenderState> HassheinPartOutline.Recorder record(
			HassheinPartOutline.Recorder rec, RenderPassInfo<R> info, BakedGeoModel model, String root) {
		// An empty or null root leaves count at zero, so nothing is drawn.
		rec.count = 0;
		if (root == null || root.isEmpty()) {
			return rec;
		}
		for (GeoBone top : model.topLevelBones()) {
			ZanpakutoCustomRenderer.renderSelectedBranch(top, root, false, info, rec, -1);
		}
		return rec;
	}

	// Records the mesh of the selected branch for measuring the blade.
	private static <R extends GeoRenderState> HassheinPartOutline.Recorder measure(
			HassheinPartOutline.Recorder rec, RenderPassInfo<R> info, BakedGeoModel model, String root) {
		rec.count = 0;
		if (root == null || root.isEmpty()) {
			return rec;
		}
		for (GeoBone top : model.topLevelBones()) {
			measureBranch(top, root, false, info, rec);
		}
		return rec;
	}

	private static <R extends GeoRenderState> void measureBranch(GeoBone bone, String root,
			boolean selectedAncestor, RenderPassInfo<R> info, VertexConsumer rec) {
		PoseStack poseStack = info.poseStack();
		// A push per bone keeps each bone's transform from reaching its siblings.
		poseStack.pushPose();
		try {
			RenderUtil.prepMatrixForBone(poseStack, bone);
			boolean selected = selectedAncestor || canonical(bone.name()).equals(root);
			if (selected) {
				bone.render(info, poseStack, rec, info.packedLight(), info.packedOverlay(), -1);
			}
			for (GeoBone child : bone.children()) {
				measureBranch(child, root, selected, info, rec);
			}
		} finally {
			poseStack.popPose();
		}
	}

	/**
	 * The defaults (base at the origin, axis +Y, side +X, length 1) stay in effect whenever
	 * measuring finds no usable geometry.
	 */
	private static final class Blade {
		final Vector3f base = new Vector3f();
		final Vector3f axis = new Vector3f(0.0F, 1.0F, 0.0F);
		final Vector3f side = new Vector3f(1.0F, 0.0F, 0.0F);
		float length = 1.0F;
	}

	private static final Matrix4f LAST_POSE = new Matrix4f();
	private static Blade lastBlade;

	private static <R extends GeoRenderState> Blade blade(RenderPassInfo<R> info, BakedGeoModel model,
			ZanpakutoVisualState visual) {
		Matrix4f pose = info.poseStack().last().pose();
		// Reuse the last measurement for further parts of the same pass at the same pose.
		if (lastBlade != null && lastInfo == info && LAST_POSE.equals(pose)) {
			return lastBlade;
		}
		Blade blade = new Blade();
		HassheinPartOutline.Recorder rec = MEASURE.get();
		// The hilt is the centre of the guard, then of the handle, and finally the pose origin
		// when neither part has vertices.
		Vector3f hilt = centre(measure(rec, info, model, canonical(visual.guardRoot())));
		if (hilt == null) {
			hilt = centre(measure(rec, info, model, canonical(visual.handleRoot())));
		}
		if (hilt == null) {
			hilt = pose.transformPosition(0.0F, 0.0F, 0.0F, new Vector3f());
		}
		// A hidden blade is measured with an empty root, which records nothing, so the handle and
		// then the guard are tried instead.
		measure(rec, info, model, visual.hiddenBlade() ? "" : canonical(visual.bladeRoot()));
		if (rec.count == 0) {
			measure(rec, info, model, canonical(visual.handleRoot()));
		}
		if (rec.count == 0) {
			measure(rec, info, model, canonical(visual.guardRoot()));
		}
		if (rec.count > 0) {
			float far = -1.0F;
			Vector3f tip = new Vector3f();
			Vector3f p = new Vector3f();
			// The tip is the recorded vertex farthest from the hilt.
			for (int v = 0; v < rec.count; v++) {
				p.set(rec.xyz[v * 3], rec.xyz[v * 3 + 1], rec.xyz[v * 3 + 2]);
				float d = p.distanceSquared(hilt);
				if (d > far) {
					far = d;
					tip.set(p);
				}
			}
			Vector3f axis = tip.sub(hilt, new Vector3f());
			if (axis.lengthSquared() > 1.0e-10F) {
				axis.normalize();
				float min = Float.POSITIVE_INFINITY;
				float max = Float.NEGATIVE_INFINITY;
				// Projecting every vertex onto the axis gives its extent; the base is placed at
				// the lowest projection, and the length is floored at 0.001 to avoid division by
				// zero in draw.
				for (int v = 0; v < rec.count; v++) {
					p.set(rec.xyz[v * 3], rec.xyz[v * 3 + 1], rec.xyz[v * 3 + 2]).sub(hilt);
					float a = p.dot(axis);
					min = Math.min(min, a);
					max = Math.max(max, a);
				}
				blade.axis.set(axis);
				blade.base.set(axis).mul(min).add(hilt);
				blade.length = Math.max(0.001F, max - min);
			} else {
				blade.base.set(hilt);
			}
		} else {
			blade.base.set(hilt);
		}
		// The side is the pose's X direction with its component along the axis removed; if that is
		// almost parallel to the axis, the pose's Z direction is used instead.
		Vector3f side = pose.transformDirection(1.0F, 0.0F, 0.0F, new Vector3f());
		side.sub(new Vector3f(blade.axis).mul(side.dot(blade.axis)));
		if (side.lengthSquared() < 1.0e-8F) {
			side = pose.transformDirection(0.0F, 0.0F, 1.0F, new Vector3f());
			side.sub(new Vector3f(blade.axis).mul(side.dot(blade.axis)));
		}
		// If the side is still degenerate, the default +X side is kept.
		if (side.lengthSquared() > 1.0e-10F) {
			blade.side.set(side.normalize());
		}
		lastInfo = info;
		LAST_POSE.set(pose);
		lastBlade = blade;
		return blade;
	}

	private static String canonical(String root) {
		return ZanpakutoPartKind.canonicalRoot(root);
	}

	/**
	 * Returns the mean of the recorded vertex positions, or null when no vertices were recorded.
	 */
	private static Vector3f centre(HassheinPartOutline.Recorder rec) {
		if (rec.count == 0) {
			return null;
		}
		Vector3f c = new Vector3f();
		for (int v = 0; v < rec.count; v++) {
			c.add(rec.xyz[v * 3], rec.xyz[v * 3 + 1], rec.xyz[v * 3 + 2]);
		}
		return c.div(rec.count);
	}
}

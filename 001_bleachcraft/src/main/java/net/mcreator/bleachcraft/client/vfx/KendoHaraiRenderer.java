/*
 * A GeckoLib object renderer, one instance per Part, that draws a part's model for a Frame of
 * origin, direction and age in seconds. addRenderData stores the frame and age in the render state
 * so that the later pose, bone and submit hooks can read them. The model is moved to the origin
 * relative to the camera, turned by the frame's direction (toward the camera for VANISH), drawn
 * translucent at full light and faded by an alpha that eases to zero. The bone pass hides
 * zero-scale bones and, for SLAM and ARRIVE, leaf bones near the camera, and applies trail rolls.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class KendoHaraiRenderer extends GeoObjectRenderer<KendoHaraiObject, KendoHaraiRenderer.Frame, GeoRenderState> {
	public enum Part {
		/**
		 * The name gives the animation, and as an identifier both the model and the animation
		 * resource; seconds is the lifetime and fadeFrom the time the fade starts.
		 */
		VANISH("kendo_harai_vanish", 0.35f, 0.35f),
		ARRIVE("kendo_harai_arrive", 0.45f, 0.45f),
		MARK("kendo_harai_mark", 0.7f, 0.52f),
		SLAM("kendo_harai_slam", 0.3f, 0.3f),
		IMPACT("kendo_harai_impact", 0.9f, 0.5f);

		final String animation;
		final float seconds;
		final float fadeFrom;
		final Identifier geometry;

		Part(String name, float seconds, float fadeFrom) {
			this.animation = name;
			this.seconds = seconds;
			this.fadeFrom = fadeFrom;
			this.geometry = Identifier.fromNamespaceAndPath("bleachcraft", name);
		}
	}

	public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft",
			"textures/vfx/kendo_harai.png");
	static final double NEAR_CAMERA = 1.25;
	/**
	 * Matches trail bone names such as s03_body; their first three characters key the roll map.
	 */
	private static final Pattern TRAIL = Pattern.compile("[sf]\\d\\d_(head|body|thin)");
	private static final DataTicket<Frame> FRAME = DataTicket.create("bleachcraft_kendo_harai_frame", Frame.class);
	private final Part part;

	public KendoHaraiRenderer(Part part) {
		super(new Model(part));
		this.part = part;
	}

	public record Frame(Vec3 origin, Vec3 direction, float seconds) {
	}

	@Override
	public void addRenderData(KendoHaraiObject object, Frame frame, GeoRenderState state, float partial) {
		state.addGeckolibData(FRAME, frame);
		// The age goes in as ticks, seconds times 20, which the clock controller reads back.
		state.addGeckolibData(DataTickets.TICK, frame.seconds() * 20.0);
		// Packed full-bright light, so the effect ignores world lighting.
		state.addGeckolibData(DataTickets.PACKED_LIGHT, 15728880);
	}

	@Override
	public int getRenderColor(KendoHaraiObject object, Frame frame, float partial) {
		// The alpha comes from opacity and the colour stays white, so opacity 0.5 rounds to 128
		// and gives 0x80FFFFFF.
		return Math.round(opacity(part, frame.seconds()) * 255.0f) << 24 | 0x00FF_FFFF;
	}

	public RenderType getRenderType(GeoRenderState state, net.minecraft.resources.Identifier texture) {
		return RenderTypes.entityTranslucent(texture);
	}

	public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
		Frame frame = pass.getGeckolibData(FRAME);
		Vec3 camera = pass.cameraState().pos;
		Vec3 o = frame.origin();
		// Moves to the origin relative to the camera before turning, so the rotation happens about
		// the origin.
		pass.poseStack().translate(o.x - camera.x, o.y - camera.y, o.z - camera.z);
		pass.poseStack().mulPose(KendoSlashRenderer.orientation(facing(part, o, frame.direction(), camera), 0.0f));
	}

	public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots) {
		Frame frame = pass.getGeckolibData(FRAME);
		Vec3 camera = pass.cameraState().pos;
		// Only SLAM and ARRIVE roll their trails and hide leaf bones close to the camera.
		boolean cull = part == Part.SLAM || part == Part.ARRIVE;
		Map<String, Float> rolls = cull
				? KendoTrails.trailRolls(pass.model().boneLookup().get().values(), TRAIL,
						frame.origin(), frame.direction(), camera)
				: Map.of();

		for (GeoBone bone : pass.model().boneLookup().get().values()) {
			BoneSnapshot snapshot = snapshots.get(bone);
			if (snapshot == null)
				continue;
			Vec3 pivot = KendoTrails.pivotInWorld(frame.origin(), frame.direction(),
					bone.pivotX(), bone.pivotY(), bone.pivotZ());
			// Hiding a bone also skips its children; the near-camera test only hides bones without
			// children that are within NEAR_CAMERA blocks.
			boolean hidden = Math.abs(snapshot.getScaleX() * snapshot.getScaleY() * snapshot.getScaleZ()) < 1.0E-9f
					|| cull && bone.children().length == 0 && pivot.distanceTo(camera) < NEAR_CAMERA;
			snapshot.skipRender(hidden).skipChildrenRender(hidden);
			// Only bones whose names match TRAIL look up a roll, keyed by the first three
			// characters.
			Float roll = TRAIL.matcher(bone.name()).matches()
					? rolls.get(bone.name().substring(0, 3)) : null;
			if (!hidden && roll != null)
				snapshot.setRotX(roll);
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass, OrderedSubmitNodeCollector collector, RenderType type) {
		Frame frame = pass.getGeckolibData(FRAME);
		// Nothing is drawn outside the lifetime; otherwise the base submission runs inside
		// KendoGlow.submit with the shared texture.
		if (visible(part, frame.seconds()))
			KendoGlow.submit(pass, TEXTURE, () -> super.submitRenderTasks(pass, collector, type));
	}

	static Vec3 facing(Part part, Vec3 origin, Vec3 direction, Vec3 camera) {
		return part == Part.VANISH ? KendoTobikomiRenderer.toCamera(origin, camera) : direction;
	}

	/**
	 * Full until fadeFrom, then a smoothstep down to zero at the end of the lifetime. For MARK at
	 * 0.61 s, u is 0.09 / 0.18 = 0.5 and opacity is 0.5. Parts whose fadeFrom equals their length
	 * stay fully opaque until they vanish.
	 */
	static float opacity(Part part, float seconds) {
		if (!visible(part, seconds))
			return 0.0f;
		if (seconds <= part.fadeFrom || part.fadeFrom >= part.seconds)
			return 1.0f;
		float u = (seconds - part.fadeFrom) / (part.seconds - part.fadeFrom);
		return 1.0f - u * u * (3.0f - 2.0f * u);
	}

	static boolean visible(Part part, float seconds) {
		// NaN, infinite or negative ages and ages at or past the lifetime are not visible.
		return Float.isFinite(seconds) && seconds >= 0.0f && seconds < part.seconds;
	}

	/**
	 * The model and the animation use the part's geometry identifier, and every part shares one
	 * texture.
	 */
	private static final class Model extends GeoModel<KendoHaraiObject> {
		private final Part part;

		Model(Part part) {
			this.part = part;
		}

		@Override
		public net.minecraft.resources.Identifier getModelResource(GeoRenderState state) {
			return part.geometry;
		}

		public net.minecraft.resources.Identifier getTextureResource(GeoRenderState state) {
			return TEXTURE;
		}

		@Override
		public net.minecraft.resources.Identifier getAnimationResource(KendoHaraiObject object) {
			return part.geometry;
		}
	}
}

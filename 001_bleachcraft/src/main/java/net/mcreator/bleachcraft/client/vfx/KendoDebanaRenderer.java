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

import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders one Debana part. The world rotation is applied per bone through {@link KendoTrails}
 * so particle bones can face the camera and slash trails can roll toward it.
 */
public final class KendoDebanaRenderer extends GeoObjectRenderer<KendoDebanaObject, KendoDebanaRenderer.Frame, GeoRenderState> {
	/**
	 * Each part supplies its animation name, which is also the model and animation resource path,
	 * its length in seconds and when its fade begins.
	 */
	public enum Part {
		CHARGE("kendo_debana_charge", 0.5f, 0.5f),
		SLASH("kendo_debana_slash", 0.6f, 0.6f),
		PIERCE("kendo_debana_pierce", 0.35f, 0.35f),
		DRAIN("kendo_debana_drain", 1.0f, 0.85f),
		ABSORB("kendo_debana_absorb", 1.0f, 0.75f);

		final String animation;
		final float seconds;
		/** Time in seconds at which the fade-out starts. */
		final float fadeFrom;
		final Identifier geometry;

		Part(String animation, float seconds, float fadeFrom) {
			this.animation = animation;
			this.seconds = seconds;
			this.fadeFrom = fadeFrom;
			this.geometry = Identifier.fromNamespaceAndPath("bleachcraft", animation);
		}
	}

	public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/kendo_debana.png");

	// Leaf bones closer than this to the camera are hidden.
	static final double NEAR_CAMERA = 1.0;
	/**
	 * Trail bone names such as t01_head or w12_thin; the first three characters key the roll map.
	 */
	static final Pattern TRAIL = Pattern.compile("[tw]\\d\\d_(head|body|thin)");
	private static final DataTicket<Frame> FRAME = DataTicket.create("bleachcraft_kendo_debana_frame", Frame.class);

	private final Part part;

	public KendoDebanaRenderer(Part part) {
		super(new Model(part));
		this.part = part;
	}

	/**
	 * One frame of a part. {@code reach}/{@code rise} are only used by {@link Part#DRAIN}: the horizontal and
	 * vertical offset that its particle bones are pushed by (see {@link #adjustModelBonesForRender}).
	 */
	public record Frame(Vec3 origin, Vec3 direction, float seconds, float reach, float rise) {
		public Frame(Vec3 origin, Vec3 direction, float seconds) {
			this(origin, direction, seconds, 0.0f, 0.0f);
		}
	}

	@Override
	public void addRenderData(KendoDebanaObject animatable, Frame frame, GeoRenderState renderState, float partialTick) {
		renderState.addGeckolibData(FRAME, frame);
		// The animation tick follows the mark's fractional age.
		renderState.addGeckolibData(DataTickets.TICK, frame.seconds() * 20.0);
		// Full brightness.
		renderState.addGeckolibData(DataTickets.PACKED_LIGHT, 15728880);
	}

	@Override
	public int getRenderColor(KendoDebanaObject animatable, Frame frame, float partialTick) {
		// Opacity in the alpha byte over white; e.g. 0.5 opacity gives alpha 128.
		return (Math.round(opacity(this.part, frame.seconds()) * 255.0f) << 24) | 0x00FFFFFF;
	}

	public RenderType getRenderType(GeoRenderState renderState, Identifier texture) {
		return RenderTypes.entityTranslucent(texture);
	}

	public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
		Frame frame = pass.getGeckolibData(FRAME);
		Vec3 camera = pass.cameraState().pos;
		Vec3 o = frame.origin();
		pass.poseStack().translate(o.x - camera.x, o.y - camera.y, o.z - camera.z);
		pass.poseStack().mulPose(KendoSlashRenderer.orientation(frame.direction(), 0.0f));
	}

	public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots) {
		Frame frame = pass.getGeckolibData(FRAME);
		Vec3 camera = pass.cameraState().pos;
		// Only the slash rolls its trail bones toward the camera.
		Map<String, Float> rolls = this.part == Part.SLASH
				? KendoTrails.trailRolls(pass.model().boneLookup().get().values(), TRAIL,
						frame.origin(), frame.direction(), camera)
				: Map.of();
		// Drain particle bones are pushed toward the target when the frame carries an offset.
		boolean tether = this.part == Part.DRAIN && (frame.reach() != 0.0f || frame.rise() != 0.0f);
		for (GeoBone bone : pass.model().boneLookup().get().values()) {
			var snapshot = snapshots.get(bone);
			if (snapshot == null)
				continue;
			float px = bone.pivotX();
			float py = bone.pivotY();
			float pz = bone.pivotZ();
			boolean particle = bone.name().startsWith("pt_");
			if (particle) {
				float ty = snapshot.getTranslateY();
				float tz = snapshot.getTranslateZ();
				// Share of the tether offset grows with the bone's depth along the model.
				if (tether) {
					// Depth includes the animated z translation, so a bone's share follows it as
					// it moves along the model.
					float share = tetherShare(pz + tz);
					ty += frame.rise() * TETHER_PX * share;
					tz += frame.reach() * TETHER_PX * share;
					snapshot.setTranslateY(ty).setTranslateZ(tz);
				}
				// Apply the bone's translation to its pivot so the world position follows the animation.
				px -= snapshot.getTranslateX();
				py += ty;
				pz += tz;
			}

			Vec3 pos = KendoTrails.pivotInWorld(frame.origin(), frame.direction(), px, py, pz);
			// Hide bones scaled to nothing and leaf bones right at the camera.
			boolean hidden = Math.abs(snapshot.getScaleX() * snapshot.getScaleY() * snapshot.getScaleZ()) < 1.0e-9f
					|| (bone.children().length == 0 && pos.distanceTo(camera) < NEAR_CAMERA);
			// Children are skipped along with a hidden bone, so scaling a parent to zero hides its
			// whole branch.
			snapshot.skipRender(hidden).skipChildrenRender(hidden);
			if (hidden)
				continue;
			var trail = TRAIL.matcher(bone.name());
			// Only trail bones with a computed roll get one; for non-slash parts the map is empty
			// and particles are billboarded.
			Float roll = trail.matches() ? rolls.get(bone.name().substring(0, 3)) : null;
			if (roll != null) {
				snapshot.setRotX(roll);
			} else if (particle) {
				// Face the particle toward the camera.
				Vector3f euler = KendoTrails.billboard(frame.direction(), pos, camera);
				snapshot.setRotX(euler.x);
				snapshot.setRotY(euler.y);
				snapshot.setRotZ(euler.z);
			}
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass, OrderedSubmitNodeCollector collector, RenderType type) {
		Frame frame = pass.getGeckolibData(FRAME);
		if (!visible(this.part, frame.seconds()))
			return;
		KendoGlow.submit(pass, TEXTURE, () -> super.submitRenderTasks(pass, collector, type));
	}

	// Model depth range over which the tether offset goes from none to full, in model pixels.
	private static final float TETHER_Z_BASE = 1.0f;
	private static final float TETHER_Z_FULL = 25.104f;
	private static final float TETHER_PX = 16.0f;
	/** Horizontal distance the drain model already covers without stretching. */
	private static final double TETHER_TARGET = 1.9;

	static float tetherShare(float z) {
		// Linear from z 1 to 25.104; e.g. z 13.052 gives a share of 0.5.
		return Math.clamp((z - TETHER_Z_BASE) / (TETHER_Z_FULL - TETHER_Z_BASE), 0.0f, 1.0f);
	}

	/** Horizontal reach and vertical rise from caster to target, or {@code null} once the target is
	 *  farther than {@link #TETHER_MAX} horizontally. */
	private static final double TETHER_MAX = 8.0;
	private static final double TETHER_MIN = 0.6;
	static float[] tether(Vec3 from, Vec3 to) {
		double horizontal = Math.hypot(to.x - from.x, to.z - from.z);
		if (horizontal > TETHER_MAX)
			return null;
		// Floor the distance so an adjacent target still gives a defined reach.
		float reach = (float) (Math.max(TETHER_MIN, horizontal) - TETHER_TARGET);
		return new float[] { reach, (float) (to.y - from.y) };
	}

	/**
	 * Opacity of a part at the given age: fully opaque until {@code fadeFrom}, then a smoothstep
	 * fade to zero at the part's length.
	 */
	static float opacity(Part part, float seconds) {
		if (!visible(part, seconds)) {
			return 0.0f;
		}
		// A fadeFrom at or past the length means no fade, avoiding a zero or negative divisor
		// below.
		if (seconds <= part.fadeFrom || part.fadeFrom >= part.seconds) {
			return 1.0f;
		}
		float u = (seconds - part.fadeFrom) / (part.seconds - part.fadeFrom);
		// Smoothstep; e.g. the drain midway through its fade (0.925 s) has opacity 0.5.
		return 1.0f - u * u * (3.0f - 2.0f * u);
	}

	static boolean visible(Part part, float seconds) {
		// NaN, infinite and negative ages are invisible, as are ages at or past the length.
		return Float.isFinite(seconds) && seconds >= 0.0f && seconds < part.seconds;
	}

	private static final class Model extends GeoModel<KendoDebanaObject> {
		private final Part part;

		Model(Part part) {
			this.part = part;
		}

		@Override
		public Identifier getModelResource(GeoRenderState renderState) {
			return this.part.geometry;
		}

		public Identifier getTextureResource(GeoRenderState renderState) {
			return TEXTURE;
		}

		@Override
		public Identifier getAnimationResource(KendoDebanaObject animatable) {
			return this.part.geometry;
		}
	}
}

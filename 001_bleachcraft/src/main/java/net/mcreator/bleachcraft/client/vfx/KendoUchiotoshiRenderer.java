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

import org.joml.Vector3f;

/**
 * Renders one stage of the uchiotoshi effect.
 *
 * <p>Each stage has its own geometry model: tell, sweep, launch, hold, and
 * leap. The model is anchored at the frame origin and oriented along the
 * frame direction.
 */
public final class KendoUchiotoshiRenderer extends GeoObjectRenderer<
	KendoUchiotoshiObject,
	KendoUchiotoshiRenderer.Frame,
	GeoRenderState> {
	/** One animation stage and the GeckoLib resources it owns. */
	public enum Part {
		/**
		 * The first number is the stage length in seconds and the second is where its fade begins;
		 * a fade start at or past the length means no fade.
		 */
		TELL("kendo_uchiotoshi_tell", 0.55F, 0.55F),
		SWEEP("kendo_uchiotoshi_sweep", 0.40F, 0.40F),
		LAUNCH("kendo_uchiotoshi_launch", 0.60F, 0.42F),
		HOLD("kendo_uchiotoshi_hold", 2.75F, 2.50F),
		LEAP("kendo_uchiotoshi_leap", 0.45F, 0.30F);

		final String animation;
		final float seconds;
		final float fadeFrom;
		/**
		 * The same identifier serves as both geometry and animation resource, so both files must
		 * share the animation name.
		 */
		final Identifier geometry;

		Part(String animation, float seconds, float fadeFrom) {
			this.animation = animation;
			this.seconds = seconds;
			this.fadeFrom = fadeFrom;
			this.geometry = Identifier.fromNamespaceAndPath(
				"bleachcraft",
				animation
			);
		}
	}

	/** Shared texture for all five stages. */
	public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
		"bleachcraft",
		"textures/vfx/kendo_uchiotoshi.png"
	);
	/** Leaf bones closer than this to the camera are hidden. */
	static final double NEAR_CAMERA = 1.0D;
	/**
	 * Matches trail bones such as t03_head; the first three characters name the trail whose roll
	 * is shared by its head, body and thin parts.
	 */
	static final Pattern TRAIL = Pattern.compile(
		"t\\d\\d_(head|body|thin)"
	);

	/** Data ticket carrying the frame's origin, direction and time. */
	@SuppressWarnings("unchecked")
	private static final DataTicket<Frame> FRAME = DataTicket.create(
		"bleachcraft_kendo_uchiotoshi_frame",
		Frame.class
	);

	private final Part part;

	public KendoUchiotoshiRenderer(Part part) {
		super(new Model(part));
		this.part = part;
	}

	/** One world-locked animation sample. */
	public record Frame(Vec3 origin, Vec3 direction, float seconds, float alpha) {
		public Frame(Vec3 origin, Vec3 direction, float seconds) {
			this(origin, direction, seconds, 1.0F);
		}
	}

	/** Supplies the frame, the animation tick and full-bright light. */
	@Override
	public void addRenderData(
		KendoUchiotoshiObject animatable,
		Frame frame,
		GeoRenderState state,
		float tickDelta
	) {
		state.addGeckolibData(FRAME, frame);
		// Twenty ticks per second.
		state.addGeckolibData(DataTickets.TICK, frame.seconds() * 20.0D);
		// Full-bright packed light.
		state.addGeckolibData(DataTickets.PACKED_LIGHT, 0x00F000F0);
	}

	/** White tint with the stage opacity times the frame alpha. */
	@Override
	public int getRenderColor(
		KendoUchiotoshiObject animatable,
		Frame frame,
		float tickDelta
	) {
		// The stage fade and the caller's alpha multiply, with the alpha clamped so a value
		// outside 0..1 cannot push the byte out of range.
		float opacity =
			opacity(part, frame.seconds()) *
			Math.clamp(frame.alpha(), 0.0F, 1.0F);
		// Full opacity gives 255 in the top byte, 0xFFFFFFFF; at half opacity, 128 rounds to
		// 0x80FFFFFF.
		return Math.round(opacity * 255.0F) << 24 | 0x00FFFFFF;
	}

	/** Translucent entity render type for the given texture. */
	public RenderType getRenderType(GeoRenderState renderState, Identifier texture) {
		return RenderTypes.entityTranslucent(texture);
	}

	/** Anchor at the frame origin and orient along the frame direction. */
	public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
		Frame frame = pass.getGeckolibData(FRAME);
		// Poses are built relative to the camera, so the origin is translated by its offset from
		// the camera position.
		Vec3 camera = pass.cameraState().pos;
		Vec3 origin = frame.origin();
		pass.poseStack().translate(
			origin.x - camera.x,
			origin.y - camera.y,
			origin.z - camera.z
		);
		pass.poseStack().mulPose(KendoSlashRenderer.orientation(
			frame.direction(),
			0.0F
		));
	}

	/** Hide collapsed or near-camera bones, roll trails and billboard particles. */
	public void adjustModelBonesForRender(
		RenderPassInfo<GeoRenderState> pass,
		BoneSnapshots snapshots
	) {
		Frame frame = pass.getGeckolibData(FRAME);
		Vec3 camera = pass.cameraState().pos;
		// Only the sweep stage rolls its trails; the other stages use an empty map, so no trail
		// bone is rolled.
		Map<String, Float> rolls = part == Part.SWEEP
			? KendoTrails.trailRolls(
				pass.model().boneLookup().get().values(),
				TRAIL,
				frame.origin(),
				frame.direction(),
				camera
			)
			: java.util.Map.of();
		for (GeoBone bone : pass.model().boneLookup().get().values()) {
			BoneSnapshot snapshot = snapshots.get(bone);
			if (snapshot == null) continue;
			// Particle bones offset their pivot by the animated translation.
			float speckX = bone.pivotX();
			float speckY = bone.pivotY();
			float speckZ = bone.pivotZ();
			boolean particle = bone.name().startsWith("pt_");
			if (particle) {
				speckX -= snapshot.getTranslateX();
				speckY += snapshot.getTranslateY();
				speckZ += snapshot.getTranslateZ();
			}
			Vec3 specklePoint = KendoTrails.pivotInWorld(
				frame.origin(),
				frame.direction(),
				speckX,
				speckY,
				speckZ
			);
			// A near-zero scale product means the animation has collapsed the bone; hiding it also
			// hides its children.
			boolean hidden =
				Math.abs(
					snapshot.getScaleX() *
					snapshot.getScaleY() *
					snapshot.getScaleZ()
				) < 1.0E-9F ||
				// Leaf bones too close to the camera are skipped.
				(bone.children().length == 0 &&
					specklePoint.distanceTo(camera) < NEAR_CAMERA);
			// Both flags are set on every bone each pass so a bone shown again is not left hidden
			// from an earlier frame.
			snapshot.skipRender(hidden).skipChildrenRender(hidden);
			if (hidden) continue;
			// A trail bone with no computed roll falls through and, unless it is a particle, keeps
			// its animated rotation.
			Float angle = TRAIL.matcher(bone.name()).matches()
				? rolls.get(bone.name().substring(0, 3))
				: null;
			if (angle != null) {
				snapshot.setRotX(angle);
				continue;
			}
			if (!particle) continue;
			Vector3f rotation = KendoTrails.billboard(
				frame.direction(),
				specklePoint,
				camera
			);
			snapshot.setRotX(rotation.x);
			snapshot.setRotY(rotation.y);
			snapshot.setRotZ(rotation.z);
		}
	}

	/** Submit only while the stage is visible and the alpha is positive. */
	@Override
	public void submitRenderTasks(
		RenderPassInfo<GeoRenderState> pass,
		OrderedSubmitNodeCollector collector,
		RenderType defaultType
	) {
		Frame frame = pass.getGeckolibData(FRAME);
		// The negated comparison also rejects a NaN alpha.
		if (!visible(part, frame.seconds()) || !(frame.alpha() > 0.0F)) return;
		KendoGlow.submit(
			pass,
			TEXTURE,
			() -> super.submitRenderTasks(pass, collector, defaultType)
		);
	}

	/** Full opacity until fadeFrom, then a smoothstep fade to the stage end. */
	static float opacity(Part part, float seconds) {
		if (!visible(part, seconds)) return 0.0F;
		// A fade start at or past the stage end would give a zero or negative span, so full
		// opacity is returned instead.
		if (seconds <= part.fadeFrom || part.fadeFrom >= part.seconds) return 1.0F;
		// Example: in the launch stage at 0.51 s, t = 0.09 / 0.18 = 0.5, and smoothstep gives an
		// opacity of 0.5.
		float t = (seconds - part.fadeFrom) / (part.seconds - part.fadeFrom);
		return 1.0F - t * t * (3.0F - 2.0F * t);
	}

	/** Smoothstep fade from one to zero over fadeSeconds after release. */
	static float releaseAlpha(float sinceRelease, float fadeSeconds) {
		// A negative time since release counts as not yet released.
		if (sinceRelease <= 0.0F) return 1.0F;
		if (sinceRelease >= fadeSeconds) return 0.0F;
		float t = sinceRelease / fadeSeconds;
		return 1.0F - t * t * (3.0F - 2.0F * t);
	}

	/** True for finite times within the stage's length. */
	static boolean visible(Part part, float seconds) {
		// NaN or infinite times are invisible, and so is the end time itself, because the range is
		// half-open.
		return Float.isFinite(seconds) && seconds >= 0.0F && seconds < part.seconds;
	}

	private static final class Model extends GeoModel<KendoUchiotoshiObject> {
		private final Part part;

		Model(Part part) {
			this.part = part;
		}

		@Override
		public Identifier getModelResource(GeoRenderState state) {
			return part.geometry;
		}

		public Identifier getTextureResource(GeoRenderState state) {
			return TEXTURE;
		}

		@Override
		public Identifier getAnimationResource(KendoUchiotoshiObject animatable) {
			return part.geometry;
		}
	}
}

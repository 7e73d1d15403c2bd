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

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renderer of one part of a Kendo waza effect; each of the four parts has its own renderer.
 *
 * <ul>
 *   <li>{@code activate};</li>
 *   <li>{@code aura};</li>
 *   <li>{@code hit};</li>
 *   <li>{@code drain}, whose particles can be bent toward a wound.</li>
 * </ul>
 */
public final class KendoWazaRenderer extends GeoObjectRenderer<KendoWazaObject, KendoWazaRenderer.Frame, GeoRenderState> {
	/** The one texture of every part; the geometry is picked per part. */
	public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/kendo_waza.png");

	/** Leaf bones whose world pivot is closer than this to the camera, in blocks, are hidden. */
	static final double NEAR_CAMERA = 1.0;

	/** Length of the aura part, in seconds. */
	static final float AURA_LOOP = 2f;

	/** Fade-in time of the aura, in seconds. */
	static final float AURA_FADE_IN = 0.25f;

	/** Fade-out time of the aura, in seconds. */
	static final float AURA_FADE_OUT = 0.30f;

	/** Bone z at which the drain's tether starts to apply. */
	static final float DRAIN_CHEST_Z = 1f;

	/** Bone z at which the drain's tether applies in full. */
	static final float DRAIN_WOUND_Z = 25.6f;

	/**
	 * Bone y of the wound; declared for the drain but not read by the code here.
	 */
	static final float DRAIN_WOUND_Y = 17f;

	/** Horizontal distance beyond which no tether is computed. */
	static final double TETHER_MAX = 8;

	/** Shortest horizontal distance the tether is computed for. */
	static final double TETHER_MIN = 0.6;

	/** The frame state every call below reads; see {@link #addRenderData}. */
	private static final DataTicket<Frame> FRAME = DataTicket.create("bleachcraft_kendo_waza_frame", Frame.class);

	/** One waza part, its animation and the seconds it must cover. */
	public enum Part {
		/**
		 * Seconds is when the part disappears and fadeFrom is when it starts to fade. For example,
		 * the hit fades out over 0.13 seconds from 0.22 to 0.35.
		 */
		ACTIVATE("kendo_waza_activate", 1.1f, 0.92f),
		/**
		 * The aura's fadeFrom equals its length, so opacity never fades it and it stays fully
		 * opaque until it disappears.
		 */
		AURA("kendo_waza_aura", AURA_LOOP, AURA_LOOP),
		HIT("kendo_waza_hit", 0.35f, 0.22f),
		DRAIN("kendo_waza_drain", 0.45f, 0.36f);

		/** Animation and geometry name, one string. */
		final String animation;

		/** How far into the animation the part stays visible. */
		final float seconds;

		/** Second at which the part starts fading. */
		final float fadeFrom;

		/**
		 * Built from the animation name, so the geometry and the animation share one resource
		 * path.
		 */
		final Identifier geometry;

		Part(String animation, float seconds, float fadeFrom) {
			this.animation = animation;
			this.seconds = seconds;
			this.fadeFrom = fadeFrom;
			this.geometry = Identifier.fromNamespaceAndPath("bleachcraft", animation);
		}
	}

	private final Part part;

	public KendoWazaRenderer(Part part) {
		super(new Model(part));
		this.part = part;
	}

	/**
	 * Per-frame state of one part: where it is in the world, where it points, how far the animation
	 * has run and its alpha.
	 *
	 * <p>{@code reach} and {@code rise} are the drain's wound offset, forward and up, used to bend
	 * its particles.
	 */
	public record Frame(Vec3 origin, Vec3 direction, float seconds, float alpha, float reach, float rise) {
		/**
		 * Without a wound offset, the drain's tether is off, because reach and rise are both zero.
		 */
		public Frame(Vec3 origin, Vec3 direction, float seconds, float alpha) {
			this(origin, direction, seconds, alpha, 0f, 0f);
		}
	}

	@Override
	public void addRenderData(KendoWazaObject object, Frame frame, GeoRenderState state, float partialTick) {
		state.addGeckolibData(FRAME, frame);
		// Drive the animation from the frame's own time.
		state.addGeckolibData(DataTickets.TICK, frame.seconds * 20.0);
		// Full brightness regardless of world light.
		state.addGeckolibData(DataTickets.PACKED_LIGHT, 0xF000F0);
	}

	@Override
	public int getRenderColor(KendoWazaObject object, Frame frame, float partialTick) {
		// The result is packed as ARGB with white RGB. For example, an opacity of 0.5 and an alpha
		// of 1 give a rounded 128 in the top byte.
		return Math.round(opacity(part, frame.seconds) * Math.clamp(frame.alpha, 0f, 1f) * 255f) << 24 | 0xFFFFFF;
	}

	public RenderType getRenderType(GeoRenderState state, Identifier texture) {
		return RenderTypes.entityTranslucent(texture);
	}

	public void adjustRenderPose(RenderPassInfo<GeoRenderState> renderPassInfo) {
		Frame frame = renderPassInfo.getGeckolibData(FRAME);
		Vec3 camera = renderPassInfo.cameraState().pos;
		Vec3 point = frame.origin;
		// The pose is made relative to the camera, so the frame origin is a world position.
		renderPassInfo.poseStack().translate(point.x - camera.x, point.y - camera.y, point.z - camera.z);
		renderPassInfo.poseStack().mulPose(KendoSlashRenderer.orientation(frame.direction, 0f));
	}

	public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> renderPassInfo, BoneSnapshots snapshots) {
		Frame frame = renderPassInfo.getGeckolibData(FRAME);
		Vec3 camera = renderPassInfo.cameraState().pos;
		// The tether applies only to the drain, and only when a nonzero offset was passed in.
		boolean tether = part == Part.DRAIN && (frame.reach != 0 || frame.rise != 0);

		for (GeoBone bone : renderPassInfo.model().boneLookup().get().values()) {
			BoneSnapshot snapshot = snapshots.get(bone);
			if (snapshot == null) {
				continue;
			}

			// Particle bones ("pt_") sit at their pivot plus their animated offset.
			float x = bone.pivotX();
			float y = bone.pivotY();
			float z = bone.pivotZ();
			boolean particle = bone.name().startsWith("pt_");
			if (particle) {
				float ty = snapshot.getTranslateY();
				float tz = snapshot.getTranslateZ();
				// The tether moves particles up and forward by their share of the way to the wound.
				if (tether) {
					// The share is taken at the particle's animated z, so particles farther along
					// the drain bend more.
					float share = tetherShare(z + tz);

					// The offsets are in blocks and bones are in sixteenths of a block, hence the
					// factor of 16.
					ty += frame.rise * 16f * share;
					tz += frame.reach * 16f * share;

					// The bent translation is written back, so the model renders the particle at
					// the tethered spot.
					snapshot.setTranslateY(ty).setTranslateZ(tz);
				}

				// Translate x is subtracted while y and z are added, which keeps the world
				// position in line with the bone's axis convention.
				x -= snapshot.getTranslateX();
				y += ty;
				z += tz;
			}

			Vec3 world = KendoTrails.pivotInWorld(frame.origin, frame.direction, x, y, z);

			// Hide bones scaled to nothing, and leaf bones too close to the camera.
			boolean hidden = Math.abs(snapshot.getScaleX() * snapshot.getScaleY() * snapshot.getScaleZ()) < 1.0e-9f
					|| bone.children().length == 0 && world.distanceTo(camera) < NEAR_CAMERA;

			// Children of a zero-scaled or hidden bone are skipped along with it.
			snapshot.skipRender(hidden).skipChildrenRender(hidden);

			// Turn visible particles to face the camera.
			if (!hidden && particle) {
				Vector3f euler = KendoTrails.billboard(frame.direction, world, camera);

				snapshot.setRotX(euler.x);
				snapshot.setRotY(euler.y);
				snapshot.setRotZ(euler.z);
			}
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> renderPassInfo, OrderedSubmitNodeCollector collector, RenderType type) {
		Frame frame = renderPassInfo.getGeckolibData(FRAME);
		// The !(alpha > 0) form also rejects a NaN alpha.
		if (!visible(part, frame.seconds) || !(frame.alpha > 0)) {
			return;
		}

		// Render inside the glow pass for this texture.
		KendoGlow.submit(renderPassInfo, TEXTURE, () -> super.submitRenderTasks(renderPassInfo, collector, type));
	}

	/** Share of the tether applied at bone z, 0 at {@link #DRAIN_CHEST_Z} up to 1 at {@link #DRAIN_WOUND_Z}. */
	static float tetherShare(float z) {
		// The share is linear across 24.6 units of z. For example, z = 13.3 gives 0.5, and values
		// below 1 clamp to 0.
		return Math.clamp((z - DRAIN_CHEST_Z) / (DRAIN_WOUND_Z - DRAIN_CHEST_Z), 0f, 1f);
	}

	/**
	 * The drain's tether between caster and wound.
	 *
	 * @return {@code {forward, height}}, or {@code null} when the wound is farther than {@link #TETHER_MAX} horizontally
	 */
	static float[] tether(Vec3 caster, Vec3 wound) {
		// Only horizontal distance is checked against the limit; the height difference is handled
		// separately.
		double reach = Math.hypot(wound.x - caster.x, wound.z - caster.z);
		if (reach > TETHER_MAX) {
			return null;
		}

		// Reach is clamped to at least 0.6, so forward never drops below -1.0. For example, a
		// reach of 4 gives forward 2.4.
		double clampedReach = Math.max(TETHER_MIN, reach);
		float forward = (float) (clampedReach - 1.6f);
		float height = (float) (wound.y - caster.y - 1.0625);
		return new float[]{forward, height};
	}

	/** The aura's alpha: a smooth fade-in from zero, and a smooth fade-out after {@code fadeFrom}. */
	static float auraAlpha(float seconds, float fadeFrom) {
		float in = curve(Math.clamp(seconds / AURA_FADE_IN, 0f, 1f));

		// Out runs from 1 down to 0 over the 0.30 seconds after fadeFrom.
		float out = 1f - Math.clamp((seconds - fadeFrom) / AURA_FADE_OUT, 0f, 1f);

		return in * curve(out);
	}

	/** Opacity of one part at one point of its life. */
	static float opacity(Part part, float seconds) {
		if (!visible(part, seconds)) {
			return 0f;
		}
		// A part whose fadeFrom is at or past its length never fades, which also avoids dividing
		// by zero.
		if (seconds <= part.fadeFrom || part.fadeFrom >= part.seconds) {
			return 1f;
		}

		// T runs from 0 to 1 between fadeFrom and the end, and it stays below 1 because visible
		// excludes the end.
		float t = (seconds - part.fadeFrom) / (part.seconds - part.fadeFrom);
		return 1f - curve(t);
	}

	/** Whether the part is alive at all at this point of its life. */
	static boolean visible(Part part, float seconds) {
		// Negative, NaN or infinite times count as not alive.
		return Float.isFinite(seconds) && seconds >= 0f && seconds < part.seconds;
	}

	/** Smoothstep. */
	private static float curve(float t) {
		// Smoothstep gives 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope at both ends.
		return t * t * (3f - 2f * t);
	}

	/** Per-part model: geometry and animation come from the part. */
	private static final class Model extends GeoModel<KendoWazaObject> {
		/** The part this model belongs to. */
		private final Part part;

		Model(Part part) {
			this.part = part;
		}

		@Override
		public Identifier getModelResource(GeoRenderState state) {
			return part.geometry;
		}

		public Identifier getTextureResource(GeoRenderState state) {
			// Shared by all four parts.
			return TEXTURE;
		}

		@Override
		public Identifier getAnimationResource(KendoWazaObject object) {
			// The animation file uses the same identifier as the geometry.
			return part.geometry;
		}
	}
}

/*
 * Draws one Kendo Kaeshi part through GeckoLib; the client keeps one renderer instance per Part.
 * Each Frame carries the mark's origin, flattened direction, elapsed seconds and extra alpha, and
 * the renderer stores it on the render state as data. Posing reads that frame to place the model
 * at the origin relative to the camera and turn it along the direction. A per-bone pass then hides
 * bones and turns particle bones to face the camera, and submission runs inside KendoGlow only
 * while the part is still within its duration.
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

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared GeckoLib renderer for the Kendo Kaeshi mark: the windup effect (which follows its caster
 * until it is cut), the vanish effect at the pre-blink spot and the arrive effect at the destination.
 * Parts render only while {@code seconds} is below their duration; each part's opacity has a short
 * fade tail.
 */
public final class KendoKaeshiRenderer
		extends GeoObjectRenderer<KendoKaeshiObject, KendoKaeshiRenderer.Frame, GeoRenderState> {
	public enum Part {
		/**
		 * fadeFrom equals seconds, so WINDUP has no fade tail and stays fully opaque until it
		 * vanishes.
		 */
		WINDUP("kendo_kaeshi_windup", 0.32f, 0.32f),
		/**
		 * VANISH is opaque up to 0.25 s and fades to zero by 0.40 s.
		 */
		VANISH("kendo_kaeshi_vanish", 0.40f, 0.25f),
		ARRIVE("kendo_kaeshi_arrive", 0.45f, 0.30f);

		final String animation;
		final float seconds;
		final float fadeFrom;
		final Identifier geometry;

		Part(String animation, float seconds, float fadeFrom) {
			this.animation = animation;
			this.seconds = seconds;
			this.fadeFrom = fadeFrom;
			// The same id names both the model and the animation resource.
			this.geometry = Identifier.fromNamespaceAndPath("bleachcraft", animation);
		}
	}

	public record Frame(Vec3 origin, Vec3 direction, float seconds, float alpha) {
	}

	public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/kendo_kaeshi.png");
	/** Leaf bones (without children) closer than this to the camera are skipped. */
	static final double NEAR_CAMERA = 1.0;
	/**
	 * Key that carries the Frame from addRenderData to the pose, bone and submit steps.
	 */
	private static final DataTicket<Frame> FRAME = DataTicket.create("bleachcraft_kendo_kaeshi_frame", Frame.class);

	private final Part part;

	public KendoKaeshiRenderer(Part part) {
		super(new Model(part));
		this.part = part;
	}

	@Override
	public void addRenderData(KendoKaeshiObject animatable, Frame relatedObject, GeoRenderState renderState, float partialTick) {
		renderState.addGeckolibData(FRAME, relatedObject);
		// Seconds times 20 are stored as ticks, so 0.2 s becomes 4.0.
		renderState.addGeckolibData(DataTickets.TICK, relatedObject.seconds() * 20.0);
		// Packed light with both block and sky channels at maximum, so world lighting does not dim
		// the effect.
		renderState.addGeckolibData(DataTickets.PACKED_LIGHT, 0xF000F0);
	}

	@Override
	public int getRenderColor(KendoKaeshiObject animatable, Frame relatedObject, float partialTick) {
		// The part's fade is multiplied by the clamped frame alpha. For VANISH at 0.325 s, u is
		// 0.5, which gives opacity 0.5 and an alpha of round(127.5) = 128 in the top byte of
		// white.
		int alpha = Math.round(opacity(this.part, relatedObject.seconds()) * Math.clamp(relatedObject.alpha(), 0.0f, 1.0f) * 255.0f);
		return (alpha << 24) | 0x00FFFFFF;
	}

	@Override
	public RenderType getRenderType(GeoRenderState animatable, Identifier texture) {
		// A translucent type is needed so the alpha from getRenderColor shows.
		return RenderTypes.entityTranslucent(texture);
	}

	@Override
	public void adjustRenderPose(RenderPassInfo<GeoRenderState> renderPassInfo) {
		Frame frame = renderPassInfo.getGeckolibData(FRAME);
		Vec3 camera = renderPassInfo.cameraState().pos;
		Vec3 origin = frame.origin();
		// The pose is in camera-relative space, so the world origin is shifted by the camera
		// position.
		renderPassInfo.poseStack().translate(origin.x - camera.x, origin.y - camera.y, origin.z - camera.z);
		// orient the mark along the flattened blink direction
		renderPassInfo.poseStack().mulPose(KendoSlashRenderer.orientation(frame.direction(), 0.0f));
	}

	/** Per-bone pass (shared {@link KendoTrails} helpers): hides collapsed bones and leaf bones near
	 * the camera, and billboards particle bones toward the camera. */
	@Override
	public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> renderPassInfo, BoneSnapshots snapshots) {
		Frame frame = renderPassInfo.getGeckolibData(FRAME);
		Vec3 camera = renderPassInfo.cameraState().pos;
		for (GeoBone bone : renderPassInfo.model().boneLookup().get().values()) {
			BoneSnapshot snapshot = snapshots.get(bone);
			if (snapshot == null)
				continue;
			float pivotX = bone.pivotX();
			float pivotY = bone.pivotY();
			float pivotZ = bone.pivotZ();
			boolean particle = bone.name().startsWith("pt_");
			if (particle) {
				// particles sit at pivot + translate, so fold the animated translation into the pivot
				pivotX -= snapshot.getTranslateX();
				pivotY += snapshot.getTranslateY();
				pivotZ += snapshot.getTranslateZ();
			}
			Vec3 pivot = KendoTrails.pivotInWorld(frame.origin(), frame.direction(), pivotX, pivotY, pivotZ);
			// A bone is hidden if it is collapsed, meaning its scale product is near zero, or if
			// it is a leaf within 1 block of the camera. Its children are skipped along with it.
			boolean hidden = Math.abs(snapshot.getScaleX() * snapshot.getScaleY() * snapshot.getScaleZ()) < 1.0E-9f
					|| (bone.children().length == 0 && pivot.distanceTo(camera) < NEAR_CAMERA);
			snapshot.skipRender(hidden).skipChildrenRender(hidden);
			// Bones that are not particles keep their animated rotation.
			if (hidden || !particle)
				continue;
			// For particle bones, the billboard rotation replaces any animated rotation.
			Vector3f rotation = KendoTrails.billboard(frame.direction(), pivot, camera);
			snapshot.setRotX(rotation.x);
			snapshot.setRotY(rotation.y);
			snapshot.setRotZ(rotation.z);
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> renderPassInfo, OrderedSubmitNodeCollector submitNodeCollector, RenderType renderType) {
		Frame frame = renderPassInfo.getGeckolibData(FRAME);
		// Both gates are needed: time past the duration, or a cut that has faded to zero alpha,
		// suppresses the draw.
		if (visible(this.part, frame.seconds()) && frame.alpha() > 0.0f) {
			KendoGlow.submit(renderPassInfo, TEXTURE,
					() -> super.submitRenderTasks(renderPassInfo, submitNodeCollector, renderType));
		}
	}

	static float opacity(Part part, float seconds) {
		if (!visible(part, seconds)) {
			return 0.0f;
		}
		// Before fadeFrom, or when a part has no tail, opacity is 1.
		if (seconds <= part.fadeFrom || part.fadeFrom >= part.seconds) {
			return 1.0f;
		}
		// u runs from 0 at fadeFrom to 1 at the part's end, and the smoothstep maps it from 1 down
		// to 0.
		float u = (seconds - part.fadeFrom) / (part.seconds - part.fadeFrom);
		return 1.0f - u * u * (3.0f - 2.0f * u);
	}

	static boolean visible(Part part, float seconds) {
		// NaN, infinite and negative times are rejected, and the end is exclusive, so WINDUP at
		// exactly 0.32 s is invisible.
		return Float.isFinite(seconds) && seconds >= 0.0f && seconds < part.seconds;
	}

	/**
	 * Every part shares TEXTURE; only the geometry and animation id differ by part.
	 */
	private static final class Model extends GeoModel<KendoKaeshiObject> {
		private final Part part;

		Model(Part part) {
			this.part = part;
		}

		@Override
		public Identifier getModelResource(GeoRenderState renderState) {
			return this.part.geometry;
		}

		@Override
		public Identifier getTextureResource(GeoRenderState renderState) {
			return TEXTURE;
		}

		@Override
		public Identifier getAnimationResource(KendoKaeshiObject animatable) {
			return this.part.geometry;
		}
	}
}

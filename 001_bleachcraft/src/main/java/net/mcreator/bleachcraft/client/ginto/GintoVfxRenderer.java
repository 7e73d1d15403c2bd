package net.mcreator.bleachcraft.client.ginto;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renderer for one Ginto effect kind (one GeckoLib model) in one material layer. Only the bones
 * whose mode maps to this layer are rendered, with two additions:
 * <ul>
 * <li>a bone scaled to (near) zero skips its own render and its children's, and</li>
 * <li>a group restricts the render to one subtree: a named bone plus all of its descendants.</li>
 * </ul>
 * The per-frame placement arrives as a custom {@link Frame}: either a world position relative to
 * the camera, or a mount transform.
 */
public class GintoVfxRenderer extends GeoObjectRenderer<GintoVfxObject, GintoVfxRenderer.Frame, GeoRenderState> {
	/** Custom per-frame data on the render state. */
	public static final DataTicket<Frame> FRAME = DataTicket.create("bleachcraft_ginto_vfx_frame", Frame.class);

	/** The kit attachment mount (see {@link GintoKitMath.Mount}) in GeckoLib render-space
	 * units (from-item px in blocks, rotations as a quaternion). */
	public record Mount(Vector3f translation, Quaternionf rotation, float scale) {
		/**
		 * Positions are divided by 16 to turn pixels into blocks, e.g. 8 px becomes 0.5. Rotations
		 * are applied Z, then Y, then X.
		 */
		public static Mount of(GintoKitMath.Mount mount) {
			double[] p = mount.fromItemPx();
			double[] r = mount.rotationDeg();
			return new Mount(
					new Vector3f((float) (p[0] / 16.0), (float) (p[1] / 16.0), (float) (p[2] / 16.0)),
					new Quaternionf().rotateZ((float) Math.toRadians(r[2]))
							.rotateY((float) Math.toRadians(r[1])).rotateX((float) Math.toRadians(r[0])),
					1.0666667f);
		}
	}

	/**
	 * One frame's drive: the clip (track 1, plus optional layered track 2) seeked to its seconds,
	 * the placement ({@code position} or {@code mount}), the optional per-frame scale, and the
	 * material choices.
	 */
	public record Frame(String clip, double seconds, boolean loop,
						String clip2, double seconds2, boolean loop2,
						Vec3 position, Quaternionf rotation, Vector3f scale,
						Mount mount,
						GeckoMaterialLayers.Look look, GeckoMaterialLayers.Mode reiatsuAs,
						float alpha, int light, double distanceSq,
						String group,
						Consumer<BoneSnapshots> adjust) {
		/** A world-placed frame. */
		public static Frame world(String clip, double seconds, boolean loop, Vec3 position, Quaternionf rotation,
								  Vector3f scale, GeckoMaterialLayers.Look look, GeckoMaterialLayers.Mode reiatsuAs,
								  int light, double distanceSq) {
			// A world frame has no mount and no second track, and alpha is fixed at 1.
			return new Frame(clip, seconds, loop, null, 0, false, position, rotation, scale, null,
					look, reiatsuAs, 1, light, distanceSq, null, null);
		}

		/** A mount-carried frame. */
		public static Frame mounted(String clip, double seconds, boolean loop, Mount mount, Vector3f scale,
									GeckoMaterialLayers.Look look, GeckoMaterialLayers.Mode reiatsuAs,
									int light, double distanceSq) {
			// A mounted frame leaves position null, and adjustRenderPose reads that null as the
			// signal to use the mount.
			return new Frame(clip, seconds, loop, null, 0, false, null, null, scale, mount,
					look, reiatsuAs, 1, light, distanceSq, null, null);
		}
	}

	private final GintoModel model;
	private final GeckoMaterialLayers.Mode layer;

	public GintoVfxRenderer(GintoModel model, GeckoMaterialLayers.Mode layer) {
		super(new Model(model));
		this.model = model;
		this.layer = layer;
	}

	public GintoModel gintoModel() {
		return model;
	}

	public GeckoMaterialLayers.Mode layer() {
		return layer;
	}

	/** The reiatsu substitution rule: a REIATSU bone renders in whichever layer the effect's
	 * {@code reiatsuAs} names, or as REIATSU when none is given. */
	static GeckoMaterialLayers.Mode effective(GeckoMaterialLayers.Mode boneMode, GeckoMaterialLayers.Mode reiatsuAs) {
		// Only REIATSU bones are remapped; every other mode renders in its own layer whatever
		// reiatsuAs holds.
		return boneMode == GeckoMaterialLayers.Mode.REIATSU && reiatsuAs != null ? reiatsuAs : boneMode;
	}

	@Override
	public void addRenderData(GintoVfxObject animatable, Frame frame, GeoRenderState state, float partialTick) {
		state.addGeckolibData(FRAME, frame);
		// GeckoLib's tick is set to seconds times 20, so 1.5 s gives tick 30, keeping it in step
		// with the seeked first track.
		state.addGeckolibData(DataTickets.TICK, frame.seconds() * 20);
		state.addGeckolibData(DataTickets.PACKED_LIGHT, GeckoMaterialLayers.light(layer, frame.light()));
	}

	@Override
	public int getRenderColor(GintoVfxObject animatable, Frame frame, float partialTick) {
		return GeckoMaterialLayers.color(layer, frame.look(), frame.alpha());
	}

	@Override
	public RenderType getRenderType(GeoRenderState renderState, Identifier texture) {
		// Without the reiatsu shader, the REIATSU layer wears the model's reiatsu mask when it has one.
		if (layer == GeckoMaterialLayers.Mode.REIATSU && model.reiatsuMask() != null
				&& !ReiatsuShaderClient.isActive())
			return GeckoMaterialLayers.renderType(layer, model.reiatsuMask());
		return GeckoMaterialLayers.renderType(layer, texture);
	}

	@Override
	public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
		Frame frame = pass.getGeckolibData(FRAME);
		if (frame == null) return;
		PoseStack pose = pass.poseStack();
		// Position takes precedence: a frame that carries both a position and a mount is placed in
		// the world and its mount is ignored.
		if (frame.position() == null) {
			// Mounted: the mount transform in blocks.
			Mount mount = frame.mount();
			if (mount != null) {
				pose.translate(mount.translation().x, mount.translation().y, mount.translation().z);
				if (mount.rotation() != null) pose.mulPose(mount.rotation());
				if (mount.scale() != 1) pose.scale(mount.scale(), mount.scale(), mount.scale());
			}
		} else {
			// World-placed: one fixed matrix relative to the camera.
			Vec3 cam = pass.cameraState().pos;
			// Translating by the position minus the camera gives a camera-relative origin, which
			// the pass expects.
			pose.translate(frame.position().x - cam.x, frame.position().y - cam.y, frame.position().z - cam.z);
			if (frame.rotation() != null) pose.mulPose(frame.rotation());
		}
		// The per-frame scale is applied after either placement, so it scales about the already
		// placed origin.
		if (frame.scale() != null)
			pose.scale(frame.scale().x, frame.scale().y, frame.scale().z);
	}

	@Override
	public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots) {
		Frame frame = pass.getGeckolibData(FRAME);
		GeckoMaterialLayers.Mode reiatsuAs = frame == null ? null : frame.reiatsuAs();
		String group = frame == null ? null : frame.group();
		// Only the skip flags move; the pose stays as the animation drove it.
		for (GeoBone bone : pass.model().boneLookup().get().values()) {
			BoneSnapshot snapshot = snapshots.get(bone);
			if (snapshot == null) continue;
			// A hidden bone also skips its children, even if they are unscaled, and takes no part
			// in the layer or group checks.
			if (GeckoMaterialLayers.hidden(snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ())) {
				snapshot.skipRender(true).skipChildrenRender(true); // zero-scale hide trick
				continue;
			}
			boolean show = effective(model.modeOf(bone), reiatsuAs) == layer
					&& (group == null || under(bone, group));
			// Every pass sets every flag, so no earlier pass's decision carries over.
			snapshot.skipRender(!show).skipChildrenRender(false);
		}
		// The adjust hook runs last, so it can override the flags set above.
		if (frame != null && frame.adjust() != null) frame.adjust().accept(snapshots);
	}

	/** True when {@code bone} is {@code group} or one of its descendants. */
	static boolean under(GeoBone bone, String group) {
		// The walk goes from the bone up through its parents, matching names exactly. A bone under
		// the named group therefore counts even when the group bone itself is in another layer.
		for (GeoBone b = bone; b != null; b = b.parent()) {
			if (b.name().equals(group)) return true;
		}
		return false;
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass, OrderedSubmitNodeCollector nodes,
								  RenderType geometryRenderType) {
		Frame frame = pass.getGeckolibData(FRAME);
		// Returning early here also skips submitExtras, so a pass without a frame adds nothing at
		// all.
		if (frame == null) return; // no frame: emit nothing
		super.submitRenderTasks(pass, nodes, geometryRenderType);
		// The extras use the same mask-or-texture choice for REIATSU. Unlike getRenderType, this
		// choice ignores whether the shader is active.
		GeckoMaterialLayers.submitExtras(layer, pass, nodes,
				layer == GeckoMaterialLayers.Mode.REIATSU && model.reiatsuMask() != null
						? model.reiatsuMask() : model.texture(),
				model.glow(), frame.look(), frame.distanceSq(),
				model.name() + "_" + layer.name().toLowerCase(Locale.ROOT),
				model.reiatsuDescriptor());
	}

	private static final class Model extends GeoModel<GintoVfxObject> {
		private final GintoModel model;

		Model(GintoModel model) {
			this.model = model;
		}

		@Override
		public Identifier getModelResource(GeoRenderState renderState) {
			return model.model();
		}

		@Override
		public Identifier getTextureResource(GeoRenderState renderState) {
			return model.texture();
		}

		// The animations are resolved from the model's own identifier.
		@Override
		public Identifier getAnimationResource(GintoVfxObject animatable) {
			return model.model();
		}
	}
}

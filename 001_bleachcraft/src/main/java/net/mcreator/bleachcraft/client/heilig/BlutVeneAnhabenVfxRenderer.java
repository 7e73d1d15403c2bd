/*
 * Draws one kind of Blut Vene Anhaben effect (ripple, erupt or blood) as a GeckoLib object model,
 * driven each frame by a Frame record kept in the render state under the FRAME ticket.
 * addRenderData stores the frame, its animation tick and full-bright light. adjustRenderPose then
 * moves the camera-relative pose to the frame's world position, rotation and scale, and
 * adjustModelBonesForRender hides bones scaled to nothing. For tinted kinds, while the reiatsu
 * shader client is active, submitRenderTasks hands the model to a ReiatsuSubmitNode whose material
 * is resolved from the frame's profile and color. Otherwise it falls back to GeckoLib's normal
 * translucent pass.
 */
package net.mcreator.bleachcraft.client.heilig;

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

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSparkleEmitter;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class BlutVeneAnhabenVfxRenderer extends GeoObjectRenderer<BlutVeneAnhabenVfxObject, BlutVeneAnhabenVfxRenderer.Frame, GeoRenderState> {
	/**
	 * Key under which addRenderData stores the Frame in the GeoRenderState, so the pose and submit
	 * passes can read it back.
	 */
	public static final DataTicket<Frame> FRAME = DataTicket.create("bleachcraft_blut_vene_anhaben_vfx_frame", Frame.class);

	/**
	 * Each kind derives both its model identifier and its texture path from one name; seconds is
	 * kept per kind, and fixed kinds ignore the frame color and always take the GeckoLib path.
	 */
	public enum Kind {
		RIPPLE("blut_vene_anhaben_ripple", false, 0.4),
		ERUPT("blut_vene_anhaben_erupt", false, 0.5),
		BLOOD("blut_vene_anhaben_blood", true, 0.5);

		public final Identifier model;
		public final Identifier texture;
		public final boolean fixed;
		private final double seconds;

		Kind(String name, boolean fixed, double seconds) {
			this.model = Identifier.fromNamespaceAndPath("bleachcraft", name);
			this.texture = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/" + name + ".png");
			this.fixed = fixed;
			this.seconds = seconds;
		}

		public double seconds() {
			return seconds;
		}

		/**
		 * The clip name is the model path, so RIPPLE yields "blut_vene_anhaben_ripple".
		 */
		public String clip() {
			return this.model.getPath();
		}
	}

	/**
	 * One effect instance for one frame: seconds is elapsed clip time, alpha is clamped when used,
	 * distanceSq is handed to the submit node, and a null position, rotation or scale skips that
	 * pose step.
	 */
	public record Frame(String key, String clip, double seconds, Vec3 position, Quaternionf rotation, Vector3f scale, int color, ReiatsuProfileSnapshot profile, float alpha, double distanceSq) {
	}

	private static final int FULL_BRIGHT = 0xF000F0;
	private final Kind kind;

	public BlutVeneAnhabenVfxRenderer(Kind kind) {
		super(new Model(kind));
		this.kind = kind;
	}

	public Kind kind() {
		return this.kind;
	}

	@Override
	public void addRenderData(BlutVeneAnhabenVfxObject object, Frame renderData, GeoRenderState relatedObject, float partialTick) {
		relatedObject.addGeckolibData(FRAME, renderData);
		// GeckoLib animation time is counted in ticks, so seconds are multiplied by 20; a frame
		// 0.25 s into its clip animates at tick 5.
		relatedObject.addGeckolibData(DataTickets.TICK, renderData.seconds() * 20.0);
		// Packed light is fixed at full brightness, so the effect looks the same whatever the
		// world light is where it sits.
		relatedObject.addGeckolibData(DataTickets.PACKED_LIGHT, FULL_BRIGHT);
	}

	@Override
	public int getRenderColor(BlutVeneAnhabenVfxObject object, Frame renderData, float partialTick) {
		// Alpha is clamped to 0..1 and moved into the top byte; an alpha of 0.5 gives round(127.5)
		// = 128, that is 0x80000000.
		int alpha = Math.round(Math.clamp(renderData.alpha(), 0F, 1F) * 255F) << 24;
		// Fixed kinds keep white RGB so their texture is drawn untinted, while the others take the
		// low 24 bits of the frame color.
		return this.kind.fixed ? alpha | 0xFFFFFF : alpha | (renderData.color() & 0xFFFFFF);
	}

	public RenderType getRenderType(GeoRenderState renderState, Identifier texture) {
		return RenderTypes.entityTranslucent(texture);
	}

	public void adjustRenderPose(RenderPassInfo<GeoRenderState> passInfo) {
		Frame frame = passInfo.getGeckolibData(FRAME);
		if (frame == null || frame.position() == null) {
			return;
		}

		// The pose stack is camera-relative, so the world position is offset by the camera
		// position before drawing.
		Vec3 camera = passInfo.cameraState().pos;
		passInfo.poseStack().translate(frame.position().x - camera.x, frame.position().y - camera.y, frame.position().z - camera.z);
		// Translate comes first, then rotate, then scale, so rotation and scale act about the
		// effect's own origin.
		if (frame.rotation() != null) {
			passInfo.poseStack().mulPose(frame.rotation());
		}
		if (frame.scale() != null) {
			passInfo.poseStack().scale(frame.scale().x, frame.scale().y, frame.scale().z);
		}
	}

	public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> passInfo, BoneSnapshots snapshots) {
		// Bones that have no snapshot are left as they are.
		for (GeoBone bone : passInfo.model().boneLookup().get().values()) {
			BoneSnapshot snapshot = snapshots.get(bone);
			if (snapshot == null) {
				continue;
			}

			// Bones scaled down to nothing are skipped together with their children.
			boolean hide = Math.abs(snapshot.getScaleX() * snapshot.getScaleY() * snapshot.getScaleZ()) < 1.0E-9F;
			// Both flags come from the same test, so a bone with non-zero scale gets them set back
			// to false.
			snapshot.skipRender(hide).skipChildrenRender(hide);
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> passInfo, OrderedSubmitNodeCollector collector, RenderType renderType) {
		Frame frame = passInfo.getGeckolibData(FRAME);
		if (frame == null) {
			return;
		}

		// The shader path is used only for tinted kinds while the reiatsu shader client is active;
		// every other case goes through GeckoLib's default submit below.
		if (!this.kind.fixed && ReiatsuShaderClient.isActive()) {
			ReiatsuMaterialState material = ReiatsuMaterialState.resolve(
					ReiatsuShaderDescriptor.lichtRegenBurst(),
					frame.profile(),
					frame.color());
			PoseStack poses = passInfo.poseStack();
			// Keeps the render alpha but forces RGB to white, so the vertex color carries only
			// alpha while the frame color goes to the material.
			int white = passInfo.renderColor() & ~0xFFFFFF | 0xFFFFFF;
			collector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, new ReiatsuSubmitNode(
					poses.last(),
					this.kind.texture,
					material,
					ReiatsuRenderContext.WORLD,
					(pose, vertexConsumer) -> {
						// The callback runs later with its own pose, so it pushes the shared
						// stack, swaps in that pose and pops in finally, which restores the stack
						// even when rendering throws.
						poses.pushPose();
						try {
							poses.last().set(pose);
							passInfo.renderPosed(() -> passInfo.model().render(
									passInfo,
									vertexConsumer,
									passInfo.packedLight(),
									passInfo.packedOverlay(),
									white));
						} finally {
							poses.popPose();
						}
					},
					frame.distanceSq(),
					this.kind.model.getPath(),
					ReiatsuSparkleEmitter.none(),
					ReiatsuLightSource.origin(),
					ReiatsuLightAnchor.none()));
			// Returning here stops the model from also being drawn a second time by the default
			// pass.
			return;
		}

		super.submitRenderTasks(passInfo, collector, renderType);
	}

	/**
	 * Serves the same kind identifier for both geometry and animation, and the kind's texture path
	 * for the texture.
	 */
	private static final class Model extends GeoModel<BlutVeneAnhabenVfxObject> {
		private final Kind kind;

		Model(Kind kind) {
			this.kind = kind;
		}

		@Override
		public Identifier getModelResource(GeoRenderState renderState) {
			return this.kind.model;
		}

		public Identifier getTextureResource(GeoRenderState renderState) {
			return this.kind.texture;
		}

		@Override
		public Identifier getAnimationResource(BlutVeneAnhabenVfxObject animatable) {
			return this.kind.model;
		}
	}
}

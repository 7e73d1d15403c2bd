/*
 * Renders one Pfeil Sturm effect primitive per Kind from a caller-built Frame that carries the
 * clip, time, world position, rotation, scale, color, alpha and shading profile. addRenderData
 * copies the Frame into the render state, where PfeilSturmVfxObject's controller and this class's
 * pose and submit hooks read it back. Bones scaled to nothing are skipped. When the Reiatsu shader
 * is active, drawing is deferred into a ReiatsuSubmitNode with a resolved material; otherwise
 * GeckoLib's ordinary translucent path draws the model.
 */
package net.mcreator.bleachcraft.client.heilig;

import com.geckolib.animation.state.BoneSnapshot;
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

public class PfeilSturmVfxRenderer
		extends GeoObjectRenderer<PfeilSturmVfxObject, PfeilSturmVfxRenderer.Frame, GeoRenderState> {
	public static final DataTicket<Frame> FRAME = DataTicket.create("bleachcraft_pfeil_sturm_vfx_frame", Frame.class);
	/**
	 * Passed as the packed light on every draw, so the effect is lit at full brightness whatever
	 * its surroundings.
	 */
	private static final int FULL_BRIGHT = 0x00F000F0;

	public enum Kind {
		GIANT("pfeil_sturm_giant", false),
		BIND("pfeil_sturm_bind", false),
		HIT("pfeil_sturm_hit", true);

		public final Identifier model;
		public final Identifier texture;
		public final boolean burstMaterial;

		/**
		 * The model and animation ids are both bleachcraft:<name> and the texture is
		 * bleachcraft:textures/vfx/<name>.png; burstMaterial picks the burst shader descriptor in
		 * submitRenderTasks.
		 */
		Kind(String name, boolean burstMaterial) {
			this.model = Identifier.fromNamespaceAndPath("bleachcraft", name);
			this.texture = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/" + name + ".png");
			this.burstMaterial = burstMaterial;
		}
	}

	private final Kind kind;

	public record Frame(
			String key, String clip, double seconds, boolean loop, Vec3 position, Quaternionf rotation,
			Vector3f scale, int color, ReiatsuProfileSnapshot profile, float alpha, double distanceSq) {
	}

	public Kind kind() {
		return kind;
	}

	public PfeilSturmVfxRenderer(Kind kind) {
		super(new Model(kind));
		this.kind = kind;
	}

	@Override
	public void addRenderData(PfeilSturmVfxObject object, Frame frame, GeoRenderState state, float partialTick) {
		state.addGeckolibData(FRAME, frame);
		// GeckoLib's tick counts game ticks at 20 per second, so 1.5 seconds becomes 30. The frame
		// must not be null, because its seconds are read here.
		state.addGeckolibData(DataTickets.TICK, frame.seconds() * 20.0);
		state.addGeckolibData(DataTickets.PACKED_LIGHT, FULL_BRIGHT);
	}

	@Override
	public int getRenderColor(PfeilSturmVfxObject object, Frame frame, float partialTick) {
		// Alpha is clamped to 0..1 and scaled to a byte, and the color's own top byte is dropped;
		// alpha 0.5 with color 0x33CCFF gives round(127.5)=128, so the result is 0x8033CCFF.
		int alpha = Math.round(Math.clamp(frame.alpha(), 0.0F, 1.0F) * 255.0F) << 24;
		return alpha | (frame.color() & 0x00FFFFFF);
	}

	@Override
	public RenderType getRenderType(GeoRenderState state, Identifier texture) {
		// A translucent type lets the alpha from getRenderColor blend.
		return RenderTypes.entityTranslucent(texture);
	}

	@Override
	public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
		Frame frame = pass.getGeckolibData(FRAME);
		if (frame == null || frame.position() == null) {
			return;
		}
		// The Frame position is in world space, so it is made camera-relative first. Rotation and
		// scale then act about the effect's own origin, and a null rotation or scale is skipped.
		Vec3 camera = pass.cameraState().pos;
		pass.poseStack().translate(
				frame.position().x - camera.x,
				frame.position().y - camera.y,
				frame.position().z - camera.z);
		if (frame.rotation() != null) {
			pass.poseStack().mulPose(frame.rotation());
		}
		if (frame.scale() != null) {
			pass.poseStack().scale(frame.scale().x, frame.scale().y, frame.scale().z);
		}
	}

	@Override
	public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots) {
		// A bone whose scale product is near zero, for example scale (1, 0, 1), is skipped
		// together with its children. Every other bone is explicitly un-skipped, so it reappears
		// once its scale grows.
		for (var entry : pass.model().boneLookup().get().values()) {
			BoneSnapshot snapshot = snapshots.get(entry);
			if (snapshot == null) {
				continue;
			}
			boolean hidden = hidden(snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ());
			snapshot.skipRender(hidden).skipChildrenRender(hidden);
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass, OrderedSubmitNodeCollector nodeCollector,
			RenderType renderType) {
		Frame frame = pass.getGeckolibData(FRAME);
		if (frame == null) {
			return;
		}
		// Without the Reiatsu shader, the model goes through the normal GeckoLib submission with
		// the render type chosen above.
		if (!ReiatsuShaderClient.isActive()) {
			super.submitRenderTasks(pass, nodeCollector, renderType);
			return;
		}
		ReiatsuShaderDescriptor descriptor = kind.burstMaterial
				? ReiatsuShaderDescriptor.lichtRegenBurst() : ReiatsuShaderDescriptor.defaultSpiritBow();
		// The Frame color reaches the shader through the material, so the vertex color keeps only
		// the alpha; render color 0x8033CCFF yields 0x80FFFFFF.
		ReiatsuMaterialState material = ReiatsuMaterialState.resolve(descriptor, frame.profile(), frame.color());
		PoseStack poses = pass.poseStack();
		int white = pass.renderColor() & 0xFF000000 | 0x00FFFFFF;
		// The node takes the current pose now and a callback. When the callback is invoked with a
		// pose and a buffer, it pushes the stack, loads that pose and draws the model, then pops
		// in finally so the stack stays balanced even if drawing throws.
		ReiatsuSubmitNode node = new ReiatsuSubmitNode(poses.last(), kind.texture, material,
				ReiatsuRenderContext.WORLD, (pose, buffer) -> {
					poses.pushPose();
					try {
						poses.last().set(pose);
						pass.renderPosed(() -> pass.model().render(
								pass, buffer, pass.packedLight(), pass.packedOverlay(), white));
					} finally {
						poses.popPose();
					}
				}, frame.distanceSq(), kind.model.getPath(), ReiatsuSparkleEmitter.none(),
				ReiatsuLightSource.origin(), ReiatsuLightAnchor.none());
		nodeCollector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, node);
	}

	/**
	 * Testing the product means one zero axis hides the bone, and the absolute value makes
	 * mirrored negative scales count by magnitude.
	 */
	static boolean hidden(float scaleX, float scaleY, float scaleZ) {
		return Math.abs(scaleX * scaleY * scaleZ) < 1.0e-9F;
	}

	private static final class Model extends GeoModel<PfeilSturmVfxObject> {
		private final Kind kind;

		Model(Kind kind) {
			this.kind = kind;
		}

		@Override
		public Identifier getModelResource(GeoRenderState state) {
			return kind.model;
		}

		@Override
		public Identifier getTextureResource(GeoRenderState state) {
			return kind.texture;
		}

		@Override
		public Identifier getAnimationResource(PfeilSturmVfxObject animatable) {
			return kind.model;
		}
	}
}

package net.mcreator.bleachcraft.client.deathdealing;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSparkleEmitter;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders Hasshein's animated galaxy material on the equipped staff, riding
 * the staff's existing pose.
 */
public final class DeathdealingStaffGalaxy {
	private DeathdealingStaffGalaxy() {}

	/**
	 * Per-frame owner data captured before submission.
	 */
	public record Owner(
			int ownerId, float[] reiatsu, ReiatsuProfileSnapshot profile,
			ReiatsuRenderContext context, double distanceSq, float partial,
			ReiatsuLightAnchor lightAnchor) {}

	private static final float GLOW = 0.75F;

	/** The owner's Reiatsu colour. */
	public static float[] reiatsu(LivingEntity owner) {
		return DeathdealingLook.reiatsu(owner);
	}

	/** Per-thread scratch recorder for the staff geometry. */
	private static final ThreadLocal<HassheinPartOutline.Recorder> LOCAL = ThreadLocal.withInitial(HassheinPartOutline.Recorder::new);

	/**
	 * @param geometry the staff part's mesh, written relative to the given pose
	 */
	public static void submit(OrderedSubmitNodeCollector tasks, PoseStack poseStack, Identifier atlas, Owner owner,
			ReiatsuRenderContext context, BiConsumer<PoseStack.Pose, VertexConsumer> geometry) {
		ClientLevel level = Minecraft.getInstance().level;
		float time = DeathdealingRender.clock(level, owner.partial());
		float[] reiatsu = owner.reiatsu();
		// Form centre in the staff's local space.
		float[] centre = {0, 0, 0};
		// Record the staff mesh at identity, then re-emit it transformed by the
		// real pose with the untransformed position packed as rest data.
		BiConsumer<PoseStack.Pose, VertexConsumer> galaxyGeometry = (pose, out) -> {
			HassheinPartOutline.Recorder local = LOCAL.get();
			// Resetting count discards the last frame's vertices; the arrays are reused.
			local.count = 0;
			// Recording at identity makes the captured positions the staff's local rest
			// coordinates packed below.
			geometry.accept(DeathdealingRender.identity(), local);
			Matrix4f m = pose.pose();
			Vector3f p = new Vector3f(), n = new Vector3f();
			for(int v = 0; v < local.count; v++) {
				float lx = local.xyz[v * 3], ly = local.xyz[v * 3 + 1], lz = local.xyz[v * 3 + 2];
				m.transformPosition(lx, ly, lz, p);
				pose.transformNormal(local.normal[v * 3], local.normal[v * 3 + 1], local.normal[v * 3 + 2], n);
				out.addVertex(p.x, p.y, p.z, 0xFFFFFFFF, local.uv[v * 2], local.uv[v * 2 + 1],
						DeathdealingRender.restOverlay(lx, ly), DeathdealingRender.restLight(lz), n.x, n.y, n.z);
			}
		};
		// The staff pivot's translation is the galaxy's position offset.
		Matrix4f at = poseStack.last().pose();
		DeathdealingMaterial material = DeathdealingLook.galaxy(galaxyGeometry, atlas, DeathdealingLook.MODE_WING,
						time, 1F, 1F, at.m30(), at.m31(), at.m32(), 0F,
						centre, GLOW, false, reiatsu, new float[] {1F, 1F, 1F}, 0F)
				.writesSceneDepth(context == ReiatsuRenderContext.WORLD)
				.bridgeDepthPrepass(true)
				.build();
		// The same tinted glow feeds the material state and the outline, so both match.
		float[] glow = DeathdealingLook.tinted("HASSHEIN_LOOK", "outline_glow", reiatsu);
		ReiatsuSubmitNode node = new ReiatsuSubmitNode(poseStack.last(), atlas,
				DeathdealingRender.state(glow), context, material,
				owner.distanceSq(), "deathdealing_staff_galaxy|" + context,
				ReiatsuSparkleEmitter.none(), ReiatsuLightSource.origin(),
				owner.lightAnchor() == null ? ReiatsuLightAnchor.none() : owner.lightAnchor());
		tasks.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, node);
		if(context == ReiatsuRenderContext.WORLD && HassheinPartOutline.accepting())
			HassheinPartOutline.submit(owner.ownerId(), "staff", atlas, poseStack.last(), geometry, glow, owner.distanceSq());
	}
}

/*
 * Draws Daiguren armor quads on the player's body, leg and arm bones by registering a per-bone
 * render for each bone that has quads. In third person with batching enabled, each bone's
 * pivot-adjusted pose is first offered to DaigurenVfxBatch, and nothing is submitted here when it
 * accepts. Otherwise each bone submits four custom geometry passes: ice and solid cards at order
 * 30, and their glow variants at 31. Each pass calls draw, which filters quads by material kind
 * and writes four transformed vertices per quad.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.vfx.DaigurenMaterials;
import net.mcreator.bleachcraft.client.vfx.DaigurenMotion;
import net.mcreator.bleachcraft.client.vfx.DaigurenVfxBatch;
import net.minecraft.client.player.AbstractClientPlayer;

import org.joml.Vector3f;

/**
 * Additive Daiguren armor. Armor quads are attached to the player's body, leg and
 * arm bones and drawn relative to each bone's pivot point.
 */
final class DaigurenLayer
		extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
	/**
	 * Glow passes use ORDER + 1, one above the base ice and card passes.
	 */
	private static final int ORDER = 30;
	/**
	 * Scratch stack shared by every bone callback and overwritten with the current pose before
	 * each batch attempt.
	 */
	private static final PoseStack BONE = new PoseStack();
	/**
	 * Selects which quads draw emits and whether the card writer gets its glow flag.
	 */
	private enum Pass {
		ICE, ICE_GLOW, CARD, CARD_GLOW
	}

	DaigurenLayer(HumanoidPlayerGeoRenderer renderer) {
		super(renderer);
	}

	@Override
	public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
			BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> register) {
		var armor = pass.renderState().daiguren;
		// Invisible players and players without armor data get no per-bone renders.
		if (pass.renderState().isInvisible || armor == null)
			return;

		final boolean firstPerson = pass.renderState().firstPerson();
		final var model = getDefaultBakedModel(pass.renderState());
		// In first person only the arms are drawn.
		if (!firstPerson) {
			attach(model, register, "bipedBody", armor.body());
			attach(model, register, "bipedRightLeg", armor.rightLeg());
			attach(model, register, "bipedLeftLeg", armor.leftLeg());
		}
		attach(model, register, "bipedRightArm", armor.rightArm());
		attach(model, register, "bipedLeftArm", armor.leftArm());
	}

	private static void attach(BakedGeoModel model,
			BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> register,
			String name, List<DaigurenMotion.Quad> quads) {
		// A bone with no quads, or one missing from the model, registers nothing.
		if (quads == null || quads.isEmpty())
			return;
		model.getBone(name).ifPresent(bone -> register.accept(bone, (pass, at, collector) -> {
			if (!pass.renderState().firstPerson() && DaigurenVfxBatch.enabled()) {
				// Copying into the scratch stack leaves the pass's own pose stack untouched when
				// the pivot translation is applied.
				BONE.last().set(pass.poseStack().last());
				at.translateAwayFromPivotPoint(BONE);
				if (DaigurenVfxBatch.queueArmor(BONE.last(), quads))
					return;
			}
			// Light and overlay are read at submission time and captured by the geometry
			// callbacks.
			final int light = pass.packedLight();
			final int overlay = pass.packedOverlay();
			collector.order(ORDER).submitCustomGeometry(pass.poseStack(), DaigurenMaterials.ice(),
					(pose, vertex) -> draw(at, pose, vertex, quads, Pass.ICE, light, overlay));
			collector.order(ORDER).submitCustomGeometry(pass.poseStack(), DaigurenMaterials.solid(),
					(pose, vertex) -> draw(at, pose, vertex, quads, Pass.CARD, light, overlay));
			collector.order(ORDER + 1).submitCustomGeometry(pass.poseStack(), DaigurenMaterials.iceGlow(),
					(pose, vertex) -> draw(at, pose, vertex, quads, Pass.ICE_GLOW, light, overlay));
			collector.order(ORDER + 1).submitCustomGeometry(pass.poseStack(), DaigurenMaterials.glow(),
					(pose, vertex) -> draw(at, pose, vertex, quads, Pass.CARD_GLOW, light, overlay));
		}));
	}
	private static void draw(GeoBone bone, PoseStack.Pose pose, VertexConsumer vertex,
			List<DaigurenMotion.Quad> quads, Pass wanted, int light, int overlay) {
		// A fresh stack per call applies the pivot offset without altering the pose handed to the
		// callback.
		PoseStack pivot = new PoseStack();
		pivot.last().set(pose);
		bone.translateAwayFromPivotPoint(pivot);
		final var matrix = pivot.last().pose();
		final var normals = pivot.last().normal();
		final var position = new Vector3f();
		final var normal = new Vector3f();
		final boolean ice = wanted == Pass.ICE || wanted == Pass.ICE_GLOW;
		for (var quad : quads) {
			// Ice passes take only ice quads and card passes take only the rest; quads whose m()
			// is 2 are never drawn here.
			if (DaigurenMaterials.isIce(quad) != ice || quad.m() == 2)
				continue;
			for (int corner = 0; corner < 4; corner++) {
				// A per-corner normal is used when present; otherwise the quad's single face
				// normal applies.
				final var n = quad.ns() != null ? quad.ns()[corner] : quad.n();
				normals.transform((float) n[0], (float) n[1], (float) n[2], normal);
				// Zero-length normals are left as they are, because normalizing them would produce
				// NaN.
				if (normal.lengthSquared() > 1.0e-12F)
					normal.normalize();
				// Quad coordinates are divided by 16, so a corner at 8 lands 0.5 from the pivot in
				// the bone's space.
				matrix.transformPosition((float) (quad.p()[corner][0] / 16.0),
						(float) (quad.p()[corner][1] / 16.0),
						(float) (quad.p()[corner][2] / 16.0), position);
				if (ice)
					DaigurenMaterials.ice(vertex, quad, corner, position.x, position.y, position.z, normal.x, normal.y,
							normal.z);
				else
					DaigurenMaterials.card(vertex, quad, corner, position.x, position.y, position.z, normal.x,
							normal.y, normal.z, wanted == Pass.CARD_GLOW, light, overlay);
			}
		}
	}
}

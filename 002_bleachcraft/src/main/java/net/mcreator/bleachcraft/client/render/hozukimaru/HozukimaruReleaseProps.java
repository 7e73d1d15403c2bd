package net.mcreator.bleachcraft.client.render.hozukimaru;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMoves;
import net.mcreator.bleachcraft.client.render.sheathe.SheatheAssetCatalog;
import net.mcreator.bleachcraft.client.render.zanpakuto.ZanpakutoMaterialResolver;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Props drawn during the shikai release clip: the sealed katana in the main hand and the sheath in the off hand.
 */
public final class HozukimaruReleaseProps
{
	/** The release clip name. */
	public static final String CLIP = "hozuki_shikai_release";

	/** Model of the sealed katana. */
	static final Identifier KATANA_MODEL = id("sealed_katana_master");

	/** The sealed katana's bones, each drawn on its own. */
	static final String[] KATANA_BONES = {"senbonzakura_guard", "group2", "senbonzakura_handle", "senbonzakura_blade"};

	/** Model holding the sheath geometry. */
	static final Identifier SHEATH_MODEL = id("zanpakuto_sheathes_master");

	/** The sheath bone within that model. */
	static final String SHEATH_BONE = "base4";
	// Height of the sheath mouth above the item origin, in model pixels.
	static final double SHEATH_MOUTH_PX = 9.0;

	/** Seconds into the release at which the sheath leaves the hip for the hand. */
	public static final double TAKE_SECONDS = 0.12;
	/**
	 * One cache slot shared by all callers, keyed by the baked model instance. A different model
	 * is measured again.
	 */
	private static @Nullable Matrix4f sheathMatrix;
	private static @Nullable BakedGeoModel sheathMeasured;

	private HozukimaruReleaseProps()
	{
	}

	/** Swap time used when the clip gives no finite one. */
	static final double DEFAULT_SWAP_SECONDS = 0.48;

	/** The clip's swap time, the default when it is not finite, NaN when the clip is unknown. */
	public static double swapSeconds()
	{
		var clip = HozukimaruMoves.clip(CLIP);

		// NaN makes sealed() false, because NaN is not finite.
		if (clip == null) return Double.NaN;

		return Double.isFinite(clip.swap()) ? clip.swap() : DEFAULT_SWAP_SECONDS;
	}

	public static boolean sealed(HozukimaruClipClock.@Nullable Active clip)
	{
		// Only the release clip, and only before its swap time.
		if (clip == null || !CLIP.equals(clip.clip())) return false;

		double swap = swapSeconds();

		// With the default 0.48, the clip is sealed for seconds in [0, 0.48).
		return Double.isFinite(swap) && clip.seconds() < swap;
	}

	public static boolean sealed(@Nullable Entity entity, double renderTicks)
	{
		return entity != null && sealed(HozukimaruClipClock.of(entity, renderTicks));
	}

	/** True while sealed and past the moment the sheath is taken into hand. */
	public static boolean sheathInHand(HozukimaruClipClock.@Nullable Active clip)
	{
		// sealed() is false for a null clip, so clip.seconds() is only read when clip is non-null.
		return sealed(clip) && clip.seconds() >= TAKE_SECONDS;
	}

	public static boolean sheathInHand(@Nullable Entity entity, double renderTicks)
	{
		return entity != null && sheathInHand(HozukimaruClipClock.of(entity, renderTicks));
	}

	/** Where the sheath sits during the release clip: `true` = still on the hip, `false` = taken into hand,
	 * `null` = the release clip is not playing. */
	public static @Nullable Boolean hipScabbard(@Nullable Entity entity, double renderTicks)
	{
		HozukimaruClipClock.Active clip = entity == null ? null : HozukimaruClipClock.of(entity, renderTicks);

		if (clip != null && CLIP.equals(clip.clip()))
		{
			// This ignores the swap time: after the swap it still reports the sheath as in hand.
			return clip.seconds() < TAKE_SECONDS;
		}
		return null;
	}

	/**
	 * Draws the sheath (off hand) or the sealed katana (main hand). Returns false when nothing could be drawn.
	 */
	public static <R extends GeoRenderState> boolean submit(RenderPassInfo<R> pass, OrderedSubmitNodeCollector tasks,
			boolean offHand, double seconds)
	{
		// Before the take moment the off hand draws nothing but still counts as handled.
		if (offHand && !Double.isNaN(seconds) && seconds < TAKE_SECONDS) return true;

		BakedGeoModel model = GeckoLibResources.getBakedModels().getModel(offHand ? SHEATH_MODEL : KATANA_MODEL);

		// False lets the caller draw something else when the model is not loaded.
		if (model == null || model.isMissingno()) return false;

		List<HozukimaruSpearRenderer.Placed> placed = new ArrayList<>(4);

		if (offHand)
		{
			GeoBone sheath = HozukimaruBankaiClient.bone(model, SHEATH_BONE);
			var sheathXform = sheath == null ? null : sheathMatrix(model, sheath);

			if (sheathXform != null)
				placed.add(new HozukimaruSpearRenderer.Placed(sheath, sheathXform));
		}
		else
		{
			for (String name : KATANA_BONES)
			{
				GeoBone bone = HozukimaruBankaiClient.bone(model, name);

				if (bone != null) placed.add(new HozukimaruSpearRenderer.Placed(bone, new Matrix4f()));
			}
		}

		// Also false when none of the named bones exist in the model.
		if (placed.isEmpty()) return false;

		Identifier texture = offHand ? SheatheAssetCatalog.ZANPAKUTO_MASTER_TEXTURE : ZanpakutoMaterialResolver.DEFAULT_KATANA_TEXTURE;

		tasks.submitCustomGeometry(pass.poseStack(), RenderTypes.entityCutout(texture), (rootPose, consumer) -> {
			PoseStack stack = pass.poseStack();

			stack.pushPose();

			try
			{
				stack.last().set(rootPose);

				pass.renderPosed(() -> {
					for (HozukimaruSpearRenderer.Placed p : placed)
						HozukimaruGeo.render(p.bone(), p.matrix(), pass, stack, consumer, pass.packedLight(), pass.renderColor());
				});
			}
			finally
			{
				stack.popPose();
			}
		});

		return true;
	}

	/**
	 * The sheath bone's placement in hand, measured from its first cube's rotation: the bone's pivot is moved to
	 * the origin, the cube's axes are turned upright, and the result is raised by `SHEATH_MOUTH_PX`. The result
	 * is cached per model; null when the bone has no cubes or its axes are degenerate.
	 */
	static @Nullable Matrix4f sheathMatrix(BakedGeoModel model, GeoBone bone)
	{
		// Cache hit only for the same model instance as the last measurement.
		if (sheathMatrix != null && sheathMeasured == model) return sheathMatrix;

		if (!(bone instanceof CuboidGeoBone cuboid) || cuboid.cubes.length == 0) return null;

		// The first cube's rotation, applied the way the bone renders it.
		var first = cuboid.cubes[0];
		PoseStack ps = new PoseStack();
		// Same pivot, rotate, unpivot order as cube rendering, so only the cube's rotation is
		// measured.
		first.translateToPivotPoint(ps);
		first.rotate(ps);
		first.translateAwayFromPivotPoint(ps);
		PoseStack.Pose pose = ps.last();
		Matrix4f m = pose.pose();

		Vector3f ray = m.transformDirection(new Vector3f(0, 1, 0));
		Vector3f face = m.transformDirection(new Vector3f(1, 0, 0));
		// A degenerate result is returned as null without caching, so the next call measures
		// again.
		if (ray.lengthSquared() < 1.0e-10f || face.lengthSquared() < 1.0e-10f) return null;
		ray.normalize();

		// Gram-Schmidt the face against the ray so the three axes are orthonormal.
		face.fma(-face.dot(ray), ray).normalize();
		// face × ray is the third axis of the orthonormal set.
		Vector3f front = new Vector3f(face).cross(ray).normalize();

		// Pivot in blocks.
		Vector3f pivot = new Vector3f(bone.pivotX() / 16f, bone.pivotY() / 16f, bone.pivotZ() / 16f);

		// Columns are face, -ray and -front. Negating two columns keeps the determinant at 1, a
		// rotation rather than a mirror.
		Matrix4f rotate = new Matrix4f(
				face.x, -ray.x, -front.x, 0,
				face.y, -ray.y, -front.y, 0,
				face.z, -ray.z, -front.z, 0,
				0, 0, 0, 1);

		// JOML post-multiplies, so a point first loses the pivot, is rotated, then is raised by
		// 9/16 = 0.5625 blocks.
		Matrix4f baked = new Matrix4f()
				.translate(0, (float) (SHEATH_MOUTH_PX / 16.0), 0)
				.mul(rotate)
				.translate(-pivot.x, -pivot.y, -pivot.z);

		sheathMatrix = baked;
		sheathMeasured = model;

		return baked;
	}

	private static Identifier id(String path)
	{
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}

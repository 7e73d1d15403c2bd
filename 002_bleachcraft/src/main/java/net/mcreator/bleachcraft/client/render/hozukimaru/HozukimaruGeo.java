package net.mcreator.bleachcraft.client.render.hozukimaru;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruFrame;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMath;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Bone matrices for the Hozukimaru weapon parts. */
public final class HozukimaruGeo
{
	private HozukimaruGeo()
	{
	}

	/**
	 * A matrix from three basis columns and a translation.
	 */
	static Matrix4f basis(double[] x, double[] y, double[] z, double[] t)
	{
		// Matrix4f takes its values column by column, so each row of four here is one column: X, Y
		// and Z axes, then the translation.
		return new Matrix4f((float) x[0], (float) x[1], (float) x[2], 0f,
				(float) y[0], (float) y[1], (float) y[2], 0f,
				(float) z[0], (float) z[1], (float) z[2], 0f,
				(float) t[0], (float) t[1], (float) t[2], 1f);
	}

	/**
	 * A bone placed at {@code at} (item pixels), its +Y along {@code axis} and its +Z toward {@code roll},
	 * shifted by its own pivot so the pivot lands on {@code at}.
	 */
	public static Matrix4f itemBone(double[] at, double[] axis, double[] roll, GeoBone bone)
	{
		// +Z is the roll direction with its component along the axis removed; when the roll is
		// parallel to the axis a reference axis stands in.
		double[] y = HozukimaruMath.len(axis) > 1.0e-9 ? HozukimaruMath.norm(axis) : new double[]{0, 1, 0};
		double[] z = HozukimaruMath.sub(roll, HozukimaruMath.scl(y, HozukimaruMath.dot(roll, y)));
		if (HozukimaruMath.len(z) < 1.0e-6)
		{
			double[] ref = Math.abs(y[1]) < 0.9 ? new double[]{0, 1, 0} : new double[]{1, 0, 0};
			// A reference axis far from y keeps the cross products from vanishing. Crossing twice
			// gives a vector perpendicular to y.
			z = HozukimaruMath.cross(HozukimaruMath.cross(y, ref), y);
		}
		z = HozukimaruMath.norm(z);
		// y × z completes a right-handed basis.
		double[] x = HozukimaruMath.cross(y, z);

		// at is in pixels; 0.0625 converts to blocks, e.g. 8 px becomes 0.5. The pivot translate
		// runs in bone space first, so the pivot lands on at.
		return basis(x, y, z, HozukimaruMath.scl(at, 0.0625)).translate(
				-bone.pivotX() / 16f, -bone.pivotY() / 16f, -bone.pivotZ() / 16f);
	}

	/**
	 * The frame's axes scaled by 16, placed at its origin relative to the camera.
	 */
	public static Matrix4f worldFrame(HozukimaruFrame frame, Vec3 camera)
	{
		double[][] a = frame.axes();
		// Scaling by 16 undoes the 1/16 that itemFrame applies to the axes.
		return basis(HozukimaruMath.scl(a[0], 16.0), HozukimaruMath.scl(a[1], 16.0), HozukimaruMath.scl(a[2], 16.0), rel(frame.origin(), camera));
	}

	/**
	 * A bone laid along {@code p -> q}, placed at their midpoint.
	 */
	public static Matrix4f worldLink(double[] p, double[] q, double px, GeoBone bone, Vec3 camera)
	{
		double[] mid = HozukimaruMath.lerp(p, q, 0.5);
		return worldAlong(mid, HozukimaruMath.sub(q, p), px, bone, camera);
	}

	/**
	 * A bone hung from {@code top}, its +Y pointing away from {@code toward}.
	 */
	public static Matrix4f worldTassel(double[] top, double[] toward, double px, GeoBone bone, Vec3 camera)
	{
		// The direction is top minus toward, so +Y points from the hanging end back up to top.
		return worldAlong(top, HozukimaruMath.sub(top, toward), px, bone, camera);
	}

	/** A bone placed at {@code at} with its +Y along {@code dir}, scaled by the frame's pixel size. */
	private static Matrix4f worldAlong(double[] at, double[] dir, double px, GeoBone bone, Vec3 camera)
	{
		double[] y = HozukimaruMath.len(dir) > 1.0e-9 ? HozukimaruMath.norm(dir) : new double[]{0, 1, 0};
		double[] ref = Math.abs(y[1]) < 0.9 ? new double[]{0, 1, 0} : new double[]{1, 0, 0};
		double[] x = HozukimaruMath.norm(HozukimaruMath.cross(y, ref));
		double[] z = HozukimaruMath.cross(x, y);
		// px is one model pixel in world units, so a 16-pixel block of model geometry spans px ×
		// 16.
		double s = px * 16.0;
		// The X column is mirrored.
		return basis(HozukimaruMath.scl(x, -s), HozukimaruMath.scl(y, s), HozukimaruMath.scl(z, s), rel(at, camera))
				.translate(-bone.pivotX() / 16f, -bone.pivotY() / 16f, -bone.pivotZ() / 16f);
	}

	static double[] rel(double[] p, Vec3 camera)
	{
		return new double[]{p[0] - camera.x, p[1] - camera.y, p[2] - camera.z};
	}

	/**
	 * The item transform recovered from a camera-relative render pose as a [HozukimaruFrame]: the origin in
	 * world coordinates and the axes scaled to one model pixel.
	 */
	public static HozukimaruFrame itemFrame(Matrix4f pose, Vec3 camera)
	{
		final float k = 0.0625f;
		// The pose translation is camera-relative; adding the camera gives the world origin.
		double[] o = new double[]{pose.m30() + camera.x, pose.m31() + camera.y, pose.m32() + camera.z};

		// m00..m02 is the pose's first column in JOML naming. Each axis is scaled so its length is
		// one model pixel.
		return new HozukimaruFrame(o, new double[][]{{pose.m00() * k, pose.m01() * k, pose.m02() * k}, {pose.m10() * k, pose.m11() * k, pose.m12() * k},
				{pose.m20() * k, pose.m21() * k, pose.m22() * k}});
	}

	public static Vec3 camera()
	{
		var m = Minecraft.getInstance();
		// Null until the camera is initialised; the renderer then skips world placement and tassel
		// physics.
		return m != null && m.gameRenderer != null && m.gameRenderer.mainCamera() != null && m.gameRenderer.mainCamera().isInitialized()
				? m.gameRenderer.mainCamera().position() : null;
	}

	/**
	 * Draws one bone under the given matrix.
	 */
	public static void render(GeoBone bone, Matrix4f matrix, RenderPassInfo<?> info,
			PoseStack stack, VertexConsumer consumer, int light, int color)
	{
		stack.pushPose();

		try
		{
			stack.mulPose(matrix);

			bone.render(info, stack, consumer, light, info.packedOverlay(), color);
		}
		finally
		{
			stack.popPose();
		}
	}
}

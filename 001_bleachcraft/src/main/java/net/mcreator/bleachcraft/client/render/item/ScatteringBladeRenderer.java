package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.render.zanpakuto.ZanpakutoMaterialResolver;
import net.mcreator.bleachcraft.client.render.zanpakuto.ZanpakutoPartKind;
import net.mcreator.bleachcraft.client.vfx.ArrancarKendoClient;
import net.mcreator.bleachcraft.client.vfx.HeldBladeLine;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraBladeBreak;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Senbonzakura break, done with real geometry.
 *
 * <p>The break runs the blade's own model {@code view.left()} of the way up and
 * does not draw the rest, so what remains is an actual edge, capped where it was cut.
 *
 * <p>The position is measured in the root bone's space, so any animation of the
 * blade carries the cut with it.
 *
 * <p>The glow is a second pass over the same silhouette with the same clip.
 *
 * <p>Light is copied from the blade, not given full brightness.
 */
public final class ScatteringBladeRenderer {
	static final DataTicket<View> VIEW = DataTickets.create("bleachcraft_scattering_blade", View.class);
	private ScatteringBladeRenderer() {
	}

	/**
	 * Diagnostic strings written from the render thread, kept volatile so other threads read the
	 * latest value.
	 */
	public static volatile String lastDraw = "", lastSkip = "";

	/**
	 * {@code left} is the fraction of the blade kept below the cut: 0.55
	 * cuts the upper 45% off. {@code glow} is the alpha of the glow pass.
	 */
	record View(int owner, float glow, float left, boolean world, boolean track, int rgb, boolean kendo) {
		View(int owner, float glow, float left, boolean world, boolean track, int rgb) {
			this(owner, glow, left, world, track, rgb, false);
		}

		boolean active() {
			// A negative owner marks the empty view; an owned view with nothing cut, no glow and
			// no tracking draws nothing extra.
			return owner >= 0 && (glow > 0 || left < 1 || track);
		}
	}

	static final View NONE = new View(-1, 0, 1, false, false, 16765414);

	/**
	 * Keyed by the owning entity's id.
	 */
	static View capture(GeoItemRenderer.RenderData data, float tick) {
		if (!(data.itemOwner() instanceof Entity entity) || data.level() == null)
			return NONE;
		double age = SenbonzakuraBladeBreak.age(entity.getId(), data.level().getGameTime() + tick);
		boolean track = SenbonzakuraBladeBreak.tracked(entity.getId());
		ItemDisplayContext view = data.renderPerspective();
		boolean In3P = view == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND || view == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
		if (age < 0 && !track) {
			// No blade break running: only the kendo glow and the held blade
			// line (measured in third person) apply.
			long light = ArrancarKendoClient.bladeLight(entity.getId());
			// The top byte of the light value is the glow alpha and the low 24 bits are its
			// colour; a value of 0 means no glow.
			float glow = light == 0 ? 0 : (light >>> 24 & 0xffL) / 255f;
			boolean cut = In3P && HeldBladeLine.wanted(entity.getId());
			// The kendo view keeps the whole blade, since left is 1, and measures the line only
			// when cut is true.
			return glow > 0 || cut
					? new View(entity.getId(), glow, 1, cut, cut, (int) light & 0xffffff, true)
					: NONE;
		}
		if (age < 0)
			// Tracked without a running break: nothing is cut, but the blade
			// line is still measured in third person.
			return In3P ? new View(entity.getId(), 0, 1, true, true, 16765414) : NONE;
		return new View(entity.getId(), (float) SenbonzakuraBladeBreak.glow(age), (float) SenbonzakuraBladeBreak.left(age), In3P, false, 16765414);
	}

	static void submit(RenderPassInfo<?> info, OrderedSubmitNodeCollector tasks, BakedGeoModel model, String root, ZanpakutoMaterialResolver.Material material, View view) {
		PoseStack poses = info.poseStack();
		// Only the body pass measures the blade line, and only in third person.
		tasks.submitCustomGeometry(poses, RenderTypes.entityCutout(material.texture()),
				(pose, buffer) -> draw(info, model, root, pose, buffer, material.argbColor(), view, view.world()));
		if (view.glow() > 0) {
			// Glow above 1 is clamped so the alpha stays within 0 to 255.
			int alpha = Math.round(255 * Math.min(1, view.glow()));
			int color = (alpha & 0xff) << 24 | view.rgb() & 0xffffff;
			tasks.submitCustomGeometry(poses, SenbonzakuraMaterials.bladeGlow(),
					(pose, buffer) -> draw(info, model, root, pose, buffer, color, view, false));
		}
	}

	/** Root pose and bounds of the blade, measured in the root bone's space. */
	private static final class Blade {
		Matrix4f rootPose, rootInverse;
		double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		double sumX, sumZ;
		int count;
	}

	private static void draw(RenderPassInfo<?> info, BakedGeoModel model, String root, PoseStack.Pose pose,
			VertexConsumer buffer, int color, View view, boolean measure) {
		PoseStack poses = info.poseStack();
		poses.pushPose();
		try {
			// The collector hands back the pose to draw with, so it replaces the top of the stack
			// for the duration of this callback.
			poses.last().set(pose);
			// First pass measures the blade, second pass draws it clipped.
			info.renderPosed(() -> {
				Blade blade = new Blade();
				for (GeoBone bone : model.topLevelBones())
					walk(bone, root, false, poses, blade, null, 0, 0, 0, 0);
				if (blade.rootInverse == null || blade.minY > blade.maxY) {
					lastSkip = "root " + root + " found " + (blade.rootInverse != null) + " verts " + blade.count;
					return;
				}
				// Worked example: Y from 0 to 2 with left 0.55 gives a cut at 1.1; left at or
				// above 1 never clips, and left at or below 0 draws nothing.
				double cut = view.left() >= 1 ? Double.POSITIVE_INFINITY
						: view.left() <= 0 ? Double.NEGATIVE_INFINITY
						: blade.minY + (blade.maxY - blade.minY) * view.left();
				if (cut == Double.NEGATIVE_INFINITY)
					return;
				// Cleared so the drawing walk recaptures the root pose under the current matrices;
				// rootPose is overwritten with it, and report reads that pose.
				blade.rootInverse = null;
				for (GeoBone bone : model.topLevelBones())
					walk(bone, root, false, poses, blade, buffer, color, info.packedLight(), info.packedOverlay(), cut);
				// The glow pass always passes measure as false, and shadow passes are skipped, so
				// the line is reported at most once per body draw.
				if (measure && !SenbonzakuraMaterials.renderingShadowPass())
					report(info, view, blade);
				lastDraw = "root " + root + " glow " + view.glow() + " left " + view.left() + " y " + blade.minY + ".." + blade.maxY + " clip " + cut + " verts " + blade.count + " color " + Integer.toHexString(color);
			});
		} finally {
			poses.popPose();
		}
	}

	/** Hands the measured blade line to the kendo line or the blade break. */
	private static void report(RenderPassInfo<?> info, View view, Blade blade) {
		Vec3[] line = line(info, blade);
		if (line == null)
			return;
		if (view.kendo())
			HeldBladeLine.measure(view.owner(), line[0], line[1]);
		else
			SenbonzakuraBladeBreak.measure(view.owner(), line[0], line[1]);
	}

	/**
	 * The blade as a world line: the centre of the root's footprint at the
	 * model's lowest and highest blade vertices.
	 */
	private static Vec3[] line(RenderPassInfo<?> info, Blade blade) {
		// The line is relative to the camera, so without a camera state it cannot be moved into
		// world coordinates.
		if (blade.rootPose == null || blade.count == 0 || info.cameraState() == null)
			return null;
		// Worked example: vertex sums 4 and -2 over 8 vertices put the line at x 0.5, z -0.25 in
		// root space.
		float x = (float) (blade.sumX / blade.count), z = (float) (blade.sumZ / blade.count);
		Vector3f low = blade.rootPose.transformPosition(new Vector3f(x, (float) blade.minY, z));
		Vector3f high = blade.rootPose.transformPosition(new Vector3f(x, (float) blade.maxY, z));
		Vec3 camera = info.cameraState().pos;
		return new Vec3[]{new Vec3(low.x + camera.x, low.y + camera.y, low.z + camera.z),
				new Vec3(high.x + camera.x, high.y + camera.y, high.z + camera.z)};
	}

	private static void walk(GeoBone bone, String root, boolean in, PoseStack poses, Blade blade, VertexConsumer buffer, int color, int light, int overlay, double cut) {
		poses.pushPose();
		try {
			RenderUtil.prepMatrixForBone(poses, bone);
			// Once a bone matches the root, all its descendants count as blade through the in
			// flag, whatever their names.
			boolean hit = in || ZanpakutoPartKind.canonicalRoot(bone.name()).equals(root);
			// Only the first matching root sets the pose; a later bone with the same canonical
			// name is still drawn but does not move the measuring frame.
			if (hit && !in && blade.rootInverse == null) {
				blade.rootPose = new Matrix4f(poses.last().pose());
				blade.rootInverse = new Matrix4f(blade.rootPose).invert();
			}
			if (hit && bone instanceof CuboidGeoBone cuboid)
				for (GeoCube cube : cuboid.cubes)
					cube(cube, poses, blade, buffer, color, light, overlay, cut);
			for (GeoBone child : bone.children())
				walk(child, root, hit, poses, blade, buffer, color, light, overlay, cut);
		} finally {
			poses.popPose();
		}
	}

	private static void cube(GeoCube cube, PoseStack poses, Blade blade, VertexConsumer buffer, int color, int light, int overlay, double cut) {
		poses.pushPose();
		try {
			cube.translateToPivotPoint(poses);
			cube.rotate(poses);
			cube.translateAwayFromPivotPoint(poses);
			Matrix4f pose = poses.last().pose();
			Matrix3f normal_matrix = poses.last().normal();
			for (GeoQuad quad : cube.quads()) {
				if (quad == null)
					continue;
				List<Corner> polygon = new ArrayList<>(4);
				for (GeoVertex vertex : quad.vertices()) {
					Vector4f position = pose.transform(new Vector4f(vertex.posX(), vertex.posY(), vertex.posZ(), 1));
					// Before the root is reached, rootInverse is still null and positions stay in
					// pose space; only vertices at or under the root are measured or drawn, and
					// those always see a set inverse.
					Vector4f top = blade.rootInverse != null ? blade.rootInverse.transform(new Vector4f(position)) : position;
					if (buffer == null) {
						blade.minY = Math.min(blade.minY, top.y);
						blade.maxY = Math.max(blade.maxY, top.y);
						blade.sumX += top.x;
						blade.sumZ += top.z;
						blade.count++;
					}
					// Each corner keeps its root-space height in up, so clipping runs in the
					// blade's frame while drawing uses pose-space positions.
					polygon.add(new Corner(position.x, position.y, position.z, top.y, vertex.texU(), vertex.texV()));
				}
				if (buffer == null)
					continue;
				Vector3f normal = normal_matrix.transform(new Vector3f(quad.normalX(), quad.normalY(), quad.normalZ()));
				// Normalizing a zero vector would give NaN, so a degenerate normal is passed
				// through as it is.
				if (normal.lengthSquared() > 1e-12f)
					normal.normalize();
				for (Corner corner : quads(clip(polygon, cut)))
					buffer.addVertex((float) corner.x, (float) corner.y, (float) corner.z, color, corner.u, corner.v, overlay, light, normal.x, normal.y, normal.z);
			}
		} finally {
			poses.popPose();
		}
	}

	private record Corner(double x, double y, double z, double up, float u, float v) {
		Corner mix(Corner other, double amount) {
			return new Corner(x + (other.x - x) * amount, y + (other.y - y) * amount,
					z + (other.z - z) * amount, up + (other.up - up) * amount,
					(float) (u + (other.u - u) * amount), (float) (v + (other.v - v) * amount));
		}
	}

	/** Sutherland-Hodgman clip keeping the part at or below the cut height. */
	private static List<Corner> clip(List<Corner> polygon, double cut) {
		if (cut == Double.POSITIVE_INFINITY)
			return polygon;
		List<Corner> kept = new ArrayList<>(6);
		// Starting from the last corner closes the polygon, so the edge from last to first is
		// clipped as well.
		Corner previous = polygon.get(polygon.size() - 1);
		for (Corner vertex : polygon) {
			// Negative or zero distance means the vertex is at or below the cut; the crossing
			// point sits at from / (from - to) along the edge, which never divides by zero because
			// the two signs differ.
			double from = previous.up - cut, to = vertex.up - cut;
			boolean from_in = from <= 0, to_in = to <= 0;
			if (from_in != to_in)
				kept.add(previous.mix(vertex, from / (from - to)));
			if (to_in)
				kept.add(vertex);
			previous = vertex;
		}
		return kept;
	}

	/**
	 * Quads pass through unchanged; clipping a quad can leave 3 to 5 corners, and fewer than 3
	 * draws nothing.
	 */
	private static List<Corner> quads(List<Corner> polygon) {
		if (polygon.size() < 3)
			return List.of();
		if (polygon.size() == 4)
			return polygon;
		// TRIANGLE_FAN 0,i,i+1 becomes QUADS 0,i,i+1,i+1.
		List<Corner> vertices = new ArrayList<>();
		for (int i = 1; i + 1 < polygon.size(); i++) {
			vertices.add(polygon.get(0));
			vertices.add(polygon.get(i));
			vertices.add(polygon.get(i + 1));
			vertices.add(polygon.get(i + 1));
		}
		return vertices;
	}
}

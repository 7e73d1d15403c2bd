/*
 * Three geckolib hooks hand work to one another through the render state. addRenderData stores a
 * Capture holding the player's vein frame. addPerBoneRender registers a callback on each anchor
 * bone that records the bone's posed matrix and hidden flag into that Capture. submitRenderTask
 * then gathers cached overlays for the captured anchors, bakes them through their matrices into
 * one BlutVeneMaterial and submits a single node. Overlays are cached per model and bone in CACHE,
 * and rest-body overlays in REST; each cache is cleared when BlutVeneResources returns a different
 * data object. Any missing piece along the way means nothing is submitted.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneClient;
import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneData;
import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneLook;
import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneOverlay;
import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneResources;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.mcreator.bleachcraft.client.render.reiatsu.BlutVeneMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Blut Vene veins on a player: while the player carries vein hits, the body's cuboids are
 * overlaid with the vein pattern and drawn as one Reiatsu shell (BlutVeneMaterial in
 * ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY). Each anchor bone's cubes are mapped onto the BVRT
 * part they stand for; the overlays are built once per model bone and reused.
 */
public final class BlutVeneLayer
		extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
	/**
	 * The key under which addRenderData's Capture reaches the two later hooks through the render
	 * state.
	 */
	private static final DataTicket<Capture> CAPTURE = DataTicket.create("bleachcraft_blut_vene", Capture.class);
	/**
	 * The order passed to collector.order for the vein node.
	 */
	static final int ORDER = 99;

	/** The bones the veins ride, and the BVRT part each stands for. */
	static final Map<String, BlutVeneData.PartId> PARTS = Map.ofEntries(
			Map.entry("bipedHead", BlutVeneData.PartId.HEAD), Map.entry("bipedBody", BlutVeneData.PartId.BODY),
			Map.entry("bipedRightArm", BlutVeneData.PartId.RIGHT_ARM),
			Map.entry("rightNormal", BlutVeneData.PartId.RIGHT_ARM),
			Map.entry("rightSmall", BlutVeneData.PartId.RIGHT_ARM),
			Map.entry("bipedLeftArm", BlutVeneData.PartId.LEFT_ARM), Map.entry("leftNormal", BlutVeneData.PartId.LEFT_ARM),
			Map.entry("leftSmall", BlutVeneData.PartId.LEFT_ARM),
			Map.entry("bipedRightLeg", BlutVeneData.PartId.RIGHT_LEG),
			Map.entry("bipedLeftLeg", BlutVeneData.PartId.LEFT_LEG));

	/**
	 * The same colour is given twice: as the profile's parity colour, and as 0..1 channels. 0x2E /
	 * 255 is about 0.18 and 0xCB / 255 about 0.80, while blue 0xFF is written directly as 1.0.
	 */
	private static final ReiatsuMaterialState VEINS = new ReiatsuMaterialState(ReiatsuShaderDescriptor.blutVene(),
			ReiatsuProfileSnapshot.parityColor(0x2ECBFF), 0x2E / 255.0F, 0xCB / 255.0F, 1.0F);
	/**
	 * Static, so every layer instance shares it; its get is synchronized.
	 */
	private static final OverlayCache CACHE = new OverlayCache();
	/** Rest-body overlays by anchor, for the base data they were built from. */
	private static final Map<String, float[]> REST = new HashMap<>();
	/**
	 * The data object that REST was built from, compared by reference in restBodyOverlay.
	 */
	private static BlutVeneData restData;

	/**
	 * Only its channel is read, to decide in addRenderData whether veins are shown.
	 */
	private final HumanoidPlayerRenderInstance renderInstance;

	BlutVeneLayer(HumanoidPlayerGeoRenderer renderer, HumanoidPlayerRenderInstance renderInstance) {
		super(renderer);
		this.renderInstance = renderInstance;
	}

	/** Overlays already built, per model and bone; a new model (another appearance) builds its own. */
	public static final class OverlayCache {
		/**
		 * Keyed by model identity, so two distinct baked models build their overlays separately
		 * even when they look alike.
		 */
		private final Map<BakedGeoModel, Map<String, float[]>> built = new IdentityHashMap<>();
		private BlutVeneData data;

		synchronized float[] get(BakedGeoModel model, String bone, BlutVeneData data,
				java.util.function.Supplier<float[]> build) {
			// Overlays hold face indices of one asset, so a reloaded asset drops them all.
			if (data != this.data) {
				// Compared by reference: any new data object, even one with equal contents, drops
				// every cached overlay.
				built.clear();
				this.data = data;
			}
			// The build supplier runs only on a miss, and it runs while the lock is held.
			return built.computeIfAbsent(model, m -> new HashMap<>()).computeIfAbsent(bone, b -> build.get());
		}
	}

	/** The vein frame for this render and the posed matrices of the anchor bones. */
	static final class Capture {
		final BlutVeneClient.Frame frame;
		/**
		 * Insertion order is kept, so collect emits pieces and matrices in the order the bones
		 * were rendered; a bone captured twice keeps its first position but takes the later
		 * matrix.
		 */
		final Map<String, Matrix4f> anchors = new LinkedHashMap<>();
		final Set<String> hidden = new HashSet<>();

		Capture(BlutVeneClient.Frame frame) {
			this.frame = frame;
		}

		void capture(GeoBone bone, PoseStack stack) {
			// Translated back by the pivot (model pixels / 16), so model-space vertices bake
			// straight through the matrix.
			Matrix4f matrix = new Matrix4f(stack.last().pose());
			// Pivots are in model pixels. A pivot of (0, 24, 0) translates by (0, -1.5, 0) blocks,
			// so a vertex given relative to the model origin lands where the posed bone puts it.
			matrix.translate(-bone.pivotX() / 16.0F, -bone.pivotY() / 16.0F, -bone.pivotZ() / 16.0F);
			anchors.put(bone.name(), matrix);
			// A bone without a frame snapshot is treated as shown.
			if (bone.frameSnapshot != null && bone.frameSnapshot.isHidden())
				hidden.add(bone.name());
		}
	}

	@Override
	public void addRenderData(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player,
			HumanoidPlayerGeoRenderState state, float partialTick) {
		// When LichtSchildLayer.shows refuses this channel, with or without an output colour
		// texture override, no Capture is stored, and both later hooks return at their null
		// checks.
		if (!LichtSchildLayer.shows(renderInstance.channel(), RenderSystem.outputColorTextureOverride != null))
			return;
		// A null frame means the player has no veins this frame, so nothing is stored.
		BlutVeneClient.Frame frame = BlutVeneClient.frame(player.getId(), partialTick);
		if (frame != null)
			state.addGeckolibData(CAPTURE, new Capture(frame));
	}

	@Override
	public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
			BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> consumer) {
		HumanoidPlayerGeoRenderState state = pass.renderState();
		Capture capture = state.getGeckolibData(CAPTURE);
		if (capture == null || state.isInvisible)
			return;
		BakedGeoModel body = getDefaultBakedModel(state);
		// Anchors that this model lacks are skipped by ifPresent. Each callback records the posed
		// bone when geckolib renders it; while no anchor has been recorded, submitRenderTask
		// returns early.
		for (String anchor : PARTS.keySet())
			body.getBone(anchor).ifPresent(bone -> consumer.accept(bone,
					(renderPass, posed, tasks) -> capture.capture(posed, renderPass.poseStack())));
	}

	@Override
	public void submitRenderTask(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, SubmitNodeCollector collector) {
		HumanoidPlayerGeoRenderState state = pass.renderState();
		Capture capture = state.getGeckolibData(CAPTURE);
		HumanoidPlayerRenderSnapshot appearance = state.getGeckolibData(HumanoidPlayerModel.APPEARANCE);
		// The veins exist only as a shader shell; without the shader nothing is drawn.
		if (capture == null || capture.anchors.isEmpty() || appearance == null || state.isInvisible
				|| !ReiatsuShaderClient.isActive())
			return;
		// Without the loaded vein asset there is nothing to map the cubes onto.
		BlutVeneData data = BlutVeneResources.data();
		if (data == null)
			return;
		List<float[]> pieces = new ArrayList<>();
		List<Matrix4f> matrices = new ArrayList<>();
		// The filter here accepts every part; collect and the caches do the selection.
		collect(state, appearance, getDefaultBakedModel(state), capture.anchors, capture.hidden, data, CACHE,
				part -> true, pieces, matrices);
		Vec3 camera = pass.cameraState().pos;
		// The distance is measured to a point raised by state.scale above the entity's position.
		// Its square is handed to the node, and its root goes to material, where it sets the field
		// scale.
		double dx = state.x - camera.x, dy = state.y + state.scale - camera.y, dz = state.z - camera.z;
		double distanceSq = dx * dx + dy * dy + dz * dz;
		BlutVeneMaterial material = material(pieces, matrices, capture.frame, Math.sqrt(distanceSq));
		if (material == null)
			return;
		collector.order(ORDER).submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
				new ReiatsuSubmitNode(pass.poseStack().last(), BlutVeneResources.INTERIOR, VEINS,
						ReiatsuRenderContext.WORLD, material, distanceSq, "blut_vene"));
	}

	/**
	 * Gathers, for every captured anchor that is shown, maps to a part the filter accepts and has
	 * cubes, its overlay quads and its posed matrix (parallel lists). The head is left out in first
	 * person, where it would sit over the camera.
	 */
	static void collect(HumanoidPlayerGeoRenderState state, HumanoidPlayerRenderSnapshot appearance,
			BakedGeoModel model, Map<String, Matrix4f> anchors, Set<String> hidden, BlutVeneData data,
			OverlayCache cache, Predicate<BlutVeneData.PartId> parts, List<float[]> pieces, List<Matrix4f> matrices) {
		for (Map.Entry<String, Matrix4f> anchor : anchors.entrySet()) {
			String name = anchor.getKey();
			BlutVeneData.PartId part = PARTS.get(name);
			// && binds tighter than ||, so the head is dropped only when firstPerson is true;
			// other parts are never affected by it.
			if (part == null || hidden.contains(name) || !parts.test(part)
					|| part == BlutVeneData.PartId.HEAD && state.firstPerson())
				continue;
			GeoBone bone = model.getBone(name).orElse(null);
			// Non-cuboid or cubeless bones are skipped before the cache, so no entry is ever
			// stored for them.
			if (!(bone instanceof CuboidGeoBone cuboid) || cuboid.cubes.length == 0)
				continue;
			float[] overlay = cache.get(model, name, data, () -> overlay(cuboid, data, part));
			// An overlay whose faces were all clipped away is cached as an empty array and skipped
			// here, which keeps pieces and matrices the same length.
			if (overlay.length > 0) {
				pieces.add(overlay);
				matrices.add(anchor.getValue());
			}
		}
	}

	/** The bone's cubes mapped onto its part: inner geometry wrapped by another cube is clipped away. */
	static float[] overlay(CuboidGeoBone bone, BlutVeneData data, BlutVeneData.PartId part) {
		List<BlutVeneOverlay.Cube> cubes = new ArrayList<>();
		BlutVeneOverlay.Box source = null;
		for (GeoCube cube : bone.cubes) {
			BlutVeneOverlay.Cube geometry = geometry(cube);
			cubes.add(geometry);
			// source starts null and ends as the union of every cube's bounds; it goes to build as
			// the whole bone's extent.
			source = geometry.bounds().union(source);
		}
		FloatArrayList out = new FloatArrayList();
		for (int i = 0; i < cubes.size(); i++) {
			// Each cube is clipped against the boxes of all the bone's other cubes: with cubes A
			// and B, A is clipped by B's box and B by A's. With one cube, shells is empty.
			List<BlutVeneOverlay.Box> shells = new ArrayList<>();
			for (int j = 0; j < cubes.size(); j++)
				if (j != i)
					shells.add(cubes.get(j).bounds());
			// Every cube appends to the same out list, so the bone's overlay is the quads of all
			// its cubes, one after another.
			BlutVeneOverlay.build(BlutVeneOverlay.clipCovered(cubes.get(i), shells), data, part, source, out);
		}
		return out.toFloatArray();
	}

	/** A cube's faces as plain quads in model pixels, turned about its pivot when it is rotated. */
	static BlutVeneOverlay.Cube geometry(GeoCube cube) {
		Vec3 rotation = cube.rotation();
		// The check is an exact comparison with zero; an unrotated cube skips the pivot arithmetic
		// and is flagged false.
		boolean rotated = rotation.x != 0 || rotation.y != 0 || rotation.z != 0;
		Quaternionf turn = new Quaternionf().rotationZYX((float) rotation.z, (float) rotation.y, (float) rotation.x);
		Vector3f pivot = new Vector3f((float) cube.pivot().x, (float) cube.pivot().y, (float) cube.pivot().z);
		Vector3f p = new Vector3f();
		List<float[]> quads = new ArrayList<>();
		for (GeoQuad quad : cube.quads()) {
			// Null quads are skipped, so a cube may yield fewer than six faces.
			if (quad == null)
				continue;
			float[] q = new float[12];
			for (int v = 0; v < 4; v++) {
				GeoVertex vertex = quad.vertices()[v];
				p.set(vertex.posX(), vertex.posY(), vertex.posZ());
				if (rotated)
					p.sub(pivot).rotate(turn).add(pivot);
				q[v * 3] = p.x;
				q[v * 3 + 1] = p.y;
				q[v * 3 + 2] = p.z;
			}
			quads.add(q);
		}
		return new BlutVeneOverlay.Cube(quads, rotated);
	}

	/** Bakes the overlay quads through their matrices (model pixels / 16) into a vein material; null when empty. */
	static BlutVeneMaterial material(List<float[]> pieces, List<Matrix4f> matrices, BlutVeneClient.Frame frame,
			double distance) {
		int quads = 0;
		for (float[] piece : pieces)
			quads += piece.length / BlutVeneOverlay.QUAD_FLOATS;
		if (quads == 0)
			return null;
		// Four vertices per quad: 3 position floats, 4 attribute floats and 3 packed ints each, so
		// 12, 16 and 12 per quad.
		float[] positions = new float[quads * 12];
		float[] attributes = new float[quads * 16];
		int[] packed = new int[quads * 12];
		Vector3f p = new Vector3f();
		int v = 0;
		for (int i = 0; i < pieces.size(); i++) {
			float[] piece = pieces.get(i);
			Matrix4f matrix = matrices.get(i);
			for (int base = 0; base + BlutVeneOverlay.QUAD_FLOATS <= piece.length; base += BlutVeneOverlay.QUAD_FLOATS)
				for (int k = 0; k < 4; k++) {
					int o = base + k * BlutVeneOverlay.VERTEX_FLOATS;
					// Pixels are divided by 16 before the captured matrix, which already undoes
					// the pivot. With pivot (0, 24, 0), a vertex at (4, 24, 0) becomes (0.25, 1.5,
					// 0) and then (0.25, 0, 0) relative to the bone before the pose is applied.
					matrix.transformPosition(piece[o] / 16.0F, piece[o + 1] / 16.0F, piece[o + 2] / 16.0F, p);
					positions[v * 3] = p.x;
					positions[v * 3 + 1] = p.y;
					positions[v * 3 + 2] = p.z;
					BlutVeneMaterial.pack(piece, o, attributes, v * 4, packed, v * 3);
					v++;
				}
		}
		// The look's field scale is derived from the camera distance computed in submitRenderTask.
		return new BlutVeneMaterial(positions, attributes, packed, frame, BlutVeneLook.fieldScale(distance));
	}

	/**
	 * The overlay of one anchor's part on the rest body, built from the part's own box (model
	 * pixels); null for an anchor that stands for no part or without the asset.
	 */
	public static synchronized float[] restBodyOverlay(String anchor) {
		BlutVeneData data = BlutVeneResources.data();
		BlutVeneData.PartId part = PARTS.get(anchor);
		if (data == null || part == null)
			return null;
		// Like OverlayCache, this compares by reference, so a new data object rebuilds every
		// anchor; it locks on the class, not on CACHE.
		if (data != restData) {
			REST.clear();
			restData = data;
		}
		return REST.computeIfAbsent(anchor, a -> {
			BlutVeneData.Part box = data.part(part);
			FloatArrayList out = new FloatArrayList();
			// There are no neighbouring cubes to clip against here: a single unrotated box built
			// from the part's min and max corners, with no source bounds.
			BlutVeneOverlay.build(new BlutVeneOverlay.Cube(boxQuads(box.min(), box.max()), false), data, part, null, out);
			return out.toFloatArray();
		});
	}

	/** The six faces of a box as quads of four corners each. */
	static List<float[]> boxQuads(float[] min, float[] max) {
		// Each corner index picks a coordinate per bit: bit 0 for x, bit 1 for y, bit 2 for z.
		// Corner 5 (binary 101) is (max x, min y, max z), and face {0, 2, 3, 1} has bit 2 clear
		// throughout, so it is the min-z face.
		int[][] faces = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 4, 6, 2}, {1, 3, 7, 5}, {2, 6, 7, 3}, {0, 1, 5, 4}};
		List<float[]> quads = new ArrayList<>();
		for (int[] face : faces) {
			float[] q = new float[12];
			for (int v = 0; v < 4; v++) {
				int c = face[v];
				q[v * 3] = (c & 1) == 0 ? min[0] : max[0];
				q[v * 3 + 1] = (c & 2) == 0 ? min[1] : max[1];
				q[v * 3 + 2] = (c & 4) == 0 ? min[2] : max[2];
			}
			quads.add(q);
		}
		return quads;
	}
}

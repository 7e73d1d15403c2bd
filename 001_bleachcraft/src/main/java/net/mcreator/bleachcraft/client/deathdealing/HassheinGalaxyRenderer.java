package net.mcreator.bleachcraft.client.deathdealing;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.ginto.GintoVfxRenderer;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Renderer that records the model's shard geometry into {@link HassheinPartOutline.Recorder}s: one posed
 * pass per layer into the geometry recorder, then the same layers replayed with every bone at rest into
 * the rest recorder.
 */
final class HassheinGalaxyRenderer extends GintoVfxRenderer {
	/** The current capture job, or null when nothing is recorded. */
	Job job;

	HassheinGalaxyRenderer(GintoModel model) {
		super(model, GeckoMaterialLayers.Mode.REIATSU);
	}

	/**
	 * State of one capture, reused across frames. {@code layerOf} maps a cuboid bone's name to its layer
	 * (null keeps the bone from rendering), {@code hide} names bones that never render, and {@code adjust}
	 * may modify the bone snapshots before they are sorted into layers.
	 */
	static final class Job {
		Function<String, String> layerOf = name -> name;
		/** Bones that are skipped together with their children. */
		Predicate<String> hide = name -> false;
		Consumer<BoneSnapshots> adjust;
		final HassheinPartOutline.Recorder geometry = new HassheinPartOutline.Recorder();
		final HassheinPartOutline.Recorder rest = new HassheinPartOutline.Recorder();
		boolean hasRest;
		/** Every bone's snapshot, kept for the rest replay. */
		final List<BoneSnapshot> all = new ArrayList<>();
		/** The distinct layers found this pass, in order of first appearance. */
		final List<String> layers = new ArrayList<>();
		/** Per layer: the range of geometry counts its pass recorded. */
		int[] layerStart = new int[8];
		int[] layerEnd = new int[8];
		/** Every rendering bone's snapshot and the layer it belongs to. */
		final List<BoneSnapshot> snapshots = new ArrayList<>();
		final List<String> snapshotLayer = new ArrayList<>();

		/**
		 * Clears recorded counts and per-pass lists; the layerOf, hide and adjust settings and the
		 * range arrays are kept.
		 */
		void reset() {
			geometry.count = 0;
			rest.count = 0;
			hasRest = false;
			all.clear();
			layers.clear();
			snapshots.clear();
			snapshotLayer.clear();
		}

		int layerCount() {
			return layers.size();
		}
	}

	@Override
	public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots) {
		GintoVfxRenderer.Frame data = pass.getGeckolibData(FRAME);
		Job job = this.job;
		if (job != null && job.adjust != null) {
			job.adjust.accept(snapshots);
		}
		// Only bones inside the frame's group (or all, without a group) can carry a layer.
		String group = data == null ? null : data.group();
		for (GeoBone bone : pass.model().boneLookup().get().values()) {
			BoneSnapshot snap = snapshots.get(bone);
			if (snap == null) {
				continue;
			}
			if (job != null) {
				// Taken before culling, so bones hidden this frame are still reset and restored by
				// the rest replay.
				job.all.add(snap); // every live bone, before any culling — the rest replay restores them all
			}
			boolean culled = GeckoMaterialLayers.hidden(snap.getScaleX(), snap.getScaleY(), snap.getScaleZ());
			if (culled || (job != null && job.hide.test(bone.name()))) {
				snap.skipRender(true).skipChildrenRender(true);
				continue;
			}
			// Walks the parent chain, so a bone counts as inside when it or any ancestor is named
			// the group.
			boolean here = group == null || under(bone, group);
			// Only a bone with actual cuboids has geometry to record.
			boolean mesh = bone instanceof CuboidGeoBone c && c.cubes.length > 0;
			String part = job != null && here && mesh ? job.layerOf.apply(bone.name()) : null;
			// A bone without a layer doesn't render itself, but its children still may.
			snap.skipRender(part == null).skipChildrenRender(false);
			if (job != null && part != null) {
				job.snapshots.add(snap);
				job.snapshotLayer.add(part);
				if (!job.layers.contains(part)) {
					job.layers.add(part);
				}
			}
		}
	}

	private static boolean under(GeoBone bone, String group) {
		for (GeoBone b = bone; b != null; b = b.parent()) {
			if (b.name().equals(group)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass, OrderedSubmitNodeCollector collector,
			RenderType type) {
		// Only a capture job with frame data submits anything.
		Job il = job;
		if (il == null || pass.getGeckolibData(FRAME) == null) {
			return;
		}
		// A posed render with an empty body, before any layer pass is recorded.
		pass.renderPosed(() -> {});
		// One render pass per layer, with only that layer's bones visible.
		int n = il.layerCount();
		// Grown to twice the layer count so a few more layers don't reallocate; the old ranges
		// aren't kept, since every slot up to n is rewritten below.
		if (il.layerStart.length < n) {
			il.layerStart = new int[n * 2];
			il.layerEnd = new int[n * 2];
		}
		var out = il.geometry;
		for (int l = 0; l < n; l++) {
			String layer = il.layers.get(l);
			for (int i = 0; i < il.snapshots.size(); i++) {
				il.snapshots.get(i).skipRender(!layer.equals(il.snapshotLayer.get(i)));
			}
			// Geometry recorded for layer l is the range from layerStart[l] up to layerEnd[l] in
			// the geometry recorder's count.
			il.layerStart[l] = out.count;
			pass.renderPosed(() -> pass.model().render(pass, out, 15728880, OverlayTexture.NO_OVERLAY, -1));
			il.layerEnd[l] = out.count;
		}
		recordRest(pass, il);
	}

	/** Replays every layer with all bones reset to identity transforms into the rest recorder, then restores the poses. */
	private static void recordRest(RenderPassInfo<GeoRenderState> pass, Job il) {
		// Save each bone's rotation, translation and scale, then reset it.
		int n = il.all.size();
		// Nine floats per bone: rotation, translation and scale; for 40 bones that is 360 entries.
		float[] saved = new float[n * 9];
		for (int i = 0; i < n; i++) {
			BoneSnapshot s = il.all.get(i);
			int o = i * 9;
			saved[o] = s.getRotX();
			saved[o + 1] = s.getRotY();
			saved[o + 2] = s.getRotZ();
			saved[o + 3] = s.getTranslateX();
			saved[o + 4] = s.getTranslateY();
			saved[o + 5] = s.getTranslateZ();
			saved[o + 6] = s.getScaleX();
			saved[o + 7] = s.getScaleY();
			saved[o + 8] = s.getScaleZ();
			s.setRotation(0, 0, 0).setTranslation(0, 0, 0).setScale(1, 1, 1);
		}
		var rec = il.rest;
		var stack = pass.poseStack();
		try {
			// One replay per layer from an identity pose stack.
			for (int l = 0; l < il.layerCount(); l++) {
				String layer = il.layers.get(l);
				for (int i = 0; i < il.snapshots.size(); i++) {
					il.snapshots.get(i).skipRender(!layer.equals(il.snapshotLayer.get(i)));
				}
				stack.pushPose();
				try {
					// Each rest replay starts from an identity pose stack, so the rest geometry
					// doesn't depend on where the model stands.
					stack.setIdentity();
					pass.renderPosed(() -> pass.model().render(pass, rec, 15728880, OverlayTexture.NO_OVERLAY, -1));
				} finally {
					stack.popPose();
				}
			}
		} finally {
			// Restores every saved pose even if a replay throws, so later frames never see bones
			// stuck at rest.
			for (int i = 0; i < n; i++) {
				BoneSnapshot s = il.all.get(i);
				int o = i * 9;
				s.setRotation(saved[o], saved[o + 1], saved[o + 2])
						.setTranslation(saved[o + 3], saved[o + 4], saved[o + 5])
						.setScale(saved[o + 6], saved[o + 7], saved[o + 8]);
			}
		}
		// The rest replay only counts as usable when it recorded exactly as much geometry as the
		// posed passes, so the two recorders line up entry for entry.
		il.hasRest = rec.count == il.geometry.count;
	}

}

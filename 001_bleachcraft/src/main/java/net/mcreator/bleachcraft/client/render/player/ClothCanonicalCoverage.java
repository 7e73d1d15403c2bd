/*
 * Records, once per render frame, which body anchors each worn cloth garment must cover, and lets
 * later bone draws report that they happened. prepare resolves each renderable wearable to an
 * asset, profile and model. It builds a bitmask of the anchors that carry geometry, tells
 * BleachClothClient what to expect and caches the garments per render state. ticket reads that
 * cache to tag one anchor draw, and drawn forwards the tag only when geometry was emitted. prepare
 * must run for a state before its tickets in the same frame, because the cache is dropped whenever
 * the frame id changes.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.mcreator.bleachcraft.client.render.cloth.BleachClothClient;
import net.mcreator.bleachcraft.client.render.cloth.ClothProfile;

/** Player-scoped canonical cloth coverage rendezvous. */
final class ClothCanonicalCoverage {
	/**
	 * The list order fixes each anchor's bit: index i gets 1L << i, so the ten entries fit in one
	 * long, e.g. bipedRightArm at index 2 is 4.
	 */
	private static final List<String> ANCHORS = List.of("bipedHead", "bipedBody", "bipedRightArm", "rightNormal",
			"rightSmall", "bipedLeftArm", "leftNormal", "leftSmall", "bipedLeftLeg", "bipedRightLeg");
	/**
	 * Keyed by render-state identity rather than equals, and holds immutable copies of each
	 * state's garments for the current frame only.
	 */
	private static final Map<Object, Map<String, Garment>> CAPTURES = new IdentityHashMap<>();
	/**
	 * Frame id the cache belongs to; it is -1 until the first prepare.
	 */
	private static long frame = -1L;

	private ClothCanonicalCoverage() {
	}

	static void prepare(Object state, HumanoidPlayerRenderInstance instance, HumanoidPlayerRenderSnapshot snapshot,
			boolean firstPerson, boolean generic) {
		final long current = BleachClothClient.currentFrameId();
		// A new frame id discards every capture from the previous frame, so a ticket never reads
		// garments from an older frame.
		if (current != frame) {
			CAPTURES.clear();
			frame = current;
		}
		Map<String, Garment> garments = new HashMap<>();
		final var active = snapshot.renderableWearables();
		for (var wearable : active) {
			var asset = BleachWearableAssetCatalog.resolve(wearable.id(), snapshot.female(), wearable.damageStage());
			// Only the first wearable that resolves to a given asset id is kept; later duplicates
			// are ignored.
			if (asset == null || garments.containsKey(asset.id()))
				continue;
			var mask = BleachWearableAssetCatalog.effectiveMask(asset, active);
			var profile = snapshot.clothProfile(asset.id(), mask.name());
			if (profile == null)
				continue;
			var model = GeckoLibResources.getBakedModels().getModel(asset.runtimeModel());
			// Stays 0 when the model is missing, but the garment is still recorded and reported.
			long required = 0L;
			if (model != null && !model.isMissingno()) {
				for (var slot : ANCHORS) {
					// Generic playback uses the anchor names as they are and skips the split arm variants.
					if (generic && (slot.contains("Normal") || slot.contains("Small"))
							|| firstPerson && !HumanoidPlayerWardrobeLayer.rendersInFirstPerson(slot)
							|| !mask.includesAnchor(slot)) {
						continue;
					}
					// Non-generic playback lets wardrobe resolution pick a bone the model actually
					// has; a null result drops the slot.
					final String resolved = generic ? slot
							: HumanoidPlayerWardrobeLayer.wearableAnchorName(slot,
									candidate -> model.getBone(candidate).isPresent());
					final var bone = resolved == null ? null : model.getBone(resolved).orElse(null);
					// When an arm slot resolves to the arm bone itself, its split children are
					// pruned in hasGeometry because they have their own anchor bits.
					final boolean armSplit = !generic && slot.equals(resolved) && armParent(slot);
					if (bone != null && hasGeometry(bone, mask, false, armSplit, resolved)) {
						required |= bit(slot);
					}
				}
			}
			garments.put(asset.id(), new Garment(instance, profile, asset.texture().toString(), current, required));
		}
		// Entries of profile id|material are sorted and joined with ';', so the same outfit in any
		// wearable order gives the same string.
		final String appearance = garments.values().stream()
				.map(g -> g.profile.id() + "|" + g.material).sorted().collect(Collectors.joining(";"));
		BleachClothClient.observeWardrobe(instance, garments.size(), appearance);
		// Caps the cache at 128 states per frame, while a state already cached can still be
		// refreshed.
		if (CAPTURES.size() < 128 || CAPTURES.containsKey(state))
			CAPTURES.put(state, Map.copyOf(garments));
		for (var garment : garments.values())
			BleachClothClient.expectVisible(instance, garment.profile, garment.material, garment.required);
	}

	static Ticket ticket(Object state, BleachWearableAssetCatalog.ResolvedAsset asset, String anchor) {
		final var captured = CAPTURES.get(state);
		final var garment = captured == null ? null : captured.get(asset.id());
		// Null when prepare did not run for this state this frame or the asset had no profile;
		// drawn ignores a null ticket.
		return garment == null ? null : new Ticket(garment.instance, garment.profile.id(), asset.texture().toString(),
				garment.frame, bit(anchor));
	}

	static void drawn(Ticket ticket, boolean emitted) {
		if (ticket != null && emitted)
			BleachClothClient.recordCanonicalDraw(ticket.instance, ticket.profile, ticket.material, ticket.frame,
					ticket.anchor);
	}

	static long bit(String anchor) {
		final int index = ANCHORS.indexOf(anchor);
		// A name outside ANCHORS maps to 0, so its draw contributes no bit.
		return index < 0 ? 0L : 1L << index;
	}

	static boolean armParent(String bone) {
		return "bipedRightArm".equals(bone) || "bipedLeftArm".equals(bone);
	}

	static boolean splitChild(String parent, String child) {
		return "bipedRightArm".equals(parent) && ("rightNormal".equals(child) || "rightSmall".equals(child))
				|| "bipedLeftArm".equals(parent) && ("leftNormal".equals(child) || "leftSmall".equals(child));
	}

	static boolean hasGeometry(GeoBone bone, BleachWearableAssetCatalog.BoneMask mask,
			boolean parent, boolean arms, String armBone) {
		// Depth-first search: a bone counts when the mask allows it under the inherited parent
		// flag and it is a cuboid bone with at least one cube; otherwise its children are tried
		// with the flag the mask derives for them.
		if (mask.allows(bone.name(), parent) && bone instanceof CuboidGeoBone cuboid
				&& cuboid.cubes.length != 0)
			return true;
		final boolean childParent = mask.childParentAllowed(bone.name(), parent);
		for (var child : bone.children()) {
			// With arms set, split children of armBone are skipped, so their cubes are not
			// credited to the parent arm anchor.
			if ((!arms || !splitChild(armBone, child.name()))
					&& hasGeometry(child, mask, childParent, arms, armBone))
				return true;
		}
		return false;
	}

	record Ticket(HumanoidPlayerRenderInstance instance, String profile, String material, long frame, long anchor) {
	}

	private record Garment(HumanoidPlayerRenderInstance instance, ClothProfile profile, String material, long frame,
			long required) {
	}
}

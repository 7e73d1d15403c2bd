/*
 * Simulates hair on GeckoLib player models as damped rods that turn in the head's frame, pushed by
 * the head's observed linear and angular motion, by gravity, by an optional breeze and by collider
 * boxes. Each frame, sample finds up to two hair models, loads each model's JSON profile once,
 * advances a PlayerHair state keyed by entity and model, and returns per-model bone rotations,
 * skin deformers and hidden bones. The renderer then turns bones with apply and sends segmented
 * bones through renderSkinned, which slices quads along the deformer axis or hands them to GPU
 * staging. A separate braid chain reuses the same integrator, adding lash targets from live casts
 * and torso and floor collisions. Profiles, states, braids, headwear tables, clip caches and
 * settings sit in static fields that clearCache empties, and a properties file chooses full,
 * reduced-rate or no simulation by camera distance.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.util.RenderUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreClientCasts;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreMoves;
import net.mcreator.bleachcraft.client.garment.GarmentTear;
import net.mcreator.bleachcraft.client.qa.HumanoidWorkAudit;
import net.mcreator.bleachcraft.client.qa.SkinAllocationAudit;
import net.mcreator.bleachcraft.client.render.garment.GarmentGpuSkinLease;
import net.mcreator.bleachcraft.client.render.garment.GarmentGpuStaging;
import net.mcreator.bleachcraft.client.render.garment.GarmentGpuTopology;
import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.fml.loading.FMLPaths;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Damped relative-orientation rods, applied before GeckoLib emits its geometry. Each strand
 * is simulated in the head's frame, driven by the head's observed linear and angular motion.
 */
public final class HairPhysics {
	/**
	 * Resource folder for both data sources: load reads ROOT + model + ".json" for each hair
	 * profile, and headwear() reads ROOT + "headwear.json".
	 */
	private static final String ROOT = "/assets/bleachcraft/hair_physics/";
	/**
	 * Rotated into the head frame once per step; the pendulum term subtracts the rest-pose gravity
	 * torque, so an unmoved strand feels no net pull at rest.
	 */
	private static final float GRAVITY = 32f; // blocks per second squared
	/**
	 * Longest integration substep. A step is split into ceil(step / SUBSTEP) equal parts, so a
	 * 0.02 s step becomes ceil(2.4) = 3 substeps of about 0.0067 s each.
	 */
	private static final float SUBSTEP = 1f / 120f;
	/**
	 * A time jump that is negative or larger than this is never integrated. advance and
	 * advanceBraid count it as a foreign call instead.
	 */
	private static final double RESET_GAP_SECONDS = 0.25;
	// Consecutive out-of-range time samples after which the new timeline is adopted.
	private static final int FOREIGN_CALLS_TO_ADOPT = 3;
	/**
	 * In reduced mode, elapsed time builds up in pending until it reaches 0.05 s, so distant
	 * players update at about 20 Hz with one larger step.
	 */
	private static final double REDUCED_STEP_SECONDS = 0.05;
	/**
	 * Game seconds after which an unadvanced state is dropped. The same span also limits how often
	 * sweep and sweepBraids scan their maps.
	 */
	private static final double FORGET_SECONDS = 10.0;
	/**
	 * Height of the head pivot above the feet in model space, in blocks: 1.5 blocks equals 24
	 * model pixels.
	 */
	private static final float HEAD_PIVOT_BLOCKS = 1.5f;
	/**
	 * Profile roots and tips are measured from the feet, so head-frame rotations are applied to
	 * points after subtracting this pivot and adding it back.
	 */
	static final Vector3f HEAD_PIVOT = new Vector3f(0, HEAD_PIVOT_BLOCKS, 0);
	/**
	 * Bend limit enforced after every contact correction, so repeated pushes cannot swing a strand
	 * past 120 degrees from its parent.
	 */
	private static final float COLLISION_LIMIT = (float) Math.toRadians(120.0);
	// Depth beyond which a root joint counts as inside a collider box.
	private static final float JOINT_INSIDE = 0.03f;
	/**
	 * Cap on one contact correction for deep contacts, and for any contact whose exit runs through
	 * a head box.
	 */
	private static final float MAX_CORRECTION = (float) Math.toRadians(12.0);
	// Per-step correction cap for shallow body contacts.
	private static final float BODY_CORRECTION = (float) Math.toRadians(2.0);
	// Rate at which a raised angle limit relaxes back to the group's own limit.
	private static final float HELD_EASE = (float) Math.toRadians(90.0);
	// Penetration depth over which the correction cap ramps from BODY_CORRECTION to MAX_CORRECTION.
	private static final float SHALLOW = 0.09375f;
	/**
	 * Upper bound on the margin added to non-head boxes. A strand with the default 0.5-pixel
	 * radius gets exactly this value, since 0.5 / 16 = 0.03125.
	 */
	static final float BODY_RADIUS = 0.03125f;
	/**
	 * Contact damping rate. Each resolved contact multiplies spin by exp(-20 h), which is about
	 * 0.846 for a 1/120 s substep.
	 */
	private static final float CONTACT_FRICTION = 20f;
	/**
	 * Keyed by model name. An empty Optional remembers a missing or invalid profile, so its file
	 * is not read again until clearCache.
	 */
	private static final Map<String, Optional<Profile>> PROFILES = new HashMap<>();
	/**
	 * Keyed by "entityId|model". Entries are removed by sweep, by distance or disabled settings in
	 * sample, and by clearCache.
	 */
	private static final Map<String, PlayerHair> STATES = new HashMap<>();
	/**
	 * Null until first use. headwear() fills it together with hairStyles, and clearCache sets it
	 * back to null to force a reload.
	 */
	private static Map<String, Headwear> headwear;

	/**
	 * Read lazily by config(). Clearing it makes the next call read the properties file again.
	 */
	private static Config config;
	/**
	 * Game time in seconds of the last STATES sweep. Starts at zero, so the first sweep runs once
	 * ten seconds have passed.
	 */
	private static double lastSweep;

	private HairPhysics() {
	}

	/** Per-model output: bone rotations, skinned deformers and hidden bones. */
	public record ModelPose(Map<String, Quaternionf> rotations, Map<String, Deformer> skins, Set<String> hidden) {
		/** The common case shares these immutable collections instead of allocating three empty maps. */
		public static final ModelPose NONE = new ModelPose(Map.of(), Map.of(), Set.of());
	}

	/** Maps one rest model coordinate into a deformed coordinate. */
	public interface Deformer {
		/**
		 * Unit direction along which quads are sliced. For Skin it is also the axis used to find
		 * which segment a point belongs to.
		 */
		Vector3f axis();

		/**
		 * Returns the moved point and writes the local rotation into rotationOut, which callers
		 * use to turn vertex normals.
		 */
		Vector3f deform(Vector3f point, Quaternionf rotationOut);

		/** Return an equivalent of {@link #deform} writing into a destination vector. */
		default Emission prepareEmission() {
			// Fallback adapter that allocates a result per call through deform. Implementations
			// override it to reuse scratch objects instead.
			return (point, rotationOut, destination) -> destination.set(deform(point, rotationOut));
		}

		/** Whether the deformer leaves this point unmoved. */
		default boolean rigidAt(Vector3f point) {
			// The default treats every point as moving, so traverseSkinned slices every quad and
			// never looks for a rigid part.
			return false;
		}

		default float slicesAlong() {
			// Slices per block of an edge's extent along the axis. With this default, an edge 0.5
			// blocks long along the axis gets 12 slices.
			return 24f;
		}

		default float slicesAcross() {
			// Slices per block of extent across the axis. Zero leaves slicing to the along term,
			// and slices() still clamps the count to at least one.
			return 0f;
		}

		/** Whether every point of the identified cube is left unmoved. */
		default boolean rigidCube(String bone, int cube) {
			// Cube indexes count every cube of the bone in order, including skipped ones, as
			// traverseSkinned does.
			return false;
		}

		/** Whether cubes are moved whole by the transform at their centre. */
		default boolean wholeCubes() {
			// When true, a cube that is not rigid moves as one piece: emitWhole deforms its centre
			// once and moves every vertex rigidly.
			return false;
		}
	}

	/** A per-frame view of a Deformer. The returned quaternion is valid until the next call. */
	@FunctionalInterface
	public interface Emission {
		/**
		 * Writes the moved point into destination and the rotation into rotationOut.
		 * Implementations may reuse internal scratch between calls.
		 */
		void deform(Vector3f point, Quaternionf rotationOut, Vector3f destination);
	}

	/** Piecewise-rigid skin: each segment's transform is blended with the next along the axis. */
	public record Skin(Vector3f root, Vector3f axis, float length, Vector3f[] restJoints,
					   Vector3f[] joints, Quaternionf[] orientations) implements Deformer {
		/**
		 * Worked case: n = 4 and length 1, a point 0.6 along the axis gives s = 0.6·4 − 0.5 = 1.9,
		 * so a = 1, b = 2, f = 0.9. Points before the first segment centre (s < 0) follow segment
		 * 0 rigidly. Points past the last centre get a = b = n − 1, so they follow the last
		 * segment.
		 */
		@Override
		public Vector3f deform(Vector3f point, Quaternionf rotationOut) {
			// Evaluate the containing interval's two rigid transforms, then blend them.
			int n = joints.length;
			// The half-segment shift puts segment k's centre at s = k, so blending happens between
			// neighbouring segment centres.
			float s = new Vector3f(point).sub(root).dot(axis) / length * n - 0.5f;
			int a = Math.clamp((int) Math.floor(s), 0, n - 1);
			int b = Math.min(a + 1, n - 1);
			float f = Math.clamp(s - a, 0f, 1f);
			if (s < 0) f = 0f;
			// Each candidate places the point as if rigidly attached to one segment: its offset
			// from that segment's rest joint is rotated and added to the segment's current joint.
			Vector3f pa = new Vector3f(point).sub(restJoints[a]).rotate(orientations[a]).add(joints[a]);
			Vector3f pb = new Vector3f(point).sub(restJoints[b]).rotate(orientations[b]).add(joints[b]);
			// The rotation is blended by the same fraction as the position, so normals turn
			// smoothly across the blend.
			new Quaternionf(orientations[a]).slerp(orientations[b], f, rotationOut);
			return pa.lerp(pb, f);
		}

		/** Same evaluation as {@link #deform}, reusing scratch objects. */
		@Override
		public Emission prepareEmission() {
			// Scratch objects captured by this emission and reused on every call, so one prepared
			// emission should serve one traversal at a time.
			Vector3f scratch = new Vector3f();
			Quaternionf start = new Quaternionf();
			return (point, rotationOut, destination) -> {
				int n = joints.length;
				float s = scratch.set(point).sub(root).dot(axis) / length * n - 0.5f;
				int a = Math.clamp((int) Math.floor(s), 0, n - 1);
				int b = Math.min(a + 1, n - 1);
				float f = Math.clamp(s - a, 0f, 1f);
				if (s < 0) f = 0f;
				// Segment a's candidate goes straight into destination, so scratch is free to hold
				// segment b's candidate on the next line.
				destination.set(point).sub(restJoints[a]).rotate(orientations[a]).add(joints[a]);
				scratch.set(point).sub(restJoints[b]).rotate(orientations[b]).add(joints[b]);
				start.set(orientations[a]).slerp(orientations[b], f, rotationOut);
				destination.lerp(scratch, f);
			};
		}
	}

	/** Render-owned hair frame that deforms directly from its own skin data. */
	private static final class OwnedHairFrame implements Deformer {
		/**
		 * Holds a Skin from buildSkins, whose arrays are fresh copies taken after a step, so later
		 * integration does not change this frame.
		 */
		private final Skin data;

		private OwnedHairFrame(Skin data) {
			this.data = data;
		}

		@Override
		public Vector3f axis() {
			// Returns a copy, so callers can change the axis without touching the skin data.
			return new Vector3f(data.axis);
		}

		@Override
		public Vector3f deform(Vector3f point, Quaternionf rotationOut) {
			return data.deform(point, rotationOut);
		}

		@Override
		public Emission prepareEmission() {
			// A named emission class, so emitPatch can recognise hair frames with instanceof and
			// turn on the HairGridRows corner cache.
			return new OwnedHairEmission(data);
		}

		/** Deep copy of the frame's skin data. */
		Skin snapshot() {
			// Used by PlayerHair.skins() to publish Skins whose vectors and quaternions share no
			// objects with the frame.
			Vector3f[] rest = new Vector3f[data.restJoints.length];
			Vector3f[] now = new Vector3f[data.joints.length];
			Quaternionf[] turns = new Quaternionf[data.orientations.length];
			for (int i = 0; i < rest.length; i++) rest[i] = new Vector3f(data.restJoints[i]);
			for (int i = 0; i < now.length; i++) now[i] = new Vector3f(data.joints[i]);
			for (int i = 0; i < turns.length; i++) turns[i] = new Quaternionf(data.orientations[i]);
			return new Skin(new Vector3f(data.root), new Vector3f(data.axis), data.length, rest, now, turns);
		}
	}

	/**
	 * Same arithmetic as Skin.prepareEmission. It exists as its own type only so emitPatch can
	 * tell hair emissions apart from other deformers.
	 */
	private static final class OwnedHairEmission implements Emission {
		private final Skin data;
		private final Vector3f scratch = new Vector3f();
		private final Quaternionf start = new Quaternionf();

		private OwnedHairEmission(Skin data) {
			this.data = data;
		}

		@Override
		public void deform(Vector3f point, Quaternionf rotationOut, Vector3f destination) {
			int n = data.joints.length;
			float s = scratch.set(point).sub(data.root).dot(data.axis) / data.length * n - 0.5f;
			int a = Math.clamp((int) Math.floor(s), 0, n - 1);
			int b = Math.min(a + 1, n - 1);
			float f = Math.clamp(s - a, 0f, 1f);
			if (s < 0) f = 0f;
			destination.set(point).sub(data.restJoints[a]).rotate(data.orientations[a]).add(data.joints[a]);
			scratch.set(point).sub(data.restJoints[b]).rotate(data.orientations[b]).add(data.joints[b]);
			start.set(data.orientations[a]).slerp(data.orientations[b], f, rotationOut);
			destination.lerp(scratch, f);
		}
	}

	/**
	 * Results of one sample call, keyed by hair model name. Models that are not present read as
	 * ModelPose.NONE.
	 */
	public record Pose(Map<String, ModelPose> byModel) {
		public static final Pose REST = new Pose(Map.of());

		public ModelPose forModel(String model) {
			return byModel.getOrDefault(model, ModelPose.NONE);
		}
	}

	/**
	 * Called for each render pass of a player. Resolves up to two hair model names, skips models
	 * without a profile, then advances or discards each model's state by settings and camera
	 * distance, and publishes each pose unless the pass is first-person.
	 */
	public static Pose sample(AbstractClientPlayer player, HumanoidPlayerRenderSnapshot appearance, double gameTime,
							  float partialTick, HumanoidPlayerRenderInstance renderInstance) {
		// A token of zero means auditing is off. Every count below checks for that before touching
		// the audit.
		long audit = HumanoidWorkAudit.active()
				? HumanoidWorkAudit.enter(HumanoidWorkAudit.Scope.HAIR_SAMPLE, player, renderInstance) : 0;
		try {
		// Players whose look is held by an NPC puppet get the rest pose, and their states are left
		// untouched.
		if (player == null || appearance == null ||
				HumanoidNpcPuppets.holdsLook(player)) {
			if (audit != 0) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.EARLY_RETURN);
			return Pose.REST;
		}
		Config settings = config();
		List<String> models = new ArrayList<>(2);
		// A negative second hair type means none. addModel also ignores out-of-range types and
		// duplicate model files, so a model is simulated at most once per call.
		addModel(models, appearance.hairType());
		if (appearance.hairType2() >= 0) addModel(models, appearance.hairType2());
		// The finally block still closes the audit on this return.
		if (models.isEmpty()) return Pose.REST;
		// gameTime is in ticks; dividing by 20 ticks per second gives seconds, the unit of every
		// state timestamp.
		double seconds = gameTime / 20.0;
		sweep(seconds);
		Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
		Vec3 position = player.getPosition(partialTick);
		// Camera distance picks full simulation, reduced-rate simulation, or no simulation for
		// every model in this call.
		double distance = camera.distanceTo(position);
		// First-person passes still advance the simulation but publish no output.
		boolean publishOutput = renderInstance == null
				|| renderInstance.channel() != HumanoidPlayerRenderInstance.Channel.FIRST_PERSON;
		// Null on first-person passes; each put below is guarded by publishOutput, so this map is
		// never used there.
		Map<String, ModelPose> byModel = publishOutput ? new HashMap<>() : null;
		HairColliders.Set colliders = null;
		Rig rig = null;
		List<HumanoidPlayerRenderSnapshot.WearableState> worn = null;
		for (String model : models) {
			if (audit != 0) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.MODEL_VISITED);
			Profile profile = profile(model).orElse(null);
			if (profile == null) {
				if (audit != 0) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.PROFILE_MISSING);
				continue;
			}
			// The wearables list is fetched at most once, and only after some model turns out to
			// have a profile.
			if (worn == null) worn = appearance.renderableWearables();
			Set<String> hidden = hiddenStrands(worn, profile);
			String key = player.getId() + "|" + model;
			// Disabled or beyond the reduced distance: the state is dropped, so coming back into
			// range starts from a fresh reset, but hidden bones are still reported so headwear can
			// hide strands.
			if (!settings.enabled || distance > settings.reducedDistance) {
				if (audit != 0) HumanoidWorkAudit.count(!settings.enabled
						? HumanoidWorkAudit.Counter.DISABLED : HumanoidWorkAudit.Counter.DISTANCE_SKIPPED);
				STATES.remove(key);
				if (publishOutput && !hidden.isEmpty()) byModel.put(model, new ModelPose(Map.of(), Map.of(), hidden));
				continue;
			}
			// Only looked up when auditing, to tell a reused state from a new one.
			boolean existed = audit != 0 && STATES.containsKey(key);
			PlayerHair hair = STATES.computeIfAbsent(key, k -> new PlayerHair(profile));
			// State is keyed per player and model; replace it only when the profile itself changes.
			if (hair.profile != profile) {
				// Profiles are compared by identity, so a reloaded profile object replaces the
				// state even if its contents are equal.
				hair = new PlayerHair(profile);
				STATES.put(key, hair);
				if (audit != 0) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.STATE_REPLACED);
			} else if (audit != 0) HumanoidWorkAudit.count(existed
					? HumanoidWorkAudit.Counter.STATE_REUSED : HumanoidWorkAudit.Counter.STATE_CREATED);
			if (colliders == null) {
				// Colliders and rig are model-independent; prepare them once per call.
				if (audit != 0) {
					HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.COLLIDER_PREPARATION);
					HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.RIG_PREPARATION);
				}
				colliders = HairColliders.forAppearance(appearance, worn);
				// The rig depends only on the player and partialTick, so every model in this call
				// shares one head pose and one set of colliders.
				rig = Rig.of(player, partialTick, position, renderInstance);
			}
			// Beyond fullDistance the state runs in reduced mode, building up time to
			// REDUCED_STEP_SECONDS before each step.
			hair.advance(seconds, rig, distance > settings.fullDistance,
					motionScale(appearance, worn, profile), colliders);
			// pose() and deformers() rebuild outputs lazily, only if this or an earlier advance
			// integrated.
			if (publishOutput) byModel.put(model, new ModelPose(hair.pose(), hair.deformers(), hidden));
		}
		// An empty map, from first-person passes or models skipped for lack of a profile,
		// collapses to the shared REST value.
		return publishOutput && !byModel.isEmpty() ? new Pose(Map.copyOf(byModel)) : Pose.REST;
		} finally {
			if (audit != 0) HumanoidWorkAudit.exit(audit);
		}
	}

	/**
	 * Player pose for one frame: worldFromModel maps model space to world, the bone quaternions
	 * are model-space bone rotations, headWorld is the head pivot in world coordinates, and the
	 * offsets are bone translations in blocks.
	 */
	record Rig(Quaternionf worldFromModel, Quaternionf head, Quaternionf body,
			Quaternionf rightArm, Quaternionf leftArm, Quaternionf rightLeg, Quaternionf leftLeg,
			Vector3f headWorld, Vector3f bodyOffset, Vector3f rightLegOffset, Vector3f leftLegOffset,
			Vector3f rightArmOffset, Vector3f leftArmOffset) {
		// Maximum age of a captured GeckoLib pose that is still used.
		private static final long POSE_AGE_NANOS = 250_000_000L;

		/**
		 * Zeroes the body and leg offsets, then chains to the constructor that also zeroes the arm
		 * offsets.
		 */
		Rig(Quaternionf worldFromModel, Quaternionf head, Quaternionf body, Quaternionf rightArm,
			Quaternionf leftArm, Quaternionf rightLeg, Quaternionf leftLeg, Vector3f headWorld) {
			this(worldFromModel, head, body, rightArm, leftArm, rightLeg, leftLeg, headWorld,
					new Vector3f(), new Vector3f(), new Vector3f());
		}

		Rig(Quaternionf worldFromModel, Quaternionf head, Quaternionf body,
			Quaternionf rightArm, Quaternionf leftArm, Quaternionf rightLeg, Quaternionf leftLeg,
			Vector3f headWorld, Vector3f bodyOffset, Vector3f rightLegOffset, Vector3f leftLegOffset) {
			this(worldFromModel, head, body, rightArm, leftArm, rightLeg, leftLeg, headWorld,
					bodyOffset, rightLegOffset, leftLegOffset, new Vector3f(), new Vector3f());
		}

		/**
		 * Builds the rig from interpolated body and head yaw and view pitch, and prefers a
		 * GeckoLib pose captured within the last 0.25 s.
		 */
		static Rig of(AbstractClientPlayer player, float partialTick, Vec3 position,
					  HumanoidPlayerRenderInstance renderInstance) {
			float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
			float headYaw = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
			float pitch = player.getViewXRot(partialTick);
			HumanoidPlayerPoseSnapshot pose = HumanoidPlayerPoseBridge.recentGeckoPose(renderInstance, POSE_AGE_NANOS);
			// Body yaw 0 gives a 180-degree turn about Y, matching the model's facing.
			Quaternionf facing = new Quaternionf().rotateY((float) Math.toRadians(180 - bodyYaw));
			Vector3f head = new Vector3f((float) position.x, (float) position.y, (float) position.z);
			// Without a recent animated pose, fall back to the vanilla head yaw and pitch.
			if (pose == null)
				return simple(head.add(0, HEAD_PIVOT_BLOCKS * player.getScale(), 0), headYaw, pitch, bodyYaw);
			// mul changes facing in place, so worldFromModel is the facing turn followed by the
			// animated root rotation.
			Quaternionf worldFromModel = facing.mul(bone(pose.root()));
			// The head pivot is scaled by the player's scale and turned by the root before being
			// added to the feet. At scale 1 with no root rotation, that is 1.5 blocks straight up.
			head.add(new Vector3f(HEAD_PIVOT).mul(player.getScale()).rotate(worldFromModel));
			return new Rig(worldFromModel, bone(pose.head()), bone(pose.body()),
					bone(pose.rightArm()), bone(pose.leftArm()), bone(pose.rightLeg()), bone(pose.leftLeg()),
					head, offset(pose.body()), offset(pose.rightLeg()), offset(pose.leftLeg()),
					offset(pose.rightArm()), offset(pose.leftArm()));
		}

		/**
		 * Fallback rig with no animation data: the head turns by the yaw difference from the body
		 * and then by the negated pitch, while body and limbs stay at identity.
		 */
		static Rig simple(Vector3f headWorld, float headYaw, float pitch, float bodyYaw) {
			return new Rig(new Quaternionf().rotateY((float) Math.toRadians(180 - bodyYaw)),
					new Quaternionf().rotateY((float) Math.toRadians(bodyYaw - headYaw))
							.rotateX((float) Math.toRadians(-pitch)),
					new Quaternionf(), new Quaternionf(), new Quaternionf(), new Quaternionf(),
					new Quaternionf(), new Vector3f(headWorld));
		}

		/** Copy with both legs set to a pure pitch. */
		Rig withLegs(float rightPitch, float leftPitch) {
			// Angles are radians about X; every other field is carried over by reference.
			return new Rig(worldFromModel, head, body, rightArm, leftArm,
					new Quaternionf().rotationX(rightPitch), new Quaternionf().rotationX(leftPitch),
					headWorld, bodyOffset, rightLegOffset, leftLegOffset, rightArmOffset, leftArmOffset);
		}

		/** Copy with body and leg offsets given in model pixels. */
		Rig withOffsets(Vector3f body, Vector3f rightLeg, Vector3f leftLeg) {
			// Arguments are model pixels and are divided by 16 into blocks; body and leg rotations
			// stay as they are.
			return new Rig(worldFromModel, head, this.body, rightArm, leftArm,
					this.rightLeg, this.leftLeg, headWorld,
					new Vector3f(body).div(16f), new Vector3f(rightLeg).div(16f),
					new Vector3f(leftLeg).div(16f), rightArmOffset, leftArmOffset);
		}

		/** Copy with arm rotations and offsets given in model pixels. */
		Rig withArms(Quaternionf right, Quaternionf left, Vector3f rightOffset, Vector3f leftOffset) {
			// Rotations are copied and arm offsets converted from pixels to blocks; every other
			// field is kept.
			return new Rig(worldFromModel, head, body, new Quaternionf(right), new Quaternionf(left),
					rightLeg, leftLeg, headWorld, bodyOffset, rightLegOffset, leftLegOffset,
					new Vector3f(rightOffset).div(16f), new Vector3f(leftOffset).div(16f));
		}

		private static Vector3f offset(HumanoidPlayerPoseSnapshot.BonePose pose) {
			// GeckoLib's captured translations are model-space pixels in its rendered X-right
			// convention; Collider boxes use Minecraft's X-left model space.
			return new Vector3f(-pose.translateX(), pose.translateY(), pose.translateZ()).div(16f);
		}

		/**
		 * Returns the rig's own offset vectors, except for HEAD, which gets a new zero vector on
		 * each call.
		 */
		Vector3f offset(HairColliders.Frame frame) {
			return switch (frame) {
				case BODY -> bodyOffset;
				case RIGHT_LEG -> rightLegOffset;
				case LEFT_LEG -> leftLegOffset;
				case RIGHT_ARM -> rightArmOffset;
				case LEFT_ARM -> leftArmOffset;
				case HEAD -> new Vector3f();
			};
		}

		/**
		 * Picks the body rotation when body is true, and the head rotation otherwise.
		 */
		Quaternionf anchor(boolean body) {
			return body ? this.body : head;
		}

		/**
		 * Builds a rotation from the captured angles, passed to JOML's rotationZYX in Z, Y, X
		 * order.
		 */
		private static Quaternionf bone(HumanoidPlayerPoseSnapshot.BonePose pose) {
			return new Quaternionf().rotationZYX(pose.rotZ(), pose.rotY(), pose.rotX());
		}

		/**
		 * Maps each collider frame to its bone rotation. As an exhaustive enum switch expression,
		 * a new Frame constant will not compile until it is mapped here.
		 */
		Quaternionf bone(HairColliders.Frame frame) {
			return switch (frame) {
				case HEAD -> head;
				case BODY -> body;
				case RIGHT_ARM -> rightArm;
				case LEFT_ARM -> leftArm;
				case RIGHT_LEG -> rightLeg;
				case LEFT_LEG -> leftLeg;
			};
		}
	}

	/** Rotate a bone about its pivot by the simulated rotation, if it has one. */
	public static void apply(PoseStack poseStack, GeoBone bone, ModelPose pose) {
		// Only bones with a published rotation are touched. Going to the pivot, rotating and
		// coming back makes the bone turn about its own pivot.
		Quaternionf rotation = pose.rotations().get(bone.name());
		if (rotation == null)
			return;
		bone.translateToPivotPoint(poseStack);
		poseStack.mulPose(rotation);
		bone.translateAwayFromPivotPoint(poseStack);
	}

	/** Submit one GeckoLib cuboid bone through a deformer directly into the output. */
	public static void renderSkinned(GeoBone bone, Deformer skin, PoseStack poseStack, VertexConsumer consumer,
									 int light, int overlay, int colour) {
		// A null skip predicate means every cube of the bone is emitted.
		renderSkinned(bone, skin, poseStack, consumer, light, overlay, colour, null);
	}

	/** Returns whether any geometry was emitted (or the staged result, when GPU staging handled it). */
	public static boolean renderSkinned(GeoBone bone, Deformer skin, PoseStack poseStack,
			VertexConsumer consumer, int light, int overlay, int colour, Predicate<GeoCube> skip) {
		// Staging returns null when it does not take the bone. Any other result is returned as it
		// is, and the CPU traversal is not run.
		Boolean staged = GarmentGpuStaging.capture(
				bone, skin, poseStack, consumer, light, overlay, colour, skip);
		if (staged != null) {
			return staged;
		}

		return traverseSkinned(
				bone, skin, poseStack, consumer, light, overlay, colour, skip, null);
	}

	public static boolean isGarmentSkin(Deformer skin) {
		// Only garment cloth skins can have GPU topology, leases or captures; the methods below
		// throw for any other deformer.
		return skin instanceof GarmentCloth.Skin;
	}

	public static GarmentGpuTopology captureGarmentTopology(GeoBone bone, Deformer skin,
			Predicate<GeoCube> skip, int maxVertices, int maxSamples) {
		GarmentGpuTopology.Builder capture = new GarmentGpuTopology.Builder(maxVertices, maxSamples);
		// An identity PoseStack and null consumer: with capture set, vertices are recorded in
		// undeformed bone space, and the light, overlay and colour arguments are not used.
		boolean emitted = traverseSkinned(bone, skin, new PoseStack(), null, 0, 0, 0, skip, capture);
		return capture.finish(emitted);
	}

	public static GarmentGpuSkinLease newGarmentLease(Deformer skin, int maxOccurrences,
			long maxAccountedInputBytes) {
		if (skin instanceof GarmentCloth.Skin garment) {
			return garment.newGpuLease(maxOccurrences, maxAccountedInputBytes);
		}
		throw new IllegalArgumentException("Not a garment cloth Skin");
	}

	/** Return the garment's existing lease, or create one if it has none. */
	public static GarmentGpuSkinLease retainGarmentLease(
			Deformer skin, int maxOccurrences, long maxAccountedInputBytes) {
		if (skin instanceof GarmentCloth.Skin garment) {
			// Reuses the garment's lease if it has one, so the capacity arguments only matter when
			// a new lease is made.
			GarmentGpuSkinLease existing = garment.existingGpuLease();
			return existing == null ? garment.newGpuLease(maxOccurrences, maxAccountedInputBytes) : existing;
		}
		throw new IllegalArgumentException("Not a garment cloth Skin");
	}

	public static GarmentGpuTopology.Captured captureGarment(GarmentGpuTopology topology, Deformer skin,
			GarmentGpuSkinLease lease, PoseStack poseStack, int light, int overlay, int colour) {
		if (skin instanceof GarmentCloth.Skin garment) {
			List<GarmentGpuSkinLease.Occurrence> occurrences = new ArrayList<>();
			Vector3f point = new Vector3f();
			for (GarmentGpuTopology.Sample sample : topology.samples()) {
				try {
					// Samples are recorded in order into the lease. point is a reused buffer that
					// each sample writes into.
					occurrences.add(garment.recordGpu(lease, sample.point().into(point)));
				} catch (GarmentGpuSkinLease.CapacityExceededException refused) {
					// Stops at the first refused sample, so occurrences holds values for a leading
					// run of the samples.
					break;
				}
			}

			// When the lease ran out of capacity, evaluate every sample on the CPU instead.
			List<GarmentGpuSkinLease.Value> fallback = new ArrayList<>();
			// Equal sizes mean the lease took every sample, and fallback stays empty.
			if (occurrences.size() != topology.samples().size()) {
				Emission emission = skin.prepareEmission();
				Quaternionf slicedTurn = new Quaternionf();
				Quaternionf wholeTurn = new Quaternionf();
				Vector3f moved = new Vector3f();
				for (int i = 0; i < topology.samples().size(); i++) {
					GarmentGpuTopology.Sample sample = topology.samples().get(i);
					// Whole-cube samples start each evaluation from an identity turn. Sliced
					// samples share one quaternion that each evaluation overwrites.
					Quaternionf turn = sample.wholeCube() ? wholeTurn.identity() : slicedTurn;
					if (i < occurrences.size()) {
						// Samples the lease already took keep their recorded result; only the
						// samples after the refusal are deformed here on the CPU, so fallback
						// follows sample order exactly.
						GarmentGpuSkinLease.Value value = occurrences.get(i).materialize();
						value.write(moved, turn);
						fallback.add(value);
					} else {
						emission.deform(sample.point().into(point), turn, moved);
						fallback.add(new GarmentGpuSkinLease.Value(moved.x, moved.y, moved.z,
								turn.x, turn.y, turn.z, turn.w, false));
					}
				}
			}

			// Carries the current pose and normal matrices along with colour, overlay and light,
			// so the capture can be drawn later in this frame's transform.
			return new GarmentGpuTopology.Captured(topology, occurrences, fallback,
					poseStack.last().pose(), poseStack.last().normal(), colour, overlay, light);
		}
		throw new IllegalArgumentException("Not a garment cloth Skin");
	}

	/**
	 * Walks a cuboid bone's cubes and quads, either emitting deformed vertices to the consumer or,
	 * when {@code capture} is set, recording undeformed topology and samples into it.
	 */
	private static boolean traverseSkinned(GeoBone bone, Deformer skin, PoseStack poseStack,
			VertexConsumer consumer, int light, int overlay, int colour, Predicate<GeoCube> skip,
			GarmentGpuTopology.Builder capture) {
		// Zero when allocation auditing is off or the skin is not a garment; endTraversal is still
		// called in finally whenever auditing is on.
		long skinAuditToken = SkinAllocationAudit.ENABLED && skin instanceof GarmentCloth.Skin
				? SkinAllocationAudit.beginTraversal(skin, capture != null) : 0;
		try {
		// Only emission passes report the bone here; topology captures do not.
		if (capture == null) GarmentTear.bone(bone.name());
		// Non-cuboid bones and bones whose frame snapshot is hidden emit nothing and return false.
		if (!(bone instanceof CuboidGeoBone cuboid) || cuboid.frameSnapshot != null && cuboid.frameSnapshot.isHidden())
			return false;
		Matrix4f pose = poseStack.last().pose();
		Matrix3f normalMatrix = poseStack.last().normal();
		// Read once per traversal; it decides the slicing direction of every non-rigid quad.
		Vector3f axis = skin.axis();
		// Capture records undeformed geometry, so it needs no emission.
		Emission emission = capture == null ? skin.prepareEmission() : null;
		EmissionScratch scratch = new EmissionScratch();
		Quaternionf turn = scratch.turn;
		boolean emitted = false;
		// Counts every cube, including skipped ones, so rigidCube sees the cube's position in the
		// bone's full cube list.
		int cubeIndex = -1;
		for (GeoCube cube : cuboid.cubes) {
			cubeIndex++;
			if (skip != null && skip.test(cube)) continue;
			// Set for any cube that is not skipped, even one whose quads are all null.
			emitted = true;
			boolean rigidCube = skin.rigidCube(bone.name(), cubeIndex);
			PoseStack local = scratch.local;
			// The cube's own rotation about its pivot is rebuilt into a reused stack each time, so
			// corners come out in bone space without the caller's pose.
			local.setIdentity();
			cube.translateToPivotPoint(local);
			cube.rotate(local);
			cube.translateAwayFromPivotPoint(local);
			Matrix4f cubeMatrix = local.last().pose();
			Matrix3f cubeNormal = local.last().normal();
			// A rigid cube goes through the quad path below even when the deformer moves cubes
			// whole, so it is emitted unchanged.
			if (!rigidCube && skin.wholeCubes()) {
				emitWhole(consumer, pose, normalMatrix, emission, cube, cubeMatrix, cubeNormal, colour, overlay, light, scratch, capture);
				continue;
			}
			for (GeoQuad quad : cube.quads()) {
				if (quad == null) continue;
				Vector3f normal = cubeNormal.transform(scratch.normal.set(quad.normalVec()));
				RenderUtil.fixInvertedFlatCube(cube, normal);
				GeoVertex[] v = quad.vertices();
				Vector3f[] p = scratch.corners;
				boolean rigid = true;
				for (int i = 0; i < 4; i++) {
					// Corner positions in bone space after the cube's own rotation, the space the
					// deformer works in.
					cubeMatrix.transformPosition(p[i].set(v[i].posX(), v[i].posY(), v[i].posZ()));
					// Every corner must be rigid for the quad to be emitted unchanged.
					rigid &= rigidCube || skin.rigidAt(p[i]);
				}
				// A fully rigid quad is emitted once with its four original corners, and its
				// normal goes through the pose only, not through any deformer turn.
				if (rigid) {
					Vector3f n = normalMatrix.transform(scratch.normalOut.set(normal));
					for (int i = 0; i < 4; i++) {
						if (capture != null) {
							// -1 marks a vertex tied to no deformation sample, since rigid corners
							// are not moved.
							capture.vertex(p[i], normal, v[i].texU(), v[i].texV(), -1);
							continue;
						}
						Vector3f out = pose.transformPosition(scratch.point.set(p[i]));
						consumer.addVertex(out.x, out.y, out.z, colour, v[i].texU(), v[i].texV(),
							overlay, light, n.x, n.y, n.z);
					}
					continue;
				}
				// Slice the quad along the deformer axis. If only one end is rigid, bisect for the
				// boundary and emit the rigid part as a single patch.
				Vector3f edgeA = scratch.edgeA.set(p[1]).sub(p[0]);
				Vector3f edgeB = scratch.edgeB.set(p[2]).sub(p[1]);
				// The edge with the larger projection on the axis becomes the sliced direction.
				// For example, with axis Y, edges (0.1, 0, 0) and (0, 0.5, 0) give alongA false,
				// so slicing runs along p1→p2.
				boolean alongA = Math.abs(edgeA.dot(axis)) >= Math.abs(edgeB.dot(axis));
				float lo = 0f, hi = 1f;
				// Each end is rigid only if both of its side corners are rigid, as checked by
				// rigidAcross.
				boolean rigidStart = rigidAcross(skin, p, alongA, 0f, scratch);
				boolean rigidEnd = rigidAcross(skin, p, alongA, 1f, scratch);
				if (rigidStart != rigidEnd) {
					float rest = rigidStart ? 0f : 1f;
					float moving = rigidStart ? 1f : 0f;
					// Fourteen halvings narrow the rigid–moving boundary to 1/16384 of the quad's
					// extent along the slicing direction.
					for (int i = 0; i < 14; i++) {
						float mid = (rest + moving) / 2f;
						if (rigidAcross(skin, p, alongA, mid, scratch)) rest = mid;
						else moving = mid;
					}
					float boundary = (rest + moving) / 2f;
					// The rigid part becomes one unsliced patch. The moving part is then sliced
					// over the remaining interval [lo, hi].
					if (rigidStart) {
						lo = boundary;
						emitPatch(consumer, pose, normalMatrix, normal, emission, turn, p, v,
								alongA, 0f, lo, 1, 1, colour, overlay, light, scratch, capture);
					} else {
						hi = boundary;
						emitPatch(consumer, pose, normalMatrix, normal, emission, turn, p, v,
								alongA, hi, 1f, 1, 1, colour, overlay, light, scratch, capture);
					}
				}
				// Slices shrink with the moving fraction. A 0.5-block edge at 24 per block gives
				// 12 slices; if the rigid boundary is at 0.25, then hi − lo = 0.75 and round(9)
				// gives 9, never fewer than 1.
				int along = Math.max(1, Math.round(slices(alongA ? edgeA : edgeB, axis, skin) * (hi - lo)));
				int across = slices(alongA ? edgeB : edgeA, axis, skin);
				emitPatch(consumer, pose, normalMatrix, normal, emission, turn, p, v,
						alongA, lo, hi, along, across, colour, overlay, light, scratch, capture);
			}
		}
		return emitted;
		} finally {
			if (SkinAllocationAudit.ENABLED) SkinAllocationAudit.endTraversal(skinAuditToken);
		}
	}

	// Reusable emission objects for one traversal.
	private static final class EmissionScratch {
		// Created lazily the first time a hair patch needs row caching.
		private HairGridRows hairRows;
		final PoseStack local = new PoseStack();
		/**
		 * Reused for every quad. bilinear writes into point and bottom, so its result must be used
		 * before the next bilinear call.
		 */
		final Vector3f[] corners = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
		final Vector3f normal = new Vector3f();
		final Vector3f normalOut = new Vector3f();
		final Vector3f point = new Vector3f();
		final Vector3f bottom = new Vector3f();
		final Vector3f bent = new Vector3f();
		final Vector3f edgeA = new Vector3f();
		final Vector3f edgeB = new Vector3f();
		final Vector3f centre = new Vector3f();
		final Vector3f moved = new Vector3f();
		final Quaternionf turn = new Quaternionf();
		final Quaternionf wholeTurn = new Quaternionf();
	}

	private static void emitWhole(VertexConsumer consumer, Matrix4f pose, Matrix3f normalMatrix,
		Emission emission, GeoCube cube, Matrix4f cubeMatrix, Matrix3f cubeNormal, int colour, int overlay,
		int light, EmissionScratch scratch, GarmentGpuTopology.Builder capture) {
		// The centre is the mean over every listed vertex. For a full cube, each of the 8 corners
		// appears in 3 faces, so 24 vertices average to the true centre.
		Vector3f centre = scratch.centre.zero();
		int corners = 0;
		for (GeoQuad quad : cube.quads()) {
			if (quad == null) continue;
			for (GeoVertex v : quad.vertices()) {
				centre.add(cubeMatrix.transformPosition(scratch.point.set(v.posX(), v.posY(), v.posZ())));
				corners++;
			}
		}
		// A cube with only null quads emits nothing.
		if (corners == 0) return;
		centre.div(corners);
		Quaternionf turn = scratch.wholeTurn.identity();
		Vector3f moved = scratch.moved;
		// A capture records one whole-cube sample at the centre, and every vertex of the cube
		// refers to it.
		int sample = capture == null ? -1 : capture.sample(centre, true);
		// One deformation per cube: moved is where the centre goes, and turn is how the whole cube
		// rotates.
		if (capture == null) emission.deform(centre, turn, moved);
		for (GeoQuad quad : cube.quads()) {
			if (quad == null) continue;
			Vector3f normal = cubeNormal.transform(scratch.normal.set(quad.normalVec()));
			RenderUtil.fixInvertedFlatCube(cube, normal);
			// On emission the normal is turned by the cube's rotation before the pose. A capture
			// keeps the cube-space normal.
			Vector3f n = capture == null ? normalMatrix.transform(normal.rotate(turn)) : normal;
			for (GeoVertex v : quad.vertices()) {
				Vector3f p = cubeMatrix.transformPosition(scratch.point.set(v.posX(), v.posY(), v.posZ()));
				if (capture != null) {
					capture.vertex(p, normal, v.texU(), v.texV(), sample);
					continue;
				}
				// Each vertex keeps its offset from the centre, turned by the cube's rotation, so
				// the cube moves as a rigid body.
				p.sub(centre).rotate(turn).add(moved);
				Vector3f out = pose.transformPosition(p);
				consumer.addVertex(out.x, out.y, out.z, colour, v.texU(), v.texV(), overlay,
					light, n.x, n.y, n.z);
			}
		}
	}

	private static boolean rigidAcross(Deformer skin, Vector3f[] p, boolean alongA, float t,
									   EmissionScratch scratch) {
		// Checks both side corners at parameter t along the slicing direction: bilinear with b = 0
		// and 1 when alongA, and with a = 0 and 1 otherwise.
		return alongA
				? skin.rigidAt(bilinear(p, t, 0f, scratch)) && skin.rigidAt(bilinear(p, t, 1f, scratch))
				: skin.rigidAt(bilinear(p, 0f, t, scratch)) && skin.rigidAt(bilinear(p, 1f, t, scratch));
	}

	private static void emitPatch(VertexConsumer consumer, Matrix4f pose, Matrix3f normalMatrix,
								  Vector3f normal, Emission emission, Quaternionf turn, Vector3f[] p,
								  GeoVertex[] v, boolean alongA, float lo, float hi, int along, int across,
								  int colour, int overlay, int light, EmissionScratch scratch,
								  GarmentGpuTopology.Builder capture) {
		// Hair emissions share grid corners between neighbouring cells; cache them per row.
		HairGridRows rows = null;
		// The row cache is used only on emission passes with hair emissions, grids within 96 cells
		// each way and more than one cell, and finite corners and bounds. The width across + 1
		// then stays within HairGridRows.begin's accepted range of 2 to 97.
		if (capture == null && emission instanceof OwnedHairEmission &&
				along >= 1 && across >= 1 && along <= 96 && across <= 96 &&
				(along > 1 || across > 1) && Float.isFinite(lo) && Float.isFinite(hi) &&
				p[0].isFinite() && p[1].isFinite() && p[2].isFinite() && p[3].isFinite()) {
			if (scratch.hairRows == null) scratch.hairRows = new HairGridRows();
			rows = scratch.hairRows;
			rows.begin(across + 1);
		}
		for (int i = 0; i < along; i++) {
			if (rows != null) {
				// Clears the slots of the row about to be filled, which share parity with row i −
				// 1. Row i's slots, filled while emitting the previous band, stay valid, so each
				// cell reuses the corners it shares with the band above.
				rows.nextRow(i + 1);
			}
			// Along parameters of this band within [lo, hi]. With lo = 0.25, hi = 1 and along = 3,
			// band 0 spans 0.25 to 0.5.
			float t0 = lo + (hi - lo) * i / along, t1 = lo + (hi - lo) * (i + 1) / along;
			for (int j = 0; j < across; j++) {
				float s0 = (float) j / across, s1 = (float) (j + 1) / across;
				for (int corner = 0; corner < 4; corner++) {
					// Corners 0 to 3 map to (t0,s0), (t1,s0), (t1,s1), (t0,s1) in the quad's own
					// (a, b) parameters, which keeps the winding of p0 to p3.
					float a = alongA ? corner == 0 || corner == 3 ? t0 : t1 : corner == 0 || corner == 3 ? s0 : s1;
					float b = alongA ? corner < 2 ? s0 : s1 : corner < 2 ? t0 : t1;
					Vector3f position = bilinear(p, a, b, scratch);
					float u = bilinear(v[0].texU(), v[1].texU(), v[2].texU(), v[3].texU(), a, b);
					float w = bilinear(v[0].texV(), v[1].texV(), v[2].texV(), v[3].texV(), a, b);
					if (capture != null) {
						// A captured sliced vertex gets its own non-whole sample and is stored
						// undeformed.
						int sample = capture.sample(position, false);
						capture.vertex(position, normal, u, w, sample);
						continue;
					}
					Vector3f bent = scratch.bent;
					if (rows == null) {
						emission.deform(position, turn, bent);
					} else {
						// Turns the corner into lattice coordinates (band edge i or i + 1, column
						// j or j + 1), so the same lattice point reached from neighbouring cells
						// lands in the same cache slot.
						int row = alongA ? corner == 0 || corner == 3 ? i : i + 1
								: corner < 2 ? i : i + 1;
						int column = alongA ? corner < 2 ? j : j + 1
								: corner == 0 || corner == 3 ? j : j + 1;
						rows.deform(emission, row, column, position, turn, bent);
					}
					Vector3f out = pose.transformPosition(bent);
					// The normal is turned by the rotation at this exact vertex, which the cache
					// also restores on a hit.
					Vector3f n = normalMatrix.transform(scratch.normalOut.set(normal).rotate(turn));
					consumer.addVertex(out.x, out.y, out.z, colour, u, w, overlay, light, n.x, n.y, n.z);
				}
			}
		}
	}

	/**
	 * A two-row cache for Emission results, keyed by grid row parity and column and validated
	 * against the exact input point bits.
	 */
	private static final class HairGridRows {
		/**
		 * Grows only. Each array holds two rows of capacity slots: 3 point bit patterns and 7
		 * floats per slot (position xyz, then quaternion xyzw).
		 */
		private int capacity;
		private int width;
		private boolean[] valid;
		private int[] points;
		private float[] values;

		void begin(int width) {
			if (width < 2 || width > 97) throw new IllegalArgumentException("Hair grid width out of bounds");
			this.width = width;
			// Fresh arrays already start invalid. Otherwise every slot of both rows is cleared, so
			// nothing carries over from another patch.
			if (capacity < width) {
				capacity = width;
				valid = new boolean[capacity * 2];
				points = new int[capacity * 2 * 3];
				values = new float[capacity * 2 * 7];
			} else Arrays.fill(valid, false);
		}

		void nextRow(int row) {
			// Row parity picks the half of the arrays; only the first width slots of that half are
			// cleared.
			int from = (row & 1) * capacity;
			Arrays.fill(valid, from, from + width, false);
		}

		void deform(Emission emission, int row, int column, Vector3f point, Quaternionf rotationOut,
				Vector3f destination) {
			int slot = (row & 1) * capacity + column;
			int p = slot * 3;
			int v = slot * 7;
			// Comparing raw bits makes a hit need the identical float value. For example, 0.0 and
			// -0.0 count as different points.
			int x = Float.floatToRawIntBits(point.x);
			int y = Float.floatToRawIntBits(point.y);
			int z = Float.floatToRawIntBits(point.z);
			if (valid[slot] && points[p] == x && points[p + 1] == y && points[p + 2] == z) {
				destination.set(values[v], values[v + 1], values[v + 2]);
				rotationOut.set(values[v + 3], values[v + 4], values[v + 5], values[v + 6]);
				return;
			}
			emission.deform(point, rotationOut, destination);
			// Cache only a complete, finite evaluation.
			valid[slot] = point.isFinite() && destination.isFinite() && Float.isFinite(rotationOut.x) &&
					Float.isFinite(rotationOut.y) && Float.isFinite(rotationOut.z) && Float.isFinite(rotationOut.w);
			if (!valid[slot]) return;
			points[p] = x;
			points[p + 1] = y;
			points[p + 2] = z;
			values[v] = destination.x;
			values[v + 1] = destination.y;
			values[v + 2] = destination.z;
			values[v + 3] = rotationOut.x;
			values[v + 4] = rotationOut.y;
			values[v + 5] = rotationOut.z;
			values[v + 6] = rotationOut.w;
		}
	}

	/** Number of slices for an edge, from its extent along and across the deformer axis. */
	private static int slices(Vector3f edge, Vector3f axis, Deformer skin) {
		// along is the edge's extent along the axis; across is the remaining perpendicular length.
		// For edge (0, 0.25, 0.1) with axis Y and default rates, round(0.25·24 + 0.1·0) gives 6
		// slices.
		float along = Math.abs(edge.dot(axis));
		float across = (float) Math.sqrt(Math.max(0, edge.lengthSquared() - along * along));
		return Math.clamp(Math.round(along * skin.slicesAlong() + across * skin.slicesAcross()), 1, 96);
	}

	private static Vector3f bilinear(Vector3f[] p, float a, float b, EmissionScratch scratch) {
		// Interpolates p0→p1 and p3→p2 by a, then between those two by b. The result lives in
		// scratch.point and is overwritten by the next call.
		Vector3f top = scratch.point.set(p[0]).lerp(p[1], a);
		Vector3f bottom = scratch.bottom.set(p[3]).lerp(p[2], a);
		return top.lerp(bottom, b);
	}

	private static float bilinear(float first, float second, float third, float fourth, float a, float b) {
		// Same weighting as the vector version, so texture coordinates follow the positions: a
		// runs first→second and fourth→third, and b blends top to bottom.
		float top = first + (second - first) * a;
		float bottom = fourth + (third - fourth) * a;
		return top + (bottom - top) * b;
	}

	/** Report the number of live hair states to the work audit. */
	public static void auditResidents() {
		// Reports the STATES count only; braid states are not included.
		if (!HumanoidWorkAudit.active()) return;
		HumanoidWorkAudit.resident(HumanoidWorkAudit.Resident.HAIR, STATES.size());
	}

	/** Release the parsed profiles, live simulation state, and cached headwear data. */
	public static synchronized void clearCache() {
		// Afterwards the next sample reloads profiles, headwear tables and settings, and every
		// hair and braid restarts from a reset.
		if (SkinAllocationAudit.ENABLED) SkinAllocationAudit.renderCacheReset();
		HairColliders.clearCache();
		PROFILES.clear();
		STATES.clear();
		BRAIDS.clear();
		headwear = null;
		CLIPS.clear();
		HairClipPlanCache.clear();
		config = null;
	}

	private static void addModel(List<String> models, int hairType) {
		// Hair types outside the catalog are ignored. The kept name is the model path after its
		// last slash, which load also uses as the profile file name.
		if (hairType < 0 || hairType >= HumanoidPlayerAssetCatalog.HAIR.size())
			return;
		String path = HumanoidPlayerAssetCatalog.HAIR.get(hairType).runtimeModel().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (!models.contains(name))
			models.add(name);
	}

	private static void sweep(double seconds) {
		// Runs at most once per ten game seconds, and also at once when time goes backwards. A
		// state whose lastSeconds is still NaN is kept, because a NaN comparison with > is false.
		if (seconds - lastSweep < FORGET_SECONDS && seconds >= lastSweep)
			return;
		lastSweep = seconds;
		STATES.values().removeIf(hair -> Math.abs(seconds - hair.lastSeconds) > FORGET_SECONDS);
	}

	/**
	 * One simulated rod set, for a hair model or for the braid: per-strand orientation and spin in
	 * the head frame, joint positions, smoothed head motion, collision memory and lazily rebuilt
	 * outputs. Strands are stored parents first, so each substep visits a parent before its
	 * children.
	 */
	static final class PlayerHair {
		/**
		 * Compared by identity in sample to decide whether this state still fits the model's
		 * current profile.
		 */
		final Profile profile;
		// Orientations and spin rates are expressed in the head's frame.
		final Quaternionf[] orientation;
		/**
		 * Each strand's angular velocity in radians per second, in the head frame.
		 */
		final Vector3f[] spinRate;
		/**
		 * NaN until the first advance, which then resets instead of integrating.
		 */
		double lastSeconds = Double.NaN;
		/**
		 * Seconds accepted but not yet integrated. Only reduced mode lets it grow past a single
		 * frame.
		 */
		private double pending;
		/**
		 * Consecutive rejected time samples. Reset to zero by any normal step.
		 */
		private int foreignCalls;
		/**
		 * Last observed head position and, below, the smoothed world-frame velocity and
		 * acceleration that observe derives from it.
		 */
		private final Vector3f lastHead = new Vector3f();
		private final Vector3f velocity = new Vector3f();
		private final Vector3f acceleration = new Vector3f();
		/**
		 * Last observed world-from-head rotation, used to derive the smoothed angular velocity and
		 * angular acceleration.
		 */
		private final Quaternionf lastOrientation = new Quaternionf();
		private final Vector3f angularVelocity = new Vector3f();
		private final Vector3f angularAcceleration = new Vector3f();
		// Joint positions; child joints follow their parent's rotated rest offset.
		private final Vector3f[] joints;
		/**
		 * Normal of the face each strand's tip (0) and mid (1) last left through. clearance
		 * prefers that face again, so contacts do not flip between faces.
		 */
		private final Vector3f[][] lastExit;
		/**
		 * Each strand's current bend limit. A collision can raise it to the bend it reached; it
		 * then falls back by HELD_EASE per second toward the group limit.
		 */
		final float[] held;
		private Rig rig;
		/**
		 * Per-strand multipliers from motionScale. Null counts as 1 for every strand.
		 */
		private float[] motion;
		private Map<String, Quaternionf> pose = Map.of();
		private Map<String, Skin> skins = Map.of();
		private Map<String, OwnedHairFrame> frames = Map.of();
		// Set after integration; outputs are rebuilt lazily when next read.
		private boolean outputDirty;
		/**
		 * The collider set last used to build allowance; a set with a different key triggers a
		 * rebuild.
		 */
		private HairColliders.Set colliders;
		// Rest-pose overlap allowances per strand, sample, box and face.
		private float[][][][] allowance;
		/**
		 * Whether each sample's chosen exit ran through a head box. That lifts its correction cap
		 * straight to MAX_CORRECTION.
		 */
		private final boolean[][] exitsHead;
		// Non-null only while a braid step is running the shared integrator.
		private BraidFrame braid;
		/**
		 * Inverse head and body rotations for the current braid step, used to bring world-space
		 * moves and points back into local frames.
		 */
		private final Quaternionf braidHeadFromWorld = new Quaternionf();
		private final Quaternionf braidBodyFromWorld = new Quaternionf();
		/**
		 * Lash targets, weights and straightness in head-local model space. The arrays are
		 * reallocated only when the lash count changes.
		 */
		private Vector3f[] lashAt = new Vector3f[0];
		private float[] lashWeight = new float[0];
		private float[] lashStraight = new float[0];
		/**
		 * Largest lash weight this step. It softens the rest spring and widens the bend limit.
		 */
		private float lashHold;
		private boolean braidSeen;
		/**
		 * Feet position at the previous braid step, used to carry lastHead along with the player's
		 * movement.
		 */
		private double feetX, feetY, feetZ;

		PlayerHair(Profile profile) {
			this.profile = profile;
			int n = profile.strands.size();
			exitsHead = new boolean[n][2];
			orientation = new Quaternionf[n];
			spinRate = new Vector3f[n];
			joints = new Vector3f[n];
			lastExit = new Vector3f[n][2];
			held = new float[n];
			for (int i = 0; i < n; i++) {
				orientation[i] = new Quaternionf();
				spinRate[i] = new Vector3f();
				// Joints start at their rest roots with identity orientation. held starts at 0, so
				// the first step's max raises it straight to the group limit.
				joints[i] = new Vector3f(profile.strands.get(i).root);
			}
		}

		Map<String, Quaternionf> pose() {
			// Rebuilds outputs first if an integration happened since the last read.
			publishOutput();
			return pose;
		}

		Map<String, Skin> skins() {
			publishOutput();
			// null marks snapshots as stale after publishOutput; they are built only when someone
			// asks for skins.
			if (skins == null) {
				Map<String, Skin> snapshots = new HashMap<>();
				frames.forEach((bone, frame) -> snapshots.put(bone, frame.snapshot()));
				skins = Map.copyOf(snapshots);
			}

			return skins;
		}

		Map<String, Deformer> deformers() {
			publishOutput();
			// A new immutable copy on each call; the frames inside are the published objects, not
			// copies.
			return Map.copyOf(frames);
		}

		private void publishOutput() {
			// Nothing is rebuilt unless advance integrated since the last publish.
			if (!outputDirty) return;
			Map<String, Quaternionf> nextPose = buildPose();
			Map<String, OwnedHairFrame> nextFrames = buildSkins();
			pose = nextPose;
			frames = nextFrames;
			skins = null;
			outputDirty = false;
		}

		Vector3f tip(int index) {
			// Tip position in head-local model space: the rest tip offset turned by the strand's
			// orientation, placed at its joint.
			return new Vector3f(profile.strands.get(index).tipOffset).rotate(orientation[index]).add(joints[index]);
		}

		float angle(int index) {
			// Total rotation angle from rest in radians, ignoring the parent.
			return HairPhysics.rotationVector(orientation[index]).length();
		}

		/** Rotation angle relative to the parent strand (or the head for roots). */
		float bend(int index) {
			return HairPhysics.rotationVector(relative(index)).length();
		}

		void advance(double seconds, Rig rig, boolean reduced, float[] motion,
					 HairColliders.Set colliders) {
			boolean auditing = HumanoidWorkAudit.active();
			this.motion = motion;
			this.rig = rig;
			// Allowances are recomputed only when the collider set's key changes. Null colliders
			// turn collision off without discarding allowance.
			if (colliders == null) {
				this.colliders = null;
			} else if (this.colliders == null || !this.colliders.key().equals(colliders.key())) {
				this.colliders = colliders;
				allowance = restOverlap(colliders);
			}

			// Head orientation in world: model-to-world followed by the head bone's own rotation.
			Quaternionf worldFromHead = new Quaternionf(rig.worldFromModel()).mul(rig.head());
			double dt = seconds - lastSeconds;
			// The first call places every strand at rest and records the head, without
			// integrating.
			if (Double.isNaN(lastSeconds)) {
				if (auditing) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.INITIAL_RESET);
				reset(seconds, rig.headWorld(), worldFromHead);
				return;
			}
			if (dt < 0 || dt > RESET_GAP_SECONDS) {
				// Never integrate across a time discontinuity; after repeated ones adopt the new timeline.
				if (++foreignCalls >= FOREIGN_CALLS_TO_ADOPT) {
					if (auditing) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.FOREIGN_TIME_RESUME);
					resume(seconds, rig.headWorld(), worldFromHead);
				} else if (auditing)
					HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.FOREIGN_TIME_REJECT);
				return;
			}
			foreignCalls = 0;
			// Repeated passes at the same time, such as several renders per frame, do not step,
			// and the last outputs stay valid.
			if (dt == 0) {
				if (auditing) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.ZERO_DT);
				return;
			}

			// lastSeconds moves forward even when the step is deferred, so pending always holds
			// exactly the time not yet simulated.
			pending += dt;
			lastSeconds = seconds;
			if (reduced && pending < REDUCED_STEP_SECONDS) {
				if (auditing) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.REDUCED);
				return;
			}
			float step = (float) pending;
			pending = 0;
			// Motion is observed once over the whole accumulated step, not per substep.
			observe(step, rig.headWorld(), worldFromHead);
			int substeps = Math.max(1, (int) Math.ceil(step / SUBSTEP));
			float h = step / substeps;
			Quaternionf headFromWorld = new Quaternionf(worldFromHead).conjugate();
			// Gravity and the head's motion are brought into the head frame once and held constant
			// across substeps.
			Vector3f gravity = new Vector3f(0, -GRAVITY, 0).rotate(headFromWorld);
			Vector3f linear = new Vector3f(acceleration).rotate(headFromWorld);
			Vector3f spin = new Vector3f(angularVelocity).rotate(headFromWorld);
			Vector3f spinAcceleration = new Vector3f(angularAcceleration).rotate(headFromWorld);
			for (int s = 0; s < substeps; s++) {
				// Each substep gets its own end time, so the breeze phase moves forward smoothly
				// within a long step.
				integrate(h, (float) (seconds - step + (s + 1) * h), gravity, linear, spin, spinAcceleration);
				if (auditing) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.SUBSTEPS);
			}
			// Outputs are rebuilt lazily, so several advances between reads cost only one rebuild.
			outputDirty = true;
			if (auditing) HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.INTEGRATED);
		}

		/**
		 * Re-anchors time and zeroes motion tracking but keeps the current strand shapes, unlike
		 * reset.
		 */
		private void resume(double seconds, Vector3f head, Quaternionf worldFromHead) {
			lastSeconds = seconds;
			foreignCalls = 0;
			pending = 0;
			lastHead.set(head);
			lastOrientation.set(worldFromHead);
			velocity.zero();
			acceleration.zero();
			angularVelocity.zero();
			angularAcceleration.zero();
		}

		/**
		 * Also puts every strand back at rest and empties outputs. outputDirty false means readers
		 * get empty maps until the next integration.
		 */
		private void reset(double seconds, Vector3f head, Quaternionf worldFromHead) {
			lastSeconds = seconds;
			pending = 0;
			lastHead.set(head);
			lastOrientation.set(worldFromHead);
			velocity.zero();
			acceleration.zero();
			angularVelocity.zero();
			angularAcceleration.zero();
			for (int i = 0; i < orientation.length; i++) {
				orientation[i].identity();
				spinRate[i].zero();
				joints[i].set(profile.strands.get(i).root);
				Vector3f[] exits = lastExit[i];
				// Clears both tip and mid exit memories of the strand.
				lastExit[i][1] = null;
				exits[0] = null;
				held[i] = 0;
			}
			pose = Map.of();
			skins = Map.of();
			frames = Map.of();
			outputDirty = false;
		}

		private void observe(float dt, Vector3f head, Quaternionf worldFromHead) {
			// Exponential smoothing with a 60 ms time constant. At dt = 1/60 s, blend = 1 −
			// exp(−0.278), about 0.24.
			float blend = 1f - (float) Math.exp(-dt / 0.06f);
			Vector3f newVelocity = new Vector3f(head).sub(lastHead).div(dt);
			Vector3f smoothedVelocity = new Vector3f(velocity).lerp(newVelocity, blend);
			// Acceleration is the change of the smoothed velocity, smoothed again by the same
			// blend, which keeps frame noise from shaking the hair.
			Vector3f newAcceleration = new Vector3f(smoothedVelocity).sub(velocity).div(dt);
			acceleration.lerp(newAcceleration, blend);
			velocity.set(smoothedVelocity);
			lastHead.set(head);

			// World-space rotation from the previous head orientation to the current one. Its
			// rotation vector over dt estimates angular velocity.
			Quaternionf delta = new Quaternionf(worldFromHead).mul(new Quaternionf(lastOrientation).conjugate());
			Vector3f newAngular = HairPhysics.rotationVector(delta).div(dt);
			// A degenerate rotation gives no spin rather than spreading NaN into every strand.
			if (!newAngular.isFinite()) newAngular.zero();
			Vector3f smoothedAngular = new Vector3f(angularVelocity).lerp(newAngular, blend);
			angularAcceleration.lerp(new Vector3f(smoothedAngular).sub(angularVelocity).div(dt), blend);
			angularVelocity.set(smoothedAngular);
			lastOrientation.set(worldFromHead);
		}

		/** Advance the braid chain (res_ggio_braid) with the same time handling as {@link #advance}. */
		void advanceBraid(double seconds, BraidFrame frame, boolean reduced) {
			if (Double.isNaN(lastSeconds)) {
				reset(seconds, frame.head(), frame.worldFromHead());
				restartBraid(frame);
				settleBraid(frame);
				return;
			}
			double dt = seconds - lastSeconds;
			if (dt < 0 || dt > RESET_GAP_SECONDS) {
				if (++foreignCalls >= FOREIGN_CALLS_TO_ADOPT) {
					resume(seconds, frame.head(), frame.worldFromHead());
					restartBraid(frame);
					settleBraid(frame);
				}
				return;
			}
			foreignCalls = 0;
			if (dt == 0) return;
			pending += dt;
			lastSeconds = seconds;
			if (reduced && pending < REDUCED_STEP_SECONDS) return;
			float step = (float) pending;
			pending = 0;
			stepBraid(step, frame);
		}

		/** One accumulated step of the braid chain. */
		void stepBraid(float step, BraidFrame frame) {
			// Carry the last head position along with the feet; a remaining jump restarts motion tracking.
			lastHead.add((float) (feetX - frame.feetX()), (float) (feetY - frame.feetY()), (float) (feetZ - frame.feetZ()));
			// Threshold is 0.35 blocks per substep's worth of time. A 0.05 s step scales it by 6
			// to 2.1 blocks.
			if (!braidSeen
					|| lastHead.distance(frame.head()) > BRAID_TELEPORT * Math.max(1f, step / SUBSTEP))
				restartBraid(frame);
			else
				observe(step, frame.head(), frame.worldFromHead());
			feetX = frame.feetX();
			feetY = frame.feetY();
			feetZ = frame.feetZ();
			int substeps = Math.max(1, (int) Math.ceil(step / SUBSTEP));
			float h = step / substeps;
			Quaternionf headFromWorld = new Quaternionf(frame.worldFromHead()).conjugate();
			Vector3f gravity = new Vector3f(0, -GRAVITY, 0).rotate(headFromWorld);
			Vector3f linear = new Vector3f(acceleration).rotate(headFromWorld);
			Vector3f spin = new Vector3f(angularVelocity).rotate(headFromWorld);
			Vector3f spinAcceleration = new Vector3f(angularAcceleration).rotate(headFromWorld);
			braidHeadFromWorld.set(headFromWorld);
			braidBodyFromWorld.set(frame.worldFromBody()).conjugate();
			int lashes = frame.lashes().size();
			if (lashAt.length != lashes) {
				lashAt = new Vector3f[lashes];
				lashWeight = new float[lashes];
				lashStraight = new float[lashes];
			}
			lashHold = 0f;
			for (int l = 0; l < lashes; l++) {
				Lash lash = frame.lashes().get(l);
				// World-space lash target converted into head-local model space.
				lashAt[l] = new Vector3f(lash.target())
						.sub(frame.head()).rotate(headFromWorld).div(frame.headScale()).add(HEAD_PIVOT);
				lashWeight[l] = lash.w();
				lashStraight[l] = lash.straight();
				// The strongest lash sets how much the rest spring softens and how far the limit
				// widens for every rod.
				lashHold = Math.max(lashHold, lash.w());
			}
			// integrate branches on braid being non-null, so it is set only for these substeps and
			// cleared in finally even if a step throws.
			braid = frame;
			try {
				for (int s = 0; s < substeps; s++)
					integrate(h, 0f, gravity, linear, spin, spinAcceleration);
			} finally {
				braid = null;
			}
			if (braidQaProbe) qaFloorGap(frame);
			// The braid builds its rotations right away instead of through outputDirty. Its
			// strands have one segment each, so they come out as rotations only.
			pose = buildPose();
		}

		private Vector3f tipAt(int i, BraidFrame frame) {
			// Head-local point to a feet-relative world offset: remove the pivot, scale by the
			// head scale, turn by the world head rotation, add the head offset. That is the frame
			// Floor.at expects.
			return new Vector3f(profile.strands.get(i).tipOffset).rotate(orientation[i]).add(joints[i])
					.sub(HEAD_PIVOT).mul(frame.headScale()).rotate(frame.worldFromHead()).add(frame.head());
		}

		/** Verification-only: the lowest tip height above the floor since the value was last consumed. */
		float qaLowest = Float.NaN;

		private void qaFloorGap(BraidFrame frame) {
			for (int i = 0; i < orientation.length; i++) {
				Vector3f tip = tipAt(i, frame);
				float gap = tip.y - frame.floor().at(tip.x, tip.z);
				// The negated comparison is also true when qaLowest is NaN, so the first tip after
				// consumption starts the minimum.
				if (!(qaLowest <= gap)) qaLowest = gap;
				if (i == orientation.length - 1) {
					// The last strand is the blade rod. Its reach is the horizontal distance of
					// its tip from the feet.
					qaBladeReach = (float) Math.hypot(tip.x, tip.z);
					qaBladeHeight = tip.y;
				}
			}
		}

		/** Verification-only: the last strand's tip as horizontal reach and height. */
		float qaBladeReach = Float.NaN;
		float qaBladeHeight = Float.NaN;

		/** Passes of the cold-start settle, which places the chain against torso-free floor collisions. */
		private static final int BRAID_SETTLE_PASSES = 12;
		/**
		 * Set during settling so braidCollide skips the torso box and only pushes against the
		 * floor.
		 */
		private boolean braidFloorOnly;

		/**
		 * Without integrating, repeats 12 times: re-place each joint from its parent, then push
		 * its tip and mid out of the floor with capped rotations. The chain starts resting on the
		 * ground instead of falling through on its first step.
		 */
		private void settleBraid(BraidFrame frame) {
			braid = frame;
			braidFloorOnly = true;
			braidHeadFromWorld.set(frame.worldFromHead()).conjugate();
			braidBodyFromWorld.set(frame.worldFromBody()).conjugate();
			try {
				for (int pass = 0; pass < BRAID_SETTLE_PASSES; pass++)
					for (int i = 0; i < orientation.length; i++) {
						Strand strand = profile.strands.get(i);
						if (strand.parent >= 0)
							joints[i].set(strand.root).sub(profile.strands.get(strand.parent).root)
									.rotate(orientation[strand.parent]).add(joints[strand.parent]);
						braidCollide(i, strand, joints[i], SUBSTEP);
					}
			} finally {
				braid = null;
				braidFloorOnly = false;
			}
			pose = buildPose();
		}

		private void restartBraid(BraidFrame frame) {
			// Restarts motion tracking from this frame without changing strand orientations.
			lastHead.set(frame.head());
			lastOrientation.set(frame.worldFromHead());
			velocity.zero();
			acceleration.zero();
			angularVelocity.zero();
			angularAcceleration.zero();
			feetX = frame.feetX();
			feetY = frame.feetY();
			feetZ = frame.feetZ();
			braidSeen = true;
		}

		/**
		 * Spring each strand's direction toward the lash targets, with damping on its spin
		 * relative to the parent. Child strands are scaled by the lash's straightness.
		 */
		private void lash(int index, Strand strand, Vector3f joint, Vector3f direction, Vector3f w,
						   Vector3f parentSpin, Vector3f alpha) {
			for (int l = 0; l < lashAt.length; l++) {
				// Root rods feel the full weight; child rods are scaled by straightness. For
				// example, weight 0.5 and straightness 0.4 on a child gives 900·0.5·0.4 = 180.
				float k = BRAID_LASH_STIFFNESS * lashWeight[l]
						* (strand.parent < 0 ? 1f : lashStraight[l]);
				if (k <= 0f) continue;
				Vector3f want = new Vector3f(lashAt[l]).sub(joint);
				float length = want.length();
				if (length > 0f) want.div(length);
				// direction × want turns the rod toward the target, with strength growing with the
				// sine of the angle between them.
				alpha.add(new Vector3f(direction).cross(want).mul(k));
				// Damping grows with √k, so stiffer lashes stay damped. At k = 180 the relative
				// spin is multiplied by 0.55·13.4, about 7.4.
				alpha.sub(new Vector3f(w).sub(parentSpin).mul(BRAID_LASH_DAMPING * (float) Math.sqrt(k)));
			}
		}

		private void braidCollide(int index, Strand strand, Vector3f joint, float h) {
			BraidFrame frame = braid;
			for (int sample = 0; sample < 2; sample++) {
				Vector3f lever = new Vector3f(sample == 0 ? strand.tipOffset : strand.midOffset).rotate(orientation[index]);
				// Tip or mid point converted to a feet-relative world offset, the same frame as
				// the floor and the body position.
				Vector3f world = new Vector3f(joint).add(lever).sub(HEAD_PIVOT)
						.mul(frame.headScale()).rotate(frame.worldFromHead()).add(frame.head());
				// Torso box (in body pixels, widened by the braid radius) and the floor.
				Vector3f move = null;
				float x = BRAID_TORSO_X + BRAID_RADIUS_PX, z = BRAID_TORSO_Z + BRAID_RADIUS_PX;
				// Into torso pixels: subtract the body position, undo the body rotation, and scale
				// by 16 / bodyScale.
				Vector3f b = new Vector3f(world).sub(frame.body()).rotate(braidBodyFromWorld)
						.mul(16f / frame.bodyScale());
				if (!braidFloorOnly && b.y < BRAID_TORSO_TOP && b.y > BRAID_TORSO_BOTTOM
						&& Math.abs(b.x) < x && Math.abs(b.z) < z) {
					Vector3f pushed = new Vector3f(b);
					// push out through the nearest side face
					if (z - Math.abs(b.z) <= x - Math.abs(b.x))
						pushed.z = b.z < 0 ? -z : z;
					else
						pushed.x = b.x < 0 ? -x : x;
					move = pushed.mul(frame.bodyScale() / 16f).rotate(frame.worldFromBody()).add(frame.body()).sub(world);
				}
				// Clearance is added above the floor height found under the point's own horizontal
				// offset.
				float floor = frame.floor().at(world.x, world.z) + BRAID_FLOOR_CLEARANCE;
				if (world.y < floor)
					move = (move == null ? new Vector3f() : move).add(0f, floor - world.y, 0f);
				if (move != null) {
					// The world move is brought back into head-local model units, where
					// orientations live.
					Vector3f inHead = move.rotate(braidHeadFromWorld).div(frame.headScale());
					// lever × move / |lever|² is the small rotation about the joint that shifts
					// the lever end by the move's perpendicular part. Lever (0, −0.5, 0) and move
					// (0.05, 0, 0) give (0, 0, 0.1) rad.
					Vector3f correction = new Vector3f(lever).cross(inHead)
							.div(Math.max(lever.lengthSquared(), 1.0e-6f));
					float size = correction.length();
					// Depth factor: 0 up to SHALLOW, rising to 1 at twice SHALLOW. In the
					// 0.05-deep example it stays 0, so the 0.1 rad correction is cut to the
					// 2-degree cap, about 0.035 rad.
					float deep = Math.clamp((inHead.length() - SHALLOW) / SHALLOW, 0f, 1f);
					float cap = BODY_CORRECTION + (MAX_CORRECTION - BODY_CORRECTION) * deep;
					if (size > cap) {
						correction.mul(cap / size);
						size = cap;
					}
					// Applied on the left, in the head frame, the same way spin rotations are
					// applied during integration.
					orientation[index].premul(HairPhysics.rotation(correction)).normalize();
					if (size > 1.0e-6f) {
						Vector3f axis = new Vector3f(correction).div(size);
						// Removes only the spin component that points back into the contact; spin
						// away from it is kept.
						float inward = spinRate[index].dot(axis);
						if (inward < 0f) spinRate[index].sub(new Vector3f(axis).mul(inward));
					}
					spinRate[index].mul((float) Math.exp(-CONTACT_FRICTION * h));
					clamp(index, COLLISION_LIMIT);
				}
			}
		}

		/**
		 * One substep over all strands, parents first: place the joint from the parent, sum the
		 * inertial, gravity, breeze and lash accelerations, apply the spring toward the parent and
		 * damping, step spin then orientation, enforce the held limit, then resolve collisions.
		 */
		private void integrate(float h, float time, Vector3f gravity, Vector3f linear,
							   Vector3f spin, Vector3f spinAcceleration) {
			// World down in the unrotated head frame. Gravity torque is measured against this, so
			// the rest direction feels zero net gravity torque.
			Vector3f restGravity = new Vector3f(0, -GRAVITY, 0);
			for (int i = 0; i < orientation.length; i++) {
				Strand strand = profile.strands.get(i);
				Group group = strand.group;
				int parent = strand.parent;
				// Profiles list parents before children, so the parent's orientation and spin
				// already belong to this substep.
				Quaternionf parentOrientation = parent < 0 ? IDENTITY : orientation[parent];
				Vector3f parentSpin = parent < 0 ? ZERO : spinRate[parent];
				Vector3f joint = joints[i];
				// A child joint rides on the parent's rotated rest offset, which keeps the chain
				// connected as parents turn.
				if (parent >= 0)
					joint.set(strand.root).sub(profile.strands.get(parent).root).rotate(parentOrientation).add(joints[parent]);
				float scale = motion == null ? 1f : motion[i];
				Quaternionf q = orientation[i];
				Vector3f w = spinRate[i];
				// A zero or negative motion scale locks the strand to its parent, orientation and
				// spin alike.
				if (scale <= 0f) { q.set(parentOrientation); w.set(parentSpin); continue; }
				Vector3f direction = new Vector3f(strand.direction).rotate(q);
				// Tip position relative to the head pivot: the lever arm for the head's rotational
				// acceleration.
				Vector3f r = new Vector3f(strand.tipOffset).rotate(q).add(joint).sub(HEAD_PIVOT);
				// Acceleration of the tip due to head rotation: tangential α × r plus centripetal
				// ω × (ω × r), scaled by the group's turn response.
				Vector3f turning = new Vector3f(spinAcceleration).cross(r)
						.add(new Vector3f(spin).cross(new Vector3f(spin).cross(r))).mul(group.turn);
				// Inertial torque from the head's acceleration; gravity torque is taken relative to the rest pose.
				Vector3f felt = new Vector3f(linear).add(turning).mul(-group.response * scale);
				// Dividing by rod length turns the acceleration at the tip into angular
				// acceleration.
				Vector3f alpha = new Vector3f(direction).cross(felt).div(strand.length);
				Vector3f pendulum = new Vector3f(direction).cross(gravity)
						.sub(new Vector3f(strand.direction).cross(restGravity))
						.mul(group.gravity * scale / strand.length);
				alpha.add(pendulum);
				float breeze = group.breeze * scale;
				if (breeze > 0f) {
					float phase = strand.phase;
					// The target sways by breeze radians sideways and 0.6 times that vertically,
					// at two different rates; a phase per strand keeps neighbouring strands out of
					// step.
					Vector3f target = new Vector3f(strand.sideAxis)
							.mul((float) Math.sin(time * 1.7 + phase) * breeze)
							.add(new Vector3f(strand.liftAxis)
									.mul((float) Math.sin(time * 1.1 + phase * 1.3) * breeze * 0.6f))
							.rotate(parentOrientation);
					// Scaled by stiffness, the spring settles the strand about this offset rather
					// than chasing it fully.
					alpha.add(target.mul(group.stiffness));
				}
				if (braid != null) lash(i, strand, joint, direction, w, parentSpin, alpha);
				// Removes twist about the rod's own axis, which would not move its tip.
				removeAlong(alpha, direction);
				// Active lashes soften the rest spring.
				float stiffness = braid == null ? group.stiffness : group.stiffness * (1f - 0.9f * lashHold);
				// Spring back toward the parent, plus damping of relative spin with factor
				// 2·damping·ω, where ω = √stiffness.
				alpha.sub(HairPhysics.rotationVector(relative(i)).mul(stiffness))
						.sub(new Vector3f(w).sub(parentSpin).mul(2f * group.damping * group.omega));
				// Semi-implicit Euler: spin is updated first, then the orientation turns by the
				// new spin over h.
				w.add(alpha.mul(h));
				q.premul(HairPhysics.rotation(new Vector3f(w).mul(h))).normalize();
				// Roots use maxAngle and children use bend, both scaled by the motion factor,
				// which is floored at 0.25. maxAngle 60° at scale 0.5 gives 30°; at scale 0.1 it
				// gives 15°.
				float limit = (parent < 0 ? group.maxAngle : group.bend)
						* Math.max(scale, 0.25f);
				if (braid != null) {
					// active lashes widen the angle limit toward a half turn
					limit += ((float) Math.PI - limit) * lashHold;
				}
				// held relaxes toward the limit at HELD_EASE per second, but never drops below it.
				held[i] = Math.max(limit, held[i] - HELD_EASE * h);
				clamp(i, held[i]);
				if (braid != null) {
					// Two passes, so a correction for one sample can be checked against the other
					// sample and the second box contact.
					braidCollide(i, strand, joint, h);
					braidCollide(i, strand, joint, h);
					// a collision may push past the limit; raise the held limit to the achieved bend
					held[i] = Math.max(held[i], HairPhysics.rotationVector(relative(i)).length());
				} else if (colliders != null && group.collide) {
					collide(i, strand, joint, h);
					collide(i, strand, joint, h);
					held[i] = Math.max(held[i], HairPhysics.rotationVector(relative(i)).length());
				}
			}
		}

		private Quaternionf relative(int index) {
			int parent = profile.strands.get(index).parent;
			// For a root, the orientation relative to the head; for a child, orientation times the
			// inverse parent orientation.
			return parent < 0 ? new Quaternionf(orientation[index])
					: new Quaternionf(orientation[index]).mul(new Quaternionf(orientation[parent]).conjugate());
		}

		private void clamp(int index, float limit) {
			Vector3f relativeVector = HairPhysics.rotationVector(relative(index));
			float magnitude = relativeVector.length();
			if (magnitude <= limit)
				return;
			int parent = profile.strands.get(index).parent;
			Vector3f axis = relativeVector.div(magnitude);
			// Rebuilds the relative rotation at exactly the limit about the same axis, then
			// composes it with the parent again.
			orientation[index].set(HairPhysics.rotation(new Vector3f(axis).mul(limit)));
			if (parent >= 0)
				orientation[index].mul(orientation[parent]);
			Vector3f relativeSpin = new Vector3f(spinRate[index]).sub(parent < 0 ? ZERO : spinRate[parent]);
			float outward = relativeSpin.dot(axis);
			// remove any spin that would carry the strand further past the limit
			if (outward > 0f)
				spinRate[index].sub(axis.mul(outward));
		}

		private void collide(int index, Strand strand, Vector3f joint, float h) {
			for (int sample = 0; sample < 2; sample++) {
				Vector3f lever = new Vector3f(sample == 0 ? strand.tipOffset : strand.midOffset).rotate(orientation[index]);
				Vector3f point = new Vector3f(joint).add(lever);
				// null when the point is clear of every box or all overlaps are explained by the
				// rest pose.
				Vector3f move = clearance(index, sample, point, lever, joint, strand.radius);
				if (move != null) {
					// Turn the strand about its joint by the rotation that best realises the move, capped per step.
					Vector3f correction = new Vector3f(lever).cross(move)
							.div(Math.max(lever.lengthSquared(), 1.0e-6f));
					float size = correction.length();
					float deep = Math.clamp((move.length() - SHALLOW) / SHALLOW, 0f, 1f);
					// An exit through a head box gets the full cap at once; body contacts ramp
					// from BODY_CORRECTION with depth.
					float cap = exitsHead[index][sample]
							? MAX_CORRECTION : BODY_CORRECTION + (MAX_CORRECTION - BODY_CORRECTION) * deep;
					if (size > cap) {
						correction.mul(cap / size);
						size = cap;
					}
					orientation[index].premul(HairPhysics.rotation(correction)).normalize();
					if (size > 1.0e-6f) {
						Vector3f axis = new Vector3f(correction).div(size);
						float inward = spinRate[index].dot(axis);
						if (inward < 0f) spinRate[index].sub(new Vector3f(axis).mul(inward));
					}
					spinRate[index].mul((float) Math.exp(-CONTACT_FRICTION * h));
					clamp(index, COLLISION_LIMIT);
				}
			}
		}

		private Vector3f inFrame(Vector3f headPoint, HairColliders.Frame frame, Rig pose) {
			// Head-local point into model space, then into the collider frame's bone space.
			Vector3f model = new Vector3f(headPoint).sub(HEAD_PIVOT).rotate(pose.head()).add(HEAD_PIVOT);
			return model.sub(frame.pivot).rotate(new Quaternionf(pose.bone(frame)).conjugate()).add(frame.pivot);
		}

		private Vector3f clearance(int index, int sample, Vector3f point, Vector3f lever, Vector3f joint, float radius) {
			// Builds one candidate move per box face, so the point leaves the box through that
			// face, then picks by cost and by which moves leave the point clear.
			List<HairColliders.Box> boxes = colliders.boxes();
			Vector3f axis = new Vector3f(lever).normalize();
			List<Vector3f> moves = new ArrayList<>();
			List<Float> costs = new ArrayList<>();
			List<Vector3f> normals = new ArrayList<>();
			List<Boolean> heads = new ArrayList<>(); // whether the exit is through a head box
			Quaternionf headFromModel = new Quaternionf(rig.head()).conjugate();
			for (int b = 0; b < boxes.size(); b++) {
				HairColliders.Box box = boxes.get(b);
				// A root whose joint already sits inside a box ignores that box entirely, since no
				// rotation could free it.
				if (jointInside(index, joint, box, b, rig)) continue;
				float[] depths = depths(box, inFrame(point, box.frame(), rig), radius, allowance[index][sample][b]);
				// Overlaps of 0.0001 or less are treated as touching and ignored.
				if (depths == null || min(depths) <= 0.0001f) continue;
				// Face normals go from the box's bone frame into the head frame, where the strand
				// moves.
				Quaternionf toHead = new Quaternionf(headFromModel).mul(rig.bone(box.frame()));
				for (int f = 0; f < 6; f++) {
					Vector3f normal = new Vector3f(FACES[f]).rotate(toHead);
					// Only the part of the face normal perpendicular to the strand can move its point;
					// skip faces nearly parallel to the strand.
					Vector3f across = new Vector3f(normal).sub(new Vector3f(axis).mul(normal.dot(axis)));
					float reach = across.length();
					// A face normal within about 20.5 degrees of the strand axis (perpendicular
					// part below 0.35) cannot be reached by turning the strand.
					if (reach < 0.35f)
						continue;
					// Dividing depth by reach again makes the perpendicular move long enough to
					// clear the face. Depth 0.05 with reach 0.5 gives a move of 0.1.
					Vector3f move = across.div(reach).mul(depths[f] / reach);
					Vector3f previous = lastExit[index][sample];
					// Prefer continuing through the previously used exit face.
					moves.add(move);
					normals.add(normal);
					heads.add(box.frame() == HairColliders.Frame.HEAD);
					// A face whose normal is within about 26 degrees of the last exit (dot above
					// 0.9) costs 70 percent of its length.
					costs.add(move.length() * (previous != null && previous.dot(normal) > 0.9f
							? 0.7f : 1f));
				}
			}
			if (moves.isEmpty()) {
				lastExit[index][sample] = null;
				return null;
			}
			Integer[] order = new Integer[moves.size()];
			for (int i = 0; i < order.length; i++)
				order[i] = i;
			// Arrays.sort on objects is stable, so equal costs keep box-and-face order.
			Arrays.sort(order, (a, b) -> Float.compare(costs.get(a), costs.get(b)));
			// Take the cheapest move that clears every box; failing that, one that clears the head boxes;
			// failing both, the cheapest move.
			for (boolean headOnly : new boolean[]{false, true})
				for (int k : order)
					if (clears(index, sample, new Vector3f(point).add(moves.get(k)), joint, radius, headOnly)) {
						lastExit[index][sample] = normals.get(k);
						exitsHead[index][sample] = heads.get(k);
						// slight overshoot so the moved point does not land exactly on the face
						return moves.get(k).mul(1.002f);
					}
			// No move clears even the head boxes, so the cheapest move is returned without
			// overshoot.
			lastExit[index][sample] = normals.get(order[0]);
			exitsHead[index][sample] = heads.get(order[0]);
			return moves.get(order[0]);
		}

		/**
		 * The moved point must lie at most 0.001 inside each checked box, which is looser than the
		 * 0.0001 used to detect contacts.
		 */
		private boolean clears(int index, int sample, Vector3f moved, Vector3f joint, float radius, boolean headOnly) {
			List<HairColliders.Box> boxes = colliders.boxes();
			for (int b = 0; b < boxes.size(); b++) {
				HairColliders.Box box = boxes.get(b);
				if (headOnly && box.frame() != HairColliders.Frame.HEAD) continue;
				if (jointInside(index, joint, box, b, rig)) continue;
				float[] depths = depths(box, inFrame(moved, box.frame(), rig), radius, allowance[index][sample][b]);
				if (depths != null && min(depths) > 0.001f)
					return false;
			}
			return true;
		}

		private boolean jointInside(int index, Vector3f joint, HairColliders.Box box, int b, Rig pose) {
			// Only root strands can be inside a box at their joint; for children this is always
			// false.
			if (profile.strands.get(index).parent >= 0) return false;
			// Uses the joint allowance (sample 2) with zero radius, and counts the joint inside
			// only beyond JOINT_INSIDE.
			float[] depths = depths(box, inFrame(joint, box.frame(), pose), 0f, allowance[index][2][b]);
			return depths != null && min(depths) > JOINT_INSIDE;
		}

		/**
		 * Measures each strand's rest tip, mid and joint against every box. A non-head box gets
		 * its overlap on its nearest face only. A head box gets the deepest overlap of the whole
		 * chain, plus 0.0001, on all six faces of every sample in the chain. Gear boxes grant
		 * nothing.
		 */
		private float[][][][] restOverlap(HairColliders.Set set) {
			float[][][][] rest = new float[profile.strands.size()][3][set.boxes().size()][6];
			float[][] inset = new float[profile.strands.size()][set.boxes().size()];
			for (int i = 0; i < rest.length; i++) {
				Strand strand = profile.strands.get(i);
				for (int sample = 0; sample < 3; sample++) {
					Vector3f point = new Vector3f(strand.root).add(sample == 0 ? strand.tipOffset
							: sample == 1 ? strand.midOffset : ZERO);
					for (int b = 0; b < set.boxes().size(); b++) {
						HairColliders.Box box = set.boxes().get(b);
						// gear boxes grant no rest allowance
						float[] depths = box.gear() ? null : depths(box, point, sample == 2 ? 0f : strand.radius, NO_ALLOWANCE);
						if (depths != null) {
							int nearest = 0;
							for (int f = 1; f < 6; f++)
								if (depths[f] < depths[nearest])
									nearest = f;
							if (box.frame() == HairColliders.Frame.HEAD) {
								// Head boxes: record the deepest rest overlap per chain, applied to all faces below.
								int chain = chainRoot(i);
								inset[chain][b] = Math.max(inset[chain][b], depths[nearest]);
							} else rest[i][sample][b][nearest] = depths[nearest];
						}
					}
				}
			}
			for (int i = 0; i < rest.length; i++) for (int b = 0; b < set.boxes().size(); b++) {
				// If a chain's rest tip overlaps a head box by 0.02, every strand of that chain
				// gets 0.0201 on all faces of that box.
				float shrink = inset[chainRoot(i)][b];
				if (shrink > 0f) for (int sample = 0; sample < 3; sample++)
					Arrays.fill(rest[i][sample][b], shrink + 0.0001f);
			}
			return rest;
		}

		private int chainRoot(int index) {
			while (profile.strands.get(index).parent >= 0) index = profile.strands.get(index).parent;
			return index;
		}

		float excessAgainst(HairColliders.Set set, Rig pose, boolean collidingOnly) {
			// Scores this state against another collider set and pose. The live allowance is put
			// back in finally, so the running simulation keeps its own.
			float[][][][] rest = restOverlap(set);
			float[][][][] saved = allowance;
			allowance = rest;
			try {
				return excess(set, pose, collidingOnly);
			} finally {
				allowance = saved;
			}
		}

		/** Largest overlap not explained by the rest pose. */
		private float excess(HairColliders.Set set, Rig pose, boolean collidingOnly) {
			float worst = 0f;
			for (int i = 0; i < orientation.length; i++) {
				Strand strand = profile.strands.get(i);
				if (collidingOnly && !strand.group.collide)
					continue;
				for (int sample = 0; sample < 2; sample++) {
					Vector3f point = new Vector3f(sample == 0 ? strand.tipOffset : strand.midOffset).rotate(orientation[i]).add(joints[i]);
					for (int b = 0; b < set.boxes().size(); b++) {
						HairColliders.Box box = set.boxes().get(b);
						if (jointInside(i, joints[i], box, b, pose))
							continue;
						float[] depths = depths(box, inFrame(point, box.frame(), pose), strand.radius, allowance[i][sample][b]);
						// The smallest remaining face depth is the penetration for that box; the
						// result is the worst over strands, samples and boxes.
						if (depths != null)
							worst = Math.max(worst, min(depths));
					}
				}
			}
			return worst;
		}

		// Head boxes get no margin; other boxes are widened by the strand radius, capped at BODY_RADIUS.
		static float margin(HairColliders.Box box, float radius) {
			return box.frame() == HairColliders.Frame.HEAD ? 0f : Math.min(radius, BODY_RADIUS);
		}

		private static final Vector3f[] FACES = {
				new Vector3f(-1, 0, 0), new Vector3f(1, 0, 0), new Vector3f(0, -1, 0),
				new Vector3f(0, 1, 0), new Vector3f(0, 0, -1), new Vector3f(0, 0, 1)};
		// Shared and never written.
		private static final float[] NO_ALLOWANCE = new float[6];

		/** Six inside distances to the box faces minus their allowances, or null when the point is outside. */
		static float[] depths(HairColliders.Box box, Vector3f p, float radius, float[] allowance) {
			// A face depth above zero means the point is inside on that side, after subtracting
			// the allowance. Any non-positive or NaN depth means outside, and null comes back.
			float r = margin(box, radius);
			float[] depths = {p.x - (box.min().x - r), box.max().x + r - p.x,
					p.y - (box.min().y - r), box.max().y + r - p.y,
					p.z - (box.min().z - r), box.max().z + r - p.z};
			for (int f = 0; f < 6; f++) {
				depths[f] -= allowance[f];
				if (!(depths[f] > 0f)) return null;
			}
			return depths;
		}

		private static float min(float[] values) {
			float least = values[0];
			for (float value : values)
				least = Math.min(least, value);
			return least;
		}

		/**
		 * Single-segment strands become bone rotations relative to the parent bone. Rotations
		 * under 1e-4 rad are left out, so apply leaves those bones untouched.
		 */
		private Map<String, Quaternionf> buildPose() {
			Map<String, Quaternionf> rotations = new HashMap<>();
			for (int i = 0; i < orientation.length; i++) {
				Strand strand = profile.strands.get(i);
				if (strand.segments > 1) // segmented strands are published as skins instead
					continue;
				int parent = strand.parent;
				Quaternionf local = parent < 0 ? new Quaternionf(orientation[i])
						: new Quaternionf(orientation[parent]).conjugate().mul(orientation[i]);
				if (HairPhysics.rotationVector(local).length() > 1.0e-4f)
					rotations.put(strand.bone, local);
			}
			return Map.copyOf(rotations);
		}

		/**
		 * One Skin per segmented bone, built from its first segment. addStrand stores segments one
		 * after another, so i + k reaches each of them, and the skin's length is segment length
		 * times the count.
		 */
		private Map<String, OwnedHairFrame> buildSkins() {
			Map<String, OwnedHairFrame> out = new HashMap<>();
			for (int i = 0; i < orientation.length; i++) {
				Strand strand = profile.strands.get(i);
				if (strand.segments < 2 || strand.segment != 0) continue;
				int n = strand.segments;
				Vector3f[] rest = new Vector3f[n], now = new Vector3f[n];
				Quaternionf[] turned = new Quaternionf[n];
				for (int k = 0; k < n; k++) {
					rest[k] = new Vector3f(profile.strands.get(i + k).root);
					now[k] = new Vector3f(joints[i + k]);
					turned[k] = new Quaternionf(orientation[i + k]);
				}
				out.put(strand.bone, new OwnedHairFrame(new Skin(new Vector3f(strand.root), new Vector3f(strand.direction),
						strand.length * n, rest, now, turned)));
			}
			return Map.copyOf(out);
		}

		private static void removeAlong(Vector3f vector, Vector3f direction) {
			// Removes the component along direction, which is a unit vector in every call above.
			vector.sub(new Vector3f(direction).mul(vector.dot(direction)));
		}
	}

	private static final Quaternionf IDENTITY = new Quaternionf();
	private static final Vector3f ZERO = new Vector3f();

	/**
	 * Rotation vector (axis times angle) of the shortest equivalent rotation. For 90° about Y, q =
	 * (0, 0.7071, 0, 0.7071) gives angle 2·atan2(0.7071, 0.7071) = π/2, so the result is (0,
	 * 1.5708, 0). Near identity it falls back to 2·xyz.
	 */
	static Vector3f rotationVector(Quaternionf q) {
		Quaternionf unit = new Quaternionf(q).normalize();
		if (unit.w < 0f)
			unit.set(-unit.x, -unit.y, -unit.z, -unit.w);
		float sin = (float) Math.sqrt(unit.x * unit.x + unit.y * unit.y + unit.z * unit.z);
		if (sin < 1.0e-7f)
			return new Vector3f(unit.x, unit.y, unit.z).mul(2f);
		float angle = 2f * (float) Math.atan2(sin, unit.w);
		return new Vector3f(unit.x, unit.y, unit.z).mul(angle / sin);
	}

	static Quaternionf rotation(Vector3f vector) {
		// Inverse of rotationVector; vectors shorter than 1e-7 give identity, so there is no
		// division by a near-zero length.
		float angle = vector.length();
		return angle < 1.0e-7f ? new Quaternionf()
				: new Quaternionf().rotationAxis(angle, vector.x / angle, vector.y / angle, vector.z / angle);
	}

	// The res_ggio_braid chain: five rods between six authored joints (model pixels).
	static final List<String> BRAID_BONES = List.of("braid1", "braid2", "braid3", "braid4", "braidBlade");
	/**
	 * Authored joint chain in model pixels. The last joint adds an 8-pixel reach tilted 25 degrees
	 * and 2.5 pixels sideways.
	 */
	private static final float[][] BRAID_JOINTS = {{0f, 4.71263f, 3.82562f}, {0f, -0.11881f, 6.41754f},
			{0f, -5.54371f, 7.66877f}, {0f, -11.54371f, 7.66877f}, {0f, -16.10586f, 7.63306f},
			{2.5f, -21.543709f - 8f * (float) Math.cos(Math.toRadians(25.0)),
			10.16877f + 8f * (float) Math.sin(Math.toRadians(25.0))}};
	/**
	 * Arguments follow Group's order: stiffness 34, damping 0.85, response 0.38, gravity 0.4, turn
	 * 0.14, maxAngle 40°, bend 22°, breeze 0, collide on, ω = √34 ≈ 5.83.
	 */
	private static final Group BRAID_GROUP = new Group("braid", 34f, 0.85f, 0.38f, 0.4f, 0.14f,
			(float) Math.toRadians(40.0), (float) Math.toRadians(22.0), 0f, true, (float) Math.sqrt(34.0));
	static final float BRAID_RADIUS_PX = 1.6f; // braid tube radius in model pixels

	/**
	 * Roughly 26 times the braid's rest stiffness, so a full-weight lash overrides the rest shape.
	 * At full weight the rest spring also drops to 10 percent.
	 */
	static final float BRAID_LASH_STIFFNESS = 900f;
	static final float BRAID_LASH_DAMPING = 0.55f;

	// Head displacement per substep beyond which motion tracking restarts instead of observing.
	static final float BRAID_TELEPORT = 0.35f;
	// Torso collision box half extents and vertical range, in body pixels.
	static final float BRAID_TORSO_X = 4.6f;
	/**
	 * Torso half depth, with BRAID_TORSO_X as half width; braidCollide widens both by
	 * BRAID_RADIUS_PX.
	 */
	static final float BRAID_TORSO_Z = 2.6f;
	static final float BRAID_TORSO_TOP = 1f;
	static final float BRAID_TORSO_BOTTOM = -13f;
	static final float BRAID_FLOOR_CLEARANCE = 0.02f;
	/**
	 * Built during static initialisation from the braid constants above, so those declarations
	 * must stay ahead of this line.
	 */
	private static final Profile BRAID_PROFILE = braidProfile();
	/**
	 * Keyed by entity id, one braid per player; removed by distance, by dropBraid, by sweepBraids
	 * and by clearCache.
	 */
	private static final Map<Integer, BraidState> BRAIDS = new HashMap<>();
	private static double lastBraidSweep;
	/**
	 * When set, each braid step records its lowest tip gap and blade tip for the braidQa readers.
	 */
	public static volatile boolean braidQaProbe;

	/**
	 * Positions are offsets from the feet, which sit at (feetX, feetY, feetZ) in world
	 * coordinates; scales are model size times bone scale.
	 */
	record BraidFrame(double feetX, double feetY, double feetZ, Vector3f head, Quaternionf worldFromHead,
			float headScale, Vector3f body, Quaternionf worldFromBody, float bodyScale, List<Lash> lashes, Floor floor) {
	}

	record Lash(Vector3f target, float w, float straight) {
	}

	/** Floor height relative to the feet at a horizontal offset from them. */
	@FunctionalInterface
	interface Floor {
		/**
		 * A flat floor exactly at foot height everywhere.
		 */
		Floor FEET = (x, z) -> 0f;

		float at(float x, float z);
	}

	/** Builds the braid profile; joints after the first are scaled toward it by 0.75. */
	static Profile braidProfile() {
		float k = 0.75f;
		Vector3f first = new Vector3f(BRAID_JOINTS[0][0], BRAID_JOINTS[0][1], BRAID_JOINTS[0][2]);
		Vector3f[] joints = new Vector3f[BRAID_JOINTS.length];
		for (int i = 0; i < joints.length; i++) {
			Vector3f at = new Vector3f(BRAID_JOINTS[i][0], BRAID_JOINTS[i][1], BRAID_JOINTS[i][2]);
			// Each later joint is pulled toward the first by 0.75, then converted to blocks and
			// raised to the head pivot. A joint 16 pixels below the first ends up 0.75 blocks
			// below it.
			joints[i] = (i == 0 ? at : at.sub(first).mul(k).add(first)).div(16f).add(HEAD_PIVOT);
		}
		List<Strand> strands = new ArrayList<>();
		for (int i = 0; i < BRAID_BONES.size(); i++) {
			Vector3f tip = new Vector3f(joints[i + 1]).sub(joints[i]);
			float length = tip.length();
			Vector3f direction = new Vector3f(tip).div(length);
			// Each rod spans joint i to joint i + 1 with parent i − 1, so the rods form one chain,
			// each a single segment.
			strands.add(new Strand(BRAID_BONES.get(i), BRAID_GROUP, i - 1, direction, length,
					new Vector3f(1, 0, 0), new Vector3f(0, 0, 1), 0f,
					joints[i], tip, new Vector3f(tip).mul(0.5f), BRAID_RADIUS_PX / 16f, 0, 1));
		}
		return new Profile("res_ggio_braid", List.copyOf(strands));
	}

	static PlayerHair newBraid() {
		return new PlayerHair(BRAID_PROFILE);
	}

	private static final class BraidState {
		final PlayerHair hair = HairPhysics.newBraid();
		final BraidFloor floor = new BraidFloor();
	}

	public static synchronized ModelPose braid(AbstractClientPlayer player, float partialTick) {
		int id = player.getId();
		// A puppet-held look drops the braid state, so it settles afresh when released.
		if (HumanoidNpcPuppets.holdsLook(player)) {
			BRAIDS.remove(id);
			return ModelPose.NONE;
		}
		long tick = player.level().getGameTime();
		double gameTime = HumanoidPlayerGeoRenderer.animationTime(player, partialTick);
		sweepBraids(gameTime / 20.0);
		Config settings = config();
		Vec3 position = player.getPosition(partialTick);
		double distance = Minecraft.getInstance().gameRenderer.mainCamera().position().distanceTo(position);
		// Beyond the reduced distance the braid is discarded rather than frozen.
		if (distance > settings.reducedDistance) {
			BRAIDS.remove(id);
			return ModelPose.NONE;
		}
		BraidState state = BRAIDS.computeIfAbsent(id, k -> new BraidState());
		// The floor is updated before the frame is built, so collisions this step use the current
		// surroundings.
		state.floor.update(player.level(), position, tick);
		state.hair.advanceBraid(gameTime / 20.0,
				braidFrame(player, partialTick, position, tick, state.floor), distance > settings.fullDistance);
		Map<String, Quaternionf> rotations = state.hair.pose();
		// An empty rotation map collapses to the shared NONE pose.
		return rotations.isEmpty() ? ModelPose.NONE : new ModelPose(rotations, Map.of(), Set.of());
	}

	/** Verification-only: the lowest tip height above the floor since the last call; NaN if none. */
	public static synchronized float braidQaLowest(int entityId) {
		BraidState state = BRAIDS.get(entityId);
		if (state == null) return Float.NaN;
		float out = state.hair.qaLowest;
		// Reading consumes the value: the next call reports NaN until another step records a gap.
		state.hair.qaLowest = Float.NaN;
		return out;
	}

	/** Verification-only: the last blade tip as (horizontal reach, height), or null before any step. */
	public static synchronized float[] braidQaBlade(int entityId) {
		BraidState state = BRAIDS.get(entityId);
		return state == null || Float.isNaN(state.hair.qaBladeReach) ? null
				: new float[]{state.hair.qaBladeReach, state.hair.qaBladeHeight};
	}

	public static synchronized void dropBraid(int entityId, double gameTime) {
		if (BRAIDS.isEmpty()) return;
		BRAIDS.remove(entityId);
		// Dropping also gives the sweep a chance to run at this game time.
		sweepBraids(gameTime / 20.0);
	}

	private static void sweepBraids(double seconds) {
		if (seconds - lastBraidSweep < FORGET_SECONDS && seconds >= lastBraidSweep) return;
		lastBraidSweep = seconds;
		// Negated comparison, so states with NaN lastSeconds are removed here, unlike in sweep.
		BRAIDS.values().removeIf(state -> !(Math.abs(seconds - state.hair.lastSeconds) <= FORGET_SECONDS));
	}

	static BraidFrame braidFrame(AbstractClientPlayer player, float partialTick, Vec3 position,
								 long tick, Floor floor) {
		float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
		Quaternionf facing = new Quaternionf().rotateY((float) Math.toRadians(180 - bodyYaw));
		// Overall model size from a fixed factor, the player's scale and TigreLook growth at this
		// partial tick.
		float size = 0.9375f * player.getScale() * TigreLook.growth(player.getId(), tick + partialTick);
		HumanoidPlayerPoseSnapshot pose = HumanoidPlayerPoseBridge.recentGeckoPose(
				HumanoidPlayerRenderInstance.world(player.getUUID()), Rig.POSE_AGE_NANOS);
		// Without a recent animated pose, fall back to the vanilla head yaw and pitch.
		Quaternionf root = new Quaternionf();
		Vector3f rootAt = new Vector3f();
		float rootScale = 1f;
		Quaternionf body = new Quaternionf();
		Vector3f headAt = new Vector3f(HEAD_PIVOT), bodyAt = new Vector3f(HEAD_PIVOT);
		float headScale = 1f, bodyScale = 1f;
		Quaternionf head;
		// No recent animated pose: the root stays identity, positions sit at the head pivot, and
		// the head turns by yaw difference and pitch.
		if (pose == null) {
			float headYaw = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
			head = new Quaternionf().rotateY((float) Math.toRadians(bodyYaw - headYaw))
					.rotateX((float) Math.toRadians(-player.getViewXRot(partialTick)));
		} else {
			root = HairPhysics.Rig.bone(pose.root());
			rootAt = Rig.offset(pose.root());
			rootScale = pose.root().scaleY();
			head = new Quaternionf(root).mul(HairPhysics.Rig.bone(pose.head()));
			body = new Quaternionf(root).mul(HairPhysics.Rig.bone(pose.body()));
			// child bones pivot about their own offsets, then the root places them
			headAt = Rig.offset(pose.head()).add(HEAD_PIVOT).mul(rootScale).rotate(root).add(rootAt);
			bodyAt = Rig.offset(pose.body()).add(HEAD_PIVOT).mul(rootScale).rotate(root).add(rootAt);
			headScale = rootScale * pose.head().scaleY();
			bodyScale = rootScale * pose.body().scaleY();
		}
		// Lash targets come from the live cast's braid drives.
		List<Lash> lashes = List.of();
		TigreClientCasts.Cast cast = TigreClientCasts.live(player.getId(), tick, 0.0);
		// Only uncut casts with braid data produce lashes; otherwise the frame has none and
		// integrate adds no lash torque.
		TigreMoves.Clip facts = cast != null && !cast.cut() ? cast.facts() : null;
		if (facts != null && !facts.braid().isEmpty()) {
			List<Lash> keyed = new ArrayList<>(2);
			for (TigreMoves.Drive drive : TigreMoves.drivesAt(facts, cast.time(tick, partialTick))) {
				// Drive positions go through the same chain as the head: pixels to blocks, root
				// scale and rotation, root offset, model size, then facing. Targets end up as
				// feet-relative world offsets.
				Vector3f target = new Vector3f((float) drive.x(), (float) drive.y(),
						(float) drive.z()).div(16f).mul(rootScale).rotate(root).add(rootAt).mul(size).rotate(facing);
				keyed.add(new Lash(target, (float) drive.w(), (float) drive.straight()));
			}
			lashes = List.copyOf(keyed);
		}
		// Head and body positions are scaled by size and turned by facing but not moved by the
		// feet position, so the frame stays feet-relative.
		return new BraidFrame(position.x, position.y, position.z,
				headAt.mul(size).rotate(facing), new Quaternionf(facing).mul(head), size * headScale,
				bodyAt.mul(size).rotate(facing), new Quaternionf(facing).mul(body), size * bodyScale,
				lashes, floor);
	}

	/**
	 * Floor under the braid: collision tops of a 5×5 block ring around the feet, rescanned when the
	 * tick, the feet's block column or their height changes. Columns without support below a step
	 * above the feet report four blocks below the feet.
	 */
	static final class BraidFloor implements Floor {
		/**
		 * Two blocks each way around the feet column gives a 5×5 grid.
		 */
		private static final int REACH = 2;
		private static final int SIDE = REACH * 2 + 1;
		private final double[] tops = new double[SIDE * SIDE];
		private long tick = Long.MIN_VALUE;
		private int originX, originZ;
		private double scannedY = Double.NaN;
		private double feetX, feetY, feetZ;

		void update(Level level, Vec3 feet, long now) {
			feetX = feet.x;
			feetY = feet.y;
			feetZ = feet.z;
			int x0 = Mth.floor(feet.x), z0 = Mth.floor(feet.z);
			// A rescan is needed on a new tick, a new feet column, or a height change of a quarter
			// block or more.
			if (now == tick && x0 == originX && z0 == originZ
					&& Math.abs(feet.y - scannedY) < 0.25) return;
			tick = now;
			originX = x0;
			originZ = z0;
			scannedY = feet.y;
			BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
			// Scans from half a block above the feet down to three blocks below. With feet at
			// 64.0, the scan covers y = 64 down to 61.
			int top = Mth.floor(feet.y + 0.5);
			int bottom = Mth.floor(feet.y) - 3;
			for (int i = 0; i < SIDE; i++)
				for (int k = 0; k < SIDE; k++) {
					// Default when no usable surface is found: four blocks below the feet.
					double found = feet.y - 4d;
					for (int y = top; y >= bottom; y--) {
						at.set(x0 - REACH + i, y, z0 - REACH + k);
						VoxelShape shape = level.getBlockState(at).getCollisionShape(level, at);
						if (!shape.isEmpty()) {
							// ignore surfaces more than a step above the feet
							double surface = y + shape.max(Direction.Axis.Y);
							// Surfaces more than 0.55 above the feet are skipped and the scan goes
							// on downward. For feet at 64.0, a half slab at y = 64 with top 64.5
							// is accepted.
							if (surface <= feet.y + 0.55) {
								found = surface;
								break;
							}
						}
					}
					tops[i * SIDE + k] = found;
				}
		}

		@Override
		public float at(float x, float z) {
			// Uses the feet position saved at the last update, and returns the surface height
			// relative to those feet.
			int i = Mth.floor(feetX + x) - originX + REACH;
			int k = Mth.floor(feetZ + z) - originZ + REACH;
			if (i < 0 || i >= SIDE || k < 0 || k >= SIDE) {
				// outside the scanned ring: use the column under the feet
				i = REACH;
				k = REACH;
			}
			return (float) (tops[i * SIDE + k] - feetY);
		}
	}

	record Group(String name, float stiffness, float damping, float response,
				 float gravity, float turn, float maxAngle, float bend, float breeze, boolean collide, float omega) {
	}

	/**
	 * segment is this piece's index and segments the count for its bone; pieces of one bone are
	 * stored one after another.
	 */
	record Strand(String bone, Group group, int parent, Vector3f direction, float length,
				  Vector3f sideAxis, Vector3f liftAxis, float phase, Vector3f root, Vector3f tipOffset,
				  Vector3f midOffset, float radius, int segment, int segments) {
	}

	record Profile(String model, List<Strand> strands) {
	}

	static synchronized Optional<Profile> profile(String model) {
		// Synchronized around the shared profile cache; a failed load is cached as empty like a
		// missing file.
		return PROFILES.computeIfAbsent(model, HairPhysics::load);
	}

	private static Optional<Profile> load(String model) {
		try (InputStream stream = HairPhysics.class.getResourceAsStream(ROOT + model + ".json")) {
			if (stream == null)
				return Optional.empty();
			try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				// Read, I/O and parse errors are all logged and turned into an empty profile, so a
				// broken file disables physics for that model only.
				return Optional.of(parse(model, JsonParser.parseReader(reader).getAsJsonObject()));
			}
		} catch (IOException | RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Ignoring hair physics for {}: {}", model, exception.toString());
			return Optional.empty();
		}
	}

	static Profile parse(String model, JsonObject json) {
		// Only schema 1 is accepted; a missing schema field also fails, and load reports it.
		if (json.get("schema").getAsInt() != 1)
			throw new IllegalArgumentException("unsupported hair physics schema");
		Map<String, Group> groups = new HashMap<>();
		for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("groups").entrySet()) {
			JsonObject g = entry.getValue().getAsJsonObject();
			float stiffness = positive(g, "stiffness");
			// Defaults hang off other fields: gravity falls back to response, bend to maxAngle,
			// turn to 1, breeze to 0 degrees, and collide to true. Every value is clamped to a
			// fixed range.
			float response = Math.clamp(g.get("response").getAsFloat(), 0f, 4f);
			float maxAngle = Math.clamp(g.get("maxAngle").getAsFloat(), 0f, 120f);
			groups.put(entry.getKey(), new Group(entry.getKey(), stiffness,
					Math.clamp(g.get("damping").getAsFloat(), 0f, 2f),
					response, Math.clamp(g.has("gravity") ? g.get("gravity").getAsFloat() : response, 0f, 4f),
					Math.clamp(g.has("turn") ? g.get("turn").getAsFloat() : 1f, 0f, 2f),
					(float) Math.toRadians(maxAngle),
					(float) Math.toRadians(Math.clamp(g.has("bend") ? g.get("bend").getAsFloat() : maxAngle, 0f, 120f)),
					(float) Math.toRadians(Math.clamp(g.has("breeze") ? g.get("breeze").getAsFloat() : 0f, 0f, 10f)),
					!g.has("collide") || g.get("collide").getAsBoolean(),
					// natural angular frequency for unit inertia
					(float) Math.sqrt(stiffness)));
		}
		List<Strand> strands = new ArrayList<>();
		Map<String, Integer> index = new HashMap<>();
		// A profile without strands still loads. It has nothing to simulate but still counts as
		// present in sample.
		JsonArray strandList = json.has("strands") ? json.getAsJsonArray("strands") : new JsonArray();
		for (JsonElement element : strandList) {
			JsonObject s = element.getAsJsonObject();
			String bone = s.get("bone").getAsString();
			Group group = groups.get(s.get("group").getAsString());
			// Each strand needs a known group and a bone not already used, so index can map bones
			// to their single entry.
			if (group == null || index.containsKey(bone))
				throw new IllegalArgumentException("strand " + bone + " has an unknown group or is repeated");
			int parent = -1;
			if (s.has("parent")) {
				// Parents must come earlier in the file. That is what lets integrate visit parents
				// before children.
				Integer found = index.get(s.get("parent").getAsString());
				if (found == null)
					throw new IllegalArgumentException("strand " + bone + " must follow its parent");
				parent = found;
			}
			// Radius is in model pixels, defaulting to half a pixel and capped at 4.
			float radius = s.has("radius") ? Math.clamp(s.get("radius").getAsFloat(), 0f, 4f) : 0.5f;
			int segments = s.has("segments") ? Math.clamp(s.get("segments").getAsInt(), 1, 8) : 1;
			addStrand(strands, bone, group, parent, vector(s.getAsJsonArray("root")),
					vector(s.getAsJsonArray("tip")), radius, segments);
			index.put(bone, strands.size() - 1);
		}
		return new Profile(model, List.copyOf(strands));
	}

	private static void addStrand(List<Strand> strands, String bone, Group group, int parent,
								  Vector3f rootUnits, Vector3f tipUnits, float radiusUnits, int segments) {
		// Input is in model pixels; state is kept in blocks.
		Vector3f root = new Vector3f(rootUnits).div(16f);
		Vector3f tip = new Vector3f(tipUnits).div(16f);
		Vector3f along = new Vector3f(tip).sub(root);
		float length = along.length();
		// Rods of 0.01 blocks or shorter, or NaN lengths, are rejected before the direction
		// divides by length.
		if (!(length > 0.01f))
			throw new IllegalArgumentException("strand " + bone + " has no length");
		Vector3f direction = new Vector3f(along).div(length);
		Vector3f side = new Vector3f(0, 1, 0).cross(direction);
		// A nearly vertical rod makes up × direction almost zero, so the side axis is taken from X
		// instead.
		if (side.lengthSquared() < 1.0e-4f)
			side.set(1, 0, 0).cross(direction);
		side.normalize();
		Vector3f lift = new Vector3f(direction).cross(side).normalize();
		float radius = radiusUnits / 16f;
		// Phase comes from the low 16 bits of the bone name's hash, spread over 0 to 2π. A low
		// half of 0x8000 gives about π.
		float phase = ((bone.hashCode() & 0xffff) / 65535f) * (float) (Math.PI * 2);
		Vector3f piece = new Vector3f(along).div(segments);
		for (int k = 0; k < segments; k++) {
			// Piece k > 0 hangs from the piece just added, and its phase is shifted by 0.7 per
			// piece.
			int above = k == 0 ? parent : strands.size() - 1;
			strands.add(new Strand(bone, group, above, direction, length / segments, side, lift, phase + k * 0.7f,
					new Vector3f(piece).mul(k).add(root), new Vector3f(piece), new Vector3f(piece).mul(0.5f),
					radius, k, segments));
		}
	}

	private static float positive(JsonObject object, String key) {
		float value = object.get(key).getAsFloat();
		// Rejects zero, negatives, NaN and infinity.
		if (value > 0f && Float.isFinite(value))
			return value;
		throw new IllegalArgumentException(key + " must be positive");
	}

	private static Vector3f vector(JsonArray array) {
		return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
	}

	record Headwear(Map<String, Float> scales, Set<String> hide, List<HairClip.Shape> clip) {
		Headwear(Map<String, Float> scales, Set<String> hide) {
			this(scales, hide, List.of());
		}
	}

	/** Memoized clips per hair model and worn-headwear signature. */
	private static final Map<String, Optional<HairClip.Clip>> CLIPS = new HashMap<>();
	/** Per hair model: its hairline style (headwear.json "hairstyles"). */
	private static Map<String, HairClip.Style> hairStyles;

	/** The union of clip shapes from worn headwear and the mask cut for this hair model, or null if none. */
	static synchronized HairClip.Clip headwearClip(HumanoidPlayerRenderSnapshot appearance, String hairModel,
			boolean ggioMask) {
		// Signature of the worn hair-covering items, plus the mask flag, which together with the
		// model and mask key makes the CLIPS memo key.
		StringBuilder key = new StringBuilder();
		for (HumanoidPlayerRenderSnapshot.WearableState wearable : appearance.renderableWearables())
			if (coversHair(wearable)) key.append(wearable.id()).append('|');
		if (ggioMask) key.append("res_ggio").append('|');
		float[] mask = VizardMaskHair.cut(appearance.entityId());
		String maskKey = VizardMaskHair.key(mask);
		// Nothing worn and no mask cut means no clip.
		if (key.isEmpty() && mask == null) return null;
		// Must run before hairStyles is read, because headwear() is what fills hairStyles.
		Map<String, Headwear> table = headwear();
		HairClip.Style style = hairStyles.getOrDefault(hairModel, HairClip.Style.DEFAULT);
		return CLIPS.computeIfAbsent(hairModel + "|" + key + maskKey, k -> {
			List<HairClip.Shape> shapes = new ArrayList<>();
			// Splitting drops the trailing empty entry, and ids missing from the table add no
			// shapes.
			for (String id : key.toString().split("\\|")) {
				Headwear entry = table.get(id);
				if (entry != null) shapes.addAll(entry.clip());
			}
			if (mask != null) shapes.addAll(VizardMaskHair.shapes(mask));
			// An empty Optional is stored too, so a combination without a clip is not rebuilt.
			return Optional.ofNullable(HairClip.resourceClip(List.copyOf(shapes), style));
		}).orElse(null);
	}

	/**
	 * Per-strand motion multipliers: the minimum over every worn hair-covering item and the mask,
	 * looked up by strand group with a "default" fallback.
	 */
	static float[] motionScale(HumanoidPlayerRenderSnapshot appearance,
							   List<HumanoidPlayerRenderSnapshot.WearableState> wearables, Profile profile) {
		float[] scale = new float[profile.strands.size()];
		Arrays.fill(scale, 1f);
		Map<String, Headwear> table = headwear();
		List<Headwear> worn = new ArrayList<>();
		for (HumanoidPlayerRenderSnapshot.WearableState wearable : wearables) {
			Headwear entry = coversHair(wearable) ? table.get(wearable.id()) : null;
			if (entry != null) worn.add(entry);
		}
		float[] mask = VizardMaskHair.cut(appearance.entityId());
		// The mask contributes scales chosen by its first value, truncated to an int.
		Headwear under = mask == null ? null : VizardMaskHair.scales((int) mask[0]);
		if (under != null) worn.add(under);
		for (Headwear entry : worn) for (int i = 0; i < scale.length; i++) {
			// The group's own multiplier wins over "default". An item with neither leaves the
			// strand as it is, and the smallest value across items is kept.
			Float value = entry.scales().getOrDefault(profile.strands.get(i).group.name,
					entry.scales().get("default"));
			if (value != null) scale[i] = Math.min(scale[i], value);
		}
		return scale;
	}

	/** Bones of strands whose group is hidden by any worn hair-covering item (headwear.json "hide"). */
	static Set<String> hiddenStrands(List<HumanoidPlayerRenderSnapshot.WearableState> wearables, Profile profile) {
		Set<String> groups = new HashSet<>();
		Map<String, Headwear> table = headwear();
		for (HumanoidPlayerRenderSnapshot.WearableState wearable : wearables) {
			Headwear entry = coversHair(wearable) ? table.get(wearable.id()) : null;
			if (entry != null) groups.addAll(entry.hide());
		}
		// Without hide groups, the shared empty set is returned and no strands are scanned.
		if (groups.isEmpty()) return Set.of();
		Set<String> bones = new HashSet<>();
		for (Strand strand : profile.strands)
			if (groups.contains(strand.group.name)) bones.add(strand.bone);
		return Set.copyOf(bones);
	}

	private static boolean coversHair(HumanoidPlayerRenderSnapshot.WearableState wearable) {
		// && binds tighter than ||, so every HEAD item counts, while OUTFIT items count only when
		// listed in the headwear table.
		return wearable.slot() == BleachWearableCatalog.Slot.HEAD || wearable.slot() == BleachWearableCatalog.Slot.OUTFIT
				&& headwear().containsKey(wearable.id());
	}

	private static synchronized Map<String, Headwear> headwear() {
		// Loads at most once until clearCache. A failure still stores whatever was parsed before
		// it, so the error is not retried each frame.
		if (headwear != null) return headwear;
		Map<String, Headwear> table = new HashMap<>();
		Map<String, HairClip.Style> styles = new HashMap<>();
		try (InputStream stream = HairPhysics.class.getResourceAsStream(ROOT + "headwear.json")) {
			// A missing file leaves both tables empty.
			if (stream != null) try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
				table.putAll(parseHeadwear(json));
				styles.putAll(parseHairStyles(json));
			}
		} catch (IOException | RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Ignoring hair headwear settings: {}", exception.toString());
		}
		hairStyles = Map.copyOf(styles);
		headwear = Map.copyOf(table);
		return headwear;
	}

	/** headwear.json "hairstyles": hair model → its hairline style. */
	static Map<String, HairClip.Style> parseHairStyles(JsonObject json) {
		Map<String, HairClip.Style> styles = new HashMap<>();
		// A missing "hairstyles" section yields no entries, and headwearClip then uses the default
		// style.
		if (json.has("hairstyles")) for (Map.Entry<String, JsonElement> entry
				: json.getAsJsonObject("hairstyles").entrySet())
			styles.put(entry.getKey(), HairClip.Style.parse(entry.getValue()));
		return styles;
	}

	/** headwear.json "headwear": per item either one default multiplier or per-group multipliers, "hide" and "clip". */
	static Map<String, Headwear> parseHeadwear(JsonObject json) {
		Map<String, Headwear> table = new HashMap<>();
		for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("headwear").entrySet()) {
			Map<String, Float> values = new HashMap<>();
			Set<String> hide = new HashSet<>();
			List<HairClip.Shape> clip = List.of();
			// A bare number becomes the "default" multiplier, clamped to 0..1. An object gives
			// per-group multipliers plus the reserved "hide" and "clip" keys.
			if (entry.getValue().isJsonPrimitive())
				values.put("default", Math.clamp(entry.getValue().getAsFloat(), 0f, 1f));
			else for (Map.Entry<String, JsonElement> group : entry.getValue().getAsJsonObject().entrySet()) {
				if (group.getKey().equals("hide"))
					group.getValue().getAsJsonArray().forEach(name -> hide.add(name.getAsString()));
				else if (group.getKey().equals("clip"))
					clip = HairClip.parse(group.getValue().getAsJsonArray());
				else values.put(group.getKey(), Math.clamp(group.getValue().getAsFloat(), 0f, 1f));
			}
			table.put(entry.getKey(), new Headwear(Map.copyOf(values), Set.copyOf(hide), clip));
		}
		return table;
	}

	/**
	 * Client-side settings: full simulation within fullDistance, reduced-rate simulation up to
	 * reducedDistance, rest pose beyond.
	 */
	static final class Config {
		boolean enabled = true;
		double fullDistance = 24.0;
		/**
		 * Camera distance in blocks; from fullDistance up to this, simulation runs at reduced
		 * rate.
		 */
		double reducedDistance = 48.0;
	}

	/** Load a settings file from the config directory, writing the defaults if it does not exist. */
	static Config readConfig(String fileName, String what) {
		// Starts from defaults. A parse error keeps any fields already read, then logs and returns
		// that config.
		Config loaded = new Config();
		Path file = FMLPaths.CONFIGDIR.get().resolve(fileName);
		Properties properties = new Properties();
		try {
			if (Files.isRegularFile(file)) try (Reader reader = Files.newBufferedReader(file)) {
				properties.load(reader);
			}
			loaded.enabled = Boolean.parseBoolean(properties.getProperty("enabled", "true"));
			// Clamps: fullDistance to 0..128 and reducedDistance to fullDistance..256.
			// fullDistance = 200 with reducedDistance = 100 gives 128 for both.
			loaded.fullDistance = Math.clamp(Double.parseDouble(properties.getProperty("fullDistance", "24")), 0.0, 128.0);
			loaded.reducedDistance = Math.clamp(Double.parseDouble(properties.getProperty("reducedDistance", "48")),
					loaded.fullDistance, 256.0);
			// Defaults are written only when the file is absent. An existing file is not rewritten
			// with clamped values.
			if (!Files.exists(file)) writeConfig(fileName, what, loaded);
		} catch (IOException | NumberFormatException exception) {
			BleachcraftMod.LOGGER.warn("Using default {} physics settings: {}", what, exception.toString());
		}
		return loaded;
	}

	private static synchronized Config config() {
		// Reads the file on first use; clearCache sets it back to null to force a re-read.
		if (config == null) config = readConfig("bleachcraft-hair.properties", "hair");
		return config;
	}

	public static synchronized boolean physicsEnabled() {
		return config().enabled;
	}

	public static synchronized void setPhysicsEnabled(boolean enabled) {
		// The whole current config is written back, including the distances.
		config().enabled = enabled;
		writeConfig("bleachcraft-hair.properties", "hair", config());
	}

	static void writeConfig(String fileName, String what, Config settings) {
		Path file = FMLPaths.CONFIGDIR.get().resolve(fileName);
		Properties properties = new Properties();
		properties.setProperty("enabled", Boolean.toString(settings.enabled));
		properties.setProperty("fullDistance", Double.toString(settings.fullDistance));
		properties.setProperty("reducedDistance", Double.toString(settings.reducedDistance));
		try {
			// Creates the config directory if needed. Write failures are logged and the in-memory
			// settings stay as they are.
			Files.createDirectories(file.getParent());
			try (Writer writer = Files.newBufferedWriter(file)) {
				properties.store(writer, "BleachCraft " + what + " physics: full simulation within fullDistance blocks, "
						+ "20 Hz to reducedDistance, at rest beyond");
			}
		} catch (IOException exception) {
			BleachcraftMod.LOGGER.warn("Could not save {} physics settings: {}", what, exception.toString());
		}
	}
}

package net.mcreator.bleachcraft.client.qa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.mcreator.bleachcraft.client.deathdealing.HassheinCutsceneClient;
import net.mcreator.bleachcraft.client.kido.KidoCinematicCamera;
import net.mcreator.bleachcraft.client.maiden.MaidenCameraClient;
import net.mcreator.bleachcraft.client.tutorial.TutorialCameraClient;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraCutsceneClient;
import net.mcreator.bleachcraft.client.visionary.VisionaryCutsceneClient;
import net.mcreator.bleachcraft.client.vollstandig.VollstandigCutsceneClient;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

/**
 * Audits fight scene setup and rendering on the client and server: camera
 * selection, actor checks, and the camera and actor snapshots taken for the report.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class FightPerfClientAudit {
	/**
	 * Fixed feet position of the fixture camera. The eye position is derived by adding the
	 * player's eye height.
	 */
	private static final Vec3 CAMERA = new Vec3(18.9D, 78.0D, 1505.0D);
	/**
	 * Volatile because server-side and client-side code both read and write these.
	 */
	private static volatile float cameraYaw;
	private static volatile List<UUID> sceneActorIds = List.of();

	private static Map<String, Object> scene;
	private static int serverSceneChecks;
	private static int clientSceneChecks;

	private static Vec3 sampleCameraPosition;
	private static float sampleCameraYaw;
	private static float sampleCameraPitch;
	private static double cameraMaxPositionDelta;
	private static double cameraMaxYawDelta;
	private static double cameraMaxPitchDelta;
	private static int cameraChecks;
	private static int thirdPersonShortenedChecks;
	private static long renderedFrames;
	private static volatile boolean serverSceneReady;
	private static volatile boolean serverCutsceneActive;
	private static volatile List<Map<String, Object>> actorFormObservations = List.of();
	private static boolean fixtureViewSelected;

	private static final List<String> SCENE_FAILURES = Collections.synchronizedList(new ArrayList<>());
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	private static volatile boolean requiredNpcFormsReady;

	private static void chooseCamera(ServerPlayer sp) {
		List<Map<String, Object>> candidates = new ArrayList<>();
		Vec3 eye = CAMERA.add(0.0, sp.getEyeHeight(), 0.0);
		// Headings are tried in the fixed order 0, 90, 180, 270, and the first one with no
		// failures wins. It sets the yaw, teleports the player and returns, so later headings are
		// never checked.
		for (float yaw : new float[]{0.0f, 90.0f, 180.0f, 270.0f}) {
			List<String> failures = new ArrayList<>();
			List<Vec3> spots = new ArrayList<>();
			spots.add(sceneSpot(0.0, 12.0, yaw));
			spots.add(sceneSpot(0.0, 22.0, yaw));
			// This scenario exists only to lay out the 10-actor crowd spots at distance 12 for
			// this geometry check. It is never the active scenario.
			Scenario crowd = new Scenario("geometry", 10, 12, false, false, false, false, List.of());
			for (int i = 0; i < 10; i++)
				spots.add(plainSpot(crowd, i, yaw));
			for (int i = 0; i < 6; i++)
				spots.add(sceneSpot(((i % 3) - 1) * 4.0D, 8.0D + i / 3 * 4.0D, yaw));
			for (Vec3 at : spots) {
				// The floor is sampled 0.01 below the feet. A spot standing exactly on a block top
				// then resolves to that block rather than to the air above it.
				BlockPos floor = BlockPos.containing(at.add(0.0, -0.01, 0.0));
				// An actor-sized clearance box, 0.8 wide and 2.1 tall, rising from the feet.
				AABB box = new AABB(at.x - 0.4D, at.y, at.z - 0.4D, at.x + 0.4D, at.y + 2.1D, at.z + 0.4D);
				if (!sp.level().getBlockState(floor).isFaceSturdy(sp.level(), floor, Direction.UP)
						|| !sp.level().getFluidState(floor.above()).isEmpty() || !sp.level().noCollision(box))
					failures.add("unsupported/wet/blocked actor placement " + vector(at));
				// Two rays, to head height 1.65 and to body height 1.0. Either one being blocked
				// fails the spot.
				if (!clearRay(sp.level(), sp, eye, at.add(0.0, 1.65, 0.0))
						|| !clearRay(sp.level(), sp, eye, at.add(0.0, 1.0, 0.0)))
					failures.add("terrain occludes actor " + vector(at));
			}
			// A point 4 blocks behind the camera, raised to eye height. Its ray result is only
			// recorded and never makes a heading fail.
			Vec3 behind = sceneSpot(0.0, -4.0, yaw).add(0.0, sp.getEyeHeight(), 0.0);
			boolean rearClear = clearRay(sp.level(), sp, eye, behind);
			candidates.add(Map.of("yaw", yaw, "verified", failures.isEmpty(), "failures", failures,
					"thirdPersonFullDistanceClear", rearClear));
			if (failures.isEmpty()) {
				cameraYaw = yaw;
				// Pitch 4 has to match the 4.0 that readyCameraPose and the plain-fixture check
				// expect.
				sp.teleportTo(sp.level(), CAMERA.x, CAMERA.y, CAMERA.z, Set.of(), yaw, 4.0f, true);
				REPORT.put("camera",
						List.of(CAMERA.x, CAMERA.y, CAMERA.z, yaw, 4));
				REPORT.put("sceneCamera",
						Map.of("schema", 1, "verified", true, "origin", vector(CAMERA), "yaw", yaw, "pitch",
								4, "candidates", candidates));
				return;
			}
		}
		// Reached only when all four headings failed. cameraYaw still holds its earlier value
		// here, and the report is written before the throw so the candidates survive it.
		REPORT.put("sceneCamera",
				Map.of("schema", 1, "verified", false, "origin", vector(CAMERA), "yaw", cameraYaw, "pitch",
						4, "candidates", candidates));
		throw new IllegalStateException(
				"No cardinal camera heading has clear supported S1/crowd/combat geometry: " + candidates);
	}
	private static List<Double> vector(Vec3 value) { return List.of(value.x, value.y, value.z); }
	private static IllegalStateException sceneFailure(String reason) {
	    // Repeated reasons are stored once, so a failure that recurs every tick does not grow the
	    // list.
	    if (!SCENE_FAILURES.contains(reason)) SCENE_FAILURES.add(reason);
	    return new IllegalStateException("Invalid fight scene: " + reason);
	}
	private static List<String> actorUuids(List<? extends Entity> actors) {
	    return actors.stream().map(e -> e.getUUID().toString()).sorted().toList();
	}
	private static void assertActorIds(List<? extends Entity> actors, String side) {
	    List<String> actual = actorUuids(actors);
	    // Both sides are sorted UUID strings, so order does not matter. A duplicate or a missing
	    // actor still makes them differ.
	    List<String> expected = sceneActorIds.stream().map(UUID::toString).sorted().toList();
	    if (!actual.equals(expected)) throw sceneFailure(side + " actor UUID mismatch: expected=" + expected
	            + ", actual=" + actual + ", actors=" + actors.stream()
	            .map(e -> e.getName().getString() + "@" + vector(e.position())).toList());
	}
	private static List<LivingEntity> checkServerActors(ServerPlayer sp, boolean measure) {
	    List<LivingEntity> actors = new ArrayList<>();
	    // The player and dead entities are excluded before the scene-actor filter.
	    for (Entity entity : sp.level().getAllEntities())
	        if (entity instanceof LivingEntity living && entity != sp && entity.isAlive() && isSceneActor(entity))
	            actors.add(living);
	    assertActorIds(actors, "server");
	    if (measure) serverSceneChecks++;
	    return actors;
	}
	private static Map<String, Object> serverSceneSnapshot(ServerPlayer sp, boolean measure) {
	    List<LivingEntity> actors = checkServerActors(sp, measure);
	    List<Map<String, Object>> receipts = new ArrayList<>();
	    for (LivingEntity actor : actors) {
	        Map<String, Object> receipt = actorIdentity(actor, sp.position());
	        // Occlusion is checked only for scenarios with plain actors. The distance check
	        // applies only with exactly one, allowing 0.25 blocks of tolerance.
	        if (scenario().plainCount() > 0) {
	            boolean eyeClear = clearRay(sp.level(), sp, sp.getEyePosition(), actor.getEyePosition());
	            boolean bodyClear = clearRay(sp.level(), sp, sp.getEyePosition(),
	                    actor.position().add(0.0, actor.getBbHeight() * 0.55, 0.0));
	            receipt.put("eyeBlockClear", eyeClear);
	            receipt.put("bodyBlockClear", bodyClear);
	            if (!eyeClear || !bodyClear) throw sceneFailure("server terrain occludes plain actor " + receipt);
	            if (scenario().plainCount() == 1 && Math.abs(actor.distanceTo(sp) - scenario().plainDistance()) > 0.25)
	                throw sceneFailure("server plain actor distance changed: " + receipt);
	        }
	        receipts.add(receipt);
	    }
	    return Map.of("actorUuids", actorUuids(actors), "actorCount", actors.size(), "expectedActorCount",
	            sceneActorIds.size(), "actors", receipts, "outsideActors", outsideActors(sp.level().getAllEntities(), sp),
	            "gameTick", sp.level().getGameTime());
	}
	private static Map<String, Object> actorIdentity(LivingEntity actor, Vec3 playerFeet) {
	    Map<String, Object> receipt = new LinkedHashMap<>();
	    receipt.put("uuid", actor.getUUID().toString());
	    receipt.put("id", actor instanceof HumanNpcEntity human ? human.npcId() : actor.getType().toString());
	    receipt.put("feet", vector(actor.position()));
	    receipt.put("eye", vector(actor.getEyePosition()));
	    receipt.put("distance", actor.position().distanceTo(playerFeet));
	    AABB bounds = actor.getBoundingBox();
	    receipt.put("bounds", List.of(bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ));
	    return receipt;
	}
	private static List<LivingEntity> checkClientActors(Minecraft mc, boolean measure) {
	    List<LivingEntity> actors = new ArrayList<>();
	    for (Entity entity : mc.level.entitiesForRendering())
	        if (entity instanceof LivingEntity living && entity != mc.player && entity.isAlive() && isSceneActor(entity))
	            actors.add(living);
	    assertActorIds(actors, "client");
	    if (measure) clientSceneChecks++;
	    return actors;
	}
	/**
	 * Transforms the camera-relative point to clip space and divides by w, giving normalized
	 * device coordinates.
	 */
	private static List<Float> project(Camera camera, Vec3 point) {
	    Vec3 relative = point.subtract(camera.position());
	    Vector4f clip = camera.getViewRotationProjectionMatrix(new Matrix4f())
	            .transform(new Vector4f((float) relative.x, (float) relative.y, (float) relative.z, 1.0f));
	    // A w of zero or less means the point is at or behind the eye. The sentinel 2.0 lies
	    // outside every bound in insideProjection, so such a point counts as not framed.
	    if (clip.w <= 0.0f || !Float.isFinite(clip.w)) return List.of(2.0f, 2.0f, 2.0f);
	    return List.of(clip.x / clip.w, clip.y / clip.w, clip.z / clip.w);
	}
	private static boolean insideProjection(List<Float> projected) {
	    // X and y must be inside a 0.95 margin of the screen edge, and depth inside the -1 to 1
	    // clip range.
	    return projected.stream().allMatch(Float::isFinite) && Math.abs(projected.get(0)) <= 0.95
	            && Math.abs(projected.get(1)) <= 0.95 && Math.abs(projected.get(2)) <= 1.0f;
	}
	private static CameraType expectedCameraType() {
	    return scenario().thirdPerson() ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON;
	}
	private static boolean readyCameraPose(Minecraft mc) {
	    Camera camera = mc.gameRenderer.mainCamera();
	    // wrapDegrees compares headings across the wrap. For example, 359.8 against 0 gives 0.2,
	    // which passes.
	    if (Math.abs(Mth.wrapDegrees(camera.yRot() - cameraYaw)) > 0.5 || Math.abs(camera.xRot() - 4.0f) > 0.5)
	        return false;
	    double distance = camera.position().distanceTo(mc.player.getEyePosition());
	    // Third person needs a clear view back to the player's eye; first person must sit at the eye.
	    if (scenario().thirdPerson())
	        return distance >= 0.5 && distance <= 4.5
	                && clearRay(mc.level, mc.player, camera.position(), mc.player.getEyePosition());
	    // First person must sit within 0.25 of the player's eye.
	    return distance <= 0.25;
	}
	private static Map<String, Object> cameraObservation(Minecraft mc) {
	    Map<String, Object> observation = new LinkedHashMap<>();
	    Camera camera = mc.gameRenderer.mainCamera();
	    // A null camera is tolerated here so the observation can still be recorded.
	    // clientSceneSnapshot is where it becomes a failure.
	    Entity focus = camera == null ? null : camera.entity();
	    observation.put("state", state.name());
	    observation.put("phaseElapsedSeconds", elapsedSeconds());
	    observation.put("expectedCameraType", expectedCameraType().name());
	    observation.put("actualCameraType", mc.options.getCameraType().name());
	    observation.put("playerUuid", mc.player == null ? null : mc.player.getUUID().toString());
	    observation.put("cameraEntityUuid", focus == null ? null : focus.getUUID().toString());
	    observation.put("cameraEntityClass", focus == null ? null : focus.getClass().getName());
	    observation.put("cameraEntityId", focus == null ? null : Integer.valueOf(focus.getId()));
	    observation.put("playerEntityId", mc.player == null ? null : Integer.valueOf(mc.player.getId()));
	    observation.put("sameEntity", focus != null && focus == mc.player);
	    observation.put("initialized", camera != null && camera.isInitialized());
	    observation.put("renderedFrames", renderedFrames);
	    observation.put("clientGameTick", mc.level == null ? null : Long.valueOf(mc.level.getGameTime()));
	    observation.put("serverCutsceneActive", serverCutsceneActive);
	    observation.put("requiredFormsReady", requiredNpcFormsReady);
	    observation.put("serverReady", serverSceneReady);
	    observation.put("actorForms", actorFormObservations);
	    observation.put("viewSelected", fixtureViewSelected);
	    observation.put("cinematics", Map.of("vollstandig", VollstandigCutsceneClient.cameraActive(),
	            "release", SenbonzakuraCutsceneClient.ownsCamera(), "hasshein", HassheinCutsceneClient.cameraActive(),
	            "visionary", VisionaryCutsceneClient.cameraActive(), "tutorial", TutorialCameraClient.active(),
	            "maiden", MaidenCameraClient.active(), "kido", KidoCinematicCamera.active()));
	    if (camera != null && camera.isInitialized()) {
	        observation.put("position", vector(camera.position()));
	        observation.put("yaw", camera.yRot());
	        observation.put("pitch", camera.xRot());
	    }
	    return observation;
	}
	private static Map<String, Object> clientSceneSnapshot(Minecraft mc, boolean measure) {
	    // Stored before any check can throw, so the last observation is kept even when this
	    // snapshot fails.
	    scene.put("lastCameraObservation", cameraObservation(mc));
	    List<LivingEntity> actors = checkClientActors(mc, measure);
	    Camera camera = mc.gameRenderer.mainCamera();
	    if (camera == null || !camera.isInitialized()) throw sceneFailure("Render camera is unavailable");
	    boolean plain = scenario().plainCount() > 0;
	    double eyeDistance = camera.position().distanceTo(mc.player.getEyePosition());
	    boolean thirdPerson = scenario().thirdPerson();
	    boolean cameraClear = clearRay(mc.level, mc.player, camera.position(), mc.player.getEyePosition());
	    if (camera.entity() != mc.player || mc.options.getCameraType()
	            != (thirdPerson ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON))
	        throw sceneFailure("Render camera entity/type differs from the declared fixture");
	    if (thirdPerson && (eyeDistance < 0.5 || eyeDistance > 4.5 || !cameraClear))
	        throw sceneFailure("Third-person render camera is obstructed or has invalid distance: " + eyeDistance);
	    // Plain fixtures require the camera at the eye, within 0.25, and at the chosen yaw and 4
	    // degree pitch, each within 0.5.
	    if (plain && (camera.position().distanceTo(mc.player.getEyePosition()) > 0.25
	            || Math.abs(Mth.wrapDegrees(camera.yRot() - cameraYaw)) > 0.5
	            || Math.abs(camera.xRot() - 4.0f) > 0.5))
	        throw sceneFailure("Actual render camera drifted from the plain-NPC fixture");
	    Quaternionf rotation = camera.rotation();
	    // The map is copied into a LinkedHashMap because Map.of is immutable and more entries are
	    // added below.
	    Map<String, Object> pose = new LinkedHashMap<>(Map.of("position", vector(camera.position()), "yaw",
	            camera.yRot(), "pitch", camera.xRot(), "rotation",
	            List.of(rotation.x, rotation.y, rotation.z, rotation.w), "forward",
	            vector(new Vec3(camera.forwardVector())), "up", vector(new Vec3(camera.upVector())), "left",
	            vector(new Vec3(camera.leftVector()))));
	    pose.put("distanceFromPlayerEye", eyeDistance);
	    pose.put("playerEyeRayClear", cameraClear);
	    // Under 3.75 blocks from the eye, the third-person camera counts as pulled in from its
	    // full distance.
	    pose.put("thirdPersonShortened", thirdPerson && eyeDistance < 3.75);
	    pose.put("playerEyePosition", vector(mc.player.getEyePosition()));
	    pose.put("playerEyeHeight", mc.player.getEyeHeight());
	    pose.put("playerFeetPosition", vector(mc.player.position()));
	    pose.put("cameraType", mc.options.getCameraType().name());
	    pose.put("entityUuid", camera.entity().getUUID().toString());
	    // Drift is tracked only in the three sample states. The reference pose is taken once,
	    // while sampleCameraPosition is still null.
	    if (state == State.SAMPLE_START || state == State.SAMPLE || state == State.SAMPLE_END) {
	        // The first sampled pose is the reference for drift during the sample.
	        if (sampleCameraPosition == null) {
	            sampleCameraPosition = camera.position();
	            sampleCameraYaw = camera.yRot();
	            sampleCameraPitch = camera.xRot();
	        }
	        cameraChecks++;
	        if (thirdPerson && eyeDistance < 3.75) thirdPersonShortenedChecks++;
	        // The deltas are running maxima against the reference pose. One excursion keeps the
	        // maximum high for the rest of the sample.
	        cameraMaxPositionDelta = Math.max(cameraMaxPositionDelta, camera.position().distanceTo(sampleCameraPosition));
	        cameraMaxYawDelta = Math.max(cameraMaxYawDelta, Math.abs(Mth.wrapDegrees(camera.yRot() - sampleCameraYaw)));
	        cameraMaxPitchDelta = Math.max(cameraMaxPitchDelta, Math.abs(camera.xRot() - sampleCameraPitch));
	        // Drift fails only third-person fixtures. First-person drift is recorded but does not
	        // throw.
	        if (thirdPerson && (cameraMaxPositionDelta > 0.25 || cameraMaxYawDelta > 0.5 || cameraMaxPitchDelta > 0.5))
	            throw sceneFailure("Stationary third-person camera changed during the sample");
	    }
	    List<Map<String, Object>> receipts = new ArrayList<>();
	    for (LivingEntity actor : actors) {
	        Map<String, Object> receipt = actorIdentity(actor, mc.player.position());
	        receipt.put("cameraDistance", camera.position().distanceTo(actor.getEyePosition()));
	        if (plain) {
	            Vec3 body = actor.position().add(0.0, actor.getBbHeight() * 0.55, 0.0);
	            Vec3 eye = actor.getEyePosition();
	            List<Float> eyeProjection = project(camera, eye);
	            List<Float> bodyProjection = project(camera, body);
	            boolean frustum = camera.getCullFrustum().isVisible(actor.getBoundingBox());
	            boolean eyeClear = clearRay(mc.level, mc.player, camera.position(), eye);
	            boolean bodyClear = clearRay(mc.level, mc.player, camera.position(), body);
	            // No other actor's box may cross the segment from the camera to this actor's eye
	            // or body.
	            boolean entityClear = actors.stream().noneMatch(other -> other != actor
	                    && (other.getBoundingBox().clip(camera.position(), eye).isPresent()
	                    || other.getBoundingBox().clip(camera.position(), body).isPresent()));
	            // Compares the actor's flattened heading with the direction toward the fixed
	            // CAMERA origin, not the live camera. A dot product above 0.99 allows about 8
	            // degrees.
	            boolean facing = Vec3.directionFromRotation(0.0f, actor.getYRot())
	                    .dot(CAMERA.subtract(actor.position()).multiply(1.0, 0.0, 1.0).normalize()) > 0.99;
	            boolean visible = !actor.isInvisibleTo(mc.player) && frustum && insideProjection(eyeProjection)
	                    && insideProjection(bodyProjection) && eyeClear && bodyClear
	                    && (scenario().plainCount() != 1 || entityClear && facing);
	            receipt.put("visible", visible);
	            receipt.put("frustum", frustum);
	            receipt.put("eyeProjection", eyeProjection);
	            receipt.put("bodyProjection", bodyProjection);
	            receipt.put("eyeBlockClear", eyeClear);
	            receipt.put("bodyBlockClear", bodyClear);
	            receipt.put("entityClear", entityClear);
	            receipt.put("faceTowardCamera", facing);
	            if (!visible)
	                throw sceneFailure("client plain actor is not visibly framed: " + receipt + ", camera=" + pose);
	            if (scenario().plainCount() == 1 && Math.abs(actor.position().distanceTo(mc.player.position())
	                    - scenario().plainDistance()) > 0.25)
	                throw sceneFailure("client plain actor distance changed: " + receipt);
	        }
	        receipts.add(receipt);
	    }
	    // Map.of rejects null values, so every value placed here must be non-null.
	    return Map.of("actorUuids", actorUuids(actors), "actorCount", actors.size(), "expectedActorCount",
	            sceneActorIds.size(), "plainVisibilityRequired", plain, "camera", pose, "actors", receipts,
	            "outsideActors", outsideActors(mc.level.entitiesForRendering(), mc.player), "gameTick",
	            mc.level.getGameTime());
	}

	private enum State {
		TITLE, LOAD, CHARACTER_CHOICE, CHARACTER_RACE, CHARACTER_FINISH, CHARACTER_HOME_LOAD, CHARACTER_SETTLE, TELEPORT, PRISTINE_SAVE, SCENE_STOP, SCENE_RESTORE, SCENE_LOAD, CHARACTER_SELECT_WAIT, SETUP, TRANSFORM, SCENE_READY, WARMUP,  SAMPLE_START, SAMPLE,SAMPLE_END, EYE_PAIR_FIDELITY, GROUPED_PROOF, GARMENT_PROOF, DONE
	}

	private record Scenario(String id, int plainCount, int plainDistance, boolean dome, boolean wearer,
			boolean overdrive, boolean thirdPerson, List<String> enemies) {}

	private static State state = State.TITLE;

}

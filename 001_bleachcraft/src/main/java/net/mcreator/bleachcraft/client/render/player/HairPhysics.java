/*
 * Simulates hair strands on the client as damped angular springs and turns the result into
 * per-bone rotations and mesh deformers for drawing. sample resolves a player's hair models, loads
 * each model's JSON profile into a list of strands, and keeps one PlayerHair state per player and
 * model in the shared STATES map. It advances that state with a Rig taken from the current pose
 * and returns an immutable Pose. apply rotates single-segment bones from that pose, and
 * renderSkinned bends multi-segment bones through a Deformer. Profiles, headwear tables, clips and
 * the properties config are loaded lazily into static caches, which clearCache drops together.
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
import net.mcreator.bleachcraft.client.garment.GarmentTear;
import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side hair simulation: each strand is a damped angular spring hanging from the head, driven by head motion,
 * gravity and breeze, and pushed out of body and gear colliders. Profiles and headwear settings are read from JSON.
 */
public final class HairPhysics {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private HairPhysics() {}

    /** Per-bone rotations, skin deformers and hidden bones for one hair model. */
    public record ModelPose(Map<String, Quaternionf> rotations, Map<String, Deformer> skins,
            Set<String> hidden) {
        /**
         * Used for any model that sample left out, so callers never receive null; all three
         * collections are immutable and empty.
         */
        public static final ModelPose NONE = new ModelPose(Map.of(), Map.of(), Set.of());
    }

    /** Bends a bone's mesh along simulated segments instead of rotating it as one piece. */
    public interface Deformer {
        /**
         * renderSkinned compares quad edges against this direction to decide which edge runs along
         * the strand and how finely to slice it.
         */
        Vector3f axis();

        /**
         * Maps a bone-local point to its bent position and writes the rotation applied at that
         * point into rotationOut. Callers read that rotation straight away to turn normals,
         * because the next call overwrites it.
         */
        Vector3f deform(Vector3f position, Quaternionf rotationOut);
        /**
         * When every corner of a quad reports rigid, renderSkinned draws the quad unchanged; the
         * default makes every point bend.
         */
        default boolean rigidAt(Vector3f position) { return false; }
        /**
         * slices multiplies an edge's length along axis() by this value. An edge 0.5 long that
         * runs straight along the axis therefore gets 12 cuts.
         */
        default float slicesAlong() { return 24f; }
        /**
         * slices multiplies the part of an edge across the axis by this value. At 0, an edge at
         * right angles to the axis gets the minimum of one slice.
         */
        default float slicesAcross() { return 0f; }
        /** One cube that keeps its shape instead of bending. */
        default boolean rigidCube(String bone, int index) { return false; }
        /** Moves each cube as a whole, deformed at its centre, instead of bending its quads. */
        default boolean wholeCubes() { return false; }
    }

    /** Piecewise-rigid skinning through consecutive simulated segments. */
    public record Skin(Vector3f root, Vector3f axis, float length, Vector3f[] restJoints,
            Vector3f[] joints, Quaternionf[] orientations) implements Deformer {
        @Override
        public Vector3f deform(Vector3f position, Quaternionf rotationOut) {
            // Each segment owns one band of the strand. A point is blended between the two
            // segments whose centres lie on either side of it, so the mesh bends smoothly instead
            // of creasing at the joints.
            int segments = joints.length;
            // Turns the point's distance along the axis into segment-centre coordinates. With 4
            // segments of total length 1, a point 0.5 along gives raw 2 - 0.5 = 1.5, which blends
            // segments 1 and 2 half and half.
            float raw = new Vector3f(position).sub(root).dot(axis) / length * segments - 0.5f;
            // Clamping keeps both indices in range. A point past the last centre, for example raw
            // 3.5 with 4 segments, uses segment 3 twice, so it simply moves with the last segment.
            int first = Math.clamp((int) Math.floor(raw), 0, segments - 1);
            int second = Math.min(first + 1, segments - 1);
            float amount = Math.clamp(raw - first, 0f, 1f);
            // Points before the first segment's centre follow segment 0 alone.
            if (raw < 0f) amount = 0f;
            // Moves the point rigidly with a segment: it is taken relative to the segment's rest
            // joint, rotated by the segment's current orientation, and placed at the segment's
            // current joint.
            Vector3f one = new Vector3f(position).sub(restJoints[first]).rotate(orientations[first])
                    .add(joints[first]);
            Vector3f two = new Vector3f(position).sub(restJoints[second]).rotate(orientations[second])
                    .add(joints[second]);
            // The returned rotation is blended with the same weight as the position, so normals
            // turn as far as the surface does.
            new Quaternionf(orientations[first]).slerp(orientations[second], amount, rotationOut);
            return one.lerp(two, amount);
        }
    }

    /** Hair poses of one player, by model name. */
    public record Pose(Map<String, ModelPose> byModel) {
        /**
         * Returned whenever nothing is simulated, so the renderer draws every bone as authored.
         */
        public static final Pose REST = new Pose(Map.of());
        /**
         * A model with no entry gets ModelPose.NONE, never null.
         */
        public ModelPose forModel(String modelName) {
            return byModel.getOrDefault(modelName, ModelPose.NONE);
        }
    }

    /**
     * Runs once per rendered player. It reads the shared caches and STATES without holding the
     * class lock, while profile and headwear take that lock for their own loading.
     */
    public static Pose sample(AbstractClientPlayer player, HumanoidPlayerRenderSnapshot appearance,
            double gameTime, float partialTick, HumanoidPlayerRenderInstance renderInstance) {
        // Returns REST when an input is missing or when HumanoidNpcPuppets.holdsLook reports true
        // for the player.
        if (player == null || appearance == null || HumanoidNpcPuppets.holdsLook(player)) return Pose.REST;
        Config tuning = config();
        List<String> hairModels = new ArrayList<>(2);
        // addModel skips unknown hair types and duplicates. If both hair slots point to the same
        // model, that model is simulated only once.
        addModel(hairModels, appearance.hairType());
        if (appearance.hairType2() >= 0) addModel(hairModels, appearance.hairType2());
        if (hairModels.isEmpty()) return Pose.REST;

        // Game time arrives in ticks and is converted to seconds at 20 ticks per second. Every
        // timing constant below is in seconds.
        double seconds = gameTime / 20.0;
        // Frees the state of players that have not been sampled recently before new state is
        // created.
        sweep(seconds);
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        Vec3 feet = player.getPosition(partialTick);
        // The distance from the camera to the player's feet picks the level of detail against the
        // config's fullDistance and reducedDistance.
        double distance = camera.distanceTo(feet);
        Map<String, ModelPose> byModel = new HashMap<>();
        // Colliders and the rig are built once per call and shared by both hair models. They are
        // only built once a model actually needs simulating.
        HairColliders.Set colliders = null;
        Rig rig = null;

        for (String model : hairModels) {
            // A model whose profile is missing or failed to parse is left out of the pose and is
            // drawn as authored.
            Profile profile = profile(model).orElse(null);
            if (profile == null) continue;
            Set<String> hidden = hiddenStrands(appearance, profile);
            String stateKey = player.getId() + "|" + model;
            // When physics is off or the player is beyond reducedDistance, the state is discarded
            // so the strands restart from rest once back in range. Hidden bones are still
            // reported, so worn gear keeps hiding them.
            if (!tuning.enabled || distance > tuning.reducedDistance) {
                STATES.remove(stateKey);
                if (!hidden.isEmpty()) byModel.put(model, new ModelPose(Map.of(), Map.of(), hidden));
                continue;
            }
            // States are keyed by entity id and model name, for example "42|hair_a", so two hair
            // models on one player never share spring state.
            PlayerHair state = STATES.computeIfAbsent(stateKey, ignored -> new PlayerHair(profile));
            // Profiles are compared by identity. After clearCache reloads a profile, the old state
            // no longer matches and is replaced with a fresh one.
            if (state.profile != profile) { state = new PlayerHair(profile); STATES.put(stateKey, state); }
            if (colliders == null) {
                colliders = HairColliders.forAppearance(appearance);
                rig = Rig.of(player, partialTick, feet, renderInstance);
            }
            // Beyond fullDistance the state is advanced in degraded mode, which steps at most 20
            // times per second.
            state.advance(seconds, rig, distance > tuning.fullDistance, motionScale(appearance, profile), colliders);
            byModel.put(model, new ModelPose(state.pose(), state.deformers(), hidden));
        }
        // The copy is immutable, so a returned Pose cannot change while it is being rendered.
        return byModel.isEmpty() ? Pose.REST : new Pose(Map.copyOf(byModel));
    }

    /**
     * Model-space rotations and offsets of the posed body bones. Raw client rotations are used as a fallback while no
     * recent GeckoLib pose is available.
     */
    record Rig(Quaternionf worldFromModel, Quaternionf head, Quaternionf body, Quaternionf rightArm,
            Quaternionf leftArm, Quaternionf rightLeg, Quaternionf leftLeg, Vector3f headWorld,
            Vector3f bodyOffset, Vector3f rightLegOffset, Vector3f leftLegOffset,
            Vector3f rightArmOffset, Vector3f leftArmOffset) {
        /**
         * A GeckoLib pose older than 250 ms, given here as the age limit for recentGeckoPose, is
         * not used; the rig falls back to simple.
         */
        private static final long POSE_AGE_NANOS = 250_000_000L;

        /**
         * Leaves the body, leg and arm offsets at zero.
         */
        Rig(Quaternionf worldFromModel, Quaternionf head, Quaternionf body, Quaternionf rightArm,
                Quaternionf leftArm, Quaternionf rightLeg, Quaternionf leftLeg, Vector3f headWorld) {
            this(worldFromModel, head, body, rightArm, leftArm, rightLeg, leftLeg, headWorld,
                    new Vector3f(), new Vector3f(), new Vector3f());
        }

        /**
         * Leaves only the arm offsets at zero.
         */
        Rig(Quaternionf worldFromModel, Quaternionf head, Quaternionf body, Quaternionf rightArm,
                Quaternionf leftArm, Quaternionf rightLeg, Quaternionf leftLeg, Vector3f headWorld,
                Vector3f bodyOffset, Vector3f rightLegOffset, Vector3f leftLegOffset) {
            this(worldFromModel, head, body, rightArm, leftArm, rightLeg, leftLeg, headWorld,
                    bodyOffset, rightLegOffset, leftLegOffset, new Vector3f(), new Vector3f());
        }

        /**
         * Builds the rig for the partial tick. Yaw and pitch are interpolated the same way the
         * renderer interpolates them, so the hair follows the drawn head rather than the last
         * tick's head.
         */
        static Rig of(AbstractClientPlayer player, float partialTick, Vec3 feet,
                HumanoidPlayerRenderInstance renderInstance) {
            float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
            float headYaw = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
            float pitch = player.getViewXRot(partialTick);
            HumanoidPlayerPoseSnapshot geckoPose = HumanoidPlayerPoseBridge
                    .recentGeckoPose(renderInstance, POSE_AGE_NANOS);
            // Turning by 180 degrees minus the body yaw maps model space to world facing. With
            // body yaw 90 the model turns by 90 degrees about Y.
            Quaternionf modelTransform = new Quaternionf().rotateY((float) Math.toRadians(180f - bodyYaw));
            Vector3f headWorld = new Vector3f((float) feet.x, (float) feet.y, (float) feet.z);
            // Without a GeckoLib pose, the head pivot is placed 1.5 blocks above the feet, scaled
            // by the player's scale.
            if (geckoPose == null) {
                headWorld.add(0f, HEAD_PIVOT_BLOCKS * player.getScale(), 0f);
                return simple(headWorld, headYaw, pitch, bodyYaw);
            }
            // JOML's mul changes modelTransform in place, so renderRoot is that same quaternion
            // with the root bone's rotation appended.
            Quaternionf renderRoot = modelTransform.mul(bone(geckoPose.root()));
            // The head pivot is rotated by the root, so a leaning or crouched root also moves the
            // point the hair hangs from.
            headWorld.add(new Vector3f(HEAD_PIVOT).mul(player.getScale()).rotate(renderRoot));
            // Bone rotations and offsets come from the same GeckoLib snapshot, so collider frames
            // and the head stay consistent with each other.
            return new Rig(renderRoot, bone(geckoPose.head()), bone(geckoPose.body()),
                    bone(geckoPose.rightArm()), bone(geckoPose.leftArm()), bone(geckoPose.rightLeg()),
                    bone(geckoPose.leftLeg()), headWorld, offset(geckoPose.body()),
                    offset(geckoPose.rightLeg()), offset(geckoPose.leftLeg()), offset(geckoPose.rightArm()),
                    offset(geckoPose.leftArm()));
        }

        /**
         * The head rotation is made relative to the body: for body yaw 30 and head yaw 50 it turns
         * by -20 degrees about Y, then tilts by the negated pitch. Every other bone stays at
         * identity.
         */
        static Rig simple(Vector3f headWorld, float headYaw, float pitch, float bodyYaw) {
            return new Rig(new Quaternionf().rotateY((float) Math.toRadians(180f - bodyYaw)),
                    new Quaternionf().rotateY((float) Math.toRadians(bodyYaw - headYaw))
                    .rotateX((float) Math.toRadians(-pitch)), new Quaternionf(), new Quaternionf(),
                    new Quaternionf(), new Quaternionf(), new Quaternionf(), new Vector3f(headWorld));
        }

        /**
         * Replaces both leg rotations with pure X-axis rotations given in radians. Every other
         * field is kept.
         */
        Rig withLegs(float rightLegPitch, float leftLegPitch) {
            return new Rig(worldFromModel, head, body, rightArm, leftArm,
                    new Quaternionf().rotationX(rightLegPitch), new Quaternionf().rotationX(leftLegPitch),
                    headWorld, bodyOffset, rightLegOffset, leftLegOffset, rightArmOffset, leftArmOffset);
        }

        /**
         * Offsets are given in model pixels and divided by 16 to store them in blocks. The
         * rotation fields are kept unchanged.
         */
        Rig withOffsets(Vector3f body, Vector3f rightLeg, Vector3f leftLeg) {
            return new Rig(worldFromModel, head, this.body, rightArm, leftArm, this.rightLeg, this.leftLeg,
                    headWorld, new Vector3f(body).div(16f), new Vector3f(rightLeg).div(16f),
                    new Vector3f(leftLeg).div(16f), rightArmOffset, leftArmOffset);
        }

        /**
         * Copies the quaternions, so later changes to the caller's objects do not reach this rig.
         * Arm offsets are converted from pixels to blocks.
         */
        Rig withArms(Quaternionf rightArm, Quaternionf leftArm, Vector3f rightOffset, Vector3f leftOffset) {
            return new Rig(worldFromModel, head, body, new Quaternionf(rightArm), new Quaternionf(leftArm),
                    rightLeg, leftLeg, headWorld, bodyOffset, rightLegOffset, leftLegOffset,
                    new Vector3f(rightOffset).div(16f), new Vector3f(leftOffset).div(16f));
        }

        /**
         * Converts a GeckoLib bone translation from pixels to blocks, with the X component's sign
         * flipped.
         */
        private static Vector3f offset(HumanoidPlayerPoseSnapshot.BonePose pose) {
            return new Vector3f(-pose.translateX(), pose.translateY(), pose.translateZ()).div(16f);
        }

        /**
         * The head frame has no stored offset; it gets a new zero vector on each call.
         */
        Vector3f offset(HairColliders.Frame frame) {
            return switch (frame) {
                case BODY -> bodyOffset;
                case RIGHT_LEG -> rightLegOffset;
                case LEFT_LEG -> leftLegOffset;
                case RIGHT_ARM -> rightArmOffset;
                case LEFT_ARM -> leftArmOffset;
                default -> new Vector3f();
            };
        }

        /**
         * Returns the body or head rotation as the frame that a strand follows.
         */
        Quaternionf anchor(boolean bodyAnchored) { return bodyAnchored ? body : head; }

        /**
         * Builds the bone rotation with Z applied first, then Y, then X, in radians as the
         * snapshot stores them.
         */
        private static Quaternionf bone(HumanoidPlayerPoseSnapshot.BonePose pose) {
            return new Quaternionf().rotationZYX(pose.rotZ(), pose.rotY(), pose.rotX());
        }

        /**
         * The switch has no default branch, so adding a Frame constant will not compile until it
         * gets a case here.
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

    /**
     * Meant for single-segment strands. Bones without an entry in the rotations map are left as
     * they are.
     */
    public static void apply(PoseStack pose, GeoBone bone, ModelPose values) {
        Quaternionf rotation = values.rotations().get(bone.name());
        // buildPose leaves out rotations below 1e-4 radians, so a bone resting near its authored
        // shape takes this early return.
        if (rotation == null) return;
        bone.translateToPivotPoint(pose);
        pose.mulPose(rotation);
        bone.translateAwayFromPivotPoint(pose);
    }

    /**
     * Draws every cube of the bone, with no predicate to hide any.
     */
    public static void renderSkinned(GeoBone bone, Deformer skin, PoseStack pose, VertexConsumer vertices,
            int light, int overlay, int color) {
        renderSkinned(bone, skin, pose, vertices, light, overlay, color, null);
    }

    /** Returns whether any cube of the bone was drawn. */
    public static boolean renderSkinned(GeoBone bone, Deformer skin, PoseStack pose, VertexConsumer vertices,
            int light, int overlay, int color, Predicate<GeoCube> hiddenCube) {
        // The bone name is reported to GarmentTear before any other check, so the call happens
        // even for bones that then draw nothing.
        GarmentTear.bone(bone.name());
        // Bones that are not cuboid bones, or whose frame snapshot is hidden, draw nothing and
        // return false.
        if (!(bone instanceof CuboidGeoBone cuboidBone)
                || cuboidBone.frameSnapshot != null && cuboidBone.frameSnapshot.isHidden()) return false;
        // The caller's matrices are applied only after deformation, so deform works entirely in
        // bone-local space.
        Matrix4f transform = pose.last().pose();
        Matrix3f normalTransform = pose.last().normal();
        Vector3f length = skin.axis();
        Quaternionf rotation = new Quaternionf();
        boolean emitted = false;
        // The counter advances for every cube, hidden ones included, so the indices passed to
        // rigidCube follow the bone's full cube order.
        int cubeIndex = -1;
        for (GeoCube cube : cuboidBone.cubes) {
            cubeIndex++;
            if (hiddenCube != null && hiddenCube.test(cube)) continue;
            // A cube counts as drawn once it passes the hidden test, even if every one of its
            // quads is null.
            emitted = true;
            boolean rigidCube = skin.rigidCube(bone.name(), cubeIndex);
            // A fresh stack holds only the cube's own pivot rotation. Vertex positions then sit in
            // bone space, where the deformer's root and axis are defined.
            PoseStack localPose = new PoseStack();
            cube.translateToPivotPoint(localPose);
            cube.rotate(localPose);
            cube.translateAwayFromPivotPoint(localPose);
            Matrix4f localTransform = localPose.last().pose();
            Matrix3f localNormalTransform = localPose.last().normal();
            // A rigid cube never takes the whole-cube path; it falls through so its quads are
            // drawn undeformed.
            if (!rigidCube && skin.wholeCubes()) {
                emitWhole(vertices, transform, normalTransform, skin, cube, localTransform,
                        localNormalTransform, color, overlay, light);
                continue;
            }
            for (GeoQuad quad : cube.quads()) {
                // Cube faces may be null; those faces are skipped here as they are in emitWhole.
                if (quad == null) continue;
                Vector3f normal = localNormalTransform.transform(new Vector3f(quad.normalVec()));
                RenderUtil.fixInvertedFlatCube(cube, normal);
                GeoVertex[] source = quad.vertices();
                Vector3f[] local = new Vector3f[4];
                boolean rigidQuad = true;
                for (int i = 0; i < 4; i++) {
                    local[i] = localTransform.transformPosition(
                            new Vector3f(source[i].posX(), source[i].posY(), source[i].posZ()));
                    // A quad is rigid only if all four of its corners are.
                    rigidQuad &= rigidCube || skin.rigidAt(local[i]);
                }
                // Rigid quads keep their exact corners and normal, and are drawn with no
                // subdivision.
                if (rigidQuad) {
                    Vector3f worldNormal = normalTransform.transform(new Vector3f(normal));
                    for (int i = 0; i < 4; i++) {
                        Vector3f world = transform.transformPosition(new Vector3f(local[i]));
                        vertices.addVertex(world.x, world.y, world.z, color, source[i].texU(), source[i].texV(),
                                overlay, light, worldNormal.x, worldNormal.y, worldNormal.z);
                    }
                    continue;
                }
                // The edges from corner 0 to 1 and from 1 to 2 span the quad. The one that
                // projects further onto the strand axis is treated as the lengthwise edge.
                Vector3f longEdge = new Vector3f(local[1]).sub(local[0]);
                Vector3f widthEdge = new Vector3f(local[2]).sub(local[1]);
                // Example: with axis (0,-1,0), an edge from 0 to 1 of (0,-0.5,0) scores 0.5 and an
                // edge from 1 to 2 of (0.25,0,0) scores 0. The first parameter then runs down the
                // strand.
                boolean simulatedAlongLength = Math.abs(longEdge.dot(length))
                        >= Math.abs(widthEdge.dot(length));
                // Where rigid and bending parts meet inside the quad, find the boundary by bisection and draw the
                // rigid part as a single patch.
                float start = 0f;
                float end = 1f;
                // Tests the cross-sections at both ends of the lengthwise range. Only a quad that
                // is rigid at one end and bending at the other gets split.
                boolean firstRigid = rigidAcross(skin, local, simulatedAlongLength, 0f);
                boolean lastRigid = rigidAcross(skin, local, simulatedAlongLength, 1f);
                if (firstRigid != lastRigid) {
                    // The variable unknown starts at the rigid end and known at the bending end.
                    // Each of the 14 halvings moves one of them, which narrows the boundary to
                    // 1/16384 of the quad.
                    float unknown = firstRigid ? 0f : 1f;
                    float known = firstRigid ? 1f : 0f;
                    for (int search = 0; search < 14; search++) {
                        float midpoint = (unknown + known) * 0.5f;
                        if (rigidAcross(skin, local, simulatedAlongLength, midpoint)) unknown = midpoint;
                        else known = midpoint;
                    }
                    float boundary = (unknown + known) * 0.5f;
                    // The rigid stretch is drawn as one cell, and the bending stretch keeps the
                    // rest of the range for subdivision.
                    if (firstRigid) {
                        start = boundary;
                        emitPatch(vertices, transform, normalTransform, normal, skin, rotation, local, source,
                                simulatedAlongLength, 0f, start, 1, 1, color, overlay, light);
                    } else {
                        end = boundary;
                        emitPatch(vertices, transform, normalTransform, normal, skin, rotation, local, source,
                                simulatedAlongLength, end, 1f, 1, 1, color, overlay, light);
                    }
                }
                // Lengthwise cuts are scaled by the share of the quad still bending. With 20
                // slices and a bending range of 0.4, the quad gets 8 cuts, and never fewer than 1.
                int alongDivisions = Math.max(1,
                        Math.round(slices(simulatedAlongLength ? longEdge : widthEdge, length, skin)
                        * (end - start)));
                // Cuts across the strand always cover the full width, because the rigid boundary
                // runs only lengthwise.
                int widthDivisions = slices(simulatedAlongLength ? widthEdge : longEdge, length, skin);
                emitPatch(vertices, transform, normalTransform, normal, skin, rotation, local, source,
                        simulatedAlongLength, start, end, alongDivisions, widthDivisions, color, overlay, light);
            }
        }
        // Is true when at least one cube passed the hidden test, even if it had no quads to draw.
        return emitted;
    }

    /** Moves a whole cube as one rigid piece, deformed at its centre. */
    private static void emitWhole(VertexConsumer vertices, Matrix4f transform,
            Matrix3f normalTransform, Deformer skin, GeoCube cube, Matrix4f localTransform,
            Matrix3f localNormalTransform, int color, int overlay, int light) {
        // The centre is the average of every vertex of every non-null quad. For a box cube, each
        // face adds four corners, so the average is still the middle of the box.
        Vector3f centre = new Vector3f();
        int count = 0;
        for (GeoQuad quad : cube.quads()) {
            if (quad == null) continue;
            for (GeoVertex source : quad.vertices()) {
                centre.add(localTransform.transformPosition(new Vector3f(
                        source.posX(), source.posY(), source.posZ())));
                count++;
            }
        }
        // A cube with no drawable quads is skipped, which also avoids dividing by zero.
        if (count == 0) return;
        centre.div(count);
        Quaternionf rotation = new Quaternionf();
        // The deformer runs only once, at the centre. The whole cube then moves and turns as one
        // piece and keeps its shape.
        Vector3f moved = skin.deform(centre, rotation);
        for (GeoQuad quad : cube.quads()) {
            if (quad == null) continue;
            Vector3f normal = localNormalTransform.transform(new Vector3f(quad.normalVec()));
            RenderUtil.fixInvertedFlatCube(cube, normal);
            // normal.rotate changes normal in place before the caller's normal matrix is applied;
            // normal is not read again afterwards.
            Vector3f worldNormal = normalTransform.transform(normal.rotate(rotation));
            for (GeoVertex source : quad.vertices()) {
                Vector3f point = localTransform.transformPosition(new Vector3f(
                        source.posX(), source.posY(), source.posZ()));
                // Each corner keeps its offset from the centre, turned by the centre's rotation
                // and placed at the centre's deformed position.
                point.sub(centre).rotate(rotation).add(moved);
                Vector3f world = transform.transformPosition(point);
                vertices.addVertex(world.x, world.y, world.z, color, source.texU(), source.texV(),
                        overlay, light, worldNormal.x, worldNormal.y, worldNormal.z);
            }
        }
    }

    /**
     * A cross-section of the quad at parameter cross counts as rigid only when both of its end
     * points are rigid. Which bilinear parameter is fixed depends on the edge that runs along the
     * strand.
     */
    private static boolean rigidAcross(Deformer skin, Vector3f[] quad, boolean alongLength, float cross) {
        return alongLength
                ? skin.rigidAt(bilinear(quad[0], quad[1], quad[2], quad[3], cross, 0f))
                && skin.rigidAt(bilinear(quad[0], quad[1], quad[2], quad[3], cross, 1f))
                : skin.rigidAt(bilinear(quad[0], quad[1], quad[2], quad[3], 0f, cross))
                && skin.rigidAt(bilinear(quad[0], quad[1], quad[2], quad[3], 1f, cross));
    }

    /**
     * Covers the given lengthwise range with a grid of alongDivisions by widthDivisions cells.
     * Each cell is sent to the consumer as four vertices that form one quad.
     */
    private static void emitPatch(VertexConsumer vertices, Matrix4f transform, Matrix3f normalTransform,
            Vector3f normal, Deformer skin, Quaternionf rotation, Vector3f[] quad, GeoVertex[] source,
            boolean alongLength, float startAlong, float endAlong, int alongDivisions, int widthDivisions,
            int color, int overlay, int light) {
        for (int cellAlong = 0; cellAlong < alongDivisions; cellAlong++) {
            // Splits the range evenly. For a range of 0.25 to 1 with 3 cells, the cut points are
            // 0.25, 0.5, 0.75 and 1.
            float tokenStart = startAlong + (endAlong - startAlong) * cellAlong / alongDivisions;
            float tokenEnd = startAlong + (endAlong - startAlong) * (cellAlong + 1) / alongDivisions;
            for (int cellWidth = 0; cellWidth < widthDivisions; cellWidth++) {
                float startWidth = (float) cellWidth / widthDivisions;
                float endWidth = (float) (cellWidth + 1) / widthDivisions;
            // The corners follow the source quad's order of (0,0), (1,0), (1,1) and (0,1), so
            // every cell keeps the original winding. When the width runs along the first edge, the
            // pairs are swapped so the first bilinear parameter always belongs to the edge from
            // corner 0 to 1.
            float[][] corners = alongLength
                        ? new float[][]{{tokenStart, startWidth}, {tokenEnd, startWidth},
                        {tokenEnd, endWidth}, {tokenStart, endWidth}}
                        : new float[][]{{startWidth, tokenStart}, {endWidth, tokenStart},
                        {endWidth, tokenEnd}, {startWidth, tokenEnd}};
            for (float[] token : corners) {
                float along = token[0];
                float width = token[1];
                Vector3f local = bilinear(quad[0], quad[1], quad[2], quad[3], along, width);
                // Texture coordinates use the same weights as the position, so the texture
                // stretches with the mesh.
                float u = bilinear(source[0].texU(), source[1].texU(), source[2].texU(),
                        source[3].texU(), along, width);
                float v = bilinear(source[0].texV(), source[1].texV(), source[2].texV(),
                        source[3].texV(), along, width);
                // The rotation written by deform for this vertex is used right away to turn the
                // vertex normal.
                Vector3f deformed = skin.deform(local, rotation);
                Vector3f world = transform.transformPosition(deformed);
                Vector3f worldNormal = normalTransform.transform(new Vector3f(normal).rotate(rotation));
                vertices.addVertex(world.x, world.y, world.z, color, u, v, overlay, light,
                        worldNormal.x, worldNormal.y, worldNormal.z);
            }
            }
        }
    }

    /**
     * The edge is split into its part along the axis and its part across it. Each part is weighted
     * by the matching slices value, and the result is rounded and clamped to between 1 and 96.
     */
    private static int slices(Vector3f lengthAxis, Vector3f axis, Deformer skin) {
        float length = Math.abs(lengthAxis.dot(axis));
        // Clamping at zero stops a tiny negative value from float rounding from turning the square
        // root into NaN.
        float width = (float) Math.sqrt(Math.max(0f, lengthAxis.lengthSquared() - length * length));
        // Example: an edge with 0.25 along the axis and 0.1 across, with 24 along and 0 across,
        // gives round(6) = 6 slices.
        return Math.clamp(Math.round(length * skin.slicesAlong() + width * skin.slicesAcross()), 1, 96);
    }

    /**
     * The corners a, b, c and d follow the quad order. u moves from a to b and from d to c, and v
     * blends between those two lines.
     */
    private static Vector3f bilinear(Vector3f a, Vector3f b, Vector3f c, Vector3f d, float u,
            float v) {
        // Only the copies made here are changed; the corner vectors stay untouched.
        Vector3f top = new Vector3f(a).lerp(b, u);
        Vector3f bottom = new Vector3f(d).lerp(c, u);
        return top.lerp(bottom, v);
    }

    /**
     * The float version of the same blend, used for texture coordinates.
     */
    private static float bilinear(float a, float b, float c, float d, float u, float v) {
        float top = a + (b - a) * u;
        float bottom = d + (c - d) * u;
        return top + (bottom - top) * v;
    }

    /**
     * Drops every lazily loaded table and all simulation state, so the next sample reads the JSON
     * files and the config again.
     */
    public static synchronized void clearCache() {
        HairColliders.clearCache();
        PROFILES.clear();
        STATES.clear();
        // hairStyles is not cleared here, but headwear() reassigns it whenever it reloads.
        headwear = null;
        CLIPS.clear();
        config = null;
    }

    /**
     * Classpath folder that holds the per-model profiles and headwear.json.
     */
    private static final String ROOT = "/assets/bleachcraft/hair_physics/";
    /**
     * Downward acceleration in blocks per second squared, in the same units as the head motion
     * that observe measures.
     */
    private static final float GRAVITY = 32f;
    /**
     * Integration runs in fixed steps of at most 1/120 of a second, so stiff springs stay stable
     * at low frame rates.
     */
    private static final float SUBSTEP = 1f / 120f;
    /**
     * A clock jump larger than a quarter second, or any backward step, is not integrated.
     */
    private static final double RESET_GAP_SECONDS = .25;
    /**
     * Number of jumped calls in a row after which the new clock is adopted.
     */
    private static final int FOREIGN_CALLS_TO_ADOPT = 3;
    /**
     * In degraded mode, time builds up to 0.05 seconds before one step is taken, which is 20 steps
     * per second.
     */
    private static final double REDUCED_STEP_SECONDS = .05;
    /**
     * States not sampled for more than 10 seconds are removed by sweep.
     */
    private static final double FORGET_SECONDS = 10.0;
    /**
     * Height of the head pivot above the feet, in blocks.
     */
    private static final float HEAD_PIVOT_BLOCKS = 1.5f;
    /**
     * Fixed head pivot used in the head frame for rotational inertia and for collider frames.
     */
    static final Vector3f HEAD_PIVOT = new Vector3f(0f, HEAD_PIVOT_BLOCKS, 0f);
    /**
     * Hard angle limit for a strand during collision correction, above the group limit.
     */
    private static final float COLLISION_LIMIT = (float) Math.toRadians(120.0);
    /**
     * A root joint lying more than 0.03 blocks inside a box, beyond its rest allowance, is exempt
     * from that box.
     */
    private static final float JOINT_INSIDE = .03f;
    /**
     * Largest turn that one collision pass may apply to a head contact or a deep body contact.
     */
    private static final float MAX_CORRECTION = (float) Math.toRadians(12.0);
    /** Largest turn per collision pass for a shallow contact with a non-head box. */
    private static final float BODY_CORRECTION = (float) Math.toRadians(2.0);
    /** Rate, in radians per second, at which a raised angle limit eases back down. */
    private static final float HELD_EASE = (float) Math.toRadians(90.0);
    /** Penetration depth past which a body contact's correction cap starts rising towards MAX_CORRECTION. */
    private static final float SHALLOW = 1.5f / 16f;
    /** Largest collision margin added around non-head boxes. */
    static final float BODY_RADIUS = .5f / 16f;
    /** Decay rate of a strand's spin while it is in contact. */
    private static final float CONTACT_FRICTION = 20f;
    /**
     * Failed or missing profiles are stored as empty Optionals, so they are not looked up again
     * until clearCache.
     */
    private static final Map<String, Optional<Profile>> PROFILES = new HashMap<>();
    /**
     * Keyed by entity id and model name. Entries are removed by sweep, by sample when a player is
     * out of range, and by clearCache.
     */
    private static final Map<String, PlayerHair> STATES = new HashMap<>();
    /**
     * Stays null until headwear() first loads it.
     */
    private static Map<String, Headwear> headwear;
    private static HairPhysics.Config config;
    /**
     * Game time, in seconds, of the last sweep pass.
     */
    private static double lastSweep;

    /**
     * Shared read-only constants, used as the parent of root strands; no shown code writes to
     * them.
     */
    private static final Quaternionf IDENTITY = new Quaternionf();
    private static final Vector3f ZERO = new Vector3f();

    /** Returns a continuous-rotation axis-angle vector, normalising a flipped quaternion first. */
    static Vector3f rotationVector(Quaternionf rotation) {
        // Works on a normalised copy, so the caller's quaternion is not changed.
        Quaternionf q = new Quaternionf(rotation).normalize();
        // q and -q are the same rotation. Choosing w of zero or more keeps the angle between 0 and
        // pi, so the vector never jumps to the long way round.
        if (q.w < 0f) q.set(-q.x, -q.y, -q.z, -q.w);
        float sine = (float) Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z);
        // For tiny angles the angle is about twice the sine, so the vector part doubled is
        // accurate and avoids dividing by zero.
        if (sine < 1e-7f) return new Vector3f(q.x, q.y, q.z).mul(2f);
        // atan2 stays accurate near both 0 and pi, unlike acos of w.
        float angle = 2f * (float) Math.atan2(sine, q.w);
        return new Vector3f(q.x, q.y, q.z).mul(angle / sine);
    }

    /**
     * The inverse of rotationVector: the vector's length is the angle in radians and its direction
     * is the axis. Vectors shorter than 1e-7 give identity.
     */
    static Quaternionf rotation(Vector3f vector) {
        float angle = vector.length();
        return angle < 1e-7f ? new Quaternionf()
                : new Quaternionf().rotationAxis(angle, vector.x / angle, vector.y / angle, vector.z / angle);
    }

    /**
     * Tuning shared by the strands of one group.
     *
     * @param stiffness restoring strength toward the profile pose.
     * @param damping fraction of critical damping.
     * @param response share of head linear acceleration felt by the strand.
     * @param collide whether the group collides with the body and gear.
     * @param omega natural frequency, the square root of stiffness.
     */
    record Group(String name, float stiffness, float damping, float response, float gravity, float turn,
            float maxAngle, float bend, float breeze, boolean collide, float omega) {}

    /**
     * One simulated hinge. A strand with several segments becomes consecutive entries sharing one bone, each hanging
     * from the simulated tip of the one before.
     */
    record Strand(String bone, Group group, int parent, Vector3f direction, float length, Vector3f sideAxis,
            Vector3f liftAxis, float phase, Vector3f root, Vector3f tipOffset, Vector3f midOffset, float radius,
            int segment, int segments) {}

    /**
     * Strands are in parse order; every parent index is lower than the index of its child.
     */
    record Profile(String model, List<Strand> strands) {}

    /** Returns cached data; a broken asset warns once and leaves the hair static. */
    static synchronized Optional<Profile> profile(String model) {
        // Synchronized. A model is parsed once, even when the result is empty.
        return PROFILES.computeIfAbsent(model, HairPhysics::load);
    }

    private static Optional<Profile> load(String model) {
        // A missing file gives an empty result without a warning. Read and parse failures are
        // logged once and also cached as empty.
        try (InputStream stream = HairPhysics.class.getResourceAsStream(ROOT + model + ".json")) {
            if (stream == null) return Optional.empty();
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                // Non-object JSON and missing required keys throw RuntimeExceptions, which the
                // catch below turns into an empty profile.
                return Optional.of(parse(model, JsonParser.parseReader(reader).getAsJsonObject()));
            }
        } catch (IOException | RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Ignoring hair physics for {}: {}", model, exception.toString());
            return Optional.empty();
        }
    }

    static Profile parse(String model, JsonObject root) {
        // Only schema 1 is read. A missing schema key also fails, through the null returned by
        // get.
        if (root.get("schema").getAsInt() != 1) {
            throw new IllegalArgumentException("unsupported hair physics schema");
        }
        Map<String, Group> groups = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("groups").entrySet()) {
            JsonObject group = entry.getValue().getAsJsonObject();
            // Stiffness must be finite and above zero, because omega takes its square root and the
            // wind term scales by it.
            float stiffness = positive(group, "stiffness");
            // Response and gravity are clamped to 0 to 4, and turn to 0 to 2. Out-of-range values
            // are clipped rather than rejected.
            float response = Math.clamp(group.get("response").getAsFloat(), 0f, 4f);
            float maxAngle = Math.clamp(group.get("maxAngle").getAsFloat(), 0f, 120f);
            // Angles are written in degrees and stored in radians. bend defaults to maxAngle,
            // breeze to 0, and collide to true. omega lets the damping term equal 2 times damping
            // times omega; stiffness 100 and damping 0.5 give a coefficient of 10, and damping 1
            // is critical damping.
            groups.put(entry.getKey(), new Group(entry.getKey(), stiffness,
                    Math.clamp(group.get("damping").getAsFloat(), 0f, 2f), response,
                    // Gravity defaults to the group's response.
                    Math.clamp(group.has("gravity") ? group.get("gravity").getAsFloat() : response, 0f, 4f),
                    // Scales the forces felt from head rotation.
                    Math.clamp(group.has("turn") ? group.get("turn").getAsFloat() : 1f, 0f, 2f),
                    (float) Math.toRadians(maxAngle),
                    (float) Math.toRadians(Math.clamp(group.has("bend") ? group.get("bend").getAsFloat() : maxAngle, 0f, 120f)),
                    (float) Math.toRadians(Math.clamp(group.has("breeze") ? group.get("breeze").getAsFloat() : 0f, 0f, 10f)),
                    !group.has("collide") || group.get("collide").getAsBoolean(), (float) Math.sqrt(stiffness)));
        }
        List<Strand> strands = new ArrayList<>();
        Map<String, Integer> index = new HashMap<>();
        // A profile without strands is valid; it simulates nothing.
        JsonArray authored = root.has("strands") ? root.getAsJsonArray("strands") : new JsonArray();
        for (JsonElement element : authored) {
            JsonObject strand = element.getAsJsonObject();
            String bone = strand.get("bone").getAsString();
            Group group = groups.get(strand.get("group").getAsString());
            // A strand must name a defined group and a bone that has not been used before.
            if (group == null || index.containsKey(bone)) {
                throw new IllegalArgumentException("strand " + bone + " has an unknown group or is repeated");
            }
            int parent = -1;
            // A parent must be listed earlier. index maps a bone to its last segment, so a child
            // hangs from the tip of its parent's chain.
            if (strand.has("parent")) {
                Integer parentIndex = index.get(strand.get("parent").getAsString());
                if (parentIndex == null) throw new IllegalArgumentException("strand " + bone
                        + " must follow its parent");
                parent = parentIndex;
            }
            // The radius is in pixels, default 0.5, clamped to 0 to 4; addStrand divides it by 16.
            float radius = strand.has("radius") ? Math.clamp(strand.get("radius").getAsFloat(), 0f, 4f) : .5f;
            // Segments are clamped to 1 to 8; a strand with more than one becomes a skinned chain.
            int segments = strand.has("segments")
                    ? Math.clamp(strand.get("segments").getAsInt(), 1, 8) : 1;
            addStrand(strands, bone, group, parent, vector(strand.getAsJsonArray("root")),
                    vector(strand.getAsJsonArray("tip")), radius, segments);
            // Records the last segment added, which is the one that a child strand hangs from.
            index.put(bone, strands.size() - 1);
        }
        // The list is immutable, so states and skins can rely on its indices staying the same.
        return new Profile(model, List.copyOf(strands));
    }

    private static void addStrand(List<Strand> strands, String bone, Group group, int parent,
            Vector3f rootUnits, Vector3f tipUnits, float radiusUnits, int segments) {
        // root and tip are written in pixels and converted to blocks.
        Vector3f root = new Vector3f(rootUnits).div(16f), tip = new Vector3f(tipUnits).div(16f);
        Vector3f line = new Vector3f(tip).sub(root);
        float length = line.length();
        // Strands must be longer than 0.01 blocks; the negated test also rejects NaN.
        if (!(length > .01f)) throw new IllegalArgumentException("strand " + bone + " has no length");
        Vector3f direction = new Vector3f(line).div(length);
        // side is the cross product of up and the direction. For a strand almost straight up or
        // down that product vanishes, so the X axis is used instead.
        Vector3f side = new Vector3f(0f, 1f, 0f).cross(direction);
        if (side.lengthSquared() < 1e-4f) side.set(1f, 0f, 0f).cross(direction);
        side.normalize();
        // lift completes a right-handed frame of direction, side and lift, which the breeze uses
        // as its two swing axes.
        Vector3f lift = new Vector3f(direction).cross(side).normalize();
        float radius = radiusUnits / 16f;
        // The phase comes from the low 16 bits of the bone name's hash and is spread over 0 to 2
        // pi. Each bone always sways at the same point in the cycle, and different bones are
        // usually out of step.
        float phase = (bone.hashCode() & 0xffff) / 65535f * (float) (Math.PI * 2.0);
        Vector3f rest = new Vector3f(line).div(segments);
        for (int index = 0; index < segments; index++) {
            // Segment 0 hangs from the strand's parent, and each later segment hangs from the
            // entry added just before it.
            int segmentParent = index == 0 ? parent : strands.size() - 1;
            // Example: a root of (0,0,0) and a tip of (0,-8,0) pixels with 2 segments give a
            // length of 0.5 blocks. Each segment is 0.25 long, with roots at (0,0,0) and
            // (0,-0.25,0) and a phase that grows by 0.7 per segment.
            strands.add(new Strand(bone, group, segmentParent, direction, length / segments, side, lift,
                    phase + index * .7f, new Vector3f(rest).mul(index).add(root), new Vector3f(rest),
                    new Vector3f(rest).mul(.5f), radius, index, segments));
        }
    }

    private static float positive(JsonObject object, String key) {
        float value = object.get(key).getAsFloat();
        // The negated comparison rejects NaN as well as zero and negative values.
        if (!(value > 0f) || !Float.isFinite(value)) throw new IllegalArgumentException(key + " must be positive");
        return value;
    }

    private static Vector3f vector(JsonArray value) {
        // Reads the first three elements; a shorter array throws, which fails the whole profile.
        return new Vector3f(value.get(0).getAsFloat(), value.get(1).getAsFloat(), value.get(2).getAsFloat());
    }

    record Headwear(Map<String, Float> scales, Set<String> hide, List<HairClip.Shape> clip) {
        /**
         * Used for entries without a clip list.
         */
        Headwear(Map<String, Float> scales, Set<String> hide) { this(scales, hide, List.of()); }
    }

    /**
     * Caches null clips as empty Optionals, so a gear combination that makes no clip is not
     * rebuilt.
     */
    private static final Map<String, Optional<HairClip.Clip>> CLIPS = new HashMap<>();
    /**
     * Filled by headwear(), together with the headwear table.
     */
    private static Map<String, HairClip.Style> hairStyles;

    /**
     * The clip made by worn head gear and a vizard mask on this hair model, or null when neither is present. Built
     * once per hair model and gear set.
     */
    static synchronized HairClip.Clip headwearClip(HumanoidPlayerRenderSnapshot appearance, String hairModel) {
        // The key lists the head-slot wearable ids in order, each followed by a bar, for example
        // "hat|". The same items in another order make a separate cache entry.
        StringBuilder key = new StringBuilder();
        for (HumanoidPlayerRenderSnapshot.WearableState wearable : appearance.renderableWearables()) {
            if (wearable.slot() == BleachWearableCatalog.Slot.HEAD) key.append(wearable.id()).append('|');
        }
        float[] vizard = VizardMaskHair.cut(appearance.entityId());
        String hollow = VizardMaskHair.key(vizard);
        // With no head gear and no mask there is nothing to clip.
        if (key.isEmpty() && vizard == null) return null;
        // Must run before hairStyles is read, because headwear() is what loads hairStyles.
        Map<String, Headwear> table = headwear();
        HairClip.Style style = hairStyles.getOrDefault(hairModel, HairClip.Style.DEFAULT);
        // The cache key joins the model, the gear ids and the mask key, for example "hair_a|hat|"
        // followed by the mask key.
        return CLIPS.computeIfAbsent(hairModel + "|" + key + hollow, ignored -> {
            List<HairClip.Shape> shapes = new ArrayList<>();
            // split drops the trailing empty piece, so "hat|" yields only "hat".
            for (String id : key.toString().split("\\|")) {
                Headwear entry = table.get(id);
                if (entry != null) shapes.addAll(entry.clip());
            }
            if (vizard != null) shapes.addAll(VizardMaskHair.shapes(vizard));
            // Clip.of may return null, which is cached here as an empty Optional.
            return Optional.ofNullable(HairClip.Clip.of(List.copyOf(shapes), style));
        }).orElse(null);
    }

    /**
     * Per-strand motion scale from worn head gear and a vizard mask; the lowest value wins. Strands at zero never
     * enter spring, wind or collision work.
     */
    static float[] motionScale(HumanoidPlayerRenderSnapshot appearance, Profile profile) {
        // Every strand starts at full motion; worn items can only lower this.
        float[] scale = new float[profile.strands.size()];
        Arrays.fill(scale, 1f);
        Map<String, Headwear> table = headwear();
        List<Headwear> worn = new ArrayList<>();
        for (HumanoidPlayerRenderSnapshot.WearableState wearable : appearance.renderableWearables()) {
            Headwear entry = wearable.slot() == BleachWearableCatalog.Slot.HEAD ? table.get(wearable.id()) : null;
            if (entry != null) worn.add(entry);
        }
        float[] vizard = VizardMaskHair.cut(appearance.entityId());
        // The first value of the vizard cut, as an int, selects the mask's scale table.
        Headwear vizardGroups = vizard == null ? null : VizardMaskHair.scales((int) vizard[0]);
        if (vizardGroups != null) worn.add(vizardGroups);
        for (Headwear entry : worn) {
            for (int index = 0; index < scale.length; index++) {
                // A group-specific value overrides the item's "default" value; an item with
                // neither leaves the strand alone. Example: {"default":0.5,"bangs":0} sets bangs
                // strands to 0 and all others to 0.5, and a second item with a default of 0.3 then
                // lowers the others to 0.3.
                Float value = entry.scales().getOrDefault(profile.strands.get(index).group.name,
                        entry.scales().get("default"));
                if (value != null) scale[index] = Math.min(scale[index], value);
            }
        }
        return scale;
    }

    /** The bones of the groups that worn head gear hides. */
    static Set<String> hiddenStrands(HumanoidPlayerRenderSnapshot appearance, Profile profile) {
        // Hidden group names from every worn head item are combined.
        Set<String> groups = new HashSet<>();
        Map<String, Headwear> table = headwear();
        for (HumanoidPlayerRenderSnapshot.WearableState wearable : appearance.renderableWearables()) {
            Headwear entry = wearable.slot() == BleachWearableCatalog.Slot.HEAD ? table.get(wearable.id()) : null;
            if (entry != null) groups.addAll(entry.hide());
        }
        // Returns early without scanning strands when nothing is hidden.
        if (groups.isEmpty()) return Set.of();
        Set<String> bones = new HashSet<>();
        // All segments of a strand share one bone, so each bone appears once.
        for (Strand strand : profile.strands) if (groups.contains(strand.group.name)) bones.add(strand.bone);
        return Set.copyOf(bones);
    }

    private static synchronized Map<String, Headwear> headwear() {
        // Loaded once per cache lifetime. A missing file gives empty tables.
        if (headwear != null) return headwear;
        Map<String, Headwear> values = new HashMap<>();
        Map<String, HairClip.Style> styles = new HashMap<>();
        try (InputStream stream = HairPhysics.class.getResourceAsStream(ROOT + "headwear.json")) {
            if (stream != null) try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                values.putAll(parseHeadwear(root));
                styles.putAll(parseHairStyles(root));
            }
        } catch (IOException | RuntimeException exception) {
            // A failure partway through keeps what was already added: if the hairstyles section
            // fails, the headwear entries parsed before it are still used.
            BleachcraftMod.LOGGER.warn("Ignoring hair headwear settings: {}", exception.toString());
        }
        // hairStyles is assigned before headwear, so a non-null headwear table means hairStyles
        // has been set.
        hairStyles = Map.copyOf(styles);
        headwear = Map.copyOf(values);
        return headwear;
    }

    static Map<String, HairClip.Style> parseHairStyles(JsonObject root) {
        Map<String, HairClip.Style> styles = new HashMap<>();
        // The hairstyles section is optional.
        if (root.has("hairstyles")) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("hairstyles").entrySet()) {
                styles.put(entry.getKey(), HairClip.Style.parse(entry.getValue()));
            }
        }
        return styles;
    }

    /** Accepts {@code "id": float} for all groups, or {@code "id": {"group": float, "hide": [...], "clip": [...]}}. */
    static Map<String, Headwear> parseHeadwear(JsonObject root) {
        Map<String, Headwear> values = new HashMap<>();
        // The headwear section is required. Without it this throws, and headwear() falls back to
        // empty tables.
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("headwear").entrySet()) {
            Map<String, Float> scales = new HashMap<>();
            Set<String> hide = new HashSet<>();
            List<HairClip.Shape> clip = List.of();
            // A plain number applies to all groups through the "default" key and is clamped to 0
            // to 1.
            if (entry.getValue().isJsonPrimitive()) {
                scales.put("default", Math.clamp(entry.getValue().getAsFloat(), 0f, 1f));
            } else {
                for (Map.Entry<String, JsonElement> group : entry.getValue().getAsJsonObject().entrySet()) {
                    if (group.getKey().equals("hide")) {
                        group.getValue().getAsJsonArray().forEach(name -> hide.add(name.getAsString()));
                    } else if (group.getKey().equals("clip")) {
                        // The keys "hide" and "clip" are reserved; every other key names a group.
                        clip = HairClip.parse(group.getValue().getAsJsonArray());
                    } else {
                        scales.put(group.getKey(), Math.clamp(group.getValue().getAsFloat(), 0f, 1f));
                    }
                }
            }
            // Entries are copied into immutable maps and sets, so the shared table cannot be
            // changed by callers.
            values.put(entry.getKey(), new Headwear(Map.copyOf(scales), Set.copyOf(hide), clip));
        }
        return values;
    }

    /**
     * One shared mutable instance; setPhysicsEnabled changes it in place.
     */
    static final class Config {
        boolean enabled = true;
        double fullDistance = 24.0;
        double reducedDistance = 48.0;
    }

    private static synchronized Config config() {
        // Read from the config directory on first use and kept until clearCache.
        if (config == null) config = readConfig("bleachcraft-hair.properties", "hair");
        return config;
    }

    public static synchronized boolean physicsEnabled() { return config().enabled; }

    /**
     * Takes effect on the next sample, which drops state while physics is off, and is written to
     * disk straight away.
     */
    public static synchronized void setPhysicsEnabled(boolean enabled) {
        config().enabled = enabled;
        writeConfig("bleachcraft-hair.properties", "hair", config());
    }

    static Config readConfig(String name, String label) {
        Config values = new Config();
        // The file lives in the loader's config directory.
        Path path = FMLPaths.CONFIGDIR.get().resolve(name);
        Properties properties = new Properties();
        try {
            // A missing file is not an error; every key then uses its default.
            if (Files.isRegularFile(path)) try (Reader reader = Files.newBufferedReader(path)) { properties.load(reader); }
            values.enabled = Boolean.parseBoolean(properties.getProperty("enabled", "true"));
            // fullDistance is clamped to 0 to 128 blocks. reducedDistance is clamped to between
            // fullDistance and 256, so it is never below fullDistance.
            values.fullDistance = Math.clamp(
                    Double.parseDouble(properties.getProperty("fullDistance", "24")), 0.0, 128.0);
            values.reducedDistance = Math.clamp(Double.parseDouble(
                    properties.getProperty("reducedDistance", "48")), values.fullDistance, 256.0);
            // On first run the defaults are written out so the file can be edited.
            if (!Files.exists(path)) writeConfig(name, label, values);
        } catch (IOException | NumberFormatException exception) {
            // Fields set before the failure are kept. With fullDistance=abc, enabled is still
            // read, and both distances stay at 24 and 48.
            BleachcraftMod.LOGGER.warn("Using default {} physics settings: {}", label, exception.toString());
        }
        return values;
    }

    static void writeConfig(String name, String label, Config values) {
        // Writes all three keys each time, replacing the whole file.
        Path path = FMLPaths.CONFIGDIR.get().resolve(name);
        Properties properties = new Properties();
        properties.setProperty("enabled", Boolean.toString(values.enabled));
        properties.setProperty("fullDistance", Double.toString(values.fullDistance));
        properties.setProperty("reducedDistance", Double.toString(values.reducedDistance));
        try {
            // Creates the config folder if it does not exist yet.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                properties.store(writer, "BleachCraft " + label
                        + " physics: full simulation within fullDistance blocks, 20 Hz to reducedDistance, at rest beyond");
            }
        } catch (IOException exception) {
            BleachcraftMod.LOGGER.warn("Could not save {} physics settings: {}", label, exception.toString());
        }
    }

    /** Adds the file name of a hair type's model once; unknown hair types are ignored. */
    private static void addModel(List<String> models, int hairType) {
        // Out-of-range and negative hair types are ignored.
        if (hairType < 0 || hairType >= HumanoidPlayerAssetCatalog.HAIR.size()) return;
        // Only the last path segment of the runtime model is kept, and it names the profile file.
        String path = HumanoidPlayerAssetCatalog.HAIR.get(hairType).runtimeModel().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!models.contains(name)) models.add(name);
    }

    private static void sweep(double seconds) {
        // Runs at most once every 10 seconds of game time, but straight away when the clock has
        // gone backwards.
        if (seconds - lastSweep < FORGET_SECONDS && seconds >= lastSweep) return;
        lastSweep = seconds;
        // Uses the absolute gap, so states stamped in the future after a clock reset are also
        // dropped. A state whose lastSeconds is still NaN fails the comparison and is kept.
        STATES.values().removeIf(state -> Math.abs(seconds - state.lastSeconds) > FORGET_SECONDS);
    }

    /** Simulation state of one hair model on one player. */
    static final class PlayerHair {
        /**
         * Compared by identity in sample to spot a reloaded profile.
         */
        final Profile profile;
        /**
         * Absolute orientation of each strand in the head frame, not relative to its parent.
         */
        final Quaternionf[] orientation;
        /**
         * Angular velocity of each strand in the head frame, in radians per second.
         */
        final Vector3f[] spinRate;
        /**
         * NaN marks a state that has never been advanced; advance resets on that value.
         */
        double lastSeconds = Double.NaN;
        /**
         * Time carried over in degraded mode until it reaches REDUCED_STEP_SECONDS.
         */
        private double pending;
        /**
         * Counts calls in a row with a jumped clock.
         */
        private int foreignCalls;
        /**
         * World-space head position and its smoothed velocity and acceleration, updated by
         * observe.
         */
        private final Vector3f lastHead = new Vector3f(), velocity = new Vector3f(), acceleration = new Vector3f();
        private final Quaternionf lastOrientation = new Quaternionf();
        private final Vector3f angularVelocity = new Vector3f(), angularAcceleration = new Vector3f();
        /**
         * Current joint position of each strand in the head frame. Later segments are moved every
         * substep to their parent's tip.
         */
        private final Vector3f[] joints;
        /** Face normal of the last exit taken by each strand's tip [0] and midpoint [1], or null. */
        private final Vector3f[][] lastExit;
        /** Per-strand angle limit; raised by contacts and eased back down to the group limit. */
        private final float[] held;
        // Inputs of the current advance.
        private Rig rig;
        /**
         * Motion scale for each strand. A value of zero freezes a strand to its parent; null means
         * full motion.
         */
        private float[] motion;
        private Map<String, Quaternionf> pose = Map.of();
        private Map<String, Skin> skins = Map.of();
        // Recomputed only when the collider set changes.
        private HairColliders.Set colliders;
        /**
         * Indexed by strand, then point (0 tip, 1 midpoint, 2 joint), then box, then face: the
         * depth tolerated because the rest pose already overlaps that box.
         */
        private float[][][][] allowance;
        /** Whether the last exit of each strand's tip [0] and midpoint [1] was out of a head box. */
        private final boolean[][] exitsHead;

        /**
         * Every strand starts at rest, with identity orientation, no spin and its joint at the
         * authored root.
         */
        PlayerHair(Profile profile) {
            this.profile = profile;
            int count = profile.strands.size();
            exitsHead = new boolean[count][2];
            orientation = new Quaternionf[count];
            spinRate = new Vector3f[count];
            joints = new Vector3f[count];
            lastExit = new Vector3f[count][2];
            held = new float[count];
            for (int index = 0; index < count; index++) {
                orientation[index] = new Quaternionf();
                spinRate[index] = new Vector3f();
                joints[index] = new Vector3f(profile.strands.get(index).root);
            }
        }

        Map<String, Quaternionf> pose() { return pose; }
        Map<String, Skin> skins() { return skins; }
        /**
         * A fresh immutable copy typed for the public ModelPose.
         */
        Map<String, Deformer> deformers() { return Map.copyOf(skins); }
        /**
         * The tip position in the head frame for the current orientation.
         */
        Vector3f tip(int index) {
            return new Vector3f(profile.strands.get(index).tipOffset).rotate(orientation[index]).add(joints[index]);
        }
        /**
         * Total angle from the authored pose; bend measures the same angle relative to the parent.
         */
        float angle(int index) { return rotationVector(orientation[index]).length(); }
        float bend(int index) { return rotationVector(relative(index)).length(); }

        void advance(double seconds, Rig sampledRig, boolean degraded, float[] motionScale, HairColliders.Set equipment) {
            // The motion scale and rig are stored every call, including calls that then return
            // early, so collision helpers see this frame's inputs.
            motion = motionScale;
            rig = sampledRig;
            // Without equipment, collision is skipped. The old allowance stays but is not read
            // while colliders is null.
            if (equipment == null) colliders = null;
            else if (colliders == null || !colliders.key().equals(equipment.key())) {
                colliders = equipment;
                allowance = restOverlap(equipment);
            }
            // The head's world orientation is the model's world rotation followed by the head
            // bone.
            Quaternionf currentOrientation = new Quaternionf(sampledRig.worldFromModel()).mul(sampledRig.head());
            double elapsed = seconds - lastSeconds;
            // The first call only records the head and time; integration starts on the next call.
            if (Double.isNaN(lastSeconds)) {
                reset(seconds, sampledRig.headWorld(), currentOrientation);
                return;
            }
            // Example: after a one-second pause, the first two calls return at once and the third
            // adopts the new time without moving the strands. Any normal call in between resets
            // the count.
            if (elapsed < 0 || elapsed > RESET_GAP_SECONDS) {
                // The clock went backwards or jumped: ignore a few such calls, then adopt the new time.
                if (++foreignCalls >= FOREIGN_CALLS_TO_ADOPT) resume(seconds, sampledRig.headWorld(), currentOrientation);
                return;
            }
            // A normal step ends a run of jumped calls.
            foreignCalls = 0;
            // The same time sampled twice, such as two render passes in one frame, keeps the
            // current pose.
            if (elapsed == 0) return;
            pending += elapsed;
            lastSeconds = seconds;
            // In degraded mode, frames of about 0.017 seconds are added up and then simulated in
            // one larger step.
            if (degraded && pending < REDUCED_STEP_SECONDS) return;
            float step = (float) pending;
            pending = 0;
            // Head motion is measured over the whole step, so velocity and acceleration match the
            // time actually covered.
            observe(step, sampledRig.headWorld(), currentOrientation);
            // Example: a step of 0.03 seconds gives ceil(3.6) = 4 substeps of 0.0075 seconds each.
            int substeps = Math.max(1, (int) Math.ceil(step / SUBSTEP));
            float substep = step / substeps;
            // Express world-space motion and gravity in the head's frame.
            Quaternionf worldToHead = new Quaternionf(currentOrientation).conjugate();
            Vector3f localGravity = new Vector3f(0, -GRAVITY, 0).rotate(worldToHead);
            Vector3f localAcceleration = new Vector3f(acceleration).rotate(worldToHead);
            Vector3f localAngularVelocity = new Vector3f(angularVelocity).rotate(worldToHead);
            Vector3f localAngularAcceleration = new Vector3f(angularAcceleration).rotate(worldToHead);
            for (int index = 0; index < substeps; index++) {
                // now is the time at the end of each substep and drives the breeze phase.
                integrate(substep, (float) (seconds - step + (index + 1) * substep), localGravity,
                        localAcceleration, localAngularVelocity, localAngularAcceleration);
            }
            // Pose and skins are rebuilt only after integration, so calls that return early keep
            // the previous ones.
            pose = buildPose();
            skins = buildSkins();
        }

        /**
         * Adopts a new clock while keeping the strands where they are; only head motion tracking
         * starts over.
         */
        private void resume(double seconds, Vector3f headWorld, Quaternionf headRotation) {
            lastSeconds = seconds;
            foreignCalls = 0;
            pending = 0;
            lastHead.set(headWorld);
            lastOrientation.set(headRotation);
            velocity.zero();
            acceleration.zero();
            angularVelocity.zero();
            angularAcceleration.zero();
        }

        /**
         * Unlike resume, this also returns every strand to rest and clears contact memory and
         * raised limits.
         */
        private void reset(double seconds, Vector3f headWorld, Quaternionf headRotation) {
            lastSeconds = seconds; pending = 0; lastHead.set(headWorld); lastOrientation.set(headRotation);
            velocity.zero(); acceleration.zero(); angularVelocity.zero(); angularAcceleration.zero();
            for (int i = 0; i < orientation.length; i++) {
                orientation[i].identity(); spinRate[i].zero(); joints[i].set(profile.strands.get(i).root);
                lastExit[i][0] = lastExit[i][1] = null;
                held[i] = 0f;
            }
            // Empty maps make the renderer draw the authored pose until the next step.
            pose = Map.of(); skins = Map.of();
        }

        private void observe(float seconds, Vector3f headWorld, Quaternionf headRotation) {
            // Exponential smoothing with a time constant of 0.06 seconds. A step of 0.05 seconds
            // moves each estimate 1 - e^-0.83, about 57 percent, of the way to the raw value.
            float smoothing = 1f - (float) Math.exp(-seconds / 0.06f);
            // Raw velocity is the change in head position divided by the step. Acceleration is
            // then derived from the change in smoothed velocity, so jitter in position is not
            // amplified twice.
            Vector3f rawVelocity = new Vector3f(headWorld).sub(lastHead).div(seconds);
            Vector3f newVelocity = new Vector3f(velocity).lerp(rawVelocity, smoothing);
            Vector3f newAcceleration = new Vector3f(newVelocity).sub(velocity).div(seconds);
            acceleration.lerp(newAcceleration, smoothing); velocity.set(newVelocity); lastHead.set(headWorld);
            // The frame-to-frame rotation, in world space, is the current orientation times the
            // inverse of the last one.
            Quaternionf delta = new Quaternionf(headRotation).mul(
                    new Quaternionf(lastOrientation).conjugate());
            Vector3f rawAngular = rotationVector(delta).div(seconds);
            // A non-finite angular rate is replaced with zero, so one bad sample cannot poison the
            // state.
            if (!rawAngular.isFinite()) rawAngular.zero();
            Vector3f newAngular = new Vector3f(angularVelocity).lerp(rawAngular, smoothing);
            angularAcceleration.lerp(new Vector3f(newAngular).sub(angularVelocity).div(seconds), smoothing);
            angularVelocity.set(newAngular); lastOrientation.set(headRotation);
        }

        private void integrate(float seconds, float now, Vector3f localGravity, Vector3f localAcceleration,
                Vector3f localAngularVelocity, Vector3f localAngularAcceleration) {
            // Gravity of the rest pose; the pendulum term only acts on the difference from it.
            Vector3f idleGravity = new Vector3f(0, -GRAVITY, 0);
            // Strands are processed in list order, and parents come first. A child's joint and
            // parent values therefore already reflect this substep.
            for (int index = 0; index < orientation.length; index++) {
                Strand strand = profile.strands.get(index);
                Group group = strand.group;
                int parent = strand.parent;
                // Root strands use identity and zero spin for their parent, so their spring pulls
                // toward the authored pose in the head frame.
                Quaternionf parentRotation = parent < 0 ? IDENTITY : orientation[parent];
                Vector3f parentAngularVelocity = parent < 0 ? ZERO : spinRate[parent];
                Vector3f position = joints[index];
                // Later segments hang from the simulated tip of their parent segment.
                if (parent >= 0) {
                    Strand parentStrand = profile.strands.get(parent);
                    // A child's joint is its rest offset from the parent's root, turned by the
                    // parent's orientation and added to the parent's joint. A second segment 0.25
                    // below the first swings with it.
                    position.set(strand.root).sub(parentStrand.root).rotate(parentRotation).add(joints[parent]);
                }
                // Without a motion table, every strand moves fully.
                float influence = motion == null ? 1f : motion[index];
                Quaternionf strandOrientation = orientation[index];
                Vector3f angularVelocity = spinRate[index];
                // A frozen strand just follows its parent.
                if (influence <= 0f) {
                    // A frozen strand copies its parent's orientation and spin exactly, so it does
                    // no spring, wind or collision work.
                    strandOrientation.set(parentRotation);
                    angularVelocity.set(parentAngularVelocity);
                    continue;
                }
                Vector3f currentDirection = new Vector3f(strand.direction).rotate(strandOrientation);
                Vector3f currentTip = new Vector3f(strand.tipOffset).rotate(strandOrientation).add(position);
                // Rotational inertia acts at the tip, measured from the head pivot.
                Vector3f tipFromHead = currentTip.sub(HEAD_PIVOT);
                // The Euler and centripetal terms, alpha x r plus omega x (omega x r), are taken
                // at the tip relative to the head pivot and scaled by the group's turn.
                Vector3f centrifugal = new Vector3f(localAngularAcceleration).cross(tipFromHead)
                        .add(new Vector3f(localAngularVelocity).cross(new Vector3f(localAngularVelocity)
                                .cross(tipFromHead)));
                centrifugal.mul(group.turn);
                // The strand feels the head's acceleration in the opposite direction, scaled by
                // the group's response and the motion scale.
                Vector3f externalAcceleration = new Vector3f(localAcceleration).add(centrifugal).mul(-group.response * influence);
                // Turns that acceleration into an angular acceleration about the joint. The cross
                // product with the strand direction keeps only the part that swings it, and
                // dividing by the length makes short strands react more.
                Vector3f rotationAccel = new Vector3f(currentDirection).cross(externalAcceleration).div(strand.length);
                // Subtracting the rest term leaves the authored shape at rest while the head is upright and still.
                Vector3f pendulum = new Vector3f(currentDirection).cross(localGravity)
                        .sub(new Vector3f(strand.direction).cross(idleGravity))
                        .mul(group.gravity * influence / strand.length);
                // Example: with the head upright and still, localGravity is (0,-32,0) and the
                // strand points along its rest direction, so the pendulum term is zero.
                rotationAccel.add(pendulum);
                // Strands frozen or damped by gear also feel less breeze.
                float wind = group.breeze * influence;
                if (wind > 0f) {
            float fade = strand.phase;
                    // Deterministic breeze about the strand's side and lift axes, in the parent's frame.
                    float ambient = (float) Math.sin(now * 1.7 + fade) * wind;
                    // Two sines at 1.7 and 1.1 radians per second, with the gust at 60 percent
                    // amplitude, give a sway that does not repeat quickly.
                    float gust = (float) Math.sin(now * 1.1 + fade * 1.3) * wind * .6f;
                    Vector3f windTarget = new Vector3f(strand.sideAxis).mul(ambient)
                            .add(new Vector3f(strand.liftAxis).mul(gust)).rotate(parentRotation);
                    // Scaling by stiffness balances the spring term, so the strand settles near
                    // the wind angle, in radians from the group's breeze degrees.
                    rotationAccel.add(windTarget.mul(group.stiffness));
                }
                // Removes spin about the strand's own axis, which would twist it without moving
                // its tip.
                removeAlong(rotationAccel, currentDirection);

                // The spring pulls the angle relative to the parent back to zero. Damping acts on
                // spin relative to the parent, so a chain moving as one piece is not slowed.
                rotationAccel.sub(rotationVector(relative(index)).mul(group.stiffness))
                        .sub(new Vector3f(angularVelocity).sub(parentAngularVelocity).mul(2f * group.damping
                                * group.omega));
                // Velocity is updated first, and the new velocity then turns the strand, which
                // keeps stiff springs stable at this step size.
                angularVelocity.add(rotationAccel.mul(seconds));
                // premul applies the turn in the head frame, where angular velocity is expressed;
                // normalising stops drift over many steps.
                strandOrientation.premul(rotation(new Vector3f(angularVelocity).mul(seconds)))
                        .normalize();
                // The angle limit shrinks with the motion scale, down to a quarter.
                float cap = (parent < 0 ? group.maxAngle : group.bend) * Math.max(influence, .25f);
                // A limit raised by a contact eases back down to the group limit at HELD_EASE.
                held[index] = Math.max(cap, held[index] - HELD_EASE * seconds);
                clamp(index, held[index]);
                // Groups that do not collide still get the angle limit, but never move out of
                // boxes.
                if (colliders != null) {
                    if (group.collide) {
                        // Two passes let a strand touching two boxes settle against both.
                        collide(index, strand, position, seconds);
                        collide(index, strand, position, seconds);
                        // Keep the angle reached by the collision as the limit, so the clamp does not push back in.
                        held[index] = Math.max(held[index], rotationVector(relative(index)).length());
                    }
                }
            }
        }

        /**
         * The rotation of the strand relative to its parent, as the orientation times the parent's
         * inverse. Root strands return a copy of their orientation.
         */
        private Quaternionf relative(int index) {
            int parent = profile.strands.get(index).parent;
            // Returns a copy, so callers may change the result.
            return parent < 0
                    ? new Quaternionf(orientation[index])
                    : new Quaternionf(orientation[index]).mul(new Quaternionf(orientation[parent]).conjugate());
        }

        /** Limits a strand's angle to its parent and drops the spin that pushes further out. */
        private void clamp(int index, float cap) {
            // The axis-angle form gives both the axis to keep and the angle to check.
            Vector3f direction = rotationVector(relative(index));
            float angle = direction.length();
            // Within the cap nothing changes, and spin is kept.
            if (angle <= cap) return;
            int parent = profile.strands.get(index).parent;
            direction.div(angle);
            // Keeps the same axis at exactly the cap angle, then multiplies the parent back in to
            // return to an absolute orientation.
            orientation[index].set(rotation(new Vector3f(direction).mul(cap)));
            if (parent >= 0) orientation[index].mul(orientation[parent]);
            Vector3f relativeSpin = new Vector3f(spinRate[index]).sub(parent < 0 ? ZERO : spinRate[parent]);
            // Only spin that pushes further out is removed; spin back toward rest is kept, so the
            // strand can swing off the limit.
            float outward = relativeSpin.dot(direction);
            if (outward > 0f) spinRate[index].sub(direction.mul(outward));
        }

        /** Turns a strand about its joint to move its tip and midpoint out of the colliders. */
        private void collide(int index, Strand strand, Vector3f position, float seconds) {
            // The tip and the midpoint are both tested, so a strand cannot pass through a thin box
            // with its tip clear.
            for (int point = 0; point < 2; point++) {
                Vector3f offset = new Vector3f(point == 0 ? strand.tipOffset : strand.midOffset).rotate(orientation[index]);
                Vector3f tip = new Vector3f(position).add(offset);
                // A null correction means the point is clear of every box.
                Vector3f correction = clearance(index, point, tip, offset, position, strand.radius);
                if (correction == null) continue;
                // offset x correction divided by the square of the offset length gives a small
                // rotation that moves the point by about correction. Example: an offset of
                // (0,-0.5,0) and a correction of (0.1,0,0) give (0,0,0.2), a turn of about 11.5
                // degrees about Z.
                Vector3f torque = new Vector3f(offset).cross(correction).div(Math.max(offset.lengthSquared(),
                        1e-6f));
                float turn = torque.length();
                // Shallow body contacts get a small turn per pass; deeper ones and head exits get up to MAX_CORRECTION.
                float shallow = Math.clamp((correction.length() - SHALLOW) / SHALLOW, 0f, 1f);
                // Exits from head boxes always get the full 12 degrees.
                float limit = exitsHead[index][point]
                        ? MAX_CORRECTION : BODY_CORRECTION + (MAX_CORRECTION - BODY_CORRECTION) * shallow;
                if (turn > limit) { torque.mul(limit / turn); turn = limit; }
                // The torque is in the head frame, so it is applied on the left like the spin
                // step.
                orientation[index].premul(rotation(torque)).normalize();
                // Drop spin that turns back against the correction.
                if (turn > 1e-6f) {
                    Vector3f normal = torque.div(turn);
                    // Spin along the negative correction axis would carry the point back in, so
                    // that part is removed.
                    float inward = spinRate[index].dot(normal);
                    if (inward < 0f) spinRate[index].sub(new Vector3f(normal).mul(inward));
                }
                // Contact friction multiplies the spin by exp(-20 x dt), about 0.85 per pass at
                // 1/120 of a second.
                spinRate[index].mul((float) Math.exp(-CONTACT_FRICTION * seconds));
                // After correction, only the 120-degree collision limit applies; the group limit
                // is raised afterwards in integrate.
                clamp(index, COLLISION_LIMIT);
            }
        }

        /** Moves a head-frame point into the model space of the given bone's rest pose. */
        private Vector3f inFrame(Vector3f position, HairColliders.Frame frame, Rig currentRig) {
            // First turns the point by the posed head about the head pivot, then undoes the target
            // bone's rotation about its frame pivot, so the result sits where that bone's
            // axis-aligned boxes are defined.
            Vector3f head = new Vector3f(position).sub(HEAD_PIVOT).rotate(currentRig.head()).add(HEAD_PIVOT);
            return head.sub(frame.pivot).rotate(new Quaternionf(currentRig.bone(frame)).conjugate())
                    .add(frame.pivot);
        }

        /**
         * Finds a move perpendicular to the strand that takes a sample point out of the colliders, or null when it
         * touches none. Moves close to the previous exit are preferred.
         */
        private Vector3f clearance(int index, int point, Vector3f tip, Vector3f offset, Vector3f origin, float radius) {
            // Boxes and allowance are indexed the same way, both from the current colliders.
            List<HairColliders.Box> boxes = colliders.boxes();
            Vector3f tangent = new Vector3f(offset).normalize();
            // One candidate per penetrated face of every touched box.
            List<Vector3f> normals = new ArrayList<>();
            List<Float> costs = new ArrayList<>();
            List<Vector3f> solutions = new ArrayList<>();
            List<Boolean> fitsOnHead = new ArrayList<>();
            // Box face normals are brought into the head frame, where the tip and tangent live.
            Quaternionf toHead = new Quaternionf(rig.head()).conjugate();
            for (int boxIndex = 0; boxIndex < boxes.size(); boxIndex++) {
                HairColliders.Box box = boxes.get(boxIndex);
                // A root strand whose joint is deep inside this box ignores the box entirely.
                if (jointInside(index, origin, box, boxIndex, rig)) continue;
                // The depths of the tip past each face, reduced by the rest-pose allowance for
                // this strand, point and box.
                float[] face = depths(box, inFrame(tip, box.frame(), rig), radius, allowance[index][point][boxIndex]);
                if (face == null) continue;
                // Contacts shallower than 1e-4 are ignored, so a strand resting on a surface does
                // not jitter.
                if (min(face) <= 1e-4f) continue;
                // The box's rotation in the head frame is the inverse head rotation times the
                // bone's rotation.
                Quaternionf local = new Quaternionf(toHead).mul(rig.bone(box.frame()));
                for (int dimension = 0; dimension < 6; dimension++) {
                    Vector3f normal = new Vector3f(FACES[dimension]).rotate(local);
                    // Turning a strand can only move its tip at right angles to the strand, so the
                    // face normal is projected onto that plane.
                    Vector3f ideal = new Vector3f(normal).sub(new Vector3f(tangent).mul(normal.dot(tangent)));
                    float ideal2 = ideal.length();
                    // Faces almost along the strand cannot be left by turning it.
                    if (ideal2 < .35f) continue;
                    // Moving along the unit projected direction changes the depth by the
                    // projection's length per unit moved, so the move is depth divided by that
                    // length. A depth of 0.1 and a projection of 0.5 need a move of 0.2.
                    Vector3f solution = ideal.div(ideal2).mul(face[dimension] / ideal2);
                    Vector3f previous = lastExit[index][point];
                    normals.add(normal); solutions.add(solution);
                    // A normal within about 26 degrees of the last exit gets a 30 percent lower
                    // cost, so the strand keeps leaving by the same side instead of flipping
                    // between faces.
                    costs.add(solution.length() * (previous != null && previous.dot(normal) > .9f ? .7f : 1f));
                    fitsOnHead.add(box.frame() == HairColliders.Frame.HEAD);
                }
            }
            // With no contact, the exit memory is cleared so the next contact starts fresh.
            if (normals.isEmpty()) { lastExit[index][point] = null; return null; }
            Integer[] order = new Integer[normals.size()];
            for (int i = 0; i < order.length; i++) order[i] = i;
            // The sort is stable, so candidates of equal cost keep the order of boxes and faces.
            java.util.Arrays.sort(order, (a, b) -> Float.compare(costs.get(a), costs.get(b)));
            // Take the cheapest move that clears every box, else one that clears the head boxes, else the cheapest.
            for (boolean headOnly : new boolean[]{false, true}) {
            // The second pass only needs to clear head boxes, and it runs only when no move clears
            // every box.
            for (int best : order) {
                Vector3f candidate = new Vector3f(tip).add(solutions.get(best));
                if (clears(index, point, candidate, origin, radius, headOnly)) {
                    lastExit[index][point] = normals.get(best);
                    exitsHead[index][point] = fitsOnHead.get(best);
                    // Scaling by 1.002 places the point just past the face instead of exactly on
                    // it.
                    return solutions.get(best).mul(1.002f);
                }
            }
            }
            // When no candidate clears, the cheapest is used anyway and later passes continue from
            // there.
            lastExit[index][point] = normals.get(order[0]);
            exitsHead[index][point] = fitsOnHead.get(order[0]);
            return solutions.get(order[0]);
        }

        /** Whether a moved point is clear of every box, or only of the head boxes. */
        private boolean clears(int index, int point, Vector3f tip, Vector3f origin, float radius, boolean headOnly) {
            // Boxes are tested in the same way as in clearance, including the exemption for a root
            // joint.
            List<HairColliders.Box> boxes = colliders.boxes();
            for (int boxIndex = 0; boxIndex < boxes.size(); boxIndex++) {
                HairColliders.Box box = boxes.get(boxIndex);
                if (headOnly && box.frame() != HairColliders.Frame.HEAD) continue;
                if (jointInside(index, origin, box, boxIndex, rig)) continue;
                float[] face = depths(box, inFrame(tip, box.frame(), rig), radius, allowance[index][point][boxIndex]);
                // Depths up to 0.001 count as clear, which is looser than the 1e-4 contact
                // threshold, so the chosen exit is not rejected for rounding.
                if (face != null && min(face) > .001f) return false;
            }
            return true;
        }

        private boolean jointInside(int index, Vector3f origin, HairColliders.Box box, int boxIndex, Rig currentRig) {
            // Only root joints count; a root already deep inside a box is exempt from that box.
            if (profile.strands.get(index).parent >= 0) return false;
            // Uses the joint allowance (point 2) and no radius margin.
            float[] face = depths(box, inFrame(origin, box.frame(), currentRig), 0f,
                    allowance[index][2][boxIndex]);
            // Only depth beyond 0.03 blocks, after the allowance, exempts the strand from the box.
            return face != null && min(face) > JOINT_INSIDE;
        }

        /** Overlap of the rest pose with each box, for tip [0], midpoint [1] and joint [2], tolerated at runtime. */
        private float[][][][] restOverlap(HairColliders.Set equipment) {
            // Computed once per collider set from the authored pose, with points used directly as
            // box coordinates, without rig rotation.
            float[][][][] values = new float[profile.strands.size()][3][equipment.boxes().size()][6];
            // The deepest head-box overlap per chain root and box.
            float[][] headwear = new float[profile.strands.size()][equipment.boxes().size()];
            for (int index = 0; index < values.length; index++) {
                Strand strand = profile.strands.get(index);
                for (int point = 0; point < 3; point++) {
                    Vector3f offset = point == 0 ? strand.tipOffset
                            : point == 1 ? strand.midOffset : ZERO;
                    Vector3f position = new Vector3f(strand.root).add(offset);
                    for (int boxIndex = 0; boxIndex < equipment.boxes().size(); boxIndex++) {
                        HairColliders.Box box = equipment.boxes().get(boxIndex);
                        // Gear boxes get no allowance, so hair already inside them at rest is
                        // pushed out.
                        if (box.gear()) continue;
                        // The joint (point 2) is tested without a radius, matching jointInside.
                        float[] face = depths(box, position, point == 2 ? 0f : strand.radius, NO_ALLOWANCE);
                        if (face == null) continue;
                        // For non-head boxes only the shallowest face is tolerated, which is the
                        // side the point would exit by. Pushes toward that side stay free, and
                        // deeper movement is still resisted.
                        int dimension = 0;
                        for (int i = 1; i < 6; i++) if (face[i] < face[dimension]) dimension = i;
                        // Head boxes get one allowance for a whole chain, on every face.
                        if (box.frame() == HairColliders.Frame.HEAD) {
                            // Head overlaps are gathered per chain, so every segment of a strand
                            // shares one tolerance.
                            int parent = chainRoot(index);
                            headwear[parent][boxIndex] = Math.max(headwear[parent][boxIndex],
                                    face[dimension]);
                        } else {
                            // Allowances start at zero for every face and are set only where the
                            // rest pose overlaps.
                            values[index][point][boxIndex][dimension] = face[dimension];
                        }
                    }
                }
            }
            for (int index = 0; index < values.length; index++) {
                for (int boxIndex = 0; boxIndex < equipment.boxes().size(); boxIndex++) {
                    // Example: if a chain's tip is 0.02 blocks into a head box at rest and its
                    // child's tip 0.05, every point of every strand in that chain tolerates 0.05 +
                    // 1e-4 on all six faces of that box.
                    float excess = headwear[chainRoot(index)][boxIndex];
                    if (excess <= 0f) continue;
                    for (int point = 0; point < 3; point++) {
                        // This overwrites any allowance for a single non-head face set above, but
                        // only for head boxes, which never set one.
                        Arrays.fill(values[index][point][boxIndex], excess + 1e-4f);
                    }
                }
            }
            return values;
        }

        private int chainRoot(int index) {
            while (profile.strands.get(index).parent >= 0) index = profile.strands.get(index).parent;
            // The loop ends because every parent index is lower than its child's.
            return index;
        }

        /** Deepest penetration of the current pose into a collider set, beyond that set's rest overlap. */
        float excessAgainst(HairColliders.Set equipment, Rig rigAtRest, boolean minimalOnly) {
            // Builds the allowance of the given set and swaps it in only for this measurement.
            float[][][][] previous = restOverlap(equipment);
            float[][][][] saved = allowance;
            allowance = previous;
            // The finally block puts the stored allowance back even if excess throws, so the
            // running simulation keeps its own table.
            try {
                return excess(equipment, rigAtRest, minimalOnly);
            } finally {
                allowance = saved;
            }
        }

        private float excess(HairColliders.Set equipment, Rig rigAtRest, boolean minimalOnly) {
            // Zero means no point penetrates any box beyond its allowance.
            float worst = 0f;
            for (int index = 0; index < orientation.length; index++) {
                Strand strand = profile.strands.get(index);
                // Optionally skip groups that do not collide.
                if (minimalOnly && !strand.group.collide) continue;
                // Tip and midpoint, as in collide.
                for (int point = 0; point < 2; point++) {
                    Vector3f offset = new Vector3f(point == 0 ? strand.tipOffset : strand.midOffset).rotate(orientation[index]);
                    Vector3f position = new Vector3f(offset).add(joints[index]);
                    for (int boxIndex = 0; boxIndex < equipment.boxes().size(); boxIndex++) {
                        HairColliders.Box box = equipment.boxes().get(boxIndex);
                        // The exemption for a root joint uses the strand's current joint and the
                        // given rig.
                        if (jointInside(index, joints[index], box, boxIndex, rigAtRest)) continue;
                        float[] face = depths(box, inFrame(position, box.frame(), rigAtRest), strand.radius, allowance[index][point][boxIndex]);
                        // The smallest face depth is how far the point must move to leave that
                        // box.
                        if (face != null) worst = Math.max(worst, min(face));
                    }
                }
            }
            return worst;
        }

        /** Non-head boxes are inflated by the strand radius, up to BODY_RADIUS. */
        static float margin(HairColliders.Box box, float radius) {
            // Example: a radius of 1 pixel gives 0.0625 blocks, which is capped at BODY_RADIUS, or
            // 0.5 pixel. Head boxes are never inflated.
            return box.frame() == HairColliders.Frame.HEAD ? 0f : Math.min(radius, BODY_RADIUS);
        }

        /**
         * The order matches the entries of depths: -X, +X, -Y, +Y, -Z, +Z. Index i's normal is the
         * way out past face i.
         */
        private static final Vector3f[] FACES = {
                new Vector3f(-1, 0, 0), new Vector3f(1, 0, 0), new Vector3f(0, -1, 0),
                new Vector3f(0, 1, 0), new Vector3f(0, 0, -1), new Vector3f(0, 0, 1)};
        /**
         * Read-only zeros for tests without tolerance; depths only reads its allowance array.
         */
        private static final float[] NO_ALLOWANCE = new float[6];

        /** Depth past each of the six faces of the inflated box, less the allowance, or null when the point is outside. */
        static float[] depths(HairColliders.Box box, Vector3f local, float radius, float[] allowance) {
            // The box is inflated on every side by the strand's margin before the depths are
            // measured.
            float level = margin(box, radius);
            // Each entry is how far the point lies inside one face. For a box from 0 to 1 in X
            // with no margin, x = 0.9 gives 0.9 and 0.1.
            float[] face = {local.x - (box.min().x - level), box.max().x + level - local.x,
                    local.y - (box.min().y - level), box.max().y + level - local.y,
                    local.z - (box.min().z - level), box.max().z + level - local.z};
            for (int i = 0; i < face.length; i++) {
                face[i] -= allowance[i];
                // Any entry at or below zero, or NaN, means the point is outside, after the
                // allowance.
                if (!(face[i] > 0f)) return null;
            }
            return face;
        }

        private static float min(float[] face) {
            // The smallest depth is the shortest way out of the box.
            float value = face[0];
            for (float candidate : face) value = Math.min(value, candidate);
            return value;
        }

        private Map<String, Quaternionf> buildPose() {
            // Only single-segment strands become rotations; chains are drawn as skins.
            Map<String, Quaternionf> values = new HashMap<>();
            for (int index = 0; index < orientation.length; index++) {
                Strand strand = profile.strands.get(index);
                if (strand.segments > 1) continue;
                int parent = strand.parent;
                // The rotation is taken relative to the parent, so nested bones are not rotated
                // twice when the renderer stacks them.
                Quaternionf value = parent < 0
                        ? new Quaternionf(orientation[index])
                        : new Quaternionf(orientation[parent]).conjugate().mul(orientation[index]);
                // Turns below 1e-4 radians are left out, so apply leaves those bones untouched.
                if (rotationVector(value).length() > 1e-4f) values.put(strand.bone, value);
            }
            return Map.copyOf(values);
        }

        private Map<String, Skin> buildSkins() {
            Map<String, Skin> values = new HashMap<>();
            for (int index = 0; index < orientation.length; index++) {
                Strand strand = profile.strands.get(index);
                // Each chain is built once, from its first segment. Its segments follow that entry
                // directly in the list, as addStrand adds them.
                if (strand.segments < 2 || strand.segment != 0) continue;
                Vector3f[] restJoints = new Vector3f[strand.segments];
                Vector3f[] currentJoints = new Vector3f[strand.segments];
                Quaternionf[] currentRotations = new Quaternionf[strand.segments];
                for (int segment = 0; segment < restJoints.length; segment++) {
                    // Values are copied, so later integration does not change a skin that was
                    // already returned.
                    restJoints[segment] = new Vector3f(profile.strands.get(index + segment).root);
                    currentJoints[segment] = new Vector3f(joints[index + segment]);
                    currentRotations[segment] = new Quaternionf(orientation[index + segment]);
                }
                // The skin's axis is the rest direction, and its length covers every segment.
                values.put(strand.bone, new Skin(new Vector3f(strand.root), new Vector3f(strand.direction),
                        strand.length * strand.segments, restJoints, currentJoints, currentRotations));
            }
            return Map.copyOf(values);
        }

        private static void removeAlong(Vector3f vector, Vector3f axis) {
            // Expects axis to be a unit vector, as the rotated strand direction is.
            vector.sub(new Vector3f(axis).mul(vector.dot(axis)));
        }
    }
}

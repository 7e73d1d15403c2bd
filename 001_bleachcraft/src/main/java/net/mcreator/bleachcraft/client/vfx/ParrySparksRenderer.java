/*
 * Converts loaded spark data into camera-independent geometry for one moment, then submits it for
 * drawing. prepare samples every spark's tracks at a time, scales model units to blocks, builds
 * each card's four corners and turns them by the spark's Euler rotation and the burst yaw. It then
 * offsets them by the rotated position, all relative to the burst origin. submit translates the
 * pose from the camera to that origin and emits the corners as white, fully lit quads through one
 * custom-geometry node using the energySwirl render type.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

final class ParrySparksRenderer {
    /**
     * Packed light with both block and sky light at maximum, so sparks ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    private ParrySparksRenderer() {
    }

    static BurstFrame prepare(ParrySparksData data, Vec3 origin, float yawDegrees, float burstScale, float time) {
        var cards = new ArrayList<CardFrame>(ParrySparksData.SPARK_COUNT * 2);
        // Degrees are negated and converted once per burst; yawDegrees 90 becomes -π/2 radians.
        float yaw = (float) Math.toRadians(-yawDegrees);
        for (ParrySparksData.Spark spark : data.sparks()) {
            ParrySparksData.Vec sampledScale = spark.scale().sample(time);
            // Only the x component of the scale track is used, as a uniform scale. A sampled 16
            // with burstScale 2 gives 2. A spark scaled to about zero is skipped entirely, so a
            // burst can hold fewer than 32 cards.
            float scale = sampledScale.x() * burstScale / ParrySparksData.MODEL_UNITS_PER_BLOCK;
            if (scale <= 1e-5f) {
                continue;
            }
            ParrySparksData.Vec rawPosition = spark.position().sample(time);
            ParrySparksData.Vec position = new ParrySparksData.Vec(
                -rawPosition.x() * burstScale / ParrySparksData.MODEL_UNITS_PER_BLOCK,
                rawPosition.y() * burstScale / ParrySparksData.MODEL_UNITS_PER_BLOCK,
                rawPosition.z() * burstScale / ParrySparksData.MODEL_UNITS_PER_BLOCK
            );
            ParrySparksData.Vec rawRotation = spark.rotation().sample(time);
            ParrySparksData.Vec rotation = new ParrySparksData.Vec(-rawRotation.x(), -rawRotation.y(), rawRotation.z());
            for (ParrySparksData.Card card : spark.cards()) {
                float width = card.halfWidth() * scale;
                float height = card.halfHeight() * scale;
                // FRONT cards lie in the XY plane and CROSS cards in the ZY plane. Corners run
                // top-left, top-right, bottom-right, bottom-left, which is the order renderCards
                // assigns UVs in.
                Point[] vertices = card.axis() == ParrySparksData.Axis.FRONT
                    ? new Point[] {
                        new Point(-width, height, 0), new Point(width, height, 0),
                        new Point(width, -height, 0), new Point(-width, -height, 0)
                    }
                    : new Point[] {
                        new Point(0, height, -width), new Point(0, height, width),
                        new Point(0, -height, width), new Point(0, -height, -width)
                    };
                for (int vertex = 0; vertex < vertices.length; vertex++) {
                    // Each corner turns about the spark's own centre first, and the yaw is applied
                    // after that. The position is yawed too, so the whole burst layout turns with
                    // the yaw.
                    vertices[vertex] = rotateYaw(rotateEuler(vertices[vertex], rotation), yaw).add(rotateYaw(position, yaw));
                }
                cards.add(new CardFrame(vertices, card.u0(), card.u1(), card.v0(), card.v1()));
            }
        }
        return new BurstFrame(origin, List.copyOf(cards));
    }

    static void submit(SubmitNodeCollector collector, PoseStack poseStack, Vec3 camera, BurstFrame burst) {
        // Avoids a pose push and pop and an empty geometry node when every spark was too small.
        if (burst.cards().isEmpty()) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(
            burst.origin().x - camera.x,
            burst.origin().y - camera.y,
            burst.origin().z - camera.z
        );
        collector.submitCustomGeometry(
            poseStack,
            RenderTypes.energySwirl(ParrySparksClient.TEXTURE, 0f, 0f),
            (pose, buffer) -> renderCards(pose, buffer, burst.cards())
        );
        poseStack.popPose();
    }

    private static void renderCards(PoseStack.Pose pose, VertexConsumer buffer, List<CardFrame> cards) {
        for (CardFrame card : cards) {
            // Corner order matches prepare, so corner 0 gets (u0, v0) and corner 2 gets (u1, v1).
            vertex(buffer, pose, card.vertices()[0], card.u0(), card.v0());
            vertex(buffer, pose, card.vertices()[1], card.u1(), card.v0());
            vertex(buffer, pose, card.vertices()[2], card.u1(), card.v1());
            vertex(buffer, pose, card.vertices()[3], card.u0(), card.v1());
        }
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Point point, float u, float v) {
        buffer
            .addVertex(pose, point.x(), point.y(), point.z())
            .setColor(255, 255, 255, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(FULL_BRIGHT)
            .setNormal(pose, 0f, 1f, 0f);
    }

    /**
     * Applies X, then Y, then Z rotation to the point, each in degrees.
     */
    private static Point rotateEuler(Point point, ParrySparksData.Vec degrees) {
        float ax = (float) Math.toRadians(degrees.x());
        float ay = (float) Math.toRadians(degrees.y());
        float az = (float) Math.toRadians(degrees.z());
        float sinX = (float) Math.sin(ax);
        float cosX = (float) Math.cos(ax);
        float sinY = (float) Math.sin(ay);
        float cosY = (float) Math.cos(ay);
        float sinZ = (float) Math.sin(az);
        float cosZ = (float) Math.cos(az);
        float y1 = point.y() * cosX - point.z() * sinX;
        float z1 = point.y() * sinX + point.z() * cosX;
        float x2 = point.x() * cosY + z1 * sinY;
        float z2 = -point.x() * sinY + z1 * cosY;
        return new Point(x2 * cosZ - y1 * sinZ, x2 * sinZ + y1 * cosZ, z2);
    }

    /**
     * Rotation about the vertical axis; with yaw π/2, the point (1, 0, 0) becomes (0, 0, -1).
     */
    private static Point rotateYaw(Point point, float yaw) {
        float sin = (float) Math.sin(yaw);
        float cos = (float) Math.cos(yaw);
        return new Point(point.x() * cos + point.z() * sin, point.y(), -point.x() * sin + point.z() * cos);
    }

    private static Point rotateYaw(ParrySparksData.Vec point, float yaw) {
        return rotateYaw(new Point(point.x(), point.y(), point.z()), yaw);
    }

    record Point(float x, float y, float z) {
        Point add(Point other) {
            return new Point(x + other.x, y + other.y, z + other.z);
        }
    }

    record CardFrame(Point[] vertices, float u0, float u1, float v0, float v1) {
    }

    record BurstFrame(Vec3 origin, List<CardFrame> cards) {
    }
}

/*
 * Turns loaded model data into one frame of quads ready to draw. prepare samples the named clip at
 * a time for each bone and skips bones that are invisible. It poses each card corner by scale,
 * rotation and translation about the bone pivot, converts pixels to blocks, and turns the result
 * so model +Z follows the horizontal travel direction. submit takes that EffectFrame, moves the
 * pose stack to the frame origin relative to the camera, and emits every card as a translucent
 * quad with a fixed light value.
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

/**
 * Converts loaded Blockbench data into quads oriented along the horizontal travel direction and submits
 * them as translucent custom geometry.
 */
final class FlashstepPixelRenderer {
    private static final int FULL_BRIGHT = 15728880;
    /**
     * BAND_SCALE enlarges non-ring bones after translation, so their animated offsets grow too.
     * RING_SCALE enlarges only the ring's offsets from its pivot, before rotation.
     */
    static final float BAND_SCALE = 1.25F;
    static final float RING_SCALE = 1.15F;

    private FlashstepPixelRenderer() {
    }

    static EffectFrame prepare(FlashstepPixelData data, String clipName, Vec3 origin, Vec3 travelDirection, float time) {
        return prepare(data, clipName, origin, travelDirection, time, false);
    }

    static EffectFrame prepare(FlashstepPixelData data, String clipName, Vec3 origin, Vec3 travelDirection, float time,
            boolean ringOnly) {
        FlashstepPixelData.Clip clip = data.clip(clipName);
        Vec3 forward = horizontalDirection(travelDirection);
        // This is the horizontal perpendicular of forward. Forward (0,0,1) gives right (1,0,0),
        // which makes orient the identity. Forward (1,0,0) sends model +Z to +X and model +X to
        // -Z.
        float rightX = (float) forward.z;
        float rightZ = (float) -forward.x;
        float forwardX = (float) forward.x;
        float forwardZ = (float) forward.z;
        List<CardFrame> cards = new ArrayList<>(65);

        for (FlashstepPixelData.Bone bone : data.bones()) {
            boolean ring = "origin_ring".equals(bone.name());
            if (ringOnly && !ring) {
                continue;
            }
            // Only the ring fades. A bone at zero alpha is dropped entirely rather than drawn
            // invisible.
            float alpha = ring ? ringAlpha(time, clip.length()) : 1.0F;
            if (alpha <= 0.0F) {
                continue;
            }
            FlashstepPixelData.Channels channels = clip.bones().get(bone.name());
            FlashstepPixelData.Vec scale = channels.scale().sample(time);
            // A bone is skipped only when all three scale components are near zero. A bone
            // collapsed on a single axis is still drawn.
            if (Math.max(Math.abs(scale.x()), Math.max(Math.abs(scale.y()), Math.abs(scale.z()))) <= 1.0E-5F) {
                continue;
            }
            FlashstepPixelData.Vec rawPosition = channels.position().sample(time);
            // The X translation and the X and Y rotations change sign before use. For example, an
            // animated +X offset moves the bone toward model -X.
            FlashstepPixelData.Vec position = new FlashstepPixelData.Vec(
                    -rawPosition.x(), rawPosition.y(), rawPosition.z());
            FlashstepPixelData.Vec rawRotation = channels.rotation().sample(time);
            FlashstepPixelData.Vec rotation = new FlashstepPixelData.Vec(
                    -rawRotation.x(), -rawRotation.y(), rawRotation.z());
            FlashstepPixelData.Vec pivot = bone.pivot();

            for (FlashstepPixelData.Card card : bone.cards()) {
                Point[] vertices = new Point[4];
                for (int vertex = 0; vertex < vertices.length; vertex++) {
                    FlashstepPixelData.Vec source = card.vertices()[vertex];
                    // Example for a band with pivot 0, unit scale, no rotation and no offset: a
                    // corner at x=10 ends at 10 * 1.25 / 16 = 0.78125 blocks along right.
                    Point relative = new Point(
                            (source.x() - pivot.x()) * scale.x(),
                            (source.y() - pivot.y()) * scale.y(),
                            (source.z() - pivot.z()) * scale.z()
                    );
                    if (ring) {
                        relative = relative.scale(RING_SCALE);
                    }
                    Point transformed = rotateEuler(relative, rotation).add(new Point(
                            pivot.x() + position.x(),
                            pivot.y() + position.y(),
                            pivot.z() + position.z()
                    ));
                    transformed = transformed.scale((ring ? 1.0F : BAND_SCALE) / FlashstepPixelData.MODEL_UNITS_PER_BLOCK);
                    vertices[vertex] = orient(transformed, rightX, rightZ, forwardX, forwardZ);
                }
                cards.add(new CardFrame(vertices, card.u0(), card.u1(), card.v0(), card.v1(), ring, alpha));
            }
        }
        return new EffectFrame(origin, List.copyOf(cards));
    }

    static void submit(SubmitNodeCollector collector, PoseStack poseStack, Vec3 camera, EffectFrame frame) {
        // An empty frame returns early, before any push, so the pose stack stays balanced.
        if (frame.cards().isEmpty()) {
            return;
        }
        // Coordinates are relative to the camera, and the push/pop pair keeps this translation
        // from leaking to later draws.
        poseStack.pushPose();
        poseStack.translate(
                frame.origin().x - camera.x,
                frame.origin().y - camera.y,
                frame.origin().z - camera.z
        );
        collector.submitCustomGeometry(
                poseStack,
                RenderTypes.entityTranslucent(FlashstepPixelClient.TEXTURE),
                (pose, buffer) -> renderCards(pose, buffer, frame.cards())
        );
        poseStack.popPose();
    }

    /**
     * Alpha is 0 outside [0, length). Otherwise it stays fully opaque until 30% of the clip, then
     * falls linearly to 0. Example with length 1: time 0.2 gives 1, and time 0.65 gives 0.35 / 0.7
     * = 0.5.
     */
    static float ringAlpha(float time, float length) {
        if (time < 0.0F || time >= length) {
            return 0.0F;
        }
        return Math.min(1.0F, (length - time) / (length * 0.70F));
    }

    /**
     * The corner order here must match the vertex order parseCard built, or the texture would be
     * mirrored or rotated.
     */
    private static void renderCards(PoseStack.Pose pose, VertexConsumer buffer, List<CardFrame> cards) {
        for (CardFrame card : cards) {
            vertex(buffer, pose, card.vertices()[0], card.u0(), card.v0(), card.alpha());
            vertex(buffer, pose, card.vertices()[1], card.u1(), card.v0(), card.alpha());
            vertex(buffer, pose, card.vertices()[2], card.u1(), card.v1(), card.alpha());
            vertex(buffer, pose, card.vertices()[3], card.u0(), card.v1(), card.alpha());
        }
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Point point, float u, float v, float alpha) {
        // Colour is white with alpha scaled to 0..255. For example, alpha 0.5 rounds to 128.
        buffer.addVertex(pose, point.x(), point.y(), point.z())
                .setColor(255, 255, 255, Math.round(alpha * 255.0F))
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Rotates about X, then Y, then Z, with angles in degrees. Each axis is a plain 2D rotation of
     * the other two components.
     */
    private static Point rotateEuler(Point point, FlashstepPixelData.Vec degrees) {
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
        return new Point(
                x2 * cosZ - y1 * sinZ,
                x2 * sinZ + y1 * cosZ,
                z2
        );
    }

    /**
     * Maps model X onto the right vector and model Z onto forward. Y is unchanged.
     */
    private static Point orient(Point point, float rightX, float rightZ, float forwardX, float forwardZ) {
        return new Point(
                point.x() * rightX + point.z() * forwardX,
                point.y(),
                point.x() * rightZ + point.z() * forwardZ
        );
    }

    /**
     * Vertical drops Y and normalises. For example, (3,5,4) becomes (0.6,0,0.8). A null,
     * non-finite or nearly vertical direction falls back to +Z.
     */
    private static Vec3 horizontalDirection(Vec3 direction) {
        if (direction == null || !direction.isFinite()) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        double lengthSquared = direction.x * direction.x + direction.z * direction.z;
        if (lengthSquared <= 1.0E-8) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        double inverseLength = 1.0 / Math.sqrt(lengthSquared);
        return new Vec3(direction.x * inverseLength, 0.0, direction.z * inverseLength);
    }

    record EffectFrame(Vec3 origin, List<CardFrame> cards) {
    }

    /**
     * Vertices are in blocks relative to the frame origin, already oriented.
     */
    record CardFrame(Point[] vertices, float u0, float u1, float v0, float v1, boolean ring, float alpha) {
    }

    record Point(float x, float y, float z) {
        Point add(Point other) {
            return new Point(x + other.x, y + other.y, z + other.z);
        }

        Point scale(float factor) {
            return new Point(x * factor, y * factor, z * factor);
        }
    }
}

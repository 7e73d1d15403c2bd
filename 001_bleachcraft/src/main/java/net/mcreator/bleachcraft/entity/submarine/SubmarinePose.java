/*
 * Builds the submarine's collision geometry from four model-space boxes given in sixteenths of a
 * block. transform rotates points by roll, pitch and yaw; regions uses the rotated unit axes to
 * turn each box into an oriented BawaBox; partBounds and bounds derive axis-aligned covers from
 * those regions. sweptBounds and sweptParts merge the covers of an old and a new pose and pad them
 * so a rotation between the two stays covered. All state is static and immutable.
 */
package net.mcreator.bleachcraft.entity.submarine;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Geometry of the submarine hull in model space and in a world pose. */
public final class SubmarinePose {
	/** Distance of the model origin below the water surface when floating. */
	public static final double WATERLINE = 1.10;
	/** Seat position in model space, transformed by the submarine pose. */
	public static final Vec3 SEAT = new Vec3(0.0, 10.36 / 16.0, -10.0 / 16.0);
        /**
         * Order must match NAMES, since regions pairs them by index; the first box, for example,
         * spans -20.5/16 = -1.28125 to 1.28125 blocks in x.
         */
        private static final List<AABB> HULL_PARTS = List.of(
                        modelBox(-20.5, 4.5, -27.5, 20.5, 45.5, 27.5),
                        modelBox(-14.0, 11.0, 26.8, 14.0, 44.0, 42.8),
                        modelBox(-6.4, 45.0, -26.4, 6.4, 65.65, -10.0),
                        modelBox(-17.0, 7.0, 43.0, 17.0, 41.0, 55.0));
        private static final String[] NAMES = {"hull", "rear_body", "lamp_mast", "rotor"};
        /**
         * Static fields initialise in textual order, so this must stay below HULL_PARTS or
         * sweepRadius would iterate a null list.
         */
        private static final double SWEEP_RADIUS = sweepRadius();
        private SubmarinePose() {
        }

        /** Rotates a model-space point by roll, then pitch, then yaw. */
        public static Vec3 transform(Vec3 local, float yaw, float pitch, float roll) {
                // With yaw 0 and no tilt, the y angle is 180 degrees, so model (0, 0, 1) maps to
                // (0, 0, -1); at yaw 180 the whole rotation is the identity.
                double z = Math.toRadians(roll);
                double x = Math.toRadians(-pitch);
                double y = Math.toRadians(180.0f - yaw);
                Vec3 afterRoll = new Vec3(
                                local.x * Math.cos(z) - local.y * Math.sin(z),
                                local.x * Math.sin(z) + local.y * Math.cos(z),
                                local.z);
                Vec3 afterPitch = new Vec3(afterRoll.x,
                                afterRoll.y * Math.cos(x) - afterRoll.z * Math.sin(x),
                                afterRoll.y * Math.sin(x) + afterRoll.z * Math.cos(x));
                // Yaw is applied last, so the heading turns the already pitched and rolled hull.
                return new Vec3(afterPitch.x * Math.cos(y) + afterPitch.z * Math.sin(y),
                                afterPitch.y,
                                -afterPitch.x * Math.sin(y) + afterPitch.z * Math.cos(y));
        }

        /**
         * At yaw 180 with no tilt the offset is unrotated, giving position plus (0, 0.6475,
         * -0.625).
         */
        public static Vec3 seat(Vec3 position, float yaw, float pitch, float roll) {
                return position.add(transform(SEAT, yaw, pitch, roll));
        }

        /** Axis-aligned box enclosing all hull parts in the given pose. */
        public static AABB bounds(Vec3 position, float yaw, float pitch, float roll) {
                // HULL_PARTS is never empty, so orElseThrow does not fire; reducing with minmax
                // yields the union of the per-part covers.
                return partBounds(position, yaw, pitch, roll).stream().reduce(AABB::minmax).orElseThrow();
        }

        public static List<BawaBox> regions(Vec3 position, float yaw, float pitch, float roll) {
                // Rotating the three basis vectors once gives the columns of the pose's rotation
                // matrix, which apply then uses for every box centre without repeating the
                // trigonometry.
                Vec3 x = transform(new Vec3(1, 0, 0), yaw, pitch, roll);
                Vec3 y = transform(new Vec3(0, 1, 0), yaw, pitch, roll);
                Vec3 z = transform(new Vec3(0, 0, 1), yaw, pitch, roll);
                ArrayList<BawaBox> result = new ArrayList<>(HULL_PARTS.size());
                for (int i = 0; i < HULL_PARTS.size(); i++) {
                        // Each part keeps its own model-space centre and is oriented by the pose axes.
                        AABB part = HULL_PARTS.get(i);
                        // The rotor's centre is (0, 1.5, 3.0625) in model space; at yaw 180 with
                        // no tilt its region is centred at position plus that offset, with half
                        // extents 1.0625, 1.0625 and 0.375.
                        result.add(new BawaBox(NAMES[i], position.add(apply(part.getCenter(), x, y, z)),
                                        x.scale(part.getXsize() * 0.5), y.scale(part.getYsize() * 0.5),
                                        z.scale(part.getZsize() * 0.5)));
                }
                return List.copyOf(result);
        }

        /** Axis-aligned cover only for broad phases. Collision and crosshair clipping use {@link #regions}. */
        public static List<AABB> partBounds(Vec3 position, float yaw, float pitch, float roll) {
                return regions(position, yaw, pitch, roll).stream().map(BawaBox::bounds).toList();
        }

        /**
        * Box covering the hull in both poses, padded by the arc's sagitta so that the
        * rotation between them stays inside.
        */
        public static AABB sweptBounds(Vec3 position, float oldYaw, float oldPitch, float oldRoll,
                        float yaw, float pitch, float roll) {
                // Yaw difference is wrapped into -180 to 180 so a turn across the wrap counts as
                // the short way; pitch and roll differences are not wrapped.
                double samplesRadians = Math.toRadians(
                                Math.abs(Mth.wrapDegrees(yaw - oldYaw)) + Math.abs(pitch - oldPitch)
                                        + Math.abs(roll - oldRoll));
                // Sagitta of an arc with angle θ is about rθ²/8; with the radius of about 4.44
                // blocks, a 10 degree turn (0.1745 rad) pads by roughly 0.017.
                double margin = SWEEP_RADIUS * samplesRadians * samplesRadians / 8.0;
                return bounds(position, oldYaw, oldPitch, oldRoll)
                                .minmax(bounds(position, yaw, pitch, roll)).inflate(margin);
        }

        public static List<AABB> sweptParts(Vec3 position,
                        float oldYaw, float oldPitch, float oldRoll,
                        float yaw, float pitch, float roll) {
                double samplesRadians = Math.toRadians(
                                Math.abs(Mth.wrapDegrees(yaw - oldYaw)) + Math.abs(pitch - oldPitch)
                                        + Math.abs(roll - oldRoll));
                // Every part gets the padding of the hull's farthest point, not its own radius.
                double margin = SWEEP_RADIUS * samplesRadians * samplesRadians / 8.0;
                List<AABB> before = partBounds(position, oldYaw, oldPitch, oldRoll);
                List<AABB> after = partBounds(position, yaw, pitch, roll);
                ArrayList<AABB> result = new ArrayList<>(before.size());
                // Both lists come from regions in HULL_PARTS order, so index i refers to the same
                // part before and after.
                for (int i = 0; i < before.size(); i++)
                        result.add(before.get(i).minmax(after.get(i)).inflate(margin));
                return List.copyOf(result);
        }

        /**
         * Returns x·value.x + y·value.y + z·value.z, the matrix with columns x, y and z applied to
         * value.
         */
        private static Vec3 apply(Vec3 value, Vec3 x, Vec3 y, Vec3 z) {
                return new Vec3(x.x * value.x + y.x * value.y + z.x * value.z,
                                x.y * value.x + y.y * value.y + z.y * value.z,
                                x.z * value.x + y.z * value.y + z.z * value.z);
        }

        /**
         * Converts model pixels to blocks by dividing by 16.
         */
        private static AABB modelBox(double x1, double y1, double z1, double x2, double y2, double z2) {
                return new AABB(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
        }

        /**
         * Builds, per box, a point from the largest absolute coordinate on each axis; its distance
         * from the origin bounds every point of that box, and the maximum over all boxes (about
         * 4.44 here) bounds the hull under any rotation.
         */
        private static double sweepRadius() {
                double result = 0.0;
                for (AABB part : HULL_PARTS) {
                        double x = Math.max(Math.abs(part.minX), Math.abs(part.maxX));
                        double y = Math.max(Math.abs(part.minY), Math.abs(part.maxY));
                        double z = Math.max(Math.abs(part.minZ), Math.abs(part.maxZ));
                        result = Math.max(result, Math.sqrt(x * x + y * y + z * z));
                }
                return result;
        }
}

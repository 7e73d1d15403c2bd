/*
 * Camera helpers for riding. riderPivot takes the rider's eye from
 * SubmarineRiderPose.cameraAnchor, and if that eye sits less than the near-plane clearance above
 * the neck along the body's up axis, raises it along that axis. nearPlaneRadius computes that
 * clearance from field of view and aspect ratio. distance enlarges the third-person distance when
 * the rider controls the vehicle.
 */
package net.mcreator.bleachcraft.client.mount;

import net.mcreator.bleachcraft.client.render.player.SubmarineRiderPose;
import net.minecraft.world.phys.Vec3;

/** 乘坐潛艇時的鏡頭輔助：算出不會穿入模型的騎乘者視點，並放大第三人稱鏡頭距離。 */
public final class SubmarineRidingCamera {
    /** 第三人稱鏡頭距離倍率。 */
    public static final float DISTANCE_MULTIPLIER = 1.35f;
    private SubmarineRidingCamera() {}

    public static Vec3 riderPivot(Vec3 seat, Vec3 attachment, double scale, float yaw,
            float bodyPitch, float cameraRoll, float cameraYaw, float cameraPitch,
            double fovDegrees, double aspect) {
        SubmarineRiderPose.CameraAnchor anchor = SubmarineRiderPose.cameraAnchor(
                seat, attachment, scale, yaw, bodyPitch, cameraRoll, cameraYaw, cameraPitch);
        // Eye height is the eye-minus-neck vector projected onto body up.
        double eyeHeight = anchor.eye().subtract(anchor.neck()).dot(anchor.bodyUp());
        double margin = 0.005d;
        double requiredEyeHeight = nearPlaneRadius(fovDegrees, aspect) + margin;
        // Only raises the eye, never lowers it: a required 0.08 with an eye height of 0.05 gives a
        // shift of 0.03.
        double shift = Math.max(0d, requiredEyeHeight - eyeHeight);
        return anchor.eye().add(anchor.bodyUp().scale(shift));
    }

    /** Camera 以 0.05 為近平面；距離為鏡頭到近平面角點的直線半徑。 */
    public static double nearPlaneRadius(double fovDegrees, double aspect) {
        final float near = 0.05f;
        // Field of view is clamped to 1..170° and aspect to at least 0.01. At 70° and 16:9,
        // halfHeight ≈ 0.0350, halfWidth ≈ 0.0622 and the radius ≈ 0.0871.
        double halfHeight = near * Math.tan(Math.toRadians(Math.clamp(fovDegrees, 1d, 170d)) / 2d);
        double halfWidth = halfHeight * Math.max(0.01d, aspect);
        return Math.sqrt(near * near + halfHeight * halfHeight + halfWidth * halfWidth);
    }

    /**
     * A base of 4 becomes 5.4 in third person while controlling; first person and passengers keep
     * the base.
     */
    public static float distance(float base, boolean controlsRider, boolean firstPerson) {
        return controlsRider && !firstPerson ? base * DISTANCE_MULTIPLIER : base;
    }
}

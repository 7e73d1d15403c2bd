/*
 * Computes how wide a Reiatsu outline is drawn from its configured width, the camera distance and
 * the field of view. fovFactor turns a projection matrix into a scale, and callers pass that scale
 * to effectiveWidth. Outside world rendering only a fixed divisor applies. Each result is clamped,
 * and non-finite inputs fall back to neutral values.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import org.joml.Matrix4fc;

/**
 * Scales the configured outline width by camera distance and field of view when rendering in the world.
 */
final class ReiatsuOutlinePolicy {
   private static final float BASE_DISTANCE_SCALE = 3.5F;
   private static final float MAX_DISTANCE_SCALE = 4.0F;
   private static final float MAX_EFFECTIVE_WIDTH = 1.25F;
   static final float FULL_WIDTH_DISTANCE = 4.0F;
   static final float MIN_DISTANCE_FACTOR = 0.2F;
   /**
    * tan(35°) ≈ 0.700, which is half of a 70° vertical view, so that view maps to a factor of 1.
    */
   static final float REFERENCE_TAN_HALF_FOV = (float) Math.tan(Math.toRadians(35.0));
   static final float MIN_FOV_FACTOR = 0.35F;
   static final float MAX_FOV_FACTOR = 2.0F;

   static float fovFactor(Matrix4fc projection) {
      // The m23 check accepts only perspective matrices, where m23 is -1. An orthographic matrix,
      // null, or a non-positive or NaN m11 returns the neutral 1.
      if (projection == null || Math.abs(projection.m23() + 1.0F) > 0.001F || !(projection.m11() > 0.0F)) {
         return 1.0F;
      }
      // m11 is 1 / tan(fovY/2). Example: a 90° view gives 1 × 0.700 ≈ 0.70, a thinner outline,
      // while narrower views raise the factor up to 2.
      return Math.clamp(projection.m11() * REFERENCE_TAN_HALF_FOV, MIN_FOV_FACTOR, MAX_FOV_FACTOR);
   }

   private ReiatsuOutlinePolicy() {
   }

   static float effectiveWidth(ReiatsuRenderContext context, float configuredWidth, double distanceToCameraSq) {
      // Same as the four-argument form with a neutral field-of-view factor of 1.
      return effectiveWidth(context, configuredWidth, distanceToCameraSq, 1.0F);
   }

   static float effectiveWidth(
            ReiatsuRenderContext context, float configuredWidth, double distanceToCameraSq, float fovFactor) {
      float width = Math.max(0.0F, configuredWidth);
      // Zero or negative widths return 0 immediately.
      if (width == 0.0F) {
         return 0.0F;
      }
      // NaN or infinite distances are treated as 0, as if at the camera.
      double finiteDistanceSq = Double.isFinite(distanceToCameraSq) ? Math.max(0.0, distanceToCameraSq) : 0.0;
      float distance = (float) Math.sqrt(finiteDistanceSq);
      // In world rendering the divisor rises from 3.5 at the camera to its cap of 4 from distance
      // 1 onward.
      float distanceScale = context == ReiatsuRenderContext.WORLD
               ? Math.clamp(BASE_DISTANCE_SCALE + distance * 0.5F, BASE_DISTANCE_SCALE, MAX_DISTANCE_SCALE)
               : BASE_DISTANCE_SCALE;
      // Full width up to distance 4, then inverse falloff: 0.5 at distance 8, with a floor of 0.2
      // from distance 20 on.
      float distanceFalloff = context == ReiatsuRenderContext.WORLD
               ? Math.clamp(FULL_WIDTH_DISTANCE / Math.max(distance, FULL_WIDTH_DISTANCE), MIN_DISTANCE_FACTOR, 1.0F)
               : 1.0F;
      // Only world rendering is scaled by the camera's field of view.
      float fov = context == ReiatsuRenderContext.WORLD && Float.isFinite(fovFactor)
               ? Math.clamp(fovFactor, MIN_FOV_FACTOR, MAX_FOV_FACTOR) : 1.0F;
      // Example in world rendering: width 2 at distance 8 with factor 1 gives 2 / 4 × 0.5 = 0.25.
      // Outside the world, width 2 gives 2 / 3.5 ≈ 0.57. The result never exceeds 1.25.
      return Math.clamp(width / distanceScale * distanceFalloff * fov, 0.0F, MAX_EFFECTIVE_WIDTH);
   }
}

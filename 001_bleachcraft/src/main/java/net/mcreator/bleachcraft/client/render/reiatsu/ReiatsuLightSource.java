/*
 * Value type for a Reiatsu light emitter. A point is a segment whose two ends are equal. The
 * constructor cleans every field, so no instance holds NaN, infinity or a radius outside its
 * range. The preset instances are built once and shared.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

/**
 * Immutable light emitter described as a segment between two endpoints. Non-finite values become zero
 * and both radii are clamped to a safe range.
 */
public record ReiatsuLightSource(
         float startX,
         float startY,
         float startZ,
         float endX,
         float endY,
         float endZ,
         float sourceRadius,
         float radiusScale) {
   /**
    * A point at the origin with source radius 0.125 and radius scale 1.
    */
   private static final ReiatsuLightSource ORIGIN = point(0.0F, 0.0F, 0.0F, 0.125F, 1.0F);
   /**
    * A horizontal segment whose ends mirror each other across x = 0 at the same y and z.
    */
   private static final ReiatsuLightSource SPIRIT_BOW = new ReiatsuLightSource(
            -1.2352413F, 0.0625F, -0.10546875F,
            1.2352413F, 0.0625F, -0.10546875F,
            0.18F, 1.0F);

   public ReiatsuLightSource {
      startX = finite(startX);
      startY = finite(startY);
      startZ = finite(startZ);
      endX = finite(endX);
      endY = finite(endY);
      endZ = finite(endZ);
      // Non-finite values are zeroed before clamping, so a NaN source radius becomes 0.001 and a
      // NaN scale becomes 0. sourceRadius can never be zero, but radiusScale can.
      sourceRadius = Math.clamp(finite(sourceRadius), 0.001F, 4.0F);
      radiusScale = Math.clamp(finite(radiusScale), 0.0F, 8.0F);
   }

   public static ReiatsuLightSource point(float x, float y, float z, float sourceRadius, float radiusScale) {
      return new ReiatsuLightSource(x, y, z, x, y, z, sourceRadius, radiusScale);
   }

   public static ReiatsuLightSource segment(
            float startX,
            float startY,
            float startZ,
            float endX,
            float endY,
            float endZ,
            float sourceRadius,
            float radiusScale) {
      return new ReiatsuLightSource(startX, startY, startZ, endX, endY, endZ, sourceRadius, radiusScale);
   }

   public static ReiatsuLightSource origin() {
      return ORIGIN;
   }

   public static ReiatsuLightSource spiritBow() {
      return SPIRIT_BOW;
   }

   private static float finite(float value) {
      return Float.isFinite(value) ? value : 0.0F;
   }
}

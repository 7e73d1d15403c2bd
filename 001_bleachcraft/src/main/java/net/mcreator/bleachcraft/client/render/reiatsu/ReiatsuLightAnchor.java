/*
 * Value type that places a Reiatsu light at a position, optionally tagged with an emitter key. The
 * world factories set worldSpace to true. A null Vec3 returns the shared NONE anchor, and none()
 * returns NONE as well.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/**
 * Anchor position for a Reiatsu light. Non-finite coordinates collapse to a non-world anchor at the origin.
 */
public record ReiatsuLightAnchor(double x, double y, double z, boolean worldSpace, String emitterKey) {
   private static final ReiatsuLightAnchor NONE = new ReiatsuLightAnchor(0.0, 0.0, 0.0, false, "");

   public ReiatsuLightAnchor {
      // A null key becomes empty, so readers never get null from emitterKey().
      emitterKey = Objects.requireNonNullElse(emitterKey, "");
      // The collapse also clears the emitter key, so for example a NaN coordinate produces an
      // anchor equal to none().
      if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
         x = 0.0;
         y = 0.0;
         z = 0.0;
         worldSpace = false;
         emitterKey = "";
      }
   }

   public static ReiatsuLightAnchor world(Vec3 position) {
      return world(position, "");
   }

   public static ReiatsuLightAnchor world(Vec3 position, String emitterKey) {
      return position == null ? NONE : new ReiatsuLightAnchor(position.x, position.y, position.z, true, emitterKey);
   }

   public static ReiatsuLightAnchor world(double x, double y, double z) {
      return world(x, y, z, "");
   }

   public static ReiatsuLightAnchor world(double x, double y, double z, String emitterKey) {
      return new ReiatsuLightAnchor(x, y, z, true, emitterKey);
   }

   public static ReiatsuLightAnchor none() {
      return NONE;
   }
}

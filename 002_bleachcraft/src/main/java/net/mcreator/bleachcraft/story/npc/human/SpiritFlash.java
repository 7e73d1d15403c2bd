package net.mcreator.bleachcraft.story.npc.human;

import java.util.function.DoubleSupplier;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

/**
 * Flash-step landing math. Works out candidate landing spots around the foe for a
 * planner flash decision and hands each to the caller, who performs the actual move.
 */
public final class SpiritFlash {

  private SpiritFlash() {}

  /** Minimum landing distance from the foe. */
  public static final double MIN_LAND = 1.8;

  /** Number of candidate landing spots tried per flash. */
  public static final int ATTEMPTS = 3;

  /**
   * Try up to {@link #ATTEMPTS} landing spots around the foe at the decision's distance
   * (at least {@link #MIN_LAND}), in the order given by its angle:
   * <ul>
   *   <li>{@code FRONT}: straight away from the foe toward {@code from}, then rotated
   *       25° to one side and the other;</li>
   *   <li>{@code FLANK}: rotated 75° to one side, 75° to the other, then 105°;</li>
   *   <li>{@code BEHIND}: directly behind the foe's facing, then rotated 30° either way.</li>
   * </ul>
   * A missing angle counts as {@code FRONT}. The first side is chosen at random.
   *
   * @param decision the planner's flash decision
   * @param foe      foe position
   * @param foeYaw   foe's facing yaw in degrees
   * @param from     current position
   * @param rng      random source for the side
   * @param take     tries a landing spot; {@code true} when accepted
   * @return whether a spot was accepted
   */
  public static boolean land(SpiritFightPlanner.Decision decision, Vec3 foe,
      float foeYaw, Vec3 from, DoubleSupplier rng,
      java.util.function.Predicate<Vec3> take) {
    // With the vertical part removed, every landing spot sits at the foe's height.
    Vec3 away = flat(from.subtract(foe));
    // At pitch 0 the facing is horizontal; reversing it points behind the foe.
    Vec3 behind = flat(Vec3.directionFromRotation(0.0F, foeYaw).reverse());
    // The side is drawn once, so attempts 0 and 2 use the same side and attempt 1 uses the other.
    double side = rng.getAsDouble() < 0.5 ? 1.0 : -1.0;
    double land = Math.max(MIN_LAND, decision.land());
    SpiritFightPlanner.Angle angle =
        decision.angle() == null ? SpiritFightPlanner.Angle.FRONT : decision.angle();
    for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
      // The second attempt tries the other side.
      double sign = attempt == 1 ? -side : side;
      Vec3 direction = switch (angle) {
        case FRONT -> attempt == 0 ? away : rotate(away, 25.0 * sign);
        // Example with side=1: FLANK tries 75°, then −75°, then 105°.
        case FLANK -> rotate(away, (attempt == 2 ? 105 : 75) * sign);
        case BEHIND -> attempt == 0 ? behind : rotate(behind, 30.0 * sign);
      };
      // This stops at the first accepted spot, so take is called at most ATTEMPTS times.
      if (take.test(foe.add(direction.scale(land)))) return true;
    }
    return false;
  }

  private static Vec3 flat(Vec3 v) {
    Vec3 flat = new Vec3(v.x, 0, v.z);
    // When the spirit is within 0.01 horizontally of the foe there is no usable direction, so +X
    // is used.
    return flat.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : flat.normalize();
  }

  private static Vec3 rotate(Vec3 v, double degrees) {
    double r = Math.toRadians(degrees);
    double c = Math.cos(r), s = Math.sin(r);
    // This rotates in the XZ plane around the vertical axis, and y stays 0.
    return new Vec3(v.x * c - v.z * s, 0, v.x * s + v.z * c);
  }
}

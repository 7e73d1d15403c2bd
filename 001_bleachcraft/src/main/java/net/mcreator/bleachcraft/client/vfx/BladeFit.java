package net.mcreator.bleachcraft.client.vfx;

import java.util.Locale;

import net.minecraft.world.phys.Vec3;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The blade line to draw this frame, from the last two measurements of the held blade. The last
 * measurement is extrapolated ahead by the time since it was taken: the blade keeps turning by the turn
 * between the two measurements and the guard keeps moving by their offset, scaled by elapsed time over
 * the time between them.
 */
final class BladeFit {
  /** Longest gap between two measurements that is still extrapolated. */
  static final double MOTION_SPAN = 1;
  /** Furthest ahead of the last measurement to extrapolate, in measurement steps. */
  static final double MAX_AHEAD = 2;

  private double now;
  private HeldBladeLine.Measured previous, last;
  private HeldBladeLine.Body body;
  /** How the last drawn line was found, for debugging. */
  String debug = "";

  BladeFit at(HeldBladeLine.Body body, HeldBladeLine.Measured measured, double now) {
    this.body = body;
    this.now = now;
    // A null measurement clears both samples, so drawnNow returns null until a new one arrives.
    if (measured == null) {
      last = previous = null;
    } else if (last == null || measured.stamp() > last.stamp()) {
      previous = last;
      last = measured;
    }
    return this;
  }

  /** Guard and tip in world space for this frame, or {@code null} while nothing is measured. */
  Vec3[] drawnNow() {
    if (body == null || last == null) {
      debug = "unmeasured";
      return null;
    }
    Vec3 guard = last.base();
    Vec3 blade = last.tip().subtract(last.base());
    double step = previous == null ? 0 : last.stamp() - previous.stamp();
    double ahead = 0;
    // A gap of zero or longer than MOTION_SPAN is drawn as measured, without extrapolation.
    if (step > 1e-4 && step <= MOTION_SPAN) {
      // Elapsed time in units of the last gap; with a gap of 0.5 and 0.75 since the last sample,
      // ahead is 1.5, capped at 2.
      ahead = Math.clamp((now - last.stamp()) / step, 0, MAX_AHEAD);
      Vec3 before = previous.tip().subtract(previous.base());
      double l0 = before.length(), l1 = blade.length();
      if (l0 > 1e-4 && l1 > 1e-4 && ahead > 0) {
        Quaternionf turn = new Quaternionf().rotationTo(unit(before), unit(blade));
        AxisAngle4f by = new AxisAngle4f(turn);
        Vector3f on = unit(blade).rotate(new Quaternionf(new AxisAngle4f(
          (float) (by.angle * ahead), by.x, by.y, by.z)));
        // The length comes from the last measurement; only the direction is extrapolated.
        blade = new Vec3(on.x * l1, on.y * l1, on.z * l1);
        guard = guard.add(last.base().subtract(previous.base()).scale(ahead));
      }
    }
    debug = String.format(java.util.Locale.ROOT, "age %.3f ahead %.2f", now - last.stamp(), ahead);
    return new Vec3[]{body.toWorld(guard), body.toWorld(guard.add(blade))};
  }

  /**
   * Callers check that the length exceeds 1e-4 first; a zero vector would divide by zero.
   */
  private static Vector3f unit(Vec3 v) {
    double l = v.length();
    return new Vector3f((float) (v.x / l), (float) (v.y / l), (float) (v.z / l));
  }
}

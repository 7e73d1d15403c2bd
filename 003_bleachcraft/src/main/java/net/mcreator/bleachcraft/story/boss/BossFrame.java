package net.mcreator.bleachcraft.story.boss;

import net.minecraft.world.phys.Vec3;

/**
 * Maps authored space (x right, y up, z +south) into the world around a body's position, facing
 * its aim.
 */
public record BossFrame(Vec3 origin, float yaw, double d, double range, double rise) {

    /**
     * The frame for a swing beginning now: compresses the radial axis so the authored reach lands on
     * the real distance (see {@link #point}), and carries the height difference to the aim as the rise.
     */
    public static BossFrame of(Vec3 origin, Vec3 aim, double range) {
        double dx = aim.x - origin.x, dz = aim.z - origin.z, d = Math.sqrt(dx * dx + dz * dz);
        // Too close to the aim for a meaningful bearing: fall back to yaw 0.
        float yaw = d > 0.25 ? (float) Math.toDegrees(Math.atan2(-dx, dz)) : 0f;
        // Distance is floored at 1 and range at 0.5, so point never divides by zero or shrinks the
        // run to nothing.
        return new BossFrame(origin, yaw, Math.max(1, d), Math.max(0.5, range), aim.y - origin.y);
    }

    /**
     * The world position of an authored point.
     *
     * <p>The run up to the authored range compresses onto the real distance; beyond it the point
     * continues at the authored rate. Height does not compress but gains the rise in proportion to
     * how far along the run the point is. Lateral offset is kept as authored.</p>
     */
    public Vec3 point(double x, double y, double z) {
        double ahead = -z;                                  // how far out along the line of fire
        // With range 4 and distance 10, an authored point 2 ahead lands at 5 and one 6 ahead lands
        // at 12.
        double mapped = ahead < 0 ? ahead                  // behind the body stays behind the body
                : ahead <= range ? ahead * d / range       // the run, from chest to blade's end
                : ahead - range + d;                       // off into the distance at the shared rate
        // Rise is added in full at the authored range and beyond it. Points behind the body get
        // none.
        double lifted = y + rise * Math.clamp(ahead / range, 0, 1);
        return origin.add(turn(x, lifted, -mapped));
    }

    /**
     * An authored (x, z) vector rotated into the world around the world Y axis. Authored z runs
     * +south, so authored "forward" is (0, -1) and maps to the body's facing.
     */
    public Vec3 turn(double x, double y, double z) {
        // With yaw 0 this turns by 180 degrees, sending authored forward (0, -1) to world +z,
        // which is where yaw 0 faces.
        double r = Math.toRadians(180.0 - yaw);
        double c = Math.cos(r), s = Math.sin(r);
        return new Vec3(x * c + z * s, y, -x * s + z * c);
    }

    /** An authored heading, in the same yaw convention the body renders by. */
    public float headingYaw(float heading) {
        Vec3 dir = turn(Math.sin(Math.toRadians(heading)), 0, -Math.cos(Math.toRadians(heading)));
        // Heading 0 is authored forward and comes back as the frame's own yaw; headings grow
        // clockwise as seen from above.
        return (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
    }

    /** A channel's world facing, from the aim yaw and the channel's authored turn. */
    public float facing(float labTurn) { return yaw - labTurn; }
}

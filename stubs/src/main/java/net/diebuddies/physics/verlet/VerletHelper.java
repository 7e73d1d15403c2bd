// Stand-in for the host (net.diebuddies.physics.verlet): the members the mods call; not the real library.
package net.diebuddies.physics.verlet;

import org.joml.Vector3d;

public class VerletHelper {
    /** Moves a point inside the box out through the nearest face; false when it was not inside. */
    public boolean movePointOutOfBox(Vector3d point, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        if (point.x <= minX || point.x >= maxX || point.y <= minY || point.y >= maxY || point.z <= minZ || point.z >= maxZ) {
            return false;
        }
        double[] distances = {point.x - minX, maxX - point.x, point.y - minY, maxY - point.y, point.z - minZ, maxZ - point.z};
        int nearest = 0;
        for (int i = 1; i < distances.length; i++) {
            if (distances[i] < distances[nearest]) {
                nearest = i;
            }
        }
        switch (nearest) {
            case 0 -> point.x = minX;
            case 1 -> point.x = maxX;
            case 2 -> point.y = minY;
            case 3 -> point.y = maxY;
            case 4 -> point.z = minZ;
            default -> point.z = maxZ;
        }
        return true;
    }
}

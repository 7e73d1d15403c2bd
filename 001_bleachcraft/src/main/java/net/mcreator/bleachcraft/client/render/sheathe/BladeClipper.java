/*
 * Clips a polygon of textured vertices against a plane, then repackages what is left as runs of
 * four vertices, one run per quad. clip(polygon, maximumY) builds a plane whose signed distance is
 * y minus maximumY, so the side kept is y at or below the limit. The plane overload walks every
 * edge once and keeps the inside vertices plus the crossing points. quads then turns the surviving
 * polygon into quad vertex runs.
 */
package net.mcreator.bleachcraft.client.render.sheathe;

import java.util.ArrayList;
import java.util.List;

final class BladeClipper {
    private BladeClipper() {
    }

    record Vertex(double x, double y, double z, float u, float v) {
        /**
         * Linear interpolation of position and UV: mixFactor 0 gives this vertex and 1 gives next.
         */
        Vertex mix(Vertex next, double mixFactor) {
            return new Vertex(
                    x + (next.x - x) * mixFactor,
                    y + (next.y - y) * mixFactor,
                    z + (next.z - z) * mixFactor,
                    (float) (u + (next.u - u) * mixFactor),
                    (float) (v + (next.v - v) * mixFactor));
        }
    }

    static List<Vertex> clip(List<Vertex> polygon, double maximumY) {
        // An infinite limit cannot cut anything, so the input list itself is returned, not a copy.
        if (polygon.isEmpty() || maximumY == Double.POSITIVE_INFINITY) {
            return polygon;
        }
        return clip(polygon, new Plane(0.0, 1.0, 0.0, -maximumY));
    }

    record Plane(double x, double y, double z, double offset) {
        double distance(Vertex vertex) {
            return x * vertex.x + y * vertex.y + z * vertex.z + offset;
        }
    }

    static List<Vertex> clip(List<Vertex> polygon, Plane plane) {
        if (polygon.isEmpty() || plane == null) {
            return polygon;
        }
        ArrayList<Vertex> clipped = new ArrayList<>(6);
        // Seeding previous with the last vertex makes the loop also handle the closing edge from
        // the last vertex back to the first.
        Vertex previous = polygon.get(polygon.size() - 1);
        for (Vertex current : polygon) {
            double previousDistance = plane.distance(previous);
            double currentDistance = plane.distance(current);
            // A vertex lying exactly on the plane (distance 0) counts as inside.
            boolean previousInside = previousDistance <= 0.0;
            boolean currentInside = currentDistance <= 0.0;
            if (previousInside != currentInside) {
                // The factor is the point where the distance reaches zero along the edge. With
                // previous at distance 2 and current at -1, it is 2 / (2 - (-1)) = 2/3 of the way
                // from previous. The flags differ here, so the two distances can never be equal
                // and the denominator is never zero.
                clipped.add(previous.mix(current, previousDistance / (previousDistance - currentDistance)));
            }
            if (currentInside) {
                clipped.add(current);
            }
            previous = current;
        }
        return clipped;
    }

    static List<Vertex> quads(List<Vertex> polygon) {
        // Fewer than three vertices, as when everything was clipped away, yields no geometry at
        // all.
        if (polygon.size() < 3) {
            return List.of();
        }
        if (polygon.size() == 4) {
            return polygon;
        }

        // Fan-triangulate, emitting each triangle as a quad with a repeated last vertex.
        ArrayList<Vertex> quads = new ArrayList<>();
        // A pentagon v0..v4 emits (v0,v1,v2,v2), (v0,v2,v3,v3) and (v0,v3,v4,v4), which is twelve
        // vertices. A triangle emits one run of four.
        for (int i = 1; i + 1 < polygon.size(); ++i) {
            quads.add(polygon.get(0));
            quads.add(polygon.get(i));
            quads.add(polygon.get(i + 1));
            quads.add(polygon.get(i + 1));
        }
        return quads;
    }
}

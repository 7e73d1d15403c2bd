// Stand-in for the host (net.diebuddies.physics.verlet): the members the mods call; not the real library.
package net.diebuddies.physics.verlet;

import org.joml.Vector2f;

/** A cloth face of four points with their texture coordinates. */
public record VerletQuad(VerletPoint a, VerletPoint b, VerletPoint c, VerletPoint d, Vector2f uvA, Vector2f uvB, Vector2f uvC, Vector2f uvD,
        boolean doubleSided) {
}

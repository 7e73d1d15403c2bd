// Stand-in for the host (net.diebuddies.physics.verlet): the members the mods call; not the real library.
package net.diebuddies.physics.verlet;

/** Keeps two points at a distance. */
public class VerletStick {
    public final VerletPoint a;
    public final VerletPoint b;
    public double length;
    public double halfLength;

    public VerletStick(VerletPoint a, VerletPoint b, double length) {
        this.a = a;
        this.b = b;
        this.length = length;
        this.halfLength = length * 0.5;
    }
}

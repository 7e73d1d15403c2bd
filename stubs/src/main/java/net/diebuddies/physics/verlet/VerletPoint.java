// Stand-in for the host (net.diebuddies.physics.verlet): the members the mods call; not the real library.
package net.diebuddies.physics.verlet;

import org.joml.Vector3d;

/** A simulated point: where it is, where it was a sub-step ago, and the copy handed out after a step. */
public class VerletPoint {
    public final Vector3d position;
    public final Vector3d prevPosition;
    public final Vector3d bufferPosition;
    public boolean locked;
    public final int index;
    /** Where a restricted point is pulled back to, null when free. */
    public Vector3d softRestriction;
    public double restriction;

    public VerletPoint(Vector3d position, boolean locked, int index) {
        this.position = new Vector3d(position);
        this.prevPosition = new Vector3d(position);
        this.bufferPosition = new Vector3d(position);
        this.locked = locked;
        this.index = index;
    }

    /** Pulls the point back toward its rest place by this share each sub-step. */
    public void setRestriction(double restriction) {
        this.restriction = restriction;
        if (this.softRestriction == null) {
            this.softRestriction = new Vector3d(this.position);
        }
    }
}

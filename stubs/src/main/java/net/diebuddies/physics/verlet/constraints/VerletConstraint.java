// Stand-in for the host (net.diebuddies.physics.verlet.constraints): the members the mods call; not the real library.
package net.diebuddies.physics.verlet.constraints;

import net.diebuddies.physics.verlet.VerletSimulation;

/** Told around each step of a simulation, and at each of its sub-steps (alpha runs from 0 to 1 over the step). */
public interface VerletConstraint {
    void updateBefore(double dt, VerletSimulation simulation);

    void preSubStep(double alpha, VerletSimulation simulation);

    void subStep(double alpha, VerletSimulation simulation);

    void updateAfter(double dt, VerletSimulation simulation);
}

// Stand-in for the host (net.diebuddies.physics.verlet.constraints): the members the mods call; not the real library.
package net.diebuddies.physics.verlet.constraints;

public interface VerletConstraint {
}

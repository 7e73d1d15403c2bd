// Stand-in for the host (net.diebuddies.physics.verlet): the members the mods call; not the real library.
package net.diebuddies.physics.verlet;

public class VerletSimulation {
}

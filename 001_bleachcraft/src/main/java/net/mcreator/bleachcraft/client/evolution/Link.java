package net.mcreator.bleachcraft.client.evolution;

/** One tree edge: its rank, the two end points, the bus x, the tint colour, the wave coefficient
 *  and the link family. */
record Link(int rank, int ax, int ay, int busX, int bx, int by, int[] tint, double k, String kind) {
}

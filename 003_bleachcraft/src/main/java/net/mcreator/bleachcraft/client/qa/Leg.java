/*
 * Holds a stage name, a float array named to, and expected strings.
 */
package net.mcreator.bleachcraft.client.qa;

record Leg(String stage, float[] to, String[] expect) {
}

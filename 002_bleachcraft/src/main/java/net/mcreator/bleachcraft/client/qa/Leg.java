/*
 * Holds a named stage, a float array target and an array of expected strings.
 */
package net.mcreator.bleachcraft.client.qa;

record Leg(String stage, float[] to, String[] expect) {}

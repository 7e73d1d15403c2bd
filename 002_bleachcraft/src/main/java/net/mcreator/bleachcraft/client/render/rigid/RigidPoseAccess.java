/*
 * Declares one boolean query, bleachcraft$trustedNormals.
 */
package net.mcreator.bleachcraft.client.render.rigid;

public interface RigidPoseAccess {
	boolean bleachcraft$trustedNormals();
}

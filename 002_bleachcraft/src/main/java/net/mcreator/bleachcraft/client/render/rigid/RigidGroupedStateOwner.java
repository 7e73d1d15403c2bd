/*
 * Declares one hook that closes an implementer's rigid state.
 */
package net.mcreator.bleachcraft.client.render.rigid;

public interface RigidGroupedStateOwner {
	void bleachcraft$closeRigidState();
}

/*
 * Replaces whatever screen is open with a new Hollow Evolution screen; no payload data is passed
 * on.
 */
package net.mcreator.bleachcraft.client.evolution;

import net.minecraft.client.Minecraft;

/** Opens the Hollow Evolution page the server asked for; reached by name from the payload's handler. */
public final class EvolutionPageOpener {
	private EvolutionPageOpener() {
	}

	public static void open() {
		Minecraft.getInstance().gui.setScreen(new HollowEvolutionScreen());
	}
}

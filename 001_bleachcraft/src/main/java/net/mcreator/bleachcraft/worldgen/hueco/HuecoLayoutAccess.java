package net.mcreator.bleachcraft.worldgen.hueco;

/**
 * Access to the Hueco layout held by an object.
 */
public interface HuecoLayoutAccess {
	/**
	 * Returns the layout held by this object.
	 */
	HuecoDensity bleachcraft$getHuecoLayout();
}

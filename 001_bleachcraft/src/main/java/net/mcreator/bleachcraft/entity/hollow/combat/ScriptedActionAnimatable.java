/*
 * Supplies the clip key, sequence, looping flag and clock the controller plays.
 */
package net.mcreator.bleachcraft.entity.hollow.combat;

public interface ScriptedActionAnimatable {

	String animationClip();

	String animationKey();

	int animationSequence();

	boolean animationLooping();

	double animationSeconds(float partialTick);
}

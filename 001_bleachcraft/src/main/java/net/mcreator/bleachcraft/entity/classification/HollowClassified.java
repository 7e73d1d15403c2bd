/*
 * Lets any type expose its hollow classification through one accessor.
 */
package net.mcreator.bleachcraft.entity.classification;

public interface HollowClassified {
	HollowClassification hollowClassification();
}

package net.mcreator.bleachcraft.entity;

/**
 * Marker interface for humanoid-rigged entities.
 */
public interface HumanoidRigEntity {
}

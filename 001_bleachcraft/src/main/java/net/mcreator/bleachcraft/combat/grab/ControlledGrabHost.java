package net.mcreator.bleachcraft.combat.grab;

import net.minecraft.world.phys.Vec3;

/** Entity that can carry a grabbed player as its passenger. */
public interface ControlledGrabHost {
    /**
     * Position the grabbed passenger is held at, interpolated by partialTick.
     */
    Vec3 grabAttachmentPosition(float partialTick);
    boolean isGrabActive();
}

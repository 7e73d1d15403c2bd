/*
 * Mixin accessor that reads PoseStack.Pose's trustedNormals field through RigidPoseAccess. Any
 * pose can be cast to RigidPoseAccess to read the flag.
 */
package net.mcreator.bleachcraft.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.render.rigid.RigidPoseAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads a pose's trusted-normals flag, which the vertex fast path and the retained and rigid face
 * paths consult; applying it makes every pose a {@link RigidPoseAccess}.
 */
@Mixin(PoseStack.Pose.class)
public interface IrisImmediatePoseAccessor extends RigidPoseAccess {
	@Override
	@Accessor("trustedNormals")
	boolean bleachcraft$trustedNormals();
}

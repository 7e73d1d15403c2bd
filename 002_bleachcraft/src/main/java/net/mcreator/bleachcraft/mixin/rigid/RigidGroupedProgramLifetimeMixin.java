/*
 * Attaches an admission State to each vanilla GlProgram and exposes it through the Tracked
 * interface. It drives that State through the program's life. Starting bind group layout setup
 * marks the state started and invalidates cached admission. Finishing setup records the device, GL
 * capabilities and current GLFW context. Closing the program closes the state and invalidates
 * again.
 */
package net.mcreator.bleachcraft.mixin.rigid;

import com.mojang.blaze3d.systems.RenderSystem;

import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedAdmissionCache;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedPrograms;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.mojang.blaze3d.opengl.GlProgram")
public abstract class RigidGroupedProgramLifetimeMixin implements RigidGroupedAdmissionCache.Tracked {
	@Unique
	private final RigidGroupedAdmissionCache.State bleachcraft$admission = new RigidGroupedAdmissionCache.State();

	@Override
	public RigidGroupedAdmissionCache.State bleachcraft$rigidAdmissionState() { return this.bleachcraft$admission; }

	@Inject(method = "setupBindGroupLayouts", at = @At("HEAD"), require = 1, allow = 1)
	private void bleachcraft$layoutStarted(CallbackInfo ci) {
		// Runs at HEAD, so the state is reset and cached admission dropped before the layouts are
		// rebuilt.
		this.bleachcraft$admission.layoutStarted();
		RigidGroupedPrograms.invalidateAdmission(this);
	}

	@Inject(method = "setupBindGroupLayouts", at = @At("RETURN"), require = 1, allow = 1)
	private void bleachcraft$layoutCompleted(CallbackInfo ci) {
		// Captures the device, capabilities and context that are current when
		// setupBindGroupLayouts returns.
		this.bleachcraft$admission.layoutCompleted(RenderSystem.getDevice(), GL.getCapabilities(), GLFW.glfwGetCurrentContext());
	}

	@Inject(method = "close", at = @At("HEAD"), require = 1, allow = 1)
	private void bleachcraft$closed(CallbackInfo ci) {
		// Runs at HEAD of close, before the program's own teardown.
		this.bleachcraft$admission.close();
		RigidGroupedPrograms.invalidateAdmission(this);
	}
}

/*
 * Routes GLFW window creation through the garment context negotiation. The negotiation receives
 * whether either system property requested the garment path, whether the backend is exactly the
 * OpenGL backend class, and whether an early loading screen is present. It also receives a
 * callback that runs vanilla window creation and a setter for the context version hints.
 * Separately, once the backend has set its own window hints, the negotiation may apply its version
 * on OpenGL backends, overriding the backend's choice. Both paths write the GLFW major and minor
 * context version hints through the same helper.
 */
package net.mcreator.bleachcraft.mixin.garment;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.opengl.GlBackend;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.BackendCreationException;
import com.mojang.blaze3d.systems.GpuBackend;

import net.mcreator.bleachcraft.client.render.garment.GarmentGpuContextNegotiation;
import net.neoforged.fml.loading.EarlyLoadingScreenController;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Negotiates the OpenGL context version for the garment GPU path when it is requested via system
 * properties.
 */
@Mixin(Window.class)
abstract class GarmentGpuContextWindowMixin {

   /** Wraps window creation so the negotiation can retry it with other context version hints. */
   @WrapMethod(method = "createGlfwWindow(IILjava/lang/String;JLcom/mojang/blaze3d/systems/GpuBackend;)J")
   private static long bleachcraft$garmentContext(int width, int height, String title, long monitor,
           GpuBackend backend, Operation<Long> original) throws BackendCreationException {
      // Boolean.getBoolean is true only when the property text is "true", ignoring case, for
      // example -Dbleachcraft.garmentGpu=true; an unset property reads false.
      boolean requested = Boolean.getBoolean("bleachcraft.garmentGpu")
              || Boolean.getBoolean("bleachcraft.garmentGpuProof");
      // This is an exact class comparison, so a subclass of GlBackend counts as not OpenGL.
      boolean opengl = backend.getClass() == GlBackend.class;
      return GarmentGpuContextNegotiation.create(requested,
              opengl, EarlyLoadingScreenController.current() != null,
              () -> original.call(width, height, title, monitor, backend),
              GarmentGpuContextWindowMixin::bleachcraft$versionHints);
   }

   /** Applies the negotiated version hints after the backend's own window hints on OpenGL. */
   @WrapOperation(method = "createGlfwWindow(IILjava/lang/String;JLcom/mojang/blaze3d/systems/GpuBackend;)J",
           at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/GpuBackend;setWindowHints()V"),
           require = 1)
   private static void bleachcraft$garmentHints(GpuBackend backend, Operation<Void> original) {
      // The backend's own hints are set first so that anything the negotiation applies afterwards
      // takes precedence.
      original.call(backend);
      if (backend.getClass() == GlBackend.class) {
         GarmentGpuContextNegotiation.afterWindowHints(GarmentGpuContextWindowMixin::bleachcraft$versionHints);
      }
   }

   private static void bleachcraft$versionHints(int major, int minor) {
      GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, major);
      GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, minor);
   }
}

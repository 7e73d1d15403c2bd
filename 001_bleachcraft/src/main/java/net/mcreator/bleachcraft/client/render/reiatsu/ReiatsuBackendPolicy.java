/*
 * Chooses which Reiatsu pipeline set a device gets from its backend name and color-attachment
 * limit.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.systems.DeviceInfo;

/** Backend capability decision for Reiatsu materials. */
public enum ReiatsuBackendPolicy {
	VULKAN_MRT,
	OPENGL_ORDERED,
	UNSUPPORTED;

	public static ReiatsuBackendPolicy select(DeviceInfo device) {
		return select(device.backendName(), device.limits().maxColorAttachments());
	}

	public static ReiatsuBackendPolicy select(String backend, int colorAttachments) {
		// Names match exactly. Vulkan needs four attachments for the MRT targets; Vulkan with
		// three falls to UNSUPPORTED rather than OpenGL.
		if ("Vulkan".equals(backend) && colorAttachments >= 4)
			return VULKAN_MRT;
		if ("OpenGL".equals(backend) && colorAttachments >= 1)
			return OPENGL_ORDERED;
		return UNSUPPORTED;
	}
}

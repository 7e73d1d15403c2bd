/*
 * Runs only on the client. When Iris is loaded, it uses reflection to check that the host's bridge
 * API has the needed members, then installs a fallback Reiatsu render bridge. Only when
 * IrisCompatibility accepts both the Iris version and its API revision does it replace that
 * fallback with an IrisReiatsuBridge and register the related listeners. The flora bulk vertex
 * adapter is added only for one exact Iris and Sodium version pair.
 */
package net.mcreator.bleachcraft.shadercompat;

import com.mojang.logging.LogUtils;

import java.util.Optional;

import net.irisshaders.iris.api.v0.IrisApi;
import net.mcreator.bleachcraft.client.render.flora.FloraVertexBridge;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;

@Mod(value = BleachCraftShaderCompatibility.ID, dist = Dist.CLIENT)
public final class BleachCraftShaderCompatibility {
	public static final String ID = "bleachcraft_shader_compatibility";

	public BleachCraftShaderCompatibility(IEventBus bus) {
		Optional<? extends ModContainer> iris = ModList.get().getModContainerById("iris");
		// Without Iris nothing is installed, so the host keeps whatever bridge it already has.
		if (iris.isEmpty()) return;
		var version = iris.get().getModInfo().getVersion().toString();
		try {
			// Passing false to Class.forName loads the class without running its static
			// initializers. getMethod throws if the public method is absent, and either failure
			// ends setup before any bridge is installed.
			Class.forName("net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge$Provider", false, getClass().getClassLoader())
					.getMethod("waterState");
			Class.forName("net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuColoredLightEngine", false, getClass().getClassLoader())
					.getMethod("radianceSnapshot");
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			LogUtils.getLogger().warn("BleachCraft Shader Compatibility needs BleachCraft bridge API 2 (water transmission); bridge disabled");
			return;
		}
		// The fallback goes in first so that each later early return still leaves a bridge in
		// place. It gets a supplier that asks Iris whether a shader pack is in use.
		ReiatsuRenderBridge.install(new UnsupportedIrisBridge(() -> IrisApi.getInstance().isShaderPackInUse()));
		// Boolean.getBoolean is true only when the system property equals "true". Setting that
		// property keeps the fallback even on a supported Iris version.
		if (!IrisCompatibility.supports(version) || Boolean.getBoolean("bleachcraft.irisBridgeDisabled")) {
			LogUtils.getLogger().warn(
					"BleachCraft Shader Compatibility: Iris {} adapter unavailable; custom Reiatsu draws suppressed while shaderpacks are active",
					version
			);
			return;
		}
		install(bus, version);
	}

	private static void install(IEventBus bus, String version) {
		var apiRevision = IrisApi.getInstance().getMinorApiRevision();
		// The API revision is checked only after the version string passed, and a failure here
		// also leaves the fallback bridge installed.
		if (!IrisCompatibility.supportsApi(version, apiRevision)) {
			LogUtils.getLogger().warn(
					"BleachCraft Shader Compatibility: unreviewed Iris {} / API {}; custom Reiatsu draws suppressed while shaderpacks are active",
					version,
					apiRevision
			);
			return;
		}
		// Reverse depth is chosen once, from the Iris version, when the bridge is built.
		final IrisReiatsuBridge bridge = new IrisReiatsuBridge(IrisCompatibility.usesReverseDepth(version));
		// The static instance is set before the bridge replaces the fallback in
		// ReiatsuRenderBridge.
		IrisReiatsuBridge.instance = bridge;
		ReiatsuRenderBridge.install(bridge);
		installFloraBulk(version);
		GlassDisplayCompatibility.install();
		bridge.register(bus);
		ReiatsuNetworkClientAudit.register(bus);
		FaceEmissiveClientAudit.register(bus);
		LogUtils.getLogger().info("BleachCraft Shader Compatibility installed Iris {} / API {} bridge", version, apiRevision);
	}

	private static void installFloraBulk(String irisVersion) {
		// The Iris version must match this exact string; any other version skips the adapter
		// without logging.
		if (!"1.11.4+mc26.2".equals(irisVersion)) return;
		Optional<? extends ModContainer> sodium = ModList.get().getModContainerById("sodium");
		// Sodium must be present and match exactly; otherwise only an info line is logged.
		if (sodium.isEmpty() || !"0.9.2+mc26.2".equals(sodium.get().getModInfo().getVersion().toString())) {
			LogUtils.getLogger().info("BleachCraft flora bulk vertices require Sodium 0.9.2+mc26.2");
			return;
		}
		try {
			Class.forName(
					"net.mcreator.bleachcraft.client.render.flora.FloraVertexBridge$Provider",
					false,
					BleachCraftShaderCompatibility.class.getClassLoader()
			);
			FloraVertexBridge.install(new FloraSodiumVertexProvider());
			FloraSodiumVertexProvider.markInstalled();
			LogUtils.getLogger().info("BleachCraft flora bulk vertex adapter installed");
		} catch (ClassNotFoundException | LinkageError e) {
			LogUtils.getLogger().warn("BleachCraft flora bulk vertex adapter unavailable", e);
		}
	}
}

/*
 * Runs as a JUnit launcher discovery listener, so its hook fires before any test class is read. It
 * gathers every mixin config named by the mod files found on the test loader and hands all of
 * them, with one side, to MixinLaunch in a single call.
 */
package net.mcreator.bleachcraft;

import java.io.IOException;
import java.util.List;

import net.neoforged.fml.loading.mixin.MixinLaunch;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.junit.platform.launcher.LauncherDiscoveryListener;
import org.junit.platform.launcher.LauncherDiscoveryRequest;

/**
 * Starts the mods' mixins before JUnit reads the test classes, as the host's loader is up before any game class
 * loads: reading a test class's methods loads the host classes they name (a player, a level), and a class loaded
 * before the mixins start keeps none of them. The server start finds them started and goes on; in the client-start
 * tests' JVM ClientStartSession has started them for the client before the client start.
 */
public final class StartBeforeDiscovery implements LauncherDiscoveryListener {
	@Override
	public void launcherDiscoveryStarted(LauncherDiscoveryRequest request) {
		// Boolean.getBoolean is false when the property is unset, so every JVM starts the SERVER
		// side here unless bleachcraft.clientStart is set to true.
		if (!Boolean.getBoolean("bleachcraft.clientStart"))
			startMixins("SERVER");
	}

	/** Starts the mixin configs of the mods on the test classes' loader for the side ("CLIENT" or "SERVER"). */
	public static void startMixins(String side) {
		ClassLoader loader = StartBeforeDiscovery.class.getClassLoader();
		List<String> configs;
		try {
			// All mod files' configs are flattened into one list so they start together. A failed
			// discovery stops the run with an unchecked exception, and no mixins are started.
			configs = ModFileInfo.discover(loader).stream().flatMap(file -> file.getMixinConfigs().stream()).toList();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		MixinLaunch.start(loader, side, configs);
	}
}

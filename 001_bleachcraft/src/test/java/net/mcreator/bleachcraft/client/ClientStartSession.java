/*
 * Hooks the JUnit launcher session so that, in the client-start run only, the CLIENT mixins and
 * then the client host start once, before any test class is discovered.
 */
package net.mcreator.bleachcraft.client;

import net.mcreator.bleachcraft.StartBeforeDiscovery;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * In the client-start test run (the build sets bleachcraft.clientStart), the program's client start runs before the
 * test classes are looked at, as the game is started before its classes load: the classes the tests name then load
 * with the mods' mixins applied. The mixins start first, as reading ClientHost's methods loads the player classes
 * they name.
 */
public final class ClientStartSession implements LauncherSessionListener {
	@Override
	public void launcherSessionOpened(LauncherSession session) {
		// Boolean.getBoolean is true only when the system property reads "true", ignoring case, so
		// any other run opens the session without starting anything.
		if (Boolean.getBoolean("bleachcraft.clientStart")) {
			StartBeforeDiscovery.startMixins("CLIENT");
			ClientHost.get();
		}
	}
}

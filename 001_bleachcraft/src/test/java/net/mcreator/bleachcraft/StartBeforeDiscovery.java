package net.mcreator.bleachcraft;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.fml.loading.mixin.MixinLaunch;

import org.junit.platform.launcher.LauncherDiscoveryListener;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.tomlj.Toml;
import org.tomlj.TomlArray;

/**
 * Starts the mods' mixins before JUnit reads the test classes, as the host's loader is up before any game class
 * loads: reading a test class's methods loads the host classes they name (a player, a level), and a class loaded
 * before the mixins start keeps none of them. The server start finds them started and goes on; in the client-start
 * tests' JVM the client start has run before (ClientStartSession).
 */
public final class StartBeforeDiscovery implements LauncherDiscoveryListener {
	@Override
	public void launcherDiscoveryStarted(LauncherDiscoveryRequest request) {
		if (Boolean.getBoolean("bleachcraft.clientStart"))
			return; // the client start ran already (ClientStartSession) and started them for the client
		ClassLoader loader = getClass().getClassLoader();
		List<String> configs = new ArrayList<>();
		try {
			for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
				try (InputStream in = url.openStream()) {
					TomlArray mixins = Toml.parse(in).getArrayOrEmpty("mixins");
					for (int i = 0; i < mixins.size(); i++)
						configs.add(mixins.getTable(i).getString("config"));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		MixinLaunch.start(loader, "SERVER", configs);
	}
}

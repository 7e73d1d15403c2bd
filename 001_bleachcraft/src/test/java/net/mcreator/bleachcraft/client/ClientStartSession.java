package net.mcreator.bleachcraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.neoforged.fml.loading.mixin.MixinLaunch;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * In the client-start test run (the build sets bleachcraft.clientStart), the program's client start runs before the
 * test classes are looked at, as the game is started before its classes load: the classes the tests name then load
 * with the mods' mixins applied. The mixins start first, as the loader starts them before any game class: loading
 * ClientHost loads the player classes its methods name.
 */
public final class ClientStartSession implements LauncherSessionListener {
	@Override
	public void launcherSessionOpened(LauncherSession session) {
		if (!Boolean.getBoolean("bleachcraft.clientStart"))
			return;
		ClassLoader loader = getClass().getClassLoader();
		try {
			MixinLaunch.start(loader, "CLIENT", ModFileInfo.discover(loader).stream().flatMap(file -> file.getMixinConfigs().stream()).toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		ClientHost.get();
	}
}

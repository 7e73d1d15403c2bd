/*
 * Checks during mod construction whether the companion blocks mod is loaded, and decides what
 * happens when it is not. check passes straight through when the mod is installed. It also lets
 * loading continue with a warning when the jar's properties mark the dependency optional or a skip
 * file exists in the config directory. Otherwise it logs a boxed error built from message and, off
 * the client, queues a loading failure.
 */
package net.mcreator.bleachcraft.dependency;

import java.nio.file.Files;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingException;
import net.neoforged.fml.ModLoadingIssue;
import net.neoforged.fml.event.lifecycle.FMLConstructModEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;

public final class BlocksDependency {

	public static final String MOD_ID = "bleachcraft_blocks";
	public static final String NAME = "BleachCraft: Blocks";
	public static final String DOWNLOAD_URL = "https://www.curseforge.com/minecraft/mc-mods/bleachcraft-rebirth";
	public static final String MIN_VERSION = "1.28.1";

	public static final String SKIP_FILE = "bleachcraft-without-blocks.txt";

	private BlocksDependency() {}

	public static boolean installed() {
		return ModList.get().isLoaded(MOD_ID);
	}

	static boolean skipped() {
		try {
			// Only the file's presence matters, not its contents. A runtime failure while
			// resolving the path counts as not skipped.
			return Files.exists(FMLPaths.CONFIGDIR.get().resolve(SKIP_FILE));
		} catch (RuntimeException unreadable) {
			return false;
		}
	}

	// Jars built with bcBlocksOptional carry blocksOptional=true in their mod properties.
	static boolean optionalBuild(ModContainer container) {
		try {
			// String.valueOf turns a missing property into the text null, so only a value whose
			// text is exactly true passes.
			return "true".equals(String.valueOf(container.getModInfo().getModProperties().get("blocksOptional")));
		} catch (RuntimeException unreadable) {
			return false;
		}
	}

	public static String message() {
		return "\n"
				+ "BleachCraft needs the mod " + NAME + " (" + MOD_ID + " " + MIN_VERSION + " or newer), which is not installed.\n"
				+ "Download " + NAME + " from\n"
				+ DOWNLOAD_URL + "\n"
				+ "and put the jar in the mods folder next to BleachCraft\n"
				+ "(on the server and on every client).\n";
	}

	/**
	 * Returns true whenever loading may go on, whether the mod is installed or its absence is
	 * tolerated, and false when it is missing and not tolerated.
	 */
	public static boolean check(IEventBus modBus, ModContainer container) {
		if (installed()) {
			return true;
		}
		if (optionalBuild(container) || skipped()) {
			// optionalBuild is read again here only to choose the reason text in the warning.
			BleachcraftMod.LOGGER.warn("{} is not installed; running without it ({})", NAME,
					optionalBuild(container)
							? "a jar built with bcBlocksOptional"
							: "config/" + SKIP_FILE + " is present");
			return true;
		}

		BleachcraftMod.LOGGER.error("**************************************************************");
		BleachcraftMod.LOGGER.error("* {} is missing.", NAME);
		// strip removes the leading and trailing newlines so no blank boxed lines are logged.
		for (String line : message().strip().split("\n")) {
			BleachcraftMod.LOGGER.error("* {}", line);
		}
		BleachcraftMod.LOGGER.error("**************************************************************");

		if (FMLLoader.getCurrent().getDist() != Dist.CLIENT) {
			ModLoadingIssue issue = ModLoadingIssue.error(message()).withAffectedMod(container.getModInfo());
			// The exception is thrown when the queued construct work runs, carrying the message as
			// an issue attributed to this mod.
			modBus.addListener(FMLConstructModEvent.class, event -> event.enqueueWork(() -> {
				throw new ModLoadingException(issue);
			}));
		}
		// On the client no loading error is queued here.
		return false;
	}
}

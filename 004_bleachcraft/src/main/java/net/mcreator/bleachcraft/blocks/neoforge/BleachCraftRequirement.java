package net.mcreator.bleachcraft.blocks.neoforge;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingException;
import net.neoforged.fml.ModLoadingIssue;
import net.neoforged.fml.event.lifecycle.FMLConstructModEvent;

import org.slf4j.Logger;

/**
 * Refuses mod loading with an error if the BleachCraft core mod is not installed.
 * Uses plain String ids and the Logger only; nothing here references core-mod classes.
 *
 * Standalone opt-out: set the JVM property {@code bleachcraft_blocks.standalone=true} to load
 * without the core mod.
 */
final class BleachCraftRequirement {
	/** The core BleachCraft mod id whose presence this mod requires. */
	static final String MOD_ID = "bleachcraft";
	/** Display name of the missing requirement, for the error message. */
	static final String NAME = "BleachCraft";
	/** Where to download the core mod. */
	static final String DOWNLOAD_URL = "https://www.curseforge.com/minecraft/mc-mods/bleachcraft-rebirth";
	/** JVM property enabling use without the core mod. */
	static final String STANDALONE_PROPERTY = "bleachcraft_blocks.standalone";

	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Holds only static members and is never instantiated.
	 */
	private BleachCraftRequirement() {
	}

	/** The multi-line explanation used in both the log banner and the loading issue. */
	static String message() {
		// The text block begins with an empty line, so the message starts with a newline; the log
		// loop strips it off before splitting.
		return """

				BleachCraft: Blocks needs BleachCraft (mod id bleachcraft), which is not installed.
				BleachCraft: Blocks is part of BleachCraft and does not work without it.
				Download BleachCraft from
				https://www.curseforge.com/minecraft/mc-mods/bleachcraft-rebirth
				and put its jar in the mods folder next to BleachCraft: Blocks
				(on the server and on every client).
				""";
	}

	/** True when the requirement is met and the mod may load. */
	static boolean check(IEventBus modBus, ModContainer container) {
		// Standalone opt-out: `-Dbleachcraft_blocks.standalone=true` lets the mod load without
		// the core mod.
		if (Boolean.getBoolean(STANDALONE_PROPERTY) || ModList.get().isLoaded(MOD_ID))
			return true;
		LOGGER.error("**************************************************************");
		LOGGER.error("* {} is missing.", NAME);
		// Log the message one line at a time.
		for (String line : message().strip().split("\n"))
			LOGGER.error("* {}", line);
		LOGGER.error("**************************************************************");
		// The same message goes into the loading issue, which is tied to this mod's info so the
		// error names it.
		ModLoadingIssue issue = ModLoadingIssue.error(message()).withAffectedMod(container.getModInfo());
		// Fail mod loading with the issue above during mod construction.
		modBus.addListener(FMLConstructModEvent.class, e -> e.enqueueWork(() -> {
			// The failure is deferred until mod construction runs the enqueued work; at that point
			// this issue is thrown.
			throw new ModLoadingException(issue);
		}));
		// False only means the error is scheduled; loading itself fails later, at construction.
		return false;
	}
}

/*
 * Holds one shared SLF4J logger for the story core; the class itself cannot be instantiated.
 */
package net.mcreator.bleachcraft.story.core;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/** The one logger of the story core: dialogues, their conditions and actions, and the story state. */
public final class StoryLog {
	public static final Logger LOGGER = LogUtils.getLogger();

	private StoryLog() {
	}
}

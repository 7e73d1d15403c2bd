/*
 * Immutable description of one character, plus the Body its entity is placed as and a spawn egg
 * path derived from its id.
 */
package net.mcreator.bleachcraft.story.npc;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.maiden.Maiden;

import org.jspecify.annotations.Nullable;

/**
 * One story character: its id, name and title keys, kind, faction and loyalty to it, look, the
 * body it is placed with, and for a maiden the maiden it follows.
 */
public record StoryNpcDefinition(String id, String nameKey, String titleKey, NpcKind kind, FactionIdentity faction,
		int ownFactionLoyalty, NpcLook look, Body body, @Nullable Maiden maiden) {
	/** The entity a definition is placed as. */
	public enum Body {
		YUME,
		MAIDEN,
		HUMAN
	}

	/** The path of the spawn egg that places this character. */
	public String eggId() {
		// Example: id "example" gives "example_spawn_egg".
		return id + "_spawn_egg";
	}
}

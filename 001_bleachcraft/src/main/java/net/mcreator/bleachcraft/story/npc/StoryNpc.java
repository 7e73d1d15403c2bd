/*
 * Contract that a story character entity fulfils. Its definition supplies the default kind, while
 * the entity keeps owner, visibility and placed state, with owner and placement set together
 * through markPlaced.
 */
package net.mcreator.bleachcraft.story.npc;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * An entity that is a named story character: it carries its definition, can be placed in the world
 * for an owner, and is shown and touched by the rules of its kind and visibility.
 */
public interface StoryNpc {
	/**
	 * Feeds the default npcKind, so it must not return null unless npcKind is overridden.
	 */
	StoryNpcDefinition definition();

	/** The kind comes from the definition unless the entity says otherwise. */
	default NpcKind npcKind() {
		return definition().kind();
	}

	/** The player this NPC was placed for, or null. */
	@Nullable UUID npcOwner();

	NpcVisibility visibility();

	/** True once placed as a permanent story NPC. */
	boolean placed();

	/** Marks the NPC placed at {@code at} for {@code owner}. */
	void markPlaced(Vec3 at, @Nullable UUID owner);
}

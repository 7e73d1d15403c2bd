/*
 * Picks an NPC's visibility from its owner at placement time, then checks each viewer against that
 * owner.
 */
package net.mcreator.bleachcraft.story.npc;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Who is sent a story NPC: everyone, or only the player it was placed for. */
public enum NpcVisibility {
	EVERYONE,
	OWNER_ONLY;

	/** A placement with an owner is private to that owner; one without is public. */
	public static NpcVisibility forPlacement(@Nullable UUID owner) {
		return owner == null ? EVERYONE : OWNER_ONLY;
	}

	/** OWNER_ONLY shows the NPC to its owner alone, so without an owner nobody sees it. */
	public boolean visibleTo(@Nullable UUID owner, @Nullable UUID viewer) {
		// EVERYONE ignores both ids; OWNER_ONLY needs a non-null owner equal to the viewer, so a
		// null viewer never matches.
		return this == EVERYONE || owner != null && owner.equals(viewer);
	}
}

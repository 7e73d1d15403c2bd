package net.mcreator.bleachcraft.story.npc;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Pure decisions about how a story NPC can and cannot be touched, kept free of Minecraft types.
 */
public final class StoryNpcRules
{
	private StoryNpcRules()
	{
	}

	/**
	 * Whether this hit should land at all.
	 *
	 * @param killOrVoid whether the damage is a kill or the void, which always lands
	 */
	public static boolean damageReaches(NpcKind kind, boolean killOrVoid)
	{
		// A kill or the void lands even on an NPC kind that is not damageable, so such an NPC can
		// still be removed that way.
		return killOrVoid || kind.damageable();
	}

	/** Whether a creature is allowed to target this NPC. */
	public static boolean mayBeTargeted(NpcKind kind)
	{
		return kind.targetable();
	}

	/** Whether this NPC moves when something collides with it. */
	public static boolean pushed(NpcKind kind)
	{
		return kind.pushable();
	}

	/**
	 * Whether the NPC is sent to {@code viewer}. A missing visibility counts as everyone.
	 *
	 * @param owner the player who placed it, or {@code null}
	 * @param viewer the player under consideration, or {@code null}
	 */
	public static boolean sentTo(NpcVisibility visibility, @Nullable UUID owner, @Nullable UUID viewer)
	{
		// Null visibility falls back to EVERYONE, so an NPC with no visibility set is never hidden
		// from anyone.
		return (visibility == null ? NpcVisibility.EVERYONE : visibility).visibleTo(owner, viewer);
	}

	/**
	 * Whether a player may interact with one of these.
	 *
	 * <p>The same answer as whether it is sent to them, so a player never deals with an NPC they
	 * cannot see.
	 */
	public static boolean mayInteract(NpcVisibility visibility, @Nullable UUID owner, @Nullable UUID player)
	{
		// Interaction is tied to visibility so the two rules cannot drift apart.
		return sentTo(visibility, owner, player);
	}
}

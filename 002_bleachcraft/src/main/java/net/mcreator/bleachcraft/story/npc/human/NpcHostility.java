package net.mcreator.bleachcraft.story.npc.human;

import net.mcreator.bleachcraft.faction.FactionIdentity;

import org.jspecify.annotations.Nullable;

/**
 * Decides which entities a human NPC treats as hostile, and in which order it picks them.
 *
 * <p>Hostility is three facts: it hurt me recently, it is a hunted Hollow-kind mob, or it is a
 * player whose standing toward my faction is at or below the hostile line. An NPC without a
 * faction is never hostile to players on standing alone.</p>
 */
public final class NpcHostility
{
	/** A player at or below this standing is one I will fight. */
	public static final int HOSTILE_STANDING = -10;

	/** How many ticks after it hurt me a candidate stays hostile. */
	public static final long GRUDGE_TICKS = 400L;

	/**
	 * The candidate, flattened to the facts hostility depends on.
	 */
	public record Candidate(
		boolean self,
		boolean alive,
		boolean player,
		boolean creativeOrSpectator,
		boolean passiveNpc,
		@Nullable FactionIdentity identity,
		boolean huntedMob,
		int loyaltyTowardNpc,
		long ticksSinceItHurtMe) {}

	private NpcHostility() {}

	/**
	 * Is this entity something I will fight right now?
	 *
	 * @param faction my own faction, or null when I have none
	 */
	public static boolean hostile(final FactionIdentity.Faction faction, final Candidate c)
	{
		// These exclusions come first, so even a fresh grudge never makes myself, the dead,
		// creative or spectator players, or passive NPCs hostile.
		if (c.self() || !c.alive() || c.creativeOrSpectator() || c.passiveNpc())
		{
			return false;
		}
		// The grudge window is inclusive, 0 to 400 ticks. A negative count never counts as a
		// grudge.
		if (c.ticksSinceItHurtMe() >= 0L && c.ticksSinceItHurtMe() <= GRUDGE_TICKS)
		{
			// it hurt me recently
			return true;
		}
		// A null identity is read as NONE, so the Hollow test below fails for it.
		final var to = c.identity() == null ? FactionIdentity.NONE : c.identity();
		// Players never qualify through this path, even when flagged as hunted.
		if (!c.player() && c.huntedMob() && to.main() == FactionIdentity.Faction.HOLLOW)
		{
			// a hunted mob of the Hollow faction
			return true;
		}
		// Standing exactly at -10 is already hostile.
		return c.player() && faction != null && c.loyaltyTowardNpc() <= HOSTILE_STANDING;
	}

	/**
	 * Target score, lower first: a fresh grudge scores 1000 below everything else, and distance
	 * breaks the tie.
	 */
	public static double priority(final Candidate c, final double distance)
	{
		final boolean fresh = c.ticksSinceItHurtMe() >= 0L && c.ticksSinceItHurtMe() <= GRUDGE_TICKS;
		// A fresh grudge at distance 5 scores 5, and a stale target at distance 3 scores 1003.
		// Grudges win only while distances stay under 1000.
		return (fresh ? 0 : 1000) + distance;
	}

	/**
	 * Like {@link #priority}, but every non-player scores 2000 higher, so players come first.
	 */
	public static double enemyPriority(final Candidate c, final double distance)
	{
		// A player with no grudge at distance 10 scores 1010, and a non-player with a fresh grudge
		// at distance 2 scores 2002, so the player is picked first.
		return (c.player() ? 0 : 2000) + priority(c, distance);
	}
}

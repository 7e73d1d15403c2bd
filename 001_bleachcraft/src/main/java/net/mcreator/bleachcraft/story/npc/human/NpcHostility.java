package net.mcreator.bleachcraft.story.npc.human;

import net.mcreator.bleachcraft.faction.FactionIdentity;

import org.jspecify.annotations.Nullable;

/**
 * Who an NPC fights, kept free of world state so the rules can be tested on their own.
 */
public final class NpcHostility {
	/** Standing toward the npc at or below which a player is treated as a foe. */
	public static final int HOSTILE_STANDING = -10;

	/** How long, in ticks, whoever last hurt the npc stays a foe. */
	public static final long GRUDGE_TICKS = 400L;

	/**
	 * ticksSinceItHurtMe below zero means no recorded hurt; hostile and priority both treat it
	 * that way.
	 */
	public record Candidate(boolean self, boolean alive, boolean player, boolean creativeOrSpectator,
			boolean passiveNpc, @Nullable FactionIdentity identity, boolean huntedMob,
			int loyaltyTowardNpc, long ticksSinceItHurtMe) {}

	private NpcHostility() {}

	/**
	 * Self, the dead, creative or spectator players and passive NPCs are never foes. Anything else is a foe
	 * if it hurt the npc recently, if it is a hunted hollow mob, or if it is a player whose standing toward
	 * an npc with a faction has fallen to {@link #HOSTILE_STANDING} or below.
	 */
	public static boolean hostile(FactionIdentity.Faction faction, Candidate c) {
		if (c.self() || !c.alive() || c.creativeOrSpectator() || c.passiveNpc()) {
			return false;
		}
		// Whoever hurt the npc within the grudge window is fought, whatever else holds.
		if (c.ticksSinceItHurtMe() >= 0L && c.ticksSinceItHurtMe() <= GRUDGE_TICKS) {
			return true;
		}
		FactionIdentity identity = c.identity() == null ? FactionIdentity.NONE : c.identity();
		// A missing identity counts as NONE; hunted mobs are only fought when they are hollows.
		if (!c.player() && c.huntedMob() && identity.main() == FactionIdentity.Faction.HOLLOW) {
			return true;
		}
		// Players are fought once their standing toward the npc falls low enough.
		return c.player() && faction != null && c.loyaltyTowardNpc() <= HOSTILE_STANDING;
	}

	/**
	 * Targeting priority, lower is better: anyone inside the grudge window comes first, then candidates
	 * are ordered by distance.
	 */
	public static double priority(Candidate c, double distance) {
		boolean grudge = c.ticksSinceItHurtMe() >= 0L && c.ticksSinceItHurtMe() <= GRUDGE_TICKS;
		// The 1000 offset ranks any grudge holder ahead of every candidate without one, as long as
		// distances stay under 1000.
		return (grudge ? 0 : 1000) + distance;
	}
}

/*
 * Picks which boss encounter's music should be playing by scanning nearby mobs on every fifth call
 * to tick and passing the result to one shared latch. On a scan, tick collects every alive,
 * aggressive mob within RANGE that of() classifies, notes each encounter present and the single
 * nearest one, and hands both to State.update. State.update keeps an engaged encounter, otherwise
 * switches to the nearest, otherwise counts its grace down. Between scans the latched encounter is
 * returned unchanged, and a missing level or player clears the latch.
 */
package net.mcreator.bleachcraft.client.audio;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.hollow.DondochakkaEntity;
import net.mcreator.bleachcraft.entity.hollow.PescheEntity;
import net.mcreator.bleachcraft.registry.BleachMusicRegistry;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

final class BossMusic {
	private BossMusic() {}

	/**
	 * Used both to inflate the search box and as a spherical cutoff, so mobs in the box corners
	 * beyond 64 blocks are still dropped.
	 */
	static final double RANGE = 64.0;
	/**
	 * Grace drops by SCAN_INTERVAL per scan, so an unengaged encounter lasts 120 / 5 = 24 scans
	 * before ending.
	 */
	static final int GRACE_TICKS = 120;
	static final int SCAN_INTERVAL = 5;

	enum Encounter {
		NONE(),
		HOLLOW_DUO(new Track(BleachMusicRegistry.Group.HUECO_MUNDO, "principio-de-lucha"), new Track(BleachMusicRegistry.Group.GAME, "battle-ignition")),
		BAWA_BAWA(new Track(BleachMusicRegistry.Group.HUECO_MUNDO, "raw-breath-of-danger"), new Track(BleachMusicRegistry.Group.HUECO_MUNDO, "enemy-unseen")),
		GISELLE(new Track(BleachMusicRegistry.Group.GAME, "shadows-masquerade"), new Track(BleachMusicRegistry.Group.HUECO_MUNDO, "creeping-shadows"), new Track(BleachMusicRegistry.Group.GAME, "dark-2211-tybw-full-orchestra"));

		final Track[] tracks;

		Encounter(Track... tracks) {
			this.tracks = tracks;
		}
	}

	record Track(BleachMusicRegistry.Group group, String name) {
	}

	/**
	 * The first matching check wins, and the Giselle case needs the npc id to match exactly.
	 */
	static Encounter of(Entity entity) {
		if (entity instanceof BawaBawaEntity)
			return Encounter.BAWA_BAWA;
		if (entity instanceof DondochakkaEntity || entity instanceof PescheEntity)
			return Encounter.HOLLOW_DUO;
		if (entity instanceof HumanNpcEntity npc && "giselle_gewelle".equals(npc.npcId()))
			return Encounter.GISELLE;
		return Encounter.NONE;
	}

	/**
	 * Latch for the active encounter: while it stays engaged no other encounter may take over. Once it is no
	 * longer engaged, a grace period runs down before the cue ends.
	 */
	static final class State {
		private Encounter active = Encounter.NONE;
		private int grace;

		/**
		 * Example: active GISELLE, no longer engaged, nearest NONE, so grace goes 120, 115, … and
		 * on the 24th such scan it hits 0 and active becomes NONE. Because of short-circuiting,
		 * grace is only decremented while something is active.
		 */
		Encounter update(Set<Encounter> engaged, Encounter nearest, int elapsed) {
			if (active != Encounter.NONE && engaged.contains(active)) {
				grace = GRACE_TICKS;
			} else if (nearest != Encounter.NONE) {
				// Any nearest encounter replaces an unengaged active one at once, even while its
				// grace is still running.
				active = nearest;
				grace = GRACE_TICKS;
			} else if (active != Encounter.NONE && (grace -= elapsed) <= 0) {
				active = Encounter.NONE;
			}
			return active;
		}

		Encounter active() {
			return active;
		}

		void reset() {
			active = Encounter.NONE;
			grace = 0;
		}
	}

	private static final State STATE = new State();

	private static int scanCountdown;

	static Encounter tick(Minecraft minecraft) {
		Player player = minecraft.player;
		if (minecraft.level == null || player == null) {
			STATE.reset();
			return Encounter.NONE;
		}

		// Pre-decrement means a countdown of 0, as left by reset, drops to -1 and scans
		// immediately. After that it is set to 5, so the next four calls return the latch and the
		// fifth scans.
		if (--scanCountdown > 0)
			return STATE.active();
		scanCountdown = SCAN_INTERVAL;

		Set<Encounter> engaged = EnumSet.noneOf(Encounter.class);
		Encounter nearest = Encounter.NONE;
		double best = Double.MAX_VALUE;
		// The predicate limits the query to classified mobs, and of() is called again below to get
		// each mob's encounter.
		for (Mob mob : minecraft.level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(RANGE),
				entity -> of(entity) != Encounter.NONE)) {
			double distance = mob.distanceToSqr(player);
			if (!mob.isAlive() || !mob.isAggressive() || distance > RANGE * RANGE)
				continue;
			Encounter encounter = of(mob);
			engaged.add(encounter);
			// Strict comparison keeps the first mob found when distances tie.
			if (distance < best) {
				best = distance;
				nearest = encounter;
			}
		}
		// SCAN_INTERVAL calls have passed since the last scan, so that is the elapsed time charged
		// against grace.
		return STATE.update(engaged, nearest, SCAN_INTERVAL);
	}

	/** Clears the latch and forces a rescan on the next tick. */
	static void reset() {
		STATE.reset();
		scanCountdown = 0;
	}

	static Encounter active() {
		return STATE.active();
	}
}

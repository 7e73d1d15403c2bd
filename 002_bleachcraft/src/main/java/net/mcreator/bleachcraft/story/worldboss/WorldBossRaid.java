/*
 * Tracks one world boss fight on the server: a join-ordered map of fighters, the current boss, and
 * the guard state made of fill, openUntil and openCause. Raider damage goes through blow(), which
 * scales it by offense, cuts it while guarded and feeds the break bar; a full bar, a reported boss
 * move or an unstruck tell calls openUp(), which starts an OPEN_TICKS window. The RaidRules hooks
 * let the boss ask whom it may hit, whom to target, where it may land and who sees the bar. Time
 * is always the level's game tick, and open means now is before openUntil.
 */
package net.mcreator.bleachcraft.story.worldboss;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.combat.BossMoveEvents;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaidRules;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One world boss fight: who is in it, what each has dealt, and the boss's guard. The boss stands
 * guarded; raiders' blows reach it at {@link #GUARDED} and fill its break bar, each normalised by
 * the raider's offense so the bar and the health read the same for everyone. A full bar, or a
 * spent or failed big move (Ikka Senjinka's swords spent, the Shukei blade shattered, a Gokei that
 * finds no one), opens the boss for {@link #OPEN_TICKS}: then blows land whole.
 */
public final class WorldBossRaid implements RaidRules {
	/** What a blow on a guarded boss deals, as a share. */
	static final float GUARDED = 0.35F;
	/** Normalised damage that breaks the guard. */
	static final float BREAK = 60.0F;
	/** How long an opening lasts. */
	static final int OPEN_TICKS = 100;
	/** The share of the boss's health a fighter must deal to be credited. */
	static final float CREDIT = 0.02F;

	/** A raider: in the raid now, how long spent inside, and what they dealt. */
	public static final class Fighter {
		/**
		 * Fighter records persist after leaving, so a player who rejoins keeps their earlier dealt
		 * total and inside time.
		 */
		public final UUID id;
		public boolean in;
		public int insideTicks;
		public float dealt;

		Fighter(UUID id) {
			this.id = id;
		}
	}

	private final MinecraftServer server;
	private final ServerLevel level;
	private final WorldBossWall.Zone zone;
	/**
	 * LinkedHashMap keeps join order, which sets the order of inPlayers() and breaks distance ties
	 * in pickTarget().
	 */
	private final Map<UUID, Fighter> fighters = new LinkedHashMap<>();
	private @Nullable HumanNpcEntity boss;
	/**
	 * Running total of normalised blows taken while guarded; reset to 0 by openUp() and by a new
	 * boss.
	 */
	private float fill;
	/**
	 * First game tick at which the boss is guarded again; 0 means no opening has happened yet.
	 */
	private long openUntil;
	private int openCause = WorldBossPayload.CAUSE_NONE;

	public WorldBossRaid(MinecraftServer server, ServerLevel level, WorldBossWall.Zone zone) {
		this.server = server;
		this.level = level;
		this.zone = zone;
	}

	// ---- who is in ---------------------------------------------------------

	public void join(ServerPlayer player) {
		// computeIfAbsent creates a record on first join and only flips in back to true on later
		// joins.
		fighters.computeIfAbsent(player.getUUID(), Fighter::new).in = true;
	}

	public void leave(UUID id) {
		Fighter f = fighters.get(id);
		// Leaving keeps the record so damage credit survives; an unknown id is ignored.
		if (f != null)
			f.in = false;
	}

	public boolean in(UUID id) {
		Fighter f = fighters.get(id);
		return f != null && f.in;
	}

	/** Everyone who ever joined, in or out now. */
	public Collection<Fighter> fighters() {
		// The list is a snapshot, but the Fighter objects in it are the live, mutable records.
		return List.copyOf(fighters.values());
	}

	public @Nullable Fighter fighter(UUID id) {
		return fighters.get(id);
	}

	/** The raiders who are in and online. */
	public List<ServerPlayer> inPlayers() {
		List<ServerPlayer> out = new ArrayList<>();
		for (Fighter f : fighters.values()) {
			// A fighter who is in but offline resolves to null and is left out.
			ServerPlayer player = f.in ? server.getPlayerList().getPlayer(f.id) : null;
			if (player != null)
				out.add(player);
		}
		return out;
	}

	/** The boss the raid fights, or null between spawns; a new boss starts guarded. */
	public void boss(@Nullable HumanNpcEntity npc) {
		// Changing the boss, even to null, clears fill and any opening, so a new boss starts fully
		// guarded.
		boss = npc;
		fill = 0;
		openUntil = 0;
		openCause = WorldBossPayload.CAUSE_NONE;
	}

	/** Whether a fighter dealt enough of the boss's {@code health} to share the reward. */
	public static boolean credited(Fighter f, float health) {
		// For example, with health 500 a fighter needs at least 500 × 0.02 = 10 dealt.
		return f.dealt >= health * CREDIT;
	}

	// ---- the guard ---------------------------------------------------------

	public boolean open(long now) {
		return now < openUntil;
	}

	/** What a raider's blow of {@code amount} deals the boss, given their {@code offense}. */
	public float blow(ServerPlayer player, float amount, double offense, long now) {
		// Blows are divided by offense so raiders of different strength fill the bar alike;
		// offense is floored at 0.001 to avoid dividing by zero.
		float normal = (float) (amount / Math.max(1.0E-3, offense));
		boolean opened = open(now);
		// Example: amount 12 at offense 2 gives normal 6; guarded it deals 6 × 0.35 = 2.1, open it
		// deals the full 6.
		float dealt = opened ? normal : normal * GUARDED;
		if (!opened) {
			// The bar grows by the unreduced normal value, so about ten such blows of 6 reach
			// BREAK 60 and open the boss on the breaking blow.
			fill += normal;
			if (fill >= BREAK)
				openUp(now, WorldBossPayload.CAUSE_BROKEN);
		}
		// Damage from a player with no Fighter record still returns its dealt value but is
		// credited to no one.
		Fighter f = fighters.get(player.getUUID());
		if (f != null)
			f.dealt += dealt;
		return dealt;
	}

	/** A boss move reports in: a spent or failed big move opens it. */
	public void moveEvent(String event) {
		long now = level.getGameTime();
		// Only these three move events open the boss; any other string is ignored.
		switch (event) {
			case BossMoveEvents.IKKA_SPENT -> openUp(now, WorldBossPayload.CAUSE_SWORDS_SPENT);
			case BossMoveEvents.SHUKEI_SHATTERED -> openUp(now, WorldBossPayload.CAUSE_BLADE_SHATTERED);
			case BossMoveEvents.GOKEI_WHIFF -> openUp(now, WorldBossPayload.CAUSE_WHIFF);
			default -> {
			}
		}
	}

	private void openUp(long now, int cause) {
		// Opening empties the bar and restarts the window from now, so a second opening while
		// already open extends it to a full OPEN_TICKS.
		fill = 0;
		openUntil = now + OPEN_TICKS;
		openCause = cause;
		HumanNpcEntity npc = boss;
		// The boss's own opening is started only when it is alive and raidBreakTell(OPEN_TICKS)
		// returns false.
		if (npc != null && npc.isAlive() && !npc.raidBreakTell(OPEN_TICKS))
			npc.raidOpenUp(OPEN_TICKS);
	}

	/** The bar the clients show: none without a boss, the opening while open, else the guard. */
	public int bar(long now) {
		if (boss == null)
			return WorldBossPayload.BAR_NONE;
		// Without a boss no bar is shown; otherwise the bar switches to the opening style while
		// open and back to the guard style after.
		return open(now) ? WorldBossPayload.BAR_OPEN : WorldBossPayload.BAR_WINDOW;
	}

	/** How full the shown bar is: the guard's break, or what is left of the opening. */
	public float barFill() {
		long now = level.getGameTime();
		// Open with 50 ticks left gives 50 / 100 = 0.5; guarded with fill 30 gives 30 / 60 = 0.5,
		// capped at 1.
		return open(now) ? (openUntil - now) / (float) OPEN_TICKS : Math.min(1F, fill / BREAK);
	}

	public int openTicks(long now) {
		// Never negative: once the window has passed this returns 0.
		return (int) Math.max(0, openUntil - now);
	}

	/** Why the boss stands open, or none. */
	public int cause(long now) {
		// A stale cause stays stored after the window ends but is reported as none.
		return open(now) ? openCause : WorldBossPayload.CAUSE_NONE;
	}

	// ---- the boss's hooks --------------------------------------------------

	@Override
	public boolean mayHit(LivingEntity candidate) {
		// Only players who joined, are still in, and stand inside the zone may be hit.
		return candidate instanceof ServerPlayer player && in(player.getUUID()) && zone.inside(player);
	}

	@Override
	public void damaged(HumanNpcEntity self, @Nullable LivingEntity source, float amount) {
		// The blow was weighed in blow(), before it landed.
	}

	@Override
	public int breakWindup(String breakMove, String phase) {
		// The last phase tells its breakers faster.
		return "senkei".equals(phase) ? 14 : 20;
	}

	@Override
	public void tellBegun(HumanNpcEntity self, String move, String word, int delay) {
		// A tell is struck through when it lands; only its end decides anything.
	}

	@Override
	public void tellEnded(HumanNpcEntity self, boolean struck) {
		// A tell that ended without striking anyone opens the boss as a whiff, timed from the
		// boss's own level.
		if (!struck)
			openUp(self.level().getGameTime(), WorldBossPayload.CAUSE_WHIFF);
	}

	/** The nearest raider inside the wall, or null. */
	@Override
	public @Nullable LivingEntity pickTarget(HumanNpcEntity self) {
		ServerPlayer best = null;
		for (ServerPlayer player : inPlayers()) {
			// Dead players, spectators and raiders outside the wall are never chosen.
			if (!player.isAlive() || player.isSpectator() || !zone.inside(player))
				continue;
			// Strict less-than keeps the earlier-joined player on an exact distance tie; squared
			// distance avoids a square root.
			if (best == null || player.distanceToSqr(self) < best.distanceToSqr(self))
				best = player;
		}
		return best;
	}

	/** A landing kept two blocks inside the wall. */
	@Override
	public Vec3 clampLanding(Vec3 proposed) {
		double from = zone.fromWall(proposed.x, proposed.y, proposed.z);
		// A point whose fromWall is below -2 is returned unchanged; anything nearer the wall is
		// pulled in.
		if (from < -2)
			return proposed;
		double dx = proposed.x - zone.x(), dz = proposed.z - zone.z();
		double d = Math.sqrt(dx * dx + dz * dz);
		// keep is the largest allowed horizontal distance from the centre, and never negative for
		// a zone smaller than 2 blocks.
		double keep = Math.max(0, zone.radius() - 2);
		// Example with radius 20 and floor 64: keep 18, a point 25 blocks out moves to 18 along
		// the same direction, and a height of 90 drops to 82; a point at the exact centre has no
		// direction and is returned as is.
		return d < 1.0E-6 ? proposed
				: new Vec3(zone.x() + dx / d * Math.min(d, keep), Math.max(zone.floorY(), Math.min(proposed.y,
						zone.floorY() + keep)), zone.z() + dz / d * Math.min(d, keep));
	}

	@Override
	public List<ServerPlayer> viewers() {
		// The bar is shown to the same raiders who are in and online.
		return inPlayers();
	}
}

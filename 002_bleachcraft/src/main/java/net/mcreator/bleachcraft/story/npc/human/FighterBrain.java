package net.mcreator.bleachcraft.story.npc.human;

import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.story.boss.BossAirWalk;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Shared body of fighting brains: patrol around home, scan for hostiles, break off on leash or
 * stun, and hand the fight itself to subclasses.
 */
abstract class FighterBrain implements HumanNpcBrain {
	static final double LEASH = 32.0;
	static final long PRESSED_TICKS = 100L;
	final HumanNpcEntity npc;
	private final double sight;
	private final double patrolRadius;
	private long patrolWaitUntil;
	private @Nullable Vec3 patrolTo;
	String state = "patrol";

	FighterBrain(HumanNpcEntity npc, double sight, double patrolRadius) {
		this.npc = npc;
		this.sight = sight;
		this.patrolRadius = patrolRadius;
	}

	/** Drop stale targets, look for new ones, then patrol, stand stunned, or fight. */
	@Override
	public final void tick(ServerLevel level, long now) {
		// Stagger grudge cleanup across NPCs by id.
		if ((now + npc.getId()) % 20 == 0) npc.forgetOldGrudges(now);
		LivingEntity target = npc.target();
		// Drop the target once it is no longer hostile, or, unless bound or recently pressed by it,
		// once it is out of sight range or this NPC is past its leash.
		boolean pressed = target != null && holdsWhilePressed() && npc.grudgeWithin(target, PRESSED_TICKS);
		// Loss of hostility always drops the target, even for bound or pressed brains. Range
		// break-off is at 1.6× sight, e.g. sight 20 gives 32 blocks.
		if (target != null && (!npc.hostileTo(target)
				|| (!bound() && !pressed && (npc.distanceTo(target) > sight * 1.6 || fromHome() > leash())))) {
			disengage();
			target = null;
		}
		// Rate-limited sight scan, only while close enough to home.
		if (target == null && (now + npc.getId()) % 10 == 0 && maySearch(now) && fromHome() <= leash() * .75) {
			LivingEntity found = npc.findEnemy(level, sight);
			if (found != null) {
				npc.setTargetEntity(found);
				engaged(level, found, now);
				target = found;
			}
		} else if (target != null && !(target instanceof Player)
				&& npc.enemy()) {
			// An enemy fighting a non-player switches to a player in sight.
			LivingEntity found = (now + npc.getId()) % 10 == 0 && maySearch(now)
					? npc.findEnemy(level, sight) : null;
			if (found instanceof Player) {
				// The old fight is dropped before retargeting so its state does not carry over.
				disengage();
				npc.setTargetEntity(found);
				engaged(level, found, now);
				target = found;
			}
		}
		if (target == null) {
			patrol(level, now);
		} else if (!ownsStuns() && held()) {
			stunned(now);
		} else {
			fight(level, target, now);
		}
		// Air-walk against a living target, if any.
		if (airWalks()) BossAirWalk.tick(npc,
				target != null && target.isAlive() ? target : null);
	}

	/** Brains that handle stuns themselves. */
	boolean ownsStuns() { return false; }

	// --- CC gate: held by hitstun, stagger or hard CC ---

	private boolean held() {
		return CombatControlService
				.isControlled(npc, CombatControlType.HITSTUN)
				|| CombatControlService
				.isControlled(npc, CombatControlType.STAGGER)
				|| CombatControlService.isHardCc(npc);
	}

	/** Held: break off, drop guard, play the stagger once and stand still. */
	private void stunned(long now) {
		breakOff(now);
		if (npc.guarding) npc.stopGuard();
		// The stagger plays only on entering the stun or after another action replaced it, so it
		// does not restart every tick.
		if (!"stunned".equals(state) || npc.actionKind() != 1)
			npc.play(1, "yume_staggered", 10, false);
		state = "stunned";
		npc.stationary();
	}

	/** Interrupt any kendo move and let the brain drop its swing clocks. */
	final void breakOff(long now) {
		if (npc.kendoLive || KendoCaster.moveActive(npc))
			KendoCaster.interrupt(npc);
		// Cleared even when no move was active, so a stale flag cannot persist.
		npc.kendoLive = false;
		// Passing now as the window means no open period; a parry passes a longer one.
		broken(now, now);
	}

	// --- hooks -----------------------------------------------------------------

	/** Hook after a break-off: drop the swing clocks, staying open until {@code openUntil}. */
	void broken(long now, long openUntil) {}

	/** When parried, break off and stay open for a short window. */
	@Override
	public void onAttackDefended(boolean parried) {
		if (!parried) return;
		long now = npc.level().getGameTime();
		breakOff(now);
		// This overrides the zero window set by breakOff with 14 open ticks.
		broken(now, now + 14);
		npc.count("parried");
	}

	/** Whether this brain air-walks toward its target. */
	boolean airWalks() { return true; }

	/** The wander-tick: after a pause, pick a wander point around home and walk to it slowly. */
	void patrol(ServerLevel level, long now) {
		state = "patrol";
		npc.setDrawn(false);
		// The point counts as reached within 1.5 blocks (2.25 squared) or when navigation
		// finishes.
		if (patrolTo != null && (npc.getNavigation().isDone() || npc.position().distanceToSqr(patrolTo) < 2.25)) {
			patrolTo = null;
			// Pause 60 to 119 ticks before the next wander.
			patrolWaitUntil = now + 60 + level.getRandom().nextInt(60);
			npc.getNavigation().stop();
		}
		if (patrolTo == null && now >= patrolWaitUntil) {
			Vec3 home = npc.home();
			double ang = level.getRandom().nextDouble() * Math.PI * 2;
			// The square root spreads points evenly over the disc instead of bunching near home.
			double r = patrolRadius * Math.sqrt(level.getRandom().nextDouble());
			Vec3 wanted = new Vec3(home.x + Math.cos(ang) * r, home.y,
					home.z + Math.sin(ang) * r);
			Vec3 stand = npc.standable(level, wanted);
			// An unreachable or unstandable point retries after 20 ticks.
			if (stand != null && npc.runTo(stand.x, stand.y, stand.z, .75)) patrolTo = stand;
			else patrolWaitUntil = now + 20;
		}
	}

	/** A bound duel boss never breaks off on range. */
	boolean bound() {
		return false;
	}

	/** Does a remembered hit keep the leash from expiring? */
	boolean holdsWhilePressed() {
		return true;
	}

	/** How far from home this brain may fight. */
	double leash() {
		return LEASH;
	}

	/** Distance from home; horizontal only while air-walking. */
	double fromHome() {
		Vec3 home = npc.home();
		// Height is ignored while airborne so altitude does not count toward the leash.
		if (BossAirWalk.airborne(npc)) {
			return Math.hypot(npc.getX() - home.x, npc.getZ() - home.z);
		}
		return npc.position().distanceTo(home);
	}

	/** Drop the fight and the target, then let the brain clean up. */
	void disengage() {
		npc.cancelFight();
		npc.setTargetEntity(null);
		npc.getNavigation().stop();
		// Runs last so subclasses see the fight and target already cleared.
		onDisengage();
	}

	// --- abstract reads --------------------------------------------------------

	abstract void engaged(ServerLevel level, LivingEntity target, long now);

	/** One fight step against the target. */
	abstract void fight(ServerLevel level, LivingEntity target, long now);

	/** Hook called after disengaging. */
	void onDisengage() {}

	/** Gate the sight scan. */
	boolean maySearch(long now) {
		return true;
	}

	/** Take up a hostile attacker as the target if none is held. */
	void takeUp(ServerLevel level, LivingEntity target) {
		// Ignored when a target is already held, or when the attacker is null or not hostile.
		if (npc.target() == null && target != null && npc.hostileTo(target)) {
			npc.setTargetEntity(target);
			engaged(level, target, level.getGameTime());
		}
	}

	@Override
	public void onHurt(ServerLevel level, LivingEntity attacker) {
		takeUp(level, attacker);
	}

	@Override
	public String state() {
		return state;
	}
}

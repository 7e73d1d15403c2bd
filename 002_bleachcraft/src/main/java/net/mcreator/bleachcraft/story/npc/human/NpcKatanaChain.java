/*
 * Runs one NPC's melee combo as a small state machine. A start call picks the weapon set, the
 * chain length and the first slash, then begins it. After that, tick is called once per server
 * tick: it moves the NPC along the clip's root motion, plays the swing sound once, cuts on hit
 * ticks, and either chains to the next slash or ends. The chain is idle whenever slashStart holds
 * Long.MIN_VALUE, which both cancel and the end of a slash restore.
 */
package net.mcreator.bleachcraft.story.npc.human;

import net.mcreator.bleachcraft.ability.NpcZanpakutoCaster;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarFiloDelCero;
import net.mcreator.bleachcraft.ability.arrancar.NpcArrancarCaster;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.MoveScale;
import net.mcreator.bleachcraft.combat.melee.KatanaMelee;
import net.mcreator.bleachcraft.combat.melee.ZanpakutoRootMotion;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/**
 * One NPC's katana slash chain: each slash turns toward the target, follows its clip's root
 * motion, plays its swing sound and cuts on its hit ticks, then chains into the next slash while
 * the target stays close.
 */
final class NpcKatanaChain
{
	/**
	 * Fallback reach for any set that reach() does not list.
	 */
	static final double REACH = 2.9;
	/**
	 * Degrees on either side of strikeYaw that a cut still reaches.
	 */
	static final double HALF_ANGLE = 70.0;
	/**
	 * The chain goes on only while the target is within this horizontal distance, multiplied by
	 * MoveScale. At a scale of 2 that is 8 blocks.
	 */
	static final double CONTINUE = 4.0;

	/** Reach of the greatsword set. */
	static final double GREATSWORD_REACH = 3.45;

	private final HumanNpcEntity npc;
	private KatanaMelee.Set set = KatanaMelee.KATANA;
	/**
	 * Slashes still to start. Each startSlash takes one off.
	 */
	private int left;
	private int slashIndex;
	/**
	 * Last clip tick whose root motion has already been applied, so no step is applied twice.
	 */
	private int motionTick;
	/**
	 * Goes up by at most one per resolveCut call, so one slash with several hit ticks can add more
	 * than one.
	 */
	private int landed;

	/**
	 * Long.MIN_VALUE is the sentinel for "no slash running".
	 */
	private long slashStart = Long.MIN_VALUE;
	private float strikeYaw;
	private boolean sounded;

	NpcKatanaChain(final HumanNpcEntity npc)
	{
		this.npc = npc;
	}

	boolean active()
	{
		return this.slashStart != Long.MIN_VALUE;
	}

	/** How many slashes of the current chain have landed. */
	int landed()
	{
		return this.landed;
	}

	void start(final LivingEntity target, final long now, final int length, final int firstSlash)
	{
		start(target, now, length, firstSlash, KatanaMelee.KATANA);
	}

	void start(
		final LivingEntity target,
		final long now,
		final int length,
		final int firstSlash,
		final KatanaMelee.Set set
	)
	{
		this.set = set;
		// Values below 1 become 1. With length 3, left runs 3→2 on the first slash, and two
		// chained slashes bring it to 0, after which no further chaining happens.
		this.left = Math.max(1, length);
		// floorMod wraps out-of-range values; with 4 slashes, firstSlash -1 becomes 3. The set
		// must hold at least one slash, or this divides by zero.
		this.slashIndex = Math.floorMod(firstSlash, set.slashes().size());
		this.landed = 0;
		startSlash(target, now);
	}

	void cancel()
	{
		this.slashStart = Long.MIN_VALUE;
		this.left = 0;
	}

	boolean tick(final ServerLevel level, final LivingEntity target, final long now, final float damage)
	{
		// The return value tells the caller whether the chain is still running after this tick.
		if (!active()) return false;
		final var slash = set.slashes().get(slashIndex);
		final int elapsed = (int) (now - slashStart);
		// Facing is re-applied each tick so the NPC holds the yaw fixed at slash start instead of
		// tracking a moving target.
		npc.setFacing(strikeYaw);
		advance(slash, elapsed, target);
		// sounded is set even when no swing sound exists, so the lookup happens only once per
		// slash.
		if (!sounded && elapsed >= slash.soundTick())
		{
			sounded = true;
			final var sound = BleachSounds.meleeSwing(slash.sound());
			if (sound != null)
			{
				npc.sound(level, sound.get(), 1.0f, 0.98f + npc.getRandom().nextFloat() * 0.04f);
			}
		}
		if (slash.hitTicks().contains(elapsed))
		{
			resolveCut(level, target, damage);
		}
		// Chaining can begin at chainTicks, before durationTicks ends, so slashes overlap into one
		// another.
		if (left > 0 && elapsed >= slash.chainTicks()
			&& target.isAlive() && npc.horizontalDistance(target) <= CONTINUE * MoveScale.of(npc))
		{
			// The index wraps around the set's slashes.
			slashIndex = (slashIndex + 1) % set.slashes().size();
			startSlash(target, now);
			return true;
		}
		// The slash ran its full length without chaining, so the chain ends.
		if (elapsed >= slash.durationTicks())
		{
			cancel();
			return false;
		}
		return true;
	}

	private void startSlash(final LivingEntity target, final long now)
	{
		final var slash = set.slashes().get(slashIndex);
		npc.stationary();
		strikeYaw = HumanNpcEntity.yawFrom(npc.position(), target.position());
		npc.setFacing(strikeYaw);
		slashStart = now;
		motionTick = 0;
		sounded = false;
		left--;
		// The clip plays for exactly the slash's duration.
		npc.play(2, slash.clip(), slash.durationTicks(), false);
		npc.count("cut");
	}

	private void advance(final KatanaMelee.Slash slash, final int elapsed, final LivingEntity target)
	{
		final var clip = ZanpakutoRootMotion.get(slash.clip());
		// A clip with no root motion data leaves the NPC in place.
		if (clip == null) return;
		final int through = Math.min(elapsed, slash.durationTicks());
		if (through <= motionTick) return;
		// Ticks become seconds at 20 per second. Only the motion between the last applied tick and
		// now is taken.
		final var step = clip.increment(motionTick / 20.0, through / 20.0, strikeYaw);
		motionTick = through;

		final double scale = MoveScale.of(npc);
		Vec3 delta = new Vec3(step.x() * scale, 0, step.z() * scale);
		// keep the root motion from carrying the NPC into the target
		final double room = npc.horizontalDistance(target)
			- (npc.getBbWidth() + target.getBbWidth()) * 0.5 - 0.35 * scale;
		final Vec3 toward = ShinigamiSquadBrain.flat(target.position().subtract(npc.position()), Vec3.ZERO);
		final double ahead = delta.dot(toward);
		if (ahead > 0 && ahead > room)
		{
			// Only the part of the step along toward that goes past room is removed. A negative
			// room removes all forward motion.
			delta = delta.subtract(toward.scale(ahead - Math.max(0, room)));
		}
		// Very small steps are skipped to avoid a pointless move call.
		if (delta.lengthSqr() > 1.0e-8)
		{
			npc.move(MoverType.SELF, delta);
		}
	}

	/**
	 * Horizontal reach per weapon set.
	 */
	static double reach(final KatanaMelee.Set set)
	{
		if (set == KatanaMelee.GREATSWORD) return GREATSWORD_REACH;
		if (set == KatanaMelee.HOZUKI_SPEAR) return 4.5;
		if (set == KatanaMelee.HOZUKI_SPLIT) return 5.5;
		if (set == KatanaMelee.HOZUKI_BANKAI) return 5.0;
		if (set == KatanaMelee.SHINSO_SHIKAI || set == KatanaMelee.SHINSO_BANKAI) return 3.4;
		return REACH;
	}

	private void resolveCut(final net.minecraft.server.level.ServerLevel level, final LivingEntity target, final float damage)
	{
		final double scale = MoveScale.of(npc);
		// The main target is always tried first.
		final boolean hit = cut(level, target, damage, scale);
		if (hit) landed++;
		// at a scaled size the cut also reaches other bodies around the NPC
		if (scale == 1.0) return;
		// The search box is a loose bound, since each body still passes cut's own reach test. A
		// katana at scale 2 searches 2.9·2 + 2 = 7.8 blocks.
		final double reach = reach(set) * scale + 2.0;
		boolean more = false;
		for (final var other : level.getEntitiesOfClass(
			LivingEntity.class, npc.getBoundingBox().inflate(reach, reach, reach),
			e -> e != npc && e != target && e.isAlive() && !e.isSpectator() && npc.kendoMayHit(e)
		))
		{
			more |= cut(level, other, damage, scale);
		}
		// Bystander hits add to landed only when the main target was missed, and only once however
		// many were hit.
		if (more && !hit) landed++;
	}

	/** One blade against one body; true when it actually landed. */
	private boolean cut(final net.minecraft.server.level.ServerLevel level, final LivingEntity target, final float damage, final double scale)
	{
		final var to = target.position().subtract(npc.position());
		// Example: a katana at scale 1 against a 0.6-wide target reaches 2.9 + 0.3 = 3.2.
		// Comparing squared distances avoids a square root.
		double reach = reach(set) * scale + target.getBbWidth() * 0.5;
		if (to.x * to.x + to.z * to.z > reach * reach) return false;
		final float toTarget = HumanNpcEntity.yawFrom(npc.position(), target.position());
		// outside the swing arc, unless the target is right at the NPC
		if (Math.hypot(to.x, to.z) > 0.5 * scale
			&& Math.abs(Mth.wrapDegrees(toTarget - strikeYaw)) > HALF_ANGLE) return false;
		final var box = target.getBoundingBox();
		// The body must overlap a band from 0.3·scale below the NPC's feet to 2.6·scale above
		// them.
		if (box.minY > npc.getY() + 2.6 * scale || box.maxY < npc.getY() - 0.3 * scale) return false;
		if (!npc.hasLineOfSight(target)) return false;
		final float dealt = damage + ArrancarFiloDelCero.bonusDamage(npc);
		final boolean hurt = AbilityHurtSound.muted(
			() -> target.hurtServer(level, npc.damageSources().mobAttack(npc), dealt)
		);
		// When hurtServer reports no damage, no hit count, hook or impact sound follows.
		if (!hurt) return false;
		npc.count("cut_hit");
		NpcZanpakutoCaster.onMeleeHit(npc, target);
		NpcArrancarCaster.onMeleeHit(npc, target);
		level.playSound(null, target.getX(), target.getY(0.6), target.getZ(),
			BleachSounds.KATANA_HIT_IMPACT.get(), SoundSource.HOSTILE, 0.8f, 0.95f + npc.getRandom().nextFloat() * 0.15f);

		return true;
	}
}

package net.mcreator.bleachcraft.story.npc.human;

import net.mcreator.bleachcraft.ability.NpcZanpakutoCaster;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarFiloDelCero;
import net.mcreator.bleachcraft.ability.arrancar.NpcArrancarCaster;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.melee.KatanaMelee;
import net.mcreator.bleachcraft.combat.melee.ZanpakutoRootMotion;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The katana cut, played as a timed sequence of {@link KatanaMelee} slashes. Each slash's displacement
 * comes from its {@link ZanpakutoRootMotion} clip and is integrated here tick by tick.
 *
 * <p>A chain continues into the next slash of the set only while the target is alive and within
 * {@link #CONTINUE}; a miss still plays the whole slash. One slash runs per tick call.
 */
final class NpcKatanaChain {
	/** Reach of a katana cut. */
	static final double REACH = 2.9;
	/**
	 * Half-width in degrees of the cone in front of the locked strike yaw where a cut can land.
	 */
	static final double HALF_ANGLE = 70.0;
	/** Keep flowing while the target is anywhere within this distance, so follow-up cuts don't abort
	 * while the NPC closes in. */
	static final double CONTINUE = 4.0;
	/** Longer reach of the greatsword set. */
	static final double GREATSWORD_REACH = 3.45;

	private final HumanNpcEntity npc;
	private KatanaMelee.Set set = KatanaMelee.KATANA;
	private int left;
	private int slashIndex;
	private int motionTick;
	private int landed;
	private long slashStart = Long.MIN_VALUE;
	/** Yaw locked for the whole cut; the root motion is integrated in this frame. */
	private float strikeYaw;
	private boolean sounded;

	NpcKatanaChain(HumanNpcEntity npc) {
		this.npc = npc;
	}

	boolean active() {
		return slashStart != Long.MIN_VALUE;
	}

	int landed() {
		return landed;
	}

	/** Start a chain of {@code length} cuts at slash {@code firstSlash} against {@code target}. */
	void start(LivingEntity target, long now, int length, int firstSlash) {
		start(target, now, length, firstSlash, KatanaMelee.KATANA);
	}

	/** Start a chain of {@code length} cuts at slash {@code firstSlash} of {@code set} against {@code target}. */
	void start(LivingEntity target, long now, int length, int firstSlash, KatanaMelee.Set set) {
		this.set = set;
		// left counts remaining slashes including the first; startSlash takes one off, so a length
		// of 1 plays one slash and never chains.
		left = Math.max(1, length);
		// floorMod wraps negative or oversized indexes into the set, for example -1 picks the last
		// slash.
		slashIndex = Math.floorMod(firstSlash, set.slashes().size());
		landed = 0;
		startSlash(target, now);
	}

	void cancel() {
		slashStart = Long.MIN_VALUE;
		left = 0;
	}

	/** Advance the active cut; chains into the next cut when the target is still in reach, and reports
	 * whether the chain still owns the npc. */
	boolean tick(ServerLevel level, LivingEntity target, long now, float damage) {
		if (!active()) {
			return false;
		}
		KatanaMelee.Slash slash = set.slashes().get(slashIndex);
		int elapsed = (int) (now - slashStart);
		npc.setFacing(strikeYaw);
		advance(slash, elapsed, target);

		// The swing sound plays once, at the slash's own sound tick.
		if (!sounded && elapsed >= slash.soundTick()) {
			sounded = true;
			DeferredHolder<SoundEvent, SoundEvent> sound = BleachSounds.meleeSwing(slash.sound());
			if (sound != null) {
				npc.sound(level, sound.get(), 1.0F, 0.98F + npc.getRandom().nextFloat() * 0.04F);
			}
		}
		// Hit frames match exact elapsed ticks; a skipped tick call skips that frame's hit.
		if (slash.hitTicks().contains(elapsed)) {
			resolveCut(level, target, damage);
		}

		// Chaining moves to the next slash cyclically, wrapping past the end of the set back to
		// its start.
		if (left > 0 && elapsed >= slash.chainTicks() && target.isAlive()
				&& npc.horizontalDistance(target) <= CONTINUE) {
			slashIndex = (slashIndex + 1) % set.slashes().size();
			startSlash(target, now);
			return true;
		}
		if (elapsed >= slash.durationTicks()) {
			cancel();
			return false;
		}
		return true;
	}

	private void startSlash(LivingEntity target, long now) {
		KatanaMelee.Slash slash = set.slashes().get(slashIndex);
		npc.stationary();
		strikeYaw = HumanNpcEntity.yawFrom(npc.position(), target.position());
		npc.setFacing(strikeYaw);
		slashStart = now;
		motionTick = 0;
		sounded = false;
		left--;
		npc.play(2, slash.clip(), slash.durationTicks(), false);
		npc.count("cut");
	}

	/**
	 * Integrate the cut's own displacement up to {@code elapsed} and apply it horizontally. The part of the
	 * step that heads toward the target is capped so the NPC stops at contact instead of moving into the
	 * target's body.
	 */
	private void advance(KatanaMelee.Slash slash, int elapsed, LivingEntity target) {
		ZanpakutoRootMotion.Clip clip = ZanpakutoRootMotion.get(slash.clip());
		if (clip == null) {
			return;
		}
		// Motion stops at the slash's duration, and motionTick keeps each tick range integrated
		// only once, so repeated calls on the same tick add no movement.
		int through = Math.min(elapsed, slash.durationTicks());
		if (through <= motionTick) {
			return;
		}
		// The clip is sampled in seconds, at 20 ticks per second.
		ZanpakutoRootMotion.Vector step = clip.increment(motionTick / 20.0, through / 20.0, strikeYaw);
		motionTick = through;
		Vec3 delta = new Vec3(step.x(), 0.0, step.z());
		// Gap left before the two bounding boxes come within 0.35 of each other; it can be
		// negative when already overlapping.
		double room = npc.horizontalDistance(target) - (npc.getBbWidth() + target.getBbWidth()) * 0.5 - 0.35;
		Vec3 toward = ShinigamiSquadBrain.flat(target.position().subtract(npc.position()), Vec3.ZERO);
		double ahead = delta.dot(toward);
		// Only the component toward the target is trimmed; sideways or backward motion passes
		// through. If the step heads 1.0 toward the target with 0.4 room, 0.6 is removed.
		if (ahead > 0.0 && ahead > room) {
			delta = delta.subtract(toward.scale(ahead - Math.max(0.0, room)));
		}
		if (delta.lengthSqr() > 1e-08) {
			npc.move(MoverType.SELF, delta);
		}
	}

	private void resolveCut(ServerLevel level, LivingEntity target, float damage) {
		Vec3 to = target.position().subtract(npc.position());
		// Flat distance is measured to the target's near surface and tested against the set's own reach.
		double reach = (set == KatanaMelee.GREATSWORD ? GREATSWORD_REACH : REACH) + target.getBbWidth() * 0.5;
		if (to.x * to.x + to.z * to.z > reach * reach) {
			return;
		}
		float yaw = HumanNpcEntity.yawFrom(npc.position(), target.position());
		// Within 0.5 blocks the yaw to the target is unreliable, so the cone test is skipped.
		if (Math.hypot(to.x, to.z) > 0.5 && Math.abs(Mth.wrapDegrees(yaw - strikeYaw)) > HALF_ANGLE) {
			return;
		}
		AABB box = target.getBoundingBox();
		// Vertical window from 0.3 below the npc's feet to 2.6 above.
		if (box.minY > npc.getY() + 2.6 || box.maxY < npc.getY() - 0.3) {
			return;
		}
		if (!npc.hasLineOfSight(target)) {
			return;
		}
		float dealt = damage + ArrancarFiloDelCero.bonusDamage(npc);
		// The landed/credit counters run only if the hit actually applied.
		boolean hurt = AbilityHurtSound.muted(
				() -> target.hurtServer(level, npc.damageSources().mobAttack(npc), dealt));
		if (!hurt) {
			return;
		}
		landed++;
		npc.count("cut_hit");
		// Cut confirmed: let the ability hooks react to the landed melee hit.
		NpcZanpakutoCaster.onMeleeHit(npc, target);
		NpcArrancarCaster.onMeleeHit(npc, target);
		level.playSound(null, target.getX(), target.getY(0.6), target.getZ(),
				BleachSounds.KATANA_HIT_IMPACT.get(), SoundSource.HOSTILE, 0.8F, 0.95F + npc.getRandom().nextFloat() * 0.15F);
	}
}

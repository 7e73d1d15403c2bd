package net.mcreator.bleachcraft.story.npc.human;

import net.mcreator.bleachcraft.ability.arrancar.ArrancarFiloDelCero;
import net.mcreator.bleachcraft.ability.arrancar.GrimmjowBrawlNpc;
import net.mcreator.bleachcraft.ability.arrancar.NpcArrancarCaster;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Plays ONE {@link MeleeProfile}'s strike sequence as a timed chain — the counterpart of
 * {@link NpcKatanaChain} with the same shape (advance, hit frames, continue gate), but driven by the
 * profile's data: each hit frame's damage multiplier, the step's cooldown and its per-step or per-hit advance.
 */
final class NpcProfileChain {
	private final HumanNpcEntity npc;
	private MeleeProfile profile;
	private int left;
	private int stepIndex;
	private int landed;
	private long stepStart = Long.MIN_VALUE;
	private float strikeYaw;
	/**
	 * Largest hit-frame multiplier of the current profile, used to normalise damage; it is never
	 * zero, because start falls back to 1.
	 */
	private float strongest = 1f;
	/** The current step's per-step advance has been applied once. */
	private boolean advanced;

	NpcProfileChain(HumanNpcEntity npc, MeleeProfile profile) {
		this.npc = npc;
		this.profile = profile;
	}

	boolean active() {
		return stepStart != Long.MIN_VALUE;
	}

	int landed() {
		return landed;
	}

	MeleeProfile profile() {
		return profile;
	}

	/** Hit gate: the profile's own declared reach. */
	double reach() {
		return profile.range();
	}

	/**
	 * Start a {@code length}-step sequence at step {@code first} with {@code profile}, which replaces the
	 * configured one; the caller decides which profile to play.
	 */
	void start(LivingEntity target, long now, int length, int first, MeleeProfile profile) {
		this.profile = profile;
		// Recomputed for each profile; if every multiplier is zero or negative, 1 is used so the
		// damage division stays defined.
		this.strongest = 0f;
		for (MeleeProfile.Step step : profile.steps()) {
			for (MeleeProfile.HitFrame hit : step.hitFrames()) {
				this.strongest = Math.max(this.strongest, hit.multiplier());
			}
		}
		if (this.strongest <= 0f) {
			this.strongest = 1f;
		}
		this.left = Math.max(1, length);
		// Wraps the first step into range; an empty steps list would throw here.
		this.stepIndex = Math.floorMod(first, profile.steps().size());
		this.landed = 0;
		startStep(target, now);
	}

	void cancel() {
		stepStart = Long.MIN_VALUE;
		left = 0;
	}

	/**
	 * Advance the active step; chains into the next step while the target is still in reach. Returns
	 * whether the chain still owns the npc. Damage is scaled by each hit's multiplier relative to the
	 * profile's strongest one, so the strongest hit deals the full {@code damage}.
	 */
	boolean tick(ServerLevel level, LivingEntity target, long now, float damage) {
		if (!active()) {
			return false;
		}
		MeleeProfile.Step step = profile.step(stepIndex);
		MeleeProfile.Animation animation = step.animation(0);
		int elapsed = (int) (now - stepStart);
		npc.setFacing(strikeYaw);

		// The per-step lunge fires once per step at advanceTick, with negative ticks treated as 0.
		if (!advanced && step.advance() > 0.0 && elapsed >= Math.max(0, step.advanceTick())) {
			advanced = true;
			advance(step.advance(), target);
		}
		for (MeleeProfile.HitFrame hit : step.hitFrames()) {
			// Each frame's tick is matched exactly, so a frame is missed if that tick is skipped.
			if (hit.tick() == elapsed) {
				// The first hit frame is skipped here; the per-step advance above already covers it.
				if (step.advanceOnEveryHit() && step.advance() > 0.0 && hit != step.hitFrames().getFirst()) {
					advance(step.advance(), target);
				}
				// With multipliers 0.5 and 2.0 and damage 10, the frames deal 2.5 and 10.
				resolveBlow(level, target, damage * hit.multiplier() / strongest);
			}
		}

		// Assumes every step has at least one hit frame; getLast throws on an empty list.
		int lastHit = step.hitFrames().getLast().tick();
		// The next step never starts before the last hit frame of this one has had its tick.
		int gate = Math.max(lastHit + 1, step.effectiveCooldown(animation.durationTicks()));
		if (left > 0 && elapsed >= gate && target.isAlive()
				&& npc.horizontalDistance(target) <= continueReach()) {
			stepIndex = (stepIndex + 1) % profile.steps().size();
			startStep(target, now);
			return true;
		}
		if (elapsed >= animation.durationTicks()) {
			cancel();
			return false;
		}
		return true;
	}

	/** Distance within which the chain continues: the profile's reach plus 1.5, but at least 4. */
	private double continueReach() {
		// A profile range of 2 gives 4; a range of 3.5 gives 5.
		return Math.max(4.0, profile.range() + 1.5);
	}

	private void startStep(LivingEntity target, long now) {
		MeleeProfile.Animation animation = profile.step(stepIndex).animation(0);
		npc.stationary();
		strikeYaw = HumanNpcEntity.yawFrom(npc.position(), target.position());
		npc.setFacing(strikeYaw);
		stepStart = now;
		advanced = false;
		left--;
		npc.play(2, animation.name(), animation.durationTicks(), false);
		if (profile.family() == MeleeProfile.Family.UNARMED || profile.family() == MeleeProfile.Family.PANTERA) {
			npc.sound((ServerLevel) npc.level(), BleachSounds.SWOOSH.get(), 0.6F, 1.0F + stepIndex * 0.04F);
		}
		npc.count("blow");
	}

	/** The per-step lunge, capped at contact. */
	private void advance(double distance, LivingEntity target) {
		Vec3 forward = Vec3.directionFromRotation(0.0F, strikeYaw);
		double room = npc.horizontalDistance(target) - (npc.getBbWidth() + target.getBbWidth()) * 0.5 - 0.35;
		// The lunge is clamped to the gap before contact and never goes backwards when boxes
		// already overlap.
		double step = Math.min(distance, Math.max(0.0, room));
		if (step > 0.001) {
			npc.move(MoverType.SELF, new Vec3(forward.x * step, 0.0, forward.z * step));
		}
	}

	/** One blow: the profile's cone/height gate, then the damage path every NPC swing shares. */
	private void resolveBlow(ServerLevel level, LivingEntity target, float damage) {
		Vec3 to = target.position().subtract(npc.position());
		// Contact gate measured to the target's near surface, using the profile's own range.
		double reach = profile.range() + target.getBbWidth() * 0.5;
		if (to.x * to.x + to.z * to.z > reach * reach) {
			return;
		}
		float yaw = HumanNpcEntity.yawFrom(npc.position(), target.position());
		if (Math.hypot(to.x, to.z) > 0.5 && Math.abs(Mth.wrapDegrees(yaw - strikeYaw)) > profile.halfAngle()) {
			return;
		}
		AABB box = target.getBoundingBox();
		if (box.minY > npc.getY() + 2.6 || box.maxY < npc.getY() - 0.3) {
			return;
		}
		if (!npc.hasLineOfSight(target)) {
			return;
		}
		float dealt = damage + ArrancarFiloDelCero.bonusDamage(npc);
		boolean hurt = AbilityHurtSound.muted(() -> target.hurtServer(level, npc.damageSources().mobAttack(npc), dealt));
		if (!hurt) {
			return;
		}
		landed++;
		npc.count("blow_hit");
		// The Grimmjow brawl profile reacts to each landed hit of its chain.
		if ("bleachcraft:grimmjow_brawl".equals(profile.id())) {
			GrimmjowBrawlNpc.onChainHit(npc, target, profile.step(stepIndex).animation(0).name());
		}
		NpcArrancarCaster.onMeleeHit(npc, target);
		level.playSound(null, target.getX(), target.getY(0.6), target.getZ(),
				hitSound(), SoundSource.HOSTILE, 0.8F, 0.95F + npc.getRandom().nextFloat() * 0.15F);
	}

	/** Per-family impact cue — punches and claws don't share the cut's metallic ring. */
	private SoundEvent hitSound() {
		return switch (profile.family()) {
			case UNARMED -> SoundEvents.PLAYER_ATTACK_STRONG;
			case PANTERA -> BleachSounds.PANTERA_CLAW_SLASH.get();
			default -> BleachSounds.KATANA_HIT_IMPACT.get();
		};
	}
}

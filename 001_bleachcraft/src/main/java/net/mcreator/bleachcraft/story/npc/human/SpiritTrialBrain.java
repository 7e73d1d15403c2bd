/*
 * Runs one trial opponent per server tick. A kneeling, idle or rooted stage returns early.
 * Otherwise, with the blade drawn, it does the first that applies: finish the running combo step,
 * wait on an active kendo move, blink when far, cast tobikomi in Bankai, rest, charge, or start a
 * new combo. stepStart, combo and comboAt carry a combo across ticks. startStep opens each step
 * and tickStep fires its hit frames, then chains the next step or sets restUntil.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.flashstep.FlashstepEffekseerVfx;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeProfiles;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Spirit trial opponent: flash steps in from range and fights in short katana combos. In the
 * Bankai stage it blinks more often and mixes in kendo moves; once rooted it stands still and
 * once beaten it kneels.
 */
final class SpiritTrialBrain implements HumanNpcBrain {
	/**
	 * A fraction of the target's max health per hit: with power 1 and multiplier 1, a 20-health
	 * target takes 1.0 damage.
	 */
	static final float SWING = 0.050F;
	static final double REACH = 3.0;
	static final double BLINK_FROM = 7.0;

	enum Stage {IDLE, SEARCH, ROOTED, BANKAI, KNEEL}

	private final HumanNpcEntity npc;
	private final PassiveBrain calm;
	Stage stage = Stage.IDLE;
	/** Damage scale for the trial's swings. */
	float power = 1f;

	private final List<Integer> combo = new ArrayList<>();
	private int comboAt;
	/**
	 * Long.MIN_VALUE means no step is in flight; while one is, tick hands every call to tickStep
	 * and makes no other decision.
	 */
	private long stepStart = Long.MIN_VALUE;
	/**
	 * These three are absolute tick deadlines and start at 0, so each is ready at once for any
	 * non-negative tick.
	 */
	private long restUntil;
	private long blinkReady;
	private long kendoReady;
	private String state = "idle";

	SpiritTrialBrain(HumanNpcEntity npc) {
		this.npc = npc;
		this.calm = new PassiveBrain(npc);
	}

	@Override
	public void tick(ServerLevel level, long now) {
		var target = npc.target();
		if (stage == Stage.KNEEL) {
			state = "kneel";
			npc.stationary();
			npc.setShiftKeyDown(true);
			npc.setDrawn(false);
			return;
		}
		// Undoes the crouch that the kneel stage sets.
		npc.setShiftKeyDown(false);
		if (target == null || stage == Stage.IDLE) {
			state = "idle";
			npc.setDrawn(false);
			calm.tick(level, now);
			return;
		}
		if (stage == Stage.ROOTED) {
			// rooted: stand still and keep facing the partner
			state = "rooted";
			npc.stationary();
			npc.face(target);
			return;
		}
		npc.setDrawn(true);
		MeleeProfile chain = MeleeProfiles.get("bleachcraft:katana_combo");
		// Without the registered combo profile the brain stands idle with its blade drawn.
		if (chain == null)
			return;
		if (stepStart != Long.MIN_VALUE) {
			tickStep(level, target, chain, now);
			return;
		}
		// no new decisions while a kendo move is running
		if (KendoCaster.moveActive(npc))
			return;
		double dist = npc.horizontalDistance(target);
		if (dist > BLINK_FROM && now >= blinkReady) {
			blink(level, target);
			// The cooldown advances even when blink finds its landing spot blocked and does not
			// move.
			blinkReady = now + (stage == Stage.BANKAI ? 30 : 40);
			return;
		}
		// Works only in a 3.5 to 9 block window with line of sight; if the cast fails, control
		// falls through to resting or charging.
		if (stage == Stage.BANKAI && now >= kendoReady && dist >= 3.5 && dist <= 9.0 && npc.hasLineOfSight(target)) {
			// tobikomi closes the mid-range gap
			npc.face(target);
			if (KendoCaster.use(npc, "tobikomi")) {
				state = "tobikomi";
				kendoReady = now + 50L;
				return;
			}
		}
		if (now < restUntil) {
			npc.face(target);
			npc.getNavigation().stop();
			return;
		}
		if (dist > REACH) {
			state = "charge";
			npc.turnToward(target, 25f);
			npc.setSprinting(true);
			// Re-paths when navigation is done or on every fifth tick, so the route follows a
			// moving target.
			if (npc.getNavigation().isDone() || now % 5 == 0)
				npc.runTo(target, 1.45);
			return;
		}
		if (stage == Stage.BANKAI && now >= kendoReady && level.getRandom().nextFloat() < 0.35f) {
			// in reach: sometimes a strike or thrust instead of the combo
			npc.face(target);
			String move = level.getRandom().nextBoolean() ? "strike" : "thrust";
			if (KendoCaster.use(npc, move)) {
				state = move;
				kendoReady = now + 40L;
				return;
			}
		}
		// a short 2-3 hit combo, then a breather, then decide again
		combo.clear();
		// Picks 2 or 3 steps, capped by the profile's combo length and never below 1. A profile of
		// 2 steps with a draw of 3 gives 2.
		int length = Math.max(1, Math.min(chain.comboLength(), 2 + level.getRandom().nextInt(2)));
		for (int i = 0; i < length; i++)
			combo.add(i);
		comboAt = 0;
		startStep(level, target, chain, now);
	}

	private void startStep(ServerLevel level, LivingEntity target, MeleeProfile chain, long now) {
		int idx = combo.get(comboAt);
		MeleeProfile.Animation clip = chain.step(idx).animation(0);
		npc.stationary();
		npc.face(target);
		stepStart = now;
		state = "swing_" + (idx + 1);
		npc.play(2, clip.name(), clip.durationTicks(), false);
		npc.sound(level, BleachSounds.SWOOSH.get(), 0.7f, 0.95f + idx * 0.05f);
	}

	private void tickStep(ServerLevel level, LivingEntity target, MeleeProfile chain, long now) {
		int idx = combo.get(comboAt);
		MeleeProfile.Step step = chain.step(idx);
		// Hit frames fire only on an exact tick match, so each frame lands once as long as tick
		// runs every server tick.
		int t = (int) (now - stepStart);
		if (t < step.firstHitTick())
			npc.turnToward(target, 30f);
		for (MeleeProfile.HitFrame frame : step.hitFrames())
			if (frame.tick() == t)
				swing(level, target, frame.multiplier());
		if (t < step.animation(0).durationTicks())
			return;
		stepStart = Long.MIN_VALUE;
		comboAt++;
		// The combo also ends early once the target is more than 4 blocks away. The rest then
		// lasts 6 to 13 ticks in Bankai and 10 to 17 otherwise.
		if (comboAt >= combo.size() || npc.horizontalDistance(target) > 4.0) {
			combo.clear();
			restUntil = now + (stage == Stage.BANKAI ? 6 : 10) + level.getRandom().nextInt(8);
			return;
		}
		startStep(level, target, chain, now);
	}

	private void swing(ServerLevel level, LivingEntity target, float multiplier) {
		Vec3 to = target.position().subtract(npc.position());
		float toward = HumanNpcEntity.yawFrom(npc.position(), target.position());
		// The width passed is half the target's bounding width plus 0.6; a swing outside this
		// check deals nothing.
		if (!HakudaBrain.lands(to.x, to.z, target.getBbWidth() * 0.5 + 0.6000000000000001, toward, npc.getYRot()))
			return;
		// damage is a fraction of the partner's max health
		float damage = SWING * power * multiplier * target.getMaxHealth();
		boolean hit = AbilityHurtSound.muted(() -> target.hurtServer(level, npc.damageSources().mobAttack(npc), damage));
		// The hit counter and the sweep sound follow only when hurtServer reports that damage went
		// through.
		if (!hit)
			return;
		npc.count("spirit_hit");
		level.playSound(null, target.getX(), target.getY(0.6), target.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
				SoundSource.HOSTILE, 0.9f, 1.0f);
	}

	private void blink(ServerLevel level, LivingEntity target) {
		// The landing spot is 2 blocks from the target on the NPC's side. If the two stand on the
		// same spot, the direction falls back to +z to avoid normalizing a zero vector.
		Vec3 approach = new Vec3(npc.getX() - target.getX(), 0, npc.getZ() - target.getZ());
		approach = approach.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : approach.normalize();
		Vec3 spot = target.position().add(approach.scale(2.0));
		AABB box = npc.getDimensions(npc.getPose()).makeBoundingBox(spot);
		if (!level.noCollision(npc, box))
			return;
		FlashstepEffekseerVfx.emitDashStart(npc, spot.subtract(npc.position()), FlashstepEffekseerVfx.Style.SHUNPO);
		npc.teleportTo(spot.x, spot.y, spot.z);
		npc.face(target);
		state = "flashstep";
	}

	@Override
	public String state() {
		return state;
	}
}

/*
 * Per-tick decision making for a trial spirit NPC, chosen by the package-private stage field.
 * KNEEL is checked first and plays the yield animation. SEARCH hands control to a lazily built
 * SpiritShikaiFight, ROOTED stands still facing the partner, and IDLE (or no partner) defers to
 * PassiveBrain. The remaining stage runs its own melee loop: flashstep when far, kendo moves, a
 * rest gap, charging, then a combo. The combo state (combo, comboAt, stepStart) is shared between
 * that loop and the fight, which drives it through startCombo, searchStep, stepping and busyUntil.
 * A stage change is noticed by comparing stage with fightStage.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.NpcZanpakutoCaster;
import net.mcreator.bleachcraft.ability.flashstep.FlashstepEffekseerVfx;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.shinso.ShinsoUtils;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.FlashPath;
import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeProfiles;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.arcs.inner.SpiritIdentity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * 試練で相手をするスピリットの頭脳。段階（待機・探索・静止・卍解・土下座）ごとに振る舞いを切り替える。
 * 探索段階は {@link SpiritShikaiFight} に任せ、それ以外の戦闘段階は自前で間を詰めて連撃を振る。
 */
final class SpiritTrialBrain implements HumanNpcBrain {

	enum Stage { IDLE, SEARCH, ROOTED, BANKAI, KNEEL }

	/**
	 * Written from outside this class. tick notices a change on its next run because the value
	 * differs from fightStage.
	 */
	Stage stage = Stage.IDLE;

	/** 最大HPに掛ける一振りの割合 */
	static final float SWING = 0.05F;

	/** 一振りの最低ダメージ（power 倍前） */
	static final float MIN_SWING = 3.0F;

	/** 剣術の動作が終わる刻 */
	private long busyUntil;

	/**
	 * Horizontal distance at or below which the combo starts instead of charging.
	 */
	static final double REACH = 3.0;

	/**
	 * Horizontal distance above which a flashstep is tried, at most once every 30 ticks.
	 */
	static final double BLINK_FROM = 7.0;

	/** 探索段階の連撃の最低段数 */
	static final int SEARCH_COMBO_MIN = 3;

	private final HumanNpcEntity npc;
	private final PassiveBrain calm;
	/**
	 * Multiplies every swing's damage, including the MIN_SWING floor.
	 */
	float power = 1.0F;
	/**
	 * Holds step indices 0..length-1 into the melee profile. comboAt is the position of the
	 * current step.
	 */
	private final List<Integer> combo = new ArrayList<>();
	private int comboAt;
	/**
	 * Long.MIN_VALUE means no step is in progress, and stepping() tests for it.
	 */
	private long stepStart = Long.MIN_VALUE;
	/** 次の連撃構え直しまでの継ぎ目 */
	private long restUntil;
	private long blinkReady;
	private long kendoReady;
	/**
	 * The label returned by state(), reset on each path through tick.
	 */
	private String state = "idle";
	/** 探索段階の戦闘 */
	private @Nullable SpiritShikaiFight fight;
	/** 探索戦闘へ渡す卍解の元素 */
	private SpiritIdentity.@Nullable BankaiKit element;
	/**
	 * The last stage handled by stageChanged. Setting it to null forces another pass.
	 */
	private Stage fightStage = Stage.IDLE;
	/** 探索段階の相手のキャッシュ */
	private final SpiritFoeCache<LivingEntity> foes = new SpiritFoeCache<>();
	/**
	 * Long.MIN_VALUE means the kneel has not started since the last time KNEEL was left.
	 */
	private long kneelStart = Long.MIN_VALUE;
	static final int KNEEL_TICKS = 23;
	static final int KNEEL_LOOP_TICKS = 80;

	SpiritTrialBrain(HumanNpcEntity npc) {
		this.npc = npc;
		this.calm = new PassiveBrain(npc);
	}

	@Override
	public void tick(ServerLevel level, long now) {
		// Runs before any stage logic, so the old fight is reset before the new stage acts.
		if (stage != fightStage) stageChanged(level);
		// 土下座は全段階に優先する
		if (stage == Stage.KNEEL) {
			state = "kneel";
			npc.stationary();
			npc.setDrawn(false);
			// The first kneel tick plays the one-shot yield. KNEEL_TICKS later the loop starts,
			// and the action-name check stops it restarting every tick.
			if (kneelStart == Long.MIN_VALUE) {
				kneelStart = now;
				npc.play(1, "kneel_yield", KNEEL_TICKS, false);
			} else if (now - kneelStart >= KNEEL_TICKS && !"kneel_yield_loop".equals(npc.actionName())) {
				npc.play(1, "kneel_yield_loop", KNEEL_LOOP_TICKS, true);
			}
			return;
		}
		// Leaving KNEEL clears the marker and stops the animation, so a later kneel replays the
		// one-shot.
		if (kneelStart != Long.MIN_VALUE) {
			kneelStart = Long.MIN_VALUE;
			npc.stopAction();
		}
		// 探索段階は専用の戦闘に任せる
		if (stage == Stage.SEARCH) {
			searchTick(level, now);
			return;
		}
		LivingEntity partner = npc.target();
		if (stage == Stage.ROOTED) {
			// 動かず、相手の方を向いて待つ
			state = "rooted";
			npc.stationary();
			if (partner != null) npc.face(partner);
			return;
		}
		if (partner == null || stage == Stage.IDLE) {
			// 相手が居ないか待機段階なら刀を納めて平時の振る舞いへ
			state = "idle";
			npc.setDrawn(false);
			calm.tick(level, now);
			return;
		}
		npc.setDrawn(true);
		// 振りの途中なら振り切るまで他の判断を挟まない
		MeleeProfile chain = chainProfile();
		if (chain == null) return;
		// A step already under way takes priority over distance and kendo choices.
		if (stepStart != Long.MIN_VALUE) {
			tickStep(level, partner, chain, now);
			return;
		}
		if (KendoCaster.moveActive(npc) || now < busyUntil) {
			npc.face(partner);
			return;
		}
		// Cleared once the kendo move and busy window are over. It is set to true only around
		// KendoCaster.use and stays true after a successful use.
		npc.kendoLive = false;
		double distance = npc.horizontalDistance(partner);
		// A successful blink starts the 30-tick cooldown, and so does a blink whose landing spot
		// was blocked.
		if (distance > BLINK_FROM && now >= blinkReady) {
			blink(level, partner);
			blinkReady = now + 30;
			return;
		}
		// 卍解は中距離で相手が見えていれば飛び込み斬りで間を詰める
		if (stage == Stage.BANKAI && now >= kendoReady && distance >= 3.5 && distance <= 9.0 && npc.hasLineOfSight(partner)) {
			npc.face(partner);
			npc.kendoLive = true;
			if (KendoCaster.use(npc, "tobikomi")) {
				state = "tobikomi";
				kendoReady = now + 50;
				return;
			}
			npc.kendoLive = false;
		}
		// The rest gap set after a finished combo. The NPC holds position and keeps facing the
		// partner.
		if (now < restUntil) {
			npc.face(partner);
			npc.getNavigation().stop();
			return;
		}
		// 距離を詰める
		if (distance > REACH) {
			state = "charge";
			npc.turnToward(partner, 25);
			npc.setSprinting(true);
			// Repaths every 5 game ticks or once navigation finishes, rather than on every tick.
			if (npc.getNavigation().isDone() || now % 5 == 0) npc.runTo(partner, 1.45);
			return;
		}
		// 卍解は間合いの中で 35% の確率で連撃の代わりに剣術を出す
		if (stage == Stage.BANKAI && now >= kendoReady && level.getRandom().nextFloat() < 0.35F) {
			npc.face(partner);
			String probe = level.getRandom().nextBoolean() ? "strike" : "thrust";
			npc.kendoLive = true;
			if (KendoCaster.use(npc, probe)) {
				state = probe;
				kendoReady = now + 40;
				return;
			}
			npc.kendoLive = false;
		}
		startCombo(level, partner, now);
	}

	private void searchTick(ServerLevel level, long now) {
		LivingEntity partner = target(now);
		if (partner == null) {
			state = "idle";
			npc.setDrawn(false);
			if (fight != null) fight.reset(level);
			calm.tick(level, now);
			return;
		}
		npc.setDrawn(true);
		if (fight == null) {
			// The fight captures element when it is built. A later element() call only reaches a
			// fight rebuilt after stageChanged.
			fight = new SpiritShikaiFight(npc, this, element, level.getRandom()::nextDouble, now);
		}
		fight.tick(level, partner, now);
		state = fight.state();
	}

	/** 探索段階の相手。生きて同じワールドに居るものをキャッシュ経由で取る（{@link #foe}） */
	private @Nullable LivingEntity target(long now) {
		// The cache is given a filter (alive and in the NPC's level) and npc::target as the source
		// of fresh targets.
		return foes.get(now, t -> t.isAlive() && t.level() == npc.level(), npc::target);
	}

	/** 段階が替わったら探索戦闘と相手のキャッシュを捨てる */
	private void stageChanged(ServerLevel level) {
		if (fight != null) fight.reset(level);
		fight = null;
		foes.clear();
		fightStage = stage;
	}

	/** 次の tick で段階変更の処理をやり直させる */
	void stageSet() {
		// null never equals a stage, so the next tick calls stageChanged even if stage is
		// unchanged.
		fightStage = null;
	}

	void element(SpiritIdentity.BankaiKit element) {
		this.element = element;
	}

	boolean stepping() {
		return stepStart != Long.MIN_VALUE;
	}

	/** 剣術の動作が終わる刻。この間は次の手を出さない */
	long busyUntil() {
		return busyUntil;
	}

	boolean aimLocked() {
		return stage == Stage.SEARCH && fight != null && fight.aimLocked();
	}

	@Override
	public boolean holdsPitch() {
		return stage == Stage.SEARCH && fight != null && fight.holdsPitch();
	}

	/** 探索段階だけ相手の最大HPに応じて術のダメージを縮める */
	@Override
	public float abilityDamageScale() {
		// Before any fight exists, 20 is passed as the foe's maximum health.
		return stage == Stage.SEARCH ? SpiritSearchDamage.abilityScale(fight == null ? 20 : fight.foeMax()) : 1F;
	}

	/** キャッシュ済みの相手。未設定なら null */
	@Nullable LivingEntity foe() {
		return foes.cached();
	}

	/** 被弾を探索戦闘へ伝える。SEARCH 以外は false */
	boolean onBlow(long now) {
		if (stage == Stage.SEARCH && fight != null) {
			fight.onBlow(now);
			return true;
		}
		return false;
	}

	/** 相手の鬼道詠唱を探索戦闘へ伝える。相手以外の術者は無視する */
	void onKidoCast(LivingEntity caster, long now) {
		// The caster is compared by identity with the cached foe.
		if (stage == Stage.SEARCH && fight != null && caster == foes.cached()) fight.onKidoCast(now);
	}

	void startCombo(ServerLevel level, LivingEntity partner, long now) {
		MeleeProfile chain = chainProfile();
		if (chain == null) return;
		// 段数は探索中 3、それ以外 2 に 0〜1 を足し、譜の長さを上限とする
		combo.clear();
		// Search gives 3 or 4 steps and other stages give 2 or 3, capped by the profile's combo
		// length and never below 1. For a profile of length 3 and a search roll of 1, min(3, 4) =
		// 3.
		int length = Math.max(1, Math.min(chain.comboLength(), (stage == Stage.SEARCH ? SEARCH_COMBO_MIN : 2) + level.getRandom().nextInt(2)));
		for (int i = 0; i < length; i++) combo.add(i);
		comboAt = 0;
		startStep(level, partner, chain, now);
	}

	/** 探索戦闘から連撃の一歩を進める */
	void searchStep(ServerLevel level, LivingEntity partner, long now) {
		MeleeProfile chain = chainProfile();
		// A missing profile or an empty combo clears the step state, so the fight never indexes an
		// empty list.
		if (chain == null || combo.isEmpty()) {
			abortStep();
			return;
		}
		tickStep(level, partner, chain, now);
	}

	/** 握っている刀の形態に合わせた連撃譜 */
	private @Nullable MeleeProfile chainProfile() {
		// A held shinso decides the profile before the zanpakuto form is looked at.
		if (ShinsoUtils.isHolding(npc)) {
			return MeleeProfiles.get(ShinsoUtils.isHoldingBankai(npc)
					? "bleachcraft:shinso_bankai" : "bleachcraft:shinso_shikai");
		}
		MeleeProfile profile = switch (NpcZanpakutoCaster.form(npc)) {
			case "bankai" -> MeleeProfiles.hozukimaru(true, false);
			case "split" -> MeleeProfiles.hozukimaru(false, true);
			case "spear" -> MeleeProfiles.hozukimaru(false, false);
			default -> MeleeProfiles.get("bleachcraft:katana_combo"); // 形態なしは刀
		};
		return profile;
	}

	void abortStep() {
		stepStart = Long.MIN_VALUE;
		combo.clear();
	}

	private void startStep(ServerLevel level, LivingEntity partner, MeleeProfile chain, long now) {
		int index = combo.get(comboAt);
		MeleeProfile.Animation clip = chain.step(index).animation(0);
		npc.stationary();
		npc.face(partner);
		stepStart = now;
		state = "swing_" + (index + 1);
		npc.play(2, clip.name(), clip.durationTicks(), false);
		// Pitch rises 0.05 per step: index 2 plays at 1.05.
		npc.sound(level, BleachSounds.SWOOSH.get(), 0.7F, 0.95F + index * 0.05F);
	}

	private void tickStep(ServerLevel level, LivingEntity partner, MeleeProfile chain, long now) {
		int index = combo.get(comboAt);
		MeleeProfile.Step step = chain.step(index);
		// Hit frames fire only when elapsed equals their tick exactly, so a tick on which this
		// method is not called skips that frame.
		int elapsed = (int) (now - stepStart);
		// The NPC tracks the partner only until the first hit, then commits to its facing.
		if (elapsed < step.firstHitTick()) npc.turnToward(partner, 30);
		for (MeleeProfile.HitFrame frame : step.hitFrames()) {
			if (frame.tick() == elapsed) swing(level, partner, frame.multiplier());
		}
		boolean search = stage == Stage.SEARCH && fight != null;
		if (elapsed < step.animation(0).durationTicks()) {
			// 最後の当たりを過ぎたら探索戦闘が譲れと言えば振りを切り上げる
			if (search && elapsed > lastHit(step) && fight.yieldsStep(partner, now)) abortStep();
			return;
		}
		stepStart = Long.MIN_VALUE;
		comboAt++;
		// A follow-up step needs combo left, the partner within 4.0 horizontally and, in search,
		// no yield from the fight.
		if (comboAt < combo.size() && npc.horizontalDistance(partner) <= 4.0
				&& (!search || !fight.yieldsStep(partner, now))) {
			startStep(level, partner, chain, now);
			return;
		}
		combo.clear();
		if (search) {
			fight.comboEnded(now);
		} else {
			// Outside search the next combo waits 6 to 13 ticks. In search, timing is left to
			// comboEnded.
			restUntil = now + 6 + level.getRandom().nextInt(8);
		}
	}

	/**
	 * Returns 0 for a step with no hit frames, so any elapsed tick above 0 counts as past it.
	 */
	private static int lastHit(MeleeProfile.Step step) {
		int last = 0;
		for (MeleeProfile.HitFrame frame : step.hitFrames()) last = Math.max(last, frame.tick());
		return last;
	}

	private void swing(ServerLevel level, LivingEntity partner, float multiplier) {
		Vec3 to = partner.position().subtract(npc.position());
		float yaw = HumanNpcEntity.yawFrom(npc.position(), partner.position());
		// The reach allowance is half the partner's width plus 0.6, tested against the NPC's
		// current yaw.
		if (!HakudaBrain.lands(to.x, to.z, partner.getBbWidth() * 0.5 + 0.6000000000000001, yaw, npc.getYRot())) return;
		// Outside search, the damage is the larger of 3·power and 0.05·power·multiplier·maxHealth.
		// With power 1 and multiplier 1, a 20-health partner takes 3 and a 200-health partner
		// takes 10.
		float damage = stage == Stage.SEARCH ? SpiritSearchDamage.cut(power, multiplier, partner.getMaxHealth())
				: Math.max(MIN_SWING * power, SWING * power * multiplier * partner.getMaxHealth());
		// The hurt sound is muted for this call. A rejected hit skips both the counter and the
		// sweep sound.
		boolean hurt = AbilityHurtSound.muted(() -> partner.hurtServer(level, npc.damageSources().mobAttack(npc), damage));
		if (!hurt) return;
		npc.count("spirit_hit");
		level.playSound(null, partner.getX(), partner.getY(0.6), partner.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
				SoundSource.HOSTILE, 0.9F, 1.0F);
	}

	/** 相手の手前 2 ブロック（こちら側）へ瞬歩する。着地点が塞がっているか相手が見えなければ何もしない */
	private void blink(ServerLevel level, LivingEntity partner) {
		Vec3 flat = new Vec3(npc.getX() - partner.getX(), 0, npc.getZ() - partner.getZ());
		// The direction runs from the partner toward the NPC. If the two overlap, +Z is used.
		flat = flat.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : flat.normalize();
		Vec3 spot = partner.position().add(flat.scale(2.0));
		AABB box = npc.getDimensions(npc.getPose()).makeBoundingBox(spot);
		// The blink needs a landing box free of collisions and a clear view from the spot to the
		// partner.
		if (level.noCollision(npc, box) && FlashPath.sees(level, npc, spot, partner)) {
			FlashstepEffekseerVfx.emitDashStart(npc, spot.subtract(npc.position()), FlashstepEffekseerVfx.Style.SHUNPO);
			npc.teleportTo(spot.x, spot.y, spot.z);
			npc.face(partner);
			state = "flashstep";
		}
	}

	@Override
	public String state() {
		return state;
	}

	@Override
	public void onKendoClip(int ticks) {
		// Takes the max, so a shorter clip never cuts an existing busy window short.
		busyUntil = Math.max(busyUntil, npc.level().getGameTime() + ticks);
	}
}

/*
 * Drives an NPC during a spirit trial according to a stage set from outside this class. KNEEL
 * crouches with the blade sheathed, IDLE or a missing target hands the tick to a PassiveBrain, and
 * ROOTED stands facing the target. The remaining stages fight with a two- or three-step katana
 * combo from a melee profile and a shunpo blink when the target is far; BANKAI adds kendo moves
 * and shortens cooldowns. Tick timestamps hold an in-progress swing, the kendo clip lock,
 * post-combo rest and the blink and kendo cooldowns.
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
 * Мозг испытания духа: серии катаной по цели и шунпо к ней издалека. На стадии BANKAI — ещё приёмы
 * кендо, короче паузы и чаще шунпо.
 */
final class SpiritTrialBrain implements HumanNpcBrain {

    /** Доля максимального здоровья цели за удар (с множителем кадра). */
    static final float SWING = 0.05F;
    /** Нижняя граница урона за удар. */
    static final float MIN_SWING = 3.0F;
    /**
     * Range for starting a combo; a combo keeps going up to REACH + 1, and 0.6 of it widens the
     * hit tolerance.
     */
    static final double REACH = 3.0;
    /**
     * Beyond this horizontal distance a blink is tried whenever its cooldown allows.
     */
    static final double BLINK_FROM = 7.0;

    private final HumanNpcEntity npc;
    private final PassiveBrain calm;

    enum Stage { IDLE, SEARCH, ROOTED, BANKAI, KNEEL }

    /**
     * Nothing in this class changes the stage; it is only read here.
     */
    Stage stage = Stage.IDLE;
    /**
     * Scales both the damage floor and the health-based damage.
     */
    float power = 1F;

    /**
     * Indices of the profile steps in the current combo, played in order from comboAt.
     */
    private final List<Integer> combo = new ArrayList<>();
    private int comboAt;
    /**
     * Long.MIN_VALUE means no swing is in progress; any other value is the tick the current step
     * began.
     */
    private long stepStart = Long.MIN_VALUE, busyUntil;
    private long restUntil, blinkReady, kendoReady;
    private String state = "idle";

    SpiritTrialBrain(HumanNpcEntity npc) {
        this.npc = npc;
        calm = new PassiveBrain(npc);
    }

    @Override
    public void tick(ServerLevel level, long now) {
        LivingEntity target = npc.target();

        // Kneeling is checked before the target, so it overrides every other behaviour even with
        // no target.
        if (stage == Stage.KNEEL) {
            state = "kneel";
            npc.stationary();
            npc.setShiftKeyDown(true);
            npc.setDrawn(false);
            return;
        }

        npc.setShiftKeyDown(false);
        if (target == null || stage == Stage.IDLE) {
            state = "idle";
            npc.setDrawn(false);
            calm.tick(level, now);
            return;
        }

        // Стадия ROOTED — не бьёт, стоит и смотрит на цель.
        if (stage == Stage.ROOTED) {
            state = "rooted";
            npc.stationary();
            npc.face(target);
            return;
        }

        npc.setDrawn(true);
        MeleeProfile chain = MeleeProfiles.get("bleachcraft:katana_combo");
        // If the katana profile is not registered, the NPC only draws and does nothing else this
        // tick.
        if (chain == null) return;

        // A swing in progress skips every other decision until its clip ends.
        if (stepStart != Long.MIN_VALUE) {
            tickStep(level, target, chain, now);
            return;
        }
        if (KendoCaster.moveActive(npc) || now < busyUntil) {
            npc.face(target);
            return;
        }
        // kendoLive is set only around a KendoCaster.use call and cleared again here or whenever
        // that call fails.
        npc.kendoLive = false;

        double distance = npc.horizontalDistance(target);

        // Цель далеко — шунпо к ней.
        if (distance > BLINK_FROM && now >= blinkReady) {
            blink(level, target);
            // The cooldown is spent even if blink found no free spot: 30 ticks in BANKAI, 40
            // otherwise.
            blinkReady = now + (stage == Stage.BANKAI ? 30 : 40);
            return;
        }

        // На BANKAI со средней дистанции — выпад tobikomi, если цель видна.
        if (stage == Stage.BANKAI && now >= kendoReady && distance >= 3.5 && distance <= 9.0
                && npc.hasLineOfSight(target)) {
            npc.face(target);
            npc.kendoLive = true;
            if (KendoCaster.use(npc, "tobikomi")) {
                state = "tobikomi";
                kendoReady = now + 50L;
                return;
            }
            npc.kendoLive = false;
        }

        if (now < restUntil) {
            // Передышка после серии.
            npc.face(target);
            npc.getNavigation().stop();
            return;
        }

        if (distance > REACH) {
            state = "charge";
            npc.turnToward(target, 25F);
            npc.setSprinting(true);
            // The path is refreshed when navigation finishes or every fifth tick while charging.
            if (npc.getNavigation().isDone() || now % 5L == 0L) npc.runTo(target, 1.45);
            return;
        }

        // На BANKAI вблизи — иногда strike или thrust вместо серии.
        if (stage == Stage.BANKAI && now >= kendoReady && level.getRandom().nextFloat() < 0.35F) {
            npc.face(target);
            String move = level.getRandom().nextBoolean() ? "strike" : "thrust";
            npc.kendoLive = true;
            if (KendoCaster.use(npc, move)) {
                state = move;
                kendoReady = now + 40L;
                return;
            }
            npc.kendoLive = false;
        }

        combo.clear();
        // Length is 2 or 3 at random, capped by the profile's combo length and never below 1; with
        // comboLength 2 a roll of 3 gives 2.
        int length = Math.max(1, Math.min(chain.comboLength(), 2 + level.getRandom().nextInt(2)));
        for (int i = 0; i < length; i++) combo.add(i);
        comboAt = 0;
        startStep(level, target, chain, now);
    }

    private void startStep(ServerLevel level, LivingEntity target, MeleeProfile chain, long now) {
        int index = combo.get(comboAt);
        MeleeProfile.Animation clip = chain.step(index).animation(0);
        npc.stationary();
        npc.face(target);
        stepStart = now;
        state = "swing_" + (index + 1);
        npc.play(2, clip.name(), clip.durationTicks(), false);
        // Pitch rises 0.05 per step: 0.95, 1.0, 1.05.
        npc.sound(level, BleachSounds.SWOOSH.get(), 0.7F, 0.95F + index * 0.05F);
    }

    private void tickStep(ServerLevel level, LivingEntity target, MeleeProfile chain, long now) {
        int index = combo.get(comboAt);
        MeleeProfile.Step step = chain.step(index);
        int elapsed = (int) (now - stepStart);

        // The NPC tracks the target only until the first hit tick, then keeps its heading, so a
        // target that moves aside can avoid the hit.
        if (elapsed < step.firstHitTick()) npc.turnToward(target, 30F);

        for (MeleeProfile.HitFrame frame : step.hitFrames()) {
            // A hit frame fires only on the tick where elapsed exactly equals its tick.
            if (frame.tick() == elapsed) swing(level, target, frame.multiplier());
        }
        if (elapsed < step.animation(0).durationTicks()) return;

        stepStart = Long.MIN_VALUE;
        comboAt++;
        // The next step starts only if steps remain and the target is within REACH + 1 (4 blocks);
        // otherwise the combo ends and the NPC rests.
        if (comboAt < combo.size() && npc.horizontalDistance(target) <= REACH + 1) {
            startStep(level, target, chain, now);
            return;
        }
        combo.clear();
        // Rest lasts 6 to 13 ticks in BANKAI and 10 to 17 otherwise.
        restUntil = now + (stage == Stage.BANKAI ? 6 : 10) + level.getRandom().nextInt(8);
    }

    private void swing(ServerLevel level, LivingEntity target, float multiplier) {
        Vec3 toTarget = target.position().subtract(npc.position());
        float toYaw = HumanNpcEntity.yawFrom(npc.position(), target.position());
        // The hit test takes the target's half width plus 0.6 as tolerance against the NPC's
        // current yaw; a miss deals no damage.
        if (!HakudaBrain.lands(toTarget.x, toTarget.z,
                target.getBbWidth() * 0.5 + REACH * 0.2, toYaw, npc.getYRot())) return;

        // At power 1 and multiplier 1, a 20-health target takes max(3, 1) = 3 and a 200-health
        // target takes 10.
        float damage = Math.max(MIN_SWING * power, SWING * power * multiplier * target.getMaxHealth());
        // Урон без стандартного звука попадания; свой звук взмаха — ниже.
        if (!AbilityHurtSound.muted(() -> target.hurtServer(level, npc.damageSources().mobAttack(npc), damage))) return;
        npc.count("spirit_hit");
        level.playSound(null, target.getX(), target.getY(0.6), target.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 0.9F, 1F);
    }

    /** Шунпо на 2 блока от цели со своей стороны. Не влезает по коллизии — остаёмся на месте. */
    private void blink(ServerLevel level, LivingEntity target) {
        Vec3 away = new Vec3(npc.getX() - target.getX(), 0, npc.getZ() - target.getZ());
        // When the NPC stands on the target, +Z replaces the zero vector, which cannot be
        // normalized.
        away = away.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : away.normalize();
        Vec3 spot = target.position().add(away.scale(2.0));

        AABB box = npc.getDimensions(npc.getPose()).makeBoundingBox(spot);
        // The NPC's own box is tested at the landing spot; if it collides, the blink is skipped
        // with no effect or teleport.
        if (!level.noCollision(npc, box)) return;

        FlashstepEffekseerVfx.emitDashStart(npc, spot.subtract(npc.position()), FlashstepEffekseerVfx.Style.SHUNPO);
        npc.teleportTo(spot.x, spot.y, spot.z);
        npc.face(target);
        state = "flashstep";
    }

    @Override
    public String state() {
        return state;
    }

    /** Приём кендо занимает мозг на время своего клипа. */
    @Override
    public void onKendoClip(int ticks) {
        // The later of the existing lock and the new clip end is kept, so a shorter clip cannot
        // cut a longer lock.
        busyUntil = Math.max(busyUntil, npc.level().getGameTime() + ticks);
    }
}

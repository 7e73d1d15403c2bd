package net.mcreator.bleachcraft.ability.kendo;

import java.util.List;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.KendoSlashVfx;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Basic 2-part combo: a first cut, then a second cut that follows unless the player feints. */
public final class KendoStrike {

    private KendoStrike() {}

    private static final double REI_COST = 8.0D;
    private static final double BASE_DAMAGE = 4.0D;
    /** Ticks after the press before the second cut starts; also the feint window. */
    static final int SECOND_SWING_DELAY_TICKS = 9;
    private static final double CONE_RANGE_BASE = 2.0D;
    private static final double CONE_HALF_ANGLE_DEG = 35.0D;
    /** Scale breakpoints. Kendo 5 -> 1x, 30 -> 2x, 60+ -> 4x, linear between. */
    private static final double KENDO_MIN = 5.0D;
    private static final double KENDO_MID = 30.0D;
    private static final double KENDO_MAX = 60.0D;
    /** Animation clip ids. */
    static final String CLIP_CUT_1 = "kendo_strike_1";
    static final String CLIP_CUT_2 = "kendo_strike_2";
    static final String CLIP_FEINT = "kendo_strike_feint";
    /** Clip lengths and the tick at which each cut lands; the slash VFX fires on the contact tick. */
    static final int CUT_1_CLIP_TICKS = 13;
    static final int CUT_2_CLIP_TICKS = 15;
    static final int FEINT_CLIP_TICKS = 10;
    static final int CUT_1_CONTACT_TICKS = 4;
    static final int CUT_2_CONTACT_TICKS = 3;
    /** Cut 2 cannot start before this; the feint clip is not played earlier either. */
    static final int FEINT_EARLIEST_TICKS = SECOND_SWING_DELAY_TICKS;
    /** Cut-1 sound plays this many ticks before its contact tick. */
    static final int CUT_SOUND_LEAD_TICKS = 3;
    private static final String NBT_STRIKE_PENDING = "bc_kendo_strike_pending";
    private static final String NBT_STRIKE_EXPIRE = "bc_kendo_strike_expire";
    private static final String NBT_STRIKE_CANCEL = "bc_kendo_strike_cancel";
    private static final String NBT_STRIKE_START = "bc_kendo_strike_start";
    /** Random pitch spread applied to strike sounds. */
    static final float STRIKE_SOUND_PITCH_JITTER = 0.025F;

    public static boolean tryUse(LivingEntity player) {
        if (player == null) return false;
        if (!(player.level() instanceof ServerLevel level)) return false;
        // Rei is spent before anything is scheduled; on failure nothing plays and no window opens.
        if (!KendoCaster.spendRei(player, REI_COST)) return false;

        // 1st swing now; 2nd swing follows unless a feint arrives inside the window.
        markFeintWindow(player, SECOND_SWING_DELAY_TICKS);
        playClip(player, CLIP_CUT_1, CUT_1_CLIP_TICKS);

        // Lead the cut-1 sound ahead of its contact tick.
        KendoScheduler.runLater(level, CUT_1_CONTACT_TICKS - CUT_SOUND_LEAD_TICKS,
                () -> { if (!canContinue(player, level)) return;
                        playStrikeSound(player, BleachSounds.KENDO_STRIKE_CUT_1); });

        // Match the slash VFX + hit to the clip's contact frame.
        KendoScheduler.runLater(level, CUT_1_CONTACT_TICKS,
                () -> { if (!canContinue(player, level)) return; doSlash(player, -48.13f, false); });

        // Cut 2 starts FEINT_EARLIEST_TICKS after the press unless it was feinted or the window expired.
        KendoScheduler.runLater(level, FEINT_EARLIEST_TICKS, () -> {
            // The window was already cleared, so this task has nothing to do.
            if (!isFeintPending(player)) return;
            if (wasFeintedOrExpired(player) || !canContinue(player, level)) {
                clearFeintWindow(player);
                return;
            }
            // Cleared before cut 2 plays so a feint arriving afterwards is a no-op.
            clearFeintWindow(player);
            playClip(player, CLIP_CUT_2, CUT_2_CLIP_TICKS);
            playStrikeSound(player, BleachSounds.KENDO_STRIKE_CUT_2);
            KendoScheduler.runLater(level, CUT_2_CONTACT_TICKS,
                    () -> { if (!canContinue(player, level)) return; doSlash(player, -131.87f, true); });
        });
        return true;
    }

    /**
     * Feint request: cancels the pending second cut and plays the feint clip, no earlier than when cut 2
     * would have started. No-op once the window is over.
     */
    public static void serverRequestFeint(ServerPlayer player) {
        if (player == null) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        if (!isFeintPending(player)) return;
        CompoundTag pd = player.getPersistentData();
        long now = level.getGameTime();
        // Rejects feints past expiry and repeat feints in the same window.
        if (now > getLong(pd, NBT_STRIKE_EXPIRE) || getBoolean(pd, NBT_STRIKE_CANCEL)) return;
        pd.putBoolean(NBT_STRIKE_CANCEL, true);
        // Example: press at tick 100, feint at 104 gives 100 + 9 - 104 = 5 ticks of wait; a feint
        // at 109 plays at once.
        long delay = feintClipDelay(getLong(pd, NBT_STRIKE_START), now);
        if (delay <= 0L) {
            playFeint(player);
        } else {
            // Narrowing is fine since the delay is at most FEINT_EARLIEST_TICKS.
            KendoScheduler.runLater(level, (int) delay, () -> {
                if (canContinue(player, level)) playFeint(player);
            });
        }
    }

    /** Ticks to wait before playing the feint clip so it starts when cut 2 would have; 0 if it should play now. */
    static long feintClipDelay(long startTime, long feintTime) {
        return Math.max(0, startTime + FEINT_EARLIEST_TICKS - feintTime);
    }

    // Tiny wrappers onto the shared KendoCaster toolkit.

    private static boolean canContinue(LivingEntity player, ServerLevel level) {
        return KendoCaster.canContinue(player, level);
    }

    private static void playClip(LivingEntity player, String id, int lengthTicks) {
        KendoCaster.playClip(player, id, lengthTicks);
    }

    /** Plays the feint clip and its sound. */
    private static void playFeint(LivingEntity player) {
        playClip(player, CLIP_FEINT, FEINT_CLIP_TICKS);
        playStrikeSound(player, BleachSounds.KENDO_STRIKE_FEINT);
    }

    /** Fraction of the Kendo size boost applied to the slash VFX (1 = full; 0 = none). */
    private static final double ANIM_SCALE_STRENGTH = 0.45D;

    /** Visual scale for the slash VFX: only part of the size boost is applied. */
    static float visualScale(double scale) {
        // Scales below 1 clamp to 1. Example: scale 4 gives 1 + 3 * 0.45 = 2.35.
        return (float) (1.0D + (Math.max(1.0D, scale) - 1.0D) * ANIM_SCALE_STRENGTH);
    }

    private static void doSlash(LivingEntity player, float relX, boolean mirror) {
        double size = computeKendoSizeScale(player);
        KendoSlashVfx.emit(player, relX, visualScale(size), mirror);
        // Waza bonus is added on top of the clamped base damage, so the total is not re-clamped.
        float damage = computeKendoDamage(player) + KendoPassives.wazaDamage(player);
        hitCone(player, damage, size);
    }

    private static float computeKendoDamage(LivingEntity player) {
        // Zanjutsu bonus may lower damage, but never below 0.
        return (float) Math.max(0.0D, BASE_DAMAGE + KendoCaster.zanjutsuBonus(player));
    }

    private static double getKendo(LivingEntity player) {
        return KendoCaster.kendoStat(player);
    }

    private static double computeKendoSizeScale(LivingEntity player) {
        return sizeScaleFor(getKendo(player));
    }

    /** Piecewise (linear segments between the breakpoints). */
    static double sizeScaleFor(double kendo) {
        // Example: kendo 17.5 gives 1.5x; 45 gives 3x; at or below 5 always 1x.
        if (kendo <= KENDO_MIN) return 1.0D;
        if (kendo >= KENDO_MAX) return 4.0D;
        if (kendo <= KENDO_MID) {
            return 1.0D + (1.0D / (KENDO_MID - KENDO_MIN)) * (kendo - KENDO_MIN);  // 1x -> 2x
        } else {
            return 2.0D + (kendo - KENDO_MID) * (2.0D / (KENDO_MAX - KENDO_MID));  // 2x -> 4x
        }
    }

    /** Plays the sound at eye height with slight pitch jitter; skipped if the sound is not bound. */
    private static void playStrikeSound(LivingEntity player, DeferredHolder<SoundEvent, SoundEvent> sound) {
        if (!(player.level() instanceof ServerLevel level)) return;
        if (!sound.isBound()) return;
        // Pitch lies in [0.975, 1.025).
        float pitch = 1.0f + (player.getRandom().nextFloat() * 2.0f - 1.0f) * STRIKE_SOUND_PITCH_JITTER;
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                sound.get(), SoundSource.PLAYERS, 1.0f, pitch);
    }

    private static void hitCone(LivingEntity player, float damage, double scale) {
        if (!(player.level() instanceof ServerLevel level)) return;
        Vec3 eye = player.getEyePosition(1);
        Vec3 look = player.getLookAngle().normalize();
        // This cosine is not used here; inCone recomputes it.
        double cosHalf = Math.cos(Math.toRadians(CONE_HALF_ANGLE_DEG));
        // Cone reach + lateral size scale with Kendo; the angle does not.
        double range = CONE_RANGE_BASE * scale;
        // The broad-phase box is pushed half the range along the horizontal look so its far edge
        // roughly reaches the cone tip; the vertical inflate stays at 1.
        AABB aabb = player.getBoundingBox()
                .inflate(range, 1.0D, range)
                .move(look.x * (range * 0.5), 0.0D, look.z * (range * 0.5));
        for (LivingEntity t : CombatGeometry.livingEntities(level, player, aabb,
                e -> e != player && e.isAlive() && !e.isSpectator())) {
            // Precise cone test on each target's hit boxes; the AABB only pre-filters candidates.
            if (!inCone(KendoHitGeometry.boxes(t), eye, look, range)) continue;
            // Damage is routed through the shared caster.
            boolean applied = KendoCaster.hurt(player, t, level, damage);
            // Knockback and Waza on-hit apply only if the shared caster actually dealt damage.
            if (applied) {
                Vec3 knock = look.scale(0.35D);
                t.setDeltaMovement(t.getDeltaMovement().add(knock.x, 0.10D, knock.z));
                // Forces the velocity change to be synced to clients.
                t.hurtMarked = true;
                // Empowered Waza on-hit effect.
                KendoPassives.wazaHit(player, t, KendoPassives.contact(player, t));
            }
        }
    }

    /** True if any of the target's boxes lies inside the cone. */
    static boolean inCone(List<BawaBox> boxes, Vec3 eye, Vec3 look, double range) {
        return KendoHitGeometry.cone(boxes, eye, look.normalize(), range, Math.cos(Math.toRadians(CONE_HALF_ANGLE_DEG)));
    }

    /** Reach this swing covers (cone length) for a given Kendo stat. */
    static double coneRange(double kendoStat) {
        return CONE_RANGE_BASE * sizeScaleFor(kendoStat);
    }

    // Pending 2-hit window in player NBT.

    private static void markFeintWindow(LivingEntity player, int delay) {
        // Window times use game time, matching the scheduler and feint checks.
        long now = player.level().getGameTime();
        CompoundTag pd = player.getPersistentData();
        pd.putBoolean(NBT_STRIKE_PENDING, true);
        pd.putBoolean(NBT_STRIKE_CANCEL, false);
        pd.putLong(NBT_STRIKE_START, now);
        pd.putLong(NBT_STRIKE_EXPIRE, now + delay);
    }

    private static boolean isFeintPending(LivingEntity player) {
        return getBoolean(player.getPersistentData(), NBT_STRIKE_PENDING);
    }

    private static boolean wasFeintedOrExpired(LivingEntity player) {
        CompoundTag pd = player.getPersistentData();
        if (getBoolean(pd, NBT_STRIKE_CANCEL)) return true;
        // Missing expiry reads as 0, so a window with no stored expiry counts as expired.
        return player.level().getGameTime() > getLong(pd, NBT_STRIKE_EXPIRE);
    }

    private static void clearFeintWindow(LivingEntity player) {
        CompoundTag pd = player.getPersistentData();
        pd.remove(NBT_STRIKE_PENDING); pd.remove(NBT_STRIKE_CANCEL);
        pd.remove(NBT_STRIKE_START); pd.remove(NBT_STRIKE_EXPIRE);
    }

    private static boolean getBoolean(CompoundTag tag, String key) {
        return tag.getBoolean(key).orElse(false);
    }

    private static long getLong(CompoundTag tag, String key) {
        return tag.getLong(key).orElse(0L);
    }

    private static double getDouble(CompoundTag tag, String key) {
        return tag.getDouble(key).orElse(0.0D);
    }
}

/*
 * Runs a short guard stance for players and NPCs. A cast stores an expiry game time in persistent
 * NBT, and isInStance compares the current game time against it. onIncomingDamage checks that
 * stance on each incoming hit. It either cancels a close melee hit and hands it to catchBlow, or
 * cuts other entity-sourced damage. catchBlow swaps the stance key for a catching key, then
 * schedules the haul, thrust, shove and end of the catch on a timeline, which it starts with a
 * live check against its cast id. clearRuntimeState removes both keys and the ability lock.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoCues;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoPart;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoSfx;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * EL RECHAZO: a short guarding stance.
 *
 * <ul>
 * <li><b>On use</b>: Rei is paid (players only), the stance holds for
 *     {@link #STANCE_TICKS} ticks with abilities locked, and the stance
 *     clip, cue and sound play.</li>
 * <li><b>On an incoming melee hit</b> while in the stance: the hit is
 *     cancelled and the attacker is caught &mdash; staggered, hauled in,
 *     struck back for {@link #THRUST_BASE} plus half the cancelled damage
 *     if still within reach, then shoved away. The caster is briefly
 *     invulnerable during the catch.</li>
 * <li><b>Other hits</b> from another entity while in the stance are
 *     taken at 70%.</li>
 * </ul>
 */
public final class ArrancarElRechazo {

    private ArrancarElRechazo() {
    }

    /**
     * The checks run before the Rei spend, so a caster already in the stance or mid-catch pays
     * nothing, and a failed spend starts no stance.
     */
    public static boolean tryUse(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return false;
        if (isInStance(player) || isCatching(player)) return false;
        if (!ArrancarKendoKit.spendRei(player, REI_COST)) return false;
        return cast(player, level);
    }

    /**
     * The NPC path skips the Rei cost and refuses players, so players only come in through tryUse.
     */
    public static boolean useNpc(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer) return false;
        if (!(caster.level() instanceof ServerLevel level)) return false;
        if (isInStance(caster) || isCatching(caster)) return false;
        return cast(caster, level);
    }

    private static boolean cast(LivingEntity player, ServerLevel level) {
        ArrancarKendoKit.begin(player, MOVE);
        float yaw = ArrancarKendoKit.aimYaw(player);
        // Cast at game time 1000 gives an expiry of 1030; isInStance uses a strict less-than, so
        // the stance holds for times 1000 to 1029.
        long until = level.getGameTime() + STANCE_TICKS;
        player.getPersistentData().putLong(NBT_UNTIL, until);

        ArrancarKendoKit.busy(player, STANCE_TICKS);
        CombatControlService.lockAbilities(player, STANCE_TICKS);
        ArrancarKendoKit.playClip(player, CLIP_STANCE, STANCE_CLIP_TICKS);
        ArrancarKendoKit.face(player, yaw, STANCE_CLIP_TICKS);
        ArrancarKendoKit.plant(player, STANCE_TICKS, MOVE);
        ArrancarKendoCues.mark(player, ArrancarKendoPart.EL_RECHAZO_STANCE).at(player.position()).yaw(yaw).send();
        ArrancarKendoSfx.play(player, player.position(), "rechazo_stance");

        // Ends the stance unless it was replaced or consumed by a catch.
        ArrancarKendoKit.later(level, STANCE_TICKS, () -> {
            CompoundTag nbt = player.getPersistentData();
            // A missing key reads as Long.MIN_VALUE, which never equals until. So if a later cast
            // rewrote the key, or a catch removed it, this callback does nothing and leaves the
            // newer lock alone.
            if (nbt.getLong(NBT_UNTIL).orElse(Long.MIN_VALUE) != until) return;
            nbt.remove(NBT_UNTIL);
            CombatControlService.clearAbilityLock(player);
        });
        return true;
    }

    // ======================= THE STANDING GUARD =======================

    /** While in the stance, a melee hit is cancelled and caught; any other
     *  hit from another entity is cut to 70%. */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event == null || event.isCanceled()) return;
        LivingEntity player = event.getEntity();
        // Only players and entities that ArrancarKendoKit.isNpc accepts get the guard.
        if (!(player instanceof ServerPlayer) && !ArrancarKendoKit.isNpc(player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        if (!isInStance(player)) return;
        DamageSource source = event.getSource();
        LivingEntity attacker = meleeAttacker(source, player);
        // The catch also needs the move's current cast to be live; without that, even a melee hit
        // only gets the damage cut below.
        if (attacker != null && ArrancarKendoKit.live(player, level, MOVE,
                ArrancarKendoKit.current(player, MOVE))) {
            // The amount is clamped at zero before the event is cancelled; 10 cancelled damage
            // later becomes a thrust of 8 + 10 * 0.5 = 13.
            float spared = Math.max(0F, event.getAmount());
            event.setCanceled(true);
            catchBlow(player, level, attacker, spared);
            return;
        }
        // The standing guard: any other hit with a source entity other
        // than the wielder takes 30% off.
        if (source.getEntity() != null && source.getEntity() != player && event.getAmount() > 0F) {
            // Example: a 10-damage arrow from another mob lands as 7; damage with no source
            // entity, or from the wielder, is left unchanged.
            event.setAmount(event.getAmount() * 0.70F);
        }
    }

    /**
     * Projectile- and explosion-tagged sources are rejected first, then anything that is not a
     * player or mob attack. The causing entity must be living, must also be the direct entity, and
     * must not be the victim. It must be alive and within CATCH_REACH, 6 blocks. Any failure
     * returns null.
     */
    private static LivingEntity meleeAttacker(DamageSource source, LivingEntity victim) {
        if (source == null || source.is(DamageTypeTags.IS_PROJECTILE) || source.is(DamageTypeTags.IS_EXPLOSION)) return null;
        if (!source.is(DamageTypes.PLAYER_ATTACK) && !source.is(DamageTypes.MOB_ATTACK)
                && !source.is(DamageTypes.MOB_ATTACK_NO_AGGRO)) return null;
        Entity causing = source.getEntity();
        Entity direct = source.getDirectEntity();
        if (!(causing instanceof LivingEntity attacker) || direct != causing || attacker == victim) return null;
        if (!attacker.isAlive() || attacker.distanceTo(victim) > CATCH_REACH) return null;
        return attacker;
    }

    // ======================= THE CATCH =======================

    private static void catchBlow(LivingEntity player, ServerLevel level, LivingEntity attacker, float spared) {
        CompoundTag nbt = player.getPersistentData();
        // Removing the stance key ends the stance at once, so a second hit during the catch is
        // neither caught nor reduced, and the pending stance-end callback from cast finds no
        // match.
        nbt.remove(NBT_UNTIL);
        // isCatching uses less-than-or-equal, so a catch at time 2000 blocks tryUse and useNpc
        // through time 2011.
        nbt.putLong(NBT_CATCHING, level.getGameTime() + 11L);
        // The returned cast id is what the timeline's live check compares against when the
        // timeline is started at the end.
        long cast = ArrancarKendoKit.begin(player, MOVE);
        float yaw = ArrancarKendoCues.yawToward(player.position(), attacker.position());

        // The stance lock is cleared before the shorter HOLD_TICKS lock is set.
        CombatControlService.clearAbilityLock(player);
        CombatControlService.lockAbilities(player, HOLD_TICKS);
        ArrancarKendoKit.busy(player, HOLD_TICKS);
        ArrancarKendoKit.release(player);
        ArrancarKendoKit.plant(player, HOLD_TICKS, MOVE);
        // Invulnerable through the catch.
        InvincibilityFrameService.grant(player, 11, "arrancar_el_rechazo");
        CombatControlService.apply(player, attacker,
                CombatControlRequest.stagger(HOLD_TICKS).bypassArmor(true).source("arrancar_el_rechazo_catch").build());
        ArrancarKendoKit.playClip(player, CLIP_CATCH, CATCH_CLIP_TICKS);
        ArrancarKendoKit.face(player, yaw, CATCH_CLIP_TICKS);
        ArrancarKendoCues.jump(player, ArrancarKendoPart.EL_RECHAZO_STANCE, STANCE_GONE);
        ArrancarKendoCues.mark(player, ArrancarKendoPart.EL_RECHAZO_CATCH).at(player.position()).yaw(yaw).send();
        ArrancarKendoSfx.stop(player, "rechazo_stance"); ArrancarKendoSfx.play(player, player.position(), "rechazo_catch");

        ArrancarKendoKit.Timeline timeline = new ArrancarKendoKit.Timeline();
        Vec3 toward = ArrancarKendoKit.forward(yaw);
        // For each tick up to the haul's route end, travelOnTick gives that tick's distance; ticks
        // under 1e-6 are skipped. The attacker is displaced by the negated forward vector, which
        // points back toward the caster because yaw was aimed from caster to attacker.
        for (int tick = 1; tick <= ArrancarKendoKit.routeEndTick(HAUL); tick++) {
            double step = ArrancarKendoKit.travelOnTick(HAUL, tick);
            if (step <= 1.0E-6) continue;
            timeline.on(tick, () -> {
                if (held(player, attacker)) ArrancarKendoKit.displace(attacker, toward.scale(-step));
            });
        }
        timeline.at(PIERCE_AT, delay -> ArrancarKendoCues.mark(player, ArrancarKendoPart.EL_RECHAZO_PIERCE).at(player.position()).yaw(yaw).delay(delay).send());
        ArrancarKendoSfx.cue(timeline, player, "rechazo_pierce", PIERCE_AT);
        // The thrust at tick 6 only lands if the attacker is still held and within THRUST_REACH
        // plus its width, e.g. 3 + 0.6 = 3.6 blocks for a 0.6-wide attacker.
        timeline.on(THRUST_TICK, () -> {
            if (!held(player, attacker)) return;
            if (attacker.distanceTo(player) > THRUST_REACH + attacker.getBbWidth()) return;
            ArrancarKendoKit.strikeBack(player, attacker, level,
                    THRUST_BASE + spared * 0.5F, player.position(), 0F);
        });
        timeline.at(SHOVE_AT, delay -> ArrancarKendoCues.mark(player, ArrancarKendoPart.EL_RECHAZO_SHOVE).at(player.position()).yaw(yaw).delay(delay).send());
        ArrancarKendoSfx.cue(timeline, player, "rechazo_shove", SHOVE_AT);
        // The shove begins on the tick after the one that the first SHOVE row's start maps to, and
        // pushes along forward, away from the caster.
        for (int tick = ArrancarKendoKit.tick(SHOVE[0][0]) + 1; tick <= ArrancarKendoKit.routeEndTick(SHOVE); tick++) {
            double step = ArrancarKendoKit.travelOnTick(SHOVE, tick);
            if (step <= 1.0E-6) continue;
            timeline.on(tick, () -> {
                if (held(player, attacker)) ArrancarKendoKit.displace(attacker, toward.scale(step));
            });
        }
        // The catching key is also removed explicitly at tick 12, one tick after its stored expiry
        // would lapse.
        timeline.on(HOLD_TICKS, () -> nbt.remove(NBT_CATCHING));
        timeline.start(level, () -> ArrancarKendoKit.live(player, level, MOVE, cast));
    }

    /**
     * Each haul, thrust and shove step checks this, so an attacker that died, was removed or
     * changed level is no longer moved or struck.
     */
    private static boolean held(LivingEntity player, LivingEntity attacker) {
        return attacker.isAlive() && !attacker.isRemoved() && attacker.level() == player.level();
    }

    // ======================= query / reset =======================

    public static boolean isInStance(LivingEntity player) {
        // Null-safe, and the expiry is exclusive here, unlike isCatching's inclusive bound.
        return player != null && player.level().getGameTime()
                < player.getPersistentData().getLong(NBT_UNTIL).orElse(Long.MIN_VALUE);
    }

    /** True while a caught blow is still being resolved. */
    public static boolean isCatching(LivingEntity player) {
        return player.level().getGameTime()
                <= player.getPersistentData().getLong(NBT_CATCHING).orElse(Long.MIN_VALUE);
    }

    public static void clearRuntimeState(LivingEntity player) {
        if (player == null) return;
        ArrancarKendoKit.cancel(player, MOVE);
        CompoundTag nbt = player.getPersistentData();
        // The lock is only cleared when a stance or catch key was present, so a lock on an idle
        // caster from something else is kept.
        if (nbt.contains(NBT_UNTIL) || nbt.contains(NBT_CATCHING)) {
            CombatControlService.clearAbilityLock(player);
        }
        nbt.remove(NBT_UNTIL);
        nbt.remove(NBT_CATCHING);
    }

    public static int getGuardTicks() {
        return STANCE_TICKS;
    }

    static final String MOVE = "el_rechazo";
    static final double REI_COST = 10.0;
    /**
     * 30 ticks is 1.5 seconds at the game's 20 ticks per second.
     */
    static final int STANCE_TICKS = 30;
    static final String CLIP_STANCE = "arrancar_kendo_el_rechazo_stance";
    /**
     * The stance clip runs 6 ticks past the 30-tick stance itself.
     */
    static final int STANCE_CLIP_TICKS = 36;
    static final String CLIP_CATCH = "arrancar_kendo_el_rechazo_catch";
    static final int CATCH_CLIP_TICKS = 20;

    static final float RANGED_TAKEN = 0.70F;

    static final double CATCH_REACH = 6.0;

    /**
     * Drives the catch's ability lock, busy time, planting and stagger, and the tick on which the
     * catching key is removed.
     */
    static final int HOLD_TICKS = 12;
    static final double[][] HAUL = {{0.05, 0.10, 0.40}};
    static final double PIERCE_AT = 0.310;
    static final int THRUST_TICK = 6;
    /**
     * Added to half the cancelled damage for the thrust.
     */
    static final float THRUST_BASE = 8.0F;
    static final double THRUST_REACH = 3.0;
    static final double SHOVE_AT = 0.550;
    static final int SHOVE_TICK = 11;
    static final double[][] SHOVE = {{0.560, 0.15, 1.80}};
    static final float STANCE_GONE = 9.0F;

    /**
     * Both keys hold absolute game times, so they keep their meaning however many ticks pass
     * before they are read.
     */
    private static final String NBT_UNTIL = "bc_ak_rechazo_until";
    private static final String NBT_CATCHING = "bc_ak_rechazo_catching";
}

/*
 * Runs server-side melee combos for players in a hollow form, with per-player state kept in a
 * shared map keyed by UUID. requestAttack starts a step or queues the next one, and begin times
 * the swing and announces its clip to the striker and trackers. The server tick then plays the
 * swing sound, lands the hit once at its hit tick, chains queued steps and drops idle entries.
 * land works out damage, reach and knockback for the form and rank, then strikes harmable living
 * entities in range and inside the form's cone. Parries, skill animations, form changes, death and
 * leaving the server each end or discard the combo.
 */
package net.mcreator.bleachcraft.hollowform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.scaling.HollowPvpScaling;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.mcreator.bleachcraft.network.HollowFormActionPayload;
import net.mcreator.bleachcraft.party.Allies;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class HollowFormCombat {
    /**
     * Ticks after a swing ends during which another attack continues the chain instead of
     * restarting at step 0. tick also drops an entry once it has sat idle for this plus 42 ticks.
     */
    private static final int GRACE_TICKS = 14;

    private static final Map<UUID, Combo> COMBOS = new HashMap<>();

    /**
     * Per-player swing state. step is -1 when no swing runs, start and ticks are game-time bounds,
     * and hitTick is the offset at which damage lands. landed and swung mark the hit and sound as
     * done, queued holds one buffered follow-up, lastEnd records when the last swing finished, and
     * heldUntil is the parry lockout.
     */
    private static final class Combo {
        HollowForm form;
        int step = -1;
        long start;
        int ticks;
        int hitTick;
        boolean landed;
        boolean swung;
        boolean queued;
        long lastEnd = Long.MIN_VALUE;
        long heldUntil = Long.MIN_VALUE;
    }

    private HollowFormCombat() {
    }

    public static void requestAttack(ServerPlayer player) {
        HollowForm form = HollowForms.resolve(player);
        if (form == null || !player.isAlive() || player.isSpectator()) return;
        if (WeaponGuardService.isGuarding(player)) return;
        if (!CombatControlService.canAct(player, CombatAction.MELEE)) return;
        long now = player.level().getGameTime();
        Combo combo = COMBOS.computeIfAbsent(player.getUUID(), u -> new Combo());
        // Lockout written by parried; attacks before that tick are ignored.
        if (now < combo.heldUntil) return;
        // Step indices belong to one form's combo list, so switching forms restarts the chain.
        if (combo.form != form) {
            combo.form = form;
            combo.step = -1;
            combo.lastEnd = Long.MIN_VALUE;
        }
        boolean active = combo.step >= 0 && now - combo.start < combo.ticks;
        if (active) {
            // Input is buffered only in the second half of a swing. With start 100 and ticks 12, a
            // press at tick 106 queues the next step, while one at tick 105 is dropped.
            if (now - combo.start >= combo.ticks / 2) combo.queued = true;
            return;
        }
        // Within the grace window the chain advances and wraps. For a three-step combo, step 2 is
        // followed by step 0; otherwise the chain starts at step 0.
        int next = combo.step >= 0 && now - combo.lastEnd <= GRACE_TICKS
                ? (combo.step + 1) % form.combo.size() : 0;
        begin(player, combo, next, now);
    }

    private static void begin(ServerPlayer player, Combo combo, int step, long now) {
        HollowForm.Step spec = combo.form.combo.get(step);
        int ticks = spec.ticks();
        // Beast forms are matched by ordinal range, so this relies on BEAST_MINDLESS through
        // BEAST_CYCLOPS being declared together.
        if (combo.form.ordinal() >= HollowForm.BEAST_MINDLESS.ordinal()
                && combo.form.ordinal() <= HollowForm.BEAST_CYCLOPS.ordinal())
            ticks = net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService
                    .reduceMeleeTiming(player, ticks);
        combo.step = step;
        combo.start = now;
        // A floor of 4 ticks keeps timing reductions from collapsing a swing. For example, ticks
        // 12 with hit 0.5 puts the hit at tick 6, and the hit tick is never below 1.
        combo.ticks = Math.max(4, ticks);
        combo.hitTick = Math.max(1, Math.round(combo.ticks * spec.hit()));
        // Crushing Bulk braces the player until the hit lands, which HollowFormStats reads as
        // extra knockback resistance and armor.
        if (combo.form == HollowForm.BEAST_MINDLESS
                && net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService
                .hasMindlessCrushingBulk(player))
            HollowBrace.brace(player, combo.hitTick);
        combo.landed = false;
        combo.swung = false;
        combo.queued = false;
        // One packet announces the swing clip and its length to the striker and every tracker.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new HollowFormActionPayload(player.getId(), spec.clip() == null ? "" : spec.clip(),
                        now, combo.ticks));
        HollowVfx.meleeStep(player, combo.form, spec.clip(), now, combo.ticks, 1F);
    }

    /**
     * True only while the current swing is within its duration and its hit has not yet been
     * resolved or cancelled.
     */
    public static boolean swinging(ServerPlayer player) {
        Combo combo = COMBOS.get(player.getUUID());
        if (combo == null || combo.step < 0) return false;
        long age = player.level().getGameTime() - combo.start;
        return age >= 0 && age < combo.ticks && !combo.landed;
    }

    public static void parried(ServerPlayer player, int stunTicks) {
        Combo combo = COMBOS.get(player.getUUID());
        if (combo == null || combo.step < 0) return;
        long now = player.level().getGameTime();
        // The lockout counts from the later of now and the swing's natural end. With start 100,
        // ticks 12, now 104 and stunTicks 20, attacks resume at tick 132; clearing lastEnd makes
        // that attack start at step 0.
        combo.heldUntil = Math.max(now, combo.start + combo.ticks) + stunTicks;
        combo.landed = true;
        combo.swung = true;
        combo.queued = false;
        combo.step = -1;
        combo.lastEnd = Long.MIN_VALUE;
    }

    public static void announce(ServerPlayer player, String clip, int ticks) {
        if (clip == null || clip.isEmpty()) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new HollowFormActionPayload(player.getId(), clip, player.level().getGameTime(), ticks));
    }

    private static final Map<HollowForm, Set<String>> CLIPS = new java.util.EnumMap<>(HollowForm.class);

    /**
     * Clip names are read from the form's model once and cached per form. A failed read caches an
     * empty set, so it is not retried.
     */
    static Set<String> clips(HollowForm form) {
        return CLIPS.computeIfAbsent(form, f -> {
            try {
                return Set.copyOf(NumericPoseSampler.lenient(f.modelResourcePath(),
                        f.animationResourcePath(), f.clipPrefix).clipNames());
            } catch (RuntimeException ignored) {
                return Set.of();
            }
        });
    }

    public static void onAbilityAnimation(ServerPlayer player, String animation, int ticks) {
        HollowForm form = HollowForms.resolve(player);
        if (form == null || animation == null || animation.isEmpty()) return;
        String name = animation.toLowerCase(Locale.ROOT);
        // Ask the body itself which clips exist.
        Set<String> clips = clips(form);
        // Fallback order: an exact clip name, then cero, then roar-like names using the form's
        // roar clip, then heavy moves using the last combo step's clip, and finally the first
        // step's clip. For example, "big_cero_blast" maps to "attack_cero" when the body has that
        // clip.
        String clip;
        if (clips.contains(name)) clip = name;
        else if (name.contains("cero") && clips.contains("attack_cero")) clip = "attack_cero";
        else if ((name.contains("roar") || name.contains("shout") || name.contains("call")
                || name.contains("horde")) && form.roarClip != null) clip = form.roarClip;
        else if (name.contains("slam") || name.contains("stomp") || name.contains("crush")
                || name.contains("grab")) clip = form.combo.get(form.combo.size() - 1).clip();
        else clip = form.combo.get(0).clip();
        if (clip == null) return;
        // The announced length is at least 8 ticks.
        announce(player, clip, Math.max(8, ticks));
        // A skill took over: drop the running combo.
        COMBOS.remove(player.getUUID());
    }

    public static void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Combo>> it = COMBOS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Combo> entry = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Combo combo = entry.getValue();
            // Entries for players who left, died or changed form are discarded, which also cancels
            // any hit still pending.
            if (player == null || !player.isAlive() || HollowForms.resolve(player) != combo.form) {
                it.remove();
                continue;
            }
            if (combo.step < 0) continue;
            long now = player.level().getGameTime();
            long age = now - combo.start;
            // Losing the ability to act mid-swing cancels the hit, its sound and any queued
            // follow-up.
            if (!combo.landed && !CombatControlService.canAct(player, CombatAction.MELEE)) {
                combo.landed = true;
                combo.swung = true;
                combo.queued = false;
            }
            // The swing sound leads the hit by two ticks, and the check is clamped at 0 for early
            // hits.
            if (!combo.swung && age >= Math.max(0, combo.hitTick - 2)
                    && player.level() instanceof ServerLevel level) {
                combo.swung = true;
                HollowMeleeSounds.swing(level, player, combo.form, combo.step,
                        combo.form.combo.get(combo.step));
            }
            if (!combo.landed && age >= combo.hitTick) {
                combo.landed = true;
                // land runs inside HollowPvpScaling.asM1, so its damage is treated as a basic
                // attack there.
                HollowPvpScaling.asM1(() -> land(player, combo));
            }
            if (age >= combo.ticks) {
                // A queued follow-up starts the next step at once, unless parry lockout or crowd
                // control blocks it.
                if (combo.queued && now >= combo.heldUntil && CombatControlService.canAct(player, CombatAction.MELEE)) {
                    begin(player, combo, (combo.step + 1) % combo.form.combo.size(), now);
                } else if (combo.lastEnd < combo.start) {
                    combo.lastEnd = now;
                } else if (now - combo.lastEnd > GRACE_TICKS + 42L) {
                    it.remove();
                }
            }
        }
    }

    private static void land(ServerPlayer player, Combo combo) {
        if (!(player.level() instanceof ServerLevel level)) return;
        HollowForm form = combo.form;
        HollowForm.Step step = form.combo.get(combo.step);
        int rank = HollowForms.rankIndex(player);
        // Non-Menos damage is 10 plus 6 per rank, so rank 3 gives 28; a step multiplier of 1.2
        // raises that to 33.6. Menos uses a flat 54 instead.
        float damage = form == HollowForm.MENOS
                ? 54.0F : 10F + 6.0F * Math.max(0, rank - 0);
        damage *= step.damage();
        double reach = form.reach;
        double knockback = step.knockback();
        switch (form) {
            case BEAST_MINDLESS, BEAST_SCORPION, BEAST_MOSQUITO, BEAST_CYCLOPS -> {
                damage = net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService.applyBeastDamage(player, damage);
                knockback += net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService.getEffectAmount(player, "mindless_m1_knockback");
                knockback += net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService.getEffectAmount(player, "cyclops_braced_m1_knockback");
            }
            case MENOS -> {
                reach = net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService.scaleMenosM1StompArea(player, reach);
                knockback = net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService.scaleMenosM1StompKnockback(player, knockback);
            }
             case ADJUCHAS_DEFAULT, ADJUCHAS_FISHBONE, ADJUCHAS_HORNED, ADJUCHAS_TENTACLES, ADJUCHAS_PANTHER -> {
                 damage = net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService
                         .scaleAdjuchasMeleeDamage(player, damage);
             }
            case VASTO_WATER, VASTO_WHITE -> {
                damage *= (float) (1.0 + HollowFormStats.vastoMeleeDamagePct(player) / 100.0);
            }
            default -> {
            }
        }
        Vec3 centre = player.position().add(0, player.getBbHeight() * 0.5, 0);
        Vec3 look = Vec3.directionFromRotation(0, player.getYRot());
        // The reach is measured from the player's edge, plus a 0.6 margin.
        double radius = reach + player.getBbWidth() * 0.5 + 0.6;
        // The box is a coarse prefilter and is at least 2.5 tall either way; the exact range and
        // cone tests below do the real selection.
        AABB box = player.getBoundingBox().inflate(radius, Math.max(2.5, radius * 0.6), radius);
        int hits = 0;
        List<LivingEntity> struck = new ArrayList<>();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && Allies.canHarm(player, e))) {
            Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(centre);
            Vec3 flat = new Vec3(to.x, 0, to.z);
            // Horizontal distance to the target's near edge, so wide bodies are reached sooner.
            double distance = Math.max(0, flat.length() - target.getBbWidth() * 0.5);
            if (distance > radius) continue;
            // Targets must lie within the form's cone around the facing, widened by their
            // width; a Menos stomp ignores the cone and hits the whole area.
            double cone = Math.toRadians(form.cone)
                    + Math.atan2(target.getBbWidth() * 0.5 + 0.3, Math.max(0.3, flat.length()));
            // Targets within 0.2 blocks horizontally skip the cone test, because their direction
            // is unreliable. The form's cone angle acts as a half-angle on each side of the
            // facing.
            if (form != HollowForm.MENOS && flat.lengthSqr() > 0.04
                    && flat.normalize().dot(look) < Math.cos(Math.min(Math.PI, cone))) continue;
            float dealt = damage;
            if (AbilityHurtSound.muted(() -> target.hurtServer(level,
                    player.damageSources().playerAttack(player), dealt))) {
                hits++;
                struck.add(target);
                beastHitTraits(player, form, target);
                HollowMeleeSounds.hit(level, player, form, step, target);
                // Impact effect on the struck body.
                HollowVfx.meleeHit(player, form, step.clip(), target, combo.ticks, 1F);
                if (knockback > 0) {
                    // push points from the player toward the target. It falls back to the facing
                    // when the target sits almost exactly at the centre.
                    Vec3 push = flat.lengthSqr() > 1.0E-4 ? flat.normalize() : look;
                    target.knockback(knockback, -push.x, -push.z,
                            player.damageSources().playerAttack(player), dealt);
                }
            }
        }
        // A heavy Mindless swing with Wide Threat splashes half damage around each struck target.
        if (form == HollowForm.BEAST_MINDLESS && step.damage() >= 1.15F && !struck.isEmpty()
                && net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService
                .hasMindlessWideThreat(player)) {
            // Splash uses the fully scaled damage, halved. Splashed targets get the beast traits
            // but no sound, effect or knockback.
            float splash = damage * 0.5F;
            // The loop runs over a copy because struck grows inside it. The contains check keeps
            // anyone from being hit twice in one swing.
            for (LivingEntity hit : List.copyOf(struck))
                for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
                        hit.getBoundingBox().inflate(2.5),
                        e -> e != player && Allies.canHarm(player, e) && !struck.contains(e)))
                    if (AbilityHurtSound.muted(() -> near.hurtServer(level,
                            player.damageSources().playerAttack(player), splash))) {
                        struck.add(near);
                        beastHitTraits(player, form, near);
                    }
        }
        HollowMeleeSounds.contact(level, player, form, step);
        // Exhaustion is charged once per landed swing, even when nothing was struck.
        player.causeFoodExhaustion(0.1F);
    }

    /**
     * Applied to each target the swing damaged. Crushing Grip adds a 10-tick hitstun, and Apex
     * Stinger adds 80 ticks of Poison II that shows only as an icon, without particles.
     */
    private static void beastHitTraits(ServerPlayer player, HollowForm form, LivingEntity target) {
        if (form == HollowForm.BEAST_MINDLESS
                && net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService.hasMindlessCrushingGrip(player))
            CombatControlService.apply(player, target, CombatControlRequest.hitstun(10)
                    .source("mindless_crushing_grip").debugCaster(player).build());
        if (form == HollowForm.BEAST_SCORPION
                && net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService
                .hasScorpionApexStingerPoison(player))
            target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 1, false, false, true), player);
    }

    /**
     * Clears the player's combo state; a later attack starts from a new entry.
     */
    public static void forget(UUID player) {
        COMBOS.remove(player);
    }
}

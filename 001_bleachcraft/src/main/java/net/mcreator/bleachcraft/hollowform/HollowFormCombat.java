/*
 * Runs the server side of a hollow form's melee combo. requestAttack starts or queues a beat,
 * begin times it and tells watching clients which clip to play, and tick, run once per server
 * tick, plays the swing cue, lands damage at the hit tick, then chains or expires the combo.
 * Per-player Combo records live in one map keyed by UUID and are dropped when the player leaves,
 * dies, changes form, idles past grace, or an ability animation takes over. land sweeps a
 * horizontal cone, or a full circle for Menos, scaling damage, reach and knockback by form family.
 */
package net.mcreator.bleachcraft.hollowform;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.mcreator.bleachcraft.network.HollowFormActionPayload;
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
     * Ticks after a beat ends in which a press continues the combo rather than restarting at beat
     * 0; tick also drops an entry idle for more than 14 + 42 = 56 ticks.
     */
    private static final int GRACE_TICKS = 14;
    private static final Map<UUID, Combo> COMBOS = new HashMap<>();

    /**
     * step is the current beat index, -1 before any beat; start and ticks give the beat's
     * game-time window; hitTick is the offset where damage lands; swung, landed and queued are
     * per-beat flags cleared by begin; lastEnd is when the last beat first ran out.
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
    }

    private HollowFormCombat() {}

    /** Ability 1, pressed by a hollow whose form authors a combo. */
    public static void requestAttack(ServerPlayer player) {
        HollowForm form = HollowForms.resolve(player);
        if (form == null || !player.isAlive() || player.isSpectator()) {
            return;
        }
        if (WeaponGuardService.isGuarding(player)) {
            return;
        }
        long now = player.level().getGameTime();
        Combo combo = COMBOS.computeIfAbsent(player.getUUID(), id -> new Combo());
        // A new form discards the old position, so the press below starts that form's combo at
        // beat 0.
        if (combo.form != form) {
            combo.form = form;
            combo.step = -1;
            combo.lastEnd = Long.MIN_VALUE;
        }
        // A press in the first half of a running beat is dropped; one in the second half queues
        // the next beat, which tick starts as this one ends. A 20-tick beat accepts the queue from
        // its tenth tick.
        boolean animating = combo.step >= 0 && now - combo.start < combo.ticks;
        if (animating) {
            if (now - combo.start >= combo.ticks / 2) {
                combo.queued = true;
            }
            return;
        }
        // Within 14 ticks of lastEnd the combo advances and wraps, so after beat 2 of three it
        // returns to 0; later presses restart at 0.
        int next = combo.step >= 0 && now - combo.lastEnd <= GRACE_TICKS
                ? (combo.step + 1) % form.combo.size()
                : 0;
        begin(player, combo, next, now);
    }

    private static void begin(ServerPlayer player, Combo combo, int step, long now) {
        HollowForm.Step spec = combo.form.combo.get(step);
        int ticks = spec.ticks();
        // Relies on the beast forms being declared contiguously from BEAST_MINDLESS to
        // BEAST_CYCLOPS.
        if (combo.form.ordinal() >= HollowForm.BEAST_MINDLESS.ordinal()
                && combo.form.ordinal() <= HollowForm.BEAST_CYCLOPS.ordinal()) {
            ticks = BeastEvolutionService.reduceMeleeTiming(player, ticks);
        }
        combo.step = step;
        combo.start = now;
        // Beats last at least 4 ticks and land on tick 1 or later: 20 ticks with a hit fraction of
        // 0.45 land on tick 9, and a 3-tick step is stretched to 4.
        combo.ticks = Math.max(4, ticks);
        combo.hitTick = Math.max(1, Math.round(combo.ticks * spec.hit()));
        if (combo.form == HollowForm.BEAST_MINDLESS && BeastEvolutionService.hasMindlessCrushingBulk(player)) {
            HollowBrace.brace(player, combo.hitTick);
        }
        combo.landed = false;
        combo.swung = false;
        combo.queued = false;
        // Clients get the clip (empty if none), the start time and the length, so viewers can play
        // the beat on the server's timing.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new HollowFormActionPayload(player.getId(), spec.clip() == null ? "" : spec.clip(),
                        now, combo.ticks));
        HollowVfx.meleeStep(player, combo.form, spec.clip(), now, combo.ticks, 1f);
    }

    /** Is this player mid-way through one of this form's own melee beats right now? */
    public static boolean swinging(ServerPlayer player) {
        Combo combo = COMBOS.get(player.getUUID());
        if (combo == null || combo.step < 0) {
            return false;
        }
        // True from the beat's start until its damage lands, false once landed or expired.
        long age = player.level().getGameTime() - combo.start;
        return age >= 0 && age < combo.ticks && !combo.landed;
    }

    /**
     * Plays one clip to everyone who can see the player, with no combo or damage attached.
     */
    public static void announce(ServerPlayer player, String clip, int ticks) {
        if (clip == null || clip.isEmpty()) {
            return;
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new HollowFormActionPayload(player.getId(), clip, player.level().getGameTime(), ticks));
    }

    private static final Map<HollowForm, Set<String>> CLIPS = new EnumMap<>(HollowForm.class);

    /**
     * The clip names a form's own model contains, read from its assets and cached per form.
     * Empty when the assets cannot be read.
     */
    static Set<String> clips(HollowForm form) {
        // A read failure caches the empty set too, so those assets are not read again.
        return CLIPS.computeIfAbsent(form, f -> {
            try {
                return Set.copyOf(NumericPoseSampler
                        .lenient(f.modelResourcePath(), f.animationResourcePath(), f.clipPrefix)
                        .clipNames());
            } catch (RuntimeException absent) {
                return Set.of();
            }
        });
    }

    /**
     * The abilities' hook: maps an ability's animation name onto a clip the form actually has and
     * announces it.
     */
    public static void onAbilityAnimation(ServerPlayer player, String animation, int ticks) {
        HollowForm form = HollowForms.resolve(player);
        if (form == null || animation == null || animation.isEmpty()) {
            return;
        }
        // Matching is case-insensitive and tried in order: exact clip name, cero clip, roar clip
        // for roar-like names, last beat for slam-like names, else the first beat. "Big_Stomp"
        // matches none of the earlier rules, so the last beat's clip plays.
        String name = animation.toLowerCase(Locale.ROOT);
        Set<String> clips = clips(form);
        String clip;
        if (clips.contains(name)) {
            clip = name;
        } else if (name.contains("cero") && clips.contains("attack_cero")) {
            clip = "attack_cero";
        } else if ((name.contains("roar") || name.contains("shout") || name.contains("call")
                || name.contains("horde")) && form.roarClip != null) {
            clip = form.roarClip;
        } else if (name.contains("slam") || name.contains("stomp") || name.contains("crush")
                || name.contains("grab")) {
            clip = form.combo.get(form.combo.size() - 1).clip();
        } else {
            clip = form.combo.get(0).clip();
        }
        // With no clip nothing is sent and the combo state stays as it was.
        if (clip == null) {
            return;
        }
        // Plays for at least 8 ticks. Dropping the combo also cancels a beat whose hit has not
        // landed yet.
        announce(player, clip, Math.max(8, ticks));
        COMBOS.remove(player.getUUID()); // an ability's own animation wins over whatever was queued
    }

    public static void tick(MinecraftServer server) {
        var it = COMBOS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Combo combo = entry.getValue();
            // Players who left, died or changed form are dropped here, not in requestAttack.
            if (player == null || !player.isAlive() || HollowForms.resolve(player) != combo.form) {
                it.remove();
                continue;
            }
            if (combo.step < 0) {
                continue;
            }
            long now = player.level().getGameTime();
            long age = now - combo.start;
            // The swing cue leads the landing frame by a couple of ticks.
            if (!combo.swung && age >= Math.max(0, combo.hitTick - 2) && player.level() instanceof ServerLevel swingLevel) {
                combo.swung = true;
                HollowMeleeSounds.swing(swingLevel, player, combo.form, combo.step, combo.form.combo.get(combo.step));
            }
            // Landing is checked before expiry, so a hit on the beat's last tick still lands
            // before begin clears the flags.
            if (!combo.landed && age >= combo.hitTick) {
                combo.landed = true;
                land(player, combo);
            }
            if (age >= combo.ticks) {
                if (combo.queued) {
                    begin(player, combo, (combo.step + 1) % combo.form.combo.size(), now);
                } else if (combo.lastEnd < combo.start) {
                    combo.lastEnd = now; // first expiry tick only; later ticks must not reset grace
                } else if (now - combo.lastEnd > GRACE_TICKS + 42) {
                    it.remove();
                }
            }
        }
    }

    private static void land(ServerPlayer player, Combo combo) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        HollowForm form = combo.form;
        HollowForm.Step step = form.combo.get(combo.step);
        int rank = HollowForms.rankIndex(player);
        // Menos starts at 12; other forms at 10 plus 6 per rank index, then scaled by the step:
        // rank 3 gives 28, and a step factor of 1.2 makes 33.6 before the form adjustments.
        float damage = form == HollowForm.MENOS ? 12f : 10f + 6f * Math.max(0, rank - 0);
        damage *= step.damage();
        double reach = form.reach;
        double knockback = step.knockback();
        // Vasto forms add a percentage capped at 50, so 40 multiplies damage by 1.4.
        switch (form) {
            case BEAST_MINDLESS, BEAST_SCORPION, BEAST_MOSQUITO, BEAST_CYCLOPS -> {
                damage = BeastEvolutionService.applyBeastDamage(player, damage);
                knockback += BeastEvolutionService.getEffectAmount(player, "mindless_m1_knockback");
                knockback += BeastEvolutionService.getEffectAmount(player, "cyclops_braced_m1_knockback");
            }
            case MENOS -> {
                reach = MenosEvolutionService.scaleMenosM1StompArea(player, reach);
                knockback = MenosEvolutionService.scaleMenosM1StompKnockback(player, knockback);
            }
            case ADJUCHAS_DEFAULT, ADJUCHAS_FISHBONE, ADJUCHAS_HORNED, ADJUCHAS_TENTACLES, ADJUCHAS_PANTHER ->
                damage = AdjuchasEvolutionService.scaleAdjuchasMeleeDamage(player, damage);
            case VASTO_WATER, VASTO_WHITE ->
                damage *= (float)(1d + HollowFormStats.vastoMeleeDamagePct(player) / 100d);
            default -> {
            }
        }
        // The facing comes from yaw only and range tests ignore height; the search box reaches
        // vertically the larger of 2.5 and 0.6 times the radius.
        Vec3 centre = player.position().add(0, player.getBbHeight() * 0.5, 0);
        Vec3 look = Vec3.directionFromRotation(0, player.getYRot());
        // Half the player's width is added so reach counts from the player's side; form.cone is
        // the half-angle from the facing, compared as a cosine.
        double radius = reach + player.getBbWidth() * 0.5;
        double cosCone = Math.cos(Math.toRadians(form.cone));
        AABB box = player.getBoundingBox().inflate(radius, Math.max(2.5, radius * 0.6), radius);
        int hits = 0;
        List<LivingEntity> struck = new java.util.ArrayList<>();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive() && !e.isSpectator() && !e.isAlliedTo(player))) {
            Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(centre);
            Vec3 flat = new Vec3(to.x, 0, to.z);
            // Subtracting the target's half-width puts it in range once its edge is.
            double distance = Math.max(0, flat.length() - target.getBbWidth() * 0.5);
            if (distance > radius) {
                continue;
            }
            // Menos stomps all around; other forms only hit inside their cone. A target almost
            // directly on top has no direction, so it skips the cone test.
            if (form != HollowForm.MENOS && flat.lengthSqr() > 0.04
                    && flat.normalize().dot(look) < cosCone) {
                continue;
            }
            float dealt = damage;
            // Muted so the engine's own hurt sound does not play over the form's hit sound.
            boolean hurt = AbilityHurtSound.muted(() -> target.hurtServer(level,
                    player.damageSources().playerAttack(player), dealt));
            if (hurt) {
                hits++;
                struck.add(target);
                beastHitTraits(player, form, target);
                HollowMeleeSounds.hit(level, player, form, step, target);
                HollowVfx.meleeHit(player, form, step.clip(), target, combo.ticks, 1f);
                if (knockback > 0) {
                    // Pushes the target away from the player along the flat line between them, or
                    // along the facing when it is almost on top.
                    Vec3 push = flat.lengthSqr() > 1.0E-4 ? flat.normalize() : look;
                    target.knockback(knockback, -push.x, -push.z,
                            player.damageSources().playerAttack(player), dealt);
                }
            }
        }
        // Mindless wide threat splashes half the final damage onto entities within 2.5 blocks of
        // each struck target, only for steps with a damage factor of at least 1.15; splash hits
        // carry beast traits but no knockback, sound or effect.
        if (form == HollowForm.BEAST_MINDLESS && step.damage() >= 1.15f && !struck.isEmpty()
                && BeastEvolutionService.hasMindlessWideThreat(player)) {
            float splash = damage * 0.5f;
            // Iterates a copy because struck grows in the loop; skipping anything already struck
            // keeps each entity to one hit per landing.
            for (LivingEntity hit : java.util.List.copyOf(struck)) {
                for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
                        hit.getBoundingBox().inflate(2.5),
                        e -> e != player && e.isAlive() && !e.isSpectator() && !e.isAlliedTo(player)
                                && !struck.contains(e))) {
                    if (AbilityHurtSound.muted(() -> near.hurtServer(level,
                            player.damageSources().playerAttack(player), splash))) {
                        struck.add(near);
                        beastHitTraits(player, form, near);
                    }
                }
            }
        }
        // The contact sound plays whether or not anything was hit.
        HollowMeleeSounds.contact(level, player, form, step);
        // Each landing costs 0.1 food exhaustion, hit or miss.
        player.causeFoodExhaustion(0.1f);
    }

    private static void beastHitTraits(ServerPlayer player, HollowForm form, LivingEntity target) {
        // Crushing grip adds a 10-tick hitstun; the apex stinger gives 80 ticks of poison at
        // amplifier 1 with particles hidden and the icon shown.
        if (form == HollowForm.BEAST_MINDLESS && BeastEvolutionService.hasMindlessCrushingGrip(player)) {
            CombatControlService.apply(player, target, CombatControlRequest.hitstun(10)
                    .source("mindless_crushing_grip").debugCaster(player).build());
        }
        if (form == HollowForm.BEAST_SCORPION && BeastEvolutionService.hasScorpionApexStingerPoison(player)) {
            target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 1, false, false, true), player);
        }
    }

    /** Drops any combo state kept for the player. */
    public static void forget(UUID player) {
        // tick would also drop the entry once the player leaves the player list.
        COMBOS.remove(player);
    }
}

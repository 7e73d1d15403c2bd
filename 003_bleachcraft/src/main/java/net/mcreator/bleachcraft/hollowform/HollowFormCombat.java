package net.mcreator.bleachcraft.hollowform;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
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

/**
 * Server-side combat for the hollow forms: the M1 melee combo with its timing,
 * and routing of ability animations onto the current form's clips.
 */
public final class HollowFormCombat {
	/** Click again inside this many ticks of the last swing ending and the next step chains. */
	private static final int GRACE_TICKS = 14;

	private static final Map<UUID, Combo> COMBOS = new HashMap<>();

	private static final class Combo {
		HollowForm form;
		/**
		 * -1 means no swing has started; the next click begins step 0.
		 */
		int step = -1;
		long start;
		int ticks;
		int hitTick;
		boolean landed;
		boolean swung;
		boolean queued;
		/**
		 * MIN_VALUE keeps the grace check false until a swing has ended once.
		 */
		long lastEnd = Long.MIN_VALUE;
	}

	private HollowFormCombat() {}

	/* ---------------------------------------------------------------------
	 *  M1
	 * ------------------------------------------------------------------- */

	/**
	 * Spends one M1 on the combo: starts the next step, or buffers it while a swing is running.
	 */
	public static void requestAttack(ServerPlayer player) {
		HollowForm form = HollowForms.resolve(player);
		if (form == null || !player.isAlive() || player.isSpectator()) return;
		// Guarding is not swinging.
		if (WeaponGuardService.isGuarding(player)) return;

		long now = player.level().getGameTime();
		Combo combo = COMBOS.computeIfAbsent(player.getUUID(), uuid -> new Combo());
		// Changing form restarts the chain, since step indexes belong to the old form's combo
		// list.
		if (combo.form != form) {
			combo.form = form;
			combo.step = -1;
			combo.lastEnd = Long.MIN_VALUE;
		}

		boolean swinging = combo.step >= 0 && now - combo.start < combo.ticks;
		if (swinging) {
			// Buffer the next press only once the current swing is halfway through.
			if (now - combo.start >= combo.ticks / 2) combo.queued = true;
			return;
		}

		// Chains only within GRACE_TICKS of the last end and wraps after the final step, otherwise
		// starts over at step 0.
		int next = combo.step >= 0 && now - combo.lastEnd <= GRACE_TICKS ? (combo.step + 1) % form.combo.size() : 0;
		begin(player, combo, next, now);
	}

	private static void begin(ServerPlayer player, Combo combo, int step, long now) {
		HollowForm.Step spec = combo.form.combo.get(step);
		// Beast forms may shorten the swing through their evolutions.
		int ticks = spec.ticks();
		if (combo.form.ordinal() >= HollowForm.BEAST_MINDLESS.ordinal()
				&& combo.form.ordinal() <= HollowForm.BEAST_CYCLOPS.ordinal()) {
			ticks = BeastEvolutionService.reduceMeleeTiming(player, ticks);
		}
		combo.step = step;
		combo.start = now;
		// At least 4 ticks, so evolution reductions cannot make a swing vanish.
		combo.ticks = Math.max(4, ticks);
		// Example: 10 ticks with a hit fraction of 0.5 lands on tick 5; never tick 0, so the swing
		// sound can lead the hit.
		combo.hitTick = Math.max(1, Math.round(combo.ticks * spec.hit()));
		// Crushing Bulk (Mindless): brace until the hit lands.
		if (combo.form == HollowForm.BEAST_MINDLESS
				&& BeastEvolutionService.hasMindlessCrushingBulk(player)) {
			HollowBrace.brace(player, combo.hitTick);
		}
		combo.landed = false;
		combo.swung = false;
		combo.queued = false;

		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new HollowFormActionPayload(player.getId(), spec.clip() == null ? "" : spec.clip(), now, combo.ticks));
		HollowVfx.meleeStep(player, combo.form, spec.clip(), now, combo.ticks, 1.0F);
	}

	/**
	 * Whether this player's current swing is still running and has not landed yet.
	 */
	public static boolean swinging(ServerPlayer player) {
		Combo combo = COMBOS.get(player.getUUID());
		if (combo == null || combo.step < 0) return false;
		long age = player.level().getGameTime() - combo.start;
		return age >= 0L && age < combo.ticks && !combo.landed;
	}

	/**
	 * Plays an animation for the player and everyone tracking them without touching
	 * the M1 combo.
	 */
	public static void announce(ServerPlayer player, String clip, int ticks) {
		if (clip == null || clip.isEmpty()) return;
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new HollowFormActionPayload(player.getId(), clip, player.level().getGameTime(), ticks));
	}

	/* ---------------------------------------------------------------------
	 *  Abilities
	 * ------------------------------------------------------------------- */

	/**
	 * Clip names each form's model and animation actually define, cached per form.
	 * A form whose files fail to load has no clips.
	 */
	private static final Map<HollowForm, Set<String>> CLIPS = new EnumMap<>(HollowForm.class);

	static Set<String> clips(HollowForm form) {
		// Failures are cached as an empty set, so a form that fails to load is never loaded again.
		return CLIPS.computeIfAbsent(form, f -> {
			try {
				return Set.copyOf(
						NumericPoseSampler.lenient(
								f.modelResourcePath(), f.animationResourcePath(), f.clipPrefix).clipNames());
			} catch (RuntimeException missing) {
				return Set.of();
			}
		});
	}

	/**
	 * Maps an ability's animation onto a clip of the current form and plays it.
	 *
	 * @param animation the ability's animation name
	 */
	public static void onAbilityAnimation(ServerPlayer player, String animation, int ticks) {
		HollowForm form = HollowForms.resolve(player);
		if (form == null || animation == null || animation.isEmpty()) return;

		String name = animation.toLowerCase(Locale.ROOT);
		Set<String> clips = clips(form);

		// An exact clip name first, then keyword fallbacks.
		String clip;
		if (clips.contains(name)) {
			clip = name;
		} else if (name.contains("cero") && clips.contains("attack_cero")) {
			clip = "attack_cero";
		} else if ((name.contains("roar") || name.contains("shout") || name.contains("call") || name.contains("horde"))
				&& form.roarClip != null) {
			clip = form.roarClip;
		} else if (name.contains("slam") || name.contains("stomp") || name.contains("crush") || name.contains("grab")) {
			clip = form.combo.get(form.combo.size() - 1).clip();
		} else {
			clip = form.combo.get(0).clip();
		}

		if (clip == null) return;
		// Abilities play for at least 8 ticks whatever the caller passes.
		announce(player, clip, Math.max(8, ticks));
		// An ability interrupts the combo.
		COMBOS.remove(player.getUUID());
	}

	/* ---------------------------------------------------------------------
	 *  Clocks
	 * ------------------------------------------------------------------- */

	public static void tick(MinecraftServer server) {
		Iterator<Map.Entry<UUID, Combo>> it = COMBOS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Combo> entry = it.next();
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			Combo c = entry.getValue();
			// Entries for players who left, died or changed form are dropped here, which ends
			// their chain.
			if (player == null || !player.isAlive() || HollowForms.resolve(player) != c.form) {
				it.remove();
				continue;
			}
			if (c.step < 0) continue;

			long now = player.level().getGameTime();
			long age = now - c.start;

			// The swing sound starts two ticks before the hit lands.
			if (!c.swung && age >= Math.max(0, c.hitTick - 2)
					&& player.level() instanceof ServerLevel sl) {
				c.swung = true;
				HollowMeleeSounds.swing(sl, player, c.form, c.step, c.form.combo.get(c.step));
			}

			if (!c.landed && age >= c.hitTick) {
				c.landed = true;
				land(player, c);
			}

			if (age >= c.ticks) {
				if (c.queued) {
					// A queued click chains straight into the next step on the same tick the swing
					// ends.
					begin(player, c, (c.step + 1) % c.form.combo.size(), now);
				} else if (c.lastEnd < c.start) {
					c.lastEnd = now;
				} else if (now - c.lastEnd > GRACE_TICKS * 4) {
					// The chain has lapsed. Forget it, or this grows without bound.
					it.remove();
				}
			}
		}
	}

	private static void land(ServerPlayer player, Combo c) {
		if (!(player.level() instanceof ServerLevel level)) return;

		HollowForm form = c.form;
		HollowForm.Step step = form.combo.get(c.step);
		int rankIndex = HollowForms.rankIndex(player);

		// Menos deals a flat 12; other forms get 10 plus 6 per rank, e.g. rank 2 gives 22, times
		// the step's damage factor.
		float damage = (form == HollowForm.MENOS ? 12.0F : 10.0F + 6.0F * Math.max(0, rankIndex - 0)) * step.damage();
		double reach = form.reach;
		double knockback = step.knockback();
		// Per-family evolution modifiers.
		switch (form) {
			case BEAST_MINDLESS, BEAST_SCORPION, BEAST_MOSQUITO, BEAST_CYCLOPS -> {
				damage = BeastEvolutionService.applyBeastDamage(player, damage);
				knockback += BeastEvolutionService.getEffectAmount(player, "mindless_m1_knockback");
				knockback += BeastEvolutionService.getEffectAmount(player, "cyclops_braced_m1_knockback");
			}
			case MENOS -> {
				// The Menos M1 stomp can grow in area and knockback.
				reach = MenosEvolutionService.scaleMenosM1StompArea(player, reach);
				knockback = MenosEvolutionService.scaleMenosM1StompKnockback(player, knockback);
			}
			case ADJUCHAS_DEFAULT, ADJUCHAS_FISHBONE, ADJUCHAS_HORNED, ADJUCHAS_TENTACLES, ADJUCHAS_PANTHER -> {
				damage = AdjuchasEvolutionService.scaleAdjuchasMeleeDamage(player, damage);
			}
			case VASTO_WATER, VASTO_WHITE -> {
				damage *= (float) (1.0D + HollowFormStats.vastoMeleeDamagePct(player) / 100.0D);
			}
			default -> { }
		}

		Vec3 origin = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
		Vec3 facing = Vec3.directionFromRotation(0.0F, player.getYRot());
		// Reach is measured from the player's edge plus 0.6 slack.
		double range = reach + player.getBbWidth() * 0.5 + 0.6;

		// Vertical reach is at least 2.5 so small reaches still catch targets above or below.
		AABB box = player.getBoundingBox().inflate(range, Math.max(2.5, range * 0.6), range);
		int hits = 0;
		// Tracked for the Wide Threat splash below.
		List<LivingEntity> struck = new ArrayList<>();
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
				e -> e != player && e.isAlive() && !e.isSpectator() && !e.isAlliedTo(player))) {
			// Horizontal distance to the target's edge must be within range.
			Vec3 delta = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(origin);
			Vec3 flat = new Vec3(delta.x, 0.0, delta.z);
			// Distance to the target's edge, so wide mobs are hit at their side, not their centre.
			double dist = Math.max(0.0, flat.length() - target.getBbWidth() * 0.5);
			if (dist > range) continue;

			// The cone widens with the target's width so close targets are not clipped out.
			// The Menos stomp hits all around.
			double angle = Math.toRadians(form.cone) + Math.atan2(target.getBbWidth() * 0.5 + 0.3, Math.max(0.3, flat.length()));
			// Targets within 0.2 horizontally skip the cone test, since their direction is
			// unreliable.
			if (form != HollowForm.MENOS && flat.lengthSqr() > 0.04
					&& flat.normalize().dot(facing) < Math.cos(Math.min(Math.PI, angle))) continue;

			float dealt = damage;
			// Only damage the target accepted counts as a hit, so immune or invulnerable targets
			// get no traits, sound or knockback.
			boolean landed = AbilityHurtSound.muted(
					() -> target.hurtServer(level, player.damageSources().playerAttack(player), dealt));
			if (!landed) continue;

			hits++;
			struck.add(target);
			// Beast on-hit traits: Crushing Grip hitstun, Apex Stinger poison.
			beastHitTraits(player, form, target);
			HollowMeleeSounds.hit(level, player, form, step, target);
			HollowVfx.meleeHit(player, form, step.clip(), target, c.ticks, 1.0F);
			if (knockback > 0.0) {
				// Targets at the same spot are pushed along the facing; the negated push drives
				// them away from the player.
				Vec3 push = flat.lengthSqr() > 1.0E-4 ? flat.normalize() : facing;
				target.knockback(knockback, -push.x, -push.z,
						player.damageSources().playerAttack(player), dealt);
			}
		}

		// Wide Threat (Mindless): heavy hits splash half damage around each struck target.
		if (form == HollowForm.BEAST_MINDLESS && step.damage() >= 1.15F && !struck.isEmpty()
				&& BeastEvolutionService.hasMindlessWideThreat(player)) {
			float splash = damage * 0.5F;
			// Loops over a copy because splashed targets are added to struck, which also keeps
			// them from being splashed twice.
			for (LivingEntity hit : List.copyOf(struck)) {
				for (LivingEntity nearby : level.getEntitiesOfClass(LivingEntity.class, hit.getBoundingBox().inflate(2.5),
						e -> e != player && e.isAlive() && !e.isSpectator() && !e.isAlliedTo(player) && !struck.contains(e))) {
					if (AbilityHurtSound.muted(() -> nearby.hurtServer(level, player.damageSources().playerAttack(player), splash))) {
						struck.add(nearby);
						beastHitTraits(player, form, nearby);
					}
				}
			}
		}

		// Plays even on a miss.
		HollowMeleeSounds.contact(level, player, form, step);
		player.causeFoodExhaustion(0.1F);
	}

	/**
	 * On-hit traits layered onto a landed Beast swing.
	 */
	private static void beastHitTraits(ServerPlayer player, HollowForm form, LivingEntity target) {
		if (form == HollowForm.BEAST_MINDLESS
				&& BeastEvolutionService.hasMindlessCrushingGrip(player)) {
			CombatControlService.apply(player, target,
					CombatControlRequest.hitstun(10)
							.source("mindless_crushing_grip").debugCaster(player).build());
		}
		if (form == HollowForm.BEAST_SCORPION
				&& BeastEvolutionService.hasScorpionApexStingerPoison(player)) {
			// Poison for 80 ticks at amplifier 1 with no particles but an icon.
			target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 1, false, false, true), player);
		}
	}

	public static void forget(UUID player) { COMBOS.remove(player); }
}

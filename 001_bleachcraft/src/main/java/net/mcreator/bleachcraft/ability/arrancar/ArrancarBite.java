package net.mcreator.bleachcraft.ability.arrancar;

import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoCues;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoPart;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * ▸ ARRANCAR KENDO — BITE.
 *
 * <p>The caster grabs the nearest target in the face cone, hauls it in and <b>bites</b>.
 * A clean bite applies a bleed over time, heals the caster by a fraction of max health
 * and refunds part of the slot's cooldown.</p>
 */
public final class ArrancarBite {

	/**
	 * Animation key for this move; begin, live and cancel all use it, so a bite started here is
	 * the one clearRuntimeState stops.
	 */
	static final String MOVE = "bite";
	static final double REI_COST = 5.0D;
	static final float DAMAGE = 5.0F;
	static final float BLEED_TOTAL = 5.0F;
	/**
	 * The bleed of BLEED_TOTAL is split into BLEED_HITS hits over BLEED_TICKS, which is 1.0 damage
	 * per hit if overTime splits it evenly.
	 */
	static final int BLEED_HITS = 5;
	static final int BLEED_TICKS = 60;
	/**
	 * Heal on a clean bite: a caster with 20 max health gets 0.4 back.
	 */
	static final float HEAL_FRACTION = 0.02F;
	static final int COOLDOWN_REFUND_TICKS = 40;

	static final double REACH = 2.5D;
	static final double HALF_ANGLE = 45.0D;
	static final double BELOW = 1.0D;
	static final double ABOVE = 3.0D;

	/** Animation clip and its length in ticks. */
	static final String CLIP = "arrancar_kendo_colmillo";
	static final int CLIP_TICKS = 21;

	/** Route step for the pounce along the face line. */
	static final double[][] STEPS = { { 0.05D, 0.15D, 1.6D } };

	/**
	 * The haul loop runs from GRAB_TICK + 1 to BITE_TICK - 2. Keep GRAB_TICK below BITE_TICK - 2
	 * or the haul never runs.
	 */
	static final int GRAB_TICK = 3;
	/** Sub-tick delay of the grab mark. */
	static final double GRAB_AT = 0.16D;
	/** How far ahead of the caster the grabbed target is hauled. */
	static final double HAUL_TO = 0.8D;
	/** Clip time of the lunge mark on the grabbed target. */
	static final double LUNGE_AT = 0.26D;

	/** Clip time of the bite frame. */
	static final double BITE_AT = 0.35D;
	/**
	 * Must stay above GRAB_TICK and below SHOVE_TICK, so the grab, haul, bite and shove happen in
	 * that order.
	 */
	static final int BITE_TICK = 7;
	/**
	 * The shove runs on SHOVE_TICK..BUSY_TICKS. That is ticks 11 and 12, half a SHOVE_BLOCKS each,
	 * so 1.0 block in total.
	 */
	static final int SHOVE_TICK = 11;
	static final double SHOVE_BLOCKS = 1.0D;

	/**
	 * Stagger length on the grabbed target. It spans the haul, bite and most of the shove.
	 */
	static final int HOLD_TICKS = 9;
	static final double GRIP_REACH = 2.0D;

	/** Ticks the caster stays busy and frozen. */
	static final int BUSY_TICKS = 12;

	private ArrancarBite() {
	}

	public static boolean tryUse(ServerPlayer player, int slot1to9) {
		if (player == null || !(player.level() instanceof ServerLevel level)) {
			return false;
		}
		// Rei first: a broke caster must not freeze, rotate, grab, or mutate the world.
		if (!ArrancarKendoKit.spendRei(player, REI_COST)) {
			return false;
		}
		return cast(player, level, slot1to9);
	}

	/** NPC cast; no rei is spent here. */
	public static boolean useNpc(LivingEntity caster) {
		// Players are turned away here so they cannot skip the rei charge in tryUse.
		if (caster == null || caster instanceof ServerPlayer
				|| !(caster.level() instanceof ServerLevel level)) {
			return false;
		}
		// Slot 0 is passed; the cooldown refund in bite only applies to ServerPlayer casters.
		return cast(caster, level, 0);
	}

	private static boolean cast(LivingEntity player, ServerLevel level, int slot1to9) {
		// The cast id returned here goes to live when the timeline starts.
		long cast = ArrancarKendoKit.begin(player, MOVE);
		// Aim is captured once, so the bite cannot be carried by mouse drift.
		float yaw = ArrancarKendoKit.aimYaw(player);
		Vec3 face = ArrancarKendoKit.forward(yaw);

		ArrancarKendoKit.busy(player, BUSY_TICKS);
		ArrancarKendoKit.playClip(player, CLIP, CLIP_TICKS);
		ArrancarKendoKit.face(player, yaw, CLIP_TICKS);
		ArrancarKendoKit.freeze(player, BUSY_TICKS);

		// A one-slot array lets the grab lambda hand its target to the later haul, lunge, bite and
		// shove lambdas.
		LivingEntity[] bound = new LivingEntity[] { null };
		ArrancarKendoKit.Timeline timeline = new ArrancarKendoKit.Timeline();
		ArrancarKendoKit.route(timeline, STEPS, player, face, 0.6D);

		timeline.on(GRAB_TICK, () -> bound[0] = grab(player, level, yaw));

		// The haul closes the remaining horizontal gap in equal parts over ticks 4..5.
		for (int tick = GRAB_TICK + 1; tick <= BITE_TICK - 2; tick++) {
			// Ticks 4 and 5 give left = 2 and left = 1. A 1.2 block gap moves 0.6, then whatever
			// remains, so the target ends HAUL_TO ahead of the route point. left is never zero in
			// this range.
			final int left = BITE_TICK - 1 - tick;
			timeline.on(tick, () -> {
				LivingEntity prey = bound[0];
				if (!held(player, prey)) {
					return;
				}
				Vec3 foot = ArrancarKendoKit.onRoute(player, STEPS, face, 0.2D)
						.add(face.scale(HAUL_TO));
				Vec3 delta = foot.subtract(prey.position());
				// Only the horizontal part is applied, so the haul never lifts or sinks the
				// target.
				ArrancarKendoKit.displace(prey, new Vec3(delta.x, 0.0D, delta.z).scale(1.0D / left));
			});
		}

		// The lunge mark on the grabbed target.
		timeline.at(LUNGE_AT, delay -> {
			LivingEntity prey = bound[0];
			if (held(player, prey)) {
				ArrancarKendoCues.mark(player, ArrancarKendoPart.COLMILLO_BITE).at(prey.position())
						.facing(prey, player).faceCamera().delay(delay).send();
			}
		});

		// bound[0] is read when the tick fires, so a failed grab passes null and bite reads the
		// cone again.
		timeline.on(BITE_TICK, () -> bite(player, level, yaw, slot1to9, bound[0]));

		// Shove the held target forward until the busy window ends.
		for (int tick = SHOVE_TICK; tick <= BUSY_TICKS; tick++) {
			timeline.on(tick, () -> {
				LivingEntity prey = bound[0];
				if (held(player, prey)) {
					// face was fixed at cast time, so the shove follows the original aim even if
					// the caster turns.
					ArrancarKendoKit.displace(prey, face.scale(SHOVE_BLOCKS * 0.5D));
				}
			});
		}

		timeline.start(level, () -> ArrancarKendoKit.live(player, level, MOVE, cast));
		return true;
	}

	/** Catches the nearest target in the face cone and staggers it. */
	private static LivingEntity grab(LivingEntity player, ServerLevel level, float facingYaw) {
		LivingEntity prey = nearest(player, level, facingYaw);
		if (prey == null) {
			return null;
		}
		CombatControlService.apply(player, prey,
				CombatControlRequest.stagger(HOLD_TICKS).bypassArmor(true)
						.source("arrancar_colmillo_grab").build());
		ArrancarKendoCues.mark(player, ArrancarKendoPart.COLMILLO_GRAB).at(prey.position())
				.facing(prey, player).delay(ArrancarKendoKit.sub(GRAB_AT)).send();
		return prey;
	}

	private static void bite(LivingEntity player, ServerLevel level, float facingYaw, int slot1to9,
			LivingEntity bound) {
		// The position is taken when the bite fires, after the pounce route has moved the caster.
		Vec3 mouth = player.position();
		// A grabbed target still in grip reach is bitten directly; otherwise the face cone
		// is read again.
		LivingEntity prey = held(player, bound) && bound.distanceTo(player) <= GRIP_REACH + bound.getBbWidth()
				? bound : nearest(player, level, facingYaw);
		ArrancarKendoKit.Hit hit = prey == null ? ArrancarKendoKit.Hit.MISSED
				: ArrancarKendoKit.strikeInPlace(player, prey, level, DAMAGE, mouth, 0.0F);
		// A missed or blocked strike ends here: no feed, no refund.
		if (!hit.landed()) {
			return;
		}
		// A held target already got the bite mark at LUNGE_AT. Only a target found by the second
		// cone read needs it now.
		if (prey != bound) {
			ArrancarKendoCues.mark(player, ArrancarKendoPart.COLMILLO_BITE).at(prey.position())
					.facing(prey, player).faceCamera().send();
		}
		if (hit != ArrancarKendoKit.Hit.CLEAN) {
			// Only a clean bite feeds.
			return;
		}
		// The bleed cloud follows the target.
		ArrancarKendoCues.mark(player, ArrancarKendoPart.COLMILLO_BLEED).at(prey.position())
				.facing(prey, player).followTarget(prey).send();
		ArrancarKendoCues.mark(player, ArrancarKendoPart.COLMILLO_FEED).at(mouth)
				.yaw(facingYaw).send();
		ArrancarKendoKit.overTime(player, prey, BLEED_TOTAL, BLEED_HITS, BLEED_TICKS);
		player.heal(player.getMaxHealth() * HEAL_FRACTION);
		if (player instanceof ServerPlayer self) {
			// The refund only shortens this slot's cooldown, and only for players.
			ArrancarKendoAbilityDispatcher.reduceCooldown(self, slot1to9, COOLDOWN_REFUND_TICKS);
		}
	}

	private static LivingEntity nearest(LivingEntity player, ServerLevel level, float facingYaw) {
		Vec3 mouth = player.position();
		Vec3 face = ArrancarKendoKit.forward(facingYaw);
		AABB volume = new AABB(mouth.x - REACH, mouth.y - BELOW, mouth.z - REACH,
				mouth.x + REACH, mouth.y + ABOVE, mouth.z + REACH);
		// If several targets are in the cone, the one nearest the feet wins. Returns null on an
		// empty cone.
		return ArrancarKendoKit.within(level, player, volume,
						boxes -> inJaws(boxes, mouth, face)).stream()
				.min((a, b) -> Double.compare(a.distanceToSqr(mouth), b.distanceToSqr(mouth)))
				.orElse(null);
	}

	/** True while the target is alive, not removed and in the caster's level. */
	private static boolean held(LivingEntity player, LivingEntity prey) {
		// Rechecked on every scheduled step, because the target can die, despawn or change level
		// between ticks.
		return prey != null && prey.isAlive() && !prey.isRemoved() && prey.level() == player.level();
	}

	/** True when the target's boxes lie in the jaw sector in front of the caster. */
	static boolean inJaws(List<BawaBox> colliders, Vec3 mouth, Vec3 face) {
		// The vertical band runs from BELOW under the feet to ABOVE over them. It is not centred
		// on the eyes.
		return ArrancarKendoKit.sector(colliders, mouth, face, 0.0D, REACH, HALF_ANGLE,
				mouth.y - BELOW, mouth.y + ABOVE);
	}

	/** Cancels a running bite for this caster. */
	public static void clearRuntimeState(LivingEntity player) {
		if (player != null) {
			ArrancarKendoKit.cancel(player, MOVE);
		}
	}

	/** How long the cast window holds the player planted, in ticks. */
	public static int getGuardTicks() {
		return BUSY_TICKS;
	}
}

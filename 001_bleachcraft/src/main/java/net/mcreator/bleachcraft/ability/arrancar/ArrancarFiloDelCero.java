package net.mcreator.bleachcraft.ability.arrancar;

import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoCues;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoPart;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Filo del Cero — la zanpakutō ENCIENDE durante treinta segundos.
 *
 * <h3>Qué hace, en orden</h3>
 * <ol>
 *   <li><b>Carga</b>: cue de carga; no corta nada.</li>
 *   <li><b>Se toma</b>: cue de la empuñadura.</li>
 *   <li><b>El encendido</b>: nace el aura y arranca el modo: treinta
 *       segundos.</li>
 * </ol>
 *
 * Mientras dura el modo, cada golpe suma daño y deja una quemadura, y cada
 * tajo suelta un rastro que daña en un sector delante del lanzador.
 */
public final class ArrancarFiloDelCero {
	public static final String ID = "filo_del_cero";

	static final double REI_COST = 20.0;
	
	static final String CLIP = "arrancar_kendo_filo_del_cero_activate";
	static final int CLIP_TICKS = 23;
	static final double CHARGE_AT = 0.16;
	static final double TAKE_AT = 0.48;
	static final double MODE_AT = 0.80;

	/** El modo y el aura: treinta segundos de filo. */
	public static final int MODE_TICKS = 600;
	/**
	 * Must match MODE_TICKS: 600 ticks at 20 ticks per second is 30 seconds, and it drives the
	 * client mode and aura duration.
	 */
	static final float MODE_SECONDS = 30.0F;

	/** Daño extra por golpe mientras dura el modo. */
	public static final float BONUS = 2.0F;
	
	/** Quemadura por golpe: total, número de golpes y plazo en ticks. */
	static final float SEAR_TOTAL = 2.0F;
	static final int SEAR_HITS = 2;
	static final int SEAR_TICKS = 40;

	/** Daño del rastro que suelta cada tajo. */
	public static final float RIBBON_DAMAGE = 6.0F;
	// Geometría del sector del rastro: distancias, medio ángulo y franja vertical.
	static final double RIBBON_NEAR = 2.0;
	static final double RIBBON_FAR = 4.5;
	static final double RIBBON_HALF_ANGLE = 70.0;
	static final double RIBBON_BELOW = 0.5;
	static final double RIBBON_ABOVE = 3.0;

	/** La distancia que avanza el horizonte del rastro. */
	public static final double RIBBON_LEAD = 0.03;

	private static final String NBT_UNTIL = "bc_ak_filo_until";

	private ArrancarFiloDelCero() {}

	public static boolean tryUse(net.minecraft.server.level.ServerPlayer player) {
		if (player == null || !(player.level() instanceof net.minecraft.server.level.ServerLevel level))
			return false;
		if (active(player))
			return false;
		if (!ArrancarKendoKit.spendRei(player, REI_COST))
			return false;
		return cast(player, level);
	}

	/** Variante para NPC: no gasta Reiatsu. */
	public static boolean useNpc(net.minecraft.world.entity.LivingEntity caster) {
		if (caster == null || caster instanceof net.minecraft.server.level.ServerPlayer
				|| !(caster.level() instanceof net.minecraft.server.level.ServerLevel level))
			return false;
		if (active(caster))
			return false;
		return cast(caster, level);
	}

	/**
	 * Arranca la activación. No gasta nada: el coste lo paga quien llama.
	 */
	private static boolean cast(net.minecraft.world.entity.LivingEntity player, net.minecraft.server.level.ServerLevel level) {
		String move = ID;
		long cast = ArrancarKendoKit.begin(player, move);
		float yaw = ArrancarKendoKit.aimYaw(player);
		Vec3 anchor = player.position();
		// Durante el clip no se acepta otro acto y el lanzador queda quieto.
		ArrancarKendoKit.busy(player, CLIP_TICKS);
		CombatControlService.lockAbilities(player, CLIP_TICKS);
		ArrancarKendoKit.playClip(player, CLIP, CLIP_TICKS);
		ArrancarKendoKit.face(player, yaw, CLIP_TICKS);
		ArrancarKendoKit.plant(player, CLIP_TICKS, move);

		// La carga.
		ArrancarKendoKit.at(level, CHARGE_AT, delay -> {
			// Every cue checks that the act is still the live one, so a cancelled cast shows no
			// later stage and never starts the mode.
			if (!ArrancarKendoKit.live(player, level, move, cast))
				return;
			ArrancarKendoCues.mark(player, ArrancarKendoPart.FILO_DEL_CERO_CHARGE).at(anchor).yaw(yaw).delay(delay).send();
		});

		// Se toma el filo: la empuñadura se aprieta y el puño se cierra.
		ArrancarKendoKit.at(level, TAKE_AT, delay -> {
			if (!ArrancarKendoKit.live(player, level, move, cast))
				return;
			ArrancarKendoCues.mark(player, ArrancarKendoPart.FILO_DEL_CERO_TAKE).at(anchor).yaw(yaw).delay(delay).send();
		});

		// The mode only starts here, so a cast cancelled before this point grants no bonus even
		// though Reiatsu was already spent.
		ArrancarKendoKit.at(level, MODE_AT, delay -> {
			if (!ArrancarKendoKit.live(player, level, move, cast))
				return;
			// The 600-tick mode is counted from the activation tick at 80% of the clip, not from
			// the cast.
			long until = level.getGameTime() + MODE_TICKS;
			player.getPersistentData().putLong(NBT_UNTIL, until);
			// El modo y el aura asoman en este mismo tick.
			ArrancarKendoCues.mode(player, MODE_SECONDS);
			ArrancarKendoCues.mark(player, ArrancarKendoPart.FILO_DEL_CERO_AURA).at(player.position()).yaw(yaw)
					.followCaster().hold(MODE_SECONDS).delay(delay).send();
			// A la salida del plazo se borra la marca, salvo que otra activación
			// la haya renovado.
			ArrancarKendoKit.later(level, MODE_TICKS, () -> {
				// Removes the key only if no later activation replaced it; a renewed mode keeps
				// its own deadline.
				if (player.getPersistentData().getLong(NBT_UNTIL).orElse(Long.MIN_VALUE) == until)
					player.getPersistentData().remove(NBT_UNTIL);
			});
		});
		return true;
	}

	public static boolean active(LivingEntity entity) {
		// Strict <: the mode is active for exactly 600 ticks after activation; a missing key reads
		// as inactive.
		return entity != null && entity.level().getGameTime()
				< entity.getPersistentData().getLong(NBT_UNTIL).orElse(Long.MIN_VALUE);
	}

	/** Daño extra por golpe mientras el modo está activo. */
	public static float bonusDamage(LivingEntity attacker) {
		return active(attacker) ? BONUS : 0F;
	}

	/**
	 * Cada golpe con el modo activo marca el impacto y deja una quemadura
	 * repartida en varios golpes a lo largo del plazo.
	 */
	public static void onHit(LivingEntity attacker, LivingEntity target, float delay) {
		// No effect on self-hits or without an active mode; the burn totals 2 damage over 2 hits
		// within 40 ticks.
		if (attacker == null || target == null || target == attacker || !active(attacker))
			return;
		// Cue del impacto, orientado hacia el agresor.
		ArrancarKendoCues.mark(attacker, ArrancarKendoPart.FILO_DEL_CERO_HIT).at(target.position())
				.yaw(ArrancarKendoCues.yawToward(target.position(), attacker.position())).delay(delay).send();
		ArrancarKendoKit.overTime(attacker, target, SEAR_TOTAL, SEAR_HITS, SEAR_TICKS);
	}

	/** El golpe cuerpo a cuerpo, sin delay. */
	public static void onMeleeHit(net.minecraft.server.level.ServerPlayer attacker, LivingEntity target) {
		onHit(attacker, target, 0F);
	}

	/**
	 * El arranque de un tajo: dónde nace el rastro y hacia dónde se orienta.
	 * {@code mirror} refleja el cue en X.
	 */
	public static void onCut(LivingEntity caster, Vec3 feet, float yaw, float roll, boolean mirror, float delay) {
		// Cues are sent only from the server side and only while the mode is active.
		if (caster == null || caster.level().isClientSide() || !active(caster))
			return;
		ArrancarKendoCues.Mark mark = ArrancarKendoCues.mark(caster, ArrancarKendoPart.FILO_DEL_CERO_RIBBON)
				.at(feet).yaw(yaw).roll(roll).delay(delay);
		if (mirror)
			mark.mirrorX();
		mark.send();
	}

	/**
	 * Daña a los vivos dentro del sector del rastro; los de {@code spared} se
	 * saltan.
	 */
	public static void ribbonHit(LivingEntity caster, net.minecraft.server.level.ServerLevel level, Vec3 feet,
			float yawDeg, java.util.Set<Integer> spared) {
		if (caster == null || !active(caster))
			return;
		Vec3 forward = ArrancarKendoKit.forward(yawDeg);
		double dy0 = feet.y - RIBBON_BELOW;
		double dy1 = feet.y + RIBBON_ABOVE;
		// A 9 by 9 block column from 0.5 below to 3 above the feet is a coarse prefilter; inRibbon
		// does the exact sector test.
		AABB box = new AABB(feet.x - RIBBON_FAR, dy0, feet.z - RIBBON_FAR,
				feet.x + RIBBON_FAR, dy1, feet.z + RIBBON_FAR);
		for (LivingEntity target : ArrancarKendoKit.within(level, caster, box,
				hitbox -> inRibbon(hitbox, feet, forward))) {
			// Spared ids are skipped so a target already hit by the same cut is not damaged twice.
			if (spared != null && spared.contains(target.getId()))
				continue;
			ArrancarKendoKit.hurt(caster, target, level, RIBBON_DAMAGE);
		}
	}

	static boolean inRibbon(List<BawaBox> hitbox, Vec3 feet, Vec3 forward) {
		// The sector keeps hitboxes between 2 and 4.5 blocks away within 70 degrees either side of
		// forward, 140 degrees in total.
		return ArrancarKendoKit.sector(hitbox, feet, forward,
				RIBBON_NEAR, RIBBON_FAR, RIBBON_HALF_ANGLE,
				feet.y - RIBBON_BELOW, feet.y + RIBBON_ABOVE);
	}

	public static void clearRuntimeState(LivingEntity player) {
		if (player == null)
			return;
		ArrancarKendoKit.cancel(player, ID);
		CompoundTag nbt = player.getPersistentData();
		// Sin modo activo no hay aura que apagar.
		if (!nbt.contains(NBT_UNTIL))
			return;
		nbt.remove(NBT_UNTIL);
		ArrancarKendoCues.mode(player, 0F);
		ArrancarKendoCues.stop(player, ArrancarKendoPart.FILO_DEL_CERO_AURA);
	}

	public static int getGuardTicks() {
		return CLIP_TICKS;
	}
}

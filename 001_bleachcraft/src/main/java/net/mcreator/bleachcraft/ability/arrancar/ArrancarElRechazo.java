package net.mcreator.bleachcraft.ability.arrancar;

import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoCues;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoPart;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * El Rechazo — defensivo: una postura de guardia en la que el primer golpe
 * cuerpo a cuerpo no se bloquea: se ATRAPA y se devuelve.
 *
 * <h3>Qué hace, en orden</h3>
 * <ol>
 *   <li><b>Postura</b>: gasta el Reiatsu y mantiene la guardia 30 ticks
 *       (1,5 s). Mientras dure, el resto del daño con agresor se reduce un
 *       30%.</li>
 *   <li><b>La captura</b>: el primer ataque CUERPO A CUERPO cercano que entra
 *       se CANCELA; el agresor queda aturdido.</li>
 *   <li><b>El contragolpe</b>: el rival se atrae hacia la mano y en el tick 6
 *       recibe la estocada, con un daño base más la mitad del golpe
 *       atrapado.</li>
 *   <li><b>El empujón</b>: a partir del tick 11 el rival sale despedido
 *       hacia delante.</li>
 * </ol>
 *
 * La acción queda bloqueada hasta el tick 12 tras la captura.
 */
public final class ArrancarElRechazo {
    static final String MOVE = "el_rechazo";
	static final double REI_COST = 10.0;

	static final int STANCE_TICKS = 30;

	/** Clip de la postura. */
	static final String CLIP_STANCE = "arrancar_kendo_el_rechazo_stance";
	static final int STANCE_CLIP_TICKS = 36;

	/** La parada: atrapar el golpe dura ~1 s. */
	static final String CLIP_CATCH = "arrancar_kendo_el_rechazo_catch";
	static final int CATCH_CLIP_TICKS = 20;

	/** Factor del daño no atrapado que se recibe mientras dura la guardia. */
	static final float RANGED_TAKEN = 0.7F;

	/** Distancia máxima para que un golpe cuerpo a cuerpo cuente como atrapado
	 *  (no se bloquea lo que no se alcanzó). */
	static final double CATCH_REACH = 6.0;

	/** El tiempo que la parada tarda en soltarse. */
	static final int HOLD_TICKS = 12;

	/** El puño trae al rival hacia la mano. No hace daño. */
	static final double[][] HAUL = {{0.05, 0.10, 0.40}};

	/** Fracción del plazo en la que se emite el cue de la estocada. */
	static final double PIERCE_AT = 0.31;

	/** El tick en que cae la estocada del contragolpe. */
	static final int THRUST_TICK = 6;

	/** Daño base de la estocada. */
	static final float THRUST_BASE = 8.0F;

	/** Alcance de la estocada (más el ancho del rival). */
	static final double THRUST_REACH = 3.0;
	
	/** Fracción del plazo en la que se emite el cue del empujón. */
	static final double SHOVE_AT = 0.55;

	/** En este tick le dan el empujón. */
	static final int SHOVE_TICK = 11;

	/** Ruta del empujón: inicio, duración y distancia (1,8). */
	static final double[][] SHOVE = {{0.56, 0.15, 1.8}};

	/** Punto al que salta el cue de la postura al atrapar el golpe. */
	static final float STANCE_GONE = 9.0F;

	private static final String NBT_UNTIL = "bc_ak_rechazo_until";
	private static final String NBT_CATCHING = "bc_ak_rechazo_catching";

	private ArrancarElRechazo() {}

	/** Variante para NPC: no gasta Reiatsu. */
	public static boolean useNpc(net.minecraft.world.entity.LivingEntity caster) {
		// Players are rejected here so they can only cast through tryUse, which charges Reiatsu.
		if (caster == null || caster instanceof net.minecraft.server.level.ServerPlayer
				|| !(caster.level() instanceof net.minecraft.server.level.ServerLevel level))
			return false;
		if (isInStance(caster) || isCatching(caster))
			return false;
		return cast(caster, level);
	}

	public static boolean tryUse(net.minecraft.server.level.ServerPlayer player) {
		if (player == null || !(player.level() instanceof net.minecraft.server.level.ServerLevel level))
			return false;
		if (isInStance(player) || isCatching(player))
			return false;
		// Reiatsu is spent only after the stance and catch checks pass, so a refused cast costs
		// nothing.
		if (!ArrancarKendoKit.spendRei(player, REI_COST))
			return false;
		return cast(player, level);
	}

	/**
	 * Arranca la postura. No gasta nada: el coste lo paga quien llama.
	 */
	private static boolean cast(net.minecraft.world.entity.LivingEntity caster, net.minecraft.server.level.ServerLevel level) {
		// --- la postura: se PLANTA la guardia durante el plazo entero ---
		ArrancarKendoKit.begin(caster, MOVE);
		float yaw = ArrancarKendoKit.aimYaw(caster);
		long until = level.getGameTime() + STANCE_TICKS;
		caster.getPersistentData().putLong(NBT_UNTIL, until);
		ArrancarKendoKit.busy(caster, STANCE_TICKS);
		CombatControlService.lockAbilities(caster, STANCE_TICKS);
		ArrancarKendoKit.playClip(caster, CLIP_STANCE, STANCE_CLIP_TICKS);
		ArrancarKendoKit.face(caster, yaw, STANCE_CLIP_TICKS);
		ArrancarKendoKit.plant(caster, STANCE_TICKS, MOVE);
		ArrancarKendoCues.mark(caster, ArrancarKendoPart.EL_RECHAZO_STANCE).at(caster.position()).yaw(yaw).send();

		// --- fin de la guardia si nada la reemplazó ---
		ArrancarKendoKit.later(level, STANCE_TICKS, () -> {
			// Only the stance that scheduled this callback may end itself; if a newer cast or a
			// catch rewrote or removed the key, the stored value no longer equals until and
			// nothing is touched.
			if (caster.getPersistentData().getLong(NBT_UNTIL).orElse(Long.MIN_VALUE) != until)
				return;
			caster.getPersistentData().remove(NBT_UNTIL);
			// Soltada la postura, se suelta también el bloqueo de habilidades.
			CombatControlService.clearAbilityLock(caster);
		});
		return true;
	}

	/**
	 * La captura y el contragolpe: un golpe cuerpo a cuerpo se cancela y se
	 * devuelve; el resto del daño con agresor se reduce.
	 */
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (event == null || event.isCanceled())
			return;
		LivingEntity entity = event.getEntity();
		if (!(entity instanceof net.minecraft.server.level.ServerPlayer) && !ArrancarKendoKit.isNpc(entity))
			return;
		if (!(entity.level() instanceof net.minecraft.server.level.ServerLevel level))
			return;
		if (!isInStance(entity))
			return;

		DamageSource source = event.getSource();
		LivingEntity meleeAttacker = meleeAttacker(source, entity);
		// Solo se atrapa si el acto en curso sigue vivo.
		if (meleeAttacker != null
				&& ArrancarKendoKit.live(entity, level, MOVE, ArrancarKendoKit.current(entity, MOVE))) {
			// El golpe se ATRAPA: se cancela y su daño alimenta el contragolpe.
			float caught = Math.max(0, event.getAmount());
			// The blow is cancelled before the counter is scheduled, so the caught amount never
			// reaches the defender; it only feeds the thrust.
			event.setCanceled(true);
			catchBlow(entity, level, meleeAttacker, caught);
			return;
		}

		// lo que no se atrapa y tiene agresor se reduce
		if (source.getEntity() != null && source.getEntity() != entity && event.getAmount() > 0)
			event.setAmount(event.getAmount() * RANGED_TAKEN);
	}

	/**
	 * El agresor si el golpe es cuerpo a cuerpo y cerca, o {@code null}. Una
	 * flecha no se atrapa con la mano, y el daño de área no tiene agresor.
	 */
	private static LivingEntity meleeAttacker(DamageSource source, LivingEntity victim) {
		if (source == null || source.is(DamageTypeTags.IS_PROJECTILE) || source.is(DamageTypeTags.IS_EXPLOSION))
			return null;
		if (!(source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
				|| source.is(DamageTypes.MOB_ATTACK_NO_AGGRO)))
			return null;
		Entity causing = source.getEntity();
		Entity direct = source.getDirectEntity();
		// un golpe directo, no un rebote
		if (!(causing instanceof LivingEntity attacker) || direct != causing
				|| attacker == victim || !attacker.isAlive())
			return null;
		// The reach is measured between the two entities at the moment of the hit, up to 6 blocks.
		return attacker.distanceTo(victim) <= CATCH_REACH ? attacker : null;
	}

	/**
	 * De la captura al contragolpe: atrae al rival, lo apuñala y lo empuja.
	 */
	private static void catchBlow(LivingEntity player, net.minecraft.server.level.ServerLevel level,
			LivingEntity attacker, float caught) {
		CompoundTag nbt = player.getPersistentData();
		// Removing the guard key first ends the stance, so a second melee blow in the same window
		// is not caught again and goes through the normal damage path.
		nbt.remove(NBT_UNTIL);
		// The catch window runs to the shove tick inclusive; isCatching uses <=, so it is true for
		// ticks 0 to 11 after the catch.
		nbt.putLong(NBT_CATCHING, level.getGameTime() + SHOVE_TICK);

		// la captura abre un acto nuevo; el contragolpe depende de él
		var act = ArrancarKendoKit.begin(player, MOVE);
		float yaw = ArrancarKendoCues.yawToward(player.position(), attacker.position());

		// El bloqueo de la postura se sustituye por el de la parada.
		CombatControlService.clearAbilityLock(player);
		CombatControlService.lockAbilities(player, HOLD_TICKS);
		ArrancarKendoKit.busy(player, HOLD_TICKS);
		ArrancarKendoKit.release(player);
		ArrancarKendoKit.plant(player, HOLD_TICKS, MOVE);

		// INVENCIBLE mientras dura el agarre.
		InvincibilityFrameService.grant(player, SHOVE_TICK, "arrancar_el_rechazo");

		// El agresor queda aturdido mientras se le sostiene.
		CombatControlService.apply(player, attacker,
				CombatControlRequest.stagger(HOLD_TICKS).bypassArmor(true).source("arrancar_el_rechazo_catch").build());

		ArrancarKendoKit.playClip(player, CLIP_CATCH, CATCH_CLIP_TICKS);
		ArrancarKendoKit.face(player, yaw, CATCH_CLIP_TICKS);
		ArrancarKendoCues.jump(player, ArrancarKendoPart.EL_RECHAZO_STANCE, STANCE_GONE);
		// El cierre del puño sobre el golpe, mirando de frente.
		ArrancarKendoCues.mark(player, ArrancarKendoPart.EL_RECHAZO_CATCH).at(player.position()).yaw(yaw).send();

		// el puño trae al rival hacia la mano
		ArrancarKendoKit.Timeline timeline = new ArrancarKendoKit.Timeline();
		Vec3 forward = ArrancarKendoKit.forward(yaw);
		for (int t = 1; t <= ArrancarKendoKit.routeEndTick(HAUL); t++) {
			double advance = ArrancarKendoKit.travelOnTick(HAUL, t);
			// Ticks with no travel get no callback; the threshold keeps rounding noise from
			// scheduling empty displacements.
			if (advance <= 1.0E-6)
				continue;
			timeline.on(t, () -> {
				if (held(player, attacker))
					ArrancarKendoKit.displace(attacker, forward.scale(-advance));
			});
		}

		timeline.at(PIERCE_AT, delay -> ArrancarKendoCues.mark(player, ArrancarKendoPart.EL_RECHAZO_PIERCE).at(player.position())
				.yaw(yaw).delay(delay).send());
		timeline.on(THRUST_TICK, () -> {
			if (!held(player, attacker) || attacker.distanceTo(player) > THRUST_REACH + attacker.getBbWidth())
				return;
			// Thrust damage is the base plus half the caught blow: catching a 10-point hit gives 8
			// + 5 = 13.
			ArrancarKendoKit.strikeBack(player, attacker, level, THRUST_BASE + caught * 0.5F, player.position(), 0F);
		});

		// el empujón
		timeline.at(SHOVE_AT, delay -> ArrancarKendoCues.mark(player, ArrancarKendoPart.EL_RECHAZO_SHOVE).at(player.position())
				.yaw(yaw).delay(delay).send());
		// Starts after the route's start tick, so the shove never lands on the tick the route
		// begins.
		for (int t = ArrancarKendoKit.tick(SHOVE[0][0]) + 1; t <= ArrancarKendoKit.routeEndTick(SHOVE); t++) {
			double advance = ArrancarKendoKit.travelOnTick(SHOVE, t);
			if (advance <= 1.0E-6)
				continue;
			timeline.on(t, () -> {
				if (held(player, attacker))
					ArrancarKendoKit.displace(attacker, forward.scale(advance));
			});
		}
		// Ends the catch window at tick 12, after the shove tick 11.
		timeline.on(HOLD_TICKS, () -> nbt.remove(NBT_CATCHING));
		// Every step runs only while the act opened by this catch stays live, so cancelling or
		// starting a new act stops the pull, thrust and shove.
		timeline.start(level, () -> ArrancarKendoKit.live(player, level, MOVE, act));
	}

	/**
	 * Seguir sosteniéndolo: vivo, presente y con los dos en el mismo mundo.
	 */
	private static boolean held(LivingEntity player, LivingEntity attacker) {
		return attacker.isAlive() && !attacker.isRemoved() && attacker.level() == player.level();
	}

	/** La guardia que atrapa. */
	public static boolean isInStance(LivingEntity entity) {
		// Strict <: a guard set at tick T holds for T to T+29. A missing key defaults to
		// Long.MIN_VALUE, which is never greater than the game time.
		return entity != null && entity.level().getGameTime()
				< entity.getPersistentData().getLong(NBT_UNTIL).orElse(Long.MIN_VALUE);
	}

	// ventana de la parada tras atrapar un golpe
	public static boolean isCatching(LivingEntity entity) {
		return entity.level().getGameTime()
				<= entity.getPersistentData().getLong(NBT_CATCHING).orElse(Long.MIN_VALUE);
	}

	public static void clearRuntimeState(LivingEntity player) {
		if (player == null)
			return;
		ArrancarKendoKit.cancel(player, MOVE);
		CompoundTag nbt = player.getPersistentData();
		// Solo se suelta el bloqueo si quedaba alguna de las claves propias.
		if (nbt.contains(NBT_UNTIL) || nbt.contains(NBT_CATCHING))
			net.mcreator.bleachcraft.combat.control.CombatControlService.clearAbilityLock(player);
		nbt.remove(NBT_UNTIL);
		nbt.remove(NBT_CATCHING);
	}

	public static int getGuardTicks() {
		return STANCE_TICKS;
	}
}

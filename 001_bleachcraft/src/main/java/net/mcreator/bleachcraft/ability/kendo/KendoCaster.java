package net.mcreator.bleachcraft.ability.kendo;

import java.util.function.BooleanSupplier;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistProfile;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistResult;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.KendoFacingPayload;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The shared Kendo caster surface. The Zanjutsu abilities call these static helpers instead of
 * touching the player-only utilities (RootMotionMover, CombatControlService, packets) directly,
 * and the rei-spend and notification boilerplate lives here once.
 *
 * <p>Every helper routes to the player implementation when the caster is a {@link ServerPlayer}
 * and to the {@link Npc} hooks when it is an NPC, so one ability class serves both.
 */
public final class KendoCaster {
	/**
	 * Skill ids accepted by use(); the facade's switch matches on these exact strings, so renaming
	 * one breaks NPC dispatch for that skill.
	 */
	public static final String STRIKE = "strike";
	public static final String THRUST = "thrust";
	public static final String TOBIKOMI = "tobikomi";
	public static final String SURIAGE = "suriage";
	public static final String HARAI = "harai";
	public static final String DEBANA = "debana";
	public static final String UCHIOTOSHI = "uchiotoshi";
	public static final String KAESHI = "kaeshi";
	public static final String EMPOWERED_WAZA = "empowered_waza";

	/**
	 * Hooks an NPC caster implements. Declared here so the ability layer never imports the entity
	 * package.
	 */
	public interface Npc {
		/** Plays a Kendo clip for the given number of ticks. */
		void playKendoClip(String kendoClip, int ticks);

		/** The current target, or {@code null} when there is none. */
		@Nullable LivingEntity kendoTarget();

		/** Whether a running Kendo move may continue on this NPC. */
		boolean kendoMoveLive();

		/** Zanjutsu stat level; 0 by default. */
		default double kendoStat() {
			return 0.0;
		}

		/** Holds the given facing for the given number of ticks. */
		default void holdKendoFacing(float yaw, int ticks) {
		}

		/** Gate used by hit sweeps; true = may hit {@code target}. */
		default boolean kendoMayHit(LivingEntity target) {
			return true;
		}

		/** Multiplier folded into ability damage. */
		default float abilityDamageScale() {
			return 1f;
		}
	}

	private KendoCaster() {
	}

	/**
	 * Spend the skill's rei cost; always true for an NPC. On failure a player gets the standard
	 * "not enough reiryoku" action-bar message.
	 */
	public static boolean spendRei(LivingEntity caster, double cost) {
		// Only a server player has a rei pool to draw from; every other caster pays nothing and
		// always succeeds.
		if (caster instanceof ServerPlayer player) {
			if (AbilityUtils.spendRei(player, cost))
				return true;
			// The cost is truncated for display, so a cost of 14.9 shows as "14 needed".
			player.sendSystemMessage(Component.literal("Not enough Reiryoku (" + (int) cost + " needed)."), true);
			return false;
		}
		return true;
	}

	/** Action-bar line for a player caster; silent for an NPC. */
	public static void notify(LivingEntity caster, String message) {
		if (caster instanceof ServerPlayer player && message != null)
			player.sendSystemMessage(Component.literal(message), true);
	}

	/**
	 * Play a skill clip: non-player NPCs play it through their own hook; everyone else gets the
	 * Visionary animation packet sent to trackers and self.
	 */
	public static void playClip(LivingEntity caster, String kendoClip, int durationTicks) {
		// A ServerPlayer that also implemented Npc would still take the packet path; the player
		// check keeps players off the NPC hook.
		if (caster instanceof Npc npc && !(caster instanceof ServerPlayer)) {
			npc.playKendoClip(kendoClip, durationTicks);
		} else {
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, kendoClip, durationTicks, false, 1f);
		}
	}

	/** Facing hold over the clip's duration: one packet (self included) plus the NPC hold. */
	public static void face(LivingEntity caster, float yaw, int durationTicks) {
		// The facing packet goes out for every caster, so clients see NPC facing too; the NPC hook
		// is applied in addition, server side.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new KendoFacingPayload(caster.getId(), yaw, durationTicks));
		if (caster instanceof Npc npc && !(caster instanceof ServerPlayer))
			npc.holdKendoFacing(yaw, durationTicks);
	}

	/** Melee damage source attributed to the caster (the player, or the NPC mob). */
	public static DamageSource damageSource(LivingEntity caster) {
		return caster instanceof ServerPlayer player
				? player.damageSources().playerAttack(player)
				: caster.damageSources().mobAttack(caster);
	}

	/** NPC hit gate; players are never gated here. */
	public static boolean mayHit(LivingEntity caster, LivingEntity target) {
		// True unless the caster is a non-player Npc, in which case the NPC's own gate decides.
		return !(caster instanceof Npc npc) || caster instanceof ServerPlayer || npc.kendoMayHit(target);
	}

	/** Applies a Kendo hit if the caster may hit the target. */
	static boolean hurt(LivingEntity caster, LivingEntity target, ServerLevel level, float damage) {
		if (!mayHit(caster, target))
			return false;
		// The damage call runs inside the muted wrapper so the default hurt sound is suppressed;
		// the return is whether the hurt landed.
		return mutedHit(() -> target.hurtServer(level, damageSource(caster), damage));
	}

	/** Runs a Kendo hit with the default hurt sound muted. */
	static boolean mutedHit(BooleanSupplier damageCall) {
		return AbilityHurtSound.muted(damageCall);
	}

	/** Zanjutsu damage bonus, players only. */
	static double zanjutsuBonus(LivingEntity caster) {
		return caster instanceof ServerPlayer player
				? KendoPassives.getZanjutsuDamageBonus(player, AbilityUtils.getVars(player)) : 0.0;
	}

	/** Zanjutsu stat level: players read the KendoStat field, NPCs their hook, other callers 0. */
	static double kendoStat(LivingEntity caster) {
		if (caster instanceof ServerPlayer player) {
			BleachcraftModVariables.PlayerVariables vars = AbilityUtils.getVars(player);
			// Missing player variables read as stat 0 rather than failing.
			return vars == null ? 0.0 : vars.KendoStat;
		}
		return caster instanceof Npc npc ? npc.kendoStat() : 0.0;
	}

	/**
	 * The target a skill should act on: players use the lock-on assist profile; NPC casters use
	 * their hook, gated by {@code range}.
	 */
	@Nullable
	static LivingEntity lookTarget(LivingEntity caster, TargetAssistProfile profile, double range) {
		if (caster instanceof ServerPlayer player) {
			TargetAssistResult look = TargetAssistService.selectTarget(player, profile);
			return look.isPresent() ? look.getTarget() : null;
		}
		LivingEntity target = caster instanceof Npc npc ? npc.kendoTarget() : null;
		// NPC targets must pass the same validity gate every time they are read, since the hook
		// may return a stale or distant entity.
		return npcTargetValid(caster, target, range) ? target : null;
	}

	/** Validity gate for NPC targets: alive in the caster's world, within surface reach, and
	 *  line-of-sight clear. */
	static boolean npcTargetValid(LivingEntity caster, @Nullable LivingEntity target, double range) {
		// Reach is measured from the caster's eyes to the nearest face of the target box, not to
		// its centre.
		return target != null && target != caster && target.isAlive() && !target.isRemoved()
				&& target.level() == caster.level()
				&& withinReach(caster.getEyePosition(), target.getBoundingBox(), range)
				&& caster.hasLineOfSight(target);
	}

	/** Axis-aligned surface distance from a point to a box (0 inside) against a radius. */
	static boolean withinReach(Vec3 eye, AABB box, double reach) {
		// Per axis this is the gap outside the box, or 0 when the point lies between min and max.
		// Example: eye.x 5, box 2..4 gives dx = max(max(-3, 0), 1) = 1.
		double dx = Math.max(Math.max(box.minX - eye.x, 0), eye.x - box.maxX);
		double dy = Math.max(Math.max(box.minY - eye.y, 0), eye.y - box.maxY);
		double dz = Math.max(Math.max(box.minZ - eye.z, 0), eye.z - box.maxZ);
		// Squared distances are compared, which avoids a square root; a negative reach still works
		// because it is squared.
		return dx * dx + dy * dy + dz * dz <= reach * reach;
	}

	/**
	 * Server root-motion step. Players take the full RootMotionMover path; other casters get a
	 * collision-resolved move, or none while riding or movement-locked.
	 */
	static Vec3 move(LivingEntity caster, Vec3 displacement, double maxStepUp) {
		if (caster instanceof ServerPlayer player)
			return RootMotionMover.move(player, displacement, maxStepUp);
		// Riding or movement-locked NPCs, and displacements under 1e-6 blocks, do not move at all.
		if (caster.isPassenger() || CombatControlService.isMovementLocked(caster)
				|| displacement.lengthSqr() < 1.0e-12)
			return Vec3.ZERO;
		// Step-up is allowed only from the ground, so an airborne NPC cannot climb a ledge
		// mid-move.
		Vec3 safe = RootMotionMover.resolve(caster, caster.getBoundingBox(),
				displacement, caster.onGround() ? maxStepUp : 0.0);
		if (safe.lengthSqr() > 1.0e-12)
			caster.setPos(caster.position().add(safe));
		// Any vertical component resets the accumulated fall distance.
		if (Math.abs(displacement.y) > 1.0e-7 || Math.abs(safe.y) > 1.0e-7)
			caster.resetFallDistance();
		return safe;
	}

	/** Still orchestratable: alive, same world, and (for NPCs) the move is still live. */
	static boolean canContinue(LivingEntity caster, ServerLevel level) {
		// Players always pass the NPC clause; only a non-player Npc can end a move early through
		// its own hook.
		return caster.isAlive() && !caster.isRemoved() && caster.level() == level
				&& (!(caster instanceof Npc npc) || caster instanceof ServerPlayer || npc.kendoMoveLive());
	}

	// ---- Facade ----------------------------------------------------------------------------
	// Skill metadata + dispatch for the AI: the NPC side fires the same entry points a keybind would.

	/** Cooldown in ticks for the given skill id. */
	public static int cooldownTicks(String id) {
		return KendoAbilityDispatcher.cooldownTicks(id);
	}

	/** Fire Kendo skill {@code id} for an NPC caster (players dispatch through the payloads). */
	public static boolean use(LivingEntity npc, String id) {
		// Only non-player casters in a server world are dispatched here; unknown ids return false.
		if (npc == null || npc instanceof ServerPlayer || !(npc.level() instanceof ServerLevel))
			return false;
		return switch (id) {
			case STRIKE -> KendoStrike.tryUse(npc);
			case THRUST -> KendoThrust.tryUse(npc);
			case TOBIKOMI -> KendoTobikomi.tryUse(npc);
			case SURIAGE -> KendoSuriage.tryUse(npc);
			case HARAI -> KendoHarai.tryUse(npc);
			case DEBANA -> KendoDebana.tryUse(npc);
			case UCHIOTOSHI -> KendoUchiotoshi.tryUse(npc);
			case KAESHI -> KendoKaeshi.tryUse(npc);
			case EMPOWERED_WAZA -> KendoPassives.activateWaza(npc);
			default -> false;
		};
	}

	/** Whether an unspent Tobikomi thrust link is waiting. */
	public static boolean thrustLinkOpen(LivingEntity caster) {
		return KendoTobikomi.thrustLinkOpen(caster);
	}

	/** Whether any tracked Kendo move is currently running. */
	public static boolean moveActive(LivingEntity caster) {
		return KendoHarai.isCharging(caster) || KendoDebana.isActive(caster) || KendoUchiotoshi.isActive(caster)
				|| KendoKaeshi.isWindingUp(caster) || suriageActive(caster);
	}

	/** Suriage stance or counter is in progress. */
	public static boolean suriageActive(LivingEntity caster) {
		return KendoSuriage.isStanceActive(caster) || KendoSuriage.isCountering(caster);
	}

	/** Clears every tracked in-flight move state so no orphaned timer fires after a disruption. */
	public static void interrupt(LivingEntity caster) {
		// Each move clears its own runtime state, so a new tracked move must also be added here
		// and to moveActive.
		if (caster == null)
			return;
		KendoHarai.clearRuntimeState(caster);
		KendoDebana.clearRuntimeState(caster);
		KendoUchiotoshi.clearRuntimeState(caster);
		KendoKaeshi.clearRuntimeState(caster);
		KendoSuriage.clearRuntimeState(caster);
	}
}

package net.mcreator.bleachcraft.ability.senbonzakura;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.flashstep.FlashstepAbility;
import net.mcreator.bleachcraft.ability.flashstep.FlashstepBlitzPath;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.BossMoveEvents;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.MoveScale;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.FlashstepBlitzPayload;
import net.mcreator.bleachcraft.network.SenbonzakuraHakuteikenPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shukei: Hakuteiken. Needs Senkei standing. The caster holds still through
 * the opening; once it lands, every valid target within 5 blocks (scaled) is
 * pushed outward and the white blade holds: 2 Reiryoku a second, at most 20
 * seconds, +20% movement speed and 0.6 knockback resistance. Running dry,
 * running out of time or losing Bankai shatters the blade, leaving a player
 * with Slowness II and Weakness I for 5 seconds.
 * <p>
 * M1 ends the form with a straight cut along the facing (turned at most 30
 * degrees from where it was pressed): after a 16-tick charge the caster
 * flashsteps up to 12 blocks (scaled). The first target on the line takes 30
 * damage, 3 bleed stacks and a 14-tick hold; the rest take 15 damage, 1 stack
 * and an 8-tick hold. The blade shatters 12 ticks after the form ends.
 * <p>
 * Everything ticks on the caster's own instance.
 */
public final class SenbonzakuraHakuteiken {
	public static final String OPEN_CLIP = "senbon_shukei";
	public static final String CHARGE_CLIP = "senbon_hakuteiken_charge";
	public static final String STRIKE_CLIP = "senbon_hakuteiken_strike";
	public static final int OPEN_CLIP_TICKS = 36;
	public static final int CHARGE_CLIP_TICKS = 24;
	public static final int STRIKE_CLIP_TICKS = 12;
	public static final double[] BLADE = {0.3D, 2.0D, -0.35D};
	/** Earliest tick the form opens. */
	public static final int OPEN_AT = 28;
	public static final int OPEN_LATEST = 34;
	public static final double BURST_RADIUS = 5.0D;
	/** Horizontal push at the burst centre; half of it at the edge. */
	public static final double BURST_PUSH = 1.3D;
	public static final double BURST_LIFT = 0.35D;
	/** 20 seconds of white blade before the form ends by itself. */
	public static final int DURATION = 400;
	public static final int DRAIN_EVERY = 20;
	public static final double DRAIN = 2.0D;
	public static final double SPEED = 0.20D;
	public static final double KNOCKBACK_RESIST = 0.60D;
	public static final float M1_DAMAGE = 13.0F;
	public static final int FINISH_CHARGE = 16;
	public static final double RANGE = 12.0D;
	public static final double HALF_WIDTH = 1.1D;
	public static final double CUT_HEIGHT = 1.0D;
	public static final float MAX_TURN = 30.0F;
	public static final float FIRST_DAMAGE = 30.0F;
	public static final float LINE_DAMAGE = 15.0F;
	public static final int FIRST_BLEED = 3;
	public static final int LINE_BLEED = 1;
	public static final int FIRST_HOLD = 14;
	public static final int LINE_HOLD = 8;
	public static final int RECOVERY = 16;
	public static final int SHATTER_AFTER = 12;
	public static final int EXHAUSTION = 100;
	public static final String BLEED_SOURCE = "senbonzakura_hakuteiken";
	static final Identifier SPEED_ID = Identifier.fromNamespaceAndPath(
			"bleachcraft", "shukei_speed");
	static final Identifier KNOCKBACK_ID = Identifier.fromNamespaceAndPath(
			"bleachcraft", "shukei_knockback");
	private static final Map<UUID, Run> RUNS = new HashMap<>();
	private static final Map<UUID, Integer> NPC_DURATIONS = new HashMap<>();
	private static int nextCast = 1;

	private SenbonzakuraHakuteiken() {
	}

	/**
	 * -1 in finishAt and ended means the step has not happened yet.
	 */
	private static final class Run {
		final int castId;
		final boolean player;
		final ResourceKey<Level> dimension;
		final long startTick;
		final Vec3 origin;
		final float yaw;
		int open;
		boolean opened;
		int finishAt = -1;
		float finishYaw;
		Vec3 from;
		Vec3 dest;
		float cutYaw;
		int ended = -1;
		double openMeter = -1.0D; // ModeMeter at open (-1 = unmetered)

		Run(int castId, LivingEntity caster) {
			this.castId = castId;
			this.player = caster instanceof ServerPlayer;
			this.dimension = caster.level().dimension();
			this.origin = caster.position();
			this.yaw = caster.getYRot();
			this.startTick = caster.level().getGameTime();
		}
	}

	/** Starts the form. Needs Senkei standing. */
	static boolean cast(LivingEntity caster) {
		// A caster holds at most one run; a second cast is refused until the run is cleared.
		if (RUNS.containsKey(caster.getUUID())) {
			return false;
		}
		if (!SenbonzakuraSenkei.stands(caster)) {
			KendoCaster.notify(caster, "Shukei needs Senkei standing.");
			return false;
		}
		ServerLevel level = (ServerLevel) caster.level();
		// The cast id is nextCast * 7919 + entity id. For example, nextCast 1 and entity id 42
		// give 7961.
		Run run = new Run(nextCast++ * 7919 + caster.getId(), caster);
		double s = MoveScale.of(caster);
		// Senkei condenses at the blade point; the form opens the tick after
		// the returned one, within OPEN_AT..OPEN_LATEST.
		int last = SenbonzakuraSenkei.condense(caster, world(
				new double[]{BLADE[0] * s, BLADE[1] * s, BLADE[2] * s},
				run.origin, run.yaw));
		if (last < 0) {
			return false;
		}
		// The returned tick is clamped into OPEN_AT..OPEN_LATEST: 20 becomes 28, 30 becomes 31,
		// and 40 becomes 34.
		run.open = Mth.clamp(last + 1, OPEN_AT, OPEN_LATEST);
		RUNS.put(caster.getUUID(), run);
		SenbonzakuraShukeiState.setServer(caster.getUUID(), true);
		// The lock and hyper armor last open + 1 ticks so that they still cover the tick the form
		// opens on.
		CombatControlService.lockAbilities(caster, run.open + 1);
		CombatArmorService.grantHyperArmor(caster, run.open + 1, "senbonzakura_hakuteiken");
		// Only a downward vertical speed is kept; upward and horizontal motion are cancelled.
		caster.setDeltaMovement(0.0D, Math.min(0.0D, caster.getDeltaMovement().y), 0.0D);
		caster.hurtMarked = true;
		send(caster, SenbonzakuraHakuteikenPayload.cue(
				0, caster.getId(), run.castId,
				run.startTick, run.open, run.origin, run.yaw));
		SenbonzakuraMovesServer.playClip(caster, OPEN_CLIP, OPEN_CLIP_TICKS);
		SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_SHUKEI_HAKUTEIKEN,
				1.0F, 1.0F, SoundEvents.BEACON_POWER_SELECT);
		return true;
	}

	/** Non-player casters hold the form for the given number of ticks instead
	 * of the default duration. Only takes effect while a run is in progress. */
	public static void npcDuration(LivingEntity caster, int ticks) {
		// The entry is dropped on shatter, so it never carries over to a later run.
		if (caster != null && !(caster instanceof ServerPlayer)
				&& RUNS.containsKey(caster.getUUID()) && ticks > 0) {
			NPC_DURATIONS.put(caster.getUUID(), ticks);
		}
	}

	/** External gate hook: a Hakuteiken run (opening through recovery) in
	 * progress. */
	public static boolean active(LivingEntity caster) {
		return caster != null && RUNS.containsKey(caster.getUUID());
	}

	/** True while the white blade holds and the form can still be ended by M1. */
	public static boolean canFinish(LivingEntity caster) {
		Run run = caster == null ? null : RUNS.get(caster.getUUID());
		// This matches the guard in finish().
		return run != null && run.opened && run.finishAt < 0 && run.ended < 0;
	}

	/** M1: end the form with the finishing cut. */
	static boolean finish(LivingEntity caster) {
		Run run = RUNS.get(caster.getUUID());
		if (run == null || !run.opened || run.finishAt >= 0 || run.ended >= 0) {
			return false;
		}
		ServerLevel level = (ServerLevel) caster.level();
		// finishAt is a tick of the run, counted from startTick. finishYaw is the reference for
		// the MAX_TURN clamp.
		run.finishAt = tick(level, run);
		run.finishYaw = caster.getYRot();
		CombatControlService.lockAbilities(caster, FINISH_CHARGE + 1);
		CombatArmorService.grantHyperArmor(caster, FINISH_CHARGE + 1, "senbonzakura_hakuteiken");
		caster.setDeltaMovement(0.0D, Math.min(0.0D, caster.getDeltaMovement().y), 0.0D);
		caster.hurtMarked = true;
		SenbonzakuraMovesServer.playClip(caster, CHARGE_CLIP, CHARGE_CLIP_TICKS);
		SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_HAKUTEIKEN_FINISH,
				1.0F, 1.0F, SoundEvents.BEACON_POWER_SELECT);
		return true;
	}

	public static void onServerTick(ServerTickEvent.Post event) {
		if (RUNS.isEmpty()) {
			return;
		}
		List<LivingEntity> shatter = new ArrayList<>();
		List<LivingEntity> gone = new ArrayList<>();
		// Iterates over a copy so that callbacks made during the loop can add or remove runs
		// without breaking the iteration.
		for (Map.Entry<UUID, Run> entry : List.copyOf(RUNS.entrySet())) {
			Run run = entry.getValue();
			if (!RUNS.containsKey(entry.getKey()) || RUNS.get(entry.getKey()) != run) {
				continue; // an earlier caster's callback cleared this run in the snapshot
			}
			LivingEntity caster = SenbonzakuraMovesServer.liveCaster(event.getServer(),
					event.getServer().getLevel(run.dimension), entry.getKey(), run.player);
			// With no resolvable caster, the run is dropped directly: no cues go out, no gifts are
			// removed and nothing is applied.
			if (caster == null) {
				RUNS.remove(entry.getKey(), run);
				NPC_DURATIONS.remove(entry.getKey());
				SenbonzakuraShukeiState.setServer(entry.getKey(), false);
				continue;
			}
			// Shattering is deferred until after the loop, and Bankai is kept for these runs.
			if (!caster.isAlive() || caster.level().dimension() != run.dimension) {
				gone.add(caster);
				continue;
			}
			// The previous instance is restored in finally, including on every continue.
			UUID previous = Instances.enter(Instances.instanceOf(caster));
			try {
				ServerLevel level = (ServerLevel) caster.level();
				int t = tick(level, run);
				// An ended run only waits out SHATTER_AFTER; drain, gifts and effects no longer
				// apply.
				if (run.ended >= 0) {
					// The form has ended: the blade shatters SHATTER_AFTER
					// ticks later.
					if (t >= run.ended + SHATTER_AFTER) {
						shatter.add(caster);
					}
					continue;
				}
				if (!run.opened || run.finishAt >= 0) {
					holdStill(caster); // the opening stance, and the strained charge
				}
				if (!run.opened) {
					if (t >= run.open) {
						openMode(level, caster, run);
					}
					continue;
				}
				int since = t - run.open;
				// Reiryoku is drawn every DRAIN_EVERY ticks after the open, never at the open
				// itself: 20 draws of 2 over 400 ticks. Only players pay, and spent is true only
				// when a draw fails. Draws still happen during the finishing charge, but a failed
				// draw there does not end the form.
				boolean spent = caster instanceof ServerPlayer p
						&& since > 0 && since % DRAIN_EVERY == 0
						&& !AbilityUtils.spendRei(p, DRAIN);
				// The mode meter runs down from its value at the open to zero
				// over the full duration.
				BleachcraftModVariables.PlayerVariables vars = caster instanceof ServerPlayer player
						? BleachcraftModVariables.get(player) : null;
				// An openMeter of -1 (no player) or 0 leaves the meter untouched.
				if (vars != null && run.openMeter > 0.0D) {
					// For example, openMeter 100 at since 100 gives 100 * 0.75 = 75. The min keeps
					// any lower value set elsewhere. The meter syncs only every 10 ticks after the
					// open.
					vars.ModeMeter = Math.min(vars.ModeMeter,
							run.openMeter * Math.max(0.0D, 1.0D - since / (double) DURATION));
					if (since % 10 == 0) {
						vars.syncPlayerVariables(caster);
					}
				}
				if (run.finishAt >= 0) {
					// The dest check keeps the cut from being replanned, so clients and the strike
					// share one line.
					if (t >= run.finishAt + FINISH_CHARGE - 1 && run.dest == null) {
						plan(level, caster, run); // planned a tick ahead so clients get the cut first
					}
					if (t >= run.finishAt + FINISH_CHARGE) {
						// The end cue uses the planned start and yaw so that clients see the same
						// cut. endMode runs first, so ended is set before strike.
						endMode(caster, run, t, run.from, run.cutYaw);
						strike(level, caster, run);
					}
					continue;
				}
				boolean bankai = caster instanceof ServerPlayer p
						? SenbonzakuraBankaiServer.isActive(p)
						: SenbonzakuraNpc.npcBankai(caster);
				// Only non-players can have an override set through npcDuration. Players always
				// last DURATION.
				if (spent || since >= NPC_DURATIONS.getOrDefault(entry.getKey(), DURATION)
						|| !bankai) {
					if (spent) {
						KendoCaster.notify(caster, "Out of Reiryoku: the white blade breaks.");
					}
					// A timeout, lost Bankai or spent Reiryoku shatters in this same tick, without
					// the SHATTER_AFTER delay. Because ended is already set, shatter sends no
					// second end cue.
					endMode(caster, run, t, caster.position(), caster.yBodyRot);
					shatter.add(caster);
					continue;
				}
				// Slowness and Weakness cannot hold on the caster while the
				// form lasts.
				caster.removeEffect(MobEffects.SLOWNESS);
				caster.removeEffect(MobEffects.WEAKNESS);
			} finally {
				Instances.exit(previous);
			}
		}
		// Both passes run after iteration, each under the caster's own instance.
		for (LivingEntity caster : gone) {
			// The caster died or left the dimension while the white blade
			// held: the form goes, Bankai stays.
			Instances.as(caster, () -> shatter(caster, false));
		}
		for (LivingEntity caster : shatter) {
			Instances.as(caster, () -> shatter(caster, true));
		}
	}

	/** Slowness and Weakness cannot be applied while the white blade holds. */
	public static void onEffectApplicable(MobEffectEvent.Applicable event) {
		if (RUNS.isEmpty()) {
			return;
		}
		Run run = RUNS.get(event.getEntity().getUUID());
		// Slowness and Weakness are blocked only between the open and the end, not during the
		// opening or after the end.
		if (run == null || !run.opened || run.ended >= 0) {
			return;
		}
		Holder<MobEffect> type = event.getEffectInstance().getEffect();
		if (type.equals(MobEffects.SLOWNESS) || type.equals(MobEffects.WEAKNESS)) {
			event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
		}
	}

	/** Cancels horizontal motion; used through the opening and the finishing
	 * charge. */
	private static void holdStill(LivingEntity caster) {
		Vec3 motion = caster.getDeltaMovement();
		// The threshold is 0.001 blocks a tick horizontally. Motion is only reset and resent when
		// it is above that.
		if (motion.x * motion.x + motion.z * motion.z > 1.0E-6D) {
			caster.setDeltaMovement(0.0D, motion.y, 0.0D);
			caster.hurtMarked = true;
		}
	}

	/** The form opens: gifts granted and every valid target within the burst
	 * radius pushed outward, harder near the centre. No damage. */
	private static void openMode(ServerLevel level, LivingEntity caster, Run run) {
		run.opened = true;
		BleachcraftModVariables.PlayerVariables openVars = caster instanceof ServerPlayer p
				? BleachcraftModVariables.get(p) : null;
		run.openMeter = openVars == null ? -1.0D : openVars.ModeMeter;
		grantGifts(caster);
		Vec3 c = caster.position();
		double s = MoveScale.of(caster);
		double radius = BURST_RADIUS * s;
		// The query box is square and 2 * s tall. The distance check below trims it to a
		// horizontal circle.
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
				caster.getBoundingBox().inflate(radius, 2.0D * s, radius),
				candidate -> SenbonzakuraMovesServer.isValidTarget(caster, candidate))) {
			Vec3 away = new Vec3(e.getX() - c.x, 0.0D, e.getZ() - c.z);
			double d = away.length();
			if (d > radius) {
				continue;
			}
			// A target on the centre is pushed along the caster's horizontal facing.
			away = d < 1.0E-4D ? Vec3.directionFromRotation(0.0F, caster.getYRot())
					: away.scale(1.0D / d);
			// For s = 1 and radius 5, the push is 1.3 at the centre, 0.975 at 2.5 blocks and 0.65
			// at the edge. The lift grows with sqrt(s): s = 4 gives 0.7.
			double push = BURST_PUSH * s * (1.0D - 0.5D * d / radius);
			e.setDeltaMovement(away.x * push, BURST_LIFT * Math.sqrt(s),
					away.z * push);
			e.hurtMarked = true;
		}
		SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_SHUKEI,
				1.0F, 1.0F, SoundEvents.ELYTRA_FLYING);
		KendoCaster.notify(caster, "Shukei: Hakuteiken.");
	}

	/** The form ends (finishing cut, spent Reiryoku, timeout or lost Bankai):
	 * gifts off and the end cue sent. */
	private static void endMode(LivingEntity caster, Run run, int t, Vec3 at,
			float yaw) {
		run.ended = t;
		removeGifts(caster);
		send(caster, SenbonzakuraHakuteikenPayload.cue(
				2, caster.getId(), run.castId,
				run.startTick, t, at, yaw));
	}

	/** The blade shatters: the run is cleared and the gifts are gone; a living
	 * player caster is left with Slowness and Weakness, and Bankai ends if
	 * asked. */
	private static void shatter(LivingEntity caster, boolean endBankai) {
		// Removing the run first makes any later call find null and stop. The state flag and gifts
		// are reset even when no run remains.
		Run run = RUNS.remove(caster.getUUID());
		NPC_DURATIONS.remove(caster.getUUID());
		SenbonzakuraShukeiState.setServer(caster.getUUID(), false);
		removeGifts(caster);
		if (run == null) {
			return; // already cleared elsewhere: nothing may run twice
		}
		ServerLevel level = (ServerLevel) caster.level();
		int t = tick(level, run);
		// The end cue (2) always precedes the shatter cue (3) for a cast.
		if (run.ended < 0) {
			// Cleanup paths (death, dimension change): the end still cues so
			// client state cannot linger.
			endMode(caster, run, t, caster.position(), caster.yBodyRot);
		}
		send(caster, SenbonzakuraHakuteikenPayload.cue(
				3, caster.getId(), run.castId,
				run.startTick, t, caster.position(), caster.yBodyRot));
		if (caster.isAlive()) {
			BossMoveEvents.fire(caster, "shukei_shattered");
		}
		if (caster instanceof ServerPlayer player) {
			if (player.isAlive() && !player.hasDisconnected()) {
				// 100 ticks is 5 seconds. Amplifier 1 is Slowness II and 0 is Weakness I.
				player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, EXHAUSTION, 1,
						false, true, true), player);
				player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, EXHAUSTION, 0,
						false, true, true), player);
				SenbonzakuraMovesServer.playSound(level, player, BleachSounds.SENBON_SHUKEI_SHATTER,
						1.0F, 1.0F, SoundEvents.GLASS_BREAK);
				SenbonzakuraMovesServer.sendActionBar(player, "The white blade shatters.");
			}
			// Bankai ends even if the player has died or disconnected.
			if (endBankai) {
				SenbonzakuraBankaiServer.deactivate(player);
			}
			return;
		}
		if (caster.isAlive()) {
			SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_SHUKEI_SHATTER,
					1.0F, 1.0F, SoundEvents.GLASS_BREAK);
		}
	}

	/** While the white blade holds: +20% movement speed (transient
	 * ADD_MULTIPLIED_TOTAL) and 0.6 knockback resistance; also clears
	 * Slowness and Weakness. */
	private static void grantGifts(LivingEntity caster) {
		AttributeInstance speed = caster.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed != null) {
			// The fixed IDs make a re-grant replace the modifier instead of stacking it, and let
			// removeGifts find it.
			speed.addOrUpdateTransientModifier(new AttributeModifier(SPEED_ID,
					SPEED, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
		AttributeInstance knockback = caster.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
		if (knockback != null) {
			knockback.addOrUpdateTransientModifier(new AttributeModifier(KNOCKBACK_ID,
					KNOCKBACK_RESIST, AttributeModifier.Operation.ADD_VALUE));
		}
		caster.removeEffect(MobEffects.SLOWNESS);
		caster.removeEffect(MobEffects.WEAKNESS);
	}

	private static void removeGifts(LivingEntity caster) {
		AttributeInstance speed = caster.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed != null) {
			speed.removeModifier(SPEED_ID);
		}
		AttributeInstance knockback = caster.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
		if (knockback != null) {
			knockback.removeModifier(KNOCKBACK_ID);
		}
	}

	/** Fixes the cut: the facing turned at most MAX_TURN degrees from the
	 * finish press, out to the furthest free point within RANGE, then sends
	 * it to clients. */
	private static void plan(ServerLevel level, LivingEntity caster, Run run) {
		run.cutYaw = run.finishYaw + Mth.clamp(
				Mth.wrapDegrees(caster.getYRot() - run.finishYaw), -MAX_TURN, MAX_TURN);
		run.from = caster.position();
		run.dest = FlashstepBlitzPath.destination(run.from, run.cutYaw, RANGE * MoveScale.of(caster),
				point -> canOccupy(level, caster, run.from, point));
		List<LivingEntity> line = onLine(level, caster, run.from, run.dest);
		Vec3 hit = line.isEmpty() ? null
				: local(line.getFirst().getBoundingBox().getCenter(), run.from, run.cutYaw);
		send(caster, SenbonzakuraHakuteikenPayload.strike(caster.getId(), run.castId,
				run.startTick, run.finishAt + FINISH_CHARGE, run.from, run.cutYaw,
				local(run.dest, run.from, run.cutYaw), hit));
	}

	/** The cut. The first target on the line takes FIRST_DAMAGE, FIRST_BLEED
	 * stacks and the long hold; the rest take LINE_DAMAGE, LINE_BLEED stacks and
	 * the short hold. Then the caster flashsteps to the end of the cut. */
	private static void strike(ServerLevel level, LivingEntity caster, Run run) {
		if (run.dest == null) {
			plan(level, caster, run);
		}
		// Targets are gathered again at strike time, so they can differ from the hit sent when the
		// cut was planned.
		List<LivingEntity> line = onLine(level, caster, run.from, run.dest);
		for (int i = 0; i < line.size(); i++) {
			LivingEntity target = line.get(i);
			boolean first = i == 0;
			SenbonzakuraMovesServer.damageAndBleed(caster, target,
					first ? FIRST_DAMAGE : LINE_DAMAGE, "hakuteiken", null, 0);
			int bleed = first ? FIRST_BLEED : LINE_BLEED;
			// k starts at 1, so this adds bleed - 1 stacks beyond the damageAndBleed call: 2 for
			// the first target and none for the rest.
			for (int k = 1; k < bleed && target.isAlive(); k++) {
				SenbonzakuraBloodLossHelper.addStack(target, caster);
			}
			if (target.isAlive()) {
				target.setDeltaMovement(Vec3.ZERO);
				target.hurtMarked = true;
				CombatControlService.applyHardCc(caster, target,
						first ? FIRST_HOLD : LINE_HOLD, true, "senbonzakura_hakuteiken");
			}
		}
		Vec3 from = caster.position();
		// The caster only moves when the end of the cut is more than 0.25 blocks away (0.0625
		// squared). The reset, invisibility and flashstep cues happen only if the teleport
		// succeeds.
		if (from.distanceToSqr(run.dest) > 0.0625D && caster.teleportTo(level,
				run.dest.x, run.dest.y, run.dest.z, Set.of(), run.cutYaw,
				caster.getXRot(), false)) {
			caster.setDeltaMovement(Vec3.ZERO);
			caster.resetFallDistance();
			caster.hurtMarked = true;
			caster.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY,
					3, 0, false, false, false), caster);
			FlashstepBlitzPayload.send(caster, from, run.dest, 3, false);
			FlashstepAbility.playSharedFlashstepSound(caster, 0.8F);
		}
		Vec3 at = line.isEmpty() ? run.dest : line.getFirst().getBoundingBox().getCenter();
		level.playSound(null, at.x, at.y, at.z,
				BleachSounds.SENBON_HAKUTEIKEN_STRIKE.isBound()
						? BleachSounds.SENBON_HAKUTEIKEN_STRIKE.get() : SoundEvents.PLAYER_ATTACK_SWEEP,
				SoundSource.PLAYERS, 1.0F, 1.0F);
		SenbonzakuraMovesServer.playClip(caster, STRIKE_CLIP, STRIKE_CLIP_TICKS);
		// The run stays in RUNS until it shatters SHATTER_AFTER ticks after ending, so active()
		// stays true through recovery.
		CombatControlService.lockAbilities(caster, RECOVERY);
	}

	/** Valid targets on the cut line, nearest first: a tube of HALF_WIDTH
	 * around the line, or a single-part body already around the start
	 * point. */
	static List<LivingEntity> onLine(ServerLevel level, LivingEntity caster,
			Vec3 from, Vec3 to) {
		double s = MoveScale.of(caster);
		double half = HALF_WIDTH * s;
		Vec3 a = from.add(0.0D, CUT_HEIGHT * s, 0.0D);
		Vec3 b = to.add(0.0D, CUT_HEIGHT * s, 0.0D);
		Vec3 dir = b.subtract(a);
		double length = dir.length();
		// For a zero-length cut, every target sorts at 0 along the line.
		Vec3 way = length < 1.0E-6D ? Vec3.ZERO : dir.scale(1.0D / length);
		List<LivingEntity> out = new ArrayList<>();
		Map<LivingEntity, Double> along = new HashMap<>();
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
				new AABB(a, b).inflate(3.1D * s, 3.0D * s, 3.1D * s),
				candidate -> SenbonzakuraMovesServer.isValidTarget(caster, candidate))) {
			Optional<Vec3> at = CombatGeometry.clip(e, a, b, half);
			// The fallback covers a start point inside a single-part body, where the line may not
			// clip it.
			if (at.isEmpty() && !CombatGeometry.multipart(e)
					&& e.getBoundingBox().inflate(half).contains(a)) {
				at = Optional.of(a); // point-blank start in honest geometry
			}
			if (at.isEmpty()) {
				continue;
			}
			out.add(e);
			along.put(e, at.get().subtract(a).dot(way));
		}
		out.sort(Comparator.comparingDouble(along::get));
		return out;
	}

	static Vec3 local(Vec3 world, Vec3 origin, float yawDegrees) {
		double yaw = Math.toRadians(yawDegrees);
		double s = Math.sin(yaw);
		double c = Math.cos(yaw);
		double dx = world.x - origin.x;
		double dz = world.z - origin.z;
		// Maps a world point into the caster's frame at origin and yaw: local x points to the
		// caster's right, local y is height, and local z is negative ahead. At yaw 0 (facing +z),
		// the point (ox - 1, oy, oz + 2) becomes (1, 0, -2). This is the inverse of world() for
		// the same origin and yaw.
		return new Vec3(dx * -c + dz * -s, world.y - origin.y, dx * s + dz * -c);
	}

	static Vec3 world(double[] local, Vec3 origin, float yawDegrees) {
		double yaw = Math.toRadians(yawDegrees);
		double s = Math.sin(yaw);
		double c = Math.cos(yaw);
		// The inverse of local(). BLADE {0.3, 2.0, -0.35} is 0.3 to the right, 2 up and 0.35 ahead
		// of the caster.
		return new Vec3(origin.x - c * local[0] + s * local[2], origin.y + local[1],
				origin.z - s * local[0] - c * local[2]);
	}

	private static boolean canOccupy(ServerLevel level, LivingEntity caster,
			Vec3 from, Vec3 point) {
		AABB box = caster.getBoundingBox().move(point.subtract(from));
		// The moved box must lie inside the world border and collide with nothing.
		return level.getWorldBorder().isWithinBounds(box)
				&& level.noCollision(caster, box);
	}

	private static int tick(ServerLevel level, Run run) {
		return (int) (level.getGameTime() - run.startTick);
	}

	private static void send(LivingEntity caster, SenbonzakuraHakuteikenPayload payload) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
	}

	/** Shatters a running form without ending Bankai; restores speed and
	 * knockback resistance. */
	public static void clear(LivingEntity caster) {
		if (caster != null && RUNS.containsKey(caster.getUUID())) {
			shatter(caster, false);
		}
	}
}

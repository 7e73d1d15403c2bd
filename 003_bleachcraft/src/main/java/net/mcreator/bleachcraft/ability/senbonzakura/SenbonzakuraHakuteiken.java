/*
 * Runs a timed combat mode for a caster and its closing line strike. cast() condenses a blade and
 * stores a Run in a static map keyed by caster UUID. onServerTick then opens the mode at the
 * scheduled tick, drains Reiryoku, shrinks the mode meter and ends the mode on timeout, a failed
 * payment or a lost bankai. finish() latches a yaw and schedules the strike; the tick handler
 * plans the line one tick early, then calls endMode and strike. Every ended run reaches shatter()
 * SHATTER_AFTER ticks later, which removes it and applies exhaustion. All timing is counted in
 * game ticks since the run's startTick, and clients follow along through cue payloads with codes
 * 0, 2 and 3 plus one strike payload.
 */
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
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.FlashstepBlitzPayload;
import net.mcreator.bleachcraft.network.SenbonzakuraHakuteikenPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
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

// Shukei: Hakuteiken - The White Blade
public final class SenbonzakuraHakuteiken {
	/**
	 * Clip keys and their lengths in ticks, passed together to SenbonzakuraMovesServer.playClip
	 * for the opening, the finisher charge and the strike.
	 */
	public static final String OPEN_CLIP = "senbon_shukei";
	public static final String CHARGE_CLIP = "senbon_hakuteiken_charge";
	public static final String STRIKE_CLIP = "senbon_hakuteiken_strike";
	public static final int OPEN_CLIP_TICKS = 36;
	public static final int CHARGE_CLIP_TICKS = 24;
	public static final int STRIKE_CLIP_TICKS = 12;

	// Blade anchor in the caster's local frame (see world()), condensed at cast.
	public static final double[] BLADE = {0.3, 2.0, -0.35};
	// The opening tick is clamped into this window.
	public static final int OPEN_AT = 28;
	/**
	 * The opening tick is open = clamp(last + 1, 28, 34), where last is the condense result: last
	 * 20 gives 28, last 30 gives 31 and last 40 gives 34.
	 */
	public static final int OPEN_LATEST = 34;
	// Outward push at activation, not an aura.
	public static final double BURST_RADIUS = 5.0;
	/**
	 * In openMode the horizontal push falls off linearly as push = 1.3 * (1 - 0.5 * d / 5), so 1.3
	 * at the centre and 0.65 at the edge; the lift is set directly as vertical velocity.
	 */
	public static final double BURST_PUSH = 1.3;
	public static final double BURST_LIFT = 0.35;

	/**
	 * Counted from the opening tick; at since = 200 the mode meter is capped at half its opening
	 * value.
	 */
	public static final int DURATION = 400; // 20 s cap
	/**
	 * Payments are tried when since is 20, 40, … 400, so a full run takes 20 payments of 2 before
	 * the timeout ends it.
	 */
	public static final int DRAIN_EVERY = 20;
	public static final double DRAIN = 2.0; // 2 Reiryoku/s
	/**
	 * SPEED is an ADD_MULTIPLIED_TOTAL modifier (+20% movement speed); KNOCKBACK_RESIST is added
	 * flat to knockback resistance.
	 */
	public static final double SPEED = 0.20;
	public static final double KNOCKBACK_RESIST = 0.6;
	public static final float M1_DAMAGE = 13.0F;

	// Finisher geometry (16-tick charge beat).
	public static final int FINISH_CHARGE = 16;
	/**
	 * RANGE caps the finisher dash, HALF_WIDTH is the hit radius around the line, and CUT_HEIGHT
	 * lifts both line endpoints above the feet.
	 */
	public static final double RANGE = 12.0;
	public static final double HALF_WIDTH = 1.1;
	public static final double CUT_HEIGHT = 1.0;
	/**
	 * The yaw change between finish() and plan() is clamped to ±30°: finishYaw 90 and a current
	 * yaw of 150 give a cutYaw of 120.
	 */
	public static final float MAX_TURN = 30.0F;
	public static final float FIRST_DAMAGE = 30.0F;
	public static final float LINE_DAMAGE = 15.0F;
	/**
	 * damageAndBleed is followed by bleed − 1 extra addStack calls, so the first target gets two
	 * extra stacks and the others get none.
	 */
	public static final int FIRST_BLEED = 3;
	public static final int LINE_BLEED = 1;
	/**
	 * Hard crowd-control durations in ticks for the first target and for the rest of the line.
	 */
	public static final int FIRST_HOLD = 14;
	public static final int LINE_HOLD = 8;
	/**
	 * Ability lock applied after the strike lands.
	 */
	public static final int RECOVERY = 16;

	public static final int SHATTER_AFTER = 12;
	public static final int EXHAUSTION = 100;
	/**
	 * Also used as the source tag for hyper armor and hard crowd control.
	 */
	public static final String BLEED_SOURCE = "senbonzakura_hakuteiken";

	// Transient gifts, removed whenever the mode shatters.
	static final Identifier SPEED_ID = Identifier.fromNamespaceAndPath("bleachcraft", "shukei_speed");
	/**
	 * Fixed ids let removeGifts remove exactly these modifiers, and addOrUpdateTransientModifier
	 * replaces rather than stacks them on a repeat grant.
	 */
	static final Identifier KNOCKBACK_ID = Identifier.fromNamespaceAndPath("bleachcraft", "shukei_knockback");

	/**
	 * At most one run per caster UUID; cast() refuses while one is present, and onServerTick and
	 * shatter() remove entries.
	 */
	private static final Map<UUID, Run> RUNS = new HashMap<>();
	/**
	 * Cast ids come from nextCast * 7919 + the entity id; the counter advances even when condense
	 * refuses the cast.
	 */
	private static int nextCast = 1;

	private SenbonzakuraHakuteiken() {
	}

	/**
	 * Per-cast state; all tick fields (open, finishAt, ended) are relative to startTick, as
	 * computed by tick().
	 */
	private static final class Run {
		final int castId;
		final boolean player;
		final ResourceKey<Level> dimension;
		final long startTick;
		final Vec3 origin;
		final float yaw;
		/**
		 * open is the scheduled opening tick; opened flips only in openMode.
		 */
		int open;
		boolean opened;
		// Finisher: latched angle, scheduled tick, planned destination.
		int finishAt = -1;
		float finishYaw;
		Vec3 from;
		Vec3 dest;
		float cutYaw;
		// Tick the mode ended (-1 while running); mode meter at opening
		// (-1 when unknown).
		int ended = -1;
		double openMeter = -1.0;

		/**
		 * Captures the origin and yaw once, so the blade anchor and every cue use the cast-time
		 * frame even after the caster turns.
		 */
		Run(int castId, LivingEntity caster) {
			this.castId = castId;
			this.player = caster instanceof ServerPlayer;
			this.dimension = caster.level().dimension();
			this.origin = caster.position();
			this.yaw = caster.getYRot();
			this.startTick = caster.level().getGameTime();
		}
	}

	// ═══════════════ input surface ═══════════════

	static boolean cast(LivingEntity caster) {
		// Order matters here: the duplicate and stance checks come first, and the run is stored
		// only after condense succeeds, so a refusal leaves no map entry or state flag.
		if (RUNS.containsKey(caster.getUUID()))
			return false; // already running
		if (!SenbonzakuraSenkei.stands(caster)) {
			KendoCaster.notify(caster, "Shukei needs Senkei standing.");
			return false;
		}
		ServerLevel level = (ServerLevel) caster.level();
		Run run = new Run(nextCast++ * 7919 + caster.getId(), caster);
		// The blade anchor is converted from the caster's local frame to world space; a negative
		// result means condense refused.
		int last = SenbonzakuraSenkei.condense(caster, world(BLADE, run.origin, run.yaw));
		if (last < 0)
			return false; // condense refused
		run.open = Mth.clamp(last + 1, OPEN_AT, OPEN_LATEST);
		RUNS.put(caster.getUUID(), run);
		SenbonzakuraShukeiState.setServer(caster.getUUID(), true);
		// Lock and armor last open + 1 ticks, which covers everything up to and including the tick
		// the mode opens.
		CombatControlService.lockAbilities(caster, run.open + 1);
		CombatArmorService.grantHyperArmor(caster, run.open + 1, BLEED_SOURCE);
		// Stop horizontal motion and any upward velocity.
		caster.setDeltaMovement(0.0, Math.min(0.0, caster.getDeltaMovement().y), 0.0);
		// hurtMarked makes the server resend the entity's velocity, so the stop is visible to
		// clients.
		caster.hurtMarked = true;
		// Cue 0 carries the start and opening ticks so clients can schedule the opening visuals
		// themselves.
		send(caster, SenbonzakuraHakuteikenPayload.cue(0, caster.getId(),
				run.castId, run.startTick, run.open, run.origin, run.yaw));
		SenbonzakuraMovesServer.playClip(caster, OPEN_CLIP, OPEN_CLIP_TICKS);
		SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_SHUKEI_HAKUTEIKEN, 1F, 1F, SoundEvents.BEACON_POWER_SELECT);
		return true;
	}

	/**
	 * True from a successful cast until shatter removes the run, including the post-end wait.
	 */
	public static boolean active(LivingEntity caster) {
		return caster != null && RUNS.containsKey(caster.getUUID());
	}

	/**
	 * Same guard as finish() without its side effects.
	 */
	public static boolean canFinish(LivingEntity caster) {
		Run run = caster == null ? null : RUNS.get(caster.getUUID());
		return run != null && run.opened && run.finishAt < 0 && run.ended < 0;
	}

	// Only an opened run with no finisher in flight may queue the finisher.
	static boolean finish(LivingEntity caster) {
		Run run = RUNS.get(caster.getUUID());
		if (run == null || !run.opened || run.finishAt >= 0 || run.ended >= 0)
			return false;
		ServerLevel level = (ServerLevel) caster.level();
		// finishAt is run-relative; the planning step comes at finishAt + 15 and the strike lands
		// at finishAt + 16.
		run.finishAt = tick(level, run);
		run.finishYaw = caster.getYRot(); // the charge beat is the turn window
		CombatControlService.lockAbilities(caster, FINISH_CHARGE + 1);
		CombatArmorService.grantHyperArmor(caster, FINISH_CHARGE + 1, BLEED_SOURCE);
		// Stop horizontal motion and any upward velocity.
		caster.setDeltaMovement(0.0, Math.min(0.0, caster.getDeltaMovement().y), 0.0);
		caster.hurtMarked = true;
		SenbonzakuraMovesServer.playClip(caster, CHARGE_CLIP, CHARGE_CLIP_TICKS);
		SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_HAKUTEIKEN_FINISH, 1F, 1F, SoundEvents.BEACON_POWER_SELECT);
		return true;
	}

	// ═══════════════ server tick ═══════════════

	public static void onServerTick(ServerTickEvent.Post event) {
		if (RUNS.isEmpty())
			return;
		List<LivingEntity> shatter = new ArrayList<>();
		List<LivingEntity> gone = new ArrayList<>();
		// The loop iterates a copy because entries can be removed inside it; the identity check
		// skips runs that were removed or replaced since the copy was taken.
		for (Map.Entry<UUID, Run> entry : List.copyOf(RUNS.entrySet())) {
			Run run = entry.getValue();
			if (RUNS.get(entry.getKey()) != run)
				continue; // removed or replaced meanwhile
			LivingEntity caster = SenbonzakuraMovesServer.liveCaster(event.getServer(),
					event.getServer().getLevel(run.dimension), entry.getKey(), run.player);
			// With no live caster, the entry is dropped only if it is still this run, and the
			// state flag is cleared, with no cues or gifts handled.
			if (caster == null) {
				RUNS.remove(entry.getKey(), run);
				SenbonzakuraShukeiState.setServer(entry.getKey(), false);
				continue;
			}
			// A dead caster, or one in another dimension, shatters after the loop without ending
			// bankai.
			if (!caster.isAlive() || caster.level().dimension() != run.dimension) {
				gone.add(caster);
				continue;
			}
			ServerLevel level = (ServerLevel) caster.level();
			int t = tick(level, run);
			// During the post-end wait, e.g. ended 100, the caster shatters at run tick 112 and
			// bankai ends with it.
			if (run.ended >= 0) {
				if (t >= run.ended + SHATTER_AFTER)
					shatter.add(caster);
				continue;
			}
			// Pin horizontal motion during the opening and the finisher charge.
			if (!run.opened || run.finishAt >= 0)
				holdStill(caster);
			// Before opening, only the pin and the opening check run.
			if (!run.opened) {
				if (t >= run.open)
					openMode(level, caster, run);
				continue;
			}
			int since = t - run.open;
			// Drain 2 Reiryoku each second; failing to pay ends the mode.
			boolean spent = caster instanceof ServerPlayer player && since > 0 && since % DRAIN_EVERY == 0 && !AbilityUtils.spendRei(player, DRAIN);
			// The mode meter shrinks linearly over the duration.
			BleachcraftModVariables.PlayerVariables vars = caster instanceof ServerPlayer varPlayer ? BleachcraftModVariables.get(varPlayer) : null;
			// With openMeter 80, since 100 caps the meter at 80 * 0.75 = 60; min keeps any lower
			// value, and the client is synced every 10 ticks.
			if (vars != null && run.openMeter > 0.0) {
				vars.ModeMeter = Math.min(vars.ModeMeter, run.openMeter * Math.max(0.0, 1.0 - since / (double) DURATION));
				if (since % 10 == 0)
					vars.syncPlayerVariables(caster);
			}
			// While a finisher is scheduled, the timeout, bankai and payment checks below are not
			// reached; the strike is what ends the mode.
			if (run.finishAt >= 0) {
				// Plan the strike line one tick before it lands so trackers
				// receive it ahead of the blink.
				if (t >= run.finishAt + FINISH_CHARGE - 1 && run.dest == null)
					plan(level, caster, run);
				if (t >= run.finishAt + FINISH_CHARGE) {
					// endMode sets ended, so the normal 12-tick wait leads to shatter after the
					// strike.
					endMode(caster, run, t, run.from, run.cutYaw);
					strike(level, caster, run);
				}
				continue;
			}
			// Players read the bankai server state and NPCs use their own check; losing bankai
			// ends the mode.
			boolean bankai = caster instanceof ServerPlayer bankaiPlayer
					? SenbonzakuraBankaiServer.isActive(bankaiPlayer)
					: SenbonzakuraNpc.npcBankai(caster);
			if (spent || since >= DURATION || !bankai) {
				if (spent)
					KendoCaster.notify(caster, "Out of Reiryoku: the white blade breaks.");
				endMode(caster, run, t, caster.position(), caster.yBodyRot);
				shatter.add(caster);
			} else {
				// Keep slowness and weakness off while the mode lasts.
				caster.removeEffect(MobEffects.SLOWNESS);
				caster.removeEffect(MobEffects.WEAKNESS);
			}
		}
		// Callers of gone shatter without ending bankai; the rest end it.
		for (LivingEntity caster : gone)
			shatter(caster, false);
		for (LivingEntity caster : shatter)
			shatter(caster, true);
	}

	// ═══════════════ no slowness/weakness can be added while open ═══════════════

	public static void onEffectApplicable(MobEffectEvent.Applicable event) {
		// Blocks slowness and weakness only between opening and end; during the opening and the
		// post-end wait they still apply.
		if (RUNS.isEmpty())
			return;
		Run run = RUNS.get(event.getEntity().getUUID());
		if (run == null || !run.opened || run.ended >= 0)
			return;
		Holder<MobEffect> effect = event.getEffectInstance().getEffect();
		if (effect.equals(MobEffects.SLOWNESS) || effect.equals(MobEffects.WEAKNESS))
			event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
	}

	private static void holdStill(LivingEntity caster) {
		Vec3 motion = caster.getDeltaMovement();
		// Only zeroes and resyncs when horizontal speed exceeds 0.001 blocks per tick, which
		// avoids a velocity packet on every tick.
		if (motion.x * motion.x + motion.z * motion.z > 1.0E-6) {
			caster.setDeltaMovement(0.0, motion.y, 0.0);
			caster.hurtMarked = true;
		}
	}

	private static void openMode(ServerLevel level, LivingEntity caster, Run run) {
		run.opened = true;
		BleachcraftModVariables.PlayerVariables openVars = caster instanceof ServerPlayer player ? BleachcraftModVariables.get(player) : null;
		// The meter snapshot is -1 for non-players, and the tick handler's > 0 check then skips
		// meter shrinking; a meter of 0 is skipped the same way.
		run.openMeter = openVars == null ? -1.0 : openVars.ModeMeter;
		grantGifts(caster);
		Vec3 c = caster.position();
		// The box query is square (5 horizontally, 2 vertically), and the horizontal distance
		// check trims it to a circle.
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
				caster.getBoundingBox().inflate(BURST_RADIUS, 2.0, BURST_RADIUS), x -> SenbonzakuraMovesServer.isValidTarget(caster, x))) {
			Vec3 away = new Vec3(e.getX() - c.x, 0.0, e.getZ() - c.z);
			double d = away.length();
			if (d > BURST_RADIUS)
				continue;
			// A target standing at the centre has no direction, so it is pushed along the caster's
			// facing instead.
			away = d < 1.0E-4 ? Vec3.directionFromRotation(0F, caster.getYRot()) : away.scale(1.0 / d);
			double push = BURST_PUSH * (1.0 - 0.5 * d / BURST_RADIUS);
			// Replaces the target's velocity outright instead of adding to it.
			e.setDeltaMovement(away.x * push, BURST_LIFT, away.z * push);
			e.hurtMarked = true;
			// No effects applied: the burst knocks back but never slows.
		}
		SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_SHUKEI, 1F, 1F, SoundEvents.ELYTRA_FLYING);
		KendoCaster.notify(caster, "Shukei: Hakuteiken.");
	}

	private static void endMode(LivingEntity caster, Run run, int t, Vec3 at, float yaw) {
		// Cue 2 tells clients where the mode ended and which way it faced.
		run.ended = t;
		removeGifts(caster);
		send(caster, SenbonzakuraHakuteikenPayload.cue(2, caster.getId(),
				run.castId, run.startTick, t, at, yaw));
	}

	private static void shatter(LivingEntity caster, boolean endBankai) {
		// The run is removed and gifts stripped before the null check, so calling this without a
		// run still clears the state flag and modifiers.
		Run run = RUNS.remove(caster.getUUID());
		SenbonzakuraShukeiState.setServer(caster.getUUID(), false);
		removeGifts(caster);
		if (run == null)
			return;
		ServerLevel level = (ServerLevel) caster.level();
		int t = tick(level, run);
		// A run that never reached endMode gets its cue 2 before cue 3.
		if (run.ended < 0)
			endMode(caster, run, t, caster.position(), caster.yBodyRot);
		send(caster, SenbonzakuraHakuteikenPayload.cue(3,
				caster.getId(), run.castId, run.startTick, t, caster.position(), caster.yBodyRot));
		if (caster instanceof ServerPlayer player) {
			// Exhaustion is only applied to a player who is still alive and connected; bankai can
			// still end for a disconnected one.
			if (player.isAlive() && !player.hasDisconnected()) {
				player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, EXHAUSTION, 1, false, true, true), player);
				player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, EXHAUSTION, 0, false, true, true), player);
				SenbonzakuraMovesServer.playSound(level, player, BleachSounds.SENBON_SHUKEI_SHATTER, 1F, 1F, SoundEvents.GLASS_BREAK);
				SenbonzakuraMovesServer.sendActionBar(player, "The white blade shatters.");
			}
			if (endBankai)
				SenbonzakuraBankaiServer.deactivate(player); // Shukei+Bankai exhaustion
		} else if (caster.isAlive()) {
			SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_SHUKEI_SHATTER, 1F, 1F, SoundEvents.GLASS_BREAK);
		}
	}

	// ═══════════════ gifts (transient) ═══════════════

	private static void grantGifts(LivingEntity caster) {
		AttributeInstance speed = caster.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed != null)
			speed.addOrUpdateTransientModifier(new AttributeModifier(SPEED_ID, SPEED, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		AttributeInstance knockback = caster.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
		if (knockback != null)
			knockback.addOrUpdateTransientModifier(new AttributeModifier(KNOCKBACK_ID, KNOCKBACK_RESIST, AttributeModifier.Operation.ADD_VALUE));
		// Clears any existing slowness or weakness at opening; onEffectApplicable then blocks new
		// ones.
		caster.removeEffect(MobEffects.SLOWNESS);
		caster.removeEffect(MobEffects.WEAKNESS);
	}

	private static void removeGifts(LivingEntity caster) {
		AttributeInstance speed = caster.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed != null)
			speed.removeModifier(SPEED_ID);
		AttributeInstance knockback = caster.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
		if (knockback != null)
			knockback.removeModifier(KNOCKBACK_ID);
	}

	// ═══════════════ finisher geometry ═══════════════

	private static void plan(ServerLevel level, LivingEntity caster, Run run) {
		// The cut direction is the latched yaw plus the wrapped turn since finish(), clamped to
		// ±MAX_TURN.
		run.cutYaw = run.finishYaw + Mth.clamp(Mth.wrapDegrees(caster.getYRot() - run.finishYaw), -MAX_TURN, MAX_TURN);
		run.from = caster.position();
		// The destination search along cutYaw up to RANGE is limited by canOccupy, so walls and
		// the world border shorten the dash.
		run.dest = FlashstepBlitzPath.destination(run.from, run.cutYaw, RANGE,
				point -> canOccupy(level, caster, run.from, point));
		List<LivingEntity> line = onLine(level, caster, run.from, run.dest);
		// hit is the first target's centre in the strike frame, or null when the line is empty.
		Vec3 hit = line.isEmpty() ? null : local(line.getFirst().getBoundingBox().getCenter(), run.from, run.cutYaw);
		// Sent one tick before landing, with the landing tick and points in local coordinates
		// relative to from and cutYaw.
		send(caster, SenbonzakuraHakuteikenPayload.strike(caster.getId(), run.castId, run.startTick,
				run.finishAt + FINISH_CHARGE, run.from, run.cutYaw, local(run.dest, run.from, run.cutYaw), hit));
	}

	private static void strike(ServerLevel level, LivingEntity caster, Run run) {
		// Fallback when the planning tick was skipped.
		if (run.dest == null)
			plan(level, caster, run);
		// Targets are queried again at strike time, so the list can differ from the one sent in
		// plan.
		List<LivingEntity> line = onLine(level, caster, run.from, run.dest);
		for (int i = 0; i < line.size(); i++) {
			LivingEntity target = line.get(i);
			boolean first = i == 0;
			SenbonzakuraMovesServer.damageAndBleed(caster, target, first ? FIRST_DAMAGE : LINE_DAMAGE, null, 0);
			int bleed = first ? FIRST_BLEED : LINE_BLEED;
			for (int k = 1; k < bleed && target.isAlive(); k++)
				SenbonzakuraBloodLossHelper.addStack(target, caster);
			if (target.isAlive()) {
				// Zeroing velocity before the hold stops earlier launches from carrying the target
				// off the line.
				target.setDeltaMovement(Vec3.ZERO); // cancel inherited launch/drive momentum
				target.hurtMarked = true;
				CombatControlService.applyHardCc(caster, target, first ? FIRST_HOLD : LINE_HOLD,
						true, BLEED_SOURCE);
			}
		}
		Vec3 from = caster.position();
		// Teleports only when the move exceeds 0.25 blocks (0.0625 squared) and the teleport
		// succeeds; otherwise the caster stays put with no blink effects.
		if (from.distanceToSqr(run.dest) > 0.0625 && caster.teleportTo(level, run.dest.x, run.dest.y,
				run.dest.z, Set.of(), run.cutYaw, caster.getXRot(), false)) {
			caster.setDeltaMovement(Vec3.ZERO);
			caster.resetFallDistance();
			caster.hurtMarked = true;
			// A 3-tick invisibility hides the caster during the blink, matching the 3 passed to
			// the blitz payload.
			caster.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 3, 0, false, false, false), caster);
			FlashstepBlitzPayload.send(caster, from, run.dest, 3, false);
			FlashstepAbility.playSharedFlashstepSound(caster, 0.8F);
		}
		// The strike sound plays at the first target's centre, or at the destination when nothing
		// was hit.
		Vec3 at = line.isEmpty() ? run.dest : line.getFirst().getBoundingBox().getCenter();
		level.playSound(null, at.x, at.y, at.z, BleachSounds.SENBON_HAKUTEIKEN_STRIKE.isBound()
				? BleachSounds.SENBON_HAKUTEIKEN_STRIKE.get()
				: SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1F, 1F);
		SenbonzakuraMovesServer.playClip(caster, STRIKE_CLIP, STRIKE_CLIP_TICKS);
		CombatControlService.lockAbilities(caster, RECOVERY);
	}

	// Targets on the slash line between the endpoints, ordered by distance
	// along it: the first takes the big hit.
	static List<LivingEntity> onLine(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to) {
		// Both endpoints are raised by CUT_HEIGHT so the test runs at body height, not along the
		// ground.
		Vec3 a = from.add(0.0, CUT_HEIGHT, 0.0);
		Vec3 b = to.add(0.0, CUT_HEIGHT, 0.0);
		Vec3 dir = b.subtract(a);
		double length = dir.length();
		// A zero-length line gives every target an along value of 0, and the stable sort then
		// keeps query order.
		Vec3 way = length < 1.0E-6 ? Vec3.ZERO : dir.scale(1.0 / length);
		List<LivingEntity> out = new ArrayList<>();
		Map<LivingEntity, Double> along = new HashMap<>();
		// The broad query pads the segment box by HALF_WIDTH + 2 horizontally and 3 vertically;
		// clip decides the actual hits.
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
				new AABB(a, b).inflate(HALF_WIDTH + 2.0, 3.0, HALF_WIDTH + 2.0),
				x -> SenbonzakuraMovesServer.isValidTarget(caster, x))) {
			Optional<Vec3> at = CombatGeometry.clip(e, a, b, HALF_WIDTH);
			// A single-part entity already overlapping the start point is
			// still on the line.
			if (at.isEmpty() && !CombatGeometry.multipart(e) && e.getBoundingBox().inflate(HALF_WIDTH).contains(a))
				at = Optional.of(a);
			if (at.isEmpty())
				continue;
			out.add(e);
			// The sort key is the hit point's projection onto the line direction, i.e. its
			// distance from a along the slash.
			along.put(e, at.get().subtract(a).dot(way));
		}
		out.sort(Comparator.comparingDouble(along::get));
		return out;
	}

	// World point expressed in the yaw-rotated frame around origin.
	static Vec3 local(Vec3 world, Vec3 origin, float yawDegrees) {
		// At yaw 0 this gives (-dx, dy, -dz); at yaw 90 it gives (-dz, dy, dx).
		double yaw = Math.toRadians(yawDegrees);
		double s = Math.sin(yaw);
		double c = Math.cos(yaw);
		double dx = world.x - origin.x;
		double dz = world.z - origin.z;
		return new Vec3(dx * -c + dz * -s, world.y - origin.y, dx * s + dz * -c);
	}

	// Local point to its world position for the given yaw; the inverse of local().
	static Vec3 world(double[] local, Vec3 origin, float yawDegrees) {
		// At yaw 0 BLADE maps to (x - 0.3, y + 2.0, z + 0.35); feeding the result to local()
		// returns the same three values.
		double yaw = Math.toRadians(yawDegrees);
		double s = Math.sin(yaw);
		double c = Math.cos(yaw);
		return new Vec3(origin.x - c * local[0] + s * local[2], origin.y + local[1],
				origin.z - s * local[0] - c * local[2]);
	}

	private static boolean canOccupy(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 point) {
		// Tests the caster's current box shifted by the candidate offset, which also keeps it
		// inside the world border.
		AABB box = caster.getBoundingBox().move(point.subtract(from));
		return level.getWorldBorder().isWithinBounds(box) && level.noCollision(caster, box);
	}

	private static int tick(ServerLevel level, Run run) {
		// Run-relative tick, narrowed from long game time to int.
		return (int) (level.getGameTime() - run.startTick);
	}

	private static void send(LivingEntity caster, SenbonzakuraHakuteikenPayload payload) {
		// Goes to the caster, if it is a player, and to every player tracking it.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
	}

	/**
	 * No-op without a run; otherwise shatters without ending bankai.
	 */
	public static void clear(LivingEntity caster) {
		if (caster != null && RUNS.containsKey(caster.getUUID()))
			shatter(caster, false);
	}
}

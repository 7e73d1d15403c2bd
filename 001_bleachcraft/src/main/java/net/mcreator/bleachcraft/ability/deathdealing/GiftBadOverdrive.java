/*
 * Runs a timed beam cast for players and NPCs. A cast start stores an end tick per caster UUID,
 * sends the animation and cast payloads, and then schedules four delayed steps on KendoScheduler:
 * sound, release, hit and end. Release writes the muzzle, aim and clipped length into a shared
 * Expulsion, and hit reads them back, so hit does nothing if release bailed out. NPC shots are
 * also stored per UUID so npcClear can flag them cancelled, and every later step checks that flag.
 * Players pay Reiryoku up front and get a slot cooldown at the end step; the NPC branch of the end
 * step starts no cooldown.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.ability.quincy.QuincyAbilityDamage;
import net.mcreator.bleachcraft.ability.quincy.QuincyKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Deathdealing overdrive attack <em>Gift - Bad</em>: a straight beam of expelled Reiryoku that
 * widens along its length ({@code gift_bad.radius}, flaring by {@code gift_bad.cone} at full range)
 * and bursts at its end point ({@code gift_bad.burst_size}). Deals {@code gift_bad.damage}, slows
 * ({@code gift_bad.slowness} for {@code gift_bad.slowness_s} seconds) and adds
 * {@code gift_bad.stacks} Lethal Dosage stacks.
 *
 * <p>Tuned through the {@code OVERDRIVE_MOVES} config block. Players pay Reiryoku and get a
 * {@code gift_bad.cooldown} cooldown when the cast ends; the visual is driven by
 * {@link GiftBadBeamPayload}.</p>
 */
public final class GiftBadOverdrive {
	private GiftBadOverdrive() {
	}

	public static final String CLIP = "deathdealing_gift_bad_overdrive";
	/**
	 * Animation length sent to clients; it is independent of END_TICKS, which governs the
	 * server-side busy state.
	 */
	private static final int CLIP_TICKS = 44;
	private static final double REI_COST = 16.0;
	private static final float FIRE = DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_bad.fire", 0.75f);
	private static final int FIRE_TICKS = DeathdealingSounds.ticks(FIRE);
	/**
	 * The expel sound is scheduled sfx_lead seconds ahead of the fire tick, so it slightly
	 * precedes the beam release.
	 */
	private static final int SFX_TICKS = DeathdealingSounds.ticks(FIRE - DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_bad.sfx_lead", 0.04f));
	/**
	 * Travel time is clamped at zero, so the hit step is never scheduled before the release step.
	 */
	private static final int HIT_TICKS = FIRE_TICKS + Math.max(0, DeathdealingSounds.ticks(DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_bad.travel", 0.1f)));
	/**
	 * Uses the second value of the active pair, raised to at least HIT_TICKS, so the busy mark and
	 * cooldown never clear before the burst lands.
	 */
	private static final int END_TICKS = Math.max(HIT_TICKS, DeathdealingSounds.ticks(DeathdealingLayout.nums("OVERDRIVE_MOVES", "gift_bad.active", 0.75f, 1.6f)[1]));

	public static final float RANGE = DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_bad.range", 28f);
	public static final float RADIUS = DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_bad.radius", 0.7f);
	public static final float CONE = DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_bad.cone", 4.5f);
	/**
	 * Index 0 is the starting swell factor and index 1 is the ease-out duration in seconds.
	 */
	private static final float[] SWELL = DeathdealingLayout.nums("OVERDRIVE_MOVES", "gift_bad.expel_swell", 1.35f, 0.25f);
	/**
	 * burst_size is treated as a diameter, so the default 7.0 gives a burst radius of 3.5.
	 */
	private static final float BLAST = DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_bad.burst_size", 7.0f) * 0.5f;
	private static final float DAMAGE = DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_bad.damage", 30f);
	private static final int STACKS = Math.round(DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_bad.stacks", 3f));
	/**
	 * Converts the 1-based config level to a 0-based effect amplifier: 2 becomes amplifier 1, and
	 * values below 1 clamp to 0.
	 */
	private static final int SLOWNESS = Math.max(0, Math.round(DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_bad.slowness", 2f)) - 1);
	private static final int SLOWNESS_TICKS = DeathdealingSounds.ticks(DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_bad.slowness_s", 4f));
	/**
	 * Seconds to ticks at 20 per second: the default 48 gives 960.
	 */
	private static final int COOLDOWN = Math.round(DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_bad.cooldown", 48f) * 20);

	/**
	 * Caster UUID to the game tick at which its cast ends. Expired entries are harmless because
	 * isActive compares against the current time.
	 */
	private static final Map<UUID, Long> ACTIVE = new ConcurrentHashMap<>();
	/**
	 * Holds only NPC casts, so npcClear can reach and cancel a pending shot.
	 */
	private static final Map<UUID, Expulsion> NPC_SHOTS = new ConcurrentHashMap<>();

	public static boolean isActive(LivingEntity player) {
		Long end = player == null ? null : ACTIVE.get(player.getUUID());
		return end != null && player.level().getGameTime() < end;
	}

	/**
	 * Drops only the busy mark; steps already scheduled for a running cast still fire.
	 */
	public static void clearRuntimeState(ServerPlayer player) {
		if (player != null) {
			ACTIVE.remove(player.getUUID());
		}
	}

	/** Reiryoku expulsion point: head height, slightly right of and in front of the caster. */
	public static Vec3 muzzle(LivingEntity caster, float partial) {
		double yaw = Math.toRadians(caster.getYRot());
		// From yaw: at yaw 0, forward is (0,0,1) and right is (-1,0,0). The muzzle sits 1.4 up,
		// 0.33 right and 0.75 forward of the caster.
		Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
		Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
		return caster.getPosition(partial).add(0, 1.4, 0).add(right.scale(0.33)).add(forward.scale(0.75));
	}

	/** Cone bloom — the thick base at {@code radius}, flaring to ×(1+{@code cone}) at {@code along=range}. */
	public static double radiusAt(double along) {
		// With defaults: 0.7 at along=0 and 0.7×5.5=3.85 at along=28. The value is not clamped, so
		// it keeps growing past RANGE.
		return RADIUS * (1.0 + CONE * along / RANGE);
	}

	/** Swell factor: eases from {@code expel_swell.x} down to {@code 1.0} (smoothstepped) over
	 *  {@code expel_swell.y} seconds after firing. */
	public static float swell(float sinceFire) {
		// With defaults: 1.35 at sinceFire=0, falling to 1.0 from 0.25 s onward.
		return 1f + (SWELL[0] - 1f) * (1f - smooth(sinceFire / SWELL[1]));
	}

	/** Smoothstep (3x² − 2x³). */
	public static float smooth(float u) {
		// Clamping makes negative or overlong times map to the ends of the curve.
		u = Math.clamp(u, 0f, 1f);
		return u * u * (3f - 2f * u);
	}

	/** Full-range aim ray from {@code from} along {@code aim}, stopped at the first block then the
	 *  first living entity. Never null — falls back to the unobstructed max-range point. */
	public static Vec3 endPoint(Level level, LivingEntity caster, Vec3 from, Vec3 aim) {
		Vec3 to = from.add(aim.scale(RANGE));
		// The block clip shortens the ray first, so entities behind a wall are outside the segment
		// tested below.
		BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		Vec3 end = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : to;
		double best = from.distanceToSqr(end);
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(from, end).inflate(1.0),
				e -> e != caster && e.isAlive() && !e.isSpectator())) {
			// Each candidate box is grown by 0.3 and clipped against the segment; the nearest hit
			// by squared distance from the start replaces the end.
			Optional<Vec3> clip = e.getBoundingBox().inflate(0.3).clip(from, end);
			if (clip.isPresent() && clip.get().distanceToSqr(from) < best) {
				best = clip.get().distanceToSqr(from);
				end = clip.get();
			}
		}
		return end;
	}

	public static boolean tryUse(ServerPlayer player, int slot1to9) {
		if (!(player.level() instanceof ServerLevel level)) {
			return false;
		}
		// The busy check comes before spending, so a refused cast costs no Reiryoku.
		if (isActive(player)) {
			player.sendSystemMessage(Component.literal("Gift Bad is already active."), true);
			return false;
		}
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			player.sendSystemMessage(Component.literal("Not enough Reiryoku for Gift Bad."), true);
			return false;
		}
		begin(level, player, slot1to9, null);
		return true;
	}

	private static void begin(ServerLevel level, LivingEntity player, int slot1to9, LivingEntity target) {
		long now = level.getGameTime();
		// The end tick is stored before any scheduling, so isActive rejects a recast from this
		// tick on.
		ACTIVE.put(player.getUUID(), now + END_TICKS);
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, CLIP, CLIP_TICKS, false, 1f);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, GiftBadBeamPayload.cast(player.getId()), new CustomPacketPayload[0]);
		Expulsion expulsion = new Expulsion();
		expulsion.target = target;
		// Anything that is not a ServerPlayer takes the NPC path: its shot is registered for
		// cancellation and it gets no cooldown.
		boolean npc = !(player instanceof ServerPlayer);
		if (npc) {
			NPC_SHOTS.put(player.getUUID(), expulsion);
		}
		KendoScheduler.runLater(level, SFX_TICKS, () -> {
			// The sound is skipped if the caster was removed, changed level or had its shot
			// cancelled.
			if (!player.isRemoved() && player.level() == level && !expulsion.cancelled) {
				DeathdealingSounds.play(level, NpcQuincySupport.player(player), muzzle(player, 1f), DeathdealingSounds.GIFT_BAD_OVERDRIVE_EXPEL, 1f, 1f);
			}
		});
		KendoScheduler.runLater(level, FIRE_TICKS, () -> release(player, level, expulsion));
		KendoScheduler.runLater(level, HIT_TICKS, () -> hit(player, level, expulsion));
		KendoScheduler.runLater(level, END_TICKS, () -> {
			if (npc) {
				// The two-argument remove clears the entry only if it still maps to this shot,
				// leaving a newer shot's entry intact.
				NPC_SHOTS.remove(player.getUUID(), expulsion);
				// When cancelled, npcClear has already removed the busy mark, and a newer cast may
				// have stored its own end since then.
				if (!expulsion.cancelled) {
					ACTIVE.remove(player.getUUID());
				}
				return;
			}
			ACTIVE.remove(player.getUUID());
			// The cast to ServerPlayer holds here because npc is false only for ServerPlayer
			// casters.
			QuickCooldown.start((ServerPlayer) player, slot1to9, COOLDOWN);
		});
	}

	/** Tick the burst lands, counted from the cast start. */
	public static int hitTicks() {
		return HIT_TICKS;
	}

	/** Tick the cast finishes, counted from the cast start. */
	public static int endTicks() {
		return END_TICKS;
	}

	/** NPC cast: a Deathdealing NPC fires Gift Bad towards {@code target} (or along its look
	 *  direction) inside a Lethal Overdrive window. */
	public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
		// An NPC cast requires a valid NPC caster, no cast already running, and an open Lethal
		// Overdrive window.
		if (!GintoServer.npcCaster(caster) || isActive(caster) || !LethalOverdrive.isActive(caster)) {
			return false;
		}
		LivingEntity aimed = target == null ? null : GintoServer.npcTarget(caster, target, RANGE, false);
		// A given target that npcTarget rejects refuses the cast; a null target fires along the
		// look direction.
		if (target != null && aimed == null) {
			return false;
		}
		// Slot 0 is passed because the NPC end step never starts a cooldown.
		begin((ServerLevel) caster.level(), caster, 0, aimed);
		return true;
	}

	/** The busy gate for {@link #useNpc} — true while the cast is running. */
	public static boolean npcActive(LivingEntity caster) {
		return isActive(caster);
	}

	/** Stop cleanup for NPCs: clears the active state and cancels the pending shot. */
	public static void npcClear(LivingEntity caster) {
		// Players never have an NPC_SHOTS entry, so they are skipped here.
		if (caster == null || caster instanceof ServerPlayer) {
			return;
		}
		ACTIVE.remove(caster.getUUID());
		Expulsion shot = NPC_SHOTS.remove(caster.getUUID());
		if (shot != null) {
			// Scheduled steps cannot be unscheduled, so the flag makes each of them return early.
			shot.cancelled = true;
		}
	}

	/**
	 * Release fills from, aim and length for hit to read. cancelled is volatile so a write from
	 * npcClear is seen by the scheduled steps.
	 */
	private static final class Expulsion {
		Vec3 from;
		Vec3 aim;
		double length;
		LivingEntity target;
		volatile boolean cancelled;
	}

	private static void release(LivingEntity player, ServerLevel level, Expulsion expulsion) {
		// Returning leaves from null, which also makes the hit step skip.
		if (expulsion.cancelled || !player.isAlive() || player.isRemoved() || player.level() != level) {
			return;
		}
		Vec3 from = muzzle(player, 1f);
		Vec3 aim = player.getLookAngle().normalize();
		LivingEntity target = expulsion.target;
		// Aims at the target's box centre; a near-zero vector keeps the look direction to avoid
		// normalizing a zero length.
		if (target != null && target.isAlive() && target.level() == level) {
			Vec3 toward = target.getBoundingBox().getCenter().subtract(from);
			if (toward.lengthSqr() > 1.0E-6) {
				aim = toward.normalize();
			}
		}
		Vec3 end = endPoint(level, player, from, aim);
		expulsion.from = from;
		expulsion.aim = aim;
		// The 0.5 floor gives the beam some length even when the end point is at the muzzle.
		expulsion.length = Math.max(0.5, from.distanceTo(end));
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, GiftBadBeamPayload.release(player.getId(), from, aim, expulsion.length), new CustomPacketPayload[0]);
	}

	private static void hit(LivingEntity player, ServerLevel level, Expulsion expulsion) {
		if (expulsion.cancelled || expulsion.from == null || player.isRemoved() || player.level() != level) {
			return;
		}
		Vec3 from = expulsion.from;
		Vec3 aim = expulsion.aim;
		Vec3 end = from.add(aim.scale(expulsion.length));
		double length = expulsion.length;
		// Swell is taken at the travel delay: with zero travel the full 1.35 factor applies.
		double width = swell((HIT_TICKS - FIRE_TICKS) / 20f); // swell at the moment of impact
		// The broad search box takes the larger of the full-length cone radius plus 0.5 and the
		// burst radius, so neither shape is cut off.
		AABB box = new AABB(from, end).inflate(Math.max(radiusAt(length) * width + 0.5, BLAST));
		for (LivingEntity target : CombatGeometry.livingEntities(level, player, box, e -> valid(player, e))) {
			Vec3 c = target.getBoundingBox().getCenter();
			// Projection of the target's centre onto the unit aim, measured from the muzzle.
			double along = c.subtract(from).dot(aim);
			// Allows 1 block past the end, and widens the cone radius at that distance by half the
			// target's width.
			boolean inCone = along >= 0.0 && along <= length + 1.0
					&& c.subtract(from.add(aim.scale(along))).length() <= radiusAt(along) * width + target.getBbWidth() * 0.5;
			// Targets outside the cone still count if their box lies within BLAST of the end
			// point.
			if (!inCone && distanceSqr(target.getBoundingBox(), end) > BLAST * BLAST) {
				continue;
			}
			// Clearing invulnerability frames before the hurt call keeps a recent hit from
			// blocking this damage.
			target.invulnerableTime = 0;
			if (QuincyAbilityDamage.hurt(level, target, NpcQuincySupport.attackSource(player), DAMAGE)) {
				target.invulnerableTime = 0;
				target.hurtMarked = true;
			}
			// Slowness and Lethal Dosage stacks apply even when the hurt call returns false.
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SLOWNESS_TICKS, SLOWNESS, false, false, true), player);
			LethalDosageHelper.addStacks(target, player, STACKS);
		}
	}

	private static double distanceSqr(AABB box, Vec3 p) {
		// The per-axis gap is zero when p lies within that axis range. For box x in [0,1] and
		// p.x=3, dx is 2.
		double dx = Math.max(Math.max(box.minX - p.x, 0.0), p.x - box.maxX);
		double dy = Math.max(Math.max(box.minY - p.y, 0.0), p.y - box.maxY);
		double dz = Math.max(Math.max(box.minZ - p.z, 0.0), p.z - box.maxZ);
		return dx * dx + dy * dy + dz * dz;
	}

	private static boolean valid(LivingEntity caster, LivingEntity target) {
		// Player casters skip themselves, party members, allies and creative players; NPC casters
		// defer to NpcQuincySupport.
		if (caster instanceof ServerPlayer owner) {
			return target != null && target != owner && target.isAlive() && !target.isSpectator()
					&& !PartyRelations.isSameParty(owner, target) && !owner.isAlliedTo(target)
					&& !(target instanceof ServerPlayer p && p.isCreative());
		}
		return NpcQuincySupport.isValidTarget(caster, target);
	}

	/** Cooldown hook for the player path. */
	private static final class QuickCooldown {
		static void start(ServerPlayer player, int slot, int ticks) {
			// No cooldown starts if the player died before the end step.
			if (player != null && player.isAlive()) {
				QuincyKidoAbilityDispatcher.startCooldownExternal(player, slot, ticks);
			}
		}
	}
}

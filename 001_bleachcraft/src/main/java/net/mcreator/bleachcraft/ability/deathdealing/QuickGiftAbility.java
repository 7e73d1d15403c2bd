/*
 * Quick Gift throws up to three delayed balls from a player or NPC caster, then bursts each one
 * after a short flight to damage foes and add a Lethal Dosage stack to them. tryUse checks the
 * Schrift and spends Reiryoku before cast, while useNpc stores a fresh token in NPC_CASTS and
 * marks the caster busy. cast schedules release once per entry; release aims the ball, clips it
 * against blocks and the nearest valid entity, sends a QuickGiftPayload and schedules burst. Both
 * release and burst stop once an NPC's token is no longer the stored one, so npcClear cancels
 * every pending ball.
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
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

public final class QuickGiftAbility {
	/**
	 * Converts seconds to ticks at 20 per second, so the default 14.0 gives 280.
	 */
	public static final int COOLDOWN = Math.round(DeathdealingLayout.num("QUICK_GIFT", "cooldown", 14.0F) * 20.0F);
	public static final String CLIP = "deathdealing_quick_gift";
	private static final int CLIP_TICKS = 16;
	private static final double REI_COST = 16.0;
	/** Release times in seconds after the cast, one ball per
	 *  entry. */ private static final float[] RELEASES =
			DeathdealingLayout.nums("QUICK_GIFT", "releases", 0.22F, 0.28F, 0.34F);
	/** Arm aim (degrees off forward) per release. */ private static final float[] FAN =
			DeathdealingLayout.nums("QUICK_GIFT", "fan", -24.0F, 0.0F, 24.0F);
	/** Throw distance per release, in blocks. */ private static final float[] REACH =
			DeathdealingLayout.nums("QUICK_GIFT", "reach", 3.4F, 4.2F, 3.4F);
	private static final float HEIGHT = DeathdealingLayout.num("QUICK_GIFT", "height", 1.25F);
	/** Flight before detonation at full reach, in seconds. */ public static final float FLIGHT = DeathdealingLayout.num("QUICK_GIFT", "flight", 0.2F);
	/** Time-explosion radius in blocks. */ private static final float RADIUS = DeathdealingLayout.num("QUICK_GIFT", "radius", 6.0F);
	/** Flat damage to every valid foe within it. */ private static final float DAMAGE = DeathdealingLayout.num("QUICK_GIFT",
			"damage", 18.0F);
	/** Break sound pitch per burst. */ private static final float[] BREAK_PITCH = {1.35F, 1.25F,
			1.45F};
	private static final String NPC_KEY = "dd_quick_gift";
	/**
	 * Maps an NPC's UUID to the token of its latest cast; scheduled steps compare by identity, so
	 * a replaced or removed token silences them.
	 */
	private static final Map<UUID, Object> NPC_CASTS = new ConcurrentHashMap<>();

	private QuickGiftAbility() {}

	public static boolean tryUse(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel))
			return false;
		if (!GiftBallAbility.hasDeathdealing(player)) {
			actionBar(player, "Deathdealing Schrift required.");
			return false;
		}
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			actionBar(player, "Not enough Reiryoku for Quick Gift.");
			return false;
		}
		cast(player);
		return true;
	}

	/** Casts without the Schrift check or the Reiryoku cost. */
	public static void qaCast(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel))
			return;
		cast(player);
	}

	private static void cast(ServerPlayer player) {
		cast(player, null, null);
	}

	private static void cast(LivingEntity player, LivingEntity target, Object token) {
		ServerLevel level = (ServerLevel) player.level();
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, CLIP, CLIP_TICKS, false, 1);
		// Overdrive is sampled once per cast, so every ball in the volley uses the same state even
		// if it changes mid-clip.
		boolean overdrive = LethalOverdrive.isActive(player);
		// At most three balls are scheduled even if the layout lists more times; each time rounds
		// to ticks with a floor of 1, e.g. 0.22 s gives 4, 0.28 s gives 6 and 0.34 s gives 7.
		for (int i = 0; i < RELEASES.length && i < 3; i++) {
			final int index = i;
			int at = Math.max(1, Math.round(RELEASES[i] * 20.0F));
			KendoScheduler.runLater(level, at, () -> release(player, level, index, overdrive, target, token));
		}
	}

	/** The clip's last release tick: NPC lockouts must outlive it. */
	public static int lastReleaseTick() {
		// Uses the same rounding and three-entry cap as cast, so with the defaults it returns 7.
		int last = 1;
		for (int i = 0; i < RELEASES.length && i < 3; i++) {
			last = Math.max(last, Math.max(1, Math.round(RELEASES[i] * 20.0F)));
		}
		return last;
	}

	public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
		if (!GintoServer.npcCaster(caster) || npcActive(caster))
			return false;
		// A target that npcTarget rejects aborts before any state is stored; a null target means
		// the balls follow the caster's facing.
		LivingEntity aimed = target == null ? null : GintoServer.npcTarget(caster, target, 16.0, false);
		if (target != null && aimed == null)
			return false;
		Object token = new Object();
		NPC_CASTS.put(caster.getUUID(), token);
		// Busy lasts one tick past the last release, but bursts can land later still; only the
		// token decides whether they run.
		GintoServer.npcBusy(caster, NPC_KEY, caster.level().getGameTime() + lastReleaseTick() + 1L);
		cast(caster, aimed, token);
		return true;
	}

	public static boolean npcActive(LivingEntity caster) {
		return caster != null && GintoServer.npcBusy(caster, NPC_KEY);
	}

	public static void npcClear(LivingEntity caster) {
		// Players are skipped because their casts carry a null token and never enter NPC_CASTS.
		if (caster == null || caster instanceof ServerPlayer)
			return;
		NPC_CASTS.remove(caster.getUUID());
		GintoServer.npcFree(caster, NPC_KEY);
	}

	private static boolean current(LivingEntity caster, Object token) {
		// A null token (player casts) always passes; an NPC cast passes only while its own token
		// is the stored one.
		return token == null || NPC_CASTS.get(caster.getUUID()) == token;
	}

	private static void release(LivingEntity player, ServerLevel level, int index, boolean overdrive, LivingEntity aim,
			Object token) {
		if (!player.isAlive() || player.isRemoved() || player.level() != level || !current(player, token))
			return;
		// With a live target in the same level, yaw is taken from the horizontal offset as
		// atan2(-dx, dz) in degrees; otherwise it is the caster's facing.
		double yaw = Math.toRadians(aim != null && aim.isAlive() && aim.level() == level
				? Math.toDegrees(Math.atan2(-(aim.getX() - player.getX()), aim.getZ() - player.getZ())) : player.getYRot());
		// With yaw 0, forward is +Z and right is -X.
		Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
		Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
		Vec3 feet = player.position();
		// The ball starts 1.35 above the feet and 0.35 to the right and forward.
		Vec3 from = feet.add(0, 1.35, 0).add(right.scale(0.35)).add(forward.scale(0.35));
		// Indices past the end of an array reuse its last entry.
		double angle = Math.toRadians(FAN[Math.min(index, FAN.length - 1)]);
		Vec3 dir = forward.scale(Math.cos(angle)).add(right.scale(Math.sin(angle)));
		// With the defaults, ball 0 turns -24 degrees, away from the right vector, and lands 3.4
		// blocks out at height 1.25.
		Vec3 to = feet.add(0, HEIGHT, 0).add(dir.scale(REACH[Math.min(index, REACH.length - 1)]));
		BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		if (hit.getType() == HitResult.Type.BLOCK) {
			// A block hit pulls the end 0.1 back toward the start so the burst point sits outside
			// the block.
			to = hit.getLocation().add(from.subtract(hit.getLocation()).normalize().scale(0.1));
		}
		Vec3 end = to;
		LivingEntity first = null;
		double best = Double.MAX_VALUE;
		// Candidates come from the segment's box grown by 0.6; each one's own box, grown by 0.3,
		// is clipped against the segment and the nearest entry point wins.
		for (LivingEntity e : CombatGeometry.livingEntities(level, player, new AABB(from, end).inflate(0.6),
				candidate -> valid(player, candidate))) {
			Optional<Vec3> clip = e.getBoundingBox().inflate(0.3).clip(from, end);
			if (clip.isPresent() && clip.get().distanceToSqr(from) < best) {
				best = clip.get().distanceToSqr(from);
				first = e;
			}
		}
		if (first != null)
			to = first.getBoundingBox().inflate(0.3).clip(from, end).orElse(end);
		// Flight scales with the share of the full throw travelled, clamped to 0.25..1: stopping
		// at 2.1 of 4.2 blocks gives 0.5, so 0.2 * 20 * 0.5 = 2 ticks.
		float fraction = (float) Mth.clamp(from.distanceTo(to) / Math.max(0.001, from.distanceTo(end)), 0.25, 1.0);
		int flightTicks = Math.max(1, Math.round(FLIGHT * 20.0F * fraction));
		// NPC casters send colour 0.
		int color = player instanceof ServerPlayer
				? AppearanceVariables.get(player).getReiatsuVisualProfile().primaryColor().rgb()
				: 0;
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new QuickGiftPayload(player.getId(), index, from, to, flightTicks, color, overdrive));
		// The cast sound plays only for the first ball, and only when it is registered.
		if (index == 0 && BleachSounds.GIFT_BALL_CAST.isBound()) {
			level.playSound(null, from.x, from.y, from.z, BleachSounds.GIFT_BALL_CAST.get(), SoundSource.PLAYERS, 0.8F, 1.3F);
		}
		final Vec3 burstAt = to;
		// The overdrive radius is read from the layout at each release, default 9 blocks against
		// 6.
		final float radius = overdrive ? DeathdealingLayout.num("OVERDRIVE_MOVES", "quick_gift.radius", 9.0F) : RADIUS;
		KendoScheduler.runLater(level, flightTicks, () -> burst(player, level, burstAt, index, radius, token));
	}

	/** Detonates one ball: damages and adds a Lethal Dosage stack to every valid target in the radius. */
	private static void burst(LivingEntity player, ServerLevel level, Vec3 at, int index, float radiusBlocks,
			Object token) {
		// The token check comes before the sound, so cancelled NPC bursts are silent, whereas a
		// dead caster still plays it and then stops.
		if (!current(player, token))
			return;
		if (BleachSounds.GIFT_BALL_BREAK.isBound()) {
			level.playSound(null, at.x, at.y, at.z, BleachSounds.GIFT_BALL_BREAK.get(), SoundSource.PLAYERS, 0.75F,
					BREAK_PITCH[Math.min(index, BREAK_PITCH.length - 1)]);
		}
		if (!player.isAlive() || player.level() != level)
			return;
		AABB box = new AABB(at, at).inflate(radiusBlocks);
		// The cube is only a coarse filter; a target counts when the squared distance from the
		// point to its bounding box is within the radius, so large bodies that overlap the
		// sphere's edge are hit.
		double r2 = radiusBlocks * radiusBlocks;
		for (LivingEntity target : CombatGeometry.livingEntities(level, player, box,
				e -> valid(player, e) && e.getBoundingBox().distanceToSqr(at) <= r2)) {
			// Clearing invulnerability before and after the hit lets the later balls damage the
			// same target a few ticks apart.
			target.invulnerableTime = 0;
			boolean damaged = QuincyAbilityDamage.hurt(level, target, NpcQuincySupport.attackSource(player), DAMAGE);
			if (damaged) {
				target.invulnerableTime = 0;
				target.hurtMarked = true;
			}
			// The stack is added whether or not the damage landed.
			LethalDosageHelper.addStack(target, player);
		}
	}

	private static boolean valid(LivingEntity caster, LivingEntity target) {
		// Player casters skip themselves, dead or spectating targets, party members, allies and
		// creative players; NPC casters defer to NpcQuincySupport.
		if (caster instanceof ServerPlayer owner) {
			if (target == null || target == owner || !target.isAlive() || target.isSpectator())
				return false;
			if (PartyRelations.isSameParty(owner, target) || owner.isAlliedTo(target))
				return false;
			return !(target instanceof ServerPlayer p) || !p.isCreative();
		}
		return NpcQuincySupport.isValidTarget(caster, target);
	}

	/** Quick Gift keeps no per-player state to clear. */
	public static void clearRuntimeState(ServerPlayer player) {}

	private static void actionBar(ServerPlayer player, String message) {
		// Passing true shows the text on the action bar instead of in chat.
		player.sendSystemMessage(Component.literal(message), true);
	}
}

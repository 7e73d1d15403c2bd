/*
 * Runs a timed ward cast for players and NPCs that roots the caster, strikes enemies inside a
 * circle around the cast point, and shields allies standing in it. tryUse (players, paying
 * Reiryoku) or useNpc starts a cast through begin, which stores one CastState per caster UUID in
 * the shared ACTIVE map. Player casts advance from onPlayerTick and NPC casts from the
 * onServerTick sweep; both call tick, which compares the cast's age with SanktZwingerMath timings
 * to fire each phase once. onIncomingDamage interrupts a cast hit during its windup and reduces
 * damage to allies inside any active ward, while death and clearRuntimeState end the cast through
 * clear.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.SanktZwingerPayload;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

public final class QuincySanktZwinger {
	/**
	 * Spent only on the player path in tryUse; NPC casts through useNpc cost nothing.
	 */
	private static final double REI_COST = 28.0;
	/**
	 * Compared against the larger of the original and current damage amounts, so damage already
	 * reduced by other handlers can still interrupt the windup.
	 */
	private static final float CANCEL_DAMAGE_THRESHOLD = 0.01F;
	private static final String ANIM_CAST = "heilig_sankt_zwinger_cast";
	private static final String ANIM_RELEASE = "heilig_sankt_zwinger_release";
	private static final String CAST_SOURCE = "quincy_sankt_zwinger_cast";
	private static final String SKILL_ID = "sankt_zwinger";
	/**
	 * At most one cast per caster UUID. A concurrent map lets entries be removed while
	 * onServerTick and isProtected iterate over it.
	 */
	private static final Map<UUID, CastState> ACTIVE = new ConcurrentHashMap<>();

	private QuincySanktZwinger() {
	}

	/**
	 * The duplicate-cast check runs before spendRei, so a rejected second cast costs no Reiryoku.
	 */
	public static boolean tryUse(ServerPlayer player, int slot1to9) {
		if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide()) {
			return false;
		}
		if (ACTIVE.containsKey(player.getUUID())) {
			sendActionBar(player, "Sankt Zwinger is already active.");
			return false;
		}
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			sendActionBar(player, "Not enough Reiryoku for Sankt Zwinger.");
			return false;
		}
		begin(level, player);
		return true;
	}

	/**
	 * Rejects players, so player casts always go through tryUse and its cost; a dead caster or one
	 * with a running cast is refused.
	 */
	public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
		if (caster == null || caster instanceof Player || !(caster.level() instanceof ServerLevel level)
			|| !caster.isAlive() || ACTIVE.containsKey(caster.getUUID())) {
			return false;
		}
		begin(level, caster);
		return true;
	}

	/**
	 * True only while the caster is still rooted, although the state stays in ACTIVE until the
	 * full cast ends.
	 */
	public static boolean npcActive(@Nullable LivingEntity caster) {
		CastState state = caster == null ? null : ACTIVE.get(caster.getUUID());
		return state != null
			&& state.level.getGameTime() - state.startTick < rootedTicks();
	}

	public static void npcClear(@Nullable LivingEntity caster) {
		clear(caster);
	}

	/**
	 * The anchor and yaw are captured once here, so the ward stays where the cast began even if
	 * the caster is moved later. Storing the state first makes later tryUse or useNpc calls see
	 * the cast as active.
	 */
	private static void begin(ServerLevel level, LivingEntity caster) {
		float yaw = (float) SanktZwingerMath.wrapDeg(caster.getYRot());
		CastState state = new CastState(level, level.getGameTime(), caster.position(), yaw, !(caster instanceof Player));
		ACTIVE.put(caster.getUUID(), state);
		ServerPlayer player = NpcQuincySupport.player(caster);
		if (player != null) {
			QuincyBasicCombatService.cancelForLockout(player);
		}
		caster.stopUsingItem();
		CombatControlService.apply(caster, caster, CombatControlRequest.softCc(rootedTicks())
			.lockAbilities(true)
			.lockMovement(true)
			.zeroMotion(true)
			.evasiveAllowed(false)
			.source(CAST_SOURCE)
			.build());
		BleachNetwork.sendSanktZwinger(caster, SanktZwingerPayload.start(
			caster.getId(), state.startTick, state.anchor, yaw));
		// The cast clip runs until the 1.6 second release point plus two ticks, so it overlaps the
		// release clip that tick sends.
		sendAnimation(caster, ANIM_CAST, SanktZwingerMath.ticks(1.6) + 2);
	}

	// How long the caster stays rooted and ability-locked after starting the cast.
	private static int rootedTicks() {
		return SanktZwingerMath.ticks(2.2) + 2;
	}

	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
			|| !(player.level() instanceof ServerLevel level)) {
			return;
		}
		CastState state = ACTIVE.get(player.getUUID());
		if (state != null) {
			tick(level, player, state);
		}
	}

	/**
	 * Only NPC states are advanced here; player states are left to onPlayerTick.
	 */
	public static void onServerTick(ServerTickEvent.Post event) {
		if (ACTIVE.isEmpty()) {
			return;
		}
		for (Map.Entry<UUID, CastState> entry : ACTIVE.entrySet()) {
			CastState state = entry.getValue();
			if (!state.npc) {
				continue;
			}
			if (!(state.level.getEntity(entry.getKey()) instanceof LivingEntity caster)
				|| caster instanceof Player) {
				// The two-argument remove deletes the entry only if it still maps to this exact
				// state, so a new cast started meanwhile survives. No CLEAR phase is sent on this
				// path.
				ACTIVE.remove(entry.getKey(), state);
				continue;
			}
			tick(state.level, caster, state);
		}
	}

	private static void tick(ServerLevel level, LivingEntity caster, CastState state) {
		// A caster that changed level, died or became a spectator ends the cast with a CLEAR
		// message to clients.
		if (state.level != level || !caster.isAlive() || caster.isSpectator()) {
			clear(caster);
			return;
		}
		long age = level.getGameTime() - state.startTick;
		// A negative age, or one more than 40 ticks past castEnd, marks stale state that the
		// normal finish step did not remove.
		if (age < 0L || age > SanktZwingerMath.ticks(SanktZwingerMath.castEnd()) + 40) {
			clear(caster);
			return;
		}
		// The release flag makes the release clip play once, at the first tick at or after 1.6
		// seconds.
		if (!state.released && age >= SanktZwingerMath.ticks(1.6)) {
			state.released = true;
			sendAnimation(caster, ANIM_RELEASE, SanktZwingerMath.ticks(0.6));
		}
		// Each of the five strikes has separate cue and hit flags, so each fires exactly once; if
		// ticks are skipped, several late strikes fire together on the next tick.
		for (int k = 0; k < 5; k++) {
			double at = SanktZwingerMath.strikeTime(k);
			// Clients are cued slightly before each strike lands.
			if (!state.cued[k] && age >= SanktZwingerMath.ticks(at - 0.1)) {
				state.cued[k] = true;
				cueStrike(level, caster, state, k);
			}
			if (!state.struck[k] && age >= SanktZwingerMath.ticks(at)) {
				state.struck[k] = true;
				strike(level, caster, state);
			}
		}
		// The END phase is sent once at 18 seconds, separately from the removal that happens at
		// castEnd.
		if (!state.ended && age >= SanktZwingerMath.ticks(18.0)) {
			state.ended = true;
			BleachNetwork.sendSanktZwinger(caster, SanktZwingerPayload.simple(
				caster.getId(), SanktZwingerPayload.Phase.END, state.startTick, level.getGameTime(),
				state.anchor, state.yaw));
		}
		// finish releases the root and removes the state but, unlike clear, sends no CLEAR phase.
		if (age >= SanktZwingerMath.ticks(SanktZwingerMath.castEnd())) {
			finish(caster, state);
		}
	}

	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (ACTIVE.isEmpty() || !(event.getEntity() instanceof LivingEntity entity)
			|| entity.level().isClientSide() || event.getAmount() <= 0.0F) {
			return;
		}
		CastState own = ACTIVE.get(entity.getUUID());
		// Taking damage from another source during the windup interrupts the cast.
		if (own != null && event.getSource().getEntity() != entity) {
			long age = entity.level().getGameTime() - own.startTick;
			if (age < SanktZwingerMath.ticks(1.02)
				&& Math.max(event.getOriginalAmount(), event.getAmount()) >= CANCEL_DAMAGE_THRESHOLD) {
				// The cast is dropped right away and clients get CANCEL plus an empty animation to
				// stop the cast clip.
				ACTIVE.remove(entity.getUUID(), own);
				BleachNetwork.sendSanktZwinger(entity, SanktZwingerPayload.simple(
					entity.getId(), SanktZwingerPayload.Phase.CANCEL, own.startTick, entity.level().getGameTime(),
					own.anchor, own.yaw));
				BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(entity, "", 0, false, 1.0F);
				releaseSelf(entity);
			}
		}
		// Checked even after a cancel above; the cancelled cast is no longer in ACTIVE, so it
		// cannot protect anyone.
		if (isProtected(entity)) {
			// A flat 10 percent cut, for example 20 damage becomes 18. It applies once per event
			// even when several wards cover the entity.
			event.setAmount((float) (event.getAmount() * 0.9));
		}
	}

	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof LivingEntity caster && ACTIVE.containsKey(caster.getUUID())) {
			clear(caster);
		}
	}

	/**
	 * Uses the same 1.02 second windup window as the damage interrupt in onIncomingDamage.
	 */
	public static boolean isInWindup(@Nullable UUID playerId) {
		CastState state = playerId == null ? null : ACTIVE.get(playerId);
		return state != null && state.level.getGameTime() - state.startTick
			< SanktZwingerMath.ticks(1.02);
	}

	public static void clearRuntimeState(ServerPlayer player) {
		clear(player);
	}

	/**
	 * Unlike finish, clear tells clients with CLEAR and stops any playing clip with an empty
	 * animation.
	 */
	private static void clear(LivingEntity caster) {
		if (caster == null) {
			return;
		}
		CastState removed = ACTIVE.remove(caster.getUUID());
		if (removed == null) {
			return;
		}
		BleachNetwork.sendSanktZwinger(caster, SanktZwingerPayload.simple(
			caster.getId(), SanktZwingerPayload.Phase.CLEAR, removed.startTick, caster.level().getGameTime(),
			removed.anchor, removed.yaw));
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, "", 0, false, 1.0F);
		releaseSelf(caster);
	}

	/**
	 * Caps the lists at 48 enemies and 32 allies, which bounds the payload size. Player casters
	 * treat any living, non-spectator player in the level as an ally when sameTeamOrSelf holds and
	 * the player is inside the ward. NPC casters query the ward box for npcAlly entities.
	 */
	private static void cueStrike(ServerLevel level, LivingEntity caster, CastState state, int k) {
		List<Integer> ids = new ArrayList<>();
		List<Vec3> points = new ArrayList<>();
		for (LivingEntity target : enemiesInside(level, caster, state)) {
			if (ids.size() >= 48) {
				break;
			}
			ids.add(target.getId());
			points.add(target.position());
		}
		List<Integer> allies = new ArrayList<>();
		if (caster instanceof ServerPlayer player) {
			for (ServerPlayer other : level.players()) {
				if (allies.size() >= 32) {
					break;
				}
				if (!other.isAlive() || other.isSpectator() || !sameTeamOrSelf(player, other)) {
					continue;
				}
				if (inside(other, state.anchor)) {
					allies.add(other.getId());
				}
			}
		} else {
			for (LivingEntity other : CombatGeometry.livingEntities(level, wardBox(state.anchor),
				entity -> !entity.isSpectator() && npcAlly(caster, entity) && inside(entity, state.anchor))) {
				if (allies.size() >= 32) {
					break;
				}
				allies.add(other.getId());
			}
		}
		BleachNetwork.sendSanktZwinger(caster, SanktZwingerPayload.strike(
			caster.getId(), state.startTick, level.getGameTime(), state.anchor, state.yaw,
			k, ids, points, allies));
	}

	/**
	 * Each strike deals a fixed 18 damage that ignores invincibility frames, so strikes landing
	 * close together all connect. The reported set means each target is announced as landed only
	 * once per cast.
	 */
	private static void strike(ServerLevel level, LivingEntity caster, CastState state) {
		float amount = 18.0F;
		for (LivingEntity target : enemiesInside(level, caster, state)) {
			boolean hit = QuincyAbilityDamage.within(() -> InvincibilityFrameService.attackIgnoringIFrames(
				level, target, NpcQuincySupport.attackSource(caster), amount));
			// Runs for every target in range, even when the hit did not land.
			caster.setLastHurtMob(target);
			if (hit && state.reported.add(target.getUUID())) {
				NpcQuincySupport.landed(caster, SKILL_ID, target);
			}
		}
	}

	/**
	 * The box query is a coarse pre-filter; inside makes the exact test around the fixed anchor.
	 */
	private static List<LivingEntity> enemiesInside(ServerLevel level, LivingEntity caster, CastState state) {
		Vec3 c = state.anchor;
		return CombatGeometry.livingEntities(level, caster, wardBox(c), entity ->
			entity != caster
				&& NpcQuincySupport.isValidTarget(caster, entity)
				&& inside(entity, c));
	}

	/**
	 * Covers 10 blocks on each horizontal side, from 4 below to 13 above the anchor.
	 */
	private static AABB wardBox(Vec3 c) {
		double r = 10.0;
		return new AABB(c.x - r, c.y - 4.0, c.z - r,
			c.x + r, c.y + 10.0 + 3.0, c.z + r);
	}

	static boolean inside(LivingEntity entity, Vec3 centre) {
		// Multipart entities count as inside when any of their regions is within the ward radius.
		if (CombatGeometry.multipart(entity)) {
			// 100 is the squared 10-block radius. For example, a region 8 blocks away horizontally
			// gives 64, which is at most 100, so the entity counts as inside.
			double rr = 100.0;
			double dy = entity.getY() - centre.y;
			return dy >= -4.0
				&& dy <= 10.0
				&& CombatGeometry.regions(entity).stream()
					.anyMatch(region -> region.horizontalDistanceToSqr(centre) <= rr);
		}
		AABB b = entity.getBoundingBox();
		// Single-part entities are tested by their horizontal footprint and feet height.
		return SanktZwingerMath.insideWard(centre, b.minX, entity.getY(), b.minZ, b.maxX, b.maxZ);
	}

	private static boolean isProtected(LivingEntity entity) {
		for (Map.Entry<UUID, CastState> entry : ACTIVE.entrySet()) {
			CastState state = entry.getValue();
			if (entity.level() != state.level) {
				continue;
			}
			// Game ticks are turned into seconds at 20 per second, for example 60 ticks give 3.0.
			double seconds = (state.level.getGameTime() - state.startTick) / 20.0;
			if (!SanktZwingerMath.isActive(seconds) || !inside(entity, state.anchor)) {
				continue;
			}
			// NPC wards protect their owner and allied entities, but only while the owner is
			// loaded in the cast's level.
			if (state.npc) {
				if (state.level.getEntity(entry.getKey()) instanceof LivingEntity owner
					&& npcAlly(owner, entity)) {
					return true;
				}
				continue;
			}
			// Player wards protect only players, never other mobs.
			if (entity instanceof ServerPlayer player) {
				ServerPlayer owner = state.level.getServer().getPlayerList().getPlayer(entry.getKey());
				if (owner != null && sameTeamOrSelf(owner, player)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean sameTeamOrSelf(ServerPlayer owner, LivingEntity target) {
		// A null owner or target counts as allied.
		return owner == null || target == null || owner == target
			|| PartyRelations.isSameParty(owner, target)
			|| owner.isAlliedTo(target);
	}

	private static boolean npcAlly(LivingEntity owner, LivingEntity entity) {
		return owner == entity || owner.isAlliedTo(entity) || entity.isAlliedTo(owner);
	}

	private static void finish(LivingEntity caster, CastState state) {
		releaseSelf(caster);
		// Removes only if the map still holds this state.
		ACTIVE.remove(caster.getUUID(), state);
	}

	// Only lifts the crowd control if it was the one applied by this cast.
	private static void releaseSelf(LivingEntity caster) {
		if (CAST_SOURCE.equals(caster.getPersistentData().getStringOr("bc_cc_last_source", ""))) {
			CombatControlService.clearType(caster, CombatControlType.SOFT_CC);
			CombatControlService.clearMovementLock(caster);
			CombatControlService.clearAbilityLock(caster);
		}
	}

	private static void sendAnimation(LivingEntity caster, String clip, int durationTicks) {
		// Duration is clamped to at least one tick.
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, clip, Math.max(1, durationTicks), false, 1.0F);
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		if (player != null && message != null && !message.isEmpty()) {
			player.sendSystemMessage(Component.literal(message), true);
		}
	}

	/**
	 * Snapshot of one cast plus its progress flags. cued and struck are indexed by strike number 0
	 * to 4, and reported collects targets already announced as landed.
	 */
	private static final class CastState {
		private final ServerLevel level;
		private final long startTick;
		private final Vec3 anchor;
		private final float yaw;
		private final boolean npc;
		private final boolean[] cued = new boolean[5];
		private final boolean[] struck = new boolean[5];
		private final Set<UUID> reported = new HashSet<>();
		private boolean released;
		private boolean ended;

		private CastState(ServerLevel level, long startTick, Vec3 anchor, float yaw, boolean npc) {
			this.level = level;
			this.startTick = startTick;
			this.anchor = anchor;
			this.yaw = yaw;
			this.npc = npc;
		}
	}
}

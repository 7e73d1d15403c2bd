/*
 * Runs the Sankt Bogen cast on the server as a per-caster state machine stored in ACTIVE under the
 * caster's UUID. tryUse (players, after paying Reiryoku) and useNpc (non-player casters,
 * optionally with a target) both start a cast through begin, which records a CastState, roots the
 * caster through CombatControlService and tells clients the cast began. Each tick, onPlayerTick
 * drives player casts and onServerTick drives NPC casts, both through tick, which fires release
 * once the windup has passed, lands each shot at its arrival time and calls finish after the
 * volley ends. onIncomingDamage, onDeath and clear can end a cast early; finish, clear and the
 * damage cancel lift the root through releaseSelf.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoLetztStil;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.combat.terrain.DestructionProfile;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.SanktBogenPayload;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

// Sankt Bogen: the caster is rooted (abilities + movement locked) through the
// cast and, 3.0 s in, releases a volley of six shots. Each shot lands as a
// blast with damage falling off from its impact point; shots whose line hit a
// block also carve a crater. Damage taken from another source during the first
// second cancels the cast.
public final class QuincySanktBogen {
	/**
	 * Paid up front by tryUse only; casts started through useNpc spend nothing.
	 */
	private static final double REI_COST = 22.0D;
	/**
	 * Compared against the larger of the original and current damage amount, so only a hit at
	 * least this large cancels during the first second.
	 */
	private static final float CANCEL_DAMAGE_THRESHOLD = 0.01F;
	private static final String ANIM_CAST = "heilig_sankt_bogen_cast";
	private static final String ANIM_RELEASE = "heilig_sankt_bogen_release";
	/**
	 * Written into the combat-control request as its source; releaseSelf compares the caster's
	 * last control source with this tag so it lifts only a root this cast applied.
	 */
	private static final String CAST_SOURCE = "quincy_sankt_bogen_cast";
	/**
	 * Used both for landing reports and as part of each terrain request's attack id.
	 */
	private static final String SKILL_ID = "sankt_bogen";

	/**
	 * Applied to each shot whose line hit a block; the meaning of its fields belongs to
	 * DestructionProfile.
	 */
	public static final DestructionProfile CRATER = new DestructionProfile(2.5D, 2, 64, 30.0F);

	/**
	 * One cast per caster UUID; a ConcurrentHashMap lets onServerTick remove entries while
	 * iterating them without a ConcurrentModificationException.
	 */
	private static final Map<UUID, CastState> ACTIVE = new ConcurrentHashMap<>();

	private QuincySanktBogen() {
	}

	// ===== Player-initiated entrypoint =====
	public static boolean tryUse(ServerPlayer player, int slot1to9) {
		if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide())
			return false;
		// Checked before spending Reiryoku, so pressing again during a cast costs nothing.
		if (ACTIVE.containsKey(player.getUUID())) {
			sendActionBar(player, "Sankt Bogen is already active.");
			return false;
		}
		// If spending fails nothing is recorded and no root is applied.
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			sendActionBar(player, "Not enough Reiryoku for Sankt Bogen.");
			return false;
		}
		begin(level, player, null);
		return true;
	}

	// ===== NPC entrypoint (remembers the target to aim the release at) =====
	public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
		// Players are turned away here so every player cast goes through tryUse and pays its cost.
		if (caster == null || caster instanceof Player)
			return false;
		if (!(caster.level() instanceof ServerLevel level))
			return false;
		if (!caster.isAlive() || ACTIVE.containsKey(caster.getUUID()))
			return false;
		begin(level, caster, target);
		return true;
	}

	/**
	 * True only inside the rooted window; the state can outlive it while late shots are still
	 * landing, and this then returns false.
	 */
	public static boolean npcActive(LivingEntity caster) {
		CastState state = caster == null ? null : ACTIVE.get(caster.getUUID());
		return state != null && state.level.getGameTime() - state.startTick < rootedTicks();
	}

	public static void npcClear(LivingEntity caster) {
		clear(caster);
	}

	private static void begin(ServerLevel level, LivingEntity caster, LivingEntity target) {
		// The anchor is the caster's position at cast start and is repeated in every packet; the
		// npc flag decides whether onServerTick or onPlayerTick drives the cast.
		CastState state = new CastState(level, level.getGameTime(), caster.position(), !(caster instanceof Player),
				target == null ? null : target.getUUID());
		ACTIVE.put(caster.getUUID(), state);
		// Any basic Quincy combat action of the player behind this caster is cancelled so it
		// cannot carry on under the lockout.
		ServerPlayer shooterPlayer = NpcQuincySupport.player(caster);
		if (shooterPlayer != null)
			QuincyBasicCombatService.cancelForLockout(shooterPlayer);
		caster.stopUsingItem();
		// The root lasts rootedTicks, longer than the 3.0 s windup, so the caster stays locked
		// through the release; evasive moves are also refused.
		CombatControlService.apply(caster, caster,
				CombatControlRequest.softCc(rootedTicks()).lockAbilities(true).lockMovement(true).zeroMotion(true)
						.evasiveAllowed(false).source(CAST_SOURCE).build());
		BleachNetwork.sendSanktBogen(caster,
				SanktBogenPayload.start(caster.getId(), state.startTick, state.anchor));
		// The cast clip runs two ticks past the release moment so it does not end before the
		// release clip replaces it.
		sendAnimation(caster, ANIM_CAST, SanktBogenMath.ticks(3.0D) + 2);
	}

	private static int rootedTicks() {
		// 3.6 s worth of ticks plus two, spanning the windup and the 0.6 s release animation.
		return SanktBogenMath.ticks(3.6D) + 2;
	}

	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level))
			return;
		CastState state = ACTIVE.get(player.getUUID());
		if (state == null)
			return;
		tick(level, player, state);
	}

	// Only an NPC ticks the cast here. A player caster is driven exclusively by
	// onPlayerTick above (which runs this same shared tick() for them), so
	// handling players here as well would double-phase their volley.
	public static void onServerTick(ServerTickEvent.Post event) {
		if (ACTIVE.isEmpty())
			return;
		for (Map.Entry<UUID, CastState> entry : ACTIVE.entrySet()) {
			CastState state = entry.getValue();
			if (!state.npc)
				continue;
			// An NPC cast whose entity is no longer found in the cast's level, or has become a
			// player, is dropped; the two-argument remove leaves alone any newer state stored
			// under the same UUID.
			if (!(state.level.getEntity(entry.getKey()) instanceof LivingEntity living) || living instanceof Player) {
				ACTIVE.remove(entry.getKey(), state);
				continue;
			}
			tick(state.level, living, state);
		}
	}

	private static void tick(ServerLevel level, LivingEntity caster, CastState state) {
		// A caster that moved to another level, died or became a spectator ends the cast through
		// clear.
		if (state.level != level || !caster.isAlive() || caster.isSpectator()) {
			clear(caster);
			return;
		}
		long elapsed = level.getGameTime() - state.startTick;
		// Before release only an upper bound of the cast length is known; after release the real
		// volley's end time is used.
		double end = state.shots != null ? SanktBogenMath.castEnd(state.shots) : SanktBogenMath.castEndBound();
		// A negative elapsed time, or one more than 40 ticks past the cast end, clears the state
		// so a cast whose finish was missed cannot linger.
		if (elapsed < 0 || elapsed > SanktBogenMath.ticks(end) + 40) {
			clear(caster);
			return;
		}
		// Shot arrival times are in seconds, so elapsed ticks are converted at 20 per second.
		double liveSeconds = elapsed / 20.0D;

		// Release is driven by server elapsed time.
		if (state.shots == null && elapsed >= SanktBogenMath.ticks(3.0D))
			release(level, caster, state);

		// Release can happen earlier in this same call, so shots may start landing on the release
		// tick; each shot lands once, on the first tick at or after its arrive time, and several
		// can land on one tick.
		if (state.shots != null) {
			for (SanktBogenMath.Shot shot : state.shots) {
				if (state.landed[shot.i()] || liveSeconds < shot.arrive())
					continue;
				state.landed[shot.i()] = true;
				land(level, caster, state, shot);
			}
			if (liveSeconds >= SanktBogenMath.castEnd(state.shots))
				finish(caster, state);
		}
	}

	// Damage from another source during the first second of the cast cancels
	// the volley.
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (ACTIVE.isEmpty())
			return;
		if (!(event.getEntity() instanceof LivingEntity caster) || caster.level().isClientSide())
			return;
		CastState state = ACTIVE.get(caster.getUUID());
		// Zero damage and damage whose source entity is the caster never cancel.
		if (state == null || event.getAmount() <= 0.0F || event.getSource().getEntity() == caster)
			return;
		long elapsed = caster.level().getGameTime() - state.startTick;
		if (elapsed >= SanktBogenMath.ticks(1.0D))
			return;
		// A hit already lowered by other handlers is judged by its larger, pre-reduction size.
		float damage = Math.max(event.getOriginalAmount(), event.getAmount());
		if (damage < CANCEL_DAMAGE_THRESHOLD)
			return;
		// Removes the state directly and sends CANCEL rather than going through clear, which would
		// send CLEAR instead.
		ACTIVE.remove(caster.getUUID(), state);
		BleachNetwork.sendSanktBogen(caster, SanktBogenPayload.simple(caster.getId(),
				SanktBogenPayload.Phase.CANCEL, state.startTick, caster.level().getGameTime(), state.anchor));
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, "", 0, false, 1.0F);
		releaseSelf(caster);
	}

	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof LivingEntity caster && ACTIVE.containsKey(caster.getUUID()))
			clear(caster);
	}

	// True during the first second of the cast.
	public static boolean isInWindup(UUID playerId) {
		// Uses the same one-second window in which onIncomingDamage cancels the cast.
		CastState state = playerId == null ? null : ACTIVE.get(playerId);
		return state != null
				&& state.level.getGameTime() - state.startTick < SanktBogenMath.ticks(1.0D);
	}

	public static void clearRuntimeState(ServerPlayer player) {
		clear(player);
	}

	private static void clear(LivingEntity caster) {
		if (caster == null)
			return;
		// remove returns the state only once, so repeated clears send a single CLEAR packet and
		// release once.
		CastState state = ACTIVE.remove(caster.getUUID());
		if (state == null)
			return;
		BleachNetwork.sendSanktBogen(caster, SanktBogenPayload.simple(caster.getId(), SanktBogenPayload.Phase.CLEAR,
				state.startTick, caster.level().getGameTime(), state.anchor));
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, "", 0, false, 1.0F);
		releaseSelf(caster);
	}

	// ===== Release =====
	// Fix the formation and fire the six shots. Aim prefers the remembered
	// target (aimedTarget), else the look ray clipped against blocks. Only shots
	// whose line hits a block break terrain.
	private static void release(ServerLevel level, LivingEntity caster, CastState state) {
		Vec3 feet = caster.position();
		Vec3 eye = caster.getEyePosition(1.0F);
		// If the look vector cannot be normalised, +Z is used instead.
		Vec3 look = SanktBogenMath.safeNormalize(caster.getLookAngle(), new Vec3(0.0D, 0.0D, 1.0D));
		LivingEntity aimedTarget = aimedTarget(level, state);
		Vec3 toTarget = aimedTarget == null ? null : aimedTarget.position().subtract(eye);
		double blockDistance;
		// With a live remembered target, aim points at its feet from the eye, and the target's
		// distance is passed to resolveAim in place of a block-hit distance.
		if (toTarget != null && toTarget.lengthSqr() > 1.0E-6D) {
			look = toTarget.normalize();
			blockDistance = toTarget.length();
		} else {
			// Without a target, the look ray is clipped 32 blocks against block colliders,
			// ignoring fluids; -1 marks no hit.
			BlockHitResult fanRay = level.clip(new ClipContext(eye, eye.add(look.scale(32.0D)),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
			blockDistance = fanRay.getType() == HitResult.Type.BLOCK
					? fanRay.getLocation().distanceTo(eye)
					: -1.0D;
		}
		Vec3 stand = SanktBogenMath.resolveAim(eye, look, blockDistance, feet);
		Vec3 forward = SanktBogenMath.flat(look);
		SanktBogenMath.Frame frame = SanktBogenMath.frameFor(feet, forward, stand);
		Vec3[] targets = SanktBogenMath.targetPoints(stand, forward);
		int[] targetOf = SanktBogenMath.assignTargets(stand, forward);

		// Where each shot actually lands: its assigned target, stopped short by
		// terrain if the launch->target line hits a block (so a shot that had to
		// break ground becomes a crater; an unobstructed one becomes pure damage).
		// shotGrounded marks which shots carry a crater.
		Vec3[] landings = new Vec3[6];
		boolean[] shotGrounded = new boolean[6];
		// Each slot launches from its own nock point; the line runs 6 blocks past the target
		// point, so terrain just behind the target still grounds the shot, and fluids count here,
		// unlike in the aim ray.
		for (int i = 0; i < 6; i++) {
			int target = targetOf[i];
			Vec3 launch = SanktBogenMath.slotNock(frame, i);
			Vec3 toPoint = SanktBogenMath.safeNormalize(targets[target].subtract(launch), frame.f());
			Vec3 farPoint = targets[target].add(toPoint.scale(6.0D));
			BlockHitResult clip = level.clip(new ClipContext(launch, farPoint, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.ANY, caster));
			// Both arrays are indexed by target index rather than slot index, matching
			// shot.target() in land.
			shotGrounded[target] = clip.getType() == HitResult.Type.BLOCK;
			landings[target] = shotGrounded[target] ? clip.getLocation() : targets[target];
		}

		// Storing shots switches tick from the release wait to landing shots and sets the real
		// cast end.
		state.shots = SanktBogenMath.volley(frame, stand, forward, landings);
		state.ground = shotGrounded;
		BleachNetwork.sendSanktBogen(caster, new SanktBogenPayload(caster.getId(),
				SanktBogenPayload.Phase.VOLLEY, state.startTick, level.getGameTime(), state.anchor, stand, forward,
				frame.centre(), frame.f(), List.of(landings)));
		sendAnimation(caster, ANIM_RELEASE, SanktBogenMath.ticks(0.6D));
	}

	// The target remembered at cast start, if it is still alive in this level
	// (otherwise fall back to the look ray).
	private static LivingEntity aimedTarget(ServerLevel level, CastState state) {
		if (state.targetUuid == null)
			return null;
		Entity entity = level.getEntity(state.targetUuid);
		// A target that died, was removed or changed level is dropped, and release then falls back
		// to the look ray.
		return entity instanceof LivingEntity living && living.isAlive() && !living.isRemoved()
				&& living.level() == level ? living : null;
	}

	// A single shot's landing: damage everything in range with falloff from the
	// impact point and knock it outward, then carve that shot's own crater if its
	// line hit a block.
	private static void land(ServerLevel level, LivingEntity caster, CastState state, SanktBogenMath.Shot shot) {
		Vec3 centre = shot.impact();
		double reach = 6.5D;
		// Entities are gathered from a cube reaching 6.5 blocks from the impact; blastDamage then
		// sets the falloff and anything scoring zero or less is skipped.
		AABB scan = new AABB(centre, centre).inflate(reach);
		for (LivingEntity target : CombatGeometry.livingEntities(level, caster, scan,
				entity -> entity != caster && NpcQuincySupport.isValidTarget(caster, entity))) {
			// Distance is taken to the target's nearest point, so a large body is damaged by how
			// close its edge is, not its centre.
			Vec3 point = closestPoint(target, centre);
			double distance = point.distanceTo(centre);
			double shotDamage = SanktBogenMath.blastDamage(distance);
			if (shotDamage <= 0.0D)
				continue;
			float damage = (float) shotDamage * GintoLetztStil.arrowMultiplier(caster);
			boolean landed = QuincyAbilityDamage.within(() -> InvincibilityFrameService
					.attackIgnoringIFrames(level, target, NpcQuincySupport.attackSource(caster), damage));
			caster.setLastHurtMob(target);
			// reported makes each target count as hit once per cast even when several shots strike
			// it.
			if (landed && state.reported.add(target.getUUID()))
				NpcQuincySupport.landed(caster, SKILL_ID, target);
			// Knockback scale: 1.0 at distance 0, 0.5 at 1.75, and the 0.2 floor from 2.8 outward;
			// at distance 0 the push is 0.8 horizontal and 0.55 up.
			double push = Math.max(0.2D, 1.0D - distance / 3.5D);
			Vec3 away = SanktBogenMath.safeNormalize(
					new Vec3(target.getX() - centre.x, 0.0D, target.getZ() - centre.z), shot.dir());
			target.push(away.x * 0.8D * push, 0.55D * push, away.z * 0.8D * push);
			// Marks the entity so its changed motion is sent to clients.
			target.hurtMarked = true;
		}

		if (state.ground != null && state.ground[shot.target()]) {
			// The seed mixes caster, start tick and shot index, giving each shot's crater a
			// distinct but repeatable pattern; startTick * 8 + i keeps attack ids apart because i
			// stays below 8.
			long seed = DestructionProfile.mix(caster.getUUID().getLeastSignificantBits()
					^ state.startTick * 31L ^ shot.i());
			CombatTerrainDestructionService.submit(level,
					new CombatTerrainDestructionService.Request(caster,
							new CombatTerrainDestructionService.AttackId(caster.getUUID(), SKILL_ID, state.startTick * 8L + shot.i()),
							centre, seed, CRATER));
		}
	}

	private static Vec3 closestPoint(LivingEntity target, Vec3 point) {
		if (CombatGeometry.multipart(target))
			return CombatGeometry.closestPoint(target, point);
		AABB box = target.getBoundingBox();
		// Clamps each axis into the box; for example point x 5 against a box spanning x 0 to 1
		// gives x 1.
		return new Vec3(Mth.clamp(point.x, box.minX, box.maxX), Mth.clamp(point.y, box.minY, box.maxY),
				Mth.clamp(point.z, box.minZ, box.maxZ));
	}

	private static void finish(LivingEntity caster, CastState state) {
		// Unlike clear, finish sends no packet; it lifts the root and then removes only this same
		// state.
		releaseSelf(caster);
		ACTIVE.remove(caster.getUUID(), state);
	}

	private static void releaseSelf(LivingEntity caster) {
		// Control from any other source applied after this cast is left in place, because the
		// caster's last recorded source no longer matches.
		if (CAST_SOURCE.equals(caster.getPersistentData().getStringOr("bc_cc_last_source", ""))) {
			CombatControlService.clearType(caster, CombatControlType.SOFT_CC);
			CombatControlService.clearMovementLock(caster);
			CombatControlService.clearAbilityLock(caster);
		}
	}

	private static void sendAnimation(LivingEntity caster, String clip, int durationTicks) {
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, clip, Math.max(1, durationTicks), false, 1.0F);
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		if (player == null || message == null || message.isEmpty())
			return;
		// The true flag shows the text in the action bar instead of chat.
		player.sendSystemMessage(Component.literal(message), true);
	}

	private static final class CastState {
		private final ServerLevel level;
		private final long startTick;
		private final Vec3 anchor;
		private final boolean npc;
		private final UUID targetUuid;
		/**
		 * landed is indexed by shot.i() and reported holds every target already credited with a
		 * hit in this cast.
		 */
		private final boolean[] landed = new boolean[6];
		private final Set<UUID> reported = new HashSet<>();
		// Set at release: the fixed six-shot flight and each shot's launch->target
		// crater decision.
		private List<SanktBogenMath.Shot> shots;
		private boolean[] ground;

		private CastState(ServerLevel level, long startTick, Vec3 anchor, boolean npc, UUID targetUuid) {
			this.level = level;
			this.startTick = startTick;
			this.anchor = anchor;
			this.npc = npc;
			this.targetUuid = targetUuid;
		}
	}
}

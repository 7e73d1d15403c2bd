/*
 * Runs the server side of the Pfeil Sturm cast for players and non-player casters as a per-caster
 * phase machine, keyed by UUID in one shared concurrent map. A cast starts through tryUse
 * (players, after eligibility checks and a Reiryoku payment) or useNpc, and then advances once per
 * tick: players through onPlayerTick, non-players through onServerTick. The state moves from
 * CHARGE to FLIGHT, where a giant arrow sweeps forward. A hit starts an eight-step BARRAGE of
 * flash steps and short arrows around the target, while a miss or a killed target ends in MISS.
 * The barrage or an interrupt ends in FALL or LAND. Each transition sends a network cue or
 * animation to tracking clients, and the teardown paths release the crowd-control locks the cast
 * placed on the caster and the target.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoLetztStil;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.control.BossControlPolicy;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatActionImmunity;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.inventory.BleachInventoryWhitelist;
import net.mcreator.bleachcraft.movement.HirenkyakuVfx;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.PfeilSturmPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jspecify.annotations.Nullable;

/** Server-side Quincy Pfeil Sturm lifecycle for player and NPC casters. */
public final class QuincyPfeilSturm {

  /**
   * Charged only by tryUse; casts started through useNpc cost nothing.
   */
  private static final double REI_COST = 18.0D;

  /**
   * Slack added in maxLifetimeTicks beyond the longest normal run, so a cast stuck in any phase is
   * still cleared by tick.
   */
  private static final int FAILSAFE_EXTRA_TICKS = 40;
  /**
   * Minimum gap in game ticks between two "abilities locked" action-bar messages for the same
   * player.
   */
  private static final int DENY_MESSAGE_INTERVAL_TICKS = 20;
  private static final float MISS_IMPACT_VOLUME = 0.8F;
  /**
   * Radius passed to MoveDestruction.impact by both the giant-arrow hit and the giant-arrow miss.
   */
  private static final double GIANT_BURST_RADIUS = 2.0D;
  /**
   * Fraction of the aim target's bounding-box height used for the aim point; on a 1.8-tall target
   * this aims 1.26 blocks above its feet.
   */
  private static final double NPC_AIM_HEIGHT = 0.7D;

  /**
   * Drift in blocks that holdInAir tolerates before teleporting the caster back; it is compared
   * squared, so the effective threshold is 0.0001.
   */
  private static final double NPC_AIR_HOLD_SLACK = 0.01D;

  private static final String ANIM_CHARGE = "heilig_pfeil_sturm_charge";
  private static final String ANIM_RELEASE = "heilig_pfeil_sturm_release";
  private static final String ANIM_VOLLEY_GROUND = "heilig_pfeil_sturm_volley_ground";
  private static final String ANIM_VOLLEY_AIR = "heilig_pfeil_sturm_volley_air";
  private static final String ANIM_LAND = "heilig_pfeil_sturm_land";

  /**
   * Written as the source of the CC requests; releaseSelf and releaseTarget compare it with the
   * entity's last CC source so that they clear only locks this cast placed.
   */
  private static final String CAST_SOURCE = "quincy_pfeil_sturm_cast";
  private static final String BIND_SOURCE = "quincy_pfeil_sturm_bind";

  private static final String SKILL_ID = "pfeil_sturm";

  /**
   * At most one cast per caster UUID. Most removals pass the expected instance, so a handler
   * holding an older state cannot remove a newer cast stored under the same key.
   */
  private static final Map<UUID, CastState> ACTIVE = new ConcurrentHashMap<>();
  /**
   * Game tick of the last lock message shown to each player; the entry is dropped in clear.
   */
  private static final Map<UUID, Long> LAST_DENY_MESSAGE = new ConcurrentHashMap<>();

  private QuincyPfeilSturm() {}

  /**
   * Checks run before any cost is taken, so a rejected use never spends Reiryoku; spendRei is the
   * last gate.
   */
  public static boolean tryUse(ServerPlayer player, int slot1to9) {
    if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide()) return false;
    UUID id = player.getUUID();
    // Refuses a second cast while any phase of the current one, including FALL and LAND, is still
    // stored.
    if (ACTIVE.containsKey(id)) {
      sendActionBar(player, "Pfeil Sturm is already active.");
      return false;
    }
    if (!isQuincyRangedFocus(player)) {
      sendActionBar(player, "Pfeil Sturm requires a Quincy ranged focus.");
      return false;
    }
    if (player.isPassenger()) {
      sendActionBar(player, "Cannot use Pfeil Sturm while riding.");
      return false;
    }
    if (!AbilityUtils.spendRei(player, REI_COST)) {
      sendActionBar(player, "Not enough Reiryoku for Pfeil Sturm.");
      return false;
    }

    // A null target means the giant arrow aims at the player's crosshair in fire.
    begin(level, player, null);
    return true;
  }

  /**
   * Skips the weapon and Reiryoku checks; the optional target becomes the aim UUID used when the
   * giant arrow fires.
   */
  public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
    if (caster == null || caster instanceof Player) return false;
    if (!(caster.level() instanceof ServerLevel level)) return false;
    if (!caster.isAlive() || caster.isPassenger() || ACTIVE.containsKey(caster.getUUID())) return false;

    begin(level, caster, target);
    return true;
  }

  public static boolean npcActive(LivingEntity caster) {
    return caster != null && ACTIVE.containsKey(caster.getUUID());
  }

  /**
   * Full teardown through clear, including cues and lock release.
   */
  public static void npcClear(LivingEntity caster) {
    clear(caster);
  }

  /**
   * Stores the state before applying the soft CC and sending cues, so the tick handlers pick the
   * cast up starting on the next tick.
   */
  private static void begin(ServerLevel level, LivingEntity caster, @Nullable LivingEntity target) {
    // The npc flag decides which handler ticks the cast: false for players (onPlayerTick), true
    // for everything else (onServerTick).
    float yaw = SchattenMath.wrapDegrees(caster.getYRot());
    CastState state = new CastState(level, level.getGameTime(), yaw, !(caster instanceof Player),
        target == null ? null : target.getUUID());
    ACTIVE.put(caster.getUUID(), state);

    ServerPlayer player = NpcQuincySupport.player(caster);
    if (player != null) {
      QuincyBasicCombatService.cancelForLockout(player);
    }

    caster.stopUsingItem();
    // The soft CC is sized for the whole maximum sequence; the ending paths lift it earlier
    // through releaseSelf.
    CombatControlService.apply(caster, caster, CombatControlRequest.softCc(PfeilSturmMath.maxSequenceTicks())
        .lockAbilities(true).lockMovement(true).zeroMotion(true).evasiveAllowed(false).source(CAST_SOURCE).build());
    // A target id of -1 is passed in cues that have no target entity yet.
    cue(caster, PfeilSturmPayload.Phase.CHARGE, 0, -1, caster.position(), Vec3.ZERO, yaw, false);
    sendAnimation(caster, ANIM_CHARGE, 22);
  }

  /**
   * Applies only to server-side players, so NPC casts never report a lock here; true in CHARGE,
   * FLIGHT, MISS and BARRAGE, false in FALL and LAND.
   */
  public static boolean locksAbilities(Entity entity) {
    if (!(entity instanceof Player) || entity.level() == null || entity.level().isClientSide()) return false;
    CastState state = ACTIVE.get(entity.getUUID());
    return state != null && (state.locked());
  }

  /**
   * Actions that LichtRegenMath lets through during a cast stay allowed even while the lock is on.
   */
  public static boolean blocksAction(Entity entity, CombatAction action) {
    return !LichtRegenMath.allowsDuringCast(action) && locksAbilities(entity);
  }

  /**
   * Returns true whenever the lock holds, even when the message is throttled; for example,
   * messages at tick 100 and tick 120 are shown, but one at tick 110 is not.
   */
  public static boolean denyAbilityUse(ServerPlayer player) {
    if (!locksAbilities(player)) return false;
    long now = player.level().getGameTime();
    Long last = LAST_DENY_MESSAGE.get(player.getUUID());
    // A current time below the stored one, as after the game clock moves backwards, also resends
    // the message and resets the stamp.
    if (last == null || now - last >= DENY_MESSAGE_INTERVAL_TICKS || now < last) {
      LAST_DENY_MESSAGE.put(player.getUUID(), now);
      sendActionBar(player, "Abilities are locked during Pfeil Sturm.");
    }
    return true;
  }

  /**
   * Unlike locksAbilities, this stays true through FALL and LAND until the state is removed.
   */
  public static boolean isActive(Entity entity) {
    return entity instanceof Player && entity.level() != null && !entity.level().isClientSide()
        && ACTIVE.containsKey(entity.getUUID());
  }

  /**
   * Player casts are ticked after the player's own tick, once per player per server tick.
   */
  public static void onPlayerTick(PlayerTickEvent.Post event) {
    if (!(event.getEntity() instanceof ServerPlayer player)
        || !(player.level() instanceof ServerLevel level)) return;
    CastState state = ACTIVE.get(player.getUUID());
    if (state == null) return;
    tick(level, player, state);
  }

  /**
   * Ticks only NPC-flagged states; player states are left to onPlayerTick.
   */
  public static void onServerTick(ServerTickEvent.Post event) {
    if (ACTIVE.isEmpty()) return;
    for (Map.Entry<UUID, CastState> entry : ACTIVE.entrySet()) {
      CastState state = entry.getValue();
      if (!state.npc) continue;
      // The state is discarded when its UUID no longer resolves to a living non-player in the
      // cast's level.
      if (!(state.level.getEntity(entry.getKey()) instanceof LivingEntity caster)
          || caster instanceof Player) {
        // The two-argument remove succeeds only if the entry is still this state. No cue or
        // releaseSelf can be sent without the caster entity, so only the target's lock is
        // released.
        if (ACTIVE.remove(entry.getKey(), state)) {
          state.arrows.clear();

          LivingEntity target = liveTarget(state.level, state);
          if (target != null) releaseTarget(target, state);
        }
        continue;
      }
      tick(state.level, caster, state);

      // Skipped when tick ended the cast or a different state replaced it, so a finished cast does
      // not keep pinning the caster in place.
      if (ACTIVE.get(entry.getKey()) == state) holdInAir(caster, state);
    }
  }

  private static void tick(ServerLevel level, LivingEntity caster, CastState state) {
    // A caster that died, became a spectator or is now in another level than the one the cast
    // began in ends the cast completely.
    if (!caster.isAlive() || caster.isSpectator() || state.level != level) {
      clear(caster);
      return;
    }
    long now = level.getGameTime();
    long longAge = now - state.startTick;
    // A negative age, from the clock moving backwards, or an age past the failsafe lifetime also
    // clears the cast.
    if (longAge < 0L || longAge > maxLifetimeTicks()) {
      clear(caster);
      return;
    }
    int age = (int) longAge;

    // Fall distance is reset every tick, and onFall cancels fall events as well, so the flash
    // steps and the FALL phase never cause fall damage.
    caster.resetFallDistance();
    // Keeps item use (such as drawing a bow) from resuming while the lock holds.
    if (state.locked() && caster.isUsingItem()) caster.stopUsingItem();

    switch (state.phase) {
      case CHARGE -> {
        // Fires 20 ticks after the start; for example, a cast begun at game tick 1000 fires at
        // tick 1020.
        if (age >= 20) fire(level, caster, state, age);
      }

      case FLIGHT -> tickGiant(level, caster, state, age);
      case MISS -> {
        if (age >= state.endAge) finishMiss(caster, state);
      }
      case BARRAGE -> tickBarrage(level, caster, state, age);
      case FALL -> {
        tickArrows(level, caster, state);
        long fallAge = now - state.phaseTick;
        // FALL waits at least 2 ticks before the ground test counts, and it forces LAND after 60
        // ticks even if the caster never touches ground.
        if ((fallAge >= 2L && caster.onGround()) || fallAge >= 60L) {
          land(caster, state, now);
        }
      }
      case LAND -> {
        tickArrows(level, caster, state);
        // LAND lasts at least 6 ticks and until every arrow in flight has finished. Removal sends
        // no cue and calls no releaseSelf, because the path into LAND already did both.
        if (now - state.phaseTick >= 6L && state.arrows.isEmpty()) {
          ACTIVE.remove(caster.getUUID(), state);
        }
      }
    }
  }

  /**
   * Pins the caster at the last air step position for the length of an air step in the barrage, so
   * gravity and knockback do not move the caster between steps.
   */
  private static void holdInAir(LivingEntity caster, CastState state) {
    if (state.phase != Phase.BARRAGE || !state.stepAir || state.lastSafe == null) return;
    Vec3 spot = state.lastSafe;
    if (caster.position().distanceToSqr(spot) > NPC_AIR_HOLD_SLACK * NPC_AIR_HOLD_SLACK) {
      caster.teleportTo(spot.x, spot.y, spot.z);
    }
    caster.setDeltaMovement(Vec3.ZERO);
    caster.resetFallDistance();
    // Setting hurtMarked makes the server push the zeroed velocity to clients.
    caster.hurtMarked = true;
  }

  public static void onIncomingDamage(LivingIncomingDamageEvent event) {
    if (ACTIVE.isEmpty() || !(event.getEntity() instanceof LivingEntity caster)
        || caster.level().isClientSide()) return;
    CastState state = ACTIVE.get(caster.getUUID());
    // Only CHARGE and BARRAGE can be broken by damage; FLIGHT, MISS, FALL and LAND ignore it.
    if (state == null || state.phase != Phase.CHARGE && state.phase != Phase.BARRAGE) return;
    // Damage whose source entity is the caster itself never interrupts.
    if (event.getSource().getEntity() == caster) return;
    // Takes the larger of the original and the current amount, so a reduction by other handlers
    // cannot keep a heavy hit from interrupting.
    float incoming = Math.max(event.getOriginalAmount(), event.getAmount());
    if (PfeilSturmMath.interrupts(incoming)) interrupt(caster, state);
  }

  /**
   * Fall events are cancelled in every phase while a state exists, including FALL and LAND.
   */
  public static void onFall(LivingFallEvent event) {
    if (ACTIVE.isEmpty() || !(event.getEntity() instanceof LivingEntity caster)) return;
    if (!caster.level().isClientSide() && ACTIVE.containsKey(caster.getUUID())) {
      event.setCanceled(true);
    }
  }

  public static void onDeath(LivingDeathEvent event) {
    if (!(event.getEntity() instanceof LivingEntity caster) || !ACTIVE.containsKey(caster.getUUID())) return;
    clear(caster);
  }

  public static void clearRuntimeState(ServerPlayer player) {
    clear(player);
  }

  /**
   * Full teardown: sends a CLEAR cue and an empty animation clip, then releases the target's bind
   * and the caster's own locks. The deny-message stamp is dropped even when no cast is stored.
   */
  private static void clear(@Nullable LivingEntity caster) {
    if (caster == null) return;
    LAST_DENY_MESSAGE.remove(caster.getUUID());
    CastState removed = ACTIVE.remove(caster.getUUID());
    if (removed == null) return;
    removed.arrows.clear();
    cue(caster, PfeilSturmPayload.Phase.CLEAR, 0, removed.targetEntityId, caster.position(),
        Vec3.ZERO, 0.0F, false);
    BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, "", 0, false, 1.0F);
    if (caster.level() instanceof ServerLevel level) {
      LivingEntity target = liveTarget(level, removed);
      if (target != null) releaseTarget(target, removed);
    }
    releaseSelf(caster);
  }

  /**
   * Switches to FLIGHT first, so a cast is never fired twice even if the sweep below ends in a hit
   * or a miss on this same tick.
   */
  private static void fire(ServerLevel level, LivingEntity caster, CastState state, int age) {
    state.phase = Phase.FLIGHT;
    // The last entry of the charge tables gives the final, fully drawn nock offset.
    int last = PfeilSturmMath.CHARGE_LINE_T.length - 1;

    LivingEntity aimed = aimTarget(level, state);
    Vec3 aim;
    float pitch;
    if (aimed != null) {
      aim = aimed.position().add(0.0D, aimed.getBbHeight() * NPC_AIM_HEIGHT, 0.0D);
      state.castYaw = SchattenMath.wrapDegrees(PfeilSturmMath.facingYaw(caster.position(), aim));
      Vec3 toAim = aim.subtract(caster.getEyePosition());
      // Minecraft pitch is negative when looking up. For example, with toAim 3 blocks up and 4
      // blocks across, atan2 gives about 36.87°, so the pitch is about -36.87. The 1e-4 floor
      // keeps a target directly overhead from producing an undefined angle.
      pitch = (float) -Math.toDegrees(Math.atan2(toAim.y, Math.max(1.0e-4D, Math.hypot(toAim.x, toAim.z))));
      face(caster, state.castYaw, pitch);
    } else {
      state.castYaw = SchattenMath.wrapDegrees(caster.getYRot());
      pitch = caster.getXRot();
      aim = null;
    }
    state.stepYaw = state.castYaw;

    // The nock is the rig point of the drawn bow, shifted by the aim pitch, and the giant arrow
    // starts from it instead of from the eye.
    Vec3 nock = PfeilSturmMath.rigPoint(caster.position(), state.castYaw,
        PfeilSturmMath.aimedChargePx(PfeilSturmMath.CHARGE_NOCK_PX[last], pitch));
    // Player casts without an aim target shoot at whatever lies under the crosshair within 30
    // blocks.
    if (aim == null) aim = crosshairPoint(level, caster);
    Vec3 direction = aim.subtract(nock);
    // An aim point within 0.5 blocks of the nock (length squared under 0.25), or a non-finite one,
    // falls back to the look direction, because a tiny vector gives no reliable heading.
    if (!direction.isFinite() || direction.lengthSqr() < 0.25D) direction = caster.getLookAngle();
    direction = SchattenMath.safeNormalize(direction, SchattenMath.forward(state.castYaw));
    state.nock = nock;
    state.direction = direction;
    state.tipTravel = 0.0D;
    sendAnimation(caster, ANIM_RELEASE, 6);
    cue(caster, PfeilSturmPayload.Phase.FIRE, 0, -1, nock, direction, state.castYaw, false);

    playSound(level, nock, BleachSounds.HEILIG_PFEIL_STURM_RELEASE, 1.0F, 1.0F);
    // The first sweep runs on the firing tick itself and covers the first 3 blocks; without a hit
    // it sets tipTravel to 3.
    sweepGiant(level, caster, state, age, nock, nock.add(direction.scale(3.0D)), 3.0D);
  }

  private static void tickGiant(ServerLevel level, LivingEntity caster, CastState state, int age) {
    double from = state.tipTravel;
    // The tip advances 2.5 blocks per tick up to 30. From 3 it reaches 5.5, 8, …, 28, and on the
    // eleventh tick it is capped at 30, where sweepGiant reports a miss.
    double to = Math.min(30.0D, from + 2.5D);
    sweepGiant(level, caster, state, age, state.nock.add(state.direction.scale(from)),
        state.nock.add(state.direction.scale(to)), to);
  }

  private static void sweepGiant(ServerLevel level, LivingEntity caster, CastState state,
      int age, Vec3 from, Vec3 to, double toTravel) {
    // Blocks are clipped first and the entity search stops at the block, so entities behind a wall
    // cannot be hit.
    BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, caster));
    boolean blocked = block.getType() == HitResult.Type.BLOCK;
    Vec3 end = blocked ? block.getLocation() : to;

    EntityHit hit = findEntityOnSegment(level, caster, from, end, 0.6D);
    // An entity hit returns before tipTravel changes, and it wins over a block further along the
    // same segment.
    if (hit != null) {
      Vec3 surface = surfacePoint(hit.entity(), hit.point(), state.direction);
      giantHit(level, caster, state, hit.entity(), surface, age);
      return;
    }
    if (blocked) {
      giantMiss(level, caster, state, end, age);
      return;
    }
    state.tipTravel = toTravel;
    // The small tolerance makes the capped 30.0 count as full range despite floating-point error.
    if (toTravel >= 30.0D - 1.0e-6D) giantMiss(level, caster, state, end, age);
  }

  private static void giantHit(ServerLevel level, LivingEntity caster, CastState state,
      LivingEntity target, Vec3 impact, int age) {
    // Zeroing invulnerableTime keeps recent-hit immunity from swallowing the giant arrow's damage.
    target.invulnerableTime = 0;
    if (QuincyAbilityDamage.hurt(level, target, NpcQuincySupport.attackSource(caster),
        6.0F * GintoLetztStil.arrowMultiplier(caster))) {
      target.hurtMarked = true;
      caster.setLastHurtMob(target);
    }
    NpcQuincySupport.landed(caster, SKILL_ID, target);
    playSound(level, impact, BleachSounds.HEILIG_PFEIL_STURM_IMPACT, 1.0F, 1.0F);
    // The hit and miss calls pass values one apart, both derived from this cast's start tick.
    MoveDestruction.impact(level, caster, "pfeil_sturm_giant_hit",
        state.startTick * 64L + 1L, impact, GIANT_BURST_RADIUS, 1);

    state.targetUuid = target.getUUID();
    state.targetEntityId = target.getId();
    state.hitAge = age;
    state.barrageStart = PfeilSturmMath.barrageStartAge(age);

    // When the hit kills the target, the IMPACT cue is still sent with its id, but the cast goes
    // to MISS and ends after at least age 26, with no barrage.
    if (!target.isAlive()) {
      cue(caster, PfeilSturmPayload.Phase.IMPACT, state.barrageStart, target.getId(),
          impact, state.direction, state.castYaw, false);
      state.phase = Phase.MISS;
      state.endAge = Math.max(26, age);
      return;
    }

    // Targets under a boss policy or targets that reject combat control are never bound, although
    // the barrage still runs against them.
    boolean exempt = target instanceof BossControlPolicy
        || (target instanceof CombatActionImmunity immunity && immunity.rejectsCombatControl());
    if (!exempt) {
      CombatControlService.apply(caster, target, CombatControlRequest
          .hardCc(PfeilSturmMath.targetLockTicks(age, state.barrageStart)).source(BIND_SOURCE).build());
      // targetLocked records whether the hard CC actually took hold; releaseTarget does nothing
      // while it is false.
      state.targetLocked = CombatControlService.isHardCc(target);
    }
    cue(caster, PfeilSturmPayload.Phase.IMPACT, state.barrageStart, target.getId(), impact,
        state.direction, state.castYaw, state.targetLocked);
    // bearing0 is the angle from the target's bottom point to the caster and is the base from
    // which resolve places every barrage step.
    state.bearing0 = PfeilSturmMath.bearingTo(PfeilSturmMath.Hitbox.of(fullHitbox(target)).bottom(),
        caster.position());
    // Seeds lastSafe with the caster's spot, which resolve and holdInAir fall back to before any
    // step has run.
    state.lastSafe = caster.position();
    state.phase = Phase.BARRAGE;
  }

  private static void giantMiss(ServerLevel level, LivingEntity caster, CastState state,
      Vec3 point, int age) {
    cue(caster, PfeilSturmPayload.Phase.MISS, 0, -1, point, state.direction, state.castYaw, false);
    playSound(level, point, BleachSounds.HEILIG_PFEIL_STURM_IMPACT, MISS_IMPACT_VOLUME, 1.0F);
    MoveDestruction.impact(level, caster, "pfeil_sturm_giant",
        state.startTick * 64L, point, GIANT_BURST_RADIUS, 1);
    state.phase = Phase.MISS;
    state.endAge = Math.max(26, age);
  }

  /**
   * Removes the state immediately, with no LAND phase, and releases only the caster's own locks.
   */
  private static void finishMiss(LivingEntity caster, CastState state) {
    ACTIVE.remove(caster.getUUID(), state);
    cue(caster, PfeilSturmPayload.Phase.END, 0, -1, caster.position(), Vec3.ZERO,
        state.castYaw, false);
    releaseSelf(caster);
  }

  /**
   * Casts a 30-block ray from the eye, stops at the first block, and returns the nearest valid
   * entity point within a 0.3 margin on that ray, or the ray's end.
   */
  static Vec3 crosshairPoint(ServerLevel level, LivingEntity caster) {
    Vec3 eye = caster.getEyePosition();
    Vec3 look = caster.getLookAngle();
    // A degenerate look vector falls back to the flat forward direction from the body yaw.
    if (!look.isFinite() || look.lengthSqr() < 1.0e-6D) look = SchattenMath.forward(caster.getYRot());
    Vec3 end = eye.add(look.normalize().scale(30.0D));
    BlockHitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, caster));
    Vec3 reach = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : end;
    EntityHit entity = findEntityOnSegment(level, caster, eye, reach, 0.3D);
    if (entity != null) return entity.point();
    return reach;
  }

  @Nullable
  private static LivingEntity aimTarget(ServerLevel level, CastState state) {
    if (state.aimUuid == null) return null;
    Entity entity = level.getEntity(state.aimUuid);
    return entity instanceof LivingEntity living && living.isAlive() && !living.isRemoved()
        && living.level() == level ? living : null;
  }


  private static void tickBarrage(ServerLevel level, LivingEntity caster, CastState state, int age) {
    LivingEntity target = liveTarget(level, state);
    // The barrage is interrupted once its target is gone or more than 16 blocks from the caster.
    if (target == null || target.distanceTo(caster) > 16.0D) {
      interrupt(caster, state);
      return;
    }

    // Runs every step whose start age has passed, so a late tick catches up on several steps at
    // once; there are at most 8 steps (k = 0 to 7).
    while (state.nextStep < 8
        && age >= PfeilSturmMath.stepAge(state.barrageStart, state.nextStep)) {
      step(level, caster, state, target, state.nextStep++);
    }

    int current = state.nextStep - 1;
    if (current >= 0) {
      // Fires the arrows of the current step that are due by now, counted from that step's start
      // age; firedInStep keeps each arrow from firing twice.
      int due = PfeilSturmMath.arrowsDue(age - PfeilSturmMath.stepAge(state.barrageStart, current));
      while (state.firedInStep < due) fireArrow(level, caster, state, target, current, state.firedInStep++);
    }
    tickArrows(level, caster, state);
    // Arrow damage can run event handlers that end or replace the cast, so the rest is skipped
    // when this state is no longer the stored one.
    if (ACTIVE.get(caster.getUUID()) != state) return;

    if (age >= PfeilSturmMath.barrageEndAge(state.barrageStart)) {
      finishBarrage(level, caster, state, target);
    }
  }

  /**
   * Runs one flash step: flushes the previous step's arrows, picks a safe spot around the target's
   * full hitbox, teleports there and sends the step's effects.
   */
  private static void step(ServerLevel level, LivingEntity caster, CastState state,
      LivingEntity target, int k) {

    if (k > 0) {
      // Any arrows of step k-1 not yet fired are fired now from the old position. For example,
      // with 3 of them fired, the rest go out before the blink.
      while (state.firedInStep < PfeilSturmMath.ARROWS_PER_STEP) {
        fireArrow(level, caster, state, target, k - 1, state.firedInStep++);
      }
    }

    PfeilSturmMath.Hitbox hitbox = PfeilSturmMath.Hitbox.of(fullHitbox(target));
    // resolve tests candidate feet positions with safe and falls back to lastSafe when no
    // candidate passes.
    PfeilSturmMath.Point point = PfeilSturmMath.resolve(hitbox, k, state.bearing0,
        feet -> safe(level, caster, hitbox, feet), state.lastSafe);
    Vec3 old = caster.position();
    Vec3 feet = point.feet();
    float yaw = PfeilSturmMath.facingYaw(feet, hitbox.centre());
    blink(level, caster, feet, yaw);
    state.lastSafe = feet;
    state.stepAir = point.air();
    state.stepYaw = yaw;
    // Resetting the count makes tickBarrage fire this step's arrows from the new position over the
    // following ticks.
    state.firedInStep = 0;

    Vec3 travel = feet.subtract(old);
    // Emits the flash-step effect at both the departure and the arrival point, with the same
    // travel vector.
    HirenkyakuVfx.emit(caster, old, travel, true, 0);
    HirenkyakuVfx.emit(caster, feet, travel, true, 0);
    playSound(level, feet, BleachSounds.FLASHSTEP, 0.63F, 1.0F);
    cue(caster, PfeilSturmPayload.Phase.STEP, k, target.getId(), feet, old, yaw, point.air());
    sendAnimation(caster, point.air() ? ANIM_VOLLEY_AIR : ANIM_VOLLEY_GROUND, 8);
    playSound(level, feet.add(0.0D, 1.0D, 0.0D), BleachSounds.HEILIG_PFEIL_STURM_VOLLEY, 1.0F, 1.0F);
  }

  private static boolean safe(ServerLevel level, LivingEntity caster,
      PfeilSturmMath.Hitbox hitbox, Vec3 feet) {
    // A spot is rejected when it is not finite, is in an unloaded chunk, or a 1.8-block-tall body
    // there would cross the world's minimum or maximum height.
    if (!feet.isFinite() || !level.hasChunkAt(BlockPos.containing(feet))
        || feet.y < level.getMinY() || feet.y + 1.8D > level.getMaxY()) return false;
    double half = 0.3D;
    // A 0.6-wide, 1.8-tall box at the spot, shrunk by 0.001 so that touching faces do not count as
    // collisions.
    AABB box = new AABB(feet.x - half, feet.y, feet.z - half,
        feet.x + half, feet.y + 1.8D, feet.z + half).deflate(1.0e-3D);
    if (!level.noCollision(caster, box)) return false;
    Vec3 chest = feet.add(0.0D, 1.3D, 0.0D);
    // The spot also needs a clear block line from chest height (1.3 above the feet) to the hitbox
    // centre, so arrows fired from it are not blocked at once.
    BlockHitResult sight = level.clip(new ClipContext(chest, hitbox.centre(),
        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
    return sight.getType() != HitResult.Type.BLOCK;
  }

  private static void blink(ServerLevel level, LivingEntity caster, Vec3 feet, float yaw) {
    if (caster.isPassenger()) caster.stopRiding();
    caster.ejectPassengers();
    if (caster instanceof Player) {
      // Players keep their own view: both rotations are relative with a zero change. Other casters
      // get an absolute yaw facing the target.
      caster.teleportTo(level, feet.x, feet.y, feet.z, Set.of(Relative.Y_ROT, Relative.X_ROT),
          0.0F, 0.0F, false);
    } else {
      caster.teleportTo(level, feet.x, feet.y, feet.z, Set.of(), yaw, 0.0F, false);
      face(caster, yaw, 0.0F);
      // Stopping navigation keeps a mob's pathfinding from walking it away from the new spot.
      if (caster instanceof Mob mob) mob.getNavigation().stop();
    }
    caster.setDeltaMovement(Vec3.ZERO);
    caster.resetFallDistance();
    caster.hurtMarked = true;
  }

  private static void face(LivingEntity caster, float yaw, float pitch) {
    caster.setYRot(yaw);
    caster.setXRot(pitch);
    caster.setYHeadRot(yaw);
    caster.setYBodyRot(yaw);
  }

  private static void fireArrow(ServerLevel level, LivingEntity caster, CastState state,
      LivingEntity target, int k, int j) {
    PfeilSturmMath.Hitbox hitbox = PfeilSturmMath.Hitbox.of(fullHitbox(target));
    Vec3 feet = caster.position();
    Vec3 from = PfeilSturmMath.rigPoint(feet, state.stepYaw,
        PfeilSturmMath.volleyGripPx(state.stepAir, j));
    // bearingTo is measured from the current feet, so the fan of aim points turns to face wherever
    // the caster blinked to; j picks one point of that fan.
    Vec3 aim = PfeilSturmMath.fanAimPoints(hitbox, PfeilSturmMath.bearingTo(hitbox.bottom(), feet))[j];
    Vec3 line = aim.subtract(from);
    Vec3 direction = SchattenMath.safeNormalize(line, SchattenMath.forward(state.stepYaw));
    // The end point lies 1 block past the aim point so that the segment passes through the target,
    // cut short at the first block.
    Vec3 end = aim.add(direction.scale(1.0D));

    BlockHitResult blocked = level.clip(new ClipContext(from, end,
        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
    if (blocked.getType() == HitResult.Type.BLOCK) end = blocked.getLocation();

    // Index k × ARROWS_PER_STEP + j is unique across the whole barrage, and clients use it to tell
    // the arrows apart.
    int index = k * PfeilSturmMath.ARROWS_PER_STEP + j;
    state.arrows.add(new Arrow(index, from, end));
    cue(caster, PfeilSturmPayload.Phase.ARROW, index, target.getId(), from, end,
        state.stepYaw, false);
  }

  private static void tickArrows(ServerLevel level, LivingEntity caster, CastState state) {
    if (state.arrows.isEmpty()) return;
    List<Arrow> done = new ArrayList<>();
    // Iterating over a copy keeps the loop valid if the arrow list is cleared while an arrow's
    // damage runs event handlers.
    for (Arrow arrow : new ArrayList<>(state.arrows)) if (arrow.step(level, caster)) done.add(arrow);
    state.arrows.removeAll(done);
  }

  private static void finishBarrage(ServerLevel level, LivingEntity caster, CastState state,
      LivingEntity target) {
    // The dissolve effect is placed at the target's mid-height, or at the caster when there is no
    // target.
    Vec3 bind = target != null
        ? target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D) : caster.position();
    if (target != null) releaseTarget(target, state);
    cue(caster, PfeilSturmPayload.Phase.END, 0, state.targetEntityId, caster.position(),
        bind, state.stepYaw, true);
    playSound(level, bind, BleachSounds.HEILIG_PFEIL_STURM_DISSOLVE, 1.0F, 1.0F);
    releaseSelf(caster);
    // Enters LAND directly, even in mid-air, unlike interrupt, which uses FALL when the caster is
    // airborne.
    land(caster, state, level.getGameTime());
  }

  private static void land(LivingEntity caster, CastState state, long now) {
    state.phase = Phase.LAND;
    state.phaseTick = now;
    sendAnimation(caster, ANIM_LAND, 6);
  }

  private static void interrupt(LivingEntity caster, CastState state) {
    // Ignores a state that is no longer the stored one, so a late interrupt cannot affect a newer
    // cast.
    if (ACTIVE.get(caster.getUUID()) != state) return;
    ServerLevel level = (ServerLevel) caster.level();
    // During CHARGE nothing has been fired and no target is bound, so the cast is removed outright
    // with a CANCEL cue.
    if (state.phase == Phase.CHARGE) {
      ACTIVE.remove(caster.getUUID(), state);
      cue(caster, PfeilSturmPayload.Phase.CANCEL, 0, -1, caster.position(), Vec3.ZERO,
          SchattenMath.wrapDegrees(caster.getYRot()), true);
      BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, "", 0, false, 1.0F);
      releaseSelf(caster);
      return;
    }
    LivingEntity target = liveTarget(level, state);
    Vec3 bind = target != null
        ? target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D) : caster.position();
    if (target != null) releaseTarget(target, state);
    state.arrows.clear();
    cue(caster, PfeilSturmPayload.Phase.CANCEL, 0, state.targetEntityId, caster.position(),
        bind, state.stepYaw, false);
    playSound(level, bind, BleachSounds.HEILIG_PFEIL_STURM_DISSOLVE, 1.0F, 1.0F);
    releaseSelf(caster);

    // Later phases keep the state so that the caster lands: LAND at once on the ground, otherwise
    // FALL until landing or the 60-tick cap.
    if (caster.onGround()) land(caster, state, level.getGameTime());
    else {
      state.phase = Phase.FALL;
      state.phaseTick = level.getGameTime();
    }
  }

  /**
   * One barrage arrow, advanced along a fixed segment on the server. It moves 4 blocks per tick
   * for at most 4 ticks, so it reaches at most 16 blocks.
   */
  private static final class Arrow {
    private final int index;
    private final Vec3 from;
    private final Vec3 direction;
    private final double length;
    private double travelled;

    private int ticks;

    private Arrow(int index, Vec3 from, Vec3 end) {
      this.index = index;
      this.from = from;
      Vec3 line = end.subtract(from);
      this.length = line.length();
      // A zero-length segment gets a downward direction instead of a division by zero.
      this.direction = this.length < 1.0e-6D ? new Vec3(0.0D, -1.0D, 0.0D)
          : line.scale(1.0D / this.length);
    }

    private boolean step(ServerLevel level, LivingEntity owner) {

      ticks++;
      double start = travelled;
      travelled = Math.min(length, travelled + 4.0D);
      Vec3 a = from.add(direction.scale(start));
      Vec3 b = from.add(direction.scale(travelled));
      EntityHit hit = findEntityOnSegment(level, owner, a, b, 0.1D);
      if (hit != null) {
        LivingEntity target = hit.entity();
        // Every arrow that meets an entity stops and sends a HIT cue with that entity, but only
        // indices accepted by isDamageArrow deal damage.
        if (PfeilSturmMath.isDamageArrow(index)
            && QuincyAbilityDamage.within(() -> InvincibilityFrameService.attackIgnoringIFrames(level,
            target, NpcQuincySupport.attackSource(owner),
                1.4285715F * GintoLetztStil.arrowMultiplier(owner)))) {
          owner.setLastHurtMob(target);
        }
        cue(owner, PfeilSturmPayload.Phase.HIT, index, target.getId(), hit.point(),
            direction, 0.0F, true);
        return true;
      }
      // An arrow also ends at the end of its segment or after 4 ticks. For example, a 20-block
      // segment stops at 16 blocks with a HIT cue carrying target id -1.
      if (travelled >= length - 1.0e-6D || ticks >= 4) {
        cue(owner, PfeilSturmPayload.Phase.HIT, index, -1, b, direction, 0.0F, false);
        return true;
      }
      return false;
    }
  }

  private record EntityHit(LivingEntity entity, Vec3 point) {}


  /**
   * Returns the valid living entity whose hit point on the segment, widened by radius, lies
   * closest to start, or null.
   */
  private static EntityHit findEntityOnSegment(ServerLevel level, LivingEntity owner, Vec3 start, Vec3 end,
      double radius) {
    // The search box gets one extra block of margin beyond radius, so entities whose position sits
    // just outside the segment's bounds are still tested.
    AABB search = new AABB(start, end).inflate(1.0D + radius);
    EntityHit best = null;
    double bestDistance = Double.MAX_VALUE;
    for (LivingEntity candidate : CombatGeometry.livingEntities(level, owner, search,
        entity -> NpcQuincySupport.isValidTarget(owner, entity))) {
      Vec3 point = CombatGeometry.multipart(candidate)
          ? CombatGeometry.clip(candidate, start, end, radius).orElse(null)
          : candidate.getBoundingBox().inflate(radius).clip(start, end).orElse(null);
      // For plain boxes, a segment that starts inside the widened box counts as a hit at its
      // start.
      if (point == null && !CombatGeometry.multipart(candidate)
          && candidate.getBoundingBox().inflate(radius).contains(start)) point = start;
      if (point == null) continue;
      double distance = point.distanceToSqr(start);
      if (distance < bestDistance) {
        bestDistance = distance;
        best = new EntityHit(candidate, point);
      }
    }
    return best;
  }

  private static Vec3 surfacePoint(LivingEntity target, Vec3 near, Vec3 direction) {
    // Probes 2.2 blocks past the rough hit point along the arrow's direction. When the probe
    // misses the shape, the point is clamped onto the box, or the closest multipart point is used.
    Vec3 past = near.add(direction.scale(2.2D));

    if (CombatGeometry.multipart(target)) {
      return CombatGeometry.clip(target, near, past, 0.0D)
          .orElseGet(() -> CombatGeometry.closestPoint(target, near));
    }
    AABB box = target.getBoundingBox();

    return box.clip(near, past).orElseGet(() -> new Vec3(
        Mth.clamp(near.x, box.minX, box.maxX),
        Mth.clamp(near.y, box.minY, box.maxY),
        Mth.clamp(near.z, box.minZ, box.maxZ)));
  }

  /**
   * For multipart entities, the box grows to cover every region; for others, it is just the
   * bounding box.
   */
  static AABB fullHitbox(LivingEntity target) {
    AABB box = target.getBoundingBox();
    if (CombatGeometry.multipart(target)) {
      for (BawaBox region : CombatGeometry.regions(target)) box = box.minmax(region.bounds());
    }
    return box;
  }

  private static void releaseTarget(LivingEntity target, CastState state) {
    if (!state.targetLocked) return;
    state.targetLocked = false;
    // The locks are cleared only if the bind is still the target's last CC source, so a CC applied
    // afterwards by something else stays in place.
    if (BIND_SOURCE.equals(target.getPersistentData().getStringOr("bc_cc_last_source", ""))) {
      CombatControlService.clearType(target, CombatControlType.HARD_CC);
      CombatControlService.clearMovementLock(target);
      CombatControlService.clearAbilityLock(target);
    }
  }

  private static void releaseSelf(LivingEntity caster) {
    // Likewise, the cast's own soft CC is lifted only while it is still the caster's last CC
    // source.
    if (CAST_SOURCE.equals(caster.getPersistentData().getStringOr("bc_cc_last_source", ""))) {
      CombatControlService.clearType(caster, CombatControlType.SOFT_CC);
      CombatControlService.clearMovementLock(caster);
      CombatControlService.clearAbilityLock(caster);
    }
  }

  @Nullable
  private static LivingEntity liveTarget(ServerLevel level, CastState state) {
    if (state.targetUuid == null) return null;
    Entity entity = level.getEntity(state.targetUuid);
    return entity instanceof LivingEntity living && living.isAlive() && !living.isRemoved()
        && living.level() == level ? living : null;
  }

  private static int maxLifetimeTicks() {
    // The normal maximum sequence, plus the 60-tick FALL cap, the 6-tick LAND minimum and the
    // failsafe slack.
    return PfeilSturmMath.maxSequenceTicks() + 60 + 6 + FAILSAFE_EXTRA_TICKS;
  }

  /**
   * A focus may be held in either hand or be the drawn weapon tracked for the player.
   */
  private static boolean isQuincyRangedFocus(ServerPlayer player) {
    return isQuincyRangedFocus(player.getMainHandItem())
        || isQuincyRangedFocus(player.getOffhandItem())
        || isQuincyRangedFocus(WeaponDrawStateManager.getDrawnWeapon(player.getUUID()));
  }

  private static boolean isQuincyRangedFocus(ItemStack stack) {
    Identifier id = BleachInventoryWhitelist.itemId(stack);
    if (id == null || !"bleachcraft".equals(id.getNamespace())) return false;
    String path = id.getPath().toLowerCase(Locale.ROOT);
    // Accepts only items in the "bleachcraft" namespace whose lowercased path contains
    // "bow_spirit", starts with "gun_quincy_", or is exactly "deathdealing_staff".
    return path.contains("bow_spirit") || path.startsWith("gun_quincy_")
        || path.equals("deathdealing_staff");
  }

  /**
   * Sends one cue to the caster and every client tracking it; the meaning of index, targetId,
   * vector and flag depends on the phase.
   */
  private static void cue(LivingEntity caster, PfeilSturmPayload.Phase phase, int index,
      int targetId, Vec3 point, Vec3 vector, float yaw, boolean flag) {
    BleachNetwork.sendPfeilSturmToTrackingAndSelf(caster, phase, index, targetId, point, vector,
        yaw, flag);
  }

  private static void sendAnimation(LivingEntity caster, String clip, int durationTicks) {
    // Durations are clamped to at least one tick.
    BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, clip,
        Math.max(1, durationTicks), false, 1.0F);
  }

  private static void playSound(ServerLevel level, Vec3 point,
      DeferredHolder<SoundEvent, SoundEvent> sound, float volume, float pitch) {
    // Sounds that are not bound in the registry are skipped silently.
    if (sound == null || !sound.isBound()) return;
    level.playSound(null, point.x, point.y, point.z, sound.value(), SoundSource.PLAYERS, volume, pitch);
  }

  private static void sendActionBar(ServerPlayer player, String message) {
    if (player != null && message != null && !message.isEmpty()) {
      // The true argument shows the text on the action bar instead of in chat.
      player.sendSystemMessage(Component.literal(message), true);
    }
  }

  /**
   * Mutable per-cast state, touched only from the tick and event handlers of the caster it belongs
   * to.
   */
  private static final class CastState {
    private final ServerLevel level;
    private final long startTick;
    private final boolean npc;
    private final UUID aimUuid;
    private float castYaw;
    private final List<Arrow> arrows = new ArrayList<>();

    private Phase phase = Phase.CHARGE;
    private long phaseTick;
    private Vec3 nock = Vec3.ZERO;
    private Vec3 direction = new Vec3(0.0D, 0.0D, 1.0D);
    private double tipTravel;
    private int endAge;

    private UUID targetUuid;
    private int targetEntityId = -1;
    private boolean targetLocked;
    private int hitAge;
    private int barrageStart;
    private double bearing0;
    private int nextStep;
    private int firedInStep = PfeilSturmMath.ARROWS_PER_STEP;
    @Nullable
    private Vec3 lastSafe;
    private boolean stepAir;
    private float stepYaw;

    private CastState(ServerLevel level, long startTick, float castYaw, boolean npc, @Nullable UUID aimUuid) {
      this.level = level;
      this.startTick = startTick;
      this.phaseTick = startTick;
      this.castYaw = castYaw;
      this.stepYaw = castYaw;
      this.npc = npc;
      this.aimUuid = aimUuid;
    }

    /**
     * FALL and LAND are left out, so abilities unlock as soon as the caster is only landing.
     */
    private boolean locked() {
      return this.phase == Phase.CHARGE || this.phase == Phase.FLIGHT
          || this.phase == Phase.MISS || this.phase == Phase.BARRAGE;
    }
  }

  /**
   * Phases in the order a normal cast passes through them; MISS and BARRAGE are alternatives after
   * FLIGHT, and FALL is reached only through an interrupt.
   */
  enum Phase {
    CHARGE,
    FLIGHT,
    MISS,
    BARRAGE,
    FALL,
    LAND
  }
}

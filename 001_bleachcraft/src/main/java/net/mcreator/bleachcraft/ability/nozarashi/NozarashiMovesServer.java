/*
 * Runs the server side of four sword moves (C, X, Z and Bankai G), each started through tryUse and
 * then played out over later ticks by tasks queued on KendoScheduler. Every cast checks the
 * player's state, spends Reiryoku, writes flags and tick stamps into the player's persistent NBT,
 * and queues per-tick tasks. Those tasks re-read the NBT, and for G and the Z recast they
 * re-resolve player and target by UUID, so a cleared flag or a lost target stops the rest of the
 * move. Z is a two-stage move: the first dash opens a short recast window, and the cooldown starts
 * either when the recast lands or when expireZRecastIfUnused sees that the window has lapsed.
 * clearRuntimeState removes every flag these moves set, so queued tasks that check those flags
 * stop acting.
 */
package net.mcreator.bleachcraft.ability.nozarashi;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoHitGeometry;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side Nozarashi moves: Shikai C, X, Z and Bankai G.
 *
 * Moves only cast while the player is actually holding the matching
 * weapon, so Nozarashi powers cannot be cast with empty hands.
 */
public final class NozarashiMovesServer {
  /**
   * Cooldowns in ticks at 20 ticks per second: C 900 (45 s), X 520 (26 s), Z 420 (21 s), G 300 (15
   * s). C, X and G report theirs in the successful CastResult, while Z's first dash reports 0 and
   * its cooldown starts later.
   */
  public static final int CD_C = 20 * 45;
  public static final int CD_X = 26 * 20;
  public static final int CD_Z = 21 * 20;
  public static final int CD_G = 15 * 20;

  /**
   * Reiryoku costs, charged by spendRei only after every other precondition of the cast has
   * passed; the whole-number part appears in the shortage message.
   */
  private static final double COST_C = 18.0;
  private static final double COST_X = 16.0;
  private static final double COST_Z = 18.0;
  private static final double COST_G = 30.0;

  /**
   * Game tick at which the C aura ends, written as now + C_SPEED_TICKS and read by auraTick; the
   * cooldown stamp beside it is written at cast time as now + CD_C.
   */
  private static final String NBT_C_AURA_EXPIRES = "bc_noza_c_expires";
  private static final String NBT_C_CD_UNTIL = "bc_noza_c_cd_until";
  /**
   * Effect durations in ticks: slowness on enemies 300, speed and aura 500, regeneration 100,
   * strength 200.
   */
  private static final int C_SLOW_TICKS = 15 * 20;
  private static final int C_SPEED_TICKS = 25 * 20;
  private static final int C_REGEN_TICKS = 5 * 20;
  private static final int C_STRENGTH_TICKS = 10 * 20;
  private static final double C_RADIUS = 6.0;
  /**
   * The aura particles are queued every 2 ticks from 0 to 500 inclusive, which makes 251 tasks for
   * one cast.
   */
  private static final int C_AURA_STEP_TICKS = 2;

  /**
   * Rampage flag and its end tick; the flag stops a second X cast and makes endRampage run only
   * once.
   */
  private static final String NBT_X_ACTIVE = "bc_noza_x_active";
  private static final String NBT_X_END_TICK = "bc_noza_x_end";
  /**
   * 6.0 s × 20 = 120 ticks, so castX queues 121 tick tasks (0..120) and an end task at 121.
   */
  private static final int X_DURATION_TICKS = (int) Math.round(6.0 * 20);
  /**
   * Horizontal speed in blocks per tick along the look direction, with 0.16 taken off vertical
   * speed each tick so the player keeps falling during the rush.
   */
  private static final double X_SPEED_PER_TICK = 3.05;
  private static final double X_EXTRA_GRAVITY = 0.16;
  private static final double X_RADIUS = 8.0;
  private static final int X_SLOW_TICKS = 6 * 20;
  private static final float X_DAMAGE = 15.0f;
  /**
   * A target hit by the rampage is kept in recentlyHit and cannot be hit again for 16 ticks.
   */
  private static final int X_HIT_COOLDOWN_TICKS = 16;
  private static final double X_PUSH_STRENGTH = 0.45;

  /**
   * Z recast state: the last tick of the window, the first target's UUID as a string, and whether
   * the recast was used. The last-dash tick marker lets a dash that started earlier drop its
   * remaining steps once a later dash has connected.
   */
  private static final String NBT_Z_RECAST_UNTIL = "bc_noza_z_recast_until";
  private static final String NBT_Z_RECAST_TARGET = "bc_noza_z_recast_target";
  private static final String NBT_Z_RECAST_CONSUMED = "bc_noza_z_recast_used";
  private static final String NBT_Z_LAST_DASH_TICK = "bc_noza_z_last_dash";
  private static final float Z_DASH_DAMAGE = 5.0f;
  private static final float Z_RECAST_DAMAGE = 5.0f;
  private static final float Z_FINISH_DAMAGE = 25.0f;
  /**
   * The recast window lasts 30 ticks after the first hit. The user stays frozen 40 ticks, which is
   * 20 shared with the target plus the 20-tick wait after the fling, so gravity returns just as
   * the teleport and finisher run.
   */
  private static final int Z_RECAST_WINDOW_TICKS = 30;
  private static final int Z_DRAG_TICKS = 20;
  private static final int Z_STUN_TICKS = 40;
  private static final int Z_FREEZE_RECAST_BOTH_TICKS = 20;
  private static final int Z_FREEZE_USER_TOTAL_TICKS = 40;
  private static final int Z_AFTER_FLING_WAIT_TICKS = 20;
  /**
   * Both entities are lifted 20 blocks before the fling, and the target is then moved 40 blocks
   * along the player-to-target direction.
   */
  private static final int Z_LIFT_BLOCKS = 20;
  private static final double Z_FLING_BLOCKS = 40.0;
  /**
   * Strict hit distances from the eye to the target's centre, 2 blocks for the first dash and 4
   * for the recast; the same values bound the cone check.
   */
  private static final double Z_FIRST_RANGE = 2.0;
  private static final double Z_SECOND_RANGE = 4.0;
  /**
   * cos 45° ≈ 0.707, so a target counts as in view when it lies within 45° of the look direction
   * on any side.
   */
  private static final double Z_VIEW_CONE_COS = Math.cos(Math.toRadians(45.0));
  /**
   * A Z dash lasts at most 14 ticks at 2.8 blocks per tick horizontally, which is up to about 39
   * blocks.
   */
  private static final int Z_DASH_MAX_STEPS = 14;
  private static final double Z_DASH_SPEED = 2.8;
  /**
   * Lateral tolerance of the first-target ray pick, which reaches 12 blocks.
   */
  private static final double Z_RAY_RADIUS_FIRST = 0.5;

  /**
   * Both flags are set when G starts and removed together in clearBankaiGState; the player is also
   * invulnerable while they are set.
   */
  private static final String NBT_G_ACTIVE = "bc_noza_g_active";
  private static final String NBT_BLOCK_ALL_MOVES = "bc_block_all_moves";

  /**
   * G picks its target only within 6 blocks and 0.45 lateral tolerance, and counts as arrived
   * within 2.4 blocks of the target's centre.
   */
  private static final double G_TARGET_PICK_MAX = 6.0;
  private static final double G_TARGET_PICK_RADIUS = 0.45;
  private static final double G_FIRST_HIT_RANGE = 2.4;
  /**
   * Six ticks pass before the dash, and the dash makes at most 8 steps at 2.9 blocks per tick
   * before the teleport fallback.
   */
  private static final int G_PREP_TICKS = 6;
  private static final int G_DASH_MAX_STEPS = 8;
  private static final double G_DASH_SPEED = 2.9;
  private static final int G_FREEZE_ON_HIT_TICKS = 40;

  /**
   * Three big slices 20 ticks apart, each dealing 10 to every valid target in a 24×4×24 box around
   * the main target's feet.
   */
  private static final float G_INITIAL_DAMAGE = 10.0f;
  private static final float G_BIG_SLICE_DAMAGE = 10.0f;
  private static final int G_BIG_SLICE_COUNT = 3;
  private static final int G_BIG_SLICE_SPACING = 20;
  private static final double G_BIG_SLICE_RADIUS = 12.0;
  /**
   * During each slice the player is raised to 2 blocks above the target and then 2 more, and is
   * set back to 2 above after 6 ticks.
   */
  private static final double G_HOVER_HEIGHT = 2.0;
  private static final double G_NUDGE_UP_PER_SLASH = 2.0;
  private static final int G_NUDGE_RETURN_TICKS = 6;
  /**
   * A 120-tick safety cleanup from the cast clears G state even if the dash or chain stops early.
   */
  private static final int G_SAFETY_CLEANUP_TICKS = (int) Math.round(6.0 * 20);

  /**
   * Arc geometry: a 130° sweep of radius 8, drawn with 120 points of 10 particles each and spread
   * ±0.35 across. It is cut into terrain at 11 points (steps 0..10) of width 1.5.
   */
  private static final double G_ARC_DEGREES = 130.0;
  private static final double G_ARC_RADIUS = 8.0;
  private static final double G_ARC_CUT_WIDTH = 1.5;
  private static final int G_ARC_CUT_STEPS = 10;
  private static final int G_ARC_POINTS = 120;
  private static final int G_ARC_THICKNESS_PARTICLES = 10;
  private static final double G_ARC_THICKNESS = 0.35;
  private static final double G_ARC_JITTER = 0.03;

  private NozarashiMovesServer() {
  }

  /**
   * Any id the skill registry accepts as a Nozarashi ability counts as implemented, including ids
   * that tryUse does not match after normalising.
   */
  public static boolean isImplemented(String id) {
    return NozarashiSkills.isNozarashiAbility(id);
  }

  public static int cooldownTicks(String id) {
    // Ids are normalised first, so any spelling that normalises to a known move maps to it;
    // unknown ids give 0.
    return switch (NozarashiSkills.normalize(id)) {
      case "nozarashi_c" -> CD_C;
      case "nozarashi_x" -> CD_X;
      case "nozarashi_z" -> CD_Z;
      case "nozarashi_g" -> CD_G;
      default -> 0;
    };
  }

  /**
   * True only for Z while a recast window is stored, the game time has not passed its end, and the
   * recast has not been used. The default 0 for a missing key fails the until > 0 test.
   */
  public static boolean isActiveRecast(ServerPlayer player, String id) {
    if (player == null || !"nozarashi_z".equals(NozarashiSkills.normalize(id))) {
      return false;
    }
    if (!(player.level() instanceof ServerLevel level)) {
      return false;
    }
    CompoundTag tag = player.getPersistentData();
    long until = tag.getLongOr(NBT_Z_RECAST_UNTIL, 0L);
    return until > 0 && level.getGameTime() <= until && !tag.getBooleanOr(NBT_Z_RECAST_CONSUMED, false);
  }

  /**
   * slot1to9 and cooldownStarter are used only by Z, which needs them to start its cooldown later
   * from expireZRecastIfUnused.
   */
  public static CastResult tryUse(ServerPlayer player, int slot1to9, String id, CooldownStarter cooldownStarter) {
    return switch (NozarashiSkills.normalize(id)) {
      case "nozarashi_c" -> castC(player);
      case "nozarashi_x" -> castX(player);
      case "nozarashi_z" -> castZ(player, slot1to9, cooldownStarter);
      case "nozarashi_g" -> castG(player);
      default -> CastResult.FAIL;
    };
  }

  /**
   * Removing the flags also stops tasks already queued. auraTick and tickRampage read a missing
   * end tick as 0 and stop, and G's tasks fail isLiveBankaiGPlayer and clean up. The C cooldown
   * stamp and the Z last-dash marker are left in place.
   */
  public static void clearRuntimeState(ServerPlayer player) {
    if (player == null) {
      return;
    }
    CompoundTag tag = player.getPersistentData();
    tag.remove(NBT_C_AURA_EXPIRES);
    tag.remove(NBT_X_ACTIVE);
    tag.remove(NBT_X_END_TICK);
    cleanupRecast(player);
    clearBankaiGState(player);
    player.setNoGravity(false);
    player.setSprinting(false);
  }

  /**
   * Callback that starts a slot's cooldown outside a cast, used when the Z recast window expires
   * unused.
   */
  @FunctionalInterface public interface CooldownStarter {
    void start(ServerPlayer player, int slot1to9, int cooldownTicks);
  }

  /**
   * Outcome of a cast: cooldown is clamped to at least 0 and a null message becomes an empty
   * string. FAIL is one shared instance with no message.
   */
  public static final class CastResult {
    public static final CastResult FAIL = new CastResult(false, 0, "");
    public final boolean cast;
    public final int cooldownTicks;
    public final String message;

    private CastResult(boolean cast, int cooldownTicks, String message) {
      this.cast = cast;
      this.cooldownTicks = Math.max(0, cooldownTicks);
      this.message = message == null ? "" : message;
    }

    public static CastResult success(int cooldownTicks) {
      return new CastResult(true, cooldownTicks, "");
    }

    public static CastResult fail(String message) {
      return new CastResult(false, 0, message);
    }
  }

  // ======= C: Yellow aura buff =======

  private static CastResult castC(ServerPlayer player) {
    // The shikai checks run before spendRei, so a refused cast costs no Reiryoku.
    if (!canUseShikaiMove(player)) {
      return CastResult.FAIL;
    }
    if (!spendRei(player, COST_C, "Nozarashi C")) {
      return CastResult.FAIL;
    }

    ServerLevel level = player.level();
    long now = level.getGameTime();
    CompoundTag tag = player.getPersistentData();
    // The expiry matches the speed duration; auraTick compares game time against it on each step.
    tag.putLong(NBT_C_AURA_EXPIRES, now + C_SPEED_TICKS);
    tag.putLong(NBT_C_CD_UNTIL, now + CD_C);

    AbilityUtils.forceSwing(player);
    if (BleachSounds.AURA1.isBound()) {
      level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.AURA1.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    // Speed II for 25 seconds.
    player.addEffect(new MobEffectInstance(MobEffects.SPEED, C_SPEED_TICKS, 1, true, false, true), player);
    player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, C_REGEN_TICKS, 0, true, false, true), player);
    player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, C_STRENGTH_TICKS, 1, true, false, true), player);

    // The box widens 6 blocks sideways and 2 vertically, and the squared-distance filter (≤ 36)
    // trims its corners to a sphere of radius 6.
    AABB box = player.getBoundingBox().inflate(C_RADIUS, 2.0, C_RADIUS);
    for (LivingEntity target : CombatGeometry.livingEntities(level, player, box,
        living -> isValidTarget(player, living) && CombatGeometry.distanceToSqr(living, player) <= C_RADIUS * C_RADIUS)) {
      target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, C_SLOW_TICKS, 1, false, false, true), player);
    }

    // Each queued task checks the expiry and the speed effect itself, so losing Speed early stops
    // the particles without cancelling the remaining tasks.
    for (int delay = 0; delay <= C_SPEED_TICKS; delay += C_AURA_STEP_TICKS) {
      KendoScheduler.runLater(level, delay, () -> auraTick(level, player));
    }

    sendActionBar(player, "Nozarashi C surged with yellow reiatsu.");
    return CastResult.success(CD_C);
  }

  private static void auraTick(ServerLevel level, ServerPlayer player) {
    // A player who died, left or changed level is skipped here but keeps the expiry key.
    if (player == null || !player.isAlive() || player.level() != level) {
      return;
    }
    long expires = player.getPersistentData().getLongOr(NBT_C_AURA_EXPIRES, 0L);
    // Once expired, or once Speed is gone, the key is removed; later steps then read 0 and return
    // at once.
    if (level.getGameTime() > expires || !player.hasEffect(MobEffects.SPEED)) {
      player.getPersistentData().remove(NBT_C_AURA_EXPIRES);
      return;
    }

    Vec3 vel = player.getDeltaMovement();
    // Particles are placed a quarter of the current velocity ahead of the feet so they keep pace
    // with a moving player.
    double x = player.getX() + vel.x * 0.25;
    double y = player.getY();
    double z = player.getZ() + vel.z * 0.25;

    level.sendParticles(BleachParticleTypes.YELLOW_ACCENT_GROUND, x, y + 0.02, z, 6, 0.26, 0.0, 0.26, 0.0);
    level.sendParticles(BleachParticleTypes.YELLOWAURA_2, x, y + 0.12, z, 10, 0.20, 0.06, 0.20, 0.004);
    level.sendParticles(BleachParticleTypes.YELLOWAURA_3, x, y + 0.22, z, 10, 0.16, 0.05, 0.16, 0.002);
    level.sendParticles(BleachParticleTypes.YELLOWPARTICLE, x, player.getEyeY() + 0.35, z, 3, 0.10, 0.02, 0.10, 0.001);
  }

  // ======= X: Rampage =======

  private static CastResult castX(ServerPlayer player) {
    if (!canUseShikaiMove(player)) {
      return CastResult.FAIL;
    }
    // Only one rampage per player at a time; a second cast fails while the flag is set and costs
    // nothing.
    if (player.getPersistentData().getBooleanOr(NBT_X_ACTIVE, false)) {
      return CastResult.FAIL;
    }
    if (!spendRei(player, COST_X, "Nozarashi X")) {
      return CastResult.FAIL;
    }

    ServerLevel level = player.level();
    long endTick = level.getGameTime() + X_DURATION_TICKS;
    player.getPersistentData().putBoolean(NBT_X_ACTIVE, true);
    player.getPersistentData().putLong(NBT_X_END_TICK, endTick);

    // Remove slow for rampage.
    player.removeEffect(MobEffects.SLOWNESS);
    player.removeEffect(MobEffects.MINING_FATIGUE);

    AbilityUtils.forceSwing(player);
    if (BleachSounds.NOZARASHI_X.isBound()) {
      level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.NOZARASHI_X.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    // recentlyHit is shared by every tick task of this cast and holds entity ids, not UUIDs. An id
    // leaves the set 16 ticks after its hit, which makes that target eligible again.
    Set<Integer> recentlyHit = new HashSet<>();
    for (int i = 0; i <= X_DURATION_TICKS; i++) {
      KendoScheduler.runLater(level, i, () -> tickRampage(level, player, recentlyHit));
    }
    KendoScheduler.runLater(level, X_DURATION_TICKS + 1, () -> endRampage(level, player));
    sendActionBar(player, "Nozarashi X began a rampage.");
    return CastResult.success(CD_X);
  }

  private static void tickRampage(ServerLevel level, ServerPlayer player, Set<Integer> recentlyHit) {
    // A missing, dead or moved player ends the rampage at once instead of waiting for the end
    // task.
    if (player == null || !player.isAlive() || player.level() != level) {
      endRampage(level, player);
      return;
    }
    long end = player.getPersistentData().getLongOr(NBT_X_END_TICK, 0L);
    if (level.getGameTime() > end) {
      endRampage(level, player);
      return;
    }

    // The velocity uses the x and z of the full 3D look vector, so looking up or down lowers the
    // horizontal speed; looking straight up or down gives about 0.
    Vec3 dir = safeNormalize(player.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
    Vec3 vel = player.getDeltaMovement();
    player.setDeltaMovement(dir.x * X_SPEED_PER_TICK, vel.y - X_EXTRA_GRAVITY, dir.z * X_SPEED_PER_TICK);
    // hurtMarked makes the server send the changed velocity to the client, and every forced
    // movement in this class relies on it.
    player.hurtMarked = true;
    player.setSprinting(true);
    player.removeEffect(MobEffects.SLOWNESS);
    player.removeEffect(MobEffects.MINING_FATIGUE);

    spawnRampageTrail(level, player);

    AABB box = player.getBoundingBox().inflate(X_RADIUS, 2.0, X_RADIUS);
    for (LivingEntity target : CombatGeometry.livingEntities(level, player, box,
        living -> isValidTarget(player, living) && CombatGeometry.distanceToSqr(living, player) <= X_RADIUS * X_RADIUS)) {
      int id = target.getId();
      // Set.add returns false for an id already present, which is how a target is skipped until
      // its 16-tick entry is removed.
      if (!recentlyHit.add(id)) {
        continue;
      }

      target.hurtServer(level, player.damageSources().playerAttack(player), X_DAMAGE);
      target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, X_SLOW_TICKS, 1, false, false, true), player);
      // The target is pushed away from the player; if it stands exactly on the player, it is
      // pushed along the rush direction.
      Vec3 push = safeNormalize(target.position().subtract(player.position()), dir);
      target.setDeltaMovement(target.getDeltaMovement().add(push.x * X_PUSH_STRENGTH, 0.02, push.z * X_PUSH_STRENGTH));
      target.hurtMarked = true;
      level.sendParticles(BleachParticleTypes.YELLOWPARTICLE, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
          8, 0.3, 0.3, 0.3, 0.02);
      KendoScheduler.runLater(level, X_HIT_COOLDOWN_TICKS, () -> recentlyHit.remove(id));
    }
  }

  private static void spawnRampageTrail(ServerLevel level, ServerPlayer player) {
    Vec3 vel = player.getDeltaMovement();
    double x = player.getX() + vel.x * 0.18;
    double y = player.getY();
    double z = player.getZ() + vel.z * 0.18;
    // Smoke is jittered up to ±0.3 blocks around the feet; the aura particles lead by 0.18 of the
    // velocity.
    level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, player.getX() + (level.getRandom().nextDouble() - 0.5) * 0.6,
        player.getY() + 0.02, player.getZ() + (level.getRandom().nextDouble() - 0.5) * 0.6, 2, 0.02, 0.01, 0.02, 0.01);
    level.sendParticles(BleachParticleTypes.YELLOWAURA_2, x, y + 0.1, z, 6, 0.18, 0.02, 0.18, 0.002);
    level.sendParticles(BleachParticleTypes.YELLOWAURA_3, x, y + 0.25, z, 5, 0.15, 0.03, 0.15, 0.003);
  }

  private static void endRampage(ServerLevel level, ServerPlayer player) {
    if (player == null) {
      return;
    }
    CompoundTag tag = player.getPersistentData();
    // The flag check makes repeated calls harmless; the end task and tick tasks that see the end
    // tick passed can all reach this point.
    if (!tag.getBooleanOr(NBT_X_ACTIVE, false)) {
      return;
    }
    tag.remove(NBT_X_ACTIVE);
    tag.remove(NBT_X_END_TICK);
    player.setSprinting(false);
    // Horizontal speed is cut to 25% so the player does not keep flying at rampage speed; vertical
    // speed is left as it is.
    if (player.level() == level && player.isAlive()) {
      Vec3 vel = player.getDeltaMovement();
      player.setDeltaMovement(vel.multiply(0.25, 1.0, 0.25));
      player.hurtMarked = true;
    }
  }

  // ======= Z: Dash and recast =======

  private static CastResult castZ(ServerPlayer player, int slot1to9, CooldownStarter cooldownStarter) {
    if (!canUseShikaiMove(player)) {
      return CastResult.FAIL;
    }
    // Gravity and slow effects are cleared first, so a lift freeze left over from an earlier Z
    // cast cannot hold the player.
    resetIfStuck(player);

    ServerLevel level = player.level();
    CompoundTag tag = player.getPersistentData();
    long now = level.getGameTime();
    long recastUntil = tag.getLongOr(NBT_Z_RECAST_UNTIL, 0L);
    // The player is in recast only while the window is open and unused; a missing key reads 0,
    // which puts the window in the past.
    boolean inRecast = now <= recastUntil && !tag.getBooleanOr(NBT_Z_RECAST_CONSUMED, false);

    if (!inRecast) {
      // The first stage needs a clear target within 12 blocks along the look ray. If none is
      // found, old recast keys are dropped and nothing is spent.
      LivingEntity first = raypickTargetForward(player, 12.0, Z_RAY_RADIUS_FIRST);
      if (first == null) {
        cleanupRecast(player);
        sendActionBar(player, "No target in range.");
        return CastResult.FAIL;
      }
      if (!spendRei(player, COST_Z, "Nozarashi Z")) {
        return CastResult.FAIL;
      }

      UUID firstId = first.getUUID();
      // The target is resolved again on each dash step by UUID, so a despawned target turns the
      // dash into a straight run along the look direction.
      dashUntilStrictHit(level, player, Z_FIRST_RANGE,
          () -> resolveLiving(level, firstId),
          hit -> {
            // These checks can reject the hit even after the dash counted it as done, and in that
            // case no damage lands and no window opens.
            if (!player.isAlive() || !isValidTarget(player, hit) || !coneAndRangeCheck(player, hit, Z_FIRST_RANGE)) {
              return;
            }
            hit.hurtServer(level, player.damageSources().playerAttack(player), Z_DASH_DAMAGE);
            CombatControlService.applyHardCc(player, hit, Z_STUN_TICKS, true, "nozarashi_shikai_z_first_hit");
            startDragFront(level, player, hit, Z_DRAG_TICKS);

            // The window opens at hit time, not cast time. With 30 ticks, a hit at tick 200 allows
            // a recast until 230, and the expiry check is queued 31 ticks later.
            long windowOpen = level.getGameTime();
            CompoundTag data = player.getPersistentData();
            data.putLong(NBT_Z_RECAST_UNTIL, windowOpen + Z_RECAST_WINDOW_TICKS);
            data.putString(NBT_Z_RECAST_TARGET, hit.getUUID().toString());
            data.putBoolean(NBT_Z_RECAST_CONSUMED, false);
            KendoScheduler.runLater(level, Z_RECAST_WINDOW_TICKS + 1,
                () -> expireZRecastIfUnused(level, player.getUUID(), slot1to9, cooldownStarter));
          },
          () -> cleanupRecast(player));

      sendActionBar(player, "Nozarashi Z rushed forward.");
      // The first stage reports 0 cooldown so the slot stays usable for the recast; CD_Z is
      // applied later by the recast or by the expiry.
      return CastResult.success(0);
    }

    LivingEntity first = getStoredTarget(level, tag);
    // A stored target that is gone or no longer valid ends the combo without a cooldown and
    // without spending Reiryoku.
    if (!isValidTarget(player, first)) {
      cleanupRecast(player);
      return CastResult.success(0);
    }
    UUID firstId = first.getUUID();
    dashUntilStrictHit(level, player, Z_SECOND_RANGE,
        () -> resolveLiving(level, firstId),
        hit -> {
          if (!player.isAlive() || !isValidTarget(player, hit) || !coneAndRangeCheck(player, hit, Z_SECOND_RANGE)) {
            return;
          }
          // The recast is marked used before anything else, so expireZRecastIfUnused and
          // isActiveRecast no longer treat the window as open.
          player.getPersistentData().putBoolean(NBT_Z_RECAST_CONSUMED, true);
          hit.hurtServer(level, player.damageSources().playerAttack(player), Z_RECAST_DAMAGE);

          // The user is frozen 40 ticks and the target 20. After 20 ticks the target is flung, and
          // after 20 more the user's gravity returns as they teleport to the target.
          freezeLift(level, player, Z_LIFT_BLOCKS, Z_FREEZE_USER_TOTAL_TICKS);
          freezeLift(level, hit, Z_LIFT_BLOCKS, Z_FREEZE_RECAST_BOTH_TICKS);

          // Each later stage resolves the target again by UUID and cleans up if it, or the player,
          // is no longer valid.
          KendoScheduler.runLater(level, Z_FREEZE_RECAST_BOTH_TICKS, () -> {
            LivingEntity freshTarget = resolveLiving(level, firstId);
            if (!player.isAlive() || !isValidTarget(player, freshTarget)) {
              cleanupRecast(player);
              return;
            }
            flingFromPlayer(level, player, freshTarget, Z_FLING_BLOCKS);
            KendoScheduler.runLater(level, Z_AFTER_FLING_WAIT_TICKS, () -> {
              LivingEntity freshForTp = resolveLiving(level, firstId);
              if (!player.isAlive() || !isValidTarget(player, freshForTp)) {
                cleanupRecast(player);
                return;
              }
              teleportToTarget(level, player, freshForTp);
              finalStrike(level, player, freshForTp);
              cleanupRecast(player);
            });
          });
        },
        () -> cleanupRecast(player));

    sendActionBar(player, "Nozarashi Z recast launched.");
    // Only a recast that is accepted reports CD_Z; the dash's hit or miss is decided later by the
    // queued steps.
    return CastResult.success(CD_Z);
  }

  private static void expireZRecastIfUnused(ServerLevel level, UUID playerUuid, int slot1to9, CooldownStarter cooldownStarter) {
    // The player is looked up again by UUID because the original reference may be stale 31 ticks
    // later, for example after a respawn or logout.
    ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerUuid);
    if (player == null || !player.isAlive()) {
      return;
    }
    CompoundTag tag = player.getPersistentData();
    long until = tag.getLongOr(NBT_Z_RECAST_UNTIL, 0L);
    boolean used = tag.getBooleanOr(NBT_Z_RECAST_CONSUMED, false);
    // Nothing happens if the keys are already gone, the window is still open, or the recast was
    // used. Only a window that lapsed unused starts the cooldown here.
    if (until <= 0 || level.getGameTime() <= until || used) {
      return;
    }
    if (cooldownStarter != null) {
      cooldownStarter.start(player, slot1to9, CD_Z);
    }
    cleanupRecast(player);
  }

  private static void dashUntilStrictHit(ServerLevel level, ServerPlayer player, double strictRange,
                                         TargetSupplier supplier, TargetConsumer onHit, Runnable onMiss) {
    long startTick = level.getGameTime();
    // The one-element array lets every queued lambda share and change the hit flag.
    boolean[] done = new boolean[] { false };

    for (int i = 0; i < Z_DASH_MAX_STEPS; i++) {
      KendoScheduler.runLater(level, i, () -> {
        if (!player.isAlive() || done[0] || player.level() != level) {
          return;
        }
        // The marker is written when any dash connects. A dash that started earlier, for example
        // at tick 100, drops its remaining steps once a later one connects at tick 106.
        long marker = player.getPersistentData().getLongOr(NBT_Z_LAST_DASH_TICK, 0L);
        if (marker > startTick) {
          return;
        }

        LivingEntity target = supplier.get();
        Vec3 dir;
        // With no live target the player just dashes along the look direction; a horizontal-only
        // look falls back to +Z.
        if (target == null || !target.isAlive()) {
          dir = safeNormalize(player.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
        } else {
          Vec3 center = centerOf(target);
          Vec3 from = player.getEyePosition(1.0f);
          Vec3 delta = center.subtract(from);
          double distance = delta.length();
          dir = safeNormalize(delta, safeNormalize(player.getLookAngle(), new Vec3(0.0, 0.0, 1.0)));
          // Distance is measured from the eye to the target's centre. done is set before onHit
          // runs, so onMiss stays silent even if onHit rejects the target.
          if (distance <= strictRange) {
            done[0] = true;
            onHit.accept(target);
            player.getPersistentData().putLong(NBT_Z_LAST_DASH_TICK, level.getGameTime());
            return;
          }
        }

        player.setSprinting(true);
        player.fallDistance = 0.0f;
        // Vertical speed is kept at 20% each step so the dash stays mostly level, and fall
        // distance is reset so a long dash deals no fall damage.
        player.setDeltaMovement(dir.x * Z_DASH_SPEED, player.getDeltaMovement().y * 0.20, dir.z * Z_DASH_SPEED);
        player.hurtMarked = true;
        spawnDashSmoke(level, player);
      });
    }

    // Runs one tick after the last step and calls onMiss only if no step reached strict range.
    KendoScheduler.runLater(level, Z_DASH_MAX_STEPS + 1, () -> {
      if (done[0] || onMiss == null) {
        return;
      }
      onMiss.run();
    });
  }

  // ======= G: Bankai rush =======

  private static CastResult castG(ServerPlayer player) {
    if (!canUseBankaiMove(player)) {
      return CastResult.FAIL;
    }
    CompoundTag tag = player.getPersistentData();
    // A G already running refuses a new cast before any target pick or cost.
    if (tag.getBooleanOr(NBT_G_ACTIVE, false)) {
      return CastResult.FAIL;
    }

    LivingEntity first = raypickTargetForward(player, G_TARGET_PICK_MAX, G_TARGET_PICK_RADIUS);
    if (!isValidTarget(player, first)) {
      sendActionBar(player, "No target in range.");
      return CastResult.FAIL;
    }
    if (!spendRei(player, COST_G, "Nozarashi G")) {
      return CastResult.FAIL;
    }

    ServerLevel level = player.level();
    UUID playerId = player.getUUID();
    UUID targetId = first.getUUID();

    // These flags and invulnerability stay on until clearBankaiGState runs, which every failure
    // branch and both timed cleanups reach.
    tag.putBoolean(NBT_G_ACTIVE, true);
    tag.putBoolean(NBT_BLOCK_ALL_MOVES, true);
    player.setInvulnerable(true);

    AbilityUtils.forceSwing(player);
    playNozarashiInhale(level, player);
    spawnBankaiStompVisuals(level, player);

    // Player and target are resolved by UUID after the 6-tick wind-up, so a player who logged out
    // or a target that despawned ends the move cleanly.
    KendoScheduler.runLater(level, G_PREP_TICKS, () -> {
      ServerPlayer p = resolvePlayer(level, playerId);
      LivingEntity target = resolveLiving(level, targetId);
      if (!isLiveBankaiGPlayer(level, p) || !isValidTarget(p, target)) {
        cleanupBankaiG(level, playerId);
        return;
      }
      dashBankaiGToTarget(level, p, targetId, () -> startBankaiGFinisher(level, playerId, targetId));
    });

    // The safety cleanup at 120 ticks runs after the slice chain's own cleanup; the chain starts
    // at most about 17 ticks after the cast and cleans up 80 ticks after that.
    KendoScheduler.runLater(level, G_SAFETY_CLEANUP_TICKS, () -> cleanupBankaiG(level, playerId));
    sendActionBar(player, "Nozarashi G began its Bankai rush.");
    return CastResult.success(CD_G);
  }

  private static void startBankaiGFinisher(ServerLevel level, UUID playerId, UUID targetId) {
    ServerPlayer player = resolvePlayer(level, playerId);
    LivingEntity target = resolveLiving(level, targetId);
    if (!isLiveBankaiGPlayer(level, player) || !isValidTarget(player, target)) {
      cleanupBankaiG(level, playerId);
      return;
    }

    // The initial hit is applied at once, and the slicing direction is taken then with its
    // vertical part removed. That one horizontal direction is used for all three arcs.
    sliceBankaiGInitial(level, player, target);
    Vec3 lookDir = safeNormalize(player.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
    Vec3 flatDir = safeNormalize(new Vec3(lookDir.x, 0.0, lookDir.z), new Vec3(0.0, 0.0, 1.0));
    // After 2 ticks the player is pinned above the target and the three-slice chain begins.
    KendoScheduler.runLater(level, 2, () -> {
      ServerPlayer p = resolvePlayer(level, playerId);
      LivingEntity t = resolveLiving(level, targetId);
      if (!isLiveBankaiGPlayer(level, p) || !isValidTarget(p, t)) {
        cleanupBankaiG(level, playerId);
        return;
      }
      hoverAboveTarget(level, p, t, G_HOVER_HEIGHT);
      playNozarashiImpact(level, t.position());
      chainBankaiGArcs(level, playerId, targetId, flatDir);
    });
  }

  private static void dashBankaiGToTarget(ServerLevel level, ServerPlayer player, UUID targetId, Runnable onArrive) {
    UUID playerId = player.getUUID();
    boolean[] done = new boolean[] { false };
    for (int i = 0; i < G_DASH_MAX_STEPS; i++) {
      KendoScheduler.runLater(level, i, () -> {
        ServerPlayer p = resolvePlayer(level, playerId);
        LivingEntity target = resolveLiving(level, targetId);
        // done is checked after resolving, so once the player has arrived the remaining steps do
        // nothing, even if the target has since died.
        if (done[0]) {
          return;
        }
        if (!isLiveBankaiGPlayer(level, p) || !isValidTarget(p, target)) {
          cleanupBankaiG(level, playerId);
          return;
        }

        Vec3 from = p.getEyePosition(1.0f);
        Vec3 to = centerOf(target);
        Vec3 delta = to.subtract(from);
        double distance = delta.length();
        Vec3 dir = safeNormalize(delta, safeNormalize(p.getLookAngle(), new Vec3(0.0, 0.0, 1.0)));
        // Within 2.4 blocks of the target's centre the player stops dead and the finisher starts
        // on the same tick.
        if (distance <= G_FIRST_HIT_RANGE) {
          done[0] = true;
          p.setDeltaMovement(Vec3.ZERO);
          p.hurtMarked = true;
          onArrive.run();
          return;
        }

        p.setSprinting(true);
        p.fallDistance = 0.0f;
        // Vertical speed is fixed at 0.02 each step, which keeps the dash flat instead of carrying
        // any fall.
        p.setDeltaMovement(dir.x * G_DASH_SPEED, 0.02, dir.z * G_DASH_SPEED);
        p.hurtMarked = true;
        spawnBankaiPathDebris(level, p);
      });
    }
    // If 8 steps do not reach the target, the player is teleported 1.6 blocks short of it. From
    // (0,64,0) towards a target at (10,64,0), dir is (1,0,0) and the player lands at (8.4,64,0).
    KendoScheduler.runLater(level, G_DASH_MAX_STEPS + 1, () -> {
      if (done[0]) {
        return;
      }
      ServerPlayer p = resolvePlayer(level, playerId);
      LivingEntity target = resolveLiving(level, targetId);
      if (!isLiveBankaiGPlayer(level, p) || !isValidTarget(p, target)) {
        cleanupBankaiG(level, playerId);
        return;
      }
      Vec3 toTarget = target.position().subtract(p.position());
      Vec3 dir = safeNormalize(toTarget, safeNormalize(p.getLookAngle(), new Vec3(0.0, 0.0, 1.0)));
      Vec3 desired = target.position().subtract(dir.scale(1.6));
      moveEntityTo(p, level, desired.x, desired.y, desired.z);
      done[0] = true;
      onArrive.run();
    });
  }

  private static void sliceBankaiGInitial(ServerLevel level, ServerPlayer player, LivingEntity target) {
    Vec3 center = centerOf(target);
    spawnBankaiEmberArc(level, center, 3.0, 28);
    playNozarashiImpact(level, target.position());
    level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, target.getX(), target.getY() + 0.2, target.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
    spawnBankaiRing(level, ParticleTypes.SWEEP_ATTACK, center, 3.2, 18);
    spawnBankaiRing(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, center, 3.2, 22);
    spawnBankaiRing(level, ParticleTypes.CRIT, center, 3.0, 14);
    // invulnerableTime is reset so the hit lands even if the target was just damaged, for example
    // during the dash.
    target.invulnerableTime = 0;
    target.hurtServer(level, player.damageSources().playerAttack(player), G_INITIAL_DAMAGE);
    // The target is hard-CC'd for 40 ticks and its motion is zeroed, which keeps it in place under
    // the hovering player.
    CombatControlService.applyHardCc(player, target, G_FREEZE_ON_HIT_TICKS, true, "nozarashi_bankai_g_freeze");
    target.setDeltaMovement(Vec3.ZERO);
    target.hurtMarked = true;
    target.fallDistance = 0.0f;
  }

  private static void chainBankaiGArcs(ServerLevel level, UUID playerId, UUID targetId, Vec3 initialDir) {
    // The cast tick is taken once so all three arcs share it in their terrain-cut seeds; the slice
    // index is added to it.
    long cast = level.getGameTime();
    for (int i = 0; i < G_BIG_SLICE_COUNT; i++) {
      int index = i;
      // Slices run at delays 0, 20 and 40. Each re-resolves player and target and ends the whole
      // move if either is no longer valid.
      KendoScheduler.runLater(level, i * G_BIG_SLICE_SPACING, () -> {
        ServerPlayer p = resolvePlayer(level, playerId);
        LivingEntity target = resolveLiving(level, targetId);
        if (!isLiveBankaiGPlayer(level, p) || !isValidTarget(p, target)) {
          cleanupBankaiG(level, playerId);
          return;
        }

        hoverAboveTarget(level, p, target, G_HOVER_HEIGHT);
        double baseY = target.getY() + G_HOVER_HEIGHT;
        // Each slash raises the player 2 blocks above the hover height, which is 4 above the
        // target's feet, and the task below brings them back to 2 above after 6 ticks.
        moveEntityTo(p, level, p.getX(), baseY + G_NUDGE_UP_PER_SLASH, p.getZ());
        p.setNoGravity(true);
        p.setDeltaMovement(Vec3.ZERO);
        p.hurtMarked = true;
        KendoScheduler.runLater(level, G_NUDGE_RETURN_TICKS, () -> {
          ServerPlayer n = resolvePlayer(level, playerId);
          LivingEntity t = resolveLiving(level, targetId);
          if (!isLiveBankaiGPlayer(level, n) || !isValidTarget(n, t)) {
            return;
          }
          hoverAboveTarget(level, n, t, G_HOVER_HEIGHT);
        });

        Vec3 dir = safeNormalize(initialDir, new Vec3(0.0, 0.0, 1.0));
        // right is the horizontal perpendicular of dir, rotated 90° from it; if dir had no
        // horizontal part it falls back to +X.
        Vec3 right = safeNormalize(new Vec3(-dir.z, 0.0, dir.x), new Vec3(1.0, 0.0, 0.0));
        Vec3 center = target.position();
        // The arc is centred 1.4 blocks ahead of the player at the target's foot height plus 0.25.
        Vec3 arcCenter = new Vec3(p.getX() + dir.x * 1.4, center.y + 0.25, p.getZ() + dir.z * 1.4);

        spawnSingleBankaiGArc(level, arcCenter, dir, right);
        // Damage uses the target's feet as the box centre, so the main target and anyone within 12
        // blocks sideways and 2 vertically is hit on each slice.
        applyBankaiGArcDamage(level, p, center);
        cutBankaiGArc(level, p, cast, index, arcCenter, dir, right, center);
        // The last slice (index 2) gets the impact sound and a larger debris burst; the earlier
        // ones get a slice sound.
        if (index == G_BIG_SLICE_COUNT - 1) {
          playNozarashiImpact(level, center);
          spawnBankaiDebrisBlast(level, center.add(0.0, 0.2, 0.0), 24);
        } else {
          playNozarashiSlice(level, p.position());
        }
      });
    }

    // Cleanup runs 80 ticks after the chain starts, which is 20 ticks after the last slice.
    KendoScheduler.runLater(level, G_BIG_SLICE_COUNT * G_BIG_SLICE_SPACING + 20,
        () -> cleanupBankaiG(level, playerId));
  }

  // ======= Shared helpers =======

  // Target must be within range and inside a 45 degree cone of the player's view.
  private static boolean coneAndRangeCheck(ServerPlayer player, LivingEntity target, double range) {
    // Multi-part entities are tested with the shared cone helper from the eye position, because
    // their centre alone may not reflect where they are hit.
    if (CombatGeometry.multipart(target)) {
      return KendoHitGeometry.cone(target, player.getEyePosition(),
          safeNormalize(player.getLookAngle(), new Vec3(0.0, 0.0, 1.0)), range, Z_VIEW_CONE_COS);
    }
    Vec3 look = safeNormalize(player.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
    Vec3 to = centerOf(target).subtract(player.getEyePosition(1.0f));
    if (to.length() > range) {
      return false;
    }
    // If the target's centre coincides with the eye, to falls back to look itself, so the dot is 1
    // and the check passes.
    return look.dot(safeNormalize(to, look)) >= Z_VIEW_CONE_COS;
  }

  private static boolean canUseShikaiMove(ServerPlayer player) {
    // Every refusal before the weapon check returns silently; only a missing unlock or sword sends
    // a message.
    if (player == null || !(player.level() instanceof ServerLevel) || player.level().isClientSide()) {
      return false;
    }
    if (NozarashiBankaiServer.isMovesBlocked(player)) {
      return false;
    }
    if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) {
      return false;
    }
    if (!NozarashiUtils.hasShikaiUnlocked(player) || !NozarashiUtils.isHoldingNozarashi(player)) {
      sendActionBar(player, "Nozarashi Shikai must be drawn.");
      return false;
    }
    return true;
  }

  private static boolean canUseBankaiMove(ServerPlayer player) {
    if (!canUseShikaiMove(player)) {
      return false;
    }
    // Bankai moves need all shikai conditions plus a Bankai unlock, an active Bankai and the
    // Bankai weapon in hand.
    if (!NozarashiUtils.hasBankaiUnlocked(player)
        || !NozarashiBankaiServer.isActive(player)
        || !NozarashiUtils.isHoldingNozarashiBankai(player)) {
      sendActionBar(player, "Nozarashi Bankai is not active.");
      return false;
    }
    return true;
  }

  /**
   * On a shortfall the player is told the cost, for example "Nozarashi G needs 30 Reiryoku."; the
   * cast then fails with no cooldown.
   */
  private static boolean spendRei(ServerPlayer player, double amount, String label) {
    if (AbilityUtils.spendRei(player, amount)) {
      return true;
    }
    sendActionBar(player, label + " needs " + (int) amount + " Reiryoku.");
    return false;
  }

  private static void resetIfStuck(ServerPlayer player) {
    player.setNoGravity(false);
    player.removeEffect(MobEffects.SLOWNESS);
    player.removeEffect(MobEffects.MINING_FATIGUE);
  }

  private static LivingEntity raypickTargetForward(ServerPlayer player, double range, double lateralTolerance) {
    ServerLevel level = player.level();
    Vec3 eye = player.getEyePosition(1.0f);
    Vec3 look = safeNormalize(player.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
    Vec3 end = eye.add(look.scale(range));
    // The box from eye to ray end, grown by the tolerance on every side, is only a coarse filter;
    // the projection tests below do the exact selection.
    AABB sweep = new AABB(eye, end).inflate(lateralTolerance, lateralTolerance, lateralTolerance);

    LivingEntity best = null;
    double bestDistance = Double.MAX_VALUE;
    for (LivingEntity target : CombatGeometry.livingEntities(level, player, sweep, living -> isValidTarget(player, living))) {
      // Multi-part entities use the point where the ray clips them, and are skipped if it misses;
      // other entities use their body centre.
      Vec3 center = CombatGeometry.multipart(target)
          ? CombatGeometry.clip(target, eye, end, lateralTolerance).orElse(null) : centerOf(target);
      if (center == null) {
        continue;
      }
      // forward is the distance along the ray, and targets behind the eye or beyond the range are
      // dropped. For example, a centre 5 blocks ahead and 0.4 to the side passes a 0.5 tolerance.
      double forward = center.subtract(eye).dot(look);
      if (forward < 0.0 || forward > range) {
        continue;
      }
      Vec3 closestPoint = eye.add(look.scale(forward));
      if (center.distanceTo(closestPoint) > lateralTolerance) {
        continue;
      }

      // Any solid block between the eye and the aim point rejects the candidate, so targets behind
      // walls cannot be picked.
      BlockHitResult block = level.clip(new ClipContext(eye, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
      if (block.getType() != HitResult.Type.MISS) {
        continue;
      }
      // The nearest candidate along the ray wins, not the one closest to the crosshair.
      if (forward < bestDistance) {
        bestDistance = forward;
        best = target;
      }
    }
    return best;
  }

  private static void startDragFront(ServerLevel level, ServerPlayer player, LivingEntity target, int durationTicks) {
    UUID targetId = target.getUUID();
    for (int i = 0; i < durationTicks; i++) {
      KendoScheduler.runLater(level, i, () -> {
        LivingEntity freshTarget = resolveLiving(level, targetId);
        if (freshTarget == null || !freshTarget.isAlive() || !player.isAlive()) {
          return;
        }
        Vec3 look = safeNormalize(player.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
        // The pull point is 1.5 blocks ahead of the player along the look, at the target's half
        // height, and is recomputed every tick so the target follows the player's aim.
        Vec3 desired = player.position().add(look.scale(1.5)).add(0.0, freshTarget.getBbHeight() * 0.5, 0.0);
        Vec3 current = centerOf(freshTarget);
        Vec3 delta = desired.subtract(current);
        // Velocity is 60% of the horizontal gap each tick, so a 2-block gap gives 1.2 blocks per
        // tick. A small fixed upward speed of 0.05 keeps the target off the ground.
        freshTarget.setDeltaMovement(delta.x * 0.60, 0.05, delta.z * 0.60);
        freshTarget.hurtMarked = true;
        freshTarget.fallDistance = 0.0f;
        player.fallDistance = 0.0f;
        level.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, freshTarget.getX(), freshTarget.getY() + 0.2,
            freshTarget.getZ(), 1, 0.1, 0.02, 0.1, 0.01);
      });
    }
  }

  private static void freezeLift(ServerLevel level, LivingEntity living, int liftBlocks, int freezeTicks) {
    Vec3 pos = living.position();
    // The entity is teleported straight up by liftBlocks before gravity is switched off, so it
    // hangs at the new height.
    moveEntityTo(living, level, pos.x, pos.y + liftBlocks, pos.z);
    living.setNoGravity(true);
    living.setDeltaMovement(Vec3.ZERO);
    living.hurtMarked = true;
    living.fallDistance = 0.0f;
    CombatControlService.applyHardCc(living, freezeTicks, true, "nozarashi_shikai_z_lift_freeze");

    UUID livingId = living.getUUID();
    // Velocity and fall distance are zeroed every tick of the freeze, so knockback or other pushes
    // cannot move the entity.
    for (int i = 0; i < freezeTicks; i++) {
      KendoScheduler.runLater(level, i, () -> {
        LivingEntity fresh = resolveLiving(level, livingId);
        if (fresh == null) {
          return;
        }
        fresh.setDeltaMovement(Vec3.ZERO);
        fresh.hurtMarked = true;
        fresh.fallDistance = 0.0f;
      });
    }

    // Gravity is restored on the tick the freeze ends, and the entity is looked up again in case
    // the old reference is stale.
    KendoScheduler.runLater(level, freezeTicks, () -> {
      LivingEntity fresh = resolveLiving(level, livingId);
      if (fresh != null) {
        fresh.setNoGravity(false);
      }
    });
  }

  private static void flingFromPlayer(ServerLevel level, ServerPlayer player, LivingEntity target, double blocks) {
    Vec3 dir = target.position().subtract(player.position());
    // If the target sits within 0.001 blocks of the player, it is flung behind the player,
    // opposite the look.
    if (dir.lengthSqr() < 1.0E-6) {
      dir = safeNormalize(player.getLookAngle(), new Vec3(0.0, 0.0, 1.0)).scale(-1.0);
    } else {
      dir = dir.normalize();
    }
    Vec3 pos = target.position();
    target.setNoGravity(false);
    // dir is a normalised 3D vector, so any height difference shortens the horizontal move. A
    // direction of (0.6,0,0.8) moves the target 24 blocks in x and 32 in z.
    moveEntityTo(target, level, pos.x + dir.x * blocks, pos.y + 0.5, pos.z + dir.z * blocks);
    target.setDeltaMovement(dir.x * 0.80, 0.20, dir.z * 0.80);
    target.hurtMarked = true;
    target.fallDistance = 0.0f;
    spawnShockwave(level, player.position().add(0.0, 0.05, 0.0));
  }

  private static void teleportToTarget(ServerLevel level, ServerPlayer player, LivingEntity target) {
    Vec3 pos = target.position();
    // The player lands on the target's feet and keeps their current facing.
    player.teleportTo(level, pos.x, pos.y, pos.z, Set.of(), player.getYRot(), player.getXRot(), false);
    player.fallDistance = 0.0f;
  }

  private static void finalStrike(ServerLevel level, ServerPlayer player, LivingEntity target) {
    target.hurtServer(level, player.damageSources().playerAttack(player), Z_FINISH_DAMAGE);
    level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.GENERIC_EXPLODE.value(),
        SoundSource.PLAYERS, 0.9f, 1.0f);
    // The terrain impact seed is the game time times 64; cutBankaiGArc uses the same scheme with
    // the slice index added.
    MoveDestruction.impact(level, player, "nozarashi_final", level.getGameTime() * 64L,
        target.position().add(0.0, 0.5, 0.0), 2.5, 2);

    level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, target.getX(), target.getY() + 0.5, target.getZ(), 1,
        0, 0, 0, 0);
    // Twelve bursts placed 30° apart on a 1-block circle around the target.
    for (int i = 0; i < 12; i++) {
      double angle = 2.0 * Math.PI * i / 12.0;
      double x = target.getX() + Math.cos(angle);
      double z = target.getZ() + Math.sin(angle);
      level.sendParticles(ParticleTypes.EXPLOSION, x, target.getY() + 0.2, z, 1, 0.02, 0.02, 0.02, 0.0);
      level.sendParticles(ParticleTypes.SWEEP_ATTACK, x, target.getY() + 0.2, z, 1, 0, 0, 0, 0);
    }
  }

  private static void spawnShockwave(ServerLevel level, Vec3 center) {
    level.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8f, 1.2f);
    // Three rings of 24 points at radii 0.8, 1.4 and 2.0 blocks.
    for (int ring = 0; ring < 3; ring++) {
      double radius = 0.8 + ring * 0.6;
      int points = 24;
      for (int i = 0; i < points; i++) {
        double angle = 2.0 * Math.PI * i / points;
        double x = center.x + Math.cos(angle) * radius;
        double z = center.z + Math.sin(angle) * radius;
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, x, center.y, z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.POOF, x, center.y, z, 1, 0.02, 0.01, 0.02, 0.0);
      }
    }
  }

  private static void spawnDashSmoke(ServerLevel level, ServerPlayer player) {
    Vec3 vel = player.getDeltaMovement();
    // Smoke is placed a quarter of the velocity behind the player so it trails the dash.
    level.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, player.getX() - vel.x * 0.25,
        player.getY() + 0.05, player.getZ() - vel.z * 0.25, 1, 0.15, 0.01, 0.15, 0.01);
  }

  private static void spawnBankaiStompVisuals(ServerLevel level, ServerPlayer player) {
    Vec3 center = player.position().add(0.0, 0.05, 0.0);
    // Ground rings at radii 3.4, 5.0 and 6.6 with 20, 28 and 36 points.
    for (int ring = 0; ring < 3; ring++) {
      double radius = 3.4 + ring * 1.6;
      spawnBankaiRing(level, BleachParticleTypes.YELLOW_ACCENT_GROUND, center, radius, 20 + ring * 8);
    }
    // Forty-eight smoke puffs on a 0.45-block circle, each with an offset pointing away from the
    // centre.
    for (int i = 0; i < 48; i++) {
      double angle = 2.0 * Math.PI * i / 48.0;
      double rx = Math.cos(angle);
      double rz = Math.sin(angle);
      double dx = player.getX() + rx * 0.45;
      double dz = player.getZ() + rz * 0.45;
      level.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, dx, player.getY() + 0.10, dz,
          1, rx * 0.02, 0.01, rz * 0.02, 0.03);
    }
    spawnBankaiDebrisBlast(level, player.position().add(0.0, 0.2, 0.0), 18);
  }

  private static void spawnBankaiPathDebris(ServerLevel level, ServerPlayer player) {
    for (int i = 0; i < 2; i++) {
      level.sendParticles(BleachParticleTypes.YELLOW_ACCENT_GROUND,
          player.getX() + (level.getRandom().nextDouble() - 0.5) * 0.6, player.getY() + 0.05,
          player.getZ() + (level.getRandom().nextDouble() - 0.5) * 0.6, 1, 0.08, 0.01, 0.08, 0.02);
      level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
          player.getX() + (level.getRandom().nextDouble() - 0.5) * 0.6, player.getY() + 0.06,
          player.getZ() + (level.getRandom().nextDouble() - 0.5) * 0.6, 1, 0.02, 0.01, 0.02, 0.01);
    }
  }

  private static void hoverAboveTarget(ServerLevel level, ServerPlayer player, LivingEntity target, double hoverHeight) {
    // Moves the player to the target's x and z at hoverHeight above its feet and holds them there
    // with gravity off; gravity stays off until clearBankaiGState or another reset.
    moveEntityTo(player, level, target.getX(), target.getY() + hoverHeight, target.getZ());
    player.setNoGravity(true);
    player.setDeltaMovement(Vec3.ZERO);
    player.hurtMarked = true;
    player.fallDistance = 0.0f;
  }

  private static void spawnSingleBankaiGArc(ServerLevel level, Vec3 center, Vec3 forwardDir, Vec3 rightDir) {
    Vec3 forward = safeNormalize(forwardDir, new Vec3(0.0, 0.0, 1.0));
    Vec3 right = safeNormalize(rightDir, new Vec3(1.0, 0.0, 0.0));
    // The sweep runs from -65° to +65°. At 0° the point lies 8 blocks along right from the centre,
    // and at ±65° it lies about 3.4 along right and ±7.25 along forward.
    double half = Math.toRadians(G_ARC_DEGREES * 0.5);
    for (int i = 0; i < G_ARC_POINTS; i++) {
      double t = i / (double) (G_ARC_POINTS - 1);
      double a = -half + (2.0 * half * t);
      Vec3 base = center
          .add(right.scale(Math.cos(a) * G_ARC_RADIUS))
          .add(forward.scale(Math.sin(a) * G_ARC_RADIUS));
      // The thickness axis is forward rotated 90° horizontally, which is the same direction as
      // right, so the random spread thickens the arc along that axis.
      Vec3 thicknessAxis = new Vec3(-forward.z, 0.0, forward.x);

      for (int r = 0; r < G_ARC_THICKNESS_PARTICLES; r++) {
        double offset = (level.getRandom().nextDouble() * 2.0 - 1.0) * G_ARC_THICKNESS;
        double jx = (level.getRandom().nextDouble() - 0.5) * G_ARC_JITTER;
        double jz = (level.getRandom().nextDouble() - 0.5) * G_ARC_JITTER;
        double x = base.x + thicknessAxis.x * offset + jx;
        double y = center.y;
        double z = base.z + thicknessAxis.z * offset + jz;

        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
        if (((i + r) % 2) == 0) {
          level.sendParticles(BleachParticleTypes.YELLOWAURA_2, x, y + 0.01, z, 1, 0.01, 0.01, 0.01, 0.0);
        } else {
          level.sendParticles(BleachParticleTypes.YELLOWAURA_3, x, y - 0.01, z, 1, 0.01, 0.01, 0.01, 0.0);
        }
        // A sweep mark is added on the first particle of points 0, 22, 44, 66, 88 and 110.
        if (i % 22 == 0 && r == 0) {
          level.sendParticles(ParticleTypes.SWEEP_ATTACK, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
        }
      }
    }
  }

  private static void applyBankaiGArcDamage(ServerLevel level, ServerPlayer player, Vec3 center) {
    // The box is built around a fixed point rather than inflated from an entity, so its size does
    // not depend on the target's hitbox.
    AABB area = new AABB(center.x - G_BIG_SLICE_RADIUS, center.y - 2.0, center.z - G_BIG_SLICE_RADIUS,
        center.x + G_BIG_SLICE_RADIUS, center.y + 2.0, center.z + G_BIG_SLICE_RADIUS);
    for (LivingEntity target : CombatGeometry.livingEntities(level, player, area, living -> isValidTarget(player, living))) {
      // invulnerableTime is reset so each of the three slices lands even though they come 20 ticks
      // apart or follow other hits.
      target.invulnerableTime = 0;
      target.hurtServer(level, player.damageSources().playerAttack(player), G_BIG_SLICE_DAMAGE);
      target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 2, false, false, true), player);
      level.sendParticles(BleachParticleTypes.YELLOWPARTICLE, target.getX(), target.getY() + target.getBbHeight() * 0.5,
          target.getZ(), 8, 0.3, 0.3, 0.3, 0.02);
    }
  }

  private static void cutBankaiGArc(ServerLevel level, ServerPlayer player, long cast, int index,
                                    Vec3 center, Vec3 forward, Vec3 right, Vec3 targetCenter) {
    Vec3 dir = safeNormalize(forward, new Vec3(0.0, 0.0, 1.0));
    Vec3 rightDir = safeNormalize(right, new Vec3(1.0, 0.0, 0.0));
    double half = Math.toRadians(G_ARC_DEGREES * 0.5);
    MoveDestruction.Trail trail = new MoveDestruction.Trail();
    // Eleven points follow the same curve as the drawn arc, so the terrain cut follows what the
    // player sees.
    for (int i = 0; i <= G_ARC_CUT_STEPS; i++) {
      double t = i / (double) G_ARC_CUT_STEPS;
      double a = -half + (2.0 * half * t);
      Vec3 point = center
          .add(rightDir.scale(Math.cos(a) * G_ARC_RADIUS))
          .add(dir.scale(Math.sin(a) * G_ARC_RADIUS));
      trail.follow(level, player, "nozarashi_g_arc", cast * 64L + index, point, 2.5, G_ARC_CUT_WIDTH, 1);
    }
    // Only the final slice adds a burst at the target, using the seed without an index.
    if (index == G_BIG_SLICE_COUNT - 1) {
      MoveDestruction.impact(level, player, "nozarashi_g_burst", cast * 64L, targetCenter.add(0.0, 0.2, 0.0),
          3.0, 2);
    }
  }

  private static void spawnBankaiEmberArc(ServerLevel level, Vec3 center, double radius, int points) {
    // The ember arc spans ±0.65π (±117°) around the centre, with smoke on every third point.
    double start = -Math.PI * 0.65;
    double end = Math.PI * 0.65;
    for (int i = 0; i < points; i++) {
      double t = (double) i / (points - 1);
      double angle = start + (end - start) * t;
      double x = center.x + Math.cos(angle) * radius;
      double z = center.z + Math.sin(angle) * radius;
      level.sendParticles(ParticleTypes.FLAME, x, center.y, z, 1, 0.01, 0.01, 0.01, 0.01);
      if (i % 3 == 0) {
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, center.y + 0.05, z, 1, 0.01, 0.0, 0.01, 0.01);
      }
    }
  }

  private static void spawnBankaiDebrisBlast(ServerLevel level, Vec3 center, int particles) {
    for (int i = 0; i < particles; i++) {
      // All particles start at the centre; their offsets point outward in a horizontal circle with
      // a fixed upward part.
      double angle = 2.0 * Math.PI * i / particles;
      double x = Math.cos(angle) * 0.15;
      double z = Math.sin(angle) * 0.15;
      level.sendParticles(ParticleTypes.POOF, center.x, center.y, center.z, 1, x, 0.30, z, 0.06);
      if (i % 2 == 0) {
        level.sendParticles(BleachParticleTypes.YELLOW_ACCENT_GROUND, center.x, center.y, center.z, 1, x * 0.8, 0.18, z * 0.8, 0.04);
      }
    }
  }

  private static void spawnBankaiRing(ServerLevel level, ParticleOptions particle,
                                      Vec3 center, double radius, int points) {
    for (int i = 0; i < points; i++) {
      double angle = 2.0 * Math.PI * i / points;
      double x = center.x + Math.cos(angle) * radius;
      double z = center.z + Math.sin(angle) * radius;
      level.sendParticles(particle, x, center.y, z, 1, 0.0, 0.0, 0.0, 0.0);
    }
  }

  private static void playNozarashiInhale(ServerLevel level, ServerPlayer player) {
    // Each sound helper uses the custom sound when it is registered and otherwise falls back to a
    // vanilla one.
    if (BleachSounds.NOZARASHI_G_INHALE.isBound()) {
      level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.NOZARASHI_G_INHALE.get(),
          SoundSource.PLAYERS, 1.0f, 1.0f);
    } else {
      level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_STRONG,
          SoundSource.PLAYERS, 0.8f, 0.7f);
    }
  }

  private static void playNozarashiImpact(ServerLevel level, Vec3 pos) {
    if (BleachSounds.NOZARASHI_G_IMPACT.isBound()) {
      level.playSound(null, pos.x, pos.y, pos.z, BleachSounds.NOZARASHI_G_IMPACT.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    } else {
      level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.95f, 0.9f);
    }
  }

  private static void playNozarashiSlice(ServerLevel level, Vec3 pos) {
    if (BleachSounds.SLICE.isBound()) {
      level.playSound(null, pos.x, pos.y, pos.z, BleachSounds.SLICE.get(), SoundSource.PLAYERS, 0.95f, 1.05f);
    } else {
      level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.9f, 1.05f);
    }
  }

  /**
   * The stored target is kept as a string; an empty or malformed UUID gives null instead of
   * throwing.
   */
  private static LivingEntity getStoredTarget(ServerLevel level, CompoundTag tag) {
    String raw = tag.getStringOr(NBT_Z_RECAST_TARGET, "");
    if (raw.isEmpty()) {
      return null;
    }
    try {
      return resolveLiving(level, UUID.fromString(raw));
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  /**
   * Looks up across the server's player list, so the caller still has to check the player's level.
   */
  private static ServerPlayer resolvePlayer(ServerLevel level, UUID playerId) {
    return playerId == null ? null : level.getServer().getPlayerList().getPlayer(playerId);
  }

  /**
   * Finds the entity only in the given level and returns null for anything that is not a
   * LivingEntity.
   */
  private static LivingEntity resolveLiving(ServerLevel level, UUID entityId) {
    Entity entity = entityId == null ? null : level.getEntity(entityId);
    return entity instanceof LivingEntity living ? living : null;
  }

  private static Vec3 centerOf(LivingEntity entity) {
    return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
  }

  /**
   * Vectors shorter than 0.001 (squared length below 1.0E-6) are replaced by the fallback, which
   * avoids dividing by zero when normalising.
   */
  private static Vec3 safeNormalize(Vec3 v, Vec3 fallback) {
    if (v == null || v.lengthSqr() < 1.0E-6) {
      return fallback == null ? Vec3.ZERO : fallback;
    }
    return v.normalize();
  }

  /**
   * Rejects self, dead or spectating entities, party members, allied entities and creative-mode
   * players; every damage, pick and CC path in this class filters through it.
   */
  private static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
    if (player == null || target == null || target == player || !target.isAlive() || target.isSpectator()) {
      return false;
    }
    if (PartyRelations.isSameParty(player, target) || player.isAlliedTo(target)) {
      return false;
    }
    return !(target instanceof ServerPlayer sp && sp.isCreative());
  }

  /**
   * Players are teleported with their current facing kept, while other entities use the plain
   * teleport; fall distance is cleared in both cases.
   */
  private static void moveEntityTo(LivingEntity living, ServerLevel level, double x, double y, double z) {
    if (living instanceof ServerPlayer sp) {
      sp.teleportTo(level, x, y, z, Set.of(), sp.getYRot(), sp.getXRot(), false);
    } else {
      living.teleportTo(x, y, z);
    }
    living.fallDistance = 0.0f;
  }

  /**
   * Removes only the window, target and used keys; the last-dash marker stays so older dashes keep
   * stopping.
   */
  private static void cleanupRecast(ServerPlayer player) {
    if (player == null) {
      return;
    }
    CompoundTag tag = player.getPersistentData();
    tag.remove(NBT_Z_RECAST_UNTIL);
    tag.remove(NBT_Z_RECAST_TARGET);
    tag.remove(NBT_Z_RECAST_CONSUMED);
  }

  /**
   * A G task continues only if the player is alive, in the same level and still flagged; clearing
   * the flag anywhere stops all later steps.
   */
  private static boolean isLiveBankaiGPlayer(ServerLevel level, ServerPlayer player) {
    return player != null && player.isAlive() && player.level() == level
        && player.getPersistentData().getBooleanOr(NBT_G_ACTIVE, false);
  }

  private static void cleanupBankaiG(ServerLevel level, UUID playerId) {
    clearBankaiGState(resolvePlayer(level, playerId));
  }

  /**
   * Undoes everything castG turns on, plus the hover's no-gravity and the dash's sprinting.
   */
  private static void clearBankaiGState(ServerPlayer player) {
    if (player == null) {
      return;
    }
    player.getPersistentData().remove(NBT_G_ACTIVE);
    player.getPersistentData().remove(NBT_BLOCK_ALL_MOVES);
    player.setInvulnerable(false);
    player.setNoGravity(false);
    player.setSprinting(false);
  }

  private static void sendActionBar(ServerPlayer player, String message) {
    if (player == null || message == null || message.isEmpty()) {
      return;
    }
    // The true flag sends the text to the action bar instead of chat.
    player.sendSystemMessage(Component.literal(message), true);
  }

  /**
   * Small lambdas that dashUntilStrictHit uses to re-resolve its target each step and to hand over
   * the hit.
   */
  @FunctionalInterface private interface TargetSupplier { LivingEntity get(); }
  @FunctionalInterface private interface TargetConsumer { void accept(LivingEntity target); }
}

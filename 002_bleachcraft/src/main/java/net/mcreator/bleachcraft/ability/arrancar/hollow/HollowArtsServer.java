/*
 * Runs the server side of the Hollow combat arts for players and NPCs. A cast from tryCast
 * (players) or useNpc (NPCs) is checked, paid for where needed and handed to start(), which adds a
 * Run to a shared static list, restricts the caster's controls, plays the animation clip and sends
 * a cast payload to tracking players. Each server tick, onServerTick advances every Run tick by
 * tick through the handler for its move; the handler fires at fixed beats, resolves hits and
 * terrain damage, sends aim and hit payloads, and plays sound cues read once from a bundled JSON
 * file. Cero Escalonado is a three-step chain kept per caster UUID in CHAINS, which the tick
 * handler either ends or advances. Hierro has no per-tick handler and instead lowers incoming
 * damage in the damage event while its Run is in its active window.
 */
package net.mcreator.bleachcraft.ability.arrancar.hollow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.kido.KidoDamageScaling;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.HollowArtsPayload;
import net.mcreator.bleachcraft.progression.adaptation.ArrancarAdaptationEffects;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jspecify.annotations.Nullable;

/**
 * Registers the static tick and damage handlers on the mod's event bus; all state lives in static
 * fields shared by every caster on the server.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowArtsServer {
  /**
   * Source of each Run's castId, starting at 1; the id goes into every cast, aim, hit and end
   * payload for that run.
   */
  private static final AtomicInteger CAST_IDS = new AtomicInteger(1);
  /**
   * Active casts. Runs leave this list through the tick loop's finished list, through
   * clearRuntimeState, clearNpc and interruptNpc, and are read by onIncomingDamage and
   * npcMoveActive.
   */
  private static final List<Run> RUNS = new ArrayList<>();
  /**
   * At most one Cero Escalonado chain per caster UUID; player and NPC chains share the map and are
   * told apart by Chain.npc.
   */
  private static final Map<UUID, Chain> CHAINS = new HashMap<>();
  /**
   * All-NaN vector sent as the cue target when a run has no aim point, such as Hierro.
   */
  private static final Vec3 NONE = new Vec3(Double.NaN, Double.NaN, Double.NaN);

  /**
   * Cooldown domain under which endChain starts the Escalonado slot cooldown.
   */
  public static final String DOMAIN = "arrancar_hotbar";
  /**
   * Used by npcSonidoLand: an NPC dashes this far past its target. A target 3 blocks away gives a
   * landing distance of 5.0.
   */
  static final double NPC_SONIDO_PAST = 2.0;
  /**
   * Lower bound for the NPC Sonido landing distance, applied before the 8.3 cap.
   */
  static final double NPC_SONIDO_MIN = 2.0;
  /**
   * Outcome of a player cast: whether it went off, the hotbar cooldown to apply and guard ticks
   * taken from the move's clip length. FAIL reports no cast with zero ticks.
   */
  public record CastResult(boolean cast, int cooldownTicks, int guardTicks) {
    static final CastResult FAIL = new CastResult(false, 0, 0);
  }

  /**
   * True only when the player's variables exist and their comma-separated unlocked list holds the
   * entry checked by csvContains.
   */
  public static boolean hasMastery(ServerPlayer player) {
    BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
    return v != null && csvContains(v.ArrancarKidoUnlocked, "spiritual_mastery");
  }

  /**
   * True from the first Escalonado step until endChain or a clear removes the entry, including the
   * gap between steps.
   */
  public static boolean chainOpen(ServerPlayer player) {
    return player != null && CHAINS.containsKey(player.getUUID());
  }

  /**
   * Dispatches a hotbar press by id. Most branches aim first and then spend Reiryoku, so a failed
   * spend returns FAIL before any Run exists. Sonido checks for room before spending. Escalonado
   * is handled in escalonado(). Any unknown id falls through to FAIL.
   */
  public static CastResult tryCast(ServerPlayer player, int slot, String id, boolean special) {
    if (player == null || !(player.level() instanceof ServerLevel level)) return CastResult.FAIL;
    boolean mastery = hasMastery(player);
    float yaw = player.getYRot();
    switch (id) {
      case "cero" -> {
        Aim aim = aim(player, 24.0, 0.694);
        if (!spend(player, HollowArtsMath.Move.CERO, "Cero")) return CastResult.FAIL;
        // The special Cero passes 4 as the cue value and sets wide, which enlarges the beam's hit
        // radius and terrain width in cero().
        Run run = start(player, HollowArtsMath.Move.CERO, yaw, aim.point, aim.entity, slot, special ? 4 : 0);
        run.wide = special;
        return new CastResult(true, HollowArtsBeats.playerCeroCooldownTicks(special, mastery),
            HollowArtsBeats.clipTicks(HollowArtsMath.Move.CERO));
      }
      case "bala" -> {
        Aim aim = aim(player, 24.0, 0.694);
        if (!spend(player, HollowArtsMath.Move.BALA, "Bala")) return CastResult.FAIL;
        start(player, HollowArtsMath.Move.BALA, yaw, aim.point, aim.entity, slot, 0);
        return new CastResult(true, HollowArtsBeats.cooldownTicks(id, false, mastery),
            HollowArtsBeats.clipTicks(HollowArtsMath.Move.BALA));
      }
      case "sonido_burst" -> {
        // Sonido walks the route first; an arrival less than one block from the start means the
        // way is blocked, so the cast is refused without taking Reiryoku.
        Vec3 arrival = sonidoArrival(level, player, yaw);
        if (arrival.distanceTo(player.position()) < 1.0) {
          sendActionBar(player, "No room to Sonido.");
          return CastResult.FAIL;
        }
        if (!spend(player, HollowArtsMath.Move.SONIDO, "Sonido")) return CastResult.FAIL;
        start(player, HollowArtsMath.Move.SONIDO, yaw, arrival, null, slot, 0);
        return new CastResult(true, HollowArtsBeats.cooldownTicks(id, false, mastery),
            HollowArtsBeats.clipTicks(HollowArtsMath.Move.SONIDO));
      }
      case "gran_rey_cero" -> {
        Aim aim = aim(player, 30.0, 0.694);
        if (!spend(player, HollowArtsMath.Move.GRAN_REY, "Gran Rey Cero")) return CastResult.FAIL;
        start(player, HollowArtsMath.Move.GRAN_REY, yaw, aim.point, aim.entity, slot, 0);
        return new CastResult(true, HollowArtsBeats.playerCooldownTicks(id, false, mastery),
            HollowArtsBeats.clipTicks(HollowArtsMath.Move.GRAN_REY));
      }
      case "cero_oscuras" -> {
        Aim aim = aim(player, 48.0, 0.4722222222222222);
        if (!spend(player, HollowArtsMath.Move.OSCURAS, "Cero Oscuras")) return CastResult.FAIL;
        start(player, HollowArtsMath.Move.OSCURAS, yaw, aim.point, aim.entity, slot, 0);
        return new CastResult(true, HollowArtsBeats.playerCooldownTicks(id, false, mastery),
            HollowArtsBeats.clipTicks(HollowArtsMath.Move.OSCURAS));
      }
      case "cero_escalonado" -> {
        // Escalonado spends on its own and reports a zero cooldown; the slot cooldown starts
        // later, in endChain.
        return escalonado(level, player, slot, mastery);
      }
      case "hierro_endurecer" -> {
        if (!spend(player, HollowArtsMath.Move.HIERRO, "Hierro")) return CastResult.FAIL;
        // Hierro has no aim point or target; 160 is forwarded as the cue value, and the damage
        // reduction is stored on the run for onIncomingDamage.
        Run run = start(player, HollowArtsMath.Move.HIERRO, yaw, null, null, slot, 160);
        run.reduction = HollowArtsBeats.hierroReduction(mastery);
        return new CastResult(true, HollowArtsBeats.cooldownTicks(id, false, mastery),
            HollowArtsBeats.clipTicks(HollowArtsMath.Move.HIERRO));
      }
      default -> {
      }
    }
    return CastResult.FAIL;
  }

  /**
   * Picks the chain step from the existing chain: no chain means step 1, and otherwise escalonStep
   * decides from the last step, whether it resolved and whether it hit. Step 0 refuses. Step 3
   * needs the recorded target alive within 24 blocks and free space to hover above it; if either
   * check fails the chain ends, which starts the cooldown. Steps 1 and 2 reset the chain to
   * unresolved with no target, so escalonShot can record the outcome at its landing beat.
   */
  private static CastResult escalonado(ServerLevel level, ServerPlayer player, int slot, boolean mastery) {
    Chain chain = CHAINS.get(player.getUUID());
    int step = chain == null ? 1 : HollowArtsBeats.escalonStep(chain.step, chain.resolved, chain.hitTarget != null);
    if (step == 0) return CastResult.FAIL;
    float yaw = player.getYRot();
    int guard = HollowArtsBeats.clipTicks(
        step == 1 ? HollowArtsMath.Move.ESCALON_1 : step == 2 ? HollowArtsMath.Move.ESCALON_2 : HollowArtsMath.Move.ESCALON_3);
    if (step == 3) {
      // chain is non-null here, because a missing chain always yields step 1.
      LivingEntity target = living(level, chain.hitTarget);
      if (target == null || target.distanceTo(player) > 24.0) {
        endChain(player, chain);
        sendActionBar(player, "The target is out of reach.");
        return CastResult.FAIL;
      }
      Vec3 feet = target.position();
      // Turns toward the target's feet first so the hover point is taken on the far side of that
      // heading.
      yaw = HollowArtsBeats.yawTo(player.position(), feet, yaw);
      Vec3 hover = HollowArtsBeats.escalonHover(feet, yaw);
      if (!ArrancarKendoKit.canOccupy(level, player, hover)) {
        endChain(player, chain);
        sendActionBar(player, "No room above the target.");
        return CastResult.FAIL;
      }
      if (!spend(player, HollowArtsMath.Move.ESCALON_3, "Cero Escalonado")) return CastResult.FAIL;
      Run run = start(player, HollowArtsMath.Move.ESCALON_3, yaw, feet, target, slot, 0);
      run.hover = hover;
      // The dive runs on its own Run, so the chain is closed at once and the slot cooldown starts
      // as the final step begins.
      chain.step = 3;
      endChain(player, chain);
      return new CastResult(true, 0, guard);
    }
    Aim aim = aim(player, 24.0, 0.694);
    HollowArtsMath.Move move = step == 1 ? HollowArtsMath.Move.ESCALON_1 : HollowArtsMath.Move.ESCALON_2;
    if (!spend(player, move, "Cero Escalonado")) return CastResult.FAIL;
    // A new chain fixes slot and mastery at step 1; endChain later uses that mastery value for the
    // cooldown length.
    if (chain == null) {
      chain = new Chain(slot, mastery);
      CHAINS.put(player.getUUID(), chain);
    }
    chain.step = step;
    chain.resolved = false;
    chain.hitTarget = null;
    chain.slot = slot;
    // Time of this press, which the lapse check in lapseChains measures from.
    chain.lastPress = level.getGameTime();
    start(player, move, yaw, aim.point, aim.entity, slot, 0);
    return new CastResult(true, 0, guard);
  }

  /**
   * State of one Cero Escalonado sequence between steps. The player constructor keeps slot and
   * mastery and leaves dimension null. The NPC constructor keeps the dimension so stepNpcChain can
   * find the level. nextAt stays -1 until an NPC step lands and schedules the next one.
   */
  private static final class Chain {
    int step;
    int slot;
    long lastPress;
    final boolean mastery;
    boolean resolved;
    UUID hitTarget;
    final boolean npc;
    final ResourceKey<Level> dimension;
    long nextAt = -1;

    Chain(int slot, boolean mastery) {
      this.slot = slot;
      this.mastery = mastery;
      this.npc = false;
      this.dimension = null;
    }

    Chain(ResourceKey<Level> dimension) {
      this.mastery = false;
      this.npc = true;
      this.dimension = dimension;
    }
  }

  /**
   * Removing first makes repeat calls harmless: only the call that actually removes the entry
   * starts a cooldown, and only players get one.
   */
  private static void endChain(LivingEntity caster, Chain chain) {
    if (CHAINS.remove(caster.getUUID()) == null) return;
    if (caster instanceof ServerPlayer player)
      BattleHotbarCooldownService.start(player, DOMAIN, chain.slot,
          HollowArtsBeats.playerCooldownTicks("cero_escalonado", false, chain.mastery));
  }

  /**
   * The action-bar message shows the cost cut to an int, so a cost of 35.7 reads as 35.
   */
  private static boolean spend(ServerPlayer player, HollowArtsMath.Move move, String name) {
    double cost = HollowArtsBeats.cost(move);
    if (AbilityUtils.spendRei(player, cost)) return true;
    sendActionBar(player, name + " needs " + (int) cost + " Reiryoku.");
    return false;
  }

  /**
   * One cast in progress. feet and yaw anchor the fist positions used for beam and shot origins.
   * done guards one-off beats. struck keeps the Oscuras beam to one hit per entity. The three-slot
   * arrays hold up to three projectiles, one per Bala shot. The Escalonado, dive, Hierro and NPC
   * fields are used only by their own moves.
   */
  private static final class Run {
    final UUID caster;
    final ResourceKey<Level> dimension;
    final int castId;
    final int slot;
    final HollowArtsMath.Move move;
    final long startTick;
    Vec3 feet;
    float yaw;
    Vec3 aim;
    UUID targetId;
    boolean aimed;
    /**
     * Starts at -1 so the first tick processed is 0.
     */
    int lastTick = -1;
    final Set<Integer> done = new HashSet<>();
    final Set<UUID> struck = new HashSet<>();
    boolean wide;
    final Vec3[] from = new Vec3[3];
    final Vec3[] dir = new Vec3[3];
    final double[] travel = new double[3];
    final boolean[] resolved = new boolean[3];
    double length;
    boolean metGround;
    LivingEntity stepHit;
    Vec3 stepDir;
    Vec3 hover;
    double reduction;
    /**
     * Set below any game time so the first Hierro hit always sends its cue.
     */
    long lastHierroHit = Long.MIN_VALUE;
    final boolean npc;
    UUID npcTarget;
    boolean cut;
    /**
     * Records that this run, not some other source, made the caster invulnerable, so only its own
     * grant is undone.
     */
    boolean invulnerable;

    Run(LivingEntity caster, HollowArtsMath.Move move, float yaw, Vec3 aim, LivingEntity target, int slot) {
      this.npc = !(caster instanceof ServerPlayer);
      this.caster = caster.getUUID();
      this.dimension = caster.level().dimension();
      this.castId = CAST_IDS.getAndIncrement();
      this.slot = slot;
      this.move = move;
      this.startTick = caster.level().getGameTime();
      this.feet = caster.position();
      this.yaw = yaw;
      this.aim = aim;
      this.targetId = target == null ? null : target.getUUID();
    }

    /**
     * Set.add returns false for a beat already seen, so each one-off action runs at most once per
     * run.
     */
    boolean once(int beat) {
      return done.add(beat);
    }

    /**
     * World position of a fist at beat t, taken from the run's current feet and yaw rather than
     * from the live entity.
     */
    Vec3 fist(double t, boolean right, double reach) {
      return HollowArtsBeats.fistWorld(move, t, right, reach, feet, yaw);
    }

    /**
     * Number of ticks before a move can report over. Hierro uses a fixed 171 ticks instead of its
     * clip length, and its damage window is set separately by hierroActive.
     */
    int length() {
      return switch (move) {
        case CERO -> HollowArtsBeats.clipTicks(HollowArtsMath.Move.CERO);
        case BALA -> HollowArtsBeats.clipTicks(HollowArtsMath.Move.BALA);
        case SONIDO -> HollowArtsBeats.clipTicks(HollowArtsMath.Move.SONIDO);
        case GRAN_REY -> HollowArtsBeats.clipTicks(HollowArtsMath.Move.GRAN_REY);
        case OSCURAS -> HollowArtsBeats.clipTicks(HollowArtsMath.Move.OSCURAS);
        case ESCALON_1 -> HollowArtsBeats.clipTicks(HollowArtsMath.Move.ESCALON_1);
        case ESCALON_2 -> HollowArtsBeats.clipTicks(HollowArtsMath.Move.ESCALON_2);
        case ESCALON_3 -> HollowArtsBeats.clipTicks(HollowArtsMath.Move.ESCALON_3);
        case HIERRO -> 171;
      };
    }
  }

  /**
   * Creates and registers the run, blocks other abilities for the clip's length and, except for
   * Sonido and Hierro, turns the caster to the cast yaw. It then applies the move's movement
   * control, plays the clip (NPCs locally, players through the network) and sends the cast payload
   * with target id -1 when there is no target. Despite its name, the first parameter may be any
   * LivingEntity.
   */
  private static Run start(LivingEntity player, HollowArtsMath.Move move, float yaw, Vec3 aim,
      LivingEntity target, int slot, int value) {
    Run run = new Run(player, move, yaw, aim, target, slot);
    RUNS.add(run);
    int clip = HollowArtsBeats.clipTicks(move);
    CombatControlService.lockAbilities(player, clip);
    if (move != HollowArtsMath.Move.SONIDO && move != HollowArtsMath.Move.HIERRO) face(player, yaw, clip);
    switch (move) {
      case HIERRO -> CasterControl.plant(player, 12, "hollow_hierro");
      // Aimed beams root only until their aim-fire beat, Bala roots NPCs only, and Gran Rey roots
      // for the whole clip.
      case CERO, OSCURAS, ESCALON_1, ESCALON_2 ->
          CasterControl.root(player, HollowArtsBeats.aimFire(move), "hollow_" + move.clip);
      case BALA -> {
        if (run.npc) CasterControl.root(player, clip, "hollow_" + move.clip);
      }
      case GRAN_REY -> CasterControl.root(player, clip, "hollow_" + move.clip);
      case ESCALON_3 -> {
        // The 22-tick movement lock matches the window in escalonDive during which the caster
        // hovers with gravity off.
        CombatControlService.lockMovement(player, player, 22, "hollow_escalonado");
        CasterControl.freeze(player, 0, 0);
        CasterControl.freeze(player, 32, 32);
      }
      case SONIDO -> CasterControl.freeze(player, 11, 0);
    }
    if (run.npc) KendoCaster.playClip(player, move.clip, clip);
    else BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, move.clip, clip, false, 1.0f);
    // A null aim is replaced by the NaN vector so the payload always carries a point.
    Vec3 cueTarget = aim == null ? NONE : aim;
    cue(player, HollowArtsPayload.cast(player.getId(), run.castId, move.ordinal(), run.startTick, run.feet,
        yaw, cueTarget, target == null ? -1 : target.getId(), value, rgb(player)));
    return run;
  }

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post event) {
    // Chains are handled before runs, so an NPC step started here is picked up by the run loop in
    // the same tick.
    if (!CHAINS.isEmpty()) lapseChains(event);
    if (RUNS.isEmpty()) return;
    List<Run> finished = new ArrayList<>();
    // Iterates over a copy because work inside the loop can remove runs from RUNS; the contains
    // check skips any run removed this way.
    for (Run run : new ArrayList<>(RUNS)) {
      if (!RUNS.contains(run)) continue;
      ServerLevel level = event.getServer().getLevel(run.dimension);
      LivingEntity caster = caster(event.getServer(), level, run);
      // Each run is processed inside its caster's instance context; the finally block restores the
      // previous one even on continue or exception.
      UUID instPrev = Instances.enter(Instances.instanceOf(caster));
      try {
      // A run whose level is gone, whose caster is missing or dead, or whose caster changed
      // dimension is aborted and dropped.
      if (level == null || caster == null || !caster.isAlive() || caster.level() != level) {
        abort(level, caster, run);
        finished.add(run);
        continue;
      }
      // Elapsed ticks since the cast. The loop below replays every tick from lastTick+1 up to now,
      // so beats are never skipped when ticks are missed.
      int now = (int) (level.getGameTime() - run.startTick);
      if (now <= run.lastTick) continue;
      // An NPC whose own move stopped while this clip is still running is either cut loose, if its
      // effect is already out, or aborted and dropped.
      if (run.npc && !run.cut && run.lastTick + 1 < HollowArtsBeats.clipTicks(run.move)
          && !npcLive(caster) && !cutNpc(level, caster, run)) {
        finished.add(run);
        continue;
      }
      try {
        boolean over = false;
        for (int t = Math.max(0, run.lastTick + 1);
            t <= now && !over && RUNS.contains(run); t++) {
          run.lastTick = t;
          if (run.npc && !run.cut) aimNpc(level, caster, run, t);
          over = switch (run.move) {
            // Hierro has no per-tick work; it only waits out its length while onIncomingDamage
            // does the rest.
            case HIERRO -> t >= run.length();
            case CERO -> cero(level, caster, run, t);
            case OSCURAS -> oscuras(level, caster, run, t);
            case ESCALON_1, ESCALON_2 -> escalonShot(level, caster, run, t);
            case BALA -> bala(level, caster, run, t);
            case GRAN_REY -> granRey(level, caster, run, t);
            case ESCALON_3 -> escalonDive(level, caster, run, t);
            case SONIDO -> sonido(level, caster, run, t);
          };
          // Sound cues and invulnerability windows are evaluated for every tick the loop replays,
          // after the move's handler.
          sounds(level, caster, run, t);
          iframes(caster, run, t);
        }
        if (over) {
          finish(caster, run);
          finished.add(run);
        }
      } catch (RuntimeException exception) {
        abort(level, caster, run);
        finished.add(run);
        BleachcraftMod.LOGGER.warn("Hollow Arts {} failed at tick {}", run.move, run.lastTick, exception);
      }
      } finally {
        Instances.exit(instPrev);
      }
    }
    // Finished runs are removed in one pass after iteration, outside the loop over the copy.
    RUNS.removeAll(finished);
  }

  /**
   * Walks a copy of CHAINS because endChain removes entries. NPC chains are driven by
   * stepNpcChain. A player chain is dropped without a cooldown when the player is offline, and
   * ended with a cooldown after a missed step or once escalonLapsed reports the time since the
   * last press has run out.
   */
  private static void lapseChains(ServerTickEvent.Post event) {
    for (Map.Entry<UUID, Chain> e : new ArrayList<>(CHAINS.entrySet())) {
      Chain chain = e.getValue();
      if (chain.npc) {
        stepNpcChain(event.getServer(), e.getKey(), chain);
        continue;
      }
      ServerPlayer player = event.getServer().getPlayerList().getPlayer(e.getKey());
      if (player == null) {
        CHAINS.remove(e.getKey());
        continue;
      }
      boolean missed = chain.step < 3 && chain.resolved && chain.hitTarget == null;
      if (!missed && !HollowArtsBeats.escalonLapsed(chain.lastPress, player.level().getGameTime())) continue;
      Instances.as(player, () -> endChain(player, chain));
    }
  }

  /**
   * Players are found by UUID across the whole server, so one who changed dimension is returned
   * and then aborted by the level check; NPCs are looked up only in the run's own level.
   */
  private static LivingEntity caster(MinecraftServer server, ServerLevel level, Run run) {
    if (!run.npc) return server.getPlayerList().getPlayer(run.caster);
    return level != null && level.getEntity(run.caster) instanceof LivingEntity e && !e.isRemoved() ? e : null;
  }

  /**
   * Tells clients the run ended, releases control effects, drops any NPC facing hold and undoes
   * invulnerability or no-gravity through finish. It does not touch RUNS; callers remove the run.
   */
  private static void abort(ServerLevel level, LivingEntity caster, Run run) {
    if (caster != null) {
      long tick = level != null ? level.getGameTime() : caster.level().getGameTime();
      cue(caster, HollowArtsPayload.end(caster.getId(), run.castId, run.move.ordinal(), tick));
      CasterControl.release(caster);
      if (run.npc) holdNpcFacing(caster, caster.getYRot(), 0);
      finish(caster, run);
    }
  }

  /**
   * Players only. Invulnerability is switched on when the move's window opens, but only if the
   * caster was not already invulnerable, so a grant from elsewhere is never cleared here.
   */
  private static void iframes(LivingEntity caster, Run run, int t) {
    if (run.npc) return;
    boolean on = HollowArtsBeats.invulnerableAt(run.move, t);
    if (on && !run.invulnerable && !caster.isInvulnerable()) {
      run.invulnerable = true;
      caster.setInvulnerable(true);
    } else if (!on && run.invulnerable) {
      run.invulnerable = false;
      caster.setInvulnerable(false);
    }
  }

  /**
   * Undoes what the run changed on the caster. After a dive, gravity is restored and fall distance
   * cleared so the drop from the hover point does no fall damage.
   */
  private static void finish(LivingEntity caster, Run run) {
    if (caster == null) return;
    if (run.invulnerable) {
      run.invulnerable = false;
      caster.setInvulnerable(false);
    }
    if (run.move == HollowArtsMath.Move.ESCALON_3) {
      caster.setNoGravity(false);
      caster.resetFallDistance();
    }
  }

  /**
   * Aims once at the move's fire beat; later calls are no-ops. A positive aimHold then plants the
   * caster for that many ticks.
   */
  private static void fire(LivingEntity caster, Run run) {
    if (run.aimed) return;
    run.aimed = true;
    aimNow(caster, run, HollowArtsBeats.aimFire(run.move));
    int hold = HollowArtsBeats.aimHold(run.move);
    if (hold > 0) CasterControl.plant(caster, hold, "hollow_" + run.move.clip);
  }

  /**
   * Re-aims at tick t. NPCs aim at their tracked target and turn toward it when locked on; players
   * keep their current yaw. A locked Cero aim is extended past the target to the first block or 24
   * blocks. The caster keeps the yaw for the rest of the clip (at least one tick), and an aim
   * payload stamped with startTick+t tells clients the new point.
   */
  private static void aimNow(LivingEntity caster, Run run, int t) {
    LivingEntity npcTarget = run.npc && caster.level() instanceof ServerLevel level
        ? living(level, run.npcTarget) : null;
    Aim aim = switch (run.move) {
      case BALA -> aim(caster, 24.0, 0.694, npcTarget);
      case GRAN_REY -> aim(caster, 30.0, 0.694, npcTarget);
      case OSCURAS -> aim(caster, 48.0, 0.4722222222222222, npcTarget);
      default -> aim(caster, 24.0, 0.694, npcTarget);
    };
    run.yaw = run.npc && aim.entity != null
        ? HollowArtsBeats.yawTo(caster.position(), aim.point, caster.getYRot()) : caster.getYRot();
    run.aim = aim.point;
    run.targetId = aim.entity == null ? null : aim.entity.getUUID();
    if (run.move == HollowArtsMath.Move.CERO && aim.entity != null && caster.level() instanceof ServerLevel level)
      run.aim = ceroThrough(level, caster, run.fist(14, true, 0.2), aim.point);
    face(caster, run.yaw, Math.max(1, HollowArtsBeats.clipTicks(run.move) - t));
    cue(caster, HollowArtsPayload.aim(caster.getId(), run.castId, run.move.ordinal(), run.startTick + t,
        run.feet, run.yaw, run.aim, aim.entity == null ? -1 : aim.entity.getId()));
  }

  /**
   * Fires at beat 14, follows the target from 15 to 39 and holds a terrain beam whose progress
   * runs 0 to 1 over those 25 ticks; at t=24 it is 10/25 = 0.4. Damage lands once per tick inside
   * ceroWindow: 12 from a player and 6 from an NPC, through a radius of 2.6 when wide and 0.65
   * otherwise.
   */
  private static boolean cero(ServerLevel level, LivingEntity caster, Run run, int t) {
    if (t == 14) fire(caster, run);
    int last = 39;
    if (t > 14 && t <= last) trackCero(level, caster, run, t);
    if (t >= 14 && t <= last) {
      Vec3 origin = run.fist(14, true, 0.2);
      Vec3 toAim = run.aim.subtract(origin);
      // An aim point on top of the fist has no direction, so the beam falls back to the run's
      // forward yaw.
      Vec3 dir = toAim.lengthSqr() < 1.0e-6 ? HollowArtsBeats.forward(run.yaw) : toAim.normalize();
      // startTick*64 gives the terrain effect a key that stays the same for the whole run.
      MoveDestruction.beamHold(level, caster, "hollow_cero", run.startTick * 64L,
          (double) (t - 14) / (last - 14),
          origin, dir, Math.max(1.0, toAim.length() + 1.0), run.wide ? 2.0 : 1.0,
          run.wide ? 4.5 : 2.5, run.wide ? 5.0 : 3.0);
    }
    if (HollowArtsBeats.ceroWindow(t) && run.once(t)) {
      Vec3 origin = run.fist(14, true, 0.2);
      Vec3 toAim = run.aim.subtract(origin);
      // The beam reaches one block past the aim point, at least 1 block, and stops at the first
      // solid block.
      double reach = Math.max(1.0, toAim.length() + 1.0);
      Vec3 dir = toAim.lengthSqr() < 1.0e-6 ? HollowArtsBeats.forward(run.yaw) : toAim.normalize();
      Vec3 end = blockEnd(level, caster, origin, origin.add(dir.scale(reach)));
      double radius = run.wide ? 2.6 : 0.65;
      float damage = caster instanceof ServerPlayer ? 12.0f : 6.0f;
      for (LivingEntity e : alongBeam(level, caster, origin, end, radius)) strike(level, caster, e, damage);
    }
    return t >= run.length();
  }

  /**
   * Extends a beam from origin through a point to 24 blocks or one block past it, whichever is
   * longer, clipped at blocks. A point 10 blocks away gives 24 blocks, and one 30 blocks away
   * gives 31.
   */
  private static Vec3 ceroThrough(ServerLevel level, LivingEntity caster, Vec3 origin, Vec3 through) {
    Vec3 way = through.subtract(origin);
    if (way.lengthSqr() < 1.0e-6) return through;
    return blockEnd(level, caster, origin, origin.add(
        way.normalize().scale(Math.max(24.0, way.length() + 1.0))));
  }

  /**
   * Players only. Moves the beam's aim onto the locked target's chest if it is within 24 blocks,
   * within CERO_TRACK_DEGREES of the current aim and in line of sight, and sends a new aim
   * payload.
   */
  private static void trackCero(ServerLevel level, LivingEntity caster, Run run, int t) {
    if (!(caster instanceof ServerPlayer) || run.targetId == null || run.aim == null) return;
    LivingEntity target = living(level, run.targetId);
    if (target == null || !valid(caster, target)) return;
    Vec3 origin = run.fist(14, true, 0.2);
    Vec3 chest = CombatGeometry.multipart(target)
        ? CombatGeometry.aimPoint(target, origin)
        : target.position().add(0.0, target.getBbHeight() * 0.694, 0.0);
    Vec3 now = run.aim.subtract(origin);
    Vec3 next = chest.subtract(origin);
    if (now.lengthSqr() < 1.0e-6 || next.lengthSqr() < 1.0e-6) return;
    if (next.length() > 24.0) return;
    double cos = now.normalize().dot(next.normalize());
    if (cos < Math.cos(Math.toRadians(CERO_TRACK_DEGREES))) return;
    if (!CombatGeometry.visible(level, caster, origin, chest)) return;
    Vec3 aim = ceroThrough(level, caster, origin, chest);
    // Skip re-sending the aim when it barely moved.
    if (aim.distanceToSqr(run.aim) < 0.09) return;
    run.aim = aim;
    cue(caster, HollowArtsPayload.aim(caster.getId(), run.castId, run.move.ordinal(), run.startTick + t,
        run.feet, run.yaw, run.aim, target.getId()));
  }

  /**
   * Half-angle of the tracking cone: a target more than 20 degrees (cosine about 0.94) off the
   * current aim breaks tracking.
   */
  static final double CERO_TRACK_DEGREES = 20.0;

  /**
   * Each entry of BALA_FIRE fires one shot, re-aiming at that beat; BALA_FIRE must have at most
   * three entries to fit the three-slot arrays. A flying shot sweeps from its travel at t-1 to its
   * travel at t with radius 0.15 and resolves on the first entity or block, or at 24 blocks. The
   * move is over only after its clip ends and no shot is unfired or still in flight.
   */
  private static boolean bala(ServerLevel level, LivingEntity caster, Run run, int t) {
    boolean flying = false;
    for (int i = 0; i < HollowArtsBeats.BALA_FIRE.length; i++) {
      if (t == HollowArtsBeats.BALA_FIRE[i] && run.from[i] == null) {
        run.aimed = true;
        // Players are not rooted for Bala, so each shot is anchored to where they stand now.
        if (!run.npc) run.feet = caster.position();
        aimNow(caster, run, t);
        Vec3 from = run.fist(t, HollowArtsBeats.BALA_RIGHT[i], 0.0);
        Vec3 to = run.aim.subtract(from);
        run.from[i] = from;
        run.dir[i] = to.lengthSqr() < 1.0e-6 ? HollowArtsBeats.forward(run.yaw) : to.normalize();
      }
      if (run.from[i] == null || run.resolved[i]) {
        flying |= run.from[i] == null;
        continue;
      }
      // No sweep on the firing tick itself; travel starts on the next tick.
      if (t <= HollowArtsBeats.BALA_FIRE[i]) {
        flying = true;
        continue;
      }
      double a = HollowArtsBeats.balaTravel(HollowArtsBeats.BALA_FIRE[i], t - 1);
      double b = HollowArtsBeats.balaTravel(HollowArtsBeats.BALA_FIRE[i], t);
      Vec3 p0 = run.from[i].add(run.dir[i].scale(a));
      Vec3 p1 = run.from[i].add(run.dir[i].scale(b));
      Hit hit = firstHit(level, caster, p0, p1, 0.15, null);
      if (hit != null) {
        run.resolved[i] = true;
        if (hit.entity != null) {
          strike(level, caster, hit.entity, caster instanceof ServerPlayer ? 4.0f : 2.0f);
          shove(hit.entity, run.dir[i], 0.35);
        }
        cue(caster, HollowArtsPayload.hit(caster.getId(), run.castId, run.move.ordinal(),
            run.startTick + t, hit.point, hit.entity == null ? -1 : hit.entity.getId(), i));
        hitSound(level, run, hit.point);
      } else if (b >= 24.0) {
        run.resolved[i] = true;
      } else {
        flying = true;
      }
    }
    return t >= run.length() && !flying;
  }

  /**
   * Teleports at beat 4 to the stored arrival; if that spot is now blocked, the route is walked
   * again up to the planned distance for NPCs or 8.3 for players. Beats 6 to 11 then move the
   * caster forward by the tick-to-tick change of the sonidoForward curve. X_ROT and Y_ROT are
   * relative, so the teleport keeps the caster's view.
   */
  private static boolean sonido(ServerLevel level, LivingEntity caster, Run run, int t) {
    Vec3 fwd = HollowArtsBeats.forward(run.yaw);
    // Planned horizontal distance from the start to the arrival, used to scale the follow-through.
    double land = horizontalDistance(run.feet, run.aim);
    if (t == 4 && run.once(t)) {
      Vec3 to = run.aim;
      if (!ArrancarKendoKit.canOccupy(level, caster, to))
        to = sonidoArrival(level, caster, run.yaw, run.npc ? land : 8.3);
      caster.teleportTo(level, to.x, to.y, to.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0.0f, 0.0f, false);
      caster.setDeltaMovement(Vec3.ZERO);
      caster.resetFallDistance();
      caster.hurtMarked = true;
      if (caster instanceof ServerPlayer player) ArrancarAdaptationEffects.onSonido(player);
    } else if (t > 5 && t <= 11) {
      double step = HollowArtsBeats.sonidoForward(t, land) - HollowArtsBeats.sonidoForward(t - 1, land);
      if (step > 1.0e-6) {
        if (caster instanceof ServerPlayer player) RootMotionMover.move(player, fwd.scale(step), 0.6);
        else ArrancarKendoKit.move(caster, fwd.scale(step), 0.6);
      }
      caster.resetFallDistance();
    }
    return t >= run.length();
  }

  /**
   * Launches at beat 48. The shot advances 1 block per tick up to 30, sweeping with radius 1.0; at
   * t=60 it covers 11 to 12 blocks. When an entity is caught but its center lies past b (and short
   * of 30), the blast waits for a later tick; when the center lies past a, the blast point moves
   * onto the entity's center line. The blast hits everything within 5.5 blocks and damages
   * terrain.
   */
  private static boolean granRey(ServerLevel level, LivingEntity caster, Run run, int t) {
    if (t == 48 && run.from[0] == null) {
      fire(caster, run);
      Vec3 from = run.fist(t, true, 0.3);
      Vec3 to = run.aim.subtract(from);
      run.from[0] = from;
      run.dir[0] = to.lengthSqr() < 1.0e-6 ? HollowArtsBeats.forward(run.yaw) : to.normalize();
    }
    if (run.from[0] != null && !run.resolved[0] && t > 48) {
      double a = Math.min(30.0, (t - 1 - 48) * 20.0 / 20.0);
      double b = Math.min(30.0, (t - 48) * 20.0 / 20.0);
      Vec3 p0 = run.from[0].add(run.dir[0].scale(a));
      Vec3 p1 = run.from[0].add(run.dir[0].scale(b));
      Hit hit = firstHit(level, caster, p0, p1, 1.0, null);
      // A miss that reaches the 30-block cap detonates at the cap.
      Vec3 at = hit != null ? hit.point : b >= 30.0 ? p1 : null;
      if (hit != null && hit.entity != null) {
        double s = hit.entity.getBoundingBox().getCenter().subtract(run.from[0]).dot(run.dir[0]);
        if (s > b && s < 30.0) at = null;
        else if (s > a) at = run.from[0].add(run.dir[0].scale(s));
      }
      if (at != null) {
        run.resolved[0] = true;
        float damage = caster instanceof ServerPlayer ? 90.0f : 30.0f;
        for (LivingEntity e : around(level, caster, at, 5.5))
          strike(level, caster, e, damage);
        MoveDestruction.impact(level, caster, "hollow_gran_rey", run.startTick * 64L, at, 5.0, 3, 1);
        cue(caster, HollowArtsPayload.hit(caster.getId(), run.castId, run.move.ordinal(),
            run.startTick + t, at, hit == null || hit.entity == null ? -1 : hit.entity.getId(), 0));
        hitSound(level, run, at);
      }
    }
    // Over only after the clip ends and any launched shot has detonated.
    return t >= run.length() && (run.from[0] == null || run.resolved[0]);
  }

  /**
   * Launches at beat 64 and fixes the beam length by a 48-block block clip. From 64 to 90 the head
   * advances by oscurasFront, striking each entity along the beam once for 26. When the head
   * reaches the length, the run resolves: a ground hit adds an 8-damage splash within 3.8 blocks,
   * and the hit payload's last value is 1 for ground and 0 for open air.
   */
  private static boolean oscuras(ServerLevel level, LivingEntity caster, Run run, int t) {
    if (t == 64 && run.from[0] == null) {
      fire(caster, run);
      Vec3 from = run.fist(t, true, 0.36);
      Vec3 to = run.aim.subtract(from);
      Vec3 dir = to.lengthSqr() < 1.0e-6 ? HollowArtsBeats.forward(run.yaw) : to.normalize();
      Vec3 far = from.add(dir.scale(48.0));
      BlockHitResult block = level.clip(new ClipContext(from, far, ClipContext.Block.COLLIDER,
          ClipContext.Fluid.NONE, caster));
      run.from[0] = from;
      run.dir[0] = dir;
      run.metGround = block.getType() != HitResult.Type.MISS;
      run.length = run.metGround ? from.distanceTo(block.getLocation()) : 48.0;
    }
    if (run.from[0] != null && t >= 64 && t <= 90) {
      double front = HollowArtsBeats.oscurasFront(t, run.length);
      Vec3 head = run.from[0].add(run.dir[0].scale(front));
      for (LivingEntity e : alongBeam(level, caster, run.from[0], head, 1.3))
        if (run.struck.add(e.getUUID())) strike(level, caster, e, 26.0f);
      if (front >= run.length - 1.0e-6 && !run.resolved[0]) {
        run.resolved[0] = true;
        if (run.metGround) {
          Set<UUID> pooled = new HashSet<>();
          for (LivingEntity e : around(level, caster, head, 3.8))
            if (pooled.add(e.getUUID())) strike(level, caster, e, 8.0f);
          hitSound(level, run, head);
        }
        cue(caster, HollowArtsPayload.hit(caster.getId(), run.castId, run.move.ordinal(),
            run.startTick + t, head, -1, run.metGround ? 1 : 0));
      }
      if (run.metGround && front >= run.length - 1.0e-6) {
        // Tick the head reached its length. For a length of 30, ceil(30*20/75) = 8 gives 71, so
        // terrain progress at t=80 is 9/19.
        int arrived = 64 + (int) Math.ceil(run.length * 20.0 / 75.0) - 1;
        MoveDestruction.beamHold(level, caster, "hollow_oscuras", run.startTick * 64L,
            (double) (t - arrived) / Math.max(1, 90 - arrived),
            run.from[0], run.dir[0], run.length + 1.0, 1.5, 4.0, 6.0);
      }
    }
    return t >= run.length();
  }

  /**
   * Step 1 fires at beat 4 and lands at 5; step 2 fires at 5 and lands at 7. The fire beat takes
   * one hit-scan, capped at 26 blocks, and stores the struck entity and the flat direction. The
   * land beat deals the damage and records the outcome on the chain. A landed hit is then pushed
   * for 2 or 3 ticks, each tick taking an equal share of ESCALON_SHOVE.
   */
  private static boolean escalonShot(ServerLevel level, LivingEntity caster, Run run, int t) {
    boolean first = run.move == HollowArtsMath.Move.ESCALON_1;
    int fire = first ? 4 : 5;
    int land = first ? 5 : 7;
    if (t == fire && run.once(t)) {
      fire(caster, run);
      Vec3 from = run.fist(t, first, 0.2);
      Vec3 to = run.aim.subtract(from);
      Vec3 dir = to.lengthSqr() < 1.0e-6 ? HollowArtsBeats.forward(run.yaw) : to.normalize();
      double reach = Math.min(26.0, Math.max(1.0, to.length() + 1.0));
      Hit hit = firstHit(level, caster, from, from.add(dir.scale(reach)),
          first ? 0.3 : 0.45, null);
      // A block hit stores no entity, so the land beat counts it as a miss.
      run.stepHit = hit == null ? null : hit.entity;
      run.stepDir = new Vec3(dir.x, 0.0, dir.z);
    }
    if (t == land && run.once(t)) {
      LivingEntity hit = run.stepHit == null || !run.stepHit.isAlive() ? null : run.stepHit;
      boolean landed = hit != null && strike(level, caster, hit,
          HollowArtsBeats.ESCALON_DAMAGE[first ? 0 : 1]);
      Chain chain = CHAINS.get(run.caster);
      // The step check keeps a run from writing its result into a chain that has moved on.
      if (chain != null && chain.step == (first ? 1 : 2)) {
        chain.resolved = true;
        chain.hitTarget = landed ? hit.getUUID() : null;
        // A miss closes the chain at once; a landed NPC step schedules the next step at a fixed
        // offset from this run's start.
        if (!landed) endChain(caster, chain);
        else if (chain.npc) chain.nextAt = run.startTick + npcEscalonGap(run.move);
      }
      if (!first && landed)
        cue(caster, HollowArtsPayload.hit(caster.getId(), run.castId, run.move.ordinal(),
            run.startTick + t, hit.position(), hit.getId(), 0));
      if (!landed) run.stepHit = null;
    }
    int spread = first ? 2 : 3;
    if (run.stepHit != null && t >= land && t < land + spread && run.stepDir.lengthSqr() > 1.0e-6)
      shove(run.stepHit, run.stepDir.normalize(),
          HollowArtsBeats.ESCALON_SHOVE[first ? 0 : 1] / spread);
    return t >= run.length();
  }

  /**
   * At beat 2 the caster is lifted to the hover point with gravity off, then held still until beat
   * 22. Beat 14 strikes everything within 2.3 blocks of the target's feet, stored in aim, and
   * damages terrain. Gravity returns at 22, and fall distance is cleared every tick from beat 2.
   */
  private static boolean escalonDive(ServerLevel level, LivingEntity caster, Run run, int t) {
    if (t == 2 && run.once(t)) {
      caster.setNoGravity(true);
      caster.teleportTo(level, run.hover.x, run.hover.y, run.hover.z,
          EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0.0f, 0.0f, false);
      face(caster, run.yaw, HollowArtsBeats.clipTicks(run.move) - t);
    }
    if (t >= 2 && t < 22) {
      caster.setNoGravity(true);
      caster.setDeltaMovement(Vec3.ZERO);
      caster.hurtMarked = true;
    }
    if (t == 14 && run.once(t)) {
      for (LivingEntity e : around(level, caster, run.aim, 2.3))
        strike(level, caster, e, HollowArtsBeats.ESCALON_DAMAGE[2]);
      MoveDestruction.impact(level, caster, "hollow_escalon_dive", run.startTick * 64L, run.aim, 2.5, 2);
    }
    if (t == 22 && run.once(t)) caster.setNoGravity(false);
    if (t >= 2) caster.resetFallDistance();
    return t >= run.length();
  }

  /**
   * Applies the first Hierro run of the victim that is inside its active window: damage is
   * multiplied by 1 minus reduction, so with a reduction of 0.25 an incoming 8 becomes 6. The cue
   * and sound fire at most once per game tick, however many hits arrive in it.
   */
  @SubscribeEvent
  public static void onIncomingDamage(LivingIncomingDamageEvent event) {
    if (event == null || event.getAmount() <= 0.0f || RUNS.isEmpty()) return;
    LivingEntity player = event.getEntity();
    if (player == null || player.level().isClientSide()) return;
    long now = player.level().getGameTime();
    for (Run run : RUNS) {
      if (run.move != HollowArtsMath.Move.HIERRO || !run.caster.equals(player.getUUID())) continue;
      int t = (int) (now - run.startTick);
      if (!HollowArtsBeats.hierroActive(t)) continue;
      event.setAmount((float) (event.getAmount() * (1.0 - run.reduction)));
      if (run.lastHierroHit != now) {
        run.lastHierroHit = now;
        DamageSource source = event.getSource();
        Entity attacker = source.getEntity();
        Vec3 at = hitPoint(player, source);
        cue(player, HollowArtsPayload.hit(player.getId(), run.castId, run.move.ordinal(), now,
            at, attacker == null ? -1 : attacker.getId(), 0));
        if (player.level() instanceof ServerLevel level) hitSound(level, run, at);
      }
      return;
    }
  }

  /**
   * Finds where a hit meets the victim's box: it clips a line from the damage origin (direct
   * entity's eyes or position, else the source position) toward the chest at 62% height. It falls
   * back to the chest when there is no origin or the origin is inside the box.
   */
  private static Vec3 hitPoint(LivingEntity player, DamageSource source) {
    Vec3 chest = player.position().add(0.0, player.getBbHeight() * 0.62, 0.0);
    Vec3 from = source.getSourcePosition();
    Entity direct = source.getDirectEntity();
    if (direct != null) from = direct instanceof LivingEntity l ? l.getEyePosition() : direct.position();
    if (from == null) return chest;
    AABB box = player.getBoundingBox();
    if (box.contains(from)) return chest;
    Optional<Vec3> on = box.clip(from, chest);
    return on.orElse(chest);
  }

  /**
   * Aborts every run this player owns and drops the chain without starting a cooldown.
   */
  public static void clearRuntimeState(ServerPlayer player) {
    if (player == null) return;
    for (Run run : new ArrayList<>(RUNS)) {
      if (!run.caster.equals(player.getUUID())) continue;
      RUNS.remove(run);
      abort(player.level() instanceof ServerLevel level ? level : null, player, run);
    }
    CHAINS.remove(player.getUUID());
  }

  /**
   * Clamps the NPC landing distance to between 2.0 and 8.3. A target 10 blocks away gives 12,
   * which is capped to 8.3.
   */
  static double npcSonidoLand(double distance) {
    return Math.min(8.3, Math.max(NPC_SONIDO_MIN, distance + NPC_SONIDO_PAST));
  }

  /**
   * Ticks from a step's run start to the next step, taken from the moves' labOffset values: the
   * step-2 offset after step 1, and the gap between step 3 and step 2 after step 2.
   */
  static int npcEscalonGap(HollowArtsMath.Move step) {
    return step == HollowArtsMath.Move.ESCALON_1
        ? HollowArtsMath.Move.ESCALON_2.labOffset
        : HollowArtsMath.Move.ESCALON_3.labOffset - HollowArtsMath.Move.ESCALON_2.labOffset;
  }

  /**
   * NPC casts spend no Reiryoku and use slot 0. The cast is refused for players, for dead or
   * off-server casters, when the NPC's own move is not live, or when another Hollow move or chain
   * is already running. An unusable target is dropped, and the NPC turns toward a kept target over
   * 2 ticks. Returns true only when a run starts.
   */
  static boolean useNpc(LivingEntity caster, String id, @Nullable LivingEntity target) {
    if (caster == null || caster instanceof ServerPlayer || !(caster.level() instanceof ServerLevel level)
        || !caster.isAlive()) return false;
    if (!npcLive(caster) || npcMoveActive(caster)) return false;
    if (target != null && (target == caster || !target.isAlive() || target.isRemoved()
        || target.level() != level || !valid(caster, target)))
      target = null;
    float yaw = target != null ? turnNpc(caster, centerOf(target), 2) : caster.getYRot();
    UUID who = target == null ? null : target.getUUID();
    switch (id) {
      case "cero" -> {
        Aim aim = aim(caster, 24.0, 0.694, target);
        start(caster, HollowArtsMath.Move.CERO, yaw, aim.point, aim.entity, 0, 0).npcTarget = who;
        return true;
      }
      case "bala" -> {
        Aim aim = aim(caster, 24.0, 0.694, target);
        start(caster, HollowArtsMath.Move.BALA, yaw, aim.point, aim.entity, 0, 0).npcTarget = who;
        return true;
      }
      case "sonido_burst" -> {
        // With no target the NPC dashes the full 8.3; otherwise it lands NPC_SONIDO_PAST beyond
        // the target.
        double reach = target == null ? 8.3
            : npcSonidoLand(horizontalDistance(caster.position(), target.position()));
        Vec3 arrival = sonidoArrival(level, caster, yaw, reach);
        if (arrival.distanceTo(caster.position()) < 1.0) return false;
        start(caster, HollowArtsMath.Move.SONIDO, yaw, arrival, null, 0, 0);
        return true;
      }
      case "gran_rey_cero" -> {
        Aim aim = aim(caster, 30.0, 0.694, target);
        start(caster, HollowArtsMath.Move.GRAN_REY, yaw, aim.point, aim.entity, 0, 0).npcTarget = who;
        return true;
      }
      case "cero_oscuras" -> {
        Aim aim = aim(caster, 48.0, 0.4722222222222222, target);
        start(caster, HollowArtsMath.Move.OSCURAS, yaw, aim.point, aim.entity, 0, 0).npcTarget = who;
        return true;
      }
      case "cero_escalonado" -> {
        Aim aim = aim(caster, 24.0, 0.694, target);
        // NPC chains start at step 1 here; stepNpcChain starts the later steps when escalonShot's
        // schedule comes due.
        Chain chain = new Chain(level.dimension());
        chain.step = 1;
        chain.lastPress = level.getGameTime();
        CHAINS.put(caster.getUUID(), chain);
        start(caster, HollowArtsMath.Move.ESCALON_1, yaw, aim.point, aim.entity, 0, 0).npcTarget = who;
        return true;
      }
      case "hierro_endurecer" -> {
        Run run = start(caster, HollowArtsMath.Move.HIERRO, yaw, null, null, 0, 160);
        run.reduction = HollowArtsBeats.hierroReduction(false);
        return true;
      }
      default -> { return false; }
    }
  }

  /**
   * Ends the chain when the caster is gone, after a missed step, or once 60 ticks pass since the
   * last step. Otherwise it waits until the current step resolves and nextAt arrives. The next
   * step is started only if the NPC's move is live and the target is valid and within 24 blocks:
   * step 3 dives after checking the hover space, and step 2 fires another shot.
   */
  private static void stepNpcChain(MinecraftServer server, UUID id, Chain chain) {
    ServerLevel level = server.getLevel(chain.dimension);
    LivingEntity caster = level != null && level.getEntity(id) instanceof LivingEntity e
        && e.isAlive() && !e.isRemoved() ? e : null;
    if (caster == null) {
      CHAINS.remove(id);
      return;
    }
    UUID instPrev = Instances.enter(Instances.instanceOf(caster));
    try {
    long now = level.getGameTime();
    boolean missed = chain.step < 3 && chain.resolved && chain.hitTarget == null;
    if (missed || now - chain.lastPress > 60L) {
      endChain(caster, chain);
      return;
    }
    if (!chain.resolved || chain.nextAt < 0 || now < chain.nextAt) return;
    int step = HollowArtsBeats.escalonStep(chain.step, chain.resolved, chain.hitTarget != null);
    LivingEntity target = living(level, chain.hitTarget);
    if (!npcLive(caster) || step < 2 || target == null || !valid(caster, target)
        || target.distanceTo(caster) > 24.0) {
      endChain(caster, chain);
      return;
    }
    // Cleared before starting so the same step cannot start twice.
    chain.nextAt = -1;
    if (step == 3) {
      Vec3 feet = target.position();
      float yaw = HollowArtsBeats.yawTo(caster.position(), feet, caster.getYRot());
      Vec3 hover = HollowArtsBeats.escalonHover(feet, yaw);
      if (!ArrancarKendoKit.canOccupy(level, caster, hover)) {
        endChain(caster, chain);
        return;
      }
      Run run = start(caster, HollowArtsMath.Move.ESCALON_3, yaw, feet, target, 0, 0);
      run.hover = hover;
      chain.step = 3;
      endChain(caster, chain);
      return;
    }
    float yaw = turnNpc(caster, centerOf(target), 2);
    Aim aim = aim(caster, 24.0, 0.694, target);
    chain.step = step;
    chain.resolved = false;
    chain.hitTarget = null;
    chain.lastPress = now;
    start(caster, HollowArtsMath.Move.ESCALON_2, yaw, aim.point, aim.entity, 0, 0).npcTarget = target.getUUID();
    } finally {
      Instances.exit(instPrev);
    }
  }

  /**
   * True for players and for any entity that is not a KendoCaster.Npc; otherwise it asks the NPC
   * whether its own move is still live.
   */
  static boolean npcLive(LivingEntity caster) {
    return !(caster instanceof KendoCaster.Npc npc) || caster instanceof ServerPlayer
        || npc.kendoMoveLive();
  }

  /**
   * An NPC counts as busy while it has a chain or while any uncut run of its own is still inside
   * its clip length.
   */
  static boolean npcMoveActive(LivingEntity caster) {
    if (caster == null) return false;
    UUID id = caster.getUUID();
    Chain chain = CHAINS.get(id);
    if (chain != null && chain.npc) return true;
    long now = caster.level().getGameTime();
    for (Run run : RUNS)
      if (run.npc && !run.cut && run.caster.equals(id)
          && now - run.startTick < HollowArtsBeats.clipTicks(run.move)) return true;
    return false;
  }

  /**
   * Interrupts every uncut NPC run still inside its clip. Runs whose effect is already out are cut
   * loose and keep running; the rest are aborted and removed. Any NPC chain is dropped.
   */
  static void interruptNpc(LivingEntity caster) {
    if (caster == null || caster instanceof ServerPlayer || !(caster.level() instanceof ServerLevel level)) return;
    long now = level.getGameTime();
    for (Run run : new ArrayList<>(RUNS))
      if (run.npc && !run.cut && run.caster.equals(caster.getUUID())
          && now - run.startTick < HollowArtsBeats.clipTicks(run.move) && !cutNpc(level, caster, run))
        RUNS.remove(run);
    Chain chain = CHAINS.get(caster.getUUID());
    if (chain != null && chain.npc) CHAINS.remove(caster.getUUID());
  }

  /**
   * Aborts and removes every run of the NPC and drops its chain, whatever state the runs are in.
   */
  static void clearNpc(LivingEntity caster) {
    if (caster == null || caster instanceof ServerPlayer) return;
    ServerLevel level = caster.level() instanceof ServerLevel l ? l : null;
    for (Run run : new ArrayList<>(RUNS)) {
      if (!run.caster.equals(caster.getUUID())) continue;
      RUNS.remove(run);
      abort(level, caster, run);
    }
    CHAINS.remove(caster.getUUID());
  }

  /**
   * Always drops the NPC's chain. A run that has already loosed its effect keeps running with its
   * controls released and its facing hold cleared, and cut stops aimNpc from turning the NPC; it
   * returns true. Any other run is aborted and it returns false, so the caller drops it.
   */
  private static boolean cutNpc(ServerLevel level, LivingEntity caster, Run run) {
    Chain chain = CHAINS.get(run.caster);
    if (chain != null && chain.npc) CHAINS.remove(run.caster);
    if (loosed(run)) {
      run.cut = true;
      CasterControl.release(caster);
      holdNpcFacing(caster, caster.getYRot(), 0);
      return true;
    }
    abort(level, caster, run);
    return false;
  }

  /**
   * Whether the move's effect has left the caster: Hierro after 11 ticks, Escalonado steps 1 and 2
   * from their fire beats, and Gran Rey once launched. Every other move is never loosed, so
   * interrupting it aborts it.
   */
  private static boolean loosed(Run run) {
    return switch (run.move) {
      case HIERRO -> run.lastTick >= 11;
      case ESCALON_1 -> run.lastTick >= 4;
      case ESCALON_2 -> run.lastTick >= 5;
      case GRAN_REY -> run.from[0] != null;
      default -> false;
    };
  }

  /**
   * Turns the NPC toward its tracked target until the move's aim-fire beat. Moves for which
   * aimsThrough is true keep turning until the last Bala fire beat. Moves with no aim-fire beat
   * are skipped.
   */
  private static void aimNpc(ServerLevel level, LivingEntity caster, Run run, int t) {
    int fire = HollowArtsBeats.aimFire(run.move);
    if (fire < 0 || run.npcTarget == null) return;
    boolean through = HollowArtsBeats.aimsThrough(run.move)
        && t < HollowArtsBeats.BALA_FIRE[HollowArtsBeats.BALA_FIRE.length - 1];
    if (!through && (run.aimed || t >= fire)) return;
    LivingEntity target = living(level, run.npcTarget);
    if (target != null && valid(caster, target)) turnNpc(caster, centerOf(target), 2);
  }

  /**
   * Yaw follows Minecraft's convention, atan2(-dx, dz): a target due east (dx=1, dz=0) gives -90
   * degrees. Pitch is clamped to plus or minus 80, and a target straight above keeps the current
   * yaw.
   */
  private static float turnNpc(LivingEntity caster, Vec3 at, int ticks) {
    Vec3 to = at.subtract(caster.getEyePosition());
    double flat = Math.sqrt(to.x * to.x + to.z * to.z);
    float yaw = flat < 1.0e-6 ? caster.getYRot() : (float) Math.toDegrees(Math.atan2(-to.x, to.z));
    caster.setXRot(Mth.clamp((float) -Math.toDegrees(Math.atan2(to.y, Math.max(1.0e-4, flat))), -80.0f, 80.0f));
    face(caster, yaw, ticks);
    return yaw;
  }

  /**
   * Only KendoCaster.Npc entities hold a facing; negative tick counts become 0.
   */
  private static void holdNpcFacing(LivingEntity caster, float yaw, int ticks) {
    if (caster instanceof KendoCaster.Npc npc && !(caster instanceof ServerPlayer))
      npc.holdKendoFacing(yaw, Math.max(0, ticks));
  }

  /**
   * Aim point plus the entity it locked onto, null when aiming at open space or a block.
   */
  private record Aim(Vec3 point, LivingEntity entity) {}
  /**
   * Contact point plus the entity struck, null when a block was hit.
   */
  private record Hit(Vec3 point, LivingEntity entity) {}

  /**
   * Players use the crosshair version. An NPC aims at its target (multipart aim point or a
   * fraction of its height) when the target is alive, in the same level and valid. A target within
   * range locks on; one beyond range gives an unlocked point along that line cut to range and
   * clipped at blocks. Otherwise it aims along its look direction.
   */
  private static Aim aim(LivingEntity caster, double range, double heightFrac, @Nullable LivingEntity npcTarget) {
    if (caster instanceof ServerPlayer player) return aim(player, range, heightFrac);
    ServerLevel level = (ServerLevel) caster.level();
    Vec3 eye = caster.getEyePosition();
    if (npcTarget != null && npcTarget.isAlive() && npcTarget.level() == level && valid(caster, npcTarget)) {
      Vec3 at = CombatGeometry.multipart(npcTarget)
          ? CombatGeometry.aimPoint(npcTarget, eye)
          : npcTarget.position().add(0.0, npcTarget.getBbHeight() * heightFrac, 0.0);
      if (at.distanceTo(eye) <= range) return new Aim(at, npcTarget);
      Vec3 way = at.subtract(eye);
      if (way.lengthSqr() > 1.0e-6)
        return new Aim(blockEnd(level, caster, eye, eye.add(way.normalize().scale(range))), null);
    }
    return new Aim(blockEnd(level, caster, eye, eye.add(safeLook(caster).scale(range))), null);
  }

  /**
   * Locks onto the crosshair target when there is one; otherwise it aims along the look ray to the
   * first block or full range.
   */
  private static Aim aim(ServerPlayer player, double range, double heightFrac) {
    LivingEntity e = crosshairTarget(player, range, 1.0);
    if (e != null) {
      Vec3 at = CombatGeometry.multipart(e)
          ? CombatGeometry.aimPoint(e, player.getEyePosition())
          : e.position().add(0.0, e.getBbHeight() * heightFrac, 0.0);
      return new Aim(at, e);
    }
    Vec3 eye = player.getEyePosition();
    Vec3 end = eye.add(safeLook(player).scale(range));
    return new Aim(blockEnd(player.level(), player, eye, end), null);
  }

  static Vec3 sonidoArrival(ServerLevel level, LivingEntity player, float yaw) {
    return sonidoArrival(level, player, yaw, 8.3);
  }

  /**
   * Steps forward along the yaw in 0.25-block increments up to reach; for 8.3 that is 33 samples,
   * the last at 8.25. A blocked spot first tries rising 0.5 and then 1.0, and a successful rise
   * sets the height for every later sample. The walk stops at the first spot that cannot be
   * climbed and returns the last free spot, which may be the start.
   */
  static Vec3 sonidoArrival(ServerLevel level, LivingEntity player, float yaw, double reach) {
    Vec3 start = player.position();
    Vec3 fwd = HollowArtsBeats.forward(yaw);
    Vec3 best = start;
    double y = start.y;
    for (double d = 0.25; d <= reach + 1.0e-6; d += 0.25) {
      Vec3 c = new Vec3(start.x + fwd.x * d, y, start.z + fwd.z * d);
      if (!ArrancarKendoKit.canOccupy(level, player, c)) {
        Vec3 up = null;
        for (double rise : new double[] {0.5, 1.0}) {
          Vec3 r = c.add(0.0, rise, 0.0);
          if (ArrancarKendoKit.canOccupy(level, player, r)) {
            up = r;
            break;
          }
        }
        if (up == null) return best;
        c = up;
        y = up.y;
      }
      best = c;
    }
    return best;
  }

  /**
   * Picks the valid, visible entity nearest along the look ray within range whose center is no
   * further from the ray than max(pickRadius, half its width + 0.4). A 0.6-wide entity with a pick
   * radius of 1.0 gets a threshold of 1.0. Multipart entities use their clip point instead of
   * their center.
   */
  private static LivingEntity crosshairTarget(ServerPlayer caster, double range, double pickRadius) {
    ServerLevel level = caster.level();
    Vec3 start = caster.getEyePosition(1.0f);
    Vec3 look = safeLook(caster);
    Vec3 end = start.add(look.scale(range));
    AABB query = new AABB(start, end).inflate(pickRadius);
    LivingEntity best = null;
    double bestForward = Double.MAX_VALUE;
    for (LivingEntity candidate : CombatGeometry.livingEntities(level, caster, query, e -> valid(caster, e))) {
      Vec3 center = CombatGeometry.multipart(candidate)
          ? CombatGeometry.clip(candidate, start, end, pickRadius).orElse(null)
          : centerOf(candidate);
      if (center == null) continue;
      double forward = center.subtract(start).dot(look);
      if (forward < 0.0 || forward > range) continue;
      Vec3 closest = start.add(look.scale(forward));
      double threshold = Math.max(pickRadius, candidate.getBbWidth() * 0.5 + 0.4);
      if (center.distanceTo(closest) > threshold) continue;
      if (!CombatGeometry.visible(level, caster, start, center)) continue;
      if (forward < bestForward) {
        bestForward = forward;
        best = candidate;
      }
    }
    return best;
  }

  /**
   * Sweeps a capsule of the given radius from a to b, cut short at the first solid block. It
   * returns the nearest entity contact, treating an entity whose box holds a as touched at a, and
   * otherwise the block hit, or null when nothing is met. Entities whose UUID is in skip are
   * ignored.
   */
  private static Hit firstHit(ServerLevel level, LivingEntity caster, Vec3 a, Vec3 b, double radius, Set<UUID> skip) {
    BlockHitResult block = level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, caster));
    Vec3 stop = block.getType() == HitResult.Type.MISS ? null : block.getLocation();
    Vec3 limit = stop == null ? b : stop;
    LivingEntity best = null;
    Vec3 bestAt = null;
    double bestD = Double.MAX_VALUE;
    // The extra block of margin lets the box query include entities whose edges reach the swept
    // capsule.
    AABB query = new AABB(a, limit).inflate(radius + 1.0);
    for (LivingEntity e : CombatGeometry.livingEntities(level, caster, query, x -> valid(caster, x))) {
      if (skip != null && skip.contains(e.getUUID())) continue;
      Optional<Vec3> at = e.getBoundingBox().contains(a) ? Optional.of(a)
          : CombatGeometry.beamContact(e, a, limit, radius);
      if (at.isEmpty()) continue;
      double d = a.distanceToSqr(at.get());
      if (d < bestD) {
        bestD = d;
        best = e;
        bestAt = at.get();
      }
    }
    if (best != null) return new Hit(bestAt, best);
    return stop == null ? null : new Hit(stop, null);
  }

  /**
   * Returns every valid entity touching the segment, not only the first. An entity counts if the
   * contact point, its box center or its eyes can be seen from a. Blocks are not clipped here, so
   * callers pass an end already stopped at blocks.
   */
  private static List<LivingEntity> alongBeam(ServerLevel level, LivingEntity caster, Vec3 a, Vec3 b, double radius) {
    List<LivingEntity> out = new ArrayList<>();
    if (a.distanceToSqr(b) < 1.0e-6) return out;
    AABB query = new AABB(a, b).inflate(radius + 1.0);
    for (LivingEntity e : CombatGeometry.livingEntities(level, caster, query, x -> valid(caster, x))) {
      Optional<Vec3> at = e.getBoundingBox().contains(a) ? Optional.of(a)
          : CombatGeometry.beamContact(e, a, b, radius);
      if (at.isEmpty()) continue;
      if (CombatGeometry.visible(level, caster, a, at.get())
          || CombatGeometry.visible(level, caster, a, e.getBoundingBox().getCenter())
          || CombatGeometry.visible(level, caster, a, e.getEyePosition()))
        out.add(e);
    }
    return out;
  }

  /**
   * Entities whose boxes intersect a sphere of the given radius; the query box is one block larger
   * so edge cases are included.
   */
  private static List<LivingEntity> around(ServerLevel level, LivingEntity caster, Vec3 at, double radius) {
    List<LivingEntity> out = new ArrayList<>();
    AABB box = new AABB(at, at).inflate(radius + 1.0);
    for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, x -> valid(caster, x)))
      if (CombatGeometry.intersectsSphere(e, at, radius)) out.add(e);
    return out;
  }

  /**
   * End of a segment from from to to, stopped at the first collider block and ignoring fluids.
   */
  private static Vec3 blockEnd(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to) {
    BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, caster));
    return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
  }

  /**
   * Clearing invulnerableTime lets rapid beats each land. The target's velocity is saved and
   * restored so the damage adds no knockback of its own. Player damage passes through kido scaling
   * and the adaptation hook; NPC damage is scaled by the NPC's ability scale. Returns whether
   * damage was applied, and false for invalid or dead targets.
   */
  private static boolean strike(ServerLevel level, LivingEntity caster, LivingEntity target, float damage) {
    if (target == null || !target.isAlive() || !valid(caster, target)) return false;
    target.invulnerableTime = 0;
    Vec3 motion = target.getDeltaMovement();
    boolean hit = caster instanceof ServerPlayer player
        ? ArrancarAdaptationEffects.hit(player, target,
            KidoDamageScaling.scaleDamage(player, damage), ArrancarAdaptationEffects.Source.ARTS,
            amount -> target.hurtServer(level, player.damageSources().playerAttack(player), amount))
        : target.hurtServer(level, KendoCaster.damageSource(caster),
            damage * npcDamageScale(caster));
    target.setDeltaMovement(motion);
    target.hurtMarked = true;
    return hit;
  }

  static float npcDamageScale(LivingEntity caster) {
    return caster instanceof KendoCaster.Npc npc && !(caster instanceof ServerPlayer)
        ? npc.abilityDamageScale() : 1.0f;
  }

  /**
   * Horizontal push only; a direction with no horizontal part does nothing.
   */
  private static void shove(LivingEntity target, Vec3 dir, double blocks) {
    if (target == null || !target.isAlive()) return;
    Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
    if (flat.lengthSqr() < 1.0e-6) return;
    ArrancarKendoKit.displace(target, flat.normalize().scale(blocks));
  }

  /**
   * Excludes the caster, dead entities and spectators, marker armor stands, teammates, anything
   * KendoCaster.mayHit rejects, and creative players.
   */
  private static boolean valid(LivingEntity player, LivingEntity entity) {
    if (entity == null || entity == player || !entity.isAlive() || entity.isSpectator()) return false;
    if (entity instanceof ArmorStand stand && stand.isMarker()) return false;
    if (ExplodeUtils.isSameTeamOrSelf(player, entity)) return false;
    if (!KendoCaster.mayHit(player, entity)) return false;
    return !(entity instanceof ServerPlayer other) || !other.isCreative();
  }

  /**
   * Looks up a living, alive entity in this level by UUID; null when the id is null or the entity
   * is missing or dead.
   */
  private static LivingEntity living(ServerLevel level, UUID id) {
    if (id == null) return null;
    Entity entity = level.getEntity(id);
    return entity instanceof LivingEntity living && living.isAlive() ? living : null;
  }

  /**
   * Beam color as 24-bit RGB: a player's reiatsu primary color, or a human NPC's look color where
   * -1 means unset. Every other caster, and any lookup failure, gets the default color.
   */
  private static int rgb(LivingEntity caster) {
    try {
      if (caster instanceof ServerPlayer player)
        return AppearanceVariables.get(player).getReiatsuVisualProfile().primaryColor().rgb() & 0x00FFFFFF;
      if (!(caster instanceof HumanNpcEntity npc)) return 0xFF2A3A;
      int rgb = npc.definition().look().reiatsuRgb();
      return (rgb == -1 ? 0xFF2A3A : rgb) & 0x00FFFFFF;
    } catch (RuntimeException failure) {
      return 0xFF2A3A;
    }
  }

  /**
   * Sets the body, head and yaw rotation together and, for NPCs, holds that facing for holdTicks.
   */
  private static void face(LivingEntity player, float yaw, int holdTicks) {
    player.setYRot(yaw);
    player.setYHeadRot(yaw);
    player.setYBodyRot(yaw);
    holdNpcFacing(player, yaw, holdTicks);
  }

  private static double horizontalDistance(Vec3 a, Vec3 b) {
    double dx = b.x - a.x;
    double dz = b.z - a.z;
    return Math.sqrt(dx * dx + dz * dz);
  }

  /**
   * Aim point at 52% of the entity's height.
   */
  private static Vec3 centerOf(LivingEntity entity) {
    return entity.position().add(0.0, entity.getBbHeight() * 0.52, 0.0);
  }

  /**
   * Unit look vector, with +Z as a fallback for a zero-length look.
   */
  private static Vec3 safeLook(LivingEntity player) {
    Vec3 look = player.getLookAngle();
    return look.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
  }

  /**
   * One sound at beat at: a key into HOLLOW_ARTS_SOUNDS, whether it plays at the aim point, and
   * its volume.
   */
  private record SoundCue(int at, String name, boolean fromAim, float volume) {}
  /**
   * Loaded lazily and published through a volatile field; two first callers may both parse the
   * file, and the results are interchangeable.
   */
  private static volatile Map<String, List<SoundCue>> SOUND_CUES;

  /**
   * Builds cue lists keyed by move name from cues, the wide Cero list under cero_special, and
   * single hit sounds under hit:<name> from [name, volume] pairs. A missing file yields an empty
   * map. A parse failure logs and caches whatever was read before it, so the file is not read
   * again.
   */
  private static Map<String, List<SoundCue>> soundCues() {
    Map<String, List<SoundCue>> c = SOUND_CUES;
    if (c != null) return c;
    Map<String, List<SoundCue>> out = new HashMap<>();
    try (InputStream in = HollowArtsServer.class.getResourceAsStream("/assets/bleachcraft/hollow_arts_sfx.json")) {
      if (in != null) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("cues").entrySet())
          out.put(e.getKey(), soundCueList(e.getValue().getAsJsonArray()));
        out.put("cero_special", soundCueList(json.getAsJsonArray("cero_special")));
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("hits").entrySet()) {
          JsonArray hit = e.getValue().getAsJsonArray();
          out.put("hit:" + e.getKey(), List.of(new SoundCue(0, hit.get(0).getAsString(), false, hit.get(1).getAsFloat())));
        }
      }
    } catch (Exception failure) {
      BleachcraftMod.LOGGER.warn("Hollow Arts sound cues unreadable: {}", failure.toString());
    }
    SOUND_CUES = out;
    return out;
  }

  /**
   * Each entry is [beat, sound name, "aim" or anything else, volume]; the beat is rounded to the
   * nearest tick.
   */
  private static List<SoundCue> soundCueList(JsonArray array) {
    List<SoundCue> list = new ArrayList<>();
    for (JsonElement e : array) {
      JsonArray c = e.getAsJsonArray();
      list.add(new SoundCue((int) Math.round(c.get(0).getAsDouble()), c.get(1).getAsString(),
          "aim".equals(c.get(2).getAsString()), c.get(3).getAsFloat()));
    }
    return list;
  }

  /**
   * Plays every cue whose beat equals t, either at the aim point or 1.2 blocks above the caster's
   * feet. The wide Cero uses the cero_special list instead of its move name.
   */
  private static void sounds(ServerLevel level, LivingEntity caster, Run run, int t) {
    List<SoundCue> list = soundCues().get(
        run.move == HollowArtsMath.Move.CERO && run.wide ? "cero_special" : run.move.name());
    if (list == null) return;
    for (SoundCue cue : list) {
      if (cue.at() != t) continue;
      Vec3 at = cue.fromAim() && run.aim != null ? run.aim : caster.position().add(0.0, 1.2, 0.0);
      playSound(level, at, cue.name(), cue.volume());
    }
  }

  /**
   * Plays the move's hit sounds at the impact point; nothing plays for a null point or a move with
   * no hit entry.
   */
  private static void hitSound(ServerLevel level, Run run, Vec3 at) {
    List<SoundCue> list = soundCues().get("hit:" + run.move.name());
    if (list == null || at == null) return;
    for (SoundCue cue : list) playSound(level, at, cue.name(), cue.volume());
  }

  /**
   * Unknown or unbound sound names are skipped without error; the null player argument lets
   * everyone nearby hear the sound.
   */
  private static void playSound(ServerLevel level, Vec3 at, String name, float volume) {
    DeferredHolder<SoundEvent, SoundEvent> sound = BleachSounds.HOLLOW_ARTS_SOUNDS.get(name);
    if (sound != null && sound.isBound())
      level.playSound(null, at.x, at.y, at.z, sound.get(), SoundSource.PLAYERS, volume, 1.0f);
  }

  /**
   * Sends the payload to the caster, if a player, and to everyone tracking it.
   */
  private static void cue(LivingEntity caster, HollowArtsPayload payload) {
    PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
  }

  /**
   * true routes the text to the action bar instead of chat; null or empty text sends nothing.
   */
  private static void sendActionBar(ServerPlayer player, String message) {
    if (player != null && message != null && !message.isEmpty())
      player.sendSystemMessage(Component.literal(message), true);
  }

  /**
   * Strips double quotes, splits on commas, then trims and lowercases each part before comparing;
   * id itself is not lowercased, so it must already be lowercase. "\"Spiritual_Mastery\", x"
   * matches spiritual_mastery.
   */
  static boolean csvContains(String csv, String id) {
    if (csv == null || id == null) return false;
    for (String part : csv.replace("\"", "").split(",")) {
      if (part.trim().toLowerCase(Locale.ROOT).equals(id)) return true;
    }
    return false;
  }

  private HollowArtsServer() {}
}

/*
 * Turns Explode cues from the server into client effects: timed model VFX, particle bursts, camera
 * shakes and one View per caster that tracks the current cast. accept dispatches each cue by kind,
 * and the client tick expires effects, advances or ends views and trails motes behind flying
 * Reishi bombs. Each frame, extract gathers model submissions into the level render state under
 * FRAMES, and submit draws them. While the local player's view locks, the movement and interaction
 * handlers freeze or steer that player. All state is static and tied to one active level; a level
 * change, leaving the world or logging out wipes it.
 */
package net.mcreator.bleachcraft.client.explode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.ability.explode.ExplodeKitMath;
import net.mcreator.bleachcraft.client.ClientEntityIndex;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.ginto.GintoVfxObject;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.heilig.LichtSchildRushClient;
import net.mcreator.bleachcraft.client.hud.ExplodeAmmoClientState;
import net.mcreator.bleachcraft.client.vfx.ExplodeImpactFrameClient;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.client.vfx.HirenkyakuClient;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.entity.ExplodeReishiBombEntity;
import net.mcreator.bleachcraft.network.ExplodeCuePayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client side of the Explode moves: cue handling, Reishi-bomb rendering, VFX, camera shake and local movement. */
public final class ExplodeClient {
  /**
   * Distance in blocks; both extract paths compare it squared (25600) against the squared distance
   * to the camera.
   */
  static final double RENDER_DISTANCE = 160;
  /**
   * Cap on live model VFX; addVfx evicts the oldest entries to stay under it.
   */
  static final int MAX_VFX = 160;

  /**
   * extract writes the frame list under this key and submit reads it back from the same render
   * state.
   */
  private static final ContextKey<List<ExplodeModels.Submission>> FRAMES =
      new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "explode_frames"));
  /**
   * Timed model effects, in insertion order, so the first entry is always the oldest.
   */
  private static final List<Vfx> VFX = new ArrayList<>();
  private static final List<Shake> SHAKES = new ArrayList<>();
  /**
   * Keyed by caster entity id, so each caster has at most one tracked cast; a new START replaces
   * the old one.
   */
  private static final Map<Integer, View> VIEWS = new HashMap<>();
  private static final RandomSource RANDOM = RandomSource.create();
  /**
   * The level the static state belongs to; a mismatch makes ensureLevel wipe everything.
   */
  private static ClientLevel activeLevel;
  private static boolean registered;

  private ExplodeClient() {}

  /**
   * Only the first call registers anything. movement runs at LOWEST priority so its input clearing
   * and velocity override come after other listeners; interaction runs at HIGHEST so the cancel
   * happens before normal listeners see the key.
   */
  public static void register(IEventBus modBus) {
    if (registered) return;
    registered = true;
    modBus.addListener(ExplodeParticle::register);
    modBus.addListener(
        (EntityRenderersEvent.RegisterRenderers e) ->
            e.registerEntityRenderer(BleachEntities.EXPLODE_REISHI_BOMB.get(), ExplodeBombRenderer::new));
    // Tracking the bomb class lets tick visit every loaded Reishi bomb through
    // ClientEntityIndex.forEach.
    ClientEntityIndex.track(ExplodeReishiBombEntity.class);
    NeoForge.EVENT_BUS.addListener(ExplodeClient::tick);
    NeoForge.EVENT_BUS.addListener(ExplodeClient::extract);
    NeoForge.EVENT_BUS.addListener(ExplodeClient::submit);
    NeoForge.EVENT_BUS.addListener(ExplodeVfxBatch::afterLevel);
    NeoForge.EVENT_BUS.addListener(ExplodeClient::camera);
    NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clear());
    NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ExplodeClient::movement);
    NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ExplodeClient::interaction);
  }

  /**
   * ensureLevel runs before any state is touched, so a cue arriving in a new level never mixes
   * with effects from the old one. local is true only when the caster is this client's player.
   */
  public static void accept(ExplodeCuePayload p) {
    var mc = Minecraft.getInstance();
    var level = mc.level;
    if (level == null || p == null) return;
    ensureLevel(level);
    boolean local = mc.player != null && mc.player.getId() == p.casterId();
    long now = level.getGameTime();
    switch (p.kind()) {
      case START -> start(level, p, local);
      case SLASH -> {
        // value(1) is a uniform factor k, and values 2 and 3 further stretch x and z; k=2, v2=1.5,
        // v3=1 gives scale (3, 2, 2). value(0) is the roll passed to orient.
        double k = p.value(1, 1.0F);
        addVfx(
            level,
            p.casterId(),
            ExplodeModels.SLASH,
            "explode_slash",
            0.25,
            p.point(),
            ExplodeModels.orient(p.dir(), p.value(0, 0.0F)),
            new Vector3f((float) (k * p.value(2, 1.0F)), (float) k, (float) (k * p.value(3, 1.0F))));
        holdPath(p, now);
      }
      case DASH -> {
        // The dash model spans anchor to point: z scale is half the segment length (8 blocks gives
        // 4). Segments under 0.001 skip the model, so orient is never given a near-zero direction.
        Vec3 d = p.point().subtract(p.anchor());
        float t = p.value(0, 1.0F);
        if (d.length() > 0.001)
          addVfx(
              level,
              p.casterId(),
              ExplodeModels.DASH,
              "explode_dash",
              0.3,
              p.anchor(),
              ExplodeModels.orient(d, 0),
              new Vector3f(t, t, (float) (d.length() / 2.0)));
        holdPath(p, now);
      }
      case CROSS -> {
        // value(0) above .5 marks the final cross, which plays a different clip for 0.9 s instead
        // of 0.35 s.
        boolean last = p.value(0, 0.0F) > .5F;
        addVfx(
            level,
            p.casterId(),
            ExplodeModels.CROSS,
            last ? "explode_cross_final" : "explode_cross",
            last ? 0.9 : 0.35,
            p.point(),
            ExplodeModels.orient(p.dir(), 0),
            new Vector3f(1, 1, 1));
      }
      case IMPACT -> {
        // value(0) scales the blast, value(1) sizes the burst, values 2 to 4 give shake radius,
        // duration in ticks and intensity (defaults 6, 4, .25), and value(5) above .5 triggers the
        // impact frame.
        float s = p.value(0, 1.0F);
        addVfx(level, p.casterId(), ExplodeModels.BLAST, "explode_blast", 0.6, p.point(), null, new Vector3f(s, s, s));
        burst(level, p.casterId(), p.point(), p.value(1, 2.0F));
        SHAKES.add(new Shake(p.point(), now, p.value(2, 6.0F), p.value(3, 4.0F), p.value(4, .25F)));
        if (p.value(5, 0.0F) > .5F) ExplodeImpactFrameClient.trigger(p.point(), 24.0F, 3);
      }
      case PILLAR -> {
        float s = p.value(0, 1.0F);
        addVfx(
            level,
            p.casterId(),
            ExplodeModels.BLAST,
            "explode_blast_pillar",
            0.8,
            p.point(),
            null,
            new Vector3f(s, s, s));
        burst(level, p.casterId(), p.point(), p.value(1, 2.0F));
        // The same layout as IMPACT, with larger shake defaults: radius 10, 8 ticks, intensity
        // .34.
        SHAKES.add(new Shake(p.point(), now, p.value(2, 10.0F), p.value(3, 8.0F), p.value(4, .34F)));
      }
      case RETARGET -> {
        // The startTick check ties the cue to the current cast, so a late cue from an earlier cast
        // cannot redirect a newer view.
        View v = VIEWS.get(p.casterId());
        if (v != null && v.startTick == p.startTick()) {
          v.targetId = p.targetId();
          v.point = p.point();
        }
      }
      case FLIGHT -> {
        View v = VIEWS.get(p.casterId());
        if (v != null && v.startTick == p.startTick()) v.hover = true;
      }
      case RELEASE -> {
        View v = VIEWS.get(p.casterId());
        // Facing is held for value(1) ticks plus 40 past now. The local HUD gets the remaining
        // recasts from value(0), with 3 as the maximum.
        if (v != null && v.startTick == p.startTick())
          AbilityFacingHold.track(p.casterId(), now + (long) p.value(1, 30.0F) + 40L);
        if (local) ExplodeAmmoClientState.setMidnightRecast((int) p.value(0, 0.0F), 3, (int) p.value(1, 30.0F));
      }
      case REFUSED -> {
        if (local) ExplodeAmmoClientState.markRefused();
      }
      case BLINK -> holdPath(p, now);
      case END, CLEAR -> {
        // The view is removed only when the cue matches its cast, but the local Midnight recast
        // HUD is cleared on any END or CLEAR for that move.
        View v = VIEWS.get(p.casterId());
        if (v != null && v.startTick == p.startTick()) {
          VIEWS.remove(p.casterId());
          v.stop(mc);
        }
        if (local && p.move() == ExplodeCuePayload.Move.MIDNIGHT) ExplodeAmmoClientState.clearMidnightRecast();
      }
    }
  }

  /**
   * Any earlier view of this caster is stopped before it is replaced, so its hover sound and
   * facing hold end with it.
   */
  private static void start(ClientLevel level, ExplodeCuePayload p, boolean local) {
    var mc = Minecraft.getInstance();
    View old = VIEWS.remove(p.casterId());
    if (old != null) old.stop(mc);
    View v = new View(p);
    VIEWS.put(p.casterId(), v);
    long now = level.getGameTime();
    boolean scripted = p.value(2, 0.0F) > .5F;
    // Midnight holds facing for value(4) ticks plus 40 (default 120 gives 160 ticks), emits a step
    // effect just above the feet, and seeds the local recast HUD from value(3).
    if (p.move() == ExplodeCuePayload.Move.MIDNIGHT) {
      AbilityFacingHold.track(p.casterId(), now + (long) p.value(4, 120.0F) + 40L);
      HirenkyakuClient.emit(
          level,
          p.casterId(),
          p.anchor().add(0, .02, 0),
          ExplodeKitMath.lookFlat(p.yaw()),
          ExplodeModels.palette(level, p.casterId()),
          true,
          0);
      if (local)
        ExplodeAmmoClientState.setMidnightRecast((int) p.value(3, 3.0F), 3, (int) p.value(4, 120.0F));
    } else if (scripted) {
      // A scripted start pins the caster to the cue's yaw with zero pitch until lockUntil;
      // otherwise facing is only tracked.
      AbilityFacingHold.hold(p.casterId(), p.yaw(), 0.0F, v.lockUntil);
    } else {
      AbilityFacingHold.track(p.casterId(), v.lockUntil);
    }
    // Clears horizontal momentum and any upward speed while keeping a fall, so a local
    // non-Midnight caster stops in place at the start.
    if (local && mc.player != null && p.move() != ExplodeCuePayload.Move.MIDNIGHT)
      mc.player
          .setDeltaMovement(0, Math.min(0, mc.player.getDeltaMovement().y), 0);
  }

  /**
   * Only BOMBING_RUN and PULVERIZE re-pin facing, taking the yaw of each path cue from the same
   * cast.
   */
  private static void holdPath(ExplodeCuePayload p, long now) {
    View v = VIEWS.get(p.casterId());
    if (v == null
        || v.startTick != p.startTick()
        || (v.move != ExplodeCuePayload.Move.BOMBING_RUN
            && v.move != ExplodeCuePayload.Move.PULVERIZE)) return;
    AbilityFacingHold.hold(p.casterId(), p.yaw(), 0.0F, v.lockUntil);
  }

  /**
   * startTick is fractional game time, length is the clip duration in seconds, and object carries
   * the per-instance animation state that fill uses.
   */
  record Vfx(
      GintoModel model,
      String clip,
      double length,
      double startTick,
      Vec3 at,
      Quaternionf rotation,
      Vector3f scale,
      int casterId,
      GintoVfxObject object) {}

  /**
   * Returns the live list itself, so callers see additions and expiry as they happen.
   */
  static List<Vfx> vfx() {
    return VFX;
  }

  static boolean hasModelVfx() {
    return !VFX.isEmpty();
  }

  /**
   * start is in game ticks, radius in blocks, ticks is the lifetime, and intensity is the peak
   * amplitude before the config strength is applied.
   */
  private record Shake(Vec3 at, double start, double radius, double ticks, double intensity) {}

  private static void addVfx(
      ClientLevel level, int casterId, GintoModel model, String clip, double length, Vec3 at, Quaternionf rotation, Vector3f scale) {
    // Points that are null or not finite are dropped. Eviction takes from the front, where the
    // oldest entries sit.
    if (at == null || !at.isFinite()) return;
    while (VFX.size() >= MAX_VFX) VFX.removeFirst();
    // Adding the partial tick makes the clip time near zero at the first extract after the cue.
    double now =
        level.getGameTime()
            + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    VFX.add(new Vfx(model, clip, length, now, at, rotation, scale, casterId, new GintoVfxObject()));
  }

  /**
   * With the batched feeder on, the burst goes to ExplodeParticles along with the camera position.
   * Otherwise clouds and sparkles are spawned through the particle engine, with counts and size
   * from burstOf and colours mixed from the caster palette toward white.
   */
  private static void burst(ClientLevel level, int casterId, Vec3 at, double size) {
    int palette = ExplodeModels.palette(level, casterId);
    if (ExplodeVfxBatch.enabled()) {
      var mc = Minecraft.getInstance();
      double now =
          level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
      ExplodeParticles.burst(
          at,
          size,
          groundUnder(level, at),
          palette,
          now,
          mc.gameRenderer.mainCamera().position());
      return;
    }
    var b = ExplodeKitMath.burstOf(size);
    int cloud = GeckoMaterialLayers.mix(palette, 0xFFFFFF, .25F), spark = GeckoMaterialLayers.mix(palette, 0xFFFFFF, .5F);
    double ground = groundUnder(level, at);
    var engine = Minecraft.getInstance().particleEngine;
    for (int k = 0; k < b.count(); k++) {
      double a = RANDOM.nextDouble() * Math.PI * 2;
      // The angle a and height u give a uniform direction on a sphere, and the cube root of a
      // uniform number spreads radii evenly through its volume (radius up to size/2). abs(u)·0.8
      // folds offsets into a flattened upper half.
      double u = RANDOM.nextDouble() * 2 - 1, r = b.size() * .5 * Math.cbrt(RANDOM.nextDouble()), s = Math.sqrt(1 - u * u);
      Vec3 off = new Vec3(Math.cos(a) * s * r, Math.abs(u) * r * .8, Math.sin(a) * s * r);
      double w = b.size() * (.5 + .4 * RANDOM.nextDouble()) * 2.0;
      // Each cloud's height is clamped to at least the ground plus 0.32 of its width, so large
      // puffs do not sink into the floor.
      Vec3 pos = new Vec3(at.x + off.x, Math.max(at.y + off.y, ground + w * .32), at.z + off.z);
      Vec3 drift = new Vec3(off.x * .025, .02 + .02 * RANDOM.nextDouble(), off.z * .025);
      var p = ExplodeParticle.create(level, ExplodeParticle.Kind.CLOUD, pos, drift, w, 16, RANDOM.nextInt(2), 0, RANDOM.nextBoolean(), cloud);
      if (p != null) engine.add(p);
    }
    for (int k = 0; k < b.sparkles(); k++) {
      // Elevation runs from -0.15 to 0.75 of a right angle (about -13.5° to 67.5°), and speed
      // grows with burst size; the added 0.05 gives every sparkle a slight lift.
      double a = RANDOM.nextDouble() * Math.PI * 2, el = (RANDOM.nextDouble() * .9 - .15) * Math.PI / 2, sp = b.size() * (.08 + .1 * RANDOM.nextDouble());
      Vec3 vel = new Vec3(Math.cos(a) * Math.cos(el) * sp, Math.sin(el) * sp + .05, Math.sin(a) * Math.cos(el) * sp);
      // The extra width grows with sqrt(size/1.6), capped at 2: size 6.4 reaches the cap, giving
      // widths from .22 to .66.
      double w = .22 + .22 * RANDOM.nextDouble() * Math.min(2.0, Math.sqrt(b.size() / 1.6));
      Vec3 pos = new Vec3(at.x, Math.max(at.y, ground + .3), at.z);
      var p = ExplodeParticle.create(level, ExplodeParticle.Kind.SPARKLE, pos, vel, w, 8 + RANDOM.nextInt(8), RANDOM.nextInt(3), 0, false, spark);
      if (p != null) engine.add(p);
    }
  }

  /**
   * Each call places two motes along from→to, one in the first half and one in the second, so
   * consecutive segments stay evenly covered.
   */
  private static void motes(ClientLevel level, int casterId, Vec3 from, Vec3 to) {
    int palette = ExplodeModels.palette(level, casterId);
    if (ExplodeVfxBatch.enabled()) {
      ExplodeParticles.motes(from, to, palette, level.getGameTime());
      return;
    }
    var engine = Minecraft.getInstance().particleEngine;
    for (int k = 0; k < 2; k++) {
      double f = (k + RANDOM.nextDouble()) / 2.0, a = RANDOM.nextDouble() * Math.PI * 2, u = RANDOM.nextDouble() * 2 - 1, h = Math.sqrt(1 - u * u);
      Vec3 drift = new Vec3(Math.cos(a) * h * .025, u * .025, Math.sin(a) * h * .025);
      int life = 8 + RANDOM.nextInt(5);
      double w = .09 + RANDOM.nextDouble() * .07;
      var p = ExplodeParticle.create(level, ExplodeParticle.Kind.MOTE, from.lerp(to, f), drift, w, life, 0, (float) RANDOM.nextDouble(), false, palette);
      if (p != null) engine.add(p);
    }
  }

  /**
   * Scans seven blocks down from the point's own block, top through top-6. It returns the top of
   * the first collision shape it finds, so at y=70.4 it checks blocks 70 down to 64. With nothing
   * solid it returns 100 below the point, which leaves the ground clamps ineffective.
   */
  private static double groundUnder(ClientLevel level, Vec3 at) {
    var pos = new BlockPos.MutableBlockPos();
    int x = (int) Math.floor(at.x), z = (int) Math.floor(at.z), top = (int) Math.floor(at.y);
    for (int y = top; y >= top - 6; y--) {
      pos.set(x, y, z);
      var shape = level.getBlockState(pos).getCollisionShape(level, pos);
      if (!shape.isEmpty()) return y + shape.max(Direction.Axis.Y);
    }
    return at.y - 100;
  }

  /**
   * Client record of one cast, built from its START cue and matched to later cues by casterId and
   * startTick.
   */
  private static final class View {

    final ExplodeCuePayload.Move move;

    final int casterId;

    final long startTick, lockUntil;

    final Vec3 feet;

    final float yaw;

    final ExplodeKitMath.Frame frame;

    final ExplodeKitMath.Orb[] orbs;

    final GintoVfxObject[] orbObjects;

    int targetId;

    Vec3 point;

    boolean hover;

    SoundInstance hoverLoop;

    View(ExplodeCuePayload p) {
      move = p.move();
      casterId = p.casterId();
      startTick = p.startTick();
      feet = p.anchor();
      yaw = p.yaw();
      frame = ExplodeKitMath.Frame.of(feet, yaw);
      targetId = p.targetId();
      point = p.point();
      int lock = (int) p.value(0, 0.0F);
      // Midnight always locks for 400 ticks; other moves use value(0) but at least 1. A start at
      // 1000 with value 30 locks until 1030.
      lockUntil = startTick + (move == ExplodeCuePayload.Move.MIDNIGHT ? 400 : Math.max(1, lock));
      if (move == ExplodeCuePayload.Move.MELTDOWN) {
        // Meltdown orbs come from ExplodeKitMath using value(1); orbObjects runs parallel to orbs,
        // so each orb keeps its own animation state.
        orbs = ExplodeKitMath.meltdownOrbs((long) p.value(1, 0.0F));
        orbObjects = new GintoVfxObject[orbs.length];
        for (int i = 0; i < orbs.length; i++) orbObjects[i] = new GintoVfxObject();
      } else {
        orbs = null;
        orbObjects = null;
      }
    }

    double age(double now) {
      return now - startTick;
    }

    /**
     * Decides whether localView returns this view, and with it whether input is frozen. KICK and
     * MELTDOWN lock for their first 20 ticks; the others lock until lockUntil.
     */
    boolean locks(double now) {
      return switch (move) {
        case KICK -> age(now) < 20;
        case BOMBING_RUN, PULVERIZE -> now < lockUntil;
        case MIDNIGHT -> now < lockUntil;
        case MELTDOWN -> age(now) < 20; // ~1 s of startup stillness
      };
    }

    /**
     * The tick loop stops and removes a view once this returns true. Midnight ends right after its
     * lock, Meltdown after 69 ticks, and the other moves 40 ticks after their lock.
     */
    boolean finished(double now) {
      double age = age(now);
      return switch (move) {
        case MIDNIGHT -> now > lockUntil;
        case MELTDOWN -> age > 69;
        default -> now > lockUntil + 40;
      };
    }

    /**
     * A negative targetId, or a target that is not loaded, falls back to the cue's point.
     */
    Vec3 goal(ClientLevel level, ExplodeKitMath.Orb orb) {
      var target = targetId >= 0 ? level.getEntity(targetId) : null;
      // damaging orbs home to the target's mid-height; cosmetic orbs take their goal from ExplodeKitMath
      if (orb.damaging())
        return target != null ? target.position().add(0, target.getBbHeight() * .5, 0) : point;
      return ExplodeKitMath.meltdownCosmeticGoal(
          orb, target != null ? target.position() : point);
    }

    /**
     * For Meltdown, motes span each in-flight orb's positions at age and age+1. For Midnight, a
     * step effect fires every 7 ticks from tick 10 (10, 17, 24…) while the caster is airborne, and
     * the hover loop starts once from age 20.
     */
    void tick(Minecraft mc, ClientLevel level, double now) {
      double age = age(now);
      if (move == ExplodeCuePayload.Move.MELTDOWN) {
        // cosmetic motes trailing each orb while it is in flight
        for (var orb : orbs) {
          if (age < orb.release() || age >= orb.arrive()) continue;
          Vec3 g = goal(level, orb);
          Vec3 a = ExplodeKitMath.meltdownOrbAt(orb, age, frame, g);
          Vec3 b = ExplodeKitMath.meltdownOrbAt(orb, age + 1, frame, g);
          if (a != null && b != null) motes(level, casterId, a, b);
        }
      }
      if (move == ExplodeCuePayload.Move.MIDNIGHT) {
        var caster = level.getEntity(casterId);
        // Without the caster entity loaded, neither step effects nor the hover sound can be
        // placed.
        if (caster == null) return;
        int t = (int) age;
        if (t >= 10 && (t - 10) % 7 == 0 && !caster.onGround())
          HirenkyakuClient.emit(
              level,
              casterId,
              caster.position(),
              ExplodeKitMath.lookFlat(caster.getYRot()),
              ExplodeModels.palette(level, casterId),
              false,
              0);
        if (hoverLoop == null && age >= 20 && BleachSounds.EXPLODE_MIDNIGHT_HOVER.isBound()) {
          // The loop stops itself once this view leaves VIEWS, so it needs no other handle.
          hoverLoop = new Loop(caster, this);
          mc.getSoundManager().play(hoverLoop);
        }
      }
    }

    void extract(
        List<ExplodeModels.Submission> out,
        ClientLevel level,
        double now,
        float partial,
        Vec3 camera,
        Frustum frustum) {
      if (move != ExplodeCuePayload.Move.MELTDOWN) return;
      double age = age(now);
      // each orb is drawn directly at its own position
      float s = (float) ExplodeKitMath.bombScale(2.0, 1.0 / 3.0);
      var look = ExplodeModels.bomb(level, casterId);
      for (int i = 0; i < orbs.length; i++) {
        var orb = orbs[i];
        // The bound here includes the arrive tick, which the mote trail in tick leaves out.
        if (age < orb.release() || age > orb.arrive()) continue;
        Vec3 at = ExplodeKitMath.meltdownOrbAt(orb, age, frame, goal(level, orb));
        if (at == null || at.distanceToSqr(camera) > RENDER_DISTANCE * RENDER_DISTANCE) continue;
        // Without a frustum, culling is skipped and only the distance test applies.
        if (frustum != null && !frustum.isVisible(new AABB(at, at).inflate(1))) continue;
        // the form clip plays over the first 5 ticks after release, then the orb idles
        double o = (age - orb.release()) / 20.0;
        // o is seconds since release; idle time restarts from zero at .25, so 8 ticks after
        // release (o=.4) plays idle at .15, looping.
        boolean form = o < .25;
        boolean batched = ExplodeVfxBatch.enabled();
        ExplodeModels.fill(
            out,
            ExplodeModels.BOMB,
            orbObjects[i],
            ExplodeModels.world(
                form ? "explode_bomb_form" : "explode_bomb_idle",
                form ? o : o - .25,
                !form,
                at,
                null,
                new Vector3f(s, s, s),
                look,
                at.distanceToSqr(camera)),
            partial,
            batched ? GeckoMaterialLayers.Mode.LIT : null);
        // In batched mode a core is also queued, with clip length .25 for form and .5 for idle,
        // matching the clip chosen above.
        if (batched)
          ExplodeVfxBatch.addBombCore(
              form ? "explode_bomb_form" : "explode_bomb_idle",
              form ? .25 : .5,
              !form,
              form ? o : o - .25,
              at,
              s,
              ExplodeModels.palette(level, casterId));
      }
    }

    /**
     * Nulling hoverLoop lets stop run more than once without stopping the sound again.
     */
    void stop(Minecraft mc) {
      if (hoverLoop != null) mc.getSoundManager().stop(hoverLoop);
      hoverLoop = null;
      AbilityFacingHold.release(casterId);
    }
  }

  /**
   * Looping hover sound that follows the caster each tick and stops itself when the caster is
   * removed or VIEWS no longer maps that caster to this exact view.
   */
  private static final class Loop extends AbstractTickableSoundInstance {

    private final Entity caster;

    private final View view;

    Loop(Entity caster, View view) {
      super(BleachSounds.EXPLODE_MIDNIGHT_HOVER.value(), SoundSource.PLAYERS, RandomSource.create());
      this.caster = caster;
      this.view = view;
      looping = true;
      delay = 0;
      volume = .7F;
      x = caster.getX();
      y = caster.getY();
      z = caster.getZ();
    }

    @Override
    public void tick() {
      if (caster.isRemoved() || VIEWS.get(view.casterId) != view) this.stop();
      else {
        x = caster.getX();
        y = caster.getY();
        z = caster.getZ();
      }
    }
  }

  /**
   * A new level wipes the old state, then requests a baked clip for each PIXEL_CLIPS entry, read
   * as model, clip name and length.
   */
  private static void ensureLevel(ClientLevel level) {
    if (level == activeLevel) return;
    clear();
    activeLevel = level;
    for (var clip : ExplodeModels.PIXEL_CLIPS)
      ExplodeBakedClips.get((GintoModel) clip[0], (String) clip[1], (Double) clip[2]);
  }

  /**
   * Also nulls activeLevel, so the next ensureLevel repeats the clip warm-up even for the same
   * level.
   */
  private static void clear() {
    var mc = Minecraft.getInstance();
    for (View v : VIEWS.values()) v.stop(mc);
    VIEWS.clear();
    VFX.clear();
    SHAKES.clear();
    ExplodeParticles.clear();
    activeLevel = null;
  }

  /**
   * Only the local player's own view counts, and only while it still locks; otherwise movement and
   * interaction leave input alone.
   */
  private static View localView() {
    var mc = Minecraft.getInstance();
    if (mc.player == null || mc.level == null || VIEWS.isEmpty()) return null;
    View v = VIEWS.get(mc.player.getId());
    return v != null && v.locks(mc.level.getGameTime()) ? v : null;
  }

  /**
   * Having no level clears leftover state. While paused nothing expires or advances, since all
   * timing uses game time.
   */
  private static void tick(ClientTickEvent.Post event) {
    var mc = Minecraft.getInstance();
    if (mc.level == null) {
      if (activeLevel != null) clear();
      return;
    }
    ensureLevel(mc.level);
    if (mc.isPaused()) return;
    double now = mc.level.getGameTime();
    // A clip is kept 0.05 s past its length: length .25 s started at tick 100 is removed once now
    // passes 106.
    VFX.removeIf(v -> (now - v.startTick) / 20.0 > v.length + .05);
    SHAKES.removeIf(s -> now - s.start > s.ticks);
    // advance the batched particles once per client tick
    ExplodeParticles.tick(now);
    // The explicit iterator allows removal while walking the map.
    var it = VIEWS.entrySet().iterator();
    while (it.hasNext()) {
      View v = it.next().getValue();
      if (v.finished(now)) {
        v.stop(mc);
        it.remove();
      } else v.tick(mc, mc.level, now);
    }
    ClientLevel level = mc.level;
    ClientEntityIndex.forEach(
        ExplodeReishiBombEntity.class,
        level,
        bomb -> {
          // Skipping tickCount 0 keeps the mote segment from starting at the bomb's previous
          // position before it has moved a tick.
          if (bomb.flying() && bomb.tickCount > 0)
            motes(
                level,
                bomb.ownerEntityId(),
                new Vec3(bomb.xo, bomb.yo, bomb.zo),
                bomb.position());
        });
  }

  /**
   * Key presses are captured before being cleared, so Midnight flight can still read them while
   * vanilla movement sees no input. Each move then overrides velocity, and the fall distance reset
   * keeps the held or steered motion from building fall damage.
   */
  private static void movement(MovementInputUpdateEvent event) {
    if (!(event.getEntity() instanceof LocalPlayer player)) return;
    View v = localView();
    if (v == null || !player.isAlive()) return;
    var input = event.getInput();
    var keys = input == null ? Input.EMPTY : input.keyPresses;
    if (input != null) {
      input.keyPresses = Input.EMPTY;
      // clear both the key presses and the move vector
      LichtSchildRushClient.zeroMoveVector(input);
    }
    Vec3 m = player.getDeltaMovement();
    switch (v.move) {
      case KICK -> player.setDeltaMovement(0, Math.min(0, m.y), 0);
      case MELTDOWN -> player.setDeltaMovement(0, Math.min(0, m.y), 0);
      case BOMBING_RUN, PULVERIZE -> player.setDeltaMovement(Vec3.ZERO);
      case MIDNIGHT -> player.setDeltaMovement(flight(v, player, keys));
    }
    player.resetFallDistance();
  }

  /**
   * The first 5 ticks hold position except for falling. Until tick 20, or until a FLIGHT cue sets
   * hover, the player lifts at .56 up and .58 horizontal; after that keys steer at .52, with jump
   * and shift giving ±.34 vertical. Forward plus left normalises the diagonal, so it also moves at
   * .52, not .74.
   */
  private static Vec3 flight(View v, LocalPlayer player, Input keys) {
    double age = v.age(player.level().getGameTime());
    if (age < 5) return new Vec3(0, Math.min(0, player.getDeltaMovement().y), 0);
    boolean lifting = age < 20 && !v.hover;
    double speed = lifting ? .58 : .52;
    double f = (keys.forward() ? 1 : 0) - (keys.backward() ? 1 : 0);
    double s = (keys.left() ? 1 : 0) - (keys.right() ? 1 : 0);
    Vec3 forward = ExplodeKitMath.lookFlat(player.getYRot());
    // Negating the right vector gives left, so positive s from the left key moves left.
    Vec3 left = ExplodeKitMath.rightOf(forward).scale(-1);
    Vec3 h = forward.scale(f).add(left.scale(s));
    h = h.lengthSqr() > 1.0E-6 ? h.normalize().scale(speed) : Vec3.ZERO;
    double vy =
        lifting
            ? .56
            : (keys.jump() ? .34 : 0) - (keys.shift() ? .34 : 0);
    return new Vec3(h.x, vy, h.z);
  }

  /**
   * Cancels attack, use and pick key actions and the hand swing while the local view locks;
   * Midnight and open screens are left alone.
   */
  private static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
    View v = localView();
    if (v == null
        || v.move == ExplodeCuePayload.Move.MIDNIGHT
        || Minecraft.getInstance().gui.screen() != null) return;
    event.setSwingHand(false);
    event.setCanceled(true);
  }

  /**
   * Sums every active shake, each fading linearly in time and with distance inside its radius.
   * Intensity .25 at tick 1 of 4, 3 blocks from a radius-6 shake, gives .25·.75·.5 ≈ .094, or
   * about .28° at strength 1. The result is capped at 3°, and different sine rates keep pitch, yaw
   * and roll out of step.
   */
  private static void camera(ViewportEvent.ComputeCameraAngles event) {
    var mc = Minecraft.getInstance();
    if (mc.level == null
        || mc.level != activeLevel
        || mc.isPaused()
        || SHAKES.isEmpty()) return;
    double strength = CombatImpactConfig.IMPACT_SHAKE_STRENGTH.get();
    if (strength <= 0) return;
    double now =
        mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    Vec3 eye = event.getCamera().position();
    double amplitude = 0.0;
    for (Shake s : SHAKES) {
      double age = now - s.start;
      if (age < 0 || age > s.ticks) continue;
      double fall = Math.clamp(1.0 - eye.distanceTo(s.at) / Math.max(1.0, s.radius), 0.0, 1.0);
      amplitude += s.intensity * (1.0 - age / s.ticks) * fall;
    }
    if (amplitude <= .0001) return;
    double t = now * 4.5;
    double degrees = Math.min(3.0, amplitude * 3.0 * strength);
    event.setPitch(event.getPitch() + (float) (Math.sin(t * 1.7 + 1) * degrees));
    event.setYaw(event.getYaw() + (float) (Math.sin(t * 1.3) * degrees));
    event.setRoll(event.getRoll() + (float) (Math.sin(t * 1.1 + 2) * degrees * .4));
  }

  /**
   * FRAMES is reset first so a frame with nothing to draw never reuses the last list. The finished
   * list is copied into the render state.
   */
  private static void extract(ExtractLevelRenderStateEvent event) {
    event.getRenderState().setRenderData(FRAMES, null);
    if (event.getLevel() != activeLevel || (VFX.isEmpty() && VIEWS.isEmpty())) return;
    ClientLevel level = event.getLevel();
    float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    double now = level.getGameTime() + partial;
    Vec3 camera = event.getCamera().position();
    List<ExplodeModels.Submission> out = new ArrayList<>();
    // with the batched feeder on, model VFX are not submitted here
    for (Vfx v : ExplodeVfxBatch.enabled() ? List.<Vfx>of() : VFX) {
      double s = (now - v.startTick) / 20.0;
      if (s < 0 || s > v.length) continue;
      double distanceSq = v.at.distanceToSqr(camera);
      if (distanceSq > RENDER_DISTANCE * RENDER_DISTANCE) continue;
      // A culling margin of six times the largest scale plus two blocks: scale 2 gives 14 blocks.
      double reach = 6 * Math.max(v.scale.x, Math.max(v.scale.y, v.scale.z)) + 2;
      if (event.getFrustum() != null && !event.getFrustum().isVisible(new AABB(v.at, v.at).inflate(reach))) continue;
      ExplodeModels.fill(
          out,
          v.model,
          v.object,
          ExplodeModels.world(
              v.clip, s, false, v.at, v.rotation, v.scale, ExplodeModels.pixel(level, v.casterId), distanceSq),
          partial);
    }
    for (View v : VIEWS.values()) v.extract(out, level, now, partial, camera, event.getFrustum());
    if (!out.isEmpty()) event.getRenderState().setRenderData(FRAMES, List.copyOf(out));
  }

  /**
   * Pending clip bakes are flushed before the frames are drawn, using the same collector and
   * camera state.
   */
  private static void submit(SubmitCustomGeometryEvent event) {
    CameraRenderState cameraState = event.getLevelRenderState().cameraRenderState;
    if (ExplodeBakedClips.hasPending())
      ExplodeBakedClips.bakePending(event.getSubmitNodeCollector(), cameraState);
    List<ExplodeModels.Submission> frames = event.getLevelRenderState().getRenderData(FRAMES);
    if (frames == null) return;
    for (ExplodeModels.Submission s : frames)
      s.renderer().performRenderPass(s.state(), event.getPoseStack(), event.getSubmitNodeCollector(), cameraState);
  }
}

/*
 * Keeps the client-side animation and draw state of one dome per zone entity. A weakly keyed map
 * hands out the domes. `update` turns the zone's recorded world times (start, output change,
 * death, end) and the local camera into radius, centre, blend scalars and tinted colours. `submit`
 * then writes those values into shader parameter slots and queues the occluder, body, aura and
 * seal draws in ascending order. `update` must run before `submit` each frame, because `submit`
 * reads `present`, `inside`, `cameraDistance`, `r` and the colour arrays that `update` sets. Node
 * timings and edges are written once, node positions only on yaw changes, and the seal bands only
 * when yaw, event state or quantised output change.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.ability.deathdealing.GiftBereichTimeline;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Render and animation state for one Gift Bereich zone. */
final class GiftBereichDome {
  /**
   * Weak keys let a dome go away once its zone entity is no longer strongly referenced. The
   * compound operations in `of` and `snapshot` also hold the map's own lock.
   */
  private static final Map<GiftBereichZoneEntity, GiftBereichDome> DOMES =
      Collections.synchronizedMap(new WeakHashMap<>());
  private static final Identifier NODE_TEXTURE = DeathdealingMaterial.PIXEL_ATLAS;
  private static final Identifier FALLBACK_TEXTURE =
      Identifier.fromNamespaceAndPath(
          "bleachcraft", "textures/effect/gift_bereich_domain.png");
  /**
   * Submission orders for the dome passes, from the occluder at 38 up to mist at 42; `node` and
   * the fallback path pass these to `collector.order`.
   */
  static final int ORDER_OCCLUDER = 38;
  static final int ORDER_BODY = 39;
  static final int ORDER_AURA = 40;
  static final int ORDER_SEALS = 41;
  static final int ORDER_MIST = 42;
  static final float MIST_RADIUS = 11f;
  private static final float WRAP = 8192f;

  // ─── per-frame animation state ───
  boolean present;
  /**
   * `t` is seconds since the zone start. `r` is the current radius and `full` the clamped zone
   * radius. `tau`, `outClock` and `flashAt` use -1 to mean the clock has not started.
   */
  float t, r, form, flare, fire, seal, output, pulse, haywire, collapse, tau = -1f, clock, outClock = -1f, flashAt = -1f, flashStrength, full = GiftBereichLayout.RADIUS;
  double cx, cy, cz, floorY;
  float cutDepth; // how far the lowest surrounding ground lies below the floor
  /**
   * `groundTick` at `Long.MIN_VALUE` and `groundY` at NaN make the first `refreshGround` call
   * always sample the world.
   */
  private long groundTick = Long.MIN_VALUE;
  private double groundY = Double.NaN, groundBase = Double.NaN;
  private ReiatsuMaterialState glowState;
  private float[] glowStateRgb;
  boolean inside;
  double cameraDistance;
  /**
   * `Long.MIN_VALUE` means no output change has been seen yet; `outputAt` and the choice of
   * `outFrom` in `update` test for it.
   */
  private long lastOutputTime = Long.MIN_VALUE;
  private long firstOutputTime = -1L;
  private float outFrom, outTo;

  // ─── colours, tinted to the caster's reiatsu ───
  private float[] reiatsu;
  float[] dark, body, hot, light, core, mist, mote, inside_;

  // ─── the geometry ───
  private final GiftBereichMesh.Warp warp = new GiftBereichMesh.Warp();
  /**
   * Shell factors put the seal layer just outside the body surface (1.006) and the occluder just
   * inside it (0.998).
   */
  private final SphereGeometry bodyGeo = new SphereGeometry(GiftBereichMesh.BODY, 1f);
  private final SphereGeometry sealGeo = new SphereGeometry(GiftBereichMesh.BODY, 1.006f);
  private final SphereGeometry auraGeo = new SphereGeometry(GiftBereichMesh.AURA, 1f + GiftBereichLayout.WISP_REACH);
  private final SphereGeometry occluderGeo = new SphereGeometry(GiftBereichMesh.OCCLUDER, 0.998f);
  private final MistGeometry mistGeo = new MistGeometry();

  // ─── materials ───
  private final DeathdealingMaterial.Builder bodyB = builder(bodyGeo).writesSceneDepth(true);
  private final DeathdealingMaterial.Builder sealB = builder(sealGeo);
  private final DeathdealingMaterial.Builder auraB = builder(auraGeo);
  private final DeathdealingMaterial.Builder occluderB = builder(occluderGeo).captures(false).occluderOnly(true);
  private final DeathdealingMaterial.Builder mistB = builder(mistGeo).captures(false);
  private final DeathdealingMaterial bodyM = bodyB.build();
  private final DeathdealingMaterial sealM = sealB.build();
  private final DeathdealingMaterial auraM = auraB.build();
  private final DeathdealingMaterial occluderM = occluderB.build();
  private final DeathdealingMaterial mistM = mistB.build();

  int sealLoopMax;
  int lastQuads;

  /**
   * Creates a dome that is not put into the shared map, so `snapshot` never returns it and the
   * caller keeps it alive.
   */
  static GiftBereichDome detached() {
    return new GiftBereichDome();
  }

  private GiftBereichDome() {
    // Node timings and edges are fixed; write them once into every material.
    for (DeathdealingMaterial.Builder b :
        new DeathdealingMaterial.Builder[] {bodyB, sealB, auraB, occluderB, mistB}) {
      // Slots 180–339 take the first two floats of each four-float `NODE_TIMES` entry, and slots
      // 340–499 take the four `EDGES` floats; for example, index i = 3 reads entries 12 and 13.
      for (int i = 0; i < 160; i++) {
        int n = i * 4;
        b.set(180 + i, GiftBereichLayout.NODE_TIMES[n], GiftBereichLayout.NODE_TIMES[n + 1], 0f, 0f);
        b.set(
            340 + i,
            GiftBereichLayout.EDGES[n],
            GiftBereichLayout.EDGES[n + 1],
            GiftBereichLayout.EDGES[n + 2],
            GiftBereichLayout.EDGES[n + 3]);
      }
    }
  }

  /**
   * Every material uses the `DELUXE` parameter block; the geometry callback is what emits that
   * material's vertices.
   */
  private static DeathdealingMaterial.Builder builder(BiConsumer<PoseStack.Pose, VertexConsumer> geometry) {
    return DeathdealingMaterial.builder(DeathdealingMaterial.Block.DELUXE, geometry);
  }

  /** Dome for the given zone, created on first use. */
  static GiftBereichDome of(GiftBereichZoneEntity zone) {
    synchronized (DOMES) {
      // `computeIfAbsent` runs under the map lock, so two callers asking for the same new zone
      // receive the same dome.
      return DOMES.computeIfAbsent(zone, z -> new GiftBereichDome());
    }
  }

  static Map<GiftBereichZoneEntity, GiftBereichDome> snapshot() {
    synchronized (DOMES) {
      // Pruning happens only here and through the weak keys, so a removed zone can stay mapped
      // until the next snapshot.
      DOMES.keySet().removeIf(z -> z.isRemoved());  // drop zones that have been removed
      // `Map.copyOf` returns an immutable copy that callers can iterate after the lock is
      // released.
      return Map.copyOf(DOMES);
    }
  }

  static void clear() {
    DOMES.clear();
  }

  void update(GiftBereichZoneEntity zone, float partial, Vec3 camera) {
    // Wraps a live zone entity in the `GiftBereichSource` view that the main update reads.
    update(new GiftBereichSource.Entity(zone), partial, camera);
  }

  /** Advances the animation state. {@code partial} interpolates within the tick. */
  void update(GiftBereichSource zone, float partial, Vec3 camera) {
    long gameTime = zone.level().getGameTime();
    double now = gameTime + partial;
    // A start time of 0 or less gives t = -1. For example, start 1000, game time 1030 and partial
    // 0.5 give t = 30.5 / 20 = 1.525 s.
    t = zone.startTime() > 0 ? (gameTime - zone.startTime() + partial) / 20f : -1f;
    // `present` and `flashAt` are reset first, so every early return leaves the dome hidden and
    // without a flash.
    present = false;
    flashAt = -1f;
    // Before the seed time the method returns here, and every other field keeps its value from the
    // previous frame.
    if (t < GiftBereichLayout.SEED) return;

    Vec3 base = zone.centre();
    // The radius is clamped to 1..128, so 200 becomes 128 and 0 becomes 1. The floor scan depth
    // and the ring samples in `refreshGround` use this value.
    full = Math.max(1f, Math.min(128f, zone.radius()));
    refreshGround(zone, base, gameTime);
    floorY = groundY;
    // Once the cutscene has started, the dome clock is at least DOME_FIRST past its start.
    float cutStart = GiftBereichTimeline.cutsceneStart();
    // Before the cutscene, `dc` equals `t`. From `cutStart` on, it jumps ahead: with `cutStart` 5
    // and `DOME_FIRST` 2, t = 5.1 gives dc = 7.
    float dc = t >= cutStart ? Math.max(t, cutStart + GiftBereichLayout.DOME_FIRST) : t;
    // The dome starts at the owner when they are close to the centre, otherwise at the
    // centre itself.
    double fy0 = base.y - GiftBereichLayout.CENTRE_Y;
    UUID ownerId = zone.owner();
    Player owner = ownerId == null ? null : DeathdealingLook.player(zone.level(), ownerId);
    double fx0, fz0;
    // 64.0 is a squared distance, so the owner must be within 8 blocks. The test uses the owner's
    // current position, while the start point uses the partial-tick position.
    if (owner != null && owner.position().distanceToSqr(base) < 64.0) {
      Vec3 at = owner.getPosition(partial);
      fx0 = at.x;
      fy0 = at.y;
      fz0 = at.z;
    } else {
      fx0 = base.x;
      fz0 = base.z;
    }
    // Offset the starting point by the seed offset, turned by the dome yaw.
    {
      // Forward is (-sin yaw, cos yaw) and right is (-forward.z, forward.x). `sd[0]` shifts along
      // right, `sd[1]` up and `sd[2]` against forward. At yaw 0, forward is (0, 1), so the offset
      // is (-sd[0], sd[1], -sd[2]).
      double rad = Math.toRadians(zone.domeYaw());
      float fxw = (float) -Math.sin(rad), fzw = (float) Math.cos(rad);
      float rxw = -fzw, rzw = fxw;
      float[] sd = GiftBereichLayout.DOME_SEED;
      fx0 += rxw * sd[0] - fxw * sd[2];
      fy0 += sd[1];
      fz0 += rzw * sd[0] - fzw * sd[2];
    }
    double hx = fx0, hy = fy0, hz = fz0;

    // Growth: the radius swells to full while the origin moves from the start point
    // to the zone centre.
    float[] grow = GiftBereichLayout.GROW;
    float[] swell = GiftBereichLayout.SWELL;
    float[] tr = GiftBereichLayout.TRANSFORM;
    // `fire` eases over the window from `grow[0]` to `tr[0]`. Once the cutscene has started, it is
    // held at no less than `DOME_FIRE`.
    fire = GiftBereichLayout.ease((dc - grow[0]) / (tr[0] - grow[0]));
    if (t >= cutStart) fire = Math.max(fire, GiftBereichLayout.DOME_FIRE);
    form = 1f;
    flare = 0f;
    double k;
    // In the seed phase, the radius eases toward `SEED_R` over the 0.15 s after `SEED`, the origin
    // stays at the start point (k = 0) and `form` is 0.
    if (dc < grow[0]) {
      r = GiftBereichLayout.SEED_R
          * GiftBereichLayout.ease(Math.min(1f, (dc - GiftBereichLayout.SEED) / 0.15f));
      k = 0;
      form = 0f;
    } else {
      // The growth span runs from `grow[0]` to the last swell key. `r` goes from `SEED_R` to
      // `full` across all of it, while k's ease argument reaches 1 halfway through, so the origin
      // travels to the centre faster than the radius grows.
      float span = swell[swell.length - 1] - grow[0];
      r = GiftBereichLayout.SEED_R
          + (full - GiftBereichLayout.SEED_R)
              * GiftBereichLayout.smoother((dc - grow[0]) / span);
      k = GiftBereichLayout.ease((dc - grow[0]) / (span * 0.5f));
      // `form` is 0 until `tr[0]`, then eases up with `flare` matching it until `tr[1]`; after
      // that it keeps the 1 assigned above.
      if (dc < tr[0]) form = 0f;
      else if (dc < tr[1]) {
        float e = GiftBereichLayout.ease((dc - tr[0]) / (tr[1] - tr[0]));
        form = e;
        flare = e;
      } else if (dc < swell[swell.length - 1]) {
        // The flare falls over the swell window.
        float u = (dc - swell[0]) / (swell[swell.length - 1] - swell[0]);
        // `flare` holds at 1 until 40% of the swell window has passed. It then eases down toward
        // 0.4, the ease argument reaching 1 at the window's end.
        flare = 1 - 0.6f * GiftBereichLayout.ease((u - 0.4f) / 0.6f);
      } else {
        // After the swell, `flare` falls linearly from 0.4 to 0 over 0.3 s; for example, 0.15 s
        // later it is 0.2.
        flare = Math.max(0, 0.4f * (1 - (dc - swell[swell.length - 1]) / 0.3f));
      }
    }
    // The origin moves from the start point toward the zone centre by the fraction k.
    cx = hx + (base.x - hx) * k;
    cy = hy + (base.y - hy) * k;
    cz = hz + (base.z - hz) * k;
    // `seal` counts seconds from the seal start, with -1 before it; `submit` draws seal layers
    // only when it is 0 or more.
    seal = t >= GiftBereichTimeline.sealStart() ? t - GiftBereichTimeline.sealStart() : -1f;
    // Output is eased between recorded world times, so every client sees the same value.
    int level = zone.outputLevel();
    long outTime = zone.outputTime();
    // After death the output stops advancing.
    long deathAt = zone.deathTime();
    double nowOut = deathAt >= 0 ? Math.min(now, deathAt) : now;
    output = 0f;
    pulse = 0f;
    outClock = -1f;
    if (outTime >= 0) {
      // The target is 0 for level 0 or below, `OVERDRIVE_LEVEL` in overdrive, and otherwise level
      // / `OUTPUT_LEVELS` capped at 1. For example, level 2 of 4 gives 0.5.
      float to = level <= 0 ? 0f : GiftBereichLayout.OVERDRIVE ? GiftBereichLayout.OVERDRIVE_LEVEL : Math.min(1f, (float) level / GiftBereichLayout.OUTPUT_LEVELS);
      float outT = (float) ((nowOut - outTime) / 20.0);
      // A new recorded time marks a new change. `outFrom` must be computed before `lastOutputTime`
      // is replaced, because `outputAt` still reads the old time, `outFrom` and `outTo`.
      if (outTime != lastOutputTime) {
        // A change first seen after its rise time starts at the target; otherwise it
        // fades from the current value.
        outFrom = lastOutputTime == Long.MIN_VALUE && outT > GiftBereichLayout.OUTPUT_RISE ? to : lastOutputTime == Long.MIN_VALUE ? 0f : outputAt(nowOut);
        outTo = to;
        lastOutputTime = outTime;
        // `firstOutputTime` keeps the first non-zero change across later changes, so `outClock`
        // counts from the start of the current raised period.
        if (firstOutputTime < 0 && level > 0) firstOutputTime = outTime;
      }
      output = outputAt(nowOut);
      // An increase gives a pulse, and a short flash while the zone is alive.
      if (outT >= 0 && outTo > outFrom) {
        // The pulse decays exponentially: 1 at the change, about 0.37 after 0.35 s and about 0.14
        // after 0.7 s.
        pulse = (float) Math.exp(-outT / 0.35f);
        if (outT < 0.3f && deathAt < 0) {
          // `flashAt` runs from 0 to 1 over the first 0.3 s; for example, outT = 0.15 gives 0.5.
          flashAt = outT / 0.3f;
          flashStrength = 0.75f;
        }
      }
      // A release back to zero starts a fresh rise.
      if (level <= 0 && output <= 0.001f) firstOutputTime = -1L;
      if (firstOutputTime >= 0) outClock = (float) ((now - firstOutputTime) / 20.0);
    }
    // Seconds since death.
    long death = zone.deathTime();
    float deathCollapse = 0f;
    boolean gone = false;
    if (death >= 0) {
      // `tau` is clamped at 0 for a death time slightly ahead of now. `deathCollapse` ramps from 0
      // to 1 between the two `DEATH_COLLAPSE` keys; halfway gives 0.5, and reaching the second key
      // removes the dome.
      tau = Math.max(0, (float) ((now - death) / 20.0));
      haywire = GiftBereichLayout.ease(tau / GiftBereichLayout.HAYWIRE);
      float[] c = GiftBereichLayout.DEATH_COLLAPSE;
      deathCollapse = Math.max(0, Math.min(1, (tau - c[0]) / (c[1] - c[0])));
      gone = tau >= c[1];
      clock = GiftBereichLayout.deathClock(tau);
    } else {
      tau = -1f;
      haywire = 0f;
      clock = 0f;
    }
    // The natural end dissolves over DISSOLVE_LEN seconds; the stronger collapse wins.
    long end = zone.endTime();
    float endCollapse = 0f;
    if (end >= 0) {
      float e = (float) ((now - end) / 20.0);
      // `endCollapse` is the fraction of the dissolve elapsed; for example, 1 s into a 2 s
      // dissolve gives 0.5.
      endCollapse = Math.max(0, Math.min(1, e / GiftBereichLayout.DISSOLVE_LEN));
      if (e >= GiftBereichLayout.DISSOLVE_LEN) gone = true;
    }
    collapse = Math.max(deathCollapse, endCollapse);
    // When the dome is gone, `present` stays false from the reset above, so `submit` draws
    // nothing, and the nodes, colours and warp are not updated.
    if (gone) return;

    // Everyone but the caster sees a short flash at the cutscene flash time.
    float flashT = cutStart + GiftBereichLayout.CUTSCENE_FLASH;
    // `caster` is true only when the owner's UUID matches the local player; with no local player
    // or no owner, the flash is shown.
    boolean caster = ownerId != null
        && Minecraft.getInstance().player != null
        && ownerId.equals(Minecraft.getInstance().player.getUUID());
    if (!caster && t >= flashT && t < flashT + 0.3f) {
      flashAt = (t - flashT) / 0.3f;
      flashStrength = 0.85f;
    }

    // A radius of 0.01 or less counts as absent, for example in the first instant of the seed
    // ease.
    present = r > 0.01f;
    turnNodes(zone.domeYaw());
    double dx = camera.x - cx, dy = camera.y - cy, dz = camera.z - cz;
    cameraDistance = Math.sqrt(dx * dx + dy * dy + dz * dz);
    // `inside` compares the camera distance with the unwarped radius `r`.
    inside = cameraDistance < r;
    colours(zone, owner);
    // One `warp` instance is shared by every `SphereGeometry` of this dome and is read when their
    // vertices are emitted.
    warp.haywire = haywire;
    warp.output = output;
    warp.collapse = collapse;
  }

  // Turns the node positions by the dome yaw and writes them into every material;
  // only when the yaw changes.
  private void turnNodes(float yaw) {
    // `nodesYaw` starts as NaN, and NaN == NaN is false, so the first call always writes. Slots
    // 20–179 receive each node turned by the yaw, with its fourth component copied unchanged.
    if (yaw == nodesYaw) return;
    nodesYaw = yaw;
    double rad = Math.toRadians(yaw);
    float fx = (float) -Math.sin(rad), fz = (float) Math.cos(rad);
    float rx = -fz, rz = fx;
    for (DeathdealingMaterial.Builder b :
        new DeathdealingMaterial.Builder[] {bodyB, sealB, auraB, occluderB, mistB}) {
      for (int i = 0; i < 160; i++) {
        int n = i * 4;
        float u = GiftBereichLayout.NODES[n], v = GiftBereichLayout.NODES[n + 1],
            w = GiftBereichLayout.NODES[n + 2];
        b.set(
            20 + i,
            rx * u - fx * w,
            v,
            rz * u - fz * w,
            GiftBereichLayout.NODES[n + 3]);
      }
    }
  }

  // Finds the floor under the centre and how deep the surrounding ground drops;
  // refreshed every 40 ticks or when the centre moves vertically.
  private void refreshGround(GiftBereichSource zone, Vec3 base, long gameTime) {
    // The stored floor is reused while it was sampled under 40 ticks ago and the centre height is
    // unchanged; horizontal movement alone does not trigger a resample.
    if (!Double.isNaN(groundY) && gameTime - groundTick < 40 && base.y == groundBase) return;
    groundTick = gameTime;
    groundBase = base.y;
    Level level = zone.level();
    // Search down from the centre for up to a radius for the first blocking block.
    double floor = base.y - GiftBereichLayout.CENTRE_Y;
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    int x = (int) Math.floor(base.x), z = (int) Math.floor(base.z);
    // The scan starts at the default floor rounded to the nearest block and walks down at most
    // `full` blocks. It stops at an unloaded position, and the floor becomes the top face of the
    // first block that blocks motion, if that is lower.
    int top = (int) Math.floor(base.y - GiftBereichLayout.CENTRE_Y + 0.5);
    for (int y = top; y >= top - (int) full; y--) {
      pos.set(x, y, z);
      if (!level.isLoaded(pos)) break;
      if (level.getBlockState(pos).blocksMotion()) {
        floor = Math.min(floor, y + 1.0);
        break;
      }
    }
    // Sample rings at 0.35, 0.7 and 0.95 of the radius for the lowest surface height.
    double lowest = floor;
    float rr = full;
    // 24 angles times 3 radius fractions give 72 samples. A heightmap value at or below the
    // level's minimum Y means no surface and is ignored.
    for (int k = 0; k < 24; k++) {
      double a = 2 * Math.PI * k / 24;
      for (float f : new float[] {0.35f, 0.7f, 0.95f}) {
        int sx = (int) Math.floor(base.x + Math.cos(a) * rr * f);
        int sz = (int) Math.floor(base.z + Math.sin(a) * rr * f);
        // The floor height here serves only the `isLoaded` check for that column.
        pos.set(sx, (int) floor, sz);
        if (!level.isLoaded(pos)) continue;
        int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING, sx, sz);
        if (h > level.getMinY()) lowest = Math.min(lowest, h);
      }
    }
    groundY = floor;
    // For example, floor 64 with lowest ground 58 gives 64 - 58 + 2 = 8. Flat ground gives 2, and
    // the result is capped at the radius.
    cutDepth =
        (float) Math.max(0.0, Math.min((double) rr, floor - lowest + 2.0));
  }

  private ReiatsuMaterialState glowState() {
    // The cache is keyed by the reference of `hot`; it is rebuilt whenever `colours` assigns a
    // different array.
    if (glowState == null || glowStateRgb != hot) {
      glowState = DeathdealingRender.state(hot);
      glowStateRgb = hot;
    }
    return glowState;
  }

  private float outputAt(double now) {
    // Before any change has been seen, the target is returned directly.
    if (lastOutputTime == Long.MIN_VALUE) return outTo;
    float since = (float) ((now - lastOutputTime) / 20.0);
    boolean rising = outTo > outFrom;
    // A rise eases over `OUTPUT_RISE` seconds; a fall eases over `OVERDRIVE_REVERT` seconds.
    float v = outFrom + (outTo - outFrom) * GiftBereichLayout.ease(since
        / (rising ? GiftBereichLayout.OUTPUT_RISE : GiftBereichLayout.OVERDRIVE_REVERT));
    // Overdrive reverts after its duration.
    if (GiftBereichLayout.OVERDRIVE && outTo > 0f && since > GiftBereichLayout.OVERDRIVE_DURATION) {
      v *= 1f - GiftBereichLayout.ease((since - GiftBereichLayout.OVERDRIVE_DURATION)
          / GiftBereichLayout.OVERDRIVE_REVERT);
    }
    return v;
  }

  // Colour source: the owner, then the zone's reiatsu, then a non-default bloom colour.
  private void colours(GiftBereichSource zone, Player owner) {
    float[] rc;
    if (owner != null) {
      rc = DeathdealingLook.reiatsu(owner);
    } else if (zone.reiatsu() >= 0) {
      int c = zone.reiatsu();
      // The packed 0xRRGGBB value is split into 0..1 channels; for example, 0xFF8000 gives (1,
      // 0.502, 0).
      rc = new float[] {(c >> 16 & 0xff) / 255f, (c >> 8 & 0xff) / 255f, (c & 0xff) / 255f};
    } else if (zone.bloomColor() != 9109643) {
      int c = zone.bloomColor();
      rc = new float[] {(c >> 16 & 0xff) / 255f, (c >> 8 & 0xff) / 255f, (c & 0xff) / 255f};
    } else {
      rc = DeathdealingLook.reiatsu(null);
    }
    // If the source colour is equal in content, retinting is skipped, so the tinted arrays keep
    // their references and `glowState`'s cache stays valid.
    if (reiatsu != null && Arrays.equals(reiatsu, rc)) return;
    reiatsu = rc;
    dark = DeathdealingLook.tint(GiftBereichLayout.DARK, rc);
    body = DeathdealingLook.tint(GiftBereichLayout.BODY, rc);
    hot = DeathdealingLook.tint(GiftBereichLayout.HOT, rc);
    light = DeathdealingLook.tint(GiftBereichLayout.LIGHT, rc);
    core = DeathdealingLook.tint(GiftBereichLayout.CORE, rc);
    mist = DeathdealingLook.tint(GiftBereichLayout.MIST_COLOUR, rc);
    mote = DeathdealingLook.tint(GiftBereichLayout.MOTE_COLOUR, rc);
    inside_ = GiftBereichLayout.INSIDE_LIGHT;
  }

  /** Ground-mist strength: grows after death, capped, and fades with the collapse. */
  float mistStrength() {
    // Before death the strength is `MIST_BASE`. After it, the strength grows by
    // e^(`MIST_RATE`·tau), is capped at `MIST_CAP`, and is scaled by 1 - collapse, reaching 0 at
    // full collapse.
    float k = GiftBereichLayout.MIST_BASE
        * (tau >= 0f ? (float) Math.exp(GiftBereichLayout.MIST_RATE * tau) : 1f);
    return Math.min(GiftBereichLayout.MIST_CAP, k) * (1f - collapse);
  }

  private static float wrap(double v) {
    // Maps v into [0, 8192); for example, -1 gives 8191 and 8200 gives 8.
    return (float) (v - Math.floor(v / 8192.0) * 8192.0);
  }

  /**
   * A single reused buffer: each call to `counts` overwrites it, so callers read the values
   * straight away.
   */
  private int[] countsScratch = new int[2];

  private int[] counts() {
    // The full node and edge sets switch on once the death or output clock has started.
    boolean on = (tau >= 0f ? tau * 0.3f : outClock) >= 0f;
    countsScratch[0] = on ? GiftBereichLayout.NODE_COUNT : GiftBereichLayout.BASE_NODES;
    countsScratch[1] = on ? GiftBereichLayout.EDGE_COUNT : GiftBereichLayout.BASE_EDGES;
    return countsScratch;
  }

  private void fill(DeathdealingMaterial.Builder b, int mode, float time, float alpha, float px,
      float py, float pz, float floorRel) {
    int[] counts = counts();
    // Slot 0 carries the draw mode (0 body or occluder, 1 seals, 2 aura) and the seal clock. Slots
    // 1 and 19 hold the camera-relative centre and radius.
    b.set(0, time, alpha, mode, seal);
    b.set(1, px, py, pz, r);
    b.set(2, GiftBereichLayout.MARBLE_SCALE, GiftBereichLayout.SWIRL, GiftBereichLayout.FRESNEL, GiftBereichLayout.RIM);
    b.set(
        3,
        floorRel,
        GiftBereichLayout.GROUND_BAND * full / 12f,
        GiftBereichLayout.GROUND_STRENGTH,
        GiftBereichLayout.INSIDE_ALPHA);
    b.rgb(4, dark, 1f);
    b.rgb(5, body, 1f);
    b.rgb(6, hot, 1f);
    b.rgb(7, light, GiftBereichLayout.FLECK);
    b.rgb(8, core, 1f);
    b.set(
        9,
        GiftBereichLayout.DISC_SOFT,
        GiftBereichLayout.LINE_WIDTH,
        GiftBereichLayout.GLOW_REACH,
        GiftBereichLayout.SPARKLE);
    b.set(
        10,
        GiftBereichLayout.BLOOM_GAIN * bloomScale,
        GiftBereichLayout.HEAT_GAIN,
        GiftBereichLayout.OUTSIDE_ALPHA,
        GiftBereichLayout.WISPS);
    b.set(12, counts[0], counts[1], 0f, 0f);
    b.set(13, GiftBereichLayout.RIPPLE_AMP, GiftBereichLayout.RIPPLE_COUNT, GiftBereichLayout.RIPPLE_SPEED, clock);
    b.set(14, form, output, haywire, Math.max(flare, pulse));
    b.set(15, 0f, GiftBereichLayout.MIST_DRIFT, Math.max(0, tau), fire);
    b.rgb(16, mist, 1f);
    // Slot 17 holds the event clock (tau·0.3 after death, otherwise `outClock`) together with the
    // ground cut depth.
    b.set(17, tau >= 0f ? tau * 0.3f : outClock, 0f, 0f, cutDepth);
    b.set(18, haywire, time, output, collapse);
    b.set(19, px, py, pz, r);
  }

  // Bloom is damped when the camera is near the shell.
  private float bloomScale = 1f;
  private float nodesYaw = Float.NaN;

  int submit(SubmitNodeCollector collector, PoseStack poseStack, ReiatsuMaterialState state,
      double ex, double ey, double ez, Vec3 camera, float insideFade, float[] mistFloor, double distanceSq) {
    if (!present) return 0;
    state = glowState();
    float near = (float) Math.abs(cameraDistance - r);
    // `bloomScale` is 0.2 within 6 blocks of the shell and rises linearly to 1 at 60 blocks; for
    // example, 33 blocks gives 0.2 + 0.8·0.5 = 0.6.
    bloomScale = 0.2f + 0.8f * Math.max(0f, Math.min(1f, (near - 6f) / 54f));
    // The o values are relative to the render origin passed in and position the mesh. The p values
    // are relative to the camera and go to the shader. cam is the camera relative to the centre.
    float ox = (float) (cx - ex), oy = (float) (cy - ey), oz = (float) (cz - ez);
    float px = (float) (cx - camera.x), py = (float) (cy - camera.y), pz = (float) (cz - camera.z);
    float camX = -px, camY = -py, camZ = -pz;
    float floorRel = (float) (floorY - cy);
    // The mesh floor sits `cutDepth` below the sampled floor, so the mesh reaches down into lower
    // surrounding ground.
    float meshFloor = floorRel - cutDepth;
    float time = t;
    // The occluder is drawn only from outside a fully formed, stable dome.
    boolean opaqueOutside = !inside && form >= 0.95f && haywire <= 0f && collapse <= 0f;
    PoseStack.Pose pose = poseStack.last();
    // Without the shader active, one translucent body with the fallback texture is queued, and the
    // method reports one draw.
    if (!ReiatsuShaderClient.isActive()) {
      // Without the shader, draw a plain translucent body.
      bodyGeo.set(
          ox,
          oy,
          oz,
          r,
          inside ? GiftBereichMesh.Cull.ALL : GiftBereichMesh.Cull.FRONT,
          camX,
          camY,
          camZ,
          meshFloor,
          argb(body, 0.85f));
      collector
          .order(ORDER_BODY)
          .submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(FALLBACK_TEXTURE), bodyGeo);
      return 1;
    }
    int draws = 0;
    // The geometries add their emitted quads to this counter when their callbacks run.
    lastQuads = 0;
    if (opaqueOutside) {
      occluderGeo.set(ox, oy, oz, r, GiftBereichMesh.Cull.ALL, camX, camY, camZ, meshFloor, -1);
      fill(occluderB, 0, time, 1f, px, py, pz, floorRel);
      node(collector, ORDER_OCCLUDER, pose, state, occluderM, distanceSq, "gift_bereich_occluder");
      draws++;
    }
    GiftBereichMesh.Cull cull = inside ? GiftBereichMesh.Cull.ALL : GiftBereichMesh.Cull.FRONT;
    // Beyond three radii the body, seals and aura use the coarser meshes.
    boolean far = cameraDistance > r * 3.0;
    bodyGeo.mesh = far ? GiftBereichMesh.BODY_FAR : GiftBereichMesh.BODY;
    // The seals share the body's mesh, and `sealKeep` applies only while that mesh is the
    // full-detail `BODY`.
    sealGeo.mesh = bodyGeo.mesh;
    auraGeo.mesh = far ? GiftBereichMesh.AURA_FAR : GiftBereichMesh.AURA;
    bodyGeo.set(ox, oy, oz, r, cull, camX, camY, camZ, meshFloor, -1);
    fill(bodyB, 0, time, 1f, px, py, pz, floorRel);
    node(collector, ORDER_BODY, pose, state, bodyM, distanceSq, "gift_bereich_body");
    draws++;
    // The aura is drawn only from outside, once forming or burning has begun, before full haywire,
    // and while output is below 0.25.
    if (!inside
        && GiftBereichLayout.WISPS > 0f
        && (form > 0.02f || fire > 0.01f)
        && haywire < 1f
        && output < 0.25f) {
      // Small domes get longer wisps.
      float boost =
          1f
              + (GiftBereichLayout.WISP_SMALL_BOOST - 1f)
                  * (1f - GiftBereichLayout.ease((r - GiftBereichLayout.WISP_SMALL_R[0]) / (GiftBereichLayout.WISP_SMALL_R[1] - GiftBereichLayout.WISP_SMALL_R[0])));
      float reach = GiftBereichLayout.WISP_REACH * boost;
      auraGeo.shell = 1f + reach;
      auraGeo.set(ox, oy, oz, r, GiftBereichMesh.Cull.FRONT, camX, camY, camZ, meshFloor, -1);
      fill(auraB, 2, time, 1f - collapse, px, py, pz, floorRel);
      // Fewer wisp steps with distance, in radii.
      double d = cameraDistance / Math.max(1f, r);
      // Distance is measured in radii. Below 1.6 radii the cap is 16 steps, below 3 it is 11, and
      // otherwise 7; each is also capped by `WISP_STEPS`.
      float steps = d < 1.6 ? Math.min(GiftBereichLayout.WISP_STEPS, 16f) : d < 3.0 ? Math.min(GiftBereichLayout.WISP_STEPS, 11f) : Math.min(GiftBereichLayout.WISP_STEPS, 7f);
      // This overwrites slot 12 from `fill`, adding the wisp step count and the boosted reach.
      auraB.set(12, counts()[0], counts()[1], steps, reach);
      node(collector, ORDER_AURA, pose, state, auraM, distanceSq, "gift_bereich_aura");
      draws++;
    }
    if (seal >= 0f) {
      // From inside, the seal shell sits just under the surface at 0.994 instead of just over it.
      sealGeo.shell = inside ? 0.994f : 1.006f;
      sealGeo.set(ox, oy, oz, r, cull, camX, camY, camZ, meshFloor, -1);
      // `sealKeep` may rebuild the bands, so it must run before `bandCount` and `bands` are read
      // below.
      sealGeo.keep = sealGeo.mesh == GiftBereichMesh.BODY ? sealKeep() : null;
      // With bands available, each latitude band is drawn as its own material.
      if (sealGeo.keep != null && bandCount > 0) {
        sealLoopMax = 0;
        for (int b = 0; b < bandCount; b++) {
          SealBand band = bands[b];
          // A band with no nodes or an empty ring range is skipped.
          if (band.nodes == 0 || band.ringHi <= band.ringLo) continue;
          band.geo.shell = sealGeo.shell;
          band.geo.set(ox, oy, oz, r, cull, camX, camY, camZ, meshFloor, -1);
          band.geo.keep = sealGeo.keep;
          band.geo.ringLo = band.ringLo;
          band.geo.ringHi = band.ringHi;
          fill(band.builder, 1, time, 1f, px, py, pz, floorRel);
          // Slot 12 is replaced by the band's own remapped node and edge counts.
          band.builder.set(12, band.nodes, band.edges, 0f, 0f);
          node(collector, ORDER_SEALS, pose, state, band.material, distanceSq, band.key);
          // `sealLoopMax` ends as the largest per-band node-plus-edge count.
          sealLoopMax = Math.max(sealLoopMax, band.nodes + band.edges);
          draws++;
        }
      } else {
        int[] counts = counts();
        sealLoopMax = counts[0] + counts[1];
        fill(sealB, 1, time, 1f, px, py, pz, floorRel);
        node(collector, ORDER_SEALS, pose, state, sealM, distanceSq, "gift_bereich_seals");
        draws++;
      }
    }
    return draws;
  }

  private boolean[] sealKeepList;
  private float sealKeyYaw = Float.NaN;
  private float sealKeyOutput = -1f;
  private boolean sealKeyEvents;

  /** One latitude band of the seal network, with its own geometry and material. */
  private final class SealBand {
    /**
     * Each band has its own geometry and material, so its node slots can hold band-local indices.
     */
    final SphereGeometry geo = new SphereGeometry(GiftBereichMesh.BODY, 1.006f);
    final DeathdealingMaterial.Builder builder = builder(geo);
    final DeathdealingMaterial material = builder.build();
    int ringLo, ringHi, nodes, edges;
    final String key;

    SealBand(int index) {
      key = "gift_bereich_seals_" + index;
    }
  }

  private SealBand[] bands;
  /**
   * Four latitude boundaries split the sphere into five bands, hence the array length of
   * `BAND_LATS.length + 1`.
   */
  private static final double[] BAND_LATS = {
      Math.toRadians(22.0), Math.toRadians(42.0), Math.toRadians(60.0), Math.toRadians(74.0)
  };
  private int bandCount;

  /** Splits the seal network into latitude bands, each holding its own nodes and edges. */
  private void buildBands(GiftBereichMesh.SealNetwork network, float[] values, int nodes, int edges,
      float k, boolean events) {
    // With no events, `bandCount` stays 0 and `submit` draws the seals as a single material.
    bandCount = 0;
    if (!events) return;
    if (bands == null) {
      bands = new SealBand[BAND_LATS.length + 1];
      for (int i = 0; i < bands.length; i++) bands[i] = new SealBand(i);
    }
    int rings = GiftBereichMesh.BODY.rings;
    // The cuts are ring 0, the four boundary rings and the total ring count. A band's upper cut is
    // raised to its lower one, so no band has a negative span.
    int[] cuts = new int[BAND_LATS.length + 2];
    cuts[0] = 0;
    for (int i = 0; i < BAND_LATS.length; i++)
      cuts[i + 1] = GiftBereichMesh.ringAt(GiftBereichMesh.BODY, BAND_LATS[i], k, 1.006f);
    cuts[cuts.length - 1] = rings;
    int[] remap = new int[nodes];
    for (int b = 0; b < bands.length; b++) {
      int lo = cuts[b], hi = Math.max(lo, cuts[b + 1]);
      SealBand band = bands[b];
      band.ringLo = lo;
      band.ringHi = hi;
      Arrays.fill(remap, -1);
      boolean[] useNode = new boolean[nodes];
      for (int n = 0; n < nodes; n++)
        if (network.nodeHi()[n] >= lo && network.nodeLo()[n] < hi) useNode[n] = true;
      int ec = 0;
      int[] edgeList = new int[edges];
      for (int e = 0; e < edges; e++) {
        if (network.edgeHi()[e] < lo || network.edgeLo()[e] >= hi) continue;
        int a = (int) GiftBereichLayout.EDGES[e * 4], c = (int) GiftBereichLayout.EDGES[e * 4 + 1];
        // Edges with out-of-range endpoints are dropped. The endpoints of kept edges join the band
        // even when they lie outside its rings.
        if (a < 0 || c < 0 || a >= nodes || c >= nodes) continue;
        useNode[a] = true;
        useNode[c] = true;
        edgeList[ec++] = e;
      }
      int nc = 0;
      // At most 160 nodes fit per band. `remap` gives each node's band-local slot, and nodes past
      // the limit stay at -1, so their edges are dropped below.
      for (int n = 0; n < nodes && nc < 160; n++)
        if (useNode[n]) {
          remap[n] = nc;
          band.builder.set(20 + nc, values[n * 4], values[n * 4 + 1], values[n * 4 + 2], values[n * 4 + 3]);
          band.builder.set(180 + nc, GiftBereichLayout.NODE_TIMES[n * 4], GiftBereichLayout.NODE_TIMES[n * 4 + 1], 0f, 0f);
          nc++;
        }
      int written = 0;
      for (int i = 0; i < ec; i++) {
        int e = edgeList[i];
        int a = remap[(int) GiftBereichLayout.EDGES[e * 4]], c = remap[(int) GiftBereichLayout.EDGES[e * 4 + 1]];
        if (a < 0 || c < 0) continue;
        // Edges are written with band-local endpoint indices; their last two values are copied
        // unchanged.
        band.builder.set(340 + written, a, c, GiftBereichLayout.EDGES[e * 4 + 2], GiftBereichLayout.EDGES[e * 4 + 3]);
        written++;
      }
      band.nodes = nc;
      band.edges = written;
    }
    bandCount = bands.length;
  }

  private boolean[] sealKeep() {
    // During haywire or collapse, no keep list is returned, and the seals take the single-material
    // path.
    if (haywire > 0f || collapse > 0f) return null;
    boolean events = (tau >= 0f ? tau * 0.3f : outClock) >= 0f;
    // Rebuilt only when the yaw, the event state or the output quantum changes.
    float k = Math.round(output * 50f) / 50f;
    if (sealKeepList != null && sealKeyYaw == nodesYaw && sealKeyEvents == events && sealKeyOutput == k) return sealKeepList;
    // The same yaw turn as `turnNodes`, kept in a local array that feeds both the seal network and
    // the band slots.
    float[] a = new float[640];
    double rad = Math.toRadians(nodesYaw);
    float fx = (float) -Math.sin(rad), fz = (float) Math.cos(rad);
    float rx = -fz, rz = fx;
    for (int i = 0; i < 160; i++) {
      int n = i * 4;
      float u = GiftBereichLayout.NODES[n], v = GiftBereichLayout.NODES[n + 1],
          w = GiftBereichLayout.NODES[n + 2];
      a[n] = rx * u - fx * w;
      a[n + 1] = v;
      a[n + 2] = rz * u - fz * w;
      a[n + 3] = GiftBereichLayout.NODES[n + 3];
    }
    float quad = (float) Math.toRadians(2.5);
    // Line and disc reach are padded by twice the glow reach, a 2.5° quad margin and 0.03.
    float line = GiftBereichLayout.LINE_WIDTH + GiftBereichLayout.GLOW_REACH * 2f + quad + 0.03f;
    float disc = GiftBereichLayout.DISC_SOFT + GiftBereichLayout.GLOW_REACH * 2f + quad + 0.03f;
    int nodes = events ? GiftBereichLayout.NODE_COUNT : GiftBereichLayout.BASE_NODES;
    int edges = events ? GiftBereichLayout.EDGE_COUNT : GiftBereichLayout.BASE_EDGES;
    GiftBereichMesh.SealNetwork network =
        GiftBereichMesh.sealNetwork(
            GiftBereichMesh.BODY,
            a,
            GiftBereichLayout.EDGES,
            nodes,
            edges,
            line,
            disc,
            k,
            1.006f);
    sealKeepList = network.keep();
    buildBands(network, a, nodes, edges, k, events);
    sealKeyYaw = nodesYaw;
    sealKeyEvents = events;
    sealKeyOutput = k;
    return sealKeepList;
  }

  private static void node(SubmitNodeCollector collector, int order, PoseStack.Pose pose,
      ReiatsuMaterialState state, DeathdealingMaterial material, double distanceSq, String key) {
    // Each material is queued as a depth-tested special node, keyed by the name that was passed
    // in.
    collector
        .order(order)
        .submitSpecial(
            ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
            new ReiatsuSubmitNode(pose, NODE_TEXTURE, state, ReiatsuRenderContext.WORLD, material, distanceSq, key));
  }

  private static int argb(float[] rgb, float alpha) {
    // Channels are rounded to 0..255; for example, alpha 0.85 gives 217 in the top byte.
    return Math.round(alpha * 255f) << 24 | Math.round(rgb[0] * 255f) << 16 | Math.round(rgb[1] * 255f) << 8 | Math.round(rgb[2] * 255f);
  }

  private final class SphereGeometry implements BiConsumer<PoseStack.Pose, VertexConsumer>,
      SubmitNodeCollector.CustomGeometryRenderer {
    private GiftBereichMesh.Sphere mesh;
    private float shell;
    private boolean[] keep;
    // The ring range to draw: the whole sphere by default, a band's rings for a band.
    private int ringLo = 0, ringHi = Integer.MAX_VALUE;
    private float ox, oy, oz, r, camX, camY, camZ, floor;
    private GiftBereichMesh.Cull cull = GiftBereichMesh.Cull.ALL;
    private int argb = -1;

    SphereGeometry(GiftBereichMesh.Sphere mesh, float shell) {
      this.mesh = mesh;
      this.shell = shell;
    }

    void set(float ox, float oy, float oz, float r, GiftBereichMesh.Cull cull, float camX, float camY,
        float camZ, float floor, int argb) {
      this.ox = ox;
      this.oy = oy;
      this.oz = oz;
      this.r = r;
      this.cull = cull;
      this.camX = camX;
      this.camY = camY;
      this.camZ = camZ;
      this.floor = floor;
      this.argb = argb;
    }

    @Override
    public void accept(PoseStack.Pose pose, VertexConsumer out) {
      // The count returned by `GiftBereichMesh.sphere` is added to the dome's `lastQuads` each
      // time the callback emits.
      lastQuads +=
          GiftBereichMesh.sphere(
              out, pose, mesh, ox, oy, oz, r, shell, cull, warp, camX, camY, camZ, floor, argb, keep,
              ringLo, Math.min(ringHi, mesh.rings));
    }

    @Override
    public void render(PoseStack.Pose pose, VertexConsumer out) {
      // Delegates to `accept`, so one geometry object serves both the material path and custom
      // geometry submission.
      accept(pose, out);
    }
  }

  private final class MistGeometry implements BiConsumer<PoseStack.Pose, VertexConsumer> {
    private float x, y, z, r;

    void set(float x, float y, float z, float r) {
      this.x = x;
      this.y = y;
      this.z = z;
      this.r = r;
    }

    @Override
    public void accept(PoseStack.Pose pose, VertexConsumer out) {
      // Mist discs use `MIST_LAYERS` layers and -1 as the colour, and add their count to
      // `lastQuads`.
      lastQuads += GiftBereichMesh.mistDiscs(out, pose, x, y, z, r, GiftBereichLayout.MIST_LAYERS, -1);
    }
  }
}

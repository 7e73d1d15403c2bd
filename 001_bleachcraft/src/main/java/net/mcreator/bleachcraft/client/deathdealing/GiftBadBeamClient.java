/*
 * Draws the client-side visuals of a green beam attack for each caster: a charging orb with
 * flickering needles, the beam tube, a release ring, staggered impact bursts with sparks and
 * rings, and a ground scorch. accept turns incoming payloads into Run records kept in the shared
 * static RUNS list. tick prunes expired runs each game tick, and submit draws each run whose
 * caster is still a loaded living entity. draw turns a run's start tick into elapsed seconds and
 * picks phases by comparing them with the timing constants, which are read once from the
 * OVERDRIVE_MOVES layout with defaults. The beam origin, direction and length come from a payload
 * or, at the fire moment, from the caster's current muzzle and view.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import com.google.gson.JsonElement;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBadBeamPayload;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBadOverdrive;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * 撕裂光束的客户端绘制：蓄能球、炮口短针、管身、落地爆炸与焦痕。
 */
public final class GiftBadBeamClient {
  private GiftBadBeamClient() {
    // 静态管理器：状态按施法者 id 持有。
  }

  // 时序分段（秒），数值可由外置布局 "OVERDRIVE_MOVES" 的 "gift_bad." 项覆盖。
  private static final float[] CHARGE = DeathdealingDraw.nums("OVERDRIVE_MOVES", "gift_bad.charge", 0.15F, 0.75F);

  /**
   * Second at which the beam fires; accept backdates a run it has to create late by FIRE*20 ticks
   * so it is already at this moment.
   */
  private static final float FIRE = DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.fire", 0.75F);

  /**
   * Seconds the beam takes to reach its end; FIRE+TRAVEL is when the impact effects start, 0.85 s
   * with defaults.
   */
  private static final float TRAVEL = DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.travel", 0.1F);

  /**
   * ACTIVE[1] is when the orb and tube begin fading; adding FADE gives the moment the tube is
   * gone, 1.6+0.6 = 2.2 s by default.
   */
  private static final float[] ACTIVE = DeathdealingDraw.nums("OVERDRIVE_MOVES", "gift_bad.active", 0.75F, 1.6F);

  private static final float FADE = DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.fade", 0.6F);

  private static final float SCORCH_LINGER = 0.4F; // 落地焦痕在光束消失后的残留时长

  // 炮口：聚能球与短针。
  private static final float ORB = DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.orb", 0.5F);

  /**
   * Truncated to int; it sets both the needle batch capacity and the loop count.
   */
  private static final int NEEDLES = (int) DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.needles", 16.0F);

  // 管身。FLARE：炮口处的加粗幅度，沿筒身指数衰减。
  private static final float FLARE = DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.flare", 0.3F);

  // TIP：末端收窄长度按 RADIUS*(1+CONE)*TIP 算。
  private static final float TIP = DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.tip", 0.5F);

  // 开火瞬间的炮口环大小。
  private static final float RELEASE_RING = DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.release_ring", 3.0F);

  // 落地冲击环大小。
  private static final float IMPACT = DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.impact", 7.0F);

  // 每一波爆炸的时长。
  private static final float BURST_LEN = DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.burst_len", 0.6F);

  private static final float BURST_SIZE = DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.burst_size", 7.0F);

  /**
   * Sparks per blast wave, each placed at an evenly spaced angle around that wave's centre.
   */
  private static final int BURST_SPARKS = (int) DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.burst_sparks",
      14.0F);

  // 各波爆炸的 {延迟, 尺寸倍率}，首波固定为 {0, 1}。
  private static final float[][] BLASTS = blasts();

  // 落点地面焦痕大小。
  private static final float SCORCH = DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.scorch", 5.5F);

  // 管身扰动幅度。
  private static final float WOBBLE = DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.wobble", 0.14F);

  // 扰动沿筒身的波数。
  private static final float WAVES = DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.wobble_waves", 0.45F);

  // 状态（按施法者 id）。
  private static final List<GiftBadBeamClient.Run> RUNS = new ArrayList<>();

  // 扰动随时间推进的速度。
  private static final float WOBBLE_SPEED = DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.wobble_speed", 9.0F);

  // 配色。
  private static final float[] DEEP = DeathdealingDraw.rgb("GIFT_BAD_LOOK", "deep", 403990);

  private static final float[] GREEN = DeathdealingDraw.rgb("GIFT_BAD_LOOK", "green", 1006124);

  private static final float[] SHEEN = DeathdealingDraw.rgb("GIFT_BAD_LOOK", "sheen", 15335410);

  private static final float[] NEEDLE_TINT = DeathdealingDraw.rgb("OVERDRIVE_MOVES", "gift_bad.needle_tint", 4045674);

  private static final float[] BURST_TINT = DeathdealingDraw.rgb("OVERDRIVE_MOVES", "gift_bad.burst_tint", 8257448);

  private static final float[] SCORCH_TINT = { 0.05F, 0.1F, 0.04F };

  // 管身网格：沿筒身的环数与每环分段数。
  private static final int RINGS = 48;

  private static final int SEG = 32;

  /** 光束管身几何。 */
  private record Cone(double x, double y, double z, float[] e, float length, float thin, float time)
      implements DeathdealingDraw.Geometry {

    /**
     * Never reports empty, whatever thin or length are.
     */
    @Override
    public boolean isEmpty() {
      return false;
    }

    /** 管身半径（emit 两遍共用）。 */
    private float radius(float along, float ang) {
      // 基础形状取自 GiftBadOverdrive，根部再按 FLARE 加粗。
      float r = (float) (GiftBadOverdrive.radiusAt(along)
          * (1.0 + FLARE * Math.exp(-along / Math.max(0.5F, GiftBadOverdrive.RADIUS * 1.6F))));

      // Root flare multiplies the base radius by 1.3 at along 0 with defaults, decaying
      // exponentially. The tip taper scales by the square root of the remaining distance over the
      // taper length, so it reaches 0 at along == length and closes the tube; rings farther back
      // keep factor 1.
      r *= (float) Math.sqrt(
          Math.min(1.0F, (length - along) / Math.max(0.3F, GiftBadOverdrive.RADIUS * TIP * (1.0F + GiftBadOverdrive.CONE))));

      // 扰动：WOBBLE 幅度 * 两个不同频率的正弦叠加，从根部起 3 格内逐渐放开。
      float w = 1.0F + WOBBLE * (float) (Math.sin(along * WAVES - time * WOBBLE_SPEED + ang * 2.0F) * 0.6
          + Math.sin(along * WAVES * 2.3 - time * WOBBLE_SPEED * 1.4 - ang * 3.0F) * 0.4) * Math.min(1.0F, along / 3.0F);

      // Wobble is weighted by min(1, along/3), so it is zero at the muzzle; thin scales the whole
      // profile for swell and fade.
      return r * w * thin;
    }

    /**
     * Ring i sits at along = i/RINGS*length on the axis e[0..2], and angle j/SEG*2π places the
     * point on the circle spanned by e[3..5] and e[6..8]. j == SEG lands on the same spot as j ==
     * 0, which closes the seam while UV v runs to 1. The normal is purely radial and ignores the
     * taper slope.
     */
    private void vertex(PoseStack.Pose pose, VertexConsumer out, int i, int j, int argb, boolean fallback) {
      float s = (float) i / RINGS;
      float along = s * length;
      float ang = (float) (Math.PI * 2.0 * j / SEG);
      float r = radius(along, ang);
      float c = (float) Math.cos(ang);
      float sn = (float) Math.sin(ang);
      float ly = c * r;
      float lz = sn * r;
      float px = (float) (x + e[0] * along + e[3] * ly + e[6] * lz);
      float py = (float) (y + e[1] * along + e[4] * ly + e[7] * lz);
      float pz = (float) (z + e[2] * along + e[5] * ly + e[8] * lz);
      float nx = e[3] * c + e[6] * sn;
      float ny = e[4] * c + e[7] * sn;
      float nz = e[5] * c + e[8] * sn;

      VertexConsumer v = out.addVertex(pose, px, py, pz);

      if (fallback) {
        // 回退路径：固定 UV、整管用传入颜色。
          v.setColor(argb).setUv(0.1328125F, 0.390625F);
      } else {
        // 正常路径：白色顶点，UV 按网格展开 (s, j/SEG)，颜色由材质给出。
          v.setColor(255, 255, 255, 255).setUv(s, (float) j / SEG);
      }

        v.setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(pose, nx, ny, nz);
    }

    /**
     * Each grid cell becomes one quad of four vertices wound (i,j), (i+1,j), (i+1,j+1), (i,j+1);
     * 48 rings by 32 segments gives 1536 quads per pass.
     */
    private void emit(PoseStack.Pose pose, VertexConsumer out, int argb, boolean fallback) {
      for (int i = 0; i < RINGS; i++) {
        for (int j = 0; j < SEG; j++) {
          vertex(pose, out, i, j, argb, fallback);
          vertex(pose, out, i + 1, j, argb, fallback);
          vertex(pose, out, i + 1, j + 1, argb, fallback);
          vertex(pose, out, i, j + 1, argb, fallback);
        }
      }
    }

    @Override
    public void accept(PoseStack.Pose pose, VertexConsumer out) {
      // Normal pass: the argb of -1 goes unused because the non-fallback vertex path writes white.
      emit(pose, out, -1, false);
    }

    @Override
    public void emitFallback(PoseStack.Pose pose, VertexConsumer out, int argb) {
      // Fallback pass tints every vertex with the caller's argb and a fixed UV.
      emit(pose, out, argb, true);
    }
  }

  /** 读取各波爆炸配置；布局里没有时用默认的两道余波。 */
  private static float[][] blasts() {
    // The first wave {0, 1} is always present. Entries from burst_after are appended only when
    // they are arrays of at least two numbers. The two default after-waves are used only when the
    // key is missing or is not an array, so an empty array leaves just the first wave.
    List<float[]> out = new ArrayList<>();
    out.add(new float[] { 0.0F, 1.0F });
    JsonElement e = DeathdealingLayout.at(DeathdealingLayout.get("OVERDRIVE_MOVES"), "gift_bad.burst_after");
    if (e != null && e.isJsonArray()) {
      for (JsonElement a : e.getAsJsonArray()) {
        if (a.isJsonArray() && a.getAsJsonArray().size() >= 2) {
          out.add(new float[] { a.getAsJsonArray().get(0).getAsFloat(), a.getAsJsonArray().get(1).getAsFloat() });
        }
      }
    } else {
      out.add(new float[] { 0.18F, 0.7F });
      out.add(new float[] { 0.36F, 0.55F });
    }
    return out.toArray(new float[0][]);
  }

  /**
   * Payloads with flags 1 carry the beam's from, aim and length; any other flags value restarts
   * the caster's run from now.
   */
  public static void accept(GiftBadBeamPayload p) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) {
      return;
    }

    double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    if (p.flags() == 1) {
      // 带起点/方向的包：沿用已有记录，没有则按已开火的时刻补一条。
      Run run = null;
      // The loop does not stop early, so the last matching run wins.
      for (Run r : RUNS) {
        if (r.casterId == p.entityId()) {
          run = r;
        }
      }
      if (run == null) {
        // With no run yet, start is backdated by FIRE seconds in ticks (0.75*20 = 15 ticks with
        // defaults), so draw treats the beam as already fired.
        run = add(p.entityId(), now - FIRE * 20.0);
      }

      run.from = p.from();
      // Aim is normalized because draw scales it by length to find the end point; length is
      // clamped to at least 0.5.
      run.aim = p.aim().normalize();
      run.length = Math.max(0.5, p.length());
    } else {
      // 其他包：替换该施法者的记录，从现在重新计时。
        RUNS.removeIf(r -> r.casterId == p.entityId());
        add(p.entityId(), now);
    }
  }

  private static GiftBadBeamClient.Run add(int casterId, double start) {
    // At 16 runs the oldest, at index 0, is dropped to make room.
    if (RUNS.size() >= 16) {
        RUNS.remove(0);
    }
    GiftBadBeamClient.Run run = new GiftBadBeamClient.Run(casterId, start);
    RUNS.add(run);
    return run;
  }

  /**
   * Drops every run; tick calls this when no level is loaded.
   */
  static void clear() {
      RUNS.clear();
  }

  static void tick() {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) {
      clear();
      return;
    }
    double now = mc.level.getGameTime();

      // The removal window is ACTIVE[1]+FADE+SCORCH_LINGER+0.1 seconds, which is 2.7 s or 54 ticks
      // with defaults, just past draw's last visible moment. The second test drops runs whose
      // start lies more than 40 ticks ahead of now.
      RUNS.removeIf(r -> (now - r.start) / 20.0 > ACTIVE[1] + FADE + SCORCH_LINGER + 0.1 || now < r.start - 40.0);
  }

  static void submit(SubmitCustomGeometryEvent event) {
    Minecraft mc = Minecraft.getInstance();
    if (RUNS.isEmpty() || mc.level == null) {
        return;
    }

    CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
    if (camera == null) {
      return;
    }

    // now includes the partial tick so elapsed time moves smoothly between ticks; dividing by 20
    // turns ticks into seconds.
    float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    double now = mc.level.getGameTime() + partial;
    float time = DeathdealingDraw.time(partial);

    for (GiftBadBeamClient.Run run : RUNS) {
      // Runs whose caster is not a loaded living entity are kept but not drawn until tick prunes
      // them.
      Entity e = mc.level.getEntity(run.casterId);
      if (e instanceof LivingEntity caster) {
        draw(event.getSubmitNodeCollector(), camera.pos, run, caster, (float) ((now - run.start) / 20.0), partial, time);
      }
    }
  }

  private static void draw(SubmitNodeCollector collector, Vec3 cam, GiftBadBeamClient.Run run, LivingEntity caster,
      float t, float partial, float time) {
    float gone = ACTIVE[1] + FADE; // 管身完全消失的时刻，焦痕从这里起再留 SCORCH_LINGER
    // Negative t means start is still ahead of now; past the scorch linger nothing is left to
    // show.
    if (t < 0.0F || t > gone + SCORCH_LINGER) {
      return;
    }

    Vec3 look = caster.getViewVector(partial).normalize();
    Vec3 muzzle = GiftBadOverdrive.muzzle(caster, partial);

    // 开火时若还没有服务端给的起点，就用此刻的炮口和视线锁定。
    if (t >= FIRE && run.from == null) {
      // The values are written into the run, so later frames reuse this origin instead of
      // following the caster.
      run.from = muzzle;
      run.aim = look;
      run.length = Math.max(0.5, muzzle.distanceTo(GiftBadOverdrive.endPoint(caster.level(), caster, muzzle, look)));
    }
    // Positions become camera-relative before submission; d2 is the muzzle's squared distance,
    // passed with each orb and needle submission.
    double mx = muzzle.x - cam.x;
    double my = muzzle.y - cam.y;
    double mz = muzzle.z - cam.z;
    double d2 = mx * mx + my * my + mz * mz;

    // 聚能球 + 炮口短针。
    if (t >= CHARGE[0] && t < gone) {
      // ck ramps from 0 to 1 between CHARGE[0] and CHARGE[1]: at t = 0.45 with defaults,
      // (0.45-0.15)/0.6 = 0.5.
      float ck = Math.min(1.0F, (t - CHARGE[0]) / (CHARGE[1] - CHARGE[0]));
      float fadeK = t > ACTIVE[1] ? 1.0F - (t - ACTIVE[1]) / FADE : 1.0F;
      // 发射前 0.12 秒把球捏小一下。
      float squeeze = t > FIRE - 0.12F && t < FIRE ? 1.0F - 0.35F * (float) Math.sin(Math.PI * (t - FIRE + 0.12F) / 0.12F) : 1.0F;
      // squeeze dips to 0.65 at FIRE-0.06, the sine peak, and is back to 1 at FIRE. After firing
      // the orb stays at 70%, and fadeK shrinks it to nothing at gone.
      float r = ORB * DeathdealingDraw.ease(ck) * squeeze * (t > FIRE ? 0.7F : 1.0F) * fadeK;
      // Orbs with radius 0.01 or less are skipped.
      if (r > 0.01F) {
        DeathdealingDraw.Batch orb = new DeathdealingDraw.Batch(DeathdealingDraw.SPHERE, 1);
        orb.put(mx, my, mz, r, r, r, 0.0F, 1.0F, -1);
        DeathdealingDraw.submit(collector,
            film(orb, time, 1.0F, mx, my, mz, 2.0F, 1.0F), orb, d2, "gift_bad_beam_orb",
            DeathdealingDraw.argb(GREEN, 2.0F));
      }
      if (t < FIRE + 0.2F) {
        // 短针从球面向外随机方向戳出，长度随时间闪烁。
        DeathdealingDraw.Batch needles = new DeathdealingDraw.Batch(DeathdealingDraw.FLAT, NEEDLES);
        for (int i = 0; i < NEEDLES; i++) {
          float h1 = DeathdealingDraw.hash(i, 1);
          float h2 = DeathdealingDraw.hash(i, 2);
          float flick = 0.5F + 0.5F * (float) Math.sin(t * 40.0F + i * 2.3);
          // 由两个哈希值取球面上的方向。
          double sy = 2.0F * h2 - 1.0F;
          // A uniform height sy in [-1, 1] with ring radius sqrt(1-sy²) spreads the directions
          // evenly over the sphere.
          double sr = Math.sqrt(1.0 - sy * sy);
          Vec3 d = new Vec3(Math.cos(h1 * 6.283) * sr, sy, Math.sin(h1 * 6.283) * sr);
          float len = (0.5F + 0.7F * DeathdealingDraw.hash(i, 3)) * ck * flick;
          // The offset starts at 0.6*ORB and grows by half the needle length as the needle
          // flickers longer.
          double off = ORB * 0.6 + len / 2.0F;
          float[] nb = basis(d);
          put(needles, mx + d.x * off, my + d.y * off, mz + d.z * off, nb, len, 1.0F, 0.08F, ck * flick, -1);
        }
        DeathdealingMaterial.Builder m = DeathdealingDraw.poison(needles, 7, time, 1.0F, 0.0F, 0.0, 0.0, 0.0, 1.0F)
            .rgb(3, NEEDLE_TINT, 1.0F)
            .rgb(8, SHEEN, 1.0F)
            .set(9, 0.25F, 0.3F, 1.1F, 0.6F);
        DeathdealingDraw.submit(collector, m, needles, d2, "gift_bad_beam_needles",
            DeathdealingDraw.argb(NEEDLE_TINT, 1.0F));
      }
    }

    // Without a locked origin, which means before FIRE and with no payload, only the orb and
    // needles are drawn.
    if (run.from == null) {
        return;
    }
    Vec3 aim = run.aim;
    float length = (float) run.length;
    float[] basis = basis(aim);
    double fx = run.from.x - cam.x;
    double fy = run.from.y - cam.y;
    double fz = run.from.z - cam.z;
    double fd2 = fx * fx + fy * fy + fz * fz;

    // cross holds burst bodies and sparks, flat holds the release ring and impact rings, and
    // scorch holds the single ground mark.
    DeathdealingDraw.Batch cross = new DeathdealingDraw.Batch(DeathdealingDraw.CROSSED, 64);
    DeathdealingDraw.Batch flat = new DeathdealingDraw.Batch(DeathdealingDraw.FLAT, 2 + 2 + 4);
    DeathdealingDraw.Batch scorch = new DeathdealingDraw.Batch(DeathdealingDraw.FLAT, 1);

    // 开火瞬间：炮口处一圈垂直于光束的扩散环。
    if (t >= FIRE && t < FIRE + 0.35F) {
      float k = (t - FIRE) / 0.35F;
      // Eased-out cubic growth: with defaults the radius goes from 1.8 at k=0 to 6 at k=1.
      float rr = RELEASE_RING * 2.0F * (0.3F + 0.7F * (1.0F - (1.0F - k) * (1.0F - k) * (1.0F - k)));
      // Reordered as {z, beam, y}: the rr scales go to the two axes perpendicular to the beam and
      // the unit scale to the beam axis.
      put(flat, fx, fy, fz, new float[] { basis[6], basis[7], basis[8], basis[0], basis[1], basis[2], basis[3],
          basis[4], basis[5] }, rr, 1.0F, rr, 1.0F - k * k, k < 0.6F ? 1 : 2);
    }

    if (t >= FIRE && t < gone) {
      float since = t - FIRE;
      float reach = Math.min(1.0F, since / TRAVEL); // 光束从炮口推进到终点的进度
      // fk is fade progress, 0 until ACTIVE[1] and 1 at gone; it thins the tube, and alpha becomes
      // 1-fk².
      float fk = t > ACTIVE[1] ? (t - ACTIVE[1]) / FADE : 0.0F;
      float thin = GiftBadOverdrive.swell(since) * (1.0F - 0.9F * GiftBadOverdrive.smooth(fk));
      Cone cone = new Cone(fx, fy, fz, basis, length, thin, time);
      // reach goes to the material as slot 2's w; with TRAVEL 0.1, since = 0.05 gives reach 0.5.
      DeathdealingMaterial.Builder m = film(cone, time, 1.0F - fk * fk, fx, fy, fz, length, reach);
        DeathdealingDraw.submit(collector, m, cone, fd2, "gift_bad_beam", DeathdealingDraw.argb(GREEN, 2.0F));
    }

    // 落地：多波爆炸 + 火星 + 冲击环 + 焦痕。
    float hitAt = FIRE + TRAVEL;
    if (t >= hitAt) {
      // End point is the origin plus the normalized aim times length; every wave and the scorch
      // share it.
      Vec3 end = run.from.add(aim.scale(length));
      double ex = end.x - cam.x;
      double ey = end.y - cam.y;
      double ez = end.z - cam.z;
      for (int n = 0; n < BLASTS.length; n++) {
        float born = hitAt + BLASTS[n][0];
        // k is the wave's own progress from 0 to 1; with defaults the second wave runs from t =
        // 1.03 to 1.63.
        float k = (t - born) / BURST_LEN;
        if (k < 0.0F || k >= 1.0F) {
          continue; // 这一波还没开始或已结束
        }
        float bs = BURST_SIZE * BLASTS[n][1];
        double jit = n == 0 ? 0.0 : 2.2; // 首波在落点正中，余波随机偏开
        double cx = ex + (DeathdealingDraw.hash(n, 1) - 0.5) * jit;
        double cz = ez + (DeathdealingDraw.hash(n, 2) - 0.5) * jit;
        // The centre is raised by 30% of the wave size.
        double cy = ey + bs * 0.3;
        // Size starts at 30% of bs; the ease input reaches 1 at k ≈ 0.45 and stays there.
        float size = bs * (0.3F + 0.7F * DeathdealingDraw.ease(Math.min(1.0F, k * 2.2F)));
        // 爆炸主体：按进度切换帧格。
        if (k < 0.72F) {
            // The frame cell steps through 4, 5, 6 and 7 every 0.18 of progress; the body
            // disappears from k 0.72.
            cross.put(cx, cy, cz, size, size, size, n * 1.3F, 1.0F, 4 + Math.min(3, (int) Math.floor(k / 0.18F)));
        }
        // 火星：一圈向外扩散并下落。
        for (int j = 0; j < BURST_SPARKS; j++) {
          // The wave index shifts each wave's spark angles by 0.7 rad.
          double b = n * 0.7 + j * (Math.PI * 2.0 / BURST_SPARKS);
          // At k=1 the spread is 0.48*bs, growing more slowly as k rises.
          double d = bs * 0.8 * k * (1.0 - 0.4 * k); // 外扩带减速
          // Height adds a small per-spark bob and subtracts 1.4k², so the sparks drop; fade is
          // 1-k.
          cross.put(cx + Math.sin(b) * d, cy + 0.5 * Math.sin(j * 1.7) * k - 1.4 * k * k,
              cz - Math.cos(b) * d, 0.3F, 0.3F, 0.3F, (float) b, 1.0F - k, 3);
        }
        // Impact ring radius eases out from 0.5 to IMPACT times the wave multiplier, ending at 7
        // for the first wave with defaults.
        float rr = 0.5F + (IMPACT * BLASTS[n][1] - 0.5F) * (1.0F - (1.0F - k) * (1.0F - k) * (1.0F - k));
        // Sits just above the end height with alpha (1-k)²*0.5; the cell switches from 1 to 2 at k
        // 0.6, as for the release ring.
        flat.put(cx, ey + 0.05, cz, rr * 2.0F, 1.0F, rr * 2.0F, n,
            (1.0F - k) * (1.0F - k) * 0.5F, k < 0.6F ? 1 : 2);
      }
      // sk ramps in over 0.3 s after impact and is multiplied by a falloff driven by the time
      // since gone over SCORCH_LINGER.
      float sk = Math.min(1.0F, (t - hitAt) / 0.3F)
          * (1.0F - GiftBadOverdrive.smooth((t - gone) / SCORCH_LINGER));
      if (sk > 0.0F) {
        // Placed at +0.03, below the impact rings at +0.05.
        scorch.put(ex, ey + 0.03, ez, SCORCH * 2.0F * sk, 1.0F, SCORCH * 2.0F * sk, 0.0F, 0.85F * sk, 2);
      }
    }

    // All three batches use the beam origin's squared distance fd2.
    pixels(collector, cross, BURST_TINT, false, time, fd2, "gift_bad_beam_bursts");
    pixels(collector, flat, BURST_TINT, false, time, fd2, "gift_bad_beam_rings");
    // 焦痕：不透明绘制。
    pixels(collector, scorch, SCORCH_TINT, true, time, fd2, "gift_bad_beam_scorch");
  }

  /** 粒子批次上色并提交；空批次跳过。 */
  private static void pixels(SubmitNodeCollector collector, DeathdealingDraw.Batch b, float[] tint, boolean opaque,
      float time, double d2, String key) {
    // Empty batches return before a material is built. Opaque batches use the tint for slot 8 and
    // pass argb 0 to submit; translucent ones use a near-white slot 8 and the tint's argb.
    if (b.isEmpty()) {
      return;
    }
    DeathdealingMaterial.Builder m = DeathdealingDraw.poison(b, 5, time, 1.0F, 0.0F, 0.0, 0.0, 0.0, 1.0F)
        .rgb(3, tint, 1.0F)
        .rgb(8, opaque ? tint : new float[] { 0.95F, 1.0F, 0.96F }, 1.0F)
        .set(9, opaque ? 1.0F : 1.9F, opaque ? 0.0F : 1.0F, opaque ? 1.0F : 0.0F, 0.0F);
    DeathdealingDraw.submit(collector, m, b, d2, key, opaque ? 0 : DeathdealingDraw.argb(tint, 1.0F));
  }

  /** 管身与聚能球共用的材质。 */
  private static DeathdealingMaterial.Builder film(DeathdealingDraw.Geometry g, float time, float alpha,
      double x, double y, double z, float length, float reach) {
    // The orb and the tube share this builder; the orb passes length 2 and reach 1. The layout
    // values for slots 9 and 10 are looked up on each call rather than held in fields.
    return DeathdealingDraw.poison(g, 10, time, alpha, 0.0F, x, y, z, length)
        .set(2, 0.0F, 1.0F, 0.0F, reach) // w 分量：推进进度
        .rgb(4, DEEP, 1.0F).rgb(5, GREEN, 1.0F)
        .rgb(8, SHEEN, 1.0F)
        .rgb(3, GREEN, 1.0F)
        .set(9, DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.film_scale", 0.35F),
            DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.flow", 1.0F),
            DeathdealingDraw.nums("OVERDRIVE_MOVES", "gift_bad.band", 0.35F, 0.95F)[0],
            DeathdealingDraw.nums("OVERDRIVE_MOVES", "gift_bad.band", 0.35F, 0.95F)[1])
        .set(10, DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.core_pow", 2.5F),
            DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.alpha_core", 0.85F),
            DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.alpha_band", 0.7F),
            DeathdealingDraw.num("OVERDRIVE_MOVES", "gift_bad.warp", 0.9F))
        .bridgeDepthPrepass(false);
  }

  // ── 小向量工具 ──

  /** 以 d 为第一轴构造正交基（按 x、y、z 三轴依次排成 9 个分量）。 */
  private static float[] basis(Vec3 d) {
    // The third axis is the horizontal perpendicular (-d.z, 0, d.x), normalized, falling back to
    // (0, 0, 1) when d is vertical. The second axis is third × first: d = (1, 0, 0) gives y = (0,
    // 1, 0) and z = (0, 0, 1).
    double zx = -d.z;
    double zz = d.x;
    double zl = Math.sqrt(zx * zx + zz * zz);

    if (zl < 1.0E-6) {
      zx = 0.0;
      zz = 1.0;
      zl = 1.0;
    }

    zx /= zl;
    zz /= zl;
    double yx = -zz * d.y;
    double yy = zz * d.x - zx * d.z;
    double yz = zx * d.y;

    return new float[] { (float) d.x, (float) d.y, (float) d.z, (float) yx, (float) yy, (float) yz, (float) zx,
        0.0F, (float) zz };
  }

  private static void put(DeathdealingDraw.Batch b, double x, double y, double z, float[] e, float sx, float sy, float sz, float fade,
                          int cell) {
      // The components are interleaved, with e[0], e[3] and e[6] first: the x parts of the three
      // axes, then the y parts, then the z parts.
      b.put(x, y, z, e[0], e[3], e[6], e[1], e[4], e[7], e[2], e[5], e[8], sx, sy, sz, fade, cell);
  }

  /**
   * One beam timeline per caster. start is the game tick, with partial, where it began. from and
   * aim stay null and length 0 until a flags-1 payload arrives or draw locks them at FIRE.
   */
  private static final class Run {
    final int casterId;
    final double start;
    Vec3 from;
    Vec3 aim;
    double length;

    Run(int casterId, double start) {
      this.casterId = casterId;
      this.start = start;
    }
  }
}

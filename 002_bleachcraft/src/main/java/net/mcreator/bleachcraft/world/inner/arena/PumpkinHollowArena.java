/*
 * Builds a pumpkin-farm arena into an ArenaContext. generate first lays a banded dirt floor with
 * furrow stripes and scattered ground cover. It then places prefab block lists in mirrored pairs
 * through LabPieces.pair (patches, scarecrows, hay stacks, a giant lantern) and adds a fence ring,
 * an optional farmhouse and barn, dead trees, spawns and voice points. patch and scarecrow return
 * relative block lists, while house, line and branch write straight into the context. Every random
 * choice is drawn from ctx.rand().
 */
package net.mcreator.bleachcraft.world.inner.arena;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 南瓜空洞竞技场:田垄泥地、南瓜田、稻草人、干草堆、巨型南瓜灯、围栏、农舍与枯树。
 */
public final class PumpkinHollowArena implements InnerWorldArena {

  /**
   * Indexed by floor(rand*4), which picks one of the four facings uniformly.
   */
  private static final String[] FACES = { "north", "east", "south", "west" };

  /** 朝向 → (dx, dz)。 */
  private static int[] dir(String f) {
    // Any string other than north, south or east, including an unknown one, falls to west's
    // vector.
    return switch (f) {
      case "north" -> new int[] { 0, -1 };
      case "south" -> new int[] { 0, 1 };
      case "east" -> new int[] { 1, 0 };
      default -> new int[] { -1, 0 };
    };
  }

  @Override
  public String themeId() {
    return "halloween_pumpkin_patch";
  }

  @Override
  public String labId() {
    return "pumpkin_hollow";
  }

  @Override
  public int margin() {
    return 40;
  }

  @Override
  public int hexTint() {
    return 0xFF8A1E;
  }

  @Override
  public Map<String, Object> options() {
    return Map.of("furrows", true, "giants", true, "farm", true);
  }

  @Override
  public InnerWorldAtmosphere atmosphere() {
    return new InnerWorldAtmosphere(0x7A4A4A, 0.009f, InnerWorldAtmosphere.Weather.NONE);
  }

  @Override
  public void generate(ArenaContext ctx) {
    final int R = ctx.R, ext = ctx.ext;

    // ── 泥地,每 6 行一道田垄(按 z 切相;中心半径 10 内不犁) ──
    ArenaContext.BandFloor band = ctx.bandFloor("coarse_dirt", "dirt", "packed_mud", "podzol", "coarse_dirt");
    final boolean furrows = ctx.opt("furrows");
    final ArenaContext.Data sc = ArenaContext.Data.SC;
    for (int x = -ext; x < ext; x++) {
      for (int z = -ext; z < ext; z++) {
        // Tiles inside the play area get null block data and tiles outside get SC.
        boolean play = ctx.inPlay(x, z);
        ArenaContext.Data s = play ? null : sc;
        // Folds z+0.5 into [0,6), negatives included, so a furrow is a tile where m is 2.5 or 3.5;
        // for example z=2 and z=3 plow, z=4 does not, and z=-4 gives -3.5+6=2.5 and plows.
        double m = (((z + 0.5) % 6) + 6) % 6;
        boolean fu = furrows && Math.abs(m - 3) < 1 && LabJs.hypot(x + 0.5, z + 0.5) > 10;
        String b = fu ? "rooted_dirt" : band.at(x, z);
        ctx.set(x, 0, z, b, s);
        // Doubling p outside the play area halves every cover chance there, so the 8% total
        // becomes 4%.
        double p = ctx.rand() * (play ? 1 : 2);
        // 场外田垄上的零星南瓜
        if (!play && fu && Math.max(Math.abs(x + 0.5), Math.abs(z + 0.5)) > R + 6 && p < .08) {
          String f = FACES[(int) Math.floor(ctx.rand() * 4)];
          double q = ctx.rand();
          // With q, 80% are plain pumpkins with SC data, 12% carved and 8% lit, and only the last
          // two get a facing.
          ctx.set(x, 1, z, q < .8 ? "pumpkin" : q < .92 ? "carved_pumpkin" : "jack_o_lantern",
              q < .8 ? sc : ArenaContext.Data.sc("facing=" + f));
        } else if (p < .05) {
          // p<.05 枯叶堆,p<.075 枯草,p<.08 枯灌木
          String f = FACES[(int) Math.floor(ctx.rand() * 4)];
          // segment_amount ranges from 1 to 4.
          ctx.set(x, 1, z, "leaf_litter",
              ArenaContext.Data.withSt(s, "facing=" + f + ",segment_amount=" + (1 + (int) Math.floor(ctx.rand() * 4))));
        } else if (p < .075) {
          ctx.set(x, 1, z, "short_dry_grass", s);
        } else if (p < .08) {
          ctx.set(x, 1, z, "dead_bush", s);
        }
      }
    }

    // ═════ 6 块南瓜田——镜像成对 ═════
    int[][] patches = new int[][] { { -40, -44 }, { -18, -52 }, { -52, -20 }, { -28, -10 }, { -48, 22 }, { -22, 42 } };
    for (int i = 0; i < patches.length; i++) {
      int[] pt = patches[i];
      // patch(ctx) runs once per iteration, so both pieces of a pair receive the same block list.
      LabPieces.pair(ctx, "patch_" + (i + 1), "Pumpkin patch " + (i + 1), pt[0], pt[1],
          patch(ctx), LabPieces::flipFacing);
    }

    // ═════ 3 个稻草人——朝向各异,成对 ═════
    Object[][] crows = new Object[][] { { -14, -36, "south" }, { -42, -2, "east" }, { -36, 34, "east" } };
    for (int i = 0; i < crows.length; i++) {
      int[] pt = new int[] { (int) crows[i][0], (int) crows[i][1] };
      String face = (String) crows[i][2];
      LabPieces.pair(ctx, "scarecrow_" + (i + 1), "Scarecrow " + (i + 1), pt[0], pt[1],
          scarecrow(face), LabPieces::flipFacing);
    }

    // ═════ 2 堆干草——成对(2×3 底 + 2×2 二层 + 1 顶) ═════
    List<LabPieces.B> hay = new ArrayList<>();
    // The hay list is built once and shared by both hay pairs.
    for (int x = 0; x < 3; x++)
      for (int z = 0; z < 2; z++)
        hay.add(new LabPieces.B(x, 1, z, "hay_block", "axis=x"));
    hay.add(new LabPieces.B(0, 2, 0, "hay_block", "axis=x"));
    hay.add(new LabPieces.B(1, 2, 0, "hay_block", "axis=x"));
    hay.add(new LabPieces.B(0, 2, 1, "hay_block", "axis=x"));
    hay.add(new LabPieces.B(1, 2, 1, "hay_block", "axis=x"));
    hay.add(new LabPieces.B(1, 3, 0, "hay_block", "axis=z"));
    int[][] hays = new int[][] { { -56, -46 }, { -30, 24 } };
    for (int i = 0; i < hays.length; i++) {
      int[] pt = hays[i];
      LabPieces.pair(ctx, "hay_" + (i + 1), "Hay stack " + (i + 1), pt[0], pt[1], hay, LabPieces::flipFacing);
    }

    // ═════ 巨大南瓜灯(一组·镜像)——眼/鼻/嘴用赭黄蛙明灯发光 ═════
    if (ctx.opt("giants")) {
      List<LabPieces.B> giant = new ArrayList<>();
      final double RX = 6.2, RY = 5.2, CY = 5.6;
      for (int x = -7; x <= 7; x++)
        for (int y = 1; y <= 11; y++)
          for (int z = -7; z <= 7; z++) {
            // The value a is the normalized ellipsoid distance; only tiles with 0.62 ≤ a ≤ 1
            // survive, e.g. (6,6,0) gives 36/38.44+0.16/27.04 ≈ 0.94 and is kept.
            double a = (x * x + z * z) / (RX * RX) + (y - CY) * (y - CY) / (RY * RY);
            if (a > 1 || a < .62)
              continue; // 瓜壳=椭球壳;z≥3 的前侧画脸
            boolean front = z >= 3 && a > .62;
            giant.add(new LabPieces.B(x, y, z, front && face(x, y, CY) ? "ochre_froglight" : "pumpkin", null));
          }
      // Column x=0,z=0 has a ≈ 1.08 at y=11, outside the shell, so the stem starts just above the
      // top shell block at y=10.
      for (int y = 11; y <= 13; y++)
        giant.add(new LabPieces.B(0, y, 0, "stripped_dark_oak_log", "axis=y")); // 茎
      for (int[] l : new int[][] { { 1, 0 }, { 2, 1 }, { -1, -1 }, { -2, -1 }, { 1, -1 } })
        giant.add(new LabPieces.B(l[0], 11, l[1], "azalea_leaves", null));
      LabPieces.pair(ctx, "giant", "Giant jack o'lantern", -34, -28, giant, LabPieces::flipFacing);
    }

    // 四周围栏
    int F = R + 3;
    // Fence rows sit at -F-1 and F on each axis, and the skip removes u from -3 to 2, a six-block
    // gate centered on each side.
    for (int u = -F; u < F; u++) {
      if (Math.abs(u + .5) < 3)
        continue; // 每面中央留门
      int[][] sides = new int[][] { { u, -F - 1, 0 }, { u, F, 0 }, { -F - 1, u, 1 }, { F, u, 1 } };
      for (int[] sd : sides) {
        // Rows running along x connect east and west, while rows along z connect north and south.
        String st = sd[2] == 0 ? "east=true,north=false,south=false,waterlogged=false,west=true"
            : "east=false,north=true,south=true,waterlogged=false,west=false";
        ctx.set(sd[0], 1, sd[1], "spruce_fence", ArenaContext.Data.sc(st));
      }
    }

    // ═════ -z 侧农舍 ═════
    boolean farm = ctx.opt("farm");
    if (farm) {
      // Walls reach y=6 and the roof has ceil(13/2)=7 layers, so the ridge is at y=13 and the
      // chimney below tops out one block higher at 14.
      house(ctx, 8, 22, -R - 26, -R - 16, 6, "spruce_planks", "spruce_log", "dark_oak_planks", "shroomlight");
      // 烟囱
      for (int y = 1; y <= 14; y++)
        ctx.set(20, y, -R - 24, "cobblestone", sc);
    }
    // ═════ +z 侧谷仓 + 门框 ═════
    if (farm) {
      house(ctx, -26, -8, R + 14, R + 28, 8, "mangrove_planks", "stripped_birch_log", "dark_oak_planks", null);
      // Overwrites a 5×5 patch of the barn's z=R+14 wall with a log frame filled with planks.
      for (int y = 1; y <= 5; y++)
        for (int x = -19; x <= -15; x++) {
          boolean trim = y == 5 || x == -19 || x == -15;
          ctx.set(x, y, R + 14, trim ? "stripped_birch_log" : "mangrove_planks",
              trim ? ArenaContext.Data.sc(y == 5 ? "axis=x" : "axis=y") : sc);
        }
    }

    // ═════ 场外枯树 14 棵 ═════
    for (int i = 0; i < 14; i++) {
      // Trees are spaced evenly by angle with up to 0.3 rad of jitter, at distances from R+12 to
      // R+34.
      double a = (i / 14.0) * Math.PI * 2 + ctx.rand() * .3,
          dd = R + 12 + ctx.rand() * 22;
      int x = LabJs.round(LabJs.cos(a) * dd), z = LabJs.round(LabJs.sin(a) * dd);
      // Drops points outside the extent or within the square of half-width R+10.
      if (!ctx.inExt(x, z) || Math.max(Math.abs(x + .5), Math.abs(z + .5)) < R + 10)
        continue;
      // These boxes keep the yards in front of the farmhouse and barn free of trees.
      if (farm && ((z < -R - 10 && x > 2 && x < 30) || (z > R + 8 && x > -34 && x < 0)))
        continue; // 房前空地留白
      // H is 10 to 14, so the trunk top is round(H*0.5), 5 to 7 blocks.
      int H = 10 + (int) Math.floor(ctx.rand() * 5);
      double[] top = new double[] { x, LabJs.round(H * .5), z };
      line(ctx, new double[] { x, 1, z }, top);
      // Each of the three limbs recurses to depth 2, drawing 1+2+4 = 7 segments, so a tree gets 21
      // branch segments.
      for (int k = 0; k < 3; k++)
        branch(ctx, top, (k / 3.0) * Math.PI * 2 + ctx.rand(), .6, H * .3, 2);
    }

    // 出生点(player 在 -z、spirit 在 +z)+ 语音点
    int sp = LabJs.round(ctx.R * .45);
    ctx.spawns.player = new double[] { 0, 1, -sp };
    ctx.spawns.spirit = new double[] { 0, 1, sp };
    ctx.voice(-36, -20, "in the pumpkin rows");
    ctx.voice(-14, -32, "by the scarecrow");
    ctx.voice(0, -R + 4, "at the fence");
  }

  /** 南瓜田:半径约 4 的圆内随机放南瓜(60%)/雕刻南瓜或南瓜灯(40%),70% 在邻格附茎。 */
  private static List<LabPieces.B> patch(ArenaContext ctx) {
    List<LabPieces.B> out = new ArrayList<>();
    Set<Long> used = new HashSet<>();
    // n is 6 to 9, and the loop stops after 3n tries or once pumpkins plus stems reach 2n.
    int n = 6 + (int) Math.floor(ctx.rand() * 4);
    for (int i = 0; i < n * 3 && out.size() < n * 2; i++) {
      // Offsets are rounded into -4..4, and the x²+z² ≤ 17 test keeps (4,1) but rejects (4,2).
      int x = LabJs.round((ctx.rand() * 2 - 1) * 4), z = LabJs.round((ctx.rand() * 2 - 1) * 4);
      long k = ArenaContext.key(x, 0, z);
      if (used.contains(k) || x * x + z * z > 17)
        continue;
      double q = ctx.rand();
      // A facing is drawn even for plain pumpkins.
      String f = FACES[(int) Math.floor(ctx.rand() * 4)];
      used.add(k);
      out.add(q < .6 ? new LabPieces.B(x, 1, z, "pumpkin", null)
          : new LabPieces.B(x, 1, z, q < .8 ? "carved_pumpkin" : "jack_o_lantern", "facing=" + f));
      if (ctx.rand() < .7) {
        String vf = FACES[(int) Math.floor(ctx.rand() * 4)];
        int[] v = dir(vf);
        // The stem sits on the neighbor opposite its facing, so it faces back toward the pumpkin;
        // with vf=east it lands at x-1 and points east.
        long sk = ArenaContext.key(x - v[0], 0, z - v[1]);
        // Marking the stem tile as used keeps later pumpkins off it, and stems skip the circle
        // test, so they may sit just past radius 17.
        if (!used.contains(sk)) {
          used.add(sk);
          out.add(new LabPieces.B(x - v[0], 1, z - v[1], "attached_pumpkin_stem", "facing=" + vf));
        }
      }
    }
    return out;
  }

  /** 稻草人:木桩 + 干草身躯 + 南瓜头(carved+facing)朝前 + 黑地毯帽 + 横向手臂。 */
  private static List<LabPieces.B> scarecrow(String face) {
    String fence = "east=false,north=false,south=false,waterlogged=false,west=false";
    // Arms run perpendicular to the facing, along x for north or south and along z otherwise.
    String ax = face.equals("north") || face.equals("south") ? "x" : "z"; // 手臂横向
    int ux = ax.equals("x") ? 1 : 0, uz = ax.equals("x") ? 0 : 1;
    List<LabPieces.B> out = new ArrayList<>(List.of(
        new LabPieces.B(0, 1, 0, "spruce_fence", fence),
        new LabPieces.B(0, 2, 0, "spruce_fence", fence),
        new LabPieces.B(0, 3, 0, "hay_block", "axis=y"), // 稻草身躯
        new LabPieces.B(0, 4, 0, "hay_block", "axis=y"),
        new LabPieces.B(0, 5, 0, "carved_pumpkin", "facing=" + face), // 脸朝前
        new LabPieces.B(0, 6, 0, "black_carpet", null))); // 帽
    for (int k : new int[] { -2, -1, 1, 2 })
      out.add(new LabPieces.B(ux * k, 4, uz * k, "stripped_spruce_log", "axis=" + ax)); // 手臂
    return out;
  }

  /** 巨南瓜脸孔:两眼 + 鼻 + 锯齿嘴(ax=|x|)。 */
  private static boolean face(int x, int y, double CY) {
    // ex and ey measure from each eye's center at |x|=2.6, y=CY+1.2, and the upper bound narrows
    // with |ex| to form a triangle.
    double ax = Math.abs(x), ex = ax - 2.6, ey = y - CY - 1.2;
    // With CY=5.6 only y=7 passes, where ey=0.2 and the bound is 0.86 at |x|=2 and 1.04 at |x|=3,
    // giving eyes at x=±2 and ±3.
    if (ax >= 1.5 && ax <= 3.5 && ey >= -.6 && ey <= 1.4 - Math.abs(ex) * .9)
      return true; // 眼
    if (ax < .6 && y - CY > -.6 && y - CY < .4)
      return true; // 鼻
    // Even |x| columns reach 0.9 higher to form teeth, and |x|>3.2 is trimmed above 0.4; at y=3
    // (my=-0.2) the whole row lights, and at y=4 (my=0.8) only |x| 0 and 2 do.
    double my = y - CY + 2.4;
    return ax <= 4 && my >= -.6 && my <= .6 + (ax % 2 < 1 ? .9 : 0) && !(ax > 3.2 && my > .4); // 嘴
  }

  /**
   * 农舍:周壁(四角为 corner,windowB 非空时每 4 格开窗)、两坡屋顶 roof、两端山墙。
   */
  private static void house(ArenaContext ctx, int x0, int x1, int z0, int z1,
      int wallH, String wall, String corner, String roof, String windowB) {
    ArenaContext.Data sc = ArenaContext.Data.SC;
    for (int x = x0; x <= x1; x++)
      for (int z = z0; z <= z1; z++) {
        boolean ex = x == x0 || x == x1, ez = z == z0 || z == z1;
        if (!ex && !ez)
          continue; // 仅周壁
        for (int y = 1; y <= wallH; y++) {
          // Windows are at y 2 and 3 on non-corner tiles where the coordinate along the wall is
          // divisible by 4, and Java's % still yields 0 for negative multiples.
          boolean win = windowB != null && y >= 2 && y <= 3 && !(ex && ez) && (ez ? x : z) % 4 == 0;
          ctx.set(x, y, z, (ex && ez) ? corner : win ? windowB : wall,
              (ex && ez) && corner.endsWith("log") ? ArenaContext.Data.sc("axis=y") : sc);
        }
      }
    // The roof starts one block outside each wall and steps in one per layer; for a 10-block span,
    // half=7 and both slopes meet at row z0+5.
    int half = (int) Math.ceil((z1 - z0 + 3) / 2.0);
    // 两侧坡顶板
    for (int k = 0; k < half; k++)
      for (int x = x0 - 1; x <= x1 + 1; x++) {
        ctx.set(x, wallH + 1 + k, z0 - 1 + k, roof, sc);
        ctx.set(x, wallH + 1 + k, z1 + 1 - k, roof, sc);
      }
    // 两端山墙
    for (int k = 0; k < half; k++)
      for (int z = z0 + k; z <= z1 - k; z++) {
        ctx.set(x0, wallH + 1 + k, z, wall, sc);
        ctx.set(x1, wallH + 1 + k, z, wall, sc);
      }
  }

  /** 树段:沿 a→e 放深色橡木原木,axis 取主方向。 */
  private static void line(ArenaContext ctx, double[] a, double[] e) {
    // Steps are 1.4 times the longest axis span plus one, so consecutive points are under one
    // block apart; a 4-block trunk gets 7 steps and 8 points.
    int n = (int) Math.ceil(Math.max(Math.abs(e[0] - a[0]), Math.max(Math.abs(e[1] - a[1]), Math.abs(e[2] - a[2]))) * 1.4) + 1;
    ArenaContext.Data st = ArenaContext.Data.sc("axis=" + LabPieces.axisOf(e[0] - a[0], e[1] - a[1], e[2] - a[2]));
    for (int i = 0; i <= n; i++) {
      double t = (double) i / n;
      ctx.set(a[0] + (e[0] - a[0]) * t, a[1] + (e[1] - a[1]) * t, a[2] + (e[2] - a[2]) * t, "dark_oak_log", st);
    }
  }

  /** 递归树枝(水平分叉 + 俯仰)。 */
  private static void branch(ArenaContext ctx, double[] p, double yaw, double pitch, double len, int depth) {
    // Converts yaw and pitch into an endpoint len away from p.
    double[] e = new double[] {
        p[0] + LabJs.cos(yaw) * LabJs.cos(pitch) * len,
        p[1] + LabJs.sin(pitch) * len,
        p[2] + LabJs.sin(yaw) * LabJs.cos(pitch) * len };
    line(ctx, p, e);
    if (depth == 0)
      return;
    for (int k = 0; k < 2; k++) {
      // The two children splay 0.5 to 0.9 rad to either side, each with pitch scaled by 0.6 and
      // length by 0.66.
      double nextYaw = yaw + (k != 0 ? 1 : -1) * (.5 + ctx.rand() * .4);
      branch(ctx, e, nextYaw, pitch * .6, len * .66, depth - 1);
    }
  }
}

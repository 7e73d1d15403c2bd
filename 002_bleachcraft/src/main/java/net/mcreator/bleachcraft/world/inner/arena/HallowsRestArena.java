/*
 * Builds a graveyard arena into the ArenaContext in a fixed sequence. It lays a ground layer and
 * sparse cover, then grave plots, bare trees and lamp posts through LabPieces.pair, and an
 * iron-bar perimeter fence. With the chapel option it adds a chapel, bell tower and crypt, then
 * loose headstones and a tree ring outside the fence, and finally spawn points and voice markers.
 * The headstone and bare helpers draw from the same ctx.rand() sequence as generate, so the call
 * order decides which draw each choice receives.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import static java.lang.Math.PI;
import static java.lang.Math.floor;
import static net.mcreator.bleachcraft.world.inner.arena.LabJs.cos;
import static net.mcreator.bleachcraft.world.inner.arena.LabJs.hypot;
import static net.mcreator.bleachcraft.world.inner.arena.LabJs.round;
import static net.mcreator.bleachcraft.world.inner.arena.LabJs.sin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.world.inner.arena.ArenaContext.BandFloor;
import net.mcreator.bleachcraft.world.inner.arena.ArenaContext.Data;
import net.mcreator.bleachcraft.world.inner.arena.LabPieces.B;
import net.mcreator.bleachcraft.world.inner.arena.LabPieces.Pieces;

public final class HallowsRestArena implements InnerWorldArena {

  /**
   * Indexed by floor(rand * 4), which gives 0 to 3 only while rand() stays below 1.
   */
  private static final String[] FACES = {"north", "east", "south", "west"};

  @Override
  public String themeId() {
    return "halloween_graveyard";
  }

  @Override
  public String labId() {
    return "hallows_rest";
  }

  @Override
  public int margin() {
    return 40;
  }

  @Override
  public int hexTint() {
    return 0x9BE07A;
  }

  @Override
  public Map<String, Object> options() {
    return Map.of("walks", true, "lamps", true, "chapel", true);
  }

  @Override
  public InnerWorldAtmosphere atmosphere() {
    return new InnerWorldAtmosphere(0x2E3A34, 0.011f, InnerWorldAtmosphere.Weather.NONE);
  }

  /**
   * Builds the state for a wall block whose north and south sides are always none; for example
   * wall("low", "none", "false") gives
   * "east=low,north=none,south=none,up=false,waterlogged=false,west=none".
   */
  private static String wall(String e, String w, String up) {
    return "east=" + e + ",north=none,south=none,up=" + up + ",waterlogged=false,west=" + w;
  }

  @Override
  public void generate(ArenaContext ctx) {
    int R = ctx.R;
    int ext = ctx.ext;
    BandFloor band =
        ctx.bandFloor("coarse_dirt", "podzol", "rooted_dirt", "packed_mud", "moss_block");
    boolean walks = ctx.opt("walks");

    // Covers the square from -ext to ext - 1 on both axes, including the margin outside the play
    // area.
    for (int x = -ext; x < ext; x++) {
      for (int z = -ext; z < ext; z++) {
        boolean play = ctx.inPlay(x, z);
        // Play-area columns pass null data and the rest pass Data.SC; the same value is reused for
        // the cover block above.
        Data sc = play ? null : Data.SC;
        // The +0.5 measures from block centres, so the pattern is symmetric about the seam between
        // blocks -1 and 0.
        double d = hypot(x + 0.5, z + 0.5);
        String b;
        if (play && onWalk(walks, x, z)) {
          double q = ctx.rand();
          // Walk blocks come out about 12% cobblestone, 8% mossy cobblestone and 80% tuff.
          b = q < 0.12 ? "cobblestone" : q < 0.2 ? "mossy_cobblestone" : "tuff";
        } else if (play && walks && d < 6) {
          b = "moss_block";
        } else {
          b = band.at(x, z);
        }
        ctx.set(x, 0, z, b, sc);
        // Stone walk blocks get no cover.
        if (!b.equals("tuff") && !b.equals("cobblestone") && !b.equals("mossy_cobblestone")) {
          // Ground cover is twice as sparse outside the play area
          double p = ctx.rand() * (play ? 1 : 2);
          // Inside the play area the odds are 3% dry grass, 0.6% dead bush, 2% leaf litter and up
          // to 2.4% moss carpet; doubling p outside halves each of them, so grass drops to 1.5%.
          if (p < 0.03) ctx.set(x, 1, z, "short_dry_grass", sc);
          else if (p < 0.036) ctx.set(x, 1, z, "dead_bush", sc);
          else if (p < 0.056) {
            // These two extra draws happen only on the leaf-litter branch; segment_amount ranges
            // from 1 to 4.
            String facing = FACES[(int) Math.floor(ctx.rand() * 4)];
            ctx.set(
                x,
                1,
                z,
                "leaf_litter",
                Data.withSt(
                    sc, "facing=" + facing + ",segment_amount=" + (1 + (int) floor(ctx.rand() * 4))));
          } else if (p < 0.08 && ctx.noise(x * 2, z * 2, 10, 2) > 0.6) {
            // The noise check runs only once p has fallen in the 0.056 to 0.08 band, so moss
            // carpet needs both conditions.
            ctx.set(
                x,
                1,
                z,
                "pale_moss_carpet",
                Data.withSt(sc, "bottom=true,east=none,north=none,south=none,west=none"));
          }
        }
      }
    }

    // Each plot origin gets up to eight headstones in a 4 by 2 grid at x offsets 0, 3, 6, 9 and z
    // offsets 0, 5; each slot is kept with 88% chance (rand > 0.12).
    int[][] plots = {{-52, -54}, {-30, -56}, {-54, -30}, {-28, -24}, {-56, 8}, {-34, 16}};
    for (int i = 0; i < plots.length; i++) {
      List<B> out = new ArrayList<>();
      for (int j = 0; j < 2; j++) {
        for (int k = 0; k < 4; k++) {
          if (ctx.rand() > 0.12) headstone(ctx, out, k * 3, j * 5, true);
        }
      }
      LabPieces.pair(ctx, "plot_" + (i + 1), "Grave plot " + (i + 1), plots[i][0], plots[i][1],
          out, LabPieces::flipFacing);
    }

    // The third value is the trunk height H passed to bare.
    int[][] trees = {{-42, -42, 15}, {-14, -40, 13}, {-44, -12, 14}, {-18, 38, 12}};
    for (int i = 0; i < trees.length; i++) {
      LabPieces.pair(ctx, "tree_" + (i + 1), "Bare tree " + (i + 1), trees[i][0], trees[i][1],
          bare(ctx, trees[i][2]), LabPieces::flipFacing);
    }

    if (ctx.opt("lamps")) {
      String fence = "east=false,north=false,south=false,waterlogged=false,west=false";
      // A three-high unconnected dark oak fence post with a standing soul lantern at y = 4; the
      // same list serves all four positions.
      List<B> lamp =
          List.of(
              new B(0, 1, 0, "dark_oak_fence", fence),
              new B(0, 2, 0, "dark_oak_fence", fence),
              new B(0, 3, 0, "dark_oak_fence", fence),
              new B(0, 4, 0, "soul_lantern", "hanging=false"));
      // Each post sits at x or z = -3, just beside the cross walks, which cover -2 to 1 on the
      // other axis.
      int[][] at = {{-3, -16}, {-3, -46}, {-16, -3}, {-46, -3}};
      for (int i = 0; i < at.length; i++) {
        LabPieces.pair(ctx, "lamp_" + (i + 1), "Lamp post " + (i + 1), at[i][0], at[i][1], lamp,
            LabPieces::flipFacing);
      }
    }

    // Perimeter fence on all four sides, open at the gates except for posts
    int F = R + 3;
    Data sc = Data.SC;
    for (int u = -F; u < F; u++) {
      // Gate cells are u = -2 to 1, in line with the walk strips; u = -3 and u = 2 are forced
      // posts flanking the opening.
      boolean gate = Math.abs(u + 0.5) < 2.5;
      boolean post = (u + F) % 8 == 0 || u == -3 || u == 2;
      // Each entry is {x, z, axis}. Rows lie at z = -F-1 and z = F, and columns at x = -F-1 and x
      // = F; axis 0 marks a row running along x.
      int[][] sides = {{u, -F - 1, 0}, {u, F, 0}, {-F - 1, u, 1}, {F, u, 1}};
      for (int[] s : sides) {
        if (gate && !post) continue;
        if (post) {
          // A post is three mossy stone bricks capped with a bottom slab at y = 4.
          for (int y = 1; y <= 3; y++) ctx.set(s[0], y, s[1], "mossy_stone_bricks", sc);
          ctx.set(s[0], 4, s[1], "stone_brick_slab", Data.sc("type=bottom"));
        } else {
          // Bars connect east-west on the rows and north-south on the columns, two blocks high.
          String st =
              s[2] == 0
                  ? "east=true,north=false,south=false,waterlogged=false,west=true"
                  : "east=false,north=true,south=true,waterlogged=false,west=false";
          for (int y = 1; y <= 2; y++) ctx.set(s[0], y, s[1], "iron_bars", Data.sc(st));
        }
      }
    }

    boolean chapel = ctx.opt("chapel");
    if (chapel) {
      // Ruined chapel walls with a door gap and side windows
      int z0 = -R - 34;
      int z1 = -R - 14;
      int x0 = -9;
      int x1 = 8;
      for (int x = x0; x <= x1; x++) {
        for (int z = z0; z <= z1; z++) {
          // The edge and corner tests use the literal bounds -9 and 8, which match x0 and x1.
          boolean edge = x == -9 || x == 8 || z == z0 || z == z1;
          if (!edge) continue;
          boolean corner = (x == -9 || x == 8) && (z == z0 || z == z1);
          // Corners reach 11, the front wall 9, and the other walls are ruined by noise; a noise
          // of 0.5 gives 9 - 3 = 6.
          int topY =
              corner
                  ? 11
                  : z == z1
                      ? 9
                      : 9 - (int) floor(ctx.noise(x * 4, z * 4, 5, 1) * 6);
          for (int y = 1; y <= topY; y++) {
            // The door gap covers x = -2 to 1 and y = 1 to 5 in the front wall.
            if (z == z1 && Math.abs(x + 0.5) < 2 && y <= 5) continue;
            // along is the coordinate that runs along the wall, z for side walls and x for the
            // front and back.
            int along = z != z0 && z != z1 ? z : x;
            // On the side walls z - z0 is never negative, so windows fall at z0 + 2, 7, 12 and 17,
            // each 4 high (y = 3 to 6).
            if ((x == -9 || x == 8) && (along - z0) % 5 == 2 && y >= 3 && y <= 6) continue;
            ctx.set(x, y, z, corner ? "polished_tuff" : "tuff_bricks", sc);
          }
        }
      }
      // Stepped gable above the entrance
      for (int y = 10; y <= 16; y++) {
        // Each course narrows by one block per side, from x = -8..7 at y = 10 to -2..1 at y = 16.
        for (int x = x0 + (y - 9); x <= x1 - (y - 9); x++) ctx.set(x, y, z1, "tuff_bricks", sc);
      }
      // Each beam is {centre x, centre y, z}.
      int[][] beams = {{-6, 9, -R - 20}, {3, 7, -R - 26}, {-2, 3, -R - 30}};
      for (int[] bm : beams) {
        for (int k = -6; k <= 6; k++) {
          // The beam runs 13 logs from x - 6 to x + 6, sloping down toward +x; at k = 6 it sits
          // round(2.1) = 2 below centre.
          ctx.set(bm[0] + k, bm[1] - round(k * 0.35), bm[2], "stripped_dark_oak_log",
              Data.sc("axis=x"));
        }
      }
      // Bell tower behind the chapel
      for (int y = 1; y <= 24; y++) {
        for (int x = -2; x <= 2; x++) {
          for (int z = z0 - 5; z <= z0 - 1; z++) {
            boolean shell = x == -2 || x == 2 || z == z0 - 5 || z == z0 - 1;
            if (!shell) continue;
            // Belfry openings cut the middle column of each face (x = 0 or z = z0 - 3) from y = 18
            // to 21.
            if (y >= 18 && y <= 21 && (x == 0 || z == z0 - 3)) continue;
            ctx.set(x, y, z, y == 16 || y == 24 ? "chiseled_tuff" : "tuff_bricks", sc);
          }
        }
      }
      // Crypt on the opposite side of the arena
      int c0 = R + 14, c1 = R + 24;
      for (int x = -6; x <= 5; x++) {
        for (int z = c0; z <= c1; z++) {
          boolean edge = x == -6 || x == 5 || z == c0 || z == c1;
          if (edge) {
            for (int y = 1; y <= 5; y++) {
              // A door gap at x = -1..0, three high, in the front wall c0.
              if (z == c0 && Math.abs(x + 0.5) < 1.5 && y <= 3) continue;
              ctx.set(x, y, z, "deepslate_tiles", sc);
            }
          }
          // Roofs the whole footprint, interior included, at y = 6.
          ctx.set(x, 6, z, "polished_deepslate", sc);
        }
      }
      for (int x : new int[] {-4, 3}) {
        for (int y = 1; y <= 5; y++) ctx.set(x, y, c0 - 1, "cracked_deepslate_tiles", sc);
      }
      for (int x : new int[] {-2, 1}) ctx.set(x, 1, c0 - 1, "soul_lantern", Data.sc("hanging=false"));
    }

    // Scattered headstones outside the fence, keeping clear of the chapel and crypt
    for (int i = 0; i < 90; i++) {
      // floor gives x from -(ext - 2) to ext - 3.
      int x = (int) floor((ctx.rand() * 2 - 1) * (ext - 2));
      int z = (int) floor((ctx.rand() * 2 - 1) * (ext - 2));
      double d = Math.max(Math.abs(x + 0.5), Math.abs(z + 0.5));
      // The Chebyshev distance keeps stones at least R + 6 out, past the fence at R + 3.
      if (d < R + 6) continue;
      // The parentheses group two zones: the chapel-and-tower lane north (|x| < 16) and the crypt
      // box south (|x| < 10, z from R + 9 to R + 29).
      if (chapel
          && (z < -R - 8 && Math.abs(x) < 16
              || z > R + 8 && z < R + 30 && Math.abs(x) < 10)) continue;
      List<B> out = new ArrayList<>();
      headstone(ctx, out, 0, 0, false);
      for (B c : out)
        ctx.set(x + c.x(), c.y(), z + c.z(), c.b(), c.st() != null ? Data.sc(c.st()) : sc);
    }

    // Ring of bare trees around the arena
    for (int i = 0; i < 12; i++) {
      // Angles are spaced 30 degrees apart, plus up to 0.4 rad of jitter.
      double a = (i / 12.0) * PI * 2 + ctx.rand() * 0.4;
      double dd = R + 14 + ctx.rand() * 20;
      int x = round(cos(a) * dd);
      int z = round(sin(a) * dd);
      // Diagonal spots can fail the Chebyshev test; with R = 64 at 45 degrees and dd = 78, x and z
      // come to about 55, below 76, so that tree is skipped.
      if (!ctx.inExt(x, z) || Math.max(Math.abs(x + 0.5), Math.abs(z + 0.5)) < R + 12) continue;
      // Keeps trees out of the north and south lanes used by the chapel and crypt.
      if (chapel && Math.abs(x) < 16 && Math.abs(z) > R) continue;
      for (B c : bare(ctx, 10 + (int) floor(ctx.rand() * 5))) {
        ctx.set(x + c.x(), c.y(), z + c.z(), c.b(), c.st() != null ? Data.sc(c.st()) : sc);
      }
    }

    // For R = 64, sp = round(28.8) = 29, which puts the player at z = -29 on the chapel side and
    // the spirit at +29.
    int sp = round(0.45 * R);
    ctx.spawns.player = new double[] {0, 1, -sp};
    ctx.spawns.spirit = new double[] {0, 1, sp};

    ctx.voice(-40, -48, "among the graves");
    ctx.voice(-10, -4, "the crossing walks");
    ctx.voice(0, -R + 4, "at the chapel gate");
  }

  /**
   * Cells with x or z from -2 to 1 form the cross strips, and distances 6 to 8 from the centre
   * form the ring; with walks off nothing counts as walk.
   */
  private static boolean onWalk(boolean walks, int x, int z) {
    double d = hypot(x + 0.5, z + 0.5);
    return walks && (Math.abs(x + 0.5) < 1.6 || Math.abs(z + 0.5) < 1.6 || Math.abs(d - 7) < 1);
  }

  /**
   * Appends one headstone at (x, z) using offsets; the odds are 38% slab-capped, 30% cracked with
   * chiseled top, 16% andesite with wall cap and 16% deepslate cross. A null state means none is
   * set.
   */
  private static void headstone(ArenaContext ctx, List<B> out, int x, int z, boolean pumpkins) {
    double t = ctx.rand();
    if (t < 0.38) {
      out.add(new B(x, 1, z, "mossy_stone_bricks", null));
      out.add(new B(x, 2, z, "stone_brick_slab", "type=bottom"));
    } else if (t < 0.68) {
      out.add(new B(x, 1, z, "cracked_stone_bricks", null));
      out.add(new B(x, 2, z, "chiseled_stone_bricks", null));
    } else if (t < 0.84) {
      out.add(new B(x, 1, z, "polished_andesite", null));
      out.add(new B(x, 2, z, "polished_andesite", null));
      out.add(new B(x, 3, z, "stone_brick_wall", wall("none", "none", "true")));
    } else {
      out.add(new B(x, 1, z, "cobbled_deepslate", null));
      out.add(new B(x, 2, z, "cobbled_deepslate_wall", wall("low", "low", "true")));
      // The cross arms at x - 1 and x + 1 each connect low toward the centre post.
      out.add(new B(x - 1, 2, z, "cobbled_deepslate_wall", wall("low", "none", "false")));
      out.add(new B(x + 1, 2, z, "cobbled_deepslate_wall", wall("none", "low", "false")));
      out.add(new B(x, 3, z, "cobbled_deepslate_wall", wall("none", "none", "true")));
    }
    // Only plot headstones may get a pumpkin: 16% chance, set one block south, and 70% of those
    // are lit.
    if (pumpkins && ctx.rand() < 0.16) {
      out.add(
          new B(
              x,
              1,
              z + 1,
              ctx.rand() < 0.7 ? "jack_o_lantern" : "carved_pumpkin",
              "facing=south"));
    }
  }

  /**
   * The trunk leans 1.5 blocks toward random angle la and ends at y = round(H / 2), while its x
   * and z stay fractional. Three main branches, each 0.32 H long, are spaced 120 degrees around la
   * with about 0.3 rad of jitter.
   */
  private static List<B> bare(ArenaContext ctx, int H) {
    Pieces p = new Pieces();
    double la = ctx.rand() * PI * 2;
    double[] top = {cos(la) * 1.5, round(H * 0.5), sin(la) * 1.5};
    p.log(new double[] {0, 1, 0}, top, "pale_oak_log", 1.4);
    for (int[] a : new int[][] {{1, 0}, {0, 1}, {-1, 0}, {0, -1}}) {
      // Each of the four neighbours of the trunk base gets a root log with 50% chance.
      if (ctx.rand() < 0.5) p.put(a[0], 1, a[1], "pale_oak_log", "axis=y");
    }
    int n = 3;
    for (int i = 0; i < n; i++) {
      double yaw = la + ((double) i / n) * PI * 2 + (ctx.rand() - 0.5) * 0.6;
      double pitch = 0.55 + ctx.rand() * 0.3;
      branch(ctx, p, top, yaw, pitch, H * 0.32, 2);
    }
    return p.out;
  }

  /**
   * The endpoint is found by reaching cos(pitch) * len horizontally along yaw and sin(pitch) * len
   * up. Each level splits in two, flatter (pitch * 0.55) and shorter (len * 0.68), so depth 2
   * yields 7 segments and 4 tips per main branch.
   */
  private static void branch(
      ArenaContext ctx, Pieces p, double[] from, double yaw, double pitch, double len, int depth) {
    double[] e = {
      from[0] + cos(yaw) * cos(pitch) * len,
      from[1] + sin(pitch) * len,
      from[2] + sin(yaw) * cos(pitch) * len
    };
    p.log(from, e, "pale_oak_log", 1.4);
    if (depth == 0) {
      // 75% of tips trail 2 to 4 hanging moss blocks downward, and only the last one has tip=true.
      if (ctx.rand() < 0.75) {
        int n = 2 + (int) floor(ctx.rand() * 3);
        for (int k = 1; k <= n; k++) {
          p.put(e[0], e[1] - k, e[2], "pale_hanging_moss", k == n ? "tip=true" : "tip=false");
        }
      }
      return;
    }
    for (int k = 0; k < 2; k++) {
      double nextYaw = yaw + (k != 0 ? 1 : -1) * (0.45 + ctx.rand() * 0.4);
      branch(ctx, p, e, nextYaw, pitch * 0.55, len * 0.68, depth - 1);
    }
  }
}

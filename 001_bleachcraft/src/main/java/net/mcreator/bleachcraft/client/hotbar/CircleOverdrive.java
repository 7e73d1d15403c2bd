package net.mcreator.bleachcraft.client.hotbar;

public final class CircleOverdrive {

   private static final double TAU = 6.283185307179586D;
   private static final int[] WHITE = CircleArt.WHITE;

   // The colours of one operator's overdrive face, bundled so a handler passes a single value.
   public record Palette(
      int[] edge, int[] body, int[] root, int[] magenta, int[] pink,
      int[] white, int[] hot, int[] green, int[] greenDark, int[] greenPale
   ) {

      // Deathdealing: only the magenta and pink accents vary, the rest are fixed.
      public static Palette deathdealing(int[] magenta, int[] pink) {
         return new Palette(
            new int[] {20, 7, 46}, new int[] {42, 18, 88}, new int[] {62, 29, 114},
            magenta, pink,
            new int[] {255, 236, 251}, new int[] {255, 74, 132},
            new int[] {60, 255, 120}, new int[] {18, 94, 48}, new int[] {196, 255, 212}
         );
      }

      // LIMITLESS: the green variant.
      public static final Palette LIMITLESS = new Palette(
         new int[] {8, 34, 20}, new int[] {20, 70, 40}, new int[] {34, 104, 58},
         new int[] {72, 172, 98}, new int[] {160, 236, 178},
         new int[] {220, 255, 228}, new int[] {190, 255, 120},
         new int[] {60, 255, 120}, new int[] {18, 94, 48}, new int[] {196, 255, 212}
      );

      public CircleArt.EnergyPalette energy() {
         return new CircleArt.EnergyPalette(edge, body, root, magenta, pink);
      }
   }

   // Colours one face pixel. (x, y) are face-local pixel coordinates and e is the
   // distance in from the inner rim.
   @FunctionalInterface private interface WindowPaint {
      int at(int x, int y, double e);
   }

   // Colours one ring pixel. p is the position around the ring, layer 0 being the outer
   // layer and `layers - 1` the innermost.
   @FunctionalInterface private interface BandPaint {
      int at(double p, int layer);
   }

   // Two chevrons, drawn separately through their 'x' and 'y' cells.
   private static final String[] CHEVRONS = {
      "...x...", "..xxx..", ".xx.xx.", "xx...xx",
      "...y...", "..yyy..", ".yy.yy.", "yy...yy",
   };

   private CircleOverdrive() {
   }

   // Paints the whole face disc through a per-pixel painter.
   private static void window(CirclePaint.Slot s, WindowPaint paint) {
      int ri = s.ri();
      int hw = s.w() / 2;
      int hh = s.h() / 2;
      s.px().disc(s.cx(), s.cy(), 0.0D, ri,
         (a, dx, dy, d) -> paint.at((int) Math.floor(hw + dx), (int) Math.floor(hh + dy), (double) ri - d));
   }

   // Paints the outermost `layers` pixels of the face as a ring.
   private static void ring(CirclePaint.Slot s, int layers, BandPaint paint) {
      int ri = s.ri();
      s.px().disc(s.cx(), s.cy(), (double) (ri - layers), (double) ri,
         (a, dx, dy, d) -> paint.at(a, Math.min(layers - 1, (int) Math.floor((double) ri - d))));
   }

   // Draws the badge disc in the top-right corner of the slot and returns its centre.
   private static int[] badgeDisc(CirclePaint.Slot s, int[] ring, double strength) {
      int bx = s.right() - 8;
      int by = s.y() + 8;
      int shadow = CirclePixels.argb(new int[] {6, 4, 12}, 0.95D * strength);
      int rim = CirclePixels.argb(ring, 0.95D * strength);
      int well = CirclePixels.argb(new int[] {12, 8, 22}, 0.92D * strength);
      s.px().band(bx, by, 0.0D, 8.0D, (a, px, py, d) -> d > 7.0D ? shadow : d > 5.8D ? rim : well);
      return new int[] {bx, by};
   }

   // ── State 1: ENERGY. Delegates to the shared energy painter with this palette.
   public static void energy(CirclePaint.Slot s, int index, Palette op, long now,
      double strength, boolean urgent) {
      CirclePaint.energy(s, index, op.energy(), now, strength, urgent, 1.0D, true);
   }

   // ── State 2: GALAXY. Value noise drifting over the face with twinkling stars, and a
   //    two-layer ring whose outer layer pulses.
   public static void galaxy(CirclePaint.Slot s, int i, Palette op, long now, double strength) {
      if (strength <= 0.0D) {
         return;
      }
      // Animation steps every 160ms, so the drifting noise and the star twinkle change in discrete
      // ticks rather than every frame.
      long step = now / 160L;
      window(s, (x, y, e) -> {
         // The index adds (i * 3) to the noise x, so neighbouring slots show different parts of
         // the field instead of the same pattern.
         double n = CircleArt.vnoise((double) x * 0.24D + (double) step * 0.06D + (double) (i * 3),
            (double) y * 0.24D - (double) step * 0.035D);
         // Noise splits at 0.6: below it mixes edge to body over [0, 0.6], above it body to root
         // over [0.6, 1]. For example, n = 0.8 gives half body, half root.
         int[] c = n > 0.6D
            ? CirclePixels.mix(op.body(), op.root(), (n - 0.6D) / 0.4D)
            : CirclePixels.mix(op.edge(), op.body(), n / 0.6D);
         // Tints the two pixels nearest the inner rim towards magenta. At e = 0 the mix is 0.44,
         // and by e = 2 it has faded to 0.
         if (e < 2.0D) {
            c = CirclePixels.mix(c, op.magenta(), (2.0D - e) * 0.22D);
         }
         // Star positions come from a hash of the pixel alone, so they stay put. The second hash
         // includes the step, so each star blinks on and off each tick.
         double star = CircleArt.hash((double) (x * 7 + y), (double) (3 + i));
         if (star > 0.955D && CircleArt.hash((double) x, (double) ((long) y + step)) > 0.45D) {
            return CirclePixels.argb(
               CircleArt.hash((double) x, (double) ((long) y + step)) > 0.85D ? WHITE : op.pink(),
               strength);
         }
         return CirclePixels.argb(c, 0.8D * strength);
      });
      // The wave runs 0..1 with a period of about 1.45s (2π·230ms), and each slot is offset by 0.8
      // rad so the slots pulse out of step.
      double wave = 0.5D + 0.5D * Math.sin((double) now / 230.0D - (double) i * 0.8D);
      int outer = CirclePixels.argb(CirclePixels.mix(op.magenta(), op.pink(), wave), (0.55D + 0.4D * wave) * strength);
      int inner = CirclePixels.argb(op.root(), 0.8D * strength);
      ring(s, 2, (p, layer) -> layer == 0 ? outer : inner);
   }

   // ── State 3: BADGE. A corner disc with two chevrons; the highlight cycles through
   //    three phases, and the rim turns hot while urgent and blinked off.
   public static void badge(CirclePaint.Slot s, int i, Palette op, long now, double strength,
      boolean urgent, boolean blinkOn) {
      if (strength <= 0.0D) {
         return;
      }
      double wave = 0.5D + 0.5D * Math.sin((double) now / 230.0D - (double) i * 0.8D);
      int[] ringColour = (urgent && !blinkOn) ? op.hot() : CirclePixels.mix(op.magenta(), op.pink(), wave);
      int[] at = badgeDisc(s, ringColour, strength);
      // Cycles 0,1,2 every 160ms, offset by slot index. In phase 0 the 'x' chevron is lit, in
      // phase 1 the 'y' chevron, and in phase 2 neither is lit.
      long phase = ((now / 160L) + (long) i) % 3L;
      int hi = CirclePixels.argb(op.white(), strength);
      int lo = CirclePixels.argb(CirclePixels.mix(op.magenta(), op.pink(), 0.4D), strength);
      // The grid is drawn 4 pixels up and left of the badge centre so the 7-wide chevron block
      // sits centred on it.
      s.px().grid(CHEVRONS, at[0] - 4, at[1] - 4, 'x', phase == 0L ? hi : lo);
      s.px().grid(CHEVRONS, at[0] - 4, at[1] - 4, 'y', phase == 1L ? hi : lo);
   }

   // ── State 4: CAST. A brief white flash fading over 300ms after the press.
   public static void castFlash(CirclePaint.Slot s, Palette op, long pressAge) {
      // Negative ages are ignored, so a press timestamp later than `now` draws nothing.
      if (pressAge >= 0L && pressAge < 300L) {
         double t = 1.0D - (double) pressAge / 300.0D;
         CirclePaint.fillFace(s, CirclePixels.argb(op.white(), 0.5D * t));
      }
   }

   // ── State 5: RECAST ground. A breathing green wash, stronger towards the bottom of
   //    the face, fading in over the first 400ms of the dome.
   public static void recastGround(CirclePaint.Slot s, Palette op, long now, long domeAge) {
      double breath = 0.5D + 0.5D * Math.sin((double) now / 420.0D);
      double enter = CircleArt.clamp01((double) domeAge / 400.0D);
      window(s, (x, y, e) -> {
         // Foot is 0 at face row 12 and above, reaching 1 at row 35, so the wash is weighted
         // towards the bottom.
         double foot = CircleArt.clamp01((y - 12) / 23.0D);
         return CirclePixels.argb(
            CirclePixels.mix(op.greenDark(), op.green(), 0.25D + 0.35D * foot),
            (0.14D + 0.16D * foot + 0.08D * breath) * enter);
      });
   }

   // ── RECAST tell: a ring with a chasing head, eight pips around it and a badge with
   //    the recast arrow. Before 560ms of dome life the ring only fades in and the chase
   //    is held.
   public static void recastTell(CirclePaint.Slot s, Palette op, long now, long domeAge) {
      // 0x230 is 560ms, the same length as the fade-in divisor on the next lines. Until then the
      // ring shows only the fading `pre` colour.
      boolean chaseOn = domeAge > 0x230L;
      // The head goes around once every 1.6s. The % 1.0 keeps it in [0, 1) so it lines up with the
      // ring position p.
      double head = (now / 1600.0D) % 1.0D;
      int pre = CirclePixels.argb(op.greenDark(), 0.6D * CircleArt.clamp01((double) domeAge / 560.0D));
      int restInner = CirclePixels.argb(op.greenDark(), 0.65D);
      int restOuter = CirclePixels.argb(CirclePixels.mix(op.greenDark(), op.edge(), 0.5D), 0.65D);
      ring(s, 3, (p, layer) -> {
         if (!chaseOn) {
            return pre;
         }
         // Distance the head has already passed p, wrapped into [0, 1). The +1 keeps the result
         // non-negative when p > head.
         double behind = (head - p + 1.0D) % 1.0D;
         // The tail covers 22% of the ring. The first 15% of it is pure white, then it fades from
         // pale to green, dimming to 30% at the far end.
         if (behind < 0.22D) {
            double t = behind / 0.22D;
            int[] c = t < 0.15D
               ? WHITE
               : CirclePixels.mix(op.greenPale(), op.green(), (t - 0.15D) / 0.85D);
            return CirclePixels.argb(
               layer == 1 ? CirclePixels.mix(c, WHITE, 0.3D) : c,
               (layer == 2 ? 0.7D : 1.0D) * (1.0D - t * 0.7D));
         }
         // Only layers 1 and 2 take these colours. When not in the tail, layer 0 falls through to
         // restOuter as well.
         return layer == 1 ? restInner : restOuter;
      });

      double r = (double) s.ri() - 1.5D;
      int hw = s.w() / 2;
      int hh = s.h() / 2;
      for (int k = 0; k < 8; ++k) {
         // The pips go clockwise from the top, k/8 of a turn each. The -0.5 rounds to the pixel
         // whose centre is closest to the ring line.
         int sx = s.x() + (int) Math.round((double) hw + Math.sin((double) k / 8.0D * TAU) * r - 0.5D);
         int sy = s.y() + (int) Math.round((double) hh - Math.cos((double) k / 8.0D * TAU) * r - 0.5D);
         // Pips appear one after another, 70ms apart, each fading in over 120ms.
         double appear = CircleArt.clamp01((domeAge - (long) (k * 70)) / 120.0D);
         if (appear <= 0.0D) {
            continue;
         }
         // A pip flashes as the chasing head passes it.
         double behind = chaseOn ? (head - (double) k / 8.0D + 1.0D) % 1.0D : 1.0D;
         double flash = behind < 0.07D ? 1.0D - behind / 0.07D : 0.0D;
         // The halo also marks a pip while it is still fading in during the first second.
         boolean pop = domeAge < 1000L && appear < 1.0D;
         int arm = CirclePixels.argb(CirclePixels.mix(op.greenPale(), WHITE, flash), appear);
         s.px().fill(sx - 1, sy, 3.0D, 1.0D, arm);
         s.px().fill(sx, sy - 1, 1.0D, 3.0D, arm);
         s.px().over(sx, sy, CirclePixels.argb(WHITE, appear));
         if (flash > 0.5D || pop) {
            int halo = CirclePixels.argb(op.greenPale(), 0.7D * appear);
            s.px().over(sx - 2, sy, halo);
            s.px().over(sx + 2, sy, halo);
            s.px().over(sx, sy - 2, halo);
            s.px().over(sx, sy + 2, halo);
         }
      }
      // The badge fades in from 300ms to 500ms, with a white flash until 700ms.
      double badgeIn = CircleArt.clamp01((domeAge - 0x12CL) / 200.0D);
      if (badgeIn <= 0.0D) {
         return;
      }
      double wave = 0.5D + 0.5D * Math.sin((double) now / 260.0D);
      int[] at = badgeDisc(s, CirclePixels.mix(op.green(), op.pink(), wave), badgeIn);
      // The arrow grid is offset 5 left and 4 up from the badge centre.
      s.px().grid(CircleSlotStates.recastArrow(), at[0] - 5, at[1] - 4, 'x',
         CirclePixels.argb(CirclePixels.mix(op.greenPale(), WHITE, wave), badgeIn));
      if (domeAge < 0x2BCL) {
         int white = CirclePixels.argb(WHITE,
            0.7D * (1.0D - CircleArt.clamp01((domeAge - 0x12CL) / 400.0D)));
         s.px().band(at[0], at[1], 0.0D, 6.0D, (a, px, py, d) -> white);
      }
   }

   // ── State 6: TIMER. A noisy dark face, a segmented ring that empties as time runs
   //    out, sparks flung off its head, and the remaining seconds as a number. `thump`
   //    scales the number by urgency; `onsetAge` drives the slam after onset.
   public static CircleNumber timer(CirclePaint.Slot s, Palette op, long now, float left,
      int duration, int segments, int urgency, boolean blinkOn, float thump, long onsetAge) {
      // Frac is clamped to [0, 1], so the ring stays valid even if left goes past duration or
      // below 0. The consumed share grows clockwise from the top.
      double frac = CircleArt.clamp01(left / duration);
      double consumed = 1.0D - frac;
      // At urgency 2 the lit colours follow the blink, and at lower urgency they stay on.
      boolean on = (urgency < 2) || blinkOn;
      long step = now / 160L;
      int[] edgeMix = (urgency == 2) ? op.hot() : op.magenta();
      window(s, (x, y, e) -> {
         double n = CircleArt.vnoise((double) x * 0.2D + (double) step * 0.05D,
            (double) y * 0.2D + (double) step * 0.03D);
         int[] c = n > 0.55D
            ? CirclePixels.mix(op.body(), op.root(), (n - 0.55D) / 0.45D)
            : CirclePixels.mix(op.edge(), op.body(), n / 0.55D);
         if (e < 2.0D) {
            c = CirclePixels.mix(c, edgeMix, (2.0D - e) * 0.18D);
         }
         if (CircleArt.hash((double) (x * 7 + y), 11.0D) > 0.96D
            && CircleArt.hash((double) x, (double) ((long) y + step)) > 0.5D) {
            return CirclePixels.argb(op.pink(), 0.9D);
         }
         return CirclePixels.argb(c, 0.94D);
      });

      // The ring: the consumed stretch is dark, the remaining stretch is lit by urgency,
      // with a white head at the seam.
      int[] lit = (urgency == 2)
         ? (on ? op.hot() : CirclePixels.mix(op.hot(), op.root(), 0.6D))
         : (urgency == 1) ? op.pink()
         : op.magenta();
      double shimmer = (now / 900.0D) % 1.0D; // a bright bead walking the ring
      int notch = CirclePixels.argb(op.edge(), 0.95D);
      ring(s, 3, (p, layer) -> {
         // Draws a thin notch at each segment boundary k/segments, but not at 0. With segments ≤ 1
         // there are no notches. This check comes before the consumed test, so notches show on
         // both stretches.
         for (int k = 1; k < segments; ++k) {
            if (Math.abs(p - (double) k / (double) segments) < 0.0045D) {
               return notch;
            }
         }
         if (p < consumed) {                                  // consumed stretch
            return CirclePixels.argb(layer == 1 ? CirclePixels.mix(op.edge(), op.body(), 0.6D) : op.edge(), 0.92D);
         }
         // The white head covers the first 0.025 of the ring past the seam, then blends into the
         // lit colour by 0.06.
         double fromHead = p - consumed;                      // offset past the seam
         if (fromHead < 0.025D) {
            return CirclePixels.argb(WHITE);                 // head
         }
         if (fromHead < 0.06D) {
            return CirclePixels.argb(CirclePixels.mix(WHITE, lit, (fromHead - 0.025D) / 0.035D));
         }
         // A bead about 8% of the ring wide (|offset| < 0.04 around the centre of the wrapped
         // distance) circles every 900ms. It is brightest on layer 1, half strength on layer 0,
         // and absent on layer 2.
         double sh = Math.abs(((p - shimmer + 1.0D) % 1.0D) - 0.5D) < 0.04D ? 0.35D : 0.0D;
         int[] c = layer == 1 ? CirclePixels.mix(lit, WHITE, 0.4D + sh)
            : layer == 0 ? CirclePixels.mix(lit, WHITE, sh * 0.5D)
            : CirclePixels.mix(lit, op.root(), 0.35D);
         return CirclePixels.argb(c);
      });

      // Sparks flung off the head while time remains.
      if (left > 0.0F) {
         double theta = consumed * TAU;
         double r = (double) s.ri() - 1.5D;
         // The sparks centre at x + 24, y + 24, which assumes a 48-pixel face. They start at the
         // angle where the seam sits on the ring.
         double headX = (double) (s.x() + 24) + Math.sin(theta) * r;
         double headY = (double) (s.y() + 24) - Math.cos(theta) * r;
         for (int k = 0; k < 4; ++k) {
            // Each spark repeats every 380ms and is phase-shifted by 97ms per k. The hash uses the
            // cycle number, so each throw scatters differently.
            double t = (double) ((now + (long) (k * 97)) % 380L) / 380.0D;
            long cyc = (now + (long) (k * 97)) / 380L;
            double ox = (CircleArt.hash((double) k, (double) cyc) - 0.5D) * 6.0D * t
               + Math.sin(theta) * 4.0D * t;
            double oy = -Math.cos(theta) * 4.0D * t - 2.0D * t;
            s.px().dot(headX + ox, headY + oy,
               CirclePixels.argb(k % 2 == 1 ? WHITE : op.pink(), 1.0D - t));
         }
      }

      // The remaining seconds, centred, scaled by urgency and by the onset slam.
      int secs = (int) Math.ceil(left / 20.0F);
      double th = (urgency == 2) ? thump : (urgency == 1) ? 0.5D * thump : 0.0D;
      // The slam starts at full size and eases back to 0 over 260ms. At the start the number scale
      // is 0.95 + 0.6 = 1.55.
      double slam = (onsetAge < 260L) ? (1.0D - CircleArt.easeOut((double) onsetAge / 260.0D)) : 0.0D;
      float k = (float) (0.95D + 0.25D * th + 0.6D * slam);
      int[] colour = (urgency == 2)
         ? (on ? CirclePixels.mix(op.white(), op.hot(), 0.35D + 0.4D * th)
            : CirclePixels.mix(op.hot(), op.root(), 0.3D))
         : (urgency == 1) ? CirclePixels.mix(op.white(), op.pink(), 0.55D)
         : op.white();
      // When the thump is strong, the number shakes ±1 pixel horizontally, changing side every
      // 40ms.
      int jitter = (urgency == 2 && th > 0.5D) ? (((now / 40L) % 2L) == 1L ? 1 : -1) : 0;
      return new CircleNumber(String.valueOf(secs), (double) s.x() + s.w() / 2.0D + jitter, s.y() + s.h() / 2.0D,
         k, CirclePixels.argb(colour), true);
   }

   // ── Onset: a white flash and a thin ring blooming outward.
   public static void onset(CirclePaint.Slot s, Palette op, long onsetAge) {
      if (onsetAge >= 520L || onsetAge < 0L) {
         return;
      }
      double t = (double) onsetAge / 520.0D;
      if (onsetAge < 240L) {
         double wf = 1.0D - (double) onsetAge / 240.0D;
         CirclePaint.fillFace(s, CirclePixels.argb(WHITE, 0.85D * wf));
      }
      // The bloom ring grows from the outer radius to 26 pixels beyond it, while shifting towards
      // magenta and fading.
      double rr = (double) s.ro() + 26.0D * CircleArt.easeOut(t);
      int c = CirclePixels.argb(CirclePixels.mix(op.white(), op.magenta(), t), 0.9D * (1.0D - t));
      s.px().band(s.x() + 24, s.y() + 24, rr, rr + 2.0D, (a, px, py, d) -> c);
   }

   // ── Reversion: a grey flash and twelve motes scattering from the top of the ring
   //    and drifting down.
   public static void revert(CirclePaint.Slot s, Palette op, long revertAge) {
      if (revertAge > 900L || revertAge < 0L) {
         return;
      }
      if (revertAge < 320L) {
         double wf = 1.0D - (double) revertAge / 320.0D;
         CirclePaint.fillFace(s, CirclePixels.argb(new int[] {120, 112, 132}, 0.6D * wf));
      }
      double t = (double) revertAge / 900.0D;
      for (int k = 0; k < 12; ++k) {
         double a = (double) k / 12.0D * TAU + CircleArt.hash((double) k, 1.0D);
         double reach = 4.0D + 9.0D * CircleArt.hash((double) k, 2.0D);
         double x = (double) (s.x() + 24) + Math.sin(a) * reach * CircleArt.easeOut(t);
         // Motes start at the top of the inner ring. The term 10·t² adds a downward pull that
         // speeds up over time.
         double y = s.y() + (24 - s.ri() + 1.5D) - Math.cos(a) * reach * CircleArt.easeOut(t)
            + 10.0D * t * t;
         s.px().dot(x, y, CirclePixels.argb(CirclePixels.mix(op.pink(), new int[] {110, 100, 120}, t),
            1.0D - t));
      }
   }

   // ── Enhanced tell: a pulsing green wash and glow, and a corner badge with a star
   //    whose arms grow with the pulse.
   public static void enhancedTell(CirclePaint.Slot s, int index, long now, double strength) {
      if (strength <= 0.0D) {
         return;
      }
      int[] core = {64, 158, 88};
      int[] light = {112, 208, 128};
      int[] pale = {190, 248, 202};
      double wave = 0.5D + 0.5D * Math.sin((double) now / 260.0D - (double) index * 0.7D);
      CirclePaint.fillFace(s, CirclePixels.argb(core, (0.06D + 0.08D * wave) * strength));
      CirclePaint.glow(s, CirclePixels.mix(light, pale, wave), (0.45D + 0.45D * wave) * strength,
         light, (0.15D + 0.2D * wave) * strength);

      int bx = s.right() - 8;
      int by = s.y() + 8;
      int rim = CirclePixels.argb(CirclePixels.mix(new int[] {190, 192, 200}, pale, 0.4D * wave), 0.95D * strength);
      int disc = CirclePixels.argb(new int[] {10, 11, 15}, 0.9D * strength);
      s.px().band(bx, by, 0.0D, 7.0D, (a, px, py, d) -> d > 5.7D ? rim : disc);
      // The star arm runs from 2 to 3 pixels long (round of 0 to 1.4). Its last pixel is drawn at
      // 55% alpha.
      int arm = 2 + (int) Math.round(wave * 1.4D);
      int rays = CirclePixels.argb(CirclePixels.mix(pale, WHITE, wave * 0.5D), strength);
      int raysEnd = CirclePixels.argb(CirclePixels.mix(pale, WHITE, wave * 0.5D), strength * 0.55D);
      s.px().over(bx, by, CirclePixels.argb(WHITE, strength));
      for (int k = 1; k <= arm; ++k) {
         int c = k == arm ? raysEnd : rays;
         s.px().over(bx + k, by, c);
         s.px().over(bx - k, by, c);
         s.px().over(bx, by + k, c);
         s.px().over(bx, by - k, c);
      }
      // Diagonal pixels only near the peak of the pulse.
      if (wave > 0.6D) {
         int diagonal = CirclePixels.argb(light, 0.8D * strength);
         s.px().over(bx + 1, by + 1, diagonal);
         s.px().over(bx - 1, by + 1, diagonal);
         s.px().over(bx + 1, by - 1, diagonal);
         s.px().over(bx - 1, by - 1, diagonal);
      }
   }

   // ── Consumption: a white flash fading over 320ms.
   public static void consumeFlash(CirclePaint.Slot s, long age) {
      if (age >= 320L || age < 0L) {
         return;
      }
      double f = 1.0D - (double) age / 320.0D;
      CirclePaint.fillFace(s, CirclePixels.argb(WHITE, 0.55D * f));
   }
}

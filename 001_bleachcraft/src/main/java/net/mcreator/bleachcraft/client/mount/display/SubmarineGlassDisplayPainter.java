package net.mcreator.bleachcraft.client.mount.display;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Paints the submarine glass display into a shared ARGB atlas. Each panel
 * owns a BACK (static backdrop), a FACE (repainted every frame) and a GLOW
 * (blurred copy of the face) region of the atlas.
 */
final class SubmarineGlassDisplayPainter {

  static final int PHOSPHOR = 0x48FF70, PHOSPHOR_DIM = 0x22963E, PHOSPHOR_HOT = 0xC8FFD2;
  static final int HOLO = PHOSPHOR, CORE = PHOSPHOR_HOT, DIM = PHOSPHOR_DIM;
  static final int AMBER = 0xFFB858, RED = 0xFF544C, BANG = 0xFF2E2E, INK = 0x020E06;

  /** Sonar sweep rotation period. */
  private static final double SWEEP_SECONDS = 2.6;
  /** Proximity mark blink rates — ascending urgency. */
  private static final int[] MARK_BLINKS = { 3, 5, 8 };

  /** Vertical spacing of the status rows. */
  private static final int ROW = 15;
  /** Proximity mark geometry: stroke width, bar height, gap, dot height, spacing. */
  private static final int MARK_STROKE = 4;
  private static final int MARK_BAR = 13;
  private static final int MARK_GAP = 2;
  private static final int MARK_DOT = 4;
  private static final int MARK_SPACE = 4;

  // The atlas is 512 pixels wide and 256 rows tall.
  private final int[] atlas = new int[512 * 256];
  private final Map<Integer, Blip> blips = new HashMap<>();
  private double lastSweep;
  private boolean platesPainted;

  // Idle glitch: a sparse timer so a healthy display sometimes twitches;
  // a random panel, for a brief moment.
  private double idleGlitchUntil;
  private double nextIdleGlitch = 4.0;
  private SubmarineGlassDisplayLayout.Panel idleGlitchPanel;

  int[] atlas() {
    return atlas;
  }

  void reset() {
    blips.clear();
    lastSweep = 0;
  }

  void paint(SubmarineGlassDisplayReadings s) {
    // BACK regions are never cleared or rewritten after this, except the alert plate, which
    // alertPlate repaints every frame.
    if (!platesPainted) { // backdrops never change: paint once, ever
      plate(canvas(SubmarineGlassDisplayLayout.Panel.STATUS,
          SubmarineGlassDisplayLayout.Layer.BACK), 0.55, 10, 0,
          SubmarineGlassDisplayLayout.Panel.STATUS.width - 1);
      scopeFace(canvas(SubmarineGlassDisplayLayout.Panel.SONAR,
          SubmarineGlassDisplayLayout.Layer.BACK));
      plate(canvas(SubmarineGlassDisplayLayout.Panel.HEADING,
          SubmarineGlassDisplayLayout.Layer.BACK), 0.55, 10, 0,
          SubmarineGlassDisplayLayout.Panel.HEADING.width - 1);
      platesPainted = true;
    }
    var t = s.now();
    status(canvas(SubmarineGlassDisplayLayout.Panel.STATUS,
        SubmarineGlassDisplayLayout.Layer.FACE), s, t);
    sonar(canvas(SubmarineGlassDisplayLayout.Panel.SONAR,
        SubmarineGlassDisplayLayout.Layer.FACE), s, t);
    heading(canvas(SubmarineGlassDisplayLayout.Panel.HEADING,
        SubmarineGlassDisplayLayout.Layer.FACE), s);
    var alert = s.currentAlert();
    alert(canvas(SubmarineGlassDisplayLayout.Panel.ALERT,
        SubmarineGlassDisplayLayout.Layer.FACE), alert, t);
    // The alert backing plate is shown only behind a text alert; it is
    // cleared for proximity marks and when there is no alert.
    alertPlate(canvas(SubmarineGlassDisplayLayout.Panel.ALERT,
        SubmarineGlassDisplayLayout.Layer.BACK), alert);

    // Hit glitch: an impact scrambles everything, hardest the status
    // panel, for half a second. Idle glitch: an occasional brief
    // single-panel twitch. NEVER on the alert.
    double hitGlitch = Math.max(0, 1 - (t - s.lastHit()) / 0.5);
    // The glitch timer only moves forward, so exactly one idle twitch is armed per wait; the next
    // wait is 5 to 11 seconds, because hash() is in [0,1) and gets scaled by 6.
    if (t > nextIdleGlitch) {
      var panels = new SubmarineGlassDisplayLayout.Panel[] {
          SubmarineGlassDisplayLayout.Panel.STATUS,
          SubmarineGlassDisplayLayout.Panel.SONAR,
          SubmarineGlassDisplayLayout.Panel.HEADING };
      // Math.abs and the trailing modulo keep the index in 0..2 even if the noise came out
      // negative or as 1.0.
      idleGlitchPanel = panels[(int) (Math.abs(hash(Math.floor(t))) * panels.length)
          % panels.length];
      idleGlitchUntil = t + 0.12;
      nextIdleGlitch = t + 5 + hash(t * 1.7) * 6;
    }
    // This order matters: glitch moves pixels, scan then brightens rows, and only the final face
    // is blurred into GLOW, so the glow follows the glitched image.
    for (var panel : SubmarineGlassDisplayLayout.Panel.values()) {
      var face = canvas(panel, SubmarineGlassDisplayLayout.Layer.FACE);
      if (panel != SubmarineGlassDisplayLayout.Panel.ALERT) {
        var glitch = hitGlitch * (panel == SubmarineGlassDisplayLayout.Panel.STATUS ? 1 : 0.6);
        if (panel == idleGlitchPanel && t < idleGlitchUntil) glitch = Math.max(glitch, 0.5);
        if (glitch > 0) face.glitch(glitch, t, panel.ordinal() * 3.1);
        // The scan always runs.
        face.scan(t, panel.ordinal() * 2.3);
      }
      // The ALERT panel skips glitch and scan but still gets a glow.
      face.blurInto(canvas(panel, SubmarineGlassDisplayLayout.Layer.GLOW), 0.6);
    }
  }

  // ---- Panels ---------------------------------------------------- //

  /** Per-panel brightness flicker multiplier, with an occasional
   *  misfire that dims the panel. */
  static float flicker(SubmarineGlassDisplayLayout.Panel panel, double t) {
    var seed = panel.ordinal() * 17.3;
    var value = 0.94 + 0.06 * Math.sin(t * 47 + seed);
    // The misfire check is done once per 0.1 s slot; about 0.7% of slots dim the panel to 55%.
    if (hash(Math.floor(t * 10) + seed) > 0.993) value *= 0.55; // misfire
    return (float) value;
  }

  /** Whether the ALERT panel currently shows an alert. */
  static boolean alertShowing(SubmarineGlassDisplayReadings s) {
    return s.currentAlert() != null;
  }

  private GlassCanvas canvas(SubmarineGlassDisplayLayout.Panel panel, SubmarineGlassDisplayLayout.Layer layer) {
    return new GlassCanvas(atlas, 512,
        panel.u(layer), panel.v(layer), panel.width, panel.height);
  }

  /** Cheap deterministic noise in [0,1). */
  static double hash(double n) {
    // Fractional part of a scaled sine. Equal inputs always give equal outputs, which keeps the
    // glitch and flicker patterns stable within a frame slot.
    var v = Math.sin(n * 12.9898) * 43758.5453;
    return v - Math.floor(v);
  }

  /** Translucent ink backing over a column range, fading in from its
   *  edges over {@code fade} pixels. */
  private static void plate(GlassCanvas c, double alpha, int fade, int x0, int x1) {
    c.clear();
    for (var y = 0; y < c.h; y++) {
      for (var x = Math.max(0, x0); x <= Math.min(c.w-1, x1); x++) {
        // Distance to the nearest edge of the column range or panel; the alpha ramps up over
        // "fade" pixels. Example: fade 10 gives an edge pixel 0.1 of the full alpha.
        var edge = Math.min(Math.min(x-x0, x1-x), Math.min(y, c.h-1-y));
        c.plot(x, y, INK, alpha * Math.min(1.0, (edge+1.0)/fade));
      }
    }
  }

  /** The alert backing: a dim band around the warning so amber/red
   *  reads over any background. Cleared for proximity marks. */
  private static void alertPlate(GlassCanvas c, SubmarineGlassDisplayReadings.Alert alert) {
    if (alert == null || alert.level() == SubmarineGlassDisplayReadings.Level.PROXIMITY) {
      c.clear();
      return;
    }
    var width = alertWidth(alert);
    var pad = 14;
    // The plate extends pad pixels past both sides of the centred alert block.
    var x0 = Math.round((c.w-width)/2f) - pad;
    plate(c, 0.7, 6, x0, x0 + width + pad * 2);
  }

  // ---- Status panel ---------------------------------------------- //

  private static void row(GlassCanvas c, int y, String label, String figure,
      String of, double fraction, int tone, double alpha, double mark) {
    // Small label on the left, two pixels below the figure's top.
    c.text(label, 0, y + 2, GlassFont.FONT_5, tone == HOLO ? DIM : tone, 1, Align.LEFT);
    // The maximum sits faint to the figure's right.
    var ofWidth = GlassFont.width(of, GlassFont.FONT_5) + 2;
    c.text(of, c.w-1, y + 2, GlassFont.FONT_5, DIM, 0.9, Align.RIGHT);
    c.text(figure, c.w-1 - ofWidth, y,
        GlassFont.FONT_7, tone == HOLO ? CORE : tone, alpha, Align.RIGHT);
    // Gauge bar under the row: the lit part shares the row tone.
    var bar = y + 9;
    // The gauge fraction is clamped, so overflow fills the bar and never goes past it.
    var lit = (int) Math.round(clamp01(fraction) * c.w);
    for (var x = 0; x < c.w; x++) {
      c.plot(x, bar, x < lit ? tone : DIM, x < lit ? 0.95 * alpha : 0.28);
    }
    if (mark >= 0) { // red limit marker on the gauge
      var mx = (int) Math.round(clamp01(mark) * (c.w-1));
      c.plot(mx, bar-1, RED, 0.9); c.plot(mx, bar, RED, 1); c.plot(mx, bar+1, RED, 0.9);
    }
  }

  private static void status(GlassCanvas c, SubmarineGlassDisplayReadings s, double t) {
    c.clear();

    var over = s.overDepthTicks() > 0;
    var near = s.depth() > s.maxDepth() * 0.85;
    var depthTone = over ? RED : near ? AMBER : HOLO;
    var flash = over ? (Math.sin(t * 12) > -0.3 ? 1.0 : 0.4) : 1.0;
    var rate = Math.abs(s.depthRate()) < 0.05 ? ""
        : (s.depthRate() > 0 ? "v" : "^");
    row(c, 0,
        over ? "CRUSH " + SubmarineGlassDisplayReadings.pressureSeconds(s.overDepthTicks())
            + "S" : "DEPTH",
        rate + Math.round(s.depth()) + "M", "/" + s.maxDepth(),
        s.depth() / (s.maxDepth() * 1.25), depthTone, flash, 0.8);

    var empty = s.air() <= 0;
    var low = s.air() <= 1200;
    var airTone = empty ? RED : low ? AMBER : HOLO;
    // Low air pulses at 4 Hz-ish; empty air pulses faster. The figure never drops below 0.55
    // alpha.
    var pulse = low ? 0.55 + 0.45 * Math.abs(Math.sin(t * (empty ? 9 : 4))) : 1.0;
    var venting = t - s.surfacedAt() < 1.2;
    row(c, ROW, venting ? "VENT" : "AIR",
        empty ? "NONE" : SubmarineGlassDisplayReadings.clock(s.air()),
        "/" + SubmarineGlassDisplayReadings.clock(s.airCapacity()),
        venting ? (t - s.surfacedAt()) / 1.2
            : (double) s.air() / Math.max(1, s.airCapacity()), airTone, pulse, -1);

    // A non-positive maxHull shows as 0 and RED rather than dividing by zero.
    var hull = s.maxHull() > 0 ? s.hull() / s.maxHull() : 0;
    // A recent hit turns the hull row red and blinks its figure.
    var hit = t - s.lastHit() < 0.45;
    var hullTone = hit || hull <= 0.25 ? RED
        : hull <= 0.5 ? AMBER : HOLO;
    var hullFlash = hit
        ? (int) Math.floor((t - s.lastHit()) * 16) % 2 == 1 ? 0.4 : 1.0 : 1.0;
    row(c, 2 * ROW, "HULL", String.valueOf(Math.round(s.hull())),
        "/" + Math.round(s.maxHull()), hull, hullTone, hullFlash, -1);
  }

  // ---- Sonar ----------------------------------------------------- //

  /** Screen angle (clockwise from screen-up) of the sweep line. */
  private static double sweepAngle(double t) {
    return t / SWEEP_SECONDS % 1.0 * 360;
  }

  /** Did a contact bearing lie between two screen angles? */
  private static boolean crossed(double from, double to, double angle) {
    // Normalises any bearing, including a negative one, into [0,360) before the comparison.
    var a = ((angle % 360) + 360) % 360;
    // When the sweep wraps past 360 (from > to), the arc is split in two around 0. The bounds are
    // open at "from" and closed at "to", so a bearing exactly on the boundary counts once.
    return from <= to ? a > from && a <= to : a > from || a <= to;
  }

  /** Scope geometry on a canvas: centre, radius and the vertical squash. */
  private record Scope(int cx, int cy, int r, double k) {
    static Scope of(GlassCanvas c) {
      var r = c.w / 2 - 3;
      // The centre sits at r*k + 3 from the top, so the squashed scope's upper edge lands about 3
      // px in from the canvas edge. k is fixed at 0.8.
      return new Scope(c.w / 2, (int) Math.floor(r * 0.8) + 3, r, 0.8);
    }
  }

  /** Ink disc behind the scope, painted once. */
  private static void scopeFace(GlassCanvas c) {
    c.clear();
    var s = Scope.of(c);
    for (var y = 0; y < c.h; y++) {
      for (var x = 0; x < c.w; x++) {
        var dx = x - s.cx; var dz = (s.cy - y) / s.k;
        var r = Math.hypot(dx, dz);
        // Inside the radius the disc is a flat 0.78; over the next 2 px it ramps linearly to 0 to
        // soften the rim.
        if (r <= s.r + 2) c.plot(x, y, INK, r <= s.r ? 0.78 : 0.78 * (s.r + 2 - r) / 2.0);
      }
    }
  }

  /** The sonar scope: bezel ticks, range rings, a rotating sweep with a
   *  fading trail, and blips that light up when the sweep passes a
   *  contact and fade afterwards. */
  private void sonar(GlassCanvas c, SubmarineGlassDisplayReadings s, double t) {
    c.clear();
    var scope = Scope.of(c);
    var range = 48.0;
    var scale = scope.r() / range;
    var sweep = sweepAngle(t);

    // Record contacts the sweep crossed since the last frame.
    for (var contact : s.contacts()) {
      // Blips are captured only when the sweep passes a contact's bearing between the previous
      // frame and this one, so a contact moving between sweeps keeps its old blip position until
      // the next pass.
      if (contact.range() <= range && crossed(lastSweep, sweep, contact.bearing())) {
        blips.put(contact.id(),
            new Blip(contact.right(), contact.forward(), contact.large(), t));
      }
    }
    // lastSweep must be updated after the crossing test; reset() sets it to 0 so the first frame
    // tests the arc from 0 up to the current angle.
    lastSweep = sweep;
    // Forget blips that have faded out.
    var it = blips.values().iterator();
    while (it.hasNext()) if (t - it.next().painted() > SWEEP_SECONDS * 1.6) it.remove();

    var rings = new double[] { scope.r() / 4.0, scope.r() / 2.0, scope.r() * 0.75 };
    for (var y = 0; y < c.h; y++) {
      for (var x = 0; x < c.w; x++) {
        var dx = x - scope.cx(); var dz = (scope.cy() - y) / scope.k();
        var r = Math.hypot(dx, dz);
        if (r > scope.r() + 1.5) continue;
        // Screen angle: 0 = up, clockwise.
        var a = Math.toDegrees(Math.atan2(dx, dz));
        if (a < 0) a += 360;
        // The outer 3.5 px band is the bezel. It returns early, so the sweep and rings never paint
        // over it.
        if (r > scope.r() - 3.5) { // bezel: compass ticks + the fixed rings
          var outer = Math.abs(r - scope.r()) < 0.6;
          var inner = Math.abs(r - (scope.r() - 3)) < 0.6;
          var tick = (Math.abs((a+2.5) % 5 - 2.5) < 0.9 && r > scope.r() - 2.2)
              || Math.abs((a+15) % 30 - 15) < 0.8;
          if (outer || inner) c.plot(x, y, HOLO, 0.95);
          else if (tick) c.plot(x, y, HOLO, 0.6);
          continue;
        }
        // Sweep trail: bright line, graded wake behind it.
        var behind = ((sweep - a) % 360 + 360) % 360;
        if (behind < 36) c.plot(x, y, HOLO, 0.75 * Math.pow(1 - behind / 36, 1.4) + 0.08);
        else if (behind < 140) c.plot(x, y, HOLO, 0.08 * (1 - (behind-36) / 104));
        if (behind < 1.6) c.plot(x, y, CORE, 0.9);
        // Structure: range rings + the fixed 30-degree spokes.
        for (var ring : rings) if (Math.abs(r - ring) < 0.55) c.plot(x, y, HOLO, 0.7);
        // The angular distance is turned into arc length (radians times r), so the spokes keep a
        // constant pixel width at every radius. r > 2 stops them from merging at the centre.
        if (r > 2 && Math.abs((a+15)%30 - 15) * 0.017453292519943295 * r < 0.55) c.plot(x, y, HOLO, 0.42);
      }
    }
    // Own position at the centre.
    c.plot(scope.cx(), scope.cy(), CORE, 1);

    // The blips: bright when freshly swept, dimming over time. Forward
    // is screen-up, right is screen-right; forward is squashed by k.
    for (var b : blips.values()) {
      var glow = 0.32 + 0.68 * Math.exp(-(t - b.painted()) / 1.2);
      var bx = scope.cx() + b.right() * scale;
      var by = scope.cy() - b.forward() * scale * scope.k();
      // Large contacts paint bigger blips.
      var size = b.large() ? 1.6 : 1.0;
      var reach = (int) Math.ceil(5 * size);
      for (var oy = -reach; oy <= reach; oy++) {
        for (var ox = -reach; ox <= reach; ox++) {
          // Vertical offsets are divided by k, so each blip is squashed the same way as the scope.
          var d = Math.hypot(ox, oy / scope.k()) / size;
          if (d <= 1.3) c.plot(bx + ox, by + oy, CORE, glow);
          else if (d <= 2.6) c.plot(bx + ox, by + oy, HOLO, glow * 0.9);
          else if (d <= 4.6) c.plot(bx + ox, by + oy, HOLO, glow * 0.3 * (4.6 - d) / 2.0);
        }
      }
    }
  }

  // ---- Heading --------------------------------------------------- //

  private static void heading(GlassCanvas c, SubmarineGlassDisplayReadings s) {
    c.clear();
    var cx = c.w / 2;
    var perDegree = c.w / 120.0; // ±60 degrees across the strip
    var heading = s.heading();
    // The loop runs 2 degrees past the ±60 visible span so ticks at the ends are not cut off by
    // flooring. Off-strip positions are skipped below.
    for (var deg = (int) Math.floor(heading - 62); deg <= heading + 62; deg++) {
      var x = (int) Math.round(cx + (deg - heading) * perDegree);
      if (x < 1 || x > c.w - 2) continue;
      // The tape fades toward its ends.
      var fade = Math.pow(1 - Math.abs(x - cx) / (c.w/2.0), 0.6);
      // Double modulo keeps the label index non-negative when heading - 62 is below 0.
      var d = ((deg % 360) + 360) % 360;
      if (d % 90 == 0) { // cardinal: letter above a long tick
        if (Math.abs(x - cx) > 10) // keep clear of the numeric readout
          c.text(String.valueOf("NESW".charAt(d / 90)), x, 0, GlassFont.FONT_5, CORE, fade, Align.CENTER);
        for (var y = 6; y <= 9; y++) c.plot(x, y, HOLO, fade);
      } else if (d % 15 == 0) {
        c.plot(x, 8, HOLO, 0.8 * fade); c.plot(x, 9, HOLO, 0.8 * fade);
      } else if (d % 5 == 0) c.plot(x, 9, DIM, 0.7 * fade);
    }
    // Baseline under the ticks.
    for (var x = 2; x < c.w - 2; x++)
      c.plot(x, 10, DIM, 0.35 * Math.pow(1 - Math.abs(x - cx) / (c.w/2.0), 0.6));
    // Numeric heading readout above the pointer.
    c.text(String.format(Locale.ROOT, "%03d", Math.round(heading) % 360),
        cx + 1, 0, GlassFont.FONT_5, CORE, 1, Align.CENTER);
    c.plot(cx, 6, CORE, 1);
    for (var contact : s.contacts()) {
      if (contact.range() > 48) continue;
      // Bearing is used as an offset from the centre pointer, with 0 at the centre. Contacts
      // beyond 48 are skipped, matching the sonar range.
      var x = cx + contact.bearing() * perDegree;
      // Clamped arrows at the end when bearing puts it off the strip.
      if (x < 2) { c.plot(1, 12, CORE, 0.9); c.plot(2, 11, CORE, 0.9); c.plot(2, 13, CORE, 0.9); }
      else if (x > c.w - 3) { c.plot(c.w-2, 12, CORE, 0.9); c.plot(c.w-3, 11, CORE, 0.9); c.plot(c.w-3, 13, CORE, 0.9); }
      else { c.plot(Math.round(x), 11, CORE, 1); c.plot(Math.round(x), 12, CORE, 0.7); }
    }
  }

  // ---- Alert ----------------------------------------------------- //

  private static int alertWidth(SubmarineGlassDisplayReadings.Alert alert) {
    // Must match what alert() draws: the proximity width is marks strokes plus (marks - 1) gaps,
    // and the text width is glyph + 5 + text, matching the offsets used in alert().
    return alert.level() == SubmarineGlassDisplayReadings.Level.PROXIMITY
        ? alert.marks() * MARK_STROKE + (alert.marks() - 1) * MARK_SPACE
        : GlassFont.warningWidth() + 5 + GlassFont.width(alert.text(), GlassFont.FONT_7);
  }

  private static void alert(GlassCanvas c, SubmarineGlassDisplayReadings.Alert alert, double t) {
    c.clear();
    if (alert == null) return;
    if (alert.level() == SubmarineGlassDisplayReadings.Level.PROXIMITY) {
      // marks must be 1..3 to index MARK_BLINKS; more marks blink faster.
      var blink = MARK_BLINKS[alert.marks() - 1];
      var on = Math.sin(t * Math.PI * blink) > -0.5 ? 1.0 : 0.35;
      // One exclamation mark per level: a bar, a gap, then a dot.
      var width = alertWidth(alert);
      var height = MARK_BAR + MARK_GAP + MARK_DOT;
      var left = Math.round((c.w - width) / 2f);
      var top = Math.round((c.h - height) / 2f);
      for (var i = 0; i < alert.marks(); i++) {
        var x0 = left + i * (MARK_STROKE + MARK_SPACE);
        for (var y = 0; y < height; y++) {
          if (y >= MARK_BAR && y < MARK_BAR + MARK_GAP) continue; // gap between bar and dot
          // The last row of the bar is inset by one pixel on each side, so its bottom tapers.
          var inset = y == MARK_BAR - 1 ? 1 : 0;
          for (var x = inset; x < MARK_STROKE - inset; x++) c.plot(x0 + x, top + y, BANG, on);
        }
      }
    } else { // amber, or red for DANGER
      var colour = alert.level() == SubmarineGlassDisplayReadings.Level.DANGER ? RED : AMBER;
      var on = Math.sin(t * (alert.level() == SubmarineGlassDisplayReadings.Level.DANGER ? 10 : 6)) > -0.4 ? 1.0 : 0.45;
      // The warning glyph, then the words, centred as one block.
      var kw = GlassFont.warningWidth();
      var textW = GlassFont.width(alert.text(), GlassFont.FONT_7);
      var left = Math.round((c.w - (kw + 5 + textW)) / 2f);
      GlassFont.setWarning((px, py) -> c.plot(px, py, colour, on), left,
          Math.round((c.h - GlassFont.warningHeight()) / 2f));
      c.text(alert.text(), left + kw + 5, Math.round((c.h - 7) / 2f), GlassFont.FONT_7, CORE, on, Align.LEFT);
      // Dashed rules along the top and bottom edges.
      c.dashed(left - 6, left + kw + 5 + textW + 6, 0, colour, 0.8*on, 2);
      c.dashed(left - 6, left + kw + 5 + textW + 6, c.h-1, colour, 0.8*on, 2);
    }
  }

  static double clamp01(double value) {
    return value < 0 ? 0 : value > 1 ? 1 : value;
  }

  enum Align { LEFT, CENTER, RIGHT }

  /** Pixel primitives over one atlas region; {@link #plot} blends
   *  source-over onto what is already there. */
  static final class GlassCanvas {

    private final int[] atlas;
    private final int stride;
    private final int ox, oy;
    final int w, h;

    GlassCanvas(int[] atlas, int stride, int ox, int oy, int w, int h) {
      this.atlas = atlas; this.stride = stride; this.ox = ox; this.oy = oy; this.w = w; this.h = h;
    }

    void clear() {
      for (var y = 0; y < h; y++) Arrays.fill(atlas, (oy+y)*stride+ox, (oy+y)*stride+ox+w, 0);
    }

    int get(int x, int y) { return atlas[(oy+y)*stride+ox+x]; }
    void set(int x, int y, int argb) { atlas[(oy+y)*stride+ox+x] = argb; }

    void plot(double fx, double fy, int rgb, double alpha) {
      var x = (int) Math.round(fx);
      var y = (int) Math.round(fy);
      // Coordinates are rounded first, then anything outside this canvas is dropped, so callers
      // may plot partly off the region without touching a neighbouring panel.
      if (x < 0 || y < 0 || x >= w || y >= h || alpha <= 0) return;
      alpha = Math.min(1.0, alpha);
      var dst = get(x, y);
      // Destination alpha in 0..1; "out" below is the standard source-over coverage, so a fully
      // transparent destination gives out == alpha and the colour comes from the source alone.
      var da = (dst >>> 24) / 255.0;
      var out = alpha + da * (1 - alpha);
      var keep = da * (1 - alpha);
      // Colour is un-premultiplied by dividing by "out"; out is never zero here because alpha is
      // above zero. Example: source alpha 0.5 over a destination alpha of 0.5 gives out 0.75 and
      // keep 0.25.
      var r = (int) Math.round(((rgb >> 16 & 0xff) * alpha + (dst >> 16 & 0xff) * keep) / out);
      var g = (int) Math.round(((rgb >> 8 & 0xff) * alpha + (dst >> 8 & 0xff) * keep) / out);
      var b = (int) Math.round(((rgb & 0xff) * alpha + (dst & 0xff) * keep) / out);
      set(x, y, (int) Math.round(out * 255) << 24 | r << 16 | g << 8 | b);
    }

    /** Dashed horizontal run. */
    void dashed(int x0, int x1, int y, int rgb, double alpha, int dash) {
      for (var x = x0; x <= x1; x++) {
        if ((x - x0) % (dash*2) < dash) plot(x, y, rgb, alpha);
      }
    }

    void text(String text, double x, int y, Map<Character, String[]> font,
        int rgb, double alpha, Align align) {
      var width = GlassFont.width(text, font);
      var left = (int) Math.round(align == Align.CENTER ? x - width / 2.0
          : align == Align.RIGHT ? x - width : x);
      GlassFont.set((px, py) -> plot(px, py, rgb, alpha), text, left, y, font);
    }

    /** Scanlines plus a bright band that drifts up the panel over time. */
    void scan(double t, double seed) {
      for (var y = 0; y < h; y++) {
        var v = 1 - (y + 0.5) / h;
        // A Gaussian band about 1/9 of the height wide; it wraps every 1/0.16 = 6.25 s.
        var band = 0.3 * Math.exp(-Math.pow(
            (((v - t * 0.16 + seed) % 1 + 1) % 1 - 0.5) * 9, 2));
        // Odd rows run dimmer; colour channels are only ever brightened.
        var factor = (y % 2 == 1 ? 0.78 : 1.0) + band;
        for (var x = 0; x < w; x++) {
          var p = get(x, y);
          if (p == 0) continue;
          // Alpha is scaled by the factor, which dims odd rows; colour is only ever multiplied by
          // at least 1. Fully transparent pixels are skipped.
          var a = (int) Math.min(255, Math.round((p >>> 24) * factor));
          var r = (int) Math.min(255, Math.round((p >> 16 & 0xff) * Math.max(1.0, factor)));
          var g = (int) Math.min(255, Math.round((p >> 8 & 0xff) * Math.max(1.0, factor)));
          var b = (int) Math.min(255, Math.round((p & 0xff) * Math.max(1.0, factor)));
          set(x, y, a << 24 | r << 16 | g << 8 | b);
        }
      }
    }

    /** Shifts random rows sideways; how many rows and how far grows with
     *  strength. The pattern changes 24 times a second. */
    void glitch(double strength, double t, double seed) {
      var frame = Math.floor(t * 24);
      var row = new int[w];
      for (var y = 0; y < h; y++) {
        // Each row is shifted with probability strength * 0.45, for example 45% of rows at full
        // strength.
        if (hash(y * 1.7 + frame + seed) >= strength * 0.45) continue; // most rows stay put
        // The shift is at most ±7% of the width at strength 1. Vacated pixels become transparent.
        var shift = (int) Math.round((hash(y + frame * 3.1 + seed) - 0.5) * 0.14 * strength * w);
        if (shift == 0) continue;
        // The row is copied first so the shift reads unmodified source pixels.
        for (var x = 0; x < w; x++) row[x] = get(x, y);
        for (var x = 0; x < w; x++) {
          var from = x - shift;
          set(x, y, from >= 0 && from < w ? row[from] : 0);
        }
      }
    }

    /** Writes this canvas, blurred by two 5x5 box passes, into the glow
     *  layer with its alpha scaled by {@code strength}. */
    void blurInto(GlassCanvas glow, double strength) {
      var a = new int[w * h];
      var b = new int[w * h];
      // The face is copied out, so the atlas face itself is never blurred.
      for (var y = 0; y < h; y++) for (var x = 0; x < w; x++) a[y*w+x] = get(x, y);
      box(a, b, w, h);
      box(b, a, w, h);
      for (var y = 0; y < h; y++) {
        for (var x = 0; x < w; x++) {
          var p = a[y*w+x];
          var alpha = (int) Math.round((p >>> 24) * strength);
          glow.set(x, y, alpha << 24 | (p & 0xffffff));
        }
      }
    }

    /** 5x5 mean, clipped at the canvas edges. */
    private static void box(int[] src, int[] dst, int w, int h) {
      for (var y = 0; y < h; y++) {
        for (var x = 0; x < w; x++) {
          var sa = 0.0; var sr = 0.0; var sg = 0.0; var sb = 0.0; var n = 0;
          for (var oy = -2; oy <= 2; oy++) {
            var yy = y + oy;
            if (yy < 0 || yy >= h) continue;
            for (var ox = -2; ox <= 2; ox++) {
              var xx = x + ox;
              if (xx < 0 || xx >= w) continue;
              var p = src[yy*w+xx];
              var pa = (p >>> 24) / 255.0;
              // Colour is weighted by alpha so transparent pixels don't
              // darken the average.
              sa += pa;
              sr += (p >> 16 & 0xff) * pa; sg += (p >> 8 & 0xff) * pa; sb += (p & 0xff) * pa; n++;
            }
          }
          // An all-transparent window writes 0, which also avoids dividing by sa.
          if (sa <= 0) { dst[y*w+x] = 0; continue; }
          // Alpha is the mean coverage over the samples that fell inside the canvas, so edges are
          // not darkened by the missing samples.
          var alpha = (int) Math.round(Math.min(1.0, sa / n) * 255);
          dst[y*w+x] = alpha << 24
              | (int) Math.round(sr / sa) << 16
              | (int) Math.round(sg / sa) << 8
              | (int) Math.round(sb / sa);
        }
      }
    }
  }

  private record Blip(double right, double forward, boolean large, double painted) {
  }
}

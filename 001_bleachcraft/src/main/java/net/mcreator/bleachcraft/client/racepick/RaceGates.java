/*
 * Paints three gate kinds into texel buffers: a senkaimon moon gate, a garganta tear, and a
 * schatten rim that any other kind string falls back to. Static helpers give each kind its idle
 * and selected sizes, a closed level, a dim amount and the box its buffers need. A GateView sizes
 * its buffers from that box, caches geometry per size and painted pieces per key, and on each
 * render clears them, paints the kind's layers, composites them premultiplied onto its canvas,
 * then dims and unpremultiplies. paintThrough and paintRipBolts draw straight into a caller's
 * buffer.
 */
package net.mcreator.bleachcraft.client.racepick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.client.clanroll.ClanRollArt;
import net.mcreator.bleachcraft.client.clanroll.ClanRollPortals;
import net.mcreator.bleachcraft.client.clanroll.Texels;

/**
 * Paints the race gates (Senkaimon, Garganta and the Schatten default) into texel
 * buffers.
 */
public final class RaceGates {
    /**
     * Holds only static helpers and nested types, so instances are never made.
     */
    private RaceGates() {}

    /** Gate sizes, in texels, at idle and selected scale. */
    public record Size(int idle, int selected) {}

    /**
     * Any kind other than the two named ones gets the schatten size; a null kind throws
     * NullPointerException, as a switch on a String does.
     */
    public static Size size(String kind) {
        return switch (kind) {
            case "senkaimon" -> new Size(42, 56);
            case "garganta" -> new Size(84, 104);
            default -> new Size(48, 62);
        };
    }

    /**
     * Unknown kinds take the default of 0.6, like size.
     */
    public static double closed(String kind) {
        return switch (kind) {
            case "senkaimon" -> 0.0;
            case "garganta" -> 0.3;
            default -> 0.6;
        };
    }

    /**
     * The dark tint that sits over an unpicked gate. Senkaimon's dangai is light, so
     * it takes a deeper tint.
     */
    public static double dim(String kind) {
        // The equals call on the literal tolerates a null kind, which then gets 0.3.
        return "senkaimon".equals(kind) ? 0.5 : 0.3;
    }

    /** The moon gate layout for one radius. */
    public static ClanRollArt.MoonGate moonGate(int R) {
        // Each part scales with R but has a floor so small gates stay readable. For R = 56: ring =
        // max(5, 6) = 6, panelW = 20, gap = max(4, 4) = 4, margin = max(5, 4) = 5, pad = max(8, 7)
        // = 8.
        int ring = (int) Math.max(5, Math.round(R * 0.10));
        int panelW = (int) Math.round(R * 0.36);
        int gap = (int) Math.max(4, Math.round(R * 0.07));
        int margin = (int) Math.max(5, Math.round(R * 0.08));
        int pad = (int) Math.max(8, Math.round(R * 0.13));
        // Width is the moon and ring plus a gap, panel and margin on each side, so R = 56 gives
        // 182; height is the ring diameter plus pad above and below, giving 140.
        int w = 2 * (R + ring + gap + panelW + margin), h = 2 * (R + ring) + 2 * pad;
        // Panels sit 2 texels inside the pad, so for R = 56 they start at y = 10 and are 120 tall.
        int py = pad + 2, ph = h - 2 * py;
        // The centre uses integer halves; the right panel is mirrored to start at w - margin -
        // panelW, which is 157 for R = 56.
        return new ClanRollArt.MoonGate(w, h, w / 2, h / 2, R, ring,
                List.of(new ClanRollArt.Panel(margin, py, panelW, ph),
                        new ClanRollArt.Panel(w - margin - panelW, py, panelW, ph)));
    }

    /** The Garganta shape for one half-width. */
    public static ClanRollPortals.Geo gargantaShape(int hw, int cx, int cy) {
        // For hw = 104: w = 208, h = round(41.6) = 42, and x0 puts the shape's left edge hw texels
        // left of cx.
        int w = hw * 2, h = (int) Math.round(hw * 0.40), x0 = cx - w / 2;
        // Every random value below comes from this one sequence in a fixed order, so adding,
        // removing or reordering a draw changes every step, spike and tip after it.
        DoubleSupplier rand = ClanRollArt.seeded(29L);
        int[] top = new int[w], bottom = new int[w];
        List<ClanRollPortals.Step> steps = new ArrayList<>();
        // Walks the width in flat steps; with draws in [0,1), seg is 3 to 9 texels.
        for (int x = 0; x < w; ) {
            int seg = 3 + (int) Math.floor(rand.getAsDouble() * 7);
            // u is the step's midpoint mapped onto -1..1 across the full width.
            double u = ((x + seg / 2.0) / w) * 2 - 1;
            // The mouth follows (1 - u²)^0.72: full h at the centre, about 0.81h at u = ±0.5, and
            // 0 at the ends.
            double base = h * StrictMath.pow(Math.max(0, 1 - u * u), 0.72);
            // Jitter is up to ±3 texels at the centre and shrinks to nothing at the ends.
            double wobble = (1 - Math.abs(u)) * 6;
            // Both lips are kept at least 1 texel high; the bottom lip's base is 92% of the top's.
            int ht = (int) Math.max(1, Math.round(base + (rand.getAsDouble() - 0.5) * wobble));
            int hb = (int) Math.max(1, Math.round(base * 0.92 + (rand.getAsDouble() - 0.5) * wobble));
            // The x + k < w test clips the last step, which may be shorter than seg.
            for (int k = 0; k < seg && x + k < w; k++) { top[x + k] = ht; bottom[x + k] = hb; }
            // Records where each step starts, with a second value of 3 to 11.
            steps.add(new ClanRollPortals.Step(x, 3 + (int) Math.floor(rand.getAsDouble() * 9)));
            x += seg;
        }
        List<ClanRollPortals.Spike> spikes = new ArrayList<>();
        // Spikes are considered for every interior column and on both sides, -1 above and +1
        // below.
        for (int x = 1; x < w - 1; x++) {
            double u = Math.abs((x / (double) w) * 2 - 1);
            for (int side = -1; side <= 1; side += 2) {
                // A spike is added when the draw is at most 0.5, so about half the candidates get
                // one.
                if (!(rand.getAsDouble() > 0.50)) {
                    // Body length is 3 to 16 texels, cut to 40% at the very ends where u is 1.
                    double body = (3.0 + rand.getAsDouble() * 13.0) * (1 - u * 0.6);
                    // About one spike in ten gains 8 to 18 texels more; the length draw happens
                    // only then, so it shifts the sequence only for those spikes.
                    double extra = rand.getAsDouble() < 0.10 ? 8 + rand.getAsDouble() * 10 : 0;
                    int len = (int) Math.round(body + extra);
                    spikes.add(new ClanRollPortals.Spike(x, side, len,
                            rand.getAsDouble() * 2.0 * StrictMath.PI));
                }
            }
        }
        // Nine tips per side, 18 in all, each offset up to ±3 texels vertically, 8 to 30 texels
        // long, with a random angle.
        List<ClanRollPortals.Tip> tips = new ArrayList<>();
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 9; i++) {
                int dy = (int) Math.round((rand.getAsDouble() - 0.5) * 6);
                int len = (int) Math.round(8 + rand.getAsDouble() * 22);
                tips.add(new ClanRollPortals.Tip(side, dy, len, rand.getAsDouble() * 2.0 * StrictMath.PI));
            }
        }
        return ClanRollPortals.gargantaOf(cx, cy, x0, w, h, top, bottom, steps, spikes, tips);
    }

    /** Geometry box {cols, rows} these gates are built into, at their selected scale. */
    public static int[] boxOf(String kind) {
        // Boxes are sized at the selected scale so one set of buffers fits the gate at both
        // scales.
        int s = size(kind).selected();
        // Adds 4 texels on each side of the moon gate layout: selected size 56 gives 182×140, so
        // the box is 190×148.
        if ("senkaimon".equals(kind)) { ClanRollArt.MoonGate g = moonGate(s); return new int[]{g.w() + 8, g.h() + 8}; }
        if ("garganta".equals(kind)) {
            // Same 0.40 height ratio as gargantaShape, enlarged by 1.2, plus fixed margins;
            // selected 104 gives h = 50 and a 312×212 box.
            int h = (int) Math.round(s * 0.40 * 1.2);
            return new int[]{2 * (s + 52), 2 * (h + 56)};
        }
        // Schatten's box is square: selected 62 gives half = ceil(134.68) = 135, so 270×270.
        int half = (int) Math.ceil(s * 1.14 + 64);
        return new int[]{2 * half, 2 * half};
    }

    /**
     * Near-black ink that render blends over every painted texel when a frame asks for dimming.
     */
    private static final int[] DIM_INK = new int[]{4, 5, 9};

    /**
     * Warm colour for the senkaimon charge band's stripes and fringe.
     */
    private static final int[] GILT = new int[]{232, 136, 38};
    /**
     * Colour for the bright gap between the sliding shoji doors.
     */
    private static final int[] SHOJI_LIGHT = new int[]{255, 252, 240};

    // ------------------------------------------------------------------
    // Painting
    // ------------------------------------------------------------------

    /** Everything one gate needs from one frame. */
    public record GateFrame(
            int size, double open, double t, boolean calm, double travel, boolean particles,
            double phase, double light, ClanRollPortals.Glow glow, ClanRollPortals.Glow tint,
            double charge, RaceData.Tone tone, double dim) {}

    /** One gate kind with its buffers and cached geometry. */
    public static final class GateView {
        /**
         * Kind string chosen once; every dispatch in this view switches on it, with unknown values
         * taking the schatten path.
         */
        public final String kind;
        /**
         * Buffer size from boxOf, fixed for the life of the view.
         */
        public final int cols, rows;
        public final int cx, cy;
        /**
         * All four buffers share the box size and are reused every frame; canvas is what render
         * returns, so a caller holding it sees it overwritten by the next render.
         */
        private final Texels back, front, canvas, scratch;
        /**
         * Geometry per gate size, built once on first use.
         */
        private final Map<Integer, ClanRollPortals.Geo> geos = new HashMap<>();
        /**
         * Painted pieces keyed by a string that must encode everything the painting depends on,
         * since a hit never repaints.
         */
        private final Map<String, Texels> pieces = new HashMap<>();

        public GateView(String kind) {
            this.kind = kind;
            int[] box = RaceGates.boxOf(kind);
            this.cols = box[0];
            this.rows = box[1];
            this.cx = cols / 2;
            this.cy = rows / 2;
            this.back = new Texels(cols, rows);
            this.front = new Texels(cols, rows);
            this.canvas = new Texels(cols, rows);
            this.scratch = new Texels(cols, rows);
        }

        /**
         * Geometry is built around this view's centre, so a cached Geo belongs to this view only.
         */
        public ClanRollPortals.Geo geo(int size) {
            return geos.computeIfAbsent(size, s -> switch (kind) {
                case "senkaimon" -> ClanRollPortals.senkaimonAt(moonGate(s), cx, cy);
                case "garganta" -> gargantaShape(s, cx, cy);
                default -> ClanRollPortals.schattenAt(cx, cy, s);
            });
        }

        /**
         * The supplier runs only on the first miss for its key; later calls return the stored
         * texels unchanged.
         */
        private Texels piece(String key, Supplier<Texels> paint) {
            return pieces.computeIfAbsent(key, k -> paint.get());
        }

        /**
         * Paint this gate for one frame and return the canvas. Layers are composited
         * premultiplied and the result is turned back to straight alpha at the end.
         */
        public Texels render(GateFrame f, boolean[] shadow) {
            // Fetching geometry first means a size's first frame also pays for building it.
            ClanRollPortals.Geo geo = geo(f.size);
            // All three layers are cleared each frame because every kind paints into back and
            // front from scratch; scratch is cleared only on the senkaimon path that uses it.
            canvas.clear();
            back.clear();
            front.clear();
            // Carries the frame's clock, travel, open, glow, tint, phase, light and calm; the
            // other arguments are fixed constants.
            ClanRollPortals.Frame frame = new ClanRollPortals.Frame(kind, geo, f.t, f.travel, 0, f.open, 0, 9, f.glow, f.tint, 0, f.phase, f.light, f.calm);
            switch (kind) {
                case "senkaimon" -> senkaimon(geo, f, frame);
                case "garganta" -> garganta(geo, f, frame);
                default -> schatten(geo, f, frame, shadow);
            }
            // Dimming runs on the premultiplied canvas and only when positive, with the amount
            // clamped to 0..1.
            if (f.dim > 0) dimAtop(canvas, DIM_INK, ClanRollArt.clamp01(f.dim));
            // Converting back to straight alpha happens once, after all compositing, so rounding
            // loss is paid only once.
            unpremultiply(canvas);
            return canvas;
        }

        private void senkaimon(ClanRollPortals.Geo geo, GateFrame f, ClanRollPortals.Frame frame) {
            // DANGAI: drawn first so the wall sits over it.
            int R = (int) geo.R;
            // Same frame except the light argument, which becomes open × (1 + 0.55 × charge):
            // fully open at full charge gives 1.55.
            ClanRollPortals.Frame dangai = new ClanRollPortals.Frame(frame.kind(), geo, frame.t(), frame.travel(), 0, frame.open(), 0, 9,
                    frame.glow(), frame.tint(), 0, frame.phase(), f.open * (1 + 0.55 * f.charge), frame.calm());
            ClanRollPortals.paintDangai(back, geo, dangai);
            // Back is straight alpha and is premultiplied texel by texel as it is laid on.
            layOver(canvas, back, 0, 0, 1);

            // SHOJI DOORS: two paper leaves in the porthole that slide apart as
            // `open` climbs.
            int slide = (int) Math.round(R * ClanRollArt.clamp01(f.open));
            // Once the doors have slid a full radius, at open near 1, they are skipped altogether.
            if (slide < R) {
                // Door art is cached per radius and side, so it is painted once per gate size.
                Texels left = piece("shoji|left|" + R, () -> ClanRollArt.paintShojiDoor(geo.gate, "left"));
                Texels right = piece("shoji|right|" + R, () -> ClanRollArt.paintShojiDoor(geo.gate, "right"));
                scratch.clear();
                // The left door shifts left by slide from cx - R, the right one right by slide
                // from cx; both start at the porthole's top.
                layOver(scratch, left, geo.cx - R - slide, geo.cy - R, 1);
                layOver(scratch, right, geo.cx + slide, geo.cy - R, 1);
                // The gap that opens is bright.
                if (f.open > 0 && f.open < 1 && !f.calm) {
                    double a = 0.9 * StrictMath.sin(f.open * StrictMath.PI);
                    // The lit strip is 2 × slide + 4 texels wide, reaching 2 texels under each
                    // door edge.
                    for (int y = geo.cy - R; y < geo.cy + R; y++)
                        for (int x = geo.cx - slide - 2; x < geo.cx + slide + 2; x++)
                            fill(scratch, x, y, SHOJI_LIGHT, a);
                }
                // Keep the doors inside the porthole before compositing.
                for (int y = 0; y < rows; y++) for (int x = 0; x < cols; x++) {
                    if (!(ClanRollArt.hypot(x + 0.5 - geo.cx, y + 0.5 - geo.cy) < R)) scratch.argb[y * cols + x] = 0;
                }
                // Scratch already holds premultiplied values, written by over, so it uses
                // layOverCanvas rather than layOver, which would premultiply a second time.
                layOverCanvas(canvas, scratch);
            }
            // WALL: the dim wall, with the lit wall faded in over it by `open`. Each
            // layer is its own cached piece.
            layOver(canvas, piece("wall|dim|" + R, () -> ClanRollArt.paintMoonGate(geo.gate, false)), geo.x0, geo.y0, 1);
            // The lit wall's alpha is open clamped to 0..1 and is skipped at 0.
            double lit = ClanRollArt.clamp01(f.open);
            if (lit > 0) layOver(canvas, piece("wall|lit|" + R, () -> ClanRollArt.paintMoonGate(geo.gate, true)), geo.x0, geo.y0, lit);
            // CHARGE: a band sweeps around the ring from the top as charge climbs,
            // drawn after the wall.
            if (f.charge > 0) {
                // Front is free on this path, already cleared by render, so it is used as the
                // charge layer.
                Texels L = front;
                // The band runs inside the ring from R + 1 to R + ring - 1; the loops scan 3
                // texels past it so the fringe fits.
                int r0 = R + 1, r1 = R + geo.ring - 1;
                // Charge maps to an arc angle: 0.25 gives π/2, a quarter of the ring.
                double reach = f.charge * 2 * StrictMath.PI;
                for (int y = geo.cy - r1 - 3; y < geo.cy + r1 + 3; y++)
                    for (int x = geo.cx - r1 - 3; x < geo.cx + r1 + 3; x++) {
                        double dx = x + 0.5 - geo.cx, dy = y + 0.5 - geo.cy, d = ClanRollArt.hypot(dx, dy);
                        if (d < r0 - 0.5 || d > r1 + 2.5) continue;
                        // Angle is shifted so the top is 0; as y grows downward the sweep goes
                        // clockwise, reaching the right side at π/2.
                        double a = (StrictMath.atan2(dy, dx) + StrictMath.PI / 2 + 2 * StrictMath.PI) % (2 * StrictMath.PI);
                        if (a > reach) continue;
                        // Head is 1 at the sweep's leading edge and falls to 0 over the 0.25
                        // radians behind it.
                        double head = ClanRollArt.clamp01(1 - (reach - a) / 0.25);
                        // Texels 0.5 to 2.5 beyond the band's outer radius get the fringe, the
                        // inner one at alpha 0.6 and the outer at 0.3.
                        if (d > r1 + 0.5) {
                            // Soft gilt fringe just outside the ring.
                            L.dot(x, y, GILT, 0.6 * (d > r1 + 1.5 ? 0.5 : 1), 4);
                        } else {
                            // Near the head texels are paper, then tone light, and behind that
                            // radial stripes with a 3-texel period: one light texel, then two
                            // gilt.
                            int[] c = head > 0.6 ? ClanRollArt.PAPER
                                    : head > 0.2 ? f.tone.light()
                                    : ((d - r0) % 3.0) < 1 ? f.tone.light() : GILT;
                            L.set(x, y, c);
                        }
                    }
                layOver(canvas, L, 0, 0, 1);
            }
        }

        private void garganta(ClanRollPortals.Geo geo, GateFrame f, ClanRollPortals.Frame frame) {
            // Open level, used below to find the opening's extent at each column.
            double k = f.open;
            ClanRollPortals.paintGarganta(back, geo, frame, null);
            layOver(canvas, back, 0, 0, 1);
            // CHARGE: a pass sweeps outward from the centre across the lips.
            ClanRollPortals.paintGargantaLips(front, geo, frame);
            if (f.charge > 0) {
                Texels L = front;
                // Reach is a horizontal distance from cx; at full charge it passes the half-width
                // by 34 texels.
                double reach = f.charge * (geo.w / 2 + 34);
                for (int y = 0; y < L.rows; y++) for (int x = 0; x < L.cols; x++) {
                    int i = y * L.cols + x, p = L.argb[i];
                    // Only the red channel is tested, so a texel counts as dark when red is 30 or
                    // less.
                    if ((p >>> 24) == 0 || ((p >> 16) & 0xFF) > 30) continue; // only dark painted texels
                    double from = Math.abs(x + 0.5 - geo.cx);
                    if (from > reach) continue;
                    // Skip texels inside the opening.
                    int col = x - geo.x0;
                    // Columns beyond the shape's width have no opening and are always eligible.
                    if (col >= 0 && col < geo.w) {
                        int[] lips = ClanRollPortals.lipsAt(geo, col, k);
                        // lipsAt gives the opening's extent above and below cy at this column and
                        // open level.
                        if (y >= geo.cy - lips[0] && y < geo.cy + lips[1]) continue;
                    }
                    // The leading 10 texels of the sweep get the light tone, the rest the mid
                    // tone.
                    double head = ClanRollArt.clamp01(1 - (reach - from) / 10.0);
                    // Front is still straight alpha here, so swapping the colour and keeping alpha
                    // is valid before layOver premultiplies it.
                    L.argb[i] = recolour(p, head > 0.5 ? f.tone.light() : f.tone.mid());
                }
            }
            layOver(canvas, front, 0, 0, 1);
        }

        private void schatten(ClanRollPortals.Geo geo, GateFrame f, ClanRollPortals.Frame frame, boolean[] shadow) {
            ClanRollPortals.paintSchatten(back, geo, frame);
            layOver(canvas, back, 0, 0, 1);
            ClanRollPortals.paintSchattenRim(front, geo, frame);
            // Particles are painted only when motion is not calm and the frame asks for them; the
            // shadow array is passed through.
            if (!f.calm && f.particles) ClanRollPortals.paintShadowParticles(front, geo, frame, shadow);
            // CHARGE: the same pass sweeping around the rim.
            if (f.charge > 0) {
                Texels L = front;
                // Angles follow the same top-origin, clockwise convention as the senkaimon band.
                double reach = f.charge * 2 * StrictMath.PI;
                // The pass covers only texels from 14 inside the open radius outward: R = 62 at
                // open 1 gives 48.
                double inner = geo.R * f.open - 14;
                for (int y = 0; y < L.rows; y++) for (int x = 0; x < L.cols; x++) {
                    int i = y * L.cols + x, p = L.argb[i];
                    // Same dark-texel filter as the garganta pass, testing red only.
                    if ((p >>> 24) == 0 || ((p >> 16) & 0xFF) > 30) continue;
                    double dx = x + 0.5 - geo.cx, dy = y + 0.5 - geo.cy, r = ClanRollArt.hypot(dx, dy);
                    if (r < inner) continue;
                    double a = (StrictMath.atan2(dy, dx) + StrictMath.PI / 2 + 2 * StrictMath.PI) % (2 * StrictMath.PI);
                    if (a > reach) continue;
                    // The head covers the 0.22 radians behind the sweep's leading edge.
                    double head = ClanRollArt.clamp01(1 - (reach - a) / 0.22);
                    // Texels from 2 texels inside the open radius outward take the mid tone and
                    // inner ones the deep tone.
                    boolean outer = r > geo.R * f.open - 2;
                    L.argb[i] = recolour(p, head > 0.5 ? f.tone.light() : outer ? f.tone.mid() : f.tone.deep());
                }
            }
            layOver(canvas, front, 0, 0, 1);
        }
    }

    // ------------------------------------------------------------------
    // Compositing
    // ------------------------------------------------------------------

    /** Recolour a painted texel, keeping its alpha. */
    private static int recolour(int argb, int[] rgb) {
        // Channels in rgb must be 0..255 or they spill into neighbouring bytes.
        return (argb & 0xFF000000) | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
    }

    // ---- premultiplied source-over, 8-bit -----------------------------------------
    //
    // Layers are composited on PREMULTIPLIED values and the canvas is collapsed back
    // to straight alpha only once at the end.

    private static int div255(int x) { return (x + 127) / 255; }

    /**
     * A fully transparent texel becomes 0, dropping its colour; an opaque one is unchanged.
     * Half-alpha red 0x80FF0000 becomes 0x80800000.
     */
    private static int premultiply(int argb) {
        int a = argb >>> 24;
        if (a == 255 || a == 0) return a == 0 ? 0 : argb;
        return (a << 24) | (div255((argb >> 16 & 0xFF) * a) << 16)
                | (div255((argb >> 8 & 0xFF) * a) << 8) | div255((argb & 0xFF) * a);
    }

    /**
     * Opaque and transparent texels are left alone, so no division by zero occurs.
     */
    private static void unpremultiply(Texels tex) {
        for (int i = 0; i < tex.argb.length; i++) {
            int p = tex.argb[i], a = p >>> 24;
            if (a == 255 || a == 0) continue;
            tex.argb[i] = (a << 24) | (straight(p >> 16 & 0xFF, a) << 16) | (straight(p >> 8 & 0xFF, a) << 8)
                    | straight(p & 0xFF, a);
        }
    }

    /**
     * Divides by alpha with rounding and caps at 255: channel 128 at alpha 128 gives 255, so a
     * premultiply round trip can be off by a little.
     */
    private static int straight(int channel, int a) { return Math.min(255, (int) Math.rint(channel * 255.0 / a)); }

    /**
     * Source-over of one PREMULTIPLIED texel onto a PREMULTIPLIED destination, with an
     * extra global alpha A (0-255). A layer that paints nothing (0,0,0,0) is an exact
     * no-op.
     */
    private static int over(int s, int d, int A) {
        // A scales all four channels, so half global alpha turns an opaque source into a
        // half-transparent one.
        int sa = s >>> 24, sr = s >> 16 & 0xFF, sg = s >> 8 & 0xFF, sb = s & 0xFF;
        if (A < 255) { sa = div255(sa * A); sr = div255(sr * A); sg = div255(sg * A); sb = div255(sb * A); }
        // An opaque source simply replaces the destination.
        if (sa == 255) return 0xFF000000 | (sr << 16) | (sg << 8) | sb;
        int keep = 255 - sa;
        // Alpha cannot exceed 255 because the destination's share is scaled by 255 - sa: a source
        // alpha of 128 over an opaque destination gives 128 + 127 = 255.
        int a = sa + div255((d >>> 24) * keep);
        int r = sr + div255((d >> 16 & 0xFF) * keep);
        int g = sg + div255((d >> 8 & 0xFF) * keep);
        int b = sb + div255((d & 0xFF) * keep);
        // Only the colour channels are capped, since rounding can push them past 255.
        return (a << 24) | (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
    }

    /**
     * Composite a straight-alpha layer, offset by (dx, dy), onto a premultiplied
     * buffer with a uniform extra alpha.
     */
    private static void layOver(Texels dst, Texels src, int dx, int dy, double alpha) {
        // A zero, negative or NaN alpha paints nothing; values above 1 are clamped.
        if (!(alpha > 0)) return;
        int A = (int) Math.round(ClanRollArt.clamp01(alpha) * 255);
        // Source texels that fall outside dst after the offset are skipped, so a layer may hang
        // off any edge.
        for (int y = 0; y < src.rows; y++) {
            int ty = y + dy;
            if (ty < 0 || ty >= dst.rows) continue;
            for (int x = 0; x < src.cols; x++) {
                int tx = x + dx;
                if (tx < 0 || tx >= dst.cols) continue;
                int s = src.argb[y * src.cols + x];
                // Transparent source texels are skipped, so they leave the destination exactly as
                // it was.
                if ((s >>> 24) == 0) continue;
                int i = ty * dst.cols + tx;
                dst.argb[i] = over(premultiply(s), dst.argb[i], A);
            }
        }
    }

    /**
     * Composite an already premultiplied buffer of the same size onto the canvas at
     * full alpha. Used for the shoji doors built in the scratch buffer.
     */
    private static void layOverCanvas(Texels dst, Texels src) {
        // The buffers must share the same size: indices are used directly with no offset or bounds
        // mapping.
        for (int i = 0; i < src.argb.length; i++) {
            int s = src.argb[i];
            if ((s >>> 24) == 0) continue;
            dst.argb[i] = over(s, dst.argb[i], 255);
        }
    }

    /** Composite a flat colour with alpha {@code a} over one texel. */
    private static void fill(Texels dst, int x, int y, int[] rgb, double a) {
        // Out-of-range positions are ignored, so callers may loop past the edges.
        if (x < 0 || y < 0 || x >= dst.cols || y >= dst.rows) return;
        int A = (int) Math.round(ClanRollArt.clamp01(a) * 255);
        if (A == 0) return;
        int i = y * dst.cols + x;
        // The colour is built opaque and faded by A inside over, which makes it a valid
        // premultiplied source.
        dst.argb[i] = over(0xFF000000 | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2], dst.argb[i], A);
    }

    /**
     * Darken every painted texel toward a constant ink, keeping its alpha. Source-over
     * with a constant ink, touching only painted texels.
     */
    private static void dimAtop(Texels tex, int[] ink, double a) {
        // With a = 0.3, A = 77 and keep = 178.
        int A = (int) Math.round(ClanRollArt.clamp01(a) * 255), keep = 255 - A;
        // Ink is premultiplied by A once; each texel then scales it by its own alpha, keeping the
        // result premultiplied.
        int ir = div255(ink[0] * A), ig = div255(ink[1] * A), ib = div255(ink[2] * A);
        for (int i = 0; i < tex.argb.length; i++) {
            int p = tex.argb[i], da = p >>> 24;
            if (da == 0) continue;
            // For an opaque texel with red 255 at a = 0.3, red becomes 179; alpha is left as it
            // was.
            int r = div255(ir * da + (p >> 16 & 0xFF) * keep);
            int g = div255(ig * da + (p >> 8 & 0xFF) * keep);
            int b = div255(ib * da + (p & 0xFF) * keep);
            tex.argb[i] = (da << 24) | (r << 16) | (g << 8) | b;
        }
    }

    // ---- THROUGH ----
    //
    // Each is a warp of the gate growing to fill the view. `p` is progress 0..1,
    // `e` its eased form, `t` the animation clock.

    private static final int[][] DANGAI = {
            {20, 12, 40}, {54, 34, 96}, {116, 86, 176}, {196, 166, 226},
            {255, 228, 198}, {255, 250, 240}};
    private static final int[][] SMOKE = {
            {2, 2, 6}, {10, 10, 18}, {24, 23, 34}, {46, 44, 58},
            {80, 78, 94}, {118, 116, 132}};
    /**
     * Ring shades for throughSenkaimon's widening band, picked by depth across the band and by
     * facing.
     */
    private static final int[] RING_LIT = {250, 234, 200}, RING_MID = {220, 196, 154};
    private static final int[] RING_DEEP = {172, 146, 106}, RING_DARK = {112, 88, 58};
    private static final int[] WHITE_OUT = {255, 246, 226};
    private static final int[] SHADOW_GROUND = {26, 18, 48}, SHADOW_DOT = {104, 82, 150};
    private static final int[] SHADOW_LIGHT = {170, 144, 210};
    private static final int[] HALO = {132, 150, 206}, STREAK = {176, 178, 204};

    /**
     * Paint one gate going THROUGH the view as `p` runs 0 -> 1.
     *
     * @param size the gate's display size, the scale the through starts from at p=0
     */
    public static void paintThrough(Texels L, String kind, double cx, double cy, double size,
                                    double p, double t, RaceData.Tone tone) {
        int cols = L.cols, rows = L.rows;
        // Distance from the centre to the farthest view corner plus 30, so a radius of far covers
        // the whole buffer.
        double far = ClanRollArt.hypot(Math.max(cx, cols - cx), Math.max(cy, rows - cy)) + 30;
        // Eases p: e is 0 at p = 0, 0.325 at p = 0.5 and 1 at p = 1.
        double e = p * p * (1.6 - 0.6 * p);
        // Senkaimon and schatten get a radius grown from size toward far; garganta gets the raw
        // size and scales itself.
        if ("senkaimon".equals(kind)) throughSenkaimon(L, cx, cy, size + (far - size) * e, e, p, t);
        else if ("garganta".equals(kind)) throughGarganta(L, cx, cy, size, e, p, t, tone);
        else throughSchatten(L, cx, cy, size + (far - size) * e, e, p, t, tone);
    }

    /** The ring widens past the view while the dangai inside streaks and whitens. */
    private static void throughSenkaimon(Texels L, double cx, double cy, double r, double e, double p, double t) {
        int cols = L.cols, rows = L.rows;
        // The ring band grows from 6 to 36 texels wide as e goes 0 to 1.
        double band = 6 + 30 * e;
        // The scan is limited to the ring's bounding box, clipped to the buffer.
        int y0 = (int) Math.max(0, Math.floor(cy - r - band)), y1 = (int) Math.min(rows, Math.ceil(cy + r + band));
        int x0 = (int) Math.max(0, Math.floor(cx - r - band)), x1 = (int) Math.min(cols, Math.ceil(cx + r + band));
        // Whitening starts at p = 0.55 and is full at p = 1; p = 0.775 gives 0.5.
        double white = ClanRollArt.clamp01((p - 0.55) / 0.45);
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) {
            double dx = x + 0.5 - cx, dy = y + 0.5 - cy, d = ClanRollArt.hypot(dx, dy);
            if (d >= r + band) continue;
            if (d >= r) {
                // q is the fractional depth across the band, 0 at the inner edge.
                double q = (d - r) / band;
                // Facing is the cosine against the up-left direction (-0.6, -0.8); above 0.2 the
                // ring takes its lit shade.
                double facing = -(dx * 0.6 + dy * 0.8) / d; // toward the light
                int[] c = q < 0.12 ? ClanRollArt.LINE
                        : q < 0.40 ? (facing > 0.2 ? RING_LIT : RING_MID)
                        : q < 0.50 ? RING_DEEP : q < 0.85 ? RING_MID : RING_DARK;
                // The ring is pushed up to 80% toward the white-out colour.
                L.set(x, y, ClanRollArt.mix(c, WHITE_OUT, white * 0.8));
                continue;
            }
            // z runs from 10 at the centre to about 0.91 at the rim, so inner texels scroll rings
            // faster.
            double u = d / r, z = 1 / (u + 0.10); // depth ~ fly-in
            double rings = (z * 1.35 + t * 2.4) % 1, streak = ClanRollPortals.noise(dx / d * 4.2 + 11, dy / d * 4.2 - z * 0.22 - t * 2.2);
            // Brightness falls from about 1.33 at the centre to 0.25 at the rim before rings,
            // streaks and whitening are added.
            double b = StrictMath.pow(1 - u, 0.85) * 1.08 + 0.25;
            if (rings < 0.14) b += 0.30 * (0.35 + u);
            if (streak > 0.70) b += (streak - 0.70) * 2.0 * (0.30 + u);
            b += white * 0.9;
            L.set(x, y, ClanRollArt.ramp(DANGAI, b, x, y, 22));
        }
    }

    /** The Garganta mouth widens and heightens to fill the view, with smoke, streaks and shred lines. */
    private static void throughGarganta(Texels L, double cx, double cy, double size,
                                        double e, double p, double t, RaceData.Tone tone) {
        int cols = L.cols, rows = L.rows;
        // Half-width grows from size to 0.9 of the buffer width as e rises.
        double hw = size + (cols * 0.9 - size) * e;
        // Height starts at the same round(0.40 × size) as gargantaShape and grows to 0.85 of the
        // buffer height, with e raised to 0.85 so height leads width.
        double h = Math.round(size * 0.40) + (rows * 0.85 - size * 0.40) * StrictMath.pow(e, 0.85);
        // A fixed seed so the step pattern is the same on every frame and the mouth does not
        // flicker.
        DoubleSupplier rand = ClanRollArt.seeded(91L);
        List<double[]> steps = new ArrayList<>();
        // Steps cover u from -1 to 1, each 2/96 to 6/96 wide, with two random height factors.
        for (double u = -1; u < 1; ) {
            double seg = (2 + rand.getAsDouble() * 4) / 96.0;
            steps.add(new double[]{u, u + seg, rand.getAsDouble(), rand.getAsDouble()});
            u += seg;
        }
        int[] halo = ClanRollArt.mix(HALO, tone.mid(), 0.35);
        for (int x = 0; x < cols; x++) {
            double u = (x + 0.5 - cx) / hw;
            if (Math.abs(u) >= 1) continue;
            // Falls back to the last step in case no interval matches.
            double[] s = steps.get(steps.size() - 1);
            for (double[] q : steps) if (u >= q[0] && u < q[1]) { s = q; break; }
            double um = (s[0] + s[1]) / 2, base = h * StrictMath.pow(Math.max(0, 1 - um * um), 0.72);
            // The top lip is 0.94 to 1.06 of base and the bottom lip 0.86 to 0.98.
            long ht = Math.round(base * (0.94 + 0.12 * s[2])), hb = Math.round(base * (0.86 + 0.12 * s[3]));
            for (int j = 1; j < 26; j++) { // corridor halo spills past the lips
                // Halo alpha starts near 0.5 next to the lip, falls quadratically over 25 texels,
                // and halves by p = 1.
                double a = 0.5 * StrictMath.pow(1 - j / 26.0, 2) * (1 - 0.5 * p);
                L.dot(x, cy - ht - j, halo, a, 5);
                L.dot(x, cy + hb + j - 1, halo, a, 5);
            }
            int yA = (int) Math.max(0, Math.floor(cy - ht)), yB = (int) Math.min(rows, Math.ceil(cy + hb));
            for (int y = yA; y < yB; y++) {
                // Edge is the distance to the nearer lip, so the outline and tint hug both lips.
                double edge = Math.min(y - (cy - ht), cy + hb - 1 - y);
                // Outline thickens from 3 to 7 texels as e grows.
                if (edge < 3 + 4 * e) { L.set(x, y, ClanRollArt.LINE); continue; }
                double n = ClanRollPortals.noise(x * 0.035 - t * 0.9, y * 0.06 + t * 0.4) * 0.7
                        + ClanRollPortals.noise(x * 0.09 + t, y * 0.12) * 0.3;
                double depth = ClanRollArt.clamp01(edge / (30 + 80 * e)); // deepens as you pass
                // Smoke darkens with depth into the mouth and with progress, down to 40% of its
                // brightness at p = 1.
                int[] c = ClanRollArt.ramp(SMOKE, n * (1.15 - depth * 0.7) * (1 - 0.6 * p), x, y, 14);
                // dy is stretched by 1.6 so the lanes fan in a flatter pattern.
                double dx = x + 0.5 - cx, dy = (y + 0.5 - cy) * 1.6; // streaks PINWHEEL via angle
                // The angle is split into 160 lanes around the centre.
                double ang = ((StrictMath.atan2(dy, dx) / (2 * StrictMath.PI) + 0.5) * 160);
                double lane = Math.floor(ang), rr = ClanRollArt.hypot(dx, dy);
                // Only lanes whose hash exceeds 0.60 streak; the offset is turned into texels
                // along the arc, so a streak stays about 1.2 texels wide at any radius.
                if (ClanRollPortals.hash(lane, 3) > 0.60 && Math.abs(ang - lane - 0.5) * (rr * 2 * StrictMath.PI / 160) < 0.6) {
                    // The double modulo keeps the dash phase in [0,1) even when the inner value is
                    // negative.
                    double dash = ((rr * 0.012 - t * 2.4 + ClanRollPortals.hash(lane, 7) * 10) % 1 + 1) % 1;
                    // Streak strength grows with radius up to 140 texels and eases off as p rises.
                    if (dash < 0.45) c = ClanRollArt.mix(c, STREAK, ClanRollArt.clamp01(rr / 140) * 0.6 * (1 - p * 0.4));
                }
                // Within 10 to 20 texels of a lip, smoke is tinted up to 35% toward the tone.
                if (edge < 10 + 10 * e) c = ClanRollArt.mix(c, tone.mid(), 0.35 * (1 - edge / (10 + 10 * e)));
                L.set(x, y, c);
            }
            if (ClanRollPortals.hash(x, 5) > 0.55) { // shred strands stream past as speed lines
                // Strand length grows up to four times as e reaches 1.
                long len = Math.round((4 + ClanRollPortals.hash(x, 6) * 16) * (1 + 3 * e));
                for (int side = -1; side <= 1; side += 2) {
                    double from = side < 0 ? cy - ht - 1 : cy + hb;
                    for (int j = 0; j < len; j++) {
                        double k = (double) j / len;
                        // Strands are solid for their first 55% and then fade linearly to zero.
                        L.dot(x, from + side * j, ClanRollArt.LINE, k < 0.55 ? 1 : 1 - (k - 0.55) / 0.45, 3);
                    }
                }
            }
        }
    }

    /** TWIST: the rim churns apart, the dot-noise swirls, the mouth vortexes open. */
    private static void throughSchatten(Texels L, double cx, double cy, double R,
                                        double e, double p, double t, RaceData.Tone tone) {
        int cols = L.cols, rows = L.rows;
        // Spin speeds up from 1.4 to 4.4 times the clock as p goes 0 to 1.
        double spin = t * (1.4 + 3.0 * p);
        double width = 7 + 18 * e; // stroke fattens as it tears apart
        int y0 = (int) Math.max(0, Math.floor(cy - R - 4)), y1 = (int) Math.min(rows, Math.ceil(cy + R + 4));
        int x0 = (int) Math.max(0, Math.floor(cx - R - 4)), x1 = (int) Math.min(cols, Math.ceil(cx + R + 4));
        // The dot-noise is computed once per 4px cell and cached.
        int cellCols = cols / 4 + 2; double[] cells = new double[cellCols * (rows / 4 + 2)];
        Arrays.fill(cells, Double.NaN);
        int[] dot = ClanRollArt.mix(SHADOW_DOT, tone.deep(), 0.30);
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) {
            double dx = x + 0.5 - cx, dy = y + 0.5 - cy, d = ClanRollArt.hypot(dx, dy);
            double ang = StrictMath.atan2(dy, dx);
            // Noise is sampled on a circle turned by spin, so the ragged edge rotates with the
            // clock.
            double rag = ClanRollPortals.noise(StrictMath.cos(ang - spin) * 3.1 + 40, StrictMath.sin(ang - spin) * 3.1 + 40);
            // The rim wobbles by up to ±(4 + 10e) texels for noise in 0..1.
            double edge = R + (rag - 0.5) * (8 + 20 * e); // wobbles into a tear
            if (d >= edge) continue;
            // The band just inside the ragged edge is painted as outline.
            if (d >= edge - width) { L.set(x, y, ClanRollArt.LINE); continue; }
            int ci = y / 4 * cellCols + x / 4;
            double b = cells[ci];
            if (Double.isNaN(b)) {
                // Cell centre relative to the gate centre, so every texel in a cell shares one
                // value.
                double mx = Math.floor(x / 4.0) * 4 + 2 - cx, my = Math.floor(y / 4.0) * 4 + 2 - cy;
                // Swirl is 1.7 radians more at the centre than at radius R and beyond, twisting
                // the inner dots most.
                double sw = t * 0.9 + 1.7 * (1 - Math.min(1, ClanRollArt.hypot(mx, my) / R));
                double rx = mx * StrictMath.cos(sw) - my * StrictMath.sin(sw);
                double ry = mx * StrictMath.sin(sw) + my * StrictMath.cos(sw);
                // Dot size fades with progress and is capped at 0.62.
                b = Math.min(0.62, ClanRollPortals.fbm(rx * 0.022 + 50, ry * 0.022 + 50) * (1 - 0.7 * p) + 0.06);
                cells[ci] = b;
            }
            // Offset from the cell centre, -1.5..1.5 per axis; the double modulo keeps it right
            // for negative coordinates.
            double hx = (x % 4 + 4) % 4 - 1.5, hy = (y % 4 + 4) % 4 - 1.5;
            // A dot's radius is 3.3 × b, at most about 2 texels.
            boolean inDot = ClanRollArt.hypot(hx, hy) < b * 3.3;
            // Larger dots, b above 0.5, take the lighter colour.
            L.set(x, y, inDot ? (b > 0.5 ? SHADOW_LIGHT : dot) : SHADOW_GROUND);
        }
        int teeth = 24; // shards streak outward from the rim
        for (int k = 0; k < teeth; k++) {
            // Shards are evenly spaced and turn with the rim's spin.
            double base = (double) k / teeth * 2 * StrictMath.PI + spin;
            // Reach is 14 to 34 texels and grows 3.5 times by e = 1.
            double reach = (14 + ClanRollPortals.hash(k, 4) * 20) * (1 + 2.5 * e);
            double w = 2 * StrictMath.PI / teeth * 0.9, lean = reach / R * 1.3;
            // Shards start partly inside the torn outline so they join it.
            double r0 = R - width * 0.6;
            double[][] pts = {at(cx, cy, r0, base - w), at(cx, cy, r0 + reach * 0.35, base - w * 0.9 - lean * 0.3),
                    at(cx, cy, r0 + reach, base - w * 0.6 - lean), at(cx, cy, r0 + reach * 0.55, base + w * 0.2 - lean * 0.45),
                    at(cx, cy, r0, base + w)};
            // Skip shards wholly outside the canvas and clamp the rest near its edges.
            double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
            for (double[] q : pts) { minX = Math.min(minX, q[0]); maxX = Math.max(maxX, q[0]); minY = Math.min(minY, q[1]); maxY = Math.max(maxY, q[1]); }
            // A shard whose bounds miss the buffer is skipped.
            if (maxX < 0 || minX > cols || maxY < 0 || minY > rows) continue;
            // Points are clamped to 2 texels past the edges so very long shards stay bounded.
            for (double[] q : pts) { q[0] = Math.max(-2, Math.min(cols + 2, q[0])); q[1] = Math.max(-2, Math.min(rows + 2, q[1])); }
            L.poly(pts, ClanRollArt.LINE);
        }
    }

    /**
     * Polar to buffer coordinates around (cx, cy).
     */
    private static double[] at(double cx, double cy, double r, double a) {
        return new double[]{cx + StrictMath.cos(a) * r, cy + StrictMath.sin(a) * r};
    }

    // ---- Release ----

    /** Tone-coloured lightning bolts flung outward from the rim. */
    public static void paintRipBolts(Texels L, double cx, double cy, double reach, double t,
                                     RaceData.Tone tone, double alpha, int count, double squash) {
        // Bolts are re-rolled 15 times per unit of t, so they jump between layouts rather than
        // moving smoothly.
        int bucket = (int) Math.floor(t * 15);
        for (int i = 0; i < count; i++) {
            // Each bolt's angle and length come from hashes of its index and the bucket, so a bolt
            // holds still within one bucket.
            double ang = ClanRollPortals.hash(i, bucket * 5 + 1) * 2 * StrictMath.PI;
            // Bolts start at 0.9 of reach, with the vertical offset scaled by squash to follow a
            // flattened rim.
            double x0 = cx + StrictMath.cos(ang) * reach * 0.9, y0 = cy + StrictMath.sin(ang) * reach * 0.9 * squash;
            // Length is 40 to 120 texels, along the same outward angle.
            double len = 40 + ClanRollPortals.hash(i, bucket * 5 + 2) * 80;
            ClanRollPortals.paintBolt(L, x0, y0, x0 + StrictMath.cos(ang) * len, y0 + StrictMath.sin(ang) * len,
                    ClanRollArt.PAPER, tone.light(), alpha, bucket * 31L + i);
        }
    }
}

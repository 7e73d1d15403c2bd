/*
 * Draws a player's imagination resource as a HUD widget beside a vertical rail, and adds glow
 * overlays to separate "tell" slots. The widget is an animated brain sprite inside stacked metal
 * rings, a numeric count, a ten-segment vertical gauge and an "ENHANCED" banner. Each frame,
 * values and timestamped events are read from VisionaryImaginationClientState, and renderWidget
 * snapshots the event ages into an Anim before handing off to draw. Animation phases come only
 * from the millisecond clock and those timestamps, so this class keeps no state between frames.
 * All pixels go through fill, band, grid, star and blitBrain, with colours built from RGB triples
 * by mix and argb.
 */
package net.mcreator.bleachcraft.client.hud;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.visionary.VisionaryUtils;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

public final class VisionaryImaginationHud {

    /**
     * Sprite sheet of 21-pixel cells: eight animation frames across and four rows down. Rows 0 and
     * 1 are the normal base and overlay, and rows 2 and 3 are the full-state pair, as chosen in
     * drawBrain.
     */
    private static final Identifier BRAIN = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/battle_hud/imagination.png");
    private static final int BRAIN_SIZE = 21;
    private static final int BRAIN_FRAMES = 8;
    /**
     * Frame durations: the brain cycles faster when full, at 90 ms per frame instead of 120 ms.
     */
    private static final int BRAIN_FRAME_MS = 120;
    private static final int BRAIN_FULL_FRAME_MS = 90;
    private static final int BRAIN_SHEET_W = BRAIN_SIZE * BRAIN_FRAMES;
    private static final int BRAIN_SHEET_H = BRAIN_SIZE * 4;
    /**
     * Inset in pixels of the consume flash inside a tell slot.
     */
    private static final int INSET = 5;

    /**
     * RGB triples from 0 to 255, consumed by mix and argb; alpha is supplied separately at each
     * use.
     */
    private static final int[] CORE = { 64, 158, 88 };
    private static final int[] LIGHT = { 112, 208, 128 };
    private static final int[] PALE = { 190, 248, 202 };
    private static final int[] DARK = { 34, 104, 58 };
    private static final int[] DIM = { 44, 52, 48 };
    private static final int[] WARN = { 255, 184, 64 };
    private static final int[] WHITE = { 255, 255, 255 };
    private static final int[] BLACK = { 0, 0, 0 };
    private static final int[] SOFT_RING = { 6, 7, 10 };

    private static final int[] METAL_LIT = { 206, 208, 216 };
    private static final int[] METAL_MID = { 150, 152, 162 };
    private static final int[] METAL_SHADE = { 88, 90, 100 };
    private static final int[] METAL_INK = { 10, 11, 15 };
    private static final int[] BADGE_SILVER = { 190, 192, 200 };

    /**
     * Pixel map for the banner icon. grid paints 'x' as the PALE outline, 'w' as the WHITE
     * highlight and 'm' as the CORE body, and '.' cells are left untouched.
     */
    private static final String[] SHIELD = { "xxxxx", "xwwmx", "xwmmx", "xwmmx", ".xmx.", "..x..", };

    /**
     * 9×5 pixel map shown above the ring while limitless; the 11×7 backplate drawn under it leaves
     * a one-pixel margin.
     */
    private static final String[] INFINITY = { ".xx...xx.", "x..x.x..x", "x...x...x", "x..x.x..x", ".xx...xx.", };

    private VisionaryImaginationHud() {
    }

    /**
     * A null player yields false, so callers can pass the possibly absent local player directly.
     */
    public static boolean hasVisionary(LocalPlayer player) {
        return player != null && VisionaryUtils.hasVisionary(BleachcraftModVariables.get(player));
    }

    /**
     * Decorates the tell slot at (x, y, w, h) whose position is index. Fully enhanced slots glow
     * at full strength, and after a consume the glow fades over 320 ms.
     */
    public static void renderEnhancedTell(GuiGraphicsExtractor g, int index, int x, int y, int w, int h) {
        long now = Util.getMillis();
        VisionaryImaginationClientState.Event consume = VisionaryImaginationClientState.latest(VisionaryImaginationClientState.Kind.CONSUME, now, 320L);
        // Strength is 1 while full; otherwise it decays linearly over the 320 ms window, for
        // example 0.5 at 160 ms after the consume, and 0 with no recent event.
        float strength = VisionaryImaginationClientState.full() ? 1f : consume != null ? 1f - (now - consume.at()) / 320f : 0f;
        // Only the slot whose index matches the consume event gets the white flash. It is drawn
        // before the strength check, so it still shows when strength has reached zero.
        if (consume != null && consume.index() == index) {
            float t = (now - consume.at()) / 320f;
            fill(g, x + INSET, y + INSET, w - INSET * 2, h - INSET * 2, argb(WHITE, 0.55f * (1f - t)));
        }
        if (strength <= 0f) return;
        // Each slot's phase is offset by 0.7 radians per index, so the glow ripples across
        // neighbouring slots rather than pulsing in unison.
        double wave = 0.5 + 0.5 * Math.sin(now / 260.0 - index * 0.7);
        fill(g, x + 11, y + 11, w - 22, h - 22, argb(CORE, (float) ((0.06 + 0.08 * wave) * strength)));
        glowRing(g, x, y, w, h, 10, (float) ((0.45 + 0.45 * wave) * strength), wave);
        glowRing(g, x, y, w, h, 11, (float) ((0.15 + 0.2 * wave) * strength), wave);
        // Badge centre sits 8 pixels in from the slot's top-right corner. The loop below
        // rasterises a disc of radius 7, measured from pixel centres, with an outer rim beyond
        // 5.7.
        int bx = x + w - 8, by = y + 8;
        int rim = argb(mix(BADGE_SILVER, PALE, (float) (0.4 * wave)), 0.95f * strength);
        int disc = argb(METAL_INK, 0.9f * strength);
        for (int dy = -7; dy < 7; dy++) {
            for (int dx = -7; dx < 7; dx++) {
                double d = Math.hypot(dx + 0.5, dy + 0.5);
                if (d > 7) continue;
                fill(g, bx + dx, by + dy, 1, 1, d > 5.7 ? rim : disc);
            }
        }
        // Arm length is 2 or 3 pixels: round(wave × 1.4) becomes 1 once wave reaches about 0.36.
        int arm = 2 + (int) Math.round(wave * 1.4);
        // Diagonal pixels only appear near the crest of the wave (above 0.6); passing 0 tells star
        // to skip them.
        star(g, bx, by, arm, argb(WHITE, strength), mix(PALE, WHITE, (float) (wave * 0.5)), strength, wave > 0.6 ? argb(LIGHT, 0.8f * strength) : 0);
    }

    /**
     * Outlines the rectangle inset by inset pixels on every side. Each edge stops 2 pixels short
     * of the corner, and a single diagonal pixel fills each corner, which gives a chamfered frame.
     */
    private static void glowRing(GuiGraphicsExtractor g, int bx, int by, int bw, int bh, int inset, float alpha, double wave) {
        int x0 = bx + inset, y0 = by + inset, w = bw - inset * 2, h = bh - inset * 2;
        int c = argb(mix(LIGHT, PALE, (float) wave), alpha);
        fill(g, x0 + 2, y0, w - 4, 1, c);
        fill(g, x0 + 2, y0 + h - 1, w - 4, 1, c);
        fill(g, x0, y0 + 2, 1, h - 4, c);
        fill(g, x0 + w - 1, y0 + 2, 1, h - 4, c);
        fill(g, x0 + 1, y0 + 1, 1, 1, c);
        fill(g, x0 + w - 2, y0 + 1, 1, 1, c);
        fill(g, x0 + 1, y0 + h - 2, 1, 1, c);
        fill(g, x0 + w - 2, y0 + h - 2, 1, 1, c);
    }

    /**
     * Wraps draw in a pushed pose matrix. The try/finally pops it even if drawing throws, so later
     * HUD elements never inherit the shake translation.
     */
    public static void renderWidget(GuiGraphicsExtractor graphics, Font font, LocalPlayer player, int railX, int railTop, int railBottom, float partialTick) {
        long now = Util.getMillis();
        Anim anim = Anim.at(now);
        // Horizontal jitter of up to about 1.4 pixels, scaled by the fail fade. For example, a
        // fail 110 ms old gives fail 0.5 and at most ±1 pixel after rounding.
        int shake = anim.fail > 0f ? (int) Math.round(Math.sin(now / 18.0) * 1.4 * anim.fail) : 0;
        graphics.pose().pushMatrix();
        try {
            if (shake != 0) graphics.pose().translate(shake, 0f);
            draw(graphics, font, anim, now, railX, railTop, railBottom);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /**
     * Lays the widget out top-down, right-aligned to railX. It draws the ring stack around the
     * brain at (ocx, ocy), then the count below it, then the gauge down to railBottom − 8, then
     * the overlays and banner. Paint order matters because later fills sit on top.
     */
    private static void draw(GuiGraphicsExtractor g, Font font, Anim anim, long now, int railX, int railTop, int railBottom) {
        // The gauge's full scale; ten segments of 2.5 units each.
        final double max = 25.0;
        double value = VisionaryImaginationClientState.value();
        boolean full = VisionaryImaginationClientState.full();
        boolean lim = VisionaryImaginationClientState.limitless();
        VisionaryImaginationClientState.Event consume = anim.consume;
        long consumeAge = anim.consumeAge;
        int top = railTop + 5, bottom = railBottom - 5;
        // The widget is 29 pixels wide and ends one pixel right of the rail.
        int right = railX + 1, width = 29, x0 = right - width;
        float cx = x0 + width / 2.0f;
        int ocx = Math.round(cx), ocy = top + 14;
        float ct = consume != null ? consumeAge / 700f : 1f;
        // Breathing pulse in [0, 1] at 1.1 cycles per second.
        double breath = 0.5 + 0.5 * Math.sin(now / 1000.0 * Math.PI * 2 * 1.1);
        float drainT = consume != null ? (float) clamp01(consumeAge / 300.0) : 1f;
        boolean draining = consume != null && drainT < 1f;
        // During the first 300 ms after a consume, the displayed value eases from the pre-consume
        // amount down to zero. For example, from 20 at 150 ms gives drainT 0.5 and shown 20 × (1 −
        // 0.25) = 15. After that the live value is used.
        double shown = draining ? consume.from() * (1.0 - easeIn(drainT)) : value;
        // While draining, the count is rounded up, so it ticks down in whole steps; 14.3 shows as
        // 15.
        double shownText = draining ? Math.ceil(shown) : shown;
        if (lim) {
            float enter = anim.limitless;
            int outer = argb(mix(PALE, WHITE, enter), 0.9f);
            int ink = argb(METAL_INK, 0.8f);
            // Limitless adds two outer bands: a pale ring from 14.3 to 15.4 and a dark edge out to
            // 16.4. Four twinkling stars orbit on radius 15.4, starting at the diagonals and
            // turning once every 1400 × 2π ms.
            band(g, ocx, ocy, 14.3, 15.4, (a, px, py, d) -> outer);
            band(g, ocx, ocy, 15.4, 16.4, (a, px, py, d) -> ink);
            for (int i = 0; i < 4; i++) {
                double a = now / 1400.0 + i * Math.PI / 2 + Math.PI / 4;
                int sx = (int) Math.round(ocx - 0.5 + Math.cos(a) * 15.4), sy = (int) Math.round(ocy - 0.5 + Math.sin(a) * 15.4);
                // Each star picks a 2-pixel arm on one of every three 180 ms ticks, staggered by
                // its index.
                long tw = (Math.floorDiv(now, 180) + i) % 3;
                star(g, sx, sy, tw == 0 ? 2 : 1, argb(WHITE, 1f), PALE, 0.85f, 0);
            }
        }
        int well = argb(METAL_INK, 0.78f);
        // Radii form the ring stack: dark well 0–10.4, lit bezel 10.4–11.5, segmented ring
        // 11.5–13.5, outer bezel 13.5–14.3. The bezel shading uses px + py, so it is lightest
        // towards the upper left.
        band(g, ocx, ocy, 0, 10.4, (a, px, py, d) -> well);
        band(g, ocx, ocy, 10.4, 11.5, (a, px, py, d) -> {
            int[] base = mix(METAL_SHADE, METAL_LIT, (float) clamp01(0.5 - (px + py) / 22.0));
            return argb(full ? mix(base, PALE, (float) (0.25 + 0.35 * breath)) : base, 1f);
        });
        // Maps the mode fraction onto 20 ring segments. For example, 0.43 gives modeLit 8.6 and
        // modeCeil 9, so segments 0–7 are lit and segment 8 is partly lit with part 0.6. The 1e-6
        // keeps an exact 9.0 from rounding up to 10.
        final double modeLit = VisionaryImaginationClientState.modeFraction() * 20.0;
        final int modeCeil = (int) Math.ceil(modeLit - 1e-6);
        final int ringDark = argb(METAL_INK, 0.95f), ringUnlit = argb(mix(METAL_INK, DIM, 0.6f), 0.95f);
        final int ringLight = argb(LIGHT, 1f), ringRefused = argb(mix(LIGHT, WARN, 0.8f), 0.6f + 0.4f * anim.refused);
        final int ringTrail = argb(mix(METAL_INK, DARK, 0.35f), 0.95f);
        // Angle a runs from 0 at 12 o'clock clockwise to 1, so a × 20 is the segment position. Any
        // fractional part above 0.8 is a dark gap between segments.
        band(g, ocx, ocy, 11.5, 13.5, (a, px, py, d) -> {
            // The 20-segment mode display is shown when limitless or during the 520 ms after a
            // refused-limitless event. In the refused case, lit segments take the warning tint,
            // whose alpha fades from 1.0 to 0.6.
            if (lim || anim.refused > 0f) {
                double seg = a * 20.0;
                if (seg - Math.floor(seg) > 0.8) return ringDark;
                int s = (int) Math.floor(seg);
                if (s >= modeCeil) return ringUnlit;
                if (anim.refused > 0f) return ringRefused;
                if (s != modeCeil - 1) return ringLight;
                double part = modeLit - s;
                // The last, partial segment flickers between LIGHT and WHITE. Its alpha rises from
                // 0.35 to 1 as part goes from 0 to 1.
                return argb(mix(LIGHT, WHITE, (float) (0.5 + 0.5 * Math.sin(now / 70.0))), (float) (0.35 + 0.65 * part));
            }
            // Outside those modes the ring stays dark unless full. When full, a bright head chases
            // round 24 segments once every 1.2 s.
            if (!full) return ringDark;
            double seg = a * 24.0;
            if (seg - Math.floor(seg) > 0.8) return ringDark;
            double head = (now / 1200.0) % 1.0 * 24.0;
            // behind counts whole segments trailing the head, wrapping modulo 24. Segment 0 seen
            // from a head at 0.5 gives 0.5, which is white; segments 1 to 5 behind fade from PALE
            // towards CORE.
            double behind = (head - Math.floor(seg) + 24) % 24;
            if (behind < 1) return argb(WHITE, 1f);
            if (behind < 6) return argb(mix(PALE, CORE, (float) (behind / 6)), (float) (1.0 - behind / 7));
            return ringTrail;
        });
        band(g, ocx, ocy, 13.5, 14.3, (a, px, py, d) -> argb(mix(METAL_SHADE, METAL_MID, (float) clamp01(0.5 - (px + py) / 28.0)), 0.9f));
        if (lim) {
            // Infinity mark sits 18 pixels above the ring centre, on a dark backplate with a pale
            // top edge.
            int ix = ocx - 5, iy = ocy - 18;
            fill(g, ix - 1, iy - 1, 11, 7, argb(METAL_INK, 0.92f));
            fill(g, ix - 1, iy - 1, 11, 1, argb(PALE, 0.9f));
            grid(g, INFINITY, ix, iy, 'x', argb(mix(PALE, WHITE, 0.4f), 1f));
        }
        // Shock ring after a consume, expanding from radius 11 to 21 with ease-out over 520 ms
        // while fading from 0.9 alpha.
        if (consume != null && consumeAge < 520) {
            double t = consumeAge / 520.0;
            double r = 11.0 + 10.0 * easeOut((float) t);
            int shock = argb(mix(WHITE, PALE, (float) t), (float) (0.9 * (1.0 - t)));
            band(g, ocx, ocy, r, r + 1.3, (a, px, py, d) -> shock);
        }
        // Gain glow lasts 320 ms for a hit gain and 480 ms otherwise. These are the same lifetimes
        // used for the gauge flash further down.
        float gainGlow = anim.gain != null ? 1f - anim.gainAge / (anim.gain.hit() ? 320f : 480f) : 0f;
        // Brain glow is the strongest of several sources: a recent gain, a consume (fading over
        // 700 ms), a full event (fading over 700 ms) and a gentle breathing level while full. It
        // is floored at 0, because each source can go negative once its event is older than its
        // lifetime.
        float glow = Math.max(0f, Math.max(gainGlow, Math.max(consume != null ? 1f - ct : 0f, Math.max(anim.full != null ? 1f - anim.fullAge / 700f : 0f, full ? (float) (0.25 * breath) : 0f))));
        if (lim) {
            double aura = 0.5 + 0.5 * Math.sin(now / 240.0);
            // Limitless aura inside the well: a soft pale gradient between radius 8.6 and 10.4
            // that brightens towards the outer edge, plus a pulsing rim at 9.6 to 10.4.
            band(g, ocx, ocy, 8.6, 10.4, (angle, px, py, d) -> argb(PALE, (float) ((0.12 + 0.18 * aura) * (1.0 - (10.4 - d) / 2.2))));
            int auraRim = argb(LIGHT, (float) (0.22 + 0.2 * aura));
            band(g, ocx, ocy, 9.6, 10.4, (angle, px, py, d) -> auraRim);
        }
        // The brain uses its full-state sprite rows while full and also during the first 160 ms of
        // a consume.
        drawBrain(g, ocx, ocy, now, full || (consume != null && consumeAge < 160), glow);
        float k = 0.75f;
        int countTop = ocy + 17;
        // Splits the count into whole units and an optional ".5". Fractions from 0.25 up to but
        // not including 0.75 show the half, so 7.5 renders as "7" plus a dot and a small "5",
        // while 7.8 renders as "7". The 1e-6 stops 7.9999999 from flooring to 6.
        int whole = (int) Math.floor(shownText + 1e-6);
        double frac = shownText - whole;
        boolean half = frac >= 0.25 && frac < 0.75;
        float ks = 0.45f;
        String wText = String.valueOf(whole);
        float wW = BleachHudFont.width(font, wText) * k;
        float fW = half ? 2f + BleachHudFont.width(font, "5") * ks : 0f;
        // Centres the whole digits plus the half suffix on cx; the suffix adds 2 pixels for the
        // dot and the scaled width of "5".
        int left = Math.round(cx - (wW + fW) / 2f);
        int[] colour = full ? mix(PALE, WHITE, (float) breath) : lim ? mix(PALE, WHITE, 0.6f) : WHITE;
        float lift = 0f;
        // For 220 ms after a gain, the count starts in the gain colour and rises 1.5 pixels, then
        // eases back to its resting colour and position.
        if (anim.gain != null && anim.gainAge < 220) {
            float t = anim.gainAge / 220f;
            colour = mix(anim.gain.hit() ? LIGHT : WHITE, colour, t);
            lift = -1.5f * (1f - easeOut(t));
        }
        if (consume != null && consumeAge < 300) colour = mix(WHITE, colour, consumeAge / 300f);
        heavyText(g, font, wText, left, countTop + lift, k, colour, 1f);
        if (half) {
            // The dot sits just right of the whole digits, near the text baseline at 10 × k below
            // the top. The small "5" is drawn at top + 10 × (k − ks), so its bottom lines up with
            // that same baseline.
            int px = Math.round(left + wW), py = Math.round(countTop + lift + 10 * k) - 2;
            fill(g, px - 1, py - 1, 3, 3, argb(BLACK, 1f));
            fill(g, px, py, 1, 1, argb(colour, 1f));
            heavyText(g, font, "5", px + 2, Math.round(countTop + lift + 10 * (k - ks)), ks, colour, 1f);
        }
        // Floating "+amount" label, right-aligned 2 pixels left of the widget. It drifts up 6
        // pixels and fades quadratically over 650 ms, with a four-way black outline drawn first.
        if (anim.gain != null && anim.gainAge < 650) {
            float t = anim.gainAge / 650f;
            String text = "+" + amount(anim.gain.to() - anim.gain.from());
            float kg = 0.42f;
            float gx = Math.round(x0 - 2 - BleachHudFont.width(font, text) * kg);
            float gy = countTop - 1 - 6f * easeOut(t);
            float alpha = 1f - t * t;
            int outline = argb(BLACK, alpha * 0.85f);
            for (int[] o : new int[][] { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } }) {
                BleachHudFont.draw(g, font, text, gx + o[0], gy + o[1], kg, outline);
            }
            BleachHudFont.draw(g, font, text, gx, gy, kg, argb(anim.gain.hit() ? LIGHT : PALE, alpha));
        }
        int segments = 10, gw = 4;
        // The gauge is 4 pixels wide, from 12 pixels below the count down to 3 pixels above the
        // rail's inner bottom. If there is no room, draw returns here, so the gauge, overlays and
        // banner are all skipped.
        int fx = Math.round(cx - gw / 2f), gTop = countTop + 12, gBottom = bottom - 3;
        int fh = gBottom - gTop;
        if (fh <= 0) return;
        if (lim) {
            // Limitless frames the gauge with a pale and a dark border. It also adds tick marks
            // outside both sides at each of the 9 segment boundaries.
            fill(g, fx - 5, gTop - 5, gw + 10, fh + 10, argb(PALE, 0.85f));
            fill(g, fx - 4, gTop - 4, gw + 8, fh + 8, argb(METAL_INK, 0.9f));
            for (int s = 1; s < segments; s++) {
                int y = (int) Math.round(gBottom - (double) (s * fh) / segments);
                fill(g, fx - 7, y, 2, 1, argb(PALE, 0.8f));
                fill(g, fx + gw + 5, y, 2, 1, argb(PALE, 0.8f));
            }
        }
        float b = (float) breath;
        fill(g, fx - 3, gTop - 3, gw + 6, fh + 6, argb(METAL_INK, 0.92f));
        fill(g, fx - 1, gTop - 1, gw + 2, 1, argb(full ? mix(METAL_LIT, PALE, 0.3f + 0.4f * b) : METAL_LIT, 1f));
        fill(g, fx - 1, gTop - 1, 1, fh + 2, argb(full ? mix(METAL_MID, LIGHT, 0.3f + 0.4f * b) : METAL_MID, 1f));
        fill(g, fx + gw, gTop - 1, 1, fh + 2, argb(full ? mix(METAL_SHADE, CORE, 0.3f + 0.3f * b) : METAL_SHADE, 1f));
        fill(g, fx - 1, gTop + fh, gw + 2, 1, argb(METAL_SHADE, 1f));
        fill(g, fx, gTop, gw, fh, argb(mix(METAL_INK, DIM, 0.5f), 1f));
        // Filled height comes from the displayed value, so the bar drains in step with the count.
        // For example, with max 25, fh 100 and gBottom 200, shown 12.5 gives fillTop 150.
        int fillTop = (int) Math.round(valueY(shown, max, gBottom, fh)), span = gBottom - fillTop;
        long scroll = Math.floorDiv(now, 80);
        for (int y = fillTop; y < gBottom; y++) {
            for (int x = 0; x < gw; x++) {
                int[] c = CORE;
                // Tint precedence: limitless adds diagonal stripes 6 pixels apart that scroll
                // every 80 ms, full brightens with the breath, the leftmost column gets a
                // highlight, and draining overrides everything with a WHITE-to-PALE fade.
                if (lim) c = Math.floorMod(x + y + scroll, 6) < 3 ? mix(CORE, PALE, 0.4f) : CORE;
                if (full) c = mix(c, LIGHT, 0.2f + 0.4f * b);
                if (x == 0) c = mix(c, WHITE, 0.35f);
                if (draining) c = mix(WHITE, PALE, drainT);
                fill(g, fx + x, y, 1, 1, argb(c, 1f));
            }
        }
        if (anim.gain != null) {
            // Flashes the band between the old and new levels of the latest gain. A gain that is
            // not a hit also highlights the segment containing the new value. For example, to 10
            // gives floor(9.999999 / 2.5) = 3, the segment spanning 7.5–10. Capping at 9 keeps to
            // = 25 on the top segment.
            float life = anim.gain.hit() ? 320f : 480f, t = anim.gainAge / life;
            if (t < 1f) {
                int ya = (int) Math.round(valueY(anim.gain.to(), max, gBottom, fh)), yb = (int) Math.round(valueY(anim.gain.from(), max, gBottom, fh));
                fill(g, fx, ya, gw, Math.max(1, yb - ya), argb(anim.gain.hit() ? PALE : WHITE, 0.95f * (1f - easeOut(t))));
                if (!anim.gain.hit()) {
                    int s = Math.min(segments - 1, (int) Math.floor((anim.gain.to() - 1e-6) / (max / segments)));
                    int y1 = (int) Math.round(gBottom - (double) (s * fh) / segments), y0 = (int) Math.round(gBottom - (double) ((s + 1) * fh) / segments);
                    fill(g, fx - 1, y0, gw + 2, y1 - y0, argb(WHITE, 0.35f * (1f - t)));
                }
            }
        }
        // Idle effects run only when there is fill and no drain in progress. A scan highlight
        // climbs from gBottom through span + 10 pixels every 1.8 s, or 0.9 s when full, with a
        // 5-pixel falloff.
        if (span > 0 && !draining) {
            long period = full ? 900 : 1800;
            double sy = gBottom - (double) (now % period) / period * (span + 10);
            for (int y = fillTop; y < gBottom; y++) {
                double a = clamp01(1.0 - Math.abs(y - sy) / 5.0) * (full ? 0.55 : 0.4);
                if (a > 0.04) fill(g, fx, y, gw, 1, argb(PALE, (float) a));
            }
            // Sparkles inside the fill, 3 of them or 5 when full, each living 600 ms and staggered
            // by 377 ms. Each cycle's hash picks a position, and cycles whose hash is below 0.25
            // skip showing.
            for (int i = 0, count = full ? 5 : 3; i < count; i++) {
                long life = 600;
                long cycle = Math.floorDiv(now + i * 377L, life);
                double age = ((now + i * 377L) % life) / (double) life;
                int y = (int) Math.round(gBottom - 2 - hash(i, cycle) * (span - 3));
                int x = fx + 1 + (int) Math.floor(hash(cycle, i + 9) * (gw - 2));
                if (y <= fillTop || y >= gBottom - 1 || hash(i + 3, cycle) < 0.25) continue;
                float a = (float) Math.sin(age * Math.PI);
                fill(g, x, y, 1, 1, argb(WHITE, a));
                if (a > 0.5f) {
                    int arm = argb(PALE, (a - 0.5f) * 1.2f);
                    fill(g, x + 1, y, 1, 1, arm);
                    fill(g, x - 1, y, 1, 1, arm);
                    fill(g, x, y + 1, 1, 1, arm);
                    fill(g, x, y - 1, 1, 1, arm);
                }
            }
            // While not full, a bright edge marks the fill top and two pulsing rows sit above it.
            // The gTop checks keep those rows inside the gauge.
            if (!full) {
                double pulse = 0.5 + 0.5 * Math.sin(now / 160.0);
                fill(g, fx, fillTop, gw, 1, argb(mix(PALE, WHITE, 0.5f), 1f));
                if (fillTop - 1 > gTop) fill(g, fx, fillTop - 1, gw, 1, argb(LIGHT, (float) (0.25 + 0.3 * pulse)));
                if (fillTop - 2 > gTop) fill(g, fx + 1, fillTop - 2, gw - 2, 1, argb(LIGHT, (float) (0.12 + 0.15 * pulse)));
            }
        }
        // Crackle over the band just consumed, between the pre-consume level and the current shown
        // level. The pattern reseeds every 40 ms, and a pixel drops out once its hash falls below
        // t, so the band thins away over 520 ms.
        if (consume != null && consumeAge < 520) {
            float t = consumeAge / 520f;
            int yTop = (int) Math.round(valueY(consume.from(), max, gBottom, fh)), yBot = (int) Math.round(valueY(shown, max, gBottom, fh));
            long seed = consumeAge / 40L;
            int spark = argb(WHITE, 0.95f), crackle = argb(mix(PALE, CORE, t), 0.85f);
            for (int y = yTop; y < yBot; y++) {
                for (int x = 0; x < gw; x++) {
                    double h = hash(x * 31 + y, seed);
                    if (h < t) continue;
                    fill(g, fx + x, y, 1, 1, h > 0.7 ? spark : crackle);
                }
            }
        }
        // Nine dividers split the fill into ten 2.5-unit segments. They are drawn after the fill
        // so they sit on top; limitless dots them on every other pixel.
        for (int s = 1; s < segments; s++) {
            int y = (int) Math.round(gBottom - (double) (s * fh) / segments);
            if (lim) for (int x = 0; x < gw; x += 2) fill(g, fx + x, y, 1, 1, argb(METAL_INK, 0.8f));
            else fill(g, fx, y, gw, 1, argb(METAL_INK, full ? 0.5f : 0.75f));
        }
        if (full) {
            // Nine embers rise off both sides while full. Each has a hashed lifetime of 900–1200
            // ms and a phase offset, and each cycle re-hashes its side, start height and reach.
            for (int i = 0; i < 9; i++) {
                double life = 900 + 300 * hash(i, 4);
                double phase = now + hash(i, 2) * life;
                double cycle = Math.floor(phase / life), t = (phase % life) / life;
                boolean leftSide = hash(i, cycle) < 0.5;
                double y0 = gTop + hash(cycle, i) * fh;
                double reach = t * (3.0 + 3.0 * hash(i, cycle + 1));
                int x = (int) Math.round(leftSide ? fx - 3 - reach : fx + gw + 2 + reach);
                int y = (int) Math.round(y0 - t * 5.0);
                fill(g, x, y, 1, 1, argb(mix(PALE, WHITE, 0.5f), (float) (1.0 - t * t)));
                fill(g, x, y + 1, 1, 1, argb(LIGHT, (float) (0.45 * (1.0 - t))));
            }
        }
        if (consume != null && consumeAge < 650) {
            float t = consumeAge / 650f, e = easeOut(t);
            // Burst of 16 sparks after a consume over 650 ms, alternating sides. Odd indices go
            // right with half the reach, and an extra trailing pixel shows during the first 40 %.
            for (int i = 0; i < 16; i++) {
                int side = i % 2 == 1 ? 1 : -1;
                double y0 = gTop + hash(i, 11) * fh * 0.9, reach = 6 + 10 * hash(i, 12);
                int x = (int) Math.round(side < 0 ? fx - 3 - e * reach : fx + gw + 2 + e * reach * 0.5);
                int y = (int) Math.round(y0 - e * (4 + 6 * hash(i, 13)));
                fill(g, x, y, 1, 1, argb(mix(PALE, WHITE, 0.5f), 1f - t));
                if (t < 0.4f) fill(g, x + side, y, 1, 1, argb(mix(PALE, WHITE, 0.5f), 0.5f * (1f - t / 0.4f)));
            }
        }
        // The banner shows while full, and for 320 ms after a consume as a fading echo. It sits
        // left of the widget, vertically centred on the ring.
        boolean showBanner = full || (consume != null && consumeAge < 320);
        if (showBanner) {
            float kb = 0.42f;
            String text = "ENHANCED";
            int tw = Math.round(BleachHudFont.width(font, text) * kb), bw = tw + 14, bh = 12;
            int rightEdge = x0 - (lim ? 4 : 2);
            // Without a recent full event, this large age makes slide resolve to 1 and flash to 0,
            // so the banner appears in place without the entry animation.
            long bannerAge = anim.full != null ? anim.fullAge : 2305843009213693951L;
            float slide = full ? easeOut(Math.min(1f, bannerAge / 240f)) : 1f;
            int bx = Math.round(rightEdge - bw * slide), by = ocy - Math.round(bh / 2f);
            // When full, the banner slides in over 240 ms and flashes white for 300 ms. After a
            // consume alone it fades out over 320 ms, and flash grows as the fade shrinks.
            float fade = full ? 1f : 1f - (consumeAge / 320f);
            float flash = full ? (float) clamp01(1f - bannerAge / 300.0) : 1f - fade;
            int border = argb(mix(mix(LIGHT, PALE, b), WHITE, flash), fade);
            fill(g, bx, by, bw, bh, argb(METAL_INK, 0.88f * fade));
            fill(g, bx, by, bw, 1, border);
            fill(g, bx, by + bh - 1, bw, 1, border);
            fill(g, bx, by, 1, bh, border);
            fill(g, bx + 1, by + 1, bw - 2, 1, argb(CORE, 0.45f * fade));
            // Two short columns past the right edge give the banner a pointed tab towards the
            // widget.
            fill(g, bx + bw, by + 4, 1, bh - 8, border);
            fill(g, bx + bw + 1, by + 5, 1, bh - 10, border);
            // A diagonal glint sweeps across the banner every 2.2 s. It starts 10 pixels before
            // the left edge and slants 0.6 pixels per row, and it is clipped to the interior.
            double gx = ((now % 2200L) / 2200.0) * (bw + 20) - 10;
            int glint = argb(WHITE, 0.18f * fade);
            for (int y = 1; y < bh - 1; y++) {
                int x = (int) Math.round(gx + (bh - y) * 0.6);
                if (x > 0 && x < bw - 1) fill(g, bx + x, by + y, 2, 1, glint);
            }
            grid(g, SHIELD, bx + 3, by + 3, 'x', argb(PALE, fade));
            grid(g, SHIELD, bx + 3, by + 3, 'w', argb(WHITE, fade));
            grid(g, SHIELD, bx + 3, by + 3, 'm', argb(CORE, fade));
            BleachHudFont.draw(g, font, text, bx + 10, by + 3 + 2 * kb, kb, argb(mix(WHITE, PALE, 0.15f), fade));
            if (flash > 0f) fill(g, bx + 1, by + 1, bw - 2, bh - 2, argb(WHITE, 0.45f * flash * (full ? 1f : 0.6f)));
        }
    }

    /**
     * Converts a value to a screen y on the gauge; v = 0 maps to gBottom and v = max maps to
     * gBottom − fh.
     */
    private static double valueY(double v, double max, int gBottom, int fh) {
        return gBottom - (v / max) * fh;
    }

    /**
     * Rounds to the nearest half and drops a trailing ".0". For example, 1.26 gives 2.52, rounded
     * to 3, so "1.5"; 2.1 gives 4.2, rounded to 4, so "2".
     */
    private static String amount(double delta) {
        double rounded = Math.round(delta * 2.0) / 2.0;
        return rounded == Math.floor(rounded) ? String.valueOf((int) rounded) : String.valueOf(rounded);
    }

    private static void drawBrain(GuiGraphicsExtractor g, int cx, int cy, long now, boolean full, float glow) {
        // Picks one of the 8 columns from the clock; the floorDiv keeps the index non-negative.
        int frame = (int) (Math.floorDiv(now, full ? BRAIN_FULL_FRAME_MS : BRAIN_FRAME_MS) % BRAIN_FRAMES);
        int x = Math.round(cx - BRAIN_SIZE / 2f), y = Math.round(cy - BRAIN_SIZE / 2f);
        float u = frame * BRAIN_SIZE;
        int row = full ? 2 : 0;
        float glowClamped = Math.min(1f, glow);
        // Draws the base row opaque and then the overlay row on top. While glowing, the overlay is
        // drawn twice, first at up to 0.55 alpha and then at 0.85–1, which brightens it.
        blitBrain(g, x, y, u, row * BRAIN_SIZE, argb(WHITE, 1f));
        if (glowClamped > 0f) blitBrain(g, x, y, u, (row + 1) * BRAIN_SIZE, argb(WHITE, glowClamped * 0.55f));
        blitBrain(g, x, y, u, (row + 1) * BRAIN_SIZE, argb(WHITE, Math.min(1f, 0.85f + 0.15f * glowClamped)));
    }

    private static void blitBrain(GuiGraphicsExtractor g, int x, int y, float u, float v, int color) {
        g.blit(RenderPipelines.GUI_TEXTURED, BRAIN, x, y, u, v, BRAIN_SIZE, BRAIN_SIZE, BRAIN_SIZE, BRAIN_SIZE, BRAIN_SHEET_W, BRAIN_SHEET_H, color);
    }

    /**
     * Bold text in three passes: a soft dark halo at 2-pixel offsets, a black outline on all eight
     * neighbours plus a (1, 2) drop shadow, then the colour. top is shifted by 2 × k before
     * drawing.
     */
    private static void heavyText(GuiGraphicsExtractor g, Font font, String text, float x, float top, float k, int[] colour, float alpha) {
        float y = top + 2 * k;
        int soft = argb(SOFT_RING, alpha * 0.45f);
        for (int[] o : new int[][] { { -2, 0 }, { 2, 0 }, { 0, -2 }, { 0, 2 } })
            BleachHudFont.draw(g, font, text, x + o[0], y + o[1], k, soft);
        int ring = argb(BLACK, alpha);
        for (int[] o : new int[][] { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 }, { -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 }, { 1, 2 } })
            BleachHudFont.draw(g, font, text, x + o[0], y + o[1], k, ring);
        BleachHudFont.draw(g, font, text, x, y, k, argb(colour, alpha));
    }

    /**
     * Plus-shaped sparkle: core pixel, then rays of length arm whose tips use 55 % of raysAlpha.
     * diagonal is a packed colour, and 0 means no diagonals.
     */
    private static void star(GuiGraphicsExtractor g, int x, int y, int arm, int core, int[] rays, float raysAlpha, int diagonal) {
        fill(g, x, y, 1, 1, core);
        for (int k = 1; k <= arm; k++) {
            int c = argb(rays, k == arm ? raysAlpha * 0.55f : raysAlpha);
            fill(g, x + k, y, 1, 1, c);
            fill(g, x - k, y, 1, 1, c);
            fill(g, x, y + k, 1, 1, c);
            fill(g, x, y - k, 1, 1, c);
        }
        if (diagonal != 0) {
            fill(g, x + 1, y + 1, 1, 1, diagonal);
            fill(g, x - 1, y + 1, 1, 1, diagonal);
            fill(g, x + 1, y - 1, 1, 1, diagonal);
            fill(g, x - 1, y - 1, 1, 1, diagonal);
        }
    }

    /**
     * Paints only the cells equal to key, so one map can be drawn in several colours by separate
     * calls.
     */
    private static void grid(GuiGraphicsExtractor g, String[] rows, int x, int y, char key, int color) {
        for (int r = 0; r < rows.length; r++) {
            String row = rows[r];
            for (int c = 0; c < row.length(); c++) if (row.charAt(c) == key) fill(g, x + c, y + r, 1, 1, color);
        }
    }

    @FunctionalInterface
    private interface Paint {
        /**
         * Colour for a ring pixel at an angle in [0, 1) clockwise from 12 o'clock, at pixel-centre
         * offset (px, py) and distance dist. A return of 0 draws nothing.
         */
        int at(double angle, double px, double py, double dist);
    }

    // Paints a ring between radii r0 and r1, merging horizontal runs of the same colour into one fill.
    private static void band(GuiGraphicsExtractor g, int cx, int cy, double r0, double r1, Paint paint) {
        // Scans the bounding square row by row. The extra x = r column always yields 0, which
        // flushes the last run of each row. A colour of 0 is the "no pixel" marker, so runs break
        // on it.
        int r = (int) Math.ceil(r1);
        for (int y = -r; y < r; y++) {
            int runStart = 0, runColor = 0;
            for (int x = -r; x <= r; x++) {
                int color = 0;
                if (x < r) {
                    double px = x + 0.5, py = y + 0.5, d = Math.hypot(px, py);
                    if (d >= r0 && d <= r1) {
                        // atan2(px, −py) is 0 straight up in screen space (y down) and π/2 to the
                        // right, so angle rises clockwise; the +1 and %1 map negatives into [0,
                        // 1).
                        double angle = (Math.atan2(px, -py) / (Math.PI * 2) + 1.0) % 1.0;
                        color = paint.at(angle, px, py, d);
                    }
                }
                if (color != runColor) {
                    if (runColor != 0) g.fill(cx + runStart, cy + y, cx + x, cy + y + 1, runColor);
                    runStart = x;
                    runColor = color;
                }
            }
        }
    }

    private static void fill(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // Skips empty or negative sizes and colours whose alpha byte (the top 8 bits) is zero.
        if (w <= 0 || h <= 0 || (color >>> 24) == 0) return;
        g.fill(x, y, x + w, y + h, color);
    }

    /**
     * Deterministic pseudo-random value in [0, 1) from two inputs, taken as the fractional part of
     * a scaled sine. Equal inputs always give the same result, which keeps animations stable
     * across frames.
     */
    private static double hash(double a, double b) {
        double x = a * 1.731 + 0.37, y = b * 2.113 + 0.91;
        double v = Math.sin(x * 12.9898 + y * 78.233) * 43758.5453;
        return v - Math.floor(v);
    }

    private static int[] mix(int[] a, int[] b, float t) {
        return ExplodeAmmoHud.mix(a, b, t);
    }

    private static int argb(int[] rgb, float alpha) {
        // Alpha is clamped to [0, 1] here, so callers can pass fades that have run past their
        // lifetime.
        return ExplodeAmmoHud.argb(rgb, Math.max(0f, Math.min(1f, alpha)));
    }

    private static double clamp01(double t) {
        return t < 0 ? 0 : Math.min(1, t);
    }

    /**
     * Cubic ease-out on a clamped t; for example, 0.5 gives 1 − 0.125 = 0.875.
     */
    private static float easeOut(float t) {
        float c = Math.max(0f, Math.min(1f, t));
        return 1f - (float) Math.pow(1f - c, 3);
    }

    /**
     * Quadratic ease-in on a clamped t; 0.5 gives 0.25.
     */
    private static double easeIn(float t) {
        double c = clamp01(t);
        return c * c;
    }

    /**
     * Per-frame snapshot of recent events and their ages in milliseconds, read once by
     * renderWidget so every part of draw uses the same timings. Ages are 0 when the event is null.
     */
    private static final class Anim {
        VisionaryImaginationClientState.Event gain, full, consume;
        long gainAge, fullAge, consumeAge;
        float fail, refused, limitless;

        static Anim at(long now) {
            Anim anim = new Anim();
            anim.gain = VisionaryImaginationClientState.latestGain(now, 650L);
            anim.gainAge = anim.gain == null ? 0L : now - anim.gain.at();
            anim.full = VisionaryImaginationClientState.latest(VisionaryImaginationClientState.Kind.FULL, now, 700L);
            anim.fullAge = anim.full == null ? 0L : now - anim.full.at();
            anim.consume = VisionaryImaginationClientState.latest(VisionaryImaginationClientState.Kind.CONSUME, now, 700L);
            anim.consumeAge = anim.consume == null ? 0L : now - anim.consume.at();
            VisionaryImaginationClientState.Event fail = VisionaryImaginationClientState.latest(VisionaryImaginationClientState.Kind.FAIL, now, 220L);
            // fail, refused and limitless are linear fades from 1 to 0 over their windows of 220,
            // 520 and 600 ms. These are the same windows passed to the lookup, so they match that
            // call's time limits.
            anim.fail = fail == null ? 0f : 1f - (now - fail.at()) / 220f;
            VisionaryImaginationClientState.Event refused = VisionaryImaginationClientState.latest(VisionaryImaginationClientState.Kind.REFUSED_LIMITLESS, now, 520L);
            anim.refused = refused == null ? 0f : 1f - (now - refused.at()) / 520f;
            VisionaryImaginationClientState.Event limitless = VisionaryImaginationClientState.latest(VisionaryImaginationClientState.Kind.LIMITLESS, now, 600L);
            anim.limitless = limitless == null ? 0f : 1f - (now - limitless.at()) / 600f;
            return anim;
        }
    }
}

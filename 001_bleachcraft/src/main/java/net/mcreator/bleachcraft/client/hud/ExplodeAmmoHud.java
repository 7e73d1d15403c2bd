/*
 * Works out whether a player's Quincy schrift is "E" and draws that player's explosive-ammo gauge,
 * refusing rail presses that the gauge state forbids. It combines the synced player variables with
 * ExplodeAmmoClientState, which supplies the ammo count, maximum, reload timing, midnight-recast
 * releases and recent spend/regen/fail/refill events. renderWidget takes one time sample, builds a
 * Palette from the player's reiatsu colour and an Anim snapshot of recent events, and passes them
 * to orbGauge, which draws the orb, the number and the vertical dose track. Round shapes are drawn
 * pixel by pixel, with runs of equal colour in a row merged into single fills.
 */
package net.mcreator.bleachcraft.client.hud;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.overlay.QuincyHudColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

public final class ExplodeAmmoHud {

    private ExplodeAmmoHud() {
    }

    /**
     * True only when v, its Race and its Schrift flag are all set, the race with double quotes
     * removed and trimmed equals "quincy" in any case, and CurrentSchrift normalised the same way
     * and upper-cased equals "E". For example Race "\"Quincy\"" with CurrentSchrift " e" passes; a
     * null CurrentSchrift becomes "" and fails.
     */
    public static boolean hasExplode(BleachcraftModVariables.PlayerVariables v) {
        if (v == null || v.Race == null || !v.Schrift) {
            return false;
        }
        String race = v.Race.replace("\"", "").trim();
        if (!race.equalsIgnoreCase("quincy")) {
            return false;
        }
        String schrift = v.CurrentSchrift == null ? "" : v.CurrentSchrift.replace("\"", "").trim().toUpperCase(Locale.ROOT);
        return "E".equals(schrift);
    }

    public static boolean hasExplode(LocalPlayer p) {
        // A null player short-circuits to false before any variables are fetched.
        return p != null && hasExplode(BleachcraftModVariables.get(p));
    }

    public static boolean vollstandig(LocalPlayer p) {
        BleachcraftModVariables.PlayerVariables v = p == null ? null : BleachcraftModVariables.get(p);
        // Either source is enough: the player's synced flag, or client state that has been
        // received and reports vollstandig.
        return (v != null && v.Vollstandig) || (ExplodeAmmoClientState.received() && ExplodeAmmoClientState.vollstandig());
    }

    public static boolean locked(int railIndex, LocalPlayer p) {
        // Only rails 0 and 1 can be locked, and only while the player is not vollstandig.
        return (railIndex == 0 || railIndex == 1) && !vollstandig(p);
    }

    public static boolean reloading() {
        // Reload ticks are only trusted once client state has been received.
        return ExplodeAmmoClientState.received() && ExplodeAmmoClientState.reloadLeftTicks() > 0;
    }

    /**
     * Only marks a refusal in client state; it sends and changes nothing else. Because && binds
     * tighter than ||, a positive ticks value refuses unless this is rail 0 while a midnight
     * recast is open. For example rail 0, ticks 5, recast open, unlocked and not reloading is not
     * refused.
     */
    public static void onRailPress(LocalPlayer p, int railIndex, int ticks) {
        if (!hasExplode(p)) {
            return;
        }
        boolean recast = railIndex == 0 && ExplodeAmmoClientState.midnightRecastOpen();
        if (locked(railIndex, p) || reloading() || ticks > 0 && !recast) {
            ExplodeAmmoClientState.markRefused();
        }
    }

    private static final Identifier REISHI_BOMB = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/battle_hud/reishi_bomb.png");

    private static final Identifier RECAST_ICON = Identifier.fromNamespaceAndPath("bleachcraft", "textures/screens/combatmode/recast_icon.png");

    private static final Identifier LOCK_ICON = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/demo/icon_hotbar_square_lock.png");

    /**
     * Frames advance every 110 ms over 8 frames, so the bomb animation loops every 880 ms.
     */
    private static final int BOMB_FRAME_MS = 110;

    private static final int BOMB_FRAMES = 8;

    private static final int BOMB_SIZE = 21;

    /**
     * The sheet holds 8 frames of 21 px across (8 × 21 = 168) in two 21 px rows: row 0 is drawn
     * with the palette tint and row 1 is laid over it in white.
     */
    private static final int BOMB_SHEET_W = 168;

    private static final int BOMB_SHEET_H = 42;

    private static final int RECAST_TEXTURE_SIZE = 64;

    /**
     * Used as both the source region and the texture size, so the whole slot texture is stretched
     * into the requested square.
     */
    private static final int SLOT_TEXTURE_SIZE = 90;

    private static final int INSET = 5;

    /**
     * Colours are kept as RGB triples and packed with a separate alpha by argb.
     */
    private static final int[] WHITE = {255, 255, 255};

    private static final int[] INK = {7, 10, 15};

    private static final int[] WARN = {255, 184, 64};

    private static final int[] BLACK = {0, 0, 0};

    private static final int[] SOFT_RING = {6, 7, 10};

    private static final int[] METAL_LIT = {206, 208, 216};

    private static final int[] METAL_MID = {150, 152, 162};

    private static final int[] METAL_SHADE = {88, 90, 100};

    private static final int[] METAL_INK = {10, 11, 15};

    private static final int[] GREY_BOMB = {92, 94, 108};

    public static void renderLocked(GuiGraphicsExtractor g, int x, int y, int size, Identifier slotTex) {
        // The slot is drawn with a black vertex colour at alpha 0xAA, then the lock icon nearly
        // opaque on top of it, both scaled to size.
        g.blit(RenderPipelines.GUI_TEXTURED, slotTex, x, y, 0.0F, 0.0F, size, size, SLOT_TEXTURE_SIZE, SLOT_TEXTURE_SIZE, SLOT_TEXTURE_SIZE, SLOT_TEXTURE_SIZE, 0xAA000000);
        g.blit(RenderPipelines.GUI_TEXTURED, LOCK_ICON, x, y, 0.0F, 0.0F, size, size, SLOT_TEXTURE_SIZE, SLOT_TEXTURE_SIZE, SLOT_TEXTURE_SIZE, SLOT_TEXTURE_SIZE, 0xE6FFFFFF);
    }

    /**
     * Drawn only while a midnight recast is open: a disc of radius 8 whose centre sits 8 px in
     * from the top-right corner, a pulsing recast icon on it, and a row of release pips near the
     * bottom.
     */
    public static void renderRecastBadge(GuiGraphicsExtractor g, LocalPlayer p, int x, int y, int width, int height) {
        if (!ExplodeAmmoClientState.midnightRecastOpen()) {
            return;
        }
        long now = Util.getMillis();
        // phase swings between 0 and 1 with a period of about 2π × 115 ≈ 723 ms, which moves alpha
        // between 0.8 and 1.0 and the icon size between 13 and 15 px.
        double phase = (Math.sin(now / 115.0) + 1.0) / 2.0;
        float alpha = (float) (0.8 + 0.2 * phase);
        int icon = 13 + (int) Math.round(2.0 * phase);
        int r = 8;
        int right = x + width;
        int bottom = y + height;
        int cx = right - r;
        int cy = y + r;
        int ringColor = argb(new int[]{190, 192, 200}, 0.95F);
        int inkColor = argb(METAL_INK, 0.9F);
        // Pixels whose centre lies within r are painted, with the outer 1.4 px in the ring colour
        // and the rest in ink. The extra dx = r column always yields 0, which flushes the last run
        // of the row.
        for (int dy = -r; dy < r; dy++) {
            int segStart = 0;
            int segColor = 0;
            for (int dx = -r; dx <= r; dx++) {
                int c = 0;
                if (dx < r) {
                    double dist = Math.hypot(dx + 0.5, dy + 0.5);
                    if (dist <= r) {
                        c = dist > r - 1.4 ? ringColor : inkColor;
                    }
                }
                if (c != segColor) {
                    if (segColor != 0) {
                        g.fill(cx + segStart, cy + dy, cx + dx, cy + dy + 1, segColor);
                    }
                    segStart = dx;
                    segColor = c;
                }
            }
        }
        int x0 = Math.round(cx - icon / 2.0F);
        int y0 = Math.round(cy - icon / 2.0F);
        g.blit(RenderPipelines.GUI_TEXTURED, RECAST_ICON, x0, y0, 0.0F, 0.0F, icon, icon, RECAST_TEXTURE_SIZE, RECAST_TEXTURE_SIZE, RECAST_TEXTURE_SIZE, RECAST_TEXTURE_SIZE, argb(WHITE, alpha));
        Palette pal = Palette.of(QuincyHudColors.reiatsuRgb(p));
        int n = ExplodeAmmoClientState.midnightReleasesTotal();
        int left = ExplodeAmmoClientState.midnightReleasesLeft();
        int pip = 5;
        int gap = 2;
        // Pips are 5 px wide with 2 px gaps, so n = 3 gives a span of 19 that is centred in width.
        // Pips with an index below left use the palette's light colour and the others dull grey,
        // each on a slightly larger dark backing. With n = 0 the loop draws nothing.
        int span = n * pip + (n - 1) * gap;
        int px = x + Math.round(width / 2.0F - span / 2.0F);
        for (int i = 0; i < n; i++) {
            boolean filled = i < left;
            fill(g, px + i * (pip + gap) - 1, bottom - 11, pip + gap, 4, argb(INK, 0.8F));
            fill(g, px + i * (pip + gap), bottom - 10, pip, 2, filled ? argb(pal.light, 1.0F) : argb(new int[]{60, 62, 72}, 0.9F));
        }
    }

    public static void renderWidget(GuiGraphicsExtractor g, Font font, LocalPlayer p, int x, int top, int bottom, float partialTick) {
        long now = Util.getMillis();
        Palette pal = Palette.of(QuincyHudColors.reiatsuRgb(p));
        Anim a = Anim.at(now);
        // A fail event younger than 220 ms shakes the gauge sideways by up to 1.4 px scaled by its
        // remaining strength. For example strength 0.5 gives a peak of 0.7, which rounds to at
        // most 1 px.
        int shake = a.fail > 0.0F ? (int) Math.round(Math.sin(now / 18.0) * 1.4 * a.fail) : 0;
        // The push and pop sit in try/finally so the pose matrix is restored even if drawing
        // throws.
        g.pose().pushMatrix();
        try {
            if (shake != 0) {
                g.pose().translate(shake, 0.0F);
            }
            orbGauge(g, font, p, pal, a, now, x, top, bottom, partialTick);
        } finally {
            g.pose().popMatrix();
        }
    }

    private static void orbGauge(GuiGraphicsExtractor g, Font font, LocalPlayer p, Palette pal, Anim a, long now, int x, int top, int bottom, float partialTick) {
        int ammo = ExplodeAmmoClientState.count();
        boolean voll = vollstandig(p);
        // Before any server data arrives the maximum falls back to 65 when vollstandig and 30
        // otherwise; ammo is then capped to it.
        int max = ExplodeAmmoClientState.received() ? ExplodeAmmoClientState.max() : (voll ? 65 : 30);
        ammo = Math.min(ammo, max);
        float reloadLeft = ExplodeAmmoClientState.reloadLeft(partialTick);
        boolean reloading = ExplodeAmmoClientState.received() && reloadLeft > 0.0F;
        // Fraction of the reload already done: with reloadTotal 100 and reloadLeft 25 it is 0.75.
        // When not reloading it is 1.
        float progress = reloading ? 1.0F - reloadLeft / (float) ExplodeAmmoClientState.reloadTotal() : 1.0F;
        int orbTop = top + INSET;
        int orbBottom = bottom - INSET;
        // x marks the right edge: the 29 px gauge ends at x + 1, so its centre is at x - 13.5.
        int rightGap = x + 1;
        int W = 29;
        int left = rightGap - W;
        float cx = left + W / 2.0F;
        // At 8 or fewer bombs outside a reload, the count turns WARN and the body ring and bomb
        // pulse.
        boolean low = !reloading && ammo <= 8;
        int[] count = low ? WARN : WHITE;
        float appearDy = 0.0F;
        // For 180 ms after a spend, the number fades from white to its normal colour and settles
        // from 1.5 px higher up.
        if (a.spend != null && a.spendAge < 180L) {
            float t = a.spendAge / 180.0F;
            count = mix(WHITE, count, t);
            appearDy = -1.5F * (1.0F - easeOut(t));
        }
        if (a.regen != null && a.regenAge < 260L) {
            count = mix(pal.pale, count, a.regenAge / 260.0F);
        }
        // A 1.2 Hz sine between 0 and 1 while low; bodyPulse then maps it to 0.5–1 and stays 0
        // otherwise.
        double breath = low ? 0.5 + 0.5 * Math.sin(now / 1000.0 * Math.PI * 2.0 * 1.2) : 1.0;
        int oc = Math.round(cx);
        // The orb centre is 14 px below orbTop. Rings are layered by radius: face 0–10.4, body
        // 10.4–11.5, reload track 11.5–13.5, rim 13.5–14.3. When vollstandig, a halo at 13.5–14.6
        // and a dark ring at 14.6–15.6 are drawn first, and the later rim paints over the halo's
        // inner part.
        int ocy = orbTop + 14;
        if (voll) {
            int halo = argb(pal.pale, 0.9F);
            int haloIn = argb(METAL_INK, 0.8F);
            band(g, oc, ocy, 13.5, 14.6, (ang, fx, fy, dist) -> halo);
            band(g, oc, ocy, 14.6, 15.6, (ang, fx, fy, dist) -> haloIn);
            // Each diagonal gets three pixels at offsets 10–12, with the outermost in the light
            // colour. The extra -1 on negative sides mirrors them around the grid point (oc, ocy),
            // which band also uses as the circle centre.
            int[][] corners = {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
            for (int[] cd : corners) {
                int ux = cd[0];
                int uy = cd[1];
                for (int i = 0; i < 3; i++) {
                    int spx = ocy + uy * (10 + i);
                    fill(g, oc + ux * (10 + i) - (ux < 0 ? 1 : 0), spx - (uy < 0 ? 1 : 0), 1, 1, argb(i == 2 ? pal.light : pal.pale, 1.0F));
                }
            }
        }
        int face = argb(METAL_INK, 0.78F);
        band(g, oc, ocy, 0.0, 10.4, (ang, fx, fy, dist) -> face);
        double bodyPulse = low && !reloading ? 0.5 + 0.5 * breath : 0.0;
        band(g, oc, ocy, 10.4, 11.5, (ang, fx, fy, dist) -> {
            // Light falls from the upper left: at fx = fy ≈ -7.8 the value is 0.5 + 15.6/22,
            // clamped to 1, and the lower right clamps to 0.
            double lit = clamp01(0.5 - (fx + fy) / 22.0);
            int[] rgb = mix(METAL_SHADE, METAL_LIT, (float) lit);
            if (bodyPulse > 0.0) {
                rgb = mix(rgb, WARN, (float) (0.35 + 0.4 * bodyPulse));
            }
            return argb(rgb, 1.0F);
        });
        int trackIn = argb(METAL_INK, 0.95F);
        int trackDim = argb(mix(METAL_INK, pal.dim, 0.6F), 0.95F);
        int trackFill = argb(pal.light, 1.0F);
        int trackHead = argb(pal.pale, 1.0F);
        // The track has 13 segments running clockwise from the top, and the last 16% of each
        // segment is a gap. Segment s is lit when s/13 < progress, and the head is segment
        // floor(progress × 13 - ε). At progress 0.5 that gives segments 0–6 lit with head 6. At
        // exactly 6/13 both epsilons make segment 5 the last lit segment and the head.
        int litTo = (int) Math.floor(progress * 13.0F - 1e-6F);
        band(g, oc, ocy, 11.5, 13.5, (ang, fx, fy, dist) -> {
            if (!reloading) {
                return trackIn;
            }
            double seg = ang * 13.0;
            if (seg - Math.floor(seg) > 0.84) {
                return trackIn;
            }
            int s = (int) Math.floor(seg);
            boolean on = s / 13.0 < progress - 1e-6;
            boolean head = on && s == litTo;
            return on ? (head ? trackHead : trackFill) : trackDim;
        });
        band(g, oc, ocy, 13.5, 14.3, (ang, fx, fy, dist) -> argb(mix(METAL_SHADE, METAL_MID, (float) clamp01(0.5 - (fx + fy) / 28.0)), 0.9F));
        // A regen flash decays over 420 ms; otherwise the refill strength is used. It is clamped
        // at 0, and the bomb is drawn grey during a reload.
        float bombFlash = a.regen != null ? 1.0F - a.regenAge / 420.0F : a.refill;
        drawReishiBomb(g, pal, oc, ocy + 0.5F, now, !reloading, Math.max(0.0F, bombFlash), (float) bodyPulse);
        float countScale = 0.75F;
        int countTop = ocy + 17;
        // During a reload this shows ticks left divided by 20 and rounded up, so 21 ticks shows 2.
        String num = reloading ? String.valueOf((int) Math.ceil(reloadLeft / 20.0F)) : String.valueOf(ammo);
        drawHeavyCount(g, font, num, cx, countTop + appearDy, countScale, reloading ? pal.pale : count);
        drawGhost(g, font, a, left - 2, countTop - 1, pal);
        // One track row holds 5 bombs when vollstandig and 3 otherwise, so max 30 gives 10 rows
        // and max 65 gives 13. The track runs from 12 px below the count to 3 px above orbBottom,
        // and nothing more is drawn if there is no height.
        int per = voll ? 5 : 3;
        int rows = (int) Math.ceil((double) max / per);
        int doseW = voll ? 6 : 4;
        int dx = Math.round(cx - doseW / 2.0F);
        int ty = countTop + 12;
        int botRail = orbBottom - 3;
        int trackH = botRail - ty;
        if (trackH <= 0) {
            return;
        }
        // Framing: vollstandig adds a pale outline and a dark gap, then comes a dark border and a
        // bevel lit on top, mid on the left, and shaded on the right and bottom.
        if (voll) {
            fill(g, dx - 5, ty - 5, doseW + 10, trackH + 10, argb(pal.pale, 0.85F));
            fill(g, dx - 4, ty - 4, doseW + 8, trackH + 8, argb(METAL_INK, 0.9F));
        }
        fill(g, dx - 3, ty - 3, doseW + 6, trackH + 6, argb(METAL_INK, 0.92F));
        fill(g, dx - 1, ty - 1, doseW + 2, 1, argb(METAL_LIT, 1.0F));
        fill(g, dx - 1, ty - 1, 1, trackH + 2, argb(METAL_MID, 1.0F));
        fill(g, dx + doseW, ty - 1, 1, trackH + 2, argb(METAL_SHADE, 1.0F));
        fill(g, dx - 1, ty + trackH, doseW + 2, 1, argb(METAL_SHADE, 1.0F));
        fill(g, dx, ty, doseW, trackH, argb(mix(METAL_INK, pal.dim, 0.5F), 1.0F));
        // Fractional pixel height of one row, used for the regen-row highlight and the dividers.
        double rowY = (double) trackH / rows;
        if (reloading) {
            // The filled part rises from the bottom by progress × trackH. A pixel is a dash where
            // (tx + py + scroll) mod 4 < 2, and scroll steps every 70 ms, so the diagonal stripes
            // crawl.
            int fillTop = Math.round(botRail - progress * trackH);
            long scroll = Math.floorDiv(now, 70L);
            int hat = argb(pal.core, 0.65F);
            int hatGap = argb(pal.dark, 0.85F);
            for (int py = fillTop; py < botRail; py++) {
                for (int tx = 0; tx < doseW; tx++) {
                    boolean dash = Math.floorMod(tx + py + scroll, 4L) < 2L;
                    fill(g, dx + tx, py, 1, 1, dash ? hat : hatGap);
                }
            }
            if (fillTop < botRail) {
                fill(g, dx, fillTop, doseW, 1, argb(pal.pale, (float) (0.6 + 0.4 * Math.sin(now / 90.0))));
            }
        } else {
            // Bomb b fills the slab between bombY(b + 1) and bombY(b); with max 30 and trackH 60
            // each slab is 2 px. A slab that rounds to zero height is skipped.
            int fillTop = (int) Math.round(bombY(ammo, max, botRail, trackH));
            for (int b = 0; b < ammo; b++) {
                int a0 = (int) Math.round(bombY(b + 1, max, botRail, trackH));
                int a1 = (int) Math.round(bombY(b, max, botRail, trackH));
                if (a1 <= a0) {
                    continue;
                }
                int[] rgb = pal.core;
                // The bomb that a regen just added (index to - 1) starts white and eases back to
                // the core colour over 420 ms.
                if (a.regen != null && b == a.regen.to() - 1) {
                    rgb = mix(WHITE, pal.core, easeOut(a.regenAge / 420.0F));
                }
                fill(g, dx, a0, doseW, a1 - a0, argb(rgb, 1.0F));
                fill(g, dx, a0, 1, a1 - a0, argb(mix(rgb, WHITE, 0.35F), 1.0F));
            }
            if (a.regen != null && a.regenAge < 420L) {
                // The whole row holding the new bomb gets a white wash fading over 420 ms, clipped
                // so it never reaches above the fill. For example to = 7 with 3 per row lights row
                // 2.
                int row = Math.floorDiv(a.regen.to() - 1, per);
                int y1 = (int) Math.round(botRail - row * rowY);
                int y0 = (int) Math.round(botRail - (row + 1) * rowY) + 1;
                int fy0 = Math.max(y0, fillTop);
                fill(g, dx, fy0, doseW, y1 - fy0 + 1, argb(WHITE, 0.5F * (1.0F - a.regenAge / 420.0F)));
            }
            int avail = botRail - fillTop;
            if (avail > 0) {
                // A soft band with a 5 px half-width sweeps up the fill every 1800 ms. It travels
                // avail + 10 px so it fully leaves the top, and pixels weaker than 0.04 are
                // skipped.
                double scanT = (now % 1800L) / 1800.0;
                double scanY = botRail - scanT * (avail + 10);
                for (int ty2 = fillTop; ty2 < botRail; ty2++) {
                    double s = clamp01(1.0 - Math.abs(ty2 - scanY) / 5.0) * 0.4;
                    if (s > 0.04) {
                        fill(g, dx, ty2, doseW, 1, argb(pal.pale, (float) s));
                    }
                }
                // Six sparkles each get their own period of 1400–1800 ms and a phase from hash,
                // and rise from the bottom of the fill to its top. Their column is re-hashed from
                // the cycle number so it changes every pass, and brightness peaks mid-rise.
                for (int i = 0; i < 6; i++) {
                    double period = 1400.0 + 400.0 * hash(i, 7.0);
                    double t0 = (now + hash(i, 3.0) * period) % period;
                    int fy = (int) Math.round(botRail - 1 - t0 / period * (avail - 1));
                    int fx2 = (int) Math.floor(hash(i, Math.floor((now + hash(i, 3.0) * period) / period)) * doseW);
                    if (fy < fillTop || fy >= botRail) {
                        continue;
                    }
                    fill(g, dx + fx2, fy, 1, 1, argb(WHITE, (float) (0.35 + 0.45 * Math.sin(t0 / period * Math.PI))));
                }
                double pulse = 0.5 + 0.5 * Math.sin(now / 160.0);
                fill(g, dx, fillTop, doseW, 1, argb(mix(pal.pale, WHITE, 0.5F), 1.0F));
                // The two glow lines above the fill edge are only drawn while they stay below the
                // track top ty.
                if (fillTop - 1 > ty) {
                    fill(g, dx, fillTop - 1, doseW, 1, argb(pal.light, (float) (0.25 + 0.30 * pulse)));
                }
                if (fillTop - 2 > ty) {
                    fill(g, dx + 1, fillTop - 2, doseW - 2, 1, argb(pal.light, (float) (0.12 + 0.15 * pulse)));
                }
            }
            if (a.spend != null && a.spendAge < 420L) {
                float t = a.spendAge / 420.0F;
                // The range loop only runs when from is larger than to, since more bombs map to a
                // smaller y. Each pixel's hash is rerolled every 40 ms and the pixel is skipped
                // when the hash is below t, so the emptied span dissolves over 420 ms; high-hash
                // pixels show as a white rim.
                int s0 = (int) Math.round(bombY(a.spend.from(), max, botRail, trackH));
                int s1 = (int) Math.round(bombY(a.spend.to(), max, botRail, trackH));
                long frameTick = a.spendAge / 40L;
                int rupt = argb(mix(pal.pale, pal.core, t), 0.85F);
                int rim = argb(WHITE, 0.95F);
                for (int py = s0; py < s1; py++) {
                    for (int tx = 0; tx < doseW; tx++) {
                        double h = hash(tx * 31 + py, frameTick);
                        if (h < t) {
                            continue;
                        }
                        fill(g, dx + tx, py, 1, 1, h > 0.75 ? rim : rupt);
                    }
                }
            }
        }
        int idx = argb(METAL_INK, 0.75F);
        // Row dividers are drawn last so they sit over the fill and every animation.
        for (int r = 1; r < rows; r++) {
            int dy = (int) Math.round(botRail - r * rowY);
            fill(g, dx, dy, doseW, 1, idx);
        }
    }

    private static double bombY(int bombs, int max, int botRail, int trackH) {
        // Gives the y of the top of a stack of bombs; max is floored at 1 so zero cannot divide.
        // For example botRail 100, trackH 60, max 30 and 15 bombs gives 70.
        return botRail - (double) bombs / Math.max(1, max) * trackH;
    }

    private static void drawReishiBomb(GuiGraphicsExtractor g, Palette pal, float cx, float cy, long now, boolean ready, float regenFlash, float lowPulse) {
        // The frame picks its column u, and the sprite is centred on (cx, cy) and raised 1 px.
        int frame = (int) (Math.floorDiv(now, (long) BOMB_FRAME_MS) % BOMB_FRAMES);
        int x = Math.round(cx - BOMB_SIZE / 2.0F);
        int y = Math.round(cy - BOMB_SIZE / 2.0F - 1.0F);
        float u = frame * BOMB_SIZE;
        // While reloading only the grey base row is drawn and the white overlay is skipped.
        if (!ready) {
            blitBomb(g, x, y, u, 0.0F, argb(GREY_BOMB, 0.9F));
            return;
        }
        int[] tint;
        // Tint priority runs regen flash, then low-ammo pulse, then plain core colour.
        if (regenFlash > 0.0F) {
            tint = mix(pal.core, pal.pale, regenFlash * 0.6F);
        } else if (lowPulse > 0.0F) {
            tint = mix(pal.core, WARN, lowPulse * 0.35F);
        } else {
            tint = pal.core;
        }
        blitBomb(g, x, y, u, 0.0F, argb(tint, 1.0F));
        blitBomb(g, x, y, u, BOMB_SIZE, argb(WHITE, Math.min(1.0F, 0.9F + 0.1F * regenFlash)));
    }

    private static void blitBomb(GuiGraphicsExtractor g, int x, int y, float u, float v, int argb4) {
        // Copies one 21 × 21 cell at (u, v) from the 168 × 42 sheet.
        g.blit(RenderPipelines.GUI_TEXTURED, REISHI_BOMB, x, y, u, v, BOMB_SIZE, BOMB_SIZE, BOMB_SIZE, BOMB_SIZE, BOMB_SHEET_W, BOMB_SHEET_H, argb4);
    }

    /**
     * The text is centred on cx and scaled by s2. It gets four soft copies 2 px out, then nine
     * black copies (all eight neighbours plus (1, 2) as a drop shadow), then the tinted text on
     * top.
     */
    private static void drawHeavyCount(GuiGraphicsExtractor g, Font font, String s, float cx, float topY, float s2, int[] tint) {
        float w = BleachHudFont.width(font, s) * s2;
        float nx = Math.round(cx - w / 2.0F);
        float ny = topY + 2.0F * s2;
        int soft = argb(SOFT_RING, 0.45F);
        for (int[] d : new int[][]{{-2, 0}, {2, 0}, {0, -2}, {0, 2}}) {
            BleachHudFont.draw(g, font, s, nx + d[0], ny + d[1], s2, soft);
        }
        int ring = argb(BLACK, 1.0F);
        for (int[] d : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}, {1, 2}}) {
            BleachHudFont.draw(g, font, s, nx + d[0], ny + d[1], s2, ring);
        }
        BleachHudFont.draw(g, font, s, nx, ny, s2, argb(tint, 1.0F));
    }

    private static void drawGhost(GuiGraphicsExtractor g, Font font, Anim a, int rx, int top, Palette pal) {
        // Only for a spend with n > 0 and at most 650 ms old: "-n" is drawn right-aligned to rx at
        // 0.42 scale, drifts up 6 px with easeOut and fades with alpha 1 - t².
        if (a.spend != null && a.spendAge <= 650L && a.spend.n() > 0) {
            float t = a.spendAge / 650.0F;
            String ghost = "-" + a.spend.n();
            float gs = 0.42F;
            float gw = BleachHudFont.width(font, ghost) * gs;
            float gx = Math.round(rx - gw);
            float dy = top - 6.0F * easeOut(t);
            BleachHudFont.draw(g, font, ghost, gx, dy, gs, argb(pal.light, 1.0F - t * t));
            return;
        }
    }

    @FunctionalInterface
    private interface Paint {

        /**
         * Returns the pixel colour given ang (0–1 clockwise from the top), the offset from the
         * centre and the distance; band treats 0 as no pixel, so 0 breaks a run.
         */
        int at(double ang, double dx, double dy, double dist);
    }

    // Fills the ring between the two radii, merging equal-coloured pixels of a row into one fill.
    private static void band(GuiGraphicsExtractor g, int ox, int oy, double inner, double outer, Paint paint) {
        // The centre is the grid point (ox, oy) and each pixel is tested at its centre (xx + 0.5,
        // yy + 0.5). A run is flushed whenever the colour changes, and the extra xx = extent
        // column always yields 0, which closes the last run.
        int extent = (int) Math.ceil(outer);
        for (int yy = -extent; yy < extent; yy++) {
            int segStart = 0;
            int segColor = 0;
            for (int xx = -extent; xx <= extent; xx++) {
                int c = 0;
                if (xx < extent) {
                    double dx = xx + 0.5;
                    double dy = yy + 0.5;
                    double dist = Math.hypot(dx, dy);
                    if (dist >= inner && dist <= outer) {
                        double ang = ((Math.atan2(dx, -dy) / (Math.PI * 2)) + 1.0) % 1.0;
                        c = paint.at(ang, dx, dy, dist);
                    }
                }
                if (c != segColor) {
                    if (segColor != 0) {
                        g.fill(ox + segStart, oy + yy, ox + xx, oy + yy + 1, segColor);
                    }
                    segStart = xx;
                    segColor = c;
                }
            }
        }
    }

    private static void fill(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        // Takes width and height rather than corners, and skips empty sizes and fully transparent
        // colours.
        if (w <= 0 || h <= 0 || argb >>> 24 == 0) {
            return;
        }
        g.fill(x, y, x + w, y + h, argb);
    }

    // Deterministic pseudo-random value in [0, 1).
    private static double hash(double a, double b) {
        // The same inputs always give the same value: the fractional part of a scaled sine.
        double x = a * 1.731 + 0.37;
        double y = b * 2.113 + 0.91;
        double v = Math.sin(x * 12.9898 + y * 78.233) * 43758.5453;
        return v - Math.floor(v);
    }

    static int[] mix(int[] a, int[] b, float t) {
        // Per-channel linear blend from a (t = 0) to b (t = 1), rounded into a new array; t is not
        // clamped.
        return new int[]{Math.round(a[0] + (b[0] - a[0]) * t), Math.round(a[1] + (b[1] - a[1]) * t), Math.round(a[2] + (b[2] - a[2]) * t)};
    }

    static int argb(int[] rgb, float alpha) {
        // Alpha 0–1 maps to a clamped 0–255 and each channel is clamped, so argb(WHITE, 0.5F)
        // gives 0x80FFFFFF.
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255.0F)));
        return (a << 24) | (clamp255(rgb[0]) << 16) | (clamp255(rgb[1]) << 8) | clamp255(rgb[2]);
    }

    private static int clamp255(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static double clamp01(double t) {
        return t < 0.0 ? 0.0 : (t > 1.0 ? 1.0 : t);
    }

    private static float easeOut(float t) {
        // Cubic ease-out on a clamped t: 0.5 maps to 0.875.
        float c = Math.max(0.0F, Math.min(1.0F, t));
        return 1.0F - (float) Math.pow(1.0F - c, 3.0);
    }

    record Palette(int[] core, int[] light, int[] pale, int[] dark, int[] deep, int[] dim) {

        static Palette of(int[] c) {
            // light is 45% of the way to white and pale 75%, dark is half the colour, deep is 20%
            // plus 6, and dim is a fixed grey. For example c = {100, 0, 200} gives light {170,
            // 115, 225}.
            return new Palette(c, mix(c, WHITE, 0.45F), mix(c, WHITE, 0.75F), new int[]{Math.round(c[0] * 0.5F), Math.round(c[1] * 0.5F), Math.round(c[2] * 0.5F)}, new int[]{Math.round(c[0] * 0.2F + 6.0F), Math.round(c[1] * 0.2F + 6.0F), Math.round(c[2] * 0.2F + 6.0F)}, new int[]{44, 46, 56});
        }
    }

    /**
     * One per frame: the latest spend, regen, fail and refill events, fetched with windows of 700,
     * 420, 220 and 500 ms. Ages are in milliseconds, and fail and refill strengths fall linearly
     * from 1 at the event to 0 at the end of their window.
     */
    private static final class Anim {

        ExplodeAmmoClientState.Event spend;

        long spendAge;

        ExplodeAmmoClientState.Event regen;

        long regenAge;

        float fail;

        float refill;

        static Anim at(long now) {
            Anim a = new Anim();
            a.spend = ExplodeAmmoClientState.latest(ExplodeAmmoClientState.Kind.SPEND, now, 700L);
            a.spendAge = a.spend == null ? 0L : now - a.spend.at();
            a.regen = ExplodeAmmoClientState.latest(ExplodeAmmoClientState.Kind.REGEN, now, 420L);
            a.regenAge = a.regen == null ? 0L : now - a.regen.at();
            ExplodeAmmoClientState.Event failE = ExplodeAmmoClientState.latest(ExplodeAmmoClientState.Kind.FAIL, now, 220L);
            a.fail = failE == null ? 0.0F : 1.0F - (now - failE.at()) / 220.0F;
            ExplodeAmmoClientState.Event refillE = ExplodeAmmoClientState.latest(ExplodeAmmoClientState.Kind.REFILL, now, 500L);
            a.refill = refillE == null ? 0.0F : 1.0F - (now - refillE.at()) / 500.0F;
            return a;
        }
    }
}

/*
 * Paints three timed reveal scenes (a field of planted swords, an orb in a spinning cage ringed by
 * weapon slots, and a chalice filled drop by drop), chosen by name in paint. Each frame is
 * computed from the time t and the roll alone: roll.tickAt and roll.tickTime place each tick's
 * event, a lock stage begins at 5.8 s, and the release starts at 6.45 s, when the roll's entry,
 * its weapon and its release layers take over. The still flag freezes the motion terms so one
 * fixed frame can be drawn. The sword layout is the only state kept between calls; it is cached in
 * FIELDS under a key built from the roll. The cage geometry is built once in the static
 * initialiser.
 */
package net.mcreator.bleachcraft.client.elementroll;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.DoubleSupplier;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;

import net.mcreator.bleachcraft.client.clanroll.ClanRollArt;
import net.mcreator.bleachcraft.client.clanroll.ClanRollPortals;
import net.mcreator.bleachcraft.client.clanroll.Texels;

/**
 * The three heavy element scenes: Zangetsu, Hōgyoku, and the Chalice.
 *
 * - ZANGETSU: a field of planted swords rises; a pointer hops through the
 *   strip's swords, each one lighting up and breaking; the real sword is
 *   picked from the field, and on the release it flies to the centre.
 *
 * - HŌGYOKU: an orb inside a rotating cage, with a perspective ring of
 *   weapons around it; a bolt strikes each slot in turn, the landed weapon
 *   is swallowed by the orb, and the orb gives way to the release.
 *
 * - CHALICE: a drop of wine falls from a thread into a chalice on every tick,
 *   the wine shows the current entry's letter, then the wine floods the
 *   screen and the release card follows.
 */
public final class ElementRollScenes {

    /**
     * Not instantiable; every member is static.
     */
    private ElementRollScenes() {
    }

    /** Paints the heavy scene for time {@code t}. */
    public static void paint(String scene, Texels L, double t, ElementRollKit.Roll roll, boolean still) {
        // The name must match exactly, e.g. "hogyoku" without the accent; any other name leaves L
        // untouched.
        switch (scene) {
            case "zangetsu" -> paintZangetsu(L, t, roll, still);
            case "hogyoku" -> paintHogyoku(L, t, roll, still);
            case "chalice" -> paintChaliceScene(L, t, roll, still);
            default -> {
            }
        }
    }

    /**
     * Should the weapon sprites be horizontally mirrored at time {@code t}?
     * Only entries with the "flip" motif, and only briefly after the release.
     */
    public static boolean flippedAt(ElementRollKit.Roll roll, double t, boolean still) {
        // Both ends of the window are open, so t = 6.65 and t = 7.05 return false. That is 0.20 to
        // 0.60 s after the 6.45 s release, and still frames are never mirrored.
        return !still && roll.entry.motif().equals("flip") && t > 6.65 && t < 7.05;
    }

    /** A Hōgyoku orb drawn on its own, without the rest of the scene. */
    public static void paintHogyokuAt(Texels L, double cx, double cy, double r, double t) {
        // A zero flare and a null flare colour keep the halo at its base blue and leave the core
        // untinted, while t still drives the swirl and the cage rotation.
        paintOrb(L, cx, cy, r, 0.0, null, t);
    }

    // ---------- preload ----------
    /** Preloads every pool weapon that has a model, plus the wolf when it is in the pool. */
    public static void preload(List<ElementRollData.Entry> pool) {
        // An id that appears several times in the pool is added once per occurrence.
        java.util.List<String> ids = new java.util.ArrayList<>();
        boolean wolf = false;
        for (ElementRollData.Entry e : pool) {
            if (ElementRollModels.hasWeapon(e.id())) ids.add(e.id());
            if (e.id().equals("los_lobos")) wolf = true;
        }
        // Runs only when an entry with id los_lobos is present; the returned sprite is not used
        // here.
        if (wolf) ElementRollModels.creature("wolf", 8, 90, "running", 0, null);
        ElementRollModels.preload(ids);
    }

    // ---------- math helpers ----------
    private static double sin(double v) {
        // StrictMath gives bit-identical results on every platform, so the same roll and t produce
        // the same pixels everywhere.
        return StrictMath.sin(v);
    }

    private static double cos(double v) {
        return StrictMath.cos(v);
    }

    private static double atan2(double y, double x) {
        return StrictMath.atan2(y, x);
    }

    private static double threshold(double x, double y) {
        // Used below as a per-pixel cutoff: a pixel is filled only when this value falls under a
        // limit that grows row by row, which gives a stipple that thickens further down.
        return ClanRollArt.threshold(x, y);
    }

    private static int[] rgb(int r, int g, int b) {
        return new int[]{r, g, b};
    }

    private static Texels weapon(String id, double h, double yaw, double tilt,
            boolean ink, int[] rim, double flash) {
        return ElementRollModels.weapon(id, h, yaw, tilt, ink, rim, flash);
    }

    /** Blits a sprite clipped below {@code clipBottom}. */
    private static void blitClip(Texels L, Texels s, double x, double y,
            double clipBottom, int[] toward, double k) {
        // Passes alpha 1 and an unbounded top, so only the rows below clipBottom are cut; toward
        // and k are handed on unchanged.
        ElementRollKit.blit(L, s, x, y, 1.0,
                Double.NEGATIVE_INFINITY, clipBottom, toward, k);
    }

    /** Scaled, compensated 3-D length. */
    private static double hypot3(double a, double b, double c) {
        // Dividing by the largest magnitude keeps every square at most 1, so large inputs cannot
        // overflow and tiny ones are not lost. The running compensation (Kahan summation) carries
        // each addition's rounding error into the next. Example: hypot3(1, 1, 1 + √2) scales by
        // 2.414 to (0.414, 0.414, 1), sums 1.343 and returns sqrt(1.343) × 2.414 ≈ 2.798.
        double[] v = {StrictMath.abs(a), StrictMath.abs(b), StrictMath.abs(c)};
        double max = StrictMath.max(v[0], StrictMath.max(v[1], v[2]));
        // An all-zero input returns at once, which also avoids the 0 / 0 division below.
        if (max == 0.0) return 0.0;
        double sum = 0.0, compensation = 0.0;
        for (double x : v) {
            double n = x / max;
            double summand = n * n - compensation;
            double preliminary = sum + summand;
            compensation = (preliminary - sum) - summand;
            sum = preliminary;
        }
        return StrictMath.sqrt(sum) * max;
    }

    // ============================================================
    //  ZANGETSU — the sword field
    // ============================================================

    private static final int[] TILTS = {-9, -6, -3, 0, 3, 6, 9};

    /** One planted sword of the field. {@code real} marks the one true swing. */
    private static final class Sword {
        /**
         * Not final: fieldOf overwrites it with the wanted strip entry when the sword becomes a
         * hop, or with the roll's entry for the real sword.
         */
        String id;
        final double x, y, h, tilt, riseAt;
        /**
         * Row index 0–3 in the ranks table. Rank 0 is never a hop, and it is the real sword only
         * in the fallback where no other sword qualifies.
         */
        final int rank;
        boolean real;
        /**
         * The strip index whose tick reaches this sword; it stays null for swords never visited.
         * The real sword always gets roll.N - 1.
         */
        Integer hit;

        Sword(String id, double x, double y, double h, int rank, double tilt, double riseAt) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.h = h;
            this.rank = rank;
            this.tilt = tilt;
            this.riseAt = riseAt;
        }
    }

    /** The sword field: the fixed population, the real swing, and the hop order. */
    private record Field(List<Sword> swords, List<Sword> hops, Sword real) {
    }

    /**
     * Insertion-ordered cache of built fields, keyed by the string from fieldOf. Once it holds 16
     * entries it is emptied completely before the next one is stored.
     */
    private static final Map<String, Field> FIELDS = new LinkedHashMap<>();

    private static Field fieldOf(ElementRollKit.Roll roll) {
        // The cache key covers the seed, the entry, the resolution, the strip
        // length and the pool contents.
        StringBuilder key = new StringBuilder()
                .append(roll.seed).append('|').append(roll.entry.id())
                .append('|').append(ElementRollKit.SW).append('|')
                .append(ElementRollKit.SH).append('|').append(roll.N);
        // Pool ids are appended in order, so the same pool in a different order builds a separate
        // field.
        for (ElementRollData.Entry e : roll.pool) key.append('|').append(e.id());
        String k0 = key.toString();
        Field cached = FIELDS.get(k0);
        if (cached != null) return cached;
        // Every draw below comes from this one generator, seeded only from the roll seed mixed
        // with a constant, so the whole layout repeats exactly for the same roll. The order of the
        // draws matters: adding a draw would shift every later value.
        DoubleSupplier rnd = ElementRollKit.mulberry32((int) roll.seed ^ 0x5f3759df);
        List<String> ids = new ArrayList<>();
        for (ElementRollData.Entry e : roll.pool) ids.add(e.id());
        List<Sword> swords = new ArrayList<>();
        // sword counts per rank scale with the screen width
        double wide = ElementRollKit.SW / ElementRollKit.S(232.0);
        // Each row is {Y input, SPR height input, base count}; later rows use larger Y and height
        // inputs and fewer swords. The count is the base times wide, rounded: wide = 1 gives 13 +
        // 10 + 8 + 6 = 37 swords, and wide = 2 gives 74.
        double[][] ranks = {{88, 20, 13}, {97, 26, 10}, {110, 34, 8}, {126, 42, 6}};
        // A random starting offset into the pool ids. The swords then take ids round-robin from
        // it, so each id's count differs from the others' by at most one.
        int deal = (int) Math.floor(rnd.getAsDouble() * ids.size());
        for (int ri = 0; ri < ranks.length; ri++) {
            double[] r = ranks[ri];
            int n = (int) ElementRollKit.jsRound(r[2] * wide);
            for (int i = 0; i < n; i++) {
                // Sword i sits in the middle of the i-th of n equal columns, jittered by up to a
                // quarter column either way. With n = 10 and SW = 400, sword 3 lands at 140 ± 10.
                double x = (i + 0.5) / n * ElementRollKit.SW
                        + (rnd.getAsDouble() - 0.5) * (ElementRollKit.SW / (double) n) * 0.5;
                String id = ids.get(deal++ % ids.size());
                double y = ElementRollKit.Y(r[0]) + ElementRollKit.jsRound((rnd.getAsDouble() - 0.5) * ElementRollKit.S(3));
                int h = ElementRollKit.SPR(r[1]);
                double tilt = TILTS[(int) Math.floor(rnd.getAsDouble() * TILTS.length)];
                // The rise starts at 0.95 s in the middle and 1.45 s at the edges, plus 0.06 s per
                // rank and up to 0.10 s of jitter. A rank-2 sword at the edge therefore starts
                // between 1.57 and 1.67 s.
                double riseAt = 0.95 + Math.abs(x - ElementRollKit.SW / 2.0) / (ElementRollKit.SW / 2.0)
                        * 0.5 + ri * 0.06 + rnd.getAsDouble() * 0.10;
                swords.add(new Sword(id, x, y, h, ri, tilt, riseAt));
            }
        }
        // the real swing: never a rank-0 sword, never at the very edges
        List<Sword> candidates = new ArrayList<>();
        for (Sword s : swords) {
            if (s.rank >= 1 && s.x > ElementRollKit.SW * 0.08 && s.x < ElementRollKit.SW * 0.92) candidates.add(s);
        }
        // Fallback when no sword passes the filter, for example when only rank 0 rounds to a
        // non-zero count; then any sword can be the real one.
        if (candidates.isEmpty()) candidates.addAll(swords);
        Sword real = candidates.get((int) Math.floor(rnd.getAsDouble() * candidates.size()));
        real.real = true;
        // The real sword shows the roll's entry whatever id it was dealt.
        real.id = roll.entry.id();
        // the hop order: down the strip, then the real — never touching it until the last
        List<Sword> hops = new ArrayList<>();
        double lastX = ElementRollKit.SW / 2.0;
        // For each strip index below roll.N - 1 the search prefers an unvisited, non-real, rank ≥
        // 1 sword that already carries the wanted id and lies more than S(20) from the previous
        // hop. Failing that it takes any such sword with that id, then any unvisited one, and
        // relabels the pick. The first hop measures its distance from the middle column.
        for (int k = 0; k < roll.N - 1; k++) {
            String want = roll.strip.get(k).id();
            List<Sword> free = new ArrayList<>();
            // free is rebuilt on each step, and setting hit on each pick makes it drop out, so no
            // sword is used twice.
            for (Sword s : swords) if (!s.real && s.rank >= 1 && s.hit == null) free.add(s);
            List<Sword> of = new ArrayList<>();
            for (Sword s : free) if (s.id.equals(want)) of.add(s);
            List<Sword> far = new ArrayList<>();
            for (Sword s : of) if (Math.abs(s.x - lastX) > ElementRollKit.S(20)) far.add(s);
            List<Sword> list = !far.isEmpty() ? far : (!of.isEmpty() ? of : free);
            // When the candidates run out the loop stops early, so hops can hold fewer than roll.N
            // - 1 swords before the real one; the pointer code clamps its index for this.
            if (list.isEmpty()) break;
            Sword pick = list.get((int) Math.floor(rnd.getAsDouble() * list.size()));
            pick.id = want;
            pick.hit = k;
            lastX = pick.x;
            hops.add(pick);
        }
        // The real sword is always the last hop. Its hit is the final strip index, which matches
        // the found test in paintZangetsu.
        real.hit = roll.N - 1;
        hops.add(real);
        // Sorting by y sets the paint order: swords with smaller y are drawn first and later ones
        // overlap them. hops is a separate list and keeps its own order.
        swords.sort(Comparator.comparingDouble(s -> s.y));
        Field out = new Field(swords, hops, real);
        if (FIELDS.size() >= 16) FIELDS.clear();
        FIELDS.put(k0, out);
        return out;
    }

    /** The old man's silhouette, coat and hair waving, with glowing eyes. */
    private static void paintOldMan(Texels L, double t, double a, double crouch) {
        // Figure geometry in raw units: base moves down 3 at full crouch, top sits 38 above base,
        // and fx = 116 is the centre column handed to poly and, through X, to the eyes.
        double base = 86 + crouch * 3, top = base - 38, fx = 116;
        // Each point sways by up to ±1.6 units, with a phase step of 1.3 rad between neighbours so
        // the hem ripples. The t = 0 passed for still frames gives a fixed shape.
        IntToDoubleFunction wave = i -> sin(t * 4 + i * 1.3) * 1.6;
        List<double[]> coatPts = new ArrayList<>();
        coatPts.add(new double[]{fx - 6, top + 10});
        coatPts.add(new double[]{fx + 6, top + 10});
        coatPts.add(new double[]{fx + 10, top + 22});
        // Nine hem points run from fx + 15 to fx − 15 in steps of 3.75, and the odd ones sit 4
        // units higher for a ragged edge.
        for (int i = 0; i <= 8; i++) {
            coatPts.add(new double[]{fx + 15 - i * 3.75 + wave.applyAsDouble(i), base - (i % 2 != 0 ? 4 : 0)});
        }
        coatPts.add(new double[]{fx - 11, top + 22});
        double[][] coat = ElementRollKit.poly(coatPts.toArray(new double[0][]));
        double[][] hair = ElementRollKit.poly(new double[][]{
                {fx - 5, top + 1}, {fx + 4, top}, {fx + 9 + wave.applyAsDouble(2), top + 5},
                {fx + 13 + wave.applyAsDouble(3), top + 15}, {fx + 6, top + 14},
                {fx - 6, top + 12}, {fx - 7, top + 5}});
        // The fourth polygon is added only while crouch exceeds 0.05.
        double[][][] polys = crouch > 0.05 ? new double[][][]{coat, hair, ElementRollKit.poly(new double[][]{
                {fx - 8, top + 14}, {fx - 5, top + 16}, {fx - 10, base + 1}, {fx - 13, base}})}
                : new double[][][]{coat, hair};
        ElementRollKit.silhouette(L, polys, ElementRollKit.REI_BRIGHT, a);
        // the eyes
        ElementRollKit.glow(L, ElementRollKit.X(fx - 2), ElementRollKit.Y(top + 6), ElementRollKit.S(1.5), rgb(255, 150, 60), a);
        ElementRollKit.glow(L, ElementRollKit.X(fx + 1), ElementRollKit.Y(top + 6), ElementRollKit.S(1.5), rgb(255, 150, 60), a);
    }

    private static void paintZangetsu(Texels L, double t, ElementRollKit.Roll roll, boolean still) {
        Field f = fieldOf(roll);
        ElementRollData.Entry entry = roll.entry;
        // the broken floor
        double floor = ElementRollKit.Y(84);
        // k runs from 0 at the floor line toward 1 at the last row. Both the fill cutoff (0.02 →
        // 0.14) and the blend toward SILVER_DIM (up to 0.6) grow with it.
        for (int y = (int) Math.floor(floor); y < ElementRollKit.SH; y++) {
            double k = (y - floor) / (ElementRollKit.SH - floor);
            for (int x = 0; x < ElementRollKit.SW; x++) {
                if (threshold(x, y) < 0.02 + k * 0.12) {
                    L.set(x, y, ElementRollKit.mix(rgb(70, 76, 98), ElementRollKit.SILVER_DIM, k * 0.6));
                }
            }
        }
        // the old man fades out from the lock at 5.8s
        double lockU = ElementRollKit.clamp01((t - 5.8) / 0.45);
        // crouch in over 0.55 → 0.75s, back up over 1.25 → 1.55s
        double crouch = ElementRollKit.clamp01((t - 0.55) / 0.2)
                * (1 - ElementRollKit.clamp01((t - 1.25) / 0.3));
        // Still frames pass t = 0 so the sway freezes, but the fade and the crouch are still taken
        // from the real t.
        paintOldMan(L, still ? 0 : t, 1 - lockU, crouch);
        // THE SHOCKWAVE: one expanding ring along the ground (0.85 → 1.75s)
        double shock = t - 0.85;
        if (shock > 0 && shock < 0.9) {
            // rx grows with ease-out from S(6) to S(6) + 0.65·SW. The vertical radius is only 0.12
            // of rx, which flattens the ring, and its strength falls from 0.9 to 0 over the 0.9 s.
            double rx = ElementRollKit.S(6) + ElementRollKit.SW * 0.65 * ElementRollKit.easeOut(shock / 0.9);
            for (int k = 0; k < 400; k++) {
                double a = k / 400.0 * Math.PI * 2.0;
                L.dot(ElementRollKit.SW / 2.0 + cos(a) * rx, ElementRollKit.Y(88) + sin(a) * rx * 0.12,
                        ElementRollKit.REI_BRIGHT, (1 - shock / 0.9) * 0.9, 4);
            }
        }
        // the swing + the field
        int tick = roll.tickAt(t);
        Sword r = f.real();
        double since = t - 6.45;
        // the real sword lights up once the last tick is reached
        boolean found = t >= roll.tickTime(roll.N - 1);
        for (Sword s : f.swords()) {
            // The real sword skips the generic path. Before the release paintPlanted draws it, and
            // after 6.45 s only the release block does.
            if (s.real) {
                // the real sword stays planted until the release
                if (since <= 0) paintPlanted(L, t, r, entry, found);
                continue;
            }
            double rise = ElementRollKit.clamp01((t - s.riseAt) / 0.30);
            rise = rise <= 0 ? 0 : ElementRollKit.easeOut(rise);
            // Sinking begins at 5.84 s in the middle and up to 0.3 s later at the edges, and it
            // undoes the rise over 0.30 s, so the field withdraws from the centre outward around
            // the lock.
            double sinkAt = 5.84 + Math.abs(s.x - ElementRollKit.SW / 2.0) / (ElementRollKit.SW / 2.0) * 0.3;
            rise *= 1 - ElementRollKit.easeIn(ElementRollKit.clamp01((t - sinkAt) / 0.30));
            // Swords not yet risen or fully sunk are skipped, together with their break pieces.
            if (rise <= 0) continue;
            // Unvisited swords get an infinite hit time, so they never light or break.
            double hitAt = s.hit != null ? roll.tickTime(s.hit) : Double.POSITIVE_INFINITY;
            double breakAt = hitAt + 0.30;
            double top = s.y - s.h * 0.80 * rise;
            // A broken sword shows only its falling pieces, for 0.6 s from hitAt + 0.30, and never
            // its intact sprite again.
            if (t >= breakAt) {
                double gone = t - breakAt;
                if (gone < 0.6) {
                    ElementRollData.Entry e = roll.strip.get(s.hit);
                    // the broken pieces falling
                    for (int k = 0; k < 24; k++) {
                        // The hash keys are tied to hit, so each piece's spread and drift are
                        // fixed per sword and agree from frame to frame. y adds an S(70)·gone²
                        // fall minus a small S(10)·gone lift, and two of every three pieces take
                        // the entry colour.
                        double x = s.x + (ElementRollKit.hash(k, s.hit * 5 + 1) - 0.5) * s.h * 0.25
                                + (ElementRollKit.hash(k, s.hit * 5 + 2) - 0.5) * ElementRollKit.S(50) * gone;
                        double y = top + (k / 24.0) * (s.y - top) + ElementRollKit.S(70) * gone * gone
                                - ElementRollKit.S(10) * gone;
                        L.dot(x, y, (k % 3 != 0) ? e.colour() : ElementRollKit.WHITE, 1 - gone / 0.6, 4);
                    }
                }
                continue;
            }
            // A sword is lit only in the 0.30 s between hitAt and breakAt. e is null otherwise,
            // and it is read only when lit.
            boolean lit = t >= hitAt;
            ElementRollData.Entry e = lit ? roll.strip.get(s.hit) : null;
            if (lit) {
                double u = ElementRollKit.clamp01((t - hitAt) / 0.30);
                ElementRollKit.glow(L, s.x, s.y - s.h * 0.40, s.h * 0.8, e.colour(), 0.95 - u * 0.3, 1.2);
                // the mark ring at r = h*0.48
                ElementRollKit.dotRing(L, s.x, s.y - s.h * 0.40, s.h * 0.48, e.colour(), 0.85, t, 1.2);
            }
            Texels sprite = lit
                    ? weapon(s.id, s.h, 0, s.tilt, false, ElementRollKit.rimOf(e), 0)
                    : weapon(s.id, s.h, 0, s.tilt, true,
                    (s.rank >= 2) ? ElementRollKit.REI_BRIGHT : ElementRollKit.REI, 0);
            // Rows below s.y are cut, which hides the buried part as it rises. For the first 0.08
            // s after the hit the sprite gets WHITE as its toward colour, with k = 0.7.
            blitClip(L, sprite, s.x - s.h / 2.0, top, s.y, lit && t - hitAt < 0.08 ? ElementRollKit.WHITE : null, 0.7);
            // the motif flare, until the sword breaks
            if (lit) ElementRollKit.paintMotif(L, e, 0.15 + (t - hitAt) * 2, s.x, s.y - s.h * 0.40, still, 0.4);
            // the rise dust
            if (t > s.riseAt && t < s.riseAt + 0.45) {
                // Six dots spaced S(2.4) apart spread wider and climb as u runs over 0.45 s,
                // fading to nothing.
                double u = (t - s.riseAt) / 0.45;
                for (int k = 0; k < 6; k++) {
                    L.dot(s.x + (k - 2.5) * ElementRollKit.S(2.4) * (0.6 + u),
                            s.y - 1 - ElementRollKit.S(u * 4 * ElementRollKit.hash(k, 31)), ElementRollKit.SILVER, 1 - u, 4);
                }
            }
        }
        // a vertical beam of light over the real sword (5.9 → 6.85s)
        if (t > 5.8 + 0.1 && since < 0.40) {
            // Before the release u ramps up over 0.30 s; after it, the factor 1 − since/0.40
            // shrinks the beam to zero. The width is S(1 + 6u), and pixels within 35% of the
            // half-width are white, the rest entry-coloured with alpha falling toward the edges.
            double u = ElementRollKit.clamp01((t - 5.8 - 0.1) / 0.30) * (since > 0 ? 1 - since / 0.40 : 1);
            double w = ElementRollKit.S(1 + 6 * u);
            // The beam covers each row from the top down to the real sword's base.
            for (int y = 0; y < r.y; y++) {
                for (int x = (int) Math.floor(r.x - w); x <= r.x + w; x++) {
                    double d = Math.abs(x + 0.5 - r.x) / (w + 0.5);
                    L.dot(x, y, (d < 0.35) ? ElementRollKit.WHITE : entry.colour(), 0.85 * (1 - d * 0.6) * u, 4);
                }
            }
        }
        // THE RELEASE — the real sword flies to the centre
        if (since > 0) {
            double H = ElementRollKit.SPR(124);
            // fly eases the sword from its planted mid-height (r.y − 0.4·r.h) to the centre at
            // Y(64) within 0.35 s; still frames jump straight to the end.
            double fly = still ? 1 : ElementRollKit.easeOut(ElementRollKit.clamp01(since / 0.35));
            double mx = r.x + (ElementRollKit.SW / 2.0 - r.x) * fly;
            double cy = r.y - r.h * 0.4 + (ElementRollKit.Y(64) - (r.y - r.h * 0.4)) * fly;
            ElementRollKit.paintBurst(L, entry.rarity(), since, ElementRollKit.SW / 2.0, ElementRollKit.Y(64), still);
            if (!still) ClanRollPortals.paintFocusLines(L, ElementRollKit.SW / 2.0, ElementRollKit.Y(64), ElementRollKit.S(44),
                    0.4 * ElementRollKit.clamp01(1 - (since - 0.30) / 1.4), ElementRollKit.rarityTone(entry.rarity()).light(), t, 90);
            ElementRollKit.dotRing(L, ElementRollKit.SW / 2.0, ElementRollKit.Y(64), ElementRollKit.S(48), entry.colour(), 0.7, t);
            // The back release layer is painted before the weapon and the front one after it; the
            // front layer also receives the same clipBottom.
            ElementRollReleases.paintRelease(L, entry, since, ElementRollKit.SW / 2.0, ElementRollKit.Y(64), t, still, "back", Double.NaN);
            // The yaw starts at 300 and eases to 0 between 0.15 and 1.05 s after the release.
            double yaw = still ? 0 : (1 - ElementRollKit.easeOut(ElementRollKit.clamp01((since - 0.15) / 0.9))) * 300;
            // Only for senbonzakura: from 0.9 s after the release the clip line climbs by up to
            // 0.8·H over 0.7 s, so at the end only the top fifth of the blade remains. Still
            // frames show that final state.
            double scatter = entry.id().equals("senbonzakura")
                    ? (still ? 1 : ElementRollKit.easeIn(ElementRollKit.clamp01((since - 0.9) / 0.7))) : 0;
            double clipBottom = ElementRollKit.Y(64) + H / 2.0 - H * scatter * 0.8;
            // For sakanade the tilt spins from 33 + 1080 (three extra full turns) down to 33
            // between 0.2 and 2.0 s, with the yaw held at 0.
            double spinTilt = (entry.id().equals("sakanade") && !still)
                    ? 33 + (1 - ElementRollKit.easeOut(ElementRollKit.clamp01((since - 0.2) / 1.8))) * 1080 : 33;
            // The flash argument fades from 1 to 0 over the first 0.5 s of the release.
            blitClip(L, weapon(r.id, H, entry.id().equals("sakanade") ? 0 : yaw, spinTilt, false, ElementRollKit.rimOf(entry),
                    still ? 0 : ElementRollKit.clamp01(1 - since / 0.5)),
                    mx - H / 2.0, cy - H / 2.0, clipBottom, null, 0);
            ElementRollReleases.paintRelease(L, entry, since, ElementRollKit.SW / 2.0, ElementRollKit.Y(64), t, still, "front", clipBottom);
            ElementRollKit.paintMotif(L, entry, since, ElementRollKit.SW / 2.0, ElementRollKit.Y(64), still, 1.0);
            // The burst rises from the sword's planted spot, not from the centre it flies to.
            if (!still) ElementRollKit.whiteBurst(L, r.x, r.y - r.h * 0.4, since);
        }
        // the pointer: drops in, then hops from sword to sword along the strip
        if (t > 1.2 && t < 5.8 + 0.35) {
            double px, py;
            // Before the first tick the pointer drops over the middle column from −8 to S(26) − 8
            // within 0.4 s.
            if (tick < 0) {
                px = ElementRollKit.SW / 2.0;
                py = -8 + ElementRollKit.easeOut(ElementRollKit.clamp01((t - 1.2) / 0.4)) * ElementRollKit.S(26);
            } else {
                // The index is clamped because hops can be shorter than the strip.
                Sword at = f.hops().get(Math.min(tick, f.hops().size() - 1));
                px = at.x;
                py = at.y - at.h * 0.8 - ElementRollKit.S(8);
                // The move to the next hop takes the last min(0.20, 0.8 × tick gap) seconds before
                // that tick, so the pointer lands exactly on it. sin(uπ)·S(10) lifts the path into
                // an arc that peaks mid-hop; ticks 0.15 s apart give a 0.12 s hop.
                if (tick + 1 < f.hops().size()) {
                    Sword next = f.hops().get(tick + 1);
                    double tn = roll.tickTime(tick + 1);
                    double hop = Math.min(0.20, (tn - roll.tickTime(tick)) * 0.8);
                    double u = ElementRollKit.clamp01((t - (tn - hop)) / hop);
                    if (u > 0) {
                        double qx = next.x, qy = next.y - next.h * 0.8 - ElementRollKit.S(8);
                        px += (qx - px) * u;
                        py = py + (qy - py) * u - sin(u * Math.PI) * ElementRollKit.S(10); // arc
                    }
                }
            }
            Texels ps = ElementRollKit.pointer();
            // Nothing is drawn when no pointer sprite is available. The sprite bobs by one rounded
            // row with sin(6t) and fades out between 5.9 and 6.15 s.
            if (ps != null) {
                ElementRollKit.blit(L, ps, px - ps.cols / 2.0, py - ps.rows
                        + (still ? 0 : ElementRollKit.jsRound(sin(t * 6))),
                        1 - ElementRollKit.clamp01((t - 5.8 - 0.1) / 0.25));
            }
        }
    }

    /** The real sword, planted in the field; lit once found. */
    private static void paintPlanted(Texels L, double t, Sword r, ElementRollData.Entry entry, boolean found) {
        // Same rise as the other swords but with no sinking, so the real sword stays up until the
        // release.
        double rise = ElementRollKit.easeOut(ElementRollKit.clamp01((t - r.riseAt) / 0.30));
        if (rise <= 0) return;
        double top = r.y - r.h * 0.80 * rise;
        // Once found, its glow (radius 0.9·h) and ring (0.5·h) are slightly larger than a hit
        // sword's, and there is no white flash.
        if (found) {
            ElementRollKit.glow(L, r.x, r.y - r.h * 0.4, r.h * 0.9, entry.colour(), 0.9, 1.2);
            ElementRollKit.dotRing(L, r.x, r.y - r.h * 0.4, r.h * 0.5, entry.colour(), 0.9, t, 1.2);
        }
        Texels sprite = found
                ? weapon(r.id, r.h, 0, r.tilt, false, ElementRollKit.rimOf(entry), 0)
                : weapon(r.id, r.h, 0, r.tilt, true,
                (r.rank >= 2) ? ElementRollKit.REI_BRIGHT : ElementRollKit.REI, 0);
        blitClip(L, sprite, r.x - r.h / 2.0, top, r.y, null, 0);
    }

    // ============================================================
    //  HŌGYOKU — the orb
    // ============================================================

    // the orb's colour ramp, dark to bright
    private static final int[][] ORB = {
            {10, 18, 64}, {26, 52, 160}, {54, 104, 236}, {110, 164, 255}, {196, 222, 255}, {246, 250, 255}};

    // The cage around the orb: a truncated cube, normalised to the unit sphere.
    private static final double[][] CAGE_VERTS;
    private static final int[][] CAGE_EDGES;
    private static final int[][] CAGE_FACES;

    static {
        // q = 1 + √2; with it, each edge built below comes out exactly 2 long.
        double q = 1.0 + Math.sqrt(2.0);
        // vertices: every sign combination of (1, 1, q) and its permutations
        List<double[]> verts = new ArrayList<>();
        // Three coordinate patterns times eight sign choices give 24 vertices.
        for (double[] abc : new double[][]{
                {1, 1, q}, {1, q, 1}, {q, 1, 1}}) {
            for (int sx = -1; sx <= 1; sx += 2) for (int sy = -1; sy <= 1; sy += 2)
                for (int sz = -1; sz <= 1; sz += 2)
                    verts.add(new double[]{abc[0] * sx, abc[1] * sy, abc[2] * sz});
        }
        // edges: vertex pairs at distance 2
        List<int[]> edges = new ArrayList<>();
        // Every pair is tested, and pairs 2 apart (within 1e-6) become edges. Example: (1, 1, q)
        // and (−1, 1, q) differ only in x, by 2; (1, 1, q) and (1, q, 1) are √2·(q − 1) = 2 apart.
        for (int i = 0; i < verts.size(); i++) for (int j = i + 1; j < verts.size(); j++) {
            double[] a = verts.get(i), b = verts.get(j);
            double d = hypot3(a[0] - b[0], a[1] - b[1], a[2] - b[2]);
            if (Math.abs(d - 2) < 1e-6) edges.add(new int[]{i, j});
        }
        // faces = the six octagons on the planes x, y, z = ±q
        List<int[]> faces = new ArrayList<>();
        // Faces are stored in the order x−, x+, y−, y+, z−, z+, so k = 2·axis + (sign > 0 ? 1 :
        // 0), and paintOrb's fill rule depends on this index. Only the pattern with q on that axis
        // can match, so each face gets four vertices.
        for (int axis = 0; axis < 3; axis++) {
            for (int sign = -1; sign <= 1; sign += 2) {
                List<Integer> f = new ArrayList<>();
                for (int i = 0; i < verts.size(); i++) if (Math.abs(verts.get(i)[axis] - sign * q) < 1e-6) f.add(i);
                faces.add(f.stream().mapToInt(Integer::intValue).toArray());
            }
        }
        // Every vertex has the same length, R ≈ 2.798, so dividing by it puts all of them on the
        // unit sphere.
        double R = hypot3(1, 1, q);
        CAGE_VERTS = new double[verts.size()][];
        for (int i = 0; i < verts.size(); i++) {
            double[] v = verts.get(i);
            CAGE_VERTS[i] = new double[]{v[0] / R, v[1] / R, v[2] / R};
        }
        CAGE_EDGES = edges.toArray(new int[0][]);
        CAGE_FACES = faces.toArray(new int[0][]);
    }

    // The wine ramp: dark, mid, bright, spark.
    private static final int[][] BLOOD = {{52, 0, 10}, {110, 6, 24}, {170, 18, 38}, {226, 70, 84}};
    // The chalice's metal shading ramp.
    private static final int[][] METAL = {
            {30, 36, 52}, {70, 78, 100}, {120, 128, 150}, {170, 178, 196}, {218, 222, 234}};

    // The orb at (cx, cy) with radius r, inside its rotating cage.
    private static void paintOrb(Texels L, double cx, double cy, double r,
            double flare, int[] flareC, double t) {
        // soft halo, tinted toward the flare colour
        int[] halo = (flareC != null) ? ElementRollKit.mix(rgb(70, 110, 255), flareC, 0.45) : rgb(70, 110, 255);
        // flare adds up to 0.3 and 0.4 to the two glows. With a null flareC the halo stays its
        // base blue.
        ElementRollKit.glow(L, cx, cy, r * 3.4, halo, 0.6 + flare * 0.3);
        ElementRollKit.glow(L, cx, cy, r * 2.0, rgb(150, 190, 255), 0.4 + flare * 0.4);
        // The swirling core fills 0.74 of r, and the cage vertices project out to r around it. The
        // swirl turns at 1.4 rad per second.
        double core = r * 0.74;
        double spin = t * 1.4;
        // the swirling core
        for (int y = (int) Math.floor(cy - core - 1); y <= cy + core + 1; y++) {
            for (int x = (int) Math.floor(cx - core - 1); x <= cx + core + 1; x++) {
                // dx and dy are pixel-centre offsets in core radii, and pixels past d = 1 are left
                // alone, so the core is a disc. The angle twists by up to 3.4 rad toward the
                // centre, which winds the swirl tighter inward.
                double dx = (x + 0.5 - cx) / core;
                double dy = (y + 0.5 - cy) / core;
                double d = ElementRollKit.hypot(dx, dy);
                if (d > 1) continue;
                double ang = atan2(dy, dx) + spin + (1 - d) * 3.4;
                double sw = ElementRollKit.fbm(cos(ang) * (1.5 + d * 2.4) + 3.1, sin(ang) * (1.5 + d * 2.4) + t * 0.7);
                // Raising the sine to the fourth power sharpens it into narrow bright bands, two
                // per turn.
                double streak = StrictMath.pow(0.5 + 0.5 * sin(ang * 2 + sw * 7), 4);
                // low grows with dy and shrinks with dx, brightening one side of the disc; the d²
                // term darkens the rim.
                double low = ElementRollKit.clamp01(0.5 + dy * 0.6 - dx * 0.15);
                double v = ElementRollKit.clamp01(0.18 + sw * 0.4 + streak * 0.4 + low * 0.35 - d * d * 0.2);
                int[] col = ClanRollArt.ramp(ORB, v, x, y, 12);
                // At flare 1 the core colour moves halfway toward a 40%-white version of flareC.
                if (flareC != null && flare > 0) {
                    col = ElementRollKit.mix(col, ElementRollKit.mix(flareC, ElementRollKit.WHITE, 0.4), flare * 0.5);
                }
                L.set(x, y, col);
            }
        }
        // the cage, rotated about y, then about x
        double ay = t * 0.35, ax = 0.42 + sin(t * 0.3) * 0.1;
        double[][] P = new double[CAGE_VERTS.length][];
        for (int i = 0; i < CAGE_VERTS.length; i++) {
            double x = CAGE_VERTS[i][0], y = CAGE_VERTS[i][1], z = CAGE_VERTS[i][2];
            double x1 = x * cos(ay) + z * sin(ay), z1 = -x * sin(ay) + z * cos(ay);
            double y2 = y * cos(ax) - z1 * sin(ax), z2 = y * sin(ax) + z1 * cos(ax);
            P[i] = new double[]{cx + x1 * r, cy + y2 * r, z2};
        }
        int[] edgeLit = rgb(214, 222, 245);
        // faint back edges, drawn first
        for (int[] e : CAGE_EDGES) {
            // The sum of the two endpoint depths is below 0 when the edge's midpoint lies behind
            // the centre.
            if (P[e[0]][2] + P[e[1]][2] < 0) {
                L.line(P[e[0]][0], P[e[0]][1], P[e[1]][0], P[e[1]][1], rgb(110, 120, 160), 0.55);
            }
        }
        // Front faces get a light fill, their corners sorted by angle around
        // the centre; the odd planes other than plane 3 stay bare.
        for (int k = 0; k < CAGE_FACES.length; k++) {
            int[] f = CAGE_FACES[k];
            double c0 = 0, c1 = 0, c2 = 0;
            for (int i : f) {
                c0 += P[i][0] / 4;
                c1 += P[i][1] / 4;
                c2 += P[i][2] / 4;
            }
            // c0–c2 is the centroid of the face's four projected corners. Only faces whose centre
            // has z of at least 0.15 are filled.
            if (c2 < 0.15) continue;
            // With the face order from the static block, the faces skipped here are k = 1 (x = +q)
            // and k = 5 (z = +q).
            if (k % 2 != 1 || k == 3) {
                double fc0 = c0, fc1 = c1;
                List<double[]> pts = new ArrayList<>();
                for (int i : f) pts.add(P[i]);
                // Sorting the corners by angle about the centroid puts them in winding order, so
                // the four points form a convex quad and not a bow-tie.
                pts.sort((p, qq) -> {
                    double dd = atan2(p[1] - fc1, p[0] - fc0) - atan2(qq[1] - fc1, qq[0] - fc0);
                    return dd < 0 ? -1 : (dd > 0 ? 1 : 0);
                });
                double[][] flat = new double[pts.size()][];
                for (int i = 0; i < pts.size(); i++) flat[i] = new double[]{pts.get(i)[0], pts.get(i)[1]};
                L.poly(flat, rgb(236, 242, 255), 0.55 + flare * 0.3, null);
            }
        }
        // bright front edges, each with a glow at its middle
        for (int[] e : CAGE_EDGES) {
            double[] a = P[e[0]], b = P[e[1]];
            // This uses >= where the back pass uses <, so each edge is drawn in exactly one of the
            // two passes, even when its midpoint sits at depth 0.
            if (a[2] + b[2] >= 0) {
                L.line(a[0], a[1], b[0], b[1], edgeLit, 1);
                ElementRollKit.glow(L, (a[0] + b[0]) / 2, (a[1] + b[1]) / 2, ElementRollKit.S(2.2), rgb(150, 180, 255), 0.35);
            }
        }
    }

    /** A slot's screen position on the weapon ring and its depth (positive = front half). */
    private record Place(double x, double y, double depth) {
    }

    /** The colour of the chalice's liquid surface at a pixel and its normalised (u, v). */
    @FunctionalInterface
    private interface Surface {
        int[] at(int x, int y, double u, double v);
    }

    private static void paintHogyoku(Texels L, double t, ElementRollKit.Roll roll, boolean still) {
        ElementRollData.Entry entry = roll.entry;
        // ground
        for (int x = 0; x < ElementRollKit.SW; x++) {
            // Two sine waves give a ridge up to S(9) either side of Y(102), rounded to whole rows.
            double ridge = ElementRollKit.Y(102) - ElementRollKit.jsRound(
                    ElementRollKit.S(6) * sin(x / ElementRollKit.S(41)) + ElementRollKit.S(3) * sin(x / ElementRollKit.S(17) + 1.7));
            // The Math.max guard starts any ridge above the top edge at row 0.
            for (int y = (int) Math.max(0, Math.floor(ridge)); y < ElementRollKit.SH; y++) {
                double k = (y - ridge) / (ElementRollKit.SH - ridge);
                if (threshold(x, y) < 0.02 + k * 0.12) L.set(x, y, ElementRollKit.mix(rgb(86, 80, 74), rgb(150, 140, 124), k));
            }
        }
        double cx = ElementRollKit.SW / 2.0;
        // the orb rises, bobs, then settles during the release
        double since = t - 6.45;
        // up rises over 0.45–1.45 s. At t = 1.45, not still, cy = Y(56 + 1.2·sin 2.9) ≈ Y(56.29);
        // after the release, settle adds 30 over 0.5 s.
        double up = ElementRollKit.easeOut(ElementRollKit.clamp01((t - 0.45) / 1.0));
        double settle = ElementRollKit.easeOut(ElementRollKit.clamp01(since / 0.50)) * 30;
        double cy = ElementRollKit.Y(118 - up * 62 + settle + (still ? 0 : sin(t * 2) * 1.2));
        double lockU = ElementRollKit.clamp01((t - 5.8) / 0.40);
        // THE TENDRILS rising under the orb (0.4 → 1.8s), fading from 1.4s
        if (t > 0.4 && t < 1.8) {
            for (int i = 0; i < 40; i++) {
                // Each of the 40 dots cycles u from 0 to 1 at 0.9 per second from a hashed offset.
                // It moves from S(6) to S(46) off the orb centre while fading, and all dots fade
                // out together between 1.4 and 1.8 s.
                double u = (t * 0.9 + ElementRollKit.hash(i, 1)) % 1.0;
                L.dot(cx + (ElementRollKit.hash(i, 2) - 0.5) * ElementRollKit.S(16),
                        cy + ElementRollKit.S(6 + u * 40), rgb(190, 150, 255), (1 - u) * (1 - ElementRollKit.clamp01((t - 1.4) / 0.4)), 4);
            }
        }
        // THE WEAPON ARRAY — a perspective ring of the slots
        List<ElementRollData.Entry> slots = roll.slots;
        int N2 = slots.size();
        double travel = roll.travel(t);
        int tick = roll.tickAt(t);
        // With no tick yet, sinceTick = 9 keeps flare at 0 and the hit-motif test false.
        double sinceTick = tick >= 0 ? t - roll.tickTime(tick) : 9;
        ElementRollData.Entry front = tick >= 0 ? roll.strip.get(tick) : null;
        double flare = front != null ? ElementRollKit.clamp01(1 - sinceTick / 0.30) : 0;
        // the array fades in (1.1 → 1.6s) and out with the lock (5.8 → 6.2s)
        double show = ElementRollKit.clamp01((t - 1.1) / 0.5) * (1 - lockU);
        // The ring's horizontal radius is capped at 0.38·SW; its vertical radius is a fixed S(18).
        double RX = Math.min(ElementRollKit.SW * 0.38, ElementRollKit.S(110));
        IntFunction<Place> place = j -> {
            // Slot j sits at angle π/2 + (j − travel)/N2 of a turn. At travel = j its sine is 1:
            // largest y and depth 1, the front centre. A fractional travel slides every slot
            // smoothly.
            double ang = Math.PI / 2.0 + ((j - travel) / N2) * Math.PI * 2.0;
            return new Place(cx + cos(ang) * RX, cy + ElementRollKit.S(2) + sin(ang) * ElementRollKit.S(18), sin(ang));
        };
        // The slot whose turn it is, jsRound(travel) mod N2; drawWeapons lights it only when its
        // depth also exceeds 0.8.
        int nearest = (int) ElementRollKit.jsRound(travel) % N2;
        // the track ellipse, then the back half of the ring
        if (show > 0) {
            // About three dots per unit of RX, so a larger ring keeps the same density.
            int n = (int) ElementRollKit.jsRound(RX * 3);
            for (int k = 0; k < n; k++) {
                double a = k / (double) n * Math.PI * 2.0;
                L.dot(cx + cos(a) * RX, cy + ElementRollKit.S(2) + sin(a) * ElementRollKit.S(18), rgb(150, 110, 230), 0.5 * show, 4);
            }
            // The back half of the ring is drawn here, before the orb, so the orb covers it; the
            // front half follows after the orb.
            drawWeapons(L, t, slots, place, nearest, tick, show, false);
        }
        // the bolt: orb → the slot just hit
        if (tick >= 0 && sinceTick < 0.20 && !still && t < 5.8) {
            // The bolt and the hit motif both aim at slot (tick + 1) mod N2. The bolt shows for
            // the first 0.20 s after each tick, and only before the lock; tick·17 + 3 is handed to
            // paintBolt as a per-tick value.
            Place p = place.apply((tick + 1) % N2);
            ClanRollPortals.paintBolt(L, cx, cy, p.x(), p.y(), ElementRollKit.WHITE, front.colour(), 1 - sinceTick / 0.20, tick * 17 + 3);
        }
        // the swallow (5.8 → 6.15s)
        double swallow = ElementRollKit.clamp01((t - 5.8) / 0.35);
        if (swallow > 0 && swallow < 1) {
            // The entry's weapon flies from slot jsRound(travel) into the orb with ease-in,
            // shrinking from SPR(48) toward SPR(9.6).
            Place p = place.apply((int) ElementRollKit.jsRound(travel) % N2);
            double u = ElementRollKit.easeIn(swallow);
            double h = ElementRollKit.SPR(48 * (1 - u * 0.8));
            ElementRollKit.blit(L, weapon(entry.id(), h, 0, 0, false, ElementRollKit.rimOf(entry), 0),
                    p.x() + (cx - p.x()) * u - h / 2.0, p.y() + (cy - p.y()) * u - h / 2.0);
        }
        // the release
        double top = ElementRollKit.Y(58);
        if (since > 0) {
            ElementRollKit.paintBurst(L, entry.rarity(), since, cx, top, still);
            ElementRollReleases.paintRelease(L, entry, since, cx, top, t, still, "back", Double.NaN);
        }
        // THE ORB — shrinks away over the first 0.45s of the release
        double spent = still ? (since > 0 ? 1 : 0) : ElementRollKit.clamp01(since / 0.45);
        if (spent < 1) {
            paintOrb(L, cx, cy, ElementRollKit.S((17 + (still ? 0 : flare) + lockU * 2) * (1 - spent * 0.85)),
                    Math.max(flare, lockU), front != null ? front.colour() : null, still ? 0 : t);
        }
        // THE FRONT HALF of the ring — over the orb
        if (show > 0) drawWeapons(L, t, slots, place, nearest, tick, show, true);
        // the hit motif
        if (front != null && sinceTick < 0.40 && t < 5.8) {
            Place p = place.apply((tick + 1) % N2);
            ElementRollKit.paintMotif(L, front, 0.15 + sinceTick * 2, p.x(), p.y(), still, 0.4);
        }
        // the orb's fragments scattering, then the blade
        if (since > 0) {
            // 40 dots at fixed hashed angles fly out over 0.8 s and drop by S(30·since²). They
            // stay at full strength for 0.3 s, then fade out by 1.3 s.
            for (int i = 0; i < 40; i++) {
                double a = ElementRollKit.hash(i, 40) * Math.PI * 2.0;
                double d = ElementRollKit.S(8 + ElementRollKit.easeOut(ElementRollKit.clamp01(since / 0.8))
                        * (30 + ElementRollKit.hash(i, 41) * 50));
                L.dot(cx + cos(a) * d, cy + sin(a) * d * 0.8 + ElementRollKit.S(since * since * 30),
                        rgb(238, 236, 228), ElementRollKit.clamp01(1.3 - since), 4);
            }
            // the blade: spins in and settles
            double H = ElementRollKit.SPR(118);
            double ws = since;
            double yaw = still ? 0 : (1 - ElementRollKit.easeOut(ElementRollKit.clamp01((ws - 0.15) / 0.9))) * 300;
            // focus lines behind the blade
            if (!still) ClanRollPortals.paintFocusLines(L, cx, top, ElementRollKit.S(40),
                    0.4 * ElementRollKit.clamp01(1 - (since - 0.30) / 1.4), ElementRollKit.rarityTone(entry.rarity()).light(), t, 90);
            ElementRollKit.dotRing(L, cx, top, ElementRollKit.S(46), entry.colour(), 0.7, t);
            if (ws > 0 || still) {
                ElementRollKit.blit(L, weapon(entry.id(), H, yaw, 33, false, ElementRollKit.rimOf(entry),
                                still ? 0 : ElementRollKit.clamp01(1 - ws / 0.5)),
                        cx - H / 2.0, top - H / 2.0);
            }
            ElementRollReleases.paintRelease(L, entry, since, cx, top, t, still, "front", Double.NaN);
            ElementRollKit.paintMotif(L, entry, since, cx, top, still, 1.0);
            // The white burst starts at the orb's position, not at the blade's.
            if (!still) ElementRollKit.whiteBurst(L, cx, cy, since);
        }
    }

    private static void drawWeapons(Texels L, double t, List<ElementRollData.Entry> slots,
            IntFunction<Place> place, int nearest, int tick, double show, boolean frontSide) {
        for (int j = 0; j < slots.size(); j++) {
            Place p = place.apply(j);
            // The front pass takes depth > 0 and the back pass the rest, so each slot is drawn
            // once across the two calls, and depth 0 falls in the back.
            if ((p.depth() > 0) != frontSide) continue;
            ElementRollData.Entry e = slots.get(j);
            double k = (p.depth() + 1) / 2.0;
            // k maps depth −1..1 onto 0..1 and picks the size in thirds: 30, 38 or 48, with
            // Math.min catching k = 1. For example depth 0.5 gives k = 0.75 and SPR(48).
            double h = ElementRollKit.SPR((new int[]{30, 38, 48})[(int) Math.min(2, Math.floor(k * 3))]);
            // Only the current slot is lit, and only near the front (depth > 0.8) and after the
            // first tick.
            boolean lit = j == nearest && tick >= 0 && p.depth() > 0.8;
            if (lit) {
                ElementRollKit.glow(L, p.x(), p.y(), h * 0.75, e.colour(), 0.85 * show, 1.2);
                // the lit slot's mark
                ElementRollKit.dotRing(L, p.x(), p.y(), h * 0.42, e.colour(), 0.80 * show, t, 1.2);
            }
            Texels sprite = lit
                    ? weapon(e.id(), h, 0, 0, false, ElementRollKit.rimOf(e), 0)
                    : weapon(e.id(), h, 0, 0, true, (k > 0.5) ? ElementRollKit.mix(e.colour(), ElementRollKit.WHITE, 0.3) : e.deep(), 0);
            ElementRollKit.blit(L, sprite, p.x() - h / 2.0, p.y() - h / 2.0, show * ((k > 0.5) ? 1.0 : 0.7));
        }
    }

    // ============================================================
    //  THE CHALICE
    // ============================================================

    /**
     * Paints the chalice at scale {@code s}: stem, foot, bowl, three blue
     * crosses on the bowl, the rim, and the liquid surface from {@code surface}.
     */
    private static void paintChalice(Texels L, double cx, double rimY, double s, Surface surface) {
        // Rim half-axes are 30·s and 6.5·s, and the bowl is 18·s deep.
        double rx = 30 * s, ry = 6.5 * s, depth = 18 * s;
        // The metal value falls to the right (u) and downward (v): u = −1, v = 0 gives 0.9, while
        // u = 1, v = 1 gives −0.15, clamped to 0.
        BiFunction<Double, Double, int[]> shade = (u, v) -> ClanRollArt.ramp(METAL,
                ElementRollKit.clamp01(0.5 - u * 0.4 - v * 0.25),
                ElementRollKit.jsRound(cx + u * rx), ElementRollKit.jsRound(rimY + v * depth), 10);
        // the stem, with a node near the top
        double stemTop = rimY + depth - 1, stemFoot = rimY + depth + 15 * s;
        // The stem runs 15·s down from just above the bowl's bottom. Within ±1.5·s of the point
        // 6·s below its top, the half-width grows from 2.6·s to 5·s to form the node.
        for (int y = (int) Math.floor(stemTop); y < stemFoot; y++) {
            boolean node = Math.abs(y - (stemTop + 6 * s)) < 1.5 * s;
            double hw = (node ? 5 : 2.6) * s;
            for (int x = (int) Math.floor(cx - hw); x <= cx + hw; x++) {
                // Math.max(1, hw) keeps the divisor at least 1 for tiny scales.
                L.set(x, y, shade.apply((x + 0.5 - cx) / Math.max(1, hw) * 0.8, 0.6));
            }
        }
        // the foot — a flat ellipse
        for (int y = (int) Math.floor(stemFoot - 4 * s); y <= stemFoot + 1; y++) {
            for (int x = (int) Math.floor(cx - 18 * s); x <= cx + 18 * s; x++) {
                double u = (x + 0.5 - cx) / (18 * s);
                double v = (y + 0.5 - stemFoot) / (4 * s);
                if (u * u + v * v <= 1) L.set(x, y, shade.apply(u * 0.9, 0.5 + v * 0.3));
            }
        }
        // THE BOWL — a half-ellipse, shaded down the wall
        for (int y = (int) Math.floor(rimY); y <= rimY + depth; y++) {
            double v = (y - rimY) / depth;
            // The half-width follows rx·sqrt(1 − v²): full at the rim, 0.8·rx at v = 0.6, and
            // never below 1 pixel at the bottom.
            double half = Math.max(1, rx * Math.sqrt(Math.max(0, 1 - v * v)));
            for (int x = (int) Math.floor(cx - half); x <= cx + half; x++) {
                L.set(x, y, shade.apply((x + 0.5 - cx) / half, v));
            }
        }
        // three blue crosses on the bowl
        for (int ox : new int[]{-16, 0, 16}) {
            // The crosses sit at −16, 0 and +16 times s, 10·s below the rim; the arm is
            // jsRound(2s/1.2) pixels, so s = 1.2 gives 2.
            double x = ElementRollKit.jsRound(cx + ox * s), y = ElementRollKit.jsRound(rimY + 10 * s);
            int arm = (int) ElementRollKit.jsRound(2 * s / 1.2);
            for (int d = -arm; d <= arm; d++) {
                L.dot(x + d, y, rgb(96, 184, 255), 0.95, 4);
                L.dot(x, y + d, rgb(96, 184, 255), 0.95, 4);
            }
        }
        // the rim ellipse — brighter on the far side
        int n = (int) ElementRollKit.jsRound(rx * 9);
        for (int k = 0; k < n; k++) {
            double a = k / (double) n * Math.PI * 2.0;
            L.dot(cx + cos(a) * rx, rimY + sin(a) * ry, ((sin(a) < 0) ? METAL[4] : METAL[2]), 1.0, 4);
        }
        // the liquid surface inside the rim
        for (int y = (int) Math.floor(rimY - ry); y <= rimY + ry; y++) {
            for (int x = (int) Math.floor(cx - rx); x <= cx + rx; x++) {
                // u and v are normalised to an ellipse inset by 2·s and 1.2·s from the rim, so the
                // liquid fills a slightly smaller oval.
                double u = (x + 0.5 - cx) / (rx - 2 * s), v = (y + 0.5 - rimY) / (ry - 1.2 * s);
                if (u * u + v * v <= 1) L.set(x, y, surface.at(x, y, u, v));
            }
        }
    }

    private static void paintChaliceScene(Texels L, double t, ElementRollKit.Roll roll, boolean still) {
        ElementRollData.Entry entry = roll.entry;
        double since = t - 6.45;
        double cx = ElementRollKit.SW / 2.0;
        // Everything before the release returns early below; after 6.45 s only the veil, the burst
        // and the card are painted.
        if (since < 0) {
            int tick = roll.tickAt(t);
            // THE THREAD — a line of wine from above
            double tipX = cx, tipY = ElementRollKit.S(14);
            // The thread grows to S(14) over 0.4–0.9 s and retracts over 5.85–6.15 s. A second,
            // darker and fainter column beside it gives it thickness.
            double thread = ElementRollKit.clamp01((t - 0.4) / 0.5) * (1 - ElementRollKit.clamp01((t - 5.8 - 0.05) / 0.3));
            for (int y = 0; y < tipY * thread; y++) {
                L.dot(tipX, y, BLOOD[2], 0.95, 4);
                L.dot(tipX + 1, y, BLOOD[1], 0.6, 4);
            }
            ElementRollKit.glow(L, tipX, tipY * thread, ElementRollKit.S(10), rgb(220, 40, 60), 0.35 * thread);
            // THE DROP — swells at the thread's tip until it lets go, 0.34s before its tick
            int next = -1;
            // next is the first tick whose drop has not yet let go, 0.34 s ahead of the tick; it
            // stays −1 once every drop has fallen.
            for (int k = 0; k < roll.N; k++) if (t < roll.tickTime(k) - 0.34) {
                next = k;
                break;
            }
            if (next >= 0 && thread > 0.9) {
                double land = roll.tickTime(next);
                // The drop swells from the previous drop's release (0.9 s for the first) to its
                // own. Ticks at 2.0 and 2.5 s give 1.66 → 2.16 s, a 0.5 s swell; Math.max(0.05)
                // guards a zero or negative span. The radius grows from S(1) to S(3.2).
                double prev = next > 0 ? roll.tickTime(next - 1) - 0.34 : 0.9;
                double swell = ElementRollKit.clamp01((t - prev) / Math.max(0.05, land - 0.34 - prev));
                double rr = ElementRollKit.S(1 + 2.2 * swell);
                for (int y = (int) Math.floor(tipY - rr); y <= tipY + rr * 1.6; y++) {
                    for (int x = (int) Math.floor(tipX - rr - 1); x <= tipX + rr + 1; x++) {
                        double dy = (y + 0.5 - (tipY + rr * 0.6)) / (rr * 1.15), dx = (x + 0.5 - tipX) / rr;
                        if (dx * dx + dy * dy > 1) continue;
                        // A highlight fills the upper-left of the drop and a darker shade its
                        // right side.
                        L.set(x, y, (dx < -0.2 && dy < 0) ? BLOOD[3] : (dx > 0.4 ? BLOOD[1] : BLOOD[2]));
                    }
                }
            }
            // THE CHALICE — lifts and grows from 5.9s
            double rimY = ElementRollKit.Y(88);
            // The lift eases in over 0.45 s from 5.9 s; still frames keep ls = 0, so the chalice
            // stays small and low. s runs from 1.2·K to 2.8·K, and the rim rises by up to S(42).
            double lift = ElementRollKit.clamp01((t - 5.8 - 0.10) / 0.45);
            double ls = still ? 0 : ElementRollKit.easeInOut(lift);
            double s = (1.2 + ls * 1.6) * ElementRollKit.K;
            double ry = rimY - ElementRollKit.S(ls * 42);
            double lastTick = roll.tickTime(roll.N - 1);
            // The wine surface: ripples from the last few ticks, and the
            // current entry's letter, which stays on after the last tick.
            Surface surface = (x, y, u, v) -> {
                int[] col = ClanRollArt.ramp(BLOOD, ElementRollKit.clamp01(0.55 - u * 0.25 - v * 0.3), x, y, 8);
                // Up to the last four ticks each add a ring at normalised radius 1.3·age, 0.06
                // wide, fading over 0.9 s. With tick < 0 the range is empty.
                for (int k = Math.max(0, tick - 3); k <= tick; k++) {
                    double age = t - roll.tickTime(k);
                    if (age < 0 || age > 0.9) continue;
                    if (Math.abs(ElementRollKit.hypot(u, v) - age * 1.3) < 0.06) col = ElementRollKit.mix(col, BLOOD[3], 1 - age / 0.9);
                }
                if (tick >= 0) {
                    ElementRollData.Entry e = roll.strip.get(tick);
                    double age = t - roll.tickTime(tick);
                    // An ordinary tick's letter fades from 1 to 0 over 0.45 s. The last tick's
                    // letter starts at 0.6, reaches 1 after 0.4 s and stays.
                    double a = (tick == roll.N - 1) ? Math.min(1, 0.6 + age) : ElementRollKit.clamp01(1 - age / 0.45);
                    ElementRollKit.Bitmap gl = ElementRollKit.glyph(e.letter());
                    if (gl != null && a > 0) {
                        // Each glyph cell spans 2·s pixels across and 1.2·s down, centred on (cx,
                        // ry); with s = 1.2 a cell is 2.4 by 1.44 pixels.
                        double fx = (x + 0.5 - cx) / (2.0 * s) + gl.w() / 2.0;
                        double fy = (y + 0.5 - ry) / (1.2 * s) + gl.h() / 2.0;
                        if (gl.at((int) Math.floor(fx), (int) Math.floor(fy))) {
                            col = ElementRollKit.mix(col, ElementRollKit.mix(e.colour(), ElementRollKit.WHITE, 0.45), a);
                        }
                    }
                }
                return col;
            };
            // a glow behind the chalice, brightening after the last tick
            int[] glowC = tick >= 0 ? roll.strip.get(tick).colour() : rgb(220, 40, 60);
            // The glow's radius follows the chalice's scale s/K. After the last tick its strength
            // rises from 0.3 to 0.55 over 0.3 s.
            ElementRollKit.glow(L, cx, ry, ElementRollKit.S(44) * s / ElementRollKit.K, glowC, 0.3 + (t >= lastTick ? 0.25 * ElementRollKit.clamp01((t - lastTick) / 0.3) : 0));
            paintChalice(L, cx, ry, s, surface);
            // the motif flare over the bowl, per tick
            if (tick >= 0 && t < 5.8) {
                double age = t - roll.tickTime(tick);
                if (age < 0.4) ElementRollKit.paintMotif(L, roll.strip.get(tick), 0.15 + age * 2, cx, ry - ElementRollKit.S(4), still, 0.4);
            }
            // the falling drop for each tick (0.34s to the rim) + the rim splash
            for (int k = 0; k < roll.N; k++) {
                // Each tick's drop leaves 0.34 s early and falls with u², speeding up, from S(3)
                // below the thread tip to rimY, landing on the tick. It aims at the unlifted rim.
                double land = roll.tickTime(k);
                double u = (t - (land - 0.34)) / 0.34;
                if (u >= 0 && u < 1) {
                    double y = tipY + ElementRollKit.S(3) + (rimY - (tipY + ElementRollKit.S(3))) * u * u;
                    double rr = ElementRollKit.S(2.2);
                    for (int yy = (int) Math.floor(y - rr * 1.8); yy <= y + rr; yy++) {
                        for (int xx = (int) Math.floor(cx - rr); xx <= cx + rr; xx++) {
                            double dy = (yy + 0.5 - y) / ((yy < y) ? rr * 1.8 : rr);
                            // Above its centre the drop is 1.8·rr tall and narrows upward: the
                            // factor 1 − (y − yy)/(2.2·rr) is 0.18 at the top row, giving a
                            // teardrop.
                            double dx = (xx + 0.5 - cx) / (rr * ((yy < y) ? (1 - (y - yy) / (rr * 2.2)) : 1));
                            if (dx * dx + dy * dy <= 1) L.set(xx, yy, (dx < -0.2) ? BLOOD[3] : BLOOD[2]);
                        }
                    }
                }
                double age = t - land;
                // Splashes appear only before the lift starts. Six droplets follow S(40a − 160a²),
                // which peaks at S(2.5) when a = 0.125 and is back at the rim at a = 0.25.
                if (age > 0 && age < 0.35 && lift == 0) {
                    for (int d = 0; d < 6; d++) L.dot(cx + ElementRollKit.S((d - 2.5) * 14 * age),
                            rimY - 1 - ElementRollKit.S(40 * age - 160 * age * age), BLOOD[2], 1 - age / 0.35, 4);
                }
            }
            // THE FLOOD — expands from the bowl (6.18 → 6.43s)
            double flood = ElementRollKit.clamp01((t - 5.8 - 0.38) / 0.25);
            if (flood > 0) {
                // The radius grows with ease-in from S(10) to 1.2·max(SW, SH). Dividing x by 1.4
                // stretches the flood sideways, and the outer S(8) band uses the lighter BLOOD[1].
                double R = ElementRollKit.S(10) + ElementRollKit.easeIn(flood) * Math.max(ElementRollKit.SW, ElementRollKit.SH) * 1.2;
                for (int y = 0; y < ElementRollKit.SH; y++) {
                    for (int x = 0; x < ElementRollKit.SW; x++) {
                        double d = ElementRollKit.hypot((x + 0.5 - cx) / 1.4, y + 0.5 - ry);
                        if (d < R) L.dot(x, y, (d < R - ElementRollKit.S(8)) ? BLOOD[0] : BLOOD[1], 0.95, 4);
                    }
                }
            }
            return;
        }
        // RELEASE — the red veil fades while the release plays
        double red = ElementRollKit.clamp01(1 - since / 0.7);
        if (red > 0) ElementRollKit.veil(L, BLOOD[0], red * 0.95);
        ElementRollKit.paintBurst(L, entry.rarity(), since, ElementRollKit.SW / 2.0, ElementRollKit.SH / 2.0, still);
        if (!still) ElementRollKit.whiteBurst(L, ElementRollKit.SW / 2.0, ElementRollKit.SH / 2.0, since, 0.4);
        ElementRollReleases.paintSchriftCard(L, entry, since, t, still);
    }
}

package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jspecify.annotations.Nullable;

/**
 * The stat sheet's animated emblem. The static rings, the spinning rune rings, the pulse stage, the flare
 * ripple, the mask and the flare overlays are composited in float every frame, and the sheen beams are painted
 * separately. Every layer is read from the textures under the stat sheet folder.
 */
final class StatSheetEmblem {
    private static final String ROOT = "textures/gui/stat_sheet/";

    /** A small slack for polar cell boundaries, in texel units. */
    private static final double E = 1.0 / 1024;

    private final StatSheetData.Emblem spec;
    private final int size;

    private final int[] staticRings;
    private final int[] mask;
    private final int[] flash;
    private final int[] rim;
    private final int[][] pulse;
    /** One cell strip per spec ring, indexed like {@code spec.rings()}. */
    private final int[][] strips;
    /** Polar-mapping lookup per ring — triples of texel index, source column, source row — or null where not polar. */
    private final int[][] polar;
    /** The shape's region as size*size indices, and each index's diagonal coordinate, for the sheen clip. */
    private final int[] clipIndex;
    private final int[] clipS;
    /** Indices of each layer's non-transparent texels, so {@link #paint} only composites those. */
    private final int[] staticSparse;
    private final int[] maskSparse;
    private final int[] flashSparse;
    private final int[] rimSparse;
    private final int[][] pulseSparse;
    /** The float accumulator {@link #paint} composites into, allocated once: four floats per texel. */
    private final float[] buffer;
    /** The rune band texture, row-major with {@link #bandCols} per row. */
    final int[] band;
    final int bandCols;
    final int bandRows;

    private StatSheetEmblem(
            StatSheetData data,
            int[] staticRings,
            int[] mask,
            int[] flash,
            int[] rim,
            int[][] pulse,
            int[][] strips,
            int[] clip,
            int[] band) {
        this.spec = data.emblem;
        this.size = spec.size();
        this.staticRings = staticRings;
        this.mask = mask;
        this.flash = flash;
        this.rim = rim;
        this.pulse = pulse;
        this.strips = strips;
        this.band = band;
        this.bandCols = data.bandCols;
        this.bandRows = data.bandRows;
        this.staticSparse = sparse(staticRings);
        this.maskSparse = sparse(mask);
        this.flashSparse = sparse(flash);
        this.rimSparse = sparse(rim);
        this.pulseSparse = new int[pulse.length][];
        for (int i = 0; i < pulse.length; i++) pulseSparse[i] = sparse(pulse[i]);
        this.polar = new int[spec.rings().size()][];
        for (int i = 0; i < polar.length; i++) {
            StatSheetData.Ring ring = spec.rings().get(i);
            polar[i] = ring.polar() ? polarLookup(ring) : null;
        }
        StatSheetData.Sheen sheen = spec.sheen();
        this.clipIndex = sparse(clip);
        this.clipS = new int[clipIndex.length];
        for (int k = 0; k < clipIndex.length; k++) {
            int i = clipIndex[k];
            clipS[k] = i % size - sheen.originX() + i / size - sheen.originY();
        }
        this.buffer = new float[size * size * 4];
    }

    /** Null, with a warning logged, unless every texture exists at its specified size. */
    static @Nullable StatSheetEmblem load(StatSheetData data) {
        try {
            int s = data.emblem.size();
            int[][] pulse = new int[3][];
            for (int i = 0; i < 3; i++) {
                pulse[i] = read("emblem/pulse_" + (i + 1), s, s);
            }
            int[][] strips = new int[data.emblem.rings().size()][];
            for (int i = 0; i < strips.length; i++) {
                StatSheetData.Ring ring = data.emblem.rings().get(i);
                strips[i] = read("emblem/ring_" + snake(ring.name()), ring.cols(), ring.rows());
            }
            return new StatSheetEmblem(
                    data,
                    read("emblem/static", s, s),
                    read("emblem/mask", s, s),
                    read("emblem/flash", s, s),
                    read("emblem/rim", s, s),
                    pulse,
                    strips,
                    read("emblem/sheen_clip", s, s),
                    read("rune_band", data.bandCols, data.bandRows));
        } catch (Exception e) {
            BleachcraftMod.LOGGER.warn("Could not read the stat sheet emblem.", e);
            return null;
        }
    }

    int size() {
        return size;
    }

    StatSheetData.Emblem spec() {
        return spec;
    }

    /** One ring step, with the pulse stage it selects, and the flare level, composited into {@code into}. */
    void paint(int rotation, int flareLevel, NativeImage into) {
        Arrays.fill(buffer, 0);
        drawSparse(staticRings, staticSparse);

        for (int n = 0; n < spec.rings().size(); n++) {
            StatSheetData.Ring ring = spec.rings().get(n);
            int[] data = strips[n];
            if (ring.polar()) {
                int[] lookup = polar[n];
                // The polar lookup's column is shifted by whole cells times the cell width, so a
                // step of one cell moves the texture by cellWidth columns; floorMod keeps negative
                // rotations and directions inside the strip.
                int offset = rotation * ring.cellsPerStep() * ring.cellWidth() * ring.direction();
                for (int k = 0; k < lookup.length; k += 3) {
                    int color = data[lookup[k + 2] * ring.cols() + Math.floorMod(lookup[k + 1] - offset, ring.cols())];
                    if (color >>> 24 != 0) over(lookup[k], color);
                }
                continue;
            }
            int w = ring.cellWidth();
            int h = ring.rows();
            int offset = rotation * ring.cellsPerStep() * ring.direction();
            int[][] slots = ring.slots();
            for (int k = 0; k < slots.length; k++) {
                // Slot k shows the cell k - offset places back, wrapped over the ring's cells, so
                // the whole strip appears to advance by cellsPerStep cells each rotation step.
                int start = Math.floorMod(k - offset, ring.cells()) * w;
                int left = slots[k][0];
                int top = slots[k][1];
                int quarter = slots[k][2];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int color = data[y * ring.cols() + start + x];
                        if (color >>> 24 == 0) continue;
                        int dx, dy;
                        // Quarter turns the cell clockwise by that many right angles about its
                        // top-left slot corner; on quarters 1 and 3 the cell's footprint is h wide
                        // and w tall.
                        switch (quarter) {
                            case 1 -> {
                                dx = h - 1 - y;
                                dy = x;
                            }
                            case 2 -> {
                                dx = w - 1 - x;
                                dy = h - 1 - y;
                            }
                            case 3 -> {
                                dx = y;
                                dy = w - 1 - x;
                            }
                            default -> {
                                dx = x;
                                dy = y;
                            }
                        }
                        int px = left + dx;
                        int py = top + dy;
                        // Rotated cells may hang past the emblem edge; those texels are dropped
                        // rather than wrapped.
                        if (px < 0 || py < 0 || px >= size || py >= size) continue;
                        over(py * size + px, color);
                    }
                }
            }
        }

        int[] stages = spec.pulseLevels();
        // The pulse stage cycles with the rotation step; stage zero, or one past the three loaded
        // pulse textures, draws nothing.
        int stage = stages[Math.floorMod(rotation, stages.length)];
        if (stage > 0 && stage <= pulse.length) drawSparse(pulse[stage - 1], pulseSparse[stage - 1]);

        StatSheetData.Ripple flare = spec.flare().get(flareLevel);
        if (flare != null) ripple(flare.radius(), flare.alpha());

        // The mask goes over the rings, pulse and ripple but under the flare overlays, so the
        // flash and rim stay visible on top of it.
        drawSparse(mask, maskSparse);
        if (flare != null) {
            for (String overlay : flare.overlays()) {
                if (overlay.equals("flash")) drawSparse(flash, flashSparse);
                else if (overlay.equals("rim")) drawSparse(rim, rimSparse);
            }
        }

        for (int i = 0; i < size * size; i++) {
            float a = buffer[i * 4 + 3];
            int x = i % size;
            int y = i / size;
            // Fully transparent texels are written as zero so the division below never divides by
            // a zero alpha.
            if (a <= 0) {
                into.setPixel(x, y, 0);
            } else {
                into.setPixel(
                        x,
                        y,
                        MenuPaint.argb(Math.round(a * 255), Math.round(buffer[i * 4] / a),
                                Math.round(buffer[i * 4 + 1] / a), Math.round(buffer[i * 4 + 2] / a)));
            }
        }
    }

    /** The flare ripple: the texels lying on a circle of {@code radius} about the centre, in the rei colour. */
    private void ripple(float radius, int alpha) {
        int[] rei = spec.rei();
        int color = MenuPaint.argb(alpha, rei[0], rei[1], rei[2]);
        float c = size / 2f;
        // The scan reaches one texel past the radius on each side so texel centres just outside it
        // are still tested.
        for (int y = (int) Math.floor(c - radius - 1); y <= (int) Math.ceil(c + radius + 1); y++) {
            for (int x = (int) Math.floor(c - radius - 1); x <= (int) Math.ceil(c + radius + 1); x++) {
                double dx = x + 0.5 - c;
                double dy = y + 0.5 - c;
                double r = Math.sqrt(dx * dx + dy * dy);
                // A texel is on the circle when its centre lies within half a texel, measured
                // along the dominant axis, of the radius; this gives a line one texel thick in
                // every direction. The centre texel, at r zero, is skipped to avoid dividing by
                // zero.
                if (r <= 0 || Math.abs(r - radius) >= 0.5 * Math.max(Math.abs(dx), Math.abs(dy)) / r) continue;
                if (x < 0 || y < 0 || x >= size || y >= size) continue;
                over(y * size + x, color);
            }
        }
    }

    private void drawSparse(int[] image, int[] sparse) {
        for (int i : sparse) over(i, image[i]);
    }

    /** Source-over of one ARGB texel into the float accumulator, which keeps its colour premultiplied. */
    private void over(int i, int argb) {
        // The accumulator keeps premultiplied colour in 0..255 and alpha in 0..1, which is why
        // paint multiplies alpha by 255 at the end.
        float alpha = (argb >>> 24) / 255f;
        float keep = 1 - alpha;
        int at = i * 4;
        buffer[at] = ((argb >> 16) & 0xFF) * alpha + buffer[at] * keep;
        buffer[at + 1] = ((argb >> 8) & 0xFF) * alpha + buffer[at + 1] * keep;
        buffer[at + 2] = (argb & 0xFF) * alpha + buffer[at + 2] * keep;
        buffer[at + 3] = alpha + buffer[at + 3] * keep;
    }

    /**
     * The sheen's centre offset at {@code now}: while {@code sincePress} lies within the sweep's duration the
     * sweep plays from its start; otherwise the ambient sweep repeats every period, and between sweeps this is null.
     */
    @Nullable Integer sheenCentre(double now, @Nullable Double sincePress) {
        StatSheetData.Sheen sheen = spec.sheen();
        double t;
        if (sincePress != null && sincePress >= 0 && sincePress < sheen.duration()) {
            t = sincePress;
        } else {
            // t is now modulo the period, kept non-negative even for a negative now because floor
            // is used.
            t = now - Math.floor(now / sheen.period()) * sheen.period();
            if (t >= sheen.duration()) return null;
        }
        // The centre moves linearly from from toward to over the duration; the floor means it
        // reaches to only at the end, which t never equals.
        return sheen.from() + (int) Math.floor(t / sheen.duration() * (sheen.to() - sheen.from()));
    }

    /** Clears {@code into}, then lights every clip texel under a sheen band; true if any texel was lit. */
    boolean paintSheen(int centre, NativeImage into) {
        StatSheetData.Sheen sheen = spec.sheen();
        int bx = spec.boxX();
        int by = spec.boxY();
        for (int y = 0; y < into.getHeight(); y++) {
            for (int x = 0; x < into.getWidth(); x++) into.setPixel(x, y, 0);
        }
        int color = MenuPaint.argb(sheen.alpha(), sheen.colour()[0], sheen.colour()[1], sheen.colour()[2]);
        boolean any = false;
        for (int k = 0; k < clipIndex.length; k++) {
            int s = clipS[k];
            boolean lit = false;
            for (int[] band : sheen.bands()) {
                // Each band is a half-open range of diagonal coordinates relative to the centre:
                // start inclusive, end exclusive.
                if (centre + band[0] <= s && s < centre + band[1]) {
                    lit = true;
                    break;
                }
            }
            if (!lit) continue;
            // Clip indices are in emblem coordinates; the target image starts at the box origin,
            // so texels outside it are skipped.
            int x = clipIndex[k] % size - bx;
            int y = clipIndex[k] / size - by;
            if (x < 0 || y < 0 || x >= into.getWidth() || y >= into.getHeight()) continue;
            into.setPixel(x, y, color);
            any = true;
        }
        return any;
    }

    /**
     * For each texel inside the ring's annulus: its index, the strip column at its angle (clockwise from the
     * top) and the strip row at its radius, the outermost band on row zero.
     */
    private int[] polarLookup(StatSheetData.Ring ring) {
        int[] out = new int[size * size * 3];
        int n = 0;
        double c = size / 2.0;
        // One extra texel past the outer radius covers texel centres that round into the last
        // band.
        int reach = (int) Math.ceil(ring.innerRadius() + ring.rows() + 1);
        for (int y = (int) Math.floor(c - reach); y <= (int) Math.ceil(c + reach); y++) {
            for (int x = (int) Math.floor(c - reach); x <= (int) Math.ceil(c + reach); x++) {
                if (x < 0 || y < 0 || x >= size || y >= size) continue;
                double dx = x + 0.5 - c;
                double dy = y + 0.5 - c;
                double r = Math.hypot(dx, dy);
                // E absorbs float error at exact band and column boundaries, so a texel centre
                // that lands on a boundary falls into the outer band or next column consistently.
                int band = (int) Math.floor(r - ring.innerRadius() + E);
                if (band < 0 || band >= ring.rows()) continue;
                // atan2(dx, -dy) gives zero at the top and grows clockwise, since screen y points
                // down.
                double theta = Math.atan2(dx, -dy);
                if (theta < 0) theta += 2 * Math.PI;
                int col = Math.floorMod((int) Math.floor(theta / (2 * Math.PI) * ring.cols() + E), ring.cols());
                out[n++] = y * size + x;
                out[n++] = col;
                // Rows are flipped so the outermost band reads strip row zero.
                out[n++] = ring.rows() - 1 - band;
            }
        }
        // out was sized for every texel; only the filled triples are kept.
        return Arrays.copyOf(out, n);
    }

    private static int[] sparse(int[] image) {
        int count = 0;
        for (int texel : image) if (texel >>> 24 != 0) count++;
        int[] out = new int[count];
        int n = 0;
        for (int i = 0; i < image.length; i++) if (image[i] >>> 24 != 0) out[n++] = i;
        return out;
    }

    /** Ring names are camel case in the spec and snake case in the file names. */
    private static String snake(String name) {
        StringBuilder out = new StringBuilder();
        for (char ch : name.toCharArray()) {
            if (Character.isUpperCase(ch)) out.append('_').append(Character.toLowerCase(ch));
            else out.append(ch);
        }
        // Lowercasing the result also catches non-letter characters with case; a leading capital
        // yields a leading underscore.
        return out.toString().toLowerCase(Locale.ROOT);
    }

    private static int[] read(String name, int width, int height) throws Exception {
        Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", ROOT + name + ".png");
        Resource resource = Minecraft.getInstance().getResourceManager().getResource(id).orElse(null);
        if (resource == null) throw new IllegalStateException("missing " + id);
        try (InputStream stream = resource.open(); NativeImage image = NativeImage.read(stream)) {
            // A size mismatch throws so that load returns null instead of indexing past a smaller
            // image.
            if (image.getWidth() != width || image.getHeight() != height) {
                throw new IllegalStateException(id + " is " + image.getWidth() + "x" + image.getHeight()
                        + ", not " + width + "x" + height);
            }
            int[] out = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) out[y * width + x] = image.getPixel(x, y);
            }
            return out;
        }
    }
}

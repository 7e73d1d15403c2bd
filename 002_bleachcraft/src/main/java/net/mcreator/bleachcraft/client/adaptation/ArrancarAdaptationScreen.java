package net.mcreator.bleachcraft.client.adaptation;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.DoubleBinaryOperator;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.clanroll.HeaderSlab;
import net.mcreator.bleachcraft.client.clanroll.Texels;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationClient;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoArt;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoPreview;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoSounds;
import net.mcreator.bleachcraft.client.evolution.hollow.EvoStage;
import net.mcreator.bleachcraft.client.evolution.hollow.HollowLadder;
import net.mcreator.bleachcraft.client.evolution.hollow.PixelCanvas;
import net.mcreator.bleachcraft.client.menu.BleachRing;
import net.mcreator.bleachcraft.client.menu.BleachSkillTreeScreen;
import net.mcreator.bleachcraft.client.menu.BleachStatSheetScreen;
import net.mcreator.bleachcraft.client.racepick.RacePieces;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.network.ArrancarAdaptationActionPayload;
import net.mcreator.bleachcraft.network.ArrancarAdaptationsPayload;
import net.mcreator.bleachcraft.network.BleachInventoryOpenRequestPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;

/**
 * ARRANCAR ADAPTATIONS — the screen where an Arrancar picks three of the dealt adaptation cards to keep,
 * confirms the pick with the server, and then sees the kept cards revealed while the rest fade.
 */
public final class ArrancarAdaptationScreen extends Screen {
    /** Height in texels of each rune band at the edges of the card zone. */
    private static final int BAND_ROWS = 7;
    private static final int CAP = 10;
    /** How many cards must be kept. */
    private static final int KEEP = 3;
    /** Seconds the reveal runs before input returns. */
    private static final double REVEAL = 1.5;
    /**
     * Indexed only by a tier clamped to 1..3, so the empty first entry is never read.
     */
    private static final String[] ROMAN = {"", "I", "II", "III"};

    // ── Ring-of-pages geometry ──────────────────────────────────────────────
    private static final int PAGE_PITCH = 24; // texels between page-icon centres
    private static final int PAGE_GAP = 15; // texels from the slab's edge to the first icon

    /**
     * The rule under the header is drawn at PAGE_Y + 15, that is 29 texels down.
     */
    private static final int PAGE_Y = 14;
    /** Seconds the dither-out runs before the next screen opens. */
    private static final double LEAVE_SECONDS = 0.28;
    /** Seconds to wait for the server's answer to a confirmed pick before giving up. */
    private static final double ANSWER_WAIT = 4.0;
    /** The light grey used for faded swatches and faded emblems. */
    private static final int[] GREY_LIGHT = {104, 111, 126};
    /** Emblem colour for a card that is not kept while choosing. */
    private static final int[] EMBLEM_DARK = {58, 63, 77};
    /** Preview tint for a faded body card. */
    private static final int FADED_TINT = -9801600;
    /** Enter, keypad Enter and Space: keys that may still be held from the screen that opened this one. */
    private static final int[] KEYS_HELD = {257, 335, 32};

    private final EvoStage stage = new EvoStage("adaptations");
    private final Screen parent;

    /** Hit boxes rebuilt every frame from what was painted, in texels. */
    private record Box(double x, double y, double w, double h, String kind, String id, int index) {
        boolean contains(double tx, double ty) {
            return tx >= x && tx < x + w && ty >= y && ty < y + h;
        }

        String key() {
            // Cards give keys such as "card:2", pages "page:<id>". mouseMoved compares these to
            // play the hover tick only once per box.
            return kind + ":" + (id != null ? id : index);
        }
    }

    private final List<Box> boxes = new ArrayList<>();

    /** A form preview queued while painting, drawn over the back layer and under the front one. */
    private record Preview(
            HollowForm form, int tint, double x, double y, double w, double h,
            float yaw, int stepX, int stepY, boolean solid) {
        Preview(HollowForm form, int tint, double x, double y, double w, double h, float yaw, int stepX, int stepY) {
            // Most previews are drawn non-solid. Only the rim copies of a dark body card pass
            // solid.
            this(form, tint, x, y, w, h, yaw, stepX, stepY, false);
        }
    }

    private final List<Preview> previews = new ArrayList<>();

    /** One reveal shard, in texels, moving under gravity until its life runs out. */
    private static final class Particle {
        /**
         * Positions are in texels, velocities in texels per second and g in texels per second
         * squared. life counts up in seconds to max.
         */
        double x;
        double y;
        double vx;
        double vy;
        double g;
        double life;
        double max;
        int[] c;
        int size;
    }

    private final List<Particle> particles = new ArrayList<>();
    private final Map<String, Texels> emblems = new HashMap<>();

    // ── Server state ─────────────────────────────────────────────────────────
    private List<ArrancarAdaptationsPayload.Card> cards = List.of();
    private boolean choosing;
    private final List<String> kept = new ArrayList<>();

    // ── Interaction state ────────────────────────────────────────────────────
    private int focus;
    private double focusSince;
    /** The card whose wash is fading out after a focus change, or -1. */
    private int washFrom = -1;

    private double washSince;
    private String dialog; // "yes"/"no" while the confirm dialog is up: the selected plate
    private double dialogSince;
    private double revealStart = -1;
    /** When the pick was sent to the server, or -1 when nothing is waiting ({@link #ANSWER_WAIT}). */
    private double sentAt = -1;

    private Box hover;
    private String hoverKey = "";
    private double clock;
    private long lastNanos;
    private double shake;
    private String toastText = "";
    private boolean toastBad;
    private double toastSince, toastUntil;

    /** Keys held from the parent screen. They stay inert until physically released. */
    private final Set<Integer> staleKeys = new HashSet<>();
    private final Set<Integer> downKeys = new HashSet<>();

    private boolean opened;

    private List<BleachRing.Page> ring = List.of();

    /** The pending screen change, run once the dither-out has finished. */
    private Runnable leaving;
    private double leaveStart;

    public ArrancarAdaptationScreen(Screen parent, ArrancarAdaptationsPayload payload) {
        super(Component.translatable("screen.bleachcraft.adaptations.title"));
        this.parent = parent;
        accept(payload);
    }

    /** Applies a state update from the server. A sent pick that comes back as a finished choice starts
     *  the reveal; a sent pick that comes back still choosing is reported as failed. */
    public void accept(ArrancarAdaptationsPayload payload) {
        // Computed before any field is overwritten because it compares the old state with the new
        // one. It counts as an answer only when a pick was sent, this screen was still choosing,
        // and the server now reports a finished choice with at least one kept card.
        boolean answered = sentAt >= 0 && choosing && !payload.choosing() && !payload.kept().isEmpty();
        this.cards = payload.cards();
        this.choosing = payload.choosing();
        if (!this.choosing) {
            this.kept.clear();
            this.kept.addAll(payload.kept());
        } else {
            // Drop picks for cards the server no longer deals.
            this.kept.removeIf(id -> cards.stream().noneMatch(c -> c.id().equals(id)));
        }
        // Clamps focus into 0..size-1, and to 0 on an empty list. For example, focus 7 with 5
        // cards becomes 4.
        this.focus = Math.max(0, Math.min(Math.max(0, cards.size() - 1), focus));
        if (answered) {
            this.sentAt = -1;
            beginReveal();
        } else if (sentAt >= 0 && choosing) {
            sentAt = -1;
            reject(tr("screen.bleachcraft.adaptations.failed"));
        }
    }

    /** True while waiting for the server's answer or while the reveal plays. */
    public boolean busy() {
        return sentAt >= 0 || revealStart >= 0;
    }

    public boolean choosing() {
        return choosing;
    }

    public List<String> cardIds() {
        return this.cards.stream().map(ArrancarAdaptationsPayload.Card::id).toList();
    }

    public List<String> keptIds() {
        return List.copyOf(this.kept);
    }

    // ── Chrome ───────────────────────────────────────────────────────────────

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Escape is handled in {@link #keyPressed}, which goes back to the parent screen. */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void onClose() {
        // Closing always clears the screen entirely. Returning to the parent goes through back()
        // instead.
        if (minecraft != null) {
            minecraft.gui.setScreen(null);
        }
    }

    @Override
    public void tick() {
        // The screen change waits for the full dither-out, or runs on the next tick when still()
        // holds. `leaving` is cleared before `go` runs so the action can never run twice.
        if (leaving != null && (still() || clock - leaveStart >= LEAVE_SECONDS)) {
            Runnable go = leaving;
            leaving = null;
            go.run();
            return;
        }
        if (minecraft != null && !staleKeys.isEmpty()) {
            // Polling clears a stale key even when its release never reached keyReleased on this
            // screen. Until it is cleared, presses of that key are swallowed.
            staleKeys.removeIf(k -> !InputConstants.isKeyDown(minecraft.getWindow(), k));
        }
    }

    // ── Small helpers ────────────────────────────────────────────────────────

    private static boolean still() {
        return EvoStage.still();
    }

    private static String tr(String key, Object... args) {
        return I18n.get(key, args);
    }

    /** Looks up a per-adaptation string: {@code bleachcraft.adaptation.<id>.<part>}. */
    private static String lang(String id, String part) {
        return I18n.get("bleachcraft.adaptation." + id + "." + part);
    }

    private void toast(String text, boolean bad) {
        this.toastText = text;
        this.toastBad = bad;
        this.toastSince = clock;
        this.toastUntil = clock + 2.6;
    }

    private void reject(String text) {
        EvoSounds.reject();
        toast(text, true);
        shake = Math.max(shake, 0.18);
    }

    /** 0..1 envelope of the current toast: a fast fade in, a hold, and a fade out. */
    private double toastK() {
        if (toastText.isEmpty() || clock >= toastUntil) return 0;
        // Fades in over 0.15s and out over the last 0.4s of its 2.6s. Once clock passes toastUntil
        // it is 0, which is how beginReveal and confirm cancel a toast.
        return EvoArt.smooth(0, 0.15, clock - toastSince) * (1.0 - EvoArt.smooth(toastUntil - 0.4, toastUntil, clock));
    }

    // ── Texel text wrappers ──────────────────────────────────────────────────

    private double text(String value, double x, double y, int size, int[] colour, double alpha,
                        double tracking, int align, boolean top) {
        return stage.text(value, x, y, size, colour, alpha, tracking, align, true, top);
    }

    private double width(String value, int size, double tracking) {
        return stage.textWidth(value.toUpperCase(Locale.ROOT), size, tracking);
    }

    private int lineH(int size) {
        // Cap height plus spacing. With size equal to t1 this gives 10 + 3 = 13 texels.
        return (int) Math.ceil(10.0 * size / stage.t1) + Math.max(2, (int) Math.round(size / (double) stage.t1 * 3));
    }

    private int rise(int size) {
        return (int) Math.ceil(2.0 * size / stage.t1);
    }

    private int capTexels(int size) {
        return (int) Math.ceil(10.0 * size / stage.t1);
    }

    /** At least [rows], and tall enough for a label of [size] plus [pad] above and below. */
    private int rowsFor(int rows, int size, int pad) {
        return Math.max(rows, capTexels(size) + 2 * pad);
    }

    /** The text y that centres a label of [size] in a band of [rows] texels starting at [top]. */
    private double centred(double top, int rows, int size) {
        // With rows 9 and size equal to t1 this gives top + 1.5. The 2·size term offsets for the
        // text's rise above its cap top.
        return top + ((rows * stage.t1 - 10 * size) / 2.0 + 2.0 * size) / stage.t1;
    }

    /** A number, optionally signed, with decimals or a percent sign. */
    private static final Pattern NUMBER = Pattern.compile("[+-]?\\d+(\\.\\d+)?%?");

    /** A unit word that must stay on the same line as the number before it. */
    private static final Pattern UNIT = Pattern.compile("(?i)(s|blocks)[.,:;]?");

    private List<String> wrap(String value, double width, int size, double tracking) {
        return wrap(value, width, size, tracking, true);
    }

    /** Greedy word wrap. A single word wider than the line stays on a line of its own, and a unit word
     *  ("s", "blocks") is kept together with the number before it. */
    private List<String> wrap(String value, double width, int size, double tracking, boolean upper) {
        List<String> lines = new ArrayList<>();
        if (value == null || value.isBlank()) return lines;
        String text = upper ? value.toUpperCase(Locale.ROOT) : value;
        List<String> words = new ArrayList<>();
        for (String word : text.trim().split("\\s+")) {
            int last = words.size() - 1;
            // Joins a unit to the number before it. For example, "5 S" or "20 BLOCKS." stays on
            // one line. Only a single-word number can absorb a unit, so units never chain.
            if (last >= 0 && (UNIT.matcher(word).matches() && NUMBER.matcher(words.get(last)).matches())) {
                words.set(last, words.get(last) + " " + word);
            } else words.add(word);
        }
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            // The first word of a line is always accepted, even when it is wider than the line.
            if (line.isEmpty() || stage.textWidth(candidate, size, tracking) <= width) {
                line.setLength(0);
                line.append(candidate);
            } else {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    private String fitText(String value, double width, int size, double tracking) {
        if (stage.textWidth(value, size, tracking) <= width) return value;
        String s = value;
        // Trims one character at a time until the text plus "..." fits. It stops at one character,
        // so a very narrow width can still overflow.
        while (s.length() > 1 && stage.textWidth(s + "...", size, tracking) > width) {
            s = s.substring(0, s.length() - 1);
        }
        return s.stripTrailing() + "...";
    }

    /** Lines fitted to a width, and the tracking they are drawn with. */
    private record Fit(List<String> lines, int tracking) {}

    /** Fits upper-cased text to [width]: one tracked line if it fits; otherwise one untracked line if that
     *  fits or only one line is allowed (ellipsised if needed); otherwise a tracked wrap of at most
     *  [budget] lines, the overflow merged into the last line and every line ellipsised to fit. */
    private Fit fitLines(String value, double width, int size, int budget) {
        String v = value.toUpperCase(Locale.ROOT);
        if (stage.textWidth(v, size, 1) <= width) return new Fit(List.of(v), 1);
        if (stage.textWidth(v, size, 0) <= width || budget <= 1) {
            return new Fit(List.of(fitText(v, width, size, 0)), 0);
        }
        List<String> lines = new ArrayList<>(wrap(v, width, size, 1));
        if (lines.size() > budget) {
            // Merge everything past the budget into the last allowed line.
            String rest = String.join(" ", lines.subList(budget - 1, lines.size()));
            lines = new ArrayList<>(lines.subList(0, budget - 1));
            lines.add(rest);
        }
        List<String> out = new ArrayList<>();
        for (String line : lines) out.add(fitText(line, width, size, 1));
        return new Fit(out, 1);
    }

    // ── Boxes ────────────────────────────────────────────────────────────────

    private void box(double x, double y, double w, double h, String kind, String id, int index) {
        boxes.add(new Box(x, y, w, h, kind, id, index));
    }

    /** Hit test in texel space against this frame's boxes; the last painted box wins. */
    private Box hit(double realX, double realY) {
        // Takes real pixels, so callers multiply mouse coordinates by guiScale first.
        double tx = realX / stage.t1;
        double ty = realY / stage.t1;
        for (int i = boxes.size() - 1; i >= 0; i--) {
            if (boxes.get(i).contains(tx, ty)) return boxes.get(i);
        }
        return null;
    }

    private boolean hovering(String kind, String id, int index) {
        // Cards match by index with a null id. Pages and plates match by id.
        return hover != null && hover.kind().equals(kind) && Objects.equals(hover.id(), id)
                && (id != null || hover.index() == index);
    }

    // ── The card plinth ──────────────────────────────────────────────────────

    /** The card plinth: flat ground with a dithered darker foot over its lower third, a dark outer rim,
     *  an inner rim and a light top edge. */
    private static void card(PixelCanvas layer, int x, int y, int w, int h, int[] border, int[] fill,
                             double alpha, int corner) {
        layer.rect(x + 2, y + 2, w - 4, h - 4, fill, alpha);
        PixelCanvas floor = layer;
        int[] floor2 = EvoArt.darken(fill, 0.45);
        // The darker foot covers the lower third, at least 2 rows. Its dither coverage grows
        // towards the bottom, reaching 0.55 on the last row.
        int fh = Math.max(2, (h - 4) / 3);
        for (int yy = 0; yy < fh; yy++) {
            for (int xx = 2; xx < w - 2; xx++) {
                if (EvoArt.threshold(x + xx, y + h - 2 - fh + yy) < (yy + 1.0) / fh * 0.55) {
                    floor.dot(x + xx, y + h - 2 - fh + yy, floor2, alpha);
                }
            }
        }
        layer.frame(x, y, w, h, EvoArt.darken(border, 0.45), 1, corner);
        layer.frame(x + 1, y + 1, w - 2, h - 2, border, 1, corner - 1);
        layer.rect(x + corner, y + 1, w - 2 * corner, 1, EvoArt.lighten(border, 0.30), 1);
    }

    /** Four L-shaped corner brackets around a box. */
    private static void brackets(PixelCanvas layer, int x, int y, int w, int h, int[] colour, int len) {
        layer.rect(x, y, len, 2, colour, 0.95);
        layer.rect(x, y, 2, len, colour, 0.95);
        layer.rect(x + w - len, y, len, 2, colour, 0.95);
        layer.rect(x + w - 2, y, 2, len, colour, 0.95);
        layer.rect(x, y + h - 2, len, 2, colour, 0.95);
        layer.rect(x, y + h - len, 2, len, colour, 0.95);
        layer.rect(x + w - len, y + h - 2, len, 2, colour, 0.95);
        layer.rect(x + w - 2, y + h - len, 2, len, colour, 0.95);
    }

    /** Pip geometry: the 5x5 diamond as per-row [left inset, width]. */
    private static final int[][] PIP = {{2, 1}, {1, 3}, {0, 5}, {1, 3}, {2, 1}};

    /** One pip at (x, y): a filled diamond with a lighter top when lit, otherwise just its outline. */
    private static void pip(PixelCanvas layer, int x, int y, int[] colour, boolean lit, double alpha) {
        for (int py = 0; py < 5; py++) {
            int sx = PIP[py][0];
            int len = PIP[py][1];
            for (int px = sx; px < sx + len; px++) {
                boolean outline = px == sx || px == sx + len - 1 || py == 0 || py == 4;
                if (lit) layer.dot(x + px, y + py, py < 2 ? EvoArt.lighten(colour, 0.35) : colour, alpha);
                else if (outline) layer.dot(x + px, y + py, colour, alpha);
            }
        }
    }

    /** Dithers [colour] onto the front canvas wherever the threshold falls under [coverage], clipped to
     *  the stage. */
    private void ditherArea(int[] colour, DoubleBinaryOperator coverage,
                            double alpha, int x0, int y0, int x1, int y1) {
        x0 = Math.max(0, x0);
        y0 = Math.max(0, y0);
        x1 = Math.min(stage.cols, x1);
        y1 = Math.min(stage.rows, y1);
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (EvoArt.threshold(x, y) < coverage.applyAsDouble(x, y)) {
                    stage.front.dot(x, y, colour, alpha);
                }
            }
        }
    }

    /** One card's emblem, cached per slot; a new key evicts the slot's old entries. */
    private Texels emblem(int i, String key, Supplier<Texels> paint) {
        String slot = "emblem" + i;
        Texels have = emblems.get(slot + "|" + key);
        if (have == null) {
            // Only one cached emblem is kept per slot, so the map never holds more entries than
            // there are slots.
            emblems.keySet().removeIf(k -> k.startsWith(slot + "|"));
            have = paint.get();
            emblems.put(slot + "|" + key, have);
        }
        return have;
    }

    // ── Layout ───────────────────────────────────────────────────────────────

    private static boolean isBody(ArrancarAdaptationsPayload.Card c) {
        // A "leaning" card never shows a form preview, even when its variant names a form.
        return !"leaning".equals(c.kind()) && form(c) != null;
    }

    private static HollowForm form(ArrancarAdaptationsPayload.Card c) {
        // Null when no form's type matches the variant, and isBody then falls back to an emblem.
        for (HollowForm f : HollowForm.values()) if (f.formType.equals(c.variant())) return f;
        return null;
    }

    private static int[] accentOf(ArrancarAdaptationsPayload.Card c) {
        return AdaptationArt.accent(c.kind(), c.variant());
    }

    private boolean isKept(ArrancarAdaptationsPayload.Card c) {
        return kept.contains(c.id());
    }

    /** The card's look: "lit" when kept, "dark" while choosing, "faded" once the choice is made. */
    private String lookOf(ArrancarAdaptationsPayload.Card c) {
        if (isKept(c)) return "lit";
        return choosing ? "dark" : "faded";
    }

    /** True when the cards are only being viewed: after the choice, or while the reveal plays. */
    private boolean viewing() {
        return !choosing || revealStart >= 0;
    }

    private record Inner(int pad, int w, int tagRows, int nameLines, int sourceLines,
                         int top, int textRows, int artH) {}

    private record Layout(int cols, int rows, int zoneTop, int zoneBottom, int subY,
                          int gap, int cw, int x0, int ch, int y0, Inner in) {
        int cardX(int i) {
            return x0 + i * (cw + gap);
        }
    }

    private Layout layout() {
        int cols = stage.cols;
        int rows = stage.rows;
        int zoneTop = 34;
        int zoneBottom = rows - 31;
        int subY = zoneTop + 7 + 5;
        int cardsTop = subY + capTexels(stage.t2) + 9;
        int cardsBottom = zoneBottom - 7 - 8;
        int gap = 8;
        // Room is sized for five cards in one row. For example, 640 columns give cw =
        // (640-28-32)/5 = 116, a row of 612, and x0 = 14. The result is clamped to 84..160.
        int cw = Math.max(84, Math.min(160, (cols - 28 - 4 * gap) / 5));
        int rowW = 5 * cw + 4 * gap;
        int x0 = (int) Math.round(cols / 2.0 - rowW / 2.0);
        int pad = 7;
        int w = cw - 2 * pad;
        int t2 = stage.t2;
        int t3 = stage.t3;
        int tagRows = Math.max(9, capTexels(t3) + 4 + 2 * (int) Math.ceil(2.0 * t3 / stage.t1));
        // Every card reserves the line counts of the longest card, so all cards share one height.
        int nameLines = 1;
        int sourceLines = 1;
        int effectLines = 1;
        int fromLines = 1;
        for (ArrancarAdaptationsPayload.Card c : cards) {
            // Names are counted to at most two lines, matching the two lines paintCard draws.
            nameLines = Math.max(nameLines, Math.min(2, wrap(lang(c.id(), "name"), w, t2, 1.0).size()));
            // Measured with the same fitting the renderer applies.
            sourceLines = Math.max(sourceLines, fitLines(lang(c.id(), "source"), w, t3, 2).lines().size());
            effectLines = Math.max(effectLines, wrap(lang(c.id(), "effect." + c.tier()), w, t2, 0.0, false).size());
            fromLines = Math.max(fromLines, c.traits().size() + (c.more() > 0 ? 1 : 0));
        }
        fromLines += 1; // the "FROM" heading
        // This sums the text blocks in the order paintCard draws them, using the line counts of
        // the longest card.
        int textRows = sourceLines * lineH(t3) + 1 + nameLines * lineH(t2) + 2 + Math.max(5, capTexels(t3) /* pips */) + 5 + 4
                + effectLines * lineH(t2) + 4 + fromLines * lineH(t3) + (tagRows + 1) / 2 + 4;
        int top = 4 + tagRows + 3;
        int artMax = cw - 10;
        // Card height is the art at its largest (cw-10) plus the text, but never taller than the
        // space between the subtitle and the lower band.
        int ch = Math.min(cardsBottom - cardsTop, top + artMax + textRows + 4);
        // The art panel takes whatever height the text leaves, from at least 48 up to cw-10.
        int artH = Math.max(48, Math.min(artMax, ch - top - textRows - 4));
        int y0 = (int) Math.round((cardsTop + cardsBottom) / 2.0 - ch / 2.0);
        return new Layout(cols, rows, zoneTop, zoneBottom, subY, gap, cw, x0, ch, y0,
                new Inner(pad, w, tagRows, nameLines, sourceLines, top, textRows, artH));
    }

    // ── Frame ────────────────────────────────────────────────────────────────

    @Override
    protected void init() {
        CharacterSelectType.invalidateAdvances();
        // init runs again on every resize. `opened` makes the held-key capture and the focus start
        // time happen only once.
        if (!opened && minecraft != null) {
            opened = true;
            // Keys still down from the opening screen stay inert until released.
            for (int k : KEYS_HELD) if (InputConstants.isKeyDown(minecraft.getWindow(), k)) staleKeys.add(k);
            focusSince = clock;
        }
    }

    @Override
    public void removed() {
        // Releases the stage's resources when the screen goes away.
        stage.close();
        super.removed();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The stage paints its own ground.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Wall clock in seconds, with the step capped so a stall does not skip animations.
        long now = System.nanoTime();
        // The first frame gets dt 0. Each later step is capped at 0.05s, so a 1s stall moves the
        // clock by only 0.05s.
        double dt = lastNanos == 0 ? 0 : Math.min(0.05, (now - lastNanos) / 1.0e9);
        lastNanos = now;
        clock += dt;

        if (minecraft == null || minecraft.player == null) return;
        stage.begin(minecraft);
        boxes.clear();
        previews.clear();
        ring = BleachRing.pages();

        if (cards.isEmpty()) return;

        Layout L = layout();
        // Checked every frame, so an unanswered pick is reported as failed about ANSWER_WAIT (4s)
        // after it was sent.
        if (sentAt >= 0 && clock - sentAt > ANSWER_WAIT) {
            sentAt = -1;
            reject(tr("screen.bleachcraft.adaptations.failed"));
        }

        // Shake offset for a rejection, in whole texels.
        int sx = 0, sy = 0;
        // Amplitude is shake × 6 texels. A rejection's 0.18 gives about ±1 texel on x and half
        // that on y. It decays at one unit per second, so the shake lasts 0.18s.
        if (shake > 0 && !still()) {
            double amp = shake * 6.0;
            sx = (int) Math.round(Math.sin(clock * 83) * amp);
            sy = (int) Math.round(Math.cos(clock * 71) * amp * 0.5);
        }
        shake = Math.max(0, shake - dt);

        paintSubtitle(L);
        for (int i = 0; i < cards.size(); i++) paintCard(L, i);
        paintHeader(L);
        paintFooter(L);

        if (revealStart >= 0) paintReveal(L);
        paintParticles(dt);
        if (dialog != null) {
            // Only the dialog's plates and the page icons stay clickable under the dialog.
            boxes.removeIf(b -> !"page".equals(b.kind()));
            // paintDialog runs after the filter, so the plates it adds stay clickable. Because hit
            // tests the last box first, the plates sit above everything left.
            paintDialog(L);
        }

        // Dither the whole screen to ink while leaving.
        if (leaving != null) {
            // The 1.05 factor makes the coverage reach 1.0 at about 0.27s of the 0.28s, so the
            // screen is fully inked before the next screen opens.
            double k = EvoArt.clamp01((clock - leaveStart) / LEAVE_SECONDS) * 1.05;
            ditherArea(EvoArt.INK, (x, y) -> k, 1.0, 0, 0, L.cols(), L.rows());
        }

        // Composite: ground, zone and back layer under the shake offset, then the form previews, then
        // the front layer.
        float ox = sx * stage.t1;
        float oy = sy * stage.t1;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.scale(1.0f / stage.guiScale, 1.0f / stage.guiScale);
            stage.ground(graphics);
            drawZone(graphics, L, ox, oy);
            stage.drawUnder(graphics, ox, oy);
        } finally {
            pose.popMatrix();
        }
        // The width of one texel in GUI pixels, at least 1. For example, t1 = 4 with guiScale 2
        // gives 2. The previews' stepX/stepY offsets are multiplied by it.
        int step = Math.max(1, Math.round(stage.t1 / stage.guiScale));
        for (Preview p : previews) {
            int x0 = (int) Math.floor((p.x() * stage.t1 + ox) / stage.guiScale) + p.stepX() * step;
            int y0 = (int) Math.floor((p.y() * stage.t1 + oy) / stage.guiScale) + p.stepY() * step;
            int x1 = (int) Math.ceil(((p.x() + p.w()) * stage.t1 + ox) / stage.guiScale) + p.stepX() * step;
            int y1 = (int) Math.ceil(((p.y() + p.h()) * stage.t1 + oy) / stage.guiScale) + p.stepY() * step;
            EvoPreview.draw(graphics, p.form(), p.tint(), p.solid(), x0, y0, x1, y1, p.yaw(), 0.80F);
        }
        pose.pushMatrix();
        try {
            pose.scale(1.0f / stage.guiScale, 1.0f / stage.guiScale);
            stage.drawOver(graphics, 0, 0);
        } finally {
            pose.popMatrix();
        }
    }

    // ── The card zone: wash, centred seal, and the two rune bands ────────────

    private void drawZone(GuiGraphicsExtractor graphics, Layout L, float ox, float oy) {
        int t1 = stage.t1;
        int zr = L.zoneBottom() - L.zoneTop();
        if (zr <= 0 || cards.isEmpty()) return;
        int[] acc = accentOf(cards.get(focus));

        // The wash of the focused card fades in over the previous card's wash for 0.25s.
        double k = still() ? 1.0 : EvoArt.smooth(0, 0.25, clock - washSince);
        // washFrom is bounds-checked because the card list may have shrunk since the focus
        // changed.
        if (washFrom >= 0 && washFrom < cards.size() && k < 1.0) {
            EvoStage.Tex from = washTexture(L, washFrom);
            EvoStage.drawRegion(graphics, from, ox, L.zoneTop() * t1 + oy, t1, 0, 0, L.cols(), zr,
                    EvoArt.argb(EvoArt.WHITE, 1.0 - k));
        }
        EvoStage.Tex wash = washTexture(L, focus);
        EvoStage.drawRegion(graphics, wash, ox, L.zoneTop() * t1 + oy, t1, 0, 0, L.cols(), zr,
                EvoArt.argb(EvoArt.WHITE, washFrom >= 0 ? k : 1.0));

        // The centred seal in the focused card's accent.
        int step = still() ? 0 : (int) Math.floor(clock / 0.6);
        EvoStage.Tex seal = stage.seal("adaptation_" + Integer.toHexString(EvoArt.argb(acc, 1.0)),
                step, EvoArt.lighten(acc, 0.15));
        if (seal != null) {
            int size = seal.width();
            int sx0 = (int) Math.round(L.cols() / 2.0 - size / 2.0);
            int sy0 = (int) Math.round((L.zoneTop() + L.zoneBottom()) / 2.0 - size / 2.0);
            // Clip the seal to the space between the two bands.
            int clipTop = L.zoneTop() + 7;
            int clipBottom = L.zoneBottom() - 7;
            // u and v are the texels cut from the seal's left and top; right and bottom bound what
            // is left. Nothing is drawn when the clipped region is empty.
            int u = Math.max(0, -sx0), v = Math.max(0, clipTop - sy0);
            int right = Math.min(size, L.cols() - sx0), bottom = Math.min(size, clipBottom - sy0);
            if (right > u && bottom > v) {
                EvoStage.drawRegion(graphics, seal, (sx0 + u) * t1 + ox, (sy0 + v) * t1 + oy,
                        t1, u, v, right - u, bottom - v, 0xFFFFFFFF);
            }
        }

        // The two rune bands scroll in opposite directions, tiled across the width.
        int shift = still() ? 0 : (int) Math.floor(clock / 0.09);
        int bandTint = EvoArt.argb(EvoArt.lighten(acc, 0.2), 1.0);
        int[][] bands = {
                {L.zoneTop(), 1, shift},
                {L.zoneBottom() - 7, 2, -shift}
        };
        for (int[] band : bands) {
            EvoStage.Tex strip = stage.band(band[1]);
            if (strip == null) continue;
            int period = strip.width();
            for (int x = 0; x < L.cols(); ) {
                // floorMod keeps u in 0..period-1 for the negative shift of the lower band. For
                // example, period 32, x 0 and shift -5 give u 27, so the first piece is 5 texels
                // wide.
                int u = Math.floorMod(x + band[2], period);
                int w = Math.min(L.cols() - x, period - u);
                EvoStage.drawRegion(graphics, strip, x * t1 + ox, band[0] * t1 + oy, t1, u, 0, w,
                        Math.min(7, strip.height()), bandTint);
                x += w;
            }
        }
    }

    /** The wash texture for card [i], centred on that card and cached per accent, zone size and centre. */
    private EvoStage.Tex washTexture(Layout L, int i) {
        int[] acc = accentOf(cards.get(i));
        int rows = L.zoneBottom() - L.zoneTop();
        int fx = (int) Math.round(L.cardX(i) + L.cw() / 2.0);
        String key = Integer.toHexString(EvoArt.argb(acc, 1.0)) + "|" + L.cols() + "x" + rows + "|" + fx;
        return stage.texture("wash" + i, key,
                () -> EvoStage.image(AdaptationArt.wash(acc, L.cols(), rows, fx)));
    }

    // ── The header: title slab, keep count with pips, and the page ring ──────

    private void paintHeader(Layout L) {
        String title = tr("screen.bleachcraft.adaptations.title");
        int t1 = stage.t1;
        int slabCols = (int) Math.ceil(width(title, t1, 2) + 44);
        int sx = (int) Math.round(L.cols() / 2.0 - slabCols / 2.0);
        stage.back.put(EvoArt.cached("slab|" + slabCols, () -> HeaderSlab.paint(slabCols, 16, true, "both")), sx, 6.0);
        text(title, L.cols() / 2.0, 10, t1, EvoArt.INK, 1.0, 2, 0, false);

        int right = L.cols() - 10;
        int n = kept.size();
        String count = tr("screen.bleachcraft.adaptations.count", n);
        double cw = text(count, right, 11, stage.t2,
                n == KEEP ? EvoArt.OFFWHITE : EvoArt.SILVER, 1.0, 1, 1, false);
        // One pip per card to keep, lit for each card kept, left of the count.
        int px = (int) Math.round(right - cw - 6 - KEEP * 7 + 2);
        // Pips are 5 wide at a 7 texel pitch. The last one's right edge lands 6 texels left of the
        // count text.
        for (int i = 0; i < KEEP; i++) {
            pip(stage.back, px + i * 7, 11 + (int) Math.round((capTexels(stage.t2) - 5) / 2.0) - 1,
                    i < n ? EvoArt.OFFWHITE : EvoArt.DIM, i < n, 1.0);
        }

        // The right side stops 6 texels short of the pips so page icons never overlap the keep
        // count.
        paintPages(L, sx, sx + slabCols, 10, px - 6);
    }

    /** This screen's index in {@link #ring}, or -1 when it is not part of the ring. */
    private int hereIndex() {
        for (int i = 0; i < ring.size(); i++) {
            if (ring.get(i).id().equals("adaptations")) return i;
        }
        return -1;
    }

    /** The neighbouring pages as icons on both sides of the title slab, each a button, with the Z/C key
     *  cap at the far end of each side and a fading rule under the header. */
    private void paintPages(Layout L, int slabX0, int slabX1, double leftLimit, double rightLimit) {
        int here = hereIndex();
        if (here < 0) return;
        int capW = keyCapWidth("Z");
        for (int dir = -1; dir <= 1; dir += 2) {
            List<BleachRing.Page> side = new ArrayList<>();
            for (int i = here + dir; i >= 0 && i < ring.size(); i += dir) side.add(ring.get(i));
            if (side.isEmpty()) continue;
            double room = dir < 0 ? slabX0 - leftLimit : rightLimit - slabX1;
            // Show as many icons as fit; dots mark the ones left out.
            int shown;
            // Drops icons from the far end until the side fits its room. The width needed is the
            // gap, the icon pitches, half an icon, 3 texels, the key cap, and 6 more when dots are
            // shown. At least one icon is always kept.
            for (shown = side.size(); shown > 1
                    && PAGE_GAP + (shown - 1) * PAGE_PITCH + 8 + 3 + capW + (shown < side.size() ? 6 : 0) > room;
                 shown--) {
            }
            boolean dots = shown < side.size();
            int gap = PAGE_GAP;
            // When even one icon does not fit, the dots are dropped and the gap shrinks, but never
            // below 9 texels.
            if (gap + 8 + 3 + capW + (dots ? 6 : 0) > room) {
                dots = false;
                gap = (int) Math.max(9, Math.min(PAGE_GAP, room - (11 + capW)));
            }
            int from = dir < 0 ? slabX0 - gap : slabX1 + gap;
            for (int i = 0; i < shown; i++) {
                BleachRing.Page page = side.get(i);
                int cx = from + dir * i * PAGE_PITCH;
                boolean hov = hovering("page", page.id(), -1);
                pageIcon(page.icon(), cx - 8, 6, hov ? EvoArt.OFFWHITE : EvoArt.SILVER, hov ? 1.0 : 0.80);
                if (hov) text(page.label(), cx, 23, stage.t3, EvoArt.OFFWHITE, 1.0, 1, 0, false);
                box(cx - 10, 4, 20, 20, "page", page.id(), -1);
            }
            int lastX = from + dir * Math.max(0, shown - 1) * PAGE_PITCH;
            if (dots) {
                for (int k = 0; k < 3; k++) stage.back.dot(lastX + dir * (10 + k * 2), 14, EvoArt.SILVER_DIM, 0.80);
            }
            // The key cap starts 11 texels past the last icon's centre, or 17 when the dots sit
            // between them.
            int reach = 11 + (dots ? 6 : 0);
            keyCap(stage.back, dir < 0 ? "Z" : "C", dir < 0 ? lastX - reach - capW : lastX + reach, 10, false);
        }
        // The rule under the header, fading towards both edges and left open under the slab.
        int y = PAGE_Y + 15;
        for (int x = 4; x < L.cols() - 4; x++) {
            if (x <= slabX0 - 4 || x >= slabX1 + 4) {
                double a = EvoArt.level(0.50 * (1 - Math.abs(x - L.cols() / 2.0) / (L.cols() / 2.0)), 4, x, y);
                if (a > 0) stage.back.dot(x, y, EvoArt.SILVER, a * 0.60);
            }
        }
    }

    /** One page icon from a text grid: '#' full alpha, '+' at 45%, anything else blank. */
    private void pageIcon(String[] grid, int x, int y, int[] colour, double alpha) {
        for (int row = 0; row < grid.length; row++) {
            String line = grid[row];
            for (int col = 0; col < line.length(); col++) {
                char c = line.charAt(col);
                if (c == '#') stage.back.dot(x + col, y + row, colour, alpha);
                else if (c == '+') stage.back.dot(x + col, y + row, colour, alpha * 0.45);
            }
        }
    }

    // ── The footer hint rail ─────────────────────────────────────────────────

    /** Text size used on key caps. */
    private int small() {
        // Rounds t1 / 2.5, so t1 = 4 gives 2, never less than 1.
        return Math.max(1, Math.round(stage.t1 / 2.5f));
    }

    private int capRows() {
        return rowsFor(9, small(), 2);
    }

    /** A key cap sized to its label. */
    private int keyCapWidth(String label) {
        // Caps taller than 9 rows get 4 extra texels of width to keep their proportions.
        return (int) Math.ceil(width(label, small(), 1)) + 6 + (capRows() > 9 ? 4 : 0);
    }

    /** One key cap at (x, y) with its label centred; returns the cap's right edge. */
    private int keyCap(PixelCanvas layer, String label, int x, int y, boolean top) {
        int capCols = keyCapWidth(label);
        int rows = capRows();
        layer.put(EvoArt.cached("cap|" + capCols + "x" + rows,
                () -> RacePieces.keyCap(capCols, rows, false)), x, y, 1.0);
        text(label, x + capCols / 2.0, centred(y, rows, small()), small(),
                EvoArt.OFFWHITE, 1.0, 1, 0, top);
        return x + capCols;
    }

    private void paintFooter(Layout L) {
        // Raised by however many rows the key caps grow past 9, so taller caps stay above the
        // bottom edge.
        int y = L.rows() - 20 - (capRows() - 9);
        stage.back.rect(0, L.rows() - 27, L.cols(), 1, EvoArt.DIM, 0.6);

        // Right-aligned hints: key caps followed by their description. Space and Enter only show while
        // a choice can still be made.
        List<String[]> hints = new ArrayList<>();
        hints.add(new String[]{"A D", tr("screen.bleachcraft.adaptations.hint.move")});
        if (choosing && revealStart < 0) {
            hints.add(new String[]{"Space", tr("screen.bleachcraft.adaptations.hint.toggle")});
            hints.add(new String[]{"Enter", tr("screen.bleachcraft.adaptations.hint.confirm")});
        }
        hints.add(new String[]{"Z C", tr("screen.bleachcraft.adaptations.hint.screens")});
        hints.add(new String[]{"Esc", tr("screen.bleachcraft.adaptations.hint.close")});

        double x = L.cols() - 10;
        // Hints are laid out from the right edge leftwards, so they are walked in reverse. Each
        // takes its description, then its key caps in reverse order, then a 10 texel gap.
        for (int i = hints.size() - 1; i >= 0; i--) {
            String[] h = hints.get(i);
            x -= width(h[1], stage.t2, 1);
            text(h[1], x, centred(y, capRows(), stage.t2), stage.t2, EvoArt.SILVER, 1.0, 1, -1, false);
            x -= 4 + (capRows() > 9 ? 2 : 0);
            String[] keys = h[0].split(" ");
            for (int k = keys.length - 1; k >= 0; k--) {
                x -= keyCapWidth(keys[k]);
                keyCap(stage.back, keys[k], (int) Math.round(x), y, false);
                x -= 2;
            }
            x -= 10;
        }
    }

    // ── The subtitle and the toast shown in its place ────────────────────────

    private void paintSubtitle(Layout L) {
        String key = viewing()
                ? "screen.bleachcraft.adaptations.subtitle.view" : "screen.bleachcraft.adaptations.subtitle.choose";
        // The toast replaces the subtitle while it shows.
        double t = toastK();
        // During the reveal the subtitle stays hidden until 1.0s, then fades in.
        double k = (revealStart >= 0 ? EvoArt.smooth(1.0, 1.5, clock - revealStart) : 1.0) * (1.0 - t);
        text(tr(key), L.cols() / 2.0, L.subY(), stage.t2, EvoArt.SILVER, k, 1, 0, false);
        if (t > 0) {
            int off = (int) Math.round((1.0 - t) * 3); // rises into place as it fades in
            text(toastText, L.cols() / 2.0, L.subY() + off, stage.t2,
                    toastBad ? EvoArt.DANGER : EvoArt.OFFWHITE, t, 1, 0, false);
        }
    }

    // ── Tags ─────────────────────────────────────────────────────────────────

    /** One tag centred on [cx] with its top at [y], drawn into [layer]: a filled chip with an outer dark
     *  frame, an inner frame, an optional colour swatch, and the upper-cased label fitted to [maxDraw].
     *  The swatch is dropped when the label would not fit beside it. */
    private void tag(PixelCanvas layer, double cx, int y, String label, int fixedRows, int[] chipFill,
                     int[] lift, int[] text, int[] swatch, double alpha, double maxDraw) {
        int t3 = stage.t3;
        String up = label.toUpperCase(Locale.ROOT);
        // The 17 texels are the 12 texels of side padding plus the 5-wide swatch. A label too wide
        // for both drops the swatch first.
        if (swatch != null && stage.textWidth(up, t3, 1) + 17 > maxDraw) swatch = null;
        int sw = swatch != null ? 5 : 0;
        // Tracked when it fits, untracked otherwise.
        int tracking = stage.textWidth(up, t3, 1) + 12 + sw <= maxDraw ? 1 : 0;
        // A maxDraw of 1e9, as the footer tags pass, never truncates.
        up = fitText(up, maxDraw - 12 - sw, t3, tracking);
        int w = (int) Math.ceil(stage.textWidth(up, t3, tracking)) + 12 + sw;
        int x = (int) Math.round(cx - w / 2.0);
        int rows = fixedRows;
        layer.rect(x + 1, y + 1, w - 2, rows - 2, chipFill, 0.95 * alpha);
        layer.frame(x, y, w, rows, EvoArt.darken(lift, 0.45), alpha, 2);
        layer.frame(x + 1, y + 1, w - 2, rows - 2, lift, alpha, 1);
        if (swatch != null) {
            int sy = y + rows / 2 - 1;
            layer.rect(x + 4, sy, 3, 3, swatch, alpha);
            layer.dot(x + 4, sy, EvoArt.lighten(swatch, 0.4), alpha); // one highlight texel
        }
        text(up, x + 6 + sw + (w - 12 - sw) / 2.0, centred(y, rows, t3), t3,
                text, alpha, tracking, 0, layer == stage.front);
    }

    // ── A card ───────────────────────────────────────────────────────────────

    private void paintCard(Layout L, int i) {
        ArrancarAdaptationsPayload.Card c = cards.get(i);
        Inner I = L.in();
        final PixelCanvas B = stage.back;
        String look = lookOf(c);
        int[] acc = accentOf(c);
        boolean focused = focus == i && revealStart < 0;
        boolean hov = hovering("card", null, i);
        boolean faded = "faded".equals(look);
        boolean lit = "lit".equals(look);

        // Focused or hovered cards lift by one texel; never when still or faded.
        int lift = (!(focused || hov) || still() || faded) ? 0 : 1;
        // The hit box below uses the lifted y, so a lifted card's box moves with it.
        int x = L.cardX(i);
        int y = L.y0() - lift;
        int w = L.cw();
        int h = L.ch();

        // Seconds into the reveal (99 when none runs). Faded cards dim from full to 55% over it.
        double r = revealStart >= 0 ? clock - revealStart : 99;
        // r is 99 when no reveal runs, so a faded card sits at a steady 0.55. During a reveal it
        // dims from 1.0 to 0.55 between 0.25s and 0.9s.
        double fadeA = faded ? 0.55 + 0.45 * (1 - EvoArt.smooth(0.25, 0.9, r)) : 1.0;
        int[] card = faded ? EvoArt.DIM : lit ? EvoArt.OFFWHITE : hov ? EvoArt.SILVER : EvoArt.SILVER_DIM;
        card(B, x, y, w, h, card, AdaptationArt.ARRANCAR_INK, 0.90, 3);

        // The kind tag at the top, with the accent as its swatch.
        tag(B, x + w / 2.0, y + 4, tr("screen.bleachcraft.adaptations.kind." + c.kind()), I.tagRows(), EvoArt.INK,
                faded ? EvoArt.DIM : EvoArt.SILVER_DIM,
                faded ? EvoArt.SILVER_DIM : lit ? EvoArt.OFFWHITE : EvoArt.SILVER,
                faded ? GREY_LIGHT : acc, 1.0, w - 8);

        // ── The art panel, with a dithered floor shadow near its bottom.
        int ax = x + 5;
        int ay = y + I.top();
        int aw = w - 10;
        int ah = I.artH();
        card(B, ax, ay, aw, ah, EvoArt.DEEP, EvoArt.FIELD, 0.90, 2);
        // A flat ellipse 0.84 × aw wide and 8 rows tall, drawn from 11 rows above the panel
        // bottom. Dither coverage is 0.45 at its centre and 0 at its rim.
        for (int yy = 0; yy < 8; yy++) {
            for (int xx = 0; xx < aw; xx++) {
                double e = Math.pow((xx - aw / 2.0) / (aw * 0.42), 2)
                        + Math.pow((yy - 4) / 4.0, 2);
                if (e < 1 && EvoArt.threshold(xx + ax, yy + ay) < (1 - e) * 0.45) {
                    B.dot(ax + xx, ay + ah - 11 + yy, EvoArt.DIM, 0.8);
                }
            }
        }

        // A kept card gets an accent glow rising from the bottom of the panel.
        if (lit) {
            // Twelve rows ending 3 above the panel bottom. Coverage grows from 0 at the top row to
            // about 0.5 at the bottom.
            for (int yy = 0; yy < 12; yy++) {
                for (int xx = 3; xx < aw - 3; xx++) {
                    double t = yy / 12.0;
                    if (EvoArt.threshold(xx + ax, yy + ay) < t * 0.55) {
                        B.dot(ax + xx, ay + ah - 14 + yy, acc, 0.4);
                    }
                }
            }
        }

        // ── The artwork: a form preview for body cards, an emblem otherwise.
        if (isBody(c)) {
            HollowForm f = form(c);
            HollowLadder.Body body = HollowLadder.Body.of(f);
            float yaw = body == null ? -28.0f : body.yaw;
            if (lit) previews.add(new Preview(f, 0, ax + 2, ay + 2, aw - 4, ah - 4, yaw, 0, 0));
            else if (faded) {
                previews.add(new Preview(f, FADED_TINT, ax + 2, ay + 2, aw - 4, ah - 4, yaw, 0, 0));
            } else {
                // Dark: a black silhouette over four one-step offset copies in a rim tint, which outline it.
                int rim = EvoArt.argb(EvoArt.mix(acc, EvoArt.OFFWHITE, 0.40), 1.0);
                // These four copies are drawn before the black one, which lands on top, so only a
                // one-step rim of tint shows around the silhouette.
                for (int[] s : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
                    previews.add(new Preview(f, rim, ax + 2, ay + 2, aw - 4, ah - 4, yaw, s[0], s[1], true));
                }
                previews.add(new Preview(f, 0xFF000000, ax + 2, ay + 2, aw - 4, ah - 4, yaw, 0, 0));
            }
        } else {
            // Rounded down to an even size so the emblem centres on whole texels. For example, a
            // smaller side of 75 gives 66.
            int size = 2 * ((Math.min(aw, ah) - 8) / 2);
            int step = still() ? 0 : (int) Math.floor(clock / 0.6);
            int[] g = lit ? acc : faded ? EvoArt.DIM : EMBLEM_DARK;
            int[] hiC = lit ? EvoArt.mix(acc, AdaptationArt.BONE, 0.55) : faded ? GREY_LIGHT : EvoArt.SILVER_DIM;
            String tone = lit ? "lit" : faded ? "faded" : "dark";
            // The key holds size, tone and animation step, so the emblem repaints every 0.6s and
            // on any look change; emblem() evicts the slot's older entry.
            Texels em = emblem(i, c.id() + "|" + size + "|" + tone + "|" + step,
                    () -> AdaptationArt.emblem(c.id(), size, g, hiC, step));
            B.put(em, (int) Math.round(ax + aw / 2.0 - size / 2.0), (int) Math.round(ay + ah / 2.0 - size / 2.0),
                    faded ? fadeA : 1.0);
        }
        // Early in the reveal a kept card is covered by paper that dithers away.
        if (r < 0.9 && lit && !still()) {
            // Cover goes from full to none between 0.15s and 0.9s into the reveal. The 1.05 factor
            // keeps it fully solid at the start.
            double k = 1.0 - EvoArt.smooth(0.15, 0.9, r);
            ditherArea(EvoArt.PAPER, (xx1, yy1) -> k * 1.05, 0.95, x + 2, y + 2, x + w - 2, y + h - 2);
        }

        // ── Text: source, name, tier, effect and the traits it comes from.
        int tx = x + I.pad();
        int tw = I.w();
        double textA = faded ? fadeA * 0.85 : 1.0;
        int t2 = stage.t2;
        int t3 = stage.t3;

        int ty = ay + ah + 4;
        Fit source = fitLines(lang(c.id(), "source"), tw, t3, 2);
        for (int k = 0; k < source.lines().size(); k++) {
            text(source.lines().get(k), x + w / 2.0, ty + k * lineH(t3), t3,
                    faded ? EvoArt.DIM : EvoArt.SILVER_DIM, textA, source.tracking(), 0, false);
        }
        ty += I.sourceLines() * lineH(t3) + 3;

        // The name, at most two lines, centred in the space reserved for the longest name.
        int np = I.nameLines();
        List<String> names = wrap(lang(c.id(), "name"), tw, t2, 1);
        if (names.size() > 2) names = names.subList(0, 2);
        for (int k = 0; k < names.size(); k++) {
            // A name shorter than the reserved lines is pushed down by half a line per missing
            // line, so one line in a two-line slot sits centred.
            text(names.get(k), x + w / 2.0, ty + k * lineH(t2) + (np - names.size()) * lineH(t2) / 2.0,
                    t2, faded ? EvoArt.SILVER_DIM : lit ? EvoArt.OFFWHITE : EvoArt.SILVER, textA, 1, 0, false);
        }
        ty += np * lineH(t2) + 2;

        // The tier as a roman numeral followed by three pips.
        String roman = tr("screen.bleachcraft.adaptations.tier", ROMAN[Math.max(1, Math.min(3, c.tier()))]);
        // The tier is clamped to 1..3 for the numeral, while the pips below use the raw tier.
        double rw = width(roman, t3, 1);
        double packW = rw + 4 + 3 * 7 - 2; // roman + gap + three 5-wide pips at 7 texel pitch
        int rx = (int) Math.round(x + w / 2.0 - packW / 2.0);
        int rowsTier = Math.max(5, capTexels(t3));
        text(roman, rx, centred(ty, rowsTier, t3), t3, faded ? EvoArt.DIM : EvoArt.SILVER, textA, 1, -1, false);
        int[] pipC = faded ? EvoArt.DIM : lit ? acc : EvoArt.SILVER_DIM;
        for (int p = 0; p < 3; p++) {
            pip(B, (int) Math.round(rx + rw + 4 + p * 7), ty + (rowsTier - 5) / 2, p < c.tier() ? pipC : EvoArt.DIM, p < c.tier(), textA);
        }
        ty += rowsTier + 5;

        // ── The effect, under a rule that fades towards both ends.
        for (int xx = 0; xx < tw; xx++) {
            double a = EvoArt.level(0.70 * (1 - Math.abs(xx - tw / 2.0) / (tw / 2.0)), 4, tx + xx, ty);
            if (a > 0) B.dot(tx + xx, ty, faded ? EvoArt.DIM : lit ? EvoArt.mix(acc, EvoArt.SILVER, 0.5) : EvoArt.SILVER_DIM, a * textA);
        }
        ty += 5 + rise(t2);
        // Effect text keeps its case and is drawn untracked, matching how layout() counted its
        // lines.
        for (String ln : wrap(lang(c.id(), "effect." + c.tier()), tw, t2, 0, false)) {
            stage.text(ln, tx, ty, t2, faded ? EvoArt.SILVER_DIM : lit ? EvoArt.OFFWHITE : EvoArt.SILVER, textA,
                    0, -1, false, false);
            ty += lineH(t2);
        }

        // ── "FROM": the traits it comes from, as bullets, plus a "more" line for the rest.
        List<String> items = new ArrayList<>(c.traits());
        if (c.more() > 0) items.add(tr("screen.bleachcraft.adaptations.more", c.more()));
        // Anchored upwards from the footer tag.
        int fy = y + h - (I.tagRows() + 1) / 2 - 4 - items.size() * lineH(t3) - lineH(t3);
        // fy starts above the footer tag by the heading plus one line per item, so the list ends
        // just above the tag. For example, tagRows 9 leaves 5 rows for the tag's upper half.
        text(tr("screen.bleachcraft.adaptations.from"), tx, fy, t3, faded ? EvoArt.DIM : EvoArt.SILVER_DIM, textA, 1, -1, false);
        fy += lineH(t3);
        for (int k = 0; k < items.size(); k++) {
            boolean more = c.more() > 0 && k == items.size() - 1; // the "more" line has no bullet
            Fit b = fitLines(items.get(k), tw - 4, t3, 1);
            if (!more) B.dot(tx, fy + capTexels(t3) / 2 - 1, faded ? EvoArt.DIM : lit ? acc : EvoArt.SILVER_DIM, textA);
            text(b.lines().get(0), tx + (more ? 0 : 3), fy, t3, faded ? EvoArt.DIM : more ? EvoArt.SILVER_DIM : lit ? EvoArt.OFFWHITE : EvoArt.SILVER, textA, b.tracking(), -1, false);
            fy += lineH(t3);
        }

        // ── Footer tag: "kept" on kept cards, "faded" on the others once the choice is made.
        if (lit || faded) {
            String mark = tr(lit ? "screen.bleachcraft.adaptations.kept" : "screen.bleachcraft.adaptations.faded");
            // The tag straddles the card's bottom edge, with about half of it hanging below.
            int footY = y + h - (I.tagRows() + 1) / 2 - 1;
            if (lit) {
                // Early in the reveal it goes to the front layer so the paper dither does not cover it.
                tag(r < 0.9 && !still() ? stage.front : B, x + w / 2.0, footY, mark,
                        I.tagRows(), EvoArt.PAPER, EvoArt.SILVER, EvoArt.INK, null, 1.0, 1e9);
            } else {
                tag(B, x + w / 2.0, footY, mark,
                        I.tagRows(), EvoArt.INK, EvoArt.DIM, EvoArt.SILVER_DIM, null, textA, 1e9);
            }
        }

        if (focused) {
            // Focus brackets settle in from 3 texels further out.
            double sk = still() ? 1 : EvoArt.easeOut(EvoArt.clamp01((clock - focusSince) / 0.18));
            // Brackets start 5 texels out and settle at 2 over 0.18s.
            int o = (int) Math.round(3 * (1 - sk)) + 2;
            brackets(B, x - o, y - o, w + 2 * o, h + 2 * o, EvoArt.OFFWHITE, 6);
        }
        box(x, y, w, h, "card", null, i);
    }

    // ── The confirm dialog: title slab, body, the kept names, and two plates ─

    private void paintDialog(Layout L) {
        PixelCanvas F = stage.front;
        // Eases from 0 to 1 over 0.2s. It drives the dim behind the dialog, which rises to 72%,
        // and a 6 texel rise into place.
        double k = still() ? 1 : EvoArt.easeOut(EvoArt.clamp01((clock - dialogSince) / 0.2));

        // Dim everything behind the dialog.
        F.rect(0, 0, L.cols(), L.rows(), EvoArt.INK, 0.72 * k);

        String head = tr("screen.bleachcraft.adaptations.confirm.title");
        int headW = (int) Math.ceil(width(head, stage.t1, 2) + 44);
        int dw = Math.min(L.cols() - 30, Math.max(248, headW + 24));
        int t2 = stage.t2;
        List<String> body = wrap(tr("screen.bleachcraft.adaptations.confirm.body"), dw - 28, t2, 0, false);
        List<ArrancarAdaptationsPayload.Card> picked = cards.stream().filter(this::isKept).toList();
        int mp = 2, plateRows = rowsFor(12, t2, mp);
        // Dialog height is the slab room, the body lines, the kept names, and the plate row with
        // its margins.
        int dh = 16 + body.size() * lineH(t2) + 6 + picked.size() * lineH(t2) + 10 + plateRows + 2 * mp + 10;
        int dx = (int) Math.round(L.cols() / 2.0 - dw / 2.0);
        int dy = (int) Math.round(L.rows() / 2.0 - dh / 2.0) + (int) Math.round((1 - k) * 6);

        card(F, dx, dy, dw, dh, EvoArt.SILVER, AdaptationArt.ARRANCAR_INK, 0.97, 3);
        // The title slab sits over the dialog's top rim.
        int slabCols = Math.min(dw - 10, headW);
        F.put(EvoArt.cached("slab|" + slabCols, () -> HeaderSlab.paint(slabCols, 16, true, "both")),
                (int) Math.round(L.cols() / 2.0 - slabCols / 2.0), dy - 8, 1.0);
        text(head, L.cols() / 2.0, dy - 4, stage.t1, EvoArt.INK, 1.0, 2, 0, true);

        int y = dy + 16;
        for (String ln : body) {
            stage.text(ln, L.cols() / 2.0, y, t2, EvoArt.SILVER, 1.0, 0, 0, false, true);
            y += lineH(t2);
        }
        y += 6;
        // The kept cards' names, each behind a pip in its accent, as a block centred on the dialog.
        double namesW = 0;
        for (ArrancarAdaptationsPayload.Card c : picked) namesW = Math.max(namesW, width(lang(c.id(), "name"), t2, 1));
        int sx = (int) Math.round(L.cols() / 2.0 - (namesW + 8) / 2.0);
        for (ArrancarAdaptationsPayload.Card c : picked) {
            String nm = lang(c.id(), "name");
            pip(F, sx, y + (capTexels(t2) - 5) / 2, accentOf(c), true, 1.0);
            text(nm, sx + 8, y, t2, EvoArt.OFFWHITE, 1.0, 1, -1, true);
            y += lineH(t2);
        }
        y += 10;

        // Two plates, "no" then "yes", centred; the selected one gets brackets.
        String[][] defs = {
            {"no", tr("screen.bleachcraft.adaptations.confirm.no"), "normal"},
            {"yes", tr("screen.bleachcraft.adaptations.confirm.yes"), "primary"},
        };
        int pw = 56;
        int inset = 2;
        // Each plate is at least 56 wide, or its widest label plus 18.
        for (String[] d : defs) pw = Math.max(pw, (int) Math.ceil(width(d[1], t2, 2)) + 18);
        // Two plates with their insets and a 10 texel gap between them, centred as one block.
        int blockW = 2 * (pw + 2 * inset) + 10;
        int px0 = (int) Math.round(L.cols() / 2.0 - blockW / 2.0);
        for (int j = 0; j < 2; j++) {
            String id = defs[j][0];
            String variant = defs[j][2];
            int px = px0 + j * (pw + 2 * inset + 10);
            boolean on = id.equals(dialog);
            boolean hov = hovering("plate", id, -1);
            F.put(EvoArt.plate(pw, plateRows,
                            !on && !hov ? "idle" : "hover", variant), px, y, 1.0);
            text(defs[j][1], px + inset + pw / 2.0, centred(y + inset, plateRows, t2), t2,
                    "primary".equals(variant) ? EvoArt.INK : EvoArt.OFFWHITE, 1.0, 2, 0, true);
            if (on) brackets(F, px - 1, y - 1, pw + 2 * inset + 2, plateRows + 2 * inset + 2, EvoArt.OFFWHITE, 4);
            box(px, y, pw + 2 * inset, plateRows + 2 * inset, "plate", id, -1);
        }
    }

    // ── The reveal ───────────────────────────────────────────────────────────

    /** A paper flash that spreads from the card row and thins out over the first 0.6s; the reveal ends
     *  after {@link #REVEAL} seconds. */
    private void paintReveal(Layout L) {
        double t = clock - revealStart;
        if (t < 0.6 && !still()) {
            double k = EvoArt.smooth(0, 0.6, t);
            double cx = L.cols() / 2.0;
            double cy = L.y0() + L.ch() / 2.0;
            double reach = 40 + k * L.cols() * 0.7;
            // Coverage is highest at the card row's centre and falls off with distance. The
            // vertical distance is stretched by 1.6, so the flash spreads wider than tall. Its
            // reach grows from 40 texels to 40 + 0.7 × cols.
            ditherArea(EvoArt.PAPER, (xx, yy) -> (1 - k) * 1.3 * (1 - Math.hypot(xx - cx, (yy - cy) * 1.6) / reach),
                    0.92, 0, 0, L.cols(), L.rows());
        }
        // The reveal ends here while painting, and input returns once revealStart is back to -1.
        if (t >= REVEAL) revealStart = -1;
    }

    /** Moves, draws and retires the reveal shards. */
    private void paintParticles(double dt) {
        // removeIf both advances and draws each shard, dropping it once its life exceeds its max.
        particles.removeIf(q -> {
            q.life += dt;
            if (q.life > q.max) return true;
            q.vy += q.g * dt;
            q.x += q.vx * dt;
            q.y += q.vy * dt;
            // Opacity falls linearly from 1 to 0 over the shard's life.
            stage.front.rect(q.x, q.y, q.size, q.size, q.c, 1 - q.life / q.max);
            return false;
        });
    }

    /** Bursts 18 shards out of every kept card. */
    private void revealShards(Layout L) {
        if (still()) return;
        for (int i = 0; i < cards.size(); i++) {
            ArrancarAdaptationsPayload.Card c = cards.get(i);
            if (!isKept(c)) continue;
            for (int n = 0; n < 18; n++) {
                // The angles and speeds come from the threshold pattern rather than a random
                // source, so the same cards always burst the same way.
                double a = EvoArt.threshold(i * 17 + n, 3.0) * Math.PI * 2;
                double s = 30 + EvoArt.threshold(n, i * 7 + 1) * 70;
                Particle q = new Particle();
                q.x = L.cardX(i) + L.cw() / 2.0;
                q.y = L.y0() + L.ch() * 0.35;
                q.vx = Math.cos(a) * s;
                // Speeds run from 30 to 100 texels per second with a 30 upward kick. Gravity then
                // pulls shards down at 120 per second squared.
                q.vy = Math.sin(a) * s - 30;
                q.g = 120;
                // Each shard lives 0.6 to 1.2s. Every third shard takes the card's accent and
                // every fourth is 2 texels wide.
                q.max = 0.6 + EvoArt.threshold(n * 3, i) * 0.6;
                q.c = n % 3 == 0 ? accentOf(c) : AdaptationArt.BONE;
                q.size = n % 4 == 0 ? 2 : 1;
                particles.add(q);
            }
        }
    }

    private void beginReveal() {
        // Clears the dialog and any toast so the reveal starts on a clean screen.
        revealStart = clock;
        dialog = null;
        toastUntil = 0;
        EvoSounds.burst(1.0f, 1.0f);
        EvoSounds.focus();
        if (minecraft != null) {
            // Refreshes the stage before layout() because accept may start the reveal outside a
            // render pass.
            stage.begin(minecraft);
            revealShards(layout());
        }
    }

    // ── Actions ──────────────────────────────────────────────────────────────

    private void setFocus(int i, boolean quiet) {
        // Clamps to the card range, so on an empty list focus becomes 0.
        int next = Math.max(0, Math.min(cards.size() - 1, i));
        if (next == focus) return;
        // The old focus becomes the wash that fades out under the new one.
        washFrom = focus;
        washSince = clock;
        focus = next;
        focusSince = clock;
        if (!quiet) EvoSounds.tick();
    }

    /** Keeps or drops card [i] while choosing; refuses a fourth card. */
    private void toggle(int i) {
        if (!choosing || revealStart >= 0 || sentAt >= 0 || i < 0 || i >= cards.size()) return;
        ArrancarAdaptationsPayload.Card c = cards.get(i);
        if (isKept(c)) {
            kept.remove(c.id());
            EvoSounds.tick(0.85f);
            return;
        }
        // A fourth card is refused with a rejection, not swapped in.
        if (kept.size() >= KEEP) {
            reject(tr("screen.bleachcraft.adaptations.full"));
            return;
        }
        kept.add(c.id());
        EvoSounds.focus();
    }

    /** Opens the confirm dialog, with "no" selected, once enough cards are kept. */
    private void confirm() {
        if (!choosing || revealStart >= 0 || sentAt >= 0) return;
        if (kept.size() < KEEP) {
            reject(tr("screen.bleachcraft.adaptations.need", KEEP - kept.size()));
            return;
        }
        EvoSounds.whoosh();
        toastUntil = 0;
        // The dialog opens with "no" selected, so the pick is only sent after a deliberate move to
        // "yes".
        dialog = "no";
        dialogSince = clock;
    }

    /** Closes the dialog; on "yes" sends the pick to the server and waits for its answer. */
    private void answer(boolean yes) {
        // Clearing the dialog comes first, so "no" simply returns to choosing.
        dialog = null;
        EvoSounds.press();
        if (!yes) return;
        sentAt = clock;
        // Sends a copy of the kept list. sentAt starts the ANSWER_WAIT timeout, and toggle and
        // confirm refuse input until accept clears it.
        ClientPacketDistributor.sendToServer(ArrancarAdaptationActionPayload.choose(List.copyOf(kept)));
    }

    private void choosePage(int offset) {
        int here = hereIndex();
        int index = here + offset;
        if (here >= 0 && index >= 0 && index < ring.size()) openPage(ring.get(index).id());
    }

    private void openPage(String id) {
        if (minecraft == null || leaving != null) return;
        // Unknown page ids give null and are ignored. Every action runs only after the dither-out.
        Runnable go = switch (id) {
            case "inventory" -> () -> ClientPacketDistributor.sendToServer(new BleachInventoryOpenRequestPayload(true));
            case "stats" -> () -> minecraft.gui.setScreen(new BleachStatSheetScreen(parent));
            case "skills" -> () -> minecraft.gui.setScreen(new BleachSkillTreeScreen(parent));
            case "character" -> () -> HumanoidCustomizationClient.requestOpenFromInventory(false);
            case "weapon" -> () -> HumanoidCustomizationClient.requestOpenFromInventory(true);
            default -> null;
        };
        if (go != null) {
            EvoSounds.press();
            leave(go);
        }
    }

    /** Returns to the parent screen, or closes when there is none. */
    private void back() {
        if (minecraft == null || leaving != null) return;
        EvoSounds.press();
        // With no parent, leaving closes the screen outright.
        if (parent != null) leave(() -> minecraft.gui.setScreen(parent));
        else leave(this::onClose);
    }

    /** Starts the dither-out; {@link #tick} runs [go] when it has finished. */
    private void leave(Runnable go) {
        dialog = null;
        leaving = go;
        leaveStart = clock;
    }

    // ── Input ────────────────────────────────────────────────────────────────

    /** Enter or keypad Enter. */
    private static boolean isConfirmKey(int key) {
        return key == 257 || key == 335;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // `add` returns false when the key is already in the set, which marks an auto-repeat. It
        // runs before the swallow check so swallowed keys are still tracked and their release
        // clears them.
        boolean repeat = !downKeys.add(key);
        // Keys held over from the opening screen, and everything while leaving, are swallowed.
        if (leaving != null || staleKeys.contains(key)) return true;
        boolean left = key == 263 || key == 65; // left arrow, A
        boolean right = key == 262 || key == 68; // right arrow, D
        if (dialog != null) {
            if (event.isEscape()) {
                // Escape inside the dialog only dismisses the dialog, as a "no". It never leaves
                // the screen.
                answer(false);
            } else if (left || right || key == 258) { // Tab also switches the selected plate
                dialog = "no".equals(dialog) ? "yes" : "no";
                EvoSounds.tick();
            } else if ((isConfirmKey(key) || key == 32) && !repeat) {
                answer("yes".equals(dialog));
            }
            return true;
        }
        if (event.isEscape()) {
            back();
            return true;
        }
        // While waiting for the server or during the reveal, every key except Escape is consumed
        // and does nothing.
        if (revealStart >= 0 || sentAt >= 0) return true;
        if (left) {
            setFocus(focus - 1, false);
        } else if (right) {
            setFocus(focus + 1, false);
        } else if (key == 32) {
            if (!repeat) toggle(focus);
        } else if (isConfirmKey(key)) {
            if (!repeat) confirm();
        } else if (key == 90 || key == 67) { // Z, C
            choosePage(key == 90 ? -1 : 1);
        } else {
            // Unhandled keys go to Screen. Escape never gets there because it is handled above.
            return super.keyPressed(event);
        }
        return true;
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Releasing a key ends its repeat tracking and frees a stale key at once.
        downKeys.remove(event.key());
        staleKeys.remove(event.key());
        return super.keyReleased(event);
    }

    @Override
    public void mouseMoved(double x, double y) {
        Box b = revealStart < 0 && leaving == null ? hit(x * stage.guiScale, y * stage.guiScale) : null;
        String key = b == null ? "" : b.key();
        // Hit boxes come from the last painted frame. The tick sounds only on entering a new box,
        // never on leaving to empty space.
        if (!key.equals(hoverKey) && b != null) EvoSounds.tick();
        hoverKey = key;
        hover = b;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button acts, and every click is consumed even when it hits nothing.
        if (event.button() != 0 || minecraft == null || leaving != null || revealStart >= 0) return true;
        Box b = hit(event.x() * stage.guiScale, event.y() * stage.guiScale);
        if (b == null) return true;
        if (dialog != null) {
            if ("plate".equals(b.kind())) answer("yes".equals(b.id()));
            return true;
        }
        switch (b.kind()) {
            case "page" -> openPage(b.id());
            case "card" -> {
                // A click focuses the card quietly, since toggle plays its own sound.
                setFocus(b.index(), true);
                toggle(b.index());
            }
            default -> {
            }
        }
        return true;
    }
}

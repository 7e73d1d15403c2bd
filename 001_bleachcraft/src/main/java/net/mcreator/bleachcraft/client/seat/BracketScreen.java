/*
 * Draws a tournament bracket overlay from a server-sent BracketPayload and reports the player's
 * choice back as a single BracketActionPayload. update() builds a reveal schedule from how many
 * winners were already seen. Each frame, phase() works out the current phase from the payload
 * state, the time since that payload arrived, and the skip and keep-viewing flags.
 * extractRenderState rebuilds the buttons for that phase, paints ground, banners, signboard,
 * ropes, cards, medallion and buttons in window pixels, and queues knockout stamps to draw last.
 * Keys and clicks go through act(), and answer() lets only the first action per payload reach the
 * server.
 */
package net.mcreator.bleachcraft.client.seat;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.menu.QuestArt;
import net.mcreator.bleachcraft.client.menu.QuestMapArt;
import net.mcreator.bleachcraft.client.quest.QuestMapCanvas;
import net.mcreator.bleachcraft.story.arcs.seat.BracketActionPayload;
import net.mcreator.bleachcraft.story.arcs.seat.BracketPayload;
import net.mcreator.bleachcraft.story.arcs.seat.TournamentBracket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * The tournament bracket screen: four rounds of cards joined by ropes,
 * banners and a signboard in the division's colour, knockout stamps,
 * and the 3rd Seat / Sternritter medallion.
 *
 * Phases: OPENING (Accept) -> REVEAL (newly decided matches animate
 * in; Skip / SPACE stops it) -> CHOICE (Continue to next match /
 * Keep viewing) -> ... -> CHAMPION (Close).
 */
public final class BracketScreen extends Screen {

    public static final int PLAYER_GREEN_RGB = 0x60F268;

    /**
     * The divisional colours, 1st through 13th.
     */
    public static final int[][] DIVISION_COLOURS = {
            {0xD0, 0x46, 0xC8}, {0xFF, 0xA5, 0x1F}, {0x9E, 0xF0, 0xA8},
            {0xE0, 0xA0, 0xB4}, {0x8F, 0xE3, 0xF0}, {0x4F, 0x86, 0xF0},
            {0xC8, 0xB0, 0x74}, {0xE8, 0x58, 0x8A}, {0xD9, 0x62, 0x2B},
            {0x2F, 0xA8, 0x66}, {0xB9, 0xA3, 0xE8}, {0xB5, 0xB8, 0x3A},
            {0xD0, 0x28, 0x3C}
    };

    /**
     * Fixed reference taken at class load, so now() returns seconds as a small double rather than
     * raw nanoTime; reveal timing subtracts these values.
     */
    private static final long EPOCH = System.nanoTime();

    /**
     * Never stored; phase() recomputes it every frame. It selects the buttons and what ENTER,
     * SPACE and V do.
     */
    private enum Phase { OPENING, REVEAL, CHOICE, VIEWING, CHAMPION }

    /**
     * x and y are window pixels of the top-left corner, while cols and rows count cells. The hit
     * box is cols and rows multiplied by layout.d, as buttonAt checks.
     */
    private record Button(String id, String label, boolean primary,
                          int x, int y, int cols, int rows) {}

    /**
     * Queued by drawBlock during the card pass; scale is handed to the art drawer as the draw
     * scale and alpha as the opacity.
     */
    private record Stamp(int x, int y, int scale, float alpha) {}

    /**
     * Cache of painted textures looked up by a name plus a key string; released in removed().
     */
    private final QuestMapArt art = new QuestMapArt("seat_bracket");

    private BracketPayload payload;
    private BracketLayout.Reveal reveal;
    /**
     * Time from now() when the current payload arrived; all reveal animation is measured from here
     * as rt.
     */
    private double revealAt;
    /**
     * Set by Skip or SPACE during REVEAL; revealing() then turns false at once, so the next frame
     * leaves REVEAL.
     */
    private boolean skipped;
    /**
     * Turns CHOICE into VIEWING, which swaps the two-button footer for a single Continue.
     */
    private boolean keepViewing;
    /**
     * Guards answer() so at most one action per payload goes to the server, even though choose,
     * onClose and removed all try to send.
     */
    private boolean answered;

    /**
     * Rebuilt in extractRenderState whenever the metrics width or height differ from the cached
     * layout's W and H.
     */
    private BracketLayout layout;
    /**
     * Baked rope canvas, reused across frames until the string built into cordKey changes.
     */
    private QuestMapCanvas cords;
    private String cordKey = "";
    private List<Button> buttons = List.of();
    private String hover;

    public BracketScreen(BracketPayload payload) {
        // The title is chosen from the quincy flag; a null payload gets the tournament title.
        super(Component.literal(payload != null && payload.quincy()
                ? "Sternritter Selection" : "3rd Seat Tournament"));
        // update ignores null, so a null payload leaves payload unset and extractRenderState
        // returns before drawing anything.
        this.update(payload);
    }

    /**
     * A new payload restarts the reveal, clears "keep viewing" and
     * re-arms the answer.
     */
    public void update(BracketPayload newPayload) {
        if (newPayload == null) return;
        this.payload = newPayload;
        int decided = newPayload.winners().size();
        // An OPENING payload counts every decided match as already seen. Otherwise the server's
        // seen count is clamped to 0..decided before BracketLayout.schedule builds the timing; for
        // example, seen 9 with 7 winners becomes 7, and seen -1 becomes 0.
        int seen = newPayload.state() == BracketPayload.State.OPENING
                ? decided : Math.clamp(newPayload.seen(), 0, decided);
        this.reveal = BracketLayout.schedule(seen, decided);
        // Resetting these lets the new payload animate from its own start and send a fresh answer,
        // even if a previous payload's choice was already sent.
        this.revealAt = now();
        this.skipped = false;
        this.keepViewing = false;
        this.answered = false;
    }

    public static int divisionColour(int division) {
        // Division 0, negatives and anything above 13 fall back to 13, so the array index stays
        // within 0..12.
        int safe = division >= 1 && division <= 13 ? division : 13;
        return BracketPaint.rgb(DIVISION_COLOURS[safe - 1]);
    }

    private static double now() {
        return (System.nanoTime() - EPOCH) / 1_000_000_000.0;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the screen in single player.
        return false;
    }

    @Override
    protected void init() {
        super.init();
        CharacterSelectType.invalidateAdvances();
    }

    @Override
    public void removed() {
        // Drops the rope canvas and its key so they are rebaked if the screen opens again. The
        // CLOSE below is ignored by answer() when a choice was already sent.
        this.art.close();
        this.cords = null;
        this.cordKey = "";
        this.answer(BracketActionPayload.Action.CLOSE);
        super.removed();
    }

    @Override
    public void onClose() {
        // Sent before super.onClose so this CLOSE goes out first; when removed() follows, the
        // answered flag stops a second one.
        this.answer(BracketActionPayload.Action.CLOSE);
        super.onClose();
    }

    private void answer(BracketActionPayload.Action action) {
        if (this.answered) return;
        this.answered = true;
        // With no connection nothing is sent, but answered stays true, so later actions for this
        // payload are dropped too.
        if (Minecraft.getInstance().getConnection() != null) {
            ClientPacketDistributor.sendToServer(new BracketActionPayload(action));
        }
    }

    private void choose(BracketActionPayload.Action action) {
        // The chosen action is recorded first, so the CLOSE that onClose then attempts is ignored.
        this.answer(action);
        this.onClose();
    }

    private boolean revealing(double now) {
        // Needs an unskipped schedule with a positive end, and fewer than end seconds since
        // revealAt. For example, with end 4.0 and the payload 2.5 s old, the reveal is still
        // running.
        return !this.skipped && this.reveal != null && this.reveal.end() > 0
                && now - this.revealAt < this.reveal.end();
    }

    private Phase phase(double now) {
        // The order matters. OPENING overrides everything, and an unfinished reveal is shown
        // before FINAL becomes CHAMPION. Only then does keepViewing choose between VIEWING and
        // CHOICE.
        if (this.payload == null || this.payload.state() == BracketPayload.State.OPENING) {
            return Phase.OPENING;
        }
        if (this.revealing(now)) {
            return Phase.REVEAL;
        }
        if (this.payload.state() == BracketPayload.State.FINAL) {
            return Phase.CHAMPION;
        }
        return this.keepViewing ? Phase.VIEWING : Phase.CHOICE;
    }

    private double progress(int r, int k, double rt, boolean revealing) {
        // Returns -1 for a match with no winner yet, 1 for a settled match, and a raw fraction for
        // one animating now. The fraction is not clamped. For example, start 1.0, duration 2.0 and
        // rt 2.3 give 0.65, the threshold callers treat as decided.
        int i = BracketLayout.index(r, k);
        if (i >= this.payload.winners().size()) return -1;
        if (revealing && this.reveal.animates(i)) {
            return (rt - this.reveal.start()[i]) / this.reveal.dur()[i];
        }
        return 1;
    }

    private TournamentBracket.Entrant entrant(int slot) {
        List<TournamentBracket.Entrant> all = this.payload.entrants();
        if (slot >= 0 && slot < all.size()) return all.get(slot);
        // An out-of-range slot gets a placeholder named "?" instead of an index exception.
        return new TournamentBracket.Entrant("?", "", false, slot == 0);
    }

    private static String ordinal(int n) {
        // Remainders 11 to 13 of 100 take "th" whatever the last digit. For example, 13 gives
        // 13th, 112 gives 112th, 22 gives 22nd and 3 gives 3rd.
        int t = n % 100;
        String suffix;
        if (t >= 11 && t <= 13) {
            suffix = "th";
        } else {
            suffix = switch (n % 10) {
                case 1 -> "st";
                case 2 -> "nd";
                case 3 -> "rd";
                default -> "th";
            };
        }
        return n + suffix;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // ENTER and SPACE trigger the same action as the first button buttons() lays out for the
        // phase. V acts only in CHOICE but is consumed in every phase. ESCAPE bypasses act, so it
        // plays no click.
        switch (event.key()) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> {
                this.act(switch (this.phase(now())) {
                    case OPENING -> "accept";
                    case REVEAL -> "skip";
                    case CHOICE, VIEWING -> "continue";
                    case CHAMPION -> "close";
                });
                return true;
            }
            case GLFW.GLFW_KEY_V -> {
                if (this.phase(now()) == Phase.CHOICE) this.act("view");
                return true;
            }
            case GLFW.GLFW_KEY_ESCAPE -> {
                this.choose(BracketActionPayload.Action.CLOSE);
                return true;
            }
            default -> {
                return super.keyPressed(event);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Every other mouse button is swallowed, so nothing behind the screen reacts to it.
        if (event.button() != 0) return true;
        // Button rectangles are stored in window pixels, so the GUI-space mouse position is
        // multiplied by the GUI scale before hit-testing.
        double gui = Minecraft.getInstance().getWindow().getGuiScale();
        Button hit = this.buttonAt(event.x() * gui, event.y() * gui);
        if (hit != null) this.act(hit.id());
        return true;
    }

    private Button buttonAt(double x, double y) {
        // Returns null before the first frame has built a layout. The test is half-open, so the
        // right and bottom edges belong to no button.
        if (this.layout == null) return null;
        for (Button b : this.buttons) {
            if (x >= b.x() && x < b.x() + b.cols() * this.layout.d
                    && y >= b.y() && y < b.y() + b.rows() * this.layout.d) {
                return b;
            }
        }
        return null;
    }

    private void act(String id) {
        // The click plays for any id, even an unknown one. view and skip only set a flag that
        // phase() reads on the next frame; the other ids end the screen.
        click(1.15F, 0.4F);
        switch (id) {
            case "accept" -> this.choose(BracketActionPayload.Action.ACCEPT);
            case "continue" -> this.choose(BracketActionPayload.Action.CONTINUE);
            case "close" -> this.choose(BracketActionPayload.Action.CLOSE);
            case "view" -> this.keepViewing = true;
            case "skip" -> this.skipped = true;
            default -> {
            }
        }
    }

    private static void click(float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch, volume));
    }

    private static int width(Font font, String s, int t, float track) {
        return QuestArt.width(font, s, t, track);
    }

    private static void text(GuiGraphicsExtractor g, Font font, String s, double x,
                             double capTop, int t, int[] rgb, float track, double alpha,
                             int[] shadow) {
        // Alpha is clamped to 0..1 and scaled to a byte, so 0.5 becomes 128; a result of 0 draws
        // nothing.
        if (s == null || s.isEmpty()) return;
        int a = (int) Math.round(BracketPaint.clamp01(alpha) * 255.0);
        if (a <= 0) return;
        // capTop is where the capitals should start, so the draw origin is raised by 2*t above it.
        float top = (float) (capTop - 2 * t);
        // The shadow goes down first, offset t right and t down, so the main text is painted over
        // it.
        if (shadow != null) {
            QuestArt.text(g, font, s, (float) (x + t), top + t, t, track,
                    (a << 24) | BracketPaint.rgb(shadow));
        }
        QuestArt.text(g, font, s, (float) x, top, t, track,
                (a << 24) | BracketPaint.rgb(rgb));
    }

    private static String fit(Font font, String s, int t, float track, int room) {
        // Drops one character at a time until text plus "..." fits, then strips the trailing
        // space. If even "..." alone is too wide, the loop empties the string and returns just
        // "...".
        if (width(font, s, t, track) <= room) return s;
        String out = s;
        while (!out.isEmpty() && width(font, out + "...", t, track) > room) {
            out = out.substring(0, out.length() - 1);
        }
        return out.strip() + "...";
    }

    /**
     * Fit an entrant name to a row: wide names first shorten the first
     * word to an initial (`Kenpachi Zaraki` -> `K. Zaraki`) and only
     * then end-cut with "...".
     */
    private static String fitName(Font font, String name, int t, float track, int room) {
        // Splits only on single spaces. A one-word name, or one starting with a space (empty first
        // part), goes straight to end-cutting.
        if (width(font, name, t, track) <= room) return name;
        String[] parts = name.split(" ");
        if (parts.length > 1 && !parts[0].isEmpty()) {
            String shortened = parts[0].charAt(0) + ". "
                    + String.join(" ", Arrays.copyOfRange(parts, 1, parts.length));
            // If the initialled form still overflows, it is end-cut, not the original name.
            return width(font, shortened, t, track) <= room
                    ? shortened : fit(font, shortened, t, track, room);
        }
        return fit(font, name, t, track, room);
    }

    // ── The stage ────────────────────────────────────────────────

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // Nothing — the world shows through.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Runs every frame. Everything drawn here comes from payload, layout, the phase and the
        // elapsed reveal time rt.
        Minecraft mc = Minecraft.getInstance();
        BracketPayload payload = this.payload;
        if (payload == null) return;
        QuestMapArt.Metrics m = QuestMapArt.metrics();
        int W = m.width(), H = m.height();
        // The layout is keyed on width and height only; a resize rebuilds it with the current t1,
        // t2 and t3.
        if (this.layout == null || this.layout.W != W || this.layout.H != H) {
            this.layout = new BracketLayout(W, H, m.t1(), m.t2(), m.t3());
        }
        BracketLayout L = this.layout;
        Font font = mc.font;
        double now = now();
        // rt is seconds since the payload arrived; every progress() call in this frame uses it as
        // its clock.
        double rt = now - this.revealAt;
        Phase phase = this.phase(now);
        boolean revealing = phase == Phase.REVEAL;
        boolean quincy = payload.quincy();
        int division = payload.division();
        // dv mirrors divisionColour's fallback so the colour and crest always index safely. The
        // house name below checks the raw division and shows Gotei 13 instead.
        int dv = division >= 1 && division <= 13 ? division : 13;
        int[] col = quincy ? BracketPaint.QUINCY_BLUE : DIVISION_COLOURS[dv - 1];
        String[] crest = BracketPaint.crest(quincy, dv);
        int number = quincy ? 0 : dv;
        // look goes into most art cache keys, so a different division or quincy flag repaints
        // those cached textures.
        String look = quincy ? "quincy" : "d" + dv;
        String house = quincy ? "Wandenreich"
                : division >= 1 && division <= 13 ? ordinal(division) + " Division" : "Gotei 13";
        String title = quincy ? "Sternritter Selection" : "3rd Seat Tournament";
        String prize = quincy ? "Sternritter" : "3rd Seat";
        List<Integer> winners = payload.winners();
        int round = payload.round();
        // The round the player is about to fight, or -1 during a reveal, once round reaches 4, or
        // in FINAL. -1 hides the next-match panel, the band and the pointer.
        int playing = !revealing && round < 4 && payload.state() != BracketPayload.State.FINAL
                ? round : -1;
        int nextBout = playing >= 0 ? BracketLayout.playerBout(playing) : -1;
        // During a reveal the subtitle names the round of the last decided match; otherwise it
        // uses round capped at 3.
        int animR = winners.isEmpty() ? 0 : BracketLayout.roundOf(winners.size() - 1);
        int ri = revealing ? animR : Math.min(3, round);
        // The final counts as won once its own progress reaches 0.65, so the medallion changes
        // partway through the final's animation. An undecided final gives -1, so won is false.
        boolean won = this.progress(3, 0, rt, revealing) >= 0.65;
        boolean champion = !revealing && (payload.state() == BracketPayload.State.FINAL
                || round >= 4);

        float gui = m.guiScale();
        // Buttons are rebuilt each frame for the current phase. The hover tick plays only when the
        // hovered id changes to a new non-null one, not when the pointer leaves a button.
        this.buttons = buttons(L, font, phase);
        Button hot = this.buttonAt(mouseX * (double) gui, mouseY * (double) gui);
        String hotId = hot == null ? null : hot.id();
        if (hotId != null && !hotId.equals(this.hover)) click(1.6F, 0.25F);
        this.hover = hotId;

        // Knockout stamps are collected during the card pass and drawn
        // in their own stratum above everything else.
        List<Stamp> stamps = new ArrayList<>();

        // The pose is pushed here and popped in finally, so an exception while painting cannot
        // leave the scale applied to later drawing.
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
        // Everything below is laid out in window pixels.
        pose.scale(1.0F / gui, 1.0F / gui);
        int t1 = L.t1, t2 = L.t2, t3 = L.t3, d = L.d;

        // The ground, tinted by the division colour.
        int gc = (int) Math.ceil((double) W / t1), gr = (int) Math.ceil((double) H / t1);
        // The ground grid is W/t1 by H/t1, rounded up so a partial last cell still reaches the
        // edge; for example, W 1918 with t1 4 gives 480 columns.
        this.art.draw(graphics, "ground", W + "x" + H + "|" + look,
                () -> BracketPaint.ground(gc, gr, col), 0, 0, t1, 1);

        // Nobori banners at both edges.
        int tw2 = width(font, title, t2, 2.0F);
        // Banner size is in cells: 62% of the side margin wide and 86% of the height tall. It is
        // placed 22% into the side margin.
        int bw = (int) Math.round(L.side * 0.62 / d);
        int bh = (int) Math.round(H * 0.86 / d);
        int bx = (int) Math.round(L.side * 0.22);
        int by = (int) Math.round(H * 0.03);
        String banKey = bw + "x" + bh + "|" + look;
        this.art.draw(graphics, "nobori_l", banKey,
                () -> BracketPaint.nobori(bw, bh, col, crest, number), bx, by, d, 1);
        // The right banner is the left painting mirrored, placed so its right edge sits bx from
        // the window's right edge.
        this.art.draw(graphics, "nobori_r", banKey,
                () -> BracketPaint.mirrored(
                        BracketPaint.nobori(bw, bh, col, crest, number)),
                W - bx - bw * d, by, d, 1);

        // The signboard carrying the event name.
        int sc = (int) Math.round((tw2 + 34.0 * t2) / d);
        // Both board dimensions are in cells: the width covers the tracked title plus 34*t2, and
        // the height 26*t2. The board is centred by subtracting half of sc*d from the middle.
        int sr = (int) Math.round((10 * t2 + 16.0 * t2) / d);
        int sx = (int) Math.round(W / 2.0 - sc * d / 2.0);
        int sy = (int) Math.round(H * 0.035);
        this.art.draw(graphics, "sign", sc + "x" + sr + "|" + look,
                () -> BracketPaint.signboard(sc, sr, col), sx, sy, d, 1);
        text(graphics, font, title,
                Math.round(W / 2.0 - tw2 / 2.0),
                Math.round(sy + sr * d / 2.0 - 10 * t2 / 2.0),
                t2, BracketPaint.TITLE, 2.0F, 1.0, BracketPaint.BLACK);
        // ri picks the round name and number; for example, ri 2 gives "match 3 of 4". After the
        // final, only house and prize are shown.
        String sub = champion
                ? house + "  -  " + prize
                : house + "  -  " + TournamentBracket.roundName(ri) + "  -  match " + (ri + 1) + " of 4";
        text(graphics, font, sub,
                Math.round(W / 2.0 - width(font, sub, t3, 2.0F) / 2.0),
                sy + sr * d + 6 * t2, t3, BracketPaint.SILVER, 2.0F, 1.0, null);

        // The next-match panel: the opponent and, under it, their
        // weakness.
        String weakness = "";
        if (playing >= 0) {
            // The code treats slot 0 as the player, so the other fighter is the opponent. A
            // negative slot means that side's feeder is undecided, and the panel is skipped.
            int[] f = BracketLayout.fighters(winners, playing, nextBout);
            int oppSlot = f[0] == 0 ? f[1] : f[0];
            if (oppSlot >= 0) {
                TournamentBracket.Entrant opp = this.entrant(oppSlot);
                // A null text becomes empty, which also removes the band under the current card
                // and changes the rope key.
                weakness = opp.weakness() == null ? "" : opp.weakness();
                int nx = L.mx, ny = L.titleBottom + 2 * t2;
                // One line step is 10*t3 of text plus 5*t2 spacing. The panel uses three steps:
                // the heading, the opponent's name and then the opponent's text.
                int lh = 10 * t3 + 5 * t2;
                text(graphics, font, round == 0 ? "First match" : "Next match", nx, ny, t3,
                        BracketPaint.SILVER_DIM, 2.0F, 1.0, null);
                text(graphics, font, "Vs ", nx, ny + lh, t3,
                        BracketPaint.SILVER, 2.0F, 1.0, null);
                int vx = nx + width(font, "Vs ", t3, 2.0F) + 2 * t3;
                text(graphics, font, opp.name(), vx, ny + lh, t3,
                        BracketPaint.OFFWHITE, 2.0F, 1.0, BracketPaint.INK);
                text(graphics, font, weakness, nx, ny + 2 * lh, t3,
                        BracketPaint.RED_BRIGHT, 2.0F, 1.0, BracketPaint.INK);
            }
        }

        // Block positions; the current match gets extra height for its
        // weakness band, which the rope layout accounts for.
        int[][] blockX = new int[4][], blockBand = new int[4][];
        for (int r = 0; r < 4; r++) {
            blockX[r] = new int[BracketLayout.bouts(r)];
            blockBand[r] = new int[BracketLayout.bouts(r)];
            for (int k = 0; k < BracketLayout.bouts(r); k++) {
                blockX[r][k] = L.blockX(r, k);
                boolean current = r == playing && k == nextBout;
                // Only the player's next card gets extra height, and only when the opponent text
                // is non-empty. paintCords adds it so ropes attach below the band.
                blockBand[r][k] = current && !weakness.isEmpty() ? L.bandH : 0;
            }
        }

        // The ropes — rebaked only when their quantized burn steps,
        // the screen size, the current match or its band change.
        StringBuilder key = new StringBuilder(W + "x" + H + "|" + playing + "|" + weakness.isEmpty());
        double[][] lps = new double[4][];
        boolean[][] yours = new boolean[4][];
        for (int r = 0; r < 4; r++) {
            lps[r] = new double[BracketLayout.bouts(r)];
            yours[r] = new boolean[BracketLayout.bouts(r)];
            for (int k = 0; k < BracketLayout.bouts(r); k++) {
                double p = this.progress(r, k, rt, revealing);
                // Burning starts when progress passes 0.3 and is complete at 0.65, rounded up to
                // twelfths. For example, p 0.5 gives 0.2/0.35*12 = 6.86, ceiling 7, so 7/12.
                // Undecided matches (-1) give 0.
                double lp = p <= 0 ? 0 : Math.ceil(BracketPaint.clamp01((p - 0.3) / 0.35) * 12.0) / 12.0;
                lps[r][k] = lp;
                // A winner in slot 0 marks the player's own wins, which paintCords overpaints in
                // green instead of gold.
                yours[r][k] = BracketLayout.winner(winners, r, k) == 0;
                // The key stores the step count 0..12 rather than lp, so equal burn states always
                // produce the same text.
                key.append(',').append((int) Math.round(lp * 12.0));
            }
        }
        boolean changed = this.cords == null || !key.toString().equals(this.cordKey);
        if (changed) {
            this.cordKey = key.toString();
            this.cords = paintCords(L, blockX, blockBand, lps, yours);
        }
        // changed tells drawLive whether the canvas is new since the last frame.
        this.art.drawLive(graphics, "cords", this.cords, changed, 0, 0, d);

        // ── The cards ────────────────────────────────────────────
        for (int r = 0; r < 4; r++) {
            for (int k = 0; k < BracketLayout.bouts(r); k++) {
                this.drawBlock(graphics, font, L, r, k, blockX[r][k], blockBand[r][k],
                        r == playing && k == nextBout, weakness, rt, revealing,
                        col, look, stamps);
            }
        }

        // ── The seat / Sternritter medallion ─────────────────────
        int medal = (int) Math.round(2.0 * L.seatR / d)  + 1;
        this.art.draw(graphics, "seat_" + medal, won + "|" + look,
                () -> BracketPaint.medallion(medal, won, col, crest),
                L.seatCx - L.seatR, L.seatCy - L.seatR, d, 1);
        double seatCap = Math.round(L.seatCy - 10 * t3 / 2.0);
        // The prize label is right-aligned 8*t2 left of the medallion's edge; the champion's name
        // mirrors it on the right.
        text(graphics, font, prize,
                L.seatCx - L.seatR - 8 * t2 - width(font, prize, t3, 2.0F), seatCap, t3,
                won ? BracketPaint.GOLD_LIGHT : BracketPaint.SILVER, 2.0F, 1.0, null);
        if (won) {
            // Only reached once the final has a winner, so the round 3, match 0 slot is defined.
            TournamentBracket.Entrant champ = this.entrant(
                    BracketLayout.winner(winners, 3, 0));
            text(graphics, font, champ.name(),
                    L.seatCx + L.seatR + 8 * t2, seatCap, t3,
                    champ.player() ? BracketPaint.PLAYER_GREEN : BracketPaint.OFFWHITE, 2.0F, 1.0,
                    BracketPaint.INK);
        }

        // ── The buttons (relief slabs, hover lift) ───────────────
        for (Button b : this.buttons) {
            boolean isHot = b.id().equals(this.hover);
            int[] ground = b.primary() ? BracketPaint.BUTTON_RED : BracketPaint.BUTTON_BACK;
            // The name encodes size, primary flag and hover, so every variant caches separately.
            // The slab is drawn d above the button's y.
            this.art.draw(graphics,
                    "button_" + b.cols() + "x" + b.rows() + "_"
                            + (b.primary() ? "p" : "s") + (isHot ? "_hot" : ""),
                    "1",
                    () -> BracketPaint.button(b.cols(), b.rows(), ground, isHot),
                    b.x(), b.y() - d, d, 1);
            // A hovered label rises by d together with its lifted slab; otherwise it stays centred
            // on the rows.
            int up = isHot ? d : 0;
            int lw = width(font, b.label(), t3, 2.0F);
            text(graphics, font, b.label(),
                    Math.round(b.x() + b.cols() * d / 2.0 - lw / 2.0),
                    b.y() - up + Math.round((b.rows() * d - 10 * t3) / 2.0),
                    t3, BracketPaint.CREAM, 2.0F, 1.0, BracketPaint.INK);
        }

        // ── The knockout stamps, above everything ────────────────
        if (!stamps.isEmpty()) {
            // The new stratum puts stamps over the cards and buttons drawn earlier in this frame.
            graphics.nextStratum();
            for (Stamp s : stamps) {
                this.art.draw(graphics, "knockout", "1", BracketPaint::knockout,
                        s.x(), s.y(), s.scale(), s.alpha());
            }
        }
        } finally {
            pose.popMatrix();
        }

        // Pointing cursor while a button is hovered.
        if (this.hover != null) {
            // Only requested while a button is hovered, so the cursor returns to normal when none
            // is.
            graphics.requestCursor(CursorTypes.POINTING_HAND);
        }
    }

    private static QuestMapCanvas paintCords(BracketLayout L, int[][] blockX,
                                             int[][] blockBand, double[][] lps,
                                             boolean[][] yours) {
        int d = L.d;
        // The canvas is W and H divided by d, rounded up. Path points are converted to those cells
        // below before painting.
        QuestMapCanvas c = new QuestMapCanvas((int) Math.ceil((double) L.W / d),
                (int) Math.ceil((double) L.H / d));
        // Collect every rope's path first, draw them all idle, then
        // overpaint each burnt length — green for the player's wins,
        // gold otherwise — so no rope is drawn over a later idle one.
        List<int[][]> feeds = new ArrayList<>();
        List<double[]> state = new ArrayList<>();
        for (int r = 0; r < 4; r++) {
            for (int k = 0; k < BracketLayout.bouts(r); k++) {
                // From this card's centre to the card it feeds, or to
                // the medallion from the final.
                int x = (int) Math.round(L.cx(r, k));
                int y = L.ys[r];
                int[][] pts;
                if (r == 3) {
                    // The final's rope runs straight from its card to the bottom of the medallion.
                    pts = new int[][]{{x, y}, {x, L.seatCy + L.seatR}};
                } else {
                    // Bout k feeds bout k>>1 in the next round. Even k lands a quarter of that
                    // card's width left of its centre and odd k a quarter right, so both ropes
                    // meet the card apart.
                    int nk = k >> 1, nw = L.widths[r + 1];
                    int tx = (int) Math.round(blockX[r + 1][nk] + nw / 2.0
                            + ((k & 1) != 0 ? 1 : -1) * nw * 0.25);
                    // The rope ends at the next card's bottom edge plus its band, so it never
                    // crosses the band text.
                    int ty = L.ys[r + 1] + L.cardH + blockBand[r + 1][nk];
                    int mid = (int) Math.round((y + ty) / 2.0);
                    pts = new int[][]{{x, y}, {x, mid}, {tx, mid}, {tx, ty}};
                }
                // Points are converted in place from window pixels to canvas cells by dividing by
                // d and rounding.
                for (int[] p : pts) {
                    p[0] = (int) Math.round(p[0] / (double) d);
                    p[1] = (int) Math.round(p[1] / (double) d);
                }
                feeds.add(pts);
                // Each entry holds the burn length and a 1/0 flag for a player win, in the same
                // order as feeds.
                state.add(new double[]{lps[r][k], yours[r][k] ? 1 : 0});
            }
        }
        for (int[][] pts : feeds) {
            BracketPaint.rope(c, pts, 1.0, BracketPaint.ROPE_IDLE);
        }
        for (int i = 0; i < feeds.size(); i++) {
            double[] s = state.get(i);
            if (s[0] > 0) {
                BracketPaint.rope(c, feeds.get(i), s[0],
                        s[1] > 0 ? BracketPaint.GREEN_RIM : BracketPaint.GOLD_RIM);
            }
        }
        return c;
    }

    // ── One card, on the factory-painted frame ───────────────────

    private void drawBlock(GuiGraphicsExtractor g, Font font, BracketLayout L,
                           int r, int k, int x, int band, boolean current,
                           String weakness, double rt, boolean revealing,
                           int[] col, String look, List<Stamp> stamps) {
        int d = L.d, t2 = L.t2, T = L.T;
        // p drives everything on the card: 0.3 greys the loser and starts the stamp, and 0.65
        // marks the winner and the DONE state.
        int w = L.widths[r], y = L.ys[r];
        List<Integer> winners = this.payload.winners();
        double p = this.progress(r, k, rt, revealing);
        int[] f = BracketLayout.fighters(winners, r, k);
        int win = BracketLayout.winner(winners, r, k);
        boolean decided = p >= 0.65;
        // EMPTY until either fighter is known; then DONE once decided,
        // IDLE before. The current match is always CURRENT.
        boolean hasA = r == 0 || this.progress(r - 1, 2 * k, rt, revealing) >= 0.65;
        boolean hasB = r == 0 || this.progress(r - 1, 2 * k + 1, rt, revealing) >= 0.65;
        BracketPaint.CardState kind;
        if (current) kind = BracketPaint.CardState.CURRENT;
        else if (hasA || hasB) kind = decided ? BracketPaint.CardState.DONE : BracketPaint.CardState.IDLE;
        else kind = BracketPaint.CardState.EMPTY;

        // Card size is in cells from width and cardH, so the card art caches by state and size.
        int cols = (int) Math.round(w / (double) d) , rows = (int) Math.round(L.cardH / (double) d);
        if (current && band > 0) {
            // The weakness band under the current card, widened to fit
            // its text.
            int bt = L.H < 900 ? 1 : 2;
            int need = width(font, weakness, T, bt) + 10 * t2;
            // The band is 6*d narrower than the card unless the text plus 10*t2 of margin needs
            // more. It is centred on the card.
            int bandW = Math.max(w - 6 * d, need);
            // The band starts 2*d above the card bottom. It is drawn before the card, so the card
            // covers its top edge.
            int byy = y + L.cardH - 2 * d, bh = L.bandH + d;
            int bxx = (int) Math.round(x + w / 2.0 - bandW / 2.0);
            int bc = (int) Math.round(bandW / (double) d), br = (int) Math.round(bh / (double) d);
            this.art.draw(g, "band_" + bc + "x" + br, "1",
                    () -> BracketPaint.band(bc, br), bxx, byy, d, 1);
            // The text is end-cut to the band's width less 6*t2.
            String s = fit(font, weakness, T, bt, bandW - 6 * t2);
            int sw = width(font, s, T, bt);
            double capTop = Math.round(byy + 2 * d + (bh - 4 * d) / 2.0 - 10 * T / 2.0);
            text(g, font, s, Math.round(bxx + bandW / 2.0 - sw / 2.0), capTop, T,
                    BracketPaint.RED_BRIGHT, bt, 1.0, new int[]{0x1E, 0x04, 0x06});
        }
        // Card art is cached per state and size.
        String name = "card_" + kind.name().toLowerCase(Locale.ROOT)
                + "_" + cols + "x" + rows;
        this.art.draw(g, name, look, () -> BracketPaint.card(cols, rows, kind, col),
                x, y, d, 1);

        // A pointer left of the current card, in the lightened
        // division colour.
        if (current) {
            // The pointer sits 7*t2 left of the card, vertically centred on it.
            int cx = x - 7 * t2, cy = y + (int) Math.round(L.cardH / 2.0);
            int c = 0xFF000000 | BracketPaint.rgb(BracketPaint.lighten(col, 0.35));
            for (int i = 0; i < 4; i++) {
                // Four t2-wide columns shrink by one t2 above and below at each step. The first is
                // 7*t2 tall and the last 1*t2, forming a triangle pointing at the card.
                g.fill(cx + i * t2, cy - (3 - i) * t2, cx + (i + 1) * t2, cy + (4 - i) * t2, c);
            }
        }

        for (int side = 0; side < 2; side++) {
            // The second fighter's row sits rowH + 2*d below the first.
            int rowY = y + L.rim + side * (L.rowH + 2 * d);
            int capY = rowY + L.pad;
            int tx = x + L.rim + 3 * t2;
            // Name space is the inner width less 6*t2 of side padding and 9*t2 reserved for the
            // chevron.
            int room = w - 2 * L.rim - 6 * t2 - 9 * t2;
            // Needs both a settled feeder for this side and a real slot from fighters; otherwise
            // the dash below is drawn.
            if ((side == 0 ? hasA : hasB) && f[side] >= 0) {
                double alpha = r == 0 ? 1.0 : this.visibleAlpha(
                        this.progress(r - 1, 2 * k + side, rt, revealing), 0.65, 0.25);
                int e = f[side];
                TournamentBracket.Entrant ent = this.entrant(e);
                // Both flags compare the entrant slot to the winner slot. The loser greys from p
                // 0.3, while the winner's chevron waits for 0.65.
                boolean out = p > 0.3 && e != win;
                boolean winner = p >= 0.65 && e == win;
                int[] nameC = out ? BracketPaint.UNAVAILABLE
                        : ent.player() ? BracketPaint.PLAYER_GREEN : BracketPaint.OFFWHITE;
                // Round one on small screens drops the letter tracking.
                int trk = r == 0 && L.H < 900 ? 0 : 1;
                text(g, font, fitName(font, ent.name(), T, trk, room), tx, capY, T, nameC, trk, alpha,
                        out ? null : BracketPaint.INK);

                int ex = x + w - L.rim - 3 * t2;
                // The advance chevron, green for the player, gold
                // otherwise.
                if (winner) {
                    int c = 0xFF000000 | BracketPaint.rgb(
                            ent.player() ? BracketPaint.PLAYER_GREEN
                                    : BracketPaint.GOLD_LIGHT);
                    // Each '#' in ADVANCE becomes one t2 square, starting one row below the cap
                    // line. Column i ends 4-i squares left of ex, so the five-wide shape finishes
                    // at ex.
                    for (int j = 0; j < ADVANCE.length; j++) {
                        for (int i = 0; i < ADVANCE[j].length(); i++) {
                            if (ADVANCE[j].charAt(i) != '#') continue;
                            g.fill(ex - (5 - i) * t2, capY + (j + 1) * t2,
                                    ex - (4 - i) * t2, capY + (j + 2) * t2, c);
                        }
                    }
                }
                // The loser gets a knockout stamp over the row middle,
                // shrinking to full size in three steps.
                if (out) {
                    // ps runs from 0 to 1 while p goes from 0.3 to 0.6, in three ceiling steps.
                    // Steps 1 and 2 draw at L.k plus 2 or plus 1 with alpha 0.55. For example, p
                    // 0.45 gives ps 0.5, step 2 and scale L.k+1.
                    double ps = BracketPaint.clamp01((p - 0.3) / 0.3);
                    int stepN = (int) Math.ceil(ps * 3.0);
                    int ko = L.k;
                    int scale = stepN >= 3 ? ko : ko + (3 - stepN);
                    // sw is 15 times the scale. It centres the stamp on the row's middle, 3*t2
                    // left of ex.
                    int sw = 15 * scale;
                    stamps.add(new Stamp(
                            (int) Math.round(ex - sw / 2.0 - 3 * t2),
                            (int) Math.round(rowY + L.rowH / 2.0 - sw / 2.0),
                            scale, stepN >= 3 ? 1.0F : 0.55F));
                }
            } else {
                // An unknown fighter shows as a dash.
                int my = capY + (int) Math.round(10 * T / 2.0);
                g.fill(tx, my, tx + 10 * t2, my + t2,
                        Math.round(0xCC) << 24 | BracketPaint.rgb(BracketPaint.UNAVAILABLE));
            }
        }
    }

    private double visibleAlpha(double p, double reveal, double ramp) {
        // Alpha steps in thirds over ramp after the threshold. For example, p 0.7 with 0.65 and
        // 0.25 gives ceiling(0.2*3)/3 = 1/3, and it is full from 0.9.
        return Math.ceil(BracketPaint.clamp01((p - reveal) / ramp) * 3.0) / 3.0;
    }

    // ── Buttons by phase ─────────────────────────────────────────

    private static final String[] ADVANCE = {"..#..", ".###.", "##.##", "#...#"};

    /**
     * Lays buttons out right to left from the right margin. Each button is as wide as its label in
     * cells plus 20, with a 6-cell gap, and is inserted at the front so the list keeps spec order.
     */
    private static List<Button> buttons(BracketLayout L, Font font, Phase phase) {
        record Spec(String id, String label, boolean primary) {}
        List<Spec> specs = switch (phase) {
            case OPENING -> List.of(new Spec("accept", "Accept", true));
            case REVEAL -> List.of(new Spec("skip", "Skip", false));
            case CHOICE -> List.of(new Spec("continue", "Continue to next match", true),
                    new Spec("view", "Keep viewing", false));
            case VIEWING -> List.of(new Spec("continue", "Continue", true));
            case CHAMPION -> List.of(new Spec("close", "Close", true));
        };
        int d = L.d;
        // Height is one 10*t3 text line plus 12*t2 in cells, centred on footY.
        int rows = (int) Math.round((10 * L.t3 + 12 * L.t2) / (double) d);
        int y = (int) Math.round(L.footY - rows * d / 2.0);
        List<Button> out = new ArrayList<>();
        int right = L.W - L.mx;
        for (int i = specs.size() - 1; i >= 0; i--) {
            Spec s = specs.get(i);
            int cols = (int) Math.ceil(width(font, s.label(), L.t3, 2.0F) / (double) d) + 20;
            right -= cols * d;
            out.add(0, new Button(s.id(), s.label(), s.primary(), right, y, cols, rows));
            right -= 6 * d;
        }
        return out;
    }
}

/*
 * Runs the yes-or-no tutorial prompt as a small state machine driven by wall-clock time measured
 * from when the screen opened. Each frame, drawFrame opens the dialogue box, types the question,
 * eases the replies in once typing ends, and draws the status line, the key hints and, after Yes,
 * the curtain. Keys and clicks first skip the typing, then move the selection or answer. Answering
 * moves from ASKING to CONFIRMING; tick sends the choice after a short beat and moves to WAITING,
 * and the next applySnapshot returns to ASKING. Reply hit-testing reads geometry that drawReplies
 * stores, so it needs at least one frame to have been drawn.
 */
package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.tutorial.TutorialClient;
import net.mcreator.bleachcraft.network.CharacterFlowSnapshotPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Asks whether to play the tutorial. The question types out in a dialogue
 * box, then Yes/No replies appear above it.
 *
 * <p><b>Yes</b> sends the choice and fades to black while the tutorial loads;
 * <b>No</b> sends the choice and waits for the server's next snapshot.
 */
public final class TutorialChoiceScreen extends Screen {
    /** Each reply's width, as a fraction of the screen width. */
    private static final float REPLY_WIDTH = 0.34F;
    /** Each reply's height in ground px. */
    private static final int REPLY_ROWS = 20;
    /**
     * Vertical gap between replies, in t2 pixels like REPLY_ROWS.
     */
    private static final int REPLY_GAP = 6;
    /** Hint row inset from the right and bottom edges, as screen fractions. */
    private static final float HINTS_RIGHT = 0.031F;
    private static final float HINTS_BOTTOM = 0.045F;
    /** Opening timings, in seconds. */
    private static final float BOX_IN = 0.20F;
    /**
     * Typing starts this many seconds after opening; letterTimes are offsets from this point.
     */
    private static final float TYPE_FROM = 0.30F;
    /**
     * Replies start easing in 0.15 s after the question is fully shown and take REPLIES_IN to
     * finish; revealed at 2.0 s, they run from 2.15 s to 2.27 s.
     */
    private static final float REPLIES_AFTER = 0.15F;
    private static final float REPLIES_IN = 0.12F;
    /**
     * How long the selected reply's strip takes to sweep open after the selection changes.
     */
    private static final float OPEN_SECONDS = 0.12F;
    /** The beat between answering and sending the choice. */
    private static final float CONFIRM_SECONDS = 0.24F;
    /** How long the curtain takes to cover the screen after Yes. */
    private static final float CURTAIN_SECONDS = 0.50F;

    /**
     * ASKING takes input; CONFIRMING blinks the chosen reply until tick sends it; WAITING lasts
     * from sending until the next snapshot.
     */
    private enum Phase { ASKING, CONFIRMING, WAITING }

    /**
     * The yes flag is the value sent to the server.
     */
    private record Reply(boolean yes, Component label) {}

    private final MenuFrame frame;
    private final MenuSounds.Hover hover = new MenuSounds.Hover();
    private final List<Reply> replies = List.of(
            new Reply(true, Component.translatable("bleachcraft.tutorial.yes")),
            new Reply(false, Component.translatable("bleachcraft.tutorial.no")));
    /**
     * Uppercased title; its character indexes line up with letterTimes and with the letters
     * counted by drawQuestion.
     */
    private final String question;

    /**
     * lettersShown counts leading entries at or before the local time and stops at the first later
     * one, so the entries are read as rising times.
     */
    private final float[] letterTimes;
    /** Latest snapshot from the server. */
    private CharacterFlowSnapshotPayload snapshot;

    /**
     * Stripped server status; an empty string hides the status line and skips narration.
     */
    private String status = "";
    /**
     * nanoTime base for time(), which all opening animations read.
     */
    private final long openedAt;
    private Phase phase;
    /**
     * Start of the current phase, read by the confirm beat, the blink and the curtain.
     */
    private long phaseAt;
    /**
     * Set when typing finishes on its own or is skipped by a key or click; stays set for the
     * screen's life.
     */
    private boolean revealed;
    /**
     * Seconds since opening when the question was revealed; -1 until then, and only read once
     * revealed is true.
     */
    private float revealedAt = -1.0F;
    /**
     * Index into replies; starts at 0, which is Yes.
     */
    private int selected;
    /**
     * Restarts the strip sweep whenever the selection changes.
     */
    private long selectedAt;
    /**
     * Kept through WAITING so the curtain knows the answer was Yes.
     */
    private @Nullable Reply chosen;
    /** Set once a request to go back to the slots was sent; cleared by the next snapshot. */
    private boolean leaving;

    // Panel geometry for hit-testing, captured where the replies are drawn.
    private int repliesX;
    private int repliesTop;
    private int replyW;
    /**
     * Reply height plus gap, so reply i starts at repliesTop + i * replyPitch.
     */
    private int replyPitch;
    private int replyH;

    public TutorialChoiceScreen(CharacterFlowSnapshotPayload snapshot) {
        super(Component.translatable("bleachcraft.tutorial.prompt"));
        this.frame = new MenuFrame("tutorial", 0.5F, 0.55F);
        this.openedAt = System.nanoTime();
        this.phase = Phase.ASKING;
        this.phaseAt = openedAt;
        this.selectedAt = openedAt;
        this.snapshot = snapshot;
        this.question = getTitle().getString().toUpperCase(Locale.ROOT);
        this.letterTimes = DialogueBox.letterTimes(question);
        // A null snapshot gives an empty status here; later null snapshots are ignored.
        this.status = shown(snapshot == null ? null : snapshot.status());
    }

    /** Server refresh; a pending answer goes back to asking. */
    public void applySnapshot(CharacterFlowSnapshotPayload snapshot) {
        if (snapshot == null) return;
        this.snapshot = snapshot;
        this.status = shown(snapshot.status());
        // Cleared so Esc can ask to go back again.
        this.leaving = false;
        // Only WAITING is reset; a CONFIRMING answer is still sent by tick.
        if (phase == Phase.WAITING) {
            phase = Phase.ASKING;
            phaseAt = System.nanoTime();
            chosen = null;
        }
        // Narrate the status for narrator users; it is also drawn above the replies.
        if (!status.isEmpty() && minecraft != null && minecraft.getNarrator().isActive()) {
            minecraft.getNarrator().saySystemNow(Component.literal(status));
        }
    }

    private static String shown(@Nullable String s) {
        // Stripping makes a whitespace-only status count as empty.
        return s == null ? "" : s.strip();
    }

    @Override
    protected void init() {
        CharacterSelectType.invalidateAdvances();
    }

    @Override
    public void added() {
        super.added();
        if (minecraft != null && minecraft.getNarrator().isActive()) {
            minecraft.getNarrator().saySystemNow(getTitle());
        }
    }

    @Override
    public void removed() {
        frame.close();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running under this screen.
        return false;
    }

    /** Esc is handled in keyPressed, as going back to the slots. */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    private float seconds(long since) {
        // Nanoseconds to float seconds since the given timestamp.
        return (System.nanoTime() - since) / 1_000_000_000.0F;
    }

    private float time() {
        return seconds(openedAt);
    }

    private int lettersShown(float t) {
        // In still mode, or once revealed, the whole question is shown at once.
        if (revealed || MenuGround.still()) return question.length();
        float local = t - TYPE_FROM;
        int n = 0;
        while (n < letterTimes.length && letterTimes[n] <= local) n++;
        // Counting every letter marks the question revealed and starts the reply timer.
        if (n >= question.length()) {
            revealed = true;
            revealedAt = t;
        }
        return n;
    }

    private float repliesShown(float t) {
        // Still mode shows the replies fully without waiting for the reveal.
        if (MenuGround.still()) return 1.0F;
        if (!revealed) return 0.0F;
        return MenuPaint.easeOut(MenuPaint.progress(t, revealedAt + REPLIES_AFTER,
                revealedAt + REPLIES_AFTER + REPLIES_IN));
    }

    private int activeSlot() {
        // -1 when no snapshot is held.
        return snapshot == null ? -1 : snapshot.activeSlot();
    }

    /** Answer with a click or Enter; the choice is sent after a short confirm beat. */
    private void activate(Reply reply) {
        // Refuses while confirming, waiting or leaving, or before the replies appear, so one
        // answer can't be sent twice.
        if (phase != Phase.ASKING || leaving || repliesShown(time()) <= 0.0F) return;
        MenuSounds.press();
        chosen = reply;
        phase = Phase.CONFIRMING;
        // Restarting phaseAt starts both the blink and the confirm beat.
        phaseAt = System.nanoTime();
    }

    @Override
    public void tick() {
        super.tick();
        if (phase != Phase.CONFIRMING) return;
        // Holds the answer for CONFIRM_SECONDS unless still mode skips the beat.
        if (!MenuGround.still() && seconds(phaseAt) < CONFIRM_SECONDS) return;
        var reply = chosen;
        phase = Phase.WAITING;
        phaseAt = System.nanoTime();
        // A missing reply, or chooseTutorial returning false, drops back to ASKING so the player
        // can answer again.
        if (reply == null || !CharacterFlowClient.chooseTutorial(activeSlot(), reply.yes())) {
            // The choice could not be sent; ask again.
            phase = Phase.ASKING;
            chosen = null;
            return;
        }
        // Yes: keep the screen black while the tutorial loads.
        if (reply.yes()) TutorialClient.holdBlack(this);
    }

    /** Asks to go back to the slot list. */
    private void back() {
        if (phase != Phase.ASKING || leaving) return;
        MenuSounds.press();
        // leaving stays false if the request wasn't sent, so Esc can be pressed again.
        leaving = CharacterFlowClient.backToSlots(activeSlot());
    }

    private void select(int index) {
        // Clamps without wrapping: -1 becomes 0 and 2 becomes 1 with two replies.
        int next = Math.max(0, Math.min(replies.size() - 1, index));
        // An unchanged selection neither restarts the sweep nor narrates again.
        if (next == selected) return;
        selected = next;
        selectedAt = System.nanoTime();
        if (minecraft != null && minecraft.getNarrator().isActive()) {
            minecraft.getNarrator().saySystemNow(replies.get(selected).label());
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Esc is always consumed, even when back refuses to act.
        if (event.isEscape()) {
            back();
            return true;
        }
        float t = time();
        // The first key finishes typing out the question.
        if (!revealed && !MenuGround.still()
                && (event.isSelection() || event.key() == GLFW.GLFW_KEY_KP_ENTER || event.key() == GLFW.GLFW_KEY_SPACE)) {
            revealed = true;
            revealedAt = t;
            return true;
        }
        // Swallows every other key until the replies have started to appear.
        if (repliesShown(t) <= 0.0F) return true;
        switch (event.key()) {
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> select(selected - 1);
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> select(selected + 1);
            case GLFW.GLFW_KEY_HOME -> select(0);
            case GLFW.GLFW_KEY_END -> select(replies.size() - 1);
            // Wraps around: with two replies, Shift+Tab from 0 gives floorMod(-1, 2) = 1.
            case GLFW.GLFW_KEY_TAB -> select(Math.floorMod(
                    selected + (event.hasShiftDown() ? -1 : 1), replies.size()));
            default -> {
                if (event.isSelection() || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
                    activate(replies.get(selected));
                    return true;
                }
                // Unhandled keys fall through to Screen's default handling.
                return super.keyPressed(event);
            }
        }
        return true;
    }

    private int replyAt(MenuMetrics m, double mx, double my) {
        // Converts GUI mouse coordinates into the real-pixel space where drawReplies stored the
        // geometry.
        float gx = m.real(mx);
        float gy = m.real(my);
        for (int index = 0; index < replies.size(); index++) {
            int top = repliesTop + index * replyPitch;
            // Bounds are half-open, so the gap between replies matches neither and gives -1.
            if (gx >= repliesX && gx < repliesX + replyW && gy >= top && gy < top + replyH) return index;
        }
        return -1;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Hover changes the selection only while asking and after the replies appear.
        if (phase != Phase.ASKING || repliesShown(time()) <= 0.0F || minecraft == null) return;
        int index = replyAt(MenuMetrics.of(minecraft), mouseX, mouseY);
        if (index >= 0) select(index);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDouble) {
        if (event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT || minecraft == null) return false;
        float t = time();
        // The first click finishes typing out the question rather than answering blind.
        if (!revealed && !MenuGround.still()) {
            revealed = true;
            revealedAt = t;
            return true;
        }
        // Outside ASKING, or before the replies show, the click goes unhandled.
        if (phase != Phase.ASKING || repliesShown(t) <= 0.0F) return false;
        int index = replyAt(MenuMetrics.of(minecraft), event.x(), event.y());
        if (index < 0) return false;
        select(index);
        activate(replies.get(index));
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        hover.track(selected);
        if (minecraft == null) return;
        var m = MenuMetrics.of(minecraft);
        var pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Undoes the GUI scale so the menu art is drawn in real pixels.
            pose.scale(1.0F / m.guiScale(), 1.0F / m.guiScale());
            graphics.nextStratum();
            drawFrame(graphics, m, time());
        } finally {
            pose.popMatrix();
        }
    }

    // The line wraps against the box it will sit in; fitting it is measurement,
    // so it remembers the answer instead of redoing it every frame.
    private String texelKey = "";
    /**
     * Cached result of lineTexel, valid while the metrics key equals texelKey.
     */
    private int texel;

    private int lineTexel(MenuMetrics m) {
        // Measures again only when the metrics key changes.
        if (!m.key().equals(texelKey)) {
            texel = DialogueBox.lineTexel(font, m, DialogueBox.WIDE, question);
            texelKey = m.key();
        }
        return texel;
    }

    private void drawFrame(GuiGraphicsExtractor graphics, MenuMetrics m, float t) {
        boolean still = MenuGround.still();
        frame.ground.draw(graphics, m);
        var box = DialogueBox.Geometry.of(m, lineTexel(m), DialogueBox.WIDE);
        // The box eases open over BOX_IN; at t = 0.1 s the linear progress is 0.5 before easing.
        float open = still ? 1.0F : MenuPaint.easeOut(MenuPaint.clamp01(t / BOX_IN));
        DialogueBox.draw(graphics, frame.textures, m, box, open);
        // Typing is drawn only once the box is fully open.
        if (open >= 1.0F) drawQuestion(graphics, box, lettersShown(t));

        float shown = repliesShown(t);
        // Called even when shown is 0 so the hit-test geometry is always current.
        drawReplies(graphics, m, box, shown);

        // The server's status line sits above the replies.
        if (!status.isEmpty() && shown > 0.0F) {
            // Right-aligned to the replies' right edge, 14 t2 pixels above the top reply.
            int t2 = m.t2();
            MenuType.drawRight(graphics, font, status.toUpperCase(Locale.ROOT),
                    repliesX + replyW, repliesTop - 14 * t2, t2, 1.0F,
                    MenuPaint.fade(0xFFB7BEC9, shown));
        }

        List<MenuFrame.Hint> hints = new ArrayList<>(List.of(
                MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"),
                MenuFrame.Hint.key("key.bleachcraft.menu.enter", "bleachcraft.menu.hint.confirm"),
                MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.back")));
        // The hints fade in with the replies.
        frame.drawHints(graphics, font, m, hints, m.width() - HINTS_RIGHT * m.width(),
                m.height() - HINTS_BOTTOM * m.height() - 7 * m.t2(), shown);

        // Yes: fade to black while waiting for the tutorial to load.
        if (phase == Phase.WAITING && chosen != null && chosen.yes()) {
            frame.drawCurtain(graphics, m, still ? 1.0F
                    : MenuPaint.easeInOut(MenuPaint.progress(seconds(phaseAt), 0.0F, CURTAIN_SECONDS)));
        }
    }

    private void drawQuestion(GuiGraphicsExtractor graphics, DialogueBox.Geometry box, int letters) {
        // Only the first two wrapped lines are drawn.
        List<String> lines = DialogueBox.wrap(font, question, box.tt(), box.textW());
        int done = 0;
        for (int i = 0; i < lines.size() && i < 2; i++) {
            String line = lines.get(i);
            // Letters are shared out line by line: with lines of 9 and 4 characters and 12 letters
            // shown, line one shows 9, done becomes 10, and line two shows 2.
            int visible = Math.max(0, Math.min(line.length(), letters - done));
            if (visible > 0) {
                MenuType.draw(graphics, font, line.substring(0, visible),
                        box.textX(), box.textY() + i * box.lineH(), box.tt(), 0.0F, 0xFFEEF1F5);
            }
            done += line.length() + 1; // the space the wrap ate
        }
    }

    private void drawReplies(GuiGraphicsExtractor graphics, MenuMetrics m, DialogueBox.Geometry box, float shown) {
        int t2 = m.t2();
        // Rounded to whole t2 units so cols is exact; at width 1920 and t2 2, 326.4 rounds to 326,
        // giving 652.
        replyW = Math.round(REPLY_WIDTH * m.width() / t2) * t2;
        replyH = REPLY_ROWS * t2;
        replyPitch = replyH + REPLY_GAP * t2;
        // Stack height: every reply plus one gap between each pair.
        int total = replies.size() * replyH + (replies.size() - 1) * REPLY_GAP * t2;
        // Stacked above the box's top edge, right-aligned to its text area.
        repliesX = box.x1() - box.fade() - replyW;
        // The stack's bottom sits 14 t2 pixels above the box top.
        repliesTop = box.y0() - total - 14 * t2;
        // Geometry is stored before this return, so hit-testing works even while hidden.
        if (shown <= 0.0F) return;

        int cols = replyW / t2;
        var strip = frame.textures.get("strip", cols + "x" + REPLY_ROWS, () -> MenuChrome.paintStrip(cols, REPLY_ROWS, 0.0F, 0.0F));
        // The band is about 10% wider and 14 rows taller than a reply, and is centred on it.
        int bandCols = Math.round(cols * 1.1F);
        int bandRows = REPLY_ROWS + 14;
        var band = frame.textures.get("band", bandCols + "x" + bandRows, () -> MenuPaint.band(bandCols, bandRows, 200));
        boolean confirming = phase == Phase.CONFIRMING;

        for (int index = 0; index < replies.size(); index++) {
            var reply = replies.get(index);
            boolean isSelected = index == selected;
            int top = repliesTop + index * replyPitch;
            String label = reply.label().getString().toUpperCase(Locale.ROOT);
            // Accepted: flash the chosen reply.
            float blink = 1.0F;
            if (confirming && chosen == reply) {
                // Blinks in 0.06 s steps, dimming odd steps to 0.2; the 0.24 s beat covers steps 0
                // to 3.
                int step = (int) Math.floor(seconds(phaseAt) / 0.06F);
                blink = step % 2 == 1 ? 0.20F : 1.0F;
            }
            // A band behind every reply.
            if (band != null) {
                // The band's centre sits at 45% of the reply width, so it leans left of the
                // reply's middle.
                MenuTextures.draw(graphics, band, repliesX + cols * t2 * 0.45F - bandCols * t2 / 2.0F,
                        top + REPLY_ROWS * t2 / 2.0F - bandRows * t2 / 2.0F, t2, MenuPaint.white(shown));
            }
            // The selected reply's strip sweeps open from the left.
            if (isSelected && strip != null) {
                float openStrip = MenuGround.still() ? 1.0F
                        : MenuPaint.easeOut(MenuPaint.clamp01(seconds(selectedAt) / OPEN_SECONDS));
                // The sweep reveals cols * openStrip columns from the left edge.
                int w = Math.max(0, Math.round(cols * openStrip));
                MenuTextures.drawRegion(graphics, strip, repliesX, top, t2, 0, 0, w, REPLY_ROWS,
                        MenuPaint.white(shown * blink));
            }
            float tracking = isSelected ? 3.0F : 2.0F;
            // Dark text on the selected reply, which sits on its light strip; light grey for the
            // others.
            int colour = isSelected ? 0xFF0A0C11 : 0xFFB7BEC9;
            float labelX = repliesX + 14 * t2;
            MenuType.draw(graphics, font, label, labelX, top + 2 * t2, t2, tracking, MenuPaint.fade(colour, shown * blink));
            // A chevron left of the selected reply.
            if (isSelected) {
                var chevron = frame.icon("chevron", MenuIcons.CHEVRON);
                if (chevron != null) {
                    int h = chevron.height() * t2;
                    MenuTextures.draw(graphics, chevron, repliesX - 6 * t2 - chevron.width() * t2 / 2.0F,
                            Math.round(top + (replyH - h) / 2.0F), t2, MenuPaint.fade(0xFF2B52F0, shown));
                }
            }
        }
    }
}

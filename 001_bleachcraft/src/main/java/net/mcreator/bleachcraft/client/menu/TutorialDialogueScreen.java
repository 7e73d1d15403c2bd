package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.entity.yume.YumeClient;
import net.mcreator.bleachcraft.client.tutorial.TutorialCameraClient;
import net.mcreator.bleachcraft.client.tutorial.TutorialClient;
import net.mcreator.bleachcraft.world.tutorial.TutorialConversation;
import net.mcreator.bleachcraft.world.tutorial.TutorialScript;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The tutorial's dialogue box: a {@link TutorialConversation} read line by line, with the
 * speaker's portrait beside it and the replies, where a line has any, above it.
 */
public final class TutorialDialogueScreen extends Screen {

    /** The replies' minimum width, as a fraction of the screen, and their height in texels. */
    private static final float REPLY_WIDTH = 0.3f;
    private static final int REPLY_ROWS = 20;
    /** The fraction of the width and height the prompts are kept off the corner. */
    private static final float HINTS_RIGHT = 0.031f, HINTS_BOTTOM = 0.035f;
    /** The fraction of the height each letterbox bar takes. */
    private static final float LETTERBOX = 0.085f;
    /** Where the Voice stands, as a fraction of the width. */
    private static final float FIGURE_CENTRE = 0.15f;
    /** How tall the Voice stands, as a fraction of the height. */
    private static final float FIGURE_HEIGHT = 0.66f;
    /** The authored pose's height span and top, in model units. */
    private static final double FIGURE_SPAN = 27.5, FIGURE_TOP = 33.5;
    private static final int FIGURE_FPS = 12;
    /** The camera's focus on the authored pose. */
    private static final double[] FIGURE_FOCUS = {0, 20, 0};

    // Timings, in seconds.
    private static final float BLACK_HOLD = 1.6f;   // the held black before a BLACK scene's glow rises
    private static final float GLOW_IN = 0.3f;
    private static final float FIGURE_IN = 0.45f;
    /** How far the screen dims while the Voice speaks. */
    private static final float VOICE_DIM = 0.62f;
    private static final float VOICE_DIM_IN = 0.6f;
    private static final float BOX_IN = 0.35f;
    /** The replies follow the fully shown line by this much. */
    private static final float REPLY_AFTER = 0.15f;
    /** How long the chosen reply flashes before the next line. */
    private static final float CONFIRM_SECONDS = 0.24f;
    private static final float LEAVE_SECONDS = 0.6f;
    private static final float OPEN_SECONDS = 0.2f;

    private static @Nullable PosedFigure figure;
    private static boolean figureTried;

    private enum Phase { ARRIVING, READING, CONFIRMING, LEAVING }

    /** Paints a speaker's portrait into the given rectangle. */
    @FunctionalInterface
    public interface Portrait {
        boolean draw(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1);
    }

    private final MenuFrame frame;
    private final TutorialConversation script;
    private final Consumer<TutorialDialogueScreen> onDone;
    /** Draws the portrait for MAIDEN lines; {@code null} where the scene has none. */
    private final @Nullable Portrait portrait;
    /** Identifies this conversation to the client scene that opened it. */
    private final int token;
    private final List<TutorialScript.Beat> beats;
    private int index;
    /** The line on screen, and the moment each of its letters lands. */
    private String line = "";
    private float[] letterTimes = new float[0];
    private boolean revealed;
    private float revealedAt;
    /** When the current line began. */
    private float lineAt;
    /** How many letters were on screen last frame, to time the letter sound. */
    private int shownLetters = -1;
    private final long openedAt = System.nanoTime();

    private Phase phase = Phase.ARRIVING;
    private float phaseAt;
    /** When the Voice first spoke on this screen, or {@code -1}. */
    private float voiceSince = -1F;

    private int replyX, replyTop, replyW, replyH, replyPitch;
    private int selected;
    private int chosen;

    /** Every line this screen was shown, in order, capped at the last two hundred. */
    public static final List<String> SHOWN = Collections.synchronizedList(new ArrayList<>());

    /** Plays a tutorial script and hands the finished scene back to {@link TutorialClient}. */
    public TutorialDialogueScreen(TutorialScript script, int token, int startBeat) {
        this(script, token, startBeat, screen -> TutorialClient.sceneDone(screen, script.endsInBlack()),
                null);
    }

    /** A conversation with its own close and an optional portrait painter. */
    public TutorialDialogueScreen(TutorialConversation script, int token, int startBeat,
                                  Consumer<TutorialDialogueScreen> onDone, @Nullable Portrait portrait) {
        super(Component.translatable("bleachcraft.tutorial.dialogue"));
        this.frame = new MenuFrame("tutorial_dialogue", 0.5f, 0.55f);
        this.script = script;
        this.onDone = onDone;
        this.portrait = portrait;
        this.token = token;
        this.beats = script.beats();
        // Clamped into the script, so a start past the end lands on the last beat; the loop below
        // then skips replies, and on a script that ends in replies the index runs past the end,
        // current() is null and the first line shows empty.
        this.index = Math.max(0, Math.min(startBeat, beats.size() - 1));
        while (index < beats.size() && beats.get(index).isReply()) index++;
    }

    /** The script this screen plays. */
    public TutorialConversation script() { return script; }

    /** This screen's identity on the current client scene. */
    public int token() { return token; }

    /** Is the screen holding on a fully shown line. */
    public boolean waiting() { return phase == Phase.READING && revealed; }

    /** The index of the current beat. */
    public int beat() { return index; }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void removed() {
        frame.close();
        super.removed();
    }

    private float time() { return (System.nanoTime() - openedAt) / 1_000_000_000f; }

    private boolean black() { return script.framing() == TutorialScript.Framing.BLACK; }

    /** When the first line starts, once the opening has played. */
    private float arrival() {
        if (MenuGround.still()) {
            return black() ? BLACK_HOLD : 0f;
        }
        return black() ? BLACK_HOLD + 1.1f : 0.297f + BOX_IN;
    }

    private TutorialScript.@Nullable Beat current() {
        return index < beats.size() ? beats.get(index) : null;
    }

    /** The replies that follow the current line. */
    private List<TutorialScript.Beat> replies() {
        List<TutorialScript.Beat> out = new ArrayList<>();
        for (int i = index + 1; i < beats.size() && beats.get(i).isReply(); i++) {
            out.add(beats.get(i));
        }
        return out;
    }

    /** The reply last chosen. */
    public int choice() { return chosen; }

    private void startLine(float t) {
        TutorialScript.Beat beat = current();
        if (beat != null) {
            SHOWN.add(token + ":" + index + ":" + beat.langKey());
            // Oldest entries drop off first, so SHOWN holds at most two hundred lines; the add and
            // the remove are two separate locked calls on the synchronized list.
            if (SHOWN.size() > 200) SHOWN.remove(0);
        }
        line = beat == null ? "" : script.text(beat);
        letterTimes = DialogueBox.letterTimes(line);
        // Under the still contract a line is shown whole at once.
        revealed = MenuGround.still();
        revealedAt = t;
        lineAt = t;
        shownLetters = -1;
        selected = 0;
        phase = Phase.READING;
        if (beat != null && beat.speaker() == TutorialScript.Speaker.VOICE && voiceSince < 0F) {
            voiceSince = t;
        }
        // What the box draws, read aloud.
        if (minecraft != null) {
            var narrator = minecraft.getNarrator();
            if (narrator.isActive() && !line.isEmpty()) {
                narrator.saySystemNow(Component.literal(speakerName() + ": " + line));
            }
        }
    }

    /** How many letters of the line are on screen at {@code t}; Shift reads four times as fast. */
    private int lettersShown(float t) {
        if (revealed) return line.length();
        boolean fast = minecraft != null && minecraft.hasShiftDown();
        float sweep = (t - lineAt) * (fast ? 4f : 1f);
        // Stepped to thirtieths of a second, so letters land on a steady rhythm.
        sweep = (float) Math.floor(sweep * 30f) / 30f;
        int n = 0;
        while (n < letterTimes.length && letterTimes[n] <= sweep) n++;
        // The last letter's landing marks the line revealed and restarts revealedAt, which starts
        // the reply fade and the caret blink from this frame.
        if (n >= line.length()) { revealed = true; revealedAt = t; }
        return n;
    }

    /** How far the replies have faded in — only once the whole line is on screen. */
    private float replyShown(float t) {
        // Zero while arriving or leaving and before the line is whole, so the replies can neither
        // be seen nor chosen then.
        if (replies().isEmpty() || !revealed || phase != Phase.READING && phase != Phase.CONFIRMING) return 0f;
        if (MenuGround.still()) return 1f;
        return MenuPaint.easeOut(MenuPaint.progress(t, revealedAt + REPLY_AFTER,
                revealedAt + REPLY_AFTER + OPEN_SECONDS));
    }

    /** The speaker's printed name — the script's own name first, then its key, then the default. */
    private String speakerName() {
        TutorialScript.Beat beat = current();
        if (beat == null) return "";
        String named = script.speakerName(index, beat);
        if (named != null) return named;
        String own = script.speakerKey(beat.speaker());
        if (own != null) return Component.translatable(own).getString();
        return Component.translatable(beat.speaker() == TutorialScript.Speaker.YUME
                ? "bleachcraft.tutorial.speaker.yume" : "bleachcraft.tutorial.speaker.voice").getString();
    }

    /** The title printed beside the name, or empty. */
    private String speakerTitle() {
        TutorialScript.Beat beat = current();
        String titled = beat == null ? null : script.speakerTitle(index, beat);
        if (titled != null) return titled;
        String own = beat == null ? null : script.titleKey(beat.speaker());
        if (own != null) return Component.translatable(own).getString();
        if (beat != null && beat.speaker() == TutorialScript.Speaker.YUME) {
            return Component.translatable("bleachcraft.tutorial.speaker.yume.title").getString();
        }
        return "";
    }

    /** One step of the read: show the whole line, else choose the selected reply, else go on. */
    private void advance() {
        float t = time();
        if (phase == Phase.ARRIVING) return;

        if (phase == Phase.READING) {
            if (!revealed) {
                revealed = true; revealedAt = t;
                return;
            }
            if (!replies().isEmpty()) {
                // While the replies are still fading in from zero, a press does nothing, so a
                // quick double press cannot pick a reply before it is visible.
                if (replyShown(t) <= 0.0f) return;
                MenuSounds.press();
                chosen = selected;
                phase = Phase.CONFIRMING;
                phaseAt = t;
                return;
            }
            MenuSounds.hover();
            next(t);
        }
    }

    private void next(float t) {
        // Replies are answered with their line and are stepped over.
        index++;
        while (index < beats.size() && beats.get(index).isReply()) index++;
        // Past the last beat the screen leaves instead of starting an empty line; tick hands it to
        // onDone once LEAVE_SECONDS pass.
        if (index >= beats.size()) {
            phase = Phase.LEAVING;
            phaseAt = t;
            return;
        }
        startLine(t);
    }

    @Override
    public void tick() {
        super.tick();
        float t = time();
        // arrival() is checked every tick, so the first line begins on the first tick at or after
        // the opening's length, never before it.
        if (phase == Phase.ARRIVING && t >= arrival()) {
            startLine(t);
        } else if (phase == Phase.CONFIRMING && (MenuGround.still() || t - phaseAt >= CONFIRM_SECONDS)) {
            next(t);
        } else if (phase == Phase.LEAVING && (MenuGround.still() || t - phaseAt >= LEAVE_SECONDS)) {
            // onDone runs before onClose, so the receiver still sees this screen's token and
            // choice while the scene is handed back.
            onDone.accept(this);
            onClose();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Esc opens the pause menu rather than closing the dialogue.
        if (event.isEscape()) {
            if (minecraft != null) minecraft.pauseGame(false);
            return true;
        }
        // GLFW key codes: 335 is keypad Enter and 32 is Space, next to the selection keys.
        if (event.isSelection() || event.key() == 335 || event.key() == 32) {
            // A key already held when the screen opened does not advance it.
            if (heldKeys.add(event.key())) advance();
            return true;
        }
        int count = replies().size();
        // With a single reply there is nothing to move between, so the arrow keys fall through to
        // the default handling.
        if (count > 1 && phase == Phase.READING && revealed) {
            switch (event.key()) {
                // GLFW codes for Up and W move the selection up; select clamps it at the first
                // reply instead of wrapping.
                case 265, 87 -> { select(selected - 1); return true; }
                // Down and S move the selection down, clamped at the last reply.
                case 264, 83 -> { select(selected + 1); return true; }
                // Tab (258) wraps around with floorMod, so from the last reply it goes back to the
                // first.
                case 258 -> { select(Math.floorMod(selected + 1, count)); return true; }
            }
        }
        return super.keyPressed(event);
    }

    /** The advancing keys currently held down. */
    private final Set<Integer> heldKeys = new HashSet<>();

    @Override
    protected void init() {
        super.init();
        if (minecraft != null) {
            // Space and both Enters may still be down as the screen opens.
            for (int key : new int[] { 32, 257, 335 }) {
                if (InputConstants.isKeyDown(minecraft.getWindow(), key)) heldKeys.add(key);
            }
        }
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        heldKeys.remove(event.key());
        return super.keyReleased(event);
    }

    private void select(int index) {
        // Clamped into the reply list; with no replies the upper bound is -1 and the result is 0.
        int next = Math.max(0, Math.min(replies().size() - 1, index));
        if (next != selected) { selected = next; MenuSounds.hover(); }
    }

    private int replyAt(double mx, double my) {
        if (minecraft == null) return -1;
        MenuMetrics m = MenuMetrics.of(minecraft);
        // The mouse is mapped to the same real-pixel space the reply rectangles were stored in by
        // drawReply.
        float px = m.real(mx), py = m.real(my);
        for (int i = 0; i < replies().size(); i++) {
            // The rectangles come from the last drawReply, so a hit test before the first frame
            // uses zero-sized boxes and finds nothing.
            int top = replyTop + i * replyPitch;
            if (px >= replyX && px < replyX + replyW && py >= top && py < top + replyH) return i;
        }
        return -1;
    }

    @Override
    public void mouseMoved(double mx, double my) {
        if (phase == Phase.READING && revealed) {
            int hit = replyAt(mx, my);
            if (hit >= 0) select(hit);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            int hit = replyAt(event.x(), event.y());
            if (hit >= 0) select(hit);
            // A left click anywhere advances; over a reply it first selects that reply, so the
            // click confirms what was under the pointer.
            advance();
            return true;
        }
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // No default background; drawFrame paints everything.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (minecraft == null) return;
        MenuMetrics m = MenuMetrics.of(minecraft);
        graphics.pose().pushMatrix();
        try {
            // Scaled down by the GUI scale so everything below draws in real screen pixels, which
            // MenuMetrics measures in.
            graphics.pose().scale(1.0f / m.guiScale(), 1.0f / m.guiScale());
            graphics.nextStratum();
            drawFrame(graphics, m, time());
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /** The text texel and box height, per screen size — fitted to every line of the
     *  script's family, so one layout serves all of them. */
    private String texelKey = "";
    private int texel, boxLines = 2;

    private int lineTexel(MenuMetrics m) {
        // The fit is redone only when the screen metrics change, since it measures every line of
        // every script in the family.
        if (!m.key().equals(texelKey)) {
            // At most three lines per box.
            int tt = MenuMetrics.texel(m.height(), 0.0035714286f);
            for (TutorialConversation each : script.family()) {
                // Each script may allow two or three lines a box, never fewer or more, whatever
                // maxLines says.
                int max = Math.max(2, Math.min(3, each.maxLines()));
                for (TutorialScript.Beat beat : each.beats()) {
                    if (!beat.isReply()) tt = Math.min(tt, DialogueBox.lineTexel(font, m,
                            DialogueBox.PORTRAIT, each.text(beat), max));
                }
            }
            // Never below one, so a line too long to fit still draws at the smallest size instead
            // of at zero.
            texel = Math.max(1, tt);
            // The box grows to the most lines this script needs at that texel.
            int lines = 2;
            for (TutorialScript.Beat beat : script.beats()) {
                if (!beat.isReply()) {
                    lines = Math.max(lines, DialogueBox.linesAt(font, m, DialogueBox.PORTRAIT, script.text(beat), texel));
                }
            }
            // Kept between two and three, and never more than this script's own limit, however
            // many lines the measuring found.
            boxLines = Math.max(2, Math.min(Math.min(3, Math.max(2, script.maxLines())), lines));
            texelKey = m.key();
        }
        return texel;
    }

    private void drawFrame(GuiGraphicsExtractor graphics, MenuMetrics m, float t) {
        boolean still = MenuGround.still();
        float leave = phase == Phase.LEAVING
                ? MenuPaint.clamp01((t - phaseAt) / LEAVE_SECONDS) : 0f;
        // Each stage on its own clock: the glow after the held black, then the figure, then the box.
        float a0 = black() ? BLACK_HOLD : 0f;
        float glow = black()
                ? (still ? (t >= a0 ? 1f : 0f) : MenuPaint.clamp01((t - a0) / GLOW_IN)) : 1f;
        float figureAt = black() ? a0 + GLOW_IN : 0f;
        float figureIn = still ? 1f : MenuPaint.easeOut(MenuPaint.clamp01((t - figureAt) / FIGURE_IN));
        // Outside BLACK the box starts at 0.297 s, the same offset arrival() adds to BOX_IN, so
        // the first line begins just as the box is fully open.
        float boxAt = black() ? figureAt + FIGURE_IN : 0.297f;
        float box = still ? 1f : MenuPaint.easeOut(MenuPaint.clamp01((t - boxAt) / BOX_IN));
        // During the held black nothing shows yet, whatever the stage clocks would give.
        if (black() && t < a0 && !still) {
            glow = 0f;
            figureIn = 0f;
            box = 0f;
        }
        // A scene that does not end in black fades its glow, figure and box out as it leaves.
        if (!script.endsInBlack() && leave > 0f) {
            glow *= 1f - leave;
            figureIn = Math.min(figureIn, MenuPaint.easeInOut(1f - leave));
            box = Math.min(box, MenuPaint.easeInOut(1f - leave));
        }
        switch (script.framing()) {
            case BLACK:
                graphics.fill(0, 0, m.width(), m.height(), 0xFF06070A);
                if (glow > 0f) {
                    frame.ground.draw(graphics, m);
                    // The ground is drawn, then the same black is laid back over it at 1 −
                    // 0.22·glow, so at full glow only 22% of the ground shows through.
                    graphics.fill(0, 0, m.width(), m.height(), MenuPaint.fade(0xFF06070A, 1f - 0.22f * glow));
                }
                break;
            case WORLD:
                drawShade(graphics, m, box);
                break;
            case CINEMATIC:
                drawShade(graphics, m, box);
                // The bars grow over the first 0.3 s from the screen opening, on their own clock
                // apart from the box.
                drawLetterbox(graphics, m, still ? 1f : MenuPaint.easeInOut(MenuPaint.clamp01(t / 0.3f)));
                break;
            default:
                break;
        }
        var beat = current();
        drawVoiceDim(graphics, m, t, beat);
        if (beat != null && beat.speaker() == TutorialScript.Speaker.VOICE) {
            drawPortraitGlow(graphics, m, glow);
            drawPortrait(graphics, m, t, figureIn);
        } else if (beat != null && beat.speaker() == TutorialScript.Speaker.YUME && figureIn > 0f) {
            drawPortraitGlow(graphics, m, glow * 0.6f);
            int yume = TutorialCameraClient.subjectId();
            int x1 = Math.round(0.3f * m.width());
            int y0 = Math.round((1f - FIGURE_HEIGHT) * m.height());
            int lift = Math.round((1f - figureIn) * 0.05f * m.height());
            int y1 = script.framing() == TutorialScript.Framing.CINEMATIC
                    ? m.height() - Math.round(LETTERBOX * m.height()) : m.height();
            YumeClient.drawPortrait(graphics, yume, 0, y0 + lift, x1, y1 + lift, 0f);
        } else if (beat != null && beat.speaker() == TutorialScript.Speaker.MAIDEN
                && portrait != null && figureIn > 0f
                && script.portraitAt(index)) {
            drawPortraitGlow(graphics, m, glow * 0.6f);
            int x1 = Math.round(0.3f * m.width());
            int y0 = Math.round((1f - FIGURE_HEIGHT) * m.height());
            int lift = Math.round((1f - figureIn) * 0.05f * m.height());
            int y1 = script.framing() == TutorialScript.Framing.CINEMATIC
                    ? m.height() - Math.round(LETTERBOX * m.height()) : m.height();
            portrait.draw(graphics, 0, y0 + lift, x1, y1 + lift);
        }
        int lineTexel = lineTexel(m);
        DialogueBox.Geometry box$ = DialogueBox.Geometry.of(m, lineTexel, DialogueBox.PORTRAIT, boxLines);
        DialogueBox.draw(graphics, frame.textures, m, box$, box);
        graphics.nextStratum();
        // Name and letters wait until the box is fully open, so lettersShown and its reveal are
        // first called only from then on.
        if (box >= 1f && phase != Phase.ARRIVING) {
            drawName(graphics, m, box$);
            int letters = lettersShown(t);
            drawLine(graphics, m, box$, letters, t);
            // A soft tick for every second letter laid.
            if (letters != shownLetters) {
                // A tick only when the count grew to an even number ending on a letter, so spaces
                // and punctuation make no sound and a reveal that jumps several letters ticks at
                // most once.
                if (letters > shownLetters && letters % 2 == 0
                        && letters > 0 && Character.isLetter(line.charAt(letters - 1))) {
                    MenuSounds.letter();
                }
                shownLetters = letters;
            }
        }
        // Called every frame even with nothing to show, because it also stores the reply
        // rectangles the mouse handlers test against.
        drawReply(graphics, m, box$, replyShown(t), t);
        if (box >= 1f) {
            List<MenuFrame.Hint> hints = new ArrayList<>(List.of(
                    MenuFrame.Hint.key("key.bleachcraft.menu.space", "bleachcraft.tutorial.hint.continue"),
                    MenuFrame.Hint.key("key.bleachcraft.menu.shift", "bleachcraft.tutorial.hint.fast")));
            frame.drawHints(graphics, font, m, hints,
                    m.width() - HINTS_RIGHT * m.width(),
                    m.height() - HINTS_BOTTOM * m.height() - 7 * m.t2(), 1f - leave);
        }
        if (script.endsInBlack() && leave > 0f) {
            frame.drawCurtain(graphics, m, still ? 1f : MenuPaint.easeInOut(leave));
        }
    }

    /** A dithered shade rising from the bottom of the screen behind the box. */
    private void drawShade(GuiGraphicsExtractor graphics, MenuMetrics m, float amount) {
        if (amount <= 0f) return;
        int t1 = m.t1();
        int cols = Math.ceilDiv(m.width(), t1);
        // The shade covers the bottom 42% of the height, rounded up to whole texels of size t1.
        int rows = Math.ceilDiv(Math.round(m.height() * 0.42f), t1);
        MenuTextures.Tex tex = frame.textures.get("shade", cols + "x" + rows,
                () -> MenuPaint.ditherField(cols, rows, new int[] { 6, 7, 10, 255 }, 8,
                        (x, y) -> 0.72f * (float) Math.pow((float) y / rows, 1.6)));
        if (tex != null) {
            MenuTextures.draw(graphics, tex, 0f, m.height() - rows * t1, t1, MenuPaint.white(amount));
        }
    }

    private void drawLetterbox(GuiGraphicsExtractor graphics, MenuMetrics m, float amount) {
        int bar = Math.round(LETTERBOX * m.height() * amount);
        if (bar > 0) {
            graphics.fill(0, 0, m.width(), bar, 0xFF06070A);
            graphics.fill(0, m.height() - bar, m.width(), m.height(), 0xFF06070A);
        }
    }

    /** A dithered glow behind the speaker's portrait. */
    private void drawPortraitGlow(GuiGraphicsExtractor graphics, MenuMetrics m, float amount) {
        if (amount <= 0f) return;
        int t1 = m.t1();
        int cols = Math.ceilDiv(Math.round(0.45f * m.width()), t1);
        int rows = Math.ceilDiv(Math.round(0.72f * m.height()), t1);
        float cx = FIGURE_CENTRE * m.width() / t1;
        float cy = rows * 0.62f;
        float r = 0.3f * m.height() / t1;
        MenuTextures.Tex tex = frame.textures.get("glow", cols + "x" + rows,
                () -> MenuPaint.ditherField(cols, rows, new int[] { 125, 143, 214, 255 }, 5,
                        (x, y) -> 0.3f * MenuPaint.clamp01(1f - (float) Math.hypot(x - cx, (y - cy) * 1.2f) / r)));
        if (tex != null) {
            MenuTextures.draw(graphics, tex, 0f, m.height() - rows * t1, t1, MenuPaint.white(amount));
        }
    }

    /** The Voice's posed figure, loaded once; {@code null} if it could not be read. */
    private static @Nullable PosedFigure figure() {
        if (!figureTried) {
            // Set before loading so a failed read is tried only once and warned about once; every
            // Voice portrait after that is skipped.
            figureTried = true;
            figure = PosedFigure.load(Minecraft.getInstance().getResourceManager(),
                    Identifier.fromNamespaceAndPath("bleachcraft", "geckolib/models/playermodel_male.geo.json"),
                    Identifier.fromNamespaceAndPath("bleachcraft", "tutorial/lost_soul_pose.animation.json"));
            if (figure == null) {
                BleachcraftMod.LOGGER.warn("The tutorial's Voice figure could not be read; the Voice has no portrait.");
            }
        }
        return figure;
    }

    /** The Voice's portrait: the posed figure rendered at low resolution, with rising motes. */
    private void drawPortrait(GuiGraphicsExtractor graphics, MenuMetrics m, float t, float amount) {
        PosedFigure fig = figure();
        if (fig == null || amount <= 0f) return;
        int p = m.t1() * 2;
        // Rendered at two t1 per pixel and at least 16 rows, so a tiny window still gets a
        // readable figure.
        int rows = Math.max(16, Math.round(FIGURE_HEIGHT * m.height() / p));
        int cols = Math.round(rows * 0.8f);
        double scale = rows / FIGURE_SPAN;
        // The figure is placed so the focus sits 42% across; FIGURE_TOP minus the focus height
        // (33.5 − 20 = 13.5 units) times the scale gives its drop from the top.
        double[] anchor = { Math.round(cols * 0.42f), Math.round((FIGURE_TOP - FIGURE_FOCUS[1]) * scale) };
        boolean still = MenuGround.still();
        int step = still ? 0 : (int) Math.floor(t * FIGURE_FPS);
        int pulse = still ? 0 : (int) Math.floor(t / 1.2f) % 2;
        // The cache key holds the size, the animation frame and the pulse phase, so a new image is
        // made only when one of them changes, at most twelve times a second.
        String key = cols + "x" + rows + "|" + step + "|" + pulse;
        MenuTextures.Tex tex = frame.textures.get("figure", key, () -> {
            Map<String, double[]> pose = fig.poseAt("lost_soul_pose", step / (double) FIGURE_FPS);
            PosedFigure.Decal decal = new PosedFigure.Decal(PosedFigure.QUESTION, pulse == 1 ? 0xB9C6F2 : 0xEEF1F5,
                    new double[] { 0.14, 0.12, 0.86, 0.88 });
            int[] data = fig.render(pose, cols, rows,
                    new PosedFigure.Camera(0.4, 0.05, scale, FIGURE_FOCUS, anchor, 70.0), decal);
            NativeImage image = new NativeImage(cols, rows, true);
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    int colour = data[y * cols + x];
                    // Pixels with zero alpha are left unset, so the figure's background stays
                    // transparent.
                    if (colour >>> 24 != 0) image.setPixel(x, y, colour);
                }
            }
            // Motes drifting up past the figure, fading as they rise.
            int mote = still ? 0 : (int) Math.floor(t * 6f);
            for (int k = 0; k < 12; k++) {
                // Each of twelve motes is seven steps apart in a 48-step life, so at six steps a
                // second they rise over eight seconds, staggered.
                int life = (mote + k * 7) % 48;
                int mx = Math.round(cols * 0.12f + k * 13 % Math.max(1, Math.round(cols * 0.7f))
                        + (float) Math.sin((mote + k * 5) * 0.4));
                int my = Math.round(rows * 0.92f - life * (rows / 56f));
                // Motes outside the image are not painted; my must be strictly above the first
                // row.
                if (my > 0 && my < rows && mx >= 0 && mx < cols) {
                    MenuPaint.over(image, mx, my,
                            MenuPaint.argb(Math.round(204f * (1f - life / 48f)), 176, 192, 220));
                }
            }
            return image;
        });
        if (tex != null) {
            float x = Math.round(FIGURE_CENTRE * m.width() - anchor[0] * p);
            MenuTextures.draw(graphics, tex, x, m.height() - rows * p, p, MenuPaint.white(amount));
        }
    }

    /** The dimming laid over the screen while the Voice speaks, eased in from its first line. */
    private float voiceDimSince = -1F;
    private void drawVoiceDim(GuiGraphicsExtractor graphics, MenuMetrics m, float t, TutorialScript.@Nullable Beat beat) {
        // Any line where the script has no voice dimming resets the clock, so the dimming eases in
        // again from its next voiced line.
        if (beat == null || beat.isReply() || !script.voiceAt(index)) {
            voiceDimSince = -1F;
            return;
        }
        if (voiceDimSince < 0F) voiceDimSince = t;
        float in = MenuGround.still()
                ? 1f : MenuPaint.easeOut(MenuPaint.clamp01((t - voiceDimSince) / VOICE_DIM_IN));
        float dim = VOICE_DIM * in;
        if (dim > 0f) graphics.fill(0, 0, m.width(), m.height(),
                MenuPaint.fade(0xFF06070A, dim));
    }

    /** The speaker's plate at the box's corner. */
    private void drawName(GuiGraphicsExtractor graphics, MenuMetrics m, DialogueBox.Geometry box) {
        int t2 = m.t2(), t3 = m.t3();
        String name = speakerName().toUpperCase(Locale.ROOT);
        if (name.isEmpty()) return;
        String title = speakerTitle().toUpperCase(Locale.ROOT);
        int nameW = MenuType.width(font, name, t2, 2f);
        int titleW = title.isEmpty() ? 0 : MenuType.width(font, title, t3, 1f);
        int gap = title.isEmpty() ? 0 : 8 * t2;
        int blockW = nameW + gap + titleW;
        int pad = 12, cap = 28;
        // Width in t2 texels: the text block rounded up, twelve of padding each side, then a
        // 28-texel end cap.
        int head = Math.ceilDiv(blockW, t2) + 2 * pad, cols = head + cap;
        float left = Math.round(box.x0Top() + m.width() * 0.02f);
        float top = box.y0() - 2 * m.t1() - 16 * t2;
        MenuTextures.Tex slab = InventoryArt.slab(true, "right");
        MenuTextures.drawRegion(graphics, slab, left, top, t2, 0, 0, head, 16, -1);
        // The cap is cut from the slab's last 28 columns, counted from its 400-texel width.
        MenuTextures.drawRegion(graphics, slab, left + head * t2, top, t2, 400 - cap, 0, cap, 16, -1);
        float x = Math.round(left + (head * t2 - blockW) / 2f);
        float nameY = Math.round(top + (16 * t2 - 10 * t2) / 2f - 3 * t2);
        MenuType.draw(graphics, font, name, x, nameY, t2, 2f, 0xFF0A0C11);
        if (!title.isEmpty()) {
            float titleY = Math.round(top + (16 * t2 - 10 * t3) / 2f - 3 * t3);
            MenuType.draw(graphics, font, title, x + nameW + gap, titleY, t3, 1f, MenuPaint.fade(0xFF0A0C11, 0.72f));
        }
    }

    /** The line, letter by letter, wrapped to the box, with a blinking caret once it is done. */
    private void drawLine(GuiGraphicsExtractor graphics, MenuMetrics m, DialogueBox.Geometry box, int letters, float t) {
        List<String> lines = DialogueBox.wrap(font, line, box.tt(), box.textW());
        int done = 0;
        float endX = box.textX(), endY = box.textY();
        for (int i = 0; i < lines.size() && i < box.lines(); i++) {
            String text = lines.get(i);
            // letters counts across wrapped lines with one extra letter per break, so each wrapped
            // line shows only its share.
            int visible = Math.max(0, Math.min(text.length(), letters - done));
            if (visible > 0) {
                String part = text.substring(0, visible);
                MenuType.draw(graphics, font, part, box.textX(), box.textY() + i * box.lineH(),
                        box.tt(), 0f, 0xFFEEF1F5);
                endX = box.textX() + MenuType.width(font, part, box.tt(), 0f);
                endY = box.textY() + i * box.lineH();
            }
            // The break between wrapped lines counts as one letter.
            done += text.length() + 1;
        }
        // The continue caret, after the last letter, once the whole line is on screen and no reply is asked.
        boolean more = revealed && phase == Phase.READING && replies().isEmpty();
        boolean blinkOn = MenuGround.still() || (int) Math.floor((t - revealedAt) / 0.5f) % 2 == 0;
        if (more && blinkOn) {
            MenuTextures.Tex chevron = frame.icon("chevron", MenuIcons.CHEVRON);
            if (chevron != null) {
                int t2 = m.t2();
                MenuTextures.draw(graphics, chevron, endX + 6 * t2,
                        endY + (16 * box.tt() - chevron.height() * t2) / 2f,
                        t2, 0xFF2B52F0);
            }
        }
    }

    /** The replies, stacked above the box's right edge, wide enough for the longest. */
    private void drawReply(GuiGraphicsExtractor graphics, MenuMetrics m, DialogueBox.Geometry box, float shown, float t) {
        List<TutorialScript.Beat> options = replies();
        int t2 = m.t2();
        List<String> labels = new ArrayList<>();
        int widest = 0;
        for (var option : options) {
            String label = script.text(option).toUpperCase(Locale.ROOT);
            labels.add(label);
            widest = Math.max(widest, MenuType.width(font, label, t2, 3f));
        }
        // At least 30% of the screen wide, or the widest label plus forty texels, whichever is
        // more, in whole t2 texels.
        replyW = Math.max(Math.round(REPLY_WIDTH * m.width() / t2), Math.ceilDiv(widest, t2) + 40) * t2;
        replyH = REPLY_ROWS * t2;
        replyPitch = replyH + 6 * t2;
        replyX = box.x1() - box.fade() - replyW;
        // The replies stack upward from eight texels above the box, so more replies reach higher
        // on the screen.
        replyTop = box.y0() - options.size() * replyPitch - 8 * t2;
        // The geometry above is stored even when nothing is drawn, so replyAt always sees the
        // current layout.
        if (options.isEmpty() || shown <= 0f) return;
        int cols = replyW / t2;
        MenuTextures.Tex band = frame.textures.get("band", Math.round(cols * 1.1f) + "x34",
                () -> MenuPaint.band(Math.round(cols * 1.1f), 34, 200));
        MenuTextures.Tex strip = frame.textures.get("strip", cols + "x" + REPLY_ROWS,
                () -> MenuChrome.paintStrip(cols, REPLY_ROWS, 0f, 0f));
        MenuTextures.Tex chevron = frame.icon("chevron", MenuIcons.CHEVRON);
        for (int i = 0; i < options.size(); i++) {
            int top = replyTop + i * replyPitch;
            boolean on = i == selected;
            // The chosen reply flashes while it is confirmed.
            float blink = 1f;
            if (phase == Phase.CONFIRMING && i == chosen) {
                int step = (int) Math.floor((t - phaseAt) / 0.06f);
                // Alternates every 0.06 s between 20% and full, so the 0.24 s confirm shows two
                // dim flashes.
                blink = step % 2 == 1 ? 0.2f : 1f;
            }
            if (band != null) {
                MenuTextures.draw(graphics, band,
                        replyX + cols * t2 * 0.45f - band.width() * t2 / 2f,
                        top + 10 * t2 - band.height() * t2 / 2f,
                        t2, MenuPaint.white(shown));
            }
            if (on && strip != null) {
                MenuTextures.drawRegion(graphics, strip, replyX, top, t2, 0, 0,
                        Math.max(0, Math.round(cols * shown)), REPLY_ROWS, MenuPaint.white(shown * blink));
            }
            MenuType.draw(graphics, font, labels.get(i),
                    replyX + 14 * t2, top + 2 * t2,
                    t2, on ? 3f : 2f, MenuPaint.fade(on ? 0xFF0A0C11 : 0xFFB7BEC9, shown * blink));
            if (on && chevron != null) {
                int h = chevron.height() * t2;
                MenuTextures.draw(graphics, chevron,
                        replyX - 6 * t2 - chevron.width() * t2 / 2f,
                        Math.round(top + (replyH - h) / 2f), t2, MenuPaint.fade(0xFF2B52F0, shown));
            }
        }
    }
}

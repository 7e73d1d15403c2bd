/*
 * Runs the start screen as a four-phase state machine: INTRO, then IDLE, then PRESS, then HANDOFF.
 * Keys and clicks go through press() and enter(), which restart the phase clock.
 * extractRenderState turns the elapsed time in the current phase into alphas, reveal widths and
 * overlay strengths. It then draws the ground, the wordmark, the version tag, the light streak,
 * the prompt and the full-screen overlays, in that order. The motes live in a shared list that
 * stepMotes and burst fill and drawStreak paints; they rely on the streak size drawStreak records
 * each frame. Once PRESS ends in HANDOFF, the next tick swaps to the letter screen, and removed()
 * closes the textures this screen owns.
 */
package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * Start screen: the wordmark, the mod version, and a "press any key" prompt
 * flanked by a light streak with drifting motes. Any key other than function,
 * lock and modifier keys, or any click, advances to the next screen.
 */
public final class BleachStartScreen extends Screen {
    /* ---- layout ---- */

    private static final float WORDMARK_CENTRE_Y = 0.47f;
    private static final float WORDMARK_WIDTH = 0.50f;
    private static final float WORDMARK_MAX_HEIGHT = 0.17f;
    private static final float PROMPT_CENTRE_Y = 0.805f;
    private static final float VERSION_RIGHT = 0.031f;
    private static final float VERSION_TOP = 0.045f;

    private static final float PROMPT_TEXELS_PER_LINE = 0.0025f;
    private static final float VERSION_TEXELS_PER_LINE = 0.0018518518f;
    private static final float PROMPT_TRACKING = 8f;
    private static final float VERSION_TRACKING = 4f;

    /* ---- timeline ---- */

    private static final float INTRO_BLACK_END = 1.20f;
    /**
     * Each two-element array is a {start, end} window in seconds, counted from the current phase's
     * start and passed to MenuPaint.progress. INTRO_END equals INTRO_TYPE's end, so the intro
     * hands over to IDLE just as the prompt finishes appearing.
     */
    private static final float[] INTRO_WORDMARK = { 0.45f, 1.40f };
    private static final float[] INTRO_STREAK = { 1.05f, 1.65f };
    private static final float[] INTRO_TYPE = { 1.45f, 1.75f };
    private static final float INTRO_END = 1.75f;

    private static final float[] PRESS_WASH = { 0f, 0.32f };
    private static final float PRESS_WASH_PEAK = 0.16f;
    private static final float PRESS_BLINK_END = 0.50f;
    private static final float PRESS_BLINK_STEP = 3f / 50f;
    private static final float[] PRESS_FLARE = { 0f, 0.35f };
    private static final float[] PRESS_RETRACT = { 0.35f, 0.80f };
    /**
     * The curtain is fully dark by 1.45 s and PRESS_END comes at 1.50 s, so HANDOFF always starts
     * on a black screen.
     */
    private static final float[] PRESS_BLACK = { 0.60f, 1.45f };
    private static final int PRESS_BURST = 44;
    private static final float PRESS_END = 1.50f;
    /** Idle prompt brightness cycle, one entry per {@link #PULSE_STEP}. */
    private static final float[] PULSE_LEVELS = { 1f, 0.86f, 0.72f, 0.60f, 0.72f, 0.86f };
    /**
     * With six levels at 0.3 s each, one full idle pulse takes 1.8 s.
     */
    private static final float PULSE_STEP = 3f / 10f;

    /* ---- light-streak field ---- */

    private static final int[] STREAK_CORE = { 226, 232, 252 };
    private static final int[] STREAK_HALO = { 125, 143, 214 };
    /**
     * The streak texture is HALO_ROWS + 1 + HALO_ROWS = 11 rows tall, with the centre at row 5;
     * motes are dropped once they leave those rows.
     */
    private static final int HALO_ROWS = 5;
    private static final int STREAK_LEVELS = 6;
    /**
     * GAP_PAD is the number of texels of empty space kept between the prompt and the streak;
     * GAP_RISE is how many texels beyond that gap the streak takes to ramp up to full strength.
     */
    private static final int GAP_PAD = 3;
    private static final int GAP_RISE = 10;
    private static final float FALLOFF = 1.6f;
    /**
     * MOTES_MAX caps only the steady spawning in stepMotes; burst() adds its motes without
     * checking it.
     */
    private static final int MOTES_MAX = 36;
    private static final float MOTES_PER_SECOND = 18f;
    private static final float[] MOTE_LIFE = { 0.9f, 2.2f };
    private static final float[] MOTE_SPEED = { 10f, 34f };
    private static final float[] BURST_LIFE = { 0.35f, 0.9f };
    private static final float[] BURST_SPEED = { 60f, 150f };
    private static final float BURST_SPREAD = 7f;

    private enum Phase {
        INTRO, IDLE, PRESS, HANDOFF
    }

    private final MenuTextures textures = new MenuTextures("start");
    private final MenuGround ground = new MenuGround(textures, "start", 0.5f, 0.52f);
    private final List<Mote> motes = new ArrayList<>();
    private final String version;

    private Phase phase = Phase.INTRO;
    /**
     * Zero means the screen has never started, so init() only enters INTRO and starts the music on
     * the first call, not on a later re-init.
     */
    private long phaseStart;
    /**
     * Zero makes the first rendered frame's dt zero.
     */
    private long lastFrame;
    /** Virtual-pixel layout of the rasterised streak, for the motes' field. */
    private int streakCols;
    /**
     * Half the prompt's width in streak columns; drawStreak writes it, and stepMotes and burst
     * read it, doing nothing while streakCols is still 0.
     */
    private float textHalf;

    public BleachStartScreen() {
        super(Component.translatable("bleachcraft.menu.start.title"));
        this.version = BleachMenuClient.modVersion();
    }

    @Override
    public Component getNarrationMessage() {
        return Component.translatable("bleachcraft.menu.start.prompt");
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape is not in isPress's exclusion list, so with closing disabled it counts as a press
        // like any other key.
        return false;
    }

    @Override
    protected void init() {
        CharacterSelectType.invalidateAdvances();
        if (phaseStart == 0) {
            enter(Phase.INTRO);
            TitleAudio.startMusic(this.minecraft);
        }
    }

    private static boolean isPress(int key) {
        // Tab, lock keys, function keys and modifiers are not "any key".
        return switch (key) {
            case GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_CAPS_LOCK, GLFW.GLFW_KEY_SCROLL_LOCK, GLFW.GLFW_KEY_NUM_LOCK, GLFW.GLFW_KEY_PRINT_SCREEN, GLFW.GLFW_KEY_PAUSE,
                 GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_LEFT_SUPER, GLFW.GLFW_KEY_RIGHT_SHIFT, GLFW.GLFW_KEY_RIGHT_CONTROL, GLFW.GLFW_KEY_RIGHT_ALT, GLFW.GLFW_KEY_RIGHT_SUPER,
                 GLFW.GLFW_KEY_MENU -> false;
            // GLFW's F1 to F25 codes are contiguous, so this single range test rejects every
            // function key.
            default -> key < GLFW.GLFW_KEY_F1 || key > GLFW.GLFW_KEY_F25;
        };
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (isPress(event.key())) {
            press();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        press();
        return true;
    }

    /**
     * During INTRO a press only skips to IDLE; only a press while IDLE plays the sound and starts
     * PRESS. Presses during PRESS or HANDOFF are ignored, so extra input cannot restart the exit.
     */
    private void press() {
        if (phase == Phase.INTRO) {
            enter(Phase.IDLE);
        } else if (phase == Phase.IDLE) {
            TitleAudio.press(this.minecraft);
            enter(Phase.PRESS);
        }
    }

    private void enter(Phase next) {
        this.phase = next;
        // Resetting the clock here is what makes t in extractRenderState count from this phase
        // change.
        this.phaseStart = System.nanoTime();
        if (next == Phase.INTRO) {
            motes.clear();
        } else if (next == Phase.PRESS && !MenuGround.still()) {
            burst();
        }
    }

    @Override
    public void tick() {
        if (phase == Phase.HANDOFF) {
            // Between entering HANDOFF and this tick, every rendered frame is the solid dark fill.
            this.minecraft.gui.setScreen(BleachLetterScreen.afterStart(this.minecraft));
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // No vanilla background is drawn; only the deferred subtitles are extracted.
        this.minecraft.gui.hud.extractDeferredSubtitles();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        MenuMetrics metrics = MenuMetrics.of(this.minecraft);
        long now = System.nanoTime();
        // dt is capped at 0.1 s so that a stalled frame cannot fling the motes far.
        float dt = lastFrame == 0 ? 0f : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        float t = (now - phaseStart) / 1_000_000_000f;
        boolean still = MenuGround.still();

        float curtain = 0f;
        float wash = 0f;
        float wordmarkAlpha = 1f;
        float streakAlpha = 1f;
        float streakStrength = 1f;
        float streakFlare = 0f;
        float typeAlpha;
        float typeReach = 1f; // 0 retracted .. 1 full width
        // When MenuGround.still() is true, INTRO and PRESS end on the next frame, the idle pulse
        // holds at 1 and no steady motes spawn.
        boolean skipping = still;

        if (phase == Phase.INTRO && (skipping || t >= INTRO_END)) {
            enter(Phase.IDLE);
            // enter() has just moved phaseStart, so t is zeroed to keep this frame consistent with
            // IDLE beginning now.
            t = 0f;
        }
        if (phase == Phase.PRESS && (skipping || t >= PRESS_END)) {
            enter(Phase.HANDOFF);
        }

        if (phase == Phase.HANDOFF) {
            graphics.fill(0, 0, this.width, this.height, 0xFF06070A);
            return;
        }

        if (phase == Phase.INTRO) {
            // The curtain lifts over the first 1.2 s, while the wordmark fades in between 0.45 s
            // and 1.40 s.
            curtain = 1f - MenuPaint.easeOut(MenuPaint.progress(t, 0f, INTRO_BLACK_END));
            wordmarkAlpha = MenuPaint.easeInOut(MenuPaint.progress(t, INTRO_WORDMARK[0], INTRO_WORDMARK[1]));
            float streakIn = MenuPaint.easeOut(MenuPaint.progress(t, INTRO_STREAK[0], INTRO_STREAK[1]));
            typeReach = streakIn;
            streakStrength = streakIn;
            stepMotes(dt, streakIn);
            float typeIn = MenuPaint.progress(t, INTRO_TYPE[0], INTRO_TYPE[1]);
            // The prompt fades in three steps: 0.33 once typeIn is above 0, 0.66 past half, and 1
            // at full.
            typeAlpha = typeIn >= 1f ? 1f : typeIn > 0.5f ? 0.66f : typeIn > 0f ? 0.33f : 0f;
        } else if (phase == Phase.IDLE) {
            // Example: at t = 1.0 s the slot is floor(1.0 / 0.3) = 3, so the pulse is 0.60.
            float pulse = skipping ? 1f : PULSE_LEVELS[(int) Math.floor(t / PULSE_STEP) % PULSE_LEVELS.length];
            typeAlpha = pulse;
            stepMotes(dt, skipping ? 0f : 1f);
            // The streak dips by 40% of the prompt's dip; a 0.60 pulse gives 1 − 0.4 × 0.4 = 0.84.
            streakAlpha = 1f - (1f - pulse) * 0.40f;
        } else {
            // PRESS: wash and blink, then flare, retract and fade to black.
            float wt = MenuPaint.progress(t, PRESS_WASH[0], PRESS_WASH[1]);
            // The wash rises linearly over the first 20% of its window to a peak of 0.16, decays
            // with easing over the rest, and is zero outside the window.
            wash = wt <= 0f || wt >= 1f ? 0f
                    : PRESS_WASH_PEAK * (wt < 0.2f ? wt / 0.2f : 1f - MenuPaint.easeOut((wt - 0.2f) / 0.8f));
            // The blink alternates in 0.06 s slots until 0.5 s. For example, t = 0.07 s falls in
            // slot 1, which is odd, so the prompt drops to 0.12 alpha.
            boolean blinkOn = t >= PRESS_BLINK_END || (int) Math.floor(t / PRESS_BLINK_STEP) % 2 == 0;
            typeAlpha = blinkOn ? 1f : 0.12f;
            streakFlare = 1f - MenuPaint.easeOut(MenuPaint.progress(t, PRESS_FLARE[0], PRESS_FLARE[1]));
            // typeReach narrows the streak back towards the text, from 1 at 0.35 s down to 0 at
            // 0.80 s.
            typeReach = 1f - MenuPaint.easeInOut(MenuPaint.progress(t, PRESS_RETRACT[0], PRESS_RETRACT[1]));
            stepMotes(dt, 0f); // the burst seeds the field; no steady emitters
            curtain = MenuPaint.easeInOut(MenuPaint.progress(t, PRESS_BLACK[0], PRESS_BLACK[1]));
        }

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Scaling by 1 / guiScale lets the draws below use metrics' width and height instead
            // of the scaled GUI size.
            pose.scale(1f / metrics.guiScale(), 1f / metrics.guiScale());
            ground.draw(graphics, metrics);
            drawWordmark(graphics, metrics, wordmarkAlpha);
            drawType(graphics, metrics, typeAlpha, typeReach, streakAlpha, streakStrength, streakFlare);
            graphics.nextStratum(); // keep wash/curtain above every sprite
            if (wash > 0f) {
                graphics.fill(0, 0, metrics.width(), metrics.height(),
                        MenuPaint.fade(0xFFB9C6F2, wash));
            }
            if (curtain > 0f) {
                graphics.fill(0, 0, metrics.width(), metrics.height(),
                        MenuPaint.fade(0xFF06070A, curtain));
            }
        } finally {
            pose.popMatrix();
        }
    }

    private void drawWordmark(GuiGraphicsExtractor graphics, MenuMetrics metrics, float alpha) {
        int w = metrics.width();
        int h = metrics.height();
        // The wordmark is fitted into a 1245:155 box, limited by both width and height. At
        // 1920×1080 the scale is min(0.771, 1.185) = 0.771, which gives 960×120.
        float scale = Math.min(WORDMARK_WIDTH * w / 1245f,
                WORDMARK_MAX_HEIGHT * h / 155f);
        int mw = Math.round(1245f * scale);
        int mh = Math.round(155f * scale);
        MenuTextures.Tex tex = MenuWordmark.at(textures, mw, mh);
        if (tex != null && alpha > 0f) {
            MenuWordmark.draw(graphics, tex, Math.round((w - mw) / 2f),
                    Math.round(WORDMARK_CENTRE_Y * h - mh / 2f), alpha);
        }
    }

    private void drawType(GuiGraphicsExtractor graphics, MenuMetrics metrics, float alpha, float reach,
                          float streakAlpha, float strength, float flare) {
        int w = metrics.width();
        int h = metrics.height();
        String prompt = Component.translatable("bleachcraft.menu.start.prompt").getString();

        int vt = MenuMetrics.texel(h, VERSION_TEXELS_PER_LINE);
        int vw = MenuType.width(this.font, version, vt, VERSION_TRACKING);
        float vx = w - VERSION_RIGHT * w - vw;
        float vy = VERSION_TOP * h;
        // The version line is taken as 16 texels tall. Its band is 16 texels wider than the text
        // and 2.6 times the line height.
        int vh = 16 * vt;
        // The version and its band only appear once the prompt alpha is above zero, and the text
        // is drawn at full colour regardless of that alpha.
        if (alpha > 0f) {
            drawBand(graphics, "version_band", vx + vw / 2f, vy + vh / 2f,
                    vw + 16 * vt, vh * 2.6f, vt, 200);
            MenuType.draw(graphics, this.font, version, Math.round(vx), Math.round(vy), vt,
                    VERSION_TRACKING, 0xFFEEF1F5);
        }

        int pt = MenuMetrics.texel(h, PROMPT_TEXELS_PER_LINE);
        int pw = MenuType.width(this.font, prompt, pt, PROMPT_TRACKING);
        int ph = 16 * pt;
        int py = Math.round(PROMPT_CENTRE_Y * h - ph / 2f);
        float centreY = py + ph / 2f;

        // The order sets the layering: the streak first, then the prompt band over it, then the
        // prompt text on top.
        drawStreak(graphics, metrics, pt, centreY, pw, reach, streakAlpha, strength, flare);
        drawBand(graphics, "prompt_band", w / 2f, centreY, pw + 20 * pt, ph * 2.4f, pt, 214);
        if (alpha > 0f) {
            MenuType.draw(graphics, this.font, prompt, Math.round((w - pw) / 2f), py, pt,
                    PROMPT_TRACKING, MenuPaint.fade(0xFFEEF1F5, alpha));
        }
    }

    /** Draws a cached {@link MenuPaint#band} backdrop centred on the given point. */
    private void drawBand(GuiGraphicsExtractor graphics, String name, float centreX, float centreY,
                          float width, float height, int grain, int alpha) {
        // The size is converted to a texel grid of at least 1×1. The cache key is that grid, so a
        // resize paints a new band, and the alpha is baked in when the band is painted.
        int cols = Math.max(1, Math.round(width / grain));
        int rows = Math.max(1, Math.round(height / grain));
        MenuTextures.Tex band = textures.get(name, cols + "x" + rows,
                () -> MenuPaint.band(cols, rows, alpha));
        if (band != null) {
            // A tint of -1 is opaque white, so the band draws with its own colours.
            MenuTextures.draw(graphics, band, Math.round(centreX - cols * grain / 2f),
                    Math.round(centreY - rows * grain / 2f), grain, -1);
        }
    }

    /**
     * Draws the light streak either side of the prompt, revealed outwards from the
     * text by {@code reach}, with an optional flare overlay, and then the motes.
     */
    private void drawStreak(GuiGraphicsExtractor graphics, MenuMetrics metrics, int grain,
                            float centreY, int pw, float reach, float alpha,
                            float strength, float flare) {
        // Rounding the column count up makes the streak cover the full width.
        int cols = Math.ceilDiv(metrics.width(), grain);
        int rows = HALO_ROWS + 1 + HALO_ROWS;
        float half = pw / 2f / grain;
        this.streakCols = cols;
        this.textHalf = half;
        // The key includes the text half-width, so a prompt of a different width gets a freshly
        // painted streak.
        String key = cols + "x" + rows + "/" + half;
        MenuTextures.Tex normal = textures.get("streak", key, () -> paintStreak(cols, rows, half, false));
        int top = Math.round(centreY - rows * grain / 2f);
        // Reach is quantised to steps of 1/20. For example, 0.33 becomes round(6.6) / 20 = 0.35.
        float r = Math.round(reach * 20f) / 20f;
        if (r > 0f && normal != null) {
            float cx = cols / 2f;
            float edge = cx - half;
            // Example: with 480 columns, half = 60 and r = 0.5, revealHalf = 60 + 3 + 0.5 × 180 =
            // 153. That makes c0 = 87 and c1 = 393, a region symmetric about the centre. At r = 1
            // the reveal reaches past both edges, so every column shows.
            float revealHalf = half + GAP_PAD + r * edge;
            int c0 = Math.max(0, (int) Math.ceil(cx - revealHalf - 0.5f));
            int c1 = Math.min(cols, (int) Math.floor(cx + revealHalf - 0.5f) + 1);
            MenuTextures.drawRegion(graphics, normal, c0 * grain, top, grain,
                    c0, 0, c1 - c0, rows, MenuPaint.white(alpha));
            if (flare > 0f) {
                MenuTextures.Tex flared = textures.get("streak_flare", key,
                        () -> paintStreak(cols, rows, half, true));
                MenuTextures.drawRegion(graphics, flared, c0 * grain, top, grain,
                        c0, 0, c1 - c0, rows, MenuPaint.white(alpha * flare));
            }
        }
        // Motes are drawn whatever the reach, dimmed by the streak alpha and strength.
        float moteAlpha = alpha * strength;
        for (Mote mote : motes) {
            float frac = 1f - mote.age / mote.life;
            // Motes dim in three steps as they age: full brightness for their first third of life,
            // 0.6 for the middle third and 0.3 for the last.
            float level = frac > 0.66f ? 1f : frac > 0.33f ? 0.6f : 0.3f;
            // Each mote is snapped to the texel grid. Its x is measured from the screen's left
            // edge and its y from the streak's top row.
            int px = (int) Math.floor(mote.x) * grain;
            int py = top + (int) Math.floor(mote.y) * grain;
            graphics.fill(px, py, px + grain, py + grain,
                    MenuPaint.argb(Math.round(level * moteAlpha * 255f),
                            STREAK_CORE[0], STREAK_CORE[1], STREAK_CORE[2]));
        }
    }

    private static NativeImage paintStreak(int cols, int rows, float half, boolean flare) {
        // For the 11-row streak, cy is row 5.
        float cy = (rows - 1) / 2f;
        float cx = cols / 2f;
        float edge = cx - half;
        // The flare variant is brighter, keeps more strength along its length and falls off
        // linearly across rows; the normal streak is half intensity with a squared row falloff.
        float falloff = flare ? 0.71999997f : FALLOFF;
        float intensity = flare ? 1f : 0.5f;
        float expo = flare ? 1f : 2f;
        NativeImage image = new NativeImage(cols, rows, true);
        MenuPaint.AlphaField along = (col, row) -> {
            // gx is the distance in columns beyond the padded text edge.
            float gx = Math.abs(col + 0.5f - cx) - half - GAP_PAD;
            if (gx <= 0f) {
                return 0f; // the padded core never reaches the letters
            }
            float fullX = GAP_RISE;
            // Strength ramps linearly over GAP_RISE columns (for example, gx = 5 gives 0.5), then
            // fades towards the screen edge.
            float rise = MenuPaint.clamp01(gx / fullX);
            return rise * (float) Math.pow(MenuPaint.clamp01(1f - gx / edge), falloff);
        };
        MenuPaint.paintField(image, 0, 0, cols, rows, STREAK_HALO, STREAK_LEVELS,
                (col, row) -> {
                    // Example: in the normal streak, a halo row at dy = 1 gets (5/6)² × 0.5 ≈ 0.35
                    // of the strength along the row.
                    float dy = Math.abs(row - cy);
                    if (dy == 0f) {
                        return 0f; // the core owns the centre row
                    }
                    return along.at(col, row) * intensity
                            * (float) Math.pow(1f - dy / 6f, expo);
                });
        // The core is painted after the halo. In the flare variant it also covers rows 4 and 6,
        // which thickens it to three rows.
        MenuPaint.paintField(image, 0, 0, cols, rows, STREAK_CORE, STREAK_LEVELS,
                (col, row) -> {
                    float dy = Math.abs(row - cy);
                    return dy == 0f || (flare && dy == 1f) ? along.at(col, row) : 0f;
                });
        return image;
    }

    /* ---- motes ---- */

    private static final class Mote {
        float x, y, vx, vy, age, life; // virtual-texel space
    }

    /**
     * A mote spawns with probability MOTES_PER_SECOND × dt per frame, which is 0.3 at 60 fps or
     * about 18 per second, and never more than one per call.
     */
    private void stepMotes(float dt, float strength) {
        if (streakCols == 0) {
            return;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // This matches paintStreak's centre row, 5.
        float cy = (HALO_ROWS + 1 + HALO_ROWS - 1) / 2f;
        if (strength > 0f && motes.size() < MOTES_MAX && random.nextFloat() < MOTES_PER_SECOND * dt) {
            float side = random.nextBoolean() ? 1f : -1f;
            Mote mote = new Mote();
            // New motes appear within 14 columns beyond the padded text and move outward from it
            // on their side at 10–34 columns per second.
            mote.x = streakCols / 2f + side
                    * (textHalf + GAP_PAD + random.nextFloat() * 14f);
            mote.y = cy + (random.nextFloat() - 0.5f) * 3f;
            mote.vx = side * (MOTE_SPEED[0] + random.nextFloat() * (MOTE_SPEED[1] - MOTE_SPEED[0]));
            mote.vy = (random.nextFloat() - 0.5f) * 1.6f;
            mote.life = MOTE_LIFE[0] + random.nextFloat() * (MOTE_LIFE[1] - MOTE_LIFE[0]);
            motes.add(mote);
        }
        // Every mote ages and moves; it is removed once its life runs out or it leaves the 11
        // rows. Leaving sideways does not remove it.
        motes.removeIf(mote -> {
            mote.age += dt;
            mote.x += mote.vx * dt;
            mote.y += mote.vy * dt;
            return mote.age >= mote.life || mote.y < 0 || mote.y >= HALO_ROWS + 1 + HALO_ROWS;
        });
    }

    private void burst() {
        if (streakCols == 0) {
            return;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        float cy = (HALO_ROWS + 1 + HALO_ROWS - 1) / 2f;
        for (int i = 0; i < PRESS_BURST; i++) {
            // The sides alternate, so the burst splits evenly: 22 motes go left and 22 go right.
            float side = i % 2 == 0 ? -1f : 1f;
            Mote mote = new Mote();
            mote.x = streakCols / 2f + side * (textHalf + GAP_PAD + random.nextFloat() * 6f);
            mote.y = cy + (random.nextFloat() - 0.5f) * 2f;
            mote.vx = side * (BURST_SPEED[0] + random.nextFloat() * (BURST_SPEED[1] - BURST_SPEED[0]));
            mote.vy = (random.nextFloat() - 0.5f) * BURST_SPREAD;
            mote.life = BURST_LIFE[0] + random.nextFloat() * (BURST_LIFE[1] - BURST_LIFE[0]);
            motes.add(mote);
        }
    }

    @Override
    public void removed() {
        // The ground and the texture cache are closed here, releasing the textures this screen
        // painted.
        ground.close();
        textures.close();
        super.removed();
    }
}

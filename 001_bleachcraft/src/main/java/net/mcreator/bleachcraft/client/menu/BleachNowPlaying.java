package net.mcreator.bleachcraft.client.menu;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * The "now playing" card: slides in at the right edge when shown, names the current track and
 * its credit, and fades out after the notification display time.
 */
public final class BleachNowPlaying {
    private static final float TEXELS_PER_LINE = 1f / 900f;
    private static final float EDGE_X = 0.031F;
    private static final float EDGE_Y = 0.04F;
    private static final float MAX_WIDTH = 0.15F;
    private static final int FADE_TEXELS = 28;
    private static final int PAD_Y = 5;
    private static final int LINE_GAP = 3;
    private static final int ICON_GAP = 5;
    private static final int SMALL_CELL = 8;
    private static final int TITLE_CELL = 16;
    /**
     * Paper colour as separate channel values passed to the dither fields, not a packed ARGB int.
     */
    private static final int[] PAPER = {0xF6, 0xF8, 0xFB, 0xFF};
    private static final int INK = 0xFF0A0C11;
    private static final int INK_QUIET = 0x9E0A0C11;
    private static final int DEFAULT_REIATSU = 0x7D8FD6;
    private static final float ARRIVE = 0.45F;
    private static final float LEAVE = 0.30F;
    /** Base hold in seconds, scaled by the notification display time option when the card is shown. */
    private static final float HOLD = 5F;
    private static final int SLIDE_TEXELS = 16;
    /** A stopped line waits this long before moving, so it is seen rather than missed. */
    private static final float TICKER_PAUSE = 1.2F;
    private static final float TICKER_TEXELS_PER_SECOND = 30F;
    /** Seconds per step of the icon's four-step pulse. */
    private static final float PULSE_STEP = 0.3F;
    /**
     * Splits a trailing parenthesised part from the title, e.g. "Theme (Remix)" gives "Theme" and
     * "Remix"; nested parentheses do not match.
     */
    private static final Pattern VERSION = Pattern.compile("^(.*\\S)\\s*\\(([^()]+)\\)\\s*$");
    private static final MenuTextures TEXTURES = new MenuTextures("now_playing");

    private static long shownAt;
    private static float hold;
    /** Time the longest overflowing line needs for one full ticker cycle. */
    private static float tickerHold;
    private static String key;

    private BleachNowPlaying() {
    }

    /** Re-showing the same track restarts its life; the text is resolved when the card is drawn. */
    public static void show() {
        Minecraft minecraft = Minecraft.getInstance();
        key = minecraft.getMusicManager().getCurrentMusicTranslationKey();
        // For example, a display time option of 1.5 gives a hold of 7.5 seconds.
        hold = HOLD * minecraft.options.notificationDisplayTime().get().floatValue();
        // Reset so the previous track's ticker length cannot stretch the new card's life; draw
        // sets it again.
        tickerHold = 0F;
        shownAt = System.nanoTime();
    }

    public static void hide() {
        key = null;
    }

    public static void extract(GuiGraphicsExtractor graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        if (key == null || !minecraft.options.musicToast().get().renderToast())
            return;
        // Checked every frame, so the card disappears as soon as the track changes, even
        // mid-animation.
        if (!key.equals(minecraft.getMusicManager().getCurrentMusicTranslationKey())) {
            key = null; // the music moved on — never label the next track
            return;
        }
        float t = (System.nanoTime() - shownAt) / 1E9F;
        // The card stays at least long enough for one full ticker cycle
        float hold = Math.max(BleachNowPlaying.hold, tickerHold);
        if (t > ARRIVE + hold + LEAVE) {
            key = null;
            return;
        }
        // Arrival eases out over 0.45 s, holds at 1, then eases in toward 0 over 0.30 s; with hold
        // 5 the card lives 5.75 s.
        float amount = t < ARRIVE
                ? easeOutCubic(t / ARRIVE)
                : t < ARRIVE + hold ? 1F : 1F - easeInQuad((t - ARRIVE - hold) / LEAVE);
        if (amount <= 0F)
            return;
        MenuMetrics m = MenuMetrics.of(minecraft);
        // Draw in physical pixels.
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Scales down by the GUI scale so that one unit in the draw code is one physical
            // pixel.
            pose.scale(1F / m.guiScale(), 1F / m.guiScale());
            draw(graphics, minecraft, m, t, amount);
        } finally {
            pose.popMatrix();
        }
    }

    private static void draw(GuiGraphicsExtractor graphics, Minecraft minecraft, MenuMetrics m,
                             float t, float amount) {
        Font font = minecraft.font;
        int tx = MenuMetrics.texel(m.height(), TEXELS_PER_LINE);
        float small = tx / 2F;
        // Slashes in the music key become dots to form the language key.
        String langKey = key.replace("/", ".");
        String title = Component.translatable(langKey).getString();
        // A trailing parenthesised part of the title moves into the credit line
        String creator = Language.getInstance().has(langKey + ".creator")
                ? Component.translatable(langKey + ".creator").getString() : "";
        Matcher version = VERSION.matcher(title);
        if (version.matches()) {
            title = version.group(1);
            creator = creator.isEmpty() ? version.group(2) : version.group(2) + " · " + creator;
        }
        String label = Component.translatable("bleachcraft.menu.pause.now_playing").getString();
        label = label.toUpperCase(Locale.ROOT);
        creator = creator.toUpperCase(Locale.ROOT);

        MenuTextures.Tex icon = TEXTURES.get("icon", "music", () -> MenuPaint.icon(MenuIcons.MUSIC));
        int iconW = icon == null ? 0 : icon.width() * tx;
        int edge = Math.round(EDGE_X * m.width());
        int fade = FADE_TEXELS * tx;
        int labelW = smallWidth(font, label, small);
        int creatorW = creator.isEmpty() ? 0 : smallWidth(font, creator, small);
        int titleW = MenuType.width(font, title, tx, 1F);
        int textMax = Math.max(20 * tx, (int) (MAX_WIDTH * m.width()) - fade - edge - iconW - ICON_GAP * tx);
        // Rounds down to whole texels, e.g. 137 with tx 4 becomes 136.
        textMax = textMax / tx * tx;
        // The text area fits the widest line but never exceeds textMax; longer lines scroll in
        // drawTicker.
        int textW = Math.min(textMax, Math.max(titleW, Math.max(labelW, creatorW)));
        // Each overlong line owns its whole cycle; the card outlives the longest of them
        tickerHold = Math.max(tickerCycle(titleW - textW, tx), tickerCycle(creatorW - textW, tx));

        // Rounded up to whole texels so the paper texture covers the full width.
        int cols = Math.ceilDiv(fade + iconW + ICON_GAP * tx + textW + edge, tx);
        int rows = PAD_Y + SMALL_CELL + LINE_GAP + TITLE_CELL
                + (creator.isEmpty() ? 0 : LINE_GAP + SMALL_CELL) + PAD_Y;
        int cardW = cols * tx;
        // At amount 1 the slide is 0; at amount 0 the card sits 16 texels to the right of its
        // resting place.
        int slide = Math.round((1F - amount) * SLIDE_TEXELS * tx);
        int left = m.width() - cardW + slide;
        int top = minecraft.gui.screen() instanceof BleachMainMenuScreen
                ? BleachMainMenuScreen.wordmarkBottom(m) + 4 * tx
                : Math.round(EDGE_Y * m.height());

        int tint = MenuPaint.white(amount);
        int reiatsu = reiatsuColour(minecraft);
        // Texture keys include the size and colour, so a change in any of them builds a new
        // texture instead of reusing a stale one.
        MenuTextures.Tex paper = TEXTURES.get("paper", cols + "x" + rows,
                () -> MenuPaint.ditherField(cols, rows, PAPER, 6, (x, row) -> x / (float) FADE_TEXELS));
        MenuTextures.draw(graphics, paper, left, top, tx, tint);
        // The sliver along the bottom takes the player's reiatsu colour
        int[] sliverColour = {reiatsu >> 16 & 255, reiatsu >> 8 & 255, reiatsu & 255, 255};
        MenuTextures.Tex sliver = TEXTURES.get("sliver", cols + "/" + Integer.toHexString(reiatsu),
                () -> MenuPaint.ditherField(cols, 2, sliverColour, 5,
                        (x, row) -> 0.85F * x / (float) FADE_TEXELS));
        MenuTextures.draw(graphics, sliver, left, top + (rows - 2) * tx, tx, tint);

        int textRight = left + cardW - edge;
        int textLeft = textRight - textW;
        int y = top + PAD_Y * tx;
        drawSmall(graphics, font, label, textLeft, y, small, MenuPaint.fade(INK_QUIET, amount));
        y += SMALL_CELL * tx + LINE_GAP * tx;
        // On one step of four the icon takes a fixed colour, otherwise the reiatsu colour
        int beat = (int) Math.floor(t / PULSE_STEP) % 4;
        int noteColour = beat == 1 ? 0xFF2B52F0 : 0xFF000000 | reiatsu;
        if (icon != null)
            MenuTextures.draw(graphics, icon, textLeft - ICON_GAP * tx - iconW,
                    y + (TITLE_CELL * tx - icon.height() * tx) / 2F, tx, MenuPaint.fade(noteColour, amount));
        drawTicker(graphics, font, title, titleW, textLeft, y, textW, TITLE_CELL,
                tx, tx, tx, t, amount, MenuPaint.fade(INK, amount));
        y += TITLE_CELL * tx + LINE_GAP * tx;
        if (!creator.isEmpty())
            drawTicker(graphics, font, creator, creatorW, textLeft, y, textW, SMALL_CELL,
                    small, 2F * small, tx, t, amount, MenuPaint.fade(INK_QUIET, amount));
    }

    /** One line in a window that never outgrows the card: shorter lines sit still, longer ones glide. */
    private static void drawTicker(GuiGraphicsExtractor graphics, Font font, String text, int textWidth,
                                   int x, int y, int width, int cellTexels, float scale, float tracking,
                                   int tx, float t, float amount, int colour) {
        int overflow = textWidth - width;
        // A line that fits is drawn once, with no clipping and no edge fades.
        if (overflow <= 0) {
            CharacterSelectType.draw(graphics, font, text, x, y, scale, tracking, colour);
            return;
        }
        // Scrolling starts only after arrival, so the line stays still while the card slides in.
        int shift = tickerShift(overflow, tx, Math.max(0F, t - ARRIVE));
        int height = cellTexels * tx;
        // Clips to the text window so the shifted line cannot draw over the icon or past the card
        // edge.
        graphics.enableScissor(x, y, x + width, y + height);
        try {
            CharacterSelectType.draw(graphics, font, text, x - shift, y, scale, tracking, colour);
        } finally {
            graphics.disableScissor();
        }
        // Dithered fades over the clipped ends, shown only where text is hidden past that end
        int edgeTexels = 6;
        if (shift > 0) {
            MenuTextures.Tex in = TEXTURES.get("edge_in_" + cellTexels, cellTexels,
                    () -> MenuPaint.ditherField(edgeTexels, cellTexels, PAPER, 5,
                            (ex, ey) -> 1F - ex / (float) edgeTexels));
            MenuTextures.draw(graphics, in, x, y, tx, MenuPaint.white(amount));
        }
        if (shift < overflow) {
            MenuTextures.Tex out = TEXTURES.get("edge_out_" + cellTexels, cellTexels,
                    () -> MenuPaint.ditherField(edgeTexels, cellTexels, PAPER, 5,
                            (ex, ey) -> (ex + 1) / (float) edgeTexels));
            MenuTextures.draw(graphics, out, x + width - edgeTexels * tx, y, tx, MenuPaint.white(amount));
        }
    }

    /** Pause, travel, pause, travel back again. */
    private static float tickerCycle(int overflow, int tx) {
        // For example, an overflow of 120 px with tx 4 travels for 1 s each way, giving 2 × (1.2 +
        // 1) = 4.4 s.
        return overflow <= 0 ? 0F : 2F * (TICKER_PAUSE + overflow / (TICKER_TEXELS_PER_SECOND * tx));
    }

    /** Where a line sits {@code time} seconds after it starts waiting, in physical pixels. */
    static int tickerShift(int overflow, int tx, float time) {
        float travel = overflow / (TICKER_TEXELS_PER_SECOND * tx);
        float cycle = tickerCycle(overflow, tx);
        // Only called with a positive overflow, so the cycle is always above zero and the modulo
        // is defined.
        float local = time % cycle;
        float along;
        if (local < TICKER_PAUSE)
            along = 0F;
        else if (local < TICKER_PAUSE + travel)
            along = (local - TICKER_PAUSE) / travel;
        else if (local < 2F * TICKER_PAUSE + travel)
            along = 1F;
        else
            along = 1F - (local - 2F * TICKER_PAUSE - travel) / travel;
        // Smoothstep easing so the motion starts and ends at rest
        float eased = along * along * (3F - 2F * along);
        // Snap to whole texels; at the far end show the full overflow
        return along >= 1F ? overflow
                : Math.min(overflow, (int) (eased * overflow / tx) * tx);
    }

    /** Small text: half-texel scale with doubled tracking. */
    private static int smallWidth(Font font, String text, float small) {
        return CharacterSelectType.width(font, text, small, 2F * small);
    }

    private static void drawSmall(GuiGraphicsExtractor graphics, Font font, String text,
                                  float x, float y, float small, int colour) {
        CharacterSelectType.draw(graphics, font, text, x, y, small, 2F * small, colour);
    }

    /** The player's primary reiatsu colour, or the default without a player. */
    private static int reiatsuColour(Minecraft minecraft) {
        if (minecraft.player == null)
            return DEFAULT_REIATSU;
        return AppearanceVariables.get(minecraft.player)
                .getReiatsuVisualProfile()
                .primaryColor()
                .rgb() & 0x00FFFFFF;
    }

    private static float easeOutCubic(float value) {
        float v = MenuPaint.clamp01(value);
        return 1F - (1F - v) * (1F - v) * (1F - v);
    }

    private static float easeInQuad(float value) {
        float v = MenuPaint.clamp01(value);
        return v * v;
    }
}

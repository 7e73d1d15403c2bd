/*
 * Draws a HUD card for the capture point state synced through CapturePointPayload, and registers a
 * second layer that checks whether the player is looking at the Garganta. register puts render
 * below chat and prompt above the hotbar. Each frame, render reads the synced view and passes it
 * to observe, which keeps the shared phase clock (seenRevision, seenPhase, phaseAt) marking when
 * the current phase began. render then switches to unscaled pixels and calls draw, which lays out
 * a label, a countdown, a 24-segment bar and a point/hollows line, with text from word and place.
 * The post-capture fade and the bar flash both measure time from phaseAt.
 */
package net.mcreator.bleachcraft.client.quest;

import java.util.Locale;

import net.mcreator.bleachcraft.client.menu.QuestUiPaint;
import net.mcreator.bleachcraft.client.menu.TutorialHud;
import net.mcreator.bleachcraft.story.arcs.CapturePointPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix3x2fStack;

/** HUD layer showing capture point progress, plus the Garganta inspect prompt. */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class CapturePointLayer {
    private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "capture_point");
    private static final Identifier PROMPT = Identifier.fromNamespaceAndPath("bleachcraft", "capture_point_prompt");
    private static final QuestUiPaint ART = new QuestUiPaint("capture_point");

    private static final int GOLD = 0xF5B82E;
    private static final int GOLD_LIGHT = 0xFFE08A;
    private static final int RED_BRIGHT = 0xFF806C;
    /**
     * Number of bar segments; each one stands for 1/24 of the capture time.
     */
    private static final int STEPS = 24;

    /** Seconds the captured bar stays up before the HUD fades. */
    private static final double HOLD = 2.5;
    /**
     * Seconds the card takes to fade out once HOLD has passed, in three discrete alpha steps.
     */
    private static final double FADE = 0.4;

    /**
     * -1 until a revision is observed.
     */
    private static int seenRevision = -1;
    private static CapturePointPayload.Phase seenPhase = CapturePointPayload.Phase.NONE;
    /**
     * Reading of now() taken when seenPhase last changed; it stays 0 until the first change.
     */
    private static double phaseAt;

    private CapturePointLayer() {}

    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        // The progress card sits below chat; the prompt sits above the hotbar.
        event.registerBelow(VanillaGuiLayers.CHAT, LAYER, CapturePointLayer::render);
        event.registerAbove(VanillaGuiLayers.HOTBAR, PROMPT, CapturePointLayer::prompt);
    }

    private static double now() {
        // Monotonic seconds from nanoTime; only differences between two readings mean anything.
        return System.nanoTime() / 1.0e9;
    }

    /** Updates the phase clock whenever a fresh sync arrives. */
    private static void observe(CapturePointPayload view) {
        int revision = CapturePointPayload.clientRevision();
        // Repeated syncs with the same revision are ignored, and a new revision with an unchanged
        // phase leaves phaseAt alone, so repeated syncs do not restart the fade or the flash.
        if (revision == seenRevision) return;
        seenRevision = revision;
        if (view.phase() != seenPhase) {
            seenPhase = view.phase();
            phaseAt = now();
        }
    }

    /**
     * Uses the translation when the language has the prefixed key, and otherwise formats the
     * fallback with Locale.ROOT and the same args. For example, word("hollows", "Hollows %s", 3)
     * with no translation gives "Hollows 3".
     */
    private static String word(String key, String fallback, Object... args) {
        String full = "screen.bleachcraft.quests.capture." + key;
        return Language.getInstance().has(full)
            ? Component.translatable(full, args).getString()
            : String.format(Locale.ROOT, fallback, args);
    }

    /**
     * An empty key gives an empty string and a known key is translated. Otherwise the last dotted
     * segment is title-cased by underscores, so "a.b.north_gate" becomes "North Gate", and empty
     * parts from doubled underscores are skipped.
     */
    private static String place(String key) {
        if (key.isEmpty()) return "";
        if (Language.getInstance().has(key)) return Component.translatable(key).getString();
        String tail = key.substring(key.lastIndexOf('.') + 1);
        StringBuilder out = new StringBuilder();
        for (String part : tail.split("_")) {
            if (part.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    private static String clock(double seconds) {
        // Rounds up and clamps at zero: 0.2 s shows "0:01", 75.3 s becomes 76 and shows "1:16",
        // and a negative value shows "0:00".
        int s = (int) Math.max(0, Math.ceil(seconds));
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        // The card is skipped when no world is loaded, while the quest map is open, when there is
        // no active point (point <= 0), and in the CAPTURED phase.
        if (minecraft.player == null || minecraft.level == null) return;
        if (minecraft.gui.screen() instanceof QuestMapScreen) return;

        CapturePointPayload view = CapturePointPayload.clientView();
        observe(view);
        if (view.point() <= 0) return;
        if (view.phase() == CapturePointPayload.Phase.CAPTURED) return;

        double t = now();
        float alpha = 1.0f;
        // In the GARGANTA phase the card stays fully opaque for HOLD seconds after the phase
        // began, then fades in thirds. Half a second in (out = 0.1), ceil(0.75) = 1 gives alpha
        // 2/3; at out = 0.3, ceil(2.25) = 3 gives alpha 0 and the card is skipped.
        if (view.phase() == CapturePointPayload.Phase.GARGANTA) {
            double out = t - phaseAt - HOLD;
            if (out > FADE) return;
            if (out > 0) alpha = 1.0f - (float) Math.ceil(out / FADE * 3.0) / 3.0f;
            if (alpha <= 0) return;
        }

        // Ticks held so far, measured on the level's game clock from the synced start tick.
        double ticks = minecraft.level.getGameTime() + delta.getGameTimeDeltaPartialTick(false) - view.startTick();

        QuestUiPaint.Metrics m = QuestUiPaint.metrics();
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Undoing the GUI scale lets draw work in raw pixels; popMatrix in finally restores
            // the pose even if draw throws.
            pose.scale(1.0f / m.guiScale(), 1.0f / m.guiScale());
            // Held ticks are divided by 20 ticks per second to give seconds.
            draw(graphics, minecraft.font, m, view, ticks / 20.0, t, alpha);
        } finally {
            pose.popMatrix();
        }
    }

    private static void draw(GuiGraphicsExtractor graphics, Font font, QuestUiPaint.Metrics m, CapturePointPayload view,
                             double held, double t, float alpha) {
        int u = m.u();
        // u2 is one unit per 540 pixels of screen height, never below 1; a height of 1080 gives 2.
        int u2 = Math.max(1, Math.round(m.height() / 540f));

        CapturePointPayload.Phase phase = view.phase();
        boolean capturing = phase == CapturePointPayload.Phase.HOLDING;
        boolean captured = phase == CapturePointPayload.Phase.GARGANTA;
        boolean reset = phase == CapturePointPayload.Phase.RESET;
        // In RESET, startTick carries the ticks held before the pause (see pausedHeld), and a
        // negative value marks the capture as lost.
        boolean lost = reset && view.startTick() < 0L;
        // Toggles every quarter second.
        boolean blink = Math.floor(t * 4.0) % 2 == 0;

        // Clamped to at least 1 so frac never divides by zero.
        int seconds = Math.max(1, view.seconds());
        double pausedHeld = reset ? Math.max(0L, view.startTick()) / 20.0 : 0.0;
        // While holding, the countdown runs from live progress. In GARGANTA it is zero, and
        // otherwise it comes from the paused progress, which is 0 while waiting, so the full time
        // shows. With seconds = 30 and held = 12.4, left is 17.6, which shows "0:18", and frac is
        // about 0.413.
        double left = capturing ? Math.max(0.0, seconds - held)
            : captured ? 0.0 : Math.max(0.0, seconds - pausedHeld);
        float frac = captured ? 1.0f
            : capturing ? (float) Math.min(1.0, held / seconds)
            : (float) Math.min(1.0, pausedHeld / seconds);

        String label = capturing ? word("holding", "Capturing")
            : captured ? word("captured", "Captured")
            : lost ? word("lost", "Capture lost")
            : reset ? word("reset", "Capture reset")
            : word("waiting", "Enter the point");
        int labelInk = capturing ? 0xB9C6F2
            : captured ? GOLD_LIGHT
            : reset ? (blink ? RED_BRIGHT : 0xE2684E)
            : 0xB7BEC9;
        int spine = capturing ? 0x2B52F0 : captured ? GOLD : reset ? 0xE2684E : 0x8B93A0;

        // The total is raised to at least the point number, so the line never reads "Point 3 of
        // 2".
        String where = word("where", "Point %s of %s - %s", view.point(), Math.max(view.point(), view.total()), place(view.place()));
        String hollows = capturing && view.hollows() > 0 ? word("hollows", "Hollows %s", view.hollows()) : "";
        String time = captured ? "" : clock(left);

        int pad = 9 * u + 2 * u2;
        int halfGap = 7 * u + 3 * u2;
        // The width is sized from fixed sample strings (the reset label with "0:00", and the where
        // line with a two-digit hollows count), with a floor of 150 * u2. It therefore does not
        // change as the label, timer or hollow count change.
        int w = Math.max(
            QuestUiPaint.upWidth(font, word("reset", "Capture reset"), u2, 1) + QuestUiPaint.upWidth(font, "0:00", u2, 1) + 14 * u2,
            Math.max(
                QuestUiPaint.upWidth(font, where, u, 1) + QuestUiPaint.upWidth(font, word("hollows", "Hollows %s", 99), u, 1) + 14 * u2,
                150 * u2));
        w += 2 * halfGap;
        // Centred horizontally, 8.5% of the screen height from the top.
        float x = Math.round((m.width() - w) / 2f);
        float y = Math.round(m.height() * 0.085f);
        // Padding, then the label row (10 * u2), three 5 * u2 bands around the bar, the text row
        // (10 * u) and padding; rowC uses the same offsets.
        int h = Math.round(pad + 10 * u2 + 5 * u2 + 5 * u2 + 5 * u2 + 10 * u + pad);
        float rowA = y + pad;
        float rowC = rowA + 10 * u2 + 5 * u2 + 5 * u2 + 5 * u2;

        // The card is painted in whole u-sized cells, so the pixel size is rounded to cells.
        int cols = Math.round(w / (float) u);
        int rows = Math.round(h / (float) u);
        // The texture path follows the phase, for example "card/holding".
        ART.card(graphics, "card/" + phase.name().toLowerCase(Locale.ROOT),
            x, y, cols, rows, u, spine, 0.88f * alpha, 4, 0.55f);

        float tx = x + 7 * u + 3 * u2;
        float rx = x + w - 7 * u - 3 * u2;

        // A near-black copy offset by u2 is drawn first as a shadow, then the coloured text on
        // top.
        QuestUiPaint.up(graphics, font, label, tx + u2, rowA + u2, u2, 0x06070A, 1, alpha);
        QuestUiPaint.up(graphics, font, label, tx, rowA, u2, labelInk, 1, alpha);
        if (!time.isEmpty()) {
            int timeInk = capturing ? 0xEEF1F5 : 0x8B93A0;
            QuestUiPaint.upRight(graphics, font, time, rx + u2, rowA + u2, u2, 0x06070A, 1, alpha);
            QuestUiPaint.upRight(graphics, font, time, rx, rowA, u2, timeInk, 1, alpha);
        }

        int y3 = (int) rowA + 10 * u2 + 5 * u2;
        int barH = 5 * u2;
        int gap = u2;
        // The span from tx to rx, less 23 one-u2 gaps, is split evenly over the 24 segments.
        float sw = (rx - tx - gap * (STEPS - 1)) / (float) STEPS;
        // The small epsilon stops float error from dropping a segment when frac is an exact
        // multiple of 1/24. For example, frac 0.413 gives floor(9.92) = 9 lit segments.
        int done = (int) Math.floor(frac * STEPS + 1e-6);
        QuestUiPaint.fill(graphics, tx - u2, y3 - u2, rx + u2, y3 + barH + u2, 0x06070A, 0.9f * alpha);
        // For the first half second after the capture, the whole bar flips between white and gold
        // every 1/6 s.
        boolean flash = captured && t - phaseAt < 0.5 && Math.floor((t - phaseAt) * 6.0) % 2 == 0;
        for (int i = 0; i < STEPS; i++) {
            float sx = Math.round(tx + i * (sw + gap));
            float ex = Math.round(tx + i * (sw + gap) + sw);
            boolean lit = captured || i < done;
            // While holding, the first unlit segment blinks as the one being taken.
            boolean taking = capturing && i == done && blink;
            int start = captured ? (flash ? 0xEEF1F5 : GOLD)
                : lit ? 0x7D8FD6
                : taking ? QuestUiPaint.shade(0x7D8FD6, 0.6f)
                : 0x1E2330;
            QuestUiPaint.fill(graphics, sx, y3, ex, y3 + barH, start, alpha);
            // Lit segments get a highlight strip u2 tall along their top edge.
            if (lit) {
                QuestUiPaint.fill(graphics, sx, y3, ex, y3 + u2,
                    captured ? (flash ? 0xEEF1F5 : GOLD_LIGHT) : 0xB9C6F2, alpha);
            }
        }

        QuestUiPaint.up(graphics, font, where, tx, rowC, u, 0x8B93A0, 1, alpha);
        if (!hollows.isEmpty()) {
            // The hollows text is right-aligned to rx, with a diamond placed just left of it.
            float lx = rx - QuestUiPaint.upWidth(font, hollows, u, 1);
            QuestUiPaint.up(graphics, font, hollows, lx, rowC, u, 0xB7BEC9, 1, alpha);
            QuestUiPaint.diamond(graphics, lx - 5 * u - 2f, rowC + Math.round(10 * u / 2f), 2 * u + 1, 0xE2684E, alpha, false);
        }
    }

    /**
     * The prompt to inspect the Garganta while looking at it. Drawing is currently switched off.
     */
    private static void prompt(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        // Skipped when the player is dead, a screen is open, the HUD is hidden, or the phase is
        // not GARGANTA.
        if (minecraft.player == null || !minecraft.player.isAlive()) return;
        if (minecraft.gui.screen() != null || minecraft.gui.hud.isHidden()) return;
        CapturePointPayload view = CapturePointPayload.clientView();
        if (view.phase() != CapturePointPayload.Phase.GARGANTA) return;

        // Only when you're looking at it -- close enough to mean it.
        HitResult hit = minecraft.hitResult;
        if (!(hit instanceof EntityHitResult entityHit) || hit.getType() != HitResult.Type.ENTITY) return;
        // The target counts as the Garganta if its entity id matches the synced gargantaId, or if
        // it is an Interaction entity within GARGANTA_REACH of the point's block centre. The check
        // compares squared distances.
        boolean garganta = entityHit.getEntity().getId() == view.gargantaId()
            || entityHit.getEntity() instanceof Interaction interaction
            && interaction.position().distanceToSqr(view.x() + 0.5, view.y(), view.z() + 0.5) < GARGANTA_REACH * GARGANTA_REACH;
        if (!garganta) return;
        if (Boolean.TRUE) return;

        TutorialHud.drawHold(graphics, "E", Component.translatable("bleachcraft.tutorial.press").getString(),
            word("inspect", "Inspect the Garganta"), -1.0f);
    }

    /**
     * Radius in blocks around the block-centred point, used as 3 * 3 = 9 in the squared
     * comparison.
     */
    private static final double GARGANTA_REACH = 3.0;
}

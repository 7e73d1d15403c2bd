package net.mcreator.bleachcraft.client.story;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

import net.mcreator.bleachcraft.client.BleachKeyCategory;
import net.mcreator.bleachcraft.client.menu.QuestUiPaint;
import net.mcreator.bleachcraft.story.arcs.inner.Meditation;
import net.mcreator.bleachcraft.story.arcs.inner.MeditationPayloads;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client half of meditation. It is decoration and input-gating only – the client merely
 * sends requests and shows the synced state.
 *
 * <p>What it owns:
 * <ul>
 *   <li>the meditate binding (react only – it never opens anything locally);
 *   <li>the server-synced HUD countdown, drawn without the quest pane;
 *   <li>suppressing <em>local input</em> while meditating: the movement keys cancel the
 *       state entirely.
 * </ul>
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class MeditationClient {
    /**
     * Default key M. It does nothing until onKeys registers it.
     */
    static final KeyMapping MEDITATE = new KeyMapping("key.bleachcraft.meditate",
            InputConstants.Type.KEYSYM, InputConstants.KEY_M, BleachKeyCategory.MAIN);

    private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "meditation_countdown");

    static final int RED = 0xE0342C;
    static final int RED_HOT = 0xFF6A50;
    static final int KEYLINE = 0x1A0606;

    /** Last synced revision acted on, so each change is handled exactly once. */
    private static int seenRevision = -1;
    /** Whether the cancel packet has already been sent for the current state. */
    private static boolean cancelSent;

    private MeditationClient() {}

    @SubscribeEvent
    public static void onKeys(RegisterKeyMappingsEvent event) {
        event.register(MEDITATE);
    }

    @SubscribeEvent
    public static void onLayers(RegisterGuiLayersEvent event) {
        // Above the chat layer, so the countdown stays in the foreground.
        event.registerAbove(VanillaGuiLayers.CHAT, LAYER, MeditationClient::render);
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            // With no player, a state that is still active is dropped, so it cannot keep gating
            // movement or drawing the card.
            if (MeditationPayloads.State.clientView().active()) {
                MeditationPayloads.State.clearClient();
            }
            return;
        }
        // React only. The key never opens anything locally: it just asks the server to start.
        while (MEDITATE.consumeClick()) {
            if (mc.gui.screen() == null) {
                send(MeditationPayloads.Request.Action.START);
            }
        }
        int revision = MeditationPayloads.State.clientRevision();
        if (revision != seenRevision) {
            seenRevision = revision;
            // A new synced state can be cancelled again, even if a CANCEL went out for the
            // previous one.
            cancelSent = false;
            MeditationPayloads.State state = MeditationPayloads.State.clientView();
            // Only one screen: the ink scenery for Ink. Every other variant gets just the HUD
            // countdown; the ink screen closes once the state ends.
            if (state.active() && state.variant() == Meditation.Variant.INK) {
                // A fresh ink screen opens on every revision change while Ink is active, replacing
                // any screen that is showing.
                mc.gui.setScreen(new InkMeditationScreen(state));
            } else if (!state.active() && mc.gui.screen() instanceof InkMeditationScreen) {
                // Only the ink screen is closed here. Any other open screen stays.
                mc.gui.setScreen(null);
            }
        }
    }

    /**
     * Any movement press cancels immediately. Every key also has a bound action, though, so it is
     * not enough to merely notice one – the input is gutted too, or sneaking would still sneak and
     * jump would still jump.
     */
    @SubscribeEvent
    public static void onMovement(MovementInputUpdateEvent event) {
        // Outside meditation, movement input is left untouched.
        if (!MeditationPayloads.State.clientView().active()) {
            return;
        }
        net.minecraft.client.player.ClientInput input = event.getInput();
        net.minecraft.world.entity.player.Input keys = input.keyPresses;
        // The flag keeps a held key to one CANCEL per synced state. It resets only when the next
        // revision arrives.
        if (!cancelSent
                && (keys.forward() || keys.backward() || keys.left() || keys.right()
                        || keys.jump() || keys.shift())) {
            cancelSent = true;
            send(MeditationPayloads.Request.Action.CANCEL);
        }
        // Input stays emptied after the CANCEL too, until the server's inactive state is synced.
        input.keyPresses = net.minecraft.world.entity.player.Input.EMPTY;
        // The move vector is cleared as well as the key flags, so neither one moves the player.
        net.mcreator.bleachcraft.client.heilig.LichtSchildRushClient.zeroMoveVector(input);
    }

    /** Test seam: lets QA drive the exact requests a real keypress produces. */
    public static void sendForQa(MeditationPayloads.Request.Action action) {
        send(action);
    }

    static void send(MeditationPayloads.Request.Action action) {
        ClientPacketDistributor.sendToServer(new MeditationPayloads.Request(action));
    }

    /**
     * Seconds left, rounded up, from the synced end tick – never a locally advancing counter, so
     * the number on screen always agrees with the server.
     */
    static int secondsLeft(MeditationPayloads.State state, float partial) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level, now counts as tick 0. Example: endTick 1000 and now 981.5 leave 18.5
        // ticks, 0.925 s, shown as 1. Any time at or past the end shows 0.
        double now = mc.level == null ? 0 : mc.level.getGameTime() + partial;
        return (int) Math.max(0, Math.ceil((state.endTick() - now) / 20.0));
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        MeditationPayloads.State state = MeditationPayloads.State.clientView();
        Minecraft mc = Minecraft.getInstance();
        // No card while the HUD is hidden or the ink screen is open.
        if (!state.active() || mc.player == null || mc.gui.hud.isHidden()
                || mc.gui.screen() instanceof InkMeditationScreen) {
            return;
        }
        // Every variant except Ink is not a screen; it gets the countdown card on the HUD.
        drawCountdown(graphics, mc.font, state, delta.getGameTimeDeltaPartialTick(false), -1f);
    }

    // ---------- countdown card ----------

    private static final Identifier FIGURE =
            Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/meditation/figure.png");
    private static final int FIGURE_W = 22;
    private static final int FIGURE_H = 19;
    /** Seconds digits are drawn at this many units per text pixel. */
    private static final int SECONDS_TEXEL = 4;
    /** The figure texture is drawn at this many units per texel. */
    private static final int FIGURE_TEXEL = 3;

    /**
     * ink below 0 leaves out the meter row, and ink above 1 is drawn as full. The pose is pushed
     * and popped around everything, so the GUI scale undone here never leaks out.
     */
    static void drawCountdown(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
            net.minecraft.client.gui.Font font, MeditationPayloads.State state,
            float partial, float ink) {
        QuestUiPaint.Metrics m = QuestUiPaint.metrics();
        org.joml.Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // With the GUI scale undone, every size below is a multiple of u.
            pose.scale(1f / m.guiScale(), 1f / m.guiScale());
            // One card: the figure on the left, the verb and countdown beside it, and the
            // time bar (plus the optional ink meter) inside the same card.
            int u = m.u();
            // Example: u = 2 gives a figure 3*22*2 = 132 wide and 3*19*2 = 114 tall.
            int figW = FIGURE_TEXEL * FIGURE_W * u;
            int figH = FIGURE_TEXEL * FIGURE_H * u;
            int digit = SECONDS_TEXEL * u;

            int secondsLeft = secondsLeft(state, partial);
            // An empty line shows "Meditate". Otherwise it is used as a translation key with the
            // same fallback.
            String verb = (state.line().isEmpty() ? "Meditate"
                    : net.minecraft.network.chat.Component.translatableWithFallback(state.line(),
                            "Meditate").getString()).toUpperCase(java.util.Locale.ROOT);
            String seconds = Integer.toString(secondsLeft);
            // Widest representable seconds value keeps the card a fixed, non-jittering size.
            long span = Math.max(1, state.endTick() - state.startTick());
            // Example: a 600-tick span is 30 s, so the width is measured on "88". A seconds string
            // longer than that widens the card.
            String widest = "8".repeat(Math.max(seconds.length(),
                    Integer.toString((int) Math.ceil(span / 20.0)).length()));
            int textW = Math.max(QuestUiPaint.upWidth(font, verb, u, 0f),
                    QuestUiPaint.upWidth(font, widest, digit, 0f));
            // Example: u = 2 gives digit = 8, so textH = 30 + 80 = 110.
            int textH = 15 * u + 10 * digit;      // verb line + gap + digits

            int pad = PAD * u;
            int gap = FIGURE_GAP * u;
            int rowH = Math.max(figH, textH);
            int cardW = pad + figW + gap + textW + pad;
            // The extra 15u row is only reserved when the ink meter is drawn.
            int cardH = pad + rowH + (BAR_GAP + BAR_H) * u + (ink >= 0f ? 15 * u : 0) + pad;
            int x0 = (m.width() - cardW) / 2;
            int y0 = Math.round(m.height() * TOP);
            int x1 = x0 + cardW;
            int y1 = y0 + cardH;

            graphics.fill(x0, y0, x1, y1, 0xFFB02A24);
            graphics.fill(x0 + RIM * u, y0 + RIM * u, x1 - RIM * u, y1 - RIM * u, 0xF0120808);

            int rowY = y0 + pad;
            // Figure vertically centered in the row, on the card's left edge.
            int figX = x0 + pad;
            int figY = rowY + (rowH - figH) / 2;
            pose.pushMatrix();
            try {
                pose.translate(figX, figY);
                // Must equal FIGURE_TEXEL * u, so the blit fills exactly figW by figH.
                pose.scale(3 * u, 3 * u);
                graphics.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED,
                        FIGURE, 0, 0, 0f, 0f, FIGURE_W, FIGURE_H, FIGURE_W, FIGURE_H);
            } finally {
                pose.popMatrix();
            }

            int tcx = figX + figW + gap + textW / 2;
            int verbY = rowY + (rowH - textH) / 2;
            int secondsY = verbY + 15 * u;
            // The verb, uppercase, centered over the seconds.
            QuestUiPaint.up(graphics, font, verb, tcx - QuestUiPaint.upWidth(font, verb, u, 0f) / 2f,
                    verbY, u, 0xF2E6D8, 0f, 1f);
            // The seconds, outlined with the keyline; blinking hot in the last five seconds.
            boolean urgent = secondsLeft <= 5 && (System.currentTimeMillis() / 250L % 2L == 0L);
            int ring = urgent ? RED_HOT : RED;
            float sx = tcx - QuestUiPaint.upWidth(font, seconds, digit, 0f) / 2f;
            // Eight copies at one-u offsets form the keyline outline. The coloured digits go on
            // top last.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx != 0 || dy != 0) {
                        QuestUiPaint.up(graphics, font, seconds, sx + dx * u, secondsY + dy * u,
                                digit, KEYLINE, 0f, 1f);
                    }
                }
            }
            QuestUiPaint.up(graphics, font, seconds, sx, secondsY, digit, ring, 0f, 1f);

            // The time bar, inside the card, spanning its inner width beneath the
            // figure+text row: shrinks as the timer runs out.
            int barX0 = x0 + pad;
            int barX1 = x1 - pad;
            int barY = rowY + rowH + BAR_GAP * u;
            int barH = BAR_H * u;
            double now = net.minecraft.client.Minecraft.getInstance().level == null
                    ? 0 : net.minecraft.client.Minecraft.getInstance().level.getGameTime() + partial;
            // Clamped to 0..1. Example: a 600-tick span with 300 ticks left gives 0.5.
            float frac = (float) Math.max(0.0, Math.min(1.0, (state.endTick() - now) / span));
            bar(graphics, barX0, barY, barX1, u, frac, 0xFF3A1A18, 0xFF000000 | ring);

            // The ink meter, when given, as a third row of the same card.
            if (ink >= 0f) {
                String meterName = Component
                        .translatableWithFallback(state.line() + ".meter", "Ink").getString()
                        .toUpperCase(Locale.ROOT);
                float level = Math.min(1f, ink);
                int meterY = barY + barH + INK_GAP * u;
                drawInkRow(graphics, font, u, barX0, barX1, meterY, level, meterName);
            }
        } finally {
            pose.popMatrix();
        }
    }

    private static void drawInkRow(GuiGraphicsExtractor graphics,
            net.minecraft.client.gui.Font font, int u, int barX0, int barX1, int meterY,
            float level, String meterName) {
        boolean warn = level > 0.75f;
        String pct = Math.round(level * 100) + "%";
        QuestUiPaint.up(graphics, font, meterName, barX0, meterY, u, warn ? RED_HOT : 0xB77EC9,
                0f, 1f);
        QuestUiPaint.upRight(graphics, font, pct, barX1, meterY, u,
                warn ? RED_HOT : 0xF2E6D8, 0f, 1f);
        // The fill turns red once the ink passes three quarters.
        int track = 0xFF4A4A54;
        int fill = warn ? 0xFFE0342C : 0xFFE8E0D8;
        int mx0 = barX0 + QuestUiPaint.upWidth(font, meterName, u, 0f) + 6 * u;
        // The bar stops where "100%" would begin, so its length does not change with the number.
        int mx1 = barX1 - QuestUiPaint.upWidth(font, "100%", u, 0f) - 6 * u;
        // 4*u/2 is a 2u drop from the label's top.
        bar(graphics, mx0, meterY + 4 * u / 2, mx1, u, level, track, fill);
    }

    /**
     * Three fills: a keyline border, then a track inset by u, then the fill scaled on the inner
     * width. Example: x0 = 0, x1 = 100, u = 2 gives an inner 96, and fraction 0.5 fills 48.
     */
    private static void bar(GuiGraphicsExtractor graphics, int x0, int y, int x1, int u,
            float fraction, int track, int fill) {
        // The height is always BAR_H*u, whatever the caller's row height.
        int y1 = y + BAR_H * u;
        graphics.fill(x0, y, x1, y1, 0xFF1A0606);
        graphics.fill(x0 + u, y + u, x1 - u, y1 - u, track);
        graphics.fill(x0 + u, y + u, x0 + u + Math.round((x1 - x0 - 2 * u) * fraction), y1 - u, fill);
    }

    /** Card padding, in units. */
    private static final int PAD = 10;
    private static final int FIGURE_GAP = 10;
    private static final int BAR_GAP = 7;
    private static final int INK_GAP = 5;
    /** Card top, as a fraction of the screen height. */
    private static final float TOP = 0.07f;
    private static final int RIM = 2;
    private static final int BAR_H = 6;
}

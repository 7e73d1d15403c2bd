package net.mcreator.bleachcraft.client.overlay;

import net.mcreator.bleachcraft.client.QuincyRangedAnimationClient;
import net.mcreator.bleachcraft.client.QuincyRangedHudClient;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Draws the Quincy crosshair on one layer above {@link VanillaGuiLayers#CROSSHAIR}.
 * The vanilla crosshair layer is wrapped and skipped whenever a player is present,
 * so this layer draws either the Quincy reticle or a plain replacement crosshair.
 *
 * Reticle states (see {@link QuincyReticle}): resting bracket, condensing while the
 * spirit bow is drawn, lock flash then pulse once fully drawn, a faster pulse when
 * over-charged, and a spring-back on release.
 */
public final class QuincyCrosshairOverlayClient {
    /**
     * Registered above the vanilla crosshair layer, so it draws in the same slot whose vanilla
     * content is suppressed by hideVanillaCrosshair.
     */
    private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "quincy_crosshair");
    private static final int OUTLINE = 0xFF0A0A0C;
    private static final int FLASH = 0xFFFFFFFF;
    private static final int REST_BRACKET = 0xE6DEDEDE;
    private static final double LOCK_PULSE_MILLIS = 900.0;
    private static final double OVERCHARGE_PULSE_MILLIS = 420.0;

    /**
     * Frame-to-frame state for the reticle animation; only the render thread touches it, and
     * resetDrawState clears it whenever the Quincy reticle is not drawn.
     */
    private static boolean wasDrawing;
    private static float lastCondense;
    /**
     * Set on the frame a draw ends; the spring-back measures its elapsed time from here.
     */
    private static long releaseMillis;
    /**
     * Zero means "not yet locked"; the first locked frame stamps the time the flash and pulse are
     * timed from.
     */
    private static long lockMillis;
    private static long overchargeMillis;
    private static float aimAmount;
    /**
     * Time of the previous frame, so aimToward eases by the real frame gap; zero makes the first
     * eased frame use an elapsed time of 0.
     */
    private static long aimMillis;

    private QuincyCrosshairOverlayClient() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(QuincyCrosshairOverlayClient::onRegisterGuiLayers);
    }

    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // Strip the vanilla crosshair so the Quincy one is the only reticle drawn.
        event.wrapLayer(VanillaGuiLayers.CROSSHAIR, QuincyCrosshairOverlayClient::hideVanillaCrosshair);
        // The wrapped vanilla layer and this one share the crosshair slot, so exactly one of them
        // draws when a player is present.
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, LAYER_ID, QuincyCrosshairOverlayClient::renderLayer);
    }

    /** Renders the original crosshair only while there is no player in the world. */
    private static GuiLayer hideVanillaCrosshair(GuiLayer original) {
        // Vanilla drawing is skipped whenever a player exists, even with a screen open or in
        // spectator mode; renderLayer decides what appears then.
        return (graphics, deltaTracker) -> {
            Minecraft minecraft = Minecraft.getInstance();
            LocalPlayer player = minecraft == null ? null : minecraft.player;
            if (player == null) {
                original.render(graphics, deltaTracker);
            }
        };
    }

    private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        // Clearing the state here means that reopening from a menu starts from the resting reticle
        // rather than playing a stale spring-back or pulse.
        if (minecraft == null || minecraft.level == null || player == null || minecraft.gui.screen() != null) {
            resetDrawState();
            return;
        }
        if (!usesQuincyCrosshair(player)) {
            resetDrawState();
            if (!player.isSpectator()) { // the vanilla crosshair is hidden, so draw a plain one instead
                drawPlain(graphics, graphics.guiWidth() / 2, graphics.guiHeight() / 2);
            }
            return;
        }

        long now = System.currentTimeMillis();
        boolean drawing = isDrawingSpiritBow(player);

        boolean locked = false;
        boolean overcharged = false;
        float draw = 0.0F;
        float condense;
        if (drawing) {
            float partialTick = deltaTracker == null ? 0.0F : deltaTracker.getGameTimeDeltaPartialTick(false);
            // Adding the partial tick makes condensing smooth between game ticks; negative use
            // ticks are floored at zero first.
            float useTicks = Math.max(0, player.getTicksUsingItem()) + partialTick;
            float fullDraw = SpiritBowItem.effectiveChargeTicks(player);
            draw = QuincyReticle.drawProgress(useTicks, fullDraw);
            locked = draw >= 1.0F;
            // Over-charge starts 100 ticks after a full draw.
            overcharged = useTicks >= (int) fullDraw + 100;
            condense = QuincyReticle.ease(draw);
            // Each stamp is taken once on the rising edge and zeroed when the state drops, so the
            // flash replays if lock is lost and regained.
            if (locked && lockMillis == 0L) lockMillis = now;
            else if (!locked) lockMillis = 0L;
            if (overcharged && overchargeMillis == 0L) overchargeMillis = now;
            else if (!overcharged) overchargeMillis = 0L;
            wasDrawing = true;
            // Kept so the spring-back starts from where the reticle actually was, not from full
            // condense.
            lastCondense = condense;
        } else {
            if (wasDrawing) {
                // Released: reset the pulses so the next pull starts clean.
                wasDrawing = false;
                releaseMillis = now;
                lockMillis = 0L;
                overchargeMillis = 0L;
            }
            // Decay from the last condense amount back to the resting reticle.
            condense = QuincyReticle.springBack(lastCondense, now - releaseMillis);
        }

        int centerX = graphics.guiWidth() / 2;
        int centerY = graphics.guiHeight() / 2;
        boolean rangedState = QuincyRangedHudClient.isVisible();
        float bloom = rangedState ? QuincyRangedHudClient.getBloom() : 0.0F;
        QuincyReticle.Shape shape = QuincyReticle.shape(condense, locked, bloom);

        // While not drawing, ease toward the tighter aim reticle when a ranged weapon
        // is firing or playing an aim/shoot animation.
        boolean gunAim = !drawing && rangedState && isAimingGun(player);
        // Runs every frame, including while drawing, so that aimAmount decays and aimMillis stays
        // current for the next non-drawing frame.
        aimAmount = QuincyReticle.aimToward(aimAmount, gunAim, aimMillis == 0L ? 0.0 : now - aimMillis);
        aimMillis = now;
        boolean aimDot = false;
        if (!drawing && aimAmount > 0.0F) {
            shape = QuincyReticle.shapeAimed(aimAmount, bloom);
            // The centre dot appears only once the aim reticle is at least half blended in.
            aimDot = aimAmount >= 0.5F;
        }

        int bracketColor;
        int crossColor;
        if (drawing) {
            // Below 10% draw the reticle stays muted, so a tap does not light it up.
            boolean armed = draw >= 0.10F;
            bracketColor = armed ? QuincyHudColors.light(player, 245) : QuincyHudColors.muted(player, 150);
            crossColor = armed ? QuincyHudColors.light(player, 245) : QuincyHudColors.muted(player, 175);
            if (locked) {
                // Over-charge restarts the flash from its own timestamp, and the pulse then uses
                // the faster period.
                long since = now - (overcharged ? overchargeMillis : lockMillis);
                // A short white flash on lock (and on over-charge), then the bracket
                // pulses in the Reiatsu colour, faster while over-charged.
                if (since < QuincyReticle.LOCK_FLASH_MILLIS) {
                    bracketColor = FLASH;
                    crossColor = FLASH;
                } else {
                    double period = overcharged ? OVERCHARGE_PULSE_MILLIS : LOCK_PULSE_MILLIS;
                    // The cosine starts at its peak right after the flash, so alpha runs 255 down
                    // to 205 and back, once every 900 ms or 420 ms.
                    double wave = 0.5 + 0.5 * Math.cos((since - QuincyReticle.LOCK_FLASH_MILLIS) * Math.PI * 2.0 / period);
                    int alpha = 205 + (int) Math.round(50.0 * wave);
                    bracketColor = QuincyHudColors.light(player, alpha);
                }
            }
        } else if (rangedState && QuincyRangedHudClient.isReloading()) {
            bracketColor = QuincyHudColors.muted(player, 150);
            crossColor = QuincyHudColors.muted(player, 165);
        } else if (aimAmount >= 0.5F) {
            bracketColor = QuincyHudColors.light(player, 245);
            crossColor = QuincyHudColors.light(player, 245);
        } else {
            bracketColor = REST_BRACKET;
            crossColor = QuincyHudColors.active(player, 235);
        }

        drawReticle(graphics, centerX, centerY, shape, bracketColor, crossColor, locked || aimDot);
    }

    /** Plain vanilla-style crosshair for players without Quincy ranged access. */
    private static void drawPlain(GuiGraphicsExtractor graphics, int cx, int cy) {
        // Pass 0 draws a 1-pixel-larger dark outline and pass 1 draws the fill on top; reversing
        // the order would hide the fill.
        for (int pass = 0; pass < 2; pass++) {
            int grow = pass == 0 ? 1 : 0;
            int colour = pass == 0 ? OUTLINE : REST_BRACKET;
            fill(graphics, cx - 1, cy - 6, cx + 1, cy - 2, grow, colour);
            fill(graphics, cx - 1, cy + 2, cx + 1, cy + 6, grow, colour);
            fill(graphics, cx - 6, cy - 1, cx - 2, cy + 1, grow, colour);
            fill(graphics, cx + 2, cy - 1, cx + 6, cy + 1, grow, colour);
        }
    }

    private static void drawReticle(
            GuiGraphicsExtractor graphics, int cx, int cy, QuincyReticle.Shape shape,
            int bracketColor, int crossColor, boolean centreDot) {
        for (int pass = 0; pass < 2; pass++) {
            boolean outline = pass == 0;
            int grow = outline ? 1 : 0;
            int bracket = outline ? OUTLINE : bracketColor;
            int cross = outline ? OUTLINE : crossColor;

            int r = shape.radius();
            int b = shape.bracket();
            int t = QuincyReticle.THICKNESS;
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sy = -1; sy <= 1; sy += 2) {
                    // Horizontal arm of the corner bracket, then its vertical arm.
                    quad(graphics, cx, cy, sx, sy, -r, -r, -r + b, -r + t, grow, bracket);
                    quad(graphics, cx, cy, sx, sy, -r, -r + t, -r + t, -r + b, grow, bracket);
                }
            }

            int g = shape.crossGap();
            int l = shape.crossLength();
            // A locked shape has zero cross length, so the arms are skipped entirely.
            if (l > 0) {
                fill(graphics, cx - 1, cy - g - l, cx + 1, cy - g, grow, cross);
                fill(graphics, cx - 1, cy + g, cx + 1, cy + g + l, grow, cross);
                fill(graphics, cx - g - l, cy - 1, cx - g, cy + 1, grow, cross);
                fill(graphics, cx + g, cy - 1, cx + g + l, cy + 1, grow, cross);
            }
            if (centreDot) {
                fill(graphics, cx - 1, cy - 1, cx + 1, cy + 1, grow, cross);
            }
        }
    }

    /**
     * Fills a rectangle given for the top-left quadrant, mirrored into the quadrant
     * selected by sx/sy (each +1 or -1) around the centre.
     */
    private static void quad(GuiGraphicsExtractor graphics, int cx, int cy, int sx, int sy,
                             int x0, int y0, int x1, int y1, int grow, int color) {
        // Mirroring negates and swaps the x0/x1 edges, so the result keeps ax <= bx; for example,
        // x0=-7 and x1=-3 with sx=+1 give 3..7.
        int ax = sx < 0 ? cx + x0 : cx - x1;
        int bx = sx < 0 ? cx + x1 : cx - x0;
        int ay = sy < 0 ? cy + y0 : cy - y1;
        int by = sy < 0 ? cy + y1 : cy - y0;
        fill(graphics, ax, ay, bx, by, grow, color);
    }

    private static void fill(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int grow, int color) {
        graphics.fill(x0 - grow, y0 - grow, x1 + grow, y1 + grow, color);
    }

    private static boolean isAimingGun(LocalPlayer player) {
        // Firing counts as aiming; otherwise only an active non-bow aim/shoot clip does.
        if (QuincyRangedHudClient.isFiring()) return true;
        String clip = QuincyRangedAnimationClient.currentAnimation(player.getId());
        // Bow clips are excluded because the spirit bow has its own condensing reticle; an empty
        // string means there is no clip.
        if (clip.isEmpty() || clip.startsWith("bow")) return false;
        // A clip counts only while it is active within the 1200 ms window, so a finished aim clip
        // stops tightening the reticle.
        if (!QuincyRangedAnimationClient.isAnimationActive(player.getId(), clip, 1200L)) return false;
        return clip.endsWith("_aim") || clip.endsWith("_aim_hold") || clip.contains("_shoot");
    }

    private static boolean isDrawingSpiritBow(Player player) {
        return player != null && player.isUsingItem() && SpiritBowItem.isSpiritBow(player.getUseItem());
    }

    private static boolean usesQuincyCrosshair(Player player) {
        if (player == null) return false;
        // The spirit bow check comes first, so drawing the bow shows the Quincy reticle even
        // without the ranged HUD.
        return isDrawingSpiritBow(player)
                || QuincyRangedHudClient.isVisible()
                || QuincyBasicCombatService.isValidQuincyRangedUserClient(player, player.getMainHandItem());
    }

    private static void resetDrawState() {
        wasDrawing = false;
        lastCondense = 0.0F;
        lockMillis = 0L;
        overchargeMillis = 0L;
        aimAmount = 0.0F;
        aimMillis = 0L;
    }
}

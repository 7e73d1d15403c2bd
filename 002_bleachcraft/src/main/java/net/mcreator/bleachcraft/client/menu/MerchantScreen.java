/*
 * Draws a merchant's shop in a fixed 640x360 frame, scaled by a whole number to fit the window,
 * and turns mouse and key input into selection, scrolling and buy requests. The static accept
 * methods route server payloads: an open payload either resets a screen already showing the same
 * entity or opens a new one, and a state payload updates or closes the matching screen. open
 * resets all per-visit state, while update keeps the selection on the same row id, starts the
 * souls meter sweep and shows the verdict. Every frame, extractRenderState recomputes the layout
 * and then draws the header, list, card and footer; input handlers run the same layout through
 * toFrame, so hit tests match what was drawn. The pending field blocks further buys from the send
 * in buy until the next update clears it, and removed sends one leave request unless left is
 * already set.
 */
package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectRamps;
import net.mcreator.bleachcraft.client.elementroll.ElementBagIcon;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryEntries;
import net.mcreator.bleachcraft.client.inventory.BleachItemIcons;
import net.mcreator.bleachcraft.inventory.BleachVirtualItemCatalog;
import net.mcreator.bleachcraft.merchant.MerchantRules;
import net.mcreator.bleachcraft.merchant.MerchantView;
import net.mcreator.bleachcraft.network.MerchantBuyPayload;
import net.mcreator.bleachcraft.network.MerchantOpenPayload;
import net.mcreator.bleachcraft.network.MerchantStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * The merchant's shop screen: today's wares listed on the left, the selected one's card on the
 * right with a buy chip under it. Buying sends a request to the server; the screen updates from
 * the state it sends back.
 */
public final class MerchantScreen extends Screen {
    /**
     * The design frame in frame units. Every coordinate below is in this space and is mapped to
     * screen pixels by toX and toY.
     */
    private static final int FRAME_W = 640;
    private static final int FRAME_H = 360;

    /**
     * The list panel's rectangle. rowAt and keepInView treat LIST_Y + PAD as the top of the
     * scrollable area.
     */
    private static final int LIST_X = 24;
    private static final int LIST_Y = 72;
    private static final int LIST_W = 300;
    private static final int LIST_H = 254;
    private static final int CARD_X = 336;
    private static final int CARD_Y = 72;
    private static final int CARD_W = 280;
    private static final int CARD_H = 254;
    /**
     * Each row's height. scroll is kept in frame units, so row i's top is i * ROW_H - scroll.
     */
    private static final int ROW_H = 27;
    /**
     * Inset at both the top and the bottom of the list, so the inner height is 254 - 14 = 240:
     * eight full 27-unit rows (216) plus part of a ninth.
     */
    private static final int PAD = 7;
    /**
     * Side of the square icon well on each list row. It is also the size passed to paintWell for
     * that texture.
     */
    private static final int WELL = 20;

    /**
     * The card's larger well, on which the good's art is drawn at two texels per art pixel.
     */
    private static final int BIG = 44;
    /**
     * The buy chip's rectangle. drawCard uses it to draw the chip and onBuyChip uses it to
     * hit-test clicks, so the two stay aligned.
     */
    private static final int BUY_X = 346;
    private static final int BUY_Y = 274;
    private static final int BUY_W = 260;
    private static final int BUY_H = 24;

    private static final int CAP = 10;

    // Shared chrome inks.
    private static final int INK = 0x06070A;
    private static final int FIELD = 0x0B0D14;
    private static final int LIFT = 0x181C28;
    private static final int SILVER = 0xB7BEC9;
    private static final int SILVER_DIM = 0x8B93A0;
    private static final int UNAVAILABLE = 0x5A616E;
    private static final int OFFWHITE = 0xEEF1F5;
    private static final int REIATSU = 0x7D8FD6;
    private static final int ACCENT = 0x2B52F0;
    private static final int RIM_LIGHT = 0x68728C;
    private static final int RIM_DARK = 0x262B3A;
    private static final int INK_ON_PAPER = 0x0A0C11;

    // State inks: red, gold and the success tone.
    private static final int RED = 0xE83E34;
    private static final int RED_BRIGHT = 0xFF806C;
    private static final int RED_DARK = 0x781614;
    private static final int GOLD = 0xF5B82E;
    private static final int GOLD_LIGHT = 0xFFE08A;
    private static final int GOLD_DARK = 0xC07F14;
    private static final int OK_TONE = 0x96E2A0;

    // Inks used on the selected row's paper strip.
    private static final int DIM_ON_PAPER = 0x6E7480;
    private static final int LEFT_ON_PAPER = 0x464E60;

    // Buy chip grounds and the icon well's field.
    private static final int BLUE_GROUND = 0x18286E;
    private static final int RED_GROUND = 0x2C1012;
    private static final int GOLD_GROUND = 0x34280E;
    private static final int WELL_FIELD = 0x10131C;

    /**
     * Drawn by soulIcon as a SOUL_SIZE square, enlarged through the pose rather than by blitting a
     * bigger region.
     */
    private static final Identifier SOUL_ICON =
            Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/souls/soul_icon.png");
    private static final int SOUL_SIZE = 15;

    // Question-mark glyph drawn when a good has no icon.
    private static final String[] ASK = {
            ".###.", "#...#", "...#.",
            "..#..", ".....", "..#..",
    };

    /**
     * Painted textures for this screen, fetched by name and key. The keys passed in blit carry the
     * size or colours each painter depends on. They are closed in removed.
     */
    private final MenuTextures tex = new MenuTextures("merchant");
    /**
     * Item stacks by id, built lazily by stack() so each id is constructed once per screen.
     */
    private final Map<String, ItemStack> stacks = new HashMap<>();

    /**
     * Last view from the server. It is set by the constructor's call to open, so it is not null
     * for the screen's lifetime.
     */
    private MerchantView view;
    /**
     * Index into view.rows(), or -1 when there are no rows. row() treats any out-of-range value as
     * no selection.
     */
    private int selected = -1;
    /**
     * Vertical list offset in frame units. keepInView and mouseScrolled clamp it to the range 0 to
     * contentH() - listInner().
     */
    private int scroll;
    /** Slot awaiting its verdict; the button holds until then so a click cannot double-spend. */
    private String pending;
    /**
     * The verdict text shown under the buy chip. msgRgb is its colour and msgAt is the clock time
     * it was set, from which drawCard fades it.
     */
    private String msg;
    private int msgRgb;
    private double msgAt;
    /**
     * Clock time of the last open, used to step the panels in during the first 0.18 s.
     */
    private double openedAt;
    /** Milliseconds until the next refill at the moment the payload arrived. */
    private long refillOffset;
    /**
     * Clock time that pairs with refillOffset. refillText subtracts the time elapsed since then
     * from the offset.
     */
    private double receivedAt;
    /**
     * The souls meter sweeps from soulsFrom to soulsTo, starting at soulsAt. A negative soulsAt
     * means no sweep, and the meter shows soulsTo directly.
     */
    private long soulsFrom;
    private long soulsTo;
    private double soulsAt = -1d;
    /**
     * Set once the visit has ended, either by the server's -2 result or by removed. It blocks buy
     * and stops removed from sending a second leave.
     */
    private boolean left;

    /**
     * Whole-number screen pixels per frame unit, recomputed by layout. scaleSmall and scaleTiny
     * are derived from it for smaller text.
     */
    private int scale = 1;
    private int scaleSmall = 1;
    private int scaleTiny = 1;
    /**
     * Screen-pixel position of the frame's top-left corner, which centres the frame in the window.
     */
    private int originX;
    private int originY;
    /**
     * Opacity multiplier applied by fill, blit, text and soulIcon during a frame. It is reset to 1
     * afterwards.
     */
    private float alpha = 1f;

    /**
     * Inbound handlers decide open versus update here rather than in the payload: the payload
     * answers either, and only the screen can see which it is.
     */
    public static void accept(MerchantOpenPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player the payload is dropped.
        if (mc.player == null) return;
        // A screen already showing this entity is reset through open rather than replaced, so it
        // keeps its texture cache and stack cache.
        if (mc.gui.screen() instanceof MerchantScreen current && current.view.entityId() == payload.view().entityId()) {
            current.open(payload.view());
            return;
        }
        mc.gui.setScreen(new MerchantScreen(payload.view()));
    }

    public static void accept(MerchantStatePayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // State payloads are ignored unless this merchant's screen is the one open. A late reply
        // after closing, or for another merchant, changes nothing.
        if (!(mc.gui.screen() instanceof MerchantScreen current)
                || current.view.entityId() != payload.view().entityId()) return;
        // A result of -2 ends the visit. left is set before onClose so that removed, when it runs,
        // skips sending its own leave request.
        if (payload.result() == -2) {
            current.left = true;
            current.onClose();
            return;
        }
        // Hands over the parsed result, the quantity and the slot id of the purchase the server
        // answered.
        current.update(payload.view(), payload.resultValue(), payload.qty(), payload.slot());
    }

    private MerchantScreen(MerchantView view) {
        // The merchant's name becomes the screen title; open fills in all other state.
        super(Component.literal(view.name()));
        open(view);
    }

    /**
     * Seconds from the monotonic nanosecond timer. This is the time base for every animation and
     * count-down on this screen, which only ever compare differences of it.
     */
    private static double clock() {
        return System.nanoTime() / 1_000_000_000.0;
    }

    private void open(MerchantView newView) {
        view = newView;
        // Falls back to row 0 when no row can be bought, and to -1 when there are no rows.
        selected = newView.rows().isEmpty() ? -1 : 0;
        scroll = 0;
        pending = null;
        msg = null;
        openedAt = clock();
        // The meter starts at the true count with no sweep.
        soulsFrom = soulsTo = newView.souls();
        soulsAt = -1d;
        // Anchors the refill count-down to this view.
        received(newView);
        // Open on the first row that can be bought.
        for (int i = 0; i < newView.rows().size(); i++) {
            if (newView.rows().get(i).stateValue() == MerchantRules.State.OK) {
                selected = i;
                break;
            }
        }
        // Scrolls so the chosen row is visible.
        keepInView();
    }

    /** Re-anchors the refill count-down to a fresh view. */
    private void received(MerchantView newView) {
        // refillAt and now both come from the server, so their difference carries no client clock
        // offset. For example, a difference of 5,400,000 ms means 90 minutes are left at receipt.
        refillOffset = newView.refillAt() - newView.now();
        receivedAt = clock();
    }

    private void update(MerchantView newView, MerchantRules.Result result, int qty, String slot) {
        // The selection follows the row's id, not its index.
        String id = row() == null ? null : row().id();
        // The meter only sweeps when the count changes. It starts from the value shown at this
        // moment, so a second change during a sweep continues from where the meter stands instead
        // of jumping.
        if (newView.souls() != view.souls()) {
            soulsFrom = Math.round(soulsShown());
            soulsTo = newView.souls();
            soulsAt = clock();
        }
        view = newView;
        // Any update clears pending, even one with a null result, so the buy chip unlocks.
        pending = null;
        received(newView);
        int i = indexOf(id);
        // If the selected row is gone, the selection falls back to the first row, or to -1 when
        // the list is empty.
        selected = i >= 0 ? i : (newView.rows().isEmpty() ? -1 : 0);
        keepInView();
        // A null result is a plain refresh with no message and no sound.
        if (result == null) return;
        if (result == MerchantRules.Result.OK) {
            MerchantView.RowData bought = null;
            // Looks up the bought slot in the new rows to get the good's name. There is no break,
            // so the last match wins, and the raw slot id is shown when there is no match.
            for (MerchantView.RowData r : newView.rows()) {
                if (r.id().equals(slot)) bought = r;
            }
            String name = bought == null ? slot : name(bought);
            // A quantity above 1 picks the plural text. With the fallback format, qty 10 of a good
            // named X reads "Bought 10 x X".
            say(qty > 1
                            ? tr("merchant.bleachcraft.result.ok_many", "Bought %s x %s", qty, name)
                            : tr("merchant.bleachcraft.result.ok_one", "Bought %s", name),
                    OK_TONE);
            MenuSounds.inventoryClose();
        } else {
            // The enum constant's name goes through the same mapping used for row states.
            sayResult(result.name());
            MenuSounds.deny();
        }
    }

    /**
     * Linear search by row id. It returns -1 for a null id or an id that is not found.
     */
    private int indexOf(String id) {
        if (id == null) return -1;
        for (int i = 0; i < view.rows().size(); i++) {
            if (view.rows().get(i).id().equals(id)) return i;
        }
        return -1;
    }

    private MerchantView.RowData row() {
        return selected >= 0 && selected < view.rows().size() ? view.rows().get(selected) : null;
    }

    private void say(String text, int rgb) {
        msg = text;
        msgRgb = rgb;
        msgAt = clock();
    }

    /**
     * Maps Result and State names alike to translated text, so both share the same spellings.
     * Having the good already is shown in gold and the other refusals in red. Any code not listed
     * is shown raw in red.
     */
    private void sayResult(String code) {
        switch (code) {
            case "SOULS" -> say(tr("merchant.bleachcraft.result.souls", "Not enough souls"), RED_BRIGHT);
            case "SOLD_OUT" -> say(tr("merchant.bleachcraft.result.sold_out", "Sold out for today"), RED_BRIGHT);
            case "OWNED" -> say(tr("merchant.bleachcraft.result.owned", "Already owned"), GOLD_LIGHT);
            case "BOUGHT" -> say(tr("merchant.bleachcraft.result.bought", "Already on this account"), GOLD_LIGHT);
            case "MAXED" -> say(tr("merchant.bleachcraft.result.maxed", "You have the most slots"), RED_BRIGHT);
            case "GONE" -> say(tr("merchant.bleachcraft.result.gone", "No longer on sale"), RED_BRIGHT);
            case "STALE" -> say(tr("merchant.bleachcraft.result.stale", "The price changed"), RED_BRIGHT);
            case "FULL" -> say(tr("merchant.bleachcraft.result.full", "Inventory full"), RED_BRIGHT);
            default -> say(code, RED_BRIGHT);
        }
    }

    private int listInner() {
        // 254 - 2 * 7 = 240 frame units of visible rows.
        return LIST_H - PAD * 2;
    }

    private int contentH() {
        // For example, 12 rows give 324 units, so the furthest scroll is 324 - 240 = 84.
        return view.rows().size() * ROW_H;
    }

    /**
     * Scrolls just far enough to show the selected row whole. For selected 9: top is 243 and 243 +
     * 27 = 270 > 0 + 240, so scroll becomes 30. With 12 rows the clamp to 0..84 leaves it at 30.
     */
    private void keepInView() {
        if (selected < 0) return;
        int top = selected * ROW_H;
        int h = listInner();
        if (top < scroll) scroll = top;
        if (top + ROW_H > scroll + h) scroll = top + ROW_H - h;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH() - h)));
    }

    private void select(int i) {
        // Ignores out-of-range and unchanged indexes, so the hover sound plays only on a real
        // change.
        if (i < 0 || i >= view.rows().size() || i == selected) return;
        selected = i;
        keepInView();
        MenuSounds.hover();
    }

    private void step(int dir) {
        // Clamps to the list's ends, so stepping past an end re-selects the same row and select
        // ignores it. With no rows the target is 0, which select rejects.
        select(Math.max(0, Math.min(view.rows().size() - 1, selected + dir)));
    }

    /** Repeatable goods only: a one-off has nothing to buy ten of. */
    private static boolean multi(MerchantView.RowData r) {
        return !r.unique() && r.max() > 1;
    }

    private void buy(boolean ten) {
        // Only one request is in flight at a time, and none is sent after the visit has ended.
        if (pending != null || left) return;
        MerchantView.RowData r = row();
        if (r == null) return;
        // A row that is not buyable gets its state's message locally, and no request is sent.
        if (r.stateValue() != MerchantRules.State.OK) {
            sayResult(r.stateValue().name());
            MenuSounds.deny();
            return;
        }
        // Ten only applies to repeatable goods. Shift with any other good buys one.
        int qty = ten && multi(r) ? 10 : 1;
        // Set before sending, so the chip shows its waiting dots from the next frame.
        pending = r.id();
        msg = null;
        // The request carries the entity and merchant ids, the row id, the price the player saw
        // and the quantity.
        ClientPacketDistributor.sendToServer(new MerchantBuyPayload(
                view.entityId(), view.merchantId(), r.id(), r.price(), qty));
    }

    /** The souls the meter shows, stepping towards the true count. */
    private double soulsShown() {
        // No sweep is running.
        if (soulsAt < 0d) return soulsTo;
        // Progress over 0.45 s, held in ninths. At 0.23 s, 0.511 * 9 = 4.6 floors to 4, so k =
        // 4/9; a sweep from 1,000 to 1,900 then shows 1,400.
        float k = held(MenuPaint.clamp01((float) ((clock() - soulsAt) / 0.45)), 9);
        return soulsFrom + (double) (soulsTo - soulsFrom) * k;
    }

    /** Client-side count-down from the server's anchor. */
    private String refillText() {
        // Elapsed milliseconds since receipt are subtracted from the anchor, and the result is
        // floored at zero.
        long ms = Math.max(0, refillOffset - Math.round((clock() - receivedAt) * 1000.0));
        if (ms <= 0) return tr("merchant.bleachcraft.refilled", "Refilled - speak again");
        // Minutes round up, so even 1 ms left reads as a minute. For example, 5,400,001 ms gives
        // 91 minutes, which reads as 1H 31M.
        long mins = (ms + 59999) / 60000;
        long h = mins / 60;
        long mm = mins % 60;
        return h > 0
                ? tr("merchant.bleachcraft.refills_hm", "Refills in %sH %sM", h, mm)
                : tr("merchant.bleachcraft.refills_m", "Refills in %sM", mm);
    }

    private ItemStack stack(String id) {
        // Built once per id and reused on later frames.
        return stacks.computeIfAbsent(id, BleachInventoryEntries::itemStack);
    }

    private String name(MerchantView.RowData r) {
        // Virtual goods take their catalog display name and items their hover name. Either falls
        // back to the raw key when nothing is found.
        if (r.virtual()) {
            BleachVirtualItemCatalog.Entry e = BleachVirtualItemCatalog.get(r.key());
            return e == null ? r.key() : e.getDisplayName();
        }
        ItemStack s = stack(r.key());
        return s.isEmpty() ? r.key() : s.getHoverName().getString();
    }

    private static String line(MerchantView.RowData r) {
        // The flavour line's key comes from the good's key with ':' turned into '.', e.g.
        // item:element_bag becomes merchant.bleachcraft.line.item.element_bag. The empty fallback
        // means an untranslated key yields no line, and drawCard skips blank lines.
        return tr("merchant.bleachcraft.line." + r.key().replace(':', '.'), "");
    }

    /**
     * Art size for the good: 18 for the element textures, 16 for items, 0 when there is nothing
     * to draw.
     */
    private int iconSize(MerchantView.RowData r) {
        // The two element goods are drawn from 18x18 textures in drawVirtual.
        if (r.virtual() && ("item:element_reroll".equals(r.key()) || "item:element_bag".equals(r.key()))) {
            return 18;
        }
        if (r.virtual()) return BleachVirtualItemCatalog.get(r.key()) == null ? 0 : 16;
        return stack(r.key()).isEmpty() ? 0 : 16;
    }

    /** The good's icon on its well. Missing art draws the question mark. */
    private void icon(GuiGraphicsExtractor g, MerchantView.RowData r, float x, float y, int well, int k,
                      boolean dim) {
        // k is texels per art pixel: 1 on the list and 2 on the card. x and y are already screen
        // pixels, so frame offsets are multiplied by scale.
        int n = iconSize(r);
        if (n == 0) {
            // The glyph with its shadow spans columns 1 to 7, hence the +2 on each side. With a
            // 20-unit well and k = 1 it sits (20 - 7) / 2 = 6.5 units in.
            ask(g, x + (well - (ASK[0].length() + 2) * k) / 2f * scale,
                    y + (well - (ASK.length + 2) * k) / 2f * scale, k * scale, dim ? 0.35f : 1f);
            return;
        }
        // List: 16 * 1 * 3 = 48 pixels in a 60-pixel well, leaving 6 on each side. Card: 18 * 2 *
        // 3 = 108 in 132, leaving 12.
        float size = n * k * scale;
        float ix = Math.round(x + (well * scale - size) / 2f);
        float iy = Math.round(y + (well * scale - size) / 2f);
        if (r.virtual()) {
            drawVirtual(g, r, ix, iy, size);
        } else {
            BleachItemIcons.draw(g, font, stack(r.key()), null, name(r), ix, iy, size);
        }
        // Dimming lays a translucent well-coloured square over the art rather than altering the
        // art itself.
        if (dim) QuestUiPaint.fill(g, ix, iy, ix + size, iy + size, WELL_FIELD, 0.65f * alpha);
    }

    private void drawVirtual(GuiGraphicsExtractor g, MerchantView.RowData r, float x, float y, float size) {
        // The element icons depend on the player's current race. When no icon exists for that
        // race, drawing falls through to the catalog entry, and a key without one draws nothing on
        // the well.
        if ("item:element_reroll".equals(r.key())) {
            var icon = ElementRollClient.icon(ElementRollClient.race());
            if (icon != null) {
                BleachItemIcons.drawTexture(g, icon, 18, 18, x, y, size);
                return;
            }
        }
        if ("item:element_bag".equals(r.key())) {
            var icon = ElementBagIcon.icon(ElementRollClient.race());
            if (icon != null) {
                BleachItemIcons.drawTexture(g, icon, 18, 18, x, y, size);
                return;
            }
        }
        BleachVirtualItemCatalog.Entry e = BleachVirtualItemCatalog.get(r.key());
        if (e == null) return;
        BleachItemIcons.draw(g, font, stack(e.getIconItemId()), e.getSprite(), e.getDisplayName(), x, y, size);
    }

    private void ask(GuiGraphicsExtractor g, float x, float y, int cell, float opacity) {
        // Snaps to whole pixels so every cell lines up.
        x = Math.round(x);
        y = Math.round(y);
        // First pass: the dark shadow, offset one cell down and right. The second pass draws the
        // glyph over it, so the order matters.
        for (int py = 0; py < ASK.length; py++) {
            for (int px = 0; px < ASK[py].length(); px++) {
                if (ASK[py].charAt(px) == '#') {
                    fill(g, x + (px + 2) * cell, y + (py + 2) * cell,
                            x + (px + 3) * cell, y + (py + 3) * cell, INK, 0.8f * opacity);
                }
            }
        }
        for (int py = 0; py < ASK.length; py++) {
            for (int px = 0; px < ASK[py].length(); px++) {
                if (ASK[py].charAt(px) == '#') {
                    fill(g, x + (px + 1) * cell, y + (py + 1) * cell,
                            x + (px + 2) * cell, y + (py + 2) * cell, SILVER_DIM, opacity);
                }
            }
        }
    }

    /** The soul icon, scaled by s. */
    private void soulIcon(GuiGraphicsExtractor g, float x, float y, int s) {
        Matrix3x2fStack pose = g.pose();
        // The push and pop sit in try/finally so the icon's translate and scale never leak into
        // later draws.
        pose.pushMatrix();
        try {
            pose.translate(Math.round(x), Math.round(y));
            pose.scale(s, s);
            // Blits the whole 15x15 texture at the local origin. The pose supplies both the
            // position and the factor s.
            g.blit(RenderPipelines.GUI_TEXTURED, SOUL_ICON, 0, 0, 0f, 0f,
                    SOUL_SIZE, SOUL_SIZE, SOUL_SIZE, SOUL_SIZE, SOUL_SIZE, SOUL_SIZE,
                    MenuPaint.white(alpha));
        } finally {
            pose.popMatrix();
        }
    }

    // -------------------------------------------------------------------- parchment

    /**
     * Paints an icon well: ink rim, bevelled edges and a dithered field; paper tones for the
     * selected row.
     */
    private static NativeImage paintWell(int size, boolean paper) {
        NativeImage img = new NativeImage(size, size, true);
        int lit = paper ? 0x788092 : RIM_LIGHT;
        int dark = paper ? 0x464C5C : RIM_DARK;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Distance from the nearest edge: 0 on the outer ring, growing inward.
                int ring = Math.min(Math.min(x, y), Math.min(size - 1 - x, size - 1 - y));
                // The four corner pixels stay transparent, which rounds the rim.
                if ((x == 0 || x == size - 1) && (y == 0 || y == size - 1)) continue;
                if (ring == 0) {
                    put(img, x, y, INK, 0.95f);
                } else if (ring <= 2) {
                    // Pixels with x + y < size form the upper-left half and take the light rim,
                    // the rest take the dark rim. Ring 2 is a shaded copy of ring 1, giving a
                    // two-pixel bevel.
                    put(img, x, y, (x + y < size)
                            ? (ring == 1 ? lit : QuestUiPaint.shade(lit, 0.8f))
                            : (ring == 1 ? dark : QuestUiPaint.shade(dark, 0.85f)), 1f);
                } else {
                    // The field dithers between two tones wherever the threshold pattern falls
                    // below 0.3.
                    put(img, x, y, CharacterSelectRamps.threshold(x, y) < 0.3f ? FIELD : WELL_FIELD, 1f);
                }
            }
        }
        return img;
    }

    private static void put(NativeImage image, int x, int y, int rgb, float a) {
        // Splits 0xRRGGBB into channels and turns the clamped opacity into an 8-bit alpha, e.g.
        // 0.95 gives 242.
        MenuPaint.over(image, x, y,
                MenuPaint.argb(Math.round(MenuPaint.clamp01(a) * 255f),
                        (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255));
    }

    // ------------------------------------------------------------------- geometry

    private int toX(float fx) {
        // For example, with scale 3 and originX 320, LIST_X (24) maps to 392.
        return Math.round(originX + fx * scale);
    }

    private int toY(float fy) {
        return Math.round(originY + fy * scale);
    }

    private void fill(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int rgb, float opacity) {
        // Every fill goes through the frame's alpha.
        QuestUiPaint.fill(g, x0, y0, x1, y1, rgb, opacity * alpha);
    }

    private void blit(GuiGraphicsExtractor g, String name, Object key,
                      Supplier<NativeImage> paint, float x, float y, int texel, float opacity) {
        // texel is screen pixels per texture pixel. Nothing is drawn when no texture comes back.
        MenuTextures.Tex t = tex.get(name, key, paint);
        if (t != null) MenuTextures.draw(g, t, Math.round(x), Math.round(y), texel, MenuPaint.white(opacity * alpha));
    }

    private void text(GuiGraphicsExtractor g, String s, float x, float capTop, int size, int rgb,
                      float track, float opacity, int shadow) {
        // A negative shadow means none. Otherwise a shadow copy is drawn size pixels right and
        // down, beneath the text.
        if (shadow >= 0) {
            QuestUiPaint.up(g, font, s, x + size, capTop + size, size, shadow, track, opacity * alpha);
        }
        QuestUiPaint.up(g, font, s, x, capTop, size, rgb, track, opacity * alpha);
    }

    private void right(GuiGraphicsExtractor g, String s, float rx, float capTop, int size, int rgb,
                       float track, float opacity, int shadow) {
        // rx is the right edge; the text's measured width is subtracted from it.
        text(g, s, rx - width(s, size, track), capTop, size, rgb, track, opacity, shadow);
    }

    private void centred(GuiGraphicsExtractor g, String s, float cx, float capTop, int size, int rgb,
                         float track, float opacity, int shadow) {
        text(g, s, cx - width(s, size, track) / 2f, capTop, size, rgb, track, opacity, shadow);
    }

    private int width(String s, int size, float track) {
        return QuestUiPaint.upWidth(font, s, size, track);
    }

    /**
     * Greedy word wrap. The first word of a line is always accepted, even if it is too wide, so
     * each pass makes progress. Lines past max are dropped without an ellipsis, and an empty
     * string gives no lines.
     */
    private List<String> wrap(String s, int size, int maxWidth, float track, int max) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : s.split("\\s+")) {
            String cand = line.isEmpty() ? word : line + " " + word;
            if (line.isEmpty() || width(cand, size, track) <= maxWidth) {
                line = cand;
            } else {
                lines.add(line);
                line = word;
            }
        }
        if (!line.isEmpty()) lines.add(line);
        return lines.size() > max ? lines.subList(0, max) : lines;
    }

    private static String up(String s) {
        return s.toUpperCase(Locale.ROOT);
    }

    private static String fmt(long n) {
        // Locale.US fixes the grouping separator to a comma whatever the player's locale, e.g.
        // 12345 becomes "12,345".
        return String.format(Locale.US, "%,d", n);
    }

    /** Quantises v into n held steps, so the gauges move in steps, not smoothly. */
    private static float held(float v, int n) {
        // For example, with n = 4: v = 0.5 gives 0.5, v = 0.99 gives 0.75 and v = 1 gives 1.
        return (float) Math.floor(MenuPaint.clamp01(v) * n) / n;
    }

    private static String tr(String key, String fallback, Object... args) {
        // The fallback text is used when the key has no translation.
        return Component.translatableWithFallback(key, fallback, args).getString();
    }

    // --------------------------------------------------------------------- render

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the shop.
        return false;
    }

    @SuppressWarnings("null")
    @Override
    public Component getNarrationMessage() {
        // Reads the merchant's name, plus the selected good and its price when a row is selected.
        MerchantView.RowData r = row();
        return Component.literal(view.name() + (r == null ? "" : ". " + name(r) + ", " + fmt(r.price()) + " souls"));
    }

    private void layout(MenuMetrics m) {
        int w = m.width();
        int h = m.height();
        // Whole-number scale only, so frame pixels stay crisp. It takes the smaller fit of height
        // and width, never below 1. At 1920x1080: 1080/360 = 3 and 1920/640 = 3, giving
        // scale 3, small 2 and tiny 1. At 2560x1080 the scale is still 3, and originX = (2560 -
        // 1920)/2 = 320.
        scale = Math.max(1, Math.min(h / FRAME_H, w / FRAME_W));
        // About two-thirds of scale, at least 1: scale 2 gives 1, 3 gives 2 and 4 gives 3. Tiny is
        // a third: scale 3 or 4 gives 1, and 5 gives 2.
        scaleSmall = Math.max(1, Math.round(scale * 2f / 3f));
        scaleTiny = Math.max(1, Math.round(scale / 3f));
        // The origin goes negative when the window is smaller than the frame at scale 1, and the
        // frame's edges are cut off.
        originX = Math.round((w - FRAME_W * scale) / 2f);
        originY = Math.round((h - FRAME_H * scale) / 2f);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        MenuMetrics metrics = MenuMetrics.of(minecraft);
        // Layout is redone each frame, so a window resize takes effect at once.
        layout(metrics);

        double now = clock();
        double age = now - openedAt;
        // The panels settle in discrete steps.
        int rise = (age < 0.06d ? 6 : age < 0.12d ? 3 : age < 0.18d ? 1 : 0) * scale;
        // For the first 0.06 s everything is also drawn at half opacity.
        alpha = age < 0.06d ? 0.5f : 1f;

        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        try {
            // Undoes the GUI scale, so all drawing below is in the real pixels that layout
            // measured.
            pose.scale(1f / metrics.guiScale(), 1f / metrics.guiScale());
            int w = metrics.width();
            int h = metrics.height();
            // The world stays behind the glass.
            fill(g, 0, 0, w, h, INK, 0.42f);
            // The band's width in texels, rounded up so it covers the whole window. It is also the
            // cache key, so a new width paints a new band.
            int cols = Math.ceilDiv(w, scale);
            blit(g, "band", cols, () -> MenuPaint.band(cols, 0x60, 0xAA), 0, toY(0), scale, 1f);

            // Header: the name, then the count-down, then the ledger - total over a caption.
            text(g, up(view.name()), toX(LIST_X), toY(26) + rise, scale, OFFWHITE, 1f, 1f, INK);
            // The second header line sits 17 units below the first: the 10-unit cap height plus a
            // 7-unit gap.
            text(g, up(refillText()), toX(LIST_X), toY(26) + 10 * scale + 7 * scale + rise,
                    scaleSmall, SILVER, 2f, 1f, INK);

            // The meter shows the value currently in its sweep, not the raw count.
            String souls = fmt(Math.round(soulsShown()));
            right(g, souls, toX(CARD_X + CARD_W), toY(26) + rise, scale, OFFWHITE, 1f, 1f, INK);
            // The icon rides left of the number.
            int sx = toX(CARD_X + CARD_W) - width(souls, scale, 1f);
            // The icon sits 21 units left of the number, centred on the 10-unit cap. At scale 3
            // that is round((30 - 45) / 2) = -7 pixels, so it rises slightly above the cap.
            soulIcon(g, sx - 21 * scale, toY(26) + Math.round((10 * scale - SOUL_SIZE * scale) / 2f) + rise, scale);
            right(g, up(tr("merchant.bleachcraft.souls", "Souls")), toX(CARD_X + CARD_W),
                    toY(26) + 10 * scale + 7 * scale + rise, scaleSmall, SILVER_DIM, 2f, 1f, INK);

            drawList(g, rise);
            drawCard(g, now, rise);
            drawFooter(g);
        } finally {
            // The pose is restored even if drawing throws, and alpha is reset for anything drawn
            // outside a frame.
            pose.popMatrix();
            alpha = 1f;
        }
    }

    /** The price with its icon: the left panel's price column and the card's price line share this. */
    private void priceAt(GuiGraphicsExtractor g, MerchantView.RowData r, float rx, float capTop, int size, int rgb) {
        String s = fmt(r.price());
        float x = rx - width(s, size, 2f);
        text(g, s, x, capTop, size, rgb, 2f, 1f, -1);
        // The icon's scale follows the text: full scale for headline-sized prices and the small
        // scale otherwise.
        int k = size == scale ? scale : scaleSmall;
        soulIcon(g, x - 18 * k, capTop + Math.round((10 * size - SOUL_SIZE * k) / 2f), k);
    }

    private void drawList(GuiGraphicsExtractor g, int rise) {
        // The panel texture is cached under its size, so it is painted only once.
        blit(g, "list", LIST_W + "x" + LIST_H,
                () -> QuestUiPaint.paintCard(LIST_W, LIST_H, REIATSU, 0.9f, 6, 0.55f),
                toX(LIST_X), toY(LIST_Y) + rise, scale, 1f);

        // The row strip's left edge and width in frame units, inside the panel.
        int x0 = 33;
        int w = 280;
        int top = LIST_Y + PAD;
        List<MerchantView.RowData> rows = view.rows();
        if (rows.isEmpty()) {
            centred(g, up(tr("merchant.bleachcraft.nothing", "Nothing on sale today")),
                    toX(LIST_X + LIST_W / 2f), toY(LIST_Y + 40) + rise, scaleSmall, SILVER_DIM, 2f, 1f, -1);
            return;
        }

        // Clips rows to the inner list area, shifted by rise just as the panel is.
        g.enableScissor(toX(LIST_X + 4), toY(top) + rise, toX(LIST_X + LIST_W - 4), toY(top + listInner()) + rise);
        try {
            for (int i = 0; i < rows.size(); i++) {
                MerchantView.RowData r = rows.get(i);
                int y = top + i * ROW_H - scroll;
                // Skips rows wholly outside the view, with a 2-unit margin; the scissor trims the
                // partly visible ones.
                if (y + ROW_H < top - 2 || y > top + listInner() + 2) continue;
                boolean sel = i == selected;
                if (sel) {
                    // The select quad's parchment strip, with the accent chevron at its tip.
                    blit(g, "strip", w, () -> QuestUiPaint.paintStrip(w + 3, ROW_H - 2, 3),
                            toX(x0), toY(y) + rise, scale, 1f);
                    // The chevron's unit is half the scale, at least 1, and it is centred on the
                    // strip's height.
                    chevron(g, toX(x0 - 6), toY(y) + Math.round((ROW_H - 2) * scale / 2f) + rise,
                            Math.max(1, Math.round(scale / 2f)), ACCENT);
                }

                MerchantRules.State state = r.stateValue();
                // Sold-out and maxed rows keep their place but read as done: their art dims.
                boolean dim = state == MerchantRules.State.SOLD_OUT || state == MerchantRules.State.MAXED;
                // Two well textures are cached, one in paper tones and one dark, and the selected
                // row picks the paper one.
                blit(g, sel ? "well/paper" : "well/dark", WELL, () -> paintWell(WELL, sel),
                        toX(x0 + 2), toY(y + 2) + rise, scale, 1f);
                icon(g, r, toX(x0 + 2), toY(y + 2) + rise, WELL, 1, dim);

                // Two lines on a 27px row: the name rides top, the buy-limit count below.
                int l1 = toY(y + 5) + rise;
                // The second line sits 15 small-scale units below the first.
                int l2 = toY(y + 5) + 10 * scaleSmall + 5 * scaleSmall + rise;
                // The name fits into the space left of the price.
                int priceW = width(fmt(r.price()), scaleSmall, 2f) + 14 * scaleSmall; // + the icon
                // Picks among four inks depending on whether the row is dimmed and whether it is
                // selected.
                int nameRgb = dim ? (sel ? DIM_ON_PAPER : UNAVAILABLE) : (sel ? INK_ON_PAPER : OFFWHITE);
                // The available width runs from the name's start to the price's start, less a
                // 6-unit gap; upFit fits the name into it.
                text(g, QuestUiPaint.upFit(font, up(name(r)), scaleSmall,
                                toX(x0 + w - 4) - priceW - toX(x0 + WELL + 8) - 6 * scale, 2f),
                        toX(x0 + WELL + 8), l1, scaleSmall, nameRgb, 2f, 1f, -1);
                // The price takes its colour from the verdict: red when it is the gate.
                boolean poor = state == MerchantRules.State.SOULS;
                int priceRgb = poor ? (sel ? RED_DARK : RED)
                        : dim ? (sel ? DIM_ON_PAPER : UNAVAILABLE)
                        : (sel ? INK_ON_PAPER : SILVER);
                priceAt(g, r, toX(x0 + w - 4), l1, scaleSmall, priceRgb);

                // The count line says what state means in numbers and words: what is left when
                // something remains, why it is not when nothing does.
                String sub;
                int subRgb;
                // OK and SOULS fall through to the default, which shows the remaining count out of
                // the maximum.
                switch (state) {
                    case OWNED -> { sub = tr("merchant.bleachcraft.tag.owned", "Owned"); subRgb = sel ? GOLD_DARK : GOLD; }
                    case BOUGHT -> { sub = tr("merchant.bleachcraft.tag.bought", "Bought"); subRgb = sel ? GOLD_DARK : GOLD; }
                    case MAXED -> { sub = tr("merchant.bleachcraft.tag.maxed", "Slots maxed"); subRgb = sel ? RED_DARK : RED; }
                    case SOLD_OUT -> { sub = tr("merchant.bleachcraft.tag.sold_out", "Sold out"); subRgb = sel ? RED_DARK : RED; }
                    default -> {
                        sub = tr("merchant.bleachcraft.left", "%s / %s left", r.remaining(), r.max());
                        subRgb = sel ? LEFT_ON_PAPER : SILVER_DIM;
                    }
                }
                text(g, up(sub), toX(x0 + WELL + 8), l2, scaleSmall, subRgb, 2f, 1f, -1);
                // Account-scoped goods also get a gold tag at the right end of the second line.
                if (r.playerScope()) {
                    right(g, up(tr("merchant.bleachcraft.tag.account", "Account")), toX(x0 + w - 4), l2,
                            scaleSmall, sel ? GOLD_DARK : GOLD, 2f, 1f, -1);
                }
            }
        } finally {
            // Turning the scissor off in finally keeps it from leaking into later drawing.
            g.disableScissor();
        }

        // Scrollbar, only when the rows overflow.
        int ch = contentH();
        int h = listInner();
        if (ch > h) {
            int bx = LIST_X + LIST_W - 8;
            fill(g, toX(bx), toY(top) + rise, toX(bx + 2), toY(top + h) + rise, INK, 0.8f);
            // The thumb's length matches the visible share, at least 12 units. With h 240 and ch
            // 324 it is 240 * 240 / 324 = 177.8.
            float th = Math.max(12f, (float) h * h / ch);
            // The thumb travels h - th as scroll goes from 0 to ch - h. At scroll 84 it sits 62.2
            // units below top.
            float ty = top + (float) scroll / (ch - h) * (h - th);
            fill(g, toX(bx), toY(ty) + rise, toX(bx + 2), toY(ty + th) + rise, SILVER_DIM, 1f);
        }
    }

    private void chevron(GuiGraphicsExtractor g, float x, float cy, int unit, int rgb) {
        // Four columns, each one unit shorter at the top and the bottom, shrinking from 7 units
        // tall to 1, which makes a right-pointing wedge.
        for (int i = 0; i < 4; i++) {
            fill(g, x + i * unit, cy - (3 - i) * unit, x + (i + 1) * unit, cy + (4 - i) * unit, rgb, 1f);
        }
    }

    private void drawCard(GuiGraphicsExtractor g, double now, int rise) {
        blit(g, "card", CARD_W + "x" + CARD_H,
                () -> QuestUiPaint.paintCard(CARD_W, CARD_H, -1, 0.9f, 6, 0.55f),
                toX(CARD_X), toY(CARD_Y) + rise, scale, 1f);

        MerchantView.RowData r = row();
        // Without a selected row, only the empty card is drawn.
        if (r == null) return;
        MerchantRules.State state = r.stateValue();
        int x0 = CARD_X + 12;
        int w = CARD_W - 24;

        blit(g, "well/big", BIG, () -> paintWell(BIG, false), toX(x0), toY(CARD_Y + 12) + rise, scale, 1f);
        // Dimmed under the same rule as the list: when the good is sold out or the slots are
        // maxed.
        icon(g, r, toX(x0), toY(CARD_Y + 12) + rise, BIG, 2,
                state == MerchantRules.State.SOLD_OUT || state == MerchantRules.State.MAXED);

        int nx = x0 + BIG + 10;
        // Measured in screen pixels, because wrap and upFit compare against text widths in pixels.
        int nw = toX(x0 + w) - toX(nx);
        // At most two name lines, 15 units apart. The tag below starts after however many lines
        // were used.
        List<String> nameLines = wrap(up(name(r)), scale, nw, 1f, 2);
        for (int k = 0; k < nameLines.size(); k++) {
            text(g, nameLines.get(k), toX(nx), toY(CARD_Y + 16 + k * 15) + rise, scale, OFFWHITE, 1f, 1f, INK);
        }

        // Scope and once-ness spelled out.
        String tag = r.once()
                ? (r.playerScope()
                ? tr("merchant.bleachcraft.tag.once_account", "Once per account")
                : tr("merchant.bleachcraft.tag.once_character", "Once per character"))
                : (r.playerScope()
                ? tr("merchant.bleachcraft.tag.stock_account", "Stock per account")
                : (r.unique() ? tr("merchant.bleachcraft.tag.one_character", "One per character") : ""));
        // A repeatable, character-scoped, non-unique good gets no tag.
        if (!tag.isEmpty()) {
            text(g, QuestUiPaint.upFit(font, up(tag), scaleSmall, nw, 2f),
                    toX(nx), toY(CARD_Y + 16 + nameLines.size() * 15 + 2) + rise, scaleSmall, GOLD, 2f, 1f, -1);
        }

        // The description starts 66 units into the card, below the 44-unit well that sits 12 units
        // down.
        int y = CARD_Y + 66;
        String line = line(r);
        if (!line.isBlank()) {
            for (String ln : wrap(up(line), scaleSmall, toX(x0 + w) - toX(x0), 2f, 3)) {
                text(g, ln, toX(x0), toY(y) + rise, scaleSmall, SILVER, 2f, 1f, -1);
                // The line advance is converted from small-scale pixels back to frame units and
                // rounded up. With scale 3 and small 2 it is ceil(32 / 3) = 11 units.
                y += (int) Math.ceil((10 * scaleSmall + 6 * scaleSmall) / (double) scale);
            }
        }

        // Stats ledger: label left, value right, over a dotted hairline.
        int[] at = {CARD_Y + 112};
        // A null value makes stat draw the price with its soul icon.
        stat(g, r, at, x0, w, rise, tr("merchant.bleachcraft.stat.price", "Price"), null,
                state == MerchantRules.State.SOULS ? RED : OFFWHITE);
        stat(g, r, at, x0, w, rise, r.once()
                        ? tr("merchant.bleachcraft.stat.left", "Left")
                        : tr("merchant.bleachcraft.stat.left_today", "Left today"),
                state == MerchantRules.State.OWNED ? "-" : (r.remaining() + " / " + r.max()),
                r.remaining() > 0 ? OFFWHITE : RED);
        stat(g, r, at, x0, w, rise, tr("merchant.bleachcraft.stat.held", "You have"),
                fmt(r.held()), OFFWHITE);
        // Only shown when souls are the gate. The value is the price minus the souls currently
        // held.
        if (state == MerchantRules.State.SOULS) {
            stat(g, r, at, x0, w, rise, tr("merchant.bleachcraft.stat.short", "Souls short"),
                    fmt(r.price() - view.souls()), RED);
        }

        // Buy chip, styled by the row's state while no request is pending.
        boolean waiting = r.id().equals(pending);
        String label;
        int ground;
        int rim;
        int ink;
        // While a request for this row is pending, the chip keeps the Buy style whatever the row's
        // state.
        if (waiting || state == MerchantRules.State.OK) {
            label = tr("merchant.bleachcraft.buy", "Buy");
            ground = BLUE_GROUND;
            rim = ACCENT;
            ink = OFFWHITE;
        } else if (state == MerchantRules.State.SOULS) {
            label = tr("merchant.bleachcraft.result.souls", "Not enough souls");
            ground = RED_GROUND;
            rim = RED_DARK;
            ink = RED_BRIGHT;
        } else if (state == MerchantRules.State.SOLD_OUT) {
            label = tr("merchant.bleachcraft.tag.sold_out", "Sold out");
            ground = LIFT;
            rim = UNAVAILABLE;
            ink = SILVER_DIM;
        } else if (state == MerchantRules.State.MAXED) {
            label = tr("merchant.bleachcraft.tag.maxed", "Slots maxed");
            ground = RED_GROUND;
            rim = RED_DARK;
            ink = RED_BRIGHT;
        } else {
            label = state == MerchantRules.State.BOUGHT
                    ? tr("merchant.bleachcraft.tag.bought", "Bought")
                    : tr("merchant.bleachcraft.tag.owned", "Owned");
            ground = GOLD_GROUND;
            rim = GOLD_DARK;
            ink = GOLD_LIGHT;
        }
        // While waiting, the chip and its label drop by one scale, so it reads as pressed.
        int pressed = waiting ? scale : 0;
        // The cache key carries both the ground and the rim, so each colour pair gets its own
        // painted chip.
        blit(g, "buy/" + ground + "/" + rim, BUY_W, () -> QuestUiPaint.paintChip(BUY_W, BUY_H, ground, rim),
                toX(BUY_X), toY(BUY_Y) + rise + pressed, scale, 1f);
        // The waiting dots cycle through one, two and three, six steps per second.
        String s = waiting ? ".".repeat(1 + (int) (Math.floor(now * 6) % 3)) : up(label);
        centred(g, s, toX(BUY_X + BUY_W / 2f), toY(BUY_Y) + Math.round((BUY_H * scale - 10 * scale) / 2f) + rise + pressed,
                scale, ink, 1f, 1f, INK);

        // The verdict message fades out by quarters.
        if (msg != null && !msg.isEmpty()) {
            // The held progress takes four quarter steps. Once the fade reaches 0 the message is
            // no longer drawn, though msg stays set until it is replaced.
            float fade = 1f - held(MenuPaint.progress((float) (now - msgAt), 2.4f, 3.2f), 4);
            if (fade > 0f) {
                centred(g, up(msg), toX(BUY_X + BUY_W / 2f), toY(BUY_Y + 33) + rise, scaleSmall, msgRgb, 2f, fade, INK);
            }
        }
    }

    private void stat(GuiGraphicsExtractor g, MerchantView.RowData r, int[] at, int x0, int w, int rise,
                      String label, String value, int rgb) {
        // Labels are drawn in small caps at the cursor's y. Values are right-aligned to the card's
        // inner edge.
        int y = at[0];
        text(g, up(label), toX(x0), toY(y) + rise, scaleSmall, SILVER_DIM, 2f, 1f, -1);
        if (value == null) {
            priceAt(g, r, toX(x0 + w), toY(y) + rise, scaleSmall, rgb);
        } else {
            right(g, value, toX(x0 + w), toY(y) + rise, scaleSmall, rgb, 2f, 1f, -1);
        }
        // A dotted hairline, one pixel on and one off in frame units, 11 units below the row's
        // top.
        for (int x = x0; x < x0 + w; x += 2) {
            fill(g, toX(x), toY(y + 11) + rise, toX(x + 1), toY(y + 12) + rise, LIFT, 1f);
        }
        // Moves the shared cursor to the next ledger row.
        at[0] = y + 17;
    }

    /**
     * keys are drawn as caps before the label. opacity dims hints whose action is not available.
     */
    private record Hint(String[] keys, String label, float opacity) {
    }

    private void drawFooter(GuiGraphicsExtractor g) {
        int fy = toY(344);
        MerchantView.RowData r = row();
        // The Buy hints dim whenever the selected good cannot be bought.
        boolean can = r != null && r.stateValue() == MerchantRules.State.OK;
        List<Hint> hints = new ArrayList<>();
        hints.add(new Hint(new String[]{"W", "S"}, tr("merchant.bleachcraft.hint.select", "Select"), 1f));
        hints.add(new Hint(new String[]{"Enter"}, tr("merchant.bleachcraft.hint.buy", "Buy"), can ? 1f : 0.35f));
        if (r != null && multi(r)) {
            hints.add(new Hint(new String[]{"Shift", "Enter"}, tr("merchant.bleachcraft.hint.buy_ten", "Buy 10"), can ? 1f : 0.35f));
        }
        hints.add(new Hint(new String[]{"Esc"}, tr("merchant.bleachcraft.hint.leave", "Leave"), 1f));

        int x = toX(CARD_X + CARD_W);
        // Laid out right to left from the card's right edge: each hint's label first, then its
        // keys further left, with 4 small units between caps and 14 between hints. The last hint
        // therefore ends flush with the edge.
        for (int k = hints.size() - 1; k >= 0; k--) {
            Hint h = hints.get(k);
            String label = up(h.label());
            x -= width(label, scaleSmall, 2f);
            text(g, label, x, fy - Math.round(10 * scaleSmall / 2f), scaleSmall, OFFWHITE, 2f, h.opacity(), -1);
            for (int j = h.keys().length - 1; j >= 0; j--) {
                x -= keyCapWidth(h.keys()[j]) + 4 * scaleSmall;
                keyCap(g, h.keys()[j], x, fy, h.opacity());
            }
            x -= 14 * scaleSmall;
        }
    }

    private int keyCapWidth(String key) {
        // Caps are at least a 14-unit square. Longer key names get their text width plus 6 small
        // units.
        return Math.max(14 * scaleSmall, width(up(key), scaleTiny, 1f) + 6 * scaleSmall);
    }

    private void keyCap(GuiGraphicsExtractor g, String key, int l, int cy, float opacity) {
        int w = keyCapWidth(key);
        int h = 14 * scaleSmall;
        int top = Math.round(cy - h / 2f);
        float fa = 0.7f * opacity;
        // The outline is drawn as four bars, scaleSmall thick. The side bars stop short of the top
        // and bottom bars, so translucent corners are not filled twice.
        fill(g, l, top, l + w, top + scaleSmall, OFFWHITE, fa);
        fill(g, l, top + h - scaleSmall, l + w, top + h, OFFWHITE, fa);
        fill(g, l, top + scaleSmall, l + scaleSmall, top + h - scaleSmall, OFFWHITE, fa);
        fill(g, l + w - scaleSmall, top + scaleSmall, l + w, top + h - scaleSmall, OFFWHITE, fa);
        centred(g, up(key), l + w / 2f, Math.round(cy - 10 * scaleTiny / 2f), scaleTiny, OFFWHITE, 1f, opacity, -1);
    }

    // ---------------------------------------------------------------------- input

    /** GUI coordinates to the 640x360 frame. */
    private float[] toFrame(double guiX, double guiY) {
        MenuMetrics m = MenuMetrics.of(minecraft);
        // Recomputes the layout, so hit tests use the current window size even before a frame has
        // been drawn.
        layout(m);
        // m.real turns GUI coordinates into real pixels before the frame offset and scale are
        // removed.
        return new float[]{(m.real(guiX) - originX) / scale, (m.real(guiY) - originY) / scale};
    }

    private int rowAt(float fx, float fy) {
        // The same bounds as the list's scissor, so only visible rows can be hit.
        if (fx < LIST_X + 4 || fx > LIST_X + LIST_W - 4
                || fy < LIST_Y + PAD || fy > LIST_Y + PAD + listInner()) {
            return -1;
        }
        // For example, fy 100 with scroll 30 gives (100 - 79 + 30) / 27 = 1.89, which floors to
        // row 1. Points below the last row return -1.
        int i = (int) Math.floor((fy - LIST_Y - PAD + scroll) / ROW_H);
        return i < view.rows().size() ? i : -1;
    }

    private static boolean onBuyChip(float fx, float fy) {
        // Edges are inclusive. It tests the chip's settled position, without the rise or pressed
        // offsets.
        return fx >= BUY_X && fx <= BUY_X + BUY_W && fy >= BUY_Y && fy <= BUY_Y + BUY_H;
    }

    @SuppressWarnings("null")
    @Override
    public void mouseMoved(double x, double y) {
        float[] f = toFrame(x, y);
        // Hovering over a row selects it.
        int i = rowAt(f[0], f[1]);
        if (i >= 0) select(i);
    }

    @SuppressWarnings("null")
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks with other buttons are consumed but do nothing.
        if (event.button() != 0) return true;
        float[] f = toFrame(event.x(), event.y());
        int i = rowAt(f[0], f[1]);
        // Clicking a row only selects it; buying needs the chip or a key.
        if (i >= 0) {
            select(i);
            return true;
        }
        // A shift-click on the chip buys ten of a repeatable good.
        if (onBuyChip(f[0], f[1])) buy(event.hasShiftDown());
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Moves one row per notch. A positive scrollY reduces the offset, so wheeling up moves
        // towards the top. The selection does not move, so the selected row can scroll out of
        // view.
        if (scrollY == 0) return false;
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(scrollY) * ROW_H,
                Math.max(0, contentH() - listInner())));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        switch (event.key()) {
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> step(-1);
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> step(1);
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE ->
                    buy(event.hasShiftDown());
            // Esc closes the screen, and removed then sends the leave request.
            case GLFW.GLFW_KEY_ESCAPE -> onClose();
            // Any other key is reported as not handled.
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void removed() {
        // Closing by any path tells the server once.
        if (!left) {
            left = true;
            // The leave request reuses the buy payload with an empty slot, a zero price and a zero
            // quantity.
            ClientPacketDistributor.sendToServer(
                    new MerchantBuyPayload(view.entityId(), view.merchantId(), "", 0, 0));
        }
        // Frees this screen's painted textures.
        tex.close();
        super.removed();
    }
}

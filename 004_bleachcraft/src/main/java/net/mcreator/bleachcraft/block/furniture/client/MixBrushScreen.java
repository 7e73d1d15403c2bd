/*
 * A client screen, opened only while a Mix Brush is held, that edits the brush's radius, shape and
 * paint mode and shows the share of each stack in the hotbar mix. It keeps a local Settings value
 * that is replaced on every change and also sent through ArchitectPayload under "mix" with the
 * field name and an int. Rendering reads that local copy every frame, so a change shows at once. A
 * left click on the slider sets the dragging flag, drag events keep updating the radius while it
 * is set, and any release clears it.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import java.util.List;

import net.mcreator.bleachcraft.block.furniture.ArchitectPayload;
import net.mcreator.bleachcraft.block.furniture.MixBrushItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * The Mix Brush -- radius, shape, paint mode, and a read-out of the hotbar mix
 * it paints with. The item is looked up from the player's hand when opening.
 */
public final class MixBrushScreen extends Screen {

    private static final int W = 232;
    private static final int H = 196;

    /**
     * Never mutated in place: each change builds a new Settings from the old fields plus the
     * changed one.
     */
    private MixBrushItem.Settings settings;
    /**
     * Set by a left click on the slider and cleared on any release, so the radius keeps following
     * the pointer even after it leaves the slider's 20-pixel band.
     */
    private boolean dragging;
    /**
     * Top-left corner of the window, set in init; every control position below is an offset from
     * it.
     */
    private int x;
    private int y;

    /**
     * Each section header is drawn 12 pixels above the Y offset of its controls.
     */
    private static final int SLIDER_X = 10;
    private static final int SLIDER_Y = 32;
    private static final int SLIDER_W = 212;
    private static final int TABS_Y = 70;
    private static final int MODE_Y = 102;
    private static final int MIX_Y = 134;
    private static final int HELP_Y = 166;

    private MixBrushScreen(final MixBrushItem.Settings settings) {
        super(Component.literal("Mix Brush"));
        this.settings = settings;
    }

    /** Open the screen, or do nothing if the player is not holding a Mix Brush. */
    public static void open() {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // The main hand is checked first, so when both hands hold a Mix Brush the main-hand
        // stack's settings are used.
        final InteractionHand hand = mc.player.getMainHandItem().getItem() instanceof MixBrushItem ? InteractionHand.MAIN_HAND
                : mc.player.getOffhandItem().getItem() instanceof MixBrushItem ? InteractionHand.OFF_HAND : null;
        if (hand == null) return;
        mc.gui.setScreen(new MixBrushScreen(MixBrushItem.settings(mc.player.getItemInHand(hand))));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // Centres the window; an odd leftover pixel goes to the right or bottom margin.
        this.x = (this.width - W) / 2;
        this.y = (this.height - H) / 2;
    }

    private int tabW() {
        return 68;
    }

    private int modeW() {
        return 104;
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
            final float partial) {
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
            final float partial) {
        BcUi.window(g, this.x, this.y, this.x + W, this.y + H);
        BcUi.masthead(g, this.font, this.title, this.x + 8, this.y + 4, W - 16);

        BcUi.section(g, this.font, "Radius", this.x + SLIDER_X, this.y + SLIDER_Y - 12, SLIDER_W);
        final boolean overSlider = BcUi.in(mouseX, mouseY, this.x + SLIDER_X, this.y + SLIDER_Y, SLIDER_W, 20);
        // The fill fraction maps radius 1..8 onto 0..1: radius 1 gives 0, radius 8 gives 1, radius
        // 4 gives 3/7, about 0.43.
        BcUi.slider(g, this.font, this.x + SLIDER_X, this.y + SLIDER_Y, SLIDER_W,
                "Blocks from the centre", String.valueOf(this.settings.radius()),
                (this.settings.radius() - 1) / 7f, overSlider || this.dragging);

        BcUi.section(g, this.font, "Shape", this.x + SLIDER_X, this.y + TABS_Y - 12, SLIDER_W);
        for (MixBrushItem.Shape s : MixBrushItem.Shape.values()) {
            // Tabs are placed by ordinal at a pitch of 72 (68 wide plus a 4-pixel gap), so ordinal
            // 2 starts 144 pixels right of the slider's left edge.
            final int bx = this.x + SLIDER_X + s.ordinal() * (tabW() + 4);
            BcUi.tab(g, this.font, bx, this.y + TABS_Y, tabW(), 14, s.label,
                    BcUi.State.of(this.settings.shape() == s,
                            BcUi.in(mouseX, mouseY, bx, this.y + TABS_Y, tabW(), 14), true));
        }

        BcUi.section(g, this.font, "Paint", this.x + SLIDER_X, this.y + MODE_Y - 12, SLIDER_W);
        // Two buttons, 104 + 4 + 104 = 212 pixels, the slider's width: index 0 means replace is
        // true, index 1 means fill.
        for (int i = 0; i < 2; i++) {
            final int bx = this.x + SLIDER_X + i * (modeW() + 4);
            BcUi.button(g, this.font, bx, this.y + MODE_Y, modeW(), 14,
                    i == 0 ? "Replace blocks" : "Fill the air",
                    BcUi.State.of(this.settings.replace() == (i == 0),
                            BcUi.in(mouseX, mouseY, bx, this.y + MODE_Y, modeW(), 14), true));
        }

        BcUi.section(g, this.font, "Mix (the hotbar)", this.x + SLIDER_X, this.y + MIX_Y - 12, SLIDER_W);
        // With no player the mix is empty, and only the "No blocks" message is drawn.
        final List<ItemStack> mix = this.minecraft.player == null ? List.of() : MixBrushItem.mix(this.minecraft.player);
        int total = 0;
        // The summed count is the denominator for every percentage below.
        for (ItemStack s : mix) total += s.getCount();
        if (mix.isEmpty()) {
            g.text(this.font, Component.literal("No blocks on the hotbar"), this.x + SLIDER_X + 2, this.y + MIX_Y + 5,
                    -10854034, false);
        }
        // With an empty mix this loop does not run, so the division by a zero total is never
        // reached.
        for (int i = 0; i < mix.size(); i++) {
            final ItemStack s = mix.get(i);
            final int ix = this.x + SLIDER_X + i * 27;
            BcUi.well(g, ix, this.y + MIX_Y, ix + 24, this.y + MIX_Y + 20);
            g.item(s, ix + 4, this.y + MIX_Y + 2);
            // Counts 3 and 1 give a total of 4 and read 75% and 25%. Rounding means the figures
            // need not add to 100: three equal stacks each read 33%.
            final String share = Math.round(100f * s.getCount() / total) + "%";
            // Centres the percentage under the 24-pixel well, whose middle is ix + 12.
            g.text(this.font, Component.literal(share), ix + 12 - this.font.width(share) / 2, this.y + MIX_Y + 22,
                    -4735287, false);
        }

        final String help = overSlider
                ? "How far the brush reaches from the block you click."
                : "Right-click a block to paint. Replace repaints solid blocks; fill paints the air in front of the"
                        + " face. Each block's count on the hotbar is its share. Undo with [.";
        BcUi.help(g, this.font, help, this.x + 6, this.y + HELP_Y, this.x + W - 6, this.y + H - 6);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        final double mx = event.x(), my = event.y();
        // Only the left button drives the controls; other buttons go straight to the default
        // handling.
        if (event.button() != 0) return super.mouseClicked(event, doubleClick);

        if (BcUi.in(mx, my, this.x + SLIDER_X, this.y + SLIDER_Y, SLIDER_W, 20)) {
            this.dragging = true;
            // Applied on the press itself, so a click with no drag still sets the radius.
            slide(mx);
            return true;
        }
        for (MixBrushItem.Shape s : MixBrushItem.Shape.values()) {
            if (BcUi.in(mx, my, this.x + SLIDER_X + s.ordinal() * (tabW() + 4), this.y + TABS_Y, tabW(), 14)) {
                // The local copy changes before the send, so the next frame shows the new tab
                // selected.
                this.settings = new MixBrushItem.Settings(this.settings.radius(), s, this.settings.replace());
                ArchitectPayload.send("mix", "shape", s.ordinal());
                return true;
            }
        }
        for (int i = 0; i < 2; i++) {
            if (BcUi.in(mx, my, this.x + SLIDER_X + i * (modeW() + 4), this.y + MODE_Y, modeW(), 14)) {
                this.settings = new MixBrushItem.Settings(this.settings.radius(), this.settings.shape(), i == 0);
                // The mode goes out as 1 for replace and 0 for fill.
                ArchitectPayload.send("mix", "replace", i == 0 ? 1 : 0);
                return true;
            }
        }
        // A left click that hits no control falls through to the default handling.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        // Only the horizontal position matters while dragging, so vertical movement off the slider
        // does not stop it.
        if (this.dragging) {
            slide(event.x());
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        // Cleared on a release of any button.
        this.dragging = false;
        return super.mouseReleased(event);
    }

    /** Snap the slider to a whole-block radius in {@code 1..8}. */
    private void slide(final double mx) {
        // The slider fraction is scaled to 0..7, rounded and shifted to 1..8. A fraction of 0.5
        // gives round(3.5) = 4, so the radius is 5.
        final int r = 1 + Math.round(BcUi.sliderValue(mx, this.x + SLIDER_X, SLIDER_W) * 7f);
        // Drag events that stay on the same whole step change nothing and send no payload.
        if (r == this.settings.radius()) return;
        this.settings = new MixBrushItem.Settings(r, this.settings.shape(), this.settings.replace());
        ArchitectPayload.send("mix", "radius", r);
    }
}

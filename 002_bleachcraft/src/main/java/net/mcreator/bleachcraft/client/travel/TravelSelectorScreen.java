package net.mcreator.bleachcraft.client.travel;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.network.TravelChoicePayload;
import net.mcreator.bleachcraft.network.TravelSelectorOpenPayload;
import net.mcreator.bleachcraft.portal.SilbernPlaces;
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

/**
 * TRAVEL SELECTOR — the full-screen dimension picker.
 *
 * <p>Input only moves a selection proposal — the commit is a tiny payload
 * and the server is the sole authority.
 */
public final class TravelSelectorScreen extends Screen {

    private static final long EPOCH = System.nanoTime();
    private static final int CAP_TOP = 2;
    private static final int CAP_H = 10;
    private static final double CHOSEN_CLOSE = 0.42;
    private static final double SHAKE_TIME = 0.36;

    private final int token;
    private final int portal;
    private final List<TravelPie.Segment> segments = new ArrayList<>();
    /**
     * Bonfire labels, parallel to {@link #segments}; empty = the row has
     * no bonfire.
     */
    private final List<String> bonfires = new ArrayList<>();
    /**
     * Screen-pixel box of each row's bonfire line, for direct mouse travel.
     */
    private final int[][] bonfireBox = new int[4][];

    private final TravelTextures textures = new TravelTextures("selector");
    private final double openedAt = now();
    private int selected;
    private boolean answered;
    private double chosenAt = -1.0;
    private double shakeAt = -1.0;
    private int shaken = -1;
    /**
     * Wheel anchor + texel — recomputed every frame so resizes keep it true.
     */
    private int cx;
    private int cy;
    private int wheelTexel = 1;

    /**
     * The portal's places bits (one per open place, plus an "offered" flag),
     * and the local mode flag.
     */
    private final int places;
    private boolean placesMode;
    private int placeSel;
    /**
     * Screen-pixel rows of the places list, for direct mouse travel.
     */
    private int[] rowTop = new int[0];
    private int rowH;
    private int rowL;
    private int rowR;

    public TravelSelectorScreen(TravelSelectorOpenPayload open) {
        super(Component.translatableWithFallback("gui.bleachcraft.travel.title", "Travel"));
        this.token = open.token();
        // Clamped to 0..2 so out-of-range values from the payload stay in range.
        this.portal = Math.max(0, Math.min(2, open.portal()));
        this.places = open.places();
        for (TravelSelectorOpenPayload.Segment s : open.segments()) {
            TravelPie.Seg seg = TravelPie.Seg.byId(s.id());
            if (seg == null) {
                continue; // unknown id — skip, never guess
            }
            // The state code 2 maps to HERE and 1 to LOCKED; any other value is treated as OPEN.
            TravelPie.State state = s.state() == 2 ? TravelPie.State.HERE
                    : s.state() == 1 ? TravelPie.State.LOCKED : TravelPie.State.OPEN;
            // The requirement text is resolved only when a key is sent; needText is the fallback
            // when the key has no translation.
            String need = s.needKey().isEmpty() ? ""
                    : Component.translatableWithFallback(s.needKey(), s.needText()).getString();
            segments.add(new TravelPie.Segment(seg, state, need));
            // Added only after the id check, so bonfires stays index-aligned with segments.
            bonfires.add(s.bonfire().toUpperCase(Locale.ROOT));
        }
        // Start on the first OPEN row, else the first row that isn't HERE.
        int first = -1;
        for (int i = 0; i < segments.size(); i++) {
            if (segments.get(i).state() == TravelPie.State.OPEN) {
                first = i;
                break;
            }
        }
        if (first < 0) {
            for (int i = 0; i < segments.size(); i++) {
                if (segments.get(i).state() != TravelPie.State.HERE) {
                    first = i;
                    break;
                }
            }
        }
        // With no segments, or only HERE rows, first stays -1 and selection falls back to row 0;
        // selectedId and hasBonfire bounds-check it for the empty case.
        this.selected = Math.max(0, first);
    }

    /**
     * One monotonic clock for every time-based animation on this screen.
     */
    private static double now() {
        // Seconds since this class loaded. nanoTime is monotonic, so wall-clock changes don't
        // disturb the animations.
        return (System.nanoTime() - EPOCH) / 1e9;
    }

    public int token() {
        return token;
    }

    /**
     * Id of the currently selected segment, or empty if none.
     */
    public String selectedId() {
        return selected >= 0 && selected < segments.size() ? segments.get(selected).seg().id : "";
    }

    // ------------------------------------------------------------ bonfires

    /**
     * Row {@code i} has a lit bonfire to break through there.
     */
    private boolean hasBonfire(int i) {
        return i >= 0 && i < bonfires.size() && !bonfires.get(i).isEmpty();
    }

    // ------------------------------------------------------------ chrome

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // Invalidate the cached glyph advances — init also runs on resize.
        CharacterSelectType.invalidateAdvances();
    }

    @Override
    public void removed() {
        textures.close();
        // Because answer is one-shot, this "no" is dropped whenever a choice or a cancel has
        // already answered.
        answer(""); // closed without choosing = "no"
        super.removed();
    }

    @Override
    public void onClose() {
        answer("");
        super.onClose();
    }

    /**
     * Sets answered before sending, so each screen sends at most one TravelChoicePayload; if the
     * connection is already gone, nothing is sent and later calls still return early.
     */
    private void answer(String dimension) {
        if (answered) {
            return;
        }
        answered = true;
        // The connection may already be gone on a disconnect-driven close.
        if (Minecraft.getInstance().getConnection() != null) {
            ClientPacketDistributor.sendToServer(new TravelChoicePayload(token, dimension));
        }
    }

    private static void sound(float pitch, float volume) {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch, volume));
    }

    private void select(int i) {
        // Locked rows can be proposed (they show their requirement) — the
        // server decides.
        if (chosenAt >= 0 || i < 0 || i >= segments.size() || i == selected) {
            return;
        }
        // HERE rows are skipped as targets unless a bonfire is lit there, so the wheel can still
        // reach that row's bonfire.
        if (segments.get(i).state() == TravelPie.State.HERE && !hasBonfire(i)) {
            return; // "You are here" with nothing to break — not a target
        }
        selected = i;
        sound(1.6F, 0.25F);
    }

    private void choose() {
        if (chosenAt >= 0 || selected < 0 || selected >= segments.size()) {
            return;
        }
        TravelPie.Segment s = segments.get(selected);
        // A locked row only shakes and thuds; chosenAt stays unset, so the player can still pick
        // another row with the same token.
        if (s.state() == TravelPie.State.LOCKED) {
            // Refuse out loud: dull thud + shake, token stays alive.
            shaken = selected;
            shakeAt = now();
            sound(0.6F, 0.4F);
            return;
        }
        // A HERE row can be selected when it has a bonfire, but only F (chooseBonfire) commits it;
        // Enter does nothing.
        if (s.state() != TravelPie.State.OPEN) {
            return; // HERE — not a target
        }
        chosenAt = now();
        sound(1.15F, 0.4F);
        answer(s.seg().id);
    }

    /**
     * BREAK (F) — commit travel to the SELECTED row's lit bonfire instead
     * of the plain dimension, as long as a bonfire is lit there.
     */
    private void chooseBonfire() {
        if (chosenAt >= 0) {
            return;
        }
        if (!hasBonfire(selected)) {
            shaken = selected; // nothing lit there — refuse with a shake
            shakeAt = now();
            sound(0.6F, 0.4F);
            return;
        }
        chosenAt = now();
        sound(1.15F, 0.4F);
        // Answer format is "bonfire:" plus the segment id; a plain choice sends the bare id.
        answer("bonfire:" + segments.get(selected).seg().id);
    }

    // ------------------------------------------------------------ places

    /**
     * The places list is reachable from this portal.
     */
    private boolean placesOffered() {
        // Bit 30 is the "offered" flag, kept apart from the per-place bits.
        return (places & 0x40000000) != 0;
    }

    private boolean placeOpen(int i) {
        // Place i is open when bit i is set, with i being the index into
        // SilbernPlaces.Place.values().
        return (places & (1 << i)) != 0;
    }

    private void selectPlace(int i) {
        int n = SilbernPlaces.Place.values().length;
        // There is no wrap-around: W at the first row or S at the last is ignored.
        if (chosenAt >= 0 || i < 0 || i >= n || i == placeSel) {
            return;
        }
        placeSel = i;
        sound(1.6F, 0.25F);
    }

    private void choosePlace() {
        if (chosenAt >= 0) {
            return;
        }
        if (!placeOpen(placeSel)) {
            shaken = placeSel;
            shakeAt = now();
            sound(0.6F, 0.4F);
            return;
        }
        chosenAt = now();
        sound(1.15F, 0.4F);
        // Answer format is "silbern:" plus the place id.
        answer("silbern:" + SilbernPlaces.Place.values()[placeSel].id);
    }

    /**
     * ESC/right-click backs out of the places list first, the screen second.
     */
    private void cancel() {
        if (placesMode) {
            placesMode = false;
            sound(1.3F, 0.25F);
            return;
        }
        answer(""); // closed without choosing = "no"
        // Answering before the screen is cleared means the answer("") that follows in removed()
        // returns early.
        Minecraft.getInstance().gui.setScreen(null);
    }

    // ------------------------------------------------------------ input

    @Override
    public boolean keyPressed(KeyEvent input) {
        // TAB toggles the places list — TAB again, ESC or back returns to the wheel.
        if (input.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_TAB && placesOffered() && chosenAt < 0) {
            placesMode = !placesMode;
            sound(1.3F, 0.25F);
            return true;
        }
        if (placesMode) {
            switch (input.key()) {
                case org.lwjgl.glfw.GLFW.GLFW_KEY_W, org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> selectPlace(placeSel - 1);
                case org.lwjgl.glfw.GLFW.GLFW_KEY_S, org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> selectPlace(placeSel + 1);
                case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER,
                     org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE -> choosePlace();
                case org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE, org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE -> cancel();
                default -> {
                    return super.keyPressed(input);
                }
            }
            return true;
        }
        switch (input.key()) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_W, org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> select(TravelPie.direction(0, -1));
            case org.lwjgl.glfw.GLFW.GLFW_KEY_S, org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> select(TravelPie.direction(0, 1));
            case org.lwjgl.glfw.GLFW.GLFW_KEY_A, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> select(TravelPie.direction(-1, 0));
            case org.lwjgl.glfw.GLFW.GLFW_KEY_D, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> select(TravelPie.direction(1, 0));
            case org.lwjgl.glfw.GLFW.GLFW_KEY_F -> chooseBonfire();
            case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER,
                 org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE -> choose();
            case org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE, org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE -> cancel();
            default -> {
                return super.keyPressed(input);
            }
        }
        return true;
    }

    /**
     * Row index whose bonfire line is under a gui-scale position.
     */
    private int bonfireAtGui(double guiX, double guiY) {
        // Mouse positions arrive in GUI units, but the hit boxes are stored in window pixels, so
        // the position is scaled up first.
        double gui = Minecraft.getInstance().getWindow().getGuiScale();
        double x = guiX * gui;
        double y = guiY * gui;
        // The boxes come from the last rendered frame; null means that row showed no bonfire line.
        for (int i = 0; i < bonfireBox.length; i++) {
            int[] b = bonfireBox[i];
            if (b != null && x >= b[0] && y >= b[1] && x <= b[2] && y <= b[3]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Places-list row under a gui-scale position.
     */
    private int rowAtGui(double guiX, double guiY) {
        double gui = Minecraft.getInstance().getWindow().getGuiScale();
        double x = guiX * gui;
        double y = guiY * gui;
        if (x < rowL || x > rowR) {
            return -1;
        }
        for (int i = 0; i < rowTop.length; i++) {
            // The range is half-open, so a pixel on the boundary between two rows belongs to the
            // lower one.
            if (y >= rowTop[i] && y < rowTop[i] + rowH) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Wheel segment under a gui-scale position.
     */
    private int segmentAtGui(double guiX, double guiY) {
        double gui = Minecraft.getInstance().getWindow().getGuiScale();
        // Converts to wheel texels relative to the wheel centre, matching how the wheel is drawn
        // at wheelTexel scale.
        return TravelPie.segmentAt((guiX * gui - cx) / wheelTexel, (guiY * gui - cy) / wheelTexel);
    }

    @Override
    public void mouseMoved(double x, double y) {
        if (placesMode) {
            int r = rowAtGui(x, y);
            if (r >= 0) {
                selectPlace(r);
            }
            return;
        }
        // A row's bonfire line picks that row too, not just the wheel.
        int b = bonfireAtGui(x, y);
        // A bonfire line sits over the wheel area, so its box takes priority over the wheel
        // segment.
        int i = b >= 0 ? b : segmentAtGui(x, y);
        if (i >= 0) {
            select(i);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        // Button 1 is the right mouse button.
        if (click.button() == 1) { // right-click backs out
            cancel();
            return true;
        }
        if (placesMode) {
            int r = rowAtGui(click.x(), click.y());
            if (r >= 0) {
                selectPlace(r);
                choosePlace();
            }
            return true;
        }
        int b = bonfireAtGui(click.x(), click.y());
        if (b >= 0) { // click the word, commit the bonfire
            select(b);
            chooseBonfire();
            return true;
        }
        int i = segmentAtGui(click.x(), click.y());
        // HERE rows are not committed by a click; their bonfire is reached through its own line
        // instead.
        if (i >= 0 && i < segments.size() && segments.get(i).state() != TravelPie.State.HERE) {
            select(i); // a click both selects and commits
            choose();
        }
        // Every click is consumed, so nothing behind the picker reacts.
        return true;
    }

    // ------------------------------------------------------------ render

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // No background blur: the picker dims the world itself.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        Minecraft mc = Minecraft.getInstance();
        double t = now();
        // Closes the screen once CHOSEN_CLOSE (0.42 s) has passed after the commit; the answer was
        // already sent in choose.
        if (chosenAt >= 0 && t - chosenAt > CHOSEN_CLOSE) {
            // Safety net: close ourselves once the commit beat has played.
            mc.gui.setScreen(null);
            return;
        }

        Window w = mc.getWindow();
        float gui = w.getGuiScale();
        int W = w.getWidth();
        int H = w.getHeight();
        // Texel sizes scale with the window height: t1 is the upscale step,
        // t2/t3 are the two chrome tiers.
        int t1 = Math.max(1, Math.round(H / 360.0F));
        int t2 = Math.max(1, Math.round(H / 540.0F)); // 1080 px tall => 2
        int t3 = Math.max(1, Math.round(H / 1080.0F)); // the small tier
        // The wheel is 236 texels across (anchored 118 texels from the centre) and may fill at
        // most 66% of the height. At 1080: floor(712.8 / 236) = 3, capped by t1 = 3.
        wheelTexel = Math.max(1, Math.min(t1, (int) Math.floor(H * 0.66 / 236.0)));
        cx = W / 2;
        cy = Math.round(H * 0.5F);

        Font font = mc.font;
        // The whole composition opens lowered and half-faded, and settles
        // in three steps over 180ms.
        double age = t - openedAt;
        // Lift in t1 texels: 8, then 4, then 1, then 0, in 60 ms steps.
        int rise = (age < 0.06 ? 8 : age < 0.12 ? 4 : age < 0.18 ? 1 : 0) * t1;
        float alpha = age < 0.06 ? 0.5F : 1.0F;

        // Undo the GUI scale so every coordinate below is a window pixel.
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        try {
            pose.scale(1.0F / gui, 1.0F / gui);
            // The world, dimmed uniformly.
            g.fill(0, 0, W, H, 0x8C06070A);

            if (placesMode) {
                drawPlaces(g, font, W, H, t1, t2, t3, alpha, t);
            } else {
                // ---------- wheel (or its refusal shake) ----------
                int shake = shaken >= 0 && t - shakeAt < SHAKE_TIME
                        ? (new int[]{2, -2, 2, -1, 1, 0})[(int) Math.floor((t - shakeAt) / SHAKE_TIME * 6.0)] : 0;
                // The wheel texture is keyed on selection, an 8 Hz tick and
                // the shake offset.
                String key = selected + "|" + (int) Math.floor(t * 8.0) + "|" + shake;
                // This is an effectively final copy that the repaint lambda can capture.
                int sel = selected;
                textures.draw(g, "wheel", key,
                        () -> TravelPie.paintWheel(segments, sel, shake, t, TravelTextures::emblem),
                        cx - 118.0F * wheelTexel, cy - 118.0F * wheelTexel + rise,
                        wheelTexel, alpha);

                // ---------- four labels ----------
                for (int i = 0; i < segments.size() && i < 4; i++) {
                    TravelPie.Segment s = segments.get(i);
                    boolean isSel = i == selected;
                    double a = TravelPie.ANGLE[i];
                    // The selected label sits 4 wheel texels farther out.
                    double rr = (102 + (isSel ? 4 : 0)) * wheelTexel;
                    double ax = cx + Math.cos(a) * rr;
                    double ay = cy + rise + Math.sin(a) * rr;

                    String name = Component
                            .translatableWithFallback("dimension.bleachcraft." + s.seg().id, defaultName(s.seg()))
                            .getString().toUpperCase(Locale.ROOT);
                    int nameRgb = isSel ? 15659509
                            : s.state() == TravelPie.State.LOCKED ? 9147296 : 12041929;
                    String sub = s.state() == TravelPie.State.LOCKED
                            ? s.need().toUpperCase(Locale.ROOT)
                            : s.state() == TravelPie.State.HERE
                            ? Component.translatableWithFallback("gui.bleachcraft.travel.here", "YOU ARE HERE").getString()
                            : "";
                    int subRgb = s.state() == TravelPie.State.LOCKED ? 15220276 : 8428799;
                    // The bonfire line (F), under the dimension's name.
                    String bonfire = hasBonfire(i) ? bonfires.get(i) : "";

                    // Labels hang AWAY from the center (top stacked above its
                    // point, bottom below, sides pushed outward) so the
                    // backings never cover the wheel.
                    int nameW = CharacterSelectType.width(font, name, t2, 2 * t2);
                    int subW = sub.isEmpty() ? 0
                            : CharacterSelectType.width(font, sub, t3, 2 * t3);
                    int bonfireW = bonfire.isEmpty() ? 0
                            : CharacterSelectType.width(font, bonfire, t3, 2 * t3);
                    int widest = Math.max(Math.max(nameW, subW), bonfireW);
                    int labelH = CAP_H * t2
                            + (sub.isEmpty() ? 0 : 5 * t3 + CAP_H * t3)
                            + (bonfire.isEmpty() ? 0 : 5 * t3 + CAP_H * t3);
                    double x0;
                    double y0;
                    if (i == 0) { // top: stacked above its point
                        x0 = ax;
                        y0 = ay - labelH;
                    } else if (i == 2) { // bottom: below its point
                        x0 = ax;
                        y0 = ay;
                    } else { // sides: pushed outward from their point
                        // The name is drawn centred on x0, so this puts the block's near edge on
                        // the anchor point: row 1 extends toward +x, row 3 toward -x.
                        x0 = i == 1 ? ax + widest / 2.0 : ax - widest / 2.0;
                        y0 = ay - labelH / 2.0;
                    }
                    // The band hugs the label block with some breathing room.
                    int bc = (int) Math.ceil((widest + 28.0 * t2) / (double) t1);
                    int br = (int) Math.ceil((labelH + 14.0 * t2) / (double) t1);
                    // The texture is cached per row and keyed by size, so it is rebuilt only when
                    // the label block changes size.
                    textures.draw(g, "band" + i, bc + "x" + br,
                            () -> TravelPie.band(bc, br, 190),
                            (float) (x0 - bc * t1 / 2.0), (float) (y0 + labelH / 2.0 - br * t1 / 2.0), t1, alpha);

                    text(g, font, name, (float) x0, (float) y0, t2, 2, nameRgb, true, 0,
                            alpha);
                    if (!sub.isEmpty()) {
                        text(g, font, sub, (float) x0, (float) (y0 + CAP_H * t2 + 5 * t3),
                                t3, 2, subRgb, true, 0, alpha);
                    }
                    // Cleared every frame so a row whose bonfire goes out also loses its clickable
                    // box.
                    bonfireBox[i] = null;
                    if (!bonfire.isEmpty()) {
                        // The bonfire line is always the last line of the label block.
                        float line = (float) (y0 + labelH - CAP_H * t3);
                        text(g, font, bonfire, (float) x0, line, t3, 2,
                                isSel ? 8428799 : 9147296, true, 0, alpha);
                        // Pad the hit box around the bonfire line.
                        bonfireBox[i] = new int[]{
                                (int) Math.round(x0 - bonfireW / 2.0) - 4 * t3,
                                Math.round(line) - CAP_TOP * t3,
                                (int) Math.round(x0 + bonfireW / 2.0) + 4 * t3,
                                Math.round(line + CAP_H * t3) + CAP_TOP * t3};
                    }

                    if (isSel) { // solid diamond marks the selection
                        diamond(g, (int) Math.round(x0 - widest / 2.0 - 8 * t2),
                                (int) Math.round(y0 + CAP_H * t2 / 2.0), 2 * t2, 2839280, alpha);
                    }
                }
            }

            // ---------- keybind row (bottom-right) ----------
            int fy = Math.round(H * 0.94F);
            // press groups are {keycaps, label} pairs, read select | travel
            // | bonfire | places | back
            List<String[]> keys = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            keys.add(placesMode ? new String[]{"W", "S"} : new String[]{"W", "A", "S", "D"});
            labels.add(Component.translatableWithFallback("gui.bleachcraft.travel.key.select", "Select").getString());
            keys.add(new String[]{"ENTER"});
            labels.add(Component.translatableWithFallback("gui.bleachcraft.travel.key.travel", "Travel").getString());
            // An index into keys; the F group appears only when some row has a lit bonfire, and is
            // faded when the selected row has none.
            int dimmed = -1; // no bonfire lit for this row — F is dimmed
            if (!placesMode && bonfires.stream().anyMatch(b -> !b.isEmpty())) {
                if (!hasBonfire(selected)) {
                    dimmed = keys.size();
                }
                keys.add(new String[]{"F"});
                labels.add(Component.translatableWithFallback("gui.bleachcraft.travel.key.bonfire", "Bonfire").getString());
            }
            if (placesOffered() && !placesMode) {
                keys.add(new String[]{"TAB"});
                labels.add(Component.translatableWithFallback("gui.bleachcraft.travel.key.places", "Places").getString());
            }
            keys.add(new String[]{"ESC"});
            labels.add(Component.translatableWithFallback("gui.bleachcraft.travel.key.back", "Back").getString());
            int x = W - Math.round(W * 0.03F);
            // The layout runs right to left from the margin, so the groups are walked in reverse
            // to keep their reading order.
            for (int k = labels.size() - 1; k >= 0; k--) {
                String label = labels.get(k).toUpperCase(Locale.ROOT);
                float keyAlpha = k == dimmed ? 0.35F * alpha : alpha;
                x -= CharacterSelectType.width(font, label, t2, 2 * t2);
                text(g, font, label, x, fy - CAP_H * t2 / 2.0F, t2, 2, 15659509,
                        false, -1, keyAlpha);
                for (int j = keys.get(k).length - 1; j >= 0; j--) {
                    int kw = keyCapWidth(font, keys.get(k)[j], t2, t3);
                    x -= kw + 4 * t2;
                    keyCap(g, font, keys.get(k)[j], x, fy, t2, t3, keyAlpha);
                }
                x -= 14 * t2;
            }

            // ---------- commit beat ----------
            if (chosenAt >= 0) {
                double k = (t - chosenAt) / CHOSEN_CLOSE;
                if (k > 0.3) { // a flat darkening, quantized to four steps
                    double ramp = clamp((k - 0.3) / 0.7);
                    // Alpha rises in four steps of 25%. For example, ramp 0.1 gives ceil(0.4) = 1,
                    // so 1/4 × 255 ≈ 64. It is fully opaque at k = 1, just before the screen
                    // closes.
                    int a = (int) Math.round(Math.ceil(ramp * 4) / 4 * 255);
                    g.fill(0, 0, W, H, a << 24 | 0x06070A);
                }
            }
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * The places list: one framed row per place; unfound ones are dimmed
     * and marked "not found yet".
     */
    private void drawPlaces(GuiGraphicsExtractor g, Font font, int W, int H, int t1, int t2, int t3,
                            float alpha, double t) {
        SilbernPlaces.Place[] all = SilbernPlaces.Place.values();
        int n = all.length;
        int pad = 5 * t2;
        int rim = 2 * t2;
        int gap = 3 * t2;
        // rowH, rowTop, rowL and rowR are kept as fields for rowAtGui hit testing, in window
        // pixels.
        rowH = CAP_H * t2 + 2 * pad;
        int widest = 0;
        for (SilbernPlaces.Place p : all) {
            widest = Math.max(widest, CharacterSelectType.width(font, p.label.toUpperCase(Locale.ROOT), t2, 2 * t2));
        }
        String unfound = Component
                .translatableWithFallback("gui.bleachcraft.travel.place.locked", "Not found yet")
                .getString().toUpperCase(Locale.ROOT);
        int unfoundW = CharacterSelectType.width(font, unfound, t3, 2 * t3);
        int rowW = 2 * pad + 2 * rim + 12 * t2 + widest + 16 * t2 + unfoundW;
        int total = n * rowH + (n - 1) * gap;
        int left = (W - rowW) / 2;
        // Keeps at least one t1 texel of margin when the list is taller than the window.
        int top = Math.max(t1, (H - total) / 2 - 4 * t2);
        rowL = left;
        rowR = left + rowW;
        // Reallocated only when the number of places changes.
        if (rowTop.length != n) {
            rowTop = new int[n];
        }
        int a = Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * 255.0F) << 24;
        for (int i = 0; i < n; i++) {
            boolean open = placeOpen(i);
            boolean isSel = i == placeSel;
            int y = top + i * (rowH + gap);
            rowTop[i] = y;
            int sx = (shaken == i && t - shakeAt < SHAKE_TIME)
                    ? (new int[]{2, -2, 2, -1, 1, 0})[(int) Math.floor((t - shakeAt) / SHAKE_TIME * 6)] * t2 : 0;
            int x = left + sx;
            // The row fill opacity depends only on selection and ignores the opening fade.
            int ink = (isSel ? 224 : 176) << 24 | 0x06070A;
            int rimRgb = a | (isSel
                    ? (open ? 2839280 : 15220276) : 9147296);
            g.fill(x, y, x + rowW, y + rowH, ink);
            g.fill(x, y, x + rowW, y + rim, rimRgb);
            g.fill(x, y + rowH - rim, x + rowW, y + rowH, rimRgb);
            g.fill(x, y + rim, x + rim, y + rowH - rim, rimRgb);
            g.fill(x + rowW - rim, y + rim, x + rowW, y + rowH - rim, rimRgb);
            if (isSel) {
                diamond(g, x + rim + pad + 2 * t2, y + rowH / 2, 2 * t2, 2839280, alpha);
            }
            int nameRgb = isSel ? 15659509
                    : open ? 12041929 : 9147296;
            text(g, font, all[i].label.toUpperCase(Locale.ROOT), x + rim + pad + 12 * t2, y + pad, t2,
                    2, nameRgb, true, -1, alpha);
            if (!open) {
                text(g, font, unfound, x + rowW - rim - pad - unfoundW,
                        y + (rowH - CAP_H * t3) / 2.0F, t3, 2, 15220276, false, -1, alpha);
            }
        }
    }

    private static double clamp(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    // ------------------------------------------------------------ draw helpers

    static String defaultName(TravelPie.Seg s) {
        return switch (s) {
            case OVERWORLD -> "Overworld";
            case SOUL_SOCIETY -> "Soul Society";
            case HUECO_MUNDO -> "Hueco Mundo";
            case SILBERN -> "Silbern";
        };
    }

    /**
     * Draws a tracked label from its cap top, centered on {@code x} when
     * {@code align} is 0, with an optional one-texel dark shadow.
     *
     * @return x just past the run
     */
    public static int text(GuiGraphicsExtractor g, Font font, String s, float x, float capTop,
                           int texel, int track, int rgb, boolean shadow, int align, float alpha) {
        int w = CharacterSelectType.width(font, s, texel, track * texel);
        // Only align 0 centres the text; any other value draws from x.
        float x0 = align == 0 ? x - w / 2.0f : x;
        // The draw origin sits CAP_TOP texels above the cap top, so capTop lines up with the top
        // of the capital letters.
        float top = capTop - CAP_TOP * texel;
        // Alpha is clamped to 0..1 before it is packed into the top byte.
        int a = Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * 255.0F) << 24;
        if (shadow) {
            CharacterSelectType.draw(g, font, s, Math.round(x0 + texel), Math.round(top + texel), texel,
                    track * texel, a | 0x06070A);
        }
        CharacterSelectType.draw(g, font, s, Math.round(x0), Math.round(top), texel, track * texel, a | rgb);
        return Math.round(x0 + w);
    }

    /**
     * Key cap width for a label at the small tier.
     */
    public static int keyCapWidth(Font font, String key, int t2, int t3) {
        // The width is at least 14 × t2, the cap height, so single letters get square caps.
        return Math.max(14 * t2, CharacterSelectType.width(font, key, t3, t3) + 6 * t2);
    }

    /**
     * A small hairline key cap with its label at the small tier.
     */
    public static void keyCap(GuiGraphicsExtractor g, Font font, String key, int x, int cy, int t2, int t3,
                              float alpha) {
        int w = keyCapWidth(font, key, t2, t3);
        int h = 14 * t2;
        int top = cy - h / 2;
        int frame = Math.round(0.7F * alpha * 255.0F) << 24 | 0xEEF1F5;
        g.fill(x, top, x + w, top + t2, frame);
        g.fill(x, top + h - t2, x + w, top + h, frame);
        g.fill(x, top + t2, x + t2, top + h - t2, frame);
        g.fill(x + w - t2, top + t2, x + w, top + h - t2, frame);
        text(g, font, key, x + w / 2.0f, cy - CAP_H * t3 / 2.0f, t3, 1, 15659509, false, 0, alpha);
    }

    /**
     * Solid diamond reticle (r = half-diagonal).
     */
    static void diamond(GuiGraphicsExtractor g, int cx, int cy, int r, int rgb, float alpha) {
        // Alpha is not clamped here; callers pass values in 0..1.
        int c = Math.round(alpha * 255.0F) << 24 | rgb;
        for (int dy = -r; dy <= r; dy++) {
            int h = r - Math.abs(dy);
            // Each row is 2h + 1 pixels wide. For r = 2 that gives rows of 1, 3, 5, 3 and 1.
            g.fill(cx - h, cy + dy, cx + h + 1, cy + dy + 1, c);
        }
    }

}

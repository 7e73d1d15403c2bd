/*
 * Draws a character-slot picker from the latest server snapshot and turns keys, clicks and
 * scrolling into create, select, delete and back actions. Each frame paints the backdrop and the
 * focused character model, then the masthead, faction mark, roster, dossier and footer on a higher
 * stratum, with a delete overlay on a further stratum while a delete confirmation is pending. The
 * fields snapshot, focus, scroll, awaitingServer, deleteHoldStarted and dismissedDeleteToken are
 * shared by rendering, input and tick, and applySnapshot is the only place the snapshot is
 * replaced. init must run before anything that reads the layout, and the footer controls are
 * rebuilt on every draw so mouse clicks test against the positions drawn last. Deleting takes two
 * steps: a DELETE with a zero token, then, once a snapshot arrives with a pending slot and a
 * non-zero token, a held key or press that sends DELETE again carrying that token.
 */
package net.mcreator.bleachcraft.client.characterflow;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.client.hud.BleachHudPipelines;
import net.mcreator.bleachcraft.client.menu.CharacterDeleteDialog;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.network.CharacterFlowActionPayload;
import net.mcreator.bleachcraft.network.CharacterFlowSnapshotPayload;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * Character selector: painted backdrop with a pixelated roster, dossier and footer controls.
 */
public final class CharacterSelectScreen extends Screen {

    /**
     * How long, in milliseconds, DEL or the left button must stay held on a pending delete; tick
     * and the release handlers both check it, so a hold that runs past it confirms even before the
     * key is let go.
     */
    static final long DELETE_HOLD_MILLIS = 3_000L;

    /**
     * If no new snapshot arrives within this many milliseconds of a successful send, tick clears
     * awaitingServer so actions are accepted again; applySnapshot clears it sooner.
     */
    static final long REPLY_TIMEOUT_MILLIS = 5_000L;

    private static final int SILVER = 0xFFB7BEC9;

    private static final int SILVER_DIM = 0xFF8B93A0;

    private static final int OFFWHITE = 0xFFEEF1F5;

    private static final int ON_STRIP = 0xFF0A0C11;

    /**
     * Same RGB as SILVER with a lower alpha byte; alpha() scales that byte again by the row's band
     * fade.
     */
    private static final int ASIDE = 0x6BB7BEC9;

    private static final int ASIDE_ON_STRIP = 0x99141820;

    private static final int EMPTY_NAME = 0x80B7BEC9;

    private static final int EMPTY_NAME_ON_STRIP = 0xBF10131A;

    private static final int RULE = 0x38B7BEC9;

    /**
     * Colour of the two-pixel fading line along the bottom of the selected strip.
     */
    private static final int REIATSU = 0xBF7D8FD6;

    private static final int STRIP_TOP_EDGE = 0xE6FFFFFF;

    private static final int STRIP_BOTTOM_EDGE = 0x595A6374;

    private static final int DOSSIER_LABEL = 0x9EB7BEC9;

    private static final int DOSSIER_VALUE = 0xFFDDE3EC;

    private static final int DOSSIER_RULE = 0x51DDE4EE;

    private static final int NOTE = 0xB3B7BEC9;

    /**
     * FOOTER_TOP and FOOTER_BOTTOM are the ends of the footer gradient; mix blends every byte,
     * alpha included, across eight bands.
     */
    private static final int FOOTER_TOP = 0x9E050609;

    private static final int FOOTER_BOTTOM = 0xE6050609;

    private static final int FOOTER_EDGE = 0x24DDE4EE;

    private static final int INSTRUCTION = 0xDBE7ECF3;

    private static final int CONTROL_LABEL = 0xD1C6CDD8;

    private static final int KEY_BORDER = 0x6BDDE4EE;

    private static final int KEY_FILL = 0x0FFFFFFF;

    /**
     * Fractions of screen width and height at which the preview model is centred.
     */
    private static final float CHARACTER_X = 0.650f;

    private static final float CHARACTER_Y = 0.540f;

    /**
     * Fraction of screen height the model should span; at a height of 360 this asks for 149.04
     * pixels.
     */
    private static final float CHARACTER_FILL = 0.414f;

    private static final float CHARACTER_YAW = 160.0f;

    /**
     * Upper bound on the integer model scale; past it drawCharacter adds magnification instead, so
     * a height of 1080 wants 447.12 and gets scale 280 with magnify about 1.597.
     */
    private static final int MAX_MODEL_SCALE = 280;

    /**
     * Faction textures built once by mark(); markFor picks one of these five from the slot's race.
     */
    private static final Identifier MARK_SHINIGAMI = mark("shinigami_soulsociety");

    private static final Identifier MARK_HOLLOW = mark("hollow_huecomundo");

    private static final Identifier MARK_QUINCY = mark("quincy_silbern");

    private static final Identifier MARK_VIZARD = mark("vizard_halfmask");

    private static final Identifier MARK_HUMAN = mark("human_overworld");

    /**
     * Side length, in texture pixels, of each faction mark; the whole square is blitted and then
     * scaled by the layout's factionScale.
     */
    private static final int MARK_SOURCE = 64;

    /**
     * Fraction of roster band height at each end over which rows fade out; scrollToFocus keeps the
     * focused row inside the same margin.
     */
    private static final float BAND_FADE = 0.07f;

    /**
     * Null until a snapshot arrives; while null the screen shows the loading status and tick polls
     * CharacterFlowClient for one.
     */
    private CharacterFlowSnapshotPayload snapshot;

    /**
     * Rebuilt on every init; art and fog are passed back into their ensure calls and closed in
     * removed.
     */
    private CharacterSelectLayout layout;

    private CharacterSelectArt art;

    private CharacterSelectFog fog;

    /**
     * Refilled by layOutControls on every footer draw and read by mouseClicked, so a click hits
     * the controls as they were last painted.
     */
    private final List<Control> controls = new ArrayList<>();

    /**
     * Index of the highlighted slot; applySnapshot clamps it to the row range and step wraps it
     * around.
     */
    private int focus;

    /**
     * Pixel offset subtracted from every row's top, kept between zero and the layout's maxScroll
     * by scrollToFocus.
     */
    private float scroll;

    /**
     * True after a send reports success; confirmFocus, requestDelete and confirmDelete do nothing
     * while it is set, and it clears on the next snapshot or after REPLY_TIMEOUT_MILLIS.
     */
    private boolean awaitingServer;

    private long awaitingSince;

    /**
     * Wall-clock millisecond time a delete hold began, or -1 when no hold is running; every check
     * tests for a value above zero.
     */
    private long deleteHoldStarted = -1L;

    /**
     * Token of a pending delete dismissed with Escape; serverDeletePending and applySnapshot skip
     * a snapshot carrying this same token, so the overlay stays shut until a different token
     * arrives.
     */
    private long dismissedDeleteToken;

    private final CharacterDeleteDialog deleteDialog = new CharacterDeleteDialog();

    /**
     * Last non-null id returned by the preview renderer, used by removed() to clear preview
     * entries.
     */
    private UUID previewPlayerId;

    /**
     * Zero until the first init; it marks that first run and is the time origin for the fog and
     * model animation.
     */
    private long openedNanos;

    private final FlowKeyGate keys = new FlowKeyGate();

    /**
     * Focus starts at the snapshot's active slot, floored at zero so a null snapshot or negative
     * slot gives 0; it is not checked against the row count until applySnapshot runs.
     */
    CharacterSelectScreen(CharacterFlowSnapshotPayload snapshot) {
        super(Component.literal("Character Select"));
        this.snapshot = snapshot;
        this.focus = Math.max(0, snapshot == null ? 0 : snapshot.activeSlot());
    }

    /**
     * Replaces the snapshot and clears the wait, then picks focus: a fresh pending delete with a
     * non-zero, undismissed token moves focus onto its slot, for example slot 2; if a delete was
     * pending before and is not now, the hold and the dismissal are reset.
     */
    void applySnapshot(CharacterFlowSnapshotPayload next) {
        if (next == null) {
            return;
        }
        // Read before the snapshot is swapped, because serverDeletePending looks at the current
        // snapshot and focus.
        boolean priorDelete = serverDeletePending();
        int priorSlot = focus;
        snapshot = next;
        awaitingServer = false;
        if (next.pendingDeleteSlot() >= 0 && next.deleteConfirmationToken() != 0L
                && next.deleteConfirmationToken() != dismissedDeleteToken) {
            focus = next.pendingDeleteSlot();
        } else if (priorDelete) {
            deleteHoldStarted = -1L;
            dismissedDeleteToken = 0L;
            focus = priorSlot;
        }
        // The Math.max keeps the upper bound at zero or more, since Math.clamp throws when min
        // exceeds max; an empty slot list therefore leaves focus at 0.
        focus = Math.clamp(focus, 0, Math.max(0, rowCount() - 1));
    }

    @Override
    protected void init() {
        // Runs when the screen opens and again on every resize; the layout comes from the pixel
        // size and GUI scale, with 1.0 used when there is no client.
        CharacterSelectType.invalidateAdvances();
        layout = CharacterSelectLayout.of(width, height,
                minecraft == null ? 1.0f : minecraft.getWindow().getGuiScale());
        art = CharacterSelectArt.ensure(art, layout);
        fog = CharacterSelectFog.ensure(fog, layout);
        // Only the first init records the open time and carries held keys into the gate, so a
        // resize does not restart the animation or re-carry keys.
        if (openedNanos == 0L) {
            openedNanos = System.nanoTime();
            keys.carry(FlowKeyGate.FLOW_KEYS, this::keyDown);
        }
        // Row geometry may have changed with the new layout, so the scroll is corrected for the
        // current focus.
        scrollToFocus();
    }

    @Override
    public void tick() {
        // While the window is unfocused the key gate is cleared; otherwise it is swept against the
        // live key state from keyDown.
        if (minecraft != null && !minecraft.isWindowActive()) {
            keys.clear();
        } else {
            keys.sweep(this::keyDown);
        }
        // With no snapshot yet, the client's latest snapshot is adopted only when its stage is
        // SLOT_SELECTOR.
        if (snapshot == null) {
            CharacterFlowSnapshotPayload latest = CharacterFlowClient.snapshot();
            if (latest != null && latest.stage() == CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR) {
                applySnapshot(latest);
            }
        }
        // A hold that reaches the limit confirms here even if DEL or the mouse button is still
        // down.
        if (deleteHoldStarted > 0L && System.currentTimeMillis() - deleteHoldStarted >= DELETE_HOLD_MILLIS) {
            confirmDelete();
        }
        if (awaitingServer && System.currentTimeMillis() - awaitingSince >= REPLY_TIMEOUT_MILLIS) {
            awaitingServer = false;
        }
    }

    /**
     * Left empty so no default screen background is drawn; drawFields paints the whole backdrop
     * itself.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    }

    /**
     * Nothing is drawn before init has built a layout; nextStratum puts the UI above the backdrop
     * and model, and a second one keeps the delete overlay above the UI.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        CharacterSelectLayout current = layout;
        if (current == null) {
            return;
        }
        drawFields(graphics, current);
        drawCharacter(graphics, current);
        graphics.nextStratum();
        drawMasthead(graphics, current);
        drawFactionMark(graphics, current);
        drawRoster(graphics, current, mouseX, mouseY);
        drawDossier(graphics, current);
        drawFooter(graphics, current, mouseX, mouseY);
        if (serverDeletePending()) {
            graphics.nextStratum();
            drawDeleteOverlay(graphics, current, mouseX, mouseY);
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    /**
     * Without art, a flat two-tone fill split at the cut line taken at mid-height. With art, the
     * hall is drawn with each texture pixel covering 5/unit GUI pixels, the wing at 1/unit and the
     * fog at 6/unit with additive blending, so a paintedUnit of 2.5 doubles the hall and shows the
     * wing at 0.4.
     */
    private void drawFields(GuiGraphicsExtractor graphics, CharacterSelectLayout l) {
        if (art == null) {
            graphics.fill(0, 0, l.width(), l.height(), 0xFFD9DDE2);
            graphics.fill(0, 0, Math.round(l.cutX(l.height() / 2.0f)), l.height(), 0xFF0B0D14);
            return;
        }
        float unit = art.paintedUnit();
        int ramp = 5;
        Matrix3x2fStack pose = graphics.pose();
        // Each scale sits in push/pop inside try/finally, so a failing blit cannot leave its scale
        // on the pose stack for later draws.
        pose.pushMatrix();
        try {
            pose.scale((float) ramp / unit, (float) ramp / unit);
            graphics.blit(RenderPipelines.GUI_TEXTURED, art.hall(), 0, 0, 0, 0,
                    art.hallWidth(), art.hallHeight(), art.hallWidth(), art.hallHeight());
        } finally {
            pose.popMatrix();
        }
        pose.pushMatrix();
        try {
            pose.scale(1.0f / unit, 1.0f / unit);
            graphics.blit(RenderPipelines.GUI_TEXTURED, art.wing(), 0, 0, 0, 0,
                    art.wingWidth(), art.wingHeight(), art.wingWidth(), art.wingHeight());
        } finally {
            pose.popMatrix();
        }
        if (fog != null) {
            // The fog gets the current nanosecond time and the seconds elapsed since the screen
            // first opened.
            fog.advance(l, System.nanoTime(), (System.nanoTime() - openedNanos) / 1_000_000_000f);
            float pixel = 6.0f / fog.unit();
            pose.pushMatrix();
            try {
                pose.scale(pixel, pixel);
                graphics.blit(BleachHudPipelines.GUI_TEXTURED_ADDITIVE, fog.id(), 0, 0, 0, 0,
                        fog.width(), fog.height(), fog.width(), fog.height());
            } finally {
                pose.popMatrix();
            }
        }
    }

    /**
     * Draws only when the focused slot is occupied. Scale is the wanted height capped at
     * MAX_MODEL_SCALE and floored at 24, with magnify covering any rest. At 640x360 the model is
     * centred on (416, 194), so bounds is a screen-sized rectangle starting at (96, 14).
     */
    private void drawCharacter(GuiGraphicsExtractor graphics, CharacterSelectLayout l) {
        CharacterFlowSnapshotPayload.SlotSummary summary = summary(focus);
        if (summary == null || !summary.occupied()) {
            return;
        }
        float wanted = l.height() * CHARACTER_FILL;
        int modelScale = Math.max(24, Math.round(Math.min(wanted, MAX_MODEL_SCALE)));
        float magnify = Math.max(1.0f, wanted / modelScale);
        int centerX = Math.round(CHARACTER_X * l.width());
        int centerY = Math.round(CHARACTER_Y * l.height());
        CharacterFlowLayout.Rect bounds = new CharacterFlowLayout.Rect(
                centerX - l.width() / 2, centerY - l.height() / 2, l.width(), l.height());
        UUID rendered = CharacterFlowPreviewRenderer.renderLarge(
                graphics, summary, previewId(focus), bounds, modelScale, magnify,
                CHARACTER_YAW, (System.nanoTime() - openedNanos) / 1_000_000_000.0, activeSlot(focus));
        // A null result keeps the previous id, so removed() still has one to clear.
        if (rendered != null) {
            previewPlayerId = rendered;
        }
    }

    private void drawMasthead(GuiGraphicsExtractor graphics, CharacterSelectLayout l) {
        CharacterFlowLayout.Rect bar = l.masthead();
        if (art != null) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, art.masthead(),
                    bar.x(), bar.y(), 0, 0, bar.width(), bar.height(),
                    art.mastheadWidth(), art.mastheadHeight(),
                    art.mastheadWidth(), art.mastheadHeight());
        } else {
            graphics.fill(bar.x(), bar.y(), bar.right(), bar.bottom(), 0xEE090B10);
        }
        // The title starts 1.4% of screen width from the bar's left edge and is centred vertically
        // within the bar.
        float scale = l.mastheadScale();
        CharacterSelectType.draw(graphics, font, "CHARACTER SELECT",
                bar.x() + Math.round(0.014f * l.width()),
                bar.y() + (bar.height() - CharacterSelectType.lineHeight(scale)) / 2.0f, scale,
                CharacterSelectType.tracking(0.080f, scale), OFFWHITE);
    }

    private void drawFactionMark(GuiGraphicsExtractor graphics, CharacterSelectLayout l) {
        CharacterFlowSnapshotPayload.SlotSummary summary = summary(focus);
        // markFor never returns null, so the only way no mark is drawn is an empty or missing
        // slot.
        Identifier mark = summary != null && summary.occupied() ? markFor(summary.race()) : null;
        if (mark == null) {
            return;
        }
        CharacterFlowLayout.Rect box = l.faction();
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(box.x(), box.y());
            pose.scale(l.factionScale(), l.factionScale());
            graphics.blit(RenderPipelines.GUI_TEXTURED, mark, 0, 0, 0, 0,
                    MARK_SOURCE, MARK_SOURCE, MARK_SOURCE, MARK_SOURCE);
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * Null race gives the shinigami mark; other values are lower-cased with the root locale before
     * matching, so "Arrancar" gives the hollow mark and any unknown race gives the human mark.
     */
    private static Identifier markFor(String race) {
        if (race == null) {
            return MARK_SHINIGAMI;
        }
        return switch (race.toLowerCase(Locale.ROOT)) {
            case "shinigami", "soul reaper" -> MARK_SHINIGAMI;
            case "hollow", "arrancar" -> MARK_HOLLOW;
            case "quincy" -> MARK_QUINCY;
            case "vizard" -> MARK_VIZARD;
            default -> MARK_HUMAN;
        };
    }

    private static Identifier mark(String name) {
        return Identifier.fromNamespaceAndPath("bleachcraft",
                "textures/gui/faction/" + name + ".png");
    }

    /**
     * Rows are clipped to the roster band and skipped entirely when they lie fully above or below
     * it; the scissor is always released in finally.
     */
    private void drawRoster(GuiGraphicsExtractor graphics, CharacterSelectLayout l, int mouseX, int mouseY) {
        CharacterFlowLayout.Rect band = l.rosterBand();
        int rows = rowCount();
        if (rows <= 0) {
            return;
        }
        graphics.enableScissor(band.x(), band.y(), band.right(), band.bottom());
        try {
            for (int index = 0; index < rows; index++) {
                CharacterFlowLayout.Rect row = rowRect(l, index);
                if (row.bottom() < band.y() || row.y() > band.bottom()) {
                    continue;
                }
                drawRow(graphics, l, index, row, mouseX, mouseY);
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Rows with zero band fade are skipped. Hover counts only for a non-selected row under the
     * mouse and left of the cut line at the mouse's height. Text on the selected strip uses the
     * dark colours, while other names are silver when hovered or active and dim otherwise.
     */
    private void drawRow(GuiGraphicsExtractor graphics, CharacterSelectLayout l, int index,
                         CharacterFlowLayout.Rect row, int mouseX, int mouseY) {
        float fade = bandFade(l, row.centerY());
        if (fade <= 0.0f) {
            return;
        }
        CharacterFlowSnapshotPayload.SlotSummary summary = summary(index);
        boolean empty = summary == null || !summary.occupied();
        boolean selected = index == focus;
        boolean hovered = !selected && row.contains(mouseX, mouseY) && mouseX < l.cutX(mouseY);

        if (selected) {
            drawStrip(graphics, l, row, fade);
        }
        drawRowRule(graphics, l, row, selected, fade);

        float nameScale = l.nameScale();
        String full = empty ? "New Soul" : fullName(summary);
        float tracking = nameTracking(full, nameScale, selected, l.nameMaxWidth());
        int nameColour = empty
                ? (selected ? EMPTY_NAME_ON_STRIP : EMPTY_NAME)
                : (selected ? ON_STRIP : hovered ? SILVER : activeSlot(index) ? SILVER : SILVER_DIM);
        // Truncation uses the same tracking as drawing, so the shortened name fits the width it is
        // measured against.
        String name = CharacterSelectType.ellipsise(font, full, nameScale, tracking, l.nameMaxWidth());
        float nameTop = row.y() + (row.height() - CharacterSelectType.lineHeight(nameScale)) / 2.0f;
        CharacterSelectType.draw(graphics, font, name, l.rowTextX(), nameTop, nameScale, tracking,
                alpha(nameColour, fade));

        // The caret shows at full fade on the selected row and at half of it on a hovered row.
        if (selected || hovered) {
            float caretScale = l.caretScale();
            CharacterSelectType.draw(graphics, font, ">", l.caretX(),
                    row.y() + (row.height() - CharacterSelectType.lineHeight(caretScale)) / 2.0f,
                    caretScale, 0.0f, alpha(selected ? ON_STRIP : SILVER,
                            fade * (selected ? 1.0f : 0.5f)));
        }

        float asideScale = l.asideScale();
        String aside = empty ? "EMPTY" : "LV " + summary.level();
        CharacterSelectType.draw(graphics, font, aside, l.asideX(),
                row.y() + (row.height() - CharacterSelectType.lineHeight(asideScale)) / 2.0f, asideScale,
                CharacterSelectType.tracking(0.060f, asideScale), alpha(selected ? ASIDE_ON_STRIP : ASIDE, fade));
    }

    /**
     * Unselected rows, and names shorter than two characters (which have no gap to widen), get
     * resting tracking. A selected name spreads the spare width evenly over its gaps, held between
     * resting and opened: six letters 30 wide in a 60-wide column give 30/5 = 6 per gap before
     * clamping. With no spare width, resting tracking is kept.
     */
    private float nameTracking(String name, float scale, boolean selected, int maximumWidth) {
        float resting = CharacterSelectType.tracking(0.040f, scale);
        if (!selected || name == null || name.length() < 2) {
            return resting;
        }
        float opened = CharacterSelectType.tracking(0.260f, scale);
        int letters = CharacterSelectType.width(font, name, scale, 0.0f);
        float spare = maximumWidth - letters;
        if (spare <= 0.0f) {
            return resting;
        }
        return Math.clamp(spare / (name.length() - 1), resting, opened);
    }

    /**
     * The strip is painted in 5-pixel horizontal bands, each ending at the cut line at that band's
     * bottom, so its right edge steps along the diagonal. Each band is scissored and the whole
     * strip texture is blitted from the row's origin, keeping the texture aligned from band to
     * band.
     */
    private void drawStrip(GuiGraphicsExtractor graphics, CharacterSelectLayout l,
                           CharacterFlowLayout.Rect row, float fade) {
        int left = l.stripX();
        int tint = alpha(0xFFFFFFFF, fade);
        int band = 5;
        for (int y = row.y(); y < row.bottom(); y += band) {
            int bottom = Math.min(row.bottom(), y + band);
            int right = Math.min(row.right(), Math.round(l.cutX(bottom)));
            // Bands whose cut point is at or left of the strip start have no visible width.
            if (right <= left) {
                continue;
            }
            if (art == null) {
                graphics.fill(left, y, right, bottom, alpha(0xFFE7ECF3, fade));
                continue;
            }
            graphics.enableScissor(left, y, right, bottom);
            try {
                graphics.blit(RenderPipelines.GUI_TEXTURED, art.strip(), left, row.y(), 0, 0,
                        row.right() - left, row.height(),
                        CharacterSelectArt.stripWidth(), CharacterSelectArt.stripHeight(),
                        CharacterSelectArt.stripWidth(), CharacterSelectArt.stripHeight(),
                        tint);
            } finally {
                graphics.disableScissor();
            }
        }
        // The top highlight ends at the cut point of the row's top and the bottom edge at the cut
        // point of its bottom, both capped at the row's right edge.
        int topRight = Math.min(row.right(), Math.round(l.cutX(row.y())));
        int bottomRight = Math.min(row.right(), Math.round(l.cutX(row.bottom())));
        if (topRight > left) {
            graphics.fill(left, row.y(), topRight, row.y() + 1, alpha(STRIP_TOP_EDGE, fade));
        }
        if (bottomRight > left) {
            graphics.fill(left, row.bottom() - 1, bottomRight, row.bottom(), alpha(STRIP_BOTTOM_EDGE, fade));
            fadingRule(graphics, left, row.bottom() - 2, bottomRight, 2,
                    alpha(REIATSU, fade), 0.70f);
        }
    }

    /**
     * Unselected rows only; the rule ends at the lesser of the row's right edge minus the inset
     * and the cut point at the row's bottom, and is skipped if that leaves no width.
     */
    private void drawRowRule(GuiGraphicsExtractor graphics, CharacterSelectLayout l,
                             CharacterFlowLayout.Rect row, boolean selected, float fade) {
        if (selected) {
            return;
        }
        int left = l.ruleX();
        int right = Math.min(row.right() - l.ruleInset(), Math.round(l.cutX(row.bottom())));
        if (right <= left) {
            return;
        }
        fadingRule(graphics, left, row.bottom() - 1, right, 1, alpha(RULE, fade), 0.85f);
    }

    /**
     * Splits the span into ten segments whose strength falls linearly from 1 to 0 at fadeEnd. With
     * fadeEnd 0.70 the segment centres 0.05 through 0.65 are drawn (0.65 at about 0.071) and 0.75
     * stops the loop, so seven segments are drawn. Segments that round to zero width, which
     * happens when the span is under ten, are skipped.
     */
    private static void fadingRule(GuiGraphicsExtractor graphics, int left, int top, int right,
                                   int thickness, int colour, float fadeEnd) {
        int steps = 10;
        float span = right - left;
        for (int step = 0; step < steps; step++) {
            int x0 = left + Math.round(span * step / steps);
            int x1 = left + Math.round(span * (step + 1) / steps);
            if (x1 <= x0) {
                continue;
            }
            float position = (step + 0.5f) / steps;
            float strength = position >= fadeEnd ? 0.0f : 1.0f - position / fadeEnd;
            if (strength <= 0.0f) {
                break;
            }
            graphics.fill(x0, top, x1, top + thickness, alpha(colour, strength));
        }
    }

    /**
     * A y cursor moves down the panel: lede, a gap of 1.6% of height, a fading rule, the same gap
     * plus one, then either a wrapped note for an empty slot or four aligned label and value rows.
     */
    private void drawDossier(GuiGraphicsExtractor graphics, CharacterSelectLayout l) {
        CharacterFlowLayout.Rect panel = l.dossier();
        if (art != null) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, art.dossier(),
                    panel.x(), panel.y(), 0, 0, panel.width(), panel.height(),
                    art.dossierWidth(), art.dossierHeight(),
                    art.dossierWidth(), art.dossierHeight());
        } else {
            graphics.fill(panel.x(), panel.y(), panel.right(), panel.bottom(), 0xD00A0C11);
        }
        drawDossierTick(graphics, l, panel);

        CharacterFlowSnapshotPayload.SlotSummary summary = summary(focus);
        boolean empty = summary == null || !summary.occupied();
        int x = l.dossierTextX();
        float y = l.dossierTextY();
        float ledeScale = l.ledeScale();
        String lede = empty ? "An Unwritten Soul" : title(summary);
        CharacterSelectType.draw(graphics, font, lede, x, y, ledeScale,
                CharacterSelectType.tracking(0.050f, ledeScale), OFFWHITE);
        y += CharacterSelectType.lineHeight(ledeScale) + Math.round(0.016f * l.height());

        // The rule ends at whichever is nearer: 3% of screen width inside the panel's right edge,
        // or 34% of screen width past the text start.
        int ruleRight = Math.min(panel.right() - Math.round(0.030f * l.width()),
                x + Math.round(0.34f * l.width()));
        fadingRule(graphics, x, Math.round(y), ruleRight, 1, DOSSIER_RULE, 0.70f);
        y += Math.round(0.016f * l.height()) + 1;

        float lineScale = l.lineScale();
        float lineTracking = CharacterSelectType.tracking(0.030f, lineScale);
        if (empty) {
            float noteScale = l.noteScale();
            float noteTracking = CharacterSelectType.tracking(0.030f, noteScale);
            // The note wraps at 38% of screen width, and each line advances by 1.6 line heights.
            List<String> lines = CharacterSelectType.wrap(font,
                    "No spirit has taken this place yet. Confirm to begin a new life in the Soul Society.",
                    noteScale, noteTracking, Math.round(0.38f * l.width()));
            for (String line : lines) {
                CharacterSelectType.draw(graphics, font, line, x, y, noteScale, noteTracking, NOTE);
                y += CharacterSelectType.lineHeight(noteScale) * 1.6f;
            }
            return;
        }

        // The widest of the four labels sets the value column, so every value starts at the same
        // x, 2.6% of screen width past it.
        int labelColumn = 0;
        for (String label : new String[] {"Name", "Race", "Level", "Element"}) {
            labelColumn = Math.max(labelColumn,
                    CharacterSelectType.width(font, label, lineScale, lineTracking));
        }
        int valueX = x + labelColumn + Math.round(0.026f * l.width());
        y = row(graphics, font, "Name", fullName(summary), x, valueX, y, lineScale, lineTracking, l);
        y = row(graphics, font, "Race", safe(summary.race(), "Human"),
                x, valueX, y, lineScale, lineTracking, l);
        y = row(graphics, font, "Level", String.valueOf(summary.level()),
                x, valueX, y, lineScale, lineTracking, l);
        y = row(graphics, font, "Element", safe(summary.currentElement(), "None"),
                x, valueX, y, lineScale, lineTracking, l);

        if (activeSlot(focus)) {
            float noteScale = l.noteScale();
            CharacterSelectType.draw(graphics, font, "Currently playing.",
                    x, y + Math.round(0.006f * l.height()), noteScale,
                    CharacterSelectType.tracking(0.030f, noteScale), NOTE);
        }
    }

    /**
     * Draws one label and value pair at y and returns the next row's y: one line height plus 1.1%
     * of screen height.
     */
    private static float row(GuiGraphicsExtractor graphics, Font font,
                             String label, String value, int labelX, int valueX, float y,
                             float scale, float tracking, CharacterSelectLayout l) {
        CharacterSelectType.draw(graphics, font, label, labelX, y, scale, tracking, DOSSIER_LABEL);
        CharacterSelectType.draw(graphics, font, value, valueX, y, scale, tracking, DOSSIER_VALUE);
        return y + CharacterSelectType.lineHeight(scale) + Math.round(0.011f * l.height());
    }

    /**
     * Each int in ring is one row of an 8-pixel-wide pattern, with bit 7 as the leftmost column;
     * every set bit becomes a 1x1 fill, placed 1.1% of width and 3.4% of height in from the
     * panel's top-left corner.
     */
    private static void drawDossierTick(GuiGraphicsExtractor graphics, CharacterSelectLayout l,
                                        CharacterFlowLayout.Rect panel) {
        int left = panel.x() + Math.round(0.011f * l.width());
        int top = panel.y() + Math.round(0.034f * l.height());
        int[] ring = {0x3C, 0x42, 0x81, 0x81, 0x81, 0x81, 0x42, 0x3C};
        for (int y = 0; y < ring.length; y++) {
            for (int x = 0; x < 8; x++) {
                if (((ring[y] >> (7 - x)) & 1) != 0) {
                    graphics.fill(left + x, top + y, left + x + 1, top + y + 1, 0x80DDE4EE);
                }
            }
        }
    }

    /**
     * The background is eight horizontal bands, each filled with the mix at its centre (1/16, 3/16
     * and so on), topped by a one-pixel edge line.
     */
    private void drawFooter(GuiGraphicsExtractor graphics, CharacterSelectLayout l, int mouseX, int mouseY) {
        CharacterFlowLayout.Rect bar = l.footer();
        int steps = 8;
        for (int step = 0; step < steps; step++) {
            int y0 = bar.y() + Math.round((float) bar.height() * step / steps);
            int y1 = bar.y() + Math.round((float) bar.height() * (step + 1) / steps);
            graphics.fill(bar.x(), y0, bar.right(), y1,
                    mix(FOOTER_TOP, FOOTER_BOTTOM, (step + 0.5f) / steps));
        }
        graphics.fill(bar.x(), bar.y(), bar.right(), bar.y() + 1, FOOTER_EDGE);

        float scale = l.instructionScale();
        String message = status();
        CharacterSelectType.draw(graphics, font, message, l.footerTextX(),
                bar.y() + (bar.height() - CharacterSelectType.lineHeight(scale)) / 2.0f, scale,
                CharacterSelectType.tracking(0.100f, scale), INSTRUCTION);

        // Rebuilt every frame because which controls appear depends on whether the focused slot is
        // empty, and their sizes depend on the layout.
        layOutControls(l, bar);
        for (Control control : controls) {
            drawControl(graphics, l, control, control.bounds().contains(mouseX, mouseY));
        }
    }

    /**
     * Builds three controls for an empty slot (Select, Create, Back) or four for an occupied one.
     * The first pass measures each key cap, at least 2.1 line heights wide or its text plus
     * padding, and its label; the second pass right-aligns the row, so widths 40, 50 and 45 with a
     * gap of 10 total 155 and start 155 pixels left of the inset edge.
     */
    private void layOutControls(CharacterSelectLayout l, CharacterFlowLayout.Rect bar) {
        controls.clear();
        CharacterFlowSnapshotPayload.SlotSummary summary = summary(focus);
        boolean empty = summary == null || !summary.occupied();
        List<String[]> wanted = new ArrayList<>();
        wanted.add(new String[] {"UP/DN", "Select"});
        wanted.add(new String[] {"ENT", empty ? "Create" : "Play"});
        if (!empty) {
            wanted.add(new String[] {"DEL", "Delete"});
        }
        wanted.add(new String[] {"ESC", "Back"});

        float scale = l.controlScale();
        float tracking = CharacterSelectType.tracking(0.060f, scale);
        int gap = Math.round(0.016f * l.width());
        int inner = Math.round(0.0055f * l.width());
        int keyHeight = Math.round(CharacterSelectType.lineHeight(scale) * 1.85f);
        List<Control> built = new ArrayList<>();
        int total = 0;
        for (String[] entry : wanted) {
            int keyWidth = Math.max(Math.round(CharacterSelectType.lineHeight(scale) * 2.1f),
                    CharacterSelectType.width(font, entry[0], scale, tracking) + inner * 2);
            int labelWidth = CharacterSelectType.width(font, entry[1], scale, tracking);
            int controlWidth = keyWidth + inner + labelWidth;
            built.add(new Control(entry[0], entry[1], keyWidth,
                    new CharacterFlowLayout.Rect(0, 0, controlWidth, keyHeight)));
            total += controlWidth;
        }
        total += gap * Math.max(0, built.size() - 1);
        int x = bar.right() - l.footerRightInset() - total;
        int y = bar.y() + (bar.height() - keyHeight) / 2;
        for (Control control : built) {
            controls.add(new Control(control.key(), control.label(), control.keyWidth(),
                    new CharacterFlowLayout.Rect(x, y, control.bounds().width(), keyHeight)));
            x += control.bounds().width() + gap;
        }
    }

    /**
     * Fills and outlines only the key cap, centres the key text in it, and places the label after
     * the cap using the same 0.55%-of-width padding that layOutControls reserved.
     */
    private void drawControl(GuiGraphicsExtractor graphics, CharacterSelectLayout l, Control control, boolean hovered) {
        CharacterFlowLayout.Rect bounds = control.bounds();
        float scale = l.controlScale();
        float tracking = CharacterSelectType.tracking(0.060f, scale);
        int keyRight = bounds.x() + control.keyWidth();
        graphics.fill(bounds.x(), bounds.y(), keyRight, bounds.bottom(), KEY_FILL);
        graphics.outline(bounds.x(), bounds.y(), control.keyWidth(), bounds.height(), KEY_BORDER);
        float textTop = bounds.y() + (bounds.height() - CharacterSelectType.lineHeight(scale)) / 2.0f;
        CharacterSelectType.drawCentered(graphics, font, control.key(),
                bounds.x() + control.keyWidth() / 2.0f, textTop, scale, tracking, OFFWHITE);
        CharacterSelectType.draw(graphics, font, control.label(),
                keyRight + Math.round(0.0055f * l.width()), textTop, scale, tracking,
                hovered ? OFFWHITE : CONTROL_LABEL);
    }

    /**
     * The subtitle is "race - title", or just the title when race is blank; progress is the
     * fraction of the hold elapsed, so 1500 ms held gives 0.5.
     */
    private void drawDeleteOverlay(GuiGraphicsExtractor graphics, CharacterSelectLayout l,
                                   int mouseX, int mouseY) {
        CharacterFlowSnapshotPayload.SlotSummary summary = summary(focus);
        String name = summary == null ? "" : fullName(summary);
        String subtitle = "";
        if (summary != null) {
            String race = safe(summary.race(), "");
            subtitle = race.isEmpty() ? title(summary) : race + " - " + title(summary);
        }
        float progress = deleteHoldStarted > 0L
                ? Math.clamp((System.currentTimeMillis() - deleteHoldStarted)
                / (float) DELETE_HOLD_MILLIS, 0.0f, 1.0f)
                : 0.0f;
        deleteDialog.draw(graphics, font, name, subtitle, progress,
                deleteHoldStarted > 0L, awaitingServer, mouseX, mouseY);
    }

    /**
     * Non-left buttons go to the superclass. While a delete is pending, every left click is
     * consumed and only one on the dialog plate starts a hold. Otherwise controls are checked
     * before the roster, and a roster click must be inside the band and left of the cut line. Left
     * clicks return true even when nothing was hit.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0) {
            return super.mouseClicked(event, doubleClick);
        }
        CharacterSelectLayout l = layout;
        if (l == null) {
            return false;
        }
        if (serverDeletePending()) {
            if (deleteDialog.overPlate(event.x(), event.y())) {
                deleteHoldStarted = System.currentTimeMillis();
            }
            return true;
        }
        for (Control control : controls) {
            if (control.bounds().contains(event.x(), event.y())) {
                return activate(control.label());
            }
        }
        CharacterFlowLayout.Rect band = l.rosterBand();
        if (band.contains(event.x(), event.y()) && event.x() < l.cutX((float) event.y())) {
            for (int index = 0; index < rowCount(); index++) {
                if (rowRect(l, index).contains(event.x(), event.y())) {
                    // A double click on the already-focused row confirms it; any other row click
                    // only moves focus.
                    if (index == focus && doubleClick) {
                        confirmFocus();
                    } else {
                        focus = index;
                        scrollToFocus();
                    }
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Letting go before the limit cancels the hold; letting go after it confirms, unless tick has
     * already confirmed and reset the hold.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0 && deleteHoldStarted > 0L) {
            if (System.currentTimeMillis() - deleteHoldStarted >= DELETE_HOLD_MILLIS) {
                confirmDelete();
            } else {
                deleteHoldStarted = -1L;
            }
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Scrolling up moves focus up one row and scrolling down moves it down, wrapping at either
     * end; ignored while a delete is pending.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (serverDeletePending() || scrollY == 0) {
            return false;
        }
        step(scrollY > 0 ? -1 : 1);
        return true;
    }

    /**
     * Presses the gate reports as CARRIED are swallowed, as are repeats of Enter and Escape, so
     * holding those keys fires once. While a delete is pending, only Escape (dismiss) and DEL
     * (start a hold, if none is running and no reply is awaited) do anything, and every key is
     * consumed.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        FlowKeyGate.Press press = keys.press(event.key());
        if (press == FlowKeyGate.Press.CARRIED) {
            return true;
        }
        int key = event.key();
        if (press == FlowKeyGate.Press.REPEAT
                && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER
                || key == GLFW.GLFW_KEY_ESCAPE)) {
            return true;
        }
        if (serverDeletePending()) {
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                // Remembering the token, rather than clearing the pending slot, closes the overlay
                // for this request only.
                dismissedDeleteToken = snapshot.deleteConfirmationToken();
                deleteHoldStarted = -1L;
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_DELETE && deleteHoldStarted < 0L && !awaitingServer) {
                deleteHoldStarted = System.currentTimeMillis();
            }
            return true;
        }
        switch (event.key()) {
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W -> {
                step(-1);
                return true;
            }
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S -> {
                step(1);
                return true;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                confirmFocus();
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                requestDelete();
                return true;
            }
            case GLFW.GLFW_KEY_ESCAPE -> {
                back();
                return true;
            }
            default -> {
                return super.keyPressed(event);
            }
        }
    }

    /**
     * False so Escape reaches keyPressed and runs back() instead of closing the screen.
     */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    /**
     * False so the game is not paused while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The gate may consume the release first. Releasing DEL during a hold then behaves like
     * releasing the mouse: confirm past the limit, cancel before it.
     */
    @Override
    public boolean keyReleased(KeyEvent event) {
        if (keys.release(event.key())) {
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_DELETE && deleteHoldStarted > 0L) {
            if (System.currentTimeMillis() - deleteHoldStarted >= DELETE_HOLD_MILLIS) {
                confirmDelete();
            } else {
                deleteHoldStarted = -1L;
            }
            return true;
        }
        return super.keyReleased(event);
    }

    /**
     * Live key state used by the key gate; reports false when there is no client.
     */
    private boolean keyDown(int key) {
        return minecraft != null && InputConstants.isKeyDown(minecraft.getWindow(), key);
    }

    /**
     * Closes the dialog, clears preview entries for every slot index (at least one) under the last
     * preview player id, and closes art and fog, setting them to null so they are not closed
     * twice.
     */
    @Override
    public void removed() {
        deleteDialog.close();
        if (previewPlayerId != null) {
            for (int index = 0; index < Math.max(1, rowCount()); index++) {
                HumanoidPlayerRenderer.clearPreview(previewPlayerId, previewId(index));
            }
        }
        if (art != null) {
            art.close();
            art = null;
        }
        if (fog != null) {
            fog.close();
            fog = null;
        }
        super.removed();
    }

    /**
     * Maps a footer label to the matching key action; "Select" always steps down one row.
     */
    private boolean activate(String label) {
        switch (label) {
            case "Select" -> step(1);
            case "Play", "Create" -> confirmFocus();
            case "Delete" -> requestDelete();
            case "Back" -> back();
            default -> {
            }
        }
        return true;
    }

    /**
     * floorMod wraps in both directions: focus 0 with delta -1 over four rows gives 3.
     */
    private void step(int delta) {
        int rows = rowCount();
        if (rows <= 0) {
            return;
        }
        focus = Math.floorMod(focus + delta, rows);
        scrollToFocus();
    }

    /**
     * Sends CREATE for an empty slot and SELECT for an occupied one, with an empty string and a
     * zero token; the wait starts only if the send reports success.
     */
    private void confirmFocus() {
        if (awaitingServer || snapshot == null) {
            return;
        }
        CharacterFlowSnapshotPayload.SlotSummary summary = summary(focus);
        boolean empty = summary == null || !summary.occupied();
        awaitingServer = awaiting(CharacterFlowClient.send(empty
                        ? CharacterFlowActionPayload.Action.CREATE
                        : CharacterFlowActionPayload.Action.SELECT,
                focus, "", 0L));
    }

    /**
     * Asks for deletion of an occupied slot with a zero token; confirmDelete later sends the token
     * that came back in a snapshot.
     */
    private void requestDelete() {
        CharacterFlowSnapshotPayload.SlotSummary summary = summary(focus);
        if (awaitingServer || snapshot == null || summary == null || !summary.occupied()) {
            return;
        }
        awaitingServer = awaiting(CharacterFlowClient.send(
                CharacterFlowActionPayload.Action.DELETE, focus, "", 0L));
    }

    /**
     * True while no snapshot has arrived.
     */
    boolean isHoldCover() {
        return snapshot == null;
    }

    /**
     * Stamps the wait start only when the send succeeded and passes the result through as the new
     * awaitingServer value.
     */
    private boolean awaiting(boolean sent) {
        if (sent) {
            awaitingSince = System.currentTimeMillis();
        }
        return sent;
    }

    /**
     * A snapshot return destination of INVENTORY or PAUSE_MENU hands off to the client; with no
     * snapshot or a NONE destination, the screen is replaced by a pause screen.
     */
    private void back() {
        if (snapshot != null && snapshot.returnDestination() != CharacterFlowSnapshotPayload.ReturnDestination.NONE) {
            if (snapshot.returnDestination() == CharacterFlowSnapshotPayload.ReturnDestination.INVENTORY) {
                CharacterFlowClient.returnToInventory();
            } else if (snapshot.returnDestination() == CharacterFlowSnapshotPayload.ReturnDestination.PAUSE_MENU) {
                CharacterFlowClient.returnToPauseMenu();
            }
            return;
        }
        if (minecraft != null) {
            minecraft.gui.setScreen(new PauseScreen(true));
        }
    }

    /**
     * Outside a pending delete, or while waiting for a reply, it only resets the hold. Otherwise
     * it sends DELETE for the pending slot with its confirmation token and always resets the hold
     * afterwards.
     */
    private void confirmDelete() {
        if (!serverDeletePending() || awaitingServer) {
            deleteHoldStarted = -1L;
            return;
        }
        awaitingServer = awaiting(CharacterFlowClient.send(CharacterFlowActionPayload.Action.DELETE,
                snapshot.pendingDeleteSlot(), "", snapshot.deleteConfirmationToken()));
        deleteHoldStarted = -1L;
    }

    /**
     * Shifts scroll just enough to bring the focused row inside the faded margins. With a band at
     * y 40 and height 200 the pad is 14, so a row top of 45 (under 54) lowers scroll by 9. The
     * result is then clamped to the layout's range, and is zero when nothing can scroll.
     */
    private void scrollToFocus() {
        CharacterSelectLayout l = layout;
        if (l == null) {
            return;
        }
        int rows = rowCount();
        int maximum = l.maxScroll(rows);
        if (maximum <= 0) {
            scroll = 0.0f;
            return;
        }
        CharacterFlowLayout.Rect band = l.rosterBand();
        int pad = Math.round(band.height() * BAND_FADE);
        CharacterFlowLayout.Rect row = rowRect(l, focus);
        if (row.y() < band.y() + pad) {
            scroll -= (float) (band.y() + pad - row.y());
        } else if (row.bottom() > band.bottom() - pad) {
            scroll += (float) (row.bottom() - (band.bottom() - pad));
        }
        scroll = Math.clamp(scroll, 0.0f, maximum);
    }

    /**
     * Top is the band top plus the layout's resting offset for this row count, plus index times
     * row height and gap, minus the rounded scroll; x is always 0.
     */
    private CharacterFlowLayout.Rect rowRect(CharacterSelectLayout l, int index) {
        CharacterFlowLayout.Rect band = l.rosterBand();
        int top = band.y() + l.restingOffset(rowCount())
                + index * (l.rowHeight() + l.rowGap()) - Math.round(scroll);
        return new CharacterFlowLayout.Rect(0, top, l.rowWidth(), l.rowHeight());
    }

    /**
     * Position is the row centre's fraction of the band. At or beyond either end the fade is 0,
     * and inside the 7% margins it ramps linearly: a band at y 100 with height 200 and a centre at
     * 105 gives 0.025/0.07, about 0.357.
     */
    private static float bandFade(CharacterSelectLayout l, int centerY) {
        CharacterFlowLayout.Rect band = l.rosterBand();
        float position = (float) (centerY - band.y()) / band.height();
        if (position <= 0.0f || position >= 1.0f) {
            return 0.0f;
        }
        if (position < BAND_FADE) {
            return position / BAND_FADE;
        }
        if (position > 1.0f - BAND_FADE) {
            return (1.0f - position) / BAND_FADE;
        }
        return 1.0f;
    }

    /**
     * A non-blank server status always wins, then the waiting message, then loading or the default
     * prompt.
     */
    private String status() {
        if (snapshot != null && snapshot.status() != null && !snapshot.status().isBlank()) {
            return snapshot.status();
        }
        if (awaitingServer) {
            return "Waiting for the server...";
        }
        return snapshot == null ? "Loading your characters..." : "Select your character.";
    }

    /**
     * True only when focus sits on the snapshot's pending slot and the token is non-zero and not
     * the dismissed one.
     */
    private boolean serverDeletePending() {
        return snapshot != null && snapshot.pendingDeleteSlot() >= 0
                && snapshot.pendingDeleteSlot() == focus
                && snapshot.deleteConfirmationToken() != 0L
                && snapshot.deleteConfirmationToken() != dismissedDeleteToken;
    }

    private boolean activeSlot(int index) {
        return snapshot != null && snapshot.activeSlot() == index;
    }

    private List<CharacterFlowSnapshotPayload.SlotSummary> summaries() {
        return snapshot == null || snapshot.slots() == null ? List.of() : snapshot.slots();
    }

    private int rowCount() {
        return summaries().size();
    }

    /**
     * Returns null for an out-of-range index, a null entry, or an entry whose slotIndex differs
     * from its list position, so such rows are drawn as empty.
     */
    private CharacterFlowSnapshotPayload.SlotSummary summary(int index) {
        List<CharacterFlowSnapshotPayload.SlotSummary> summaries = summaries();
        if (index < 0 || index >= summaries.size()) {
            return null;
        }
        CharacterFlowSnapshotPayload.SlotSummary summary = summaries.get(index);
        return summary == null || summary.slotIndex() != index ? null : summary;
    }

    /**
     * XORs the session nonce with (index + 1) rotated left 21 bits, so index 0 yields nonce ^
     * 2097152; a null snapshot uses a nonce of 1.
     */
    private long previewId(int index) {
        long nonce = snapshot == null ? 1L : snapshot.sessionNonce();
        return nonce ^ Long.rotateLeft(index + 1L, 21);
    }

    /**
     * Appends the clan unless it is blank or "None" in any case; a blank name yields "Unnamed
     * Soul" with no clan.
     */
    private static String fullName(CharacterFlowSnapshotPayload.SlotSummary summary) {
        String name = summary.characterName();
        if (name == null || name.isBlank()) {
            return "Unnamed Soul";
        }
        String clan = summary.clan();
        return clan == null || clan.isBlank() || "None".equalsIgnoreCase(clan) ? name : name + " " + clan;
    }

    /**
     * Tutorial slots show "Lost Soul", slots with creation unfinished show "Unfinished Soul", and
     * completed slots show the rank's display name or "Unranked".
     */
    private static String title(CharacterFlowSnapshotPayload.SlotSummary summary) {
        if (summary.inTutorial()) {
            return "Lost Soul";
        }
        return summary.creationComplete() ? safe(RankData.displayName(summary.rank()), "Unranked") : "Unfinished Soul";
    }

    private static String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Scales only the top alpha byte by the clamped factor and keeps RGB: alpha 0xBF (191) at 0.5
     * rounds 95.5 up to 96.
     */
    private static int alpha(int argb, float factor) {
        int value = Math.round((argb >>> 24) * Math.clamp(factor, 0.0f, 1.0f));
        return (value & 0xFF) << 24 | (argb & 0x00FFFFFF);
    }

    /**
     * Interpolates each of the four bytes separately, alpha included: footer alpha 158 to 230 at
     * 0.0625 gives 162.5, rounded to 163.
     */
    private static int mix(int from, int to, float amount) {
        float weight = Math.clamp(amount, 0.0f, 1.0f);
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int low = from >>> shift & 0xFF;
            int high = to >>> shift & 0xFF;
            result |= Math.round(low + (high - low) * weight) << shift;
        }
        return result;
    }

    /**
     * keyWidth is the width of the key cap alone, while bounds covers the cap plus its label and
     * is what clicks and hover test against.
     */
    private record Control(String key, String label, int keyWidth, CharacterFlowLayout.Rect bounds) {
    }
}

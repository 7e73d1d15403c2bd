package net.mcreator.bleachcraft.client.party;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.bleachcraft.client.hud.BleachHudFont;
import net.mcreator.bleachcraft.client.hud.UpheavalInk;
import net.mcreator.bleachcraft.party.PartyActionPayload;
import net.mcreator.bleachcraft.party.PartySnapshotPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * The party screen: a card with the player list on the left and your party on the
 * right, plus a footer with key hints and the latest status message.
 *
 * <p>The card art, the footer and the tooltip are painted into baked textures
 * ({@link PartyArt.Painter}) that are only rebuilt when their content hash changes;
 * text is drawn as vector text on top, and spirit orbs are drawn as their own small
 * textures. Click regions are recorded during the same paint pass, so hovering,
 * acting and the art always agree (see {@link #hitAt}).
 */
public final class PartyScreen extends Screen {

    /** Translation key prefix. */
    private static final String P = "screen.bleachcraft.party.";

    /** Max members in a party. */
    private static final int MAX = 6;

    /** Invitation lifetime, seconds. */
    private static final double INVITE_S = 60.0;

    // Text sizes: 1 normal, 2 larger, 3 title.
    private static final int SMALL = 1;
    private static final int NAME = 1;
    private static final int HEAD = 2;
    private static final int TITLE = 3;
    /** Gap between words, in unscaled face pixels. */
    private static final int SPACE = 5;

    // ───── text anchors ─────
    private static final int LEFT = 0x0;
    private static final int CENTER = 0x1;
    private static final int RIGHT = 0x2;

    /** Open animation duration (s). */
    private static final double OPEN_S = 0.32;

    /** Close slide-out duration (s). */
    private static final double CLOSE_S = 0.18;

    /** How long a status message shows in the footer. */
    private static final double MESSAGE_S = 4.0;

    /** The screen behind; drawn with mouse -1 so its hovers stay inactive. */
    @Nullable
    private final Screen parent;
    /** Baked textures for the shade, card, footer, orbs and tooltip. */
    private final PartyTextures textures = new PartyTextures();
    /**
     * This cache is shared by all three painters and cleared on resize and removal.
     */
    private final Map<String, PartyArt.Tex> cache = new HashMap<>();
    /** One painter each for the card, the footer and the tooltip. */
    private final PartyArt.Painter cardPaint = new PartyArt.Painter(cache);
    private final PartyArt.Painter footPaint = new PartyArt.Painter(cache);
    private final PartyArt.Painter tipPaint = new PartyArt.Painter(cache);
    /** Translated labels, resolved once per key. */
    private final Map<String, String> words = new HashMap<>();

    // ───── layout, in layout texels ─────
    private int uiScale = 2;
    private int pixelScale = 1;
    private int layoutW = 960;
    private int layoutH = 540;
    private Box card = new Box(0, 0, 1, 1);
    private Box left = card;
    private Box right = card;
    private int split;          // x of the divider between the halves
    private int bubbleW;
    private final int bubbleH = 50;
    private final int bubbleGap = 8;
    /** Bubbles that fit one page of the player list. */
    private int perPage = 2;
    private String layoutFor = "";

    // ───── animation ─────
    private final long openedAt = System.nanoTime();
    private boolean closing;
    private long closingAt;
    private boolean returning;

    // ───── input ─────
    /** The hit region under the mouse, by string id ("pgL", "m<uuid>", "p<uuid>"…). */
    @Nullable
    private String hover;
    @Nullable
    private String pressed;
    /** Player-list page. */
    private int page;
    /** Mouse in layout texels. */
    private double mouseX = -1_000_000;
    private double mouseY = -1_000_000;
    /** {@link #mouseY} minus the card's slide-in offset — the space the card's hit regions are in. */
    private double cardMouseY = -1_000_000;
    /** The card's slide-in offset from the last frame, used to map clicks. */
    private int lastDy;
    /** The snapshot {@link #view} was last read from (compared by identity). */
    private net.mcreator.bleachcraft.party.@Nullable PartySnapshotPayload seen;
    /** The current status message shown in the footer. */
    private String message = "";
    private long messageAt;
    private int messageColour = 0xEEF1F5;

    // ───── per-frame draw lists ─────
    /** Clickable regions, recorded at draw time in card space. */
    private final List<Hit> hits = new ArrayList<>();
    /** Text queued this frame, drawn after the textures. */
    private final List<Txt> texts = new ArrayList<>();
    /** Spirit orbs queued this frame. */
    private final List<OrbDraw> orbs = new ArrayList<>();
    /** True while a pass runs only to build a texture — suppresses recording of
        {@link #hits}, {@link #texts}, {@link #orbs} and {@link #tip}. */
    private boolean replay;
    /** The name under the cursor, for its tooltip. */
    @Nullable
    private Who tip;

    /** Model the latest snapshot was read into (see {@link #readSnapshot}). */
    private View view = View.EMPTY;

    // ───── model ─────

    /** An axis-aligned region in layout texels. */
    private record Box(int x, int y, int w, int h) {
    }

    /** A clickable region; {@code act} is null for regions that only carry hover identity. */
    private record Hit(double x, double y, double w, double h, String id, @Nullable Runnable act) {
        /**
         * Right and bottom edges are excluded, so touching regions never both claim a point.
         */
        boolean contains(double px, double py) {
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    /** A word queued for vector rendering (see {@link #text}). */
    private record Txt(String text, int x, int y, float scale, int rgb, double alpha, int layer) {
    }

    /** A spirit orb queued for drawing. */
    private record OrbDraw(String race, int orbSize, double x, double y, double alpha) {
    }

    /** One listed player. */
    private record Who(java.util.UUID id, String name, String user, String race, boolean you, int state) {
    }

    /** Everything {@link #extractRenderState} draws, derived from the server snapshot. */
    private record View(
            List<Who> players, List<Who> members, boolean inParty, java.util.@Nullable UUID leader,
            boolean leads, boolean friendlyFire,
            // outgoing: invitee -> seconds left.  inviter: the newest live invitation to us.
            LinkedHashMap<java.util.UUID, Double> outgoing, Map<java.util.UUID, String> outgoingNames,
            @Nullable Who inviter, double inviteLeft) {
        static final View EMPTY = new View(List.of(), List.of(), false, null, false, false,
                new LinkedHashMap<>(), Map.of(), null, 0);
    }

    public PartyScreen(@Nullable final Screen parent) {
        super(Component.translatable(P + "title"));
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Esc is handled in keyPressed so it plays the close animation instead of closing at once.
     */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    // ───── lifecycle ─────

    /** Clears the parent's focus and asks the server for the party state. */
    @Override
    public void added() {
        super.added();
        if (this.parent != null) {
            this.parent.clearFocus();
        }
        send(PartyActionPayload.Action.OPEN, null);
    }

    /** Forwards the resize to the parent screen as well. */
    @Override
    public void resize(final int width, final int height) {
        if (this.parent != null) {
            this.parent.resize(width, height);
        }
        super.resize(width, height);
    }

    @Override
    public void removed() {
        // CLOSE is sent only while a connection exists.
        if (this.minecraft != null && this.minecraft.getConnection() != null) {
            send(PartyActionPayload.Action.CLOSE, null);
        }
        // The baked textures are released and their cache emptied when the screen goes away.
        this.textures.close();
        this.cache.clear();
        // Unless we are returning to it, the parent is torn down with us.
        if (!this.returning && this.parent != null) {
            this.parent.removed();
        }
        super.removed();
    }

    @Override
    public void onClose() {
        startClose();
    }

    @Override
    public void tick() {
        if (this.closing) {
            // When animations are off the close completes on the next tick. Otherwise it completes
            // once CLOSE_S has passed.
            final double t = this.still() ? 1 : (System.nanoTime() - this.closingAt) / 1.0E9 / CLOSE_S;
            if (t >= 1) {
                back();
            }
        }
    }

    private void startClose() {
        // Esc and onClose both lead here, so a second call is ignored.
        if (this.closing) {
            return;
        }
        press();
        this.closing = true;
        this.closingAt = System.nanoTime();
        // With animations off, there is no slide to wait for.
        if (this.still()) {
            back();
        }
    }

    private void back() {
        if (this.minecraft == null) {
            return;
        }
        // This must be set before setScreen, because the screen change calls removed() here. That
        // check keeps the parent alive when we are returning to it.
        this.returning = true;
        this.minecraft.gui.setScreen(this.parent);
    }

    /** True when the panorama speed option is off: no animations. */
    private boolean still() {
        return this.minecraft != null && this.minecraft.options.panoramaSpeed().get() <= 0.0;
    }

    private static void send(final PartyActionPayload.Action action, final java.util.@Nullable UUID target) {
        ClientPacketDistributor.sendToServer(new PartyActionPayload(action, target));
    }

    private static void press() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(BleachSounds.UI_BUTTON_MINOR.get(), 1.0F, 1.0F));
    }

    // ───── layout ─────

    /** A label from the lang file, upper-cased and cached. */
    private String t(final String key) {
        return this.words.computeIfAbsent(key, k -> Component.translatable(P + k).getString().toUpperCase(Locale.ROOT));
    }

    /**
     * Labels with arguments are not cached, since the arguments vary.
     */
    private static String t(final String key, final Object... args) {
        return Component.translatable(P + key, args).getString().toUpperCase(Locale.ROOT);
    }

    /** Derive every measure from the window, once per real resize. */
    private void measure() {
        final int rw = Math.max(1, this.minecraft.getWindow().getWidth());
        final int rh = Math.max(1, this.minecraft.getWindow().getHeight());
        // The key is the real window size in pixels, so the layout is rebuilt only when those
        // pixels change.
        final String key = rw + "x" + rh;
        if (key.equals(this.layoutFor)) {
            return;
        }
        this.layoutFor = key;
        // Baked textures are sized in layout texels, so a new window size invalidates them all.
        this.cache.clear();
        // The layout stays near 540 texels tall. A 1080-pixel window gives uiScale 2 and layoutH
        // 540. 1440 gives 3 and 480. 720 gives 1 and 720.
        this.uiScale = Math.max(1, Math.round(rh / 540F));
        // Rounded, then kept at least 1: 1080 and 1440 give 1, 2160 gives 2, and very short
        // windows give 1.
        this.pixelScale = Math.max(1, Math.round(rh / 1080F));
        this.layoutW = rw / this.uiScale;
        this.layoutH = rh / this.uiScale;
        // For a 960x540 layout, the card is 860x448 at (50, 50). It is capped at 860 wide and 448
        // tall, keeps at least 24 texels each side, and sits 4 texels below centre.
        final int cw = Math.min(this.layoutW - 48, 860);
        final int ch = Math.min(this.layoutH - 92, 448);
        this.card = new Box(Math.round((this.layoutW - cw) / 2F), Math.round((this.layoutH - ch) / 2F) + 4, cw, ch);
        // The divider sits at 60% of the card width. For an 860-wide card at x 50, that is 566.
        this.split = this.card.x() + Math.round(this.card.w() * 0.60F);
        // With the numbers above, the left half is 480 wide from card.x + 20, and the right half
        // is 308 wide from split + 16. Both are 364 tall and start 62 below the card top.
        this.left = new Box(this.card.x() + 20, this.card.y() + 62, this.split - this.card.x() - 36, this.card.h() - 84);
        this.right = new Box(this.split + 16, this.card.y() + 62, this.card.x() + this.card.w() - this.split - 36,
                this.card.h() - 84);
        // Two bubble columns; as many rows as fit the left half.
        this.bubbleW = (this.left.w() - this.bubbleGap) / 2;
        // Bubbles are 236 wide in that layout. Rows are (364 - 24) / 58 = 5, so each page holds 10
        // bubbles. Even a very short card keeps one row.
        final int rows = Math.max(1, (this.left.h() - 24) / (this.bubbleH + this.bubbleGap));
        this.perPage = rows * 2;
    }

    /** Read the latest snapshot into the view model (and pick up its status note). */
    private void readSnapshot() {
        final var snap = PartyClientState.snapshot();
        final long nowMs = System.currentTimeMillis();
        // Snapshots are compared by identity, so each received snapshot shows its note once. A new
        // snapshot carrying the same note restarts the message timer.
        if (snap != this.seen) {
            if (snap != null && !snap.note().isEmpty()) {
                // The note is a translation key plus one argument, resolved here.
                this.message = Component.translatable(snap.note(), (Object) snap.noteArg())
                        .getString().toUpperCase(Locale.ROOT);
                this.messageAt = System.nanoTime();
                this.messageColour = snap.noteBad() ? 0xEC545C : 0xEEF1F5;
            }
            this.seen = snap;
        }
        final LocalPlayer player = this.minecraft.player;
        final java.util.UUID me = player == null ? new java.util.UUID(0, 0) : player.getUUID();
        final String myName = player == null ? "" : player.getGameProfile().name();

        if (snap == null) {
            // Before the first snapshot there is only ourselves.
            final Who you = new Who(me, myName, myName, "human", true, 0);
            this.view = new View(List.of(you), List.of(you), false, null, false, false,
                    new LinkedHashMap<>(), Map.of(), null, 0);
            return;
        }
        // Countdowns are measured from when the snapshot was received.
        final double elapsed = (nowMs - PartyClientState.receivedAt()) / 1000.0;
        final List<Who> players = new ArrayList<>();
        final Map<java.util.UUID, Who> byId = new HashMap<>();
        Who you = null;
        for (final var r : snap.roster()) {
            final Who w = new Who(r.id(), r.name(), r.username(), PartyArt.race(r.race()), r.id().equals(me), r.state());
            byId.put(w.id(), w);
            if (w.you()) {
                you = w;
            } else {
                players.add(w);
            }
        }
        if (you == null) {
            // When the roster lacks us, we are marked state 1 while in a party and state 0
            // otherwise.
            you = new Who(me, myName, myName, "human", true, snap.inParty() ? 1 : 0);
        }
        // The local player is always first in the player list, even when the roster lacks them.
        players.add(0, you);

        final List<Who> members = new ArrayList<>();
        if (snap.inParty()) {
            for (final var m : snap.members()) {
                final Who known = byId.get(m.id());
                // The user name comes from the roster when the member is listed there, otherwise
                // it falls back to the display name.
                final Who w = new Who(m.id(), m.name(), known == null ? m.name() : known.user(),
                        PartyArt.race(m.race()), m.id().equals(me), 1);
                if (m.id().equals(snap.leader())) {
                    // The leader is moved to the front, so the first party row is the leader's.
                    members.add(0, w);
                } else {
                    members.add(w);
                }
            }
        } else {
            members.add(you);
        }

        final boolean leads = snap.inParty() && me.equals(snap.leader());
        // The map keeps snapshot order. Pending invitees fill the open party slots in that order.
        final LinkedHashMap<java.util.UUID, Double> outgoing = new LinkedHashMap<>();
        final Map<java.util.UUID, String> outgoingNames = new HashMap<>();
        for (final var out : snap.outgoing()) {
            // Ticks are converted at 20 per second, and the time since the snapshot arrived is
            // subtracted. For example, 1200 ticks received 5 s ago leaves 55 s. Expired entries
            // are dropped.
            final double leftS = out.ticksLeft() / 20.0 - elapsed;
            if (leftS > 0) {
                outgoing.put(out.id(), leftS);
                outgoingNames.put(out.id(), out.name());
            }
        }
        // The newest invitation that has not expired wins.
        Who inviter = null;
        double inviteLeft = 0;
        final List<net.mcreator.bleachcraft.party.PartySnapshotPayload.Incoming> incoming = snap.incoming();
        // The list is walked from the end, so the last entry that has not expired wins.
        for (int i = incoming.size() - 1; i >= 0; i--) {
            final var in = incoming.get(i);
            final double leftS = in.ticksLeft() / 20.0 - elapsed;
            if (leftS <= 0) {
                continue;
            }
            final Who known = byId.get(in.inviter());
            inviter = new Who(in.inviter(), in.inviterName(),
                    known == null ? in.inviterName() : known.user(),
                    PartyArt.race(in.race()), false, known == null ? 0 : known.state());
            inviteLeft = leftS;
            break;
        }
        this.view = new View(players, members, snap.inParty(), snap.leader(), leads,
                snap.friendlyFire(), outgoing, outgoingNames, inviter, inviteLeft);
    }

    // ───── rendering ─────

    /** The parent screen behind us, drawn with its mouse out of reach. */
    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        if (this.parent != null) {
            // The parent is drawn with mouse -1 so none of its hovers light up. Each layer gets
            // its own stratum below ours.
            this.parent.extractBackground(graphics, -1, -1, partialTick);
            graphics.nextStratum();
            this.parent.extractRenderState(graphics, -1, -1, partialTick);
            graphics.nextStratum();
        } else {
            super.extractBackground(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mx, final int my, final float partial) {
        this.measure();
        this.readSnapshot();
        final double gs = this.minecraft.getWindow().getGuiScale();
        // open: 0→1 while opening, 1→0 while closing; ease drives the card's slide.
        final double open;
        final double ease;
        if (this.closing) {
            open = this.still() ? 0 : 1 - PartyArt.clamp01((System.nanoTime() - this.closingAt) / 1.0E9 / CLOSE_S);
            // Squaring makes the card drop fast at first. At open 0.5, ease is 0.25 and the card
            // is already three quarters of the way down.
            ease = open * open;
        } else {
            open = this.still() ? 1 : PartyArt.clamp01((System.nanoTime() - this.openedAt) / 1.0E9 / OPEN_S);
            // The curve starts at 0 and ends at 1. The factor in brackets never drops below 0.45
            // (at open 0.5), so the card never overshoots. At open 0.5, ease is 1 - 0.125 * 0.45 ≈
            // 0.944.
            ease = 1 - Math.pow(1 - open, 3) * (1 - 2.2 * open * (1 - open));
        }
        // The slide offset runs from the card's distance to the bottom edge (ease 0) down to 0
        // (ease 1). For example, with layoutH 540, card.y 50 and ease 0.5, the card sits 245
        // texels low.
        final int dy = (int) Math.round((1 - ease) * (this.layoutH - this.card.y()));
        this.mouseX = mx * gs / this.uiScale;
        this.mouseY = my * gs / this.uiScale;
        this.cardMouseY = this.mouseY - dy;
        // Mouse events arrive between frames. texel() subtracts this stored offset so clicks land
        // in the same card space as cardMouseY.
        this.lastDy = dy;
        // Hover is resolved against the hits recorded in the previous frame, because the list is
        // cleared just below. The colours chosen in this pass therefore always follow last frame's
        // regions.
        this.hover = this.closing ? null : hitAt(this.mouseX, this.cardMouseY);

        // Record pass: fills hits/texts/orbs and the painters' content hashes.
        this.texts.clear();
        this.orbs.clear();
        this.hits.clear();
        this.tip = null;
        // The record pass runs with replay off so hits, texts, orbs and the tooltip target are
        // collected once. The texture builders below rerun the same passes with replay on, so
        // nothing is added twice.
        this.replay = false;
        this.cardPaint.begin(null);
        this.cardPass();
        // Each signature is read right after its pass, before a texture builder calls begin again
        // on the same painter. The builder runs only when this signature changes, so the replayed
        // pass must paint exactly what the record pass hashed.
        final long cardSig = this.cardPaint.hash;
        this.footPaint.begin(null);
        this.footerPass();
        final long footSig = this.footPaint.hash;
        // Draw in window pixels.
        final Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Drawing happens in window pixels, so every layout position below is multiplied by
            // uiScale.
            pose.scale((float) (1 / gs), (float) (1 / gs));
            // The shade covers the whole screen and only fades.
            final double shadeA = this.closing ? open : PartyArt.clamp01(open * 1.6);
            final int w = this.layoutW;
            final int h = this.layoutH;
            // While opening, the shade reaches full strength at open 0.625. While closing, it
            // follows open directly.
            this.textures.draw(graphics, "shade", w + "x" + h,
                    () -> PartyArt.shade(w, h, 0.95), 0, 0, this.uiScale, shadeA);
            // Once fully closed, the card and its orbs are skipped.
            if (open > 0) {
                // The card texture is baked with an 8-texel margin around the card.
                final int ox = this.card.x() - 8;
                final int oy = this.card.y() - 8;
                final int cw = this.card.w() + 16;
                final int ch = this.card.h() + 16;
                this.textures.draw(graphics, "card", cardSig, () -> {
                    final PartyArt.Tex c = new PartyArt.Tex(ox, oy, cw, ch);
                    // Replay is set before the pass and cleared after it, so the rebuild paints
                    // the texture without touching this frame's draw lists.
                    this.replay = true;
                    this.cardPaint.begin(c);
                    this.cardPass();
                    this.replay = false;
                    return c;
                }, ox * this.uiScale, (oy + dy) * this.uiScale, this.uiScale, 1);
                for (final OrbDraw o : this.orbs) {
                    // The signature never changes, so each race and size is baked once.
                    this.textures.draw(graphics, "orb_" + o.race() + "_" + o.orbSize(), "v1",
                            () -> PartyArt.fineOrb(o.race(), o.orbSize()),
                            (int) Math.round(o.x() * this.uiScale), (int) Math.round((o.y() + dy) * this.uiScale),
                            this.pixelScale, o.alpha());
                }
            }
            // The footer does not slide: it only fades.
            final double footA = PartyArt.clamp01(open);
            this.textures.draw(graphics, "footer", footSig, () -> {
                final PartyArt.Tex f = new PartyArt.Tex(0, this.layoutH - 34, this.layoutW, 34);
                this.replay = true;
                this.footPaint.begin(f);
                this.footerPass();
                this.replay = false;
                return f;
            }, 0, (this.layoutH - 34) * this.uiScale, this.uiScale, footA);
            // Card text slides with the card; footer text stays put at the footer's fade.
            for (final Txt t : this.texts) {
                // Card text is drawn only while the card is visible. Tooltip words (layer 2) are
                // left to drawTip.
                if (t.layer() == 0 && open > 0) {
                    this.drawText(graphics, t, dy * this.uiScale, 1);
                } else if (t.layer() == 1) {
                    this.drawText(graphics, t, 0, footA);
                }
            }
            // The tooltip floats over everything: its own stratum.
            graphics.nextStratum();
            this.drawTip(graphics);
        } finally {
            pose.popMatrix();
        }
    }

    private void drawText(final GuiGraphicsExtractor graphics, final Txt t,
                          final int dyTexels, final double alpha) {
        final double total = t.alpha() * alpha;
        final int ai = (int) Math.round(PartyArt.clamp01(total) * 255);
        // Words whose combined alpha rounds below 4 of 255 are skipped rather than drawn.
        if (ai < 4) {
            return;
        }
        // The colour must be 24-bit RGB because alpha is shifted into the top byte.
        BleachHudFont.draw(graphics, this.font, t.text(), t.x(), t.y() + dyTexels, t.scale(), ai << 24 | t.rgb());
    }

    /** The id of the hit region at the point; later regions win ties. */
    @Nullable
    private String hitAt(final double x, final double y) {
        // Regions are recorded in draw order, so the region drawn last (the topmost) claims a
        // shared point.
        String best = null;
        for (final Hit h : this.hits) {
            if (h.contains(x, y)) {
                best = h.id();
            }
        }
        return best;
    }

    /** Records a clickable region (skipped during texture builds). */
    private void hit(final double x, final double y, final double w, final double h,
                     final String id, @Nullable final Runnable act) {
        if (!this.replay) {
            this.hits.add(new Hit(x, y, w, h, id, act));
        }
    }

    // ───── drawing helpers ─────

    /** Advance of one word in unscaled face pixels. */
    private int faceWidth(final String word) {
        final UpheavalInk ink = BleachHudFont.ink();
        return ink != null ? ink.width(word) : BleachHudFont.width(this.font, word);
    }

    /** Advance of a line in unscaled face pixels: the words plus a {@link #SPACE} gap between each. */
    private int faceW(final String content) {
        final String[] parts = content.split(" ", -1);
        int w = 0;
        for (int i = 0; i < parts.length; i++) {
            w += this.faceWidth(parts[i]) + (i > 0 ? 5 : 0);
        }
        return w;
    }

    private double unitOf(final int size) {
        // Layout texels per face pixel. For example, size 2 with pixelScale 1 and uiScale 2 gives
        // 1.0.
        return (double) (size * this.pixelScale) / this.uiScale;
    }

    /** Rendered width of a line in layout texels. */
    private double textW(final String content, final int size) {
        // One face pixel is dropped from the advance, and the result is kept at or above 0 for
        // empty text. For example, a face width of 20 at SMALL with uiScale 2 gives 9.5 texels.
        return Math.max(0, this.faceW(content) - 1) * this.unitOf(size);
    }

    /**
     * Queues a line of text, vertically centred on {@code cy} and anchored at {@code x}
     * by {@code anchor}. Each word is queued separately at its own pen position.
     *
     * @return the line's width in layout texels
     */
    private double text(final String content, final double x, final double cy, final int size,
                        final int rgb, final double alpha, final int anchor, final int layer) {
        final double unit = this.unitOf(size);
        final double w = this.textW(content, size);
        // During replay, the width is still returned so the texture pass lays out exactly like the
        // record pass.
        if (this.replay || content.isEmpty()) {
            return w;
        }
        // Centre on the ink box of the line when the ink font is available.
        final UpheavalInk ink = BleachHudFont.ink();
        final double mid;
        if (ink != null) {
            final String inked = content.replace(" ", "");
            // A line of only spaces has no ink, so a single letter's box stands in for centring.
            final double[] box = ink.inkBox(inked.isEmpty() ? "A" : inked);
            mid = (box[2] + box[3]) / 2;
        } else {
            mid = 7;
        }
        // With no ink font, mid is 7, so the pen sits at cy. With ink, lines with different
        // letters shift so their ink centres line up.
        final double y = cy + 7 * unit - mid * unit;
        double pen = anchor == 2 ? x - w : anchor == 1 ? x - w / 2 : x;
        final float scale = size * this.pixelScale;
        for (final String word : content.split(" ", -1)) {
            if (!word.isEmpty()) {
                this.texts.add(new Txt(word,
                        (int) Math.round(pen * this.uiScale),
                        (int) Math.round(y * this.uiScale),
                        scale, rgb, alpha, layer));
            }
            // The pen also advances over empty words, so runs of spaces keep their width, matching
            // faceW.
            pen += (this.faceWidth(word) + 5) * unit;
        }
        return w;
    }

    /** Card-layer text. */
    private double text(final String content, final double x, final double cy, final int size,
                        final int rgb, final double alpha, final int anchor) {
        return this.text(content, x, cy, size, rgb, alpha, anchor, 0);
    }

    /** The content trimmed to fit the width, with "..." when cut. */
    private String fit(final String content, final int size, final double w) {
        if (this.textW(content, size) <= w) {
            return content;
        }
        String s = content;
        // Characters are cut one at a time, but at least one is always kept. A width too small for
        // one character plus "..." still returns that, overflowing.
        while (s.length() > 1 && this.textW(s + "...", size) > w) {
            s = s.substring(0, s.length() - 1);
        }
        return s.stripTrailing() + "...";
    }

    /** Sets the tooltip target when the mouse is over a drawn name. */
    private void nameHit(final Who p, final double x, final double cy, final double w) {
        if (this.replay || this.mouseX < x || this.mouseX >= x + w) {
            return;
        }
        // A name counts as hovered within 7 texels above or below its line centre, in card space.
        if (Math.abs(this.cardMouseY - cy) <= 7) {
            this.tip = p;
        }
    }

    private static String upper(final String s) {
        return s.toUpperCase(Locale.ROOT);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  THE CARD
    // ─────────────────────────────────────────────────────────────────────

    /** Draws the largest prebaked orb that fits {@code maxH}, or else a small painted
     *  disc, centred vertically on {@code cy}. Returns the drawn width. */
    private int drawOrb(final String race, final double cx, final double cy, final double maxH,
                        final double alpha) {
        final int[] orbSizes = {48, 32};
        for (int s : orbSizes) {
            // Printed size is twice the rounded 0.66 radius plus 4 (48 gives 68, 32 gives 46). In
            // layout texels this is divided by uiScale / pixelScale, so at uiScale 2 the sizes are
            // 34 and 23.
            final int printed = 2 * (int) Math.round(s * 0.66) + 4;
            final double extent = (double) (printed * this.pixelScale) / this.uiScale;
            if (extent <= maxH) {
                if (!this.replay) {
                    // Baked orbs are queued and drawn after the card texture, at pixelScale, so
                    // they sit above the card art.
                    this.orbs.add(new OrbDraw(race, s, cx, Math.round(cy - extent / 2), alpha));
                }
                return (int) Math.ceil(extent);
            }
        }
        // Neither fits: paint a small disc into the card instead.
        final int r = Math.max(2, (int) Math.floor((maxH - 2) / 2));
        final int size = 2 * r + 2;
        this.cardPaint.texelOrb(race, (int) Math.round(cx), (int) Math.round(cy - size / 2.0), r, alpha);
        return size;
    }

    private void cardPass() {
        final PartyArt.Painter p = this.cardPaint;
        final Box c = this.card;
        p.card(c.x(), c.y(), c.w(), c.h(), PartyArt.Style.of(
                0xB7BEC9, 0xF6F8FB, 0x8B93A0,
                0.35, 0.75, "outer"), 1);
        p.brackets(c.x(), c.y(), c.w(), c.h(), 1);
        // the divider between the halves.
        p.split(this.split, c.y() + 30, c.y() + c.h() - 24, 1);

        this.drawHeader(c);

        // ── the left half: PLAYERS ──
        this.drawPlayers(1);
        // ── the right half: PARTY ──
        this.drawParty(1);
    }

    private void drawHeader(final Box c) {
        final String title = this.t("title");
        final int cx = Math.round(c.x() + c.w() / 2F);
        final int cy = c.y() + 1;
        // The gap in the card's top edge is sized to the title plus 14 texels a side.
        final int half = (int) Math.ceil(this.textW(title, TITLE) / 2) + 14;
        this.cardPaint.titleGap(cx - half, cx + half, c.y(), cy, 1);
        this.text(title, cx, cy, TITLE, 0xFFC45C, 1, CENTER);
    }

    private void heading(final int x, final int y, final int w, final String label, final String note,
                         final double alpha, final boolean noteRight) {
        final double lw = this.text(label, x, y, HEAD, 0xEEF1F5, alpha, LEFT);
        if (noteRight) {
            this.text(note, x + w, y, SMALL, 0xB7BEC9, alpha, RIGHT);
        } else {
            this.text(note, x + lw + 10, y, SMALL, 0x8B93A0, alpha, LEFT);
        }
        this.cardPaint.rule(x, y + 16, w, alpha);
    }

    // ── the left half — PLAYERS ──

    private void drawPlayers(final double alpha) {
        final Box r = this.left;
        final List<Who> list = this.view.players();
        // Ceiling division: 11 players at 10 per page give 2 pages. There is always at least one
        // page.
        final int pages = Math.max(1, (list.size() + this.perPage - 1) / this.perPage);
        // The page is clamped again each frame so a shrinking list never leaves it past the end.
        this.page = Math.max(0, Math.min(this.page, pages - 1));
        this.heading(r.x(), r.y() - 26, r.w(), this.t("players"),
                this.t("online", list.size()), alpha, false);

        final int start = this.page * this.perPage;
        for (int i = 0; i < this.perPage && start + i < list.size(); i++) {
            final int col = i % 2;
            final int row = i / 2;
            final int bx = r.x() + col * (this.bubbleW + this.bubbleGap);
            final int by = r.y() + 4 + row * (this.bubbleH + this.bubbleGap);
            this.bubble(list.get(start + i), bx, by, this.bubbleW, this.bubbleH, alpha);
        }

        if (pages > 1) {
            final int cy = r.y() + r.h() - 6;
            final String indicator = this.t("page", this.page + 1, pages);
            final double cx = r.x() + r.w() / 2.0;
            this.text(indicator, cx, cy, SMALL, 0xB7BEC9, alpha, CENTER);
            final double iw = this.textW(indicator, SMALL);
            final int lx = (int) Math.round(cx - iw / 2 - 22);
            final int rx = (int) Math.round(cx + iw / 2 + 12);
            final boolean onL = this.page > 0;
            final boolean onR = this.page < pages - 1;
            final int colL = onL ? ("pgL".equals(this.hover) ? 0x2B52F0 : 0xB7BEC9) : 0x5A616E;
            final int colR = onR ? ("pgR".equals(this.hover) ? 0x2B52F0 : 0xB7BEC9) : 0x5A616E;
            // Page arrows.
            for (int i = 0; i < 5; i++) {
                // Five 1-texel columns of heights 1 to 9 make each arrow. The left arrow narrows
                // to the left, the right arrow to the right.
                this.cardPaint.rect(lx + i, cy - i, 1, 1 + i * 2, colL, alpha);
                this.cardPaint.rect(rx + 4 - i, cy - i, 1, 1 + i * 2, colR, alpha);
            }
            final int last = pages - 1;
            // The last page index is captured from this frame so the arrow cannot step past it.
            this.hit(lx - 4, cy - 8, 14, 16, "pgL", () -> this.page = Math.max(0, this.page - 1));
            this.hit(rx - 4, cy - 8, 14, 16, "pgR", () -> this.page = Math.min(last, this.page + 1));
        }
    }

    private void bubble(final Who p, final int x, final int y, final int w, final int h, final double alpha) {
        final String id = "p" + p.id();
        final double leftS = this.view.outgoing().get(p.id()) == null ? 0 : this.view.outgoing().get(p.id());
        // State 1 is treated as being in our party, as is the local player while in a party.
        final boolean mine = p.state() == 1 || (p.you() && this.view.inParty());
        // state 2: the player is in another party.
        final boolean other = p.state() == 2 && !p.you();
        // Only a player outside any party, or the party leader, may invite.
        final boolean canInvite = !p.you() && !mine && !other && (!this.view.inParty() || this.view.leads());
        final boolean hov = id.equals(this.hover) && canInvite;
        final boolean muted = other || mine;

        this.cardPaint.card(x, y, w, h, new PartyArt.Style(
                hov ? 0x2B52F0 : leftS > 0 ? PartyArt.mix(0x2B52F0, 0xB7BEC9, 0.5)
                        : mine ? PartyArt.mix(0x60D680, 0xB7BEC9, 0.55) : 0xB7BEC9,
                hov ? 0x96B0FF : 0xF6F8FB,
                hov ? PartyArt.darken(0x2B52F0, 0.40) : 0x8B93A0,
                hov ? 0.35 : 0.50, 0.80, PartyArt.orb(p.race()), muted ? 0.4 : 1,
                hov ? "bh" : "b"), alpha);

        final double cy = y + h / 2.0;
        // The name starts 6 texels after the orb, which begins 5 texels inside the bubble.
        final double nameX = x + 5 + this.drawOrb(p.race(), x + 5, cy, h - 8, alpha * (muted ? .6 : 1)) + 6;

        // trailing tag: "you" · member tick · other-party lock · invite countdown · invite plus.
        final int tx = x + w - 8;
        double tagW = 0;
        final int icy = (int) Math.round(cy);
        if (p.you()) {
            tagW = this.text(this.t("you"), tx, cy, SMALL, 0xFFC45C, alpha, RIGHT);
        } else if (mine) {
            this.cardPaint.pip(tx - 6, icy, 0x60D680, PartyArt.TICK, alpha);
            tagW = 12;
        } else if (other) {
            this.cardPaint.pip(tx - 6, icy, 0x8B93A0, PartyArt.LOCK, alpha);
            tagW = 12;
        } else if (leftS > 0) {
            tagW = this.text(this.t("seconds", (int) Math.ceil(leftS)), tx, cy, SMALL,
                    0x96B0FF, alpha, RIGHT);
            this.cardPaint.pip((int) Math.round(tx - tagW - 10), icy, 0x96B0FF, PartyArt.CLOCK, alpha);
            tagW += 18;
            // the shrinking invitation countdown line.
            this.cardPaint.rect(x + 4, y + h - 5, Math.round((w - 8) * (leftS / INVITE_S)), 1, 0x2B52F0, .9 * alpha);
        } else if (canInvite && hov) {
            this.cardPaint.pip(tx - 6, icy, 0x96B0FF, PartyArt.PLUS, alpha);
            tagW = 12;
        }
        final double nw = this.text(this.fit(upper(p.name()), NAME, tx - tagW - 8 - nameX), nameX, cy,
                NAME, other ? 0x8B93A0 : 0xEEF1F5, alpha, LEFT);
        this.nameHit(p, nameX, cy, nw);
        // The whole bubble is the invite target; members carry hover identity only.
        if (!p.you()) {
            // Members get a hover-only region, so clicking them sends nothing.
            this.hit(x, y, w, h, id, mine ? null : () -> send(PartyActionPayload.Action.INVITE, p.id()));
        }
    }

    // ── the right half — YOUR PARTY ──

    private void drawParty(final double alpha) {
        final Box r = this.right;
        int y = r.y();

        // The invitation box, shown only while an invitation to us is live.
        final Who from = this.view.inviter();
        // A live invitation box starts 30 texels above the right half and pushes the heading and
        // rows down by 82 texels.
        if (from != null && this.view.inviteLeft() > 0) {
            final int h = 68;
            final int top = y - 30;
            this.cardPaint.card(r.x(), top, r.w(), h, PartyArt.Style.of(
                    0x2B52F0, 0x96B0FF, PartyArt.darken(0x2B52F0, 0.40),
                    0.45, 0.80, "inv"), alpha);
            final double tx = r.x() + 6 + this.drawOrb(from.race(), r.x() + 6, top + 17, 26, alpha) + 6;
            this.text(this.t("invited_by"), tx, top + 11, SMALL, 0x96B0FF, alpha, LEFT);
            final double nw = this.text(this.fit(upper(from.name()), NAME, r.w() - (tx - r.x()) - 8),
                    tx, top + 23, NAME, 0xEEF1F5, alpha, LEFT);
            this.nameHit(from, tx, top + 23, nw);
            // The line under the name shrinks with the time left.
            this.cardPaint.rect(r.x() + 4, top + 34, Math.round((r.w() - 8) * (this.view.inviteLeft() / INVITE_S)), 1, 0x2B52F0, .9 * alpha);
            final int bw = (r.w() - 20) / 2;
            final java.util.UUID inviter = from.id();
            this.button(r.x() + 6, top + 40, bw, 22, this.t("accept"), "acc",
                    () -> send(PartyActionPayload.Action.ACCEPT, inviter), alpha, 0x60D680);
            this.button(r.x() + 14 + bw, top + 40, bw, 22, this.t("decline"), "dec",
                    () -> send(PartyActionPayload.Action.DECLINE, inviter), alpha, 0xB7BEC9);
            y += h + 14;
        }

        final List<Who> members = this.view.members();
        final boolean ffAvailable = this.view.inParty();

        this.heading(r.x(), y - 26, r.w(), this.t("your_party"),
                this.t("count", members.size(), MAX), alpha, true);

        // Six member/slot rows stretch to fill the gap down to the party tools.
        final int toolsY = r.y() + r.h() - 50;
        // The room runs from 4 texels below the heading to 8 texels above the party tools.
        final int room = toolsY - 8 - (y + 4);
        // Row height is room / 6 - 4, held between 22 and 50. For example, a room of 300 gives 46.
        final int sh = Math.max(22, Math.min(50, room / MAX - 4));
        final List<java.util.UUID> pending = new ArrayList<>(this.view.outgoing().keySet());
        for (int i = 0; i < MAX; i++) {
            final int sy = y + 4 + i * (sh + 4);
            if (i < members.size()) {
                final Who who = members.get(i);
                this.member(who, r.x(), sy, r.w(), sh, alpha, this.view.inParty() && who.id().equals(this.view.leader()));
            } else {
                // The index counts open slots only. With 2 members, slot 2 shows pending invitee 0
                // and slot 3 shows invitee 1.
                this.openSlot(r.x(), sy, r.w(), sh, alpha, i - members.size(), pending);
            }
        }

        if (ffAvailable) {
            final boolean ff = this.view.friendlyFire();
            final boolean lead = this.view.leads();
            // The friendly-fire row is one toggle target, for the leader only.
            final boolean hov = "ff".equals(this.hover) && lead;
            final int fy = toolsY;
            final int fh = 22;
            final double fcy = fy + fh / 2.0;
            this.cardPaint.card(r.x(), fy, r.w(), fh, PartyArt.Style.of(
                    hov ? 0x2B52F0 : 0x5A616E, hov ? 0x96B0FF : 0x8B93A0,
                    0x06070A, 0.50, 0.80, "ffc"), alpha);
            this.text(this.t("friendly_fire"), r.x() + 10, fcy, SMALL, lead ? 0xEEF1F5 : 0x8B93A0, alpha, LEFT);

            // The switch: track, fill and knob.
            final int sw = 30;
            final int sx = r.x() + r.w() - sw - 10;
            final int sy = (int) Math.round(fcy - 6);
            this.text(ff ? this.t("on") : this.t("off"), sx - 8, fcy, SMALL, ff ? 0xEC545C : 0x60D680, alpha, RIGHT);
            this.cardPaint.rect(sx, sy, sw, 12, 0x06070A, alpha);
            this.cardPaint.rect(sx + 1, sy + 1, sw - 2, 10,
                    ff ? PartyArt.darken(0xEC545C, 0.50) : PartyArt.darken(0x60D680, 0.60), alpha);
            // The knob sits at the right end when friendly fire is on.
            final int kx = ff ? (sx + sw - 12 - 1) : sx + 1;
            this.cardPaint.rect(kx, sy + 1, 12, 10, ff ? 0xEC545C : 0x60D680, alpha);
            this.cardPaint.rect(kx, sy + 1, 12, 2, 0xF6F8FB, .55 * alpha);
            if (!lead) {
                this.cardPaint.icon(PartyArt.LOCK, sx - 40, sy + 3,
                        0x8B93A0, alpha);
            }
            if (lead) {
                this.hit(r.x(), fy, r.w(), fh, "ff", () -> send(ff
                        ? PartyActionPayload.Action.FF_OFF : PartyActionPayload.Action.FF_ON, null));
            }

            // Leave / Disband (disband only for the leader).
            final int bw = lead ? (r.w() - 8) / 2 : r.w();
            this.button(r.x(), fy + fh + 6, bw, 22, this.t("leave"), "leave",
                    () -> send(PartyActionPayload.Action.LEAVE, null),
                    alpha, 0xB7BEC9);
            if (lead) {
                this.button(r.x() + bw + 8, fy + fh + 6, r.w() - bw - 8, 22, this.t("disband"), "disband",
                        () -> send(PartyActionPayload.Action.DISBAND, null),
                        alpha, 0xEC545C);
            }
        } else {
            // Centred help text when not in a party.
            this.text(this.t("click_to_invite"), r.x() + r.w() / 2.0, toolsY + 25, SMALL, 0x8B93A0, alpha, CENTER);
        }
    }

    private void member(final Who p, final int x, final int y, final int w, final int h, final double alpha, final boolean leader) {
        final String id = "m" + p.id();
        // Ids of a row's tool buttons start with the row id and a colon. Hovering promote or kick
        // keeps the row highlighted, and so keeps its tools shown. Without the prefix, moving onto
        // a tool would hide it.
        final boolean hov = this.hover != null && (this.hover.equals(id) || this.hover.startsWith(id + ":"));
        this.cardPaint.card(x, y, w, h, new PartyArt.Style(
                leader ? 0xFFC45C : hov ? 0xB7BEC9 : PartyArt.mix(0xB7BEC9, 0x5A616E, 0.3),
                leader ? 0xFFE6AA : 0xF6F8FB, leader ? 0x966828 : 0x8B93A0,
                0.50, 0.80, PartyArt.orb(p.race()), 1, "m"), alpha);
        final double cy = y + h / 2.0;
        double nx = x + 5 + this.drawOrb(p.race(), x + 5, cy, h - 8, alpha) + 6;
        if (leader) {
            this.cardPaint.icon(PartyArt.CROWN, (int) Math.round(nx), (int) Math.round(cy - 2.5), 0xFFC45C, alpha);
            nx += 11;
        }
        // Hover identity only; the tools below carry the actions.
        this.hit(x, y, w, h, id, null);
        // Promote/kick for other members while the leader hovers their row.
        boolean tools = this.view.leads() && !p.you() && hov;
        double rightX = x + w - 8;
        if (p.you()) {
            rightX -= this.text(this.t("you"), rightX, cy, SMALL, 0xFFC45C, alpha, RIGHT) + 8;
        }
        if (tools) {
            final java.util.UUID target = p.id();
            this.smallButton(x + w - 46, (int) Math.round(cy - 8), PartyArt.UP,
                    id + ":promote", () -> send(PartyActionPayload.Action.PROMOTE, target), 0xFFC45C, alpha);
            this.smallButton(x + w - 24, (int) Math.round(cy - 8), PartyArt.CROSS,
                    id + ":kick", () -> send(PartyActionPayload.Action.KICK, target), 0xEC545C, alpha);
            rightX = x + w - 52;
        }
        final double nw = this.text(this.fit(upper(p.name()), NAME, rightX - nx), nx, cy, NAME, 0xEEF1F5, alpha, LEFT);
        this.nameHit(p, nx, cy, nw);
    }

    private void openSlot(final int x, final int y, final int w, final int h, final double alpha,
                          final int own, final List<java.util.UUID> pending) {
        // An empty slot: dashed outline; the leader sees pending invitees in it.
        this.cardPaint.dashed(x, y, w, h, alpha);
        final double cy = y + h / 2.0;
        // Only the leader sees pending invitees. Other slots, and slots beyond the pending list,
        // show the open label.
        if (this.view.leads() && own >= 0 && own < pending.size()) {
            final String name = this.view.outgoingNames().getOrDefault(pending.get(own), "");
            final double iw = this.text(this.t("invited"), x + w - 10, cy, SMALL, 0x96B0FF, .65 * alpha, RIGHT);
            this.text(this.fit(upper(name), NAME, w - iw - 30), x + 10, cy, SMALL, 0x96B0FF, .85 * alpha, LEFT);
        } else {
            this.text(this.t("open"), x + w / 2.0, cy, SMALL, 0x5A616E, alpha, CENTER);
        }
    }

    // ── controls ──

    private void button(final int x, final int y, final int w, final int h, final String label, final String id,
                        final Runnable act, final double alpha, final int colour) {
        // Coloured when hovered; pushed down a texel while pressed.
        final boolean hov = id.equals(this.hover);
        // A pressed button is drawn one texel lower, but its hit region stays in place.
        final int dy = id.equals(this.pressed) ? 1 : 0;
        this.cardPaint.card(x, y + dy, w, h, PartyArt.Style.of(
                hov ? colour : 0x8B93A0, hov ? PartyArt.mix(colour, 0xF6F8FB, 0.5) : 0xB7BEC9,
                hov ? PartyArt.darken(colour, 0.50) : 0x5A616E, hov ? 0.30 : 0.55, 0.75, "btn"),
                alpha);
        this.text(label, x + w / 2.0, y + dy + h / 2.0, SMALL,
                hov ? 0xEEF1F5 : 0xB7BEC9, alpha, CENTER);
        this.hit(x, y, w, h, id, act);
    }

    private void smallButton(final int x, final int y, final String[] icon, final String id, final Runnable act, final int colour,
                             final double alpha) {
        // A 16-texel square icon button.
        final boolean hov = id.equals(this.hover);
        this.cardPaint.rect(x, y, 16, 16, 0x06070A, alpha);
        this.cardPaint.rect(x + 1, y + 1, 14, 14, hov ? colour : PartyArt.mix(colour, 0x06070A, 0.65), alpha);
        this.cardPaint.rect(x + 1, y + 1, 14, 2, 0xF6F8FB, hov ? .60 * alpha : .20 * alpha);
        this.cardPaint.icon(icon, x + 5, y + 5, hov ? 0x06070A : colour, alpha);
        this.hit(x, y, 16, 16, id, act);
    }

    // ───── the footer ─────

    private void footerPass() {
        final PartyArt.Painter p = this.footPaint;
        p.field("footer", 0, this.layoutH - 34, this.layoutW,
                6, 0, 1.4, 1);
        p.rect(0, this.layoutH - 28, this.layoutW, 28, 0x06070A, 0.97);
        final int cy = this.layoutH - 18;

        // Key hints, laid out right to left from the right margin.
        final String[][] keys = {{this.t("key_click"), this.t("hint_invite")}, {this.t("key_esc"), this.t("hint_back")}};
        // Hints are laid out from the right margin leftwards, each action label first and then its
        // key cap. The last entry therefore ends up rightmost.
        double x = this.layoutW - 20;
        for (int i = keys.length - 1; i >= 0; i--) {
            final String key = keys[i][0];
            final String act = keys[i][1];
            x -= this.textW(act, HEAD);
            this.text(act, x, cy, HEAD, 0xEEF1F5, 1, LEFT, 1);
            final int kw = (int) Math.ceil(this.textW(key, SMALL)) + 10;
            x -= kw + 6;
            p.card(x, Math.round(cy - 9), kw, 18, PartyArt.Style.of(0x8B93A0, 0xB7BEC9, 0x5A616E, 0.55, 0.85, "key"), 1);
            this.text(key, x + kw / 2.0, cy, SMALL, 0xB7BEC9, 1, CENTER, 1);
            x -= 20;
        }

        // The status message, fading out over its last half second.
        final double age = (System.nanoTime() - this.messageAt) / 1.0E9;
        if (!this.message.isEmpty() && age < MESSAGE_S) {
            // The message is fully opaque until 3.5 s and fades to zero at 4 s. At 3.75 s it is
            // half visible.
            this.text(this.message, 20, cy, HEAD, this.messageColour, PartyArt.clamp01((MESSAGE_S - age) / 0.5), LEFT, 1);
        }
    }

    // ── tooltip ──

    /** The hover tooltip with the player's user name, drawn over the panel at full alpha. */
    private void drawTip(final GuiGraphicsExtractor graphics) {
        final Who who = this.tip;
        // No tooltip is shown while closing, since hover is cleared then.
        if (who == null || this.closing) {
            return;
        }
        final String shown = who.state() == 2 && !who.you() ? who.user() + "  -  " + this.t("in_another_party")
                : who.user();
        final int w = (int) Math.ceil(this.textW(shown, SMALL)) + 20;
        final int h = 20;
        int px = (int) Math.round(this.mouseX + 10);
        int py = (int) Math.round(this.mouseY - h - 8);
        // The tooltip is kept 4 texels from the right edge and flipped below the cursor when too
        // near the top.
        if (px + w > this.layoutW - 4) {
            px = this.layoutW - 4 - w;
        }
        if (py < 4) {
            py = (int) Math.round(this.mouseY + 14);
        }
        // The tooltip background is a baked texture like the card.
        this.tipPaint.begin(null);
        this.tipPaint.card(0, 0, w, h, PartyArt.Style.of(0xB7BEC9, 0xF6F8FB, 0x8B93A0, 0.75, 0.90, "tip"), 1);
        final int tw = w;
        // The tooltip background is rebuilt only when its hash changes. The hash includes the
        // width, so a longer name rebuilds it.
        this.textures.draw(graphics, "tip", this.tipPaint.hash, () -> {
            final PartyArt.Tex t = new PartyArt.Tex(0, 0, tw, h);
            this.tipPaint.begin(t);
            this.tipPaint.card(0, 0, tw, h, PartyArt.Style.of(0xB7BEC9,
                    0xF6F8FB, 0x8B93A0, 0.75, 0.90, "tip"), 1);
            return t;
        }, px * this.uiScale, py * this.uiScale, this.uiScale, 1);
        // Queue the label and draw just the words added for it.
        final int mark = this.texts.size();
        this.text(shown, px + 10, py + h / 2.0, SMALL, 0xEEF1F5, 1, LEFT, 2);
        // Only the words appended for the tooltip are drawn, over the tooltip background on its
        // own stratum.
        for (int i = mark; i < this.texts.size(); i++) {
            this.drawText(graphics, this.texts.get(i), 0, 1);
        }
    }

    // ───── input ─────

    /** Esc starts the close animation. */
    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (event.key() == InputConstants.KEY_ESCAPE) {
            this.startClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /** GUI mouse coordinates → card space (layout texels, minus the slide offset). */
    private double[] texel(final double guiX, final double guiY) {
        final double gs = this.minecraft.getWindow().getGuiScale();
        // This mirrors cardMouseY in extractRenderState. All hit regions live in card space, so
        // the slide offset is removed here too.
        return new double[]{guiX * gs / this.uiScale, guiY * gs / this.uiScale - this.lastDy};
    }

    /** Remembers the region under a left press. */
    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (event.button() == InputConstants.MOUSE_BUTTON_LEFT && !this.closing) {
            final double[] at = this.texel(event.x(), event.y());
            // The press is matched against the hits of the last rendered frame, in card space.
            this.pressed = this.hitAt(at[0], at[1]);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** Fires a region's action only when released on the region that took the press. */
    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (event.button() != InputConstants.MOUSE_BUTTON_LEFT) {
            return super.mouseReleased(event);
        }
        final double[] at = this.texel(event.x(), event.y());
        final String id = this.hitAt(at[0], at[1]);
        final String was = this.pressed;
        this.pressed = null;
        // An action fires only when the release lands on the same region that took the press, and
        // never while closing.
        if (id != null && id.equals(was) && !this.closing) {
            Runnable act = null;
            // Only the last region with this id and a non-null action is used. Hover-only regions
            // never fire.
            for (final Hit h : this.hits) {
                if (h.id().equals(id) && h.act() != null) {
                    act = h.act();
                }
            }
            if (act != null) {
                press();
                act.run();
            }
        }
        // Every left release is consumed, even one that fires nothing.
        return true;
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double scrollX, final double scrollY) {
        final int pages = Math.max(1, (this.view.players().size() + this.perPage - 1) / this.perPage);
        if (pages > 1 && scrollY != 0) {
            // Scrolling up (positive) goes back a page. The result stays within the page range.
            this.page = Math.max(0, Math.min(pages - 1, this.page - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }
}

/*
 * Replaces the vanilla player list with a custom overlay drawn in window pixels. render decides
 * whether the overlay shows, members turns the listed players into name, race tag and ping records
 * sorted by name, and drawTab lays out a centred header and one card per race column, each drawn
 * by drawColumn. All sizes are multiples of a texel unit S taken from QuestUiPaint.metrics. Most
 * surfaces are painted into NativeImages on demand and registered as dynamic textures through the
 * tex cache, which keys each texture by name and a variant value, so a size change repaints it
 * while a fixed variant paints once. Race-name word art is cut from one shared sheet that is
 * loaded on first use.
 */
package net.mcreator.bleachcraft.client.racetag;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.clanroll.Texels;
import net.mcreator.bleachcraft.client.menu.DeferredTextureRelease;
import net.mcreator.bleachcraft.client.menu.MenuWordmark;
import net.mcreator.bleachcraft.client.menu.QuestUiPaint;
import net.mcreator.bleachcraft.client.racepick.FactionEmblems;
import net.mcreator.bleachcraft.client.racepick.RaceData;
import net.mcreator.bleachcraft.client.racepick.RaceEmblems;
import net.mcreator.bleachcraft.racetag.RaceTag;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix3x2fStack;

/**
 * The player list, replaced: a header with the wordmark and online tally, and
 * one card per race column listing its players with their ping bars.
 */
public final class RaceTabLayer {

        /** When set, the list is shown without holding the player list key. */
        public static volatile boolean forceShow;

        /**
         * Holds only static members, so no instance is ever made.
         */
        private RaceTabLayer() {
        }

        /**
         * Must be given the mod event bus, so that onRegisterLayers runs when GUI layers are
         * registered.
         */
        public static void register(IEventBus modBus) {
                modBus.addListener(RaceTabLayer::onRegisterLayers);
        }

        private static void onRegisterLayers(RegisterGuiLayersEvent event) {
                // Swaps the vanilla tab list layer for render, so the vanilla list is not drawn in
                // its place.
                event.replaceLayer(VanillaGuiLayers.TAB_LIST, RaceTabLayer::render);
        }

        /**
         * Runs each frame as the replacement layer and draws nothing while the player or level is
         * absent or the HUD is hidden.
         */
        private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft.player == null || minecraft.level == null || minecraft.gui.hud.isHidden())
                        return;
                Collection<PlayerInfo> listed = minecraft.player.connection.getListedOnlinePlayers();
                Objective listObjective = minecraft.level.getScoreboard().getDisplayObjective(DisplaySlot.LIST);
                // Shows the list when forceShow is set. Otherwise it shows while the player list
                // key is held, unless this is a local server with at most one listed player and no
                // scoreboard objective in the list slot.
                boolean show = forceShow
                                || (minecraft.options.keyPlayerList.isDown()
                                                && (!minecraft.isLocalServer() || listed.size() > 1 || listObjective != null));
                // Passes the decision to the vanilla tab list's visible flag before the early
                // return, so the flag is also cleared on frames where nothing is drawn.
                minecraft.gui.hud.getTabList().setVisible(show);
                if (!show) {
                        return;
                }

                // Held at full opacity; every paint call below takes this value as an alpha
                // factor.
                float fade = 1f;

                graphics.nextStratum();
                // The metrics supply the GUI scale, the width and height used for layout, and the
                // texel unit S.
                QuestUiPaint.Metrics m = QuestUiPaint.metrics();
                Matrix3x2fStack pose = graphics.pose();
                // The push is paired with the pop in finally, so an exception while drawing cannot
                // leave the scale applied to later layers.
                pose.pushMatrix();
                try {
                        // Undo the GUI scale; the layout works in window pixels.
                        pose.scale(1f / m.guiScale(), 1f / m.guiScale());
                        drawTab(graphics, minecraft, minecraft.font, m, members(minecraft, listed), fade);
                } finally {
                        pose.popMatrix();
                }
        }

        // ---------------------------------------------------------- data
        private record Member(String name, RaceTag tag, int ping, boolean you) {
        }

        /**
         * Builds one Member per listed player, marking the local player by UUID comparison.
         */
        private static List<Member> members(Minecraft minecraft, Collection<PlayerInfo> listed) {
                UUID own = minecraft.player.getUUID();
                List<Member> out = new ArrayList<>(listed.size());
                for (PlayerInfo info : listed) {
                        UUID id = info.getProfile().id();
                        boolean you = own.equals(id);
                        RaceTag tag = RaceTagClient.tagOf(id);
                        // No tag known yet: use the local player's own, everyone else counts as a lost soul.
                        if (tag == null) {
                                tag = you ? RaceTagClient.tagOf(minecraft.player) : RaceTag.LOST_SOUL;
                        }
                        out.add(new Member(info.getProfile().name(), tag, info.getLatency(), you));
                }
                // Sorted by name, independent of the order the tab list returns.
                out.sort(Comparator.comparing(p -> p.name().toLowerCase(Locale.ROOT)));
                return out;
        }

        // ---------------------------------------------------------- paint
        private static final int ROW = 22; // row height in texels
        /**
         * Cards are laid out left to right in this order. Players are grouped by tag.column(), and
         * a member whose own tag differs from the card's race gets a chip beside the name.
         */
        private static final RaceTag[] COLUMNS = {
                        RaceTag.SHINIGAMI, RaceTag.HOLLOW, RaceTag.QUINCY,
                        RaceTag.LOST_SOUL, RaceTag.FULLBRINGER };
        /**
         * Paints the card, plate and strip surfaces that drawColumn uses.
         */
        private static final QuestUiPaint ART = new QuestUiPaint("race_tab");

        private static void drawTab(GuiGraphicsExtractor graphics, Minecraft minecraft, Font font,
                        QuestUiPaint.Metrics m, List<Member> players, float fade) {
                // W and H are the layout width and height, S is the texel unit, and M, twice S, is
                // the step for the header stack.
                int W = m.width();
                int H = m.height();
                int S = m.u();
                int M = 2 * S;

                List<Column> columns = new ArrayList<>();
                // Fills each column in COLUMNS order; a player whose column() is not in COLUMNS
                // appears in no card.
                for (RaceTag race : COLUMNS) {
                        List<Member> col = new ArrayList<>();
                        for (Member p : players) {
                                if (p.tag().column() == race) {
                                        col.add(p);
                                }
                        }
                        // The three main races always get a column; the others only when someone is in them.
                        boolean lead = race == RaceTag.SHINIGAMI || race == RaceTag.HOLLOW
                                        || race == RaceTag.QUINCY;
                        if (lead || !col.isEmpty()) {
                                columns.add(new Column(race, col));
                        }
                }

                // --- header stack, one texel unit of rhythm ------------------
                int logoH = 16 * M;
                // Keeps the wordmark at a 1245:155 width-to-height ratio. With S = 2, M = 4 gives
                // logoH = 64 and logoW = round(64 × 8.032) = 514.
                int logoW = Math.round(logoH * (1245f / 155f));
                // With logoH = 32S, the header stack puts rebirthCap at 50S, onlineCap at 78S and
                // cardsTop at 98S, so S = 2 starts the cards at 196 pixels.
                int top = 6 * M;
                int rebirthCap = top + logoH + 6 * S;
                int onlineCap = rebirthCap + 10 * M + 8 * S;
                int cardsTop = onlineCap + 10 * S + 10 * S;

                // The band is 120 texels wider than the logo and stops 4 texels above the cards.
                // Both sizes are rounded up to whole texels, so the band is painted one pixel per
                // texel and drawn at scale S. Its variant string changes with its size, which
                // triggers a repaint.
                int bandW = snap(logoW + 120 * S, S);
                int bandH = snap(cardsTop - 4 * S, S);
                int bandCols = bandW / S;
                int bandRows = bandH / S;
                Tex band = tex("band", bandCols + "x" + bandRows,
                                () -> headerBand(bandCols, bandRows));
                draw(graphics, band, Math.round(W / 2f - bandW / 2f), 0, S, fade);

                Tex wordmark = tex("wordmark", logoW + "x" + logoH,
                                () -> MenuWordmark.paint(logoW, logoH));
                // Drawn at texel 1 because MenuWordmark paints it at its full pixel size.
                draw(graphics, wordmark, Math.round(W / 2f - logoW / 2f), top, 1, fade);

                // --- REBIRTH with crest diamonds and filigree ---------------
                int rw = QuestUiPaint.upWidth(font, "REBIRTH", M, 5f);
                int rx = Math.round(W / 2f - rw / 2f);
                QuestUiPaint.up(graphics, font, "REBIRTH", rx, rebirthCap, M, 0xF6F8FB, 5f, fade);
                // mid is the row through the title's centre, where the diamonds and the two rules
                // sit. The rules start beyond the diamonds and fade outward, 46 texels on each
                // side.
                int mid = rebirthCap + 5 * M - S / 2;
                QuestUiPaint.diamond(graphics, rx - 9 * S, mid, 3 * S, 0x2B52F0, fade, false);
                QuestUiPaint.diamond(graphics, rx + rw + 9 * S, mid, 3 * S, 0x2B52F0, fade, false);
                rule(graphics, rx - 14 * S, mid, 46, -1, S, 0x2B52F0, fade);
                rule(graphics, rx + rw + 15 * S, mid, 46, 1, S, 0x2B52F0, fade);

                // --- online tally ------------------------------------------
                int n = players.size();
                // Counts every listed player, including any that fall in no card.
                String online = n + (n == 1 ? " SOUL" : " SOULS") + " ONLINE";
                int ow = QuestUiPaint.upWidth(font, online, S, 2f);
                QuestUiPaint.up(graphics, font, online,
                                Math.round(W / 2f - ow / 2f), onlineCap, S, 0xB7BEC9, 2f, fade);

                // --- cards -------------------------------------------------
                int count = columns.size();
                // Card width is chosen in steps: the FULL head if every card fits at its widest
                // content, otherwise COMPACT, and if even that overflows, the room is split
                // evenly. Example: W = 1920, S = 2, three cards gives room 1888 and gap 16, so
                // each card may be at most 618 pixels.
                int gap = 8 * S;
                int room = W - 16 * S;
                Head head = fits(widthFor(font, columns, S, FULL), count, gap, room) ? FULL : COMPACT;
                int colW = widthFor(font, columns, S, head);
                if (!fits(colW, count, gap, room)) {
                        colW = Math.floorDiv(room - (count - 1) * gap, count);
                }
                colW = snap(colW, S);
                // Rows per card come from the height left below the header and the card head,
                // clamped to 3..20. Example: H = 1080, S = 2 with FULL gives (1080 − 196 − 152 −
                // 24) / 44 = 16 rows.
                int maxRows = Math.max(3, Math.min(20,
                                Math.floorDiv(H - cardsTop - (head.rows + 8) * S - 12 * S, ROW * S)));
                // All cards share one height, set by the fullest column up to maxRows. Starting at
                // 1 leaves a row for the empty message in a card with no players.
                int rowsShown = 1;
                for (Column c : columns) {
                        rowsShown = Math.max(rowsShown, Math.min(c.members().size(), maxRows));
                }
                int cardH = (head.rows + rowsShown * ROW + 6) * S;

                // Centres the count cards and their gaps within W.
                int x = Math.round(W / 2f - (count * colW + (count - 1) * gap) / 2f);
                for (Column c : columns) {
                        drawColumn(graphics, font, c, x, cardsTop, colW, cardH, maxRows, S, head, fade);
                        x += colW + gap;
                }
        }

        private record Column(RaceTag race, List<Member> members) {
        }

        /**
         * k scales the medallion, emblem and word art, and plate is the plate height in texels.
         * nameCap and count are texel offsets from the plate top, rule is the divider's offset
         * from the card top, and rows is where the player rows begin.
         */
        private record Head(String id, int k, int plate, int nameCap, int count, int rule, int rows) {
        }

        /**
         * FULL doubles the head art of COMPACT and leaves 68 texels of head above the rows,
         * against 48.
         */
        private static final Head FULL = new Head("full", 2, 28, 4, 33, 64, 68);
        private static final Head COMPACT = new Head("compact", 1, 16, 3, 20, 44, 48);

        /**
         * True when count cards of width w plus count − 1 gaps fit in room; with count 3, w 600
         * and gap 16, the total is 1832.
         */
        private static boolean fits(int w, int count, int gap, int room) {
                return count * w + (count - 1) * gap <= room;
        }

        /**
         * Returns the widest column this head size needs, never below 176 texels.
         */
        private static int widthFor(Font font, List<Column> columns, int S, Head head) {
                int w = 176 * S;
                for (Column c : columns) {
                        w = Math.max(w, columnWidth(font, c, S, head));
                }
                return w;
        }

        private static int columnWidth(Font font, Column c, int S, Head head) {
                // V is the name text scale, the same one drawColumn uses. The head needs
                // medallion, gap, word art and margin: with FULL at S = 2 and no word art (60),
                // that is 16 + 96 + 12 + 240 + 40 = 404 pixels.
                int V = 2 * S;
                // medallion, word art, right margin
                int w = 8 * S + 24 * head.k * S + 6 * S
                                + artWidth(c.race()) * head.k * S + 20 * S;
                // Each row needs the name, a chip when the member's tag differs from the card's
                // race, and room for the ping bars, which span 14 texels. The widest head or row
                // wins.
                for (Member p : c.members()) {
                        int extra = p.tag() != c.race()
                                        ? 5 * S + chipWidth(font, p.tag(), S)
                                        : 0;
                        int row = 12 * S + QuestUiPaint.bodyWidth(font, p.name(), V, false)
                                        + extra + 10 * S + 14 * S + 10 * S;
                        w = Math.max(w, row);
                }
                return w;
        }

        private static void drawColumn(GuiGraphicsExtractor graphics, Font font, Column c,
                        int x, int y, int w, int h, int maxRows, int S, Head head, float fade) {
                // K is the texel size for the head art, k times S.
                int K = head.k * S;
                int V = 2 * S;
                RaceTag race = c.race();
                String id = race.name().toLowerCase(Locale.ROOT);

                // card
                ART.card(graphics, "card_" + id, x, y, w / S, h / S, S,
                                race.mid, 0.9f, 6, 0.35f);
                // plate behind the race label
                int medX = x + 8 * S;
                // The 24-texel medallion is drawn after the plate and overlaps its left end. The
                // plate starts at the medallion's horizontal centre and is centred on it
                // vertically. Example with FULL and S = 2: K = 4, the centre is at y + 60, and
                // plateY = y + 60 − 28 = y + 32.
                int medY = y + 6 * S;
                int plateX = medX + 12 * K;
                int plateY = medY + 12 * K - (head.plate / 2) * S;
                // The plate reaches to 6 texels short of the card's right edge, rounded up to
                // whole texels.
                int plateW = snap(x + w - 6 * S - plateX, S);
                ART.plate(graphics, "plate_" + id + "_" + head.id, plateX, plateY,
                                plateW / S, head.plate, S, race.deep, 28, fade);
                // medallion
                RaceData.Tone tone = tone(race);
                // The medallion and emblem variants are fixed, so each race paints them once. tex
                // returns null after a failed paint, and draw skips a null texture.
                Tex medal = tex("medal_" + id, "24",
                                () -> image(RaceEmblems.paintMedallion(24, tone, 0.9, 2, 1, 6)));
                draw(graphics, medal, medX, medY, K, fade);
                // race emblem, centred on the medallion
                Tex emblem = tex("emblem_" + id, "17",
                                () -> image(emblem(race, tone)));
                if (emblem != null) {
                        // Halving the 17-texel emblem by integer division places it at texel
                        // offset 4 within the 24-texel medallion.
                        draw(graphics, emblem,
                                        medX + (12 - emblem.width / 2) * K,
                                        medY + (12 - emblem.height / 2) * K, K, fade);
                }
                // painted race name
                int nameX = medX + 24 * K + 6 * S;
                // Without word art, only the online count appears beside the medallion.
                Tex word = wordArt(race);
                if (word != null) {
                        draw(graphics, word, nameX, plateY + head.nameCap * S, K, fade);
                }
                int n = c.members().size();
                QuestUiPaint.up(graphics, font, n == 1 ? "1 ONLINE" : n + " ONLINE",
                                nameX, plateY + head.count * S, S, 0x8B93A0, 1f, fade);
                // The divider spans the card less 8 texels on each side, in the race's mid colour.
                rule(graphics, x + 8 * S, y + head.rule * S, Math.round((float) (w - 16 * S) / S), 1, S, race.mid,
                                fade);

                // --- rows ---------------------------------------------------
                List<Member> members = c.members();
                // When a column overflows, one row slot is given to the +N MORE line. With 25
                // members and maxRows 16, 15 rows are drawn, followed by +10 MORE.
                boolean over = members.size() > maxRows;
                List<Member> shown = over ? members.subList(0, maxRows - 1) : members;
                int left = x + 7 * S;
                int right = x + w - 7 * S;
                int ry = y + head.rows * S;
                // The clip box runs from the first row to the card's bottom and is widened right
                // and down by the GUI scale rounded up.
                int pad = (int) Math.ceil(Minecraft.getInstance().getWindow().getGuiScale());
                graphics.enableScissor(left, ry, right + pad, y + h + pad);
                // disableScissor in finally keeps the clip from carrying over if drawing a row
                // throws.
                try {
                        if (members.isEmpty()) {
                                QuestUiPaint.up(graphics, font, "NO ONE YET", left + 5 * S, ry + 6 * S,
                                                S, 0x5A616E, 1f, fade);
                        }
                        for (int i = 0; i < shown.size(); i++) {
                                Member p = shown.get(i);
                                // The local player's row gets a painted strip and dark name text;
                                // other rows alternate, with a faint fill on odd indices.
                                if (p.you()) {
                                        int sw = snap(right - left, S);
                                        ART.strip(graphics, "you_" + id, left, ry + 2 * S, sw / S, 18, S, 16);
                                } else if (i % 2 == 1) {
                                        QuestUiPaint.fill(graphics, left, ry + 2 * S, right, ry + 20 * S,
                                                        0x181C28, 0.45f * fade);
                                }
                                int capY = ry + 4 * S;
                                int nameLeft = left + 5 * S;
                                QuestUiPaint.body(graphics, font, p.name(), nameLeft, capY, V,
                                                p.you() ? 0x0A0C11 : 0xEEF1F5, false, !p.you(), fade);
                                // The chip sits 4 texels after the name, matching the spacing that
                                // columnWidth reserves.
                                if (p.tag() != race) {
                                        chip(graphics, font, p.tag(),
                                                        nameLeft + QuestUiPaint.bodyWidth(font, p.name(), V, false) + 4 * S,
                                                        capY, S, fade);
                                }
                                // The bars end 5 texels inside the right edge, with their foot 14
                                // texels below the name cap.
                                bars(graphics, p.ping(), right - 5 * S, capY + 14 * S, S, race.light, fade);
                                ry += ROW * S;
                        }
                        if (over) {
                                QuestUiPaint.up(graphics, font, "+" + (members.size() - shown.size()) + " MORE",
                                                left + 5 * S, ry + 6 * S, S, 0x8B93A0, 1f, fade);
                        }
                } finally {
                        graphics.disableScissor();
                }
        }

        private static void chip(GuiGraphicsExtractor graphics, Font font, RaceTag tag,
                        int x, int y, int S, float fade) {
                // Draws a dark frame, the tag's deep body and a one-texel top line in its mid
                // colour, with the word art inset 4 texels.
                int w = chipWidth(font, tag, S);
                QuestUiPaint.fill(graphics, x, y, x + w, y + 14 * S, 0x06070A, 0.95f * fade);
                QuestUiPaint.fill(graphics, x + S, y + S, x + w - S, y + 13 * S, tag.deep, fade);
                QuestUiPaint.fill(graphics, x + S, y + S, x + w - S, y + 2 * S, tag.mid, fade);
                Tex word = wordArt(tag);
                if (word != null) {
                        draw(graphics, word, x + 4 * S, y + 2 * S, S, fade);
                }
        }

        private static int chipWidth(Font font, RaceTag tag, int S) {
                // The art width plus 4 texels of inset on each side, or 60 texels of art when no
                // word art exists.
                return artWidth(tag) * S + 8 * S;
        }

        /** Five rising ping bars; two or fewer lit ones turn red. */
        private static void bars(GuiGraphicsExtractor graphics, int ms, int right, int foot,
                        int S, int light, float fade) {
                // Bar k sits (4 − k) × 3 texels left of right, is 2 texels wide and (4 + 2k)
                // texels tall, so the bars rise from 4 to 12 texels across 14. Example: 700 ms
                // lights 2 bars, both red; 200 ms lights 4 in the race's light colour.
                int lit = pingBars(ms);
                for (int k = 0; k < 5; k++) {
                        int x1 = right - (4 - k) * 3 * S;
                        int x0 = x1 - 2 * S;
                        int h = (4 + 2 * k) * S;
                        int colour = k >= lit ? 0x262B3A : (lit <= 2 ? 0xE2684E : light);
                        QuestUiPaint.fill(graphics, x0, foot - h, x1, foot, colour, fade);
                }
        }

        /** Lit bars for a latency in ms; a negative latency lights none. */
        static int pingBars(int ms) {
                // Thresholds are at 150, 300, 600 and 1000 ms, and 1000 ms or more still lights
                // one bar.
                if (ms < 0) return 0;
                if (ms < 150) return 5;
                if (ms < 300) return 4;
                if (ms < 600) return 3;
                if (ms < 1000) return 2;
                return 1;
        }

        /** One-texel rule that dithers out toward its far end. */
        private static void rule(GuiGraphicsExtractor graphics, int x, int y, int len, int dir,
                        int S, int rgb, float fade) {
                // Alpha falls from 1 at the start toward 0 at the far end, quantised to quarters
                // by a dither keyed on the texel index and row, so the pattern is the same each
                // frame. With dir > 0 the rule grows rightward from x; otherwise it grows
                // leftward, with the first texel ending at x.
                for (int i = 0; i < len; i++) {
                        float a = dither(1.0 - (double) i / len, 4, i, y / (double) S);
                        if (a <= 0f) {
                                continue;
                        }
                        int px = dir > 0 ? x + i * S : x - (i + 1) * S;
                        QuestUiPaint.fill(graphics, px, y, px + S, y + S, rgb, a * fade);
                }
        }

        private static int snap(int v, int S) {
                // Rounds v up to a multiple of S: with S = 4, 13 becomes 16 and 16 stays 16.
                return Math.ceilDiv(v, S) * S;
        }

        // ---------------------------------------------------------- textures
        // Every surface is painted at the size and texel it is drawn at, then
        // registered and kept by name; a changed key repaints it.

        private static final Map<RaceTag, RaceData.Tone> TONES = new EnumMap<>(RaceTag.class);

        /** The tag's light, mid and deep colours as a tone, built once per tag. */
        private static RaceData.Tone tone(RaceTag tag) {
                // Cached in an EnumMap, so each tag's tone is built on first use and reused
                // afterwards.
                return TONES.computeIfAbsent(tag, k -> new RaceData.Tone(rgb(k.light), rgb(k.mid), rgb(k.deep)));
        }

        private static int[] rgb(int colour) {
                // Splits 0xRRGGBB into its three channels, so 0x2B52F0 gives {43, 82, 240}.
                return new int[] { (colour >> 16) & 0xFF, (colour >> 8) & 0xFF, colour & 0xFF };
        }

        private static Texels emblem(RaceTag tag,
                        RaceData.Tone tone) {
                // A switch expression over an enum must cover each constant, so all seven tags map
                // onto four emblems, each painted at 17 texels.
                return switch (tag) {
                        case HOLLOW, ARRANCAR -> RaceEmblems.paintEmblem("hollow", 17, tone);
                        case SHINIGAMI, VIZARD -> FactionEmblems.paint("shinigami", 17, tone);
                        case QUINCY -> FactionEmblems.paint("quincy", 17, tone);
                        case LOST_SOUL, FULLBRINGER -> FactionEmblems.paint("human", 17, tone);
                };
        }

        // ------------------------------------------- deterministic dither
        private static double threshold(double x, double y) {
                // Returns a pseudo-random value in [0, 1) fixed for each position, taken as the
                // fractional part of a scaled sine, so the same texel always gets the same
                // threshold.
                double v = Math.sin(x * 12.9898 + y * 78.233) * 43758.5453;
                return v - Math.floor(v);
        }

        /**
         * Quantises v, clamped to 0..1, to one of levels + 1 steps, rounding up when the fraction
         * beats the position's threshold. Example: v = 0.6 with 4 levels gives s = 2.4, so the
         * result is 0.75 where the threshold is under 0.4 and 0.5 elsewhere.
         */
        private static float dither(double v, int levels, double x, double y) {
                double s = Math.max(0, Math.min(1, v)) * levels;
                double q = Math.floor(s);
                return (float) (Math.min(levels, q + (s - q > threshold(x, y) ? 1 : 0)) / levels);
        }

        // ----------------------------------------------------- header band
        /** The dark band behind the titles, dithered out toward the sides and the bottom. */
        private static NativeImage headerBand(int cols, int rows) {
                // The image is at least 1×1, but the loops use the given counts, so a zero size
                // leaves its one pixel unset.
                NativeImage image = new NativeImage(Math.max(1, cols), Math.max(1, rows), true);
                for (int y = 0; y < rows; y++) {
                        for (int x = 0; x < cols; x++) {
                                // u is 0 at the horizontal centre and 1 at either side; v is 0 at
                                // the top and 1 at the bottom. Alpha is full in the middle and
                                // ramps to 0 over the outer 30% of each half and the bottom 35% of
                                // the height.
                                double u = Math.abs((x + 0.5) / cols * 2 - 1);
                                double v = (y + 0.5) / rows;
                                double a = Math.min(1, (1 - u) / 0.3) * Math.min(1, (1 - v) / 0.35);
                                float q = dither(a, 5, x, y);
                                if (q <= 0f) {
                                        continue;
                                }
                                // Two near-black shades are mixed by the same threshold, and the
                                // pixel alpha is 78% of the dithered level, which steps in fifths.
                                int rgb = threshold(x, y) < 0.55 ? 0x06070A : 0x0B0D14;
                                image.setPixel(x, y, (Math.round(0.78f * q * 255f) << 24) | rgb);
                        }
                }
                return image;
        }

        private static NativeImage image(Texels texels) {
                // Copies the row-major ARGB array pixel by pixel into an image of the same size.
                NativeImage image = new NativeImage(texels.cols, texels.rows, true);
                for (int y = 0; y < texels.rows; y++) {
                        for (int x = 0; x < texels.cols; x++) {
                                image.setPixel(x, y, texels.argb[y * texels.cols + x]);
                        }
                }
                return image;
        }

        /** A registered texture and its size in texels. */
        private record Tex(Identifier id, int width, int height) {
        }

        /** A cached texture and the key it was painted for. */
        private record Entry(Object key, Tex tex) {
        }

        /**
         * Holds textures by name, each entry recording the variant it was painted for.
         */
        private static final Map<String, Entry> TEXTURES = new HashMap<>();

        /**
         * Each new texture path gets the next value of this counter, so a repaint registers under
         * a fresh id while the old texture awaits release.
         */
        private static long paints;

        private static Tex tex(String key, Object variant, Supplier<NativeImage> paint) {
                // Reuses the cached texture when its variant equals the requested one; otherwise
                // it evicts the old entry, then paints, registers and caches a new one.
                Entry held = TEXTURES.get(key);
                if (held != null && held.key().equals(variant)) {
                        return held.tex();
                }
                if (held != null) {
                        // the old sheet may still be mid-frame; free it at the right point
                        TEXTURES.remove(key);
                        DeferredTextureRelease.later(held.tex().id());
                }
                // The counter advances on every paint attempt, failed ones included.
                Identifier id = Identifier.fromNamespaceAndPath("bleachcraft",
                                "dynamic/race_tab/" + key + "/p" + (paints++));
                // A failed paint is not cached, so the next call tries again.
                NativeImage image = null;
                try {
                        image = paint.get();
                        // A null image, as wordArt returns without its sheet, yields null with
                        // nothing cached, and any old entry for the key has already been evicted.
                        if (image == null) {
                                return null;
                        }
                        Tex tex = new Tex(id, image.getWidth(), image.getHeight());
                        Minecraft.getInstance().getTextureManager()
                                        .register(id, new DynamicTexture(() -> "BleachCraft race tab " + key, image));
                        TEXTURES.put(key, new Entry(variant, tex));
                        return tex;
                } catch (RuntimeException exception) {
                        // Only an image painted before the failure can be open here. It is closed,
                        // the failure is logged, and the caller gets null.
                        if (image != null) {
                                image.close();
                        }
                        BleachcraftMod.LOGGER.warn("Could not paint the player list texture {}.", key, exception);
                        return null;
                }
        }

        private static void draw(GuiGraphicsExtractor graphics, Tex tex, int x, int y, int texel, float fade) {
                // fade is clamped to 0..1 and scaled to a byte; a null texture or zero alpha draws
                // nothing.
                int a = Math.round(Math.max(0, Math.min(1, fade)) * 255);
                if (tex == null || a <= 0) {
                        return;
                }
                Matrix3x2fStack pose = graphics.pose();
                pose.pushMatrix();
                try {
                        // Translating and then scaling makes each image texel cover texel × texel
                        // pixels from x, y. The white tint leaves colours as painted and carries
                        // only the alpha.
                        pose.translate(x, y);
                        pose.scale(texel, texel);
                        graphics.blit(RenderPipelines.GUI_TEXTURED, tex.id(), 0, 0, 0f, 0f,
                                        tex.width(), tex.height(), tex.width(), tex.height(),
                                        tex.width(), tex.height(), (a << 24) | 0xFFFFFF);
                } finally {
                        pose.popMatrix();
                }
        }

        // ----------------------------------------------- emblem word art
        /**
         * The race names as pictures, cut from one sheet: a 12-row band per race in
         * ordinal order, each word as wide as its rightmost non-transparent column.
         */
        private static final Identifier WORD_SHEET = Identifier.fromNamespaceAndPath("bleachcraft",
                        "textures/font/race_tags.png");
        /**
         * The height of each race's band on the sheet and of every cut word image.
         */
        private static final int WORD_ROWS = 12;
        /**
         * Loaded once and kept for later cuts; wordSheetMissing stops repeated loads and warnings
         * after a missing or unreadable sheet.
         */
        private static NativeImage wordSheet;
        private static boolean wordSheetMissing;

        private static Tex wordArt(RaceTag tag) {
                // The fixed variant means each race's word is cut once. The band for a tag starts
                // at ordinal × 12 rows, so the sheet's band order follows RaceTag's declaration
                // order.
                return tex("word_" + tag.name().toLowerCase(Locale.ROOT), "w", () -> {
                        NativeImage sheet = sheet();
                        if (sheet == null) {
                                return null;
                        }
                        int top = tag.ordinal() * WORD_ROWS;
                        // Scans the whole band for the rightmost column holding any
                        // non-transparent pixel: if that column is 47, the word is 48 texels wide.
                        // An empty band gives a 1×12 image with no pixel copied.
                        int width = 0;
                        for (int x = 0; x < sheet.getWidth(); x++) {
                                for (int y = 0; y < WORD_ROWS; y++) {
                                        if (((sheet.getPixel(x, top + y) >>> 24) & 0xFF) != 0) {
                                                width = x + 1;
                                        }
                                }
                        }
                        NativeImage out = new NativeImage(Math.max(1, width), WORD_ROWS, true);
                        for (int y = 0; y < WORD_ROWS; y++) {
                                for (int x = 0; x < width; x++) {
                                        out.setPixel(x, y, sheet.getPixel(x, top + y));
                                }
                        }
                        return out;
                });
        }

        /** Width of the race's word art in texels plus one column of spacing, or 60 without art. */
        private static int artWidth(RaceTag tag) {
                // On first use this paints and registers the word art, so layout widths also load
                // the sheet. The extra column separates the word from what follows.
                Tex word = wordArt(tag);
                return word == null ? 10 * 6 : word.width() + 1;
        }

        private static NativeImage sheet() {
                // Attempts the load only while neither a sheet nor a failure has been recorded.
                if (wordSheet == null && !wordSheetMissing) {
                        Resource resource = Minecraft.getInstance().getResourceManager()
                                        .getResource(WORD_SHEET).orElse(null);
                        if (resource == null) {
                                wordSheetMissing = true;
                                BleachcraftMod.LOGGER.warn("The race tag word art {} is missing.", WORD_SHEET);
                                return null;
                        }
                        // try-with-resources closes the stream; a read error marks the sheet
                        // missing and leaves wordSheet null.
                        try (InputStream in = resource.open()) {
                                wordSheet = NativeImage.read(in);
                        } catch (IOException exception) {
                                wordSheetMissing = true;
                                BleachcraftMod.LOGGER.warn("The race tag word art {} cannot be read.", WORD_SHEET, exception);
                        }
                }
                return wordSheet;
        }
}

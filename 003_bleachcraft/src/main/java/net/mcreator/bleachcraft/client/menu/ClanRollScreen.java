/*
 * Runs a timed clan-roll animation: a seeded generator builds a strip of clan cards, and each
 * frame advances a wall clock and derives the strip's travel, the portal's opening, glows, shake
 * and dimming from it. The frame is painted into four cell-sized Texels layers (back, reel, front,
 * over), which are uploaded to live textures and drawn scaled by the menu's cell size. A gate kind
 * chosen from the pool (senkaimon, garganta or schatten) picks the portal art and effect colours.
 * Flags reset by start() make each one-shot sound play once per roll. Skipping jumps the clock to
 * the reveal, and once the result panel is in, a click closes the screen and R sends a reroll
 * request, whose answer comes back through restart() or setStatus().
 */
package net.mcreator.bleachcraft.client.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ClanSystem;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.clanroll.ClanRollArt;
import net.mcreator.bleachcraft.client.clanroll.ClanRollGeo;
import net.mcreator.bleachcraft.client.clanroll.ClanRollPortals;
import net.mcreator.bleachcraft.client.clanroll.HeaderSlab;
import net.mcreator.bleachcraft.client.clanroll.HellButterfly;
import net.mcreator.bleachcraft.client.clanroll.Texels;
import net.mcreator.bleachcraft.network.BleachInventoryActionPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/// Plays the clan roll: a strip of clan cards spins through a portal and stops on the rolled clan.
public final class ClanRollScreen extends Screen {

	/** The pool rolled from, the result, the strip's seed and the rerolls left. */
	public record Roll(String pool, String clan, String rarity, long seed, int rerollsLeft) {
		/**
		 * Normalises nulls so later code can compare strings without checks: a missing pool
		 * becomes "shinigami", a missing rarity "common", a missing clan the empty name; pool and
		 * rarity are also lower-cased so the switch and map lookups match.
		 */
		public Roll {
			pool = pool == null ? "shinigami" : pool.toLowerCase(Locale.ROOT);
			rarity = rarity == null ? "common" : rarity.toLowerCase(Locale.ROOT);
			clan = clan == null ? "" : clan;
		}
	}

	// How far ahead of the reveal each rarity's reveal sound starts.
	private static final Map<String, Double> REVEAL_LEAD = Map.of("common", 0.09, "rare", 0.45, "legendary", 0.3, "mythical", 0.12);
	// How strongly a passing card of each rarity lights the portal.
	private static final Map<String, Double> TEASE = Map.of("common", 0.1, "rare", 0.55, "legendary", 0.85, "mythical", 1.0);
	/**
	 * Ordered rarest first, in step with TEASE_WEIGHTS, so teaseRarity can walk both arrays by the
	 * same index.
	 */
	private static final String[] RARITIES = {"mythical", "legendary", "rare", "common"};
	/**
	 * Percent weights that add up to 100: a filler card is mythical 5%, legendary 13%, rare 30%
	 * and common 52% of the time.
	 */
	private static final double[] TEASE_WEIGHTS = {5, 13, 30, 52};

	/**
	 * Timeline in seconds since start(). OPEN is how long the non-Garganta portals take to open;
	 * the rest are segment lengths that the absolute marks below are built from.
	 */
	private static final double OPEN = 0.7;
	private static final double SPIN_START = 0.5;
	private static final double SPIN = 5.2;
	private static final double SETTLE = 0.35;
	private static final double HOLD = 0.5;
	private static final double RISE = 0.75;
	private static final double PANEL = 0.45;

	/**
	 * Absolute marks derived from the lengths above: LANDED = SPIN_START + SPIN (0.5 + 5.2),
	 * SETTLED = LANDED + SETTLE (5.7 + 0.35), RISE_START = SETTLED + HOLD (6.05 + 0.5), PANEL_IN =
	 * RISE_START + RISE (6.55 + 0.75). Changing a length means updating the matching mark by hand.
	 */
	private static final double LANDED = 5.7;
	private static final double SETTLED = 6.05;
	private static final double RISE_START = 6.55;
	private static final double PANEL_IN = 7.3;

	/**
	 * TENSION is when ticks get lower and louder, the box shakes on each tick and focus lines
	 * build; SPIN_EASE is the exponent of the slowdown curve, and OVERSHOOT is how many cells the
	 * strip runs past its stop before easing back.
	 */
	private static final double TENSION = 4.2;
	private static final double SPIN_EASE = 2.2;
	private static final int OVERSHOOT = 9;

	/**
	 * Card size in cells, the spacing between card centres (56, so 6 empty cells between 50-wide
	 * cards), the strip length, the index of the winning card, the index centred under the needle
	 * before the spin, and the radius of the reveal burst.
	 */
	private static final int CARD_COLS = 50;
	private static final int CARD_ROWS = 64;
	private static final int PITCH = 56;
	private static final int STRIP = 48;
	private static final int WINNER = 41;
	private static final int START = 3;
	private static final int BURST = 120;

	/**
	 * Shared palette from the art class, used for card names, outlines and sparks.
	 */
	private static final int[] INK = ClanRollArt.INK;
	private static final int[] PAPER = ClanRollArt.PAPER;
	private static final int[] LINE = ClanRollArt.LINE;

	/**
	 * Colours for one gate kind: speed lines and streaks, inflow motes (three tints), the opening
	 * flash and the opening ring.
	 */
	private record PoolFx(int[] lines, int[][] motes, int[] flash, int[] wave) {}

	/**
	 * Keyed by gate kind, not pool, so every lookup goes through gateOf first; a kind missing here
	 * would leave fx null in the painters.
	 */
	private static final Map<String, PoolFx> POOL_FX = Map.of(
			"senkaimon", new PoolFx(new int[] {255, 236, 200}, new int[][] {{255, 226, 150}, {255, 250, 236}, {214, 190, 255}}, new int[] {255, 246, 226}, new int[] {255, 236, 190}),
			"garganta", new PoolFx(new int[] {196, 204, 228}, new int[][] {{150, 152, 170}, {220, 60, 90}, {92, 94, 110}}, new int[] {236, 240, 255}, new int[] {200, 210, 240}),
			"schatten", new PoolFx(new int[] {176, 214, 255}, new int[][] {{170, 210, 255}, {236, 246, 255}, {110, 160, 245}}, new int[] {214, 232, 255}, new int[] {150, 196, 255})
	);

	/**
	 * Maps a pool to its gate art: quincy to schatten, hollow to garganta, and any other pool,
	 * shinigami included, to senkaimon.
	 */
	private static String gateOf(String pool) {
		return switch (pool) { case "quincy" -> "schatten"; case "hollow" -> "garganta"; default -> "senkaimon"; };
	}

	/**
	 * The screen restored by onClose; may be null, in which case setScreen is handed null.
	 */
	private final @Nullable Screen parent;
	/**
	 * The current roll; replaced in place by restart() on a reroll.
	 */
	private Roll roll;
	/**
	 * Gate kind derived from roll.pool() in start(); drives nearly every branch of the painters.
	 */
	private String kind;
	/**
	 * The built strip and the pixel distance it must travel so WINNER ends under the needle; both
	 * come from makeStrip().
	 */
	private List<Entry> strip = List.of();
	private double travelTotal;

	/**
	 * Seconds of animation so far, advanced in extractRenderState from lastNanos and jumped
	 * forward by skip().
	 */
	private double clock;
	private long lastNanos;
	/**
	 * Index of the card last under the needle, so a tick fires only when it changes; tickAt is the
	 * clock time of that tick, starting at -10 so "since the last tick" reads as long ago.
	 */
	private int lastTick = -1;
	private double tickAt = -10;
	/**
	 * Nanosecond time of the last tick sound, for the 28 ms spacing in tickSound.
	 */
	private long lastTickSound;
	/**
	 * One-shot flags: the portal sound, the lock sound, the reveal sound and the result stamp each
	 * play once per roll.
	 */
	private boolean opened;
	private boolean locked;
	private boolean revealed;
	private boolean stamped;

	/**
	 * True between sending a reroll and hearing back, through restart() or setStatus(); blocks a
	 * second request and shows "Rolling...".
	 */
	private boolean pending;
	/**
	 * Last server message and when it arrived; drawPanel shows it for six seconds.
	 */
	private String status = "";
	private long statusAt;

	/**
	 * Cached static textures, such as the header slab, chips and the held card, plus one live
	 * texture per frame layer.
	 */
	private final MenuTextures textures = new MenuTextures("clan_roll");
	private final MenuLiveTexture backTex = new MenuLiveTexture("clan_roll/back");
	private final MenuLiveTexture reelTex = new MenuLiveTexture("clan_roll/reel");
	private final MenuLiveTexture frontTex = new MenuLiveTexture("clan_roll/front");
	private final MenuLiveTexture overTex = new MenuLiveTexture("clan_roll/over");
	/**
	 * The four frame layers, sized in cells to the screen; reallocated only when the cell grid
	 * changes size.
	 */
	private @Nullable Texels back;
	private @Nullable Texels reel;
	private @Nullable Texels front;
	private @Nullable Texels over;
	/**
	 * The "colsxrows" string the layers were built for; a change triggers reallocation and a purge
	 * of size-bound pieces.
	 */
	private String sizeKey = "";
	/**
	 * Portal layout for the current kind and grid; nulled on resize and rebuilt when the kind
	 * differs.
	 */
	private ClanRollPortals.@Nullable Geo geo;

	/// Painted pieces, built on first use and kept.
	private final Map<String, Texels> pieces = new HashMap<>();

	/// The crest atlas. Read from the jar once.
	private record Crests(int[] argb, int width, int cell, Map<String, int[]> index) {
		/**
		 * Copies one cell-by-cell square out of the atlas, where at[0] is the column and at[1] the
		 * row of the cell. Keys are "pool|clan"; an unknown pair gives null and the card is drawn
		 * without a crest.
		 */
		@Nullable Texels crest(String pool, String clan) {
			int[] at = index.get(pool + "|" + clan);
			if (at == null) return null;
			Texels tex = new Texels(cell, cell);
			for (int y = 0; y < cell; y++)
				for (int x = 0; x < cell; x++)
					tex.argb[y * cell + x] = argb[(at[1] * cell + y) * width + at[0] * cell + x];
			return tex;
		}
	}

	/**
	 * Shared by every instance and filled once by loadAssets; each stays null if its asset could
	 * not be read.
	 */
	private static @Nullable Crests crests;
	private static ClanRollGeo.@Nullable Model garganta;
	/// Where opaque pixels are in the shadow sprite, sampled at the centre of each cell.
	private static boolean @Nullable [] shadow;
	/**
	 * Set before any reading, so a failed asset is not retried for the rest of the session.
	 */
	private static boolean assetsTried;
	/**
	 * Butterfly frames indexed [bank][beat], built once with the other assets.
	 */
	private static Texels @Nullable [][] butterflies;

	/// The reel's fade does not change while one is open, so cache it and rebuild only when the kind or size does.
	private ClanRollPortals.@Nullable Fade fadeCache;

	/**
	 * Package-private: the roll is started before the first frame, so the clock starts at
	 * construction.
	 */
	ClanRollScreen(@Nullable Screen parent, Roll roll) {
		super(Component.literal("Clan Roll"));
		this.parent = parent;
		start(roll);
		play(BleachSounds.CLAN_ROLL_START.get(), 1.0, 0.85);
	}

	/**
	 * Lets the caller find the screen to go back to.
	 */
	public @Nullable Screen parent() {
		return parent;
	}

	/// A reroll swaps the roll in place.
	void restart(Roll next) {
		// When pending is set, rollAgain has already played the start sound, so it is not played
		// twice for one reroll.
		if (!pending) play(BleachSounds.CLAN_ROLL_START.get(), 1.0, 0.85);
		start(next);
	}

	/// Shows a message from the server. The "Clan rerolled" notice is ignored: the new roll shows it.
	public void setStatus(@Nullable String message) {
		// Any other message ends the wait for a reroll, whatever it says, and is stamped with the
		// time it arrived.
		if (message == null || message.isEmpty() || message.startsWith("Clan rerolled")) return;
		pending = false;
		status = message;
		statusAt = System.nanoTime();
	}

	/**
	 * Resets all per-roll state so a reroll replays from zero: the strip is rebuilt from the new
	 * seed, the tick tracking starts over and all one-shot sound flags are cleared. Painted pieces
	 * are kept, since their keys include pool and rarity.
	 */
	private void start(Roll next) {
		roll = next;
		kind = gateOf(next.pool());
		makeStrip();
		clock = 0;
		lastNanos = System.nanoTime();
		lastTick = -1;
		tickAt = -10;
		opened = locked = revealed = stamped = pending = false;
		status = "";
	}

	/// Seeded generator: the same seed always builds the same strip.
	private static final class Mulberry {
		/**
		 * Only the low 32 bits of the seed are kept by the cast, so seeds that differ only above
		 * bit 31 build the same strip.
		 */
		private int s;

		Mulberry(long seed) {
			this.s = (int) seed;
		}

		/**
		 * Each call steps the state by a fixed odd constant and mixes it; masking the result to an
		 * unsigned 32-bit value and dividing by 2^32 gives a value in [0, 1).
		 */
		double next() {
			s += 0x6D2B79F5;
			int t = s;
			t = (t ^ t >>> 15) * (t | 1);
			t ^= t + (t ^ t >>> 7) * (t | 61);
			return ((t ^ t >>> 14) & 0xFFFFFFFFL) / 4294967296.0;
		}
	}

	/**
	 * Groups the pool's clans under the four rarity names; each list exists even when empty, which
	 * card() relies on for its fallback.
	 */
	private Map<String, List<String>> clansByRarity() {
		Map<String, List<String>> by = new HashMap<>();
		for (String rarity : RARITIES) by.put(rarity, new ArrayList<>());
		for (String clan : ClanSystem.getClanPoolForRace(roll.pool()))
			by.get(ClanSystem.getClanRarityName(clan).toLowerCase(Locale.ROOT)).add(clan);
		return by;
	}

	/**
	 * Every random draw happens in a fixed order (filler cards, near misses, then the landing
	 * offset), so the same seed reproduces the same strip and stop point.
	 */
	private void makeStrip() {
		Mulberry rand = new Mulberry(roll.seed());
		Map<String, List<String>> by = clansByRarity();
		List<Entry> cards = new ArrayList<>();

		// Fills all 48 slots with teased rarities; a card named like its left neighbour is
		// replaced once with a common draw, which can still repeat the name.
		for (int i = 0; i < STRIP; i++) {
			Entry next = card(rand, by, teaseRarity(rand));
			if (i > 0 && next.name().equals(cards.get(i - 1).name())) next = card(rand, by, "common");
			cards.add(next);
		}

		// The rolled result always sits at WINNER, index 41, whatever filler was drawn there.
		cards.set(WINNER, new Entry(roll.clan(), roll.rarity()));

		// A common or rare result gets a top rarity next to it, for the near miss. The seed also
		// sets where on the winning card the strip stops.
		if (roll.rarity().equals("common") || roll.rarity().equals("rare")) {
			cards.set(WINNER + 1, card(rand, by, rand.next() < 0.7 ? "legendary" : "mythical"));
			if (rand.next() < 0.5) cards.set(WINNER - 1, card(rand, by, "legendary"));
		}

		strip = cards;
		// Offset of the stop within the winning card, up to 0.36 of its width either way: between
		// -18 and +18 cells.
		double landing = (rand.next() * 2 - 1) * CARD_COLS * 0.36;
		// Card 3 starts centred, so reaching card 41 takes 38 pitches: 38 * 56 = 2128 cells, plus
		// the landing offset. Since 18 is under half a pitch (28), cardUnder still rounds to 41 at
		// rest.
		travelTotal = (WINNER - START) * PITCH + landing;
	}

	private static String teaseRarity(Mulberry rand) {
		// Walks the cumulative weights: a draw of 40 passes mythical (40-5=35) and legendary
		// (35-13=22), then gives rare (22-30<0). Draws stay under 100, so the trailing "common" is
		// only a guard.
		double roll = rand.next() * 100;
		for (int i = 0; i < RARITIES.length; i++) {
			roll -= TEASE_WEIGHTS[i];
			if (roll < 0) return RARITIES[i];
		}
		return "common";
	}

	private static Entry card(Mulberry rand, Map<String, List<String>> by, String rarity) {
		// The rarity is recorded as asked even when a common clan stands in, so the card keeps its
		// teased frame and glow.
		List<String> names = by.get(rarity);
		// No clan of this rarity in the pool: fall back to a common one.
		if (names == null || names.isEmpty()) names = by.get("common");
		// With no clans at all, a nameless card is made instead of failing.
		if (names == null || names.isEmpty()) return new Entry("", rarity);
		// Picks a uniform index: the draw is below 1, so the index stays below names.size().
		return new Entry(names.get((int) Math.floor(rand.next() * names.size())), rarity);
	}

	// -- the easing curves ----------------------------------------------------------------------

	private static double clamp01(double v) {
		// Keeps every easing input in [0, 1], so times before or after a segment simply hold the
		// start or end value.
		return v < 0 ? 0 : v > 1 ? 1 : v;
	}

	private static double easeOut(double t) {
		// Cubic ease-out: fast start, gentle stop.
		return 1 - Math.pow(1 - clamp01(t), 3);
	}

	private static double easeInOut(double t) {
		double p = clamp01(t);
		// Cubic ease-in-out, symmetric about 0.5.
		return p < 0.5 ? 4 * p * p * p : 1 - Math.pow(-2 * p + 2, 3) / 2;
	}

	private static double easeOutBack(double t) {
		double p = clamp01(t), c1 = 1.4;
		// Overshoots past 1 before settling (c1 = 1.4); used for the Garganta opening and the
		// card's flight to the centre.
		return 1 + (c1 + 1) * Math.pow(p - 1, 3) + c1 * Math.pow(p - 1, 2);
	}

	private static boolean still() {
		// Reduced-motion switch: when set, animations jump to their end states and extra effects
		// are skipped.
		return MenuGround.still();
	}

	/// Distance the strip has travelled, in pixels.
	private double travelAt(double t) {
		// Three phases: no travel before SPIN_START; during the spin u runs 0 to 1 and the power
		// curve reaches travelTotal + OVERSHOOT exactly at LANDED; during SETTLE the overshoot
		// eases back, so the strip rests at travelTotal from SETTLED on.
		if (t <= SPIN_START) return 0;
		if (t < LANDED) {
			double u = (t - SPIN_START) / SPIN;
			return (travelTotal + OVERSHOOT) * (1 - Math.pow(1 - u, SPIN_EASE));
		}
		return travelTotal + OVERSHOOT * (1 - easeInOut((t - LANDED) / SETTLE));
	}

	/// The card crossing the middle.
	private static int cardUnder(double travel) {
		// Converts travel to the card nearest the needle: at travel 0 it is START, and each PITCH
		// of travel moves one card on.
		return START + (int) Math.round(travel / (double) PITCH);
	}

	private double openAt(double t) {
		// Reduced motion shows the portal fully open from the first frame.
		if (still()) return 1;
		// Garganta opens late (from 0.22 s over 0.55 s) with an overshoot, capped at 1.06; the
		// other gates ease open between 0.05 s and OPEN.
		if (kind.equals("garganta")) return Math.min(1.06, easeOutBack((t - 0.22) / 0.55));
		return easeOut((t - 0.05) / (OPEN - 0.05));
	}

	private String rarityAt(int index) {
		// Indexes outside the strip read as common, so a stray index never throws.
		return index >= 0 && index < strip.size() ? strip.get(index).rarity() : "common";
	}

	/**
	 * Builds one frame's shared state. It also fires the tick sound and updates lastTick and
	 * tickAt, so it must be called once per frame and before anything reads sinceTick.
	 */
	private ClanRollPortals.Frame stageAt(double t) {
		double travel = travelAt(t);
		// Speed in cells per second, as the change in travel over the last 1/60 s times 60.
		double speed = Math.abs(travel - travelAt(t - 1.0 / 60)) * 60;
		double open = openAt(t);
		int under = cardUnder(travel);

		// Ticks only between SPIN_START and SETTLED, so the eased-back overshoot can still tick
		// but nothing fires once the strip rests.
		if (under != lastTick && t > SPIN_START && t < SETTLED) {
			lastTick = under;
			tickAt = t;
			tickSound(t);
		}
		double sinceTick = t - tickAt;

		String passing = rarityAt(under);
		boolean spinning = t > SPIN_START && t < LANDED;

		ClanRollArt.Rarity won = ClanRollArt.rarity(roll.rarity());
		// A common win uses the light shade, which reads brighter than the mid shade of the other
		// rarities.
		int[] wonColour = (roll.rarity().equals("common") ? ClanRollArt.rarity("common").light() : won.mid());
		// Ramps from 0 at LANDED to 1 at 0.45 s later; tick fades from 1 to 0 over 0.2 s after
		// each tick.
		double lock = clamp01((t - LANDED) / 0.45);
		double tick = clamp01(1 - sinceTick / 0.2);
		double tease = TEASE.getOrDefault(passing, 0.1);

		// Before landing the portal glows in the passing card's colour, scaled by its tease
		// strength and pulsing with each tick; after landing it takes the won rarity's light
		// colour, with a fast flicker.
		ClanRollPortals.Glow glow = t >= LANDED
				? new ClanRollPortals.Glow(won.light(), lock * (0.75 + 0.25 * Math.sin(t * 14)))
				: new ClanRollPortals.Glow(ClanRollArt.rarity(passing).mid(), spinning ? tease * (0.3 + 0.7 * tick) : 0);
		ClanRollPortals.Glow tint = t >= LANDED
				? new ClanRollPortals.Glow(wonColour, lock * (roll.rarity().equals("common") ? 0.16 : 0.4))
				: new ClanRollPortals.Glow(ClanRollArt.rarity(passing).mid(), spinning ? tease * 0.3 * tick : 0);

		// The speed factor (speed / 900, clamped) is forced to 0 under reduced motion, which turns
		// off the speed lines and streaks that test it.
		return new ClanRollPortals.Frame(kind, geo, t, travel, speed, open, under, sinceTick, glow, tint,
				still() ? 0 : clamp01(speed / 900), t * 0.35 + travel * 0.012, open, still());
	}

	/// A whole number of pixels, so the box never rests between two of them.
	private int[] shakeAt(double t, ClanRollPortals.Frame f) {
		// Amplitude is in cells; the caller multiplies by t1. The largest of the active envelopes
		// wins.
		if (still()) return new int[] {0, 0};
		double amp = 0;

		// A kick when the gate opens: 3 cells at 0.08 s, falling linearly to 0 by 0.53 s; at 0.305
		// s it is 1.5.
		if (t - 0.08 > 0 && t - 0.08 < 0.45) amp = Math.max(amp, 3 * (1 - (t - 0.08) / 0.45));
		// From TENSION until landing, every tick jolts the box by one cell for 70 ms.
		if (t > TENSION && t < LANDED && f.sinceTick() < 0.07) amp = Math.max(amp, 1);
		// At the lock and again at the rise, rarer results shake harder, from 1 cell for common up
		// to 3.5 and then 5 cells for mythical, each fading over its window.
		if (t - SETTLED > 0 && t - SETTLED < 0.35)
			amp = Math.max(amp, (switch (roll.rarity()) { case "rare" -> 1.5; case "legendary" -> 2.5; case "mythical" -> 3.5; default -> 1; }) * (1 - (t - SETTLED) / 0.35));
		if (t - RISE_START > 0 && t - RISE_START < 0.55)
			amp = Math.max(amp, (switch (roll.rarity()) { case "rare" -> 1.5; case "legendary" -> 3; case "mythical" -> 5; default -> 1; }) * (1 - (t - RISE_START) / 0.55));

		// Below half a cell the shake would round to nothing, so it is dropped outright.
		if (amp < 0.5) return new int[] {0, 0};
		return new int[] {(int) Math.round(Math.sin(t * 97) * amp), (int) Math.round(Math.cos(t * 71) * amp * 0.7)};
	}

	private double dimAt(double t, ClanRollPortals.Frame f) {
		// The base dim reaches 0.5 over the first SETTLE seconds; tick pulses after TENSION, reel
		// speed and the reveal rise add to it, and the total is capped at 0.92 so the scene never
		// goes fully dark.
		double fall = 0.5 * easeOut(t / SETTLE);
		double pulse = (t > TENSION && t < LANDED && !still())
				? 0.16 * clamp01(1 - f.sinceTick() / 0.24) * clamp01((t - TENSION) / 0.5) : 0;
		double rise = clamp01((t - RISE_START) / RISE);
		return Math.min(0.92, fall + pulse + 0.1 * f.k() + 0.24 * rise);
	}

	// -- sound ----------------------------------------------------------------------------------

	private void play(SoundEvent sound, double pitch, double volume) {
		// Silent until the screen is attached to the client, which sets minecraft.
		if (minecraft == null) return;
		minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, (float) pitch, (float) volume));
	}

	/// At full speed every card would tick, so ticks are kept at least 28 ms apart, and they drop
	/// in pitch as the reel slows.
	private void tickSound(double t) {
		// Wall-clock spacing, independent of frame rate: ticks closer than 28 ms are dropped.
		long now = System.nanoTime();
		long gap = 28_000_000;
		if (now - lastTickSound < gap) return;
		lastTickSound = now;

		// Late runs 0 to 1 from TENSION to LANDED: pitch falls from about 1.06 to 0.92 with ±0.025
		// jitter, and volume rises from 0.42 to 0.82.
		double late = clamp01((t - TENSION) / (LANDED - TENSION));
		double rate = 1.06 - 0.14 * late + (Math.random() - 0.5) * 0.05;
		play(BleachSounds.CLAN_ROLL_TICK.get(), rate, 0.42 + 0.4 * late);
	}

	private void sounds(double t) {
		// Each sound checks its flag and a time window; the windows keep a skip from firing sounds
		// that belong to a part of the timeline it jumped over.
		if (!opened && t >= 0.02) {
			opened = true;
			if (kind.equals("garganta")) play(BleachSounds.GARGANTA_SFX.get(), 1, 1);
		}
		// skip() sets locked, so skipping past the lock never plays the lock sound.
		if (!locked && t >= 5.97 && t < 6.35) {
			locked = true;
			play(BleachSounds.CLAN_ROLL_LOCK.get(), 1, 0.8);
		}

		// The reveal sound starts ahead of RISE_START by the rarity's lead; skip() lands the clock
		// exactly at that point, so the reveal still plays after a skip.
		double lead = REVEAL_LEAD.getOrDefault(roll.rarity(), 0.1);
		if (!revealed && t >= RISE_START - lead && t < RISE_START + 0.5) {
			revealed = true;
			play(switch (roll.rarity()) {
				case "rare" -> BleachSounds.CLAN_ROLL_REVEAL_RARE.get();
				case "legendary" -> BleachSounds.CLAN_ROLL_REVEAL_LEGENDARY.get();
				case "mythical" -> BleachSounds.CLAN_ROLL_REVEAL_MYTHICAL.get();
				default -> BleachSounds.CLAN_ROLL_REVEAL_COMMON.get();
			}, 1, 0.9);
		}
		// The result stamp plays as the panel fades in.
		if (!stamped && t >= PANEL_IN && t < PANEL_IN + 0.5) {
			stamped = true;
			play(BleachSounds.CLAN_ROLL_RESULT.get(), 1, 0.8);
		}
	}

	// -- assets, read once ----------------------------------------------------------------------

	/// Reads the crests, the Garganta model and the shadow sprite; a missing one is logged and left out.
	private static void loadAssets() {
		// Static and guarded, so the first screen of the session does the reading and later
		// screens reuse the result.
		if (assetsTried) return;
		assetsTried = true;

		// Copies every atlas pixel into an array so the image can be closed at the end of this
		// block; crest() reads the array later.
		try (NativeImage image = readImage("textures/gui/clan_roll/crests.png")) {
			int w = image.getWidth();
			int h = image.getHeight();
			int[] argb = new int[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) argb[y * w + x] = image.getPixel(x, y);
			// The JSON gives the cell size and, per "pool|clan" key, a two-number [column, row]
			// cell position.
			JsonObject json = JsonParser.parseString(readText("textures/gui/clan_roll/crests.json")).getAsJsonObject();
			Map<String, int[]> index = new HashMap<>();
			for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("crests").entrySet()) {
				JsonArray at = e.getValue().getAsJsonArray();
				index.put(e.getKey(), new int[] {at.get(0).getAsInt(), at.get(1).getAsInt()});
			}
			crests = new Crests(argb, w, json.get("cell").getAsInt(), index);
		} catch (Exception exception) {
			BleachcraftMod.LOGGER.warn("Could not read the clan roll's crests.", exception);
		}

		try {
			garganta = ClanRollGeo.loadModel(readText("geckolib/models/garganta.geo.json"),
					readText("geckolib/animations/garganta.animation.json"));
		} catch (Exception exception) {
			BleachcraftMod.LOGGER.warn("Could not read the Garganta model for the clan roll.", exception);
		}

		// The sprite is an 8 by 8 grid; each cell counts as opaque if its centre is.
		try (NativeImage image = readImage("textures/particle/shadows.png")) {
			// Cell k is at column k & 7 and row k >> 3, sampled at its centre; alpha above 128
			// counts as opaque.
			boolean[] pattern = new boolean[64];
			int cellW = image.getWidth() / 8;
			int cellH = image.getHeight() / 8;
			for (int k = 0; k < 64; k++) {
				int px = (k & 7) * cellW + cellW / 2;
				int py = (k >> 3) * cellH + cellH / 2;
				pattern[k] = image.getPixel(px, py) >>> 24 > 128;
			}
			shadow = pattern;
		} catch (Exception exception) {
			BleachcraftMod.LOGGER.warn("Could not read the shadow sprite for the clan roll.", exception);
		}

		butterflies = HellButterfly.makeButterfly(0.6);
	}

	/**
	 * A missing resource raises an exception so the caller's catch logs it and goes on without
	 * that asset.
	 */
	private static Resource resource(String path) {
		Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", path);
		return Minecraft.getInstance().getResourceManager().getResource(id)
				.orElseThrow(() -> new IllegalStateException("missing " + id));
	}

	/**
	 * The stream is closed once the image has been decoded; the caller owns the returned image and
	 * closes it.
	 */
	private static NativeImage readImage(String path) throws Exception {
		try (InputStream stream = resource(path).open()) {
			return NativeImage.read(stream);
		}
	}

	/**
	 * Decodes as UTF-8 in 8 KB chunks; read returns -1 at the end of the stream, which ends the
	 * loop.
	 */
	private static String readText(String path) throws Exception {
		try (InputStream stream = resource(path).open();
		     Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			StringBuilder out = new StringBuilder();
			char[] buffer = new char[8192];
			int n;
			while ((n = reader.read(buffer)) > 0) out.append(buffer, 0, n);
			return out.toString();
		}
	}

	// -- painted pieces, built lazily and kept --------------------------------------------------

	private Texels piece(String key, Supplier<Texels> paint) {
		// Paints on first use under a string key and keeps the result until removed, so a key must
		// encode every input that changes the painting.
		Texels value = pieces.get(key);
		if (value == null) {
			value = paint.get();
			pieces.put(key, value);
		}
		return value;
	}

	private Texels cardArt(String pool, Entry entry) {
		// The key holds pool, name and rarity, since the crest depends on pool and name and the
		// frame on rarity; frames are shared per rarity.
		return piece("card|" + pool + "|" + entry.name() + "|" + entry.rarity(), () -> {
			Texels frame = piece("frame|" + entry.rarity(), () -> ClanRollArt.paintCard(entry.rarity()));
			Texels card = new Texels(frame.cols, frame.rows);
			card.blit(frame, 0, 0, 1);
			Texels crest = crests == null ? null : crests.crest(pool, entry.name());
			// The crest is placed at cell (8, 6) inside the frame.
			if (crest != null) card.blit(crest, 8, 6, 1);
			return card;
		});
	}

	private MenuTextures.@Nullable Tex tex(String key, Supplier<Texels> paint) {
		// Builds a GPU texture from the cached piece on first request; the same key names both
		// caches.
		return textures.get(key, "k", () -> image(piece(key, paint)));
	}

	private static NativeImage image(Texels texels) {
		// Sizes the image to the Texels grid, one cell per pixel, before copying.
		NativeImage image = new NativeImage(texels.cols, texels.rows, true);
		copy(texels, image);
		return image;
	}

	private static void copy(Texels texels, NativeImage image) {
		// Row-major copy: cell (x, y) is argb[y * cols + x].
		int[] argb = texels.argb;
		for (int y = 0; y < texels.rows; y++) {
			int row = y * texels.cols;
			for (int x = 0; x < texels.cols; x++) image.setPixel(x, y, argb[row + x]);
		}
	}

	/// Copies a layer into its live texture, rewritten in place, and uploads it. These layers change
	/// every frame.
	private static void upload(MenuLiveTexture live, Texels layer) {
		// Resizes or reuses the live image; a null image skips the upload for this frame.
		NativeImage image = live.ensure(layer.cols, layer.rows);
		if (image == null) return;
		copy(layer, image);
		live.upload();
	}

	/**
	 * One strip card: clan name and the rarity whose frame it wears.
	 */
	private record Entry(String name, String rarity) {}

	// -- the game ---------------------------------------------------------------------------------

	@Override
	protected void init() {
		// Loads the shared assets on first init so painting can read them.
		CharacterSelectType.invalidateAdvances();
		loadAssets();
	}

	@Override
	public void removed() {
		// Frees every texture this screen created when it leaves.
		textures.close();
		backTex.close();
		reelTex.close();
		frontTex.close();
		overTex.close();
		super.removed();
	}

	/**
	 * The world keeps running while the roll plays.
	 */
	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Escape is handled in keyPressed instead, so it skips first and only closes once the panel is
	 * in.
	 */
	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}

	@Override
	public void onClose() {
		// Returns to the screen that opened the roll.
		if (minecraft != null) minecraft.gui.setScreen(parent);
	}

	private void skip() {
		// The skip point is the reveal sound's start for this rarity, so nothing happens once the
		// clock is past it, and the spin and lock are cut straight to the reveal.
		if (clock >= RISE_START - REVEAL_LEAD.getOrDefault(roll.rarity(), 0.1)) return;
		play(BleachSounds.CLAN_ROLL_SKIP.get(), 1, 0.8);
		locked = true;
		clock = (RISE_START - REVEAL_LEAD.getOrDefault(roll.rarity(), 0.1));
	}

	private void rollAgain() {
		// Needs a reroll left and no request in flight; the reply arrives through restart() or
		// setStatus().
		if (pending || roll.rerollsLeft() <= 0) return;
		pending = true;
		status = "";
		play(BleachSounds.CLAN_ROLL_START.get(), 1, 0.85);
		// Asks the server to use a clan reroll item without opening its own screen, so this one
		// stays up and replays.
		CompoundTag args = new CompoundTag();
		args.putString("item_id", "item:clan_reroll");
		args.putBoolean("open_screen", false);
		ClientPacketDistributor.sendToServer(
				new BleachInventoryActionPayload(BleachInventoryActionPayload.Action.USE_VIRTUAL_ITEM, args));
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// GLFW key codes: 257 Enter, 335 keypad Enter, 32 Space, 83 S, 82 R.
		int key = event.key();
		// The panel's arrival at PANEL_IN separates skipping from closing.
		boolean done = clock >= PANEL_IN;
		// Escape and Enter skip during the animation and close after it.
		if (event.isEscape() || key == 257 || key == 335) {
			if (done) onClose();
			else skip();
			return true;
		}
		// Space and S only skip; after the result they do nothing but are still consumed.
		if (key == 32 || key == 83) {
			if (!done) skip();
			return true;
		}
		// R rerolls only once the result is shown; earlier it falls through to the default
		// handling.
		if (key == 82 && done) {
			rollAgain();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Only the left button acts; other buttons are not consumed.
		if (event.button() != 0) return false;
		// Until the result stands, a click only skips ahead.
		if (clock >= PANEL_IN) onClose();
		else skip();
		// Left clicks are always consumed.
		return true;
	}

	// -- drawing ----------------------------------------------------------------------------------

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
		// Blurs the world behind the roll.
		MenuWorld.blur(graphics);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
		// The step is capped at 0.1 s, so a stall or a long frame slows the animation instead of
		// jumping it forward.
		long nowNanos = System.nanoTime();
		clock += Math.min(0.1, (nowNanos - lastNanos) / 1e9);
		lastNanos = nowNanos;

		// The layers are grids of cells; each cell is drawn t1 pixels wide, e.g. a 1920-pixel
		// screen at t1 = 4 gives 480 columns.
		MenuMetrics m = MenuMetrics.of(minecraft);
		int t1 = m.t1();
		// Rounded up, so the layers cover the whole screen.
		int cols = Math.ceilDiv(m.width(), t1);
		int rows = Math.ceilDiv(m.height(), t1);

		String size = cols + "x" + rows;
		// On a new grid size the layers are rebuilt and the pieces that depend on size (dim,
		// shoji, wall, marker) are dropped; the portal geometry is then recomputed.
		if (!size.equals(sizeKey)) {
			sizeKey = size;
			back = new Texels(cols, rows);
			reel = new Texels(cols, rows);
			front = new Texels(cols, rows);
			over = new Texels(cols, rows);
			pieces.keySet().removeIf(k -> k.startsWith("dim|") || k.startsWith("shoji|") || k.startsWith("wall|") || k.startsWith("marker|"));
			geo = null;
		}
		if (geo == null || !geo.kind.equals(kind)) geo = ClanRollPortals.portalGeometry(kind, cols, rows);

		final double t = clock;
		// Order matters: stageAt updates the tick state that shake, dim and the painters read, and
		// sounds uses the same clock value.
		ClanRollPortals.Frame f = stageAt(t);
		sounds(t);
		double rise = clamp01((t - RISE_START) / RISE);

		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Undoes the GUI scale so all coordinates below are raw pixels.
			pose.scale(1f / m.guiScale(), 1f / m.guiScale());

			graphics.nextStratum();

			// Only the back, reel and front layers shake; the flash, header and reveal are drawn
			// after the inner pop, so they stay put.
			int[] shake = shakeAt(t, f);
			pose.pushMatrix();
			try {
				pose.translate(shake[0] * t1, shake[1] * t1);
				paintBack(f, t);
				upload(backTex, back);
				MenuTextures.draw(graphics, backTex.tex(), 0, 0, t1, -1);
				// The reel is skipped until the opening shows at least a little.
				if (f.open() > 0.02) drawReel(graphics, m, t, f, rise);
				paintFront(t, f, rise);
				upload(frontTex, front);
				MenuTextures.draw(graphics, frontTex.tex(), 0, 0, t1, -1);
			} finally {
				pose.popMatrix();
			}

			drawFlash(graphics, m, f, t);
			drawHeader(graphics, m, cols);
			drawReveal(graphics, m, t, f);
		} finally {
			pose.popMatrix();
		}
	}

	// -- the back layer: the dim, the inflow and the portal -------------------------------------

	private void paintBack(ClanRollPortals.Frame f, double t) {
		// Local alias so the dim lambda can capture the layer.
		Texels L = back;

		// Quantised, so only a few dim pieces are ever painted and kept.
		double dim = Math.round(dimAt(t, f) * 24) / 24.0;
		// Rounding to 24 steps means at most 25 dim levels are painted and cached per grid size;
		// e.g. 0.51 becomes 12/24 = 0.5 and reuses "dim|0.5". A dim of 0 just clears the layer.
		if (dim > 0) {
			Texels shade = piece("dim|" + dim, () -> ClanRollPortals.paintDim(L.cols, L.rows, dim));
			System.arraycopy(shade.argb, 0, L.argb, 0, L.argb.length);
		} else {
			L.clear();
		}

		PoolFx fx = POOL_FX.get(kind);
		// Speed lines and inflow are motion effects, skipped under reduced motion.
		if (!still()) {
			ClanRollPortals.paintSpeedLines(L, f, fx.lines(), f.k(), 0.42);
			// Inflow stops at the gate rim for senkaimon, at the opening's current radius for
			// schatten, and 40 cells from the centre for garganta.
			double stop = kind.equals("senkaimon") ? geo.R + geo.ring : kind.equals("schatten") ? geo.R * f.open() : 40;
			ClanRollPortals.paintInflow(L, geo.cx, geo.cy, stop, f, fx.motes(), 80,
					kind.equals("garganta") ? 330 : 280, 0.22 + f.k() * 0.9, kind.equals("schatten") ? 2.6 : 1.2);
		}

		// The portal interior per kind; garganta passes its model painter as a callback.
		switch (kind) {
			case "senkaimon" -> ClanRollPortals.paintDangai(L, geo, f);
			case "garganta" -> ClanRollPortals.paintGarganta(L, geo, f, () -> paintGameGarganta(f));
			default -> ClanRollPortals.paintSchattenRim(L, geo, f);
		}
	}

	/// The Garganta model, drawn in three passes: two soft outer glows, then the dark body.
	private void paintGameGarganta(ClanRollPortals.Frame f) {
		// Nothing is drawn without the model or under reduced motion.
		ClanRollGeo.Model model = garganta;
		if (model == null || still()) return;

		double t = f.t();
		// The startup animation plays until 0.42 s, then the despawn runs for 0.34 s (until 0.76
		// s), after which the model is gone.
		boolean out = t >= 0.42;
		double tm = out ? t - 0.42 : t;
		if (out && tm > 0.34) return;

		Map<String, ClanRollGeo.BonePose> pose = ClanRollGeo.poseAt(model, out ? "despawn" : "startup", tm);
		// Fades in over the first 0.25 s.
		double alpha = clamp01(t / 0.25);
		String[] order = {"back", "behind", "front"};

		double[][] passes = {
			// growth, r, g, b, opacity
			{2.25, 150, 168, 220, 0.22}, {2.06, 176, 192, 236, 0.4}, {1.9, 15, 15, 15, 1},
		};
		// Each pass paints the whole model, larger and paler first, so the dark body at growth 1.9
		// lands on top of its two glows.
		for (double[] pass : passes) {
			int[] colour = {(int) pass[1], (int) pass[2], (int) pass[3]};
			ClanRollGeo.Look look = new ClanRollGeo.Look(colour, pass[4] * alpha, null);
			ClanRollGeo.paintModel(back, model, pose, geo.cx, geo.cy, pass[0], 33, order, name -> look);
		}
	}

	// -- the reel: the strip, seen through the opening ------------------------------------------

	private int reelTop() {
		// The reel's cards are centred vertically on the portal centre.
		return geo.cy - CARD_ROWS / 2;
	}

	private void drawReel(GuiGraphicsExtractor graphics, MenuMetrics m, double t, ClanRollPortals.Frame f, double rise) {
		// The layer is cleared each frame before the cards are drawn again.
		Texels L = reel;
		L.clear();
		int top = reelTop();

		// Cards other than the winner fade to 45% over 0.3 s after SETTLED.
		double dimOthers = clamp01((t - SETTLED) / 0.3);

		// Motion blur: above 240 cells per second, two faint copies trail behind at offsets
		// proportional to speed, their strength reaching full at 1140.
		if (!still() && f.speed() > 240) {
			double k = clamp01((f.speed() - 240) / 900);
			stripInto(L, f, rise, dimOthers, f.speed() * 0.022, 0.22 * k, null);
			stripInto(L, f, rise, dimOthers, f.speed() * 0.011, 0.35 * k, null);
		}

		// The sharp pass records [index, centre, alpha] for each drawn card so names can be drawn
		// after the art.
		List<double[]> names = new ArrayList<>();
		stripInto(L, f, rise, dimOthers, 0, 1, names);

		// The glow behind the card under the needle.
		double centre = geo.cx + (f.under() - START) * PITCH - f.travel();
		// After SETTLED the glow stays on; during the spin it flashes at 0.7 for 80 ms after each
		// tick, and it disappears once the rise begins.
		double lit = t >= SETTLED ? 1 : f.sinceTick() < 0.08 ? 0.7 : 0;
		if (lit > 0 && rise <= 0) {
			String rarity = rarityAt(f.under());
			Texels glow = piece("glow|" + rarity, () -> ClanRollArt.paintCardGlow(ClanRollArt.rarity(rarity).light()));
			L.blit(glow, (int) Math.round(centre - CARD_COLS / 2.0 - 2), top - 2, lit);
		}

		// Clipped to the opening, so cards never show on the wall.
		for (int y = Math.max(0, top - 3); y < Math.min(L.rows, top + CARD_ROWS + 3); y++)
			for (int x = 0; x < L.cols; x++)
				if (!ClanRollPortals.insideOpening(geo, f.open(), x + 0.5, y + 0.5)) L.argb[y * L.cols + x] = 0;

		// The reel layer is drawn here, between back and front, so the front layer's wall covers
		// its edges.
		upload(reelTex, L);
		int t1 = m.t1();
		MenuTextures.draw(graphics, reelTex.tex(), 0, 0, t1, -1);

		// Names last, so the art never covers them, clipped to the opening's width at the name row.
		int nameRow = top + 45;
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		for (int x = 0; x < L.cols; x++)
			if (ClanRollPortals.insideOpening(geo, f.open(), x + 0.5, nameRow + 0.5)) {
				minX = Math.min(minX, x);
				maxX = Math.max(maxX, x);
			}
		// Nothing to draw if the opening is closed at that row or no card was recorded.
		if (minX > maxX || names.isEmpty()) return;

		// The scissor spans the opening's widest extent at the name row and the card's full
		// height.
		graphics.enableScissor(minX * t1, top * t1, (maxX + 1) * t1, (top + CARD_ROWS) * t1);
		try {
			for (double[] name : names)
				cardName(graphics, strip.get((int) name[0]).name(), (int) Math.round(name[1]) * t1,
						top * t1 + 45.5 * t1, t1, name[2]);
		} finally {
			graphics.disableScissor();
		}
	}

	private void stripInto(Texels L, ClanRollPortals.Frame f, double rise, double dimOthers, double offset,
	                       double alpha, @Nullable List<double[]> names) {
		// Draws every visible card with its centre offset by the travel; at travel 0 card START
		// sits on the portal centre.
		int top = reelTop();
		for (int i = 0; i < strip.size(); i++) {
			double centre = geo.cx + (i - START) * PITCH - f.travel() + offset;
			// Cards more than one card width off either edge are skipped.
			if (centre < -CARD_COLS || centre > L.cols + CARD_COLS) continue;
			boolean winner = i == WINNER;
			if (winner && rise > 0) continue; // the reveal carries it from here

			// The winner keeps full alpha while the others fade with dimOthers.
			double a = alpha * (winner ? 1 : 1 - 0.55 * dimOthers);
			L.blit(cardArt(roll.pool(), strip.get(i)), (int) Math.round(centre - CARD_COLS / 2.0), top, a);
			if (names != null) names.add(new double[] {i, centre, a});
		}
	}

	// -- the front layer: masked wall, rims, parted shoji, needle, particles --------------------

	private void paintFront(double t, ClanRollPortals.Frame f, double rise) {
		// Cleared every frame; the front is repainted from scratch.
		Texels L = front;
		L.clear();

		if (f.open() > 0.02) {
			// The fade depends only on geometry, so it is rebuilt only when the kind or the grid
			// size changes.
			if (fadeCache == null || !fadeKind.equals(kind + "|" + sizeKey)) {
				fadeCache = ClanRollPortals.reelFade(geo);
				fadeKind = kind + "|" + sizeKey;
			}
			paintMasked(L, fadeCache, f.open());
		}

		// For senkaimon the doors and marker are painted before the moon gate, so the wall covers
		// their edges; the lit wall fades in over the dim one as the gate opens.
		if (kind.equals("senkaimon")) {
			drawShoji(L, f);
			drawMarker(L, t, f, rise);
			L.blit(piece("wall|dim", () -> ClanRollArt.paintMoonGate(geo.gate, false)), geo.x0, geo.y0, 1);
			L.blit(piece("wall|lit", () -> ClanRollArt.paintMoonGate(geo.gate, true)), geo.x0, geo.y0, f.open());
		} else {
			drawMarker(L, t, f, rise);
		}

		PoolFx fx = POOL_FX.get(kind);
		// Garganta lips and the schatten rim go over the marker.
		if (kind.equals("garganta")) ClanRollPortals.paintGargantaLips(L, geo, f);
		else if (kind.equals("schatten")) ClanRollPortals.paintSchattenRim(L, geo, f);

		// Every effect in this block is motion and is skipped under reduced motion.
		if (!still()) {
			if (kind.equals("schatten")) ClanRollPortals.paintShadowParticles(L, geo, f, shadow);
			paintReelStreaks(L, f);

			// Opening burst: an expanding ring.
			double intro = (t - 0.06) / 0.6;
			if (intro > 0 && intro < 1) {
				ClanRollPortals.paintRing(L, geo.cx, geo.cy, 30 + easeOut(intro) * 300, 3, fx.wave(), 0.9 * (1 - intro));
			}

			// Focus lines build up as the reel slows, then fade once it settles.
			if (t > TENSION && t < 6.25) {
				double s = 0.4 * clamp01((t - TENSION) / 0.9) * (t > SETTLED ? clamp01(1 - (t - SETTLED) / 0.2) : 1);
				ClanRollPortals.paintFocusLines(L, geo.cx, geo.cy, 150, s, ClanRollArt.mix(fx.lines(), f.glow().colour(), f.glow().a() * 0.6), t, 70);
			}

			// A ring in the won rarity's colour as the reel locks.
			double lock = (t - SETTLED) / 0.5;
			ClanRollArt.Rarity won = ClanRollArt.rarity(roll.rarity());
			if (lock > 0 && lock < 1) {
				ClanRollPortals.paintRing(L, geo.cx, geo.cy, 20 + easeOut(lock) * 170, 3, won.light(), 1 - lock);
			}
			// Legendary gets 4 bolts and mythical 6 between SETTLED and 6.85 s, fading out over
			// the first 0.3 s of the rise.
			if ((roll.rarity().equals("legendary") || roll.rarity().equals("mythical")) && t > SETTLED && t < 6.85) {
				paintBolts(L, t, won, roll.rarity().equals("mythical") ? 6 : 4, 1 - clamp01((t - RISE_START) / 0.3));
			}
		}

		// Butterflies over the opening, for the shinigami pool.
		drawButterflies(L, t, -1, -1, false);
	}

	/**
	 * The kind and size the cached fade was built for, in the form "kind|colsxrows".
	 */
	private String fadeKind = "";

	/**
	 * Blends each non-transparent fade texel into the layer at the fade's offset, but only where
	 * it falls inside the opening at the current openness.
	 */
	private void paintMasked(Texels L, ClanRollPortals.@Nullable Fade fade, double open) {
		if (fade == null) return;
		Texels src = fade.texels();
		for (int y = 0; y < src.rows; y++)
			for (int x = 0; x < src.cols; x++) {
				int s = src.argb[y * src.cols + x];
				int sa = s >>> 24;
				int tx = fade.x() + x;
				int ty = fade.y() + y;
				if (sa != 0 && ClanRollPortals.insideOpening(geo, open, tx + 0.5, ty + 0.5))
					L.over(tx, ty, new int[] {s >> 16 & 255, s >> 8 & 255, (s) & 255}, sa / 255.0);
			}
	}

	private void drawShoji(Texels L, ClanRollPortals.Frame f) {
		// Each door slides out by R times the openness; when fully open the doors are not drawn.
		int R = (int) geo.R;
		int slide = (int) Math.round(geo.R * f.open());
		if (slide >= R) return;

		Texels left = piece("shoji|left", () -> ClanRollArt.paintShojiDoor(geo.gate, "left"));
		Texels right = piece("shoji|right", () -> ClanRollArt.paintShojiDoor(geo.gate, "right"));
		// Each door is clipped to the round opening.
		blitInRound(L, left, geo.cx - R - slide, geo.cy - R, 1);
		// The left door's right edge starts at the centre and moves left, and the right door's
		// left edge moves right.
		blitInRound(L, right, geo.cx + slide, geo.cy - R, 1);

		// A seam of light between them.
		if (f.open() > 0 && f.open() < 1 && !still()) {
			// The seam is a strip four cells wider than the gap; its alpha follows sin(pi * open),
			// peaking at 0.9 when the gate is half open.
			double a = 0.9 * Math.sin(f.open() * Math.PI);
			int[] light = {255, 252, 240};
			for (int y = geo.cy - R; y < geo.cy + R; y++)
				for (int x = geo.cx - slide - 2; x < geo.cx + slide + 2; x++)
					if (ClanRollPortals.insideOpening(geo, 1, x + 0.5, y + 0.5)) L.over(x, y, light, a);
		}
	}

	/**
	 * Like paintMasked but for a fully open circle, so the doors never spill past the round
	 * opening.
	 */
	private void blitInRound(Texels L, Texels src, int dx, int dy, double alpha) {
		for (int y = 0; y < src.rows; y++)
			for (int x = 0; x < src.cols; x++) {
				int s = src.argb[y * src.cols + x];
				int sa = s >>> 24;
				if (sa != 0 && ClanRollPortals.insideOpening(geo, 1, dx + x + 0.5, dy + y + 0.5))
					L.over(dx + x, dy + y, new int[] {s >> 16 & 255, s >> 8 & 255, (s) & 255}, sa / 255.0 * alpha);
			}
	}

	private int markerTop() {
		// The needle's top edge per kind: just above the rim for senkaimon, at the tear's top edge
		// in the middle column for garganta, and just inside the rim for schatten.
		return switch (kind) {
			case "senkaimon" -> (int) Math.round(geo.cy - geo.R - 3);
			case "garganta" -> geo.cy - geo.top[geo.w / 2] + 1;
			default -> (int) Math.round(geo.cy - geo.R + 3);
		};
	}

	private void drawMarker(Texels L, double t, ClanRollPortals.Frame f, double rise) {
		// The needle reaches from its top down to the reel's top edge; its length is part of the
		// cache key, so a new geometry paints a new needle.
		int top = markerTop();
		int len = (int) Math.round(geo.cy - CARD_ROWS / 2.0 - top);
		Texels marker = piece("marker|" + kind + "|" + len, () -> ClanRollArt.paintMarker(kind, len));
		// The needle jumps one cell for 60 ms after each tick during the spin.
		int kick = !still() && f.sinceTick() < 0.06 && t < SETTLED ? 1 : 0;
		// For garganta the needle drops in from the tear's top as the opening grows.
		int drop = kind.equals("garganta") ? (int) Math.round(geo.top[geo.w / 2] * (1 - Math.min(1, f.open()))) : 0;
		// The needle fades as the card rises; schatten shows it only after 80% open, garganta from
		// about 20% open, senkaimon always.
		double alpha = (1 - rise) * (kind.equals("senkaimon") ? 1 : kind.equals("schatten") ? clamp01((f.open() - 0.8) / 0.2) : clamp01(f.open() * 1.5 - 0.3));
		L.blit(marker, geo.cx - marker.cols / 2, top + drop + kick, alpha);
	}

	/// Streaks of motion across the reel while it spins.
	private void paintReelStreaks(Texels L, ClanRollPortals.Frame f) {
		// Streaks only appear at speed factors of 0.35 and above; there are up to 26 of them.
		if (f.k() < 0.35) return;
		int[] colour = POOL_FX.get(kind).lines();
		double half = kind.equals("garganta") ? geo.w / 2.0 : geo.R * Math.min(1, f.open()) - 4;
		long n = Math.round(26 * f.k());
		for (int i = 0; i < n; i++) {
			// Per-streak values come from hashes of the streak index, so the pattern is stable
			// from frame to frame and only travel moves it.
			int y = geo.cy - 30 + (int) Math.floor(ClanRollPortals.hash(i, 61) * 60);
			long len = Math.round((16 + ClanRollPortals.hash(i, 62) * 50) * f.k());
			double span = half * 2 + len;
			// Each streak moves at 1.4 to 2.4 times the strip's travel.
			double raw = ClanRollPortals.hash(i, 63) * span - f.travel() * (1.4 + ClanRollPortals.hash(i, 64));
			// The double modulo keeps the wrapped position positive even when raw is negative.
			double x0 = geo.cx - half + (((raw % span) + span) % span) - len;
			double a = 0.32 * f.k() * (0.4 + 0.6 * ClanRollPortals.hash(i, 65));
			for (long j = 0; j < len; j++) {
				double x = x0 + j;
				// Clipped to the half-width and, except for garganta's tear, to the circle.
				if (Math.abs(x + 0.5 - geo.cx) > half) continue;
				if (!kind.equals("garganta") && Math.hypot(x + 0.5 - geo.cx, y + 0.5 - geo.cy) > half) continue;
				L.dot(x, y, colour, a * (1 - (double) j / len), 4);
			}
		}
	}

	/**
	 * Bolts start at 90% of the reach along a random angle and run 40 to 110 cells outward; the
	 * garganta tear squashes them vertically to fit its shape.
	 */
	private void paintBolts(Texels L, double t, ClanRollArt.Rarity colours, int count, double alpha) {
		// The bolts jump 15 times a second, not every frame.
		int bucket = (int) Math.floor(t * 15);
		// Garganta reaches half its width; the round gates reach six cells past the rim.
		boolean tear = kind.equals("garganta");
		double reach = tear ? geo.w / 2.0 : geo.R + 6;
		for (int i = 0; i < count; i++) {
			double ang = ClanRollPortals.hash(i, bucket * 5 + 1) * Math.PI * 2;
			double squash = tear ? 0.32 : 1;
			double x0 = geo.cx + Math.cos(ang) * reach * 0.9, y0 = geo.cy + Math.sin(ang) * reach * 0.9 * squash;
			double len = 40 + ClanRollPortals.hash(i, bucket * 5 + 2) * 70;
			double x1 = x0 + Math.cos(ang) * len, y1 = y0 + Math.sin(ang) * len * (tear ? 0.6 : 1);
			ClanRollPortals.paintBolt(L, x0, y0, x1, y1, PAPER, colours.light(), alpha, bucket * 31L + i);
		}
	}

	/**
	 * A triangle pulse peaking at 0.11 s and lasting from 0.04 s to 0.18 s; garganta flashes
	 * weaker (0.3 at peak against 0.55).
	 */
	private void drawFlash(GuiGraphicsExtractor graphics, MenuMetrics m, ClanRollPortals.Frame f, double t) {
		if (still()) return;
		double k = 1 - Math.abs((t - 0.11) / 0.07);
		if (k <= 0) return;
		double a = (kind.equals("garganta") ? 0.3 : 0.55) * k;
		graphics.fill(0, 0, m.width(), m.height(), argb(POOL_FX.get(kind).flash(), a));
	}

	/// Hell butterflies, for the shinigami pool only. Two fly over the opening; legendary and mythical
	/// pulls bring up to six more around the held card.
	private void drawButterflies(Texels L, double t, double ox, double oy, boolean orbitPass) {
		// The normal pass (orbitPass false) draws butterflies 0 and 1 at the gate's top; the orbit
		// pass draws indices from 2 up to 2 + 6 * rise around the point (ox, oy), only for
		// legendary and mythical rolls.
		Texels[][] frames = butterflies;
		if (!roll.pool().equals("shinigami") || still() || frames == null) return;

		boolean big = roll.rarity().equals("legendary") || roll.rarity().equals("mythical");
		// The flock builds as the card rises rather than all at once.
		double rise = clamp01((t - RISE_START) / RISE);
		int from = orbitPass ? 2 : 0;
		int to = orbitPass ? 2 + (big ? (int) Math.round(6 * rise) : 0) : 2;

		for (int i = from; i < to; i++) {
			double ph = i * 1.7;
			boolean orbit = i >= 2 && orbitPass;
			// Butterfly 0 sits on the left and 1 on the right, each ten cells inside the gate's
			// edge, swaying slowly.
			double cx = orbit ? ox : geo.cx + ((i != 0) ? 1 : -1) * (geo.gate.w() / 2.0 - 10) + Math.sin(ph + t * 0.3) * 16;
			double cy = orbit ? oy : geo.y0 + 6 + Math.cos(ph * 1.3 + t * 0.4) * 8;
			double rx = orbit ? 84 + (i % 3) * 10 : 18, ry = orbit ? 70 + (i % 2) * 8 : 8;
			double a = t * (orbit ? 0.9 : 0.5) + ph;
			double x = cx + Math.cos(a) * rx, y = cy + Math.sin(a * 1.6) * ry;
			// The motion picks the bank, so they lean into their turns.
			double vx = -Math.sin(a) * rx;
			int bank = HellButterfly.bankFor(vx * 0.05);
			// Offset per butterfly, so the flock does not flap as one.
			int beat = (int) ((Math.floor(t * 14 + i * 3)) % HellButterfly.BEAT.length);
			Texels frame = frames[bank][beat];
			L.blit(frame, (int) Math.round(x - frame.cols / 2.0), (int) Math.round(y - frame.rows / 2.0), 0.95);
		}
	}

	/**
	 * Packs an RGB triple (0 to 255 each) with a clamped alpha into one ARGB int.
	 */
	private static int argb(int[] rgb, double alpha) {
		int a = (int) Math.round(clamp01(alpha) * 255);
		return (a << 24) | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
	}

	// -- text, in the game's typeface, with its outline -----------------------------------------

	private int textWidth(String text, float size, float tracking) {
		// Tracking is given per unit of size and scaled here.
		return CharacterSelectType.width(font, text, size, tracking * size);
	}

	/// Outline first, then the fill over it.
	private void text(GuiGraphicsExtractor graphics, String value, float x, float y, float size,
	                  int[] colour, double alpha, float tracking, boolean centre, int @Nullable [] outline) {
		// Almost invisible text is skipped.
		if (alpha <= 0.004) return;
		float width = textWidth(value, size, tracking);
		float left = Math.round(centre ? x - width / 2 : x);
		float top = Math.round(y);
		if (outline != null) {
			// The outline is drawn eight times, offset by one text size in each direction around
			// the fill.
			int o = Math.max(1, Math.round(size));
			int line = argb(outline, alpha);
			int[][] offsets = {{-o, 0}, {o, 0}, {0, -o}, {0, o}, {-o, -o}, {o, -o}, {-o, o}, {o, o}};
			for (int[] d : offsets)
				CharacterSelectType.draw(graphics, font, value, left + d[0], top + d[1], size, tracking * size, line);
		}
		CharacterSelectType.draw(graphics, font, value, left, top, size, tracking * size, argb(colour, alpha));
	}

	/// Fits the game's name font inside the card: tighter tracking, then a smaller face.
	private void cardName(GuiGraphicsExtractor graphics, String name, float cx, double cy, float cs, double alpha) {
		// Names start at half a cell's size and must fit the card minus eight cells: 42 cells
		// wide.
		float size = cs / 2;
		float room = (CARD_COLS - 8) * cs;
		float tracking = -0.5f;
		// The first tracking that fits is used; if none fits, -0.5 is kept and the size is scaled
		// down so the width equals the room.
		for (float option : new float[] {0.5f, 0, -0.5f}) {
			if (textWidth(name, size, option) <= room) {
				tracking = option;
				break;
			}
		}
		float width = textWidth(name, size, tracking);
		float fitted = width > room ? size * (room / width) : size;
		// cy is the name's centre line, so the top sits 6.5 times the fitted size above it.
		text(graphics, name, cx, (float) (cy - 6.5 * fitted), fitted, INK, alpha, tracking, true, null);
	}

	// -- the header, its subline and the result panel -------------------------------------------

	private float small(MenuMetrics m) {
		// Three quarters of the second size, never below 1.
		return Math.max(1, m.t2() * 0.75f);
	}

	private void drawHeader(GuiGraphicsExtractor graphics, MenuMetrics m, int cols) {
		int t1 = m.t1();
		String title = "Clan Roll";
		// The slab is the title's width plus 44 cells of padding, rounded up to whole cells; the
		// count is part of the cache key.
		int slabCols = (int) Math.ceil((textWidth(title, t1, 2) + 44.0 * t1) / (double) t1);
		MenuTextures.Tex slab = tex("slab|" + slabCols, () -> HeaderSlab.paint(slabCols, 16, true, "both"));
		float x = Math.round((m.width() / 2f) - (slabCols * t1) / 2f);
		float y = 6 * t1;
		if (slab != null) MenuTextures.draw(graphics, slab, x, y, t1, -1);
		text(graphics, title, m.width() / 2f, y + Math.round(t1 * 0.5f), t1, INK, 1, 2f, true, null);

		String poolName = switch (roll.pool()) {
			case "quincy" -> "The Wandenreich";
			case "hollow" -> "Hueco Mundo";
			default -> "Soul Society";
		};
		// "1 reroll left" and "N rerolls left", including 0.
		int left = roll.rerollsLeft();
		String rerolls = left == 1 ? "1 reroll left" : left + " rerolls left";
		int clans = ClanSystem.getClanPoolForRace(roll.pool()).size();
		text(graphics, poolName + " - " + clans + " clans - " + rerolls, m.width() / 2f,
				y + 16 * t1 + 2 * t1, small(m), PAPER, 1, 0.5f, true, LINE);
	}

	/// The burst around the held card: rays, a ring and sparks, more of them the rarer it is.
	private void paintBurst(Texels L, double t, double cx, double cy) {
		// Starts at RISE_START; common rolls get no rays, rarer ones 8, 12 or 16.
		double since = t - RISE_START;
		if (since <= 0) return;
		String rarity = roll.rarity();
		ClanRollArt.Rarity R = ClanRollArt.rarity(rarity);
		int rays = switch (rarity) { case "rare" -> 8; case "legendary" -> 12; case "mythical" -> 16; default -> 0; };
		// Rays grow out over 0.6 s; the ring expands from 18 to 128 cells and fades over 0.9 s.
		double grow = easeOut(since / 0.6);
		double spin = still() ? 0 : since * 0.12;
		double ringR = 18 + easeOut(since / 0.9) * 110, ringA = clamp01(1 - since / 0.9);

		for (int y = (int) Math.floor(cy - BURST); y < cy + BURST; y++)
			for (int x = (int) Math.floor(cx - BURST); x < cx + BURST; x++) {
				double dx = x + 0.5 - cx, dy = y + 0.5 - cy;
				double r = Math.hypot(dx, dy);
				if (r > BURST) continue;
				if (rays > 0 && r > 14 && r < BURST * grow) {
					// The angle is turned into a fraction of one ray's sector, shifted by the
					// spin; the first 32% of each sector is lit, so rays cover about a third of
					// the circle.
					double u = (((Math.atan2(dy, dx) / (Math.PI * 2)) * rays + spin) % 1 + 1) % 1;
					if (u < 0.32) L.dot(x, y, r < 44 ? R.light() : R.mid(), 0.46 * (1 - r / BURST), 5);
				}
				if (Math.abs(r - ringR) < 1.2 && ringA > 0) L.over(x, y, R.light(), ringA);
			}

		// Spark counts per rarity: 12 common, 22 rare, 30 legendary, 40 mythical.
		int kinds = switch (rarity) { case "rare" -> 22; case "legendary" -> 30; case "mythical" -> 40; default -> 12; };
		for (int p = 0; p < kinds; p++) {
			// Angles step by about 2.399 radians, the golden angle, so sparks spread evenly around
			// the card.
			double a = (p * 2.399) % (Math.PI * 2);
			double sp = 30 + (p * 37) % 44;
			// Each spark's life loops every 2.2 s with its own rate and phase; it moves outward
			// and fades as life grows.
			double life = (since * (0.6 + (p % 5) * 0.12) + (p % 7) * 0.13) % 2.2;
			double dist = 20 + sp * life;
			long x = Math.round(cx + Math.cos(a) * dist);
			// Mythical sparks also drift upward as they age.
			long y = Math.round(cy + Math.sin(a) * dist - (rarity.equals("mythical") ? life * 14 : 0));
			double alpha = clamp01(1 - life / 2.2);
			int[] colour = p % 3 == 0 ? PAPER : R.light();
			// Spark shape per rarity: a plus for rare, a falling three-cell trail for mythical, a
			// single cell with side wings for legendary and a single cell for common.
			switch (rarity) {
				case "rare" -> {
					for (int[] o : new int[][] {{0, -1}, {-1, 0}, {0, 0}, {1, 0}, {0, 1}})
						L.over(x + o[0], y + o[1], (o[0] == 0 && o[1] == 0) ? colour : R.mid(), alpha);
				}
				case "mythical" -> {
					L.over(x, y, colour, alpha);
					L.over(x, y + 1, R.mid(), alpha);
					L.over(x, y + 2, R.deep(), alpha * 0.7);
				}
				default -> {
					L.over(x, y, colour, alpha);
					if (rarity.equals("legendary")) {
						L.over(x - 1, y, R.mid(), alpha * 0.6);
						L.over(x + 1, y, R.mid(), alpha * 0.6);
					}
				}
			}
		}
	}

	/// The reveal, on the overlay layer so the card can live above the whole screen.
	private void drawReveal(GuiGraphicsExtractor graphics, MenuMetrics m, double t, ClanRollPortals.Frame f) {
		// Nothing is drawn before the rise starts.
		if (t < RISE_START) return;
		int t1 = m.t1();
		double rise = clamp01((t - RISE_START) / RISE);

		// From where it sits on the reel to where it is held, near the top middle.
		double fromX = (geo.cx + (WINNER - START) * PITCH - f.travel()) * t1;
		double fromY = reelTop() * t1 + (CARD_ROWS * t1) / 2.0;
		double toX = m.width() / 2.0, toY = Math.round(m.height() * 0.37) + 0.0;
		// Under reduced motion the card jumps straight to its end spot; otherwise it overshoots
		// slightly on the way.
		double k = still() ? (rise > 0 ? 1 : 0) : easeOutBack(rise);
		double cardX = fromX + (toX - fromX) * k, cardY = fromY + (toY - fromY) * k;
		// The card grows from t1 to twice t1 pixels per cell along with the flight.
		double s = t1 + (t1 * 2 - t1) * clamp01(k);

		ClanRollArt.Rarity R = ClanRollArt.rarity(roll.rarity());
		int[] deep = kind.equals("garganta") ? new int[] {4, 4, 10} : kind.equals("schatten") ? new int[] {16, 12, 34} : new int[] {24, 16, 44};
		// A dark wash per gate kind fades in to half opacity over the rise.
		graphics.fill(0, 0, m.width(), m.height(), argb(deep, 0.5 * rise));
		if (roll.rarity().equals("mythical") && !still()) {
			// Mythical rolls add a pale flash that fades over 0.45 s.
			double flash = clamp01(1 - (t - RISE_START) / 0.45);
			if (flash > 0) graphics.fill(0, 0, m.width(), m.height(), argb(new int[] {255, 236, 240}, 0.75 * flash));
		}

		// The wake goes on the top layer, the card and its name over it.
		double cx = cardX / t1, cy = cardY / t1;
		Texels L = over;
		L.clear();
		if (!still()) {
			double since = t - RISE_START;
			double strengthBase = switch (roll.rarity()) { case "rare" -> 0.45; case "legendary" -> 0.6; case "mythical" -> 0.75; default -> 0.3; };
			double strength = strengthBase;
			// Focus lines hold for 0.3 s after the rise starts and fade over the next 1.6 s.
			ClanRollPortals.paintFocusLines(L, cx, cy, 90, strength * clamp01(1 - (since - 0.3) / 1.6), R.light(), t, 110);
			if (roll.rarity().equals("mythical") && since < 1.6) {
				// Three bolts jump 15 times a second around the card for the first 1.6 s of a
				// mythical reveal.
				int bucket = (int) Math.floor(t * 15);
				for (int i = 0; i < 3; i++) {
					double ang = ClanRollPortals.hash(i, bucket * 7) * Math.PI * 2;
					double r0 = 70, r1 = 140 + ClanRollPortals.hash(i, bucket * 7 + 1) * 60;
					ClanRollPortals.paintBolt(L, cx + Math.cos(ang) * r0, cy + Math.sin(ang) * r0,
							cx + Math.cos(ang) * r1, cy + Math.sin(ang) * r1, PAPER, R.light(), clamp01(1 - since / 1.6), bucket * 13L + i);
				}
			}
		}
		paintBurst(L, t, cx, cy);
		// The flock gathers behind the held card.
		drawButterflies(L, t, cx, cy, true);
		upload(overTex, L);
		MenuTextures.draw(graphics, overTex.tex(), 0, 0, t1, -1);

		Entry won = new Entry(roll.clan(), roll.rarity());
		// The held card is drawn from a texture built from the same cached art as the reel card.
		MenuTextures.Tex card = tex("card|" + roll.pool() + "|" + won.name() + "|" + won.rarity(), () -> cardArt(roll.pool(), won));
		float x = Math.round(cardX - CARD_COLS * s / 2);
		float y = Math.round(cardY - CARD_ROWS * s / 2);
		if (card != null) MenuTextures.draw(graphics, card, x, y, (float) s, -1);
		// The name sits 45.5 cells down the scaled card, matching the reel card's name row.
		cardName(graphics, roll.clan(), (float) cardX, y + 45.5 * s, (float) s, 1);

		// The panel is laid out below the card's bottom edge, given in cells.
		if (t >= PANEL_IN) drawPanel(graphics, m, t, (y + CARD_ROWS * s) / t1);
	}

	private void drawPanel(GuiGraphicsExtractor graphics, MenuMetrics m, double t, double below) {
		int t1 = m.t1(), t2 = m.t2();
		// Fades in over PANEL seconds and rises six cells into place.
		double a = still() ? 1 : clamp01((t - PANEL_IN) / PANEL);
		int lift = (int) Math.round((1 - easeOut(a)) * 6);
		ClanRollArt.Rarity R = ClanRollArt.rarity(roll.rarity());
		// The tint fades the slabs in with the text.
		int tint = MenuPaint.white((float) a);

		String name = roll.clan();
		// The name slab is sized like the header's, so the same cache key can serve both.
		int slabCols = (int) Math.ceil((textWidth(name, t1, 2) + 44.0 * t1) / (double) t1);
		MenuTextures.Tex slab = tex("slab|" + slabCols, () -> HeaderSlab.paint(slabCols, 16, true, "both"));
		int sy = (int) Math.round(below + 10 + lift);
		if (slab != null) MenuTextures.draw(graphics, slab, Math.round(m.width() / 2f - (slabCols * t1) / 2f), sy * t1, t1, tint);
		text(graphics, name, m.width() / 2f, sy * t1 + Math.round(t1 * 0.5f), t1, INK, a, 2f, true, null);

		String tag = R.name() + " clan";
		// The tag plate is the text width in cells plus eight cells.
		int tagCols = (int) Math.ceil(textWidth(tag, t2, 2) / (double) t1) + 8;
		MenuTextures.Tex plate = tex("tag|" + roll.rarity() + "|" + tagCols, () -> ClanRollArt.paintPlate(tagCols, 10, R));
		int cols = Math.ceilDiv(m.width(), t1);
		int tx = (int) Math.round(cols / 2.0 - tagCols / 2.0);
		int ty = sy - 7;
		if (plate != null) MenuTextures.draw(graphics, plate, tx * t1, ty * t1, t1, tint);
		// Common and legendary plates take dark text; rare and mythical take light text.
		boolean dark = roll.rarity().equals("common") || roll.rarity().equals("legendary");
		text(graphics, tag, m.width() / 2f, ty * t1 + 5 * t1 - t2 * 6.5f, t2, dark ? INK : PAPER, a, 2f, true, null);

		// The stat chips.
		List<String> chips = new ArrayList<>();
		int rei = ClanSystem.getClanFlatRei(name), zan = ClanSystem.getClanFlatZan(name);
		int kido = ClanSystem.getClanFlatKido(name), speed = ClanSystem.getClanFlatSpeed(name);
		double defence = ClanSystem.getClanDefenseBonusPct(name);
		if (rei > 0) chips.add("+" + rei + " Reiryoku");
		if (zan > 0) chips.add("+" + zan + " Zanjutsu");
		if (kido > 0) chips.add("+" + kido + " Kido");
		if (speed > 0) chips.add("+" + speed + " Speed");
		// Whole percentages drop their decimals: 5.0 shows as "5", 2.5 as "2.5".
		if (defence > 0) chips.add("+" + (defence == Math.rint(defence) ? String.valueOf((long) defence) : String.valueOf(defence)) + "% Defence");
		if (chips.isEmpty()) chips.add("No bonus");

		float size = small(m);
		int[] widths = new int[chips.size()];
		// Starts with the 3-cell gaps between chips; each chip is its text width plus 6 cells, and
		// the row is centred on the screen.
		int total = (chips.size() - 1) * 3;
		for (int i = 0; i < chips.size(); i++) {
			widths[i] = (int) Math.ceil(textWidth(chips.get(i), size, 0.5f) / (double) t1) + 6;
			total += widths[i];
		}
		int chipX = (int) Math.round(cols / 2.0 - total / 2.0);
		int chipY = sy + 16 + 4;
		for (int i = 0; i < chips.size(); i++) {
			int w = widths[i];
			// Chips of the same width share a texture.
			MenuTextures.Tex chip = tex("chip|" + w, () -> ClanRollArt.paintPlate(w, 9));
			if (chip != null) MenuTextures.draw(graphics, chip, chipX * t1, chipY * t1, t1, tint);
			text(graphics, chips.get(i), (chipX + w / 2f) * t1, (chipY + 4.5f) * t1 - 6.5f * size, size, INK, a, 0.5f, true, null);
			chipX += w + 3;
		}

		double pulse = still() ? 1 : 0.65 + 0.35 * Math.sin(t * 3);
		String hint;
		// A pending reroll wins over everything; a server message shows for six seconds; otherwise
		// the hint offers R only while rerolls remain.
		if (pending) hint = "Rolling...";
		else if (!status.isEmpty() && System.nanoTime() - statusAt < 6_000_000_000L) hint = status;
		else hint = roll.rerollsLeft() > 0 ? "Click to continue - R to roll again" : "Click to continue";
		text(graphics, hint, m.width() / 2f, (chipY + 14) * t1, size, PAPER, a * pulse, 0.5f, true, LINE);
	}
}

package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.souls.SoulsDeathLine;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The death screen. The title scrambles into place over a band of drifting data glyphs that spreads out to each side of it,
 * with the death message, the score and a two-button strip below.
 */
public final class BleachDeathScreen extends DeathScreen {
	/** The title's resting height, as a fraction of the screen. */
	private static final float TITLE_CENTRE_Y = 0.43F;
	/** Where the message begins, as a fraction of the screen. */
	private static final float MESSAGE_TOP = 0.535F;
	/** Where the action strip begins, as a fraction of the screen. */
	private static final float BUTTONS_TOP = 0.675F;
	/** The action strip's least width, as a share of the screen. */
	private static final float STRIP_WIDTH = 0.30F;
	/** The strip's row pitch, in texels. */
	private static final int BUTTON_PITCH = 24;
	/** How wide the death message may run before it wraps. */
	private static final float MESSAGE_WIDTH = 0.62F;

	/** The hint block, offset from the bottom-right corner as fractions of the screen. */
	private static final float HINTS_RIGHT = 0.031F;
	private static final float HINTS_BOTTOM = 0.045F;
	/** Letterspacing on the title, in title texels beyond the font's own advance. */
	private static final int TITLE_TRACKING = 2;
	/** The title's texel, as a fraction of the screen height. */
	private static final float TEXEL_TITLE = 0.0055555557F;

	// The arrival: the screen bleaches and condenses back.
	private static final float[] BLEACH = {0.00F, 0.45F};
	private static final float[] CONDENSE = {0.45F, 0.95F};
	/** When the data band fades in. */
	private static final float[] BAND_IN = {0.60F, 1.40F};
	/** Title scramble, the message, the score readout, and the action strip, staggered. */
	private static final float[] TITLE_IN = {0.75F, 1.30F};
	private static final float[] MESSAGE_IN = {1.25F, 1.40F};
	private static final float[] SCORE_IN = {1.35F, 1.50F};
	private static final float[] BUTTONS_IN = {1.45F, 2.00F};
	/** How long the strip takes to brighten once it accepts input. */
	private static final float LIVE_FADE = 0.30F;

	// Timing.
	private static final int DELAY_TICKS = 20;
	/**
	 * Twenty band ticks per second, matching the game tick, since stepBand runs once from each
	 * tick().
	 */
	private static final float TICK = 0.05F;
	/**
	 * 1.45 + 1.0 = 2.45 seconds, a full second after the strip starts appearing.
	 */
	private static final float ENABLE_AT = BUTTONS_IN[0] + 1.0F;
	/**
	 * The arrival lasts 2.45 seconds, the later of input opening and the band's fade-in ending at
	 * 1.40 seconds.
	 */
	private static final float ARRIVE_END = Math.max(ENABLE_AT, BAND_IN[1]);

	// The exit fades, and the strip's open and confirm times.
	private static final float EXIT_BLEACH = 0.25F;
	private static final float EXIT_BLACK = 0.60F;
	private static final float OPEN_SECONDS = 0.12F;
	private static final float CONFIRM_SECONDS = 0.24F;

	/** The dark the screen washes to, in eight quantised steps so the dissolve reads as particle loss rather than a curve. */
	private static final int WASH_STEPS = 8;
	static final int[] WASH = {18, 21, 38};

	/** The score's gold. */
	private static final int GOLD = 0xFFFFFF55;
	/** The dropped-souls count's cyan. */
	private static final int SOULS_CYAN = 0xFF7FE3FF;

	// The data band.
	private static final int LANES = 9;
	/** Glyph cell in texels, per lane: a 3x5 face plus a one-texel gutter. */
	private static final int CELL_W = 4;
	private static final int CELL_H = 6;
	/** How much fragments favour the middle lanes: smaller holds them tighter. */
	private static final float LANE_SIGMA = 1.7F;
	/** Clear space between each cluster and the title's edge, so it never collides with it. */
	private static final int GAP_PAD = 4;
	/** Fragments wanted at full level. */
	private static final int TARGET = 150;
	/** At most this many fragments spawn per tick. */
	private static final int MAX_SPAWN = 14;
	/** How strongly fragments spawn close to the title: the exponent on their random offset. */
	private static final float BIAS = 3.0F;
	/** Per-fragment drift, in band texels per tick. */
	private static final float[] SPEED = {0.5F, 4.5F};
	/** Per-fragment lifetime, in seconds. */
	private static final float[] LIFE = {0.5F, 2.6F};
	private static final float[] LENGTH = {1.0F, 7.0F};
	private static final float SPARK_SHARE = 0.30F;
	/** The chance a fragment is a whole word rather than noise. */
	private static final float MUTATE = 0.20F;
	/** Seconds between tears in the band, while it is at full strength. */
	private static final float TEAR_EVERY = 1.4F;

	/** The band's blue, before per-glyph alpha. */
	private static final int BAND_COLOUR = 0x2B52F0;

	/** The characters noise fragments are drawn from. */
	private static final String NOISE = "0123456789ABCDEF0101XX/\\[]<>=+-_:.#|*\u2588\u2580\u2584";
	/** Whole words a fragment sometimes carries instead of noise. */
	private static final String[] WORDS = {"NULL", "ERR", "0x", "SOUL", "LOST", "SEVERED", "KONPAKU", "REIATSU", "HOLLOW", "::", "//", "[##]",
			"<>", "404", "EOF", "CHAIN", "DEAD"};
	/** The characters a scrambling title letter cycles through. */
	private static final String TITLE_NOISE = "#%&@$*+=/<>?0123456789XZ";

	/** The band's 3x5 micro-faces, row-major: a '1' is an inked pixel. */
	private static final Map<Character, String> MICRO = new HashMap<>();

	static {
		String[][] FACES = {
				{"0", "010101101101010"}, {"1", "010110010010111"}, {"2", "110001010100111"}, {"3", "110001010001110"},
				{"4", "101101111001001"}, {"5", "111100110001110"}, {"6", "011100110101010"}, {"7", "111001010010010"},
				{"8", "010101010101010"}, {"9", "010101011001110"},
				{"A", "010101111101101"}, {"B", "110101110101110"}, {"C", "011100100100011"}, {"D", "110101101101110"},
				{"E", "111100110100111"}, {"F", "111100110100100"}, {"G", "011100101101011"}, {"H", "101101111101101"},
				{"I", "111010010010111"}, {"K", "101101110101101"}, {"L", "100100100100111"}, {"M", "101111111101101"},
				{"N", "110101101101101"}, {"O", "010101101101010"}, {"P", "110101110100100"}, {"R", "110101110101101"},
				{"S", "011100010001110"}, {"T", "111010010010010"}, {"U", "101101101101111"}, {"W", "101101111111101"},
				{"X", "101101010101101"}, {"Y", "101101010010010"},
				{"/", "001001010100100"}, {"\\", "100100010001001"}, {"[", "110100100100110"}, {"]", "011001001001011"},
				{"<", "001010100010001"}, {">", "100010001010100"}, {"=", "000111000111000"}, {"+", "000010111010000"},
				{"-", "000000111000000"}, {"_", "000000000000111"}, {":", "000010000010000"}, {".", "000000000000010"},
				{"#", "101111101111101"}, {"|", "010010010010010"}, {"*", "000101010101000"},
				// The block glyphs: full, upper half and lower half.
				{"\u2588", "111111111111111"}, {"\u2580", "111111000000000"}, {"\u2584", "000000000111111"},
		};
		// Keyed by the face's first character. A character with no face is skipped when the band
		// is painted.
		for (String[] face : FACES) MICRO.put(face[0].charAt(0), face[1]);
	}

	/** What the screen is doing: arriving, idle, or leaving to respawn or to the title. */
	private enum Phase { ARRIVE, IDLE, RESPAWN, TITLE }

	/** One action: an identifier to act on, and the label a button shows. */
	private record Button(String id, Component label) {
	}

	/** A loose fragment of data, drifting out to one side of the title or standing still near it. */
	private static final class Fragment {
		int lane;
		/** Which side of the title it drifts toward. */
		int side;
		float x;
		float speed;
		char[] text;
		float age;
		float life;
		float strength;
	}

	/** One letter of the title. */
	private static final class Cell {
		char ch;
		int width;
		/** When the letter first shows, and when it settles on its real glyph, in seconds. */
		float appear;
		float lock;
	}

	/** The shared menu frame: ground, texture cache, hints and curtain. */
	private final MenuFrame frame;
	private final Random random = new Random();

	/** What the screen was opened with. */
	private final Component cause;
	private final boolean hardcore;
	private final LocalPlayer player;

	private Phase phase;
	/** When the screen opened: the arrival clock. */
	private long openedAt;
	private long phaseAt;
	private boolean confirm;
	private long confirmAt;
	private int selected;
	private long selectedAt;

	private Button confirming;
	private long confirmingAt;
	private final List<Button> buttons = new ArrayList<>();
	/** The title's letters. */
	private final List<Cell> cells = new ArrayList<>();
	/** When the next title glitch starts, when the current one ends, and the letters it hits. */
	private float glitchNext;
	private float glitchUntil = -1.0F;
	private int[] glitchLetters = new int[0];
	/** The band: its loose fragments, its live tears, its texture, and the geometry it was made for. */
	private final List<Fragment> fragments = new ArrayList<>();
	private final List<int[]> tears = new ArrayList<>();
	private int bandTick;
	private float nextTear;

	private @Nullable DynamicTexture bandTexture;
	private Identifier bandId;
	private int bandCols;
	private int bandRows;
	private int bandGap;
	private int bandSpan;
	private boolean bandDirty;
	/** The background specks: {@code x, y, dx, dy, sway phase, bright flag, twinkle offset}. */
	private float[][] specks;

	private boolean respawnSent;
	/** Where the strip and its buttons were drawn, so a click is hit-tested against the rendered geometry. */
	private int stripX;
	private int stripW;
	private int buttonsTop;

	public BleachDeathScreen(@Nullable Component cause, boolean hardcore, LocalPlayer player) {
		super(cause, hardcore, player);
		this.frame = new MenuFrame("death", 0.5F, TITLE_CENTRE_Y);
		this.phase = Phase.ARRIVE;
		this.openedAt = System.nanoTime();
		this.phaseAt = this.openedAt;
		this.selectedAt = this.openedAt;
		this.nextTear = TEAR_EVERY;
		this.cause = cause;
		this.hardcore = hardcore;
		this.player = player;
	}

	@Override
	protected void init() {
		// The character's progression advances are re-read after the death.
		CharacterSelectType.invalidateAdvances();
		buildButtons();
		buildTitle();
	}

	/** Every dynamic resource this screen created goes back with it. */
	@Override
	public void removed() {
		this.frame.close();
		closeBand();
		// These numbers belong to one death.
		SoulsDeathLine.clear();
		super.removed();
	}

	/** Escape never closes this screen. */
	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}

	/** The strip's actions: respawn (or spectate) and title, swapped round once quitting is being confirmed. */
	private void buildButtons() {
		this.buttons.clear();
		if (this.confirm) {
			this.buttons.add(new Button("title", Component.translatable("deathScreen.titleScreen")));
			this.buttons.add(new Button("respawn", Component.translatable("deathScreen.respawn")));
		} else {
			this.buttons.add(new Button("respawn", Component.translatable(this.hardcore ? "deathScreen.spectate" : "deathScreen.respawn")));
			this.buttons.add(new Button("title", Component.translatable("deathScreen.titleScreen")));
		}
		// Keeps the selection in range after the list is rebuilt.
		this.selected = Math.min(this.selected, this.buttons.size() - 1);
	}

	private void buildTitle() {
		String text = this.getTitle().getString().toUpperCase(Locale.ROOT);
		this.cells.clear();
		// A fixed seed, so the title scrambles the same way every death.
		Random r = new Random(29L);
		int n = text.length();
		float intoFrom = TITLE_IN[0], intoTo = TITLE_IN[1];
		for (int i = 0; i < n; i++) {
			Cell c = new Cell();
			c.ch = text.charAt(i);
			float u = n > 1 ? (float) i / (n - 1) : 0.0F;
			// Letters appear left to right within the first part of the window. For example, with
			// n = 1, u = 0, so the letter appears within 0.055 seconds of 0.75.
			c.appear = intoFrom + (u * 0.35F + r.nextFloat() * 0.15F) * (intoTo - intoFrom) * 0.60F;
			// Every letter locks between 35% and 100% of the title window, always after it
			// appears.
			c.lock = intoFrom + (0.35F + u * 0.4F + r.nextFloat() * 0.25F) * (intoTo - intoFrom);
			this.cells.add(c);
		}
		// A title scrambles when it lands, then again every so often.
		this.glitchNext = ARRIVE_END + 3.0F;
	}

	private float seconds(long since) {
		return (System.nanoTime() - since) / 1.0E9F;
	}

	/** Seconds since the screen opened. */
	private float arriveTime() {
		return this.seconds(this.openedAt);
	}

	/** Whether the action strip has arrived on screen. */
	private boolean buttonsShown() {
		return MenuGround.still() || this.arriveTime() >= BUTTONS_IN[0];
	}

	/**
	 * Whether the strip accepts input. Deliberately later than {@linkplain #buttonsShown shown}, so nothing is acted on
	 * before it can be read.
	 */
	private boolean live() {
		// A confirmation is a new decision, not a continuation of the entrance.
		if (this.confirm) return true;
		// When the ground is still there is no entrance to wait through, so input opens after one
		// second instead of at ENABLE_AT.
		return MenuGround.still()
				? this.arriveTime() >= 1.00F
				: this.arriveTime() >= ENABLE_AT;
	}

	/** Starts acting on a button: plays the press and lets it blink before {@link #run} carries it out. */
	private void activate(Button button) {
		// Blocks a second press while one is blinking, presses before the strip is live, and
		// presses once an exit has begun.
		if (this.confirming != null || !this.live() || this.phase != Phase.IDLE && this.phase != Phase.ARRIVE) return;
		MenuSounds.press();
		this.confirming = button;
		this.confirmingAt = System.nanoTime();
	}

	/** Carries out an action once its press has settled. */
	private void run(Button button) {
		if (button.id().equals("respawn")) {
			this.exit(Phase.RESPAWN);
		} else if (this.confirm || this.hardcore) {
			// Hardcore asks nothing: the only way out is out.
			this.exit(Phase.TITLE);
		} else {
			// Any unsent report draft is handled first; then the quit is confirmed here.
			this.minecraft.getReportingContext().draftReportHandled(
					this.minecraft, this, this::openConfirm, true);
		}
	}

	/** Brings this screen back if the report flow left it, and asks to confirm the quit. */
	private void openConfirm() {
		// The report flow may have opened another screen, so this one is put back before the
		// confirmation is shown.
		if (this.minecraft.gui.screen() != this) this.minecraft.gui.setScreen(this);
		this.confirm = true;
		this.confirmAt = System.nanoTime();
		this.selected = 1;
		this.selectedAt = System.nanoTime();
		this.buildButtons();
	}

	/** Starts an exit; {@link #tick} carries it out once its fade has run. */
	private void exit(Phase kind) {
		this.phase = kind;
		this.phaseAt = System.nanoTime();
	}

	@Override
	public void tick() {
		super.tick();
		boolean still = MenuGround.still();
		// When the ground is still, a press runs on the next tick without its blink.
		if (this.confirming != null && (still || this.seconds(this.confirmingAt) >= CONFIRM_SECONDS)) {
			Button chosen = this.confirming;
			this.confirming = null;
			this.run(chosen);
		}
		// This runs once: phase goes back to IDLE and respawnSent is set, so respawn() is not
		// called again.
		if (this.phase == Phase.RESPAWN && (still || this.seconds(this.phaseAt) >= EXIT_BLEACH)) {
			DeathReveal.start();
			this.player.respawn();
			this.phase = Phase.IDLE;
			this.phaseAt = System.nanoTime();
			this.respawnSent = true;
		}
		// The curtain closes, then holds black a moment before leaving.
		if (this.phase == Phase.TITLE && (still || this.seconds(this.phaseAt) >= EXIT_BLACK + 0.3F)) {
			this.phase = Phase.IDLE;
			this.exitToTitle();
		}
		// The band advances one step per tick while the screen is animated.
		if (!still && this.bandId != null) {
			this.stepBand(this.bandLevel());
			this.bandDirty = true;
		}
	}

	/** Disconnects and drops to the main menu, after the strip has bled out and the world is black. */
	private void exitToTitle() {
		if (this.minecraft.level != null) {
			this.minecraft.level.disconnect(ClientLevel.DEFAULT_QUIT_MESSAGE);
		}
		this.minecraft.disconnectWithSavingScreen();
		this.minecraft.gui.setScreen(new TitleScreen());
	}

	/** Moves the selection, clamped, and speaks the button's own label. */
	private void select(int index) {
		// Clamped, not wrapped: only Tab wraps, through floorMod.
		int next = Math.max(0, Math.min(this.buttons.size() - 1, index));
		if (next == this.selected) return;
		this.selected = next;
		this.selectedAt = System.nanoTime();
		if (this.minecraft.getNarrator().isActive()) {
			this.minecraft.getNarrator().saySystemNow(this.buttons.get(next).label());
		}
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Once acted, a second press must not restart the exit.
		if ((this.phase != Phase.ARRIVE && this.phase != Phase.IDLE) || this.respawnSent) return true;
		// Nothing is taken before the strip has arrived.
		if (!this.buttonsShown()) return true;
		if (event.isEscape()) {
			// From "are you sure?" escape chooses to respawn instead. Otherwise escape is swallowed: the quit button exists.
			if (this.confirm) this.exit(Phase.RESPAWN);
			return true;
		}
		if (event.isSelection() || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
			this.activate(this.buttons.get(this.selected));
			return true;
		}
		switch (event.key()) {
			case GLFW.GLFW_KEY_TAB ->
					this.select(Math.floorMod(this.selected + (event.hasShiftDown() ? -1 : 1), this.buttons.size()));
			case GLFW.GLFW_KEY_DOWN -> this.select(this.selected + 1);
			case GLFW.GLFW_KEY_UP -> this.select(this.selected - 1);
			case GLFW.GLFW_KEY_HOME -> this.select(0);
			case GLFW.GLFW_KEY_END -> this.select(this.buttons.size() - 1);
			default -> {
				return super.keyPressed(event);
			}
		}
		return true;
	}

	/** The index of the button at the pointer, if the pointer is over one. */
	private int buttonAt(MenuMetrics m, double x, double y) {
		// The mouse arrives in GUI-scaled units, while the strip was drawn in real pixels; both
		// are compared in real pixels.
		float px = m.real(x), py = m.real(y);
		int t1 = m.t1();
		for (int i = 0; i < this.buttons.size(); i++) {
			// The hit area is 20 texels tall inside a 24-texel pitch, so the gaps between buttons
			// select nothing. The rows use the geometry stored by the last drawButtons call.
			int top = this.buttonsTop + i * BUTTON_PITCH * t1;
			if (px >= this.stripX && px < this.stripX + this.stripW
					&& py >= top && py < top + 20 * t1) return i;
		}
		return -1;
	}

	@Override
	public void mouseMoved(double x, double y) {
		// The pointer selects only while the strip is shown and nothing is under way.
		if ((this.phase == Phase.ARRIVE || this.phase == Phase.IDLE) && this.buttonsShown()) {
			int i = this.buttonAt(MenuMetrics.of(this.minecraft), x, y);
			if (i >= 0) this.select(i);
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if ((this.phase != Phase.ARRIVE && this.phase != Phase.IDLE) || this.respawnSent) return false;
		if (event.button() != GLFW.GLFW_MOUSE_BUTTON_1) return false;
		if (!this.buttonsShown()) return false;
		int i = this.buttonAt(MenuMetrics.of(this.minecraft), event.x(), event.y());
		if (i < 0) return false;
		// A click selects and acts at once.
		this.select(i);
		this.activate(this.buttons.get(i));
		return true;
	}

	/** The blurred world behind the screen. */
	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		MenuWorld.blur(graphics);
	}

	private final MenuSounds.Hover hover = new MenuSounds.Hover();

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Keyed by list as well as row, since both lists share row indices.
		this.hover.track((this.confirm ? "confirm:" : "") + this.selected);
		MenuMetrics m = MenuMetrics.of(this.minecraft);
		boolean still = MenuGround.still();
		float t = this.arriveTime();
		// The switch to IDLE happens on render. Title glitches wait for IDLE, so they never start
		// during the entrance.
		if (this.phase == Phase.ARRIVE && (still || t >= ARRIVE_END)) this.phase = Phase.IDLE;
		// Drawn in real pixels: the pose undoes the GUI scale.
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Undoes the GUI scale so texel sizes map to whole screen pixels. The pop in finally
			// keeps the pose stack balanced if drawing throws.
			pose.scale(1.0F / m.guiScale(), 1.0F / m.guiScale());
			graphics.nextStratum();
			this.drawFrame(graphics, m, t, still);
		} finally {
			pose.popMatrix();
		}
	}

	/** The whole frame: ground and specks, the screen's contents, the wash over them, and the exit curtain. */
	private void drawFrame(GuiGraphicsExtractor graphics, MenuMetrics m, float t, boolean still) {
		int tT = MenuMetrics.texel(m.height(), TEXEL_TITLE);
		int t1 = m.t1();
		int t2 = m.t2();
		float e = this.seconds(this.phaseAt);

		// The arrival bleaches the screen and condenses back; a respawn bleaches it again.
		float wash;
		boolean world;
		if (this.phase == Phase.RESPAWN || this.respawnSent) {
			// After the respawn is sent, the wash stays fully on.
			wash = still || this.respawnSent ? 1.0F : MenuPaint.easeInOut(MenuPaint.progress(e, 0.0F, EXIT_BLEACH));
			world = true;
		} else if (still) {
			wash = 0.0F;
			world = true;
		} else if (t < CONDENSE[0]) {
			wash = MenuPaint.easeInOut(MenuPaint.progress(t, BLEACH[0], BLEACH[1]));
			// The world behind stays hidden until the bleach has fully covered the screen.
			world = t >= BLEACH[1];
		} else {
			wash = 1.0F - MenuPaint.easeInOut(MenuPaint.progress(t, CONDENSE[0], CONDENSE[1]));
			world = true;
		}

		if (world) {
			this.frame.ground.draw(graphics, m);
			this.drawSpecks(graphics, m, still ? 0.0F : t);
		}
		// Once a respawn has fully bleached the screen, or has been sent, the contents are no
		// longer drawn and only the ground and wash remain.
		if (!this.respawnSent && (this.phase != Phase.RESPAWN || wash < 1.0F)) {
			this.drawScreen(graphics, m, t, e, still, tT, t1, t2);
		}
		drawWash(graphics, this.frame.textures, m, wash);
		// Leaving for the title closes a black curtain.
		if (this.phase == Phase.TITLE) this.frame.drawCurtain(graphics, m, still ? 1.0F : MenuPaint.easeInOut(MenuPaint.progress(e, 0.0F, EXIT_BLACK)));
	}

	/** The screen's contents: the band, the glow, the title, the message lines, the strip, and the hints. */
	private void drawScreen(GuiGraphicsExtractor graphics, MenuMetrics m, float t, float e, boolean still, int tT, int t1, int t2) {
		int tick = (int) Math.floor(t / TICK);

		// Laid out from the font's advances, never a fixed width: a title in any language must centre itself.
		int titleW = 0;
		for (Cell c : this.cells) {
			c.width = MenuType.width(this.font, String.valueOf(c.ch), tT, 0.0F);
			titleW += c.width;
		}
		titleW += Math.max(0, this.cells.size() - 1) * TITLE_TRACKING * tT;
		int titleH = 16 * tT;
		int centreY = Math.round(TITLE_CENTRE_Y * m.height());
		int titleTop = Math.round(centreY - titleH / 2.0F);
		int titleLeft = Math.round((m.width() - titleW) / 2.0F);

		// The band: a quad sized and placed in whole source texels, so every glyph lands on whole pixels.
		this.ensureBand(m, titleW);
		// A still ground gets no ticks, so 40 full-level steps are run once to give it a settled
		// band instead of an empty one.
		if (still && this.bandTick == 0) {
			for (int i = 0; i < 40; i++) this.stepBand(1.0F);
			this.bandDirty = true;
		}
		if (this.bandDirty) {
			this.paintBand();
			this.bandDirty = false;
		}
		int tB = t2;
		if (this.bandTexture != null) {
			MenuTextures.draw(graphics, new MenuTextures.Tex(this.bandId, this.bandCols, this.bandRows),
					0.0F, Math.round(centreY - this.bandRows * tB / 2.0F), tB, 0xFFFFFFFF);
		}

		// The dark glow behind the lettering, keeping the band's glyphs from reading through the title.
		int haloCols = Math.round((float) (titleW + 28 * tT) / tB);
		int haloRows = Math.round(titleH * 1.9F / tB);
		MenuTextures.Tex halo = this.frame.textures.get("halo", haloCols + "x" + haloRows,
				() -> MenuPaint.ditherField(haloCols, haloRows, new int[]{WASH[0], WASH[1], WASH[2], 236}, 5,
						(x, y) -> {
							float u = Math.abs((x + 0.5F) / haloCols * 2.0F - 1.0F);
							float v = Math.abs((y + 0.5F) / haloRows * 2.0F - 1.0F);
							return MenuPaint.clamp01((1.0F - u) / 0.28F) * MenuPaint.clamp01((1.0F - v) / 0.50F);
						}));
		// The halo arrives in three held steps over the condense window.
		float anchored = still ? 1.0F : MenuPaint.heldStep(MenuPaint.progress(t, CONDENSE[0], CONDENSE[1]), 3);
		if (halo != null) {
			MenuTextures.draw(graphics, halo,
					Math.round(m.width() / 2.0F - haloCols * tB / 2.0F),
					Math.round(centreY - haloRows * tB / 2.0F), tB,
					MenuPaint.white(anchored));
		}

		// While confirming, the title dims in held steps.
		float q = this.confirm ? MenuPaint.heldStep(MenuPaint.progress(this.seconds(this.confirmAt), 0.0F, 0.15F), 3) : 0.0F;
		// Dims to 40% brightness at full confirmation.
		float titleFade = this.confirm ? 1.0F - q * 0.60F : 1.0F;

		this.drawTitle(graphics, t, tick, still, titleLeft, titleTop, tT, titleFade);

		// The message, then the score, then the strip fade in, staggered.
		float message = still ? 1.0F : MenuPaint.heldStep(MenuPaint.progress(t, MESSAGE_IN[0], MESSAGE_IN[1]), 3);
		float score = still ? 1.0F : MenuPaint.heldStep(MenuPaint.progress(t, SCORE_IN[0], SCORE_IN[1]), 3);
		float shown = still ? 1.0F : MenuPaint.easeInOut(MenuPaint.progress(t, BUTTONS_IN[0], BUTTONS_IN[1]));
		int messageTop = Math.round(MESSAGE_TOP * m.height());
		int line = 22 * t2;
		int lines = 1;
		if (this.confirm) {
			String question = Component.translatable("deathScreen.quit.confirm").getString().toUpperCase(Locale.ROOT);
			MenuType.drawCentred(graphics, this.font, question, m.width() / 2.0F + t1, messageTop, t1, 2.0F,
					0xFFEEF1F5);
		} else {
			List<String> wrapped = this.cause == null ? List.of()
					: CharacterSelectType.wrap(this.font, this.cause.getString(), t2, t2, Math.round(MESSAGE_WIDTH * m.width()));
			lines = Math.max(1, wrapped.size());
			int y = messageTop + 3 * t2;
			for (String text : wrapped) {
				MenuType.drawCentred(graphics, this.font, text, m.width() / 2.0F + t2 / 2.0F, y, t2, 1.0F,
						MenuPaint.fade(0xFFEEF1F5, message));
				y += line;
			}
			// The score sits below the wrapped lines plus a nine-texel gap. With no cause, it sits
			// directly below that gap.
			int scoreY = messageTop + wrapped.size() * line + 6 * t2 + 3 * t2;
			// Formatted with an empty argument so only the label text is left; the value is drawn
			// separately in gold.
			String label = Component.translatable("deathScreen.score.value", "").getString().toUpperCase(Locale.ROOT);
			String value = Integer.toString(this.player.getScore());
			// Label and value are centred together as one line, the value in gold.
			int labelW = MenuType.width(this.font, label, t2, 1.0F);
			int valueW = MenuType.width(this.font, value, t2, 1.0F);
			float left = (m.width() - labelW - valueW) / 2.0F;
			MenuType.draw(graphics, this.font, label, left, scoreY, t2, 1.0F, MenuPaint.fade(0xFFB7BEC9, score));
			MenuType.draw(graphics, this.font, value, left + labelW, scoreY, t2, 1.0F, MenuPaint.fade(GOLD, score));
			// The souls lost on this death, if any, on a line of their own.
			long dropped = SoulsDeathLine.dropped();
			if (dropped > 0L) {
				String count = SoulsDeathLine.format(dropped);
				String text = Component.translatableWithFallback("bleachcraft.death.souls_dropped",
						"You dropped %s souls.", count).getString().toUpperCase(java.util.Locale.ROOT);
				// Split around the count so it can be coloured apart, whatever the word order.
				int at = text.indexOf(count);
				String before = at < 0 ? text : text.substring(0, at);
				String number = at < 0 ? "" : count;
				String after = at < 0 ? "" : text.substring(at + count.length());
				// One line below the score row, which itself follows the wrapped message.
				int soulsY = scoreY + line;
				int beforeW = MenuType.width(this.font, before, t2, 1.0F);
				int numberW = MenuType.width(this.font, number, t2, 1.0F);
				float soulsLeft = (m.width() - beforeW - numberW
						- MenuType.width(this.font, after, t2, 1.0F)) / 2.0F;
				MenuType.draw(graphics, this.font, before, soulsLeft, soulsY, t2, 1.0F, MenuPaint.fade(0xFFB7BEC9, score));
				MenuType.draw(graphics, this.font, number, soulsLeft + beforeW, soulsY, t2, 1.0F,
						MenuPaint.fade(SOULS_CYAN, score));
				MenuType.draw(graphics, this.font, after, soulsLeft + beforeW + numberW, soulsY, t2, 1.0F,
						MenuPaint.fade(0xFFB7BEC9, score));
				// The extra row pushes the strip down.
				lines++;
			}
		}

		this.drawButtons(graphics, m, t1, t2, lines, shown);

		// Navigation hints; escape is offered while confirming.
		List<MenuFrame.Hint> hints = new ArrayList<>(List.of(
				MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"),
				MenuFrame.Hint.key("key.bleachcraft.menu.enter", "bleachcraft.menu.hint.confirm")));
		if (this.confirm) {
			hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.esc", "deathScreen.respawn"));
		}
		this.frame.drawHints(graphics, this.font, m, hints,
				m.width() - HINTS_RIGHT * m.width(),
				m.height() - HINTS_BOTTOM * m.height() - 7 * t2, shown);
	}

	/**
	 * The title: each letter shows as noise from {@link #TITLE_NOISE} until it locks onto its real glyph, and later glitches
	 * back to noise for a moment every few seconds.
	 */
	private void drawTitle(GuiGraphicsExtractor graphics, float t, int tick, boolean still, int left, int top, int tT,
			float titleFade) {
		if (!still && this.phase == Phase.IDLE && t >= this.glitchNext) {
			// Seeded by tick, so the glitch is the same for a given moment. The two picks may land
			// on the same letter.
			Random r = new Random(tick);
			this.glitchUntil = t + 0.10F;
			this.glitchLetters = new int[]{r.nextInt(this.cells.size()), r.nextInt(this.cells.size())};
			this.glitchNext = t + 3.5F + r.nextFloat() * 3.0F;
		}
		boolean glitching = false;
		char[] shown = new char[this.cells.size()];
		boolean[] scrambled = new boolean[this.cells.size()];
		boolean[] drawn = new boolean[this.cells.size()];
		for (int i = 0; i < this.cells.size(); i++) {
			Cell c = this.cells.get(i);
			int at = i;
			boolean hit = !still && t < this.glitchUntil
					&& Arrays.stream(this.glitchLetters).anyMatch(l -> l == at);
			// Spaces stay put; every other letter scrambles until it locks, or while a glitch hits it.
			if (!still && c.ch != ' ' && (t < c.lock || hit) && t >= c.appear) {
				drawn[i] = true;
				shown[i] = TITLE_NOISE.charAt((int) Math.floor(hash(i, tick) * TITLE_NOISE.length()));
				scrambled[i] = true;
				glitching = true;
			} else {
				shown[i] = c.ch;
				drawn[i] = still || c.ch == ' ' || t >= c.appear;
			}
		}
		// Two passes while anything scrambles: a translucent blue copy one texel to the left, then the letters over it.
		for (int pass = glitching ? 0 : 1; pass < 2; pass++) {
			int x = left;
			for (int i = 0; i < this.cells.size(); i++) {
				Cell c = this.cells.get(i);
				if (drawn[i] && shown[i] != ' ') {
					String glyph = String.valueOf(shown[i]);
					float gx = x + (c.width - MenuType.width(this.font, glyph, tT, 0.0F)) / 2.0F;
					int argb = pass == 0 ? 0x8C2B52F0 : scrambled[i] ? 0xFFB7BEC9 : 0xFFEEF1F5;
					MenuType.draw(graphics, this.font, glyph, pass == 0 ? gx - tT : gx, top, tT, 0.0F, MenuPaint.fade(argb, titleFade));
				}
				x += c.width + TITLE_TRACKING * tT;
			}
		}
	}

	/** The glitch's noise: deterministic per (letter, tick), so a scrambled title does not flicker by frame rate. */
	private static float hash(int a, int b) {
		// The fractional part of a large sine gives a value in [0, 1), so the index into
		// TITLE_NOISE is always in range.
		double v = Math.sin(a * 91.345 + b * 47.853) * 43758.5453;
		return (float) (v - Math.floor(v));
	}

	/**
	 * The strip and its buttons. The selected row gets a light band that opens from the middle and a chevron; the labels
	 * brighten once the strip accepts input.
	 */
	private void drawButtons(GuiGraphicsExtractor graphics, MenuMetrics m, int t1, int t2, int lines, float entering) {
		// In whole texels, at least STRIP_WIDTH of the screen and wider if the longest label needs it.
		int widest = 0;
		for (Button button : this.buttons) {
			widest = Math.max(widest, MenuType.width(this.font, button.label().getString().toUpperCase(Locale.ROOT), t1, 3.0F));
		}
		// The strip is at least 30% of the screen wide and at least twice the widest label,
		// rounded up to whole t1. For example, a 1000-pixel screen with t1 = 2 gives 300.
		this.stripW = (int) Math.ceil(Math.max(STRIP_WIDTH * m.width(), widest / 0.50F) / t1) * t1;
		this.stripX = Math.round((m.width() - this.stripW) / 2.0F);
		// While confirming, the question takes one line, so message wraps and the souls line no
		// longer push the strip down.
		int extra = this.confirm ? 0 : Math.max(0, lines - 1) * 22 * t2;
		this.buttonsTop = Math.round(BUTTONS_TOP * m.height() + extra);
		if (entering <= 0.0F) return;
		float live = this.confirm || MenuGround.still() ? 1.0F
				: MenuPaint.easeInOut(MenuPaint.progress(this.arriveTime(), ENABLE_AT, ENABLE_AT + LIVE_FADE));
		int cols = this.stripW / t1;
		// The band texture is 20 rows, the same height as the hit area; the remaining 4 rows of
		// each 24-row pitch are the gap between buttons.
		int rows = BUTTON_PITCH - 4;
		MenuTextures.Tex strip = this.frame.textures.get("strip", cols + "x" + rows, () -> paintStrip(cols, rows));

		for (int i = 0; i < this.buttons.size(); i++) {
			Button button = this.buttons.get(i);
			boolean isSelected = i == this.selected;
			int top = this.buttonsTop + i * BUTTON_PITCH * t1;
			String label = button.label().getString().toUpperCase(Locale.ROOT);
			float blink = 1.0F;
			if (this.confirming == button) {
				// Blinks in whole steps while the press settles.
				int step = (int) Math.floor(this.seconds(this.confirmingAt) / (CONFIRM_SECONDS / 4.0F));
				blink = step % 2 == 1 ? 0.2F : 1.0F;
			}
			if (isSelected && strip != null) {
				// The band opens from the middle when a row is selected.
				float opened = MenuGround.still() ? 1.0F : MenuPaint.heldStep(this.seconds(this.selectedAt) / OPEN_SECONDS, 3);
				// Opens symmetrically: u is half the unrevealed width, so drawing region u..u+w
				// keeps the lit part centred.
				int w = Math.max(0, Math.round(cols * opened));
				int u = (cols - w) / 2;
				MenuTextures.drawRegion(graphics, strip, this.stripX + u * t1, top, t1, u, 0, w, rows,
						MenuPaint.white(entering * blink * (0.45F + 0.55F * live)));
			}
			float tracking = isSelected ? 3.0F : 2.0F;
			int colour = isSelected ? MenuPaint.fade(0xFF0A0C11, 0.40F + 0.60F * live)
					: MenuPaint.fade(0xFFB7BEC9, 0.34F + 0.66F * live);
			int labelW = MenuType.width(this.font, label, t1, tracking);
			float labelX = this.stripX + (this.stripW - labelW) / 2.0F;
			MenuType.draw(graphics, this.font, label, labelX, top + 2 * t1, t1, tracking, MenuPaint.fade(colour, entering));
			if (isSelected) {
				MenuTextures.Tex chevron = this.frame.icon("chevron", MenuIcons.CHEVRON);
				if (chevron != null) {
					int h = chevron.height() * t1;
					MenuTextures.draw(graphics, chevron, Math.round(labelX - 8 * t1 - chevron.width() * t1),
							Math.round(top + (20 * t1 - h) / 2.0F - t1 / 2.0F), t1,
							MenuPaint.fade(0xFF2B52F0, entering * (0.35F + 0.65F * live)));
				}
			}
		}
	}

	/** The selection band: a dithered light strip feathered toward its ends, with dark rules at its edges. */
	private static NativeImage paintStrip(int cols, int rows) {
		MenuPaint.AlphaField across = (x, y) -> {
			float u = Math.abs((x + 0.5F) / cols * 2.0F - 1.0F);
			return MenuPaint.clamp01((1.0F - u) / 0.42F);
		};
		// With 20 rows, the brighter band fills rows 1 to 12 and the lower tone rows 13 to 17.
		// Rows 0 and 18 take the dark rules and row 19 the faint shadow.
		NativeImage image = MenuPaint.ditherField(cols, rows, new int[]{0xF8, 0xFA, 0xFC, 0xFF}, 6,
				(x, y) -> y >= 1 && y <= rows - 3 && y < rows * 0.62F ? across.at(x, y) : 0.0F);
		MenuPaint.paintField(image, 0, 0, cols, rows, new int[]{0xE8, 0xEC, 0xF3, 0xFF}, 6,
				(x, y) -> y >= rows * 0.62F && y <= rows - 3 ? across.at(x, y) : 0.0F);
		// Dark rules on the top row and the row above the last, then a faint shadow on the last.
		MenuPaint.paintField(image, 0, 0, cols, rows, new int[]{0x28, 0x2E, 0x3C, 0xC8}, 4,
				(x, y) -> y != 0 && y != rows - 2 ? 0.0F : across.at(x, y));
		MenuPaint.paintField(image, 0, 0, cols, rows, new int[]{0x28, 0x2E, 0x3C, 0x46}, 3,
				(x, y) -> y == rows - 1 ? across.at(x, y) * 0.8F : 0.0F);
		return image;
	}

	/**
	 * Drifting specks over the ground. Positions are pure functions of the clock, snapped to whole texels, and the specks
	 * twinkle in held steps rather than a continuous fade.
	 */
	private void drawSpecks(GuiGraphicsExtractor graphics, MenuMetrics m, float t) {
		int tS = m.t1();
		int cols = Math.ceilDiv(m.width(), tS);
		int rows = Math.ceilDiv(m.height(), tS);
		// Seeded, so the field is the same every time.
		if (this.specks == null) {
			Random r = new Random(71L);
			this.specks = new float[72][];
			for (int i = 0; i < this.specks.length; i++) {
				// Layout: start x and y as fractions of the screen, drift in texels per second
				// (three quarters move right), a slow upward drift, a sway phase in radians, a 35%
				// chance of being bright, and a twinkle offset of up to four seconds.
				float speed = 0.6F + r.nextFloat() * 2.6F;
				this.specks[i] = new float[]{r.nextFloat(), r.nextFloat(),
						speed * (r.nextFloat() < 0.75F ? 1 : -1), -(0.6F + r.nextFloat() * 2.6F) * 0.35F,
						r.nextFloat() * 6.2832F, r.nextFloat() < 0.35F ? 1.0F : 0.0F,
						r.nextFloat() * 4.0F};
			}
		}
		float[] levels = {0.90F, 0.70F, 0.50F, 0.35F, 0.50F, 0.70F};
		for (float[] s : this.specks) {
			// floorMod wraps specks round the screen in both directions, including negative drift.
			float x = Math.floorMod((int) Math.floor(s[0] * cols + s[2] * t
					+ (float) Math.sin(t * 0.7F + s[4]) * 2.0F), cols);
			float y = Math.floorMod((int) Math.floor(s[1] * rows + s[3] * t), rows);
			// Each speck holds a level for half a second, so the six-level cycle repeats every
			// three seconds. The per-speck offset keeps the specks out of step with each other.
			float alpha = levels[(int) Math.floor((t + s[6]) / 0.5F) % levels.length];
			int argb = s[5] > 0.0F
					// Bright white specks, or faint grey ones.
					? MenuPaint.argb(Math.round(alpha * 255.0F), 0xFF, 0xFF, 0xFF)
					: MenuPaint.argb(Math.round(alpha * 0.45F * 255.0F), 0xB7, 0xBE, 0xC9);
			int px = Math.round(x) * tS, py = Math.round(y) * tS;
			graphics.fill(px, py, px + tS, py + tS, argb);
		}
	}

	/**
	 * Washes the screen toward {@link #WASH} by {@code arrival}, quantised to {@link #WASH_STEPS} steps: a flat veil, then a
	 * dithered coverage over it.
	 */
	static void drawWash(GuiGraphicsExtractor graphics, MenuTextures textures, MenuMetrics m, float arrival) {
		// The arrival is cut to 0 to 8 steps. Step 0 draws nothing, and the cached dither texture
		// is keyed by step, so each screen size holds at most eight variants.
		int step = Math.round(MenuPaint.clamp01(arrival) * WASH_STEPS);
		if (step <= 0) return;
		// A flat veil of up to half opacity: step 8 gives round(0.5 * 255) = 128 alpha, with the
		// dither drawn on top.
		graphics.fill(0, 0, m.width(), m.height(), MenuPaint.argb(
				Math.round(step / (float) WASH_STEPS * 0.50F * 255.0F), WASH[0], WASH[1], WASH[2]));
		int t1 = m.t1();
		int cols = Math.ceilDiv(m.width(), t1);
		int rows = Math.ceilDiv(m.height(), t1);
		MenuTextures.Tex wash = textures.get("wash", cols + "x" + rows + "/" + step,
				() -> MenuPaint.ditherField(cols, rows, new int[]{WASH[0], WASH[1], WASH[2], 0xFF}, 4,
						(x, y) -> step / (float) WASH_STEPS));
		MenuTextures.draw(graphics, wash, 0.0F, 0.0F, t1, 0xFFFFFFFF);
	}

	/** The data band's level: eased in on the band's own clock, halved while confirming, and off once leaving. */
	private float bandLevel() {
		// Returning zero here stops spawning, so the band empties by itself once the screen starts
		// leaving.
		if (this.phase == Phase.RESPAWN || this.phase == Phase.TITLE) return 0.0F;
		// Driven by bandTick, not wall time, so the band's fade-in advances only as fast as it is
		// stepped.
		float a = MenuPaint.easeOut(MenuPaint.progress(this.bandTick * TICK, BAND_IN[0], BAND_IN[1]));
		return a * (this.confirm ? 0.5F : 1.0F);
	}

	/**
	 * Makes the band's texture for the current screen width and title width, rebuilding it only when either changes.
	 */
	private void ensureBand(MenuMetrics m, int titleW) {
		int tB = m.t2();
		int cols = Math.ceilDiv(m.width(), tB);
		// Nine lanes of six rows, less the last lane's gutter: 9 * 6 - 1 = 53 rows.
		int rows = LANES * CELL_H - 1;
		// The gap clears half the title, in whole band texels, plus padding.
		int gap = (int) Math.ceil(titleW / 2.0F / tB) + GAP_PAD;
		// Rows never change, so the column count and the gap are the only keys for a rebuild.
		if (this.bandTexture != null && cols == this.bandCols && gap == this.bandGap) return;
		closeBand();
		this.bandCols = cols;
		this.bandRows = rows;
		this.bandGap = gap;
		// The room on each side between the gap and the screen edge. It is held to at least 1 so
		// the edge fade never divides by zero on a narrow screen.
		this.bandSpan = Math.max(1, cols / 2 - gap);
		// Discarded rather than migrated: they were placed for the old geometry.
		this.fragments.clear();
		try {
			this.bandId = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/menu/death/band");
			this.bandTexture = new DynamicTexture(() -> "BleachCraft death band", cols, rows, true);
			this.minecraft.getTextureManager().register(this.bandId, this.bandTexture);
			this.bandDirty = true;
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Could not make the death screen's glyph band.", exception);
			this.bandTexture = null;
			this.bandId = null;
		}
	}

	private void closeBand() {
		// The texture is released through the manager it was registered with. This also runs from
		// removed(), so the texture never outlives the screen.
		if (this.bandId != null) this.minecraft.getTextureManager().release(this.bandId);
		this.bandTexture = null;
		this.bandId = null;
	}

	// ===============================================================================================================
	// The data band
	// ===============================================================================================================

	private float between(float[] range) {
		return range[0] + this.random.nextFloat() * (range[1] - range[0]);
	}

	/** A lane, rejection-sampled toward the middle lanes. */
	private int pickLane() {
		float mid = (LANES - 1) / 2.0F;
		while (true) {
			int lane = this.random.nextInt(LANES);
			// A Gaussian weight around lane 4. The middle lane is always accepted, while lane 0
			// passes only about 6% of the time.
			float w = (float) Math.exp(-((lane - mid) * (lane - mid)) / (2.0F * LANE_SIGMA * LANE_SIGMA));
			if (this.random.nextFloat() < w) return lane;
		}
	}

	/** A whole word some of the time; a run of noise of the given length otherwise. */
	private char[] fragmentText(int length) {
		if (this.random.nextFloat() < MUTATE) {
			return WORDS[this.random.nextInt(WORDS.length)].toUpperCase(Locale.ROOT).toCharArray();
		}
		char[] text = new char[length];
		for (int i = 0; i < length; i++) {
			text[i] = NOISE.charAt(this.random.nextInt(NOISE.length()));
		}
		return text;
	}

	/** Adds one fragment; {@code reach} widens how far from the title it may start. */
	private void spawn(float reach) {
		Fragment f = new Fragment();
		boolean spark = this.random.nextFloat() < SPARK_SHARE;
		f.side = this.random.nextFloat() < 0.5F ? -1 : 1;
		// Biased toward the title's edge.
		f.x = this.bandGap + (float) Math.pow(this.random.nextFloat(), BIAS)
				* this.bandSpan * reach * 0.9F;
		// Sparks carry one or two characters. Other noise runs are 1 to 7 long, so a fragment's
		// text is never empty, which the mutation step relies on.
		f.text = this.fragmentText(spark ? 1 + this.random.nextInt(2) : Math.round(this.between(LENGTH)));
		f.lane = this.pickLane();
		// Sparks stand still and die quickly; the rest drift outward.
		f.speed = spark ? 0.0F : this.between(SPEED);
		// Sparks live 0.10 to 0.35 seconds; drifting fragments live 0.5 to 2.6 seconds.
		f.life = spark ? 0.10F + this.random.nextFloat() * 0.25F : this.between(LIFE);
		f.strength = 0.55F + this.random.nextFloat() * 0.45F;
		this.fragments.add(f);
	}

	/** Advances the band one fixed tick: drift, mutation, death, spawning and tears. */
	private void stepBand(float level) {
		this.bandTick++;

		// Walked backwards so removing by index does not skip the next fragment.
		for (int i = this.fragments.size() - 1; i >= 0; i--) {
			Fragment f = this.fragments.get(i);
			f.age += TICK;
			f.x += f.speed;
			// Fragments mutate as they drift.
			if (this.random.nextFloat() < 0.20F) {
				f.text[this.random.nextInt(f.text.length)] =
						NOISE.charAt(this.random.nextInt(NOISE.length()));
			}
			// Gone when its life is spent or it has left the band.
			if (f.age >= f.life
					|| f.x > this.bandSpan + this.bandGap + 8) {
				this.fragments.remove(i);
			}
		}

		int want = Math.round(TARGET * level);
		// Fills toward round(150 * level) fragments but adds at most 14 per tick, so the band
		// ramps up over several ticks instead of popping in.
		for (int spawned = 0; this.fragments.size() < want && spawned < MAX_SPAWN; spawned++) {
			// The reach is floored at 0.08, so even a faint band spreads fragments a little way
			// out from the title.
			this.spawn(Math.max(0.08F, level));
		}

		// A tear shifts one lane sideways for two ticks.
		this.tears.removeIf(tear -> --tear[2] <= 0);
		if (level > 0.5F && this.bandTick * TICK >= this.nextTear) {
			// The sideways shift is 2 to 6 texels in either direction. Tears start only while the
			// level is above half, so none start while confirming or before the band is half in.
			this.tears.add(new int[]{this.pickLane(), (this.random.nextFloat() < 0.5F ? -1 : 1) * (2 + this.random.nextInt(5)), 2});
			// Jittered rather than on the beat: a tear that arrives like a metronome looks like an effect.
			this.nextTear = this.bandTick * TICK + TEAR_EVERY * (0.5F + this.random.nextFloat());
		}
	}

	/** Repaints the band texture from the fragments and tears, and uploads it. */
	private void paintBand() {
		if (this.bandTexture == null) return;
		var image = this.bandTexture.getPixels();
		if (image == null) return;
		// Cleared to fully transparent each repaint; the band keeps no trails from earlier frames.
		image.fillRect(0, 0, this.bandCols, this.bandRows, 0);

		int centre = this.bandCols / 2;
		for (Fragment f : this.fragments) {
			// bandSpan is at least 1, so this division is always defined.
			float edge = MenuPaint.clamp01((f.x - this.bandGap) / this.bandSpan);
			// Fades with distance from the title's edge. At the gap the edge is 0 and the strength
			// is kept; at the far end of the span the edge is 1 and the alpha drops to zero.
			float alpha = f.strength * (float) Math.pow(1.0F - edge, 1.35);
			// A brief flash as a fragment is born.
			if (f.age < 0.075F) alpha = Math.min(1.0F, alpha * 1.4F + 0.2F);
			float dying = 1.0F - f.age / f.life;
			// The fade-out comes in two held steps: 65% over the last quarter of life and 35% over
			// the last eighth, rather than a smooth ramp.
			alpha *= dying < 0.12F ? 0.35F : dying < 0.25F ? 0.65F : 1.0F;
			// Quantised to quarters.
			alpha = (float) Math.ceil(alpha * 4.0F) / 4.0F;
			if (alpha <= 0.0F) continue;
			int argb = Math.round(alpha * 255.0F);

			int shift = 0;
			for (int[] tear : this.tears) {
				// If two tears hit the same lane, the later one in the list sets the shift.
				if (tear[0] == f.lane) shift = tear[1];
			}
			int y0 = f.lane * CELL_H;
			int n = f.text.length;
			int inner = Math.round(f.x);
			for (int k = 0; k < n; k++) {
				String glyph = MICRO.get(f.text[k]);
				if (glyph == null) continue;
				// Left-side fragments are laid out so they end at their inner edge.
				int gx = (f.side > 0 ? centre + inner + k * CELL_W : centre - inner - (n - k) * CELL_W) + shift;
				for (int py = 0; py < 5; py++) {
					int y = y0 + py;
					// Only the bottom lane could run past the texture, because its gutter row was
					// dropped from bandRows.
					if (y >= this.bandRows) break;
					for (int px = 0; px < 3; px++) {
						if (glyph.charAt(py * 3 + px) != '1') continue;
						int x = gx + px;
						// Glyphs pushed off either end by drift or a tear are clipped texel by
						// texel, not dropped whole.
						if (x < 0 || x >= this.bandCols) continue;
						// Overlaps keep the stronger alpha rather than stacking.
						int under = image.getPixel(x, y);
						// Only the alpha byte is compared: the band colour's low 24 bits are
						// constant, so the stronger of two overlapping glyphs wins and the result
						// never brightens past either one.
						if ((under >>> 24 & 0xFF) < argb) image.setPixel(x, y, argb << 24 | BAND_COLOUR);
					}
				}
			}
		}
		this.bandTexture.upload();
	}

}

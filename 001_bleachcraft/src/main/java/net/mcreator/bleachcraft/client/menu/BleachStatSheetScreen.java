package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ClanSystem;
import net.mcreator.bleachcraft.RaceDefense;
import net.mcreator.bleachcraft.ability.vizard.VizardSystem;
import net.mcreator.bleachcraft.character.CharacterNameRules;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectRamps;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationClient;
import net.mcreator.bleachcraft.client.maiden.MaidenClient;
import net.mcreator.bleachcraft.client.render.item.SpiritBowDrawAnimation;
import net.mcreator.bleachcraft.client.render.player.CharacterSelectionAnimation;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderSnapshot;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.client.render.player.StatSheetPoseAnimation;
import net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponRenderLayer;
import net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponRenderSnapshot;
import net.mcreator.bleachcraft.client.souls.SoulsNumbers;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.mcreator.bleachcraft.network.BleachInventoryOpenRequestPayload;
import net.mcreator.bleachcraft.quincy.SchriftAssignment;
import net.mcreator.bleachcraft.souls.SoulsCurve;
import net.mcreator.bleachcraft.souls.SoulsLevelUpPayload;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.mcreator.bleachcraft.stats.StatCaps;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The character sheet and spending screen.
 *
 * <p>The player's figure stands beside a wheel of stats, with the character's facts in a column on the left and
 * the selected stat's readout below the wheel.
 *
 * <h2>What it reads</h2>
 *
 * <p>The live sheet reads its numbers from <code>BleachcraftModVariables</code> and the gear and stat services.
 *
 * <h2>What it spends</h2>
 *
 * <p>Enter raises the selected stat by one level through {@link SoulsLevelUpPayload}.
 *
 * <h2>Profiles</h2>
 *
 * <p>The preview builds the same screen around sample data for a race.
 */
public final class BleachStatSheetScreen extends Screen {
	// 1. The geometry.

	// The top edge, as a fraction of the screen.
	private static final float CREST_TOP = 0.014f;
	// The page row below the crest and its pitch.
	private static final float PAGES_Y = 0.074f;
	private static final float PAGES_GAP = 0.052f;
	private static final float PAGES_PITCH = 0.058f;
	
	// The souls plate, right of the page icons.
	private static final float PLATE_Y = 0.074f;
	private static final float PLATE_LEFT = 0.79f;
	private static final float PLATE_RIGHT = 0.972f;
	private static final int PLATE_NUMBER_AT = 42;

	// The wheel: its inset from the right edge on a wide and on a narrow window, and its centre height.
	private static final float WHEEL_INSET = 0.405f;
	private static final float WHEEL_INSET_NARROW = 0.33f;
	private static final float WHEEL_Y = 0.47f;
	// The orbit's radius, as a share of the screen height.
	private static final float ORBIT = 0.225f;

	// The figure's largest centre, as a share of the screen width.
	private static final float MODEL_X = 0.43f;

	// The reading, as fractions of the screen.
	private static final float WING_LEFT = 0.035f;
	private static final float FIRST_Y = 0.226f;
	private static final float CLAN_Y = 0.284f;
	private static final float LINE_Y = 0.338f;
	private static final float LEVEL_Y = 0.398f;
	private static final float XP_Y = 0.440f;
	// The sections: where they start, and the heights of a title, a row and the gap after a section.
	private static final float FACTS_TOP = 0.520f;
	private static final float FACTS_TITLE = 0.044f;
	private static final float FACTS_PITCH = 0.040f;
	private static final float FACTS_GAP = 0.028f;

	// The readout: the selected stat's name, value, cost and derived figures.
	private static final float READOUT_TOP = 0.785f;
	private static final float READOUT_RIGHT = 0.985f;

	// The hall's lean: where its edge stands at the top and how far it moves by the foot.
	private static final float EDGE_TOP = 0.230f;
	private static final float EDGE_FOOT = 0.470f;

	// 2. The sprites.
	private static final int R = 13;
	private static final int SPRITE = 52;
	private static final int STRIP_ROWS = 7;
	// The hall's block size in canvas pixels.
	private static final int RAMP_PIXEL = 5;

	// 3. The palette.
	private static final int[] PAPER = SkillTreeArt.PAPER;
	private static final int[] INK = SkillTreeArt.INK;
	private static final int[] EDGE = SkillTreeArt.EDGE;
	private static final int[] SILVER = SkillTreeArt.SILVER;
	private static final int[] REI = SkillTreeArt.REI;
	private static final int[] ACCENT = SkillTreeArt.ACCENT;
	private static final int[] TRACK = {74, 82, 98};
	// The steel for marks over the hall's side.
	private static final int[] HALL_INK = { 44, 50, 64 };
	// An active stat takes the reiatsu tint; a passive one a dimmer silver.
	private static final int[] ACTIVE_TINT = REI;
	private static final int[] PASSIVE_TINT = {132, 140, 156};
	// The hall's shadow colour.
	private static final int[] SHADOW = { 4, 5, 14 };
	// The near-black inked on pale grounds.
	private static final int INK_ON_PAPER = 0xFF0A0C11;
	// The colour of the ring's Active and Passive labels.
	private static final int GROUP_INK = 0xFF4A5262;

	// 4. The show. Seconds.
	private static final float CURTAIN = 0.35f;
	private static final float HEADER_AT = 0.12f;
	private static final float ORBS_AT = 0.25f;
	private static final float STAGGER = 0.05f;
	private static final float POP_STEP = 0.045f;
	private static final float BURST_SECONDS = 0.42f;
	private static final float FLOAT_SECONDS = 0.9f;

	private static final float LEAVE_SECONDS = 0.28f;

	// How long a notice stays in the footer.
	private static final float NOTICE_SECONDS = 2.6f;

	// The emblem's animation step, the strip's scroll step and the sheen's frame rate.
	private static final float STEP_SECONDS = 0.6f;
	private static final float STRIP_SECONDS = 0.09f;
	private static final int SHEEN_RATE = 30;

	private static final int KEY_ENTER = 257;
	private static final int KEY_PAD_ENTER = 335;
	private static final int KEY_SPACE = 32;

	// 5. The state.
	private final @Nullable Screen parent;
	private final boolean bySoulweaver;

	private enum Phase { ARRIVE, IDLE, LEAVE }

	private record Orb(StatSheetData.Stat stat, int index, boolean diamond,
					   int cx, int cy, float dx, float dy) {}

	/** Everything the wheel needs, in texels, worked out once per metrics change. */
	private record Geo(int cx, int cy, int orbit, List<Orb> orbs, List<Orb> ring,
			   int readoutLeft, int readoutRight, int readoutTop,
			   float modelX, float modelScale, int wingLeft) {}

	/** One page in the quick links row. */
	private record PageSpot(SkillTreeCatalog.Page page, int index, int x, int y) {}

	/** A burst left where an orb was raised, played out and then forgotten. */
	private record Burst(int x, int y, boolean diamond, boolean small, float start) {}

	/** What a stat means for this character right now, already worked out. The live sheet and the
	 * preview each fill one in, so the drawing never reads the numbers itself. */
	private record View(String value, String cap, @Nullable Float meter, boolean capped,
						int room, List<List<Seg>> derived) {}

	/** One wing section: a title and its label/value rows. */
	private record Section(String title, List<String[]> rows) {}

	private final MenuFrame frame;
	private final MenuSounds.Hover hover = new MenuSounds.Hover();
	private final long opened;
	/** Page clicks are ignored until the screen has been open this long. */
	private static final float PAGE_SETTLE_S = 0.4F;
	/** One preview instance per screen. */
	private final long previewInstanceId = System.nanoTime() ^ System.identityHashCode(this);
	private final Set<Integer> heldKeys = new HashSet<>();

	private int selected;
	private Phase phase = Phase.ARRIVE;
	private float phaseAt;
	private float leaveFrom;
	private float shakeAt = -10f;
	private float flareAt = -10f;
	private int floatIndex = -1;
	private double floatCount;
	private boolean floatPercent;
	private float floatAt = -10f;
	private String notice = "";
	private float noticeAt = -10f;
	private final List<Burst> bursts = new ArrayList<>();

	// 6. The art: the emblem's, the sheen's and the strip's sprites, repainted only when their keys change.
	private final MenuLiveTexture emblemTexture = new MenuLiveTexture("stat_sheet_emblem");
	private final MenuLiveTexture sheenTexture = new MenuLiveTexture("stat_sheet_sheen");
	private final MenuLiveTexture stripTexture = new MenuLiveTexture("stat_sheet_strip");

	// The player whose preview pose this screen set, cleared when the screen closes.
	private @Nullable UUID previewPlayerId;
	private @Nullable StatSheetData data;
	private @Nullable StatSheetEmblem emblem;
	private @Nullable SkillTreeCatalog pagesCatalog;
	private @Nullable Sheet sheet;
	private @Nullable MenuMetrics metrics;
	private int cols;
	private int rows;
	private @Nullable Geo geo;
	private String geoKey = "";
	private int readoutBottom;
	private String emblemKey = "";
	private int sheenShown = Integer.MIN_VALUE;
	private int stripShift = Integer.MIN_VALUE;
	private String stripKey = "";

	// 7. The reading, worked once per stat per frame.
	private final Map<String, View> views = new HashMap<>();

	private static final int DIM = 0xFF8B93A0;
	private static final int BRIGHT = 0xFFEEF1F5;

	public BleachStatSheetScreen(@Nullable Screen parent) {
		this(parent, null, null, false);
	}

	/** A sheet opened by a Soulweaver, which converts souls into levels. */
	public static BleachStatSheetScreen bySoulweaver(@Nullable Screen parent) {
		return new BleachStatSheetScreen(parent, null, null, true);
	}

	/** A sheet opened by a Soulweaver, with the cursor on the given stat. */
	public static BleachStatSheetScreen bySoulweaver(@Nullable Screen parent, String stat) {
		return new BleachStatSheetScreen(parent, null, stat, true);
	}

	/** Whether souls can be converted into levels here: opened by a Soulweaver, or a live sheet while
	 * the client reports a conversion. */
	public boolean converts() {
		// A preview sheet never converts, whatever the maiden client reports.
		return bySoulweaver || (previewRace == null && MaidenClient.converting());
	}
	// The preview's fixtures: a race, and a stat to land the cursor on.
	private final @Nullable String previewRace;
	private final @Nullable String previewStat;

	private BleachStatSheetScreen(@Nullable Screen parent, @Nullable String previewRace,
								  @Nullable String previewStat, boolean bySoulweaver) {
		super(Component.translatable("bleachcraft.stat_sheet.title"));
		this.parent = parent;
		this.previewRace = previewRace;
		this.previewStat = previewStat;
		this.bySoulweaver = bySoulweaver;
		this.frame = new MenuFrame("stat_sheet", 0.30f, 0.50f);
		this.opened = System.nanoTime();
	}

	/** The same screen, built over sample data for a race. */
	public static BleachStatSheetScreen preview(Screen parent, String race, @Nullable String stat) {
		return new BleachStatSheetScreen(parent, race, stat, false);
	}

	// 8. Lifecycle.

	@Override
	protected void init() {
		CharacterSelectType.invalidateAdvances();
		if (data == null) {
			data = StatSheetData.get();
			pagesCatalog = SkillTreeCatalog.get();
			if (data != null) emblem = StatSheetEmblem.load(data);
		}
		if (data != null && sheet == null) {
			sheet = previewRace == null && minecraft.player != null
					? new LiveSheet() : new PreviewSheet(data, previewRace == null ? "shinigami" : previewRace);
			// The cursor starts on the third stat, or on the one asked for.
			selected = 2;
			// The last stat whose id matches is the one that stays selected. A null previewStat
			// never matches, so the cursor stays on the third stat.
			for (int i = 0; i < data.stats.size(); i++) {
				if (data.stats.get(i).id().equals(previewStat)) selected = i;
			}
		}
		geoKey = "";
	}

	@Override
	public void removed() {
		// The preview pose is tied to this screen's instance id. Clearing it here keeps a later
		// screen from inheriting this one's pose.
		HumanoidPlayerRenderer.clearPreview(previewPlayerId, previewInstanceId);
		previewPlayerId = null;
		emblemTexture.close();
		sheenTexture.close();
		stripTexture.close();
		frame.close();
		super.removed();
	}

	@Override public boolean isPauseScreen() { return false; }
	@Override public boolean shouldCloseOnEsc() { return false; }

	@Override
	public void onClose() {
		leave();
	}

	// 9. The machine.

	private float now() {
		return (System.nanoTime() - opened) / 1_000_000_000f;
	}

	private void setPhase(Phase next) {
		phase = next;
		phaseAt = now();
	}

	@Override
	public void tick() {
		// Leaving ends when the ground stops moving, or 0.1 s after the 0.28 s fade as a fallback.
		// That way the screen cannot get stuck if the fade never reports that it is done.
		if (phase == Phase.LEAVE && (MenuGround.still() || now() - phaseAt >= LEAVE_SECONDS + 0.10f)) {
			minecraft.gui.setScreen(parent);
			return;
		}
		// If the window loses focus, the matching key releases may never arrive, so the held set
		// is emptied here to let the keys work again.
		if (!minecraft.isWindowActive()) heldKeys.clear();
	}

	// 10. Layout.

	/** A measure in canvas pixels, as whole texels. */
	private int texels(float real) {
		// This rounds to the nearest texel, so a span can come out a texel shorter or longer than
		// its exact share.
		return Math.round(real / metrics.t1());
	}

	/** The hall's lean: where the dark's edge falls at this height, in texels. */
	private float edgeX(float y) {
		MenuMetrics m = metrics;
		float t = m.t1() * y;
		// The lean runs linearly from 23% of the width at the top to 47% at the foot. The result
		// is in texels.
		return (EDGE_TOP + (EDGE_FOOT - EDGE_TOP) * (t / m.height())) * m.width() / m.t1();
	}

	/** The lean at real pixels, for the things measured in them. */
	private static float cutX(MenuMetrics m, float y) {
		return (EDGE_TOP + (EDGE_FOOT - EDGE_TOP) * (y / m.height())) * m.width();
	}

	private void layout(MenuMetrics m) {
		metrics = m;
		cols = (int) Math.ceil(m.width() / (float) m.t1());
		rows = (int) Math.ceil(m.height() / (float) m.t1());

		String key = m.key();
		if (key.equals(geoKey)) return;
		geoKey = key;

		// The wheel's inset eases from the narrow value at 4:3 to the wide one at 16:9.
		float ease = MenuPaint.clamp01(((float) m.width() / m.height() - 4f / 3f) / (16f / 9f - 4f / 3f));
		float inset = WHEEL_INSET_NARROW + (WHEEL_INSET - WHEEL_INSET_NARROW) * ease;
		// The wheel's centre sits an inset of the screen height in from the right edge. It is
		// never placed left of 60% of the width.
		float mostClear = Math.max(0.6f * m.width(), m.width() - inset * m.height());
		int cx = texels(mostClear);
		int cy = texels(WHEEL_Y * m.height());
		int orbit = texels(ORBIT * m.height());

		List<Orb> orbs = new ArrayList<>();
		for (int i = 0; i < data.stats.size(); i++) {
			StatSheetData.Stat stat = data.stats.get(i);
			double a = Math.toRadians(stat.angle());
			float dx = (float) Math.sin(a);
			float dy = (float) -Math.cos(a);
			orbs.add(new Orb(stat, i, !stat.active(),
					Math.round(cx + orbit * dx), Math.round(cy + orbit * dy), dx, dy));
		}
		// The ring order for turning: clockwise around the orbit from the top.
		List<Orb> ring = new ArrayList<>(orbs);
		// Angles are brought into 0 to 360 before sorting. An orb at -90 degrees sorts as 270,
		// after one at 180.
		ring.sort((first, second) -> Float.compare((first.stat().angle() + 360f) % 360f,
				(second.stat().angle() + 360f) % 360f));

		// The figure stands left of the wheel, kept clear of it; its scale follows the aspect.
		float modelScale = 0.80f + 0.20f * ease;
		// The figure's centre is held at the smaller of 43% of the width and a clearance left of
		// the wheel. That clearance is wider on narrow windows.
		float modelReal = Math.min(MODEL_X * m.width(),
				mostClear - (0.360f + 0.070f * (1f - ease)) * m.height());
		geo = new Geo(cx, cy, orbit, List.copyOf(orbs), List.copyOf(ring),
				cx - orbit - 22, texels(READOUT_RIGHT * m.width()), texels(READOUT_TOP * m.height()),
				modelReal / m.width(), modelScale, texels(WING_LEFT * m.width()));

		// A layout change invalidates every sprite painted at the old size, so their keys are
		// reset.
		emblemKey = "";
		sheenShown = Integer.MIN_VALUE;
		stripShift = Integer.MIN_VALUE;
	}

	/** The crest's scale, following the screen height. */
	private float crestScale() {
		// The crest scales with the texel rows, bounded to 0.72 to 1. For example, 288 rows gives
		// 0.8.
		return Math.max(0.72f, Math.min(1.0f, rows / 360f));
	}

	/** Where this page sits among the pages. */
	private int hereIndex() {
		if (pagesCatalog == null) return 0;
		for (int i = 0; i < pagesCatalog.pages.size(); i++)
			if (pagesCatalog.pages.get(i).id().equals("stats")) return i;
		return 0;
	}

	/** The pages, centred on this one. Measuring and placing share this. */
	private List<PageSpot> pages(MenuMetrics m) {
		List<PageSpot> out = new ArrayList<>();
		if (pagesCatalog == null) return out;
		int cx = Math.round(cols / 2f);
		int y = texels(PAGES_Y * m.height());
		// The neighbours keep clear of the crest; further pages follow at the pitch.
		int pitch = Math.max(24, texels(PAGES_PITCH * m.width()));
		// The gap is at least the crest's scaled width plus 16, so the neighbouring icons never
		// overlap the crest.
		int gap = Math.max(texels(PAGES_GAP * m.width()), Math.round(44 * crestScale()) + 16);
		int here = hereIndex();
		for (int i = 0; i < pagesCatalog.pages.size(); i++) {
			int off = i - here;
			// The neighbours of this page sit one gap away, and each page beyond them adds one
			// pitch. A page two steps right lands at cx + gap + pitch.
			int x = off == 0 ? cx : cx + Integer.signum(off) * (gap + (Math.abs(off) - 1) * pitch);
			out.add(new PageSpot(pagesCatalog.pages.get(i), i, x, y));
		}
		return out;
	}

	/** The souls plate in texels: its left edge, its right edge and its centre line. */
	private int[] plate(MenuMetrics m) {
		List<PageSpot> spots = pages(m);
		int right = texels(PLATE_RIGHT * m.width());
		int rowEnd = spots.isEmpty() ? 0 : spots.get(spots.size() - 1).x() + 40;
		// The plate is at least 96 texels wide, and it widens further if the souls figure needs
		// more room.
		int natural = Math.min(texels(PLATE_LEFT * m.width()), right - 96);
		// The plate grows left as far as the souls figure needs, but never over the page row.
		if (sheet != null) {
			// The room needed is 44 texels for the icon and padding, plus the formatted souls text
			// rounded up to whole texels.
			int need = 44 + (int) Math.ceil(MenuType.width(font, SoulsNumbers.format(sheet.souls()), m.t1(), 1f) / (float) m.t1());
			natural = Math.min(natural, right - need);
		}
		// The page row wins over the souls figure. The plate's left edge never goes past 40 texels
		// beyond the last page icon.
		int left = Math.max(natural, rowEnd);
		return new int[] { left, right, texels(PLATE_Y * m.height()) };
	}

	// 11. Input.

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (data == null || sheet == null) {
			if (event.isEscape()) leave();
			return true;
		}
		if (phase == Phase.LEAVE) return true;
		if (event.isEscape()) {
			leave();
			return true;
		}
		
		int key = event.key();
		switch (key) {
			case KEY_SPACE, KEY_ENTER, KEY_PAD_ENTER -> {
				// A held key sends repeated presses. Only the first press raises a stat, until the
				// key is released or the window loses focus.
				if (heldKeys.add(key)) raise();
			}
			case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> {
				move( 0, -1);
			}
			case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> {
				move( 0, 1);
			}
			case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> {
				move( -1, 0);
			}
			case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> {
				move( 1, 0);
			}
			case GLFW.GLFW_KEY_Q -> {
				turn( -1);
			}
			case GLFW.GLFW_KEY_E -> {
				turn( 1);
			}
			case GLFW.GLFW_KEY_Z -> {
				choosePage( -1);
			}
			case GLFW.GLFW_KEY_C -> {
				choosePage( 1);
			}
			default -> { return super.keyPressed(event); }
		}
		return true;
	}

	@Override
	public boolean keyReleased(KeyEvent event) {
		heldKeys.remove(event.key());
		return super.keyReleased(event);
	}

	/** The orb or page under the cursor, or null. */
	private @Nullable Object hitTest(double guiX, double guiY) {
		if (metrics == null || geo == null) return null;
		float x = metrics.real(guiX) / metrics.t1();
		float y = metrics.real(guiY) / metrics.t1();
		for (Orb orb : geo.orbs()) {
			if (Math.hypot(x - orb.cx(), y - orb.cy()) <= 16) return orb;
		}
		for (PageSpot page : pages(metrics)) {
			if (page.page().id().equals("stats")) continue;
			if (Math.abs(x - page.x()) <= 12 && Math.abs(y - page.y()) <= 12) return page;
		}
		return null;
	}

	@Override
	public void mouseMoved(double mouseX, double mouseY) {
		if (phase != Phase.IDLE) return;
		if (hitTest(mouseX, mouseY) instanceof Orb orb) select(orb.index());
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (phase != Phase.IDLE || event.button() != 0) return false;
		Object hit = hitTest(event.x(), event.y());
		if (hit instanceof Orb orb) {
			select(orb.index());
			raise();
			return true;
		}
		if (hit instanceof PageSpot page) {
			// Double clicks and clicks right after opening are swallowed.
			if (!doubleClick && !(now() < PAGE_SETTLE_S)) choosePage(page.index() - hereIndex());
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (phase != Phase.IDLE || scrollY == 0) return false;
		// Scrolling up turns the selection back along the ring, and scrolling down turns it
		// forward.
		turn(scrollY > 0 ? -1 : 1);
		return true;
	}

	private void select(int index) {
		if (index == selected) return;
		selected = index;
		noticeAt = -10f;
	}

	/** Walks the cursor to the nearest stat in that direction. */
	private void move(int dx, int dy) {
		if (geo == null) return;
		Orb from = geo.orbs().get(selected);
		Orb best = null;
		float bestScore = Float.MAX_VALUE;
		for (Orb orb : geo.orbs()) {
			if (orb == from) continue;
			int ox = orb.cx() - from.cx();
			int oy = orb.cy() - from.cy();
			// Only orbs ahead in the pressed direction are considered. Sideways offset costs more
			// on left and right moves (×1.6) than on up and down moves (×1.2).
			int along = dx != 0 ? ox * dx : oy * dy;
			int across = dx != 0 ? Math.abs(oy) : Math.abs(ox);
			if (along <= 0) continue;
			float score = along + across * (dx != 0 ? 1.6f : 1.2f);
			if (score < bestScore) {
				bestScore = score;
				best = orb;
			}
		}
		if (best != null) select(best.index());
	}

	private void turn( int direction) {
		if (geo == null) return;
		// Turning follows the ring order.
		List<Orb> ring = geo.ring();
		int at = 0;
		for (int i = 0; i < ring.size(); i++) if (ring.get(i).index() == selected) at = i;
		// Turning wraps around the ring in both directions.
		select(ring.get(Math.floorMod(at + direction, ring.size())).index());
	}

	/** Steps along the catalog's pages and opens the one reached. */
	private void choosePage( int offset) {
		if (pagesCatalog == null) return;
		int index = hereIndex() + offset;
		if (index < 0 || index >= pagesCatalog.pages.size()) return;
		SkillTreeCatalog.Page page = pagesCatalog.pages.get(index);
		// A preview leads nowhere.
		if (sheet instanceof PreviewSheet) {
			// A preview only names the page it would open. It sends nothing and changes no screen.
			flash(label(page) + " opens here in game."); return;
		}
		MenuSounds.press();
		switch (page.id()) {
			case "inventory" -> ClientPacketDistributor.sendToServer(
					new BleachInventoryOpenRequestPayload(true), new CustomPacketPayload[0]);
			case "skills" -> minecraft.gui.setScreen(new BleachSkillTreeScreen(parent));
			case "character" -> HumanoidCustomizationClient.requestOpenFromInventory(false);
			case "weapon" -> HumanoidCustomizationClient.requestOpenFromInventory(true);
			default -> {} // This is the stats page.
		}
	}

	private String label(SkillTreeCatalog.Page page) {
		return "quincy".equals(sheet.race()) && page.labelQuincy() != null
				? page.labelQuincy() : page.label();
	}

	private void raise() {
		if (phase != Phase.IDLE || data == null || geo == null) return;
		Orb orb = geo.orbs().get(selected);
		// An active stat below its cap, on a sheet that cannot convert souls, is not refused in
		// the footer. Instead it shakes and shows the Soulweaver tip over the orb.
		if (orb.stat().active() && !view(orb.stat()).capped() && !converts()) {
			shakeAt = now();
			tipOrb = orb.index();
			tipAt = now();
			return;
		}
		String why = refusal(orb.stat());
		if (why != null) {
			shakeAt = now();
			// An empty refusal is the quiet kind: the bar already shows it.
			if (!why.isEmpty()) flash(why);
			return;
		}
		long cost = sheet.levelCost();
		double gain = sheet.levelGain(orb.stat());
		sheet.buyLevel(orb.stat());
		// The cached readings are stale after a spend.
		views.clear();
		float t = now();
		// A raise while the last figure on this orb is still floating adds onto it.
		boolean running = floatIndex == orb.index() && t - floatAt < FLOAT_SECONDS;
		bursts.add(new Burst(orb.cx(), orb.cy(), orb.diamond(), running, t));
		floatCount = (running ? floatCount : 0d) + gain;
		floatPercent = isPercent(orb.stat());
		floatIndex = orb.index();
		floatAt = t;
		flareAt = t;
		MenuSounds.press();
		flash(orb.stat().label() + " " + gainText(orb.stat(), gain) + " for " + SoulsNumbers.format(cost) + " souls. " + SoulsNumbers.format(sheet.souls()) + " left.");
	}

	/** Whether a stat reads as a percentage. */
	private static boolean isPercent(StatSheetData.Stat stat) {
		return stat.id().equals("defense");
	}

	private static String gainText(StatSheetData.Stat stat, double gain) {
		return "+" + trim(gain) + (isPercent(stat) ? "%" : "");
	}

	private static String soulweaverOnly() {
		return Component.translatableWithFallback("bleachcraft.stat_sheet.soulweaver_only",
				"Souls can only be converted by a Soulweaver").getString();
	}

	private View view(StatSheetData.Stat stat) {
		return views.computeIfAbsent(stat.id(), id -> sheet.view(stat));
	}

	/**
	 * @return Why this level cannot be bought yet, or null when it can. An empty string is
	 * the quiet kind: the bar shows those and repeating them in the footer is noise.
	 */
	private @Nullable String refusal(StatSheetData.Stat stat) {
		if (!stat.active()) {
			return switch (stat.id()) {
				case "speed" -> "Speed grows with every Shunpo, not with levels.";
				case "reikaku" -> "Reikaku grows a point with every level.";
				default -> "A level does not raise " + stat.label() + ".";
			};
		}
		// At the cap the refusal is an empty string. The caller then shakes the selection but
		// writes no notice.
		if (view(stat).capped()) return "";
		long cost = sheet.levelCost();
		return sheet.souls() >= cost ? null
				: "Not enough souls. The next level costs " + SoulsNumbers.format(cost)
				+ "; you carry " + SoulsNumbers.format(sheet.souls()) + ".";
	}

	private void leave() {
		if (phase == Phase.LEAVE) return;
		MenuSounds.press();
		leaveFrom = curtain(now());
		setPhase(Phase.LEAVE);
	}

	private void flash(String text) {
		notice = text;
		noticeAt = now();
	}

	// 12. Drawing.

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
		MenuMetrics m = MenuMetrics.of(minecraft);
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.scale(1f / m.guiScale(), 1f / m.guiScale());
			graphics.nextStratum();

			frame.ground.draw(graphics, m);
			if (data == null || sheet == null) {
				MenuType.drawCentred(graphics, font, "The stat sheet could not be read.", m.width() / 2f, m.height() / 2f, m.t2(), 1f, BRIGHT);
				return;
			}

			layout(m);
			// The Views are rebuilt every frame. Synced variables can change between frames
			// without any spend from this screen.
			views.clear();
			hover.track(selected);
			float t = now();
			boolean still = MenuGround.still();
			// Arriving gives way to idle once the ground is still, or after 1.25 s at the latest.
			// Input stays blocked until then.
			if (phase == Phase.ARRIVE && (still || t - phaseAt > 1.25f)) {
				setPhase(Phase.IDLE);
			}

			// The hall, the emblem and the strip go behind the figure; the rest is drawn over it.
			drawGround(graphics, m);
			drawEmblem(graphics, m, t, still);
			drawStrip(graphics, m, t, still);
			// The pose is popped before the entity draw, so the figure is drawn in plain GUI
			// coordinates and not in canvas pixels.
			pose.popMatrix();
			try {
				drawPlayer(graphics, m, a);
			} finally {
				// The pose is pushed and scaled again in a finally block. The outer finally's pop
				// then stays balanced even if the player draw throws.
				pose.pushMatrix();
				pose.scale(1f / m.guiScale(), 1f / m.guiScale());
			}
			drawArt(graphics, m, t, still);
			drawText(graphics, m, t);
			drawFooter(graphics, m, t);
			drawTip(graphics, m, t, mouseX, mouseY);

			frame.drawCurtain(graphics, m, curtain(t));
		} finally {
			pose.popMatrix();
		}
	}

	/** The fade, as a curtain: 0 clear, 1 black. */
	private float curtain(float t) {
		// With the ground still, the fade is skipped: fully clear, or fully black while leaving.
		if (MenuGround.still()) return phase == Phase.LEAVE ? 1f : 0f;
		return switch (phase) {
			case ARRIVE -> 1f - MenuPaint.easeOut(MenuPaint.clamp01(t / CURTAIN));
			case LEAVE -> {
				float k = MenuPaint.clamp01((t - phaseAt) / LEAVE_SECONDS);
				// Leaving starts from wherever the arrival fade had got to, so closing early does
				// not flash.
				yield leaveFrom + (1f - leaveFrom) * k;
			}
			default -> 0f;
		};
	}

	// #### The skins. Painted once per key change.

	private void drawGround(GuiGraphicsExtractor g, MenuMetrics m) {
		MenuTextures.Tex hall = frame.textures.get("hall", m.key(),
				() -> paintHall(m));
		if (hall != null) MenuTextures.draw(g, hall, 0, 0, 1, -1);
	}

	private static NativeImage paintHall(MenuMetrics m) {
		int width = m.width();
		int height = m.height();
		// The hall is shaded in blocks of RAMP_PIXEL canvas pixels.
		int blocksW = Math.ceilDiv(width, RAMP_PIXEL);
		int blocksH = Math.ceilDiv(height, RAMP_PIXEL);
		NativeImage image = new NativeImage(width, height, true);

		float light = 0.75f;
		float apexBoost = 1.00f;
		float apexDrop = 0.00f;

		// The shadow left of the lean: its fade distance measured across the lean, and its falloff.
		float shadowReach = 0.24f * width;
		// This converts a horizontal distance from the lean into a distance measured across the
		// slanted lean, which is always less than or equal to the horizontal one.
		float shadowLean = (float) (height / Math.hypot(shadowReach, height));
		float shadowFade = 100f;
		float shadowDepth = 1.7f;

		// The shadow's colour per block, computed once per block row.
		int[] darkBand = new int[blocksW];
		for (int by = 0; by < blocksH; by++) {
			// The hall's base ramp, once per block.
			int[] base = new int[blocksW];
			for (int bx = 0; bx < blocksW; bx++) {
				int[] ramp = CharacterSelectRamps.pick(CharacterSelectRamps.HALL,
						CharacterSelectRamps.radialPosition(bx, by, blocksW, blocksH, apexBoost, apexDrop),
						light, bx, by);
				base[bx] = CharacterSelectRamps.argb(ramp);

				float px = bx * RAMP_PIXEL;
				float py = by * RAMP_PIXEL;
				int band = 0;
				float edge = cutX(m, py);
				float gap = (edge - px) * shadowLean;
				if (px < edge && gap <= shadowFade) {
					// The shadow deepens with a 1.7 power toward the lean, fading out about 100
					// pixels away across it.
					float amount = (float) Math.pow(1f - gap / shadowFade, shadowDepth);
					float bands = amount * 6f;
					int level = (int) Math.floor(bands);
					// The fractional part of the six bands is dithered by a threshold pattern, so
					// the steps between levels break up instead of forming hard lines.
					if (CharacterSelectRamps.threshold((int) px, (int) py) < bands - level) level++;
					if (level > 0) {
						// The darkest band reaches 72% opacity: level 6 of 6 gives an alpha of
						// round(0.72 × 255) = 184.
						band = MenuPaint.argb(Math.round(Math.min(1f, level / 6f) * 0.72f * 255), SHADOW[0], SHADOW[1], SHADOW[2]);
					}
				}
				darkBand[bx] = band;
			}

			for (int y = by * RAMP_PIXEL; y < Math.min(height, (by + 1) * RAMP_PIXEL); y++) {
				float edge = cutX(m, y);
				for (int x = 0; x < width; x++) {
					// Cover is the share of this pixel right of the lean. Pixels straddling the
					// edge blend the hall's colour with transparency instead of cutting sharply.
					float cover = MenuPaint.clamp01(x + 1 - edge);
					// Columns past the last full block reuse the last block's colour.
					int bx = Math.min(blocksW - 1, x / RAMP_PIXEL);
					if (cover >= 1f) {
						image.setPixel(x, y, base[bx]);
					} else if (cover > 0f) {
						int slate = base[bx];
						image.setPixel(x, y, (Math.round(cover * 255) << 24) | (slate & 0xFFFFFF));
					} else {
						image.setPixel(x, y, darkBand[bx]);
					}
				}
			}
		}
		return image;
	}

	/** The emblem at the wheel's centre, with its flare after a raise and its sheen. */
	private void drawEmblem(GuiGraphicsExtractor g, MenuMetrics m, float t, boolean still) {
		if (emblem == null || geo == null) return;
		int size = emblem.size();
		int left = geo.cx() - size / 2;
		int top = geo.cy() - size / 2;

		int step = still ? 0 : (int) Math.floor(t / STEP_SECONDS);
		float since = t - flareAt;
		// A flare counts down 3, 2, 1 in 0.12 s steps over the 0.36 s after a raise. Outside that
		// window it is 0.
		int flare = since >= 0 && since < 0.36f
				? 3 - (int) Math.floor(since / 0.12f) : 0;

		String key = step + "|" + flare + "|" + m.key();
		if (!key.equals(emblemKey)) {
			NativeImage image = emblemTexture.ensure(size, size);
			if (image != null) {
				emblem.paint(step, flare, image);
				// The emblem is cut off left of the lean.
				for (int y = 0; y < size; y++) {
					int cut = (int) Math.ceil(edgeX(top + y + 0.5f));
					// Emblem pixels left of the lean are cleared, so the emblem never shows on the
					// dark side.
					for (int x = 0; x < Math.min(size, cut - left); x++) image.setPixel(x, y, 0);
				}
				emblemTexture.upload();
			}
			emblemKey = key;
		}
		MenuTextures.Tex tex = emblemTexture.tex();
		if (tex != null) MenuTextures.draw(g, tex, left * m.t1(), top * m.t1(), m.t1(), -1);

		// The sheen, repainted only when its centre moves.
		if (still) return;
		double seconds = Math.floor(t * SHEEN_RATE) / SHEEN_RATE;
		// flareAt starts at -10, so before the first raise no flare age is passed to the sheen.
		Integer centre = emblem.sheenCentre(seconds, flareAt > 0 ? (double) (t - flareAt) : null);
		if (centre == null) {
			sheenShown = Integer.MIN_VALUE;
			return;
		}
		StatSheetData.Emblem spec = emblem.spec();
		// The sheen is repainted only when its centre changes. A null centre resets the marker, so
		// the next sheen always repaints.
		if (centre != sheenShown) {
			NativeImage image = sheenTexture.ensure(spec.boxWidth(), spec.boxHeight());
			if (image != null) {
				emblem.paintSheen(centre, image);
				sheenTexture.upload();
			}
			sheenShown = centre;
		}
		MenuTextures.Tex sheen = sheenTexture.tex();
		if (sheen != null)
			MenuTextures.draw(g, sheen, (left + spec.boxX()) * m.t1(), (top + spec.boxY()) * m.t1(), m.t1(), -1);
	}

	/** The running strip: a 9-texel band along the hall's lean with the emblem's glyph band scrolling through it. */
	private void drawStrip(GuiGraphicsExtractor g, MenuMetrics m, float t, boolean still) {
		if (emblem == null) return;
		int width = 9;
		float edge0 = edgeX(0);
		float edge1 = edgeX(rows);
		// The strip texture spans the lean's whole horizontal travel, plus the band width, with a
		// few texels of margin on each side.
		int left = (int) Math.floor(Math.min(edge0, edge1)) - width - 4;
		int right = (int) Math.ceil(Math.max(edge0, edge1)) + 2;
		int shift = still ? 0 : (int) Math.floor(t / STRIP_SECONDS);

		String key = m.key();
		if (shift != stripShift || !key.equals(stripKey)) {
			NativeImage image = stripTexture.ensure(Math.max(1, right - left), Math.max(1, rows));
			if (image != null) {
				paintStrip(image, left, shift, edge0, edge1, width);
				stripTexture.upload();
			}
			stripShift = shift;
			stripKey = key;
		}
		MenuTextures.Tex tex = stripTexture.tex();
		if (tex != null) MenuTextures.draw(g, tex, left * m.t1(), 0, m.t1(), -1);
	}

	private void paintStrip(NativeImage image, int left, int shift,
							float edge0, float edge1, int width) {
		int w = image.getWidth();
		int h = image.getHeight();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) image.setPixel(x, y, 0);
		}

		float len = (float) Math.hypot(edge1 - edge0, rows);
		float ux = (edge1 - edge0) / len;
		float uy = rows / len;
		float nx = -uy;
		float ny = ux;
		int[] ground = SkillTreeArt.darken(ACCENT, 0.30f);
		int[] glyph = SkillTreeArt.lighten(ACCENT, 0.62f);
		int[] band = emblem.band;
		int bandCols = emblem.bandCols;
		int bandRows = emblem.bandRows;

		for (int y = 0; y < h; y++) {
			float edge = edgeX(y + 0.5f);
			// Each row is scanned only from just left of the lean to the lean, since the band lies
			// on its dark side. The normal's x is floored at 0.2 so the division stays bounded.
			int f0 = (int) Math.floor(edge - width / Math.max(0.2f, -nx) - 2);
			for (int x = f0; x <= (int) Math.ceil(edge); x++) {
				float px = x + 0.5f - edge0;
				float py = y + 0.5f;
				float perp = px * nx + py * ny;
				// Only texels between 1 and 1 + width across the lean belong to the band.
				if (perp < 1f || perp >= 1 + width) continue;
				float along = px * ux + py * uy;

				int[] rgb = null;
				float alpha = 0f;
				// The glyph band runs along the strip, scrolled by the shift.
				int row = (int) Math.floor(perp - 2);
				if (row >= 0 && row < Math.min(STRIP_ROWS, bandRows)) {
					int col = Math.floorMod((int) Math.floor(along - shift), bandCols);
					// A band texel counts as a glyph only when its alpha is above half.
					if (band[row * bandCols + col] >>> 24 > 127) {
						rgb = glyph;
						alpha = 1f;
					}
				}
				if (rgb == null) {
					rgb = ground;
					alpha = perp >= 2 && perp < width
							? SkillTreeArt.level(0.62f, 4, x, y) : SkillTreeArt.level(0.35f, 3, x, y);
				}
				int ix = x - left;
				if (alpha <= 0 || ix < 0 || ix >= w) continue;
				image.setPixel(ix, y, SkillTreeArt.argb(rgb, alpha));
			}
		}
	}

	/** The player, turned to face the viewer for the draw and restored afterwards. */
	private void drawPlayer(GuiGraphicsExtractor g, MenuMetrics m, float delta) {
		LocalPlayer player = minecraft.player;
		if (!(sheet instanceof LiveSheet) || player == null || geo == null) return;
		previewPlayerId = player.getUUID();

		float gui = m.guiScale();
		float centreX = geo.modelX() * m.width() / gui;
		float figure = 0.74f * m.height() * geo.modelScale() / gui;
		float centreY = 0.585f * m.height() / gui;
		int x0 = Math.round(centreX - figure * 1.1f);
		int x1 = Math.round(centreX + figure * 1.1f);
		int y0 = Math.round(centreY - figure * 0.90f);
		int y1 = Math.round(centreY + figure * 0.90f);

		// Every rotation, current and previous, is saved here. The finally block puts them back,
		// so turning the figure toward the viewer never leaks into the world.
		float savedYaw = player.getYRot();
		float savedYawOld = player.yRotO;
		float savedHeadYaw = player.yHeadRot;
		float savedHeadYawOld = player.yHeadRotO;
		float savedBodyYaw = player.yBodyRot;
		float savedBodyYawOld = player.yBodyRotO;
		float savedPitch = player.getXRot();
		float savedPitchOld = player.xRotO;
		try {
			player.setYRot(180f);
			player.yBodyRotO = player.yBodyRot = 180f;
			player.yHeadRotO = player.yHeadRot = 180f;
			player.yRotO = 180f;
			player.setXRot(0f);
			player.xRotO = 0f;
			EntityRenderState state = minecraft.getEntityRenderDispatcher()
					.extractEntity(player, Math.clamp(delta, 0f, 1f));
			if (state instanceof AvatarRenderState avatar) {
				HumanoidPlayerRenderer.orientPreview(avatar, 180f);
				posePlayer(avatar, player);
			}
			// The bounding box height is floored at 1, so a flat or zero-height box cannot blow up
			// the scale below.
			float height = Math.max(1f, state.boundingBoxHeight);
			// The pixel scale makes the box, plus 8%, fill the figure's height. It is never less
			// than 1.
			int scale = Math.max(1, Math.round(figure / (height * 1.08f)));
			g.entity(state, scale,
					new Vector3f(0f, height / 2f, 0f),
					new Quaternionf().rotateZ((float) Math.PI),
					new Quaternionf(),
					x0, y0, x1, y1);
		} catch (RuntimeException exception) {
			// A preview must never break the screen.
			BleachcraftMod.LOGGER.warn("Unable to render the stat sheet's player.", exception);
		} finally {
			player.setYRot(savedYaw);
			player.yRotO = savedYawOld;
			player.yHeadRot = savedHeadYaw;
			player.yHeadRotO = savedHeadYawOld;
			player.yBodyRot = savedBodyYaw;
			player.yBodyRotO = savedBodyYawOld;
			player.setXRot(savedPitch);
			player.xRotO = savedPitchOld;
		}
	}

	/** Poses the figure with its stat sheet clip, or the idle preview when there is none. A bow clip
	 * puts a copy of the spirit bow in the right hand, drawn at the clip's phase. */
	private void posePlayer(AvatarRenderState avatar, LocalPlayer player) {
		String stance = poseOverride != null ? poseOverride : StatSheetPoseAnimation.clipFor(player);
		if (!stance.isEmpty() && HumanoidPlayerRenderSnapshot.isEligible(player)) {
			double time = now();
			HumanoidPlayerRenderer.markCharacterSelectionPreview(avatar, previewInstanceId, stance, time);
			HumanoidPlayerRenderer.showVollstandigWings(avatar);
			avatar.mainArm = HumanoidArm.RIGHT;
			// The hands are emptied; only a bow clip puts something back.
			avatar.leftHandItemStack = ItemStack.EMPTY;
			avatar.leftHandItemState.clear();
			avatar.rightHandItemStack = ItemStack.EMPTY;
			avatar.rightHandItemState.clear();
			if (!StatSheetPoseAnimation.isBow(stance)) return;
			ItemStack held = poseWeapon != null ? poseWeapon : StatSheetPoseAnimation.weapon(player);
			if (!(held.getItem() instanceof SpiritBowItem)) return;
			// A copy is drawn in the hand. Storing the reiatsu profile on it leaves the player's
			// own stack as it was.
			ItemStack bow = held.copy();
			// The bow copy carries the player's reiatsu visual profile, so it is drawn in their
			// colours.
			SpiritBowItem.storeProfile(bow, AppearanceVariables.get(player).getReiatsuVisualProfile());
			// The sheathed weapon is hidden while the bow is in hand.
			SheathedWeaponRenderLayer.setPreviewSnapshot(avatar,
					SheathedWeaponRenderSnapshot.hidden(player.getUUID(), player.getId(),
							SheathedWeaponRenderSnapshot.Suppression.NO_SUPPORTED_WEAPON));
			avatar.rightHandItemStack = bow;
			SpiritBowDrawAnimation.withCharacterSelectionFrame(stance, CharacterSelectionAnimation.phase(time),
					() -> minecraft.getItemModelResolver().updateForTopItem(avatar.rightHandItemState, bow,
							ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, minecraft.level, null, 0));
		} else {
			HumanoidPlayerRenderer.markIdlePreview(avatar, previewInstanceId);
			HumanoidPlayerRenderer.showVollstandigWings(avatar);
		}
	}

	/** A clip and weapon that replace the player's own for the pose. */
	private @Nullable String poseOverride;
	private @Nullable ItemStack poseWeapon;
	public void overridePose(@Nullable String clip, @Nullable ItemStack weapon) {
		poseOverride = clip;
		poseWeapon = weapon;
	}

	// #### The art.

	// The header, the wing, the track, the orbs, the selection, the bursts and the readout's ground.
	private void drawArt(GuiGraphicsExtractor g, MenuMetrics m, float t, boolean still) {
		int t1 = m.t1();
		SkillTreeArt.Plot screen = (x, y, w, h, rgb) ->
				g.fill(x * t1, y * t1, (x + w) * t1, (y + h) * t1, rgb);

		if (phase != Phase.ARRIVE || still || t > HEADER_AT) {
			MenuTextures.Tex header = frame.textures.get("header",
					m.key() + "|" + plate(m)[0],
					() -> paintHeader(m));
			MenuTextures.draw(g, header, 0, 0, t1, -1);
		}
		// The wing repaints when the race, bar, level or the section layout changes. Changes to
		// row values alone do not repaint it.
		String wingKey = m.key() + "|" + sheet.race() + "|" + sheet.barFill() + "/" + sheet.barMax()
				+ "|" + sheet.level() + "|" + sectionsKey();
		MenuTextures.Tex wing = frame.textures.get("wing", wingKey,
				() -> paintWing(m));
		MenuTextures.draw(g, wing, 0, 0, t1, -1);
		MenuTextures.Tex track = frame.textures.get("track", m.key(),
				this::paintTrack);
		MenuTextures.draw(g, track, 0, 0, t1, -1);
		drawOrbs(g, m, t, still);
		drawSelection(screen, t, still);
		drawBursts(screen, t);
		drawReadoutArt(g, m);
	}

	// The header: the crest, the page icons, the rule behind them and the souls plate.
	private NativeImage paintHeader(MenuMetrics m) {
		NativeImage image = new NativeImage(cols, rows, true);
		SkillTreeArt.Plot g = SkillTreeArt.into(image);
		int cx = Math.round(cols / 2f);
		int crestTop = texels(CREST_TOP * m.height());

		// The crest, centred at the top.
		String[] statsIcon = pagesCatalog == null ? null : pagesCatalog.icons.get("ui.stats");
		try (NativeImage crest = SkillTreeArt.crest(crestScale(), statsIcon)) {
			int left = cx - crest.getWidth() / 2;
			for (int y = 0; y < crest.getHeight(); y++)
				for (int x = 0; x < crest.getWidth(); x++)
					MenuPaint.over(image, left + x, crestTop + y, crest.getPixel(x, y));
		}

		// The page icons.
		List<PageSpot> spots = pages(m);
		int[] plate = plate(m);
		for (PageSpot page : spots) {
			if (page.page().id().equals("stats")) continue;
			// Icons over the hall take the hall's steel.
			boolean hall = page.x() > edgeX(page.y());
			SkillTreeArt.icon(g, pagesCatalog.icons.get(page.page().icon()),
					page.x() - 8, page.y() - 8, hall ? HALL_INK : SILVER, hall ? 0.85f : 0.80f);
		}

		// The rule under the row, tapering toward either end.
		if (!spots.isEmpty()) {
			int gap = Math.round(44 * crestScale()) + 8;
			int ruleY = spots.get(0).y() + 13;
			for (int x = 4; x < cols - 4; x++) {
				// The rule does not cross the crest.
				if (Math.abs(x + 0.5f - cx) < gap) continue;
				if (x >= plate[0] - 4) continue; // The plate has its own.
				float fade = 1f - Math.abs(x - cx) / (cols / 2f);
				boolean hall = x > edgeX(ruleY);
				SkillTreeArt.dot(g, x, ruleY, hall ? HALL_INK : PAPER,
						SkillTreeArt.level((hall ? 0.60f : 0.50f) * fade, 4, x, 1));
			}
		}

		// The souls plate: a dark ground with a two-texel rim and its lower left corner cut at 45 degrees.
		int plateH = 22;
		int y0 = plate[2] - plateH / 2;
		int right = plate[1] + 4;
		int corner = plate[0] + plateH;
		// A glint along the top edge.
		int glint = corner + Math.round((right - corner) * 0.60f);
		int[] inner = SkillTreeArt.darken(SILVER, 0.12f);
		for (int row = 0; row < plateH; row++) {
			// The bevel: each row starts one texel further right going up.
			int left = plate[0] + (plateH - row);
			for (int x = left; x < right; x++) {
				boolean outer = row == 0 || row == plateH - 1 || x == left || x == right - 1;
				boolean rim = outer || row == 1 || row == plateH - 2
						|| x == left + 1 || x == right - 2;
				if (!rim) {
					SkillTreeArt.dot(g, x, y0 + row, INK, SkillTreeArt.level(
							0.80f * (1f - 0.25f * MenuPaint.clamp01((x - right + 30) / 40f)),
							4, x, row));
					continue;
				}
				boolean bottom = row >= plateH - 2;
				int[] rgb = outer ? SILVER : inner;
				float alpha = outer ? 1f : 0.92f;
				if (bottom) {
					// The foot of the rim leans toward the reiatsu tint.
					rgb = SkillTreeArt.mix(rgb, REI, outer ? 0.60f : 0.40f);
				} else if (outer && x != right - 1) {
					float a = row == 0 ? (x - corner) : (float) row;
					// The outer rim brightens near the cut corner and at the glint.
					float k = MenuPaint.clamp01(1f - a / 30f);
					if (row == 0 && Math.abs(x - glint) <= 3)
						k = Math.max(k, 1f - Math.abs(x - glint) / 4f);
					rgb = SkillTreeArt.mix(SILVER, PAPER, k);
					alpha = 1f;
				} else if (row == 1 && Math.abs(x - glint) <= 1) {
					rgb = SkillTreeArt.mix(inner, PAPER, 0.5f);
				}
				SkillTreeArt.dot(g, x, y0 + row, rgb, alpha);
			}
		}
		// The plate's dark outline.
		for (int row = 0; row < plateH; row++) {
			SkillTreeArt.dot(g, plate[0] + (plateH - row) - 1, y0 + row, INK, 0.55f);
			SkillTreeArt.dot(g, right, y0 + row, INK, 0.55f);
		}
		for (int x = corner - 1; x <= right; x++) SkillTreeArt.dot(g, x, y0 - 1, INK, 0.55f);
		for (int x = plate[0] - 1; x <= right; x++) SkillTreeArt.dot(g, x, y0 + plateH, INK, 0.55f);
		if (pagesCatalog != null)
			SkillTreeArt.icon(g, pagesCatalog.icons.get("ui.soul"),
					plate[0] + 22, plate[2] - 8, SkillTreeArt.lighten(REI, 0.45f), 1f);

		return image;
	}

	/** The sections' titles and row counts, so the wing repaints when they change. */
	private String sectionsKey() {
		StringBuilder key = new StringBuilder();
		for (Section section : sheet.sections())
			key.append(section.title()).append(':').append(section.rows().size()).append(';');
		return key.toString();
	}

	/** The XP bar's width in texels, kept short of the lean. */
	private int xpBarWidth(MenuMetrics m) {
		// The bar is at most 150 texels long and ends 24 texels before the lean at its height.
		return Math.min(150, Math.round(edgeX(texels(XP_Y * m.height())) - geo.wingLeft() - 24));
	}

	/** Where each section's heading lands. Shared by the painter and the writer. */
	private List<Integer> sectionTops(MenuMetrics m) {
		List<Integer> out = new ArrayList<>();
		float y = FACTS_TOP;
		for (Section section : sheet.sections()) {
			out.add(at(m, y));
			y += FACTS_TITLE + section.rows().size() * FACTS_PITCH + FACTS_GAP;
		}
		return out;
	}

	/** A height, aligned to the texel grid. */
	private static int at(MenuMetrics m, float fraction) {
		// This snaps to whole texels. It returns canvas pixels, not texels.
		return Math.round(fraction * m.height() / m.t1()) * m.t1();
	}

	/** The wing's art: the race mark, the XP bar and the section rules. */
	private NativeImage paintWing(MenuMetrics m) {
		NativeImage image = new NativeImage(cols, rows, true);
		SkillTreeArt.Plot g = SkillTreeArt.into(image);
		int left = geo.wingLeft();

		// The race mark beside the race line.
		StatSheetData.Race race = data.races.get(sheet.race());
		if (race != null) {
			SkillTreeArt.icon(g, data.icons.get(race.mark()), left,
					texels(LINE_Y * m.height()) - 3, PAPER, 1f);
		}

		// The bar: filled toward REI inside a silver rule.
		int barY = texels(XP_Y * m.height());
		int barW = xpBarWidth(m);
		int fill = Math.round(barW * MenuPaint.clamp01(sheet.barFill() / (float) Math.max(1, sheet.barMax())));
		for (int x = 0; x < barW; x++) {
			boolean end = x == 0 || x == barW - 1;
			SkillTreeArt.dot(g, left + x, barY - 1, SILVER, end ? 0.8f : 0.35f);
			SkillTreeArt.dot(g, left + x, barY + 2, SILVER, end ? 0.8f : 0.35f);
			for (int row = 0; row < 2; row++) {
				if (x < fill)
					SkillTreeArt.dot(g, left + x, barY + row, SkillTreeArt.mix(PAPER, REI, x / (float) Math.max(1, barW)), 1f);
				else
					SkillTreeArt.dot(g, left + x, barY + row, INK, 0.6f);
			}
		}
		for (int row = 0; row < 2; row++) {
			SkillTreeArt.dot(g, left - 1, barY + row, SILVER, 0.8f);
			SkillTreeArt.dot(g, left + barW, barY + row, SILVER, 0.8f);
		}
		// The marker on the fill boundary.
		if (fill > 0 && fill < barW) {
			SkillTreeArt.dot(g, left + fill, barY - 2, ACCENT, 1f);
			SkillTreeArt.dot(g, left + fill, barY + 3, ACCENT, 1f);
		}

		// The section rules: a small cross, an accent stroke, then a fading rule out to the lean.
		for (int top : sectionTops(m)) {
			int y = texels(top) + 12;
			int reach = Math.round(edgeX(y)) - left - 10;
			for (int[] d : new int[][]{{0, -1}, {-1, 0}, {1, 0}, {0, 1}, {0, 0}})
				SkillTreeArt.dot(g, left + 1 + d[0], y + d[1], PAPER, 0.95f);
			for (int x = 4; x < reach; x++) {
				if (x < 22) {
					SkillTreeArt.dot(g, left + x, y, ACCENT, 1f);
				} else {
					// Past the 18-texel accent stroke, the rule fades with a 1.2 power out to the
					// lean.
					float fade = (float) Math.pow(1f - (x - 22) / (float) Math.max(1, reach - 22), 1.2);
					SkillTreeArt.dot(g, left + x, y, PAPER, SkillTreeArt.level(0.70f * fade, 5, x, y));
				}
			}
		}

		return image;
	}

	/** The wheel's track: the ring ticked every other degree, and two short marks across it. */
	private NativeImage paintTrack() {
		NativeImage image = new NativeImage(cols, rows, true);
		SkillTreeArt.Plot g = SkillTreeArt.into(image);
		int cx = geo.cx();
		int cy = geo.cy();
		int orbit = geo.orbit();
		SkillTreeArt.ring(g, cx, cy, orbit, TRACK, 0.55f,
				angle -> (int) Math.floor(((angle / (Math.PI * 2)) % 1 + 1) % 1 * 360) % 2 == 0,
				1f);
		// Two marks across the ring, at 101.25 and 258.75 degrees.
		for (double angle : new double[]{Math.toRadians(101.25), Math.toRadians(258.75)}) {
			for (int r = orbit - 4; r <= orbit + 4; r++)
				SkillTreeArt.dot(g, (int) Math.round(cx + r * Math.sin(angle)),
						(int) Math.round(cy - r * Math.cos(angle)), TRACK, 0.90f);
		}
		return image;
	}

	/** 0 absent, 1 a small ring, 2 the halo, 3 everything - the orbs pop in one after another in ring order. */
	private int orbShown(Orb orb, float t) {
		if (MenuGround.still() || phase != Phase.ARRIVE) return 3;
		// The pop order is the ring order: the orb at the top appears first and the others follow
		// clockwise, 0.05 s apart.
		int order = geo.ring().indexOf(orb);
		float since = t - phaseAt - ORBS_AT - order * STAGGER;
		if (since < 0) return 0;
		// Each stage lasts 0.045 s. An orb goes from ring to halo to full 0.09 s after it first
		// appears.
		return Math.min(3, 1 + (int) Math.floor(since / POP_STEP));
	}

	/** The orb whose refused raise shows the Soulweaver tip, and when it was refused. */
	private int tipOrb = -1;
	private float tipAt = -10f;
	private static final float TIP_SECONDS = 2.6f;

	private void drawOrbs(GuiGraphicsExtractor g, MenuMetrics m, float t, boolean still) {
		int t1 = m.t1();
		// The pulse cycles through four brightnesses, each held for 0.18 s.
		float pulse = still ? 1f : new float[]{0.55f, 0.8f, 1f, 0.8f}[(int) Math.floor(t / 0.18f) % 4];
		SkillTreeArt.Plot screen = (sx, sy, w, h, rgb) ->
				g.fill(sx * t1, sy * t1, (sx + w) * t1, (sy + h) * t1, rgb);

		for (Orb orb : geo.orbs()) {
			int shown = orbShown(orb, t);
			if (shown == 0) continue;
			if (shown == 1) {
				SkillTreeArt.ring(screen, orb.cx(), orb.cy(), 4f, PAPER, 1f, null, 3f);
				continue;
			}
			View view = view(orb.stat());
			boolean open = orb.stat().active() && !view.capped();
			// Only a stat that can be raised right now pulses.
			boolean raisable = open && converts()
					&& refusal(orb.stat()) == null;
			int[] tint = orb.stat().active() ? ACTIVE_TINT : PASSIVE_TINT;

			int x = (orb.cx() - 26) * t1;
			int y = (orb.cy() - 26) * t1;
			int[] glow = raisable ? SkillTreeArt.lighten(ACTIVE_TINT, 0.35f) : tint;
			MenuTextures.Tex halo = frame.textures.get("halo_" + orb.diamond() + "_" + rgb(glow),
					"", () -> SkillTreeArt.halo(orb.diamond(), glow));
			MenuTextures.draw(g, halo, x, y, t1, raisable ? MenuPaint.white(pulse) : -1);
			if (shown == 2) continue;

			// The orb's rim shows how full the stat is, in 32 steps.
			int steps = view.meter() == null ? 32 : Math.round(MenuPaint.clamp01(view.meter()) * 32);
			MenuTextures.Tex sprite = frame.textures.get("orb_" + orb.stat().id(), steps,
					() -> paintOrb(orb.diamond(), tint, data.icons.get(orb.stat().icon()), steps));
			MenuTextures.draw(g, sprite, x, y, t1, -1);

			// The badge: a plus when raisable, a muted plus when only a Soulweaver could raise it,
			// and a check at the cap.
			int bx = orb.cx() + (orb.diamond() ? 8 : 10) - 5;
			int by = orb.cy() + (orb.diamond() ? 8 : 10) - 5;
			if (raisable) {
				MenuTextures.Tex badge = frame.textures.get("badge_plus", "",
						() -> paintBadge(true, false));
				MenuTextures.draw(g, badge, bx * t1, by * t1, t1, -1);
			} else if (open && !converts()) {
				MenuTextures.Tex badge = frame.textures.get("badge_plus_muted", "",
						() -> paintBadge(true, true));
				MenuTextures.draw(g, badge, bx * t1, by * t1, t1, -1);
			} else if (view.capped() && orb.stat().active()) {
				MenuTextures.Tex badge = frame.textures.get("badge_check", "",
						() -> paintBadge(false, false));
				MenuTextures.draw(g, badge, bx * t1, by * t1, t1, -1);
			}
		}
	}

	private static String rgb(int[] c) {
		return c[0] + "_" + c[1] + "_" + c[2];
	}

	/** One orb face: an edge, a rim lit clockwise for {@code steps} of 32, and a dithered face under the icon. */
	private static NativeImage paintOrb(boolean diamond, int[] tint, String[] icon, int steps) {
		NativeImage image = new NativeImage(SPRITE, SPRITE, true);
		SkillTreeArt.Plot p = SkillTreeArt.into(image);
		int[] rim = SkillTreeArt.lighten(tint, 0.5f);
		int[] rimEmpty = {44, 49, 60};
		int[] rimEmptyInner = {30, 34, 43};
		// The face's three shades, darkest first.
		int[][] face = {SkillTreeArt.darken(tint, 0.58f), SkillTreeArt.darken(tint, 0.72f),
				SkillTreeArt.darken(tint, 0.84f)};
		float c = 26.0f;
		for (int y = 0; y < SPRITE; y++) {
			for (int x = 0; x < SPRITE; x++) {
				float dx = x + 0.5f - c;
				float dy = y + 0.5f - c;
				float d = SkillTreeArt.metric(diamond, dx, dy);
				if (d > 13) continue;
				if (d > 12) {
					SkillTreeArt.dot(p, x, y, EDGE, 1f);
				} else if (d > 10) {
					// A rim texel is lit when its clockwise turn from the top is within steps /
					// 32. At 16 steps, the right half is lit.
					boolean point = turnOf(dx, dy) * 32.0f < steps;
					boolean outer = d > 11;
					SkillTreeArt.dot(p, x, y, point ? (outer ? rim : tint)
							: (outer ? rimEmpty : rimEmptyInner), 1f);
				} else {
					// The face shades along the diagonal, dithered between steps.
					float t = MenuPaint.clamp01((dx + dy) / 29.9f + 0.5f) * 2;
					int low = Math.min(1, (int) Math.floor(t));
					int index = low + (t - low > SkillTreeArt.threshold(x, y) ? 1 : 0);
					int[] fill = face[Math.min(2, index)];
					// A glow toward the rim.
					float car = MenuPaint.clamp01((d - 5) / 5) * 0.60f;
					if (car > SkillTreeArt.threshold(x * 3 + 1, y * 5 + 2))
						fill = SkillTreeArt.mix(fill, tint, 0.55f);
					SkillTreeArt.dot(p, x, y, fill, 1f);
				}
			}
		}

		// The icon sits dead centre.
		SkillTreeArt.icon(p, icon, (int) c - 8, (int) c - 8, PAPER, 1f);
		return image;
	}

	private static float turnOf(double dx, double dy) {
		double clockwise = Math.atan2(dx, -dy) / (Math.PI * 2);
		return (float) ((clockwise % 1 + 1) % 1);
	}

	/** A round badge with a plus or a check. */
	private static NativeImage paintBadge(boolean plus, boolean muted) {
		NativeImage image = new NativeImage(10, 10, true);
		SkillTreeArt.Plot p = SkillTreeArt.into(image);
		int[] rim = muted ? SILVER : plus ? SkillTreeArt.lighten(ACCENT, 0.45f)
				: SkillTreeArt.lighten(REI, 0.40f);
		int[] face = plus && !muted ? ACCENT : INK;
		for (int y = -5; y < 5; y++) {
			for (int x = -5; x < 5; x++) {
				double d = Math.hypot(x + 0.5, y + 0.5);
				if (d > 5) continue;
				SkillTreeArt.dot(p, x + 5, y + 5, d > 4 ? rim : face, 1f);
			}
		}
		String[] mark = plus
				? new String[]{"..#..", "..#..", "#####", "..#..", "..#.."}
				: new String[]{"....#", "...##", "#.##.", "###..", ".#..."};
		for (int j = 0; j < mark.length; j++)
			for (int i = 0; i < mark[j].length(); i++)
				if (mark[j].charAt(i) == '#') SkillTreeArt.dot(p, 2 + i, 2 + j, PAPER, 1f);
		return image;
	}

	/** The selection: an arc on the track at the orb, a ring around it with marching dashes, and four ticks. */
	private void drawSelection(SkillTreeArt.Plot screen, float t, boolean still) {
		Orb orb = geo.orbs().get(selected);
		if (orbShown(orb, t) < 3) return;
		double centre = Math.toRadians(orb.stat().angle());
		// Two short arcs on the track either side of the selected orb.
		SkillTreeArt.ring(screen, geo.cx(), geo.cy(), geo.orbit(), ACCENT, 1f, angle -> {
			// This is the angular distance between the track point and the orb. Only the bands
			// between 0.30 and 0.52 radians away are lit, giving one arc on each side.
			double d = Math.abs(((angle + Math.PI / 2 - centre) % (Math.PI * 2) + Math.PI * 3) % (Math.PI * 2) - Math.PI);
			return d < 0.52 && d > 0.30;
		}, 1f);
		int turn = still ? 0 : (int) Math.floor(t / 0.11f);
		int breathe = still ? 0 : (int) Math.floor(t / 0.42f) % 2;
		// A refused raise shakes the selection side to side.
		float since = t - shakeAt;
		// A refused raise shakes the selection over 0.24 s, stepping by 2, -2, 1, -1 and 0 texels
		// every 0.05 s.
		int tremor = since < 0.24f ? new int[]{2, -2, 1, -1, 0}[Math.min(4, (int) Math.floor(since / 0.05f))] : 0;
		int cx = orb.cx() + tremor;
		int cy = orb.cy();

		boolean diamond = orb.diamond();
		int r0 = diamond ? 18 : 16;
		// A dithered wash between the orb and the selection ring.
		for (int y = -r0 - 1; y < r0 + 1; y++) {
			for (int x = -r0 - 1; x < r0 + 1; x++) {
				if (SkillTreeArt.metric(diamond, x + 0.5f, y + 0.5f) <= 13) continue;
				if (Math.hypot(x + 0.5, y + 0.5) >= r0) continue;
				if (SkillTreeArt.level(0.30f, 3, x + cx, y + cy) > 0) SkillTreeArt.dot(screen, cx + x, cy + y, PAPER, 1f / 3f);
			}
		}
		SkillTreeArt.ring(screen, cx, cy, r0, PAPER, 0.95f, null, 1f);
		// Four dashes turning around the ring, each with a fainter tail.
		double falling = (turn % 48) * (Math.PI / 24);
		SkillTreeArt.ring(screen, cx, cy, r0 + 3, ACCENT, 1f,
				a -> phase(a, falling, Math.PI / 2) < Math.PI / 3, 1f);
		SkillTreeArt.ring(screen, cx, cy, r0 + 3, SkillTreeArt.lighten(ACCENT, 0.50f), 0.6f,
				a -> { double p = phase(a, falling, Math.PI / 2); return p >= Math.PI / 3 && p < Math.PI / 3 + 0.09; }, 1f);

		int tick = r0 + 7 + breathe;
		for (int[] u : new int[][]{{0, -1}, {1, 0}, {0, 1}, {-1, 0}}) {
			int tx = cx + u[0] * tick - (u[0] > 0 ? 1 : 0);
			int ty = cy + u[1] * tick - (u[1] > 0 ? 1 : 0);
			SkillTreeArt.dot(screen, tx, ty, PAPER, 1f);
			SkillTreeArt.dot(screen, tx - u[1], ty - u[0], PAPER, 0.8f);
			SkillTreeArt.dot(screen, tx + u[1], ty + u[0], PAPER, 0.8f);
			SkillTreeArt.dot(screen, tx - u[0], ty - u[1], PAPER, 0.8f);
		}
	}

	private static double phase(double angle, double by, double unit) {
		return ((angle - by) % unit + unit) % unit;
	}

	private void drawBursts(SkillTreeArt.Plot screen, float t) {
		// Finished bursts are dropped before drawing, so the list never grows past the bursts
		// still playing.
		bursts.removeIf(b -> t - b.start() >= BURST_SECONDS);
		for (Burst b : bursts) {
			float time = t - b.start();
			float p = time / BURST_SECONDS;
			// The growth is stepped into sevenths for a pixel look. A fresh burst grows from 15 to
			// 29 texels, and a small one to 23.
			float step = (float) Math.floor(p * 7) / 7;
			SkillTreeArt.ring(screen, b.x(), b.y(), 15 + step * (b.small() ? 8 : 14),
					SkillTreeArt.lighten(ACTIVE_TINT, 0.5f), 1f - step, null, b.small() ? 1f : 2f);
			// A brief light wash inside the orb on a fresh burst.
			if (p < 0.20f && !b.small()) {
				float wash = 1f - p / 0.20f;
				for (int y = -17; y < 17; y++) {
					for (int x = -17; x < 17; x++) {
						if (SkillTreeArt.metric(b.diamond(), x + 0.5f, y + 0.5f) > 12) continue;
						float a = SkillTreeArt.level(wash, 3, x, y);
						if (a > 0) SkillTreeArt.dot(screen, b.x() + x, b.y() + y, PAPER, a);
					}
				}
			}
		}
	}

	/** The texel rows a line of text inks at the given pixel height. */
	private int inkedRows(MenuMetrics m, int px) {
		// A line drawn at px pixels is taken to ink about three quarters of its height. For
		// example, 16 pixels at a texel of 2 gives 6 rows.
		return (int) Math.ceil(0.75f * px / m.t1());
	}

	/** The readout's rows in texels: {kicker shown, kicker, name, meter, low line, bottom}. */
	private int[] readoutRows(MenuMetrics m) {
		int top = geo.readoutTop();
		// The kicker line shows only when the small text size is smaller than the standard one.
		boolean kicker = m.t3() < m.t2();
		int kickerY = top + 5;
		int nameY = kicker ? Math.max(top + 10, kickerY + inkedRows(m, 16 * m.t3()) + 1) : top + 5;
		int meterY = Math.max(top + (kicker ? 23 : 17),
				Math.max(nameY + inkedRows(m, 16 * m.t2()) + 2, top + 5 + (int) Math.ceil(12.8f * m.t1() / m.t1()) + 1));
		int lowY = meterY + 5;
		int lowH = Math.max(14 * m.t2(), 16 * m.t3());
		int bottom = lowY + (int) Math.ceil((float) lowH / m.t1()) + 3;
		return new int[]{kicker ? 1 : 0, kickerY, nameY, meterY, lowY, bottom};
	}

	/** The readout's ground, icon and meter. */
	private void drawReadoutArt(GuiGraphicsExtractor g, MenuMetrics m) {
		int[] r = readoutRows(m);
		this.readoutBottom = r[5];
		Orb orb = geo.orbs().get(selected);
		View view = view(orb.stat());
		int steps = view.meter() == null ? -1 : Math.round(MenuPaint.clamp01(view.meter()) * 200);
		MenuTextures.Tex panel = frame.textures.get("readout",
				m.key() + "|" + orb.stat().id() + "|"
						+ steps,
				() -> paintReadout(r, orb.stat(), view));
		MenuTextures.draw(g, panel, 0, 0, m.t1(), -1);
	}

	private NativeImage paintReadout(int[] r, StatSheetData.Stat stat, View view) {
		NativeImage image = new NativeImage(cols, rows, true);
		SkillTreeArt.Plot g = SkillTreeArt.into(image);
		int left = geo.readoutLeft();
		int right = geo.readoutRight();
		int top = geo.readoutTop();
		int w = right - left;
		int h = r[5] - top;
		// A dark dithered card whose ends fade out, with a faint top line.
		for (int y = 0; y < h; y++) {
			for (int x = -12; x < w + 16; x++) {
				float side = x < 0 ? 1f + x / 12f : x > w ? 1f - (x - w) / 16f : 1f;
				float a = SkillTreeArt.level(0.84f * MenuPaint.clamp01(side), 6, x + left, y + top);
				SkillTreeArt.dot(g, left + x, top + y, new int[]{10, 12, 17}, a);
				if (y == 0)
					SkillTreeArt.dot(g, left + x, top, new int[]{221, 228, 238},
							SkillTreeArt.level(0.30f * MenuPaint.clamp01(side)
									* (1f - MenuPaint.clamp01((float) x / (w + 16))), 4, x, 0));
			}
		}

		// The stat's icon.
		SkillTreeArt.icon(g, data.icons.get(stat.icon()), left + 8, top + 7, PAPER, 1f);
		// The meter; a dotted line when the stat has none.
		int x0 = left + 32;
		int x1 = right - 10;
		int y = r[3];
		int width = x1 - x0;
		if (view.meter() == null) {
			for (int x = 0; x < width; x += 2) SkillTreeArt.dot(g, x0 + x, y + 1, SILVER, 0.35f);
			return image;
		}
		int fill = Math.round(width * MenuPaint.clamp01(view.meter()));
		// A tick every tenth of the empty part.
		int tickEvery = Math.max(1, Math.round(width / 10f));
		for (int x = 0; x < width; x++) {
			boolean tick = x % tickEvery == 0;
			for (int row = 0; row < 3; row++) {
				if (x < fill)
					SkillTreeArt.dot(g, x0 + x, y + row,
							row == 0 ? PAPER : SkillTreeArt.mix(PAPER, REI, 0.35f + (x / (float) width) * 0.50f), 1f);
				else if (tick && row == 1)
					SkillTreeArt.dot(g, x0 + x, y + row, SILVER, 0.50f);
				else
					SkillTreeArt.dot(g, x0 + x, y + row, new int[]{30, 34, 44}, 0.90f);
			}
		}
		// A small mark above the meter at the soft cap, for the stats that have one.
		Float soft = softMark(stat);
		if (soft != null) {
			int sx = x0 + Math.round(width * soft);
			for (int row = 1; row <= 2; row++)
				SkillTreeArt.dot(g, sx, y - row,
						SkillTreeArt.lighten(SILVER, 0.3f), row == 1 ? 0.95f : 0.60f);
		}
		if (fill > 0 && fill < width) {
			// The marker on the fill boundary.
			SkillTreeArt.dot(g, x0 + fill, y - 1, ACCENT, 1f);
			SkillTreeArt.dot(g, x0 + fill, y + 3, ACCENT, 1f);
		}
		return image;
	}

	/** Where a stat's soft cap sits on its meter, or null for the stats without one. */
	private static @Nullable Float softMark(StatSheetData.Stat stat) {
		StatCaps.Capped capped = StatCaps.Capped.from(stat.id());
		if (capped == null || !capped.hasSoftCap()) return null;
		double base = capped == StatCaps.Capped.REIRYOKU ? BleachStatService.BASE_REIRYOKU : 0;
		// This is the soft cap's place along the meter, measured from the stat's base. For
		// reiryoku the meter starts at BASE_REIRYOKU, not at 0.
		return (float) ((capped.soft() - base) / Math.max(1, capped.hard() - base));
	}

	// #### The writing.

	private void drawText(GuiGraphicsExtractor g, MenuMetrics m, float t) {
		int t1 = m.t1();
		int t2 = m.t2();
		int t3 = m.t3();
		if (phase != Phase.ARRIVE || MenuGround.still() || t > HEADER_AT) {
			int cx = Math.round(cols / 2f);
			int crestTop = texels(CREST_TOP * m.height());
			MenuType.drawCentred(g, font, title.getString(), cx * t1, (crestTop + 5) * t1, t2, 3f, BRIGHT);

			List<PageSpot> spots = pages(m);
			if (!spots.isEmpty()) {
				PageSpot first = spots.get(0);
				PageSpot last = spots.get(spots.size() - 1);
				String z = Component.translatable("key.bleachcraft.menu.z").getString();
				String c = Component.translatable("key.bleachcraft.menu.c").getString();
				int zw = MenuFrame.capWidth(font, m, z, null);
				// The page keys, left of the first page and right of the last.
				inkCap(g, m, z, first.x() * t1 - zw - 16 * t1, first.y() * t1);
				inkCap(g, m, c, last.x() * t1 + 16 * t1, last.y() * t1);
			}

			// The souls figure, right-aligned on the plate.
			int[] plate = plate(m);
			float numberRight = PLATE_RIGHT * m.width();
			StatSheetSoulsPlate.Fit soulsFit = StatSheetSoulsPlate.fit(
					sheet.souls(), new int[]{t1, t2}, numberRight - (plate[0] + PLATE_NUMBER_AT) * t1,
					(text, texel) -> MenuType.width(font, text, texel, 1f));
			MenuType.drawRight(g, font, soulsFit.text(), numberRight, plate[2] * t1 - 8 * soulsFit.texel(), soulsFit.texel(), 1f, BRIGHT);
		}

		drawWingText(g, m);
		drawWheelText(g, m, t);
		drawReadoutText(g, m);
	}

	private void inkCap(GuiGraphicsExtractor g, MenuMetrics m, String name, float x, float centreY) {
		int t2 = m.t2();
		int t3 = m.t3();
		int w = MenuFrame.capWidth(font, m, name, null);
		// A key cap drawn as four filled strokes around the key's name.
		int h = 14 * t2;
		int left = Math.round(x);
		int top = Math.round(centreY - h / 2f);
		int frame = 0xB80A0C11;
		g.fill(left, top, left + w, top + t2, frame);
		g.fill(left, top + h - t2, left + w, top + h, frame);
		g.fill(left, top + t2, left + t2, top + h - t2, frame);
		g.fill(left + w - t2, top + t2, left + w, top + h - t2, frame);
		MenuType.drawCentred(g, font, name, left + w / 2f, Math.round(centreY - (16 * t3) / 2f), t3, 1f, INK_ON_PAPER);
	}

	/** Draws a line at the first size that fits before the lean, or at the last size. */
	private void fitLine(GuiGraphicsExtractor g, MenuMetrics m, String text, float x, float y,
						 int[][] sizes, int colour) {
		// The room is the width before the lean, four texels below the line's top and 12 texels
		// short of the edge.
		float room = (edgeX(texels(y) + 4) - 12f) * m.t1() - x;
		int[] pick = sizes[sizes.length - 1];
		for (int[] size : sizes) {
			if (MenuType.width(font, text, size[0], size[1]) <= room) { pick = size; break; }
		}
		MenuType.draw(g, font, text, Math.round(x), Math.round(y), pick[0], pick[1], colour);
	}

	/** The wing's text: name and clan, race line, level, the next level's price, and the sections. */
	private void drawWingText(GuiGraphicsExtractor g, MenuMetrics m) {
		int t1 = m.t1();
		int t2 = m.t2();
		int t3 = m.t3();
		float left = geo.wingLeft() * t1;

		fitLine(g, m, sheet.first(), left, at(m, FIRST_Y), new int[][]{{t1, 2}, {t2, 2}}, BRIGHT);
		if (!sheet.clan().isEmpty())
			fitLine(g, m, sheet.clan(), left + t1, at(m, CLAN_Y), new int[][]{{t2, 3}, {t3, 2}}, 0xFFB7BEC9);

		// The race, with the rank when it says something more.
		StatSheetData.Race race = data.races.get(sheet.race());
		String raceLabel = race == null ? sheet.race() : race.label();
		// The rank is added only when it is not empty and not just the race's name again.
		String line = sheet.rank().isEmpty() || sheet.rank().equalsIgnoreCase(raceLabel)
				? raceLabel : raceLabel + " / " + sheet.rank();
		fitLine(g, m, line, left + 22 * t1, at(m, LINE_Y), new int[][]{{t2, 1}, {t3, 1}}, BRIGHT);
		// The level: word and number share one size, dropping together when they do not fit.
		int levelY = at(m, LEVEL_Y);
		String levelWord = "Level ";
		String levelNumber = String.valueOf(sheet.level());
		float levelRoom = (edgeX(texels(levelY) + 4) - 12f) * t1 - left;
		int levelTexel = MenuType.width(font, levelWord, t2, 1f) + t2
				+ MenuType.width(font, levelNumber, t2, 1f) <= levelRoom ? t2 : t3;
		float levelTop = levelY + (16 * t2 - 16 * levelTexel) / 2f;
		MenuType.draw(g, font, levelWord, left, levelTop, levelTexel, 1f, 0xFFB7BEC9);
		MenuType.draw(g, font, levelNumber, left + MenuType.width(font, levelWord, levelTexel, 1f) + levelTexel, levelTop, levelTexel, 1f, BRIGHT);

		// The next level's price under the bar, compacted when it does not fit.
		int barW = xpBarWidth(m) * t1;
		String progress = "Next level: " + SoulsNumbers.format(sheet.levelCost()) + " souls";
		// The compact souls form is used only when the full figure is wider than the bar.
		if (MenuType.width(font, progress, t3, 1f) > barW)
			progress = "Next level: " + StatSheetSoulsPlate.compact(sheet.levelCost()) + " souls";
		MenuType.drawCentred(g, font, progress,
				left + barW / 2f, (texels(XP_Y * m.height()) + 5) * t1, t3, 1f, 0xFFB7BEC9);

		// The sections: labels dim, values bright unless they read as locked.
		List<Section> sections = sheet.sections();
		List<Integer> tops = sectionTops(m);
		// The values start past the widest label.
		float labelW = 0;
		for (Section section : sections)
			for (String[] row : section.rows()) labelW = Math.max(labelW, MenuType.width(font, row[0], t3, 1f));
		// All value columns start at one shared x past the widest label plus 6 texels, rounded up
		// to a whole texel.
		float valueLeft = left + 2 * t1 + (float) Math.ceil((labelW + 6 * t1) / t1) * t1;

		for (int s = 0; s < sections.size(); s++) {
			Section section = sections.get(s);
			int top = tops.get(s);
			MenuType.draw(g, font, section.title(), left, top, t2, 2f, BRIGHT);
			// The row positions restart from this section's top as a screen fraction, so they stay
			// in step with sectionTops.
			float y = top / (float) m.height() + FACTS_TITLE;
			for (String[] row : section.rows()) {
				int rowY = at(m, y);
				// Values reading locked, none, unknown or unassigned, in any case, are drawn dim.
				boolean locked = row[1].matches("(?i)locked|none|unknown|unassigned");
				MenuType.draw(g, font, row[0], left + 2 * t1, rowY + (16 * t2 - 16 * t3) / 2f, t3, 1f, DIM);
				// A value that does not fit before the lean drops to the small size.
				float room = (edgeX(texels(rowY) + 5) - 14f) * t1 - valueLeft;
				int texel = MenuType.width(font, row[1], t2, 1f) > room ? t3 : t2;
				MenuType.draw(g, font, row[1], valueLeft, rowY + (16 * t2 - 16 * texel) / 2f, texel, 1f, locked ? DIM : BRIGHT);
				y += FACTS_PITCH;
			}
		}
	}

	/** The wheel's values beside each orb, the Active/Passive labels, and the floating gain. */
	private void drawWheelText(GuiGraphicsExtractor g, MenuMetrics m, float t) {
		int t1 = m.t1();
		int t2 = m.t2();
		int t3 = m.t3();
		for (Orb orb : geo.orbs()) {
			if (orbShown(orb, t) < 3) continue;

			String value = view(orb.stat()).value();
			float w = MenuType.width(font, value, t2, 1f);
			float h = 16 * t2;
			// The value sits just outside the orb, along its radial direction.
			float reach = 13 + (orb.diamond() ? 6 : 4) + (orb.index() == selected ? 7 : 0);
			float ax = (orb.cx() + orb.dx() * reach) * t1;
			float ay = (orb.cy() + orb.dy() * reach) * t1;
			// The label is anchored by the orb's direction. Right-pointing orbs start at the
			// anchor, left-pointing ones end at it, and the rest centre on it.
			float x = orb.dx() > 0.35f ? ax : orb.dx() < -0.35f ? ax - w : ax - w / 2f;
			float y = orb.dy() > 0.35f ? ay : orb.dy() < -0.35f ? ay - h : ay - h / 2f;
			MenuType.draw(g, font, value, Math.round(x), Math.round(y), t2, 1f,
					orb.index() == selected ? 0xFF2B52F0 : INK_ON_PAPER);
		}

		// The Active and Passive labels beside the track mark at 258.75 degrees.
		double a = Math.toRadians(258.75);
		float sx = (float) (geo.cx() + geo.orbit() * Math.sin(a));
		float sy = (float) (geo.cy() - geo.orbit() * Math.cos(a));
		String active = "Active";
		String passive = "Passive";
		float aw = MenuType.width(font, active, t3, 2f);
		float pw = MenuType.width(font, passive, t3, 2f);
		// Over the live player they are drawn only when they clear the figure.
		float modelRight = geo.modelX() * m.width() + 0.20f * m.height() * geo.modelScale();
		// Over a live figure, the group labels appear only when they clear the figure's right
		// edge. A preview always shows them.
		if ((sx - 6) * t1 - Math.max(aw, pw) > modelRight || !(sheet instanceof LiveSheet)) {
			MenuType.draw(g, font, active, (sx - 6) * t1 - aw, (sy - 3) * t1 - 16 * t3, t3, 2f, GROUP_INK);
			MenuType.draw(g, font, passive, (sx - 6) * t1 - pw, (sy + 3) * t1, t3, 2f, GROUP_INK);
		}

		// The floating gain: the amount just bought, rising from its orb and fading near the end.
		float age = (t - floatAt) / FLOAT_SECONDS;
		if (floatIndex >= 0 && age >= 0 && age < 1) {
			Orb orb = geo.orbs().get(floatIndex);
			String text = "+" + trim(floatCount) + (floatPercent ? "%" : "");
			float w = MenuType.width(font, text, t2, 1f);
			int rise = (int) Math.floor(MenuPaint.easeOut(age) * 8);
			// On the side toward the wheel's centre.
			int side = orb.dx() >= 0 ? -1 : 1;
			float x = (orb.cx() + side * 23) * t1 - (side < 0 ? w : 0);
			float y = (orb.cy() - 13 - 6 - rise) * t1;
			MenuType.draw(g, font, text, Math.round(x), Math.round(y), t2, 1f,
					age > 0.7f ? MenuPaint.fade(0xFF2B52F0, 0.5f) : 0xFF2B52F0);
		}
	}

	private void drawReadoutText(GuiGraphicsExtractor g, MenuMetrics m) {
		int t1 = m.t1();
		int t2 = m.t2();
		int t3 = m.t3();
		int[] r = readoutRows(m);
		Orb orb = geo.orbs().get(selected);
		StatSheetData.Stat stat = orb.stat();
		View view = view(stat);
		int left = geo.readoutLeft();
		float right = (geo.readoutRight() - 10) * t1;

		if (r[0] == 1) {
			MenuType.draw(g, font, stat.active() ? "A level raises this" : "Grows on its own", (left + 32) * t1, r[1] * t1, t3, 2f, 0xFFB7BEC9);
		}
		MenuType.draw(g, font, stat.label(), (left + 32) * t1, r[2] * t1, t2, 2f, BRIGHT);

		// The value, right-aligned, followed by its cap.
		int top = geo.readoutTop();
		float capW = view.cap().isEmpty() ? 0 : MenuType.width(font, view.cap(), t2, 1f);
		if (capW > 0) MenuType.draw(g, font, view.cap(), right - capW, (top + 11) * t1, t2, 1f, 0xFFB7BEC9);
		MenuType.drawRight(g, font, view.value(), right - capW - (capW > 0 ? 3 * t1 : 0), (top + 5) * t1, t1, 1f, BRIGHT);

		// The low line: the action on the right, the derived figures on the left in what room is left.
		int lowY = r[4];
		float centreY = lowY * t1 + 7 * t2;
		String why = refusal(stat);
		float actionLeft;
		if (stat.active() && !view.capped() && !converts()) {
			String text = "Converted by a Soulweaver";
			actionLeft = right - MenuType.width(font, text, t3, 1f);
			MenuType.draw(g, font, text, actionLeft, Math.round(centreY - 8 * t3), t3, 1f, DIM);
		} else if (why == null) {
			String enter = Component.translatable("key.bleachcraft.menu.enter").getString();
			String raiseWord = Component.translatable("bleachcraft.stat_sheet.hint.raise").getString();
			String cost = gainText(stat, sheet.levelGain(stat)) + " for " + SoulsNumbers.format(sheet.levelCost()) + " souls";
			float cursor = right - MenuType.width(font, cost, t3, 1f);
			MenuType.draw(g, font, cost, cursor, Math.round(centreY - 8 * t3), t3, 1f, BRIGHT);
			cursor -= 6 * t2 + MenuType.width(font, raiseWord, t3, 1f);
			MenuType.draw(g, font, raiseWord, cursor, Math.round(centreY - 8 * t3), t3, 1f, BRIGHT);
			cursor -= 3 * t2 + MenuFrame.capWidth(font, m, enter, null);
			MenuChrome.keyCap(g, font, enter, null, cursor, centreY, m, 0xFF);
			actionLeft = cursor;
		} else if (stat.active() && view.capped()) {
			// At the cap the meter already says it.
			actionLeft = right;
		} else {
			String s;
			if (stat.active()) {
				s = "Need " + SoulsNumbers.format(sheet.levelCost()) + " souls";
			} else {
				s = switch (stat.id()) {
					case "speed" -> "Grows with Shunpo";
					case "reikaku" -> "Grows with levels";
					default -> "Not raised by levels";
				};
			}
			String text = s;
			actionLeft = right - MenuType.width(font, text, t3, 1f);
			MenuType.draw(g, font, text, actionLeft, Math.round(centreY - 8 * t3), t3, 1f, DIM);
		}

		float room = actionLeft - 8 * t1 - (left + 32) * t1;
		List<List<Seg>> parts = new ArrayList<>(view.derived());
		while (parts.size() > 1 && partsWidth(parts, t3) > room) parts.remove(parts.size() - 1);
		float x = (left + 32) * t1;
		float y = (lowY + 1) * t1;
		for (List<Seg> part : parts) {
			for (Seg seg : part) {
				MenuType.draw(g, font, seg.text(), x, y, t3, 1f, seg.colour());
				x += MenuType.width(font, seg.text(), t3, 1f);
			}
			x += 6 * t3 + MenuType.width(font, " ", t3, 1f);
		}
	}

	private float partsWidth(List<List<Seg>> parts, int t3) {
		float w = 0;
		for (List<Seg> part : parts) {
			for (Seg seg : part) w += MenuType.width(font, seg.text(), t3, 1f);
			w += 6 * t3 + MenuType.width(font, " ", t3, 1f);
		}
		return w;
	}

	/** The index of the orb whose plus badge is under the cursor, or -1. */
	private int badgeUnder(MenuMetrics m, double guiX, double guiY) {
		// A sheet that converts has no muted badges, so there is no tip to show.
		if (geo == null || converts()) return -1;
		float x = m.real(guiX) / m.t1();
		float y = m.real(guiY) / m.t1();
		for (Orb orb : geo.orbs()) {
			if (!orb.stat().active() || view(orb.stat()).capped()) continue;
			int bx = orb.cx() + (orb.diamond() ? 8 : 10) - 5;
			int by = orb.cy() + (orb.diamond() ? 8 : 10) - 5;
			// The hit box is the 10-texel badge with a two-texel margin all round.
			if (x >= bx - 2 && x <= bx + 12 && y >= by - 2 && y <= by + 12) return orb.index();
		}
		return -1;
	}

	/** The tip saying levels are converted by a Soulweaver, over a hovered badge or the last refused orb. */
	private void drawTip(GuiGraphicsExtractor g, MenuMetrics m, float t, int mouseX, int mouseY) {
		if (phase != Phase.IDLE || geo == null || converts()) return;
		// The hovered badge wins; otherwise the last refusal stays for a while, fading as it ends.
		int index = badgeUnder(m, mouseX, mouseY);
		float alpha = 1f;
		if (index < 0 && tipOrb >= 0 && t - tipAt < TIP_SECONDS) {
			index = tipOrb;
			// A tip from a refusal stays for 2.6 s and fades out over its last 0.35 s.
			alpha = MenuPaint.clamp01((TIP_SECONDS - (t - tipAt)) / 0.35f);
		}
		if (index < 0) return;
		Orb orb = geo.orbs().get(index);

		int t1 = m.t1();
		int t3 = m.t3();
		String text = soulweaverOnly();
		float textW = MenuType.width(font, text, t3, 1f);
		
		int padX = 5 * t1;
		int padY = 3 * t1;
		int w = Math.round(textW) + 2 * padX;
		int h = 16 * t3 + 2 * padY;
		int cx = orb.cx() * t1;
		// The tip is held at least two texels inside both screen edges.
		int left = Math.max(2 * t1, Math.min(m.width() - w - 2 * t1, cx - w / 2));
		// Above the orb, or below when there is no room.
		int top = (orb.cy() - 13 - 6) * t1 - h;
		// The tip goes above the orb, or below it when it would come within two texels of the top.
		if (top < 2 * t1) top = (orb.cy() + 13 + 6) * t1;
		int ink = MenuPaint.fade(0xF006070A, alpha);
		int edge = MenuPaint.fade(0xFFB7BEC9, alpha);
		int rule = MenuPaint.fade(0xFF000000 | REI[0] << 16 | REI[1] << 8 | REI[2], alpha);
		g.fill(left, top, left + w, top + h, ink);
		g.fill(left, top, left + t1, top + h, edge);
		g.fill(left, top + h, left + w, top + h + t1, rule);
		// A small stepped notch pointing at the orb.
		int notchX = Math.max(left + 3 * t1, Math.min(left + w - 4 * t1, cx));
		// The notch points up when the tip is below the orb, and down otherwise.
		boolean below = top > orb.cy() * t1;
		for (int step = 0; step < 3; step++) {
			int y = below ? top - (step + 1) * t1 : top + h + t1 + step * t1;
			int half = (2 - step) * t1;
			g.fill(notchX - half, y, notchX + half + t1, y + t1, below ? ink : rule);
		}
		MenuType.draw(g, font, text, left + padX, top + padY, t3, 1f, MenuPaint.fade(BRIGHT, alpha));
	}

	// #### The footer.

	private void drawFooter(GuiGraphicsExtractor g, MenuMetrics m, float t) {
		// A notice shows for 2.6 s after it is flashed. Selecting another stat hides it at once.
		String notice = (t - this.noticeAt) < NOTICE_SECONDS ? this.notice : "";

		List<MenuFrame.Hint> hints = new ArrayList<>();
		hints.add(MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"));
		hints.add(MenuFrame.Hint.keys("key.bleachcraft.menu.z", "key.bleachcraft.menu.c", "bleachcraft.menu.hint.page"));
		hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.enter", "bleachcraft.stat_sheet.hint.raise"));
		hints.add(MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.back"));
		frame.drawFooter(g, font, m, notice, hints, 1f);
	}

	// #### The sheet's data.

	private interface Sheet {
		String race();
		String first();
		String clan();
		String rank();
		int level();
		long souls();

		default long levelCost() {
			return SoulsCurve.levelCost(level());
		}

		/** The XP bar's fill: the souls carried, up to the next level's cost. */
		default int barFill() {
			// The bar's fill is the souls carried, stopped at the level's cost. For example, 1,500
			// souls against a 1,000 cost fills the bar completely.
			return (int) Math.min(souls(), barMax());
		}
		
		default int barMax() {
			// The cost is squeezed into an int between 1 and Integer.MAX_VALUE. A huge cost cannot
			// overflow the cast, and a zero cost cannot make the bar divide by zero.
			return (int) Math.max(1, Math.min(Integer.MAX_VALUE, levelCost()));
		}

		// Pays for one level on the stat.
		void buyLevel(StatSheetData.Stat stat);

		/** What one level adds to this stat. */
		default double levelGain(StatSheetData.Stat stat) {
			StatCaps.Capped cap = StatCaps.Capped.from(stat.id());
			return cap == null ? 0 : cap.step();
		}
		
		View view(StatSheetData.Stat stat);
		List<Section> sections();
	}

	/** One run of text in a derived-stat breakdown, in its own colour. */
	private record Seg(String text, int colour) {}

	private static List<Seg> seg(Object... pairs) {
		List<Seg> out = new ArrayList<>();
		// Text and colour are read in pairs. A trailing odd value is ignored, and each colour must
		// be an Integer or the cast fails.
		for (int i = 0; i + 1 < pairs.length; i += 2)
			out.add(new Seg(String.valueOf(pairs[i]), (int) pairs[i + 1]));
		return out;
	}

	/** A gear line, in its own colour. */
	private static List<Seg> gearSeg(String text) {
		return seg(text, 0xFFB9C6F2);
	}

	private static String trim(double value) {
		// The value is rounded to two places and trailing zeros are cut. For example, 3.0 gives
		// "3", 2.50 gives "2.5" and 0.125 gives "0.13".
		double rounded = Math.round(value * 100.0) / 100.0;
		if (rounded == Math.floor(rounded)) return String.valueOf((long) rounded);
		String text = String.format(java.util.Locale.ROOT, "%.2f", rounded);
		return text.replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	/** The local player's own sheet. */
	private final class LiveSheet implements Sheet {
		// Souls spent on levels the synced figure does not show yet; reset when the synced souls or level change.
		private long pendingSouls;

		private BleachcraftModVariables.PlayerVariables vars() {
			return BleachcraftModVariables.get(minecraft.player);
		}

		@Override
		public String race() {
			// The order matters: a race naming both arrancar and hollow counts as arrancar.
			// Anything unmatched, including an empty race, counts as human.
			String r = normalize(vars().Race);
			if (r.contains("quincy")) return "quincy";
			if (r.contains("arrancar")) return "arrancar";
			if (r.contains("hollow")) return "hollow";
			if (r.contains("vizard")) return "vizard";
			if (r.contains("shinigami") || r.contains("soul reaper")) return "shinigami";
			return "human";
		}

		@Override public String first() {
			CharacterNameRules.Validation name = CharacterNameRules.validate(vars().CharacterName);
			return name.isValid() ? name.getValue() : minecraft.player.getName().getString();
		}
		@Override public String clan() { return display(vars().Clan, ""); }
		@Override public String rank() { return RankData.displayName(display(vars().Rank, "")); }
		@Override public int level() { return (int) vars().Level; }

		/** The synced souls and level the pending deduction was made against. */
		private long seenSouls = Long.MIN_VALUE;
		private double seenLevel = Double.NaN;

		@Override
		public long souls() {
			long synced = vars().CarriedSouls;
			// The pending deduction is dropped as soon as the synced souls or level move. Either
			// change means the server has answered a level-up, so the synced figure already
			// includes what was spent.
			if (synced != this.seenSouls || vars().Level != this.seenLevel) {
				this.seenSouls = synced;
				this.seenLevel = vars().Level;
				this.pendingSouls = 0L;
			}
			// The figure shown never goes below zero, even while several purchases are still
			// unconfirmed and their costs add up past the synced souls.
			return Math.max(0L, synced - this.pendingSouls);
		}

		@Override
		public void buyLevel(StatSheetData.Stat stat) {
			long cost = levelCost();
			// Refreshes the pending deduction before adding to it.
			souls();
			this.pendingSouls += cost;
			
			// The gain itself is applied on the server. This side only keeps the spent souls
			// pending until the synced variables catch up.
			ClientPacketDistributor.sendToServer(new SoulsLevelUpPayload(stat.id()), new CustomPacketPayload[0]);
		}

		@Override
		public double levelGain(StatSheetData.Stat stat) {
			BleachStatService.Stat which = BleachStatService.Stat.from(stat.id());
			return which == null ? 0 : BleachStatService.levelGain(minecraft.player, vars(), which);
		}

		@Override
		public View view(StatSheetData.Stat stat) {
			LocalPlayer player = minecraft.player;
			BleachcraftModVariables.PlayerVariables v = vars();
			
			return switch (stat.id()) {
				case "reiryoku" -> {
					double base = BleachStatService.BASE_REIRYOKU;
					double cap = BleachStatService.MAX_BASE_REIRYOKU + BleachStatService.getExternalReiryokuBonus(v);
					double eff = GearStatBonusService.getEffectiveMaxReiryoku(player, v);
					// The gear bonus is the effective maximum minus the allocated maximum. It is
					// listed only when positive.
					int gear = (int) Math.round(eff - v.MaxReiryoku);
					List<List<Seg>> derived = new ArrayList<>();
					derived.add(seg("Raised ", DIM, Math.round(v.MaxReiryoku - base), BRIGHT, " of " + Math.round(cap - base), DIM));
					if (gear > 0) derived.add(gearSeg("Gear +" + gear));
					yield new View(String.valueOf(Math.round(eff)), "/ " + Math.round(cap),
							(float) ((v.MaxReiryoku - base) / Math.max(1.0, cap - base)), levelGain(stat) <= 0, (int) Math.floor(cap - v.MaxReiryoku), derived);
				}
				case "defense" -> {
					double cap = BleachStatService.MAX_DEFENSE_ALLOCATION;
					double eff = RaceDefense.getEffectiveDefensePct(player, v);
					int race = (int) Math.round(RaceDefense.getRaceDefenseBonusPct(v));
					int gear = (int) Math.round(GearStatBonusService.getEffectiveDefenseBonusPct(player, v));
					List<List<Seg>> derived = new ArrayList<>();
					derived.add(seg("Raised ", DIM, Math.round(v.Defense), BRIGHT, " of " + Math.round(cap), DIM));
					if (race > 0) derived.add(seg("Race +" + race + "%", DIM));
					if (gear > 0) derived.add(gearSeg("Gear +" + gear + "%"));
					yield new View(Math.round(eff) + "%", "/ " + Math.round(cap) + "%",
							(float) (v.Defense / cap), levelGain(stat) <= 0, (int) Math.floor(cap - v.Defense), derived);
				}
				case "zanjutsu", "kido" -> {
					boolean kido = stat.id().equals("kido");
					double alloc = kido ? v.Kido : v.Zanjutsu;
					double cap = kido ? BleachStatService.maxKido(v) : BleachStatService.maxZanjutsu(v);
					double eff = kido ? GearStatBonusService.getEffectiveKido(player, v) : GearStatBonusService.getEffectiveZanjutsu(player, v);
					double derivedStat = kido ? GearStatBonusService.getEffectiveKidoStat(player, v) : GearStatBonusService.getEffectiveKendoStat(player, v);
					int gear = (int) Math.round(eff - alloc);
					List<List<Seg>> derived = new ArrayList<>();
					derived.add(seg(kido ? "Kido Stat " : "Kendo Stat ", DIM, Math.round(derivedStat), BRIGHT));
					if (gear > 0) derived.add(gearSeg("Gear +" + gear));
					yield new View(String.valueOf(Math.round(eff)), "/ " + Math.round(cap),
							(float) (alloc / Math.max(1.0, cap)), levelGain(stat) <= 0, (int) Math.floor(cap - alloc), derived);
				}
				case "speed" -> {
					// The cap is 20 plus the clan's flat speed bonus.
					double cap = 20.0 + Math.max(0, ClanSystem.getClanFlatSpeed(v.Clan));
					double base = v.Speed;
					double eff = GearStatBonusService.getEffectiveSpeed(player, v);
					double shunpo = (GearStatBonusService.getEffectiveShunpoSpeedMultiplier(player, v) - 1.0) * 100.0;
					List<List<Seg>> derived = new ArrayList<>();
					derived.add(seg("Shunpo ", DIM, "+" + trim(Math.round(shunpo * 10) / 10.0) + "%", BRIGHT));
					// Each Shunpo adds a quarter point.
					if (base < cap) {
						// Each Shunpo adds a quarter point. For example, at 3.5 speed, 2 more
						// reach 4. A whole number needs 4.
						int toNext = (int) Math.round((Math.floor(base) + 1 - base) / 0.25);
						if (toNext > 0) derived.add(seg(toNext + " Shunpo to the next point", DIM));
					}
					yield new View(trim(eff), "/ " + Math.round(cap), (float) (base / Math.max(1.0, cap)), base >= cap, 0, derived);
				}
				case "reikaku" -> {
					double cap = 50.0;
					yield new View(String.valueOf((int) v.Reikaku), "/ " + Math.round(cap),
							(float) (v.Reikaku / cap), v.Reikaku >= cap, 0, List.of(seg("A point with every level", DIM)));
				}
				default -> new View(String.valueOf((int) v.SpiritualPressure), "", null, false, 0,
						List.of(seg("Set by the game", DIM)));
			};
		}

		@Override
		public List<Section> sections() {
			LocalPlayer player = minecraft.player;
			BleachcraftModVariables.PlayerVariables v = vars();
			int race = (int) Math.round(RaceDefense.getRaceDefenseBonusPct(v));
			
			return switch (race()) {
				case "shinigami" -> {
					List<Section> out = new ArrayList<>();
					out.add(new Section("Zanpakuto", List.of(
							new String[]{"Spirit", power(v.CurrentShikai)},
							new String[]{"Bankai", v.ModeUnlocked ? "Unlocked" : "Locked"})));
					// The Inner Hollow section shows only once the Vizard path is unlocked.
					if (v.VizardUnlocked) {
						out.add(new Section("Inner Hollow", List.of(
								new String[]{"Vizard", vizardTierName(v) + " "
										+ Math.clamp(Math.round(v.VizardMastery), 0, 100) + "%"},
								new String[]{"Mask", vizardPanelVariant(v)})));
					}
					yield out;
				}
				case "vizard" -> List.of(
						new Section("Zanpakuto", List.of(
								new String[]{"Spirit", power(v.CurrentShikai)},
								new String[]{"Release", releaseState(player, v)})),
						new Section("Inner Hollow", List.of(
								new String[]{"Vizard", vizardRaceTier(v)},
								new String[]{"Mask", vizardRaceMask(v)})));
				case "hollow" -> List.of(new Section("Evolution", List.of(
						new String[]{"Stage", hollowStage(v)},
						new String[]{"Hierro", "+" + race + "%"})));
				case "arrancar" -> List.of(new Section("Resurreccion", List.of(
						new String[]{"Spirit", power(v.CurrentResurreccion)},
						new String[]{"Release", v.Resurreccion ? "Resurreccion" : "Locked"},
						new String[]{"Hierro", "+" + race + "%"},
						new String[]{"Mask", "Unknown"})));
				case "quincy" -> List.of(new Section("Quincy Arts", List.of(
						new String[]{"Schrift", schrift(v.CurrentSchrift)},
						new String[]{"Vollstandig", v.Vollstandig || v.Schrift ? "Unlocked" : "Locked"},
						new String[]{"Blut Vene", "+" + race + "%"})));
				default -> List.of(new Section("Awakening", List.<String[]>of(
						new String[]{"Power", "None"})));
			};
		}
	}

	/** A sheet built from the sample data for a race, for previews. It carries no souls and buys nothing. */
	private static final class PreviewSheet implements Sheet {
		private final StatSheetData data;
		private final String race;
		private final StatSheetData.Sample sample;
		private final Map<String, Double> alloc;

		PreviewSheet(StatSheetData data, String race) {
			this.data = data;
			// A race with no sample falls back to the shinigami sample.
			this.race = data.samples.containsKey(race) ? race : "shinigami";
			this.sample = data.samples.get(this.race);
			this.alloc = new HashMap<>(sample.alloc());
		}

		@Override public String race() {
			return race;
		}

		@Override public String first() {
			return sample.name();
		}
		@Override public String clan() { return sample.clan(); }
		@Override public String rank() { return RankData.displayName(sample.rank()); }
		@Override public int level() { return sample.level(); }

		@Override public long souls() { return 0; }
		@Override public void buyLevel(StatSheetData.Stat stat) {}

		private double alloc(String id) {
			return alloc.getOrDefault(id, 0.0);
		}

		private int gear(String id) {
			return (int) Math.round(sample.gear().getOrDefault(id, 0.0));
		}

		@Override
		public View view(StatSheetData.Stat stat) {
			return switch (stat.id()) {
				case "reiryoku" -> {
					double base = BleachStatService.BASE_REIRYOKU;
					double cap = BleachStatService.MAX_BASE_REIRYOKU;
					double a = alloc("reiryoku");
					int gear = gear("reiryoku");
					List<List<Seg>> derived = new ArrayList<>();
					derived.add(seg("Raised ", DIM, Math.round(a - base), BRIGHT, " of " + Math.round(cap - base), DIM));
					if (gear > 0) derived.add(gearSeg("Gear +" + gear));
					// The value shown adds the gear bonus but never goes past the cap, while the
					// meter shows only the allocation.
					yield new View(String.valueOf(Math.round(Math.min(a + gear, cap))), "/ " + Math.round(cap),
							(float) ((a - base) / (cap - base)), a >= cap, (int) Math.floor(cap - a), derived);
				}
				case "defense" -> {
					double cap = BleachStatService.MAX_DEFENSE_ALLOCATION;
					double a = alloc("defense");
					int race = (int) Math.round(sample.racePct());
					int gear = gear("defense");
					List<List<Seg>> derived = new ArrayList<>();
					derived.add(seg("Raised ", DIM, Math.round(a), BRIGHT, " of " + Math.round(cap), DIM));
					if (race > 0) derived.add(seg("Race +" + race + "%", DIM));
					if (gear > 0) derived.add(gearSeg("Gear +" + gear + "%"));
					yield new View(Math.round(Math.min(a + race + gear, cap)) + "%", "/ " + Math.round(cap) + "%",
							(float) (a / cap), a >= cap, (int) Math.floor(cap - a), derived);
				}
				case "zanjutsu", "kido" -> {
					boolean kido = stat.id().equals("kido");
					double cap = kido ? BleachStatService.MAX_KIDO_ALLOCATION
							: BleachStatService.MAX_ZANJUTSU_ALLOCATION;
					double a = alloc(stat.id());
					int gear = gear(stat.id());
					long eff = Math.round(a + gear);
					List<List<Seg>> derived = new ArrayList<>();
					// The preview's derived stat is five times the effective allocation.
					derived.add(seg(kido ? "Kido Stat " : "Kendo Stat ", DIM, eff * 5, BRIGHT));
					if (gear > 0) derived.add(gearSeg("Gear +" + gear));
					yield new View(String.valueOf(eff), "/ " + Math.round(cap),
							(float) (a / cap), a >= cap, (int) Math.floor(cap - a), derived);
				}
				
				case "speed" -> {
					double cap = 20.0;
					double s = sample.speed();
					List<List<Seg>> derived = new ArrayList<>();
					// The preview shows the Shunpo bonus as half the speed, in percent, rounded to
					// a tenth. For example, speed 7 gives +3.5%.
					derived.add(seg("Shunpo ", DIM, "+" + trim(Math.round(s * 5) / 10.0) + "%", BRIGHT));
					// At or above the cap there is no next point to count down to.
					int toNext = s >= cap ? 0 : (int) Math.round((Math.floor(s) + 1 - s) / 0.25);
					if (toNext > 0) derived.add(seg(toNext + " Shunpo to the next point", DIM));
					yield new View(trim(s), "/ " + Math.round(cap), (float) (s / cap), s >= cap, 0, derived);
				}
				case "reikaku" -> {
					double cap = 50.0;
					yield new View(String.valueOf((int) sample.reikaku()), "/ " + Math.round(cap),
							(float) (sample.reikaku() / cap), sample.reikaku() >= cap, 0, List.of(seg("A point with every level", DIM)));
				}
				default -> new View(String.valueOf((int) sample.pressure()), "", null, false, 0,
						List.of(seg("Set by the game", DIM)));
			};
		}

		@Override
		public List<Section> sections() {
			Map<String, String> f = sample.facts();
			int racePct = (int) Math.round(sample.racePct());
			Map<String, String> vizard = sample.vizard(); // "tier" "mastery" "variant"
			return switch (race) {
				case "shinigami" -> {
					List<Section> out = new ArrayList<>();
					out.add(new Section("Zanpakuto", List.of(
							new String[]{"Spirit", or(f.get("zanpakuto"), "None")},
							new String[]{"Bankai", "Bankai".equals(f.get("mode")) ? "Unlocked" : "Locked"})));
					// Only samples that carry a vizard map get the Inner Hollow section.
					if (vizard != null) {
						out.add(new Section("Inner Hollow", List.of(
								new String[]{"Vizard", vizard.get("tier") + " " + vizard.get("mastery") + "%"},
								new String[]{"Mask", or(vizard.get("variant"), "Unassigned")})));
					}
					yield out;
				}
				case "vizard" -> List.of(
						new Section("Zanpakuto", List.of(
								new String[]{"Spirit", or(f.get("zanpakuto"), "None")},
								new String[]{"Release", or(f.get("release"), "Sealed")})),
						new Section("Inner Hollow", List.of(
								new String[]{"Vizard", or(f.get("tier"), "Locked")},
								new String[]{"Mask", or(f.get("mask"), "Locked")})));
				case "hollow" -> List.of(new Section("Evolution", List.of(
						new String[]{"Stage", or(f.get("stage"), "Hollow")},
						new String[]{"Hierro", "+" + racePct + "%"})));
				case "arrancar" -> List.of(new Section("Resurreccion", List.of(
						new String[]{"Spirit", or(f.get("resurreccion"), "None")},
						new String[]{"Release", or(f.get("mode"), "Locked")},
						new String[]{"Hierro", "+" + racePct + "%"},
						new String[]{"Mask", or(f.get("mask"), "Unknown")})));
				case "quincy" -> List.of(new Section("Quincy Arts", List.of(
						new String[]{"Schrift", or(f.get("schrift"), "None")},
						new String[]{"Vollstandig", or(f.get("mode"), "Locked")},
						new String[]{"Blut", "Vene +" + racePct + "%"})));
				default -> List.of(new Section("Awakening", List.<String[]>of(
						new String[]{"Power", "None"})));
			};
		}

		private static String or(@Nullable String value, String fallback) {
			return value == null || value.isBlank() ? fallback : value;
		}
	}

	// #### Formatting.

	private static String display(@Nullable String raw, String fallback) {
		String clean = raw == null ? "" : raw.trim().replace("\"", "");
		return clean.isBlank() ? fallback : clean;
	}

	private static String normalize(@Nullable String raw) {
		return display(raw, "").toLowerCase(Locale.ROOT);
	}

	/** A spirit's display name, or "None" when unset. */
	private static String power(@Nullable String raw) {
		String id = CustomZanpakutoData.normalizeElementId(raw);
		if (id.isEmpty() || id.equals("none")) return "None";
		return CustomZanpakutoData.displayElement(id);
	}

	/** The Schrift letter, with its name when one is assigned. */
	private static String schrift(@Nullable String raw) {
		String letter = display(raw, "").toUpperCase(Locale.ROOT);
		if (letter.isEmpty()) return "None";
		String name = SchriftAssignment.nameForLetter(letter);
		return name == null ? letter : letter + " - " + name;
	}

	private static String hollowStage(BleachcraftModVariables.PlayerVariables v) {
		int stage = (int) Math.floor(v.ArrancarStage);
		// Stage 3 and above reads as Vastocar. Fractional stages are floored.
		return stage >= 3 ? "Vastocar" : stage == 2 ? "Adjuchar" : stage == 1 ? "Menoscar" : "Hollow";
	}

	/** The Release state: Bankai while the transformation mode is active, else Shikai or Sealed. */
	private static String releaseState(LocalPlayer player, BleachcraftModVariables.PlayerVariables v) {
		if (TransformationModeService.isBankaiOrVollstandigActive(player)) {
			return "Bankai active";
		}
		return v.Shikai ? "Shikai" : "Sealed";
	}

	private static String vizardTierName(BleachcraftModVariables.PlayerVariables v) {
		if (!v.VizardUnlocked) return "Locked";
		return switch ((int) v.VizardTier) {
			case 0 -> "Lesser Vizard";
			case 1 -> "Vizard";
			case 2 -> "True Vizard";
			default -> "Unknown";
		};
	}

	/** Vizard line for the Vizard's own race panel: tier + mastery percent. */
	private static String vizardRaceTier(BleachcraftModVariables.PlayerVariables v) {
		if (!v.VizardUnlocked) return "Locked";
		// The mastery is rounded and clamped to 0 to 100 for display.
		return "Tier " + (int) v.VizardTier + " / " + Math.clamp(Math.round(v.VizardMastery), 0, 100) + "%";
	}

	/** The mask's variant name, without its " Variant" suffix. */
	private static String vizardRaceMask(BleachcraftModVariables.PlayerVariables v) {
		if (!v.VizardUnlocked) return "Locked";
		String name = VizardSystem.variantName((int) v.VizardVariant);
		// Only an exact " Variant" suffix is removed.
		return name.endsWith(" Variant") ? name.substring(0, name.length() - " Variant".length()) : name;
	}

	/** The mask row on a Shinigami's panel: named only at tier 2 with a variant set, else unassigned. */
	private static String vizardPanelVariant(BleachcraftModVariables.PlayerVariables v) {
		// The mask is named only at tier 2 with a non-negative variant.
		if ((int) v.VizardTier == 2 && (int) v.VizardVariant >= 0) {
			return vizardRaceMask(v);
		}
		return "Unassigned";
	}
}

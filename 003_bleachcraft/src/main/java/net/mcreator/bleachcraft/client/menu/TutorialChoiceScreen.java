package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.characterflow.FlowKeyGate;
import net.mcreator.bleachcraft.client.tutorial.TutorialClient;
import net.mcreator.bleachcraft.network.CharacterFlowSnapshotPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/** Asks whether to play the tutorial: Yes or No. */
public final class TutorialChoiceScreen extends Screen {
	private static final float REPLY_WIDTH = 0.34F;
	private static final int REPLY_ROWS = 20;
	private static final int REPLY_GAP = 6;
	private static final float HINTS_RIGHT = 0.031F;
	private static final float HINTS_BOTTOM = 0.045F;
	/** The dialogue box's enter time — the question only begins typing after it. */
	private static final float BOX_IN = 0.20F;
	private static final float TYPE_FROM = 0.3F;
	/** The replies unfold behind the question. */
	private static final float REPLIES_AFTER = 0.15F;
	private static final float REPLIES_IN = 0.12F;
	private static final float OPEN_SECONDS = 0.12F;
	/** Choosing confirms — the active line blinks — before anything leaves. */
	private static final float CONFIRM_SECONDS = 0.24F;
	/** Chosen Yes, the black curtain closes over this long. */
	private static final float CURTAIN_SECONDS = 0.50F;

	private enum Phase { ASKING, CONFIRMING, WAITING }

	private record Reply(boolean yes, Component label) {}

	private final MenuFrame frame = new MenuFrame("tutorial", 0.5F, 0.55F);
	private final MenuSounds.Hover hover = new MenuSounds.Hover();
	private final List<Reply> replies = List.of(
			new Reply(true, Component.translatable("bleachcraft.tutorial.yes")),
			new Reply(false, Component.translatable("bleachcraft.tutorial.no")));
	/** The prompt the dialogue box types out, once, on enter. */
	private final String question;
	private final float[] letterTimes;

	private CharacterFlowSnapshotPayload snapshot;
	private String status = "";
	private final long openedAt = System.nanoTime();
	/** Asking waits for the choice; confirming blinks the line; waiting holds for the server. */
	private Phase phase = Phase.ASKING;
	/** When the current phase began. */
	private long phaseAt = openedAt;
	private boolean revealed;
	private float revealedAt = -1.0F;
	private int selected;
	private long selectedAt = openedAt;
	/** The reply the blink resolves to once it finishes. */
	private @Nullable Reply chosen;
	private boolean leaving;
	private final FlowKeyGate keys = new FlowKeyGate();
	private boolean keysCarried;
	// Reply geometry cached during layout for the mouse.
	private int repliesX, repliesTop, replyW, replyPitch, replyH;

	public TutorialChoiceScreen(CharacterFlowSnapshotPayload snapshot) {
		super(Component.translatable("bleachcraft.tutorial.prompt"));
		this.snapshot = snapshot;
		this.question = getTitle().getString().toUpperCase(java.util.Locale.ROOT);
		this.letterTimes = DialogueBox.letterTimes(question);
		this.status = shown(snapshot == null ? null : snapshot.status());
	}

	public void applySnapshot(CharacterFlowSnapshotPayload next) {
		if (next == null) {
			return;
		}
		snapshot = next;
		status = shown(next.status());
		// A new snapshot also ends a pending back request, so the screen accepts input again.
		leaving = false;
		// A snapshot arriving while waiting means the choice did not go through: ask again.
		if (phase == Phase.WAITING) {
			phase = Phase.ASKING;
			phaseAt = System.nanoTime();
			chosen = null;
		}
		// Only a non-empty status is spoken.
		if (!status.isEmpty() && minecraft != null && minecraft.getNarrator().isActive()) {
			// Rejections are read, not just painted.
			minecraft.getNarrator().saySystemNow(Component.literal(status));
		}
	}

	/** Server detail trimmed for display; none shows as empty. */
	private static String shown(@Nullable String value) {
		return value == null ? "" : value.strip();
	}

	@Override
	protected void init() {
		// Cached advances are invalidated whenever the screen lays out.
		CharacterSelectType.invalidateAdvances();
		// Keys already held when the screen opens count as carried, not as fresh presses.
		if (!keysCarried) {
			keysCarried = true;
			keys.carry(FlowKeyGate.FLOW_KEYS, this::keyDown);
		}
	}

	private boolean keyDown(int key) {
		return minecraft != null && InputConstants.isKeyDown(minecraft.getWindow(), key);
	}

	@Override
	public void added() {
		super.added();
		// Read the prompt aloud once.
		if (minecraft != null && minecraft.getNarrator().isActive()) {
			minecraft.getNarrator().saySystemNow(getTitle());
		}
	}

	@Override
	public void removed() {
		frame.close();
		super.removed();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}

	private float seconds(long since) {
		return (System.nanoTime() - since) / 1_000_000_000.0F;
	}

	private float time() {
		return seconds(openedAt);
	}

	/** How many letters the dialogue box has typed so far. */
	private int lettersShown(float t) {
		if (revealed || MenuGround.still()) {
			return question.length();
		}
		// Letter times count from TYPE_FROM, so the first letter waits that long after the screen
		// opens.
		float local = t - TYPE_FROM;
		int n = 0;
		while (n < letterTimes.length && letterTimes[n] <= local) {
			n++;
		}
		// Reaching the end of the typing marks the prompt revealed and stamps the time, which
		// starts the replies unfolding REPLIES_AFTER seconds later.
		if (n >= question.length()) {
			revealed = true;
			revealedAt = t;
		}
		return n;
	}

	/** How far open the replies are folded out now. */
	private float repliesShown(float t) {
		if (MenuGround.still()) {
			return 1.0F;
		}
		if (!revealed) {
			return 0.0F;
		}
		return MenuPaint.easeOut(MenuPaint.progress(t, revealedAt + REPLIES_AFTER, revealedAt + REPLIES_AFTER + REPLIES_IN));
	}

	private int activeSlot() {
		return snapshot == null ? -1 : snapshot.activeSlot();
	}

	private void activate(Reply reply) {
		// Choosing is ignored outside asking, while a back request is pending, or before the
		// replies have begun to unfold.
		if (phase != Phase.ASKING || leaving || repliesShown(time()) <= 0.0F) {
			return;
		}
		MenuSounds.press();
		chosen = reply;
		phase = Phase.CONFIRMING;
		phaseAt = System.nanoTime();
	}

	@Override
	public void tick() {
		super.tick();
		// Losing focus strands held keys: drop the press record so the reply can't move with
		// nothing held. The sweep clears keys no longer held once focus comes back.
		if (minecraft != null && !minecraft.isWindowActive()) {
			keys.clear();
		} else {
			keys.sweep(this::keyDown);
		}
		if (phase == Phase.CONFIRMING && (MenuGround.still() || seconds(phaseAt) >= CONFIRM_SECONDS)) {
			Reply reply = chosen;
			// The phase moves to waiting before the send so a snapshot the server answers with at
			// once finds the screen already waiting and resets it to asking.
			phase = Phase.WAITING;
			phaseAt = System.nanoTime();
			// A refused send, or a missing choice, drops straight back to asking so the player can
			// choose again; only a sent Yes holds the screen black.
			if (reply == null || !CharacterFlowClient.chooseTutorial(activeSlot(), reply.yes())) {
				phase = Phase.ASKING;
				chosen = null;
			} else if (reply.yes()) {
				// Hold the screen black while the tutorial is being set up.
				TutorialClient.holdBlack(this);
			}
		}
	}

	/** Escape: abandon this slot's flow and browse back. */
	private void back() {
		if (phase != Phase.ASKING || leaving) {
			return;
		}
		MenuSounds.press();
		// leaving stays set only if the request went out; it blocks further choices until a
		// snapshot clears it.
		leaving = CharacterFlowClient.backToSlots(activeSlot());
	}

	private void select(int index) {
		// Up and Down clamp at the ends rather than wrapping; Tab wraps through floorMod.
		int next = Math.max(0, Math.min(replies.size() - 1, index));
		if (next == selected) {
			return;
		}
		selected = next;
		selectedAt = System.nanoTime();
		if (minecraft != null && minecraft.getNarrator().isActive()) {
			minecraft.getNarrator().saySystemNow(replies.get(next).label());
		}
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Carried keys were already held when the screen opened and do nothing until released
		// once.
		FlowKeyGate.Press press = keys.press(event.key());
		if (press == FlowKeyGate.Press.CARRIED) {
			return true;
		}
		boolean fresh = press == FlowKeyGate.Press.FRESH;
		if (event.isEscape()) {
			if (fresh) {
				back();
			}
			return true;
		}
		float t = time();
		boolean confirmKey = event.isSelection() || event.key() == InputConstants.KEY_NUMPADENTER
				|| event.key() == InputConstants.KEY_SPACE;
		// Repeats of a held confirming key are swallowed, so a held Enter can't choose a reply.
		if (confirmKey && !fresh) {
			return true;
		}
		// Before the prompt finishes typing, a confirming key only skips the typing; it never
		// chooses.
		if (!revealed && !MenuGround.still() && confirmKey) {
			// A confirming key first snaps the dialogue box open at once, without choosing anything.
			revealed = true;
			revealedAt = t;
			return true;
		}
		// Until the replies start to unfold, every other key is swallowed.
		if (repliesShown(t) <= 0.0F) {
			return true;
		}
		// Held arrow keys repeat: let them travel so the selection can be moved quickly.
		switch (event.key()) {
			case InputConstants.KEY_W, InputConstants.KEY_UP -> select(selected - 1);
			case InputConstants.KEY_S, InputConstants.KEY_DOWN -> select(selected + 1);
			case InputConstants.KEY_TAB ->
					select(Math.floorMod(selected + (event.hasShiftDown() ? -1 : 1), replies.size()));
			case InputConstants.KEY_HOME -> select(0);
			case InputConstants.KEY_END -> select(replies.size() - 1);
			default -> {
				// Space confirms only through the reveal above; here only Enter and the keypad
				// Enter choose, and other keys go to the base screen.
				if (!event.isSelection() && event.key() != InputConstants.KEY_NUMPADENTER) {
					return super.keyPressed(event);
				}
				activate(replies.get(selected));
			}
		}
		return true;
	}

	@Override
	public boolean keyReleased(KeyEvent event) {
		keys.release(event.key());
		return super.keyReleased(event);
	}

	/** The reply row under a GUI-space point, or -1. */
	private int replyAt(MenuMetrics m, double x, double y) {
		// Mouse coordinates are GUI-scaled while the cached geometry is in real pixels, so both
		// are compared in real pixels.
		float px = m.real(x);
		float py = m.real(y);
		for (int index = 0; index < replies.size(); index++) {
			int top = repliesTop + index * replyPitch;
			if (px >= repliesX && px < repliesX + replyW
					&& py >= top && py < top + replyH) {
				return index;
			}
		}
		return -1;
	}

	@Override
	public void mouseMoved(double x, double y) {
		if (phase != Phase.ASKING || repliesShown(time()) <= 0.0F || minecraft == null) {
			return;
		}
		int index = replyAt(MenuMetrics.of(minecraft), x, y);
		if (index >= 0) {
			select(index);
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Only the left button is handled.
		if (event.button() != 0 || minecraft == null) {
			return false;
		}
		float t = time();
		// The first click while typing only skips it, wherever it lands.
		if (!revealed && !MenuGround.still()) {
			// Clicking anywhere first snaps the dialogue box open.
			revealed = true;
			revealedAt = t;
			return true;
		}
		if (phase != Phase.ASKING || repliesShown(t) <= 0.0F) {
			return false;
		}
		int index = replyAt(MenuMetrics.of(minecraft), event.x(), event.y());
		if (index < 0) {
			return false;
		}
		select(index);
		activate(replies.get(index));
		return true;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// extractRenderState paints everything.
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Hover is tracked before the null check so it follows selection every frame.
		hover.track(selected);
		if (minecraft == null) {
			return;
		}
		MenuMetrics m = MenuMetrics.of(minecraft);
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Drawing is done in real pixels, undoing the GUI scale that the pose carries.
			pose.scale(1.0F / m.guiScale(), 1.0F / m.guiScale());
			graphics.nextStratum();
			drawFrame(graphics, m, time());
		} finally {
			pose.popMatrix();
		}
	}

	/** The metrics key the cached line texel was measured at. */
	private String texelKey = "";
	private int texel;

	private int lineTexel(MenuMetrics m) {
		// The texel is measured again only when the metrics key changes, such as a resize.
		if (!m.key().equals(texelKey)) {
			texel = DialogueBox.lineTexel(font, m, DialogueBox.WIDE, question);
			texelKey = m.key();
		}
		return texel;
	}

	private void drawFrame(GuiGraphicsExtractor graphics, MenuMetrics m, float t) {
		boolean still = MenuGround.still();
		frame.ground.draw(graphics, m);

		DialogueBox.Geometry box = DialogueBox.Geometry.of(m, lineTexel(m), DialogueBox.WIDE);
		// The question only types once the box has fully opened, so at a 0.20-second open nothing
		// types before then.
		float open = still ? 1.0F : MenuPaint.easeOut(MenuPaint.clamp01(t / BOX_IN));
		DialogueBox.draw(graphics, frame.textures, m, box, open);
		if (open >= 1.0F) {
			drawQuestion(graphics, box, lettersShown(t));
		}

		float shown = repliesShown(t);
		drawReplies(graphics, m, box, shown);
		if (!status.isEmpty() && shown > 0.0F) {
			// Status echo, right above the reply column.
			int t2 = m.t2();
			MenuType.drawRight(graphics, font, status.toUpperCase(java.util.Locale.ROOT),
					repliesX + replyW, repliesTop - 14 * t2, t2, 1.0F,
					MenuPaint.fade(-4735287, shown));
		}
		List<MenuFrame.Hint> hints = new ArrayList<>(List.of(
				MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"),
				MenuFrame.Hint.key("key.bleachcraft.menu.enter", "bleachcraft.menu.hint.confirm"),
				MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.back")));
		frame.drawHints(graphics, font, m, hints,
				m.width() - HINTS_RIGHT * m.width(),
				m.height() - HINTS_BOTTOM * m.height() - 7 * m.t2(), shown);

		// The curtain is drawn only for a Yes that reached the server; a No or a refused send
		// leaves the screen uncovered.
		if (phase == Phase.WAITING && chosen != null && chosen.yes()) {
			frame.drawCurtain(graphics, m, still ? 1.0F
					: MenuPaint.easeInOut(MenuPaint.progress(seconds(phaseAt), 0.0F, CURTAIN_SECONDS)));
		}
	}

	private void drawQuestion(GuiGraphicsExtractor graphics, DialogueBox.Geometry box, int letters) {
		// At most two lines: the box wraps the prompt at its real width.
		List<String> lines = DialogueBox.wrap(font, question, box.tt(), box.textW());
		int done = 0;
		// Lines past the second are never drawn.
		for (int i = 0; i < lines.size() && i < 2; i++) {
			String line = lines.get(i);
			// Letters already spent on earlier lines are subtracted; the result is clamped to the
			// line, so a count past it shows the whole line and one before it shows nothing.
			int visible = Math.max(0, Math.min(line.length(), letters - done));
			if (visible > 0) {
				MenuType.draw(graphics, font, line.substring(0, visible),
						box.textX(), box.textY() + i * box.lineH(), box.tt(), 0.0F, -1117707);
			}
			// The extra one accounts for the space the wrap consumed between lines, keeping the
			// typed count aligned with the unwrapped prompt.
			done += line.length() + 1;
		}
	}

	/** Yes / No, stacked above the box's right edge. */
	private void drawReplies(GuiGraphicsExtractor graphics, MenuMetrics m, DialogueBox.Geometry box, float shown) {
		int t2 = m.t2();
		// The width is rounded to whole texels so the strip texture, sized in columns, covers the
		// row exactly.
		replyW = Math.round(REPLY_WIDTH * m.width() / t2) * t2;
		replyH = REPLY_ROWS * t2;
		replyPitch = replyH + REPLY_GAP * t2;
		// Two replies with no gap after the last: 2 rows plus 1 gap, all in texels times t2.
		int total = replies.size() * replyH + (replies.size() - 1) * REPLY_GAP * t2;
		// The column ends where the box's fade begins at its right edge, and sits 14 texels above
		// the box top.
		repliesX = box.x1() - box.fade() - replyW;
		repliesTop = box.y0() - total - 14 * t2;
		// Geometry is stored even while hidden, because replyAt reads it for the mouse.
		if (shown <= 0.0F) {
			return;
		}
		// A selection strip for the active reply, with a band of light behind every reply.
		int cols = replyW / t2;
		MenuTextures.Tex strip = frame.textures.get("strip", cols + "x" + REPLY_ROWS,
				() -> MenuChrome.paintStrip(cols, REPLY_ROWS, 0.0F, 0.0F));
		int bandCols = Math.round(cols * 1.1F);
		int bandRows = 34;
		MenuTextures.Tex band = frame.textures.get("band", bandCols + "x" + bandRows,
				() -> MenuPaint.band(bandCols, bandRows, 200));
		boolean confirming = phase == Phase.CONFIRMING;
		for (int index = 0; index < replies.size(); index++) {
			Reply reply = replies.get(index);
			boolean isSelected = index == selected;
			int top = repliesTop + index * replyPitch;
			String label = reply.label().getString().toUpperCase(java.util.Locale.ROOT);
			// While confirming, the active line blinks before anything leaves.
			float blink = 1.0F;
			if (confirming && chosen == reply) {
				// Each 0.06-second step alternates bright and dim, so the 0.24-second confirm
				// gives four steps, two of them dimmed.
				int step = (int) Math.floor(seconds(phaseAt) / 0.06F);
				blink = step % 2 == 1 ? 0.2F : 1.0F;
			}
			if (band != null) {
				MenuTextures.draw(graphics, band,
						repliesX + cols * t2 * 0.45F - bandCols * t2 / 2.0F,
						top + 10 * t2 - bandRows * t2 / 2.0F, t2, MenuPaint.white(shown));
			}
			if (isSelected && strip != null) {
				float openStrip = MenuGround.still() ? 1.0F
						: MenuPaint.easeOut(MenuPaint.clamp01(seconds(selectedAt) / OPEN_SECONDS));
				int w = Math.max(0, Math.round(cols * openStrip));
				MenuTextures.drawRegion(graphics, strip, repliesX, top, t2, 0, 0, w, REPLY_ROWS,
						MenuPaint.white(shown * blink));
			}
			float tracking = isSelected ? 3.0F : 2.0F;
			int colour = isSelected ? -16118767 : -4735287;
			float labelX = repliesX + 14 * t2;
			MenuType.draw(graphics, font, label, labelX, top + 2 * t2, t2, tracking,
					MenuPaint.fade(colour, shown * blink));
			if (isSelected) {
				MenuTextures.Tex chevron = frame.icon("chevron", MenuIcons.CHEVRON);
				if (chevron != null) {
					int h = chevron.height() * t2;
					MenuTextures.draw(graphics, chevron,
							repliesX - 6 * t2 - chevron.width() * t2 / 2.0F,
							Math.round(top + (replyH - h) / 2.0F), t2, MenuPaint.fade(-13937936, shown));
				}
			}
		}
	}
}

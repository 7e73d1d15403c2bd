package net.mcreator.bleachcraft.client.quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.client.menu.QuestUiPaint;
import net.mcreator.bleachcraft.story.quest.QuestNpcMarkerPayload;
import net.mcreator.bleachcraft.story.quest.QuestSyncPayload;
import net.mcreator.bleachcraft.story.quest.QuestSyncPayload.Line;
import net.mcreator.bleachcraft.story.quest.QuestSyncPayload.Quest;
import net.mcreator.bleachcraft.story.quest.QuestWaypointPayload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jspecify.annotations.Nullable;

/**
 * The in-game quest hud: the tracked quest (or the quest an event is about), the story guide
 * lines, a travel line when the waypoint lies in another dimension, and stacked notice cards.
 * Quest changes arriving through {@link QuestSyncPayload} are turned into short notification
 * events that tint the card and show a label plate on its top edge.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class QuestTrackerLayer {
	// ---- layout to the art scale (quest_tracker) ----------------------------

	private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "quest_tracker");
	private static final QuestUiPaint ART = new QuestUiPaint("quest_tracker");

	/** Seconds a plate takes to slide in and to fade out. */
	private static final float IN = 0.24f;
	private static final float OUT = 0.36f;
	/** Seconds a notice plate holds between sliding in and fading out. */
	private static final float NOTICE_HOLD = 6.4f;

	static final int TASK_LINES = 6;

	/**
	 * Notification kinds: the plate's translation key, its ground and ink colours, the card's
	 * spine colour and how long the plate holds.
	 */
	enum Kind {
		NEW("notify.new", 15002096, 658449, 2839280, 3.6f),
		PROGRESS("notify.progress", 3423056, 15659509, 8228822, 2.0f),
		OBJECTIVE("notify.objective", 2839280, 15659509, 2839280, 3.0f),
		COMPLETE("notify.complete", 12175090, 658449, 12175090, 4.5f);

		final String key;
		final int ground;
		final int ink;
		/** The card's left spine colour while this kind is showing. */
		final int spine;
		final float hold;

		Kind(String key, int ground, int ink, int spine, float hold) {
			this.key = key;
			this.ground = ground;
			this.ink = ink;
			this.spine = spine;
			this.hold = hold;
		}
	}

	/** A notice card: its tag, the plate label, who sent it, and the lines it carries. */
	record Notice(String tag, String plate, String sender, String title, String hint, int spine) {
	}

	private record NoticeEntry(Notice notice, double at) {
		double end() {
			// The notice is pruned at this end time. It matches the plate's fade, so a card
			// disappears once its plate is gone.
			return at + IN + NOTICE_HOLD + OUT;
		}
	}

	private static final List<NoticeEntry> notices = new ArrayList<>();

	private static final class Event {
		final Kind kind;
		@Nullable Quest quest;

		/** A PROGRESS event merges per quest, carrying which line moved. */
		int line;

		/** The line that was finished, shown struck through. */
		final String doneText;

		double at;

		Event(Kind kind, @Nullable Quest quest, int line, String doneText, double at) {
			this.kind = kind;
			this.quest = quest;
			this.line = line;
			this.doneText = doneText;
			this.at = at;
		}

		double end() {
			// showing() drops the event at this time. Example: a NEW event lasts 0.24 + 3.6 + 0.36
			// = 4.2 seconds.
			return at + IN + kind.hold + OUT;
		}
	}

	/** What we last saw of a quest, so a changed snapshot can be compared line by line. */
	private record Snapshot(String state, int done, int[] progress) {
		static Snapshot of(Quest quest) {
			int done = 0;
			int[] progress = new int[quest.lines().size()];
			for (int i = 0; i < progress.length; i++) {
				Line line = quest.lines().get(i);
				progress[i] = line.progress();
				if (line.done()) {
					done++;
				}
			}
			return new Snapshot(quest.state(), done, progress);
		}
	}

	/** The {@link QuestSyncPayload} revision already folded in; {@code -1} before the first payload. */
	private static int seenRevision = -1;

	private static final Map<String, Snapshot> before = new HashMap<>();
	private static final List<Event> events = new ArrayList<>();

	// ---- the guide ------------------------------------------------------------

	/**
	 * The cached guide lines with the marker view and language they were built for. Rebuilding
	 * them also clears {@link #guideTitleCache}.
	 */
	private static @Nullable QuestNpcMarkerPayload guideView;
	private static @Nullable Language guideLanguage;
	private static @Nullable List<String> guideCache;

	/** The cached guide heading. */
	private static @Nullable String guideTitleCache;

	private QuestTrackerLayer() {
	}

	@SubscribeEvent
	public static void register(RegisterGuiLayersEvent event) {
		// Registered below the chat layer.
		event.registerBelow(VanillaGuiLayers.CHAT, LAYER, QuestTrackerLayer::render);
	}

	private static double now() {
		// This is monotonic wall time in seconds, so notices and events keep timing on their own
		// even when the game is paused.
		return System.nanoTime() / 1e9;
	}

	/** Folds a new {@link QuestSyncPayload} into the event queue. */
	static void observe() {
		int revision = QuestSyncPayload.clientRevision();
		if (revision == seenRevision) {
			return;
		}
		// The first payload after start or after resetForQa() is always treated as a new baseline,
		// so nothing is announced for it.
		boolean first = seenRevision < 0;
		seenRevision = revision;

		List<Quest> quests = QuestSyncPayload.clientView().quests();
		int known = 0;
		int fresh = 0;
		for (Quest quest : quests) {
			if (before.containsKey(quest.id())) {
				known++;
			} else if (!quest.state().equals("COMPLETE")) {
				fresh++;
			}
		}
		// A wholesale change is taken as a new baseline without announcing anything: the first
		// payload, a list sharing no quest with the last one, or more than three fresh open quests.
		boolean replaced = first || (!before.isEmpty() && known == 0 && !quests.isEmpty()) || fresh > 3;
		if (!replaced) {
			for (Quest quest : quests) {
				Snapshot was = before.get(quest.id());
				boolean complete = quest.state().equals("COMPLETE");
				if (was == null) {
					if (!complete) {
						push(Kind.NEW, quest, -1, "");
					}
					continue;
				}
				if (complete) {
					if (!was.state().equals("COMPLETE")) {
						push(Kind.COMPLETE, quest, -1, "");
					}
					continue;
				}
				// Snapshot.of() is rebuilt here because a newer copy of a known quest is compared
				// against the copy stored in before.
				Snapshot is = Snapshot.of(quest);
				if (is.done() > was.done()) {
					// The struck-through text is the line at position done-1 in the new list.
					// Example: going from 1 to 2 done lines shows line index 1.
					push(Kind.OBJECTIVE, quest, -1, quest.lines().get(is.done() - 1).text());
					continue;
				}
				// The loop is bounded by both line counts, because the number of lines can differ
				// between two payloads.
				for (int i = 0; i < quest.lines().size() && i < was.progress().length; i++) {
					// Only progress on a current line is announced. Progress on any other line
					// updates the snapshot silently.
					if (quest.lines().get(i).current() && is.progress()[i] > was.progress()[i]) {
						push(Kind.PROGRESS, quest, i, "");
					}
				}
			}
		}
		// The baseline is replaced entirely, so a quest that leaves the list and comes back later
		// is announced as NEW again.
		before.clear();
		for (Quest quest : quests) {
			before.put(quest.id(), Snapshot.of(quest));
		}
	}

	private static void push(Kind kind, Quest quest, int line, String doneText) {
		double t = now();
		// Progress on a quest that already has a progress event queued updates that event
		// instead of queueing another one.
		if (kind == Kind.PROGRESS) {
			for (Event event : events) {
				if (event.kind == Kind.PROGRESS && event.quest != null && event.quest.id().equals(quest.id())) {
					event.quest = quest;
					event.line = line;
					// Only an event that has already started is retimed. Its start moves to at
					// most IN seconds ago, so the plate stays fully slid in and its hold restarts
					// from now. A queued event keeps its slot.
					if (event.at <= t) {
						double shift = Math.max(event.at, t - IN) - event.at;
						event.at += shift;
						// Events queued behind it move by the same amount, so they still start
						// when it ends.
						for (Event other : events) {
							if (other.at > t) {
								other.at += shift;
							}
						}
					}
					return;
				}
			}
		}
		// New events start only after every queued event has ended, so they play one after
		// another. Example: two events ending at 10.0 and 13.5 make a new event start at 13.5.
		double at = t;
		for (Event event : events) {
			at = Math.max(at, event.end());
		}
		events.add(new Event(kind, quest, line, doneText, at));
		// Keep at most four events queued, dropping the oldest.
		while (events.size() > 4) {
			events.removeFirst();
		}
	}

	/** Queues a notice card, replacing any card with the same tag. */
	public static void pushNotice(String tag, String plate, String sender, String title, String hint, int spine) {
		// A card with the same tag is removed before the new one is added, so re-pushing a tag
		// moves it to the end of the stack and restarts its timing.
		notices.removeIf(entry -> entry.notice().tag().equals(tag));
		notices.add(new NoticeEntry(new Notice(tag, plate, sender, title, hint, spine), now()));
		// At most four cards are kept; the oldest goes first.
		while (notices.size() > 4) {
			notices.removeFirst();
		}
	}

	/** Drops the notice cards with this tag. */
	public static void dropNotices(String tag) {
		notices.removeIf(entry -> entry.notice().tag().equals(tag));
	}

	private static @Nullable Event showing(double t) {
		// Expired events are pruned here as a side effect, so every caller of showing() also
		// shrinks the queue.
		events.removeIf(candidate -> t >= candidate.end());
		// Returns the first queued event that has started. Since starts are chained end to end,
		// this is the earliest live event.
		for (Event event : events) {
			if (event.at <= t) {
				return event;
			}
		}
		return null;
	}

	/**
	 * The translated guide lines, each shown once, rebuilt only when the marker view or the
	 * language changes.
	 */
	public static List<String> guideLines() {
		QuestNpcMarkerPayload view = QuestNpcMarkerPayload.clientView();
		Language language = Language.getInstance();
		// Identity is compared, not equality: a new marker payload object or language instance
		// forces a rebuild even if its content is the same.
		if (guideView == view && guideLanguage == language && guideCache != null) {
			return guideCache;
		}
		List<String> out = new ArrayList<>();
		for (QuestNpcMarkerPayload.GuideLine line : view.guide()) {
			String text = guideText(line);
			// Different guide lines can resolve to the same text: show each text once.
			if (!out.contains(text)) {
				out.add(text);
			}
		}
		guideView = view;
		guideLanguage = language;
		guideCache = List.copyOf(out);
		// The heading cache is tied to the guide cache. guideTitle() calls guideLines() first so
		// that a stale heading is dropped before it is read.
		guideTitleCache = null;
		return guideCache;
	}

	private record Memo(String kind, String text, int a, int b, int c, float d) {
	}

	private record MemoContext(Font font, Language language, int u, int v, float guiScale) {
	}

	/**
	 * Render caches for translated, fitted and wrapped text, keyed by the inputs that shape the
	 * output. Both are cleared when the font, language or metrics change, or when either grows
	 * past 512 entries.
	 */
	private static final Map<Memo, Object> MEMO = new HashMap<>();
	private static final Map<Memo, List<String>> WRAPS = new HashMap<>();
	private static @Nullable MemoContext memoContext;

	/** Clears the caches when the font, language, row metrics or gui scale change. */
	private static void memoFor(Font font, QuestUiPaint.Metrics m) {
		MemoContext now = new MemoContext(font, Language.getInstance(), m.u(), m.v(), m.guiScale());
		// The 512-entry limit keeps the caches bounded when texts keep changing, such as progress
		// counts or reward labels. When it is reached, both caches are cleared at once.
		if (!now.equals(memoContext) || MEMO.size() > 512 || WRAPS.size() > 512) {
			MEMO.clear();
			WRAPS.clear();
			memoContext = now;
		}
	}

	private static String ctr(String key) {
		// The text part of Memo is the key or "", and the kind string keeps each cache's entries
		// apart from the others in the shared map.
		return (String) MEMO.computeIfAbsent(new Memo("tr", key == null ? "" : key, 0, 0, 0, 0), k -> QuestUiText.tr(key));
	}

	private static String cscreen(String key) {
		return (String) MEMO.computeIfAbsent(new Memo("screen", key, 0, 0, 0, 0), k -> QuestUiText.screen(key));
	}

	private static String cupFit(Font font, String text, int u, int width, float tracking) {
		// The font is not part of the key. Entries stay valid only because memoFor() clears the
		// caches when the font changes, so memoFor() must run before these calls.
		return (String) MEMO.computeIfAbsent(new Memo("upfit", text, u, width, 0, tracking),
				k -> QuestUiPaint.upFit(font, text, u, width, tracking));
	}

	private static List<String> cwrap(Font font, String text, int width, int v, boolean bold, int maxLines) {
		return WRAPS.computeIfAbsent(new Memo(bold ? "wrapb" : "wrap", text, width, v, maxLines, 0),
				k -> QuestUiPaint.wrap(text, width, s -> QuestUiPaint.bodyWidth(font, s, v, bold), maxLines));
	}

	/** The guide heading, named after the first guide line's story; cached with the guide lines. */
	public static String guideTitle() {
		List<QuestNpcMarkerPayload.GuideLine> guide = QuestNpcMarkerPayload.clientView().guide();
		if (guide.isEmpty()) {
			return "";
		}
		// This call is made for its cache check, which can clear guideTitleCache; the lines it
		// returns are not needed here.
		guideLines();
		String cached = guideTitleCache;
		if (cached == null) {
			cached = I18n.get("quest.bleachcraft.guide.title", I18n.get(guide.getFirst().story()));
			guideTitleCache = cached;
		}
		return cached;
	}

	/**
	 * The text for one guide line: a level goal, the story's home line (or a go-on prompt) when no
	 * quest is named, the line's hint when it has a translation, or else a talk-to prompt.
	 */
	static String guideText(QuestNpcMarkerPayload.GuideLine line) {
		// A level goal names a level requirement instead of an NPC.
		if (line.npcName().startsWith("#level:")) {
			return I18n.get("quest.bleachcraft.guide.level",
					line.npcName().substring("#level:".length()), I18n.get(line.questTitle()));
		}
		String npc = I18n.get(line.npcName());
		if (line.questTitle().isEmpty()) {
			// No quest to name: use the story's home line when it has one.
			String home = line.story() + ".home";
			return Language.getInstance().has(home) ? I18n.get(home) : I18n.get("quest.bleachcraft.guide.go_on", npc);
		}
		String hint = line.hintKey();
		if (!hint.isEmpty() && Language.getInstance().has(hint)) {
			return I18n.get(hint);
		}
		return I18n.get("quest.bleachcraft.guide.talk", npc, I18n.get(line.questTitle()));
	}

	/**
	 * The "travel to [dimension]" line, or {@code ""} when there is no waypoint, the waypoint is in
	 * the player's own dimension, or the player is on the tutorial island.
	 */
	public static String travelLine() {
		QuestWaypointPayload waypoint = QuestWaypointPayload.clientView();
		Minecraft minecraft = Minecraft.getInstance();
		if (!waypoint.present() || minecraft.level == null) {
			return "";
		}
		// tryParse() gives null for a malformed dimension string. That case shows no travel line
		// rather than throwing an error.
		Identifier id = Identifier.tryParse(waypoint.dimension());
		if (id == null || id.equals(minecraft.level.dimension().identifier()) || BleachDimensions.TUTORIAL_ISLAND.equals(minecraft.level.dimension())) {
			return "";
		}
		String name = BleachDimensions.displayName(ResourceKey.create(Registries.DIMENSION, id));
		return I18n.get("quest.bleachcraft.guide.travel", name);
	}

	// ---- the plain readout -----------------------------------------------------

	/** A plain-text readout of what the hud shows: travel, guide, event, quest lines and notices. */
	public static String describe() {
		observe();
		Event event = showing(now());
		Quest quest = event != null && event.quest != null ? event.quest : QuestSyncPayload.clientView().trackedQuest();
		StringBuilder out = new StringBuilder();
		String travel = travelLine();
		if (!travel.isEmpty()) {
			out.append("travel:").append(travel).append(' ');
		}
		List<String> guide = guideLines();
		if (!guide.isEmpty()) {
			out.append("guide:").append(String.join(" | ", guide)).append(' ');
		}
		if (event != null) {
			out.append("event:").append(event.kind.name().toLowerCase(Locale.ROOT)).append(' ');
		}
		if (quest != null) {
			out.append(quest.id());
			for (Line line : quest.lines()) {
				if (!line.done()) {
					out.append(" | ").append(line.progress()).append('/').append(line.count()).append(' ').append(line.text());
				}
			}
		}
		double nowT = now();
		for (NoticeEntry entry : notices) {
			if (nowT < entry.end()) {
				out.append(" notice:").append(entry.notice().sender()).append(" | ").append(entry.notice().title());
			}
		}
		return out.toString().trim();
	}

	// ---- the hud ------------------------------------------------------------

	public static void resetForQa() {
		// Only the event state is reset. The guide cache and render caches stay, because they
		// check their own inputs each time.
		events.clear();
		notices.clear();
		before.clear();
		seenRevision = -1;
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft minecraft = Minecraft.getInstance();
		// observe() is skipped while the quest map is open, so changes made during that time are
		// compared when the hud next renders.
		if (minecraft.player == null || minecraft.gui.screen() instanceof QuestMapScreen) {
			// Nothing to draw without a player, or while the quest map is open.
			return;
		}
		observe();
		double t = now();
		Event event = showing(t);
		notices.removeIf(entry -> t >= entry.end());
		// An event shows the quest it is about, in its latest state; otherwise the tracked quest.
		Quest quest = event != null && event.quest != null ? latest(event.quest) : QuestSyncPayload.clientView().trackedQuest();
		List<String> guide = guideLines();
		if (quest == null && guide.isEmpty() && notices.isEmpty()) {
			return;
		}

		QuestUiPaint.Metrics m = QuestUiPaint.metrics();
		var pose = graphics.pose();
		// The pop in finally keeps the pose stack balanced even if drawing throws.
		pose.pushMatrix();
		try {
			// Undo the gui scale and lay out in raw pixels.
			pose.scale(1f / m.guiScale(), 1f / m.guiScale());

			int[] box = box(m);
			int bottom = box[2];
			boolean drew = false;

			if (quest != null || !guide.isEmpty()) {
				bottom = draw(graphics, minecraft.font, m, quest, guide, event, t);
				drew = true;
			}
			// Notice cards stack below the quest card and each other.
			int slot = 0;
			for (NoticeEntry entry : notices) {
				// A plate overhangs its card by 11u above its top. The first notice leaves just
				// that room below the box top. Later notices leave an extra 3u between cards.
				bottom = drawNotice(graphics, minecraft.font, m, entry, drew ? bottom + 14 * m.u() : bottom + 11 * m.u(), t, slot++);
				drew = true;
			}
		} finally {
			pose.popMatrix();
		}
	}

	/** The current state of an event's quest, unless the event's copy is already complete. */
	private static Quest latest(Quest quest) {
		// A completed copy is kept as is, so the completion event keeps showing the finished quest
		// and its rewards even after the quest leaves the live list or is taken up again.
		if (quest.state().equals("COMPLETE")) {
			return quest;
		}
		// Only a live copy that is not complete replaces the event's copy; otherwise the event's
		// own copy is shown.
		for (Quest each : QuestSyncPayload.clientView().quests()) {
			if (each.id().equals(quest.id()) && !each.state().equals("COMPLETE")) {
				return each;
			}
		}
		return quest;
	}

	/** The card's box in raw pixels: {@code {x0, x1, y0}}; the card grows down from here. */
	private static int[] box(QuestUiPaint.Metrics m) {
		int u = m.u();
		// The width is 19% of the screen, snapped down to whole u and clamped to 300u..360u.
		// Example: width 1920 and u 2 give 364, which is raised to 600.
		int w = Math.max(300 * u, Math.min(360 * u, Math.round(m.width() * 0.19f / u) * u));
		// The right edge sits 1.2% of the width in from the screen edge; the top sits at 30% of
		// the height.
		int x1 = m.width() - Math.round(m.width() * 0.012f);
		int y0 = Math.round(m.height() * 0.30f);
		return new int[]{x1 - w, x1, y0};
	}

	/** Draws the quest card and returns its bottom edge. */
	private static int draw(GuiGraphicsExtractor graphics, Font font, QuestUiPaint.Metrics m, @Nullable Quest quest, List<String> guide, @Nullable Event event, double t) {
		memoFor(font, m);
		int[] box = box(m);
		int x0 = box[0];
		int x1 = box[1];
		int y0 = box[2];
		int u = m.u();
		int v = m.v();
		// Contents are collected first so the card can be sized to them, then drawn over the card;
		// each op takes the card's top y.
		List<java.util.function.Consumer<Float>> ops = new ArrayList<>();
		float tx = x0 + 15 * u;
		float right = x1 - 10 * u;
		// An event leaves 4u more room at the top for the plate that overlaps the card's top edge.
		float y = event != null ? 13 * u : 9 * u;

		int spine = event != null ? event.kind.spine : 2839280;

		// --- the travel line ---
		String travel = travelLine();
		if (!travel.isEmpty()) {
			List<String> lines = cwrap(font, travel, Math.round(right - tx), v, true, 6);
			float yy = y;
			ops.add(oy -> {
				QuestUiPaint.diamond(graphics, tx - 8 * u, oy + yy + Math.round(m.cap() / 2f), 2 * u, 12175090, 1f, false);
				for (int k = 0; k < lines.size(); k++) {
					QuestUiPaint.body(graphics, font, lines.get(k), tx, oy + yy + k * m.line(), v, 12175090, true, true, 1f);
				}
			});
			y += lines.size() * m.line() + 9 * u;
		}

		// --- the guide: a heading, then up to four lines, the first one highlighted ---
		if (!guide.isEmpty()) {
			String title = cupFit(font, guideTitle(), u, Math.round(right - tx), 1.5f);
			float ty = y;
			ops.add(oy -> QuestUiPaint.up(graphics, font, title, tx, oy + ty, u, 8228822, 1.5f, 1f));
			y += 10 * u + 7 * u;
			for (int i = 0; i < guide.size() && i < 4; i++) {
				boolean next = i == 0;
				List<String> lines = cwrap(font, guide.get(i), Math.round(right - tx), v, false, 6);
				float yy = y;
				ops.add(oy -> {
					float mid = oy + yy + Math.round(m.cap() / 2f);
					QuestUiPaint.diamond(graphics, tx - 8 * u, mid, 2 * u, next ? 16110919 : 12041929, 1f, !next);
					for (int k = 0; k < lines.size(); k++) {
						QuestUiPaint.body(graphics, font, lines.get(k), tx, oy + yy + k * m.line(), v, next ? 16110919 : 12041929, false, true, 1f);
					}
				});
				y += lines.size() * m.line() + (next ? 9 : 5) * u;
			}
			// A rule separates the guide from a quest below it.
			if (quest != null) {
				float ry = y + 2 * u;
				ops.add(oy -> QuestUiPaint.rule(graphics, tx, right, oy + ry, u, 9147296, 0.5f));
				y = ry + 9 * u;
			} else {
				y += 9 * u;
			}
		}

		// --- the quest block ---
		if (quest != null) {
			// The turn-in chip shows while the quest is ready, but not during its completion event.
			boolean ready = quest.state().equals("READY") && !(event != null && event.kind == Kind.COMPLETE);
			String turnIn = cscreen("turn_in");
			int rw = ready ? QuestUiPaint.chipWidth(font, m, turnIn) : 0;
			// The line name is fitted to the space left of the chip.
			String k = cupFit(font, lineName(quest), u, Math.round(right - tx - (rw > 0 ? rw + 6 * u : 0)), 1.5f);
			float yy = y;
			ops.add(oy -> QuestUiPaint.up(graphics, font, k, tx, oy + yy, u, 9147296, 1.5f, 1f));
			if (ready) {
				ops.add(oy -> ART.chip(graphics, font, m, right - rw, oy + yy - 4 * u, turnIn,
						12175090, 12041929, 658449, 0));
			}
			y += 10 * u + (ready ? 9 : 7) * u;
			List<String> lines = cwrap(font, ctr(quest.title()), Math.round(right - tx), v, true, 3);
			float yy1 = y;
			ops.add(oy -> {
				QuestUiPaint.diamond(graphics, tx - 8 * u, oy + yy1 + Math.round(m.cap() / 2f), 3 * u, spine, 1f, false);
				for (int i = 0; i < lines.size(); i++) {
					QuestUiPaint.body(graphics, font, lines.get(i), tx, oy + yy1 + i * m.line(), v, 15659509, true, true, 1f);
				}
			});
			y += lines.size() * m.line() + 3 * u;

			float yy2 = y;
			ops.add(oy -> QuestUiPaint.rule(graphics, tx, right, oy + yy2, u, 8228822, 0.7f));
			y += 7 * u;

			if (event != null && event.kind == Kind.COMPLETE) {
				// The completion shows the rewards as chips, wrapping to a new row at the right edge.
				float cx = tx;
				float cy = y;
				for (String raw : quest.rewards()) {
					QuestUiText.Reward r = QuestUiText.reward(raw);
					String label = r.amount() + " " + r.name();
					int w = QuestUiPaint.chipWidth(font, m, label);
					// The first chip of a row never wraps, so an over-wide chip still gets drawn.
					if (cx + w > right && cx > tx) {
						cx = tx;
						// Each chip row is 18u high with a 4u gap between rows.
						cy += 18 * u + 4 * u;
					}
					float xx = cx;
					float yy3 = cy;
					ops.add(oy -> ART.chip(graphics, font, m, xx, oy + yy3, label,
							1580072, r.loss() ? 14837838 : 8228822, r.loss() ? 14837838 : 12175090, 0));
					cx += w + 4 * u;
				}
				// After the chips, y moves to the bottom of the last row plus 12u. With no
				// rewards, y only gains 6u.
				y = quest.rewards().isEmpty() ? y : cy + 18 * u + 12 * u;
				if (quest.rewards().isEmpty()) {
					y += 6 * u;
				}
			} else {
				// An objective event leads with the finished line, checked and struck through.
				if (event != null && event.kind == Kind.OBJECTIVE && !event.doneText.isEmpty()) {
					List<String> doneLines = cwrap(font, ctr(event.doneText), Math.round(right - tx - 14 * u), v, false, TASK_LINES);
					float yy3 = y;
					ops.add(oy -> {
						QuestUiPaint.checkbox(graphics, tx - 2 * u, oy + yy3 + Math.round((m.cap() - 9 * u) / 2f), u, "done");
						for (int i = 0; i < doneLines.size(); i++) {
							float ly = oy + yy3 + i * m.line();
							QuestUiPaint.body(graphics, font, doneLines.get(i), tx + 12 * u, ly, v, 9147296, false, true, 1f);
							float sy = ly + Math.round(m.cap() / 2f);
							QuestUiPaint.fill(graphics, tx + 11 * u, sy, tx + 13 * u + QuestUiPaint.bodyWidth(font, doneLines.get(i), v, false), sy + u, 9147296, 1f);
						}
					});
					y += doneLines.size() * m.line() + 5 * u;
				}
				List<Line> open = new java.util.ArrayList<>();
				for (Line line : quest.lines()) {
					if (!line.done()) {
						open.add(line);
					}
				}
				// One open line during an objective event, two otherwise; the rest as a count.
				int shownCount = Math.min(open.size(), (event != null && event.kind == Kind.OBJECTIVE) ? 1 : 2);
				for (int i = 0; i < shownCount; i++) {
					Line line = open.get(i);
					// indexOf() finds the first line equal to this one. That index is what a
					// PROGRESS event's line is matched against.
					int index = quest.lines().indexOf(line);
					String count = QuestUiText.count(line);
					int cw = count.isEmpty() ? 0 : QuestUiPaint.upWidth(font, count, u, 1f) + 8 * u;
					List<String> rowLines = cwrap(font, ctr(line.text()), Math.round(right - tx - cw), v, false, TASK_LINES);
					// The line that just progressed flashes, fading out in thirds.
					float flash = event != null && event.kind == Kind.PROGRESS && event.line == index
							? (float) Math.max(0, 1 - (t - event.at) / 0.8) : 0f;
					float flashStep = (float) Math.ceil(flash * 3f) / 3f;
					// Only a current line with a count gets its progress bar, which takes 7u of
					// extra height.
					float h = rowLines.size() * m.line() + (line.current() && !count.isEmpty() ? 7 * u : 0);
					float yy3 = y;
					ops.add(oy -> {
						float mid = oy + yy3 + Math.round(m.cap() / 2f);
						if (flashStep > 0) {
							QuestUiPaint.fill(graphics, tx - 4 * u, oy + yy3 - 3 * u, right + 4 * u, oy + yy3 + h + u, 12175090, 0.20f * flashStep);
						}
						QuestUiPaint.diamond(graphics, tx - 8 * u, mid, 2 * u, line.current() ? 16110919 : 12041929, 1f, !line.current());
						for (int j = 0; j < rowLines.size(); j++) {
							QuestUiPaint.body(graphics, font, rowLines.get(j), tx, oy + yy3 + j * m.line(), v, line.current() ? 16110919 : 12041929, false, true, 1f);
						}
						if (!count.isEmpty()) {
							QuestUiPaint.upRight(graphics, font, count, right, m.capOn(oy + yy3), u,
									flashStep > 0 ? 15659509 : line.current() ? 16110919 : 12041929, 1f, 1f);
							if (line.current()) {
								QuestUiPaint.bar(graphics, tx, oy + yy3 + rowLines.size() * m.line() + u, right, u,
										(float) line.progress() / Math.max(1, line.count()), flashStep);
							}
						}
					});
					y += h + (i < shownCount - 1 ? 10 * u : 0);
				}
				if (open.size() > shownCount) {
					String more = QuestUiText.screen("more", open.size() - shownCount);
					float yy3 = y + 6 * u;
					ops.add(oy -> QuestUiPaint.up(graphics, font, more, tx, oy + yy3, u, 5923182, 1f, 1f));
					y = yy3 + 10 * u;
				}
				y += 14 * u;
			}
		}

		// --- the card, sized to the contents ---
		int cols = Math.round((float) (x1 - x0) / u);
		// The height is rounded to whole u, so the card, the tint and the returned bottom all
		// agree.
		int rows = Math.round(y / u);
		ART.card(graphics, "card", x0, y0, cols, rows, u, spine, 0.86f, 4, 0.55f);

		// A new event briefly tints the card, fading out in thirds.
		if (event != null) {
			// The card tint lasts 0.5 s in thirds. It is drawn before the ops, so the text stays
			// on top of it.
			float f = (float) Math.ceil(Math.max(0, 1 - (t - event.at) / 0.5) * 3) / 3f;
			if (f > 0) {
				QuestUiPaint.fill(graphics, x0 + 2 * u, y0 + 2 * u, x1 - 2 * u, y0 + rows * u - 2 * u, 12175090, 0.14f * f);
			}
		}
		for (java.util.function.Consumer<Float> op : ops)
			op.accept((float) y0);

		if (event != null) {
			plate(graphics, font, m, event, x0, y0, t);
		}
		return y0 + rows * u;
	}

	/** Draws one notice card at {@code y0} with its label plate and returns its bottom edge. */
	private static int drawNotice(GuiGraphicsExtractor graphics, Font font, QuestUiPaint.Metrics m, NoticeEntry entry, int y0, double t, int slot) {
		memoFor(font, m);
		int[] box = box(m);
		int x0 = box[0];
		int x1 = box[1];
		int u = m.u();
		int v = m.v();
		Notice n = entry.notice();
		float tx = x0 + 15 * u;
		float right = x1 - 10 * u;
		int width = Math.round(right - tx);
		// Each text is wrapped first and the card is laid out from the resulting rows.
		List<String> from = cwrap(font, n.sender(), width, v, false, 6);
		List<String> title = cwrap(font, n.title(), width, v, true, 6);
		List<String> hint = cwrap(font, n.hint(), width, v, false, 6);
		float fy = 13 * u;
		float ty = fy + from.size() * m.line() + 3 * u;
		float ry = ty + title.size() * m.line() + 3 * u;
		float hy = ry + 7 * u;
		float end = hy + hint.size() * m.line() + 12 * u;

		int cols = Math.round((float) (x1 - x0) / u);
		int rows = Math.round(end / u);
		// The slot index is part of the art id, so each stacked notice gets its own card state.
		ART.card(graphics, "notice_card/" + slot, x0, y0, cols, rows, u, n.spine(), 0.86f, 4, 0.55f);
		float f = (float) Math.ceil(Math.max(0, 1 - (t - entry.at()) / 0.5) * 3) / 3f;
		if (f > 0) {
			QuestUiPaint.fill(graphics, x0 + 2 * u, y0 + 2 * u, x1 - 2 * u, y0 + rows * u - 2 * u, 12175090, 0.14f * f);
		}

		for (int k = 0; k < from.size(); k++) {
			QuestUiPaint.body(graphics, font, from.get(k), tx, y0 + fy + k * m.line(), v, 12041929, false, true, 1f);
		}
		QuestUiPaint.diamond(graphics, tx - 8 * u, y0 + ty + Math.round(m.cap() / 2f), 3 * u, n.spine(), 1f, false);
		for (int k = 0; k < title.size(); k++) {
			QuestUiPaint.body(graphics, font, title.get(k), tx, y0 + ty + k * m.line(), v, 15659509, true, true, 1f);
		}
		QuestUiPaint.rule(graphics, tx, right, y0 + ry, u, 8228822, 0.7f);
		for (int k = 0; k < hint.size(); k++) {
			QuestUiPaint.body(graphics, font, hint.get(k), tx, y0 + hy + k * m.line(), v, 12175090, false, true, 1f);
		}

		// The plate slides in over IN seconds in quarter steps and fades out over OUT in thirds.
		double age = t - entry.at();
		// The slide moves in quarter steps. Example with IN 0.24: age 0 gives 1/4, 0.06 gives 1/2,
		// 0.12 gives 3/4 and 0.18 gives 1; the offset is then 18u, 12u, 6u and 0.
		float in = (float) Math.min(1, Math.floor(Math.min(1, age / IN) * 4 + 1) / 4);
		double outT = (age - IN - NOTICE_HOLD);
		// The fade moves in thirds. Example with OUT 0.36: outT 0.1 gives alpha 2/3, 0.2 gives 1/3
		// and 0.3 gives 0.
		float alpha = outT > 0 ? 1 - (float) Math.ceil(Math.min(1, outT / OUT) * 3) / 3f : 1;
		if (alpha > 0) {
			String label = n.plate();
			// This is a ceiling division, so the plate covers the label width plus 26u in whole
			// columns.
			int pcols = (QuestUiPaint.upWidth(font, label, u, 1.5f) + 26 * u + u - 1) / u;
			float px = x0 + 7 * u + Math.round((1 - in) * 24f) * u;
			float py = y0 - 11 * u;
			ART.plate(graphics, "plate_notice_" + slot, px, py, pcols, 17, u, 15002096, 0, alpha);
			QuestUiPaint.up(graphics, font, label, px + 12 * u, py + 3 * u, u, 658449, 1.5f, alpha);
		}
		return y0 + rows * u;
	}

	/** A quest's line name, cached by questline and whether the quest is an order. */
	private static String lineName(Quest quest) {
		// The key uses the questline and the order flag only, so two quests that share both show
		// the same cached name.
		return (String) MEMO.computeIfAbsent(new Memo("line", quest.questline(), 0, 0, 0, quest.category().equals("order") ? 1 : 0),
				k -> QuestUiText.lineName(quest));
	}

	/**
	 * Draws the event kind's label plate over the card's top edge, sliding in over {@link #IN}
	 * and fading out over {@link #OUT} after the kind's hold.
	 */
	private static void plate(GuiGraphicsExtractor graphics, Font font, QuestUiPaint.Metrics m, Event event, int x0, int y0, double t) {
		int u = m.u();
		String label = QuestUiText.screen(event.kind.key);
		double age = t - event.at;
		// This uses the same quarter-step slide as the notice plate; the hold comes from the kind
		// instead of NOTICE_HOLD.
		float in = (float) Math.min(1, Math.floor(Math.min(1, age / IN) * 4 + 1) / 4);
		double outT = (age - IN - event.kind.hold);
		float alpha = outT > 0 ? 1 - (float) Math.ceil(Math.min(1, outT / OUT) * 3) / 3f : 1;
		// The hold uses kind.hold, so the plate has faded out by the time the event expires at
		// end().
		if (alpha <= 0) {
			return;
		}
		int cols = (QuestUiPaint.upWidth(font, label, u, 1.5f) + 26 * u + u - 1) / u;
		int rows = 17;
		float px = x0 + 7 * u + Math.round((1 - in) * 24f) * u;
		float py = y0 - 11 * u;
		ART.plate(graphics, "plate_" + event.kind.name().toLowerCase(java.util.Locale.ROOT), px, py, cols, rows, u, event.kind.ground, 0, alpha);
		QuestUiPaint.up(graphics, font, label, px + 12 * u, py + 3 * u, u, event.kind.ink, 1.5f, alpha);
	}

}

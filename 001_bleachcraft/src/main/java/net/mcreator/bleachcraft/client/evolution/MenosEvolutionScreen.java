/*
 * Client screen that shows a player's Menos evolution tree, progress and phase tasks, and sends
 * the player's chosen actions to the server. Each render frame reads fresh progress and tree data
 * for the local player, picks a selected node if none is valid, and draws the header, node graph,
 * trait detail and task panels. The graph pass rebuilds the clickable node regions that
 * mouseClicked later checks. After drawing, the action buttons' visibility, enabled state and
 * labels are recomputed. Their click handlers send MenosEvolutionActionPayload packets only when
 * the button was left active.
 */
package net.mcreator.bleachcraft.client.evolution;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionTree;
import net.mcreator.bleachcraft.network.MenosEvolutionActionPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class MenosEvolutionScreen extends Screen {

	private static final int COL_BG = 0xF0080508;
	private static final int COL_PANEL = 0xDA161016;
	private static final int COL_PANEL_ALT = 0xDA24171D;
	private static final int COL_TEXT = 0xFFEDE7EA;
	private static final int COL_MUTED = 0xFFB18B96;
	private static final int COL_LOCKED = 0xFF4A343A;
	private static final int COL_PURCHASED = 0xFF92E099;
	private static final int COL_WARN = 0xFFFFC16B;

	/**
	 * Fixed size of every node box in the graph; also used by toGraphX and toGraphY to keep boxes
	 * inside the drawing area.
	 */
	private static final int NODE_W = 86;
	private static final int NODE_H = 26;

	/**
	 * Screen rectangles of the nodes drawn in the last frame, cleared and refilled by renderGraph
	 * and read by mouseClicked.
	 */
	private final List<NodeRegion> nodeRegions = new ArrayList<>();

	/**
	 * Empty until ensureSelectedNode picks the first node of the tree on the first frame with
	 * data.
	 */
	private String selectedNodeId = "";
	private Button purchaseButton;
	private Button turnInButton;
	private Button startTrialButton;
	private Button capstoneButton;

	public MenosEvolutionScreen() {
		super(Component.literal("Menos Evolution"));
	}

	@Override
	protected void init() {
		// Buttons sit in a row 30 pixels above the bottom edge and are laid out right to left from
		// the purchase slot. Example at width 480: right is 462, purchaseX is 298, startX is 298 -
		// 8 - 132 = 158, and turnInX would be 18 but is clamped to 108 so it stays right of the
		// Close button, which ends at x = 100.
		int y = Math.max(24, this.height - 30);
		int right = Math.max(190, this.width - 18);
		int gap = 8;
		int purchaseW = 164;
		int actionW = 132;
		int purchaseX = Math.max(108, right - purchaseW);
		int startX = Math.max(108, purchaseX - gap - actionW);
		int turnInX = Math.max(108, startX - gap - actionW);
		this.addRenderableWidget(Button.builder(Component.literal("Close"), button -> this.onClose())
				.bounds(18, y, 82, 20).build());
		this.turnInButton = this.addRenderableWidget(Button.builder(Component.literal("Turn In Material"),
				button -> turnInMaterial()).bounds(turnInX, y, actionW, 20).build());
		this.startTrialButton = this.addRenderableWidget(Button.builder(Component.literal("Start Trial"),
				button -> startTrial()).bounds(startX, y, actionW, 20).build());
		this.purchaseButton = this.addRenderableWidget(Button.builder(Component.literal("Shape Trait"),
				button -> purchaseSelected()).bounds(purchaseX, y, purchaseW, 20).build());
		// The capstone button shares the purchase button's bounds; the update methods make at most
		// one of the two visible, since one requires canActivateCapstone and the other requires it
		// to be false.
		this.capstoneButton = this.addRenderableWidget(Button.builder(Component.literal("Complete Readiness"),
				button -> completeReadiness()).bounds(purchaseX, y, purchaseW, 20).build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		this.extractBackground(graphics, mouseX, mouseY, delta);
		graphics.fill(0, 0, this.width, this.height, COL_BG);

		// Progress and tree are fetched anew each frame, so the panels always reflect the latest
		// client-side data.
		MenosEvolutionProgress progress = getProgress();
		MenosEvolutionTree tree = getTree();
		if (progress == null || tree == null) {
			graphics.centeredText(this.font, "Menos evolution unavailable", this.width / 2, this.height / 2 - 5, COL_TEXT);
			super.extractRenderState(graphics, mouseX, mouseY, delta);
			return;
		}
		// Runs before any panel is drawn so renderDetails and the purchase button see a node that
		// exists in the current tree.
		ensureSelectedNode(tree);

		int margin = 18;
		int top = 18;
		// Layout example at 480 by 300: contentW is 444, graphW is max(230, min(184, 257)) = 230,
		// sideW is max(220, 202) = 220, graphH is 258 - 66 = 192, detailsH is max(94, 91) = 94,
		// and tasks start at y 170 with height 88.
		int bottom = Math.max(top + 160, this.height - 42);
		int contentW = Math.max(260, this.width - margin * 2);
		int graphW = Math.max(230, Math.min(contentW - 260, (int) (contentW * 0.58)));
		int sideW = Math.max(220, contentW - graphW - 12);
		int graphX = margin;
		int graphY = top + 48;
		int graphH = Math.max(134, bottom - graphY);
		int sideX = graphX + graphW + 12;
		int detailsH = Math.max(94, graphH / 2 - 5);
		int tasksY = graphY + detailsH + 10;
		int tasksH = Math.max(88, graphH - detailsH - 10);

		renderHeader(graphics, tree, progress, margin, top, contentW);
		renderGraph(graphics, tree, progress, graphX, graphY, graphW, graphH, mouseX, mouseY);
		renderDetails(graphics, tree, progress, sideX, graphY, sideW, detailsH);
		renderTasks(graphics, tree, progress, sideX, tasksY, sideW, tasksH);
		// Buttons are updated after the panels and before super draws the widgets, so their state
		// matches the frame being shown.
		updateActionButtons(tree, progress);
		super.extractRenderState(graphics, mouseX, mouseY, delta);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (event.button() == 0) {
			for (NodeRegion region : nodeRegions) {
				if (region.contains(event.x(), event.y())) {
					selectedNodeId = region.nodeId;
					return true;
				}
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		if (this.minecraft != null) {
			this.minecraft.gui.setScreen(null);
		}
	}

	private void renderHeader(GuiGraphicsExtractor graphics, MenosEvolutionTree tree, MenosEvolutionProgress progress, int x, int y, int w) {
		int accent = opaque(tree.accentColor);
		graphics.text(this.font, "Evolution", x, y, COL_TEXT, false);
		graphics.text(this.font, tree.displayName, x + 76, y, accent, false);
		// Header line reads unspent over earned points, points spent over 6, and the active phase
		// over 3.
		String points = "MEP " + progress.getUnspentPoints() + "/" + progress.getPointsEarned()
				+ "   shaped " + progress.getPointsSpent() + "/6"
				+ "   phase " + MenosEvolutionService.getActivePhase(progress) + "/3";
		graphics.text(this.font, points, x, y + 18, COL_MUTED, false);
		// Two-pixel separator in the tree's accent color, with its alpha replaced by 0xAA.
		graphics.fill(x, y + 34, x + w, y + 36, dim(accent, 0xAA));
	}

	private void renderGraph(GuiGraphicsExtractor graphics, MenosEvolutionTree tree, MenosEvolutionProgress progress,
			int x, int y, int w, int h, int mouseX, int mouseY) {
		drawPanel(graphics, x, y, w, h, "Gillian Will");
		// Regions are rebuilt from scratch on every draw so clicks match the positions of the
		// current frame.
		nodeRegions.clear();

		int contentX = x + 10;
		int contentY = y + 24;
		int contentW = Math.max(120, w - 20);
		int contentH = Math.max(82, h - 34);
		graphics.fill(contentX, contentY, contentX + contentW, contentY + contentH, 0x5A10080C);

		Bounds bounds = getNodeBounds(tree);
		for (MenosEvolutionTree.Phase phase : tree.phases) {
			// Phase labels are spaced in three equal columns. Example: with contentW 210 each
			// column is (210 - 16) / 3 = 64 wide, so phase 2 is labelled at contentX + 72.
			int phaseX = contentX + 8 + (phase.phase - 1) * Math.max(1, (contentW - 16) / 3);
			graphics.text(this.font, "Phase " + phase.phase, phaseX, contentY + 7, COL_MUTED, false);
		}

		for (MenosEvolutionTree.Node node : tree.nodes) {
			int nx = toGraphX(node.x, bounds, contentX, contentW);
			int ny = toGraphY(node.y, bounds, contentY, contentH);
			boolean purchased = progress.purchasedNodes.contains(node.id);
			boolean canBuy = canPurchaseNode(tree, progress, node);
			boolean selected = node.id.equals(selectedNodeId);
			boolean hover = mouseX >= nx && mouseX < nx + NODE_W && mouseY >= ny && mouseY < ny + NODE_H;
			// Node fill and border choose by priority: the border prefers selected over hover over
			// purchased, and the fill prefers purchased over purchasable.
			int fill = purchased ? 0xAA253B24 : canBuy ? 0xAA372027 : 0x99352931;
			int border = selected ? opaque(tree.accentColor) : hover ? 0xFFD7B7C1 : purchased ? COL_PURCHASED : COL_LOCKED;
			graphics.fill(nx, ny, nx + NODE_W, ny + NODE_H, fill);
			drawBorder(graphics, nx, ny, NODE_W, NODE_H, border);
			graphics.text(this.font, fit(node.title, NODE_W - 10), nx + 5, ny + 5, purchased ? COL_PURCHASED : canBuy ? COL_TEXT : COL_MUTED, false);
			graphics.text(this.font, "P" + node.phase, nx + NODE_W - 17, ny + NODE_H - 10, COL_MUTED, false);
			nodeRegions.add(new NodeRegion(node.id, nx, ny, NODE_W, NODE_H));
		}
	}

	private void renderDetails(GuiGraphicsExtractor graphics, MenosEvolutionTree tree, MenosEvolutionProgress progress,
			int x, int y, int w, int h) {
		drawPanel(graphics, x, y, w, h, "Trait Detail");
		// getNode is given the selected id; a null result shows a prompt instead of details.
		MenosEvolutionTree.Node node = tree.getNode(selectedNodeId);
		if (node == null) {
			graphics.text(this.font, "Select a Menos trait", x + 12, y + 28, COL_MUTED, false);
			return;
		}
		int accent = opaque(tree.accentColor);
		boolean purchased = progress.purchasedNodes.contains(node.id);
		graphics.text(this.font, node.title, x + 12, y + 26, purchased ? COL_PURCHASED : accent, false);
		// The status line shows "Shaped" for purchased nodes, otherwise the first blocking reason
		// from purchaseStatus, colored as a warning when the node cannot be bought.
		graphics.text(this.font, purchased ? "Shaped" : purchaseStatus(tree, progress, node), x + 12, y + 40,
				purchased ? COL_PURCHASED : canPurchaseNode(tree, progress, node) ? COL_TEXT : COL_WARN, false);
		// At most four wrapped description lines are drawn; the returned y is where the effects
		// list starts.
		int nextY = drawWrapped(graphics, node.description, x + 12, y + 56, w - 24, COL_MUTED, 4);
		if (!node.effects.isEmpty()) {
			graphics.text(this.font, "Effects", x + 12, nextY + 6, COL_TEXT, false);
			int effectY = nextY + 19;
			for (MenosEvolutionTree.Effect effect : node.effects) {
				graphics.text(this.font, effectLine(effect), x + 16, effectY, COL_MUTED, false);
				effectY += 11;
				// Stops listing effects once the next line would fall within 10 pixels of the
				// panel bottom.
				if (effectY > y + h - 10) {
					break;
				}
			}
		}
	}

	private void renderTasks(GuiGraphicsExtractor graphics, MenosEvolutionTree tree, MenosEvolutionProgress progress,
			int x, int y, int w, int h) {
		drawPanel(graphics, x, y, w, h, "Will Tasks");
		// Tasks shown are only those of the active phase reported by MenosEvolutionService.
		int phase = MenosEvolutionService.getActivePhase(progress);
		MenosEvolutionTree.Phase phaseInfo = tree.getPhase(phase);
		int accent = opaque(tree.accentColor);
		graphics.text(this.font, phaseInfo == null ? "Phase " + phase : phaseInfo.title, x + 12, y + 26, accent, false);

		int cy = y + 42;
		List<MenosEvolutionTree.Task> tasks = tree.getTasksForPhase(phase);
		if (tasks.isEmpty()) {
			graphics.text(this.font, "No active tasks", x + 12, cy, COL_MUTED, false);
			return;
		}
		// Number of task rows that fit at 34 pixels each after the header area, at least one.
		// Example: h = 88 gives (88 - 52) / 34 = 1 row; h = 120 gives 2 rows, capped by the task
		// count.
		int visibleTasks = Math.max(1, Math.min(tasks.size(), Math.max(1, (h - 52) / 34)));
		for (int i = 0; i < visibleTasks; i++) {
			MenosEvolutionTree.Task task = tasks.get(i);
			// Displayed progress is capped at the task's required count so the text and bar never
			// exceed full.
			int current = Math.min(task.count, progress.getTaskCount(task.id));
			graphics.text(this.font, fit(task.title, w - 30), x + 12, cy, COL_TEXT, false);
			String value = taskProgressValue(task, progress, current);
			graphics.text(this.font, value, x + w - 12 - this.font.width(value), cy, COL_MUTED, false);
			drawProgress(graphics, x + 12, cy + 12, w - 24, 6, (float) current / task.count, accent);
			int textY = cy + 21;
			graphics.text(this.font, fit(task.description, w - 24), x + 12, textY, COL_MUTED, false);
			cy += 34;
		}
	}

	private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h, String title) {
		graphics.fill(x, y, x + w, y + h, COL_PANEL);
		drawBorder(graphics, x, y, w, h, COL_PANEL_ALT);
		graphics.text(this.font, title, x + 10, y + 8, COL_TEXT, false);
	}

	private void drawBorder(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int color) {
		// Draws a one-pixel outline as four filled strips: top, bottom, left and right.
		graphics.fill(x, y, x + w, y + 1, color);
		graphics.fill(x, y + h - 1, x + w, y + h, color);
		graphics.fill(x, y, x + 1, y + h, color);
		graphics.fill(x + w - 1, y, x + w, y + h, color);
	}

	private void drawProgress(GuiGraphicsExtractor graphics, int x, int y, int w, int h, float percent, int color) {
		graphics.fill(x, y, x + w, y + h, 0xFF2A2027);
		// The fraction is clamped to 0..1 before scaling. Example: w = 196 and percent 0.5 fill 98
		// pixels.
		int fillW = Math.max(0, Math.min(w, Math.round(w * Math.max(0.0F, Math.min(1.0F, percent)))));
		graphics.fill(x, y, x + fillW, y + h, color);
	}

	private int drawWrapped(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int color, int maxLines) {
		// A null text is wrapped as an empty string, and the wrap width is at least 20 pixels.
		List<FormattedCharSequence> lines = this.font.split(Component.literal(text == null ? "" : text), Math.max(20, width));
		int count = Math.min(maxLines, lines.size());
		for (int i = 0; i < count; i++) {
			graphics.text(this.font, lines.get(i), x, y + i * 10, color, false);
		}
		return y + count * 10;
	}

	/**
	 * Re-reads the tree and progress and repeats the purchase check at click time, sending action
	 * code 1 with the node id only when it still passes.
	 */
	private void purchaseSelected() {
		MenosEvolutionTree tree = getTree();
		MenosEvolutionProgress progress = getProgress();
		MenosEvolutionTree.Node node = tree == null ? null : tree.getNode(selectedNodeId);
		if (node == null || !canPurchaseNode(tree, progress, node)) {
			return;
		}
		ClientPacketDistributor.sendToServer(new MenosEvolutionActionPayload(1, node.id));
	}

	private void turnInMaterial() {
		// Each of these handlers sends its action only if the button was left active by the last
		// updateActionButtons call.
		if (turnInButton == null || !turnInButton.active) {
			return;
		}
		ClientPacketDistributor.sendToServer(new MenosEvolutionActionPayload(3, ""));
	}

	private void startTrial() {
		if (startTrialButton == null || !startTrialButton.active) {
			return;
		}
		ClientPacketDistributor.sendToServer(new MenosEvolutionActionPayload(4, ""));
	}

	private void completeReadiness() {
		if (capstoneButton == null || !capstoneButton.active) {
			return;
		}
		ClientPacketDistributor.sendToServer(new MenosEvolutionActionPayload(2, ""));
	}

	private void updateActionButtons(MenosEvolutionTree tree, MenosEvolutionProgress progress) {
		updatePurchaseButton(tree, progress);
		updateTurnInButton(tree, progress);
		updateStartTrialButton(tree, progress);
		updateCapstoneButton(progress);
	}

	private void updatePurchaseButton(MenosEvolutionTree tree, MenosEvolutionProgress progress) {
		if (purchaseButton == null) {
			return;
		}
		MenosEvolutionTree.Node node = tree.getNode(selectedNodeId);
		// Hidden once the capstone is complete or ready to activate; otherwise enabled only when
		// the selected node passes canPurchaseNode.
		boolean visible = !isCapstoneComplete(progress) && !canActivateCapstone(progress);
		boolean active = visible && node != null && canPurchaseNode(tree, progress, node);
		purchaseButton.visible = visible;
		purchaseButton.active = active;
		purchaseButton.setMessage(Component.literal(active ? "Shape Trait" : "Select Trait"));
	}

	private void updateTurnInButton(MenosEvolutionTree tree, MenosEvolutionProgress progress) {
		if (turnInButton == null) {
			return;
		}
		MenosEvolutionTree.Task task = getActiveHarvestTask(progress, tree);
		// Shown while an unfinished harvest task exists in the active phase; enabled only when the
		// player holds at least one of its material. The && keeps task.materialId from being read
		// when task is null.
		boolean visible = !isCapstoneComplete(progress) && task != null;
		boolean active = visible && progress.getMaterialCount(task.materialId) > 0;
		turnInButton.visible = visible;
		turnInButton.active = active;
		turnInButton.setMessage(Component.literal(active ? "Turn In Material" : "No Material"));
	}

	private void updateStartTrialButton(MenosEvolutionTree tree, MenosEvolutionProgress progress) {
		if (startTrialButton == null) {
			return;
		}
		MenosEvolutionTree.Task task = getActiveSurvivalTask(progress, tree);
		// A trial counts as started when its task id is in startedTrials; the button then reads
		// "Trial Active" and stays disabled.
		boolean started = task != null && progress.startedTrials.contains(task.id);
		boolean visible = !isCapstoneComplete(progress) && task != null && progress.getTaskCount(task.id) < task.count;
		// Enabled only when every earlier task in the same phase is finished and the trial has not
		// been started.
		boolean active = visible && !started && areTasksBeforeComplete(progress, tree, task);
		startTrialButton.visible = visible;
		startTrialButton.active = active;
		startTrialButton.setMessage(Component.literal(started ? "Trial Active" : "Start Trial"));
	}

	private void updateCapstoneButton(MenosEvolutionProgress progress) {
		if (capstoneButton == null) {
			return;
		}
		boolean active = !isCapstoneComplete(progress) && canActivateCapstone(progress);
		capstoneButton.visible = active;
		capstoneButton.active = active;
		capstoneButton.setMessage(Component.literal("Complete Readiness"));
	}

	private MenosEvolutionProgress getProgress() {
		// Both lookups return null when there is no client or player, which makes the render show
		// the unavailable message.
		return this.minecraft == null || this.minecraft.player == null ? null : MenosEvolutionCapability.get(this.minecraft.player);
	}

	private MenosEvolutionTree getTree() {
		return this.minecraft == null || this.minecraft.player == null ? null : MenosEvolutionService.getActiveTree(this.minecraft.player);
	}

	private void ensureSelectedNode(MenosEvolutionTree tree) {
		// Keeps a still-valid selection; otherwise falls back to the first node, or "" for an
		// empty tree.
		if (tree.getNode(selectedNodeId) != null) {
			return;
		}
		selectedNodeId = tree.nodes.isEmpty() ? "" : tree.nodes.get(0).id;
	}

	/**
	 * Checks in order: not yet purchased, at least one unspent point, the node's phase is
	 * available, fewer than two nodes bought in that phase, and no node of the same exclusive
	 * group already bought.
	 */
	private boolean canPurchaseNode(MenosEvolutionTree tree, MenosEvolutionProgress progress, MenosEvolutionTree.Node node) {
		if (tree == null || progress == null || node == null) {
			return false;
		}
		if (progress.purchasedNodes.contains(node.id) || progress.getUnspentPoints() <= 0) {
			return false;
		}
		if (!MenosEvolutionService.isNodePhaseAvailable(progress, node)) {
			return false;
		}
		if (MenosEvolutionService.getPurchasedNodeCountForPhase(progress, tree, node.phase) >= 2) {
			return false;
		}
		return !isExclusiveBlocked(tree, progress, node);
	}

	private boolean isExclusiveBlocked(MenosEvolutionTree tree, MenosEvolutionProgress progress, MenosEvolutionTree.Node node) {
		// An empty exclusive group means the node never conflicts with others.
		if (node.exclusiveGroup.isEmpty()) {
			return false;
		}
		for (MenosEvolutionTree.Node other : tree.nodes) {
			// Compares by reference so the node itself is skipped while any other purchased node
			// in the same group blocks it.
			if (other != node && node.exclusiveGroup.equals(other.exclusiveGroup) && progress.purchasedNodes.contains(other.id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first failing reason in display order. This does not check whether the node
	 * itself is purchased, so callers handle that case first, as renderDetails does.
	 */
	private String purchaseStatus(MenosEvolutionTree tree, MenosEvolutionProgress progress, MenosEvolutionTree.Node node) {
		if (progress == null) {
			return "Unavailable";
		}
		if (!MenosEvolutionService.isNodePhaseAvailable(progress, node)) {
			return "Phase locked";
		}
		if (isExclusiveBlocked(tree, progress, node)) {
			return "Branch already shaped";
		}
		if (MenosEvolutionService.getPurchasedNodeCountForPhase(progress, tree, node.phase) >= 2) {
			return "Phase choices filled";
		}
		if (progress.getUnspentPoints() <= 0) {
			return "No Menos points available";
		}
		return "Ready";
	}

	private String taskProgressValue(MenosEvolutionTree.Task task, MenosEvolutionProgress progress, int current) {
		// Shows "current/count"; harvest tasks add the held material count while unfinished, and
		// started survival trials add "active". Example: 2/5 with 3 held gives "2/5 held 3".
		String value = current + "/" + task.count;
		if ("harvest".equals(task.type)) {
			int held = progress == null ? 0 : progress.getMaterialCount(task.materialId);
			if (held > 0 && current < task.count) {
				value = value + " held " + held;
			}
		} else if ("final_survive".equals(task.type) && progress != null && progress.startedTrials.contains(task.id)) {
			value = value + " active";
		}
		return fit(value, 120);
	}

	/**
	 * Returns the first harvest task of the active phase whose count is not yet reached, or null.
	 */
	private MenosEvolutionTree.Task getActiveHarvestTask(MenosEvolutionProgress progress, MenosEvolutionTree tree) {
		if (progress == null || tree == null) {
			return null;
		}
		int phase = MenosEvolutionService.getActivePhase(progress);
		for (MenosEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if ("harvest".equals(task.type) && progress.getTaskCount(task.id) < task.count) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Same search as getActiveHarvestTask, but for "final_survive" tasks.
	 */
	private MenosEvolutionTree.Task getActiveSurvivalTask(MenosEvolutionProgress progress, MenosEvolutionTree tree) {
		if (progress == null || tree == null) {
			return null;
		}
		int phase = MenosEvolutionService.getActivePhase(progress);
		for (MenosEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
			if ("final_survive".equals(task.type) && progress.getTaskCount(task.id) < task.count) {
				return task;
			}
		}
		return null;
	}

	private boolean areTasksBeforeComplete(MenosEvolutionProgress progress, MenosEvolutionTree tree,
			MenosEvolutionTree.Task target) {
		if (progress == null || tree == null || target == null) {
			return false;
		}
		// Walks the target's phase in list order: true when the target is reached with every
		// earlier task done, false at the first unfinished earlier task or if the target is not
		// found.
		for (MenosEvolutionTree.Task task : tree.getTasksForPhase(target.phase)) {
			if (target.id.equals(task.id)) {
				return true;
			}
			if (progress.getTaskCount(task.id) < task.count) {
				return false;
			}
		}
		return false;
	}

	private boolean isCapstoneComplete(MenosEvolutionProgress progress) {
		return progress != null && progress.capstoneComplete;
	}

	private boolean canActivateCapstone(MenosEvolutionProgress progress) {
		// The capstone needs at least 6 points spent and the ids "phase_1" to "phase_3" all
		// present in completedPhases.
		if (progress == null || progress.capstoneComplete || progress.getPointsSpent() < 6) {
			return false;
		}
		for (int phase = 1; phase <= 3; phase++) {
			if (!progress.completedPhases.contains("phase_" + phase)) {
				return false;
			}
		}
		return true;
	}

	private String effectLine(MenosEvolutionTree.Effect effect) {
		// Underscores in the effect type become spaces. Whole amounts print without decimals and
		// others with one decimal using a locale-independent point. Example: 3.0 gives "3", 2.25
		// gives "2.3" or "2.2" depending on rounding by String.format.
		String name = effect.type.replace('_', ' ');
		String amount = Math.rint(effect.amount) == effect.amount
				? String.valueOf((int) effect.amount)
				: String.format(Locale.ROOT, "%.1f", effect.amount);
		return amount + " " + name;
	}

	private String fit(String text, int width) {
		// Null becomes an empty string. Text that is too wide is cut to the width minus the width
		// of "..." (at least 1 pixel) and then gets "..." appended.
		if (text == null || this.font.width(text) <= width) {
			return text == null ? "" : text;
		}
		return this.font.plainSubstrByWidth(text, Math.max(1, width - this.font.width("...")))+"...";
	}

	private static int opaque(int rgb) {
		// Forces the alpha byte to fully opaque while keeping the RGB bits.
		return 0xFF000000 | (rgb & 0x00FFFFFF);
	}

	private static int dim(int argb, int alpha) {
		// Replaces the alpha byte with the given value; alpha is expected in 0..255.
		return (alpha << 24) | (argb & 0x00FFFFFF);
	}

	private static Bounds getNodeBounds(MenosEvolutionTree tree) {
		// Starting values 0..1 apply only to an empty tree. Otherwise the first node seeds all
		// four bounds and the others widen them.
		int minX = 0;
		int maxX = 1;
		int minY = 0;
		int maxY = 1;
		boolean initialized = false;
		for (MenosEvolutionTree.Node node : tree.nodes) {
			if (!initialized) {
				minX = maxX = node.x;
				minY = maxY = node.y;
				initialized = true;
				continue;
			}
			minX = Math.min(minX, node.x);
			maxX = Math.max(maxX, node.x);
			minY = Math.min(minY, node.y);
			maxY = Math.max(maxY, node.y);
		}
		return new Bounds(minX, maxX, minY, maxY);
	}

	private static int toGraphX(int nodeX, Bounds bounds, int x, int w) {
		// Spreads node x positions across the width minus one node box and padding. Example: w =
		// 200 and node x from 0 to 2 give scale (200 - 86 - 20) / 2 = 47, so x = 1 lands at x +
		// 57. A zero span is treated as 1, so a single node sits at x + 10.
		double scale = (double) (w - NODE_W - 20) / Math.max(1, bounds.maxX - bounds.minX);
		return x + 10 + (int) Math.round((nodeX - bounds.minX) * scale);
	}

	private static int toGraphY(int nodeY, Bounds bounds, int y, int h) {
		// Same mapping vertically, with 34 pixels reserved at the top for the phase labels and
		// more space taken at the bottom.
		double scale = (double) (h - NODE_H - 48) / Math.max(1, bounds.maxY - bounds.minY);
		return y + 34 + (int) Math.round((nodeY - bounds.minY) * scale);
	}

	private record Bounds(int minX, int maxX, int minY, int maxY) {
	}

	private record NodeRegion(String nodeId, int x, int y, int w, int h) {
		/**
		 * Half-open test: the left and top edges are inside, the right and bottom edges are not,
		 * matching the hover test in renderGraph.
		 */
		boolean contains(double px, double py) {
			return px >= x && px < x + w && py >= y && py < y + h;
		}
	}
}

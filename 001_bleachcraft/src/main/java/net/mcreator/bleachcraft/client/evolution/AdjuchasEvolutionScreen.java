/*
 * Draws the client player's Adjuchas evolution tree as a scaled node graph, a detail panel for the
 * selected node and a task list for the active phase, plus a row of action buttons that send
 * numbered action payloads to the server. On every frame, extractRenderState reads the progress
 * and the tree from the client player, recomputes the layout from the window size, redraws the
 * panels and rebuilds the clickable node regions. It then recomputes each button's visibility,
 * enabled state and label. mouseClicked hit-tests against the regions recorded by the most recent
 * graph draw and changes selectedNodeId, which the detail panel and the purchase button read. The
 * purchase, phase and exclusivity checks here decide what is shown and whether a payload is sent
 * at all.
 */
package net.mcreator.bleachcraft.client.evolution;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionTree;
import net.mcreator.bleachcraft.network.AdjuchasEvolutionActionPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class AdjuchasEvolutionScreen extends Screen {
	/**
	 * Size of a node box in pixels. The drawing code, the hover test and the click regions all use
	 * it, and toGraphX/toGraphY subtract it so that the farthest node still fits inside the graph
	 * area.
	 */
	private static final int NODE_W = 92;
	private static final int NODE_H = 26;

	/**
	 * Colors are ARGB with alpha in the high byte, so the panel colors with a 0xDA alpha (218 of
	 * 255) are slightly see-through while the 0xFF text colors are opaque.
	 */
	private static final int COL_BG = 0xF006080C;
	private static final int COL_PANEL = 0xDA101722;
	private static final int COL_PANEL_ALT = 0xDA1B2934;
	private static final int COL_TEXT = 0xFFE8F1F4;
	private static final int COL_MUTED = 0xFFA1B1B8;
	private static final int COL_LOCKED = 0xFF32404A;
	private static final int COL_PURCHASED = 0xFF9BE7D1;
	private static final int COL_WARN = 0xFFFFC16B;

	/**
	 * Cleared and refilled by renderGraph on every frame, so clicks always test against the boxes
	 * drawn last. It stays empty before the first render and when the tree is unavailable, so
	 * those clicks go to super.
	 */
	private final List<NodeRegion> nodeRegions = new ArrayList<>();
	/**
	 * An empty id means nothing is selected. ensureSelectedNode replaces any id that the current
	 * tree cannot resolve with the first node's id.
	 */
	private String selectedNodeId = "";
	/**
	 * The four action buttons are created in init and stay null until it runs, which is why every
	 * update and action method checks for null first.
	 */
	private Button purchaseButton;
	private Button turnInButton;
	private Button startTrialButton;
	private Button capstoneButton;

	public AdjuchasEvolutionScreen() {
		super(Component.literal("Adjuchas Evolution"));
	}

	@Override
	protected void init() {
		// All buttons share one row 30px above the bottom edge. The Math.max calls keep that row
		// at y 24 or lower and the right edge at x 190 or more on tiny windows.
		int bottom = Math.max(24, this.height - 30);
		int right = Math.max(190, this.width - 18);
		int gap = 8;
		int purchaseWidth = 164;
		int actionWidth = 132;
		// The row is right-aligned: purchase at the edge, Start Trial left of it, Turn In left of
		// that, each clamped to x 108 or more so it stays right of Close (18 to 100). Example
		// width 600: right=582, purchaseX=418, startX=278, turnInX=138.
		int purchaseX = Math.max(108, right - purchaseWidth);
		int startX = Math.max(108, purchaseX - gap - actionWidth);
		int turnInX = Math.max(108, startX - gap - actionWidth);
		this.addRenderableWidget(Button.builder(Component.literal("Close"), button -> this.onClose()).bounds(18, bottom, 82, 20).build());
		this.turnInButton = this.addRenderableWidget(Button.builder(Component.literal("Turn In Material"), button -> this.turnInMaterial()).bounds(turnInX, bottom, actionWidth, 20).build());
		this.startTrialButton = this.addRenderableWidget(Button.builder(Component.literal("Start Trial"), button -> this.startTrial()).bounds(startX, bottom, actionWidth, 20).build());
		this.purchaseButton = this.addRenderableWidget(Button.builder(Component.literal("Shape Trait"), button -> this.purchaseSelected()).bounds(purchaseX, bottom, purchaseWidth, 20).build());
		// The capstone button shares the purchase button's bounds. Their visibility conditions in
		// updatePurchaseButton and updateCapstoneButton exclude each other, so at most one of them
		// shows.
		this.capstoneButton = this.addRenderableWidget(Button.builder(Component.literal("Complete Threshold"), button -> this.completeThreshold()).bounds(purchaseX, bottom, purchaseWidth, 20).build());
	}

	@Override
	@SuppressWarnings("null")
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// The panels are drawn before super.extractRenderState, so the widgets end up painted on
		// top of them.
		this.extractBackground(graphics, mouseX, mouseY, partialTick);
		graphics.fill(0, 0, this.width, this.height, COL_BG);
		AdjuchasEvolutionProgress progress = this.getProgress();
		AdjuchasEvolutionTree tree = this.getTree();
		if (progress != null && tree != null) {
			// Must run before the panels are drawn so that renderDetails and updatePurchaseButton
			// see a resolvable selection.
			this.ensureSelectedNode(tree);
			int pad = 18;
			int top = 18;
			// Example 800x480 window: contentWidth=764, graphWidth=max(260, min(486, 458))=458,
			// sideWidth=294, bottom=438, graphY=66, graphH=372, sideX=488, detailH=181, taskY=257,
			// taskH=181.
			int bottom = Math.max(top + 176, this.height - 42);
			int contentWidth = Math.max(280, this.width - pad * 2);
			int graphWidth = Math.max(260, Math.min(contentWidth - 278, (int) (contentWidth * 0.60D)));
			int sideWidth = Math.max(236, contentWidth - graphWidth - 12);
			int graphX = pad;
			int graphY = top + 48;
			int graphH = Math.max(148, bottom - graphY);
			int sideX = graphX + graphWidth + 12;
			int detailH = Math.max(104, graphH / 2 - 5);
			int taskY = graphY + detailH + 10;
			int taskH = Math.max(96, graphH - detailH - 10);

			this.renderHeader(graphics, tree, progress, pad, top, contentWidth);
			this.renderGraph(graphics, tree, progress, graphX, graphY, graphWidth, graphH, mouseX, mouseY);
			this.renderDetails(graphics, tree, progress, sideX, graphY, sideWidth, detailH);
			this.renderTasks(graphics, tree, progress, sideX, taskY, sideWidth, taskH);
			// Button state is recomputed every frame from live progress, after the panels are
			// drawn and before super renders the widgets.
			this.updateActionButtons(tree, progress);
			super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		} else {
			graphics.centeredText(this.font, "Adjuchas evolution unavailable", this.width / 2, this.height / 2 - 5, COL_TEXT);
			super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Only the left button (0) selects nodes. Regions are scanned in tree.nodes order, so
		// where boxes overlap the earlier node wins. Returning true consumes the click so that no
		// widget also handles it.
		if (event.button() == 0) {
			for (NodeRegion region : this.nodeRegions) {
				if (region.contains(event.x(), event.y())) {
					this.selectedNodeId = region.nodeId;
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
		// Passing null closes the screen outright rather than going back to an earlier screen.
		if (this.minecraft != null)
			this.minecraft.gui.setScreen(null);
	}

	private void renderHeader(GuiGraphicsExtractor graphics, AdjuchasEvolutionTree tree, AdjuchasEvolutionProgress progress, int x, int y, int width) {
		int accent = opaque(tree.accentColor);
		graphics.text(this.font, "Evolution", x, y, COL_TEXT, false);
		graphics.text(this.font, tree.displayName, x + 76, y, accent, false);
		// The "/8" and "/4" totals match the thresholds that canActivateCapstone checks: eight
		// points spent and four completed phases.
		String stats = "AEP " + progress.getUnspentPoints() + "/" + progress.getPointsEarned() + "   shaped " + progress.getPointsSpent() + "/8   phase " + AdjuchasEvolutionService.getActivePhase(progress) + "/4";
		graphics.text(this.font, stats, x, y + 18, COL_MUTED, false);
		// A 2px separator in the accent color with its alpha replaced by 170 (0xAA).
		graphics.fill(x, y + 34, x + width, y + 36, dim(accent, 170));
	}

	private void renderGraph(GuiGraphicsExtractor graphics, AdjuchasEvolutionTree tree, AdjuchasEvolutionProgress progress, int x, int y, int width, int height, int mouseX, int mouseY) {
		this.drawPanel(graphics, x, y, width, height, "Vasto Threshold");
		// Cleared before the loop below refills it, so stale boxes from a previous layout or tree
		// cannot be clicked.
		this.nodeRegions.clear();
		int innerX = x + 10;
		int innerY = y + 24;
		int innerW = Math.max(140, width - 20);
		int innerH = Math.max(96, height - 34);
		graphics.fill(innerX, innerY, innerX + innerW, innerY + innerH, 0x5A071018);
		NodeBounds bounds = getNodeBounds(tree);
		for (AdjuchasEvolutionTree.Phase phase : tree.phases) {
			// Phase labels split the inner width into four equal columns by phase number. Example
			// innerW 438: step=(438-16)/4=105, so the phase 3 label sits at innerX+8+210.
			// Math.max(1, ...) keeps the step positive.
			int phaseX = innerX + 8 + (phase.phase - 1) * Math.max(1, (innerW - 16) / 4);
			graphics.text(this.font, "Phase " + phase.phase, phaseX, innerY + 7, COL_MUTED, false);
		}
		for (AdjuchasEvolutionTree.Node node : tree.nodes) {
			int nodeX = toGraphX(node.x, bounds, innerX, innerW);
			int nodeY = toGraphY(node.y, bounds, innerY, innerH);
			boolean purchased = progress.purchasedNodes.contains(node.id);
			boolean available = this.canPurchaseNode(tree, progress, node);
			boolean selected = node.id.equals(this.selectedNodeId);
			boolean hovered = mouseX >= nodeX && mouseX < nodeX + NODE_W && mouseY >= nodeY && mouseY < nodeY + NODE_H;
			// The fill shows purchased, then available, then locked. The stroke gives priority to
			// selected, then hovered, then purchased, then locked.
			int fill = purchased ? 0xAA173B34 : available ? 0xAA1E3541 : 0x99304048;
			int stroke = selected ? opaque(tree.accentColor) : hovered ? 0xFFD2E7EB : purchased ? COL_PURCHASED : COL_LOCKED;
			graphics.fill(nodeX, nodeY, nodeX + NODE_W, nodeY + NODE_H, fill);
			this.drawBorder(graphics, nodeX, nodeY, NODE_W, NODE_H, stroke);
			graphics.text(this.font, fit(node.title, NODE_W - 10), nodeX + 5, nodeY + 5, purchased ? COL_PURCHASED : available ? COL_TEXT : COL_MUTED, false);
			graphics.text(this.font, "P" + node.phase, nodeX + NODE_W - 17, nodeY + NODE_H - 10, COL_MUTED, false);
			// Each region uses the same box as the drawing, so a click matches what the player
			// sees.
			this.nodeRegions.add(new NodeRegion(node.id, nodeX, nodeY, NODE_W, NODE_H));
		}
	}

	private void renderDetails(GuiGraphicsExtractor graphics, AdjuchasEvolutionTree tree, AdjuchasEvolutionProgress progress, int x, int y, int width, int height) {
		this.drawPanel(graphics, x, y, width, height, "Trait Detail");
		AdjuchasEvolutionTree.Node node = tree.getNode(this.selectedNodeId);
		// Reached when the selected id does not resolve in the tree, for example when the tree has
		// no nodes.
		if (node == null) {
			graphics.text(this.font, "Select an Adjuchas trait", x + 12, y + 28, COL_MUTED, false);
			return;
		}
		int accent = opaque(tree.accentColor);
		boolean purchased = progress.purchasedNodes.contains(node.id);
		graphics.text(this.font, node.title, x + 12, y + 26, purchased ? COL_PURCHASED : accent, false);
		// Purchased nodes show "Shaped". Otherwise the first blocking reason from purchaseStatus
		// is shown, in the warning color whenever canPurchaseNode fails.
		graphics.text(this.font, purchased ? "Shaped" : this.purchaseStatus(tree, progress, node), x + 12, y + 40, purchased ? COL_PURCHASED : this.canPurchaseNode(tree, progress, node) ? COL_TEXT : COL_WARN, false);
		// The description is capped at four wrapped lines, and drawWrapped returns the y just
		// below the last line drawn.
		int lineY = this.drawWrapped(graphics, node.description, x + 12, y + 56, width - 24, COL_MUTED, 4);
		if (!node.effects.isEmpty()) {
			graphics.text(this.font, "Effects", x + 12, lineY + 6, COL_TEXT, false);
			// The heading is drawn at lineY+6, so adding 19 places the first effect row under it.
			lineY += 19;
			for (AdjuchasEvolutionTree.Effect effect : node.effects) {
				graphics.text(this.font, this.effectLine(effect), x + 16, lineY, COL_MUTED, false);
				lineY += 11;
				// The bound is checked only after a row is drawn, so at least one effect row
				// always appears even when it crosses the panel's 10px bottom margin.
				if (lineY > y + height - 10)
					break;
			}
		}
	}

	private void renderTasks(GuiGraphicsExtractor graphics, AdjuchasEvolutionTree tree, AdjuchasEvolutionProgress progress, int x, int y, int width, int height) {
		this.drawPanel(graphics, x, y, width, height, "Hunt Tasks");
		int phase = AdjuchasEvolutionService.getActivePhase(progress);
		AdjuchasEvolutionTree.Phase phaseInfo = tree.getPhase(phase);
		int accent = opaque(tree.accentColor);
		graphics.text(this.font, phaseInfo == null ? "Phase " + phase : phaseInfo.title, x + 12, y + 26, accent, false);
		int lineY = y + 42;
		List<AdjuchasEvolutionTree.Task> tasks = tree.getTasksForPhase(phase);
		if (tasks.isEmpty()) {
			graphics.text(this.font, "No active tasks", x + 12, lineY, COL_MUTED, false);
			return;
		}
		// Each task takes a 34px row after a 52px header area, with at least one row. Example
		// height 181: (181-52)/34 = 3 rows, or fewer if the phase has fewer tasks.
		int taskRows = Math.max(1, Math.min(tasks.size(), Math.max(1, (height - 52) / 34)));
		for (int i = 0; i < taskRows; i++) {
			AdjuchasEvolutionTree.Task task = tasks.get(i);
			// The count is clamped to task.count so that neither the text nor the bar goes past
			// the target.
			int count = Math.min(task.count, progress.getTaskCount(task.id));
			graphics.text(this.font, fit(task.title, width - 30), x + 12, lineY, COL_TEXT, false);
			String progressText = taskProgressValue(task, progress, count);
			// The progress text is right-aligned by subtracting its measured pixel width from the
			// panel's inner right edge.
			graphics.text(this.font, progressText, x + width - 12 - this.font.width(progressText), lineY, COL_MUTED, false);
			// This is float division, so it never throws. A zero task.count gives NaN or infinity,
			// which drawProgress turns into an empty or a full bar.
			this.drawProgress(graphics, x + 12, lineY + 12, width - 24, 6, (float) count / (float) task.count, accent);
			graphics.text(this.font, fit(task.description, width - 24), x + 12, lineY + 21, COL_MUTED, false);
			lineY += 34;
		}
	}

	private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String title) {
		graphics.fill(x, y, x + width, y + height, COL_PANEL);
		this.drawBorder(graphics, x, y, width, height, COL_PANEL_ALT);
		graphics.text(this.font, title, x + 10, y + 8, COL_TEXT, false);
	}

	private void drawBorder(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color) {
		// Draws four 1px strips inside the given box, so the border does not enlarge the box.
		graphics.fill(x, y, x + width, y + 1, color);
		graphics.fill(x, y + height - 1, x + width, y + height, color);
		graphics.fill(x, y, x + 1, y + height, color);
		graphics.fill(x + width - 1, y, x + width, y + height, color);
	}

	private void drawProgress(GuiGraphicsExtractor graphics, int x, int y, int width, int height, float progress, int color) {
		graphics.fill(x, y, x + width, y + height, 0xFF202B33);
		// The ratio is clamped to 0..1 before scaling and the pixel width to 0..width after it.
		// Example width 100, progress 0.456: 46 pixels filled.
		int fill = Math.max(0, Math.min(width, Math.round(width * Math.max(0.0F, Math.min(1.0F, progress)))));
		graphics.fill(x, y, x + fill, y + height, color);
	}

	private int drawWrapped(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int color, int maxLines) {
		// A null text draws as empty. The wrap width is at least 20px, and lines are spaced 10px
		// apart.
		List<FormattedCharSequence> lines = this.font.split(Component.literal(text == null ? "" : text), Math.max(20, width));
		int rendered = Math.min(maxLines, lines.size());
		for (int i = 0; i < rendered; i++) {
			graphics.text(this.font, lines.get(i), x, y + i * 10, color, false);
		}
		return y + rendered * 10;
	}

	// Action ids: 1 purchase, 2 complete threshold, 3 turn in material, 4 start trial
	private void purchaseSelected() {
		// The purchase rules are checked again at click time, so a node that stopped being
		// purchasable since the last frame sends nothing. Action 1 carries the node id.
		AdjuchasEvolutionTree tree = this.getTree();
		AdjuchasEvolutionProgress progress = this.getProgress();
		AdjuchasEvolutionTree.Node node = tree == null ? null : tree.getNode(this.selectedNodeId);
		if (node == null || !this.canPurchaseNode(tree, progress, node))
			return;
		ClientPacketDistributor.sendToServer(new AdjuchasEvolutionActionPayload(1, node.id));
	}

	private void turnInMaterial() {
		// Repeats the enabled state set by updateTurnInButton. Action 3 is sent with an empty id.
		if (this.turnInButton == null || !this.turnInButton.active)
			return;
		ClientPacketDistributor.sendToServer(new AdjuchasEvolutionActionPayload(3, ""));
	}

	private void startTrial() {
		// Sends action 4 only while updateStartTrialButton leaves the button enabled.
		if (this.startTrialButton == null || !this.startTrialButton.active)
			return;
		ClientPacketDistributor.sendToServer(new AdjuchasEvolutionActionPayload(4, ""));
	}

	private void completeThreshold() {
		// Sends action 2 only while updateCapstoneButton leaves the button enabled.
		if (this.capstoneButton == null || !this.capstoneButton.active)
			return;
		ClientPacketDistributor.sendToServer(new AdjuchasEvolutionActionPayload(2, ""));
	}

	private void updateActionButtons(AdjuchasEvolutionTree tree, AdjuchasEvolutionProgress progress) {
		this.updatePurchaseButton(tree, progress);
		this.updateTurnInButton(tree, progress);
		this.updateStartTrialButton(tree, progress);
		this.updateCapstoneButton(progress);
	}

	private void updatePurchaseButton(AdjuchasEvolutionTree tree, AdjuchasEvolutionProgress progress) {
		if (this.purchaseButton == null || tree == null)
			return;
		AdjuchasEvolutionTree.Node node = tree.getNode(this.selectedNodeId);
		// Hidden once the capstone is complete or can be activated, which frees the shared slot
		// for the capstone button. The label reads "Select Trait" whenever the button is disabled,
		// including for a selected node that cannot be bought.
		boolean visible = !this.isCapstoneComplete(progress) && !this.canActivateCapstone(progress);
		boolean active = visible && node != null && this.canPurchaseNode(tree, progress, node);
		this.purchaseButton.visible = visible;
		this.purchaseButton.active = active;
		this.purchaseButton.setMessage(Component.literal(active ? "Shape Trait" : "Select Trait"));
	}

	private void updateTurnInButton(AdjuchasEvolutionTree tree, AdjuchasEvolutionProgress progress) {
		if (this.turnInButton == null)
			return;
		AdjuchasEvolutionTree.Task task = this.getActiveHarvestTask(progress, tree);
		boolean visible = !this.isCapstoneComplete(progress) && task != null;
		// Short-circuiting means task is only dereferenced when visible is true, and visible
		// implies task is non-null.
		boolean active = visible && progress.getMaterialCount(task.materialId) > 0;
		this.turnInButton.visible = visible;
		this.turnInButton.active = active;
		this.turnInButton.setMessage(Component.literal(active ? "Turn In Material" : "No Material"));
	}

	private void updateStartTrialButton(AdjuchasEvolutionTree tree, AdjuchasEvolutionProgress progress) {
		if (this.startTrialButton == null)
			return;
		AdjuchasEvolutionTree.Task task = this.getActiveSurvivalTask(progress, tree);
		boolean started = task != null && progress.startedTrials.contains(task.id);
		// Visible while the active phase has an unfinished survival task. It is enabled only if
		// that trial has not started and every task listed before it in its phase is complete, and
		// its label switches to "Trial Active" once the trial starts.
		boolean visible = !this.isCapstoneComplete(progress) && task != null && progress.getTaskCount(task.id) < task.count;
		boolean active = visible && !started && this.areTasksBeforeComplete(progress, tree, task);
		this.startTrialButton.visible = visible;
		this.startTrialButton.active = active;
		this.startTrialButton.setMessage(Component.literal(started ? "Trial Active" : "Start Trial"));
	}

	private void updateCapstoneButton(AdjuchasEvolutionProgress progress) {
		if (this.capstoneButton == null)
			return;
		// Visibility and enabled state are the same here: shown only while the capstone is
		// incomplete and all of its requirements are met.
		boolean active = !this.isCapstoneComplete(progress) && this.canActivateCapstone(progress);
		this.capstoneButton.visible = active;
		this.capstoneButton.active = active;
		this.capstoneButton.setMessage(Component.literal("Complete Threshold"));
	}

	private AdjuchasEvolutionProgress getProgress() {
		// Returns null when there is no client or player, which makes the render path show the
		// "unavailable" message instead of panels.
		return this.minecraft == null || this.minecraft.player == null ? null : AdjuchasEvolutionCapability.get(this.minecraft.player);
	}

	private AdjuchasEvolutionTree getTree() {
		return this.minecraft == null || this.minecraft.player == null ? null : AdjuchasEvolutionService.getTree(this.minecraft.player);
	}

	private void ensureSelectedNode(AdjuchasEvolutionTree tree) {
		if (tree.getNode(this.selectedNodeId) != null)
			return;
		// Falls back to the first node in tree order, or to the empty id when the tree has no
		// nodes.
		this.selectedNodeId = tree.nodes.isEmpty() ? "" : tree.nodes.get(0).id;
	}

	private boolean canPurchaseNode(AdjuchasEvolutionTree tree, AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree.Node node) {
		// A node is purchasable only if it is unbought, points remain, its phase is available, its
		// phase holds fewer than two purchases and no rival in its exclusive group is bought.
		if (tree == null || progress == null || node == null || progress.purchasedNodes.contains(node.id))
			return false;
		if (progress.getUnspentPoints() <= 0 || !AdjuchasEvolutionService.isNodePhaseAvailable(progress, node))
			return false;
		// Each phase allows at most two purchases. Example: with two phase 1 nodes bought, a third
		// phase 1 node is blocked even when points remain.
		if (AdjuchasEvolutionService.getPurchasedNodeCountForPhase(progress, tree, node.phase) >= 2)
			return false;
		return !this.isExclusiveBlocked(tree, progress, node);
	}

	private boolean isExclusiveBlocked(AdjuchasEvolutionTree tree, AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree.Node node) {
		// An empty group means the node has no rivals. Otherwise nodes that share a group exclude
		// each other, and the reference check other != node skips the node itself.
		if (node.exclusiveGroup.isEmpty())
			return false;
		for (AdjuchasEvolutionTree.Node other : tree.nodes) {
			if (other != node && node.exclusiveGroup.equals(other.exclusiveGroup) && progress.purchasedNodes.contains(other.id))
				return true;
		}
		return false;
	}

	private String purchaseStatus(AdjuchasEvolutionTree tree, AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree.Node node) {
		// Returns the first failing reason in this order: phase, exclusivity, phase limit, points.
		// A phase-locked node with zero points therefore shows "Phase locked". "Ready" means every
		// check passed.
		if (progress == null)
			return "Unavailable";
		if (!AdjuchasEvolutionService.isNodePhaseAvailable(progress, node))
			return "Phase locked";
		if (this.isExclusiveBlocked(tree, progress, node))
			return "Branch already shaped";
		if (AdjuchasEvolutionService.getPurchasedNodeCountForPhase(progress, tree, node.phase) >= 2)
			return "Phase choices filled";
		if (progress.getUnspentPoints() <= 0)
			return "No Adjuchas points available";
		return "Ready";
	}

	private String taskProgressValue(AdjuchasEvolutionTree.Task task, AdjuchasEvolutionProgress progress, int count) {
		String value = count + "/" + task.count;
		// Unfinished harvest tasks also show the held material count, and survival trials show
		// "active" once started. The result is trimmed to 120px.
		if ("harvest".equals(task.type)) {
			int held = progress == null ? 0 : progress.getMaterialCount(task.materialId);
			if (held > 0 && count < task.count)
				value = value + " held " + held;
		} else if ("final_survive".equals(task.type) && progress != null && progress.startedTrials.contains(task.id)) {
			value = value + " active";
		}
		return fit(value, 120);
	}

	private AdjuchasEvolutionTree.Task getActiveHarvestTask(AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree tree) {
		if (progress == null || tree == null)
			return null;
		int activePhase = AdjuchasEvolutionService.getActivePhase(progress);
		// Returns the first unfinished harvest task of the active phase in tree order, or null
		// when there is none, which hides the Turn In button.
		for (AdjuchasEvolutionTree.Task task : tree.getTasksForPhase(activePhase)) {
			if ("harvest".equals(task.type) && progress.getTaskCount(task.id) < task.count)
				return task;
		}
		return null;
	}

	private AdjuchasEvolutionTree.Task getActiveSurvivalTask(AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree tree) {
		if (progress == null || tree == null)
			return null;
		int activePhase = AdjuchasEvolutionService.getActivePhase(progress);
		// Works like getActiveHarvestTask but for "final_survive" tasks, and drives the Start
		// Trial button.
		for (AdjuchasEvolutionTree.Task task : tree.getTasksForPhase(activePhase)) {
			if ("final_survive".equals(task.type) && progress.getTaskCount(task.id) < task.count)
				return task;
		}
		return null;
	}

	private boolean areTasksBeforeComplete(AdjuchasEvolutionProgress progress, AdjuchasEvolutionTree tree, AdjuchasEvolutionTree.Task target) {
		if (progress == null || tree == null || target == null)
			return false;
		// Walks the target's phase in list order and returns true on reaching the target only if
		// every earlier task met its count. It returns false when the target is not in the list.
		for (AdjuchasEvolutionTree.Task task : tree.getTasksForPhase(target.phase)) {
			if (target.id.equals(task.id))
				return true;
			if (progress.getTaskCount(task.id) < task.count)
				return false;
		}
		return false;
	}

	private boolean isCapstoneComplete(AdjuchasEvolutionProgress progress) {
		return progress != null && progress.capstoneComplete;
	}

	private boolean canActivateCapstone(AdjuchasEvolutionProgress progress) {
		// Requires the capstone to be incomplete, at least eight points spent and completedPhases
		// to hold the keys "phase_1" through "phase_4".
		if (progress == null || progress.capstoneComplete || progress.getPointsSpent() < 8)
			return false;
		for (int phase = 1; phase <= 4; phase++) {
			if (!progress.completedPhases.contains("phase_" + phase))
				return false;
		}
		return true;
	}

	private String effectLine(AdjuchasEvolutionTree.Effect effect) {
		String type = effect.type.replace('_', ' ');
		// Whole amounts print without decimals and others with one decimal. Locale.ROOT keeps the
		// separator a dot. Example: type "a_b" with amount 0.5 gives "0.5 a b", and with amount
		// 3.0 gives "3 a b".
		String amount = Math.rint(effect.amount) == effect.amount ? String.valueOf((int) effect.amount) : String.format(Locale.ROOT, "%.1f", effect.amount);
		return amount + " " + type;
	}

	private String fit(String text, int maxWidth) {
		if (text == null || this.font.width(text) <= maxWidth)
			return text == null ? "" : text;
		// Cuts the text to fit with room for the "..." suffix, using at least 1px. Null text
		// becomes "".
		return this.font.plainSubstrByWidth(text, Math.max(1, maxWidth - this.font.width("..."))) + "...";
	}

	private static int opaque(int rgb) {
		// Forces full alpha and keeps the RGB bits, so 0x123456 becomes 0xFF123456.
		return 0xFF000000 | rgb & 0x00FFFFFF;
	}

	private static int dim(int argb, int alpha) {
		// Replaces the alpha byte, so alpha 170 yields 0xAA followed by the original RGB.
		return alpha << 24 | argb & 0x00FFFFFF;
	}

	private static NodeBounds getNodeBounds(AdjuchasEvolutionTree tree) {
		// The defaults 0..1 apply only to an empty tree. Otherwise the bounds come from the first
		// node and then widen to the min and max of all node coordinates.
		int minX = 0;
		int maxX = 1;
		int minY = 0;
		int maxY = 1;
		boolean first = true;
		for (AdjuchasEvolutionTree.Node node : tree.nodes) {
			if (first) {
				minX = maxX = node.x;
				minY = maxY = node.y;
				first = false;
			} else {
				minX = Math.min(minX, node.x);
				maxX = Math.max(maxX, node.x);
				minY = Math.min(minY, node.y);
				maxY = Math.max(maxY, node.y);
			}
		}
		return new NodeBounds(minX, maxX, minY, maxY);
	}

	private static int toGraphX(int nodeX, NodeBounds bounds, int innerX, int innerWidth) {
		// Maps the node's position within the x span linearly onto the inner width, minus one node
		// width and a 20px margin. Example innerW 438, span 0..4: scale 81.5, so x=2 lands at
		// innerX+10+163. A zero span divides by 1, which puts every node at innerX+10.
		double scale = (double) (innerWidth - NODE_W - 20) / Math.max(1, bounds.maxX - bounds.minX);
		return innerX + 10 + (int) Math.round((nodeX - bounds.minX) * scale);
	}

	private static int toGraphY(int nodeY, NodeBounds bounds, int innerY, int innerHeight) {
		double scale = (double) (innerHeight - NODE_H - 48) / Math.max(1, bounds.maxY - bounds.minY);
		// The vertical mapping starts 34px down to leave room for the phase labels and reserves
		// 48px plus one node height. A zero span puts every node at innerY+34.
		return innerY + 34 + (int) Math.round((nodeY - bounds.minY) * scale);
	}

	private record NodeBounds(int minX, int maxX, int minY, int maxY) {
	}

	private record NodeRegion(String nodeId, int x, int y, int width, int height) {
		/**
		 * A half-open test, the same as the hover test in renderGraph, so adjacent boxes never
		 * both match a point.
		 */
		private boolean contains(double pointX, double pointY) {
			return pointX >= this.x && pointX < this.x + this.width && pointY >= this.y && pointY < this.y + this.height;
		}
	}
}

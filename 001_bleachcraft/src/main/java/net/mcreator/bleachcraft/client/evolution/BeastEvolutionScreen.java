/*
 * Draws a full-screen panel for the player's Beast evolution and sends the player's chosen actions
 * to the server as `BeastEvolutionActionPayload` packets. Each frame, `extractRenderState` reads
 * the player's progress and active tree, lays out four areas and draws them: a header, a node
 * graph, a detail panel for the selected node and a task list. It then updates which action
 * buttons are shown or enabled. Nodes drawn in the graph are recorded as click regions, and a
 * later left click on one changes the selected node. The button handlers send packets and do not
 * change progress on the client.
 */
package net.mcreator.bleachcraft.client.evolution;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionTree;
import net.mcreator.bleachcraft.network.BeastEvolutionActionPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class BeastEvolutionScreen
extends Screen {
    private static final int COL_BG = -268040180;
    private static final int COL_PANEL = -652994784;
    private static final int COL_PANEL_ALT = -652533456;
    private static final int COL_TEXT = -1511946;
    private static final int COL_MUTED = -6905160;
    private static final int COL_LOCKED = -12893358;
    private static final int COL_PURCHASED = -8785242;
    private static final int COL_WARN = -16021;
    private static final int NODE_W = 82;
    private static final int NODE_H = 26;
    /**
     * Rebuilt on every `renderGraph` call, so clicks are matched against the node boxes from the
     * most recent frame. The list is empty until the first frame is drawn.
     */
    private final List<NodeRegion> nodeRegions = new ArrayList<NodeRegion>();
    /**
     * Holds the id of the selected node. `ensureSelectedNode` replaces an id that no longer
     * matches any node in the active tree.
     */
    private String selectedNodeId = "";
    private Button purchaseButton;
    private Button turnInButton;
    private Button startTrialButton;
    private Button capstoneButton;
    private Button resetButton;
    private Button menosButton;
    /**
     * Set by the first press of the reset button. It is cleared by any other action, by selecting
     * a node, or when the reset button is hidden.
     */
    private boolean resetConfirm;

    public BeastEvolutionScreen() {
        super(Component.literal("Beast Hollow Evolution"));
    }

    @Override
    protected void init() {
        // Places the button row 30 pixels above the bottom edge, but never above y = 24 on very
        // short windows.
        int y = Math.max(24, this.height - 30);
        int right = Math.max(190, this.width - 18);
        int gap = 8;
        int purchaseW = 152;
        int actionW = 128;
        // Buttons are laid out from right to left. For a width of 854, right is 836, the purchase
        // slot starts at 684, the start slot at 548 and the turn-in slot at 412.
        int purchaseX = Math.max(108, right - purchaseW);
        int startX = Math.max(108, purchaseX - gap - actionW);
        int turnInX = Math.max(108, startX - gap - actionW);
        this.addRenderableWidget(Button.builder(Component.literal("Close"), button -> this.onClose()).bounds(18, y, 82, 20).build());
        this.turnInButton = this.addRenderableWidget(Button.builder(Component.literal("Turn In Material"), button -> this.turnInMaterial()).bounds(turnInX, y, actionW, 20).build());
        this.startTrialButton = this.addRenderableWidget(Button.builder(Component.literal("Start Trial"), button -> this.startTrial()).bounds(startX, y, actionW, 20).build());
        this.purchaseButton = this.addRenderableWidget(Button.builder(Component.literal("Evolve Trait"), button -> this.purchaseSelected()).bounds(purchaseX, y, purchaseW, 20).build());
        // The capstone and Menos buttons share the purchase slot, and the reset button shares the
        // start slot. The visibility rules in the update methods show at most one button per
        // shared slot.
        this.capstoneButton = this.addRenderableWidget(Button.builder(Component.literal("Complete Evolution"), button -> this.completeEvolution()).bounds(purchaseX, y, purchaseW, 20).build());
        this.resetButton = this.addRenderableWidget(Button.builder(Component.literal("Reset Beast Type"), button -> this.resetEvolution()).bounds(startX, y, actionW, 20).build());
        this.menosButton = this.addRenderableWidget(Button.builder(Component.literal("Start Menos Trials"), button -> this.becomeMenos()).bounds(purchaseX, y, purchaseW, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        this.extractBackground(graphics, mouseX, mouseY, delta);
        graphics.fill(0, 0, this.width, this.height, COL_BG);
        BeastEvolutionProgress progress = this.getProgress();
        BeastEvolutionTree tree = this.getTree();
        // Progress or tree is null when there is no client or player; a fallback message is drawn
        // instead of the panels.
        if (progress == null || tree == null) {
            graphics.centeredText(this.font, "Beast evolution unavailable", this.width / 2, this.height / 2 - 5, COL_TEXT);
            super.extractRenderState(graphics, mouseX, mouseY, delta);
            return;
        }
        this.ensureSelectedNode(tree);
        int margin = 18;
        int top = 18;
        // For a 854×300 window, bottom is 258, contentW is 818 and graphW is max(230, min(558,
        // 474)) = 474. That leaves sideW = 332 for the detail and task panels on the right.
        int bottom = Math.max(top + 160, this.height - 42);
        int contentW = Math.max(260, this.width - margin * 2);
        int graphW = Math.max(230, Math.min(contentW - 260, (int)((double)contentW * 0.58)));
        int sideW = Math.max(220, contentW - graphW - 12);
        int graphX = margin;
        int graphY = top + 48;
        int graphH = Math.max(134, bottom - graphY);
        int sideX = graphX + graphW + 12;
        // The side column is split between details and tasks. For a height of 300, graphH is 192,
        // detailsH is 94, tasksY is 170 and tasksH is 88.
        int detailsH = Math.max(94, graphH / 2 - 5);
        int tasksY = graphY + detailsH + 10;
        int tasksH = Math.max(88, graphH - detailsH - 10);
        this.renderHeader(graphics, tree, progress, margin, top, contentW);
        this.renderGraph(graphics, tree, progress, graphX, graphY, graphW, graphH, mouseX, mouseY);
        this.renderDetails(graphics, tree, progress, sideX, graphY, sideW, detailsH);
        this.renderTasks(graphics, tree, progress, sideX, tasksY, sideW, tasksH);
        // Button state is computed after drawing, from the same progress and tree, so a reset that
        // is no longer allowed is disarmed within one frame.
        this.updateActionButtons(tree, progress);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the primary (left) button selects nodes. A hit consumes the click before the
        // widgets get it, and any other click falls through to the standard screen handling.
        if (event.button() == 0) {
            for (NodeRegion region : this.nodeRegions) {
                if (!region.contains(event.x(), event.y())) continue;
                this.selectedNodeId = region.nodeId;
                // Changing the selection disarms a pending reset, so the next reset press asks for
                // confirmation again.
                this.resetConfirm = false;
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(null);
        }
    }

    private void renderHeader(GuiGraphicsExtractor graphics, BeastEvolutionTree tree, BeastEvolutionProgress progress, int x, int y, int w) {
        int accent = BeastEvolutionScreen.opaque(tree.accentColor);
        graphics.text(this.font, "Evolution", x, y, COL_TEXT, false);
        graphics.text(this.font, tree.displayName, x + 76, y, accent, false);
        // Example output: "BEP 2/5   shaped 3/8   phase 2/4". The fixed 8 and 4 match the
        // spent-point and phase limits that `canActivateCapstone` checks.
        String points = "BEP " + progress.getUnspentPoints() + "/" + progress.getPointsEarned() + "   shaped " + progress.getPointsSpent() + "/8" + "   phase " + BeastEvolutionService.getActivePhase(progress) + "/4";
        graphics.text(this.font, points, x, y + 18, COL_MUTED, false);
        // Draws a 2-pixel divider in the tree's accent colour, with its alpha set to 170.
        graphics.fill(x, y + 34, x + w, y + 36, BeastEvolutionScreen.dim(accent, 170));
    }

    private void renderGraph(GuiGraphicsExtractor graphics, BeastEvolutionTree tree, BeastEvolutionProgress progress, int x, int y, int w, int h, int mouseX, int mouseY) {
        this.drawPanel(graphics, x, y, w, h, "Evolution Tree");
        // Regions are cleared here and re-added for each node drawn below, so clicks always match
        // the current layout.
        this.nodeRegions.clear();
        int contentX = x + 10;
        int contentY = y + 24;
        int contentW = Math.max(120, w - 20);
        int contentH = Math.max(82, h - 34);
        graphics.fill(contentX, contentY, contentX + contentW, contentY + contentH, 1510542096);
        Bounds bounds = BeastEvolutionScreen.getNodeBounds(tree);
        for (BeastEvolutionTree.Phase phase : tree.phases) {
            // Splits the inner width into four equal columns, one per phase. With contentW 454 the
            // column is 109 pixels wide, so the phase 3 label sits 218 pixels to the right of the
            // first.
            int phaseX = contentX + 8 + (phase.phase - 1) * Math.max(1, (contentW - 16) / 4);
            graphics.text(this.font, "Phase " + phase.phase, phaseX, contentY + 7, COL_MUTED, false);
        }
        for (BeastEvolutionTree.Node node : tree.nodes) {
            int nx = BeastEvolutionScreen.toGraphX(node.x, bounds, contentX, contentW);
            int ny = BeastEvolutionScreen.toGraphY(node.y, bounds, contentY, contentH);
            boolean purchased = progress.purchasedNodes.contains(node.id);
            boolean canBuy = this.canPurchaseNode(tree, progress, node);
            boolean selected = node.id.equals(this.selectedNodeId);
            boolean hover = mouseX >= nx && mouseX < nx + NODE_W && mouseY >= ny && mouseY < ny + NODE_H;
            // The fill colour has three states: purchased, purchasable now, or locked.
            int fill = purchased ? -1441647329 : (canBuy ? -1440601544 : -1724762043);
            // Border priority: the selected node uses the accent colour, then hover, then
            // purchased or locked.
            int border = selected ? BeastEvolutionScreen.opaque(tree.accentColor) : (hover ? -4733993 : (purchased ? COL_PURCHASED : COL_LOCKED));
            graphics.fill(nx, ny, nx + NODE_W, ny + NODE_H, fill);
            this.drawBorder(graphics, nx, ny, NODE_W, NODE_H, border);
            // The title is cut to 72 pixels so it stays inside the 82-pixel box after the 5-pixel
            // left padding.
            graphics.text(this.font, this.fit(node.title, 72), nx + 5, ny + 5, purchased ? COL_PURCHASED : (canBuy ? COL_TEXT : COL_MUTED), false);
            graphics.text(this.font, "P" + node.phase, nx + NODE_W - 17, ny + NODE_H - 10, COL_MUTED, false);
            this.nodeRegions.add(new NodeRegion(node.id, nx, ny, NODE_W, NODE_H));
        }
    }

    private void renderDetails(GuiGraphicsExtractor graphics, BeastEvolutionTree tree, BeastEvolutionProgress progress, int x, int y, int w, int h) {
        this.drawPanel(graphics, x, y, w, h, "Trait Detail");
        BeastEvolutionTree.Node node = tree.getNode(this.selectedNodeId);
        if (node == null) {
            graphics.text(this.font, "Select a Beast trait", x + 12, y + 28, COL_MUTED, false);
            return;
        }
        int accent = BeastEvolutionScreen.opaque(tree.accentColor);
        boolean purchased = progress.purchasedNodes.contains(node.id);
        graphics.text(this.font, node.title, x + 12, y + 26, purchased ? COL_PURCHASED : accent, false);
        // Purchased nodes read "Shaped". Otherwise the text comes from `purchaseStatus` and is
        // coloured as a warning unless the node can be bought.
        graphics.text(this.font, purchased ? "Shaped" : this.purchaseStatus(tree, progress, node), x + 12, y + 40, purchased ? COL_PURCHASED : (this.canPurchaseNode(tree, progress, node) ? COL_TEXT : COL_WARN), false);
        // Shows at most four lines of description. The returned y is where the effects list
        // begins.
        int nextY = this.drawWrapped(graphics, node.description, x + 12, y + 56, w - 24, COL_MUTED, 4);
        if (node.effects.isEmpty()) {
            return;
        }
        graphics.text(this.font, "Effects", x + 12, nextY + 6, COL_TEXT, false);
        int effectY = nextY + 19;
        // Stop listing effects once the panel runs out of room.
        for (BeastEvolutionTree.Effect effect : node.effects) {
            graphics.text(this.font, this.effectLine(effect), x + 16, effectY, COL_MUTED, false);
            // Advances 11 pixels per effect and stops once the next row would fall within 10
            // pixels of the panel bottom.
            if ((effectY += 11) <= y + h - 10) continue;
            break;
        }
    }

    private void renderTasks(GuiGraphicsExtractor graphics, BeastEvolutionTree tree, BeastEvolutionProgress progress, int x, int y, int w, int h) {
        this.drawPanel(graphics, x, y, w, h, "Body Tasks");
        int phase = BeastEvolutionService.getActivePhase(progress);
        // `phaseInfo` may be null; the title then falls back to "Phase N".
        BeastEvolutionTree.Phase phaseInfo = tree.getPhase(phase);
        int accent = BeastEvolutionScreen.opaque(tree.accentColor);
        graphics.text(this.font, phaseInfo == null ? "Phase " + phase : phaseInfo.title, x + 12, y + 26, accent, false);
        int cy = y + 42;
        List<BeastEvolutionTree.Task> tasks = tree.getTasksForPhase(phase);
        if (tasks.isEmpty()) {
            graphics.text(this.font, "No active tasks", x + 12, cy, COL_MUTED, false);
            return;
        }
        // Each task row takes 32 pixels after 52 pixels of header. For example, h = 88 gives 1 row
        // and h = 150 gives 3. At least one row is always shown when tasks exist.
        int visibleTasks = Math.max(1, Math.min(tasks.size(), Math.max(1, (h - 52) / 32)));
        for (int i = 0; i < visibleTasks; ++i) {
            BeastEvolutionTree.Task task = tasks.get(i);
            // Capped at the task's required count, so the ratio and the "x/y" text never go past
            // full.
            int current = Math.min(task.count, progress.getTaskCount(task.id));
            graphics.text(this.font, this.fit(task.title, w - 30), x + 12, cy, COL_TEXT, false);
            String value = this.taskProgressValue(task, progress, current);
            graphics.text(this.font, value, x + w - 12 - this.font.width(value), cy, COL_MUTED, false);
            // Fills the bar by the ratio of `current` to `count`. `drawProgress` clamps it into
            // 0..1.
            this.drawProgress(graphics, x + 12, cy + 12, w - 24, 6, (float)current / (float)task.count, accent);
            cy += 32;
        }
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h, String title) {
        graphics.fill(x, y, x + w, y + h, COL_PANEL);
        this.drawBorder(graphics, x, y, w, h, COL_PANEL_ALT);
        graphics.text(this.font, title, x + 10, y + 8, COL_TEXT, false);
    }

    /**
     * Draws a 1-pixel outline as four thin fills: top, bottom, left, right.
     */
    private void drawBorder(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int color) {
        graphics.fill(x, y, x + w, y + 1, color);
        graphics.fill(x, y + h - 1, x + w, y + h, color);
        graphics.fill(x, y, x + 1, y + h, color);
        graphics.fill(x + w - 1, y, x + w, y + h, color);
    }

    private void drawProgress(GuiGraphicsExtractor graphics, int x, int y, int w, int h, float percent, int color) {
        graphics.fill(x, y, x + w, y + h, -14538698);
        // Clamps the fraction to 0..1, then rounds. For w = 200 and percent = 0.5 the filled width
        // is 100. A NaN ratio rounds to 0, so the bar stays empty.
        int fillW = Math.max(0, Math.min(w, Math.round((float)w * Math.max(0.0f, Math.min(1.0f, percent)))));
        graphics.fill(x, y, x + fillW, y + h, color);
    }

    private int drawWrapped(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int color, int maxLines) {
        // Null text is drawn as empty. The wrap width is kept at 20 pixels or more so very narrow
        // panels still split.
        List<FormattedCharSequence> lines = this.font.split(Component.literal(text == null ? "" : text), Math.max(20, width));
        int count = Math.min(maxLines, lines.size());
        for (int i = 0; i < count; ++i) {
            graphics.text(this.font, lines.get(i), x, y + i * 10, color, false);
        }
        // Returns the y just below the last drawn line, at 10 pixels per line.
        return y + count * 10;
    }

    private void purchaseSelected() {
        BeastEvolutionTree tree = this.getTree();
        BeastEvolutionProgress progress = this.getProgress();
        // Rechecks purchasability at click time, because the button state is only refreshed once
        // per frame.
        BeastEvolutionTree.Node node = tree == null ? null : tree.getNode(this.selectedNodeId);
        if (node == null || !this.canPurchaseNode(tree, progress, node)) {
            return;
        }
        this.resetConfirm = false;
        // Sends action code 1 with the node id. The other handlers send their own codes with an
        // empty id.
        ClientPacketDistributor.sendToServer(new BeastEvolutionActionPayload(1, node.id), new CustomPacketPayload[0]);
    }

    private void turnInMaterial() {
        // Acts only while the button is enabled, which mirrors the rules in `updateTurnInButton`.
        if (this.turnInButton == null || !this.turnInButton.active) {
            return;
        }
        this.resetConfirm = false;
        ClientPacketDistributor.sendToServer(new BeastEvolutionActionPayload(5, ""), new CustomPacketPayload[0]);
    }

    private void startTrial() {
        if (this.startTrialButton == null || !this.startTrialButton.active) {
            return;
        }
        this.resetConfirm = false;
        ClientPacketDistributor.sendToServer(new BeastEvolutionActionPayload(6, ""), new CustomPacketPayload[0]);
    }

    private void completeEvolution() {
        if (this.capstoneButton == null || !this.capstoneButton.active) {
            return;
        }
        this.resetConfirm = false;
        ClientPacketDistributor.sendToServer(new BeastEvolutionActionPayload(2, ""), new CustomPacketPayload[0]);
    }

    private void resetEvolution() {
        if (this.resetButton == null || !this.resetButton.active) {
            return;
        }
        // The first press only arms the reset; the second press sends it.
        if (!this.resetConfirm) {
            this.resetConfirm = true;
            // The label is set here right away. `updateResetButton` also keeps it in sync on later
            // frames.
            this.resetButton.setMessage(Component.literal("Confirm Reset"));
            return;
        }
        this.resetConfirm = false;
        // Disarms before sending, so a reset that is still allowed afterwards needs two presses
        // again.
        ClientPacketDistributor.sendToServer(new BeastEvolutionActionPayload(3, ""), new CustomPacketPayload[0]);
    }

    private void becomeMenos() {
        if (this.menosButton == null || !this.menosButton.active) {
            return;
        }
        this.resetConfirm = false;
        ClientPacketDistributor.sendToServer(new BeastEvolutionActionPayload(4, ""), new CustomPacketPayload[0]);
    }

    private void updateActionButtons(BeastEvolutionTree tree, BeastEvolutionProgress progress) {
        this.updatePurchaseButton(tree, progress);
        this.updateTurnInButton(tree, progress);
        this.updateStartTrialButton(tree, progress);
        this.updateCapstoneButton(progress);
        this.updateResetButton(progress);
        this.updateMenosButton(progress);
    }

    private void updatePurchaseButton(BeastEvolutionTree tree, BeastEvolutionProgress progress) {
        if (this.purchaseButton == null) {
            return;
        }
        BeastEvolutionTree.Node node = tree.getNode(this.selectedNodeId);
        // Hidden once the capstone can be activated or is complete, which frees its slot for the
        // capstone or Menos button.
        boolean visible = !this.isCapstoneComplete(progress) && !this.canActivateCapstone(progress);
        boolean active = visible && node != null && this.canPurchaseNode(tree, progress, node);
        this.purchaseButton.visible = visible;
        this.purchaseButton.active = active;
        // A disabled button reads "Select Trait", whether or not a node is selected.
        this.purchaseButton.setMessage(Component.literal(active ? "Evolve Trait" : "Select Trait"));
    }

    private void updateTurnInButton(BeastEvolutionTree tree, BeastEvolutionProgress progress) {
        if (this.turnInButton == null) {
            return;
        }
        BeastEvolutionTree.Task task = this.getActiveHarvestTask(progress, tree);
        boolean visible = !this.isCapstoneComplete(progress) && task != null;
        // `task.materialId` is only read when visible is true, which requires a non-null task.
        boolean active = visible && progress.getMaterialCount(task.materialId) > 0;
        this.turnInButton.visible = visible;
        this.turnInButton.active = active;
        this.turnInButton.setMessage(Component.literal(active ? "Turn In Material" : "No Material"));
    }

    private void updateStartTrialButton(BeastEvolutionTree tree, BeastEvolutionProgress progress) {
        if (this.startTrialButton == null) {
            return;
        }
        BeastEvolutionTree.Task task = this.getActiveSurvivalTask(progress, tree);
        boolean started = task != null && progress.startedTrials.contains(task.id);
        // Shown while the first unfinished survival task of the active phase still needs progress.
        boolean visible = !this.isCapstoneComplete(progress) && task != null && progress.getTaskCount(task.id) < task.count;
        // Enabled only if that trial has not been started and every task listed before it in the
        // phase is already complete.
        boolean active = visible && !started && this.areTasksBeforeComplete(progress, tree, task);
        this.startTrialButton.visible = visible;
        this.startTrialButton.active = active;
        this.startTrialButton.setMessage(Component.literal(started ? "Trial Active" : "Start Trial"));
    }

    private void updateCapstoneButton(BeastEvolutionProgress progress) {
        if (this.capstoneButton == null) {
            return;
        }
        boolean active = !this.isCapstoneComplete(progress) && this.canActivateCapstone(progress);
        this.capstoneButton.visible = active;
        this.capstoneButton.active = active;
        this.capstoneButton.setMessage(Component.literal("Complete Evolution"));
    }

    private void updateResetButton(BeastEvolutionProgress progress) {
        if (this.resetButton == null) {
            return;
        }
        // Reset and Menos use the same condition, so they appear and disappear together in
        // separate slots.
        boolean active = this.isCapstoneComplete(progress) && !progress.readyForMenos;
        this.resetButton.visible = active;
        this.resetButton.active = active;
        // Hiding the button also disarms any pending confirmation.
        if (!active) {
            this.resetConfirm = false;
        }
        this.resetButton.setMessage(Component.literal(this.resetConfirm ? "Confirm Reset" : "Reset Beast Type"));
    }

    private void updateMenosButton(BeastEvolutionProgress progress) {
        if (this.menosButton == null) {
            return;
        }
        boolean active = this.isCapstoneComplete(progress) && !progress.readyForMenos;
        this.menosButton.visible = active;
        this.menosButton.active = active;
        this.menosButton.setMessage(Component.literal("Start Menos Trials"));
    }

    private BeastEvolutionProgress getProgress() {
        return this.minecraft != null && this.minecraft.player != null ? BeastEvolutionCapability.get(this.minecraft.player) : null;
    }

    private BeastEvolutionTree getTree() {
        return this.minecraft == null || this.minecraft.player == null ? null : BeastEvolutionService.getActiveTree(this.minecraft.player);
    }

    private void ensureSelectedNode(BeastEvolutionTree tree) {
        if (tree.getNode(this.selectedNodeId) != null) {
            return;
        }
        // Falls back to the first node in tree order, or to an empty id when the tree has no
        // nodes.
        this.selectedNodeId = tree.nodes.isEmpty() ? "" : tree.nodes.get(0).id;
    }

    private boolean canPurchaseNode(BeastEvolutionTree tree, BeastEvolutionProgress progress, BeastEvolutionTree.Node node) {
        // Checks run in order: not yet purchased, points left, phase unlocked, phase limit not
        // reached, no purchased rival in the same exclusive group.
        if (tree == null || progress == null || node == null || progress.purchasedNodes.contains(node.id)) {
            return false;
        }
        if (progress.getUnspentPoints() <= 0) {
            return false;
        }
        if (!BeastEvolutionService.isNodePhaseAvailable(progress, node)) {
            return false;
        }
        if (BeastEvolutionService.isPhaseNodeLimitReached(progress, tree, node.phase)) {
            return false;
        }
        return !this.isExclusiveBlocked(tree, progress, node);
    }

    private boolean isExclusiveBlocked(BeastEvolutionTree tree, BeastEvolutionProgress progress, BeastEvolutionTree.Node node) {
        // An empty group name means the node has no exclusive rivals.
        if (node.exclusiveGroup.isEmpty()) {
            return false;
        }
        for (BeastEvolutionTree.Node other : tree.nodes) {
            // Blocked when any other node in the same non-empty group is already purchased. The
            // node itself is skipped by identity.
            if (other == node || !node.exclusiveGroup.equals(other.exclusiveGroup) || !progress.purchasedNodes.contains(other.id)) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns the first failing reason, checked in a different order from `canPurchaseNode`:
     * phase, branch, phase limit, then points. "Ready" is returned only when none of these fail.
     */
    private String purchaseStatus(BeastEvolutionTree tree, BeastEvolutionProgress progress, BeastEvolutionTree.Node node) {
        if (progress == null) {
            return "Unavailable";
        }
        if (!BeastEvolutionService.isNodePhaseAvailable(progress, node)) {
            return "Phase locked";
        }
        if (this.isExclusiveBlocked(tree, progress, node)) {
            return "Branch already shaped";
        }
        if (BeastEvolutionService.isPhaseNodeLimitReached(progress, tree, node.phase)) {
            return "Phase choices filled";
        }
        if (progress.getUnspentPoints() <= 0) {
            return "No Beast points available";
        }
        return "Ready";
    }

    private String taskProgressValue(BeastEvolutionTree.Task task, BeastEvolutionProgress progress, int current) {
        String value = current + "/" + task.count;
        if ("harvest".equals(task.type)) {
            int held = progress == null ? 0 : progress.getMaterialCount(task.materialId);
            // For an unfinished harvest task, the held amount is appended, for example "2/5 held
            // 3".
            if (held > 0 && current < task.count) {
                value = value + " held " + held;
            }
        } else if (this.isSurvivalTask(task) && progress != null && progress.startedTrials.contains(task.id)) {
            value = value + " active";
        }
        // Kept within 120 pixels so the right-aligned value does not run far into the title.
        return this.fit(value, 120);
    }

    private BeastEvolutionTree.Task getActiveHarvestTask(BeastEvolutionProgress progress, BeastEvolutionTree tree) {
        if (progress == null || tree == null) {
            return null;
        }
        int phase = BeastEvolutionService.getActivePhase(progress);
        for (BeastEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
            // Returns the first harvest task of the active phase, in tree order, whose count is
            // not yet reached, or null.
            if (!"harvest".equals(task.type) || progress.getTaskCount(task.id) >= task.count) continue;
            return task;
        }
        return null;
    }

    private BeastEvolutionTree.Task getActiveSurvivalTask(BeastEvolutionProgress progress, BeastEvolutionTree tree) {
        if (progress == null || tree == null) {
            return null;
        }
        int phase = BeastEvolutionService.getActivePhase(progress);
        for (BeastEvolutionTree.Task task : tree.getTasksForPhase(phase)) {
            if (!this.isSurvivalTask(task) || progress.getTaskCount(task.id) >= task.count) continue;
            return task;
        }
        return null;
    }

    private boolean areTasksBeforeComplete(BeastEvolutionProgress progress, BeastEvolutionTree tree, BeastEvolutionTree.Task target) {
        if (progress == null || tree == null || target == null) {
            return false;
        }
        // Walks the phase's tasks in order. It returns true when the target is reached with every
        // earlier task full. It returns false at the first unfinished earlier task, or if the
        // target is not listed.
        for (BeastEvolutionTree.Task task : tree.getTasksForPhase(target.phase)) {
            if (target.id.equals(task.id)) {
                return true;
            }
            if (progress.getTaskCount(task.id) >= task.count) continue;
            return false;
        }
        return false;
    }

    private boolean isSurvivalTask(BeastEvolutionTree.Task task) {
        return task != null && ("survive".equals(task.type) || "final_survive".equals(task.type));
    }

    private boolean isCapstoneComplete(BeastEvolutionProgress progress) {
        return progress != null && progress.capstoneComplete;
    }

    private boolean canActivateCapstone(BeastEvolutionProgress progress) {
        // Requires 8 spent points and completion entries for all four phases, stored as "phase_1"
        // to "phase_4".
        if (progress == null || progress.capstoneComplete || progress.getPointsSpent() < 8) {
            return false;
        }
        for (int phase = 1; phase <= 4; ++phase) {
            if (progress.completedPhases.contains("phase_" + phase)) continue;
            return false;
        }
        return true;
    }

    private String effectLine(BeastEvolutionTree.Effect effect) {
        String name = effect.type.replace('_', ' ');
        // Whole amounts print with no decimals and others with one: 2.0 becomes "2" and 1.5
        // becomes "1.5". Underscores in the type name become spaces.
        String amount = Math.rint(effect.amount) == effect.amount ? String.valueOf((int)effect.amount) : String.format("%.1f", effect.amount);
        return amount + " " + name;
    }

    private String fit(String text, int width) {
        // Null becomes an empty string. Text that fits is returned unchanged.
        if (text == null || this.font.width(text) <= width) {
            return text == null ? "" : text;
        }
        // Keeps room for the "..." suffix, so the result stays within the given width. At least 1
        // pixel is kept for the text.
        return this.font.plainSubstrByWidth(text, Math.max(1, width - this.font.width("...")))  + "...";
    }

    private static int opaque(int rgb) {
        // Forces full alpha while keeping the RGB: 0x123456 becomes 0xFF123456.
        return 0xFF000000 | rgb & 0xFFFFFF;
    }

    private static int dim(int argb, int alpha) {
        // Replaces the alpha byte. An alpha of 170 gives an alpha byte of 0xAA.
        return alpha << 24 | argb & 0xFFFFFF;
    }

    /**
     * Finds the min and max node coordinates. An empty tree gives the range 0..1.
     */
    private static Bounds getNodeBounds(BeastEvolutionTree tree) {
        int minX = 0;
        int maxX = 1;
        int minY = 0;
        int maxY = 1;
        boolean initialized = false;
        for (BeastEvolutionTree.Node node : tree.nodes) {
            if (!initialized) {
                // The first node seeds all four bounds, so the default range of 0..1 does not
                // widen the real extent.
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

    // Maps tree coordinates into the graph area, leaving room for the node box.
    private static int toGraphX(int nodeX, Bounds bounds, int x, int w) {
        // With w = 454 the usable span is 352. With bounds 0..4 the scale is 88, so a node at x =
        // 2 lands 10 + 176 pixels in. `Math.max(1, …)` avoids dividing by zero when every node
        // shares one x.
        double scale = (double)(w - NODE_W - 20) / (double)Math.max(1, bounds.maxX - bounds.minX);
        return x + 10 + (int)Math.round((double)(nodeX - bounds.minX) * scale);
    }

    private static int toGraphY(int nodeY, Bounds bounds, int y, int h) {
        // Leaves 34 pixels at the top for the phase labels and 14 at the bottom. With h = 158 and
        // bounds 0..2 the scale is 42, so a node at y = 1 lands 34 + 42 pixels down.
        double scale = (double)(h - NODE_H - 48) / (double)Math.max(1, bounds.maxY - bounds.minY);
        return y + 34 + (int)Math.round((double)(nodeY - bounds.minY) * scale);
    }

    private static record Bounds(int minX, int maxX, int minY, int maxY) {
    }

    private static record NodeRegion(String nodeId, int x, int y, int w, int h) {
        boolean contains(double px, double py) {
            // The box is half-open: the left and top edges count as inside, the right and bottom
            // edges do not. This matches the hover test in `renderGraph`.
            return px >= (double)this.x && px < (double)(this.x + this.w) && py >= (double)this.y && py < (double)(this.y + this.h);
        }
    }
}

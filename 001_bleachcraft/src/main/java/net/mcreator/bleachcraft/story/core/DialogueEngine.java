package net.mcreator.bleachcraft.story.core;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Pure dialogue logic: which node a player enters at, and how reachable nodes
 * chain into one screen. No networking.
 *
 * <p>The entry node is the target of the first entry branch whose conditions
 * pass. A <em>segment</em> is a run of consecutive zero-choice nodes followed
 * through their first passing {@code next} edge, ending at a node with choices,
 * a node with no passing edge, or the segment cap.
 */
public final class DialogueEngine {
	private DialogueEngine() {
	}

	/**
	 * What one screen shows: the chained nodes, and the indices of the last
	 * node's choices whose conditions passed.
	 */
	public record Segment(List<DialogueDefinition.Node> nodes, List<Integer> choices) {
		public DialogueDefinition.Node first() {
			return this.nodes.get(0);
		}

		public DialogueDefinition.Node last() {
			return this.nodes.get(this.nodes.size() - 1);
		}

		/** The node ids, in segment order. */
		public List<String> ids() {
			List<String> out = new ArrayList<>();
			for (DialogueDefinition.Node node : this.nodes) {
				out.add(node.id());
			}
			return out;
		}
	}

	/**
	 * The node a fresh interaction enters at: an explicit resume point if it
	 * still exists, else the first entry branch that passes.
	 */
	public static @Nullable String entry(DialogueDefinition definition, DialogueContext ctx, @Nullable String startAt) {
		// A resume point that no longer exists falls back to the entry branches.
		if (startAt != null && definition.nodes().containsKey(startAt)) {
			return startAt;
		}
		// Clears the current node so entry conditions see no node context.
		ctx.node(null);
		return resolve(definition.entry(), ctx);
	}

	/** The target of the first branch whose conditions all hold, or {@code null}. */
	static @Nullable String resolve(List<DialogueDefinition.Branch> branches, DialogueContext ctx) {
		for (DialogueDefinition.Branch branch : branches) {
			if (DialogueConditions.testAll(ctx.player(), branch.conditions(), ctx)) {
				return branch.target();
			}
		}
		return null;
	}

	/**
	 * Collect the screen starting at {@code start}: chain zero-choice nodes
	 * through their first passing edge, and stop at the first node with
	 * choices, a node with no passing edge, or {@link DialogueDefinition#MAX_SEGMENT}
	 * nodes.
	 *
	 * @throws IllegalArgumentException if {@code start} is not a node
	 */
	public static Segment build(DialogueDefinition definition, String start, DialogueContext ctx) {
		List<DialogueDefinition.Node> nodes = new ArrayList<>();
		DialogueDefinition.Node node = definition.nodes().get(start);
		while (node != null) {
			nodes.add(node);
			// A node with choices ends the segment; so does a runaway chain
			// (DialogueDefinition.MAX_SEGMENT).
			if (!node.choices().isEmpty() || nodes.size() >= DialogueDefinition.MAX_SEGMENT) {
				break;
			}
			// Sets the current node before its next conditions are tested, so they see it.
			ctx.node(node.id());
			String next = resolve(node.next(), ctx);
			// No passing edge ends the chain at this node.
			node = next == null ? null : definition.nodes().get(next);
		}
		// Empty only when start itself is not a node.
		if (nodes.isEmpty()) {
			throw new IllegalArgumentException("no node '" + start + "' in " + definition.id());
		}
		List<Integer> choices = new ArrayList<>();
		DialogueDefinition.Node last = nodes.get(nodes.size() - 1);
		ctx.node(last.id());
		for (int i = 0; i < last.choices().size(); i++) {
			// The choices list holds original indices; a reply slot maps through it, for example
			// slot 0 with offered [1, 3] picks choice 1.
			if (DialogueConditions.testAll(ctx.player(), last.choices().get(i).conditions(), ctx)) {
				choices.add(i);
			}
		}
		return new Segment(List.copyOf(nodes), List.copyOf(choices));
	}

	/**
	 * Apply a reply and pick where the interaction continues.
	 *
	 * <p>Every node's actions run here, before branching.
	 *
	 * @param reply the chosen choice's <em>slot</em> (its position among what was
	 *              offered), or negative for "no reply"
	 * @return the next segment's entry node, or {@code null} to end the interaction
	 */
	public static @Nullable String complete(DialogueDefinition definition, Segment segment, int reply, DialogueContext ctx) {
		// Actions for the whole segment run in order, even those of nodes before a node that calls
		// end().
		for (DialogueDefinition.Node node : segment.nodes()) {
			ctx.node(node.id());
			DialogueActions.runAll(ctx.player(), node.actions(), ctx);
		}
		if (ctx.ended()) {
			return null;
		}
		DialogueDefinition.Node last = segment.last();
		ctx.node(last.id());
		// A choice node whose choices were all hidden falls through to the jump check and, with no
		// jump, ends the interaction.
		if (!last.choices().isEmpty() && !segment.choices().isEmpty()) {
			// An out-of-range reply ends the interaction without running any choice's actions.
			if (reply < 0 || reply >= segment.choices().size()) {
				StoryLog.LOGGER.debug("Dialogue {}: reply {} out of range at {}", definition.id(), reply, last.id());
				return null;
			}
			DialogueDefinition.Choice choice = last.choices().get(segment.choices().get(reply));
			// Conditions are tested again, because the actions above may have changed the state
			// since the screen was built.
			if (!DialogueConditions.testAll(ctx.player(), choice.conditions(), ctx)) {
				return null;
			}
			DialogueActions.runAll(ctx.player(), choice.actions(), ctx);
			if (ctx.ended()) {
				return null;
			}
			String jump = ctx.takeJump();
			if (jump != null) {
				// A jump to an unknown node ends the interaction instead of throwing later in
				// build.
				return definition.nodes().containsKey(jump) ? jump : null;
			}
			return resolve(choice.next(), ctx);
		}
		// A jump set by node actions takes precedence over the next edges.
		String jump = ctx.takeJump();
		if (jump != null) {
			return definition.nodes().containsKey(jump) ? jump : null;
		}
		// A choiceless segment continues from its last node's next edges.
		if (last.choices().isEmpty()) {
			return resolve(last.next(), ctx);
		}
		return null;
	}
}

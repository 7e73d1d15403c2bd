package net.mcreator.bleachcraft.story.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.mcreator.bleachcraft.world.tutorial.TutorialScript;

import org.jspecify.annotations.Nullable;

/**
 * A parsed dialogue graph — a validated model, never resource JSON.
 *
 * <p>Problems such as a branch to a missing node, an unknown condition type or
 * an unknown action type surface here at parse time. {@link #parse} collects
 * <em>all</em> problems before rejecting, and an invalid tree never becomes a
 * definition.
 *
 * <p>Node shape:
 *
 * <pre>{@code
 * "complete": {
 *   "speaker": "narrator",
 *   "text": "some.lang.key",
 *   "max_lines": 2,
 *   "next": "complete2",
 *   "actions": { "type": "...", ... }
 * }
 * }</pre>
 *
 * {@code choices} and {@code next} are mutually exclusive. A node with no
 * passing {@code next} ends the interaction when reached. Runs of zero-choice
 * nodes are chained into one screen at build time; see {@link DialogueEngine}.
 */
public record DialogueDefinition(String id,
		TutorialScript.Framing framing,
		@Nullable String family,
		List<Branch> entry,
		Map<String, Node> nodes) {
	/** Speaks as the triggering entity. */
	public static final String SPEAKER = "@speaker";

	public static final String PLAYER = "player";
	public static final String NARRATOR = "narrator";

	/** Cap on how many nodes are chained into one segment. */
	public static final int MAX_SEGMENT = 48;

	/** Allowed range of a node's {@code max_lines}. */
	public static final int MIN_LINES = 2;
	public static final int MAX_LINES = 4;

	public static final String STYLE_VOICE = "voice";
	public static final String STYLE_DEFAULT = "default";

	/** A conditional edge to the node {@code target}. */
	public record Branch(@Nullable JsonElement conditions, String target) {
	}

	/**
	 * One beat. {@code text} is a lang key, or authored prose that bypasses
	 * localisation when {@code literal} is set.
	 */
	public record Node(String id,
			String speaker,
			String text,
			boolean literal,
			@Nullable String name,
			@Nullable String title,
			int maxLines,
			@Nullable JsonElement actions,
			List<Branch> next,
			List<Choice> choices,
			boolean voice) {
	}

	/** A reply. {@code conditions} hide it when false. */
	public record Choice(String text,
			boolean literal,
			@Nullable JsonElement conditions,
			@Nullable JsonElement actions,
			List<Branch> next) {
	}

	/** {@code definition} is non-null iff {@code errors} is empty. */
	public record Result(@Nullable DialogueDefinition definition, List<String> errors) {
		public boolean ok() {
			// Both checks are needed, although parse only builds one of the two shapes.
			return this.definition != null && this.errors.isEmpty();
		}
	}

	/**
	 * Parse and validate a dialogue JSON file. Never throws a runtime
	 * exception: malformed input becomes {@link Result#errors errors}.
	 *
	 * @param id the id the resulting definition carries
	 */
	public static Result parse(String id, JsonElement json) {
		try {
			return parseChecked(id, json);
		} catch (RuntimeException malformed) {
			// Gson getAs calls on values of the wrong type throw here; they become a single error
			// rather than a crash.
			return new Result(null, List.of("malformed: " + malformed));
		}
	}

	private static Result parseChecked(String id, JsonElement json) {
		List<String> errors = new ArrayList<>();
		if (json == null || !json.isJsonObject()) {
			return new Result(null, List.of("not a JSON object"));
		}
		JsonObject root = json.getAsJsonObject();
		// Nodes with no speaker of their own inherit this, which defaults to the triggering
		// entity.
		String defaultSpeaker = str(root, "speaker", SPEAKER);
		// An unknown framing is recorded as an error and CINEMATIC is returned, so parsing can go
		// on collecting other problems.
		TutorialScript.Framing framing = framing(str(root, "framing", "cinematic"), errors);
		String family = root.has("family") ? str(root, "family", null) : null;

		JsonElement nodesJson = root.get("nodes");
		Map<String, Node> nodes = new LinkedHashMap<>();
		if (nodesJson == null || !nodesJson.isJsonObject() || nodesJson.getAsJsonObject().isEmpty()) {
			errors.add("'nodes' must be a non-empty object");
		} else {
			// Every node is parsed even after errors, so all problems are reported together.
			for (Map.Entry<String, JsonElement> each : nodesJson.getAsJsonObject().entrySet()) {
				Node node = node(each.getKey(), each.getValue(), defaultSpeaker, errors);
				if (node != null) {
					nodes.put(node.id(), node);
				}
			}
		}

		List<Branch> entry = branches(root.get("entry"), "entry", errors);
		if (entry.isEmpty()) {
			errors.add("'entry' must name at least one node");
		}

		// Targets are checked only after every node has been collected, so forward references
		// resolve.
		for (Branch branch : entry) {
			target(branch, "entry", nodes, errors);
		}
		for (Node node : nodes.values()) {
			for (Branch branch : node.next()) {
				target(branch, "node '" + node.id() + "' next", nodes, errors);
			}
			for (int i = 0; i < node.choices().size(); i++) {
				for (Branch branch : node.choices().get(i).next()) {
					target(branch, "node '" + node.id() + "' choice " + i, nodes, errors);
				}
			}
		}

		// Loop detection runs only on an otherwise valid graph, so every target it follows exists.
		if (errors.isEmpty()) {
			loops(nodes, errors);
		}
		if (!errors.isEmpty()) {
			return new Result(null, List.copyOf(errors));
		}
		// Entry and nodes are copied unmodifiable; Map.copyOf drops the file's node order.
		return new Result(new DialogueDefinition(id, framing, family, List.copyOf(entry), Map.copyOf(nodes)), List.of());
	}

	private static @Nullable Node node(String id, JsonElement json, String defaultSpeaker, List<String> errors) {
		String where = "node '" + id + "'";
		if (json == null || !json.isJsonObject()) {
			errors.add(where + ": not an object");
			return null;
		}
		JsonObject o = json.getAsJsonObject();
		String speaker = str(o, "speaker", defaultSpeaker).trim();
		speaker(speaker, where, errors);

		String text;
		boolean literal;
		// 'literal' takes precedence over 'text' when both are present.
		if (o.has("literal")) {
			text = str(o, "literal", "");
			literal = true;
		} else {
			text = str(o, "text", "");
			literal = false;
		}
		if (text.isEmpty()) {
			errors.add(where + ": needs 'text' (a lang key) or 'literal'");
		}

		// A non-numeric max_lines throws and ends up as a "malformed" error from parse.
		int maxLines = o.has("max_lines") ? o.get("max_lines").getAsInt() : MIN_LINES;
		if (maxLines < MIN_LINES || maxLines > MAX_LINES) {
			errors.add(where + ": 'max_lines' must be " + MIN_LINES + ".." + MAX_LINES);
		}

		JsonElement actions = o.get("actions");
		checkActions(actions, where + " actions", errors);

		List<Branch> next = branches(o.get("next"), where + " next", errors);
		List<Choice> choices = new ArrayList<>();
		JsonElement choicesJson = o.get("choices");
		if (choicesJson != null) {
			if (!choicesJson.isJsonArray() || choicesJson.getAsJsonArray().isEmpty()) {
				errors.add(where + ": 'choices' must be a non-empty list");
			} else {
				JsonArray array = choicesJson.getAsJsonArray();
				for (int i = 0; i < array.size(); i++) {
					Choice choice = choice(array.get(i), where + " choice " + i, errors);
					if (choice != null) {
						choices.add(choice);
					}
				}
			}
		}
		// Choices that failed to parse are left out, so this check sees only the valid ones.
		if (!choices.isEmpty() && !next.isEmpty()) {
			errors.add(where + ": has both 'next' and 'choices'");
		}

		// A voice line is shown without a name plate, so it may not carry a name or title.
		String style = str(o, "speakerStyle", STYLE_DEFAULT).trim().toLowerCase(Locale.ROOT);
		if (!style.equals(STYLE_DEFAULT) && !style.equals(STYLE_VOICE)) {
			errors.add(where + ": 'speakerStyle' must be " + STYLE_DEFAULT + " or " + STYLE_VOICE);
		}
		boolean voice = style.equals(STYLE_VOICE);
		if (voice && (o.has("name") || o.has("title"))) {
			errors.add(where + ": a voice line has no name plate");
		}
		// The clamp keeps the value within 2..4, but an out-of-range value has already been
		// recorded as an error.
		return new Node(id, speaker, text, literal, o.has("name") ? str(o, "name", null) : null,
				o.has("title") ? str(o, "title", null) : null, Math.max(MIN_LINES, Math.min(MAX_LINES, maxLines)),
				actions, List.copyOf(next), List.copyOf(choices), voice);
	}

	private static @Nullable Choice choice(JsonElement json, String where, List<String> errors) {
		if (json == null || !json.isJsonObject()) {
			errors.add(where + ": not an object");
			return null;
		}
		JsonObject o = json.getAsJsonObject();
		String text;
		boolean literal;
		if (o.has("literal")) {
			text = str(o, "literal", "");
			literal = true;
		} else {
			text = str(o, "text", "");
			literal = false;
		}
		if (text.isEmpty()) {
			errors.add(where + ": needs 'text' (a lang key) or 'literal'");
		}
		JsonElement conditions = o.get("if");
		checkConditions(conditions, where + " if", errors);
		JsonElement actions = o.get("actions");
		checkActions(actions, where + " actions", errors);
		return new Choice(text, literal, conditions, actions,
				List.copyOf(branches(o.get("next"), where + " next", errors)));
	}

	/** A bare string is an unconditional edge; branches may be a single edge or a list. */
	private static List<Branch> branches(@Nullable JsonElement json, String where, List<String> errors) {
		List<Branch> out = new ArrayList<>();
		if (json == null || json.isJsonNull()) {
			return out;
		}
		if (json.isJsonPrimitive()) {
			// A string or number is taken as the node id with no conditions.
			out.add(new Branch(null, json.getAsString()));
			return out;
		}
		if (!json.isJsonArray()) {
			errors.add(where + ": must be a node id or a list of branches");
			return out;
		}
		for (JsonElement each : json.getAsJsonArray()) {
			if (each.isJsonPrimitive()) {
				out.add(new Branch(null, each.getAsString()));
				continue;
			}
			// A branch object needs 'goto'; its 'if' is optional, and without it the branch always
			// passes.
			if (!each.isJsonObject() || !each.getAsJsonObject().has("goto")) {
				errors.add(where + ": a branch is a node id or {\"if\": [...], \"goto\": \"id\"}");
				continue;
			}
			JsonObject o = each.getAsJsonObject();
			JsonElement conditions = o.get("if");
			checkConditions(conditions, where + " if", errors);
			out.add(new Branch(conditions, o.get("goto").getAsString()));
		}
		return out;
	}

	private static void target(Branch branch, String where, Map<String, Node> nodes, List<String> errors) {
		if (!nodes.containsKey(branch.target())) {
			errors.add(where + ": no node '" + branch.target() + "'");
		}
	}

	private static void speaker(String speaker, String where, List<String> errors) {
		if (speaker.equals(SPEAKER) || speaker.equals(PLAYER) || speaker.equals(NARRATOR)) {
			return;
		}
		if (StoryNpcs.byId(speaker) == null) {
			errors.add(where + ": unknown speaker '" + speaker + "' (a story NPC id, " + SPEAKER + ", " + PLAYER
					+ " or " + NARRATOR + ")");
		}
	}

	private static TutorialScript.Framing framing(String raw, List<String> errors) {
		for (TutorialScript.Framing framing : TutorialScript.Framing.values()) {
			if (framing.name().equalsIgnoreCase(raw.trim())) {
				return framing;
			}
		}
		errors.add("unknown framing '" + raw + "' (cinematic, world or black)");
		return TutorialScript.Framing.CINEMATIC;
	}

	static void checkConditions(@Nullable JsonElement json, String where, List<String> errors) {
		if (json == null || json.isJsonNull()) {
			return;
		}
		if (json.isJsonObject()) {
			checkCondition(json.getAsJsonObject(), where, errors);
		} else if (json.isJsonArray()) {
			for (JsonElement each : json.getAsJsonArray()) {
				if (each.isJsonObject()) {
					checkCondition(each.getAsJsonObject(), where, errors);
				} else {
					errors.add(where + ": a condition is an object with a 'type'");
				}
			}
		} else {
			errors.add(where + ": conditions are an object or a list of objects");
		}
	}

	private static void checkCondition(JsonObject condition, String where, List<String> errors) {
		// A missing type becomes "" so that it is reported as an unknown type.
		String type = condition.has("type") ? condition.get("type").getAsString().trim().toLowerCase(Locale.ROOT) : "";
		if (!DialogueConditions.known(type)) {
			errors.add(where + ": unknown condition type '" + type + "'");
			return;
		}
		for (String arg : DialogueConditions.required(type)) {
			if (!condition.has(arg)) {
				errors.add(where + ": condition '" + type + "' needs '" + arg + "'");
			}
		}
		// Combinators validate their nested 'of' conditions recursively, with a location path for
		// error messages.
		if (type.equals("not") || type.equals("all") || type.equals("any")) {
			checkConditions(condition.get("of"), where + " " + type, errors);
		}
	}

	static void checkActions(@Nullable JsonElement json, String where, List<String> errors) {
		if (json == null || json.isJsonNull()) {
			return;
		}
		List<JsonElement> list = new ArrayList<>();
		if (json.isJsonObject()) {
			list.add(json);
		} else if (json.isJsonArray()) {
			json.getAsJsonArray().forEach(list::add);
		} else {
			errors.add(where + ": actions are an object or a list of objects");
			return;
		}
		for (JsonElement each : list) {
			if (!each.isJsonObject()) {
				errors.add(where + ": an action is an object with a 'type'");
				continue;
			}
			JsonObject action = each.getAsJsonObject();
			// Each bad action is reported and the check moves on, so one file shows all of its
			// action errors.
			String type = action.has("type") ? action.get("type").getAsString().trim().toLowerCase(Locale.ROOT) : "";
			if (!DialogueActions.known(type)) {
				errors.add(where + ": unknown action type '" + type + "'");
				continue;
			}
			for (String arg : DialogueActions.required(type)) {
				if (!action.has(arg)) {
					errors.add(where + ": action '" + type + "' needs '" + arg + "'");
				}
			}
		}
	}

	/**
	 * Cycles through choice-free nodes would make any interaction that enters
	 * them walk until the segment cap — reject them here. A cycle that passes
	 * through a node with choices is allowed, since the reply breaks it.
	 */
	private static void loops(Map<String, Node> nodes, List<String> errors) {
		// State 1 is on the current path and 2 is finished; meeting a 1 again means a cycle.
		Map<String, Integer> state = new HashMap<>();
		Set<String> reported = new HashSet<>();
		for (String start : nodes.keySet()) {
			visit(start, nodes, state, reported, errors);
		}
	}

	private static void visit(String id, Map<String, Node> nodes, Map<String, Integer> state, Set<String> reported,
			List<String> errors) {
		Integer mark = state.get(id);
		if (mark != null) {
			// reported makes each looping node produce only one error, even when several starts
			// reach it.
			if (mark == 1 && reported.add(id)) {
				errors.add("node '" + id + "': its 'next' chain loops back without a choice");
			}
			return;
		}
		Node node = nodes.get(id);
		if (node == null || !node.choices().isEmpty()) {
			// Missing targets are reported by target() with their context; a
			// choice node always gives the player a way out.
			state.put(id, 2);
			return;
		}
		state.put(id, 1);
		// Every next edge is followed, not only the first, since conditions may select any of them
		// at run time.
		for (Branch branch : node.next()) {
			visit(branch.target(), nodes, state, reported, errors);
		}
		state.put(id, 2);
	}

	private static String str(JsonObject o, String key, @Nullable String fallback) {
		JsonElement value = o.get(key);
		// Non-primitive values give the fallback; numbers and booleans come back as their text.
		return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? fallback : value.getAsString();
	}
}

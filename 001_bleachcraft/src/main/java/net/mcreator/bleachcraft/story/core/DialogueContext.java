package net.mcreator.bleachcraft.story.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * The mutable {@code ctx} a dialogue works against while its nodes are built
 * and their conditions and {@link DialogueActions#runAll actions} are run.
 *
 * <p>Two things live here:
 *
 * <ul>
 *   <li><b>Template resolution</b> ({@link #resolve}). Text carries
 *       {@code {…}} placeholders that resolve against the supplied variables
 *       and a few reserved names.</li>
 *   <li><b>Transient flow signals</b>: {@link #jump} (continue at another node
 *       after the current dispatch) and {@link #end}.</li>
 * </ul>
 *
 * <p>{@code player} may be {@code null}; see {@link #pure}.
 */
public final class DialogueContext {
	private final StoryPlayer subject;
	private final @Nullable ServerPlayer player;
	private final String dialogueId;
	private final @Nullable Entity speaker;
	private final @Nullable String speakerNpc;
	private final Map<String, String> vars;
	private @Nullable String node;
	private boolean ended;
	private @Nullable String jump;

	/**
	 * @param vars extra template variables; copied, so later changes to the
	 *             given map are not seen
	 */
	public DialogueContext(StoryPlayer subject, @Nullable ServerPlayer player, String dialogueId,
			@Nullable Entity speaker, @Nullable String speakerNpc, @Nullable Map<String, String> vars) {
		this.subject = subject;
		this.player = player;
		// A null id becomes the empty string, so the {dialogue} placeholder and log lines never
		// see null.
		this.dialogueId = dialogueId == null ? "" : dialogueId;
		this.speaker = speaker;
		this.speakerNpc = speakerNpc;
		// The copy is kept insertion-ordered; a null map gives an empty, still writable map.
		this.vars = vars == null ? new LinkedHashMap<>() : new LinkedHashMap<>(vars);
	}

	/** A context with no live player and no speaker entity. */
	public static DialogueContext pure(StoryPlayer subject, String dialogueId, @Nullable String speakerNpc,
			@Nullable Map<String, String> vars) {
		return new DialogueContext(subject, null, dialogueId, null, speakerNpc, vars);
	}

	public StoryPlayer subject() {
		return this.subject;
	}

	public @Nullable ServerPlayer player() {
		return this.player;
	}

	public StoryState state() {
		return this.subject.state();
	}

	public String dialogueId() {
		return this.dialogueId;
	}

	public @Nullable String node() {
		return this.node;
	}

	void node(@Nullable String node) {
		this.node = node;
	}

	public @Nullable Entity speaker() {
		return this.speaker;
	}

	public @Nullable String speakerNpc() {
		return this.speakerNpc;
	}

	/**
	 * Returns the live map, so actions that put entries here change later resolve calls in this
	 * context.
	 */
	public Map<String, String> vars() {
		return this.vars;
	}

	/** Stop the interaction now; remaining branching is skipped. */
	public void end() {
		this.ended = true;
	}

	public boolean ended() {
		return this.ended;
	}

	/**
	 * Continue from this node after the current dispatch resolves.
	 */
	public void jump(String node) {
		// Only the last jump before takeJump is kept; an earlier call is overwritten.
		this.jump = node;
	}

	/** @return the jump target, cleared on read */
	@Nullable String takeJump() {
		// Clearing on read stops a target left over from one dispatch leaking into the next.
		String out = this.jump;
		this.jump = null;
		return out;
	}

	/**
	 * Resolve {@code {…}} placeholders against this context. Unknown tokens are
	 * left verbatim.
	 *
	 * <p>Reserved names: {@code {player}} (the subject's name), {@code {first}}
	 * (the character name, else the subject's name), {@code {full}} (first name
	 * plus clan), {@code {npc}}, {@code {dialogue}}, and {@code {counter:ID}};
	 * entries in {@link #vars} take precedence. Nested braces are not interpreted.
	 */
	public String resolve(@Nullable String raw) {
		// Text with no opening brace is returned as is; null becomes the empty string.
		if (raw == null || raw.indexOf('{') < 0) {
			return raw == null ? "" : raw;
		}
		StringBuilder out = new StringBuilder(raw.length());
		for (int i = 0; i < raw.length();) {
			char c = raw.charAt(i);
			// Only the first closing brace after the opening one counts, so "{a{b}" looks up the
			// name "a{b".
			int close = c == '{' ? raw.indexOf('}', i + 1) : -1;
			// A brace with no closing partner is copied as plain text.
			if (close > i) {
				String name = raw.substring(i + 1, close);
				String value = variable(name);
				// An unknown name copies just the opening brace and scanning goes on from the next
				// character, so "{x}" stays verbatim.
				if (value != null) {
					out.append(value);
					i = close + 1;
					continue;
				}
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	private @Nullable String variable(String name) {
		// containsKey rather than a null check, so a variable mapped to null overrides a reserved
		// name and leaves the token verbatim.
		if (this.vars.containsKey(name)) {
			return this.vars.get(name);
		}
		return switch (name) {
			// With no speaker NPC this is null, so "{npc}" stays in the text unchanged.
			case "npc" -> this.speakerNpc;
			case "dialogue" -> this.dialogueId;
			case "player" -> this.subject.name();
			case "first" -> firstName();
			case "full" -> fullName();
			// The prefix "counter:" is 8 characters, so "counter:kills" reads counter "kills".
			default -> name.startsWith("counter:") ? String.valueOf(state().counter(name.substring(8))) : null;
		};
	}

	private String firstName() {
		BleachcraftModVariables.PlayerVariables vars = this.player == null ? null : BleachcraftModVariables.get(this.player);
		// A blank or missing character name falls back to the subject's name, as does a context
		// with no live player.
		String name = vars == null || vars.CharacterName == null ? "" : vars.CharacterName.trim();
		return name.isEmpty() ? this.subject.name() : name;
	}

	private String fullName() {
		BleachcraftModVariables.PlayerVariables vars = this.player == null ? null : BleachcraftModVariables.get(this.player);
		String clan = vars == null || vars.Clan == null ? "" : vars.Clan.trim();
		// A clan of "none" in any case counts as no clan; for example "Ichigo" with clan
		// "Kurosaki" gives "Ichigo Kurosaki".
		return clan.isEmpty() || clan.equalsIgnoreCase("none") ? firstName() : firstName() + " " + clan;
	}

	/**
	 * Read an argument as resolved text: the field named {@code key} if it is
	 * a primitive, else {@code fallback}. {@code args} may be {@code null}, in
	 * which case the fallback is resolved.
	 */
	public String string(JsonObject args, String key, String fallback) {
		JsonElement value = args == null ? null : args.get(key);
		// Objects, arrays and JSON null all fall back; the fallback text is still resolved.
		if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
			return resolve(fallback);
		}
		return resolve(value.getAsString());
	}

	/** An argument read with an empty fallback. */
	public String string(JsonObject args, String key) {
		return string(args, key, "");
	}

	/**
	 * Read a numeric argument, tolerating both {@code "at": 1500} and a
	 * stringified {@code "at": "{frame}"} — templates resolve to text.
	 */
	public int integer(JsonObject args, String key, int fallback) {
		JsonElement value = args == null ? null : args.get(key);
		if (value == null || !value.isJsonPrimitive()) {
			return fallback;
		}
		// A JSON number or numeric string is read directly; for other strings the placeholders are
		// resolved and the result parsed.
		try {
			return value.getAsInt();
		} catch (RuntimeException notNumber) {
			try {
				// For example "{frame}" with frame mapped to " 1500" trims to 1500; text that
				// still fails to parse gives the fallback.
				return Integer.parseInt(resolve(value.getAsString()).trim());
			} catch (RuntimeException alsoNot) {
				return fallback;
			}
		}
	}

	public long longValue(JsonObject args, String key, long fallback) {
		JsonElement value = args == null ? null : args.get(key);
		if (value == null || !value.isJsonPrimitive()) {
			return fallback;
		}
		// Unlike integer, no template resolution is tried; a non-numeric value goes straight to
		// the fallback.
		try {
			return value.getAsLong();
		} catch (RuntimeException notNumber) {
			return fallback;
		}
	}

	/** The story NPC an argument names, defaulting to the speaker. */
	public String npc(JsonObject args) {
		String npc = string(args, "npc", "");
		// An empty npc argument, whether missing or resolved to empty, falls back to the speaker
		// NPC, and then to the empty string.
		return npc.isEmpty() ? this.speakerNpc == null ? "" : this.speakerNpc : npc;
	}
}

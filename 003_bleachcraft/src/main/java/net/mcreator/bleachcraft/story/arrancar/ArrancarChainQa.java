/*
 * Runs an automated playthrough of the Arrancar quest chain for each qualifying player and logs
 * what it sees. The server tick handler starts one Runner per player, from the mask-tear event,
 * from the fixture command or from a login scan. It then calls tick on each runner whose due tick
 * has passed. Runner.step finds the first open quest in ArrancarFlags.ORDER and dispatches on
 * "quest/objective" to fighting, travel, resting, orders or talking, writing JSONL records to a
 * per-player file under OUT and collecting finding codes. When every runner is over, a summary is
 * written once and the server may halt. RUNNERS, SEEN and the cached lang map are shared static
 * state, and nothing runs unless OUT is non-empty.
 */
package net.mcreator.bleachcraft.story.arrancar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.hollow.HollowMaskTornEvent;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Plays an Arrancar from the Hollow-mask tear through the Arrancar chain, fighting
 * what must be killed and choosing the pinned pledge. Records what it did as JSONL,
 * and turns what it sees into findings.
 *
 * <p>Activate with {@code -Dbleachcraft.arrancarChainQa=<out dir>}; optionally pin the
 * pledge with {@code -Dbleachcraft.arrancarChainQaPledge=<n>}, start from a later
 * quest with {@code -Dbleachcraft.arrancarChainQaFrom=<questId>}, and stop early with
 * {@code -Dbleachcraft.arrancarChainQaUntil=<questId>} or {@code level:<n>}.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ArrancarChainQa {
	private ArrancarChainQa() {}

	/**
	 * Output directory for every file written here, and where stop.txt is polled; an empty value
	 * turns the whole class off through enabled().
	 */
	static final String OUT = System.getProperty("bleachcraft.arrancarChainQa", "");
	/**
	 * Quest id at which pre-skipping stops; every ORDER quest before it is force-completed once
	 * the look is given, and an empty value skips nothing.
	 */
	static final String FROM = System.getProperty("bleachcraft.arrancarChainQaFrom", "");
	/**
	 * Either a quest id whose COMPLETE state ends the run, or "level:<n>"; it is read on every
	 * step by Runner.until, and an empty value runs to the end of ORDER.
	 */
	static final String UNTIL = System.getProperty("bleachcraft.arrancarChainQaUntil", "");
	/** Tear arguments for an online Hollow that is not yet an Arrancar, run by command. */
	static final String FIXTURE = System.getProperty("bleachcraft.arrancarChainQaFixture", "");
	/** Level the player is raised to once the tear has given the look, if below it. */
	static final int FIXTURE_LEVEL = Integer.getInteger("bleachcraft.arrancarChainQaFixtureLevel", 0);
	/** Pick up whichever Arrancar is already logged in, instead of waiting for a tear. */
	static final boolean NOW = Boolean.getBoolean("bleachcraft.arrancarChainQaNow");
	/**
	 * Seconds a watched key may stay unchanged before a STUCK finding; stuck multiplies by 20
	 * ticks, so the default 180 is 3600 ticks.
	 */
	static final int STUCK_SECONDS = Integer.getInteger("bleachcraft.arrancarChainQaStuck", 180);
	/**
	 * Choice handed to EspadaPledge.choose, and the value finish expects in the arrancar.pledge
	 * counter.
	 */
	static final int PLEDGE = Integer.getInteger("bleachcraft.arrancarChainQaPledge", 6);

	/**
	 * One Runner per player UUID; entries are never removed, so a finished runner still blocks a
	 * second start for the same player in this server run.
	 */
	private static final Map<UUID, Runner> RUNNERS = new ConcurrentHashMap<>();
	/** When each online player first showed up here. The fixture gives it half a minute
	    before the command does the tear for them. */
	private static final Map<UUID, Long> SEEN = new ConcurrentHashMap<>();
	/**
	 * Set once so the summary file, log and optional halt happen a single time; runners started
	 * afterwards never trigger them again.
	 */
	private static boolean doneWritten;

	public static boolean enabled() {
		return !OUT.isEmpty();
	}

	/** Pick up every Arrancar that appears, even one who managed the tear themselves. */
	@SubscribeEvent
	public static void onTorn(HollowMaskTornEvent event) {
		// The lineages and release from the event are folded into the "why" text that the runner
		// records first.
		if (enabled() && event.player() != null)
			start(event.player(), "tear " + event.adjuchasLineage() + "/" + event.vastoLineage() + "/" + event.release());
	}

	static void start(ServerPlayer player, String why) {
		// A player who already has a runner is ignored, so the tear event, the fixture and the NOW
		// scan cannot start two runners for one player.
		if (RUNNERS.containsKey(player.getUUID()))
			return;
		// Creating the Runner truncates the player's JSONL file and writes its start record.
		RUNNERS.put(player.getUUID(), new Runner(player, why));
		BleachcraftMod.LOGGER.info("[arrancar-chain-qa] start for {} ({})", player.getGameProfile().name(), why);
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (!enabled())
			return;
		net.minecraft.server.MinecraftServer server = event.getServer();
		// All timing in this class uses this server tick count, at 20 ticks per second: due,
		// watchSince, restAt, travelAt and the rest.
		final long now = server.getTickCount();
		// A Hollow that is not yet an Arrancar is given a moment, then torn by command.
		if (!FIXTURE.isEmpty() && now % 20L == 0L) {
			// Checked once a second; only Hollow-faction players who are neither Arrancar nor
			// already running are considered.
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				if (RUNNERS.containsKey(player.getUUID()) || ArrancarArc.arrancar(player)
						|| Factions.ofPlayer(player).main() != FactionIdentity.Faction.HOLLOW)
					continue;
				// The first sighting is stored, and the tear command waits 600 ticks from it; a
				// player first seen at tick 1000 is torn on the first whole-second check at or
				// after tick 1600.
				long since = SEEN.computeIfAbsent(player.getUUID(), ignored -> now);
				if (now - since < 600L)
					continue;
				// Runs as the server with output suppressed, passing the fixture arguments
				// followed by the player's name.
				server.getCommands().performPrefixedCommand(
						server.createCommandSourceStack().withSuppressedOutput(),
						"unlockhollow tear " + FIXTURE + " " + player.getGameProfile().name());
				// Far in the future, so the command is never run for this player again.
				SEEN.put(player.getUUID(), Long.MAX_VALUE / 2);
				BleachcraftMod.LOGGER.info("[arrancar-chain-qa] fixture: {} torn ({})",
						player.getGameProfile().name(), FIXTURE);
			}
		}
		// Once a second, any online Arrancar without a runner is started 600 ticks after first
		// being seen here; a player whose SEEN entry the fixture pushed far ahead is never started
		// by this scan.
		if (NOW && now % 20L == 0L) {
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				if (!ArrancarArc.arrancar(player) || RUNNERS.containsKey(player.getUUID()))
					continue;
				long since = SEEN.computeIfAbsent(player.getUUID(), ignored -> now);
				if (now - since >= 600L)
					start(player, "an Arrancar at login");
			}
		}
		// Touching stop.txt in the out dir ends every run where it stands.
		if (now % 100L == 0L && Files.exists(Path.of(OUT).resolve("stop.txt"))) {
			// Each runner not yet over gets a STOPPED finding and is marked over without the end
			// record that finish writes.
			for (Runner r : RUNNERS.values())
				if (!r.over) {
					r.finding("STOPPED", "stop.txt");
					r.over = true;
				}
		}
		// A runner whose player is offline is skipped but kept, so it carries on where it stood if
		// they return; due spaces out the steps.
		for (Runner runner : RUNNERS.values()) {
			ServerPlayer player = server.getPlayerList().getPlayer(runner.id);
			if (player == null || runner.over || now < runner.due)
				continue;
			runner.tick(player, now);
		}
		// The isEmpty check is needed because allMatch is true on an empty stream, which would
		// otherwise write an empty summary before any run began.
		if (!doneWritten && !RUNNERS.isEmpty() && RUNNERS.values().stream().allMatch(r -> r.over)) {
			doneWritten = true;
			// One line per runner, for example "Name: quests 7, kills 12, findings 2 [STUCK,
			// TEXT]".
			StringBuilder out = new StringBuilder();
			for (Runner r : RUNNERS.values())
				out.append(r.name).append(": quests ").append(r.questsDone).append(", kills ").append(r.kills)
						.append(", findings ").append(r.findings.size()).append(' ').append(r.findings).append('\n');
			write("arrancar-done.txt", out.toString(), false);
			BleachcraftMod.LOGGER.info("[arrancar-chain-qa] done\n{}", out);
			// The halt property is read only at this moment, not at class load like the others.
			if (Boolean.getBoolean("bleachcraft.arrancarChainQaHalt"))
				server.halt(false);
		}
	}

	/**
	 * Creates the directory on every call, then appends or truncates; an IOException is logged and
	 * swallowed, so a failed write never stops a run.
	 */
	static void write(String file, String text, boolean append) {
		try {
			Path dir = Path.of(OUT);
			Files.createDirectories(dir);
			Files.writeString(dir.resolve(file), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
					append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
		} catch (IOException e) {
			BleachcraftMod.LOGGER.warn("[arrancar-chain-qa] write {}", file, e);
		}
	}

	// ---------------------------------------------------------------------

	private static @Nullable Map<String, String> lang;

	/** The shipped English strings, for judging the quest text the player is shown. */
	static synchronized Map<String, String> lang() {
		// Loaded once and cached under the class lock; a read failure still caches whatever was
		// read so far, so absent keys then show up as TEXT findings.
		if (lang != null)
			return lang;
		Map<String, String> out = new HashMap<>();
		try (var in = ArrancarChainQa.class.getResourceAsStream("/assets/bleachcraft/lang/en_us.json")) {
			if (in != null) {
				JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
				// Only primitive values are kept; nested objects and arrays are skipped.
				for (var e : root.entrySet())
					if (e.getValue().isJsonPrimitive())
						out.put(e.getKey(), e.getValue().getAsString());
			}
		} catch (RuntimeException | IOException exception) {
			BleachcraftMod.LOGGER.warn("[arrancar-chain-qa] lang", exception);
		}
		lang = out;
		return out;
	}

	/**
	 * Wraps value.toString() in quotes and escapes only backslashes and double quotes; a list
	 * becomes one string, so json(List.of("a")) gives "[a]" in quotes.
	 */
	static String json(@Nullable Object value) {
		if (value == null)
			return "null";
		return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** Everything observed about one player, and where this session has got to. */
	static final class Runner {
		final UUID id;
		final String name;
		final List<String> findings = new ArrayList<>();
		final Map<String, Integer> lastProgress = new HashMap<>();
		/**
		 * Once true, the tick loop never steps this runner again; set by finish or by stop.txt.
		 */
		boolean over;
		/**
		 * Guards checkTear so the tear is judged a single time.
		 */
		boolean tearChecked;
		/**
		 * Guards the one-time level raise and the force-completion of quests before FROM.
		 */
		boolean skipped;
		/**
		 * Server tick before which tick is not called; each step sets it at least 10 ticks ahead,
		 * and some branches push it further.
		 */
		long due;
		/**
		 * Tick at which watchKey last changed; stuck measures from here and resets it after each
		 * report.
		 */
		long watchSince;
		/**
		 * Key of the previous STUCK report, so a repeat on the same key can be recognised.
		 */
		String lastStuckKey = "";
		int stuckRepeats;
		/**
		 * Last progress key seen: "wait:<quest>" while waiting, or "quest/objective#progress"
		 * while playing.
		 */
		String watchKey = "";
		/**
		 * Quest the runner is on, stamped into every record; empty until the first quest is seen.
		 */
		String quest = "";
		/**
		 * Count of COMPLETE quests in ORDER, recomputed only when the current quest changes.
		 */
		int questsDone;
		/**
		 * Kills whose deaths were credited to an objective, reported in the summary.
		 */
		int kills;
		/** The entity being fought and the objective it was picked for, so that its
		    death can be checked for quest credit. */
		@Nullable UUID target;
		/**
		 * Snapshot taken when the target is picked, so the credit check reads the objective it was
		 * chosen for even if the quest has moved on since.
		 */
		String targetStep = "";
		String targetQuest = "";
		String targetObjective = "";
		int targetBefore;
		/**
		 * The *At fields hold server ticks of the last attempt; -1 means never tried.
		 */
		long restAt = -1L;
		long travelAt = -1L;
		long meditateAt = -1L;
		long ginTalkAt = -1L;

		Runner(ServerPlayer player, String why) {
			this.id = player.getUUID();
			this.name = player.getGameProfile().name();
			// Each run starts this player's log afresh.
			write("arrancar-" + name + ".jsonl", "", false);
			record("start", "{\"why\":" + json(why) + "}");
		}

		/**
		 * Each call appends one line such as
		 * {"t":<millis>,"kind":"start","quest":"","data":{"why":"..."}}; the body must already be
		 * valid JSON, since it is inserted as is.
		 */
		void record(String kind, String body) {
			write("arrancar-" + name + ".jsonl",
					"{\"t\":" + System.currentTimeMillis() + ",\"kind\":" + json(kind) + ",\"quest\":" + json(quest)
							+ ",\"data\":" + body + "}\n",
					true);
		}

		/**
		 * Only the code goes to the summary list; the detail goes to the JSONL file and the server
		 * log.
		 */
		void finding(String code, String detail) {
			findings.add(code);
			record("finding", "{\"code\":" + json(code) + ",\"detail\":" + json(detail) + "}");
			BleachcraftMod.LOGGER.warn("[arrancar-chain-qa] {} {}: {}", name, code, detail);
		}

		/**
		 * A runtime exception becomes an EXCEPTION finding instead of ending the run; the target
		 * is dropped and the next try waits 40 ticks instead of the usual 10.
		 */
		void tick(ServerPlayer player, long now) {
			try {
				step(player, now);
			} catch (RuntimeException e) {
				finding("EXCEPTION", quest + ": " + e);
				BleachcraftMod.LOGGER.warn("[arrancar-chain-qa] {}", name, e);
				target = null;
				due = now + 40L;
			}
		}

		/**
		 * The order of checks matters: death first, then protection, the one-time skip, the UNTIL
		 * stop, the tear check, open dialogue, meditation, and only then quest play.
		 */
		void step(ServerPlayer player, long now) {
			due = now + 10L;
			// A dead player is respawned by handling the respawn client command on the server,
			// then left 60 ticks to load in.
			if (!player.isAlive()) {
				finding("DIED", quest + " at " + player.blockPosition().toShortString());
				target = null;
				player.connection.handleClientCommand(new net.minecraft.network.protocol.game.ServerboundClientCommandPacket(
						net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
				due = now + 60L;
				return;
			}
			keepAlive(player);
			// Once the tear has given the look, raise to the fixture level and force-complete
			// the quests that come before FROM.
			if (!skipped && StoryState.of(player).flag("arrancar.look.given")) {
				skipped = true;
				if (ArrancarChainQa.FIXTURE_LEVEL > level(player))
					net.mcreator.bleachcraft.story.hollow.HollowMissions.raiseLevel(player, ArrancarChainQa.FIXTURE_LEVEL);
				// Walks ORDER until FROM; with FROM empty it breaks on the first quest, and with a
				// FROM that is not in ORDER every quest is force-completed.
				for (String q : ArrancarFlags.ORDER) {
					if (ArrancarChainQa.FROM.isEmpty() || q.equals(ArrancarChainQa.FROM))
						break;
					if (net.mcreator.bleachcraft.story.quest.QuestService.state(player, q) != QuestConditions.State.COMPLETE) {
						record("skipped", "{\"quest\":" + json(q) + "}");
						net.mcreator.bleachcraft.story.quest.QuestService.forceComplete(player, q);
					}
				}
				// Returns so the next step, 40 ticks later, sees the quest states the forced
				// completions produced.
				due = now + 40L;
				return;
			}
			// Checked after the skip, so quests force-completed there can already satisfy a
			// quest-id UNTIL.
			if (until(player)) {
				record("until", "{\"until\":" + json(UNTIL) + ",\"level\":" + level(player) + "}");
				finish(player);
				return;
			}
			// The skip branch returns on the step where the look flag first appears, so the tear
			// is judged on a later step, after any level raise and skips.
			if (!tearChecked && now > 0L && StoryState.of(player).flag("arrancar.look.given")) {
				checkTear(player);
				tearChecked = true;
			}
			// Answer dialogue with the first reply, or open the stat sheet while resting
			// below the wanted level.
			if (Dialogues.active(player)) {
				String box = Dialogues.dialogueId(player);
				String node = Dialogues.currentNode(player);
				record("dialogue", "{\"id\":" + json(box) + ",\"node\":" + json(node) + "}");
				// wantLevel comes from gate; while resting below it the stat-sheet reply is
				// chosen, otherwise the first reply is taken.
				if (wantLevel > level(player) && net.mcreator.bleachcraft.story.maiden.MaidenMeeting.resting(player))
					Dialogues.qaReply(player, 0, "open_stat_sheet");
				else
					Dialogues.qaReply(player, 0);
				due = now + 14L;
				return;
			}
			// Only polls while meditating; stuck is not called, so the time spent here counts
			// toward the next STUCK once meditation ends.
			if (net.mcreator.bleachcraft.story.arcs.inner.Meditation.active(player))
				return;
			String current = current(player);
			// Current is the first ORDER quest that is ACTIVE or READY; null means none is open.
			if (current == null) {
				// No quest underway: wait for the next one, resting up to its level gate.
				String next = next(player);
				// Next is the first ORDER quest not COMPLETE; null means the whole chain is done.
				if (next == null) {
					finish(player);
					return;
				}
				if (!quest.equals(next)) {
					quest = next;
					// The wait key starts timing when this quest first became the one awaited.
					watch(now, "wait:" + next);
				}
				gate(player, next, now);
				// With a null current, stuck only reports and never forces anything.
				stuck(player, now, null);
				return;
			}
			if (!quest.equals(current)) {
				quest = current;
				// Recounted on each quest change, so skipped and force-completed quests are
				// included.
				questsDone = (int) ArrancarFlags.ORDER.stream()
						.filter(q -> net.mcreator.bleachcraft.story.quest.QuestService.state(player, q)
								== net.mcreator.bleachcraft.story.quest.QuestConditions.State.COMPLETE)
						.count();
				startQuest(player, current);
			}
			String objective = net.mcreator.bleachcraft.story.quest.QuestService.currentObjective(player, current);
			int progress = net.mcreator.bleachcraft.story.quest.QuestService.progress(player, current, objective);
			// Progress is part of the key, so going from "arrancar_numeros/prey/hunt#2" to "#3"
			// restarts the stuck clock.
			watch(now, current + "/" + objective + "#" + progress);
			play(player, current, objective, now);
			stuck(player, now, current);
		}

		boolean until(ServerPlayer player) {
			// "level:40" ends the run at level 40 or above; a non-numeric suffix makes parseInt
			// throw, which tick turns into an EXCEPTION finding every step.
			if (UNTIL.isEmpty())
				return false;
			if (UNTIL.startsWith("level:"))
				return level(player) >= Integer.parseInt(UNTIL.substring("level:".length()));
			return net.mcreator.bleachcraft.story.quest.QuestService.state(player, UNTIL)
					== net.mcreator.bleachcraft.story.quest.QuestConditions.State.COMPLETE;
		}

		void watch(long now, String key) {
			// Only a change of key restarts the clock; an unchanged key keeps its first-seen tick.
			if (!key.equals(watchKey)) {
				watchKey = key;
				watchSince = now;
			}
		}

		/** Reports a key that has not changed for STUCK_SECONDS and tries to push the
		    quest past it; a key that is stuck again ends the run. */
		void stuck(ServerPlayer player, long now, @Nullable String current) {
			// Example with the default 180: a key unchanged since tick 1000 is reported at the
			// first step on or after tick 4600.
			if (now - watchSince < STUCK_SECONDS * 20L)
				return;
			finding("STUCK", watchKey);
			// The clock restarts, so a key that stays stuck is reported again one full period
			// later.
			watchSince = now;
			// The increment always yields at least 1, so a second consecutive report on the same
			// key ends the run.
			if (watchKey.equals(lastStuckKey) && ++stuckRepeats >= 1) {
				finding("STUCK_ENDED", watchKey + " (no quest-state change after repeated attempts)");
				finish(player);
				return;
			}
			if (!watchKey.equals(lastStuckKey))
				stuckRepeats = 0;
			lastStuckKey = watchKey;
			if (current == null)
				return;
			// Pushes in order: an inner-world defeat, then a win in Gin's test, and only if
			// neither returns true, a forced completion of the quest.
			if (ArrancarInner.qaDefeat(player))
				return;
			if (GinTest.qaWin(player))
				return;
			net.mcreator.bleachcraft.story.quest.QuestService.forceComplete(player, current);
		}

		@Nullable String current(ServerPlayer player) {
			for (String q : ArrancarFlags.ORDER) {
				var s = net.mcreator.bleachcraft.story.quest.QuestService.state(player, q);
				if (s == net.mcreator.bleachcraft.story.quest.QuestConditions.State.ACTIVE
						|| s == net.mcreator.bleachcraft.story.quest.QuestConditions.State.READY)
					return q;
			}
			return null;
		}

		@Nullable String next(ServerPlayer player) {
			for (String q : ArrancarFlags.ORDER) {
				if (net.mcreator.bleachcraft.story.quest.QuestService.state(player, q)
						!= net.mcreator.bleachcraft.story.quest.QuestConditions.State.COMPLETE)
					return q;
			}
			return null;
		}

		void startQuest(ServerPlayer player, String id) {
			// Check the quest's title, summary and objective texts for missing lang keys
			// and non-ASCII text.
			net.mcreator.bleachcraft.story.quest.QuestDefinition q = net.mcreator.bleachcraft.story.quest.QuestRegistry.get(id);
			List<String> texts = new ArrayList<>();
			if (q != null) {
				texts.add(q.title());
				texts.add(q.summary());
				q.objectives().forEach(o -> texts.add(o.text()));
			}
			List<String> bad = new ArrayList<>();
			for (String key : texts) {
				// Title, summary and objective texts are looked up as keys in the English lang
				// map.
				String line = lang().get(key);
				if (line == null) {
					bad.add("missing " + key);
					continue;
				}
				// Any character code of 128 or more is flagged.
				if (!line.chars().allMatch(c -> c < 128))
					bad.add("non-ASCII " + key);
			}
			record("quest", "{\"level\":" + level(player) + ",\"texts\":" + texts.size() + ",\"bad\":" + json(bad) + "}");
			if (!bad.isEmpty())
				finding("TEXT", id + " " + bad);
		}

		void play(ServerPlayer player, String id, String objective, long now) {
			final String path = id + "/" + objective;
			// Dispatches on "quest/objective"; for example "arrancar_numeros/prey/elite" fights
			// entities tagged bc_arr_elite, while an unlisted path does nothing unless its
			// objective is "inner", and only the stuck timer moves it on.
			switch (path) {
				case "arrancar_numeros/soulweaver/rest" -> rest(player, now, false);
				case "arrancar_numeros/prey/hunt", "arrancar_numeros/prey/elite" ->
						fight(player, id, objective, tagOf(objective), now);
				case "arrancar_numeros/packs/packs" -> {
					toHueco(player, now);
					// fight returns false when no owned, tagged entity is alive in the level, so
					// the player moves to the marker and searches again on the next step.
					if (!fight(player, id, objective, "bc_arr_pack", now))
						toMarker(player, "arrancar.pack");
				}
				case "arrancar_numeros/packs/orders", "arrancar_resurreccion/orders/orders" ->
						orders(player, id, objective, now);
				case "arrancar_resurreccion/orders/gillians" -> {
					toHueco(player, now);
					if (!fight(player, id, objective, "bc_arr_gillian", now))
						toMarker(player, "hollow_menos_forest");
				}
				// This objective only needs the Overworld reached; garganta returns at once when
				// already there.
				case "arrancar_resurreccion/patrol/garganta" ->
						garganta(player, net.minecraft.world.level.Level.OVERWORLD, now);
				case "arrancar_resurreccion/patrol/squad" -> {
					if (!fight(player, id, objective, "bc_arr_patrol", now))
						toMarker(player, "arrancar.patrol");
				}
				case "arrancar_resurreccion/pledge/talk" -> gin(player, now, true);
				case "arrancar_resurreccion/pledge/test" -> {
					// While the test fight runs, the boss is attacked; otherwise the player keeps
					// going back to talk.
					if (!GinTest.fighting(player))
						gin(player, now, false);
					else
						hit(player, GinTest.boss(player));
				}
				case "arrancar_resurreccion/pledge/pledge" -> {
					// Repeats every 40 ticks for as long as the pledge objective stays current.
					record("pledge", "{\"choice\":" + PLEDGE + "}");
					EspadaPledge.choose(player, PLEDGE);
					due = now + 40L;
				}
				default -> { if ("inner".equals(objective)) inner(player, id, now); }
			}
		}

		static String tagOf(String objective) {
			// Any objective other than "elite" uses the prey tag.
			return "elite".equals(objective) ? "bc_arr_elite" : "bc_arr_prey";
		}

		boolean fight(ServerPlayer player, String id, String objective, String tag, long now) {
			// living looks only in the player's current level, so an unloaded target or one in
			// another dimension is treated as gone and goes through the credit check.
			LivingEntity e = target == null ? null : living(player, target);
			if (e == null || !e.isAlive()) {
				// The previous target is gone: check whether its death credited the objective.
				if (target != null) {
					int after = net.mcreator.bleachcraft.story.quest.QuestService.progress(
							player, targetQuest, targetObjective);
					// Credit is any of three things: progress rose (2 to 3), the current objective
					// changed, or the quest is COMPLETE; if progress stayed at 2 on the same
					// objective, KILL_NOT_CREDITED is recorded.
					boolean credited = after > targetBefore
							|| !targetObjective.equals(net.mcreator.bleachcraft.story.quest.QuestService
									.currentObjective(player, targetQuest))
							|| net.mcreator.bleachcraft.story.quest.QuestService.state(player, targetQuest)
							== net.mcreator.bleachcraft.story.quest.QuestConditions.State.COMPLETE;
					record("kill", "{\"step\":" + json(targetStep) + ",\"before\":" + targetBefore
							+ ",\"after\":" + after + "}");
					if (credited)
						kills++;
					else
						finding("KILL_NOT_CREDITED", targetStep + " " + targetBefore + " -> " + after);
					target = null;
				}
				// The new target is the nearest owned match, and the objective's progress now is
				// the baseline its death is judged against.
				e = nearestOwn(player, tag);
				if (e == null)
					return false;
				target = e.getUUID();
				targetStep = id + "/" + objective;
				targetQuest = id;
				targetObjective = objective;
				targetBefore = net.mcreator.bleachcraft.story.quest.QuestService.progress(player, id, objective);
			}
			// Returns true whenever there is a living target to hit this step.
			hit(player, e);
			return true;
		}

		/** Teleports next to the target when out of reach, faces it and attacks. */
		void hit(ServerPlayer player, @Nullable LivingEntity e) {
			if (e == null || !(e.level() instanceof ServerLevel level))
				return;
			// Targets in another dimension are left alone.
			if (player.level() != level)
				return;
			// Moves to 1.8 blocks from the target on the player's side, flat in x and z; with the
			// player at (10,64,0) and the target at (0,64,0) the new spot is (1.8,64,0).
			if (player.distanceTo(e) > 3.0F) {
				net.minecraft.world.phys.Vec3 at = e.position()
						.add(e.position().subtract(player.position()).multiply(1.0, 0.0, 1.0).normalize().scale(-1.8));
				player.teleportTo(level, at.x, Math.max(at.y, e.getY()), at.z, Set.of(), player.getYRot(), 0.0F, false);
			}
			player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, e.getEyePosition());
			// One attack per step; the swing is broadcast so the arm animation shows.
			player.attack(e);
			player.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
		}

		List<Mob> hunters(ServerPlayer player) {
			// Enemies within 24 blocks that currently target this player.
			return player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(24.0),
					m -> m instanceof Enemy && m.isAlive() && m.getTarget() == player);
		}

		/** The nearest living entity with the tag that is owned by this player. */
		@Nullable LivingEntity nearestOwn(ServerPlayer player, String tag) {
			LivingEntity best = null;
			// Scans every living entity in the player's level, not a radius; an entity without the
			// bc_arr_owner key reads "" and never matches a UUID.
			for (var e : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), x ->
					x.isAlive() && x.entityTags().contains(tag)
							&& player.getUUID().toString().equals(
									x.getPersistentData().getStringOr("bc_arr_owner", "")))) {
				if (best == null || e.distanceTo(player) < best.distanceTo(player))
					best = e;
			}
			return best;
		}

		@Nullable LivingEntity living(ServerPlayer player, UUID uuid) {
			return player.level() instanceof ServerLevel level && level.getEntity(uuid) instanceof LivingEntity e
					? e
					: null;
		}

		// ----- inner ----------------------------------------------------

		void inner(ServerPlayer player, String id, long now) {
			// A null visit means the player is outside the inner world.
			var visit = net.mcreator.bleachcraft.story.arcs.inner.InnerWorldVisits.visit(player);
			if (visit == null) {
				// Outside the inner world: get to Hueco Mundo, fight off anything hunting
				// the player, then ask to meditate.
				if (!toHueco(player, now))
					return;
				List<Mob> near = hunters(player);
				if (!near.isEmpty()) {
					// The record is capped at five entries to keep the log short; the fighting
					// goes on regardless.
					if (hunterRecords++ < 5)
						record("meditate_hunters", "{\"hunters\":" + json(near.stream().map(m -> m.getType().getDescriptionId()).toList()) + "}");
					hit(player, near.get(0));
					return;
				}
				// Meditation is asked for at most once every 600 ticks.
				if (meditateAt < 0L || now - meditateAt > 600L) {
					meditateAt = now;
					record("meditate", "{\"stage\":" + ArrancarInner.stage(player) + "}");
					net.mcreator.bleachcraft.story.arcs.inner.Meditation.request(player);
				}
				return;
			}
			// Reset inside the inner world, so after leaving it meditation is requested again
			// without waiting.
			meditateAt = -1L;
			String state = ArrancarInner.describe(player);
			// Only changes of the described state are recorded.
			if (!state.equals(lastState)) {
				lastState = state;
				record("inner", "{\"state\":" + json(state) + "}");
			}
			// Once knelt there is nothing to fight; the release quest is watched for its awakening.
			if (state.endsWith("knelt")) {
				if (id.equals("arrancar_resurreccion/release"))
					burnWatch(player);
				return;
			}
			// In any other inner state, the player attacks the body ArrancarInner gives for them,
			// if there is one.
			var body = nearestOwnInner(player);
			if (body != null)
				hit(player, body);
		}

		/**
		 * Last inner state recorded, so repeats are not logged.
		 */
		String lastState = "";
		/**
		 * Makes the release record and RELEASE_LEVEL check happen only once.
		 */
		boolean burnSeen;
		/**
		 * Level gate of the quest being waited for; set by gate and read by the dialogue branch
		 * and rest.
		 */
		int wantLevel;
		/**
		 * The three *Records counters cap how many entries of their kind are written.
		 */
		int restRecords;
		int hunterRecords;
		int orderRecords;

		/** Records the release once the Resurrección has awakened. */
		void burnWatch(ServerPlayer player) {
			if (burnSeen)
				return;
			if (net.mcreator.bleachcraft.story.core.StoryState.of(player)
					.flag("arrancar.resurreccion.awakened")) {
				burnSeen = true;
				net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables vars
						= net.mcreator.bleachcraft.BleachcraftModVariables.get(player);
				record("release_won", "{\"level\":" + level(player) + ",\"resurreccion\":" + (vars != null && vars.Resurreccion)
								+ ",\"release\":" + json(vars == null ? null : vars.CurrentResurreccion) + "}");
				// A level under 45 at the awakening is reported.
				if (level(player) < 45)
					finding("RELEASE_LEVEL", "level " + level(player) + " after the release");
			}
		}

		@Nullable LivingEntity nearestOwnInner(ServerPlayer player) {
			return ArrancarInner.body(player);
		}

		// ----- gin ------------------------------------------------------

		void gin(ServerPlayer player, long now, boolean talk) {
			// Gin is only sought in Hueco Mundo; while travelling there this returns.
			if (!toHueco(player, now))
				return;
			net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity gin = GinTest.gin(player);
			if (gin == null) {
				// Not found nearby: go to his marker.
				net.mcreator.bleachcraft.story.quest.QuestMarkers.Marker m
						= net.mcreator.bleachcraft.story.quest.QuestMarkers.get(
								net.mcreator.bleachcraft.story.core.StoryState.of(player), "arrancar.gin");
				// Moves to the marker only when more than 32 blocks away; toMarker also does
				// nothing unless the marker is in the player's dimension.
				if (m != null && player.position().distanceTo(new net.minecraft.world.phys.Vec3(m.x(), m.y(), m.z())) > 32.0)
					toMarker(player, "arrancar.gin");
				return;
			}
			// Talk to him at most every 200 ticks.
			if (ginTalkAt > 0L && now - ginTalkAt < 200L)
				return;
			// ginTalkAt starts at -1, so the first talk is immediate.
			ginTalkAt = now;
			if (player.distanceTo(gin) > 4.0F) {
				// Places the player 2.5 blocks in front of Gin along his horizontal facing, at his
				// Y.
				var at = gin.position().add(gin.getLookAngle().multiply(1.0, 0.0, 1.0).normalize().scale(2.5));
				player.teleportTo((net.minecraft.server.level.ServerLevel) gin.level(),
						at.x, gin.getY(), at.z, Set.of(), player.getYRot(), 0.0F, false);
			}
			record("gin", "{\"talk\":" + talk + "}");
			// Interacting as the player; any dialogue this opens is answered by the dialogue
			// branch of step.
			gin.interact(player, net.minecraft.world.InteractionHand.MAIN_HAND, gin.position());
		}

		// ----- going places ---------------------------------------------

		boolean toHueco(ServerPlayer player, long now) {
			// True only when already in Hueco Mundo; otherwise it starts travel and returns false,
			// which inner and gin wait on while orders and packs call it and go on.
			if (net.mcreator.bleachcraft.world.BleachDimensions.HUECO_MUNDO.equals(player.level().dimension()))
				return true;
			garganta(player, net.mcreator.bleachcraft.world.BleachDimensions.HUECO_MUNDO, now);
			return false;
		}

		void garganta(ServerPlayer player, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> to, long now) {
			if (player.level().dimension().equals(to))
				return;
			// Wait between attempts to travel.
			if (travelAt > 0L && now - travelAt < 200L)
				return;
			travelAt = now;
			// Fight off anything hunting the player before opening a Garganta.
			if (!hunters(player).isEmpty()) {
				hit(player, hunters(player).get(0));
				// Clearing travelAt lets the next step after the fight try again without waiting.
				travelAt = -1L;
				return;
			}
			boolean opened = net.mcreator.bleachcraft.portal.GargantaTravelService.tryOpen(player, to);
			record("garganta", "{\"to\":" + json(to.identifier()) + ",\"opened\":" + opened + "}");
			// Each of the first five refusals sets travelAt back 100 ticks, so the next try comes
			// 100 ticks later; the sixth falls through to the spawn teleport and resets the count.
			if (!opened && ++gargantaRefusals < 6) {
				travelAt = now - 100L; // retry sooner after a refusal
				return;
			}
			if (!opened) {
				gargantaRefusals = 0;
				// After repeated refusals, teleport to the destination's spawn instead.
				var server = player.level().getServer();
				var level = server.getLevel(to);
				if (level == null)
					return;
				net.minecraft.core.BlockPos spawn = level.getRespawnData().pos();
				// Loads the spawn chunk first so the heightmap gives a real surface height.
				level.getChunk(spawn.getX() >> 4, spawn.getZ() >> 4);
				finding("GARGANTA_TELEPORT", "tryOpen refused; teleported to " + to.identifier());
				player.teleportTo(level,
						spawn.getX() + 0.5,
						level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
								spawn.getX(), spawn.getZ()),
						spawn.getZ() + 0.5,
						Set.of(), 0.0F, 0.0F, false);
				return;
			}
			// Step into the first portal that opened nearby.
			for (Object portal : player.level().getEntities(player, player.getBoundingBox().inflate(8.0),
					e -> e instanceof net.mcreator.bleachcraft.entity.DimensionalPortalEntity)) {
				net.mcreator.bleachcraft.portal.GargantaTravelService.tryEnter(
						(net.mcreator.bleachcraft.entity.DimensionalPortalEntity) portal, player);
				return;
			}
		}

		void toMarker(ServerPlayer player, String marker) {
			net.mcreator.bleachcraft.story.quest.QuestMarkers.Marker m = net.mcreator.bleachcraft.story.quest.QuestMarkers.get(
					net.mcreator.bleachcraft.story.core.StoryState.of(player), marker);
			// Does nothing when the marker is unknown, in another dimension, or within 12 blocks.
			if (m == null || !(player.level() instanceof ServerLevel level)
					|| !level.dimension().identifier().toString().equals(m.dimension()))
				return;
			if (player.position().distanceTo(new net.minecraft.world.phys.Vec3(m.x() + 0.5, m.y(), m.z() + 0.5)) < 12.0)
				return;
			// Loads the marker's chunk before teleporting in.
			level.getChunk(m.x() >> 4, m.z() >> 4);
			record("teleport", "{\"marker\":" + json(marker) + "}");
			player.teleportTo(level, m.x() + 0.5, m.y() + 0.5, m.z() + 0.5, Set.of(), player.getYRot(), 0.0F, false);
		}

		// ----- rest and level ----------------------------------------------

		void rest(ServerPlayer player, long now, boolean buy) {
			// While resting: buy levels if wanted and allowed, and leave once 600 ticks have
			// passed since restAt.
			if (net.mcreator.bleachcraft.story.maiden.MaidenMeeting.resting(player)) {
				if (buy && net.mcreator.bleachcraft.story.maiden.MaidenMeeting.mayLevel(player))
					buyTo(player, wantLevel);
				if (now - restAt > 600L)
					net.mcreator.bleachcraft.story.maiden.MaidenMeeting.leaveRest(player);
				return;
			}
			if (player.level() instanceof ServerLevel level) {
				// Fight off anything hunting the player before resting.
				List<Mob> near = level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(12.0),
						m -> m instanceof Enemy && m.isAlive() && m.getTarget() == player);
				if (!near.isEmpty()) {
					if (restRecords++ < 6)
						record("rest_hunters", "{\"hunters\":" + json(near.stream().map(m -> m.getType().getDescriptionId()).toList()) + "}");
					hit(player, near.get(0));
					return;
				}
				// A bonfire is placed at most once every 100 ticks.
				if (restAt > 0L && now - restAt < 100L)
					return;
				restAt = now;
				// Place a bonfire two blocks over, on the surface, and rest at it.
				net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.containing(
						player.getX() + 2.0, level.getHeight(
								net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
								(int) Math.floor(player.getX() + 2.0), (int) Math.floor(player.getZ())),
						player.getZ());
				// The bonfire replaces whatever block stood at that surface spot.
				level.setBlockAndUpdate(at,
						net.mcreator.bleachcraft.world.bonfire.ReishiBonfires.BLOCK.get().defaultBlockState());
				if (restRecords++ < 8)
					record("rest", "{\"buy\":" + buy + ",\"want\":" + wantLevel + ",\"hurt_ticks_ago\":"
							+ (player.getLastHurtByMob() == null ? -1 : player.tickCount - player.getLastHurtByMobTimestamp())
							+ ",\"maiden\":" + json(net.mcreator.bleachcraft.story.maiden.MaidenMeeting.describe(player)) + "}");
				// MaidenMeeting.rest is handed the bonfire position just placed.
				net.mcreator.bleachcraft.story.maiden.MaidenMeeting.rest(player, at);
			}
		}

		/** Below a quest's level gate, rest and buy levels up to it. */
		void gate(ServerPlayer player, String id, long now) {
			net.mcreator.bleachcraft.story.quest.QuestDefinition q = net.mcreator.bleachcraft.story.quest.QuestRegistry.get(id);
			// An unknown quest gives gate 0, which means no gate.
			int gate = q == null ? 0 : ArrancarArc.levelGate(q);
			if (gate <= 0 || level(player) >= gate)
				return;
			wantLevel = gate;
			rest(player, now, true);
		}

		void buyTo(ServerPlayer player, int target) {
			int from = level(player);
			// Already at or above the target, the player only leaves the rest.
			if (from >= target) {
				net.mcreator.bleachcraft.story.maiden.MaidenMeeting.leaveRest(player);
				return;
			}
			// Grant whatever souls are missing for the levels, then buy them one at a time.
			long need = net.mcreator.bleachcraft.souls.SoulsCurve.costBetween(from, target);
			long have = net.mcreator.bleachcraft.souls.Souls.get(player);
			// Any shortfall in souls for the whole span is granted and reported as SOULS_GRANTED.
			if (have < need) {
				finding("SOULS_GRANTED", (need - have) + " souls for " + from + " -> " + target + " (had " + have + ")");
				net.mcreator.bleachcraft.souls.Souls.add(player, need - have);
			}
			net.mcreator.bleachcraft.story.maiden.MaidenMeeting.openStatSheet(player);
			// Buys reiryoku once per missing level, recording each result, and makes the same
			// number of attempts whether or not they succeed.
			for (int i = from; i < target; i++) {
				var result = net.mcreator.bleachcraft.souls.Souls.buyLevel(player, "reiryoku");
				record("buy", "{\"level\":" + level(player) + ",\"result\":" + json(result) + "}");
			}
			// A level still short after all attempts is reported.
			if (level(player) < target)
				finding("LEVEL_NOT_BOUGHT", "level " + level(player) + " < " + target);
			net.mcreator.bleachcraft.story.maiden.MaidenMeeting.leaveRest(player);
		}

		// ----- orders ---------------------------------------------------

		int gargantaRefusals;

		/** Accepts an offered decree, or works the one underway: fight its spawns, or go
		    to its site. */
		void orders(ServerPlayer player, String id, String objective, long now) {
			toHueco(player, now);
			// Dumps the decree state when the tick falls in the first 10 of each 600, about once
			// every 30 seconds at the usual step spacing, for at most 12 dumps.
			if (now % 600L < 10L && orderRecords++ < 12) {
				var arrow = net.mcreator.bleachcraft.story.quest.QuestWaypoints.resolve(player);
				record("orders_state", "{\"offered\":" + json(ArrancarHordes.DECREES.stream()
								.filter(d -> net.mcreator.bleachcraft.story.quest.Decrees.offered(player, d)).toList())
						+ ",\"underway\":" + json(ArrancarHordes.DECREES.stream()
								.filter(d -> net.mcreator.bleachcraft.story.quest.Decrees.underway(player, d)).toList())
						+ ",\"spawn\":" + (nearestOrderSpawn(player) != null)
						+ ",\"arrow\":" + json(arrow.present()
								? arrow.dimension() + " " + arrow.x() + " " + arrow.z() : "none")
						+ ",\"sites\":" + json(ArrancarHordes.DECREES.stream()
								.map(d -> net.mcreator.bleachcraft.story.quest.QuestService.log(player).get(d))
								.filter(java.util.Objects::nonNull)
								.map(p -> p.siteDimension() + " " + p.siteX() + " " + p.siteZ()).toList())
						+ ",\"completed\":" + net.mcreator.bleachcraft.story.core.StoryState.of(player).counter("orders.completed") + "}");
			}
			// Only one decree is handled per step: the first offered one is accepted, or else the
			// first underway one is worked.
			for (String decree
					: ArrancarHordes.DECREES) {
				if (net.mcreator.bleachcraft.story.quest.Decrees.offered(player, decree)) {
					boolean ok = net.mcreator.bleachcraft.story.quest.OrderService.accept(player, decree);
					record("decree_accept", "{\"id\":" + json(decree) + ",\"ok\":" + ok + "}");
					net.mcreator.bleachcraft.story.quest.QuestService.track(player, decree);
					due = now + 40L;
					return;
				}
				if (net.mcreator.bleachcraft.story.quest.Decrees.underway(player, decree)) {
					net.mcreator.bleachcraft.story.quest.QuestService.track(player, decree);
					LivingEntity spawn = nearestOrderSpawn(player);
					if (spawn != null) {
						hit(player, spawn);
						return;
					}
					// Nothing to fight nearby: go to the decree's site when far from it.
					var progress = net.mcreator.bleachcraft.story.quest.QuestService.log(player).get(decree);
					// Moves to the site only in its own dimension and when more than 24 blocks
					// away horizontally, using the player's own Y for the distance.
					if (progress != null
							&& player.level() instanceof ServerLevel level
							&& level.dimension().identifier().toString().equals(progress.siteDimension())
							&& player.position().distanceTo(
									new net.minecraft.world.phys.Vec3(progress.siteX(), player.getY(), progress.siteZ())) > 24.0) {
						// Loads the site's chunk so the heightmap gives the surface Y.
						level.getChunk(progress.siteX() >> 4, progress.siteZ() >> 4);
						int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
								progress.siteX(), progress.siteZ());
						record("teleport", "{\"decree\":" + json(decree) + ",\"x\":" + progress.siteX() + ",\"z\":" + progress.siteZ() + "}");
						player.teleportTo(level, progress.siteX() + 0.5, y, progress.siteZ() + 0.5, Set.of(), player.getYRot(), 0.0F, false);
						due = now + 60L;
					}
					return;
				}
			}
		}

		/** The nearest living non-player entity an order spawned, within 96 blocks. */
		@Nullable LivingEntity nearestOrderSpawn(ServerPlayer player) {
			LivingEntity best = null;
			for (var e : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), x ->
					x.isAlive() && !(x instanceof net.minecraft.server.level.ServerPlayer)
							&& !x.getPersistentData().getStringOr("bc_order_key", "").isEmpty())) {
				// Entities 96 blocks or more away are ignored.
				if (e.distanceTo(player) >= 96.0F)
					continue;
				if (best == null || e.distanceTo(player) < best.distanceTo(player))
					best = e;
			}
			return best;
		}

		// ----- the tear and the end -------------------------------------

		void checkTear(ServerPlayer player) {
			var state = net.mcreator.bleachcraft.story.core.StoryState.of(player);
			var vars = net.mcreator.bleachcraft.BleachcraftModVariables.get(player);
			// Quotes are stripped from the release name before it is compared and recorded.
			String release = vars == null ? "" : vars.CurrentResurreccion.replace("\"", "");
			// The vasto line is "?" when neither flag is set, and it is compared with
			// ArrancarArc.releaseFor.
			String vasto = state.flag("hollow.vasto.water")
					? "water" : state.flag("hollow.vasto.white") ? "white" : "?";
			int hole = (int) net.mcreator.bleachcraft.data.AppearanceVariables.get(player).ArrancarHollowHole;
			int mask = vars == null ? -1 : (int) vars.ArrancarMask;
			var gear = net.mcreator.bleachcraft.inventory.BleachInventoryService.getData(player).getGearSlots().toString();
			record("tear", "{\"release\":" + json(release) + ",\"vasto\":" + json(vasto) + ",\"mask\":" + mask
					+ ",\"hole\":" + hole + ",\"inner_world\":" + state.counter("arrancar.inner_world")
					+ ",\"gear\":" + json(gear) + "}");
			if (!ArrancarArc.releaseFor(vasto).equals(release))
				finding("TEAR_RELEASE", vasto + " -> " + release);
			if (hole <= 0)
				finding("TEAR_HOLE", "no Hollow hole");
			// The gear slots' string form must contain "arrancar_garb_".
			if (!gear.contains("arrancar_garb_"))
				finding("TEAR_GARB", gear);
			if (state.counter("arrancar.inner_world") <= 0)
				finding("TEAR_INNER_WORLD", "none picked");
		}

		void finish(ServerPlayer player) {
			var state = net.mcreator.bleachcraft.story.core.StoryState.of(player);
			var vars = net.mcreator.bleachcraft.BleachcraftModVariables.get(player);
			var arrow = net.mcreator.bleachcraft.story.quest.QuestWaypoints.resolve(player);
			record("end", "{\"level\":" + level(player) + ",\"resurreccion\":" + (vars != null && vars.Resurreccion)
							+ ",\"numeros\":" + state.flag("arrancar_numeros.complete")
							+ ",\"resurreccion_arc\":" + state.flag("arrancar_resurreccion.complete")
							+ ",\"pledge\":" + state.counter("arrancar.pledge")
					+ ",\"pledge_flag\":" + state.flag("arrancar.pledge." + PLEDGE)
					+ ",\"arrow\":" + json(arrow.present() ? arrow.dimension() : "none") + "}");
			// The arc and pledge checks apply only to full runs; a run stopped by UNTIL ends
			// before them on purpose.
			if (UNTIL.isEmpty() && !state.flag("arrancar_resurreccion.complete"))
				finding("ARC_NOT_COMPLETE", "arrancar_resurreccion.complete unset");
			if (UNTIL.isEmpty() && state.counter("arrancar.pledge") != PLEDGE)
				finding("PLEDGE", "counter " + state.counter("arrancar.pledge"));
			// Marking over stops further steps and counts toward the summary.
			over = true;
		}

		void keepAlive(ServerPlayer player) {
			// Reapplied only once Resistance has run out; 2400 ticks is two minutes, amplifier 3
			// is Resistance IV, and the effects are ambient with no particles.
			if (!player.hasEffect(MobEffects.RESISTANCE)) {
				player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 2400, 3, true, false));
				player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 2400, 2, true, false));
				player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 2400, 0, true, false));
			}
		}

		static int level(ServerPlayer player) {
			var vars = net.mcreator.bleachcraft.BleachcraftModVariables.get(player);
			// -1 when the player has no mod variables; otherwise the stored level, floored.
			return vars == null ? -1 : (int) Math.floor(vars.Level);
		}
	}
}

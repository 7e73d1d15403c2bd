/*
 * Runs a scripted pass through the element roll flow on a singleplayer client, one step per client
 * tick, for each selected race. It presses keys on the live roll screen and uses items from the
 * inventory screen. plan builds the list of named steps once. The tick handler advances that list,
 * where each step has a readiness test, a minimum tick count and a timeout, and a failed or
 * stalled step can jump ahead to its race's _end step. Verify steps read server state into srv on
 * the integrated server thread and compare it with the earlier snapshot base to record PASS/FAIL
 * lines. Screenshots run asynchronously and are counted in pending, which most steps wait to
 * drain; finish writes the report and verdict and stops the client.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectScreen;
import net.mcreator.bleachcraft.client.elementroll.ElementRollKit;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryEntries;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryScreen;
import net.mcreator.bleachcraft.client.menu.BleachInventoryMenu;
import net.mcreator.bleachcraft.client.menu.ElementRollClient;
import net.mcreator.bleachcraft.client.menu.ElementRollScreen;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.inventory.ElementBagRules;
import net.mcreator.bleachcraft.network.BleachInventoryOpenRequestPayload;
import net.mcreator.bleachcraft.network.ElementRollPayload;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.stats.RaceHungerService;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * End-to-end test of the element roll on the integrated server and the client GUI, walking
 * the decision loop the way a player does, for each race:
 * <ol>
 *   <li>inventory → select → use → the roll screen opens;</li>
 *   <li>roll → Enter → "Accept?" → Enter → the new element is held;</li>
 *   <li>roll → B → buy the element bag → B again → stored in slot 1;</li>
 *   <li>roll → B into the full bag → "Replace?" → S → buy slot 2 → stored there;</li>
 *   <li>roll → Esc → "Deny?" → Enter → the held element and the bag are kept;</li>
 *   <li>roll → close the screen → use the reroll again → the undecided roll resumes → deny it;</li>
 *   <li>inventory's Element Bag → equip slot 1, swapping it with the held element.</li>
 * </ol>
 * Keys are pressed on the screen and items used from the inventory. Server state is read back
 * after each decision, a PNG is grabbed at each checkpoint, and a JSON report and a verdict are
 * written. Enable with {@code -Dbleachcraft.elementRollAudit=<directory>}; limit the races with
 * {@code -Dbleachcraft.elementRollOnly=<race,...>}.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class ElementRollClientAudit {
	/**
	 * Output directory; when the property is absent the empty default makes both event handlers
	 * return at once, so the audit stays inert.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.elementRollAudit", "");
	/**
	 * Comma list with blanks trimmed and empty items dropped, so "quincy, ,arrancar" yields
	 * [quincy, arrancar]; an empty list means every race in RACES runs.
	 */
	private static final List<String> ONLY = Arrays
			.stream(System.getProperty("bleachcraft.elementRollOnly", "").split(","))
			.map(String::trim).filter(id -> !id.isEmpty()).toList();

	/** Races tested, in this order. */
	private static final String[] RACES = {"shinigami", "arrancar", "quincy"};

	/** Scene clock marks (sim seconds) at which frames of the first roll scene are captured. */
	private static final double[] SCENE_SHOTS = {1.0, 3.5, 6.0, 8.0};
	/**
	 * Reroll count set for each race; rolls 1 to 5 each spend one (the step 5 resume spends none),
	 * so a full pass goes 6 → 1.
	 */
	private static final int GIVE = 6;
	/**
	 * Souls given at setup, enough for the 5000 bag purchase check and the slot 2 price.
	 */
	private static final long SOULS = 30_000L;

	/**
	 * GLFW key codes, as the KeyEvent handed to the screen carries them.
	 */
	private static final int ENTER = 257;
	private static final int ESC = 256;
	private static final int SPACE = 32;
	private static final int KEY_B = 66;
	private static final int KEY_S = 83;
	private static final int KEY_R = 82;

	/**
	 * minTicks is how long a step waits before ready is even tested; once stepTicks passes timeout
	 * the step is taken as stalled.
	 */
	private record Step(String name, int minTicks, Predicate<Minecraft> ready, int timeout, Consumer<Minecraft> run) {
	}

	/** Server truth read back after every decision: the roller's authority. */
	private record Srv(String element, String raw, int count, long souls,
			int slots, List<String> stored, String pending) {
		/**
		 * Slots beyond the capacity that was read count as empty, so comparisons before a slot
		 * exists see "" instead of throwing.
		 */
		String slot(int i) {
			return i < stored.size() ? stored.get(i) : "";
		}
	}

	/**
	 * All steps in run order; filled once by plan and walked by index.
	 */
	private static final List<Step> STEPS = new ArrayList<>();
	/**
	 * Report map serialized to JSON; keys keep insertion order, so the login facts, each race and
	 * the status appear in the order they were added.
	 */
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	/**
	 * One PASS or FAIL line per check; the overall verdict passes only if every line starts with
	 * PASS.
	 */
	private static final List<String> VERDICT = new ArrayList<>();
	private static final List<String> SHOTS = new ArrayList<>();
	private static final List<Map<String, Object>> FRAMES = new ArrayList<>();
	/**
	 * Position in STEPS of the step currently being waited on.
	 */
	private static int index;
	/**
	 * Ticks spent on the current step; reset to zero whenever the index advances.
	 */
	private static int stepTicks;
	/**
	 * Total client ticks since the audit started; the first step and the 30000 tick cap both read
	 * it.
	 */
	private static int ticks;
	/**
	 * Screenshots requested but not yet reported back; raised in shot and lowered on the client
	 * thread when the grab callback arrives.
	 */
	private static int pending;
	/**
	 * Ticks counted after the last step has run, for the grace period in tick.
	 */
	private static int settle;
	/**
	 * Per-race screenshot counter, reset at each race's _begin, giving names such as
	 * quincy_03_prompt.
	 */
	private static int shotNo;
	private static boolean finished;
	private static boolean planned;
	/**
	 * Name of a step to jump to after the current step; set by failures and cleared as soon as
	 * tick acts on it.
	 */
	private static String skipTo;

	/** Facts and probe state of the race being tested. */
	private static String race = "";
	/**
	 * Facts gathered for the current race; copied into REPORT at _end, or by finish if the run
	 * stops first.
	 */
	private static final Map<String, Object> facts = new LinkedHashMap<>();
	/**
	 * Written on the server thread by probe and read on the client thread; probe nulls it first so
	 * verify steps can wait for a fresh value.
	 */
	private static volatile Srv srv;
	/**
	 * Server snapshot from before the current decision; each verify compares srv against it and
	 * then moves it forward to srv.
	 */
	private static Srv base;
	/**
	 * Snapshot taken as roll 5's screen is closed, so the resume check can prove no reroll was
	 * spent between closing and reopening.
	 */
	private static Srv before5;
	/**
	 * Element id of the latest roll, read off the screen once the result is shown.
	 */
	private static String rolled = "";
	/**
	 * Roll object that was on the screen before Enter; sceneStarted only fires for a different
	 * object, so a leftover roll is not mistaken for the new one.
	 */
	private static Object lastRoll;
	/**
	 * Nano time of the first roll's Enter, the zero point for each frame's since_open_s.
	 */
	private static long openNanos;
	private static long logFrom;

	/** Scene shots queued against the screen clock, fired by the render frame. */
	private static final List<double[]> WANTED = new ArrayList<>();
	/**
	 * Number of scene shots taken.
	 */
	private static int sceneShot;
	/** The roll screen object, tracked so a frame can belong to this test's screen. */
	private static ElementRollScreen rollScreen;

	private ElementRollClientAudit() {
	}

	/**
	 * The first step waits up to 400 total ticks for the character select screen, then a settle
	 * step fixes time, weather and mode, then the per-race blocks follow and a final step
	 * finishes.
	 */
	private static void plan() {
		// Ready on the select screen or once total ticks pass 400; as the first step its stepTicks
		// tracks ticks, so it is ready at about tick 401, before its 600 tick timeout.
		add("character_flow", 20, mc -> mc.gui.screen() instanceof CharacterSelectScreen || ticks > 400, 600, mc -> {
			facts.put("login_screen",
					mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getSimpleName());
			server(mc, sp -> CharacterFlowService.close(sp));
			CharacterFlowClient.dropHold();
			mc.gui.setScreen(null);
		});

		// Runs after 40 ticks no matter what; the commands are queued on the server and run in
		// order there.
		add("settle", 40, mc -> true, 200, mc -> {
			REPORT.put("login", new LinkedHashMap<>(facts));
			command(mc, "time set noon");
			command(mc, "weather clear");
			command(mc, "gamerule doDaylightCycle false");
			command(mc, "gamerule doMobSpawning false");
			command(mc, "gamemode survival Dev");
			command(mc, "effect give Dev minecraft:resistance infinite 4 true");
			command(mc, "effect give Dev minecraft:slow_falling infinite 0 true");
		});

		for (String r : RACES) {
			if (ONLY.isEmpty() || ONLY.contains(r)) {
				race(r);
			}
		}

		// Waits for pending to reach zero so every screenshot message is in SHOTS before the
		// report is written.
		add("done", 20, mc -> pending == 0, 200, mc -> finish(mc, null));
	}

	/** Full inventory → prompt → checkpoint loop for one race. */
	private static void race(String r) {
		// A _begin step runs even on timeout, so a screen left over from the previous race is
		// closed and the per-race state is reset anyway.
		add(r + "_begin", 10, mc -> mc.gui.screen() == null
				|| mc.gui.screen() instanceof CharacterSelectScreen, 200, mc -> {
			if (mc.gui.screen() != null) {
				server(mc, CharacterFlowService::close);
				CharacterFlowClient.dropHold();
				mc.gui.setScreen(null);
			}
			race = r;
			facts.clear();
			before5 = null;
			base = null;
			srv = null;
			rolled = "";
			lastRoll = null;
			rollScreen = null;
			sceneShot = 0;
			shotNo = 0;
			// Log offset for this race, so _end only scans lines written during it.
			logFrom = logSize(mc);
			// The arrancar run needs the Pantera form unlocked.
			if (r.equals("arrancar")) {
				command(mc, "unlockhollow arrancar pantera Dev");
			}
		});

		// Ready on every tick, so after 20 ticks the reset is queued on the server thread.
		add(r + "_setup", 20, mc -> true, 100, mc -> server(mc, sp -> setup(sp, r)));

		// The item is reached the way a player reaches it: open the inventory screen,
		// choose the Items filter, select the item in the list and press Use.
		add(r + "_open_inventory", 20, mc -> true, 100, mc -> ClientPacketDistributor.sendToServer(
				new BleachInventoryOpenRequestPayload(true)));
		// select needs the inventory screen itself, so this waits for the open request sent one
		// step earlier to take effect.
		add(r + "_select", 30, mc -> mc.gui.screen() instanceof BleachInventoryScreen, 200,
				ElementRollClientAudit::select);
		add(r + "_inventory_shot", 25, mc -> true, 100, mc -> shot(mc, "inventory"));
		add(r + "_baseline", 5, mc -> pending == 0, 100, mc -> probe(mc));
		// Runs once the baseline probe has come back; base must match the setup, or later count
		// and souls checks are off from the start.
		add(r + "_use", 2, mc -> srv != null, 100, mc -> {
			base = srv;
			check("setup", base.count == GIVE && base.souls == SOULS && base.slots == 0
					&& base.pending.isEmpty(), "rerolls " + base.count + ", souls " + base.souls
					+ ", bag slots " + base.slots + ", element " + base.element);
			use(mc, "item:element_reroll");
		});
		// Waits for the roll screen, then tracks it so the render hook only grabs frames from this
		// screen.
		add(r + "_prompt_shot", 14, mc -> screen(mc) != null, 100, mc -> {
			rollScreen = screen(mc);
			facts.put("prompt_state", screenState());
			shot(mc, "prompt");
		});

		// 1 → Enter (Accept?) → Enter → the new element is yours. This first roll plays
		// its scene unskipped so that scene frames are captured.
		add(r + "_1_open", 4, mc -> pending == 0, 100, mc -> {
			// Cleared so that any roll object that shows up counts as the new one for
			// sceneStarted.
			lastRoll = null;
			openNanos = System.nanoTime();
			press(mc, ENTER);
			// Scene marks are queued after the press; the render hook fires them as the clock
			// reaches each one, and the result step waits until all have fired.
			WANTED.clear();
			for (double t : SCENE_SHOTS) {
				WANTED.add(new double[] { t });
			}
		});
		rollArrives(r, 1, false);
		add(r + "_1_accept_key", 2, mc -> true, 20, mc -> press(mc, ENTER));
		// Checks with true because reaching this action already proves the dialog kind matched; a
		// timeout here records the failure instead.
		add(r + "_1_accept_confirm", 10, mc -> dialogKind(mc).equals("accept"), 100, mc -> {
			check("1 Enter opens Accept?", true, "dialog " + dialogKind(mc) + ", focus "
					+ get(screen(mc), "focus"));
			shot(mc, "1_accept_confirm");
		});
		add(r + "_1_accept_yes", 4, mc -> pending == 0, 100, mc -> press(mc, ENTER));
		// The decided chip appears only after the server answer, so waiting for it and for idle
		// makes sure the probe reads the state after the decision.
		add(r + "_1_accepted", 6, mc -> idle(mc) && dialogKind(mc).isEmpty()
				&& get(screen(mc), "decidedChip") != null, 200, mc -> probe(mc));
		add(r + "_1_verify", 4, mc -> srv != null, 100, mc -> {
			String chip = String.valueOf(get(screen(mc), "decidedChip"));
			// Accepting must make the rolled element the held one, clear the pending roll and
			// leave the count as it was, since the reroll was spent at the roll.
			check("1 accept", srv.element.equals(rolled) && srv.pending.isEmpty()
							&& srv.count == base.count && chip.startsWith("Your ") && chip.endsWith(" now"),
					"element " + base.element + " -> " + srv.element + " (rolled " + rolled
					+ "), waiting '" + srv.pending + "', rerolls " + base.count + " -> " + srv.count
					+ ", chip '" + chip + "', note '" + get(screen(mc), "note") + "'");
			base = srv;
			shot(mc, "1_accepted");
		});

		// 2 → B → Buy element bag? → store → B into empty slot 1.
		again(r, 2);
		add(r + "_2_store_key", 2, mc -> true, 20, mc -> press(mc, KEY_B));
		add(r + "_2_buy_dialog", 10, mc -> dialogKind(mc).equals("buy"), 100, mc -> {
			Object d = get(screen(mc), "dialog");
			// A null then marks a plain bag purchase, unlike the slot purchase in roll 3, which
			// carries "store".
			check("2 B without a bag opens the buy dialog", get(d, "then") == null,
					"dialog " + dialogKind(mc) + ", then " + get(d, "then") + ", price "
					+ ElementRollClient.view().price());
			shot(mc, "2_buy_bag_dialog");
		});
		add(r + "_2_buy_yes", 4, mc -> pending == 0, 100, mc -> press(mc, ENTER));
		add(r + "_2_bought", 6, mc -> idle(mc) && dialogKind(mc).isEmpty(),
				200, mc -> probe(mc));
		add(r + "_2_bought_verify", 4, mc -> srv != null, 100, mc -> {
			// The bag must cost 5000 souls, give one slot and keep the rolled element waiting,
			// since buying alone does not decide it.
			check("2 buy the bag", srv.souls == base.souls - 5000 && srv.slots == 1
					&& srv.pending.equals(rolled), "souls " + base.souls + " -> " + srv.souls
					+ ", slots " + srv.slots + ", still waiting '" + srv.pending + "', note '"
					+ get(screen(mc), "note") + "'");
			base = srv;
			// Second B stores the waiting roll in the new empty slot.
			press(mc, KEY_B);
		});
		add(r + "_2_stored", 6, mc -> idle(mc) && get(screen(mc), "decidedChip") != null,
				200, mc -> probe(mc));
		add(r + "_2_stored_verify", 4, mc -> srv != null, 100, mc -> {
			String chip = String.valueOf(get(screen(mc), "decidedChip"));
			// Storing must leave the held element untouched and show slot 1 as "In bag slot 1".
			check("2 put in bag slot 1",
					srv.slot(0).equals(rolled) && srv.element.equals(base.element)
					&& srv.pending.isEmpty() && chip.equals("In bag slot 1"),
					"slot 1 '" + srv.slot(0) + "' (rolled " + rolled + "), element " + base.element
					+ " -> " + srv.element + ", chip '" + chip + "'");
			base = srv;
			shot(mc, "2_stored_slot1");
		});

		// 3 → B with a full bag → Replace? → S → keep both + buy the next slot.
		again(r, 3);
		add(r + "_3_store_key", 2, mc -> true, 20, mc -> press(mc, KEY_B));
		add(r + "_3_replace", 10, mc -> dialogKind(mc).equals("replace"), 100, mc -> {
			// A price of zero or more means another slot can still be bought, a condition for the
			// Buy more slots choice.
			boolean more = ElementRollClient.view().price() >= 0;
			// The Replace? dialog must point at slot index 0, the only slot filled so far.
			boolean matches = more && get(get(screen(mc), "dialog"), "slot") instanceof Integer s && s == 0;
			check("3 B into a full slot opens Replace? with Buy more slots", matches,
					"dialog " + dialogKind(mc) + " slot " + get(get(screen(mc), "dialog"), "slot")
					+ ", next price " + ElementRollClient.view().price());
			shot(mc, "3_replace_dialog");
		});
		add(r + "_3_more_key", 4, mc -> pending == 0, 100, mc -> press(mc, KEY_S));
		add(r + "_3_buy_slot", 10, mc -> dialogKind(mc).equals("buy"), 100, mc -> {
			Object d = get(screen(mc), "dialog");
			// The buy dialog must carry "store" as its follow-up and a prev dialog to go back to.
			check("3 S opens the slot purchase (Buy and keep both)",
					"store".equals(get(d, "then")) && get(d, "prev") != null,
					"dialog " + dialogKind(mc) + ", then " + get(d, "then") + ", back to "
					+ dialogKind(get(d, "prev")));
			shot(mc, "3_buy_slot_dialog");
		});
		add(r + "_3_buy_yes", 4, mc -> pending == 0, 100, mc -> press(mc, ENTER));
		add(r + "_3_stored", 6, mc -> idle(mc) && get(screen(mc), "decidedChip") != null,
				200, mc -> probe(mc));
		add(r + "_3_stored_verify", 4, mc -> srv != null, 100, mc -> {
			String chip = String.valueOf(get(screen(mc), "decidedChip"));
			// Slot 2 holds the new roll, slot 1 is unchanged, and the souls drop by
			// ElementBagRules.price(1).
			check("3 buy slot 2 and keep both",
					srv.slots == 2 && srv.slot(1).equals(rolled) && srv.slot(0).equals(base.slot(0))
					&& srv.souls == base.souls - ElementBagRules.price(1) && srv.element.equals(base.element)
					&& srv.pending.isEmpty() && chip.equals("In bag slot 2"),
					"slots " + srv.slots + ", slot 1 '" + base.slot(0) + "' -> '" + srv.slot(0)
					+ "', slot 2 '" + srv.slot(1) + "' (rolled " + rolled + "), souls "
					+ base.souls + " -> " + srv.souls + ", chip '" + chip + "'");
			base = srv;
			shot(mc, "3_stored_slot2");
		});

		// 4 → Esc → Deny? → Enter → keep what you hold, bag untouched.
		again(r, 4);
		add(r + "_4_deny_key", 2, mc -> true, 20, mc -> press(mc, ESC));
		add(r + "_4_deny_confirm", 10, mc -> dialogKind(mc).equals("deny"), 100, mc -> {
			check("4 Esc opens Deny?", true, "dialog " + dialogKind(mc));
			shot(mc, "4_deny_confirm");
		});
		add(r + "_4_deny_yes", 4, mc -> pending == 0, 100, mc -> press(mc, ENTER));
		add(r + "_4_denied", 6, mc -> idle(mc) && dialogKind(mc).isEmpty()
				&& get(screen(mc), "decidedChip") != null, 200, mc -> probe(mc));
		add(r + "_4_verify", 4, mc -> srv != null, 100, mc -> {
			String chip = String.valueOf(get(screen(mc), "decidedChip"));
			// Denying keeps the held element and the bag contents exactly; the list equality also
			// checks the order.
			check("4 deny",
					srv.element.equals(base.element) && srv.pending.isEmpty()
					&& srv.stored.equals(base.stored) && chip.startsWith("Kept "),
					"element " + base.element + " -> " + srv.element + ", waiting '" + srv.pending
					+ "', bag " + srv.stored + ", chip '" + chip + "'");
			base = srv;
			shot(mc, "4_denied");
		});

		// 5 → close the screen → use the reroll again → the undecided roll resumes
		// without spending a reroll → Esc → Deny? → Enter.
		again(r, 5);
		add(r + "_5_close", 4, mc -> pending == 0, 100, mc -> {
			// Server state before closing; the resume must show the same reroll count as this.
			before5 = srv;
			ElementRollScreen s = screen(mc);
			if (s != null) {
				// Closing through onClose takes the same path as the player leaving; the next step
				// waits for the inventory screen to come back.
				s.onClose();
			}
		});
		add(r + "_5_reuse", 10, mc -> mc.gui.screen() instanceof BleachInventoryScreen, 100, mc -> use(mc,
				"item:element_reroll"));
		add(r + "_5_prompt", 14, mc -> screen(mc) != null && "PROMPT".equals(phase(mc)),
				100, mc -> probe(mc));
		add(r + "_5_prompt_verify", 2, mc -> srv != null, 100, mc -> {
			rollScreen = screen(mc);
			// The client's view of the waiting roll must name the same id as both the earlier
			// result and the server.
			ElementRollClient.Pending waiting = ElementRollClient.view().pending();
			check("5 prompt shows Undecided / Decide",
					waiting != null && waiting.id().equals(rolled) && srv.pending.equals(rolled),
					"client waiting " + (waiting == null ? "none" : waiting.id())
					+ ", server waiting '" + srv.pending + "' (rolled " + rolled + "), screen count "
					+ get(screen(mc), "count"));
			shot(mc, "5_prompt_undecided");
			lastRoll = null;
			// Cleared so the resumed roll object is not ruled out by an identity match with the
			// one seen before closing.
			press(mc, ENTER);
		});
		add(r + "_5_resumed", 4, mc -> deciding(mc) && pending == 0, 200, mc -> probe(mc));
		add(r + "_5_resumed_verify", 2, mc -> srv != null, 100, mc -> {
			String id = rolledId();
			// Nothing may be spent: the count equals before5's and the screen shows that same
			// count.
			boolean matches = id.equals(rolled) && srv.count == before5.count && srv.pending.equals(rolled)
					&& get(screen(mc), "count") instanceof Integer c && c == srv.count;
			check("5 Decide reopens the result, nothing spent", matches,
					"result " + id + " (was " + rolled + "), rerolls " + before5.count + " -> "
					+ srv.count + ", screen count " + get(screen(mc), "count") + ", clock "
					+ String.format(Locale.ROOT, "%.2f", sceneClock()));
			shot(mc, "5_resumed_result");
			// Esc opens Deny?, which the next step waits for before confirming.
			press(mc, ESC);
		});
		add(r + "_5_deny_yes", 10, mc -> dialogKind(mc).equals("deny"), 100, mc -> press(mc, ENTER));
		add(r + "_5_denied", 6, mc -> idle(mc) && get(screen(mc), "decidedChip") != null,
				200, mc -> probe(mc));
		add(r + "_5_verify", 4, mc -> srv != null, 100, mc -> {
			// Denying the resumed roll must clear it and leave the element and count untouched.
			check("5 deny the resumed roll", srv.pending.isEmpty() && srv.element.equals(base.element)
							&& srv.count == before5.count,
					"waiting '" + srv.pending + "', element " + srv.element + ", rerolls " + srv.count);
			base = srv;
			// This Enter comes after the decision; the next step waits for the inventory screen
			// again before using the bag item.
			press(mc, ENTER);
		});

		// 6 → Use the Element Bag item reopens the bag → equip stored slot 1 swaps
		// it with the held element.
		add(r + "_6_open_bag", 10, mc -> mc.gui.screen() instanceof BleachInventoryScreen, 100, mc -> use(mc,
				"item:element_bag"));
		// Waits for the bag phase and for the screenshot queue to drain.
		add(r + "_6_bag", 16, mc -> screen(mc) != null && "BAG".equals(phase(mc)) && pending == 0,
				100, mc -> {
					rollScreen = screen(mc);
					ElementRollClient.BagView v = ElementRollClient.view();
					// The bag must be owned and have two slots from steps 2 and 3.
					check("6 inventory's Element Bag opens the bag screen",
							v.owned() && v.slots() == 2, "slots " + v.slots() + ", held " + v.currentId()
							+ ", stored " + v.stored() + ", focus slot " + get(screen(mc), "bagFocus")
							+ " button " + get(screen(mc), "focus"));
					shot(mc, "6_bag");
				});
		// Enter on the focused entry equips it; the verify step then checks it was slot 1.
		add(r + "_6_equip", 4, mc -> pending == 0, 100, mc -> press(mc, ENTER));
		add(r + "_6_equipped", 10, mc -> idle(mc), 200, mc -> probe(mc));
		add(r + "_6_verify", 4, mc -> srv != null, 100, mc -> {
			// Equipping swaps the held element and slot 1, and slot 2 must not change.
			check("6 equip slot 1 swaps",
					srv.element.equals(base.slot(0)) && srv.slot(0).equals(base.element)
					&& srv.slot(1).equals(base.slot(1)), "held " + base.element + " -> "
					+ srv.element + ", slot 1 " + base.slot(0) + " -> " + srv.slot(0)
					+ ", slot 2 " + srv.slot(1) + ", note '" + get(screen(mc), "note") + "'");
			shot(mc, "6_equipped");
		});

		// Esc leaves the bag screen.
		add(r + "_6_close", 4, mc -> pending == 0, 100, mc -> press(mc, ESC));
		// Ready on any screen except the roll screen, including no screen.
		add(r + "_back_shot", 20, mc -> !(mc.gui.screen() instanceof ElementRollScreen), 100, mc -> {
			facts.put("back_to", mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getSimpleName());
			shot(mc, "back_in_inventory");
		});
		// An _end step runs even on timeout, so log errors and facts always reach the report once
		// a race has started.
		add(r + "_end", 4, mc -> pending == 0, 100, mc -> {
			List<String> errors = logErrors(mc, logFrom);
			facts.put("log_errors", errors);
			check("no exceptions in the log", errors.isEmpty(),
					errors.size() + " error lines" + (errors.isEmpty() ? "" : ": " + errors.getFirst()));
			REPORT.put(r, new LinkedHashMap<>(facts));
			// Clears the screen so the next race's _begin finds none.
			mc.gui.setScreen(null);
		});
	}

	/** Steps per re-roll after a decision: R, then the result scene plays and waits. */
	private static void again(String r, int n) {
		// R is only pressed once the previous decision has fully settled and no screenshot is in
		// flight.
		add(r + "_" + n + "_again", 4, mc -> idle(mc) && pending == 0, 100, mc -> press(mc, KEY_R));
		add(r + "_" + n + "_open", 6, mc -> "PROMPT".equals(phase(mc)), 100, mc -> {
			// Keeps the old roll object so the payload step can tell a new answer by identity.
			lastRoll = get(screen(mc), "roll");
			press(mc, ENTER);
		});
		rollArrives(r, n, true);
	}

	/**
	 * Steps that follow a reroll Enter: the new result waits to be decided. With
	 * {@code skip}, the scene is skipped with Space.
	 */
	private static void rollArrives(String r, int n, boolean skip) {
		// Only one tick of minimum wait, so the scene start is seen early; a refusal is also
		// accepted as ready so it can be reported.
		add(r + "_" + n + "_payload", 1, mc -> sceneStarted() || refused(), 200, mc -> {
			facts.put("payload_" + n, screenState());
			if (refused()) {
				// A refused roll fails the check and jumps to this race's _end, skipping every
				// step that expects a result.
				check(n + " roll", false, "refused: " + get(screen(mc), "error"));
				// Queued scene shots would never fire without a scene, so they are dropped.
				WANTED.clear();
				shot(mc, n + "_refused");
				skipTo = r + "_end";
				return;
			}
			if (skip) {
				// Space skips the scene for rolls 2 to 5; roll 1 plays in full for its scene
				// frames.
				press(mc, SPACE);
			}
		});
		add(r + "_" + n + "_result", 6,
				mc -> deciding(mc) && WANTED.isEmpty() && pending == 0, 400, mc -> probe(mc));
		add(r + "_" + n + "_result_verify", 2, mc -> srv != null, 100, mc -> {
			rolled = rolledId();
			Object shown = get(screen(mc), "count");
			// Rolling spends exactly one reroll, leaves the held element alone, keeps the roll
			// pending, and the screen's count must match the server's.
			check(n + " roll waits for a decision",
					srv.pending.equals(rolled) && srv.count == base.count - 1
					&& shown instanceof Integer c && c == srv.count && srv.element.equals(base.element),
					"rolled " + rolled + ", server waiting '" + srv.pending + "', rerolls "
					+ base.count + " -> " + srv.count + " (screen " + shown + "), element still "
					+ srv.element + ", focus " + get(screen(mc), "focus"));
			base = srv;
			shot(mc, n + "_result_deciding");
		});
	}

	// ===== harness =====

	private static void add(String name, int minTicks, Predicate<Minecraft> ready, int timeout, Consumer<Minecraft> run) {
		// Steps keep the order in which they are added; nothing runs here, it only queues.
		STEPS.add(new Step(name, minTicks, ready, timeout, run));
	}

	private static void check(String what, boolean ok, String detail) {
		// Each line names the current race, so a verdict reads "PASS quincy 1 accept: …".
		String line = (ok ? "PASS " : "FAIL ") + race + " " + what + ": " + detail;
		VERDICT.add(line);
		BleachcraftMod.LOGGER.info("ELEMENT-QA {}", line);
	}

	/** Server-side setup for one race, read back in the same task. */
	private static void setup(ServerPlayer sp, String r) {
		// Runs on the server thread, called through server by the _setup step.
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(sp);
		// Shinigami and Quincy also have their race set here; the arrancar branch only picks its
		// resurreccion form.
		switch (r) {
		case "shinigami" -> {
			RaceHungerService.setRace(sp, "Shinigami");
			v.Rank = "";
			v.ArrancarStage = 0;
			v.Shikai = true;
			v.CurrentShikai = "zangetsu";
		}
		case "arrancar" -> {
			v.CurrentResurreccion = "los_lobos";
		}
		default -> {
			RaceHungerService.setRace(sp, "Quincy");
			v.Rank = "";
			v.ArrancarStage = 0;
			v.Resurreccion = false;
			v.Schrift = true;
			v.CurrentSchrift = "V";
		}
		}
		// Sends the changed variables to the client before the bag is reset.
		v.syncPlayerVariables(sp);
		// Clear any pending roll, reset the reroll count, remove the bag and its
		// stored elements, and set the souls.
		BleachInventoryService.decideElementRoll(sp, "deny", -1);
		// Adds the difference to reach GIVE: 4 held adds 2, 9 held adds -3.
		int now = count(sp);
		if (now != GIVE) {
			BleachInventoryService.addVirtualItemCountSilent(sp,
					"item:element_reroll", GIVE - now);
		}
		BleachInventoryService.addVirtualItemCountSilent(sp, "item:element_bag",
				-1000);
		BleachInventoryService.addVirtualItemCountSilent(sp,
				"item:element_bag_storage", -1000);
		BleachInventoryData data = BleachInventoryService.getData(sp);
		data.getElementStorage().clear();
		data.setPendingElementRoll(null);
		BleachInventoryStorage.save(sp, data);
		Souls.set(sp, SOULS);
		// Same lab race key that probe builds, written into the setup fact for comparison.
		String key = ElementRollPayload.labRace(v.Race, v.Rank, v.ArrancarStage);
		String line = String.format(Locale.ROOT,
				"race %s rank '%s' stage %.0f -> %s; shikai %s %s, resurreccion %s %s, "
						+ "schrift %s %s; rerolls %d; souls %d; creative %s",
				v.Race, v.Rank, v.ArrancarStage, key, v.Shikai, v.CurrentShikai,
				v.Resurreccion, v.CurrentResurreccion, v.Schrift, v.CurrentSchrift,
				count(sp), Souls.get(sp), sp.isCreative());
		// facts belongs to the client thread, so the line is posted there instead of written from
		// the server thread.
		Minecraft.getInstance().execute(() -> facts.put("setup", line));
	}

	/** Server truth as it was written, not as the client mirror displays it. */
	private static void probe(Minecraft mc) {
		// Nulled first so verify steps waiting on srv != null only see this probe's result.
		srv = null;
		// Copied before queuing, since race may change on the client thread before the server task
		// runs.
		String r = race;
		server(mc, sp -> {
			BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(sp);
			String key = ElementRollPayload.labRace(v.Race, v.Rank, v.ArrancarStage);
			// The held element field depends on the race; anything other than arrancar or quincy
			// reads the shikai.
			String raw = switch (r) {
			case "arrancar" -> v.CurrentResurreccion;
			case "quincy" -> v.CurrentSchrift;
			default -> v.CurrentShikai;
			};
			BleachInventoryData data = BleachInventoryService.getData(sp);
			int slots = BleachInventoryService.getElementCapacity(data);
			List<String> stored = new ArrayList<>();
			// One entry per slot of capacity, with "" for an empty slot, so stored.size() always
			// equals slots.
			for (int i = 0; i < slots; i++) {
				BleachInventoryData.ElementSlot slot = ElementBagRules.get(data.getElementStorage(), i);
				stored.add(slot == null ? "" : ElementRollPayload.labId(
						ElementBagRules.raceKey(slot.getRace(), slot.getElementId()), slot.getElementId()));
			}
			BleachInventoryData.PendingElementRoll p = data.getPendingElementRoll();
			String waiting = p == null ? "" : ElementRollPayload.labId(p.race(), p.elementId());
			// When labId yields an empty string for a pending roll, the raw element id is used, so
			// a pending roll never reads as none.
			if (p != null && waiting.isEmpty()) {
				waiting = p.elementId();
			}
			// The list is copied so later changes to the working list cannot reach the snapshot.
			srv = new Srv(ElementRollPayload.labId(key, raw), raw, count(sp),
					Souls.get(sp), slots, List.copyOf(stored), waiting);
		});
	}

	private static int count(ServerPlayer sp) {
		// A missing entry reads as 0 and negative counts as 0.
		return Math.max(0, BleachInventoryService.getData(sp).getVirtualItems()
				.getOrDefault("item:element_reroll", 0));
	}

	/**
	 * The inventory screen is already open: choose the Items filter and select the
	 * Element Reroll row in the entry list, exactly the way the player does before
	 * pressing Use.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void select(Minecraft mc) {
		// Private members of the menu are reached by reflection; any failure is recorded as a
		// failed inventory check and the step goes on.
		try {
			Object screen = mc.gui.screen();
			Method choose = BleachInventoryMenu.class.getDeclaredMethod("chooseFilter",
					BleachInventoryEntries.Filter.class);
			choose.setAccessible(true);
			choose.invoke(screen, BleachInventoryEntries.Filter.ITEMS);
			List<?> entries = (List<?>) get(screen, "entries");
			int at = -1;
			// No break, so with duplicate ids the last matching row is selected.
			for (int i = 0; i < entries.size(); i++) {
				if (((BleachInventoryEntries.Entry) entries.get(i)).id()
						.equals("item:element_reroll")) {
					at = i;
				}
			}
			facts.put("inventory_entry_index", at + " of " + entries.size());
			if (at < 0) {
				check("inventory", false, "no Element Reroll in the inventory's Items");
				return;
			}
			facts.put("inventory_entry", ((BleachInventoryEntries.Entry) entries.get(at)).label()
					+ " x" + ((BleachInventoryEntries.Entry) entries.get(at)).count());
			Class<Enum> zone = (Class<Enum>) Class.forName(
					"net.mcreator.bleachcraft.client.menu.BleachInventoryMenu$Zone");
			Class<?> sel = Class.forName(
					"net.mcreator.bleachcraft.client.menu.BleachInventoryMenu$Sel");
			Constructor<?> make = sel.getDeclaredConstructor(int.class, zone, int.class);
			make.setAccessible(true);
			// Builds the menu's selection value for list row at and hands it to setAt, the method
			// the screen uses for a new selection.
			Object next = make.newInstance(2, Enum.valueOf(zone, "LIST"), at);
			Method setAt = BleachInventoryMenu.class.getDeclaredMethod("setAt", sel);
			setAt.setAccessible(true);
			setAt.invoke(screen, next);
		} catch (ReflectiveOperationException | RuntimeException e) {
			check("inventory", false, "select: " + e);
		}
	}

	/** Presses Use on the inventory entry with the given id through the screen's own handler. */
	@SuppressWarnings("unchecked")
	private static void use(Minecraft mc, String id) {
		try {
			Object screen = mc.gui.screen();
			// Without the inventory screen there is nothing to press Use on, so the race jumps to
			// its end.
			if (!(screen instanceof BleachInventoryScreen)) {
				check("use " + id, false, "inventory not open: "
						+ (screen == null ? "none" : screen.getClass().getSimpleName()));
				skipTo = race + "_end";
				return;
			}
			Object found = null;
			// Searches the screen's all field rather than the entries list select uses; the last
			// match wins.
			for (Object entry : (List<Object>) get(screen, "all")) {
				if (((BleachInventoryEntries.Entry) entry).id().equals(id)) {
					found = entry;
				}
			}
			if (found == null) {
				check("use " + id, false, "no " + id + " in the inventory");
				skipTo = race + "_end";
				return;
			}
			Method use = BleachInventoryMenu.class.getDeclaredMethod("useItem",
					BleachInventoryEntries.Entry.class);
			use.setAccessible(true);
			use.invoke(screen, found);
			// Records which screen the use led to, e.g. the roll screen or none.
			facts.put("use_" + id, mc.gui.screen() == null
					? "none" : mc.gui.screen().getClass().getSimpleName());
		} catch (ReflectiveOperationException | RuntimeException e) {
			check("use " + id, false, e.toString());
			skipTo = race + "_end";
		}
	}

	private static ElementRollScreen screen(Minecraft mc) {
		// Null unless the roll screen is on top, which every helper using it relies on to return
		// empty values.
		return mc.gui.screen() instanceof ElementRollScreen s ? s : null;
	}

	/** Direct key presses on the live GUI, the same handler keyboard input ends in. */
	private static void press(Minecraft mc, int key) {
		ElementRollScreen s = screen(mc);
		if (s == null) {
			// A press with no roll screen is recorded with its key and tick instead of failing,
			// and a later step's wait catches the wrong state.
			facts.put("press_" + key + "_" + ticks, "no roll screen open ("
					+ (mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getSimpleName()) + ")");
			return;
		}
		rollScreen = s;
		// Goes straight to the screen's keyPressed, with the other two event arguments left at
		// zero.
		s.keyPressed(new KeyEvent(key, 0, 0));
	}

	private static String phase(Minecraft mc) {
		// "null" when no roll screen is open, so phase comparisons just fail.
		return String.valueOf(get(screen(mc), "phase"));
	}

	private static String dialogKind(Minecraft mc) {
		return dialogKind(get(screen(mc), "dialog"));
	}

	private static String dialogKind(Object dialog) {
		// An empty string means no dialog open, which several ready checks test with isEmpty.
		Object k = get(dialog, "kind");
		return k == null ? "" : k.toString();
	}

	private static boolean idle(Minecraft mc) {
		ElementRollScreen s = screen(mc);
		// Idle means no request awaiting an answer, no unhandled answer, and the screen not
		// closing.
		return s != null && get(s, "awaiting") == null && get(s, "answered") == null
				&& !"CLOSING".equals(phase(mc));
	}

	/** A result the player still has to decide on, with no dialog open. */
	private static boolean deciding(Minecraft mc) {
		ElementRollScreen s = screen(mc);
		// An open dialog rules out deciding before the screen's own private test is asked.
		if (s == null || dialogKind(mc).length() > 0) {
			return false;
		}
		try {
			Method m = ElementRollScreen.class.getDeclaredMethod("deciding");
			m.setAccessible(true);
			// Also requires idle, so a result with a request still in flight does not count.
			return (Boolean) m.invoke(s) && idle(mc);
		} catch (ReflectiveOperationException e) {
			return false;
		}
	}

	/** The answer arrived and a scene is playing: the payload is in hand. */
	private static boolean sceneStarted() {
		ElementRollScreen s = screen(Minecraft.getInstance());
		Object roll = get(s, "roll");
		// Needs the SCENE phase and a roll object not identical to lastRoll.
		return s != null && "SCENE".equals(String.valueOf(get(s, "phase"))) && roll != null
				&& roll != lastRoll;
	}

	/** The reroll was refused right away: back on the prompt with an error. */
	private static boolean refused() {
		ElementRollScreen s = screen(Minecraft.getInstance());
		// A refusal is a PROMPT phase with a non-empty error; a null error prints as "null", which
		// also counts.
		return s != null && "PROMPT".equals(String.valueOf(get(s, "phase")))
				&& !String.valueOf(get(s, "error")).isEmpty();
	}

	/** Simulated seconds on the tracked roll screen's clock, or -1 when unknown. */
	private static double sceneClock() {
		Object v = rollScreen == null ? null : get(rollScreen, "sceneClock");
		// Reads the tracked screen, not the current one, so it still answers after that screen is
		// replaced.
		return v instanceof Double d ? d : -1.0;
	}

	private static String rolledId() {
		Object roll = get(screen(Minecraft.getInstance()), "roll");
		// Empty when there is no roll screen, no roll, or a roll without an entry.
		return roll instanceof ElementRollKit.Roll r && r.entry != null ? r.entry.id() : "";
	}

	private static String screenState() {
		net.minecraft.client.gui.screens.Screen open = Minecraft.getInstance().gui.screen();
		if (open instanceof ElementRollScreen screen) {
			Object roll = get(screen, "roll");
			ElementRollKit.Roll r = roll instanceof ElementRollKit.Roll x ? x : null;
			// A one-line snapshot of the roll screen's fields for facts and timeout messages;
			// other screens only give their class name.
			return String.format(Locale.ROOT, "phase %s race %s count %s current %s error '%s' "
					+ "rolled %s clock %.2f dialog %s focus %s chip %s awaiting %s note '%s'",
					get(screen, "phase"), get(screen, "race"), get(screen, "count"),
					get(screen, "currentId"), get(screen, "error"),
					r == null ? "-" : r.entry.id() + "/" + r.entry.rarity(),
					get(screen, "sceneClock") instanceof Double d ? d : -1.0,
					dialogKind(get(screen, "dialog")), get(screen, "focus"),
					get(screen, "decidedChip"), get(screen, "awaiting"), get(screen, "note"));
		}
		return "screen " + (open == null ? "none" : open.getClass().getSimpleName());
	}

	// ===== driver =====

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		// Inert unless an output directory was given, and idle after finish.
		if (OUTPUT.isEmpty() || finished) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// Waits until a world, a player and the integrated server exist, since steps need all
		// three.
		if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) {
			return;
		}
		try {
			ticks++;
			if (!planned) {
				planned = true;
				// Directory creation and planning happen once, on the first tick with a world; a
				// failure here ends the run as failed through the catch.
				Files.createDirectories(Path.of(OUTPUT));
				plan();
			}
			if (index < STEPS.size()) {
				Step s = STEPS.get(index);
				stepTicks++;
				// The ready test is not even called before minTicks, so a step with minTicks 20
				// always waits 20 ticks.
				boolean ready = stepTicks >= s.minTicks() && s.ready().test(mc);
				if (ready || stepTicks > s.timeout()) {
					index++;
					stepTicks = 0;
					// Steps ending in _end or _begin and the done step run their action even after
					// a timeout, so reset, report and finish are not skipped.
					boolean always = s.name().endsWith("_end") || s.name().equals("done")
							|| s.name().endsWith("_begin");
					if (!ready && !always) {
						check("step " + s.name(), false, "timeout (" + screenState() + ")");
						BleachcraftMod.LOGGER.warn("ELEMENT-QA timeout at {}", s.name());
						WANTED.clear();
						// A timeout inside a race jumps to that race's _end; a timeout in the
						// global steps just moves on.
						if (!race.isEmpty() && s.name().startsWith(race + "_")) {
							skipTo = race + "_end";
						}
					} else {
						s.run().accept(mc);
					}
					if (skipTo != null) {
						// Searches only forward from the next step; if the name is not found,
						// index stays and the run goes on with the next step.
						for (int i = index; i < STEPS.size(); i++) {
							if (STEPS.get(i).name().equals(skipTo)) {
								index = i;
								break;
							}
						}
						skipTo = null;
						// Never leave a half-open roll screen to bleed into the next race.
						if (mc.gui.screen() instanceof ElementRollScreen) {
							mc.gui.setScreen(null);
						}
					}
				}
			}
			// All steps ran but the audit did not finish: give up after a grace period.
			if (index >= STEPS.size() && !finished && ++settle > 200) {
				finish(mc, null);
			}
			// Hard cap of 30000 ticks, about 25 minutes at the standard 20 ticks per second,
			// ending the run as failed.
			if (ticks > 30000) {
				throw new IllegalStateException("Audit timeout");
			}
		} catch (Throwable x) {
			// Any throwable from a step ends the whole run as failed, with the report still
			// written.
			finish(mc, x);
		}
	}

	/**
	 * Captures the queued scene shots from the render hook, each once the tracked roll
	 * screen's scene clock reaches its mark.
	 */
	@SubscribeEvent
	public static void frame(RenderFrameEvent.Pre event) {
		// Fires only while scene shots are queued and a roll screen has been tracked.
		if (OUTPUT.isEmpty() || finished || WANTED.isEmpty() || rollScreen == null) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// The screen must be the very object tracked, and a new roll must be in its scene.
		if (mc.gui.screen() != rollScreen || !sceneStarted()) {
			return;
		}
		double clock = sceneClock();
		double[] next = WANTED.getFirst();
		// A small tolerance lets a clock of 0.9999999 count as reaching the 1.0 mark.
		if (clock + 1e-6 < next[0]) {
			return;
		}
		// At most one shot per frame; if the clock skips past several marks, the rest fire on the
		// following frames.
		WANTED.removeFirst();
		sceneShot++;
		shot(mc, String.format(Locale.ROOT, "1_scene_t%.1f", next[0]));
	}

	/**
	 * Reads a possibly private field by name, walking up superclasses; null when the target is
	 * null, no class declares it, or access fails.
	 */
	private static Object get(Object target, String name) {
		if (target == null) {
			return null;
		}
		Class<?> c = target.getClass();
		while (c != null) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			} catch (ReflectiveOperationException | RuntimeException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Queues a server-side action for the local player on the integrated server; it is
	 * skipped if the player is no longer there.
	 */
	private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
		IntegratedServer server = mc.getSingleplayerServer();
		// The id is read on the client thread; the player is looked up again on the server thread
		// when the task runs.
		UUID id = mc.player.getUUID();
		server.execute(() -> {
			ServerPlayer sp = server.getPlayerList().getPlayer(id);
			if (sp != null) {
				work.accept(sp);
			}
		});
	}

	/** Runs a command on the integrated server with its output suppressed. */
	private static void command(Minecraft mc, String command) {
		IntegratedServer server = mc.getSingleplayerServer();
		// Output is suppressed so the commands leave no chat lines.
		server.execute(() -> server.getCommands().performPrefixedCommand(
				server.createCommandSourceStack().withSuppressedOutput(), command));
	}

	private static Path logFile(Minecraft mc) {
		return mc.gameDirectory.toPath().resolve("logs").resolve("latest.log");
	}

	/**
	 * Zero when the log cannot be read, so the whole file is scanned later.
	 */
	private static long logSize(Minecraft mc) {
		try {
			return Files.size(logFile(mc));
		} catch (Exception e) {
			return 0L;
		}
	}

	/** Error lines since {@code from} (own audit marks excluded). */
	private static List<String> logErrors(Minecraft mc, long from) {
		List<String> out = new ArrayList<>();
		try {
			byte[] all = Files.readAllBytes(logFile(mc));
			// Clamps the offset: with a 500 byte file and from 800 the offset is 500 and the
			// length max(0, -300) = 0, giving no text rather than an exception.
			String text = new String(all, (int) Math.min(from, all.length),
					(int) Math.max(0, all.length - from), StandardCharsets.UTF_8);
			for (String l : text.split("\\R")) {
				// Skips the audit's own log lines, which can mention failures.
				if (l.contains("ELEMENT-QA")) {
					continue;
				}
				// Keeps at most 30 matching lines, each cut to 300 characters.
				if ((l.contains("/ERROR]") || l.contains("Exception") || l.contains("\tat net.mcreator"))
						&& out.size() < 30) {
					out.add(l.length() > 300 ? l.substring(0, 300) : l);
				}
			}
		} catch (Exception e) {
			// An unreadable log counts as an error line, so the no-exceptions check fails.
			out.add("log unreadable: " + e);
		}
		return out;
	}

	private static void shot(Minecraft mc, String label) {
		// Race, a two-digit counter and the label, e.g. arrancar_04_1_accepted.
		String name = String.format(Locale.ROOT, "%s_%02d_%s", race, shotNo++, label);
		pending++;
		Map<String, Object> f = new LinkedHashMap<>();
		f.put("name", name);
		f.put("race", race);
		f.put("since_open_s", openNanos == 0 ? -1.0
				: Math.round((System.nanoTime() - openNanos) / 1_000_000.0) / 1000.0);
		f.put("screen", screenState());
		FRAMES.add(f);
		// The grab finishes later; its callback moves to the client thread to record the message
		// and lower pending.
		Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png",
				mc.gameRenderer.mainRenderTarget(), 1, message -> mc.execute(() -> {
					SHOTS.add(name + ": " + message.getString());
					pending--;
				}));
	}

	private static void finish(Minecraft mc, Throwable failure) {
		// Set first so both event handlers stop at once, even if the report write below fails.
		finished = true;
		REPORT.put("status", failure == null ? "done" : "failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString());
			BleachcraftMod.LOGGER.error("Element roll audit", failure);
			VERDICT.add("FAIL audit: " + failure);
		}
		// A race stopped before its _end still gets its facts in the report.
		if (!race.isEmpty() && !REPORT.containsKey(race)) {
			REPORT.put(race, new LinkedHashMap<>(facts));
		}
		REPORT.put("verdict", VERDICT);
		REPORT.put("frames", FRAMES);
		REPORT.put("screenshots", SHOTS);
		try {
			Files.createDirectories(Path.of(OUTPUT));
			Files.writeString(Path.of(OUTPUT).resolve("element-roll-audit.json"),
					new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(REPORT));
			// Passes only without a failure, with at least one check, and with every line a PASS.
			boolean ok = failure == null && !VERDICT.isEmpty() && VERDICT.stream().allMatch(v -> v.startsWith("PASS"));
			long passed = VERDICT.stream().filter(v -> v.startsWith("PASS")).count();
			Files.writeString(Path.of(OUTPUT).resolve("verdict.txt"),
					(ok ? "PASS" : "FAIL") + " (" + passed + "/" + VERDICT.size() + " checks)" + System.lineSeparator()
							+ String.join(System.lineSeparator(), VERDICT) + System.lineSeparator());
			BleachcraftMod.LOGGER.info("ELEMENT-QA verdict {}", ok ? "PASS" : "FAIL");
		} catch (Exception e) {
			BleachcraftMod.LOGGER.error("Element roll audit report", e);
		}
		// Stops the client whether or not the report was written.
		mc.stop();
	}
}

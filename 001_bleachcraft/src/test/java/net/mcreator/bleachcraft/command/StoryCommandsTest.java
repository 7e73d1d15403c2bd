/*
 * Types the mod's console commands through Typing's type, reply and says helpers, mostly as the
 * host's dev player. It checks the replies and the story, inventory, quest, NPC and dimension
 * state each command changes, reading that state through host.onServer. Several tests first clear
 * state (enemies, fights, orders, the rolled world) so later counts such as "Removed 1 enemy"
 * cover only what the test made. Some also put a flag or window back afterwards. The academy and
 * skip tests use fresh Shinigami players of their own, so those arcs start from nothing.
 */
package net.mcreator.bleachcraft.command;

import static net.mcreator.bleachcraft.command.Typing.reply;
import static net.mcreator.bleachcraft.command.Typing.says;
import static net.mcreator.bleachcraft.command.Typing.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.story.arcs.inner.InnerWorldPool;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.story.npc.StoryNpc;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** The story commands, typed at the console by Dev, and what they change in his story. */
class StoryCommandsTest {
	private final ServerHost host = ServerHost.get();

	/**
	 * Read anew on each call, so every assertion sees the state after the last command typed.
	 */
	private StoryState story() {
		return host.onServer(() -> StoryState.of(host.dev()));
	}

	@Test
	void bchearGateSetsTheOasisFlagOfTheMainFaction() {
		// The old value is kept and the flag cleared first, so a true flag afterwards can only
		// come from the command; the last line puts the old value back.
		boolean before = story().flag("shinigami_oasis.complete");
		host.onServer(() -> StoryState.of(host.dev()).setFlag("shinigami_oasis.complete", false));
		assertTrue(type("/bchear gate").stream().anyMatch(line -> line.startsWith("Arc 3 gate set; ")));
		assertTrue(story().flag("shinigami_oasis.complete"));
		host.onServer(() -> StoryState.of(host.dev()).setFlag("shinigami_oasis.complete", before));
	}

	@Test
	void bcdialogueSetsFlagsAndCounters() {
		// Keys under the cmdtest prefix are written by the command and read back through
		// StoryState.
		type("/bcdialogue flag cmdtest.flag true");
		type("/bcdialogue counter cmdtest.count 3");
		assertTrue(story().flag("cmdtest.flag"));
		assertEquals(3, story().counter("cmdtest.count"));
		// Setting it false again shows the command clears as well as sets, and leaves the flag off
		// for later runs.
		type("/bcdialogue flag cmdtest.flag false");
		assertFalse(story().flag("cmdtest.flag"));
	}

	@Test
	void bcenemySummonsThenClearsAnEnemy() {
		// Clearing first makes the later removal count exactly the one enemy summoned here.
		type("/bcenemy clear");
		assertTrue(reply("/bcenemy summon eleventh_duelist", "Summoned ").endsWith(" [eleventh_duelist]"));
		says("/bcenemy clear", "Removed 1 enemy");
		type("/rcd"); // Dev out of the fight the enemy began
	}

	/** On a new Shinigami of his own: the start moves him to the academy grounds. */
	@Test
	void bcacademyStartsThenResetsTheArc() {
		Typing.player("Pupil", "Shinigami");
		says("/bcacademy start Pupil", "Academy started for Pupil");
		// Right after the start the arc reports the GATE scene.
		reply("/bcacademy status Pupil", "Academy: in progress, scene GATE");
		says("/bcacademy reset Pupil", "Academy reset for Pupil");
		reply("/bcacademy status Pupil", "Academy: not started");
	}

	@Test
	void bctraineeTellsWhereTheArcStands() {
		reply("/bctrainee status Dev", "Trainee arc: not started");
	}

	/** The reroll item: the first use asks, the second spends it and rolls a world. */
	@Test
	void bcinnerrollGivesARerollThatRollsTheInnerWorld() {
		// Clearing the rolled world lets the null check after the first use show that the first
		// use rolled nothing.
		type("/bcinnerroll set none");
		// The count is read rather than taken as zero, since earlier runs may have left rerolls in
		// the inventory.
		int before = rerolls();
		type("/bcinnerroll give 1");
		assertEquals(before + 1, rerolls());
		reply("/bcinnerroll use", "Use again within 6 seconds");
		assertEquals(null, host.onServer(() -> InnerWorldPool.rolled(host.dev())));
		// The second use within the six seconds spends the item, so the count drops back to the
		// value before the give.
		String rolled = reply("/bcinnerroll use", "Inner world rolled: ");
		InnerWorldPool.World world = host.onServer(() -> InnerWorldPool.rolled(host.dev()));
		// For example, a world named X with theme id y gives a reply starting "Inner world rolled:
		// X.; rolled=y".
		assertTrue(rolled.startsWith("Inner world rolled: " + world.name() + ".; rolled=" + world.themeId()), rolled);
		assertEquals(before, rerolls());
		type("/bcinnerroll set none");
	}

	private int rerolls() {
		return host.onServer(() -> BleachInventoryService.getVirtualItemCount(host.dev(), "item:inner_world_reroll"));
	}

	/** A visit entered during the leave's fade is the one Dev stays for; its own leave then brings him home. */
	@Test
	void bcinnerrollEnterDuringTheLeaveFadeKeepsTheNewVisit() {
		// The first visit must have arrived before the leave is typed, so that leave has a visit
		// to end.
		reply("/bcinnerroll enter", "enter=true; ");
		host.awaitTicks(this::inInnerWorld, "Dev did not arrive");
		type("/bcinnerroll leave");
		// This enter comes straight after the leave, while the leave's fade is still running.
		reply("/bcinnerroll enter", "enter=true; ");
		// After 30 ticks the status must still show an arena and Dev must still be in the inner
		// world.
		host.ticks(30);
		assertTrue(reply("/bcinnerroll status", "rolled=").contains(" arena="), "the new visit is live");
		assertTrue(host.onServer(this::inInnerWorld), "Dev stays inside");
		type("/bcinnerroll leave");
		host.awaitTicks(() -> !inInnerWorld(), "Dev did not come home");
	}

	private boolean inInnerWorld() {
		return host.dev().level().dimension().equals(BleachDimensions.INNER_WORLD);
	}

	@Test
	void bcarrinnerTellsTheInnerWorldState() {
		// With no visit the status ends with slot=-1 and arrancar=false.
		assertTrue(reply("/bcarrinner status", "variant=").endsWith(" arrancar=false slot=-1 (no visit)"));
	}

	@Test
	void bcgiselleStartsThenDismissesTheFight() {
		// Dismissing first makes the status counts exactly 1 and then 0.
		type("/bcgiselle dismiss");
		reply("/bcgiselle start", "Giselle rises at ");
		says("/bcgiselle status", "1 fight(s)");
		says("/bcgiselle dismiss", "Dismissed 1 fight(s)");
		says("/bcgiselle status", "0 fight(s)");
	}

	@Test
	void bcorderBringsTheNextOrderForward() {
		type("/bcorder clear");
		says("/bcorder soon", "The next order arrives now (if there is room).");
		// Five ticks pass before the list is read, giving the order its server time to arrive.
		host.ticks(5);
		reply("/bcorder list", "Dev's orders (receives: shinigami, next in ");
		says("/bcorder clear", "Orders cleared.");
	}

	@Test
	void storynpcPlacesThenRemovesAnNpc() {
		says("/storynpc place yume", "Placed yume");
		assertEquals(1, yumes());
		says("/storynpc remove", "Removed yume");
		assertEquals(0, yumes());
	}

	private int yumes() {
		// Counts story NPCs whose definition id is yume within 16 blocks of Dev's bounding box,
		// where place put one and remove took it away.
		return host.onServer(() -> host.dev().level().getEntities((Entity) null, host.dev().getBoundingBox().inflate(16.0),
				entity -> entity instanceof StoryNpc npc && npc.definition().id().equals("yume")).size());
	}

	@Test
	void bcquestReportsTheQuestLog() {
		// The log line must read like "Dev: 2 quest(s), tracking ...", and validation must report
		// its loaded and error counts.
		assertTrue(reply("/bcquest list Dev", "Dev: ").matches("Dev: \\d+ quest\\(s\\), tracking .*"));
		assertTrue(type("/bcquest validate").stream().anyMatch(line -> line.matches("\\d+ quest\\(s\\) loaded, \\d+ error\\(s\\)")));
	}

	@Test
	void bchalloweenOpensThenResetsTheWindow() {
		// The window is turned on, then set back to auto, so it is not left forced open.
		reply("/bchalloween window on", "Halloween: window on (open, ");
		reply("/bchalloween window auto", "Halloween: window auto (");
	}

	/** On a Shinigami of his own, whose storyline begins with the named quest. */
	@Test
	void skipQuestCompletesTheNamedQuest() {
		ServerPlayer skipper = Typing.player("Skipper", "Shinigami");
		// The quest state is read straight from QuestService afterwards, not only from the reply.
		reply("/skip quest Skipper academy/soulweaver", "Skipped academy/soulweaver for Skipper");
		assertEquals(QuestConditions.State.COMPLETE, host.onServer(() -> QuestService.state(skipper, "academy/soulweaver")));
	}
}

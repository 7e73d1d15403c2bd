package net.mcreator.bleachcraft.command;

import static net.mcreator.bleachcraft.command.Typing.says;
import static net.mcreator.bleachcraft.command.Typing.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.story.arcs.inner.InnerWorldPool;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.StoryNpc;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** The story commands, typed at the console by Dev, and what they change in his story. */
class StoryCommandsTest {
	private final ServerHost host = ServerHost.get();

	private StoryState story() {
		return host.onServer(() -> StoryState.of(host.dev()));
	}

	@Test
	void bchearGateSetsTheOasisFlagOfTheMainFaction() {
		boolean before = story().flag("shinigami_oasis.complete");
		host.onServer(() -> StoryState.of(host.dev()).setFlag("shinigami_oasis.complete", false));
		assertTrue(type("/bchear gate").stream().anyMatch(line -> line.startsWith("Arc 3 gate set; ")));
		assertTrue(story().flag("shinigami_oasis.complete"));
		host.onServer(() -> StoryState.of(host.dev()).setFlag("shinigami_oasis.complete", before));
	}

	@Test
	void bcdialogueSetsFlagsAndCounters() {
		type("/bcdialogue flag cmdtest.flag true");
		type("/bcdialogue counter cmdtest.count 3");
		assertTrue(story().flag("cmdtest.flag"));
		assertEquals(3, story().counter("cmdtest.count"));
		type("/bcdialogue flag cmdtest.flag false");
		assertFalse(story().flag("cmdtest.flag"));
	}

	@Test
	void bcenemySummonsThenClearsAnEnemy() {
		type("/bcenemy clear");
		assertTrue(type("/bcenemy summon eleventh_duelist").getFirst().matches("Summoned .* \\[eleventh_duelist\\]"));
		assertTrue(type("/bcenemy info").contains("1 enemy within 48 blocks"));
		says("/bcenemy clear", "Removed 1 enemy");
	}

	/** On a new Shinigami of his own: the start moves him to the academy grounds. */
	@Test
	void bcacademyStartsThenResetsTheArc() {
		Typing.player("Pupil", "Shinigami");
		says("/bcacademy start Pupil", "Academy started for Pupil");
		assertTrue(type("/bcacademy status Pupil").getFirst().startsWith("Academy: in progress, scene GATE"));
		says("/bcacademy reset Pupil", "Academy reset for Pupil");
		assertTrue(type("/bcacademy status Pupil").getFirst().startsWith("Academy: not started"));
	}

	@Test
	void bctraineeTellsWhereTheArcStands() {
		assertTrue(type("/bctrainee status Dev").getFirst().startsWith("Trainee arc: not started"));
	}

	/** The reroll item: the first use asks, the second spends it and rolls a world. */
	@Test
	void bcinnerrollGivesARerollThatRollsTheInnerWorld() {
		type("/bcinnerroll set none");
		int before = rerolls();
		type("/bcinnerroll give 1");
		assertEquals(before + 1, rerolls());
		assertTrue(type("/bcinnerroll use").getFirst().startsWith("Use again within 6 seconds"));
		assertEquals(null, host.onServer(() -> InnerWorldPool.rolled(host.dev())));
		String rolled = type("/bcinnerroll use").getFirst();
		InnerWorldPool.World world = host.onServer(() -> InnerWorldPool.rolled(host.dev()));
		assertTrue(rolled.startsWith("Inner world rolled: " + world.name() + ".; rolled=" + world.themeId()), rolled);
		assertEquals(before, rerolls());
		type("/bcinnerroll set none");
	}

	private int rerolls() {
		return host.onServer(() -> BleachInventoryService.getVirtualItemCount(host.dev(), "item:inner_world_reroll"));
	}

	@Test
	void bcarrinnerTellsTheInnerWorldState() {
		assertTrue(type("/bcarrinner status").getFirst().endsWith(" arrancar=false slot=-1 (no visit)"));
	}

	@Test
	void bcgiselleStartsThenDismissesTheFight() {
		type("/bcgiselle dismiss");
		assertTrue(type("/bcgiselle start").getFirst().startsWith("Giselle rises at "));
		says("/bcgiselle status", "1 fight(s)");
		says("/bcgiselle dismiss", "Dismissed 1 fight(s)");
		says("/bcgiselle status", "0 fight(s)");
	}

	@Test
	void bcorderBringsTheNextOrderForward() {
		type("/bcorder clear");
		says("/bcorder soon", "The next order arrives now (if there is room).");
		host.ticks(5);
		String listed = type("/bcorder list").getFirst();
		assertTrue(listed.startsWith("Dev's orders (receives: shinigami, next in "), listed);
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
		return host.onServer(() -> host.dev().level().getEntities((Entity) null, host.dev().getBoundingBox().inflate(16.0),
				entity -> entity instanceof StoryNpc npc && npc.definition().id().equals("yume")).size());
	}

	@Test
	void bcquestReportsTheQuestLog() {
		assertTrue(type("/bcquest list Dev").getFirst().matches("Dev: \\d+ quest\\(s\\), tracking .*"));
		assertTrue(type("/bcquest validate").getFirst().matches("\\d+ quest\\(s\\) loaded, \\d+ error\\(s\\)"));
	}

	@Test
	void bchalloweenOpensThenResetsTheWindow() {
		assertTrue(type("/bchalloween window on").getFirst().startsWith("Halloween: window on (open, "));
		assertTrue(type("/bchalloween window auto").getFirst().startsWith("Halloween: window auto ("));
	}

	@Test
	void skipQuestOpensTheNextQuest() {
		Typing.player("Tester", "Shinigami");
		assertTrue(type("/skip quest Tester").getFirst().startsWith("Opened "));
	}
}

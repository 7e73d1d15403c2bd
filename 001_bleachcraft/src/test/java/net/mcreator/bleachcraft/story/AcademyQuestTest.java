/*
 * Joins a new Shinigami on the shared server and waits until his academy arc makes the Soulweaver
 * quest active. It then reports two rests: a rest named sensing must leave the quest active, and
 * soulweaver_meet must move it out of ACTIVE.
 */
package net.mcreator.bleachcraft.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestService;

import org.junit.jupiter.api.Test;

/** The academy's first quest, which a new Shinigami's academy arc opens, and the rest that credits it. */
class AcademyQuestTest {
	private static final String SOULWEAVER = "academy/soulweaver";
	private final ServerHost host = ServerHost.get();

	@Test
	void aNewShinigamiIsGivenTheSoulweaverQuestAndTheMeetingRestCreditsIt() {
		host.join("Inductee", "Shinigami");
		host.awaitTicks(() -> QuestService.state(host.player("Inductee"), SOULWEAVER) == QuestConditions.State.ACTIVE,
				"the academy did not open " + SOULWEAVER);
		host.onServer(() -> QuestService.onRest(host.player("Inductee"), "sensing"));
		assertEquals(QuestConditions.State.ACTIVE, host.onServer(() -> QuestService.state(host.player("Inductee"), SOULWEAVER)));
		host.onServer(() -> QuestService.onRest(host.player("Inductee"), "soulweaver_meet"));
		assertNotEquals(QuestConditions.State.ACTIVE, host.onServer(() -> QuestService.state(host.player("Inductee"), SOULWEAVER)));
	}
}
